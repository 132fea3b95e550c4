package com.selrobex.drasator.server;

/** <p>A stored query with the given name already exists (409).</p> */
public class QueryExistsException extends RuntimeException {
	/**
	 * theMessage is kept as the exception's detail message.
	 */
	public QueryExistsException(String theMessage) {
		super(theMessage);
	}
}
