/*
 * Drives the transaction endpoints of one shared server over HTTP, on two databases created once.
 * Helpers wrap the calls: begin checks that the returned id parses as a UUID, count runs a SPARQL
 * count through a query path, commit parses its JSON counts, and list reads the open transactions.
 * Each test follows a transaction from begin, through writes, to commit or rollback. It compares
 * counts on the transaction's own query path with the database's, so changes stay invisible until
 * commit.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * <p>Transactions: begin, add, remove and clear, queries and updates inside them, commit with its counts, rollback and the list.</p>
 */
class TransactionsTest {
	/**
	 * Three distinct triples, so adding them counts 3 and removing them from a graph also counts
	 * 3.
	 */
	private static final String TRIPLES = "<urn:a> <urn:p> <urn:b> .\n<urn:a> <urn:p> <urn:c> .\n<urn:b> <urn:p> <urn:c> .\n";

	private static TestServer mServer;

	@BeforeAll
	static void start() throws Exception {
		mServer = TestServer.start();
		for (String aDb : new String[] { "tx", "tx2" }) {
			assertEquals(201, mServer.createDatabase(aDb).statusCode());
		}
	}

	@AfterAll
	static void stop() throws Exception {
		mServer.close();
	}

	private static HttpResponse<String> post(final String thePath) throws Exception {
		return mServer.send("POST", thePath, null, null);
	}

	private static String begin(final String theDb) throws Exception {
		final HttpResponse<String> aResponse = post("/" + theDb + "/transaction/begin");
		assertEquals(200, aResponse.statusCode());
		// Parsing through UUID fails the test on a non-UUID body and normalises the string.
		return UUID.fromString(aResponse.body().trim()).toString();
	}

	/**
	 * The number of statements the query endpoint at the path sees, in the default graph and the named graphs
	 */
	private static int count(final String thePath) throws Exception {
		// Counts the default graph and every named graph, so triples added to a named graph also
		// count.
		final String aQuery = URLEncoder.encode("select (count(*) as ?n) { { ?s ?p ?o } union { graph ?g { ?s ?p ?o } } }", StandardCharsets.UTF_8);
		final HttpResponse<String> aResponse = mServer.send(mServer.request(thePath + "?query=" + aQuery).header("Accept", "text/csv"));
		assertEquals(200, aResponse.statusCode(), aResponse.body());
		// The CSV answer is a header row and then the value; for example, the rows n and 3 give 3.
		return Integer.parseInt(aResponse.body().lines().skip(1).findFirst().orElseThrow().trim());
	}

	private static JsonObject commit(final String theDb, final String theTx) throws Exception {
		final HttpResponse<String> aResponse = post("/" + theDb + "/transaction/commit/" + theTx);
		assertEquals(200, aResponse.statusCode(), aResponse.body());
		return JsonParser.parseString(aResponse.body()).getAsJsonObject();
	}

	private static JsonArray list(final String theDb) throws Exception {
		return JsonParser.parseString(mServer.get("/" + theDb + "/transaction").body()).getAsJsonObject().getAsJsonArray("transactions");
	}

	@Test
	void addRemoveClearCommitRollback() throws Exception {
		String aTx = begin("tx");
		final JsonArray aOpen = list("tx");
		assertEquals(1, aOpen.size());
		final JsonObject aInfo = aOpen.get(0).getAsJsonObject();
		assertEquals(aTx, aInfo.get("id").getAsString());
		assertEquals("tx", aInfo.get("db").getAsString());
		assertEquals("admin", aInfo.get("user").getAsString());
		assertTrue(aInfo.get("startTime").getAsLong() > 0);

		// Writes go to the transaction's path, so it sees 3 statements while the database still
		// sees 0 until commit.
		assertEquals(200, mServer.send("POST", "/tx/" + aTx + "/add", "text/turtle", TRIPLES).statusCode());
		assertEquals(3, count("/tx/" + aTx + "/query"));
		assertEquals(0, count("/tx/query"));
		// Commit answers with the counts it applied and removes the transaction from the list.
		assertEquals("{\"added\":3,\"removed\":0}", commit("tx", aTx).toString());
		assertEquals(0, list("tx").size());
		assertEquals(3, count("/tx/query"));

		aTx = begin("tx");
		assertEquals(200, mServer.send("POST", "/tx/" + aTx + "/remove", "application/n-triples", "<urn:a> <urn:p> <urn:b> .").statusCode());
		assertEquals("{\"added\":0,\"removed\":1}", commit("tx", aTx).toString());
		assertEquals(2, count("/tx/query"));

		aTx = begin("tx");
		assertEquals(200, post("/tx/" + aTx + "/clear").statusCode());
		assertEquals(0, count("/tx/" + aTx + "/query"));
		// Rollback discards the clear, so the database keeps its 2 statements.
		assertEquals(200, post("/tx/transaction/rollback/" + aTx).statusCode());
		assertEquals(2, count("/tx/query"));

		// An id that was already finished or never begun gives 404 for commit, rollback, writes
		// and queries alike.
		assertEquals(404, post("/tx/transaction/commit/" + aTx).statusCode());
		assertEquals(404, post("/tx/transaction/rollback/" + aTx).statusCode());
		assertEquals(404, post("/tx/transaction/commit/" + UUID.randomUUID()).statusCode());
		assertEquals(404, mServer.send("POST", "/tx/" + aTx + "/add", "text/turtle", TRIPLES).statusCode());
		assertEquals(404, mServer.get("/tx/" + aTx + "/query?query=ask%7B%7D").statusCode());
	}

