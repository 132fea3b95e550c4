/*
 * Small factories that turn bare names into swagger model objects that point at reusable
 * components: one for an example reference, one for a schema reference, and bundles covering six
 * RDF media types. Each call builds new objects, so a caller can add media types to the result
 * without affecting any other caller's Content.
 */
package com.drasator.http.docs.swagger;

import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;

public class SwaggerUtils {

	/**
	 * The same string serves as the example's key and as its $ref target. Swagger expands a bare
	 * name such as "ICV_VIOLATIONS" to "#/components/examples/ICV_VIOLATIONS".
	 */
	public static MediaType mediaTypeWithExample(final String theExample) {
		return new MediaType().addExamples(theExample, new Example().$ref(theExample));
	}

	/**
	 * A bare name such as "PERMISSION" is expanded by the swagger Schema model to
	 * "#/components/schemas/PERMISSION".
	 */
	public static MediaType mediaTypeWithSchema(final String theSchema) {
		return new MediaType().schema(new Schema().$ref(theSchema));
	}

	/**
	 * Differs from rdfExampleWithJsonExample only in JSON-LD, which here gets a schema reference
	 * instead of an example reference.
	 */
	public static Content rdfExampleWithJsonSchema(final String theTurtle, final String theTrig, final String theRdfXml,
			final String theNTriples, final String theNQuads, final String theJsonSchema) {
		return new Content()
			.addMediaType("text/turtle", mediaTypeWithExample(theTurtle))
			.addMediaType("application/trig", mediaTypeWithExample(theTrig))
			.addMediaType("application/rdf+xml", mediaTypeWithExample(theRdfXml))
			.addMediaType("application/n-triples", mediaTypeWithExample(theNTriples))
			.addMediaType("application/n-quads", mediaTypeWithExample(theNQuads))
			.addMediaType("application/ld+json", mediaTypeWithSchema(theJsonSchema));
	}

	public static Content rdfExampleWithJsonExample(final String theTurtle, final String theTrig, final String theRdfXml,
			final String theNTriples, final String theNQuads, final String theJsonExample) {
		return new Content()
			.addMediaType("text/turtle", mediaTypeWithExample(theTurtle))
			.addMediaType("application/trig", mediaTypeWithExample(theTrig))
			.addMediaType("application/rdf+xml", mediaTypeWithExample(theRdfXml))
			.addMediaType("application/n-triples", mediaTypeWithExample(theNTriples))
			.addMediaType("application/n-quads", mediaTypeWithExample(theNQuads))
			.addMediaType("application/ld+json", mediaTypeWithExample(theJsonExample));
	}


	/**
	 * JSON-LD is still listed as a media type, but with an empty MediaType that carries no schema
	 * or example.
	 */
	public static Content rdfExampleWithNoJsonExample(final String theTurtle, final String theTrig, final String theRdfXml,
			final String theNTriples, final String theNQuads) {
		return new Content()
			.addMediaType("text/turtle", mediaTypeWithExample(theTurtle))
			.addMediaType("application/trig", mediaTypeWithExample(theTrig))
			.addMediaType("application/rdf+xml", mediaTypeWithExample(theRdfXml))
			.addMediaType("application/n-triples", mediaTypeWithExample(theNTriples))
			.addMediaType("application/n-quads", mediaTypeWithExample(theNQuads))
			.addMediaType("application/ld+json", new MediaType());
	}

}
