package com.selrobex.drasator;

/**
 * <p>A function stored on the server: its name and the text that defines it, with the prefixes it may use.</p>
 */
public final class StoredFunction {
	private final String mName;
	private final String mDefinition;

	StoredFunction(final String theName, final String theDefinition) {
		mName = theName;
		mDefinition = theDefinition;
	}

	public String getName() {
		return mName;
	}

	public String getDefinition() {
		return mDefinition;
	}
}
