/*
 * Exposes GroupUser to queries as an admin flag plus an embedded composite key, pk, which holds
 * the group and user references. Filtering by group or by user therefore goes through pk.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.PathInits;

/**
 * QGroupUser is a Querydsl query type for GroupUser
 */
@SuppressWarnings("serial")
public class QGroupUser extends EntityPathBase<GroupUser> {

	private static final long serialVersionUID = 1854604469L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QGroupUser groupUser = new QGroupUser("groupUser");

    public final BooleanPath admin = createBoolean("admin");

    public final QGroupUserPk pk;

    public QGroupUser(String variable) {
        this(GroupUser.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QGroupUser(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QGroupUser(PathMetadata<?> metadata, PathInits inits) {
        this(GroupUser.class, metadata, inits);
    }

    public QGroupUser(Class<? extends GroupUser> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // pk receives the inits that DIRECT hands down, which are empty, so on the static
        // groupUser instance pk.group and pk.user are null; reaching them needs a PathInits
        // covering two levels.
        this.pk = inits.isInitialized("pk") ? new QGroupUserPk(forProperty("pk"), inits.get("pk")) : null;
    }

}
