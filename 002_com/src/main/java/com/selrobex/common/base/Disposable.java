package com.selrobex.common.base;

/**
 * <p>A resource that must be released when it is no longer used.</p>
 */
public interface Disposable {
	/**
	 * Called by the owner once it is done with the resource.
	 */
	void dispose();
}
