package com.telletix.oncall.workflow;

import static com.telletix.oncall.test.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.activiti.engine.RuntimeService;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.xml.NotificationResponseAction;
import com.telletix.oncall.db.repository.UserRepository;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.logic.WorkflowController;
import com.telletix.oncall.test.TestServer;
import com.telletix.oncall.workflow.activiti.ActivitiWorkflowUtils;

/**
 * Escalation jobs: data set up through the SWIS verbs, alerts triggered through WorkflowController
 * or the workflow queue, notifications delivered to a GreenMail SMTP server, and the alert
 * history read back.
 */
public class WorkflowTest {

	private static final AtomicInteger SEQ = new AtomicInteger();
	private static ApplicationContext ctx;
	private static WorkflowController wc;
	private static JdbcTemplate jdbc;
	private static GreenMail smtp;
	private static long adminId;
	private static long sourceId;

	@BeforeClass
	public static void setUp() throws Exception {
		ctx = TestServer.context();
		wc = ctx.getBean(WorkflowController.class);
		jdbc = new JdbcTemplate(ctx.getBean("dataSource", DataSource.class));
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		smtp.start();
		SettingsLogic settings = ctx.getBean(SettingsLogic.class);
		settings.changeValue(Setting.MAIL_OUTGOING_HOST, "127.0.0.1");
		settings.changeValue(Setting.MAIL_OUTGOING_PORT, smtp.getSmtp().getPort());
		settings.changeValue(Setting.MAIL_EMAIL_ADDRESS, "oncall@wf.test");
		// timers of a few seconds: let the job executor look for due timers often
		ctx.getBean(SpringProcessEngineConfiguration.class).getJobExecutor().setWaitTimeInMillis(200);
		adminId = ctx.getBean(UserRepository.class).findByName("admin").getId();
		sourceId = admin("AlertSource/Create", "[{\"Name\":\"wf-src\",\"Type\":\"WEBSERVICE\",\"CreationOptions\":\"FOR_EACH_ALERT\"}]");
	}

	@AfterClass
	public static void tearDown() {
		if (smtp != null) smtp.stop();
	}

	// ---- jobs

	@Test
	public void alertEscalatesThroughContactsStepsAndRepeats() throws Exception {
		long a = user("a", 0, 1);
		long b = user("b", 0);
		long g = group(policy(1, step("NOTIFY_USER", 2, a), step("NOTIFY_USER", 1, b)), a, b);
		long alertId = trigger(g);
		await(() -> "CLOSED".equals(state(alertId)), 20000);
		assertEquals("[a0, a1, b0, a0, a1, b0]", notified(alertId).toString());
		assertEquals(4, count(alertId, "ESCALATING_TIMEOUT", "NO_RESPONSE_IN_TIME"));
		assertEquals(1, count(alertId, "CLOSED", ""));
		assertEquals(0, instances(alertId));
		await(() -> mailTo(name(a, 0) + "@wf.test", "[AC-Notify]") == 2, 10000);
	}

	@Test
	public void acknowledgeStopsEscalation() throws Exception {
		long a = user("a", 0);
		long g = group(policy(0, step("NOTIFY_USER", 1, a), step("NOTIFY_USER", 1, a)), a);
		long alertId = trigger(g);
		wc.acknowledgeAlert(alertId, a, "mine");
		assertEquals(0, instances(alertId));
		Thread.sleep(2000);
		assertEquals("[a0]", notified(alertId).toString());
		assertEquals("ACKNOWLEDGED", state(alertId));
		assertEquals(1, count(alertId, "ACKNOWLEDGED", ""));
	}

	@Test
	public void declineNotifiesTheNextUser() throws Exception {
		long a = user("a", 0);
		long b = user("b", 0);
		long g = group(policy(0, step("NOTIFY_USER", 60, a), step("NOTIFY_USER", 60, b)), a, b);
		long alertId = trigger(g);
		wc.declineAlert(alertId, a, "busy");
		assertEquals("[a0, b0]", notified(alertId).toString());
		assertEquals(1, count(alertId, "DECLINED", ""));
		assertEquals(1, instances(alertId));
	}

