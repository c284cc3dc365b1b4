/*
 * Manages on-call groups, their escalation policies, their group schedules and their member users,
 * all through Spring transactions on repository and logic services. Creating a group first stores
 * the policy with no steps, then the group, then its schedules, and only then the steps, because a
 * calendar step can point at a schedule by its position in the caller's list. Updating reconciles
 * membership, schedules and steps against what is stored, and a create that reuses a deleted
 * group's name is routed through update. Deletion is soft: the group, its schedules and its policy
 * are flagged as deleted rather than removed.
 */
package com.telletix.oncall.logic.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telletix.oncall.db.entity.AccountType;
import com.telletix.oncall.db.entity.EscalationPolicy;
import com.telletix.oncall.db.entity.EscalationPolicyFinishMode;
import com.telletix.oncall.db.entity.EscalationStep;
import com.telletix.oncall.db.entity.EscalationStepAction;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.QGroup;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.repository.GroupRepository;
import com.telletix.oncall.db.repository.GroupScheduleRepository;
import com.telletix.oncall.logic.EscalationPolicyLogic;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.GroupScheduleLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.internal.AlertSourceInternalLogic;
import com.telletix.oncall.logic.internal.GroupScheduleInternalLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring service behind the GroupLogic interface; every collaborator is field-injected, and the
 * public mutating methods run in transactions that roll back on LogicException.
 */
@Service
public class GroupLogicImpl implements GroupLogic {
    private static final Logger logger = LoggerFactory.getLogger(GroupLogicImpl.class);
    /**
     * Name looked up and created by createDefaultGroups; the exact-case name match means a group
     * with this name in any other letter case does not count as present.
     */
    private final static String TESTING_GROUP_NAME="Testing Group";
    @Autowired
    private EscalationPolicyLogic policyLogic;
    @Autowired
    private GroupScheduleLogic groupScheduleLogic;
    @Autowired
    private GroupRepository groupRepository;
    @Autowired
    private GroupScheduleRepository groupScheduleRepository;
    @Autowired
    private UserLogic userLogic;
    @Autowired
    private AlertSourceInternalLogic alertSrcInternalLogic;
    @Autowired
    private GroupScheduleInternalLogic grpScheduleInternalLogic;

    /**
     * Matches on the exact name without filtering the deleted flag, so a soft-deleted group can be
     * returned; createGroup relies on this to find revivable groups.
     */
    @Override
    @Transactional(readOnly=true)
    public Group getGroup(String name) {
        return groupRepository.findOne(QGroup.group.name.eq(name));
    }

    /**
     * Unlike the name lookup, this hides soft-deleted groups by returning null for them.
     */
    @Override
    @Transactional(readOnly=true)
    public Group getGroup(long id) {
        Group group = groupRepository.findOne(id);
        if (group != null && !group.isDeleted()) {
            return group;
        }
        return null;
    }

    @Override
    @Transactional(readOnly=true)
    public long getGroupCount() {
        return groupRepository.count(QGroup.group.deleted.eq(false));
    }

    @Override
    @Transactional(readOnly=true)
    public List<Group> listAll() {

        Iterable<Group> groups = groupRepository.findAll(QGroup.group.deleted.eq(false));

        // Reads each group's user collection size so the members are loaded while the read-only
        // transaction is still open, letting callers such as listAllGroupUsers copy them
        // afterwards.
        for (Iterator<Group> itr = groups.iterator(); itr.hasNext(); ) {
            itr.next().getUsers().size();
        }

        return Lists.newArrayList(groups);
    }

    @Override
    @Transactional(readOnly=true)
    public Map<Group, List<User>> listAllGroupUsers() {
        Map<Group, List<User>> groupUsers = new HashMap<Group, List<User>>();
        for (Group g : listAll()) {
            // Copies each group's users into a new list, so later changes to a returned list do
            // not touch the group's own collection.
            groupUsers.put(g, Lists.newArrayList(g.getUsers()));
        }
        return groupUsers;
    }

