/*
 * Request priority levels; declaration order makes ADMIN compare above USER.
 */
package com.drasator.http.server.undertow;

public enum RequestPriority {
	USER,
	ADMIN;

	public static final RequestPriority DEFAULT = USER;
}
