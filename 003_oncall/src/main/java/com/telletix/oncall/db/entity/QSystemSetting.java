/*
 * Exposes SystemSetting as four string paths. It has no associations, so it needs no PathInits,
 * and every constructor just passes type and metadata to the base.
 */
package com.telletix.oncall.db.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.StringPath;

/**
 * QSystemSetting is a Querydsl query type for SystemSetting
 */
public class QSystemSetting extends EntityPathBase<SystemSetting> {

    private static final long serialVersionUID = -127968916;

    public static final QSystemSetting systemSetting = new QSystemSetting("systemSetting");

    public final StringPath defaultValue = createString("defaultValue");

    public final StringPath name = createString("name");

    public final StringPath value = createString("value");

    public final StringPath valueType = createString("valueType");

    public QSystemSetting(String variable) {
        super(SystemSetting.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes both the runtime type and the metadata from an existing path, so a subtype path keeps
     * its own class.
     */
    public QSystemSetting(Path<? extends SystemSetting> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSystemSetting(PathMetadata<?> metadata) {
        super(SystemSetting.class, metadata);
    }

}
