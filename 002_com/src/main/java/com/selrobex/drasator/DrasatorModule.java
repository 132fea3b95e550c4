package com.selrobex.drasator;

import com.google.inject.Module;

/**
 * <p>A Guice module that the server loads from {@code META-INF/services} at start, when it is enabled.</p>
 */
public interface DrasatorModule extends Module {
	/**
	 * Enabled by default. DrasatorServer leaves a disabled module out of the injector.
	 */
	default boolean isEnabled(final DrasatorConfiguration theConfiguration) {
		return true;
	}
}
