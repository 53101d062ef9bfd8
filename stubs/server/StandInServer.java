/*
 * Stand-in for the game's servers (ads configuration, tag API, push API, remote log upload, tracker and the
 * console's catalog, missions, user data, welcome and game notifications, promotions, remote variables).
 * A plain HTTP server on 127.0.0.1:18089 that answers each path /a/b/c from the file
 * stubs/server/data/a/b/c (relative to the working directory; the query is ignored; a path segment with no
 * file or folder of its name matches one named "_"), and keeps every request it got. It answers the same over
 * TLS on port 443 for the outside web service, with the certificate in stubs/server/standin.p12, which the
 * tests' JVM trusts (surefire's -Djavax.net.ssl.trustStore).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18089;
	public static final int WEB_SERVICE_PORT = 443;
	public static final Path KEY_STORE = Paths.get("stubs", "server", "standin.p12");
	public static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
	public static final Path DATA_DIR = Paths.get("stubs", "server", "data");

	/** One request as the server received it. Header names are lower-cased. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, List<String>> headers;
		public final String body;

		Request(String method, String path, Map<String, List<String>> headers, String body) {
			this.method = method; this.path = path; this.headers = headers; this.body = body;
		}

		public String header(String name) {
			List<String> values = headers.get(name.toLowerCase(Locale.US));
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		@Override
		public String toString() {
			return method + " " + path + (body.isEmpty() ? "" : " " + body);
		}
	}

	private static StandInServer sRunning;
	private static final List<Request> sRequests = new CopyOnWriteArrayList<Request>();
	private static final Map<String, Integer> sFailures = new ConcurrentHashMap<String, Integer>();
	private static final Map<String, byte[]> sAnswers = new ConcurrentHashMap<String, byte[]>();

	private final HttpServer mServer;
	private HttpsServer mWebServiceServer;
	private final ExecutorService mExecutor;

	private StandInServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
		mExecutor = Executors.newFixedThreadPool(4);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
		try {
			mWebServiceServer = HttpsServer.create(new InetSocketAddress(HOST, WEB_SERVICE_PORT), 0);
			mWebServiceServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
			mWebServiceServer.setExecutor(mExecutor);
			mWebServiceServer.createContext("/", this::handle);
			mWebServiceServer.start();
		} catch (IOException e) {
			System.err.println("StandInServer: not listening on port " + WEB_SERVICE_PORT + " (" + e + ")");
		}
	}

	/** A TLS context that presents the key store's certificate. */
	private static SSLContext tls() throws IOException {
		try (InputStream store = Files.newInputStream(KEY_STORE)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(store, KEY_STORE_PASSWORD);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, KEY_STORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Starts the server once; returns the running one if it already runs. */
	public static synchronized StandInServer start() {
		try {
			return sRunning != null ? sRunning : (sRunning = new StandInServer());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.mServer.stop(0);
			if (sRunning.mWebServiceServer != null) {
				sRunning.mWebServiceServer.stop(0);
			}
			sRunning.mExecutor.shutdownNow();
			sRunning = null;
		}
	}

	/** A copy of every request received so far, in order. */
	public static List<Request> requests() {
		return new ArrayList<Request>(sRequests);
	}

	public static void clearRequests() {
		sRequests.clear();
	}

	/** Requests whose path starts with pathPrefix get the given status (and no body). */
	public static void failPath(String pathPrefix, int status) {
		sFailures.put(pathPrefix, status);
	}

	/** Requests whose path starts with pathPrefix and has a data file get this answer in place of the file's. */
	public static void answerPath(String pathPrefix, String answer) {
		sAnswers.put(pathPrefix, answer.getBytes(StandardCharsets.UTF_8));
	}

	public static void clearFailures() {
		sFailures.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod().toUpperCase(Locale.US);
			String path = exchange.getRequestURI().getPath();
			Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				headers.put(header.getKey().toLowerCase(Locale.US), Collections.unmodifiableList(new ArrayList<String>(header.getValue())));
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			sRequests.add(new Request(method, exchange.getRequestURI().toString(), Collections.unmodifiableMap(headers), body));

			Integer failure = forPath(sFailures, path);
			boolean known = Arrays.asList("GET", "HEAD", "POST", "PUT").contains(method);
			Path file = failure == null && known ? find(path) : null;
			if (file == null) {
				exchange.sendResponseHeaders(failure != null ? failure : known ? 404 : 405, -1);
				return;
			}

			byte[] data = forPath(sAnswers, path) != null ? forPath(sAnswers, path) : Files.readAllBytes(file);
			if ("POST".equals(method) && path.equals(UserDataUpdate.PATH)) {
				data = UserDataUpdate.answer(data, body);
			}
			String etag = "\"" + Integer.toHexString(Arrays.hashCode(data)) + "\"";
			String text = new String(data, StandardCharsets.UTF_8).trim();
			boolean json = text.startsWith("{") || text.startsWith("[");
			exchange.getResponseHeaders().set("Content-Type", json ? "application/json" : "application/octet-stream");
			exchange.getResponseHeaders().set("ETag", etag);
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Files.getLastModifiedTime(file).toInstant().atOffset(ZoneOffset.UTC)));
			if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
				exchange.sendResponseHeaders(304, -1);
			} else if ("HEAD".equals(method)) {
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
				exchange.getResponseBody().write(data);
			}
		} finally {
			exchange.close();
		}
	}

	private static <T> T forPath(Map<String, T> byPathPrefix, String path) {
		for (Map.Entry<String, T> entry : byPathPrefix.entrySet()) {
			if (path.startsWith(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/** The data file for the path, or null. A segment with no exact file or folder matches "_". */
	private static Path find(String path) {
		Path current = DATA_DIR;
		for (String segment : path.substring(path.startsWith("/") ? 1 : 0).split("/", -1)) {
			Path exact = null;
			try {
				exact = segment.isEmpty() || segment.equals(".") || segment.equals("..") ? null : current.resolve(segment);
			} catch (InvalidPathException e) {
				// not a file name: matches "_" like any unknown segment
			}
			current = exact != null && Files.exists(exact) ? exact : current.resolve("_");
			if (!Files.exists(current)) {
				return null;
			}
		}
		return Files.isRegularFile(current) ? current : null;
	}
}
