/*
 * Swis talks to a remote information service over HTTP through one Apache Commons HttpClient,
 * which the constructor sets up once with preemptive credentials, timeouts taken from settings, no
 * cookies and no retries. Every request URL is the normalized base URL with a route appended. The
 * JSON calls (invoke, query, subscribe, unsubscribe) serialize requests with the injected Jackson
 * ObjectMapper and go through callJsonHttpPost or callJsonHttpDelete, which turn any non-200
 * status into an exception. The two single-row SOAP queries build an envelope by string
 * concatenation, post it through callSoapXmlHttpPost, and pull out column values with regular
 * expressions instead of an XML parser.
 */
package com.telletix.oncall.orion.swis;

import com.telletix.oncall.common.Setting;
import com.telletix.oncall.logic.SettingsLogic;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;

import org.apache.commons.lang3.StringEscapeUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class Swis
{

	private static final Logger logger = LoggerFactory.getLogger(Swis.class);

	private static final int DEFAULT_CONNECTION_TIMEOUT = 60000; // 60 seconds
	private static final int DEFAULT_READ_TIMEOUT = 120000; // 120 seconds

	private static final String DEFAULT_URL_PROTOCOL = "https";
	private static final int DEFAULT_URL_PORT = 17778;
	private static final String DEFAULT_URL_PATH = "/TelleTix/InformationService/";

	/**
	 * The backreference makes the closing tag match the opening one. Group 1 is the first child
	 * element of data and group 2 is that element's inner content, which holds the columns.
	 */
	private static final Pattern swisV2SoapRowPattern = Pattern.compile("<data>[^<]*<(\\w+)>(.*)</\\1>[^<]*</data>");
	private static final Pattern swisV2SoapColumnDataPattern = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
	/**
	 * Group 1 is the content of the row element. Its columns are then matched as elements named c
	 * followed by digits.
	 */
	private static final Pattern swisV3SoapRowPattern = Pattern.compile("<data>.*<row>(.*)</row>.*</data>");
	private static final Pattern swisV3SoapColumnDataPattern = Pattern.compile("<(c[0-9]+)>([^<]*)</\\1>");

	/**
	 * The client is shared by all calls, and its credentials and parameters are fixed in the
	 * constructor. Each call frees its connection in a finally block so the client can be reused.
	 */
	private final HttpClient client;
	private final String baseUrl;
	private final ObjectMapper objectMapper;
	private final URL url;

	public Swis(String baseUrl, String userName, String password, ApplicationContext applicationContext) throws MalformedURLException
	{
		// Fix protocol if not provided
		if (!baseUrl.matches("^[^:^/]+://.*")) {
			baseUrl = DEFAULT_URL_PROTOCOL + "://" + baseUrl;
		}

		// Do not check protocol handler selection now - allow also these without registered handler.
		URL tmp_url = new URL(null, baseUrl, new URLStreamHandler() {
			@Override protected URLConnection openConnection(final URL url) throws IOException {
				return null;
			}
		});

		// Verify we support this protocol
		if (!"http".equalsIgnoreCase(tmp_url.getProtocol()) && !"https".equalsIgnoreCase(tmp_url.getProtocol())) {
			throw new MalformedURLException("Only http and https is supported.");
		}

		// Apply other defaults

		int port = tmp_url.getPort() == -1 ? DEFAULT_URL_PORT : tmp_url.getPort();

		String path = tmp_url.getPath();
		if (path.isEmpty() || "/".equals(path)) {
			path = DEFAULT_URL_PATH;
		}

		// Only the scheme, host, port and path are kept, so any query string, fragment or user
		// info in the input is dropped. Routes are appended straight after the path, with no
		// separator added.
		baseUrl = tmp_url.getProtocol() + "://" + tmp_url.getHost() + ":" + port + path;
		this.url = new URL(baseUrl);
		this.baseUrl = baseUrl;

		SettingsLogic settingsLogic = applicationContext.getBean(SettingsLogic.class);
		// The settings values are read as numbers and cast to int. The constants are passed as the
		// fallback values.
		int connectionTimeout = (int)settingsLogic.getNumberValue(Setting.ORION_SWIS_CONN_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
		int readTimeout = (int)settingsLogic.getNumberValue(Setting.ORION_SWIS_READ_TIMEOUT, DEFAULT_READ_TIMEOUT);

		objectMapper = applicationContext.getBean(ObjectMapper.class);

		client = new HttpClient();
		client.getParams().setParameter("http.useragent", "Alert Central SWIS client");
		// Credentials go out with the first request rather than after a 401 challenge.
		client.getParams().setAuthenticationPreemptive(true);
		client.getParams().setParameter("http.connection.timeout", connectionTimeout);
		client.getParams().setParameter("http.socket.timeout", readTimeout);
		client.getParams().setContentCharset("UTF-8");
		client.getParams().setCredentialCharset("UTF-8");
		client.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
		// A retry count of 0 with request-sent retry disabled means a failed call is never resent.
		// This matters for non-idempotent calls such as creating a subscription.
		client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));

		// AuthScope.ANY offers these credentials to any host, port and realm the client contacts.
		client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * The params array is serialized as a JSON array and posted to the invoke route for the entity
	 * and verb. The parsed response is returned unchecked, so it is null when the body is not
	 * JSON.
	 */
	public JsonNode invoke(final String entity, final String verb, final Object... params) throws Exception
	{
		if (logger.isDebugEnabled()) {
			logger.debug("SWIS.Invoke({}, {}, {})", entity, verb, params);
		}

		JsonNode response = callJsonHttpPost(params, baseUrl + "v3/Json/invoke/" + entity + "/" + verb);

		return response;
	}

	public List<JsonNode> query(final String swql) throws Exception
	{
		return query(swql, null);
	}

	/**
	 * Any params are copied into the request's parameters map. The response must be an object with
	 * a "results" array, and each array element becomes one list entry, so an empty array gives an
	 * empty list.
	 */
	public List<JsonNode> query(final String swql, final Map<String, Object> params) throws Exception
	{
		logger.debug("SWIS.Query({}, {})", swql, params);

		SwisQueryRequest requestObject = new SwisQueryRequest();
		requestObject.query = swql;

		if (params != null) {
			requestObject.parameters.putAll(params);
		}

		JsonNode response = callJsonHttpPost(requestObject, baseUrl + "v3/Json/query");

		if (response == null || !response.isObject()) {
			throw new InvalidSwisResponse("Invalid response: query");
		}

		response = response.get("results");
		if (response == null || !response.isArray()) {
			throw new InvalidSwisResponse("Invalid response: query.results");
		}

		List<JsonNode> list = new ArrayList<>(response.size());

		for (int i=0; i<response.size(); i++) {
			list.add(response.get(i));
		}

		return list;
	}

	/**
	 * Creates a subscription that the service will deliver as JSON over HTTP to the given
	 * endpoint. The credentials are sent in the request body, which the post helper therefore
	 * keeps out of the trace log.
	 */
	public SwisSubscriptionResult subscribe(final String url, final String entity, final String userName, final String password) throws Exception
	{
		if (logger.isDebugEnabled()) {
			logger.debug("SWIS.Subscribe({}, {}, {})", url, entity, userName);
		}

		ObjectNode request = objectMapper.createObjectNode();
		request.put("EndpointAddress", url);
		request.put("Query", "SUBSCRIBE " + entity);
		request.put("Binding", "Http");
		request.put("DataFormat", "Json");
		request.put("CredentialType", "Username");
		request.put("Username", userName);
		request.put("Password", password);

		JsonNode response = callJsonHttpPost(request, baseUrl + "v3/Json/Create/System.Subscription");

		if (response == null || !response.isTextual()) {
			throw new InvalidSwisResponse("Invalid response: subscribe");
		}

		// The returned text is split at its last '='. For example, "a=b=c" gives pos 3 and the
		// short id "c", and the full text is kept for unsubscribe.
		String fullSubscriptionId = response.getTextValue();
		int pos = fullSubscriptionId.lastIndexOf('=');

		if (pos == -1) {
			throw new InvalidSwisResponse("Invalid subscriptionId returned");
		}

		return new SwisSubscriptionResult(fullSubscriptionId.substring(pos+1), fullSubscriptionId);
	}

	public void unsubscribe(final String fullSubscriptionId) throws Exception
	{
		logger.debug("SWIS.Unsubscribe({})", fullSubscriptionId);

		// The full subscription id from subscribe is appended to the JSON route as the resource to
		// delete.
		callJsonHttpDelete(baseUrl + "v3/Json/" + fullSubscriptionId);
	}

	private JsonNode callJsonHttpPost(final Object request, final String url) throws Exception
	{
		StringWriter requestStr = new StringWriter();
		objectMapper.writeValue(requestStr, request);

		String requestData = requestStr.toString();

		// Requests carrying credentials are not written to the log
		if (request instanceof ObjectNode && ((ObjectNode) request).get("Password") != null) {
			logger.trace("JSON request: <contains credentials, not logged>");
		} else {
			logger.trace("JSON request: {}", requestData);
		}

		PostMethod post = new PostMethod(url);
		post.setRequestHeader("Accept", "application/json");
		// The body is sent as UTF-8, and the content type says so.
		post.setRequestEntity(new StringRequestEntity(requestData, "application/json;charset=UTF-8", "UTF-8"));

		try {
			client.executeMethod(post);

			int statusCode = post.getStatusCode();
			// The body is parsed before the status check so that a JSON error body can feed the
			// exception message.
			JsonNode responseRoot = parseJsonIfValidContentType(post);

			if (statusCode != 200) {
				throw createExceptionForFailedHttpCall(statusCode, responseRoot);
			}

			logger.trace("JSON response: {}", responseRoot);

			return responseRoot;
		}
		finally {
            // Releasing in finally returns the connection to the client even when execution or
            // parsing throws.
            post.releaseConnection();
        }
	}

	private JsonNode callJsonHttpDelete(final String url) throws Exception
	{
		DeleteMethod delete = new DeleteMethod(url);
		delete.setRequestHeader("Accept", "application/json");

		try {
			client.executeMethod(delete);

			int statusCode = delete.getStatusCode();
			JsonNode responseRoot = parseJsonIfValidContentType(delete);

			if (statusCode != 200) {
				throw createExceptionForFailedHttpCall(statusCode, responseRoot);
			}

			logger.trace("JSON response: {}", responseRoot);

			return responseRoot;
		}
		finally {
			delete.releaseConnection();
		}
	}

	/**
	 * Only the first element's name of the Content-Type header is compared, so "application/json;
	 * charset=utf-8" still matches. Any other type, a missing header, or a parse failure gives
	 * null.
	 */
	private JsonNode parseJsonIfValidContentType(final HttpMethodBase method)
	{
		String contentType = null;
		Header header = method.getResponseHeader("Content-Type");
		if (header != null) {
			HeaderElement[] els = header.getElements();
			if (els.length >= 1) {
				contentType = els[0].getName();
			}
		}

		JsonNode responseRoot = null;
		if ("application/json".equalsIgnoreCase(contentType)) {
			try {
				responseRoot = objectMapper.readValue(method.getResponseBodyAsStream(), JsonNode.class);
			} catch (Exception ignore) {
			}
		}
		return responseRoot;
	}

	/**
	 * An object root with a textual "Message" gives that message together with the "ErrorCode", or
	 * 0 when the code is missing or not a number. A textual root gives its own text. Anything else
	 * gives a generic message; for example, status 500 with no body gives "Call failed with status
	 * 500" and errorCode 0.
	 */
	private Exception createExceptionForFailedHttpCall(final int statusCode, final JsonNode root)
	{
		logger.trace("JSON error response: {} - {}", statusCode, root);

		int errorCode = 0;

		if (root != null) {
			if (root.isObject()) {
				JsonNode node = root.get("ErrorCode");
				if (node != null && node.isNumber()) {
					errorCode = node.getNumberValue().intValue();
				}
				node = root.get("Message");
				if (node != null && node.isTextual()) {
					return new JsonHttpCallException(node.getTextValue(), statusCode, errorCode, root);
				}
			}
			else if (root.isTextual()) {
				return new JsonHttpCallException(root.getTextValue(), statusCode, root);
			}
		}

		return new JsonHttpCallException("Call failed with status " + statusCode, statusCode, errorCode, root);
	}

	/**
	 * The SOAPAction header names the QueryXml operation. The raw response body is returned. On
	 * failure, only the status is kept in the exception, and the body goes to the trace log.
	 */
	private String callSoapXmlHttpPost(final String request, final String url) throws Exception
	{
		PostMethod post = new PostMethod(url);
		post.setRequestHeader("Accept", "text/xml");
		post.setRequestHeader("SOAPAction", "\"http://schemas.telletix.com/2007/08/informationservice/InformationService/QueryXml\"");
		post.setRequestEntity(new StringRequestEntity(request, "text/xml;charset=UTF-8", "UTF-8"));

		try {
			client.executeMethod(post);

			int statusCode = post.getStatusCode();
			String response = post.getResponseBodyAsString();

			if (statusCode != 200) {
				logger.trace("SOAP request failed: {}, {}", statusCode, response );
				throw new JsonHttpCallException("Call failed with status " + statusCode, statusCode, 0, null);
			}

			return response;
		}
		finally {
			post.releaseConnection();
		}
	}

	/**
	 * Escaping the query keeps its XML metacharacters from breaking the envelope. The response
	 * must contain the service namespace. Only the first row match is read, and its column values
	 * are trimmed but not unescaped. The method returns null when no row matches and throws when a
	 * row has no columns.
	 */
	public List<String> querySingleRowSoapV3(String swql, final Map<String, Object> params) throws Exception
	{
		logger.debug("SWIS.SingleRowQuerySoapV3({}, {})", swql, params);

		swql = StringEscapeUtils.escapeXml(swql);
		String paramsXml = paramsMapToXml(params);

		String requestXml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><i18n xmlns=\"http://schemas.telletix.com/2007/08/informationservice\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><Culture>en-US</Culture></i18n></s:Header><s:Body><QueryXml xmlns=\"http://schemas.telletix.com/2007/08/informationservice\"><query>" + swql + "</query>" + paramsXml + "</QueryXml></s:Body></s:Envelope>";
		String responseXml = callSoapXmlHttpPost(requestXml, baseUrl + "v3/OrionBasic");

		// A 200 response without the service namespace text is treated as coming from some other
		// server.
		if (!responseXml.contains("http://schemas.telletix.com/2007/08/informationservice")) {
			throw new InvalidSwisResponse("Not an Orion.");
		}

		Matcher rowMatcher = swisV3SoapRowPattern.matcher(responseXml);

		if (rowMatcher.find()) {
			String rowData = rowMatcher.group(1).trim();
			List<String> result = new ArrayList<>();

			Matcher dataMatcher = swisV3SoapColumnDataPattern.matcher(rowData);

			while (dataMatcher.find()) {
				String value = dataMatcher.group(2).trim();
				result.add(value);
			}

			if (result.isEmpty()) {
				throw new InvalidSwisResponse("No column returned");
			}

			logger.trace("SOAPv3 response: {}", result);

			return result;
		}

		return null;
	}

	/**
	 * Works like the v3 query, with four differences: the route has no "v3/" prefix, the row is
	 * the first child element of data, columns may have any element name, and values are
	 * XML-unescaped before trimming.
	 */
	public List<String> querySingleRowSoapV2(String swql, final Map<String, Object> params) throws Exception
	{
		logger.debug("SWIS.SingleRowQuerySoapV2({}, {})", swql, params);

		swql = StringEscapeUtils.escapeXml(swql);
		String paramsXml = paramsMapToXml(params);

		String requestXml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><i18n xmlns=\"http://schemas.telletix.com/2007/08/informationservice\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><Culture>en-US</Culture></i18n></s:Header><s:Body><QueryXml xmlns=\"http://schemas.telletix.com/2007/08/informationservice\"><query>" + swql + "</query>" + paramsXml + "</QueryXml></s:Body></s:Envelope>";
		String responseXml = callSoapXmlHttpPost(requestXml, baseUrl + "OrionBasic");

		if (!responseXml.contains("http://schemas.telletix.com/2007/08/informationservice")) {
			throw new InvalidSwisResponse("Not an Orion.");
		}

		Matcher rowMatcher = swisV2SoapRowPattern.matcher(responseXml);

		if (rowMatcher.find()) {
			String rowData = rowMatcher.group(2).trim();
			List<String> result = new ArrayList<>();

			Matcher dataMatcher = swisV2SoapColumnDataPattern.matcher(rowData);

			while (dataMatcher.find()) {
				String value = StringEscapeUtils.unescapeXml(dataMatcher.group(2)).trim();
				result.add(value);
			}

			if (result.isEmpty()) {
				throw new InvalidSwisResponse("No column returned");
			}

			logger.trace("SOAPv2 response: {}", result);

			return result;
		}

		return null;
	}

	/**
	 * A null or empty map gives an empty parameters element. Each entry is declared as
	 * System.String, its value is taken from toString(), and both the key and the value are
	 * XML-escaped.
	 */
	private String paramsMapToXml(final Map<String, Object> param)
	{
		if (param == null || param.isEmpty()) {
			return "<parameters/>";
		}

		StringBuilder str = new StringBuilder("<parameters>");

		for (Map.Entry<String, Object> entry : param.entrySet()) {
			str.append("<item xmlns=\"http://schemas.telletix.com/2007/08/informationservice/propertybag\">");
			str.append("<key>").append(StringEscapeUtils.escapeXml(entry.getKey())).append("</key>");
			str.append("<type>System.String</type>");
			str.append("<value>").append(StringEscapeUtils.escapeXml(entry.getValue().toString())).append("</value>");
			str.append("</item>");
		}

		str.append("</parameters>");

		return str.toString();
	}

	/**
	 * Jackson serializes these public fields as {"query": ..., "parameters": {...}}. Because
	 * parameters starts as an empty map, putAll works and a query with no parameters sends {}.
	 */
	private static class SwisQueryRequest
	{
		public String query;
		public Map<String, Object> parameters = new HashMap<>();
	}
}
