package com.telletix.oncall.logic;

import com.telletix.oncall.db.entity.Role;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserContactInfo;
import com.telletix.oncall.db.entity.UserNotificationPref;

import java.util.List;
import java.util.Map;

/**
 * Handles user logic.
 */
public interface UserLogic {

	//predefined roles names
	/** administrator */
	public static final String ROLE_ADMIN = "ROLE_ADMIN";
	/** regular user account */
	public static final String ROLE_USER = "ROLE_USER";

	//predefined initial names
	public static final String ADMIN_NAME = "admin";
	/**
	 * Login name of the regular account paired with ADMIN_NAME; createDefaultUsers is documented
	 * to create it only when it is not already present.
	 */
	public static final String USER_NAME = "user";

	/**
	 * create default roles (administrator and user roles) if they aren't already present, this method should be
	 * called on initialization of the system
	 */
	public void createDefaultRoles();

	/**
	 * create default users (admin and user users) if they aren't already present, this method should be
	 * called on initialization of the system
	 */
	public void createDefaultUsers();

	/**
	 * create new user contact info, on success the command is updated with inserted id
	 * @param userId id of the user for which the user contact info should be created
	 * @param command the command with new user contact info
	 * @return the entity to which the command was copied or replaced
	 * @throws LogicException thrown in the case of logic error
	 */
	public UserContactInfo createUserContactInfo(long userId, UserContactInfo command) throws LogicException;

	/**
	 * create new user notification preference, on success the command is updated with inserted id
	 * @param userId id of the user for which the notification preference should be created
	 * @param command the command with new user notification preference
	 * @return the entity to which the command was copied or replaced
	 * @throws LogicException thrown in the case of logic error
	 */
	public UserNotificationPref createUserNotificationPref(long userId, UserNotificationPref command) throws LogicException;

	/**
	 * delete user with given id
	 * @param userId id of the record to delete
	 * @throws LogicException thrown in the case of logic error
	 */
	public void deleteUser(long userId) throws LogicException;

	/**
	 * delete multiple users at once
	 * @param userIds ids of the records to delete
	 * @throws LogicException thrown in the case of logic error
	 */
	public void deleteUsers(long[] userIds) throws LogicException;

	/**
	 * get all stored roles
	 * @return stored roles
	 */
	public List<Role> getAllRoles();

	/**
	 * get number of users in the system
	 * @return the number
	 */
	public long getUserCount();

	/**
	 * get all users
	 * @return stored users
	 */
	public List<User> getAllUsers();

	/**
	 * get all users with admin role
	 * @return stored admin users
	 */
	public List<User> getAllAdmins();

	/**
	 * get all user contact infos
	 * @return stored user contact infos
	 */
	public List<UserContactInfo> getAllUserContacts();

	/**
	 * get all user notifiation preferences
	 * @return stored user notification preferences
	 */
	public List<UserNotificationPref> getAllUserNotificationPrefs();

	/**
	 * get user contact info
	 * @param userContactInfoId id of the record
	 * @return the record, null if not present
	 */
	public UserContactInfo getUserContactInfo(long userContactInfoId);

	/**
	 * get user notification preference
	 * @param userNotificationPrefId id of the record
	 * @return the record, null if not present
	 */
	public UserNotificationPref getUserNotificationPref(long userNotificationPrefId);

	/**
	 * get all user contact infos for given user
	 * @param userId id of the user for which the contact infos should be returned
	 * @return all user contact infos for given user
	 * @throws LogicException thrown in the case of logic error
	 */
	public List<UserContactInfo> getUserContacts(long userId) throws LogicException;

	/**
	 * get all notification preferences for given user
	 * @param userId id of the user for which the notification preferences should be returned
	 * @return all notification preferences for given user
	 * @throws LogicException thrown in the case of logic error
	 */
	public List<UserNotificationPref> getNotificationPrefs(long userId) throws LogicException;

	/**
	 * get the user entity of the currently logged on user; null if user isn't logged on
	 * @return the currently logged on user
	 */
	public User getLoggedOnUser();

	/**
	 * get role
	 * @param id id of the role to be got
	 * @return the role (admin or user role)
	 */
	public Role getRole(String id);

	/**
	 * get user
	 * @param id id of the user to be got
	 * @return the user
	 */
	public User getUser(long id);

	/**
	 * get user
	 * @param loginName login name of the user to be got
	 * @return the user
	 */
	public User getUser(String loginName);

