/*
 * Immutable copy of an escalation step's id, timeout, action and target user or group schedule,
 * taken at construction so later edits to the step entity do not change it; being Serializable it
 * can be held inside GroupSnapshot.
 */
package com.telletix.oncall.workflow.entities;

import com.telletix.oncall.db.entity.EscalationStep;
import com.telletix.oncall.db.entity.EscalationStepAction;

import java.io.Serializable;

public class EscalationStepSnapshot implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long id;
    private final int timeout;
    private final EscalationStepAction action;
    private final long userId;
    private final long groupScheduleId;


    public EscalationStepSnapshot(EscalationStep step)
    {
        id = step.getId();
        timeout = step.getTimeout();
        action = step.getAction();
        userId = step.getUserId();
        groupScheduleId = step.getGroupScheduleId();
    }

	public long getId()
    {
        return id;
    }

	public int getTimeout()
    {
        return timeout;
    }

	public EscalationStepAction getAction()
    {
        return action;
    }

	public long getUserId()
    {
        return userId;
    }

	public long getGroupScheduleId()
    {
        return groupScheduleId;
    }

    @Override
    public String toString()
    {
        // The text includes userId only for NOTIFY_USER and groupScheduleId only for
        // NOTIFY_FROM_CALENDAR, the field relevant to that action; a null action throws
        // NullPointerException here.
        switch(action)
        {
            case NOTIFY_USER:
                return "EscalationStepSnapshot[id="+id+", action="+action+", timeout="+timeout+", userId="+userId+"]";

            case NOTIFY_FROM_CALENDAR:
                return "EscalationStepSnapshot[id="+id+", action="+action+", timeout="+timeout+", groupScheduleId="+groupScheduleId+"]";

            default:
                return "EscalationStepSnapshot[id="+id+", action="+action+", timeout="+timeout+"]";
        }
    }
}
