package com.drasator.http.server.undertow;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Disposer;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.net.ssl.SSLContextFactory;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.krb5.KrbServiceCredential;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Runnables;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.HttpServer;
import com.drasator.http.server.ServerBuilder;
import com.drasator.http.server.ServerOptions;
import com.drasator.http.server.ServerUnableToStart;
import com.drasator.http.server.undertow.handlers.MonitoringHttpHandler;
import com.drasator.http.server.undertow.security.ShiroIdentityManager;

import io.undertow.Undertow;
import io.undertow.UndertowOptions;
import io.undertow.security.api.AuthenticationMechanism;
import io.undertow.security.api.AuthenticationMode;
import io.undertow.security.api.GSSAPIServerSubjectFactory;
import io.undertow.security.api.SecurityContext;
import io.undertow.security.handlers.AuthenticationCallHandler;
import io.undertow.security.handlers.AuthenticationConstraintHandler;
import io.undertow.security.handlers.AuthenticationMechanismsHandler;
import io.undertow.security.handlers.SecurityInitialHandler;
import io.undertow.security.idm.Account;
import io.undertow.security.idm.IdentityManager;
import io.undertow.security.idm.PasswordCredential;
import io.undertow.security.impl.BasicAuthenticationMechanism;
import io.undertow.security.impl.GSSAPIAuthenticationMechanism;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.GracefulShutdownHandler;
import io.undertow.server.handlers.encoding.ContentEncodingRepository;
import io.undertow.server.handlers.encoding.EncodingHandler;
import io.undertow.server.handlers.encoding.GzipEncodingProvider;
import io.undertow.server.handlers.resource.PathResourceManager;
import io.undertow.server.handlers.resource.ResourceHandler;
import io.undertow.util.AttachmentKey;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.ietf.jgss.GSSManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xnio.SslClientAuthMode;

/**
 * The Undertow HTTP server. This implementation boots up an Undertow HTTP server that serves all of the
 * requests from handlers registered in the {@link HttpServiceLoader}. The handlers provided by this
 * loader will be used to serve requests that match their registered routes.
 */
public final class UndertowServer implements HttpServer {

    /**
     * Allows custom code to wrap the core HTTP request handler being configured for the server.
     */
    @VisibleForTesting
    public static final Option<Function<HttpHandler, HttpHandler>> HANDLER = Option.create("undertow.handler");

    /**
     * Carries the Shiro subject from the thread that accepted a request to the thread that serves
     * a static-content fallback.
     */
    static final AttachmentKey<Subject> SUBJECT_KEY = AttachmentKey.create(Subject.class);
    /**
     * Set by the route lookup on every request and read by the authentication constraint and
     * routing handlers.
     */
    static final AttachmentKey<Router.RoutingResult> ROUTE_KEY = AttachmentKey.create(Router.RoutingResult.class);

    /**
     * Used for logging messages
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(UndertowServer.class);

    /**
     * Used to store all of the server options
     */
    private final Options mServerOptions;

    /**
     * Flag to determine if the server has started or not
     */
    private boolean mIsStarted = false;

    /**
     * The Undertow server used to start the Drasator HTTP server, not null if the server has started
     */
    private Undertow mUndertow;

    /**
     * Handler used to gradually shutdown the HTTP server. Will be null if the Drasator HTTP server has not
     * yet been started.
     */
    private GracefulShutdownHandler mShutdownHandler;

    /**
     * Called when the server is shutdown
     */
    @Nonnull
    private final Runnable mOnShutdown;

    /**
     * Called when the server is started
     */
    @Nonnull
    private final Runnable mOnStart;

    /**
     * Register any custom code to clean up when the Drasator HTTP server shuts down
     */
    @Nonnull
    private final Disposer mDisposable = new Disposer();

    /**
     * An optional metric registry used to monitor the activity of the HTTP server
     */
    @Nonnull
    private final Optional<MetricRegistry> mMetricRegistry;

