/*
 * Runs the RoutingResult that an earlier step attached under UndertowServer.ROUTE_KEY, so that
 * attachment must be present before this handler is reached.
 */
package com.drasator.http.server.undertow;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

public final class RoutingHttpHandler implements HttpHandler {
    @Override
    public void handleRequest(final HttpServerExchange theRequest) throws Exception {
        final Router.RoutingResult aRoutingResult = theRequest.getAttachment(UndertowServer.ROUTE_KEY);
        aRoutingResult.handleRequest(theRequest);
    }
}
