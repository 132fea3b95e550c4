package com.selrobex.common.base;

import java.util.Iterator;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * <p>Stream helpers, on top of Guava's {@link com.google.common.collect.Streams}.</p>
 */
public final class Streams {
	private Streams() {
	}

	public static <T> Stream<T> stream(final Iterable<T> theIterable) {
		return com.google.common.collect.Streams.stream(theIterable);
	}

	public static <T> Stream<T> stream(final Iterator<T> theIterator) {
		// The stream consumes the iterator; anything else reading it at the same time sees
		// elements go missing.
		return com.google.common.collect.Streams.stream(theIterator);
	}

	@SafeVarargs
	public static <T> Stream<T> concat(final Stream<? extends T>... theStreams) {
		return com.google.common.collect.Streams.concat(theStreams);
	}

	/**
	 * A function that turns an optional into a stream of its value, for use with {@code flatMap}.
	 */
	public static <T> Function<Optional<T>, Stream<T>> optional() {
		// Flat-mapping Optional.of(1) and Optional.empty() gives just 1.
		return Optional::stream;
	}
}
