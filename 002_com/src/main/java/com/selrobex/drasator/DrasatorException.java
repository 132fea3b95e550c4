/*
 * An unchecked exception for server failures, built from a message, a cause or both; callers need
 * not declare it.
 */
package com.selrobex.drasator;

/**
 * <p>A failure in the server.</p>
 */
public class DrasatorException extends RuntimeException {
	public DrasatorException(final String theMessage) {
		super(theMessage);
	}

	public DrasatorException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public DrasatorException(final Throwable theCause) {
		super(theCause);
	}
}
