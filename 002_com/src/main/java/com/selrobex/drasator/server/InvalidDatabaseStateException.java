package com.selrobex.drasator.server;

/** <p>The database is not in a state that allows the operation, e.g. it is offline.</p> */
public class InvalidDatabaseStateException extends RuntimeException {
	/**
	 * theMessage is kept as the exception's detail message.
	 */
	public InvalidDatabaseStateException(final String theMessage) {
		super(theMessage);
	}
}
