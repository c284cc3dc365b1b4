/*
 * Exercises the e-mail alert source service end to end. Each test takes a fresh name prefix from
 * the shared counter and creates its sources with admin calls. It then changes them with
 * MoveAfter, Update and Delete, and reads the evaluation order back through order(). Because
 * order() also asserts that every listed source's EvalOrder runs 1, 2, 3 with no gaps, each read
 * checks that invariant after every change. The last test sets match rules on two sources and
 * hands a message to the mail parser engine to see which source wins.
 */
package com.telletix.oncall.rules;

import static com.telletix.oncall.test.TestServer.admin;
import static com.telletix.oncall.test.TestServer.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.email.parser.MessageParserEngine;
import com.telletix.oncall.test.TestServer;
import com.telletix.oncall.test.TestServer.Reply;

/**
 * E-mail alert sources and their evaluation order through AlertManager.AlertSource, read back
 * with SWQL.
 */
public class AlertSourceServiceTest {

	/**
	 * Gives each test its own name prefix, so the sources of other tests drop out of order()'s
	 * filtered list and never clash with the name uniqueness check.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	static long create(String name) throws Exception {
		// Returns the id that the Create reply carries, read as a long.
		return ok(admin("AlertManager.AlertSource/Create", "[{\"Name\":\"" + name + "\",\"Type\":\"EMAIL\"}]")).asLong();
	}

	/** Names of the sources in evaluation order, with ours ("as-" + run) picked out. */
	static List<String> order(String prefix) throws Exception {
		// Lists every live, non-ORION source with an order above zero, not only this test's
		// sources, so the gapless check covers all of them.
		JsonNode rows = ok(TestServer.post("/InformationService/Query", "admin", "",
				"{\"query\":\"SELECT Name, EvalOrder FROM AlertManager.AlertSource WHERE Deleted = @d AND Type <> 'ORION' AND EvalOrder > 0"
						+ " ORDER BY EvalOrder\",\"parameters\":{\"d\":false}}")).get("results");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++) {
			// Row i must hold order i + 1; a delete that left orders 1, 2, 4 would fail here on
			// the third row.
			assertEquals("orders are gapless", i + 1, rows.get(i).get("EvalOrder").asInt());
			String name = rows.get(i).get("Name").asText();
			// Keeps only this test's sources and cuts off the prefix, so "as1-a" comes back as
			// "a".
			if (name.startsWith(prefix)) names.add(name.substring(prefix.length()));
		}
		return names;
	}

	@Test
	public void sourcesAreCreatedOrderedUpdatedAndDeleted() throws Exception {
		String p = "as" + SEQ.incrementAndGet() + "-";
		long a = create(p + "a");
		long b = create(p + "b");
		long c = create(p + "c");
		assertEquals("[a, b, c]", order(p).toString());
		// Moving after 0 puts c first: [a, b, c] becomes [c, a, b].
		ok(admin("AlertManager.AlertSource/MoveAfter", "[" + c + ",0]"));
		assertEquals("[c, a, b]", order(p).toString());
		// Moving c after a turns [c, a, b] into [a, c, b].
		ok(admin("AlertManager.AlertSource/MoveAfter", "[" + c + "," + a + "]"));
		assertEquals("[a, c, b]", order(p).toString());

		// only the letter case changes, which skips the uniqueness check but not the rename
		assertEquals(true, ok(admin("AlertManager.AlertSource/Update", "[{\"Id\":" + b + ",\"Name\":\"" + p
				+ "B\",\"Description\":\"renamed\",\"Enabled\":false}]")).asBoolean());
		JsonNode row = ok(TestServer.post("/InformationService/Query", "admin", "", "{\"query\":\"SELECT Name, Description,"
				+ " Enabled, Type FROM AlertManager.AlertSource WHERE Id = @id\",\"parameters\":{\"id\":" + b + "}}"))
				.get("results").get(0);
		assertEquals(p + "B renamed false EMAIL", row.get("Name").asText() + " " + row.get("Description").asText()
				+ " " + row.get("Enabled").asText() + " " + row.get("Type").asText());

		// The remaining sources close up around the gap, so [a, c, B] becomes [c, B], still
		// numbered without holes.
		assertEquals(true, ok(admin("AlertManager.AlertSource/Delete", "[[" + a + "],true]")).asBoolean());
		assertEquals("[c, B]", order(p).toString());
		// a deleted source's name is free again; the new one goes last
		create(p + "a");
		assertEquals("[c, B, a]", order(p).toString());
	}

	@Test
	public void errorsAndAccess() throws Exception {
		String p = "as" + SEQ.incrementAndGet() + "-";
		create(p + "x");
		// The upper-cased prefix plus "X" differs from the existing name only in case, yet it is
		// refused with a 400.
		Reply r = admin("AlertManager.AlertSource/Create", "[{\"Name\":\"" + p.toUpperCase() + "X\",\"Type\":\"EMAIL\"}]");
		assertEquals(400, r.status);
		assertTrue(r.body, r.body.contains("ALERTSRC_NAME_NOT_UNIQUE"));
		// A name of a single space is rejected as if no name were given.
		r = admin("AlertManager.AlertSource/Create", "[{\"Name\":\" \",\"Type\":\"EMAIL\"}]");
		assertTrue(r.body, r.body.contains("null source name"));
		r = admin("AlertManager.AlertSource/Create", "[{\"Name\":\"" + p + "y\"}]");
		assertTrue(r.body, r.body.contains("alertSource.type cannot be null"));
		r = admin("AlertManager.AlertSource/Delete", "[[987654321],false]");
		assertTrue(r.body, r.body.contains("ENTITY_NOT_FOUND - AlertSource with ID=987654321 not found."));
		// A caller without the admin role is refused with 403.
		r = TestServer.invoke("user", "", "AlertManager.AlertSource/Create", "[{\"Name\":\"" + p + "z\",\"Type\":\"EMAIL\"}]");
		assertEquals(403, r.status);
		// None of the refused calls left a source behind; only x exists under this prefix.
		assertEquals("[x]", order(p).toString());
	}

	/** The mail parser tries the sources in the order the deletes and moves left them. */
	@Test
	public void theParserFollowsTheOrderLeftByDeletes() throws Exception {
		String p = "as" + SEQ.incrementAndGet() + "-";
		// The token is unique to this run, so no other test's source matches the subject.
		String token = "token-" + p;
		long[] s = new long[6];
		for (int i = 0; i < s.length; i++) s[i] = create(p + i);
		for (int i : new int[] { 3, 5 }) {
			ok(admin("AlertManager.Rule/SetAlertSourceMatchRules", "[" + s[i]
					+ ",[{\"MessagePart\":\"SUBJECT\",\"MatchType\":\"CONTAINS\",\"Expression\":\"" + token + "\"}]]"));
		}
		// Removes sources 0 and 1, leaving [2, 3, 4, 5] in order.
		ok(admin("AlertManager.AlertSource/Delete", "[[" + s[0] + "," + s[1] + "],false]"));
		// Moving 5 after 3 turns [2, 3, 4, 5] into [2, 3, 5, 4].
		ok(admin("AlertManager.AlertSource/MoveAfter", "[" + s[5] + "," + s[3] + "]"));
		assertEquals("[2, 3, 5, 4]", order(p).toString());

		InboundMessage msg = new InboundMessage(InboundMessage.InboundMessageType.EMAIL);
		msg.addPart(InboundMessage.MessagePart.FROM, "mon@x.test");
		msg.addPart(InboundMessage.MessagePart.SUBJECT, "disk " + token);
		msg.addPart(InboundMessage.MessagePart.BODY, "full");
		// Both 3 and 5 match the subject, and 3 wins because it comes first in the evaluation
		// order.
		assertEquals(s[3], TestServer.context().getBean(MessageParserEngine.class).processMessage(msg).getAlertSourceId());
	}
}
