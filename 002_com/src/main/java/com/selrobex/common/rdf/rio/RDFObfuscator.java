package com.selrobex.common.rdf.rio;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import com.google.common.collect.ImmutableSet;
import com.google.common.hash.Hashing;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleNamespace;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Replaces IRIs and literals by stable digests (SHA-256 of their text), so data can be shared without its content. IRIs in the kept
 * namespaces stay as they are: by default rdf, rdfs, owl and xsd; a configuration file, in properties syntax {@code prefix = namespace},
 * lists them instead. Blank nodes are kept.</p>
 */
public final class RDFObfuscator {
	private static final ValueFactory FACTORY = SimpleValueFactory.getInstance();

	/**
	 * Digests become IRIs in this namespace: urn:obf: followed by 64 hex digits.
	 */
	private static final Namespace OBFUSCATED = new SimpleNamespace("obf", "urn:obf:");

	private final ImmutableSet<Namespace> mKept;

	public RDFObfuscator(final String theConfigPath) throws IOException {
		if (theConfigPath == null) {
			mKept = ImmutableSet.of(RDF.NS, RDFS.NS, OWL.NS, XMLSchema.NS);
		}
		else {
			final Properties aProperties = new Properties();
			try (Reader aReader = Files.newBufferedReader(Paths.get(theConfigPath), StandardCharsets.UTF_8)) {
				aProperties.load(aReader);
			}
			// The file replaces the default set; rdf, rdfs, owl and xsd are kept only if listed.
			// Values are trimmed.
			mKept = aProperties.stringPropertyNames().stream()
			                   .map(thePrefix -> (Namespace) new SimpleNamespace(thePrefix, aProperties.getProperty(thePrefix).trim()))
			                   .collect(ImmutableSet.toImmutableSet());
		}
	}

	/** The namespaces of the obfuscated data: the kept ones and the one of the digests. */
	public Iterable<Namespace> namespaces() {
		return ImmutableSet.<Namespace>builder().addAll(mKept).add(OBFUSCATED).build();
	}

	/** Whether the namespace appears in the obfuscated data. */
	boolean isKept(final String theNamespace) {
		// The digest namespace counts as kept, so its prefix gets past the filter in RDFWriters.
		return OBFUSCATED.getName().equals(theNamespace) || mKept.stream().anyMatch(theNs -> theNs.getName().equals(theNamespace));
	}

	Statement obfuscate(final Statement theStatement) {
		// A null context stays null, as only IRIs and literals are replaced.
		return FACTORY.createStatement(obfuscate(theStatement.getSubject()), obfuscate(theStatement.getPredicate()),
		                               obfuscate(theStatement.getObject()), obfuscate(theStatement.getContext()));
	}

	@SuppressWarnings("unchecked")
	private <V extends Value> V obfuscate(final V theValue) {
		if (theValue instanceof IRI) {
			final String aIRI = theValue.stringValue();
			// A prefix test: an IRI is kept when it starts with the name of any kept namespace.
			return mKept.stream().anyMatch(theNs -> aIRI.startsWith(theNs.getName())) ? theValue : (V) FACTORY.createIRI(OBFUSCATED.getName(), digest(aIRI));
		}
		else if (theValue instanceof Literal) {
			final Literal aLiteral = (Literal) theValue;
			// The same label always gives the same digest, so equal values stay equal; the
			// language tag is kept.
			return (V) aLiteral.getLanguage().map(theLang -> FACTORY.createLiteral(digest(aLiteral.getLabel()), theLang))
			                   .orElseGet(() -> FACTORY.createLiteral(digest(aLiteral.getLabel())));
		}
		return theValue;
	}

	private static String digest(final String theText) {
		// Lowercase hex of the SHA-256 of the UTF-8 bytes, 64 characters.
		return Hashing.sha256().hashString(theText, StandardCharsets.UTF_8).toString();
	}
}
