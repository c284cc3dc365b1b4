/*
 * Pairs a user id with a time interval; GroupScheduleSnapshot.getOncallUserId reads from as
 * inclusive and to as exclusive. The full constructor and both setters reject null dates, but the
 * no-argument constructor leaves them null, so such an object needs setFrom and setTo before that
 * lookup.
 */
package com.telletix.oncall.workflow.entities;

import java.io.Serializable;
import java.util.Date;

public class UserWithTimeInterval implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private long userId;
    private Date from;
    private Date to;


    public UserWithTimeInterval()
    {
    }

    public UserWithTimeInterval(long userId, Date from, Date to)
    {
        // Either date missing fails construction with IllegalArgumentException before any field is
        // set.
        if ((from == null) || (to == null))
            throw new IllegalArgumentException("null value specified");
        this.userId = userId;
        this.from = from;
        this.to = to;
    }

    public long getUserId()
    {
        return userId;
    }
    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    public Date getFrom()
    {
        return from;
    }
    public void setFrom(Date from)
    {
        if (from == null)
            throw new IllegalArgumentException("null value specified");
        this.from = from;
    }

    public Date getTo()
    {
        return to;
    }
    public void setTo(Date to)
    {
        if (to == null)
            throw new IllegalArgumentException("null value specified");
        this.to = to;
    }


    @Override
    public String toString()
    {
        return "UserWithTimeInterval[userId="+userId+", from="+from+", to="+to+"]";
    }
}
