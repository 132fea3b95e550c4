package com.selrobex.drasator.security;

/**
 * <p>A user or role with that name already exists (409).</p>
 */
public class ResourceExistsException extends RuntimeException {
	/**
	 * Thrown by addRole when the name is already taken.
	 */
	public ResourceExistsException(final String theMessage) {
		super(theMessage);
	}
}
