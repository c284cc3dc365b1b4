/*
 * Declares storage of precomputed alert statistics at three levels: overall, per group and per
 * user. Each level has an operation to create a summary record from stats, and a delete; overall,
 * group and user stats are also read back for a date range.
 */
package com.telletix.oncall.logic;

import com.telletix.oncall.db.entity.SummaryAlert;
import com.telletix.oncall.db.entity.SummaryAlertByGroup;
import com.telletix.oncall.db.entity.SummaryAlertByUser;
import com.telletix.oncall.logic.entities.GroupStats;
import com.telletix.oncall.logic.entities.Stats;
import com.telletix.oncall.logic.entities.UserStats;

import java.util.Date;

public interface IncidentSummaryLogic {

	public SummaryAlert createSummaryAlert(final Stats statsNow);

	/**
	 * Returns the overall stats kept for the range between the two dates.
	 */
	public Stats list(final Date startDate, final Date endDate);

	public void deleteSummaryStats();
	
	public SummaryAlertByGroup createSummaryAlertByGroup(GroupStats groupStats);
	public SummaryAlertByUser createSummaryAlertByUser(UserStats userStats);

	public void deleteSummaryGroupStats();

	public void deleteSummaryUserStats();
	
	public GroupStats listGroup(long groupId, final Date startDate, final Date endDate);
	public UserStats listUser(long userId, final Date startDate, final Date endDate);

}
