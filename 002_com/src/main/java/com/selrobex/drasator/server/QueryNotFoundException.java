package com.selrobex.drasator.server;

/** <p>No stored query has the given name (404).</p> */
public class QueryNotFoundException extends RuntimeException {
	/**
	 * theMessage is kept as the exception's detail message.
	 */
	public QueryNotFoundException(String theMessage) {
		super(theMessage);
	}
}
