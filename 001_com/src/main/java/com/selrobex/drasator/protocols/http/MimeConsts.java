/*
 * Holds MIME type strings for RDF, SPARQL results, tabular data, mappings and a few others, as
 * constants in a class that cannot be instantiated.
 */
package com.selrobex.drasator.protocols.http;

public final class MimeConsts {

	/**
	 * Throwing here also stops creation through reflection, where a private constructor alone
	 * would still allow it.
	 */
	private MimeConsts() {
		throw new AssertionError();
	}

	// RDF Formats
	public static final String	MIME_RDFXML	= "application/rdf+xml";
	/**
	 * Turtle has two names; a match on content type must check both to accept either.
	 */
	public static final String	MIME_TURTLE1	= "application/x-turtle";
	public static final String	MIME_TURTLE2	= "text/turtle";
	public static final String	MIME_NTRIPLES	= "application/n-triples";
	/**
	 * The same string as MIME_TEXT, so a lookup by value cannot tell plain text from this
	 * N-Triples alias.
	 */
	public static final String	MIME_NTRIPLES_DEPRECATED	= "text/plain";
	public static final String MIME_JSONLD = "application/ld+json";

	// SPARQL Results
	public static final String	MIME_SPARQL_XML = "application/sparql-results+xml";
	public static final String	MIME_SPARQL_JSON = "application/sparql-results+json";
	public static final String	MIME_SPARQL_BINARY = "application/x-binary-rdf-results-table";
	public static final String	MIME_SPARQL_BOOLEAN = "text/boolean";

	public static final String MIME_N3 = "text/n3";
	public static final String	MIME_TRIG = "application/trig";
	/**
	 * Each _DEPRECATED constant is a second name for the format of the constant just before it,
	 * kept beside it for matching.
	 */
	public static final String	MIME_TRIG_DEPRECATED = "application/x-trig";
	public static final String	MIME_TRIX = "application/trix";
	public static final String	MIME_NQUADS = "application/n-quads";
	public static final String	MIME_NQUADS_DEPRECATED = "text/x-nquads";
	public static final String MIME_BINARY = "application/x-binary-rdf";

	// Multi-part
	public static final String MIME_JSON = "application/json";
	public static final String MIME_MULTIPART_MIXED	= "multipart/mixed";

	// Others
	public static final String	MIME_TEXT	= "text/plain";
	public static final String	MIME_HTML	= "text/html";
	public static final String	MIME_SPARQL_QUERY	= "application/sparql-query";
	public static final String	MIME_SPARQL_UPDATE	= "application/sparql-update";
	public static final String	MIME_SPARQL_PLAN	= "application/drasator-sparql-plan";

	// Tabular
	public static final String	MIME_CSV	= "text/csv";
	/**
	 * MIME_TSV and MIME_TSV2 are two names for tab-separated data.
	 */
	public static final String	MIME_TSV	= "text/tsv";
	public static final String	MIME_TSV2	= "text/tab-separated-values";

	// SMS
	public static final String MIME_R2RML = "application/mapping+r2rml";
	/**
	 * Three mapping types; MIME_SMS1 and MIME_SMS2 differ only by the suffix "1".
	 */
	public static final String MIME_SMS1 = "application/mapping+sms1";
	public static final String MIME_SMS2 = "application/mapping+sms";
	
	public static final String	MIME_GRAPHQL = "application/graphql";
}
