package com.elbedor.profiler;

import com.elbedor.lib.log.RuntimeProfiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application (src/main/webapp with its web.xml, the built classes) once per test run in an embedded
 * Jetty on a free loopback port, and talks to it over HTTP with one session at a time.
 */
public class ProfilerTestServer {

	private static String base;

	private static CookieManager cookies = new CookieManager();

	public static synchronized void start() throws Exception {
		if (base == null) {
			Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

			Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
			server.setHandler(new WebAppContext("src/main/webapp", "/Profiler"));
			server.start();
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			CookieHandler.setDefault(cookies);
		}
	}

	/**
	 * A new visitor with no session, and a profiler that is stopped, empty and records everything.
	 */
	public static void newVisitor() {
		cookies.getCookieStore().removeAll();
		RuntimeProfiler.endRecording();
		RuntimeProfiler.reset();
		RuntimeProfiler.setSettings(new Properties());
	}

	public static HttpURLConnection open(String path) throws IOException {
		return (HttpURLConnection) new URL(base + "/Profiler" + path).openConnection();
	}

	public static byte[] read(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];

		for (int length; (length = in.read(buffer)) > 0;) {
			out.write(buffer, 0, length);
		}
		in.close();
		return out.toByteArray();
	}

	public static String get(String path) throws IOException {
		return new String(read(open(path)), "UTF-8");
	}

	public static String post(String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = open(path);

		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		OutputStream out = connection.getOutputStream();

		out.write(body);
		out.close();
		return new String(read(connection), "UTF-8");
	}

	public static String post(String path, String form) throws IOException {
		return post(path, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
	}

	/**
	 * Posts the form of the Load Snapshot link: one file field, as a browser sends it.
	 */
	public static String upload(String path, String field, String filename, byte[] content) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + filename + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(content);
		body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		return post(path, "multipart/form-data; boundary=XyZ", body.toByteArray());
	}

	/**
	 * One request to the portal stand-in; marks are "element[:instanceKey],depth,ms".
	 */
	public static void portal(String[] marks) throws IOException {
		StringBuffer query = new StringBuffer();

		for (int i = 0; i < marks.length; i++) {
			String[] parts = marks[i].split(",");

			query.append(i == 0 ? "?" : "&").append("mark=").append(URLEncoder.encode(parts[0], "UTF-8")).append("&depth=").append(parts[1]).append("&ms=").append(parts[2]);
		}
		get("/portal" + query);
	}
}
