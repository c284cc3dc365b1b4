/*
 * Serves alert data and on-call statistics: it pages and filters alerts, counts new, closed and
 * open alerts, averages acknowledge and close times, ranks the users who close alerts, and finds
 * an alert's neighbours in a filtered, sorted list. Simple lookups and counts go through the
 * Spring Data repositories with Querydsl predicates, the close and timing figures through JPQL on
 * the shared EntityManager, and one per-user average through native SQL on the DataSource. The
 * current-range Stats getters first ask IncidentSummaryLogic for a stored summary, and only when
 * none exists do they build one, handing it this service, and store it. The previous-week getters
 * only read stored summaries. Each Calendar overload checks for nulls and converts to Date before
 * delegating to its Date twin.
 */
package com.telletix.oncall.logic.impl;

import com.google.common.collect.Lists;
import com.mysema.query.jpa.impl.JPAQuery;
import com.mysema.query.types.EntityPath;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.expr.BooleanExpression;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.AlertState;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.QAlert;
import com.telletix.oncall.db.entity.QAlertHistory;
import com.telletix.oncall.db.entity.QUser;
import com.telletix.oncall.db.repository.AlertHistoryRepository;
import com.telletix.oncall.db.repository.AlertRepository;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.IncidentLogic;
import com.telletix.oncall.logic.IncidentSummaryLogic;
import com.telletix.oncall.logic.entities.AlertDetailsSearchFilter;
import com.telletix.oncall.logic.entities.GroupStats;
import com.telletix.oncall.logic.entities.Stats;
import com.telletix.oncall.logic.entities.UserStats;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;
import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Methods marked read-only transactional run their repository and query calls inside one read-only
 * transaction; the Stats getters carry no transaction annotation of their own.
 */
@Service
public class IncidentLogicImpl implements IncidentLogic {

	private static final Logger logger = LoggerFactory
			.getLogger(IncidentLogicImpl.class);

	/**
	 * Condition names and sort keys read by getSurroundingIds, always compared with
	 * equalsIgnoreCase, so "Severity" and "SEVERITY" both match. These four serve both as
	 * condition names and as sort columns.
	 */
	private static final String OBJECT = "object";
	private static final String SEVERITY = "severity";
	private static final String MESSAGE = "message";
	private static final String STATE = "state";
	/**
	 * These three are accepted only as sort columns; given as condition names they are ignored.
	 */
	private static final String GROUP_NAME = "GroupName";
	private static final String USER_FULLNAME = "UserFullName";
	private static final String ALERT_SOURCE_NAME = "AlertSourceName";
	/**
	 * These three are accepted only as condition names, and their values must parse as long ids.
	 */
	private static final String GROUP_ID = "GroupId";
	private static final String USER_ID = "UserId";
	private static final String ALERT_SOURCE_ID = "AlertSourceId";


	/**
	 * Both repositories accept Querydsl predicates, which is how findAll and count receive the
	 * filters built in this class.
	 */
	@Autowired
	private AlertRepository alertRepository;
	@Autowired
	private AlertHistoryRepository alertHistoryRepository;
	/**
	 * Stores and returns pre-built Stats summaries; the stats getters consult it before building
	 * anything.
	 */
	@Autowired IncidentSummaryLogic summaryLogic;
	/**
	 * Used only by queryAvgClosedAlertsPerGroup, to load a group and its users.
	 */
	@Autowired GroupLogic groupLogic;

	/**
	 * Container-managed EntityManager shared by the JPQL queries and by the Querydsl query in
	 * getSurroundingIds.
	 */
	@PersistenceContext
	private EntityManager em;

	/**
	 * Used only to build a JdbcTemplate for the native SQL average in
	 * queryAvgNumAlertsClosedPerUser.
	 */
	@Autowired
	private DataSource dataSource;


	@Override
	@Transactional(readOnly = true)
	public Alert getAlert(Long id) {
		// A null id returns null without calling the repository.
		return id != null ? alertRepository.findOne(id) : null;
	}


	@Override
	@Transactional(readOnly = true)
	public long getAlertCount() {
		return alertRepository.count();
	}


	@Override
	@Transactional(readOnly = true)
	public List<Alert> listAll() {
		List<Alert> alerts = alertRepository.findAll();
		for (Alert alert : alerts) {
			// The getter is called while the read-only transaction is open; its return value is
			// discarded.
			alert.getAlertSource();
		}
		return alerts;
	}


