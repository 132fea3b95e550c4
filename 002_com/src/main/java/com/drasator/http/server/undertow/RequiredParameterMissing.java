/*
 * Signals an absent required parameter; as an IllegalArgumentException it maps to 400, and create
 * builds a message naming the parameter.
 */
package com.drasator.http.server.undertow;

import javax.annotation.Nonnull;

public final class RequiredParameterMissing
		extends IllegalArgumentException {

	private RequiredParameterMissing(String theMessage) {
		super(theMessage);
	}

	@Nonnull
	public static RequiredParameterMissing create(@Nonnull String theParameter) {
		return new RequiredParameterMissing(String.format("The required parameter `%s` was not found.", theParameter));
	}
}
