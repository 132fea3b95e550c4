package com.selrobex.common.util;

import java.util.Collection;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

/**
 * <p>Reads the implementations listed under {@code META-INF/services}.</p>
 */
public final class ServiceLoaders {
	private ServiceLoaders() {
	}

	/**
	 * The listed classes, not instantiated.
	 */
	public static <T> Collection<Class<? extends T>> classesOf(final Class<T> theService) {
		// Uses the thread's context class loader; a listed class that cannot be loaded throws
		// ServiceConfigurationError.
		return ServiceLoader.load(theService).stream().map(ServiceLoader.Provider::type).collect(Collectors.toList());
	}

	/**
	 * An instance of each listed class.
	 */
	public static <T> Collection<T> instancesOf(final Class<T> theService) {
		// Every call creates new instances.
		return ServiceLoader.load(theService).stream().map(ServiceLoader.Provider::get).collect(Collectors.toList());
	}
}
