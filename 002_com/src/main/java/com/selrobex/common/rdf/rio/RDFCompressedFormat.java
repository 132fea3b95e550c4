package com.selrobex.common.rdf.rio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.openrdf.rio.RDFFormat;

/** <p>An RDF format whose data is compressed; its MIME types and file extensions are those of the base format.</p> */
public final class RDFCompressedFormat extends RDFFormat {
	/** <p>The compressions that {@code java.util.zip} supports.</p> */
	public enum Compression {
		NONE(""), GZIP(".gz"), ZIP(".zip");

		private final String mExtension;

		Compression(final String theExtension) {
			mExtension = theExtension;
		}

		/** The compression of a name, an extension or a Content-Encoding value (any case). */
		public static Compression of(final String theName) {
			// Trimmed and lowercased, so " GZip " and ".GZ" both give GZIP.
			final String aName = theName.trim().toLowerCase(Locale.ROOT);
			switch (aName) {
				case "": case "none": case "identity": return NONE;
				case "gz": case ".gz": case "gzip": case "x-gzip": return GZIP;
				case "zip": case ".zip": return ZIP;
				default: throw new IllegalArgumentException("Unknown compression: " + theName);
			}
		}

		/** The file name suffix, with its dot, empty for {@link #NONE}. */
		public String getExtension() {
			return mExtension;
		}

		public OutputStream compress(final OutputStream theOut) throws IOException {
			switch (this) {
				// The gzip trailer is written only when the returned stream is finished or closed.
				case GZIP: return new GZIPOutputStream(theOut);
				case ZIP:
					// A zip holds one entry named data, the one decompress reads back.
					final ZipOutputStream aZip = new ZipOutputStream(theOut);
					aZip.putNextEntry(new ZipEntry("data"));
					return aZip;
				default: return theOut;
			}
		}

		/** Reads the compressed stream; for a zip, its first entry. */
		public InputStream decompress(final InputStream theIn) throws IOException {
			switch (this) {
				case GZIP: return new GZIPInputStream(theIn);
				case ZIP:
					final ZipInputStream aZip = new ZipInputStream(theIn);
					// Zip data with no entry fails here rather than reading as empty.
					if (aZip.getNextEntry() == null) {
						throw new IOException("Empty zip data");
					}
					return aZip;
				default: return theIn;
			}
		}
	}

	private final RDFFormat mBaseFormat;

	private final Compression mCompression;

	public RDFCompressedFormat(final RDFFormat theFormat, final Compression theCompression) {
		// The name gets the compression, e.g. Turtle (GZIP), so it differs from the base format;
		// MIME types and extensions stay those of the base.
		super(theFormat.getName() + " (" + theCompression + ")", theFormat.getMIMETypes(), theFormat.getCharset(), theFormat.getFileExtensions(),
		      theFormat.supportsNamespaces(), theFormat.supportsContexts());
		mBaseFormat = theFormat;
		mCompression = theCompression;
	}

	/** The format compressed as given: the format itself for {@link Compression#NONE}. */
	public static RDFFormat valueOf(final RDFFormat theFormat, final Compression theCompression) {
		// Unwrapped first, so formats never nest: Turtle with GZIP asked for ZIP gives Turtle with
		// ZIP, and NONE gives plain Turtle.
		final RDFFormat aBase = getBaseFormat(theFormat);
		return theCompression == Compression.NONE ? aBase : new RDFCompressedFormat(aBase, theCompression);
	}

	public static RDFFormat valueOf(final RDFFormat theFormat, final String theCompression) {
		return valueOf(theFormat, Compression.of(theCompression));
	}

	/** The compression of a compressed format, null for any other format. */
	public static Compression getCompression(final RDFFormat theFormat) {
		// Null, not NONE, for an uncompressed format: callers test for null.
		return theFormat instanceof RDFCompressedFormat ? ((RDFCompressedFormat) theFormat).mCompression : null;
	}

	/** The format of the uncompressed data. */
	public static RDFFormat getBaseFormat(final RDFFormat theFormat) {
		return theFormat instanceof RDFCompressedFormat ? ((RDFCompressedFormat) theFormat).mBaseFormat : theFormat;
	}
}
