/*
 * Manages a user's notification preferences for any authenticated caller. save takes a whole
 * array, create and update handle one preference each, and delete removes preferences by id. Each
 * value object is converted to an entity before UserLogic is called. An ENTITY_NOT_FOUND failure
 * becomes a localized ServiceException chosen by the missing entity's class name, which the
 * exception carries as its string parameter. Other failures, and not-founds naming any other
 * entity, are rethrown unchanged.
 */
package com.telletix.oncall.swis.verbs;

import com.telletix.oncall.ServiceException;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.swis.vo.UserNotificationPrefVO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class UserNotificationPrefsService {
    @Autowired private UserLogic userLogic;
    @Autowired private MessageSource messageSource;

    @PreAuthorize("isAuthenticated()")
    public boolean save(long userId, UserNotificationPrefVO[] values) throws LogicException {
        if (values == null) {
            throw new IllegalArgumentException("null values specified");
        }

        // Conversion happens before the logic call, so a value object that fails to convert stops
        // the save before anything is stored.
        List<UserNotificationPref> prefs = new ArrayList<>(values.length);
        for (UserNotificationPrefVO vo : values) {
            prefs.add(vo.newEntity());
        }

        try {
            userLogic.saveUserNotificationPrefs(userId, prefs);
        } catch (LogicException e) {
            if (e.getCauseCode() == LogicExceptionCause.ENTITY_NOT_FOUND) {
                if (User.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.notfound", e.getLongParam());
                } else if (UserNotificationPref.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.notifPref.notfound", e.getLongParam(), userId);
                }
            }
            throw e;
        }
        return true;
    }

    @PreAuthorize("isAuthenticated()")
    public long create(long userId, UserNotificationPrefVO value) throws LogicException {
        UserNotificationPref pref = value.newEntity();

        try {
            return userLogic.createUserNotificationPref(userId, pref).getId();
        } catch (LogicException e) {
            if (e.getCauseCode() == LogicExceptionCause.ENTITY_NOT_FOUND) {
                // Every not-found from creation is reported as a missing user, because no
                // preference exists yet that could be the missing entity.
                throw new ServiceException(messageSource, "user.notfound", e.getLongParam());
            }
            throw e;
        }
    }

    @PreAuthorize("isAuthenticated()")
    public long update(long userId, UserNotificationPrefVO value) throws LogicException {
        UserNotificationPref pref = value.newEntity();

        try {
            // The preference to change is identified by value.Id, while the new field values come
            // from the entity built from the same value object.
            return userLogic.updateUserNotificationPref(userId, value.Id, pref).getId();
        } catch (LogicException e) {
            if (e.getCauseCode() == LogicExceptionCause.ENTITY_NOT_FOUND) {
                if (User.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.notfound", e.getLongParam());
                } else if (UserNotificationPref.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.notifPref.notfound", e.getLongParam(), userId);
                }
            }
            throw e;
        }
    }

    @PreAuthorize("isAuthenticated()")
    public boolean delete(long userId, long[] prefId) throws LogicException {
        try {
            // The id array is not checked here, so a null or empty array is handled however
            // UserLogic handles it.
            userLogic.deleteUserNotificationPrefs(userId, prefId);
        } catch (LogicException e) {
            if (e.getCauseCode() == LogicExceptionCause.ENTITY_NOT_FOUND) {
                if (User.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.notfound", e.getLongParam());
                } else if (UserNotificationPref.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.notifPref.notfound", e.getLongParam(), userId);
                }
            }
            throw e;
        }
        return true;
    }
}
