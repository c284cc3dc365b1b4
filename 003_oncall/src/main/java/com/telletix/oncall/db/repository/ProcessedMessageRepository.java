/*
 * Repository for ProcessedMessage entities by Long id, with QueryDSL predicates available for
 * existence checks, counts and filtered lookups.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.ProcessedMessage;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface ProcessedMessageRepository
    extends JpaRepository<ProcessedMessage, Long>, QueryDslPredicateExecutor<ProcessedMessage> {}
