/*
 * Persists OrionSyncEvent entities with Long ids, and reads them either by id, page and sort, or
 * by a QueryDSL predicate.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.OrionSyncEvent;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface OrionSyncEventRepository
        extends JpaRepository<OrionSyncEvent, Long>, QueryDslPredicateExecutor<OrionSyncEvent> {

}
