/*
 * Spring Data repository for EscalationPolicy entities with Long ids, offering CRUD, paging,
 * sorting and QueryDSL predicate queries with no hand-written methods.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.EscalationPolicy;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface EscalationPolicyRepository
        extends JpaRepository<EscalationPolicy, Long>, QueryDslPredicateExecutor<EscalationPolicy> {

}
