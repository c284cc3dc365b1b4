/*
 * Builds InboundMessage objects the way the poller and the notification plugin do, then runs them
 * through the MessageParserEngine from the shared TestServer context. Each test checks the
 * ParsedMessageResult. The notification and alert ids can come from reply headers, from a subject
 * or body marker, or from a delivery report. The action, notes and reassignment target come from
 * the start of the body. parse is the common builder, and reply wraps it with a fixed In-Reply-To
 * header.
 */
package com.telletix.oncall.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.map.CaseInsensitiveMap;
import org.junit.Test;

import com.telletix.oncall.common.data.EmailDeliveryStatusReport;
import com.telletix.oncall.common.data.EmailDeliveryStatusReport.EmailDeliveryStatusType;
import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.InboundMessage.InboundMessageType;
import com.telletix.oncall.common.data.InboundMessage.MessagePart;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.xml.NotificationResponseAction;
import com.telletix.oncall.email.parser.MessageParserEngine;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.test.TestServer;

/**
 * The parser's branches for replies, their commands and delivery failures, on messages as the
 * poller and the notification plugin hand them over.
 */
public class MessageParserBranchesTest {

	/**
	 * Shaped like a Message-ID the program puts on notification mails; the tests read notification
	 * 41 and alert 7 back from it.
	 */
	static final String AC_ID = "<1.2.3.AlertCentral.NID$41.AID$7.oncall@mail.test>";

	/**
	 * Headers must come in name/value pairs, because an odd count reaches headers[i + 1] past the
	 * end. They go into a case-insensitive map, so "in-reply-to" and "In-Reply-To" hit the same
	 * key. Body and error are added only when non-null, so a test can leave either part out.
	 */
	static ParsedMessageResult parse(InboundMessageType type, String subject, String body, Object error, String... headers)
			throws Exception {
		Map<String, String> h = new CaseInsensitiveMap<String>();
		for (int i = 0; i < headers.length; i += 2) h.put(headers[i], headers[i + 1]);
		InboundMessage m = new InboundMessage(type);
		m.addPart(MessagePart.FROM, "someone@mail.test");
		m.addPart(MessagePart.SUBJECT, subject);
		m.addPart(MessagePart.HEADER, h);
		if (body != null) m.addPart(MessagePart.BODY, body);
		if (error != null) m.addPart(MessagePart.ERROR, error);
		return TestServer.context().getBean(MessageParserEngine.class).processMessage(m);
	}

	/**
	 * Every reply answers the same notification, so the command tests vary only the body.
	 */
	static ParsedMessageResult reply(String body) throws Exception {
		return parse(InboundMessageType.EMAIL, "Re: x", body, null, "in-reply-to", AC_ID);
	}

	@Test
	public void repliesAreKnownByReplyHeadersOrByTheMarker() throws Exception {
		ParsedMessageResult r = reply("ack");
		assertEquals("41", r.getNotificationId());
		assertEquals(7, r.getAlertId());

		r = parse(InboundMessageType.EMAIL, "Re: x", "ack", null, "References", "<other@x> " + AC_ID);
		assertEquals("41", r.getNotificationId());

		// With no reply headers, the marker in the subject is used. It carries only the
		// notification id, so the alert id stays 0.
		r = parse(InboundMessageType.EMAIL, "Re: disk ${ACNID:9}", "ack", null);
		assertEquals("9", r.getNotificationId());
		assertEquals(0, r.getAlertId());
		// The marker is also found in a quoted line of the body, with a subject that has no
		// marker.
		assertEquals("12", parse(InboundMessageType.EMAIL, "hello", "ack\n> ${ACNID:12}", null).getNotificationId());

		// a reply to some other mail is no alert, and the marker is not looked for
		r = parse(InboundMessageType.EMAIL, "Re: disk ${ACNID:9}", "ack", null, "In-Reply-To", "<abc@elsewhere>");
		assertNull(r.getNotificationId());
		assertFalse(r.successfullyParsed());
		assertEquals(0, r.getAlertSourceId());
	}

