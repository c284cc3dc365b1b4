/*
 * Starts an in-memory directory once for the class and points the server's directory settings at
 * it through the admin HTTP API. It then drives the Ldap endpoints for search, user import and
 * group import, and tries logins through /InformationService/Query. Results are checked both in
 * the JSON replies and directly in the database through JdbcTemplate. The directory and database
 * are shared by all tests and are not reset between them.
 */
package com.telletix.oncall.logic.ldap;

import static com.telletix.oncall.test.InMemoryActiveDirectory.ADMIN;
import static com.telletix.oncall.test.InMemoryActiveDirectory.ADMIN_PASSWORD;
import static com.telletix.oncall.test.InMemoryActiveDirectory.GROUP;
import static com.telletix.oncall.test.InMemoryActiveDirectory.guid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.telletix.oncall.test.InMemoryActiveDirectory;
import com.telletix.oncall.test.TestServer;
import com.telletix.oncall.test.TestServer.Reply;

/** The AD jobs over HTTP against an in-memory directory playing Active Directory. */
public class ActiveDirectoryTest {

	/**
	 * A minimal query whose reply status shows whether the login was accepted.
	 */
	private static final String QUERY = "{\"query\":\"SELECT Name FROM AlertManager.User\"}";
	private static InMemoryActiveDirectory ad;
	private static JdbcTemplate db;

	@BeforeClass
	public static void startDirectory() throws Exception {
		// Port 0 lets the directory take a free port, and ad.port() passes the real one into the
		// settings below.
		ad = InMemoryActiveDirectory.start(0);
		db = new JdbcTemplate(TestServer.context().getBean(DataSource.class));
		// StoreValues takes a one-element array holding an object of setting names to values. A
		// plain, non-secure connection is configured for the chosen port.
		Reply r = TestServer.admin("AlertManager.SystemSettings/StoreValues", "[{\"ad.server\":\"127.0.0.1\",\"ad.server.port\":\""
				+ ad.port() + "\",\"ad.server.secure\":false,\"ad.domain\":\"" + InMemoryActiveDirectory.DOMAIN + "\"}]");
		// The reply body is the assertion message, so a failure shows what the server answered.
		assertEquals(r.body, 200, r.status);
	}

	@AfterClass
	public static void stopDirectory() {
		ad.stop();
	}

	/**
	 * Uses the directory admin's correct password.
	 */
	private static Reply ldap(String verb, String firstArg) throws Exception {
		return ldap(verb, firstArg, ADMIN_PASSWORD);
	}

	/**
	 * Builds the endpoint's JSON argument array: firstArg as given (a quoted string or an array),
	 * then the admin name and password as strings. Nothing is escaped, so the values must not
	 * contain quotes or backslashes.
	 */
	private static Reply ldap(String verb, String firstArg, String password) throws Exception {
		return TestServer.admin("AlertManager.Ldap/" + verb, "[" + firstArg + ",\"" + ADMIN + "\",\"" + password + "\"]");
	}

	/**
	 * Rows are ordered by user name, so in the group-import test index 0 is ann.archer and index 1
	 * is bob.baker.
	 */
	private static List<Map<String, Object>> groupMembers() {
		return db.queryForList("select u.name, gu.admin from groupusers gu join users u on u.id = gu.user_id"
				+ " join groups g on g.id = gu.group_id where g.groupsid = ? order by u.name", guid(GROUP));
	}

	@Test
	public void searchesUsersAndGroups() throws Exception {
		// The wildcard search matches exactly one account, and its GUID, name and mail come back
		// as text fields.
		Reply users = ldap("GetLdapUsers", "\"ann*\"");
		assertEquals(users.body, 200, users.status);
		JsonNode ann = users.json().get(0);
		assertEquals(1, users.json().size());
		assertEquals("ann.archer", ann.get("sAMAccountName").getTextValue());
		assertEquals(guid("ann.archer"), ann.get("objectGUID").getTextValue());
		assertEquals("ann.archer@corp.example", ann.get("mail").getTextValue());

		JsonNode groups = ldap("GetLdapGroups", "\"Night*\"").json();
		assertEquals(1, groups.size());
		assertEquals("Night Shift", groups.get(0).get("name").getTextValue());
		assertEquals(guid(GROUP), groups.get(0).get("objectGUID").getTextValue());
	}

