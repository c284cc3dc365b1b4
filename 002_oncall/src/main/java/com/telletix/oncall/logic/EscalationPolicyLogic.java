package com.telletix.oncall.logic;

import com.telletix.oncall.db.entity.EscalationPolicy;
import com.telletix.oncall.db.entity.EscalationPolicyFinishMode;
import com.telletix.oncall.db.entity.EscalationStep;
import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.QEscalationStep;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.repository.EscalationPolicyRepository;
import com.telletix.oncall.db.repository.EscalationStepRepository;
import com.telletix.oncall.db.repository.GroupScheduleRepository;
import com.telletix.oncall.db.repository.UserRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * EscalationPolicyLogic contains business logic for escalation policies and escalation
 * steps.
 */
@Service
public class EscalationPolicyLogic {
    private static final Logger logger = LoggerFactory.getLogger(EscalationPolicyLogic.class);
    @Autowired
    private EscalationPolicyRepository escalationPolicyRepo;
    @Autowired
    private EscalationStepRepository escalationStepRepo;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private GroupScheduleRepository groupSchedRepo;

    /**
     * Gets the escalation policy with the specified ID.
     * @param escPolicyId escalation policy ID
     * @return escalation policy or null if not found
     */
    @Transactional (readOnly = true)
    public EscalationPolicy getEscalationPolicy(long escPolicyId) {
        EscalationPolicy escPolicy = escalationPolicyRepo.findOne(escPolicyId);
        // A policy flagged deleted counts as absent, so update, delete and step creation all fail
        // with ENTITY_NOT_FOUND for it.
        if (escPolicy == null || escPolicy.isDeleted()) {
            return null;
        }
        return escPolicy;
    }

    /**
     * Creates a new escalation policy. Any steps from the input escalation policy are ignored, the
     * new policy is always created as its own (no-step) entity. The new escalation policy is given
     * a new ID.
     * @param escPolicy new escalation policy to create
     * @return newly created escalation policy with its new ID
     * @throws LogicException if referred user doesn't exist or required assignToUser is missing
     */
    @Transactional
    public EscalationPolicy createEscalationPolicy(EscalationPolicy escPolicy)
            throws LogicException {
        if (escPolicy == null) {
            throw new IllegalArgumentException("null value specified");
        } else if (!StringUtils.hasText(escPolicy.getName())) {
            throw new IllegalArgumentException("empty name specified.");
        }
        EscalationPolicyFinishMode finishMode = escPolicy.getFinishMode();
        if (finishMode == null) {
            throw new IllegalArgumentException("finishMode is null");
        } else if (escPolicy.getRepeatCount() < 0) {
            throw new IllegalArgumentException("invalid repeatCount");
        }

        // make notifyUser and assignToUser
        // assignToUser must be defined in case of finishMode=ASSIGN
        switch (finishMode) {
            case ASSIGN: {
                User user = escPolicy.getAssignToUser();
                if (user == null) {
                    throw new LogicException("AssignedToUser is required.",
                            LogicExceptionCause.ESCPOLICY_ASSIGNED_TO_USER_REQUIRED);
                } else {
                    // The input user only has to be non-null. Its ID is looked up again so the
                    // saved policy points to the stored user, not the caller's object.
                    long assignToUserId = escPolicy.getAssignToUserId();
                    user = userRepository.findOne(assignToUserId);
                    if (user == null) {
                        throw new LogicException("User with ID=" + assignToUserId + " not found.",
                                LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(),
                                assignToUserId);
                    }
                    escPolicy.setAssignToUser(user);
                }
                break;
            }
            case CLOSE: {
                // CLOSE discards any assignee sent with the input.
                escPolicy.setAssignToUser(null);
                break;
            }
            // Any finish mode other than ASSIGN and CLOSE is rejected here.
            default:
                throw new IllegalStateException("Invalid EscalationPolicyFinishMode enum value.");
        }
        if (escPolicy.getNotifyUser() != null) {
            long notifyUserId = escPolicy.getNotifyUserId();
            User notifyUser = userRepository.findOne(notifyUserId);
            if (notifyUser == null) {
                throw new LogicException("User with ID=" + notifyUserId + " not found.",
                        LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(),
                        notifyUserId);
            }
            escPolicy.setNotifyUser(notifyUser);
        }
        // Zeroing the ID and clearing the steps makes the save create a new policy with no steps,
        // even when the input describes an existing one.
        escPolicy.setId(0L);
        escPolicy.getSteps().clear();
        return escalationPolicyRepo.saveAndFlush(escPolicy);
    }

