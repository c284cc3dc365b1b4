package com.telletix.oncall.logic.internal;

import com.telletix.oncall.db.entity.Group;

/**
 * Contains methods which should be called upon certain events within other logic classes
 * to process them regarding related alert source tasks.
 */
public interface AlertSourceInternalLogic {
	/**
	 * Deletes all alert sources related to the given groups.
	 * The deletion is removing of all references to group.
	 *  
	 * @param group group to delete
	 */
	void handleGroupDeleted(Group group);
}
