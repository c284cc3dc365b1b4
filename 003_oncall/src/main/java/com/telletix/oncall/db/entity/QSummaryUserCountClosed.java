/*
 * Exposes SummaryUserCountClosed as Querydsl paths: a count, an id, and summaryAlert and user
 * associations. These are created only when the PathInits allow them, as they are for the static
 * root instance.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

/**
 * QSummaryUserCountClosed is a Querydsl query type for SummaryUserCountClosed
 */
public class QSummaryUserCountClosed extends EntityPathBase<SummaryUserCountClosed> {

    private static final long serialVersionUID = -1721900513;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QSummaryUserCountClosed summaryUserCountClosed = new QSummaryUserCountClosed(
	    "summaryUserCountClosed");

    /**
     * Typed Integer, unlike the Long closedCount in QSummaryAlertByUser, so comparisons here take
     * Integer values.
     */
    public final NumberPath<Integer> closedCount = createNumber("closedCount", Integer.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final QSummaryAlert summaryAlert;

    public final QUser user;

    public QSummaryUserCountClosed(String variable) {
        this(SummaryUserCountClosed.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QSummaryUserCountClosed(PathMetadata<?> metadata) {
        // Only a root path gets DIRECT; under DEFAULT, summaryAlert and user are left null.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QSummaryUserCountClosed(PathMetadata<?> metadata, PathInits inits) {
        this(SummaryUserCountClosed.class, metadata, inits);
    }

    public QSummaryUserCountClosed(Class<? extends SummaryUserCountClosed> type, PathMetadata<?> metadata,
	    PathInits inits) {
        super(type, metadata, inits);
        this.summaryAlert = inits.isInitialized("summaryAlert") ? new QSummaryAlert(forProperty("summaryAlert"))
		: null;
        // The user path sits under this path's metadata, next to summaryAlert.
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
    }

}
