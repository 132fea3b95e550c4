/*
 * Wraps a Metadata so it can travel as JSON, with equality, hashing and text form all delegated to
 * the wrapped Metadata.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Objects;

/**
 * <p>Wrapper for a Metadata object.</p>
 */
@Deprecated
public final class MetadataOptions extends JsonOptionsObject {
	private Metadata mMetaContainer;

	public MetadataOptions(final Metadata theMetadata) {
		mMetaContainer = theMetadata;
	}

	public Metadata getMetadata() {
		return mMetaContainer;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof MetadataOptions) {
			// Any other MetadataOptions is compared by calling equals on this wrapper's Metadata,
			// so that Metadata must be non-null here.
			return mMetaContainer.equals(((MetadataOptions) theObj).getMetadata());
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mMetaContainer);
	}

	@Override
	public String toString() {
		return this.mMetaContainer.toString();
	}
}
