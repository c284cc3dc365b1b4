package com.telletix.oncall.logic;

import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.logic.entities.AlertDetailsSearchFilter;
import com.telletix.oncall.logic.entities.Stats;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Alert lookups and alert statistics, overall, per group and per user.
 */
public interface IncidentLogic   {

	public Alert getAlert(Long id);
	
	public long getAlertCount();
	
	/**
	 * When called through a Spring proxy, these read methods run in read-only transactions and are
	 * meant for lookups only.
	 */
	@Transactional(readOnly=true)
	public List<Alert> listAll();
	
	@Transactional(readOnly=true)
	public Page<Alert> listPageWithFilter(final String filterValue, final Pageable pageable);
	
	@Transactional(readOnly=true)
	public List<Alert> getAlertsWithHistory(); 
	
	@Transactional(readOnly=true)
    List<AlertHistory> getAlertHistory(long alertId);

	/**
	 * The Calendar and Date overloads take the same range in two forms.
	 */
	public Stats getGroupStats(long groupId,
            Calendar startDateCal, Calendar endDateCal);
	
	public Stats getGroupStats(long groupId, Date startDate, Date endDate);	
	
	public Stats getUserStats(long userId,
            Calendar startDateCal, Calendar endDateCal);
	
	public Stats getUserStats(long userId, Date startDate, Date endDate);	

	public Stats getSummaryStats(Calendar startDateCal, Calendar endDateCal);
	public Stats getSummaryStats(Date startDate, Date endDate) ;
	
	
	/**
	 * Get the number of open alerts.
	 * @return the number of open alerts.
	 */
	public long queryOpenAlerts();
	
	/**
	 * Get the number of open alerts for the given group
	 * @param groupId the group ID
	 * @return the number of open alerts for the given group
	 */
	public long queryOpenAlertsPerGroup(final long groupId);

	/**
	 * Get the number of alerts that have been closed within the time frame.
	 * @param startDate the starting date
	 * @param endDate the end date
	 * @return the number of alerts that have been closed within the time frame.
	 */
	public long queryClosedAlerts(final Date startDate, final Date endDate);

	/**
	 * Get the number of alerts that have been closed within the time frame.
	 * @param groupId the group ID
	 * @param startDate the starting date
	 * @param endDate the end date
	 * @return the number of alerts that have been closed within the time frame.
	 */
	public long queryClosedAlertsPerGroup(final long groupId, final Date startDate, final Date endDate);

	/**
	 * Get the number of alerts that are open in the given time frame.
	 * @param startDate the starting date
	 * @param endDate the end date
	 * @return the number of alerts that are open in the given time frame
	 */
	public long queryNewAlerts(final Date startDate, final Date endDate);

	/**
	 * Get the number of alerts that are open in the given time frame.
	 * @param groupId the group ID
	 * @param startDate the starting date
	 * @param endDate the end date
	 * @return the number of alerts that are open in the given time frame
	 */
	public long queryNewAlertsPerGroup(final long groupId, final Date startDate, final Date endDate);
	

	/**
	 * Unlike the time-to-close queries, the time-to-ack queries take no date range.
	 */
	public long queryAvgTimeToAck();

	public long queryAvgTimeToAckPerGroup(long groupId);

	/**
	 * Get the average time to close between the given dates.
	 * 
	 * @param start
	 *            the start date
	 * @param end
	 *            the end date
	 * @return the average time to close
	 */
	public long queryAvgTimeToClose(final Date start, final Date end);

	/**
	 * Get the average time to close between the given dates for the given group
	 * @param groupId the group ID
	 * @param start
	 *            the start date
	 * @param end
	 *            the end date
	 * @return the average time to close
	 */
	public long queryAvgTimeToClosePerGroup(final long groupId, final Date start, final Date end);
	
	/**
	 * Get the total average number of alerts closed between the given dates.
	 * 
	 * @param start
	 *            the start date
	 * @param end
	 *            the end date
	 * @return the average number of alerts closed
	 */
	public double queryAvgNumAlertsClosedPerUser(final Date start, final Date end);
	
	/**
	 * The given number of closed alerts divided by the group's number of users.
	 */
	public double queryAvgClosedAlertsPerGroup(final long numClosedAlerts, final long groupId);

	/**
	 * Get a list of top closers between the given dates.
	 * 
	 * @param start
	 *            the start date
	 * @param end
	 *            the end date
	 * @return A map between the user id and the number of resolved alerts.
	 */
	public Map<Long, Long> queryTopClosers(final Date start, final Date end);

	/**
	 * Get a list of worst closers between the given dates.
	 * 
	 * @param start
	 *            the start date
	 * @param end
	 *            the end date
	 * @return A map between the user id and the number of resolved alerts.
	 */
	public Map<Long, Long> queryWorstClosers(final Date start, final Date end);

	/**
	 * These return maps of the same type as queryTopClosers and queryWorstClosers.
	 */
	public Map<Long, Long> queryTopClosersByAvgTimeToResolve(final Date start, final Date end);
	public Map<Long, Long> queryWorstClosersByAvgTimeToResolve(final Date start, final Date end);

	/**
	 * Get the previous week stats
	 * @param startDateCal
	 * @param endDateCal
	 * @return the previous week stats
	 */
	public Stats getPreviousWeekStats(Calendar startDateCal, Calendar endDateCal);

	/**
	 * Get the previous week stats
	 * @param startDate
	 * @param endDate
	 * @return the previous week stats
	 */
	public Stats getPreviousWeekStats(Date startDate, Date endDate);
	
	/**
	 * Get the previous week stats
	 * @param startDate
	 * @param endDate
	 * @return the previous week stats
	 */
	public Stats getPreviousWeekGroupStats(long groupId, Date startDate, Date endDate);
	
	/**
	 * Get the previous week stats
	 * @param startDateCal
	 * @param endDateCal
	 * @return the previous week stats
	 */
	public Stats getPreviousWeekGroupStats(long groupId, Calendar startDateCal, Calendar endDateCal);
	
	/**
	 * Get the previous week stats
	 * @param startDateCal
	 * @param endDateCal
	 * @return the previous week stats
	 */
	public Stats getPreviousWeekUserStats(long userId, Calendar startDateCal, Calendar endDateCal);
	
	/**
	 * Get the previous week stats
	 * @param startDate
	 * @param endDate
	 * @return the previous week stats
	 */
	public Stats getPreviousWeekUserStats(long userId, Date startDate, Date endDate);
	
	
	public long[] getSurroundingIds(Alert alert, AlertDetailsSearchFilter filter);

    /**
     * As with groups, the per-user open-count and time-to-ack queries take no range.
     */
    public long queryNewAlertsPerUser(long userId, Date startDate, Date endDate);

    public long queryClosedAlertsPerUser(long userId, Date startDate, Date endDate);

    public long queryOpenAlertsPerUser(long userId);

    public long queryAvgTimeToAckPerUser(long userId);

    public long queryAvgTimeToClosePerUser(long userId, final Date start, final Date end);
}
