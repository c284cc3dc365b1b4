/*
 * Tests the user, contact-info and notification-preference verbs, and holds the helpers that the
 * group and system tests import. Every verb goes through TestServer, either as admin or as a named
 * user. Answers are checked with ok or assertFails, and stored state is read back with query, a
 * SWQL request to the same server. Users get prefixed names because all tests share one server and
 * database; the built-in admin (Id 1) and user (Id 2) serve as callers and as targets of refused
 * changes.
 */
package com.telletix.oncall.swis.verbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import com.telletix.oncall.common.Setting;
import com.telletix.oncall.db.repository.SentNotificationRepository;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.test.TestServer;
import com.telletix.oncall.test.TestServer.Reply;

/** Users, their contact info and notification preferences over SWIS, and SWQL queries of them. */
public class UserVerbsTest {

	/**
	 * Asserts status 200, with the body as the failure message. Returns the body as a number when
	 * it is only digits (a new row's id) and 0 otherwise, so verbs with other answers can still be
	 * checked; an empty body or a minus sign also gives 0.
	 */
	static long ok(Reply r) {
		assertEquals(r.body, 200, r.status);
		return r.body.matches("\\d+") ? Long.parseLong(r.body) : 0;
	}

	/**
	 * Makes an enabled user in UTC with no roles and the login name as FullName, passing the
	 * password as the second argument; returns its id.
	 */
	static long createUser(String name, String password) throws Exception {
		return ok(TestServer.admin("AlertManager.User/Create", "[{\"Name\":\"" + name + "\",\"FullName\":\"" + name
				+ "\",\"Enabled\":true,\"TimeZone\":\"UTC\",\"Roles\":[]},\"" + password + "\"]"));
	}

	static JsonNode query(String user, String password, String swql, String parameters) throws Exception {
		Reply r = TestServer.post("/InformationService/Query", user, password,
				"{\"query\":\"" + swql + "\",\"parameters\":" + parameters + "}");
		assertEquals(r.body, 200, r.status);
		return r.json().get("results");
	}

	/**
	 * Checks the status first, then that the body contains text. A substring match still works
	 * when the message also carries ids or exception details.
	 */
	static void assertFails(Reply r, int status, String text) {
		assertEquals(r.body, status, r.status);
		assertTrue(r.body, r.body.contains(text));
	}

	@Test
	public void userIsCreatedUpdatedQueriedAndDeleted() throws Exception {
		long id = createUser("usr_life", "pw1");
		// The user updates its own record, renaming itself and changing its password to pw2
		// through the second argument.
		ok(TestServer.invoke("usr_life", "pw1", "AlertManager.User/Update",
				"[{\"Id\":" + id + ",\"Name\":\"usr_renamed\",\"FullName\":\"Life Cycle\",\"Enabled\":true,\"Location\":\"Brno\",\"Roles\":[]},\"pw2\"]"));
		// The old name with the new password gets 401, which shows the login name really changed.
		assertEquals(401, TestServer.invoke("usr_life", "pw2", "AlertManager.Utility/GetCurrentEula", "[]").status);
		JsonNode rows = query("usr_renamed", "pw2", "SELECT Name, FullName, Location, Deleted FROM AlertManager.User WHERE Id = @id",
				"{\"id\":" + id + "}");
		assertEquals("[{\"Name\":\"usr_renamed\",\"FullName\":\"Life Cycle\",\"Location\":\"Brno\",\"Deleted\":false}]", rows.toString());
		// Delete takes a list of ids; the row stays and is marked Deleted.
		ok(TestServer.admin("AlertManager.User/Delete", "[[" + id + "]]"));
		assertEquals(true, query("admin", "", "SELECT Deleted FROM AlertManager.User WHERE Id = @id", "{\"id\":" + id + "}")
				.get(0).get("Deleted").asBoolean());
	}

