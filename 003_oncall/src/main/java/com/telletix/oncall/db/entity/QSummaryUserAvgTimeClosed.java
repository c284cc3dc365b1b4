/*
 * Exposes SummaryUserAvgTimeClosed as Querydsl paths: a Long average, an id and two associations,
 * summaryAlert and user. The static root instance uses DIRECT, so both association paths are
 * built. A nested instance gets DEFAULT, and both stay null.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

/**
 * QSummaryUserAvgTimeClosed is a Querydsl query type for
 * SummaryUserAvgTimeClosed
 */
public class QSummaryUserAvgTimeClosed extends EntityPathBase<SummaryUserAvgTimeClosed> {

    private static final long serialVersionUID = 210629839;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QSummaryUserAvgTimeClosed summaryUserAvgTimeClosed = new QSummaryUserAvgTimeClosed(
	    "summaryUserAvgTimeClosed");

    public final NumberPath<Long> closedAvgTime = createNumber("closedAvgTime", Long.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final QSummaryAlert summaryAlert;

    public final QUser user;

    public QSummaryUserAvgTimeClosed(String variable) {
        this(SummaryUserAvgTimeClosed.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QSummaryUserAvgTimeClosed(PathMetadata<?> metadata) {
        // The root check picks the inits here. For example, new
        // QSummaryUserAvgTimeClosed(PathMetadataFactory.forVariable("s")) is root and gets DIRECT.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QSummaryUserAvgTimeClosed(PathMetadata<?> metadata, PathInits inits) {
        this(SummaryUserAvgTimeClosed.class, metadata, inits);
    }

    public QSummaryUserAvgTimeClosed(Class<? extends SummaryUserAvgTimeClosed> type, PathMetadata<?> metadata,
	    PathInits inits) {
        super(type, metadata, inits);
        // Each association is decided separately by inits.isInitialized, so with custom PathInits
        // one of the two can be null while the other is set.
        this.summaryAlert = inits.isInitialized("summaryAlert") ? new QSummaryAlert(forProperty("summaryAlert"))
		: null;
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
    }

}
