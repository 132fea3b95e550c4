/*
 * Each addProperty adds one statement, with this resource as its subject, to the model it was
 * given, and returns this builder so that calls chain. The String and ResourceBuilder forms turn
 * their argument into a Value and delegate to the Value form.
 */
package com.selrobex.common.openrdf.util;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.model.impl.SimpleValueFactory;

/** <p>Adds the properties of one resource to the model of a {@link ModelBuilder}.</p> */
public final class ResourceBuilder {
	private final Model mModel;

	private final Resource mResource;

	/**
	 * Package-private, so builders come from this package, such as ModelBuilder.instance, which
	 * passes its own model.
	 */
	ResourceBuilder(final Model theModel, final Resource theResource) {
		mModel = theModel;
		mResource = theResource;
	}

	public Resource getResource() {
		return mResource;
	}

	public ResourceBuilder addProperty(final IRI theProperty, final Value theValue) {
		mModel.add(mResource, theProperty, theValue);
		return this;
	}

	/** Adds the text as a string literal. */
	public ResourceBuilder addProperty(final IRI theProperty, final String theValue) {
		return addProperty(theProperty, SimpleValueFactory.getInstance().createLiteral(theValue));
	}

	public ResourceBuilder addProperty(final IRI theProperty, final ResourceBuilder theValue) {
		// Links to another resource through its subject node. That resource's own statements
		// already sit in whatever model its builder was given.
		return addProperty(theProperty, theValue.getResource());
	}
}
