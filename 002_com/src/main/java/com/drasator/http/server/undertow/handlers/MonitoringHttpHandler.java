/*
 * Wraps another Undertow handler so that every request passing through it updates two metrics in a
 * Dropwizard registry: a counter of requests in flight and a histogram of request durations in
 * milliseconds. The constructor registers a port-keyed metric set, and handleRequest raises the
 * counter, starts a stopwatch and adds a completion listener before delegating. When the exchange
 * completes, reportMetrics lowers the counter and records the elapsed time. dispose removes both
 * metrics from the registry.
 */
package com.drasator.http.server.undertow.handlers;

import com.codahale.metrics.Counter;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.SharedMetricRegistries;
import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handler that provides global metrics for requests
 * <ul>
 *     <li>Current active requests</li>
 *     <li>Average time of requests</li>
 * </ul>
 */
public final class MonitoringHttpHandler implements HttpHandler, Disposable {

    /**
     * Handler that does the real work; this class only measures around it.
     */
    private final HttpHandler    mHandler;
    private final HttpMetrics    mMetrics;
    private final MetricRegistry mMetricRegistry;

    /**
     * Registers under the shared "Drasator" registry, so metrics from every handler built this way
     * land in one place, told apart only by port.
     */
    public MonitoringHttpHandler(final int thePort, final HttpHandler theHandler) {
        this(thePort, theHandler, SharedMetricRegistries.getOrCreate("Drasator"));
    }

    public MonitoringHttpHandler(final int thePort, final HttpHandler theHandler, final MetricRegistry theMetricsRegistry) {
        mHandler = theHandler;
        mMetrics = new HttpMetrics(thePort);

        // Names include the port, so a second handler for the same port in the same registry
        // collides with the first one's names until that one is disposed.
        theMetricsRegistry.registerAll(mMetrics);
        mMetricRegistry = theMetricsRegistry;

        Disposables.markCreated(this);
    }


    @Override
    public void handleRequest(final HttpServerExchange theExchange) throws Exception {
        // Raised before delegating so the count covers requests that are still being handled,
        // including ones dispatched to worker threads; it is lowered only in the completion
        // listener.
        mMetrics.currentRequests().inc();

        final Stopwatch aStopwatch = Stopwatch.createStarted();

        // Runs when the exchange finishes, which can be on another thread after handleRequest has
        // returned; nextListener.proceed() must be called so the remaining completion listeners
        // still run.
        theExchange.addExchangeCompleteListener((theCompletedExchange, nextListener) -> {
            aStopwatch.stop();
            reportMetrics(aStopwatch);
            nextListener.proceed();
        });

        mHandler.handleRequest(theExchange);
    }

    @Override
    public void dispose() {
        Disposables.markReleased(this);

        // Removes exactly the two names this handler registered and nothing else in the shared
        // registry.
        mMetrics.getMetrics().keySet().forEach(mMetricRegistry::remove);
    }

    private void reportMetrics(final Stopwatch theRequestTimer) {
        mMetrics.currentRequests().dec();

        // A request taking 250 ms adds a sample of 250; the decaying reservoir favours recent
        // samples when statistics are computed.
        mMetrics.requestTimer().update(theRequestTimer.elapsed(TimeUnit.MILLISECONDS));
    }

    private static final class HttpMetrics implements MetricSet {

        private static final String KEY_CURRENT_REQUESTS = "com.drasator.http.server-%s.currentRequests";
        /**
         * The key holds the whole duration histogram, from which the mean and other statistics are
         * read.
         */
        private static final String KEY_REQUESTS         = "com.drasator.http.server-%s.avgRequestTime";

        private final Counter    mCurrentRequests;
        private final Histogram  mRequestTimes;
        private final ImmutableMap<String, Metric> mMetrics;

        public HttpMetrics(final int thePort) {
            mCurrentRequests = new Counter();
            mRequestTimes = new Histogram(new ExponentiallyDecayingReservoir());

            // Keys embed the port, e.g. port 5820 gives
            // "com.drasator.http.server-5820.currentRequests".
            mMetrics = ImmutableMap.of(String.format(KEY_CURRENT_REQUESTS, thePort), mCurrentRequests,
                                       String.format(KEY_REQUESTS, thePort), mRequestTimes);
        }



        Counter currentRequests() {
            return mCurrentRequests;
        }

        Histogram requestTimer() {
            return mRequestTimes;
        }

        @Override
        public Map<String, Metric> getMetrics() {
            return mMetrics;
        }
    }
}
