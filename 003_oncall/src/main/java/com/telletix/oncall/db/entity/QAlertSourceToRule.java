/*
 * Querydsl query type for AlertSourceToRule, the element type of AlertSource's rules list,
 * carrying an order number, a group reference and an embedded key pk. Both group and pk are built
 * only when the PathInits mark them, with DIRECT for a root variable and DEFAULT for a nested
 * path.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

/**
 * QAlertSourceToRule is a Querydsl query type for AlertSourceToRule
 */
public class QAlertSourceToRule extends EntityPathBase<AlertSourceToRule> {

    private static final long serialVersionUID = -2142718375L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QAlertSourceToRule alertSourceToRule = new QAlertSourceToRule("alertSourceToRule");

    public final QGroup group;

    /**
     * An integer path, so numeric comparison and sorting on the position are available.
     */
    public final NumberPath<Integer> order = createNumber("order", Integer.class);

    public final QAlertSourceToRulePk pk;

    public QAlertSourceToRule(String variable) {
        this(AlertSourceToRule.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAlertSourceToRule(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QAlertSourceToRule(PathMetadata<?> metadata, PathInits inits) {
        this(AlertSourceToRule.class, metadata, inits);
    }

    public QAlertSourceToRule(Class<? extends AlertSourceToRule> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.group = inits.isInitialized("group") ? new QGroup(forProperty("group"), inits.get("group")) : null;
        // The pk path leads on to alertSource and rule, so reaching them needs inits deep enough
        // to initialize pk first.
        this.pk = inits.isInitialized("pk") ? new QAlertSourceToRulePk(forProperty("pk"), inits.get("pk")) : null;
    }

}
