/*
 * Stand-in for an Orion monitoring server, which can't be had here. Written from its callers in
 * 008_orion (Swis, SwisOrionApi, OrionAlertSubscriber): it answers the SWIS requests they send
 * under /TelleTix/InformationService/ (SOAP QueryXml on v3/OrionBasic, v3/Json/query,
 * v3/Json/invoke, v3/Json/Create/System.Subscription and DELETE of a subscription), keeps accounts
 * (seeded admin/admin), subscriptions and alerts with their acknowledgement and notes, and posts
 * indications to each subscriber's EndpointAddress with the subscription's Basic credentials.
 *
 * What Orion's console would do is offered under /control/ (trigger, acknowledge, note, reset,
 * state) and as the Java methods of the same names, for tests run in-process.
 * Start: mvn -q compile exec:java -Dexec.mainClass=com.telletix.stubs.orion.OrionStandIn
 * -Dexec.args=PORT [-Dorion.standin.host=NAME]
 */
package com.telletix.stubs.orion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OrionStandIn {

	private static final String BASE = "/TelleTix/InformationService/";
	private static final String NS = "http://schemas.telletix.com/2007/08/informationservice";
	private static final String PRIMARY = "ORION-PRIMARY";
	private static final Pattern SELECT = Pattern.compile("(?is)SELECT\\s+(.+?)\\s+FROM\\s+(\\S+)"
			+ "(?:\\s+INNER\\s+JOIN\\s+(\\S+)\\s+ON\\s+(\\S+)\\s*=\\s*(\\S+))?(?:\\s+WHERE\\s+(.+))?");
	private static final Pattern CONDITION = Pattern.compile("(?s)\\s*(\\S+?)\\s*=\\s*(@\\w+|'[^']*')\\s*");

	private final ObjectMapper json = new ObjectMapper();
	private final String host;
	private int port;
	private HttpServer server;
	private ExecutorService executor;

	/** Server type of this Orion's engine ("Primary" or e.g. "Additional"). */
	public volatile String serverType = "Primary";
	/** Account id -> {password, admin}. */
	public final Map<String, String[]> accounts = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
	public final List<Map<String, String>> subscriptions = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** "alertDefinitionId|objectId" -> the alert's properties as sent in indications, plus "active". */
	public final Map<String, Map<String, Object>> alerts = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
	/** One line per SWIS request: method, path and caller. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private int nextSubscriptionId = 1;

	public OrionStandIn(String host, int port) {
		this.host = host;
		this.port = port;
		accounts.put("admin", new String[] { "admin", "Y" });
	}

	public static void main(String[] args) throws Exception {
		String host = System.getProperty("orion.standin.host", InetAddress.getLoopbackAddress().getHostName());
		OrionStandIn orion = new OrionStandIn(host, args.length > 0 ? Integer.parseInt(args[0]) : 17778);
		orion.start();
		System.out.println("Orion stand-in at " + orion.url() + " (account admin/admin)");
	}

	public synchronized OrionStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		port = server.getAddress().getPort();
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext(BASE, this::swis);
		server.createContext("/control/", this::control);
		server.start();
		return this;
	}

	/** Stops answering; start() opens the same port again. */
	public synchronized void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The URL an alert source names; the SWIS path is the default that Swis adds. */
	public String url() {
		return "http://" + host + ":" + port;
	}

	// ---- Orion's own surface ------------------------------------------------------------

	private void swis(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(BASE.length());
		String caller = login(ex);
		calls.add(ex.getRequestMethod() + " " + path + " " + caller);
		if (caller == null) {
			reply(ex, 403, "application/json", error("Access denied: invalid user name or password", 0));
			return;
		}
		String body = read(ex);
		if (path.equals("v3/OrionBasic")) {
			soapQuery(ex, body);
		} else if (path.equals("v3/Json/query")) {
			Map<?, ?> req = json.readValue(body, Map.class);
			Map<String, Object> res = new LinkedHashMap<>();
			res.put("results", query((String) req.get("query"), (Map<?, ?>) req.get("parameters")));
			reply(ex, 200, "application/json", json.writeValueAsString(res));
		} else if (path.startsWith("v3/Json/invoke/")) {
			invoke(ex, path.substring("v3/Json/invoke/".length()), json.readValue(body, List.class), caller);
		} else if (path.equals("v3/Json/Create/System.Subscription")) {
			subscribe(ex, json.readValue(body, Map.class));
		} else if (path.startsWith("v3/Json/") && ex.getRequestMethod().equals("DELETE")) {
			String uri = path.substring("v3/Json/".length());
			boolean removed = false;
			synchronized (subscriptions) {
				for (Iterator<Map<String, String>> it = subscriptions.iterator(); it.hasNext();) {
					if (it.next().get("Uri").equals(uri)) {
						it.remove();
						removed = true;
					}
				}
			}
			reply(ex, removed ? 200 : 404, "application/json", removed ? "null" : error("No such entity: " + uri, 0));
		} else {
			reply(ex, 404, "text/html", "<html>Not found</html>");
		}
	}

	private void soapQuery(HttpExchange ex, String body) throws IOException {
		Matcher q = Pattern.compile("(?s)<query>(.*?)</query>").matcher(body);
		if (!q.find()) {
			reply(ex, 400, "text/xml", "<error>no query</error>");
			return;
		}
		Map<String, Object> params = new LinkedHashMap<>();
		Matcher item = Pattern.compile("(?s)<key>(.*?)</key>.*?<value>(.*?)</value>").matcher(body);
		while (item.find()) {
			params.put(unescape(item.group(1)), unescape(item.group(2)));
		}
		StringBuilder data = new StringBuilder();
		for (Map<String, Object> row : query(unescape(q.group(1)), params)) {
			data.append("<row>");
			int i = 0;
			for (Object v : row.values()) {
				data.append("<c").append(i).append('>').append(escape(String.valueOf(v))).append("</c").append(i++).append('>');
			}
			data.append("</row>");
		}
		reply(ex, 200, "text/xml", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><QueryXmlResponse xmlns=\""
				+ NS + "\"><QueryXmlResult><queryResult><data>" + data + "</data></queryResult></QueryXmlResult></QueryXmlResponse></s:Body></s:Envelope>");
	}

	/** Runs the SWQL subset the callers send: SELECT cols FROM e [INNER JOIN e2 ON a=b] [WHERE c=@p AND d='x']. */
	List<Map<String, Object>> query(String swql, Map<?, ?> params) {
		// Only this shape parses in this stub, where SWQL on Orion also takes TOP, DISTINCT, ORDER
		// BY, OR and operators other than '='. Any of those throws IllegalArgumentException here,
		// as does an unknown entity or column. Nothing in swis() catches it, so the JDK server
		// drops the exchange with no HTTP answer, where Orion answers a bad query with an error
		// status.
		Matcher m = SELECT.matcher(swql.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("Cannot parse query: " + swql);
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> left : table(m.group(2))) {
			if (m.group(3) == null) {
				rows.add(left);
				continue;
			}
			for (Map<String, Object> right : table(m.group(3))) {
				Map<String, Object> joined = new LinkedHashMap<>(left);
				joined.putAll(right);
				if (String.valueOf(column(joined, m.group(4))).equalsIgnoreCase(String.valueOf(column(joined, m.group(5))))) {
					rows.add(joined);
				}
			}
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			if (m.group(6) != null && !matches(row, m.group(6), params)) {
				continue;
			}
			Map<String, Object> out = new LinkedHashMap<>();
			for (String col : m.group(1).split(",")) {
				out.put(col.trim().replaceAll(".*\\.", ""), column(row, col.trim()));
			}
			result.add(out);
		}
		return result;
	}

	private boolean matches(Map<String, Object> row, String where, Map<?, ?> params) {
		for (String cond : where.split("(?i)\\s+AND\\s+")) {
			Matcher c = CONDITION.matcher(cond);
			if (!c.matches()) {
				throw new IllegalArgumentException("Cannot parse condition: " + cond);
			}
			String v = c.group(2);
			Object wanted = v.startsWith("@") ? (params == null ? null : params.get(v.substring(1))) : v.substring(1, v.length() - 1);
			if (wanted == null || !String.valueOf(wanted).equalsIgnoreCase(String.valueOf(column(row, c.group(1))))) {
				return false;
			}
		}
		return true;
	}

	/** The machine this Orion runs on: the primary one unless serverType says otherwise. */
	private String machine() {
		return "Primary".equals(serverType) ? PRIMARY : "ORION-" + serverType.toUpperCase();
	}

	private static Object column(Map<String, Object> row, String name) {
		name = name.replaceAll(".*\\.", "");
		for (Map.Entry<String, Object> e : row.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		throw new IllegalArgumentException("No such column: " + name);
	}

	private List<Map<String, Object>> table(String entity) {
		List<Map<String, Object>> rows = new ArrayList<>();
		switch (entity) {
		case "Orion.Accounts":
			synchronized (accounts) {
				for (Map.Entry<String, String[]> a : accounts.entrySet()) {
					rows.add(row("AccountID", a.getKey(), "AllowAdmin", a.getValue()[1], "AccountType", "1"));
				}
			}
			break;
		// This stub lists only these eight names, where Orion's Metadata.Entity lists every entity
		// in its schema. Orion.AlertIndication and Orion.AlertStatus are listed but have no case
		// below, so a query on them falls to the default and throws.
		case "Metadata.Entity":
			for (String e : new String[] { "Orion.Accounts", "Orion.AlertIndication", "Orion.AlertStatus", "Orion.Engines",
					"Orion.Environment", "Orion.Websites", "System.Subscription", "Metadata.Entity" }) {
				rows.add(row("FullName", e));
			}
			break;
		// These rows are fixed in this stub: "ORION-PRIMARY", plus one row from machine() when
		// serverType is not "Primary". Orion instead reports the engines and websites it actually
		// runs.
		case "Orion.Engines":
		case "Orion.Websites":
			String typeColumn = entity.equals("Orion.Engines") ? "ServerType" : "Type";
			rows.add(row("ServerName", PRIMARY, typeColumn, "Primary"));
			if (!"Primary".equals(serverType)) {
				rows.add(row("ServerName", machine(), typeColumn, serverType));
			}
			break;
		case "Orion.Environment":
			rows.add(row("MachineName", machine()));
			break;
		case "System.Subscription":
			synchronized (subscriptions) {
				for (Map<String, String> s : subscriptions) {
					rows.add(new LinkedHashMap<String, Object>(s));
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown entity: " + entity);
		}
		return rows;
	}

	private void invoke(HttpExchange ex, String entityVerb, List<?> args, String caller) throws IOException {
		if (entityVerb.equals("Orion.Accounts/CreateAccount")) {
			Map<?, ?> account = (Map<?, ?>) args.get(1);
			String id = (String) account.get("AccountId");
			if (!"Y".equals(accounts.get(caller)[1])) {
				reply(ex, 400, "application/json", error("Access denied", 20));
			} else if (accounts.containsKey(id)) {
				reply(ex, 400, "application/json", error("Account " + id + " already exists", 1));
			} else {
				accounts.put(id, new String[] { (String) account.get("Password"), "N" });
				reply(ex, 200, "application/json", "null");
			}
			return;
		}
		boolean ack = entityVerb.equals("Orion.AlertStatus/AcknowledgeAlert");
		if (!ack && !entityVerb.equals("Orion.AlertStatus/AddNote")) {
			reply(ex, 400, "application/json", error("Unknown verb " + entityVerb, 30));
			return;
		}
		Map<String, Object> alert = alerts.get(args.get(0) + "|" + args.get(1));
		if (alert == null || !Boolean.TRUE.equals(alert.get("active"))) {
			reply(ex, 400, "application/json", error("Alert is not triggered", 1));
			return;
		}
		synchronized (alert) {
			if (ack && Boolean.TRUE.equals(alert.get("acknowledged"))) {
				reply(ex, 400, "application/json", error("Alert is already acknowledged", 2));
				return;
			}
			if (ack) {
				alert.put("acknowledged", true);
				alert.put("acknowledgedBy", args.get(3));
				alert.put("acknowledgedMethod", args.get(5));
				appendNote(alert, args.get(4) == null ? null : "Acknowledged:" + args.get(4));
			} else {
				appendNote(alert, (String) args.get(3));
			}
		}
		reply(ex, 200, "application/json", "null");
		indicate("Orion.AlertUpdated", alert, caller);
	}

	private void subscribe(HttpExchange ex, Map<?, ?> req) throws IOException {
		Map<String, String> sub = new LinkedHashMap<>();
		synchronized (subscriptions) {
			for (Map<String, String> s : subscriptions) {
				if (s.get("EndpointAddress").equals(req.get("EndpointAddress")) && s.get("Query").equals(req.get("Query"))) {
					reply(ex, 400, "application/json", error("Subscription already exists", 1100));
					return;
				}
			}
			sub.put("Uri", "swis://" + machine() + "/Orion/System.Subscription/Id=" + nextSubscriptionId++);
			for (String key : new String[] { "EndpointAddress", "Query", "Username", "Password" }) {
				sub.put(key, (String) req.get(key));
			}
			subscriptions.add(sub);
		}
		reply(ex, 200, "application/json", json.writeValueAsString(sub.get("Uri")));
	}

	// ---- what Orion's console does ------------------------------------------------------

	private void control(HttpExchange ex) throws IOException {
		String action = ex.getRequestURI().getPath().substring("/control/".length());
		Object result;
		try {
			if (action.equals("state")) {
				Map<String, Object> state = new LinkedHashMap<>();
				state.put("accounts", new ArrayList<>(accounts.keySet()));
				List<Map<String, String>> subs = new ArrayList<>();
				synchronized (subscriptions) {
					for (Map<String, String> sub : subscriptions) {
						Map<String, String> shown = new LinkedHashMap<>(sub);
						shown.put("Password", "****");
						subs.add(shown);
					}
				}
				state.put("subscriptions", subs);
				state.put("alerts", alerts.values());
				state.put("calls", calls);
				result = state;
			} else {
				Map<?, ?> req = json.readValue(read(ex), Map.class);
				String def = (String) req.get("alertDefinitionId");
				String obj = (String) req.get("objectId");
				if (action.equals("trigger")) {
					result = trigger(def, obj, (String) req.get("message"), (String) req.get("severity"));
				} else if (action.equals("acknowledge")) {
					result = acknowledge(def, obj, (String) req.get("by"), (String) req.get("note"));
				} else if (action.equals("note")) {
					result = note(def, obj, (String) req.get("by"), (String) req.get("note"));
				} else if (action.equals("reset")) {
					result = reset(def, obj);
				} else {
					reply(ex, 404, "text/plain", "unknown action");
					return;
				}
			}
		} catch (RuntimeException e) {
			reply(ex, 400, "text/plain", String.valueOf(e));
			return;
		}
		reply(ex, 200, "application/json", json.writerWithDefaultPrettyPrinter().writeValueAsString(result));
	}

	/** Triggers (or triggers again) an advanced alert; returns subscription id -> HTTP status. */
	public Map<String, Integer> trigger(String alertDefinitionId, String objectId, String message, String severity) {
		Map<String, Object> alert = new LinkedHashMap<>();
		alert.put("alertType", "Orion.AlertStatus");
		alert.put("alertDefinitionId", alertDefinitionId);
		alert.put("objectId", objectId);
		// The object type and name are fixed in this stub: every alert is on a "Node" named "node
		// " plus the objectId. Orion sends the type and name of the object the alert fired on.
		alert.put("objectType", "Node");
		alert.put("objectName", "node " + objectId);
		alert.put("message", message);
		alert.put("severity", severity);
		alert.put("notes", "");
		alert.put("acknowledged", false);
		alert.put("active", true);
		alerts.put(alertDefinitionId + "|" + objectId, alert);
		return indicate("Orion.AlertTriggered", alert, "admin");
	}

	/** Acknowledges in the web console as the given Orion user. */
	public Map<String, Integer> acknowledge(String alertDefinitionId, String objectId, String by, String note) {
		Map<String, Object> alert = existing(alertDefinitionId, objectId);
		synchronized (alert) {
			alert.put("acknowledged", true);
			alert.put("acknowledgedBy", by + " on " + machine());
			alert.put("acknowledgedMethod", "Web Console");
			appendNote(alert, note == null ? null : "Acknowledged:" + note);
		}
		return indicate("Orion.AlertUpdated", alert, by);
	}

	public Map<String, Integer> note(String alertDefinitionId, String objectId, String by, String note) {
		Map<String, Object> alert = existing(alertDefinitionId, objectId);
		appendNote(alert, note);
		return indicate("Orion.AlertUpdated", alert, by);
	}

	public Map<String, Integer> reset(String alertDefinitionId, String objectId) {
		Map<String, Object> alert = existing(alertDefinitionId, objectId);
		alert.put("active", false);
		alert.put("resetTime", new Date().toString());
		return indicate("Orion.AlertReset", alert, "admin");
	}

	/** A copy of the alert's properties, or null. */
	public Map<String, Object> alert(String alertDefinitionId, String objectId) {
		Map<String, Object> alert = alerts.get(alertDefinitionId + "|" + objectId);
		if (alert == null) {
			return null;
		}
		synchronized (alert) {
			return new LinkedHashMap<>(alert);
		}
	}

	private Map<String, Object> existing(String alertDefinitionId, String objectId) {
		Map<String, Object> alert = alerts.get(alertDefinitionId + "|" + objectId);
		if (alert == null) {
			throw new IllegalArgumentException("No alert " + alertDefinitionId + "|" + objectId);
		}
		return alert;
	}

	private static void appendNote(Map<String, Object> alert, String note) {
		if (note != null && !note.isEmpty()) {
			String notes = (String) alert.get("notes");
			alert.put("notes", notes == null || notes.isEmpty() ? note : notes + "\n" + note);
		}
	}

	/** Posts the indication to every alert subscriber with its Basic credentials. */
	private Map<String, Integer> indicate(String type, Map<String, Object> alert, String accountId) {
		Map<String, Object> props = new LinkedHashMap<>();
		synchronized (alert) {
			props.putAll(alert);
		}
		props.remove("active");
		Map<String, Object> indicationProperties = new LinkedHashMap<>();
		indicationProperties.put("accountId", accountId);
		indicationProperties.put("indicationTime", new Date().toString());
		Map<String, Integer> statuses = new LinkedHashMap<>();
		List<Map<String, String>> subs;
		synchronized (subscriptions) {
			subs = new ArrayList<>(subscriptions);
		}
		for (Map<String, String> sub : subs) {
			if (!"SUBSCRIBE Orion.AlertIndication".equals(sub.get("Query"))) {
				continue;
			}
			String uri = sub.get("Uri");
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("subscriptionId", uri.substring(uri.lastIndexOf('=') + 1));
			body.put("indicationType", type);
			body.put("indicationProperties", indicationProperties);
			body.put("sourceInstanceProperties", props);
			int status;
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(sub.get("EndpointAddress")).openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json");
				con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
						(sub.get("Username") + ":" + sub.get("Password")).getBytes(StandardCharsets.UTF_8)));
				try (OutputStream out = con.getOutputStream()) {
					out.write(json.writeValueAsBytes(body));
				}
				status = con.getResponseCode();
				con.disconnect();
			} catch (IOException e) {
				status = -1;
			}
			statuses.put(uri, status);
		}
		return statuses;
	}

	// ---- HTTP helpers -------------------------------------------------------------------

	/** The account that the Basic header names with its right password, or null. */
	private String login(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String[] userPwd = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		String[] account = accounts.get(userPwd[0]);
		return account != null && userPwd.length == 2 && account[0].equals(userPwd[1]) ? userPwd[0] : null;
	}

	private String error(String message, int code) throws IOException {
		Map<String, Object> err = new LinkedHashMap<>();
		err.put("Message", message);
		err.put("ErrorCode", code);
		return json.writeValueAsString(err);
	}

	private static String read(HttpExchange ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
		}
		return buf.toString("UTF-8");
	}

	private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, Object> row(Object... keyValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			row.put((String) keyValues[i], keyValues[i + 1]);
		}
		return row;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
	}
}
