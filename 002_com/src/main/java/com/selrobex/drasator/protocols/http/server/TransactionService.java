/*
 * Exposes HTTP endpoints for explicit transactions on a named database: beginning one under a
 * random or caller-given UUID, listing, committing or rolling back, and adding, removing or
 * clearing statements inside one. Each handler reads the database from the "db" parameter and,
 * where needed, the transaction from "txid", gets a connection from the kernel provider and closes
 * it before returning. Add, remove and clear share processUpdate, which can also begin and commit
 * in the same request and rolls back on failure. routes() also mounts the SPARQL query and update
 * services under a txid path variable so they are addressed per transaction.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.protocols.http.admin.TxInfoOptions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.Route;

import io.undertow.server.HttpServerExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TransactionService implements HttpService, HTTPProtocol {
	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionService.class);

	/**
	 * Resolved through get() inside each handler and inside the SPARQL services, not at
	 * construction.
	 */
	private final Provider<Kernel> mKernel;

	@Inject
	TransactionService(Provider<Kernel> theKernelProvider) {
		mKernel = theKernelProvider;
	}

	@Override
	@Nonnull
	public String name() {
		return "Transaction Service";
	}

	@Override
	@Nonnull
	public Iterable<Route> routes(@Nonnull HttpPath thePath) {
		// Both SPARQL services share this kernel provider and are rooted at thePath plus a txid
		// variable, so their routes take the transaction id from the URL.
		final List<HttpService> aServices = Lists.<HttpService>newArrayList(new SPARQLProtocol(mKernel), new SPARQLUpdate(mKernel));
		final HttpPath aRoot = thePath.var("txid");

		// The Iterable rebuilds the stream on every iterator() call, so it can be iterated more
		// than once; the SPARQL routes come first, followed by the default HttpService routes for
		// thePath.
		return () -> Iterators.concat(aServices.stream()
		                               .flatMap(aService -> Streams.stream(aService.routes(aRoot)))
		                               .iterator(),
		                              HttpService.super.routes(thePath).iterator());
	}

	/**
	 * A list of active transactions.
	 *
	 * @param theExchange the request
	 */
	@GET
	@Path("transaction")
	@Produces(MediaType.APPLICATION_JSON)
	public void listTransactions(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		final Kernel aKernel = mKernel.get();
		final Collection<TxInfo> aTxInfos = aKernel.getTransactions(aDb);

		HttpServerExchanges.Responses.writeJSON(theExchange, new TxInfoOptions(aTxInfos).toJsonString());
	}

	@POST
	@Path("transaction/begin")
	@Produces(MediaType.TEXT_PLAIN)
	public void begin(final HttpServerExchange theExchange) {
		// A fresh random UUID becomes the transaction id and is echoed back as the response body.
		begin(theExchange, UUID.randomUUID());
	}

	@POST
	@PUT
	@Path("transaction/begin/{txid}")
	@Produces(MediaType.TEXT_PLAIN)
	public void beginTx(final HttpServerExchange theExchange) {
		// A malformed txid makes UUID.fromString throw IllegalArgumentException before any
		// connection is opened.
		begin(theExchange, UUID.fromString(ProtocolUtils.requiredParameter(theExchange, "txid")));
	}

	@POST
	@Path("transaction/commit/{txid}")
	public void commit(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		final UUID aTxId = UUID.fromString(ProtocolUtils.requiredParameter(theExchange, "txid"));

		// The connection is looked up by the existing transaction id; try-with-resources closes it
		// after the commit has been handled.
		try (DatabaseConnection aConn = mKernel.get().getConnection(aDb, aTxId, false, false)) {
			ProtocolUtils.executeCommit(theExchange, aConn);
		}
	}

	@POST
	@Path("transaction/rollback/{txid}")
	public void rollback(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		final UUID aTxId = UUID.fromString(ProtocolUtils.requiredParameter(theExchange, "txid"));

		try (DatabaseConnection aConn = mKernel.get().getConnection(aDb, aTxId, false, false)) {
			// The OK response is sent only after rollback returns; if rollback throws, the
			// response is skipped but the connection is still closed.
			aConn.rollback();
			HttpServerExchanges.Responses.sendOk(theExchange);
		}
	}

	@POST
	@Path("{txid}/add")
	@Consumes({"multipart/form-data", "application/json", "text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
	public void add(final HttpServerExchange theExchange) {
		// Each parsed statement source is handed to TransactionalConnectableConnection.add on the
		// request's connection.
		processUpdate(theExchange, TransactionalConnectableConnection::add);
	}

	@POST
	@Path("{txid}/remove")
	@Consumes({"multipart/form-data", "application/json", "text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
	public void remove(final HttpServerExchange theExchange) {
		processUpdate(theExchange, TransactionalConnectableConnection::remove);
	}

	/**
	 * Adapts a per-source action to an UpdateFunction: the body is parsed with the database's
	 * parser options into a stream of statement sources, an absent graph-uri is passed as null,
	 * and the action is applied to each source in stream order.
	 */
	private void processUpdate(final HttpServerExchange theExchange, final BiConsumer<DatabaseConnection, StatementSource> theUpdater) {
		processUpdate(theExchange, (aDb, aConn, aGraph) -> {
			final Options aOptions = ProtocolUtils.parserOptions(mKernel.get(), aDb);
			final Stream<StatementSource> sources = ProtocolUtils.parseBody(theExchange, aGraph.orElse(null), aOptions);

			sources.forEach(s -> theUpdater.accept(aConn, s));
		});
	}

	private void processUpdate(final HttpServerExchange theExchange, final UpdateFunction theUpdateFunction) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		final UUID aTxId = UUID.fromString(ProtocolUtils.requiredParameter(theExchange, "txid"));
		final Optional<Resource> aGraph = ProtocolUtils.parameterAsGraph(theExchange, "graph-uri");
		// Only the presence of begin and commit matters, not their values; with both, one request
		// begins, updates and commits a transaction.
		final boolean doBegin = HttpServerExchanges.Requests.parameter(theExchange, "begin").isPresent();
		final boolean doCommit = HttpServerExchanges.Requests.parameter(theExchange, "commit").isPresent();

		// With begin, the connection is opened with Kernel.NO_TX and then begun under aTxId, so
		// the URL id names the new transaction; without it, the connection is looked up by that
		// id.
		DatabaseConnection aConn = mKernel.get().getConnection(aDb, doBegin ? Kernel.NO_TX : aTxId, ProtocolUtils.reasoning(theExchange), false);
		try {
			if (doBegin) {
				aConn.begin(aTxId);
			}

			theUpdateFunction.run(aDb, aConn, aGraph);

			if (doCommit)  {
				ProtocolUtils.executeCommit(theExchange, aConn);
			}
			else {
				HttpServerExchanges.Responses.sendOk(theExchange);
			}
		}
		catch (Exception e) {
			// Any failure, including one from the commit, triggers a quiet rollback; an
			// IOException is rethrown as UncheckedIOException, runtime exceptions and errors pass
			// through Throwables.propagate unchanged, and other checked exceptions are wrapped in
			// RuntimeException.
			ProtocolUtils.rollbackQuietly(aConn);
			if (e instanceof IOException) {
				throw new UncheckedIOException((IOException) e);
			}
			throw Throwables.propagate(e);
		}
		finally {

			// Runs on every path, after the rollback in the failure case.
			aConn.close();
		}
	}

	@POST
	@Path("{txid}/clear")
	public void clear(final HttpServerExchange theExchange) {
		// With graph-uri only that context is cleared; without it, clearAll is called on the
		// connection.
		processUpdate(theExchange, (aDb, aConn, aGraph) -> {
			if (aGraph.isPresent()) {
				aConn.clearContext(aGraph.get());
			}
			else {
				aConn.clearAll();
			}
		});
	}

	/**
	 * Shared by both begin endpoints: the connection is opened with Kernel.NO_TX, begun under
	 * theTxId, and the id is returned as plain text with status 200.
	 */
	private void begin(final HttpServerExchange theExchange, final UUID theTxId) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		try (DatabaseConnection aConn = mKernel.get().getConnection(aDb,
		                                                                    Kernel.NO_TX,
		                                                                    ProtocolUtils.reasoning(theExchange),
		                                                                    false)) {
			aConn.begin(theTxId);

			HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN_TYPE)
			                             .setStatusCode(200)
			                             .getResponseSender()
			                             .send(theTxId.toString());
		}
	}

	/**
	 * run may throw IOException, which processUpdate catches and rethrows as UncheckedIOException.
	 */
	@FunctionalInterface
	private interface UpdateFunction {
		public void run(String theDb, DatabaseConnection theConn, Optional<Resource> theGraph) throws IOException;
	}
}
