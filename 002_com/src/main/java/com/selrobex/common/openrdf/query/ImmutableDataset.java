/*
 * Holds a SPARQL dataset, made of default, named and remove graph sets plus an optional insert
 * graph, that is fixed once built. The Builder copies each set it is given into an ImmutableSet,
 * and the private constructor takes those. Neither the getters nor the caller's original sets can
 * then change the dataset.
 */
package com.selrobex.common.openrdf.query;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

import org.openrdf.model.IRI;
import org.openrdf.query.Dataset;

/** <p>A dataset that does not change.</p> */
public final class ImmutableDataset implements Dataset {
	private final ImmutableSet<IRI> mDefaultGraphs;

	private final ImmutableSet<IRI> mNamedGraphs;

	private final IRI mInsertGraph;

	private final ImmutableSet<IRI> mRemoveGraphs;

	/**
	 * Takes the builder's sets without copying them again, since they are already immutable. One
	 * builder can build several datasets that share them.
	 */
	private ImmutableDataset(final Builder theBuilder) {
		mDefaultGraphs = theBuilder.mDefaultGraphs;
		mNamedGraphs = theBuilder.mNamedGraphs;
		mInsertGraph = theBuilder.mInsertGraph;
		mRemoveGraphs = theBuilder.mRemoveGraphs;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Set<IRI> getDefaultRemoveGraphs() {
		return mRemoveGraphs;
	}

	@Override
	public IRI getDefaultInsertGraph() {
		return mInsertGraph;
	}

	@Override
	public Set<IRI> getDefaultGraphs() {
		return mDefaultGraphs;
	}

	@Override
	public Set<IRI> getNamedGraphs() {
		return mNamedGraphs;
	}

	/** <p>Builds an {@link ImmutableDataset}; every graph set is empty unless given.</p> */
	public static final class Builder {
		/**
		 * The sets start empty rather than null, so the set getters never return null. Only the
		 * insert graph may stay null.
		 */
		private ImmutableSet<IRI> mDefaultGraphs = ImmutableSet.of();

		private ImmutableSet<IRI> mNamedGraphs = ImmutableSet.of();

		private IRI mInsertGraph;

		private ImmutableSet<IRI> mRemoveGraphs = ImmutableSet.of();

		private Builder() {
		}

		public Builder defaultGraphs(final Set<IRI> theGraphs) {
			// ImmutableSet.copyOf throws NullPointerException on a null set or a null element, and
			// it drops duplicates.
			mDefaultGraphs = ImmutableSet.copyOf(theGraphs);
			return this;
		}

		public Builder namedGraphs(final Set<IRI> theGraphs) {
			mNamedGraphs = ImmutableSet.copyOf(theGraphs);
			return this;
		}

		/** The graph that updates insert into, null for none. */
		public Builder insertGraph(final IRI theGraph) {
			mInsertGraph = theGraph;
			return this;
		}

		public Builder removeGraphs(final Set<IRI> theGraphs) {
			mRemoveGraphs = ImmutableSet.copyOf(theGraphs);
			return this;
		}

		public ImmutableDataset build() {
			return new ImmutableDataset(this);
		}
	}
}
