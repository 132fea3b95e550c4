/*
 * Creates a server for one protocol, bound to an address and configured by Options. The second
 * form also receives a MetricRegistry.
 */
package com.selrobex.common.protocols.server;

import java.net.SocketAddress;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;

/**
 * <p>Creates the servers of one protocol.</p>
 */
public interface ServerFactory {
	Server createServer(SocketAddress theAddress, Options theOptions);

	Server createServer(SocketAddress theAddress, Options theOptions, MetricRegistry theMetrics);
}
