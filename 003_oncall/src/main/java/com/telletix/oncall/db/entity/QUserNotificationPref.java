/*
 * Exposes UserNotificationPref as Querydsl paths: flags, enums, ordering and timeout numbers, a
 * value and the owning user. Constructors pass through to the four-argument form, which builds
 * user only when the PathInits list it. The static root instance therefore has user set.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;
import com.telletix.oncall.common.data.UserNotificationMessageFormat;
import com.telletix.oncall.db.entity.xml.UserContactType;

/**
 * QUserNotificationPref is a Querydsl query type for UserNotificationPref
 */
public class QUserNotificationPref extends EntityPathBase<UserNotificationPref> {

    private static final long serialVersionUID = 1464756462;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QUserNotificationPref userNotificationPref = new QUserNotificationPref("userNotificationPref");

    /**
     * A BooleanPath can stand directly as a where-condition, as can validated below.
     */
    public final BooleanPath enabled = createBoolean("enabled");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    /**
     * Conditions on this path take UserNotificationMessageFormat constants.
     */
    public final EnumPath<UserNotificationMessageFormat> messageFormat = createEnum("messageFormat",
	    UserNotificationMessageFormat.class);

    /**
     * Integer-typed, like timeout, so comparisons on both take Integer values.
     */
    public final NumberPath<Integer> order = createNumber("order", Integer.class);

    public final NumberPath<Integer> timeout = createNumber("timeout", Integer.class);

    public final EnumPath<UserContactType> type = createEnum("type", UserContactType.class);

    public final QUser user;

    public final BooleanPath validated = createBoolean("validated");

    public final StringPath value = createString("value");

    public QUserNotificationPref(String variable) {
        this(UserNotificationPref.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QUserNotificationPref(PathMetadata<?> metadata) {
        // A root path gets DIRECT. A nested one gets DEFAULT, which leaves user null.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QUserNotificationPref(PathMetadata<?> metadata, PathInits inits) {
        this(UserNotificationPref.class, metadata, inits);
    }

    public QUserNotificationPref(Class<? extends UserNotificationPref> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // forProperty("user") roots the user path under this one. Without the init, reads through
        // user fail on null.
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
    }

}
