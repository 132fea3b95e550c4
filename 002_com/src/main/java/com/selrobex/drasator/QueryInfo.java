package com.selrobex.drasator;

import com.selrobex.drasator.plan.eval.ExecutionMonitor;

/**
 * <p>A query that the kernel runs, or ran.</p>
 */
public interface QueryInfo extends ExecutionMonitor {
	/**
	 * RUNNING until the query ends; after that it keeps the first other status it was given.
	 */
	enum Status {
		RUNNING, FINISHED, KILLED, FAILED
	}

	String getID();

	String getKernelID();

	String getQuery();

	String getDB();

	String getUser();

	long getStartTime();

	/**
	 * When it ended, or -1 while it runs
	 */
	long getEndTime();

	/**
	 * Its timeout in milliseconds, or -1 for none
	 */
	long getTimeout();

	boolean isReasoningEnabled();

	Status getStatus();
}
