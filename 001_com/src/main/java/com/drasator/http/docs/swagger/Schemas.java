/*
 * Builds, once when the class loads, the OpenAPI schema objects from the swagger models library
 * that describe the HTTP API's JSON request and response bodies, and files them under string keys
 * in SCHEMA_MAP. Small factory methods make fresh scalar schemas that carry an example, a
 * description or a default. A few shared constants such as STRING, BOOLEAN and INTEGER are reused
 * as they are wherever no extra detail is needed. Entries refer to one another through $ref names
 * taken from the same key constants, via singleRequiredKey and arrayOf, so a nested or recursive
 * shape is written once and named elsewhere. Static fields initialize top to bottom, so the option
 * schemas must stay above dsOptions, and all of them above SCHEMA_MAP.
 */
package com.drasator.http.docs.swagger;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.DateSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.media.UUIDSchema;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only static members, set in declaration order the first time the class is used. The public
 * String constants serve both as SCHEMA_MAP keys and as $ref names. SCHEMA_MAP.get(Schemas.QUERY)
 * returns the same entry that arrayOf(QUERY) points at by name.
 */
public class Schemas {

	/**
	 * A single StringSchema instance that many entries reuse. Swagger schema setters change the
	 * object they are called on and return it, so chaining something like .description(...) onto
	 * STRING would alter every property that reuses it. Use STRING_WITH_EXAMPLE or
	 * STRING_WITH_DESCRIPTION when a string needs its own detail.
	 */
	public static final Schema STRING = new StringSchema();

	/**
	 * Returns a new StringSchema that carries only an example, so callers may keep chaining
	 * setters on it without touching STRING. For instance, STRING_WITH_EXAMPLE("myDb") describes a
	 * string whose sample value is myDb, as used for the db field of TRANSACTION.
	 */
	public static Schema STRING_WITH_EXAMPLE(String theExample) {
		return new StringSchema().example(theExample);
	}

	/**
	 * Delegates with a null default, which the two-argument form skips, so the result has a
	 * description and no default.
	 */
	public static Schema STRING_WITH_DESCRIPTION(String theDescription) {
		return STRING_WITH_DESCRIPTION(theDescription, null);
	}

	/**
	 * Builds a fresh string schema with a description and, only when theDefault is neither null
	 * nor empty, a default value. The csv.separator option passes "," and gets that default, while
	 * csv.class goes through the one-argument form and gets none. A default of "" is dropped just
	 * like null, so this method can never declare an empty string as a default.
	 */
	public static Schema STRING_WITH_DESCRIPTION(String theDescription,
			String theDefault) {
		Schema aSchema = new StringSchema().description(theDescription);

		// Guava's isNullOrEmpty covers both null and the empty string, so one test guards both
		// cases.
		if (!Strings.isNullOrEmpty(theDefault)) aSchema.setDefault(theDefault);

		return aSchema;
	}

	/**
	 * Builds a string schema whose allowed values are the toString() results of the given enum
	 * constants, in array order, so the listed values follow whatever those enum types print.
	 * PERMISSION, PERMISSION_WITH_EXPLICIT and QUERY call this with values(), which captures the
	 * constants that exist when SCHEMA_MAP is built. An empty array yields an empty allowed list,
	 * and a null array makes Arrays.stream throw a NullPointerException.
	 */
	public static Schema ENUM(Enum[] theExamples) {
		final StringSchema aSchema = new StringSchema();
		// _enum replaces the schema's allowed-value list with the collected strings, one per
		// constant, keeping duplicates if toString() prints the same text twice.
		aSchema._enum(Arrays.stream(theExamples)
		                    .map(x -> x.toString())
		                    .collect(Collectors.toList()));

		return aSchema;
	}

	/**
	 * Varargs form for fixed literal choices, such as ENUM("JSON", "DELIMITED") for
	 * input_file_type. ImmutableList.copyOf keeps the given order and throws a
	 * NullPointerException for a null element, so each value must be a real string. A call with no
	 * arguments gives an empty allowed list.
	 */
	public static Schema ENUM(String... theExamples) {
		final StringSchema aSchema = new StringSchema();
		aSchema._enum(ImmutableList.copyOf(theExamples));

		return aSchema;
	}

	/**
	 * Key under which SCHEMA_MAP stores the shared BOOLEAN schema. The DATATYPE_* constants name
	 * scalar entries rather than object shapes.
	 */
	public static final String DATATYPE_BOOLEAN = "BOOLEAN";
	/**
	 * Shared boolean schema with no description, reused for flags such as enabled, superuser,
	 * valid, consistent and available. The BOOLEAN(...) overloads make fresh instances when a
	 * description or default is needed, which keeps this one bare.
	 */
	public static final Schema BOOLEAN = new BooleanSchema();

	/**
	 * Returns a new boolean schema with a description but no default, as used for reasoning on
	 * SPARQL_QUERY and explicit on PERMISSION_WITH_EXPLICIT.
	 */
	public static Schema BOOLEAN(String theDescription) {
		return new BooleanSchema().description(theDescription);
	}

	/**
	 * Returns a new boolean schema with a description and a default. The primitive argument is
	 * boxed when passed to setDefault, so a default is always present. cassandra.allow.filtering
	 * passes false, while percent.encode, csv.header and csv.skip.empty pass true.
	 */
	public static Schema BOOLEAN(String theDescription, boolean theDefaultValue) {
		Schema aSchema = new BooleanSchema().description(theDescription);
		aSchema.setDefault(theDefaultValue);
		return aSchema;
	}

	/**
	 * Key for the shared INTEGER schema in SCHEMA_MAP.
	 */
	public static final String DATATYPE_INTEGER = "INTEGER";
	/**
	 * Shared integer schema with example 42, reused for cardinality on PLAN_NODE and size on
	 * CACHE_STATUS_LIST. As with STRING, chaining a setter onto it would change both places at
	 * once.
	 */
	public static final Schema INTEGER = new IntegerSchema().example(42);

	/**
	 * Returns a fresh integer schema that also carries example 42, so callers may chain a
	 * different example onto it. COMMIT_RESULT does this for removed, where .example(29) replaces
	 * the 42 set here. For added, .example(42) sets the same value again.
	 */
	public static Schema INTEGER(String theDescription) {
		return new IntegerSchema().example(42).description(theDescription);
	}

	/**
	 * Same as the one-description form, plus a default that is set without a null check, unlike
	 * the emptiness test in STRING_WITH_DESCRIPTION. cassandra.port passes 9042, so that property
	 * ends up with example 42 and default 9042.
	 */
	public static Schema INTEGER(String theDescription, Integer theDefaultValue) {
		Schema aSchema = new IntegerSchema().example(42)
		                                    .description(theDescription);
		aSchema.setDefault(theDefaultValue);
		return aSchema;
	}

	/**
	 * Key for the shared UUID schema.
	 */
	public static final String DATATYPE_UUID = "UUID";
	/**
	 * Shared UUIDSchema with a fixed sample value, reused as the id property of TRANSACTION and
	 * stored under DATATYPE_UUID.
	 */
	public static final Schema UUID = new UUIDSchema().example("4ea1ebac-48f0-459c-a9a7-6cad7189403d");

	/**
	 * Key for the shared URI schema.
	 */
	public static final String DATATYPE_URI = "URI";
	/**
	 * Shared string schema whose format is the literal text "URI", in capitals, reused for baseURI
	 * on SPARQL_QUERY, the name field of the cache entries and named_graph on
	 * VIRTUAL_GRAPH_IMPORT_FILE. The base option in vgOptions builds its own string with the same
	 * format, because it needs a description, and setting one here would show up in every user of
	 * URI.
	 */
	public static final Schema URI = new StringSchema().format("URI");

	/**
	 * Key for the shared IP_ADDRESS schema.
	 */
	public static final String DATATYPE_IP_ADDRESS = "IP_ADDRESS";
	public static final Schema IP_ADDRESS = new StringSchema().pattern(
			"^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]{3,5})?$")
	                                                          .example(
			                                                          "203.0.113.42:5820");

	/**
	 * Key for an object with a single string message, required, with a success sample. It is built
	 * inline rather than with singleRequiredKey only so that the message can carry an example; the
	 * shape is the same.
	 */
	public static final String GENERIC_RESPONSE_MESSAGE =
			"GENERIC_RESPONSE_MESSAGE";
	/**
	 * Key for an error body with a message and a code, both strings with samples. Only message is
	 * listed as required, so a body that omits code still fits the schema.
	 */
	public static final String GENERIC_RESPONSE_ERROR_MESSAGE =
			"GENERIC_RESPONSE_ERROR_MESSAGE";

	public static final String GENERIC_JSONLD = "GENERIC_JSONLD";
	/**
	 * Key for a JSON-LD node laid out like GENERIC_JSONLD: an id, a type and one property holding
	 * an array of type/value objects. Its property names and samples are opaque tag strings.
	 * Unlike GENERIC_JSONLD, no level of this entry declares any required property.
	 */
	public static final String GENERIC_JSONLD_OBF = "GENERIC_JSONLD_OBF";

