/*
 * Exposes the terms of the SPARQL Service Description vocabulary as IRI fields of one shared
 * instance. Each field is built by term from the namespace and a local name when that instance is
 * created during class initialisation.
 */
package com.selrobex.common.openrdf.vocabulary;

import org.openrdf.model.IRI;
import org.openrdf.model.impl.SimpleValueFactory;

/** <p>The terms of the SPARQL 1.1 Service Description vocabulary.</p> */
public final class SSD {
	private static final String NAMESPACE = "http://www.w3.org/ns/sparql-service-description#";

	/**
	 * NAMESPACE is a compile-time constant, so it is already set when this instance's field
	 * initialisers call term.
	 */
	private static final SSD ONTOLOGY = new SSD();

	public final IRI Service = term("Service");
	public final IRI endpoint = term("endpoint");
	public final IRI supportedLanguage = term("supportedLanguage");
	public final IRI SPARQL11Query = term("SPARQL11Query");
	public final IRI defaultEntailmentRegime = term("defaultEntailmentRegime");
	public final IRI supportedEntailmentProfile = term("supportedEntailmentProfile");
	public final IRI inputFormat = term("inputFormat");
	public final IRI resultFormat = term("resultFormat");
	public final IRI feature = term("feature");
	public final IRI BasicFederatedQuery = term("BasicFederatedQuery");
	public final IRI extensionFunction = term("extensionFunction");
	public final IRI Dataset = term("Dataset");
	public final IRI defaultDataset = term("defaultDataset");
	public final IRI defaultGraph = term("defaultGraph");
	public final IRI Graph = term("Graph");

	private SSD() {
	}

	public static SSD ontology() {
		return ONTOLOGY;
	}

	/** The namespace of the vocabulary. */
	public String uri() {
		return NAMESPACE;
	}

	/**
	 * createIRI concatenates the namespace and the local name, so "Service" gives the namespace
	 * followed by Service, right after the '#'.
	 */
	private static IRI term(final String theName) {
		return SimpleValueFactory.getInstance().createIRI(NAMESPACE, theName);
	}
}
