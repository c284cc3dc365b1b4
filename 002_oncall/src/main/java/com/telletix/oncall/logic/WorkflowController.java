package com.telletix.oncall.logic;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.logic.entities.UserRef;

import java.util.Date;
import java.util.Map;

/**
 * interface of the workflow management, this interface should be used for handling events such as
 * "acknowledge alert", "close alert"
 */
public interface WorkflowController {

	/** the id of the escalation policy shown in REST layer in the case when no escalation policy is assigned to alert */
	public static final long DEFAULT_HIDDEN_ESC_POLICY_ID = -1L;

	/** the id of the group shown in REST layer in the case when no group is assigned to alert */
	public static final long DEFAULT_HIDDEN_GROUP_ID = -1L;

	/** the id of the alert source shown in REST layer in the case that alert source isn't known (can happen only for alerts with 'external' alert source) */
	public static final long DEFAULT_HIDDEN_ALERTSOURCE_ID = -1L;

	/**
	 * add a new note to the alert
	 * @param alertId id of the alert received from client
	 * @param user user that made the lifecycle action
	 * @param note note that should be added along with the lifecycle action
	 * @throws LogicException thrown in the case of logic exception occured
	 */
	public void addNoteToAlert(long alertId, UserRef user, String note) throws LogicException;

	/**
	 * acknowledge the alert
	 * @param alertId id of the alert received from client
	 * @param userId the id of the acknowledging user
	 * @param reason the optional acknowledge reason
	 * @throws LogicException thrown in the case of logic exception occured
	 */
	public void acknowledgeAlert(long alertId, long userId, String reason) throws LogicException;

	/**
	 * decline the alert
	 * @param alertId id of the alert received from client
	 * @param userId the id of the declining user
	 * @param reason the optional decline reason
	 * @throws LogicException thrown in the case of logic exception occured
	 */
	public void declineAlert(long alertId, long userId, String reason) throws LogicException;

	/**
	 * close the alert
	 * @param alertId id of the alert received from client
	 * @param userId the id of the closing user
	 * @param reason the optional close reason
	 * @throws LogicException thrown in the case of logic exception occured
	 */
	public void closeAlert(long alertId, long userId, String reason) throws LogicException;

	/**
	 * reassigns alert to another user
	 * @param alertId id of the alert received from client
	 * @param userId the id of the current user
	 * @param targetUserId the id of the target user for reassignment
	 * @param reason the optional reassignment reason
	 * @throws LogicException thrown in the case of logic exception occured
	 */
	public void reassignAlertToUser(long alertId, long userId, long targetUserId, String reason) throws LogicException;

	/**
	 * reassigns alert to another group
	 * @param alertId id of the alert received from client
	 * @param userId the id of the current user
	 * @param groupId the id of the target group for reassignment
	 * @param reason the optional reassignment reason
	 * @throws LogicException thrown in the case of logic exception occured
	 */
	public void reassignAlertToGroup(long alertId, long userId, long groupId, String reason) throws LogicException;

	/**
	 * creates new manually triggered alert with custom attributes
	 * @param alertSourceId the systemic ID of the Alert Source
	 * @param escPolicyId the systemic id of the EscPolicy
	 * @param alertTime the time of alert creation
	 * @param groupId the group to which the alert should be assigned
	 * @param userId the user to which the alert should be assigned
	 * @param attributes the Alert attributes
	 * @param customFields the custom fields to set
	 * @param inboundMessage the inbound message
	 * @param userNote the optional note of the user
	 * @return the created alert
	 * @throws LogicException thrown in the case of logic exception occured
	 */
	public Alert triggerAlert(long alertSourceId, Long escPolicyId, Date alertTime, Long groupId, Long userId, AlertAttributes attributes, Map<String, String> customFields, InboundMessage inboundMessage, String userNote) throws LogicException;

	/**
	 * Holder of alert attributes
	 */
	public final class AlertAttributes {

		/**
		 * A class declared inside an interface is implicitly static, so it can be created without
		 * a WorkflowController. Its fields are plain public fields with no checks, so any of them
		 * may be null.
		 */
		public String message;

		public String object;

		public String severity;
	}

}
