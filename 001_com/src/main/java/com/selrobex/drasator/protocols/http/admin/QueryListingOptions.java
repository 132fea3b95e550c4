/*
 * Converts between QueryInfo and QueryInfoOptions: the collection constructor wraps each
 * QueryInfo, and toQueryInfos unwraps them back through toQueryInfo.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.QueryInfo;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * <p>Options wrapper for listing {@link QueryInfo}.</p>
 */
public final class QueryListingOptions extends JsonOptionsObject {
	private Collection<QueryInfoOptions> queries;

	public QueryListingOptions() {
	}

	public QueryListingOptions(final Collection<QueryInfo> theInfos) {
		// Iterables.transform is lazy, so copying into a new ArrayList runs each wrapping once,
		// now, rather than on every later iteration.
		setQueries(Lists.newArrayList(Iterables.transform(theInfos, new Function<QueryInfo, QueryInfoOptions>() {
			@Override
			public QueryInfoOptions apply(final QueryInfo theInfo) {
				return new QueryInfoOptions(theInfo);
			}
		})));
	}

	public Collection<QueryInfoOptions> getQueries() {
		return queries;
	}

	public void setQueries(final Collection<QueryInfoOptions> queries) {
		this.queries = queries;
	}

	public List<QueryInfo> toQueryInfos() {
		// queries stays null after the no-argument constructor until setQueries, so an empty
		// immutable list is returned in that case.
		if (this.queries == null) {
			return ImmutableList.of();
		}

		// The same eager copy runs toQueryInfo once per entry, keeping the input order.
		return Lists.newArrayList(Iterables.transform(this.queries, new Function<QueryInfoOptions, QueryInfo>() {
			@Override
			public QueryInfo apply(final QueryInfoOptions theOption) {
				return theOption.toQueryInfo();
			}
		}));
	}
}
