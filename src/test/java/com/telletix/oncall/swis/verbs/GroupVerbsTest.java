/*
 * Drives the group and group-schedule verbs through TestServer as SWIS calls, then checks what
 * they stored with SWQL queries, using the helpers from UserVerbsTest. createGroup sets up a group
 * with one member, a two-step policy and the schedules Day and Night. scheduleId finds a
 * schedule's id by group and name, so later calls can refer to rows the server made. Each test
 * makes its own users and groups under prefixed names because all tests share one server and
 * database, and ids returned by one call are put into the JSON bodies of the next.
 */
package com.telletix.oncall.swis.verbs;

import static com.telletix.oncall.swis.verbs.UserVerbsTest.assertFails;
import static com.telletix.oncall.swis.verbs.UserVerbsTest.createUser;
import static com.telletix.oncall.swis.verbs.UserVerbsTest.ok;
import static com.telletix.oncall.swis.verbs.UserVerbsTest.query;
import static org.junit.Assert.assertEquals;

import org.codehaus.jackson.JsonNode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import com.telletix.oncall.test.TestServer;

/** Groups with members, policy and schedules, and the schedules' rules and on-call calendar over SWIS. */
public class GroupVerbsTest {

	/**
	 * Prefix of every schedule verb; the verb name is appended, as in S + "CreateRule".
	 */
	static final String S = "AlertManager.GroupSchedule/";

	/**
	 * Sends Group/Create with four arguments in order (the group, its member list, its escalation
	 * policy and its schedules) and returns the new id through ok. The schedules have no ids yet,
	 * so the calendar step's negative GroupScheduleId refers to a schedule of this same call by
	 * its place in the list. Both steps carry Order 1, which the first test shows being
	 * renumbered. The name is put into the JSON unescaped, so it must not contain quotes.
	 */
	static long createGroup(String name, long userId, boolean isAdmin) throws Exception {
		return ok(TestServer.admin("AlertManager.Group/Create", "[{\"Name\":\"" + name + "\",\"Color\":\"#ff0000\"},[{\"Id\":" + userId
				+ ",\"IsAdmin\":" + isAdmin + "}],{\"FinishMode\":\"CLOSE\",\"RepeatCount\":1,\"Steps\":["
				+ "{\"Action\":\"NOTIFY_USER\",\"Order\":1,\"Timeout\":5,\"UserId\":" + userId + "},"
				+ "{\"Action\":\"NOTIFY_FROM_CALENDAR\",\"Order\":1,\"Timeout\":5,\"GroupScheduleId\":-2}]},"
				+ "[{\"Name\":\"Day\"},{\"Name\":\"Night\",\"Description\":\"second\"}]]"));
	}

	/**
	 * Takes Id from the first row, so the named schedule must exist. The group id is needed
	 * because every group made by createGroup has its own Day and Night.
	 */
	static long scheduleId(long groupId, String name) throws Exception {
		return query("admin", "", "SELECT Id FROM AlertManager.GroupSchedule WHERE GroupId = @g AND Name = @n",
				"{\"g\":" + groupId + ",\"n\":\"" + name + "\"}").get(0).get("Id").asLong();
	}

