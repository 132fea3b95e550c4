/*
 * Reads a system property as a boolean: unset gives the default, and any set value other than
 * "true", in any letter case, gives false.
 */
package com.selrobex.common.base;

/**
 * <p>System property helpers.</p>
 */
public final class SystemUtil {
	private SystemUtil() {
	}

	public static boolean getPropertyAsBoolean(final String theName, final boolean theDefault) {
		final String aValue = System.getProperty(theName);
		return aValue == null ? theDefault : Boolean.parseBoolean(aValue);
	}
}
