package com.telletix.oncall.logic.system;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Component;

/**
 * Modules can post entity changes here. System components can 
 * register to the changes of entities and perform appropriate
 * actions (act as entity change listeners).
 * 
 */
@Component@SuppressWarnings("javadoc")
public class EntityChangeManager {

    // map of entity types to listener lists
    private final AtomicReference<Map<EntityType, List<EntityChangeListener>>> listenersRef =
            new AtomicReference<Map<EntityType, List<EntityChangeListener>>>(
                    new EnumMap<EntityType, List<EntityChangeListener>>(EntityType.class));;

    /**
     * Register given listener for the given entity type.
     *
     * @param type Entity type
     * @param listener Listener
     */
    public void registerListener(EntityType type, EntityChangeListener listener){
        // Writers serialize on the reference itself. A published map or list is never modified,
        // only replaced by a copy, so publishChange can read without taking this lock.
        synchronized (listenersRef) {
            Map<EntityType, List<EntityChangeListener>> oldMap = listenersRef.get();
            List<EntityChangeListener> listeners = oldMap.get(type);
            // Registering an equal listener again is ignored, so each listener is called at most
            // once per event for a given type.
            if ((listeners != null) && listeners.contains(listener)){
                // already exists
                return;
            }
            Map<EntityType, List<EntityChangeListener>> newMap = 
                    new EnumMap<EntityType, List<EntityChangeListener>>(oldMap);
            if (listeners == null){
                listeners = new ArrayList<EntityChangeListener>();
            } else {
                // The list is copied instead of appended to in place. A publishChange already
                // looping over the old list keeps its snapshot and cannot hit a
                // ConcurrentModificationException.
                listeners = new ArrayList<EntityChangeListener>(listeners);
            }
            listeners.add(listener);
            newMap.put(type, listeners);
            // The new map is set only after it is fully built, so readers see either the complete
            // old state or the complete new one.
            listenersRef.set(newMap);
        }
    }

    /**
     * Remove given listener for the given entity type.
     *
     * @param type Entity type
     * @param listener Listener
     */
    public void removeListener(EntityType type, EntityChangeListener listener){
        synchronized (listenersRef) {
            Map<EntityType, List<EntityChangeListener>> oldMap = listenersRef.get();
            List<EntityChangeListener> listeners = oldMap.get(type);
            if ((listeners == null) || !listeners.contains(listener)){
                // doesn't exist
                return;
            }
            Map<EntityType, List<EntityChangeListener>> newMap = 
                    new EnumMap<EntityType, List<EntityChangeListener>>(oldMap);
            // Same copy rule as in registerListener. The emptied list stays in the map, so later
            // publishes for this type loop over nothing.
            listeners = new ArrayList<EntityChangeListener>(listeners);
            listeners.remove(listener);
            newMap.put(type, listeners);
            listenersRef.set(newMap);
        }
    }

    /**
     * Publish entity change.
     *
     * @param type Entity type
     * @param changeEvent Change event
     * @param partialEntity Partial entity or null
     */
    public void publishChange(EntityType type, 
            EntityChangeEvent changeEvent, Object partialEntity){
        // safe to get without synchronization (map is immutable)
        List<EntityChangeListener> listeners = listenersRef.get().get(type);
        if (listeners == null){
            // no need to publish
            return;
        }
        
        // Listeners run on the caller's thread in registration order. A listener registered during
        // this loop is first called on the next publish.
        for (EntityChangeListener listener : listeners){
            listener.onEntityChanged(type, changeEvent, partialEntity);
        }
        
    }


    /**
     * Publish creation of an object of the given entity type.
     *
     * @param type Entity type
     * @param partialEntity Partial entity or null
     */
    public void entityCreated(EntityType type, Object partialEntity){
        publishChange(type, EntityChangeEvent.CREATE, partialEntity);
    }

    /**
     * Publish updating of an object of the given entity type.
     *
     * @param type Entity type
     * @param partialEntity Partial entity or null
     */
    public void entityUpdated(EntityType type, Object partialEntity){
        publishChange(type, EntityChangeEvent.UPDATE, partialEntity);
    }

    /**
     * Publish deleting of an object of the given entity type.
     *
     * @param type Entity type
     * @param partialEntity Partial entity or null
     */
    public void entityDeleted(EntityType type, Object partialEntity){
        publishChange(type, EntityChangeEvent.DELETE, partialEntity);
    }
}
