/*
 * Keeps the set of known query result formats and records which of them can be parsed as SELECT
 * results. The class initializer creates the two sets, then touches the parser and writer
 * registries so that their own initializers load service implementations and call register for
 * each format they report. register adds the format to FORMATS and, when a select parser handles
 * it, to SELECT_FORMATS; selectFormats and booleanFormats split FORMATS by that set, and the
 * forMime lookups search inside one side. Declaring a constant here does not add it to FORMATS; it
 * reaches the lookups only through register.
 */
package com.drasator.stark.query.io;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.io.FileFormatImpl;
import com.drasator.stark.io.SupportedFileFormats;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A registry for {@link QueryResultFormat}s.
 *
 *
 */
public final class QueryResultFormats {

	/**
	 * The SPARQL XML Query Results Format for SELECT results.
	 */
	// implements http://www.w3.org/ns/formats/SPARQL_Results_XML
	public static final QueryResultFormat XML = new QueryResultFormatImpl("SPARQL/XML",
	                                                                      Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_XML"),
	                                                                      ImmutableList.of("application/sparql-results+xml", "application/xml"),
	                                                                      ImmutableList.of("srx", "xml"));

	/**
	 * The SPARQL XML Query Results Format for ASK queries. It is identical to the SPARQL XML Query Results
	 * Format for SELECT results.
	 */
	public static final QueryResultFormat XML_BOOLEAN = new QueryResultFormatImpl("SPARQL/XML Boolean",
	                                                                              Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_XML"),
	                                                                              ImmutableList.of("application/sparql-results+xml", "application/xml"),
	                                                                              ImmutableList.of("srx", "xml"));

	/**
	 * The SPARQL JSON Query Results Format for SELECT results.
	 */
	// implements http://www.w3.org/ns/formats/SPARQL_Results_JSON
	public static final QueryResultFormat JSON = new QueryResultFormatImpl("SPARQL/JSON",
	                                                                       Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_JSON"),
	                                                                       ImmutableList.of("application/sparql-results+json", "application/json"),
	                                                                       ImmutableList.of("srj", "json"));

	/**
	 * The SPARQL JSON Query Results Format is the same for SELECT and ASK queries.
	 */
	// implements http://www.w3.org/ns/formats/SPARQL_Results_JSON
	public static final QueryResultFormat JSON_BOOLEAN = new QueryResultFormatImpl("SPARQL/JSON",
	                                                                               Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_JSON"),
	                                                                               ImmutableList.of("application/sparql-results+json", "application/json"),
	                                                                               ImmutableList.of("srj", "json"));

	/**
	 * SPARQL Query Results TSV Format for SELECT results.
	 */
	// implements http://www.w3.org/ns/formats/SPARQL_Results_TSV
	public static final QueryResultFormat TSV = new QueryResultFormatImpl("SPARQL/TSV",
	                                                                      Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_TSV"),
	                                                                      ImmutableList.of("text/tab-separated-values"),
	                                                                      ImmutableList.of("tsv"));

	/**
	 * SPARQL Query Results CSV Format for SELECT results.
	 */
	public static final QueryResultFormat CSV = new QueryResultFormatImpl("SPARQL/CSV",
	                                                                      Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_CSV"),
	                                                                      ImmutableList.of("text/csv"),
	                                                                      ImmutableList.of("csv"));

	/**
	 * SPARQL Boolean Results Text Format for ASK results.
	 */
	public static final QueryResultFormat TEXT = new QueryResultFormatImpl("TEXT",
	                                                                       Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_TEXT"),
	                                                                       ImmutableList.of("text/boolean"),
	                                                                       ImmutableList.of("txt"),
	                                                                       Charsets.US_ASCII);

	/**
	 * SPARQL bindings in the Binary Query Results Format for SELECT results.
	 */
	public static final QueryResultFormat BINARY = new QueryResultFormatImpl("BINARY",
	                                                                         Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_BINARY"),
	                                                                         ImmutableList.of("application/x-binary-rdf-results-table"),
	                                                                         ImmutableList.of("bqr"));

	/**
	 * Formats for which QueryResultParsers found a SelectQueryResultParser; every registered
	 * format not in it is treated as a boolean format.
	 */
	private static final Set<QueryResultFormat> SELECT_FORMATS;
	/**
	 * All registered formats, queried by path, file name and MIME type.
	 */
	private static final SupportedFileFormats<QueryResultFormat> FORMATS;

