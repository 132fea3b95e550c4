package com.selrobex.common.openrdf.vocabulary;

import org.openrdf.model.IRI;
import org.openrdf.model.impl.SimpleValueFactory;

/** <p>The terms of the VoID vocabulary that are used.</p> */
public final class VoiD {
	private static final String NAMESPACE = "http://rdfs.org/ns/void#";

	private static final VoiD ONTOLOGY = new VoiD();

	/**
	 * The namespace plus "triples", built once with the sole instance.
	 */
	public final IRI triples = SimpleValueFactory.getInstance().createIRI(NAMESPACE, "triples");

	private VoiD() {
	}

	public static VoiD ontology() {
		return ONTOLOGY;
	}

	/** The namespace of the vocabulary. */
	public String uri() {
		return NAMESPACE;
	}
}
