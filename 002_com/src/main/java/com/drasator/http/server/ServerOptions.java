package com.drasator.http.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.collect.ImmutableList;
import com.drasator.http.HTTPProtocol;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * <p> options for the http server
 */
public final class ServerOptions {


	/**
	 * The port number where to expose a normal http server
	 */
	public static final Option<Integer> PORT = Option.create("server.port", HTTPProtocol.DEFAULT_PORT);
	/**
     * The host name where to expose the http server
     */
	public static final Option<String> HOST = Option.create("server.host", "0.0.0.0");

	/**
	 * Whether security is disabled for the server
     */
	public static final Option<Boolean> SECURITY_DISABLED = Option.create("security.disabled", false);

	/**
	 * If the server should not ask for passwords
     */
	public static final Option<Boolean> SECURITY_DISABLE_PASSWORD = Option.create("security.disable.password", false);

	/**
	 * Flag that indicates if HTTP2 should be enabled for this server. Defaults to false.
	 */
	public static final Option<Boolean> HTTP2 = Option.create("server.http2.enabled", false);

	/**
	 * Whether secure (https) connections are enabled
	 */
	public static final Option<Boolean> SSL_ENABLED = Option.create("ssl.enabled", false);
	/**
	 * Whether secure (https) connections are required
	 */
	public static final Option<Boolean> SSL_REQUIRED = Option.create("ssl.required", false);

	/**
	 * The port where HTTPS should be made available, defaults to be enabled on one port higher than {@link ServerOptions#PORT}, unless SSL is required,
	 * in which case our port is the same.
	 */
	public static final Option<Integer> SSL_PORT   = Option.create("server.port.ssl", null);

	/**
	 * Indicates whether we should force the requirement of a client certificate for construct SSL connections to the server
	 */
	public static final Option<Boolean> SSL_CERT_REQUIRED = Option.create("ssl.cert.required", false);