    /**
     * Updates escalation policy with the specified ID. Only certain escalation policy fields are
     * updated (name, assignToUser, notifyUser, repeatCount, finishMode). Escalation steps (if any)
     * are preserved.
     * @param escPolicyId ID of escalation policy to be updated
     * @param escPolicy new data for escalation policy
     * @return updated escalation policy
     * @throws LogicException if referred user doesn't exist or escalation policy is not found
     */
    @Transactional
    public EscalationPolicy updateEscalationPolicy(long escPolicyId, EscalationPolicy escPolicy)
            throws LogicException {
        // Input checks run before the policy lookup, so malformed input throws
        // IllegalArgumentException even when the ID does not exist.
        if (escPolicy == null) {
            throw new IllegalArgumentException("null value specified");
        } else if (!StringUtils.hasText(escPolicy.getName())) {
            throw new IllegalArgumentException("empty name specified.");
        }
        EscalationPolicyFinishMode finishMode = escPolicy.getFinishMode();
        if (finishMode == null) {
            throw new IllegalArgumentException("finishMode is null");
        } else if (escPolicy.getRepeatCount() < 0) {
            throw new IllegalArgumentException("invalid repeatCount");
        }

        EscalationPolicy dbPolicy = getEscalationPolicy(escPolicyId);
        if (dbPolicy == null) {
            throw new LogicException("EscalationPolicy with ID=" + escPolicyId + " not found.",
                    LogicExceptionCause.ENTITY_NOT_FOUND, EscalationPolicy.class.getSimpleName(),
                    escPolicyId);
        }
        User assignToUser = escPolicy.getAssignToUser();
        User notifyUser = escPolicy.getNotifyUser();

        // set assignToUser, must be defined in case of finishMode=ASSIGN
        if (finishMode == EscalationPolicyFinishMode.ASSIGN) {
            if (assignToUser == null) {
                throw new LogicException("AssignedToUser is required.",
                        LogicExceptionCause.ESCPOLICY_ASSIGNED_TO_USER_REQUIRED);
            }
        } else {
            // For any mode other than ASSIGN the incoming assignee is dropped, so switching to
            // CLOSE clears it on the stored policy.
            assignToUser = null;
        }
        if (assignToUser != null) {
            long assignToUserId = assignToUser.getId();
            assignToUser = userRepository.findOne(assignToUserId);
            if (assignToUser == null) {
                throw new LogicException("User with ID=" + assignToUserId + " not found.",
                        LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(),
                        assignToUserId);
            }
        }
        if (notifyUser != null) {
            long notifyUserId = notifyUser.getId();
            notifyUser = userRepository.findOne(notifyUserId);
            if (notifyUser == null) {
                throw new LogicException("User with ID=" + notifyUserId + " not found.",
                        LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(),
                        notifyUserId);
            }
        }

        // Only these fields are copied; the stored policy's steps are left untouched.
        dbPolicy.setName(escPolicy.getName());
        dbPolicy.setAssignToUser(assignToUser);
        dbPolicy.setNotifyUser(notifyUser);
        dbPolicy.setRepeatCount(escPolicy.getRepeatCount());
        dbPolicy.setFinishMode(finishMode);
        dbPolicy = escalationPolicyRepo.saveAndFlush(dbPolicy);
        return dbPolicy;
    }

    /**
     * Deletes escalation policy with the specified ID.
     * @param escPolicyId ID of escalation policy to be deleted
     * @throws LogicException if escalation policy is not found
     */
    @Transactional
    public void deleteEscalationPolicy(long escPolicyId) throws LogicException {
        EscalationPolicy escPolicy = getEscalationPolicy(escPolicyId);
        if (escPolicy == null) {
            throw new LogicException("EscalationPolicy with ID=" + escPolicyId + " not found.",
                    LogicExceptionCause.ENTITY_NOT_FOUND, EscalationPolicy.class.getSimpleName(),
                    escPolicyId);
        }
        // The check above goes through getEscalationPolicy, so deleting a policy already flagged
        // deleted throws ENTITY_NOT_FOUND.
        escalationPolicyRepo.delete(escPolicyId);
        escalationPolicyRepo.flush();
    }

