package com.selrobex.drasator;

import java.util.regex.Pattern;

/**
 * <p>A query saved on the server under a name, run by passing the name as the query.</p>
 */
public interface StoredQuery {
	/**
	 * A name is one identifier-like token, so it can never be mistaken for a SPARQL text.
	 */
	Pattern NAME = Pattern.compile("\\w[\\w.-]*");

	/**
	 * False for null, so raw request input can be tested directly; the whole text must match, not
	 * just a prefix of it.
	 */
	static boolean isValidName(final String theName) {
		return theName != null && NAME.matcher(theName).matches();
	}

	String getName();

	String getCreator();

	/**
	 * The database it runs on, or "*" for any
	 */
	String getDatabase();

	String getQuery();

	boolean isShared();
}
