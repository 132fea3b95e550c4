/*
 * Serves per-database HTTP endpoints under a {db} path variable. It gathers the routes of the
 * SPARQL query, SPARQL update, graph store and transaction services and a metrics status service,
 * and it answers authenticate, size and export requests itself. Each handler reads the required db
 * parameter, gets metadata or a connection through the Kernel provider, and writes its reply
 * directly to the Undertow exchange. Export either streams RDF to the client or writes a file into
 * the configured export directory and then replies with a one-line summary. In both cases the
 * statements are read between begin and commit, with a rollback on any failure.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Dates;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFFormats;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.metadata.OptionsIO;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.Route;
import com.drasator.http.server.undertow.Router;
import com.drasator.http.server.undertow.jaxrs.Priority;

import io.undertow.server.HttpServerExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;

import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.parameters;
import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.reasoning;
import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.requiredParameter;
import static com.drasator.common.undertow.HttpServerExchanges.Requests.parameter;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.charset;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.contentDisposition;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.contentType;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.writeJSON;

/**
 * Service for top level db operations, such as authenticate
 */
@Path("{db}")
public final class DatabaseService implements HttpService, HTTPProtocol {

    /**
     * The Kernel is fetched through get() at each use instead of being held directly, and the same
     * provider is handed to every sub-service built in routes.
     */
    private final Provider<Kernel> mKernel;
    private final Options mServerOptions;

    @Inject
    DatabaseService(Provider<Kernel> theKernelProvider, Options theOptions) {
        mKernel = theKernelProvider;
        mServerOptions = theOptions;
    }

    @Nonnull
    @Override
    public String name() {
        return "Database";
    }

    @Nonnull
    @Override
    public Iterable<Route> routes(@Nonnull HttpPath thePath) {
        // The sub-services are built anew on each routes call and share this service's Kernel
        // provider. Their routes are mounted under the {db} variable, so their handlers can read
        // the db parameter.
        List<HttpService> aServices = Lists.newArrayList(new SPARQLProtocol(mKernel),
                new SPARQLUpdate(mKernel),
                new GraphStoreProtocol(mKernel),
                new TransactionService(mKernel));
        HttpPath aRoot = thePath.var("db");

        // The routes are joined lazily: first the routes HttpService supplies by default for this
        // service, then each sub-service's routes, then a status service under {db}/status. The
        // status service, and its mKernel.get().metrics() call, are only built when iterator() is
        // called. The metric filter keeps names starting with databases.<db>.<field>. For db foo
        // and field queries the prefix is databases.foo.queries. With no field it is
        // databases.foo. with a trailing dot. A missing db parameter makes the filter throw
        // IllegalArgumentException.
        return () -> Iterators.concat(HttpService.super.routes(thePath).iterator(),
                aServices.stream().flatMap(aService -> Streams.stream(aService.routes(aRoot))).iterator(),
                new StatusService(mKernel.get().metrics(),
                        (theExchange, theName, theMetric) -> theName.startsWith(String.format("%s.%s.%s",
                                "databases",
                                parameter(theExchange, "db").orElseThrow(IllegalArgumentException::new),
                                parameter(theExchange, "field").orElse(""))),
                        ex -> {
                            // This is the health check for the status service. Opening and then
                            // closing a non-reasoning connection to the database counts as
                            // healthy. If opening throws, the exception leaves the check rather
                            // than returning false.
                            final String aDb = requiredParameter(ex, "db");
                            mKernel.get().getConnection(aDb, Kernel.NO_TX, false, true).close();
                            return true;
                        }).routes(aRoot.segment("status")).iterator());
    }

    @GET
    @Path("authenticate")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    public void authenticate(final HttpServerExchange theExchange) {
        final String aDb = requiredParameter(theExchange, "db");
        final boolean aReasoning = reasoning(theExchange);
        // The reasoning flag is written to the JSON first, so the client sees which mode the
        // metadata was fetched for.
        final Options aMeta = mKernel.get().authenticate(aDb, aReasoning);

        JsonObject aObj = new JsonObject();
        aObj.addProperty("reasoning", aReasoning);

        // Each option with a non-null value becomes a JSON property. Numbers and booleans keep
        // their JSON types. Any other value is passed to OptionsIO.writeProperties, which writes
        // through aObj::addProperty.
        aMeta.forEach(theOption -> {
            Object aValue = aMeta.get(theOption);
            if (aValue != null) {
                if (aValue instanceof Number) {
                    aObj.addProperty(theOption.toString(), (Number) aValue);
                } else if (aValue instanceof Boolean) {
                    aObj.addProperty(theOption.toString(), (Boolean) aValue);
                } else {
                    OptionsIO.writeProperties(theOption, aValue, aObj::addProperty);
                }
            }
        });

        writeJSON(theExchange, aObj);
    }

