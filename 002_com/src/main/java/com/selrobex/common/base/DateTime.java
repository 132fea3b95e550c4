/*
 * Wraps an epoch-millisecond count as a value. Equality and hash use only the count, and toString
 * prints it as an ISO-8601 UTC instant, so 0 gives 1970-01-01T00:00:00Z.
 */
package com.selrobex.common.base;

import java.time.Instant;

/**
 * <p>A point in time, in milliseconds since the epoch.</p>
 */
public final class DateTime {
	private final long mMillis;

	public DateTime(final long theMillis) {
		mMillis = theMillis;
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof DateTime && ((DateTime) theObj).mMillis == mMillis;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mMillis);
	}

	@Override
	public String toString() {
		return Instant.ofEpochMilli(mMillis).toString();
	}
}
