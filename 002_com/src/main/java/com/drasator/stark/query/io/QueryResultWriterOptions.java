package com.drasator.stark.query.io;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Namespace;

/**
 * Container for options an implementation of a {@link QueryResultWriter} should honor if provided
 * to {@link QueryResultWriters}.
 *
 *
 */
public final class QueryResultWriterOptions {

	/**
	 * The namespaces associated with the writer.
	 */
	public static final Option<Iterable<Namespace>> NAMESPACES = Option.create("stark.query.io.namespaces", ImmutableSet.of());

	/**
	 *  Boolean indicating whether the XML result should be pretty printed or not.
	 */
	public static final Option<Boolean> PRETTY_PRINT = Option.create("stark.query.io.xml.pretty_print", false);

	/**
	 * Whether XML output should have an XML processing instruction at the start or not.
	 */
	public static final Option<Boolean> INCLUDE_XML_PI = Option.create("stark.query.io.xml.includexmlpi", true);

	/**
	 * Construct a new option collection that currently contains no options
	 *
	 * @return An empty immutable option set containing no values.
	 */
	public static Options defaults() {
		// Returns an empty set. An option missing from it is expected to take the default given in
		// its Option.create call: PRETTY_PRINT off, INCLUDE_XML_PI on, NAMESPACES empty.
		return Options.empty();
	}

	private QueryResultWriterOptions() {
		throw new AssertionError();
	}
}
