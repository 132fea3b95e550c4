package com.selrobex.drasator.query;

import com.selrobex.drasator.plan.eval.ExecutionMonitor;

import org.openrdf.query.QueryResult;

/**
 * <p>A read query: SELECT, CONSTRUCT, DESCRIBE or ASK.</p>
 */
public interface IndexQuery<T extends QueryResult<?>> extends Query<T> {
	/**
	 * Overridden only to narrow the result to T, a QueryResult, for read queries.
	 */
	@Override
	T execute();

	boolean isSelect();

	/**
	 * Whether it is a CONSTRUCT or DESCRIBE query
	 */
	boolean isGraph();

	boolean isPath();

	IndexQuery<T> limit(long theLimit);

	IndexQuery<T> offset(long theOffset);

	/**
	 * Watches its last execution, null before it runs
	 */
	ExecutionMonitor getMonitor();
}
