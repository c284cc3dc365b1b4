/*
 * Drives ReportScheduler's content update and weekly report generation against a ContentServer
 * reporting version "7" and a GreenMail SMTP server. It then inspects the stored manifest, the
 * settings and the mails received. start() must run first. It points the mail and content-server
 * settings at those servers and the content location property at a temporary directory. It also
 * autowires a ReportScheduler by hand, so its jobs can be called directly instead of on their
 * schedule. The static helpers build users, groups, alerts and alert history through repositories,
 * the admin API and JDBC.
 */
package com.telletix.oncall.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.BodyPart;
import javax.sql.DataSource;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.google.common.collect.Sets;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.content.schedule.ReportScheduler;
import com.telletix.oncall.db.entity.AccountType;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertState;
import com.telletix.oncall.db.entity.EscalationPolicy;
import com.telletix.oncall.db.entity.EscalationPolicyFinishMode;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.GroupUser;
import com.telletix.oncall.db.entity.QRole;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.AlertData;
import com.telletix.oncall.db.entity.xml.UserContactType;
import com.telletix.oncall.common.data.UserNotificationMessageFormat;
import com.telletix.oncall.db.repository.AlertRepository;
import com.telletix.oncall.db.repository.AlertSourceRepository;
import com.telletix.oncall.db.repository.EscalationPolicyRepository;
import com.telletix.oncall.db.repository.GroupRepository;
import com.telletix.oncall.db.repository.RoleRepository;
import com.telletix.oncall.db.repository.UserNotificationPrefsRepository;
import com.telletix.oncall.db.repository.UserRepository;
import com.telletix.oncall.logic.IncidentLogic;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.logic.entities.Stats;
import com.telletix.oncall.test.TestServer;
import com.telletix.stubs.content.ContentServer;

/**
 * The weekly reports and the content update, run as ReportScheduler runs them, against the
 * content stand-in and GreenMail.
 */
public class ReportJobsTest {

	public static ApplicationContext ctx;
	static GreenMail mail;
	static ContentServer content;
	static File contentDir;
	static ReportScheduler scheduler;

	@BeforeClass
	public static void start() throws Exception {
		ctx = TestServer.context();
		// A dynamic port avoids clashes; the chosen port is read back into MAIL_OUTGOING_PORT
		// below.
		mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		// Port 0 lets the server pick a free port; the "7" it serves is the version the content
		// test expects back.
		content = new ContentServer(0, "7").start();
		contentDir = Files.createTempDirectory("ad_content").toFile();
		// Set before any updateContent call, so the downloaded content.jar lands in the temporary
		// directory the content test checks.
		System.setProperty("oncall.content.location", contentDir.getPath());
		SettingsLogic settings = ctx.getBean(SettingsLogic.class);
		settings.changeValue(Setting.MAIL_OUTGOING_HOST, "127.0.0.1");
		settings.changeValue(Setting.MAIL_OUTGOING_PORT, mail.getSmtp().getPort());
		settings.changeValue(Setting.MAIL_EMAIL_ADDRESS, "oncall@report.test");
		settings.changeValue(Setting.CONTENT_SERVER_URL, content.url());
		scheduler = new ReportScheduler();
		// autowireBean injects the context's beans into an instance created outside Spring, so its
		// methods run with real services.
		ctx.getAutowireCapableBeanFactory().autowireBean(scheduler);
	}

	@AfterClass
	public static void stop() {
		mail.stop();
		content.stop();
	}

	@Test
	public void contentUpdateFetchesManifestAndKeepsJar() throws Exception {
		// One update must leave version "7" both in ReportService's manifest and in the
		// PRODUCT_ADCONTENT_VERSION setting, and content.jar on disk.
		scheduler.updateContent();
		assertEquals("7", ctx.getBean(ReportService.class).getManifest().getVersion());
		assertEquals("7", ctx.getBean(SettingsLogic.class).getStringValue(Setting.PRODUCT_ADCONTENT_VERSION));
		assertTrue(new File(contentDir, "content.jar").isFile());
	}

