/*
 * Querydsl query type for AlertSourceRuleTemplate, exposing its UUID id, name, rule type, creation
 * date and configuration XML as typed paths. It references no other entity, so it has no
 * PathInits. Its three constructors pass straight to EntityPathBase: one for a new root variable,
 * one copying an existing path's type and metadata, and one for given metadata.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.StringPath;

import java.util.Date;
import java.util.UUID;

/**
 * QAlertSourceRuleTemplate is a Querydsl query type for AlertSourceRuleTemplate
 *
 */
public class QAlertSourceRuleTemplate extends EntityPathBase<AlertSourceRuleTemplate> {

    private static final long serialVersionUID = 953885784L;

    public static final QAlertSourceRuleTemplate alertSourceRuleTemplate = new QAlertSourceRuleTemplate("alertSourceRuleTemplate");

    public final StringPath configurationXml = createString("configurationXml");

    public final DateTimePath<Date> creationDate = createDateTime("creationDate", Date.class);

    /**
     * The id is a UUID, so it is a ComparablePath rather than a NumberPath: it supports ordering
     * but not arithmetic.
     */
    public final ComparablePath<UUID> id = createComparable("id", UUID.class);

    public final StringPath name = createString("name");

    public final EnumPath<AlertSourceRuleType> type = createEnum("type", AlertSourceRuleType.class);

    public QAlertSourceRuleTemplate(String variable) {
        super(AlertSourceRuleTemplate.class, PathMetadataFactory.forVariable(variable));
    }

    public QAlertSourceRuleTemplate(Path<? extends AlertSourceRuleTemplate> path) {
        super(path.getType(), path.getMetadata());
    }

    public QAlertSourceRuleTemplate(PathMetadata<?> metadata) {
        super(AlertSourceRuleTemplate.class, metadata);
    }
}
