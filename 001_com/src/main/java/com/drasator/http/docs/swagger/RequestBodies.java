/*
 * Builds an immutable catalogue of OpenAPI request bodies keyed by string constants. Each key
 * string doubles as a reference name: the helpers pass it to SwaggerUtils, which wraps it as a
 * schema or example reference, so ROLENAME yields a JSON body whose schema refers to "ROLENAME".
 * The bodies that take RDF reuse shared Content objects, each built once from one reference per
 * serialization. Static fields initialise in textual order, so the Content fields must stay above
 * REQUEST_BODY_MAP; declared after it, they would still be null when the map is built.
 */
package com.drasator.http.docs.swagger;

import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.parameters.RequestBody;

import java.util.Map;

import static com.drasator.http.docs.swagger.SwaggerUtils.mediaTypeWithExample;
import static com.drasator.http.docs.swagger.SwaggerUtils.mediaTypeWithSchema;

public class RequestBodies {

	/**
	 * Each value here is both the map key and, for the JSON and GraphQL entries, the name of the
	 * referenced component, so renaming one also changes what its body points to.
	 */
	public static final String ROLENAME = "ROLENAME";
	public static final String DB_OFFLINE_ONLINE = "DB_OFFLINE_ONLINE";
	public static final String PERMISSION = "PERMISSION";
	public static final String DATA_SOURCE_CREATE = "DATA_SOURCE_CREATE";
	public static final String DATA_SOURCE_UPDATE = "DATA_SOURCE_UPDATE";
	public static final String VIRTUAL_GRAPH_CREATE = "VIRTUAL_GRAPH_CREATE";
	public static final String VIRTUAL_GRAPH_UPDATE = "VIRTUAL_GRAPH_UPDATE";
	public static final String DATA_SOURCE_REFRESH_TABLE = "DATA_SOURCE_REFRESH_TABLE";
	public static final String GRAPHQL_SCHEMA = "GRAPHQL_SCHEMA";
	public static final String ICV_CONSTRAINT = "ICV_CONSTRAINT";
	public static final String RDF_REQUIRED = "RDF_REQUIRED";
	public static final String NAMED_GRAPH = "NAMED_GRAPH";
	public static final String STORED_QUERY = "STORED_QUERY";

	/**
	 * The same Content instance backs both RDF_REQUIRED and NAMED_GRAPH, so adding a media type to
	 * it here would change both bodies.
	 */
	private static final Content GENERIC_RDF_CONTENT =
			SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE", "GENERIC_TRIG", "GENERIC_RDFXML",
					"GENERIC_NTRIPLES", "GENERIC_NQUADS", "GENERIC_JSONLD");

	/**
	 * The Turtle example reference is reused for TriG, N-Triples and N-Quads, and JSON-LD gets an
	 * example reference rather than a schema.
	 */
	private static final Content ICV_CONSTRAINT_CONTENT =
			SwaggerUtils.rdfExampleWithJsonExample("ICV_CONSTRAINT_TTL", "ICV_CONSTRAINT_TTL", "ICV_CONSTRAINT_RDFXML",
					"ICV_CONSTRAINT_TTL",
					"ICV_CONSTRAINT_TTL", "ICV_CONSTRAINT_JSONLD");

	/**
	 * A single reference serves both N-Triples and N-Quads, and JSON-LD receives an empty
	 * MediaType with neither schema nor example.
	 */
	private static final Content STORED_QUERY_CONTENT =
			SwaggerUtils.rdfExampleWithNoJsonExample("STORED_QUERY_TURTLE", "STORED_QUERY_TRIG",
					"STORED_QUERY_RDFXML", "STORED_QUERY_NTRIPLESQUADS", "STORED_QUERY_NTRIPLESQUADS");

	/**
	 * Entries made by the helpers carry no required flag or description. Only the four RDF-based
	 * entries set required(true), and the GraphQL entry uses the application/graphql media type
	 * with an example instead of a schema.
	 */
	public static final Map<String, RequestBody> REQUEST_BODY_MAP = ImmutableMap.<String, RequestBody>builder()
		.put(ROLENAME, requestBodyWithJsonSchema(ROLENAME))
		.put(DB_OFFLINE_ONLINE, requestBodyWithJsonSchema(DB_OFFLINE_ONLINE))
		.put(PERMISSION, requestBodyWithJsonSchema(PERMISSION))
		.put(DATA_SOURCE_CREATE, requestBodyWithJsonSchema(DATA_SOURCE_CREATE))
		.put(DATA_SOURCE_UPDATE, requestBodyWithJsonSchema(DATA_SOURCE_UPDATE))
		.put(DATA_SOURCE_REFRESH_TABLE, requestBodyWithJsonSchema(DATA_SOURCE_REFRESH_TABLE))
		.put(VIRTUAL_GRAPH_CREATE, requestBodyWithJsonSchema(VIRTUAL_GRAPH_CREATE))
		.put(VIRTUAL_GRAPH_UPDATE, requestBodyWithJsonSchema(VIRTUAL_GRAPH_UPDATE))
		.put(GRAPHQL_SCHEMA, requestBodyWithExample("application/graphql", GRAPHQL_SCHEMA))

		.put(ICV_CONSTRAINT, new RequestBody()
			.required(true)
			.description("The ICV constraint(s)")
			.content(ICV_CONSTRAINT_CONTENT))
		.put(RDF_REQUIRED, new RequestBody()
			.required(true)
			.content(GENERIC_RDF_CONTENT))
		.put(NAMED_GRAPH, new RequestBody()
			.required(true)
			.description("RDF serialization of the named graph")
			.content(GENERIC_RDF_CONTENT))
		.put(STORED_QUERY, new RequestBody()
			.required(true)
			.description("RDF serialization of the stored query")
			.content(STORED_QUERY_CONTENT))
		.build();

	/**
	 * Example: "PERMISSION" gives a body whose only media type is application/json, with a schema
	 * that is a reference named "PERMISSION".
	 */
	private static RequestBody requestBodyWithJsonSchema(final String theSchema) {
		return new RequestBody().content(new Content().addMediaType("application/json", mediaTypeWithSchema(theSchema)));
	}

	/**
	 * The caller picks the media type, and the single example is both keyed and referenced by the
	 * name passed in.
	 */
	private static RequestBody requestBodyWithExample(final String theMediaType, final String theExample) {
		return new RequestBody().content(new Content().addMediaType(theMediaType, mediaTypeWithExample(theExample)));
	}

}