	@Test
	public void failedContentUpdateFallsBackToDefaultManifest() throws Exception {
		SettingsLogic settings = ctx.getBean(SettingsLogic.class);
		// Swapping "/api/products" for "/missing" gives a URL the ContentServer does not serve.
		// The URL is restored in finally before the assertions, so later tests reach the server
		// again.
		settings.changeValue(Setting.CONTENT_SERVER_URL, content.url().replace("/api/products", "/missing"));
		try {
			scheduler.updateContent();
		} finally {
			settings.changeValue(Setting.CONTENT_SERVER_URL, content.url());
		}
		// After the failed fetch, the version "0" and the "default" bucket are expected in both
		// the manifest and the setting.
		assertEquals("0", ctx.getBean(ReportService.class).getManifest().getVersion());
		assertEquals("0", settings.getStringValue(Setting.PRODUCT_ADCONTENT_VERSION));
		assertEquals("default", ctx.getBean(ReportService.class).getDefaultBucket());
	}

	@Test
	public void weeklyReportsMailedToAdminAndGroupMembers() throws Exception {
		// Four users: an admin and a member who should get mail, and an unvalidated contact and a
		// deleted member who should not. The last two are checked by their addresses' domains at
		// the end.
		User admin = user("report-admin", true, true);
		User member = user("report-member", true, false);
		User unvalidated = user("report-unvalidated", false, false);
		User deleted = user("report-deleted", true, false);
		deleted.setDeleted(true);
		ctx.getBean(UserRepository.class).saveAndFlush(deleted);
		Group group = group("report group", member, unvalidated, deleted);
		alert(group, "report alert one");
		alert(group, "report alert two");
		// Raised 160 minutes ago. Its ACKNOWLEDGED history at +153 and CLOSED history at +160
		// minutes give the averages 153 and 160 asserted below.
		Alert closed = alert(group, "report alert closed", new Date(System.currentTimeMillis() - 160 * 60000L), AlertState.CLOSED);
		history(closed, "ACKNOWLEDGED", member, 153);
		history(closed, "CLOSED", member, 160);

		// last week's run stored the group's summary for its week
		Date end = new LocalDate().plusDays(1).toDateTimeAtStartOfDay().toDate();
		// end is the start of tomorrow, so the window runs from 14 to 7 days before it. For
		// example, run on a Wednesday, end is Thursday 00:00 and the window covers the week ending
		// one Thursday earlier.
		ctx.getBean(IncidentLogic.class).getGroupStats(group.getId(), new Date(end.getTime() - 14L * ReportService.MILLIS_DAY),
				new Date(end.getTime() - 7L * ReportService.MILLIS_DAY));
		scheduler.updateContent(); // 23:40, ahead of the Saturday reports
		// The content update runs first so the reports carry the post and the version-7
		// advertisement asserted below.
		scheduler.generateReports();

		String adminReport = html(mailTo(admin));
		assertTrue(adminReport, adminReport.contains("New alerts"));
		assertTrue(adminReport, adminReport.contains("Stand-in post one") && adminReport.contains("Stand-in ad 7"));
		// The admin report shows the member's photo inline via a cid: reference; the next line
		// checks that a part with the matching Content-ID is attached.
		assertTrue(adminReport, adminReport.contains("<img src=\"cid:photo_" + member.getId() + "\" alt=\"\"></td><td>report-member full</td>"));
		assertTrue(contentIds(mailTo(admin)).contains("<photo_" + member.getId() + ">"));
		MimeMessage groupMail = mailTo(member);
		String groupReport = html(groupMail);
		assertTrue(groupReport, groupReport.contains("report group"));
		// The row shows 3, matching the three alerts created for this group above.
		assertTrue(groupReport, groupReport.contains("<td>New alerts</td><td>3</td><td>0</td><td>3</td>"));
		// whole minutes of the span, not the minutes field of 2:33 and 2:40
		assertTrue(groupReport, groupReport.contains("<td>Average minutes to acknowledge</td><td>153</td>")
				&& groupReport.contains("<td>Average minutes to close</td><td>160</td>"));
		assertTrue(contentIds(groupMail).contains("<ad_icon.png>"));
		// user() gives every contact the address someone@<name>.test, so an empty domain mailbox
		// shows that no report went to that user.
		assertEquals(0, mail.getReceivedMessagesForDomain(unvalidated.getName() + ".test").length);
		assertEquals(0, mail.getReceivedMessagesForDomain(deleted.getName() + ".test").length);
	}

