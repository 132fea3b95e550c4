package com.drasator.stark.query.io;

import com.selrobex.common.base.Options;

/**
 * A registry of query result parser-specific options
 *
 *
 */
public final class QueryResultParserOptions {

	/**
	 * Construct a new option collection that currently contains no options
	 *
	 * @return An empty immutable option set containing no values.
	 */
	public static Options defaults() {
		// Returns an empty set because no parser-specific options are defined in this class.
		return Options.empty();
	}

	private QueryResultParserOptions() {
		throw new AssertionError();
	}
}
