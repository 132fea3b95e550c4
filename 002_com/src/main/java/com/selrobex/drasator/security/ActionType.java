package com.selrobex.drasator.security;

import java.util.Locale;

/**
 * <p>The action a {@link Permission} allows; {@link #ALL} stands for every action.</p>
 */
public enum ActionType {
	READ, WRITE, CREATE, DELETE, GRANT, REVOKE, EXECUTE, ALL;

	/**
	 * <p>The action of the given name, in any letter case; throws IllegalArgumentException for an unknown one.</p>
	 */
	public static ActionType fromString(final String theName) {
		// Trimmed and upper-cased in the root locale, so " read " gives READ under any default
		// locale; a null name throws NullPointerException.
		return valueOf(theName.trim().toUpperCase(Locale.ROOT));
	}
}
