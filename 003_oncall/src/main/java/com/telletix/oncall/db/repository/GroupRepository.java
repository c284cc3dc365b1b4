/*
 * CRUD, paging and QueryDSL predicate queries over Group entities keyed by Long, with every method
 * inherited from Spring Data.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.Group;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface GroupRepository
        extends JpaRepository<Group, Long>, QueryDslPredicateExecutor<Group> {

}
