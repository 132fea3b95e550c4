/*
 * Supplies the set of HTTP services the server mounts, and installs an error handler that turns
 * thrown exceptions into HTTP error responses. services() combines a fixed list of built-in admin
 * and database services, any services bound by injection, classes registered for the HttpService
 * service-loader lookup, and a web console when a web root option is set. Service-loaded classes
 * are built with either a no-arg constructor or a constructor taking a ServerContext that carries
 * the kernel provider and injector. The error handler is registered with ErrorHandling in a static
 * initializer, so it is added when the class is loaded, not when an instance is constructed.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.pack.replication.NotInCluster;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.FunctionExistsException;
import com.selrobex.drasator.server.FunctionNotFoundException;
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;
import com.selrobex.drasator.server.InvalidDatabaseNameException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.QueryExistsException;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.selrobex.drasator.server.ShutdownException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.ServerOptions;
import com.drasator.http.server.undertow.ErrorHandling;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.protocol.http.HttpAttachments;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.rio.RDFParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DrasatorHttpServiceLoader implements HttpServiceLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorHttpServiceLoader.class);

    private static final String BASIC_AUTH = "BASIC";
    private static final String DRASATOR_REALM = "realm=\"Stardog\"";

    /**
     * Value of the WWW-Authenticate header sent with each 401 response: the Basic scheme, a space,
     * then the realm parameter.
     */
    public static final String CHALLENGE_RESPONSE = BASIC_AUTH + " " + DrasatorHttpServiceLoader.DRASATOR_REALM;

    /**
     * Services bound through injection; fixed at construction and added to the result of every
     * services() call.
     */
    private final ImmutableSet<HttpService> mServices;
    /**
     * Kept as a provider and handed to the built-in services, so each of them looks up the kernel
     * when a request runs, not when it is constructed.
     */
    private final Provider<Kernel> mKernel;
    private final Injector mInjector;

    static {
        // Runs once per class load, before any instance exists.
        ErrorHandling.add(new S4ErrorHandler());
    }

    @Inject
    public DrasatorHttpServiceLoader(OptionalConstructorParam<Set<HttpService>> theServices,
                                    Provider<Kernel> theKernelProvider, Injector theInjector) {
        mInjector = theInjector;
        mKernel = theKernelProvider;
        // If no set of services is bound, or() yields an empty set, so the loader works without
        // extra services configured.
        mServices = ImmutableSet.<HttpService>builder()
                .addAll(theServices.or(ImmutableSet.of()))
                .build();
    }

    @Nonnull
    @Override
    public Iterable<HttpService> services(@Nonnull final HttpServiceLoader.ServerContext theContext) {

        // A new builder on each call means each call creates new built-in service instances; the
        // set builder drops any duplicate that is equal to one already added.
        final ImmutableSet.Builder<HttpService> aBuilder = ImmutableSet.builder();

        // Built-in services get the kernel provider directly rather than the context; the database
        // service also receives the server options and the system service the shutdown hook.
        aBuilder.add(new DatabaseService(mKernel, theContext.options()),
                     new AdminDatabaseService(mKernel),
                     new UserService(mKernel),
                     new RoleService(mKernel),
                     new PermissionService(mKernel),
                     new QueryService(mKernel),
                     new StoredFunctionService(mKernel),
                     new SystemService(mKernel, theContext.shutdownHook())
        );

        aBuilder.addAll(mServices);

        // The kernel provider and injector are stored under the KernelHttpService keys so that
        // service-loaded classes and the web console can read them from the context.
        final ServerContext aContext = theContext.append(KernelHttpService.KEY_KERNEL, mKernel)
                                                 .append(KernelHttpService.KEY_INJECTOR, mInjector);

        // Load services from META-INF/services
        ServiceLoaders.classesOf(HttpService.class).stream()
                      .map(theClass -> createService(theClass, aContext))
                      .filter(Optional::isPresent)
                      .map(Optional::get)
                      .forEach(aBuilder::add);

        // The web console is added only when the web root option is present; otherwise no console
        // routes exist.
        if (theContext.options().contains(ServerOptions.WEB_ROOT)) {
            aBuilder.add(new WebConsoleService(aContext));
        }

        return aBuilder.build();
    }

    /**
     * Returns empty instead of throwing, so one class that cannot be built does not stop the rest
     * of the service-loader stream.
     */
    private Optional<HttpService> createService(Class<? extends HttpService> theClass, ServerContext theContext) {
        try {
            // The no-arg constructor is tried first; any exception here, including
            // InstantiationException for a class without one, falls through to the ServerContext
            // constructor.
            return Optional.of(theClass.newInstance());
        }
        catch (Exception e1) {
            try {
                // An exception thrown inside this constructor arrives wrapped in an
                // InvocationTargetException, whose cause is checked below.
                return Optional.of(theClass.getConstructor(ServerContext.class).newInstance(theContext));
            }
            catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e2) {
                // The first failure is attached as suppressed so the log entry shows why both
                // attempts failed.
                e2.addSuppressed(e1);
                // An IllegalStateException from the first attempt, or as the cause of the second,
                // is taken to mean the service is not enabled and is logged only at debug; any
                // other failure is logged as an error.
                if (e1 instanceof IllegalStateException || e2.getCause() instanceof IllegalStateException) {
                    LOGGER.debug("HttpService {} is not enabled", theClass, e2);
                }
                else {
                    LOGGER.error("Unable to create an instance of HttpService {}", theClass, e2);
                }
                return Optional.empty();
            }
        }
    }

    /**
     * Maps exceptions to HTTP status codes and optional Drasator error codes, and writes the error
     * response and trailers.
     */
    private static final class S4ErrorHandler implements ErrorHandling.ErrorHandler {

        /**
         * Looked up by exact class, so a subclass of a listed exception that is not itself listed
         * gets no entry.
         */
        private static final ImmutableMap<Class<? extends Throwable>, ErrorCode> mExceptionToErrorCodes;

        static {
            // Each entry's status is the one passed to its ErrorCode; entries built with the
            // one-argument constructor carry no error code, so their responses hold only the
            // status and the message.
            mExceptionToErrorCodes = ImmutableMap.<Class<? extends Throwable>, ErrorCode>builder().

                    // 401 - unauthorized

                            put(DrasatorAuthenticationException.class, new ErrorCode(401, HTTPProtocolConsts.Error.Authentication)).

                    // 403 - forbidden

                            put(DrasatorAuthorizationException.class, new ErrorCode(403, HTTPProtocolConsts.Error.Authorization)).

                    // 404 - missing

                            put(UnknownTransactionException.class, new ErrorCode(404, HTTPProtocolConsts.Error.UnknownTx)).
                            put(UnknownDatabaseException.class, new ErrorCode(404, HTTPProtocolConsts.Error.UnknownDatabase)).
                            put(ResourceNotFoundException.class, new ErrorCode(404, HTTPProtocolConsts.Error.ResourceNotFound)).

                    // 409 - conflict

                            put(DatabaseExistsException.class, new ErrorCode(409, HTTPProtocolConsts.Error.DatabaseExists)).
                            put(ResourceExistsException.class, new ErrorCode(409, HTTPProtocolConsts.Error.ResourceExists)).
                            put(ResourceInUseException.class, new ErrorCode(409, HTTPProtocolConsts.Error.ResourceInUse)).


                    // 503 - service unavailable

                            put(ShutdownException.class, new ErrorCode(503, HTTPProtocolConsts.Error.Shutdown)).

                    // 400 - bad request.
                    // Process the specific things

                            put(InvalidDatabaseNameException.class, new ErrorCode(400, HTTPProtocolConsts.Error.InvalidDatabaseName)).
                            put(InvalidConnectionConfigurationException.class, new ErrorCode(400, HTTPProtocolConsts.Error.InvalidConnectionConfiguration)).
                            put(IllegalPasswordException.class, new ErrorCode(400, HTTPProtocolConsts.Error.InvalidPassword)).
                            put(QueryParseException.class, new ErrorCode(400, HTTPProtocolConsts.Error.MalformedQuery)).
                            put(MalformedQueryException.class, new ErrorCode(400, HTTPProtocolConsts.Error.MalformedQuery)).
                            put(FunctionExistsException.class, new ErrorCode(409, HTTPProtocolConsts.Error.FunctionExists)).
                            put(FunctionNotFoundException.class, new ErrorCode(404, HTTPProtocolConsts.Error.FunctionNotFound)).
                            put(InvalidDatabaseStateException.class, new ErrorCode(500, HTTPProtocolConsts.Error.InvalidDatabaseState)).
                            put(QueryNotFoundException.class, new ErrorCode(404, HTTPProtocolConsts.Error.UnknownQuery)).
                            put(QueryExistsException.class, new ErrorCode(409, HTTPProtocolConsts.Error.QueryExists)).

                            put(RDFParseException.class, new ErrorCode(400)). // Protocol error
                            put(JSONException.class, new ErrorCode(400)).
                            put(JsonSyntaxException.class, new ErrorCode(400)).

                            put(IllegalArgumentException.class, new ErrorCode(400)).


                    // 403 - forbidden

                            put(SSLException.class, new ErrorCode(403)).


                    // 500 - server error

                            put(QueryEvaluationException.class, new ErrorCode(500, HTTPProtocolConsts.Error.QueryEval)).
                            put(OperationNotSupportedException.class, new ErrorCode(500, HTTPProtocolConsts.Error.NotSupported)).

                            put(UnsupportedOperationException.class, new ErrorCode(501)).

                            put(HeuristicRollbackException.class, new ErrorCode(500)).
                            put(FatalException.class, new ErrorCode(500)).
                            put(HeuristicMixedException.class, new ErrorCode(500)).
                            put(NotInCluster.class, new ErrorCode(503, HTTPProtocolConsts.Error.NotInCluster)).

                            build();
        }

        /**
         * Writes the error as JSON when the response has not started, and always attaches the
         * message as a trailer and any error code as both a trailer and a header.
         */
        @Override
        public void accept(Throwable theThrowable, HttpServerExchange theExchange) {

            // Classification uses the innermost wrapped exception, but the message written below
            // comes from the original throwable.
            Throwable aException = sanitizeException(theThrowable);

            // For example, an IOException wrapping an UnknownDatabaseException unwraps to the
            // latter and maps to 404 with the UnknownDatabase code; an unlisted class gives null
            // and falls back to 500 with no code.
            ErrorCode aCode = mExceptionToErrorCodes.get(aException.getClass());
            if (aCode == null) {
                LOGGER.error("Incorrect handler for exception called", theThrowable);
                aCode = new ErrorCode(500, null);
            }
            if (LOGGER.isErrorEnabled()) {
                // Bad-request errors are logged by message alone; any other status is logged with
                // the full stack trace.
                if (aCode.mStatus == 400) {
                    LOGGER.error("An exception was handled by the server: {}", aException.getMessage());
                }
                else {
                    LOGGER.error("An unexpected exception was handled by the server", aException);
                }
            }

            HeaderMap aTrailers = new HeaderMap();

            // The trailer map is attached before it is filled; entries added afterwards are still
            // seen because the same map object is attached.
            theExchange.putAttachment(HttpAttachments.RESPONSE_TRAILERS, aTrailers);

            // Newlines are replaced with spaces to keep the value on a single header line; a null
            // message is replaced by a fixed fallback text.
            aTrailers.add(HttpString.tryFromString("Drasator-Error-Message"),
                          (theThrowable.getMessage() != null) ? theThrowable.getMessage().replace('\n', ' ') : "Server Error, check logs for details");

            if (aCode.mSdErrorCode != null)
                aTrailers.add(new HttpString("SD-Error-Code"),
                              String.valueOf(aCode.mSdErrorCode));

            // The same code also goes out as an ordinary response header.
            if (aCode.mSdErrorCode != null)
                HttpServerExchanges.Responses.addHeader(theExchange, new HttpString("SD-Error-Code"),
                                    String.valueOf(aCode.mSdErrorCode));

            // A 401 must carry a WWW-Authenticate challenge, here Basic with the Drasator realm.
            if (aCode.mStatus == 401) {
                HttpServerExchanges.Responses.addHeader(theExchange, Headers.WWW_AUTHENTICATE, CHALLENGE_RESPONSE);
            }

            // Status, headers and body can only be set before the response starts; if it has
            // already started, the exchange is simply ended.
            if (!theExchange.isResponseStarted()) {
                final JsonObject aObj = new JsonObject();
                // The JSON body has a message field and, when an error code exists, a code field
                // holding the enum constant's name.
                aObj.addProperty("message", theThrowable.getMessage());
                if (aCode.mSdErrorCode != null) {
                    aObj.addProperty("code", aCode.mSdErrorCode.name());
                }

                // Content-Length is set from these bytes, so the header matches exactly what is
                // sent.
                final byte[] aBytes = aObj.toString().getBytes();

                theExchange.setStatusCode(aCode.mStatus);
                HttpServerExchanges.Responses.contentLength(theExchange, aBytes.length);
                HttpServerExchanges.Responses.contentType(theExchange, "application/json");

                theExchange.getResponseSender()
                           .send(ByteBuffers.wrap(aBytes, ByteOrder.BIG_ENDIAN));
            }
            else {
                theExchange.endExchange();
            }
        }

        @Override
        public boolean test(Throwable theThrowable) {
            // True only when the unwrapped exception's exact class has an entry, so accept()
            // handles only exceptions this method approved, when the two are used together.
            return mExceptionToErrorCodes.keySet()
                                         .contains(sanitizeException(theThrowable).getClass());
        }

        /**
         * Follows getCause() while canUnwrap holds; for example, a DatabaseException wrapping an
         * IOException that wraps a QueryParseException yields the QueryParseException.
         */
        private static Throwable sanitizeException(Throwable theException) {

            Throwable e = theException;

            while (canUnwrap(e)) {
                e = e.getCause();
            }

            return e;
        }

        /**
         * Only DatabaseException and IOException, including subclasses such as SSLException, are
         * unwrapped, and only when a cause exists; an IOException with no cause is returned as is.
         */
        private static boolean canUnwrap(Throwable theThrowable) {
            return theThrowable != null &&
                    theThrowable.getCause() != null &&
                    (theThrowable instanceof DatabaseException || theThrowable instanceof IOException);
        }

        /**
         * A value type for a status and an optional Drasator error code; equality compares both
         * fields.
         */
        private static final class ErrorCode {
            /**
             * HTTP status written to the response.
             */
            int mStatus;
            /**
             * Optional error code; null when the mapped exception has none.
             */
            HTTPProtocolConsts.Error mSdErrorCode;

            ErrorCode(int theStatus) {
                this(theStatus, null);
            }

            ErrorCode(int theStatus, HTTPProtocolConsts.Error theSdErrorCode) {
                mStatus = theStatus;
                mSdErrorCode = theSdErrorCode;
            }

            @Override
            public int hashCode() {
                // Hashes the same two fields equals() compares, keeping the two consistent.
                return Objects.hashCode(mStatus, mSdErrorCode);
            }

            @Override
            public boolean equals(Object theObject) {
                if (theObject instanceof ErrorCode) {
                    ErrorCode theCompare = (ErrorCode) theObject;
                    return theCompare.mStatus == mStatus && theCompare.mSdErrorCode == mSdErrorCode;
                }

                return false;
            }
        }
    }
}
