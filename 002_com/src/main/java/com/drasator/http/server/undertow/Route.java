/*
 * Describes an HTTP endpoint: a URI template, the allowed methods, the media types it consumes and
 * produces, whether it is secure, its request priority, and the handler that serves it. Routes are
 * assembled through RouteBuilder, whose build fills in defaults and passes the collected values to
 * RouteImpl. RouteImpl holds them in final fields and immutable sets and delegates handleRequest
 * to the stored handler. The static GET and POST helpers are shortcuts over the builder that leave
 * the handler at its default.
 */
package com.drasator.http.server.undertow;

import com.google.common.collect.ImmutableSet;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.ResponseCodeHandler;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;

import org.springframework.web.util.UriTemplate;

public interface Route
		extends HttpHandler {

	@Nonnull
	UriTemplate path();

	/**
	 * Exact set membership on the method; a route built with GET().POST() allows POST but not PUT.
	 */
	default boolean allows(@Nonnull HttpString theMethod) {
		return methods().contains(theMethod);
	}

	@Nonnull
	Set<HttpString> methods();

	@Nonnull
	Set<MediaType> produces();

	@Nonnull
	Set<MediaType> consumes();

    boolean secure();

	RequestPriority priority();

	/**
	 * Builder-made routes always have at least the wildcard type, which is compatible with any
	 * content type, so they accept everything unless consumes was called.
	 */
	default boolean consumes(@Nonnull MediaType theContentType) {
		// no media types are provided means all are accepted.
		return consumes().isEmpty() || consumes().stream().anyMatch(theType -> theType.isCompatible(theContentType));
	}

	static RouteBuilder builder(String theRoute) {
		return new RouteBuilder(theRoute);
	}

	/**
	 * These helpers keep the default handler, which only answers 200, and a wildcard for any media
	 * type not given.
	 */
	static Route GET(String theRoute) {
		return builder(theRoute).GET().build();
	}

	static Route GET(String theRoute, MediaType theProduces) {
		return builder(theRoute).GET()
		                        .produces(theProduces)
		                        .build();
	}

	static Route GET(String theRoute, MediaType theConsumes, MediaType theProduces) {
		return builder(theRoute).GET()
		                        .consumes(theConsumes)
		                        .produces(theProduces)
		                        .build();
	}

	static Route POST(String theRoute, MediaType theConsumes, MediaType theProduces) {
		return builder(theRoute).POST()
		                        .consumes(theConsumes)
		                        .produces(theProduces)
		                        .build();
	}

	/**
	 * Collects route settings through chained calls, each returning this builder, until build
	 * creates the route.
	 */
	public final class RouteBuilder {
		private final UriTemplate mPath;
		private final ImmutableSet.Builder<HttpString> mMethods = ImmutableSet.builder();
		private final ImmutableSet.Builder<MediaType> mConsumes = ImmutableSet.builder();
		private final ImmutableSet.Builder<MediaType> mProduces = ImmutableSet.builder();
		/**
		 * Record whether any method or media type was added, so build can substitute defaults when
		 * none was.
		 */
		private boolean mHasMethods = false;
		private boolean mHasConsumes = false;
		private boolean mHasProduces = false;
        /**
         * Routes are secure unless insecure() is called.
         */
        private boolean mSecure = true;

		private RequestPriority mPriority = RequestPriority.DEFAULT;

		// HTTP method constant for PATCH
		public static HttpString PATCH = HttpString.tryFromString("PATCH");

		/**
		 * Default handler replies with status 200.
		 */
		private HttpHandler mHandler = ResponseCodeHandler.HANDLE_200::handleRequest;

		public RouteBuilder(String thePath) {
			mPath = new UriTemplate(thePath);
		}

		@Nonnull
		public RouteBuilder handler(@Nonnull HttpHandler theHandler) {
			mHandler = theHandler;
			return this;
		}

		@Nonnull
		public RouteBuilder GET() {
			mHasMethods = true;
			// Adding the same method twice keeps one copy, since the result is a set.
			mMethods.add(Methods.GET);
			return this;
		}

		@Nonnull
		public RouteBuilder POST() {
			mHasMethods = true;
			mMethods.add(Methods.POST);
			return this;
		}

		@Nonnull
		public RouteBuilder PUT() {
			mHasMethods = true;
			mMethods.add(Methods.PUT);
			return this;
		}

		@Nonnull
		public RouteBuilder DELETE() {
			mHasMethods = true;
			mMethods.add(Methods.DELETE);
			return this;
		}

		@Nonnull
		public RouteBuilder TRACE() {
			mHasMethods = true;
			mMethods.add(Methods.TRACE);
			return this;
		}

		@Nonnull
		public RouteBuilder PATCH() {
			mHasMethods = true;
			mMethods.add(PATCH);
			return this;
		}

		@Nonnull
		public RouteBuilder HEAD() {
			mHasMethods = true;
			mMethods.add(Methods.HEAD);
			return this;
		}

		@Nonnull
		public RouteBuilder OPTIONS() {
			mHasMethods = true;
			mMethods.add(Methods.OPTIONS);
			return this;
		}

        @Nonnull
        public RouteBuilder insecure() {
            mSecure = false;
            return this;
        }

		@Nonnull
		public RouteBuilder priority(RequestPriority priority) {
			this.mPriority = priority;
			return this;
		}

		@Nonnull
		public RouteBuilder consumes(@Nonnull MediaType theConsumes, @Nonnull MediaType... theOther) {
			mHasConsumes = true;
			mConsumes.add(theConsumes);
			Stream.of(theOther)
			      .forEach(mConsumes::add);

			return this;
		}

		@Nonnull
		public RouteBuilder produces(@Nonnull MediaType theProduces, @Nonnull MediaType... theOther) {
			mHasProduces = true;
			mProduces.add(theProduces);
			Stream.of(theOther)
			      .forEach(mProduces::add);

			return this;
		}

		public RouteBuilder consumesText() {
			return consumes(MediaType.TEXT_PLAIN_TYPE);
		}

		public RouteBuilder consumesJSON() {
			return consumes(MediaType.APPLICATION_JSON_TYPE);
		}

		public RouteBuilder producesJSON() {
			return produces(MediaType.APPLICATION_JSON_TYPE);
		}

		/**
		 * With no method the route allows only GET, and with no consumes or produces it uses the
		 * wildcard; builder("/x").POST().build() allows only POST and accepts and produces any
		 * type.
		 */
		public Route build() {
			return new RouteImpl(mPath,
			                     mHandler,
			                     (mHasMethods ? mMethods.build() : ImmutableSet.of(Methods.GET)),
			                     (mHasConsumes ? mConsumes.build() : ImmutableSet.of(MediaType.WILDCARD_TYPE)),
			                     (mHasProduces ? mProduces.build() : ImmutableSet.of(MediaType.WILDCARD_TYPE)),
                                 (mSecure),
            					 mPriority);
		}
	}

	public final class RouteImpl
			implements Route {
		private final HttpHandler mHandler;
		private final UriTemplate mPath;
		private final ImmutableSet<HttpString> mMethods;
		private final ImmutableSet<MediaType> mConsumes;
		private final ImmutableSet<MediaType> mProduces;
        private final boolean mSecure;
        private final RequestPriority mPriority;

        public RouteImpl(UriTemplate thePath, HttpHandler theHandler, Set<HttpString> theMethods, Set<MediaType> theConsumes, Set<MediaType> theProduces, boolean theSecure, RequestPriority thePriority) {
			mPath = thePath;
			mHandler = theHandler;
			// Copied into immutable sets, so later changes to the passed sets do not affect the
			// route.
			mMethods = ImmutableSet.copyOf(theMethods);
			mConsumes = ImmutableSet.copyOf(theConsumes);
			mProduces = ImmutableSet.copyOf(theProduces);
			mSecure = theSecure;
			mPriority = thePriority;
		}

		@Nonnull
		public UriTemplate path() {
			return mPath;
		}

		@Nonnull
		@Override
		public Set<HttpString> methods() {
			return mMethods;
		}

		@Nonnull
		@Override
		public Set<MediaType> produces() {
			return mProduces;
		}

		@Nonnull
		@Override
		public Set<MediaType> consumes() {
			return mConsumes;
		}

        @Override
        public boolean secure() {
            return mSecure;
        }

		@Override
		public RequestPriority priority() {
			return mPriority;
		}

		@Override
		public void handleRequest(HttpServerExchange exchange) throws Exception {
			mHandler.handleRequest(exchange);
		}

		@Override
		public String toString() {
			return String.format("%s %s [(%s) -> (%s)]",
			                     mMethods.stream()
			                             .map(Object::toString)
			                             .collect(Collectors.joining("|")),
			                     mPath,
			                     mConsumes.stream()
			                              .map(Object::toString)
			                              .collect(Collectors.joining(", ")),
			                     mProduces.stream()
			                              .map(Object::toString)
			                              .collect(Collectors.joining(" ,")));
		}

		@Override
		public boolean equals(Object theObj) {
			if (this == theObj) {
				return true;
			}
			if (theObj == null || getClass() != theObj.getClass()) {
				return false;
			}

			RouteImpl aRoute = (RouteImpl) theObj;

			// Only path, methods and media types are compared; handler, secure flag and priority
			// do not take part, and hashCode uses the same four fields so the two agree.
			return Objects.equals(mPath, aRoute.mPath) &&
			       Objects.equals(mMethods, aRoute.mMethods) &&
			       Objects.equals(mConsumes, aRoute.mConsumes) &&
			       Objects.equals(mProduces, aRoute.mProduces);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mPath, mMethods, mConsumes, mProduces);
		}
	}
}
