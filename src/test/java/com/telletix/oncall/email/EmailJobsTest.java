package com.telletix.oncall.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.notification.EmailSender;
import com.telletix.oncall.test.TestServer;

/**
 * The e-mail jobs against GreenMail: polling, notification, replies, bounces, validation, the
 * settings test and the lock-out notice.
 */
public class EmailJobsTest {

	static final String BOX = "oncall@mail.test";
	static GreenMail mail;
	static SettingsLogic settings;
	static JdbcTemplate jdbc;

	@BeforeClass
	public static void startMail() throws Exception {
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
		for (String n : new String[]{"com.telletix.oncall.email","com.telletix.oncall.notification","com.telletix.oncall.workflow"}) ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(n)).setLevel(ch.qos.logback.classic.Level.DEBUG);
		mail.setUser(BOX, "oncall", "secret");
		settings = TestServer.context().getBean(SettingsLogic.class);
		// test-context.xml's licence does not reach the context (web.xml's contextConfigLocation
		// replaces TestServer's): hand the valid one to the two mail beans behind the check
		for (Class<?> c : new Class<?>[] { EmailPollerImpl.class, EmailSender.class }) {
			ReflectionTestUtils.setField(TestServer.context().getBean(c), "licenseEnforcement", new TestServer.ValidLicense());
		}
		jdbc = new JdbcTemplate(TestServer.context().getBean("dataSource", javax.sql.DataSource.class));
		set(Setting.MAIL_EMAIL_ADDRESS, BOX);
		set(Setting.MAIL_INCOMING_HOST, "127.0.0.1");
		set(Setting.MAIL_INCOMING_USER, "oncall");
		set(Setting.MAIL_INCOMING_PWD, "secret");
		set(Setting.MAIL_OUTGOING_HOST, "127.0.0.1");
		set(Setting.MAIL_OUTGOING_PORT, mail.getSmtp().getPort());
		set(Setting.MAIL_OUTGOING_SECURE, false);
		set(Setting.GLOBAL_SELF_URL, "http://oncall.test/");
		usePop3();
		createSourceAndGroup();
	}

	@AfterClass
	public static void stopMail() {
		settings.changeValue(Setting.MAIL_INCOMING_POLL, false);
		settings.changeValue(Setting.MAIL_OUTGOING_HOST, "");
		mail.stop();
	}

	static void set(Setting s, Object v) {
		settings.changeValue(s, v);
	}

	static void usePop3() {
		set(Setting.MAIL_INCOMING_PROTOCOL, "pop3");
		set(Setting.MAIL_INCOMING_PORT, mail.getPop3().getPort());
	}

	static void useImap() {
		set(Setting.MAIL_INCOMING_PROTOCOL, "imap");
		set(Setting.MAIL_INCOMING_PORT, mail.getImap().getPort());
	}

	/** Sends a mail to the polled mailbox over GreenMail's SMTP. */
	static MimeMessage mailTo(String to, String from, String subject, String body) throws Exception {
		Properties p = new Properties();
		p.put("mail.smtp.host", "127.0.0.1");
		p.put("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		MimeMessage m = new MimeMessage(Session.getInstance(p));
		m.setFrom(new InternetAddress(from));
		m.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		m.setSubject(subject);
		m.setText(body);
		return m;
	}

	static <T> T await(Callable<T> probe) throws Exception {
		for (int i = 0; i < 300; i++) {
			T v = probe.call();
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** Messages GreenMail received for the address, in arrival order. */
	static List<MimeMessage> mailsFor(String address) throws Exception {
		List<MimeMessage> res = new ArrayList<>();
		for (MimeMessage m : mail.getReceivedMessages()) {
			for (javax.mail.Address a : m.getAllRecipients()) {
				if (((InternetAddress) a).getAddress().equalsIgnoreCase(address)) res.add(m);
			}
		}
		return res;
	}

	static String body(MimeMessage m) {
		return GreenMailUtil.getBody(m);
	}

	static final String TAG = "m" + Long.toString(System.nanoTime(), 36);
	static long aliceId, alicePrefId, groupId, sourceId;
	static final String ALICE = "alice-" + TAG + "@mail.test";

	static JsonNode admin(String verb, String args) throws Exception {
		TestServer.Reply r = TestServer.admin("AlertManager." + verb, args);
		assertEquals(r.body, 200, r.status);
		return r.body.isEmpty() ? null : r.json();
	}

	static long createUser(String name, String address) throws Exception {
		long id = admin("User/Create", "[{\"Name\":\"" + name + "\",\"FullName\":\"" + name
				+ "\",\"Enabled\":true,\"TimeZone\":\"UTC\",\"Roles\":[]},\"pw\"]").asLong();
		return id;
	}

	static long createPref(long userId, String address) throws Exception {
		return admin("UserNotificationPrefs/Create", "[" + userId + ",{\"Value\":\"" + address
				+ "\",\"Enabled\":true,\"Type\":\"EMAIL\",\"Order\":0,\"Timeout\":30,\"MessageFormat\":\"RICH_HTML\"}]").asLong();
	}

	/** Alice, validated by the admin; a group that notifies her; a mail source routed to it. */
	static void createSourceAndGroup() throws Exception {
		aliceId = createUser("alice-" + TAG, ALICE);
		alicePrefId = createPref(aliceId, ALICE);
		admin("User/ValidateContact", "[" + aliceId + "," + alicePrefId + "]");
		groupId = admin("Group/Create", "[{\"Name\":\"grp-" + TAG + "\",\"Color\":\"#123456\"},[{\"Id\":" + aliceId
				+ ",\"IsAdmin\":false}],{\"Name\":\"pol-" + TAG + "\",\"FinishMode\":\"CLOSE\",\"Steps\":[{\"Action\":\"NOTIFY_USER\",\"Order\":0,\"Timeout\":60,\"UserId\":"
				+ aliceId + "}]},[{\"Name\":\"week\"}]]").asLong();
		sourceId = admin("AlertSource/Create", "[{\"Name\":\"src-" + TAG
				+ "\",\"Type\":\"EMAIL\",\"Enabled\":true,\"CreationOptions\":\"FOR_EACH_ALERT\"}]").asLong();
		admin("Rule/SetAlertSourceMatchRules", "[" + sourceId + ",[{\"MessagePart\":\"SUBJECT\",\"MatchType\":\"CONTAINS\",\"Expression\":\""
				+ TAG + "\"}]]");
		admin("Rule/SetAlertSourceCaptureMessageRules", "[" + sourceId + ",{\"MessagePart\":\"SUBJECT\",\"UseAllText\":true}]");
		admin("Rule/SetAlertSourceRouteToGroupRules", "[" + sourceId + ",{\"DefaultGroupId\":" + groupId + ",\"Rules\":[]}]");
	}

	/** Mails the polled box a service mail and waits for the alert it makes. */
	static long raiseAlert(String what) throws Exception {
		String subject = what + " " + TAG;
		javax.mail.Transport.send(mailTo(BOX, "monitor@mail.test", subject, "details of " + what));
		return await(() -> {
			List<Long> ids = jdbc.queryForList("select id from alerts where message = ? and group_id = ?", Long.class, subject, groupId);
			return ids.isEmpty() ? null : ids.get(0);
		});
	}

	/** The notification about an alert that reached alice. */
	static MimeMessage notificationFor(String what) throws Exception {
		return await(() -> {
			for (MimeMessage m : mailsFor(ALICE))
				if (m.getSubject().contains(what + " " + TAG)) return m;
			return null;
		});
	}

	static String alertState(long alertId) {
		return jdbc.queryForObject("select state from alerts where id = ?", String.class, alertId);
	}

	@Test
	public void pollingOverPop3AndImapMakesAlertsForTheSourcesGroup() throws Exception {
		set(Setting.MAIL_INCOMING_POLL, true);
		usePop3();
		long a1 = raiseAlert("disk full pop3");
		useImap();
		long a2 = raiseAlert("disk full imap");
		usePop3();
		assertTrue(a1 != a2);
		assertEquals(Long.valueOf(sourceId), jdbc.queryForObject("select alertsource_id from alerts where id = ?", Long.class, a2));
		assertEquals(Integer.valueOf(1), await(() -> jdbc.queryForObject(
				"select count(*) from processedmessages where incomingmsgxml like ? and state = 1", Integer.class, "%disk full imap " + TAG + "%")));
	}
}
