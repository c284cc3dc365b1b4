/*
 * Converts between a User entity and a flat value object that XStream serializes under the element
 * name "User". The constructor copies an entity's fields and role set into public fields, and
 * newEntity builds a new entity from them.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.AccountType;
import com.telletix.oncall.db.entity.Role;
import com.telletix.oncall.db.entity.User;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;
import java.util.Set;

@XStreamAlias("User")
public class UserVO {
    public long        Id;
    public AccountType AccountType;
    public boolean     Enabled;
    public String      FullName;
    public String      Locale;
    public String      Location;
    public String      Name;
    public String      TimeZone;
    public String      UserSid;
    public String      LastVersionAcceptedEULA;
    public Date        CreateDate;
    public Date        LastPwdSet;
    
    // join roles
    public Role[] Roles;

    /**
     * Leaves every field at its default, so Roles stays null until assigned, and newEntity would
     * then throw.
     */
    public UserVO() {}
    
    public UserVO(final User user) {
        Id = user.getId();
        AccountType = user.getAccountType();
        Enabled = user.isEnabled();
        FullName = user.getFullName();
        Locale = user.getLocale();
        Location = user.getLocation();
        Name = user.getName();
        TimeZone = user.getTimeZone();
        UserSid = user.getUserSid();
        LastVersionAcceptedEULA = user.getLastVersionAcceptedEULA();
        CreateDate = user.getCreateDate();
        LastPwdSet = user.getLastPwdSet();
        final Set<Role> set = user.getRoles();
        // The array is sized to the set, and its order follows the set's iteration order.
        Roles = set.toArray(new Role[set.size()]);
    }
    
    /**
     * CreateDate and LastPwdSet are not copied onto the returned entity.
     */
    public User newEntity() {
        final User retVal = new User(Id);
        retVal.setAccountType(AccountType);
        retVal.setEnabled(Enabled);
        retVal.setFullName(FullName);
        retVal.setLocale(Locale);
        retVal.setLocation(Location);
        retVal.setName(Name);
        retVal.setTimeZone(TimeZone);
        retVal.setUserSid(UserSid);
        retVal.setLastVersionAcceptedEULA(LastVersionAcceptedEULA);
        final Set<Role> set = retVal.getRoles();
        // Each role is added into the set the new entity returns from getRoles; an empty array
        // leaves it unchanged.
        for (final Role role : Roles) {
            set.add(role);
        }
        return retVal;
    }
}
