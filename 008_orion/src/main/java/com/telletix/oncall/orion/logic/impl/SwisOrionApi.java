/*
 * Implements the Orion operations over a SWIS client built from the configured URL, login and
 * password. It probes the account's admin rights and API version, finds the primary server,
 * creates a service account, manages the alert subscription that calls back into this application,
 * and adds notes to or acknowledges alerts. Query rows come back as JSON, and one helper reads a
 * text column from the first row. SWIS call failures surface as JsonHttpCallException, and
 * unexpected response shapes as InvalidSwisResponse.
 */
package com.telletix.oncall.orion.logic.impl;

import com.telletix.oncall.orion.data.OrionConfig;
import com.telletix.oncall.orion.logic.OrionApi;
import com.telletix.oncall.orion.swis.InvalidSwisResponse;
import com.telletix.oncall.orion.swis.JsonHttpCallException;
import com.telletix.oncall.orion.swis.Swis;
import com.telletix.oncall.orion.swis.SwisSubscriptionResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class SwisOrionApi implements OrionApi
{
	private static final Logger logger = LoggerFactory.getLogger(SwisOrionApi.class);
	
	/**
	 * SWIS error codes compared against JsonHttpCallException.getErrorCode(); a number only has
	 * meaning for its operation, so 1 stands both for an untriggered alert and for an existing
	 * account.
	 */
	public static final int ERRORCODE_ALERT_NOT_TRIGGERED = 1;
	public static final int ERRORCODE_ALERT_ALREADY_ACKNOWLEDGED = 2;
	public static final int ERRORCODE_SUBSCRIPTION_EXISTS = 1100;
	public static final int ERRORCODE_ACCOUNT_EXISTS = 1;
	public static final int ERRORCODE_ACCESS_DENIED = 20;
	public static final int ERRORCODE_INVALID_ARGUMENTS = 30;
	
	private static final String SERVERTYPE_PRIMARY = "Primary";
	
	private final OrionConfig config;
	private final Swis swis;
	
    public SwisOrionApi(OrionConfig config, ApplicationContext applicationContext) throws MalformedURLException
    {
		this.config = config;
		// The same login and password are sent again by subscribeToAlerts as the credentials for
		// the subscription.
		swis = new Swis(config.getUrl(), config.getLoginName(), config.getPassword(), applicationContext);
    }

	@Override
	public CheckAdminAndVersionResult checkIfAccountIsAdminAndSupportedVersion() throws Exception
	{
    	String query = "SELECT AccountID, AllowAdmin, AccountType FROM Orion.Accounts WHERE AccountId = @name";
    	Map<String, Object> params = singleParam("name", config.getLoginName());
    	boolean supportV3 = false;
		List<String> queryResult = null;
		try
		{
	    	// trying SWIS v3 first
	    	queryResult = swis.querySingleRowSoapV3(query, params);
	    	logger.trace("Orion instance supports SWIS v3");
	    	supportV3 = true;
		}
		catch (JsonHttpCallException ex)
		{
			if (ex.getStatusCode() != JsonHttpCallException.HTTPSTATUS_NOTFOUND)
				throw ex;
			
			logger.trace("Orion instance doesn't support SWIS v3");
			
			// then trying SWIS v2
			try
			{
		    	queryResult = swis.querySingleRowSoapV2(query, params);
			}
			catch (JsonHttpCallException ex1)
			{
				// A 404 from both v3 and v2 means the server exposes no SWIS endpoint at all.
				if (ex1.getStatusCode() == JsonHttpCallException.HTTPSTATUS_NOTFOUND)
					throw new InvalidSwisResponse("Not an Orion instance");
				throw ex1;
			}
	    	
	    	logger.trace("Orion instance supports SWIS v2");
		}
		
    	if (queryResult == null)
    		throw new InvalidSwisResponse("Invalid response: account not found");
		// The three selected columns are expected in order, so AllowAdmin sits at index 1.
		if (queryResult.size() != 3)
			throw new InvalidSwisResponse("Invalid response: invalid column count");
		CheckAdminAndVersionResult result = new CheckAdminAndVersionResult();
		// Only "Y" in any letter case counts as admin; "N", any other text or null gives false.
		result.isAdmin = "Y".equalsIgnoreCase(queryResult.get(1));
		
		// Version support is only ever set on v3 servers whose metadata lists
		// Orion.AlertIndication; on v2 servers isSupportedVersion is left untouched.
		if (supportV3)
		{
			// also query for Orion.AlertIndication
			List<String> query2Result = swis.querySingleRowSoapV3("SELECT FullName FROM Metadata.Entity WHERE FullName='Orion.AlertIndication'", null);
			if (query2Result != null)
			{
				// we can query for Orion.AlertIndication metadata, so the Orion server supports alert notification
				result.isSupportedVersion = true;
			}
		}
		
		return result;
	}

	@Override
	public boolean checkIfIsPrimaryServer(AtomicReference<String> primaryUrlRef) throws Exception
	{
    	// Joins the engines to the machine SWIS runs on, so the server type describes the server
    	// being queried.
    	List<JsonNode> queryResult = swis.query("SELECT ServerType FROM Orion.Engines INNER JOIN Orion.Environment ON Engines.ServerName=Environment.MachineName");
    	String serverType = getSingleStringResultFromJson(queryResult, "ServerType");
    	if (serverType == null)
    	{
    		// fall back to Orion.Websites to determine the server type
    		queryResult = swis.query("SELECT Type FROM Orion.Websites INNER JOIN Orion.Environment ON Websites.ServerName=Environment.MachineName");
    		serverType = getSingleStringResultFromJson(queryResult, "Type");
    		
    		if (serverType == null)
    			throw new InvalidSwisResponse("Invalid response: cannot determine server type");
    	}
    	// Only an exact, case-sensitive "Primary" counts as the primary server.
    	if (SERVERTYPE_PRIMARY.equals(serverType))
    		return true;
    	
    	// The reference is optional; when given, it receives the primary engine's ServerName, or
    	// null if no row names one.
    	if (primaryUrlRef != null)
    	{
	    	// current server is not primary, determining the primary's URL
	    	queryResult = swis.query("SELECT ServerName FROM Orion.Engines WHERE Engines.ServerType = 'Primary'");
	    	String primaryServerName = getSingleStringResultFromJson(queryResult, "ServerName");
	    	primaryUrlRef.set(primaryServerName);
    	}

		return false;
	}

	@Override
	public boolean createServiceAccount(String userName, String password) throws Exception
	{
		List<JsonNode> res = swis.query("SELECT AccountID FROM Orion.Accounts WHERE AccountID=@name", singleParam("name", userName));
		// This check covers the usual case, and the catch below returns false when the account is
		// created between this query and the invoke.
		if (!res.isEmpty())
			return false; // account already exists
		try
		{
    		Map<String, String> map = new HashMap<>();
    		map.put("AccountId", userName);
    		map.put("Password", password);
    		swis.invoke("Orion.Accounts", "CreateAccount", "System", map);
    		return true;
		}
		catch (JsonHttpCallException ex)
		{
			if (ex.getErrorCode() == ERRORCODE_ACCOUNT_EXISTS)
				return false; // account already exists
			throw ex;
		}
	}

	@Override
	public SwisSubscriptionResult subscribeToAlerts(String selfUrl) throws Exception
	{
		String url = buildSelfFullUrl(selfUrl);
		SwisSubscriptionResult res = swis.subscribe(url, "Orion.AlertIndication", config.getLoginName(), config.getPassword());
		return res;
	}

	@Override
	public String determineExistingSubscription(String selfUrl) throws Exception
	{
		String url = buildSelfFullUrl(selfUrl);
		// The callback URL is built the same way as in subscribeToAlerts, so an earlier
		// subscription from the same base URL matches; returns the first Uri, or null when none
		// exists.
		List<JsonNode> queryResult = swis.query("SELECT Uri FROM System.Subscription WHERE EndpointAddress=@url AND Query='SUBSCRIBE Orion.AlertIndication'", singleParam("url", url));
		return getSingleStringResultFromJson(queryResult, "Uri");
	}

	@Override
	public void unsubscribeToAlerts(String fullSubscriptionId) throws Exception
	{
		swis.unsubscribe(fullSubscriptionId);
	}
	
	@Override
	public void addNoteToAlert(String alertDefinitionId, String activeObject, String objectType, String note) throws Exception
	{
		swis.invoke("Orion.AlertStatus", "AddNote", alertDefinitionId, activeObject, objectType, note);
	}
	
	@Override
	public void acknowledgeAlert(String alertDefinitionId, String activeObject, String objectType, String userName, String note)
			throws Exception
	{
		swis.invoke("Orion.AlertStatus", "AcknowledgeAlert", alertDefinitionId, activeObject, objectType, userName, note,
				"Alert Central");
	}
	
	@Override
	public URL getUrl()
	{
		return swis.getUrl();
	}
	
	private static String buildSelfFullUrl(String url)
	{
		// Adds a slash only when missing, so "base" and "base/" both become
		// "base/Orion/AlertNotification/OnIndication".
		return url +  (url.endsWith("/") ? "" : "/") + "Orion/AlertNotification/OnIndication";
	}

	private static Map<String, Object> singleParam(String name, Object value)
	{
		Map<String, Object> params = new HashMap<>();
		params.put(name, value);
		return params;
	}

	/**
	 * Reads only the first row; returns null for an empty list, a non-object row, or a missing or
	 * non-text property.
	 */
	private String getSingleStringResultFromJson(List<JsonNode> queryResult, String propertyName)
	{
		if (!queryResult.isEmpty())
		{
			JsonNode node = queryResult.get(0);
			if (node != null && node.isObject())
			{
				JsonNode valueNode = node.get(propertyName);
				if (valueNode != null && valueNode.isTextual())
					return valueNode.getTextValue();
			}
		}
		return null;
	}
}
