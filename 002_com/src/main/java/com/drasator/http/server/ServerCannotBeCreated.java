package com.drasator.http.server;

/**
 * <p> Exception that signals that a server cannot be created
 */
public class ServerCannotBeCreated extends RuntimeException {

	/**
	 * This is unchecked, so callers of build need not declare it.
	 */
	public ServerCannotBeCreated(final Throwable theCause) {
		super(theCause);
	}

	public ServerCannotBeCreated(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
	}
}
