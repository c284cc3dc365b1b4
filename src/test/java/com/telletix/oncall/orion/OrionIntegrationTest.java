package com.telletix.oncall.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.repository.OrionSyncEventRepository;
import com.telletix.oncall.db.repository.UserNotificationPrefsRepository;
import com.telletix.oncall.db.repository.UserRepository;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.test.TestServer;
import com.telletix.stubs.orion.OrionStandIn;

/** Orion alert sources against the Orion stand-in: creation, indications and the sync back. */
public class OrionIntegrationTest {

	private static OrionStandIn orion;
	private static GreenMail mail;
	private static JsonNode created;

	@BeforeClass
	public static void createOrionSource() throws Exception {
		// The loopback host name is used unless the orion.standin.host system property is set, and
		// the SMTP server binds to the same host.
		String host = System.getProperty("orion.standin.host", InetAddress.getLoopbackAddress().getHostName());
		orion = new OrionStandIn(host, 0).start();
		// an SMTP server, so that the escalation's e-mail goes out and the incident stays open
		int smtpPort;
		// Opening and closing a socket on port 0 yields a free port number for GreenMail to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			smtpPort = s.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(smtpPort, host, "smtp"));
		mail.start();
		SettingsLogic settings = TestServer.context().getBean(SettingsLogic.class);
		settings.changeValue(Setting.MAIL_OUTGOING_HOST, host);
		settings.changeValue(Setting.MAIL_OUTGOING_PORT, smtpPort);
		settings.changeValue(Setting.MAIL_EMAIL_ADDRESS, "oncall@orion.test");
		// Setting selfUrl makes the subscription's endpoint point back at the test server, which
		// createOrionAlertSourceOverHttp checks.
		TestServer.admin("AlertManager.SystemSettings/StoreValues", "[{\"global.selfUrl\":\"" + TestServer.url("/") + "\"}]");
		settings.changeValue(Setting.ORION_SYNC_RETRY_WAIT, 600);
		created = createSource("orion-main", orion.url(), "admin");
		long adminId = TestServer.context().getBean(UserRepository.class).findByName("admin").getId();
		// admin gets a validated e-mail preference, so the group's escalation waits on it
		long pref = TestServer.admin("AlertManager.UserNotificationPrefs/Create", "[" + adminId
				+ ",{\"Value\":\"admin@orion.test\",\"Enabled\":true,\"Type\":\"EMAIL\",\"Order\":1,\"Timeout\":60,\"MessageFormat\":\"PLAIN_TEXT\"}]").json().asLong();
		UserNotificationPrefsRepository prefs = TestServer.context().getBean(UserNotificationPrefsRepository.class);
		UserNotificationPref p = prefs.findOne(pref);
		p.setValidated(true);
		prefs.saveAndFlush(p);
		// The arguments are the group, an empty list, a policy with one NOTIFY_USER step for
		// admin, and a schedule list. The reply body is the new group id, pasted raw into the
		// routing call below.
		String group = TestServer.admin("AlertManager.Group/Create",
				"[{\"Name\":\"orion-grp\",\"Color\":\"#336699\"},[],{\"Name\":\"orion-policy\",\"FinishMode\":\"CLOSE\",\"Steps\":[{\"Action\":\"NOTIFY_USER\",\"Order\":1,\"Timeout\":60,\"UserId\":" + adminId + "}]},[{\"Name\":\"orion-schedule\"}]]").body;
		// The "Result" of the creation status is the source id. Every alert from the source goes
		// to the new group, because there are no rules.
		TestServer.admin("AlertManager.Rule/SetAlertSourceRouteToGroupRules",
				"[" + created.get("Result") + ",{\"DefaultGroupId\":" + group + ",\"Rules\":[]}]");
	}

	@AfterClass
	public static void stopOrion() throws Exception {
		orion.stop();
		mail.stop();
		SettingsLogic settings = TestServer.context().getBean(SettingsLogic.class);
		// The port goes back to 25 as a literal, while host and address go back to their declared
		// defaults.
		settings.changeValue(Setting.MAIL_OUTGOING_HOST, Setting.MAIL_OUTGOING_HOST.defaultValue);
		settings.changeValue(Setting.MAIL_OUTGOING_PORT, 25);
		settings.changeValue(Setting.MAIL_EMAIL_ADDRESS, Setting.MAIL_EMAIL_ADDRESS.defaultValue);
	}

