/*
 * Base class for HTTP services that reach the kernel through a provider. It is built either from a
 * server context, which must carry a kernel provider, or from a provider directly. Subclasses open
 * database connections from request parameters. The two-argument openConnection first copies a
 * form-encoded body into the exchange's query parameters, so that the "db" and transaction
 * parameters read afterwards can come from either the URL or the body. It then delegates to the
 * three-argument form with the reasoning flag taken from the request. parseQuery passes the
 * exchange, the current kernel and the connection on to ProtocolUtils.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.query.Query;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.QueryParameterUtils;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.ws.rs.core.MediaType;

public abstract class KernelHttpService implements HttpService, HTTPProtocol {

	/**
	 * Context keys for the kernel provider and the injector; only KEY_KERNEL is read in this
	 * class, by the context constructor.
	 */
	public static final Option<Provider<Kernel>> KEY_KERNEL = Option.create("server.context.kernel");
	public static final Option<Injector> KEY_INJECTOR = Option.create("server.context.injector");

	protected final Provider<Kernel> mKernel;

	public KernelHttpService(HttpServiceLoader.ServerContext theContext) {
		// A context without a kernel provider fails construction with IllegalArgumentException
		// instead of leaving mKernel null.
		this(theContext.get(KEY_KERNEL).orElseThrow(() -> new IllegalArgumentException("Kernel is required")));
	}

	public KernelHttpService(Provider<Kernel> theKernel) {
		mKernel = theKernel;
	}

	@Override
	public String toString() {
		return name();
	}

	/**
	 * Goes through the provider on every call rather than holding one kernel instance.
	 */
	protected Kernel kernel() {
		return mKernel.get();
	}

	protected DatabaseConnection openConnection(HttpServerExchange theExchange, boolean theMustHaveReadAccess) {

		// A missing Content-Type header yields null, which skips the form merge below and leaves
		// the query parameters as they came in the URL.
		MediaType aMediaType = HttpServerExchanges.Requests.header(theExchange, Headers.CONTENT_TYPE_STRING)
		                               .map(MediaType::valueOf)
		                               .orElse(null);
		// form-encoded bodies are merged into the query parameters
		if(aMediaType != null && aMediaType.isCompatible(MediaType.APPLICATION_FORM_URLENCODED_TYPE)) {
			// The body is read as one string and decoded with the exchange's query-parameter
			// encoding.
			String aPostBody = HttpServerExchanges.Requests.toString(theExchange);
			// parseQueryString maps each name to all of its values, and the flatMap emits one
			// entry per value so repeats survive; for example, a body of "a=1&a=2" adds "a" twice,
			// alongside any "a" already in the URL.
			QueryParameterUtils.parseQueryString(aPostBody, QueryParameterUtils.getQueryParamEncoding(theExchange)).entrySet().stream().flatMap(theEntry -> {
				Stream.Builder<Map.Entry<String, String>> aBuilder = Stream.builder();
				theEntry.getValue().forEach(theValue -> aBuilder.add(new AbstractMap.SimpleEntry<>(theEntry.getKey(), theValue)));
				return aBuilder.build();
			}).forEach(theEntry -> theExchange.addQueryParam(theEntry.getKey(), theEntry.getValue()));
		}

		// The reasoning flag is resolved only after the merge, so it can also come from a form
		// body.
		return openConnection(theExchange, theMustHaveReadAccess, ProtocolUtils.reasoning(theExchange));
	}

	protected DatabaseConnection openConnection(HttpServerExchange theExchange, boolean theMustHaveReadAccess, boolean theReasoning) {
		// "db" must be present or requiredParameter rejects the request; the transaction id,
		// reasoning flag and read-access requirement are passed through to the kernel unchanged.
		return mKernel.get().getConnection(ProtocolUtils.requiredParameter(theExchange, "db"),
		                                   ProtocolUtils.txid(theExchange),
		                                   theReasoning,
		                                   theMustHaveReadAccess);
	}

	protected <Q extends Query<T>, T> Optional<Q> parseQuery(HttpServerExchange theExchange, DatabaseConnection theConn) {
		return ProtocolUtils.parseQuery(theExchange, mKernel.get(), theConn);
	}
}
