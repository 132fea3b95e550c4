package com.selrobex.drasator.security;

/**
 * <p>A user, role or permission does not exist (404).</p>
 */
public class ResourceNotFoundException extends RuntimeException {
	/**
	 * Also thrown when revoking a permission the subject does not hold.
	 */
	public ResourceNotFoundException(final String theMessage) {
		super(theMessage);
	}
}
