/*
 * Exposes the SummaryAlertByUser entity as Querydsl paths, so queries can filter and sort on its
 * counts, averages, date range and user. Every constructor ends in the four-argument one, which
 * decides whether the user path exists. The static summaryAlertByUser instance is a root path
 * built with DIRECT, so its user path is always set.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

/**
 * QSummaryAlertByUser is a Querydsl query type for SummaryAlertByUser
 */
public class QSummaryAlertByUser extends EntityPathBase<SummaryAlertByUser> {

    private static final long serialVersionUID = -1333357491;

    /**
     * DIRECT builds the root's own associations one level deep, and no further.
     */
    private static final PathInits INITS = PathInits.DIRECT;

    public static final QSummaryAlertByUser summaryAlertByUser = new QSummaryAlertByUser("summaryAlertByUser");

    public final NumberPath<Long> averageToAck = createNumber("averageToAck", Long.class);

    public final NumberPath<Long> averageToClose = createNumber("averageToClose", Long.class);

    public final DateTimePath<java.util.Date> beginDate = createDateTime("beginDate", java.util.Date.class);

    public final NumberPath<Long> closedCount = createNumber("closedCount", Long.class);

    public final DateTimePath<java.util.Date> endDate = createDateTime("endDate", java.util.Date.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final NumberPath<Long> newCount = createNumber("newCount", Long.class);

    public final NumberPath<Long> openCount = createNumber("openCount", Long.class);

    public final QUser user;

    public QSummaryAlertByUser(String variable) {
        this(SummaryAlertByUser.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QSummaryAlertByUser(PathMetadata<?> metadata) {
        // A root path gets DIRECT. A path nested under another entity gets DEFAULT, which leaves
        // user null, so a nested instance cannot chain through user.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QSummaryAlertByUser(PathMetadata<?> metadata, PathInits inits) {
        this(SummaryAlertByUser.class, metadata, inits);
    }

    public QSummaryAlertByUser(Class<? extends SummaryAlertByUser> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // forProperty("user") builds child metadata under this path, as in
        // summaryAlertByUser.user. When inits does not list user, the field stays null.
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
    }

}
