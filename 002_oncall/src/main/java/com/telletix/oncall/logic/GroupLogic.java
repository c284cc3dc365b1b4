package com.telletix.oncall.logic;

import com.telletix.oncall.db.entity.EscalationPolicy;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.User;

import java.util.List;
import java.util.Map;

/**
 * Group operations together with the group's escalation policy and schedules. Write operations
 * declare LogicException.
 */
public interface GroupLogic {

	/**
	 * Get specific group by ID
	 *
	 * @param id a group ID
	 * @return a group
	 */
	public Group getGroup(long id);
	
	/**
	 * Gets a group by name
	 * @param name name of the group
	 * @return a group
	 */
	public Group getGroup(String name);

	public long getGroupCount();

	public List<Group> listAll();
	
	public Group createGroup(Group group, EscalationPolicy escalationPolicy,
			List<GroupSchedule> groupScheduleList)
			throws LogicException;

	/**
	 * These overloads also take the member list, with an admin flag per user.
	 */
	public Group createGroup(Group group, List<GroupUserInfo> users, EscalationPolicy escalationPolicy,
			List<GroupSchedule> groupScheduleList)
			throws LogicException;
			
	public Group updateGroup(Group group, EscalationPolicy escalationPolicy,
			List<GroupSchedule> groupScheduleList)
			throws LogicException;

	
	public Group updateGroup(Group group, List<GroupUserInfo> users, EscalationPolicy escalationPolicy,
			List<GroupSchedule> groupScheduleList)
			throws LogicException;
	
	public void deleteGroup(long id) throws LogicException;
	
	/**
	 * Get specific group by SID
	 *
	 * @param sid a group SID
	 * @return a group
	 */
	public Group getGroupBySID(String sid);

	/**
	 * Check if a give group id exists
	 * @param id a group ID
	 * @return how many items found, so 1 = true, 0 = false
	 */
	public long groupExists(long id);

	public void createDefaultGroups();

	public Map<Group, List<User>> listAllGroupUsers();
	
	/**
	 * A group member identified by user id, with an admin flag.
	 */
	public static class GroupUserInfo {
		private long id;
		private boolean admin;

		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public boolean isAdmin() {
			return admin;
		}
		public void setAdmin(boolean admin) {
			this.admin = admin;
		}
		
		/**
		 * Equality compares the id only, so List.contains and remove find a member whatever its
		 * admin flag is.
		 */
		@Override
		public boolean equals(Object o) {
			if ( o == null ) return false;
			if ( ! (o instanceof GroupUserInfo) ) return false;
			return ((GroupUserInfo)o).getId() == this.id;
		}

		@Override
		public int hashCode() {
			return (int) (id ^ (id >>> 32));
		}
	}	
	
}
