/*
 * Querydsl query type for Alert, where each public field is a typed path naming one Alert property
 * and the static alert instance serves as the usual query root. Scalar and collection paths are
 * created eagerly. Paths to related entities (alertSource, group, lastHistory, user) are built
 * only when the PathInits passed to the constructor mark them initialized. The shorter
 * constructors all lead into the four-argument one, picking DIRECT inits for a root variable and
 * DEFAULT for a path nested under another.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.ListPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.SetPath;
import com.mysema.query.types.path.StringPath;

import java.util.Date;

/**
 * QAlert is a Querydsl query type for Alert
 */
public class QAlert extends EntityPathBase<Alert> {

    private static final long serialVersionUID = 1390488743L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QAlert alert = new QAlert("alert");

    public final QAlertSource alertSource;

    public final SetPath<AlertDataEntry, QAlertDataEntry> dataEntries = this.<AlertDataEntry, QAlertDataEntry>createSet("dataEntries", AlertDataEntry.class, QAlertDataEntry.class);

    public final StringPath dataStr = createString("dataStr");

    public final QGroup group;

    public final ListPath<AlertHistory, QAlertHistory> history = this.<AlertHistory, QAlertHistory>createList("history", AlertHistory.class, QAlertHistory.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath identity = createString("identity");

    public final QAlertHistory lastHistory;

    public final StringPath lastNote = createString("lastNote");

    public final StringPath message = createString("message");

    public final StringPath object = createString("object");

    public final StringPath severity = createString("severity");

    public final EnumPath<AlertState> state = createEnum("state", AlertState.class);

    public final DateTimePath<Date> timeRaised = createDateTime("timeRaised", Date.class);

    public final QUser user;

    public QAlert(String variable) {
        this(Alert.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAlert(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QAlert(PathMetadata<?> metadata, PathInits inits) {
        this(Alert.class, metadata, inits);
    }

    /**
     * Entity references are built conditionally because QAlertHistory builds an alert path in
     * turn, and creating both unconditionally would recurse without end. Each nested path receives
     * inits.get(name), so the depth is bounded by the inits passed in.
     */
    public QAlert(Class<? extends Alert> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.alertSource = inits.isInitialized("alertSource") ? new QAlertSource(forProperty("alertSource"), inits.get("alertSource")) : null;
        this.group = inits.isInitialized("group") ? new QGroup(forProperty("group"), inits.get("group")) : null;
        this.lastHistory = inits.isInitialized("lastHistory") ? new QAlertHistory(forProperty("lastHistory"), inits.get("lastHistory")) : null;
        // QUser is built from its property path alone, without any inits.
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
    }

}
