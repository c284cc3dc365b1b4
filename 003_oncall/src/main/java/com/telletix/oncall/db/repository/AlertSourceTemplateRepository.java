/*
 * Repository for AlertSourceTemplate entities keyed by UUID, so id-based reads and deletes take a
 * UUID, and QueryDSL predicates handle any other filtering.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.AlertSourceTemplate;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface AlertSourceTemplateRepository
    extends JpaRepository<AlertSourceTemplate, UUID>, QueryDslPredicateExecutor<AlertSourceTemplate> {}
