package com.drasator.http.server;

/**
 * Exception that will be thrown when the server is not able to start
 */
public class ServerUnableToStart extends RuntimeException {

	/**
	 * This is unchecked and always carries both a message and the underlying cause.
	 */
	public ServerUnableToStart(final String theMsg, Throwable theCause) {
		super(theMsg, theCause);
	}
}
