/*
 * Stores group schedules and their rules, and expands the rules into calendar entries that say who
 * is on call and when. A rule is SINGLE (one fixed interval), DAY, WEEK or MONTH (recurring from a
 * computation start), or EXCEPTION (a cut-out linked to a recurring rule through relatedRuleId).
 * Create and update validate the input and normalize the configuration. For a recurring rule they
 * then expand it once, so a rule with no occurrence is rejected before it is saved. Editing or
 * deleting a single occurrence saves an EXCEPTION rule over it, and computeOnCallForRecurringRule
 * later splits generated entries around those exceptions. Calendar and on-call queries load the
 * rules near an interval, group the exceptions by parent rule, expand each rule, then sort or
 * merge the entries.
 */
package com.telletix.oncall.logic.impl;

import com.google.common.collect.Lists;
import com.mysema.query.BooleanBuilder;
import com.mysema.query.types.Predicate;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.GroupScheduleRule;
import com.telletix.oncall.db.entity.GroupScheduleRuleType;
import com.telletix.oncall.db.entity.QGroupSchedule;
import com.telletix.oncall.db.entity.QGroupScheduleRule;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.xml.DaySelector;
import com.telletix.oncall.db.entity.xml.GroupScheduleRuleConfig;
import com.telletix.oncall.db.entity.xml.WeekDay;
import com.telletix.oncall.db.repository.GroupScheduleRepository;
import com.telletix.oncall.db.repository.GroupScheduleRuleRepository;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.GroupScheduleLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.entities.CalendarEntry;
import com.telletix.oncall.logic.internal.GroupScheduleInternalLogic;
import com.telletix.oncall.logic.utils.LogicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalTime;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Implementation of GroupScheduleLogic.
 * 
 */
@Service
public class GroupScheduleLogicImpl implements GroupScheduleLogic, GroupScheduleInternalLogic {

	private static final Logger logger = LoggerFactory.getLogger(GroupScheduleLogicImpl.class);
	/**
	 * Used as the validity end of any rule whose end date is null, so open-ended rules can still
	 * be built into a finite Joda Interval.
	 */
	private static final DateTime INFINITY_DATE = new DateTime(10001, 1, 1, 0, 0);
	/**
	 * 25 hours in milliseconds; getActiveRulesInterval widens its search window by this much on
	 * both sides.
	 */
	private static final Duration MAXIMAL_OCCURRENCE_DURATION = new Duration(25 * 60 * 60 * 1000);
	/**
	 * How many days ahead getOnCallForGroupSchedule searches for the next on-call entry when
	 * nobody is on call at the requested time.
	 */
	private static final int NO_ONCALL_NEXT_CHECK_DAYS = 7;
	@Autowired
	private UserLogic userLogic;
	@Autowired
	private GroupScheduleRepository grpSchedRepo;
	@Autowired
	private GroupScheduleRuleRepository grpSchedRuleRepo;
	@Autowired
	private GroupLogic groupLogic;
	/**
	 * Used directly for the bulk JPQL deletes and the id queries that bypass the repositories.
	 */
	@PersistenceContext
	private EntityManager em;

	/*
	 * Common
	 */
	@Override
	@Transactional(readOnly = true)
	public GroupSchedule getGroupSchedule(long grpScheduleId) {
		// Returns whatever findOne gives, which is null when no schedule has this id; the deleted
		// flag is not checked here.
		GroupSchedule grpSchedule = grpSchedRepo.findOne(grpScheduleId);
		return grpSchedule;
	}

	@Override
	@Transactional(readOnly = true)
	public Page<GroupSchedule> listPageWithFilter(String filterValue, Pageable pageable) {
		// An empty or whitespace-only filter returns an unfiltered page; unlike listAll, neither
		// branch excludes deleted schedules.
		if (!StringUtils.hasText(filterValue)) {
			return grpSchedRepo.findAll(pageable);
		}

		// Case-insensitive substring match: both sides are lowercased, so "Ops" becomes the
		// pattern "%ops%". Any % or _ in the filter acts as a LIKE wildcard.
		final Predicate predicate = QGroupSchedule.groupSchedule.name.lower().like("%" + filterValue.toLowerCase() + "%");
		return grpSchedRepo.findAll(predicate, pageable);
	}

	@Override
	@Transactional(readOnly = true)
	public List<GroupSchedule> listAll() {
		// Only schedules whose deleted flag is false are returned.
		return Lists.newArrayList(grpSchedRepo.findAll(QGroupSchedule.groupSchedule.deleted.eq(false)));
	}

	/*
	 * CRUD GroupSchedule
	 */
	@Override
	@Transactional(readOnly = true)
	public GroupScheduleRule getScheduleRule(long ruleId) {
		GroupScheduleRule rule = grpSchedRuleRepo.findOne(ruleId);
		// Exception rules are internal cut-outs of recurring rules, so this returns null for them
		// exactly as it does for an unknown id.
		if ((rule != null) && (rule.getType() == GroupScheduleRuleType.EXCEPTION)) {
			return null;
		}
		return rule;
	}

	@Override
	@Transactional
	public GroupSchedule createGroupSchedule(final long groupId, final GroupSchedule grpSchedule) throws LogicException {
		if (grpSchedule == null) {
			throw new IllegalArgumentException("null value specified");
		}
		if (!StringUtils.hasText(grpSchedule.getName())) {
			throw new IllegalArgumentException("group schedule name is null");
		}

		// The target group must exist before the schedule is attached to it; otherwise
		// ENTITY_NOT_FOUND is thrown with the group id.
		Group group = groupLogic.getGroup(groupId);
		if (group == null) {
			throw new LogicException("Group with ID=" + groupId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, Group.class.getSimpleName(), groupId);
		}
		// Resets any caller-supplied id so the save creates a new schedule instead of keeping that
		// id.
		grpSchedule.setId(0);
		grpSchedule.setGroup(group);

		// Must run after setGroup, because the check reads the group id from the schedule.
		checkAccessRightsToGroupSchedule(grpSchedule);

		GroupSchedule res = grpSchedRepo.saveAndFlush(grpSchedule);
		return res;
	}

	@Override
	@Transactional
	public GroupSchedule updateGroupSchedule(final long grpScheduleId, final GroupSchedule grpSchedule)
			throws LogicException {
		if (grpSchedule == null) {
			throw new IllegalArgumentException("null value specified");
		}

		GroupSchedule dbGrpSchedule = grpSchedRepo.findOne(grpScheduleId);
		if (dbGrpSchedule == null) {
			throw new LogicException("GroupSchedule with ID=" + grpScheduleId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, GroupSchedule.class.getSimpleName(), grpScheduleId);
		}

		// Access is checked against the stored schedule's group, not against anything in the
		// request body.
		checkAccessRightsToGroupSchedule(dbGrpSchedule);

		// Only name and description are copied; the group and every other field of the argument
		// are ignored.
		dbGrpSchedule.setName(grpSchedule.getName());
		dbGrpSchedule.setDescription(grpSchedule.getDescription());
		dbGrpSchedule = grpSchedRepo.saveAndFlush(dbGrpSchedule);
		return dbGrpSchedule;
	}

	/**
	 * Passes when no user is logged on or when the user is a global admin. Otherwise the user must
	 * be an admin of the schedule's group, matched through a Group built only from that group id;
	 * failing this throws Spring's AccessDeniedException.
	 */
	private void checkAccessRightsToGroupSchedule(final GroupSchedule grpSchedule) {
		User loggedInUser = userLogic.getLoggedOnUser();
		if (loggedInUser == null) {
			return;
		}

		if (loggedInUser.isAdmin()) {
			return;
		}

		if (!loggedInUser.isAdminOfGroup(new Group(grpSchedule.readGroupId()))) {
			throw new AccessDeniedException("Access is denied");
		}
	}

	@Override
	@Transactional
	public void deleteGroupSchedule(long grpScheduleId) throws LogicException {
		GroupSchedule grpSchedule = grpSchedRepo.findOne(grpScheduleId);
		if (grpSchedule == null) {
			throw new LogicException("GroupSchedule with ID=" + grpScheduleId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, GroupSchedule.class.getSimpleName(), grpScheduleId);
		}

		checkAccessRightsToGroupSchedule(grpSchedule);

		// All rules of the schedule, exception rules included, are removed with one bulk JPQL
		// delete before the schedule itself, so no rule is left pointing through groupSchedule at
		// a removed schedule.
		em.createQuery("delete GroupScheduleRule x where x.groupSchedule.id=:id")
		.setParameter("id", grpScheduleId).executeUpdate();
		grpSchedRepo.delete(grpScheduleId);
		grpSchedRepo.flush();
	}

	/*
	 * CRUD Schedule rules
	 */
	@Override
	@Transactional
	public GroupScheduleRule createScheduleRule(final long grpScheduleId, final GroupScheduleRule rule)
			throws LogicException {
		// The current time is taken once here and passed down, so every default derived from "now"
		// inside the call uses the same instant.
		return createScheduleRuleImpl(grpScheduleId, rule, (new DateTime()).toDate());
	}

	/**
	 * Validation runs in a fixed order: rule, timezone text, type (which may not be EXCEPTION),
	 * user reference, schedule existence, access, user existence, then timezone parsing. The first
	 * failure wins. Argument errors throw IllegalArgumentException and missing entities throw
	 * LogicException.
	 */
	private GroupScheduleRule createScheduleRuleImpl(final long grpScheduleId,
			GroupScheduleRule rule, final Date now) throws LogicException {
		if (rule == null) {
			throw new IllegalArgumentException("null rule specified");
		}

		if (!StringUtils.hasText(rule.getTimezone())) {
			throw new IllegalArgumentException("timezone is required");
		}

		if (rule.getType() == null) {
			throw new IllegalArgumentException("type cannot be null");
		}

		if (rule.getType() == GroupScheduleRuleType.EXCEPTION) {
			throw new IllegalArgumentException("invalid type");
		}

		if (rule.getUser() == null) {
			throw new IllegalArgumentException("user cannot be null");
		}

		GroupSchedule grpSchedule = grpSchedRepo.findOne(grpScheduleId);
		if (grpSchedule == null) {
			throw new LogicException("GroupSchedule with ID=" + grpScheduleId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, GroupSchedule.class.getSimpleName(), grpScheduleId);
		}

		checkAccessRightsToGroupSchedule(grpSchedule);

		// Check if the user exists
		long userId = rule.getUser().getId();
		// Only the id of the supplied user is used; the user is reloaded, and a missing or deleted
		// user is rejected.
		User user = userLogic.getUser(userId);
		if ((user == null) || user.isDeleted()) {
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);
		}

