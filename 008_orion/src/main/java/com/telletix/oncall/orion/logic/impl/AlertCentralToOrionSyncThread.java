/*
 * Runs one worker thread per Orion alert source that drains that source's synchronization queue
 * table, oldest event first, and replays each event (add note, acknowledge) against the Orion API.
 * A counting semaphore holds roughly one permit per pending event: callers add permits through
 * notifyAboutNewEvents, and the loop in run takes one permit per pass and handles at most one
 * event with loadAndProcessNextSyncEvent. Each event ends in one of three states. OK or FAILED
 * deletes the row; FAILED_RETRY bumps its failure counter and gives a permit back, so the same row
 * is retried after a configurable pause, up to a configurable attempt limit. requestTerminate may
 * be called from any thread and stops the loop.
 */
package com.telletix.oncall.orion.logic.impl;

import com.telletix.oncall.common.Setting;
import com.telletix.oncall.common.data.AlertIdentity;
import com.telletix.oncall.db.entity.OrionSyncEvent;
import com.telletix.oncall.db.entity.QOrionSyncEvent;
import com.telletix.oncall.db.repository.OrionSyncEventRepository;
import com.telletix.oncall.logic.PerformanceTracker;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.orion.data.OrionConfig;
import com.telletix.oncall.orion.logic.OrionApi;
import com.telletix.oncall.orion.logic.OrionApiFactory;
import com.telletix.oncall.orion.logic.OrionConfigProvider;
import com.telletix.oncall.orion.swis.JsonHttpCallException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * A thread that processes synchronization events for a single Orion
 * instance. Events are read from database (synchronization queue). Detailed
 * logging is available on DEBUG and TRACE levels.
 * 
 */
public class AlertCentralToOrionSyncThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(AlertCentralToOrionSyncThread.class);
    
    /** When database access failed, retry after this time */
    private static final long DEFAULT_SYNC_DBFAILURE_WAIT = 5000;
    
    /** When processing fails, retry after this time */
    private static final long DEFAULT_SYNC_RETRY_WAIT = 5000;

    /** Maximal attempts to process an event */
    private static final int DEFAULT_SYNC_MAX_ATTEMPTS = 5;
    
    /**
     * Counts pending work for this source: the loop blocks on it when empty, and failure and retry
     * paths release a permit so the same event is read again on the next pass.
     */
    private final Semaphore semaphore;
    
    /**
     * Volatile because requestTerminate writes it from another thread while run reads it; it is
     * checked before and after each event so termination never waits for a whole queue to drain.
     */
    private volatile boolean terminateRequested = false;
    private final long orionId;
    
    @Autowired private OrionSyncEventRepository orionSyncEventRepo;
    @Autowired private OrionConfigProvider orionConfigProvider;
    @Autowired private OrionApiFactory orionApiFactory;
    @PersistenceContext private EntityManager em;
    @Autowired private SettingsLogic settingsLogic;
    @Autowired private PerformanceTracker performanceTracker;

    /**
     * Written by the execute* methods through setResultState and read back by
     * loadAndProcessNextSyncEvent; only the worker thread touches it, so it needs no
     * synchronization.
     */
    private SyncResultState resultState;
    /**
     * Pause requested by the last pass, reset to 0 before each event and honoured by run after the
     * event; set only through requireWaitBeforeNextEvent.
     */
    private long sleepTime;
    
    /**
     * OK and FAILED both lead to deletion of the event; only FAILED_RETRY keeps it queued, and
     * only while the attempt limit has not been reached.
     */
    public static enum SyncResultState {
        FAILED,
        FAILED_RETRY,
        OK;
    }
    
    /**
     * Constructs a thread that processes Alertcentral->Orion
     * synchronization events from database for Orion instance that is
     * configured as given alert source.
     */
    public AlertCentralToOrionSyncThread(long orionId, int eventCount, ApplicationContext applicationContext) {
        // The initial permit count should match the events already queued for this source, so they
        // are processed right after start without a separate notification.
        semaphore = new Semaphore(eventCount);
        this.orionId = orionId;
        
        setName("OrionSync #" + orionId);
        
        // The thread is built with new, not by the container, so this injects the @Autowired
        // repositories and the @PersistenceContext EntityManager by hand; nothing may use those
        // fields before the constructor returns.
        AutowireCapableBeanFactory beanFactory = applicationContext.getAutowireCapableBeanFactory();
        beanFactory.autowireBean(this);
    }
    
    /**
     * Notifies the handler that new event in the database is available.
     * This method is thread-safe.
     */
    public void notifyAboutNewEvents(int count) {
        semaphore.release(count);
    }

    /**
     * Notifies the handler that it should terminate.
     */
    public void requestTerminate() {
        terminateRequested = true;
        // The interrupt wakes the thread from either semaphore.acquire or the retry sleep; the
        // extra permit makes acquire return even if the interrupt status was cleared elsewhere
        // before the thread blocked.
        interrupt();
        semaphore.release();
    }
    
    @Override
    public void run() {
        logger.info("AlertCentralToOrionSyncThread #{} started", orionId);

        try {
            while (!terminateRequested) {
                // Waiting for a permit
                try {
                    // Blocks until at least one permit exists; every pass consumes exactly one.
                    semaphore.acquire();
                } catch (InterruptedException ignore) {
                    if (terminateRequested) {
                        // It was signaled to terminate
                        break;
                    }
                    // A stray interrupt without a termination request just goes back to waiting
                    // and consumes no permit.
                    continue;
                }

                // Permit was obtained - processing the event
                sleepTime = 0L; // reset time to sleep
                loadAndProcessNextSyncEvent();
                if (terminateRequested) {
                    break;
                }

                // A nonzero sleepTime means the last pass failed or is retrying; sleeping here
                // after the permit was released keeps the next attempt on the same event from
                // running at once.
                if (sleepTime > 0) {
                    try {
                        logger.trace("Waiting {} ms...", sleepTime);
                        sleep(sleepTime);
                    } catch (InterruptedException ignore) {
                        // Ignore - the loop condition will detect the termination request
                    }
                }
            }
        } finally {
            logger.info("AlertCentralToOrionSyncThread #{} terminated", orionId);
        }
    }

    /**
     * Loads the next event for the given Orion instance
     * @return Event object or null if there is no event for the 
     * given Orion instance
     */
    private OrionSyncEvent loadNextSyncEvent() {
        // The subquery picks the smallest id for this source, so events run in insertion order and
        // a retried event blocks newer ones until it is deleted or dropped.
        Query q = em.createQuery(
                "select x from OrionSyncEvent x where x.id=(select MIN(y.id) from OrionSyncEvent y where y.orionId=:orionId)");
        q.setParameter("orionId", orionId);
        
        @SuppressWarnings("unchecked")
        List<OrionSyncEvent> eventList = q.getResultList();

        // Returns null when the queue for this source is empty.
        if (eventList == null || eventList.isEmpty()) {
            return null;
        } else {
            return eventList.get(0);
        }
    }

    /**
     * Persists failure count + 1 at once, so the attempt limit still holds if the thread or
     * process restarts; returns false instead of throwing when the save fails.
     */
    private boolean increaseRetryCounterOfSyncEvent(OrionSyncEvent event) {
        try {
            event.setFailureCount(event.getFailureCount() + 1);
            orionSyncEventRepo.saveAndFlush(event);
            return true;
        } catch (Exception ex) {
            logger.error("Failed to increase retry counter for sync event #{}: ({}) {}",
                    event.getId(), ex.getClass().getName(), ex.getMessage());
            return false;
        }
    }

    private void deleteProcessedSyncEvent(long eventId) {
        orionSyncEventRepo.delete(eventId);
    }
    

    private void safeCheckPossibleAvailableEvents() {
        int eventCount = 0;
        try {
            // Counts rows still queued for this source; on a query failure the count stays 0 and
            // no permits are added.
            eventCount = (int) orionSyncEventRepo.count(QOrionSyncEvent.orionSyncEvent.orionId.eq(
                    orionId));
        } catch (Exception ex) {
            logger.error("Failed to count synchronization event count: ({}) {}", ex.getClass().getName(), ex.getMessage());
        }
        if (eventCount > 0) {
            logger.info("Found {} remaining AC->Orion synchronization event. Scheduling...", eventCount);
            // Adds one permit per remaining row; any extra permits are trimmed later by the
            // empty-queue branch of loadAndProcessNextSyncEvent.
            notifyAboutNewEvents(eventCount);
        }
    }

    private void requireWaitBeforeNextEvent(long time) {
        sleepTime = time;
    }
    
    private void setResultState(SyncResultState resultState) {
        this.resultState = resultState;
    }
    
    /**
     * Setting lookups must never break the error paths that call them, so any exception falls back
     * to the given default.
     */
    private long getSettingSafe(Setting setting, long defaultValue) {
        try {
            return settingsLogic.getNumberValue(setting, defaultValue);
        } catch (Exception ignore) {
            // An exception can happen if database is not working. If that happen, we use a default value 
            return defaultValue;
        }
    }
    
    /**
     * Handles one permit's worth of work and never throws: every exception ends in a logged error,
     * a DB-failure wait and a released permit, so the loop keeps running.
     */
    private void loadAndProcessNextSyncEvent() {
        try {
            logger.trace("Trying to load and process next AC->Orion synchronization event...");
            
            OrionSyncEvent event;
            try {
                event = loadNextSyncEvent();
            } catch (Exception ex) {
                logger.error("Failed to retrieve next sync event: ({}) {}", ex.getClass().getName(), ex.getMessage());
                // Log the error, wait for some time and try again
                requireWaitBeforeNextEvent(getSettingSafe(Setting.ORION_SYNC_DBFAILURE_WAIT, DEFAULT_SYNC_DBFAILURE_WAIT));
                // Gives back the permit this pass consumed, because no event was handled and the
                // same work must be tried again after the wait.
                semaphore.release();
                return;
            }
            
            if (event == null) {
                logger.debug("There is no AC->Orion synchronization event available");
                // An empty queue with extra permits left (for example from notifications counted
                // twice) collapses them to one. The next pass then checks again and, with no
                // permits left over, simply returns. Example: 4 permits left become 1, the next
                // pass finds the queue empty and reaches 0.
                if (semaphore.availablePermits() > 1) {
                    semaphore.drainPermits();
                    semaphore.release();
                }
                return;
            }

            // Stops before calling Orion if termination arrived during the query; the event stays
            // in the table.
            if (terminateRequested) {
                return;
            }
            
            // Process the event
            boolean retryTheEvent = false;
            // Starts from FAILED so that if executeSyncEvent throws before setting a state, the
            // event counts as a failure and is deleted, not retried.
            resultState = SyncResultState.FAILED;
            long perfStartNanos = System.nanoTime();
            Exception exception = null;
            try {
                AtomicReference<Exception> exceptionRef = new AtomicReference<>();
                executeSyncEvent(event, exceptionRef);
                exception = exceptionRef.get();
                if (resultState == SyncResultState.FAILED_RETRY) {
                    int maxAttempts = (int) getSettingSafe(Setting.ORION_SYNC_MAX_ATTEMPTS, DEFAULT_SYNC_MAX_ATTEMPTS);
                    // Counts the attempt just made. With the default limit of 5, a stored count of
                    // 3 gives 4 < 5 and a retry, while a stored count of 4 gives 5 and the event
                    // is dropped, so an event is sent at most maxAttempts times.
                    int failureCount = event.getFailureCount() + 1;
                    if (failureCount < maxAttempts) {
                        // All OK, will retry the event
                        retryTheEvent = true;
                    } else {
                        // Too many failures - drop the event
                        logger.info("Too many failures for AC->Orion synchronization event - dropping... id={}, type={}",  event.getId(), event.getType());
                        resultState = SyncResultState.FAILED;
                    }
                }
            } catch (Exception ex) {
                exception = ex;
                logger.error("AC->Orion synchronization event processing failed", ex);
                resultState = SyncResultState.FAILED;
            } finally {
                // Runs in finally so every processed event, including one whose handler threw,
                // records its outcome, elapsed nanoseconds, retry decision and any exception.
                performanceTracker.recordAcToOrionSync(
                        resultState == SyncResultState.OK, 
                        System.nanoTime() - perfStartNanos,
                        event,
                        retryTheEvent,
                        exception);
            }
            
            logger.trace("AC->Orion synchonization event result: {}, retry: {}", resultState, retryTheEvent);
            
            if (retryTheEvent) {
                // The processing of the request failed, but we will retry the event
                if (!increaseRetryCounterOfSyncEvent(event)) {
                    // Should we drop the event?
                }

                // The released permit makes the next pass load the same lowest-id event again,
                // once run has slept for the retry wait.
                requireWaitBeforeNextEvent(getSettingSafe(Setting.ORION_SYNC_RETRY_WAIT, DEFAULT_SYNC_RETRY_WAIT));
                semaphore.release();
            } else {
                // The process of the event finished either OK, or failed and we decided not to retry it.
                // In both cases, delete the event from the database.
                logger.trace("Deleting event {} from DB", event.getId());
                // Deletion happens for both success and permanent failure; if it throws, the outer
                // catch releases a permit and the still-present event is read again on the next
                // pass.
                deleteProcessedSyncEvent(event.getId());
            }
            
            if (terminateRequested) {
                return;
            }
            
            // With no permits left, a recount catches events whose notification may have been
            // missed, so queued rows are not left waiting until the next notification.
            if (semaphore.availablePermits() == 0) {
                // There is probably nothing more to do - just check one more time as we could 
                // miss some added events.
                safeCheckPossibleAvailableEvents();
            }
        } catch (Exception ex) {
            // process failed - print the error, but try to continue in the next loop iteration
            logger.error("processNextSyncEvent failed", ex);

            // Wait for some time and try again
            requireWaitBeforeNextEvent(getSettingSafe(Setting.ORION_SYNC_DBFAILURE_WAIT, DEFAULT_SYNC_DBFAILURE_WAIT));
            // Same recovery as the load-failure branch: wait for the DB-failure time, then come
            // back with a permit.
            semaphore.release();
        }
    }
    
    /**
     * Looks up the Orion connection settings for this source and dispatches on the event type; a
     * missing config or an unknown type throws, which the caller treats as a non-retryable
     * failure.
     */
    private void executeSyncEvent(OrionSyncEvent event, AtomicReference<Exception> exceptionRef) {
        
        if (logger.isTraceEnabled()) {
            logger.trace("Processing AC->Orion synchronization event: id={}, type={}, attempt={}",
                    event.getId(),
                    event.getType(),
                    event.getFailureCount() + 1);
        }

        // The config comes from the shared cache on every event, so configuration changes take
        // effect from the next event onward.
        OrionConfig config = orionConfigProvider.getOrionConfigByAlertSource(orionId);
        if (config == null) {
            throw new IllegalStateException("Internal error: config not found for Orion instance #" 
                + orionId);
        }

        switch (event.getType()) {
        case ALERT_ADDNOTE:
            executeAlertAddNote(event, config, exceptionRef);
            break;
        case ALERT_ACKNOWLEDGE:
            executeAlertAcknowledge(event, config, exceptionRef);
            break;
        default:
            throw new IllegalStateException("Internal error: unknown OrionSyncEventType: " + event.getType());
        }
    }

    private void executeAlertAddNote(OrionSyncEvent event, OrionConfig config, AtomicReference<Exception> exceptionRef) {
        Map<String, String> eventProperties = event.getProperties();
        final String accountId = eventProperties.get("accountId");
        final String note = eventProperties.get("note");
        // Reads the identity only for logging; it is called before the try, so if it throws, the
        // caller's catch marks the event FAILED and deletes it.
        final AlertIdentity identity = OrionUtils.checkAndDetermineAlertIdentity(eventProperties, true);

        logger.debug("AC->Orion: AddNote - accountId='{}', note='{}', alert='{}'", 
                accountId, note, identity);

        try {
            OrionApi api = orionApiFactory.createInstance(config);

            api.addNoteToAlert(
                    eventProperties.get("alertDefinitionId"),
                    eventProperties.get("objectId"),
                    eventProperties.get("objectType"),
                    note);
            
            setResultState(SyncResultState.OK);
        } catch (JsonHttpCallException ex) {
            exceptionRef.set(ex);
            // An API error saying the alert is no longer triggered is final, so the event is not
            // retried; any other API error code leads to a retry.
            if (ex.getErrorCode() == SwisOrionApi.ERRORCODE_ALERT_NOT_TRIGGERED) {
                // Error code 1: the alert is no longer triggered in Orion
                logger.debug("Alert is no longer triggered in Orion: {}", identity);
                setResultState(SyncResultState.FAILED);
            } else {
                logger.error("addNoteToAlert failed: ({}) {}", ex.getClass().getName(), ex.getMessage());
                setResultState(SyncResultState.FAILED_RETRY);
            }
        } catch (Exception ex) {
            exceptionRef.set(ex);
            logger.error("addNoteToAlert failed", ex);
            // Non-API exceptions, such as connection problems, count as transient and are retried.
            setResultState(SyncResultState.FAILED_RETRY);
        }
    }

    private void executeAlertAcknowledge(OrionSyncEvent event, OrionConfig config, AtomicReference<Exception> exceptionRef) {
        Map<String, String> eventProperties = event.getProperties();
        final String accountId = eventProperties.get("accountId");
        final String note = eventProperties.get("note");
        final AlertIdentity identity = OrionUtils.checkAndDetermineAlertIdentity(eventProperties, true);
        
        logger.debug("AC->Orion: AcknowledgeAlert - accountId='{}', note='{}', alert='{}'", 
                accountId, note, identity);

        try {
            OrionApi api = orionApiFactory.createInstance(config);

            // Unlike addNote, this call also passes the accountId from the event properties, along
            // with the note.
            api.acknowledgeAlert(
                    eventProperties.get("alertDefinitionId"),
                    eventProperties.get("objectId"),
                    eventProperties.get("objectType"),
                    accountId, note);
            
            setResultState(SyncResultState.OK);
        } catch (JsonHttpCallException ex) {
            exceptionRef.set(ex);
            if (ex.getErrorCode() == SwisOrionApi.ERRORCODE_ALERT_NOT_TRIGGERED) {
                // Error code 1: the alert is no longer triggered in Orion
                logger.debug("Alert is no longer triggered in Orion: {}", identity);
                setResultState(SyncResultState.FAILED);
            } else if (ex.getErrorCode() == SwisOrionApi.ERRORCODE_ALERT_ALREADY_ACKNOWLEDGED) {
                // Error code 2: the alert is already acknowledged
                logger.debug("Alert is already acknowledged in Orion: {}", identity);
                setResultState(SyncResultState.FAILED);
            } else {
                logger.error("executeAlertAcknowledge failed: ({}) {}", ex.getClass().getName(), ex.getMessage());
                setResultState(SyncResultState.FAILED_RETRY);
            }
        } catch (Exception ex) {
            exceptionRef.set(ex);
            logger.error("executeAlertAcknowledge failed", ex);
            setResultState(SyncResultState.FAILED_RETRY);
        }
    }
}
