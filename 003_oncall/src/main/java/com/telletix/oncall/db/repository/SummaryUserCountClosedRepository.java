/*
 * Spring Data repository over SummaryUserCountClosed entities keyed by Long, with CRUD, paging and
 * QueryDSL predicate queries all inherited.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.SummaryUserCountClosed;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface SummaryUserCountClosedRepository
        extends JpaRepository<SummaryUserCountClosed, Long>, QueryDslPredicateExecutor<SummaryUserCountClosed> {

}
