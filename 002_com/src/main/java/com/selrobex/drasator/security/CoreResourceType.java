package com.selrobex.drasator.security;

/**
 * <p>The resource types of the server; {@link #ALL} ("*") stands for every type.</p>
 */
public enum CoreResourceType implements ResourceType {
	/**
	 * Permissions and the protocol use the ids, not the constant names; Permissions.type accepts
	 * either.
	 */
	DB("db"), METADATA("metadata"), USER("user"), ROLE("role"), PERMISSION("permission"), ADMIN("admin"), ALL("*");

	private final String mId;

	CoreResourceType(final String theId) {
		mId = theId;
	}

	@Override
	public String id() {
		return mId;
	}

	/**
	 * <p>The id, so that listings of the values (e.g. the API docs) show what the protocol accepts.</p>
	 */
	@Override
	public String toString() {
		return mId;
	}
}
