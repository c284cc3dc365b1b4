/*
 * Groups the handlers for email sending, email receiving and mailbox fetching. Each of the three
 * has a duration handler and a bounded list of recent failures. Sending and receiving also have
 * rate handlers, which fetching lacks. Receiving additionally keeps the latest bounce emails, and
 * fetching keeps the latest attempts whatever their outcome. reset() clears all ten handlers.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.logic.perf.DoubleStatDataHandler;
import com.telletix.oncall.logic.perf.EventStatPerfDataHandler;
import com.telletix.oncall.logic.perf.LastNPerfDataHandler;

public class EmailStats implements CollectedStats {
	/**
	 * Capacity of each failure list. Once it holds ten entries, newer records displace older ones.
	 */
	private static final int LAST_FAILED_COUNT = 10;
	/**
	 * Capacity of the two lists that keep recent records regardless of outcome: the bounce emails
	 * and the fetch attempts.
	 */
	private static final int LAST_COUNT = 10;

	public final EventStatPerfDataHandler sendEmailStats;
	public final DoubleStatDataHandler sendEmailDurationStats;
	public final LastNPerfDataHandler<SendEmailRecord> failedSendEmails;

	public final EventStatPerfDataHandler recvEmailStats;
	public final DoubleStatDataHandler recvEmailDurationStats;
	public final LastNPerfDataHandler<RecvEmailRecord> failedRecvEmails;
    /**
     * Stores RecvEmailRecord instances, the same record type as the failed receives.
     */
    public final LastNPerfDataHandler<RecvEmailRecord> lastBounceEmails;

	public final DoubleStatDataHandler fetchEmailDurationStats;
	public final LastNPerfDataHandler<EmailFetchRecord> failedFetchEmailAttempts;
	/**
	 * Unlike failedFetchEmailAttempts, this list is not limited to failures.
	 */
	public final LastNPerfDataHandler<EmailFetchRecord> lastFetchEmailAttempts;

	public EmailStats() {
		this.sendEmailStats = EventStatPerfDataHandler
				.createHourMinuteInstance("send email");
		this.sendEmailDurationStats = new DoubleStatDataHandler(
				"send email duration");
		this.failedSendEmails = new LastNPerfDataHandler<SendEmailRecord>(
				"failed email send", LAST_FAILED_COUNT);

		this.recvEmailStats = EventStatPerfDataHandler
				.createHourMinuteInstance("receive email");
		this.recvEmailDurationStats = new DoubleStatDataHandler(
				"receive email duration");
		this.failedRecvEmails = new LastNPerfDataHandler<RecvEmailRecord>(
				"failed email receive", LAST_FAILED_COUNT);
        this.lastBounceEmails = new LastNPerfDataHandler<RecvEmailRecord>(
                "last bounce mails", LAST_COUNT);

        this.fetchEmailDurationStats = new DoubleStatDataHandler(
                "fetch email duration");
        this.failedFetchEmailAttempts = new LastNPerfDataHandler<EmailFetchRecord>(
                "failed email fetch", LAST_FAILED_COUNT);
        this.lastFetchEmailAttempts = new LastNPerfDataHandler<EmailFetchRecord>(
                "last email fetch", LAST_COUNT);
	}

	/**
	 * All ten handlers are cleared. The last two are grouped apart from the send, receive and
	 * fetch blocks, but order plays no part, since each call clears a separate handler.
	 */
	@Override
	public void reset() {
		sendEmailStats.reset();
		sendEmailDurationStats.reset();
		failedSendEmails.reset();

		recvEmailStats.reset();
		recvEmailDurationStats.reset();
		failedRecvEmails.reset();

		fetchEmailDurationStats.reset();
		failedFetchEmailAttempts.reset();

		lastBounceEmails.reset();
		lastFetchEmailAttempts.reset();
	}

}
