/*
 * Provides string paths for OrionAlertSource's subscription identifiers, user name and password,
 * together with an association path to an alert source. Queries reference these through the static
 * orionAlertSource instance or through a new instance with its own alias. alertSource is set up in
 * the last constructor, according to the PathInits given.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QOrionAlertSource is a Querydsl query type for OrionAlertSource
 */
@SuppressWarnings("serial")
public class QOrionAlertSource extends EntityPathBase<OrionAlertSource> {

	private static final long serialVersionUID = 2102138855L;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QOrionAlertSource orionAlertSource = new QOrionAlertSource("orionAlertSource");

    public final QAlertSource alertSource;

    /**
     * Path names have to match the entity's property names exactly, spelling included; renaming
     * one here without changing the entity property would make queries name a property the entity
     * does not have.
     */
    public final StringPath fullSubsriptionId = createString("fullSubsriptionId");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath password = createString("password");

    public final StringPath subsriptionId = createString("subsriptionId");

    public final StringPath userName = createString("userName");

    public QOrionAlertSource(String variable) {
        this(OrionAlertSource.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QOrionAlertSource(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QOrionAlertSource(PathMetadata<?> metadata, PathInits inits) {
        this(OrionAlertSource.class, metadata, inits);
    }

    public QOrionAlertSource(Class<? extends OrionAlertSource> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.alertSource = inits.isInitialized("alertSource") ? new QAlertSource(forProperty("alertSource"), inits.get("alertSource")) : null;
    }

}
