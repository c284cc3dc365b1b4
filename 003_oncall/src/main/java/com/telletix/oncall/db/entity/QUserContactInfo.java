/*
 * Exposes UserContactInfo as Querydsl paths: id, name, value, an enum type and the owning user.
 * Only root instances, such as the static userContactInfo, get a built user path.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;
import com.telletix.oncall.db.entity.xml.UserContactType;

/**
 * QUserContactInfo is a Querydsl query type for UserContactInfo
 */
public class QUserContactInfo extends EntityPathBase<UserContactInfo> {

    private static final long serialVersionUID = 2113088942;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QUserContactInfo userContactInfo = new QUserContactInfo("userContactInfo");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    /**
     * Typed by UserContactType, so conditions compare against enum constants rather than strings.
     */
    public final EnumPath<UserContactType> type = createEnum("type", UserContactType.class);

    public final QUser user;

    public final StringPath value = createString("value");

    public QUserContactInfo(String variable) {
        this(UserContactInfo.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QUserContactInfo(PathMetadata<?> metadata) {
        // A non-root path falls back to DEFAULT, and user is then null.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QUserContactInfo(PathMetadata<?> metadata, PathInits inits) {
        this(UserContactInfo.class, metadata, inits);
    }

    public QUserContactInfo(Class<? extends UserContactInfo> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Under DIRECT, isInitialized("user") is true, and user becomes a child path named after
        // this property.
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
    }

}
