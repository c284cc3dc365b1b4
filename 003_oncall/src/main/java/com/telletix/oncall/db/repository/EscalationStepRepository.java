/*
 * Loads and saves EscalationStep entities by Long id, and callers that need a filtered set pass a
 * QueryDSL predicate to the inherited findAll overloads.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.EscalationStep;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface EscalationStepRepository
        extends JpaRepository<EscalationStep, Long>, QueryDslPredicateExecutor<EscalationStep> {

}
