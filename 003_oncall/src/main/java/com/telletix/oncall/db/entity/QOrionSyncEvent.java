/*
 * Offers paths for OrionSyncEvent's creation time, XML data, failure count, type, id and a
 * separate orionId number. With no association paths it needs no PathInits, and each constructor
 * passes straight to EntityPathBase.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QOrionSyncEvent is a Querydsl query type for OrionSyncEvent
 */
@SuppressWarnings("serial")
public class QOrionSyncEvent extends EntityPathBase<OrionSyncEvent> {

	private static final long serialVersionUID = -2136271857L;

    public static final QOrionSyncEvent orionSyncEvent = new QOrionSyncEvent("orionSyncEvent");

    public final DateTimePath<java.util.Date> createdOn = createDateTime("createdOn", java.util.Date.class);

    public final StringPath dataXml = createString("dataXml");

    /**
     * failureCount is a numeric path, so queries can compare or sort on it, for example selecting
     * events whose failureCount is below a retry limit.
     */
    public final NumberPath<Integer> failureCount = createNumber("failureCount", Integer.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final NumberPath<Long> orionId = createNumber("orionId", Long.class);

    public final EnumPath<OrionSyncEventType> type = createEnum("type", OrionSyncEventType.class);

    public QOrionSyncEvent(String variable) {
        super(OrionSyncEvent.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copies the type and metadata of another path, so the new instance refers to the same alias
     * in the query.
     */
    public QOrionSyncEvent(Path<? extends OrionSyncEvent> path) {
        super(path.getType(), path.getMetadata());
    }

    public QOrionSyncEvent(PathMetadata<?> metadata) {
        super(OrionSyncEvent.class, metadata);
    }

}
