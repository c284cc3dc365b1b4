/*
 * Per-notification record that NotifyNextContact appends to the "sentNotifications" process
 * variable, keyed by the sent notification's id.
 */
package com.telletix.oncall.workflow.entities;

import java.io.Serializable;

/**
 * Information about notification sent to user.
 */
public class NotificationInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long notificationId;
    /**
     * Starts false; only setFailed changes it.
     */
    private boolean failed;


    public NotificationInfo(long notificationId)
    {
        this.notificationId = notificationId;
    }

    public long getNotificationId()
    {
        return notificationId;
    }
	public boolean isFailed()
    {
        return failed;
    }
    public void setFailed(boolean failed)
    {
        this.failed = failed;
    }
}
