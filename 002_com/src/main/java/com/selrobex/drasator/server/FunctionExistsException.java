package com.selrobex.drasator.server;

/** <p>A stored function with the given name already exists (409).</p> */
public class FunctionExistsException extends RuntimeException {
	/**
	 * theMessage is kept as the exception's detail message.
	 */
	public FunctionExistsException(String theMessage) {
		super(theMessage);
	}
}
