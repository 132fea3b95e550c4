package com.selrobex.drasator.security;

/**
 * <p>A role cannot be deleted while users still hold it (409).</p>
 */
public class ResourceInUseException extends RuntimeException {
	/**
	 * Thrown by deleteRole without force while users still hold the role.
	 */
	public ResourceInUseException(final String theMessage) {
		super(theMessage);
	}
}
