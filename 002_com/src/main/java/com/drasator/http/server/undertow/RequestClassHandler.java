/*
 * Chooses which executor runs a request when it is dispatched, based on the request's priority. It
 * reads the routing result that FindRouteHandler attached. Only when that result has status 200
 * does it take the highest priority among the route's own and the priorities returned by each
 * classifier loaded through ServiceLoaders. ADMIN selects the admin executor and anything else the
 * user executor, and in every case the exchange is then passed to the next handler.
 */
package com.drasator.http.server.undertow;

import com.selrobex.common.base.Streams;
import com.selrobex.common.util.ServiceLoaders;
import com.google.common.base.Throwables;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.StatusCodes;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestClassHandler
		implements HttpHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(RequestClassHandler.class);

	/**
	 * Built once when the class is initialised; if a classifier cannot be instantiated, the
	 * exception propagates and class initialisation fails.
	 */
	private static final List<RequestPriorityClassifier> REQUEST_PRIORITY_CLASSIFIERS =
			ServiceLoaders.classesOf(RequestPriorityClassifier.class).stream()
			                                          .map(c -> {
				                                           try {
					                                           return c.newInstance();
				                                           }
				                                           catch (Exception ex) {
					                                           throw Throwables.propagate(ex);
				                                           }
			                                           }).collect(Collectors.toList());

	private final HttpHandler mNext;

	private final Executor mAdminExecutor;

	private final Executor mUserExecutor;

	public RequestClassHandler(HttpHandler theNext, Executor theAdminExecutor, Executor theUserExecutor) {
		mNext = theNext;
		mAdminExecutor = theAdminExecutor;
		mUserExecutor = theUserExecutor;
	}

	@Override
	public void handleRequest(HttpServerExchange theRequest) throws Exception {
		// The routing result must already be attached by FindRouteHandler; this handler requires
		// it to be present.
		Router.RoutingResult aRoutingResult = theRequest.getAttachment(UndertowServer.ROUTE_KEY);

		// For a routing result other than 200 the Optional is empty and the dispatch executor is
		// left as it was. Priorities compare by declaration order, so a USER route plus one
		// classifier returning ADMIN gives ADMIN.
		Optional.ofNullable(aRoutingResult.code() == StatusCodes.OK ? aRoutingResult.route().priority() : null)
		        .flatMap(basePriority -> Streams.concat(REQUEST_PRIORITY_CLASSIFIERS.stream()
		                                                                            .map(c -> c.apply(theRequest)),
		                                                Stream.of(basePriority))
		                                        .max(Comparator.naturalOrder()))
		        .ifPresent(priority -> {
			        switch (priority) {
				        case ADMIN: {
					        if (LOGGER.isDebugEnabled()) {
						        LOGGER.trace("Received request {}.  Routing to admin.", theRequest.getRequestPath());
					        }

					        theRequest.setDispatchExecutor(mAdminExecutor);

					        break;
				        }
				        // USER and any other value both go to the user executor.
				        case USER:
				        default: {
					        if (LOGGER.isDebugEnabled()) {
						        LOGGER.trace("Received request {}.  Routing to user.", theRequest.getRequestPath());
					        }

					        theRequest.setDispatchExecutor(mUserExecutor);

					        break;
				        }
			        }
		        });

		mNext.handleRequest(theRequest);
	}
}
