package com.telletix.oncall.orion.logic;

import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.process.BackgroundProcessStatusHolder;

/**
 * Creates and deletes Orion alert sources. The synchronous calls report failure as LogicException;
 * the background variant declares no checked exception.
 */
public interface OrionConnector {

	/**
	 * Creates an Orion alert source in synchronous mode.
	 */
	AlertSource createOrionAlertSource(AlertSource alertSrc, String orionLogin, String orionPassword) throws LogicException;

	/**
	 * Creates an Orion alert source in asynchronous mode (in a background process).
	 */
	BackgroundProcessStatusHolder createOrionAlertSourceBackground(AlertSource alertSrc, String orionLogin,
		String orionPassword, BackgroundProcessStatusHolder statusHolder);

	void deleteOrionAlertSource(long alertSourceId) throws LogicException;


}
