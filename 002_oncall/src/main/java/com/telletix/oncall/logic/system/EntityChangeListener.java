package com.telletix.oncall.logic.system;

/**
 * Interface implemented by listeners for entity changes.
 *
 */
public interface EntityChangeListener {

    /**
     * Called whn an entity of the appropriate type has changed.
     *
     * @param entityType Entity type
     * @param changeEvent Change event
     * @param partialEntity Partial entity or null
     */
    void onEntityChanged(EntityType entityType, 
            EntityChangeEvent changeEvent, Object partialEntity);
}
