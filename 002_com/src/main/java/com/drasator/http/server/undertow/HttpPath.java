/*
 * Builds URL path templates by appending segments; ROOT.segment("db").var("id").path() gives
 * "/db/{id}", and ROOT alone gives "/".
 */
package com.drasator.http.server.undertow;

public final class HttpPath {

	public static final HttpPath ROOT = new HttpPath("");

	private final String mBase;

	public HttpPath(String theBase) {
		mBase = theBase;
	}

	public HttpPath segment(String theSegment) {
		return new HttpPath(mBase + "/" + theSegment);
	}

	public HttpPath var(String theVar) {
		return new HttpPath(mBase + "/{" + theVar + "}");
	}

	public String path() {
		return "".equals(mBase) ? "/" : mBase;
	}
}