	@Test
	public void contactInfoIsCreatedSavedUpdatedAndDeleted() throws Exception {
		long uid = createUser("usr_contact", "pw");
		String c = "AlertManager.UserContactInfo/";
		// The owner creates the contact itself, not admin.
		long cid = ok(TestServer.invoke("usr_contact", "pw", c + "Create", "[" + uid + ",{\"Name\":\"work\",\"Type\":\"EMAIL\",\"Value\":\"w@example.com\"}]"));
		// Save gets a whole list: the entry with an Id is changed and the one without an Id is
		// added, giving two rows, ordered by Name as cell then office.
		ok(TestServer.admin(c + "Save", "[" + uid + ",[{\"Id\":" + cid
				+ ",\"Name\":\"office\",\"Type\":\"EMAIL\",\"Value\":\"o@example.com\"},{\"Name\":\"cell\",\"Type\":\"SMS\",\"Value\":\"+420111\"}]]"));
		JsonNode rows = query("admin", "", "SELECT Name, Type, Value FROM AlertManager.UserContactInfo WHERE UserId = @u ORDER BY Name", "{\"u\":" + uid + "}");
		assertEquals("[{\"Name\":\"cell\",\"Type\":\"SMS\",\"Value\":\"+420111\"},{\"Name\":\"office\",\"Type\":\"EMAIL\",\"Value\":\"o@example.com\"}]",
				rows.toString());
		ok(TestServer.admin(c + "Update", "[" + uid + ",{\"Id\":" + cid + ",\"Name\":\"desk\",\"Type\":\"PHONE\",\"Value\":\"123\"}]"));
		ok(TestServer.admin(c + "Delete", "[" + uid + ",[" + cid + "]]"));
		// After the Update and the Delete of cid, 1 row is left: the contact that Save added.
		assertEquals(1, query("admin", "", "SELECT Id FROM AlertManager.UserContactInfo WHERE UserId = @u", "{\"u\":" + uid + "}").size());
	}

	@Test
	public void notificationPrefIsValidatedOnceForItsAddress() throws Exception {
		long uid = createUser("usr_pref", "pw");
		String p = "AlertManager.UserNotificationPrefs/";
		String pref = "\"Value\":\"usr_pref@example.com\",\"Enabled\":true,\"Type\":\"EMAIL\",\"Timeout\":5,\"MessageFormat\":\"PLAIN_TEXT\"";
		// Both prefs share one address and differ only in Order.
		long first = ok(TestServer.admin(p + "Create", "[" + uid + ",{" + pref + ",\"Order\":1}]"));
		long second = ok(TestServer.admin(p + "Create", "[" + uid + ",{" + pref + ",\"Order\":2}]"));
		// only the first pref of an address asks the user to validate it
		SentNotificationRepository sent = TestServer.context().getBean(SentNotificationRepository.class);
		int asked = 0;
		// Scans every sent notification and counts this user's; there must be exactly one, and it
		// must point at the first pref.
		for (com.telletix.oncall.db.entity.SentNotification n : sent.findAll()) {
			if (n.getUserId() == uid) {
				assertEquals(first, n.getUserNotificationPrefId());
				asked++;
			}
		}
		assertEquals(1, asked);
		// Validating the first pref validates every pref with the same address, the second
		// included, as the query below shows.
		ok(TestServer.admin("AlertManager.User/ValidateContact", "[" + uid + "," + first + "]"));
		// a pref added later for a validated address is validated too
		long third = ok(TestServer.admin(p + "Create", "[" + uid + ",{" + pref + ",\"Order\":3}]"));
		JsonNode rows = query("admin", "", "SELECT Id, Validated FROM AlertManager.UserNotificationPrefs WHERE UserId = @u ORDER BY Id",
				"{\"u\":" + uid + "}");
		assertEquals("[{\"Id\":" + first + ",\"Validated\":true},{\"Id\":" + second + ",\"Validated\":true},{\"Id\":" + third
				+ ",\"Validated\":true}]", rows.toString());
		// a new address must be validated again
		ok(TestServer.admin(p + "Update", "[" + uid + ",{\"Id\":" + second + "," + pref.replace("PLAIN_TEXT", "RICH_HTML")
				.replace("usr_pref@", "usr_pref2@").replace("true", "false") + ",\"Order\":1}]"));
		// The Update above gave the second pref a new address, RICH_HTML and Enabled false (the
		// only "true" in pref), and moving to an unvalidated address cleared Validated. After the
		// other two are deleted, that row is the only one left.
		ok(TestServer.admin(p + "Delete", "[" + uid + ",[" + first + "," + third + "]]"));
		assertEquals("[{\"MessageFormat\":\"RICH_HTML\",\"Order\":1,\"Enabled\":false,\"Validated\":false}]", query("admin", "",
				"SELECT MessageFormat, Order, Enabled, Validated FROM AlertManager.UserNotificationPrefs WHERE UserId = @u", "{\"u\":" + uid + "}").toString());
	}

