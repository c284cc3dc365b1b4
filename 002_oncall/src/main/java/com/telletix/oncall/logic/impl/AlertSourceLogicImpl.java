/*
 * Manages alert sources: creating, editing, soft-deleting, listing and reordering them, and
 * detaching them from a group that is being deleted. Live non-ORION sources carry an evaluation
 * order numbered from 1 upward. createAlertSource appends at count+1, deleteAlertSource closes the
 * gap, and moveAfter shifts the neighbours. Each of these first takes the ALERT_SOURCE_EDIT lock
 * through SystemLogic. Names are unique, ignoring case, among sources not flagged deleted. Deleted
 * rows stay in the table with a flag, which getAlertSource and listAll hide. Full create, update,
 * delete and reorder report the changed entities to EntityChangeManager.
 */
package com.telletix.oncall.logic.impl;

import com.google.common.collect.Lists;
import com.mysema.query.BooleanBuilder;
import com.telletix.oncall.common.Pair;
import com.telletix.oncall.common.data.LockName;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertSourceToRule;
import com.telletix.oncall.db.entity.AlertSourceType;
import com.telletix.oncall.db.entity.AlertState;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.IncidentCreationOptions;
import com.telletix.oncall.db.entity.QAlertSource;
import com.telletix.oncall.db.repository.AlertSourceRepository;
import com.telletix.oncall.logic.AlertSourceLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.RuleLogic;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.entities.RouteToGroupRules;
import com.telletix.oncall.logic.internal.AlertSourceInternalLogic;
import com.telletix.oncall.logic.system.EntityChangeManager;
import com.telletix.oncall.logic.system.EntityType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class AlertSourceLogicImpl implements AlertSourceLogic, AlertSourceInternalLogic {
    private static final Logger logger = LoggerFactory.getLogger(AlertSourceLogicImpl.class);

    @Autowired
    private AlertSourceRepository alertSourceRepository;
    @Autowired
    private EntityChangeManager changeManager;
    /**
     * Supplies the ALERT_SOURCE_EDIT lock, taken before any evaluation order is read or rewritten.
     */
    @Autowired
    private SystemLogic syslogic;

    @PersistenceContext
    private EntityManager em;

    @Autowired
    private RuleLogic ruleLogic;

    /**
     * Used here only to remove closed alerts through a JdbcTemplate in deleteAlertSource.
     */
    @Autowired
    private DataSource dataSource;

    @Override
    @Transactional
    public AlertSource createAlertSource(AlertSource source) throws LogicException {
        checkAlertSourceForCreate(source);
        if (!isUniqueSourceName(source.getName())) {
            throw new LogicException("AlertSource name not unique.", LogicExceptionCause.ALERTSRC_NAME_NOT_UNIQUE, source.getName());
        }

        // EMAIL sources never keep a URL. Any type other than EMAIL or WEBSERVICE is refused, so
        // ORION sources cannot be created through this method.
        switch (source.getType()) {
            case EMAIL:
                source.setUrl(null);
                break;
            case WEBSERVICE:
                // no op
                break;
            default:
                throw new IllegalArgumentException("Unsupported configuration type: " + source.getType());
        }

        // The lock is taken before counting, so two concurrent creates cannot compute the same
        // next order. Example: with three live non-ORION sources, the new one gets evalOrder 4.
        syslogic.lock(LockName.ALERT_SOURCE_EDIT);
        source.setEvalOrder(getHighestEvalOrder() + 1);
        source.setId(0L);
        source = alertSourceRepository.saveAndFlush(source);
        changeManager.entityCreated(EntityType.ALERT_SOURCE, source);
        return source;
    }

    /**
     * Same validation and name check as createAlertSource, but with no type handling, no lock, no
     * evaluation order and no change notification.
     */
    @Override
    @Transactional
    public AlertSource createAlertSourcePartial(AlertSource source) throws LogicException {
        checkAlertSourceForCreate(source);
        if (!isUniqueSourceName(source.getName())) {
            throw new LogicException("AlertSource name not unique.", LogicExceptionCause.ALERTSRC_NAME_NOT_UNIQUE, source.getName());
        }

        source.setId(0L);
        source = alertSourceRepository.saveAndFlush(source);
        return source;
    }

    /**
     * Shared precondition check for both create methods. It throws IllegalArgumentException rather
     * than LogicException.
     */
    private void checkAlertSourceForCreate(AlertSource source) {
        if (source == null) {
            throw new IllegalArgumentException("null source entity");
        }
        if (source.getType() == null) {
            throw new IllegalArgumentException("alertSource.type cannot be null");
        }
        if (!StringUtils.hasText(source.getName())) {
            throw new IllegalArgumentException("null source name");
        }
    }

    /**
     * Only name, description, enabled and creation options are copied onto the stored entity. The
     * stored type decides the switch below.
     */
    @Override
    @Transactional
    public AlertSource updateAlertSource(AlertSource modifiedSource) throws LogicException {
        if (modifiedSource == null) {
            throw new IllegalArgumentException("null source entity");
        }
        if (!StringUtils.hasText(modifiedSource.getName())) {
            throw new IllegalArgumentException("null source name");
        }
        long alertSourceId = modifiedSource.getId();
        AlertSource dbSource = getAlertSource(alertSourceId);
        if (dbSource == null) {
            throw new LogicException("AlertSource with ID=" + alertSourceId + " not found.",
                    LogicExceptionCause.ENTITY_NOT_FOUND, AlertSource.class.getSimpleName(), alertSourceId);
        }
        if (modifiedSource.getType() == null) {
            modifiedSource.setType(dbSource.getType());
        }
        // A null creation option keeps the stored one instead of clearing it.
        if (modifiedSource.getCreationOptions() == null) {
            modifiedSource.setCreationOptions(dbSource.getCreationOptions());
        }

        // Uniqueness is checked only when the name changes ignoring case, since the source's own
        // row would otherwise count as a clash. Renaming "Mail" to "MAIL" passes without a query.
        if (!modifiedSource.getName().equalsIgnoreCase(dbSource.getName())) {
            if (!isUniqueSourceName(modifiedSource.getName())) {
                throw new LogicException("AlertSource name not unique.",
                        LogicExceptionCause.ALERTSRC_NAME_NOT_UNIQUE, modifiedSource.getName());
            }
        }
        dbSource.setName(modifiedSource.getName());

        dbSource.setDescription(modifiedSource.getDescription());
        dbSource.setEnabled(modifiedSource.isEnabled());
        dbSource.setCreationOptions(modifiedSource.getCreationOptions());

        // these adjust settings that cannot be edited for the given type
        switch (dbSource.getType()) {
            case EMAIL:
            case WEBSERVICE:
                // no op
                break;
            // ORION sources always get NOT_DUPLICATE_ON_IDENTITY, whatever the caller sent.
            case ORION:
                dbSource.setCreationOptions(IncidentCreationOptions.NOT_DUPLICATE_ON_IDENTITY);
                break;
            default:
                throw new IllegalArgumentException("Unsupported configuration type: " + dbSource.getType());
        }

        dbSource = alertSourceRepository.saveAndFlush(dbSource);
        changeManager.entityUpdated(EntityType.ALERT_SOURCE, dbSource);
        return dbSource;
    }

    /**
     * Returns null once the source is deleted. For a type that cannot be deleted it returns that
     * type, and the only effect left is the optional removal of closed alerts.
     */
    @Override
    @Transactional
    public AlertSourceType deleteAlertSource(long id, boolean deleteAlerts) throws LogicException {
        AlertSource sourceToDelete = getAlertSource(id);
        if (sourceToDelete == null) {
            throw new LogicException("AlertSource with ID=" + id + " not found.", LogicExceptionCause.ENTITY_NOT_FOUND, AlertSource.class.getSimpleName(), id);
        }

        if (deleteAlerts) {
            // Only CLOSED alerts of this source are removed. They go straight to the database
            // through JDBC, outside the entity manager.
            JdbcTemplate jdbc = new JdbcTemplate(dataSource);
            jdbc.execute("DELETE FROM alerts WHERE alertsource_id = " + id +
                    " AND state = '" + AlertState.CLOSED.name() + "'");
        }
        // cannot change evalOrder of one at a time; need to lock all alert sources
        syslogic.lock(LockName.ALERT_SOURCE_EDIT);

        AlertSourceType type = sourceToDelete.getType();
        if (type != AlertSourceType.EMAIL && type != AlertSourceType.WEBSERVICE) {
            // cannot delete
            return type;
        }

        // just set 'deleted'
        sourceToDelete.setDeleted(true);

        // adjust eval orders
        int evalOrder = sourceToDelete.getEvalOrder();
        // The deleted row gives up its slot; 0 lies below every live order, which starts at 1.
        sourceToDelete.setEvalOrder(0);
        alertSourceRepository.saveAndFlush(sourceToDelete);

        if (sourceToDelete.getType() != AlertSourceType.ORION) {
            // adjust all eval orders that are after
            BooleanBuilder bb = new BooleanBuilder(QAlertSource.alertSource.type.ne(AlertSourceType.ORION))
                    .and(QAlertSource.alertSource.evalOrder.gt(evalOrder));
            // Closes the gap: with orders 1..4 and order 2 deleted, the sources at 3 and 4 become
            // 2 and 3, each saved and reported on its own.
            for (AlertSource source : alertSourceRepository.findAll(bb)) {
                source.setEvalOrder(source.getEvalOrder() - 1);
                alertSourceRepository.saveAndFlush(source);
                changeManager.entityUpdated(EntityType.ALERT_SOURCE, source);
            }
        }
        // The delete notification carries only the id.
        changeManager.entityDeleted(EntityType.ALERT_SOURCE, id);
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public List<AlertSource> listAll() {
        // Filters out soft-deleted rows only; ORION sources are included.
        return Lists.newArrayList(alertSourceRepository.findAll(
                QAlertSource.alertSource.deleted.eq(Boolean.FALSE)));
    }

    @Override
    @Transactional(readOnly = true)
    public AlertSource getAlertSource(long id) {
        // A soft-deleted row is reported as absent, so update, delete and moveAfter treat it as
        // not found.
        AlertSource source = alertSourceRepository.findOne(id);
        if (source == null || source.isDeleted()) {
            return null;
        } else {
            return source;
        }
    }

    private boolean isUniqueSourceName(String name) {
        // Case-insensitive match among non-deleted sources, so the name of a deleted source can be
        // reused.
        return alertSourceRepository.count(
                new BooleanBuilder(QAlertSource.alertSource.name.equalsIgnoreCase(name))
                        .and(QAlertSource.alertSource.deleted.eq(Boolean.FALSE))) == 0;
    }

    /**
     * Places the source directly after topId in evaluation order, or first when topId is zero or
     * negative, shifting the sources in between by one.
     */
    @Override
    @Transactional
    public void moveAfter(long alertSourceId, long topId) throws LogicException {
        if (alertSourceId == topId) {
            return;
        }
        AlertSource dbSource1 = getAlertSource(alertSourceId);
        if (dbSource1 == null) {
            throw new LogicException("AlertSource with ID=" + alertSourceId + " not found.", LogicExceptionCause.ENTITY_NOT_FOUND, AlertSource.class.getSimpleName(), alertSourceId);
        }
        syslogic.lock(LockName.ALERT_SOURCE_EDIT);

        int originalEvalOrder = dbSource1.getEvalOrder();
        int newEvalOrder;
        if (topId <= 0) {
            newEvalOrder = 1;   // move to top position
        } else {
            AlertSource dbSource2 = getAlertSource(topId);
            if (dbSource2 == null) {
                throw new LogicException("AlertSource with ID=" + topId + " not found.", LogicExceptionCause.ENTITY_NOT_FOUND, AlertSource.class.getSimpleName(), topId);
            }
            int evalOrder = dbSource2.getEvalOrder();
            // The target slot depends on direction. Moving up, the source lands just below topId;
            // moving down, topId shifts up and the source takes its old slot. Example with A1 B2
            // C3 D4: moveAfter(D, A) gives 2, and moveAfter(A, C) gives 3.
            newEvalOrder = evalOrder < originalEvalOrder ? evalOrder + 1 : evalOrder;
            AlertSource newPredecessor = getSourceByOrder(newEvalOrder);
            // If no source holds the target slot there is nothing to move past, so the call ends
            // without changes.
            if (newPredecessor == null) {
                return;
            }
        }

        // Moving up: each source from original-1 down to the new slot moves one place later. For D
        // after A: C goes 3→4, B goes 2→3, then D takes 2, giving A1 D2 B3 C4. The loop stops at
        // the first empty slot.
        if (newEvalOrder < originalEvalOrder) {
            // original order is after new order: go down from original order to the new order
            for (int i = originalEvalOrder - 1; i >= newEvalOrder; i--) {
                AlertSource dbSource2 = getSourceByOrder(i);
                if (dbSource2 != null) {
                    dbSource2.setEvalOrder(i + 1);
                    alertSourceRepository.save(dbSource2);
                    changeManager.entityUpdated(EntityType.ALERT_SOURCE, dbSource2);
                } else {
                    break;
                }
            }
        } else if (newEvalOrder > originalEvalOrder) {
            // original order is before new order: go up from the original to the new
            for (int i = originalEvalOrder + 1; i <= newEvalOrder; i++) {
                AlertSource dbSource2 = getSourceByOrder(i);
                dbSource2.setEvalOrder(i - 1);
                alertSourceRepository.save(dbSource2);
                changeManager.entityUpdated(EntityType.ALERT_SOURCE, dbSource2);
            }
        }

        // Set last, once the sources in between have been shifted out of the target slot.
        dbSource1.setEvalOrder(newEvalOrder);
        alertSourceRepository.save(dbSource1);
        changeManager.entityUpdated(EntityType.ALERT_SOURCE, dbSource1);
    }

    /**
     * Counts non-deleted names starting with friendlyName and appends that count. Example: with
     * "Mail" and "Mail_1" present, "Mail" yields "Mail_2"; with no match it is returned unchanged.
     */
    @Override
    public String findNextName(String friendlyName) {
        long count = alertSourceRepository.count(
                QAlertSource.alertSource.name.startsWith(friendlyName)
                        .and(QAlertSource.alertSource.deleted.eq(false)));
        return count == 0 ? friendlyName : friendlyName + '_' + count;
    }

    /**
     * Counts live non-ORION sources. This equals the highest order only while those orders run
     * 1..n without gaps, which create, delete and moveAfter preserve.
     */
    private int getHighestEvalOrder() {
        BooleanBuilder bb = new BooleanBuilder(QAlertSource.alertSource.type.ne(AlertSourceType.ORION))
                .and(QAlertSource.alertSource.deleted.ne(true));
        return (int) alertSourceRepository.count(bb);
    }

    /**
     * Returns the live non-ORION source at one order, or null when that slot is empty. ORION
     * sources stay outside this numbering.
     */
    private AlertSource getSourceByOrder(int evalOrder) {
        BooleanBuilder bb =
                new BooleanBuilder(QAlertSource.alertSource.type.ne(AlertSourceType.ORION))
                        .and(QAlertSource.alertSource.evalOrder.eq(evalOrder))
                        .and(QAlertSource.alertSource.deleted.ne(true));
        return alertSourceRepository.findOne(bb);
    }


    /**
     * Clears every reference to the group from routing rules and default groups, then republishes
     * the route-to-group rules of each affected source not flagged deleted.
     */
    @Override
    public void handleGroupDeleted(Group group) {
        long groupId = group.getId();
        // A set, so a source reached through several rules, or also as a default group, is
        // processed once.
        Set<AlertSource> affectedAlertSources = new HashSet<>();

        List<AlertSourceToRule> rules =
                em.createQuery("SELECT x FROM AlertSourceToRule x WHERE x.group.id=:id")
                        .setParameter("id", groupId)
                        .getResultList();

        for (AlertSourceToRule rule : rules) {
            rule.setGroup(null);
            affectedAlertSources.add(rule.getAlertSource());
        }

        List<AlertSource> alertSources =
                em.createQuery("SELECT x FROM AlertSource x WHERE x.defaultGroup.id=:id")
                        .setParameter("id", groupId)
                        .getResultList();

        for (AlertSource alertSrc : alertSources) {
            alertSrc.setDefaultGroup(null);
            affectedAlertSources.add(alertSrc);
        }

        // Writes the cleared group references before the rules are read back for publication.
        alertSourceRepository.flush();

        for (AlertSource alertSrc : affectedAlertSources) {
            long alertSrcId = alertSrc.getId();
            if (!alertSrc.isDeleted()) {
                // A LogicException for one source is swallowed, so the remaining sources are still
                // published.
                try {
                    RouteToGroupRules routeToGrpRules = ruleLogic.getRouteToGroupRules(alertSrcId);
                    Pair<Long, RouteToGroupRules> data = new Pair<>(alertSrcId, routeToGrpRules);
                    changeManager.entityUpdated(EntityType.ALERTSRC_ROUTE_TO_GROUP_RULES, data);
                } catch (LogicException ignore) {
                }
            }
        }
    }
}
