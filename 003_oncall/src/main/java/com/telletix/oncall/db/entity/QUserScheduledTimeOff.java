/*
 * Exposes UserScheduledTimeOff as Querydsl paths: a begin and end date, an id and the owning user.
 * The static userScheduledTimeOff root is built with DIRECT, so its user path exists.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

/**
 * QUserScheduledTimeOff is a Querydsl query type for UserScheduledTimeOff
 */
public class QUserScheduledTimeOff extends EntityPathBase<UserScheduledTimeOff> {

    private static final long serialVersionUID = 741422389;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QUserScheduledTimeOff userScheduledTimeOff = new QUserScheduledTimeOff("userScheduledTimeOff");

    /**
     * DateTimePath on java.util.Date, so range conditions such as before or after take Date
     * values.
     */
    public final DateTimePath<java.util.Date> beginDate = createDateTime("beginDate", java.util.Date.class);

    public final DateTimePath<java.util.Date> endDate = createDateTime("endDate", java.util.Date.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final QUser user;

    public QUserScheduledTimeOff(String variable) {
        this(UserScheduledTimeOff.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QUserScheduledTimeOff(PathMetadata<?> metadata) {
        // Non-root metadata yields DEFAULT, which leaves user unset.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QUserScheduledTimeOff(PathMetadata<?> metadata, PathInits inits) {
        this(UserScheduledTimeOff.class, metadata, inits);
    }

    public QUserScheduledTimeOff(Class<? extends UserScheduledTimeOff> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Builds user only when inits lists it; otherwise the field is null.
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
    }

}
