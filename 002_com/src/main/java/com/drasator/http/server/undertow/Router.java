/*
 * Decides which route should serve an Undertow request and turns that decision into a
 * RoutingResult, which is itself an HttpHandler. routeFor parses the request Content-Type and the
 * acceptable response types, then asks the tree-based selector for every route whose path fits the
 * request URI. It grades each candidate as a PossibleMatch by HTTP method, request type and
 * response type. It keeps the best Ok candidate, or else the most telling failure, copies its path
 * variables into the exchange's query parameters and returns its handler. The Ok handler attaches
 * the negotiated types before running the route, while every other result only writes an error
 * status.
 */
package com.drasator.http.server.undertow;

import com.selrobex.common.base.Streams;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;
import com.drasator.common.jaxrs.WeightedMediaType;
import com.drasator.common.undertow.HttpServerExchanges;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.AttachmentKey;
import io.undertow.util.HeaderValues;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;
import javax.ws.rs.core.MediaType;

/**
 * A router is responsible for mapping routes based on the request to a handler.
 *
 */
@ThreadSafe
public final class Router {
    /**
     * The route selector
     */
    private final RouteSelector mRouteSelector;

    /**
     * Create a router with the given routes
     *
     * @param theRoutes the routes to select from
     */
    public Router(@Nonnull final Iterable<Route> theRoutes) {
        // The route tree is built once here, so every route must be known at construction;
        // afterwards routeFor only reads it through select.
        mRouteSelector = new TreeRouteSelector(theRoutes);
    }

