package com.selrobex.drasator.security;

/**
 * <p>A kind of resource a {@link Permission} applies to.</p>
 */
public interface ResourceType {
	/**
	 * <p>The identifier used in permissions and in the HTTP protocol, e.g. "db".</p>
	 */
	String id();
}
