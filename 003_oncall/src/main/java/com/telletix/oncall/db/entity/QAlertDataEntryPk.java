/*
 * Querydsl path for the embedded key AlertDataEntryPk, a BeanPath rather than an entity path,
 * combining a name string with a reference to an alert. The alert path is created only when the
 * PathInits mark it, and the shorter constructors pick DIRECT for a root variable and DEFAULT for
 * a nested one.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BeanPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QAlertDataEntryPk is a Querydsl query type for AlertDataEntryPk
 */
public class QAlertDataEntryPk extends BeanPath<AlertDataEntryPk> {

    private static final long serialVersionUID = 1126364L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QAlertDataEntryPk alertDataEntryPk = new QAlertDataEntryPk("alertDataEntryPk");

    public final QAlert alert;

    public final StringPath name = createString("name");

    public QAlertDataEntryPk(String variable) {
        this(AlertDataEntryPk.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAlertDataEntryPk(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QAlertDataEntryPk(PathMetadata<?> metadata, PathInits inits) {
        this(AlertDataEntryPk.class, metadata, inits);
    }

    public QAlertDataEntryPk(Class<? extends AlertDataEntryPk> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Passing inits.get("alert") onward stops the nested QAlert from building its own
        // references unless those inits ask for them.
        this.alert = inits.isInitialized("alert") ? new QAlert(forProperty("alert"), inits.get("alert")) : null;
    }

}
