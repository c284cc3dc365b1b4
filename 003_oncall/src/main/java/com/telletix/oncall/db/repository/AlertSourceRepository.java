/*
 * Stores and loads AlertSource entities by Long id, and lets callers filter them with QueryDSL
 * predicates through the inherited findAll overloads.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.AlertSource;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface AlertSourceRepository extends JpaRepository<AlertSource, Long>, QueryDslPredicateExecutor<AlertSource> {

}