	@Test
	public void closersAreRankedByTheirAverageMinutesToResolve() throws Exception {
		Group group = group("rank group");
		// A fixed past day, so the one-day window [day, next day) is expected to hold only the
		// alerts created here.
		Date day = new LocalDate(2001, 3, 5).toDate();
		// Minutes from raise to close for each of the four closers; users[1] also closes a second
		// alert at 70 minutes, so its average stays 70.
		int[] minutes = { 250, 70, 200, 120 };
		User[] users = new User[minutes.length];
		for (int i = 0; i < minutes.length; i++) {
			users[i] = user("rank-" + i, true, false);
			history(alert(group, "rank alert " + i, day, AlertState.CLOSED), "CLOSED", users[i], minutes[i]);
		}
		history(alert(group, "rank alert again", day, AlertState.CLOSED), "CLOSED", users[1], 70);
		Stats stats = ctx.getBean(IncidentLogic.class).getSummaryStats(day, new LocalDate(2001, 3, 6).toDate());
		// five alerts closed on that day by four closers
		assertEquals(1.25, stats.getNum_alerts_closed_per_user(), 1e-9);
		// Top closers in ascending average (70, 120, 200) and worst in descending (250, 200, 120).
		// Each expected map string has three entries, so the fourth closer falls off each list,
		// and the fixed order shows an ordered map.
		assertEquals("{" + users[1].getId() + "=70, " + users[3].getId() + "=120, " + users[2].getId() + "=200}",
				stats.getTopClosersAvgResolve().toString());
		assertEquals("{" + users[0].getId() + "=250, " + users[2].getId() + "=200, " + users[3].getId() + "=120}",
				stats.getWorstClosersAvgResolve().toString());
	}

	// --- helpers

	static MimeMessage mailTo(User user) {
		// Exactly one mail per recipient domain is required, so a duplicate report fails here.
		MimeMessage[] got = mail.getReceivedMessagesForDomain(user.getName() + ".test");
		assertEquals(1, got.length);
		return got[0];
	}

	static String html(MimeMessage msg) throws Exception {
		// Cast assumes the report is multipart.
		return partText((MimeMultipart) msg.getContent(), "text/html");
	}

