// Stand-in for the PBX's click-to-call server (/clicktocall.cgi over HTTP and HTTPS), JDK only.
// By hand: java stubs/run/com/drabenia/stubs/ClickToCallServer.java [httpPort httpsPort user pass]
package com.drabenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ClickToCallServer {

	private static final char[] STORE_PASS = "changeit".toCharArray();
	private static SSLContext sslContext;

	private final String user;
	private final String pass;
	private final Map<String, Call> calls = new HashMap<>();
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	private static final class Call {
		final boolean voiceMail;
		int polls;

		Call(boolean voiceMail) {
			this.voiceMail = voiceMail;
		}
	}

	public ClickToCallServer(String user, String pass) {
		this.user = user;
		this.pass = pass;
	}

	/** Binds 127.0.0.1 only; port 0 takes a free port. */
	public void start(int httpPort, int httpsPort) throws Exception {
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "click-to-call");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", this::handle);
			s.setExecutor(executor);
			s.start();
		}
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	/** The protocol's state code for one request's form fields. */
	synchronized int state(Map<String, String> f) {
		if (!user.equals(f.get("user")) || !pass.equals(f.get("pass"))) {
			return 1;
		}
		String callId = f.getOrDefault("callid", "");
		String dest = f.getOrDefault("dest", "");
		Call call = calls.get(callId);
		switch (f.getOrDefault("cmd", "")) {
		case "0":
			if (dest.isEmpty()) {
				return 3;
			}
			calls.put(callId, new Call(false));
			return 20;
		case "1":
			if (call == null) {
				return 2;
			}
			calls.remove(callId);
			return 23;
		case "2":
			if (call == null) {
				return 2;
			}
			if (call.voiceMail) {
				return 35;
			}
			return call.polls++ == 0 ? 21 : 30;
		case "3":
			return dest.isEmpty() ? 3 : 34;
		case "4":
			calls.put(callId, new Call(true));
			return 22;
		default:
			return 2;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String body;
			try (InputStream in = ex.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (!"/clicktocall.cgi".equals(ex.getRequestURI().getPath())) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] reply = ("{\"msg\": \"State=" + state(parseForm(body)) + "\"}\n").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		}
	}

	/** Form-urlencoded fields, whatever the Content-Type header says. */
	static Map<String, String> parseForm(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.trim().split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** A self-signed certificate for 127.0.0.1 and localhost, made once per JVM with the JDK's keytool. */
	private static synchronized SSLContext selfSignedContext() throws Exception {
		if (sslContext != null) {
			return sslContext;
		}
		File dir = Files.createTempDirectory("click-to-call").toFile();
		File store = new File(dir, "server.p12");
		try {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", new String(STORE_PASS),
					"-keypass", new String(STORE_PASS)).redirectErrorStream(true).start();
			String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed: " + output);
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, STORE_PASS);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, STORE_PASS);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			sslContext = ctx;
			return ctx;
		} finally {
			store.delete();
			dir.delete();
		}
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
		String user = args.length > 2 ? args[2] : "user";
		String pass = args.length > 3 ? args[3] : "pass";
		ClickToCallServer server = new ClickToCallServer(user, pass);
		server.start(httpPort, httpsPort);
		System.out.println("click-to-call server on http://127.0.0.1:" + server.httpPort()
				+ " and https://127.0.0.1:" + server.httpsPort());
	}
}