	/**
	 * The location of the file containing the keystore used for secure connections
	 * @see javax.net.ssl.SSLSocket
	 */
	public static final Option<String> KEY_STORE        = Option.create("javax.net.ssl.keyStore", System.getProperty("javax.net.ssl.keyStore", null));
	/**
	 * The password to use for the keystore used for secure connections
	 * @see javax.net.ssl.SSLSocket
	 */
	public static final Option<char[]> KEY_STORE_PASSWD = Option.create("javax.net.ssl.keyStorePassword", System.getProperties().getProperty("javax.net.ssl.keyStorePassword", "").toCharArray());
	/**
	 * The type of keystore
	 * @see javax.net.ssl.SSLSocket
	 * @see java.security.KeyStore#getInstance(String)
	 */
	public static final Option<String> KEY_STORE_TYPE   = Option.create("javax.net.ssl.keyStoreType", System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));

	/**
	 * The location of the file containing the truststore used for secure connections
	 * @see javax.net.ssl.SSLSocket
	 */
	public static final Option<String> TRUST_STORE        = Option.create("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", null));
	/**
	 * The password to use for the truststore used for secure connections
	 * @see javax.net.ssl.SSLSocket
	 */
	public static final Option<char[]> TRUST_STORE_PASSWD = Option.create("javax.net.ssl.trustStorePassword", System.getProperties().getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());
	/**
	 * The type of truststore
	 * @see javax.net.ssl.SSLSocket
	 * @see java.security.KeyStore#getInstance(String)
	 */
	public static final Option<String> TRUST_STORE_TYPE   = Option.create("javax.net.ssl.trustStoreType", System.getProperties().getProperty("javax.net.ssl.trustStoreType", "JKS"));

	/**
	 * A list of allowed origins for CORS headers
	 */
	public static final Option<List<String>> CORS_ALLOWED_ORIGINS = Option.create("cors.allowed.origins", ImmutableList.of());
	/**
	 * Whether CORS support is enabled
	 */
	public static final Option<Boolean> CORS_ENABLED   = Option.create("cors.enabled", true);

	/**
	 * The default is 1024.
	 */
	public static final Option<Integer> MAX_REQUEST_PARAMETERS = Option.create("http.max.request.parameters", 1024);

	/**
	 * Path to web root directory for serving the webconsole
	 */
	public static final Option<Path> WEB_ROOT   = Option.create("web.root", null);

	/**
	 * All Kerberos options default to null, except KRB5_DEBUG_MODE (false) and
	 * KRB5_USERNAME_TRANSLATION.
	 */
	public static final Option<String>  KRB5_KEYTAB = Option.create("krb5.keytab", null);
	public static final Option<String>  KRB5_PRINCIPAL_NAME = Option.create("krb5.principal", null);
	public static final Option<Boolean> KRB5_DEBUG_MODE = Option.create("krb5.debug", false);
	public static final Option<String>  KRB5_USERNAME_TRANSLATION = Option.create("krb5.user.translation.regex", "/:-");
	public static final Option<String>  KRB5_ADMIN_PRINCIPAL = Option.create("krb5.admin.principal", null);

	/**
	 * Throwing here also blocks instantiation through reflection.
	 */
	private ServerOptions() {
		throw new AssertionError();
	}

	/**
	 * Extract the host where to expose the http server from the provided options
	 */
	public static String host(final Options theOptions) {
		return theOptions.get(HOST);
	}

    /**
     * Extract the port where to expose the http server from the provided options
     */
	public static int port(final Options theOptions) {
		// PORT's default of 5820 matches HTTPProtocol.DEFAULT_PORT. The int return unboxes, so a
		// null value throws NullPointerException.
		return theOptions.get(PORT);
	}

    /**
     * Extract the https port where to expose the http server from the provided options
     * @param theOptions a set of options
     * @return port where the http server shall expose the https connections
     */
	public static int sslPort(Options theOptions) {
		final int aPort = theOptions.get(PORT);

		// An explicit SSL_PORT always wins. Otherwise, with PORT 5820 the result is 5821, or 5820
		// when SSL is required. The derived value is not range checked.
		return Optional.ofNullable(theOptions.get(SSL_PORT)).orElse(aPort + (sslRequired(theOptions) ? 0 : 1));
	}

	public static boolean securityDisabled(Options theOptions) {
		// The cast unboxes, so a null value throws NullPointerException.
		return (boolean) theOptions.get(SECURITY_DISABLED);
	}

	/**
	 * Whenever the HTTP engine shall handle secure connections for the current admin instance
	 * @param theOptions a set of options
	 * @return true if clients can configure connections to a secured endpoint, else false
	 */
	public static boolean sslEnabled(Options theOptions) {
		// Any one of these four flags is enough. Enabling HTTP2 alone makes this true.
		return theOptions.is(HTTP2)
			|| theOptions.is(SSL_ENABLED)
			|| theOptions.is(SSL_REQUIRED)
			|| theOptions.is(SSL_CERT_REQUIRED);
	}

	/**
	 * Default Option for secure connections (http through secure port) without client cert requirement
	 */
	public static Options secure() {
		// Because SSL_REQUIRED is set, sslPort falls back to PORT itself rather than PORT + 1.
		return Options.create().set(SSL_ENABLED, true).set(SSL_REQUIRED, true);
	}

	/**
	 * Default Options for client authenticated SSL connections
	 */
	public static Options secureRequireCert() {
		return secure().set(SSL_CERT_REQUIRED, true);
	}

	/**
	 * Whenever the HTTP engine is enforcing secure connections for the current Admin Instance
	 * @return true if secure connections are required, else false
	 */
	public static boolean sslRequired(Options theOptions) {
		// SSL_CERT_REQUIRED implies required SSL even when SSL_REQUIRED is false.
		return theOptions.is(SSL_REQUIRED) || theOptions.is(SSL_CERT_REQUIRED);
	}
}
