/*
 * Sets up, once for the class, a self-signed PKCS12 key store made with the JDK's keytool and a
 * Kerberos KDC on loopback whose keytab holds the service and user principals. It also starts one
 * server with TLS on a second port and Kerberos logins. The TLS tests build clients whose SSL
 * context trusts that key store, and one also presents it as a client certificate to a server that
 * requires one. The Kerberos test logs each principal in from the keytab, makes a token for the
 * server's service principal and sends it as a Negotiate header on a plain request.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import com.selrobex.common.net.ssl.SSLContextFactory;
import com.selrobex.common.protocols.server.ServerException;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * <p>TLS and Kerberos logins: a self-signed key store on the SSL port, and SPNEGO with tickets of a KDC on loopback.</p>
 */
class TlsKerberosTest {
	/**
	 * Basic credentials for admin, for clients built here without TestServer.request.
	 */
	private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());

	/**
	 * Matches the storepass given to keytool and the key store password settings.
	 */
	private static final char[] SECRET = "secret".toCharArray();

	private static Path mDir;

	private static String mKeyStore;

	private static SimpleKdcServer mKdc;

	private static TestServer mServer;

	private static int mSslPort;

	@BeforeAll
	static void start() throws Exception {
		mDir = Files.createTempDirectory("tls-krb5");
		mKeyStore = mDir.resolve("server.p12").toString();
		// keytool from the running JDK writes an RSA key pair; the loopback IP in the SAN lets
		// clients reaching the server by IP accept the certificate, and exit code 0 means the
		// store exists.
		assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "server", "-keyalg", "RSA",
		                                   "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", mKeyStore, "-storepass", "secret").inheritIO().start().waitFor());

		// before anything uses Kerberos; Kerby writes the file on init
		System.setProperty("java.security.krb5.conf", mDir.resolve("krb5.conf").toString());
		// The KDC works in the temp directory over TCP only; every principal used here goes into
		// one keytab read by both the server and the client logins.
		mKdc = new SimpleKdcServer();
		mKdc.setWorkDir(mDir.toFile());
		mKdc.setAllowUdp(false);
		mKdc.init();
		mKdc.start();
		mKdc.createAndExportPrincipals(mDir.resolve("krb5.keytab").toFile(), "HTTP/127.0.0.1", "ann", "boss", "eve");

		// A second free port for the TLS listener, next to the plain one that TestServer picks.
		try (ServerSocket aSocket = new ServerSocket(0)) {
			mSslPort = aSocket.getLocalPort();
		}
		// the service principal defaults to HTTP/<server.host>
		mServer = TestServer.start("ssl.enabled=true", "server.port.ssl=" + mSslPort, "javax.net.ssl.keyStore=" + mKeyStore, "javax.net.ssl.keyStorePassword=secret",
		                           "krb5.keytab=" + mDir.resolve("krb5.keytab"), "krb5.admin.principal=boss@EXAMPLE.COM", "krb5.user.translation.regex=(.*)@EXAMPLE.COM:$1");
		// Gives one user principal a matching server user; the principal left without one is
		// expected to get 401.
		assertEquals(201, mServer.send("POST", "/admin/users", "application/json", "{\"username\":\"ann\",\"password\":[\"p\",\"w\"]}").statusCode());
	}

	@AfterAll
	static void stop() throws Exception {
		mServer.close();
		mKdc.stop();
	}

	@Test
	void tlsOnTheSslPort() throws Exception {
		// The key store doubles as the client's trust store, so the self-signed certificate is
		// accepted while no client key is sent.
		final HttpClient aClient = HttpClient.newBuilder().sslContext(SSLContextFactory.createSSLContext(null, null, null, null, mKeyStore, SECRET)).build();
		final String aUri = "https://127.0.0.1:" + mSslPort;
		assertEquals(200, send(aClient, HttpRequest.newBuilder(URI.create(aUri + "/admin/healthcheck"))).statusCode());
		final HttpResponse<String> aDatabases = send(aClient, HttpRequest.newBuilder(URI.create(aUri + "/admin/databases")).header("Authorization", ADMIN));
		assertEquals(200, aDatabases.statusCode());
		assertTrue(aDatabases.body().contains("databases"));
		// Over TLS the same rules hold: the health check is open and the database list needs
		// credentials.
		assertEquals(401, send(aClient, HttpRequest.newBuilder(URI.create(aUri + "/admin/databases"))).statusCode());

		// without ssl.required, the plain port still serves
		assertEquals(200, mServer.get("/admin/databases").statusCode());
	}

	@Test
	void clientCertificateRequiredAndBadKeyStore() throws Exception {
		// Here TLS is on the main port itself and clients are checked against a trust store that
		// is the same key store.
		final TestServer aServer = TestServer.start("ssl.cert.required=true", "javax.net.ssl.keyStore=" + mKeyStore, "javax.net.ssl.keyStorePassword=secret",
		                                            "javax.net.ssl.trustStore=" + mKeyStore, "javax.net.ssl.trustStorePassword=secret");
		final String aUri = "https://127.0.0.1:" + aServer.mPort;
		// TLS on the port itself, and no plain listener
		assertThrows(IOException.class, () -> aServer.get("/admin/healthcheck"));
		final HttpClient aNoCert = HttpClient.newBuilder().sslContext(SSLContextFactory.createSSLContext(null, null, null, null, mKeyStore, SECRET)).build();
		// Without a client certificate the handshake fails, which surfaces as an IOException.
		assertThrows(IOException.class, () -> send(aNoCert, HttpRequest.newBuilder(URI.create(aUri + "/admin/healthcheck"))));

		// The same store serves as client key and trust store, so the client presents a
		// certificate the server trusts.
		final SSLContext aCert = SSLContextFactory.createSSLContext(null, mKeyStore, SECRET, null, mKeyStore, SECRET);
		final HttpClient aClient = HttpClient.newBuilder().sslContext(aCert).build();
		assertEquals(200, send(aClient, HttpRequest.newBuilder(URI.create(aUri + "/admin/databases")).header("Authorization", ADMIN)).statusCode());
		// Shuts this extra server down over TLS, since TestServer.close would use the plain HTTP
		// URL.
		assertEquals(200, send(aClient, HttpRequest.newBuilder(URI.create(aUri + "/admin/shutdown")).header("Authorization", ADMIN).POST(HttpRequest.BodyPublishers.noBody())).statusCode());

		// a key store that cannot be opened fails the start
		assertThrows(ServerException.class, () -> TestServer.start("ssl.enabled=true", "javax.net.ssl.keyStore=" + mKeyStore, "javax.net.ssl.keyStorePassword=wrong"));
	}

	@Test
	void kerberosLogins() throws Exception {
		// ann@EXAMPLE.COM becomes the server user ann, who may list databases but not users
		assertEquals(200, negotiate("ann", "/admin/databases").statusCode());
		assertEquals(403, negotiate("ann", "/admin/users").statusCode());
		// krb5.admin.principal logs in as admin
		assertEquals(200, negotiate("boss", "/admin/users").statusCode());
		// a ticket of no server user, and no ticket at all
		assertEquals(401, negotiate("eve", "/admin/databases").statusCode());
		final HttpResponse<String> aNone = mServer.send(mServer.request("/admin/databases", null, null));
		assertEquals(401, aNone.statusCode());
		assertTrue(aNone.headers().allValues("WWW-Authenticate").contains("Negotiate"));
	}

	private static HttpResponse<String> send(final HttpClient theClient, final HttpRequest.Builder theRequest) throws Exception {
		return theClient.send(theRequest.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A request with a SPNEGO token of theUser, logged in to the KDC from the keytab
	 */
	private static HttpResponse<String> negotiate(final String theUser, final String thePath) throws Exception {
		// Login options that take the principal's key from the shared keytab without prompting.
		final Map<String, String> aOptions = Map.of("principal", theUser, "useKeyTab", "true", "keyTab", mDir.resolve("krb5.keytab").toString(), "doNotPrompt", "true");
		// An inline JAAS configuration returning one required entry for any name, so no login
		// config file is needed.
		final LoginContext aLogin = new LoginContext("client", new Subject(), null, new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(final String theName) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, aOptions) };
			}
		});
		aLogin.login();
		// The token is made inside the logged-in subject so GSS can find its Kerberos credentials;
		// initSecContext with empty input gives the first token, the only one sent.
		final byte[] aToken = Subject.doAs(aLogin.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
			final GSSManager aManager = GSSManager.getInstance();
			// The target is the service principal exported for the server, in the KDC's realm.
			return aManager.createContext(aManager.createName("HTTP/127.0.0.1@EXAMPLE.COM", new Oid("1.2.840.113554.1.2.2.1")), new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME)
			               .initSecContext(new byte[0], 0, 0);
		});
		// a new connection each time: Undertow keeps a negotiated login for the connection
		return send(HttpClient.newHttpClient(), mServer.request(thePath, null, null).header("Authorization", "Negotiate " + Base64.getEncoder().encodeToString(aToken)));
	}
}
