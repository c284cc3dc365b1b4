/*
 * Gives SecurityPolicy queries paths for its name, enabled flag and id, and an association path to
 * a role. On the static securityPolicy root the role path exists, because that root uses DIRECT.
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
 * QSecurityPolicy is a Querydsl query type for SecurityPolicy
 */
@SuppressWarnings("serial")
public class QSecurityPolicy extends EntityPathBase<SecurityPolicy> {

	private static final long serialVersionUID = -367887961L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QSecurityPolicy securityPolicy = new QSecurityPolicy("securityPolicy");

    public final BooleanPath enabled = createBoolean("enabled");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final QRole role;

    public final StringPath secPolicyName = createString("secPolicyName");

    public QSecurityPolicy(String variable) {
        this(SecurityPolicy.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QSecurityPolicy(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QSecurityPolicy(PathMetadata<?> metadata, PathInits inits) {
        this(SecurityPolicy.class, metadata, inits);
    }

    public QSecurityPolicy(Class<? extends SecurityPolicy> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // role is created from its property metadata alone, without passing inits on, and it is
        // null whenever the given inits do not include role.
        this.role = inits.isInitialized("role") ? new QRole(forProperty("role")) : null;
    }

}