	@Test
	public void reassignToUserEndsEscalationAndTellsTheUser() throws Exception {
		long a = user("a", 0);
		long c = user("c", 0);
		long g = group(policy(0, step("NOTIFY_USER", 60, a)), a);
		long alertId = trigger(g);
		wc.reassignAlertToUser(alertId, a, c, "yours");
		assertEquals(0, instances(alertId));
		assertEquals(1, count(alertId, "REASSIGNED", ""));
		assertEquals(1, count(alertId, "ASSIGNED", ""));
		assertEquals("ACKNOWLEDGED", state(alertId));
		await(() -> mailTo(name(c, 0) + "@wf.test", "[AC-Assign]") == 1, 10000);
	}

	@Test
	public void reassignToGroupRestartsEscalationForThatGroup() throws Exception {
		long a = user("a", 0);
		long d = user("d", 0);
		long g1 = group(policy(0, step("NOTIFY_USER", 60, a)), a);
		long g2 = group(policy(0, step("NOTIFY_USER", 60, d)), d);
		long alertId = trigger(g1);
		wc.reassignAlertToGroup(alertId, a, g2, "theirs");
		assertEquals(1, instances(alertId));
		assertEquals("[a0, d0]", notified(alertId).toString());
		assertEquals(1, count(alertId, "REASSIGNED", ""));
		assertEquals("NOTIFIED", state(alertId));
	}

	@Test
	public void failedNotificationMovesToTheNextContact() throws Exception {
		long a = user("a", 0, 60);
		long g = group(policy(0, step("NOTIFY_USER", 60, a)), a);
		long alertId = trigger(g);
		failNotification(alertId, name(a, 0) + "@wf.test");
		await(() -> notified(alertId).size() == 2, 10000);
		assertEquals("[a0, a1]", notified(alertId).toString());
		assertEquals(1, count(alertId, "USER_NOTIFY_FAILED", ""));
	}

	@Test
	public void closeEndsTheProcess() throws Exception {
		long a = user("a", 0);
		long g = group(policy(0, step("NOTIFY_USER", 60, a)), a);
		long alertId = trigger(g);
		assertEquals(1, instances(alertId));
		wc.closeAlert(alertId, a, "done");
		assertEquals(0, instances(alertId));
		assertEquals("CLOSED", state(alertId));
		assertEquals(1, count(alertId, "CLOSED", ""));
	}

	@Test
	public void alertFromTheWorkflowQueueEscalates() throws Exception {
		long a = user("a", 0);
		long g = group(policy(0, step("NOTIFY_USER", 60, a)), a);
		String msg = "queued " + SEQ.incrementAndGet();
		ParsedMessageResult pmr = new ParsedMessageResult();
		pmr.setSuccessfullyParsed(true);
		pmr.setInboundMessage(new InboundMessage(InboundMessage.InboundMessageType.EMAIL));
		pmr.setAlertSourceId(sourceId);
		pmr.setGroupId(g);
		pmr.setMessage(msg);
		ctx.getBean("workflowJmsQueue", JmsTemplate.class).convertAndSend(pmr);
		await(() -> jdbc.queryForList("select id from alerts where message=?", Long.class, msg).size() == 1, 10000);
		long alertId = jdbc.queryForObject("select id from alerts where message=?", Long.class, msg);
		await(() -> notified(alertId).size() == 1, 10000);
		assertEquals(1, instances(alertId));
	}

	@Test
	public void workflowJmxShowsStatistics() throws Exception {
		long a = user("a", 0);
		long g = group(policy(0, step("NOTIFY_USER", 60, a)), a);
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("Alert Central:name=Workflow");
		long triggered = (Long) mbs.getAttribute(name, "TriggeredAlertCount");
		long jobs = (Long) mbs.getAttribute(name, "JobExecutionCount");
		long alertId = trigger(g);
		assertEquals(triggered + 1, (long) (Long) mbs.getAttribute(name, "TriggeredAlertCount"));
		assertEquals(1, instances(alertId));
		assertEquals(ctx.getBean(RuntimeService.class).createProcessInstanceQuery().count(),
				(long) (Long) mbs.getAttribute(name, "InstanceCount"));
		long g2 = group(policy(0, step("NOTIFY_USER", 1, a)), a);
		trigger(g2);
		await(() -> (Long) mbs.getAttribute(name, "JobExecutionCount") > jobs, 10000);
	}


