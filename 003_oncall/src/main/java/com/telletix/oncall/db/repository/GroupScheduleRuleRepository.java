/*
 * Saves, deletes and finds GroupScheduleRule entities by Long id, and its QueryDSL support lets
 * callers combine conditions in one typed predicate.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.GroupScheduleRule;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface GroupScheduleRuleRepository
        extends JpaRepository<GroupScheduleRule, Long>, QueryDslPredicateExecutor<GroupScheduleRule> {

}
