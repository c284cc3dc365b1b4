/*
 * Querydsl path type for GroupSchedule. Each public field is a typed path used to build predicates
 * and orderings over the entity's properties, and the static groupSchedule instance is the default
 * root alias. The group field is a nested QGroup, created only when the PathInits passed in allow
 * it, so it can be null on instances built deep inside another path.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QGroupSchedule is a Querydsl query type for GroupSchedule
 */
@SuppressWarnings("serial")
public class QGroupSchedule extends EntityPathBase<GroupSchedule> {

	private static final long serialVersionUID = -1587206711L;

    /**
     * DIRECT initialises direct references one level deep, which is what makes the root's group
     * path exist.
     */
    private static final PathInits INITS = PathInits.DIRECT;

    public static final QGroupSchedule groupSchedule = new QGroupSchedule("groupSchedule");

    public final BooleanPath deleted = createBoolean("deleted");

    public final StringPath description = createString("description");

    public final QGroup group;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    public QGroupSchedule(String variable) {
        this(GroupSchedule.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QGroupSchedule(PathMetadata<?> metadata) {
        // A root path uses DIRECT. A non-root path, reached through another entity, uses DEFAULT
        // instead.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QGroupSchedule(PathMetadata<?> metadata, PathInits inits) {
        this(GroupSchedule.class, metadata, inits);
    }

    public QGroupSchedule(Class<? extends GroupSchedule> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // The root instance gets DIRECT, so groupSchedule.group is usable; group's own
        // escalationPolicy stays null.
        this.group = inits.isInitialized("group") ? new QGroup(forProperty("group"), inits.get("group")) : null;
    }

}
