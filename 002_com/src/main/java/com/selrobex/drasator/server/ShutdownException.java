package com.selrobex.drasator.server;

/** <p>The server is shutting down (503).</p> */
public class ShutdownException extends RuntimeException {
	/**
	 * theMessage is kept as the exception's detail message.
	 */
	public ShutdownException(final String theMessage) {
		super(theMessage);
	}
}
