package com.selrobex.common.inject;

import com.google.inject.Inject;

/**
 * <p>A constructor parameter that Guice fills when it has a binding for it, and leaves empty otherwise.</p>
 */
public class OptionalConstructorParam<T> {
	/**
	 * Guice leaves this null when no binding exists, and or() then gives the default.
	 */
	@Inject(optional = true)
	T mValue;

	OptionalConstructorParam() {
	}

	public static <T> OptionalConstructorParam<T> create(final T theValue) {
		final OptionalConstructorParam<T> aParam = new OptionalConstructorParam<>();
		aParam.mValue = theValue;
		return aParam;
	}

	public T or(final T theDefault) {
		// A bound or given null also yields the default.
		return mValue != null ? mValue : theDefault;
	}
}
