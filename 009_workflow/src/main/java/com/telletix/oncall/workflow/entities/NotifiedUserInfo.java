/*
 * Tracks one notified user by notification id and user id, with declined and failed flags that
 * both start false and are set separately.
 */
package com.telletix.oncall.workflow.entities;

import java.io.Serializable;

public class NotifiedUserInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long notificationId;
    private final long userId;
    private boolean declined;
    private boolean failed;


    public NotifiedUserInfo(long notificationId, long userId)
    {
        this.notificationId = notificationId;
        this.userId = userId;
    }

	public long getNotificationId()
    {
        return notificationId;
    }
	public long getUserId()
    {
        return userId;
    }
	public boolean isDeclined()
    {
        return declined;
    }
    public void setDeclined(boolean declined)
    {
        this.declined = declined;
    }
    public boolean isFailed()
    {
        return failed;
    }
    public void setFailed(boolean failed)
    {
        this.failed = failed;
    }

    /**
     * True only while neither flag is set, so a user who has declined or whose notification failed
     * counts as inactive.
     */
    public boolean isActive()
    {
        return (!declined && !failed);
    }
}
