/*
 * Classifies each inbound message and turns it into a ParsedMessageResult. Bounces and replies are
 * tied back to a notification through Message-Id style headers or an id token in the subject or
 * body, and a reply body's leading keyword becomes a notification action. All other mail is
 * matched against per-alert-source rules, then has its message, object and severity captured. The
 * rules live in an immutable CacheState snapshot that initialize loads and processMessage reads
 * without locking. onEntityChanged collects edits per thread and registers this bean with the
 * running Spring transaction; afterCommit merges the edits into a new snapshot published by
 * compare-and-set, and afterCompletion discards them either way.
 */
package com.telletix.oncall.email.parser;

import com.telletix.oncall.common.Pair;
import com.telletix.oncall.common.data.EmailDeliveryStatusReport;
import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertSourceToRule;
import com.telletix.oncall.db.entity.Rule;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.xml.CaptureRule;
import com.telletix.oncall.db.entity.xml.NotificationResponseAction;
import com.telletix.oncall.db.entity.xml.RuleData;
import com.telletix.oncall.logic.AlertSourceLogic;
import com.telletix.oncall.logic.EvaluationHelpers;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.WorkflowController;
import com.telletix.oncall.logic.system.EntityChangeEvent;
import com.telletix.oncall.logic.system.EntityChangeListener;
import com.telletix.oncall.logic.system.EntityChangeManager;
import com.telletix.oncall.logic.system.EntityType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.mail.internet.MimeUtility;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * One Spring-managed instance serves all threads: processMessage only reads the published
 * snapshot, while cache edits stay in thread-local change sets until the owning transaction
 * commits.
 */
