/*
 * Holds alert statistics for one date range, either copied from a stored summary row or filled
 * live through IncidentLogic, and can also hold the change between two such ranges. Live filling
 * goes through retrieveStats, which runs each private setter in turn. Each setter issues one query
 * on logic, stores the result in a field and logs how long the query took, and the four closer
 * setters also add their user ids to imageUserIds. The logic field and both dates must be set
 * before retrieveStats or retrieveBestWorstUsers is called, because every dated query reads
 * startDate and endDate. The closer maps are stored unordered and are sorted by value each time a
 * getter reads them.
 */
package com.telletix.oncall.logic.entities;

import com.telletix.oncall.db.entity.SummaryAlert;
import com.telletix.oncall.db.entity.SummaryAlertByGroup;
import com.telletix.oncall.db.entity.SummaryAlertByUser;
import com.telletix.oncall.logic.IncidentLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The description and the query time live in the Statistics base, reached here through
 * setDescription, setTime_to_query_stats and the inherited description field.
 */
public class Stats extends Statistics {
    protected static final Logger logger = LoggerFactory.getLogger(Stats.class);

    // dependencies
    @JsonIgnore
    public IncidentLogic logic;

    /**
     * These are the bounds passed to every dated query; the summary-row constructors copy them
     * from the row instead.
     */
    private Date startDate;
    private Date endDate;

    // averages and sums
    protected long new_alerts;
    protected long total_open;
    protected long closed_alerts;
    protected long time_to_ack;
    protected long time_to_close;
    private double num_alerts_closed_per_user;

    /**
     * Each map is keyed by user id, with the value the matching query returns. A map stays null
     * until its setter runs, and its getter then returns null.
     */
    private Map<Long, Long> topClosers;
    private Map<Long, Long> worstClosers;
    private Map<Long, Long> topClosersAvgResolve;
    private Map<Long, Long> worstClosersAvgResolve;

    // trends: change in stats between two periods
    private long change_new;
    /**
     * Each trend is the current value minus the previous one, so a negative value means the
     * current period is lower; outside the public setters, only compareStats sets them.
     */
    private long change_open;
    private long change_minack;
    private long change_closed;
    private long change_minclose;

    // we don't want to serialize this
    @JsonIgnore
    private List<Long> imageUserIds = new ArrayList<Long>();

    /**
     * Empty stats object, filled in by subclasses or by compareStats
     */
    protected Stats() {
    }

    /**
     * Put stats from the db into this object
     * @param sa
     */
    public Stats(SummaryAlert sa) {
        // The stored row is copied as is and logic stays null, so retrieveStats cannot run on this
        // object until logic is assigned.
        setStartDate(sa.getBeginDate());
        setEndDate(sa.getEndDate());
        setDescription("summary stats pulled from database");

        new_alerts = sa.getNewCount();
        total_open = sa.getOpenCount();
        closed_alerts = sa.getClosedCount();
        time_to_ack = sa.getAverageToAck();
        time_to_close = sa.getAverageToClose();
        num_alerts_closed_per_user = sa.getAverageClosedPerUser();
        // this is set to 0 because these stats are pulled from the db and already
        // have been computed prior
        setTime_to_query_stats(0);
    }

    /**
     * Put stats from the db into this object
     * @param sa
     */
    public Stats(SummaryAlertByGroup sa) {
        setStartDate(sa.getBeginDate());
        setEndDate(sa.getEndDate());
        setDescription("summary stats pulled from database");

        // Unlike the SummaryAlert row, this row supplies no per-user closed average, so
        // num_alerts_closed_per_user stays 0.0.
        new_alerts = sa.getNewCount();
        total_open = sa.getOpenCount();
        closed_alerts = sa.getClosedCount();
        time_to_ack = sa.getAverageToAck();
        time_to_close = sa.getAverageToClose();
        // this is set to 0 because these stats are pulled from the db and already
        // have been computed prior
        setTime_to_query_stats(0);
    }

