/*
 * JUnit tests that drive a server started once per class through its HTTP endpoints for listing
 * and killing running queries, storing named queries and storing SPARQL functions. The class setup
 * creates a "movies" database holding 3000 triples, and the tests read that count back through
 * stored queries. The server object is shared by all tests and is replaced by one test that
 * restarts it on the same home directory. Every test removes what it stores, so the stored lists
 * it checks start empty whatever order the tests run in.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * <p>Running queries, stored queries and stored functions.</p>
 */
class QueriesTest {
	/**
	 * Counts every triple in the default graph; it holds no double quote or backslash, so the
	 * tests splice it into JSON strings as is.
	 */
	private static final String COUNT_ALL = "select (count(*) as ?n) {?s ?p ?o}";

	private static TestServer mServer;

	@BeforeAll
	static void start() throws Exception {
		mServer = TestServer.start();
		assertEquals(201, mServer.createDatabase("movies").statusCode());
		// One triple per subject m0 to m2999, so counting all triples gives exactly 3000.
		final String aTriples = IntStream.range(0, 3000).mapToObj(i -> "<urn:m" + i + "> <urn:title> \"Movie " + i + "\" .").collect(Collectors.joining("\n"));
		assertEquals(200, mServer.send("POST", "/movies/update", "application/sparql-update", "insert data {" + aTriples + "}").statusCode());
	}

	@AfterAll
	static void stop() throws Exception {
		mServer.close();
	}

	/**
	 * The query text is URL-encoded into the query parameter; passing a stored query's name
	 * instead of SPARQL runs that stored query.
	 */
	private static HttpResponse<String> query(final String theDB, final String theQuery) throws Exception {
		return mServer.send("GET", "/" + theDB + "/query?query=" + URLEncoder.encode(theQuery, StandardCharsets.UTF_8), null, null);
	}

	private static JsonObject json(final HttpResponse<String> theResponse) {
		return JsonParser.parseString(theResponse.body()).getAsJsonObject();
	}