	/**
	 * Key for {"namespaces": [...]}, built with singleRequiredKey so that the array must be
	 * present. Each item must carry both prefix and name, for example the prefix rdfs paired with
	 * its namespace IRI.
	 */
	public static final String JSON_NAMESPACES = "JSON_NAMESPACES";
	/**
	 * Key for a map of configuration options. minProperties(1) means an empty object {} does not
	 * fit, and because no property is named, the value of every key is described through
	 * additionalProperties. Each value holds fields such as name, type, mutable,
	 * mutableWhileOnline, category, label, description, possibleValues and defaultValue. None of
	 * these fields is required, and mutable reuses the shared BOOLEAN. possibleValues carries an
	 * array example of three strings on its own ArraySchema, so STRING stays unchanged.
	 */
	public static final String JSON_CONFIG_PROPERTIES = "JSON_CONFIG_PROPERTIES";

	/**
	 * Key for {"timeout": integer}, with timeout required. The integer comes from INTEGER(String),
	 * so it has its own example 42 and a description giving milliseconds as the unit.
	 */
	public static final String DB_OFFLINE_ONLINE = "DB_OFFLINE_ONLINE";
	/**
	 * Key for a body whose required root property is an object with dbname, options (any object)
	 * and files, all three required. Each file item needs a filename, and its context is optional.
	 * The example on root is a JSON text string rather than a structured value. Any other
	 * top-level property is described as a string in binary format, through additionalProperties
	 * chained onto the singleRequiredKey result.
	 */
	public static final String DB_CREATE = "DB_CREATE";

	/**
	 * Key for the result of a commit: added and removed integers, both required. Each comes from a
	 * fresh INTEGER(String) call, so the chained .example(...) overrides only that property's
	 * sample, leaving added at 42 and changing removed to 29.
	 */
	public static final String COMMIT_RESULT = "COMMIT_RESULT";
	/**
	 * Key for a transaction record: id reuses the shared UUID schema, db and user are sample
	 * strings, and startTime is a plain Schema whose type text is set to "long", with a long
	 * literal as its example. All four properties are required.
	 */
	public static final String TRANSACTION = "TRANSACTION";

	/**
	 * Key for a query request. Only query is required, and its example is a multi-line query built
	 * by string concatenation. reasoning is a described boolean, baseURI reuses the shared URI
	 * schema, and timeout, limit and offset each come from their own INTEGER(String) call with
	 * example 42.
	 */
	public static final String SPARQL_QUERY = "SPARQL_QUERY";
	/**
	 * Key for tabular query results. head must hold vars, an array of strings. results must hold
	 * bindings, an array of row objects; any key of a row maps to an object whose type and value
	 * are both required. For example, {"x": {"type": "literal", "value": "42"}} fits as one row.
	 * head and results are both required at the top level.
	 */
	public static final String SPARQL_RESULTS_JSON = "SPARQL_RESULTS_JSON";

	/**
	 * Key for a query plan: prefixes is a map from any key to a string, dataset is any object, and
	 * plan is a $ref to PLAN_NODE. All three are required. Because plan refers by name, the plan
	 * tree's shape is defined in one place.
	 */
	public static final String QUERY_PLAN_JSON = "QUERY_PLAN_JSON";
	/**
	 * Key for one plan node with label, cardinality (the shared INTEGER) and children. children is
	 * an array of $ref to this same key, which lets the tree nest to any depth without building a
	 * cyclic object graph. No property of a node is required.
	 */
	public static final String PLAN_NODE = "PLAN_NODE";

	/**
	 * Key for {"databases": [string, ...]}, built by jsonList, so the array must be present.
	 */
	public static final String DATABASE_LIST = "DATABASE_LIST";

	/**
	 * Key for {"users": [string, ...]}, built by jsonList like DATABASE_LIST.
	 */
	public static final String USER_LIST = "USER_LIST";
	/**
	 * Key for a create-user request: username and password, both the shared STRING, and both
	 * required.
	 */
	public static final String USER_CREATE = "USER_CREATE";
	/**
	 * Key for a password-change request with one required string, password. It is built inline,
	 * although singleRequiredKey("password") would give the same shape.
	 */
	public static final String USER_PASSWD = "USER_PASSWD";

	/**
	 * Key for {"roles": [string, ...]}, built by jsonList.
	 */
	public static final String ROLE_LIST = "ROLE_LIST";
	/**
	 * Key for {"rolename": string}, built by the one-argument singleRequiredKey, so the value is
	 * the shared STRING and is required.
	 */
	public static final String ROLENAME = "ROLENAME";

	/**
	 * Key for {"enabled": boolean}, required, using the shared BOOLEAN.
	 */
	public static final String ENABLED = "ENABLED";
	/**
	 * Key for {"superuser": boolean}, required, using the shared BOOLEAN.
	 */
	public static final String SUPERUSER = "SUPERUSER";

	/**
	 * Key for a user record: enabled and superuser booleans, roles as an array of strings, and
	 * permissions as an array of $ref to PERMISSION_WITH_EXPLICIT. All four properties are
	 * required.
	 */
	public static final String USER = "USER";
	/**
	 * Key for a permission: action and resource_type are enum strings filled from
	 * ActionType.values() and CoreResourceType.values() when the map is built, and resource is an
	 * array of strings. All three are required.
	 */
	public static final String PERMISSION = "PERMISSION";
	/**
	 * Key for a permission with one extra optional boolean, explicit. The required list repeats
	 * PERMISSION's three names, so a body without explicit still fits. Its enum schemas are
	 * separate instances built by a second ENUM call, holding the same values.
	 */
	public static final String PERMISSION_WITH_EXPLICIT = "PERMISSION_WITH_EXPLICIT";
	/**
	 * Key for {"permissions": [...]}, with the array required. Its items refer to PERMISSION, not
	 * PERMISSION_WITH_EXPLICIT, so explicit is not part of these items.
	 */
	public static final String PERMISSION_LIST = "PERMISSION_LIST";

	/**
	 * Key for {"queries": [...]}, whose items refer to QUERY by name. The QUERY entry is put after
	 * this one, which works because a $ref is only a string.
	 */
	public static final String QUERY_LIST = "QUERY_LIST";
	/**
	 * Key for a running or finished query. Ten of its eleven properties are required;
	 * reasoningSchema is the one that is not. endTime, startTime and timeout are plain schemas
	 * typed "long", and their descriptions use -1 for a query that is still running or has no
	 * timeout. status enumerates QueryInfo.Status.values().
	 */
	public static final String QUERY = "QUERY";

	/**
	 * Key for a document-upload body: rdfExtractors and testExtractors are strings with
	 * comma-separated samples, and keyAssertions is a described boolean. Any other property is a
	 * string in binary format. None of these properties is required.
	 */
	public static final String BITES_POST_DOC = "BITES_POST_DOC";

	/**
	 * Key for a bare string schema whose example is a short query text. It is not an object;
	 * GRAPHQL_QUERY_POST reaches it through a $ref on its query property.
	 */
	public static final String GRAPHQL_QUERY = "GRAPHQL_QUERY";
	/**
	 * Key for a query POST body: query refers to GRAPHQL_QUERY, operationName is a fresh string,
	 * and variables is an ObjectSchema. Only query is required.
	 */
	public static final String GRAPHQL_QUERY_POST = "GRAPHQL_QUERY_POST";
	/**
	 * Key for {"data": [...]}, with data required. Each item is an object whose values are all
	 * strings, described through additionalProperties rather than named properties.
	 */
	public static final String GRAPHQL_QUERY_RESULT = "GRAPHQL_QUERY_RESULT";
	/**
	 * Key for {"schemas": [string, ...]}, built with singleRequiredKey and arrayOf(STRING), which
	 * gives the same shape jsonList would.
	 */
	public static final String GRAPHQL_SCHEMAS = "GRAPHQL_SCHEMAS";

	/**
	 * Key for {"query": string}, required. The string's example is not literal text but an Example
	 * object whose $ref is the ICV_SPARQL_QUERY name, the same text as this entry's key.
	 */
	public static final String ICV_SPARQL_QUERY = "ICV_SPARQL_QUERY";
	/**
	 * Key for {"valid": boolean}, required, using the shared BOOLEAN.
	 */
	public static final String ICV_VALIDATION = "ICV_VALIDATION";

	/**
	 * Key for a bare boolean with a description, not an object, so it describes a single flag
	 * value rather than a body with named fields.
	 */
	public static final String SHACL_TARGETCLASS_SIMPLE = "SHACL_TARGETCLASS_SIMPLE";

