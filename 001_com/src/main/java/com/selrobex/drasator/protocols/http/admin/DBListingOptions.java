/*
 * Holds the database names for a listing, and the no-argument constructor starts with an immutable
 * empty list rather than null, so replace it through setDatabases instead of adding to it.
 */
package com.selrobex.drasator.protocols.http.admin;

import java.util.Collection;
import java.util.Collections;

/**
 * <p>Options wrapper for listing databases.</p>
 */
public final class DBListingOptions extends JsonOptionsObject {
	private Collection<String> databases;

	public DBListingOptions() {
		databases = Collections.emptyList();
	}

	public DBListingOptions(Collection<String> theDatabases) {
		databases = theDatabases;
	}

	public Collection<String> getDatabases() {
		return databases;
	}

	public void setDatabases(Collection<String> databases) {
		this.databases = databases;
	}
}
