/*
 * Querydsl BeanPath for the embedded key AlertSourceToRulePk, which pairs an alert source with a
 * rule. Both reference paths are built only when the PathInits mark them. The shorter constructors
 * choose DIRECT for a root variable and DEFAULT for a nested path.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BeanPath;
import com.mysema.query.types.path.PathInits;

/**
 * QAlertSourceToRulePk is a Querydsl query type for AlertSourceToRulePk
 */
public class QAlertSourceToRulePk extends BeanPath<AlertSourceToRulePk> {

    private static final long serialVersionUID = -1863021004L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QAlertSourceToRulePk alertSourceToRulePk = new QAlertSourceToRulePk("alertSourceToRulePk");

    public final QAlertSource alertSource;

    public final QRule rule;

    public QAlertSourceToRulePk(String variable) {
        this(AlertSourceToRulePk.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAlertSourceToRulePk(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QAlertSourceToRulePk(PathMetadata<?> metadata, PathInits inits) {
        this(AlertSourceToRulePk.class, metadata, inits);
    }

    public QAlertSourceToRulePk(Class<? extends AlertSourceToRulePk> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.alertSource = inits.isInitialized("alertSource") ? new QAlertSource(forProperty("alertSource"), inits.get("alertSource")) : null;
        // QRule receives only its property path, while alertSource also gets
        // inits.get("alertSource") to decide on its own defaultGroup.
        this.rule = inits.isInitialized("rule") ? new QRule(forProperty("rule")) : null;
    }

}
