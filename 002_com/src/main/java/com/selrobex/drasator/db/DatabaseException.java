package com.selrobex.drasator.db;

/** <p>A failure of a database operation; the error handling reports its cause.</p> */
public class DatabaseException extends RuntimeException {
	/**
	 * Keeps the cause so that the error handling can report it.
	 */
	public DatabaseException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
