package com.selrobex.drasator.db;

import com.selrobex.common.rdf.StatementSource;

/**
 * <p>Changes the statements of a database.</p>
 */
public interface TransactionalConnectableConnection {
	/**
	 * Adds every statement the source gives to the database.
	 */
	void add(StatementSource theSource);

	void remove(StatementSource theSource);
}
