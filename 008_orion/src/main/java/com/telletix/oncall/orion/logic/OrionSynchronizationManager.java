/*
 * Links Orion and Alert Central in both directions. processIndication checks an incoming Orion
 * indication, classifies it as an advanced or basic alert and derives its identity. It then passes
 * the indication, by action, to OrionToAlertCentralSyncHandler while a thread-local flag is set.
 * onEntityChanged reacts to newly created alert history records. Unless that flag is set on the
 * current thread, it turns acknowledgements, closes and notes on alerts of Orion sources into
 * OrionSyncEvents and hands them to AlertCentralToOrionSynchronizer.addEvent.
 */
package com.telletix.oncall.orion.logic;

import com.telletix.oncall.common.data.AlertIdentity;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertSourceType;
import com.telletix.oncall.db.entity.OrionSyncEvent;
import com.telletix.oncall.db.entity.OrionSyncEventType;
import com.telletix.oncall.logic.AlertSourceLogic;
import com.telletix.oncall.logic.system.EntityChangeEvent;
import com.telletix.oncall.logic.system.EntityChangeListener;
import com.telletix.oncall.logic.system.EntityChangeManager;
import com.telletix.oncall.logic.system.EntityType;
import com.telletix.oncall.orion.data.AlertIndicationType;
import com.telletix.oncall.orion.data.OrionConfig;
import com.telletix.oncall.orion.logic.impl.OrionToAlertCentralSyncHandler;
import com.telletix.oncall.orion.logic.impl.OrionUtils;

import java.util.Date;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;