		// parseTimeZoneId returns null for an identifier it cannot resolve, which is turned into
		// an argument error here.
		DateTimeZone tz = LogicUtils.parseTimeZoneId(rule.getTimezone());
		if (tz == null) {
			throw new IllegalArgumentException("Illegal timezone identifier: " + rule.getTimezone());
		}

		// Check the rule data a bit
		rule.setId(0);
		rule.setGroupSchedule(grpSchedule);
		rule.setRelatedRuleId(null);
		rule.setUser(user);

		boolean isRecurring = (rule.getType() != GroupScheduleRuleType.SINGLE);

		GroupScheduleRuleConfig config = rule.getConfiguration();

		if (rule.getType() != GroupScheduleRuleType.SINGLE) {
			// Check recurring config
			if (config == null) {
				throw new IllegalArgumentException("Configuration is required");
			}
			if (config.getInterval() == null) {
				throw new IllegalArgumentException("config.interval is required");
			}
			int interval = config.getInterval();
			boolean dayRule = rule.getType() == GroupScheduleRuleType.DAY;
			// Allowed interval is 0 to 1000, and 0 only for DAY rules, where computeOnCallDayImpl
			// reads it as Monday through Friday. A WEEK rule with interval 0 or any rule with 1001
			// is rejected.
			if ((interval < 0) || (interval > 1000) || ((interval == 0) && (!dayRule))) {
				throw new IllegalArgumentException("config.interval is invalid");
			}
			// Recurring rules may be open-ended (infiniteEndAllowed true). The validated begin
			// also becomes the computation start when none is given; the start anchors all repeat
			// counting.
			Date originalValidityBegin = preprocessValidityIntervalForRule(rule, now, tz, false, true);
			if (config.getComputationStart() == null) {
				config.setComputationStart(originalValidityBegin);
			}
			// Both times must parse as ISO times of day and are stored back in the fixed
			// HH:mm:ss.SSS form, so "08:00" is stored as "08:00:00.000".
			LocalTime fromTime = parseTimeOfDay(config.getFromTime());
			LocalTime toTime = parseTimeOfDay(config.getToTime());
			config.setFromTime(fromTime.toString(timeOfdayFormatter));
			config.setToTime(toTime.toString(timeOfdayFormatter));
			if (logger.isTraceEnabled()) {
				logger.trace("   config.computationStart: {}", config.getComputationStart());
				logger.trace("   config.interval: {}", config.getInterval());
				logger.trace("   config.fromTime: {} = {}", config.getFromTime(), fromTime);
				logger.trace("   config.toTime: {} = {}", config.getToTime(), toTime);
				logger.trace("   config.weekdays: {}", config.getWeekDays());
				logger.trace("   config.dayIndex: {}", config.getDayIndex());
				logger.trace("   config.daySelector: {}", config.getDaySelector());
			}
		}

		// Each type clears the configuration fields that the other types use, so stale values from
		// the request never reach the database.
		switch (rule.getType()) {
		case SINGLE:
			// SINGLE needs both begin and end (no open end) and always gets a fresh empty
			// configuration.
			preprocessValidityIntervalForRule(rule, now, tz, false, false);
			config = new GroupScheduleRuleConfig();
			rule.setConfiguration(config);
			break;
		case DAY:
			config.setDayIndex(null);
			config.setDaySelector(null);
			config.getWeekDays().clear();
			rule.setConfiguration(config);
			break;
		case WEEK:
			// A weekly rule needs at least one weekday, since the week expansion starts from the
			// first selected day.
			if (config.getWeekDays().isEmpty()) {
				throw new IllegalArgumentException("weekDays is required");
			}
			config.setDayIndex(null);
			config.setDaySelector(null);
			rule.setConfiguration(config);
			break;
		case MONTH:
			if (config.getDayIndex() == null) {
				throw new IllegalArgumentException("dayIndex is required");
			}
			int dayIndex = config.getDayIndex();
			if (config.getDaySelector() == null) {
				// Without a selector, dayIndex is a day of the month from 1 to 31, clamped to the
				// month length during expansion.
				if ((dayIndex < 1) || (dayIndex > 31)) {
					throw new IllegalArgumentException("dayIndex is invalid");
				}
			} else {
				// With a selector, dayIndex is the 1st to 4th matching day, or -1 for the last
				// matching day of the month.
				if (((dayIndex < 1) || (dayIndex > 4)) && (dayIndex != -1)) {
					throw new IllegalArgumentException("dayIndex is invalid");
				}
			}
			config.getWeekDays().clear();
			rule.setConfiguration(config);
			break;
		default:
			throw new UnsupportedOperationException("Not supported yet.");
		}

		if (isRecurring) {
			// Trial expansion over the whole validity with no exceptions and onlyFirst true, so it
			// stops at the first hit and nothing is saved. Example: a DAY rule 09:00–17:00 valid
			// only from 18:00 to 20:00 of one day yields nothing, and the rule is rejected.
			Interval interval = new Interval(
					rule.getBeginDate().getTime(),
					(rule.getEndDate() == null) ? INFINITY_DATE.getMillis() : rule.getEndDate().getTime(),
					tz);

			// Try to create occurrences, it wont persist them
			List<CalendarEntry> occurrences = computeOnCallForRecurringRule(rule, interval, null, true);
			if (occurrences.isEmpty()) {
				throw new LogicException("Rule has no occurrences.",
						LogicExceptionCause.GRPSCHEDRULE_NO_OCCURRENCES);
			}
		}

