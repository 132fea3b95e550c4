/*
 * Collects the shared constants for the HTTP layer: the default port and address, URL path
 * segments, URI template variable names, request parameter names, JSON response keys and media
 * types. Fields of an interface are implicitly public, static and final, so every entry here is a
 * constant reached through the interface name. The String fields are compile-time constants that
 * Java copies into each class that reads them, so changing a value needs those classes recompiled
 * too. DEFAULT_ADDRESS is not such a constant: it is built when the interface is initialized, and
 * InetSocketAddress tries to resolve localhost at that point.
 */
package com.drasator.http;

import java.net.InetSocketAddress;

/**
 * <p>Constants and definitions for the Drasator HTTP Protocol.
 */
public interface HTTPProtocol {

	/**
	 * The Drasator default port
	 */
	final int DEFAULT_PORT = 5820;

	/**
	 * The Drasator default address, 'localhost:5820'
	 */
	final InetSocketAddress DEFAULT_ADDRESS = new InetSocketAddress("localhost", DEFAULT_PORT);

	/* Path definitions */

	final String PATH_DATABASES     = "databases";
	/**
	 * Path segments and request parameters are separate namespaces, so equal strings recur: query
	 * and update are also the values of PARAM_QUERY and PARAM_UPDATE.
	 */
	final String PATH_QUERY         = "query";
	final String PATH_SIZE          = "size";
	final String PATH_STATUS        = "status";
	final String PATH_STORE         = "store";
	final String PATH_SYSTEM        = "system";
	final String PATH_UPDATE        = "update";

	/* Transaction paths */

	final String PATH_TX            = "tx";
	final String PATH_COMMIT        = "commit";
	final String PATH_ROLLBACK      = "rollback";

	/* Explain path */

	final String PATH_EXPLAIN       = "explain";

	/* DMBS service paths */

	final String PATH_EXPORT        = "export";

	/* Database paths */

	final String PATH_REASONING     = "reasoning";
	final String PATH_CONSISTENCY   = "consistency";
	final String PATH_INCONSISTENCY = "inconsistency";
	final String PATH_SCHEMA        = "schema";

	/* Integrity constraint validation paths */

	final String PATH_ICV           = "icv";

	/* Integrity constraint specific paths */

	final String PATH_ADD           = "add";
	/**
	 * Same string as PARAM_TX_ACTION_REMOVE, as PATH_ADD is for PARAM_TX_ACTION_ADD; which one
	 * applies depends on whether the text sits in the path or in a request parameter.
	 */
	final String PATH_REMOVE        = "remove";
	final String PATH_CLEAR         = "clear";
	final String PATH_CONVERT       = "convert";
	final String PATH_VALIDATE      = "validate";
	final String PATH_VIOLATIONS    = "violations";

	/* URI template variables */

	final String VAR_DB             = "db";
	/**
	 * Templates use these values, not the field names: the transaction id is txid, and the start
	 * and end ids are stxid and etxid.
	 */
	final String VAR_TX             = "txid";
	final String VAR_START_TX       = "stxid";
	final String VAR_END_TX         = "etxid";
	final String VAR_TX_OP          = "tx_op";

	/* Request parameter names */

	final String PARAM_QUERY              = "query";
	final String PARAM_UPDATE             = "update";

	final String PARAM_LIMIT              = "limit";
	final String PARAM_OFFSET             = "offset";
	final String PARAM_TIMEOUT            = "timeout";
	/**
	 * The parameter name sent is op, not tx_action; the ADD and REMOVE constants after it hold the
	 * strings add and remove.
	 */
	final String PARAM_TX_ACTION          = "op";
	final String PARAM_TX_ACTION_ADD      = "add";
	final String PARAM_TX_ACTION_REMOVE   = "remove";

	final String PARAM_BASE_URI           = "baseURI";
	final String PARAM_DEFAULT_GRAPH_URI  = "default-graph-uri";
	final String PARAM_NAMED_GRAPH_URI    = "named-graph-uri";
	final String PARAM_USING_GRAPH_URI    = "using-graph-uri";
	final String PARAM_USING_NAMED_GRAPH_URI = "using-named-graph-uri";

	final String PARAM_INSERT_GRAPH_URI   = "insert-graph-uri";
	final String PARAM_REMOVE_GRAPH_URI   = "remove-graph-uri";

	final String PARAM_GRAPH_URI          = "graph-uri";
	final String PARAM_GRAPH              = "graph";

	final String PARAM_REASONING          = "reasoning";

	/**
	 * Holds a single character, not a full parameter name.
	 */
	final String PARAM_BINDINGS_PREFIX    = "$";

	final String PARAM_FORMAT             = "format";
	final String PARAM_SERVER_SIDE        = "server-side";
	final String PARAM_OBF                = "obf";
	final String PARAM_COMPRESSION        = "compression";

	/**
	 * The string default, kept apart from the PARAM_ names above, which are parameter names.
	 */
	final String PARAM_VALUE_DEFAULT      = "default";

	/* Error codes */

	final String ERROR_CODE                = "code";
	final String ERROR_MESSAGE             = "message";

	/* Response attribute keys; usually JSON fields */

	final String KEY_PROGRESS     = "progress";
	/**
	 * Spelled in camel case, unlike the hyphenated request parameter names above.
	 */
	final String KEY_MAX_PROGRESS = "maxProgress";
	final String KEY_TRIPLES      = "triples";
	final String KEY_OPTIONS      = "options";
	final String KEY_CONTEXT      = "context";
	final String KEY_FILENAME     = "filename";
	final String KEY_FILES        = "files";
	final String KEY_NAME         = "name";

	/* Media types for response serialization */

	final String SPARQL_XML                   = "application/sparql-results+xml";
	final String SPARQL_JSON                  = "application/sparql-results+json";
	final String SPARQL_BINARY                = "application/x-binary-rdf-results-table";
	final String SPARQL_BOOLEAN               = "text/boolean";

	final String CSV                          = "text/csv";
	final String TSV                          = "text/tsv";
	/**
	 * Names the same tab-separated format as TSV under a different string, so an exact comparison
	 * against one does not match the other.
	 */
	final String TSV2                         = "text/tab-separated-values";

	/* Media types for request input */

	final String SPARQL_QUERY                 = "application/sparql-query";
	final String SPARQL_UPDATE                = "application/sparql-update";

	/* Media types for RDF serialization */

	final String TURTLE                       = "text/turtle";
	/**
	 * Each _DEPRECATED constant holds an older media type string for the format named just before
	 * it, so each of these formats can arrive under two strings.
	 */
	final String TURTLE_DEPRECATED            = "application/x-turtle";
	final String RDFXML                       = "application/rdf+xml";
	final String NTRIPLES                     = "application/n-triples";
	/**
	 * text/plain is the generic plain-text type, so this value is not specific to N-Triples.
	 */
	final String NTRIPLES_DEPRECATED          = "text/plain";
	final String JSONLD                       = "application/ld+json";
	final String N3                           = "text/n3";
	final String TRIG                         = "application/trig";
	final String TRIG_DEPRECATED              = "application/x-trig";
	final String TRIX                         = "application/trix";
	final String NQUADS                       = "application/n-quads";
	final String NQUADS_DEPRECATED            = "text/x-nquads";
}
