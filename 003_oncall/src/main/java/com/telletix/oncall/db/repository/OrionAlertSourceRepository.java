/*
 * Spring Data repository for OrionAlertSource entities keyed by Long, giving inherited CRUD,
 * paging and sorting plus QueryDSL predicate-based finds and counts.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.OrionAlertSource;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface OrionAlertSourceRepository
    extends JpaRepository<OrionAlertSource, Long>, QueryDslPredicateExecutor<OrionAlertSource> {}
