package com.selrobex.drasator.security;

/**
 * <p>The current user lacks a permission the operation needs (403).</p>
 */
public class DrasatorAuthorizationException extends RuntimeException {
	/**
	 * Carries only a message; checkGrant catches it to fall back to a check per resource.
	 */
	public DrasatorAuthorizationException(final String theMessage) {
		super(theMessage);
	}
}
