package com.selrobex.drasator.plan.parser;

/** <p>The query text is malformed (400).</p> */
public class QueryParseException extends RuntimeException {
	/**
	 * Has no cause; the message alone describes the malformed text.
	 */
	public QueryParseException(final String theMessage) {
		super(theMessage);
	}
}
