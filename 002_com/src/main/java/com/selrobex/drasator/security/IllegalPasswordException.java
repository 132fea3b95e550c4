package com.selrobex.drasator.security;

/**
 * <p>A password is not acceptable, e.g. it is empty (400).</p>
 */
public class IllegalPasswordException extends RuntimeException {
	/**
	 * Thrown by setPassword for a null or empty password.
	 */
	public IllegalPasswordException(final String theMessage) {
		super(theMessage);
	}
}
