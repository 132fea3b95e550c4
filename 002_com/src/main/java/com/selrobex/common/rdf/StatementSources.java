package com.selrobex.common.rdf;

import java.io.IOException;
import java.util.Optional;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.helpers.RDFHandlerWrapper;

/** <p>Utilities for {@link StatementSource statement sources}.</p> */
public final class StatementSources {
	private StatementSources() {
	}

	/** A source with no statements. */
	public static StatementSource empty() {
		return theHandler -> {};
	}

	/**
	 * Writes a whole document: starts it, hands over the given namespaces, then the statements of the source, and ends it.
	 *
	 * @param theSourceNamespaces whether the namespaces streamed by the source are passed to the writer too
	 * @return the number of statements written
	 */
	public static long write(final StatementSource theSource, final Optional<Iterable<Namespace>> theNamespaces, final RDFWriter theWriter,
	                         final boolean theSourceNamespaces) throws IOException {
		// A one-element array, so the anonymous handler below can count into it.
		final long[] aCount = { 0 };

		theWriter.startRDF();
		// The given namespaces reach the writer before any statement of the source.
		theNamespaces.ifPresent(theNs -> theNs.forEach(aNs -> theWriter.handleNamespace(aNs.getPrefix(), aNs.getName())));
		theSource.handle(new RDFHandlerWrapper(theWriter) {
			@Override
			public void handleNamespace(final String thePrefix, final String theName) {
				// With no given namespaces the source's own always pass; with some, they pass only
				// when asked for.
				if (theSourceNamespaces || !theNamespaces.isPresent()) {
					super.handleNamespace(thePrefix, theName);
				}
			}

			@Override
			public void handleStatement(final Statement theStatement) {
				// Counts every statement handed over, duplicates included.
				aCount[0]++;
				super.handleStatement(theStatement);
			}
		});
		theWriter.endRDF();

		return aCount[0];
	}
}
