package com.selrobex.common.base;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Date helpers.</p>
 */
public final class Dates {
	private Dates() {
	}

	/**
	 * The day of the date, as {@code yyyy-MM-dd}.
	 */
	public static String date(final Date theDate) {
		// Uses the default time zone; a formatter per call keeps threads apart.
		return new SimpleDateFormat("yyyy-MM-dd").format(theDate);
	}
}
