package com.selrobex.common.openrdf.util;

import info.aduna.iteration.CloseableIteration;
import info.aduna.iteration.Iteration;

import org.slf4j.LoggerFactory;

/** <p>Iteration helpers.</p> */
public final class AdunaIterations {
	private AdunaIterations() {
	}

	/** Closes the iteration, if closeable, logging instead of throwing an error. */
	public static void closeQuietly(final Iteration<?, ?> theIteration) {
		// Iterations that cannot be closed, and null, are left alone.
		if (theIteration instanceof CloseableIteration) {
			try {
				((CloseableIteration<?, ?>) theIteration).close();
			}
			catch (Exception e) {
				// Any exception, runtime ones included, is logged at warn level, so this never
				// throws.
				LoggerFactory.getLogger(AdunaIterations.class).warn("Could not close an iteration", e);
			}
		}
	}
}
