/*
 * Integration tests on the shared TestServer for startup data and authentication: the default
 * accounts and group, basic login on the InformationService query endpoint, lock-out after failed
 * attempts, and password expiry. The lock-out and expiry tests switch global settings on and
 * restore them, and the "user" account, in finally blocks through enableUser. The context is
 * shared, and other tests expect "user" to log in with an empty password.
 */
package com.telletix.oncall.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.telletix.oncall.common.LicenseEnforcement;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.repository.UserRepository;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.test.TestServer;

public class StartupSecurityTest {

	/**
	 * Request body posted in every call; only the response status is checked, never the query
	 * result.
	 */
	private static final String QUERY = "{\"query\":\"SELECT Name FROM AlertManager.User\"}";

	@Test
	public void startCreatesDefaultRolesAndUsers() throws Exception {
		UserRepository users = TestServer.context().getBean(UserRepository.class);
		// iterator().next() takes the first of admin's roles, so it expects exactly one role or at
		// least one whose first is ROLE_ADMIN.
		assertEquals("ROLE_ADMIN", users.findByName("admin").getRoles().iterator().next().getName());
		assertNotNull(users.findByName("user"));
		assertNotNull(TestServer.context().getBean(GroupLogic.class).getGroup("Testing Group"));
		// the jobs behind the licence check are tested behind it
		assertFalse(TestServer.context().getBean(LicenseEnforcement.class).isExpired());
	}

	@Test
	public void basicLoginGuardsInformationService() throws Exception {
		// No credentials and a wrong password both give 401, while admin with an empty password
		// gives 200; the same endpoint is also served under the /TelleTix prefix.
		assertEquals(401, TestServer.post("/InformationService/Query", null, null, QUERY).status);
		assertEquals(401, TestServer.post("/InformationService/Query", "admin", "wrong", QUERY).status);
		assertEquals(200, TestServer.post("/InformationService/Query", "admin", "", QUERY).status);
		assertEquals(200, TestServer.post("/TelleTix/InformationService/Query", "admin", "", QUERY).status);
	}

	@Test
	public void wrongPasswordsLockTheAccount() throws Exception {
		ApplicationContext ctx = TestServer.context();
		SettingsLogic settings = ctx.getBean(SettingsLogic.class);
		// Limit of 2. Trace: bad1 makes the count 1, the good login resets it to 0, bad2 makes it
		// 1 and the account stays enabled, bad3 makes it 2 and disables it. After that even the
		// right password gets 401.
		settings.changeValue(Setting.GLOBAL_ACCOUNT_LOCKOUT, true);
		settings.changeValue(Setting.GLOBAL_ACCOUNT_LOCKOUT_FAILED_ATTEMPTS, 2);
		try {
			TestServer.post("/InformationService/Query", "user", "bad1", QUERY);
			// a good login clears the count
			assertEquals(200, TestServer.post("/InformationService/Query", "user", "", QUERY).status);
			TestServer.post("/InformationService/Query", "user", "bad2", QUERY);
			assertTrue(ctx.getBean(UserRepository.class).findByName("user").isEnabled());
			TestServer.post("/InformationService/Query", "user", "bad3", QUERY);
			User u = ctx.getBean(UserRepository.class).findByName("user");
			assertFalse(u.isEnabled());
			assertEquals(401, TestServer.post("/InformationService/Query", "user", "", QUERY).status);
		} finally {
			settings.changeValue(Setting.GLOBAL_ACCOUNT_LOCKOUT, false);
			enableUser(ctx);
		}
	}

	@Test
	public void expiredPasswordDisablesTheAccount() throws Exception {
		ApplicationContext ctx = TestServer.context();
		SettingsLogic settings = ctx.getBean(SettingsLogic.class);
		UserRepository users = ctx.getBean(UserRepository.class);
		User u = users.findByName("user");
		// Password set three days ago while expiry is two days, so the next login with the correct
		// password is expected to disable the account.
		u.setLastPwdSet(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
		users.saveAndFlush(u);
		settings.changeValue(Setting.GLOBAL_PASSWORD_EXPIRES, true);
		settings.changeValue(Setting.GLOBAL_PASSWORD_EXPIRE_DAYS, 2);
		try {
			TestServer.post("/InformationService/Query", "user", "", QUERY);
			assertFalse(users.findByName("user").isEnabled());
			assertEquals(401, TestServer.post("/InformationService/Query", "user", "", QUERY).status);
		} finally {
			settings.changeValue(Setting.GLOBAL_PASSWORD_EXPIRES, false);
			enableUser(ctx);
		}
	}

	/**
	 * Re-enables "user", zeroes its failed-login counter and sets the password date to now, so
	 * neither lock-out nor expiry carries into other tests.
	 */
	private static void enableUser(ApplicationContext ctx) {
		User u = ctx.getBean(UserRepository.class).findByName("user");
		u.setEnabled(true);
		u.setBadLoginAttempts(0);
		u.setLastPwdSet(new Date());
		ctx.getBean(UserRepository.class).saveAndFlush(u);
	}
}
