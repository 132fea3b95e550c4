/*
 * Builds an immutable catalogue of OpenAPI responses keyed by string constants, most of them
 * pointing to schema or example references through SwaggerUtils. The nested Response404 produces
 * not-found responses: a JSON body with message and code properties when it has an error code, and
 * a plain-text body when it has none. combineWith lets several resource names share one
 * description. PARAMETER_404S keeps Response404 objects, not finished responses, for the same keys
 * used in the parameter catalogue.
 */
package com.drasator.http.docs.swagger;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Map;

import static com.drasator.http.docs.swagger.Schemas.STRING_WITH_EXAMPLE;
import static com.drasator.http.docs.swagger.SwaggerUtils.mediaTypeWithExample;
import static com.drasator.http.docs.swagger.SwaggerUtils.mediaTypeWithSchema;

public class Responses {

	/**
	 * Some keys reuse another key's schema: INVALID_QUERY and MALFORMED_REQUEST_400 both refer to
	 * the GENERIC_RESPONSE_ERROR_MESSAGE schema and differ only in the description they add.
	 */
	public static final String EMPTY_SUCCESS = "EMPTY_SUCCESS";
	public static final String GENERIC_RESPONSE_MESSAGE = "GENERIC_RESPONSE_MESSAGE";
	public static final String GENERIC_RESPONSE_ERROR_MESSAGE = "GENERIC_RESPONSE_ERROR_MESSAGE";
	public static final String INVALID_QUERY = "INVALID_QUERY";

	public static final String ROLE_LIST = "ROLE_LIST";
	public static final String USER_LIST = "USER_LIST";
	public static final String USER = "USER";
	public static final String PERMISSION_LIST = "PERMISSION_LIST";
	public static final String QUERY_LIST = "QUERY_LIST";
	public static final String QUERY = "QUERY";
	public static final String GRAPHQL_QUERY_RESULT = "GRAPHQL_QUERY_RESULT";

	public static final String REASONING_PROOF_LIST = "REASONING_PROOF_LIST";
	public static final String SHACL_VALIDATION_REPORT = "SHACL_VALIDATION_REPORT";
	public static final String ICV_CONSTRAINT_VALIDATION = "ICV_CONSTRAINT_VALIDATION";
	public static final String ICV_CONSTRAINT_VIOLATIONS = "ICV_CONSTRAINT_VIOLATIONS";

	public static final String DATABASE = "DATABASE";
	/**
	 * This key selects the content built from the _OBF example set instead of the generic RDF
	 * examples.
	 */
	public static final String DATABASE_OBF = "DATABASE_OBF";
	public static final String REASONING_MODEL = "REASONING_MODEL";
	public static final String NAMED_GRAPH = "NAMED_GRAPH";
	public static final String STORED_QUERIES = "STORED_QUERIES";

	public static final String SPARQL_RESULTS = "SPARQL_RESULTS";

	public static final String MALFORMED_REQUEST_400 = "MALFORMED_REQUEST_400";

	// 404 Related
	public static final String NAME_FUNCTION_404 = "NAME_FUNCTION_404";
	public static final String NAME_QUERY_404 = "NAME_QUERY_404";
	public static final String NAME_STORED_QUERY_404 = "NAME_STORED_QUERY_404";
	public static final String NAME_DOC_404 = "NAME_DOC_404";
	public static final String NAME_DS_404 = "NAME_DS_404";
	public static final String NAME_VG_404 = "NAME_VG_404";

