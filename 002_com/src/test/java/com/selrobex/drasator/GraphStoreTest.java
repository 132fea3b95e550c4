/*
 * Runs one server with a database "gsp" and drives the graph store protocol over HTTP against
 * named graphs, the default graph, export and authenticate. Each test writes to its own graph,
 * urn:g1, urn:g2 or urn:g3. Statements are compared as sets of non-blank lines, so their order in
 * the output does not matter.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * <p>The graph store protocol, export (to the client and server-side, compressed and obfuscated) and a database's authenticate route.</p>
 */
class GraphStoreTest {
	private static final String TTL = "@prefix ex: <http://example.org/> .\nex:a ex:p ex:b .\nex:a ex:q \"hello\" .\nex:b ex:p ex:c .\n";

	/**
	 * These are the three TTL statements written as N-Triples lines, the form that lines()
	 * compares.
	 */
	private static final Set<String> TRIPLES = Set.of("<http://example.org/a> <http://example.org/p> <http://example.org/b> .",
	                                                  "<http://example.org/a> <http://example.org/q> \"hello\" .",
	                                                  "<http://example.org/b> <http://example.org/p> <http://example.org/c> .");

	/**
	 * One more statement, kept apart from TTL so that appends and replacements can be told apart.
	 */
	private static final String MORE = "<http://example.org/d> <http://example.org/p> <http://example.org/e> .\n";

	private static final String BOUNDARY = "boundary";

	private static TestServer mServer;

	@BeforeAll
	static void start() throws Exception {
		mServer = TestServer.start();
		assertEquals(201, mServer.createDatabase("gsp").statusCode());
	}

	@AfterAll
	static void stop() throws Exception {
		mServer.close();
	}

	private static String part(final String theName, final String theFile, final String theType, final String theContent) {
		// Unlike the part in DatabasesTest, each part here closes the body itself, so a body built
		// from it holds exactly one part.
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + theName + "\"" + (theFile == null ? "" : "; filename=\"" + theFile + "\"")
		       + (theType == null ? "" : "\r\nContent-Type: " + theType) + "\r\n\r\n" + theContent + "\r\n--" + BOUNDARY + "--\r\n";
	}

	private static HttpResponse<String> send(final String theMethod, final String thePath) throws Exception {
		return mServer.send(theMethod, thePath, null, null);
	}

	private static Set<String> lines(final String theText) {
		// A set drops blank lines and ignores order, which suits N-Triples output.
		return theText.lines().filter(theLine -> !theLine.isBlank()).collect(Collectors.toSet());
	}

	private static HttpResponse<String> getAs(final String thePath, final String theAccept) throws Exception {
		return mServer.send(mServer.request(thePath).header("Accept", theAccept));
	}

	@Test
	void putGetPostHeadDelete() throws Exception {
		final String aGraph = "/gsp?graph=urn:g1";
		final HttpResponse<String> aCreated = mServer.send("PUT", aGraph, "text/turtle", TTL);
		// The graph does not exist yet, so the PUT answers 201 and sets Location to the graph
		// name.
		assertEquals(201, aCreated.statusCode());
		assertEquals("urn:g1", aCreated.headers().firstValue("Location").orElse(null));

		final HttpResponse<String> aGet = getAs(aGraph, "application/n-triples");
		assertEquals(200, aGet.statusCode());
		assertEquals("application/n-triples", aGet.headers().firstValue("Content-Type").orElse(null));
		assertEquals(TRIPLES, lines(aGet.body()));

		// A PUT on an existing graph replaces its content and answers 200; the graph still holds
		// only the three statements.
		assertEquals(200, mServer.send("PUT", aGraph, "text/turtle", TTL).statusCode());
		assertEquals(TRIPLES, lines(getAs(aGraph, "application/n-triples").body()));

		assertEquals(200, mServer.send("POST", aGraph, "application/n-triples", MORE).statusCode());
		// A multipart POST adds the uploaded file; added to the three from TTL, the two POSTs make
		// the five counted below.
		assertEquals(200, mServer.send("POST", aGraph, "multipart/form-data; boundary=" + BOUNDARY,
		                               part("file", "more.nt", null, "<urn:m> <urn:p> <urn:n> .")).statusCode());
		assertEquals(5, lines(getAs(aGraph, "application/n-triples").body()).size());
		// The Turtle output keeps the ex: prefix from the upload.
		assertTrue(getAs(aGraph, "text/turtle").body().contains("ex:q \"hello\""));

		assertEquals(200, send("HEAD", aGraph).statusCode());
		assertEquals(200, send("DELETE", aGraph).statusCode());
		assertEquals(404, send("HEAD", aGraph).statusCode());
		// Once deleted, the graph answers 404 to both HEAD and DELETE.
		assertEquals(404, send("DELETE", aGraph).statusCode());
		// A POST to a missing graph creates it and answers 201; afterwards it holds only MORE.
		assertEquals(201, mServer.send("POST", aGraph, "application/n-triples", MORE).statusCode());
		assertEquals(Set.of(MORE.trim()), lines(getAs(aGraph, "application/n-triples").body()));
	}