    @GET
    @Path("size")
    @Produces("text/plain")
    public void size(final HttpServerExchange theExchange) {
        final String aDb = requiredParameter(theExchange, "db");

        // Opens a non-reasoning connection without a transaction and replies with the statement
        // count as plain text, for example 1523. Try-with-resources closes the connection even if
        // sending fails.
        try (DatabaseConnection aConn = mKernel.get().getConnection(aDb, Kernel.NO_TX, false, true)) {
            final long aSize = aConn.size();
            contentType(theExchange, MediaType.TEXT_PLAIN_TYPE)
                    .setStatusCode(200)
                    .getResponseSender()
                    .send(Long.toString(aSize), charset(theExchange));
        }
    }

    @GET
    @Path("export")
    @Produces({ "text/turtle", "application/x-turtle",
            "application/rdf+xml",
            "application/n-triples", "text/plain",
            "application/ld+json",
            "text/n3",
            "application/trig", "application/x-trig",
            "application/trix",
            "application/n-quads",
            "text/x-nquads" })
    public void export(final HttpServerExchange theExchange) throws IOException {

        final String aDb = requiredParameter(theExchange, "db");
        // Each graph-uri parameter becomes an IRI. If none are given the list stays empty, and the
        // export call below falls back to the default graph.
        final List<Resource> aGraphURIs = parameters(theExchange, "graph-uri")
                .map(Values::iri)
                .collect(Collectors.toList());
        // Only the presence of server-side matters; its value is never read.
        final boolean isServerSide = parameter(theExchange, "server-side").isPresent();

        RDFFormat aFormat;
        // For a server-side export the format comes only from the format parameter and defaults to
        // Turtle. An optional compression parameter wraps it in an RDFCompressedFormat, from which
        // the file extension and the stream wrapping are derived later.
        if (isServerSide) {
            aFormat = parameter(theExchange, "format").map(RDFFormats::of).orElse(RDFFormat.TURTLE);
            final RDFFormat aBaseFormat = aFormat;
            aFormat = parameter(theExchange, "compression").<RDFFormat>map(theCompression -> new RDFCompressedFormat(aBaseFormat, RDFCompressedFormat.Compression.of(theCompression))).orElse(aBaseFormat);
        }
        else {
            // use the format parameter, falling back to the first accepted media type of the request
            aFormat = RDFFormats.of(parameter(theExchange, "format").orElseGet(
                () -> {
                    // ACCEPTS holds the media types the router negotiated. The first one is used,
                    // and N-Quads is used when the list is empty.
                    Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);
                    return Iterables.getFirst(aProducesList, ProtocolUtils.NQUADS_TYPE).toString();
                }));
        }

        boolean aObf = false;
        File aObfConfig = null;
        Optional<String> aObfOpt = parameter(theExchange, "obf");
        if (aObfOpt.isPresent()) {
            aObf = true;
            String aStr = aObfOpt.get();

            // a missing, empty or DEFAULT value selects the default obfuscation configuration
            if (aStr != null && !"DEFAULT".equals(aStr) && !"".equals(aStr)) {
                aObfConfig = new File(aStr);
            }
            else {
                aObfConfig = null;
            }
        }

        // Blocking mode has to be on before getOutputStream is called, so the writer can write
        // synchronously. aOut starts as the response stream and is replaced by a file stream for
        // server-side exports.
        theExchange.startBlocking();
        OutputStream aOut = theExchange.getOutputStream();