	@Test
	public void onCallStepNotifiesTheUsersOnCallNow() throws Exception {
		long a = user("a", 0);
		long b = user("b", 0);
		long e = user("e", 0);
		long g = group(policy(0, step("NOTIFY_FROM_CALENDAR", 60, 0).replace("}", ",\"GroupScheduleId\":-1}")), a, b, e);
		long sched = jdbc.queryForObject("select id from groupschedules where group_id=?", Long.class, g);
		onCall(sched, a);
		onCall(sched, b);
		long alertId = trigger(g);
		List<String> notified = notified(alertId);
		java.util.Collections.sort(notified);
		assertEquals("[a0, b0]", notified.toString());
		assertEquals(1, instances(alertId));
	}

	@Test
	public void repliesToNotificationsDeclineAndAcknowledge() throws Exception {
		long a = user("a", 0);
		long b = user("b", 0);
		long g = group(policy(0, step("NOTIFY_USER", 60, a), step("NOTIFY_USER", 60, b)), a, b);
		long alertId = trigger(g);
		reply(alertId, name(a, 0) + "@wf.test", NotificationResponseAction.DECLINE);
		await(() -> notified(alertId).size() == 2, 10000);
		assertEquals(1, count(alertId, "USER_RESPONSE_DECLINED", "<ignored>false"));
		reply(alertId, name(b, 0) + "@wf.test", NotificationResponseAction.ACKNOWLEDGE);
		await(() -> "ACKNOWLEDGED".equals(state(alertId)), 10000);
		assertEquals(1, count(alertId, "USER_RESPONSE_ACKNOWLEDGED", ""));
		assertEquals(0, instances(alertId));
	}

	// ---- branches

	@Test
	public void declineInAStepWaitingOnSeveralUsers() throws Exception {
		long a = user("a", 0);
		long b = user("b", 0);
		long c = user("c", 0);
		long outsider = user("o", 0);
		long g = group(policy(0, step("NOTIFY_ALL", 60, 0), step("NOTIFY_USER", 60, c)), a, b);
		long alertId = trigger(g);
		try {
			wc.declineAlert(alertId, outsider, null);
			fail("declined by a user the step does not wait for");
		} catch (LogicException ex) {
			assertEquals(LogicExceptionCause.ALERT_CANNOT_DECLINE, ex.getCauseCode());
		}
		wc.declineAlert(alertId, a, null);
		assertEquals(2, notified(alertId).size());
		assertEquals(0, count(alertId, "ESCALATING", "NO_USER_TO_WAIT_FOR"));
		try {
			wc.declineAlert(alertId, a, null);
			fail("declined twice");
		} catch (LogicException ex) {
			assertEquals(LogicExceptionCause.ALERT_CANNOT_DECLINE, ex.getCauseCode());
		}
		wc.declineAlert(alertId, b, null);
		assertEquals("c0", notified(alertId).get(2));
		assertEquals(1, count(alertId, "ESCALATING", "NO_USER_TO_WAIT_FOR"));
	}

	@Test
	public void failureOfAnEarlierContactWaitsAndAllFailedEndsTheStep() throws Exception {
		long a = user("a", 0, 1);
		long b = user("b", 0);
		long g = group(policy(0, step("NOTIFY_USER", 60, a), step("NOTIFY_USER", 60, b)), a, b);
		long alertId = trigger(g);
		await(() -> notified(alertId).size() == 2, 10000);
		failNotification(alertId, name(a, 0) + "@wf.test");
		await(() -> count(alertId, "USER_NOTIFY_FAILED", "") == 1, 10000);
		Thread.sleep(500);
		assertEquals("[a0, a1]", notified(alertId).toString());
		failNotification(alertId, name(a, 1) + "@wf.test");
		await(() -> notified(alertId).size() == 3, 10000);
		assertEquals("b0", notified(alertId).get(2));
		assertEquals(1, count(alertId, "ESCALATING", "NO_USER_TO_WAIT_FOR"));
	}

