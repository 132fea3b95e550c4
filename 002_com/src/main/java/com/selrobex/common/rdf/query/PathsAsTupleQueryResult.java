/*
 * Flattens paths into rows for a tuple result. hasNext pulls one path at a time, makes an iterator
 * of its steps and puts an EmptyBindingSet before every path but the first. next relies on hasNext
 * to move forward. close closes the wrapped paths.
 */
package com.selrobex.common.rdf.query;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import com.google.common.collect.Iterators;

import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.EmptyBindingSet;

/** <p>The steps of the paths as rows, an empty row between two paths.</p> */
public final class PathsAsTupleQueryResult implements TupleQueryResult {
	private final PathQueryResult mPaths;

	private Iterator<BindingSet> mRows = Collections.emptyIterator();

	/**
	 * Set to false once the first path is taken, even when that path has no steps.
	 */
	private boolean mFirst = true;

	public PathsAsTupleQueryResult(final PathQueryResult thePaths) {
		mPaths = thePaths;
	}

	@Override
	public List<String> getBindingNames() {
		return mPaths.getBindingNames();
	}

	@Override
	public boolean hasNext() {
		// An empty first path is skipped, but the next path still gets a separator. For example,
		// paths [], [b] give the rows empty, b. A later empty path gives a lone separator, so [a],
		// [], [b] give a, empty, empty, b.
		while (!mRows.hasNext() && mPaths.hasNext()) {
			final Iterator<BindingSet> aSteps = mPaths.next().iterator();
			mRows = mFirst ? aSteps : Iterators.concat(Iterators.singletonIterator(EmptyBindingSet.getInstance()), aSteps);
			mFirst = false;
		}
		return mRows.hasNext();
	}

	@Override
	public BindingSet next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mRows.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		mPaths.close();
	}
}
