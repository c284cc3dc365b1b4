/*
 * Fills template token maps for notification emails with the on-call roster, details of one alert
 * taken from its history, and picks the recipient's locale. EmailData carries the recipient,
 * subject, bodies, headers, attachments and a tokenMap keyed by TemplateObject. addOncallTokens
 * and addAlertTokens both write into that shared map. addAlertTokens leaves a URL token that is
 * already present untouched, so a caller can set URL first. Each entity stored in the map is
 * passed through DbEntityUtils.loadIfPossible inside a read-only transaction.
 */
package com.telletix.oncall.notification.plugins;

import com.telletix.oncall.common.EmailSenderInterface.Attachment;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.AlertHistoryData;
import com.telletix.oncall.db.entity.xml.AlertHistoryUserResponse;
import com.telletix.oncall.db.utils.DbEntityUtils;
import com.telletix.oncall.email.EmailBodyGenerator.TemplateObject;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.GroupScheduleLogic;
import com.telletix.oncall.logic.IncidentLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.entities.CalendarEntry;
import com.telletix.oncall.logic.utils.LogicUtils;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component
public class EmailNotificationPluginHelper {

    private static final Logger logger = LoggerFactory.getLogger(EmailNotificationPluginHelper.class);

    @Autowired
    private GroupLogic grpLogic;

    @Autowired
    private GroupScheduleLogic grpSchedLogic;

    @Autowired
    private UserLogic usrLogic;

    @Autowired
    private IncidentLogic incidentLogic;

    @Autowired
    private SystemLogic systemLogic;

    /**
     * Data of an email to be generated, including the tokens for its templates.
     */
    protected static class EmailData {
        public String to;
        /**
         * Until a caller sets them, subject and plainTextBody hold the literal "error".
         */
        public String subject = "error";
        public String plainTextBody = "error";
        public String htmlBody;
        public String messageIdPart;
        public Map<String, String> extraHeaders = new HashMap<String, String>();
        /**
         * The map reference is final, so helpers can only add entries to it and never replace it.
         */
        public final Map<TemplateObject, Object> tokenMap = new HashMap<TemplateObject, Object>();
        public Attachment[] attachments;

        public EmailData(String to) {
            this.to = to;
        }
    }

    /**
     * Used as a TreeMap comparator, so two groups with the same name count as one key. A null on
     * either side compares as equal.
     */
    private class GroupComparator implements Comparator<Group> {

