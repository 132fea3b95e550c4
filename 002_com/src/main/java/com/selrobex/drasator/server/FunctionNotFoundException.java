package com.selrobex.drasator.server;

/** <p>No stored function has the given name (404).</p> */
public class FunctionNotFoundException extends RuntimeException {
	/**
	 * theMessage is kept as the exception's detail message.
	 */
	public FunctionNotFoundException(String theMessage) {
		super(theMessage);
	}
}
