/*
 * Keeps an in-memory map from alert source id to its route-to-group rules and uses it to pick a
 * group for a parsed message. The map is loaded once at startup from all alert sources and their
 * ordered rule rows, plus a fixed entry for the hidden default source. Entity change callbacks
 * queue updates in a per-thread change set and register this bean with the current transaction.
 * After commit the queued changes are applied by publishing a new copy of the map, and after
 * completion the change set is discarded. Lookups read whichever map is current, without locking.
 */
package com.telletix.oncall.workflow.logic.impl;

import com.telletix.oncall.common.Pair;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertSourceToRule;
import com.telletix.oncall.db.entity.RuleType;
import com.telletix.oncall.logic.AlertSourceLogic;
import com.telletix.oncall.logic.EvaluationHelpers;
import com.telletix.oncall.logic.WorkflowController;
import com.telletix.oncall.logic.entities.RouteToGroupRule;
import com.telletix.oncall.logic.entities.RouteToGroupRules;
import com.telletix.oncall.logic.system.EntityChangeEvent;
import com.telletix.oncall.logic.system.EntityChangeListener;
import com.telletix.oncall.logic.system.EntityChangeManager;
import com.telletix.oncall.logic.system.EntityType;
import com.telletix.oncall.workflow.logic.RouteToGroupRuleEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component
public class RouteToGroupRuleEvaluatorImpl extends TransactionSynchronizationAdapter implements EntityChangeListener, RouteToGroupRuleEvaluator {

	private static final Logger logger = LoggerFactory.getLogger(RouteToGroupRuleEvaluatorImpl.class);

	@Autowired
	private EntityChangeManager changeManager;

	@Autowired
	private AlertSourceLogic alertSourceLogic;

	@PersistenceContext
	private EntityManager em;

	/**
	 * Snapshot of the cache; its map is not modified after it is published, since afterCommit
	 * always copies it first, so readers in determineGroup see one consistent state.
	 */
	private static final class CacheState {
		protected final Map<Long, RouteToGroupRules> alertSrcToGrpRules;

		public CacheState(Map<Long, RouteToGroupRules> alertSrcToGrpRules) {
			this.alertSrcToGrpRules = alertSrcToGrpRules;
		}

		public CacheState() {
			this.alertSrcToGrpRules = new HashMap<>();
		}
	}

	private final AtomicReference<CacheState> cacheStateRef = new AtomicReference<>(new CacheState());

	/**
	 * Pending updates from one thread's transaction. Deletions are applied after changes, so a
	 * source created and deleted in the same transaction ends up absent.
	 */
	private static final class CacheChangeSet {
		protected Map<Long, RouteToGroupRules> changed = new HashMap<>();
		protected List<Long> deleted = new ArrayList<>();

		public boolean isEmpty() {
			return changed.isEmpty() && deleted.isEmpty();
		}
	}

	/**
	 * Each thread gets an empty change set on first use; afterCompletion removes it so the next
	 * transaction on a pooled thread starts empty.
	 */
	private final ThreadLocal<CacheChangeSet> changeSetTls = new ThreadLocal<CacheChangeSet>() {
		@Override
		protected CacheChangeSet initialValue() {
			return new CacheChangeSet();
		}
	};

	@Override
	public void onEntityChanged(EntityType type, EntityChangeEvent event, Object data) {
		boolean wasChange = false;
		if (logger.isTraceEnabled()) {
			logger.info("RouteToGrpRule cache - onEntityChanged({}, {}, {})", type, event, data);
		}
		// Rule updates arrive as a pair of alert source id and the complete new rule set, which
		// replaces the cached one; data of any other shape is ignored.
		if (type == EntityType.ALERTSRC_ROUTE_TO_GROUP_RULES) {
			if (!(data instanceof Pair<?, ?>) || !((((Pair<?, ?>) data).getFirst() instanceof Long))
					|| !((((Pair<?, ?>) data).getSecond() instanceof RouteToGroupRules))) {
				return;
			}
			@SuppressWarnings("unchecked")
			Pair<Long, RouteToGroupRules> dataPair = (Pair<Long, RouteToGroupRules>) data;
			long alertSourceId = dataPair.getFirst();
			RouteToGroupRules grpRules = dataPair.getSecond();
			changeSetTls.get().changed.put(alertSourceId, grpRules);
			wasChange = true;
		} else if (type == EntityType.ALERT_SOURCE) {
			// A new source starts with its default group and an empty rule list; other alert
			// source events leave the cache unchanged.
			if (event == EntityChangeEvent.CREATE) {
				if (!(data instanceof AlertSource)) {
					return;
				}
				AlertSource alertSource = (AlertSource) data;
				long alertSourceId = alertSource.getId();
				RouteToGroupRules grpRules = new RouteToGroupRules();
				grpRules.setDefaultGroupId(alertSource.getDefaultGroupId());
				grpRules.setRules(new ArrayList<RouteToGroupRule>());
				changeSetTls.get().changed.put(alertSourceId, grpRules);
				wasChange = true;
			} else if (event == EntityChangeEvent.DELETE) {
				if (!(data instanceof Long)) {
					return;
				}
				long alertSourceId = (Long) data;
				changeSetTls.get().deleted.add(alertSourceId);
				wasChange = true;
			}
		}
		// Registers only when something was queued. Spring throws IllegalStateException if no
		// transaction synchronization is active on this thread.
		if (wasChange) {
			TransactionSynchronizationManager.registerSynchronization(this);
		}
	}

