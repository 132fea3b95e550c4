/*
 * Loads every QueryResultWriterFactory service once, registers each factory's format with
 * QueryResultFormats, and turns a query result into output. The write overloads dispatch on result
 * kind, open a file when given a Path, obtain a writer from the first factory whose format
 * matches, and drive it through start, the content and end in that order.
 */
package com.drasator.stark.query.io;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.ServiceLoaders;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.BooleanQueryResultHandler;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A registry to create writers for query results.
 *
 *
 */
public final class QueryResultWriters {

	/**
	 * Filled during class initialization; as a HashSet it has no defined order, so if several
	 * factories share a format, which one to picks is unspecified.
	 */
	private static final Set<QueryResultWriterFactory> WRITERS = new HashSet<>();

	static {
		ServiceLoaders.instancesOf(QueryResultWriterFactory.class)
		              .forEach(WRITERS::add);

		// Registering here makes formats that have only a writer visible to QueryResultFormats
		// lookups.
		WRITERS.forEach(p -> QueryResultFormats.register(p.format()));
	}

	public static void write(@Nonnull QueryResult theResult,
	                         @Nonnull Path thePath,
	                         @Nonnull QueryResultFormat theQueryResultFormat) throws IOException, ResultWritingFailed {
		// Any other result kind raises IllegalArgumentException before a file is opened.
		if (theResult instanceof SelectQueryResult) {
			write((SelectQueryResult) theResult, thePath, theQueryResultFormat);
		}
		else if (theResult instanceof BooleanQueryResult) {
			write((BooleanQueryResult) theResult, thePath, theQueryResultFormat);
		}
		else {
			throw new IllegalArgumentException("Unsupported result type");
		}
	}

	public static void write(@Nonnull BooleanQueryResult theResult,
	                         @Nonnull Path thePath,
	                         @Nonnull QueryResultFormat theQueryResultFormat) throws IOException, ResultWritingFailed {
		// FileOutputStream creates or truncates the file, and it is closed once the writer
		// finishes or fails.
		try (OutputStream aOut = new FileOutputStream(thePath.toFile())) {
			write(theResult, aOut, theQueryResultFormat);
		}
	}

	public static void write(@Nonnull BooleanQueryResult theResult,
	                         @Nonnull OutputStream theOutput,
	                         @Nonnull QueryResultFormat theQueryResultFormat) throws IOException, ResultWritingFailed {

		BooleanQueryResultWriter aWriter = to(theOutput, theQueryResultFormat)
						.map(BooleanQueryResultWriter.class::cast)
						.orElse(null);

		// An empty Optional from to, meaning no factory for the format, becomes
		// IllegalArgumentException.
		if (aWriter == null) {
			throw new IllegalArgumentException("Unknown or unsupported result format");
		}

		// The value is passed as the primitive through the BooleanQueryResultHandler type, and end
		// is reached only if start and handle return normally.
		aWriter.start();
		((BooleanQueryResultHandler) aWriter).handle(theResult.booleanValue());
		aWriter.end();
	}

	public static void write(@Nonnull SelectQueryResult theResult,
	                         @Nonnull Path thePath,
	                         @Nonnull QueryResultFormat theQueryResultFormat) throws IOException, ResultWritingFailed {

		try (OutputStream aOut = new FileOutputStream(thePath.toFile())) {
			write(theResult, aOut, theQueryResultFormat);
		}
	}

	public static void write(@Nonnull SelectQueryResult theResult,
	                         @Nonnull OutputStream theOutput,
	                         @Nonnull QueryResultFormat theQueryResultFormat) throws IOException, ResultWritingFailed {

		SelectQueryResultWriter aWriter = to(theOutput, theQueryResultFormat)
						.map(SelectQueryResultWriter.class::cast)
						.orElse(null);

		if (aWriter == null) {
			throw new IllegalArgumentException("Unknown or unsupported result format");
		}

		write(theResult, aWriter);
	}

	public static void write(@Nonnull SelectQueryResult theResult,
	                         @Nonnull SelectQueryResultWriter theWriter) throws IOException, ResultWritingFailed {
		// The result is closed when writing ends or fails, so it cannot be read again afterward.
		// Variables are written after start and before any row, and end runs only once every row
		// has been handled.
		try (SelectQueryResult aResult = theResult) {
			theWriter.start();
			theWriter.variables(theResult.variables());
			theResult.stream()
			         .forEach(theWriter::handle);
			theWriter.end();
		}
	}

	public static Optional<QueryResultWriter> to(@Nonnull OutputStream theOutput, @Nonnull QueryResultFormat theFormat) {
		// Uses WriterOptions.defaults() as the options.
		return to(theOutput, theFormat, WriterOptions.defaults());
	}

	public static Optional<BooleanQueryResultWriter> to(@Nonnull QueryResultFormat theFormat,
	                                        @Nonnull OutputStream theOutputStream,
	                                        @Nonnull Options theOptions) {
		// Takes the format first, unlike the other overloads, and returns the writer typed as a
		// BooleanQueryResultWriter.
		return WRITERS.stream()
		              .filter(f -> f.format().equals(theFormat))
		              .map(f -> f.create(theOutputStream, theOptions))
		              .map(BooleanQueryResultWriter.class::cast)
		              .findFirst();
	}

	public static Optional<QueryResultWriter> to(@Nonnull OutputStream theOutput, @Nonnull QueryResultFormat theFormat, @Nonnull Options theOptions) {
		// The stream is lazy, so create is called only for the first matching factory; an
		// unmatched format yields an empty Optional and creates no writer.
		return WRITERS.stream()
		              .filter(theFactory -> theFactory.format()
		                                            .equals(theFormat))
		              .map(theFactory -> theFactory.create(theOutput, theOptions))
		              .findFirst();
	}

	private QueryResultWriters() {
		throw new AssertionError();
	}
}
