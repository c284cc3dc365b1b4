/*
 * Stores and finds UserContactInfo entities by Long id, and QueryDSL predicates give filtered and
 * paged reads without custom query methods.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.UserContactInfo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface UserContactInfoRepository
        extends JpaRepository<UserContactInfo, Long>, QueryDslPredicateExecutor<UserContactInfo> {

}
