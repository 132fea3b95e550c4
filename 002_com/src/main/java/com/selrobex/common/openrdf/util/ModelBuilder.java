package com.selrobex.common.openrdf.util;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.RDF;

/** <p>Builds a model resource by resource.</p> */
public final class ModelBuilder {
	private final Model mModel = new LinkedHashModel();

	/** A new blank node of the type. */
	public ResourceBuilder instance(final IRI theType) {
		// Each call makes a fresh blank node, so two instances of one type are distinct resources.
		final ResourceBuilder aBuilder = new ResourceBuilder(mModel, SimpleValueFactory.getInstance().createBNode());
		// The type statement is added at once, before any property.
		mModel.add(aBuilder.getResource(), RDF.TYPE, theType);
		return aBuilder;
	}

	/** The model being built: a live view, which also holds the statements added later. */
	public Model model() {
		return mModel;
	}
}
