/*
 * Declares the protocol-neutral server settings as typed Option constants. Reading one from an
 * Options set that lacks it yields the default given here. The boolean settings default to false,
 * except CORS, which is on. The key-store, trust-store and Kerberos name settings have no default,
 * so they read as null when unset, while the thread pools default to 16 user and 4 admin threads.
 */
package com.selrobex.common.protocols.server;

import java.util.List;

import com.google.common.collect.ImmutableList;
import com.selrobex.common.base.Option;

/**
 * <p>The options common to every server, whatever its protocol. Each server maps them onto its own.</p>
 */
public final class ServerOptions {
	public static final Option<Boolean> SECURITY_DISABLED = Option.create("security.disabled", false);

	public static final Option<Boolean> SECURITY_DISABLE_PASSWORD = Option.create("security.disable.password", false);

	public static final Option<Boolean> SSL_ENABLED = Option.create("ssl.enabled", false);

	public static final Option<Boolean> SSL_REQUIRED = Option.create("ssl.required", false);

	public static final Option<Boolean> SSL_CERT_REQUIRED = Option.create("ssl.cert.required", false);

	public static final Option<Boolean> CORS_ENABLED = Option.create("cors.enabled", true);

	public static final Option<List<String>> CORS_ALLOWED_ORIGINS = Option.create("cors.allowed.origins", ImmutableList.of());

	/**
	 * These names match the JVM's standard javax.net.ssl system properties. Left unset, the store
	 * and type read as null, which SSLContextFactory.createSSLContext treats as the JVM defaults.
	 */
	public static final Option<String> KEY_STORE = Option.create("javax.net.ssl.keyStore");

	/**
	 * Passwords are char arrays, the form that KeyStore.load and
	 * SSLContextFactory.createSSLContext take.
	 */
	public static final Option<char[]> KEY_STORE_PASSWD = Option.create("javax.net.ssl.keyStorePassword");

	public static final Option<String> KEY_STORE_TYPE = Option.create("javax.net.ssl.keyStoreType");

	public static final Option<String> TRUST_STORE = Option.create("javax.net.ssl.trustStore");

	public static final Option<char[]> TRUST_STORE_PASSWD = Option.create("javax.net.ssl.trustStorePassword");

	public static final Option<String> TRUST_STORE_TYPE = Option.create("javax.net.ssl.trustStoreType");

	public static final Option<Boolean> KRB5_DEBUG_MODE = Option.create("krb5.debug", false);

	public static final Option<String> KRB5_PRINCIPAL_NAME = Option.create("krb5.principal");

	public static final Option<String> KRB5_KEYTAB = Option.create("krb5.keytab");

	public static final Option<String> KRB5_USERNAME_TRANSLATION = Option.create("krb5.user.translation.regex");

	public static final Option<String> KRB5_ADMIN_PRINCIPAL = Option.create("krb5.admin.principal");

	/**
	 * The threads that serve user requests
	 */
	public static final Option<Integer> USER_THREAD_POOL_SIZE = Option.create("server.threads.user", 16);

	/**
	 * The threads that serve administrative requests
	 */
	public static final Option<Integer> ADMIN_THREAD_POOL_SIZE = Option.create("server.threads.admin", 4);

	private ServerOptions() {
	}
}
