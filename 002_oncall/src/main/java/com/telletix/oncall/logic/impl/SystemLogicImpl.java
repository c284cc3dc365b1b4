/*
 * Gathers system-wide services. It works out the server's own base URL from a configured setting,
 * or from request and network data. It loads and keeps the product version and EULA, and reads the
 * logged-on user's id and time zone from the Spring Security context. It runs tasks on a small
 * thread pool and tracks their status by id, and it takes row locks in the database. Shared state
 * includes a static snapshot of the last stored request info, which is used when no live request
 * is available. The static version string is also shared. Process statuses sit in a concurrent map
 * and are pruned whenever a new process is submitted.
 */
package com.telletix.oncall.logic.impl;

import com.telletix.oncall.common.RunnableWithException;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.common.data.LockName;
import com.telletix.oncall.config.JpaUserDetails;
import com.telletix.oncall.db.entity.xml.Eula;
import com.telletix.oncall.logic.LogicTransactionalExecutor;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.process.BackgroundProcessExceptionHandler;
import com.telletix.oncall.logic.process.BackgroundProcessState;
import com.telletix.oncall.logic.process.BackgroundProcessStatusHolder;
import com.telletix.oncall.logic.utils.LogicUtils;
import com.telletix.oncall.xmlutils.EntityXmlUtils;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import javax.xml.bind.JAXBException;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class SystemLogicImpl implements SystemLogic {

    private static final Logger logger = LoggerFactory.getLogger(SystemLogicImpl.class);

    private static final String BACKGROUNDPROCESS_THREAD_NAME_PREFIX = "BackgroundProcess #";
    /**
     * Caps the pool at five threads running at once.
     */
    private static final int BACKGROUNDPROCESS_MAX_THREADS = 5;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour; older statuses are dropped on the next submission.
     */
    private static final long BACKGROUNDPROCESS_STATUS_EXPIRE_MS = 60 * 60 * 1000;
    private static final String VERSION_FILE = "/opt/oncall/version.txt";
    /**
     * Static and shared by all instances; it keeps this default until loadVersion reads the
     * version file successfully.
     */
    private static String version = Setting.PRODUCT_VERSION.defaultValue; // default if we cannot read the file

    @Autowired
    private SettingsLogic settingsLogic;

    /**
     * Optional, so the bean also starts where no servlet request is available;
     * getCurrentHttpRequestInfo then uses the stored snapshot instead.
     */
    @Autowired(required = false)
    private HttpServletRequest httpRequest;

    @Autowired
    private LogicTransactionalExecutor transactionalExecutor;

    @Autowired
    private DataSource dataSource;

    /**
     * Volatile so a EULA parsed on one thread is visible to others. It stays null after a failed
     * load, so the next call tries again.
     */
    private volatile Eula eula = null;

    /**
     * Keyed by process id. An entry is added on submission and removed only when it expires.
     */
    private final Map<String, BackgroundProcessStatusHolder> backgroundProcesses = new ConcurrentHashMap<>();
    private final AtomicLong backgroundProcessIdGenerator = new AtomicLong();
    /**
     * Core size 0 with a SynchronousQueue hands each task straight to a thread. If five threads
     * are busy, execute throws RejectedExecutionException under the default policy. Idle threads
     * end after 60 seconds.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(0, BACKGROUNDPROCESS_MAX_THREADS,
            60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {

        private final AtomicInteger threadIndex = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered 1, 2, 3… in the order they are created, not per task.
            return new Thread(r, BACKGROUNDPROCESS_THREAD_NAME_PREFIX + threadIndex.getAndIncrement());
        }
    });

    /**
     * Immutable snapshot of the request fields, so the whole set can be swapped atomically in
     * httpRequestInfoRef.
     */
    private static class HttpRequestInfo {
        public final String serverName;
        public final int serverPort;
        public final String contextPath;
        public final boolean isSecure;

        public HttpRequestInfo(String serverName, int serverPort, String contextPath, boolean isSecure) {
            this.serverName = serverName;
            this.serverPort = serverPort;
            this.contextPath = contextPath;
            this.isSecure = isSecure;
        }
    }

    /**
     * Starts with no server name, port 0 and not secure, until storeHttpRequestInfo records real
     * values.
     */
    private static final AtomicReference<HttpRequestInfo> httpRequestInfoRef =
            new AtomicReference<>(new HttpRequestInfo(null, 0, null, false));

    @Override
    public String determineSelfUrl() {
        // A configured self URL always wins; the URL is built only when that setting is null or
        // empty.
        String selfUrl = settingsLogic.getStringValue(Setting.GLOBAL_SELF_URL);
        if (selfUrl == null || selfUrl.isEmpty()) {
            HttpRequestInfo httpReqInfo = getCurrentHttpRequestInfo();
            String host = httpReqInfo.serverName;
            try {
                // When an address is found, its canonical host name replaces the request's server
                // name; a lookup failure keeps the server name.
                InetAddress addr = determineSelfInetAddress();
                logger.trace("host`s network address = {}", addr);
                if (addr != null) {
                    host = addr.getCanonicalHostName();
                }
            } catch (Exception ex) {
                logger.warn("Failed to get host address: {}", ex.getClass());
            }
            String protocol = httpReqInfo.isSecure ? "https" : "http";
            selfUrl = protocol + "://" + host;
            if (httpReqInfo.serverPort != 0) {
                selfUrl = selfUrl + ":" + httpReqInfo.serverPort;
            }
            if (StringUtils.hasText(httpReqInfo.contextPath)) {
                selfUrl = selfUrl + "/" + httpReqInfo.contextPath;
            }
            selfUrl = selfUrl + "/";
        }
        return selfUrl;
    }

    /**
     * Prefers the live request. Any exception while reading it falls back to the last stored
     * snapshot.
     */
    private HttpRequestInfo getCurrentHttpRequestInfo() {
        if (httpRequest != null) {
            try {
                String serverName = httpRequest.getServerName();
                int serverPort = httpRequest.getServerPort();
                String contextPath = httpRequest.getContextPath();
                boolean isSecure = httpRequest.isSecure();
                return new HttpRequestInfo(serverName, serverPort, contextPath, isSecure);
            } catch (Exception ignore) {
            }
        }
        return httpRequestInfoRef.get();
    }

    /**
     * Static, so callers can record request details without a bean. The first info is always
     * stored. After that, it is replaced only when the new info is secure or the stored one is
     * not, so stored https details are never overwritten by http ones. If another thread changes
     * the reference between get and compareAndSet, this update is dropped.
     */
    public static void storeHttpRequestInfo(String serverName, int serverPort, String contextPath, boolean isSecure) {
        HttpRequestInfo oldHttpReqInfo = httpRequestInfoRef.get();
        if (oldHttpReqInfo.serverName != null) {
            if (isSecure || !oldHttpReqInfo.isSecure) {
                httpRequestInfoRef.compareAndSet(oldHttpReqInfo, new HttpRequestInfo(serverName, serverPort, contextPath, isSecure));
            }
        } else {
            httpRequestInfoRef.compareAndSet(oldHttpReqInfo, new HttpRequestInfo(serverName, serverPort, contextPath, isSecure));
        }
    }

    @Override
    public String loadVersion() {
        try (FileReader reader = new FileReader(VERSION_FILE)) {
            // A single read fills at most 32 chars. After rewind the buffer spans all 32 slots, so
            // unfilled slots stay as '\0'. trim() strips those along with whitespace.
            CharBuffer buffer = CharBuffer.allocate(32);
            reader.read(buffer);
            buffer.rewind();
            version = buffer.toString().trim();
            // The version read is also saved as the PRODUCT_VERSION setting. On an IOException
            // both the setting and the static field keep their previous values.
            settingsLogic.changeValue(Setting.PRODUCT_VERSION, version);
        } catch (IOException e) {
            logger.error("I/O Exception reading " + e.getMessage());
        }

        return version;
    }

    @Override
    public long getLoggedOnUserId() {
        // Returns 0 when no one is authenticated or the principal is not a JpaUserDetails.
        Object principal = getCurrentPrincipal();
        if (principal instanceof JpaUserDetails) {
            return ((JpaUserDetails) principal).getId();
        }

        return 0L;
    }

    @Override
    public DateTimeZone getLoggedOnUserTimeZone() {
        Object principal = getCurrentPrincipal();
        if (!(principal instanceof JpaUserDetails)) {
            return null;
        }
        JpaUserDetails user = (JpaUserDetails) principal;
        // Returns null when there is no JpaUserDetails principal; otherwise it returns whatever
        // LogicUtils makes of the stored zone id.
        return LogicUtils.parseTimeZoneId(user.getTimezoneId());
    }

    @Override
    public Map<String, String> getLoggedOnUserTimeZones() {
        // Builds a map from localized display name to zone id, sorted by display name. Only ids
        // known to both the JDK and Joda-Time are kept. Ids that share a display name overwrite
        // each other, and the last one wins.
        Set<String> jodaTimeIds = DateTimeZone.getAvailableIDs();
        TreeMap<String, String> retVal = new TreeMap<>();

        String[] ids = TimeZone.getAvailableIDs();
        for(String id : ids) {
            TimeZone tz = TimeZone.getTimeZone(id);
            // Removes the "SystemV/" prefix so those JDK ids can match Joda's id set.
            id = id.replaceAll("SystemV/", "");
            if (jodaTimeIds.contains(id)) {
                Locale l = LocaleContextHolder.getLocale();
                String displayName = tz.getDisplayName(l);
                retVal.put(displayName, id);
            }
        }

        return retVal;
    }

    @Override
    public DateTimeZone getLoggedOnUserTimeZoneSafe() {
        // Falls back to the default Joda zone and logs a warning, so callers never get null.
        DateTimeZone tz = getLoggedOnUserTimeZone();
        if (tz == null) {
            tz = DateTimeZone.getDefault();
            logger.warn("Can't determine timeZone of logged-on user, using system default: {}", tz);
        }

        return tz;
    }

    private Object getCurrentPrincipal() {
        // Reads from the thread's security context; with no authentication the principal is null.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return null;
        }
        return authentication.getPrincipal();
    }

    private InetAddress determineSelfInetAddress() {
        InetAddress localHost = null;
        try {
            // Uses the local host address unless it is loopback. Any failure here is ignored and
            // the interface scan is tried instead.
            localHost = InetAddress.getLocalHost();
            if (localHost != null && !localHost.isLoopbackAddress()) {
                return localHost;
            }
        } catch (Exception ignore) {
        }

        return determineSelfInetAddressFromInterfaces();
    }

    private InetAddress determineSelfInetAddressFromInterfaces() {
        List<InetAddress> ipv4addresses = new ArrayList<>();
        List<InetAddress> ipv6addresses = new ArrayList<>();

        try {
            Enumeration<NetworkInterface> netIfaces = NetworkInterface.getNetworkInterfaces();
            if (netIfaces == null) {
                return null;
            }

            while (netIfaces.hasMoreElements()) {
                NetworkInterface netIface = netIfaces.nextElement();
                // Skips interfaces that are loopback, down or virtual. Link-local addresses are
                // kept only on point-to-point interfaces.
                if (!netIface.isLoopback() && netIface.isUp() && !netIface.isVirtual()) {
                    Enumeration<InetAddress> ifaceAddresses = netIface.getInetAddresses();
                    while (ifaceAddresses.hasMoreElements()) {
                        InetAddress address = ifaceAddresses.nextElement();
                        if (address != null
                                && !address.isLoopbackAddress()
                                && (netIface.isPointToPoint() || !address.isLinkLocalAddress())) {
                            if (address instanceof Inet4Address) {
                                ipv4addresses.add(address);
                            } else {
                                ipv6addresses.add(address);
                            }
                        }
                    }
                }
            }

            // prefer an address that resolves to a host name, IPv4 first
            for (InetAddress addr : ipv4addresses) {
                // getCanonicalHostName gives back the literal IP when reverse lookup finds no
                // name, so a difference means a real name was found. Each call may wait on DNS.
                String ip = addr.getHostAddress();
                String hostName = addr.getCanonicalHostName();
                if (!ip.equals(hostName)) {
                    return addr;
                }
            }
            // Without a named IPv4 address, the first IPv4 address in interface order is used.
            if (!ipv4addresses.isEmpty()) {
                return ipv4addresses.get(0);
            }

            // IPv6 addresses are considered only when no IPv4 address was collected, with the same
            // named-first rule.
            for (InetAddress ipv6Addr : ipv6addresses) {
                String ipv6Ip = ipv6Addr.getHostAddress();
                String ipv6HostName = ipv6Addr.getCanonicalHostName();
                if (!ipv6Ip.equals(ipv6HostName)) {
                    return ipv6Addr;
                }
            }
            if (!ipv6addresses.isEmpty()) {
                return ipv6addresses.get(0);
            }

            // Null, here or on any exception, makes determineSelfUrl keep the request's server
            // name.
            return null;

        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public String allocateBackgroundProcessId() {
        // Yields "1", "2", … unique for the life of this instance; numbering restarts at 1 after a
        // restart.
        return Long.toString(backgroundProcessIdGenerator.incrementAndGet());
    }

    @Override
    public BackgroundProcessStatusHolder getBackgroundProcessStatus(String processId) {
        // Null for an unknown id or for one whose status has expired.
        return backgroundProcesses.get(processId);
    }

    @Override
    public String executeBackgroundProcess(
            final BackgroundProcessStatusHolder processStatus,
            boolean inTransaction,
            final RunnableWithException task,
            final BackgroundProcessExceptionHandler exceptionHandler) {
        // The id comes from the holder itself. The status is registered before the task is queued,
        // so it can be queried at once.
        final String processId = processStatus.getProcessStatus().getProcessId();
        expireOldBackgroundProcessStates();
        backgroundProcesses.put(processId, processStatus);

        Runnable cmd = new Runnable() {
            @Override
            public void run() {
                try {
                    logger.trace("Background process with processId={} started.", processId);
                    try {
                        try {
                            // Only SCHEDULED moves to RUNNING; any other state set by the caller
                            // is left as is.
                            if (processStatus.getProcessStatus().getState() == BackgroundProcessState.SCHEDULED) {
                                processStatus.setProcessState(BackgroundProcessState.RUNNING);
                            }
                            // With inTransaction set, the task runs inside a transaction opened on
                            // the worker thread through LogicTransactionalExecutor.
                            if (inTransaction) {
                                transactionalExecutor.executeInTransaction(task);
                            } else {
                                task.run();
                            }
                        } catch (Exception ex) {
                            // Without a handler the exception is rethrown to the outer catch,
                            // which logs it. Exceptions thrown by the handler itself are logged
                            // there too.
                            if (exceptionHandler == null) {
                                throw ex;
                            }
                            exceptionHandler.handleException(ex);
                        }
                    } catch (Exception ex) {
                        logger.error("executeBackgroundProcess unhandled exception", ex);
                    }
                } finally {
                    // Runs however the task ends, errors included, so the holder is always marked
                    // finished.
                    processStatus.processFinishedFinally();
                    logger.trace("Background process with processId={} finished.", processId);
                }
            }
        };

        executorService.execute(cmd);

        return processId;
    }

    private void expireOldBackgroundProcessStates() {
        try {
            long currentTimeMs = System.currentTimeMillis();
            // ConcurrentHashMap iterators allow remove and do not throw on concurrent puts. Expiry
            // is strict: an age of 3,600,001 ms is removed, while exactly 3,600,000 ms is kept.
            for (Iterator<BackgroundProcessStatusHolder> it = backgroundProcesses.values().iterator(); it.hasNext(); ) {
                BackgroundProcessStatusHolder status = it.next();
                if (status != null) {
                    if (status.getProcessStatus().getAge(currentTimeMs) > BACKGROUNDPROCESS_STATUS_EXPIRE_MS) {
                        it.remove();
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public Eula getCurrentEula() {
        // Parsed once from the classpath resource and then reused. A failure leaves the field null
        // so the next call retries.
        if (eula == null) {
            try {
                ClassPathResource cpr = new ClassPathResource("oncall-eula.xml");
                InputStream is = cpr.getInputStream();
                eula = EntityXmlUtils.xml2object(Eula.class, is);
                is.close();
            } catch (JAXBException jaxbException) {
                logger.error("problem loading EULA", jaxbException);
            } catch (IOException ioException) {
                logger.error("problem loading EULA", ioException);
            }
        }
        return eula;
    }

    @Transactional
    @Override
    public void lock(LockName... lockNames) {
        // With no names, no query is run and no lock is taken.
        if (lockNames.length == 0) {
            return;
        }
        if (lockNames.length == 1) {
            logger.trace("Acquiring DB lock {}", lockNames[0]);
        } else {
            logger.trace("Acquiring DB locks: {}", lockNames);
        }
        // For names A and B this builds "SELECT name FROM locks WHERE name IN ('A', 'B') FOR
        // UPDATE" from each name's toString().
        StringBuilder sql = new StringBuilder("SELECT name FROM locks WHERE name IN (");
        for (int i = 0; i < lockNames.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append('\'').append(lockNames[i].toString()).append('\'');
        }
        sql.append(") FOR UPDATE");
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // FOR UPDATE holds the row locks until the transaction ends. Under default propagation
        // this method joins the caller's transaction, so the locks last for the caller's whole
        // unit of work.
        jdbc.execute(sql.toString());
    }

    @Override
    public String getVersion() {
        // Returns the static value, which is the default until loadVersion succeeds.
        return version;
    }

}