	/**
	 * Follows one group through its whole life: creation, the stored policy, one Update that
	 * replaces members, policy and schedules, a soft delete, and revival by name.
	 */
	@Test
	public void groupIsCreatedWithMembersPolicyAndSchedulesThenUpdatedAndDeleted() throws Exception {
		long uid = createUser("grp_member", "pw");
		long gid = createGroup("grp_ops", uid, true);
		long night = scheduleId(gid, "Night");
		// The group row holds the id of the policy made for it, and the steps and policy name
		// below are read by that id.
		long policy = query("admin", "", "SELECT EscalationPolicyId FROM AlertManager.Group WHERE Id = @g", "{\"g\":" + gid + "}")
				.get(0).get("EscalationPolicyId").asLong();
		// order 1 inserts before the step already there; schedule -2 is the second schedule given
		assertEquals("[{\"Action\":\"NOTIFY_FROM_CALENDAR\",\"Order\":1,\"UserId\":null,\"GroupScheduleId\":" + night + "},"
				+ "{\"Action\":\"NOTIFY_USER\",\"Order\":2,\"UserId\":" + uid + ",\"GroupScheduleId\":null}]",
				query("admin", "", "SELECT Action, Order, UserId, GroupScheduleId FROM AlertManager.EscalationStep WHERE EscalationPolicyId = @p ORDER BY Order",
						"{\"p\":" + policy + "}").toString());
		// createGroup gives the policy no name, so the server names it after the group with "
		// policy" appended.
		assertEquals("[{\"Name\":\"grp_ops policy\"}]",
				query("admin", "", "SELECT Name FROM AlertManager.EscalationPolicy WHERE Id = @p", "{\"p\":" + policy + "}").toString());

		// Update replaces what it is given. The members become only user 2, the policy gets one
		// step and an ASSIGN finish, and the schedule list names only Night by Id, so Day is
		// dropped. The new step has no Order and gets 1, as the check below shows.
		ok(TestServer.admin("AlertManager.Group/Update", "[{\"Id\":" + gid + ",\"Name\":\"grp_ops\",\"Color\":\"#00ff00\"},[{\"Id\":2,\"IsAdmin\":false}],"
				+ "{\"Name\":\"grp_ops policy\",\"FinishMode\":\"ASSIGN\",\"AssignToUserId\":2,\"Steps\":[{\"Action\":\"NOTIFY_ALL\",\"Timeout\":9}]},"
				+ "[{\"Id\":" + night + ",\"Name\":\"Night\"}]]"));
		// The IsAdmin flag that was sent is stored as Admin, and uid is gone because it was not
		// listed.
		assertEquals("[{\"UserId\":2,\"Admin\":false}]",
				query("admin", "", "SELECT UserId, Admin FROM AlertManager.GroupUser WHERE GroupId = @g", "{\"g\":" + gid + "}").toString());
		assertEquals("[{\"Id\":" + night + "}]",
				query("admin", "", "SELECT Id FROM AlertManager.GroupSchedule WHERE GroupId = @g", "{\"g\":" + gid + "}").toString());
		assertEquals("[{\"Action\":\"NOTIFY_ALL\",\"Order\":1}]",
				query("admin", "", "SELECT Action, Order FROM AlertManager.EscalationStep WHERE EscalationPolicyId = @p", "{\"p\":" + policy + "}").toString());

		// Delete marks the row Deleted instead of removing it, which is why the query below still
		// finds it.
		ok(TestServer.admin("AlertManager.Group/Delete", "[" + gid + "]"));
		assertEquals(true, query("admin", "", "SELECT Deleted FROM AlertManager.Group WHERE Id = @g", "{\"g\":" + gid + "}")
				.get(0).get("Deleted").asBoolean());
		// the same name again revives the deleted group, its policy named by default
		assertEquals(gid, createGroup("grp_ops", uid, true));
		// An unknown id answers 400 with the ServiceException not-found text, not a 404.
		assertFails(TestServer.admin("AlertManager.Group/Delete", "[999999]"), 400, "was not found.\",\"ErrorCode\":0,\"ExceptionType\":\"com.telletix.oncall.ServiceException");
	}

	@Test
	public void groupVerbsRefuseNonAdminsAndEmptyFields() throws Exception {
		// Minimal group with %s for the name: no members, a policy with no steps and one schedule.
		String group = "[{\"Name\":\"%s\",\"Color\":\"#000\"},[],{\"FinishMode\":\"CLOSE\",\"Steps\":[]},[{\"Name\":\"s\"}]]";
		assertFails(TestServer.invoke("user", "", "AlertManager.Group/Create", String.format(group, "grp_x")), 403, "Access is denied");
		assertFails(TestServer.admin("AlertManager.Group/Create", String.format(group, "")), 400, "Group name not specified.");
		// The first grp_twice goes through createGroup, so the template call with the same name is
		// the duplicate.
		createGroup("grp_twice", 2, false);
		assertFails(TestServer.admin("AlertManager.Group/Create", String.format(group, "grp_twice")), 400, "GROUP_NAME_NOT_UNIQUE");
		assertFails(TestServer.admin(S + "Create", "[1,{\"Name\":\"\"}]"), 400, "group schedule name is null");
	}

