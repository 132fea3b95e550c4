package com.selrobex.drasator.security;

import java.util.List;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * <p>Creates {@link Permission}s and looks up resource types.</p>
 */
public final class Permissions {
	private Permissions() {
	}

	/**
	 * <p>The permission of the user or role theSubject to do theAction on the named resources ("*" = all) of theType.</p>
	 */
	public static Permission create(final String theSubject, final ActionType theAction, final ResourceType theType, final List<String> theResources) {
		// Rejects an empty list and null or empty names; "*" is the name that stands for every
		// resource.
		checkArgument(!theResources.isEmpty() && theResources.stream().noneMatch(r -> r == null || r.isEmpty()), "A permission needs at least one resource name, and no empty one");
		return new Permission(theSubject, theAction, theType, theResources);
	}

	/**
	 * <p>The resource type with the given id (or name), in any letter case; throws IllegalArgumentException for an unknown one.</p>
	 */
	public static ResourceType type(final String theId) {
		for (CoreResourceType aType : CoreResourceType.values()) {
			// Matches the id or the constant name, so "db", "DB", "*" and "all" all resolve.
			if (aType.id().equalsIgnoreCase(theId) || aType.name().equalsIgnoreCase(theId)) {
				return aType;
			}
		}
		throw new IllegalArgumentException("Unknown resource type: " + theId);
	}
}
