/*
 * Handles alert actions for the logged-on user: create, acknowledge, decline, reassign, add a note
 * and close. Every action first checks licence expiry and, if the licence has expired, returns a
 * sentinel (-1 or false) without touching any state. Otherwise it resolves the logged-on user id,
 * where 0 is treated as an internal error, and delegates to WorkflowController with that id as the
 * acting user. The read-only detail lookup goes through IncidentLogic instead.
 */
package com.telletix.oncall.swis.verbs;

import com.telletix.oncall.common.LicenseEnforcement;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.logic.IncidentLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.WorkflowController;
import com.telletix.oncall.logic.entities.UserRef;
import com.telletix.oncall.swis.vo.AlertDetailsSearchFilterVO;
import com.telletix.oncall.swis.vo.AlertDetailsVO;

import java.util.Date;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class IncidentService {

    private static final Logger logger = LoggerFactory.getLogger(IncidentService.class);

    @Autowired
    private IncidentLogic incidentLogic;
    @Autowired
    private SystemLogic systemLogic;
    @Autowired
    private WorkflowController workflowController;
    @Autowired
    private LicenseEnforcement licenseEnforcement;

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public long create(long alertSourceId, String triggeredOnStr, String message,
                       String severity, String object,
                       Map<String, String> properties, Long assignToGroupId,
            Long assignToUserId, String note) throws LogicException {
        if (licenseEnforcement.isExpired()) {
            logger.debug("license expired... create alert failed");
            // An expired licence is reported with the -1 sentinel instead of an exception, so
            // callers must check the returned id.
            return -1;
        }

        long userId = systemLogic.getLoggedOnUserId();
        // A user id of 0 means no user is logged on, and every action here rejects that case.
        if (userId == 0) {
            throw new IllegalStateException("Internal error: no user is logged on");
        }
        DateTimeZone tz = systemLogic.getLoggedOnUserTimeZoneSafe();
        // parseDate turns a null or blank triggeredOnStr into a null date, while malformed text
        // throws IllegalArgumentException. Text without an offset is read in the user's zone.
        Date triggeredOn = GroupScheduleService.parseDate(triggeredOnStr, tz);
        WorkflowController.AlertAttributes alertAttributes = new WorkflowController.AlertAttributes();
        alertAttributes.object = object;
        alertAttributes.message = message;
        alertAttributes.severity = severity;
        Alert alert = workflowController.triggerAlert(alertSourceId, userId, triggeredOn,
                                                      assignToGroupId, assignToUserId,
                                                      alertAttributes,
                                                      properties, null, note);
        return alert.getId();
    }

    @PreAuthorize("isAuthenticated()")
    public boolean acknowledgeAlert(long alertId, String note) throws LogicException {
        if (licenseEnforcement.isExpired()) {
            logger.debug("license expired... acknowledge alert failed");
            return false;
        }

        long userId = systemLogic.getLoggedOnUserId();
        if (userId == 0) {
            throw new IllegalStateException("Internal error: no user is logged on");
        }
        workflowController.acknowledgeAlert(alertId, userId, note);
        return true;
    }

    @PreAuthorize("isAuthenticated()")
    public boolean declineAlert(long alertId, String note) throws LogicException {
        if (licenseEnforcement.isExpired()) {
            logger.debug("license expired... decline alert failed");
            return false;
        }

        long userId = systemLogic.getLoggedOnUserId();
        if (userId == 0) {
            throw new IllegalStateException("Internal error: no user is logged on");
        }
        workflowController.declineAlert(alertId, userId, note);
        return true;
    }

    @PreAuthorize("isAuthenticated()")
    public boolean reassignAlertToGroup(long alertId, long groupId, String note) throws LogicException {
        if (licenseEnforcement.isExpired()) {
            logger.debug("license expired... reassign alert to group failed");
            return false;
        }

        long userId = systemLogic.getLoggedOnUserId();
        if (userId == 0) {
            throw new IllegalStateException("Internal error: no user is logged on");
        }
        workflowController.reassignAlertToGroup(alertId, userId, groupId, note);
        return true;
    }

    @PreAuthorize("isAuthenticated()")
    public boolean reassignAlertToUser(long alertId, long assignToUserId, String note) throws LogicException {
        if (licenseEnforcement.isExpired()) {
            logger.debug("license expired... reassign alert to user failed");
            return false;
        }

        long userId = systemLogic.getLoggedOnUserId();
        if (userId == 0) {
            throw new IllegalStateException("Internal error: no user is logged on");
        }
        workflowController.reassignAlertToUser(alertId, userId, assignToUserId, note);
        return true;
    }

    @PreAuthorize("isAuthenticated()")
    public boolean addNote(long alertId, String note) throws LogicException {
        if (licenseEnforcement.isExpired()) {
            logger.debug("license expired... add note to alert failed");
            return false;
        }

        long userId = systemLogic.getLoggedOnUserId();
        if (userId == 0) {
            throw new IllegalStateException("Internal error: no user is logged on");
        }
        // Unlike the other actions, this one passes the acting user as a UserRef instead of a raw
        // id.
        workflowController.addNoteToAlert(alertId, new UserRef(userId), note);
        return true;
    }

    @PreAuthorize("isAuthenticated()")
    public boolean closeAlert(long alertId, String note) throws LogicException {
        if (licenseEnforcement.isExpired()) {
            logger.debug("license expired... close alert failed");
            return false;
        }

        long userId = systemLogic.getLoggedOnUserId();
        if (userId == 0) {
            throw new IllegalStateException("Internal error: no user is logged on");
        }
        workflowController.closeAlert(alertId, userId, note);
        return true;
    }

    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public AlertDetailsVO getAlertDetailWithHistory(long alertId, AlertDetailsSearchFilterVO filter)  throws LogicException {

        // A missing alert raises LogicException with cause ENTITY_NOT_FOUND, the entity's simple
        // class name and the id.
        Alert alert = incidentLogic.getAlert(alertId);
        if (alert == null) {
            throw new LogicException("Alert with ID=" + alertId + " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
                                     Alert.class.getSimpleName(), alertId);
        }

        // The filter must be non-null because newEntity is called on it. The first and second
        // elements of the returned array are passed on as the neighbouring alert ids.
        long[] prevNextIds = incidentLogic.getSurroundingIds(alert, filter.newEntity());
        return new AlertDetailsVO(alert, prevNextIds[0], prevNextIds[1]);
    }
}
