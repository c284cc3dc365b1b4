/*
 * Has only three paths: id, a type enum and a data string. With no associations it needs no
 * PathInits, and each constructor passes straight to EntityPathBase.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QRule is a Querydsl query type for Rule
 */
@SuppressWarnings("serial")
public class QRule extends EntityPathBase<Rule> {

	private static final long serialVersionUID = 1292295761L;

    public static final QRule rule = new QRule("rule");

    public final StringPath dataStr = createString("dataStr");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final EnumPath<RuleType> type = createEnum("type", RuleType.class);

    public QRule(String variable) {
        super(Rule.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes type and metadata from an existing path, so an aliased or subtype Rule path can be
     * reused as a QRule.
     */
    public QRule(Path<? extends Rule> path) {
        super(path.getType(), path.getMetadata());
    }

    public QRule(PathMetadata<?> metadata) {
        super(Rule.class, metadata);
    }

}
