/*
 * Querydsl query type for AlertHistory, giving typed paths for its id, type, note, data string and
 * creation time, plus five entity references: affectedUser, alert, group, groupSchedule and user.
 * The reference paths exist only when the PathInits mark them, and nested ones receive
 * inits.get(name). The single-argument constructors select DIRECT for a root variable and DEFAULT
 * otherwise.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

import java.util.Date;

/**
 * QAlertHistory is a Querydsl query type for AlertHistory
 */
public class QAlertHistory extends EntityPathBase<AlertHistory> {

    private static final long serialVersionUID = -267250195L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QAlertHistory alertHistory = new QAlertHistory("alertHistory");

    public final QUser affectedUser;

    public final QAlert alert;

    public final StringPath dataStr = createString("dataStr");

    public final QGroup group;

    public final QGroupSchedule groupSchedule;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath note = createString("note");

    public final DateTimePath<Date> timeCreated = createDateTime("timeCreated", Date.class);

    public final EnumPath<AlertHistoryType> type = createEnum("type", AlertHistoryType.class);

    public final QUser user;

    public QAlertHistory(String variable) {
        this(AlertHistory.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAlertHistory(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QAlertHistory(PathMetadata<?> metadata, PathInits inits) {
        this(AlertHistory.class, metadata, inits);
    }

    /**
     * QAlert and QAlertHistory build each other's paths (alert here, lastHistory there), so the
     * inits check is what keeps construction from looping. A root alertHistory gets an alert path,
     * but that nested path's own references depend on the inits handed down.
     */
    public QAlertHistory(Class<? extends AlertHistory> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // affectedUser and user are separate properties, so each gets its own QUser path and can
        // be filtered independently.
        this.affectedUser = inits.isInitialized("affectedUser") ? new QUser(forProperty("affectedUser")) : null;
        this.alert = inits.isInitialized("alert") ? new QAlert(forProperty("alert"), inits.get("alert")) : null;
        this.group = inits.isInitialized("group") ? new QGroup(forProperty("group"), inits.get("group")) : null;
        this.groupSchedule = inits.isInitialized("groupSchedule") ? new QGroupSchedule(forProperty("groupSchedule"), inits.get("groupSchedule")) : null;
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
    }

}