	/**
	 * Calls by the built-in non-admin user: creating and deleting get 403, and updating someone
	 * else's record gets 400. The admin (Id 1) may neither disable nor delete itself.
	 */
	@Test
	public void nonAdminIsRefusedAdminVerbsAndOtherUsers() throws Exception {
		long other = createUser("usr_victim", "pw");
		assertFails(TestServer.invoke("user", "", "AlertManager.User/Create",
				"[{\"Name\":\"usr_x\",\"TimeZone\":\"UTC\",\"Enabled\":true,\"Roles\":[]},\"pw\"]"), 403, "Access is denied");
		assertFails(TestServer.invoke("user", "", "AlertManager.User/Delete", "[[" + other + "]]"), 403, "Access is denied");
		// Non-admins may update their own record, so this refusal comes from the ownership check
		// (400) rather than the role check (403).
		assertFails(TestServer.invoke("user", "", "AlertManager.User/Update",
				"[{\"Id\":" + other + ",\"Name\":\"usr_victim\",\"FullName\":\"Hacked\",\"Enabled\":true,\"Roles\":[]},\"\"]"), 400, "USER_ACCESS_DENIED");
		// Id 1 is admin, the caller itself, so disabling it is refused.
		assertFails(TestServer.admin("AlertManager.User/Update", "[{\"Id\":1,\"Name\":\"admin\",\"Enabled\":false,\"Roles\":[]},\"\"]"),
				400, "USER_CANNOT_DISABLE_ACTUAL");
		assertFails(TestServer.admin("AlertManager.User/Delete", "[[1]]"), 400, "USER_CANNOT_DELETE_ACTUAL");
	}

	/**
	 * Each bad input answers 400 with the text of the check that caught it.
	 */
	@Test
	public void emptyOrWrongFieldsAnswerWithTheCodesOwnError() throws Exception {
		long uid = createUser("usr_fields", "pw");
		assertFails(TestServer.admin("AlertManager.User/Create", "[{\"Name\":\"\",\"TimeZone\":\"UTC\",\"Roles\":[]},\"pw\"]"), 400,
				"user.name is required");
		// usr_fields was made just above, so this is a duplicate login name.
		assertFails(TestServer.admin("AlertManager.User/Create", "[{\"Name\":\"usr_fields\",\"TimeZone\":\"UTC\",\"Roles\":[]},\"pw\"]"), 400,
				"USER_LOGINNAME_NOT_UNIQUE");
		assertFails(TestServer.admin("AlertManager.UserContactInfo/Create", "[" + uid + ",{\"Name\":\"\",\"Type\":\"EMAIL\",\"Value\":\"a@b.c\"}]"),
				400, "userContactInfo.name is required");
		assertFails(TestServer.admin("AlertManager.UserNotificationPrefs/Create", "[" + uid + ",{\"Value\":\"\",\"Type\":\"EMAIL\",\"MessageFormat\":\"PLAIN_TEXT\"}]"),
				400, "userNotificationPref.value is required");
		// An unknown user id is reported through the service's not-found error.
		assertFails(TestServer.admin("AlertManager.UserContactInfo/Create", "[999999,{\"Name\":\"n\",\"Type\":\"EMAIL\",\"Value\":\"a@b.c\"}]"),
				400, "was not found.\",\"ErrorCode\":0,\"ExceptionType\":\"com.telletix.oncall.ServiceException");
		// a contact of another user is not found for this one
		long cid = ok(TestServer.admin("AlertManager.UserContactInfo/Create", "[" + uid + ",{\"Name\":\"n\",\"Type\":\"EMAIL\",\"Value\":\"a@b.c\"}]"));
		// cid belongs to uid, so asking for it under user 2 is not found, and the message names
		// both ids.
		assertFails(TestServer.admin("AlertManager.UserContactInfo/Delete", "[2,[" + cid + "]]"), 400,
				"Contact information " + cid + " of user 2 was not found.");
	}

