package com.drasator.stark.query.io;

import com.selrobex.common.base.Options;
import com.drasator.stark.query.QueryResultHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * An interface for objects capable of parsing a query result and reporting it to a {@link QueryResultHandler}.
 *
 *
 *
 * @param <P> the type of query result handler implemented by this parser implementation
 */
@ThreadSafe
public interface QueryResultParser<P extends QueryResultHandler> {

	/**
	 * Provides access to the file format that is implemented by this query result parser implementation.
	 *
	 * @return A {@link QueryResultFormat} instance.
	 */
	@Nonnull
	QueryResultFormat format();

	/**
	 * Parses the given input stream, reporting parse events to the given query result handler.
	 *
	 * @param theStream An input stream containing a query result.
	 * @param theHandler A {@link QueryResultHandler} implementation that will respond to parse events.
	 * @throws IOException If an IO error occurred during the parse.
	 */
	default void parse(@Nonnull InputStream theStream,
	                   @Nonnull P theHandler) throws IOException {
		// Delegates with empty default options, so implementations only have to provide the
		// three-argument method. Options absent from the set fall back to their own defaults. The
		// caller keeps ownership of the stream.
		parse(theStream, theHandler, QueryResultParserOptions.defaults());
	}

	/**
	 * Parses the given input stream, reporting parse events to the given query result handler.
	 *
	 * @param theStream An input stream containing a query result.
	 * @param theHandler A {@link QueryResultHandler} implementation that will respond to parse events.
	 * @param theOptions Any additional options that must be specified.
	 * @throws IOException If an IO error occurred during the parse.
	 */
	void parse(@Nonnull InputStream theStream, @Nonnull P theHandler, @Nonnull Options theOptions) throws IOException;
}