    @Override
    @Transactional(rollbackFor=LogicException.class)
    public Group createGroup(Group group, EscalationPolicy policy, List<GroupSchedule> groupSchedules) throws LogicException {

        return createGroup(group, null, policy, groupSchedules);
    }

    /**
     * Validates the input, revives a soft-deleted group of the same name if one exists, and
     * otherwise inserts a new group together with its policy, schedules, steps and members.
     */
    @Override
    @Transactional(rollbackFor=LogicException.class)
    public Group createGroup(Group group,List<GroupUserInfo> users, EscalationPolicy policy, List<GroupSchedule> groupSchedules)
            throws LogicException {

        if (group == null) throw new IllegalArgumentException("Group cannot be null");
        if (!StringUtils.hasText(group.getName())) throw new IllegalArgumentException("Group name not specified.");
        if (!StringUtils.hasText(group.getColor())) throw new IllegalArgumentException("Group color not specified.");
        if (policy == null) throw new IllegalArgumentException("escalationPolicy is required");
        if (groupSchedules == null || groupSchedules.isEmpty()) throw new IllegalArgumentException("groupSchedules is required");

        if (group.getAccountType() == null) throw new IllegalArgumentException("Group account type not specified.");

        // AD groups must carry a group SID; LOCAL groups have any SID cleared; any other account
        // type is rejected.
        switch (group.getAccountType()) {
            case AD:
                if (!StringUtils.hasText(group.getGroupSid())) throw new IllegalArgumentException("No groupSid specified");
                break;
            case LOCAL:
                group.setGroupSid(null);
                break;
            default:
                throw new IllegalArgumentException("Invalid account type: " + group.getAccountType());
        }

        if (users == null) users=new ArrayList<GroupUserInfo>();

        String groupName = group.getName();

        // A policy with no name of its own gets one from the group, e.g. group "Ops" yields the
        // policy name "Ops policy".
        if (!StringUtils.hasText(policy.getName())) {
            policy.setName(groupName + " policy");
        }

        Group tmpGroup = getGroup(groupName);
        if (tmpGroup != null) {
            // A same-named group whose deleted flag is set and whose id is not -1 is revived
            // through update instead of inserted; any other match, deleted or not, is a name
            // clash.
            if (tmpGroup.isDeleted() && tmpGroup.getId()!=-1L ) {
                return undeleteAndUpdateGroup(tmpGroup, group, users, policy, groupSchedules);
            } else {
                throw new LogicException(
                        "Group name not unique: " + groupName, LogicExceptionCause.GROUP_NAME_NOT_UNIQUE, groupName);
            }
        }

        // The steps are detached from the policy before it is stored because calendar steps may
        // refer to schedules that do not exist yet; they are created one by one after the
        // schedules.
        List<EscalationStep> newSteps = policy.getSteps();
        policy.setSteps(new ArrayList<EscalationStep>(newSteps.size()));

        policy = policyLogic.createEscalationPolicy(policy);


        // Any caller-supplied id is reset to 0 before the first save, and the flush gives the
        // group the id that the schedule creation below needs.
        group.setId(0);
        group.setLastModified(new Date());
        group.setEscalationPolicy(policy);
        group = groupRepository.saveAndFlush(group);
        List<GroupSchedule> createdGrpSchedules = new ArrayList<>(groupSchedules.size());
        for (GroupSchedule grpSched : groupSchedules) {
            createdGrpSchedules.add(groupScheduleLogic.createGroupSchedule(group.getId(), grpSched));
        }
        group.setGroupSchedules(new HashSet<>(createdGrpSchedules));

        // for the steps of type NOTIFY_FROM_CALENDAR a negative
        // step.groupScheduleId refers to the index of a group schedule
        // in the given list (-1 is the first one).
        //
        // At this point, the group schedules have already been created,
        // therefore we can set group schedules for
        // the step objects.
        for (EscalationStep newStep : newSteps) {
            if (newStep.getAction() == EscalationStepAction.NOTIFY_FROM_CALENDAR &&
                    newStep.getGroupScheduleId() < 0) {
                // Maps the negative reference to a list position: -1 gives index 0 and -3 gives
                // index 2. An index at or beyond the number of created schedules leaves the step
                // without a schedule, but the step is still created.
                long index = -1 * newStep.getGroupScheduleId() - 1;
                if (index < createdGrpSchedules.size()) {
                    newStep.setGroupSchedule(createdGrpSchedules.get((int)index));
                }
            }
            policyLogic.createEscalationStep(policy.getId(), newStep);
        }

        // Members are added only after the policy, schedules and steps exist; a null entry or an
        // unknown user id aborts the call with an exception, and the transaction rolls back on the
        // LogicException.
        if (!users.isEmpty()) {
            group = groupRepository.save(group);
            for (GroupUserInfo grpUserInfo : users) {
                if (grpUserInfo == null) throw new IllegalArgumentException("null user specified");

                long userId = grpUserInfo.getId();
                User user = userLogic.getUser(userId);

                if (user == null) throw new LogicException(
                        "User with ID=" + userId + " not found.",
                        LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);

                group.addUser(user, grpUserInfo.isAdmin());
            }
        }

        group = groupRepository.saveAndFlush(group);
        return group;
    }

