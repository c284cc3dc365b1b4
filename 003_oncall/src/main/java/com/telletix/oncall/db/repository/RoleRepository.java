/*
 * Spring Data repository for Role entities keyed by Long, with QueryDSL predicate support.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.Role;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface RoleRepository
        extends JpaRepository<Role, Long>, QueryDslPredicateExecutor<Role> {
    /**
     * Spring Data derives a query on the name property, which returns null when no role matches
     * and throws if several do.
     */
    Role findByName(String name);
}
