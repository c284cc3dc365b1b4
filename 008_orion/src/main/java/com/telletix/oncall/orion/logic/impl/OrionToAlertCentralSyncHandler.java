/*
 * Turns Orion alert events into Alert Central actions. A triggered event becomes a
 * ParsedMessageResult that is sent to the workflow JMS queue. An updated or reset event looks up
 * the stored alert by source id and identity and locks it before changing it. An update compares
 * the incoming acknowledgement, notes, message, severity and properties with the stored alert. It
 * drops echoes of this integration's own actions, then saves the changes and acknowledges the
 * alert or adds notes through the workflow controller. The last Orion notes seen are kept in the
 * alert's system property SYSPROP_ORION_NOTES: they are set when the alert is triggered and
 * compared on each update.
 */
package com.telletix.oncall.orion.logic.impl;

import com.telletix.oncall.common.data.AlertIdentity;
import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.xml.AlertData;
import com.telletix.oncall.db.entity.xml.AlertHistorySourceType;
import com.telletix.oncall.db.entity.xml.AlertHistoryUpdated;
import com.telletix.oncall.db.entity.xml.Property;
import com.telletix.oncall.db.repository.AlertRepository;
import com.telletix.oncall.logic.BasicAlertStorage;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.WorkflowController;
import com.telletix.oncall.logic.entities.UserRef;
import com.telletix.oncall.logic.utils.LogicUtils;
import com.telletix.oncall.orion.data.OrionConfig;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OrionToAlertCentralSyncHandler {
	private static final Logger logger = LoggerFactory.getLogger(OrionToAlertCentralSyncHandler.class);

	/**
	 * Message keys resolved through messageSource in the current locale; the ack and unack texts
	 * take the acknowledging account as argument {0}.
	 */
	private static final String MSG_ORION_ORIONALERT_ACKED = "orionIntegration.orionAlert.acknowledged";
	private static final String MSG_ORION_ORIONALERT_UNACKED = "orionIntegration.orionAlert.unacknowledged";
	private static final String MSG_ORION_ORIONALERT_RESET = "orionIntegration.orionAlert.reset";

	/**
	 * Triggered events leave through this template; the alert is created by whatever consumes the
	 * queued ParsedMessageResult, not here.
	 */
	@Autowired
	private JmsTemplate workflowJmsQueue;

	@Autowired
	private BasicAlertStorage alertStorage;

	@Autowired
	private WorkflowController workflowController;

	@Autowired
	private AlertRepository alertRepo;

	@Autowired
	private UserLogic userLogic;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Does not touch the database itself; it only queues a message already marked as successfully
	 * parsed.
	 */
	@Transactional
	public void processOrionAlertTriggered(OrionConfig config, AlertSource alertSource, AlertIdentity identity,
			Map<String, Object> properties, Map<String, Object> instanceProperties, boolean isAdvancedAlert) {
		logger.trace("Orion.AlertTriggered: identity: {}", identity);

		// preprocessInstanceProperties also changes instanceProperties: it removes userProperties
		// and an internal detailsUrl. Message, severity and notes stay in the map and are read
		// below, but they are left out of alertProperties.
		Map<String, String> alertProperties = OrionUtils.preprocessInstanceProperties(instanceProperties);

		String message = OrionUtils.getMapValueAsString(instanceProperties, OrionUtils.PROP_MESSAGE);
		if (message == null) {
			message = "Orion alert";
		}
		String object = OrionUtils.getMapValueAsString(instanceProperties, OrionUtils.PROP_OBJECTNAME);
		String severity = OrionUtils.getMapValueAsString(instanceProperties, OrionUtils.PROP_SEVERITY);
		InboundMessage inMsg = new InboundMessage(InboundMessage.InboundMessageType.ORION);
		ParsedMessageResult msg = new ParsedMessageResult();
		msg.setInboundMessage(inMsg);
		msg.setSuccessfullyParsed(true);
		msg.setAlertSeverity(severity);
		msg.setAlertSourceId(alertSource.getId());
		msg.setIdentity(identity);
		msg.setMessage(message);
		if (object != null) {
			msg.setObject(object);
		}
		// The raw, untrimmed notes are stored as a system property so that a later update can
		// compare against them. An empty string is stored when Orion sends no notes, so the stored
		// value is not null.
		if (isAdvancedAlert) {
			String notes = OrionUtils.getMapValueAsString(instanceProperties, OrionUtils.PROP_NOTES);
			if (notes != null) {
				msg.setSystemProperty(OrionUtils.SYSPROP_ORION_NOTES, notes);
				// Only non-blank trimmed notes become the alert's notes; the system property keeps
				// the raw text.
				notes = notes.trim();
				if (!notes.isEmpty()) {
					msg.setNotes(notes);
				}
			} else {
				msg.setSystemProperty(OrionUtils.SYSPROP_ORION_NOTES, "");
			}
		}

		for (String key : alertProperties.keySet()) {
			msg.setProperty(key, alertProperties.get(key));
		}

		// Uses the template's default destination and message converter.
		workflowJmsQueue.convertAndSend(msg);
	}

	@Transactional
	public void processOrionAlertUpdated(OrionConfig config, AlertSource alertSource, AlertIdentity identity,
			Map<String, Object> properties, Map<String, Object> instanceProperties, boolean isAdvancedAlert) {
		// A result of 0 means no match, and getAndLockAlert is then not called.
		long alertId = alertStorage.findMatchingAlertByIdentity(alertSource.getId(), identity);

		Alert alert = (alertId == 0) ? null : alertStorage.getAndLockAlert(alertId);

		if (alert == null) {
			logger.warn("Orion.AlertUpdated: No matching alert for Orion identity: {}", identity);
			return;
		}

		logger.trace("Orion.AlertUpdated: matchingAlert: {}, identity: {}", alertId, identity);

		// acknowledged stays null unless there is an ack change to apply in step 4.
		// newAlertCentralNote is the pending note that step 3, step 4 or step 5 will use.
		Boolean acknowledged = null;
		String acknowledgedBy = null;
		String newAlertCentralNote = null;

		// 1) Check the notes and acknowledgement first to find out if it was our
		// own call, or I should react on some change.

		// Checking changes in the ackowledged state

		boolean orionNotesUpdated = false;
		// Starts as the stored notes and is replaced by the incoming notes when they differ, so
		// that the value saved later is the newest one.
		String orionNotes = alert.getSystemProperties().get(OrionUtils.SYSPROP_ORION_NOTES);
		// The label lets a detected echo break out of the whole ack and notes check at once. Ack
		// values already worked out before the break are kept.
		notesCheck: if (isAdvancedAlert) {
			// Returns null unless the value is a real Boolean, so a string "true" counts as no ack
			// information.
			acknowledged = OrionUtils.getMapValueAsBoolean(instanceProperties, OrionUtils.PROP_ACKNOWLED);
			if (acknowledged != null) {
				acknowledgedBy = OrionUtils.getMapValueAsString(instanceProperties, OrionUtils.PROP_ACKNOWLEDGEDBY);
				String acknowledgedMethod = OrionUtils.getMapValueAsString(instanceProperties,
						OrionUtils.PROP_ACKNOWLEDGEDMETHOD);
				if (acknowledgedBy != null) {
					// For example, "admin on HOST" becomes "admin"; a blank result is treated as
					// no account.
					acknowledgedBy = OrionUtils.decodeOrionAccountId(acknowledgedBy);
					if (acknowledgedBy.isEmpty()) {
						acknowledgedBy = null;
					}
				}
				// An ack change is applied only when both the account and the method are known.
				if ((acknowledgedBy == null) || (acknowledgedMethod == null)) {
					acknowledged = null;
				} else {
					if ((acknowledged != null) && logger.isTraceEnabled()) {
						logger.trace("    {} by '{}' using method '{}'",
								(acknowledged ? "ACKNOWLEDGED" : "unacknowledged"),
								OrionUtils.getMapValueAsString(instanceProperties, OrionUtils.PROP_ACKNOWLEDGEDBY),
								acknowledgedMethod);
					}
					boolean ourOwnCall = OrionUtils.ALERTCENTRAL_ACK_METHOD.equals(acknowledgedMethod);
					if (ourOwnCall) {
						// it was our own call -> nothing to do
						logger.trace("Ignoring our own ACK.");
						acknowledged = null;
						acknowledgedBy = null;
					}
				}
			}

			// Checking the notes.

			// It looks like that the notes we get from Orion are always appended
			// at the end (after the info that the alert is acked).

			String newOrionNotes = OrionUtils.getMapValueAsString(instanceProperties, OrionUtils.PROP_NOTES);
			// A notes key that is present with a null value counts as cleared notes (""), so it
			// can still differ from the stored value.
			if ((newOrionNotes == null) && (instanceProperties.containsKey(OrionUtils.PROP_NOTES))) {
				newOrionNotes = "";
			}

			// orionNotesUpdated is set even when the change turns out to be our own, so that the
			// newer notes are still saved below.
			if ((newOrionNotes != null) && ((orionNotes == null) || !orionNotes.equals(newOrionNotes))) {
				String lastOrionNotes = orionNotes;
				orionNotes = newOrionNotes;
				orionNotesUpdated = true;
				// A change made with the configured login account is treated as our own;
				// config.getLoginName() must not be null here.
				boolean ourOwnCall = config.getLoginName().equals(OrionUtils.getMapValueAsString(properties, OrionUtils.PROP_ACCOUNTID));
				if (ourOwnCall) {
					// it was our own call -> nothing to do
					logger.trace("Ignoring our own note change.");
					break notesCheck;
				}
				// Someone added the note via Orion.
				newAlertCentralNote = OrionUtils.determineNewPartOfTheOrionNotes(newOrionNotes, lastOrionNotes);
				// An "Acknowledged:" note is an echo when it equals the prefix plus the note of an
				// acknowledging history entry. For example, history note "Checking disk" matches
				// "Acknowledged:Checking disk".
				if ((newAlertCentralNote != null)
						&& newAlertCentralNote.startsWith(OrionUtils.NOTEPREFIX_ACKNOWLEDGEDINORION)) { // it's acknowledged
																										// by
																										// Orion
					List<AlertHistory> history = alert.getHistory();
					for (AlertHistory h : history) {
						// A reassignment counts as an acknowledgement only when it carries a user
						// id other than 0.
						boolean isAck = (h.getType() == AlertHistoryType.ACKNOWLEDGED)
								|| (h.getType() == AlertHistoryType.USER_RESPONSE_ACKNOWLEDGED)
								|| ((h.getType() == AlertHistoryType.REASSIGNED) && (h.getUserId() != 0));
						if (isAck) {
							String hNote = h.getNote();
							if (hNote != null) {
								if ((OrionUtils.NOTEPREFIX_ACKNOWLEDGEDINORION + h.getNote())
										.equals(newAlertCentralNote)) {
									// we set this ack note in AC alert history ->
									// it wasn't due to a manual note change via
									// Orion
									logger.trace("Ignoring our own ACK note.");
									newAlertCentralNote = null; // we won't add
																// the note
									break notesCheck;
								}
							}
						}
					}
				}
			}
		}

		// 2) Checking the modification of severity, message, properties

		String oldMessage = alert.getMessage();
		String newMessage = OrionUtils.getMapValueAsString(instanceProperties, OrionUtils.PROP_MESSAGE);
		// Null-safe: a message that turns null counts as a change, and null to null does not.
		boolean messageChanged = (oldMessage == null) ? (newMessage != null) : !oldMessage.equals(newMessage);

		String oldSeverity = alert.getSeverity();
		String newSeverity = OrionUtils.getMapValueAsString(instanceProperties, OrionUtils.PROP_SEVERITY);
		boolean severityChanged = (oldSeverity == null) ? (newSeverity != null) : !oldSeverity.equals(newSeverity);

		Map<String, String> oldAlertProperties = alert.getProperties();
		Map<String, String> newAlertProperties = OrionUtils.preprocessInstanceProperties(instanceProperties);
		boolean propertiesChanged = OrionUtils.checkIfParameterMapChanged(oldAlertProperties, newAlertProperties);

		// When nothing else changed, the notes are saved here at once; otherwise step 3 saves them
		// together with the other changes.
		if (orionNotesUpdated) {
			logger.trace("### OrionNotes updated");
			if (!propertiesChanged && !severityChanged && !messageChanged) {
				// Only the Orion notes changed: save them right away.
				updateAlertSystemProperty(alert, OrionUtils.SYSPROP_ORION_NOTES, orionNotes, true);
			}
		}

		if (propertiesChanged || severityChanged || messageChanged) {
			if (severityChanged) {
				logger.trace("### Severity changed from {} to {}", alert.getSeverity(), newSeverity);
				alert.setSeverity(newSeverity);
			}

			if (messageChanged) {
				logger.trace("### Message changed from '{}' to '{}'", oldMessage, newMessage);
				alert.setMessage(newMessage);
			}

			if (propertiesChanged) {
				logger.trace("### Alert properties changed");
				if (logger.isTraceEnabled()) {
					OrionUtils.showParameterMapDiff(logger, oldAlertProperties, newAlertProperties);
				}
			}

			// 3) If any other but "note"/"acknowledge" change, save the new
			// Orion note.
			if (orionNotes != null) {
				// Saved through the repository first; updateAlertProperties then stores the alert
				// again along with the history entry.
				updateAlertSystemProperty(alert, OrionUtils.SYSPROP_ORION_NOTES, orionNotes, true);
			}

			// Unless the alert is being acknowledged, the new AC note goes into
			// the update history entry; otherwise it is passed on with the
			// acknowledgement below.
			String note = null;
			// When the alert is being acknowledged, the pending note is kept for acknowledgeAlert
			// and becomes the ack note; in every other case it goes into the UPDATED history
			// entry.
			if ((acknowledged == null) || !acknowledged) {
				note = newAlertCentralNote;
				newAlertCentralNote = null;
			}
			updateAlertProperties(alert, newAlertProperties, note);
		}

		// 4) Acknowledge state changed via Orion => update the alert in AC.

		if (acknowledged != null) {
			logger.trace("### {} by '{}'", (acknowledged ? "ACKNOWLEDGED" : "unacknowledged"), acknowledgedBy);
			// UserRef might be set even without user ID or name.
			UserRef userRef = new UserRef(OrionUtils.ORION_ACCOUNTID);
			String accountId = acknowledgedBy;
			if (accountId != null) {
				User user = findUserByLoginNameSafe(accountId);
				if (user != null) {
					userRef = new UserRef(user);
					logger.trace("    Matching AC user: #{} '{}'", user.getId(), user.getName());
				} else {
					logger.warn("Orion user '{}' doesn't exist in Alert Central.", accountId);
					userRef = new UserRef(accountId);
				}
			}
			if (acknowledged) {
				// Only a reference that carries a user id can be passed to acknowledgeAlert;
				// without one, the ack is only recorded as a note.
				if (userRef.hasId()) {
					try {
						workflowController.acknowledgeAlert(alertId, userRef.getId(), newAlertCentralNote);
						// Cleared so that step 5 does not add the same note again. If the call
						// fails, the note stays pending and step 5 adds it.
						newAlertCentralNote = null;
					} catch (LogicException ex) {
						logger.error("acknowledgeAlert failed:{}", ex.getMessage());
						// An alert that is already acknowledged still gets a note naming the Orion
						// account; any other failure is only logged.
						if (ex.getCauseCode() == LogicExceptionCause.ALERT_ALREADY_ACKNOWLEDGED) {
							addNoteToAlertSafe(alertId, userRef, generateOrionAcknowledgeNote(acknowledgedBy));
						}
					}
				} else {
					addNoteToAlertSafe(alertId, userRef, generateOrionAcknowledgeNote(acknowledgedBy));
				}
			} else {
				// An unacknowledge in Orion does not change the alert's state here; it only adds a
				// note.
				addNoteToAlertSafe(alertId, userRef, generateOrionUnacknowledgeNote(acknowledgedBy));
			}
		}

		// 5) Add the pending note when the alert state wasn't checked and
		// changed.

		if (newAlertCentralNote != null) {
			logger.trace("### adding new AC note: '{}'", newAlertCentralNote);
			addNoteToAlertSafe(alertId, new UserRef(OrionUtils.ORION_ACCOUNTID), newAlertCentralNote);
		}
	}

	@Transactional
	public void processOrionAlertReset(OrionConfig config, AlertSource alertSource, AlertIdentity identity,
			Map<String, Object> properties, Map<String, Object> instanceProperties, boolean isAdvancedAlert) {
		long alertId = alertStorage.findMatchingAlertByIdentity(alertSource.getId(), identity);

		Alert alert = (alertId == 0) ? null : alertStorage.getAndLockAlert(alertId);

		if (alert == null) {
			logger.warn("Orion.AlertReset: No matching alert for identity: {}", identity);
			return;
		}

		logger.trace("Orion.AlertReset: matchingAlert: {}, identity: {}", alertId, identity);

		// A reset only adds a note; the alert's state is left as it is.
		addNoteToAlertSafe(alertId, new UserRef(OrionUtils.ORION_ACCOUNTID), generateOrionResetAlertNote());
	}

	private String generateOrionAcknowledgeNote(String acknowledgedBy) {
		return messageSource.getMessage(MSG_ORION_ORIONALERT_ACKED, new Object[] { acknowledgedBy },
				LocaleContextHolder.getLocale());
	}

	private String generateOrionUnacknowledgeNote(String acknowledgedBy) {
		return messageSource.getMessage(MSG_ORION_ORIONALERT_UNACKED, new Object[] { acknowledgedBy },
				LocaleContextHolder.getLocale());
	}

	private String generateOrionResetAlertNote() {
		return messageSource.getMessage(MSG_ORION_ORIONALERT_RESET, null, LocaleContextHolder.getLocale());
	}

	/**
	 * Any exception is logged and turned into null, which the caller handles as an unknown user.
	 */
	private User findUserByLoginNameSafe(String loginName) {
		User user;
		try {
			user = userLogic.getUser(loginName);
		} catch (Exception ex) {
			logger.error("getUser failed: ({}) {}", ex.getClass().getName(), ex.getMessage());
			user = null;
		}
		return user;
	}

	/**
	 * LogicException is logged and swallowed, so a failed note does not stop the rest of the
	 * update.
	 */
	private void addNoteToAlertSafe(long alertId, UserRef userRef, String note) {
		try {
			workflowController.addNoteToAlert(alertId, userRef, note);
		} catch (LogicException ex) {
			logger.error("addNoteToAlert failed: {}", ex.getMessage());
		}
	}

	/**
	 * Sets the value of the first system property with this name, or appends a new one. setData
	 * writes the data object back to the alert, and save also persists it through the repository.
	 */
	private void updateAlertSystemProperty(Alert alert, String propertyName, String value, boolean save) {
		AlertData alertData = alert.getData();
		List<Property> props = alertData.getSystemProperties();
		boolean found = false;
		for (Property p : props) {
			if (propertyName.equals(p.getName())) {
				p.setValue(value);
				found = true;
				break;
			}
		}
		if (!found) {
			props.add(LogicUtils.createProperty(propertyName, value));
		}
		alert.setData(alertData);
		if (save) {
			alertRepo.save(alert);
		}
	}

	private void updateAlertProperties(Alert alert, Map<String, String> newProperties, String note) {
		// This message only carries the new properties for building the history source data.
		ParsedMessageResult msg = new ParsedMessageResult();
		msg.getProperties().putAll(newProperties);

		AlertData alertData = alert.getData();
		// Update alert's property list and property table
		LogicUtils.replaceProperties(alert, alertData.getProperties(), newProperties);
		alert.setData(alertData);

		AlertHistoryUpdated histData = new AlertHistoryUpdated();
		histData.setSourceType(AlertHistorySourceType.SERVICE_ORION);
		histData.setSourceData(LogicUtils.buildAlertHistorySourceDataForHistory(msg, alert));
		AlertHistory hist = new AlertHistory();
		hist.setType(AlertHistoryType.UPDATED);
		hist.setData(histData);
		// An empty note is not stored on the history entry.
		if (note != null && !note.isEmpty()) {
			hist.setNote(note);
		}

		// Stores the changed alert together with its UPDATED history entry.
		alertStorage.updateAlert(alert, hist);
	}
}