	@Test
	public void stepWithNobodyToNotifyIsSkippedAndTheEndAssigns() throws Exception {
		long a = user("a", 0);
		long x = user("x");
		long f = user("f", 0);
		long g = group(policy(0, step("NOTIFY_USER", 60, x), step("NOTIFY_USER", 1, a))
				.replace("\"CLOSE\"", "\"ASSIGN\",\"AssignToUserId\":" + f), a, x, f);
		long alertId = trigger(g);
		assertEquals("[a0]", notified(alertId).toString());
		assertEquals(1, count(alertId, "ERROR", "USERNOTIFYPREF_EMPTY"));
		assertEquals(1, count(alertId, "ESCALATING", "NO_USER_TO_NOTIFY"));
		await(() -> "ACKNOWLEDGED".equals(state(alertId)), 10000);
		assertEquals(1, count(alertId, "ASSIGNED", "ALERT_UNHANDLED"));
		assertEquals(0, instances(alertId));
		await(() -> mailTo(name(f, 0) + "@wf.test", "[AC-Assign]") == 1, 10000);
	}

	// ---- helpers

	static long admin(String verb, String args) throws Exception {
		TestServer.Reply r = TestServer.admin("AlertManager." + verb, args);
		assertEquals(verb + ": " + r.body, 200, r.status);
		return r.body.isEmpty() ? 0 : r.json().asLong();
	}

	static String name(long userId, int pref) {
		return jdbc.queryForObject("select name from users where id=?", String.class, userId) + "-" + pref;
	}

	/** A user with one validated e-mail contact per timeout given (the timeout of a contact is the wait before it). */
	static long user(String tag, int... timeouts) throws Exception {
		String name = "wf" + SEQ.incrementAndGet() + tag;
		long id = admin("User/Create", "[{\"Name\":\"" + name + "\",\"FullName\":\"" + name
				+ "\",\"Enabled\":true,\"TimeZone\":\"UTC\",\"Locale\":\"en\",\"Roles\":[]},\"pw\"]");
		for (int i = 0; i < timeouts.length; i++) {
			long prefId = admin("UserNotificationPrefs/Create", "[" + id + ",{\"Value\":\"" + name + "-" + i
					+ "@wf.test\",\"Enabled\":true,\"Type\":\"EMAIL\",\"Order\":" + i + ",\"Timeout\":" + timeouts[i]
					+ ",\"MessageFormat\":\"PLAIN_TEXT\"}]");
			admin("User/ValidateContact", "[" + id + "," + prefId + "]");
		}
		return id;
	}

	/** Puts the user on call in the schedule from an hour ago until tomorrow. */
	static void onCall(long schedId, long userId) throws Exception {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		TestServer.Reply r = TestServer.admin("AlertManager.GroupSchedule/CreateRule", "[" + schedId
				+ ",{\"Type\":\"SINGLE\",\"UserId\":" + userId + ",\"Timezone\":\"UTC\",\"BeginDate\":\""
				+ f.format(new java.util.Date(now - 3600000)) + "\",\"EndDate\":\"" + f.format(new java.util.Date(now + 86400000)) + "\"}]");
		assertEquals(r.body, 200, r.status);
	}

	static String step(String action, int timeout, long userId) {
		return "{\"Action\":\"" + action + "\",\"Timeout\":" + timeout + (userId == 0 ? "" : ",\"UserId\":" + userId) + "}";
	}

	static String policy(int repeat, String... steps) {
		return "{\"Name\":\"wfp" + SEQ.incrementAndGet() + "\",\"FinishMode\":\"CLOSE\",\"RepeatCount\":" + repeat
				+ ",\"Steps\":[" + String.join(",", steps) + "]}";
	}

