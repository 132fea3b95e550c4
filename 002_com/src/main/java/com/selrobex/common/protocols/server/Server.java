package com.selrobex.common.protocols.server;

import java.net.SocketAddress;

/**
 * <p>A server listening on an address.</p>
 */
public interface Server {
	/**
	 * Returns a server, so calls can chain; fails with ServerException.
	 */
	Server start() throws ServerException;

	boolean isRunning();

	void stop();

	SocketAddress address();
}
