/*
 * Repository for GroupSchedule entities by Long id, with QueryDSL predicates for filtered reads,
 * and Spring Data supplies the implementation at runtime.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.GroupSchedule;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface GroupScheduleRepository
        extends JpaRepository<GroupSchedule, Long>, QueryDslPredicateExecutor<GroupSchedule> {

}
