/*
 * Repository for UserNotificationPref entities with Long ids, with a name in the plural form,
 * offering inherited CRUD, paging and QueryDSL predicate queries.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.UserNotificationPref;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface UserNotificationPrefsRepository
        extends JpaRepository<UserNotificationPref, Long>, QueryDslPredicateExecutor<UserNotificationPref> {

}
