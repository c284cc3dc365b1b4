/*
 * Holds the same count, average and date-range paths as SummaryAlert, except averageClosedPerUser,
 * plus an association path to a group. group is the only field whose presence depends on the
 * PathInits given to the constructors.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

/**
 * QSummaryAlertByGroup is a Querydsl query type for SummaryAlertByGroup
 */
@SuppressWarnings("serial")
public class QSummaryAlertByGroup extends EntityPathBase<SummaryAlertByGroup> {

	private static final long serialVersionUID = 1602641469L;

    /**
     * DIRECT on the static root makes summaryAlertByGroup.group available, but that QGroup
     * receives empty inits, so summaryAlertByGroup.group.escalationPolicy is null.
     */
    private static final PathInits INITS = PathInits.DIRECT;

    public static final QSummaryAlertByGroup summaryAlertByGroup = new QSummaryAlertByGroup("summaryAlertByGroup");

    public final NumberPath<Long> averageToAck = createNumber("averageToAck", Long.class);

    public final NumberPath<Long> averageToClose = createNumber("averageToClose", Long.class);

    public final DateTimePath<java.util.Date> beginDate = createDateTime("beginDate", java.util.Date.class);

    public final NumberPath<Long> closedCount = createNumber("closedCount", Long.class);

    public final DateTimePath<java.util.Date> endDate = createDateTime("endDate", java.util.Date.class);

    public final QGroup group;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final NumberPath<Long> newCount = createNumber("newCount", Long.class);

    public final NumberPath<Long> openCount = createNumber("openCount", Long.class);

    public QSummaryAlertByGroup(String variable) {
        this(SummaryAlertByGroup.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QSummaryAlertByGroup(PathMetadata<?> metadata) {
        // Nested use, as a path reached from another entity's property, gets DEFAULT and leaves
        // group null.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QSummaryAlertByGroup(PathMetadata<?> metadata, PathInits inits) {
        this(SummaryAlertByGroup.class, metadata, inits);
    }

    public QSummaryAlertByGroup(Class<? extends SummaryAlertByGroup> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Passing inits.get("group") on lets a caller's PathInits that names a deeper property
        // such as group.escalationPolicy reach one level further into the group.
        this.group = inits.isInitialized("group") ? new QGroup(forProperty("group"), inits.get("group")) : null;
    }

}
