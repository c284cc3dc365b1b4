/*
 * Implements the user-account business logic on JPA repositories: creating default roles and
 * accounts, creating, updating, soft-deleting and reviving users, managing each user's contact
 * infos and notification preferences, and login bookkeeping such as failed-attempt lockout,
 * password expiry, EULA acceptance and photo storage. Most public methods first load the user by
 * id and throw LogicException with ENTITY_NOT_FOUND when it is missing or flagged deleted. A
 * notification pref whose address is new for its user gets a SentNotification row and a
 * CONTACT_VALIDATION_REQUEST on the JMS queue, and handleValidationResponse later marks every pref
 * with that type and address validated. createUser revives a soft-deleted account of the same name
 * through undeleteAndUpdateUser, which wipes contacts and prefs and then delegates to updateUser.
 * updateUser, deleteUser and the login helpers read the logged-on user from SystemLogic.
 */
package com.telletix.oncall.logic.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.mysema.query.BooleanBuilder;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.common.data.NotificationData;
import com.telletix.oncall.common.data.NotificationMessageType;
import com.telletix.oncall.db.entity.AccountType;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.QRole;
import com.telletix.oncall.db.entity.QUser;
import com.telletix.oncall.db.entity.Role;
import com.telletix.oncall.db.entity.SentNotification;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserContactInfo;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.UserContactType;
import com.telletix.oncall.db.repository.RoleRepository;
import com.telletix.oncall.db.repository.SentNotificationRepository;
import com.telletix.oncall.db.repository.UserContactInfoRepository;
import com.telletix.oncall.db.repository.UserNotificationPrefsRepository;
import com.telletix.oncall.db.repository.UserRepository;
import com.telletix.oncall.db.utils.DbEntityUtils;
import com.telletix.oncall.logic.EscalationPolicyLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.internal.GroupScheduleInternalLogic;
import com.telletix.oncall.logic.utils.LogicUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * User business logic.
 */
@Service
public class UserLogicImpl implements UserLogic {

    private static final Logger logger = LoggerFactory.getLogger(UserLogic.class);
    /**
     * Turns the milliseconds since the last password change into whole days by integer division,
     * so 47 elapsed hours count as 1 day.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * getAndEnforcePasswordExpireDays reports remaining days only when fewer than this many are
     * left: 6 remaining returns 6, while 7 remaining returns -1.
     */
    private static final int EXPIRE_DAYS_WARNING = 7;

    /**
     * Used only by getAllAdmins, for a JPQL join over users and roles.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Receives NotificationData for validation requests, validation responses and lockout alerts.
     */
    @Autowired
    private JmsTemplate notificationJmsQueue;

    @Autowired
    private SystemLogic systemLogic;

    @Autowired
    private SettingsLogic settingsLogic;

    @Autowired
    private UserRepository userRepository;

	@Autowired
	private UserContactInfoRepository userContactInfoRepository;

    @Autowired
    private UserNotificationPrefsRepository userNotificationPrefsRepository;
    
	@Autowired
	private RoleRepository roleRepository;
	
	@Autowired
	private PasswordEncoder passwordEncoder;

	@Autowired
	private EscalationPolicyLogic escPolicyLogic;

	@Autowired
	private GroupScheduleInternalLogic grpScheduleInternalLogic;
    
    /**
     * Used to build a JdbcTemplate for reading and writing the photo column directly, outside the
     * User entity.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * Holds one record per validation request, so the generated id can travel with the queued
     * message.
     */
    @Autowired
    private SentNotificationRepository sentNotificationRepo;

	/**
	 * Idempotent: each role is saved only when getRole finds none under that name, so repeated
	 * calls create no duplicate rows.
	 */
	@Override
	@Transactional
	public void createDefaultRoles() {
		Role adminRole = getRole("ROLE_ADMIN");
		if (null == adminRole) {
			Role role = new Role();
			role.setName("ROLE_ADMIN");
			roleRepository.save(role);
			logger.debug("Created ROLE_ADMIN role.");
		}

		Role uRole = getRole("ROLE_USER");
		if (null == uRole) {
			Role role = new Role();
			role.setName("ROLE_USER");
			roleRepository.save(role);
			logger.debug("Created ROLE_USER role.");
		}
	}

	/**
	 * Create default admin and user accounts in the database.
	 */
	@Override
	@Transactional
	public void createDefaultUsers() {
		// Each default account is built only when its name is absent and is saved only when its
		// role exists. If createDefaultRoles has not run, the built user is discarded with a
		// warning.
		User adminUser = getUser("admin");
		if (null == adminUser) {
			adminUser = createDefaultUserHelper("admin", "admin", "", "en", null);
			Role adminRole = getRole("ROLE_ADMIN");
			if (adminRole != null) {
				adminUser.setRoles(Sets.newHashSet(adminRole));
				userRepository.saveAndFlush(adminUser);
				logger.debug("Created admin user.");
			} else {
				logger.warn("Unable to create admin user, because the role was undefined.");
			}
		}

		User uUser = getUser("user");
		if (null == uUser) {
			uUser = createDefaultUserHelper("user", "user", "", "en", null);
			Role uRole = getRole("ROLE_USER");
			if (uRole != null) {
				uUser.setRoles(Sets.newHashSet(uRole));
				userRepository.saveAndFlush(uUser);
				logger.debug("Created user user.");
			} else {
				logger.warn("Unable to create user user, because the role was undefined.");
			}
		}
	}

	/**
	 * Builds a local, enabled, non-deleted user but does not save it. It stores only the encoder's
	 * hash of the password, and a null creationDate means now. It returns null when the name is
	 * already taken.
	 */
	private User createDefaultUserHelper(String name, String fullName, String password, String locale, Date creationDate) {
		User user = null;
		User duplicateUser = getUser(name);
		if (null != duplicateUser) {
			logger.warn("Invalid username: " + name + " Unable to create user.");
			return user;
		}

		user = new User();
		user.setName(name);
		user.setFullName(fullName);
		user.setLocation("Austin, Texas");
		user.setTimeZone("US/Indiana-Starke");
		user.setPasswordHash(passwordEncoder.encode(password));
		user.setLocale(locale);
		user.setCreateDate(null == creationDate ? new Date() : creationDate);
		user.setDeleted(false);
		user.setEnabled(true);
		user.setAccountType(AccountType.LOCAL);
		return user;
	}