    /**
     * Creates a new escalation step in the specified escalation policy. The new escalation step is
     * given a new ID.
     * @param escPolicyId ID of escalation policy
     * @param step escalation step input data
     * @return newly created escalation step
     * @throws LogicException if escalation policy is not found or referred user or group schedule
     * doesn't exist
     */
    @Transactional
    public EscalationStep createEscalationStep(long escPolicyId, EscalationStep step)
            throws LogicException {
        if (step == null) {
            throw new IllegalArgumentException("null value specified for step");
        } else if (step.getAction() == null) {
            throw new IllegalArgumentException("null value specified for action");
        }
        EscalationPolicy escPolicy = getEscalationPolicy(escPolicyId);
        if (escPolicy == null) {
            throw new LogicException("EscalationPolicy with ID=" + escPolicyId + " not found.",
                    LogicExceptionCause.ENTITY_NOT_FOUND, EscalationPolicy.class.getSimpleName(),
                    escPolicyId);
        }
        User user = step.getUser();
        GroupSchedule groupSched = step.getGroupSchedule();
        // Each action keeps only the reference it uses: NOTIFY_USER drops the schedule,
        // NOTIFY_FROM_CALENDAR drops the user, and NOTIFY_ALL drops both.
        switch (step.getAction()) {
            case NOTIFY_USER: {
                if (user == null) {
                    throw new LogicException("User is required.",
                            LogicExceptionCause.ESCSTEP_USER_REQUIRED);
                }
                groupSched = null;
                break;
            }
            case NOTIFY_FROM_CALENDAR: {
                if (groupSched == null) {
                    throw new LogicException("GroupSchedule is required.",
                            LogicExceptionCause.ESCSTEP_GROUPSCHEDULE_REQUIRED);
                }
                user = null;
                break;
            }
            case NOTIFY_ALL: {
                user = null;
                groupSched = null;
                break;
            }
            // Other actions keep both references as given, and each non-null one is still checked
            // below.
            default:
                break;
        }
        // Only the ID of the input user is used; it is replaced by the stored entity or rejected.
        if (user != null) {
            long userId = user.getId();
            user = userRepository.findOne(userId);
            if (user == null) {
                throw new LogicException("User with ID=" + userId + " not found.",
                        LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);
            }
        }
        if (groupSched != null) {
            long groupSchedId = groupSched.getId();
            groupSched = groupSchedRepo.findOne(groupSchedId);
            if (groupSched == null) {
                throw new LogicException("GroupSchedule with ID=" + groupSchedId + " not found.",
                        LogicExceptionCause.ENTITY_NOT_FOUND, GroupSchedule.class.getSimpleName(),
                        groupSchedId);
            }
        }

        // create escalation step
        step.setId(0L);
        step.setUser(user);
        step.setGroupSchedule(groupSched);
        step.setEscalationPolicy(escPolicy);

        // insert step into escalation policy
        int order = step.getOrder();
        List<EscalationStep> steps = escPolicy.getSteps();
        // An out-of-range order appends the step. With 3 steps, order 2 inserts at index 2-1 and
        // shifts the old 2 and 3 to 3 and 4. Order 0 or 4 appends it as step 4.
        if (order < 1 || order > steps.size()) {
            steps.add(step);
        }
        else {
            steps.add(order - 1, step);
        }

        // renumber all escalation steps, starting from 1
        for (int i = 0; i < steps.size(); i++) {
            EscalationStep step_i = steps.get(i);
            step_i.setOrder(i + 1);
        }

        // save changes to DB
        // must preserve order of inserted escalation step
        order = step.getOrder();
        // The saved policy's steps may be different instances from the ones built here, so the new
        // step is found by its order, not by reference.
        escPolicy = escalationPolicyRepo.saveAndFlush(escPolicy);
        for (EscalationStep s : escPolicy.getSteps()) {
            if (s.getOrder() == order) {
                return s;
            }
        }
        throw new IllegalStateException("Internal error: saved escalation step not found");
    }