    /**
     * Find a handler for the given input
     *
     * @param theExchange the exchange
     */
    @Nonnull
    public RoutingResult routeFor(@Nonnull final HttpServerExchange theExchange) {
        // Get the request media type
        MediaType aContentType = null;

        // Only the first Content-Type value is parsed. Without the header, aContentType stays null
        // and the consumes check below is skipped for every route.
        final HeaderValues aTypes = theExchange.getRequestHeaders().get(Headers.CONTENT_TYPE);
        if (aTypes != null && !aTypes.isEmpty()) {
            try {
                aContentType = MediaType.valueOf(aTypes.getFirst());
            }
            catch (IllegalArgumentException e) {
                // An unparseable Content-Type ends routing with 400 before any route is looked up,
                // so a bad header never turns into 404 or 405.
                return BadRequest.Instance;
            }
        }

        // An empty aAccepts stands for "the client accepts anything" throughout the negotiation
        // below.
        Iterable<WeightedMediaType> aAccepts;

        // Accepted types already attached to the exchange take precedence over the Accept header
        final Iterable<WeightedMediaType> aAttachment = theExchange.getAttachment(RoutingResult.ACCEPTS_WEIGHTED);
        if (aAttachment != null) {
            aAccepts = aAttachment;
        }
        else {
            final HeaderValues aAcceptValues = theExchange.getRequestHeaders().get(Headers.ACCEPT);

            // The client can send no accepts either in the parameters or in the actual HTTP header
            if (aAcceptValues != null && !aAcceptValues.isEmpty()) {
                // parseAccept gets every Accept header value, not just the first, unlike the
                // Content-Type handling above.
                aAccepts = WeightedMediaType.parseAccept(aAcceptValues);

            }
            else {
                aAccepts = ImmutableList.of();
            }
        }

        // One PossibleMatch is recorded per selected route, in selector order, and that order
        // decides which failure is reported when no route is Ok.
        List<PossibleMatch> aPossibleMatches = Lists.newLinkedList();

        // Failing routes are recorded rather than dropped so that, when none is Ok, the response
        // can say why (405, 415 or 406); 404 results only when the selector returns no route at
        // all.
        for (RouteSelector.RouteSelection aSelection : mRouteSelector.select(theExchange.getRequestURI())) {
            Map<String, String> aMatches = aSelection.matches();
            Route aRoute = aSelection.route();

            // Check HTTP method
            if (!aRoute.allows(theExchange.getRequestMethod())) {
                // The method is checked first, so a route with the wrong method is reported as 405
                // even if its media types would also fail.
                aPossibleMatches.add(PossibleMatch.notAllowed(aRoute, aMatches));
                continue;
            }
            else if (aContentType != null && !aRoute.consumes(aContentType)) {
                // Check Content-Type
                aPossibleMatches.add(PossibleMatch.unsupportedMediaType(aRoute, aMatches));
                continue;
            }

            // The Content-Type of the response
            WeightedMediaType aMatchedType = null;

            // the Content-Types this route can deliver for the match
            Iterable<MediaType> aProduces;

            if (Iterables.isEmpty(aAccepts)) {
                // the client accepts everything
                aProduces = aRoute.produces();
            }
            else {
                // A linked set keeps the deliverable types in the order they are found, which
                // follows the client's accept order, and drops repeats.
                final Set<MediaType> aReturnedSet = Sets.newLinkedHashSet();

                // Create the intersection of acceptable types we could deliver with those the client requested
                for (WeightedMediaType aWeightedType : aAccepts) {
                    for (MediaType aProduceType : aRoute.produces()) {
                        if (!aReturnedSet.contains(aProduceType)
                                && aProduceType.isCompatible(aWeightedType)) {
                            // We've found a match so record the "best" type based
                            // on the weight

                            // TODO - correctly handle the specific/wildcard aspects of accepted types
                            if (aMatchedType == null || aMatchedType.q() < aWeightedType.q()) {
                                aMatchedType = aWeightedType;
                            }

                            // A wildcard accept contributes the route's concrete type, and a
                            // concrete accept contributes itself, rebuilt as a plain MediaType
                            // from its type, subtype and parameters. In the example above the set
                            // ends as [text/plain, application/json].
                            aReturnedSet.add(aWeightedType.isWildcardType() || aWeightedType.isWildcardSubtype()
                                             ? aProduceType
                                             : new MediaType(aWeightedType.getType(),
                                                             aWeightedType.getSubtype(),
                                                             aWeightedType.getParameters()));

                            // TODO Can we break out early?
                        }
                    }
                }

                aProduces = aReturnedSet;
            }

            boolean hasReturnType = !Iterables.isEmpty(aProduces);

            // If the route is configured for no explicit @Produces annotation
            // we can assume it accepts all matching types
            if (!hasReturnType && aRoute.produces().isEmpty()) {
                aProduces = Streams.stream(aAccepts).collect(Collectors.toSet());
                hasReturnType = true;
            }

            // This branch is reached only with a non-empty accept list, because an empty one
            // leaves hasReturnType true above, so the route is recorded as 406.
            if (!hasReturnType) {
                if (!Iterables.isEmpty(aAccepts)) {
                    aPossibleMatches.add(PossibleMatch.notAcceptable(aRoute, aMatches));

                    continue;
                }
            }

            // The weight is the q of the best accepted type, or 1.0 when no type was negotiated
            // (empty Accept, or a route that declares no produced types).
            aPossibleMatches.add(PossibleMatch.ok(aRoute, aMatches, aMatchedType, aProduces, aMatchedType!=null ? aMatchedType.q() : 1.0));
        }

        if (aPossibleMatches.isEmpty()) {
            return NotFound.Instance;
        }
        else {
            // Among Ok candidates the highest weight wins, with ties going to the more specific
            // matched type per getSpecificity. With no Ok candidate, the first 415 or 406 entry
            // beats any 405, and the first entry is used only when every entry is a 405.
            final PossibleMatch aResult = aPossibleMatches.stream()
                                                      .filter(PossibleMatch::isOk)
                                                      .max(Comparator.comparingDouble((PossibleMatch pm) -> pm.mWeight)
                                                                     .thenComparingInt(p -> getSpecificity(p.mContentType)))
                                                      .orElseGet(() -> aPossibleMatches.stream()
                                                                                       .filter(pm -> pm.mMatchType != PossibleMatch.Match.MethodNotAllowed)
                                                                                       .findFirst()
                                                                                       .orElse(aPossibleMatches.get(0)));

            // Path variables of the chosen candidate are added as query parameters even when the
            // result is an error, and this happens before the result handler runs.
            aResult.matches().entrySet().forEach(theEntry -> theExchange.addQueryParam(theEntry.getKey(), theEntry.getValue()));

            return aResult.result();
        }
    }

