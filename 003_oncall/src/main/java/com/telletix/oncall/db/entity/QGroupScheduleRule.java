/*
 * Lets queries filter GroupScheduleRule rows through typed paths for the date range, all-day flag,
 * rule type, timezone and stored configuration string, plus association paths to a group schedule
 * and a user. Date paths support comparisons such as between, before and after, and the
 * association paths allow joins. Every other constructor delegates to the last one, which alone
 * creates the association paths, so a new association has to be added there.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QGroupScheduleRule is a Querydsl query type for GroupScheduleRule
 */
@SuppressWarnings("serial")
public class QGroupScheduleRule extends EntityPathBase<GroupScheduleRule> {

	private static final long serialVersionUID = 277743901L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QGroupScheduleRule groupScheduleRule = new QGroupScheduleRule("groupScheduleRule");

    public final BooleanPath allDay = createBoolean("allDay");

    public final DateTimePath<java.util.Date> beginDate = createDateTime("beginDate", java.util.Date.class);

    public final StringPath configurationStr = createString("configurationStr");

    public final DateTimePath<java.util.Date> endDate = createDateTime("endDate", java.util.Date.class);

    public final QGroupSchedule groupSchedule;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    /**
     * relatedRuleId is a plain Long path, not an association, so it cannot be navigated; linking
     * it to another row means writing an explicit equality against an id path.
     */
    public final NumberPath<Long> relatedRuleId = createNumber("relatedRuleId", Long.class);

    public final StringPath timezone = createString("timezone");

    public final EnumPath<GroupScheduleRuleType> type = createEnum("type", GroupScheduleRuleType.class);

    public final QUser user;

    public QGroupScheduleRule(String variable) {
        this(GroupScheduleRule.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QGroupScheduleRule(PathMetadata<?> metadata) {
        // Root metadata gets DIRECT; a nested property path gets DEFAULT and leaves groupSchedule
        // and user null.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QGroupScheduleRule(PathMetadata<?> metadata, PathInits inits) {
        this(GroupScheduleRule.class, metadata, inits);
    }

    public QGroupScheduleRule(Class<? extends GroupScheduleRule> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.groupSchedule = inits.isInitialized("groupSchedule") ? new QGroupSchedule(forProperty("groupSchedule"), inits.get("groupSchedule")) : null;
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
    }

}
