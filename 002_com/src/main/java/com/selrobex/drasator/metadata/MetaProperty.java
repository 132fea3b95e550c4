package com.selrobex.drasator.metadata;

import java.util.Objects;
import java.util.function.Function;

/**
 * <p>A named, typed option of a database, with a default value and a {@link TextIO text form} for files and JSON.
 * Two properties are equal when their names are.</p>
 */
public final class MetaProperty<T> {
	private final String mName;
	private final T mDefaultValue;
	private final TextIO<T> mTextIO;

	private MetaProperty(final String theName, final T theDefaultValue, final TextIO<T> theTextIO) {
		// The name is the identity: equals, hashCode and the keys of Metadata all rest on it.
		mName = Objects.requireNonNull(theName);
		mDefaultValue = theDefaultValue;
		mTextIO = theTextIO;
	}

	/**
	 * theReader parses the text form and theWriter produces it; a null default means an unset
	 * property reads as null.
	 */
	public static <T> MetaProperty<T> create(final String theName, final T theDefaultValue, final Function<String, T> theReader,
	                                         final Function<T, String> theWriter) {
		return new MetaProperty<>(theName, theDefaultValue, new TextIO<>(theReader, theWriter));
	}

	public String getName() {
		return mName;
	}

	public T getDefaultValue() {
		return mDefaultValue;
	}

	public TextIO<T> getTextIO() {
		return mTextIO;
	}

	@Override
	public boolean equals(final Object theObj) {
		// Compares names only, so two properties with one name but different types or defaults are
		// equal.
		return theObj instanceof MetaProperty && mName.equals(((MetaProperty<?>) theObj).mName);
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}

	@Override
	public String toString() {
		return mName;
	}

	/**
	 * <p>Reads and writes the values of a property as text.</p>
	 */
	public static final class TextIO<T> {
		private final Function<String, T> mReader;
		private final Function<T, String> mWriter;

		private TextIO(final Function<String, T> theReader, final Function<T, String> theWriter) {
			mReader = theReader;
			mWriter = theWriter;
		}

		public T read(final String theText) {
			return mReader.apply(theText);
		}

		public String write(final T theValue) {
			return mWriter.apply(theValue);
		}
	}
}
