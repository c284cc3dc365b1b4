/*
 * Groups the handlers for message parsing: a rate handler, a duration handler and a list of the
 * ten latest failed parses, all cleared together by reset().
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.logic.perf.DoubleStatDataHandler;
import com.telletix.oncall.logic.perf.EventStatPerfDataHandler;
import com.telletix.oncall.logic.perf.LastNPerfDataHandler;

public class MsgParserStats implements CollectedStats {
	/**
	 * At most ten failed parses are retained.
	 */
	private static final int LAST_FAILED_COUNT = 10;

	public final EventStatPerfDataHandler parserStats;
	public final DoubleStatDataHandler parserDurationStats;
	public final LastNPerfDataHandler<MsgParserRecord> failedMsgParsings;

	public MsgParserStats() {
		this.parserStats = EventStatPerfDataHandler
				.createHourMinuteInstance("msg parser");
		this.parserDurationStats = new DoubleStatDataHandler(
				"msg parser duration");
		this.failedMsgParsings = new LastNPerfDataHandler<MsgParserRecord>(
				"failed msg parsings", LAST_FAILED_COUNT);
	}

	@Override
	public void reset() {
		parserStats.reset();
		parserDurationStats.reset();
		failedMsgParsings.reset();
	}

}