        @Override
        public int compare(Group o1, Group o2) {
            if (null == o1 || null == o2) {
                return 0;
            }
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Used as a TreeSet comparator, so users sharing a full name keep only the first one added. A
     * null compares as equal.
     */
    private class UserComparator implements Comparator<User> {

        @Override
        public int compare(User o1, User o2) {
            if (null == o1 || null == o2) {
                return 0;
            }
            return o1.getFullName().compareTo(o2.getFullName());
        }
    }

    @Transactional(readOnly = true)
    public void addOncallTokens(EmailData email) {
        // Keyed by group name, so the roster lists groups alphabetically, each with a name-sorted
        // set of users.
        Map<Group, Set<User>> oncallUsers = new TreeMap<Group, Set<User>>(
                new GroupComparator());
        try {

            // Each calendar entry pairs one group with one on-call user. Entries whose group or
            // user lookup returns null are skipped.
            for (CalendarEntry c : grpSchedLogic.getOnCallForAllGroups()) {
                Group g = grpLogic.getGroup(c.getGroupId());
                if (g == null)
                    continue;
                User u = usrLogic.getUser(c.getUserId());
                if (u == null)
                    continue;
                Set<User> l = oncallUsers.get(g);
                // On a group's first appearance a sorted user set is created, and the group is
                // loaded once.
                if (l == null) {
                    l = new TreeSet<User>(new UserComparator());
                    DbEntityUtils.loadIfPossible(g);
                    oncallUsers.put(g, l);
                }
                DbEntityUtils.loadIfPossible(u);
                l.add(u);
            }

        } catch (LogicException e) {
            // Whatever was gathered before the LogicException, possibly an empty map, is still
            // stored below.
            logger.warn("problem getting oncall users", e);
        }
        email.tokenMap.put(TemplateObject.ONCALL_GROUPS, oncallUsers);
    }

    /**
     * History entry types whose creation time becomes HIST_TIME, meaning acknowledgement or
     * assignment.
     */
    private static EnumSet<AlertHistoryType> ACKED_HISTORY_TYPES = EnumSet
            .of(AlertHistoryType.ACKNOWLEDGED,
                    AlertHistoryType.USER_RESPONSE_ACKNOWLEDGED,
                    AlertHistoryType.ASSIGNED,
                    AlertHistoryType.USER_RESPONSE_REASSIGNED,
                    AlertHistoryType.USER_RESPONSE_ACKNOWLEDGED);

    /**
     * Adds tokens for the alert, its raise date, the time of the
     * acknowledgement/assignment, the user that added a note, the user that
     * was notified and the alert URL, taken from the alert history.
     */
    @Transactional(readOnly = true)
    public void addAlertTokens(EmailData email, Alert alert, UserNotificationPref notifPref) {

        if (alert == null) {
            return;
        }


        // Times are shown in the recipient's zone. It falls back to the JVM default when there is
        // no preference, the user is not found, or the zone id parses to null.
        DateTimeZone zone = null;
        if (notifPref != null) {
            User destinationUser = usrLogic.getUser(notifPref.getUserId());
            if (destinationUser != null) {
                zone = LogicUtils.parseTimeZoneId(destinationUser.getTimeZone());
            }
        }
        if (zone == null) {
            zone = DateTimeZone.getDefault();
        }

        // With hh and a, a raise time of 14:05:09 renders as "02:05:09 PM" after the
        // day/month/year part.
        DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd/MM/yy hh:mm:ss a")
                .withZone(zone);
        String dateOfAlert = new DateTime(alert.getTimeRaised())
                .toString(dateFormat);
        // If determineSelfUrl throws, baseUrl stays empty and the URL becomes a bare fragment,
        // e.g. "#alerts/detail/id=42" for alert 42.
        String baseUrl="";
        try {
            baseUrl=systemLogic.determineSelfUrl();
        } catch (Exception ex) {
            logger.warn("Failed to get selfUrl");
        }
        String urlString ="" + baseUrl + "#alerts/detail/id=" + alert.getId();

        boolean foundNotified = false;
        boolean foundLastNote = false;
        boolean foundLastAcknowledged = false;

        // Each of the three tokens is taken from the first matching entry, in the order
        // getAlertHistory returns them.
        for (AlertHistory h : incidentLogic.getAlertHistory(alert.getId())) {

            if (!foundLastNote && StringUtils.hasText(h.getNote())) {
                User u = h.getUser();
                DbEntityUtils.loadIfPossible(u);
                email.tokenMap.put(TemplateObject.noteUser, u);
                foundLastNote = true;
            }

            if (!foundLastAcknowledged && ACKED_HISTORY_TYPES.contains(h.getType())) {
                // Skip user-response acknowledgements that were ignored.
                if (h.getType() == AlertHistoryType.USER_RESPONSE_ACKNOWLEDGED) {
                    AlertHistoryData d = h.getData();
                    // Data that is not an AlertHistoryUserResponse, including null, still counts
                    // as an acknowledgement.
                    if (!(d instanceof AlertHistoryUserResponse)) {
                        // not a user response, so not an ignored acknowledgement
                    } else {
                        AlertHistoryUserResponse response = (AlertHistoryUserResponse) d;
                        if (response.isIgnored()) {
                            // This skips the rest of the iteration. The USER_NOTIFIED check could
                            // not match this entry anyway, since its type is
                            // USER_RESPONSE_ACKNOWLEDGED.
                            continue;
                        }
                    }
                }

                // HIST_TIME carries only the time of day, e.g. "02:05 PM", in the recipient's
                // zone.
                DateTimeFormatter timeFormat = DateTimeFormat.forPattern("hh:mm a")
                        .withZone(zone);
                String timeAcked = new DateTime(h.getTimeCreated())
                        .toString(timeFormat);
                email.tokenMap.put(TemplateObject.HIST_TIME, timeAcked);
                foundLastAcknowledged = true;
            }

            if (!foundNotified && h.getType() == AlertHistoryType.USER_NOTIFIED) {
                // Prefers the user the notification went to, falling back to the user recorded on
                // the entry.
                User u = h.getAffectedUser();
                if (u == null)
                    u = h.getUser();
                DbEntityUtils.loadIfPossible(u);
                email.tokenMap.put(TemplateObject.notifiedUser, u);
                foundNotified = true;
            }

            // Stops scanning once all three tokens are set. Any token still unfound is simply left
            // out of the map.
            if (foundNotified && foundLastNote && foundLastAcknowledged)
                break;
        }

        // DATE_OF_ALERT and the alert itself are always set for a non-null alert, whatever the
        // history holds.
        email.tokenMap.put(TemplateObject.DATE_OF_ALERT, dateOfAlert);

        email.tokenMap.put(TemplateObject.alert, alert);
        
        // Keep a URL that was already set; otherwise use the general alert URL.
        if (!email.tokenMap.containsKey(TemplateObject.URL))
        {
            email.tokenMap.put(TemplateObject.URL, urlString);
        }
    }


    @Transactional(readOnly = true)
    public Locale determineLocale(UserNotificationPref notifPref) {
        // notifPref must be non-null here, as it is dereferenced straight away.
        User user = notifPref.getUser();
        if (null != user && StringUtils.hasText(user.getLocale())) {
            // The whole locale string becomes the language, e.g. "fr" gives French. Without it,
            // the current thread's locale from LocaleContextHolder is used.
            return new Locale(user.getLocale());
        }else{
            return LocaleContextHolder.getLocale();
        }
    }
}
