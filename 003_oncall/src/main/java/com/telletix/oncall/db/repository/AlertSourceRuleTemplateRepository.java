/*
 * Persists AlertSourceRuleTemplate entities whose ids are UUIDs rather than Longs, so lookups,
 * existence checks and deletes by id all take a UUID, while QueryDSL predicates cover filtered
 * searches.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.AlertSourceRuleTemplate;
import com.telletix.oncall.db.entity.AlertSourceTemplate;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface AlertSourceRuleTemplateRepository
    extends JpaRepository<AlertSourceRuleTemplate, UUID>, QueryDslPredicateExecutor<AlertSourceRuleTemplate> {}
