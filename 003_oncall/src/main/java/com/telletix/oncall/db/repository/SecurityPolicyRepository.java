/*
 * Plain JPA repository for SecurityPolicy entities keyed by Long, without QueryDSL support, so
 * filtering beyond the inherited methods uses derived queries.
 */
package com.telletix.oncall.db.repository;

import com.telletix.oncall.db.entity.Role;
import com.telletix.oncall.db.entity.SecurityPolicy;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SecurityPolicyRepository
        extends JpaRepository<SecurityPolicy, Long> {
    /**
     * Derived from the method name to match on the role association, and it yields an empty
     * Iterable rather than null when no policy matches.
     */
    Iterable<SecurityPolicy> findByRole(Role role);
}
