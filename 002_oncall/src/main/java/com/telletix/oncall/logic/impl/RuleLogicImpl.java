/*
 * Stores and edits the rules of each alert source. Each rule is a Rule entity joined to its source
 * by an AlertSourceToRule link row. There are ordered matching rules, one capture rule per capture
 * type, and ordered route-to-group rules plus a default group on the source. The list setters
 * reconcile by position: they overwrite data for the shared prefix, create and link rules for a
 * longer tail, delete links and rules for a shorter one, and then publish a change through
 * EntityChangeManager. The test methods evaluate stored rules against a ParsedMessageResult and
 * append localized results, while export and import copy rule data to and from XML export beans.
 */
package com.telletix.oncall.logic.impl;

import com.telletix.oncall.common.Pair;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertSourceToRule;
import com.telletix.oncall.db.entity.AlertSourceToRulePk;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.Rule;
import com.telletix.oncall.db.entity.RuleType;
import com.telletix.oncall.db.entity.xml.CaptureExportRule;
import com.telletix.oncall.db.entity.xml.CaptureRule;
import com.telletix.oncall.db.entity.xml.MatchingExportRule;
import com.telletix.oncall.db.entity.xml.MatchingRule;
import com.telletix.oncall.db.entity.xml.RouteToGroupExportRule;
import com.telletix.oncall.db.entity.xml.RouteToGroupExportRules;
import com.telletix.oncall.db.entity.xml.RuleContainerBase;
import com.telletix.oncall.db.entity.xml.RuleData;
import com.telletix.oncall.db.entity.xml.RuleDataList;
import com.telletix.oncall.db.entity.xml.RulesImportExport;
import com.telletix.oncall.db.repository.AlertSourceToRuleRepository;
import com.telletix.oncall.db.repository.RuleRepository;
import com.telletix.oncall.logic.AlertSourceLogic;
import com.telletix.oncall.logic.EvaluationHelpers;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.RuleLogic;
import com.telletix.oncall.logic.entities.RouteToGroupRule;
import com.telletix.oncall.logic.entities.RouteToGroupRules;
import com.telletix.oncall.logic.entities.RuleTestResult;
import com.telletix.oncall.logic.system.EntityChangeManager;
import com.telletix.oncall.logic.system.EntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class RuleLogicImpl implements RuleLogic {

	private static final Logger logger = LoggerFactory.getLogger(RuleLogicImpl.class);

	@Autowired
	private MessageSource msgSrc;

	@Autowired
	private EntityChangeManager changeManager;

	@Autowired
	private AlertSourceLogic alertSourceLogic;

	@Autowired
	private RuleRepository ruleRepo;

	@Autowired
	private AlertSourceToRuleRepository alertSrcToRuleRepo;

	@Autowired
	private GroupLogic groupLogic;

	/**
	 * JPA entity manager used for the join queries; creates and deletes go through the two
	 * repositories instead.
	 */
	@PersistenceContext
	private EntityManager em;

	/**
	 * @see com.telletix.oncall.logic.RuleLogic#getMatchingRules(long)
	 */
	@Override
	@Transactional(readOnly = true)
	public List<RuleData> getMatchingRules (long alertSourceId) throws LogicException {
		// An unknown source ID throws ENTITY_NOT_FOUND here, so a missing source is never reported
		// as an empty rule list.
		AlertSource alertSource = alertSourceLogic.getAlertSource(alertSourceId);
		if (alertSource == null) {
			throw new LogicException("AlertSource with ID=" + alertSourceId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, AlertSource.class.getSimpleName(), alertSourceId);
		}

		// Joins link rows to their Rule and keeps only SourceMatching rules of this source,
		// ordered by the link's order column. It selects x, so the result is Rule entities and
		// list position equals evaluation position.
		Query q = em.createQuery("select x from AlertSourceToRule y INNER JOIN y.pk.rule x where "
				+ "y.pk.alertSource=:as and x.type=:type order by y.order");
		@SuppressWarnings("unchecked")
		List<Rule> ruleList = q.setParameter("as", alertSource).setParameter("type", RuleType.SourceMatching)
				.getResultList();

		List<RuleData> result = new ArrayList<RuleData>(ruleList.size());

		for (Rule rule : ruleList) {
			// Each rule contributes its stored data object; with no linked rules the result is an
			// empty list.
			result.add(rule.getData());
		}

		return result;

	}

	/**
	 * @see com.telletix.oncall.logic.RuleLogic#setMatchingRules(long,
	 *      java.util.List)
	 */
	@Override
	@Transactional
	public void setMatchingRules (long alertSourceId, List<RuleData> rules) throws LogicException {

		// All input is checked before the source is loaded, so a bad list fails without touching
		// the database.
		if (rules == null) {
			throw new IllegalArgumentException("rules is null");
		}

		for (RuleData ruleData : rules) {
			// Each entry must be a RuleContainerBase or a MatchingRule; a null entry fails both
			// instanceof tests and is rejected with "null" in the message.
			if (!(ruleData instanceof RuleContainerBase) && !(ruleData instanceof MatchingRule)) {
				throw new IllegalArgumentException("Invalid rule class: "
						+ (ruleData == null ? "null" : ruleData.getClass().getName()));
			}
		}

		AlertSource alertSource = alertSourceLogic.getAlertSource(alertSourceId);
		if (alertSource == null) {
			throw new LogicException("AlertSource with ID=" + alertSourceId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, AlertSource.class.getSimpleName(), alertSourceId);
		}

		// Same ordered query as getMatchingRules; the order matters because the reconciliation
		// below pairs stored and new rules by index.
		Query q = em.createQuery("select x from AlertSourceToRule y INNER JOIN y.pk.rule x where "
				+ "y.pk.alertSource=:as and x.type=:type order by y.order");
		@SuppressWarnings("unchecked")
		List<Rule> ruleList = q.setParameter("as", alertSource).setParameter("type", RuleType.SourceMatching)
				.getResultList();

		int oldRuleCount = ruleList.size();
		int newRuleCount = rules.size();

		// update rules 
		int remainingPart = Math.min(oldRuleCount, newRuleCount);
		// Example: with 3 stored and 5 new rules, indices 0 to 2 get new data in place and indices
		// 3 and 4 are created with order 4 and 5. With 5 stored and 2 new, indices 0 and 1 are
		// overwritten and 2 to 4 are deleted. Existing link rows keep their stored order values.
		for (int i = 0; i < remainingPart; i++) {
			Rule rule = ruleList.get(i);
			RuleData data = rules.get(i);
			// The rule was loaded inside this transaction, so it is managed and the changed data
			// is written at flush or commit without an explicit save.
			rule.setData(data);
		}

		if (oldRuleCount < newRuleCount) {
			// old list is shorter -> add more items
			for (int i = oldRuleCount; i < newRuleCount; i++) {
				RuleData data = rules.get(i);
				Rule rule = new Rule();
				rule.setType(RuleType.SourceMatching);
				rule.setData(data);
				// The instance returned by saveAndFlush is the persisted one with its ID, and that
				// instance is what the link row must reference.
				rule = ruleRepo.saveAndFlush(rule);
				// Matching rules carry no group, hence null; order is one-based, so index i
				// becomes i + 1.
				AlertSourceToRule asToRule = new AlertSourceToRule(alertSource, rule, null, i + 1);
				alertSrcToRuleRepo.saveAndFlush(asToRule);
			}
		} else if (oldRuleCount > newRuleCount) {
			// new list is shorter -> remove excess items

			for (int i = newRuleCount; i < oldRuleCount; i++) {
				Rule rule = ruleList.get(i);
				AlertSourceToRulePk pk = new AlertSourceToRulePk(alertSource, rule);
				// The link is removed by its composite key (source, rule) before the rule is
				// deleted, so the rule is no longer referenced when it goes.
				alertSrcToRuleRepo.delete(pk);
				ruleRepo.delete(rule);
			}
		}

		// The event carries the source ID and the caller's list exactly as passed in.
		changeManager.entityUpdated(EntityType.ALERTSRC_MATCHING_RULES, new Pair<Long, Object>(alertSourceId, rules));
	}

	/**
	 * @see com.telletix.oncall.logic.RuleLogic#getCaptureRule(long,
	 *      com.telletix.oncall.db.entity.RuleType)
	 */
	@Override
	@Transactional(readOnly = true)
	public CaptureRule getCaptureRule (long alertSourceId, RuleType ruleType) throws LogicException {

		// Only the three capture types are accepted; any other value, null included, is rejected
		// before the database is touched.
		if (ruleType != RuleType.CaptureObject && ruleType != RuleType.CaptureMessage
				&& ruleType != RuleType.CaptureSeverity) {
			throw new IllegalArgumentException("Invalid ruleType: " + ruleType);
		}

		AlertSource alertSource = alertSourceLogic.getAlertSource(alertSourceId);
		if (alertSource == null) {
			throw new LogicException("AlertSource with ID=" + alertSourceId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, AlertSource.class.getSimpleName(), alertSourceId);
		}

		// No order by is used because one capture rule per type and source is expected.
		Query q = em.createQuery("select x from AlertSourceToRule y INNER JOIN y.pk.rule x where "
				+ "y.pk.alertSource=:as and x.type=:type");
		@SuppressWarnings("unchecked")
		List<Rule> ruleList = q.setParameter("as", alertSource).setParameter("type", ruleType).getResultList();

		if (ruleList.isEmpty()) {
			return null;
		} else {
			// When there are duplicates, only a warning is logged and the first returned row is
			// used; without ordering, which row comes first is left to the database.
			if (ruleList.size() > 1) {
				logger.warn("Internal: There is more than one capture rule ({}) for alertSource {}", ruleType,
						alertSourceId);
			}

			RuleData ruleData = ruleList.get(0).getData();
			// Null or non-capture data is logged and returned as null, the same result the caller
			// gets when no rule exists.
			if (!(ruleData instanceof CaptureRule)) {
				logger.warn("Internal: invalid rule data class: "
						+ (ruleData == null ? "null" : ruleData.getClass().getName()));
				return null;
			}

			return (CaptureRule) ruleData;
		}

	}

	/**
	 * @see com.telletix.oncall.logic.RuleLogic#setCaptureRule(long,
	 *      com.telletix.oncall.db.entity.RuleType,
	 *      com.telletix.oncall.db.entity.xml.CaptureRule)
	 */
	@Override
	@Transactional
	public void setCaptureRule (long alertSourceId, RuleType ruleType, CaptureRule captureRule) throws LogicException {

		if (ruleType != RuleType.CaptureObject && ruleType != RuleType.CaptureMessage
				&& ruleType != RuleType.CaptureSeverity) {
			throw new IllegalArgumentException("Invalid ruleType: " + ruleType);
		}

		if (captureRule == null) {
			throw new IllegalArgumentException("rule is null");
		}

		// A capture rule must name the message part it reads from.
		if (captureRule.getMessagePart() == null) {
			throw new IllegalArgumentException("rule.messagePart is null");
		}

		AlertSource alertSource = alertSourceLogic.getAlertSource(alertSourceId);
		if (alertSource == null) {
			throw new LogicException("AlertSource with ID=" + alertSourceId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, AlertSource.class.getSimpleName(), alertSourceId);
		}

		Query q = em.createQuery("select x from AlertSourceToRule y INNER JOIN y.pk.rule x where "
				+ "y.pk.alertSource=:as and x.type=:type");
		@SuppressWarnings("unchecked")
		List<Rule> ruleList = q.setParameter("as", alertSource).setParameter("type", ruleType).getResultList();

		// With no stored rule, a new one is created and linked with order 1 and no group.
		// Otherwise only the first matching row gets the new data, and any further duplicates are
		// left as they are.
		if (ruleList.isEmpty()) {
			// add new rule
			Rule rule = new Rule();
			rule.setType(ruleType);
			rule.setData(captureRule);
			rule = ruleRepo.saveAndFlush(rule);
			AlertSourceToRule asToRule = new AlertSourceToRule(alertSource, rule, null, 1);
			alertSrcToRuleRepo.saveAndFlush(asToRule);
		} else {
			Rule rule = ruleList.get(0);
			rule.setData(captureRule);
			rule = ruleRepo.saveAndFlush(rule); // TODO: check if the flush is
												// needed
		}

		// Maps the capture type to the change event type; the default branch cannot be reached
		// after the check at the top.
		EntityType changeManagerEntityType = null;
		switch (ruleType) {
		case CaptureObject:
			changeManagerEntityType = EntityType.ALERTSRC_CAPTURE_OBJ_RULE;
			break;
		case CaptureMessage:
			changeManagerEntityType = EntityType.ALERTSRC_CAPTURE_MSG_RULE;
			break;
		case CaptureSeverity:
			changeManagerEntityType = EntityType.ALERTSRC_CAPTURE_SEVERITY_RULE;
			break;
		default: {
			throw new IllegalStateException("Internal error: invalid ruleType: " + ruleType);
		}

		}

		// Publishes the source ID together with the capture rule as passed in.
		changeManager.entityUpdated(changeManagerEntityType, new Pair<Long, Object>(alertSourceId, captureRule));

	}

	@Override
	@Transactional(readOnly = true)
	public RouteToGroupRules getRouteToGroupRules (long alertSourceId) throws LogicException {

		AlertSource alertSource = alertSourceLogic.getAlertSource(alertSourceId);
		if (alertSource == null) {
			throw new LogicException("AlertSource with ID=" + alertSourceId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, AlertSource.class.getSimpleName(), alertSourceId);
		}

		// Selects the link rows (y) rather than the rules, because group and order live on the
		// link.
		Query q = em.createQuery("select y from AlertSourceToRule y INNER JOIN y.pk.rule x where "
				+ "y.pk.alertSource=:as and x.type=:type order by y.order");
		@SuppressWarnings("unchecked")
		List<AlertSourceToRule> ruleList = q.setParameter("as", alertSource)
				.setParameter("type", RuleType.RouteSourceToGroup).getResultList();

		List<RouteToGroupRule> rulesResult = new ArrayList<RouteToGroupRule>(ruleList.size());

		for (AlertSourceToRule asToGroup : ruleList) {
			// Each result entry is built from one link row, keeping the link order.
			rulesResult.add(new RouteToGroupRule(asToGroup));
		}

		RouteToGroupRules result = new RouteToGroupRules();
		result.setRules(rulesResult);
		// The default group comes from the alert source itself, not from any rule row.
		result.setDefaultGroupId(alertSource.getDefaultGroupId());

		return result;
	}

	/**
	 * rollbackFor includes LogicException, so a group that is not found partway through the loops
	 * also rolls back the default group change and any rows already updated, created or deleted.
	 */
	@Override
	@Transactional(rollbackFor = LogicException.class)
	public void setRouteToGroupRules (long alertSourceId, RouteToGroupRules rulesData) throws LogicException {

		if (rulesData == null) {
			throw new IllegalArgumentException("rulesData is null");
		}

		List<RouteToGroupRule> rules = rulesData.getRules();

		if (rules == null) {
			throw new IllegalArgumentException("rules is null");
		}

		// Null entries and matching rules that are neither RuleContainerBase nor MatchingRule are
		// rejected before any database work.
		for (RouteToGroupRule rule : rules) {
			if (rule == null) {
				throw new IllegalArgumentException("rules contains null");
			}

			RuleData matchingRule = rule.getMatchingRule();

			if (!(matchingRule instanceof RuleContainerBase) && !(matchingRule instanceof MatchingRule)) {
				throw new IllegalArgumentException("Invalid rule class: "
						+ (matchingRule == null ? "null" : matchingRule.getClass().getName()));
			}
		}

		AlertSource alertSource = alertSourceLogic.getAlertSource(alertSourceId);
		if (alertSource == null) {
			throw new LogicException("AlertSource with ID=" + alertSourceId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, AlertSource.class.getSimpleName(), alertSourceId);
		}

		long newDefaultGroupId = rulesData.getDefaultGroupId();
		Group defaultGroup = null;

		// A group ID of 0 means no default group and clears it to null; a non-zero ID must resolve
		// to an existing group or the call fails.
		if (newDefaultGroupId != 0) {
			defaultGroup = groupLogic.getGroup(newDefaultGroupId);
			if (defaultGroup == null) {
				throw new LogicException("Group with ID=" + newDefaultGroupId + " not found.",
						LogicExceptionCause.ENTITY_NOT_FOUND, Group.class.getSimpleName(), newDefaultGroupId);
			}
		}

		// Set on the loaded source before the rules are reconciled; the rollback rule above undoes
		// it if a later lookup fails.
		alertSource.setDefaultGroup(defaultGroup);

		Query q = em.createQuery("select y from AlertSourceToRule y INNER JOIN y.pk.rule x where "
				+ "y.pk.alertSource=:as and x.type=:type order by y.order");
		@SuppressWarnings("unchecked")
		List<AlertSourceToRule> ruleList = q.setParameter("as", alertSource)
				.setParameter("type", RuleType.RouteSourceToGroup).getResultList();

		int oldRuleCount = ruleList.size();
		int newRuleCount = rules.size();

		// update rules 
		int remainingPart = Math.min(oldRuleCount, newRuleCount);
		// Same positional reconciliation as setMatchingRules. In addition, every kept link gets
		// its order rewritten to i + 1 and its group replaced. A group ID of 0 stores a null
		// group.
		for (int i = 0; i < remainingPart; i++) {
			AlertSourceToRule asToGroup = ruleList.get(i);
			Rule rule = asToGroup.getRule();

			RouteToGroupRule newRuleInfo = rules.get(i);
			RuleData matchingRule = newRuleInfo.getMatchingRule();
			long groupId = newRuleInfo.getGroupId();
			Group group = null;
			if (groupId != 0) {
				group = groupLogic.getGroup(groupId);
				if (group == null) {
					throw new LogicException("Group with ID=" + groupId + " not found.",
							LogicExceptionCause.ENTITY_NOT_FOUND, Group.class.getSimpleName(), groupId);
				}
			}

			rule.setData(matchingRule);
			asToGroup.setOrder(i + 1);
			asToGroup.setGroup(group);
		}

		// Extra entries are created as RouteSourceToGroup rules, and each link carries the
		// resolved group and a one-based order.
		if (oldRuleCount < newRuleCount) {
			// old list is shorter -> add more items
			for (int i = oldRuleCount; i < newRuleCount; i++) {
				RouteToGroupRule newRuleInfo = rules.get(i);
				RuleData matchingRule = newRuleInfo.getMatchingRule();
				long groupId = newRuleInfo.getGroupId();
				Group group = null;
				if (groupId != 0) {
					group = groupLogic.getGroup(groupId);
					if (group == null) {
						throw new LogicException("Group with ID=" + groupId + " not found.",
								LogicExceptionCause.ENTITY_NOT_FOUND, Group.class.getSimpleName(), groupId);
					}
				}

				Rule rule = new Rule();
				rule.setType(RuleType.RouteSourceToGroup);
				rule.setData(matchingRule);
				rule = ruleRepo.saveAndFlush(rule);
				AlertSourceToRule asToGroup = new AlertSourceToRule(alertSource, rule, group, i + 1);
				alertSrcToRuleRepo.saveAndFlush(asToGroup);
			}
		} else if (oldRuleCount > newRuleCount) {
			// new list is shorter -> remove excess items

			for (int i = newRuleCount; i < oldRuleCount; i++) {
				AlertSourceToRule asToGroup = ruleList.get(i);
				Rule rule = asToGroup.getRule();
				AlertSourceToRulePk pk = new AlertSourceToRulePk(alertSource, rule);
				// As with matching rules, the link is deleted before the rule it references.
				alertSrcToRuleRepo.delete(pk);
				ruleRepo.delete(rule);
			}
		}

		changeManager.entityUpdated(EntityType.ALERTSRC_ROUTE_TO_GROUP_RULES, new Pair<Long, Object>(alertSourceId,
				rulesData));
	}

	@Override
	public void testMatchingRules (List<RuleTestResult> list, long alertSourceId, ParsedMessageResult pmr)
			throws LogicException {

		// Messages are resolved in the locale of the current request context.
		Locale locale = LocaleContextHolder.getLocale();

		RuleTestResult r = new RuleTestResult();
		// All stored matching rules are evaluated together in one doesMatch call. A missing source
		// throws before anything is added to the list.
		boolean success = EvaluationHelpers.doesMatch(getMatchingRules(alertSourceId), pmr);

		if (success) {
			r.setMessage(msgSrc.getMessage("rule_test_match_success", null, locale));
			r.setResult("success");
		}
		else {
			r.setMessage(msgSrc.getMessage("rule_test_match_fail", null, locale));
			r.setResult("failed");
		}
		// Adds exactly one entry, either "success" or "failed".
		list.add(r);
	}

	/**
	 * Adds three entries in a fixed order: message, object, severity. Each successful capture is
	 * written into pmr, so call this before testRoutingRules when routing should see the captured
	 * values.
	 */
	@Override
	public void testCaptureRules (List<RuleTestResult> list, long alertSourceID, ParsedMessageResult pmr)
			throws LogicException {
		RuleTestResult r;
		CaptureRule cr;
		String s;
		Locale locale = LocaleContextHolder.getLocale();

		// message
		cr = getCaptureRule(alertSourceID, RuleType.CaptureMessage);
		r = new RuleTestResult();
		// Every capture reads pmr.getInboundMessage(), so writing the captured message into pmr
		// does not change what the object and severity captures read.
		s = EvaluationHelpers.capture(cr, pmr.getInboundMessage());
		// hasText treats a null, empty or whitespace-only capture as failure, and in that case pmr
		// is left unchanged.
		if (StringUtils.hasText(s)) {
			r.setMessage(msgSrc.getMessage("rule_test_capture_message_success", null, locale));
			r.setResult("success");
			r.setDetail(s);
			pmr.setMessage(s); // remember captured message to e.g. test routing
								// rules
		}
		else {
			r.setMessage(msgSrc.getMessage("rule_test_capture_message_fail", null, locale));
			r.setResult("failed");
		}
		list.add(r);

		// object
		cr = getCaptureRule(alertSourceID, RuleType.CaptureObject);
		r = new RuleTestResult();
		s = EvaluationHelpers.capture(cr, pmr.getInboundMessage());
		if (StringUtils.hasText(s)) {
			r.setMessage(msgSrc.getMessage("rule_test_capture_object_success", null, locale));
			r.setResult("success");
			r.setDetail(s);
			pmr.setObject(s); // remember captured object to e.g. test routing
								// rules
		}
		else {
			r.setMessage(msgSrc.getMessage("rule_test_capture_object_fail", null, locale));
			r.setResult("failed");
		}
		list.add(r);

		// severity
		cr = getCaptureRule(alertSourceID, RuleType.CaptureSeverity);
		r = new RuleTestResult();
		s = EvaluationHelpers.capture(cr, pmr.getInboundMessage());
		if (StringUtils.hasText(s)) {
			r.setMessage(msgSrc.getMessage("rule_test_capture_severity_success", null, locale));
			r.setResult("success");
			r.setDetail(s);
			pmr.setAlertSeverity(s); // remember captured severity to e.g. test
										// routing rules
		}
		else {
			r.setMessage(msgSrc.getMessage("rule_test_capture_severity_fail", null, locale));
			r.setResult("failed");
		}
		list.add(r);

	}

	@Override
	public void testRoutingRules (List<RuleTestResult> list, long alertSourceID, ParsedMessageResult pmr)
			throws LogicException {
		RuleTestResult r;
		Locale locale = LocaleContextHolder.getLocale();

		// route to group
		r = new RuleTestResult();

		// Rules are tried in stored order, and the first rule whose own matching rule matches
		// decides the group.
		RouteToGroupRules grpRules = getRouteToGroupRules(alertSourceID);
		Group group = null;
		boolean matched = false;
		r = new RuleTestResult();
		for (RouteToGroupRule rule : grpRules.getRules()) {
			// doesMatch takes a list, so the single rule is wrapped in a one-element list.
			if (!EvaluationHelpers.doesMatch(
					Arrays.asList(new RuleData[] { rule.getMatchingRule() }), pmr)) {
				continue;
			}
			group = groupLogic.getGroup(rule.getGroupId());
			matched = true;
			// A matched rule whose group lookup returns null gets the trash message but still
			// counts as success.
			if (group != null) {
				r.setMessage(msgSrc.getMessage("rule_test_route_group_success", null, locale));
			}
			else {
				r.setMessage(msgSrc.getMessage("rule_test_route_group_trash_success", null, locale));
			}
			r.setResult("success");
			break;
		}
		// With no match, the default group is used and the result is "warning"; again a null group
		// selects the trash message.
		if (!matched) {
			group = groupLogic.getGroup(grpRules.getDefaultGroupId());
			if (group != null) {
				r.setMessage(msgSrc.getMessage("rule_test_route_group_fail", null, locale));
			}
			else {
				r.setMessage(msgSrc.getMessage("rule_test_route_group_trash_fail", null, locale));
			}
			r.setResult("warning");
		}
		// The detail is the group name only when a group was found.
		if (group != null) {
			r.setDetail(group.getName());
		}
		list.add(r);
	}

	@Override
	public RulesImportExport exportRules (long alertSourceID, String friendlyName) throws LogicException {

		RulesImportExport rules = new RulesImportExport();

		// Each export gets a fresh random GUID and the current date, so two exports of the same
		// rules differ in these fields.
		rules.setGuid(UUID.randomUUID().toString());
		rules.setDateCreated(new Date());
		rules.setFriendlyName(friendlyName);
		RuleDataList matchRules = new RuleDataList();
		// Only MatchingRule entries are exported; RuleContainerBase entries are skipped by
		// exportMatchingRules.
		exportMatchingRules(getMatchingRules(alertSourceID), matchRules.getRule());
		rules.setMatchRules(matchRules);
		rules.setCaptureMessageRule(exportCaptureRule(getCaptureRule(alertSourceID, RuleType.CaptureMessage)));
		rules.setCaptureObjectRule(exportCaptureRule(getCaptureRule(alertSourceID, RuleType.CaptureObject)));
		rules.setCaptureSeverityRule(exportCaptureRule(getCaptureRule(alertSourceID, RuleType.CaptureSeverity)));
		// Capture rules that do not exist export as null.
		rules.setRouteToGroupRules(exportRouteToGroupRules(getRouteToGroupRules(alertSourceID)));
		return rules;

	}

	@Override
	@Transactional
	public void importRules (long alertSourceId, RulesImportExport rules) throws LogicException {

		CaptureExportRule c;

		c = rules.getCaptureMessageRule();
		// A capture rule absent from the import leaves the stored rule of that type untouched.
		if (c != null) {
			setCaptureRule(alertSourceId, RuleType.CaptureMessage, importCaptureRule(c));
		}

		c = rules.getCaptureObjectRule();
		if (c != null) {
			setCaptureRule(alertSourceId, RuleType.CaptureObject, importCaptureRule(c));
		}

		c = rules.getCaptureSeverityRule();
		if (c != null) {
			setCaptureRule(alertSourceId, RuleType.CaptureSeverity, importCaptureRule(c));
		}

		// Matching and routing rules are always replaced, so an empty imported list deletes every
		// stored rule of that kind.
		setMatchingRules(alertSourceId, importMatchingRules(rules.getMatchRules()));

		setRouteToGroupRules(alertSourceId, importRouteToGroupRules(rules.getRouteToGroupRules()));
	}

	private RouteToGroupExportRules exportRouteToGroupRules (RouteToGroupRules in) {
		// Returns null for null input.
		if (in == null) return null;
		RouteToGroupExportRules out = new RouteToGroupExportRules();
		List<RouteToGroupExportRule> l = out.getRule();
		out.setDefaultGroupId(in.getDefaultGroupId());
		for (RouteToGroupRule r : in.getRules()) {
			// Non-MatchingRule entries are dropped, so the exported list can be shorter than the
			// stored one and positions can shift.
			if (r.getMatchingRule() instanceof MatchingRule) {
				l.add(exportRouteToGroupRule(r));
			}
		}
		return out;
	}

	private RouteToGroupExportRule exportRouteToGroupRule (RouteToGroupRule in) {
		RouteToGroupExportRule out = new RouteToGroupExportRule();
		out.setGroupid(in.getGroupId());
		// The cast holds because the caller only passes entries whose matching rule is a
		// MatchingRule.
		MatchingRule r = (MatchingRule) in.getMatchingRule();
		out.setExpression(r.getExpression());
		out.setIgnoreCase(r.isIgnoreCase());
		out.setIgnoreWhitespace(r.isIgnoreWhitespace());
		out.setMatchType(r.getMatchType());
		out.setMessagePart(r.getMessagePart());
		out.setPropertyName(r.getPropertyName());
		return out;
	}

	/**
	 * Appends to the caller's list instead of returning a new one, keeping input order and
	 * skipping non-MatchingRule data.
	 */
	private void exportMatchingRules (List<RuleData> in, List<MatchingExportRule> out) {
		for (RuleData data : in) {
			if (data instanceof MatchingRule) {
				out.add(exportMatchingRule((MatchingRule) data));
			}
		}
	}

	private MatchingExportRule exportMatchingRule (MatchingRule in) {
		MatchingExportRule out = new MatchingExportRule();
		out.setExpression(in.getExpression());
		out.setIgnoreCase(in.isIgnoreCase());
		out.setIgnoreWhitespace(in.isIgnoreWhitespace());
		out.setMatchType(in.getMatchType());
		out.setMessagePart(in.getMessagePart());
		out.setPropertyName(in.getPropertyName());
		return out;
	}

	private CaptureExportRule exportCaptureRule (CaptureRule in) {
		if (in == null) return null;
		CaptureExportRule out = new CaptureExportRule();
		out.setMessagePart(in.getMessagePart());
		out.setStartMatch(in.getStartMatch());
		out.setStopMatch(in.getStopMatch());
		out.setStopMode(in.getStopMode());
		out.setUseAllText(in.isUseAllText());
		return out;
	}

	private RouteToGroupRules importRouteToGroupRules (RouteToGroupExportRules in) {
		RouteToGroupRules out = new RouteToGroupRules();
		// Each group ID, the default included, is passed through groupLogic.groupExists, and its
		// return value is stored in place of the exported ID.
		long grpId = groupLogic.groupExists(in.getDefaultGroupId());
		out.setDefaultGroupId(grpId);
		List<RouteToGroupRule> l = new ArrayList<RouteToGroupRule>(in.getRule().size());
		for (RouteToGroupExportRule r : in.getRule()) {
			RouteToGroupRule rtgr = new RouteToGroupRule();
			grpId = groupLogic.groupExists(r.getGroupid());
			rtgr.setGroupId(grpId);
			// Every imported routing entry becomes a new MatchingRule holding the six copied
			// fields.
			MatchingRule mRule = new MatchingRule();
			mRule.setExpression(r.getExpression());
			mRule.setIgnoreCase(r.isIgnoreCase());
			mRule.setIgnoreWhitespace(r.isIgnoreWhitespace());
			mRule.setMatchType(r.getMatchType());
			mRule.setMessagePart(r.getMessagePart());
			mRule.setPropertyName(r.getPropertyName());
			rtgr.setMatchingRule(mRule);
			l.add(rtgr);
		}
		out.setRules(l);
		return out;
	}

	private List<RuleData> importMatchingRules (RuleDataList matchRules) {
		// Builds a fresh MatchingRule for each exported entry, in the same order, for
		// setMatchingRules.
		List<RuleData> l = new ArrayList<RuleData>(matchRules.getRule().size());
		for (MatchingExportRule in : matchRules.getRule()) {
			MatchingRule out = new MatchingRule();
			out.setExpression(in.getExpression());
			out.setIgnoreCase(in.isIgnoreCase());
			out.setIgnoreWhitespace(in.isIgnoreWhitespace());
			out.setMatchType(in.getMatchType());
			out.setMessagePart(in.getMessagePart());
			out.setPropertyName(in.getPropertyName());
			l.add(out);
		}
		return l;

	}

	private CaptureRule importCaptureRule (CaptureExportRule in) {
		// Copies the five capture fields into a new CaptureRule; setCaptureRule later rejects the
		// result if the message part is null.
		CaptureRule out = new CaptureRule();
		out.setMessagePart(in.getMessagePart());
		out.setStartMatch(in.getStartMatch());
		out.setStopMatch(in.getStopMatch());
		out.setStopMode(in.getStopMode());
		out.setUseAllText(in.isUseAllText());
		return out;
	}

}
