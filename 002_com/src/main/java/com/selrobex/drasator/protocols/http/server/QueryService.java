/*
 * Admin endpoints under admin/queries for running queries, handled through the kernel's query
 * manager, and for stored queries, handled through the kernel's stored-query collection. Running
 * queries can be listed, shown and killed. Stored queries can be listed, added, fetched, deleted
 * and cleared. Overloaded toJSON methods turn a QueryInfo, a StoredQuery or an iterator of stored
 * queries into Gson objects for writeJSON. parseStoredQuery goes the other way for POST bodies.
 * Handlers that change state answer 204 No Content with an empty body.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.ImmutableStoredQuery;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.StoredQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.selrobex.drasator.protocols.http.JSON;
import com.drasator.http.server.undertow.HttpService;

import io.undertow.server.HttpServerExchange;

import java.net.HttpURLConnection;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("admin/queries")
public final class QueryService implements HttpService, HTTPProtocol {

	private final Provider<Kernel> mKernel;

	public QueryService(Provider<Kernel> theProvider) {
		mKernel = theProvider;
	}

	@Override
   @Nonnull
	public String name() {
		return "Query Service";
	}
	
	@GET
   @Produces("application/json")
	public void listQueries(final HttpServerExchange theExchange) {
		final JsonObject aObj = new JsonObject();
		// The three-argument collect uses a fresh JsonArray as the container, add as the
		// accumulator and addAll to merge partial arrays; with no running queries the response is
		// {"queries":[]}.
		final JsonArray aQueries = mKernel.get().getQueryManager().getAllQueries().stream().map(QueryService::toJSON).collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
		aObj.add("queries", aQueries);
		HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
	}

	@GET
	@Path("{query}")
   @Produces("application/json")
	public void getQuery(final HttpServerExchange theExchange) {
		final String aQuery = ProtocolUtils.requiredParameter(theExchange, "query");
		// The id from the path goes straight to the query manager, and its result is rendered with
		// the QueryInfo overload of toJSON.
		HttpServerExchanges.Responses.writeJSON(theExchange, toJSON(mKernel.get().getQueryManager().getQuery(aQuery)));
	}
	
	@DELETE
	@Path("{query}")
	public void killQuery(final HttpServerExchange theExchange) {
		final String aQuery = ProtocolUtils.requiredParameter(theExchange, "query");
		// What happens for an unknown id is decided by killQuery; on return, this handler always
		// answers 204.
		mKernel.get().getQueryManager().killQuery(aQuery);
		theExchange.setStatusCode(HttpURLConnection.HTTP_NO_CONTENT).endExchange();
	}

	/**
	 * Flattens one running query into flat properties; status is written as its enum constant
	 * name.
	 */
	private static JsonObject toJSON(QueryInfo theQuery) {
		final JsonObject aObj = new JsonObject();
		aObj.addProperty("query", theQuery.getQuery());
		aObj.addProperty("db", theQuery.getDB());
		aObj.addProperty("endTime", theQuery.getEndTime());
		aObj.addProperty("startTime", theQuery.getStartTime());
		aObj.addProperty("id", theQuery.getID());
		aObj.addProperty("kernelId", theQuery.getKernelID());
		aObj.addProperty("timeout", theQuery.getTimeout());
		aObj.addProperty("user", theQuery.getUser());
		aObj.addProperty("reasoning", theQuery.isReasoningEnabled());
		aObj.addProperty("status", theQuery.getStatus().name());
		return aObj;
	}
	
	private static JsonObject toJSON(StoredQuery theQuery) {
		final JsonObject aObj = new JsonObject();
		aObj.addProperty("name", theQuery.getName());
		aObj.addProperty("creator", theQuery.getCreator());
		aObj.addProperty("database", theQuery.getDatabase());
		aObj.addProperty("query", theQuery.getQuery());
		aObj.addProperty("shared", theQuery.isShared());
		return aObj;	
	}

	/**
	 * Drains the iterator, so it can be consumed only once; an empty iterator yields
	 * {"queries":[]}, the same shape as listQueries.
	 */
	private static JsonObject toJSON(Iterator<StoredQuery> theQueries) {
		final JsonArray aQueries = new JsonArray();
		theQueries.forEachRemaining(theQuery -> aQueries.add(toJSON(theQuery)));
		final JsonObject aObj = new JsonObject();
		aObj.add("queries", aQueries);
		return aObj;
	}
	
	/**
	 * "name" and "query" are required and checked in that order, so a body missing both reports
	 * "name". "creator", "database" and "shared" are set only when present; otherwise the
	 * builder's own handling applies. For example, {"name":"q1","query":"..."} sets just those two
	 * fields before build().
	 */
	private static StoredQuery parseStoredQuery(final JsonObject theObject) {
		final ImmutableStoredQuery.Builder aBuilder = ImmutableStoredQuery.builder();
		if (theObject.has("name")) {
			aBuilder.name(theObject.get("name").getAsString());
		} else {
			throw new IllegalArgumentException("\"name\" is a required parameter");
		}
		if (theObject.has("query")) {
			aBuilder.query(theObject.get("query").getAsString());
		} else {
			throw new IllegalArgumentException("\"query\" is a required parameter");
		}
		if (theObject.has("creator")) {
			aBuilder.creator(theObject.get("creator").getAsString());
		}
		if (theObject.has("database")) {
			aBuilder.database(theObject.get("database").getAsString());
		}
		if (theObject.has("shared")) {
			// getAsBoolean reads a JSON true or false.
			aBuilder.shared(theObject.get("shared").getAsBoolean());
		}
		return aBuilder.build();
	}
	
	@GET
	@Path("stored")
   @Produces("application/json")
	public void listStoredQueries(HttpServerExchange theExchange) {
		HttpServerExchanges.Responses.writeJSON(theExchange, toJSON(mKernel.get().getStoredQueries().iterator()));
	}
	
	@POST
	@Path("stored")
   @Consumes("application/json")
	public void addStoredQuery(HttpServerExchange theExchange) {
			// The whole body is read as a string and parsed; anything other than a JSON object is
			// rejected below with a 400 and a message.
			JsonElement aParse = JSON.parse(HttpServerExchanges.Requests.toString(theExchange));

			if (!(aParse instanceof JsonObject)) {
					theExchange.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
					HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"A JSON object is expected\"}");
					return;
			}

			JsonObject aQueryObj = aParse.getAsJsonObject();
			// A missing "name" or "query" makes parseStoredQuery throw IllegalArgumentException,
			// which this handler does not catch; 204 is reached only after the add returns.
			mKernel.get().getStoredQueries().add(parseStoredQuery(aQueryObj));
			theExchange.setStatusCode(HttpURLConnection.HTTP_NO_CONTENT).endExchange();
	}
	
	@GET
	@Path("stored/{query}")
   @Produces("application/json")
	public void getStoredQuery(HttpServerExchange theExchange) {
			final String aQuery = ProtocolUtils.requiredParameter(theExchange, "query");
			// The stored query is looked up by the name in the path and rendered with the
			// StoredQuery overload of toJSON.
			HttpServerExchanges.Responses.writeJSON(theExchange, toJSON(mKernel.get().getStoredQueries().get(aQuery)));
	}
	
	@DELETE
	@Path("stored/{query}")
	public void deleteStoredQuery(final HttpServerExchange theExchange) {
			final String aQuery = ProtocolUtils.requiredParameter(theExchange, "query");
			mKernel.get().getStoredQueries().remove(aQuery);
			theExchange.setStatusCode(HttpURLConnection.HTTP_NO_CONTENT).endExchange();
	}
	
	@DELETE
	@Path("stored")
	public void clearAllStoredQueries(final HttpServerExchange theExchange) {
			// Removes every stored query in one call, while DELETE on stored/{query} removes a
			// single one by name.
			mKernel.get().getStoredQueries().clear();
			theExchange.setStatusCode(HttpURLConnection.HTTP_NO_CONTENT).endExchange();
	}
}
