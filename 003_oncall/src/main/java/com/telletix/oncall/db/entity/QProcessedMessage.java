/*
 * Maps ProcessedMessage for queries, with paths for the creation date, state, failure info,
 * incoming message XML and parsed result XML, and an association path to an alert source. The
 * alertSource path is built only when the constructor's PathInits covers it. The static
 * processedMessage root uses DIRECT, so alertSource is present there while that path's own
 * associations are not.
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

/**
 * QProcessedMessage is a Querydsl query type for ProcessedMessage
 */
@SuppressWarnings("serial")
public class QProcessedMessage extends EntityPathBase<ProcessedMessage> {

	private static final long serialVersionUID = 1524992174L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QProcessedMessage processedMessage = new QProcessedMessage("processedMessage");

    public final QAlertSource alertSource;

    public final DateTimePath<java.util.Date> creationDate = createDateTime("creationDate", java.util.Date.class);

    public final StringPath failureInfo = createString("failureInfo");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath incomingMsgXml = createString("incomingMsgXml");

    public final StringPath parsedMsgResultXml = createString("parsedMsgResultXml");

    public final EnumPath<ProcessedMessageState> state = createEnum("state", ProcessedMessageState.class);

    public QProcessedMessage(String variable) {
        this(ProcessedMessage.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QProcessedMessage(PathMetadata<?> metadata) {
        // A child path, for example one reached through another entity's property, gets DEFAULT,
        // which leaves alertSource null.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QProcessedMessage(PathMetadata<?> metadata, PathInits inits) {
        this(ProcessedMessage.class, metadata, inits);
    }

    public QProcessedMessage(Class<? extends ProcessedMessage> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // forProperty places the alert source under this path's metadata, so expressions through
        // it render as processedMessage.alertSource followed by the property.
        this.alertSource = inits.isInitialized("alertSource") ? new QAlertSource(forProperty("alertSource"), inits.get("alertSource")) : null;
    }

}