	@Test
	public void replyCommandsStartTheBodyInAnyCase() throws Exception {
		// The first word is the command and the rest of the first line becomes the notes, so "on
		// my way" is kept and the quoted line after the newline is not.
		ParsedMessageResult r = reply("ack on my way\n> quoted");
		assertEquals(NotificationResponseAction.ACKNOWLEDGE, r.getNotifAction());
		assertEquals("on my way", r.getNotes());
		// A command with nothing after it leaves the notes null, not an empty string.
		r = reply("REF");
		assertEquals(NotificationResponseAction.DECLINE, r.getNotifAction());
		assertNull(r.getNotes());
		assertEquals(NotificationResponseAction.CLOSE, reply("close fixed").getNotifAction());
		assertEquals(NotificationResponseAction.VALIDATE, reply("val").getNotifAction());
		assertEquals("hello", reply("note hello").getNotes());

		// For a reassignment, the word after the command is the target user name, kept as a
		// property. The user id is looked up from it, and the remainder becomes the notes.
		r = reply("rea admin over to you");
		assertEquals(NotificationResponseAction.REASSIGN, r.getNotifAction());
		assertEquals("admin", r.getProperty("reassignDestUserName"));
		assertEquals(TestServer.context().getBean(UserLogic.class).getUser("admin").getId(), r.getUserId());
		assertEquals("over to you", r.getNotes());
		// An unknown name is still recorded, while the user id stays 0.
		r = reply("rea nobody-here");
		assertEquals("nobody-here", r.getProperty("reassignDestUserName"));
		assertEquals(0, r.getUserId());

		assertEquals(NotificationResponseAction.ACKNOWLEDGE, reply("Ack").getNotifAction());
		// With a leading space no command is recognised, yet the notification id is still taken
		// from the header.
		assertNull(reply(" ack").getNotifAction());
		assertTrue(reply(" ack").wasNotificationIdDetermined());
	}

	@Test
	public void deliveryFailuresNameTheNotificationAndTheError() throws Exception {
		// A status report carries the original Message-ID plus the recipient's Status and
		// Diagnostic-Code, which come back joined as "status (diagnostic)".
		EmailDeliveryStatusReport dsn = new EmailDeliveryStatusReport(EmailDeliveryStatusType.STATUS_REPORT);
		Map<String, String> original = new CaseInsensitiveMap<String>();
		original.put("Message-ID", AC_ID);
		dsn.setOriginalHeaders(original);
		Map<String, String> recipient = new CaseInsensitiveMap<String>();
		recipient.put("Status", "5.1.1");
		recipient.put("Diagnostic-Code", "smtp; 550 no such user");
		dsn.setRecipientDsn(recipient);
		ParsedMessageResult r = parse(InboundMessageType.EMAIL_FAILURE, "Undelivered", "failed", dsn);
		assertEquals("41", r.getNotificationId());
		assertEquals(7, r.getAlertId());
		assertEquals("5.1.1 (smtp; 550 no such user)", r.getProperty("errorMessage"));

		// as the notification plugin reports a mail it could not send
		EmailDeliveryStatusReport sendFailed = new EmailDeliveryStatusReport(EmailDeliveryStatusType.SEND_FAILED);
		sendFailed.setException(new IllegalStateException("no server"));
		Map<String, String> headers = new HashMap<>();
		// The subject marker gives notification 5 but no alert id, so alert 9 in the result can
		// only have come from this header.
		headers.put("In-Reply-To", "<12345.1700000000000.1.AlertCentral.NID$5.AID$9.mailer-deamon@local.local>");
		InboundMessage m = new InboundMessage(InboundMessageType.EMAIL_FAILURE);
		m.addPart(MessagePart.SUBJECT, "[AC-Notify] disk ${ACNID:5}");
		m.addPart(MessagePart.ERROR, sendFailed);
		m.addPart(MessagePart.HEADER, headers);
		r = TestServer.context().getBean(MessageParserEngine.class).processMessage(m);
		assertEquals("5", r.getNotificationId());
		assertEquals(9, r.getAlertId());
		// For SEND_FAILED, the exception's message becomes the errorMessage property.
		assertEquals("no server", r.getProperty("errorMessage"));

		// A report with no original headers gives nothing to match, so no notification id is found
		// and the parse fails.
		r = parse(InboundMessageType.EMAIL_FAILURE, "Undelivered", "failed", new EmailDeliveryStatusReport(EmailDeliveryStatusType.EMPTY_RETURN_PATH));
		assertNull(r.getNotificationId());
		assertFalse(r.successfullyParsed());
	}
}