	@Override
	@Transactional(readOnly = true)
	public Page<Alert> listPageWithFilter(String filterValue, Pageable pageable) {
		Page<Alert> alerts = null;
        // A null, empty or whitespace-only filter returns the unfiltered page; any other text
        // filters on severity.
        if (!StringUtils.hasText(filterValue)) {
        	alerts = alertRepository.findAll(pageable);
        }
        else {
        	Predicate predicate;
        	// Case-insensitive substring match on the severity's string form: filter "Crit"
        	// becomes like '%crit%' and matches a severity of CRITICAL. The page number, size and
        	// sort from pageable apply in both branches.
        	predicate = QAlert.alert.severity.stringValue().lower().like("%" + filterValue.toLowerCase() + "%");
        	alerts = alertRepository.findAll(predicate, pageable);
        }
        for (Alert alert : alerts) {
			alert.getAlertSource();
		}
        return alerts;
	}


	@Override
	@Transactional(readOnly = true)
	public List<Alert> getAlertsWithHistory() {
		List<Alert> alerts = alertRepository.findAll();
		for (Alert alert : alerts) {
			alert.getAlertSource();
			// Calling size() makes the persistence provider read the history collection inside
			// this transaction, so callers can iterate it afterwards.
			alert.getHistory().size();
		}
		return alerts;
	}


	@Override
	@Transactional(readOnly = true)
	public List<AlertHistory> getAlertHistory(long alertId) {
		// Only entries of the given alert, newest first by timeCreated; an unknown id gives an
		// empty list. Lists.newArrayList copies the Iterable into a mutable list.
		Predicate predicate = QAlertHistory.alertHistory.alert.id.eq(alertId);
		OrderSpecifier<Date> orderSpecifier = QAlertHistory.alertHistory.timeCreated.desc();
		Iterable<AlertHistory> historyItr = alertHistoryRepository.findAll(predicate, orderSpecifier);
		return Lists.newArrayList(historyItr);
	}


	@Override
	public Stats getGroupStats(long groupId, Calendar startDate, Calendar endDate) {

		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}

