/*
 * Exposes group-schedule operations to authenticated callers. Each method validates and converts
 * incoming value objects into entities, delegates to GroupScheduleLogic, and converts results back
 * into value objects. Date strings from callers go through one shared static parser. Query and
 * occurrence dates are read in the logged-on user's time zone from SystemLogic, while a rule's
 * begin, end and computation-start dates are read in the rule's own zone. Calendar lookups all end
 * in one conversion step that wraps each CalendarEntry with the user's zone and a single "now"
 * taken once per call. The static parse helpers are public and are also called from
 * IncidentService.
 */
package com.telletix.oncall.swis.verbs;

import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.GroupScheduleRule;
import com.telletix.oncall.db.entity.GroupScheduleRuleType;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.xml.GroupScheduleRuleConfig;
import com.telletix.oncall.logic.GroupScheduleLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.entities.CalendarEntry;
import com.telletix.oncall.logic.utils.LogicUtils;
import com.telletix.oncall.swis.vo.CalendarEntryVO;
import com.telletix.oncall.swis.vo.GroupScheduleRuleVO;
import com.telletix.oncall.swis.vo.GroupScheduleVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Controller
@Lazy
public class GroupScheduleService {

    private static final Logger logger = LoggerFactory.getLogger(GroupScheduleService.class);

    @Autowired
    private GroupScheduleLogic grpScheduleLogic;
    @Autowired
    private SystemLogic systemLogic;

    /**
     * Parse-only formatter, since it is given a null printer, that accepts two shapes. The first
     * is an ISO date optionally followed by a space and an ISO time ("yyyy-MM-dd" or "yyyy-MM-dd
     * HH:mm"); it carries no zone, so it is read as wall time in whatever zone withZone supplies.
     * The second is date, 'T', time and a required offset, where "Z" stands for zero offset; there
     * the written offset fixes the instant. A date-only string resolves to midnight in the
     * supplied zone.
     */
    private static final DateTimeFormatter dateTimeInputParser = new DateTimeFormatterBuilder()
            .append(null, new DateTimeParser[] {
                    new DateTimeFormatterBuilder().append(ISODateTimeFormat.date().getParser())
                            .appendOptional(new DateTimeFormatterBuilder()
                                    .appendLiteral(' ').append(ISODateTimeFormat.timeElementParser()
                                                                       .getParser()).toParser())
                            .toParser(),
                    new DateTimeFormatterBuilder().append(ISODateTimeFormat.date().getParser()).appendLiteral('T')
                            .append(ISODateTimeFormat.timeElementParser().getParser())
                            .appendTimeZoneOffset("Z", false, 2, 4).toParser()})
            .toFormatter();


    @PreAuthorize("isAuthenticated()")
    public long create(long groupId, GroupScheduleVO grpSchedule) throws LogicException {
        if (grpSchedule == null) {
            throw new IllegalArgumentException("grpSchedule cannot be null");
        }
        GroupSchedule newGrpSchedule = grpScheduleLogic.createGroupSchedule(groupId, grpSchedule.toGroupSchedule());
        return newGrpSchedule.getId();
    }

    @PreAuthorize("isAuthenticated()")
    public long update(GroupScheduleVO grpSchedule) throws LogicException {
        if (grpSchedule == null) {
            throw new IllegalArgumentException("grpSchedule cannot be null");
        }
        // The id of the schedule to update is taken from the value object itself rather than from
        // a separate parameter.
        GroupSchedule updatedGrpSchedule = grpScheduleLogic.updateGroupSchedule(grpSchedule.id, grpSchedule.toGroupSchedule());
        return updatedGrpSchedule.getId();
    }

    @PreAuthorize("isAuthenticated()")
    public boolean delete(long id) throws LogicException {
        // Always returns true; any failure reaches the caller as a LogicException instead.
        grpScheduleLogic.deleteGroupSchedule(id);
        return true;
    }

