/*
 * Presents one boolean as a one-element query result. hasNext stays true until next has returned
 * the value once or close has run.
 */
package com.selrobex.common.openrdf.query;

import java.util.NoSuchElementException;

import org.openrdf.query.QueryResult;

/** <p>The result of an ASK query: one boolean.</p> */
public final class BooleanQueryResult implements QueryResult<Boolean> {
	private final boolean mValue;

	private boolean mDone;

	public BooleanQueryResult(final boolean theValue) {
		mValue = theValue;
	}

	@Override
	public boolean hasNext() {
		return !mDone;
	}

	@Override
	public Boolean next() {
		// A second next, or a next after close, throws, as the Iterator contract asks.
		if (mDone) {
			throw new NoSuchElementException();
		}
		mDone = true;
		return mValue;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		// Closing only marks the result consumed, because nothing is held to release.
		mDone = true;
	}
}
