/*
 * Tests incidents through the incident service and reads them back through its detail-with-history
 * call and a SWQL query over the alerts grid. setUp runs once for the class: it starts a GreenMail
 * SMTP server on a free port and points the outgoing mail settings at it. Before changing each
 * setting it records the old value in saved, and tearDown restores those values. setUp also
 * creates the one WEBSERVICE source that most incidents are raised on. userAndGroup builds a
 * notifiable user and their group. The create, detail, neighbours and grid helpers wrap the
 * service calls that the tests assert on.
 */
package com.telletix.oncall.rules;

import static com.telletix.oncall.test.TestServer.admin;
import static com.telletix.oncall.test.TestServer.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.test.TestServer;
import com.telletix.oncall.test.TestServer.Reply;

/**
 * Incidents through AlertManager.Incident (behind the licence check) and their search: the
 * neighbours in GetAlertDetailWithHistory and SWQL over the alerts grid view, with the test context's
 * valid licence. Notifications go to a GreenMail SMTP server, so an alert waits for its user as
 * escalation meant.
 */
public class IncidentServiceTest {

	/**
	 * Numbers the users and groups made by userAndGroup; tests rebuild the latest name with
	 * SEQ.get(), so that read must come before the next userAndGroup call.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();
	/**
	 * Holds each setting's value from before this class changed it, keyed by setting, for tearDown
	 * to put back.
	 */
	private static final Map<Setting, String> saved = new EnumMap<Setting, String>(Setting.class);
	private static GreenMail smtp;
	private static SettingsLogic settings;
	/**
	 * Id of the shared source that the first create overload raises every incident on.
	 */
	private static long source;

	@BeforeClass
	public static void setUp() throws Exception {
		// Port 0 with dynamicPort lets GreenMail pick a free port; the port it actually bound is
		// read back when the setting is written.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		smtp.start();
		settings = TestServer.context().getBean(SettingsLogic.class);
		set(Setting.MAIL_OUTGOING_HOST, "127.0.0.1");
		set(Setting.MAIL_OUTGOING_PORT, String.valueOf(smtp.getSmtp().getPort()));
		set(Setting.MAIL_EMAIL_ADDRESS, "oncall@inc.test");
		// The fixed name "inc-src" is the source name the grid row check expects.
		source = ok(admin("AlertManager.AlertSource/Create", "[{\"Name\":\"inc-src\",\"Type\":\"WEBSERVICE\"}]")).asLong();
	}

	static void set(Setting setting, String value) {
		// The old value is taken before the change; calling set twice for one setting would record
		// the class's own value, so each setting is set only once.
		saved.put(setting, settings.getStringValue(setting));
		settings.changeValue(setting, value);
	}

	@AfterClass
	public static void tearDown() {
		for (Map.Entry<Setting, String> e : saved.entrySet()) settings.changeValue(e.getKey(), e.getValue());
		// The null check covers a setUp that failed before the server was created.
		if (smtp != null) smtp.stop();
	}

	/** A user with a validated e-mail contact, in a group whose policy notifies them and waits. */
	static long[] userAndGroup() throws Exception {
		// The name, such as "inc3", is reused for the contact address, the group, the policy and
		// the password login below.
		String name = "inc" + SEQ.incrementAndGet();
		long u = ok(admin("AlertManager.User/Create", "[{\"Name\":\"" + name + "\",\"FullName\":\"" + name
				+ " user\",\"Enabled\":true,\"TimeZone\":\"UTC\",\"Locale\":\"en\",\"Roles\":[]},\"pw\"]")).asLong();
		long pref = ok(admin("AlertManager.UserNotificationPrefs/Create", "[" + u + ",{\"Value\":\"" + name
				+ "@inc.test\",\"Enabled\":true,\"Type\":\"EMAIL\",\"Order\":0,\"Timeout\":60,\"MessageFormat\":\"PLAIN_TEXT\"}]")).asLong();
		// Validating the contact lets the policy's NOTIFY_USER step reach it, which shows up as
		// USER_NOTIFIED in the history.
		ok(admin("AlertManager.User/ValidateContact", "[" + u + "," + pref + "]"));
		// The group has the user as its only member, plus a policy with a single NOTIFY_USER step,
		// a 60 timeout, FinishMode CLOSE and no repeats.
		long g = ok(admin("AlertManager.Group/Create", "[{\"Name\":\"" + name + "-g\",\"Color\":\"#654321\"},[{\"Id\":" + u
				+ "}],{\"Name\":\"" + name + "-p\",\"Steps\":[{\"Action\":\"NOTIFY_USER\",\"Timeout\":60,\"UserId\":" + u
				+ "}],\"FinishMode\":\"CLOSE\",\"RepeatCount\":0},[{\"Name\":\"" + name + "-s\"}]]")).asLong();
		return new long[] { u, g };
	}

