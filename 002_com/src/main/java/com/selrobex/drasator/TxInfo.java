package com.selrobex.drasator;

import java.util.UUID;

/** <p>An open transaction of a database.</p> */
public interface TxInfo {
	UUID getID();

	/**
	 * The name of the database the transaction is open on.
	 */
	String getDB();

	/** The user who began it */
	String getUser();

	/** When it began, in milliseconds since the epoch */
	long getStartTime();
}