    /**
     * The HTTP service loader that is providing the service implementation
     */
    @Nonnull
    private final HttpServiceLoader mServiceLoader;

    /**
     * The security manager to use when authenticating users and enforcing role-based roles
     */
    @Nonnull
    private final SecurityManager mSecurityManager;

    /**
     * The thread pool for admin requests, created in the constructor.
     */
    private ThreadPoolExecutor mAdminThreadPool;

    /**
     * The thread pool for non-admin user requests, created in the constructor.
     */
    private ThreadPoolExecutor mUserThreadPool;

    private static final String WILDCARD = "*";

    /**
     * Create an HTTP server that is using the provided {@link HttpServiceLoader}.
     *
     * @param theServiceLoader    the service loader which answers queries
     * @param theSecurityManager  the security manager that will manage the authentication of users
     * @param theMetricRegistry   registry used for recording metrics
     * @param theOnStart          called when the server starts
     * @param theOnShutdown       called when the server shutdowns
     * @param theServerOptions    the options for the server
     */
    UndertowServer(@Nonnull final HttpServiceLoader theServiceLoader, @Nonnull SecurityManager theSecurityManager, @Nullable MetricRegistry theMetricRegistry, @Nonnull Runnable theOnStart, @Nonnull Runnable theOnShutdown, @Nonnull Options theServerOptions) {
        mServiceLoader = theServiceLoader;
        mSecurityManager = theSecurityManager;
        mMetricRegistry = Optional.ofNullable(theMetricRegistry);

        // Both pool sizes are read from the shared protocol server options, not the HTTP
        // ServerOptions.
        int aNormalThreadCount = theServerOptions.get(com.selrobex.common.protocols.server.ServerOptions.USER_THREAD_POOL_SIZE);
        int aAdminThreadCount = theServerOptions.get(com.selrobex.common.protocols.server.ServerOptions.ADMIN_THREAD_POOL_SIZE);

        // Each pool gets its own counter, so thread names are numbered from 1 per pool, for
        // example drasator-admin-1 and drasator-user-1. Locking on the counter keeps the numbers
        // unique when threads are created concurrently.
        BiFunction<String, MutableInt, ThreadFactory> threadFactoryFactory = (threadNamePrefix, threadNumGen) -> task -> {
            synchronized (threadNumGen) {
                threadNumGen.increment();
                return new Thread(task, threadNamePrefix + threadNumGen);
            }
        };
        // Core and maximum sizes are equal and the queue is unbounded. The pool therefore never
        // grows past the configured size, extra work waits in the queue, and the zero keep-alive
        // has no effect.
        this.mAdminThreadPool = new ThreadPoolExecutor(aAdminThreadCount, aAdminThreadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threadFactoryFactory.apply("drasator-admin-", new MutableInt()));
        this.mUserThreadPool = new ThreadPoolExecutor(aNormalThreadCount, aNormalThreadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threadFactoryFactory.apply("drasator-user-", new MutableInt()));

        // Gauges are registered only once per registry. Registering the same name again would
        // throw, and the admin size gauge stands in for all six names.
        if (mMetricRegistry.isPresent() &&
            !mMetricRegistry.get().getMetrics().containsKey("admin.threads.size")) {
            for (Pair<String, ThreadPoolExecutor> p : Lists.newArrayList(
                    Pair.create("admin", mAdminThreadPool),
                    Pair.create("user", mUserThreadPool))) {
                mMetricRegistry.get().register(p.first + ".threads.size",
                                                (Gauge<Integer>) p.second::getPoolSize);
                mMetricRegistry.get().register(p.first + ".threads.active",
                                                (Gauge<Integer>) p.second::getActiveCount);
                // The queued gauge reports the length of the work queue for requests waiting on a
                // free thread.
                mMetricRegistry.get().register(p.first + ".threads.queued",
                                                (Gauge<Integer>) p.second.getQueue()::size);
            }
        }

        mServerOptions = theServerOptions;
        mOnStart = theOnStart;
        mOnShutdown = theOnShutdown;
    }