	static {
		// Both sets must exist before the other registries are touched, because their initializers
		// call register, which writes to these sets while this initializer is still running on the
		// same thread.
		SELECT_FORMATS = new HashSet<>();
		FORMATS = new SupportedFileFormats<>();

		// load the parser and writer registries so that their formats get registered
		QueryResultParsers.forFormat(CSV);
		// The writer is created on a stream that discards output and is then dropped; the call
		// only forces QueryResultWriters to load its factories and register their formats, and an
		// empty result is ignored.
		QueryResultWriters.to(ByteStreams.nullOutputStream(), CSV);

		// Scans every format registered so far for a select parser; register does the same check
		// per format, and this pass repeats it for the whole set once both registries are loaded.
		FORMATS.forEach(fmt -> QueryResultParsers.forSelectFormat(fmt)
		                                         .map(QueryResultParser::format)
		                                         .ifPresent(SELECT_FORMATS::add));
	}

	@Nonnull
	public static Optional<QueryResultFormat> forFile(@Nonnull Path thePath) {
		// Delegates to the registry's path lookup; an empty Optional means no registered format
		// matched.
		return FORMATS.forFile(thePath);
	}

	@Nonnull
	public static Optional<QueryResultFormat> forFileName(@Nonnull String thePath) {
		return FORMATS.forFileName(thePath);
	}

	@Nonnull
	public static Optional<QueryResultFormat> forMime(@Nonnull String theMime) {
		// Searches all registered formats, select and boolean alike; forMimeSelect and
		// forMimeBoolean restrict the search to one side.
		return FORMATS.forMime(theMime);
	}

	@Nonnull
	public static Optional<QueryResultFormat> forMimeSelect(@Nonnull String theMime) {
		// Builds the select subset on each call, so formats registered later are included.
		return selectFormats()
				.forMime(theMime);
	}

	@Nonnull
	public static SupportedFileFormats<QueryResultFormat> selectFormats() {
		// Keeps the formats found in SELECT_FORMATS, for example SPARQL/CSV once a loaded select
		// parser reports that format.
		return FORMATS.only(SELECT_FORMATS::contains);
	}

	@Nonnull
	public static SupportedFileFormats<QueryResultFormat> booleanFormats() {
		// The complement of selectFormats: any format without a select parser lands here,
		// including formats reported only by a writer, so a SELECT format that has a writer but no
		// parser is listed as boolean.
		return FORMATS.only(f -> !SELECT_FORMATS.contains(f));
	}

	@Nonnull
	public static Optional<QueryResultFormat> forMimeBoolean(@Nonnull String theMime) {
		return booleanFormats()
				.forMime(theMime);
	}

	/**
	 * Adds the format, then asks QueryResultParsers for a select parser of it and stores that
	 * parser's format, which equals theFormat by the lookup's filter. Because SELECT_FORMATS is a
	 * HashSet, registering a format twice leaves it there once.
	 */
	public static void register(QueryResultFormat theFormat) {
		FORMATS.add(theFormat);

		// check for parsers
		QueryResultParsers.forSelectFormat(theFormat)
		                  .map(QueryResultParser::format)
		                  .ifPresent(SELECT_FORMATS::add);
	}

	/**
	 * Builds a UTF-8 format from the given parts, registers it as above and returns it so the
	 * caller can use it for lookups and writers.
	 */
	public static QueryResultFormat register(@Nonnull String theName,
	                                         @Nonnull IRI theId,
	                                         @Nonnull List<String> theMimetypes,
	                                         @Nonnull List<String> theFileExtensions) {
		QueryResultFormat aFormat = new QueryResultFormatImpl(theName,
		                                                      theId,
		                                                      theMimetypes,
		                                                      theFileExtensions,
		                                                      Charsets.UTF_8);
		register(aFormat);
		return aFormat;
	}

	/**
	 * FileFormat implementation behind every constant here; it adds a charset and an IRI
	 * identifier to the name, MIME types and extensions held by FileFormatImpl.
	 */
	private static final class QueryResultFormatImpl extends FileFormatImpl implements QueryResultFormat {

		private final IRI mId;
		private final Charset mCharset;

		/**
		 * Defaults the charset to UTF-8; among the constants above only TEXT passes another one,
		 * US-ASCII.
		 */
		public QueryResultFormatImpl(@Nonnull String theName,
		                             @Nonnull IRI theId,
		                             @Nonnull List<String> theMimetypes,
		                             @Nonnull List<String> theFileExtensions) {
			this(theName, theId, theMimetypes, theFileExtensions, Charsets.UTF_8);
		}

		public QueryResultFormatImpl(@Nonnull String theName,
		                        @Nonnull IRI theId,
		                        @Nonnull List<String> theMimetypes,
		                        @Nonnull List<String> theFileExtensions,
		                        @Nonnull Charset theCharset) {
			super(theName, theMimetypes, theFileExtensions);
			mId = theId;
			mCharset = theCharset;
		}

		@Nonnull
		@Override
		public Charset charset() {
			// Reports the charset given at construction, UTF-8 unless a caller chose otherwise.
			return mCharset;
		}
	}

	/**
	 * Throwing here blocks instantiation even through reflection; the class is used only through
	 * its static members.
	 */
	private QueryResultFormats() {
		throw new AssertionError();
	}
}
