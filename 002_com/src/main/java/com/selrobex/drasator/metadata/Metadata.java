package com.selrobex.drasator.metadata;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>The option values of a database. Reading a property that was not set gives its default value; iteration covers
 * the properties that were set. It iterates raw properties so that callers can hand each back with its value.</p>
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class Metadata implements Iterable<MetaProperty> {
	private final Map<MetaProperty, Object> mValues = new LinkedHashMap<>();

	private Metadata() {
	}

	public static Metadata create() {
		return new Metadata();
	}

	public <T> T get(final MetaProperty<T> theProperty) {
		// containsKey rather than a null test, so a value set explicitly to null stays null
		// instead of falling back to the default.
		return mValues.containsKey(theProperty) ? (T) mValues.get(theProperty) : theProperty.getDefaultValue();
	}

	public <T> Metadata set(final MetaProperty<T> theProperty, final T theValue) {
		mValues.put(theProperty, theValue);
		return this;
	}

	public Metadata setAll(final Metadata theMetadata) {
		// Values from theMetadata replace ones already set; properties it lacks keep their current
		// values.
		mValues.putAll(theMetadata.mValues);
		return this;
	}

	@Override
	public Iterator<MetaProperty> iterator() {
		// In the order properties were first set, since the map is a LinkedHashMap; setting one
		// again keeps its place.
		return mValues.keySet().iterator();
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Metadata && mValues.equals(((Metadata) theObj).mValues);
	}

	@Override
	public int hashCode() {
		return mValues.hashCode();
	}

	@Override
	public String toString() {
		return mValues.toString();
	}
}