    @Override
    public void start() {
        // Calling start() a second time while running does nothing. The routing table and handler
        // chain are built once per successful start.
        if (!mIsStarted) {
            final String aHost = ServerOptions.host(mServerOptions);
            final int aPort = ServerOptions.port(mServerOptions);
            final int aSslPort = ServerOptions.sslPort(mServerOptions);
            LOGGER.info("Starting Drasator HTTP server on {}:{}", aHost, aPort);

            // initialize the routing table
            final List<Route> aRoutes = new LinkedList<>();
            // The server context hands services a callback that triggers a graceful shutdown of
            // this server.
            final HttpServiceLoader.ServerContext aServerContext = HttpServiceLoader.ServerContext.create(mServerOptions, this::handleShutdown);

            // iterate over all the service implementations
            for (HttpService aService : mServiceLoader.services(aServerContext)) {
                LOGGER.debug("Installing {} service", aService.name());
                // iterate over all of the routes and put them in a flat list
                Iterables.addAll(aRoutes, aService.routes(HttpPath.ROOT));
            }

            // route requests to their respective handlers
            HttpHandler aHandler = new RoutingHttpHandler();

            // decide where a request will execute based on its content
            HttpHandler aCurrentHandler = new RequestClassHandler(aHandler, mAdminThreadPool, mUserThreadPool);

            // if web root is specified, use a resource handler to serve static content
            if (mServerOptions.contains(ServerOptions.WEB_ROOT)) {
                final List<HttpString> aResourceHandleMethods = Lists.newArrayList(Methods.GET, Methods.POST, Methods.HEAD);
                final HttpHandler aBaseHandler = aCurrentHandler;
                ResourceHandler aResourceHandler = new ResourceHandler(new PathResourceManager((mServerOptions.get(ServerOptions.WEB_ROOT)).normalize(), 100), new SubjectAssociativeHttpHandler(aBaseHandler)) {
                    @Override
                    public void handleRequest(final HttpServerExchange exchange) throws Exception {
                        // The current thread's Shiro subject is captured here. This lets the
                        // fallback handler restore it if the request moves to another thread.
                        exchange.putAttachment(SUBJECT_KEY, ThreadContext.getSubject());
                        // Only GET, POST and HEAD may be answered from the web root. Other methods
                        // skip the static lookup entirely. A GET for a missing file falls through
                        // to the wrapped base handler.
                        if (aResourceHandleMethods.contains(exchange.getRequestMethod())) {
                            super.handleRequest(exchange);
                        } else {
                            aBaseHandler.handleRequest(exchange);
                        }
                    }
                };
                // Directory listing is turned off, so a request for a directory under the web root
                // never lists its files.
                aResourceHandler.setDirectoryListingEnabled(false);
                aCurrentHandler = aResourceHandler;
            }

            if (mServerOptions.contains(HANDLER)) {
                // allow for customization of the core HTTP handler used by the HTTP server
                aCurrentHandler = mServerOptions.get(HANDLER).apply(aCurrentHandler);
            }

            Collection<Class<? extends HttpHandler>> aHandlers = ServiceLoaders.classesOf(HttpHandler.class);

            // only the first handler found by the service loader wraps the current handler
            boolean aHandlerExists = false;
            for (Class<? extends HttpHandler> h : aHandlers) {
                if (!aHandlerExists) {
                    try {
                        LOGGER.info("Registering the {} HTTP Handler", h.getName());

                        // A constructor taking just the next handler is preferred. The
                        // two-argument form with the server context is tried only if this one
                        // fails.
                        Constructor<? extends HttpHandler> aConstructor = h.getConstructor(HttpHandler.class);

                        aCurrentHandler = aConstructor.newInstance(aCurrentHandler);
                        aHandlerExists = true;
                    }
                    catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
                        try {
                            Constructor<? extends HttpHandler> aConstructor = h.getConstructor(HttpHandler.class, HttpServiceLoader.ServerContext.class);

                            aCurrentHandler = aConstructor.newInstance(aCurrentHandler, aServerContext);
                            aHandlerExists = true;
                        }
                        catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException ex) {
                            LOGGER.error("Unable to create an instance of HttpHandler {}, missing compatible constructor", h);
                        }
                    }
                }
                else {
                    LOGGER.error("Cannot register the {} handler because one is already registered", h.getName());
                }
            }

