/*
 * Manages AlertSourceToRule entities, whose id is the composite AlertSourceToRulePk, so id lookups
 * and deletes need a filled-in key object rather than one number, and QueryDSL covers other
 * filters.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.AlertSourceToRule;
import com.telletix.oncall.db.entity.AlertSourceToRulePk;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface AlertSourceToRuleRepository
        extends JpaRepository<AlertSourceToRule, AlertSourceToRulePk>, QueryDslPredicateExecutor<AlertSourceToRule> {

}
