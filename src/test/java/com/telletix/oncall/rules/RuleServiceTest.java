/*
 * Tests the rules of e-mail alert sources. The Set verbs store match, capture and routing rules,
 * and the Get verbs read them back. TestRules runs the stored rules on a sample message and
 * replies with one step per stage: match, then message, object and severity capture, then routing;
 * test() flattens those steps into "Result:Detail" pairs. The groups ops and dba, created once
 * before the tests, serve as the default and the database routing targets. One test puts real
 * messages on the mail JMS queue and polls the grid, and another round-trips rules through
 * RuleLogic's XML export and import.
 */
package com.telletix.oncall.rules;

import static com.telletix.oncall.test.TestServer.admin;
import static com.telletix.oncall.test.TestServer.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.db.entity.xml.RulesImportExport;
import com.telletix.oncall.logic.RuleLogic;
import com.telletix.oncall.test.TestServer;
import com.telletix.oncall.test.TestServer.Reply;
import com.telletix.oncall.xmlutils.EntityXmlUtils;

/**
 * The match, capture and route-to-group rules of an e-mail alert source through AlertManager.Rule,
 * testing them on sample messages, and RuleLogic's export and import of rules.
 */
public class RuleServiceTest {

	/**
	 * Numbers the source names so that each call to source() gets a new source.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();
	/**
	 * Default routing group; its policy has no steps.
	 */
	private static long ops;
	/**
	 * Target group for objects that match ^db[0-9]+.
	 */
	private static long dba;

	/**
	 * One OR container whose children are "FROM contains nagios@, ignoring case" and "SUBJECT
	 * starts with [ALERT]"; substring(1, length - 1) strips the outer brackets so that the
	 * container can be spliced into other lists.
	 */
	static final String MATCH = "[{\"Connector\":\"OR\",\"Children\":["
			+ "{\"MessagePart\":\"FROM\",\"MatchType\":\"CONTAINS\",\"Expression\":\"nagios@\",\"IgnoreCase\":true},"
			+ "{\"MessagePart\":\"SUBJECT\",\"MatchType\":\"STARTSWITH\",\"Expression\":\"[ALERT]\"}]}]";
	/**
	 * Captures the whole subject as the alert message.
	 */
	static final String SUBJECT_ALL = "{\"MessagePart\":\"SUBJECT\",\"UseAllText\":true}";

	static String after(String phrase) {
		// Captures the rest of the body line after the phrase; on "Host: db01" the tests get
		// "db01".
		return "{\"MessagePart\":\"BODY\",\"StartMatch\":{\"Mode\":\"EXACT_PHRASE\",\"Expression\":\"" + phrase
				+ "\"},\"StopMode\":\"END_OF_LINE\"}";
	}

	static String routes(long defaultGroup) {
		// The second rule routes severity "info", in any case, to group 0, which the tests show
		// discards the alert.
		return "{\"DefaultGroupId\":" + defaultGroup + ",\"Rules\":["
				+ "{\"GroupId\":" + dba + ",\"MatchingRule\":{\"MessagePart\":\"OBJECT\",\"MatchType\":\"MATCHES_REGEX\",\"Expression\":\"^db[0-9]+\"}},"
				+ "{\"GroupId\":0,\"MatchingRule\":{\"MessagePart\":\"SEVERITY\",\"MatchType\":\"EQUALS\",\"Expression\":\"info\",\"IgnoreCase\":true}}]}";
	}

	@BeforeClass
	public static void groups() throws Exception {
		ops = group("rl-ops");
		dba = group("rl-dba");
	}

	static long group(String name) throws Exception {
		// The group has no members and its policy has no steps, so routing to it notifies no one.
		return ok(admin("AlertManager.Group/Create", "[{\"Name\":\"" + name + "\",\"Color\":\"#336699\"},[],"
				+ "{\"Name\":\"" + name + "-p\",\"Steps\":[],\"FinishMode\":\"CLOSE\",\"RepeatCount\":0},[{\"Name\":\"" + name + "-s\"}]]")).asLong();
	}

