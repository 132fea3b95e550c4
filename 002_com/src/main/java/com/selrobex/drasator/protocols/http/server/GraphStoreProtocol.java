/*
 * Carries out graph store operations on one named graph, or on the default graph when no graph
 * parameter is given. GET streams the graph as RDF, DELETE clears it, PUT replaces it, POST
 * appends to it and HEAD reports whether it exists. Each handler opens a connection through the
 * Kernel provider with the request's reasoning flag and no transaction, and uses contextExists to
 * choose its status code. Writes run between begin and commit; on an exception they are rolled
 * back quietly and the exception is rethrown.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.rio.RDFFormats;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges.Responses;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.Router;

import info.aduna.iteration.Iterations;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.openrdf.model.Resource;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;

import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.parameterAsGraph;
import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.parseBody;
import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.parserOptions;
import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.reasoning;
import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.requiredParameter;
import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.rollbackQuietly;

public final class GraphStoreProtocol implements HttpService, HTTPProtocol {

	private final Provider<Kernel> mKernel;

	@Inject
	GraphStoreProtocol(Provider<Kernel> theKernelProvider) {
        mKernel = theKernelProvider;
    }

    @Override
    public String toString() {
        return name();
    }

    @Nonnull
    @Override
    public String name() {
        return "Graph Store Protocol";
    }

	/**
	 * Every handler opens its connection here, with the reasoning flag from the request and no
	 * transaction. Each caller closes it with try-with-resources.
	 */
	private DatabaseConnection openConnection(final String theDb, final boolean theReasoning) {
        return mKernel.get()
                .getConnection(theDb, Kernel.NO_TX, theReasoning, true);
	}

    @GET
    @Produces({ "text/turtle", "application/x-turtle", "application/rdf+xml",
            "application/n-triples", "text/plain", "application/ld+json", "text/n3",
            "application/trig", "application/x-trig", "application/trix","application/n-quads", "text/x-nquads" })
	public void getGraph(final HttpServerExchange theExchange) {
        final Resource aGraph = parameterAsGraph(theExchange, "graph").orElse(Contexts.DEFAULT);
        final boolean aReasoning = reasoning(theExchange);

        try (DatabaseConnection aConn = openConnection(requiredParameter(theExchange, "db"), aReasoning)) {
            boolean isDefault = Contexts.DEFAULT.equals(aGraph);
            // The default graph uses a plain triple pattern. A named graph uses a GRAPH pattern,
            // and ?g is bound to that graph below.
            final String aQueryStr = isDefault ?
                                         "construct { ?s ?p ?o } where { ?s ?p ?o }"
                                         :
                                         "construct { ?s ?p ?o } where { graph ?g { ?s ?p ?o } }";
            final IndexQuery<GraphQueryResult> aQuery = aConn.graph(aQueryStr, "tag:drasator:api:");

            if (!isDefault) {
                aQuery.parameter("g", aGraph);
            }

            Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);
            // The output format is the first negotiated media type, or N-Quads when none was
            // negotiated.
            RDFFormat aFormat = RDFFormats.of(Iterables.getFirst(aProducesList, ProtocolUtils.NQUADS_TYPE).toString());

            theExchange.startBlocking();

            // Blocking has to be enabled before the output stream is taken. The writer is given
            // the database's namespaces.
            final RDFWriter aWriter = RDFWriters.createWriter(aFormat, theExchange.getOutputStream(), aConn.getNamespaces());

            try (GraphQueryResult aResult = aQuery.execute()) {
                Responses.contentType(theExchange, aFormat.getDefaultMIMEType());
                Responses.addHeader(theExchange, Headers.TRANSFER_ENCODING, "chunked")
                        .setStatusCode(200);
                // Statements are streamed into the writer one at a time. endRDF finishes the
                // document before the result and the connection are closed.
                Iterations.stream(aResult)
                        .forEach(aWriter::handleStatement);
                aWriter.endRDF();
            }
        }

        theExchange.endExchange();
	}

    @DELETE
	public void dropGraph(final HttpServerExchange theExchange) {
        final Resource aGraph = parameterAsGraph(theExchange, "graph").orElse(Contexts.DEFAULT);
        final boolean aReasoning = reasoning(theExchange);

		try (DatabaseConnection aConn = openConnection(requiredParameter(theExchange, "db"), aReasoning)) {
            // The graph is cleared only if contextExists reports it. That check is always true for
            // the default graph, so a DELETE with no graph parameter clears the default graph and
            // answers 200. A named graph with no triples answers 404 without starting a
            // transaction.
            final boolean contextExisted = contextExists(aConn, aGraph);
            if (contextExisted) {
                aConn.begin();
                try {
                    aConn.clearContext(aGraph);
                    aConn.commit();
                }
                catch (Exception e) {
                    rollbackQuietly(aConn);
                    throw e;
                }
            }

            Responses.contentLength(theExchange, 0).setStatusCode(contextExisted ? 200 : 404).endExchange();
		}
	}

    @PUT
    @Consumes({ "text/turtle", "application/x-turtle", "application/rdf+xml",
            "application/n-triples", "text/plain", "application/ld+json", "text/n3",
            "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads" })
	public void setGraph(final HttpServerExchange theExchange) {
        final Resource aGraph = parameterAsGraph(theExchange, "graph").orElse(Contexts.DEFAULT);
        final boolean aReasoning = reasoning(theExchange);
        final String aDb = requiredParameter(theExchange, "db");

		try (DatabaseConnection aConn = openConnection(aDb, aReasoning)) {
            // Existence is checked before begin so the reply can tell replacement (200) from
            // creation (201 with a Location header holding the graph IRI). Clearing and loading
            // share one transaction, so a rollback after a failed parse keeps the old contents.
            final boolean contextExisted = contextExists(aConn, aGraph);
            aConn.begin();
            try {
                if (contextExisted) {
                    aConn.clearContext(aGraph);
                }

                // The target graph and the database's parser options are passed to parseBody, and
                // each statement it yields is added inside the open transaction.
                parseBody(theExchange, aGraph, parserOptions(mKernel.get(), aDb))
                    .forEach(aConn::add);
                aConn.commit();
            }
            catch (Exception e) {
                rollbackQuietly(aConn);
                throw e;
            }

            if (contextExisted) {
                Responses.contentLength(theExchange, 0).setStatusCode(200);
            } else {
                Responses.contentLength(theExchange, 0);
                    Responses.addHeader(theExchange, Headers.LOCATION, aGraph.stringValue())
                        .setStatusCode(201);
            }

            theExchange.endExchange();
        }
        catch (IOException e) {
            // Checked IOExceptions from the connection or the body are rethrown unchecked, because
            // this handler declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
	}

    @POST
    @Consumes({ "multipart/form-data", "text/turtle", "application/x-turtle", "application/rdf+xml",
            "application/n-triples", "text/plain", "application/ld+json", "text/n3",
            "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads" })
	public void appendToGraph(final HttpServerExchange theExchange) {
        final Resource aGraph = parameterAsGraph(theExchange, "graph").orElse(Contexts.DEFAULT);
        final boolean aReasoning = reasoning(theExchange);
        final String aDb = requiredParameter(theExchange, "db");

		try (DatabaseConnection aConn = openConnection(aDb, aReasoning)) {
            // Existence is checked before the load, so appending to a new named graph answers 201
            // and appending to an existing one, or to the default graph, answers with sendOk.
            final boolean contextExists = contextExists(aConn, aGraph);

            try {
                aConn.begin();
                parseBody(theExchange, aGraph, parserOptions(mKernel.get(), aDb))
                    .forEach(aConn::add);
                aConn.commit();
            }
            catch (Exception e) {
                rollbackQuietly(aConn);
                throw e;
            }

            if (contextExists) {
                Responses.sendOk(theExchange);
            } else {
                    Responses.contentLength(theExchange, 0).setStatusCode(201).endExchange();
            }
		}
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @HEAD
	public void checkGraph(final HttpServerExchange theExchange) {
        final Resource aGraph = parameterAsGraph(theExchange, "graph").orElse(Contexts.DEFAULT);
        final boolean aReasoning = reasoning(theExchange);


		try (DatabaseConnection aConn = openConnection(requiredParameter(theExchange, "db"), aReasoning)) {
            // Only the status carries meaning here: 200 with zero content length when the graph
            // exists, 404 otherwise.
            final boolean contextExisted = contextExists(aConn, aGraph);

            if (contextExisted) {
                Responses.contentLength(theExchange, 0)
                        .setStatusCode(200);
            } else {
                    theExchange.setStatusCode(404);
            }

            theExchange.endExchange();
		}
	}

    private boolean contextExists(DatabaseConnection theConn, final Resource theContext) throws QueryEvaluationException, MalformedQueryException {
        // A null context, the default graph and wildcard contexts count as existing without any
        // query.
        if (theContext == null || Contexts.isDefaultGraphOrWildcard(theContext)) {
            return true;
        }

        // This ASK, with ?g bound to the graph, is true only if the graph holds at least one
        // triple, so an empty named graph counts as missing.
        String aQuery = "ask { GRAPH ?g { ?s ?p ?o } }";
        Query<BooleanQueryResult> aIndexQuery = theConn.createQuery(aQuery, "tag:drasator:api:");
		aIndexQuery.parameter("g", theContext);

        try (BooleanQueryResult aResult = aIndexQuery.execute()) {
            // The hasNext check means an empty result reads as false.
            return aResult.hasNext() && aResult.next();
        }
	}
}
