/*
 * Runs one server for the whole class, started before the tests with a "movies" database. Each
 * test creates its own database under its own name, so tests that share the server do not clash.
 * Most calls are checked by HTTP status, the SD-Error-Code header or the JSON "message". The
 * restart test replaces mServer with a new server on the same home directory, so any later tests
 * use that new server.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * <p>Databases: create from uploaded files, list, drop, options, size, offline/online, copy, optimize, repair, backup and
 * restore, their errors, and a restart.</p>
 */
class DatabasesTest {
	/**
	 * The Turtle text gives five statements: three about m1 and two about m2.
	 */
	private static final String TURTLE = "@prefix : <http://ex/> .\n:m1 a :Movie ; :title \"Alien\" ; :year 1979 .\n:m2 a :Movie ; :title \"Heat\" .\n";

	/**
	 * These two statements go into urn:g1; added to the five Turtle statements, they make the
	 * seven reported on creation.
	 */
	private static final String NTRIPLES = "<http://ex/p1> <http://ex/name> \"Ridley\" .\n<http://ex/p2> <http://ex/name> \"Michael\" .\n";

	/**
	 * The values are placeholders. Setting these options back reads their current values, and the
	 * unknown third name is left out of the reply.
	 */
	private static final String OPTIONS = "{\"database.name\":0,\"database.online\":0,\"no.such.option\":0}";

	private static TestServer mServer;

	@BeforeAll
	static void start() throws Exception {
		mServer = TestServer.start();
		final HttpResponse<String> aResponse = create("movies");
		assertEquals(201, aResponse.statusCode(), aResponse.body());
		// 5 Turtle statements plus 2 N-Triples statements make the 7 in the message.
		assertEquals("Successfully created database 'movies' with 7 statements.", json(aResponse).get("message").getAsString());
	}

	@AfterAll
	static void stop() throws Exception {
		mServer.close();
	}

	/**
	 * Creates the database from two uploads: the Turtle file into the default graph, the N-Triples file into urn:g1
	 */
	private static HttpResponse<String> create(final String theName) throws Exception {
		// The root part lists the uploads by file name; the second entry carries a context, so its
		// statements go into urn:g1 rather than the default graph.
		final String aRoot = "{\"dbname\":\"" + theName + "\",\"options\":{},\"copyToServer\":true,"
		                     + "\"files\":[{\"filename\":\"movies.ttl\"},{\"filename\":\"people.nt\",\"context\":\"urn:g1\"}]}";
		// Every part starts with "--b", and "--b--" closes the body.
		final String aBody = part("root", null, aRoot) + part("f1", "movies.ttl", TURTLE) + part("f2", "people.nt", NTRIPLES) + "--b--\r\n";
		return mServer.send("POST", "/admin/databases", "multipart/form-data; boundary=b", aBody);
	}

	private static String part(final String theName, final String theFileName, final String theContent) {
		// The filename attribute is left out for the root JSON part.
		return "--b\r\nContent-Disposition: form-data; name=\"" + theName + "\"" + (theFileName == null ? "" : "; filename=\"" + theFileName + "\"")
		       + "\r\n\r\n" + theContent + "\r\n";
	}

	private static JsonObject json(final HttpResponse<String> theResponse) {
		return JsonParser.parseString(theResponse.body()).getAsJsonObject();
	}

	private static HttpResponse<String> put(final String thePath, final String theBody) throws Exception {
		// With no body, no Content-Type is sent either.
		return mServer.send("PUT", thePath, theBody == null ? null : "application/json", theBody);
	}

	private static String size(final String theDb) throws Exception {
		return mServer.get("/" + theDb + "/size").body();
	}

	private static HttpResponse<String> count(final String theDb, final String thePattern) throws Exception {
		final String aQuery = "select (count(*) as ?n) { " + thePattern + " }";
		// With CSV output, the reply is a header row "n" and the count, each ending in CRLF.
		return mServer.send(mServer.request("/" + theDb + "/query?query=" + URLEncoder.encode(aQuery, StandardCharsets.UTF_8)).header("Accept", "text/csv"));
	}

	private static String enc(final Object theValue) {
		return URLEncoder.encode(theValue.toString(), StandardCharsets.UTF_8);
	}