            // The security chain wraps the custom and static-content handlers. As a result, static
            // files and plugin handlers are served only after authentication has been decided.
            aHandler = securityHandlers(mSecurityManager, aCurrentHandler);

            // if metrics are enabled then setup a handler to generate them
            if (metricsEnabled()) {
                aHandler = mDisposable.register(new MonitoringHttpHandler(aPort, aHandler, mMetricRegistry.get()));
            }

            // setup a handler to perform GZIP encoding on responses
            aHandler = new EncodingHandler(new ContentEncodingRepository().addEncodingHandler("gzip", new GzipEncodingProvider(), 50)).setNext(aHandler);

            // CORS wraps gzip, so its commit listener is registered before any inner handler can
            // commit the response.
            if (mServerOptions.is(ServerOptions.CORS_ENABLED)) {
                aHandler = new CORSHandler(aHandler, mServerOptions.get(ServerOptions.CORS_ALLOWED_ORIGINS));
            }

            // if shutdown is requested, allow currently serving requests to finish but reject subsequent requests
            mShutdownHandler = new GracefulShutdownHandler(aHandler);
            aHandler = mShutdownHandler;

            // build the server that will route requests to handlers
            final Undertow.Builder aBuilder = Undertow.builder();

            // setup http/2 connector if enabled
            aBuilder.setServerOption(UndertowOptions.MAX_PARAMETERS, mServerOptions.get(ServerOptions.MAX_REQUEST_PARAMETERS));
            if (mServerOptions.is(ServerOptions.HTTP2)) {
                aBuilder.setServerOption(UndertowOptions.ENABLE_HTTP2, true);
            }

            try {
                // An HTTPS listener is added whenever HTTP/2 or SSL is enabled. It is bound to the
                // separate SSL port, not the plain port.
                if (mServerOptions.is(ServerOptions.HTTP2) || ServerOptions.sslEnabled(mServerOptions)) {
                    aBuilder.addHttpsListener(aSslPort, aHost, createSSLContext(mServerOptions));
                }
            }
            catch (final SSLException e) {
                // An SSL context that cannot be built aborts startup with an unchecked exception,
                // before any listener is bound.
                throw new ServerUnableToStart("Cannot create the SSL context", e);
            }

            // When SSL is required, no plain HTTP listener is bound at all. With ssl.cert.required,
            // clients must also present a certificate during the TLS handshake.
            if (ServerOptions.sslRequired(mServerOptions)) {
                aBuilder.setSocketOption(org.xnio.Options.SSL_CLIENT_AUTH_MODE, mServerOptions.is(ServerOptions.SSL_CERT_REQUIRED) ? SslClientAuthMode.REQUIRED : SslClientAuthMode.NOT_REQUESTED);
            }
            else {
                // if SSL is not required then add a non-secure http listener using the configured port
                aBuilder.addHttpListener(aPort, aHost);
            }

            // The route lookup has to be the outermost handler. It attaches ROUTE_KEY before any
            // security handler runs, and the AuthenticationConstraintHandler reads that attachment
            // without checking for null.
            aHandler = new FindRouteHandler(new Router(aRoutes), aHandler);

            aBuilder.setHandler(aHandler);

