/*
 * Maps a request path to candidate routes; each RouteSelection pairs a Route with a map of matched
 * strings, which toString prints after the route as "route x map".
 */
package com.drasator.http.server.undertow;

import java.util.Map;

import javax.annotation.Nonnull;

public interface RouteSelector {

	@Nonnull
	Iterable<RouteSelection> select(@Nonnull String thePath);

	public final class RouteSelection {

		private final Map<String, String> mMatches;

		private Route mRoute;

		public RouteSelection(Route theRoute, Map<String, String> theMatches) {
			mRoute = theRoute;
			mMatches = theMatches;
		}

		@Nonnull
		Map<String, String> matches() { return mMatches; }

		@Nonnull
		Route route() {
			return mRoute;
		}

		@Override
		public String toString() {
			return mRoute.toString() + " x " + mMatches;
		}
	}
}
