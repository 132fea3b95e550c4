package com.selrobex.drasator.query;

import org.openrdf.model.Value;
import org.openrdf.query.Dataset;

/**
 * <p>A SPARQL query or update, prepared on a connection.</p>
 *
 * @param <T> the type of its result
 */
public interface Query<T> {
	/**
	 * For an update T is Void, so the result carries nothing.
	 */
	T execute();

	/**
	 * The plan of the query as text: a line {@code The Query Plan:} followed by the algebra tree
	 */
	String explain();

	/**
	 * Limits its execution time, in milliseconds
	 */
	Query<T> timeout(long theMillis);

	/**
	 * The graphs it reads (and writes); replaces the dataset given in the query text
	 */
	Query<T> dataset(Dataset theDataset);

	/**
	 * Binds a variable of the query to a value
	 */
	Query<T> parameter(String theName, Value theValue);
}
