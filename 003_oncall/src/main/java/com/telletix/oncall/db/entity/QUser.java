/*
 * Querydsl path type for User. Scalar properties become typed string, number, boolean, date-time
 * and enum paths. The collections contacts, groupUsers, notificationPrefs and roles become list
 * and set paths whose element paths are built with their own Q types when navigated. No nested
 * entity paths are created at construction, so all three constructors go straight to the
 * two-argument EntityPathBase constructor. The static user instance is the default root alias.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.ListPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.SetPath;
import com.mysema.query.types.path.StringPath;

/**
 * QUser is a Querydsl query type for User
 */
@SuppressWarnings("serial")
public class QUser extends EntityPathBase<User> {

	private static final long serialVersionUID = -1611293604L;

    /**
     * User has no single-valued references, so there are no PathInits. Other query types build
     * their user paths with the one-argument metadata constructor.
     */
    public static final QUser user = new QUser("user");

    public final EnumPath<AccountType> accountType = createEnum("accountType", AccountType.class);

    public final NumberPath<Integer> badLoginAttempts = createNumber("badLoginAttempts", Integer.class);

    /**
     * The Q type argument lets any() and get(index) return a typed QUserContactInfo, so conditions
     * on a contact's fields compile against that type.
     */
    public final ListPath<UserContactInfo, QUserContactInfo> contacts = this.<UserContactInfo, QUserContactInfo>createList("contacts", UserContactInfo.class, QUserContactInfo.class);

    public final DateTimePath<java.util.Date> createDate = createDateTime("createDate", java.util.Date.class);

    public final BooleanPath deleted = createBoolean("deleted");

    public final BooleanPath enabled = createBoolean("enabled");

    public final StringPath fullName = createString("fullName");

    /**
     * Conditions on a user's groups go through QGroupUser elements, because a group is reached via
     * the membership row, not directly from the user.
     */
    public final SetPath<GroupUser, QGroupUser> groupUsers = this.<GroupUser, QGroupUser>createSet("groupUsers", GroupUser.class, QGroupUser.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final DateTimePath<java.util.Date> lastPwdSet = createDateTime("lastPwdSet", java.util.Date.class);

    public final StringPath lastVersionAcceptedEULA = createString("lastVersionAcceptedEULA");

    public final StringPath locale = createString("locale");

    public final StringPath location = createString("location");

    public final StringPath name = createString("name");

    public final ListPath<UserNotificationPref, QUserNotificationPref> notificationPrefs = this.<UserNotificationPref, QUserNotificationPref>createList("notificationPrefs", UserNotificationPref.class, QUserNotificationPref.class);

    /**
     * Path over the stored hash column, so comparisons against it match stored hash values, never
     * plaintext.
     */
    public final StringPath passwordHash = createString("passwordHash");

    /**
     * Role fields are reached through any() or a join, e.g. user.roles.any().name.
     */
    public final SetPath<Role, QRole> roles = this.<Role, QRole>createSet("roles", Role.class, QRole.class);

    public final StringPath timeZone = createString("timeZone");

    public final StringPath userSid = createString("userSid");

    public QUser(String variable) {
        super(User.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copy constructor: it reuses the path's type and metadata, including its alias.
     */
    public QUser(Path<? extends User> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Used when a user path is created under another path, for example from a membership or
     * notification path.
     */
    public QUser(PathMetadata<?> metadata) {
        super(User.class, metadata);
    }

}
