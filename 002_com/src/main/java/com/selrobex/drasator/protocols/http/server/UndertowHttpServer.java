/*
 * Adapts an UndertowServer to the common Server interface, tracking a running flag and reporting
 * the address it was created with.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerException;
import com.drasator.http.server.ServerUnableToStart;
import com.drasator.http.server.undertow.UndertowServer;

import java.net.SocketAddress;

public final class UndertowHttpServer implements Server {
	private final UndertowServer mServer;
	private final SocketAddress mAddress;

	private boolean mIsRunning = false;

	UndertowHttpServer(final UndertowServer theServer, SocketAddress theAddress) {
		mServer = theServer;
		mAddress = theAddress;
	}
	@Override
	public Server start() throws ServerException {
		// ServerUnableToStart becomes ServerException, and the flag stays false because it is set
		// only after start returns.
		try {
			mServer.start();
		}
		catch (ServerUnableToStart e) {
			throw new ServerException(e);
		}
		mIsRunning = true;
		return this;
	}

	@Override
	public boolean isRunning() {
		return mIsRunning;
	}

	@Override
	public void stop() {
		// The flag is cleared before stopping, so isRunning reports false even if stop throws.
		mIsRunning = false;
		mServer.stop();
	}

	@Override
	public SocketAddress address() {
		return mAddress;
	}
}
