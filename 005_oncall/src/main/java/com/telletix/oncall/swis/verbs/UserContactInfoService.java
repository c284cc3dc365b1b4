/*
 * Manages a user's contact entries for any authenticated caller. save takes a whole array, create
 * and update handle one entry each, and delete removes entries by id. Value objects are turned
 * into entities before UserLogic is called. An ENTITY_NOT_FOUND failure is translated into a
 * localized ServiceException whose message key depends on which entity was missing, as named by
 * the exception's string parameter. Any other LogicException, or a not-found that names some other
 * entity, is rethrown unchanged.
 */
package com.telletix.oncall.swis.verbs;

import com.telletix.oncall.ServiceException;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserContactInfo;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.swis.vo.UserContactInfoVO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class UserContactInfoService {
    @Autowired private UserLogic userLogic;
    @Autowired private MessageSource messageSource;

    @PreAuthorize("isAuthenticated()")
    public boolean save(long userId, UserContactInfoVO[] values) throws LogicException {
        if (values == null) {
            throw new IllegalArgumentException("null values specified");
        }

        // All value objects are converted first, so a failing element stops the call before
        // UserLogic is reached.
        List<UserContactInfo> infos = new ArrayList<>(values.length);
        for (UserContactInfoVO vo : values) {
            infos.add(vo.newEntity());
        }

        try {
            userLogic.saveUserContactInfos(userId, infos);
        } catch (LogicException e) {
            if (e.getCauseCode() == LogicExceptionCause.ENTITY_NOT_FOUND) {
                // The simple class name in getStrParam picks the message. A missing contact entry
                // also passes userId, so contact 42 missing for user 7 gives
                // user.contactInfo.notfound with 42 and 7.
                if (User.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.notfound", e.getLongParam());
                } else if (UserContactInfo.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.contactInfo.notfound", e.getLongParam(), userId);
                }
            }
            throw e;
        }
        return true;
    }

    @PreAuthorize("isAuthenticated()")
    public long create(long userId, UserContactInfoVO value) throws LogicException {
        UserContactInfo info = value.newEntity();

        try {
            return userLogic.createUserContactInfo(userId, info).getId();
        } catch (LogicException e) {
            // Unlike save, update and delete, any not-found here is reported as a missing user,
            // without checking which entity the exception names.
            if (e.getCauseCode() == LogicExceptionCause.ENTITY_NOT_FOUND) {
                throw new ServiceException(messageSource, "user.notfound", e.getLongParam());
            }
            throw e;
        }
    }

    @PreAuthorize("isAuthenticated()")
    public long update(long userId, UserContactInfoVO value) throws LogicException {
        UserContactInfo info = value.newEntity();

        try {
            // The entry to change is identified by value.Id, passed separately from the entity
            // built out of the same value object.
            return userLogic.updateUserContactInfo(userId, value.Id, info).getId();
        } catch (LogicException e) {
            if (e.getCauseCode() == LogicExceptionCause.ENTITY_NOT_FOUND) {
                if (User.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.notfound", e.getLongParam());
                } else if (UserContactInfo.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.contactInfo.notfound", e.getLongParam(), userId);
                }
            }
            throw e;
        }
    }

    @PreAuthorize("isAuthenticated()")
    public boolean delete(long userId, long[] contactIds) throws LogicException {
        try {
            // No input check is made here, so a null or empty id array goes to UserLogic as is,
            // and its handling is decided there.
            userLogic.deleteUserContactInfos(userId, contactIds);
        } catch (LogicException e) {
            if (e.getCauseCode() == LogicExceptionCause.ENTITY_NOT_FOUND) {
                if (User.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.notfound", e.getLongParam());
                } else if (UserContactInfo.class.getSimpleName().equals(e.getStrParam())) {
                    throw new ServiceException(messageSource, "user.contactInfo.notfound", e.getLongParam(), userId);
                }
            }
            throw e;
        }
        return true;
    }
}
