package com.selrobex.common.rdf.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import com.google.common.io.ByteSource;
import com.google.common.io.MoreFiles;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFFormats;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.SESAME;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.RDFHandlerWrapper;

/** <p>Statement sources parsed with Rio from files or bytes, decompressed per {@link RDFCompressedFormat}.</p> */
public final class StreamStatementSources {
	private static final ValueFactory FACTORY = SimpleValueFactory.getInstance();

	/** The base IRI of relative IRIs in the data, the same as the one of the HTTP API. */
	private static final String BASE = "tag:drasator:api:";

	private StreamStatementSources() {
	}

	/** A creator of sources parsed with the configuration; a null format is taken from the file name, else it is the default format. */
	public static StatementSourceCreator reusable(final RDFFormat theDefaultFormat, final ParserConfig theConfig) {
		return new StatementSourceCreator(theDefaultFormat, theConfig);
	}

	/**
	 * <p>Creates sources. A forced context replaces the context of every statement ({@link SESAME#NIL} forces the default graph); with
	 * none, the statements keep their own.</p>
	 */
	public static final class StatementSourceCreator {
		private final RDFFormat mDefaultFormat;

		private final ParserConfig mConfig;

		private StatementSourceCreator(final RDFFormat theDefaultFormat, final ParserConfig theConfig) {
			mDefaultFormat = theDefaultFormat;
			mConfig = theConfig;
		}

		/**
		 * A source of the file.
		 *
		 * @param isTemporary whether the file is deleted once handled; such a source can be handled only once
		 */
		public StatementSource create(final RDFFormat theFormat, final File theFile, final Resource theContext, final boolean isTemporary) throws IOException {
			// The format is resolved here, once, not at each handle.
			final StatementSource aSource = source(format(theFormat, theFile.getName()), MoreFiles.asByteSource(theFile.toPath()), theContext);

			// The file is deleted in finally, so also when parsing fails; a second handle then has
			// no file to read.
			return !isTemporary ? aSource : theHandler -> {
				try {
					aSource.handle(theHandler);
				}
				finally {
					Files.deleteIfExists(theFile.toPath());
				}
			};
		}

		public StatementSource create(final RDFFormat theFormat, final ByteSource theBytes, final Resource theContext) throws IOException {
			// Bytes have no file name to take a format from.
			return source(format(theFormat, ""), theBytes, theContext);
		}

		/** A source of a file on the server, which must exist; the file is left in place. */
		public StatementSource createRef(final RDFFormat theFormat, final File theFile, final Resource theContext) throws IOException {
			// Checked here so a missing file fails at once rather than when the source is handled.
			if (!theFile.isFile()) {
				throw new IllegalArgumentException("No such file: " + theFile);
			}
			return create(theFormat, theFile, theContext, false);
		}

		private RDFFormat format(final RDFFormat theFormat, final String theFileName) {
			final RDFFormat aFormat = theFormat != null ? theFormat : RDFFormats.forFileName(theFileName);
			return aFormat != null ? aFormat : mDefaultFormat;
		}

		private StatementSource source(final RDFFormat theFormat, final ByteSource theData, final Resource theContext) {
			// A null compression means the data is read as is.
			final RDFCompressedFormat.Compression aCompression = RDFCompressedFormat.getCompression(theFormat);
			final RDFFormat aFormat = RDFCompressedFormat.getBaseFormat(theFormat);

			return theHandler -> {
				// A new parser at each handle: the source holds no parse state between handles.
				final RDFParser aParser = Rio.createParser(aFormat);
				aParser.setParserConfig(mConfig);
				aParser.setRDFHandler(new RDFHandlerWrapper(theHandler) {
					// Start and end are not passed on, so several sources can stream into one
					// document that the caller starts and ends, as write in StatementSources does.
					@Override
					public void startRDF() {
					}

					@Override
					public void endRDF() {
					}

					@Override
					public void handleStatement(final Statement theStatement) {
						super.handleStatement(theContext == null ? theStatement : withContext(theStatement, theContext));
					}
				});

				// The raw stream is declared first, so it is closed even when opening the
				// decompressor fails, e.g. on a bad gzip header.
				try (InputStream aRaw = new BufferedInputStream(theData.openStream());
				     InputStream aIn = aCompression == null ? aRaw : aCompression.decompress(aRaw)) {
					aParser.parse(aIn, BASE);
				}
			};
		}

		private static Statement withContext(final Statement theStatement, final Resource theContext) {
			// SESAME.NIL becomes no context, so the statement goes to the default graph.
			return SESAME.NIL.equals(theContext) ? FACTORY.createStatement(theStatement.getSubject(), theStatement.getPredicate(), theStatement.getObject())
			                                     : FACTORY.createStatement(theStatement.getSubject(), theStatement.getPredicate(), theStatement.getObject(), theContext);
		}
	}
}
