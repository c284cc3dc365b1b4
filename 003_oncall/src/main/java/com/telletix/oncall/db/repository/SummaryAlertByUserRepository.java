/*
 * Reads and writes SummaryAlertByUser entities by Long id, and predicate-based selection comes
 * from the inherited QueryDSL executor.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.SummaryAlertByUser;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface SummaryAlertByUserRepository
        extends JpaRepository<SummaryAlertByUser, Long>, QueryDslPredicateExecutor<SummaryAlertByUser> {

}
