package com.selrobex.common.net;

import java.util.Locale;

import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;

import com.google.common.collect.ImmutableSet;

/** <p>RDF media types.</p> */
public final class RDFMediaTypes {
	private static final ImmutableSet<String> TURTLE = ImmutableSet.of("text/turtle", "application/x-turtle", "application/turtle");

	private RDFMediaTypes() {
	}

	/** Whether the type, parameters aside, is one of Turtle's. */
	public static boolean isTurtle(@Nullable final MediaType theType) {
		// Parameters such as charset are ignored and case is folded with Locale.ROOT, so
		// "TEXT/Turtle;charset=utf-8" matches.
		return theType != null && TURTLE.contains((theType.getType() + '/' + theType.getSubtype()).toLowerCase(Locale.ROOT));
	}
}