	/** Starts CreateOrionAlertSource over HTTP and reads the process back until it has finished. */
	private static JsonNode createSource(String name, String url, String password) throws Exception {
		JsonNode status = TestServer.admin("AlertManager.AlertSource/CreateOrionAlertSource", "[{\"Name\":\"" + name
				+ "\",\"Url\":\"" + url + "\",\"AdminUserName\":\"admin\",\"AdminPassword\":\"" + password + "\"}]").json();
		// Polls at most 100 times at 100 ms, about 10 seconds. The last status is returned even if
		// it never finished, so the caller's State assertion shows a timeout.
		for (int i = 0; i < 100 && !status.get("Finished").asBoolean(); i++) {
			Thread.sleep(100);
			status = TestServer.admin("AlertManager.Utility/GetProcessStatus", "[\"" + status.get("ProcessId").asText() + "\"]").json();
		}
		return status;
	}

	private static JsonNode incident(String identityPart) throws Exception {
		// Logs in as admin with an empty password. It scans all alerts, returns the first whose
		// Identity contains the given part, and returns null if none does, which the await
		// conditions test for.
		JsonNode rows = TestServer.post("/InformationService/Query", "admin", "", "{\"query\":\"SELECT Id, State, Identity, Message FROM AlertManager.Alert\"}")
				.json().get("results");
		for (JsonNode row : rows) {
			if (row.get("Identity").asText().contains(identityPart)) return row;
		}
		return null;
	}

	private static String history(long alertId) throws Exception {
		// The alert id is passed as the named parameter @a, and the raw JSON body is returned for
		// substring checks.
		return TestServer.post("/InformationService/Query", "admin", "", "{\"query\":\"SELECT Type, Note FROM AlertManager.AlertHistory WHERE AlertId=@a\",\"parameters\":{\"a\":" + alertId + "}}").body;
	}

	private static int addNoteCalls() {
		return orion.calls.toString().split("AddNote", -1).length - 1;
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Every wait in this class gives up after 15 seconds.
		TestServer.await(condition, 15000);
	}

	@Test
	public void createOrionAlertSourceOverHttp() throws Exception {
		assertEquals(created.toString(), "DONE", created.get("State").asText());
		assertEquals(4, created.get("Steps").size());
		JsonNode last = created.get("Steps").get(3);
		assertEquals("Creating the connection", last.get("Name").asText());
		assertEquals("The connection was created.", last.get("Message").asText());
		assertEquals(1, orion.subscriptions.size());
		assertEquals(TestServer.url("/Orion/AlertNotification/OnIndication"), orion.subscriptions.get(0).get("EndpointAddress"));
		assertTrue(orion.accounts.containsKey(orion.subscriptions.get(0).get("Username")));
	}

	@Test
	public void wrongPasswordNoOrionAndNotPrimaryAnswerWithTheCodesMessages() throws Exception {
		OrionStandIn second = new OrionStandIn(InetAddress.getLoopbackAddress().getHostName(), 0).start();
		try {
			JsonNode wrong = createSource("orion-badpwd", second.url(), "nope");
			assertEquals("DONE_FAILED", wrong.get("State").asText());
			assertEquals("The Orion user name or password is wrong.", wrong.get("Steps").get(1).get("Message").asText());
			second.serverType = "Additional";
			JsonNode notPrimary = createSource("orion-second", second.url(), "admin");
			assertEquals("The server is not the primary Orion server; the primary is ORION-PRIMARY.",
					notPrimary.get("Steps").get(2).get("Message").asText());
		} finally {
			second.stop();
		}
		JsonNode noOrion = createSource("orion-none", TestServer.url("/nothing/"), "");
		assertEquals("The server is not an Orion server.", noOrion.get("Steps").get(1).get("Message").asText());
		int closed;
		// The port is released before use, so connecting to it is refused at the first step.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		JsonNode refused = createSource("orion-refused", "http://127.0.0.1:" + closed, "admin");
		assertEquals("Could not connect to 127.0.0.1 on port " + closed + ".", refused.get("Steps").get(0).get("Message").asText());
	}

	@Test
	public void indicationsCreateAndUpdateTheIncident() throws Exception {
		// trigger returns the response codes of what it sent; a single 200 means the indication
		// was accepted.
		assertEquals("[200]", orion.trigger("def-ind", "11", "CPU high on node 11", "Critical").values().toString());
		await(() -> incident("def-ind") != null);
		final long id = incident("def-ind").get("Id").asLong();
		orion.note("def-ind", "11", "jdoe", "looking at it");
		await(() -> history(id).contains("looking at it"));
		orion.acknowledge("def-ind", "11", "admin", "mine");
		await(() -> "ACKNOWLEDGED".equals(incident("def-ind").get("State").asText()));
		orion.reset("def-ind", "11");
		await(() -> history(id).contains("The alert was reset in Orion"));
		// triggered again while the incident is open: the incident is updated
		orion.trigger("def-ind", "11", "CPU high again on node 11", "Critical");
		await(() -> incident("def-ind").get("Message").asText().contains("CPU high again"));
	}