    /**
     * Put stats from the db into this object
     * @param sa
     */
    public Stats(SummaryAlertByUser sa) {
        setStartDate(sa.getBeginDate());
        setEndDate(sa.getEndDate());
        setDescription("summary stats pulled from database");

        new_alerts = sa.getNewCount();
        total_open = sa.getOpenCount();
        closed_alerts = sa.getClosedCount();
        time_to_ack = sa.getAverageToAck();
        time_to_close = sa.getAverageToClose();
        // this is set to 0 because these stats are pulled from the db and already
        // have been computed prior
        setTime_to_query_stats(0);
    }

    /**
     * Create a Stats object by querying the stats that fall between start and end.
     * @param logic
     * @param start
     * @param end
     */
    public Stats(IncidentLogic logic, Date start, Date end) {
        // The description field is assigned directly, and the queries run inside the constructor,
        // so the object is returned already filled.
        this.description = "summary stats";
        this.logic = logic;
        setStartDate(start);
        setEndDate(end);

        // retrieveStats reads logic and both dates, which is why they are assigned above before it
        // is called.
        retrieveStats();
    }

    /**
     * Create a Stats object which contains the changes between two intervals based
     * on the previous and current parameters.  This can be a negative change.
     * Returns null when previous is null.
     * @param previous
     * @param current
     * @return
     */
    public static Stats compareStats(Stats previous, Stats current) {
        Stats stats = null;
        // With no previous period there is nothing to compare against, so null is returned instead
        // of a trend; a missing current period throws instead.
        if (previous == null) {
            return null;
        }
        else if (current == null) {
            throw new IllegalArgumentException("current stats not specified for comparison");
        }
        // The result comes from the empty constructor, so its dates, description, per-user average
        // and closer maps stay unset, and the map getters return null.
        stats = new Stats();
        // For example, previous closed 10 and current closed 14 gives change_closed 4, while
        // previous 14 and current 10 gives -4.
        stats.change_closed = current.getClosed_alerts() - previous.getClosed_alerts();
        stats.change_minack = current.getTime_to_ack() - previous.getTime_to_ack();
        stats.change_minclose = current.getTime_to_close() - previous.getTime_to_close();
        stats.change_new = current.getNew_alerts() - previous.getNew_alerts();
        stats.change_open = current.getTotal_open() - previous.getTotal_open();
        // the totals are taken from the previous period
        stats.closed_alerts = previous.getClosed_alerts();
        stats.time_to_ack = previous.getTime_to_ack();
        stats.time_to_close = previous.getTime_to_close();
        stats.new_alerts = previous.getNew_alerts();
        stats.total_open = previous.getTotal_open();

        return stats;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Retrieve the summary stats that fall between the startDate and endDate of this object
     */
    public void retrieveStats() {
        logger.debug("Retrieving summary stats that fall between " + startDate + " and " + endDate);
        long currentTime = System.currentTimeMillis();
        // Each setter reads only the dates and logic, not another setter's result. If a query
        // throws, the later setters are skipped, the finally block still records the elapsed time
        // and logs, and the exception reaches the caller.
        try {
            setNew_alerts();
            setTotal_open();
            setClosed_alerts();
            setTime_to_ack();
            setTime_to_close();
            setNum_alerts_closed_per_user();
            // Each of the four closer setters appends its map's keys to imageUserIds. A user found
            // in more than one map is therefore listed more than once, and calling this again
            // appends another full set.
            setTopClosers();
            setTopClosersAvgResolve();
            setWorstClosers();
            setWorstClosersAvgResolve();
        } finally {
            setTime_to_query_stats(System.currentTimeMillis() - currentTime);
            logger.debug(toString());
        }
    }

    /**
     * Retrieve all of the BEST/WORST stats
     */
    public void retrieveBestWorstUsers() {
        // Only the four closer queries run again. They overwrite the maps and append their ids to
        // imageUserIds once more, the counts and averages keep their earlier values, and
        // time_to_query_stats then covers only these four queries.
        long currentTime = System.currentTimeMillis();
        try {
            setTopClosers();
            setTopClosersAvgResolve();
            setWorstClosers();
            setWorstClosersAvgResolve();
        } finally {
            setTime_to_query_stats(System.currentTimeMillis() - currentTime);
            logger.debug(toString());
        }
    }

    public long getNew_alerts() {
        return new_alerts;
    }

    private void setNew_alerts() {
        long currentTime = System.currentTimeMillis();
        new_alerts = logic.queryNewAlerts(startDate, endDate);
        logger.debug("newalerts-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
    }

    public long getTotal_open() {
        return total_open;
    }

    private void setTotal_open() {
        long currentTime = System.currentTimeMillis();
        // No dates are passed, so this count is not bounded by startDate and endDate; the same
        // holds for the average time to ack below.
        total_open = logic.queryOpenAlerts();
        logger.debug("totalopen-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
    }

    public long getClosed_alerts() {
        return closed_alerts;
    }

    private void setClosed_alerts() {
        long currentTime = System.currentTimeMillis();
        closed_alerts = logic.queryClosedAlerts(startDate, endDate);
        logger.debug("closedalerts-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
    }

    public long getTime_to_ack() {
        return time_to_ack;
    }

    private void setTime_to_ack() {
        long currentTime = System.currentTimeMillis();
        time_to_ack = logic.queryAvgTimeToAck();
        logger.debug("timetoack-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
    }

    public long getTime_to_close() {
        return time_to_close;
    }

    private void setTime_to_close() {
        long currentTime = System.currentTimeMillis();
        time_to_close = logic.queryAvgTimeToClose(startDate, endDate);
        logger.debug("timetoclose-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
    }

    public double getNum_alerts_closed_per_user() {
        return num_alerts_closed_per_user;
    }

    private void setNum_alerts_closed_per_user() {
        long currentTime = System.currentTimeMillis();
        num_alerts_closed_per_user = logic.queryAvgNumAlertsClosedPerUser(startDate, endDate);
        logger.debug("numalertclosedperuser-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
    }

    public Map<Long, Long> getTopClosers() {
        // The map is sorted descending, so the user with the highest value comes first, and a new
        // LinkedHashMap is built on every call.
        return sortMap(topClosers, false);
    }

    private void setTopClosers() {
        long currentTime = System.currentTimeMillis();
        topClosers = logic.queryTopClosers(startDate, endDate);
        logger.debug("topclosers-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
        // keySet is read right after the query, so the query is expected to return a map rather
        // than null.
        this.getImageUserIds().addAll(topClosers.keySet());
    }

    public Map<Long, Long> getWorstClosers() {
        // The map is sorted ascending, so the lowest value comes first.
        return sortMap(worstClosers, true);
    }

    private void setWorstClosers() {
        long currentTime = System.currentTimeMillis();
        worstClosers = logic.queryWorstClosers(startDate, endDate);
        logger.debug("worstclosers-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
        this.getImageUserIds().addAll(worstClosers.keySet());
    }

    public Map<Long, Long> getTopClosersAvgResolve() {
        // The map is sorted ascending, so the lowest average resolve time comes first.
        return sortMap(topClosersAvgResolve, true);
    }

    private void setTopClosersAvgResolve() {
        long currentTime = System.currentTimeMillis();
        topClosersAvgResolve = logic.queryTopClosersByAvgTimeToResolve(startDate, endDate);
        logger.debug("topclosersavgresolve-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
        this.getImageUserIds().addAll(topClosersAvgResolve.keySet());
    }

    public Map<Long, Long> getWorstClosersAvgResolve() {
        // The map is sorted descending, so the highest average resolve time comes first.
        return sortMap(worstClosersAvgResolve, false);
    }

    private void setWorstClosersAvgResolve() {
        long currentTime = System.currentTimeMillis();
        worstClosersAvgResolve = logic.queryWorstClosersByAvgTimeToResolve(startDate, endDate);
        logger.debug("worstclosersavgresolve-querytime=" + (System.currentTimeMillis() - currentTime) + "ms");
        this.getImageUserIds().addAll(worstClosersAvgResolve.keySet());
    }

    /**
     * This returns the live list, so a caller that adds to it or clears it changes this object's
     * state.
     */
    public List<Long> getImageUserIds() {
        return imageUserIds;
    }

    // trends
    public long getChange_new() {
        return change_new;
    }

    public void setChange_new(long change_new) {
        this.change_new = change_new;
    }

    public long getChange_open() {
        return change_open;
    }

    public void setChange_open(long change_open) {
        this.change_open = change_open;
    }

    public long getChange_minack() {
        return change_minack;
    }

    public void setChange_minack(long change_minack) {
        this.change_minack = change_minack;
    }

    public long getChange_closed() {
        return change_closed;
    }

    public void setChange_closed(long change_closed) {
        this.change_closed = change_closed;
    }

    public long getChange_minclose() {
        return change_minclose;
    }

    public void setChange_minclose(long change_minclose) {
        this.change_minclose = change_minclose;
    }

    /**
     * Sort the map by value, ascending when worst is set, otherwise descending
     * @param unsorted
     * @param worst
     * @return
     */
    private Map<Long, Long> sortMap(Map<Long, Long> unsorted, boolean worst) {
        // A map whose setter never ran is still null and is passed straight through; toString then
        // shows -1 for it.
        if (unsorted == null) {
            return null;
        }
        // put Map into a List
        List<Map.Entry<Long, Long>> list = new LinkedList<Map.Entry<Long, Long>>(unsorted.entrySet());

        if (worst) {
            // Only the values are compared; the keys play no part. Collections.sort is stable, so
            // entries with equal values keep the source map's iteration order. For example, {7=3,
            // 9=5, 4=3} iterated as 7, 9, 4 becomes 7=3, 4=3, 9=5.
            Collections.sort(list, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((Comparable) ((Map.Entry) (o1)).getValue()).compareTo(((Map.Entry) (o2)).getValue());
                }
            });
        }
        else {
            // The same comparison with the operands swapped gives descending order, so the example
            // map becomes 9=5, 7=3, 4=3.
            Collections.sort(list, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((Comparable) ((Map.Entry) (o2)).getValue()).compareTo(((Map.Entry) (o1)).getValue());
                }
            });
        }

        // convert sorted list back to Map
        Map<Long, Long> sortedMap = new LinkedHashMap<Long, Long>();
        // LinkedHashMap keeps insertion order, which is how the sorted order survives the copy
        // back into a map.
        for (Iterator<Map.Entry<Long, Long>> it = list.iterator(); it.hasNext();) {
            Map.Entry<Long, Long> entry = it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    @Override
    public String toString() {
        // Each map is shown by its size, with -1 for a null map, and every getter call here sorts
        // its map again.
        String toString = "startDate=" + getStartDate() + " "
            + "endDate=" + getEndDate() + " "
            + "description=" + getDescription() + " "
            + "time to generate these stats=" + getTime_to_query_stats() + " "
            + "newAlerts=" + getNew_alerts() + " "
            + "totalOpenAlerts=" + getTotal_open() + " "
            + "closedAlerts=" + getClosed_alerts() + " "
            + "avgTimeToAck=" + getTime_to_ack() + " "
            + "avgTimeToClose=" + getTime_to_close() + " "
            + "numAlertsClosedPerUser=" + getNum_alerts_closed_per_user() + " "
            + "topClosers=" + ((getTopClosers() != null) ? getTopClosers().size() : -1) + " "
            + "worstClosers=" + ((getWorstClosers() != null) ? getWorstClosers().size() : -1) + " "
            + "topClosersAvgResolve=" + ((getTopClosersAvgResolve() != null) ? getTopClosersAvgResolve().size() : -1) + " "
            + "worstClosersAvgResolve=" + ((getWorstClosersAvgResolve() != null) ? getWorstClosersAvgResolve().size() : -1) + " ";
        return toString;
    }
}