	/**
	 * Key for a cache target: name, hostname, username and password reuse STRING, and port is a
	 * new IntegerSchema without the 42 example that the INTEGER helpers add. All five properties
	 * are required.
	 */
	public static final String CACHE_TARGET = "CACHE_TARGET";
	/**
	 * Key for a top-level array of $ref to CACHE_TARGET. Unlike the lists built by
	 * singleRequiredKey, it is not wrapped in an object, so the body itself is the array.
	 */
	public static final String CACHE_TARGET_LIST = "CACHE_TARGET_LIST";
	/**
	 * Key for a cache definition: name reuses URI; target, database, refreshScript, query and
	 * graph are strings. Only name and target are required. The exclusion between query and graph
	 * appears in their descriptions, and no schema keyword here expresses it. Here target is a
	 * plain string, while the cache list entries use a $ref to CACHE_TARGET.
	 */
	public static final String CACHE_OBJ = "CACHE_OBJ";
	/**
	 * Key for a top-level array of cached queries. Each item has name (URI), target as a $ref to
	 * CACHE_TARGET, database, refreshScript and query. No item property is required.
	 */
	public static final String CACHE_QUERY_LIST = "CACHE_QUERY_LIST";
	/**
	 * Key for a top-level array shaped like CACHE_QUERY_LIST, with graph in place of query. Each
	 * item builds its own refreshScript schema with the same description.
	 */
	public static final String CACHE_GRAPH_LIST = "CACHE_GRAPH_LIST";
	/**
	 * Key for a top-level array of cache status items: name (URI), type restricted to graph or
	 * query, target as a plain string, size as the shared INTEGER, and lastRefresh as a
	 * DateSchema. No item property is required.
	 */
	public static final String CACHE_STATUS_LIST = "CACHE_STATUS_LIST";

	/**
	 * Key for one proof step: status is one of INFERRED, ASSERTED or VIOLATED, expression is a
	 * string, children is an array of $ref back to this key, and namedGraphs is an array of
	 * strings. The self-reference allows proofs of any depth, and no property is required.
	 */
	public static final String REASONING_PROOF = "REASONING_PROOF";
	/**
	 * Key for {"proofs": [...]}, with the array required and each item a $ref to REASONING_PROOF.
	 */
	public static final String REASONING_PROOF_LIST = "REASONING_PROOF_LIST";
	/**
	 * Key for {"consistent": boolean}, required, using the shared BOOLEAN.
	 */
	public static final String CONSISTENT = "CONSISTENT";

	/**
	 * Key for a data source summary with name, sharable and available. All three are required, and
	 * the two flags reuse the shared BOOLEAN.
	 */
	public static final String DATA_SOURCE = "DATA_SOURCE";
	/**
	 * Key for {"data_sources": [string, ...]}, whose items are fresh strings carrying a sample
	 * name.
	 */
	public static final String DATA_SOURCE_NAME_LIST = "DATA_SOURCE_NAME_LIST";
	/**
	 * Key for a body that reuses the data_sources property name of DATA_SOURCE_NAME_LIST, but
	 * whose array items are $ref to DATA_SOURCE objects rather than strings, so the same key
	 * carries a different item type in the two entries.
	 */
	public static final String DATA_SOURCE_LIST = "DATA_SOURCE_LIST";
	/**
	 * Key for {"info": ...}. DATA_SOURCE is a String constant, so singleRequiredKey picks the $ref
	 * overload and info refers to that entry by name.
	 */
	public static final String SINGLE_DATA_SOURCE_INFO = "SINGLE_DATA_SOURCE_INFO";
	/**
	 * Key for dsOptions, the trimmed copy of vgOptions. DATA_SOURCE_CREATE and DATA_SOURCE_UPDATE
	 * reach it by this name.
	 */
	public static final String DATA_SOURCE_OPTIONS = "DATA_SOURCE_OPTIONS";
	/**
	 * Key for a create body: name as a string and options as a $ref to DATA_SOURCE_OPTIONS, both
	 * required.
	 */
	public static final String DATA_SOURCE_CREATE = "DATA_SOURCE_CREATE";
	/**
	 * Key for an update body whose only property, options, is required and refers to
	 * DATA_SOURCE_OPTIONS.
	 */
	public static final String DATA_SOURCE_UPDATE = "DATA_SOURCE_UPDATE";
	/**
	 * Key for {"available": boolean}, required. It has the same shape as VIRTUAL_GRAPH_AVAILABLE
	 * but is built as a separate instance.
	 */
	public static final String DATA_SOURCE_AVAILABLE = "DATA_SOURCE_AVAILABLE";
	/**
	 * Key for a refresh body with an optional name. required is given an empty list, so {} fits as
	 * well as {"name": "schema.table"}.
	 */
	public static final String DATA_SOURCE_REFRESH_TABLE = "DATA_SOURCE_REFRESH_TABLE";

	/**
	 * Key for a virtual graph summary with name, database and available. Only name and available
	 * are required, so database may be absent.
	 */
	public static final String VIRTUAL_GRAPH = "VIRTUAL_GRAPH";
	/**
	 * Key for {"virtual_graphs": [string, ...]}, whose items are fresh strings carrying a sample
	 * name.
	 */
	public static final String VIRTUAL_GRAPH_NAME_LIST = "VIRTUAL_GRAPH_NAME_LIST";
	/**
	 * Key for a body that reuses the virtual_graphs property name, but whose items are $ref to
	 * VIRTUAL_GRAPH objects rather than strings.
	 */
	public static final String VIRTUAL_GRAPH_LIST = "VIRTUAL_GRAPH_LIST";
	/**
	 * Key for {"info": ...}, where info refers by name to VIRTUAL_GRAPH, through the String
	 * overload of singleRequiredKey.
	 */
	public static final String SINGLE_VIRTUAL_GRAPH_INFO = "SINGLE_VIRTUAL_GRAPH_INFO";
	/**
	 * Key for the full vgOptions schema. The create, update and import entries reach it by this
	 * name.
	 */
	public static final String VIRTUAL_GRAPH_OPTIONS = "VIRTUAL_GRAPH_OPTIONS";
	/**
	 * Key for a create body: name, data_source, db, mappings and options (a $ref to
	 * VIRTUAL_GRAPH_OPTIONS). Only name and mappings are required. Presence is what counts, so an
	 * empty mappings string still fits, and the description gives that empty value its meaning.
	 */
	public static final String VIRTUAL_GRAPH_CREATE = "VIRTUAL_GRAPH_CREATE";
	/**
	 * Key for an update body laid out like VIRTUAL_GRAPH_CREATE without name. Only mappings is
	 * required.
	 */
	public static final String VIRTUAL_GRAPH_UPDATE = "VIRTUAL_GRAPH_UPDATE";
	/**
	 * The key text stored in SCHEMA_MAP is VIRTUAL_GRAPH_IMPORT, which differs from this
	 * constant's name, so a $ref written as a literal must use that value. The entry holds db,
	 * mappings, named_graph, remove_all and options (a $ref to VIRTUAL_GRAPH_OPTIONS), and all
	 * five are required.
	 */
	public static final String VIRTUAL_GRAPH_IMPORT_DB = "VIRTUAL_GRAPH_IMPORT";
	/**
	 * Key for importFileOptions. VIRTUAL_GRAPH_IMPORT_FILE reaches it through a $ref on its
	 * options property.
	 */
	public static final String IMPORT_FILE_OPTIONS = "IMPORT_FILE_OPTIONS";
	/**
	 * Key for {"available": boolean}, required. It has the same shape as DATA_SOURCE_AVAILABLE but
	 * is a separate object.
	 */
	public static final String VIRTUAL_GRAPH_AVAILABLE = "VIRTUAL_GRAPH_AVAILABLE";
	/**
	 * Key for a file import body: database, mappings, options (a $ref to IMPORT_FILE_OPTIONS),
	 * named_graph (the shared URI), input_file_type (JSON or DELIMITED) and input_file. Five of
	 * the six properties are required; named_graph is the one that is not.
	 */
	public static final String VIRTUAL_GRAPH_IMPORT_FILE = "VIRTUAL_GRAPH_IMPORT_FILE";

	/**
	 * Key for {"nodes": [...]}, required, whose items are the shared IP_ADDRESS, so each address
	 * carries its pattern and example.
	 */
	public static final String NODE_LIST = "NODE_LIST";
	/**
	 * Key for a cluster status body whose nodes property is an array. Each item must have address
	 * (the shared IP_ADDRESS), metadata (an ObjectSchema), type (FULL or STANDBY) and role
	 * (COORDINATOR, PARTICIPANT or STANDBY).
	 */
	public static final String CLUSTER_STATUS = "CLUSTER_STATUS";

	/**
	 * Key for {"standbynodes": [...]}, required, whose items are the shared IP_ADDRESS, as in
	 * NODE_LIST.
	 */
	public static final String STANDBY_NODE_LIST = "STANDBY_NODE_LIST";
	/**
	 * Key for a body whose one required property is spelled STATE in capitals, holding one of
	 * WAITING, SYNCING, PAUSING or PAUSED.
	 */
	public static final String STANDBY_PAUSED = "STANDBY_PAUSED";