	/**
	 * Argument checks throw IllegalArgumentException before any database access. The email-loop
	 * check and the user lookup come after them, so a bad argument never reaches the repository.
	 */
	@Override
	@Transactional
	public UserContactInfo createUserContactInfo(long userId, UserContactInfo userContactInfo) throws LogicException {
		if (null == userContactInfo)
			throw new IllegalArgumentException("null userContactInfo specified");

		if (!StringUtils.hasText(userContactInfo.getName()))
			throw new IllegalArgumentException("userContactInfo.name is required");

		if (!StringUtils.hasText(userContactInfo.getValue()))
			throw new IllegalArgumentException("userContactInfo.value is required");

		if (null == userContactInfo.getType())
			throw new IllegalArgumentException("userContactInfo.type is required");

        // An EMAIL contact equal to the configured mail account setting is rejected, since mail
        // sent to it would come back into the system. The comparison is String.equals, so it is
        // case-sensitive.
        if (userContactInfo.getType() == UserContactType.EMAIL &&
                userContactInfo.getValue().equals(settingsLogic.getStringValue(Setting.MAIL_EMAIL_ADDRESS))) {
            throw new LogicException(
                    "User Notification email address cannot match the email account for setup for Alert Central, an infinite loop of emails may occur.",
                    LogicExceptionCause.USER_EMAIL_MATCHES_AC_EMAIL_ADDRESS);
        }


		User user= getUser(userId);
		if (null == user || user.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(),
					userId);

        // Forcing the id to 0 makes save insert a new row even if the caller passed an existing
        // id. Adding the saved entity to the user's list lets later reads in the same transaction
        // see it.
        userContactInfo.setId(0);
        userContactInfo.setUser(user);
        userContactInfo = userContactInfoRepository.save(userContactInfo);
        user.getContacts().add(userContactInfo);
		return userContactInfo;
	}

	/**
	 * Applies the same argument and email-loop checks as createUserContactInfo, and also requires
	 * a messageFormat.
	 */
	@Override
	@Transactional
	public UserNotificationPref createUserNotificationPref(long userId, UserNotificationPref userNotificationPref)
			throws LogicException {
		if (null == userNotificationPref)
			throw new IllegalArgumentException("null userNotificationPref specified");

		if (!StringUtils.hasText(userNotificationPref.getValue()))
			throw new IllegalArgumentException("userNotificationPref.value is required");

		if (null == userNotificationPref.getType())
			throw new IllegalArgumentException("userNotificationPref.type is required");

		if (null == userNotificationPref.getMessageFormat())
			throw new IllegalArgumentException("userNotificationPref.messageFormat is required");

        if (userNotificationPref.getType() == UserContactType.EMAIL &&
                userNotificationPref.getValue().equals(settingsLogic.getStringValue(Setting.MAIL_EMAIL_ADDRESS))) {
            throw new LogicException(
                    "User Notification email address cannot match the email account for setup for Alert Central, an infinite loop of emails may occur.",
                    LogicExceptionCause.USER_EMAIL_MATCHES_AC_EMAIL_ADDRESS);
        }

		User user = getUser(userId);
		if (null == user || user.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);

		// The check runs before the new pref joins the user's list, so it never matches itself.
		// For example, if the user already has a validated EMAIL pref for the same address,
		// needValidation is false, the new pref is stored as validated, and no message is sent.
		boolean needValidation = !isExistingContact(user, userNotificationPref.getType(), userNotificationPref.getValue());
		// A shared address keeps the validated state it already has.
		if (!needValidation)
			userNotificationPref.setValidated(isValidatedContact(user, userNotificationPref.getType(), userNotificationPref.getValue()));

		userNotificationPref.setId(0);
		userNotificationPref.setUser(user);

		userNotificationPref = userNotificationPrefsRepository.save(userNotificationPref);
        user.getNotificationPrefs().add(userNotificationPref);
		// The message is sent only after save, because sendValidationMessage records pref.getId()
		// in the SentNotification.
		if (needValidation)
			sendValidationMessage(userNotificationPref);
		return userNotificationPref;
	}

