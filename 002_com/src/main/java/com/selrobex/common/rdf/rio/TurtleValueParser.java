package com.selrobex.common.rdf.rio;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.List;

import com.google.common.collect.Lists;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.BasicParserSettings;
import org.openrdf.rio.helpers.StatementCollector;

/**
 * <p>Parses one RDF term in Turtle syntax: {@code <iri>}, a prefixed name of the given namespaces, a literal with a language or a
 * datatype, a bare number or boolean, or a blank node {@code _:id} (its id is kept).</p>
 */
public final class TurtleValueParser {
	private final String mPrologue;

	public TurtleValueParser(final Iterable<Namespace> theNamespaces) {
		final StringBuilder aPrologue = new StringBuilder();
		// Prefix lines for the given namespaces, so prefixed names in the term resolve.
		theNamespaces.forEach(theNs -> aPrologue.append("@prefix ").append(theNs.getPrefix()).append(": <").append(theNs.getName()).append("> .\n"));
		mPrologue = aPrologue.toString();
	}

	/** The value of the term, parsed as the object of a triple. */
	public Value parse(final String theTerm) throws RDFParseException {
		final List<Statement> aStatements = Lists.newArrayList();
		final RDFParser aParser = Rio.createParser(RDFFormat.TURTLE);
		// Keeps _:id as given, so the same id parses to the same node.
		aParser.set(BasicParserSettings.PRESERVE_BNODE_IDS, true);
		aParser.setRDFHandler(new StatementCollector(aStatements));

		// Relative IRIs resolve against the same base as the stream sources.
		try {
			// the line break ends a trailing comment, so the dot is always read
			aParser.parse(new StringReader(mPrologue + "<urn:s> <urn:p> " + theTerm + "\n."), "tag:drasator:api:");
		}
		catch (IOException e) {
			// A StringReader does no real I/O, so this is not expected.
			throw new UncheckedIOException(e);
		}

		// More than one statement means the text was not one term, e.g. "1, 2" or a blank node
		// with properties.
		if (aStatements.size() != 1) {
			throw new RDFParseException("Not a single Turtle term: " + theTerm);
		}

		return aStatements.get(0).getObject();
	}
}
