/*
 * Creates IRIs, blank nodes and int literals with single static calls, all through one shared
 * SimpleValueFactory.
 */
package com.selrobex.common.rdf.model;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;

/** <p>Shorthands to create RDF values.</p> */
public final class Values {
	private static final ValueFactory FACTORY = SimpleValueFactory.getInstance();

	private Values() {
	}

	public static IRI iri(final String theIRI) {
		return FACTORY.createIRI(theIRI);
	}

	public static BNode bnode(final String theID) {
		return FACTORY.createBNode(theID);
	}

	public static Literal literal(final int theValue) {
		// The factory gives the literal the xsd:int datatype.
		return FACTORY.createLiteral(theValue);
	}
}
