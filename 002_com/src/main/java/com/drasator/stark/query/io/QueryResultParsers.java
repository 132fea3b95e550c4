/*
 * Loads every QueryResultParser service implementation once, at class initialization, and
 * registers each parser's format with QueryResultFormats. The forFormat, forSelectFormat and
 * forBooleanFormat lookups return the first loaded parser whose format equals the requested one,
 * narrowed to the select or boolean kind where asked. The read helpers pick a parser, feed it a
 * stream and return whatever the handler built from the parse events.
 */
package com.drasator.stark.query.io;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.ServiceLoaders;
import com.google.common.base.Preconditions;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.QueryResultBuilder;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.BooleanQueryResultHandlerImpl;
import com.drasator.stark.query.impl.SelectQueryResultHandlerImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A registry for {@link QueryResultParser} instances supported by Stark.
 *
 *
 */
public final class QueryResultParsers {

	/**
	 * Filled once during class initialization and not changed afterwards by this class. As a
	 * HashSet it has no defined order, so when two parsers share a format, which one the lookups
	 * return is unspecified.
	 */
	private static final Set<QueryResultParser> PARSERS;

	static {
		PARSERS = new HashSet<>();

		ServiceLoaders.instancesOf(QueryResultParser.class)
		              .forEach(PARSERS::add);

		// Registration runs only after the set is full because register calls back into
		// forSelectFormat to classify each format.
		PARSERS.forEach(p -> QueryResultFormats.register(p.format()));
	}

	@Nonnull
	public static Optional<QueryResultParser> forFormat(@Nonnull QueryResultFormat theFormat) {
		// Fails fast with NullPointerException instead of returning an empty Optional for a null
		// format.
		Preconditions.checkNotNull(theFormat);
		return PARSERS.stream()
		              .filter(theParser -> theParser.format()
		                                            .equals(theFormat))
		              .findFirst();
	}

	@Nonnull
	public static Optional<SelectQueryResultParser> forSelectFormat(@Nonnull QueryResultFormat theFormat) {
		Preconditions.checkNotNull(theFormat);
		// Filters by type before comparing formats, so a boolean parser for the same format is
		// never returned here.
		return PARSERS.stream()
		              .filter(SelectQueryResultParser.class::isInstance)
		              .map(SelectQueryResultParser.class::cast)
		              .filter(theParser -> theParser.format()
		                                            .equals(theFormat))
		              .findFirst();
	}

	@Nonnull
	public static Optional<BooleanQueryResultParser> forBooleanFormat(@Nonnull QueryResultFormat theFormat) {
		Preconditions.checkNotNull(theFormat);
		return PARSERS.stream()
		              .filter(BooleanQueryResultParser.class::isInstance)
		              .map(BooleanQueryResultParser.class::cast)
		              .filter(theParser -> theParser.format()
		                                            .equals(theFormat))
		              .findFirst();
	}

	@Nonnull
	public static SelectQueryResult readSelect(@Nonnull Path thePath) throws IOException {
		// Only select formats are considered, so a file whose extension maps to a boolean-only
		// format is rejected with the first IllegalArgumentException.
		QueryResultFormat aFormat = QueryResultFormats.selectFormats()
		                                              .forFile(thePath)
		                                              .orElse(null);
		if (aFormat == null) {
			throw new IllegalArgumentException("Unknown or unsupported file type");
		}

		SelectQueryResultParser aParser = forSelectFormat(aFormat).orElse(null);
		if (aParser == null) {
			throw new IllegalArgumentException("No parser supports files of the given format");
		}

		// The handler collects the parse events; its result is read inside the try block, after
		// the parse and before the stream is closed.
		SelectQueryResultHandlerImpl aHandler = new SelectQueryResultHandlerImpl();
		try (InputStream aInputStream = new FileInputStream(thePath.toFile())) {
			aParser.parse(aInputStream, aHandler);
			return aHandler.result();
		}
	}

	@Nonnull
	public static SelectQueryResult readSelect(@Nonnull InputStream theStream, @Nonnull QueryResultFormat theFormat) throws IOException {
		// Looks up a select parser for the format. Throws IllegalArgumentException when no select
		// parser is registered for it.
		return (SelectQueryResult) read(theStream,
		            QueryResultParsers.forSelectFormat(theFormat)
		                              .orElseThrow(() -> new IllegalArgumentException("Unknown rdf format: " + theFormat)),
		            QueryResultParserOptions.defaults(),
		            new SelectQueryResultHandlerImpl());
	}

	/**
	 * Same as the stream form of readSelect, but looks up a boolean parser, builds a boolean result
	 * and unwraps it to a primitive.
	 */
	public static boolean readBoolean(@Nonnull InputStream theStream, @Nonnull QueryResultFormat theFormat) throws IOException {
		return ((BooleanQueryResult) read(theStream,
		            QueryResultParsers.forBooleanFormat(theFormat)
		                              .orElseThrow(() -> new IllegalArgumentException("Unknown rdf format: " + theFormat)),
		            QueryResultParserOptions.defaults(),
		            new BooleanQueryResultHandlerImpl())).booleanValue();
	}

	@Nonnull
	public static <T> QueryResult<T> read(@Nonnull Path thePath,
	                                      @Nonnull QueryResultFormat theFormat,
	                                      @Nonnull Options theOptions,
	                                      @Nonnull QueryResultBuilder<T> theHandler) throws IOException {
		// The stream opened here is closed after the read, whether it returns or throws.
		try (InputStream aStream = Files.newInputStream(thePath)) {
			return read(aStream, theFormat, theOptions, theHandler);
		}
	}

	@Nonnull
	public static <T> QueryResult<T> read(@Nonnull InputStream theStream,
	                                      @Nonnull QueryResultFormat theFormat,
	                                      @Nonnull Options theOptions,
	                                      @Nonnull QueryResultBuilder<T> theHandler) throws IOException {
		// Unlike readSelect and readBoolean, any parser for the format is accepted, so theHandler
		// must suit that parser's kind.
		return read(theStream,
		            QueryResultParsers.forFormat(theFormat)
		                              .orElseThrow(() -> new IllegalArgumentException("Unknown rdf format: " + theFormat)),
		            theOptions,
		            theHandler);
	}

	@Nonnull
	public static <T> QueryResult<T> read(@Nonnull Path thePath,
	                                      @Nonnull QueryResultParser theParser,
	                                      @Nonnull Options theOptions,
	                                      @Nonnull QueryResultBuilder<T> theHandler) throws IOException {
		// The FileInputStream is closed when the read returns or throws.
		try (FileInputStream aStream = new FileInputStream(thePath.toFile())) {
			return read(aStream, theParser, theOptions, theHandler);
		}
	}

	@Nonnull
	public static <T> QueryResult<T> read(@Nonnull InputStream theStream,
	                                      @Nonnull QueryResultParser theParser,
	                                      @Nonnull Options theOptions,
	                                      @Nonnull QueryResultBuilder<T> theHandler) throws IOException {
		// The parser must run to completion before result is asked for, since the handler
		// assembles its result from the parse events. theStream is left open; closing it belongs
		// to the caller, as the Path overloads do.
		theParser.parse(theStream, theHandler, theOptions);
		return theHandler.result();
	}

	private QueryResultParsers() {
		throw new AssertionError();
	}
}
