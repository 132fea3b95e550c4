package com.selrobex.common.rdf;

/** <p>A source of statements: parsed from a stream/file/bytes in a format, into a context, or read from a store.</p> */
public interface StatementSource {
	/** Streams the statements, each with its final context (a forced context already applied; null context = default graph), and the namespaces, to the handler. Does not call startRDF/endRDF. */
	void handle(org.openrdf.rio.RDFHandler theHandler) throws java.io.IOException;
}
