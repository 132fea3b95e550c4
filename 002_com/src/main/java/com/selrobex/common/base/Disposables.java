package com.selrobex.common.base;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Keeps track of the {@link Disposable disposables} that were created and not yet released.</p>
 */
public final class Disposables {
	/**
	 * A concurrent set, so threads may mark at once; membership goes by equals and hashCode.
	 */
	private static final Set<Disposable> LIVE = Collections.newSetFromMap(new ConcurrentHashMap<>());

	private Disposables() {
	}

	public static void markCreated(final Disposable theDisposable) {
		LIVE.add(theDisposable);
	}

	public static void markReleased(final Disposable theDisposable) {
		// Removing one that was never marked does nothing.
		LIVE.remove(theDisposable);
	}
}
