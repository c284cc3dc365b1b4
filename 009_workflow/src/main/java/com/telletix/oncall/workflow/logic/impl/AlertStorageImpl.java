/*
 * Stores and reads on-call alert workflow data through Spring Data repositories and a JPA
 * EntityManager, each public method running under its own Spring transaction setting. An alert is
 * created together with one triggered history record, and later history records become the alert's
 * last history and can set its last note, built from localized messages when the record has none;
 * these alert and history changes are reported to the entity change manager. Incoming messages are
 * tracked as processed-message records that leave RECEIVED at most once, each in a separate
 * transaction. Lookups find the active alert for a source, build a week-long on-call snapshot of a
 * group schedule, and return users, groups and sources with soft-deleted ones hidden.
 */
package com.telletix.oncall.workflow.logic.impl;

import com.mysema.query.BooleanBuilder;
import com.telletix.oncall.common.data.AlertIdentity;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertDataEntry;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertState;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.ProcessedMessage;
import com.telletix.oncall.db.entity.ProcessedMessageState;
import com.telletix.oncall.db.entity.QUserNotificationPref;
import com.telletix.oncall.db.entity.SentNotification;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.AlertHistoryData;
import com.telletix.oncall.db.entity.xml.AlertHistoryDataWithContact;
import com.telletix.oncall.db.entity.xml.AlertHistoryDataWithSourceData;
import com.telletix.oncall.db.entity.xml.AlertHistoryError;
import com.telletix.oncall.db.entity.xml.AlertHistoryEscalating;
import com.telletix.oncall.db.entity.xml.AlertHistorySourceType;
import com.telletix.oncall.db.entity.xml.AlertHistoryTriggered;
import com.telletix.oncall.db.entity.xml.UserContactType;
import com.telletix.oncall.db.repository.AlertHistoryRepository;
import com.telletix.oncall.db.repository.AlertRepository;
import com.telletix.oncall.db.repository.AlertSourceRepository;
import com.telletix.oncall.db.repository.GroupRepository;
import com.telletix.oncall.db.repository.ProcessedMessageRepository;
import com.telletix.oncall.db.repository.SentNotificationRepository;
import com.telletix.oncall.db.repository.UserNotificationPrefsRepository;
import com.telletix.oncall.db.repository.UserRepository;
import com.telletix.oncall.logic.AlertSourceLogic;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.GroupScheduleLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.WorkflowController;
import com.telletix.oncall.logic.entities.CalendarEntry;
import com.telletix.oncall.logic.system.EntityChangeManager;
import com.telletix.oncall.logic.system.EntityType;
import com.telletix.oncall.workflow.entities.GroupScheduleSnapshot;
import com.telletix.oncall.workflow.entities.UserWithTimeInterval;
import com.telletix.oncall.workflow.logic.AlertStorage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AlertStorageImpl implements AlertStorage {

    private static final Logger logger = LoggerFactory.getLogger(AlertStorageImpl.class);
    /**
     * Query DSL path used to build the predicate in checkIfPrefExists.
     */
    private static final QUserNotificationPref qUserNotificationPref = QUserNotificationPref.userNotificationPref;
    /**
     * Length of the snapshot window in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000, which
     * still fits in an int, so the multiplication cannot overflow before it is widened to long.
     */
    private static final long GRPSCHEDULE_SNAPSHOT_INTERVAL = 7 * 24 * 60 * 60 * 1000;

    @Autowired
    private GroupScheduleLogic grpSchedLogic;

    @Autowired
    private AlertRepository alertRepo;

    @Autowired
    private AlertHistoryRepository alertHistoryRepo;

    @Autowired
    private AlertSourceLogic alertSrcLogic;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private GroupRepository groupRepo;

    @Autowired
    private GroupLogic groupLogic;
    
    @Autowired
    private UserNotificationPrefsRepository userNotificationPrefsRepo;

    @Autowired
    private AlertSourceRepository alertSourceRepo;

    @Autowired
    private ProcessedMessageRepository processedMsgRepo;

    @Autowired
    private SentNotificationRepository sentNotificationRepo;

    @PersistenceContext
    private EntityManager em;

    @Autowired
    private EntityChangeManager changeManager;

    @Autowired
    private MessageSource messageSource;
    
	@Override
	@Transactional(readOnly = true)
	public GroupScheduleSnapshot getGroupScheduleSnapshot(
			long groupScheduleId) {
		// The snapshot covers the next seven days from the moment of the call, so two calls a
		// minute apart can return different intervals.
		Date now = new Date();
		Date future = new Date(now.getTime() + GRPSCHEDULE_SNAPSHOT_INTERVAL);
		
		List<CalendarEntry> calendarEntries;
		try {
			// A checked LogicException is turned into an unchecked exception, so the failure
			// reaches the caller without being declared.
			calendarEntries = grpSchedLogic.getCalendarsForGroupSchedule(
					new long[] { groupScheduleId }, now, future);
		} catch (LogicException ex) {
			throw new RuntimeException("Internal error: failed to load calendar", ex);
		}
		
		// Users are keyed by id so each appears once in the snapshot even when they hold several
		// shifts; the first User object seen for an id is kept.
		Map<Long, User> usersMap = new HashMap<>();
		List<UserWithTimeInterval> oncallUsers = new ArrayList<>();
		// A null result leaves both lists empty. For example, entries A(Mon), B(Tue), A(Wed) give
		// three intervals but only two users, A and B; the user order follows HashMap iteration
		// and is not fixed.
		if(calendarEntries != null) {
			for(CalendarEntry c : calendarEntries) {
				User user = c.getUser();
				// One interval is added per calendar entry, with no merging of overlapping or
				// adjacent shifts.
				oncallUsers.add(new UserWithTimeInterval(user.getId(),
						c.getBeginDate(), c.getEndDate()));
				
				if(!usersMap.containsKey(user.getId())) {
					usersMap.put(user.getId(), user);
				}
			}
		}
		
		GroupSchedule grpSchedule = grpSchedLogic.getGroupSchedule(groupScheduleId);
		
		return new GroupScheduleSnapshot(grpSchedule, oncallUsers, new ArrayList<>(usersMap.values()));
	}

	@Override
	@Transactional
	public void addAlertHistoryRecord(long alertId,
			AlertHistory historyRecord) {

		// The alert is loaded inside this transaction, so the field changes made in
		// addAlertHistoryRecordImpl are written at commit without a further save.
		Alert alert = alertRepo.findOne(alertId);
		if(alert == null) {
			throw new IllegalArgumentException("Alert with id=" + alertId + " not found.");
		}
		addAlertHistoryRecordImpl(alert, historyRecord);		
	}
	
	/**
	 * Shared by addAlertHistoryRecord and updateAlert: it checks the record, saves it, links it to
	 * the alert and refreshes the alert's last history and last note.
	 */
	private Alert addAlertHistoryRecordImpl(Alert alert,
			AlertHistory historyRecord) {
		
		if(historyRecord == null) {
			throw new IllegalArgumentException("null value specified");
		}
		if(historyRecord.getType() == null) {
			throw new IllegalArgumentException("type cannot be null");
		}
		if(historyRecord.getData() == null) {
			throw new IllegalArgumentException("data cannot be null");
		}
		// A time already set on the record is kept; only a missing time is filled with the current
		// time.
		if (historyRecord.getTimeCreated() == null) {
            historyRecord.setTimeCreated(new Date());
        }
		historyRecord.setAlert(alert);
		// The record is saved and flushed before it is linked to the alert, so it already has its
		// generated id when it becomes the alert's last history and when the change manager is
		// told about it.
		historyRecord = alertHistoryRepo.saveAndFlush(historyRecord);
		
		alert.getHistory().add(historyRecord);
		alert.setLastHistory(historyRecord);
		
		// An explicit note always wins; otherwise a generated note is used, and a null generated
		// note leaves the previous last note in place.
		if(historyRecord.getNote() != null) {
			alert.setLastNote(historyRecord.getNote());
		} else {
			//create note from history
			String note = createNoteFromHistory(historyRecord);
			if( note != null ) {
				alert.setLastNote(note);
			}
		}
		logger.trace("Alert[" + alert.getId() + "].addHistory: " + historyRecord);
		// The alert is reported as updated before the history is reported as created.
		changeManager.entityUpdated(EntityType.ALERT, alert);
		changeManager.entityCreated(EntityType.ALERT_HISTORY, historyRecord);
		return alert;
	}
	
	@Override
	@Transactional(readOnly = true)
	public AlertSource getAlertSource(long alertSourceId) {
		return alertSrcLogic.getAlertSource(alertSourceId);
	}

    @Override
    @Transactional(readOnly = true)
    public AlertSource getAlertSourceWithDefaultHidden(long alertSourceId) {
        AlertSource alertSource = alertSourceRepo.findOne(alertSourceId);
        if (alertSource == null) return null;
        // A soft-deleted source is treated as missing, except for the default hidden source, which
        // is returned even when deleted.
        if(alertSource.isDeleted() && alertSource.getId() != WorkflowController.DEFAULT_HIDDEN_ALERTSOURCE_ID) return null;
        return alertSource;
    }

	@Override
	@Transactional
	public Alert createAlert(Alert alert, AlertHistory historyRecord) {
		
		if(alert == null || historyRecord == null) {
			throw new IllegalArgumentException("null value specified");
		}
		// Only triggered data is accepted; the record's type and time are then forced to TRIGGERED
		// and the alert's raise time, whatever the caller set.
		if(!(historyRecord.getData() instanceof AlertHistoryTriggered)) {
			throw new IllegalArgumentException("Invalid data class");
		}
		AlertState alertState = AlertState.TRIGGERED;
		
		historyRecord.setTimeCreated(alert.getTimeRaised());
		historyRecord.setType(AlertHistoryType.TRIGGERED);
		if(historyRecord.getNote() != null) {
			alert.setLastNote(historyRecord.getNote());
		}		
		// Any history already on the alert is dropped, so the new alert starts with exactly the
		// one triggered record.
		alert.getHistory().clear();
		alert.setState(alertState);
		// The data entries are copied aside and removed so the alert can be saved first and get
		// its identity; for example, an alert with three entries is saved with none, then three
		// new entries pointing at the saved alert are added.
		Set<AlertDataEntry> dataEntries = new HashSet<AlertDataEntry>(alert.getDataEntries());
		alert.getDataEntries().clear();
		
		alert = alertRepo.save(alert);
		
		//replace entries with their copy -> so bi-directional relationship is repaired
		for(AlertDataEntry de : dataEntries) {
			de = new AlertDataEntry(alert, de.getName(), de.getValue());
			alert.getDataEntries().add(de);
		}
		// Saved and flushed again so the rebuilt entries are stored before the history record
		// refers to the alert.
		alert = alertRepo.saveAndFlush(alert);
		
		historyRecord.setAlert(alert);
		// The history is saved after the alert so its alert link points at the stored alert.
		historyRecord = alertHistoryRepo.saveAndFlush(historyRecord);
		alert.getHistory().add(historyRecord);		
		
		changeManager.entityCreated(EntityType.ALERT, alert);
		changeManager.entityCreated(EntityType.ALERT_HISTORY, historyRecord);
		
		return alert;
	}

	@Override
	@Transactional
	public Alert getAndLockAlert(long alertId) {
		//WARNING!!: without transaction pessimistic lock does no harm
		Alert alert = em.find(Alert.class, alertId, LockModeType.PESSIMISTIC_WRITE);
		return alert;
	}
	
	@Transactional(readOnly = true)
	public Alert getAlert(long alertId) {
		return alertRepo.findOne(alertId);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public ProcessedMessage createProcessedMessage(ProcessedMessage msg) {

		if(msg == null) {
			throw new IllegalArgumentException("null value specified");
		}
		msg = processedMsgRepo.saveAndFlush(msg);
		logger.info("ProcessedMessage[" + msg.getId() + "] created as RECEIVED");
		return msg;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void markProcessedMessageAsProcessed(long processedMsgId) {

		ProcessedMessage msg = processedMsgRepo.findOne(processedMsgId);
		if(msg != null) {
			if(msg.getState() == ProcessedMessageState.RECEIVED) {
				msg.setState(ProcessedMessageState.PROCESSED);
				msg = processedMsgRepo.saveAndFlush(msg);
				logger.trace("ProcessedMessage[{}] marked as PROCESSED", msg.getId());
			}			
		}
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void markProcessedMessageAsFailed(long processedMsgId, String failureInfo) {
		ProcessedMessage msg = processedMsgRepo.findOne(processedMsgId);
		if(msg != null) {
			if(msg.getState() == ProcessedMessageState.RECEIVED) {
				msg.setState(ProcessedMessageState.FAILED);
				msg.setFailureInfo(failureInfo);
				msg = processedMsgRepo.saveAndFlush(msg);
				logger.trace("ProcessedMessage[{}] marked as FAILED: {}", msg.getId(), failureInfo);
			}			
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void markProcessedMessageAsDropped(long processedMsgId, String info) {
		ProcessedMessage msg = processedMsgRepo.findOne(processedMsgId);
		if(msg != null) {
			if(msg.getState() == ProcessedMessageState.RECEIVED) {
				msg.setState(ProcessedMessageState.DROPPED);
				msg.setFailureInfo(info);
				msg = processedMsgRepo.saveAndFlush(msg);
				logger.trace("ProcessedMessage[{}] marked as DROPPED: {}", msg.getId(), info);
			}			
		}
	}

	@Override
	@Transactional
	public SentNotification addSentNotificationInfo(long alertId,
			SentNotification sentNotification) {
		if(sentNotification == null) {
			throw new IllegalArgumentException("null specified");
		}
		// A time already set is kept; only a missing time is filled with the current time.
		if(sentNotification.getTimeCreated() == null) {
			sentNotification.setTimeCreated(new Date());
		}
		// The alert id set here overrides any alert id the caller put on the notification.
		sentNotification.setAlertId(alertId);
		sentNotification = sentNotificationRepo.saveAndFlush(sentNotification);
		return sentNotification;
	}

	@Override
	@Transactional(readOnly = true)
	public SentNotification findSentNotificationInfo(long alertId,
			long notificationId) {
		return sentNotificationRepo.findOne(notificationId);
	}

    @Override
    @Transactional(readOnly = true)
    public long findMatchingAlert(long alertSourceId) {
        //get id of any alert with given state and for given alertsource
        Query q = em.createQuery("select x.id from Alert x where x.alertSource.id=:id and x.state IN (:s1, :s2, :s3)");
        q.setParameter("id", alertSourceId)
         .setParameter("s1", AlertState.TRIGGERED)
         .setParameter("s2", AlertState.NOTIFIED)
         .setParameter("s3", AlertState.ACKNOWLEDGED);
        // Two rows are enough to tell "one match" from "several" without loading all of them; with
        // no ORDER BY, which id comes first is up to the database.
        q.setMaxResults(2); //the first alert returned is used

        List<Long> alertIds = (List<Long>) q.getResultList();
        if(alertIds.isEmpty()) {
            // Zero is returned as the no-match value.
            return 0;
        }
        if(alertIds.size() > 1){
            logger.warn("findMatchingAlert: More active alerts for alertSource: {}", alertSourceId);
        }
        return alertIds.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public long findMatchingAlertByMessage(long alertSourceId, String message) {
        //get id of any alert with given state and for given alertsource
        if (message == null) {
            throw new IllegalArgumentException("null message specified");
        }
        // Same as findMatchingAlert but the alert message must also be equal.
        Query q = em.createQuery("select x.id from Alert x where x.alertSource.id=:id and x.state IN (:s1, :s2, :s3) and x.message=:msg");
        q.setParameter("id", alertSourceId)
         .setParameter("msg", message)
         .setParameter("s1", AlertState.TRIGGERED)
         .setParameter("s2", AlertState.NOTIFIED)
         .setParameter("s3", AlertState.ACKNOWLEDGED);
        // Two rows suffice to detect duplicates; zero below means no active alert with this
        // message.
        q.setMaxResults(2); //the first alert returned is used

        List<Long> alertIds = (List<Long>) q.getResultList();
        if(alertIds.isEmpty()) {
            return 0;
        }
        if(alertIds.size() > 1){
            logger.warn("findMatchingAlertByMessage: More active alerts for alertSource: {} with message: {}", alertSourceId, message);
        }
        return alertIds.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public long findMatchingAlertByIdentity(long alertSourceId, AlertIdentity identity) {
        //get id of any alert with given state and for given alertsource
        if (identity == null) {
            throw new IllegalArgumentException("null identity specified");
        }
        // The identity is compared through its string form, so it must match the value stored on
        // the alert as text.
        Query q = em.createQuery("select x.id from Alert x where x.alertSource.id=:id and x.state IN (:s1, :s2, :s3) and x.identity=:identity");
        q.setParameter("id", alertSourceId)
         .setParameter("identity", identity.toString())
         .setParameter("s1", AlertState.TRIGGERED)
         .setParameter("s2", AlertState.NOTIFIED)
         .setParameter("s3", AlertState.ACKNOWLEDGED);
        // As in the other lookups, two rows show whether the match is unique and zero means none.
        q.setMaxResults(2); //the first alert returned is used

        List<Long> alertIds = (List<Long>) q.getResultList();
        if(alertIds.isEmpty()) {
            return 0;
        }
        if(alertIds.size() > 1){
            logger.warn("findMatchingAlertByIdentity: More active alerts for alertSource: {} with identity: {}", alertSourceId, identity);
        }
        return alertIds.get(0);
    }

	@Override
	@Transactional(readOnly = true)
	public boolean checkIfPrefExists(UserContactType contactType,
			String value) {
		
		if(contactType == null || value == null) {
			throw new IllegalArgumentException("null value specified");
		}
		// The contact type must match exactly while the value is compared ignoring case, so two
		// values differing only in letter case are treated as the same.
		BooleanBuilder bb = new BooleanBuilder( qUserNotificationPref.type.eq(contactType));
		bb.and(qUserNotificationPref.value.equalsIgnoreCase(value));
		
		// A page of two rows is fetched only to test existence; no count query result is used.
		Page<UserNotificationPref> page = userNotificationPrefsRepo.findAll(bb, new PageRequest(0, 2));

		final List<UserNotificationPref> prefs = page.getContent();
		return !prefs.isEmpty();
	}

	@Override
	@Transactional
	public Alert updateAlert(Alert alert, AlertHistory historyRecord) {
		// The alert passed in is changed and returned; whether those field changes reach the
		// database depends on the alert being managed in the current transaction, since no
		// repository save is called for it here.
		return addAlertHistoryRecordImpl(alert, historyRecord);
	}

	@Override
	@Transactional(readOnly = true)
	public User getUser(long userId) {
		User user = userRepository.findOne(userId);
		// Soft-deleted users are reported as absent, exactly like a missing id.
		if(user != null && user.isDeleted()) {
			user = null;
		}
		return user;
	}
	
	@Override
	@Transactional(readOnly = true)
	public Group getGroup(long groupId) {
		return groupLogic.getGroup(groupId);
	}

    @Override
    @Transactional(readOnly = true)
    public Group getGroupWithDefaultHidden(long groupId) {
        Group group = groupRepo.findOne(groupId);
        if (group == null) return null;
        // A soft-deleted group is treated as missing unless it is the default hidden group.
        if (group.isDeleted() && group.getId() != WorkflowController.DEFAULT_HIDDEN_GROUP_ID) return null;
        return group;
    }

	@Override
	public UserNotificationPref getUserNotificationPref(long userNotificationPrefId) {
		return userNotificationPrefsRepo.findOne(userNotificationPrefId);
	}
    
    /**
     * Builds a localized note from the record type and its data, or returns null for types that
     * carry no note. Null is also returned for ERROR without error data and for escalations whose
     * data is not escalation data.
     */
    private String createNoteFromHistory(AlertHistory h) {
    	
    	String retVal = null;
    	
    	switch(h.getType()) {
    	
    	case CLOSED:
    		// The acting user, or a source label when no user is set, comes first, followed by the
    		// message text.
    		retVal = getUser(h.getUser(), h) + ' ' + getMsg("alerts_history_msg_002");
    		break;
    		
    	case ACKNOWLEDGED:
    	case USER_RESPONSE_ACKNOWLEDGED:
    		retVal = getUser(h.getUser(), h) + ' ' + getMsg("alerts_history_msg_003");    		 
    		break;				
    		
    	case REASSIGNED:
    	case USER_RESPONSE_REASSIGNED:
    		// Reads as message 004, the affected user, message 005, then the acting user who made
    		// the reassignment.
    		retVal = getMsg("alerts_history_msg_004") +
    					' ' + getUser(h.getAffectedUser(), h) + ' ' + getMsg("alerts_history_msg_005") + ' ' +
    					getUser(h.getUser(), h) ;
    		break;
    		
    	case USER_NOTIFIED:
    		// The contact address comes from the record data, or "-" when there is none.
    		retVal = getUser(h.getAffectedUser(), h) + ' ' + getMsg("alerts_history_msg_006") +
						' ' + getContact(h); 
    		break;
    		
    	case USER_NOTIFY_FAILED:						
    		retVal = getMsg("alerts_history_msg_007") + ' ' + getUser(h.getAffectedUser(), h) + ' ' + getMsg("alerts_history_msg_008") +
    					' ' + getContact(h); 
    		break;
    		
    	case DECLINED:
    	case USER_RESPONSE_DECLINED:
    		retVal = getUser(h.getUser(), h) + ' ' + getMsg("alerts_history_msg_009");
    		break;
    		
    	case ASSIGNED:
    		retVal = getMsg("alerts_history_msg_010") + ' ' +
    					getUser(h.getAffectedUser(), h);
    		break;
    		
    	case ESCALATING:
    	case ESCALATING_TIMEOUT:
    		// Escalation data picks a message by reason; unknown reasons fall to a general
    		// escalation message.
    		if(h.getData() instanceof AlertHistoryEscalating) {
    			switch(((AlertHistoryEscalating)h.getData()).getReason()) {
    			case NO_RESPONSE_IN_TIME:
    				retVal = getMsg("alerts_history_msg_011"); 
    				break;
    			case NO_USER_TO_NOTIFY:
    				retVal = getMsg("alerts_history_msg_012");
    				break;
    			case NO_USER_TO_WAIT_FOR:
    				retVal = getMsg("alerts_history_msg_013");
    				break;
    			default:
    				retVal = getMsg("alerts_history_msg_014");
    				break;
    			}
    		}
    		//no break (so code also for error will also execute)
    	case ERROR:
    		// Escalation types fall through to here, so after this break they also reach the
    		// error-data check below, where error data would replace the escalation note.
    		break;
    		
    		
    	default:
    		//remaining types do not support notes
    		return retVal;    				
    	}

    	// Error data overrides whatever note was set above; each error code maps to one message,
    	// and several notification-failure codes share message 020.
    	if(h.getData() instanceof AlertHistoryError) {            		
    		switch(((AlertHistoryError)h.getData()).getErrorCode()) {
    		case NOBODY_ONCALL:
    			retVal = getMsg("alerts_history_msg_015");
    			break;
    		case NO_USER_IN_GROUP:
    			retVal = getMsg("alerts_history_msg_016");
    			break;
    		case USERNOTIFYPREF_EMPTY:
    			retVal = getMsg("alerts_history_msg_017");
    			break;
    		case USER_DELETED:
    			retVal = getMsg("alerts_history_msg_018");
    			break;
    		case GRPSCHEDULE_DELETED:
    			retVal = getMsg("alerts_history_msg_019");
    			break;
    		case NO_VALIDATED_USERNOTIFYPREF:
    			retVal = getMsg("alerts_history_msg_noValidatedNotifPref");
    			break;    			
    		case USERNOTIFYPREF_NOT_VALIDATED:
				retVal = getMsg("alerts_history_msg_notifPrefNotValidated");
    			break;    			
    		case USER_DISABLED:
    			retVal = getMsg("alerts_history_msg_userDisabled");
    			break;
    			
        	case UNHANDLEDALERT_ASSIGN_NOTIFY_FAILED:
        		retVal = getMsg("alerts_history_msg_unhandledAssignNotifyFailed");
    			break;        			
        	case UNHANDLEDALERT_ASSIGN_FAILED:
        	case UNHANDLEDALERT_NOTIFY_FAILED:
        	case ALERTASSIGNED_NOTIFY_FAILED:
        		retVal = getMsg("alerts_history_msg_020");
        		break;        			   			
    		default:
    			retVal = getMsg("alerts_history_msg_021");
    			break;
    		}
    	}
    		
    	return retVal;
    }
    
    private String getMsg(String code) {
    	// Uses the US locale always, and returns the fixed default text instead of throwing when a
    	// code is missing from the message source.
    	return messageSource.getMessage(code, null, "necessarey for tests to execute", Locale.US);
    }
    
    private String getContact(AlertHistory h) {
    	String retVal = null;
    	
    	AlertHistoryData d = h.getData();
    	if(d instanceof AlertHistoryDataWithContact) {
    		retVal = ((AlertHistoryDataWithContact)d).getContactAddress();
    	}
    	// Returns "-" both when the data has no contact and when its address is null.
    	return retVal == null ? "-" : retVal;
    }

    private String getUser(User u, AlertHistory h) {
    	// With no user, the text names the system source instead: one label for records whose
    	// source data has the SERVICE_ORION type, another for all other records.
    	if(u == null) {
    		AlertHistoryData d = h.getData();
    		if(d instanceof AlertHistoryDataWithSourceData &&
    			((AlertHistoryDataWithSourceData) d).getSourceType() == AlertHistorySourceType.SERVICE_ORION) {
    			return "Orion";
    		}
    		return "Alert Central";
    	}
    	return u.getFullName();
    }   
}