	static long source() throws Exception {
		return ok(admin("AlertManager.AlertSource/Create", "[{\"Name\":\"rl-src-" + SEQ.incrementAndGet() + "\",\"Type\":\"EMAIL\"}]")).asLong();
	}

	static JsonNode rule(String verb, long source, String arg) throws Exception {
		// Get verbs pass a null arg and send just "[source]".
		return ok(admin("AlertManager.Rule/" + verb, "[" + source + (arg == null ? "" : "," + arg) + "]"));
	}

	/** A source with the full set of rules, set through the verbs. */
	static long sourceWithRules() throws Exception {
		long s = source();
		rule("SetAlertSourceMatchRules", s, MATCH);
		rule("SetAlertSourceCaptureMessageRules", s, SUBJECT_ALL);
		rule("SetAlertSourceCaptureObjectRules", s, after("Host:"));
		rule("SetAlertSourceCaptureSeverityRules", s, after("Severity:"));
		rule("SetAlertSourceRouteToGroupRules", s, routes(ops));
		return s;
	}

	static String test(long source, String from, String subject, String body) throws Exception {
		// The caller passes "\\n" in a Java literal, which becomes the JSON escape \n, so the
		// server sees real line breaks.
		JsonNode steps = rule("TestRules", source, "{\"From\":\"" + from + "\",\"To\":\"oncall@x.test\",\"Subject\":\""
				+ subject + "\",\"Body\":\"" + body + "\"}");
		StringBuilder out = new StringBuilder();
		for (JsonNode step : steps) {
			// A JSON null detail reads as "null", which is why results such as "success:null"
			// appear.
			out.append(step.get("Result").asText()).append(':').append(step.get("Detail").asText()).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void rulesAreSetReadBackAndTestedOnASampleMessage() throws Exception {
		long s = sourceWithRules();
		JsonNode match = rule("GetAlertSourceMatchRules", s, null);
		assertEquals("OR", match.get(0).get("Connector").asText());
		assertEquals("nagios@", match.get(0).get("Children").get(0).get("Expression").asText());
		assertEquals("Host:", rule("GetAlertSourceCaptureObjectRules", s, null).get("StartMatch").get("Expression").asText());
		JsonNode routes = rule("GetAlertSourceRouteToGroupRules", s, null);
		assertEquals(ops, routes.get("DefaultGroupId").asLong());
		assertEquals(dba, routes.get("Rules").get(0).get("GroupId").asLong());

		// The sender starts with a capital N and still matches, because the FROM rule ignores
		// case.
		JsonNode steps = rule("TestRules", s, "{\"From\":\"Nagios@mon.x.test\",\"Subject\":\"[ALERT] disk full\","
				+ "\"Body\":\"Host: db01\\nSeverity: critical\\n\"}");
		assertEquals(5, steps.size());
		assertEquals("The message matches the rule.", steps.get(0).get("Message").asText());
		assertEquals("The alert is routed to the group.", steps.get(4).get("Message").asText());
		// db01 matches ^db[0-9]+, so the last step routes to rl-dba.
		assertEquals("success:null success:[ALERT] disk full success:db01 success:critical success:rl-dba",
				test(s, "Nagios@mon.x.test", "[ALERT] disk full", "Host: db01\\nSeverity: critical\\n"));
	}

	/** A mail put on the program's mail queue is parsed and routed by the source's rules. */
	@Test
	public void aMailBecomesAnAlertInTheGroupItsRulesPick() throws Exception {
		long s = sourceWithRules();
		String tag = "rl-mail-" + SEQ.incrementAndGet();
		// its own mails only, and tried first
		rule("SetAlertSourceMatchRules", s, "[{\"MessagePart\":\"SUBJECT\",\"MatchType\":\"ENDSWITH\",\"Expression\":\"" + tag + "\"}]");
		// Moving the source first makes the parser try it before those other sources.
		ok(admin("AlertManager.AlertSource/MoveAfter", "[" + s + ",0]"));
		for (String host : new String[] { "db01", "web1" }) {
			InboundMessage msg = new InboundMessage(InboundMessage.InboundMessageType.EMAIL);
			msg.addPart(InboundMessage.MessagePart.FROM, "nagios@mon.x.test");
			msg.addPart(InboundMessage.MessagePart.SUBJECT, "[ALERT] " + tag);
			// These are real newlines, because the message object is built directly rather than
			// sent as JSON.
			msg.addPart(InboundMessage.MessagePart.BODY, "Host: " + host + "\nSeverity: critical\n");
			// Parsing happens off the queue, out of step with the test, so the grid is polled
			// below.
			TestServer.context().getBean("emailJmsQueue", JmsTemplate.class).convertAndSend(msg);
		}
		String query = "{\"query\":\"SELECT Object, Severity, GroupName FROM AlertManager.AlertsGridView"
				+ " WHERE AlertSourceId = @s AND Message = @m ORDER BY Object\",\"parameters\":{\"s\":" + s + ",\"m\":\"[ALERT] " + tag + "\"}}";
		JsonNode rows = null;
		// Polls every 200 ms for up to 15 s; if both alerts never arrive, rows holds the last read
		// and the assert fails showing it.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			rows = ok(TestServer.post("/InformationService/Query", "admin", "", query)).get("results");
			if (rows.size() == 2) break;
		}
		// db01 is routed to rl-dba, while web1 matches no rule and falls to the default, rl-ops.
		assertEquals("[{\"Object\":\"db01\",\"Severity\":\"critical\",\"GroupName\":\"rl-dba\"},"
				+ "{\"Object\":\"web1\",\"Severity\":\"critical\",\"GroupName\":\"rl-ops\"}]", rows.toString());
	}

	@Test
	public void ruleTestBranches() throws Exception {
		long s = sourceWithRules();
		// no match, nothing captured, no routing rule matches: the default group, as a warning
		assertEquals("failed:null success:hello failed:null failed:null warning:rl-ops",
				test(s, "someone@x.test", "hello", "nothing here"));
		// a routing rule to group 0 discards the alert
		assertEquals("failed:null success:hello success:web1 success:INFO success:null",
				test(s, "someone@x.test", "hello", "Host: web1\\nSeverity: INFO\\n"));
		// no default group either: the alert is dropped
		rule("SetAlertSourceRouteToGroupRules", s, routes(0));
		// With no sender, the subject alone satisfies the OR rule.
		JsonNode steps = rule("TestRules", s, "{\"Subject\":\"[ALERT] x\",\"Body\":\"\"}");
		assertEquals("warning", steps.get(4).get("Result").asText());
		assertEquals("No routing rule matches and there is no default group: the alert is dropped.",
				steps.get(4).get("Message").asText());
		// properties given: only the routing rules are tried, on the given object
		steps = rule("TestRules", s, "{\"Object\":\"db7\",\"Properties\":[{\"Name\":\"k\",\"Value\":\"v\"}]}");
		assertEquals(1, steps.size());
		assertEquals("rl-dba", steps.get(0).get("Detail").asText());
		// an empty property list tests the message rules as well
		assertEquals(5, rule("TestRules", s, "{\"Subject\":\"[ALERT] x\",\"Body\":\"\",\"Properties\":[]}").size());
		// a source without rules: nothing matches, nothing is captured, nothing is routed
		assertEquals("failed:null failed:null failed:null failed:null warning:null",
				test(source(), "nagios@x.test", "[ALERT] y", "Host: a"));
	}

	/** The object captured from the body by the given rule, as "result:detail". */
	static String object(long source, String rule, String body) throws Exception {
		// Each call replaces the object rule, so every capture case runs on its own rule alone.
		rule("SetAlertSourceCaptureObjectRules", source, rule);
		// Step 2 is the object capture.
		JsonNode step = rule("TestRules", source, "{\"Subject\":\"s\",\"Body\":\"" + body + "\"}").get(2);
		return step.get("Result").asText() + ":" + step.get("Detail").asText();
	}

	static String match(String mode, String expression, String more) {
		// more is raw JSON spliced in as is, so it must start with a comma or be empty.
		return "{\"Mode\":\"" + mode + "\",\"Expression\":\"" + expression + "\"" + more + "}";
	}

	@Test
	public void captureBranches() throws Exception {
		long s = source();
		// Captures the body text between "Host:" and "end".
		String between = "{\"MessagePart\":\"BODY\",\"StartMatch\":" + match("EXACT_PHRASE", "Host:", "")
				+ ",\"StopMode\":\"AT_MATCH\",\"StopMatch\":" + match("EXACT_PHRASE", "end", "") + "}";
		// On "Host: db01 end" the text between the markers is "db01".
		assertEquals("success:db01", object(s, between, "Host: db01 end\\nx"));
		// the stop text only before the start: nothing captured
		assertEquals("failed:null", object(s, between, "x end\\nHost: db01"));
		// any word, its text kept, no start line given
		assertEquals("success:Server db01", object(s, "{\"MessagePart\":\"BODY\",\"StartMatch\":"
				+ match("ANY_WORD", "Host Server", ",\"IncludeText\":true") + ",\"StopMode\":\"END_OF_LINE\"}", "x\\nServer db01\\n"));
		// from the second line on, case and spacing ignored
		assertEquals("success:b", object(s, "{\"MessagePart\":\"BODY\",\"StartMatch\":" + match("EXACT_PHRASE",
				"host  :", ",\"StartAtLine\":2,\"IgnoreCase\":true,\"IgnoreWhitespace\":true") + ",\"StopMode\":\"END\"}",
				"Host: a\\nHOST : b"));
		// any word in another case, and a regex from the second line on, their text kept
		assertEquals("success:server db01", object(s, "{\"MessagePart\":\"BODY\",\"StartMatch\":"
				+ match("ANY_WORD", "Host Server", ",\"IncludeText\":true,\"IgnoreCase\":true") + ",\"StopMode\":\"END_OF_LINE\"}", "x\\nserver db01\\n"));
		// IncludeText keeps the matched "id=42;" in the result, and StartAtLine 2 skips the "x"
		// line.
		assertEquals("success:id=42; db7", object(s, "{\"MessagePart\":\"BODY\",\"StartMatch\":" + match("MATCHES_REGEX",
				"id=[0-9]+;", ",\"IncludeText\":true,\"StartAtLine\":2") + ",\"StopMode\":\"END_OF_LINE\"}", "x\\nid=42; db7"));
		// Without IncludeText the match itself is dropped, leaving "db7".
		assertEquals("success:db7", object(s, "{\"MessagePart\":\"BODY\",\"StartMatch\":" + match("MATCHES_REGEX",
				"id=[0-9]+;", "") + ",\"StopMode\":\"END_OF_LINE\"}", "id=42; db7"));
	}

	@Test
	public void ruleErrors() throws Exception {
		long s = source();
		// An unknown source gives a 400 with ENTITY_NOT_FOUND.
		Reply r = admin("AlertManager.Rule/TestRules", "[987654321,{\"Subject\":\"x\"}]");
		assertEquals(400, r.status);
		assertTrue(r.body, r.body.contains("ENTITY_NOT_FOUND - AlertSource with ID=987654321 not found."));
		r = admin("AlertManager.Rule/SetAlertSourceRouteToGroupRules", "[" + s + ",{\"DefaultGroupId\":987654321,\"Rules\":[]}]");
		assertTrue(r.body, r.body.contains("ENTITY_NOT_FOUND - Group with ID=987654321 not found."));
		// an unknown group in the second rule keeps nothing of the call
		r = admin("AlertManager.Rule/SetAlertSourceRouteToGroupRules", "[" + s + "," + routes(ops).replace("\"GroupId\":0", "\"GroupId\":987654321") + "]");
		assertTrue(r.body, r.body.contains("ENTITY_NOT_FOUND - Group with ID=987654321 not found."));
		// The source had no routes before, and the failed call stored none of its rules.
		assertEquals("{\"DefaultGroupId\":0,\"Rules\":[]}", rule("GetAlertSourceRouteToGroupRules", s, null).toString());
		r = admin("AlertManager.Rule/SetAlertSourceRouteToGroupRules", "[" + s + ",{\"DefaultGroupId\":0}]");
		// A routing object without a Rules list is refused.
		assertTrue(r.body, r.body.contains("rules.rules is null"));
		r = admin("AlertManager.Rule/SetAlertSourceCaptureMessageRules", "[" + s + ",{\"UseAllText\":true}]");
		// A capture rule without a MessagePart is refused.
		assertTrue(r.body, r.body.contains("rule.messagePart is null"));
		r = TestServer.invoke("user", "", "AlertManager.Rule/GetAlertSourceMatchRules", "[" + s + "]");
		assertEquals(403, r.status);
		// a shorter list replaces a longer one; the rules left over are removed
		rule("SetAlertSourceMatchRules", s, "[" + MATCH.substring(1, MATCH.length() - 1) + ",{\"MessagePart\":\"TO\",\"MatchType\":\"EQUALS\",\"Expression\":\"a\"}]");
		rule("SetAlertSourceMatchRules", s, "[{\"MessagePart\":\"TO\",\"MatchType\":\"ENDSWITH\",\"Expression\":\"b\"}]");
		JsonNode match = rule("GetAlertSourceMatchRules", s, null);
		assertEquals(1, match.size());
		assertEquals("ENDSWITH", match.get(0).get("MatchType").asText());
	}

	@Test
	public void rulesExportedFromOneSourceImportIntoAnother() throws Exception {
		// The rule logic bean is called directly, bypassing the service and its access check.
		RuleLogic logic = TestServer.context().getBean(RuleLogic.class);
		long from = source();
		rule("SetAlertSourceMatchRules", from, "[{\"MessagePart\":\"SUBJECT\",\"MatchType\":\"CONTAINS\",\"Expression\":\"[ALERT]\"}]");
		rule("SetAlertSourceCaptureMessageRules", from, SUBJECT_ALL);
		rule("SetAlertSourceCaptureObjectRules", from, after("Host:"));
		// a routing rule on a rule container has no place in the export and is left out
		rule("SetAlertSourceRouteToGroupRules", from, routes(ops).replace("]}", ",{\"GroupId\":" + ops + ",\"MatchingRule\":" + MATCH.substring(1, MATCH.length() - 1) + "}]}"));
		String xml = EntityXmlUtils.object2xml(logic.exportRules(from, "nagios rules"));
		assertTrue(xml, xml.contains("friendlyName=\"nagios rules\""));

		long to = source();
		// The target source holds a severity rule that the exported rules lack.
		rule("SetAlertSourceCaptureSeverityRules", to, after("Severity:"));
		logic.importRules(to, EntityXmlUtils.xml2object(RulesImportExport.class, xml));
		// The severity "critical" is still captured, so the import kept the target's own severity
		// rule.
		assertEquals("success:null success:[ALERT] disk success:db01 success:critical success:rl-dba",
				test(to, "x@x.test", "[ALERT] disk", "Host: db01\\nSeverity: critical"));
		// Two routes arrive; the one built on the OR container was not exported.
		assertEquals(2, rule("GetAlertSourceRouteToGroupRules", to, null).get("Rules").size());
	}
}
