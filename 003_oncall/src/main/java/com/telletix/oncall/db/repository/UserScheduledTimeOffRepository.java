/*
 * Repository for UserScheduledTimeOff entities by Long id, with QueryDSL predicates and one
 * derived query.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserScheduledTimeOff;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface UserScheduledTimeOffRepository
        extends JpaRepository<UserScheduledTimeOff, Long>, QueryDslPredicateExecutor<UserScheduledTimeOff> {
  /**
   * Matches on the user association and returns an empty list, not null, when that user has no
   * time off recorded.
   */
  List<UserScheduledTimeOff> findByUser(User user);
}
