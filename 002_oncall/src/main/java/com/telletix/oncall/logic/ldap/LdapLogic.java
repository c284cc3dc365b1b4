package com.telletix.oncall.logic.ldap;

import com.google.common.collect.Sets;
import com.telletix.oncall.common.CertStorage;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.common.data.UserNotificationMessageFormat;
import com.telletix.oncall.db.entity.AccountType;
import com.telletix.oncall.db.entity.EscalationPolicy;
import com.telletix.oncall.db.entity.EscalationPolicyFinishMode;
import com.telletix.oncall.db.entity.EscalationStep;
import com.telletix.oncall.db.entity.EscalationStepAction;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.Role;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserContactInfo;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.UserContactType;
import com.telletix.oncall.db.utils.DbEntityUtils;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.GroupLogic.GroupUserInfo;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.UserLogic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class LdapLogic {
    private static final String GROUP_MEMBER_SEPERATOR = ";";

    @Autowired
    private SystemLogic syslogic;

    @Autowired
    private SettingsLogic settingLogic;

    @Autowired
    private UserLogic userLogic;

    @Autowired
    private GroupLogic groupLogic;

    @PersistenceContext
    private EntityManager em;

    private static final String LDAPS = "ldaps";
    private static final String LDAP = "ldap";
    private static final String LDAP_SCHEMA_GUID = "objectGUID";
    private static final String LDAP_SCHEMA_MEMBER = "member";
    private static final String LDAP_SCHEMA_USER_NAME = "sAMAccountName";
    private static final String LDAP_SCHEMA_NAME = "name";
    private static final String LDAP_SCHEMA_FIRST_NAME = "givenName";
    private static final String LDAP_SCHEMA_LAST_NAME = "sn";
    private static final String LDAP_SCHEMA_DISPLAY_NAME = "displayName";
    private static final String LDAP_SCHEMA_DESCRIPTION = "description";
    private static final String LDAP_SCHEMA_DISTINGUISHED_NAME = "distinguishedName";
    private static final String LDAP_SCHEMA_PHONE_OFFICE = "telephoneNumber";
    private static final String LDAP_SCHEMA_PHONE_MOBILE = "mobile";
    private static final String LDAP_SCHEMA_PHONE_HOME = "homePhone";
    private static final String LDAP_SCHEMA_PAGER = "pager";

    private static final String LDAP_SCHEMA_MAIL = "mail";
    private static final String LDAP_SCHEMA_CITY = "l";
    private static final String LDAP_SCHEMA_STATE = "st";
    private static final String LDAP_SCHEMA_COUNTRY = "c";
    private static final String LDAP_SCHEMA_PHOTO = "-";
    private static final String LDAP_SCHEMA_USER_PRINCIPLE = "userPrincipalName";

    private static final String CONTACT_FIELD_PHONE_HOME = "Home Phone";
    private static final String CONTACT_FIELD_PHONE_MOBILE = "Mobile Phone";
    private static final String CONTACT_FIELD_PHONE_OFFICE = "Office Phone";
    private static final String CONTACT_FIELD_PRIMARY_EMAIL = "Primary Email";
    private static final String CONTACT_FIELD_PAGER = "Pager";

    private static final Logger logger = LoggerFactory.getLogger(LdapLogic.class);

    private final String[] searchGroupReturnAttributes = new String[]{
            LDAP_SCHEMA_NAME,
            LDAP_SCHEMA_GUID,
            LDAP_SCHEMA_DESCRIPTION
    };

    private final String[] groupReturnAttributes = new String[]{
            LDAP_SCHEMA_DISTINGUISHED_NAME,
            LDAP_SCHEMA_NAME,
            LDAP_SCHEMA_MEMBER,
            LDAP_SCHEMA_GUID,
            LDAP_SCHEMA_DESCRIPTION,
    };

    private final String[] searchUserReturnAttributes = new String[]{
            LDAP_SCHEMA_DISTINGUISHED_NAME,
            LDAP_SCHEMA_DISPLAY_NAME,
            LDAP_SCHEMA_USER_NAME,
            LDAP_SCHEMA_GUID,
            LDAP_SCHEMA_PHONE_OFFICE,
            LDAP_SCHEMA_MAIL,
            LDAP_SCHEMA_CITY,
            LDAP_SCHEMA_DESCRIPTION,
            LDAP_SCHEMA_COUNTRY,
            LDAP_SCHEMA_STATE,
            LDAP_SCHEMA_PHONE_MOBILE,
            LDAP_SCHEMA_PHONE_HOME,
            LDAP_SCHEMA_PAGER,
            LDAP_SCHEMA_PHOTO,
            LDAP_SCHEMA_USER_PRINCIPLE,
            LDAP_SCHEMA_FIRST_NAME,
            LDAP_SCHEMA_LAST_NAME
    };

    private final String[] userReturnAttributes = new String[]{
            LDAP_SCHEMA_DISTINGUISHED_NAME,
            LDAP_SCHEMA_DISPLAY_NAME,
            LDAP_SCHEMA_USER_NAME,
            LDAP_SCHEMA_GUID,
            LDAP_SCHEMA_PHONE_OFFICE,
            LDAP_SCHEMA_MAIL,
            LDAP_SCHEMA_CITY,
            LDAP_SCHEMA_COUNTRY,
            LDAP_SCHEMA_STATE,
            LDAP_SCHEMA_PHONE_MOBILE,
            LDAP_SCHEMA_PHONE_HOME,
            LDAP_SCHEMA_PAGER,
            LDAP_SCHEMA_PHOTO,
            LDAP_SCHEMA_USER_PRINCIPLE,
            LDAP_SCHEMA_FIRST_NAME,
            LDAP_SCHEMA_LAST_NAME
    };

    private static final int NUM_COLORS = 16;

    volatile int colorIndex = 0;

    @Transactional(readOnly = true)
    public List<HashMap<String, String>> searchForGroup(String searchString, String username, String password) throws Exception {
        if (searchString == null) {
            throw new IllegalArgumentException("Search string should not be null");
        }
        String searchFilter = "(&(objectclass=group)(sAMAccountName=" + escapeFilterValue(searchString) + "))";
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(searchGroupReturnAttributes);
        return runSearch(searchFilter, sc, username, password);
    }

    @Transactional(readOnly = true)
    public List<HashMap<String, String>> searchForUser(String searchString, String username, String password) throws Exception {
        if (searchString == null) {
            throw new IllegalArgumentException("Search string should not be null");
        }
        String filterValue = escapeFilterValue(searchString);
        String searchFilter = "(&(objectclass=user)(|(sAMAccountName=" + filterValue + ")(cn=" + filterValue + ")))";
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(searchUserReturnAttributes);
        return runSearch(searchFilter, sc, username, password);
    }

    @Transactional(rollbackFor = LogicException.class)
    public boolean importUsers(String[] userGuids, String username, String password) throws Exception {
        boolean retVal = true;
        if ((userGuids == null) || (userGuids.length == 0)) {
            throw new IllegalArgumentException("Invalid import arguments, either null or empty list");
        }
        //role given to imported users
        Role uRole = userLogic.getRole("ROLE_USER");

        for (String userGuid : userGuids) {
            //get data from ldap
            HashMap<String, String> usersAttributes = getUser(userGuid, username, password);
            if (usersAttributes == null) {
                retVal = false;
                logger.info("No user found for import of user guid " + userGuid);
                throw new EntityNotFoundException("User entity not found for guid:" + userGuid);
            }
            updateOrCreateUser(uRole, usersAttributes);
        }
        return retVal;
    }

    @Transactional(rollbackFor = LogicException.class)
    public boolean importGroups(String[] groupGuids, String username, String password) throws Exception {
        boolean retVal = true;
        if ((groupGuids == null) || (groupGuids.length == 0)) {
            throw new IllegalArgumentException("Invalid import arguments, either null or empty list");
        }

        //role given to imported users
        Role uRole = userLogic.getRole("ROLE_USER");

        for (String groupGuid : groupGuids) {
            //default policy and schedule, used for newly created groups
            EscalationPolicy defaultPolicy = new EscalationPolicy();
            defaultPolicy.setFinishMode(EscalationPolicyFinishMode.CLOSE);
            defaultPolicy.setAssignToUser(userLogic.getUser(1L));
            defaultPolicy.setNotifyUser(userLogic.getUser(1L));

            EscalationStep step = new EscalationStep();
            step.setAction(EscalationStepAction.NOTIFY_ALL);
            step.setTimeout(300);

            defaultPolicy.getSteps().add(step);

            GroupSchedule grpSched = new GroupSchedule();
            grpSched.setName("Primary");
            grpSched.setDescription("");

            List<GroupSchedule> defaultSchedules = Arrays.asList(grpSched);

            EscalationPolicy policy = defaultPolicy;
            List<GroupSchedule> schedules = defaultSchedules;

            //get data from ldap
            HashMap<String, String> groupAttributes = getGroup(groupGuid, username, password);
            if ((groupAttributes == null) || (groupAttributes.isEmpty())) {
                logger.error("Group not retrieved from directory, " + groupGuid);
                retVal = false;
                throw new EntityNotFoundException("Group entity not found for guid:" + groupGuid);
            }
            String members = groupAttributes.get(LDAP_SCHEMA_MEMBER);

            Group group = groupLogic.getGroupBySID(groupGuid);
            if (group == null) {
                String byteString = convertToByteString(groupGuid);
                group = groupLogic.getGroupBySID(byteString);
            }

            boolean createGroup = group == null;

            Set<GroupUserInfo> groupUserSet = new HashSet<GroupUserInfo>();

            if (createGroup) {
                group = new Group();
                //truncate group name to 200 chars
                String name = groupAttributes.get(LDAP_SCHEMA_NAME);
                name = truncateString(name, 200);
                group.setName(name);
                group.setGroupSid(groupGuid);
                group.setAccountType(AccountType.AD);
                int colorNumber = colorIndex++;
                if (colorNumber >= NUM_COLORS) {
                    colorNumber = 0;
                    colorIndex = 0;
                }
                group.setColor(Integer.toString(colorNumber));
            } else {
                group.setGroupSid(groupGuid);
                //this will restore a group if it was deleted
                group.setDeleted(false);

                //if the group was deleted, associated policy and schedules were deleted and
                //the policy has to be undeleted as well
                policy = group.getEscalationPolicy();
                if (policy != null) {
                    policy.setDeleted(false);
                }
                schedules = new ArrayList<GroupSchedule>(group.getGroupSchedules());

                Set<User> set = group.getAdmins();
                for (User u : group.getUsers()) {
                    GroupUserInfo groupUserInfo = new GroupUserInfo();
                    groupUserInfo.setId(u.getId());
                    groupUserInfo.setAdmin(set.contains(u));
                    groupUserSet.add(groupUserInfo);
                }
            }

            //every member from ldap becomes a user
            if ((members != null) && (!members.isEmpty())) {
                List<HashMap<String, String>> memberList = getGroupMembersByDistName(members, username, password);
                for (HashMap<String, String> member : memberList) {
                    //get user or create user
                    User user = updateOrCreateUser(uRole, member);
                    //add user to group payload, imported members are never admins
                    GroupUserInfo gui = new GroupUserInfo();
                    gui.setAdmin(false);
                    gui.setId(user.getId());
                    groupUserSet.add(gui);
                }
            }

            List<GroupUserInfo> uList = new ArrayList<GroupUserInfo>();
            uList.addAll(groupUserSet);
            //create group or edit group
            if (createGroup) {
                groupLogic.createGroup(group, uList, policy, schedules);
            } else {
                //load the policy steps, then flush and clear the entity manager before updating
                if (policy != null) {
                    DbEntityUtils.loadIfPossible(policy.getSteps());
                }
                em.flush();
                em.clear();
                groupLogic.updateGroup(group, uList, policy, schedules);
            }
        }
        return retVal;
    }

    // escape filter special characters of a search value, keeping '*' as a wildcard
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\u0000':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // cut the value down to maxLength characters
    private String truncateString(String value, int maxLength) {
        if (StringUtils.hasText(value) && value.length() > maxLength) {
            return value.substring(0, maxLength);
        }

        return value;
    }

    private User updateOrCreateUser(Role uRole, HashMap<String, String> userAttributes) throws LogicException {
        String name = userAttributes.get(LDAP_SCHEMA_USER_NAME);
        String guid = userAttributes.get(LDAP_SCHEMA_GUID);
        String fullName = userAttributes.get(LDAP_SCHEMA_DISPLAY_NAME);
        String lastName = userAttributes.get(LDAP_SCHEMA_LAST_NAME);
        String firstName = userAttributes.get(LDAP_SCHEMA_FIRST_NAME);
        String location = userAttributes.get(LDAP_SCHEMA_CITY);
        String state = userAttributes.get(LDAP_SCHEMA_STATE);
        String country = userAttributes.get(LDAP_SCHEMA_COUNTRY);
        String officePhone = userAttributes.get(LDAP_SCHEMA_PHONE_OFFICE);
        String homePhone = userAttributes.get(LDAP_SCHEMA_PHONE_HOME);
        String mobilePhone = userAttributes.get(LDAP_SCHEMA_PHONE_MOBILE);
        String pager = userAttributes.get(LDAP_SCHEMA_PAGER);
        String timeZone = syslogic.getLoggedOnUserTimeZoneSafe().getID();
        String emailAddress = userAttributes.get(LDAP_SCHEMA_MAIL);

        if (StringUtils.hasText(lastName) && StringUtils.hasText(firstName)) {
            fullName = firstName + ' ' + lastName;
        }

        if (!StringUtils.hasText(fullName)) {
            fullName = name;
        }

        if (!StringUtils.hasText(location)) {
            location = state;
        }

        if (!StringUtils.hasText(location)) {
            location = country;
        }

        User user = userLogic.getUser(name);
        if (user != null && !user.isDeleted()) {
            String userSid = user.getUserSid();

            // with the user guid change, try matching with the older
            // guids to allow the old users to be "upgraded"
            if (!guid.equals(userSid)) {
                userSid = convertoOldGuid(userSid);
            }

            // do not allow name changes in the AD for the moment
            // because this guid mismatch indicates that we are dealing
            // with users with same names
            if (!guid.equals(userSid)) {
                throw new LogicException("User " + user.getName() + " already exists.",
                        LogicExceptionCause.LDAP_SYNC_USER_SID_MISMATCH);
            }

            // upgrade user sid to avoid having to convert from the old format
            user.setUserSid(guid);
            user.setFullName(fullName);

            if ((location != null) && (!location.isEmpty())) {
                user.setLocation(location);
            }

            user = userLogic.updateUser(user.getId(), user, "");

            // Update contact info
            if (emailAddress != null) {
                boolean foundEmail = false;
                boolean foundMobilePhone = false;
                boolean foundOfficePhone = false;
                boolean foundHomePhone = false;
                boolean foundPager = false;
                for (UserContactInfo info : user.getContacts()) {
                    if (!foundEmail && info.getType().equals(UserContactType.EMAIL)) {
                        foundEmail = true;
                        if (emailAddress != null && !info.getValue().equals(emailAddress)) {
                            info.setValue(emailAddress);
                            userLogic.updateUserContactInfo(user.getId(), info.getId(), info);
                        }
                    }
                    if (!foundOfficePhone && info.getType().equals(UserContactType.PHONE)
                            && CONTACT_FIELD_PHONE_OFFICE.equals(info.getName())) {
                        foundOfficePhone = true;
                        if (officePhone != null && !info.getValue().equals(officePhone)) {
                            info.setValue(officePhone);
                            userLogic.updateUserContactInfo(user.getId(), info.getId(), info);
                        }
                    }
                    if (!foundHomePhone && info.getType().equals(UserContactType.PHONE)
                            && CONTACT_FIELD_PHONE_HOME.equals(info.getName())) {
                        foundHomePhone = true;
                        if (homePhone != null && !info.getValue().equals(homePhone)) {
                            info.setValue(homePhone);
                            userLogic.updateUserContactInfo(user.getId(), info.getId(), info);
                        }
                    }
                    if (!foundMobilePhone && info.getType().equals(UserContactType.PHONE)
                            && CONTACT_FIELD_PHONE_MOBILE.equals(info.getName())) {
                        foundMobilePhone = true;
                        if (mobilePhone != null && !info.getValue().equals(mobilePhone)) {
                            info.setValue(mobilePhone);
                            userLogic.updateUserContactInfo(user.getId(), info.getId(), info);
                        }

                    }
                    if (!foundPager && info.getType().equals(UserContactType.SMS)
                            && CONTACT_FIELD_PAGER.equals(info.getName())) {
                        foundPager = true;
                        if (pager != null && !info.getValue().equals(pager)) {
                            info.setValue(pager);
                            userLogic.updateUserContactInfo(user.getId(), info.getId(), info);
                        }
                    }
                }

                if (!foundEmail && emailAddress != null) {
                    createUserContact(user, CONTACT_FIELD_PRIMARY_EMAIL, UserContactType.EMAIL, emailAddress);
                }

                if (!foundOfficePhone && officePhone != null) {
                    createUserContact(user, CONTACT_FIELD_PHONE_OFFICE, UserContactType.PHONE, officePhone);
                }
                if (!foundHomePhone && homePhone != null) {
                    createUserContact(user, CONTACT_FIELD_PHONE_HOME, UserContactType.PHONE, homePhone);
                }

                if (!foundMobilePhone && mobilePhone != null) {
                    createUserContact(user, CONTACT_FIELD_PHONE_MOBILE, UserContactType.PHONE, mobilePhone);
                }

                if (!foundPager && pager != null) {
                    createUserContact(user, CONTACT_FIELD_PAGER, UserContactType.SMS, pager);
                }
            }
        } else {
            // create a new user with defaults and the directory values
            user = new User();
            user.setAccountType(AccountType.AD);
            user.setRoles(Sets.newHashSet(uRole));
            user.setName(name);
            user.setCreateDate(new Date(System.currentTimeMillis()));
            user.setEnabled(true);
            user.setUserSid(guid);
            user.setTimeZone(timeZone);
            user.setLocation(location);
            user.setFullName(fullName);
            user = userLogic.createUser(user, "");

            // if there is no email, try to generate one based on UPN or DN
            if (emailAddress == null) {
                // try to ask the UPN if available
                String userPrincipalName = userAttributes.get(LDAP_SCHEMA_USER_PRINCIPLE);
                if (userPrincipalName != null) {
                    emailAddress = userPrincipalName;
                } else {
                    // else use the DN
                    String distName = userAttributes.get(LDAP_SCHEMA_DISTINGUISHED_NAME);
                    try {
                        if (distName != null) {
                            int dcStart = distName.indexOf("DC=") + 3;
                            if (dcStart > 0) {
                                int commaPos = distName.indexOf(',', dcStart);
                                if (commaPos > 0) {
                                    int dcEnd = distName.indexOf("DC=", commaPos) + 3;
                                    if (dcEnd > 0) {
                                        emailAddress = name + '@' +
                                                distName.substring(dcStart, commaPos) + '.' +
                                                distName.substring(dcEnd);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.debug("missing email an not able to parse distinguished name", e);
                    }
                }
            }

            // create an email notification preference and the primary email contact
            if (emailAddress != null) {
                UserNotificationPref pref = new UserNotificationPref();
                pref.setEnabled(true);
                pref.setMessageFormat(UserNotificationMessageFormat.RICH_HTML);
                pref.setTimeout(5);
                pref.setUser(user);
                pref.setType(UserContactType.EMAIL);
                pref.setValue(emailAddress);
                try {
                    userLogic.createUserNotificationPref(user.getId(), pref);
                    createUserContact(user, CONTACT_FIELD_PRIMARY_EMAIL, UserContactType.EMAIL, emailAddress);
                } catch (Exception e) {
                    // imported user name did not have a valid mail address
                    logger.error(e.getMessage(), e);
                    throw new LogicException("Bad email address for " +
                            name + ", " + emailAddress,
                            LogicExceptionCause.LDAP_USER_DATA_ERROR);
                }
            }

            // now add all the known phone numbers available if the caller
            // wants to use them for notifications

            if (officePhone != null) {
                createUserContact(user, CONTACT_FIELD_PHONE_OFFICE, UserContactType.PHONE, officePhone);
            }

            if (homePhone != null) {
                createUserContact(user, CONTACT_FIELD_PHONE_HOME, UserContactType.PHONE, homePhone);
            }

            if (mobilePhone != null) {
                createUserContact(user, CONTACT_FIELD_PHONE_MOBILE, UserContactType.PHONE, mobilePhone);
            }

            if (pager != null) {
                createUserContact(user, CONTACT_FIELD_PAGER, UserContactType.SMS, pager);
            }
        }

        return user;
    }

    private void createUserContact(User user, String field, UserContactType type, String value) throws LogicException {
        try {
            if (value.length() > 255) {
                value = value.substring(0, 255);
            }

            UserContactInfo userContactInfo = new UserContactInfo();
            userContactInfo.setName(field);
            userContactInfo.setType(type);
            userContactInfo.setValue(value);
            userContactInfo.setUser(user);
            userLogic.createUserContactInfo(user.getId(), userContactInfo);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new LogicException(e.getMessage(),
                    LogicExceptionCause.LDAP_USER_DATA_ERROR);
        }
    }

    private HashMap<String, String> getUser(String userGuid, String username,
                                            String password) throws LogicException {

        String guid = convertToByteString(userGuid);
        String searchFilter = "(&(objectclass=user)(objectGuid=" + guid + "))";

        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(userReturnAttributes);
        List<HashMap<String, String>> resultList = runSearch(searchFilter, sc, username, password);
        if (resultList != null && resultList.size() > 0) {
            return resultList.get(0);
        }
        return null;
    }

    private HashMap<String, String> getGroup(String groupGuid, String username,
                                             String password) throws LogicException {
        String guid = convertToByteString(groupGuid);
        String searchFilter = "(&(objectClass=group)(objectGUID=" + guid + "))";

        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(groupReturnAttributes);

        List<HashMap<String, String>> resultList = runSearch(searchFilter, sc, username, password);

        if (resultList != null && !resultList.isEmpty()) {
            return resultList.get(0);
        }
        return null;
    }

    private List<HashMap<String, String>> runSearch(String searchFilter, SearchControls sc,
                                                    String username, String password) throws LogicException {
        Hashtable<String, String> ldapEnv = new Hashtable<String, String>();
        String ldapUrl;
        String searchBase = "";
        String proto;

        String adServer = settingLogic.getStringValue(Setting.AD_SERVER);

        if ((adServer == null) ||
                (adServer.length() == 0)) {
            logger.debug("Ldap integration is not configured.  No configuration settings.");
            throw new LogicException("Enter a value for the server.", LogicExceptionCause.LDAP_SERVER_NOT_CONFIGURED);
        }

        int port = 389;
        String portString = settingLogic.getStringValue(Setting.AD_SERVER_PORT);

        try {
            port = Integer.parseInt(portString);
        } catch (NumberFormatException nfe) {
            logger.error("Invalid port value for active directory configuration with value of " + portString);
            throw new LogicException("Enter a valid port number.", LogicExceptionCause.LDAP_PORT_NOT_A_NUMBER);
        }

        boolean secure = settingLogic.getBoolValue(Setting.AD_SERVER_SECURE);

        if (secure) {
            proto = LDAPS;
        } else {
            proto = LDAP;
        }

        ldapUrl = proto + "://" + adServer + ":" + Integer.toString(port);

        logger.debug(String.format("Setting up a connection to %s ...", ldapUrl));

        ldapEnv.put(Context.PROVIDER_URL, ldapUrl);

        if (proto.equals(LDAPS)) {
            // fetch and store the server's SSL certificate
            CertStorage.getAndStoreCerts(adServer, port);
        }

        String domain = settingLogic.getStringValue(Setting.AD_DOMAIN, "");

        if (!StringUtils.hasText(username)) {
            throw new LogicException("Enter a value for the user name.", LogicExceptionCause.LDAP_NO_USERNAME_SPECIFIED);
        }

        // add the domain to the username if not already specified
        if ((username != null) && (!username.contains("@")) && !username.contains(domain)) {
            username = username + '@' + domain;
        }

        ldapEnv.put(Context.SECURITY_PRINCIPAL, username);
        ldapEnv.put(Context.SECURITY_CREDENTIALS, password);
        searchBase = "dc=" + domain.replaceAll("\\.", ",dc=");

        ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
        ldapEnv.put("java.naming.ldap.attributes.binary", LDAP_SCHEMA_GUID);

        List<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();

        LdapContext dirContext;

        byte[] cookie;

        try {
            dirContext = new InitialLdapContext(ldapEnv, null);
            cookie = null;
        } catch (AuthenticationException e) {
            logger.error("Could not setup context with message: " + e.getMessage(), e);
            throw new LogicException("Check your credentials.", LogicExceptionCause.LDAP_AUTHENTICATION_ERROR);
        } catch (CommunicationException e) {
            logger.error("Could not connect: " + e.getMessage(), e);
            throw new LogicException("Connection refused.", LogicExceptionCause.LDAP_COMMUNICATIONS_ERROR);
        } catch (NamingException e) {
            logger.error("Could not setup context with message: " + e.getMessage(), e);
            throw new LogicException(e.getMessage(), LogicExceptionCause.LDAP_CONTEXT_ERROR);
        }
        try {
            // set the page size
            dirContext.setRequestControls(new Control[]{new PagedResultsControl(500, true)});
        } catch (NamingException ne) {
            logger.error("Exception setting the request controls for AD search", ne);
            throw new LogicException("There was problem connecting.  Check the security settings. "
                    , LogicExceptionCause.LDAP_REQUEST_CONTROL_ERROR);
        } catch (IOException ioe) {
            logger.error("Exception setting the request controls for AD search", ioe);
            throw new LogicException(ioe.getMessage(), LogicExceptionCause.LDAP_IO_ERROR);
        }

        logger.debug("searching Ldap server with searchBase: " + searchBase + " and searchFilter: " + searchFilter);

        // iterate through the pages of results
        do {
            NamingEnumeration<SearchResult> results;
            try {

                if (searchFilter.indexOf("\\,") != -1) {
                    searchFilter = searchFilter.replace("\\,", "\\\\,");
                }

                results = dirContext.search(searchBase, searchFilter, sc);

                resultList.addAll(parseToList(results));

            } catch (NamingException ne) {
                logger.error("Naming exception searching with message: " + ne.getMessage(), ne);
                String details = ne.getMessage();
                if (details.contains("000004DC") && details.contains("DSID-0C0906E8")) {
                    throw new LogicException("Check your credentials.", LogicExceptionCause.LDAP_AUTHENTICATION_ERROR);
                }
                throw new LogicException(ne.getExplanation(), LogicExceptionCause.LDAP_SEARCH_ERROR);
            }
            // examine the response for a cookie
            try {
                // fetch the updated response controls
                Control[] controls = dirContext.getResponseControls();
                if (controls != null) {
                    for (int i = 0; i < controls.length; i++) {
                        if (controls[i] instanceof PagedResultsResponseControl) {
                            PagedResultsResponseControl prrc =
                                    (PagedResultsResponseControl) controls[i];
                            cookie = prrc.getCookie();
                            break;
                        }
                    }
                }
                // Reset the request control for the next page
                dirContext.setRequestControls(new Control[]{new PagedResultsControl(500, cookie, true)});
            } catch (NamingException e) {
                cookie = null;
                logger.error("", e);
                throw new LogicException(e.getMessage(), LogicExceptionCause.LDAP_SEARCH_ERROR);
            } catch (IOException e) {
                cookie = null;
                logger.error("", e);
                throw new LogicException(e.getMessage(), LogicExceptionCause.LDAP_IO_ERROR);
            }
        } while (cookie != null);

        // try closing the context
        try {
            dirContext.close();
        } catch (NamingException e) {
            // ignore
        }

        return resultList;
    }

    private List<HashMap<String, String>> parseToList(NamingEnumeration<SearchResult> dirObjects) {
        List<HashMap<String, String>> parsedAttributes = new ArrayList<HashMap<String, String>>();
        while (dirObjects != null && dirObjects.hasMoreElements()) {
            SearchResult searchResult = dirObjects.nextElement();

            // get attributes from DirObject
            HashMap<String, String> entry = parseToHashMap(searchResult);

            // test for null
            if (entry != null) {
                // add attributes to returned list
                parsedAttributes.add(entry);
            } else {
                logger.error("User could not be imported.");
            }
        }
        logger.debug("search result list is size: " + parsedAttributes.size());
        return parsedAttributes;
    }

    private HashMap<String, String> parseToHashMap(SearchResult searchResult) {
        HashMap<String, String> entry = new HashMap<String, String>();

        try {
            Attributes attributes = searchResult.getAttributes();

            NamingEnumeration<String> ids = attributes.getIDs();

            while ((ids != null) && ids.hasMoreElements()) {
                String id = ids.nextElement();
                Attribute attribute = attributes.get(id);

                if (id.equals(LDAP_SCHEMA_GUID)) {
                    String guid = convertToDashedString((byte[]) attribute.get(0));
                    entry.put(id, guid);
                } else if (id.equals(LDAP_SCHEMA_MEMBER)) {
                    // multi-valued: join all members with the separator
                    StringBuilder sb = new StringBuilder();
                    NamingEnumeration<?> members = attribute.getAll();
                    while (members.hasMoreElements()) {
                        sb.append(members.next().toString()).append(LdapLogic.GROUP_MEMBER_SEPERATOR);
                    }
                    entry.put(id, sb.toString());
                } else {
                    entry.put(id, attribute.get(0).toString());
                }
            }
        } catch (NamingException ne) {
            logger.error("Naming exception getting user attributes from directory object", ne);
            return null;
        }

        return entry;
    }

    private List<HashMap<String, String>> getGroupMembersByDistName(String distNames, String username, String password) throws LogicException {
        List<HashMap<String, String>> users = new ArrayList<HashMap<String, String>>();

        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(userReturnAttributes);
        String[] names = distNames.split(LdapLogic.GROUP_MEMBER_SEPERATOR);

        for (String name : names) {
            String searchFilter = "(&(objectClass=user)(distinguishedName=" + escapeFilterValue(name).replace("*", "\\2a") + "))";
            List<HashMap<String, String>> results = runSearch(searchFilter, sc, username, password);
            if ((results != null) && (!results.isEmpty())) {
                users.addAll(results);
            }
        }

        return users;
    }

    private static String convertToByteString(String dashedString) {
        if (dashedString.length() == 48) {
            return dashedString;
        }

        final StringBuffer b = new StringBuffer();
        String[] parts = dashedString.split("-");
        char[] s1 = parts[0].toCharArray();
        char[] s2 = parts[1].toCharArray();
        char[] s3 = parts[2].toCharArray();
        char[] s4 = parts[3].toCharArray();
        char[] s5 = parts[4].toCharArray();

        b.append('\\').append(s1[6]).append(s1[7]);
        b.append('\\').append(s1[4]).append(s1[5]);
        b.append('\\').append(s1[2]).append(s1[3]);
        b.append('\\').append(s1[0]).append(s1[1]);
        b.append('\\').append(s2[2]).append(s2[3]);
        b.append('\\').append(s2[0]).append(s2[1]);
        b.append('\\').append(s3[2]).append(s3[3]);
        b.append('\\').append(s3[0]).append(s3[1]);
        b.append('\\').append(s4[0]).append(s4[1]);
        b.append('\\').append(s4[2]).append(s4[3]);
        b.append('\\').append(s5[0]).append(s5[1]);
        b.append('\\').append(s5[2]).append(s5[3]);
        b.append('\\').append(s5[4]).append(s5[5]);
        b.append('\\').append(s5[6]).append(s5[7]);
        b.append('\\').append(s5[8]).append(s5[9]);
        b.append('\\').append(s5[10]).append(s5[11]);
        return b.toString();
    }

    private static String convertToDashedString(final byte[] objectGUID) {
        final StringBuilder b = new StringBuilder();
        appendHexValueZeroFill(b, objectGUID[3] & 0xff);
        appendHexValueZeroFill(b, objectGUID[2] & 0xff);
        appendHexValueZeroFill(b, objectGUID[1] & 0xff);
        appendHexValueZeroFill(b, objectGUID[0] & 0xff);
        b.append('-');
        appendHexValueZeroFill(b, objectGUID[5] & 0xff);
        appendHexValueZeroFill(b, objectGUID[4] & 0xff);
        b.append('-');
        appendHexValueZeroFill(b, objectGUID[7] & 0xff);
        appendHexValueZeroFill(b, objectGUID[6] & 0xff);
        b.append('-');
        appendHexValueZeroFill(b, objectGUID[8] & 0xff);
        appendHexValueZeroFill(b, objectGUID[9] & 0xff);
        b.append('-');
        appendHexValueZeroFill(b, objectGUID[10] & 0xff);
        appendHexValueZeroFill(b, objectGUID[11] & 0xff);
        appendHexValueZeroFill(b, objectGUID[12] & 0xff);
        appendHexValueZeroFill(b, objectGUID[13] & 0xff);
        appendHexValueZeroFill(b, objectGUID[14] & 0xff);
        appendHexValueZeroFill(b, objectGUID[15] & 0xff);
        return b.toString();
    }

    /**
     * converts old user sid format to the more regular
     *
     * @param guid old format guid to convert
     * @return new format guid
     */
    private static String convertoOldGuid(String guid) {
        if (guid == null) {
            return null;
        }

        int length = guid.length();
        if (length != 48) {
            return guid;
        }

        String[] segments = guid.split("\\\\");
        byte[] bytes = new byte[segments.length];
        int byteIndex = 0;
        for (String segment : segments) {
            if (segment.length() > 0) {
                bytes[byteIndex++] = (byte) Integer.parseInt(segment, 16);
            }
        }

        return convertToDashedString(bytes);
    }

    private static void appendHexValueZeroFill(final StringBuilder b, final int value) {
        if (value <= 0xf) {
            b.append('0');
        }
        b.append(Integer.toHexString(value));
    }
}
