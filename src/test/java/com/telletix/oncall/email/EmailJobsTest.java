/*
 * End-to-end tests of the e-mail jobs against one GreenMail server with SMTP, POP3 and IMAP. Mail
 * sent to the polled box becomes alerts, notifications reach a user, replies act on alerts,
 * bounces mark notifications failed, and validation, the settings test and the lock-out notice are
 * checked. startMail must run first. It points every mail setting at GreenMail, selects POP3
 * polling and creates a user, group, policy and mail source through the admin API. Every setting
 * change goes through set(), so stopMail can restore all of them. Results are awaited by polling,
 * and the per-run TAG keeps names and subject matches apart from other data.
 */
package com.telletix.oncall.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.test.TestServer;

/**
 * The e-mail jobs against GreenMail: polling, notification, replies, bounces, validation, the
 * settings test and the lock-out notice.
 */
public class EmailJobsTest {

	/**
	 * Address the program polls and sends from; its mailbox login is oncall/secret.
	 */
	static final String BOX = "oncall@mail.test";
	static GreenMail mail;
	static GreenMailUser boxUser;
	static SettingsLogic settings;
	static JdbcTemplate jdbc;

	@BeforeClass
	public static void startMail() throws Exception {
		// Free ports are picked for all three protocols and read back into the settings below.
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
		boxUser = mail.setUser(BOX, "oncall", "secret");
		settings = TestServer.context().getBean(SettingsLogic.class);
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
		// other classes' SMTP servers must not get this mailbox's login
		for (Map.Entry<Setting, String> e : saved.entrySet()) settings.changeValue(e.getKey(), e.getValue());
		mail.stop();
	}

	/**
	 * Holds each setting's value from before this class first changed it.
	 */
	static final Map<Setting, String> saved = new EnumMap<>(Setting.class);

	static void set(Setting s, Object v) {
		// Only the first change is recorded: after set(X, a) then set(X, b), the saved value is
		// X's original, not a.
		if (!saved.containsKey(s)) saved.put(s, settings.getStringValue(s));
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
		// Only builds the message on a session aimed at GreenMail's SMTP port; callers send it
		// with Transport.send.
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
		return TestServer.await(probe, 30000);
	}

	/** Messages GreenMail received for the address, in arrival order. */
	static List<MimeMessage> mailsFor(String address) throws Exception {
		List<MimeMessage> res = new ArrayList<>();
		// Recipient addresses are compared case-insensitively; a message naming the address twice
		// is added twice.
		for (MimeMessage m : mail.getReceivedMessages()) {
			for (javax.mail.Address a : m.getAllRecipients()) {
				if (((InternetAddress) a).getAddress().equalsIgnoreCase(address)) res.add(m);
			}
		}
		return res;
	}

