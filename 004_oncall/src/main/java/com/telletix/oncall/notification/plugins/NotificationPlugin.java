package com.telletix.oncall.notification.plugins;

import com.telletix.oncall.common.data.NotificationData;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A notification channel, identified by its type string, that delivers a notification and reports
 * failure through the return value.
 */
public interface NotificationPlugin {

    /***
     *
     * @return the type of the notification.
     */
    public String getNotificationType();


    /***
     * Performs the actual notification.
     *
     * @param notificationData the data associated with the notification
     * @param err error that occurred, if any
     * @return true if the notification succeeded, false otherwise
     */
    public boolean notify(NotificationData notificationData, AtomicReference<Exception> err);

}
