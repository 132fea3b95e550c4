/*
 * Helpers shared by the HTTP handlers for reading requests and writing query responses. They turn
 * request parameters into RDF terms, graphs, transaction ids and flags, and they turn request
 * bodies into statement sources for loading. A SPARQL request goes through parseQuery (text,
 * stored query, dataset, limits and `$` bindings), then selectResultType to negotiate the output
 * type, then executeReadQuery or executeUpdateQuery to run it and stream the result.
 * executeUpdateQuery and executeCommit handle transactions, with rollbackQuietly as the shared
 * rollback step. renderAsJson turns a textual query plan into a JSON tree of prefixes, dataset and
 * nested plan nodes.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.io.ByteSourceOutputStream;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.openrdf.model.ModelIO;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.openrdf.query.ImmutableDataset;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.PathsAsTupleQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFFormats;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.selrobex.drasator.protocols.http.JSON;
import com.drasator.http.server.undertow.RequiredParameterMissing;
import com.drasator.http.server.undertow.Router;
import com.drasator.http.server.undertow.util.MultiPartParserDefinition;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.activation.MimetypesFileTypeMap;
import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryResult;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.resultio.QueryResultFormat;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protocol agnostic utilities
 *
 */
public final class ProtocolUtils implements HTTPProtocol {
    /**
     * Shared by the query writers, rollbackQuietly and parserOptions; rollback failures and
     * response write failures are logged at error level, metadata lookup failures only at debug
     * level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolUtils.class);

    public static final MimetypesFileTypeMap FILE_TYPE_MAP = new MimetypesFileTypeMap();
    /**
     * Base IRI that parseQuery passes to the query factory when the request has no `baseURI`
     * parameter.
     */
    public static final IRI DEFAULT_BASE_IRI = Values.iri("tag:drasator:api:");

    public final static MediaType SPARQL_XML_TYPE = MediaType.valueOf("application/sparql-results+xml");

    public final static MediaType SPARQL_JSON_TYPE = MediaType.valueOf("application/sparql-results+json");

    public final static MediaType SPARQL_BINARY_TYPE = MediaType.valueOf("application/x-binary-rdf-results-table");

    public final static MediaType SPARQL_BOOLEAN_TYPE = MediaType.valueOf("text/boolean");

    public final static MediaType CSV_TYPE = MediaType.valueOf("text/csv");

    public final static MediaType TSV_TYPE = MediaType.valueOf("text/tsv");

    public final static MediaType TSV2_TYPE = MediaType.valueOf("text/tab-separated-values");

    public static final MediaType SPARQL_QUERY_TYPE = MediaType.valueOf("application/sparql-query");

    public static final MediaType SPARQL_UPDATE_TYPE = MediaType.valueOf("application/sparql-update");

    public static final MediaType TURTLE_TYPE = MediaType.valueOf("text/turtle");

    public static final MediaType TURTLE_DEPRECATED_TYPE = MediaType.valueOf("application/x-turtle");

    public static final MediaType RDFXML_TYPE = MediaType.valueOf("application/rdf+xml");

    public static final MediaType NTRIPLES_TYPE = MediaType.valueOf("application/n-triples");

    /**
     * text/plain is accepted as N-Triples, so getRDFFormat maps any text/plain Content-Type to
     * RDFFormat.NTRIPLES.
     */
    public static final MediaType NTRIPLES_DEPRECATED_TYPE = MediaType.valueOf("text/plain");

    public static final MediaType JSONLD_TYPE = MediaType.valueOf("application/ld+json");

    public static final MediaType N3_TYPE = MediaType.valueOf("text/n3");

    public static final MediaType TRIG_TYPE = MediaType.valueOf("application/trig");

    public static final MediaType TRIG_DEPRECATED_TYPE = MediaType.valueOf("application/x-trig");

    public static final MediaType TRIX_TYPE = MediaType.valueOf("application/trix");

    public static final MediaType NQUADS_TYPE = MediaType.valueOf("application/n-quads");

    public static final MediaType NQUADS_DEPRECATED_TYPE = MediaType.valueOf("text/x-nquads");

    /**
     * Result types allowed for SELECT, PATH, ASK and UPDATE results in selectResultType;
     * membership is tested with MediaType equality, so a listed type that carries extra parameters
     * does not match.
     */
    public static final ImmutableSet<MediaType> SPARQL_TYPES = ImmutableSet.<MediaType>builder()
                    .add(SPARQL_XML_TYPE, SPARQL_JSON_TYPE, SPARQL_BINARY_TYPE, SPARQL_BOOLEAN_TYPE, CSV_TYPE, TSV_TYPE, TSV2_TYPE).build();

    /**
     * Result types allowed for GRAPH and DESCRIBE results in selectResultType; it holds the
     * current and deprecated MIME names of each RDF syntax that getRDFFormat recognises.
     */
    public static final ImmutableSet<MediaType> RDF_TYPES = ImmutableSet.<MediaType>builder()
                    .add(TURTLE_TYPE, TURTLE_DEPRECATED_TYPE, RDFXML_TYPE, NTRIPLES_TYPE, NTRIPLES_DEPRECATED_TYPE, JSONLD_TYPE, N3_TYPE, TRIG_TYPE, TRIG_DEPRECATED_TYPE, TRIX_TYPE, NQUADS_TYPE, NQUADS_DEPRECATED_TYPE).build();

    /**
     * Utility constructor
     */
    private ProtocolUtils() {
        // Throwing, rather than leaving the body empty, also stops the class from being created by
        // reflection.
        throw new AssertionError();
    }

    /**
     * Return the parameter as an IRI
     */
    static Optional<Resource> parameterAsIRI(@Nonnull HttpServerExchange theExchange, @Nonnull String theParam) {
        // The raw string is turned into an IRI as given, with no blank-node handling; an absent
        // parameter gives an empty Optional.
        return HttpServerExchanges.Requests.parameter(theExchange, theParam).map(Values::iri);
    }

