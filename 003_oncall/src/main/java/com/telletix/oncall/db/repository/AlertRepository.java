/*
 * Gives CRUD, paging and sorting for Alert entities by Long id, plus QueryDSL predicates for
 * filtered queries.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.Alert;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface AlertRepository
        extends JpaRepository<Alert, Long>, QueryDslPredicateExecutor<Alert> {

}
