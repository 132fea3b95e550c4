package com.selrobex.common.rdf.rio;

import java.io.OutputStream;
import java.util.Collection;

import com.google.common.collect.ImmutableList;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.Rio;
import org.openrdf.rio.WriterConfig;

/** <p>Creates RDF writers.</p> */
public final class RDFWriters {
	private RDFWriters() {
	}

	/** A writer of the format; the document is not started, the caller calls {@code startRDF}. */
	public static RDFWriter createWriter(final RDFFormat theFormat, final OutputStream theOut) {
		return Rio.createWriter(theFormat, theOut);
	}

	/**
	 * A writer of the format that starts the document, with the namespaces, by itself when first used (or when {@code startRDF} is
	 * called), so the caller may only hand statements and call {@code endRDF}.
	 */
	public static RDFWriter createWriter(final RDFFormat theFormat, final OutputStream theOut, final Iterable<Namespace> theNamespaces) {
		return new Writer(Rio.createWriter(theFormat, theOut), theNamespaces, null);
	}

	/**
	 * A writer that obfuscates the statements; it passes on only the namespaces that the obfuscator keeps, and no comments. Like the
	 * 3-argument {@link #createWriter(RDFFormat, OutputStream, Iterable)}, it starts the document by itself when first used.
	 */
	public static RDFWriter createObfuscatedWriter(final RDFFormat theFormat, final OutputStream theOut, final RDFObfuscator theObfuscator) {
		// An empty namespace list: kept namespaces reach the output only if handed in through
		// handleNamespace.
		return new Writer(Rio.createWriter(theFormat, theOut), ImmutableList.of(), theObfuscator);
	}

	private static final class Writer implements RDFWriter {
		private final RDFWriter mWriter;

		private final Iterable<Namespace> mNamespaces;

		private final RDFObfuscator mObfuscator;

		/**
		 * Guards the single call to the inner startRDF and the namespaces that follow it.
		 */
		private boolean mStarted;

		Writer(final RDFWriter theWriter, final Iterable<Namespace> theNamespaces, final RDFObfuscator theObfuscator) {
			mWriter = theWriter;
			mNamespaces = theNamespaces;
			mObfuscator = theObfuscator;
		}

		@Override
		public void startRDF() {
			// Repeated calls do nothing, so an explicit startRDF after a lazy start does not start
			// a second document.
			if (!mStarted) {
				mStarted = true;
				mWriter.startRDF();
				mNamespaces.forEach(theNs -> mWriter.handleNamespace(theNs.getPrefix(), theNs.getName()));
			}
		}

		@Override
		public void endRDF() {
			// Started first so a document with no statements is still complete.
			startRDF();
			mWriter.endRDF();
		}

		@Override
		public void handleNamespace(final String thePrefix, final String theName) {
			startRDF();
			// Namespaces of replaced IRIs are dropped; only kept ones reach the output.
			if (mObfuscator == null || mObfuscator.isKept(theName)) {
				mWriter.handleNamespace(thePrefix, theName);
			}
		}

		@Override
		public void handleStatement(final Statement theStatement) {
			startRDF();
			mWriter.handleStatement(mObfuscator == null ? theStatement : mObfuscator.obfuscate(theStatement));
		}

		@Override
		public void handleComment(final String theComment) {
			startRDF();
			if (mObfuscator == null) {
				mWriter.handleComment(theComment);
			}
		}

		@Override
		public RDFFormat getRDFFormat() {
			return mWriter.getRDFFormat();
		}

		@Override
		public RDFWriter setWriterConfig(final WriterConfig theConfig) {
			// Settings go to the inner writer; this wrapper is returned so chained calls keep the
			// wrapping.
			mWriter.setWriterConfig(theConfig);
			return this;
		}

		@Override
		public WriterConfig getWriterConfig() {
			return mWriter.getWriterConfig();
		}

		@Override
		public Collection<RioSetting<?>> getSupportedSettings() {
			return mWriter.getSupportedSettings();
		}

		@Override
		public <T> RDFWriter set(final RioSetting<T> theSetting, final T theValue) {
			mWriter.set(theSetting, theValue);
			return this;
		}
	}
}