    /**
     * Return the parameter as a Resource, a {@code _:} prefix denoting a blank node
     */
    static Optional<Resource> parameterAsResource(@Nonnull HttpServerExchange theExchange, @Nonnull String theParam) {
        // For example `_:b1` becomes a blank node with id `b1`, and any other value becomes an
        // IRI.
        return HttpServerExchanges.Requests.parameter(theExchange, theParam).map(ProtocolUtils::stringToResource);
    }

    static Resource stringToResource(String theValue) {
        // substring(2) drops only the two-character `_:` prefix, so `_:` on its own yields a blank
        // node with an empty id.
        return isBNode(theValue) ? Values.bnode(theValue.substring(2)) : Values.iri(theValue);
    }

    private static boolean isBNode(String theValue) {
        return theValue.startsWith("_:");
    }

    public static Optional<Resource> parameterAsGraph(@Nonnull HttpServerExchange theExchange, @Nonnull String theParam) {
        // The literal `default`, in any letter case, selects the default context instead of being
        // read as an IRI; any other value goes through the same blank-node/IRI rule as
        // stringToResource.
        return HttpServerExchanges.Requests.parameter(theExchange, theParam).map((theValue) -> "default".equalsIgnoreCase(theValue) ? Contexts.DEFAULT :
                                                                  stringToResource(theValue));
    }

    /**
     * Return the parameter, throws a {@link RequiredParameterMissing} if the parameter isn't present.
     */
    public static String requiredParameter(@Nonnull HttpServerExchange theExchange, @Nonnull String theParam) {
        // The exception is built lazily, so it is only created when the parameter is absent.
        return HttpServerExchanges.Requests.parameter(theExchange, theParam).orElseThrow(() -> RequiredParameterMissing.create(theParam));
    }

    /**
     * Return the required parameter and decode it.
     */
    public static String requiredDecodedParameter(@Nonnull HttpServerExchange theExchange, @Nonnull String theParam) {
        // Presence is checked first, so a missing parameter fails with RequiredParameterMissing
        // before any decoding is tried.
        final String aParam = requiredParameter(theExchange, theParam);

        return UrlUtil.decodeUrl(aParam);
    }

    public static Optional<RDFFormat> formatFromHeaders(@Nonnull HeaderMap theHeaders) {
        // Optional.map turns a null result from getRDFFormat into an empty Optional, so an
        // unrecognised Content-Type yields no format rather than a null one.
        final Optional<RDFFormat> aFormat = HttpServerExchanges.HeaderMaps.get(theHeaders, "Content-Type")
                                                      .map(MediaType::valueOf)
                                                      .map(ProtocolUtils::getRDFFormat);

        // Without a base format, a Content-Encoding header alone cannot produce a format, so
        // compression is only looked at once the type is known.
        if (!aFormat.isPresent()) {
            return aFormat;
        }

        final Optional<String> aCompression = HttpServerExchanges.HeaderMaps.get(theHeaders, "Content-Encoding");

        // A Content-Encoding such as gzip wraps the base format in RDFCompressedFormat; when the
        // header is absent the plain format is returned unchanged.
        return aCompression.map((theCompression) -> Optional.<RDFFormat>of(RDFCompressedFormat.valueOf(aFormat.get(), RDFCompressedFormat.Compression.of(theCompression)))).orElse(aFormat);
    }

