/*
 * Supplies typed paths over EscalationStep so queries can be built without string property names,
 * usually starting from the static escalationStep instance. Scalar columns get their paths from
 * field initializers. The last constructor builds the three association paths, and every other
 * constructor delegates to it. Whether an association path exists depends on the PathInits passed
 * in, and a null one cannot be navigated.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

/**
 * QEscalationStep is a Querydsl query type for EscalationStep
 */
@SuppressWarnings("serial")
public class QEscalationStep extends EntityPathBase<EscalationStep> {

	private static final long serialVersionUID = -2083851242L;

    /**
     * DIRECT creates paths for this entity's own associations but hands empty inits down to them,
     * so escalationStep.groupSchedule exists while that path's own association fields stay null.
     */
    private static final PathInits INITS = PathInits.DIRECT;

    public static final QEscalationStep escalationStep = new QEscalationStep("escalationStep");

    public final EnumPath<EscalationStepAction> action = createEnum("action", EscalationStepAction.class);

    public final QEscalationPolicy escalationPolicy;

    public final QGroupSchedule groupSchedule;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final NumberPath<Integer> order = createNumber("order", Integer.class);

    public final NumberPath<Integer> timeout = createNumber("timeout", Integer.class);

    public final QUser user;

    public QEscalationStep(String variable) {
        this(EscalationStep.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QEscalationStep(PathMetadata<?> metadata) {
        // A root path gets DIRECT; a path reached as another entity's property gets DEFAULT, which
        // leaves every association here null.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QEscalationStep(PathMetadata<?> metadata, PathInits inits) {
        this(EscalationStep.class, metadata, inits);
    }

    public QEscalationStep(Class<? extends EscalationStep> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.escalationPolicy = inits.isInitialized("escalationPolicy") ? new QEscalationPolicy(forProperty("escalationPolicy"), inits.get("escalationPolicy")) : null;
        this.groupSchedule = inits.isInitialized("groupSchedule") ? new QGroupSchedule(forProperty("groupSchedule"), inits.get("groupSchedule")) : null;
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
    }

}
