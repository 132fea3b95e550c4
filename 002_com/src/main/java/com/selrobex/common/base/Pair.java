/*
 * Holds two values in public final fields, built only through create. Either value may be null.
 */
package com.selrobex.common.base;

/**
 * <p>Two values held together.</p>
 */
public final class Pair<A, B> {
	public final A first;

	public final B second;

	private Pair(final A theFirst, final B theSecond) {
		first = theFirst;
		second = theSecond;
	}

	public static <A, B> Pair<A, B> create(final A theFirst, final B theSecond) {
		return new Pair<>(theFirst, theSecond);
	}
}
