/*
 * Holds a fixed catalogue of OpenAPI path and query parameter definitions, keyed by short
 * identifiers, so that other code can look up a parameter by key rather than rebuild it. Most keys
 * equal the parameter's own name, such as "db" or "txid". The NAME_* keys map to separate entries
 * that all use the parameter name "name" and differ only in their description. The whole map is
 * built once, when the class loads.
 */
package com.drasator.http.docs.swagger;

import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.PathParameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;

import java.util.Map;

public class Parameters 
{
	/**
	 * These keys are needed because six entries share the parameter name "name", while
	 * ImmutableMap's builder throws on duplicate keys when build() runs, so each of them needs a
	 * distinct key of its own.
	 */
	public static final String NAME_FUNCTION = "name_function";
	public static final String NAME_QUERY = "name_query";
	public static final String NAME_STORED_QUERY = "name_stored_query";
	public static final String NAME_DOC = "name_doc";
	public static final String NAME_SCHEMA = "name_schema";
	public static final String NAME_DS = "name_ds";
	public static final String NAME_VG = "name_vg";

	/**
	 * The map itself cannot be changed, but the Parameter objects inside it are ordinary mutable
	 * swagger models that every lookup shares, so a caller that edits one changes it for all later
	 * users. Among the query parameters, only "query" is marked required(true) and "graph-uri" is
	 * explicitly false; the others leave the flag unset.
	 */
	public static final Map<String, Parameter> PARAMETER_MAP = ImmutableMap.<String, Parameter>builder()
		.put("db", new PathParameter()
			.name("db")
			.description("Database name")
			.schema(Schemas.STRING)
			.example("myDb"))
		.put("txid", new PathParameter()
			.name("txid")
			.description("Transaction ID")
			.schema(Schemas.UUID))
		.put("graph-uri", new QueryParameter()
			.name("graph-uri")
			.description("Named Graph / Context")
			.schema(Schemas.URI)
			.required(false)
			.example("https://data.example/graphs/myGraph"))
		.put("reasoning", new QueryParameter()
			.name("reasoning")
			.description("Enable Reasoning")
			.schema(Schemas.BOOLEAN))
		.put("query", new QueryParameter()
			.name("query")
			.description("Query to run")
			.required(true)
			.schema(Schemas.STRING))
		.put("baseURI", new QueryParameter()
			.name("baseURI")
			.description("Base URI against which to resolve relative URIs")
			.schema(Schemas.STRING)
			.example("tag:drasator:api:"))
		.put("timeout", new QueryParameter()
			.name("timeout")
			.description("The number of ms after which the query should timeout")
			.schema(Schemas.INTEGER))
		.put("limit", new QueryParameter()
			.name("limit")
			.description("The maximum number of results to return")
			.schema(Schemas.INTEGER))
		.put("offset", new QueryParameter()
			.name("offset")
			.description("How far into the result set to offset")
			.schema(Schemas.INTEGER))
		.put("user", new PathParameter()
			.name("user")
			.description("Username")
			.schema(Schemas.STRING))
		.put("role", new PathParameter()
			.name("role")
			.description("Role name")
			.schema(Schemas.STRING))
		.put(NAME_FUNCTION, new PathParameter()
			.name("name")
			.description("The name of the stored function")
			.schema(Schemas.STRING))
		.put(NAME_QUERY, new PathParameter()
			.name("name")
			.description("The name of the query")
			.schema(Schemas.STRING))
		.put(NAME_STORED_QUERY, new PathParameter()
			.name("name")
			.description("The name of the stored query")
			.schema(Schemas.STRING))
		.put(NAME_DOC, new PathParameter()
			.name("name")
			.description("The name of the document")
			.schema(Schemas.STRING))
		.put(NAME_DS, new PathParameter()
			.name("name")
			.description("The name of the data source")
			.schema(Schemas.STRING))
		.put(NAME_VG, new PathParameter()
			.name("name")
			.description("The name of the virtual graph")
			.schema(Schemas.STRING))
		.put("schema", new PathParameter()
			.name("schema")
			.description("The name of the schema")
			.schema(Schemas.STRING))
		.put("standbyid", new PathParameter()
			.name("standbyid")
			.description("The UUID of the standby node")
			.schema(Schemas.UUID))
		.build();
}
