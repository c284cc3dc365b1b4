/*
 * Querydsl query type for EscalationPolicy, with paths for its name, deleted flag, finish mode,
 * repeat count, ordered steps and two user references, assignToUser and notifyUser. Scalar and
 * list paths are created eagerly, while the two QUser paths exist only when the PathInits mark
 * them. The shorter constructors lead into the four-argument one, using DIRECT for a root variable
 * and DEFAULT when nested under another path.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.ListPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QEscalationPolicy is a Querydsl query type for EscalationPolicy
 */
public class QEscalationPolicy extends EntityPathBase<EscalationPolicy> {

    private static final long serialVersionUID = -1216583684L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QEscalationPolicy escalationPolicy = new QEscalationPolicy("escalationPolicy");

    public final QUser assignToUser;

    public final BooleanPath deleted = createBoolean("deleted");

    public final EnumPath<EscalationPolicyFinishMode> finishMode = createEnum("finishMode", EscalationPolicyFinishMode.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    public final QUser notifyUser;

    public final NumberPath<Integer> repeatCount = createNumber("repeatCount", Integer.class);

    /**
     * Steps are a list path whose elements are QEscalationStep, so queries can join or index into
     * the policy's steps.
     */
    public final ListPath<EscalationStep, QEscalationStep> steps = this.<EscalationStep, QEscalationStep>createList("steps", EscalationStep.class, QEscalationStep.class);

    public QEscalationPolicy(String variable) {
        this(EscalationPolicy.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QEscalationPolicy(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QEscalationPolicy(PathMetadata<?> metadata, PathInits inits) {
        this(EscalationPolicy.class, metadata, inits);
    }

    public QEscalationPolicy(Class<? extends EscalationPolicy> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Two QUser paths under distinct property names, so each can be filtered on its own;
        // neither receives inits.
        this.assignToUser = inits.isInitialized("assignToUser") ? new QUser(forProperty("assignToUser")) : null;
        this.notifyUser = inits.isInitialized("notifyUser") ? new QUser(forProperty("notifyUser")) : null;
    }

}