	/**
	 * A single documentation object attached to vgOptions, dsOptions and importFileOptions, so all
	 * three option schemas link to the same external page. It must be declared before them,
	 * because static fields are set in order.
	 */
	public static final ExternalDocumentation VG_OPTS_DOC_URL =
			new ExternalDocumentation().url("https://docs.example/virtual-graphs/virtual-graph-configuration#virtual-graph-properties");

	/**
	 * Attached as additionalProperties of vgOptions and dsOptions, so it describes the value of
	 * any key those schemas do not list. Its regular expression needs the literal text ext.
	 * followed by at least one more character: ext.loginTimeout matches, while ext. alone and
	 * extra.x do not.
	 */
	public static final Schema DS_EXT_PROPERTIES =
			new StringSchema().pattern("ext\\..+")
			                  .description(
					                  "Additional properties to pass directly to the JDBC driver");

	/**
	 * Built once and placed in both vgOptions and importFileOptions under unique.key.sets. It is
	 * also carried into dsOptions, which copies vgOptions' property values, so all three share
	 * this one instance. It is declared above them so it is set before they are built.
	 */
	public static final Schema UNIQUE_KEY_SET_SCHEMA =
			STRING_WITH_DESCRIPTION(
					"For data sources that do not express unique constraints in their metadata, either because unique constraints are not supported or " +
					"because the data source did not include some or all of the valid constraints for reasons such as performance concerns, this property " +
					"is used to define additional constraints manually. The property value is a comma-separated list of keys that define unique rows in " +
					"a table. Each key is itself a comma-separated list of schema-qualified columns, enclosed in parentheses. For example, if table " +
					"`APP.CUSTOMERS` has an `ID` column that serves as a primary key and a pair of columns, `FNAME` and `LNAME`, that together are " +
					"a unique key, the value to express that is: `(APP.CUSTOMERS.ID),(APP.CUSTOMERS.FNAME,APP.CUSTOMERS.LNAME)`");

	/**
	 * Describes the option keys a virtual graph accepts: 29 named properties, plus
	 * DS_EXT_PROPERTIES for the value of any other key, plus the shared documentation link. Most
	 * property schemas are built fresh by factory calls; cassandra.keyspace and the
	 * elasticsearch.* and cassandra.* username and password keys reuse the shared STRING.
	 * dsOptions reads this object's property map, so it must be initialized first. A key added
	 * here reaches dsOptions only if its name is also added to dsOptionSubset.
	 */
	public static final Schema vgOptions = new Schema().addProperties("base",
	                                                                  STRING_WITH_DESCRIPTION(
			                                                                  "Base IRI used to resolve relative IRIs from virtual graphs")
			                                                                  .format(
					                                                                  "URI"))

	                                                   .addProperties("jdbc.url",
	                                                                  STRING_WITH_DESCRIPTION(
			                                                                  "The URL of the JDBC connection"))
	                                                   .addProperties("jdbc.username",
	                                                                  STRING_WITH_DESCRIPTION(
			                                                                  "The username used to make the JDBC connection"))
	                                                   .addProperties("jdbc.password",
	                                                                  STRING_WITH_DESCRIPTION(
			                                                                  "The password used to make the JDBC connection"))
	                                                   .addProperties("jdbc.driver",
	                                                                  STRING_WITH_DESCRIPTION(
			                                                                  "The driver class name used to make the JDBC connection"))
	                                                   .addProperties("jdbc.statement.fetch.size",
	                                                                  INTEGER("A hint as to the number of rows that should be fetched from the database at a time. Used to balance network traffic with memory use."))