	/**
	 * Scans the user's prefs linearly. Enum types are compared by identity and addresses with
	 * case-sensitive equals, regardless of whether each pref is enabled or validated.
	 */
	private boolean isExistingContact(User user, UserContactType type, String address) {
		List<UserNotificationPref> notifPrefs = user.getNotificationPrefs();
		for (UserNotificationPref notifPref : notifPrefs) {
			if (type == notifPref.getType() && address.equals(notifPref.getValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when some matching pref is itself validated. With two matching prefs, one
	 * validated and one not, the result is true.
	 */
	private boolean isValidatedContact(User user, UserContactType type, String address) {
		for (UserNotificationPref notifPref : user.getNotificationPrefs()) {
			if (type == notifPref.getType() && address.equals(notifPref.getValue()) && notifPref.isValidated()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches names case-insensitively and excludes userId itself, with no deleted filter. So
	 * "Bob" is not unique if another user, even a soft-deleted one, is named "bob".
	 */
	private boolean isUniqueUserName(String userName, long userId) {
		BooleanBuilder bb = new BooleanBuilder(QUser.user.name.equalsIgnoreCase(userName));
		bb.and(QUser.user.id.ne(userId));
		return userRepository.count(bb) == 0;
	}

	/**
	 * This is a soft delete. The checks run in order: the user exists and is not deleted, the user
	 * is not the logged-on user, and the user is not the last enabled admin.
	 */
	@Override
	@Transactional
	public void deleteUser(long userId) throws LogicException {
		User userToDelete = getUser(userId);
		if (null == userToDelete || userToDelete.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);
		long currectUserId = systemLogic.getLoggedOnUserId();
		if (userToDelete.getId() == currectUserId)
			throw new LogicException("Cannot delete logged in user.",
					LogicExceptionCause.USER_CANNOT_DELETE_ACTUAL);

		// isThereAnotherEnabledAdminUser excludes this user, so deleting the only enabled,
		// non-deleted admin is refused, while a non-admin skips the count query entirely.
		if (userToDelete.isAdmin() && !isThereAnotherEnabledAdminUser(userId))
			throw new LogicException("Cannot delete last admin user.",
					LogicExceptionCause.USER_CANNOT_DELETE_LAST_ADMIN);

		// The deleted flag is saved and flushed before the escalation policy and group schedule
		// handlers run, so it is already written when they execute.
		userToDelete.setDeleted(true);
		userRepository.saveAndFlush(userToDelete);

		escPolicyLogic.handleUserDeleted(userToDelete);

		grpScheduleInternalLogic.handleUserDeleted(userToDelete);

		// remove the user from all the groups it belongs to
		for (Group group : userToDelete.getGroups()) {
			// Membership is removed on the Group side, and those managed changes are written when
			// the transaction commits.
			group.removeUser(userToDelete);
		}
	}

	/**
	 * With rollbackFor LogicException, a failure on any id, such as the last admin, also undoes
	 * the deletions already made earlier in the array. The deleteUser calls run inside this
	 * method's transaction.
	 */
	@Override
	@Transactional(rollbackFor = LogicException.class)
	public void deleteUsers(long[] userIds) throws LogicException {
		if (null == userIds)
			throw new IllegalArgumentException("null userIds specified");
		for (long id : userIds) {
			deleteUser(id);
		}
	}

	@Override
	public List<Role> getAllRoles() {
		return roleRepository.findAll();
	}

	@Override
	@Transactional(readOnly = true)
	public List<User> getAllUsers() {
		// Lists.newArrayList turns the repository's Iterable into a List containing only users not
		// flagged deleted.
		return Lists.newArrayList(userRepository.findAll(QUser.user.deleted.eq(false)));
	}

	@Override
	@Transactional(readOnly = true)
	public List<User> getAllAdmins() {
		// The inner join means users without roles never appear. Deleted users are filtered in the
		// query itself.
		Query q = em.createQuery(
				"select user from User user inner join user.roles role where user.deleted='false' and role.name='ROLE_ADMIN'");
		return q.getResultList();
	}

	@Override
	public List<UserContactInfo> getAllUserContacts() {
		return userContactInfoRepository.findAll();
	}

	@Override
	public List<UserNotificationPref> getAllUserNotificationPrefs() {
		return userNotificationPrefsRepository.findAll();
	}


	@Override
	public UserContactInfo getUserContactInfo(long userContactInfoId) {
		// Returns null when no row has that id. Callers then check that the entity belongs to the
		// expected user.
		return userContactInfoRepository.findOne(userContactInfoId);
	}

	@Override
	public UserNotificationPref getUserNotificationPref(long userNotificationPrefsId) {
		return userNotificationPrefsRepository.findOne(userNotificationPrefsId);
	}

	@Override
	@Transactional(readOnly = true)
	public List<UserContactInfo> getUserContacts(long userId) throws LogicException {
		// A soft-deleted user is treated exactly like a missing one.
		User user = getUser(userId);
		if (null == user || user.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);
		List<UserContactInfo> contacts = user.getContacts();
		contacts.size();// do a touch, so if we're past the transaction, we
						// don't have load on demand problems.
		return contacts;
	}

    @Override
    @Transactional(readOnly = true)
    public Map<Long, String> getUserGroupForReport(long userId) {
        // Unlike the throwing getters, a missing or deleted user yields an empty map and a
        // warning. The map is keyed by group id and includes deleted groups, unlike getUserColor.
        Map<Long, String> map = new HashMap<>();
        User user = getUser(userId);
        if (null == user || user.isDeleted()) {
            logger.warn("User with ID=" + userId + " not found.");
        } else {
            // if the user belong to  one or more than one group then list out all groups
            for (Group g : user.getGroups()) {
                map.put(g.getId(), g.getName());
            }
        }
        return map;
    }

    @Override
    @Transactional(readOnly = true)
    public String getUserColor(long userId) {
        // "0" is returned for a missing user, a user with no groups, or a user whose groups are
        // all deleted.
        String color = "0";
        User user = getUser(userId);
        if (null == user || user.isDeleted()) {
            logger.warn("User with ID=" + userId + " not found.");
        } else {
            // use the color of the last group that isn't deleted
            Iterator<Group> itr = user.getGroups().iterator();
            // Each non-deleted group overwrites groupColor, so the result follows the collection's
            // iteration order. For groups [A deleted, B red, C blue] the result is blue, and for
            // [B red, A deleted] it is red.
            String groupColor = color;
            while (itr.hasNext()) {
                Group g = itr.next();
                if (g.isDeleted()) {
                    continue;
                } else {
                    groupColor = g.getColor();
                }

            }
            if (!user.getGroups().isEmpty()) {
                color = groupColor;
            }
        }
        return color;
    }
	@Override
	@Transactional(readOnly = true)
	public List<UserNotificationPref> getNotificationPrefs(long userId) throws LogicException {
		User user = getUser(userId);
		if (null == user || user.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);
		List<UserNotificationPref> prefs = user.getNotificationPrefs();
		prefs.size();// do a touch, so if we're past the transaction, we don't
						// have load on demand problems.
		return prefs;
	}

	/**
	 * A logged-on id of 0 yields null without a lookup. Any other id goes through getUser, which
	 * does not filter deleted users.
	 */
	@Override
	@Transactional(readOnly = true)
	public User getLoggedOnUser() {
		long userId = systemLogic.getLoggedOnUserId();
		if (0 == userId)
			return null;
		return getUser(userId);
	}

	/**
	 * Only ROLE_ADMIN and ROLE_USER pass, in any letter case, and the name goes on to findByName
	 * as given. Null or any other name logs a warning and returns null.
	 */
	@Override
	public Role getRole(String roleName) {
		if (null == roleName || !"ROLE_ADMIN".equalsIgnoreCase(roleName) && !"ROLE_USER".equalsIgnoreCase(roleName)) {
			logger.warn("Invalid role: " + roleName);
			return null;
		}

		return roleRepository.findByName(roleName);
	}

	@Override
	public User getUser(long userId) {
		return userRepository.findOne(userId);
	}

	/**
	 * A null name throws. Deleted users are returned too, which createUser relies on to revive an
	 * old account.
	 */
	@Override
	public User getUser(String userName) {
		if (null == userName)
			throw new IllegalArgumentException("userName is null");
		return userRepository.findByName(userName);
	}

	@Override
	public long getUserCount() {
		// Counts only users not flagged deleted.
		return userRepository.count(QUser.user.deleted.eq(false));
	}

	/**
	 * Only AD and LOCAL account types may be created. The name must have text, the time zone must
	 * parse through LogicUtils.parseTimeZoneId, and the password must be non-null, although it may
	 * be empty.
	 */
	@Override
	@Transactional
	public User createUser(User user, String password) throws LogicException {
		if (null == user)
			throw new IllegalArgumentException("null user specified");

		if (null == password)
			throw new IllegalArgumentException("Password is required");

		// only AD and LOCAL accounts can be created
		if (AccountType.AD != user.getAccountType() && AccountType.LOCAL != user.getAccountType())
			throw new IllegalArgumentException("Invalid account type for user.");

		String loginName = user.getName();
		if (!StringUtils.hasText(loginName))
			throw new IllegalArgumentException("user.name is required");

        // validation of timezone
        if (LogicUtils.parseTimeZoneId(user.getTimeZone()) == null)
            throw new IllegalArgumentException("Invalid timezone: " + user.getTimeZone());

        // A soft-deleted user with this name is revived instead of adding a second row with the
        // same name, while a live match throws USER_LOGINNAME_NOT_UNIQUE.
        User tmpUser = getUser(loginName);
        if (null != tmpUser) {
            if (tmpUser.isDeleted())
                return undeleteAndUpdateUser(tmpUser, user, password);
            else
                throw new LogicException("Login name: " + loginName + " not unique.",
                        LogicExceptionCause.USER_LOGINNAME_NOT_UNIQUE, loginName);
        }
		Date now = new Date();
		user.setUserId(0);
		user.setCreateDate(now);
		user.setDeleted(false);
		user.setPasswordHash(passwordEncoder.encode(password));
        // lastPwdSet starts the expiry clock that getAndEnforcePasswordExpireDays measures.
        user.setLastPwdSet(now);

		// look up each given role in the database
		Set<Role> roles = new HashSet<>();
		// Only the id of each given Role is used, and it is swapped for the managed entity loaded
		// by id. A null role throws, an unknown id throws ENTITY_NOT_FOUND, and an empty set
		// leaves the user with no roles.
		for (Role role : user.getRoles()) {
			if (null == role)
				throw new IllegalArgumentException("null role specified");

			long roleId = role.getId();
            Role dbRole = roleRepository.findOne(roleId);
			if (null == dbRole)
				throw new LogicException("Role with ID=" + roleId + " not found.",
						LogicExceptionCause.ENTITY_NOT_FOUND, Role.class.getSimpleName(), roleId);
			roles.add(dbRole);
		}
		user.setRoles(roles);

		user = userRepository.saveAndFlush(user);
		return user;
	}

	/**
	 * Revives a soft-deleted account in place, keeping its row and id. The deleted flag is cleared
	 * first because updatePhoto, deleteUserNotificationPrefs, deleteUserContactInfos and
	 * updateUser all reject a user that is still flagged deleted.
	 */
	private User undeleteAndUpdateUser(User existingUser, User newUser, String password) throws LogicException {
		// reset everything about the user, taking the account type and
		// user sid from the new user
		existingUser.setDeleted(false);
		existingUser.setAccountType(newUser.getAccountType());
		existingUser.setUserSid(newUser.getUserSid());

		long id = existingUser.getId();
		// The hash is blanked here. updateUser sets a new hash only when the password has text, so
		// an empty password leaves the hash blank.
		existingUser.setPasswordHash("");
		updatePhoto(existingUser.getId(), null);
		existingUser.setTimeZone("");
		existingUser.setLocation("");
		existingUser.setBadLoginAttempts(0);
		existingUser.setEnabled(true);
		existingUser.setFullName("");
		existingUser.setLastVersionAcceptedEULA("");
		existingUser.setCreateDate(new Date());
        existingUser.setLastPwdSet(new Date());

		// if they have existing contacts, delete them
		List<UserNotificationPref> prefList = existingUser.getNotificationPrefs();
		// Ids are copied into an array first, because the delete call removes entries from this
		// same list while it loops.
		if (prefList.size() > 0) {
			long[] prefIds = new long[prefList.size()];
			for (int i = 0; i < prefIds.length; i++)
				prefIds[i] = prefList.get(i).getId();
			deleteUserNotificationPrefs(id, prefIds);
		}

		List<UserContactInfo> contactList = existingUser.getContacts();
		// Contact infos are cleared the same way, by id array, through deleteUserContactInfos.
		if (contactList.size() > 0) {
			long[] contactIds = new long[contactList.size()];
			for (int i = 0; i < contactIds.length; i++)
				contactIds[i] = contactList.get(i).getId();
			deleteUserContactInfos(id, contactIds);
		}

		// Blank fields on newUser leave the empty values set above, since updateUser only copies
		// fields that have text.
		return updateUser(existingUser.getId(), newUser, password);
	}

	/**
	 * With rollbackFor LogicException, a permission or last-admin failure undoes the name change
	 * and any other edits made before it was thrown.
	 */
	@Transactional(rollbackFor = LogicException.class)
	@Override
	public User updateUser(long userId, User user, String newPassword) throws LogicException {
		if (null == user)
			throw new IllegalArgumentException("null user specified");

		if (!StringUtils.hasText(user.getName()))
			throw new IllegalArgumentException("user.name is required");

		User dbUser = getUser(userId);
		if (null == dbUser || dbUser.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);

		String newLoginName = user.getName();
		String oldLoginName = dbUser.getName();
		// Keeping the exact same name skips the uniqueness query. A case-only rename such as "bob"
		// to "Bob" still runs it, but the query excludes this user's own id.
		if (!newLoginName.equals(oldLoginName) && !isUniqueUserName(newLoginName, userId))
			throw new LogicException("Login name: " + newLoginName + " is already used.",
					LogicExceptionCause.USER_LOGINNAME_NOT_UNIQUE, newLoginName);
		dbUser.setName(newLoginName);

		User activeUser = getLoggedOnUser();
		boolean updatingActiveUser = userId == activeUser.getId();
		// This is true only for an enabled-to-disabled transition, not when the account was
		// already disabled.
		boolean userDisabled = dbUser.isEnabled() && !user.isEnabled();
		if (updatingActiveUser && userDisabled)
			throw new LogicException("Cannot disable the active user.",
					LogicExceptionCause.USER_CANNOT_DISABLE_ACTUAL);

		boolean isActiveAdmin = false;
		for (Role role : activeUser.getRoles()) {
            if ("ROLE_ADMIN".equals(role.getName())) {
				isActiveAdmin = true;
				break;
			}
		}
		// Non-admins may edit only their own account, and the test relies on User.equals.
		if (!isActiveAdmin && !activeUser.equals(dbUser))
			throw new LogicException("Cannot modify other users.",
					LogicExceptionCause.USER_ACCESS_DENIED);

		// Roles change when any new id is absent from the old set, or when old ids remain after
		// matching. For example, old {1,2} and new {2} leaves {1}, so roles changed, while new
		// {2,1} matches fully. A null or empty role set keeps the stored roles.
		boolean rolesChanged = false;

		// if caller provided no roles or empty roles, the existing roles are kept
		if (user.getRoles() != null && !user.getRoles().isEmpty()) {
			Set<Long> oldRoleIds = new HashSet<>();
			for (Role role : dbUser.getRoles())
				oldRoleIds.add(role.getId());

			for (Role role : user.getRoles()) {
				if (!oldRoleIds.contains(role.getId())) {
					rolesChanged = true;
					break;
				}
				oldRoleIds.remove(role.getId());
			}
			if (!oldRoleIds.isEmpty())
				rolesChanged = true;
		}

		if (!isActiveAdmin && rolesChanged)
			throw new LogicException("User does not have admin privileges, cannot update roles.",
					LogicExceptionCause.USER_CANNOT_UPDATE_ROLE, activeUser.getName());

		if (updatingActiveUser && rolesChanged)
			throw new LogicException("Cannot change active user's role.",
					LogicExceptionCause.USER_CANNOT_UPDATE_ROLE, activeUser.getName());

		// isAdmin reads the stored roles, while the new admin state below reads the names on the
		// caller's Role objects, even though roles are later reloaded by id.
		boolean isAdmin = false;
		for (Role role : dbUser.getRoles()) {
            if ("ROLE_ADMIN".equals(role.getName())) {
				isAdmin = true;
				break;
			}
		}
		boolean adminRoleRemoved = false;
		if (isAdmin && rolesChanged) {
			boolean newIsAdmin = false;
			for (Role role : user.getRoles()) {
				if (null == role)
					throw new IllegalArgumentException("null Rule specified");

                if ("ROLE_ADMIN".equals(role.getName())) {
					newIsAdmin = true;
					break;
				}
			}
			adminRoleRemoved = !newIsAdmin;
		}
		// if disabling last admin user, or removing admin role from the last
		// admin user, throw
		boolean needToCheckLastAdmin = isAdmin && (userDisabled || adminRoleRemoved);
		// When the admin role is removed and the account is also disabled, the role-removal
		// message is the one thrown.
		if (needToCheckLastAdmin && !isThereAnotherEnabledAdminUser(userId)) {
			if (adminRoleRemoved)
				throw new LogicException("Cannot remove ADMIN role from the last enabled admin user.",
						LogicExceptionCause.USER_CANNOT_REMOVE_LAST_ADMIN_ROLE);
			throw new LogicException("Cannot disable the last enabled admin user.",
					LogicExceptionCause.USER_CANNOT_DISABLE_LAST_ADMIN);
		}

        // Blank values are skipped, so this method cannot clear a stored time zone, full name,
        // locale, location or EULA version.
        String timeZone = user.getTimeZone();
        if (StringUtils.hasText(timeZone)) {
            if (LogicUtils.parseTimeZoneId(timeZone) == null)
                throw new IllegalArgumentException("Invalid timezone: " + timeZone);
            dbUser.setTimeZone(timeZone);
        }
		if (StringUtils.hasText(user.getFullName()))
			dbUser.setFullName(user.getFullName());
		if (StringUtils.hasText(user.getLocale()))
			dbUser.setLocale(user.getLocale());
		if (StringUtils.hasText(user.getLocation()))
			dbUser.setLocation(user.getLocation());
		if (StringUtils.hasText(user.getLastVersionAcceptedEULA()))
			dbUser.setLastVersionAcceptedEULA(user.getLastVersionAcceptedEULA());

		// userEnabled is true only on a disabled-to-enabled transition. Re-enabling also resets
		// the failed-login counter, so an account locked by incrementFailCount starts from zero.
		boolean userEnabled = false;
		if (dbUser.isEnabled() != user.isEnabled()) {
			userEnabled = user.isEnabled();
			dbUser.setEnabled(user.isEnabled());
			if (user.isEnabled()) {
				dbUser.setBadLoginAttempts(0);
			}
		}

		// The reuse check runs only on the re-enable transition and compares the new password
		// against the stored hash. An ordinary password change can set the same password again.
		if (StringUtils.hasText(newPassword)) {
			// we can't reuse the expired password
			if (userEnabled && passwordEncoder.matches(newPassword, dbUser.getPasswordHash()))
				throw new LogicException(LogicExceptionCause.USER_CANNOT_REUSE_EXPIRED_PASSWORD);
			dbUser.setPasswordHash(passwordEncoder.encode(newPassword));
			dbUser.setLastPwdSet(new Date());
		}

		// Roles are replaced by managed entities loaded by id. If one id is missing, the exception
		// rolls back the clear.
		if (rolesChanged) {
			dbUser.getRoles().clear();
			for (Role role : user.getRoles()) {
				long roleId = role.getId();
				Role dbRole = roleRepository.findOne(roleId);
				if (null == dbRole)
					throw new LogicException("Role with ID=" + roleId + " not found.",
							LogicExceptionCause.ENTITY_NOT_FOUND, Role.class.getSimpleName(), roleId);
				dbUser.getRoles().add(dbRole);
			}
		}

		return userRepository.saveAndFlush(dbUser);
	}

	/**
	 * Counts users other than userId that have any role named ROLE_ADMIN, are not deleted and are
	 * enabled. A result of zero means userId is the last one.
	 */
	private boolean isThereAnotherEnabledAdminUser(long userId) {
		QUser user = QUser.user;
		BooleanBuilder bb = new BooleanBuilder(user.roles.any().name.eq("ROLE_ADMIN"));
		bb.and(user.id.ne(userId));
		bb.and(user.deleted.eq(false));
		bb.and(user.enabled.eq(true));
		return userRepository.count(bb) > 0;
	}

	/**
	 * Applies the same checks as createUserContactInfo. A contact that belongs to a different user
	 * is reported as not found, just like a missing one.
	 */
	@Override
	@Transactional
	public UserContactInfo updateUserContactInfo(long userId, long userContactId, UserContactInfo contactInfo)
			throws LogicException {
		if (null == contactInfo)
			throw new IllegalArgumentException("null userContactInfo specified");

		if (!StringUtils.hasText(contactInfo.getName()))
			throw new IllegalArgumentException("userContactInfo.name is required");

		if (!StringUtils.hasText(contactInfo.getValue()))
			throw new IllegalArgumentException("userContactInfo.value is required");

		if (null == contactInfo.getType())
			throw new IllegalArgumentException("userContactInfo.type is required");

        if (contactInfo.getType() == UserContactType.EMAIL &&
                contactInfo.getValue().equals(settingsLogic.getStringValue(Setting.MAIL_EMAIL_ADDRESS))) {
            throw new LogicException(
                    "User Notification email address cannot match the email account for setup for Alert Central, an infinite loop of emails may occur.",
                    LogicExceptionCause.USER_EMAIL_MATCHES_AC_EMAIL_ADDRESS);
        }

		User user = getUser(userId);
		if (null == user || user.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);

		UserContactInfo dbContactInfo = getUserContactInfo(userContactId);
		if (null == dbContactInfo || dbContactInfo.getUserId() != userId)
			throw new LogicException(
					"UserContactInfo with ID=" + userContactId + " not found for user " + userId,
					LogicExceptionCause.ENTITY_NOT_FOUND, UserContactInfo.class.getSimpleName(),
					userContactId);

		// Only name, value and type are copied, so the id and owner of the stored contact never
		// change.
		dbContactInfo.setName(contactInfo.getName());
		dbContactInfo.setValue(contactInfo.getValue());
		dbContactInfo.setType(contactInfo.getType());

		dbContactInfo = userContactInfoRepository.saveAndFlush(dbContactInfo);
		return dbContactInfo;
	}

	/**
	 * Applies the same argument and email-loop checks as createUserNotificationPref, and requires
	 * the pref to belong to userId.
	 */
	@Transactional
	@Override
	public UserNotificationPref updateUserNotificationPref(long userId, long userNotificationId,
			UserNotificationPref notifPref) throws LogicException {
		if (null == notifPref)
			throw new IllegalArgumentException("null userNotificationPref specified");

		if (!StringUtils.hasText(notifPref.getValue()))
			throw new IllegalArgumentException("userNotificationPref.value is required");

		if (null == notifPref.getType())
			throw new IllegalArgumentException("userNotificationPref.type is required");

		if (null == notifPref.getMessageFormat())
			throw new IllegalArgumentException("userNotificationPref.messageFormat is required");

        if (notifPref.getType() == UserContactType.EMAIL &&
                notifPref.getValue().equals(settingsLogic.getStringValue(Setting.MAIL_EMAIL_ADDRESS))) {
            throw new LogicException(
                    "User Notification email address cannot match the email account for setup for Alert Central, an infinite loop of emails may occur.",
                    LogicExceptionCause.USER_EMAIL_MATCHES_AC_EMAIL_ADDRESS);
        }

		User user = getUser(userId);
		if (null == user || user.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);

		UserNotificationPref dbNotifPref = getUserNotificationPref(userNotificationId);
		if (null == dbNotifPref || dbNotifPref.getUserId() != userId)
			throw new LogicException(
					"UserNotificationPref with ID=" + userNotificationId + " not found for user "
							+ userId,
					LogicExceptionCause.ENTITY_NOT_FOUND, UserNotificationPref.class.getSimpleName(),
					userNotificationId);

		// A validation message goes out only when the address changed and no other pref of the
		// same type already holds the new address. The check runs before setValue, so this pref
		// still carries its old value. A changed address takes the validated state of that address.
		boolean needValidation = !dbNotifPref.getValue().equals(notifPref.getValue())
				&& !isExistingContact(user, notifPref.getType(), notifPref.getValue());
		if (!dbNotifPref.getValue().equals(notifPref.getValue()))
			dbNotifPref.setValidated(isValidatedContact(user, notifPref.getType(), notifPref.getValue()));

		// Every editable field is overwritten, including order, timeout and enabled, so callers
		// must send complete values and not just the changed ones.
		dbNotifPref.setValue(notifPref.getValue());
		dbNotifPref.setOrder(notifPref.getOrder());
		dbNotifPref.setType(notifPref.getType());
		dbNotifPref.setTimeout(notifPref.getTimeout());
		dbNotifPref.setEnabled(notifPref.isEnabled());
        dbNotifPref.setMessageFormat(notifPref.getMessageFormat());
		dbNotifPref = userNotificationPrefsRepository.saveAndFlush(dbNotifPref);

		// The message is sent after saveAndFlush, so it carries the pref's stored state.
		if (needValidation)
			sendValidationMessage(dbNotifPref);

		return dbNotifPref;
	}

	/**
	 * An id of 0 means create and any other id means update, with items handled in list order. Any
	 * LogicException rolls back the whole list, and a null entry throws after earlier items have
	 * been processed.
	 */
	@Override
	@Transactional(rollbackFor = LogicException.class)
	public void saveUserNotificationPrefs(long userId, List<UserNotificationPref> values)  throws LogicException {
		if (null == values)
			throw new IllegalArgumentException("null values specified");

		User user = getUser(userId);
		if (null == user || user.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);

		for (UserNotificationPref pref : values) {
			if (null == pref)
				throw new IllegalArgumentException("null value specified in the array");

			if (pref.getId() == 0)
				createUserNotificationPref(userId, pref);
			else
				updateUserNotificationPref(userId, pref.getId(), pref);
		}
	}

	/**
	 * Follows the same create-or-update rule by id and the same whole-list rollback for contact
	 * infos.
	 */
	@Override
	@Transactional(rollbackFor = LogicException.class)
	public void saveUserContactInfos(long userId, List<UserContactInfo> values) throws LogicException {
		if (null == values)
			throw new IllegalArgumentException("null values specified");

		User user = getUser(userId);
		if (null == user || user.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);

		for (UserContactInfo contact : values) {
			if (null == contact)
				throw new IllegalArgumentException("null value specified in the array");

			if (contact.getId() == 0)
				createUserContactInfo(userId, contact);
			else
				updateUserContactInfo(userId, contact.getId(), contact);
		}
	}

	/**
	 * Each id must belong to userId or the call throws. Because of rollbackFor, deletions already
	 * made for earlier ids in the array are undone.
	 */
	@Override
	@Transactional(rollbackFor = LogicException.class)
	public void deleteUserNotificationPrefs(long userId, long[] prefIds) throws LogicException {
		if (null == prefIds)
			throw new IllegalArgumentException("null prefIds specified");

		User user = getUser(userId);
		if (null == user || user.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);

		for (long notifPrefId : prefIds) {
			UserNotificationPref notifPref = getUserNotificationPref(notifPrefId);
			if (null == notifPref || notifPref.getUserId() != userId)
				throw new LogicException(
						"UserNotificationPref with ID=" + notifPrefId + " not found for user "
								+ userId,
						LogicExceptionCause.ENTITY_NOT_FOUND, UserNotificationPref.class.getSimpleName(),
						notifPrefId);
			// Removing the pref from the user's list keeps the in-memory collection consistent
			// with the deleted row for the rest of the transaction.
			user.getNotificationPrefs().remove(notifPref);
			userNotificationPrefsRepository.delete(notifPref);
		}
	}

	/**
	 * Follows the same ownership check and rollback rule for contact infos.
	 */
	@Override
	@Transactional(rollbackFor = LogicException.class)
	public void deleteUserContactInfos(long userId, long[] contactIds) throws LogicException {
		if (null == contactIds)
			throw new IllegalArgumentException("null contactIds specified");

		User user = getUser(userId);
		if (null == user || user.isDeleted())
			throw new LogicException("User with ID=" + userId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND, User.class.getSimpleName(), userId);

		for (long contactId : contactIds) {
			UserContactInfo contact = getUserContactInfo(contactId);
			if (null == contact || contact.getUserId() != userId)
				throw new LogicException("UserContactInfo with ID=" + contactId
						+ " not found for user " + userId, LogicExceptionCause.ENTITY_NOT_FOUND,
						UserContactInfo.class.getSimpleName(), contactId);
			user.getContacts().remove(contact);
			userContactInfoRepository.delete(contact);
		}
	}

	private void sendValidationMessage(UserNotificationPref pref) {

        // record a sent notification for the validation request
        SentNotification sentNotification = new SentNotification();
        // The record stores the type, address and pref id, so the sent request can be matched back
        // to the pref it validates.
        sentNotification.setTimeCreated(new Date());
        sentNotification.setAlertId(0);
        sentNotification.setContactType(pref.getType());
        sentNotification.setUserId(pref.getUserId());
        sentNotification.setDestinationId(pref.getValue());
        sentNotification.setUserUserNotificationPrefId(pref.getId());

        // here we are flushing so we can get access to sentNotification id, which we then pass to the notification enqueuer
        sentNotification = sentNotificationRepo.saveAndFlush(sentNotification);

        NotificationData data = new NotificationData(
                        NotificationMessageType.CONTACT_VALIDATION_REQUEST,
                        LogicUtils.contactTypeToNotificationType(pref.getType()),
                        pref.getValue(),
                        sentNotification.getId());

		// The pref goes through DbEntityUtils.loadIfPossible before it is attached to the message
		// as the notifPref property.
		DbEntityUtils.loadIfPossible(pref);
		data.setProperty("notifPref", pref);
		
		notificationJmsQueue.convertAndSend(data);
	}
	
	/**
	 * A pref that is missing or belongs to another user only logs a warning. Otherwise matching
	 * prefs are marked validated and a CONTACT_VALIDATION_RESPONSE is queued.
	 */
	@Override
	@Transactional
	public void handleValidationResponse(long userId, long notifPrefId) {
		UserNotificationPref pref = validateNotificationPref(userId, notifPrefId);
		if (null == pref) {
			logger.warn("could not validate user notification preference for userId="
					+ userId + ", notifPrefId=" + notifPrefId);
			return;
		}
		
		DbEntityUtils.loadIfPossible(pref);
		
		NotificationData data = new NotificationData(
				NotificationMessageType.CONTACT_VALIDATION_RESPONSE,
				LogicUtils.contactTypeToNotificationType(pref.getType()), pref.getValue());
		data.setProperty("notifPref", pref);
	
		notificationJmsQueue.convertAndSend(data);
	}
	
	/**
	 * Returns null when the pref is missing or owned by someone else. Otherwise it validates by
	 * address and returns the requested pref.
	 */
	private UserNotificationPref validateNotificationPref(long userId,  long notifPrefId) {
		UserNotificationPref notifPref = getUserNotificationPref(notifPrefId);
		if (null == notifPref || notifPref.getUserId() != userId) {
			return null;
		}
		UserContactType type = notifPref.getType();
		String address = notifPref.getValue();
		validateContactAddress(notifPref.getUser(), type, address);
		return notifPref;
	}
	
	/**
	 * Every pref of the user with the same type and address is marked validated, matching how
	 * create and update let a shared address inherit its validated state. The changes are written
	 * when the calling transaction commits.
	 */
	private void validateContactAddress(User user, UserContactType type, String address) {
		List<UserNotificationPref> notifPrefs = user.getNotificationPrefs();
		for (UserNotificationPref notifPref : notifPrefs) {
			if (type == notifPref.getType() && address.equals(notifPref.getValue())) {
				notifPref.setValidated(true);
			}
		}
	}

	/**
	 * An unknown name is silently ignored. The incremented count is saved even when lockout is
	 * turned off.
	 */
	@Override
	@Transactional
	public void incrementFailCount(String name) {
		User u = this.getUser(name);
		if (null == u) {
			return;
		}
		int badAttempts = u.getBadLoginAttempts() + 1;
		u.setBadLoginAttempts(badAttempts);
		userRepository.saveAndFlush(u);

		if (this.settingsLogic.getBoolValue(Setting.GLOBAL_ACCOUNT_LOCKOUT)) {
			long maxBadAttempts = settingsLogic.getNumberValue(Setting.GLOBAL_ACCOUNT_LOCKOUT_FAILED_ATTEMPTS);
			// With a limit of 5, attempt 5 disables the account and sends alerts. Attempt 6
			// disables it again but sends nothing, because the next test needs an exact match.
			if (badAttempts >= maxBadAttempts) {
				u.setEnabled(false);
				userRepository.saveAndFlush(u);
				logger.warn("Account " + name + " disabled for " + badAttempts + " bad password attempts.");

				// only send the message when the limit is first reached
				if (badAttempts == maxBadAttempts) {
					// let user know the account has been locked out
					for (UserNotificationPref pref : u.getNotificationPrefs()) {
						// One message goes to every notification pref of the user, whatever its
						// enabled or validated flag.
						NotificationData data = new NotificationData(
								NotificationMessageType.ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS,
								LogicUtils.contactTypeToNotificationType(pref.getType()), pref.getValue());
								DbEntityUtils.loadIfPossible(pref);
						data.setProperty("notifPref", pref);
						data.setProperty("badAttemptCount", badAttempts);
						notificationJmsQueue.convertAndSend(data);
					}
				}
			}
		}
	}

	@Override
	@Transactional
	public long getAndEnforcePasswordExpireDays() {
		long userId = this.systemLogic.getLoggedOnUserId();
		User u = getUser(userId);
		if (null == u) {
			return -1;
		}

		// clear the bad login attempts if needed
		int badAttempts = u.getBadLoginAttempts();
		// This resets the failed-login counter for the logged-on user whenever the method runs.
		if (badAttempts != 0) {
			u.setBadLoginAttempts(0);
			userRepository.save(u);
		}

		// now let's check if we need to disable the user
		if (settingsLogic.getBoolValue(Setting.GLOBAL_PASSWORD_EXPIRES)) {
			long expireDays = settingsLogic.getNumberValue(Setting.GLOBAL_PASSWORD_EXPIRE_DAYS);
			// lastPwdSet must be non-null here. With 30 expire days: 25 elapsed gives 5 remaining
			// and returns 5, 20 elapsed gives 10 and returns -1, and 31 elapsed disables the
			// account and returns 0.
			long deltaDays = (System.currentTimeMillis() - u.getLastPwdSet().getTime()) / ONE_DAY_MILLIS;
			if (deltaDays > 0) {
				if (deltaDays >= expireDays) {
					// the password has expired, disable the account,
					// except for the user with ID 1
					if (userId > 1) {
						logger.warn("Disabling account" + u.getName() + " because the password has expired.");
						u.setEnabled(false);
						userRepository.save(u);
					}
				}

				// This is reached for expired accounts too, so an expired password reports 0 days
				// after the account is disabled.
				long remainingDays = expireDays - deltaDays;
				if (remainingDays < EXPIRE_DAYS_WARNING) {

					// never report negative days remaining
					if (remainingDays < 0) {
						remainingDays = 0;
					}

					return remainingDays;
				}
			}
		}

		return -1;
	}

	@Override
	public boolean hasUserAcceptedCurrentEULA() {
		// Returns false when no user is found. A null stored version never equals the current
		// version.
		long userId = this.systemLogic.getLoggedOnUserId();
		User u = getUser(userId);
		if (null == u) {
			return false;
		}

		String userVersion = u.getLastVersionAcceptedEULA();
		String currentVersion = systemLogic.getCurrentEula().getVersion();
		return currentVersion.equals(userVersion);
	}

	@Override
	public void setAcceptedEulaVersion(String version) {
		// No user is a silent no-op, and the version string is stored as given without comparing
		// it to the current EULA.
		long userId = this.systemLogic.getLoggedOnUserId();
		User u = getUser(userId);
		if (null == u) {
			return;
		}

		u.setLastVersionAcceptedEULA(version);
		userRepository.saveAndFlush(u);
	}
	
	/**
	 * Writes the users.photo column directly through JDBC, bypassing the entity. Null bytes clear
	 * it, which undeleteAndUpdateUser relies on.
	 */
	@Override
    @Transactional
    public void updatePhoto(long userId, byte[] bytes) throws LogicException {
        User user = getUser(userId);
        if (null == user || user.isDeleted())
            throw new LogicException("User with ID=" + userId + " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
                    User.class.getSimpleName(), userId);

        JdbcTemplate jdbc = new JdbcTemplate(this.dataSource);
        jdbc.update("UPDATE users SET photo=? WHERE id=?", new Object[] { bytes, userId });
	}

    /**
     * Unlike updatePhoto, this accepts soft-deleted users. It returns null when the stored photo
     * column is NULL.
     */
    @Override
    public byte[] getUserPhoto(long userId) throws LogicException {
        User user = getUser(userId);
        if (null == user)
            throw new LogicException("User with ID=" + userId + " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
                    User.class.getSimpleName(), userId);

        JdbcTemplate jdbc = new JdbcTemplate(this.dataSource);
        byte[] bytes = jdbc.queryForObject("SELECT photo FROM users WHERE id=?", new Object[] { userId },
                byte[].class);
        return bytes;
	}

}
