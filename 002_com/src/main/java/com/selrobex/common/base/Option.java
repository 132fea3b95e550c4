package com.selrobex.common.base;

import java.util.Objects;

/**
 * <p>A named, typed option with an optional default value. Two options are equal when their names are.</p>
 *
 * @param <T> the type of the option's value
 */
public final class Option<T> {
	private final String mName;

	private final T mDefaultValue;

	private Option(final String theName, final T theDefaultValue) {
		// The name is the identity of the option and must not be null.
		mName = Objects.requireNonNull(theName);
		mDefaultValue = theDefaultValue;
	}

	public static <T> Option<T> create(final String theName) {
		// No default: reading this option unset gives null.
		return new Option<>(theName, null);
	}

	public static <T> Option<T> create(final String theName, final T theDefaultValue) {
		return new Option<>(theName, theDefaultValue);
	}

	public String getName() {
		return mName;
	}

	public T getDefaultValue() {
		return mDefaultValue;
	}

	@Override
	public boolean equals(final Object theObj) {
		// Only the name counts, so two options with one name but different defaults or types are
		// equal.
		return theObj instanceof Option && mName.equals(((Option<?>) theObj).mName);
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}

	@Override
	public String toString() {
		return mName;
	}
}