    private int getSpecificity(final MediaType theMediaType) {
        if (theMediaType == null || theMediaType.isWildcardType()) return 0;
        else if (theMediaType.isWildcardSubtype()) return 1;
        else return 2;
    }

    /**
     * Represents a possible match for purposes of partial routes to keep track of matches for better debugging, etc
     */
    private static class PossibleMatch implements Comparable<PossibleMatch> {
        /**
         * The matched Content-Type of the response
         */
        private final MediaType mContentType;

        /**
         * the Content-Types the route can deliver for the match
         */
        private final Iterable<MediaType> mAccepts;

        /**
         * the route
         */
        private final Route mRoute;

        /**
         * The matched URL parameters
         */
        private Map<String, String> mMatches;

        /**
         * The type of match
         */
        private final Match mMatchType;
        /**
         * This is the ranking weight: the q of the negotiated accept type for Ok entries, and 1.0
         * for failures and for Ok entries with no negotiated type.
         */
        private final double mWeight;

        @Override
        public int compareTo(final PossibleMatch o) {
            // Orders first by match kind in enum declaration order, so Ok sorts lowest, and only
            // then by weight.
            final int aCompareTo = mMatchType.compareTo(o.mMatchType);
            if (aCompareTo == 0) {
                return Doubles.compare(mWeight, o.mWeight);
            }
            else {
                return aCompareTo;
            }
        }

        /**
         * The declaration order of these constants is the order compareTo relies on.
         */
        enum Match {
            Ok,
            MethodNotAllowed,
            UnsupportedMediaType,
            NotAcceptable
        }

        /**
         * Failure entries pass null for the content type and the deliverable types; only ok
         * supplies them.
         */
        PossibleMatch(final Route theRoute,
                      final Map<String, String> theMatches,
                      final Match theMatchType,
                      final MediaType theContentType,
                      final Iterable<MediaType> theAccepts,
                      final double theWeight) {
            mRoute = theRoute;
            mMatches = theMatches;
            mMatchType = theMatchType;
            mContentType = theContentType;
            mAccepts = theAccepts;
            mWeight = theWeight;
        }

        public String toString() {
            return String.format("PossibleMatch(%s)", mMatchType);
        }

        /**
         * Turns the match kind into its handler. Only Ok carries the route and the negotiated
         * types, and MethodNotAllowed carries the route's allowed methods for its response.
         */
        RoutingResult result() {
            switch (mMatchType) {
                case Ok:
                    return new Ok(mRoute, mContentType, mAccepts);
                case MethodNotAllowed:
                    return new MethodNotAllowed(mRoute.methods());
                case UnsupportedMediaType:
                    return UnsupportedMediaType.Instance;
                case NotAcceptable:
                    return NotAcceptable.Instance;
                default:
                    throw new AssertionError();
            }
        }

        Map<String, String> matches() {
            return mMatches;
        }

        boolean isOk() {
            return mMatchType == Match.Ok;
        }

        /**
         * The failure factories all record weight 1.0 and no types, so weight never separates
         * failures; routeFor orders them by kind and position instead.
         */
        static PossibleMatch notAllowed(final Route theRoute, final Map<String, String> theMatches) {
            return new PossibleMatch(theRoute, theMatches, Match.MethodNotAllowed, null, null, 1d);
        }

        static PossibleMatch unsupportedMediaType(final Route theRoute, final Map<String, String> theMatches) {
            return new PossibleMatch(theRoute, theMatches, Match.UnsupportedMediaType, null, null, 1d);
        }

        static PossibleMatch notAcceptable(final Route theRoute, final Map<String, String> theMatches) {
            return new PossibleMatch(theRoute, theMatches, Match.NotAcceptable, null, null, 1d);
        }

        static PossibleMatch ok(final Route theRoute, final Map<String, String> theMatches, final MediaType theContentType, final Iterable<MediaType> theAccepts, final double theWeight) {
            return new PossibleMatch(theRoute, theMatches, Match.Ok, theContentType, theAccepts, theWeight);
        }
    }