	static long group(String policy, long... users) throws Exception {
		StringBuilder us = new StringBuilder();
		for (long u : users) us.append(us.length() == 0 ? "" : ",").append("{\"Id\":").append(u).append("}");
		return admin("Group/Create", "[{\"Name\":\"wfg" + SEQ.incrementAndGet() + "\",\"Color\":\"#000000\"},["
				+ us + "]," + policy + ",[{\"Name\":\"wfs\"}]]");
	}

	static long trigger(long groupId) throws Exception {
		WorkflowController.AlertAttributes attrs = new WorkflowController.AlertAttributes();
		attrs.message = "wf alert " + SEQ.incrementAndGet();
		return wc.triggerAlert(sourceId, adminId, null, groupId, null, attrs, null, null, null).getId();
	}

	static String state(long alertId) {
		return jdbc.queryForObject("select state from alerts where id=?", String.class, alertId);
	}

	static long instances(long alertId) throws Exception {
		return ctx.getBean(RuntimeService.class).createProcessInstanceQuery()
				.processDefinitionKey(ActivitiWorkflowUtils.WORKFLOW_PROCESS_KEY)
				.variableValueEquals(ActivitiWorkflowUtils.VAR_ALERTID, alertId).count();
	}

	/** Contacts notified, in order, as "tag" + contact index (user names end in their tag). */
	static List<String> notified(long alertId) {
		return jdbc.queryForList("select regexp_replace(destinationid, '^wf[0-9]+([a-z]+)-([0-9]+)@.*$', '\\1\\2')"
				+ " from sentnotifications where alertid=? and workflowdata is not null order by id", String.class, alertId);
	}

	static int count(long alertId, String type, String dataPart) {
		return jdbc.queryForObject("select count(*) from alerthistory where alert_id=? and type=? and data like ?",
				Integer.class, alertId, type, "%" + dataPart + "%");
	}

	/** Mails received for the address whose subject starts with the tag, e.g. "[AC-Notify]". */
	static int mailTo(String address, String tag) throws Exception {
		int n = 0;
		for (MimeMessage m : smtp.getReceivedMessages())
			if (m.getAllRecipients()[0].toString().equals(address) && m.getSubject().startsWith(tag)) n++;
		return n;
	}

	/** A parsed reply to the notification sent to the address, as InboundMessageListener hands it on. */
	static void reply(long alertId, String address, NotificationResponseAction action) throws Exception {
		long notifId = jdbc.queryForObject("select id from sentnotifications where alertid=? and destinationid=?",
				Long.class, alertId, address);
		InboundMessage in = new InboundMessage(InboundMessage.InboundMessageType.EMAIL);
		in.addPart(InboundMessage.MessagePart.FROM, address);
		ParsedMessageResult pmr = new ParsedMessageResult();
		pmr.setSuccessfullyParsed(true);
		pmr.setInboundMessage(in);
		pmr.setAlertId(alertId);
		pmr.setNotificationId(Long.toString(notifId));
		pmr.setNotifAction(action);
		ctx.getBean("workflowJmsQueue", JmsTemplate.class).convertAndSend(pmr);
	}

	/** A send failure as InboundMessageListener hands it to the workflow queue. */
	static void failNotification(long alertId, String address) throws Exception {
		long notifId = jdbc.queryForObject("select id from sentnotifications where alertid=? and destinationid=?",
				Long.class, alertId, address);
		ParsedMessageResult pmr = new ParsedMessageResult();
		pmr.setSuccessfullyParsed(true);
		pmr.setInboundMessage(new InboundMessage(InboundMessage.InboundMessageType.EMAIL_FAILURE));
		pmr.setAlertId(alertId);
		pmr.setNotificationId(Long.toString(notifId));
		pmr.setProperty("errorMessage", "mailbox unavailable");
		ctx.getBean("workflowJmsQueue", JmsTemplate.class).convertAndSend(pmr);
	}
}
