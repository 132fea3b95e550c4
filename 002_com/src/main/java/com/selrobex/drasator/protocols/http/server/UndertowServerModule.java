/*
 * Guice module that binds ServerFactory to UndertowServerFactory, so any injected ServerFactory is
 * the Undertow-based one with its dependencies injected.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;

public final class UndertowServerModule extends AbstractDrasatorModule implements DrasatorModule {
	@Override
	protected void configure() {
		bind(ServerFactory.class).to(UndertowServerFactory.class);
	}
}