	                                                   .addProperties(
			                                                   "mappings.syntax",
			                                                   ENUM("R2RML",
			                                                        "DRASATOR",
			                                                        "SMS2"))
	                                                   .addProperties(
			                                                   "mappings.format",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "For R2RML, the RDF format of the mappings"))

	                                                   .addProperties(
			                                                   "mongodb.uri",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "The URI for a MongoDB connection"))

	                                                   .addProperties(
			                                                   "elasticsearch.rest.urls",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "Whitespace-delimited list of connection `scheme://host:port` values for Elasticsearch. " +
					                                                   "Scheme defaults to `http`.")
					                                                   .example(
							                                                   "https://server1:9200 http://server2:9200 server3:9200"))
	                                                   .addProperties(
			                                                   "elasticsearch.indexes",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "Optional comma-delimited list of indexes to make visible to " +
					                                                   "the data source. Defaults to all indexes.")
					                                                   .example(
							                                                   "my_index1,other_index"))
	                                                   .addProperties(
			                                                   "elasticsearch.username",
			                                                   Schemas.STRING)
	                                                   .addProperties(
			                                                   "elasticsearch.password",
			                                                   Schemas.STRING)

	                                                   .addProperties(
			                                                   "cassandra.contact.point",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "The address of the Cassandra node(s) "
					                                                   +
					                                                   "that the driver uses to discover the cluster topology"))
	                                                   .addProperties(
			                                                   "cassandra.port",
			                                                   INTEGER(
					                                                   "The port to use to connect to the Cassandra host.",
					                                                   9042))
	                                                   .addProperties(
			                                                   "cassandra.keyspace",
			                                                   Schemas.STRING)
	                                                   .addProperties(
			                                                   "cassandra.username",
			                                                   Schemas.STRING)
	                                                   .addProperties(
			                                                   "cassandra.password",
			                                                   Schemas.STRING)
	                                                   .addProperties(
			                                                   "cassandra.allow.filtering",
			                                                   BOOLEAN(
					                                                   "Whether to include the `ALLOW FILTERING` clause at the end of Cassandra " +
					                                                   "CQL queries. Not recommended for production use.",
					                                                   false))

	                                                   .addProperties(
			                                                   "percent.encode",
			                                                   BOOLEAN(
					                                                   "Should IRI template strings be percent-encoded to be valid IRIs?",
					                                                   true))
	                                                   .addProperties(
			                                                   "parser.sql.quoting",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "DB quoting convention used by the parser")
					                                                   .example(
							                                                   "ANSI"))
	                                                   .addProperties(
			                                                   "sql.functions",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "A comma-separated list of SQL function names to register with the parser"))
	                                                   .addProperties(
			                                                   "unique.key.sets",
			                                                   Schemas.UNIQUE_KEY_SET_SCHEMA)

	                                                   .addProperties(
			                                                   "sql.dialect",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "The format of the generated SQL, for use when using an unsupported JDBC driver")
					                                                   .example(
							                                                   "MYSQL"))
	                                                   .addProperties(
			                                                   "sql.schemas",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "A comma-separated list of schemas to append to the schema search path"))
	                                                   .addProperties(
			                                                   "sql.default.schema",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "Override the default schema for the connected user"))
	                                                   .addProperties(
			                                                   "default.mapping.include.tables",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "A comma-separated list of tables to include when generating default " +
					                                                   "mappings. Incompatible with `default.mapping.exclude.tables`"))
	                                                   .addProperties(
			                                                   "default.mapping.exclude.tables",
			                                                   STRING_WITH_DESCRIPTION(
					                                                   "A comma-separated list of tables to exclude when generating " +
					                                                   "default mappings. Incompatible with `default.mapping.include.tables`"))
	                                                   .addProperties(
			                                                   "schema.in.generated.mappings",
			                                                   BOOLEAN(
					                                                   "Whether to include the name of the schema (along with the table name) " +
					                                                   "in the templates for IRIs when automatically generating mappings"))

	                                                   .additionalProperties(
			                                                   DS_EXT_PROPERTIES)
	                                                   .externalDocs(VG_OPTS_DOC_URL);

	/**
	 * Names of the vgOptions properties that dsOptions keeps: 20 of the 29. HashSet.contains
	 * matches exactly and case-sensitively, and the set's own order plays no part because
	 * dsOptions walks vgOptions' map. A name with no matching key in vgOptions adds nothing. The
	 * nine keys left out are base, the two mappings.* keys, percent.encode, parser.sql.quoting,
	 * sql.functions, the two default.mapping.* keys and schema.in.generated.mappings.
	 */
	public static final Set<String> dsOptionSubset =
			Sets.newHashSet(new String[]{"unique.key.sets", "jdbc.url",
			                             "jdbc.username", "jdbc.password",
			                             "jdbc.driver", "sql.schemas",
			                             "sql.dialect", "sql.default.schema",
			                             "jdbc.statement.fetch.size",
			                             "cassandra.contact.point",
			                             "cassandra.port",
			                             "cassandra.keyspace",
			                             "cassandra.username",
			                             "cassandra.password",
			                             "cassandra.allow.filtering",
			                             "elasticsearch.rest.urls",
			                             "elasticsearch.indexes",
			                             "elasticsearch.username",
			                             "elasticsearch.password",
			                             "mongodb.uri"});

	/**
	 * Derives the data source option schema by keeping each vgOptions property whose key is in
	 * dsOptionSubset. collect starts from a new Schema and calls addProperties once per kept
	 * entry, so jdbc.url is copied while base is skipped. The values are the same objects held by
	 * vgOptions. The cast is needed because the raw Schema type returns an untyped map. The no-op
	 * combiner serves only parallel streams, and entrySet().stream() is sequential.
	 * additionalProperties and externalDocs are set again because the filter copies named
	 * properties alone.
	 */
	public static final Schema dsOptions = ((Map<String, Schema>) vgOptions.getProperties())
	                                                .entrySet()
	                                                .stream()
	                                                .filter(e -> dsOptionSubset.contains(
			                                                e.getKey()))
	                                                .collect(Schema::new,
	                                                         (schema, entry) -> schema.addProperties(
			                                                         entry.getKey(),
			                                                         entry.getValue()),
	                                                         (a, b) -> {})
	                                                .additionalProperties(
			                                                DS_EXT_PROPERTIES)
	                                                .externalDocs(
			                                                VG_OPTS_DOC_URL);

	/**
	 * Option schema for file imports, with seven properties. Five of them carry defaults:
	 * separator ",", quote as a single double-quote character, header true, skip.empty true and
	 * hash function SHA1. csv.class goes through the one-argument string factory, so it has no
	 * default. Unlike vgOptions, this schema sets no additionalProperties and so declares no
	 * schema for unlisted keys.
	 */
	public static final Schema importFileOptions = new Schema().addProperties("csv.separator",
	                                                                          STRING_WITH_DESCRIPTION(
			                                                                          "For CSV import, a single-character separator",
			                                                                          ","))
	                                                           .addProperties(
			                                                           "csv.quote",
			                                                           STRING_WITH_DESCRIPTION(
					                                                           "For CSV import, a single character used to encapsulate values containing special characters",
					                                                           "\""))
	                                                           .addProperties(
			                                                           "csv.header",
			                                                           BOOLEAN(
					                                                           "For CSV import, should the import process read the header row?",
					                                                           true))
	                                                           .addProperties(
			                                                           "csv.skip.empty",
			                                                           BOOLEAN(
					                                                           "For CSV import, should empty values be skipped?",
					                                                           true))
	                                                           .addProperties(
			                                                           "csv.class",
			                                                           STRING_WITH_DESCRIPTION(
					                                                           "For CSV import, which class should imported rows be members of?"))
	                                                           .addProperties(
			                                                           "csv.hash.function",
			                                                           STRING_WITH_DESCRIPTION(
					                                                           "For CSV import, which hash function should be uses when the # notation is used?",
					                                                           "SHA1"))
	                                                           .addProperties(
			                                                           "unique.key.sets",
			                                                           Schemas.UNIQUE_KEY_SET_SCHEMA)
	                                                           .externalDocs(
					                                                           VG_OPTS_DOC_URL);

	/**
	 * An immutable lookup from key constant to schema, filled by one builder chain when the class
	 * loads. Entries may name one another through $ref whether they are put before or after, since
	 * a reference is only a string; PLAN_NODE and REASONING_PROOF even name themselves. Guava's
	 * build() throws IllegalArgumentException if a key is put twice, and put throws on a null
	 * value. Moving this field above vgOptions, dsOptions or importFileOptions would therefore
	 * fail class initialization, since those fields would still be null.
	 */
	public static final Map<String, Schema> SCHEMA_MAP =
			ImmutableMap.<String, Schema>builder().put(DATATYPE_BOOLEAN,
			                                           BOOLEAN)
			                                      .put(DATATYPE_INTEGER,
			                                           INTEGER)
			                                      .put(DATATYPE_UUID, UUID)
			                                      .put(DATATYPE_URI, URI)
			                                      .put(DATATYPE_IP_ADDRESS,
			                                           IP_ADDRESS)

			                                      .put(GENERIC_RESPONSE_MESSAGE,
			                                           new Schema().addProperties(
					                                           "message",
					                                           STRING_WITH_EXAMPLE(
							                                           "Successfully executed request"))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "message")))
			                                      .put(GENERIC_RESPONSE_ERROR_MESSAGE,
			                                           new Schema().addProperties(
					                                           "message",
					                                           STRING_WITH_EXAMPLE(
							                                           "Unexpected end of file [L9]"))
			                                                       .addProperties(
					                                                       "code",
					                                                       STRING_WITH_EXAMPLE(
							                                                       "QEIVR2"))
			                                                       .required(ImmutableList.of(
					                                                       "message")))

			                                      .put(GENERIC_JSONLD,
			                                           new Schema().addProperties(
					                                           "@id",
					                                           STRING_WITH_EXAMPLE(
							                                           "urn:example:Entity1"))
			                                                       .addProperties(
					                                                       "@type",
					                                                       STRING_WITH_EXAMPLE(
							                                                       "urn:example:Entity"))
			                                                       .addProperties(
			                                                       "urn:example:hasProp",
			                                                       arrayOf(
					                                                       new Schema().addProperties(
							                                                       "@type",
							                                                       STRING_WITH_EXAMPLE(
									                                                       "http://www.w3.org/2001/XMLSchema#integer"))
					                                                                   .addProperties(
							                                                                   "@value",
							                                                                   STRING_WITH_EXAMPLE(
									                                                                   "42"))
					                                                                   .required(
							                                                                   ImmutableList.of(
									                                                                   "@value"))))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "@id")))
			                                      .put(GENERIC_JSONLD_OBF,
			                                           new Schema().addProperties(
					                                           "@id",
					                                           STRING_WITH_EXAMPLE(
							                                           "tag:drasator:api:obf:b55b5d6354699b339940e8be603eb75c220e3110eb1d4143ffd6d3abd5679154"))
			                                                       .addProperties(
					                                                       "@type",
					                                                       STRING_WITH_EXAMPLE(
							                                                       "tag:drasator:api:obf:9f8e6dca5e5e240793e4ebf3c3a8b23f3654018b38457dbb58a6ba802a120a42"))
			                                                       .addProperties(
					                                                       "tag:drasator:api:obf:223ca9493ab57efa04fdc9b245cb86c22d00c88cf6de8f99135f78d06fd10fab",
					                                                       arrayOf(
							                                                       new Schema().addProperties(
									                                                       "@type",
									                                                       STRING_WITH_EXAMPLE(
											                                                       "tag:drasator:api:obf:d00c88d06fd10fa223ca9493ab57efa04fdc9b245cb86c22b8cf6de8f99135f7"))
							                                                                   .addProperties(
									                                                                   "@value",
									                                                                   STRING_WITH_EXAMPLE(
											                                                                   "c3ab8ff13720e8ad9047dd39466b3c8974e592c2fa383d4a3960714caef0c4f2")))))

			                                      .put(JSON_NAMESPACES,
			                                           singleRequiredKey(
					                                           "namespaces",
					                                           arrayOf(new Schema().addProperties(
							                                           "prefix",
							                                           STRING_WITH_EXAMPLE(
									                                           "rdfs"))
					                                                               .addProperties(
							                                                               "name",
							                                                               STRING_WITH_EXAMPLE(
									                                                               "http://www.w3.org/2000/01/rdf-schema#"))
					                                                               .required(
							                                                               ImmutableList.of(
									                                                               "prefix",
									                                                               "name")))))

			                                      .put(JSON_CONFIG_PROPERTIES,
			                                           new Schema().minProperties(
					                                           1)
			                                                       .additionalProperties(
					                                                       new Schema().addProperties(
							                                                       "name",
							                                                       STRING_WITH_EXAMPLE(
									                                                       "reasoning.sameas"))
							                                                   .addProperties(
									                                                   "type",
									                                                   STRING_WITH_EXAMPLE(
											                                                   "Enum"))
							                                                   .addProperties(
									                                                   "mutable",
									                                                   BOOLEAN)
							                                                   .addProperties(
									                                                   "mutableWhileOnline",
									                                                   BOOLEAN(
											                                                   "Can be changed while the database is online"))
							                                                   .addProperties(
									                                                   "category",
									                                                   STRING_WITH_EXAMPLE(
											                                                   "Reasoning"))
							                                                   .addProperties(
									                                                   "label",
									                                                   STRING_WITH_EXAMPLE(
											                                                   "SameAs"))
							                                                   .addProperties(
									                                                   "description",
									                                                   STRING_WITH_EXAMPLE(
											                                                   "Option to enable owl:sameAs reasoning. When this option is set to ON " +
											                                                   "reflexive, symmetric, and transitive closure of the owl:sameAs triples in the database " +
											                                                   "is computed. When it is set to FULL, owl:sameAs inferences are computed based on the schema " +
											                                                   "axioms such as functional properties"))
							                                                   .addProperties(
									                                                   "possibleValues",
									                                                   arrayOf(
											                                                   STRING)
											                                                   .example(
													                                                   new String[]{"OFF", "ON", "FULL"}))
							                                                   .addProperties(
									                                                   "defaultValue",
									                                                   STRING_WITH_EXAMPLE(
											                                                   "OFF"))))
			                                      .put(DB_OFFLINE_ONLINE,
			                                           singleRequiredKey(
					                                           "timeout",
					                                           INTEGER("timeout in ms")))
			                                      .put(DB_CREATE,
			                                           singleRequiredKey("root",
			                                                             new Schema().addProperties(
					                                                             "dbname",
					                                                             STRING_WITH_EXAMPLE(
							                                                             "myDb"))
			                                                                         .addProperties(
					                                                                         "options",
					                                                                         new Schema().type(
							                                                                         "object"))
			                                                                         .addProperties(
					                                                                         "files",
					                                                                         arrayOf(
							                                                                         new Schema().addProperties(
									                                                                         "filename",
									                                                                         STRING_WITH_EXAMPLE(
											                                                                         "fileX.ttl"))
									                                                                     .addProperties(
											                                                                     "context",
											                                                                     STRING_WITH_EXAMPLE(
													                                                                     "urn:my:graph"))
									                                                                     .required(
											                                                                     ImmutableList.of(
													                                                                     "filename"))))
			                                                                         .required(
					                                                                         ImmutableList.of(
							                                                                         "dbname",
							                                                                         "options",
							                                                                         "files"))
			                                                                         .example(
					                                                                         "{\"dbname\": \"myDb\", \"options\": {}, "
					                                                                         +
					                                                                         "\"files\": [ {\"filename\": \"file1.ttl\"} ] }"))
			                                                           .additionalProperties(
					                                                           new StringSchema().format(
							                                                           "binary")))
			                                      .put(COMMIT_RESULT,
			                                           new Schema().addProperties(
					                                           "added",
					                                           INTEGER(
							                                           "Approximate number of triples added")
					                                                   .example(
							                                                   42))
			                                                       .addProperties(
					                                                       "removed",
					                                                       INTEGER(
							                                                       "Approximate number of triples removed")
							                                                       .example(
									                                                       29))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "added",
							                                                       "removed")))
			                                      .put(TRANSACTION,
			                                           new Schema().addProperties(
					                                           "id", UUID)
			                                                       .addProperties(
					                                                       "db",
					                                                       STRING_WITH_EXAMPLE(
							                                                       "myDb"))
			                                                       .addProperties(
					                                                       "user",
					                                                       STRING_WITH_EXAMPLE(
							                                                       "admin"))
			                                                       .addProperties(
					                                                       "startTime",
					                                                       new Schema().type(
							                                                                   "long")
							                                                               .description(
									                                                               "Unix timestamp when transaction started")
							                                                               .example(
									                                                               1579812754096L))

			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "id",
							                                                       "db",
							                                                       "user",
							                                                       "startTime")))
			                                      .put(SPARQL_QUERY,
			                                           new Schema().addProperties(
					                                           "query",
					                                           STRING_WITH_EXAMPLE(
							                                           "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
							                                           "PREFIX : <http://example.org/drasator#>\n " +
							                                           "\n" +
							                                           "SELECT ?s ?label WHERE {\n" +
							                                           "    ?s a :Example ;\n" +
							                                           "       rdfs:label ?label\n" +
							                                           "}"))
			                                                       .addProperties(
					                                                       "reasoning",
					                                                       BOOLEAN(
							                                                       "Enable Reasoning"))
			                                                       .addProperties(
					                                                       "baseURI",
					                                                       URI)
			                                                       .addProperties(
					                                                       "timeout",
					                                                       INTEGER(
							                                                       "The number of ms after which the query should timeout"))
			                                                       .addProperties(
					                                                       "limit",
					                                                       INTEGER(
							                                                       "The maximum number of results to return"))
			                                                       .addProperties(
					                                                       "offset",
					                                                       INTEGER(
							                                                       "How far into the result set to offset"))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "query")))

			                                      .put(SPARQL_RESULTS_JSON,
			                                           new Schema().addProperties(
					                                           "head",
					                                           new Schema().addProperties(
							                                           "vars",
							                                           arrayOf(STRING))
					                                                       .required(
							                                                       ImmutableList.of(
									                                                       "vars")))
			                                                       .addProperties(
					                                                       "results",
					                                                       new Schema().addProperties(
							                                                       "bindings",
							                                                       arrayOf(
									                                                       new Schema().additionalProperties(
											                                                       new Schema().addProperties(
													                                                       "type",
													                                                       STRING_WITH_EXAMPLE(
															                                                       "literal"))
													                                                   .addProperties(
															                                                   "value",
															                                                   STRING_WITH_EXAMPLE(
																	                                                   "42"))
													                                                   .required(
															                                                   ImmutableList.of(
																	                                                   "type",
																	                                                   "value")))))
			                                                                   .required(
					                                                                   ImmutableList.of(
							                                                                   "bindings")))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "head",
							                                                       "results")))

			                                      .put(QUERY_PLAN_JSON,
			                                           new Schema().addProperties(
					                                           "prefixes",
					                                           new Schema().additionalProperties(
							                                           STRING))
			                                                       .addProperties(
					                                                       "dataset",
					                                                       new Schema().type(
							                                                       "object"))
			                                                       .addProperties(
					                                                       "plan",
					                                                       new Schema().$ref(
							                                                       PLAN_NODE))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "prefixes",
							                                                       "dataset",
							                                                       "plan")))
			                                      .put(PLAN_NODE,
			                                           new Schema().addProperties(
					                                           "label",
					                                           STRING_WITH_EXAMPLE(
							                                           "MergeJoin(?s)"))
			                                                       .addProperties(
					                                                       "cardinality",
					                                                       INTEGER)
			                                                       .addProperties(
					                                                       "children",
					                                                       arrayOf(
							                                                       PLAN_NODE)))

			                                      .put(DATABASE_LIST,
			                                           jsonList("databases"))
			                                      .put(USER_LIST, jsonList("users"))
			                                      .put(USER_CREATE,
			                                           new Schema().addProperties(
					                                           "username",
					                                           STRING)
			                                                       .addProperties(
					                                                       "password",
					                                                       STRING)
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "username",
							                                                       "password")))
			                                      .put(USER_PASSWD,
			                                           new Schema().addProperties(
					                                           "password",
					                                           STRING)
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "password")))
			                                      .put(ROLE_LIST,
			                                           jsonList("roles"))
			                                      .put(ROLENAME,
			                                           singleRequiredKey(
					                                           "rolename"))
			                                      .put(ENABLED,
			                                           singleRequiredKey(
					                                           "enabled",
					                                           BOOLEAN))
			                                      .put(SUPERUSER,
			                                           singleRequiredKey(
					                                           "superuser",
					                                           BOOLEAN))
			                                      .put(USER,
			                                           new Schema().addProperties(
					                                           "enabled",
					                                           BOOLEAN)
			                                                       .addProperties(
					                                                       "superuser",
					                                                       BOOLEAN)
			                                                       .addProperties(
					                                                       "roles",
					                                                       arrayOf(
							                                                       STRING))
			                                                       .addProperties(
					                                                       "permissions",
					                                                       arrayOf(
							                                                       PERMISSION_WITH_EXPLICIT))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "enabled",
							                                                       "superuser",
							                                                       "roles",
							                                                       "permissions")))
			                                      .put(PERMISSION,
			                                           new Schema().addProperties(
					                                           "action",
					                                           ENUM(
							                                           ActionType.values()))
			                                                       .addProperties(
					                                                       "resource_type",
					                                                       ENUM(
							                                                       CoreResourceType.values()))
			                                                       .addProperties(
					                                                       "resource",
					                                                       arrayOf(
							                                                       STRING))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "action",
							                                                       "resource_type",
							                                                       "resource")))
			                                      .put(PERMISSION_WITH_EXPLICIT,
			                                           new Schema().addProperties(
					                                           "action",
					                                           ENUM(
							                                           ActionType.values()))
			                                                       .addProperties(
					                                                       "resource_type",
					                                                       ENUM(
							                                                       CoreResourceType.values()))
			                                                       .addProperties(
					                                                       "resource",
					                                                       arrayOf(
							                                                       STRING))
			                                                       .addProperties(
					                                                       "explicit",
					                                                       BOOLEAN(
							                                                       "Whether this permission is explicitly granted to the user versus granted via a role"))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "action",
							                                                       "resource_type",
							                                                       "resource")))
			                                      .put(PERMISSION_LIST,
			                                           singleRequiredKey(
					                                           "permissions",
					                                           arrayOf(
							                                           PERMISSION)))

			                                      .put(QUERY_LIST,
			                                           singleRequiredKey(
					                                           "queries",
					                                           arrayOf(QUERY)))
			                                      .put(QUERY,
			                                           new Schema().addProperties(
					                                           "query",
					                                           STRING_WITH_EXAMPLE(
							                                           "SELECT * WHERE {?s ?p ?o}"))
			                                                       .addProperties(
					                                                       "db",
					                                                       STRING_WITH_DESCRIPTION(
							                                                       "The database on which the query is running"))
			                                                       .addProperties(
					                                                       "endTime",
					                                                       new Schema().type(
							                                                                   "long")
							                                                               .description(
									                                                               "The UNIX timestamp at which the query ended, " +
									                                                               "or -1 if it is still running"))
			                                                       .addProperties(
					                                                       "startTime",
					                                                       new Schema().type(
							                                                                   "long")
							                                                               .description(
									                                                               "The UNIX timestamp when the query started running"))
			                                                       .addProperties(
					                                                       "id",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "kernelId",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "timeout",
					                                                       new Schema().type(
							                                                                   "long")
							                                                               .description(
									                                                               "The amount of time (in ms) after which the " +
									                                                               "query will time out, or -1 if it will not time out"))
			                                                       .addProperties(
					                                                       "user",
					                                                       STRING_WITH_DESCRIPTION(
							                                                       "The user that initiated the query"))
			                                                       .addProperties(
					                                                       "reasoning",
					                                                       BOOLEAN(
							                                                       "Whether reasoning/inference is enabled on the query"))
			                                                       .addProperties(
					                                                       "reasoningSchema",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "status",
					                                                       ENUM(
							                                                       QueryInfo.Status.values()))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "query",
							                                                       "db",
							                                                       "endTime",
							                                                       "startTime",
							                                                       "id",
							                                                       "kernelId",
							                                                       "timeout",
							                                                       "user",
							                                                       "reasoning",
							                                                       "status")))

			                                      .put(BITES_POST_DOC,
			                                           new Schema().addProperties(
					                                           "rdfExtractors",
					                                           new StringSchema().example(
							                                           "tika,entities"))
			                                                       .addProperties(
					                                                       "testExtractors",
					                                                       new StringSchema().example(
							                                                       "tika"))
			                                                       .addProperties(
					                                                       "keyAssertions",
					                                                       new BooleanSchema().description(
							                                                       "Whether named graph contents should be retained for the document " +
							                                                       "if it already exists"))
			                                                       .additionalProperties(
					                                                       new StringSchema().format(
							                                                       "binary")))

			                                      .put(GRAPHQL_QUERY,
			                                           STRING_WITH_EXAMPLE(
					                                           "{ Human { name } }"))
			                                      .put(GRAPHQL_QUERY_POST,
			                                           new Schema().addProperties(
					                                           "query",
					                                           new Schema().$ref(
							                                           GRAPHQL_QUERY))
			                                                       .addProperties(
					                                                       "operationName",
					                                                       new StringSchema())
			                                                       .addProperties(
					                                                       "variables",
					                                                       new ObjectSchema())
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "query")))
			                                      .put(GRAPHQL_QUERY_RESULT,
			                                           singleRequiredKey(
					                                           "data",
					                                           arrayOf(new ObjectSchema().additionalProperties(
							                                           new StringSchema()))))
			                                      .put(GRAPHQL_SCHEMAS,
			                                           singleRequiredKey(
					                                           "schemas",
					                                           arrayOf(STRING)))

			                                      .put(ICV_SPARQL_QUERY,
			                                           singleRequiredKey(
					                                           "query",
					                                           new StringSchema().example(
							                                           new Example().$ref(
									                                           ICV_SPARQL_QUERY))))
			                                      .put(ICV_VALIDATION,
			                                           singleRequiredKey(
					                                           "valid",
					                                           BOOLEAN))

			                                      .put(SHACL_TARGETCLASS_SIMPLE,
			                                           BOOLEAN(
					                                           "If true, sh:targetClass will be evaluated based on rdf:type triples " +
					                                           "only, without following rdfs:subClassOf relations"))

			                                      .put(CACHE_TARGET,
			                                           new Schema().addProperties(
					                                           "name", STRING)
			                                                       .addProperties(
					                                                       "hostname",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "port",
					                                                       new IntegerSchema())
			                                                       .addProperties(
					                                                       "username",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "password",
					                                                       STRING)
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "name",
							                                                       "hostname",
							                                                       "port",
							                                                       "username",
							                                                       "password")))
			                                      .put(CACHE_TARGET_LIST,
			                                           arrayOf(CACHE_TARGET))
			                                      .put(CACHE_OBJ,
			                                           new Schema().addProperties(
					                                           "name",
					                                           Schemas.URI)
			                                                       .addProperties(
					                                                       "target",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "database",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "refreshScript",
					                                                       STRING_WITH_DESCRIPTION(
							                                                       "An optional SPARQL Insert query to run when refreshing the cache"))
			                                                       .addProperties(
					                                                       "query",
					                                                       STRING_WITH_DESCRIPTION(
							                                                       "Query to cache. Mutually exclusive with \"graph\""))

			                                                       .addProperties(
					                                                       "graph",
					                                                       STRING_WITH_DESCRIPTION(
							                                                       "Graph to cache. Mutually exclusive with \"query\""))

			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "name",
							                                                       "target")))
			                                      .put(CACHE_QUERY_LIST,
			                                           arrayOf(new Schema().addProperties(
					                                           "name",
					                                           Schemas.URI)
			                                                               .addProperties(
					                                                               "target",
					                                                               new Schema().$ref(
							                                                               CACHE_TARGET))
			                                                               .addProperties(
					                                                               "database",
					                                                               STRING)
			                                                               .addProperties(
					                                                               "refreshScript",
					                                                               STRING_WITH_DESCRIPTION(
							                                                               "An optional SPARQL Insert query to run when refreshing the cache"))
			                                                               .addProperties(
					                                                               "query",
					                                                               STRING)))
			                                      .put(CACHE_GRAPH_LIST,
			                                           arrayOf(new Schema().addProperties(
					                                           "name",
					                                           Schemas.URI)
			                                                               .addProperties(
					                                                               "target",
					                                                               new Schema().$ref(
							                                                               CACHE_TARGET))
			                                                               .addProperties(
					                                                               "database",
					                                                               STRING)
			                                                               .addProperties(
					                                                               "refreshScript",
					                                                               STRING_WITH_DESCRIPTION(
							                                                               "An optional SPARQL Insert query to run when refreshing the cache"))
			                                                               .addProperties(
					                                                               "graph",
					                                                               STRING)))
			                                      .put(CACHE_STATUS_LIST,
			                                           arrayOf(new Schema().addProperties(
					                                           "name",
					                                           Schemas.URI)
			                                                               .addProperties(
					                                                               "type",
					                                                               new StringSchema()._enum(
							                                                               ImmutableList.of(
									                                                               "graph",
									                                                               "query")))
			                                                               .addProperties(
					                                                               "target",
					                                                               STRING)
			                                                               .addProperties(
					                                                               "size",
					                                                               INTEGER)
			                                                               .addProperties(
					                                                               "lastRefresh",
					                                                               new DateSchema())))

			                                      .put(REASONING_PROOF,
			                                           new Schema().addProperties(
					                                           "status",
					                                           new StringSchema()._enum(
							                                           ImmutableList.of(
									                                           "INFERRED",
									                                           "ASSERTED",
									                                           "VIOLATED")))
			                                                       .addProperties(
					                                                       "expression",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "children",
					                                                       arrayOf(
							                                                       REASONING_PROOF))
			                                                       .addProperties(
					                                                       "namedGraphs",
					                                                       arrayOf(
							                                                       STRING)))
			                                      .put(REASONING_PROOF_LIST,
			                                           singleRequiredKey(
					                                           "proofs",
					                                           arrayOf(
							                                           REASONING_PROOF)))
			                                      .put(CONSISTENT,
			                                           singleRequiredKey(
					                                           "consistent",
					                                           BOOLEAN))

			                                      .put(DATA_SOURCE,
			                                           new Schema().addProperties(
					                                           "name",
					                                           STRING)
			                                                       .addProperties(
					                                                       "sharable",
					                                                       BOOLEAN)
			                                                       .addProperties(
					                                                       "available",
					                                                       BOOLEAN)
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "name",
							                                                       "sharable",
							                                                       "available")))
			                                      .put(DATA_SOURCE_NAME_LIST,
			                                           singleRequiredKey(
					                                           "data_sources",
					                                           arrayOf(
							                                           STRING_WITH_EXAMPLE(
									                                           "data-source://myDS"))))
			                                      .put(DATA_SOURCE_LIST,
			                                           singleRequiredKey(
					                                           "data_sources",
					                                           arrayOf(
							                                           DATA_SOURCE)))
			                                      .put(SINGLE_DATA_SOURCE_INFO,
			                                           singleRequiredKey("info",
			                                                             DATA_SOURCE))
			                                      .put(DATA_SOURCE_OPTIONS,
			                                           dsOptions)
			                                      .put(DATA_SOURCE_CREATE,
			                                           new Schema().addProperties(
					                                           "name", STRING)
			                                                       .addProperties(
					                                                       "options",
					                                                       new Schema().$ref(
							                                                       DATA_SOURCE_OPTIONS))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "name",
							                                                       "options")))
			                                      .put(DATA_SOURCE_UPDATE,
			                                           new Schema().addProperties(
					                                           "options",
					                                           new Schema().$ref(
							                                           DATA_SOURCE_OPTIONS))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "options")))
			                                      .put(DATA_SOURCE_AVAILABLE,
			                                           singleRequiredKey(
					                                           "available",
					                                           BOOLEAN))
			                                      .put(DATA_SOURCE_REFRESH_TABLE,
			                                           new Schema().addProperties(
					                                           "name",
					                                           STRING_WITH_DESCRIPTION(
							                                           "Optional table to refresh. " +
							                                           "Example formats (case-sensitive): `catalog.schema.table`, `schema.table`, `table`"))
			                                                       .required(
					                                                       ImmutableList.of()))

			                                      .put(VIRTUAL_GRAPH,
			                                           new Schema().addProperties(
					                                           "name",
					                                           STRING)
			                                                       .addProperties(
					                                                       "database",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "available",
					                                                       BOOLEAN)
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "name",
							                                                       "available")))
			                                      .put(VIRTUAL_GRAPH_NAME_LIST,
			                                           singleRequiredKey(
					                                           "virtual_graphs",
					                                           arrayOf(
							                                           STRING_WITH_EXAMPLE(
									                                           "virtual://myVG"))))
			                                      .put(VIRTUAL_GRAPH_LIST,
			                                           singleRequiredKey(
					                                           "virtual_graphs",
					                                           arrayOf(
							                                           VIRTUAL_GRAPH)))
			                                      .put(SINGLE_VIRTUAL_GRAPH_INFO,
			                                           singleRequiredKey("info",
			                                                             VIRTUAL_GRAPH))
			                                      .put(VIRTUAL_GRAPH_OPTIONS,
			                                           vgOptions)
			                                      .put(IMPORT_FILE_OPTIONS,
			                                           importFileOptions)
			                                      .put(VIRTUAL_GRAPH_CREATE,
			                                           new Schema().addProperties(
					                                           "name", STRING)
			                                                       .addProperties(
					                                                       "data_source",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "db",
					                                                       STRING_WITH_DESCRIPTION(
							                                                       "The database to associate with the virtual graph"))
			                                                       .addProperties(
					                                                       "mappings",
					                                                       STRING_WITH_DESCRIPTION(
							                                                       "The mappings from data source schema to RDF, " +
							                                                       "or an empty string to generate the mappings"))

			                                                       .addProperties(
					                                                       "options",
					                                                       new Schema().$ref(
							                                                       VIRTUAL_GRAPH_OPTIONS))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "name",
							                                                       "mappings")))
			                                      .put(VIRTUAL_GRAPH_UPDATE,
			                                           new Schema().addProperties(
					                                           "data_source",
					                                           STRING)
			                                                       .addProperties(
					                                                       "db",
					                                                       STRING_WITH_DESCRIPTION(
							                                                       "The database to associate with the virtual graph"))
			                                                       .addProperties(
					                                                       "mappings",
					                                                       STRING_WITH_DESCRIPTION(
							                                                       "The mappings from data source schema to RDF, " +
							                                                       "or an empty string to generate the mappings"))

			                                                       .addProperties(
					                                                       "options",
					                                                       new Schema().$ref(
							                                                       VIRTUAL_GRAPH_OPTIONS))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "mappings")))
			                                      .put(VIRTUAL_GRAPH_IMPORT_DB,
			                                           new Schema().addProperties(
					                                           "db",
					                                           STRING_WITH_DESCRIPTION(
							                                           "The database into which to import the graph"))
			                                                       .addProperties(
					                                                       "mappings",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "named_graph",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "remove_all",
					                                                       BOOLEAN(
							                                                       "Should the target named graph be cleared before importing?"))
			                                                       .addProperties(
					                                                       "options",
					                                                       new Schema().$ref(
							                                                       VIRTUAL_GRAPH_OPTIONS))
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "db",
							                                                       "mappings",
							                                                       "named_graph",
							                                                       "remove_all",
							                                                       "options")))
			                                      .put(VIRTUAL_GRAPH_AVAILABLE,
			                                           singleRequiredKey(
					                                           "available",
					                                           BOOLEAN))
			                                      .put(VIRTUAL_GRAPH_IMPORT_FILE,
			                                           new Schema().addProperties(
					                                           "database",
					                                           STRING_WITH_DESCRIPTION(
							                                           "The database into which to import the file"))

			                                                       .addProperties(
					                                                       "mappings",
					                                                       STRING)
			                                                       .addProperties(
					                                                       "options",
					                                                       new Schema().$ref(
							                                                       IMPORT_FILE_OPTIONS))
			                                                       .addProperties(
					                                                       "named_graph",
					                                                       URI)
			                                                       .addProperties(
					                                                       "input_file_type",
					                                                       ENUM(
							                                                       "JSON",
							                                                       "DELIMITED"))
			                                                       .addProperties(
					                                                       "input_file",
					                                                       STRING)
			                                                       .required(
					                                                       ImmutableList.of(
							                                                       "database",
							                                                       "mappings",
							                                                       "options",
							                                                       "input_file_type",
							                                                       "input_file")))

			                                      .put(NODE_LIST,
			                                           singleRequiredKey("nodes",
			                                                             arrayOf(IP_ADDRESS)))
			                                      .put(CLUSTER_STATUS,
			                                           new Schema().addProperties(
					                                           "nodes",
					                                           arrayOf(new Schema().addProperties(
							                                           "address",
							                                           IP_ADDRESS)
					                                                               .addProperties(
							                                                               "metadata",
							                                                               new ObjectSchema())
					                                                               .addProperties(
							                                                               "type",
							                                                               ENUM(
									                                                               "FULL",
									                                                               "STANDBY"))
					                                                               .addProperties(
							                                                               "role",
							                                                               ENUM(
									                                                               "COORDINATOR",
									                                                               "PARTICIPANT",
									                                                               "STANDBY"))
					                                                               .required(
							                                                               ImmutableList.of(
									                                                               "address",
									                                                               "metadata",
									                                                               "type",
									                                                               "role")))
			                                                                  .required(
					                                                                  ImmutableList.of(
							                                                                  "nodes"))))

			                                      .put(STANDBY_NODE_LIST,
			                                           singleRequiredKey(
					                                           "standbynodes",
					                                           arrayOf(
							                                           IP_ADDRESS)))
			                                      .put(STANDBY_PAUSED,
			                                           singleRequiredKey("STATE",
			                                                             ENUM(
					                                                             "WAITING",
					                                                             "SYNCING",
					                                                             "PAUSING",
					                                                             "PAUSED")))

			                                      .build();

	/**
	 * Wraps one property in an object schema and marks that property required.
	 * singleRequiredKey("valid", BOOLEAN) gives an object whose boolean property valid must be
	 * present. The same key string fills both the property name and the required list, so the two
	 * cannot drift apart.
	 */
	private static Schema singleRequiredKey(String theKey, Schema theSchema) {
		return new Schema().addProperties(theKey, theSchema)
		                   .required(ImmutableList.of(theKey));
	}

	/**
	 * Java picks this overload when the second argument's static type is String, and the name
	 * becomes a $ref instead of an inline schema. singleRequiredKey("info", DATA_SOURCE) refers to
	 * that entry by name, while singleRequiredKey("nodes", arrayOf(IP_ADDRESS)) inlines the array.
	 * Passing a key constant where a Schema was meant, or the reverse, still compiles but changes
	 * the shape.
	 */
	private static Schema singleRequiredKey(String theKey, String theSchema) {
		return singleRequiredKey(theKey, new Schema().$ref(theSchema));
	}

	/**
	 * A single required string property that reuses the shared STRING instance; ROLENAME is built
	 * this way.
	 */
	private static Schema singleRequiredKey(String theKey) {
		return singleRequiredKey(theKey, STRING);
	}

	/**
	 * Builds {theKey: [string, ...]} with theKey required, as in jsonList("users") for USER_LIST.
	 * The array items reuse the shared STRING.
	 */
	private static Schema jsonList(String theKey) {
		return singleRequiredKey(theKey, arrayOf(STRING));
	}

	/**
	 * Returns an array whose items are the given schema, inline. It is public, unlike
	 * singleRequiredKey, so other code can wrap its own item schemas; arrayOf(STRING) describes a
	 * list of plain strings.
	 */
	public static Schema arrayOf(Schema theSchema) {
		return new ArraySchema().items(theSchema);
	}

	/**
	 * Returns an array whose items refer by name to the schema stored under that key. Overload
	 * resolution chooses between the two forms: arrayOf(PERMISSION) refers to the PERMISSION entry
	 * because that constant is a String, while arrayOf(STRING) inlines because STRING is a Schema.
	 */
	public static Schema arrayOf(String theSchema) {
		return new ArraySchema().items(new Schema().$ref(theSchema));
	}

}
