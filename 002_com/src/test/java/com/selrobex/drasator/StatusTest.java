/*
 * Runs one shared server, started once before all tests, with the web root set to the console
 * pages, HTTP/2 on and one allowed CORS origin. Two databases and a non-superuser are also created
 * up front. The tests then read this server over HTTP: JSON metrics for the server and per
 * database, the profiler MBean, console pages, CORS answers and preflight, gzip and an HTTP/2
 * exchange. The json helper fails the test on any non-200 answer, so callers only parse successful
 * bodies.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.management.ObjectName;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrobex.drasator.protocols.http.server.WebConsoleService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * <p>Status and metrics, the profiler's MBean, the web console, CORS, gzip and HTTP/2.</p>
 */
class StatusTest {
	/**
	 * Served pages are compared byte for byte with files read from here, so this must be the same
	 * directory passed as web.root.
	 */
	private static final Path PAGES = Path.of(DrasatorConfiguration.LOCATION.getPath(), WebConsoleService.WEB_ROOT).toAbsolutePath();

	/**
	 * A browser-style Accept value putting HTML ahead of everything else, sent with the page
	 * requests below.
	 */
	private static final String HTML = "text/html,application/xhtml+xml,*/*;q=0.8";

	private static TestServer mServer;

	@BeforeAll
	static void start() throws Exception {
		// Each line goes into the settings file, and later tests depend on each: the web root for
		// page comparisons, HTTP/2 for gzipAndHttp2 and the origin for the CORS checks.
		mServer = TestServer.start("web.root=" + PAGES, "server.http2.enabled=true", "cors.allowed.origins=http://good.example");
		assertEquals(201, mServer.createDatabase("movies").statusCode());
		assertEquals(201, mServer.createDatabase("movies2").statusCode());
		// An authenticated user without superuser rights, used to get 403 rather than 401 from
		// per-database status and pages.
		assertEquals(201, mServer.send("POST", "/admin/users", "application/json", "{\"username\":\"bob\",\"password\":[\"b\",\"o\",\"b\"],\"superuser\":false}").statusCode());
	}

	@AfterAll
	static void stop() throws Exception {
		mServer.close();
	}

	private static JsonObject json(final String thePath) throws Exception {
		final HttpResponse<String> aResponse = mServer.get(thePath);
		assertEquals(200, aResponse.statusCode(), aResponse.body());
		return JsonParser.parseString(aResponse.body()).getAsJsonObject();
	}

	@Test
	void statusShowsRequestAndDatabaseMetrics() throws Exception {
		// The request timer's metric name includes the port, so it is rebuilt from the running
		// server's port.
		final String aRequests = "com.drasator.http.server-" + mServer.mPort + ".avgRequestTime";
		// The status request that reads this baseline is counted only after it completes, so it
		// and the databases call below make up the +2 the loop waits for.
		final long aBefore = json("/admin/status").getAsJsonObject(aRequests).get("count").getAsLong();
		mServer.get("/admin/databases");
		// a request is counted when its exchange completes, which may be just after the client has the answer
		JsonObject aAll = json("/admin/status");
		// Polls at most 20 times, 100 ms apart, about two seconds in all.
		for (int i = 0; i < 20 && aAll.getAsJsonObject(aRequests).get("count").getAsLong() < aBefore + 2; i++) {
			Thread.sleep(100);
			aAll = json("/admin/status");
		}
		assertTrue(aAll.getAsJsonObject(aRequests).get("count").getAsLong() >= aBefore + 2);
		assertTrue(aAll.has("databases.movies.size") && aAll.has("user.threads.size"));

		// databases=false drops the per-database metrics but keeps the server ones.
		final JsonObject aNoDbs = json("/admin/status?databases=false");
		assertTrue(aNoDbs.has(aRequests));
		assertFalse(aNoDbs.has("databases.movies.size"));
		// The threads sub-path returns exactly six metrics, three for the admin pool and three for
		// the user pool.
		assertEquals(json("/admin/status/threads").keySet(), Set.of("admin.threads.size", "admin.threads.active", "admin.threads.queued",
		                                                                    "user.threads.size", "user.threads.active", "user.threads.queued"));

		final JsonObject aMovies = json("/movies/status");
		assertTrue(aMovies.has("databases.movies.size") && aMovies.has("databases.movies.queries"));
		// Per-database status holds only metrics prefixed with that database's name, and a further
		// path segment narrows it to one metric.
		assertTrue(aMovies.keySet().stream().allMatch(theName -> theName.startsWith("databases.movies.")));
		assertEquals(Set.of("databases.movies.size"), json("/movies/status/size").keySet());

		assertEquals(404, mServer.get("/nodb/status").statusCode());
		assertEquals(403, mServer.send(mServer.request("/movies/status", "bob", "bob")).statusCode());
		assertEquals(401, mServer.send(mServer.request("/admin/status", null, null)).statusCode());
	}

