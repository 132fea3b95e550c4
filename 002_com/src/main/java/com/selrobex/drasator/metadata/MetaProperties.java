package com.selrobex.drasator.metadata;

import com.selrobex.drasator.db.DatabaseOptions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.ImmutableList;

/**
 * <p>The known database properties by name.</p>
 */
public final class MetaProperties {
	/**
	 * uniqueIndex throws on two properties of one name, so each name maps to exactly one property.
	 */
	private static final ImmutableMap<String, MetaProperty<?>> PROPERTIES = Maps.uniqueIndex(
			ImmutableList.<MetaProperty<?>>of(DatabaseOptions.NAME, DatabaseOptions.CREATION_TIME, DatabaseOptions.ONLINE), MetaProperty::getName);

	private MetaProperties() {
	}

	/**
	 * The property of the name, or null if there is none
	 */
	public static MetaProperty<?> get(final String theName) {
		return PROPERTIES.get(theName);
	}
}
