/*
 * Validates and freezes a stored query: the builder collects values, and the private constructor
 * checks the name and text, fills defaults and copies everything into final fields. Setter calls
 * on the builder after build do not change a query already made.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.security.ShiroUtils;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * <p>Immutable {@link StoredQuery}, made with {@link #builder()}.</p>
 */
public final class ImmutableStoredQuery implements StoredQuery {
	private final String mName;
	private final String mQuery;
	private final String mCreator;
	private final String mDatabase;
	private final boolean mShared;

	private ImmutableStoredQuery(final Builder theBuilder) {
		// The name rule lives in StoredQuery.isValidName; on failure checkArgument throws
		// IllegalArgumentException with the name put in place of %s.
		checkArgument(StoredQuery.isValidName(theBuilder.mName), "Invalid stored query name: %s", theBuilder.mName);
		// A null, empty or whitespace-only text such as "  " fails, since isBlank is true for it.
		checkArgument(theBuilder.mQuery != null && !theBuilder.mQuery.isBlank(), "The stored query text is required");
		mName = theBuilder.mName;
		mQuery = theBuilder.mQuery;
		// The current user is read once, here at build time on the building thread.
		mCreator = theBuilder.mCreator != null ? theBuilder.mCreator : ShiroUtils.currentUser();
		// Only null gets the "*" default; an empty string is kept as given.
		mDatabase = theBuilder.mDatabase != null ? theBuilder.mDatabase : "*";
		mShared = theBuilder.mShared;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getCreator() {
		return mCreator;
	}

	@Override
	public String getDatabase() {
		return mDatabase;
	}

	@Override
	public String getQuery() {
		return mQuery;
	}

	@Override
	public boolean isShared() {
		return mShared;
	}

	/**
	 * <p>Name and query are required; the creator defaults to the current user, the database to "*" and shared to false.</p>
	 */
	public static final class Builder {
		private String mName;
		private String mQuery;
		private String mCreator;
		private String mDatabase;
		private boolean mShared;

		public Builder name(final String theName) {
			mName = theName;
			return this;
		}

		public Builder query(final String theQuery) {
			mQuery = theQuery;
			return this;
		}

		public Builder creator(final String theCreator) {
			mCreator = theCreator;
			return this;
		}

		public Builder database(final String theDatabase) {
			mDatabase = theDatabase;
			return this;
		}

		public Builder shared(final boolean theShared) {
			mShared = theShared;
			return this;
		}

		/**
		 * Throws IllegalArgumentException (400) for a missing or invalid name or a missing query.
		 */
		public ImmutableStoredQuery build() {
			return new ImmutableStoredQuery(this);
		}
	}
}
