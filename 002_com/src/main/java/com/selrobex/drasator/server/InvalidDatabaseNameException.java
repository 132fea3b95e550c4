package com.selrobex.drasator.server;

/** <p>The name is not a valid database name (400).</p> */
public class InvalidDatabaseNameException extends RuntimeException {
	/**
	 * theMessage is kept as the exception's detail message.
	 */
	public InvalidDatabaseNameException(final String theMessage) {
		super(theMessage);
	}
}
