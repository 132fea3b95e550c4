package com.drasator.stark.query.io;

import com.drasator.stark.query.QueryResultHandler;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An extension of the {@link QueryResultHandler} interface that specifies methods for
 * writing query results to an output source.  Typically implemented in combination with
 * a specific RDF file format.
 *
 *
 *
 * @param <T> the type of result being produced
 */
public interface QueryResultWriter<T> extends QueryResultHandler<T> {

	/**
	 * Notifies the handler that all results have been returned.
	 * @throws ResultWritingFailed if the result handler encountered an irrecoverable error
	 */
	void end() throws ResultWritingFailed;

	/**
	 * Add any links to a header or footer, if the implementation supports such.
	 *
	 * @param theLinks The links; never {@code null}.
	 * @throws ResultWritingFailed if the result writer encountered an error writing to the output
	 */
	void links(@Nonnull List<String> theLinks) throws ResultWritingFailed;

	/**
	 * Notifies the handler of the beginning of the result.
	 *
	 * @throws ResultWritingFailed if the result writer encountered an error writing to the output
	 */
	void start() throws ResultWritingFailed;

	/**
	 * Handle a result value.
	 *
	 * @param theValue The result value; never {@code null}. The type depends on the query result that I am handling (e.g. statement for a graph, etc).
	 * @throws ResultWritingFailed if the result writer encountered an error writing to the output
	 */
	void handle(@Nonnull T theValue) throws ResultWritingFailed;

	/**
	 * Handles the given namespace from a {@link com.drasator.stark.query.SelectQueryResult} query that included namespaces.
	 *
	 * This should be called after {@link #start()} and before {@link #end()}.
	 *
	 * @param thePrefix The prefix.
	 * @param theNamespace The namespace.
	 * @throws ResultWritingFailed if the result writer encountered an error writing to the output
	 */
	void namespace(@Nonnull String thePrefix, @Nonnull String theNamespace) throws ResultWritingFailed;

	
	
	/**
	 * Get the format of the query result writer.
	 *
	 * @return The query result format; never {@code null}
	 */
	@Nonnull
	QueryResultFormat format();
}
