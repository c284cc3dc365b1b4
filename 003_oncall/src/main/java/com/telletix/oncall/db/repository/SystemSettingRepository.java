/*
 * SystemSetting entities are keyed by a String rather than a Long, so id lookups, existence checks
 * and deletes take that string key, and QueryDSL predicates are also available.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.SystemSetting;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface SystemSettingRepository
        extends JpaRepository<SystemSetting, String>, QueryDslPredicateExecutor<SystemSetting> {

}
