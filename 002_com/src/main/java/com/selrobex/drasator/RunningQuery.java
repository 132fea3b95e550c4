package com.selrobex.drasator;

import info.aduna.iteration.AbstractCloseableIteration;
import info.aduna.iteration.CloseableIteration;

import org.openrdf.query.QueryEvaluationException;

/**
 * <p>A query that runs: it ends when its result is closed, when it fails, or when it is killed; a killed query's result
 * fails at its next read, or at the end of the read it is in.</p>
 */
final class RunningQuery implements QueryInfo {
	private final String mID;
	private final String mKernelID;
	private final String mQuery;
	private final String mDB;
	private final String mUser;
	private final long mStartTime = System.currentTimeMillis();
	private final long mTimeout;
	private final boolean mReasoning;
	private final Runnable mOnEnd;

	/**
	 * Volatile, because kill and the listings run on other threads than the one reading the
	 * result.
	 */
	private volatile Status mStatus = Status.RUNNING;
	private volatile long mEndTime = -1;
	private volatile CloseableIteration<?, QueryEvaluationException> mResult;

	RunningQuery(final String theID, final String theKernelID, final String theQuery, final String theDB, final String theUser,
	             final long theTimeout, final boolean theReasoning, final Runnable theOnEnd) {
		mID = theID;
		mKernelID = theKernelID;
		mQuery = theQuery;
		mDB = theDB;
		mUser = theUser;
		mTimeout = theTimeout;
		mReasoning = theReasoning;
		mOnEnd = theOnEnd;
	}

	/**
	 * The result of the query, which ends the query when it is closed
	 */
	<E> CloseableIteration<E, QueryEvaluationException> watch(final CloseableIteration<? extends E, QueryEvaluationException> theResult) {
		final CloseableIteration<E, QueryEvaluationException> aResult = new AbstractCloseableIteration<E, QueryEvaluationException>() {
			@Override
			public boolean hasNext() {
				// The check runs before and after the underlying read, so a kill during a blocking
				// read is seen when that read returns.
				checkKilled();
				final boolean aNext;
				try {
					aNext = theResult.hasNext();
				}
				catch (RuntimeException e) {
					// If the query was killed, the kill error replaces the failure and the status
					// stays KILLED.
					checkKilled();
					end(Status.FAILED);
					throw e;
				}
				checkKilled();
				return aNext;
			}

			@Override
			public E next() {
				checkKilled();
				try {
					return theResult.next();
				}
				catch (RuntimeException e) {
					checkKilled();
					end(Status.FAILED);
					throw e;
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			protected void handleClose() {
				try {
					theResult.close();
				}
				finally {
					// A query that already ended keeps its status, so a killed or failed query
					// stays so when its result closes.
					end(Status.FINISHED);
				}
			}
		};
		// Only the last result watched is kept; close and kill reach only that one.
		mResult = aResult;
		return aResult;
	}

	/**
	 * Closes its result, if any, and ends it
	 */
	void close() {
		if (mResult != null) {
			mResult.close();
		}
		end(Status.FINISHED);
	}

	/**
	 * Ends it and closes its result, which stops the evaluation as a timeout does
	 */
	void kill() {
		// The query is ended before its result is closed, so the FINISHED from handleClose cannot
		// replace KILLED.
		end(Status.KILLED);
		if (mResult != null) {
			mResult.close();
		}
	}

	/**
	 * Synchronized and only from RUNNING, so the status, the end time and the end action are set
	 * once.
	 */
	synchronized void end(final Status theStatus) {
		if (mStatus == Status.RUNNING) {
			mStatus = theStatus;
			mEndTime = System.currentTimeMillis();
			mOnEnd.run();
		}
	}

	private void checkKilled() {
		if (mStatus == Status.KILLED) {
			throw new QueryEvaluationException("The query " + mID + " was killed");
		}
	}

	@Override
	public String getID() {
		return mID;
	}

	@Override
	public String getKernelID() {
		return mKernelID;
	}

	@Override
	public String getQuery() {
		return mQuery;
	}

	@Override
	public String getDB() {
		return mDB;
	}

	@Override
	public String getUser() {
		return mUser;
	}

	@Override
	public long getStartTime() {
		return mStartTime;
	}

	@Override
	public long getEndTime() {
		return mEndTime;
	}

	@Override
	public long getTimeout() {
		return mTimeout;
	}

	@Override
	public boolean isReasoningEnabled() {
		return mReasoning;
	}

	@Override
	public Status getStatus() {
		return mStatus;
	}
}
