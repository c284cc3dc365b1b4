/*
 * Admin-only entry point for searching a directory for users and groups and importing them. Every
 * method forwards its arguments to LdapLogic, including the directory username and password
 * supplied with each call, and returns the logic result unchanged. The role check in the
 * annotation runs before any directory call, so a caller without the admin role never reaches
 * LdapLogic.
 */
package com.telletix.oncall.swis.verbs;

import com.telletix.oncall.logic.ldap.LdapLogic;

import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class LdapService {
    @Autowired private LdapLogic ldapLogic;

    /**
     * No credentials are kept in this service, so every search or import call must supply them
     * again.
     */
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public boolean importLdapUsers(String[] userGuids, String username, String password) throws Exception {
        return ldapLogic.importUsers(userGuids, username, password);
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public List<HashMap<String, String>> getLdapUsers(String searchString, String username, String password) throws Exception {
        return ldapLogic.searchForUser(searchString, username, password);
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public boolean importLdapGroups(String[] groupGuids, String username, String password) throws Exception {
        return ldapLogic.importGroups(groupGuids, username, password);
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public List<HashMap<String, String>> getLdapGroups(String searchString, String username, String password) throws Exception {
        return ldapLogic.searchForGroup(searchString, username, password);
    }
}
