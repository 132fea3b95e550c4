/*
 * Parses a whole RDF document into a Model, and writes a Model out, both through Rio in the given
 * format.
 */
package com.selrobex.common.openrdf.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.openrdf.model.Model;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.Rio;

/** <p>Reads and writes whole models.</p> */
public final class ModelIO {
	private ModelIO() {
	}

	public static Model read(final InputStream theIn, final RDFFormat theFormat) throws IOException {
		// Relative IRIs in the input are resolved against this fixed base.
		return Rio.parse(theIn, "tag:drasator:api:", theFormat);
	}

	/** Writes the model, with its namespaces, as a whole document. */
	public static void write(final Model theModel, final OutputStream theOut, final RDFFormat theFormat) throws IOException {
		try {
			Rio.write(theModel, theOut, theFormat);
		}
		catch (RDFHandlerException e) {
			// An I/O failure wrapped by Rio is unwrapped, so callers catch a plain IOException.
			// Other handler errors propagate unchanged.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw e;
		}
	}
}