    /**
     * Clears the deleted flag on the stored group, its schedules and its policy before delegating,
     * so that updateGroup's lookup by id, which skips deleted groups, finds this group and applies
     * the new data to it.
     */
    private Group undeleteAndUpdateGroup(Group existingGroup, Group newGroup,List<GroupUserInfo> users,
            EscalationPolicy policy, List<GroupSchedule> groupSchedules) throws LogicException {
        existingGroup.setDeleted(false);
        for (GroupSchedule grpSched : existingGroup.getGroupSchedules()) {
            grpSched.setDeleted(false);
        }
        existingGroup.getEscalationPolicy().setDeleted(false);

        // setting group id to the id of existing group
        newGroup.setId(existingGroup.getId());

        // updating undeleted group
        return updateGroup(newGroup, users, policy, groupSchedules);
    }

    @Override
    @Transactional(rollbackFor=LogicException.class)
    public Group updateGroup(Group modifiedGroup, EscalationPolicy modifiedPolicy,
            List<GroupSchedule> modifiedGroupSchedules) throws LogicException {
        return updateGroup(modifiedGroup, null, modifiedPolicy, modifiedGroupSchedules);
    }

    /**
     * Applies name, color, membership, schedules and policy steps to the stored group. A null
     * users, schedules or policy argument leaves that part as stored.
     */
    @Override
    @Transactional(rollbackFor=LogicException.class)
    public Group updateGroup(Group modifiedGroup,List<GroupUserInfo> modifiedUsers,
                             EscalationPolicy modifiedPolicy,
                             List<GroupSchedule> modifiedGroupSchedules) throws LogicException {

        if (modifiedGroup == null) throw new IllegalArgumentException("Group cannot be null");
        if (!StringUtils.hasText(modifiedGroup.getName())) throw new IllegalArgumentException("Group name not specified.");
        if (!StringUtils.hasText(modifiedGroup.getColor())) throw new IllegalArgumentException("Group color not specified.");

        Group dbGroup = getGroup(modifiedGroup.getId());
        if (dbGroup == null || dbGroup.isDeleted()) {
            throw new LogicException(
                    "Group with ID=" + modifiedGroup.getId() + " not found.",
                    LogicExceptionCause.ENTITY_NOT_FOUND, Group.class.getSimpleName(), modifiedGroup.getId());
        }

        // Uniqueness is only checked when the name changes ignoring case, so a rename that only
        // changes letter case is always allowed.
        if (!modifiedGroup.getName().equalsIgnoreCase(dbGroup.getName()) && !isUniqueGroupName(modifiedGroup.getName())) {
            throw new LogicException(
                    "Group name not unique: " + modifiedGroup.getName(), LogicExceptionCause.GROUP_NAME_NOT_UNIQUE, modifiedGroup.getName());
        }

        dbGroup.setName(modifiedGroup.getName());
        dbGroup.setColor(modifiedGroup.getColor());

        List<User> usersRemovedFromGroup = null;

        // Every listed user is added with the given admin flag, then every stored member not
        // listed is removed; an empty list therefore removes all members, and the removed users
        // are collected for notification after the save.
        if (modifiedUsers != null) {
            Set<Long> modifiedUserIds = new HashSet<>();

            for (GroupUserInfo grpUserInfo : modifiedUsers) {
                if (grpUserInfo == null) throw new IllegalArgumentException("null GroupUserInfo specified");

                long userId = grpUserInfo.getId();
                User user = userLogic.getUser(userId);

                if (user == null) throw new LogicException(
                        "User with ID=" + userId + " not found.",
                        LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);

                dbGroup.addUser(user,grpUserInfo.isAdmin());
                modifiedUserIds.add(userId);
            }

            // remove the rest of users
            usersRemovedFromGroup = new ArrayList<>();
            for (User user : dbGroup.getUsers()) {
                if (!modifiedUserIds.contains(user.getId())) {
                    dbGroup.removeUser(user);
                    usersRemovedFromGroup.add(user);
                }
            }
        }

        List<GroupSchedule> groupSchedules=null;
        List<Long> modified= Lists.newArrayList();
        if (modifiedGroupSchedules!=null){
            groupSchedules=new ArrayList<>();
            for (GroupSchedule modifiedGroupSchedule : modifiedGroupSchedules) {
                // A schedule is updated only if its id names a schedule of this same group; an
                // unknown id or one belonging to another group causes a new schedule to be created
                // instead.
                GroupSchedule dbGroupSchedule = getGroupSchedule(dbGroup, modifiedGroupSchedule);
                if (dbGroupSchedule == null) {
                    logger.info("creating a new group schedule: " + modifiedGroupSchedule.getName());
                    GroupSchedule createdGroupSchedule =
                            groupScheduleLogic.createGroupSchedule(modifiedGroup.getId(),
                                            modifiedGroupSchedule);
                    dbGroup.getGroupSchedules().add(createdGroupSchedule);
                    // The ids kept here decide later which stored schedules survive; any schedule
                    // of the group not in this list is deleted below.
                    modified.add(createdGroupSchedule.getId());
                    groupSchedules.add(createdGroupSchedule);
                } else {
                    logger.info("updating group schedule: " + dbGroupSchedule.getId());
                    GroupSchedule updatedGroupSchedule = groupScheduleLogic.updateGroupSchedule(dbGroupSchedule.getId(), modifiedGroupSchedule);
                    modified.add(updatedGroupSchedule.getId());
                    groupSchedules.add(updatedGroupSchedule);
                }

            }
        }
        if (modifiedPolicy != null) {
            List<EscalationStep> steps = modifiedPolicy.getSteps();
            // As in createGroup, the steps are taken off the policy so the policy update does not
            // touch them; they are reconciled by position against the stored steps further down.
            modifiedPolicy.setSteps(new ArrayList<EscalationStep>());

            modifiedPolicy = policyLogic.updateEscalationPolicy(
                    dbGroup.getEscalationPolicy().getId(), modifiedPolicy);

            // for the steps of type NOTIFY_FROM_CALENDAR a negative
            // step.groupScheduleId refers to the index of a group schedule
            // in the given list (-1 is the first one).
            //
            // At this point, the group schedules have already been created,
            // therefore we can set group schedules for
            // the step objects.
            if (groupSchedules!=null){
                // Negative schedule references resolve against the schedules in the order they
                // were given, now created or updated, e.g. -2 picks the second; without a schedule
                // list no reference is resolved.
                for (EscalationStep step : steps) {
                    if (step.getAction() == EscalationStepAction.NOTIFY_FROM_CALENDAR &&
                            step.getGroupScheduleId() < 0) {
                        long index = -1 * step.getGroupScheduleId() - 1;
                        if (index < groupSchedules.size()) {
                            step.setGroupSchedule(groupSchedules.get((int)index));
                        }
                    }
                }
            }

            List<EscalationStep> dbSteps = modifiedPolicy.getSteps();

            int dbStepCount = dbSteps.size();
            int stepCount = steps.size();

            // Steps are matched to stored steps by position. With 3 stored and 5 given, positions
            // 4 and 5 are created with orders 4 and 5 and the first three updated; with 5 stored
            // and 2 given, stored steps 5, 4 and 3 are deleted from the end and the first two
            // updated.
            if (dbStepCount < stepCount) {
                // create new steps
                for (int i = dbStepCount; i < stepCount; ++i) {
                    EscalationStep step = steps.get(i);
                    step.setOrder(i+1);
                    step = policyLogic.createEscalationStep(modifiedPolicy.getId(), step);
                    steps.set(i, step);
                }
            } else if (dbStepCount > stepCount) {
                // delete extra steps from database
                for (int i = dbStepCount - 1; i >= stepCount; --i) {
                    policyLogic.deleteEscalationStep(dbSteps.get(i).getId());
                }
            }

            int needToUpdateCnt = Math.min(stepCount, dbStepCount);

            for (int i = 0; i < needToUpdateCnt; ++i) {
                // update steps that are present in the database and in steps param
                EscalationStep step = steps.get(i);
                step.setOrder(i+1);
                step = policyLogic.updateEscalationStep(dbSteps.get(i).getId(), step);
                steps.set(i, step);
            }

            // The policy's stored step list is replaced by the created and updated steps so it
            // reflects the new order.
            dbSteps.clear();
            dbSteps.addAll(steps);
        }
        // Returns null when no schedules were created or updated, so a call without schedules
        // never deletes any.
        List<Long> deletedGroupSchedules = getDeletedGroupSchedules(dbGroup, modified);
        if (deletedGroupSchedules != null) {
            for (long gsId : deletedGroupSchedules) {
                logger.info("Deleting group schedule: " + gsId);
                groupScheduleLogic.deleteGroupSchedule(gsId);
            }
        }
        // A group never stays without schedules: if none remain, one named "default" is created
        // for it.
        if (dbGroup.getGroupSchedules().size() == 0) {
            createDefaultGroupSchedule(modifiedGroup.getId());
        }


        dbGroup.setLastModified(new Date());
        dbGroup = groupRepository.saveAndFlush(dbGroup);


        // Users are handed to the schedule logic only after the group has been saved and flushed
        // without them.
        if (usersRemovedFromGroup != null) {
            for (User user : usersRemovedFromGroup) {
                grpScheduleInternalLogic.handleUserRemovedFromGroup(user, dbGroup);
            }
        }


        return dbGroup;


    }

