/*
 * Converts one AlertHistory record into a serializable view, turning the acting user, the affected
 * user and the group schedule into small nested views. Each related entity is optional, and a
 * missing one leaves its field null instead of producing an empty nested object. AlertDetailsVO
 * builds these rows and overwrites Type and Data on the extra note rows it adds.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.xml.AlertHistoryData;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias("AlertHistory")
public class AlertHistoryVO {
	@XStreamAlias("GroupSchedule")
	public class GroupScheduleVO {
		/**
		 * The 0 initializer never survives, because the only constructor assigns the id.
		 */
		public long Id = 0;
		public String ScheduleName;
		public String ScheduleDescription;

		public String GroupName;
		public long GroupId;
        public String GroupColor;

		public GroupScheduleVO(GroupSchedule entity) {
			Id = entity.getId();
			ScheduleName = entity.getName();
			ScheduleDescription = entity.getDescription();
			// The schedule's group is dereferenced without a check, so every schedule passed in
			// must have a group.
			Group group = entity.getGroup();
			GroupId = group.getId();
			GroupName = group.getName();
			GroupColor = group.getColor();
		}
	}

	@XStreamAlias("User")
	public class UserHistoryVO {
		public long ID;
        public String FullName;

		public UserHistoryVO(User user) {
			ID = user.getId();
            FullName = user.getFullName();
		}
	}
	
	public long Id;
	public Date TimeCreated;
	public AlertHistoryType Type;
	public String Note;
	public UserHistoryVO User;
	public UserHistoryVO AffectedUser;
	public GroupScheduleVO GroupSchedule;
	public AlertHistoryData Data;
	
	public AlertHistoryVO(AlertHistory alertHistory) {
		this.Id = alertHistory.getId();
		this.Type = alertHistory.getType();
		this.Note = alertHistory.getNote();
		this.TimeCreated = alertHistory.getTimeCreated();
		this.Data = alertHistory.getData();
		
        // The same local is reused for the affected user, and each user is converted only when
        // present.
        User u = alertHistory.getUser();
		if (u != null)
			this.User = new UserHistoryVO(u);
		
		u = alertHistory.getAffectedUser();
		if (u != null)
			this.AffectedUser = new UserHistoryVO(u);

        GroupSchedule schedule = alertHistory.getGroupSchedule();
        if (schedule != null)
            this.GroupSchedule = new GroupScheduleVO(schedule);
	}
}