    /**
     * <p>Utility to parse an HttpServerExchange obeying the following rules:
     *
     * <ul>
     *     <li>If the Content-Type is application/json, the value will be treated as JSON with the following fields:
     *     <b>filename</b> (the filename of the statements), <b>context</b> (the optional context), <b>format</b> (the RDFFormat of the file)
     *     and <b>compression</b> (the optional compression of the file)</li>
     *     <li>If the Content-Type is multipart/form-data, all the parts of the form will be parsed as RDF data: if the Content-Type of the
     *     part is specified, that will be used as the RDFFormat of the part, if not it will try to resolve the RDFFormat off of the included filename.</li>
     *     <li>Otherwise the body will be parsed as the RDFFormat resolved from the Content-Type, or as NQuads if it can't be resolved.</li>
     * </ul>
     *
     * @param theNamedGraph the Resource defining the Context IRI statements should be written to
     * @param theParserOptions additional options for how to parse the RDF stream
     * @return a Stream of StatementSource
     */
    public static Stream<StatementSource> parseBody(HttpServerExchange theExchange, Resource theNamedGraph, final Options theParserOptions)
            throws IOException {

        // One reusable creator serves every source this call returns; NQUADS is passed as its
        // format and the parser settings come from the caller's options.
        StreamStatementSources.StatementSourceCreator aCreator = StreamStatementSources.reusable(RDFFormat.NQUADS, ParserConfigs.create(theParserOptions));

        //if the request is json, return a file statement source from the json
        if (MediaType.APPLICATION_JSON_TYPE.isCompatible(HttpServerExchanges.Requests.contentType(theExchange).orElse(null))) {
            // The whole body is read as a string; it describes a file to load, not RDF content.
            // `filename` is required, while `format`, `compression` and `context` may be absent
            // and then pass null to the creator. `compression` is only applied when a format is
            // given.
            final String aBody = HttpServerExchanges.Requests.toString(theExchange);
            final JsonElement aElement = JSON.parse(aBody);

            if (aElement.isJsonObject()) {
                final JsonObject aObj = (JsonObject) aElement;
                Path aPath = Paths.get(aObj.get("filename").getAsString());
                final RDFFormat aFormat = Optional.ofNullable(aObj.get("format"))
                                                  .map(JsonElement::getAsString)
                                                  .map(RDFFormats::of)
                                                  .map(theFormat -> aObj.has("compression") ? RDFCompressedFormat.valueOf(theFormat, aObj.get("compression").getAsString()) : theFormat)
                                                  .orElse(null);
                final Resource aContext = Optional.ofNullable(aObj.get("context"))
                                                  .map(JsonElement::getAsString)
                                                  .map(ProtocolUtils::stringToResource)
                                                  .orElse(null);

                try {
                    return Stream.of(aCreator.createRef(aFormat, aPath.toFile(), aContext));
                }
                catch (IOException theE) {
                    throw new AssertionError();
                }
            }
            else {
                // Any well-formed JSON value that is not an object, such as a string or number,
                // also ends up here.
                throw new JsonSyntaxException("JSON object expected, array found.");
            }
        }
        else if (MediaType.MULTIPART_FORM_DATA_TYPE.isCompatible(HttpServerExchanges.Requests.contentType(theExchange).orElse(null))) {
            // createParser returns null when no registered parser handles the request's content
            // type, and that case falls through to the empty stream below.
            MultiPartParserDefinition aMultiPartParserDefinition = new MultiPartParserDefinition();
            FormDataParser aParser = FormParserFactory.builder(false).addParser(aMultiPartParserDefinition).build().createParser(theExchange);

            try {
                if (aParser != null) {
                    // Blocking mode is required before parseBlocking can read the request body on
                    // this thread.
                    theExchange.startBlocking();

                    final FormData aData = aParser.parseBlocking();

                    // Every value of every form field is flattened into one stream, so a field
                    // repeated with several files contributes one source per file.
                    final Stream<FormData.FormValue> aFormData = Streams.stream(aData.iterator())
                                                                        .map(aData::get)
                                                                        .flatMap(d -> Streams.stream(d.iterator()));

                    // The mapping is lazy: formats are resolved and sources created only as the
                    // caller consumes the stream. An IOException at that point surfaces as
                    // UncheckedIOException, outside the surrounding try.
                    return aFormData.map((aEntry) -> {
                        // Format lookup order: the part's own Content-Type (plus
                        // Content-Encoding), else the part's file name, else the `name` value from
                        // its Content-Disposition header, resolved as a file name by extension.
                        final RDFFormat aFormat = formatFromHeaders(aEntry.getHeaders())
                                .orElse(RDFFormats.forFileName(
                                                               aEntry.getFileName() != null ?
                                                                    aEntry.getFileName()
                                                                    :
                                                                    Headers.extractQuotedValueFromHeader(aEntry.getHeaders()
                                                                                                               .get(Headers.CONTENT_DISPOSITION)
                                                                                                               .getFirst(), "name")));

                        try {
                            // File parts were spooled to disk by the parser and are read from
                            // their path; inline values are re-encoded to bytes using the charset
                            // of the chosen format.
                            if (aEntry.isFile()) {
                                Path aPath = aEntry.getPath();

                                return aCreator.create(aFormat, aPath.toFile(), theNamedGraph, true);
                            }
                            else {
                                return aCreator.create(aFormat, ByteSource.wrap(aEntry.getValue()
                                                                                       .getBytes(aFormat.getCharset())), theNamedGraph);
                            }
                        }
                        catch (IOException e1) {
                            throw new UncheckedIOException(e1);
                        }
                    });
                }
            }
            catch (Exception e) {
                aParser.close();
                throw Throwables.propagate(e);
            }

            // Reached only when createParser returned null for the request.
            return Stream.empty();
        }
        //otherwise, read the body using the format of the Content-Type, defaulting to NQUADS
        else {
            // Both Content-Type and Content-Encoding are taken into account; a missing or
            // unrecognised type falls back to N-Quads.
            final RDFFormat aFormat = formatFromHeaders(theExchange.getRequestHeaders()).orElse(RDFFormat.NQUADS);

            final ByteSourceOutputStream aBytes = ByteSourceOutputStream.create(1048576L);

            //copy the data into the bytesource
            theExchange.startBlocking();
            // The whole body is copied before parsing, so the returned source can be read after
            // the request stream is gone. The size argument of 1048576 bytes is passed when the
            // buffer is created.
            ByteStreams.copy(theExchange.getInputStream(), aBytes);
            aBytes.flush();

            // If the buffer has a backing file, the source reads from that file; otherwise it
            // reads from the bytes kept in memory.
            final StatementSource aSource = aBytes.getFile() != null ?
                                            aCreator.create(aFormat, aBytes.getFile()
                                                                           .toFile(), theNamedGraph, true) :
                                            aCreator.create(aFormat, aBytes.asByteSource(), theNamedGraph);

            return Stream.of(aSource);
        }
    }

    /**
     * Return all values of a given query parameter.
     */
    public static Stream<String> parameters(HttpServerExchange theExchange, String theKey) {
        // Reads only the URL query string map; values keep the order they arrived in, and an
        // absent key gives an empty stream rather than null.
        Map<String, Deque<String>> aParameters = theExchange.getQueryParameters();
        Deque<String> aValues = aParameters.get(theKey);
        if (aValues == null) {
            return Stream.empty();
        }
        return aValues.stream();
    }

    public static boolean reasoning(HttpServerExchange theExchange) {
        // The Boolean(String) constructor yields true only for `true` in any letter case, so
        // `reasoning=yes` or `reasoning=1` means false and an absent parameter means false.
        return HttpServerExchanges.Requests.parameter(theExchange, "reasoning").map(Boolean::new).orElse(false);
    }

    public static UUID txid(HttpServerExchange theExchange) {
        // Same as txid(theExchange, false): an absent `txid` gives Kernel.NO_TX.
        return txid(theExchange, false);
    }

    public static UUID txid(HttpServerExchange theExchange, boolean isRequired) {
        // When required, a missing parameter throws RequiredParameterMissing. In both modes, a
        // present but malformed value makes UUID.fromString throw IllegalArgumentException.
        return isRequired ? UUID.fromString(requiredParameter(theExchange, "txid")) : HttpServerExchanges.Requests.parameter(theExchange, "txid").map(UUID::fromString).orElse(Kernel.NO_TX);
    }

