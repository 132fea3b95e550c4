/*
 * Reports the host operating system by prefix-matching the lower-cased os.name property, which is
 * read once when the class loads.
 */
package com.selrobex.common;

/**
 * <p>The operating system this runs on.</p>
 */
public final class OS {
	/**
	 * An unset property gives the empty string, so both checks answer false.
	 */
	private static final String NAME = System.getProperty("os.name", "").toLowerCase();

	private OS() {
	}

	public static boolean isWindows() {
		return NAME.startsWith("windows");
	}

	public static boolean isMac() {
		return NAME.startsWith("mac");
	}
}
