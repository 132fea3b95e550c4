/*
 * Holds the id, database name, user and start time of a transaction in final fields, set once by
 * the constructor and returned as is by the getters.
 */
package com.selrobex.drasator;

import java.util.UUID;

/** <p>Immutable {@link TxInfo}.</p> */
public final class ImmutableTxInfo implements TxInfo {
	private final UUID mID;
	private final String mDB;
	private final String mUser;
	private final long mStartTime;

	public ImmutableTxInfo(final UUID theID, final String theDB, final String theUser, final long theStartTime) {
		mID = theID;
		mDB = theDB;
		mUser = theUser;
		mStartTime = theStartTime;
	}

	@Override
	public UUID getID() {
		return mID;
	}

	@Override
	public String getDB() {
		return mDB;
	}

	@Override
	public String getUser() {
		return mUser;
	}

	@Override
	public long getStartTime() {
		return mStartTime;
	}
}
