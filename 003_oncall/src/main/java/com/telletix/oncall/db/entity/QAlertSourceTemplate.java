/*
 * Querydsl query type for AlertSourceTemplate, with paths for its UUID id, name and configuration
 * XML. With no entity references there is no PathInits handling, and the constructors build a root
 * from a variable name, copy an existing path's type and metadata, or wrap given metadata.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.StringPath;

import java.util.UUID;

/**
 * QAlertSourceTemplate is a Querydsl query type for AlertSourceTemplate
 *
 */
public class QAlertSourceTemplate extends EntityPathBase<AlertSourceTemplate> {

    private static final long serialVersionUID = -1379756484L;

    public static final QAlertSourceTemplate alertSourceTemplate = new QAlertSourceTemplate("alertSourceTemplate");

    public final StringPath configurationXml = createString("configurationXml");

    public final ComparablePath<UUID> id = createComparable("id", UUID.class);

    public final StringPath name = createString("name");

    public QAlertSourceTemplate(String variable) {
        super(AlertSourceTemplate.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses the given path's runtime type, which may be a subclass of AlertSourceTemplate.
     */
    public QAlertSourceTemplate(Path<? extends AlertSourceTemplate> path) {
        super(path.getType(), path.getMetadata());
    }

    public QAlertSourceTemplate(PathMetadata<?> metadata) {
        super(AlertSourceTemplate.class, metadata);
    }
}
