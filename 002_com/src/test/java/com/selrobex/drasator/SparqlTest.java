/*
 * JUnit tests of the SPARQL query, update and explain endpoints of one database "db", run against
 * a server shared by the class. The setup loads a few triples in the default graph and one in the
 * named graph :g, and every query and update is sent with the PREFIX block in front. The tests
 * check content negotiation, the query parameters, updates that commit or roll back as a whole,
 * RDFS reasoning and the error codes. Data added by one test uses its own predicates or subjects,
 * so the results the other tests expect stay the same in any order.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * <p>SPARQL query, explain and update over HTTP.</p>
 */
class SparqlTest {
	private static final String PREFIX = "PREFIX : <http://ex/> PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ";

	private static TestServer mServer;

	@BeforeAll
	static void start() throws Exception {
		mServer = TestServer.start();
		assertEquals(201, mServer.createDatabase("db").statusCode());
		// Default graph: :s :p "o", :s :q 1 and :t :p "o2"; named graph :g: :n :p "in g".
		assertEquals(200, update("INSERT DATA { :s :p \"o\" . :s :q 1 . :t :p \"o2\" . GRAPH :g { :n :p \"in g\" } }").statusCode());
	}

	@AfterAll
	static void stop() throws Exception {
		mServer.close();
	}

	private static String enc(final String theValue) {
		return URLEncoder.encode(theValue, StandardCharsets.UTF_8);
	}

	private static HttpResponse<String> update(final String theUpdate) throws Exception {
		return mServer.send("POST", "/db/update", "application/x-www-form-urlencoded", "update=" + enc(PREFIX + theUpdate));
	}

	/**
	 * A GET of the query with the given Accept type and extra parameters
	 */
	private static HttpResponse<String> query(final String theQuery, final String theAccept, final String theParams) throws Exception {
		// theParams is appended as is, so it must be empty or start with "&" and be encoded
		// already.
		final HttpRequest.Builder aRequest = mServer.request("/db/query?query=" + enc(PREFIX + theQuery) + theParams);
		return mServer.send(theAccept == null ? aRequest : aRequest.header("Accept", theAccept));
	}

	private static String csv(final String theQuery, final String theParams) throws Exception {
		final HttpResponse<String> aResponse = query(theQuery, "text/csv", theParams);
		assertEquals(200, aResponse.statusCode(), aResponse.body());
		// CSV rows end with CRLF; dropping \r lets results be compared as plain "\n"-joined text.
		return aResponse.body().replace("\r", "");
	}

	@Test
	void resultsInTheNegotiatedFormat() throws Exception {
		final String aSelect = "SELECT ?o { :s :p ?o }";
		final HttpResponse<String> aJson = query(aSelect, "application/sparql-results+json", "");
		assertEquals("application/sparql-results+json", aJson.headers().firstValue("Content-Type").orElse(""));
		assertTrue(aJson.body().contains("\"value\" : \"o\""), aJson.body());
		assertTrue(aJson.headers().firstValue("SD-Query-Id").isPresent());
		assertTrue(query(aSelect, "application/sparql-results+xml", "").body().contains("<literal>o</literal>"));
		// Without an Accept header SELECT results come back as XML.
		assertTrue(query(aSelect, null, "").body().contains("<literal>o</literal>"));
		// A header row with the variable name o, then the single value "o".
		assertEquals("o\no\n", csv(aSelect, ""));

		assertEquals("true", query("ASK { :s :p \"o\" }", "text/boolean", "").body().trim());
		assertTrue(query("ASK { :s :p \"x\" }", "application/sparql-results+json", "").body().contains("false"));

		final String aConstruct = "CONSTRUCT { ?s :p ?o } WHERE { ?s :p ?o }";
		final HttpResponse<String> aTurtle = query(aConstruct, "text/turtle", "");
		assertEquals("text/turtle", aTurtle.headers().firstValue("Content-Type").orElse(""));
		assertTrue(aTurtle.body().contains(":t :p \"o2\""), aTurtle.body());
		assertTrue(query(aConstruct, "application/ld+json", "").body().contains("\"@id\" : \"http://ex/t\""));
		// DESCRIBE returns every triple about :s, including :s :q 1.
		assertTrue(query("DESCRIBE :s", "application/n-triples", "").body().contains("<http://ex/s> <http://ex/q> \"1\""));

		// nothing acceptable: for the route, and for the query's type
		assertEquals(406, query(aSelect, "image/png", "").statusCode());
		// A SELECT cannot give Turtle and a CONSTRUCT cannot give SPARQL JSON results, so both
		// give 406 as well.
		assertEquals(406, query(aSelect, "text/turtle", "").statusCode());
		assertEquals(406, query(aConstruct, "application/sparql-results+json", "").statusCode());
	}