	@Test
	void killRunningQuery() throws Exception {
		// a cross product with no answers: it sends nothing until it ends, and runs for many seconds
		final String aQuery = "select * {?a ?p ?b . ?c ?q ?d filter(str(?b) = str(?d) && ?a != ?c)}";
		// the reply ends with trailers, which HttpClient cannot read
		final HttpURLConnection aConn = (HttpURLConnection) new URL("http://127.0.0.1:" + mServer.mPort + "/movies/query?query=" + URLEncoder.encode(aQuery, StandardCharsets.UTF_8)).openConnection();
		aConn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		aConn.setRequestProperty("Accept", "text/csv");
		// The response code only arrives when the query ends, so it is read on another thread
		// while this one inspects and kills the query.
		final CompletableFuture<Integer> aStatus = CompletableFuture.supplyAsync(() -> {
			try {
				return aConn.getResponseCode();
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});

		JsonObject aList = json(mServer.get("/admin/queries"));
		// Polls every 50 ms, up to about five seconds, until the running query shows up; if it
		// never does, get(0) below fails the test.
		for (int i = 0; i < 100 && aList.getAsJsonArray("queries").size() == 0; i++) {
			Thread.sleep(50);
			aList = json(mServer.get("/admin/queries"));
		}
		final JsonObject aInfo = aList.getAsJsonArray("queries").get(0).getAsJsonObject();
		assertEquals(aQuery, aInfo.get("query").getAsString());
		assertEquals("movies", aInfo.get("db").getAsString());
		assertEquals("admin", aInfo.get("user").getAsString());
		assertEquals("RUNNING", aInfo.get("status").getAsString());
		// A query still running reports an end time of -1.
		assertEquals(-1, aInfo.get("endTime").getAsLong());
		final String aID = aInfo.get("id").getAsString();
		// Fetching the query by its id gives the same object as its entry in the list.
		assertEquals(aInfo, json(mServer.get("/admin/queries/" + aID)));

		assertEquals(204, mServer.send("DELETE", "/admin/queries/" + aID, null, null).statusCode());
		// Killing the query makes the pending request finish with status 500, and the error body
		// says it was killed.
		assertEquals(500, aStatus.get());
		final String aError = new String(aConn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(aError.contains("was killed"), aError);
		assertEquals("{\"queries\":[]}", mServer.get("/admin/queries").body());

		// Once killed the query is forgotten, so both reading and killing it again give 404.
		assertEquals(404, mServer.get("/admin/queries/" + aID).statusCode());
		assertEquals(404, mServer.send("DELETE", "/admin/queries/" + aID, null, null).statusCode());
	}

	@Test
	void storedQueries() throws Exception {
		final String aCountAll = "{\"name\":\"count-all\",\"query\":\"" + COUNT_ALL + "\",\"database\":\"movies\"}";
		assertEquals(204, mServer.send("POST", "/admin/queries/stored", "application/json", aCountAll).statusCode());
		// The stored form adds the requesting user as creator and shared=false, and the exact
		// string match also fixes the key order.
		final String aStored = "{\"name\":\"count-all\",\"creator\":\"admin\",\"database\":\"movies\",\"query\":\"" + COUNT_ALL + "\",\"shared\":false}";
		assertEquals(aStored, mServer.get("/admin/queries/stored/count-all").body());
		assertTrue(mServer.get("/admin/queries/stored").body().contains(aStored));

		final HttpResponse<String> aRun = query("movies", "count-all");
		assertEquals(200, aRun.statusCode());
		// The count is matched between the tags of the results document.
		assertTrue(aRun.body().contains(">3000<"), aRun.body());

		// A second store under the same name gives 409; a missing name or a missing query text
		// gives 400.
		assertEquals(409, mServer.send("POST", "/admin/queries/stored", "application/json", aCountAll).statusCode());
		assertEquals(400, mServer.send("POST", "/admin/queries/stored", "application/json", "{\"query\":\"ask {}\"}").statusCode());
		assertEquals(400, mServer.send("POST", "/admin/queries/stored", "application/json", "{\"name\":\"no-text\"}").statusCode());

		// another database may not run it, and a stored query without a database runs on any
		assertEquals(201, mServer.createDatabase("other").statusCode());
		// The stored query is bound to "movies", so running it on "other" is rejected with 400.
		assertEquals(400, query("other", "count-all").statusCode());
		assertEquals(204, mServer.send("POST", "/admin/queries/stored", "application/json", "{\"name\":\"anywhere\",\"query\":\"ask {}\"}").statusCode());
		assertEquals(200, query("other", "anywhere").statusCode());

		assertEquals(204, mServer.send("DELETE", "/admin/queries/stored/count-all", null, null).statusCode());
		// After deletion the name no longer resolves as a query and gives 404.
		assertEquals(404, query("movies", "count-all").statusCode());
		assertEquals(404, mServer.get("/admin/queries/stored/count-all").statusCode());
		assertEquals(404, mServer.send("DELETE", "/admin/queries/stored/count-all", null, null).statusCode());

		assertEquals(204, mServer.send("DELETE", "/admin/queries/stored", null, null).statusCode());
		assertEquals("{\"queries\":[]}", mServer.get("/admin/queries/stored").body());
	}

	@Test
	void storedFunctions() throws Exception {
		final String aDouble = "prefix ex: <urn:ex:>\nfunction ex:double(?x) { ?x * 2 }";
		final String aTriple = "prefix ex: <urn:ex:>\nfunction triple(?x) { ?x * 3 }";
		// Two functions are stored in one request, one with a prefixed name and one with a plain
		// name.
		assertEquals(204, mServer.send("POST", "/admin/functions/stored", "text/plain", "prefix ex: <urn:ex:>\nfunction ex:double(?x) { ?x * 2 }\nfunction triple(?x) { ?x * 3 }").statusCode());
		// The name "triple" is taken, so this gives 409 even though the parameter and body differ.
		assertEquals(409, mServer.send("POST", "/admin/functions/stored", "text/plain", "function triple(?y) { ?y }").statusCode());
		assertEquals(400, mServer.send("POST", "/admin/functions/stored", "text/plain", "not a function").statusCode());

		// Each function is returned with the prefix declaration it was posted with, and the list
		// joins them with a newline.
		assertEquals(aDouble + "\n" + aTriple, mServer.get("/admin/functions/stored").body());
		// A single function can be read either with the name parameter or as a path segment.
		assertEquals(aTriple, mServer.get("/admin/functions/stored?name=triple").body());
		assertEquals(aDouble, mServer.get("/admin/functions/stored/ex:double").body());
		assertEquals(404, mServer.get("/admin/functions/stored?name=nope").statusCode());
		assertEquals(404, mServer.get("/admin/functions/stored/nope").statusCode());
		assertEquals(404, mServer.send("DELETE", "/admin/functions/stored/nope", null, null).statusCode());

		assertEquals(204, mServer.send("DELETE", "/admin/functions/stored/triple", null, null).statusCode());
		assertEquals(aDouble, mServer.get("/admin/functions/stored").body());
		assertEquals(204, mServer.send("DELETE", "/admin/functions/stored", null, null).statusCode());
		// With every function deleted the list body is empty.
		assertEquals("", mServer.get("/admin/functions/stored").body());
	}

	@Test
	void storedQueriesAndFunctionsSurviveRestart() throws Exception {
		assertEquals(204, mServer.send("POST", "/admin/queries/stored", "application/json", "{\"name\":\"kept\",\"query\":\"" + COUNT_ALL + "\"}").statusCode());
		assertEquals(204, mServer.send("POST", "/admin/functions/stored", "text/plain", "function kept(?x) { ?x }").statusCode());

		// the shutdown request returns once the kernel is down
		mServer.close();
		// Reusing the old home directory makes the new server load the stored query and function
		// saved by the old one; mHome is read before mServer is reassigned.
		mServer = TestServer.start(mServer.mHome);

		assertTrue(mServer.get("/admin/queries/stored/kept").body().contains(COUNT_ALL));
		assertEquals("function kept(?x) { ?x }", mServer.get("/admin/functions/stored/kept").body());
		// "kept" names no database, so it runs on "movies" and still counts the 3000 triples kept
		// across the restart.
		assertTrue(query("movies", "kept").body().contains(">3000<"));
		assertEquals(204, mServer.send("DELETE", "/admin/queries/stored/kept", null, null).statusCode());
		assertEquals(204, mServer.send("DELETE", "/admin/functions/stored/kept", null, null).statusCode());
	}
}
