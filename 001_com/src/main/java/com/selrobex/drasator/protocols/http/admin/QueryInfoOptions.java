/*
 * Copies a QueryInfo into fields once, at construction, and answers every QueryInfo getter from
 * those fields without calling back into the source.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.QueryInfo;

/**
 * <p>Options wrapper for one {@link QueryInfo}, with the JSON keys of the query listing.</p>
 */
public final class QueryInfoOptions extends JsonOptionsObject implements QueryInfo {
	private String id;
	private String kernelId;
	private String query;
	private String db;
	private String user;
	private long startTime;
	private long endTime;
	private long timeout;
	private boolean reasoning;
	private Status status;

	/**
	 * Calls each getter of theInfo exactly once. A null theInfo throws NullPointerException at the
	 * first call.
	 */
	public QueryInfoOptions(final QueryInfo theInfo) {
		id = theInfo.getID();
		kernelId = theInfo.getKernelID();
		query = theInfo.getQuery();
		db = theInfo.getDB();
		user = theInfo.getUser();
		startTime = theInfo.getStartTime();
		endTime = theInfo.getEndTime();
		timeout = theInfo.getTimeout();
		reasoning = theInfo.isReasoningEnabled();
		status = theInfo.getStatus();
	}

	/**
	 * The values read, e.g. from JSON, as a QueryInfo.
	 */
	public QueryInfo toQueryInfo() {
		// No copy is made. The caller gets this same object, which shares its fields.
		return this;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getKernelID() {
		return kernelId;
	}

	@Override
	public String getQuery() {
		return query;
	}

	@Override
	public String getDB() {
		return db;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	@Override
	public boolean isReasoningEnabled() {
		return reasoning;
	}

	@Override
	public Status getStatus() {
		return status;
	}
}
