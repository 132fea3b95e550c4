/*
 * Launches the real server in-process from a settings file written into a home directory, and
 * wraps one HTTP client aimed at that server's loopback port. request builds a request with
 * optional Basic credentials, and send turns it into a string response. get, createDatabase and
 * close are shortcuts over send. close stops the server through the shutdown endpoint.
 */
package com.selrobex.drasator;

import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * <p>Starts the real server on a free loopback port with a temporary home, and calls it over HTTP as a user would.</p>
 */
final class TestServer implements AutoCloseable {
	final Path mHome;

	final int mPort;

	/**
	 * One client for every call made through this wrapper, so requests can share its connections.
	 */
	private final HttpClient mClient = HttpClient.newHttpClient();

	private TestServer(final Path theHome, final int thePort) {
		mHome = theHome;
		mPort = thePort;
	}

	/**
	 * Starts a server; each argument is a line of its settings file.
	 */
	static TestServer start(final String... theSettings) throws Exception {
		return start(Files.createTempDirectory("drasator"), theSettings);
	}

	static TestServer start(final Path theHome, final String... theSettings) throws Exception {
		final int aPort;
		// Port 0 lets the system pick a free port; the socket is closed so the server can bind
		// that number.
		try (ServerSocket aSocket = new ServerSocket(0)) {
			aPort = aSocket.getLocalPort();
		}
		try (Writer aWriter = Files.newBufferedWriter(theHome.resolve(DrasatorConfiguration.FILE_NAME))) {
			// Host and port come first, then the caller's settings, one per line.
			aWriter.write("server.host=127.0.0.1\nserver.port=" + aPort + "\n" + String.join("\n", theSettings) + "\n");
		}
		DrasatorServer.start(theHome.toFile());
		return new TestServer(theHome, aPort);
	}

	/**
	 * A request as admin:admin
	 */
	HttpRequest.Builder request(final String thePath) {
		return request(thePath, "admin", "admin");
	}

	HttpRequest.Builder request(final String thePath, final String theUser, final String thePassword) {
		final HttpRequest.Builder aBuilder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + mPort + thePath));
		// Without a user no Authorization header is sent; otherwise user and password are joined
		// with a colon and Base64-encoded.
		return theUser == null ? aBuilder : aBuilder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((theUser + ":" + thePassword).getBytes(StandardCharsets.UTF_8)));
	}

	HttpResponse<String> send(final HttpRequest.Builder theRequest) throws IOException, InterruptedException {
		return mClient.send(theRequest.build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> send(final String theMethod, final String thePath, final String theContentType, final String theBody) throws IOException, InterruptedException {
		// A null body sends an empty body and a null content type sends no Content-Type header;
		// the request always authenticates as admin.
		final HttpRequest.Builder aRequest = request(thePath).method(theMethod, theBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(theBody));
		return send(theContentType == null ? aRequest : aRequest.header("Content-Type", theContentType));
	}

	/**
	 * Creates an empty database through {@code POST /admin/databases}, as a client would
	 */
	HttpResponse<String> createDatabase(final String theName) throws IOException, InterruptedException {
		// One multipart part named root carries the new database name with no options and no
		// files.
		return send("POST", "/admin/databases", "multipart/form-data; boundary=b",
		            "--b\r\nContent-Disposition: form-data; name=\"root\"\r\n\r\n{\"dbname\":\"" + theName + "\",\"options\":{},\"files\":[]}\r\n--b--\r\n");
	}

	HttpResponse<String> get(final String thePath) throws IOException, InterruptedException {
		return send(request(thePath));
	}

	@Override
	public void close() throws Exception {
		send("POST", "/admin/shutdown", null, null);
	}
}
