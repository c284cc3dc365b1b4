/*
 * Spring Data builds this interface at runtime, giving CRUD, paging, sorting and QueryDSL
 * predicate lookups over AlertHistory entities keyed by Long.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.AlertHistory;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface AlertHistoryRepository
        extends JpaRepository<AlertHistory, Long>, QueryDslPredicateExecutor<AlertHistory> {

}
