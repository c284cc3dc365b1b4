/*
 * Repository for SummaryUserAvgTimeClosed entities with Long ids, giving the inherited JPA
 * operations plus QueryDSL predicates for filtering, counting and paging the results.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.SummaryUserAvgTimeClosed;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface SummaryUserAvgTimeClosedRepository
        extends JpaRepository<SummaryUserAvgTimeClosed, Long>, QueryDslPredicateExecutor<SummaryUserAvgTimeClosed> {

}
