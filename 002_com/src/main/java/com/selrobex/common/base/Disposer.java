package com.selrobex.common.base;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>A simple {@link Disposable} implementation which allows dependant resources to be disposed together</p>
 *
 * <p>For example, if you have two resources to dispose at the same time</p>
 *
 * <pre>
 *     Disposer aDispose = new Disposer();
 *
 *     try {
 *         Releaser one = aDispose.register(new Releaser());
 *         Releaser two = aDispose.register(new Releaser());
 *
 *         // Do work
 *     }
 *     finally {
 *         aDispose.dispose();
 *     }
 *
 *     class Releaser implements Disposable {
 *         @Override
 *         public void dispose() {
 *             // Dispose
 *         }
 *     }
 * </pre>
 *
 * <p>Note that the resources will be disposed in the order that they are registered.</p>
 */
public final class Disposer implements Disposable {
	/**
	 * A linked list keeps registration order, and the same object registered twice is disposed
	 * twice. The list is never cleared, so a second dispose() call disposes everything again.
	 */
	private final List<Disposable> mToDispose = Lists.newLinkedList();

	public <T extends Disposable> T register(T theToDispose) {
		mToDispose.add(theToDispose);

		return theToDispose;
	}
	
	@Override
	public void dispose() {
		RuntimeException ex = null;

		// Every registered resource is disposed even when an earlier one throws. The first
		// RuntimeException is rethrown after the loop, and any later ones are attached to it as
		// suppressed.
		for (final Disposable toDispose : mToDispose) {
			try {
				toDispose.dispose();
			} catch (RuntimeException e) {
				if (ex != null) {
					ex.addSuppressed(e);
				}
				else {
					ex = e;
				}
			}
		}
		
		if (ex != null) {
			throw ex;
		}
	}
}
