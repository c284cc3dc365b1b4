/*
 * Narrows Stats to a single user: the same count and average fields are filled either from a
 * per-user summary row or by live per-user queries that take userId. The retrieveStats override
 * runs five setters that are private to this class, so the Stats setters never run on this path.
 * The closer maps therefore stay null and the per-user closed average stays 0.0 when the stats are
 * queried live.
 */
package com.telletix.oncall.logic.entities;

import com.telletix.oncall.db.entity.SummaryAlertByUser;
import com.telletix.oncall.logic.IncidentLogic;

import java.util.Date;

public class UserStats extends Stats {
    private long userId = 0;

    public UserStats(SummaryAlertByUser sa) {
        super(sa);
        // The id comes from the row's user, which is dereferenced here, so sa.getUser() must
        // return a user.
        setUserId(sa.getUser().getId());
    }

    /**
     * Create a Stats object for one user by querying the stats that fall between start and end.
     * @param logic
     * @param userId
     * @param start
     * @param end
     */
    public UserStats(IncidentLogic logic, long userId, Date start, Date end) {
        // This goes through the empty Stats constructor, so logic, userId and the dates must all
        // be set here before retrieveStats reads them, and no description is set on this path.
        this.logic = logic;
        setUserId(userId);
        setStartDate(start);
        setEndDate(end);

        retrieveStats();
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * This replaces the Stats version, so any retrieveStats call on a UserStats runs these
     * per-user queries. retrieveBestWorstUsers is not overridden and still runs the global closer
     * queries.
     */
    @Override
    public void retrieveStats() {
        logger.debug("Retrieving user stats for user: " + this.userId + " that fall between " + this.getStartDate() + " and " + this.getEndDate());
        long currentTime = System.currentTimeMillis();
        try {
            setNew_alerts();
            setTotal_open();
            setClosed_alerts();
            setTime_to_ack();
            setTime_to_close();
        } finally {
            setTime_to_query_stats(System.currentTimeMillis() - currentTime);
            logger.debug(this.toString());
        }
    }

    private void setNew_alerts() {
        long currentTime = System.currentTimeMillis();
        this.new_alerts = logic.queryNewAlertsPerUser(this.userId, this.getStartDate(), this.getEndDate());
        logger.debug("newalerts-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
    }

    private void setTotal_open() {
        long currentTime = System.currentTimeMillis();
        // Only userId is passed, so the open count and the average time to ack below are not
        // bounded by the date range.
        this.total_open = logic.queryOpenAlertsPerUser(this.userId);
        logger.debug("totalopen-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
    }

    private void setClosed_alerts() {
        long currentTime = System.currentTimeMillis();
        this.closed_alerts = logic.queryClosedAlertsPerUser(this.userId, this.getStartDate(), this.getEndDate());
        logger.debug("closedalerts-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
    }

    private void setTime_to_ack() {
        long currentTime = System.currentTimeMillis();
        this.time_to_ack = logic.queryAvgTimeToAckPerUser(this.userId);
        logger.debug("timetoack-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
    }

    private void setTime_to_close() {
        long currentTime = System.currentTimeMillis();
        this.time_to_close = logic.queryAvgTimeToClosePerUser(this.userId, this.getStartDate(), this.getEndDate());
        logger.debug("timetoclose-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
    }

    @Override
    public String toString() {
        // The per-user closed average and the closer maps are left out, since this class does not
        // fill them.
        String toString = "startDate=" + this.getStartDate() + " "
            + "endDate=" + this.getEndDate() + " "
            + "userId=" + this.getUserId() + " "
            + "description=" + this.getDescription() + " "
            + "time to generate these stats=" + this.getTime_to_query_stats() + " "
            + "newAlerts=" + this.getNew_alerts() + " "
            + "totalOpenAlerts=" + this.getTotal_open() + " "
            + "closedAlerts=" + this.getClosed_alerts() + " "
            + "avgTimeToAck=" + this.getTime_to_ack() + " "
            + "avgTimeToClose=" + this.getTime_to_close() + " ";
        return toString;
    }
}
