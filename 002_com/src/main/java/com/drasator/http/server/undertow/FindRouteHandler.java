/*
 * Resolves the request's route with the Router, stores the result under UndertowServer.ROUTE_KEY
 * and then passes the exchange on; RequestClassHandler reads that attachment, so this handler must
 * run before it.
 */
package com.drasator.http.server.undertow;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

public final class FindRouteHandler
		implements HttpHandler {
	private final Router mRouter;

	private final HttpHandler mNext;

	public FindRouteHandler(Router theRouter, HttpHandler theNext) {
		mRouter = theRouter;
		mNext = theNext;
	}

	@Override
	public void handleRequest(HttpServerExchange theRequest) throws Exception {
		Router.RoutingResult aResult = mRouter.routeFor(theRequest);

		theRequest.putAttachment(UndertowServer.ROUTE_KEY, aResult);

		mNext.handleRequest(theRequest);
	}
}
