/*
 * STAND-IN: a local content server. The real content server (setting content.server.url) serves
 * the maker's marketing and ad content and can't be had; this plain stand-in, written from the
 * callers in com.telletix.oncall.content.impl, serves on 127.0.0.1:
 *   POST /api/products  the program's JSON details in, a content jar out (entry oncallContent.xml
 *                       as manifest, plus the images the manifest names);
 *   GET  /feed.rss      the RSS 2.0 feed the manifest's thwackContent names.
 * Its content is its own (stubs/src/main/resources/contentserver), not the maker's.
 * Start: java -cp target/classes com.telletix.stubs.content.ContentServer [port] [version]
 */
package com.telletix.stubs.content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ContentServer {

	private static final String DIR = "contentserver/";
	private static final String[] IMAGES = { "ad_icon.png", "featured_icon.png", "coolstuff.png" };

	private final HttpServer server;
	private final String version;

	public ContentServer(int port, String version) throws IOException {
		this.version = version;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/products", this::products);
		server.createContext("/feed.rss", this::feed);
	}

	public ContentServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The URL to put into the content.server.url setting. */
	public String url() {
		return base() + "/api/products";
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void products(HttpExchange ex) throws IOException {
		String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, "text/plain", new byte[0]);
		} else if (!body.startsWith("{") || !body.contains("\"productname\"")) {
			send(ex, 400, "text/plain", "expected the product's details as JSON".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "application/java-archive", contentJar());
		}
	}

	private void feed(HttpExchange ex) throws IOException {
		send(ex, 200, "application/rss+xml", fill(resource("feed.rss")));
	}

	private byte[] contentJar() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		JarOutputStream jar = new JarOutputStream(buf);
		jar.putNextEntry(new JarEntry("oncallContent.xml"));
		jar.write(fill(resource("oncallContent.xml")));
		jar.closeEntry();
		for (String image : IMAGES) {
			jar.putNextEntry(new JarEntry(image));
			jar.write(resource(image));
			jar.closeEntry();
		}
		jar.close();
		return buf.toByteArray();
	}

	private byte[] fill(byte[] template) {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		rfc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		return new String(template, StandardCharsets.UTF_8).replace("${version}", version).replace("${base}", base())
				.replace("${now}", iso.format(now)).replace("${pubDate}", rfc.format(now))
				.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] resource(String name) throws IOException {
		InputStream in = ContentServer.class.getClassLoader().getResourceAsStream(DIR + name);
		if (in == null) {
			throw new IOException("missing resource " + DIR + name);
		}
		return read(in);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8187,
				args.length > 1 ? args[1] : "1").start();
		System.out.println("Content stand-in: content.server.url=" + server.url());
	}
}
