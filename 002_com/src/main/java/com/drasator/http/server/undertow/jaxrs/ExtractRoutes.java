package com.drasator.http.server.undertow.jaxrs;

import com.selrobex.drasator.Kernel;
import com.google.common.base.Throwables;
import com.drasator.http.server.undertow.ErrorHandling;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.Route;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.HeaderValues;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to extract routes from a JAX-RS annotated class.  This is a fairly simple annotation processor.
 */
public final class ExtractRoutes {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractRoutes.class);

    private ExtractRoutes() {
        throw new AssertionError();
    }

    /**
     * Process the given object and its annotations and create the corresponding routes.
     *
     * @param theObj the object to process
     * @param theRoot the root of routes for the given object
     * @param <T> the type of object to process
     * @return the routes for the object
     */
    @Nonnull
    public static <T> Iterable<Route> process(@Nonnull final T theObj, @Nonnull final HttpPath theRoot) {
        HttpPath aPath = theRoot;

        Path aAnnotation = theObj.getClass().getAnnotation(Path.class);
        if (aAnnotation != null) {
            final String aSegment = aAnnotation.value();
            // One leading slash is dropped because segment() appends its own separator; "/admin"
            // and "admin" give the same path.
            aPath = aPath.segment(aSegment.startsWith("/") ? aSegment.substring(1) : aSegment);
        }

        final List<Route> aResults = new LinkedList<>();

        final HttpPath aFinalPath = aPath;
        // Only methods declared on the class itself are scanned, so inherited resource methods
        // produce no routes. The order of the routes follows getDeclaredMethods, which is
        // unspecified.
        Stream.of(theObj.getClass().getDeclaredMethods())
              .filter(theMethod -> theMethod.isAnnotationPresent(GET.class) ||
                              theMethod.isAnnotationPresent(POST.class) ||
                              theMethod.isAnnotationPresent(PUT.class) ||
                              theMethod.isAnnotationPresent(DELETE.class) ||
                              theMethod.isAnnotationPresent(HEAD.class) ||
                              theMethod.isAnnotationPresent(OPTIONS.class) ||
                              theMethod.isAnnotationPresent(PATCH.class))
              .map(theMethod -> createRoute(theObj, theMethod, aFinalPath))
              .forEach(aResults::add);

        return aResults;
    }

    @SuppressWarnings("ProhibitedExceptionDeclared")
    private static <T> Route createRoute(@Nonnull final T theObj, @Nonnull final Method theMethod, @Nonnull final HttpPath theRoot) {
        final MethodHandles.Lookup aLookup = MethodHandles.lookup();

        try {
            // Needed so that unreflect can build a handle for private or package-private resource
            // methods.
            theMethod.setAccessible(true);

            final MethodHandle aHandle = aLookup.unreflect(theMethod);

            if (theMethod.getParameterCount() != 1) {
                throw new IllegalStateException(String.format("%s.%s has %s parameters, 1 expected.", theObj.getClass().getSimpleName(), theMethod.getName(), theMethod.getParameterCount()));
            }
            else if (!theMethod.getParameterTypes()[0].equals(HttpServerExchange.class)) {
                throw new IllegalStateException(String.format("%s.%s has parameter of type %s, %s expected.", theObj.getClass().getSimpleName(), theMethod.getName(), theMethod.getParameterTypes()[0].getName(), HttpServerExchange.class.getName()));
            }

            HttpPath aPath = theRoot;

            final Path aAnnotation = theMethod.getAnnotation(Path.class);
            if (aAnnotation != null) {
                final String aSegment = aAnnotation.value();
                aPath = aPath.segment(aSegment.startsWith("/") ? aSegment.substring(1) : aSegment);
            }

            final Route.RouteBuilder aBuilder = Route.builder(aPath.path());

            // A method with several verb annotations gets a single route that accepts all of them.
            if (theMethod.isAnnotationPresent(GET.class)) {
                aBuilder.GET();
            }
            if (theMethod.isAnnotationPresent(POST.class)) {
                aBuilder.POST();
            }
            if (theMethod.isAnnotationPresent(PUT.class)) {
                aBuilder.PUT();
            }
            if (theMethod.isAnnotationPresent(DELETE.class)) {
                aBuilder.DELETE();
            }
            if (theMethod.isAnnotationPresent(HEAD.class)) {
                aBuilder.HEAD();
            }
            if (theMethod.isAnnotationPresent(OPTIONS.class)) {
                aBuilder.OPTIONS();
            }
            if (theMethod.isAnnotationPresent(PATCH.class)) {
                aBuilder.PATCH();
            }

            if (theMethod.isAnnotationPresent(Insecure.class)) {
                aBuilder.insecure();
            }

            if (theMethod.isAnnotationPresent(Priority.class)) {
                // Without @Priority no priority is set here, and the builder's own default
                // applies.
                aBuilder.priority(theMethod.getDeclaredAnnotation(Priority.class).value());
            }

            final Produces aProduces = theMethod.getAnnotation(Produces.class);
            if (aProduces != null) {
                Stream.of(aProduces.value())
                      .map(MediaType::valueOf)
                      .forEach(aBuilder::produces);
            }

            final Consumes aConsumes = theMethod.getAnnotation(Consumes.class);
            if (aConsumes != null) {
                Stream.of(aConsumes.value())
                      .map(MediaType::valueOf)
                      .forEach(aBuilder::consumes);
            }

            return aBuilder.handler(theExchange -> handleIt(aHandle, theObj, theExchange))
                           .build();
        }
        catch (Exception e) {
            // Checked reflection failures are rethrown unchecked, so a bad resource method aborts
            // processing of the whole object.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Takes the given JAX-RS resource {@code theMethod} and dispatches it for processing from the given {@code
     * theExchange}.  Any errors associated with invoking the JAX-RS resource are transformed into an appropriate error
     * response.
     *
     * @param theMethod the method to invoke
     * @param theObj the object to invoke the method on
     * @param theExchange the exchange to process
     */
    private static void handleIt(@Nonnull final MethodHandle theMethod, @Nonnull final Object theObj, @Nonnull final HttpServerExchange theExchange) {

        Runnable aRunnable = () -> {
            try {
                // ADMIN_OPTIONS is per thread and is set on the worker thread that runs this task,
                // not on the IO thread.
                Kernel.ADMIN_OPTIONS.set(getAdminTxStateFromHeaders(theExchange));
                theMethod.invoke(theObj, theExchange);
            }
            catch (final Throwable e) {
                // Throwable is caught so that even Errors from the resource method turn into an
                // error response instead of leaving the exchange open.
                ErrorHandling.sendErrorResponse(e, theExchange);
            }
            finally {
                // Cleared after every call because worker threads are pooled; a leftover value
                // would leak into the next request on that thread.
                if (Kernel.ADMIN_OPTIONS.get().isPresent()){
                    Kernel.ADMIN_OPTIONS.remove();
                }
            }
        };

        // from the ThreadContext, associate a request with the current subject (for auth) if it exists
        final Subject aSubject = ThreadContext.getSubject();

        if (aSubject != null) {
            // The subject is read on the IO thread but the work runs on a worker, so it is bound
            // to the runnable to carry authentication across the dispatch.
            aRunnable = aSubject.associateWith(aRunnable);
        }

        theExchange.dispatch(aRunnable);
    }

    /**
     * Retrieves an optional admin transaction ID from the headers of {@code theExchange} by looking for the HTTP
     * header
     * <code>SD-Admin-TxId</code>.
     *
     * @param theExchange the exchange to get headers from
     * @return an optional drasator-admin transaction id
     */
    private static Optional<String> getAdminTxStateFromHeaders(final HttpServerExchange theExchange) {
        final HeaderMap aRequestHeaders = theExchange.getRequestHeaders();
        final HeaderValues txnVals = aRequestHeaders.get("SD-Admin-TxId");
        if (txnVals != null) {
            // Only the first value is used when the header repeats.
            return Optional.of(txnVals.getFirst());
        }
        return Optional.empty();
    }
}