		// The rule is saved only after it has passed validation and the occurrence check.
		rule = grpSchedRuleRepo.saveAndFlush(rule);
		return rule;
	}

	@Override
	@Transactional
	public GroupScheduleRule updateScheduleRule(final long ruleId, final GroupScheduleRule rule)
			throws LogicException {
		if (rule == null) {
			throw new IllegalArgumentException("null rule specified");
		}

		if (rule.getType() == GroupScheduleRuleType.EXCEPTION) {
			throw new IllegalArgumentException("Invalid type");
		}

		GroupScheduleRule dbRule = grpSchedRuleRepo.findOne(ruleId);
		// Exception rules cannot be edited through this method; they are reported as not found.
		if ((dbRule == null) || (dbRule.getType() == GroupScheduleRuleType.EXCEPTION)) {
			throw new LogicException("GroupScheduleRule with ID=" + ruleId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, GroupScheduleRule.class.getSimpleName(), ruleId);
		}

		// Access is checked against the schedule the rule currently belongs to.
		checkAccessRightsToGroupSchedule(dbRule.getGroupSchedule());

		// Check if the group-schedule is changing
		long oldGroupScheduleId = dbRule.readGroupScheduleId();
		// A body without a schedule keeps the current one. A different schedule id turns the
		// update into delete-then-create: the old rule and its exceptions are removed, and the new
		// rule gets a new id. It is built only from the body, since the merging below does not run
		// on this path.
		long newGroupScheduleId = (rule.getGroupSchedule() != null) ? rule.readGroupScheduleId() : oldGroupScheduleId;
		if (oldGroupScheduleId != newGroupScheduleId) {

			GroupSchedule newGroupSchedule = grpSchedRepo.findOne(newGroupScheduleId);
			if (newGroupSchedule == null) {
				throw new LogicException("GroupSchedule with ID=" + newGroupScheduleId + " not found.",
						LogicExceptionCause.ENTITY_NOT_FOUND, GroupSchedule.class.getSimpleName(), newGroupScheduleId);
			}

			// Delete old rule, create a new rule
			deleteScheduleRule(ruleId);
			// createScheduleRule validates everything again and checks access to the target
			// schedule.
			GroupScheduleRule newRule = createScheduleRule(newGroupScheduleId, rule);
			return newRule;
		}

		// Brand new data to be copied
		rule.setRelatedRuleId(null);
		// Reattaches the body to the stored schedule so the later schedule reads and the trial
		// expansion use the real entity.
		rule.setGroupSchedule(dbRule.getGroupSchedule());

		// Saved data
		Date now = (new DateTime()).toDate();
		Date oldValidityBegin = dbRule.getBeginDate();
		Date oldValidityEnd = dbRule.getEndDate();

		// Detect changes
		boolean timeDataEntered = false;
		if (rule.getType() == null) {
			rule.setType(dbRule.getType());
		}
		if (rule.getUser() == null) {
			rule.setUser(dbRule.getUser());
		}
		// Validity is taken from the stored rule only when timezone, begin and end are all absent.
		// If any one of them is supplied, the body's values are used as they are, and a missing
		// begin then fails validation.
		if ((rule.getTimezone() == null) && (rule.getBeginDate() == null) && (rule.getEndDate() == null)) {
			rule.setTimezone(dbRule.getTimezone());
			rule.setBeginDate(oldValidityBegin);
			rule.setEndDate(oldValidityEnd);

		} else {
			timeDataEntered = true;
		}
		// Fields missing from the body (type, user, configuration) fall back to the stored rule's
		// values before change detection.
		if (rule.getConfiguration() == null) {
			rule.setConfiguration(dbRule.getConfiguration());
		}

		// allDay is set on the loaded entity at once and is not part of the change flags below.
		dbRule.setAllDay(rule.isAllDay());

		DateTimeZone tz = LogicUtils.parseTimeZoneId(rule.getTimezone());
		if (tz == null) {
			throw new IllegalArgumentException("Illegal timezone identifier: " + rule.getTimezone());
		}

		boolean typeChanged = false;
		boolean userChanged = false;
		boolean timeDataChanged = false;
		boolean configChanged = false;

		GroupScheduleRuleType oldType = dbRule.getType();
		long oldUserId = dbRule.readUserId();
		GroupScheduleRuleType newType = rule.getType();
		long newUserId = rule.readUserId();
		User newUser = null;

		// A changed user id must refer to an existing, non-deleted user; otherwise the stored user
		// entity is kept on the body.
		if (oldUserId != newUserId) {
			// userChanged
			newUser = userLogic.getUser(newUserId);
			if ((newUser == null) || newUser.isDeleted()) {
				throw new LogicException("User with ID=" + newUserId + " not found.",
						LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), newUserId);
			}
			rule.setUser(newUser);
			userChanged = true;
		} else {
			rule.setUser(dbRule.getUser());
		}

		if (!oldType.equals(newType)) {
			typeChanged = true;
		}

		// Recurring means any type other than SINGLE; exception rules never reach this point.
		boolean oldIsRecurring = (oldType != GroupScheduleRuleType.SINGLE);
		boolean isRecurring = (newType != GroupScheduleRuleType.SINGLE);

		GroupScheduleRuleConfig oldConfig = dbRule.getConfiguration();
		GroupScheduleRuleConfig config = rule.getConfiguration();

		if (isRecurring) {
			// Check recurring config
			if (timeDataEntered) {
				Date originalValidityBegin = preprocessValidityIntervalForRule(rule, now, tz, false, true);
				if (config.getComputationStart() == null) {
					config.setComputationStart(originalValidityBegin);
				}
			} else {
				if (config.getComputationStart() == null) {
					config.setComputationStart(oldConfig.getComputationStart());
				}
			}

			if (config.getComputationStart() == null) {
				throw new IllegalArgumentException("config.computationStart is required");
			}
			if (config.getInterval() == null) {
				throw new IllegalArgumentException("config.interval is required");
			}
			int interval = config.getInterval();
			boolean dayRule = rule.getType() == GroupScheduleRuleType.DAY;
			if ((interval < 0) || (interval > 1000) || ((interval == 0) && (!dayRule))) {
				throw new IllegalArgumentException("config.interval is invalid");
			}

			LocalTime fromTime = parseTimeOfDay(config.getFromTime());
			LocalTime toTime = parseTimeOfDay(config.getToTime());

			LocalTime oldFromTime = null;
			LocalTime oldToTime = null;

			// For a rule that was already recurring, a config change means a different computation
			// start, from/to time or interval. A SINGLE rule becoming recurring always counts as a
			// config change.
			if (oldIsRecurring) {
				oldFromTime = parseTimeOfDay(oldConfig.getFromTime());
				oldToTime = parseTimeOfDay(oldConfig.getToTime());

				if (config.getComputationStart().compareTo(oldConfig.getComputationStart()) != 0) {
					configChanged = true;
				}
				if ((!fromTime.equals(oldFromTime)) || (!toTime.equals(oldToTime))) {
					configChanged = true;
				}
				if (interval != oldConfig.getInterval()) {
					configChanged = true;
				}
			} else {
				configChanged = true;
			}

			// Times are written back in the normalized format after the comparison with the old
			// times.
			config.setFromTime(fromTime.toString(timeOfdayFormatter));
			config.setToTime(toTime.toString(timeOfdayFormatter));

			if (logger.isTraceEnabled()) {
				logger.trace("   config.computationStart: {}", config.getComputationStart());
				logger.trace("   config.interval: {}", config.getInterval());
				logger.trace("   config.fromTime: {} = {}", config.getFromTime(), fromTime);
				logger.trace("   config.toTime: {} = {}", config.getToTime(), toTime);
				logger.trace("   config.weekdays: {}", config.getWeekDays());
				logger.trace("   config.dayIndex: {}", config.getDayIndex());
				logger.trace("   config.daySelector: {}", config.getDaySelector());
			}
		}

		switch (newType) {
		case SINGLE:
			// A rule becoming SINGLE, or getting new time data, needs a closed validity; a
			// recurring rule may have had a null end.
			if (timeDataEntered || oldIsRecurring) {
				preprocessValidityIntervalForRule(rule, now, tz, false, false);
			}
			rule.setConfiguration(new GroupScheduleRuleConfig());
			break;
		case DAY:
			config.setDayIndex(null);
			config.setDaySelector(null);
			config.getWeekDays().clear();
			rule.setConfiguration(config);
			break;
		case WEEK:
			if (config.getWeekDays().isEmpty()) {
				throw new IllegalArgumentException("weekDays is required");
			}

			// Weekday lists are compared as EnumSets, so order and duplicates do not count as a
			// change. An old SINGLE rule has an empty list, so any selection differs.
			EnumSet<WeekDay> weekDaysOld = EnumSet.noneOf(WeekDay.class);
			EnumSet<WeekDay> weekDaysNew = EnumSet.noneOf(WeekDay.class);
			for (WeekDay wd : oldConfig.getWeekDays()) {
				weekDaysOld.add(wd);
			}
			for (WeekDay wd : config.getWeekDays()) {
				weekDaysNew.add(wd);
			}
			if (!weekDaysOld.equals(weekDaysNew)) {
				configChanged = true;
			}

			config.setDayIndex(null);
			config.setDaySelector(null);
			rule.setConfiguration(config);
			break;
		case MONTH:
			if (config.getDayIndex() == null) {
				throw new IllegalArgumentException("dayIndex is required");
			}
			int dayIndex = config.getDayIndex();
			DaySelector daySelector = config.getDaySelector();
			if (daySelector == null) {
				if ((dayIndex < 1) || (dayIndex > 31)) {
					throw new IllegalArgumentException("dayIndex is invalid");
				}
			} else {
				if (((dayIndex < 1) || (dayIndex > 4)) && (dayIndex != -1)) {
					throw new IllegalArgumentException("dayIndex is invalid");
				}
			}

			// The selector is compared by enum identity, with null (plain day of month) being a
			// distinct value.
			if (daySelector == null) {
				if (oldConfig.getDaySelector() != null) {
					configChanged = true;
				}
			} else {
				if (oldConfig.getDaySelector() != daySelector) {
					configChanged = true;
				}
			}
			// A missing old dayIndex, such as on a rule that was previously DAY or WEEK, always
			// counts as a change.
			if ((oldConfig.getDayIndex() == null) || (dayIndex != oldConfig.getDayIndex())) {
				configChanged = true;
			}

			config.getWeekDays().clear();
			rule.setConfiguration(config);
			break;
		default:
			throw new UnsupportedOperationException("Not supported yet: " + rule.getType());
		}

		// Detect if valitidy changed
		if (!dbRule.getTimezone().equals(rule.getTimezone())) {
			timeDataChanged = true;
		}
		if (oldValidityEnd == null) {
			// Old validity END was null (infinity)
			// (1) If new END is NULL too, no change
			// (2) If new END is not null => changed
			if (rule.getEndDate() != null) {
				timeDataChanged = true;
			}
		} else {
			// Old validity END wasn't null
			if ((rule.getEndDate() == null) || (oldValidityEnd.compareTo(rule.getEndDate()) != 0)) {
				timeDataChanged = true;
			}
		}
		if (oldValidityBegin.compareTo(rule.getBeginDate()) != 0) {
			timeDataChanged = true;
		}

		if (logger.isTraceEnabled()) {
			logger.info("typeChanged: {}, userChanged: {}, timeDataChanged: {}, configChanged: {}",
					new Object[]{typeChanged, userChanged, timeDataChanged, configChanged});
		}

		// When no flag is set nothing else is written and the loaded entity is returned.
		if (!(typeChanged || userChanged || timeDataChanged || configChanged)) {
			logger.trace("Nothing changed.");
			return dbRule;
		}

		// Same trial expansion as on create. It ignores the rule's existing exceptions, so a rule
		// whose only occurrences are cut out by exceptions still passes.
		if (isRecurring) {
			Interval interval = new Interval(
					rule.getBeginDate().getTime(),
					(rule.getEndDate() == null) ? INFINITY_DATE.getMillis() : rule.getEndDate().getTime(),
					tz);

			// Try to create recurring occurrences, it wont persist them
			List<CalendarEntry> occurrences = computeOnCallForRecurringRule(rule, interval, null, true);
			if (occurrences.isEmpty()) {
				throw new LogicException("Rule has no occurrences.",
						LogicExceptionCause.GRPSCHEDRULE_NO_OCCURRENCES);
			}
		}

		// Only the parts whose flag is set are copied; the configuration is copied every time,
		// since it was normalized above.
		if (userChanged) {
			dbRule.setUser(newUser);
		}
		if (typeChanged) {
			dbRule.setType(newType);
		}
		if (timeDataChanged) {
			dbRule.setTimezone(rule.getTimezone());
			dbRule.setBeginDate(rule.getBeginDate());
			dbRule.setEndDate(rule.getEndDate());
		}
		dbRule.setConfiguration(rule.getConfiguration());

		// Exceptions cut out occurrences computed from the old settings, so they are dropped when
		// type, config or validity changes. A change of user alone keeps them, because the
		// occurrence times stay the same.
		if (oldIsRecurring) {
			if (typeChanged || configChanged || timeDataChanged) {
				removeAllExceptionRules(ruleId);
			}
		}

		dbRule = grpSchedRuleRepo.saveAndFlush(dbRule);
		return dbRule;
	}

	@Override
	@Transactional
	public void deleteScheduleRule(long ruleId) throws LogicException {
		GroupScheduleRule rule = grpSchedRuleRepo.findOne(ruleId);
		// Exception rules cannot be deleted directly; they are reported as not found.
		if ((rule == null) || (rule.getType() == GroupScheduleRuleType.EXCEPTION)) {
			throw new LogicException("GroupScheduleRule with ID=" + ruleId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, GroupScheduleRule.class.getSimpleName(), ruleId);
		}

		checkAccessRightsToGroupSchedule(rule.getGroupSchedule());

		deleteScheduleRuleImpl(rule, (new DateTime()).toDate());
	}

	private void deleteScheduleRuleImpl(final GroupScheduleRule rule, final Date now) {
		long ruleId = rule.getId();
		boolean isRecurring = (rule.getType() != GroupScheduleRuleType.SINGLE);
		// A recurring rule's exception rules are bulk-deleted first, so none is left with a
		// relatedRuleId pointing to a removed rule.
		if (isRecurring) {
			removeAllExceptionRules(ruleId);
		}

		grpSchedRuleRepo.delete(rule);
	}

	private void removeAllExceptionRules(long ruleId) {
		// Deletes only EXCEPTION rows linked to this rule id, through a single JPQL bulk update.
		Query q = em.createQuery("delete GroupScheduleRule x where x.type=:type and x.relatedRuleId=:id");
		q.setParameter("type", GroupScheduleRuleType.EXCEPTION)
		.setParameter("id", ruleId)
		.executeUpdate();
	}

	@Override
	@Transactional
	public GroupScheduleRule updateScheduleRuleOccurrence(final long ruleId, final Date from, final Date to,
			final GroupScheduleRule rule) throws LogicException {
		// from equal to to is accepted; only a reversed interval is rejected.
		if (rule == null) {
			throw new IllegalArgumentException("rule cannot be null");
		}
		if ((from == null) || (to == null)) {
			throw new IllegalArgumentException("date interval cannot be null");
		}
		if (from.after(to)) {
			throw new IllegalArgumentException("invalid date interval");
		}

		if (logger.isTraceEnabled()) {
			logger.trace("updateScheduleRuleOccurrence({}, {}, {})", new Object[]{ruleId, from, to});
		}

		// Check if the rule ID exists
		DateTime now = new DateTime();
		// The body must carry a resolvable timezone even when the stored rule is SINGLE.
		DateTimeZone tz = LogicUtils.parseTimeZoneId(rule.getTimezone());
		if (tz == null) {
			throw new IllegalArgumentException("Illegal timezone identifier: " + rule.getTimezone());
		}
		// For the body, a missing begin defaults to now (autoStartNow) and an end is required. The
		// returned begin is used below to detect an unchanged occurrence.
		Date originalValidityBegin = preprocessValidityIntervalForRule(rule, now.toDate(), tz, true, false);

		GroupScheduleRule dbRule = grpSchedRuleRepo.findOne(ruleId);
		if ((dbRule == null) || (dbRule.getType() == GroupScheduleRuleType.EXCEPTION)) {
			throw new LogicException("GroupScheduleRule with ID=" + ruleId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, GroupScheduleRule.class.getSimpleName(), ruleId);
		}

		// For a single rule the occurrence is the whole rule, so the body is forced to SINGLE and
		// handed to the full update. from and to are not checked on this path.
		if (dbRule.getType() == GroupScheduleRuleType.SINGLE) {
			rule.setType(GroupScheduleRuleType.SINGLE);
			return updateScheduleRule(ruleId, rule);
		}

		checkAccessRightsToGroupSchedule(dbRule.getGroupSchedule());

		// Check if the specified interval has a corresponding generated occurrence of the rule
		Interval interval = new Interval(from.getTime(), to.getTime());
		// from and to must match, to the millisecond, an occurrence that the stored rule still
		// generates after its existing exceptions are applied.
		CalendarEntry occurrence = findRecurringRuleRealOccurrence(dbRule, interval);
		if (occurrence == null) {
			throw new LogicException("Occurrence doesn't exists for rule #" + ruleId,
					LogicExceptionCause.GRPSCHEDRULE_OCCURRENCE_NOT_FOUND);
		}

		// - Create a new single GroupScheduleRule with the new recurrence data from the rule body

		// - Create an exception GroupScheduleRule with begin,end from request time to end time
		// - Modify related rule data a bit

		// - Related rule data
		if (rule.getUser() == null) {
			rule.setUser(dbRule.getUser());
		}

		// Check if the user exists
		if (rule.readUserId() != dbRule.readUserId()) {
			long newUserId = rule.readUserId();
			User newUser = userLogic.getUser(newUserId);
			if ((newUser == null) || newUser.isDeleted()) {
				throw new LogicException("User with ID=" + newUserId + " not found.",
						LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), newUserId);
			}
			rule.setUser(newUser);
		}

		// Same user, timezone, begin and end as the matched occurrence means nothing is written,
		// and null is returned instead of a rule. allDay is not compared.
		if ((rule.readUserId() == dbRule.readUserId())
				&& (rule.getTimezone().equals(dbRule.getTimezone()))
				&& (originalValidityBegin.compareTo(occurrence.getBeginDate()) == 0)
				&& (rule.getEndDate().compareTo(occurrence.getEndDate()) == 0)) {
			logger.trace("Nothing changed.");
			return null;
		}

		// If the occurrence has already started, the cut-out begins at now, so the elapsed part
		// stays on the calendar. Example: occurrence 08:00–16:00 edited at 10:30 gives an
		// exception from 10:30 to 16:00.
		if (interval.getStart().isBefore(now)) {
			interval = interval.withStart(now);
		}
		// The occurrence is first cut out of the recurring rule, and then a new SINGLE rule with
		// the body's validity, user and allDay flag takes its place.
		createExceptionRuleForOccurrence(dbRule, interval);

		// New rule
		GroupScheduleRule newRule = new GroupScheduleRule();
		newRule.setGroupSchedule(dbRule.getGroupSchedule());
		newRule.setType(GroupScheduleRuleType.SINGLE);
		newRule.setTimezone(rule.getTimezone());
		newRule.setBeginDate(rule.getBeginDate());
		newRule.setEndDate(rule.getEndDate());
		newRule.setUser(rule.getUser());
		newRule.setAllDay(rule.isAllDay());
		newRule.setConfiguration(new GroupScheduleRuleConfig());
		newRule = grpSchedRuleRepo.saveAndFlush(newRule);
		logger.trace("New rule created: {}", newRule.getId());
		return newRule;
	}

	@Override
	@Transactional
	public void deleteScheduleRuleOccurrence(final long ruleId, final Date from, final Date to) throws LogicException {
		if ((from == null) || (to == null)) {
			throw new IllegalArgumentException("date interval cannot be null");
		}
		if (from.after(to)) {
			throw new IllegalArgumentException("invalid date interval");
		}

		if (logger.isTraceEnabled()) {
			logger.trace("deleteScheduleRuleOccurrence({}, {}, {})", new Object[]{ruleId, from, to});
		}

		// Check if the rule ID exists
		GroupScheduleRule dbRule = grpSchedRuleRepo.findOne(ruleId);
		if ((dbRule == null) || (dbRule.getType() == GroupScheduleRuleType.EXCEPTION)) {
			throw new LogicException("GroupScheduleRule with ID=" + ruleId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, GroupScheduleRule.class.getSimpleName(), ruleId);
		}

		if (dbRule.getType() == GroupScheduleRuleType.SINGLE) {
			// A single rule has exactly one occurrence, so the whole rule is deleted without
			// matching from and to.
			deleteScheduleRule(ruleId);
			return;
		}

		checkAccessRightsToGroupSchedule(dbRule.getGroupSchedule());
		DateTime now = new DateTime();

		// Check if the specified interval has a corresponding generated occurrence of the rule
		Interval interval = new Interval(from.getTime(), to.getTime());
		CalendarEntry occurrence = findRecurringRuleRealOccurrence(dbRule, interval);
		if (occurrence == null) {
			throw new LogicException("Occurrence doesn't exists for rule #" + ruleId,
					LogicExceptionCause.GRPSCHEDRULE_OCCURRENCE_NOT_FOUND);
		}

		// As with editing, only the part from now on is cut out, so the elapsed portion of a
		// running occurrence remains.
		if (interval.getStart().isBefore(now)) {
			interval = interval.withStart(now);
		}
		createExceptionRuleForOccurrence(dbRule, interval);
	}

	/**
	 * Saves an EXCEPTION rule covering the interval, with the recurring rule's schedule, timezone
	 * and user, linked back through relatedRuleId. Expansion uses that link to cut the interval
	 * out of the parent's entries, and removeAllExceptionRules uses it to delete the exception
	 * with the parent.
	 */
	public void createExceptionRuleForOccurrence(final GroupScheduleRule recurringRule, final Interval interval) {
		// Create the exception rule
		GroupScheduleRule exRule = new GroupScheduleRule();
		exRule.setGroupSchedule(recurringRule.getGroupSchedule());
		exRule.setType(GroupScheduleRuleType.EXCEPTION);
		exRule.setTimezone(recurringRule.getTimezone());
		exRule.setBeginDate(interval.getStart().toDate());
		exRule.setEndDate(interval.getEnd().toDate());
		exRule.setUser(recurringRule.getUser());
		exRule.setRelatedRuleId(recurringRule.getId());
		exRule.setConfiguration(new GroupScheduleRuleConfig());
		exRule = grpSchedRuleRepo.saveAndFlush(exRule);
		logger.trace("Exception rule created: {}", exRule.getId());
	}

	private CalendarEntry findRecurringRuleRealOccurrence(final GroupScheduleRule rule, final Interval interval) {
		// Expands the rule only over the given interval, with the exceptions overlapping it
		// applied, and returns the entry whose bounds equal the interval exactly. Entries are
		// clipped to validity and split around exceptions, so a piece must be addressed by its
		// clipped bounds.
		List<CalendarEntry> res = computeOnCallForRecurringRule(rule, interval,
				getExceptionRulesInterval(rule.getId(), interval), false);
		for (CalendarEntry e : res) {
			if ((interval.getStartMillis() == e.getBeginDate().getTime())
					&& (interval.getEndMillis() == e.getEndDate().getTime())) {
				return e;
			}
		}
		return null;
	}

	/*
	 * other get methods
	 */
	@Override
	@Transactional(readOnly = true)
	public List<CalendarEntry> getCalendarsForGroupSchedule(final long[] grpScheduleIds, final Date from, final Date to)
			throws LogicException {
		if ((from == null) || (to == null)) {
			throw new IllegalArgumentException("null dates specified");
		}

		// Every id is expanded on its own. Each schedule's entries are sorted by begin date but
		// the combined list is not re-sorted, and an unknown id aborts the whole call with
		// ENTITY_NOT_FOUND.
		if ((grpScheduleIds == null) || (grpScheduleIds.length == 0)) {
			throw new IllegalArgumentException("no GroupSchedule Ids specified");
		}

		List<CalendarEntry> result = new ArrayList<CalendarEntry>();
		for (long id : grpScheduleIds) {
			result.addAll(
					getCalendarForGroupScheduleImpl(id, new Interval(from.getTime(), to.getTime()), null, false, true));
		}
		return result;
	}

	/**
	 * grpScheduleRef, when given, receives the loaded schedule so the caller can build an empty
	 * on-call entry without loading it again. onlyFirst limits each recurring rule to its first
	 * entry. includeDisabledUsers false drops rules of disabled users, exception rules included.
	 */
	private List<CalendarEntry> getCalendarForGroupScheduleImpl(long grpScheduleId, Interval interval,
			AtomicReference<GroupSchedule> grpScheduleRef, boolean onlyFirst, boolean includeDisabledUsers)
					throws LogicException {

		logger.trace("getCalendarForGroupSchedule({}, interval={})", grpScheduleId, interval);

		GroupSchedule grpSchedule = grpSchedRepo.findOne(grpScheduleId);
		if (grpSchedule == null) {
			throw new LogicException("GroupSchedule with ID=" + grpScheduleId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, GroupSchedule.class.getSimpleName(), grpScheduleId);
		}
		if (grpScheduleRef != null) {
			grpScheduleRef.set(grpSchedule);
		}
		long groupId = grpSchedule.readGroupId();

		//Get rules
		List<GroupScheduleRule> rulesRaw = getActiveRulesInterval(grpScheduleId, interval, includeDisabledUsers);

		//Filter out rule exceptions into rule2exceptions and rules collections
		Map<Long, List<GroupScheduleRule>> rule2exceptions = new HashMap<Long, List<GroupScheduleRule>>();
		// Exception rules are grouped by the id of the recurring rule they cut; only the other
		// types are expanded directly.
		List<GroupScheduleRule> rules = new ArrayList<GroupScheduleRule>(rulesRaw.size());
		for (GroupScheduleRule rule : rulesRaw) {
			if (rule.getType() != GroupScheduleRuleType.EXCEPTION) {
				rules.add(rule);

			} else {
				List<GroupScheduleRule> exceptions = rule2exceptions.get(rule.getRelatedRuleId());
				if (exceptions == null) {
					rule2exceptions.put(rule.getRelatedRuleId(), exceptions = new ArrayList<GroupScheduleRule>());
				}
				exceptions.add(rule);
			}
		}

		//compute onCall for every rule that is interesting
		List<CalendarEntry> res = new ArrayList<CalendarEntry>();
		for (GroupScheduleRule rule : rules) {
			try {
				if (rule.getType() == GroupScheduleRuleType.SINGLE) {
					// A SINGLE rule always has an end date, because create and update require one
					// for this type.
					Interval validity = new Interval(rule.getBeginDate().getTime(), rule.getEndDate().getTime());
					if (validity.overlaps(interval)) {
						CalendarEntry entry = new CalendarEntry();
						entry.setRuleId(rule.getId());
						entry.setUserId(rule.readUserId());
						entry.setUser(rule.getUser());
						entry.setRecurring(false);
						entry.setBeginDate(rule.getBeginDate());
						entry.setEndDate(rule.getEndDate());
						entry.setGroupId(groupId);
						entry.setGroupScheduleId(rule.readGroupScheduleId());
						entry.setAllDay(rule.isAllDay());
						res.add(entry);
					}
				} else {
					// A rule without exceptions gets null here, which
					// computeOnCallForRecurringRule accepts.
					List<CalendarEntry> list = computeOnCallForRecurringRule(rule, interval,
							rule2exceptions.get(rule.getId()), onlyFirst);
					for (CalendarEntry entry : list) {
						// Recurring entries are created without the allDay flag, so it is copied
						// from the rule here.
						entry.setAllDay(rule.isAllDay());
					}
					res.addAll(list);
				}
			} catch (Exception ex) {
				logger.warn("Failed to evaluate rule #" + rule.getId() + ": " + ex.getMessage());
			}
		}

		// The result is ordered by begin date whatever the order of rules in the query.
		if (res.size() > 1) {
			Collections.sort(res, calendarEntryFromDateComparator);
		}
		return res;
	}

	/*
	 * Compute occurrences for recurring rules.
	 * Does not return exception entries for occurrences.
	 */
	private List<CalendarEntry> computeOnCallForRecurringRule(final GroupScheduleRule rule, final Interval interval,
			final List<GroupScheduleRule> exceptionRules, boolean onlyFirst) {

		// Works for both stored and unsaved rules: the trial expansions in create and update pass
		// rules that have no id yet.
		long groupId = rule.getGroupSchedule().readGroupId();
		GroupScheduleRuleConfig config = rule.getConfiguration();
		if (config == null) {
			throw new IllegalStateException("configuration is null for rule #" + rule.getId());
		}

		DateTimeZone tz = LogicUtils.parseTimeZoneId(rule.getTimezone());
		if (tz == null) {
			throw new IllegalArgumentException("Illegal timezone identifier: " + rule.getTimezone());
		}

		// Request interval is within this interval
		Interval request = new Interval(interval.getStartMillis(), interval.getEndMillis(), tz);

		// Validity is within this interval
		Interval validity = new Interval(
				rule.getBeginDate().getTime(),
				(rule.getEndDate() == null) ? INFINITY_DATE.getMillis() : rule.getEndDate().getTime(),
				tz);

		// Overlap with validity of the rule
		request = request.overlap(validity);
		if (request == null) {
			logger.trace("No overlap in validity and request for rule {}", rule.getId());
			return new ArrayList<CalendarEntry>();
		}

		List<CalendarEntry> entries = null;

		// With exceptions present the generator must return all entries, because the first one may
		// be cut away; onlyFirst is then applied in the filter loop below.
		boolean simpleOnlyFirst = onlyFirst && (exceptionRules == null || exceptionRules.isEmpty());

		switch (rule.getType()) {
		case DAY:
			entries = computeOnCallDayImpl(rule, validity, tz, request, groupId, simpleOnlyFirst);
			break;
		case WEEK:
			entries = computeOnCallWeekImpl(rule, validity, tz, request, groupId, simpleOnlyFirst);
			break;
		case MONTH:
			entries = computeOnCallMonthImpl(rule, validity, tz, request, groupId, simpleOnlyFirst);
			break;
		default:
			throw new UnsupportedOperationException("Not supported: " + rule.getType());
		}

		// Sweep over both lists sorted by begin, with a single iterator over the exceptions.
		// Exceptions lying entirely before the current entry are skipped. An overlapping exception
		// keeps the part before it (if that part meets the request), and the part after it is
		// checked again against the following exceptions. Example: entry 08:00–16:00 with
		// exception 10:00–12:00 emits 08:00–10:00, then rechecks 12:00–16:00.
		if ((exceptionRules != null) && (!exceptionRules.isEmpty())) {

			Collections.sort(entries, calendarEntryFromDateComparator);
			Collections.sort(exceptionRules, scheduleRuleBeginDateComparator);
			Iterator<GroupScheduleRule> it = exceptionRules.iterator();
			// The list is non-empty here, so the first next() always succeeds.
			GroupScheduleRule exception = it.next();
			Interval exceptionInterval = new Interval(exception.getBeginDate().getTime(),
					exception.getEndDate().getTime(), tz);

			List<CalendarEntry> filteredEntries = new ArrayList<CalendarEntry>(entries.size());
			for (CalendarEntry entry : entries) {
				boolean runAgain;
				do {
					runAgain = false;

					Interval entryInterval = new Interval(entry.getBeginDate().getTime(),
							entry.getEndDate().getTime(), tz);

					if (exception != null) {
						// isBefore means the exception ends at or before the entry's start, so it
						// cannot affect this entry or any later one.
						while (exceptionInterval.isBefore(entryInterval)) {
							if (!it.hasNext()) {
								exception = null;
								exceptionInterval = null;
								break;

							} else {
								exception = it.next();
								exceptionInterval = new Interval(exception.getBeginDate().getTime(),
										exception.getEndDate().getTime(), tz);
							}
						}
					}

					// After the skip loop the exception ends after the entry starts, and !isAfter
					// means it starts before the entry ends, so the two overlap.
					if ((exception != null) && (!exceptionInterval.isAfter(entryInterval))) {

						// The exception starts inside the entry, so the leading part, from the
						// entry start to the exception start, survives.
						if (exceptionInterval.getStart().isAfter(entryInterval.getStart())) {
							Interval newEntryInterval = entryInterval.withEnd(exceptionInterval.getStart());
							if (newEntryInterval.overlaps(request)) {
								CalendarEntry e = new CalendarEntry(entry);
								e.setEndDate(exception.getBeginDate());
								filteredEntries.add(e);
								if (onlyFirst) {
									return filteredEntries;
								}
							}
						}

						// If the exception ends before the entry does, the tail becomes the new
						// entry and is checked again. Otherwise the whole entry is covered and
						// dropped. The exception stays current, because it may also cover the next
						// entries.
						if (exceptionInterval.getEnd().isBefore(entryInterval.getEnd())) {
							CalendarEntry e = new CalendarEntry(entry);
							e.setBeginDate(exception.getEndDate());
							entry = e;
							runAgain = true;

						} else {
							entry = null;
						}
					}
				} while (runAgain);

				// Whatever is left after the last overlapping exception is kept only if it still
				// meets the request.
				if (entry != null) {
					Interval entryInterval = new Interval(entry.getBeginDate().getTime(), entry.getEndDate().getTime(), tz);
					if (entryInterval.overlaps(request)) {
						filteredEntries.add(entry);
						if (onlyFirst) {
							return filteredEntries;
						}
					}
				}
			}

			return filteredEntries;
		}

		return entries;
	}

	private List<CalendarEntry> computeOnCallDayImpl(GroupScheduleRule rule, Interval validity,
			final DateTimeZone tz, Interval request, long groupId, boolean onlyFirst) {

		GroupScheduleRuleConfig config = rule.getConfiguration();
		if (config.getComputationStart() == null) {
			throw new IllegalStateException("computationStart is null for rule #" + rule.getId());
		}
		if (config.getInterval() == null) {
			throw new IllegalStateException("interval value is null for rule #" + rule.getId());
		}
		// Intervals above 1000 are not rejected here; create and update already limit the value.
		int interval = config.getInterval();
		if (interval < 0) {
			throw new IllegalStateException("Invalid interval value (" + interval + ") for rule #" + rule.getId());

		} else if (interval == 0) {
			// Day interval 0 is evaluated as a weekly rule on Mon,Tue,Wed,Thu,Fri
			GroupScheduleRuleConfig cfg = new GroupScheduleRuleConfig();
			cfg.setComputationStart(config.getComputationStart());
			cfg.setFromTime(config.getFromTime());
			cfg.setToTime(config.getToTime());
			cfg.setInterval(1);
			for (int i = 0; i < 5; i++) {
				cfg.getWeekDays().add(WeekDay.values()[i]);
			}

			GroupScheduleRule newRule = new GroupScheduleRule();
			newRule.setId(rule.getId());
			newRule.setUser(rule.getUser());
			newRule.setGroupSchedule(rule.getGroupSchedule());
			newRule.setTimezone(rule.getTimezone());
			newRule.setBeginDate(rule.getBeginDate());
			newRule.setEndDate(rule.getEndDate());
			newRule.setType(GroupScheduleRuleType.WEEK);
			newRule.setConfiguration(cfg);

			return computeOnCallWeekImpl(newRule, validity, tz, request, groupId, onlyFirst);
		}

		DateTime computationStart = new DateTime(config.getComputationStart().getTime(), tz);
		LocalTime fromTime;
		LocalTime toTime;
		try {
			fromTime = parseTimeOfDay(config.getFromTime());
			toTime = parseTimeOfDay(config.getToTime());
		} catch (Exception ex) {
			// Parse errors of the stored times become IllegalStateException, which the calendar
			// query logs and skips.
			throw new IllegalStateException("Invalid time value for rule #" + rule.getId());
		}

		// The base instance is on the computation start's date. When the to time is not after the
		// from time (22:00–06:00, or equal times) the end moves to the next day, so the shift
		// crosses midnight, up to 24 hours.
		DateTime baseStart = computationStart.withFields(fromTime);
		DateTime baseEnd = computationStart.withFields(toTime);
		if (!fromTime.isBefore(toTime)) {
			baseEnd = baseEnd.plusDays(1);
		}

		DateMidnight startDay = new DateMidnight(baseStart);
		// Counting starts from the day before the request, so an overnight instance that began the
		// previous evening is still generated. Example: 22:00–06:00 with a request at 03:00 needs
		// the instance from 22:00 the day before.
		DateMidnight reqDay = new DateMidnight(request.getStart().minusDays(1));
		// Number of whole intervals from the base day to the day before the request, rounded up
		// when that day is later. Example: daysDiff 10 with interval 3 gives (10 + 2) / 3 = 4, so the
		// first candidate starts 12 days after the base. A negative diff truncates toward zero,
		// which puts the candidate no earlier than the day before the request.
		int daysDiff = Days.daysBetween(startDay, reqDay).getDays();
		int roundUpAdd = (daysDiff < 0) ? 0 : interval - 1;
		int repeats = (daysDiff + roundUpAdd) / interval;

		DateTime instanceStart = baseStart.plusDays(repeats * interval);
		DateTime instanceEnd = baseEnd.plusDays(repeats * interval);

		List<CalendarEntry> result = new ArrayList<CalendarEntry>();
		DateTime requestEnd = request.getEnd();
		// Steps forward by interval days until an instance starts at or after the request end.
		// plusDays keeps the local wall-clock time across DST changes in tz. Each instance is
		// clipped to validity and kept only if it meets the request.
		while (instanceStart.isBefore(requestEnd)) {
			Interval instanceInterval = new Interval(instanceStart, instanceEnd);
			instanceInterval = instanceInterval.overlap(validity);
			if ((instanceInterval != null) && (instanceInterval.overlaps(request))) {
				result.add(createRecurringCalendarEntry(rule, instanceInterval, groupId));
				if (onlyFirst) {
					return result;
				}
			}

			instanceStart = instanceStart.plusDays(interval);
			instanceEnd = instanceEnd.plusDays(interval);
		}

		return result;
	}

	private List<CalendarEntry> computeOnCallWeekImpl(GroupScheduleRule rule, Interval validity,
			final DateTimeZone tz, Interval request, long groupId, boolean onlyFirst) {

		GroupScheduleRuleConfig config = rule.getConfiguration();
		if (config.getComputationStart() == null) {
			throw new IllegalStateException("computationStart is null for rule #" + rule.getId());
		}
		if (config.getInterval() == null) {
			throw new IllegalStateException("interval value is null for rule #" + rule.getId());
		}
		DateTime computationStart = new DateTime(config.getComputationStart().getTime(), tz);
		int interval = config.getInterval();
		if (interval < 1) {
			throw new IllegalStateException("Invalid interval value (" + interval + ") for rule #" + rule.getId());
		}
		LocalTime fromTime;
		LocalTime toTime;
		try {
			fromTime = parseTimeOfDay(config.getFromTime());
			toTime = parseTimeOfDay(config.getToTime());
		} catch (Exception ex) {
			throw new IllegalStateException("Invalid time value for rule #" + rule.getId());
		}
		EnumSet<WeekDay> weekDays = EnumSet.noneOf(WeekDay.class);
		for (WeekDay wd : config.getWeekDays()) {
			weekDays.add(wd);
		}
		if (weekDays.isEmpty()) {
			throw new IllegalStateException("weekDays is empty for rule #" + rule.getId());
		}

		// First worktime ordinal from 'weekDays'
		final int firstDayIndex = weekDays.iterator().next().ordinal();
		// The anchor is that weekday within the Monday-based week of the computation start, at the
		// from time. It can lie before the computation start; validity clipping below removes
		// anything before the rule's begin.
		final DateTime baseStart = computationStart.withDayOfWeek(DateTimeConstants.MONDAY + firstDayIndex).withFields(fromTime);

		DateTime baseEnd = baseStart.withFields(toTime);
		if (!fromTime.isBefore(toTime)) {
			baseEnd = baseEnd.plusDays(1);
		}

		// Same rounding as the day rule, counted in weeks between Mondays. Example: weeksDiff 5
		// with interval 2 gives (5 + 1) / 2 = 3 repeats, so the first candidate week is 6 weeks
		// after the base.
		DateMidnight startWeek = new DateMidnight(baseStart.withDayOfWeek(DateTimeConstants.MONDAY));
		DateMidnight reqWeek = new DateMidnight(request.getStart().minusDays(1).withDayOfWeek(DateTimeConstants.MONDAY));
		int weeksDiff = Weeks.weeksBetween(startWeek, reqWeek).getWeeks();
		int roundUpAdd = (weeksDiff < 0) ? 0 : interval - 1;
		int repeats = (weeksDiff + roundUpAdd) / interval;

		DateTime instanceStart = baseStart.plusWeeks(repeats * interval);
		DateTime instanceEnd = baseEnd.plusWeeks(repeats * interval);

		List<CalendarEntry> result = new ArrayList<CalendarEntry>();
		DateTime requestEnd = request.getEnd();
		while (instanceStart.isBefore(requestEnd)) {
			Interval instanceInterval = new Interval(instanceStart, instanceEnd);
			instanceInterval = instanceInterval.overlap(validity);

			// The first selected day uses the clipped instance itself; the other days are shifted
			// from it by their ordinal distance and clipped again.
			Interval tmpInterval = instanceInterval;
			for (WeekDay wd : weekDays) {
				int index = wd.ordinal();
				if (index != firstDayIndex) {
					int diff = index - firstDayIndex;
					tmpInterval = new Interval(instanceStart.plusDays(diff), instanceEnd.plusDays(diff));
					tmpInterval = tmpInterval.overlap(validity);
				}
				// A day that falls outside the rule's validity is skipped, but the remaining days
				// of that week are still checked.
				if (tmpInterval == null) {
					continue;
				}

				if (tmpInterval.overlaps(request)) {
					result.add(createRecurringCalendarEntry(rule, tmpInterval, groupId));
					if (onlyFirst) {
						return result;
					}

				} else if (tmpInterval.isAfter(request)) {
					// Intervals for other configured week days are out of request.until
					break;
				}
			}

			instanceStart = instanceStart.plusWeeks(interval);
			instanceEnd = instanceEnd.plusWeeks(interval);
		}

		return result;
	}

	/**
	 * Returns refTime moved to the month day the MONTH rule selects, keeping the time of day.
	 * Without a selector the index is clamped, so 31 gives February 28 in a non-leap year. With a
	 * selector, days are walked from the first day forward, or from the last day backward when the
	 * index is -1, counting days that match the mask.
	 */
	private DateTime setDayOfMonthAccordingMonthRule(final int dayIndex, final DaySelector daySelector, DateTime refTime) {
		int monthLength = refTime.dayOfMonth().getMaximumValue();
		if (daySelector == null) {
			int dayOfMonth = (dayIndex > monthLength) ? monthLength : dayIndex;
			return refTime.withDayOfMonth(dayOfMonth);
		}

		// Weekday of the 1st as 0 for Monday through 6 for Sunday, matching the bit positions of
		// the masks below.
		int dow = refTime.withDayOfMonth(1).getDayOfWeek() - DateTimeConstants.MONDAY;
		int add = 1;
		int repeats = dayIndex;
		int dayOfMonth = 1;
		if (dayIndex < 0) {
			// "first" -> "last"
			add = -1;
			repeats = -repeats; // Nth day from the end of month
			// The weekday of the last day of the month, found from the 1st. Example: a 30-day
			// month starting Monday (0) ends on (0 + 29) % 7 = 1, Tuesday.
			dow = (dow + monthLength - 1) % 7;
			dayOfMonth = monthLength;
		}

		int mask;
		switch (daySelector) {
		case DAY:
			mask = 0b1111111;
			break;
		case WEEKDAY:
			mask = 0b0011111; // Monday - Friday
			break;
		case WEEKENDDAY:
			mask = 0b1100000; // Saturday, Sunday
			break;
		default:
			// Single-weekday selectors set one bit, counted from MONDAY in the DaySelector order.
			mask = (1 << (daySelector.ordinal() - DaySelector.MONDAY.ordinal())); // Monday - Sunday
			break;
		}
		// Walks at most 31 days and stops on the match that brings the count to zero. Example:
		// first WEEKDAY in a month starting Saturday skips Saturday and Sunday and ends on day 3,
		// a Monday.
		for (int i = 0; i < 31; ++i) {
			if (((mask >> dow) & 0x01) == 1) {
				if (--repeats == 0) {
					break;
				}
			}
			// Adding 7 keeps the value non-negative when walking backward (add -1).
			dow = (dow + 7 + add) % 7;
			dayOfMonth += add;
		}

		return refTime.withDayOfMonth(dayOfMonth);
	}

	private List<CalendarEntry> computeOnCallMonthImpl(GroupScheduleRule rule, Interval validity,
			final DateTimeZone tz, Interval request, long groupId, boolean onlyFirst) {

		GroupScheduleRuleConfig config = rule.getConfiguration();
		if (config.getComputationStart() == null) {
			throw new IllegalStateException("computationStart is null for rule #" + rule.getId());
		}
		if (config.getInterval() == null) {
			throw new IllegalStateException("interval value is null for rule #" + rule.getId());
		}
		if (config.getDayIndex() == null) {
			throw new IllegalStateException("dayIndex value is null for rule #" + rule.getId());
		}
		DateTime computationStart = new DateTime(config.getComputationStart().getTime(), tz);
		int interval = config.getInterval();
		if (interval < 1) {
			throw new IllegalStateException("Invalid interval value (" + interval + ") for rule #" + rule.getId());
		}
		LocalTime fromTime;
		LocalTime toTime;
		try {
			fromTime = parseTimeOfDay(config.getFromTime());
			toTime = parseTimeOfDay(config.getToTime());
		} catch (Exception ex) {
			throw new IllegalStateException("Invalid time value for rule #" + rule.getId());
		}
		int dayIndex = config.getDayIndex();
		DaySelector daySelector = config.getDaySelector();
		if (daySelector == null) {
			if ((dayIndex < 1) || (dayIndex > 31)) {
				throw new IllegalStateException("Invalid dayIndex value (" + dayIndex + ") for rule #" + rule.getId());
			}
		} else {
			if (((dayIndex < 1) || (dayIndex > 4)) && (dayIndex != -1)) {
				throw new IllegalStateException("Invalid dayIndex value (" + dayIndex + ") for rule #" + rule.getId());
			}
		}

		// Same repeat rounding as the other types, counted in whole months between the first day
		// of the computation start's month and the month containing the day before the request.
		DateMidnight startMonth = new DateMidnight(computationStart.withDayOfMonth(1));
		DateMidnight reqMonth = new DateMidnight(request.getStart().minusDays(1).withDayOfMonth(1));
		int monthsDiff = Months.monthsBetween(startMonth, reqMonth).getMonths();
		int roundUpAdd = (monthsDiff < 0) ? 0 : interval - 1;
		int repeats = (monthsDiff + roundUpAdd) / interval;

		// Start of the first day-of-month occurrence
		DateTime instanceStart = setDayOfMonthAccordingMonthRule(dayIndex, daySelector,
				computationStart.withFields(fromTime).plusMonths(repeats * interval));
		// The end is on the same day at the to time, or the next day when the shift wraps
		// midnight, as in the other types.
		DateTime instanceEnd = instanceStart.withFields(toTime);
		if (!fromTime.isBefore(toTime)) {
			instanceEnd = instanceEnd.plusDays(1);
		}

		List<CalendarEntry> result = new ArrayList<CalendarEntry>();
		DateTime requestEnd = request.getEnd();
		while (instanceStart.isBefore(requestEnd)) {
			Interval instanceInterval = new Interval(instanceStart, instanceEnd);
			instanceInterval = instanceInterval.overlap(validity);
			if ((instanceInterval != null) && (instanceInterval.overlaps(request))) {
				result.add(createRecurringCalendarEntry(rule, instanceInterval, groupId));
				if (onlyFirst) {
					return result;
				}
			}

			// The next day is recomputed from dayIndex rather than carried from the current
			// instance, so clamping does not build up. Example: a day-31 rule goes Jan 31, then
			// Feb 28, then back to Mar 31.
			instanceStart = setDayOfMonthAccordingMonthRule(dayIndex, daySelector, instanceStart.plusMonths(interval));
			instanceEnd = instanceStart.withFields(toTime);
			if (!fromTime.isBefore(toTime)) {
				instanceEnd = instanceEnd.plusDays(1);
			}
		}

		return result;
	}

	/**
	 * Used by all three recurring generators; allDay is left unset here and is copied by the
	 * calendar query.
	 */
	private CalendarEntry createRecurringCalendarEntry(final GroupScheduleRule rule, final Interval interval, final long groupId) {
		CalendarEntry entry = new CalendarEntry();
		entry.setRuleId(rule.getId());
		entry.setUserId(rule.readUserId());
		entry.setUser(rule.getUser());
		entry.setRecurring(true);
		entry.setBeginDate(interval.getStart().toDate());
		entry.setEndDate(interval.getEnd().toDate());
		entry.setGroupId(groupId);
		entry.setGroupScheduleId(rule.readGroupScheduleId());
		return entry;
	}

	/*
	 * On call methods
	 */
	@Override
	@Transactional(readOnly = true)
	public List<CalendarEntry> getOnCallForGroupSchedule(long grpScheduleId) throws LogicException {
		// Uses the current time as the moment to check.
		return getOnCallForGroupSchedule(grpScheduleId, (new DateTime()).toDate());
	}

	@Override
	@Transactional(readOnly = true)
	public List<CalendarEntry> getOnCallForGroupSchedule(long grpScheduleId, Date when) throws LogicException {
		// The single-schedule query includes rules of disabled users; only the all-groups query
		// excludes them.
		return getOnCallForGroupSchedule(grpScheduleId, when, true);
	}

	private List<CalendarEntry> getOnCallForGroupSchedule(long grpScheduleId, Date when, boolean includeDisabledUsers)
			throws LogicException {

		logger.trace("getOnCallForGroupSchedule({}, when={})", grpScheduleId, when);
		DateTime time = new DateTime(when);
		// A one-millisecond interval starting at the given time stands for that instant: the
		// entries found are those active at it.
		List<CalendarEntry> activeEntries = getCalendarForGroupScheduleImpl(grpScheduleId,
				new Interval(time, time.plus(1)), null, false, includeDisabledUsers);

		// With nobody on call, the next 7 days are searched with onlyFirst, so each recurring rule
		// contributes at most its first entry. The earliest begin wins, entries with that begin
		// are merged per user, and the highest rule id breaks any remaining tie. The result is one
		// entry that carries only group ids plus nextEntry.
		if (activeEntries.isEmpty()) {
			AtomicReference<GroupSchedule> grpScheduleRef = new AtomicReference<GroupSchedule>();
			//Get the next on-call
			List<CalendarEntry> nextEntries = getCalendarForGroupScheduleImpl(grpScheduleId,
					new Interval(time, time.plusDays(NO_ONCALL_NEXT_CHECK_DAYS)), grpScheduleRef, true, includeDisabledUsers);
			//Look for minimal start date
			Date minBeginDate = null;
			for (CalendarEntry entry : nextEntries) {
				if (minBeginDate == null) {
					minBeginDate = entry.getBeginDate();
				} else {
					if (entry.getBeginDate().compareTo(minBeginDate) < 0) {
						minBeginDate = entry.getBeginDate();
					}
				}
			}
			//Look for entries with minimal start time
			List<CalendarEntry> possibleNextEntries = new ArrayList<CalendarEntry>();
			if (minBeginDate != null) {
				for (CalendarEntry entry : nextEntries) {
					if (minBeginDate.compareTo(entry.getBeginDate()) == 0) {
						possibleNextEntries.add(entry);
					}
				}
			}

			possibleNextEntries = mergeMultipleCalendarEntriesForSameUser(possibleNextEntries);

			CalendarEntry nextEntry = null;
			if (possibleNextEntries.size() == 1) {
				//Only one
				nextEntry = possibleNextEntries.get(0);

			} else if (possibleNextEntries.size() > 1) {
				//More of them: Pick the rule with the highest ID
				nextEntry = possibleNextEntries.get(0);
				for (CalendarEntry entry : possibleNextEntries) {
					if (entry.getRuleId() > nextEntry.getRuleId()) {
						nextEntry = entry;
					}
				}
			}

			List<CalendarEntry> result = new ArrayList<CalendarEntry>();
			if (nextEntry != null) {
				CalendarEntry newEntry = new CalendarEntry();
				newEntry.setGroupId(nextEntry.getGroupId());
				newEntry.setGroupScheduleId(nextEntry.getGroupScheduleId());
				newEntry.setNextEntry(nextEntry);
				result.add(newEntry);

			} else {
				// The reference is always set here, because the lookup above throws instead of
				// returning when the schedule does not exist.
				GroupSchedule grpSchedule = grpScheduleRef.get();
				CalendarEntry newEntry = new CalendarEntry();
				newEntry.setGroupId(grpSchedule.readGroupId());
				newEntry.setGroupScheduleId(grpSchedule.getId());
				result.add(newEntry);
			}
			return result;
		}

		// Entries active at the moment are merged so each user appears once, then sorted by user
		// id.
		List<CalendarEntry> result = mergeMultipleCalendarEntriesForSameUser(activeEntries);
		if (result.size() > 1) {
			Collections.sort(result, calendarEntryUserIdComparator);
		}
		return result;
	}

	/*
	 * in case (every rule!) specifying different times for the same user, return only
	 * one record for the user ie. use entry with latest End Date
	 */
	private List<CalendarEntry> mergeMultipleCalendarEntriesForSameUser(List<CalendarEntry> activeEntries) {
		Map<Long, CalendarEntry> user2entry = new HashMap<Long, CalendarEntry>();
		for (CalendarEntry entry : activeEntries) {
			long userId = entry.getUserId();
			CalendarEntry e = user2entry.get(userId);
			if (e == null) {
				user2entry.put(userId, entry);

			} else {
				int diff = entry.getEndDate().compareTo(e.getEndDate());
				if (diff > 0) {
					user2entry.put(userId, entry);

				} else if ((diff == 0) && (entry.getRuleId() > e.getRuleId())) {
					user2entry.put(userId, entry);
				}
			}
		}
		List<CalendarEntry> result = new ArrayList<CalendarEntry>(user2entry.size());
		for (long userId : user2entry.keySet()) {
			result.add(user2entry.get(userId));
		}
		return result;
	}

	@Override
	@Transactional(readOnly = true)
	public List<CalendarEntry> getOnCallForAllGroups() throws LogicException {
		return getOnCallForAllGroups(new DateTime().toDate());
	}

	@Override
	@Transactional(readOnly = true)
	public List<CalendarEntry> getOnCallForAllGroups(Date when) throws LogicException {
		// Schedules are selected by their group's deleted flag, and disabled users' rules are left
		// out (includeDisabledUsers false).
		Iterable<GroupSchedule> grpSchedules = grpSchedRepo.findAll(QGroupSchedule.groupSchedule.group.deleted.eq(false));
		List<CalendarEntry> result = new ArrayList<CalendarEntry>();
		for (GroupSchedule grpSchedule : grpSchedules) {
			result.addAll(getOnCallForGroupSchedule(grpSchedule.getId(), when, false));
		}
		return result;
	}

	/*
	 * Helper methods
	 */
	private List<GroupScheduleRule> getActiveRulesInterval(long grpScheduleId, Interval interval,
			boolean includeDisabledUsers) {
		// The window is widened by MAXIMAL_OCCURRENCE_DURATION on both sides, so rules whose
		// validity only comes near the interval are loaded too; the exact clipping happens during
		// expansion.
		DateTime begin = interval.getStart().minus(MAXIMAL_OCCURRENCE_DURATION);
		DateTime end = interval.getEnd().plus(MAXIMAL_OCCURRENCE_DURATION);

		BooleanBuilder bb1 = new BooleanBuilder(QGroupScheduleRule.groupScheduleRule.endDate.gt(begin.toDate()));
		// A null end date means the rule is open-ended, so it matches any window start.
		bb1.or(QGroupScheduleRule.groupScheduleRule.endDate.isNull());

		BooleanBuilder predicate = new BooleanBuilder(
				QGroupScheduleRule.groupScheduleRule.groupSchedule.id.eq(grpScheduleId));
		predicate = predicate.and(QGroupScheduleRule.groupScheduleRule.beginDate.lt(end.toDate()));
		predicate = predicate.and(bb1);
		// Exception rules carry the recurring rule's user, so they are filtered together with
		// their parent.
		if (!includeDisabledUsers) {
			predicate = predicate.and(QGroupScheduleRule.groupScheduleRule.user.enabled.eq(true));
		}
		return Lists.newArrayList(grpSchedRuleRepo.findAll(predicate));
	}

	private List<GroupScheduleRule> getExceptionRulesInterval(long ruleId, Interval interval) {
		// Loads only the exceptions of this rule that strictly overlap the interval; ones that
		// merely touch its ends are not included.
		BooleanBuilder predicate = new BooleanBuilder(
				QGroupScheduleRule.groupScheduleRule.type.eq(GroupScheduleRuleType.EXCEPTION));
		predicate.and(QGroupScheduleRule.groupScheduleRule.relatedRuleId.eq(ruleId));
		predicate.and(QGroupScheduleRule.groupScheduleRule.beginDate.lt(interval.getEnd().toDate()));
		predicate.and(QGroupScheduleRule.groupScheduleRule.endDate.gt(interval.getStart().toDate()));
		return Lists.newArrayList(grpSchedRuleRepo.findAll(predicate));
	}

	/*
	 * Comparators
	 */
	private static final Comparator<CalendarEntry> calendarEntryFromDateComparator = new Comparator<CalendarEntry>() {
		@Override
		public int compare(CalendarEntry a, CalendarEntry b) {
			// Orders entries by begin date; the exception sweep depends on this order.
			return a.getBeginDate().compareTo(b.getBeginDate());
		}
	};

	private static final Comparator<GroupScheduleRule> scheduleRuleBeginDateComparator = new Comparator<GroupScheduleRule>() {
		@Override
		public int compare(GroupScheduleRule a, GroupScheduleRule b) {
			// Orders rules by begin date so the exception sweep can walk exceptions in time order.
			return a.getBeginDate().compareTo(b.getBeginDate());
		}
	};

	private static final Comparator<CalendarEntry> calendarEntryUserIdComparator = new Comparator<CalendarEntry>() {
		@Override
		public int compare(CalendarEntry a, CalendarEntry b) {
			// Ascending by user id; equal ids compare as equal.
			long userId1 = a.getUserId();
			long userId2 = b.getUserId();
			if (userId1 < userId2) {
				return -1;
			} else if (userId1 > userId2) {
				return 1;
			} else {
				return 0;
			}
		}
	};

	/*
	 * Data conversion methods
	 */
	private static final DateTimeFormatter timeOfdayFormatter = DateTimeFormat.forPattern("HH:mm:ss.SSS");

	/**
	 * Expects an ISO time of day such as "22:00" or "22:00:00.000"; a malformed string throws an
	 * IllegalArgumentException from Joda.
	 */
	private LocalTime parseTimeOfDay(String timeStr) {
		return LocalTime.parse(timeStr);
	}

	/**
	 * Checks a rule's validity bounds and writes them back to the rule. autoStartNow fills a
	 * missing begin with now, infiniteEndAllowed allows a null end, and a given end must be
	 * strictly after the begin. Returns the begin actually used.
	 */
	private Date preprocessValidityIntervalForRule(GroupScheduleRule rule, Date now, final DateTimeZone tz, boolean autoStartNow, boolean infiniteEndAllowed)
			throws LogicException {
		Date validityBegin = rule.getBeginDate();
		Date validityEnd = rule.getEndDate();

		if (autoStartNow && (validityBegin == null)) {
			validityBegin = now;
		}
		if (validityBegin == null) {
			throw new IllegalArgumentException("validityBegin is required");
		}
		if (validityEnd == null) {
			if (!infiniteEndAllowed) {
				throw new IllegalArgumentException("validityEnd is required");
			}
		} else {
			if (!validityBegin.before(validityEnd)) {
				throw new IllegalArgumentException("validityBegin must be before validityEnd");
			}
		}

		Date originalValidityBegin = validityBegin;
		rule.setBeginDate(validityBegin);
		rule.setEndDate(validityEnd);

		return originalValidityBegin;
	}

	/*
	 * GroupScheduleInternalLogic
	 */
	@Override
	public void handleUserDeleted(User deletedUser) {
		// Deletes every rule of the user, exception rules included, with no access check;
		// recurring ones also remove their own exceptions through deleteScheduleRuleImpl.
		long userId = deletedUser.getId();
		Date now = (new DateTime()).toDate();

		List<Long> affectedRuleIds = em
				.createQuery("SELECT x.id FROM GroupScheduleRule x WHERE x.user.id=:userId", Long.class)
				.setParameter("userId", userId).getResultList();

		for (long ruleId : affectedRuleIds) {
			GroupScheduleRule rule = grpSchedRuleRepo.findOne(ruleId);
			// Ids that no longer load are skipped.
			if (rule != null) {
				deleteScheduleRuleImpl(rule, now);
			}
		}
	}

	@Override
	public void handleUserRemovedFromGroup(User user, Group group) {
		// A group without schedules has no rules to remove, which also avoids building an empty IN
		// list.
		if (group.getGroupSchedules().isEmpty()) {
			return;
		}

		long userId = user.getId();
		Date now = (new DateTime()).toDate();

		// Joins the group's schedule ids into the IN list, for example "3, 7".
		StringBuilder idList = new StringBuilder();
		for (GroupSchedule sched : group.getGroupSchedules()) {
			if (idList.length() > 0) {
				idList.append(", ");
			}
			idList.append(sched.getId());
		}
		List<Long> affectedRuleIds = em
				.createQuery(
						"SELECT x.id FROM GroupScheduleRule x WHERE x.user.id=:userId AND x.groupSchedule.id IN ("
								+ idList + ")", Long.class)
				.setParameter("userId", userId).getResultList();

		for (long ruleId : affectedRuleIds) {
			GroupScheduleRule rule = grpSchedRuleRepo.findOne(ruleId);
			if (rule != null) {
				deleteScheduleRuleImpl(rule, now);
			}
		}
	}

	@Override
	@Transactional(readOnly = true)
	public long getGroupScheduleCount() {
		// Counts only schedules not flagged deleted.
		return grpSchedRepo.count(QGroupSchedule.groupSchedule.deleted.eq(false));
	}

	@Override
	public long getCalendarEntryCount() {
		// Counts every stored rule row, exception rules included.
		return grpSchedRuleRepo.count();
	}
}
