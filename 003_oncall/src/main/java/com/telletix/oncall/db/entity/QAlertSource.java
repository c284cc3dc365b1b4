/*
 * Querydsl query type for AlertSource, with paths for its flags, texts, type enums, evaluation
 * order and an ordered list of rule links, plus one entity reference, defaultGroup. The rules path
 * has QAlertSourceToRule as its element type, so queries can join through it to each link's pk,
 * group and order. Only defaultGroup depends on the PathInits. The shorter constructors use DIRECT
 * for a root variable and DEFAULT for a nested path.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.ListPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QAlertSource is a Querydsl query type for AlertSource
 */
public class QAlertSource extends EntityPathBase<AlertSource> {

    private static final long serialVersionUID = -1904859230L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QAlertSource alertSource = new QAlertSource("alertSource");

    public final EnumPath<IncidentCreationOptions> creationOptions = createEnum("creationOptions", IncidentCreationOptions.class);

    public final QGroup defaultGroup;

    public final BooleanPath deleted = createBoolean("deleted");

    public final StringPath description = createString("description");

    public final BooleanPath enabled = createBoolean("enabled");

    public final NumberPath<Integer> evalOrder = createNumber("evalOrder", Integer.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    /**
     * A list path rather than a set, matching a list-valued rules property.
     */
    public final ListPath<AlertSourceToRule, QAlertSourceToRule> rules = this.<AlertSourceToRule, QAlertSourceToRule>createList("rules", AlertSourceToRule.class, QAlertSourceToRule.class);

    public final EnumPath<AlertSourceType> type = createEnum("type", AlertSourceType.class);

    public final StringPath url = createString("url");

    public QAlertSource(String variable) {
        this(AlertSource.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAlertSource(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QAlertSource(PathMetadata<?> metadata, PathInits inits) {
        this(AlertSource.class, metadata, inits);
    }

    public QAlertSource(Class<? extends AlertSource> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // When this path sits under QAlertSourceToRulePk, it receives that key's inits for
        // alertSource, and those inits decide whether defaultGroup is built.
        this.defaultGroup = inits.isInitialized("defaultGroup") ? new QGroup(forProperty("defaultGroup"), inits.get("defaultGroup")) : null;
    }

}