    @PreAuthorize("isAuthenticated()")
    public long createRule(long grpScheduleId, GroupScheduleRuleVO rule) throws LogicException {
        // A null rule is caught inside covertRuleDtoToRule, which throws IllegalArgumentException
        // before the logic layer is called.
        GroupScheduleRule result = grpScheduleLogic.createScheduleRule(grpScheduleId, covertRuleDtoToRule(rule));
        return result.getId();
    }

    @PreAuthorize("isAuthenticated()")
    public long updateRule(GroupScheduleRuleVO rule) throws LogicException {
        // This check must come before rule.id is read, because otherwise a null rule would fail
        // with a NullPointerException before conversion could validate it.
        if (rule == null) throw new IllegalArgumentException("null rule value");
        GroupScheduleRule result = grpScheduleLogic.updateScheduleRule(rule.id,
                                                                       covertRuleDtoToRule(rule));
        return result.getId();
    }

    @PreAuthorize("isAuthenticated()")
    public boolean deleteRule(long id) throws LogicException {
        grpScheduleLogic.deleteScheduleRule(id);
        return true;
    }

    @PreAuthorize("isAuthenticated()")
    public void deleteScheduleRuleOccurrence(long ruleId, String fromDate, String toDate) throws LogicException {
        // Both bounds are parsed in the logged-on user's zone. Unparseable text makes
        // parseDateSafe return null, and the null is reported as IllegalArgumentException rather
        // than as a parse error.
        DateTimeZone tz = systemLogic.getLoggedOnUserTimeZoneSafe();
        Date from = parseDateSafe(fromDate, tz);
        Date to   = parseDateSafe(toDate, tz);
        if (from == null) {
            throw new IllegalArgumentException("invalid from date");
        }
        if (to == null) {
            throw new IllegalArgumentException("invalid to date");
        }
        grpScheduleLogic.deleteScheduleRuleOccurrence(ruleId, from, to);
    }

    @PreAuthorize("isAuthenticated()")
    public long updateScheduleRuleOccurrence(long ruleId, String fromDate, String toDate, GroupScheduleRuleVO rule) throws LogicException {
        DateTimeZone tz = systemLogic.getLoggedOnUserTimeZoneSafe();
        Date from = parseDateSafe(fromDate, tz);
        Date to   = parseDateSafe(toDate, tz);
        if (from == null) {
            throw new IllegalArgumentException("invalid from date");
        }
        if (to == null) {
            throw new IllegalArgumentException("invalid to date");
        }
        // Forcing SINGLE before conversion makes covertRuleDtoToRule skip every recurrence field,
        // so the replacement occurrence carries an empty configuration. This assignment changes
        // the caller's value object.
        rule.type = GroupScheduleRuleType.SINGLE;
        GroupScheduleRule resRule = grpScheduleLogic.updateScheduleRuleOccurrence(
                ruleId, from, to, covertRuleDtoToRule(rule)
        );
        // When the logic layer returns no rule, the caller receives 0 instead of an id.
        if (resRule == null) {
            return 0L;
        }
        return resRule.getId();
    }


