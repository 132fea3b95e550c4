/*
 * Registers every query that runs on the kernel under a sequential id, keeping it until the
 * query's end callback removes it and stops its timer. Callers list, look up and kill these
 * entries, filtered so that each user sees only the queries it owns or those on databases where it
 * may run admin actions.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.codahale.metrics.Timer;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * <p>The queries that run. A user sees, and may kill, the own queries and those on the databases where it may execute
 * admin actions.</p>
 */
public final class QueryManager {
	/**
	 * Random per manager, so query ids, which restart at 1, are told apart across kernel
	 * instances.
	 */
	private final String mKernelID = UUID.randomUUID().toString();
	private final AtomicLong mLastID = new AtomicLong();
	private final Map<String, RunningQuery> mQueries = new ConcurrentHashMap<>();

	QueryManager() {
	}

	public Collection<QueryInfo> getAllQueries() {
		return mQueries.values().stream().filter(QueryManager::isVisible).collect(Collectors.toList());
	}

	public QueryInfo getQuery(final String theID) {
		final RunningQuery aQuery = mQueries.get(theID);
		// A query hidden from the user gets the same not-found error as an unknown id.
		if (aQuery == null || !isVisible(aQuery)) {
			throw new QueryNotFoundException("Query not found: " + theID);
		}
		return aQuery;
	}

	/**
	 * Goes through getQuery, so only a query visible to the current user can be killed.
	 */
	public void killQuery(final String theID) {
		((RunningQuery) getQuery(theID)).kill();
	}

	/**
	 * Registers a query of the current user until it ends; the timer measures it
	 */
	RunningQuery start(final String theDB, final String theQuery, final long theTimeout, final boolean theReasoning, final Timer theTimer) {
		// Ids are decimal strings of a counter starting at 1, unique within this manager.
		final String aID = String.valueOf(mLastID.incrementAndGet());
		final Timer.Context aTime = theTimer.time();
		// The callback runs once, when RunningQuery first leaves the running state; it removes the
		// entry and stops the timer started here.
		final RunningQuery aQuery = new RunningQuery(aID, mKernelID, theQuery, theDB, ShiroUtils.currentUser(), theTimeout, theReasoning, () -> {
			mQueries.remove(aID);
			aTime.stop();
		});
		mQueries.put(aID, aQuery);
		return aQuery;
	}

	private static boolean isVisible(final QueryInfo theQuery) {
		return theQuery.getUser().equals(ShiroUtils.currentUser()) || Kernel.permitted(ActionType.EXECUTE, CoreResourceType.ADMIN, theQuery.getDB());
	}
}
