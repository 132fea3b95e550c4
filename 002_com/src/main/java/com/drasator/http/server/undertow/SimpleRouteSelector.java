/*
 * Selects routes by testing the request path against each route's path pattern in turn, keeping
 * registration order and each match's variable values.
 */
package com.drasator.http.server.undertow;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

import javax.annotation.Nonnull;

public final class SimpleRouteSelector implements RouteSelector {
    private final Iterable<Route> mRoutes;

    public SimpleRouteSelector(final Iterable<Route> theRoutes) {
        mRoutes = ImmutableList.copyOf(theRoutes);
    }

    @Nonnull
    public Iterable<RouteSelection> select(@Nonnull String thePath) {
        final ImmutableList.Builder<RouteSelection> aBuilder = ImmutableList.builder();

        for (final Route aRoute : mRoutes) {
            // A route is kept only if its path matches, and only then is match called to extract
            // the variables.
            Optional.of(thePath).filter(aRoute.path()::matches).map(aRoute.path()::match).ifPresent(theMatch -> {
                aBuilder.add(new RouteSelection(aRoute, theMatch));
            });
        }

        return aBuilder.build();
    }
}