	@Test
	void badBodyChangesNothing() throws Exception {
		assertEquals(201, mServer.send("PUT", "/gsp?graph=urn:g3", "text/turtle", TTL).statusCode());
		assertEquals(400, mServer.send("PUT", "/gsp?graph=urn:g3", "text/turtle", "not turtle").statusCode());
		// The failed PUT left the old content of urn:g3 in place.
		assertEquals(TRIPLES, lines(getAs("/gsp?graph=urn:g3", "application/n-triples").body()));
		assertEquals(400, mServer.send("PUT", "/gsp?graph=urn:bad", "text/turtle", "not turtle").statusCode());
		// A failed PUT to a new graph does not create it.
		assertEquals(404, send("HEAD", "/gsp?graph=urn:bad").statusCode());
	}

	@Test
	void exportToClientAndServer() throws Exception {
		assertEquals(201, mServer.send("PUT", "/gsp?graph=urn:g2", "text/turtle", TTL).statusCode());
		// MORE goes into the default graph so that the full export holds more than urn:g2.
		assertEquals(200, mServer.send("PUT", "/gsp?default", "application/n-triples", MORE).statusCode());

		final HttpResponse<String> aAll = getAs("/gsp/export", "application/trig");
		assertEquals(200, aAll.statusCode());
		assertEquals("application/trig", aAll.headers().firstValue("Content-Type").orElse(null));
		assertEquals("attachment; filename=\"export.trig\"", aAll.headers().firstValue("Content-Disposition").orElse(null));
		// The default-graph statement from MORE appears abbreviated with ex: in the TriG export.
		assertTrue(aAll.body().contains("ex:d ex:p ex:e"), aAll.body());

		// The format comes from the format parameter, without any Accept header.
		final HttpResponse<String> aOne = send("GET", "/gsp/export?graph-uri=urn:g2&format=N-Triples");
		assertEquals("application/n-triples", aOne.headers().firstValue("Content-Type").orElse(null));
		assertEquals(TRIPLES, lines(aOne.body()));

		// A server-side export writes a file under the home's export directory; gzip adds ".gz"
		// after ".nt".
		final Path aGzip = exported(send("GET", "/gsp/export?server-side&graph-uri=urn:g2&format=ntriples&compression=gzip"));
		assertTrue(aGzip.startsWith(mServer.mHome.resolve("export")) && aGzip.toString().endsWith(".nt.gz"));
		try (InputStream aIn = new GZIPInputStream(Files.newInputStream(aGzip))) {
			assertEquals(TRIPLES, lines(new String(aIn.readAllBytes(), StandardCharsets.UTF_8)));
		}

		final Path aObf = exported(send("GET", "/gsp/export?server-side&graph-uri=urn:g2&format=ntriples&obf"));
		final String aText = Files.readString(aObf);
		assertEquals(3, lines(aText).size());
		// With obf, all three statements are still written, but neither the example.org names nor
		// the literal appear in the file.
		assertFalse(aText.contains("example.org") || aText.contains("hello"), aText);
	}

	/**
	 * The file a server-side export says it wrote, which must hold three statements
	 */
	private static Path exported(final HttpResponse<String> theResponse) {
		assertEquals(200, theResponse.statusCode(), theResponse.body());
		// The path is taken from the reply text, which must also report exactly three statements.
		final Matcher aMatcher = Pattern.compile("Exported 3 statements from gsp to (.+) in .*").matcher(theResponse.body());
		assertTrue(aMatcher.matches(), theResponse.body());
		final Path aFile = Path.of(aMatcher.group(1));
		assertTrue(Files.isRegularFile(aFile));
		return aFile;
	}

	@Test
	void authenticate() throws Exception {
		// The reasoning flag from the query string is echoed in the JSON; without it, the value is
		// false.
		final HttpResponse<String> aResponse = mServer.get("/gsp/authenticate?reasoning=true");
		assertEquals(200, aResponse.statusCode());
		assertEquals("application/json", aResponse.headers().firstValue("Content-Type").orElse(null));
		final JsonObject aJson = JsonParser.parseString(aResponse.body()).getAsJsonObject();
		assertTrue(aJson.get("reasoning").getAsBoolean());
		assertEquals("gsp", aJson.get("database.name").getAsString());
		assertFalse(JsonParser.parseString(mServer.get("/gsp/authenticate").body()).getAsJsonObject().get("reasoning").getAsBoolean());
		assertEquals(404, mServer.get("/nodb/authenticate").statusCode());
		// This request uses the admin name with a wrong password and is refused with 401.
		assertEquals(401, mServer.send(mServer.request("/gsp/authenticate", "admin", "wrong")).statusCode());
	}
}
