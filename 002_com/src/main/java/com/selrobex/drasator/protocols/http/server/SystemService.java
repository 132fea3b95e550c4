/*
 * Server-wide admin endpoints: shutdown, a health check, and metrics status routes. routes()
 * merges the routes built from this class's JAX-RS annotations with those of a StatusService
 * mounted at admin/status over the kernel's metrics.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.drasator.common.metrics.Metrics;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.Route;
import com.drasator.http.server.undertow.jaxrs.ExtractRoutes;
import com.drasator.http.server.undertow.jaxrs.Insecure;
import com.drasator.http.server.undertow.jaxrs.Priority;

import io.undertow.server.HttpServerExchange;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

/**
 * API that deals with the entire Drasator server.
 *
 */
@Path("admin")
public final class SystemService implements HttpService, HTTPProtocol {

    /**
     * Resolved on each request, so the kernel in use at call time is the one shut down or checked.
     */
    private final Provider<Kernel> mKernel;
    /**
     * Supplied by the server context; run before the kernel shuts down.
     */
    private final Runnable mShutdownHook;

    @Inject
    SystemService(Provider<Kernel> theKernelProvider,
                  @Assisted Runnable theShutdownHook) {
        mKernel = theKernelProvider;
        mShutdownHook = theShutdownHook;
    }

    @Nonnull
    @Override
    public Iterable<Route> routes(@Nonnull HttpPath thePath) {
        // The first filter keeps a metric unless the request has databases=false
        // (case-insensitive) and the metric is a database metric; for example databases=FALSE
        // drops database metrics, while databases=no keeps them because only false matches.
        return Iterables.concat(ExtractRoutes.process(this, thePath),
                                new StatusService(mKernel.get().metrics(),
                                                  // don't include database metrics if they set databases=false
                                             (theExchange, theName, theMetric) -> !HttpServerExchanges.Requests.parameter(theExchange, "databases")
                                                                                           .orElse("true")
                                                                                           .equalsIgnoreCase(Boolean.FALSE.toString())
                                                                                   || !Metrics.Naming.isDatabaseMetric(theName),
                                                  // show all
                                             ex -> true).routes(thePath.segment("admin").segment("status")));
    }

    @Nonnull
    @Override
    public String name() {
        return "System";
    }

    @POST
    @Path("shutdown")
    public void shutdown(HttpServerExchange theExchange) {
        // The hook runs first; the finally block still sends 200 and ends the exchange if kernel
        // shutdown throws, and the exception then propagates.
        mShutdownHook.run();
        try {
            mKernel.get().shutdown();
        }
        finally {
            theExchange.setStatusCode(200).endExchange();
        }
    }
    
    // A healthcheck should be accessible by non-admin users too.

    @GET
    @HEAD
    @Insecure
    @Path("healthcheck")
    @Priority(RequestPriority.ADMIN)
    public void healthCheck(HttpServerExchange theExchange) {
        // The answer is only a status, 200 when healthy and 503 otherwise, with no body, so it
        // works the same for GET and HEAD.
        if (mKernel.get().isHealthy()) {
            theExchange.setStatusCode(200).endExchange();
        }
        else {
            theExchange.setStatusCode(503).endExchange();
        }
    }
}
