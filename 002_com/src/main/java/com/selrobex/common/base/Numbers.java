package com.selrobex.common.base;

/**
 * <p>Number helpers.</p>
 */
public final class Numbers {
	private static final String UNITS = "KMGTP";

	private Numbers() {
	}

	public static boolean isNaN(final Number theNumber) {
		return (theNumber instanceof Double || theNumber instanceof Float) && Double.isNaN(theNumber.doubleValue());
	}

	/**
	 * Reads a number written for people, such as {@code 1.2M} or {@code 10k}.
	 */
	public static long fromReadable(final String theValue) {
		final String aValue = theValue.trim().toUpperCase();
		// An empty string gives -1, and parseLong then throws NumberFormatException.
		final int aUnit = aValue.isEmpty() ? -1 : UNITS.indexOf(aValue.charAt(aValue.length() - 1));
		if (aUnit < 0) {
			return Long.parseLong(aValue);
		}
		// Decimal steps: "1.2M" gives 1.2 × 1000² = 1,200,000, and fractions are cut toward zero.
		return (long) (Double.parseDouble(aValue.substring(0, aValue.length() - 1)) * Math.pow(1000, aUnit + 1));
	}
}