        boolean aCloseOnFinish = false;
        java.nio.file.Path aExportFile = null;
        if (isServerSide) {
            // The export directory setting is resolved against the Kernel home and created when it
            // does not exist. If creation fails, the request aborts before anything is written.
            java.nio.file.Path aRoot = DrasatorConfiguration.getDirectory(mKernel.get().getHome(), mKernel.get().getConfiguration().get(DrasatorConfiguration.EXPORT_DIR)).toPath();
            if (Files.notExists(aRoot)) {
                try {
                    Files.createDirectories(aRoot);
                }
                catch (IOException e) {
                    throw new DrasatorException("Export directory does not exist and cannot be created", e);
                }
            }
            String aDate = Dates.date(new Date());

            RDFCompressedFormat.Compression aCompression = RDFCompressedFormat.getCompression(aFormat);
            // The extension joins the format's default extension with the compression's own
            // extension, or adds nothing when there is no compression.
            String aExtension = aFormat.getDefaultFileExtension() + (aCompression == null ? "" : aCompression.getExtension());
            aExportFile = aRoot.resolve(aDb + '-' + aDate + '.' + aExtension);
            int aCount = 0;
            // Existing files are never overwritten. For db foo and extension ttl the first name
            // tried is foo-<date>.ttl, then foo-<date>.0.ttl, then foo-<date>.1.ttl and so on,
            // until an unused name is found.
            while (Files.exists(aExportFile)) {
                aExportFile = aRoot.resolve(aDb + '-' + aDate + '.' + (aCount++) + '.' + aExtension);
            }

            // From here this method owns the file stream, and the outer finally closes it.
            aCloseOnFinish = true;

            aOut = Files.newOutputStream(aExportFile);
            // The file stream is wrapped by the compressor and aFormat goes back to its base
            // format, so the RDF writer writes plain syntax into the compressing stream.
            if (aCompression != null) {
                try {
                    aOut = aCompression.compress(aOut);
                    aFormat = RDFCompressedFormat.getBaseFormat(aFormat);
                }
                catch (IOException e) {
                    aOut.close();
                    throw new DrasatorException(e);
                }
            }
        }
        else {
            // For downloads the headers are set before any body bytes are written. The suggested
            // filename uses the format's default extension, for example export.ttl for Turtle.
            contentType(theExchange, aFormat.getDefaultMIMEType());
            contentDisposition(theExchange, String.format("attachment; filename=\"export.%s\"", aFormat.getDefaultFileExtension()));
            theExchange.setStatusCode(200);
        }

        try (DatabaseConnection aConn = mKernel.get().getConnection(aDb, Kernel.NO_TX, false, true)) {
            aConn.begin();

            try {
                // With no graph-uri only Contexts.DEFAULT is exported. If export returns nothing,
                // an empty source is used, so writing goes ahead with zero statements.
                StatementSource aSrc = aConn.export(aGraphURIs.isEmpty() ? ImmutableList.of(Contexts.DEFAULT) : aGraphURIs ).orElse(StatementSources.empty());

                final Stopwatch aStopwatch = Stopwatch.createStarted();

                RDFWriter aWriter;
                Iterable<Namespace> aNamespaces;
                if (aObf) {

                    try {
                        RDFObfuscator aObfuscator = new RDFObfuscator(aObfConfig == null ? null : aObfConfig.getAbsolutePath());
                        aWriter = RDFWriters.createObfuscatedWriter(aFormat, aOut, aObfuscator);
                        aNamespaces = aObfuscator.namespaces();
                    }
                    catch (Exception e) {
                        throw new DrasatorException("There was an error parsing the obfuscation configuration for the export", e);
                    }
                }
                else {
                    aWriter = RDFWriters.createWriter(aFormat, aOut);
                    aNamespaces = aConn.getNamespaces();
                }

                // The return value is the number of statements written, which is used in the
                // server-side summary.
                long aSize = StatementSources.write(aSrc, Optional.of(aNamespaces), aWriter, false);
                aStopwatch.stop();

                if (isServerSide) {
                    // The file is closed before the reply is sent, so the summary only goes out
                    // once the file is complete, for example: Exported 1,234 statements from foo
                    // to /exports/foo-<date>.ttl in <elapsed>.
                    aOut.close();
                    contentType(theExchange, "text/plain")
                            .setStatusCode(200)
                            .getResponseSender()
                            .send(String.format("Exported %,d statements from %s to %s in %s",
                                    aSize, aConn.getName(), aExportFile.toAbsolutePath(), aStopwatch));
                }
                else {
                    theExchange.endExchange();
                }

                // The commit comes only after all output has been written, so a failure while
                // writing takes the rollback path instead.
                aConn.commit();
            }
            catch (Throwable t) {
                try {
                    aConn.rollback();
                }
                catch (Throwable rE) {
                    // A failed rollback is attached as suppressed, so the original error is the
                    // one reported.
                    t.addSuppressed(rE);
                }

                // IOExceptions, runtime exceptions and errors are rethrown unchanged. Only other
                // checked throwables are wrapped in the IOException below.
                Throwables.propagateIfPossible(t, IOException.class);

                throw new IOException(t);
            }
        }
        finally {
            // Closes the export file stream even when the export failed. The response stream is
            // not closed here.
            if (aCloseOnFinish) {
                aOut.close();
            }
        }
    }
}
