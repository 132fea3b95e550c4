package com.selrobex.drasator.protocols.http.server;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Sampling;
import com.codahale.metrics.Snapshot;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpService;

import io.undertow.server.HttpServerExchange;

import java.net.HttpURLConnection;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * <p>Answers with the metrics as JSON, name to value, at its root, and with only those whose name holds a given
 * field (a run of whole dot-separated segments) at {@code <root>/{field}}.</p>
 */
final class StatusService implements HttpService {

	/**
	 * <p>Chooses the metrics to show for a request.</p>
	 */
	interface Filter {
		/**
		 * Asked per metric after the name test; false leaves the metric out of the answer.
		 */
		boolean test(HttpServerExchange theExchange, String theName, Metric theMetric);
	}

	private final MetricRegistry mMetrics;
	private final Filter mFilter;
	private final Predicate<HttpServerExchange> mAccessCheck;

	StatusService(final MetricRegistry theMetrics, final Filter theFilter, final Predicate<HttpServerExchange> theAccessCheck) {
		mMetrics = theMetrics;
		mFilter = theFilter;
		mAccessCheck = theAccessCheck;
	}

	@Nonnull
	@Override
	public String name() {
		return "Status";
	}

	@GET
	@Produces("application/json")
	public void status(final HttpServerExchange theExchange) {
		write(theExchange, theName -> true);
	}

	@GET
	@Path("{field}")
	@Produces("application/json")
	public void field(final HttpServerExchange theExchange) {
		// Dots around both the field and the name make only whole segments match: "jvm" matches
		// "a.jvm.b" and "jvm", but not "jvms.x".
		final String aField = "." + ProtocolUtils.requiredParameter(theExchange, "field") + ".";
		write(theExchange, theName -> ("." + theName + ".").contains(aField));
	}

	/**
	 * The access check may throw instead of answering false, e.g. for an unknown database.
	 */
	private void write(final HttpServerExchange theExchange, final Predicate<String> theNames) {
		// Checked before any metric is read, so a refused request sees none of them.
		if (!mAccessCheck.test(theExchange)) {
			theExchange.setStatusCode(HttpURLConnection.HTTP_FORBIDDEN).endExchange();
			return;
		}
		final JsonObject aObj = new JsonObject();
		// Copied into a TreeMap so that the JSON lists the names in sorted order.
		new TreeMap<>(mMetrics.getMetrics()).forEach((theName, theMetric) -> {
			if (theNames.test(theName) && mFilter.test(theExchange, theName, theMetric)) {
				aObj.add(theName, toJSON(theMetric));
			}
		});
		HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
	}

	/**
	 * A gauge gives its value and a counter its count; meters, timers and histograms give an object with their count,
	 * rates per second and value statistics, as they have them.
	 */
	private static JsonElement toJSON(final Metric theMetric) {
		if (theMetric instanceof Gauge) {
			final Object aValue = ((Gauge<?>) theMetric).getValue();
			// NaN and the infinities are not valid JSON numbers, so they fall through and are
			// written as text.
			if (aValue instanceof Number && Double.isFinite(((Number) aValue).doubleValue())) {
				return new JsonPrimitive((Number) aValue);
			}
			// A Boolean stays a boolean and null becomes JSON null; anything else is written as
			// its toString.
			return aValue instanceof Boolean ? new JsonPrimitive((Boolean) aValue) : aValue == null ? JsonNull.INSTANCE : new JsonPrimitive(aValue.toString());
		}
		if (theMetric instanceof Counter) {
			// A counter is also Counting; it is handled here so that it gives a bare number rather
			// than an object.
			return new JsonPrimitive(((Counter) theMetric).getCount());
		}
		// A metric of none of the known kinds gives an empty object.
		final JsonObject aObj = new JsonObject();
		if (theMetric instanceof Counting) {
			aObj.addProperty("count", ((Counting) theMetric).getCount());
		}
		if (theMetric instanceof Metered) {
			final Metered aMeter = (Metered) theMetric;
			aObj.addProperty("meanRate", aMeter.getMeanRate());
			aObj.addProperty("oneMinuteRate", aMeter.getOneMinuteRate());
			aObj.addProperty("fiveMinuteRate", aMeter.getFiveMinuteRate());
			aObj.addProperty("fifteenMinuteRate", aMeter.getFifteenMinuteRate());
		}
		if (theMetric instanceof Sampling) {
			final Snapshot aSnapshot = ((Sampling) theMetric).getSnapshot();
			aObj.addProperty("min", aSnapshot.getMin());
			aObj.addProperty("max", aSnapshot.getMax());
			aObj.addProperty("mean", aSnapshot.getMean());
			aObj.addProperty("median", aSnapshot.getMedian());
			aObj.addProperty("p95", aSnapshot.get95thPercentile());
			aObj.addProperty("p99", aSnapshot.get99thPercentile());
		}
		return aObj;
	}
}