	static long create(String message, String object, long group) throws Exception {
		// Positional arguments: source, null, message, severity "critical", object, properties
		// with Ticket T-1, group, null, and the note "raised by hand" that becomes the TRIGGERED
		// entry's note.
		return ok(admin("AlertManager.Incident/Create", "[" + source + ",null,\"" + message + "\",\"critical\",\"" + object
				+ "\",{\"Ticket\":\"T-1\"}," + group + ",null,\"raised by hand\"]")).asLong();
	}

	static long create(long src, String message, long group) throws Exception {
		// Raises an incident on a given source with only a message and a group, leaving severity,
		// object, properties and note null.
		return ok(admin("AlertManager.Incident/Create", "[" + src + ",null,\"" + message + "\",null,null,null," + group + ",null,null]")).asLong();
	}

	static JsonNode detail(long alert, String filter) throws Exception {
		// The filter is spliced in after SortAscending, so a filter that carries its own
		// SortAscending, as the object-descending search does, relies on the later key taking
		// effect.
		return ok(admin("AlertManager.Incident/GetAlertDetailWithHistory", "[" + alert
				+ ",{\"From\":0,\"To\":4102444800000,\"SortAscending\":true," + filter + "}]"));
	}

	static String neighbours(long alert, String filter) throws Exception {
		JsonNode d = detail(alert, filter);
		// A neighbour id of 0 stands for none, as in "0," + b for the first incident in a search.
		return d.get("prevId").asLong() + "," + d.get("nextId").asLong();
	}

	static JsonNode grid(long group) throws Exception {
		// Rows for one group, in id order, so get(0) is the oldest incident of that group.
		return ok(TestServer.post("/InformationService/Query", "admin", "", "{\"query\":\"SELECT Id, Message, State,"
				+ " AlertSourceName, GroupName, UserFullName FROM AlertManager.AlertsGridView WHERE GroupId = @g ORDER BY Id\","
				+ "\"parameters\":{\"g\":" + group + "}}")).get("results");
	}

	@Test
	public void anIncidentIsRaisedAcknowledgedNotedAndClosed() throws Exception {
		long[] ug = userAndGroup();
		// Rebuilds the user name that userAndGroup just used; that user logs in with the password
		// "pw".
		String user = "inc" + SEQ.get();
		long a = create("disk full", "db01", ug[1]);
		JsonNode d = detail(a, "\"SortColumn\":\"\"");
		assertEquals("disk full db01 critical T-1", d.get("Message").asText() + " " + d.get("Object").asText() + " "
				+ d.get("Severity").asText() + " " + d.get("Properties").get("Ticket").asText());
		assertEquals("TRIGGERED", d.get("AlertHistory").get(0).get("Type").asText());
		assertEquals("raised by hand", d.get("AlertHistory").get(0).get("Note").asText());
		// The whole history is searched because the notification entry's position is not fixed.
		assertTrue(d.get("AlertHistory").toString(), d.get("AlertHistory").toString().contains("\"USER_NOTIFIED\""));

		assertEquals(true, ok(TestServer.invoke(user, "pw", "AlertManager.Incident/AcknowledgeAlert", "[" + a + ",\"on it\"]")).asBoolean());
		assertEquals(true, ok(TestServer.invoke(user, "pw", "AlertManager.Incident/AddNote", "[" + a + ",\"looking\"]")).asBoolean());
		// row() joins source, group, user full name and state, giving for example "inc-src inc3-g
		// inc3 user ACKNOWLEDGED".
		assertEquals("inc-src " + user + "-g " + user + " user ACKNOWLEDGED", row(grid(ug[1]).get(0)));
		assertEquals(true, ok(TestServer.invoke(user, "pw", "AlertManager.Incident/CloseAlert", "[" + a + ",\"fixed\"]")).asBoolean());
		d = detail(a, "\"SortColumn\":\"\"");
		// The note given with the close becomes the detail's LastNote.
		assertEquals("CLOSED fixed", d.get("State").asText() + " " + d.get("LastNote").asText());
		assertEquals("CLOSED", grid(ug[1]).get(0).get("State").asText());

		// the notified user declines one; another goes to a second group, a third to its user
		long b = create("cpu high", "web1", ug[1]);
		assertEquals(true, ok(TestServer.invoke(user, "pw", "AlertManager.Incident/DeclineAlert", "[" + b + ",\"busy\"]")).asBoolean());
		assertTrue(detail(b, "\"SortColumn\":\"\"").get("AlertHistory").toString().contains("\"DECLINED\""));
		// user was read earlier, so this second userAndGroup call does not change who acts in the
		// rest of the test.
		long[] other = userAndGroup();
		long c = create("net down", "sw1", ug[1]);
		assertEquals(true, ok(admin("AlertManager.Incident/ReassignAlertToGroup", "[" + c + "," + other[1] + ",\"yours\"]")).asBoolean());
		// The reassigned incident is now the only one in the other group's grid.
		assertEquals(c, grid(other[1]).get(0).get("Id").asLong());
		long e = create("fan", "rack1", ug[1]);
		assertEquals(true, ok(admin("AlertManager.Incident/ReassignAlertToUser", "[" + e + "," + other[0] + ",null]")).asBoolean());
		assertEquals(other[0], detail(e, "\"SortColumn\":\"\"").get("User").get("ID").asLong());
	}

