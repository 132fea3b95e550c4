/*
 * Holds the constants of the main HTTP protocol: an enum of error kinds, the default port and
 * protocol version, custom header names, and the lowercase names used for transaction steps, query
 * options, graph URIs, search fields and integrity-constraint (icv) operations. All fields are
 * static constants, so the interface holds no state and needs no call order.
 */
package com.selrobex.drasator.protocols.http;

public interface HTTPProtocolConsts {

	/**
	 * The constant names are the text that name() returns and valueOf() accepts, so renaming or
	 * removing one changes that text form.
	 */
	public static enum Error {
		Authentication,
		Authorization,
		QueryEval,
		MalformedQuery,
		UnknownQuery,
		UnknownTx,
		UnknownDatabase,
		DatabaseExists,
		QueryExists,
		InvalidDatabaseName,
		ResourceExists,
		InvalidConnectionConfiguration,
		InvalidDatabaseState,
		ResourceInUse,	 
		ResourceNotFound,
		NotSupported,
		NotInCluster,
		InvalidPassword,
		FunctionNotFound,
		FunctionExists,
		Shutdown
	}

	/**
	 * Port number, held as an int, used where no port is given.
	 */
	static final public int DEFAULT_PORT = 5820;
	/**
	 * Most custom headers use the SD- prefix; HEADER_DRASATOR_ERROR_MESSAGE has a different one,
	 * so a prefix match on SD- will not catch it.
	 */
	public static final String HEADER_PROTOCOL = "SD-Protocol";
	public static final String HEADER_DRASATOR_ERROR_CODE = "SD-Error-Code";
	public static final String HEADER_DRASATOR_ERROR_MESSAGE = "Drasator-Error-Message";
	public static final String HEADER_QUERY_ID = "SD-Query-Id";

	public static final String HEADER_RUN_AS ="SD-Run-As";
	public static final String HEADER_CONNECTION_TYPE = "SD-Connection-Type";
	
	/**
	 * Protocol version, kept as an int next to the SD-Protocol header name.
	 */
	public static final int VERSION = 4;

	public static final String TRANSACTION= "transaction";
	public static final String BEGIN = "begin";
	public static final String ROLLBACK = "rollback";
	public static final String COMMIT = "commit";
	public static final String ADD = "add";
	public static final String REMOVE = "remove";
	public static final String QUERY = "query";
	public static final String CLEAR = "clear";
	public static final String SIZE = "size";
	public static final String EXPLAIN = "explain";
	public static final String INCONSISTENCY = "inconsistency";
	public static final String UPDATE = "update";
	public static final String EXPORT = "export";		
	public static final String AUTH = "authenticate";	
	/**
	 * A one-character prefix, "$", kept apart from the plain option names.
	 */
	public static final String BINDINGS_PREFIX = "$";

	public static final String MODEL = "model";
	public static final String INPUT = "input";
	public static final String OUTPUT = "output";
	public static final String SEARCH = "search";
	public static final String DEFAULT = "default";

	public static final String GRAPH_URI = "graph-uri";
	public static final String TX_ID = "txid";
	public static final String KB = "kb";
	public static final String DB = "db";
	public static final String SERVER_SIDE = "server-side";
	public static final String FORMAT = "format";
	public static final String COMPRESSION = "compression";
	/**
	 * Kept as it stands; only its value, "obf", is given here.
	 */
	public static final String OBF = "obf";
	public static final String LIMIT = "limit";
	public static final String OFFSET = "offset";

	public static final String TIMEOUT = "timeout";
	
	public static final String THRESHOLD = "threshold";
	public static final String BASE_URI = "baseURI";

	/**
	 * The graph-URI parameters come in default/named, using/using-named and insert/remove forms,
	 * each a distinct hyphenated name.
	 */
	public static final String DEFAULT_GRAPH_URI = "default-graph-uri";
	public static final String NAMED_GRAPH_URI = "named-graph-uri";
	
	public static final String USING_GRAPH_URI = "using-graph-uri";
	public static final String USING_NAMED_GRAPH_URI = "using-named-graph-uri";
	public static final String INSERT_GRAPH_URI = "insert-graph-uri";
	public static final String REMOVE_GRAPH_URI = "remove-graph-uri";
	
	public static final String SEARCH_SCORE = "score";
	public static final String SEARCH_INDEX = "index";
	public static final String SEARCH_HIT = "hit";

	public static final String REASONING = "reasoning";

	public static final String VERBOSE = "verbose";

	public static final String REFRESH_GRAPH_ALIASES = "refresh_ga";

	public static final String EXACT_SIZE = "exact";

	public static final String PRETTIFY = "prettify";

	public static final String USE_NAMESPACES = "useNamespaces";
	
	public static final String CACHE = "cache";
	public static final String INFER = "infer";
	public static final String CONSISTENCY = "consistency";

	public static final String SCHEMA = "schema";
	
	public static final String ICV = "icv";
	
		
	/**
	 * The ICV operation names reuse plain words; ICV_CLEAR, ICV_REMOVE and ICV_ADD have the same
	 * values as CLEAR, REMOVE and ADD above.
	 */
	public static final String ICV_VALIDATE = "validate";
	public static final String ICV_VIOLATIONS = "violations";
	public static final String ICV_CONVERT = "convert";
	public static final String ICV_REPORT = "report";

	public static final String ICV_CLEAR = "clear";
	public static final String ICV_REMOVE = "remove";
	public static final String ICV_ADD = "add";
	
	/**
	 * Unlike the other names, these two are dotted keys; they differ only in "start" versus "end".
	 */
	public static final String PATH_START_VARS_COUNT = "paths.start.vars.count";
	public static final String PATH_END_VARS_COUNT   = "paths.end.vars.count";
}
