/*
 * Groups the handlers for outgoing notifications: the rate, the duration distribution, the ten
 * latest failures, and the ten latest notifications of any outcome. reset() clears all four
 * handlers.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.logic.perf.DoubleStatDataHandler;
import com.telletix.oncall.logic.perf.EventStatPerfDataHandler;
import com.telletix.oncall.logic.perf.LastNPerfDataHandler;

public class NotificationStats implements CollectedStats {

  /**
   * Capacity of the failed-notifications list.
   */
  private static final int LAST_FAILED_COUNT = 10;
  /**
   * Capacity of the list of latest notifications, which includes successes.
   */
  private static final int LAST_COUNT = 10;

  public final EventStatPerfDataHandler notificationStats;
  public final DoubleStatDataHandler notificationDurationStats;
  public final LastNPerfDataHandler<NotificationRecord> failedNotifications;
  public final LastNPerfDataHandler<NotificationRecord> lastNotifications;

  public NotificationStats() {
    this.notificationStats = EventStatPerfDataHandler.createHourMinuteInstance("notification rate");
    this.notificationDurationStats = new DoubleStatDataHandler("notification duration");
    this.failedNotifications = new LastNPerfDataHandler<NotificationRecord>("failed notifications", LAST_FAILED_COUNT);
    this.lastNotifications = new LastNPerfDataHandler<NotificationRecord>("last notifications", LAST_COUNT);
  }

  @Override
  public void reset() {
    notificationStats.reset();
    notificationDurationStats.reset();
    failedNotifications.reset();
    lastNotifications.reset();
  }
}