	/** The text/plain part of a mail. */
	static String text(Part p) throws Exception {
		// Carriage returns are dropped so assertions can match plain "\n" breaks, such as "with
		// the word\n  val".
		if (p.isMimeType("text/plain")) return ((String) p.getContent()).replace("\r", "");
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				String t = text(mp.getBodyPart(i));
				if (t != null) return t;
			}
		}
		return null;
	}

	/** The first mail to the address whose subject holds the text. */
	static MimeMessage mailFor(String address, String subjectPart) throws Exception {
		// Returning null from the probe means not found yet, so await keeps trying within its
		// 30000 ms limit.
		return await(() -> {
			for (MimeMessage m : mailsFor(address))
				if (m.getSubject().contains(subjectPart)) return m;
			return null;
		});
	}

	/** Sends a reply to a mail the program sent, as a mail client threads it. */
	static void reply(MimeMessage original, String from, String body) throws Exception {
		MimeMessage r = mailTo(BOX, from, "Re: " + original.getSubject(), body);
		// Both headers carry the original Message-ID, as a mail client threading the reply would
		// set them; the "Re: " subject keeps the original marker.
		r.setHeader("In-Reply-To", original.getMessageID());
		r.setHeader("References", original.getMessageID());
		javax.mail.Transport.send(r);
	}

	static boolean hasHistory(long alertId, String type) {
		return jdbc.queryForObject("select count(*) from alerthistory where alert_id = ? and type = ?", Integer.class, alertId, type) > 0;
	}

	/**
	 * Base-36 nanoTime with a leading "m", so it always contains at least one letter; used in
	 * names, subjects and the match rule.
	 */
	static final String TAG = "m" + Long.toString(System.nanoTime(), 36);
	static long aliceId, alicePrefId, groupId, sourceId;
	static final String ALICE = "alice-" + TAG + "@mail.test";

	static JsonNode admin(String verb, String args) throws Exception {
		return TestServer.ok(TestServer.admin("AlertManager." + verb, args));
	}

	static long createUser(String name) throws Exception {
		// Creates an enabled UTC user with no roles and password "pw", returning the new id.
		return admin("User/Create", "[{\"Name\":\"" + name + "\",\"FullName\":\"" + name
				+ "\",\"Enabled\":true,\"TimeZone\":\"UTC\",\"Roles\":[]},\"pw\"]").asLong();
	}

	static long createPref(long userId, String address) throws Exception {
		return admin("UserNotificationPrefs/Create", "[" + userId + ",{\"Value\":\"" + address
				+ "\",\"Enabled\":true,\"Type\":\"EMAIL\",\"Order\":0,\"Timeout\":30,\"MessageFormat\":\"RICH_HTML\"}]").asLong();
	}

	/** Alice, validated by the admin; a group that notifies her; a mail source routed to it. */
	static void createSourceAndGroup() throws Exception {
		aliceId = createUser("alice-" + TAG);
		alicePrefId = createPref(aliceId, ALICE);
		admin("User/ValidateContact", "[" + aliceId + "," + alicePrefId + "]");
		// One call creates the group with alice as a non-admin member, a policy whose single step
		// notifies alice, and a schedule named "week".
		groupId = admin("Group/Create", "[{\"Name\":\"grp-" + TAG + "\",\"Color\":\"#123456\"},[{\"Id\":" + aliceId
				+ ",\"IsAdmin\":false}],{\"Name\":\"pol-" + TAG + "\",\"FinishMode\":\"CLOSE\",\"Steps\":[{\"Action\":\"NOTIFY_USER\",\"Order\":0,\"Timeout\":60,\"UserId\":"
				+ aliceId + "}]},[{\"Name\":\"week\"}]]").asLong();
		sourceId = admin("AlertSource/Create", "[{\"Name\":\"src-" + TAG
				+ "\",\"Type\":\"EMAIL\",\"Enabled\":true,\"CreationOptions\":\"FOR_EACH_ALERT\"}]").asLong();
		// A subject containing TAG selects the source, the whole subject becomes the alert
		// message, and alerts route to the group by default. So raiseAlert's subject is what its
		// query finds.
		admin("Rule/SetAlertSourceMatchRules", "[" + sourceId + ",[{\"MessagePart\":\"SUBJECT\",\"MatchType\":\"CONTAINS\",\"Expression\":\""
				+ TAG + "\"}]]");
		admin("Rule/SetAlertSourceCaptureMessageRules", "[" + sourceId + ",{\"MessagePart\":\"SUBJECT\",\"UseAllText\":true}]");
		admin("Rule/SetAlertSourceRouteToGroupRules", "[" + sourceId + ",{\"DefaultGroupId\":" + groupId + ",\"Rules\":[]}]");
	}

	/** Mails the polled box a service mail and waits for the alert it makes. */
	static long raiseAlert(String what) throws Exception {
		// The subject ends in TAG so the source's match rule picks it up.
		String subject = what + " " + TAG;
		javax.mail.Transport.send(mailTo(BOX, "monitor@mail.test", subject, "details of " + what));
		return await(() -> {
			List<Long> ids = jdbc.queryForList("select id from alerts where message = ? and group_id = ?", Long.class, subject, groupId);
			return ids.isEmpty() ? null : ids.get(0);
		});
	}

	/** The notification about an alert that reached alice. */
	static MimeMessage notificationFor(String what) throws Exception {
		return mailFor(ALICE, what + " " + TAG);
	}

	static String alertState(long alertId) {
		return jdbc.queryForObject("select state from alerts where id = ?", String.class, alertId);
	}

	@Test
	public void pollingOverPop3AndImapMakesAlertsForTheSourcesGroup() throws Exception {
		set(Setting.MAIL_INCOMING_POLL, true);
		usePop3();
		// One alert arrives through POP3 and one through IMAP, then POP3 is selected again for the
		// later tests.
		long a1 = raiseAlert("disk full pop3");
		useImap();
		long a2 = raiseAlert("disk full imap");
		usePop3();
		assertTrue(a1 != a2);
		assertEquals(Long.valueOf(sourceId), jdbc.queryForObject("select alertsource_id from alerts where id = ?", Long.class, a2));
		// Waits until exactly one processedmessages row holding the IMAP mail's subject reaches
		// state 1.
		await(() -> jdbc.queryForObject("select count(*) from processedmessages where incomingmsgxml like ? and state = 1",
				Integer.class, "%disk full imap " + TAG + "%") == 1);
		// a mail that no source matches goes to the default hidden source and group
		String hidden = "select count(*) from alerts where alertsource_id = -1 and group_id = -1";
		// Counted before sending, so the await checks for exactly one new hidden alert.
		int before = jdbc.queryForObject(hidden, Integer.class);
		// Upper-casing changes at least the leading "m", so the subject no longer contains TAG as
		// written, and the test expects no source rule to match.
		javax.mail.Transport.send(mailTo(BOX, "monitor@mail.test", "unmatched " + TAG.toUpperCase(), "no rule"));
		await(() -> jdbc.queryForObject(hidden, Integer.class) == before + 1);
	}

	@Test
	public void notificationMailReachesTheUserWithTemplateTextAndIds() throws Exception {
		set(Setting.MAIL_INCOMING_POLL, true);
		long alertId = raiseAlert("cpu hot");
		MimeMessage n = notificationFor("cpu hot");
		// Group 1 captures the number after NID$ and group 2 the alert id after AID$; group 2 must
		// equal the alert just raised.
		Matcher id = Pattern.compile("<\\d+\\.\\d+\\.\\d+\\.AlertCentral\\.NID\\$(\\d+)\\.AID\\$(\\d+)\\.oncall@mail\\.test>").matcher(n.getMessageID());
		assertTrue(n.getMessageID(), id.matches());
		assertEquals(String.valueOf(alertId), id.group(2));
		// The subject must end with the ${ACNID:...} marker holding the same NID number.
		assertEquals("[AC-Notify] cpu hot " + TAG + " ${ACNID:" + id.group(1) + "}", n.getSubject());
		assertEquals(BOX, ((InternetAddress) n.getFrom()[0]).getAddress());
		String text = text(n);
		assertTrue(text, text.contains("You are notified of an alert.") && text.contains("cpu hot " + TAG)
				&& text.contains("http://oncall.test/#alerts/detail/id=" + alertId));
	}

	@Test
	public void repliesAcknowledgeOrDeclineAndUnknownRepliesGetTheInvalidAnswer() throws Exception {
		set(Setting.MAIL_INCOMING_POLL, true);
		long acked = raiseAlert("ack me");
		// The first word "ack" is the command. The rest of that line is expected as the history
		// note "on my way", and the quoted line below is not.
		reply(notificationFor("ack me"), ALICE, "ack on my way\nquoted text");
		await(() -> "ACKNOWLEDGED".equals(alertState(acked)));
		assertEquals("on my way", jdbc.queryForObject("select note from alerthistory where alert_id = ? and type = 'USER_RESPONSE_ACKNOWLEDGED'", String.class, acked));

		long declined = raiseAlert("decline me");
		// A reply starting with "ref" is expected to record USER_RESPONSE_DECLINED.
		reply(notificationFor("decline me"), ALICE, "ref busy");
		await(() -> hasHistory(declined, "USER_RESPONSE_DECLINED"));

		// known by the subject's marker alone, with no command: only the reply is recorded
		javax.mail.Transport.send(mailTo(BOX, ALICE, "Re: " + notificationFor("decline me").getSubject(), "thanks"));
		await(() -> hasHistory(declined, "USER_RESPONSE"));

		// An address with no contact preference, so the reply must be answered with the
		// invalid-reply text.
		String stranger = "stranger-" + TAG + "@mail.test";
		MimeMessage n = notificationFor("ack me");
		reply(n, stranger, "ack");
		MimeMessage answer = mailFor(stranger, "Re: Re: " + n.getSubject());
		assertTrue(text(answer).contains("Your reply could not be understood or was not sent from a known contact"));
		// Compares only the part before the first dot of each id, the leading number of the
		// notification's Message-ID, with the first References entry of the answer.
		assertEquals(n.getMessageID().replace("<", "").split("\\.")[0], answer.getHeader("References")[0].replace("<", "").split("\\.")[0]);
	}

	static void deliver(String raw) throws Exception {
		// Puts the raw message straight into the box without SMTP, so headers such as the empty
		// Return-Path arrive exactly as written.
		boxUser.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes("US-ASCII"))));
	}

	static String failure(long alertId) throws Exception {
		return await(() -> {
			List<String> d = jdbc.queryForList("select data from alerthistory where alert_id = ? and type = 'USER_NOTIFY_FAILED'", String.class, alertId);
			return d.isEmpty() ? null : d.get(0);
		});
	}

	@Test
	public void deliveryReportsBouncesAndSendFailuresMarkTheNotificationFailed() throws Exception {
		set(Setting.MAIL_INCOMING_POLL, true);
		long reported = raiseAlert("dsn me");
		MimeMessage n = notificationFor("dsn me");
		// A delivery-status report naming alice as the failed recipient with status 5.1.1. Its
		// headers part quotes the notification's Message-ID and subject. The failure history must
		// join status and diagnostic as "5.1.1 (smtp; 550 no such user)".
		deliver("Return-Path: <>\r\nFrom: MAILER-DAEMON@mail.test\r\nTo: " + BOX + "\r\nSubject: Undelivered Mail\r\n"
				+ "MIME-Version: 1.0\r\nContent-Type: multipart/report; report-type=delivery-status; boundary=\"b1\"\r\n\r\n"
				+ "--b1\r\nContent-Type: text/plain\r\n\r\nThe mail could not be delivered.\r\n"
				+ "--b1\r\nContent-Type: message/delivery-status\r\n\r\nReporting-MTA: dns; mail.test\r\n\r\n"
				+ "Final-Recipient: rfc822; " + ALICE + "\r\nAction: failed\r\nStatus: 5.1.1\r\nDiagnostic-Code: smtp; 550 no such user\r\n\r\n"
				+ "--b1\r\nContent-Type: text/rfc822-headers\r\n\r\nMessage-ID: " + n.getMessageID() + "\r\nSubject: " + n.getSubject() + "\r\n\r\n"
				+ "--b1--\r\n");
		assertTrue(failure(reported).contains("5.1.1 (smtp; 550 no such user)"));

		// a plain bounce knows the notification only by the marker in the quoted subject
		long bounced = raiseAlert("bounce me");
		n = notificationFor("bounce me");
		deliver("Return-Path: <>\r\nFrom: MAILER-DAEMON@mail.test\r\nTo: " + BOX + "\r\nSubject: Undeliverable: " + n.getSubject()
				+ "\r\nContent-Type: text/plain\r\n\r\nYour message could not be delivered.\r\n");
		// Only the presence of a failure history is awaited for the plain bounce.
		failure(bounced);

		int smtpPort = mail.getSmtp().getPort();
		// Binding port 0 and closing the socket yields a port where nothing listens, so the send
		// cannot connect; the SMTP port is restored in finally.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		set(Setting.MAIL_OUTGOING_PORT, closed.getLocalPort());
		closed.close();
		try {
			assertTrue(failure(raiseAlert("send fails")).contains("Couldn't connect to host"));
		} finally {
			set(Setting.MAIL_OUTGOING_PORT, smtpPort);
		}
	}

	@Test
	public void contactValidationByReplyAndByTheAdminVerb() throws Exception {
		set(Setting.MAIL_INCOMING_POLL, true);
		// alice was validated through User/ValidateContact in the set-up
		assertTrue(text(mailFor(ALICE, "Your e-mail address has been confirmed")).contains("this address has been validated"));

		String bob = "bob-" + TAG + "@mail.test";
		long prefId = createPref(createUser("bob-" + TAG), bob);
		// The validation request carries the marker in its subject, and its Message-ID ends in
		// AID$0 because no alert is involved.
		MimeMessage request = mailFor(bob, "Please confirm your e-mail address ${ACNID:");
		// The request tells the user to reply with the word "val", which is what the reply below
		// sends.
		assertTrue(text(request).contains("with the word\n  val"));
		assertTrue(request.getMessageID().contains(".AID$0.oncall@mail.test>"));
		reply(request, bob, "val");
		assertTrue(text(mailFor(bob, "Your e-mail address has been confirmed")).contains("Hello bob-" + TAG));
		// Waits until the preference row reads validated = true.
		await(() -> jdbc.queryForObject("select validated from usernotificationprefs where id = ?", Boolean.class, prefId));
	}

	@Test
	public void emailSettingsTestPassesAllFiveSteps() throws Exception {
		set(Setting.MAIL_INCOMING_POLL, false);
		try {
			long id = admin("Utility/StartEmailTest", "[]").get("Id").asLong();
			JsonNode status = await(() -> {
				JsonNode s = admin("Utility/GetEmailTestStatus", "[" + id + "]");
				return s.get("TestCompleted").asBoolean() ? s : null;
			});
			assertTrue(status.toString(), status.get("ErrorTitle").isNull());
			// Exactly five steps are reported, and each must have passed.
			assertEquals(5, status.get("EmailVerificationSteps").size());
			for (JsonNode step : status.get("EmailVerificationSteps")) assertTrue(step.get("StepPassed").asBoolean());
			assertEquals(0, countBox());
		} finally {
			set(Setting.MAIL_INCOMING_POLL, true);
		}
	}

	static int countBox() throws Exception {
		// Counts the box's inbox through GreenMail's IMAP host manager, whatever protocol the
		// settings select.
		return mail.getManagers().getImapHostManager().getInbox(boxUser).getMessageCount();
	}

	@Test
	public void lockingAnAccountMailsTheNotice() throws Exception {
		String carol = "carol-" + TAG + "@mail.test";
		long carolId = createUser("carol-" + TAG);
		admin("User/ValidateContact", "[" + carolId + "," + createPref(carolId, carol) + "]");
		set(Setting.GLOBAL_ACCOUNT_LOCKOUT, true);
		set(Setting.GLOBAL_ACCOUNT_LOCKOUT_FAILED_ATTEMPTS, 2);
		try {
			// Two wrong passwords with a limit of 2 lock the account. Lock-out is switched off
			// again in finally, but the notice mail is still expected afterwards.
			for (int i = 0; i < 2; i++)
				assertEquals(401, TestServer.post("/InformationService/Query", "carol-" + TAG, "wrong", "{\"query\":\"SELECT Name FROM AlertManager.User\"}").status);
		} finally {
			set(Setting.GLOBAL_ACCOUNT_LOCKOUT, false);
		}
		MimeMessage notice = mailFor(carol, "Your account has been locked");
		assertTrue(text(notice).contains("Your account has been locked because of too many failed sign-in attempts."));
	}
}
