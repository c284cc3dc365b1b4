package com.telletix.oncall.logic.entities;

import com.telletix.oncall.db.entity.SummaryAlertByGroup;
import com.telletix.oncall.logic.IncidentLogic;

import java.util.Date;

/**
 * Grouped summary for a group.
 *
 */
public class GroupStats extends Stats
{
	private long groupId = 0;
	
	/**
	 * GroupStats constructor takes a DB recordset that has been cast into a
	 * SummaryAlertByGroup object and assigns the values found therein to the respective
	 * GroupStats methods (setGroupId and the ones inherited from Stats.java)
	 * @param sabg a SummaryAlertByGroup object
	 */
	public GroupStats(SummaryAlertByGroup sabg)
	{
		// Values come from the summary record; no queries run for this constructor.
		super(sabg);
		setGroupId(sabg.getGroup().getId());
	}

	/**
	 * GroupStats constructor takes the group id, start date and end date for which stats 
	 * should be retrieved--all stats will be the same period except for TotalOpen and TimeToAck which are for all time.
	 * @param logic
	 * @param groupId
	 * @param startDate
	 * @param endDate
	 */
	public GroupStats(IncidentLogic logic, long groupId, Date startDate, Date endDate)
	{
		// The queries run inside the constructor, so the logic and the dates must be set before
		// retrieveStats.
		this.logic = logic;
		setGroupId(groupId);
		setStartDate(startDate);
		setEndDate(endDate);
		
		retrieveStats();
	}
	
	public long getGroupId()
	{
		return groupId;
	}

	public void setGroupId(long groupId)
	{
		this.groupId = groupId;
	}
	
	@Override
	public void retrieveStats()
	{
		logger.debug("Retrieving group stats for group: " + groupId + " that fall between " + getStartDate() + " and " + getEndDate());

		long currentTime = System.currentTimeMillis();
		
		try
		{
			// If a query throws, the later ones are skipped and their fields stay unset.
			setNew_alerts();
			setTotal_open();
			setClosed_alerts();
			setTime_to_ack();
			setTime_to_close();
		}
		finally
		{
			// Elapsed time is recorded even when a query throws.
			setTime_to_query_stats(System.currentTimeMillis() - currentTime);
			logger.debug(toString());
		}
	}
	
	private void setNew_alerts()
	{
		long currentTime = System.currentTimeMillis();
		
        this.new_alerts=logic.queryNewAlertsPerGroup(groupId, getStartDate(), getEndDate());
        
        logger.debug("newalerts-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
	}
	
	private void setTotal_open()
	{
		long currentTime = System.currentTimeMillis();
		
		// No date range is passed; this count covers all time.
		this.total_open=logic.queryOpenAlertsPerGroup(groupId);
        
        logger.debug("totalopen-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
	}
	
	private void setClosed_alerts()
	{
		long currentTime = System.currentTimeMillis();
		
        this.closed_alerts=logic.queryClosedAlertsPerGroup(groupId, getStartDate(), getEndDate());
        
        logger.debug("closedalerts-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
	}
	
	private void setTime_to_ack()
	{
		long currentTime = System.currentTimeMillis();
		
        // No date range is passed; this value covers all time.
        this.time_to_ack=logic.queryAvgTimeToAckPerGroup(groupId);
        
        logger.debug("timetoack-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
	}
	
	private void setTime_to_close()
	{
		long currentTime = System.currentTimeMillis();
		
        this.time_to_close=logic.queryAvgTimeToClosePerGroup(groupId, getStartDate(), getEndDate());
        
        logger.debug("timetoclose-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
	}

	@Override
	public String toString()
	{
		String toString = (new StringBuilder()
				.append("startDate=").append(getStartDate())
				.append(" ")
				.append("endDate=").append(getEndDate())
				.append(" ")
				.append("groupId=").append(getGroupId())
				.append(" ")
				.append("description=").append(getDescription())
				.append(" ")
				.append("time to generate these stats=").append(getTime_to_query_stats())
				.append(" ")
				.append("newAlerts=").append(getNew_alerts())
				.append(" ")
				.append("totalOpenAlerts=").append(getTotal_open())
				.append(" ")
				.append("closedAlerts=").append(getClosed_alerts())
				.append(" ")
				.append("avgTimeToAck=").append(getTime_to_ack())
				.append(" ")
				.append("avgTimeToClose=").append(getTime_to_close())
				.append(" ")
				).toString();
		return toString;
	}
	
}