	@Test
	public void acknowledgeNoteAndCloseSyncBackWithRetries() throws Exception {
		orion.trigger("def-sync", "22", "Disk full", "Warning");
		await(() -> incident("def-sync") != null);
		long id = incident("def-sync").get("Id").asLong();
		assertEquals("true", TestServer.admin("AlertManager.Incident/AcknowledgeAlert", "[" + id + ",\"on it\"]").body);
		await(() -> Boolean.TRUE.equals(orion.alert("def-sync", "22").get("acknowledged")));
		Map<String, Object> alert = orion.alert("def-sync", "22");
		assertEquals("admin", alert.get("acknowledgedBy"));
		assertEquals("Acknowledged:on it", alert.get("notes"));
		assertFalse("the echo of our own ack is ignored", history(id).contains("Acknowledged in Orion"));

		orion.stop();
		TestServer.admin("AlertManager.Incident/AddNote", "[" + id + ",\"while down\"]");
		Thread.sleep(1000);
		orion.start();
		await(() -> ((String) orion.alert("def-sync", "22").get("notes")).endsWith("while down"));

		TestServer.admin("AlertManager.Incident/CloseAlert", "[" + id + ",\"fixed\"]");
		await(() -> ((String) orion.alert("def-sync", "22").get("notes")).endsWith("Closed by admin: fixed"));
	}

	@Test
	public void syncEventsThatOrionRefusesOrThatFailTooOftenAreDropped() throws Exception {
		OrionSyncEventRepository events = TestServer.context().getBean(OrionSyncEventRepository.class);
		SettingsLogic settings = TestServer.context().getBean(SettingsLogic.class);
		orion.trigger("def-drop", "33", "Link down", "Critical");
		await(() -> incident("def-drop") != null);
		long id = incident("def-drop").get("Id").asLong();
		orion.reset("def-drop", "33");
		// Counting first means the wait below sees only calls caused by this note.
		int before = addNoteCalls();
		TestServer.admin("AlertManager.Incident/AddNote", "[" + id + ",\"after reset\"]");
		await(() -> addNoteCalls() > before && events.count() == 0);
		// The extra second gives any retry time to happen before checking that exactly one call
		// was made.
		Thread.sleep(1500);
		assertEquals("an alert no longer triggered (code 1) is not retried", before + 1, addNoteCalls());

		orion.trigger("def-drop", "33", "Link down again", "Critical");
		settings.changeValue(Setting.ORION_SYNC_MAX_ATTEMPTS, 2);
		orion.stop();
		try {
			TestServer.admin("AlertManager.Incident/AddNote", "[" + id + ",\"lost\"]");
			await(() -> events.count() == 0);
		} finally {
			orion.start();
			settings.changeValue(Setting.ORION_SYNC_MAX_ATTEMPTS, 5);
		}
		// After restart and the limit back at 5, a new note gets through.
		TestServer.admin("AlertManager.Incident/AddNote", "[" + id + ",\"kept\"]");
		await(() -> "kept".equals(orion.alert("def-drop", "33").get("notes")));
	}

	@Test
	public void deletingTheSourceUnsubscribesAndShutsOutItsServiceAccount() throws Exception {
		OrionStandIn other = new OrionStandIn(InetAddress.getLoopbackAddress().getHostName(), 0).start();
		try {
			JsonNode status = createSource("orion-deleted", other.url(), "admin");
			Map<String, String> sub = other.subscriptions.get(0);
			String indication = "{\"subscriptionId\":\"1\",\"indicationType\":\"Orion.AlertTriggered\",\"indicationProperties\":{},"
					+ "\"sourceInstanceProperties\":{\"alertType\":\"Orion.AlertStatus\",\"alertDefinitionId\":\"def-del\",\"objectId\":\"1\"}}";
			assertEquals(200, TestServer.post("/Orion/AlertNotification/OnIndication", sub.get("Username"), sub.get("Password"), indication).status);
			// Delete takes an array of source ids and a flag; the body true means it succeeded.
			assertEquals("true", TestServer.admin("AlertManager.AlertSource/Delete", "[[" + status.get("Result") + "],false]").body);
			await(() -> other.subscriptions.isEmpty());
			// The same credentials that were accepted before deletion are now refused with 401.
			assertEquals(401, TestServer.post("/Orion/AlertNotification/OnIndication", sub.get("Username"), sub.get("Password"), indication).status);
		} finally {
			other.stop();
		}
	}
}