	@Test
	void createLoadsEachUploadIntoItsGraph() throws Exception {
		assertEquals("7", size("movies"));
		assertTrue(mServer.get("/admin/databases").body().contains("\"movies\""));
		assertEquals("n\r\n2\r\n", count("movies", "graph <urn:g1> { ?s ?p ?o }").body());
		// Only the five Turtle statements count here; a pattern outside a graph clause does not
		// reach urn:g1.
		assertEquals("n\r\n5\r\n", count("movies", "?s ?p ?o").body());
	}

	@Test
	void optionsAreSetAndReadBack() throws Exception {
		assertEquals(201, create("opts").statusCode());
		// A new database starts online, and "no.such.option" gets no entry in the reply.
		assertEquals("{\"database.name\":\"opts\",\"database.online\":true}", put("/admin/databases/opts/options", OPTIONS).body());
		assertEquals(200, mServer.send("POST", "/admin/databases/opts/options", "application/json", "{\"database.online\":false}").statusCode());
		assertEquals("{\"database.name\":\"opts\",\"database.online\":false}", put("/admin/databases/opts/options", OPTIONS).body());

		// An options body that is a JSON array rather than an object is rejected.
		assertEquals(400, put("/admin/databases/opts/options", "[]").statusCode());
		assertEquals(404, mServer.send("POST", "/admin/databases/nope/options", "application/json", "{\"database.online\":true}").statusCode());
		assertEquals(404, put("/admin/databases/nope/options", OPTIONS).statusCode());
	}

	@Test
	void offlineRefusesQueriesUntilOnline() throws Exception {
		assertEquals(201, create("off").statusCode());
		// The timeout of 100 is sent in the body as a JSON object.
		assertEquals(200, put("/admin/databases/off/offline", "{\"timeout\": 100}").statusCode());
		final HttpResponse<String> aRefused = count("off", "?s ?p ?o");
		// An offline database refuses queries with 500, not 4xx, and names the cause in
		// SD-Error-Code.
		assertEquals(500, aRefused.statusCode());
		assertEquals("InvalidDatabaseState", aRefused.headers().firstValue("SD-Error-Code").orElse(null));
		assertEquals(500, mServer.get("/off/size").statusCode());

		assertEquals(200, put("/admin/databases/off/online", null).statusCode());
		assertEquals(200, count("off", "?s ?p ?o").statusCode());

		// without a body the default timeout applies; a body must be an object with a timeout
		assertEquals(200, put("/admin/databases/off/offline", null).statusCode());
		// This shows that the bodiless offline call really took the database offline.
		assertEquals(500, count("off", "?s ?p ?o").statusCode());
		assertEquals(400, put("/admin/databases/off/offline", "[1]").statusCode());
		final HttpResponse<String> aNoTimeout = put("/admin/databases/off/offline", "{\"t\": 1}");
		assertEquals(400, aNoTimeout.statusCode());
		assertEquals("Missing required field 'timeout'", json(aNoTimeout).get("message").getAsString());
	}

	@Test
	void copyHasTheSameDataAndOptions() throws Exception {
		assertEquals(201, create("src").statusCode());
		mServer.send("POST", "/admin/databases/src/options", "application/json", "{\"database.online\":false}");
		// The copy is made while src is offline, and the new name arrives as the "to" query
		// parameter.
		assertEquals(200, put("/admin/databases/src/copy?to=dst", null).statusCode());
		// The copy takes src's online=false setting but reports its own name.
		assertEquals("{\"database.name\":\"dst\",\"database.online\":false}", put("/admin/databases/dst/options", OPTIONS).body());
		put("/admin/databases/dst/online", null);
		assertEquals("7", size("dst"));

		// These cover copying onto an existing name (409), an invalid name (400) and an unknown
		// source (404).
		assertEquals(409, put("/admin/databases/src/copy?to=movies", null).statusCode());
		assertEquals(400, put("/admin/databases/src/copy?to=a%20b", null).statusCode());
		assertEquals(404, put("/admin/databases/nope/copy?to=x", null).statusCode());
	}