		// Both Calendars are checked first because getTime() on a null one would fail with a
		// NullPointerException instead of the clearer argument error.
		return getGroupStats(groupId, startDate.getTime(), endDate.getTime());
	}


	@Override
	public Stats getGroupStats(long groupId, Date startDate, Date endDate) {

		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}

		// A stored summary for this group and range is returned as is; only when none is found is
		// a new GroupStats built and passed to the summary service to be stored.
		GroupStats groupStats = summaryLogic.listGroup(groupId, startDate,
				endDate);

		if (groupStats == null) {
			groupStats = new GroupStats(this, groupId, startDate, endDate);
			summaryLogic.createSummaryAlertByGroup(groupStats);
		}

		return groupStats;
	}


	@Override
	public Stats getUserStats(long userId, Calendar startDate, Calendar endDate) {

		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}

		return getUserStats(userId, startDate.getTime(), endDate.getTime());
	}


	@Override
	public Stats getUserStats(long userId, Date startDate, Date endDate) {

		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}

		// Same lookup-then-build order as getGroupStats, keyed on the user instead of the group.
		UserStats userStats = summaryLogic.listUser(userId, startDate, endDate);

		if (userStats == null) {
			userStats = new UserStats(this, userId, startDate, endDate);
			summaryLogic.createSummaryAlertByUser(userStats);
		}

		return userStats;
	}


	@Override
	public Stats getSummaryStats(Calendar startDate, Calendar endDate) {

		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}

		return getSummaryStats(startDate.getTime(), endDate.getTime());
	}


	@Override
	public Stats getSummaryStats(Date startDate, Date endDate) {

		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}

		Stats summaryStats = summaryLogic.list(startDate, endDate);

		if (summaryStats == null) { // No pre-built summary for this range
			summaryStats = new Stats(this, startDate, endDate);
			summaryLogic.createSummaryAlert(summaryStats);
		}
		else {
			// For a stored summary, logic is reassigned to this service before
			// retrieveBestWorstUsers is called; that call runs only on this branch, while a newly
			// built Stats receives this service in its constructor.
			summaryStats.logic = this;
			summaryStats.retrieveBestWorstUsers();
		}

		return summaryStats;
	}


	/**
	 * @param startDate
	 * @param endDate
	 * @return return the previous weeks stats.
	 */
	@Override
	public Stats getPreviousWeekStats(Calendar startDate, Calendar endDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}

		return this.getPreviousWeekStats(startDate.getTime(), endDate.getTime());
	}


	@Override
	public Stats getPreviousWeekStats(Date startDate, Date endDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}
		// Working in UTC keeps minusDays free of daylight-saving shifts, so each day subtracted is
		// exactly 24 hours.
		DateTime ws = new DateTime(startDate, DateTimeZone.UTC);
		DateTime we = new DateTime(endDate, DateTimeZone.UTC);

		// shift the range back to the previous week
		DateTime pws = ws.minusDays(8);
		// The start moves back eight days and the end six, so the shifted range is two days longer
		// than the given one: start day 15 and end day 21 become day 7 and day 15, each keeping
		// its time of day.
		DateTime pwe = we.minusDays(6);

		// Only a stored summary is returned; when none exists the result is null and nothing is
		// built, unlike getSummaryStats.
		Stats previousStats = summaryLogic.list(pws.toDate(), pwe.toDate());

  		if (previousStats != null) {
  			// The returned object's dates are overwritten with the shifted range.
  			previousStats.setStartDate(pws.toDate());
 			previousStats.setEndDate(pwe.toDate());
  		}

  		return previousStats;
	}


	@Override
	public Stats getPreviousWeekGroupStats(long groupId, Calendar startDate,
			Calendar endDate) {

		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}

		return getPreviousWeekGroupStats(groupId, startDate.getTime(), endDate.getTime());
	}


	@Override
	public Stats getPreviousWeekGroupStats(long groupId, Date startDate,
			Date endDate) {

		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}

		DateTime ws = new DateTime(startDate, DateTimeZone.UTC);
		DateTime we = new DateTime(endDate, DateTimeZone.UTC);

		// shift the range back to the previous week
		DateTime pws = ws.minusDays(8);
		// Same eight-day and six-day shift as getPreviousWeekStats.
		DateTime pwe = we.minusDays(6);

		// Reads the group's stored summary only; null when none is stored for the shifted range.
		Stats previousStats = summaryLogic.listGroup(groupId, pws.toDate(), pwe.toDate());

  		if (previousStats != null) {
  			previousStats.setStartDate(pws.toDate());
 			previousStats.setEndDate(pwe.toDate());
  		}

  		return previousStats;
	}


	@Override
	public Stats getPreviousWeekUserStats(long userId, Calendar startDate,
			Calendar endDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}

		return getPreviousWeekUserStats(userId, startDate.getTime(), endDate.getTime());
	}


	@Override
	public Stats getPreviousWeekUserStats(long userId, Date startDate,
			Date endDate) {

		if (startDate == null) {
			throw new IllegalArgumentException("invalid start date.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("invalid end date.");
		}

		DateTime ws = new DateTime(startDate, DateTimeZone.UTC);
		DateTime we = new DateTime(endDate, DateTimeZone.UTC);

		// shift the range back to the previous week
		DateTime pws = ws.minusDays(8);
		// Same shift as getPreviousWeekStats, applied to the user's stored summaries.
		DateTime pwe = we.minusDays(6);

		// Null when no stored summary exists for this user and shifted range; nothing is built.
		Stats previousStats = summaryLogic.listUser(userId, pws.toDate(), pwe.toDate());

  		if (previousStats != null) {
  			previousStats.setStartDate(pws.toDate());
 			previousStats.setEndDate(pwe.toDate());
  		}

  		return previousStats;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryNewAlertsPerGroup(long groupId, Date startDate, Date endDate){
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}
		long count = 0L;

		// between includes both ends, so an alert raised exactly at endDate is counted. Alerts
		// count by their assigned group, whatever their state.
		Predicate predicate = QAlert.alert.group.id.eq(groupId).and(QAlert.alert.timeRaised.between(startDate, endDate));

		count = alertRepository.count(predicate);

		return count;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryNewAlertsPerUser(long userId, Date startDate, Date endDate){
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}
		long count = 0L;

		// Same inclusive-range count, keyed on the alert's assigned user.
		Predicate predicate = QAlert.alert.user.id.eq(userId).and(QAlert.alert.timeRaised.between(startDate, endDate));

		count = alertRepository.count(predicate);

		return count;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryNewAlerts(Date startDate, Date endDate){
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}
		long count = 0L;

		// Counts every alert raised in the inclusive range, whatever its state, group or user.
		Predicate predicate = QAlert.alert.timeRaised.between(startDate, endDate);

		count = alertRepository.count(predicate);

		return count;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryClosedAlertsPerGroup(long groupId, Date startDate, Date endDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}
		long count = 0L;

		// The join can yield several CLOSED history rows for one alert, so count distinct counts
		// each alert once. The alert's current state must be CLOSED and one CLOSED entry must fall
		// inside the range; an alert now in any other state is not counted even if it was closed
		// in the range.
		Query q = em.createQuery("select count (distinct alert) from Alert alert inner join alert.history alerthistory where alert.state=:type and alerthistory.type=:historytype and alerthistory.timeCreated between :s and :e and alert.group.id=:groupid");
		List<Long> resultList = q.setParameter("type", AlertState.CLOSED).setParameter("historytype", AlertHistoryType.CLOSED)
		 		.setParameter("s", startDate, TemporalType.TIMESTAMP).setParameter("e", endDate, TemporalType.TIMESTAMP)
		 		.setParameter("groupid", groupId).getResultList();
		// An aggregate without group by returns one row; the empty-list guard keeps 0 as the
		// fallback.
		count = (resultList.size() > 0) ? resultList.get(0) : count;

		return count;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryClosedAlertsPerUser(long userId, Date startDate, Date endDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}
		long count = 0L;

		// Same distinct count as queryClosedAlertsPerGroup, restricted by the alert's assigned
		// user.
		Query q = em.createQuery("select count (distinct alert) from Alert alert inner join alert.history alerthistory where alert.state=:type and alerthistory.type=:historytype and alerthistory.timeCreated between :s and :e and alert.user.id=:userid");
		List<Long> resultList = q.setParameter("type", AlertState.CLOSED).setParameter("historytype", AlertHistoryType.CLOSED)
		 		.setParameter("s", startDate, TemporalType.TIMESTAMP).setParameter("e", endDate, TemporalType.TIMESTAMP)
		 		.setParameter("userid", userId).getResultList();
		count = (resultList.size() > 0) ? resultList.get(0) : count;

		return count;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryClosedAlerts(Date startDate, Date endDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}
		long count = 0L;

		// Same distinct count over all alerts, with no group or user restriction.
		Query q = em.createQuery("select count (distinct alert) from Alert alert inner join alert.history alerthistory where alert.state=:type and alerthistory.type=:historytype and alerthistory.timeCreated between :s and :e");
		List<Long> resultList = q.setParameter("type", AlertState.CLOSED).setParameter("historytype", AlertHistoryType.CLOSED)
		 		.setParameter("s", startDate, TemporalType.TIMESTAMP).setParameter("e", endDate, TemporalType.TIMESTAMP)
		 		.getResultList();
		count = (resultList.size() > 0) ? resultList.get(0) : count;

		return count;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryOpenAlertsPerGroup(long groupId) {
		long count = 0L;

		// Open means any state other than CLOSED. No date range applies, so this counts every such
		// alert of the group at the time of the call.
		Predicate predicate = QAlert.alert.group.id.eq(groupId).and(QAlert.alert.state.ne(AlertState.CLOSED));

		count = alertRepository.count(predicate);

		return count;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryOpenAlertsPerUser(long userId) {
		long count = 0L;

		Predicate predicate = QAlert.alert.user.id.eq(userId).and(QAlert.alert.state.ne(AlertState.CLOSED));

		count = alertRepository.count(predicate);

		return count;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryOpenAlerts() {
		long count = 0L;

		// Every alert not in CLOSED state, across all groups and users.
		Predicate predicate = QAlert.alert.state.ne(AlertState.CLOSED);

		count = alertRepository.count(predicate);

		return count;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryAvgTimeToAck() {

		// Joins acknowledged or closed alerts to their ACKNOWLEDGED or USER_RESPONSE_ACKNOWLEDGED
		// history rows and averages the gap from raise to that row, passed through the query's
		// minute() function. No date range applies, and an alert with two matching rows
		// contributes two gaps.
		Query q = em.createQuery("select minute(avg(alerthistory.timeCreated - alert.timeRaised)) from Alert alert inner join alert.history alerthistory where (alert.state=:typeack or alert.state=:typeclosed) and (alerthistory.type=:historytype or alerthistory.type=:historytypeemail)");
		List<Integer> resultList = q.setParameter("typeack", AlertState.ACKNOWLEDGED).setParameter("typeclosed", AlertState.CLOSED)
		 		.setParameter("historytype", AlertHistoryType.ACKNOWLEDGED).setParameter("historytypeemail", AlertHistoryType.USER_RESPONSE_ACKNOWLEDGED)
		 		.getResultList();
		// With no matching rows the aggregate is null, so both an empty list and a null first
		// element give 0; otherwise the Integer is widened to long.
		long avgTime = (resultList.size() > 0 && resultList.get(0) != null) ? resultList.get(0) : 0;

		logger.debug("Avg time to ack="+avgTime);

		return avgTime;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryAvgTimeToAckPerGroup(long groupId) {

		// Same average as queryAvgTimeToAck, restricted to alerts of one group.
		Query q = em.createQuery("select minute(avg(alerthistory.timeCreated - alert.timeRaised)) from Alert alert inner join alert.history alerthistory where (alert.state=:typeack or alert.state=:typeclosed) and (alerthistory.type=:historytype or alerthistory.type=:historytypeemail) and alert.group.id=:groupid");
		List<Integer> resultList = q.setParameter("typeack", AlertState.ACKNOWLEDGED).setParameter("typeclosed", AlertState.CLOSED)
		 		.setParameter("historytype", AlertHistoryType.ACKNOWLEDGED).setParameter("historytypeemail", AlertHistoryType.USER_RESPONSE_ACKNOWLEDGED)
		 		.setParameter("groupid", groupId).getResultList();
		long avgTime = (resultList.size() > 0 && resultList.get(0) != null) ? resultList.get(0) : 0;

		logger.debug("Avg time to ack="+avgTime+" for group="+groupId);

		return avgTime;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryAvgTimeToAckPerUser(long userId) {

		// Same average as queryAvgTimeToAck, restricted to alerts assigned to one user.
		Query q = em.createQuery("select minute(avg(alerthistory.timeCreated - alert.timeRaised)) from Alert alert inner join alert.history alerthistory where (alert.state=:typeack or alert.state=:typeclosed) and (alerthistory.type=:historytype or alerthistory.type=:historytypeemail) and alert.user.id=:userid");
		List<Integer> resultList = q.setParameter("typeack", AlertState.ACKNOWLEDGED).setParameter("typeclosed", AlertState.CLOSED)
		 		.setParameter("historytype", AlertHistoryType.ACKNOWLEDGED).setParameter("historytypeemail", AlertHistoryType.USER_RESPONSE_ACKNOWLEDGED)
		 		.setParameter("userid", userId).getResultList();
		long avgTime = (resultList.size() > 0 && resultList.get(0) != null) ? resultList.get(0) : 0;

		logger.debug("Avg time to ack="+avgTime+" for user="+userId);

		return avgTime;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryAvgTimeToClose(Date startDate, Date endDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}

		// Only alerts now CLOSED, averaged over their CLOSED history rows created within the
		// inclusive range.
		Query q = em.createQuery("select minute(avg(alerthistory.timeCreated - alert.timeRaised)) from Alert alert inner join alert.history alerthistory where alert.state=:typeclosed and alerthistory.type=:historytype and alerthistory.timeCreated between :s and :e");
		List<Integer> resultList = q.setParameter("typeclosed", AlertState.CLOSED).setParameter("historytype", AlertHistoryType.CLOSED)
		 		.setParameter("s", startDate, TemporalType.TIMESTAMP).setParameter("e", endDate, TemporalType.TIMESTAMP)
		 		.getResultList();
		long avgTime = (resultList.size() > 0 && resultList.get(0) != null) ? resultList.get(0) : 0;

		logger.debug("Avg time to close="+avgTime);

		return avgTime;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryAvgTimeToClosePerGroup(long groupId, Date startDate, Date endDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}

		// Same close-time average, restricted to one group; 0 when nothing matches.
		Query q = em.createQuery("select minute(avg(alerthistory.timeCreated - alert.timeRaised)) from Alert alert inner join alert.history alerthistory where alert.state=:typeclosed and alerthistory.type=:historytype and alerthistory.timeCreated between :s and :e and alert.group.id=:groupid");
		List<Integer> resultList = q.setParameter("typeclosed", AlertState.CLOSED).setParameter("historytype", AlertHistoryType.CLOSED)
		 		.setParameter("s", startDate, TemporalType.TIMESTAMP).setParameter("e", endDate, TemporalType.TIMESTAMP)
		 		.setParameter("groupid", groupId).getResultList();
		long avgTime = (resultList.size() > 0 && resultList.get(0) != null) ? resultList.get(0) : 0;

		logger.debug("Avg time to close="+avgTime+" for group="+groupId);

		return avgTime;
	}


	@Override
	@Transactional(readOnly=true)
	public long queryAvgTimeToClosePerUser(long userId, Date startDate, Date endDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}

		Query q = em.createQuery("select minute(avg(alerthistory.timeCreated - alert.timeRaised)) from Alert alert inner join alert.history alerthistory where alert.state=:typeclosed and alerthistory.type=:historytype and alerthistory.timeCreated between :s and :e and alert.user.id=:userid");
		List<Integer> resultList = q.setParameter("typeclosed", AlertState.CLOSED).setParameter("historytype", AlertHistoryType.CLOSED)
		 		.setParameter("s", startDate, TemporalType.TIMESTAMP).setParameter("e", endDate, TemporalType.TIMESTAMP)
		 		.setParameter("userid", userId).getResultList();
		long avgTime = (resultList.size() > 0 && resultList.get(0) != null) ? resultList.get(0) : 0;

		logger.debug("Avg time to close="+avgTime+" for user="+userId);

		return avgTime;
	}


	@Override
	public Map<Long,Long> queryTopClosers(Date startDate, Date endDate) {
		// Most distinct closed alerts first; at most three users.
		return queryClosers(startDate, endDate, "DESC");
	}


	@Override
	public Map<Long,Long> queryWorstClosers(Date startDate, Date endDate) {
		// Fewest distinct closed alerts first; at most three users.
		return queryClosers(startDate, endDate, "ASC");
	}


	@SuppressWarnings("unchecked")
	@Transactional(readOnly=true)
	protected Map<Long,Long> queryClosers(Date startDate, Date endDate, String orderBy) {
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}
		if (!StringUtils.hasText(orderBy)) {
			throw new IllegalArgumentException("Specify order e.g. ASC or DESC");
		}

		// orderBy is appended as text after the count expression, so it must be a JPQL direction
		// such as ASC or DESC. Rows hold a user id and that user's count of distinct closed
		// alerts, taken only from history entries with a user id above 0, and the ordering decides
		// which three users setMaxResults keeps.
		Query q = em.createQuery("select alerthistory.user.id, count (distinct alert.id) from Alert alert inner join alert.history alerthistory where alert.state=:type and alerthistory.type=:historytype and alerthistory.timeCreated between :s and :e and alerthistory.user.id > 0 group by alerthistory.user.id order by count (distinct alert.id) "+orderBy);
		q.setMaxResults(3);
		List<Object[]> resultList = q.setParameter("type", AlertState.CLOSED).setParameter("historytype", AlertHistoryType.CLOSED)
		 		.setParameter("s", startDate, TemporalType.TIMESTAMP).setParameter("e", endDate, TemporalType.TIMESTAMP)
		 		.getResultList();

		// A HashMap keeps no iteration order, so the up to three users come back without their
		// rank; an empty result gives an empty map. Values go through toString() so the parse
		// works for whatever numeric type the provider returns.
		Map<Long,Long> closerResults = new HashMap<>();
		if (resultList != null) {
			for (Object[] result : resultList) {
				logger.debug("userid="+result[0]+" alertcount="+result[1]);
				closerResults.put(Long.valueOf(result[0].toString()), Long.valueOf(result[1].toString()));
			}
		}

		return closerResults;
	}


	@Override
	public Map<Long,Long> queryTopClosersByAvgTimeToResolve(Date startDate, Date endDate) {
		// Returns up to three users, chosen by the ASC ranking described in
		// queryClosersByAvgTimeToResolve.
		return queryClosersByAvgTimeToResolve(startDate, endDate, "ASC");
	}


	@Override
	public Map<Long,Long> queryWorstClosersByAvgTimeToResolve(Date startDate, Date endDate) {
		return queryClosersByAvgTimeToResolve(startDate, endDate, "DESC");
	}


	@SuppressWarnings("unchecked")
	@Transactional(readOnly=true)
	protected Map<Long,Long> queryClosersByAvgTimeToResolve(Date startDate, Date endDate, String orderBy) {
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}
		if (!StringUtils.hasText(orderBy)) {
			throw new IllegalArgumentException("Specify order e.g. ASC or DESC");
		}

		// Ranks users by their average minutes from raise to close. "ASC" puts the fastest first
		// ("Top"), "DESC" the slowest.
		Query q = em.createQuery("select alerthistory.user.id, minute(avg(alerthistory.timeCreated - alert.timeRaised)) from Alert alert inner join alert.history alerthistory where alert.state=:typeclosed and alerthistory.type=:historytype and alerthistory.timeCreated between :s and :e and alerthistory.user.id > 0 group by alerthistory.user.id order by minute(avg(alerthistory.timeCreated - alert.timeRaised)) "+orderBy);
		// The limit applies after the ordering, so only the three first-ranked users reach the
		// map.
		q.setMaxResults(3);
		List<Object[]> resultList = q.setParameter("typeclosed", AlertState.CLOSED).setParameter("historytype", AlertHistoryType.CLOSED)
				.setParameter("s", startDate, TemporalType.TIMESTAMP).setParameter("e", endDate, TemporalType.TIMESTAMP)
				.getResultList();

		// A TreeMap iterates by ascending user id, not by the time ranking the query applied, so
		// callers must rank by the times.
		Map<Long,Long> closerResults = new TreeMap<>();
		if (resultList != null) {
			for (Object[] result : resultList) {
				logger.debug("userid="+result[0]+" avgresolvetime="+result[1]);
				closerResults.put(Long.valueOf(result[0].toString()), Long.valueOf(result[1].toString()));
			}
		}

		return closerResults;
	}


	@Override
	@Transactional(readOnly=true)
	public double queryAvgNumAlertsClosedPerUser(Date startDate, Date endDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("No start date specified.");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("No end date specified.");
		}

		double count = 0L;

		// A new JdbcTemplate is built on each call from the injected DataSource. The native query
		// names tables in the public schema and compares type and state with the text 'CLOSED'.
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// The average is taken over per-user counts of distinct closed alerts whose CLOSED entry
		// falls within [startDate, endDate], counting only users with an id above 0. No such user
		// gives null, reported as 0.
		Double avg = jdbc.queryForObject("SELECT avg(counts) FROM (SELECT alerthistory.user_id, count(distinct alerts.id) as counts FROM public.alerts INNER JOIN public.alerthistory ON alerthistory.alert_id=alerts.id WHERE alerthistory.type='CLOSED' AND alerts.state='CLOSED' AND alerthistory.user_id > 0 AND alerthistory.timecreated BETWEEN ? AND ? GROUP BY alerthistory.user_id) T;", Double.class, startDate, endDate);
		// Example: three users who closed 2, 3 and 7 alerts in the range give avg 4.0.
		count = avg == null ? 0 : avg;

		return count;
	}


	@Override
	public long[] getSurroundingIds(Alert alert, AlertDetailsSearchFilter filter) {
		// Rebuilds the alert list's filters and sort as one query, then returns the ids just
		// before and after the given alert, with 0 standing for no neighbour.
		QAlert qa = QAlert.alert;
		// Joined outer, so alerts without a user stay in the text search and the sort.
		QUser qu = new QUser("alertUser");
		// after and before are strict comparisons, so an alert raised exactly at either bound is
		// excluded.
		BooleanExpression b = qa.timeRaised.after(filter.getFrom())
				.and(qa.timeRaised.before(filter.getTo()));
		if(filter.getCondition()!=null){
			// Each condition reads name=value or name!=value, and unknown names are skipped. A
			// condition without '=' splits into one element, so pairs[1] throws
			// ArrayIndexOutOfBoundsException.
			for (String s : filter.getCondition()) {
				boolean notEq = false;
				String[] pairs;
				// '!=' is tested first because such a string also contains '=': splitting
				// "state!=CLOSED" on '=' alone would give "state!" and "CLOSED".
				if (s.contains("!=")) {
					pairs = s.split("!=");
					notEq = true;
				} else {
					pairs = s.split("=");
				}

				String name = pairs[0];
				String value = pairs[1];
				if (name.equalsIgnoreCase(OBJECT)) {
					if (notEq) {
						b = b.and(qa.object.ne(value));
					} else {
						b = b.and(qa.object.eq(value));
					}
				} else if (name.equalsIgnoreCase(SEVERITY)) {
					if (notEq) {
						b = b.and(qa.severity.ne(value));
					} else {
						b = b.and(qa.severity.eq(value));
					}
				} else if (name.equalsIgnoreCase(MESSAGE)) {
					if (notEq) {
						b = b.and(qa.message.ne(value));
					} else {
						b = b.and(qa.message.eq(value));
					}
				} else if (name.equalsIgnoreCase(STATE)) {
					// valueOf needs the exact constant name; an unknown or differently cased value
					// throws IllegalArgumentException.
					if (notEq) {
						b = b.and(qa.state.ne(AlertState.valueOf(value)));
					} else {
						b = b.and(qa.state.eq(AlertState.valueOf(value)));
					}
				} else if (name.equalsIgnoreCase(USER_ID)) {
					// Long.parseLong throws NumberFormatException for a non-numeric id; the same
					// holds for the group and source ids below.
					if (notEq) {
						b = b.and(qa.user.id.ne(Long.parseLong(value)));
					} else {
						b = b.and(qa.user.id.eq(Long.parseLong(value)));
					}
				} else if (name.equalsIgnoreCase(GROUP_ID)) {
					if (notEq) {
						b = b.and(qa.group.id.ne(Long.parseLong(value)));
					} else {
						b = b.and(qa.group.id.eq(Long.parseLong(value)));
					}
				} else if (name.equalsIgnoreCase(ALERT_SOURCE_ID)) {
					if (notEq) {
						b = b.and(qa.alertSource.id
								.ne(Long.parseLong(value)));
					} else {
						b = b.and(qa.alertSource.id
								.eq(Long.parseLong(value)));
					}
				}
			}
		}

		String filterText = filter.getFilterText();
		// Blank text adds nothing. Otherwise one OR group is ANDed with the conditions, matching
		// the text case-insensitively in source name, object, severity, message, user full name or
		// group name.
		if (filterText != null && filterText.trim().length() > 0) { // free text search
			filterText = filterText.trim();
			BooleanExpression o = qa.alertSource.name.containsIgnoreCase(filterText);
			o = o.or(qa.object.containsIgnoreCase(filterText));
			o = o.or(qa.severity.containsIgnoreCase(filterText));
			o = o.or(qa.message.containsIgnoreCase(filterText));
			// State matching is case-sensitive against the constant name, and only the first state
			// whose name contains the text is added, in the enum's declaration order.
			for (AlertState s : AlertState.values()) {
				if (s.name().trim().contains(filterText)) {
					o = o.or(qa.state.eq(s));
					break;
				}
			}
			o = o.or(qu.fullName.containsIgnoreCase(filterText));
			o = o.or(qa.group.name.containsIgnoreCase(filterText));
			b = b.and(o);
		}

		OrderSpecifier<?> orderSpecifier;

		// sortColumn must be non-null because equalsIgnoreCase is called on it; an unrecognised
		// column falls back to timeRaised.
		String sortColumn = filter.getSortColumn();
		if (sortColumn.equalsIgnoreCase(OBJECT)) {
			if (filter.isSortAscending()) {
				orderSpecifier = qa.object.asc();
			} else {
				orderSpecifier = qa.object.desc();
			}
		} else if (sortColumn.equalsIgnoreCase(SEVERITY)) {
			if (filter.isSortAscending()) {
				orderSpecifier = qa.severity.asc();
			} else {
				orderSpecifier = qa.severity.desc();
			}
		} else if (sortColumn.equalsIgnoreCase(MESSAGE)) {
			if (filter.isSortAscending()) {
				orderSpecifier = qa.message.asc();
			} else {
				orderSpecifier = qa.message.desc();
			}
		} else if (sortColumn.equalsIgnoreCase(ALERT_SOURCE_NAME)) {
			if (filter.isSortAscending()) {
				orderSpecifier = qa.alertSource.name.asc();
			} else {
				orderSpecifier = qa.alertSource.name.desc();
			}
		} else if (sortColumn.equalsIgnoreCase(USER_FULLNAME)) {
			if (filter.isSortAscending()) {
				orderSpecifier = qu.fullName.asc();
			} else {
				orderSpecifier = qu.fullName.desc();
			}
		} else if (sortColumn.equalsIgnoreCase(GROUP_NAME)) {
			if (filter.isSortAscending()) {
				orderSpecifier = qa.group.name.asc();
			} else {
				orderSpecifier = qa.group.name.desc();
			}
		} else if (sortColumn.equalsIgnoreCase(STATE)) {
			if (filter.isSortAscending()) {
				orderSpecifier = qa.state.asc();
			} else {
				orderSpecifier = qa.state.desc();
			}
		} else {
			if (filter.isSortAscending()) {
				orderSpecifier = qa.timeRaised.asc();
			} else {
				orderSpecifier = qa.timeRaised.desc();
			}
		}

		// Every matching id is loaded in sort order, so the neighbour search walks the whole
		// filtered result.
		JPAQuery query = new JPAQuery(em).from(new EntityPath[]{qa}).leftJoin(qa.user, qu).where(b).orderBy(orderSpecifier);
		List<Long> ids = query.list(qa.id);

		Long prevId = null;
		Long nextId = null;
		// getId() is unboxed here, so the alert must already have an id.
		long alertId = alert.getId();
		int c = ids.size();
		for (int i = 0; i < c; i++) {
			if (alertId == ids.get(i)) {
				// The first and last positions get 0 for the missing side. If the alert is not in
				// the list, both stay null and become 0 on return, the same as having no
				// neighbours.
				if (i == 0) {
					prevId = 0L;
				} else {
					prevId = ids.get(i-1);
				}
				if (i == c-1) {
					nextId = 0L;
				} else {
					nextId = ids.get(i+1);
				}
				break;
			}
		}

		return new long[] {prevId == null ? 0 : prevId, nextId == null ? 0 : nextId};
	}


	@Override
	@Transactional(readOnly=true)
	public double queryAvgClosedAlertsPerGroup(long numClosedAlerts, long groupId) {
		Group group = groupLogic.getGroup(groupId);
		if (group == null)
			throw new IllegalArgumentException("no group associated with groupId="+groupId);

		long grpUserCount = group.getUsers().size();
		// The division is done in long arithmetic before converting: 7 closed alerts over 2 users
		// gives 7 / 2 = 3, returned as 3.0. A group with no users returns 0, and an unknown group
		// id has already thrown.
		double avg = (grpUserCount == 0) ? 0 : new Long(numClosedAlerts / grpUserCount).doubleValue();
		logger.debug("Group "+groupId+" on average closed "+avg+" alerts.");
		return avg;
	}

}