	/**
	 * Tomorrow in the admin's zone is used as the starting day, so the rules always lie in the
	 * future whatever day the test runs.
	 */
	@Test
	public void scheduleRulesMakeTheOnCallCalendar() throws Exception {
		long uid = createUser("grp_oncall", "pw");
		long gid = createGroup("grp_calendar", uid, true);
		long day = scheduleId(gid, "Day");
		// Create, Update and Delete of a schedule are only checked for status 200 on a throwaway
		// schedule; the rules below use Day.
		long extra = ok(TestServer.admin(S + "Create", "[" + gid + ",{\"Name\":\"Extra\"}]"));
		ok(TestServer.admin(S + "Update", "[{\"Id\":" + extra + ",\"Name\":\"Extra\",\"Description\":\"renamed\"}]"));
		ok(TestServer.admin(S + "Delete", "[" + extra + "]"));

		// every day 08:00-16:00 in the caller's time zone (admin's), from tomorrow on
		DateTimeZone tz = DateTimeZone.forID(query("admin", "", "SELECT TimeZone FROM AlertManager.User WHERE Id = 1", "{}")
				.get(0).get("TimeZone").asText());
		// Midnight tomorrow in tz; d1 and d2 are the next two local dates as text.
		DateTime tomorrow = new DateTime(tz).withTimeAtStartOfDay().plusDays(1);
		String d1 = tomorrow.toString("yyyy-MM-dd"), d2 = tomorrow.plusDays(1).toString("yyyy-MM-dd");
		// A DAY rule with Interval 1 repeats daily from BeginDate, each occurrence running from
		// FromTime to ToTime in the given zone.
		long rule = ok(TestServer.admin(S + "CreateRule", "[" + day + ",{\"UserId\":" + uid + ",\"Type\":\"DAY\",\"Timezone\":\"" + tz.getID()
				+ "\",\"BeginDate\":\"" + d1 + " 00:00\",\"Interval\":1,\"FromTime\":\"08:00\",\"ToTime\":\"16:00\"}]"));
		// The rule's times come back with seconds and milliseconds, as 08:00:00.000.
		assertEquals("08:00:00.000", TestServer.admin(S + "GetRuleForEdit", "[" + rule + "]").json().get("FromTime").asText());

		// GetCalendars takes the schedule ids, then a from date and a to date. The range from d1
		// to three days later yields 3 occurrences, on d1, d1+1 and d1+2; the occurrence on the
		// third day is not counted.
		String calendar = "[[" + day + "],\"" + d1 + "\",\"" + tomorrow.plusDays(3).toString("yyyy-MM-dd") + "\"]";
		JsonNode entries = TestServer.admin(S + "GetCalendars", calendar).json();
		assertEquals(3, entries.size());
		assertEquals(d1 + " 08:00:00.000", entries.get(0).get("BeginDate").asText());
		assertEquals(uid, entries.get(0).get("UserId").asLong());
		// Asks one schedule who is on call at a moment; 09:30 on d2 falls in the second
		// occurrence, so the DAY rule answers.
		JsonNode now = TestServer.admin(S + "GetOnCallUserAtTime", "[" + day + ",\"" + d2 + " 09:30\"]").json();
		assertEquals(rule, now.get(0).get("RuleId").asLong());

		// one occurrence is cut out; a time that is no occurrence is refused
		ok(TestServer.admin(S + "DeleteScheduleRuleOccurrence", "[" + rule + ",\"" + d2 + " 08:00\",\"" + d2 + " 16:00\"]"));
		// With the d2 occurrence cut out, 2 of the 3 remain.
		assertEquals(2, TestServer.admin(S + "GetCalendars", calendar).json().size());
		// The range must match an occurrence exactly: 09:00 lies inside the d1 occurrence but is
		// not its start.
		assertFails(TestServer.admin(S + "DeleteScheduleRuleOccurrence", "[" + rule + ",\"" + d1 + " 09:00\",\"" + d1 + " 16:00\"]"), 400,
				"GRPSCHEDRULE_OCCURRENCE_NOT_FOUND");
		// a single rule takes one occurrence over for another user
		long single = ok(TestServer.admin(S + "UpdateScheduleRuleOccurrence", "[" + rule + ",\"" + d1 + " 08:00\",\"" + d1 + " 16:00\","
				+ "{\"UserId\":2,\"Timezone\":\"" + tz.getID() + "\",\"BeginDate\":\"" + d1 + " 10:00\",\"EndDate\":\"" + d1 + " 12:00\"}]"));
		// The single rule returned above replaces the d1 occurrence, so the first calendar entry
		// is that rule, with user 2.
		JsonNode first = TestServer.admin(S + "GetCalendars", calendar).json().get(0);
		assertEquals(single, first.get("RuleId").asLong());
		assertEquals(2, first.get("UserId").asLong());
		// GetOnCallUsersAtTime covers every schedule, including other tests' schedules, so only
		// this Day schedule's entries are checked. At 11:00 on d1 that entry is user 2.
		for (JsonNode e : TestServer.admin(S + "GetOnCallUsersAtTime", "[\"" + d1 + " 11:00\"]").json()) {
			if (e.get("GroupScheduleId").asLong() == day) assertEquals(2, e.get("UserId").asLong());
		}

		ok(TestServer.admin(S + "DeleteRule", "[" + rule + "]"));
		// One entry is left. The single rule for d1 is a rule of its own and stays, d2 was already
		// cut, and the d1+2 occurrence goes with the deleted rule.
		assertEquals(1, TestServer.admin(S + "GetCalendars", calendar).json().size());

		// a 22:00-06:00 rule still holds after midnight, also when it began on a Sunday (6 Jan
		// 2030) or on the last day of the month
		long night = scheduleId(gid, "Night");
		// One body serves all three types and carries both WeekDays and DayIndex. Each occurrence
		// runs from 22:00 to 06:00, past midnight into the next day.
		String overnight = "[" + night + ",{\"UserId\":" + uid + ",\"Type\":\"%s\",\"Timezone\":\"" + tz.getID() + "\",\"BeginDate\":\"2030-01-01 00:00\""
				+ ",\"Interval\":1,\"WeekDays\":[\"SUNDAY\"],\"DayIndex\":31,\"FromTime\":\"22:00\",\"ToTime\":\"06:00\"}]";
		// Each pair is a type and a 02:00 query time on the morning after an occurrence began: two
		// days after BeginDate for DAY, the day after the first Sunday for WEEK, and the first of
		// the next month after day 31 for MONTH.
		String[][] cases = { { "DAY", "2030-01-03 02:00" }, { "WEEK", "2030-01-07 02:00" }, { "MONTH", "2030-02-01 02:00" } };
		for (String[] c : cases) {
			long overnightRule = ok(TestServer.admin(S + "CreateRule", String.format(overnight, c[0])));
			// The type is the assertion message, so a failure names its case. Each rule is deleted
			// afterwards so that only the next case's rule can answer on Night.
			assertEquals(c[0], overnightRule, TestServer.admin(S + "GetOnCallUserAtTime", "[" + night + ",\"" + c[1] + "\"]").json().get(0).get("RuleId").asLong());
			ok(TestServer.admin(S + "DeleteRule", "[" + overnightRule + "]"));
		}
	}

