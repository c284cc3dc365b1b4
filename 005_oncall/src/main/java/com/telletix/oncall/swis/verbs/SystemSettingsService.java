/*
 * Lets an admin change several system settings in one call by passing each map entry's key, as a
 * string, and its value to SettingsLogic. The method runs in a single transaction that rolls back
 * on LogicException, so a failure on one entry undoes the changes already made within that
 * transaction.
 */
package com.telletix.oncall.swis.verbs;

import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.SettingsLogic;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SystemSettingsService {

    private final Logger logger = LoggerFactory.getLogger(SystemSettingsService.class);
    @Autowired private SettingsLogic settingLogic;

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @Transactional(rollbackFor = LogicException.class)
    public boolean storeValues(Map<Object, Object> map) throws Exception {
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            Object nameObj = entry.getKey();
            Object value = entry.getValue();
            // Entries with a null key are skipped silently, while a null value is still passed on.
            if (nameObj != null) {
                settingLogic.changeValue(nameObj.toString(), value);
            }
        }
        return true;

    }
}