	/**
	 * create new user
	 * @param command the user with inserted id
	 * @param passwordText the password for the new user
	 * @return the stored user
	 * @throws LogicException thrown in the case of logic error
	 */
	public User createUser(User command, String passwordText) throws LogicException;

	/**
	 * update existing user
	 * @param userId id of the user that should be updated
	 * @param command the command with updated user
	 * @param passwordText password to be updated if specified, null otherwise
	 * @return the stored user
	 * @throws LogicException thrown in the case of logic error
	 */
	public User updateUser(long userId, User command, String passwordText) throws LogicException;

	/**
	 * update the specified user contact info
	 * @param userId id of the user to which the contact should be stored
	 * @param userContactInfoId id of the record that should be updated
	 * @param command the new updated contact info
	 * @return the stored contact info
	 * @throws LogicException thrown in the case of logic error
	 */
	public UserContactInfo updateUserContactInfo(long userId, long userContactInfoId, UserContactInfo command) throws LogicException;

	/**
	 * update the specified notification preference
	 * @param userId id of the user to which the preference should be stored
	 * @param userNotificationPrefId id of the record that should be updated
	 * @param command the new updated notification preference
	 * @return the stored notification preference
	 * @throws LogicException thrown in the case of logic error
	 */
	public UserNotificationPref updateUserNotificationPref(long userId, long userNotificationPrefId, UserNotificationPref command) throws LogicException;

	/**
	 * modifies the specified notification preferences of specified users. this method only saves / updates notification preferences and has no power to modify
	 * any other data (such as user, contact infos etc..)
	 * @param userId the id of the user with whose preferences we're working
	 * @param notificationPreferences the list of certain notification preferences
	 * @throws LogicException thrown in the case of logic error
	 */
	public void saveUserNotificationPrefs(long userId, List<UserNotificationPref> notificationPreferences) throws LogicException;

	/**
	 * modifies the specified user contact infos of specified user. sent entities are saved / updated and also deleted if they do not exist in the passed list
	 * @param userId the id of user to update
	 * @param userContactInfos the list of user contact infos to save
	 * @throws LogicException thrown in the case of logic error
	 */
	public void saveUserContactInfos(long userId, List<UserContactInfo> userContactInfos) throws LogicException;

	/**
	 * removes user's notification preferences
	 * @param userId the id of the current user
	 * @param preferenceIds the collection of notification preference ids
	 * @throws LogicException thrown in the case of logic error
	 */
	public void deleteUserNotificationPrefs(long userId, long[] preferenceIds) throws LogicException;

	/**
	 * removes user's contact infos
	 * @param userId the id of the current user
	 * @param userContactInfoIds the collection of userContactInfo ids
	 * @throws LogicException thrown in the case of logic error
	 */
	public void deleteUserContactInfos(long userId, long[] userContactInfoIds) throws LogicException;

	/**
	 * handles the response to a contact info validation
	 * @param userId id of user to who the validation should be saved
	 * @param validationAttemptId id of the validation attempt served to the user
	 */
	public void handleValidationResponse(long userId, long validationAttemptId);

	/**
	 * increments failed login count for user history
	 * @param userName the user name for which the count should be incremented
	 */
	public void incrementFailCount(String userName);

	/**
	 * gets value of password expiration from GUI settings and enforces it
	 *
	 * @return expiration in days
	 */
	public long getAndEnforcePasswordExpireDays();

	/**
	 * determines if the logged user has accepted current EULA
	 * @return true if EULA is up-to-date, false otherwise
	 */
	public boolean hasUserAcceptedCurrentEULA();

	/**
	 * set the latest displayed EULA version as accepted by user
	 * @param latestDisplayedEulaVersion the EULA version accepted by the user
	 */
	public void setAcceptedEulaVersion(String latestDisplayedEulaVersion);

	/**
	 * updates the photo of the user
	 *
	 * @param userId user id
	 * @param photo byte array with photo
	 * @throws LogicException if user is not found
	 */
	public void updatePhoto(long userId, byte[] photo) throws LogicException;

	/**
	 * gets user photo from db
	 *
	 * @param userId user id
	 * @return byte array with photo
	 * @throws LogicException if user is not found
	 */
	public byte[] getUserPhoto(long userId) throws LogicException;

	/**
	 * gets all groups where user is assigned
	 * @param userId user id
	 * @return Map<Long, String> where key is id and value is corresponding name of group assigned to user
	 * @throws LogicException if user is not found
	 */
	public Map<Long, String> getUserGroupForReport(long userId) throws LogicException;

	/**
	 * gets color string for user
	 * @param id user id
	 * @return color
	 */
	public String getUserColor(long id);
}