	@Test
	void profilerMBeanIsRegistered() throws Exception {
		// Works only because the server runs in the test's own JVM, so its MBeans sit on the same
		// platform MBean server.
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("one.profiler:type=AsyncProfiler")));
	}

	@Test
	void webConsoleAndStaticFiles() throws Exception {
		final HttpResponse<String> aRoot = mServer.send(mServer.request("/").header("Accept", HTML));
		assertEquals(200, aRoot.statusCode());
		// The root path serves index.html, the same body as asking for the file by name.
		assertEquals(Files.readString(PAGES.resolve("index.html")), aRoot.body());
		assertEquals(aRoot.body(), mServer.get("/index.html").body());

		// A database name as the path serves the web console page as text/html; an unknown
		// database gives 404 and the non-superuser 403.
		final HttpResponse<String> aDb = mServer.send(mServer.request("/movies").header("Accept", HTML));
		assertEquals(200, aDb.statusCode());
		assertEquals("text/html", aDb.headers().firstValue("Content-Type").orElse(null));
		assertEquals(Files.readString(PAGES.resolve("webconsole.html")), aDb.body());

		assertEquals(404, mServer.send(mServer.request("/nodb").header("Accept", HTML)).statusCode());
		assertEquals(403, mServer.send(mServer.request("/movies", "bob", "bob").header("Accept", HTML)).statusCode());
		assertEquals(401, mServer.send(mServer.request("/", null, null)).statusCode());
	}

	@Test
	void corsForAllowedOriginsAndPreflight() throws Exception {
		// The allowed origin is echoed back with the route's allowed methods; any other origin
		// gets no allow-origin header.
		final HttpResponse<String> aGood = mServer.send(mServer.request("/admin/databases").header("Origin", "http://good.example"));
		assertEquals("http://good.example", aGood.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals("GET", aGood.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
		assertFalse(mServer.send(mServer.request("/admin/databases").header("Origin", "http://bad.example")).headers().firstValue("Access-Control-Allow-Origin").isPresent());

		// The preflight carries no credentials yet answers 200, echoing the requested method and
		// header.
		final HttpResponse<String> aPreflight = mServer.send(mServer.request("/admin/databases", null, null).method("OPTIONS", HttpRequest.BodyPublishers.noBody())
		                                                         .header("Origin", "http://good.example").header("Access-Control-Request-Method", "PUT")
		                                                         .header("Access-Control-Request-Headers", "authorization"));
		assertEquals(200, aPreflight.statusCode());
		assertEquals("PUT", aPreflight.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
		assertEquals("authorization", aPreflight.headers().firstValue("Access-Control-Allow-Headers").orElse(null));

		// A second server with CORS off ignores even the allowed origin; try-with-resources shuts
		// it down through close.
		try (TestServer aOff = TestServer.start("cors.enabled=false")) {
			assertFalse(aOff.send(aOff.request("/admin/databases").header("Origin", "http://good.example")).headers().firstValue("Access-Control-Allow-Origin").isPresent());
		}
	}

	@Test
	void gzipAndHttp2() throws Exception {
		// Read as bytes, since the HTTP client does not undo the gzip encoding itself.
		final HttpResponse<byte[]> aGzip = HttpClient.newHttpClient().send(mServer.request("/admin/databases").header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("gzip", aGzip.headers().firstValue("Content-Encoding").orElse(null));
		assertEquals(mServer.get("/admin/databases").body(), new String(new GZIPInputStream(new ByteArrayInputStream(aGzip.body())).readAllBytes(), StandardCharsets.UTF_8));

		// Over plain HTTP the client must upgrade to HTTP/2, so the reported version shows the
		// server accepted it.
		final HttpResponse<String> aHttp2 = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build().send(mServer.request("/admin/databases").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, aHttp2.statusCode());
		assertEquals(HttpClient.Version.HTTP_2, aHttp2.version());
	}
}