    @PreAuthorize("isAuthenticated()")
    public GroupScheduleRuleVO getRuleForEdit(long ruleId) throws LogicException {
        GroupScheduleRule rule = grpScheduleLogic.getScheduleRule(ruleId);
        // A missing rule yields null rather than an error, but converting an EXCEPTION-type rule
        // throws IllegalArgumentException.
        return rule != null ? convertRuleToRuleDto(rule) : null;
    }

    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public List<CalendarEntryVO> getOnCallUser(long grpScheduleId) throws LogicException {
        List<CalendarEntry> entries = grpScheduleLogic.getOnCallForGroupSchedule(grpScheduleId);
        return convertCalendarEntryListToVO(entries);
    }

    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public List<CalendarEntryVO> getOnCallUserAtTime(long grpScheduleId, String whenDate) throws LogicException {
        DateTimeZone tz = systemLogic.getLoggedOnUserTimeZoneSafe();
        Date when = parseDateSafe(whenDate, tz);
        if (when == null) {
            throw new IllegalArgumentException("invalid when date");
        }
        // Same lookup as getOnCallUser, but evaluated at the parsed instant instead of the logic
        // layer's default time.
        List<CalendarEntry> entries = grpScheduleLogic.getOnCallForGroupSchedule(grpScheduleId, when);
        return convertCalendarEntryListToVO(entries);
    }

    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public List<CalendarEntryVO> getOnCallUsers() throws LogicException {
        List<CalendarEntry> entries = grpScheduleLogic.getOnCallForAllGroups();
        return convertCalendarEntryListToVO(entries);
    }

    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public List<CalendarEntryVO> getOnCallUsersAtTime(String whenDate) throws LogicException {
        DateTimeZone tz = systemLogic.getLoggedOnUserTimeZoneSafe();
        Date when = parseDateSafe(whenDate, tz);
        if (when == null) {
            throw new IllegalArgumentException("invalid when date");
        }
        List<CalendarEntry> entries = grpScheduleLogic.getOnCallForAllGroups(when);
        return convertCalendarEntryListToVO(entries);
    }

    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public List<CalendarEntryVO> getCalendars(long[] grpScheduleIds, String fromDate, String toDate) throws LogicException {
        DateTimeZone tz = systemLogic.getLoggedOnUserTimeZoneSafe();
        Date from = parseDateSafe(fromDate, tz);
        Date to   = parseDateSafe(toDate, tz);
        if (from == null) {
            throw new IllegalArgumentException("invalid from date");
        }
        if (to == null) {
            throw new IllegalArgumentException("invalid to date");
        }
        // Both bounds are validated non-null before the logic call; their order is not checked
        // here.
        List<CalendarEntry> entries = grpScheduleLogic.getCalendarsForGroupSchedule(grpScheduleIds, from, to);
        return convertCalendarEntryListToVO(entries);
    }

    /**
     * A null list maps to null and an empty list maps to an empty list. One DateTime "now" is
     * created per call so every entry is judged against the same instant.
     */
    private List<CalendarEntryVO> convertCalendarEntryListToVO(List<CalendarEntry> entries) {
        if (entries == null) return null;

        DateTimeZone tz = systemLogic.getLoggedOnUserTimeZoneSafe();
        DateTime now = new DateTime();
        List<CalendarEntryVO> res = new ArrayList<>(entries.size());
        for (CalendarEntry entry : entries) {
            res.add(new CalendarEntryVO(entry, tz, now));
        }
        return res;
    }

