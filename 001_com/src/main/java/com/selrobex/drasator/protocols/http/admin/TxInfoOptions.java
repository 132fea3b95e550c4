/*
 * Holds the transactions for JSON transfer, and the no-argument constructor starts with an
 * immutable empty collection rather than null, so getTransactions is non-null unless null is
 * passed or set.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.TxInfo;

import java.util.Collection;
import java.util.Collections;

/**
 * <p>
 * Options wrapper for a list of {@link com.selrobex.drasator.TxInfo} objects.
 * </p>
 */
public final class TxInfoOptions extends JsonOptionsObject {
	private Collection<TxInfo> transactions;

	public TxInfoOptions() {
		transactions = Collections.emptyList();
	}

	public TxInfoOptions(Collection<TxInfo> theTransactions) {
		transactions = theTransactions;
	}

	public Collection<TxInfo> getTransactions() {
		return transactions;
	}

	public void setTransactions(Collection<TxInfo> theTransactions) {
		transactions = theTransactions;
	}
}
