package com.telletix.oncall.orion.logic;

import com.telletix.oncall.orion.swis.SwisSubscriptionResult;

import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Operations against one Orion server; every call may throw on connection or server failure.
 * CheckAdminAndVersionResult reports both checks together, and both flags default to false.
 */
public interface OrionApi {

	final class CheckAdminAndVersionResult {
		public boolean isAdmin;
		public boolean isSupportedVersion;
	}

	CheckAdminAndVersionResult checkIfAccountIsAdminAndSupportedVersion() throws Exception;
	boolean checkIfIsPrimaryServer(AtomicReference<String> exceptionContainer) throws Exception;

	boolean createServiceAccount(String accountName, String password) throws Exception;

	SwisSubscriptionResult subscribeToAlerts(String accountName) throws Exception;
	String determineExistingSubscription(String accountName) throws Exception;
	void unsubscribeToAlerts(String subscriptionId) throws Exception;

	void addNoteToAlert(String instanceSiteId, String instanceType, String note, String accountId) throws Exception;
	void acknowledgeAlert(String instanceSiteId, String instanceType, String note, String accountId, String alertObjectId) throws Exception;

	URL getUrl();

}