	@Test
	public void contactMayNotUseTheProgramsOwnMailAddress() throws Exception {
		long uid = createUser("usr_loop", "pw");
		SettingsLogic settings = TestServer.context().getBean(SettingsLogic.class);
		String before = settings.getStringValue(Setting.MAIL_EMAIL_ADDRESS);
		// The program's own mail address is set to the test address; the finally puts the old
		// value back even when a check fails.
		settings.changeValue(Setting.MAIL_EMAIL_ADDRESS, "usr_loop_ac@example.com");
		try {
			// Contacts and notification prefs are both checked against that setting.
			assertFails(TestServer.admin("AlertManager.UserContactInfo/Create",
					"[" + uid + ",{\"Name\":\"n\",\"Type\":\"EMAIL\",\"Value\":\"usr_loop_ac@example.com\"}]"), 400, "USER_EMAIL_MATCHES_AC_EMAIL_ADDRESS");
			assertFails(TestServer.admin("AlertManager.UserNotificationPrefs/Create", "[" + uid
					+ ",{\"Value\":\"usr_loop_ac@example.com\",\"Type\":\"EMAIL\",\"MessageFormat\":\"PLAIN_TEXT\"}]"), 400, "USER_EMAIL_MATCHES_AC_EMAIL_ADDRESS");
		} finally {
			settings.changeValue(Setting.MAIL_EMAIL_ADDRESS, before);
		}
	}

	@Test
	public void deletedUserCreatedAgainIsRevivedWithoutOldContacts() throws Exception {
		long uid = createUser("usr_again", "pw");
		ok(TestServer.admin("AlertManager.UserContactInfo/Create", "[" + uid + ",{\"Name\":\"n\",\"Type\":\"EMAIL\",\"Value\":\"again@example.com\"}]"));
		ok(TestServer.admin("AlertManager.User/Delete", "[[" + uid + "]]"));
		// A deleted user can no longer log in.
		assertEquals(401, TestServer.invoke("usr_again", "pw", "AlertManager.Utility/GetCurrentEula", "[]").status);
		// Creating the same name again returns the same id. The new password takes effect, since
		// the query below logs in with pw2, and the old contact is gone.
		assertEquals(uid, createUser("usr_again", "pw2"));
		assertEquals(0, query("usr_again", "pw2", "SELECT Id FROM AlertManager.UserContactInfo WHERE UserId = @u", "{\"u\":" + uid + "}").size());
	}

	@Test
	public void rolesGivenByIdDecideWhoIsAdmin() throws Exception {
		UserLogic users = TestServer.context().getBean(UserLogic.class);
		// User/Create takes roles as objects with an id, so the ids are looked up through the
		// UserLogic bean.
		long adminRole = users.getRole("ROLE_ADMIN").getId(), userRole = users.getRole("ROLE_USER").getId();
		// usr_boss gets the admin role and can then delete another user.
		long boss = ok(TestServer.admin("AlertManager.User/Create", "[{\"Name\":\"usr_boss\",\"TimeZone\":\"UTC\",\"Enabled\":true,"
				+ "\"Roles\":[{\"id\":" + adminRole + "}]},\"pw\"]"));
		long victim = createUser("usr_fired", "pw");
		ok(TestServer.invoke("usr_boss", "pw", "AlertManager.User/Delete", "[[" + victim + "]]"));
		// An admin may not change its own role, so usr_boss dropping itself to the user role is
		// refused.
		assertFails(TestServer.invoke("usr_boss", "pw", "AlertManager.User/Update", "[{\"Id\":" + boss
				+ ",\"Name\":\"usr_boss\",\"Enabled\":true,\"Roles\":[{\"id\":" + userRole + "}]},\"\"]"), 400, "Cannot change active user's role.");
		// user (Id 2) has no admin rights and cannot give itself the admin role.
		assertFails(TestServer.invoke("user", "", "AlertManager.User/Update", "[{\"Id\":2,\"Name\":\"user\",\"Enabled\":true,"
				+ "\"Roles\":[{\"id\":" + adminRole + "}]},\"\"]"), 400, "User does not have admin privileges");
	}
}
