/*
 * CRUD, paging and QueryDSL predicate queries for SummaryAlert entities keyed by Long, all
 * generated by Spring Data.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.SummaryAlert;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface SummaryAlertRepository
        extends JpaRepository<SummaryAlert, Long>, QueryDslPredicateExecutor<SummaryAlert> {

}
