package com.selrobex.drasator.metadata;

import com.selrobex.common.base.Option;

import java.util.function.BiConsumer;

/**
 * <p>Writes option values as text.</p>
 */
public final class OptionsIO {
	private OptionsIO() {
	}

	/**
	 * Hands the name of the option and its value as text to the consumer; a value of a database property is written in
	 * the property's text form.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void writeProperties(final Option<?> theOption, final Object theValue, final BiConsumer<String, String> theConsumer) {
		// Only known database properties get their text form; any other option falls back to
		// String.valueOf, which writes null as "null".
		final MetaProperty aProperty = MetaProperties.get(theOption.getName());
		theConsumer.accept(theOption.getName(), aProperty != null ? aProperty.getTextIO().write(theValue) : String.valueOf(theValue));
	}
}
