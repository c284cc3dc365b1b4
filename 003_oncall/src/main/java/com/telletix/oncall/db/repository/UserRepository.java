/*
 * Spring Data repository for User entities keyed by Long, with QueryDSL predicates for filtered
 * queries.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.User;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface UserRepository
        extends JpaRepository<User, Long>, QueryDslPredicateExecutor<User> {
    /**
     * Derived query on the name property, which returns null if no user matches and throws when
     * more than one does.
     */
    User findByName(String name);
}