    /**
     * This is the handler routeFor returns. code() reports the status it will set, and route()
     * works only for Ok.
     */
    public interface RoutingResult extends HttpHandler {
        /**
         * The HTTP Content-Type the request *is* for the Ok
         */
        AttachmentKey<MediaType> CONTENT_TYPE = AttachmentKey.create(MediaType.class);
        /**
         * The HTTP Content-Types the request *can accept* for the Ok and the 406 Not Acceptable
         */
        AttachmentKey<Iterable<MediaType>> ACCEPTS = AttachmentKey.create(Iterable.class);

        /**
         * routeFor reads this before the Accept header, so a list attached here replaces the
         * header for negotiation.
         */
        AttachmentKey<Iterable<WeightedMediaType>> ACCEPTS_WEIGHTED = AttachmentKey.create(Iterable.class);

        /**
         * Get the status code for the routing result
         *
         * @return the status code
         */
        int code();

        /**
         * If this result represents a {@link Ok} result, then the {@link Route}
         *
         * @return the matched route
         */
        @Nonnull
        default Route route() {
            // Every result except Ok keeps this default, so route() is only usable on a result
            // whose code() is 200.
            throw new UnsupportedOperationException();
        }

        @Override
        void handleRequest(@Nonnull HttpServerExchange theExchange) throws Exception;
    }

    private static final class Ok implements RoutingResult {
        private final MediaType mContentType;
        private final Iterable<MediaType> mReturnTypes;
        private final Route mRoute;

        public Ok(final Route theRoute, final MediaType theContentType, final Iterable<MediaType> theReturnTypes) {
            mRoute = theRoute;
            mContentType = theContentType;
            mReturnTypes = theReturnTypes;
        }

        @Nonnull
        @Override
        public Route route() {
            return mRoute;
        }

        @Override
        public void handleRequest(@Nonnull final HttpServerExchange theExchange) throws Exception {
            // The attachments are set before the route runs so that it can read the negotiated
            // type, which may be null, and the deliverable types.
            theExchange.putAttachment(CONTENT_TYPE, mContentType);
            theExchange.putAttachment(ACCEPTS, mReturnTypes);

            // Status 200 is set before delegating to the route.
            theExchange.setStatusCode(code());

            mRoute.handleRequest(theExchange);
        }

        @Override
        public int code() {
            return 200;
        }
    }

    private enum NotAcceptable implements RoutingResult {
        Instance;


        public int code() {
            return 406;
        }

        @Override
        public void handleRequest(@Nonnull final HttpServerExchange theExchange) {
            theExchange.setStatusCode(code());
            // Ends the exchange with only the status set; no body is written here.
            theExchange.endExchange();
        }
    }

    private enum UnsupportedMediaType implements RoutingResult {
        Instance;

        public int code() {
            return 415;
        }

        @Override
        public void handleRequest(@Nonnull final HttpServerExchange theExchange) {
            theExchange.setStatusCode(code());
            // Like NotAcceptable, sets only the status and ends the exchange.
            theExchange.endExchange();
        }
    }

    private enum BadRequest implements RoutingResult {
        Instance;

        public int code() {
            return 400;
        }

        @Override
        public void handleRequest(@Nonnull final HttpServerExchange theExchange) {
            theExchange.setStatusCode(code());
            // Reached only when the Content-Type header cannot be parsed.
            theExchange.endExchange();
        }
    }

    private static final class MethodNotAllowed implements RoutingResult {
        private final Iterable<HttpString> mMethods;

        public MethodNotAllowed(final Iterable<HttpString> theMethods) {
            mMethods = theMethods;
        }

        @Override
        public int code() {
            return 405;
        }

        @Override
        public void handleRequest(@Nonnull final HttpServerExchange theExchange) {
            // The response is left to the shared helper, which is given the route's allowed
            // methods.
            HttpServerExchanges.Responses.sendMethodNotAllowed(theExchange, mMethods);
        }
    }

    private enum NotFound implements RoutingResult {
        Instance;


        public int code() {
            return 404;
        }

        @Override
        public void handleRequest(@Nonnull final HttpServerExchange theExchange) {
            // Returned only when the selector yielded no route for the path.
            HttpServerExchanges.Responses.sendNotFound(theExchange, "Not Found!");
        }
    }
}
