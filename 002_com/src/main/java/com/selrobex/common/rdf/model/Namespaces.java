/*
 * Holds one fixed set of common namespaces, used as a ready list of prefixes. FOAF is built as a
 * SimpleNamespace from its prefix and namespace strings; the other seven are the vocabulary
 * classes' own NS constants. The set keeps the order they are listed in.
 */
package com.selrobex.common.rdf.model;

import com.google.common.collect.ImmutableSet;

import org.openrdf.model.Namespace;
import org.openrdf.model.impl.SimpleNamespace;
import org.openrdf.model.vocabulary.DC;
import org.openrdf.model.vocabulary.DCTERMS;
import org.openrdf.model.vocabulary.FOAF;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.SKOS;
import org.openrdf.model.vocabulary.XMLSchema;

/** <p>Well-known namespace sets.</p> */
public final class Namespaces {
	/** The common prefixes: rdf, rdfs, owl, xsd, foaf, skos, dc and dcterms. */
	public static final ImmutableSet<Namespace> EXTENDED = ImmutableSet.of(RDF.NS, RDFS.NS, OWL.NS, XMLSchema.NS,
	                                                                       new SimpleNamespace(FOAF.PREFIX, FOAF.NAMESPACE),
	                                                                       SKOS.NS, DC.NS, DCTERMS.NS);

	/**
	 * Private so that the class, which only holds a constant, is never instantiated.
	 */
	private Namespaces() {
	}
}
