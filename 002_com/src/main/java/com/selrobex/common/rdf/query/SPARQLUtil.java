package com.selrobex.common.rdf.query;

/** <p>SPARQL helpers.</p> */
public final class SPARQLUtil {
	private SPARQLUtil() {
	}

	/** <p>The kinds of queries, by the shape of their results.</p> */
	public enum QueryType {
		GRAPH, DESCRIBE, SELECT, PATH, ASK, UPDATE
	}
}
