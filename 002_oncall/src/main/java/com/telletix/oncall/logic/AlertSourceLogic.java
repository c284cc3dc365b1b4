/*
 * Declares the operations callers use on alert sources: listing, lookup by ID, full or partial
 * creation, update, deletion with an alerts flag that returns an AlertSourceType, moving one
 * source after another, and deriving a name from a given one.
 */
package com.telletix.oncall.logic;

import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertSourceType;

import java.util.List;

public interface AlertSourceLogic {
    public List<AlertSource> listAll();

    public AlertSource getAlertSource(long alertSourceId);

    public AlertSource createAlertSource(AlertSource newAlertSource) throws LogicException;

    public AlertSource createAlertSourcePartial(AlertSource notInitializedAlertSource) throws LogicException;

    public AlertSource updateAlertSource(AlertSource alsrc) throws LogicException;

    public AlertSourceType deleteAlertSource(long alertSourceId, boolean deleteAlerts)
            throws LogicException;

    public void moveAfter(long movedAlertSourceId, long afterAlertSourceId)
            throws LogicException;

    public String findNextName(String name);
}