	/**
	 * Depth-first search through nested multiparts for the first leaf of the given type; returns
	 * null when there is none.
	 */
	static String partText(MimeMultipart mp, String type) throws Exception {
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart p = mp.getBodyPart(i);
			if (p.isMimeType("multipart/*")) {
				String s = partText((MimeMultipart) p.getContent(), type);
				if (s != null) return s;
			} else if (p.isMimeType(type)) {
				return (String) p.getContent();
			}
		}
		return null;
	}

	static List<String> contentIds(Message msg) throws Exception {
		List<String> ids = new ArrayList<String>();
		collectIds((MimeMultipart) msg.getContent(), ids);
		return ids;
	}

	/**
	 * Collects the first Content-ID value of each leaf part, in document order, recursing into
	 * nested multiparts.
	 */
	static void collectIds(MimeMultipart mp, List<String> ids) throws Exception {
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart p = mp.getBodyPart(i);
			if (p.isMimeType("multipart/*")) collectIds((MimeMultipart) p.getContent(), ids);
			else if (p.getHeader("Content-ID") != null) ids.add(p.getHeader("Content-ID")[0]);
		}
	}

	/**
	 * Creates an enabled local user with an empty password hash and one enabled RICH_HTML e-mail
	 * preference at someone@<name>.test. validated decides whether that contact counts as
	 * confirmed, and admin attaches ROLE_ADMIN. The user is saved before the preference, which
	 * needs its id.
	 */
	public static User user(String name, boolean validated, boolean admin) {
		User u = new User();
		u.setName(name);
		u.setFullName(name + " full");
		u.setPasswordHash("");
		u.setAccountType(AccountType.LOCAL);
		u.setEnabled(true);
		u.setCreateDate(new Date());
		u.setLastPwdSet(new Date());
		if (admin) {
			u.setRoles(Sets.newHashSet(ctx.getBean(RoleRepository.class).findOne(QRole.role.name.eq("ROLE_ADMIN"))));
		}
		u = ctx.getBean(UserRepository.class).saveAndFlush(u);
		UserNotificationPref p = new UserNotificationPref();
		p.setUser(u);
		p.setType(UserContactType.EMAIL);
		p.setValue("someone@" + name + ".test");
		p.setMessageFormat(UserNotificationMessageFormat.RICH_HTML);
		p.setEnabled(true);
		p.setValidated(validated);
		ctx.getBean(UserNotificationPrefsRepository.class).saveAndFlush(p);
		return u;
	}

	public static long history(Alert alert, String type, User user) {
		return history(alert, type, user, 0);
	}

	/**
	 * Inserts the history row through JDBC with timecreated set relative to the raise time; raised
	 * at 10:00 with 153 gives 12:33. The alert's lasthistory_id is then pointed at the new row.
	 * The returning clause is PostgreSQL syntax, giving back the generated id.
	 */
	public static long history(Alert alert, String type, User user, int minutesAfterRaised) {
		JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean("dataSource", DataSource.class));
		long id = jdbc.queryForLong("insert into alerthistory (data, timecreated, type, alert_id, user_id)"
				+ " values ('<x/>', ?, ?, ?, ?) returning id", new Date(alert.getTimeRaised().getTime() + minutesAfterRaised * 60000L),
				type, alert.getId(), user == null ? null : user.getId());
		jdbc.update("update alerts set lasthistory_id = ? where id = ?", id, alert.getId());
		return id;
	}

	/**
	 * The escalation policy is saved first because the group refers to it. Members are added only
	 * after the group has an id, and with no members the group is returned after its first save.
	 */
	public static Group group(String name, User... members) {
		Group g = new Group();
		g.setName(name);
		g.setAccountType(AccountType.LOCAL);
		g.setColor("#000000");
		EscalationPolicy policy = new EscalationPolicy();
		policy.setName(name + " policy");
		policy.setFinishMode(EscalationPolicyFinishMode.CLOSE);
		g.setEscalationPolicy(ctx.getBean(EscalationPolicyRepository.class).saveAndFlush(policy));
		g = ctx.getBean(GroupRepository.class).saveAndFlush(g);
		if (members.length == 0) return g;
		for (User m : members) {
			g.getGroupUsers().add(new GroupUser(m, g, false));
		}
		return ctx.getBean(GroupRepository.class).saveAndFlush(g);
	}

	public static Alert alert(Group group, String message) throws Exception {
		return alert(group, message, new Date(), AlertState.TRIGGERED);
	}

	/**
	 * Each call creates a new EMAIL alert source through the admin API, named after the message,
	 * and attaches it by the returned id.
	 */
	public static Alert alert(Group group, String message, Date raised, AlertState state) throws Exception {
		Alert a = new Alert();
		a.setAlertSource(ctx.getBean(AlertSourceRepository.class).findOne(TestServer.admin("AlertManager.AlertSource/Create",
				"[{\"Name\":\"" + message + " source\",\"Type\":\"EMAIL\"}]").json().asLong()));
		a.setGroup(group);
		a.setState(state);
		a.setTimeRaised(raised);
		a.setMessage(message);
		a.setData(new AlertData());
		return ctx.getBean(AlertRepository.class).saveAndFlush(a);
	}
}
