package com.selrobex.common.openrdf.model;

import info.aduna.iteration.Iteration;
import info.aduna.iteration.Iterations;

import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.LinkedHashModel;

/** <p>Model helpers.</p> */
public final class Models2 {
	private Models2() {
	}

	/** A new model of all the statements of the iteration, which is consumed and closed. */
	public static <X extends Exception> Model newModel(final Iteration<Statement, X> theStatements) throws X {
		// LinkedHashModel keeps the iteration order and holds duplicate statements only once.
		return Iterations.addAll(theStatements, new LinkedHashModel());
	}
}
