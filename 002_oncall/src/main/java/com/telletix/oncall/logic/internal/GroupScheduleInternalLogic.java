package com.telletix.oncall.logic.internal;

import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.User;

/**
 * Ensures consistency of groups and group schedules.
 */
public interface GroupScheduleInternalLogic {
	/**
	 * Invoked when a user leaves a group, keeping group schedules consistent.
	 */
	void handleUserRemovedFromGroup(User user, Group group);
	void handleUserDeleted(User user);
}
