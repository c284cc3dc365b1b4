/*
 * Calls the system verbs through TestServer and checks their effects on the settings service, on
 * the caller's user row and on the status of a background process. Settings are read and put back
 * directly through the SettingsLogic bean, so the server's settings are left as other tests
 * expect.
 */
package com.telletix.oncall.swis.verbs;

import static com.telletix.oncall.swis.verbs.UserVerbsTest.assertFails;
import static com.telletix.oncall.swis.verbs.UserVerbsTest.createUser;
import static com.telletix.oncall.swis.verbs.UserVerbsTest.ok;
import static com.telletix.oncall.swis.verbs.UserVerbsTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import com.telletix.oncall.common.Setting;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.test.TestServer;

/** System settings, time zones, the EULA and background process status over SWIS. */
public class SystemVerbsTest {

	/**
	 * Prefix of the utility verbs.
	 */
	static final String U = "AlertManager.Utility/";

	@Test
	public void settingsAreStoredAllOrNothing() throws Exception {
		// Values are read from the bean directly, so the checks don't go through the verb under
		// test; days is the value put back at the end.
		SettingsLogic settings = TestServer.context().getBean(SettingsLogic.class);
		long days = settings.getNumberValue(Setting.GLOBAL_DB_EXPIRE_DAYS, 0);
		String store = "AlertManager.SystemSettings/StoreValues";
		try {
			// StoreValues takes one object mapping setting names to values; days + 7 always
			// differs from the current value, so the change is visible.
			ok(TestServer.admin(store, "[{\"global.db.expire.days\":\"" + (days + 7) + "\",\"global.db.expire.days.enabled\":\"TRUE\"}]"));
			assertEquals(days + 7, settings.getNumberValue(Setting.GLOBAL_DB_EXPIRE_DAYS, 0));
			assertEquals(true, settings.getBoolValue(Setting.GLOBAL_DB_EXPIRE_DAYS_ENABLED));
			// an unknown name or a bad value undoes the whole call
			assertFails(TestServer.admin(store, "[{\"global.db.expire.days\":\"1\",\"usr.no.such\":\"x\"}]"), 400, "SETTING_UNKNOWN");
			// Here enabled=false comes first, so if names were applied one at a time, enabled
			// would already have changed. The checks below show that it did not.
			assertFails(TestServer.admin(store, "[{\"global.db.expire.days.enabled\":false,\"global.db.expire.days\":\"many\"}]"), 400,
					"Value is not a number.");
			assertEquals(days + 7, settings.getNumberValue(Setting.GLOBAL_DB_EXPIRE_DAYS, 0));
			assertEquals(true, settings.getBoolValue(Setting.GLOBAL_DB_EXPIRE_DAYS_ENABLED));
			// A non-admin is refused by role with 403.
			assertFails(TestServer.invoke("user", "", store, "[{\"global.db.expire.days\":\"1\"}]"), 403, "Access is denied");
		} finally {
			// Puts days back and turns expiry off, however far the test got.
			settings.changeValue(Setting.GLOBAL_DB_EXPIRE_DAYS, days);
			settings.changeValue(Setting.GLOBAL_DB_EXPIRE_DAYS_ENABLED, false);
		}
	}

	@Test
	public void timeZonesAndEulaAreAcceptedByTheCaller() throws Exception {
		long uid = createUser("sys_eula", "pw");
		// The map is keyed by display name, with the zone id as the value.
		JsonNode zones = TestServer.invoke("sys_eula", "pw", U + "GetTimeZones", "[]").json();
		assertEquals("CET", zones.get("Central European Time").asText());
		JsonNode eula = TestServer.invoke("sys_eula", "pw", U + "GetCurrentEula", "[]").json();
		String version = eula.get("Version").asText();
		assertEquals("1.0", version);
		assertTrue(eula.get("Content").asText().length() > 0);
		// The accepted version is stored on the caller's own user row, which admin reads back
		// below.
		ok(TestServer.invoke("sys_eula", "pw", U + "AcceptEulaVersion", "[\"" + version + "\"]"));
		assertEquals(version, query("admin", "", "SELECT LastVersionAcceptedEULA FROM AlertManager.User WHERE Id = @u", "{\"u\":" + uid + "}")
				.get(0).get("LastVersionAcceptedEULA").asText());
	}

	@Test
	public void processStatusFollowsABackgroundProcess() throws Exception {
		int closed;
		// Binds a free port and closes it at once, leaving a port where nothing listens, so the
		// connection attempt below fails quickly.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// Creating the alert source starts a background process and answers at once with its
		// ProcessId. The URL points at the closed port.
		JsonNode started = TestServer.admin("AlertManager.AlertSource/CreateOrionAlertSource", "[{\"Name\":\"sys_process\",\"Type\":\"ORION\","
				+ "\"Url\":\"http://127.0.0.1:" + closed + "\",\"AdminUserName\":\"admin\",\"AdminPassword\":\"admin\"}]").json();
		String id = started.get("ProcessId").asText();
		JsonNode status = null;
		// Polls every 100 ms, at most 100 times (about 10 s), until Finished is true, asking as a
		// non-admin. If the process never finishes, the State check below fails.
		for (int i = 0; i < 100 && (status == null || !status.get("Finished").asBoolean()); i++) {
			Thread.sleep(100);
			status = TestServer.invoke("user", "", U + "GetProcessStatus", "[\"" + id + "\"]").json();
		}
		assertEquals("DONE_FAILED", status.get("State").asText());
		JsonNode step = status.get("Steps").get(0);
		assertEquals("contacting", step.get("Id").asText());
		assertEquals("FAILED", step.get("State").asText());
		assertTrue(step.get("Exception").asText().startsWith("java.net.ConnectException"));
		// An unknown process id gets an empty body instead of an error text.
		assertEquals("", TestServer.admin(U + "GetProcessStatus", "[\"sys-no-such-process\"]").body);
	}
}
