/*
 * Spring Data repository for SummaryAlertByGroup entities keyed by Long, offering CRUD, paging,
 * sorting and QueryDSL predicate filtering with no custom methods.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.SummaryAlertByGroup;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface SummaryAlertByGroupRepository
        extends JpaRepository<SummaryAlertByGroup, Long>, QueryDslPredicateExecutor<SummaryAlertByGroup> {

}