	@Test
	public void importsUsers() throws Exception {
		// The import takes a JSON array of GUID strings and answers with the literal body true.
		Reply r = ldap("ImportLdapUsers", "[\"" + guid("carl.cole") + "\"]");
		assertEquals(r.body, "true", r.body);
		// The account's fullname and GUID come from the directory entry, and its mail becomes a
		// contact info row.
		Map<String, Object> carl = db.queryForMap("select id, fullname, accounttype, usersid from users where name = 'carl.cole'");
		assertEquals("Carl Cole", carl.get("fullname"));
		assertEquals(guid("carl.cole"), carl.get("usersid"));
		assertEquals("carl.cole@corp.example", db.queryForObject(
				"select value from usercontactinfos where user_id = ?", String.class, carl.get("id")));
	}

	@Test
	public void importsGroupWithMembersAndKeepsGroupAdminsOnReimport() throws Exception {
		Reply r = ldap("ImportLdapGroups", "[\"" + guid(GROUP) + "\"]");
		assertEquals(r.body, "true", r.body);
		assertEquals("Night Shift", db.queryForObject("select name from groups where groupsid = ?", String.class, guid(GROUP)));
		List<Map<String, Object>> members = groupMembers();
		assertEquals(2, members.size());
		assertEquals("ann.archer", members.get(0).get("name"));
		assertEquals("bob.baker", members.get(1).get("name"));
		// bob has no mail in the directory: his userPrincipalName becomes his address
		assertEquals("bob.baker@corp.example", db.queryForObject("select value from usercontactinfos c join users u"
				+ " on u.id = c.user_id where u.name = 'bob.baker'", String.class));

		// a second import updates the group; members made group admins stay admins
		db.update("update groupusers set admin = true where group_id = (select id from groups where groupsid = ?)", guid(GROUP));
		// Run only after the admin flags were set directly in the database, so the assertions
		// below show whether the import overwrote them.
		r = ldap("ImportLdapGroups", "[\"" + guid(GROUP) + "\"]");
		assertEquals(r.body, "true", r.body);
		members = groupMembers();
		assertEquals(2, members.size());
		assertEquals(Boolean.TRUE, members.get(0).get("admin"));
		assertEquals(Boolean.TRUE, members.get(1).get("admin"));
	}

	@Test
	public void importedUserLogsInWithDirectoryPassword() throws Exception {
		assertEquals("true", ldap("ImportLdapUsers", "[\"" + guid("ann.archer") + "\"]").body);
		// Only after the import can the user log in, and the password is checked against the
		// directory.
		assertEquals(200, TestServer.post("/InformationService/Query", "ann.archer", "Ann-Pass1", QUERY).status);
		// the user principal name and DOMAIN\name are cut to the stored account name
		assertEquals(200, TestServer.post("/InformationService/Query", "ann.archer@corp.example", "Ann-Pass1", QUERY).status);
		assertEquals(200, TestServer.post("/InformationService/Query", "CORP\\ann.archer", "Ann-Pass1", QUERY).status);
		// A wrong password gives 401 with "Bad credentials" in the body.
		Reply wrong = TestServer.post("/InformationService/Query", "ann.archer", "Ann-Pass2", QUERY);
		assertEquals(401, wrong.status);
		assertTrue(wrong.body, wrong.body.contains("Bad credentials"));
	}

	@Test
	public void directoryErrorsComeBackAsLogicErrors() throws Exception {
		// A wrong directory admin password comes back as HTTP 400, with the message ending in the
		// credentials hint.
		Reply r = ldap("GetLdapUsers", "\"ann*\"", "wrong");
		assertEquals(400, r.status);
		assertTrue(r.body, r.json().get("Message").getTextValue().endsWith("Check your credentials."));
		// Importing a GUID the directory doesn't know is also a 400, and the message names that
		// GUID.
		r = ldap("ImportLdapUsers", "[\"" + guid("nobody") + "\"]");
		assertEquals(400, r.status);
		assertTrue(r.body, r.json().get("Message").getTextValue().contains(guid("nobody")));
	}
}
