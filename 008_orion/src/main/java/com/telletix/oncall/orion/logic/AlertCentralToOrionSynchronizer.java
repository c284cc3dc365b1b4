/*
 * Queues Alert Central changes for Orion and runs one AlertCentralToOrionSyncThread per Orion
 * alert source. Inside a transaction, addEvent stores an OrionSyncEvent, and onEntityChanged
 * records Orion sources that were added or deleted. Both keep this in a per-thread ChangeSet and
 * register this bean as a transaction synchronization. Only after the commit does afterCommit wake
 * the matching threads with their new event counts, start threads for added sources and stop
 * threads for deleted ones. afterCompletion then drops the change set. At startup a thread is
 * started for each non-deleted Orion source, and at shutdown every thread is asked to terminate.
 */
package com.telletix.oncall.orion.logic;

import com.mysema.query.BooleanBuilder;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertSourceType;
import com.telletix.oncall.db.entity.OrionSyncEvent;
import com.telletix.oncall.db.entity.QAlertSource;
import com.telletix.oncall.db.entity.QOrionSyncEvent;
import com.telletix.oncall.db.repository.AlertSourceRepository;
import com.telletix.oncall.db.repository.OrionSyncEventRepository;
import com.telletix.oncall.logic.system.EntityChangeEvent;
import com.telletix.oncall.logic.system.EntityChangeListener;
import com.telletix.oncall.logic.system.EntityChangeManager;
import com.telletix.oncall.logic.system.EntityType;
import com.telletix.oncall.orion.data.OrionConfig;
import com.telletix.oncall.orion.logic.impl.AlertCentralToOrionSyncThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component
public class AlertCentralToOrionSynchronizer extends TransactionSynchronizationAdapter
		implements EntityChangeListener {

	private static final Logger logger = LoggerFactory.getLogger(AlertCentralToOrionSynchronizer.class);

	@Autowired
	private OrionSyncEventRepository orionSyncEventRepo;

	@Autowired
	private AlertSourceRepository alertSrcRepo;

	@Autowired
	private OrionConfigProvider orionConfigProvider;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private EntityChangeManager changeManager;

	/**
	 * Collects what one transaction changed, so no thread is touched until that work is committed.
	 * Each field stays null until it is first needed.
	 */
	private static class ChangeSet {
		public Map<Long, Integer> eventsCreated; // Key - orionId; Value - event count
		public List<Long> orionSourcesAdded;
		public List<Long> orionSourcesDeleted;
	}

	/**
	 * Gives each thread its own ChangeSet, created on first get, so transactions running on
	 * different threads keep their changes apart.
	 */
	private final ThreadLocal<ChangeSet> changeSetTls = new ThreadLocal<ChangeSet>() {
		@Override
		protected ChangeSet initialValue() {
			return new ChangeSet();
		}
	};

	/**
	 * A concurrent map is used because it is read and written both from threads that commit
	 * transactions and from startup and shutdown.
	 */
	private final Map<Long, AlertCentralToOrionSyncThread> syncThreads = new ConcurrentHashMap<>(); // Key
																									// -
																									// orionId

	public void addEvent(OrionSyncEvent event) {
		// Stores the event at once but only counts it per Orion source; the count reaches the
		// source's thread in afterCommit.
		logger.trace("AC->Orion Synchonizer: addEvent({})", event);

		final long orionInstanceId = event.getOrionId();
		// The id is reset to 0 before saving. The entity returned by saveAndFlush replaces the
		// argument, since the saved instance may differ from the one passed in.
		event.setId(0);
		event = orionSyncEventRepo.saveAndFlush(event);

		Map<Long, Integer> eventsCreated = changeSetTls.get().eventsCreated;
		if (eventsCreated == null) {
			eventsCreated = new HashMap<>();
			changeSetTls.get().eventsCreated = eventsCreated;
		}
		// Increments the per-source count, starting from 0 when the source is absent. Example: two
		// events for source 7 in one transaction leave {7=2}, and afterCommit then calls
		// notifyAboutNewEvents(2) on the thread for source 7.
		final int eventCount = eventsCreated.get(orionInstanceId) == null ? 0 : eventsCreated.get(orionInstanceId);
		eventsCreated.put(orionInstanceId, eventCount + 1);

		// Spring throws IllegalStateException when transaction synchronization is not active, so
		// addEvent has to run inside a transaction.
		TransactionSynchronizationManager.registerSynchronization(this);
	}

	private void startSynchronizationProcess(long orionInstanceId) {
		logger.trace("AC->Orion Synchonizer: startSynchronizationProcess({})", orionInstanceId);

		// Nothing starts when no config exists for the id. Otherwise any running thread for the
		// source is asked to stop and is removed before a new thread is started.
		final OrionConfig config = orionConfigProvider.getOrionConfigByAlertSource(orionInstanceId);
		if (config != null) {
			AlertCentralToOrionSyncThread thread = syncThreads.get(orionInstanceId);
			if (thread != null) {
				thread.requestTerminate();
				syncThreads.remove(orionInstanceId);
			}
			startAcToOrionInstanceSynchronization(orionInstanceId, config);
		}
	}

	private void stopSynchronizationProcess(long orionInstanceId) {
		logger.trace("AC->Orion Synchonizer: stopSynchronizationProcess({})", orionInstanceId);

		// Termination is only requested, not awaited. The map entry is removed even when no thread
		// was registered.
		AlertCentralToOrionSyncThread thread = syncThreads.get(orionInstanceId);
		if (thread != null) {
			thread.requestTerminate();
		}
		syncThreads.remove(orionInstanceId);
	}

	@Override
	public void onEntityChanged(EntityType type, EntityChangeEvent event, Object data) {
		// Only alert source events whose data is a Long id are handled, and of those only the
		// Orion add and delete events; everything else is ignored.
		if (type != EntityType.ALERT_SOURCE) {
			return;
		}
		if (!(data instanceof Long)) {
			return;
		}
		final long orionInstanceId = (long)data;

		if (event == EntityChangeEvent.ALERTSRC_ORION_ADDED) {
			List<Long> orionSourcesAdded = changeSetTls.get().orionSourcesAdded;
			if (orionSourcesAdded == null) {
				orionSourcesAdded = new ArrayList<>();
				changeSetTls.get().orionSourcesAdded = orionSourcesAdded;
			}
			orionSourcesAdded.add(orionInstanceId);
			// Registering here lets afterCommit start the source once its insert is committed. On
			// rollback, afterCompletion discards the entry instead.
			TransactionSynchronizationManager.registerSynchronization(this);
		} else if (event == EntityChangeEvent.ALERTSRC_ORION_DELETED) {
			List<Long> orionSourcesDeleted = changeSetTls.get().orionSourcesDeleted;
			if (orionSourcesDeleted == null) {
				orionSourcesDeleted = new ArrayList<>();
				changeSetTls.get().orionSourcesDeleted = orionSourcesDeleted;
			}
			orionSourcesDeleted.add(orionInstanceId);
			TransactionSynchronizationManager.registerSynchronization(this);
		}
	}

	@Override
	public void afterCommit() {
		// Runs only after a successful commit, so threads never see events or sources from a
		// rolled-back transaction. Event counts are delivered first, then added sources are
		// started, then deleted sources are stopped.
		Map<Long, Integer> eventsCreated = changeSetTls.get().eventsCreated;
		if (eventsCreated != null && !eventsCreated.isEmpty()) {
			for (Map.Entry<Long, Integer> entry : eventsCreated.entrySet()) {
				final long orionInstanceId = entry.getKey();
				// A missing count is treated as 0.
				final int eventCount = entry.getValue() != null ? entry.getValue() : 0;
				notifyOrionInstanceAboutNewEvents(orionInstanceId, eventCount);
			}
		}

		List<Long> orionSourcesAdded = changeSetTls.get().orionSourcesAdded;
		if (orionSourcesAdded != null) {
			for (long orionInstanceId : orionSourcesAdded) {
				startSynchronizationProcess(orionInstanceId);
			}
		}

		List<Long> orionSourcesDeleted = changeSetTls.get().orionSourcesDeleted;
		if (orionSourcesDeleted != null) {
			for (long orionInstanceId : orionSourcesDeleted) {
				stopSynchronizationProcess(orionInstanceId);
			}
		}
	}

	@Override
	public void afterCompletion(int status) {
		// Runs after both commit and rollback, so the change set is discarded either way and
		// nothing is left behind on pooled threads.
		changeSetTls.remove();
	}

	@PostConstruct
	private void initialize() {
		changeManager.registerListener(EntityType.ALERT_SOURCE, this);
		try {
			// Starts a thread for every Orion source not flagged as deleted. A failure for one
			// source is logged and the loop continues. If the query itself fails, that is logged
			// once and no threads are started.
			final Iterable<AlertSource> sources = alertSrcRepo.findAll(
					new BooleanBuilder(QAlertSource.alertSource.type.eq(AlertSourceType.ORION)).and(QAlertSource.alertSource.deleted.eq(false)));
            for (final AlertSource alertSource : sources) {
				long alertSourceId = alertSource.getId();
				try {
					OrionConfig config = orionConfigProvider.getOrionConfigByAlertSource(alertSourceId);
					if (config != null) {
						startAcToOrionInstanceSynchronization(alertSourceId, config);
					}
				} catch (Exception ex) {
					logger.error("Failed to initialize Orion instance #" + alertSourceId, ex);
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to initialize AlertCentralToOrionSynchronizer", ex);
		}
	}

	@PreDestroy
	private void destroy() {
		changeManager.removeListener(EntityType.ALERT_SOURCE, this);
		// Threads are only asked to terminate; this method neither waits for them nor clears the
		// map.
		for (AlertCentralToOrionSyncThread thread : syncThreads.values()) {
			if (thread != null) {
				thread.requestTerminate();
			}
		}
	}

	private void notifyOrionInstanceAboutNewEvents(long orionInstanceId, int eventCount) {
		// Does nothing when the source has no running thread; the events remain stored in the
		// repository.
		final AlertCentralToOrionSyncThread thread = syncThreads.get(orionInstanceId);
		if (thread != null) {
			thread.notifyAboutNewEvents(eventCount);
		}
	}

	private void startAcToOrionInstanceSynchronization(long orionInstanceId, OrionConfig config) {
		AlertCentralToOrionSyncThread oldThread = syncThreads.get(orionInstanceId);
		if (oldThread != null) {
			oldThread.requestTerminate();
		}
		// The initial count is the number of events already stored for this source, so the new
		// thread starts with that backlog. If counting fails, the default of 1 is passed instead.
		int eventCount = 1;
		try {
			eventCount = (int)orionSyncEventRepo.count(QOrionSyncEvent.orionSyncEvent.orionId.eq(orionInstanceId));
		} catch (Exception ex) {
			logger.warn("Failed to count synchronization event count for Orion #{}", orionInstanceId);
		}
		AlertCentralToOrionSyncThread thread = new AlertCentralToOrionSyncThread(orionInstanceId,
				eventCount, applicationContext);
		thread.start();
		// put replaces the entry of any old thread, which has already been asked to terminate
		// above.
		syncThreads.put(orionInstanceId, thread);
	}

}
