package com.telletix.oncall.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.telletix.oncall.common.LicenseEnforcement;

/**
 * The program started once per test run, as the README starts it, on an empty test database,
 * with a licence that is not expired.
 */
public final class TestServer {

	public static class ValidLicense implements LicenseEnforcement {
		@Override
		public boolean isExpired() {
			return false;
		}
	}

	public static final ObjectMapper JSON = new ObjectMapper();
	private static Server server;
	private static WebAppContext webapp;

	public static synchronized void start() throws Exception {
		if (server != null) return;
		Properties props = new Properties();
		try (InputStream in = new DefaultResourceLoader().getResource(System.getProperty("OCAM_CONFIG")).getInputStream()) {
			props.load(in);
		}
		try (Connection c = DriverManager.getConnection(props.getProperty("database.url"),
				props.getProperty("database.username"), props.getProperty("database.password"));
				Statement s = c.createStatement()) {
			s.execute("drop schema public cascade");
			s.execute("create schema public");
		}
		server = new Server(0);
		webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		webapp.setOverrideDescriptor(TestServer.class.getResource("/override-web.xml").toString());
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
	}

	public static ApplicationContext context() throws Exception {
		start();
		return WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
	}

	public static String url(String path) throws Exception {
		start();
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	/** Result of one HTTP call. */
	public static class Reply {
		public int status;
		public String body;

		public JsonNode json() throws Exception {
			return JSON.readTree(body);
		}
	}

	public static Reply post(String path, String user, String password, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		if (user != null) {
			String token = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			con.setRequestProperty("Authorization", "Basic " + token);
		}
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		Reply r = new Reply();
		r.status = con.getResponseCode();
		InputStream in = r.status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
			in.close();
		}
		r.body = buf.toString("UTF-8");
		return r;
	}

	/** Invokes a verb as the given user with a JSON array of arguments. */
	public static Reply invoke(String user, String password, String entityAndVerb, String jsonArgs) throws Exception {
		return post("/InformationService/Invoke/" + entityAndVerb, user, password, jsonArgs);
	}

	public static Reply admin(String entityAndVerb, String jsonArgs) throws Exception {
		return invoke("admin", "", entityAndVerb, jsonArgs);
	}

	/** Asserts that the reply is 200 and gives its JSON, or null for an empty body. */
	public static JsonNode ok(Reply r) throws Exception {
		assertEquals(r.body, 200, r.status);
		return r.body.isEmpty() ? null : r.json();
	}

	/** Polls the probe every 100 ms until it answers neither null nor false; fails after the given time. */
	public static <T> T await(Callable<T> probe, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		for (;;) {
			T v = probe.call();
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + millis + " ms");
			Thread.sleep(100);
		}
	}

	private TestServer() {}
}
