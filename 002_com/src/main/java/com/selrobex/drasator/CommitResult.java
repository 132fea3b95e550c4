package com.selrobex.drasator;

/** <p>The numbers of statements a transaction added and removed. The fields keep their plain names: JSON is written from them.</p> */
public final class CommitResult {
	private final long added;
	private final long removed;

	/**
	 * Both counts are fixed once built; nothing here changes them.
	 */
	public CommitResult(final long theAdded, final long theRemoved) {
		added = theAdded;
		removed = theRemoved;
	}
}
