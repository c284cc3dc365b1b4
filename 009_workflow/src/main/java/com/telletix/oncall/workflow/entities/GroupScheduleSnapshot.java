/*
 * Holds a group schedule's id, name and deleted flag together with lists of on-call intervals and
 * users supplied by the caller. The interval list is kept as given rather than copied, and the
 * user list can be replaced afterwards through setUsers.
 */
package com.telletix.oncall.workflow.entities;

import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupScheduleSnapshot implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long id;
    private final String name;
    private final boolean deleted;

    private final List<UserWithTimeInterval> oncallUsers;
    private List<User> users;


    public GroupScheduleSnapshot(GroupSchedule grpSchedule, List<UserWithTimeInterval> oncallUsers, List<User> users)
    {
        id = grpSchedule.getId();
        name = grpSchedule.getName();
        deleted = grpSchedule.isDeleted();

        this.oncallUsers = oncallUsers;
        this.users = users;
    }


    /**
     * Returns the user id of every interval containing time, with from inclusive and to exclusive;
     * e.g. an interval 08:00–16:00 matches 08:00 and 15:59 but not 16:00, so adjacent shifts never
     * both match at the boundary. Overlaps may yield several ids.
     */
    public List<Long> getOncallUserId(Date time)
    {
        List<Long> result = new ArrayList<>();
        for (UserWithTimeInterval rec : oncallUsers)
        {
            if (!time.before(rec.getFrom()) && time.before(rec.getTo()))
                result.add(rec.getUserId());
        }
        return result;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public List<User> getUsers()
    {
        return users;
    }
    public void setUsers(List<User> users)
    {
        this.users = users;
    }

    public boolean isDeleted()
    {
        return deleted;
    }


    @Override
    public String toString()
    {
        return "GroupScheduleSnapshot[id="+id+", name="+name+"]";
    }
}
