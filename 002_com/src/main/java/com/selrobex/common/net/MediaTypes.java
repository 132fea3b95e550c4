package com.selrobex.common.net;

import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;

/** <p>Media type helpers.</p> */
public final class MediaTypes {
	private MediaTypes() {
	}

	/** The media type of the text, or null when it is not one. */
	@Nullable
	public static MediaType parseMime(final String theMime) {
		try {
			// Needs a slash after the first character: "text" and "/x" both give null.
			return theMime.indexOf('/') > 0 ? MediaType.valueOf(theMime.trim()) : null;
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}
}
