package com.telletix.oncall.logic.entities;

public class Statistics
{
	/*
	 * Just a position holder to describe what this data applies to (user, group, tier) or any other comment about these stats.
	 */
	protected String description;
	
	/*
	 * The time it took to query the database to retrieve stats.
	 */
	private long time_to_query_stats_ms;
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getTime_to_query_stats()
	{
		return time_to_query_stats_ms;
	}

	public void setTime_to_query_stats(long time_to_query_stats)
	{
		time_to_query_stats_ms = time_to_query_stats;
	}

}
