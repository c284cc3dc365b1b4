/*
 * Querydsl path type for Role, exposing id and name paths. Role has no references, so every
 * constructor goes straight to the two-argument EntityPathBase constructor and builds no nested
 * path types. The static role instance is the default alias, and QUser.roles builds its elements
 * with this class.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QRole is a Querydsl query type for Role
 */
@SuppressWarnings("serial")
public class QRole extends EntityPathBase<Role> {

	private static final long serialVersionUID = -1611299381L;

    /**
     * No references means no PathInits. The two-argument super constructor is enough.
     */
    public static final QRole role = new QRole("role");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    public QRole(String variable) {
        super(Role.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copy constructor: it reuses the path's type and metadata, including its alias.
     */
    public QRole(Path<? extends Role> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Used when a role path is created under another path, such as an element of a collection.
     */
    public QRole(PathMetadata<?> metadata) {
        super(Role.class, metadata);
    }

}
