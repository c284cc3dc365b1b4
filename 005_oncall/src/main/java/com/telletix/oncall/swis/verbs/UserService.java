/*
 * Handles local user accounts through UserLogic. Creating users, deleting users and validating
 * contacts need the admin role, while updating a user only needs an authenticated caller. Each
 * method checks or converts its input, then forwards it to UserLogic.
 */
package com.telletix.oncall.swis.verbs;

import com.telletix.oncall.db.entity.AccountType;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.swis.vo.UserVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class UserService {
    @Autowired private UserLogic userLogic;

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public long create(UserVO value, String password) throws LogicException {
        if (value == null) {
            throw new IllegalArgumentException("null value specified");
        }

        User user = value.newEntity();
        // Users created here are always marked LOCAL, whatever the value object held, before the
        // password is handed to createUser.
        user.setAccountType(AccountType.LOCAL);
        user = userLogic.createUser(user, password);
        return user.getId();
    }

    @PreAuthorize("isAuthenticated()")
    public long update(UserVO value, String password) throws LogicException {
        if (value == null) {
            throw new IllegalArgumentException("null value specified");
        }

        User user = value.newEntity();
        // The user to update is taken from the id inside the entity built from the value object,
        // so that id decides which account changes.
        user = userLogic.updateUser(user.getId(), user, password);

        return user.getId();
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public void validateContact(int uid, int nid) throws LogicException {
        userLogic.handleValidationResponse(uid, nid);
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public boolean delete(long[] userIds) throws LogicException {
        // A null array throws before UserLogic is called, while an empty array is passed on.
        if (userIds == null) {
            throw new IllegalArgumentException("Argument 'userIds' cannot be null");
        }

        userLogic.deleteUsers(userIds);
        return true;
    }
}