	@Test
	void callersIdUpdateGraphsAndOneShot() throws Exception {
		final String aTx = UUID.randomUUID().toString();
		// PUT begins a transaction under a caller-chosen UUID. Reusing that id, or passing a
		// non-UUID, gives 400. The id belongs only to its own database, so committing it on the
		// other database gives 404.
		final HttpResponse<String> aBegun = mServer.send("PUT", "/tx2/transaction/begin/" + aTx, null, null);
		assertEquals(200, aBegun.statusCode());
		assertEquals(aTx, aBegun.body().trim());
		assertEquals(400, post("/tx2/transaction/begin/" + aTx).statusCode());
		assertEquals(400, post("/tx2/transaction/begin/not-a-uuid").statusCode());
		assertEquals(404, post("/tx/transaction/commit/" + aTx).statusCode());

		assertEquals(200, mServer.send("POST", "/tx2/" + aTx + "/update", "application/sparql-update",
		                               "insert data { graph <urn:g1> { <urn:x> <urn:p> <urn:y> } }").statusCode());
		assertEquals(200, mServer.send("POST", "/tx2/" + aTx + "/add?graph-uri=urn:g2", "text/turtle", TRIPLES).statusCode());
		assertEquals(200, mServer.send("POST", "/tx2/" + aTx + "/add?graph-uri=urn:g3", "multipart/form-data; boundary=b",
		                               "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"d.nt\"\r\n\r\n<urn:m> <urn:p> <urn:n> .\r\n--b--\r\n").statusCode());
		// One triple from the update, three in urn:g2 and one from the multipart file in urn:g3
		// make 5.
		assertEquals(5, count("/tx2/" + aTx + "/query"));
		assertEquals(0, count("/tx2/query"));
		// Clears only urn:g3, so 4 remain at commit.
		assertEquals(200, post("/tx2/" + aTx + "/clear?graph-uri=urn:g3").statusCode());

		// With Accept text/plain the commit answers with an empty body instead of the JSON counts.
		final HttpResponse<String> aPlain = mServer.send(mServer.request("/tx2/transaction/commit/" + aTx).header("Accept", "text/plain")
		                                                        .POST(HttpRequest.BodyPublishers.noBody()));
		assertEquals(200, aPlain.statusCode());
		assertEquals("", aPlain.body());
		assertEquals(4, count("/tx2/query"));

		final String aOneShot = UUID.randomUUID().toString();
		// The begin and commit flags run this one write as its own transaction under the given
		// UUID. It removes the three triples from urn:g2 and leaves no transaction open.
		final HttpResponse<String> aDone = mServer.send("POST", "/tx2/" + aOneShot + "/remove?begin&commit&graph-uri=urn:g2", "text/turtle", TRIPLES);
		assertEquals("{\"added\":0,\"removed\":3}", aDone.body().replace(" ", ""));
		assertEquals(0, list("tx2").size());
	}

	@Test
	void badBodyRollsBack() throws Exception {
		final String aTx = begin("tx2");
		assertEquals(200, mServer.send("POST", "/tx2/" + aTx + "/add?graph-uri=urn:bad", "text/turtle", "<urn:z> <urn:p> <urn:q> .").statusCode());
		// A body that fails to parse gives 400 and rolls back the whole transaction, including the
		// earlier add to urn:bad, which HEAD then shows as absent.
		assertEquals(400, mServer.send("POST", "/tx2/" + aTx + "/add", "text/turtle", "not turtle").statusCode());
		assertTrue(list("tx2").isEmpty());
		assertEquals(404, post("/tx2/transaction/commit/" + aTx).statusCode());
		assertEquals(404, mServer.send("HEAD", "/tx2?graph=urn:bad", null, null).statusCode());
	}
}