@Component
public class MessageParserEngineImpl extends TransactionSynchronizationAdapter
	implements EntityChangeListener, MessageParserEngine {

    private static final Logger logger = LoggerFactory
	    .getLogger(MessageParserEngineImpl.class);

    /**
     * Finds every angle-bracketed token in a header value such as References, which can list
     * several Message-Ids.
     */
    private static final Pattern anyMessageIdPattern = Pattern
	    .compile("<[^>]+>");

    /**
     * Recognises Message-Ids generated by this system: three dot-separated digit groups, a fixed
     * marker segment, then any text up to the closing bracket.
     */
    private static final Pattern acMessageIdPattern = Pattern
	    .compile("<\\d+\\.\\d+\\.\\d+\\.AlertCentral\\.[^>]+>");

    /**
     * Stricter form of the previous pattern that also carries ids: group 1 is the notification id
     * after NID$ and group 2 the alert id after AID$, both digits only.
     */
    private static final Pattern acNotificationResponsePattern = Pattern
	    .compile("<\\d+\\.\\d+\\.\\d+\\.AlertCentral\\.NID\\$(\\d+)\\.AID\\$(\\d+)\\.[^>]+>");

    /**
     * Token searched in subject or body text, e.g. 'Re: disk full {ACNID:4711}' yields
     * notification id 4711 in group 1; unlike the Message-Id form it carries no alert id.
     */
    private static final Pattern extractNotifResponsePattern = Pattern
	    .compile("\\{ACNID:(\\d+)\\}");

    /**
     * Reply keywords; processNotificationResponse compares them case-insensitively against the
     * very start of the body, so 'ACK', 'acknowledged' and 'Ack, on it' all select acknowledge.
     */
    private static final String RESPONSE_ACTION_NOTE = "note";

    private static final String RESPONSE_ACTION_ACK = "ack";

    private static final String RESPONSE_ACTION_NACK = "ref";

    private static final String RESPONSE_ACTION_REASSIGN = "rea";

    private static final String RESPONSE_ACTION_CLOSE = "close";

    private static final String RESPONSE_ACTION_VALIDATE = "val";

    @Autowired
    private EntityChangeManager changeManager;

    @Autowired
    private AlertSourceLogic alertSourceLogic;

    /**
     * Used only by initialize, to load every alert-source-to-rule link in one query.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Resolves the target user name of a reassign reply.
     */
    @Autowired
    private UserLogic userLogic;

    /**
     * Snapshot swapped as a whole through cacheStateRef; once published, its list and map must not
     * be modified, because afterCommit reuses an unchanged list in the next snapshot and readers
     * iterate it without locks.
     */
    private static final class CacheState {

	/**
	 * Kept sorted by matchingRuleCacheRecordComparator; processMessage picks the first record
	 * whose rules match.
	 */
	public final List<MatchingRuleCacheRecord> matchingRulesInEvalOrder;

	/**
	 * Capture rules per alert source id; every id processMessage can select, including the default
	 * hidden source, needs an entry here or processMessage throws IllegalStateException.
	 */
	public final Map<Long, AlertSrcRulesCacheRecord> alertSrcRules;

	/**
	 * Empty initial state, held until initialize publishes the loaded snapshot.
	 */
	public CacheState() {
	    matchingRulesInEvalOrder = new ArrayList<MatchingRuleCacheRecord>();
	    alertSrcRules = new HashMap<Long, AlertSrcRulesCacheRecord>();
	}

	public CacheState(
		List<MatchingRuleCacheRecord> matchingRulesInEvalOrder,
		Map<Long, AlertSrcRulesCacheRecord> alertSrcRules) {

	    this.matchingRulesInEvalOrder = matchingRulesInEvalOrder;
	    this.alertSrcRules = alertSrcRules;
	}
    }

    /**
     * Matching rules of one alert source plus its position in evaluation order.
     */
    private static final class MatchingRuleCacheRecord {
	public final List<RuleData> matchingRules;
	public final long alertSourceId;
	public final int evalOrder;

	public MatchingRuleCacheRecord(List<RuleData> matchingRules,
		long alertSourceId, int evalOrder) {
	    super();
	    this.matchingRules = matchingRules;
	    this.alertSourceId = alertSourceId;
	    this.evalOrder = evalOrder;
	}

	/**
	 * Equality and hash use only alertSourceId, so afterCommit can find, replace or remove a
	 * source's record in the list with a probe record built from the id alone.
	 */
	@Override
	public int hashCode() {
	    return (int) alertSourceId;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
		return true;
	    if (!(obj instanceof MatchingRuleCacheRecord))
		return false;
	    MatchingRuleCacheRecord other = (MatchingRuleCacheRecord) obj;
	    return alertSourceId == other.alertSourceId;
	}
    }

    /**
     * Optional capture rules of one alert source; a null rule means that value is not extracted.
     * Changes build a new record rather than altering this one.
     */
    private static final class AlertSrcRulesCacheRecord {
	public final CaptureRule captureMessageRule;
	public final CaptureRule captureObjectRule;
	public final CaptureRule captureSeverityRule;

	public AlertSrcRulesCacheRecord(CaptureRule captureMessageRule,
		CaptureRule captureObjectRule, CaptureRule captureSeverityRule) {
	    super();
	    this.captureMessageRule = captureMessageRule;
	    this.captureObjectRule = captureObjectRule;
	    this.captureSeverityRule = captureSeverityRule;
	}
    }

    /**
     * Edits collected during one transaction on one thread, keyed by alert source id; a later
     * event of the same kind for the same id replaces the earlier one, so only the final value is
     * applied at commit.
     */
    private static final class CacheChangeSet {
	public Map<Long, List<RuleData>> changedMatchingRules = new HashMap<Long, List<RuleData>>();
	public Map<Long, CaptureRule> changedCaptureMsgRules = new HashMap<Long, CaptureRule>();
	public Map<Long, CaptureRule> changedCaptureObjRules = new HashMap<Long, CaptureRule>();
	public Map<Long, CaptureRule> changedCaptureSeverityRules = new HashMap<Long, CaptureRule>();
	public Map<Long, Integer> changedEvalOrder = new HashMap<Long, Integer>();
	/**
	 * Ids removed in this transaction; afterCommit applies these after all other changes.
	 */
	public List<Long> deleted = new ArrayList<Long>();

	/**
	 * Lets afterCommit skip all work when nothing was recorded.
	 */
	public boolean isEmpty() {
	    return changedMatchingRules.isEmpty()
		    && changedCaptureMsgRules.isEmpty()
		    && changedCaptureObjRules.isEmpty()
		    && changedCaptureSeverityRules.isEmpty()
		    && changedEvalOrder.isEmpty() && deleted.isEmpty();
	}
    }

    /**
     * Sorts by evalOrder ascending, then by id to break ties, e.g. (order 2, id 7), (1, 9), (1, 3)
     * sorts to ids 3, 9, 7.
     */
    private static final Comparator<MatchingRuleCacheRecord> matchingRuleCacheRecordComparator = new Comparator<MatchingRuleCacheRecord>() {

	@Override
	public int compare(MatchingRuleCacheRecord a, MatchingRuleCacheRecord b) {
	    final int diff = a.evalOrder - b.evalOrder;
	    if (diff != 0) {
		return diff;
	    } else {
		return Long.valueOf(a.alertSourceId).compareTo(b.alertSourceId);
	    }
	}
    };

    /**
     * Current snapshot; readers call get once per message so they see one consistent state, and
     * writers replace it only through compareAndSet.
     */
    private final AtomicReference<CacheState> cacheStateRef = new AtomicReference<MessageParserEngineImpl.CacheState>(
	    new CacheState());

    /**
     * Pending edits of the current thread; Spring runs a transaction's synchronization callbacks
     * on the thread that ran it, and afterCompletion removes the value so a pooled thread starts
     * its next transaction empty.
     */
    private final ThreadLocal<CacheChangeSet> changeSetTls = new ThreadLocal<CacheChangeSet>() {
	@Override
	protected CacheChangeSet initialValue() {
	    return new CacheChangeSet();
	}
    };

    /**
     * Outcome of searching a message for a notification reference; a non-null notificationId means
     * one was found, and alertId is set only when it came from a Message-Id.
     */
    private static class DecodeResult {

	/**
	 * True when a reply-type header was present (or, from decodeMessageId, any bracketed id), even
	 * if no notification could be identified.
	 */
	public boolean isReplyMessage;
	/**
	 * True when at least one referenced id had this system's own Message-Id format.
	 */
	public boolean isReplyToAcMail;
	public String notificationId;
	public String alertId;

	public DecodeResult(boolean isReplyMessage, boolean isReplyToAcMail) {
	    super();
	    this.isReplyMessage = isReplyMessage;
	    this.isReplyToAcMail = isReplyToAcMail;
	}

	public DecodeResult(boolean isReplyMessage, boolean isReplyToAcMail,
		String notificationId) {
	    super();
	    this.isReplyMessage = isReplyMessage;
	    this.isReplyToAcMail = isReplyToAcMail;
	    this.notificationId = notificationId;
	}

	public DecodeResult() {
	}
    }

    /**
     * Scans every bracketed id in a header value; the first one in notification format returns at
     * once with both ids. Otherwise the result reports whether any id was seen and whether any had
     * this system's format, e.g. '<x@y>' alone gives isReplyMessage true, isReplyToAcMail false
     * and no notification id.
     */
    private DecodeResult decodeMessageId(String messageIds) {

	boolean hasAnyMessageId = false;
	boolean isResponseToOurMail = false;

	Matcher findMatcher = anyMessageIdPattern.matcher(messageIds);
	while (findMatcher.find()) {

	    String messageId = findMatcher.group();
	    hasAnyMessageId = true;

	    // Only ids in this system's format can carry notification ids; any other id merely counts
	    // toward hasAnyMessageId.
	    if (acMessageIdPattern.matcher(messageId).matches()) {

		isResponseToOurMail = true;

		Matcher matcher = acNotificationResponsePattern
			.matcher(messageId);
		if (matcher.matches()) {

		    // notification response
		    final String notificationId = matcher.group(1);

		    if (!notificationId.isEmpty()) {

			logger.debug(
				"Notification reply detected from MessageId: nid={}, alertId={}",
				notificationId, matcher.group(2));

			DecodeResult decodeResult = new DecodeResult(true, true, notificationId);
			decodeResult.alertId = matcher.group(2);
			return decodeResult;
		    }

		}
	    }
	}

	// No notification found, so notificationId stays null.
	return new DecodeResult(hasAnyMessageId, isResponseToOurMail);

    }

    /**
     * Searches free text for the first id token; when none is found it returns an all-false result
     * with a null id, which callers treat as a cue to try the next source.
     */
    private DecodeResult tryToDetermineNotificationResponseFromString(
	    String value) {

	Matcher matcher = extractNotifResponsePattern.matcher(value);
	if (matcher.find()) {
	    final String notificationId = matcher.group(1);
	    if (!notificationId.isEmpty()) {
		logger.debug("Notification reply from string: nid={}",
			notificationId);
		return new DecodeResult(true, false, notificationId);
	    }
	}

	return new DecodeResult();
    }

    /**
     * Tries sources in a fixed order and returns on the first notification id: the bounced mail's
     * original Message-Id, In-Reply-To, References, the original Subject, then the current Subject
     * and Body. originalHeaders is null for normal mail. Subject and body are searched only when
     * trySubjectBodyAlways is set or no reply header was seen, so a reply whose headers lead
     * nowhere is not matched by a token in its text.
     */
    private DecodeResult decodeInboundMessage(
	    InboundMessage inMsg,
	    Map<String, String> originalHeaders, // needed for delivery failure
						 // reports
	    boolean trySubjectBodyAlways) {

	DecodeResult decodeResult;
	final Map<String, String> headers = inMsg.getStringMapPart(
		InboundMessage.MessagePart.HEADER, true);
	boolean isReplyMessage = false;
	boolean isReplyToAcMail = false;

	{ // attempt with original Message-Id

	    if (originalHeaders != null) { // for delivery failure reports

		final String originalMessageId = originalHeaders
			.get("Message-Id");
		if (originalMessageId != null) {
		    logger.trace("trying original Message-Id: {}",
			    originalMessageId);

		    decodeResult = decodeMessageId(originalMessageId);
		    if (decodeResult.notificationId != null) {
			return decodeResult;
		    }
		    if (decodeResult.isReplyToAcMail) {
			isReplyToAcMail = true;
		    }
		    // Any reply-type header marks the message a reply even when it holds no recognisable
		    // id, which suppresses the later subject/body search for normal mail.
		    isReplyMessage = true;
		}
	    }
	}

	{ // attempt with In-Reply-To

	    final String inReplyToHeader = headers.get("In-Reply-To");
	    if (inReplyToHeader != null) {
		logger.trace("trying In-Reply-To: {}", inReplyToHeader);

		decodeResult = decodeMessageId(inReplyToHeader);
		if (decodeResult.notificationId != null) {
		    return decodeResult;
		}
		if (decodeResult.isReplyToAcMail) {
		    isReplyToAcMail = true;
		}
		isReplyMessage = true;
	    }
	}

	{ // attempt with References

	    // References can list a whole thread; decodeMessageId stops at the first id in
	    // notification format.
	    final String references = headers.get("References");
	    if (references != null) {
		logger.trace("trying References: {}", references);

		decodeResult = decodeMessageId(references);
		if (decodeResult.notificationId != null) {
		    return decodeResult;
		}
		if (decodeResult.isReplyToAcMail) {
		    isReplyToAcMail = true;
		}
		isReplyMessage = true;
	    }
	}

	{ // attempt with original Subject

	    if (originalHeaders != null) { // for delivery failure reports

		String originalSubject = originalHeaders.get("Subject");
		if (originalSubject != null) {

		    // Original headers may be folded or MIME-encoded; if decoding fails, the raw value is
		    // searched instead.
		    try {
			originalSubject = MimeUtility
				.decodeText(MimeUtility.unfold(originalSubject));
		    } catch (UnsupportedEncodingException ignore) {
		    }

		    logger.trace("trying original Subject: {}",
			    originalSubject);

		    decodeResult = tryToDetermineNotificationResponseFromString(originalSubject);
		    if (decodeResult.notificationId != null) {
			return decodeResult;
		    }

		    // Unlike the header checks, a subject never sets isReplyToAcMail, because a text token
		    // says nothing about the Message-Id format.
		    isReplyMessage = true;
		}
	    }
	}

	// For delivery failures this condition always holds, so the bounce's own subject and body are
	// searched as well.
	if (trySubjectBodyAlways || !isReplyMessage) { // try subject/body when
						       // forced or when no
						       // reply headers were
						       // found

	    { // attempt with Subject

		String subject = inMsg.getStringPart(InboundMessage.MessagePart.SUBJECT);

		if (subject != null) {
		    logger.trace("trying Subject: {}", subject);

		    decodeResult = tryToDetermineNotificationResponseFromString(subject);
		    if (decodeResult.notificationId != null) {
			return decodeResult;
		    }
		}
	    }

	    { // attempt with Body

		String body = inMsg.getStringPart(InboundMessage.MessagePart.BODY);

		if (body != null) {
		    logger.trace("trying Body");

		    decodeResult = tryToDetermineNotificationResponseFromString(body);
		    if (decodeResult.notificationId != null) {
			return decodeResult;
		    }

		}
	    }
	}

	// Nothing found: only the reply flags gathered above are reported.
	decodeResult = new DecodeResult();
	decodeResult.isReplyMessage = isReplyMessage;
	decodeResult.isReplyToAcMail = isReplyToAcMail;
	return decodeResult;
    }

    /**
     * Builds the result for a bounce: the notification is located from the returned original
     * headers and the bounce's own headers and text. A readable error comes from the recipient DSN
     * or, if there is none, the report's exception.
     */
    private ParsedMessageResult processEmailFailure(InboundMessage inMsg) {

	// The ERROR part is used only when it is an EmailDeliveryStatusReport; anything else leaves
	// report and originalHeaders null, so only the current message can identify the notification.
	final EmailDeliveryStatusReport report = (inMsg
		.getPart(InboundMessage.MessagePart.ERROR) instanceof EmailDeliveryStatusReport) ? (EmailDeliveryStatusReport) inMsg
		.getPart(InboundMessage.MessagePart.ERROR) : null;

	final Map<String, String> originalHeaders = report != null ? report
		.getOriginalHeaders() : null;

	if (originalHeaders != null && logger.isTraceEnabled()) {
	    for (Map.Entry<String, String> e : originalHeaders.entrySet()) {
		logger.trace("   originalHeader[{}] = {}", e.getKey(),
			e.getValue());
	    }
	}

	final DecodeResult decodeResult = decodeInboundMessage(inMsg,
		originalHeaders, true);

	logger.debug("decodeResult: isReply={}, replyToAC={}, notifId={}",
		decodeResult.isReplyMessage, decodeResult.isReplyToAcMail,
		decodeResult.notificationId);

	String errorMessage = null;

	if (report != null) {
	    if (report.getRecipientDsn() != null) {
		Map<String, String> recipientDsn = report.getRecipientDsn();

		if (logger.isTraceEnabled()) {
		    for (Map.Entry<String, String> e : recipientDsn.entrySet()) {
			logger.trace("   recipientDsn[{}] = {}", e.getKey(),
				e.getValue());
		    }
		}

		String status = recipientDsn.get("Status");
		String diagnosticCode = recipientDsn.get("Diagnostic-Code");

		logger.trace(
			"Error from recipientDsn: status={}, diagnosticCode={}",
			status, diagnosticCode);

		// Example: Status '5.1.1' with Diagnostic-Code 'smtp; 550 user unknown' gives '5.1.1
		// (smtp; 550 user unknown)'; without a Status, no message is built even if a code exists.
		if (status != null) {
		    if (diagnosticCode != null) {

			errorMessage = status + " (" + diagnosticCode + ")";
		    } else {
			errorMessage = status;
		    }
		}
	    } else if (report.getException() != null) {
		// Used only when the report carries no recipient DSN at all.
		errorMessage = report.getException().getMessage();
	    }
	}

	if (errorMessage != null) {
	    logger.debug("errorMessage: {}", errorMessage);
	}

	// A failure counts as parsed only when a notification id was found; errorMessage is stored
	// even when it is null.
	if (decodeResult.notificationId != null) {

	    logger.debug(
		    "Delivery failure for notificaion: notifId={}, alertId={}",
		    decodeResult.notificationId, decodeResult.alertId);

	    ParsedMessageResult pmr = new ParsedMessageResult();
	    pmr.setInboundMessage(inMsg);
	    pmr.setSuccessfullyParsed(true);

	    pmr.setNotificationId(decodeResult.notificationId);
	    if (decodeResult.alertId != null) {
		pmr.setAlertId(Long.parseLong(decodeResult.alertId));
	    }

	    pmr.setProperty("errorMessage", errorMessage);

	    return pmr;

	} else {

	    // Unattributed failures return without setSuccessfullyParsed being called.
	    logger.debug("Unknown delivery failure");

	    ParsedMessageResult pmr = new ParsedMessageResult();
	    pmr.setInboundMessage(inMsg);
	    return pmr;
	}
    }

    /**
     * Turns a reply to a notification into a result carrying the notification id, the optional
     * alert id and the action named by the body's first word; a body with no known keyword still
     * yields a parsed result with no action.
     */
    private ParsedMessageResult processNotificationResponse(
	    InboundMessage inMsg, DecodeResult decodeResult) {

	ParsedMessageResult pmr = new ParsedMessageResult();
	pmr.setInboundMessage(inMsg);
	pmr.setSuccessfullyParsed(true);

	pmr.setNotificationId(decodeResult.notificationId);
	if (decodeResult.alertId != null) {
	    pmr.setAlertId(Long.parseLong(decodeResult.alertId));
	}

	String note = null;
	NotificationResponseAction nAction = null;
	Long assignUserId = null;

	String body = inMsg.getStringPart(InboundMessage.MessagePart.BODY);

	if (body != null) {

	    // Keywords are checked in this order as case-insensitive prefixes at body offset 0; the
	    // note is the rest of the first line after the keyword, e.g. 'ack on it\r\n> quoted' gives
	    // ACKNOWLEDGE with note 'on it'.
	    if (body.regionMatches(true, 0, RESPONSE_ACTION_ACK, 0,
		    RESPONSE_ACTION_ACK.length())) {

		nAction = NotificationResponseAction.ACKNOWLEDGE;
		note = findNote(RESPONSE_ACTION_ACK.length(), body);

	    } else if (body.regionMatches(true, 0, RESPONSE_ACTION_NACK, 0,
		    RESPONSE_ACTION_NACK.length())) {

		nAction = NotificationResponseAction.DECLINE;
		note = findNote(RESPONSE_ACTION_NACK.length(), body);

	    } else if (body.regionMatches(true, 0, RESPONSE_ACTION_CLOSE, 0,
		    RESPONSE_ACTION_CLOSE.length())) {

		nAction = NotificationResponseAction.CLOSE;
		note = findNote(RESPONSE_ACTION_CLOSE.length(), body);

	    } else if (body.regionMatches(true, 0, RESPONSE_ACTION_VALIDATE, 0,
		    RESPONSE_ACTION_VALIDATE.length())) {

		// Validate takes no note.
		nAction = NotificationResponseAction.VALIDATE;

	    } else if (body.regionMatches(true, 0, RESPONSE_ACTION_REASSIGN, 0,
		    RESPONSE_ACTION_REASSIGN.length())) {

		// Example: 'rea  ops2 please handle' skips the spaces after the keyword, reads 'ops2' up
		// to the next whitespace, and leaves i on that space, so findNote returns 'please handle'.
		nAction = NotificationResponseAction.REASSIGN;

		// the first word after the keyword is the target user name
		int i;
		StringBuilder b = new StringBuilder();
		boolean firstWhiteSpace = true;
		for (i = RESPONSE_ACTION_REASSIGN.length(); i < body.length(); i++) {
		    char c = body.charAt(i);
		    if (!(firstWhiteSpace && Character.isWhitespace(c))) {
			firstWhiteSpace = false;
			if (Character.isWhitespace(c)) {
			    break;
			}
			b.append(c);
		    }
		}
		String s = b.toString().trim();
		// The requested name is stored even when it is empty or unknown; userId is set only when
		// userLogic finds the user.
		pmr.setProperty("reassignDestUserName", s);
		if (s.length() > 0) {
		    User u = userLogic.getUser(s);
		    if (u != null) {
			assignUserId = u.getId();
		    }
		}
		note = findNote(i, body);

	    } else if (body.regionMatches(true, 0, RESPONSE_ACTION_NOTE, 0,
		    RESPONSE_ACTION_NOTE.length())) {

		nAction = NotificationResponseAction.NOTE;
		note = findNote(RESPONSE_ACTION_NOTE.length(), body);

	    }
	}

	if (note != null) {
	    pmr.setNotes(note);
	}
	if (nAction != null) {
	    pmr.setNotifAction(nAction);
	}
	if (assignUserId != null) {
	    pmr.setUserId(assignUserId);
	}

	return pmr;
    }

    /**
     * Returns the text from startIndex up to the first CR or LF, trimmed, or null when that is
     * blank; a startIndex at or past the end also gives null.
     */
    private String findNote(int startIndex, String text) {
	StringBuilder b = new StringBuilder();
	for (int i = startIndex; i < text.length(); i++) {
	    char c = text.charAt(i);
	    if (c == '\r' || c == '\n') {
		break;
	    }
	    b.append(c);
	}
	String s = b.toString().trim();
	return s.length() > 0 ? s : null;
    }

    /**
     * Entry point: bounces go to processEmailFailure, replies with a notification id go to
     * processNotificationResponse, other replies return unparsed, and all remaining mail is
     * matched against the alert-source cache.
     */
    @Override
    public ParsedMessageResult processMessage(InboundMessage inMsg) {

	logger.info("Parsing message type='{}', from='{}', subject='{}'",
		inMsg.getType(), inMsg.getPart(InboundMessage.MessagePart.FROM),
		inMsg.getPart(InboundMessage.MessagePart.SUBJECT));

	if (logger.isTraceEnabled()) {

	    for (Map.Entry<InboundMessage.MessagePart, Object> entry : inMsg
		    .getParts().entrySet()) {
		// Line breaks become a literal \n so each part stays on a single trace line.
		logger.trace("   {} = {}", entry.getKey(), entry.getValue()
			.toString().replaceAll("[\n\r]+", "\\\\n"));
	    }

	    final Map<String, String> headers = inMsg.getStringMapPart(
		    InboundMessage.MessagePart.HEADER, true);

	    for (Map.Entry<String, String> e : headers.entrySet()) {
		logger.trace("   header[{}] = {}", e.getKey(), e.getValue());
	    }
	}

	if (inMsg.getType() == InboundMessage.InboundMessageType.EMAIL_FAILURE) {
	    return processEmailFailure(inMsg);
	}

	// Normal mail passes false, so subject and body are searched only when no reply header exists.
	final DecodeResult decodeResult = decodeInboundMessage(inMsg, null,
		false);

	logger.debug("decodeResult: isReply={}, replyToAC={}, notifId={}",
		decodeResult.isReplyMessage, decodeResult.isReplyToAcMail,
		decodeResult.notificationId);

	// A reply whose notification cannot be identified is never evaluated as a service message.
	if (decodeResult.isReplyMessage) {
	    if (decodeResult.notificationId != null) {
		logger.debug("Notification reply message: notifId={}",
			decodeResult.notificationId);
		return processNotificationResponse(inMsg, decodeResult);
	    } else {
		logger.debug("Unknown REPLY message");
		ParsedMessageResult pmr = new ParsedMessageResult();
		pmr.setInboundMessage(inMsg);
		return pmr;
	    }

	} else {

	    // the message is a service message

	    logger.debug("Normal service message");

	    ParsedMessageResult pmr = new ParsedMessageResult();
	    pmr.setInboundMessage(inMsg);

	    // evaluate message

	    final CacheState cacheState = cacheStateRef.get();

	    // The snapshot is read once, so matching and capture use the same state even if
	    // afterCommit publishes a new one meanwhile; -1 marks no match yet.
	    long alertSourceId = -1; // unmatched
	    cacheLoopOverAlertSources: for (MatchingRuleCacheRecord matchingRuleRec : cacheState.matchingRulesInEvalOrder) {

		// First match in evaluation order wins, so lower evalOrder values take precedence and ties
		// go to the lower id.
		if (EvaluationHelpers.doesMatch(matchingRuleRec.matchingRules,
			pmr)) {
		    alertSourceId = matchingRuleRec.alertSourceId;

		    pmr.setAlertSourceId(alertSourceId);
		    pmr.setSuccessfullyParsed(true);

		    logger.info("message matches alertSource #{}", alertSourceId);

		    break cacheLoopOverAlertSources;
		}
	    }

	    logger.info("ParsedMessageResult successfullyParsed = "
		    + pmr.isSuccessfullyParsed());

	    // Unmatched mail is still marked parsed and routed to the default hidden source, whose
	    // cache record holds no capture rules.
	    if (alertSourceId == -1) {
		logger.warn("The message doesn't match any alertSource. Assigning to default hidden alertSource.");
		alertSourceId = WorkflowController.DEFAULT_HIDDEN_ALERTSOURCE_ID;
		pmr.setSuccessfullyParsed(true);
		pmr.setAlertSourceId(alertSourceId);
	    }

	    AlertSrcRulesCacheRecord alertSrcRec = cacheState.alertSrcRules
		    .get(alertSourceId);
	    // Reached only if the selected source has no capture record, which initialize and
	    // afterCommit otherwise guarantee.
	    if (alertSrcRec == null) {
		throw new IllegalStateException(
			"Internal error: no AlertSrcRulesCacheRecord fro alertSource #"
				+ alertSourceId);
	    }

	    String message = null;
	    // Each capture rule is optional and independent; a rule that yields null leaves that field
	    // unset instead of failing the parse.
	    if (alertSrcRec.captureMessageRule != null) {

		// capture message
		message = EvaluationHelpers.capture(
			alertSrcRec.captureMessageRule, inMsg);
		if (message == null) {
		    logger.info("Unable to extract a value for Alert message.");
		} else {
		    pmr.setMessage(message);
		    logger.info("Extracted Value from Alert message: " + message);
		}

	    }
	    String object = null;
	    if (alertSrcRec.captureObjectRule != null) {

		// evaluate object
		object = EvaluationHelpers.capture(
			alertSrcRec.captureObjectRule, inMsg);
		if (object == null) {
		    logger.info("Unable to extract a value for Alert object.");
		} else {
		    pmr.setObject(object);
		    logger.info("Extracted Value from Alert object: " + object);
		}
	    }
	    String severity = null;
	    if (alertSrcRec.captureSeverityRule != null) {

		// evaluate severity
		severity = EvaluationHelpers.capture(
			alertSrcRec.captureSeverityRule, inMsg);
		if (severity == null) {
		    logger.info("Unable to extract a value for Alert Severity.");
		} else {
		    pmr.setAlertSeverity(severity);
		    logger.info("Extracted Value from Alert Severity: "
			    + severity);
		}
	    }

	    return pmr;
	}
    }

    /**
     * Records a relevant change in this thread's change set and, if one was recorded, registers
     * this bean with the current transaction so afterCommit applies it. Data of an unexpected
     * shape ends the call with an early return.
     */
    @Override
    public void onEntityChanged(EntityType type, EntityChangeEvent event,
	    Object data) {

	boolean wasChange = false;

	if (logger.isTraceEnabled()) {
	    logger.info(
		    "MessageParserEngine cache - onEntityChanged({}, {}, {})",
		    type, event, data);
	}

	switch (type) {

	case ALERTSRC_CAPTURE_MSG_RULE:
	case ALERTSRC_CAPTURE_OBJ_RULE:
	case ALERTSRC_CAPTURE_SEVERITY_RULE:

	    // Data must be a Pair of the alert source id (Long) and its new CaptureRule.
	    if ((data instanceof Pair<?, ?>)
		    && (((Pair<?, ?>) data).getFirst() instanceof Long)
		    && (((Pair<?, ?>) data).getSecond() instanceof CaptureRule)) {

		@SuppressWarnings("unchecked")
		Pair<Long, CaptureRule> dataPair = (Pair<Long, CaptureRule>) data;
		long alertSourceId = dataPair.getFirst();
		CaptureRule captureRule = dataPair.getSecond();

		switch (type) {
		case ALERTSRC_CAPTURE_MSG_RULE:
		    changeSetTls.get().changedCaptureMsgRules.put(alertSourceId,
			    captureRule);
		    break;
		case ALERTSRC_CAPTURE_OBJ_RULE:
		    changeSetTls.get().changedCaptureObjRules.put(alertSourceId,
			    captureRule);
		    break;
		case ALERTSRC_CAPTURE_SEVERITY_RULE:
		    changeSetTls.get().changedCaptureSeverityRules.put(
			    alertSourceId, captureRule);
		    break;

		default:
		    break; // should never happen
		}
		// A null rule never gets here because instanceof rejects null, so capture rules can be
		// replaced through this path but not cleared.
		wasChange = true;

	    } else {
		return;
	    }

	    break;

	case ALERT_SOURCE:

	    // CREATE adds the source with its eval order and an empty matching-rule list; that empty
	    // list also makes afterCommit create an empty capture record, so processMessage cannot
	    // throw for the new source.
	    if (event == EntityChangeEvent.CREATE) {

		if (!(data instanceof AlertSource)) {
		    return;
		}
		AlertSource alertSource = (AlertSource) data;

		long alertSourceId = alertSource.getId();
		changeSetTls.get().changedEvalOrder.put(alertSourceId,
			alertSource.getEvalOrder());
		changeSetTls.get().changedMatchingRules.put(alertSourceId,
			new ArrayList<RuleData>());

		wasChange = true;

	    } else if (event == EntityChangeEvent.UPDATE) {

		// UPDATE changes only the eval order; matching and capture rules arrive through their own
		// event types.
		if (!(data instanceof AlertSource)) {
		    return;
		}
		AlertSource alertSource = (AlertSource) data;

		long alertSourceId = alertSource.getId();
		changeSetTls.get().changedEvalOrder.put(alertSourceId,
			alertSource.getEvalOrder());

		wasChange = true;

	    } else if (event == EntityChangeEvent.DELETE) {

		// DELETE carries only the id, as a Long.
		if (!(data instanceof Long)) {
		    return;
		}
		long alertSourceId = (Long) data;

		changeSetTls.get().deleted.add(alertSourceId);

		wasChange = true;
	    }

	    break;

	case ALERTSRC_MATCHING_RULES:

	    // Data must be a Pair of a Long id and a List; element types are not checked, so the list
	    // is taken to hold RuleData.
	    if ((data instanceof Pair<?, ?>)
		    && (((Pair<?, ?>) data).getFirst() instanceof Long)
		    && (((Pair<?, ?>) data).getSecond() instanceof List<?>)) {

		@SuppressWarnings("unchecked")
		Pair<Long, List<RuleData>> dataPair = (Pair<Long, List<RuleData>>) data;
		long alertSourceId = dataPair.getFirst();
		List<RuleData> matchingRules = dataPair.getSecond();

		changeSetTls.get().changedMatchingRules.put(alertSourceId,
			matchingRules);
		wasChange = true;

	    } else {
		return;
	    }

	    break;

	default:
	    break; // nothing

	}

	// Registration needs active transaction synchronization on this thread; Spring throws
	// IllegalStateException otherwise.
	if (wasChange) {
	    TransactionSynchronizationManager.registerSynchronization(this);
	}
    }

    /**
     * Subscribes to the five entity types, then builds and publishes the first snapshot from the
     * database: every alert source gets a matching record (possibly empty) and a capture record,
     * plus a rule-less capture record for the default hidden source.
     */
    @PostConstruct
    public void initialize() {

	changeManager.registerListener(EntityType.ALERT_SOURCE, this);
	changeManager.registerListener(EntityType.ALERTSRC_MATCHING_RULES, this);

	changeManager.registerListener(EntityType.ALERTSRC_CAPTURE_MSG_RULE,
		this);
	changeManager.registerListener(EntityType.ALERTSRC_CAPTURE_OBJ_RULE,
		this);
	changeManager.registerListener(
		EntityType.ALERTSRC_CAPTURE_SEVERITY_RULE, this);

	// in memory data structures used for single time building of the cache
	// state

	final Map<Long, MatchingRuleCacheRecord> matchingRulesMap = new HashMap<Long, MatchingRuleCacheRecord>();
	final Map<Long, CaptureRule> captureObjectRules = new HashMap<Long, CaptureRule>();
	final Map<Long, CaptureRule> captureMsgRules = new HashMap<Long, CaptureRule>();
	final Map<Long, CaptureRule> captureSeverityRules = new HashMap<Long, CaptureRule>();

	// initialize

	List<AlertSource> alertSources = alertSourceLogic.listAll();
	// Only alert sources returned here enter the cache; rules linked to other ids are dropped
	// below.
	for (AlertSource alertSrc : alertSources) {
	    long alertSourceId = alertSrc.getId();

	    MatchingRuleCacheRecord rec = new MatchingRuleCacheRecord(
		    new ArrayList<RuleData>(), alertSourceId,
		    alertSrc.getEvalOrder());
	    matchingRulesMap.put(alertSourceId, rec);
	}

	// Ordered by source id, then link order, so each source's matching rules are appended in their
	// configured order; for a capture type, a later link of the same type replaces an earlier one
	// in its map.
	Query q = em.createQuery("select y from AlertSourceToRule y INNER JOIN y.pk.rule x order by y.pk.alertSource.id, y.order");
	@SuppressWarnings("unchecked")
	List<AlertSourceToRule> ruleList = q.getResultList();
	for (AlertSourceToRule asToRule : ruleList) {
	    long alertSourceId = asToRule.getAlertSourceId();
	    Rule rule = asToRule.getRule();
	    RuleData ruleData = rule.getData();

	    switch (rule.getType()) {

	    case SourceMatching:
		MatchingRuleCacheRecord rec = matchingRulesMap
			.get(alertSourceId);
		if (rec != null) {
		    rec.matchingRules.add(ruleData);
		}
		break; // SourceMatching

	    case CaptureMessage:
		if ((ruleData instanceof CaptureRule)) {

		    captureMsgRules.put(alertSourceId, (CaptureRule) ruleData);
		}
		break; // CaptureMessage

	    case CaptureObject:
		if ((ruleData instanceof CaptureRule)) {

		    captureObjectRules
			    .put(alertSourceId, (CaptureRule) ruleData);
		}
		break; // CaptureObject

	    case CaptureSeverity:
		if ((ruleData instanceof CaptureRule)) {

		    captureSeverityRules.put(alertSourceId,
			    (CaptureRule) ruleData);
		}
		break; // CaptureSeverity
	    }

	}

	// build cache data structures

	final List<MatchingRuleCacheRecord> matchingRulesInEvalOrder = new ArrayList<MatchingRuleCacheRecord>(
		matchingRulesMap.values());
	// Sorted once here; afterCommit keeps the list sorted from then on.
	Collections.sort(matchingRulesInEvalOrder, matchingRuleCacheRecordComparator);

	final Map<Long, AlertSrcRulesCacheRecord> alertSrcRules = new HashMap<Long, AlertSrcRulesCacheRecord>();
	// Iterating matchingRulesMap keys means capture rules of sources missing from alertSources get
	// no record.
	for (long alertSourceId : matchingRulesMap.keySet()) {

	    CaptureRule captureMsgRule = captureMsgRules.get(alertSourceId);
	    CaptureRule captureObjectRule = captureObjectRules
		    .get(alertSourceId);
	    CaptureRule captureSeverityRule = captureSeverityRules
		    .get(alertSourceId);

	    AlertSrcRulesCacheRecord rec = new AlertSrcRulesCacheRecord(
		    captureMsgRule, captureObjectRule, captureSeverityRule);
	    alertSrcRules.put(alertSourceId, rec);
	}

	final AlertSrcRulesCacheRecord defaultHiddenRec = new AlertSrcRulesCacheRecord(
		null, null, null);
	// Put last, so it replaces any record built above for the same id.
	alertSrcRules.put(WorkflowController.DEFAULT_HIDDEN_ALERTSOURCE_ID, defaultHiddenRec);

	logger.info("Cache init - matching Rules:\n{}", matchingRulesMap);
	logger.info("Cache init - capture Message:\n{}", captureMsgRules);
	logger.info("Cache init - capture Object:\n{}", captureObjectRules);
	logger.info("Cache init - capture Severity:\n{}", captureSeverityRules);

	final CacheState cacheState = new CacheState(matchingRulesInEvalOrder,
		alertSrcRules);
	cacheStateRef.set(cacheState);
    }

    /**
     * Undoes the five registrations made in initialize.
     */
    @PreDestroy
    public void destroy() {
	changeManager.removeListener(EntityType.ALERT_SOURCE, this);
	changeManager.removeListener(EntityType.ALERTSRC_MATCHING_RULES, this);

	changeManager.removeListener(EntityType.ALERTSRC_CAPTURE_MSG_RULE, this);
	changeManager.removeListener(EntityType.ALERTSRC_CAPTURE_OBJ_RULE, this);
	changeManager.removeListener(EntityType.ALERTSRC_CAPTURE_SEVERITY_RULE,
		this);
    }

    /**
     * Runs on the committing thread after a transaction that recorded changes commits. Builds a
     * new snapshot from copies of the current one and publishes it with compareAndSet; if another
     * thread published in between, the loop starts over from that newer state, so neither thread's
     * changes are lost.
     */
    @Override
    public void afterCommit() {

	// synchronize change set from a single transaction (thread) with shared
	// cache state

	final CacheChangeSet changeSet = changeSetTls.get();

	if (!changeSet.isEmpty()) {

	    boolean successfull = true;
	    do {

		final CacheState oldCacheState = cacheStateRef.get();

		// Copies are edited so the old snapshot, which readers may still hold, stays untouched.
		final Map<Long, AlertSrcRulesCacheRecord> alertSrcRules = new HashMap<Long, AlertSrcRulesCacheRecord>(
			oldCacheState.alertSrcRules);

		for (Map.Entry<Long, CaptureRule> entry : changeSet.changedCaptureMsgRules
			.entrySet()) {
		    long alertSourceId = entry.getKey();
		    CaptureRule rule = entry.getValue();

		    AlertSrcRulesCacheRecord rec = alertSrcRules
			    .get(alertSourceId);
		    // A capture change for a source without a record creates one holding only this rule;
		    // otherwise the other two rules are carried into a new record.
		    if (rec == null) {
			alertSrcRules.put(alertSourceId,
				new AlertSrcRulesCacheRecord(rule, null, null));
		    } else {
			alertSrcRules.put(alertSourceId,
				new AlertSrcRulesCacheRecord(rule,
					rec.captureObjectRule,
					rec.captureSeverityRule));
		    }
		    logger.trace(
			    "MessageParserEngine cache - changed captureMessage: {}",
			    alertSourceId);
		}

		for (Map.Entry<Long, CaptureRule> entry : changeSet.changedCaptureObjRules
			.entrySet()) {
		    long alertSourceId = entry.getKey();
		    CaptureRule rule = entry.getValue();

		    AlertSrcRulesCacheRecord rec = alertSrcRules
			    .get(alertSourceId);
		    if (rec == null) {
			alertSrcRules.put(alertSourceId,
				new AlertSrcRulesCacheRecord(null, rule, null));
		    } else {
			alertSrcRules
				.put(alertSourceId,
					new AlertSrcRulesCacheRecord(
						rec.captureMessageRule, rule,
						rec.captureSeverityRule));
		    }
		    logger.trace(
			    "MessageParserEngine cache - changed captureObject: {}",
			    alertSourceId);
		}

		for (Map.Entry<Long, CaptureRule> entry : changeSet.changedCaptureSeverityRules
			.entrySet()) {
		    long alertSourceId = entry.getKey();
		    CaptureRule rule = entry.getValue();

		    AlertSrcRulesCacheRecord rec = alertSrcRules
			    .get(alertSourceId);
		    if (rec == null) {
			alertSrcRules.put(alertSourceId,
				new AlertSrcRulesCacheRecord(null, null, rule));
		    } else {
			alertSrcRules
				.put(alertSourceId,
					new AlertSrcRulesCacheRecord(
						rec.captureMessageRule,
						rec.captureObjectRule,
						rule));
		    }
		    logger.trace(
			    "MessageParserEngine cache - changed captureSeverity: {}",
			    alertSourceId);
		}

		// The old list is reused as is when there is no eval order, matching rule or delete
		// change.
		List<MatchingRuleCacheRecord> matchingRulesInEvalOrder = oldCacheState.matchingRulesInEvalOrder;
		if (!changeSet.changedMatchingRules.isEmpty()
			|| !changeSet.changedEvalOrder.isEmpty()
			|| !changeSet.deleted.isEmpty()) {

		    matchingRulesInEvalOrder = new ArrayList<MatchingRuleCacheRecord>(
			    oldCacheState.matchingRulesInEvalOrder);

		    boolean needSort = false;

		    for (Map.Entry<Long, Integer> entry : changeSet.changedEvalOrder
			    .entrySet()) {

			long alertSourceId = entry.getKey();
			int evalOrder = entry.getValue();

			// Lookup with the id-only probe relies on equals comparing alertSourceId alone.
			int index = matchingRulesInEvalOrder
				.indexOf(new MatchingRuleCacheRecord(null,
					alertSourceId, 0));
			if (index != -1) {
			    MatchingRuleCacheRecord oldRec = matchingRulesInEvalOrder
				    .get(index);
			    // A re-sort is needed only when the order actually changes or when an unknown id
			    // is appended below with an empty rule list.
			    if (oldRec.evalOrder != evalOrder) {
				matchingRulesInEvalOrder
					.set(index,
						new MatchingRuleCacheRecord(
							oldRec.matchingRules,
							alertSourceId,
							evalOrder));
				needSort = true;
			    }
			} else {
			    matchingRulesInEvalOrder
				    .add(new MatchingRuleCacheRecord(
					    new ArrayList<RuleData>(),
					    alertSourceId, evalOrder));
			    needSort = true;
			}
			logger.trace(
				"MessageParserEngine cache - changed evalOrder: {}",
				alertSourceId);
		    }

		    // Runs after the eval order loop, so a source created in this transaction is already
		    // listed with its real order and keeps it; an id still missing is appended with order
		    // 0.
		    for (Map.Entry<Long, List<RuleData>> entry : changeSet.changedMatchingRules
			    .entrySet()) {
			long alertSourceId = entry.getKey();
			List<RuleData> rules = entry.getValue();

			int index = matchingRulesInEvalOrder
				.indexOf(new MatchingRuleCacheRecord(null,
					alertSourceId, 0));
			if (index != -1) {
			    MatchingRuleCacheRecord oldRec = matchingRulesInEvalOrder
				    .get(index);
			    matchingRulesInEvalOrder.set(index,
				    new MatchingRuleCacheRecord(rules,
					    alertSourceId, oldRec.evalOrder));
			} else {
			    matchingRulesInEvalOrder
				    .add(new MatchingRuleCacheRecord(rules,
					    alertSourceId, 0));
			    needSort = true;
			}

			// Guarantees a capture record for every source that has matching rules.
			if (alertSrcRules.get(alertSourceId) == null) {
			    alertSrcRules.put(alertSourceId,
				    new AlertSrcRulesCacheRecord(null, null,
					    null));
			}

			logger.trace(
				"MessageParserEngine cache - changed matchingRules: {}",
				alertSourceId);
		    }

		    // Deletions run last, so deleting a source in the same transaction that created or
		    // edited it removes every entry for it; removing from a sorted list keeps it sorted.
		    for (long alertSourceId : changeSet.deleted) {
			matchingRulesInEvalOrder
				.remove(new MatchingRuleCacheRecord(null,
					alertSourceId, 0));
			alertSrcRules.remove(alertSourceId);

			logger.trace(
				"MessageParserEngine cache - deleted: {}",
				alertSourceId);
		    }

		    if (needSort) {
			Collections.sort(matchingRulesInEvalOrder,
				matchingRuleCacheRecordComparator);
		    }

		}

		// Fails if another thread replaced the snapshot after oldCacheState was read; the retry
		// rebuilds from the newer snapshot with the same change set.
		successfull = cacheStateRef.compareAndSet(oldCacheState,
			new CacheState(matchingRulesInEvalOrder, alertSrcRules));

	    } while (!successfull);

	}
    }

    /**
     * Called after afterCommit on commit and also on rollback, so a rolled-back transaction leaves
     * no pending changes on the thread.
     */
    @Override
    public void afterCompletion(int status) {
	// clear ThreadLocal, even if status != STATUS_COMMITTED
	changeSetTls.remove();
    }
}
