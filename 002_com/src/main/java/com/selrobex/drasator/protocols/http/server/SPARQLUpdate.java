/*
 * Serves SPARQL updates on "update" via GET or POST, with both handlers delegating to
 * executeQuery. That method opens a connection, requires a query (otherwise a missing-parameter
 * error) and rejects anything not an UpdateQuery. ProtocolUtils.executeUpdateQuery then runs the
 * update on the same connection.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.http.server.undertow.HttpService;

import io.undertow.server.HttpServerExchange;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

/**
 * <p>Update endpoint of the SPARQL protocol</p>
 */
public final class SPARQLUpdate extends KernelHttpService {

	@Inject
	SPARQLUpdate(Provider<Kernel> theKernelProvider) {
		super(theKernelProvider);
	}

	@Override
	public String toString() {
		return name();
	}

	@Nonnull
	@Override
	public String name() {
		return "SPARQL Update";
	}

	@GET
	@Path("update")
	private void updateGet(final HttpServerExchange theExchange) {
		executeQuery(theExchange);
	}

	/**
	 * POST accepts form-encoded or raw application/sparql-update bodies, while GET declares no
	 * Consumes restriction.
	 */
	@POST
	@Path("update")
	@Consumes({"application/x-www-form-urlencoded", "application/sparql-update"})
	private void updatePost(final HttpServerExchange theExchange) {
		executeQuery(theExchange);
	}

	/**
	 * Unlike the read endpoint, the open connection is handed to executeUpdateQuery, and no memory
	 * context blocks are released after execution.
	 */
	private void executeQuery(final HttpServerExchange theExchange) {
		try (DatabaseConnection aConn = openConnection(theExchange, true)) {
			Query aParseQuery = parseQuery(theExchange, aConn).orElseThrow(HttpService.missingParameter("query"));

			if (!(aParseQuery instanceof UpdateQuery)) {
				throw new IllegalArgumentException("Cannot execute read queries on update endpoint");
			}

			UpdateQuery aQuery = (UpdateQuery) aParseQuery;

			ProtocolUtils.executeUpdateQuery(theExchange, aConn, aQuery);
		}

	}
}
