/*
 * Gathers the workflow performance handlers into three groups: inbound message processing, job
 * execution and triggered alerts. Each group has an hour/minute rate handler and a duration
 * handler. Message processing also has four last-N handlers of WfProcessMsgRecord, for failed,
 * dropped, not parsed and not matching messages, plus two AtomicLong counters. The fields are
 * public and final, so recording code updates them directly.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.logic.perf.DoubleStatDataHandler;
import com.telletix.oncall.logic.perf.EventStatPerfDataHandler;
import com.telletix.oncall.logic.perf.LastNPerfDataHandler;

import java.util.concurrent.atomic.AtomicLong;

public class WorkflowStats implements CollectedStats {

  /**
   * A single limit of 10 shared by all four last-N message handlers.
   */
  private static final int LAST_FAILED_COUNT = 10;

  public final EventStatPerfDataHandler msgProcessRateStats =
      EventStatPerfDataHandler.createHourMinuteInstance("WF message processing rate");
  public final DoubleStatDataHandler msgProcessDurationStats = new DoubleStatDataHandler("WF message processing duration");
  public final LastNPerfDataHandler<WfProcessMsgRecord> failedMsgProcessings =
      new LastNPerfDataHandler<WfProcessMsgRecord>("failed WF message processing", LAST_FAILED_COUNT);
  public final LastNPerfDataHandler<WfProcessMsgRecord> droppedMsgs =
      new LastNPerfDataHandler<WfProcessMsgRecord>("dropped WF messages", LAST_FAILED_COUNT);
  public final LastNPerfDataHandler<WfProcessMsgRecord> notParsedMsgs =
      new LastNPerfDataHandler<WfProcessMsgRecord>("not parsed WF messages", LAST_FAILED_COUNT);
  public final LastNPerfDataHandler<WfProcessMsgRecord> notMatchingAlertMsgs =
      new LastNPerfDataHandler<WfProcessMsgRecord>("not matching WF messages", LAST_FAILED_COUNT);
  /**
   * Plain totals that threads can increment without locks; unlike the handlers, they have no rate
   * or time breakdown.
   */
  public final AtomicLong userResponseCount = new AtomicLong();
  public final AtomicLong notificationFailureCount = new AtomicLong();

  public final EventStatPerfDataHandler jobExecutionRateStats =
      EventStatPerfDataHandler.createHourMinuteInstance("WF job execution rate");
  public final DoubleStatDataHandler jobExecutionDurationStats = new DoubleStatDataHandler("WFjob execution duration");

  public final EventStatPerfDataHandler triggeredAlertRateStats =
      EventStatPerfDataHandler.createHourMinuteInstance("triggered alert rate");
  public final DoubleStatDataHandler triggeredAlertDurationStats = new DoubleStatDataHandler("triggered alert duration");

  /**
   * Every field is cleared separately, one after another, not as one atomic step. A record that
   * arrives during the reset may therefore stay in some handlers and be gone from others.
   */
  @Override
  public void reset() {
    msgProcessRateStats.reset();
    msgProcessDurationStats.reset();
    failedMsgProcessings.reset();
    droppedMsgs.reset();
    notParsedMsgs.reset();
    notMatchingAlertMsgs.reset();

    jobExecutionRateStats.reset();
    jobExecutionDurationStats.reset();

    triggeredAlertRateStats.reset();
    triggeredAlertDurationStats.reset();

    userResponseCount.set(0);
    notificationFailureCount.set(0);
  }
}
