/*
 * Covers SummaryAlert with paths for a beginDate/endDate range, new, open and closed counts, and
 * average figures. Every path is scalar, so the constructors go straight to EntityPathBase without
 * PathInits.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;

/**
 * QSummaryAlert is a Querydsl query type for SummaryAlert
 */
@SuppressWarnings("serial")
public class QSummaryAlert extends EntityPathBase<SummaryAlert> {

	private static final long serialVersionUID = -2077758549L;

    public static final QSummaryAlert summaryAlert = new QSummaryAlert("summaryAlert");

    /**
     * averageClosedPerUser is Double while the other averages are Long, so arithmetic gives
     * different result types; for example averageToAck.add(averageToClose) stays Long.
     */
    public final NumberPath<Double> averageClosedPerUser = createNumber("averageClosedPerUser", Double.class);

    public final NumberPath<Long> averageToAck = createNumber("averageToAck", Long.class);

    public final NumberPath<Long> averageToClose = createNumber("averageToClose", Long.class);

    /**
     * The range is held in two separate paths, so finding the summary that spans a moment t takes
     * both beginDate.loe(t) and endDate.goe(t).
     */
    public final DateTimePath<java.util.Date> beginDate = createDateTime("beginDate", java.util.Date.class);

    public final NumberPath<Long> closedCount = createNumber("closedCount", Long.class);

    public final DateTimePath<java.util.Date> endDate = createDateTime("endDate", java.util.Date.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final NumberPath<Long> newCount = createNumber("newCount", Long.class);

    public final NumberPath<Long> openCount = createNumber("openCount", Long.class);

    public QSummaryAlert(String variable) {
        super(SummaryAlert.class, PathMetadataFactory.forVariable(variable));
    }

    public QSummaryAlert(Path<? extends SummaryAlert> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSummaryAlert(PathMetadata<?> metadata) {
        super(SummaryAlert.class, metadata);
    }

}