            mUndertow = aBuilder.build();
            try {
                // mIsStarted is set only after Undertow has actually bound its listeners. A
                // failure leaves the flag false, so start() may be called again.
                mUndertow.start();

                mIsStarted = true;
                mOnStart.run();
            }
            catch (RuntimeException theE) {
                // On a failed start, Undertow is stopped and the shutdown callback and disposables
                // run before the original exception is rethrown.
                mIsStarted = false;

                mUndertow.stop();
                cleanup();

                throw theE;
            }
        }
    }

    /**
     * Request a graceful shutdown of the Drasator HTTP server.
     */
    private void handleShutdown() {
        // request the shutdown handler to shutdown
        mShutdownHandler.shutdown();

        // let the shutdown handler call us back when it has finished shutting down
        mShutdownHandler.addShutdownListener(isShutdown -> {
            if (isShutdown) {
                stop();
            }
        });
    }

    /**
     * Create an SSL context based on the provided server options.
     *
     * @param theOptions the server options
     * @return the SSL context
     * @throws SSLException if the SSL context cannot be created
     */
    public static SSLContext createSSLContext(Options theOptions) throws SSLException {
        // Both the key store and the trust store come from server options. The same context serves
        // the HTTPS listener, including the HTTP/2 case.
        return SSLContextFactory.createSSLContext(theOptions.get(ServerOptions.KEY_STORE_TYPE),
                                                  theOptions.get(ServerOptions.KEY_STORE),
                                                  theOptions.get(ServerOptions.KEY_STORE_PASSWD),
                                                  theOptions.get(ServerOptions.TRUST_STORE_TYPE),
                                                  theOptions.get(ServerOptions.TRUST_STORE),
                                                  theOptions.get(ServerOptions.TRUST_STORE_PASSWD));
    }

    /**
     * Check if metrics tracking is enabled.
     *
     * @return true if metrics tracking is enabled
     */
    private boolean metricsEnabled() {
        return mMetricRegistry.isPresent();
    }

    /**
     * Add required authentication handlers to the server using the provided security manager.
     *
     * @param theSecurityManager the security manager for authentication and authorization
     * @param theBaseHandler     the HTTP handler that's decorated with authentication pre-processors
     * @return take base handler, wrap it in handlers for authentication
     */
    private HttpHandler securityHandlers(SecurityManager theSecurityManager, HttpHandler theBaseHandler) {
        HttpHandler aHandler = theBaseHandler;
        Preconditions.checkArgument(theBaseHandler != null, "A SecurityManager must be provided when security is enabled for the server");

        final boolean isSecurityDisabled = ServerOptions.securityDisabled(mServerOptions);
        final ShiroIdentityManager aIdentityManager = new ShiroIdentityManager(theSecurityManager, mServerOptions);

        // The handlers are built inside out, so requests run through them in reverse order:
        // initial security context, then mechanisms, then constraint, then the authentication
        // call, and finally the base handler.
        aHandler = new AuthenticationCallHandler(aHandler);

        // Authentication is only required unless a route was found that allows anonymous access.
        aHandler = new AuthenticationConstraintHandler(aHandler) {
            @Override
            public boolean isAuthenticationRequired(final HttpServerExchange theExchange) {
                final Router.RoutingResult aRoutingResult = theExchange.getAttachment(ROUTE_KEY);
                // Only a route that was actually found (code 200) and is not marked secure skips
                // authentication. Every other routing outcome requires authentication, including
                // not-found and method mismatch.
                if (aRoutingResult.code() == 200 && !aRoutingResult.route().secure()) {
                    return false;
                }

                return true;
            }
        };
        aHandler = new AuthenticationMechanismsHandler(aHandler, getAuthenticationMechanisms(aIdentityManager, isSecurityDisabled));
        // PRO_ACTIVE means the mechanisms try to authenticate every request, even when the
        // constraint handler does not require it. That way, credentials sent to an open route
        // still give that route a logged-in account.
        aHandler = new SecurityInitialHandler(AuthenticationMode.PRO_ACTIVE, aIdentityManager, aHandler);

        return aHandler;
    }

    private ImmutableList<AuthenticationMechanism> getAuthenticationMechanisms(final IdentityManager theIdentityManager, final boolean isSecurityDisabled) {
        final ImmutableList.Builder<AuthenticationMechanism> aMechanisms = ImmutableList.builder();

        // Basic authentication is offered unless password login is turned off in the options.
        if (!mServerOptions.get(ServerOptions.SECURITY_DISABLE_PASSWORD)) {
            aMechanisms.add(new BasicAuthenticationMechanism("Drasator", "BASIC", isSecurityDisabled, theIdentityManager));
        }

        try {
            String aPrincName = mServerOptions.get(ServerOptions.KRB5_PRINCIPAL_NAME);
            if (aPrincName == null) {
                // Without an explicit principal, the service principal becomes HTTP/ followed by
                // the configured host name.
                aPrincName = String.format("HTTP/%s", ServerOptions.host(mServerOptions));
            }

            LOGGER.debug("Krb5 security mechanism principal name {}", aPrincName);

            String aKeyTabFileName = mServerOptions.get(ServerOptions.KRB5_KEYTAB);
            // Kerberos is configured only when a keytab is set. Without one, no GSSAPI mechanism
            // is added.
            if (aKeyTabFileName == null) {
                LOGGER.info("{} is not configured, skipping Kerberos configuration.", ServerOptions.KRB5_KEYTAB.toString());
            }
            else {
                Boolean aKrb5Debug = mServerOptions.get(ServerOptions.KRB5_DEBUG_MODE);

                File aKeyTabFile = new File(aKeyTabFileName);

                KerberosPrincipal aPrinc = new KerberosPrincipal(aPrincName);
                final KrbServiceCredential aServerCred = new KrbServiceCredential(GSSManager.getInstance(), "drasator", aKeyTabFile, aPrinc, aKrb5Debug);

                // the server's Kerberos subject is used for every host
                GSSAPIServerSubjectFactory aGSSAPIServerSubjectFactory = new GSSAPIServerSubjectFactory() {
                    @Override
                    public javax.security.auth.Subject getSubjectForHost(final String hostName) throws GeneralSecurityException {
                        LOGGER.debug("getSubjectForHost() {}", hostName);
                        return aServerCred.getSubject();
                    }
                };

                final GSSAPIAuthenticationMechanism aKrbMech = new GSSAPIAuthenticationMechanism(aGSSAPIServerSubjectFactory, theIdentityManager, aServerCred.getSupportedOids());
                aMechanisms.add(aKrbMech);
            }
        }
        catch (Exception ex) {
            LOGGER.error("Failed to setup kerb", ex);
        }

        // When security is disabled, this mechanism is added last. Any request that reaches it is
        // authenticated as root.
        if (isSecurityDisabled) {
            aMechanisms.add(new DisabledAuthenticationMechanism(theIdentityManager));
        }

        return aMechanisms.build();
    }

    @Override
    public void stop() {
        if (mIsStarted) {
            LOGGER.info("Shutting down Drasator HTTP Server");

            // The worker pools stop accepting new tasks first. Tasks already queued are still
            // allowed to run while Undertow itself stops.
            mUserThreadPool.shutdown();
            mAdminThreadPool.shutdown();

            // The flag is cleared before stopping, so a stop() re-entered through a callback does
            // nothing.
            mIsStarted = false;
            mUndertow.stop();
            cleanup();
        }
    }

    /**
     * Run the shutdown callback and dispose any Disposable resources
     */
    private void cleanup() {
        // Disposables such as the metrics handler are released even if the shutdown callback
        // throws.
        try {
            mOnShutdown.run();
        }
        finally {
            mDisposable.dispose();
        }
    }

    public static UndertowServerBuilder builder(final HttpServiceLoader theHttpServiceLoader) {
        Preconditions.checkNotNull(theHttpServiceLoader, "ServiceLoader cannot be null");

        return new UndertowServerBuilder() {

            // Options set through the builder are passed to the server as they are. Later changes
            // to this object after build() are visible to the server.
            private final Options mOptions = Options.create();

            private Runnable mOnStart = Runnables.doNothing();

            private Runnable mOnShutdown = Runnables.doNothing();

            private SecurityManager mSecurityManager;

            private MetricRegistry mMetricRegistry;

            @Nonnull
            @Override
            public UndertowServerBuilder security(@Nonnull final SecurityManager theSecurityManager) {
                mSecurityManager = theSecurityManager;
                return this;
            }

            @Nonnull
            @Override
            public UndertowServerBuilder metrics(@Nullable final MetricRegistry theMetricRegistry) {
                mMetricRegistry = theMetricRegistry;
                return this;
            }

            @Nonnull
            @Override
            public <ValueType> UndertowServerBuilder set(@Nonnull final Option<ValueType> theOption, @Nonnull ValueType theValue) {
                mOptions.set(theOption, theValue);
                return this;
            }

            @Nonnull
            @Override
            public UndertowServerBuilder onShutdown(@Nonnull final Runnable theTask) {
                mOnShutdown = theTask;
                return this;
            }

            @Nonnull
            @Override
            public UndertowServerBuilder onStart(@Nonnull final Runnable theTask) {
                mOnStart = theTask;
                return this;
            }

            @Nonnull
            @Override
            public UndertowServer build() throws RuntimeException {
                // A server cannot be built without a security manager, because the authentication
                // chain always needs one.
                Preconditions.checkState(mSecurityManager != null, "Must provide a security manager");

                return new UndertowServer(theHttpServiceLoader, mSecurityManager, mMetricRegistry, mOnStart, mOnShutdown, mOptions);
            }
        };
    }

    public interface UndertowServerBuilder extends ServerBuilder {
        @Nonnull
        @Override
        UndertowServerBuilder security(@Nonnull final SecurityManager theSecurityManager);

        @Nonnull
        UndertowServerBuilder metrics(@Nullable final MetricRegistry theMetricRegistry);

        @Nonnull
        @Override
        default UndertowServerBuilder host(@Nonnull final String theHost) {
            ServerBuilder.super.host(theHost);
            return this;
        }

        @Nonnull
        @Override
        UndertowServerBuilder onShutdown(@Nonnull final Runnable theTask);

        @Nonnull
        @Override
        UndertowServerBuilder onStart(@Nonnull final Runnable theTask);

        @Nonnull
        @Override
        default UndertowServerBuilder port(final int thePort) {
            ServerBuilder.super.port(thePort);
            return this;
        }

        @Nonnull
        @Override
        default UndertowServerBuilder sslPort(final int thePort) {
            ServerBuilder.super.sslPort(thePort);
            return this;
        }

        @Nonnull
        @Override
        <ValueType> UndertowServerBuilder set(@Nonnull final Option<ValueType> theOption, @Nonnull ValueType theValue);

        @Nonnull
        @Override
        default UndertowServerBuilder setAll(@Nonnull final Options theOptions) {
            ServerBuilder.super.setAll(theOptions);
            return this;
        }

        @Nonnull
        @Override
        UndertowServer build();
    }

    /**
     * An HttpHandler that adds CORS response headers for allowed origins and methods.
     */
    private static final class CORSHandler implements HttpHandler {

        private static final Set<HttpString> ALLOWED_METHODS = Sets.newHashSet(Methods.GET, Methods.POST, Methods.PUT, Methods.DELETE, Methods.HEAD);

        private final List<String> aAllowedOrigins;

        private final boolean aAllowAllOrigins;

        private final HttpHandler inner;

        private CORSHandler(final HttpHandler theInner, final List<String> theAllowedOrigins) {
            inner = theInner;
            aAllowedOrigins = theAllowedOrigins;
            // An empty origin list, or a list holding only "*", allows every origin. In that case
            // the response advertises "*" instead of echoing the origin.
            aAllowAllOrigins = aAllowedOrigins.isEmpty() || (aAllowedOrigins.size() == 1 && aAllowedOrigins.get(0).equals(WILDCARD));
        }

        @Override
        public void handleRequest(final HttpServerExchange exchange) throws Exception {
            if (exchange.getRequestHeaders().contains(Headers.ORIGIN)) {

                // The header was just checked to be present, so get() here does not fail.
                final String aOrigin = HttpServerExchanges.Requests.header(exchange, "Origin").get();
                final boolean aAllowedOrigin = aAllowAllOrigins || aAllowedOrigins.contains(aOrigin);
                final boolean aAllowedMethod = ALLOWED_METHODS.contains(exchange.getRequestMethod());
                // Headers are added when the response is committed, after the inner handler has
                // finished. Inner handlers therefore cannot drop them by resetting the headers.
                exchange.addResponseCommitListener((ex) -> {

                    // For an allowed origin with a standard method, only the request's own method
                    // is echoed back as allowed.
                    if (aAllowedOrigin && aAllowedMethod) {
                        HttpServerExchanges.Responses.addHeader(exchange, HttpString.tryFromString("Access-Control-Allow-Methods"), exchange.getRequestMethod().toString());
                        HttpServerExchanges.Responses.addHeader(exchange, HttpString.tryFromString("Access-Control-Allow-Origin"), aAllowAllOrigins ? WILDCARD : aOrigin);
                    }
                    else if (aAllowedOrigin && exchange.getRequestMethod().equals(Methods.OPTIONS)) {
                        String aMethodName = HttpServerExchanges.Requests.header(exchange, "Access-Control-Request-Method").orElse(null);
                        String aRequestHeaders = HttpServerExchanges.Requests.header(exchange, "Access-Control-Request-Headers").orElse(null);

                        exchange.setStatusCode(200);
                        HttpServerExchanges.Responses.addHeader(exchange, HttpString.tryFromString("Access-Control-Allow-Methods"), aMethodName);
                        HttpServerExchanges.Responses.addHeader(exchange, HttpString.tryFromString("Access-Control-Allow-Origin"), aAllowAllOrigins ? WILDCARD : aOrigin);

                        if (aRequestHeaders != null) {
                            HttpServerExchanges.Responses.addHeader(exchange, HttpString.tryFromString("Access-Control-Allow-Headers"), aRequestHeaders);
                        }
                    }
                });
            }

            inner.handleRequest(exchange);
        }
    }

    /**
     * An HttpHandler that associates a Shiro Subject with the current thread for authorization purposes.
     */
    private static final class SubjectAssociativeHttpHandler implements HttpHandler {

        private final HttpHandler mHandler;

        public SubjectAssociativeHttpHandler(final HttpHandler theHandler) {
            mHandler = theHandler;
        }

        @Override
        public void handleRequest(final HttpServerExchange theExchange) throws Exception {
            // Runs the next handler with the subject attached earlier bound to the Shiro thread
            // context, so authorization checks see that subject.
            ShiroUtils.checkedExecuteAs(theExchange.getAttachment(SUBJECT_KEY), () -> mHandler.handleRequest(theExchange));
        }
    }

    private static class DisabledAuthenticationMechanism implements AuthenticationMechanism {

        private final IdentityManager mIdentityManager;

        private DisabledAuthenticationMechanism(final IdentityManager theIdentityManager) {
            mIdentityManager = theIdentityManager;
        }

        @Override
        public AuthenticationMechanismOutcome authenticate(final HttpServerExchange exchange, final SecurityContext securityContext) {
            // Verifies the fixed root account through the identity manager and records it with the
            // mechanism name "disabled".
            final PasswordCredential credential = new PasswordCredential("root".toCharArray());
            final Account account = mIdentityManager.verify("root", credential);
            securityContext.authenticationComplete(account, "disabled", false);
            return AuthenticationMechanismOutcome.AUTHENTICATED;
        }

        @Override
        public ChallengeResult sendChallenge(final HttpServerExchange exchange, final SecurityContext securityContext) {
            return ChallengeResult.NOT_SENT;
        }
    }
}