	/**
	 * One Content instance is shared by the SHACL, DATABASE, REASONING_MODEL and NAMED_GRAPH
	 * responses. SPARQL_RESULTS therefore builds its own copy, because the four result media types
	 * it appends would otherwise land in all of those responses too.
	 */
	private static final Content GENERIC_RDF_CONTENT =
			SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE", "GENERIC_TRIG", "GENERIC_RDFXML",
					"GENERIC_NTRIPLES", "GENERIC_NQUADS", "GENERIC_JSONLD");

	private static final Content GENERIC_RDF_CONTENT_OBFUSCATED =
			SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE_OBF", "GENERIC_TRIG_OBF", "GENERIC_RDFXML_OBF",
					"GENERIC_NTRIPLES_OBF", "GENERIC_NQUADS_OBF", "GENERIC_JSONLD_OBF");

	private static final Content STORED_QUERY_CONTENT =
			SwaggerUtils.rdfExampleWithNoJsonExample("STORED_QUERY_TURTLE", "STORED_QUERY_TRIG",
					"STORED_QUERY_RDFXML", "STORED_QUERY_NTRIPLESQUADS", "STORED_QUERY_NTRIPLESQUADS");

	/**
	 * Entries made by jsonResponseWithSchema have no description unless one is chained on.
	 * EMPTY_SUCCESS has a description but no content. NAME_QUERY_404 and NAME_STORED_QUERY_404
	 * share one error code, and the data source and virtual graph entries pass a null code, which
	 * makes them plain-text responses.
	 */
	public static final Map<String, ApiResponse> RESPONSE_MAP = ImmutableMap.<String, ApiResponse>builder()
		.put(EMPTY_SUCCESS, new ApiResponse()
			.description("Operation successful"))
		.put(GENERIC_RESPONSE_MESSAGE, jsonResponseWithSchema(GENERIC_RESPONSE_MESSAGE))
		.put(GENERIC_RESPONSE_ERROR_MESSAGE, jsonResponseWithSchema(GENERIC_RESPONSE_ERROR_MESSAGE))
		.put(INVALID_QUERY, jsonResponseWithSchema(GENERIC_RESPONSE_ERROR_MESSAGE)
			.description("Invalid query sent"))

		.put(ROLE_LIST, jsonResponseWithSchema(ROLE_LIST))
		.put(USER_LIST, jsonResponseWithSchema(USER_LIST))
		.put(MALFORMED_REQUEST_400, jsonResponseWithSchema(GENERIC_RESPONSE_ERROR_MESSAGE)
			.description("Malformed request body"))
		.put(PERMISSION_LIST, jsonResponseWithSchema(PERMISSION_LIST))
		.put(QUERY_LIST, jsonResponseWithSchema(QUERY_LIST))
		.put(GRAPHQL_QUERY_RESULT, jsonResponseWithSchema(GRAPHQL_QUERY_RESULT))

		.put(REASONING_PROOF_LIST, jsonResponseWithSchema(REASONING_PROOF_LIST))
		.put(SHACL_VALIDATION_REPORT, new ApiResponse()
			.description("SHACL validation report")
			.content(GENERIC_RDF_CONTENT))
		.put(ICV_CONSTRAINT_VALIDATION, new ApiResponse()
			.content(new Content()
				.addMediaType("text/boolean", mediaTypeWithSchema("BOOLEAN"))
				.addMediaType("application/json", mediaTypeWithSchema("ICV_VALIDATION"))))
		.put(ICV_CONSTRAINT_VIOLATIONS, new ApiResponse()
			.content(new Content()
				.addMediaType("multipart/mixed", mediaTypeWithExample("ICV_VIOLATIONS"))))

		.put(DATABASE, new ApiResponse()
			.description("RDF serialization of the database")
			.content(GENERIC_RDF_CONTENT))
		.put(DATABASE_OBF, new ApiResponse()
			.description("Obfuscated RDF serialization of the database")
			.content(GENERIC_RDF_CONTENT_OBFUSCATED))
		.put(REASONING_MODEL, new ApiResponse()
			.description("RDF serialization of the reasoning model")
			.content(GENERIC_RDF_CONTENT))
		.put(NAMED_GRAPH, new ApiResponse()
			.description("RDF serialization of the named graph")
			.content(GENERIC_RDF_CONTENT))
		.put(STORED_QUERIES, new ApiResponse()
			.description("RDF serialization of server's stored queries")
			.content(STORED_QUERY_CONTENT))

		.put(SPARQL_RESULTS, new ApiResponse()
			.description("Query results")
			.content(SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE", "GENERIC_TRIG", "GENERIC_RDFXML",
					"GENERIC_NTRIPLES", "GENERIC_NQUADS", "GENERIC_JSONLD")
				.addMediaType("application/sparql-results+xml", mediaTypeWithExample("SPARQL_RESULTS_XML"))
				.addMediaType("application/sparql-results+json", mediaTypeWithSchema("SPARQL_RESULTS_JSON"))
				.addMediaType("text/csv", mediaTypeWithExample("SPARQL_RESULTS_CSV"))
				.addMediaType("text/tsv", mediaTypeWithExample("SPARQL_RESULTS_TSV"))
				))

		.put(NAME_FUNCTION_404, new Response404("Stored function", "QEFNF2").toApiResponse())
		.put(NAME_QUERY_404, new Response404("Query", "QEQNF2").toApiResponse())
		.put(NAME_STORED_QUERY_404, new Response404("Stored query", "QEQNF2").toApiResponse())
		.put(NAME_DOC_404, new Response404("Document", "BIUDE2").toApiResponse())
		.put(NAME_DS_404, new Response404("Data Source", null).toApiResponse())
		.put(NAME_VG_404, new Response404("Virtual Graph", null).toApiResponse())
		.build();



	/**
	 * A new ApiResponse is returned on every call, so the description chained onto INVALID_QUERY
	 * does not leak into any other entry.
	 */
	private static ApiResponse jsonResponseWithSchema(final String theSchema) {
		return new ApiResponse().content(new Content()
				.addMediaType("application/json", mediaTypeWithSchema(theSchema)));
	}

	/**
	 * mAllResourceNames starts equal to mResourceName and only differs on objects produced by
	 * combineWith. The fields are package-private and mutable.
	 */
	public static class Response404 {
		String mResourceName;
		String mErrorCode;
		String mAllResourceNames;

		Response404(final String theResourceName, final String theErrorCode) {
			this.mResourceName = theResourceName;
			this.mAllResourceNames = theResourceName;
			this.mErrorCode = theErrorCode;
		}

		/**
		 * Example: Response404("Document", "BIUDE2") gives the description "Document does not
		 * exist" and an application/json schema whose message property has that text as its
		 * example and whose code property has "BIUDE2", both required.
		 */
		public ApiResponse toApiResponse() {
			String aDoesNotExist = String.format("%s does not exist", mResourceName);
			// The description uses the combined names, while the message uses only this object's
			// own name. So "Database" combined with "Transaction" is described as
			// "Database/Transaction does not exist", yet its message reads "Database does not
			// exist".
			String aAllDoesNotExist = String.format("%s does not exist", mAllResourceNames);

			ApiResponse aResponse = new ApiResponse().description(aAllDoesNotExist);

			// Non-standardized response
			if (mErrorCode == null)
				return aResponse.content(new Content().addMediaType("text/plain", new MediaType().example(aDoesNotExist)));

			// Standardized response
			return aResponse.content(new Content().addMediaType("application/json", new MediaType()
					.schema(new Schema()
							.addProperties("message", STRING_WITH_EXAMPLE(aDoesNotExist))
							.addProperties("code", STRING_WITH_EXAMPLE(mErrorCode))
							.required(ImmutableList.of("message", "code")))));
		}

		/**
		 * Returns a new object and leaves both this and theOther unchanged, which matters because
		 * the PARAMETER_404S entries are shared. Only the first object's error code is kept, and
		 * only theOther's single name is read, not its combined names. So
		 * a.combineWith(b).combineWith(c) describes "A/B/C", but a.combineWith(b.combineWith(c))
		 * describes only "A/B".
		 */
		public Response404 combineWith(final Response404 theOther) {
			Response404 theResponse404 = new Response404(this.mResourceName, this.mErrorCode);
			theResponse404.mAllResourceNames = String.format("%s/%s", this.mAllResourceNames, theOther.mResourceName);
			return theResponse404;
		}
	}


	/**
	 * Keys match the Parameters catalogue, and "user" and "role" share one error code. Because
	 * these are Response404 objects, combineWith can still be applied before toApiResponse.
	 */
	public static final Map<String, Response404> PARAMETER_404S = ImmutableMap.<String, Response404>builder()
			.put("db", new Response404("Database", "0D0DU2"))
			.put("txid", new Response404("Transaction", "0D0TU2"))
			.put("user", new Response404("User", "SERNF2"))
			.put("role", new Response404("Role", "SERNF2"))
			.put("schema", new Response404("Schema", "000012"))
			.build();
}
