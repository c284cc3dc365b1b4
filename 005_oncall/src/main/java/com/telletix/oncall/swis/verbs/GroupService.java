/*
 * Provides administrator-only group management. Incoming value objects become entities, the
 * group's account type is forced to LOCAL, and the group, its members, escalation policy and
 * schedules go to GroupLogic in a single create or update call. Deletion turns the logic layer's
 * not-found error into a localized ServiceException through MessageSource, and lets every other
 * error pass through unchanged.
 */
package com.telletix.oncall.swis.verbs;

import com.telletix.oncall.ServiceException;
import com.telletix.oncall.db.entity.AccountType;
import com.telletix.oncall.db.entity.EscalationPolicy;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.swis.vo.EscalationPolicyVO;
import com.telletix.oncall.swis.vo.GroupScheduleVO;
import com.telletix.oncall.swis.vo.GroupUserInfoVO;
import com.telletix.oncall.swis.vo.GroupVO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class GroupService {

    @Autowired
    private GroupLogic groupLogic;
    @Autowired
    private MessageSource messageSource;

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public long create(GroupVO group, GroupUserInfoVO[] grpUsers, EscalationPolicyVO policy, GroupScheduleVO[] groupSchedules) throws Exception {
        if (group == null) {
            throw new IllegalArgumentException("Null group value.");
        }
        if (policy == null) {
            throw new IllegalArgumentException("Null policy value.");
        }
        if (groupSchedules == null) {
            throw new IllegalArgumentException("Null group schedule.");
        }

        Group groupEntity = group.toGroup();
        // The account type is overwritten whatever the value object carried, so groups created or
        // updated here are always LOCAL.
        groupEntity.setAccountType(AccountType.LOCAL);
        EscalationPolicy escPolicyEntity = policy.toEscalationPolicy();
        Group createdGroup = groupLogic.createGroup(
                groupEntity,
                convertToGroupUserInfoList(grpUsers),
                escPolicyEntity,
                convertToGroupScheduleList(groupSchedules)
        );
        return createdGroup.getId();
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public long update(GroupVO group, GroupUserInfoVO[] grpUsers, EscalationPolicyVO policy, GroupScheduleVO[] groupSchedules) throws LogicException {
        if (group == null) {
            throw new IllegalArgumentException("Null group value.");
        }

        Group groupEntity = group.toGroup();
        groupEntity.setAccountType(AccountType.LOCAL);
        EscalationPolicy escPolicyEntity = policy == null ? null : policy.toEscalationPolicy();
        Group updatedGroup = groupLogic.updateGroup(
                groupEntity,
                convertToGroupUserInfoList(grpUsers),
                escPolicyEntity,
                convertToGroupScheduleList(groupSchedules)
        );
        return updatedGroup.getId();
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public boolean delete(long id) throws LogicException {
        try {
            groupLogic.deleteGroup(id);
            return true;
        } catch (LogicException e) {
            // The not-found case becomes a ServiceException keyed "group.notfound", with the
            // exception's long parameter as its message argument. Any other cause is rethrown as
            // the original LogicException.
            if (e.getCauseCode() == LogicExceptionCause.ENTITY_NOT_FOUND) {
                throw new ServiceException(
                        messageSource,
                        "group.notfound",
                        e.getLongParam()
                );
            }
            throw e;
        }
    }

    /**
     * A null array maps to null, which is kept distinct from an empty list. A single null element
     * aborts the whole conversion.
     */
    private List<GroupLogic.GroupUserInfo> convertToGroupUserInfoList(GroupUserInfoVO[] grpUsers) {
        if (grpUsers == null) return null;

        List<GroupLogic.GroupUserInfo> res = new ArrayList<>(grpUsers.length);
        for (GroupUserInfoVO vo : grpUsers) {
            if (vo == null) {
                throw new IllegalArgumentException("null value in groupUsers");
            }
            res.add(vo.toGroupUserInfo());
        }
        return res;
    }

    /**
     * Follows the same rules as the member conversion: a null array gives null, and a null element
     * throws.
     */
    private List<GroupSchedule> convertToGroupScheduleList(GroupScheduleVO[] groupSchedules) {
        if (groupSchedules == null) return null;

        List<GroupSchedule> res = new ArrayList<>(groupSchedules.length);
        for (GroupScheduleVO vo : groupSchedules) {
            if (vo == null) {
                throw new IllegalArgumentException("null value in groupSchedules");
            }
            res.add(vo.toGroupSchedule());
        }

        return res;
    }
}