	@Test
	void backupDropAndRestore() throws Exception {
		assertEquals(201, create("bk").statusCode());
		// The directory name holds a space and quotes, so it must be URL-encoded.
		final String aDir = mServer.mHome.resolve("my \"backups\"").toString();
		final HttpResponse<String> aBackup = put("/admin/databases/bk/backup?to=" + enc(aDir), null);
		assertEquals(200, aBackup.statusCode());
		// The backup lands in a subdirectory named after the database.
		assertTrue(json(aBackup).get("message").getAsString().endsWith(aDir + "/bk"), aBackup.body());
		assertEquals(200, mServer.send("DELETE", "/admin/databases/bk", null, null).statusCode());
		assertEquals(404, mServer.get("/bk/size").statusCode());

		final String aFrom = "/admin/restore?from=" + enc(aDir + "/bk");
		assertEquals(200, put(aFrom, null).statusCode());
		assertEquals("7", size("bk"));
		// A restore over an existing database fails unless force=true is given or another name is
		// chosen with name.
		assertEquals(409, put(aFrom, null).statusCode());
		assertEquals(200, put(aFrom + "&force=true", null).statusCode());
		assertEquals(200, put(aFrom + "&name=bk2", null).statusCode());
		assertEquals("7", size("bk2"));
		// A path that holds no backup gives 400, not 404.
		assertEquals(400, put("/admin/restore?from=nowhere", null).statusCode());

		// the default backup directory, relative to the home
		assertEquals(200, put("/admin/databases/bk2/backup", null).statusCode());
		assertTrue(mServer.mHome.resolve("backup/bk2/database.properties").toFile().isFile());
	}

	@Test
	void backupAllAndRestoreAll() throws Exception {
		assertEquals(201, create("all1").statusCode());
		// The relative "everything" is resolved under the server home, with one subdirectory for
		// each database.
		assertEquals(200, put("/admin/databases/backup_all?to=everything", null).statusCode());
		assertTrue(mServer.mHome.resolve("everything/all1/data.trig").toFile().isFile());
		// restore_all refuses while the backed-up databases still exist.
		assertEquals(409, put("/admin/restore_all?from=everything", null).statusCode());

		for (String aDb : JsonParser.parseString(mServer.get("/admin/databases").body()).getAsJsonObject().getAsJsonArray("databases")
		                            .asList().stream().map(theDb -> theDb.getAsString()).toList()) {
			assertEquals(200, mServer.send("DELETE", "/admin/databases/" + aDb, null, null).statusCode());
		}
		assertEquals("{\"databases\":[]}", mServer.get("/admin/databases").body());
		assertEquals(200, put("/admin/restore_all?from=everything", null).statusCode());
		assertEquals("7", size("all1"));
		assertEquals("7", size("movies"));
	}

	@Test
	void errorsAndMaintenance() throws Exception {
		// Creating "movies" again conflicts with the one made in start.
		assertEquals(409, create("movies").statusCode());
		// The space in the name makes it invalid.
		final HttpResponse<String> aBadName = create("my movies");
		assertEquals(400, aBadName.statusCode());
		assertEquals("InvalidDatabaseName", aBadName.headers().firstValue("SD-Error-Code").orElse(null));
		assertEquals(404, mServer.send("DELETE", "/admin/databases/nope", null, null).statusCode());
		assertEquals(404, mServer.get("/nope/size").statusCode());

		// Both maintenance calls answer 200 with a message built from the database name.
		assertEquals("movies was successfully optimized.", json(put("/admin/databases/movies/optimize", null)).get("message").getAsString());
		assertEquals("movies is not corrupted, there is nothing to repair.", json(put("/admin/databases/movies/repair", null)).get("message").getAsString());
	}

	@Test
	void databasesSurviveARestart() throws Exception {
		assertEquals(201, create("kept").statusCode());
		mServer.send("POST", "/admin/databases/kept/options", "application/json", "{\"database.online\":false}");
		// The creation time is read now so it can be compared after the restart.
		final String aCreated = put("/admin/databases/kept/options", "{\"database.creation.time\":0}").body();

		mServer.close();
		Thread.sleep(500);
		// The new server reuses the old home, so it must load "kept" from disk.
		mServer = TestServer.start(mServer.mHome);

		assertTrue(mServer.get("/admin/databases").body().contains("\"kept\""));
		assertEquals("{\"database.name\":\"kept\",\"database.online\":false}", put("/admin/databases/kept/options", OPTIONS).body());
		// An unchanged creation time shows that the database was loaded, not created again.
		assertEquals(aCreated, put("/admin/databases/kept/options", "{\"database.creation.time\":0}").body());
		put("/admin/databases/kept/online", null);
		assertEquals("7", size("kept"));
		assertEquals("n\r\n2\r\n", count("kept", "graph <urn:g1> { ?s ?p ?o }").body());
	}
}
