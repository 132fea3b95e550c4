/*
 * Serves SPARQL read queries and query explanations over HTTP: GET and POST on "query" go to
 * executeQuery, and GET and POST on "explain" go to explainQuery. Each request opens a
 * DatabaseConnection in try-with-resources and parses the query from the exchange. When the query
 * endpoint receives no query, respondWithSSD serializes the service description graph built by ssd
 * in a negotiated RDF format. The static IRIs name the formats, OWL profiles, entailment regimes
 * and features advertised in that graph, and INCLUDE_DATASET adds per-graph triple counts. After
 * each query execution the kernel's thread-local memory blocks are released.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.openrdf.model.ModelIO;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.openrdf.util.ModelBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.common.openrdf.vocabulary.SSD;
import com.selrobex.common.openrdf.vocabulary.VoiD;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.Router;

import info.aduna.iteration.Iteration;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.StatusCodes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>Read (query and explain) endpoint of the SPARQL protocol</p>
 */
public final class SPARQLProtocol extends KernelHttpService {
	@Inject
	public SPARQLProtocol(Provider<Kernel> theKernelProvider) {
		super(theKernelProvider);
	}

	@Nonnull
	@Override
	public String name() {
		return "SPARQL Protocol";
	}

	/**
	 * The Produces list is the set of result media types the router can negotiate for a query
	 * response; the POST handler below carries the same list.
	 */
	@GET
	@Path("query")
	@Produces({"application/sparql-results+xml", "application/sparql-results+json", "application/x-binary-rdf-results-table", "text/boolean", "text/csv", "text/tsv", "text/tab-separated-values", "text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
	private void get(final HttpServerExchange theExchange) {
		executeQuery(theExchange);
	}

	/**
	 * Form-encoded and raw application/sparql-query bodies are both accepted; reading either is
	 * done by ProtocolUtils.parseQuery inside executeQuery.
	 */
	@POST
	@Path("query")
	@Consumes({"application/x-www-form-urlencoded", "application/sparql-query"})
	@Produces({"application/sparql-results+xml", "application/sparql-results+json", "application/x-binary-rdf-results-table", "text/boolean", "text/csv", "text/tsv", "text/tab-separated-values", "text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
	private void post(final HttpServerExchange theExchange) {
		executeQuery(theExchange);
	}

	/**
	 * Explain responses are only plain text or JSON; explainQuery picks between them from the
	 * negotiated Accept types.
	 */
	@GET
	@Path("explain")
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
	private void explainQueryGet(final HttpServerExchange theExchange) {
		explainQuery(theExchange);
	}

	@POST
	@Path("explain")
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
	private void explainQueryPost(final HttpServerExchange theExchange) {
		explainQuery(theExchange);
	}

	/**
	 * Try-with-resources closes the connection before the finally block runs, so local memory
	 * blocks are released after the connection is gone, even when parsing, execution or the update
	 * rejection throws.
	 */
	public void executeQuery(final HttpServerExchange theExchange) {
		try (DatabaseConnection aConn = openConnection(theExchange, true)) {
			// An empty Optional means the request carried no query; that case produces the service
			// description instead of an error.
			Optional<Query> aOpt = ProtocolUtils.parseQuery(theExchange, kernel(), aConn);

			if (!aOpt.isPresent()) {
				// no query given: answer with the service description
				respondWithSSD(theExchange, aConn);
			}
			else {

				Query aParseQuery = aOpt.get();

				// An update query is explained, with the result discarded, and then rejected with
				// IllegalArgumentException; the exception leaves this method, but the connection
				// is still closed and memory still released.
				if (aParseQuery instanceof UpdateQuery) {
					aParseQuery.explain();
					throw new IllegalArgumentException("Cannot execute update query on read endpoint");
				}

				// Only the exchange and the parsed query are passed on; ProtocolUtils writes the
				// response while the connection is still open inside the try.
				ProtocolUtils.executeReadQuery(theExchange, aParseQuery);
			}
		}
		finally {
			// The kernel may have no memory context, so the release is guarded by the null check.
			MemoryContext aMemCxt = kernel().getMemoryContext();

			if (aMemCxt != null) {
				aMemCxt.releaseLocalBlocks();
			}
		}
	}

	/**
	 * Unlike executeQuery, a missing query is an error here rather than a service description, the
	 * inherited parseQuery is used, and no memory blocks are released afterwards.
	 */
	private void explainQuery(final HttpServerExchange theExchange) {
		try (DatabaseConnection aConn = openConnection(theExchange, true)) {
			final Query aQuery = parseQuery(theExchange, aConn).orElseThrow(HttpService.missingParameter("query"));

			// JSON is chosen only when every accepted type equals application/json: an Accept of
			// just application/json gives JSON, while application/json plus text/plain gives plain
			// text. Because allMatch is true on an empty stream, an empty accept set also selects
			// JSON.
			final boolean isJson = Streams.stream(theExchange.getAttachment(Router.RoutingResult.ACCEPTS))
					                       .allMatch(it -> it.equals(MediaType.APPLICATION_JSON_TYPE));

			// The plan text is computed once, before the format branch, so both responses carry
			// the same explanation.
			final String aExplain = aQuery.explain();
			if (isJson) {
				try {
					HttpServerExchanges.Responses.contentType(theExchange, MediaType.APPLICATION_JSON_TYPE.toString() + "; charset=UTF-8")
							.setStatusCode(StatusCodes.OK).getResponseSender()
							.send(ProtocolUtils.renderAsJson(aExplain), HttpServerExchanges.Responses.charset(theExchange));
				}
				catch (JSONException e) {
					HttpServerExchanges.Responses.sendServerError(theExchange, String.format("Error creating JSON: %s",
					                                           e.getMessage()));
				}
			}
			else {
				HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN_TYPE.toString() + "; charset=UTF-8")
						.setStatusCode(StatusCodes.OK).getResponseSender().send(aExplain, HttpServerExchanges.Responses.charset(theExchange));
			}
		}
	}

	/**
	 * Respond by generating the Service Description of the current Database.
	 */
	private static void respondWithSSD(final HttpServerExchange theExchange, final DatabaseConnection theConn) {
		// The graph is fully built before any response header is set, so a failure in ssd leaves
		// the response untouched.
		final Model aResult = ssd(theExchange, theConn);

		// Generate the response as triples.
		MediaType aResultType = ProtocolUtils.selectResultType(theExchange, SPARQLUtil.QueryType.GRAPH)
				                        .orElse(ProtocolUtils.TRIG_TYPE);

		HttpServerExchanges.Responses.contentType(theExchange, aResultType);

		// Undertow requires blocking mode before getOutputStream can be written synchronously; the
		// finally ends the exchange whether or not writing succeeds, and I/O failures are rethrown
		// unchecked.
		theExchange.startBlocking();
		try {
			theExchange.setStatusCode(StatusCodes.OK);
			ModelIO.write(aResult, theExchange.getOutputStream(), ProtocolUtils.getRDFFormat(aResultType));
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		finally {
			theExchange.endExchange();
		}
	}

	/*
	 * Perform the actual service description graph generation.
	 */
	private static Model ssd(final HttpServerExchange theExchange, final DatabaseConnection theConn) {
		// All statements describe one sd:Service resource; the dataset branch further down hangs
		// extra resources off the same builder.
		final ModelBuilder aGraphBuilder = new ModelBuilder();

		// The service description.
		final ResourceBuilder aResourceBuilder = aGraphBuilder.instance(SSD.ontology().Service);
		// The endpoint value is the URI of the current request, so the description reflects
		// whatever path the client used.
		aResourceBuilder.addProperty(SSD.ontology().endpoint, theExchange.getRequestURI());

		aResourceBuilder.addProperty(SSD.ontology().supportedLanguage, SSD.ontology().SPARQL11Query);

		// OWL Direct is advertised as the default entailment regime, with RDFS, QL, RL, EL and DL
		// listed as supported profiles.
		aResourceBuilder.addProperty(SSD.ontology().defaultEntailmentRegime, OWL_Direct)
				.addProperty(SSD.ontology().supportedEntailmentProfile, P_RDFS)
				.addProperty(SSD.ontology().supportedEntailmentProfile, QL)
				.addProperty(SSD.ontology().supportedEntailmentProfile, RL)
				.addProperty(SSD.ontology().supportedEntailmentProfile, EL)
				.addProperty(SSD.ontology().supportedEntailmentProfile, DL);

		// Each RDF serialization in FORMATS is advertised as both an input and a result format,
		// whereas the four SPARQL results formats below are result formats only.
		for (IRI aURI : FORMATS) {
			aResourceBuilder.addProperty(SSD.ontology().inputFormat, aURI).addProperty(SSD.ontology().resultFormat, aURI);
		}

		aResourceBuilder.addProperty(SSD.ontology().resultFormat, SPARQL_Results_XML)
				.addProperty(SSD.ontology().resultFormat, SPARQL_Results_JSON)
				.addProperty(SSD.ontology().resultFormat, SPARQL_Results_CSV)
				.addProperty(SSD.ontology().resultFormat, SPARQL_Results_TSV);

		aResourceBuilder.addProperty(SSD.ontology().feature, SSD.ontology().BasicFederatedQuery);

		aResourceBuilder.addProperty(SSD.ontology().feature, SDF_Waldo);

		aResourceBuilder.addProperty(SSD.ontology().extensionFunction, Values.iri("http://jena.hpl.hp.com/ARQ/property#textMatch"));

		aResourceBuilder.addProperty(SSD.ontology().feature, SDF_ICV);

		// The model is taken from the builder before the optional dataset statements are added
		// through the same builder.
		final Model aModel = aGraphBuilder.model();
		Iteration<Statement, QueryEvaluationException> aNGResult = null;

		// Off by default, because INCLUDE_DATASET is false unless the system property enables it.
		if (INCLUDE_DATASET) {
			final ResourceBuilder aDataset = aGraphBuilder.instance(SSD.ontology().Dataset);
			aResourceBuilder.addProperty(SSD.ontology().defaultDataset, aDataset);

			// count(?o) over every triple pattern counts all triples visible to the query, and
			// "tag:drasator:api:" is passed as the base IRI.
			final Query<TupleQueryResult> aQuery = theConn.select("select (count(?o) as ?size) where { ?s ?p ?o }",
			                                                      "tag:drasator:api:");
			TupleQueryResult aResult = aQuery.execute();
			try {
				// If the count query yields no row, the size falls back to literal 0; for a store
				// with 3 triples, the default graph gets void:triples 3.
				Value o = aResult.hasNext() ? aResult.next().getValue("size") : Values.literal(0);

				aDataset.addProperty(SSD.ontology().defaultGraph, aGraphBuilder.instance(SSD.ontology().Graph)
						.addProperty(VoiD.ontology().triples, o));
			}
			finally {
				// The tuple result is closed even if building the graph properties throws.
				AdunaIterations.closeQuietly(aResult);
			}

			// The inner select groups triples by named graph, and the construct emits one
			// sd:NamedGraph blank node per group with its name and triple count. For example,
			// graph g1 with 2 triples and g2 with 5 yield two entries carrying void:triples 2 and
			// 5.
			final String aNGQuery = "prefix sd: <" + SSD.ontology().uri() +
			                        ">\n" +
			                        "prefix void: <" +
			                        VoiD.ontology().uri() +
			                        ">\n" +
			                        "construct {\n" +
			                        "   ?dataset sd:namedGraph [\n" +
			                        "       a sd:NamedGraph ;\n" +
			                        "       sd:name ?g ;\n" +
			                        "       sd:graph [\n" +
			                        "          a sd:Graph ;\n" +
			                        "          void:triples ?size \n" +
			                        "       ]\n" +
			                        "   ]\n" +
			                        "}\n" +
			                        "where {" +
			                        "   select ?g (count(?o) as ?size) where { " +
			                        "      graph ?g { ?s ?p ?o }" +
			                        "    }" +
			                        "    group by ?g" +
			                        "}";

			// ?dataset is bound to the dataset resource created above, so every named graph
			// attaches to that same sd:Dataset.
			aNGResult = theConn.graph(aNGQuery, "tag:drasator:api:")
					.parameter("dataset", aDataset.getResource())
					.execute();

			// The constructed statements are copied into the model returned to respondWithSSD.
			aModel.addAll(Models2.newModel(aNGResult));
		}

		return aModel;
	}

	/**
	 * Read once, when the class is initialized, from the system property
	 * com.selrobex.drasator.ssd.dataset, with a default of false.
	 */
	public static final boolean INCLUDE_DATASET = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.ssd.dataset", false);

	/**
	 * The IRIs in the W3C formats namespace identify serializations; only those used by ssd or
	 * FORMATS appear in the service description.
	 */
	public static final IRI Format = Values.iri("http://www.w3.org/ns/formats/Format");

	public static final IRI media_type = Values.iri("http://www.w3.org/ns/formats/media_type");

	public static final IRI preferred_suffix = Values.iri("http://www.w3.org/ns/formats/preferred_suffix");

	public static final IRI RDF_XML = Values.iri("http://www.w3.org/ns/formats/RDF_XML");

	public static final IRI _Turtle = Values.iri("http://www.w3.org/ns/formats/Turtle");

	public static final IRI _N3 = Values.iri("http://www.w3.org/ns/formats/N3");

	public static final IRI N_Triples = Values.iri("http://www.w3.org/ns/formats/N_Triples");

	public static final IRI OWL_XML = Values.iri("http://www.w3.org/ns/formats/OWL_XML");

	public static final IRI OWL_Functional = Values.iri("http://www.w3.org/ns/formats/OWL_Functional");

	public static final IRI OWL_Manchester = Values.iri("http://www.w3.org/ns/formats/OWL_Manchester");

	public static final IRI POWDER = Values.iri("http://www.w3.org/ns/formats/POWDER");

	public static final IRI POWDER_S = Values.iri("http://www.w3.org/ns/formats/POWDER-S");

	public static final IRI RDFa = Values.iri("http://www.w3.org/ns/formats/RDFa");

	public static final IRI RIF_XML = Values.iri("http://www.w3.org/ns/formats/RIF_XML");

	public static final IRI SPARQL_Results_XML = Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_XML");

	public static final IRI SPARQL_Results_JSON = Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_JSON");

	public static final IRI SPARQL_Results_CSV = Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_CSV");

	public static final IRI SPARQL_Results_TSV = Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_TSV");

	public static final IRI _NQuads = Values.iri("http://www.w3.org/ns/formats/NQuads");

	public static final IRI _Trig = Values.iri("http://www.w3.org/ns/formats/Trig");

	public static final IRI _Trix = Values.iri("http://www.w3.org/ns/formats/Trix");

	public static final IRI JSON_LD = Values.iri("http://www.w3.org/ns/formats/JSON_LD");

	/**
	 * OWL profile IRIs; ssd advertises RDFS, QL, RL, EL and DL as supported entailment profiles.
	 */
	public static final IRI Profile = Values.iri("http://www.w3.org/ns/owl-profile/Profile");

	public static final IRI DL = Values.iri("http://www.w3.org/ns/owl-profile/DL");

	public static final IRI RL = Values.iri("http://www.w3.org/ns/owl-profile/RL");

	public static final IRI EL = Values.iri("http://www.w3.org/ns/owl-profile/EL");

	public static final IRI QL = Values.iri("http://www.w3.org/ns/owl-profile/QL");

	public static final IRI Full = Values.iri("http://www.w3.org/ns/owl-profile/Full");

	public static final IRI P_RDFS = Values.iri("http://www.w3.org/ns/owl-profile/RDFS");

	/**
	 * Entailment regime IRIs; ssd uses OWL_Direct as the default regime.
	 */
	public static final IRI Simple = Values.iri("http://www.w3.org/ns/entailment/Simple");

	public static final IRI RDF = Values.iri("http://www.w3.org/ns/entailment/RDF");

	public static final IRI RDFS = Values.iri("http://www.w3.org/ns/entailment/RDFS");

	public static final IRI D = Values.iri("http://www.w3.org/ns/entailment/D");

	public static final IRI OWL_Direct = Values.iri("http://www.w3.org/ns/entailment/OWL-Direct");

	public static final IRI OWL_RDF_Based = Values.iri("http://www.w3.org/ns/entailment/OWL-RDF-Based");

	public static final IRI RIF = Values.iri("http://www.w3.org/ns/entailment/RIF");

	/**
	 * Tag-scheme IRIs that ssd adds as sd:feature values alongside basic federated query.
	 */
	public static final IRI SDF_Waldo = Values.iri("tag:drasator:feature:waldo");

	public static final IRI SDF_ICV = Values.iri("tag:drasator:feature:ICV");

	/**
	 * The eight RDF serializations advertised by ssd as input and result formats; the Guava
	 * ImmutableSet keeps insertion order, so the statements are added in this order.
	 */
	public static final Set<IRI> FORMATS = ImmutableSet.<IRI>builder()
			                                      .add(RDF_XML,
			                                         _Turtle,
			                                         _N3,
			                                         N_Triples,
			                                         _NQuads,
			                                         _Trig,
			                                         _Trix,
			                                         JSON_LD)
			                                      .build();
}