	/**
	 * Renders one grid row as "source group userFullName state" for a single string comparison.
	 */
	static String row(JsonNode r) {
		return r.get("AlertSourceName").asText() + " " + r.get("GroupName").asText() + " " + r.get("UserFullName").asText()
				+ " " + r.get("State").asText();
	}

	@Test
	public void theSearchFindsTheNeighboursOfAnIncident() throws Exception {
		long[] ug = userAndGroup();
		// The tag shares the number of the user just made, so the free-text filter matches only
		// this run's three messages.
		String tag = "srch" + SEQ.get();
		long a = create(tag + " b", "obj-2", ug[1]);
		long b = create(tag + " a", "obj-3", ug[1]);
		long c = create(tag + " c", "obj-1", ug[1]);
		// By time raised the order is a, b, c, other; a has message "b", b has "a", and c has "c",
		// with objects obj-2, obj-3 and obj-1.
		long other = create("unrelated", "obj-0", ug[1]);
		// time raised, ascending; the free text narrows to ours (unassigned, as new incidents are)
		assertEquals(a + "," + c, neighbours(b, "\"SortColumn\":\"\",\"FilterText\":\"" + tag + "\""));
		assertEquals("0," + b, neighbours(a, "\"SortColumn\":\"\",\"FilterText\":\"" + tag + "\""));
		// sorted by message, by object descending, and restricted by a condition
		assertEquals(b + "," + c, neighbours(a, "\"SortColumn\":\"message\",\"FilterText\":\"" + tag + "\""));
		// By object descending the order is b (obj-3), a (obj-2), c (obj-1), so c has a before it
		// and nothing after it.
		assertEquals(a + ",0", neighbours(c, "\"SortColumn\":\"object\",\"SortAscending\":false,\"FilterText\":\"" + tag + "\""));
		// Without the text filter the group condition lets in "unrelated", which comes after c.
		assertEquals(b + "," + other, neighbours(c, "\"SortColumn\":\"\",\"Condition\":[\"GroupId=" + ug[1] + "\"]"));
		// The object condition then drops obj-0, leaving c last.
		assertEquals(b + ",0", neighbours(c, "\"SortColumn\":\"\",\"Condition\":[\"GroupId=" + ug[1] + "\",\"object!=obj-0\"]"));
		// a sort on the user keeps the unassigned incidents
		assertTrue(!"0,0".equals(neighbours(c, "\"SortColumn\":\"UserFullName\",\"Condition\":[\"GroupId=" + ug[1] + "\"]")));
		// All four incidents remain in the group.
		assertEquals(4, grid(ug[1]).size());
	}

	@Test
	public void incidentErrorsAndAccess() throws Exception {
		long[] ug = userAndGroup();
		String user = "inc" + SEQ.get();
		// The group's own member is not allowed to raise an incident and gets 403.
		Reply r = TestServer.invoke(user, "pw", "AlertManager.Incident/Create", "[" + source + ",null,\"m\",null,null,null," + ug[1] + ",null,null]");
		assertEquals(403, r.status);
		r = admin("AlertManager.Incident/Create", "[" + source + ",null,\"\",null,null,null," + ug[1] + ",null,null]");
		assertTrue(r.body, r.body.contains("message is required"));
		r = admin("AlertManager.Incident/GetAlertDetailWithHistory", "[987654321,{}]");
		assertTrue(r.body, r.body.contains("ENTITY_NOT_FOUND - Alert with ID=987654321 not found."));
		// Appending the group id keeps the name unique on every run.
		long del = ok(admin("AlertManager.AlertSource/Create", "[{\"Name\":\"inc-del-" + ug[1] + "\",\"Type\":\"EMAIL\"}]")).asLong();
		long a = create(del, "to close", ug[1]);
		long open = create(del, "stays", ug[1]);
		ok(admin("AlertManager.Incident/CloseAlert", "[" + a + ",null]"));
		// Closing an incident that is already closed fails.
		r = admin("AlertManager.Incident/CloseAlert", "[" + a + ",null]");
		assertTrue(r.body, r.body.contains("ALERT_ALREADY_CLOSED"));
		// deleting a source with its alerts removes the closed ones only
		ok(admin("AlertManager.AlertSource/Delete", "[[" + del + "],true]"));
		// Only the incident that was still open remains in the group; the closed one went with its
		// source.
		assertEquals(1, grid(ug[1]).size());
		assertEquals(open, grid(ug[1]).get(0).get("Id").asLong());
	}
}