    private boolean isUniqueGroupName(String name) {
        // Case-insensitive count over all groups, deleted ones included, so a deleted group's name
        // also counts as taken.
        return groupRepository.count(QGroup.group.name.equalsIgnoreCase(name)) == 0;
    }

    /**
     * Returns the stored schedule for the modified schedule's id only if it belongs to the given
     * group, otherwise null.
     */
    private GroupSchedule getGroupSchedule(Group group, GroupSchedule modifiedGroupSchedule) {
        GroupSchedule dbGroupSchedule =
                groupScheduleLogic.getGroupSchedule(modifiedGroupSchedule.getId());
        if (dbGroupSchedule == null) {
            return null;
        } else if (dbGroupSchedule.readGroupId() == group.getId()) {
            return dbGroupSchedule;
        } else {
            return null;
        }
    }

    /**
     * Creates a schedule named "default" with an empty description for the given group id.
     */
    private GroupSchedule createDefaultGroupSchedule(long groupId) throws LogicException {
        GroupSchedule grpSched = new GroupSchedule();
        grpSched.setName("default");
        grpSched.setDescription("");
        return groupScheduleLogic.createGroupSchedule(groupId, grpSched);
    }

    /**
     * Splits the group's schedules by the kept ids: kept schedules replace the group's set, the
     * ids of the rest are returned for deletion. Returns null when either the kept list or the
     * group's set is empty.
     */
    private List<Long> getDeletedGroupSchedules(Group group, List<Long> modifiedSchedules) {
        if(modifiedSchedules.size() ==0 || group.getGroupSchedules().size() == 0) {
            return null;
        }

        List<Long> deletedGroupSchedules = Lists.newArrayList();
        Set<GroupSchedule> groupSchedules = Sets.newHashSet();

        for(GroupSchedule gs: group.getGroupSchedules()) {
            if (modifiedSchedules.contains(gs.getId())) {
                groupSchedules.add(gs);
            } else {
                deletedGroupSchedules.add(gs.getId());
            }
        }

        group.setGroupSchedules(groupSchedules);
        return deletedGroupSchedules;

    }