    /**
     * Validation order is null rule, then missing type, then EXCEPTION type, then an unknown
     * time-zone id. Each fails with IllegalArgumentException before any entity is built. Only
     * SINGLE skips the recurrence fields; every other type counts as recurring.
     */
    private GroupScheduleRule covertRuleDtoToRule(GroupScheduleRuleVO rule) {
        // validate
        if (rule == null) {
            throw new IllegalArgumentException("rule cannot be null");
        }
        if (rule.type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (rule.type == GroupScheduleRuleType.EXCEPTION) {
            throw new IllegalArgumentException("invalid type");
        }
        // This zone, not the user's, is used for all date strings of the rule. For example,
        // beginDate "yyyy-MM-dd 09:00" means 09:00 wall time in the rule's zone.
        DateTimeZone tz = LogicUtils.parseTimeZoneId(rule.timezone);
        if (tz == null) {
            throw new IllegalArgumentException("Illegal timezone identifier: " + rule.timezone);
        }
        boolean isRecurring = rule.type != GroupScheduleRuleType.SINGLE;

        GroupScheduleRule res = new GroupScheduleRule();
        GroupScheduleRuleConfig config = new GroupScheduleRuleConfig();
        if (isRecurring) {
            // Unlike the caller-supplied query dates, an absent or unparseable computationStart
            // silently becomes null here.
            config.setComputationStart(parseDateSafe(rule.computationStart, tz));
            config.setInterval(rule.interval);
            config.setFromTime(rule.fromTime);
            config.setToTime(rule.toTime);
            if (rule.weekDays != null) {
                // Week days are appended to the config's own collection instead of replacing it.
                config.getWeekDays().addAll(rule.weekDays);
            }
            config.setDayIndex(rule.dayIndex);
            config.setDaySelector(rule.daySelector);
        }
        res.setConfiguration(config); // set config explicitly with nulls for non-recurring
        res.setType(rule.type);
        if (rule.userId != null) {
            // Only id-bearing references are built for user and schedule; nothing is loaded here.
            res.setUser(new User(rule.userId));
        }
        if (rule.groupScheduleId != null) {
            res.setGroupSchedule(new GroupSchedule(rule.groupScheduleId));
        }
        res.setTimezone(rule.timezone);
        // An absent or unparseable begin or end date is stored as null without raising an error.
        res.setBeginDate(parseDateSafe(rule.beginDate, tz));
        res.setEndDate(parseDateSafe(rule.endDate, tz));
        res.setAllDay(rule.allDay);

        return res;
    }

    /**
     * Inverse of covertRuleDtoToRule, with the same type and zone checks. Dates are rendered as
     * local strings in the rule's own zone, so a rule read here and sent back unchanged keeps the
     * same wall times.
     */
    private GroupScheduleRuleVO convertRuleToRuleDto(GroupScheduleRule rule) {
        // validate
        if (rule == null) {
            throw new IllegalArgumentException("ruleDto cannot be null");
        }
        if (rule.getType() == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (rule.getType() == GroupScheduleRuleType.EXCEPTION) {
            throw new IllegalArgumentException("invalid type");
        }
        DateTimeZone tz = LogicUtils.parseTimeZoneId(rule.getTimezone());
        if (tz == null) {
            throw new IllegalArgumentException("Illegal timezone identifier: " + rule.getTimezone());
        }

        GroupScheduleRuleConfig config = rule.getConfiguration();
        GroupScheduleRuleVO res = new GroupScheduleRuleVO();
        res.id              = rule.getId();
        res.groupScheduleId = rule.readGroupScheduleId();
        res.timezone        = rule.getTimezone();
        if (rule.getUser() != null) {
            // userId is left unset when the rule has no user, so readUserId is only called when a
            // user exists.
            res.userId = rule.readUserId();
        }
        res.type            = rule.getType();
        // convert date to local
        res.beginDate       = LogicUtils.dateToLocalString(rule.getBeginDate(), tz);
        res.endDate         = LogicUtils.dateToLocalString(rule.getEndDate(), tz);

        if (config != null) {
            res.computationStart = LogicUtils.dateToLocalString(config.getComputationStart(), tz);
            res.interval = config.getInterval();
            res.fromTime = config.getFromTime();
            res.toTime   = config.getToTime();
            // An empty week-day set leaves weekDays at the value object's default instead of
            // copying an empty list.
            if (!config.getWeekDays().isEmpty()) {
                res.weekDays = new ArrayList<>(config.getWeekDays());
            }
            res.dayIndex = config.getDayIndex();
            res.daySelector = config.getDaySelector();
        }
        res.allDay = rule.isAllDay();

        return res;
    }

    /**
     * Returns null both for null input and for any exception during parsing, so callers cannot
     * tell missing input from malformed input.
     */
    public static Date parseDateSafe(String dateStr, DateTimeZone tz) {
        if (dateStr == null) return null;

        Date date = null;
        try {
            date = dateTimeInputParser.withZone(tz).parseDateTime(dateStr).toDate();
        } catch (Exception ignore) {
        }
        return date;
    }

    /**
     * Null or blank text returns null, but malformed text propagates Joda's
     * IllegalArgumentException to the caller.
     */
    public static Date parseDate(String dateStr, DateTimeZone tz) {
        if (!StringUtils.hasText(dateStr)) return null;
        return dateTimeInputParser.withZone(tz).parseDateTime(dateStr).toDate();
    }
}
