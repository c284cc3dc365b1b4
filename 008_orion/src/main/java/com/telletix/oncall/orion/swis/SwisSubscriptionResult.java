/*
 * Holds the short subscription id, taken after the last '=', together with the full id that
 * unsubscribe needs.
 */
package com.telletix.oncall.orion.swis;

public class SwisSubscriptionResult
{

	public String subscriptionId;

	public String fullSubscriptionId;

	public SwisSubscriptionResult(final String subscriptionId, final String fullSubscriptionId)
	{
		this.subscriptionId = subscriptionId;
		this.fullSubscriptionId = fullSubscriptionId;
	}

}