	@PostConstruct
	protected void initialize() {
		changeManager.registerListener(EntityType.ALERT_SOURCE, this);
		changeManager.registerListener(EntityType.ALERTSRC_ROUTE_TO_GROUP_RULES, this);

		Map<Long, RouteToGroupRules> alertSrcToGrpRules = new HashMap<>();

		List<AlertSource> alertSources = alertSourceLogic.listAll();
		for (AlertSource alertSrc : alertSources) {
			RouteToGroupRules grpRules = new RouteToGroupRules();
			grpRules.setDefaultGroupId(alertSrc.getDefaultGroupId());
			grpRules.setRules(new ArrayList<RouteToGroupRule>());
			alertSrcToGrpRules.put(alertSrc.getId(), grpRules);
		}

		// Sorting by source id and then by order makes each source's rules get appended in
		// evaluation order; rows for sources missing from listAll are dropped at the null check.
		Query q = em.createQuery("select y from AlertSourceToRule y INNER JOIN y.pk.rule x where x.type=:type order by y.pk.alertSource.id, y.order");
		@SuppressWarnings("unchecked")
		List<AlertSourceToRule> ruleList = q.setParameter("type", RuleType.RouteSourceToGroup).getResultList();

		for (AlertSourceToRule asToGroup : ruleList) {
			long alertSourceId = asToGroup.getAlertSourceId();
			RouteToGroupRules grpRules = alertSrcToGrpRules.get(alertSourceId);
			if (grpRules != null) {
				grpRules.getRules().add(new RouteToGroupRule(asToGroup));
			}
		}

		logger.trace("Cache init:\n{}", alertSrcToGrpRules);

		// Entry for alert source id -1, routed to group -1 without rules
		RouteToGroupRules defaultHiddenGrpRules = new RouteToGroupRules();
		defaultHiddenGrpRules.setDefaultGroupId(WorkflowController.DEFAULT_HIDDEN_GROUP_ID);
		defaultHiddenGrpRules.setRules(new ArrayList<RouteToGroupRule>());

		alertSrcToGrpRules.put(WorkflowController.DEFAULT_HIDDEN_ALERTSOURCE_ID, defaultHiddenGrpRules);

		// The map is published in one step, so callers never see a partly built cache.
		cacheStateRef.set(new CacheState(alertSrcToGrpRules));
	}

	/**
	 * Unregisters so the change manager stops calling this bean after shutdown.
	 */
	@PreDestroy
	protected void destroy() {
		changeManager.removeListener(EntityType.ALERT_SOURCE, this);
		changeManager.removeListener(EntityType.ALERTSRC_ROUTE_TO_GROUP_RULES, this);
	}

	@Override
	public void afterCommit() {
		CacheChangeSet changeSet = changeSetTls.get();
		if (!changeSet.isEmpty()) {
			boolean successfull = true;
			// Copy-on-write update, retried until no concurrent update interferes
			do {
				// Each attempt copies the current map; if another thread's commit swapped in a
				// newer one meanwhile, compareAndSet fails and the changes are reapplied on top of
				// it instead of overwriting it.
				CacheState oldCacheState = cacheStateRef.get();
				Map<Long, RouteToGroupRules> alertSrcToGrpRules = new HashMap<>(oldCacheState.alertSrcToGrpRules);

				for (Map.Entry<Long, RouteToGroupRules> entry : changeSet.changed.entrySet()) {
					long alertSourceId = entry.getKey();
					RouteToGroupRules rules = entry.getValue();
					alertSrcToGrpRules.put(alertSourceId, rules);
					logger.trace("RouteToGrpRule cache - changed: {}", alertSourceId);
				}

				for (long alertSourceId : changeSet.deleted) {
					alertSrcToGrpRules.remove(alertSourceId);
					logger.trace("RouteToGrpRule cache - deleted: {}", alertSourceId);
				}

				successfull = cacheStateRef.compareAndSet(oldCacheState, new CacheState(alertSrcToGrpRules));
			} while (!successfull);
		}
	}

	@Override
	public void afterCompletion(int status) {
		// Runs on commit and on rollback alike, so changes from a rolled-back transaction never
		// reach the cache.
		changeSetTls.remove();
	}

	@Override
	public long determineGroup(long alertSourceId, ParsedMessageResult pmr) {
		// An unknown source id yields 0. DEFAULT_HIDDEN_ALERTSOURCE_ID has no rules, so it always
		// yields DEFAULT_HIDDEN_GROUP_ID.
		RouteToGroupRules asToGroup = cacheStateRef.get().alertSrcToGrpRules.get(alertSourceId);
		if (asToGroup == null) {
			return 0;
		}
		// The first matching rule wins, in the stored list order, and later rules are not checked.
		// If none matches, the source's default group is returned.
		for (RouteToGroupRule rule : asToGroup.getRules()) {
			if (EvaluationHelpers.doesMatch(Arrays.asList(rule.getMatchingRule()), pmr)) {
				return rule.getGroupId();
			}
		}
		return asToGroup.getDefaultGroupId();
	}
}
