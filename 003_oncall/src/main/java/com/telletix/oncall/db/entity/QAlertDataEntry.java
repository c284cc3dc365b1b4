/*
 * Querydsl query type for AlertDataEntry, exposing its value as a string path and its embedded key
 * as a nested pk path. The pk path is built only when the constructor's PathInits allow it. The
 * shorter constructors choose DIRECT for a root variable and DEFAULT for a nested path.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QAlertDataEntry is a Querydsl query type for AlertDataEntry
 */
public class QAlertDataEntry extends EntityPathBase<AlertDataEntry> {

    private static final long serialVersionUID = -1242455551L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QAlertDataEntry alertDataEntry = new QAlertDataEntry("alertDataEntry");

    public final QAlertDataEntryPk pk;

    public final StringPath value = createString("value");

    public QAlertDataEntry(String variable) {
        this(AlertDataEntry.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAlertDataEntry(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QAlertDataEntry(PathMetadata<?> metadata, PathInits inits) {
        this(AlertDataEntry.class, metadata, inits);
    }

    public QAlertDataEntry(Class<? extends AlertDataEntry> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // The inits for pk are passed onward, so pk.alert exists only if those inits also mark it.
        this.pk = inits.isInitialized("pk") ? new QAlertDataEntryPk(forProperty("pk"), inits.get("pk")) : null;
    }

}