    /**
     * Soft-deletes the group, each of its schedules and its policy, then lets the alert source
     * logic react to the removal after the flush.
     */
    @Override
    @Transactional
    public void deleteGroup(long groupId) throws LogicException {
        Group group = getGroup(groupId);
        if (group == null || group.isDeleted()) {
            throw new LogicException(
                    "Group with ID=" + groupId + " not found.",
                    LogicExceptionCause.ENTITY_NOT_FOUND, Group.class.getSimpleName(), groupId);
        }

        group.setDeleted(true);
        for (GroupSchedule schedule : group.getGroupSchedules()) {
            schedule.setDeleted(true);
            // Each schedule is saved individually before the group itself is saved and flushed.
            groupScheduleRepository.save(schedule);
        }
        group.getEscalationPolicy().setDeleted(true);
        groupRepository.saveAndFlush(group);

        alertSrcInternalLogic.handleGroupDeleted(group);

    }

    @Override
    public Group getGroupBySID(String groupGuid) {
        // Looks up by SID without checking the deleted flag.
        return groupRepository.findOne(QGroup.group.groupSid.eq(groupGuid));
    }
    
    @Override
    public long groupExists(long groupID) {
        // Returns the given id when exactly one non-deleted group has it, and 0 otherwise, e.g. 42
        // for a live group 42 and 0 for a deleted one.
        return groupRepository.count(QGroup.group.id.eq(groupID).and(QGroup.group.deleted.eq(false)))==1L?groupID:0L;
    }
    
    
    /**
     * Creates the testing group if no group with that name exists, including deleted ones, with
     * the "admin" user as its only member and as its admin, and as both the assign and notify
     * target of its policy.
     */
    @Override
    @Transactional
    public void createDefaultGroups() {
        Group testingGroup=getGroup(TESTING_GROUP_NAME);
        if (testingGroup==null){
            logger.info("Default Testing Group not found");
            User adminUser=userLogic.getUser("admin");
            testingGroup=new Group();
            testingGroup.setName(TESTING_GROUP_NAME);
            testingGroup.setAccountType(AccountType.LOCAL);
            testingGroup.setColor("1");
            EscalationPolicy escalationPolicy=new EscalationPolicy();
            escalationPolicy.setFinishMode(EscalationPolicyFinishMode.ASSIGN);
            escalationPolicy.setAssignToUser(adminUser);
            escalationPolicy.setNotifyUser(adminUser);
            // The single step notifies all members with a timeout of 300 and needs no schedule
            // reference.
            EscalationStep step=new EscalationStep();
            step.setAction(EscalationStepAction.NOTIFY_ALL);
            step.setTimeout(300);
            escalationPolicy.getSteps().add(step);
            
            GroupSchedule grpSched = new GroupSchedule();
            grpSched.setName("Primary");
            grpSched.setDescription("");
            List<GroupSchedule> gsList = Arrays.asList(grpSched);
            List<GroupUserInfo> uList=new ArrayList<GroupUserInfo>();
            GroupUserInfo gui=new GroupUserInfo();
            gui.setAdmin(true);
            gui.setId(adminUser.getId());
            uList.add(gui);
            
            try {
                createGroup(testingGroup, uList, escalationPolicy, gsList);
                logger.info("Default Testing Group created found");
            } catch (LogicException e) {
                logger.error("problem creatingthe default testing group",e);
            }
            
        }
        
    }
}
