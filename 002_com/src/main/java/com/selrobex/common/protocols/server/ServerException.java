package com.selrobex.common.protocols.server;

/**
 * <p>A server could not be started.</p>
 */
public class ServerException extends Exception {
	/**
	 * The message is the cause's toString, or null when there is no cause.
	 */
	public ServerException(final Throwable theCause) {
		super(theCause);
	}
}
