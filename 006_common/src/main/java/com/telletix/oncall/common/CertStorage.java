/*
 * Maintains a keystore file that also serves as the JVM's SSL trust store, and fills it with
 * certificate chains fetched from remote servers. A static initializer picks the file name,
 * optionally from a system property, and points javax.net.ssl.trustStore at it, so default TLS
 * contexts created later trust whatever is stored here. getAndStoreCerts loads the file, copying
 * it from a backup first when it is missing. It then builds a TLS socket factory whose trust
 * manager records each server's chain, handshakes with every host/port pair, adds the recorded
 * chains as entries and writes the keystore back. One StorageTrustManager is shared by all
 * handshakes in a call, so each chain has to be read right after its own handshake.
 */
package com.telletix.oncall.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CertStorage {

    /**
     * The static field named Log hides the Log type inside this class, so every Log.x call below
     * goes to this logger.
     */
    private static Log Log = LogFactory.getLog(CertStorage.class);

    /**
     * Password used both to load and to store the keystore; if the file was saved with a different
     * password, ks.load throws an IOException.
     */
    private static final char[] KEYSTORE_PWD = "changeit".toCharArray();
    /**
     * Protocol name passed to SSLContext.getInstance; an unknown name surfaces as
     * NoSuchAlgorithmException in getAndStoreCerts.
     */
    private static final String SSL_CONTEXT = "TLS";

    /**
     * Path of the keystore, relative to the working directory unless overridden. It is public and
     * non-final so the static initializer can replace it, and every method here reads it afresh.
     */
    public static String CERTFILE = "keystore";
    /**
     * Template keystore that makeNewCertFile copies into CERTFILE when the real file is missing;
     * also a relative path.
     */
    private static final String BACKUP_CERTFILE = "keystore.bak";

    static {
        // Runs once at class load, before any method, so the property override applies everywhere
        // and the trust-store property always names the same file this class writes.
        CERTFILE = System.getProperty("oncall.certstorage.file", CERTFILE);
        System.setProperty("javax.net.ssl.trustStore", CERTFILE);
    }

    /**
     * Adds the server@port SSL certificates to the keystore.
     */
    public static boolean getAndStoreCerts(String host, int port) {
        // Wraps the single endpoint in one-element arrays; the true/false result means the same as
        // in the array form.
        return getAndStoreCerts(new String[]{host}, new int[]{port});
    }

    /**
     * Connects to each host/port pair and stores the certificate chain it presents
     * into the keystore file.
     */
    public static boolean getAndStoreCerts(String[] hosts, int[] ports) {
        // Becomes true only after the final store succeeds and is reset by every catch. An
        // exception while opening a socket to any endpoint aborts the loop, skips the write and
        // returns false.
        boolean retVal = false;
        File file = new File(CERTFILE);
        try {

            // A missing file is recreated from the backup before loading; if that copy fails there
            // is nothing to load, so the method returns false.
            if (!file.exists())
            {
                if (!makeNewCertFile())
                {
                    Log.error(String.format("The Java keystore file, %s, for X.509 certificates is missing", CERTFILE));
                    return retVal;
                }
                else
                {
                    // Reset the memory file instance to the newly created file
                    file = new File(CERTFILE);
                }
            }

            // Load the keystore
            InputStream fis = new FileInputStream(file);
            // Uses the platform's default keystore type; the file on disk must be of that type or
            // load throws.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // From here on, all additions touch only this in-memory copy until store writes the
            // whole keystore back.
            ks.load(fis, KEYSTORE_PWD);
            fis.close();

            // Size and aliases are logged at trace level as a before-and-after record of what the
            // call added.
            Log.trace(String.format("Before loading, the Java keystore file has size %d", file.length()));
            for (Enumeration<String> certaliases = ks.aliases(); certaliases.hasMoreElements();) {
                String cur = certaliases.nextElement();
                Log.trace("Alias name: " + cur);
            }

            // Craft an SSL Socket factory for the TLS~ algorithm implementation
            SSLContext sslContext = SSLContext.getInstance(SSL_CONTEXT);

            // Need a trust manager (these manage cert chains) to pass to the SSL socket factory
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Seeding the default trust manager with the loaded keystore lets an already stored
            // chain pass validation, while an unknown chain is rejected only after the wrapper has
            // captured it.
            tmf.init(ks);
            // The first manager is cast to X509TrustManager and wrapped, so the wrapper can record
            // each chain and still delegate the trust decision.
            X509TrustManager x509tm = (X509TrustManager) tmf.getTrustManagers()[0];
            StorageTrustManager stm = new StorageTrustManager(x509tm);

            // Initialized the SSLSocket factory with the given trust manager.
            // Subsequent usage of this factory will yield sockets using the given trust manager.
            sslContext.init(null, new TrustManager[] { stm }, null);
            // No key managers are given, so these sockets present no client certificate, and every
            // socket from this factory validates through stm.
            SSLSocketFactory sslSockFactory = sslContext.getSocketFactory();

            // Obtain and save certificates from the given host and port
            int numberOfEndPoints = Math.min(hosts.length, ports.length);
            // Endpoints are paired by index and surplus entries in the longer array are ignored.
            // For example, 3 hosts and 2 ports contact only the first two hosts. Empty arrays skip
            // the loop but the file is still rewritten.
            for (int index = 0; index < numberOfEndPoints; ++index)
            {
                // Each call reads the chain stm captured during its own handshake, so these calls
                // must stay sequential.
                getCertsFromHostPort(hosts[index], ports[index], ks, stm, sslSockFactory);
            }

            // Overwrites the whole file with the in-memory keystore, which holds the original
            // entries plus the new ones. This is reached only after every endpoint was processed
            // without an escaping exception.
            OutputStream fos = new FileOutputStream(CERTFILE);
            // Store the updated keystore object to the keystore file
            ks.store(fos, KEYSTORE_PWD);
            fos.close();
            retVal = true;

            Log.trace(String.format("After loading the certificates from Java keystore file, %s, the Java keystore file has size %d", CERTFILE, file.length()));
        }
        catch (FileNotFoundException fnfe) {

            // Every checked failure is logged first with its message and then as the exception
            // itself, and the method returns false instead of throwing.
            Log.error("FileNotFoundException getting and storing certificates, " + fnfe.getMessage());
            Log.error(fnfe);
            retVal = false;

        } catch (KeyStoreException kse) {

            Log.error("KeyStoreException getting and storing certificates, " + kse.getMessage());
            Log.error(kse);
            retVal = false;

        } catch (CertificateException ce) {

            Log.error("CertificateException getting and storing certificates, " + ce.getMessage());
            Log.error(ce);
            retVal = false;

        } catch (NoSuchAlgorithmException nsae) {

            Log.error("NoSuchAlgorithmException getting and storing certificates, " + nsae.getMessage());
            Log.error(nsae);
            retVal = false;

        } catch (KeyManagementException kme) {
            Log.error("KeyManagementException getting and storing certificates, " + kme.getMessage());
            Log.error(kme);
            retVal = false;

        } catch (UnknownHostException nhe) {
            Log.error("KeyManagementException getting and storing certificates, " + nhe.getMessage());
            Log.error(nhe);
            retVal = false;
        } catch (SocketException se) {
            Log.error("KeyManagementException getting and storing certificates, " + se.getMessage());
            Log.error(se);
            retVal = false;
        } catch (IOException ioe) {
            // IOException must come after its subclasses FileNotFoundException,
            // UnknownHostException and SocketException, which their own catches match first. This
            // catch also receives load failures such as a wrong keystore password.
            Log.error("IOException getting and storing certificates, " + ioe.getMessage());
            Log.error(ioe);
            retVal = false;
        }

        return retVal;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Ensures the Java keystore file (aka "CertStorage.CERTFILE") exists, creating it
    // from the backup file when missing.
    ////
    public static boolean ensureCertificateFileLocation()
    {
        // Leaves an existing file untouched and returns true; otherwise reports whether the backup
        // copy succeeded. Any exception, for example a SecurityException from exists, is logged
        // and yields false.
        File file = new File(CERTFILE);
        try
        {
            if (file.exists())
                return true;
            else
                return makeNewCertFile();

        } catch (Exception exception) {
            Log.error(String.format("Exception validating the existence of the Java keystore file, %s, in the manager directory: %s", CERTFILE, exception.getMessage()));
            return false;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Copies the backup Java Keystore file to become the production file.
    ////
    private static boolean makeNewCertFile()
    {
        FileChannel inChannel;
        try {

            // The backup is opened before CERTFILE, so a missing backup returns false without
            // creating or truncating CERTFILE. Opening the output truncates it, which is why both
            // callers invoke this only when the file is absent.
            inChannel = new FileInputStream(BACKUP_CERTFILE).getChannel();
            FileChannel outChannel = new FileOutputStream(CERTFILE).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inChannel.close();
            outChannel.close();
            return true;
        }
        catch (FileNotFoundException fnfe)
        {
            Log.error("Could not find the backup file to make new one");
            return false;
        }
        catch (IOException ioe)
        {
            Log.error(String.format("IOException making new cert file from backup version with message \"%s\"", ioe.getMessage()));
            return false;
        }
    }

    // convert from byte[] to hex string
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Utility method to convert a byte array into a
     * formatted hexadecimal representation.
     *
     * @param byteArray byte[] to convert
     * @return String formatted hexadecimal representation
     */
    private static String ConvertByteArrayToHexString(byte[] byteArray)
    {
        // Null yields null and an empty array yields [], so any non-null input gives a bracketed
        // result.
        if (byteArray == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        if (byteArray.length == 0)
        {
            sb.append("[]");
        }
        else
        {
            // Each byte gets a bracket before it if it is the first, otherwise a colon. For
            // example, {0x0A, (byte) 0xFF} becomes [0A:FF]. The masks remove Java's byte sign, so
            // -1 indexes F twice rather than a negative slot.
            int byteCount = 0;
            for (byte b : byteArray)
            {
                if (byteCount == 0)
                {
                    sb.append('[');
                }
                else
                {
                    sb.append(':');
                }
                // High nibble: mask with 0xF0 and shift right by 4.
                sb.append(HEX_CHARS[(b & 0xF0) >>> 4 ]);
                // Low nibble: mask with 0x0F.
                sb.append(HEX_CHARS[b & 0x0F]);
                ++byteCount;
            }
            sb.append(']');
        }

        return sb.toString();
    }

    /**
     * Utility method to create a formatted String representation
     * of an X.509 certificate.
     *
     * @param cert X509Certificate to parse
     * @return String representation of certificate containing the MD5 fingerprint, issuer and validity dates
     */
    private static String ConvertX509CertToString(X509Certificate cert)
    {
        // Null yields null. Otherwise the result is one sentence built from the MD5 digest of the
        // certificate's DER encoding, its canonical issuer name and its validity dates.
        if (cert == null)
        {
            return null;
        }

        Date validFrom = cert.getNotBefore();
        Date validUntil = cert.getNotAfter();
        X500Principal issuer = cert.getIssuerX500Principal();

        byte[] certificate = null;
        MessageDigest md = null;
        try
        {
            certificate = cert.getEncoded();
        }
        catch (CertificateEncodingException exception)
        {
            Log.error("The SSL certificate could not be encoded to compute the MD5 fingerprint");
            Log.error(exception);
        }
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException exception)
        {
            Log.error("A MessageDigest could not be properly instantiated to compute the MD5 fingerprint of the SSL certificate");
            Log.error(exception);
        }
        // Produces results such as: Sat, Aug 14, 2010
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, MMM d, yyyy");

        StringBuilder sb = new StringBuilder();
        sb.append("A new SSL certificate with an MD5 fingerprint of ");
        sb.append(ConvertByteArrayToHexString(md.digest(certificate)));
        sb.append(" was detected from issuer ");
        // CANONICAL form lowercases attribute names and values, so the cn= test does not depend on
        // the certificate's case. Only those three characters are removed, e.g. cn=root ca,o=org
        // becomes root ca,o=org.
        String issuerName = issuer.getName(X500Principal.CANONICAL);
        if (issuerName.startsWith("cn="))
        {
            issuerName = issuerName.substring(3); // strip the "cn=" prefix
        }
        sb.append(issuerName);
        sb.append(" and is valid from ");
        sb.append(dateFormatter.format(validFrom));
        sb.append(" until ");
        sb.append(dateFormatter.format(validUntil));

        return sb.toString();
    }

    // Obtain a signed certificate from the server by performing an SSL/TLS handshake.
    // Iteratively go through the returned certificate chain starting with the server's
    // cert and proceeding towards the CA cert and store each cert in the Java keystore.
    private static void getCertsFromHostPort(String hostname, int port, KeyStore ks, StorageTrustManager stm, SSLSocketFactory sslSockFactory) throws IOException, UnknownHostException, SocketException, KeyStoreException
    {
        Log.info(String.format("Host and port: %s:%d", hostname, port));
        // Opens the TCP connection through the capturing factory; resolution or connect errors
        // propagate to getAndStoreCerts and abort the whole batch.
        SSLSocket sslSocket = (SSLSocket)sslSockFactory.createSocket(hostname, port);
        // Bounds each blocking read during the handshake at 8000 ms, so an endpoint that accepts
        // but never answers raises an IOException instead of hanging.
        sslSocket.setSoTimeout(8000);

        // Start an SSL/TLS handshake
        try {
            // An untrusted server fails here with an SSLException after checkServerTrusted has
            // already recorded its chain, so that case falls through to saving. A trusted server
            // completes, and its chain is saved again under the same aliases.
            sslSocket.startHandshake();
            sslSocket.close();
        } catch (SSLException ssle) {
            Log.info("Certificate not found; saving to the Java keystore");
        } catch (IOException ioe) {
            // Other I/O errors, such as the read timeout, end this endpoint only: nothing is
            // stored for it and the batch continues.
            Log.info("IOException starting handshake or closing: " + ioe.getMessage());
            return;
        }

        // Reads the shared trust manager's field directly; it is null only when no handshake in
        // this batch has reached checkServerTrusted.
        X509Certificate[] certChain = stm._certChain;
        if (certChain != null)
        {
            for (int i = 0; i < certChain.length; ++i)
            {
                // Aliases have the form host-port-index, with index 0 the server's own
                // certificate, e.g. hostA:993 gives hostA-993-0, hostA-993-1 and so on.
                // setCertificateEntry replaces an entry with the same alias, so repeating an
                // endpoint overwrites its entries instead of duplicating them.
                String alias = hostname + "-" + port + "-" + i;
                ks.setCertificateEntry(alias, certChain[i]);
            }
        }
    }

    // This implementation of X509TrustManager delegates to a non-null default X509TrustManager
    // and captures the server's X.509 certificate chain.
    private static class StorageTrustManager implements X509TrustManager
    {
        /**
         * Default trust manager seeded with the loaded keystore; it makes the actual trust
         * decision.
         */
        private final X509TrustManager _x509tm;
        /**
         * Last chain passed to checkServerTrusted; each handshake overwrites it, and
         * getCertsFromHostPort reads it.
         */
        private X509Certificate[] _certChain;

        public StorageTrustManager(X509TrustManager x509tm)
        {
            _x509tm = x509tm;
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            // Only the server-check path does work; this method and checkClientTrusted throw.
            throw new UnsupportedOperationException();
        }

        public void checkClientTrusted(X509Certificate[] certChain, String authType)
        {
            throw new UnsupportedOperationException();
        }

        public void checkServerTrusted(X509Certificate[] certChain, String authType)
        throws CertificateException
        {
            // The chain is recorded before delegating, so it is kept even when the delegate throws
            // CertificateException for an unknown issuer; that exception is what aborts the
            // handshake.
            _certChain = certChain;
            _x509tm.checkServerTrusted(certChain, authType);
        }
    }
}
