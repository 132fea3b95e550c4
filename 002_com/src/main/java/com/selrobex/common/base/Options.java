package com.selrobex.common.base;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>A set of {@link Option option} values. Reading an option that was not set gives its default value.
 * Iteration covers the options that were set explicitly.</p>
 */
public final class Options implements Iterable<Option<Object>> {
	/**
	 * Keeps the order of first setting; setting an option again keeps its place.
	 */
	private final Map<Option<Object>, Object> mValues = new LinkedHashMap<>();

	private Options() {
	}

	public static Options create() {
		return new Options();
	}

	public static Options empty() {
		return new Options();
	}

	@SuppressWarnings("unchecked")
	public <V> V get(final Option<V> theOption) {
		// Checks the key, not the value, so an explicit null is returned as null, not as the
		// default.
		return mValues.containsKey(theOption) ? (V) mValues.get(theOption) : theOption.getDefaultValue();
	}

	@SuppressWarnings("unchecked")
	public <V> Options set(final Option<? extends V> theOption, final V theValue) {
		mValues.put((Option<Object>) theOption, theValue);
		return this;
	}

	public boolean is(final Option<Boolean> theOption) {
		// Unset with no default, or set to null, reads as false.
		return Boolean.TRUE.equals(get(theOption));
	}

	public boolean contains(final Option<?> theOption) {
		return mValues.containsKey(theOption);
	}

	public Options copy() {
		final Options aCopy = new Options();
		// Shallow: the values themselves are shared with the original.
		aCopy.mValues.putAll(mValues);
		return aCopy;
	}

	@Override
	public Iterator<Option<Object>> iterator() {
		return mValues.keySet().iterator();
	}
}
