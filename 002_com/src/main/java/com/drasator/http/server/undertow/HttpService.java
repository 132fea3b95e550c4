package com.drasator.http.server.undertow;

import com.drasator.http.server.undertow.jaxrs.ExtractRoutes;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * <p>A {@link HttpService} represents a collection of HTTP routes and the code that processes them.</p>
 */
public interface HttpService {

	@Nonnull
	String name();

	@Nonnull
	default Iterable<Route> routes(@Nonnull HttpPath thePath) {
		return ExtractRoutes.process(this, thePath);
	}

	/**
	 * Returned as a Supplier so it suits Optional.orElseThrow, producing a 400 through
	 * ErrorHandling.
	 */
	static Supplier<RequiredParameterMissing> missingParameter(String theParam) {
		return () -> RequiredParameterMissing.create(theParam);
	}
}