	/**
	 * Schedule and rule edits need group-admin rights, and bad rule fields are refused with their
	 * own messages.
	 */
	@Test
	public void scheduleRulesAreCheckedAndOnlyGroupAdminsMayEditThem() throws Exception {
		long admin = createUser("grp_gadmin", "pw");
		long member = createUser("grp_gmember", "pw");
		long gid = createGroup("grp_rights", admin, true);
		// With null policy and schedules, Update changes only the group and its members; Day is
		// still found below. After this call admin is a group admin and member a plain member.
		ok(TestServer.admin("AlertManager.Group/Update", "[{\"Id\":" + gid + ",\"Name\":\"grp_rights\",\"Color\":\"#1\"},[{\"Id\":" + admin
				+ ",\"IsAdmin\":true},{\"Id\":" + member + ",\"IsAdmin\":false}],null,null]"));
		ok(TestServer.invoke("grp_gadmin", "pw", S + "Create", "[" + gid + ",{\"Name\":\"ByGroupAdmin\"}]"));
		// A plain member gets 403 where the group admin above got 200.
		assertFails(TestServer.invoke("grp_gmember", "pw", S + "Create", "[" + gid + ",{\"Name\":\"ByMember\"}]"), 403, "Access is denied");

		long day = scheduleId(gid, "Day");
		// Rule template with %s for Type, Timezone and EndDate, in that order; the rule gives
		// member 08:00 to 09:00.
		String single = "[" + day + ",{\"UserId\":" + member + ",\"Type\":\"%s\",\"Timezone\":\"%s\",\"BeginDate\":\"2030-01-01 00:00\",\"EndDate\":\"%s\""
				+ ",\"Interval\":1,\"WeekDays\":[\"SUNDAY\"],\"FromTime\":\"08:00\",\"ToTime\":\"09:00\"}]";
		assertFails(TestServer.invoke("grp_gmember", "pw", S + "CreateRule", String.format(single, "SINGLE", "UTC", "2030-01-02 00:00")), 403,
				"Access is denied");
		// An empty zone id is refused with 400 before the type is looked at.
		assertFails(TestServer.admin(S + "CreateRule", String.format(single, "SINGLE", "", "2030-01-02 00:00")), 400, "Illegal timezone identifier");
		// EXCEPTION is a rule type that CreateRule does not accept.
		assertFails(TestServer.admin(S + "CreateRule", String.format(single, "EXCEPTION", "UTC", "2030-01-02 00:00")), 400, "invalid type");
		// 1 Jan 2030 is a Tuesday: a Sunday-only week rule ending on Wednesday never happens
		assertFails(TestServer.admin(S + "CreateRule", String.format(single, "WEEK", "UTC", "2030-01-03 00:00")), 400, "GRPSCHEDRULE_NO_OCCURRENCES");
	}
}