@Component
public class OrionSynchronizationManager extends TransactionSynchronizationAdapter
		implements OrionAlertProcessor, EntityChangeListener {

	private static final Logger logger = LoggerFactory.getLogger(OrionSynchronizationManager.class);

	/**
	 * Message keys for the note attached when an alert is closed, resolved with the current
	 * locale. The first key takes the account name as its argument; the second is used when no
	 * user is known.
	 */
	private static final String MSG_ORION_ALERT_CLOSED = "orionIntegration.alert.closed";
	private static final String MSG_ORION_ALERT_AUTOCLOSED = "orionIntegration.alert.autoclosed";

	@Autowired
	private EntityChangeManager changeManager;

	@Autowired
	private OrionConfigProvider orionConfigProvider;

	@Autowired
	private AlertSourceLogic alertSourceLogic;

	@Autowired
	private OrionToAlertCentralSyncHandler orionToAlertCentralSyncHandler;

	@Autowired
	private AlertCentralToOrionSynchronizer orionSynchronizer;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Set only while processIndication runs on the calling thread; onEntityChanged on that same
	 * thread sees it and skips sync.
	 */
	private final ThreadLocal<Boolean> ignoreSyncTls = new ThreadLocal<>();

	@Override
	public void processIndication(OrionConfig config, AlertIndicationType action, Map<String, Object> properties,
			Map<String, Object> instanceProperties) {
		// Fails with IllegalStateException unless the config's source exists and is of type ORION.
		final AlertSource alertSource = alertSourceLogic.getAlertSource(config.getAlertSourceId());
		if (alertSource == null || alertSource.getType() != AlertSourceType.ORION) {
			throw new IllegalStateException("Internal error: cannot find Orion alertSource #" +
					config.getAlertSourceId());
		}

		final Object alertType = instanceProperties.get("alertType");
		boolean isAdvancedAlert;
		// Comparing from the literal also handles a missing alertType: null, like any value other
		// than the two accepted ones, ends in IllegalArgumentException.
		if ("Orion.AlertStatus".equals(alertType)) {
			isAdvancedAlert = true;
		} else if ("Orion.ActiveAlerts".equals(alertType)) {
			isAdvancedAlert = false;
		} else {
			throw new IllegalArgumentException("Invalid alertType: " + alertType);
		}

		// OrionUtils derives the alert identity from the instance properties, and the derivation
		// depends on whether the alert is advanced or basic.
		final AlertIdentity identity = OrionUtils.checkAndDetermineAlertIdentity(instanceProperties, isAdvancedAlert);

		if (logger.isTraceEnabled()) {
			logger.trace("Indication from Orion received: action={}, alertSrc={}, type={}, identity=\"{}\"",
					action, alertSource.getId(), (isAdvancedAlert ? "Advanced" : "Basic"), identity);
		}

		// We should not sync back from Alert Central to Orion items that were synced from Orion
		// So we set a TLS flag to disable Alert Central->Orion sync
		ignoreSyncTls.set(true);
		try {
			// A null action throws NullPointerException from the enum switch; the finally block
			// still clears the flag.
			switch (action) {
			case TRIGGERED:
				orionToAlertCentralSyncHandler.processOrionAlertTriggered(config, alertSource, identity, 
						properties, instanceProperties, isAdvancedAlert);
				break;
			case UPDATED:
				orionToAlertCentralSyncHandler.processOrionAlertUpdated(config, alertSource, identity, 
						properties, instanceProperties, isAdvancedAlert);
				break;
			case RESET:
				orionToAlertCentralSyncHandler.processOrionAlertReset(config, alertSource, identity, 
						properties, instanceProperties, isAdvancedAlert);
				break;
			}
		} finally {
			// The flag is removed even when a handler throws, so later work on a pooled thread is
			// synced normally again.
			ignoreSyncTls.remove();
		}
	}

	@PostConstruct
	protected void initialize() {
		// Listens only to alert history. Alert source changes are handled by
		// AlertCentralToOrionSynchronizer.
		changeManager.registerListener(EntityType.ALERT_HISTORY, this);
	}

    @PreDestroy
	protected void destroy() {
		changeManager.removeListener(EntityType.ALERT_HISTORY, this);
	}

	private void prepareOrionSyncEventForAdvancedAlert(OrionSyncEvent event, String accountId, String note,
			Map<String, String> alertProperties) {
		// Copies the account, the note and four alert properties into the event. A property
		// missing from the alert map is passed as null.
		event.setProperty("accountId", accountId);
		event.setProperty("note", note);
		event.setProperty("alertDefinitionId", alertProperties.get("alertDefinitionId"));
		event.setProperty("objectId", alertProperties.get("objectId"));
		event.setProperty("objectType", alertProperties.get("objectType"));
		event.setProperty("alertType", alertProperties.get("alertType"));
	}

	@Override
	public void onEntityChanged(EntityType type, EntityChangeEvent event, Object data) {
		// Only the creation of a history record matters. The flag check below then skips records
		// produced while an Orion indication is being processed on this thread.
		if (!(data instanceof AlertHistory) || type != EntityType.ALERT_HISTORY) {
			return;
		}
		if (event != EntityChangeEvent.CREATE) {
			return;
		}

		final Boolean ignoreSyncForThisThread = ignoreSyncTls.get();
		if (ignoreSyncForThisThread != null && ignoreSyncForThisThread) {
			return;
		}

		final AlertHistory historyRecord = (AlertHistory)data;
		final Alert alert = historyRecord.getAlert();

		final long alertSourceId = alert.readAlertSourceId();
		// When no Orion config exists for the alert's source, nothing is queued.
		OrionConfig config = orionConfigProvider.getOrionConfigByAlertSource(alertSourceId);
		if (config == null) {
			return;
		}
		// Events start with zero failures and the current time. Their type and properties are
		// filled in below according to the history type.
		final OrionSyncEvent syncEvent = new OrionSyncEvent();
		syncEvent.setCreatedOn(new Date());
		syncEvent.setOrionId(alertSourceId);
		syncEvent.setFailureCount(0);

		final Map<String, String> alertProperties = alert.getProperties();
		// Null when the record has no user; for a close, this selects the auto-close message.
		final String accountId = historyRecord.getUser() == null ? null : historyRecord.getUser().getName();

		switch (historyRecord.getType()) {
		case REASSIGNED:
			// A reassignment with user id 0 is not sent as an acknowledgement. It breaks out of
			// the switch and, like other types, is sent only as a note, and only if it has one.
			if (historyRecord.getUserId() == 0) {
				break;
			}
			syncEvent.setType(OrionSyncEventType.ALERT_ACKNOWLEDGE);
			prepareOrionSyncEventForAdvancedAlert(syncEvent, accountId, historyRecord.getNote(), alertProperties);
			// addEvent must run inside a transaction, and the event reaches the source's sync
			// thread only after commit.
			orionSynchronizer.addEvent(syncEvent);
			return;
		case ACKNOWLEDGED:
		case USER_RESPONSE_ACKNOWLEDGED:
			syncEvent.setType(OrionSyncEventType.ALERT_ACKNOWLEDGE);
			prepareOrionSyncEventForAdvancedAlert(syncEvent, accountId, historyRecord.getNote(), alertProperties);
			orionSynchronizer.addEvent(syncEvent);
			return;
		case CLOSED:
			// Example: with account "ops" and note "fixed", the text is the resolved closed
			// message for "ops" followed by ": fixed". Without a note, only the message is sent.
			String actionNote = generateClosedAlertNote(accountId);
			if (historyRecord.getNote() != null) {
				actionNote += ": " + historyRecord.getNote();
			}
			syncEvent.setType(OrionSyncEventType.ALERT_ADDNOTE);
			prepareOrionSyncEventForAdvancedAlert(syncEvent, accountId, actionNote, alertProperties);
			orionSynchronizer.addEvent(syncEvent);
			return;
		default:
			break;
		}

		// Any other history type becomes an ALERT_ADDNOTE only when it carries a note; otherwise
		// nothing is queued.
		if (historyRecord.getNote() != null) {
			syncEvent.setType(OrionSyncEventType.ALERT_ADDNOTE);
			prepareOrionSyncEventForAdvancedAlert(syncEvent, accountId, historyRecord.getNote(), alertProperties);
			orionSynchronizer.addEvent(syncEvent);
		}
	}

	/**
	 * Picks the message key by whether an account is known and resolves it with the locale of the
	 * current request context.
	 */
	private String generateClosedAlertNote(String accountId) {
		if (accountId == null) {
			return messageSource.getMessage(MSG_ORION_ALERT_AUTOCLOSED, null, LocaleContextHolder.getLocale());
		} else {
			return messageSource.getMessage(MSG_ORION_ALERT_CLOSED, new Object[] {accountId},
				LocaleContextHolder.getLocale());
		}
	}

}
