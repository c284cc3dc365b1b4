/*
 * Operations an Orion server client offers: checking account rights, server version and primary
 * role, managing a service account and the alert subscription, and adding notes to or
 * acknowledging alerts.
 */
package com.telletix.oncall.orion.logic;

import com.telletix.oncall.orion.swis.SwisSubscriptionResult;

import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

public interface OrionApi {

	/**
	 * Returns both checks from a single call.
	 */
	final class CheckAdminAndVersionResult {
		public boolean isAdmin;
		public boolean isSupportedVersion;
	}

	CheckAdminAndVersionResult checkIfAccountIsAdminAndSupportedVersion() throws Exception;
	/**
	 * The AtomicReference acts as a holder, through which an implementation can hand back a URL
	 * alongside the boolean result.
	 */
	boolean checkIfIsPrimaryServer(AtomicReference<String> primaryUrlRef) throws Exception;

	boolean createServiceAccount(String accountName, String password) throws Exception;

	SwisSubscriptionResult subscribeToAlerts(String selfUrl) throws Exception;
	String determineExistingSubscription(String selfUrl) throws Exception;
	void unsubscribeToAlerts(String fullSubscriptionId) throws Exception;

	void addNoteToAlert(String alertDefinitionId, String activeObject, String objectType, String note) throws Exception;
	void acknowledgeAlert(String alertDefinitionId, String activeObject, String objectType, String userName, String note) throws Exception;

	URL getUrl();

}
