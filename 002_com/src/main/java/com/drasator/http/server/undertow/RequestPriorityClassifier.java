/*
 * Assigns a priority to an exchange; RequestClassHandler uses the highest result.
 */
package com.drasator.http.server.undertow;

import io.undertow.server.HttpServerExchange;

import java.util.function.Function;

public interface RequestPriorityClassifier
		extends Function<HttpServerExchange, RequestPriority> {
}
