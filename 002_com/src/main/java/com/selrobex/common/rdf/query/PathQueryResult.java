package com.selrobex.common.rdf.query;

import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryResult;

/** <p>The result of a path query: each path is the list of its steps, all with the same binding names.</p> */
public interface PathQueryResult extends QueryResult<List<BindingSet>> {
	/**
	 * The names shared by the steps of every path.
	 */
	List<String> getBindingNames();
}
