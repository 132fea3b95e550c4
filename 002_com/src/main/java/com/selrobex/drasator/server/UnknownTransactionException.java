package com.selrobex.drasator.server;

/** <p>No open transaction has the given id (404).</p> */
public class UnknownTransactionException extends RuntimeException {
	/**
	 * theMessage is kept as the exception's detail message.
	 */
	public UnknownTransactionException(final String theMessage) {
		super(theMessage);
	}
}
