/*
 * Captures a group's id, name, member user ids and its escalation policy settings at construction:
 * step snapshots in policy order, repeat count, assign-to and notify user ids and finish mode. The
 * group, user and step entities are flattened into ids, primitives and EscalationStepSnapshot
 * copies, so none of those entities is held by the snapshot.
 */
package com.telletix.oncall.workflow.entities;

import com.telletix.oncall.db.entity.EscalationPolicy;
import com.telletix.oncall.db.entity.EscalationPolicyFinishMode;
import com.telletix.oncall.db.entity.EscalationStep;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GroupSnapshot implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long id;
    private final String name;
    private final long[] users;
    private final List<EscalationStepSnapshot> stepsSnapshot;
    private final int repeatCount;
    private final long assignToUserId;
    private final long notifyUserId;
    private final EscalationPolicyFinishMode finishMode;


    public GroupSnapshot(Group group)
    {
        id = group.getId();
        name = group.getName();

        // Users are copied into an array sized to the set, in the set's iteration order; an empty
        // set gives an empty array. The group must have an escalation policy, or the getSteps call
        // below throws NullPointerException.
        Set<User> grpUsers = group.getUsers();
        users = new long[grpUsers.size()];
        int index = 0;
        for (User user : grpUsers)
            users[index++] = user.getId();

        EscalationPolicy escPolicy = group.getEscalationPolicy();
        List<EscalationStep> escPolicySteps = escPolicy.getSteps();
        stepsSnapshot = new ArrayList<>(escPolicySteps.size());
        for (EscalationStep step : escPolicySteps)
            stepsSnapshot.add(new EscalationStepSnapshot(step));
        repeatCount = escPolicy.getRepeatCount();
        assignToUserId = escPolicy.getAssignToUserId();
        notifyUserId = escPolicy.getNotifyUserId();
        finishMode = escPolicy.getFinishMode();
    }


    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the internal array itself, so a caller that writes to it changes this snapshot.
     */
    public long[] getUsers()
    {
        return users;
    }

    public int getRepeatCount()
    {
        return repeatCount;
    }

    public long getAssignToUserId()
    {
        return assignToUserId;
    }

    public long getNotifyUserId()
    {
        return notifyUserId;
    }

	public EscalationPolicyFinishMode getFinishMode()
    {
        return finishMode;
    }

	public List<EscalationStepSnapshot> getStepsSnapshot()
    {
        return stepsSnapshot;
    }


    @Override
    public String toString()
    {
        return "GroupSnapshot[id="+id+", name="+name+", repeatCount="+repeatCount+", finishMode="+finishMode+"]";
    }
}
