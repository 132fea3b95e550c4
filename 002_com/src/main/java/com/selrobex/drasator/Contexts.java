package com.selrobex.drasator;

import org.openrdf.model.Resource;
import org.openrdf.model.vocabulary.SESAME;

/** <p>The special graphs. Sesame's API names the default graph with a {@code null} context.</p> */
public final class Contexts {
	/** Stands for the default graph */
	public static final Resource DEFAULT = SESAME.NIL;

	private Contexts() {
	}

	public static boolean isDefaultGraphOrWildcard(final Resource theContext) {
		// True for SESAME.NIL and SESAME.WILDCARD only; a null context gives false.
		return DEFAULT.equals(theContext) || SESAME.WILDCARD.equals(theContext);
	}

	/** The Sesame context of the graph: {@code null} for the default graph */
	static Resource toSesame(final Resource theContext) {
		// Any other context, null included, is returned unchanged.
		return DEFAULT.equals(theContext) ? null : theContext;
	}
}
