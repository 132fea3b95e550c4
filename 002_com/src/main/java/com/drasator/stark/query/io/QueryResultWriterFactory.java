package com.drasator.stark.query.io;

import com.selrobex.common.base.Options;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Base interface for query result writer factories.
 *
 *
 *
 */
public interface QueryResultWriterFactory {

	/**
	 * Returns the format of the writers created by this factory.
	 *
	 * @return A query result format; never {@code null}.
	 */
	@Nonnull
	QueryResultFormat format();

	/**
	 * Create a writer using the output stream and options.
	 *
	 *
	 *
	 * @param theOutput The output stream that the writer should write to; never {@code null}.
	 * @param theOptions The options for the writer; never {@code null}.
	 * @return A writer for query results.
	 */
	@Nonnull
	QueryResultWriter create(@Nonnull OutputStream theOutput, @Nonnull Options theOptions);
}
