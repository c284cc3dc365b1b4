/*
 * Keeps an in-memory lookup of Orion connection configs by login name and by alert source id,
 * built at startup from the non-deleted Orion alert sources. Readers take the current immutable
 * snapshot from an AtomicReference, with no locking. Alert source change notifications during a
 * transaction are gathered in a per-thread change set, and a transaction synchronization is
 * registered. afterCommit then builds a copied snapshot with those changes and swaps it in with
 * compare-and-set. afterCompletion clears the change set, so changes from a rolled-back
 * transaction are dropped.
 */
package com.telletix.oncall.orion.logic.impl;

import com.mysema.query.BooleanBuilder;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertSourceType;
import com.telletix.oncall.db.entity.OrionAlertSource;
import com.telletix.oncall.db.entity.QAlertSource;
import com.telletix.oncall.db.repository.AlertSourceRepository;
import com.telletix.oncall.db.repository.OrionAlertSourceRepository;
import com.telletix.oncall.logic.system.EntityChangeEvent;
import com.telletix.oncall.logic.system.EntityChangeListener;
import com.telletix.oncall.logic.system.EntityChangeManager;
import com.telletix.oncall.logic.system.EntityType;
import com.telletix.oncall.orion.data.OrionConfig;
import com.telletix.oncall.orion.logic.OrionConfigProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component
public class CachedOrionConfigProvider extends TransactionSynchronizationAdapter implements
                           OrionConfigProvider, EntityChangeListener {
    
    private static final Logger logger = LoggerFactory.getLogger(CachedOrionConfigProvider.class);
    
    @Autowired private EntityChangeManager changeManager;
    @Autowired private OrionAlertSourceRepository orionAlertSrcRepo;
    @Autowired private AlertSourceRepository alertSrcRepo;
    
    /**
     * Immutable.
     */
    private final AtomicReference<CacheState> cacheStateRef;
    
    /**
     * Holds changes collected during the current thread's transaction until afterCommit applies
     * them.
     */
    private final ThreadLocal<CacheChangeSet> changeSetTls;
    
    private static final class CacheState {
        /**
         * Both maps hold the same OrionConfig objects; a config lives in both or in neither.
         */
        public final Map<String, OrionConfig> loginName2config;
        public final Map<Long, OrionConfig> alertSourceId2config;
        
        public CacheState(
                Map<String, OrionConfig> loginName2config,
                Map<Long, OrionConfig> alertSourceId2config)
        {
            this.loginName2config = loginName2config;
            this.alertSourceId2config = alertSourceId2config;
        }
    }
    
    private static final class CacheChangeSet {
        public final Set<OrionConfig> changed = new HashSet<>();
        public final Set<OrionConfig> deleted = new HashSet<>();
        public boolean isEmpty() {
            return changed.isEmpty() && deleted.isEmpty();
        }
    }
    
    public CachedOrionConfigProvider() {
        // Starts with empty maps, so lookups before initialize return null rather than failing.
        cacheStateRef = new AtomicReference<>(new CacheState(new HashMap<>(), new HashMap<>()));
        
        changeSetTls = new ThreadLocal<CacheChangeSet>() {
            @Override
            protected CacheChangeSet initialValue() {
                return new CacheChangeSet();
            }
        };
    }
    
    @Override
    public OrionConfig getOrionConfigByLoginName(String loginName) {
        CacheState cacheState = cacheStateRef.get();
        return cacheState.loginName2config.get(loginName);
    }

    @Override
    public OrionConfig getOrionConfigByAlertSource(long alertSourceId) {
        CacheState cacheState = cacheStateRef.get();
        return cacheState.alertSourceId2config.get(alertSourceId);
    }

    @Override
    public List<OrionConfig> getAllOrionConfigs() {
        CacheState cacheState = cacheStateRef.get();
        // Returns a new list, so callers can modify it without affecting the shared snapshot.
        return new ArrayList<>(cacheState.alertSourceId2config.values());
    }

    @PostConstruct
    protected void initialize() {
        // The listener is registered before the initial load.
        changeManager.registerListener(EntityType.ALERT_SOURCE, this);
        
        Map<String, OrionConfig> loginName2config = new HashMap<>();
        Map<Long, OrionConfig> alertSourceId2config = new HashMap<>();

        Iterable<AlertSource> sources = alertSrcRepo.findAll(
                new BooleanBuilder(QAlertSource.alertSource.type.eq(AlertSourceType.ORION))
                    .and(QAlertSource.alertSource.deleted.eq(false))
                );
        
        // Alert sources without a matching OrionAlertSource row are logged and left out. If two
        // sources share a login name, the one iterated later owns the login-name entry.
        for (AlertSource src: sources) {
            long alertSourceId = src.getId();
            OrionAlertSource orionSrc = orionAlertSrcRepo.findOne(alertSourceId);
            if (orionSrc != null) {
                OrionConfig config = new OrionConfig(src, orionSrc);
                loginName2config.put(config.getLoginName(), config);
                alertSourceId2config.put(config.getAlertSourceId(), config);
            } else {
                logger.error("OrionAlertSource not found for Orion alert source #{}", alertSourceId);
            }
        }

        cacheStateRef.set(new CacheState(loginName2config, alertSourceId2config));
        
        if (logger.isTraceEnabled()) {
            logger.trace("OrionConfig cache - init: {}", loginName2config);
        }
    }
    
    @PreDestroy
    protected void destroy() {
        changeManager.removeListener(EntityType.ALERT_SOURCE, this);
    }
    
    @Override
    public void onEntityChanged(EntityType type, EntityChangeEvent event, Object data) {
        if (logger.isTraceEnabled()) {
            logger.trace("OrionConfig cache - onEntityChanged({}, {}, {})", type, event, data);
        }
        
        boolean wasChange = false;
        
        // For create and update, data is expected to be an AlertSource; for delete, it is the Long
        // id. Anything else is ignored.
        if (event == EntityChangeEvent.CREATE || event == EntityChangeEvent.UPDATE) {
            // An entity was created or updated
            if (!(data instanceof AlertSource)) {
                // Unexpected (incorrect) entity
                return;
            }
            AlertSource alertSource = (AlertSource) data;
            long alertSourceId = alertSource.getId();
            // Read from the committed snapshot, so changes earlier in the same transaction are not
            // visible here.
            OrionConfig oldConfig = getOrionConfigByAlertSource(alertSourceId);
            // An Orion source, new or updated, is always rebuilt from its OrionAlertSource row and
            // queued as changed.
            if (alertSource.getType() == AlertSourceType.ORION) {
                OrionAlertSource orionSrc = orionAlertSrcRepo.findOne(alertSourceId);
                if (orionSrc != null) {
                    changeSetTls.get().changed.add(new OrionConfig(alertSource, orionSrc));
                    wasChange = true;
                } else {
                    logger.error("OrionAlertSource not found for Orion alert source #{}", alertSourceId);
                }
            } else {
                // If it changed from Orion to something else, delete it...
                if (oldConfig != null) {
                    changeSetTls.get().deleted.add(oldConfig);
                    wasChange = true;
                }
            }
        } else if (event == EntityChangeEvent.DELETE) {
            // An entity was deleted
            if (!(data instanceof Long)) {
                // Unexpected (incorrect) entity
                return;
            }

            long alertSourceId = (Long)data;
            OrionConfig oldConfig = getOrionConfigByAlertSource(alertSourceId);
            if (oldConfig != null) {
                changeSetTls.get().deleted.add(oldConfig);
                wasChange = true;
            }
        }
        
        if (wasChange) {
            // There was a change in cache. Register a callback to be executed 
            // after the changes in this transaction are committed to the DB.
            TransactionSynchronizationManager.registerSynchronization(this);
        }
    }

    /**
     * Copy-on-write retry loop: if another thread swapped the snapshot meanwhile, compareAndSet
     * fails and the changes are applied again to a fresh copy. Applying them is idempotent, so
     * repeating is harmless.
     */
    public void afterCommit() {
        CacheChangeSet changeSet = changeSetTls.get();
        if (!changeSet.isEmpty()) {
            boolean successfull = true;
            do {
                CacheState oldCacheState = cacheStateRef.get();
                Map<String, OrionConfig> loginName2config = new HashMap<>(oldCacheState.loginName2config);
                Map<Long, OrionConfig> alertSourceId2config = new HashMap<>(oldCacheState.alertSourceId2config);

                for (OrionConfig conf : changeSet.changed) {
                    long alertSourceId = conf.getAlertSourceId();
                    // With a potential updated login name, we have to search thru the whole map
                    removeEntryFromLoginName2config(loginName2config, alertSourceId);
                    loginName2config.put(conf.getLoginName(), conf);
                    alertSourceId2config.put(alertSourceId, conf);
                    logger.trace("OrionConfig cache - changed: {}", conf);
                }
                // Deletions run after changes, so a source queued both as changed and deleted in
                // one transaction ends up absent.
                for (OrionConfig conf : changeSet.deleted) {
                    long alertSourceId = conf.getAlertSourceId();
                    // With a potential updated login name, we have to search thru the whole map
                    removeEntryFromLoginName2config(loginName2config, alertSourceId);
                    alertSourceId2config.remove(alertSourceId);
                    logger.trace("OrionConfig cache - deleted: {}", conf);
                }

                successfull = cacheStateRef.compareAndSet(oldCacheState, 
                        new CacheState(loginName2config, alertSourceId2config));
            } while (!successfull);
        }
    }
    
    @Override
    public void afterCompletion(int status) {
        // Runs after both commit and rollback, so each transaction on this thread starts with an
        // empty change set.
        changeSetTls.remove();
    }

    private void removeEntryFromLoginName2config(Map<String, OrionConfig> loginName2config, long alertSourceId) {
        // Linear scan by alert source id, because the entry's key may be an old login name. Only
        // the first match is removed, and the break stops the iteration right after the map is
        // modified.
        for (String key : loginName2config.keySet()) {
            OrionConfig cfg = loginName2config.get(key);
            if (cfg.getAlertSourceId() == alertSourceId) {
                loginName2config.remove(cfg.getLoginName());
                break;
            }
        }
    }
}
