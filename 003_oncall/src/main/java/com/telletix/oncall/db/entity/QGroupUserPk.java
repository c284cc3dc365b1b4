/*
 * Path type for the embeddable GroupUserPk key, pairing a group path with a user path. It extends
 * BeanPath rather than EntityPathBase, so it is reached as a property of an entity path, such as
 * QGroupUser.pk, and is not queried as an entity on its own.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BeanPath;
import com.mysema.query.types.path.PathInits;

/**
 * QGroupUserPk is a Querydsl query type for GroupUserPk
 */
@SuppressWarnings("serial")
public class QGroupUserPk extends BeanPath<GroupUserPk> {

	private static final long serialVersionUID = -136530544L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QGroupUserPk groupUserPk = new QGroupUserPk("groupUserPk");

    public final QGroup group;

    public final QUser user;

    public QGroupUserPk(String variable) {
        this(GroupUserPk.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QGroupUserPk(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QGroupUserPk(PathMetadata<?> metadata, PathInits inits) {
        this(GroupUserPk.class, metadata, inits);
    }

    public QGroupUserPk(Class<? extends GroupUserPk> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Each key part is created only when the given inits name it. The static groupUserPk root
        // uses DIRECT, so both parts exist there.
        this.group = inits.isInitialized("group") ? new QGroup(forProperty("group"), inits.get("group")) : null;
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
    }

}