    /**
     * <p>
     * Selects the best media type for the result of a SPARQL query
     * </p>
     *
     * @param theExchange the HttpServerExchange
     * @param aType the QueryType for the query
     * @return the best media type for the response, empty if none of the accepted types is supported
     */
    public static Optional<MediaType> selectResultType(HttpServerExchange theExchange, SPARQLUtil.QueryType aType) {
        // The router attaches the client's accepted types; when the attachment is absent, the
        // per-type default is used instead of negotiating.
        final Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);

        if (aProducesList != null) {
            ImmutableSet<MediaType> aTypes;
            switch (aType) {
                case GRAPH:
                case DESCRIBE:
                    aTypes = RDF_TYPES;
                    break;
                case SELECT:
                case PATH:
                case ASK:
                case UPDATE:
                    aTypes = SPARQL_TYPES;
                    break;
                default:
                    throw new AssertionError();
            }

            // The first accepted type in the client's order that is in the allowed set wins. For
            // example, an accept list [text/html, text/turtle] for a GRAPH query gives
            // text/turtle. An ASK query can get CSV or TSV here, which the boolean writer may
            // later reject with 406.
            return Streams.stream(aProducesList)
                          .filter(aTypes::contains)
                          .findFirst();
        }
        else {
            // getDefaultType never returns null for the listed query types, so in practice this
            // Optional is always present.
            final MediaType aContentType = getDefaultType(aType);

            return Optional.ofNullable(aContentType);
        }
    }

    /**
     * Return the default output type for the given query type.
     */
    public static MediaType getDefaultType(SPARQLUtil.QueryType theType) {
        // Graph results default to Turtle; every other query type defaults to SPARQL XML results.
        switch (theType) {
            case GRAPH:
            case DESCRIBE:
                return TURTLE_TYPE;
            case SELECT:
            case PATH:
                return SPARQL_XML_TYPE;
            case ASK:
            case UPDATE:
                return SPARQL_XML_TYPE;
            default:
                throw new AssertionError();
        }
    }


    /**
     * Executes the query and outputs the response.
     *
     */
    public static void executeReadQuery(HttpServerExchange theExchange, Query theQuery) {
        // The cast means only IndexQuery instances can be passed here, and any other Query subtype
        // fails with ClassCastException.
        IndexQuery aQuery = (IndexQuery) theQuery;
        // ASK is the fallback, so a query that is not select, graph or path is written as a
        // boolean result.
        SPARQLUtil.QueryType aType = SPARQLUtil.QueryType.ASK;

        if (aQuery.isSelect()) {
            aType = SPARQLUtil.QueryType.SELECT;
        }
        else if (aQuery.isGraph()) {
            aType = SPARQLUtil.QueryType.GRAPH;
        }
        else if (aQuery.isPath()) {
            aType = SPARQLUtil.QueryType.PATH;
        }

        // Negotiation happens before execute, so an unacceptable Accept list gets 406 without
        // running the query.
        Optional<MediaType> aResultType = selectResultType(theExchange, aType);

        if (!aResultType.isPresent()) {
            HttpServerExchanges.Responses.sendNotAcceptable(theExchange, "Unsupported Accept for query type");
            return;
        }

        QueryResult aQueryResult = aQuery.execute();
        ExecutionMonitor aQueryMonitor = aQuery.getMonitor();

        if (aQueryMonitor instanceof QueryInfo) {
            // The id is added as a header before any output is written, so the client can
            // correlate the response with the running query.
            HttpServerExchanges.Responses.addHeader(theExchange, HttpString.tryFromString("SD-Query-Id"), ((QueryInfo)aQueryMonitor).getID());
        }

        // The query monitor has been read, and the query type and media type have been resolved,
        // before control passes to the writer.
        executeReadQuery(theExchange, aType, aResultType.get(), aQueryResult);
    }

    public static void executeReadQuery(HttpServerExchange theExchange, SPARQLUtil.QueryType theQueryType, MediaType theMediaType, QueryResult theResult) {
        // we're ready for blocking I/O
        theExchange.startBlocking();
        // Chunked encoding is set because the result is streamed and its length is not known in
        // advance.
        HttpServerExchanges.Responses.addHeader(theExchange, Headers.TRANSFER_ENCODING, Headers.CHUNKED.toString());

        try {
            switch (theQueryType) {
                case GRAPH:
                case DESCRIBE:
                    // write a triple or quad result
                    RDFFormat aFormat = Rio.getParserFormatForMIMEType(theMediaType.toString()).orElse(null);

                    // Covers a negotiated type that Rio has no parser format for; nothing has been
                    // written yet, so a 406 can still be sent.
                    if (aFormat == null) {
                        HttpServerExchanges.Responses.sendNotAcceptable(theExchange, String.format("%s is not a known mime type for the results of a query", theMediaType));
                        return;
                    }

                    // Status and Content-Type must be set before the first write to the output
                    // stream, because the headers are sent with the first bytes.
                    theExchange.setStatusCode(200);

                    theExchange.getResponseHeaders().add(Headers.CONTENT_TYPE, theMediaType.toString());

                    RDFWriter writer = RDFWriters.createWriter(aFormat, theExchange.getOutputStream());

                    try {
                        QueryResults.report((GraphQueryResult)theResult, writer);
                    }
                    catch (RDFHandlerException e) {
                        // An I/O failure from the socket reaches here wrapped by the writer;
                        // unwrapping it sends it to the logging catch below, while other handler
                        // errors propagate to the caller.
                        if (e.getCause() instanceof IOException) {
                            throw (IOException)e.getCause();
                        }

                        throw e;
                    }
                    break;
                case SELECT:
                    // write a tuple result
                    writeTupleResponse(theExchange, theMediaType, (TupleQueryResult) theResult);
                    break;
                // Path results are adapted to tuples, so they share the SELECT writers and media
                // types.
                case PATH:
                    // write a tuple result for the paths
                    writeTupleResponse(theExchange, theMediaType, new PathsAsTupleQueryResult((PathQueryResult)theResult));
                    break;
                case ASK:
                    // write a boolean result
                    QueryResultFormat aBooleanFormat = QueryResultIO.getBooleanWriterFormatForMIMEType(theMediaType.toString()).orElse(null);

                    // SPARQL_TYPES allows CSV and TSV for ASK, and those may have no boolean
                    // writer format, so this check is where they are rejected.
                    if (aBooleanFormat == null) {
                        HttpServerExchanges.Responses.sendNotAcceptable(theExchange, String.format("%s is not a known mime type for the results of a query", theMediaType));
                        return;
                    }

                    theExchange.setStatusCode(200);

                    theExchange.getResponseHeaders().add(Headers.CONTENT_TYPE, theMediaType.toString());

                    try (BooleanQueryResult aResult = (BooleanQueryResult)theResult) {
                        // An empty boolean result is written as false. try-with-resources closes
                        // the result even if writing fails.
                        final boolean aBoo = aResult.hasNext() ? aResult.next() : false;
                        QueryResultIO.writeBoolean(aBoo, aBooleanFormat, theExchange.getOutputStream());
                    }
                    break;
                default:
                    throw new AssertionError("Should not get here");
            }
        }
        catch (IOException ex) {
            // A write failure is only logged: the status and headers may already be on the wire,
            // so no error response can be sent.
            LOGGER.error("There was an error writing the response.", ex);
        }

        // Runs after success or a logged IOException, but not after the early 406 returns or an
        // uncaught runtime exception.
        theExchange.endExchange();
    }

    private static void writeTupleResponse(HttpServerExchange theExchange, MediaType theMediaType, TupleQueryResult theResult) throws IOException {
        // The MIME type is mapped to a tuple writer; for example application/sparql-results+json
        // selects the SPARQL JSON writer.
        QueryResultFormat aFormat = QueryResultIO.getWriterFormatForMIMEType(theMediaType.toString()).orElse(null);

        if (aFormat == null) {
            // Nothing will consume the result, so it is closed here before the 406 is sent.
            theResult.close();
            HttpServerExchanges.Responses.sendNotAcceptable(theExchange, String.format("%s is not a known mime type for the results of a query", theMediaType));
            return;
        }

        theExchange.setStatusCode(200);
        theExchange.getResponseHeaders().add(Headers.CONTENT_TYPE, theMediaType.toString());

        // Rows are streamed straight to the response as the writer iterates the result.
        QueryResultIO.writeTuple(theResult, aFormat, theExchange.getOutputStream());
    }

    public static void executeUpdateQuery(HttpServerExchange theExchange, DatabaseConnection theConn, UpdateQuery theQuery) {
        // A transaction is opened here only when the caller has none; an already active
        // transaction is neither committed nor rolled back by this method.
        final boolean aAutoTx = !theConn.isTransactionActive();

        if (aAutoTx) {
            theConn.begin();
        }

        try {
            theQuery.execute();

            if (aAutoTx) {
                theConn.commit();
            }

            // OK is sent only after the commit, so a client seeing success knows an automatic
            // transaction was persisted.
            HttpServerExchanges.Responses.sendOk(theExchange);
        }
        catch (Exception e) {
            if (aAutoTx) {
                // Only the transaction begun here is rolled back; after a failure inside the
                // caller's own transaction, ending it is left to the caller. The original
                // exception is then rethrown.
                rollbackQuietly(theConn);
            }
            throw e;
        }
    }

    public static void rollbackQuietly(DatabaseConnection theConnection) {
        try {
            theConnection.rollback();
        }
        catch (Exception e) {
            //if the rollback is an UnknownTransactionException, just swallow it
            if (!(Throwables.getRootCause(e) instanceof UnknownTransactionException)) {
                // Every other Exception is logged and swallowed, so this method never throws an
                // Exception and cannot hide the error that triggered the rollback.
                LOGGER.error("There was an unexpected error while rolling back the connection", e);
            }
        }
    }

    public static void executeCommit(HttpServerExchange theExchange, DatabaseConnection theConn) {
        CommitResult aResult;
        try {
            aResult = theConn.commit();
        }
        catch (Exception e) {
            // A failed commit is rolled back before the original exception is rethrown to the
            // handler.
            rollbackQuietly(theConn);
            throw e;
        }

        final Iterable<MediaType> aAcceptsList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);

        final boolean acceptsJson = aAcceptsList != null && Iterables.any(aAcceptsList, (MediaType theAccept) ->
                MediaType.APPLICATION_JSON_TYPE.isCompatible(theAccept));

        if (acceptsJson) {
            HttpServerExchanges.Responses.writeJSON(theExchange, JSON.GSON.toJson(aResult));
        }
        else {
            HttpServerExchanges.Responses.sendOk(theExchange);
        }
    }

    public static <Q extends Query<T>, T> Optional<Q> parseQuery(HttpServerExchange theExchange, Kernel theKernel, DatabaseConnection theConn) {
        // The cast to Q is unchecked, so a mismatch between the caller's expected query type and
        // what createQuery returns only shows up later as a ClassCastException.
        return parseQuery(theExchange, theKernel, theConn, (theQuery, theBase) -> (Q) theConn.createQuery(theQuery, theBase));
    }

    public static <Q extends Query<T>, T> Optional<Q> parseQuery(HttpServerExchange theExchange, Kernel theKernel, DatabaseConnection theConn, BiFunction<String, String, Q> theQueryFactory) {
        String aQueryStr = null;
        // Only the request's Content-Type header is read here; when it is absent, the query is
        // taken from parameters.
        final MediaType aMediaType = HttpServerExchanges.Requests.header(theExchange, Headers.CONTENT_TYPE_STRING).map(MediaType::valueOf).orElse(null);

        // Either the request body is an application/sparql-query and contains the query text
        if ((aMediaType != null) && (aMediaType.isCompatible(SPARQL_QUERY_TYPE) || aMediaType.isCompatible(SPARQL_UPDATE_TYPE))) {
            // For these content types the whole body is the query text. An ISO-8859-1 decoded `é`
            // is two characters; converting them back to their two bytes and decoding as UTF-8
            // restores `é`.
            aQueryStr = HttpServerExchanges.Requests.toString(theExchange);
            // these types are always UTF-8; without a charset Undertow decodes the body as ISO-8859-1
            if (!aMediaType.getParameters().containsKey(MediaType.CHARSET_PARAMETER)) {
                aQueryStr = new String(aQueryStr.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        // Or we look for the either a 'query' or 'update' parameter
        else {
            // `query` takes precedence: `update` is read only when no `query` parameter exists.
            aQueryStr = HttpServerExchanges.Requests.parameter(theExchange, "query").orElseGet(() -> HttpServerExchanges.Requests.parameter(theExchange, "update").orElse(null));
        }

        // nothing to see here
        if (aQueryStr == null) {
            // An empty Optional lets the caller decide how to report a request that holds no query
            // at all.
            return Optional.empty();
        }

        // is this a stored query
        if (StoredQuery.isValidName(aQueryStr)) {
            // When a string has the form of a stored query name it is always looked up as one,
            // never parsed as SPARQL. The returned stored query is used without a null check.
            StoredQuery aStoredQuery = theKernel.getStoredQueries().get(aQueryStr);

            final String aDb = aStoredQuery.getDatabase();

            // if the stored query was created on a different database, reject it
            if (!(aDb.equals("*") || aDb.equals(theConn.getName()))) {
                // `*` marks a stored query usable on every database; otherwise the name must equal
                // the connection's database name.
                throw new IllegalArgumentException("The stored query can only be executed over the database: " + aDb);
            }

            // update the query string
            aQueryStr = aStoredQuery.getQuery();
        }

        // baseURI must be given as an absolute IRI, and the resulting base is passed to the
        // factory as a string.
        final IRI aBase = HttpServerExchanges.Requests.parameter(theExchange, "baseURI")
                                                      .map(Values::iri)
                                                      .orElse(DEFAULT_BASE_IRI);

        final Q aQuery = theQueryFactory.apply(aQueryStr, aBase.toString());

        // -1 marks an absent value for limit, offset and timeout; a malformed number throws
        // NumberFormatException, and an explicit -1 is treated as absent.
        long aLimit = HttpServerExchanges.Requests.parameter(theExchange, "limit").map(Long::parseLong).orElse(-1L);

        long aOffset = HttpServerExchanges.Requests.parameter(theExchange, "offset").map(Long::parseLong).orElse(-1L);

        long aTimeout = HttpServerExchanges.Requests.parameter(theExchange, "timeout").map(Long::parseLong).orElse(-1L);

        // limit and offset apply only to IndexQuery. For other query kinds the parameters are
        // parsed but have no effect, while timeout applies to every query.
        if (aLimit != -1 && aQuery instanceof IndexQuery) {
            ((IndexQuery) aQuery).limit(aLimit);
        }

        if (aOffset != -1 && aQuery instanceof IndexQuery) {
            ((IndexQuery) aQuery).offset(aOffset);
        }

        if (aTimeout != -1) {
            aQuery.timeout(aTimeout);
        }

        Set<IRI> aDefaultGraphs = Sets.newHashSet();

        Set<IRI> aNamedGraphs = Sets.newHashSet();

        IRI aInsertGraph = null;

        Set<IRI> aRemoveGraphs = Sets.newHashSet();

        Optional<Dataset> aDataset = Optional.empty();

        // The three parameters are merged into the default graphs. For example,
        // `default-graph-uri=tag:a&using-graph-uri=tag:b` gives default graphs {tag:a, tag:b}.
        // Duplicates collapse because these are sets.
        Streams.<String>concat(parameters(theExchange, "graph-uri"),
                          parameters(theExchange, "using-graph-uri"),
                          parameters(theExchange, "default-graph-uri"))
               .map(Values::iri)
               .forEach(aDefaultGraphs::add);

        Stream.concat(parameters(theExchange, "using-named-graph-uri"), parameters(theExchange, "named-graph-uri"))
              .map(Values::iri)
              .forEach(aNamedGraphs::add);

        // Only the first `insert-graph-uri` value is used; any later ones are ignored.
        aInsertGraph = parameters(theExchange, "insert-graph-uri").map(Values::iri).findFirst().orElse(null);

        parameters(theExchange, "remove-graph-uri").map(Values::iri).forEach(aRemoveGraphs::add);


        // A dataset is set only when at least one graph parameter is given, so otherwise the
        // dataset declared inside the query text stays in effect.
        if (!aDefaultGraphs.isEmpty() || !aNamedGraphs.isEmpty()
                || aInsertGraph != null || !aRemoveGraphs.isEmpty()) {
            ImmutableDataset.Builder aBuilder = ImmutableDataset.builder()
                                                                .defaultGraphs(aDefaultGraphs)
                                                                .namedGraphs(aNamedGraphs)
                                                                .insertGraph(aInsertGraph)
                                                                .removeGraphs(aRemoveGraphs);
            aDataset = Optional.of(aBuilder.build());
        }

        aDataset.ifPresent(aQuery::dataset);

        // now see if we have any bindings
        final TurtleValueParser tvp = new TurtleValueParser(Namespaces.EXTENDED);

        // Each query parameter value is expanded into its own key/value pair before filtering, so
        // a repeated key such as `$x` passes every one of its values to aQuery.parameter in order.
        theExchange.getQueryParameters()
                   .entrySet()
                   .stream()
                   .flatMap((theEntry) -> {
                       final Stream.Builder<Map.Entry<String, String>> aBuilder = Stream.builder();

                       theEntry.getValue().forEach((theValue) -> aBuilder.add(new AbstractMap.SimpleEntry<>(theEntry.getKey(), theValue)));

                       return aBuilder.build();
                   })
                   .filter((theEntry) -> theEntry.getKey().startsWith("$"))
                   .filter((theEntry) -> !Strings.isNullOrEmpty(theEntry.getValue()))
                   .forEach((theEntry) -> aQuery.parameter(theEntry.getKey().substring("$".length()), parseValue(theEntry.getValue(), tvp)));

        // The query is returned configured but not yet executed; running it is left to the caller.
        return Optional.of(aQuery);
    }

    private static Value parseValue(String theValue, TurtleValueParser tvp) {
        try {
            // Values use Turtle syntax with the extended namespace prefixes. For example,
            // `$x=<tag:a>` binds x to an IRI and `$n=5` binds n to a literal.
            return tvp.parse(theValue);
        }
        catch (RDFParseException e) {
            // The parse error is replaced by IllegalArgumentException, whose message carries the
            // raw binding text.
            throw new IllegalArgumentException(String.format("The query binding '%s' is a malformed Turtle value", theValue));
        }
    }

    public static RDFFormat getRDFFormat(MediaType theFormat) {
        // A null type returns null rather than throwing; formatFromHeaders relies on this to
        // produce an empty Optional.
        if (theFormat == null) {
            return null;
        }

        // Compatibility ignores parameters, so `text/turtle; charset=utf-8` still maps to Turtle;
        // deprecated names map to the same format as the current ones.
        if (theFormat.isCompatible(TURTLE_TYPE) || theFormat.isCompatible(TURTLE_DEPRECATED_TYPE)) {
            return RDFFormat.TURTLE;
        }
        else if (theFormat.isCompatible(RDFXML_TYPE)) {
            return RDFFormat.RDFXML;
        }
        else if (theFormat.isCompatible(NTRIPLES_TYPE) || theFormat.isCompatible(NTRIPLES_DEPRECATED_TYPE)) {
            return RDFFormat.NTRIPLES;
        }
        else if (theFormat.isCompatible(NQUADS_TYPE) || theFormat.isCompatible(NQUADS_DEPRECATED_TYPE)) {
            return RDFFormat.NQUADS;
        }
        else if (theFormat.isCompatible(N3_TYPE)) {
            return RDFFormat.N3;
        }
        else if (theFormat.isCompatible(TRIG_TYPE) || theFormat.isCompatible(TRIG_DEPRECATED_TYPE)) {
            return RDFFormat.TRIG;
        }
        else if (theFormat.isCompatible(TRIX_TYPE)) {
            return RDFFormat.TRIX;
        }
        else if (theFormat.isCompatible(JSONLD_TYPE)) {
            return RDFFormat.JSONLD;
        }
        else if (theFormat.isCompatible(NTRIPLES_TYPE)) {
            return RDFFormat.NTRIPLES;
        }
        else {
            // Types not listed above are tried as a file name and then as a Turtle variant.
            return getRDFFormat(theFormat.toString());
        }
    }

    public static RDFFormat getRDFFormat(String theFormat) {
        // The string is tried as a file name first, so the lookup works on its extension.
        RDFFormat aFormat = Rio.getParserFormatForFileName(theFormat).orElse(null);

        if (aFormat == null) {
            // Fallback when the string has no known extension; anything that is neither a known
            // extension nor a Turtle MIME type returns null.
            if (RDFMediaTypes.isTurtle(MediaTypes.parseMime(theFormat))) {
                aFormat = RDFFormat.TURTLE;
            }
        }

        return aFormat;
    }

    static Options parserOptions(final Kernel theKernel, final String theDb) {
        final Options aParserOptions = Options.create();

        try {
            // Reads every option stored for the database and copies only the parser options into
            // the fresh Options.
            final Metadata aMetadata = theKernel.getAllOptions(theDb);

            DatabaseOptions.copyParserOptions(aMetadata, aParserOptions);
        }
        catch (DrasatorException e) {
            // When the metadata cannot be read, an empty Options is returned, so parsing goes
            // ahead with default parser settings.
            LOGGER.debug("Unexpected error", e);
        }

        return aParserOptions;
    }

    public static Model readGraph(final HttpServerExchange theExchange) throws IOException {
        // BOMInputStream skips a leading byte-order mark before parsing. A missing Content-Type is
        // treated as N-Quads.
        return ModelIO.read(new BOMInputStream(theExchange.getInputStream()), getRDFFormat(HttpServerExchanges.Requests.contentType(theExchange).orElse(NQUADS_TYPE)));
    }

    private static JSONObject jsonifyPlanNode(final List<String> thePlanNode) throws JSONException {
        // Splits each plan line into its tree-drawing prefix (whitespace, `+`, backtick and
        // box-drawing characters) and its text. The prefix length stands for the line's depth in
        // the tree.
        final Pattern aMagicRegex = Pattern.compile("^([\\s\u2502+\u2500`]*)(.*)$");

        final List<String> aJustNodes = Lists.newArrayList();
        final List<Integer> aWhitespaceLength = Lists.newArrayList();

        // A line that does not match is dropped from both lists, which keeps the two lists the
        // same length and aligned by index.
        thePlanNode.forEach((theNode) -> {
            Matcher m = aMagicRegex.matcher(theNode);

            if (m.find()) {
                aWhitespaceLength.add(m.group(1).length());
                aJustNodes.add(m.group(2));
            }
        });

        return jsonifyPlanNode(aJustNodes, aWhitespaceLength);
    }

    /**
     * This takes each node in a plan and turns it into a JSONObject.
     */
    private static JSONObject jsonifyPlanNode(final List<String> thePlanNode, final List<Integer> theWhitespaces) throws JSONException {
        // Builds one node from the first line of the slice, then recursively builds its children
        // from the rest. thePlanNode and theWhitespaces must be index-aligned slices.
        final JSONObject aObj = new JSONObject();

        StringBuilder aAllLines = new StringBuilder(thePlanNode.get(0));

        // A line ending in `;` continues on the next line, so offset advances to the last line of
        // this node's label. For example, [`A;`, `B`, ...] gives a label of `A` and `B` joined by
        // a newline, with offset 1.
        int offset = 0;
        while (thePlanNode.get(offset).endsWith(";")) {
            aAllLines.append("\n").append(thePlanNode.get(++offset));
        }

        // Splits a trailing ` [..]` annotation from the label. For example, `Scan(?x) [#10]` gives
        // label `Scan(?x)`, and the text `10`, after `#` is removed, goes to Numbers.fromReadable
        // as the cardinality.
        final Pattern aNodeWithCardinalityRegex = Pattern.compile("^(.*)\\s\\[(.*)\\]$");

        final Matcher aMatcher = aNodeWithCardinalityRegex.matcher(aAllLines.toString());

        String aLabel;
        if (aMatcher.find()) {
            aLabel = aMatcher.group(1).trim();
            aObj.put("cardinality", Numbers.fromReadable(aMatcher.group(2).replace("#", "")));
        }
        else {
            aLabel = aAllLines.toString().trim();
        }

        // A bare `{` opens a group and is named GroupGraphPattern; a label ending in `{` keeps its
        // text without the brace.
        if (aLabel.equals("{")) {
            aObj.put("label", "GroupGraphPattern");
        }
        else if (aLabel.endsWith("{")) {
            aObj.put("label", aLabel.substring(0, aLabel.length() - 1).trim());
        }
        else {
            aObj.put("label", aLabel);
        }

        JSONArray aChildren = new JSONArray();
        // Children exist only if lines remain after this node's label lines; the indent of the
        // first such line is taken as the indent shared by all direct children.
        if (theWhitespaces.size() > offset + 1) {
            // the indent of the first child
            final int aChildIndent = theWhitespaces.get(offset + 1);
            // find indices with the same indent
            final List<Integer> aIndexesOfChildren = IntStream.range(offset, theWhitespaces.size())
                                                              .boxed()
                                                              .filter(idx -> theWhitespaces.get(idx).equals(aChildIndent))
                                                              .collect(Collectors.toList());

            // With one line at the child indent, everything after the label forms a single child
            // subtree.
            if (aIndexesOfChildren.size() == 1) {
                aChildren.put(jsonifyPlanNode(thePlanNode.subList(offset + 1, thePlanNode.size()), theWhitespaces.subList(offset + 1, theWhitespaces.size())));
            }
            else {
                for (int j = 0; j < aIndexesOfChildren.size(); j++) {
                    if (!thePlanNode.get(aIndexesOfChildren.get(j)).equals("}")) {
                        final Integer aStart = aIndexesOfChildren.get(j);
                        final Integer aEnd = j < aIndexesOfChildren.size() - 1 ? aIndexesOfChildren.get(j + 1) : theWhitespaces.size();

                        aChildren.put(jsonifyPlanNode(thePlanNode.subList(aStart, aEnd), theWhitespaces.subList(aStart, aEnd)));
                    }
                }
            }
        }

        aObj.put("children", aChildren);

        return aObj;
    }

    public static String renderAsJson(final String theExplain) throws JSONException {
        // The plan text is split into lines; the parts below work on positions in this list.
        List<String> aList = Arrays.asList(theExplain.split("\\n"));

        // discard everything up to and including "The Query Plan:"
        aList = aList.subList(aList.indexOf("The Query Plan:") + 1, aList.size());

        // put the prefixes of the prolog in the prefix block
        final JSONObject aPrefixes = new JSONObject();
        // Matches prolog lines such as `prefix foo: <tag:x>`, which gives the entry "foo" →
        // "tag:x"; the prefix name may be empty.
        final Pattern aPrefixPattern = Pattern.compile("prefix(\\s*\\S*):\\s*<(\\S+)>");

        for (int i = 0; i < aList.size(); i++) {
            // Blank lines in the prolog are skipped; they end neither the prefix block nor the
            // scan.
            if (aList.get(i).trim().equals("")) continue;
            Matcher aMatcher = aPrefixPattern.matcher(aList.get(i).trim());
            if (aMatcher.find()) {
                aPrefixes.put(aMatcher.group(1).trim(), aMatcher.group(2).trim());
            }
            else {
                // The first line that is neither blank nor a prefix starts the dataset/plan
                // section, and the prefix lines are cut off.
                aList = aList.subList(i, aList.size());
                break;
            }
        }

        // The first line after the prefixes may describe the dataset instead of a plan node.
        final String aDatasetStr = aList.get(0);

        final JSONObject aDataset = new JSONObject();

        // `From Named` is listed before `From`, so findFirst picks the longer keyword for a line
        // such as `From Named <tag:g>`.
        final Optional<String> aPossibleMatch = Lists.newArrayList("From Named", "From", "Insert Into", "Delete From").stream().filter(aDatasetStr::startsWith).findFirst();

        if (aPossibleMatch.isPresent()) {
            final String aMatch = aPossibleMatch.get();
            String aGraph = aDatasetStr.substring(aMatch.length()).trim();

            // Angle brackets around the graph are removed. For example, `From <tag:g>` becomes the
            // key "from" with value "tag:g", and `Insert Into` becomes "insert_into".
            if (aGraph.startsWith("<")) {
                aGraph = aGraph.substring(1, aGraph.length() - 1);
            }

            aDataset.put(aMatch.toLowerCase().replace(" ", "_"), aGraph);
        }

        // When a dataset line was found, it is skipped so that the plan tree starts at the next
        // line.
        final JSONObject aPlan = jsonifyPlanNode(aList.subList(aPossibleMatch.isPresent() ? 1 : 0, aList.size()));

        // The result is a JSON string with three keys: prefixes, dataset (possibly empty) and
        // plan.
        return new JSONObject().put("prefixes", aPrefixes).put("dataset", aDataset).put("plan", aPlan).toString();
    }
}
