/*
 * Every SentNotification property here, including alertId, userId and userNotificationPrefId, is a
 * plain number, enum, string or date path rather than an association. The type therefore needs no
 * PathInits, and it can be related to other entities in a query only through explicit id
 * comparisons.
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
import com.telletix.oncall.db.entity.xml.UserContactType;

/**
 * QSentNotification is a Querydsl query type for SentNotification
 */
@SuppressWarnings("serial")
public class QSentNotification extends EntityPathBase<SentNotification> {

	private static final long serialVersionUID = 967374968L;

    public static final QSentNotification sentNotification = new QSentNotification("sentNotification");

    public final NumberPath<Long> alertId = createNumber("alertId", Long.class);

    /**
     * contactType is typed by UserContactType from the xml subpackage, so filters compare it with
     * constants of that enum.
     */
    public final EnumPath<UserContactType> contactType = createEnum("contactType", UserContactType.class);

    public final StringPath destinationId = createString("destinationId");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final DateTimePath<java.util.Date> timeCreated = createDateTime("timeCreated", java.util.Date.class);

    public final NumberPath<Long> userId = createNumber("userId", Long.class);

    public final NumberPath<Long> userNotificationPrefId = createNumber("userNotificationPrefId", Long.class);

    /**
     * workflowData is a Long path, so only numeric comparisons and ordering apply to it.
     */
    public final NumberPath<Long> workflowData = createNumber("workflowData", Long.class);

    public QSentNotification(String variable) {
        super(SentNotification.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses the type and metadata of an existing path.
     */
    public QSentNotification(Path<? extends SentNotification> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSentNotification(PathMetadata<?> metadata) {
        super(SentNotification.class, metadata);
    }

}
