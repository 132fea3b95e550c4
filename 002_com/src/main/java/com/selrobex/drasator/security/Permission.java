package com.selrobex.drasator.security;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * <p>A permission of a user or role: an action on resources of one type. Made with {@link Permissions#create}.</p>
 */
public final class Permission {
	@SerializedName("subject")
	private final String mSubject;
	@SerializedName("action")
	private final ActionType mAction;
	/**
	 * Kept as the id text, so the JSON holds "db" rather than the enum name; getResourceType maps
	 * it back.
	 */
	@SerializedName("resource_type")
	private final String mType;
	@SerializedName("resource")
	private final List<String> mResources;

	Permission(final String theSubject, final ActionType theAction, final ResourceType theType, final List<String> theResources) {
		mSubject = Objects.requireNonNull(theSubject);
		mAction = Objects.requireNonNull(theAction);
		mType = theType.id();
		// An immutable copy, so later changes to the caller's list cannot alter the permission or
		// its equality.
		mResources = ImmutableList.copyOf(theResources);
	}

	/**
	 * <p>The name of the user or role holding the permission.</p>
	 */
	public String getSubject() {
		return mSubject;
	}

	public ActionType getActionType() {
		return mAction;
	}

	public ResourceType getResourceType() {
		// Looked up among the core types only, so a permission made with any other type throws
		// IllegalArgumentException here unless its id matches a core one.
		return Permissions.type(mType);
	}

	public List<String> getResourceNames() {
		return mResources;
	}

	/**
	 * <p>The Shiro wildcard form {@code action:type:resource1,resource2}, "*" standing for ALL.</p>
	 */
	String wildcard() {
		return wildcard(mAction, getResourceType(), mResources);
	}

	/**
	 * <p>The wildcard form; ':' and ',' in resource names are escaped so that a name never reads as several parts.</p>
	 */
	static String wildcard(final ActionType theAction, final ResourceType theType, final List<String> theResources) {
		// WRITE on db for "a:b" and "c" gives "write:db:a%3Ab,c"; '%' is escaped first so an
		// existing "%3A" is not read back as ':'.
		return (theAction == ActionType.ALL ? "*" : theAction.name().toLowerCase(Locale.ROOT)) + ":" + theType.id() + ":"
		       + theResources.stream().map(r -> r.replace("%", "%25").replace(":", "%3A").replace(",", "%2C")).collect(Collectors.joining(","));
	}

	@Override
	public boolean equals(final Object theObj) {
		if (!(theObj instanceof Permission)) {
			return false;
		}
		final Permission aPerm = (Permission) theObj;
		// The order of the resources counts: [a, b] and [b, a] are different permissions.
		return mSubject.equals(aPerm.mSubject) && mAction == aPerm.mAction && mType.equals(aPerm.mType) && mResources.equals(aPerm.mResources);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mSubject, mAction, mType, mResources);
	}
}
