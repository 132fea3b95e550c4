package com.selrobex.drasator.server;

/** <p>A database with the given name already exists (409).</p> */
public class DatabaseExistsException extends RuntimeException {
	/**
	 * theMessage is kept as the exception's detail message.
	 */
	public DatabaseExistsException(final String theMessage) {
		super(theMessage);
	}
}