    /**
     * Updates escalation step with the specified ID. All escalation step fields are updated
     * including its order.
     * @param stepId ID of escalation step to be updated
     * @param step new data for escalation step
     * @return updated escalation step
     * @throws LogicException if escalation step or referred user or group schedule is not found
     */
    @Transactional
    public EscalationStep updateEscalationStep(long stepId, EscalationStep step)
            throws LogicException {
        if (step == null) {
            throw new IllegalArgumentException("null value specified for step");
        } else if (step.getAction() == null) {
            throw new IllegalArgumentException("null value specified for action");
        }
        EscalationStep dbStep = escalationStepRepo.findOne(stepId);
        if (dbStep == null) {
            throw new LogicException("EscalationStep with ID=" + stepId + " not found.",
                    LogicExceptionCause.ENTITY_NOT_FOUND, EscalationStep.class.getSimpleName(),
                    stepId);
        }
        User user = step.getUser();
        GroupSchedule groupSched = step.getGroupSchedule();
        // The same reference rules as in createEscalationStep apply, so the stored step never
        // keeps a user or schedule its action does not use.
        switch (step.getAction()) {
            case NOTIFY_USER: {
                if (user == null) {
                    throw new LogicException("User is required.",
                            LogicExceptionCause.ESCSTEP_USER_REQUIRED);
                }
                groupSched = null;
                break;
            }
            case NOTIFY_FROM_CALENDAR: {
                if (groupSched == null) {
                    throw new LogicException("GroupSchedule is required.",
                            LogicExceptionCause.ESCSTEP_GROUPSCHEDULE_REQUIRED);
                }
                user = null;
                break;
            }
            case NOTIFY_ALL: {
                user = null;
                groupSched = null;
                break;
            }
            default:
                break;
        }
        if (user != null) {
            long userId = user.getId();
            user = userRepository.findOne(userId);
            if (user == null) {
                throw new LogicException("User with ID=" + userId + " not found.",
                        LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);
            }
        }
        if (groupSched != null) {
            long groupSchedId = groupSched.getId();
            groupSched = groupSchedRepo.findOne(groupSchedId);
            if (groupSched == null) {
                throw new LogicException("GroupSchedule with ID=" + groupSchedId + " not found.",
                        LogicExceptionCause.ENTITY_NOT_FOUND, GroupSchedule.class.getSimpleName(),
                        groupSchedId);
            }
        }

        dbStep.setTimeout(step.getTimeout());
        dbStep.setUser(user);
        dbStep.setGroupSchedule(groupSched);
        dbStep.setAction(step.getAction());

        // update escalation step order in escalation policy
        EscalationPolicy escPolicy = dbStep.getEscalationPolicy();
        int order = step.getOrder();
        List<EscalationStep> steps = escPolicy.getSteps();
        // An order below 1 leaves the step where it is; only its other fields change.
        if (order >= 1) {
            // The index is taken after removal, so the list is one shorter. With A,B,C, moving A
            // to order 3 gives B,C,A (3 exceeds 2, so it appends). Moving C to order 1 gives
            // C,A,B.
            steps.remove(dbStep);
            if (order <= steps.size()) {
                steps.add(order - 1, dbStep);
            } else {
                steps.add(dbStep);
            }
        }

        // renumber all escalation steps, starting from 1
        for (int i = 0; i < steps.size(); i++) {
            EscalationStep step_i = steps.get(i);
            step_i.setOrder(i + 1);
        }

        // save changes to DB
        // must preserve order of updated escalation step
        order = dbStep.getOrder();
        escPolicy = escalationPolicyRepo.saveAndFlush(escPolicy);
        for (EscalationStep s : escPolicy.getSteps()) {
            if (s.getOrder() == order) {
                return s;
            }
        }
        throw new IllegalStateException("Internal error: saved escalation step not found");
    }

    /**
     * Deletes escalation step with specified ID.
     * @param stepId ID of escalation step to be deleted
     * @throws LogicException if escalation step is not found
     */
    @Transactional
    public void deleteEscalationStep(long stepId) throws LogicException {
        EscalationStep step = escalationStepRepo.findOne(stepId);
        if (step == null) {
            throw new LogicException("EscalationStep with ID=" + stepId + " not found.",
                    LogicExceptionCause.ENTITY_NOT_FOUND, EscalationStep.class.getSimpleName(),
                    stepId);
        }

        // remove escalation step from escalation policy
        EscalationPolicy escPolicy = step.getEscalationPolicy();
        List<EscalationStep> steps = escPolicy.getSteps();
        // This renumbers the remaining steps so no gap is left. With orders 1,2,3, deleting step 2
        // leaves 1,2.
        steps.remove(step);

        // renumber all escalation steps, starting from 1
        for (int i = 0; i < steps.size(); i++) {
            EscalationStep step_i = steps.get(i);
            step_i.setOrder(i + 1);
        }

        // save changes to DB
        escPolicy = escalationPolicyRepo.save(escPolicy);
        // The policy is saved with the shortened list before the step is deleted by ID. The flush
        // makes the delete reach the database before the method returns.
        escalationStepRepo.delete(stepId);
        escalationStepRepo.flush();
    }

    /**
     * Handles deletion of a user. It deletes all escalation steps which notify this user.
     * @param deletedUser the user that was deleted
     */
    public void handleUserDeleted(User deletedUser) {
        // deletedUser must be non-null.
        long userId = deletedUser.getId();
        QEscalationStep step = QEscalationStep.escalationStep;
        // This matches only steps whose user is this user's ID; calendar-based and NOTIFY_ALL
        // steps are not affected.
        for (EscalationStep escStep : escalationStepRepo.findAll(step.user.id.eq(userId))) {
            long escStepId = escStep.getId();
            try {
                // The call goes through this object, not the Spring proxy, so the @Transactional
                // on deleteEscalationStep does not start a transaction here. Any transaction comes
                // from the caller.
                deleteEscalationStep(escStepId);
            } catch (LogicException ex) {
                // A failure is logged and the loop continues, so one failing step does not stop
                // the rest from being removed.
                logger.warn("Internal error: failed to delete escalation step #" + escStepId);
            }
        }
    }
}
