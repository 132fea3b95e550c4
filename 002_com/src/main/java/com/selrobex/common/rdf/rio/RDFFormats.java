package com.selrobex.common.rdf.rio;

import java.util.Locale;
import java.util.Optional;

import com.google.common.collect.Sets;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.RDFWriterRegistry;
import org.openrdf.rio.Rio;

/** <p>Looks up the registered RDF formats.</p> */
public final class RDFFormats {
	private RDFFormats() {
	}

	/**
	 * The format of a name (e.g. {@code Turtle}, {@code n-quads}, {@code rdfxml}, any case) or a MIME type (parameters ignored).
	 *
	 * @throws IllegalArgumentException when no registered format matches
	 */
	public static RDFFormat of(final String theNameOrMime) {
		// Both sides are reduced to lowercase letters and digits, so RDF/XML, rdf-xml and rdfxml
		// all match.
		final String aName = simple(theNameOrMime);
		// Parser and writer keys, so a format registered for only one side is found too; names are
		// tried before MIME types.
		final Optional<RDFFormat> aFormat = Sets.union(RDFParserRegistry.getInstance().getKeys(), RDFWriterRegistry.getInstance().getKeys()).stream()
		                                        .filter(theFormat -> simple(theFormat.getName()).equals(aName))
		                                        .findFirst();

		return aFormat.or(() -> Rio.getParserFormatForMIMEType(theNameOrMime.trim()))
		              .or(() -> Rio.getWriterFormatForMIMEType(theNameOrMime.trim()))
		              .orElseThrow(() -> new IllegalArgumentException("Unknown RDF format: " + theNameOrMime));
	}

	/** The format of a file name, compressed if it ends with a known compression suffix, or null when unknown. */
	public static RDFFormat forFileName(final String theFileName) {
		for (RDFCompressedFormat.Compression aCompression : RDFCompressedFormat.Compression.values()) {
			// Suffixes are matched in any case, but the base name keeps its case: data.TTL.GZ
			// gives data.TTL.
			if (aCompression != RDFCompressedFormat.Compression.NONE && theFileName.toLowerCase(Locale.ROOT).endsWith(aCompression.getExtension())) {
				final String aBaseName = theFileName.substring(0, theFileName.length() - aCompression.getExtension().length());
				// An unknown base format gives null; the whole name is then not tried.
				return Rio.getParserFormatForFileName(aBaseName).map(theFormat -> RDFCompressedFormat.valueOf(theFormat, aCompression)).orElse(null);
			}
		}

		return Rio.getParserFormatForFileName(theFileName).orElse(null);
	}

	private static String simple(final String theName) {
		return theName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}
}
