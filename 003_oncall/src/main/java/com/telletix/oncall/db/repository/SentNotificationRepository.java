/*
 * Records and reads SentNotification entities by Long id, and QueryDSL predicates let callers
 * filter them without adding derived query methods.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.SentNotification;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface SentNotificationRepository extends JpaRepository<SentNotification, Long>, QueryDslPredicateExecutor<SentNotification> {

}
