/*
 * Unchecked error for a name that matches no database; create builds the message from the name
 * alone.
 */
package com.selrobex.drasator.server;

/** <p>No database has the given name (404).</p> */
public class UnknownDatabaseException extends RuntimeException {
	public UnknownDatabaseException(final String theMessage) {
		super(theMessage);
	}

	public static UnknownDatabaseException create(final String theDb) {
		return new UnknownDatabaseException("Database '" + theDb + "' does not exist.");
	}
}
