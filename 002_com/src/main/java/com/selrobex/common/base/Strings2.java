/*
 * Strips trailing slashes but keeps the first character, so "///" becomes "/" and "a//" becomes
 * "a".
 */
package com.selrobex.common.base;

/**
 * <p>String helpers.</p>
 */
public final class Strings2 {
	private Strings2() {
	}

	public static String withoutTrailingSlash(final String theStr) {
		String aStr = theStr;
		while (aStr.length() > 1 && aStr.endsWith("/")) {
			aStr = aStr.substring(0, aStr.length() - 1);
		}
		return aStr;
	}
}
