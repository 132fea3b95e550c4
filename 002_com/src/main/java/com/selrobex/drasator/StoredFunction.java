package com.selrobex.drasator;

/**
 * <p>A function stored on the server: the text that defines it, with the prefixes it may use.</p>
 */
public final class StoredFunction {
	private final String mDefinition;

	/**
	 * The definition carries the prefix lines its declaration may use, so it stands alone.
	 */
	StoredFunction(final String theDefinition) {
		mDefinition = theDefinition;
	}

	public String getDefinition() {
		return mDefinition;
	}
}
