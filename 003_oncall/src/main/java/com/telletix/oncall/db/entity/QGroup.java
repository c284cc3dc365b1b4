/*
 * Gives queries typed paths for Group's scalar columns, its two set properties and its escalation
 * policy association. Queries use these fields from the static group instance or from an instance
 * made with another alias. Set paths can be joined or tested with any() and contains().
 * escalationPolicy is non-null only when the constructor's PathInits covers it.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.SetPath;
import com.mysema.query.types.path.StringPath;

/**
 * QGroup is a Querydsl query type for Group
 */
@SuppressWarnings("serial")
public class QGroup extends EntityPathBase<Group> {

	private static final long serialVersionUID = 1396218314L;

    private static final PathInits INITS = PathInits.DIRECT;

    /**
     * The alias is group1, not group, because group is a reserved word in JPQL and would clash in
     * the generated query text; an alias chosen by hand has to avoid it as well.
     */
    public static final QGroup group = new QGroup("group1");

    public final EnumPath<AccountType> accountType = createEnum("accountType", AccountType.class);

    public final StringPath color = createString("color");

    public final BooleanPath deleted = createBoolean("deleted");

    public final QEscalationPolicy escalationPolicy;

    /**
     * Collection paths need no initialization step, so groupSchedules and groupUsers exist on
     * every instance, unlike escalationPolicy.
     */
    public final SetPath<GroupSchedule, QGroupSchedule> groupSchedules = this.<GroupSchedule, QGroupSchedule>createSet("groupSchedules", GroupSchedule.class, QGroupSchedule.class);

    public final StringPath groupSid = createString("groupSid");

    public final SetPath<GroupUser, QGroupUser> groupUsers = this.<GroupUser, QGroupUser>createSet("groupUsers", GroupUser.class, QGroupUser.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final DateTimePath<java.util.Date> lastModified = createDateTime("lastModified", java.util.Date.class);

    public final StringPath name = createString("name");

    public QGroup(String variable) {
        this(Group.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QGroup(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QGroup(PathMetadata<?> metadata, PathInits inits) {
        this(Group.class, metadata, inits);
    }

    public QGroup(Class<? extends Group> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // The policy path is built under this path's metadata, and the nested inits are passed
        // along so they decide how far the policy's own associations reach.
        this.escalationPolicy = inits.isInitialized("escalationPolicy") ? new QEscalationPolicy(forProperty("escalationPolicy"), inits.get("escalationPolicy")) : null;
    }

}
