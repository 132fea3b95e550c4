/*
 * Builds Undertow-backed HTTP servers for the common ServerFactory contract. createServer
 * translates the caller's options into the HTTP server's own option keys, configures an
 * UndertowServer builder with host, port, security manager, metrics and an optional SSL port, and
 * wraps the result in UndertowHttpServer. The kernel is resolved once during creation and again
 * when the server starts, at which point it receives the translated options.
 */
package com.selrobex.drasator.protocols.http.server;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.drasator.Kernel;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.http.server.ServerOptions;
import com.drasator.http.server.undertow.UndertowServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class UndertowServerFactory implements ServerFactory {
	private final DrasatorHttpServiceLoader mServiceLoader;
	private final Provider<Kernel> mKernel;
	private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

	@Inject
	@VisibleForTesting
	public UndertowServerFactory(final Provider<Kernel> theKernel,
	                             final org.apache.shiro.mgt.SecurityManager theSecurityManager,
	                             final DrasatorHttpServiceLoader theServiceLoader) {
		mKernel = theKernel;
		mServiceLoader = theServiceLoader;
		mSecurityManager = theSecurityManager;
	}

	@Override
	public Server createServer(final SocketAddress theAddress, final Options theOptions) {
		// No metrics registry is supplied here; null is passed on to the builder's metrics setter.
		return createServer(theAddress, theOptions, null);
	}

	@Override
	public Server createServer(final SocketAddress theAddress, final Options theOptions, MetricRegistry theMetrics) {
		// Only InetSocketAddress is accepted because host and port are read from it; any other
		// type, or null, fails with IllegalArgumentException.
		Preconditions.checkArgument(theAddress instanceof InetSocketAddress);
		final Options aOptions = mapOptions(theOptions);

		// obtain the kernel eagerly, before the server is started
		mKernel.get();

		// setAll applies the translated options before host and port are set from the address; the
		// onStart callback runs when the server starts and hands the translated options to the
		// kernel.
		UndertowServer.UndertowServerBuilder aBuilder = UndertowServer.builder(mServiceLoader).setAll(aOptions)
				                                                         .host(((InetSocketAddress) theAddress).getHostString())
				                                                         .port(((InetSocketAddress) theAddress).getPort())
				                                                         .security(mSecurityManager)
				                                                         .metrics(theMetrics)
				                                                         .onStart(() -> mKernel.get().setServerOptions(aOptions));

		// The SSL port is configured only when the caller's original options contain it.
		if (theOptions.contains(ServerOptions.SSL_PORT)) {
			aBuilder.sslPort(theOptions.get(ServerOptions.SSL_PORT));
		}

		// The wrapper keeps the address exactly as passed, so address() returns the caller's
		// object.
		return new UndertowHttpServer(aBuilder.build(), theAddress);
	}

	/**
	 * Copies every option into a new Options, renaming each common server option key to the HTTP
	 * server key of the same name and the option named http.max.request.parameters to
	 * MAX_REQUEST_PARAMETERS; values are copied unchanged. For example, a common SSL_ENABLED set
	 * to true comes out as the HTTP SSL_ENABLED set to true.
	 */
	private Options mapOptions(final Options theOptions) {
		final Options aOpts = Options.create();
		// Each option is matched by equals against the chain in order, so exactly one branch
		// handles it.
		for (Option aOpt : theOptions) {
			if (com.selrobex.common.protocols.server.ServerOptions.SECURITY_DISABLED.equals(aOpt)) {
				aOpts.set(ServerOptions.SECURITY_DISABLED, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.CORS_ALLOWED_ORIGINS.equals(aOpt)) {
				aOpts.set(ServerOptions.CORS_ALLOWED_ORIGINS, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.CORS_ENABLED.equals(aOpt)) {
				aOpts.set(ServerOptions.CORS_ENABLED, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KEY_STORE.equals(aOpt)) {
				aOpts.set(ServerOptions.KEY_STORE, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KEY_STORE_PASSWD.equals(aOpt)) {
				aOpts.set(ServerOptions.KEY_STORE_PASSWD, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KEY_STORE_TYPE.equals(aOpt)) {
				aOpts.set(ServerOptions.KEY_STORE_TYPE, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.SSL_CERT_REQUIRED.equals(aOpt)) {
				aOpts.set(ServerOptions.SSL_CERT_REQUIRED, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.SSL_ENABLED.equals(aOpt)) {
				aOpts.set(ServerOptions.SSL_ENABLED, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.SSL_REQUIRED.equals(aOpt)) {
				aOpts.set(ServerOptions.SSL_REQUIRED, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.TRUST_STORE.equals(aOpt)) {
				aOpts.set(ServerOptions.TRUST_STORE, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.TRUST_STORE_PASSWD.equals(aOpt)) {
				aOpts.set(ServerOptions.TRUST_STORE_PASSWD, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.TRUST_STORE_TYPE.equals(aOpt)) {
				aOpts.set(ServerOptions.TRUST_STORE_TYPE, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KRB5_DEBUG_MODE.equals(aOpt)) {
				aOpts.set(ServerOptions.KRB5_DEBUG_MODE, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KRB5_PRINCIPAL_NAME.equals(aOpt)) {
				aOpts.set(ServerOptions.KRB5_PRINCIPAL_NAME, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KRB5_KEYTAB.equals(aOpt)) {
				aOpts.set(ServerOptions.KRB5_KEYTAB, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KRB5_USERNAME_TRANSLATION.equals(aOpt)) {
				aOpts.set(ServerOptions.KRB5_USERNAME_TRANSLATION, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KRB5_ADMIN_PRINCIPAL.equals(aOpt)) {
				aOpts.set(ServerOptions.KRB5_ADMIN_PRINCIPAL, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.SECURITY_DISABLE_PASSWORD.equals(aOpt)) {
				aOpts.set(ServerOptions.SECURITY_DISABLE_PASSWORD, theOptions.get(aOpt));
			}
			else if (Option.create("http.max.request.parameters").equals(aOpt)) {
				aOpts.set(ServerOptions.MAX_REQUEST_PARAMETERS, theOptions.get(aOpt));
			}
			else {
				// Unrecognised options pass through under their own key, so HTTP-side keys
				// supplied directly by the caller survive.
				aOpts.set(aOpt, theOptions.get(aOpt));
			}
		}
		return aOpts;
	}
}