	@Test
	void queryParameters() throws Exception {
		final String aSelect = "SELECT ?s { ?s :p ?o } ORDER BY ?s";
		final HttpRequest.Builder aForm = mServer.request("/db/query").header("Accept", "text/csv").header("Content-Type", "application/x-www-form-urlencoded")
		                                         .POST(HttpRequest.BodyPublishers.ofString("reasoning=false&query=" + enc(PREFIX + aSelect)));
		// Only :s and :t have :p in the default graph; the :g triple stays out because the pattern
		// has no GRAPH.
		assertEquals("s\nhttp://ex/s\nhttp://ex/t\n", mServer.send(aForm).body().replace("\r", ""));
		final HttpRequest.Builder aBody = mServer.request("/db/query?limit=1").header("Accept", "text/csv").header("Content-Type", "application/sparql-query")
		                                         .POST(HttpRequest.BodyPublishers.ofString(PREFIX + aSelect));
		// The query can also be the raw POST body, with other parameters kept in the URL.
		assertEquals("s\nhttp://ex/s\n", mServer.send(aBody).body().replace("\r", ""));

		// Skipping the first of the two ordered rows leaves :t.
		assertEquals("s\nhttp://ex/t\n", csv(aSelect, "&offset=1&timeout=5000"));
		// The $o parameter binds ?o to the literal "o", which leaves only :s.
		assertEquals("s\nhttp://ex/s\n", csv("SELECT ?s { ?s :p ?o }", "&" + enc("$o") + "=" + enc("\"o\"")));
		// The relative <p> resolves against the base to the same IRI as :p.
		assertEquals("s\nhttp://ex/s\nhttp://ex/t\n", csv("SELECT ?s { ?s <p> ?o } ORDER BY ?s", "&baseURI=" + enc("http://ex/")));
		// every named graph is read by default; a dataset narrows the query to it
		assertEquals("s\nhttp://ex/n\n", csv("SELECT ?s { GRAPH ?g { ?s ?p ?o } }", ""));
		// Making :g the default graph lets the plain pattern find :n.
		assertEquals("s\nhttp://ex/n\n", csv("SELECT ?s { ?s :p ?o }", "&default-graph-uri=" + enc("http://ex/g")));
		// A named graph with no triples gives just the header row.
		assertEquals("s\n", csv("SELECT ?s { GRAPH ?g { ?s ?p ?o } }", "&named-graph-uri=" + enc("http://ex/none")));
		// A binding value that does not parse gives 400.
		assertEquals(400, query("SELECT ?s { ?s :p ?o }", "text/csv", "&" + enc("$o") + "=" + enc("bad<")).statusCode());
	}

	@Test
	void updateInItsOwnTransaction() throws Exception {
		final HttpRequest.Builder aInsert = mServer.request("/db/update").header("Content-Type", "application/sparql-update")
		                                           .POST(HttpRequest.BodyPublishers.ofString(PREFIX + "INSERT DATA { :u :r \"café\" }"));
		assertEquals(200, mServer.send(aInsert).statusCode());
		assertEquals("o\ncafé\n", csv("SELECT ?o { :u :r ?o }", ""));
		assertEquals(200, update("DELETE WHERE { :u ?p ?o }").statusCode());
		assertEquals("o\n", csv("SELECT ?o { :u :r ?o }", ""));

		// a failing part rolls the whole update back
		assertEquals(500, update("INSERT DATA { :v :r 1 } ; LOAD <http://127.0.0.1:1/none.ttl>").statusCode());
		assertEquals("o\n", csv("SELECT ?o { :v :r ?o }", ""));
		// A query sent as an update is rejected with 400.
		assertEquals(400, update("SELECT * { ?s ?p ?o }").statusCode());
	}

	@Test
	void reasoningSeesRdfsInferences() throws Exception {
		assertEquals(200, update("INSERT DATA { :a rdfs:subClassOf :b . :x a :a }").statusCode());
		// Without reasoning :x is only typed :a, so no row comes back; with reasoning the subclass
		// axiom makes it a :b.
		assertEquals("x\n", csv("SELECT ?x { ?x a :b }", ""));
		assertEquals("x\nhttp://ex/x\n", csv("SELECT ?x { ?x a :b }", "&reasoning=true"));
	}

	@Test
	void badQueries() throws Exception {
		final HttpResponse<String> aMalformed = query("SELEC * { ?s ?p ?o }", "text/csv", "");
		assertEquals(400, aMalformed.statusCode());
		// Parse errors come back as a JSON body with a code field.
		assertTrue(aMalformed.body().contains("\"code\":\"MalformedQuery\""), aMalformed.body());
		assertEquals(400, query("INSERT DATA { :z :r 1 }", "text/csv", "").statusCode());
		// An update sent to the query endpoint is refused and writes nothing.
		assertEquals("o\n", csv("SELECT ?o { :z :r ?o }", ""));
		// explain with no query gives 400, and an unknown database gives 404.
		assertEquals(400, mServer.get("/db/explain").statusCode());
		assertEquals(404, mServer.get("/nodb/query?query=" + enc("ASK {}")).statusCode());
	}

	@Test
	void explainAsTextAndJson() throws Exception {
		final String aPath = "/db/explain?query=" + enc(PREFIX + "SELECT * { ?x a :b }");
		final HttpResponse<String> aText = mServer.get(aPath);
		// The plan is plain text by default, and JSON with a "plan" tree when asked for.
		assertTrue(aText.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
		assertTrue(aText.body().startsWith("The Query Plan:") && aText.body().contains("StatementPattern"), aText.body());
		final HttpResponse<String> aJson = mServer.send(mServer.request(aPath).header("Accept", "application/json"));
		assertTrue(aJson.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
		assertTrue(aJson.body().contains("\"plan\":{") && aJson.body().contains("\"label\":\"Projection\""), aJson.body());
	}

	@Test
	void serviceDescriptionWithoutQuery() throws Exception {
		// A query request with no query parameter returns the service description, here in Turtle.
		final HttpResponse<String> aResponse = mServer.send(mServer.request("/db/query").header("Accept", "text/turtle"));
		assertEquals(200, aResponse.statusCode());
		assertEquals("text/turtle", aResponse.headers().firstValue("Content-Type").orElse(""));
		assertTrue(aResponse.body().contains("a <http://www.w3.org/ns/sparql-service-description#Service>"), aResponse.body());
		assertTrue(aResponse.body().contains("#supportedLanguage> <http://www.w3.org/ns/sparql-service-description#SPARQL11Query>"));
	}
}
