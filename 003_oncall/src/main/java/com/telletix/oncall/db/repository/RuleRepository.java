/*
 * CRUD, paging and QueryDSL predicate queries over Rule entities keyed by Long, all supplied by
 * Spring Data.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.Rule;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface RuleRepository
        extends JpaRepository<Rule, Long>, QueryDslPredicateExecutor<Rule> {

}
