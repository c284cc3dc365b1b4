/*
 * Declares alert access by ID, plain or locking, a search for another alert with a matching
 * identity, and an update that takes a history entry.
 */
package com.telletix.oncall.logic;

import com.telletix.oncall.common.data.AlertIdentity;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;

public interface BasicAlertStorage {
    public Alert getAlert(long id);

    public Alert getAndLockAlert(long id);

    public long findMatchingAlertByIdentity(long excludeId, AlertIdentity alertIdentity);

    public Alert updateAlert(Alert alert, AlertHistory alertHistory);
}
