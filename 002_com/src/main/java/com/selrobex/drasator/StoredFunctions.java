package com.selrobex.drasator;

import com.selrobex.drasator.server.FunctionExistsException;
import com.selrobex.drasator.server.FunctionNotFoundException;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>The stored functions of the server by name, saved as JSON in the system directory after each change. A text
 * defines them in a SPARQL-like form: any number of {@code prefix p: <iri>} and
 * {@code function name(?arg, ...) { expression }} declarations. The definition kept for each function is its own
 * declaration preceded by the prefixes declared before it, so the definitions can be loaded again.</p>
 */
public final class StoredFunctions implements Iterable<StoredFunction> {
	/**
	 * Group 1 and 2 are a prefix name and its IRI, group 3 starts a function declaration and group
	 * 4 is its name. The match ends just after the body's opening brace.
	 */
	private static final Pattern DECLARATION = Pattern.compile("\\s*(?:(?i:prefix)\\s+([\\w.-]*:)\\s*(<[^<>\\s]*>)"
	                                                           + "|((?i:function)\\s+((?:[\\w.-]*:)?[\\w.-]+)\\s*\\(\\s*(?:\\?\\w+\\s*(?:,\\s*\\?\\w+\\s*)*)?\\)\\s*\\{))");

	private final Path mFile;
	private final Map<String, String> mFunctions = new LinkedHashMap<>();

	public StoredFunctions(final Path theSystemDir) {
		mFile = theSystemDir.resolve("stored-functions.json");
		if (Files.exists(mFile)) {
			try {
				mFunctions.putAll(new Gson().<Map<String, String>>fromJson(Files.readString(mFile), new TypeToken<Map<String, String>>() {}.getType()));
			}
			catch (IOException e) {
				throw new DrasatorException("Cannot read the stored functions from " + mFile, e);
			}
		}
	}

	@Override
	public synchronized Iterator<StoredFunction> iterator() {
		// The definitions are copied under the lock, so later changes don't affect an iteration.
		return mFunctions.values().stream()
		                 .map(StoredFunction::new)
		                 .collect(ImmutableList.toImmutableList())
		                 .iterator();
	}

	public synchronized StoredFunction get(final String theName) {
		final String aDefinition = mFunctions.get(theName);
		if (aDefinition == null) {
			throw new FunctionNotFoundException("Stored function not found: " + theName);
		}
		return new StoredFunction(aDefinition);
	}

	/**
	 * Stores every function the text defines, or none of them if the text is invalid (400) or one of the names is
	 * taken (409).
	 */
	public synchronized void load(final String theText) {
		final Map<String, String> aFunctions = parse(theText);
		// Every name is checked before any is stored, so a clash stores none of the functions.
		aFunctions.keySet().stream().filter(mFunctions::containsKey).findFirst().ifPresent(theName -> {
			throw new FunctionExistsException("A stored function with this name already exists: " + theName);
		});
		mFunctions.putAll(aFunctions);
		save();
	}

	public synchronized void remove(final String theName) {
		get(theName);
		mFunctions.remove(theName);
		save();
	}

	public synchronized void clear() {
		mFunctions.clear();
		save();
	}

	private void save() {
		StoredQueries.save(mFile, new Gson().toJson(mFunctions));
	}

	private static Map<String, String> parse(final String theText) {
		final Map<String, String> aFunctions = new LinkedHashMap<>();
		final StringBuilder aPrefixes = new StringBuilder();
		final Matcher aMatcher = DECLARATION.matcher(theText);
		int aPos = 0;
		// Declarations are read one after another until only whitespace is left.
		while (!theText.substring(aPos).isBlank()) {
			if (!aMatcher.region(aPos, theText.length()).lookingAt()) {
				throw new IllegalArgumentException("Expected a prefix or function declaration at: " + theText.substring(aPos).strip());
			}
			if (aMatcher.group(1) != null) {
				// A function gets only the prefixes declared before it. For "prefix a: <x>
				// function a:f(?v) {…} prefix b: <y> function g(?v) {…}", a:f keeps only a: and g
				// keeps both.
				aPrefixes.append("prefix ").append(aMatcher.group(1)).append(' ').append(aMatcher.group(2)).append('\n');
				aPos = aMatcher.end();
			}
			else {
				// aMatcher.end() is the index just after the opening brace.
				final int aEnd = closingBrace(theText, aMatcher.end());
				if (theText.substring(aMatcher.end(), aEnd).isBlank()) {
					throw new IllegalArgumentException("The function " + aMatcher.group(4) + " has an empty body");
				}
				// The definition runs from the function keyword to its closing brace inclusive; a
				// name declared twice in one text is rejected.
				if (aFunctions.put(aMatcher.group(4), aPrefixes + theText.substring(aMatcher.start(3), aEnd + 1)) != null) {
					throw new FunctionExistsException("The function " + aMatcher.group(4) + " is defined twice");
				}
				aPos = aEnd + 1;
			}
		}
		if (aFunctions.isEmpty()) {
			throw new IllegalArgumentException("The text defines no function");
		}
		return aFunctions;
	}

	/**
	 * The index of the brace that closes the one just before theStart, skipping quoted strings.
	 */
	private static int closingBrace(final String theText, final int theStart) {
		// The depth starts at 1 for the opening brace the pattern already matched.
		int aDepth = 1;
		for (int i = theStart; i < theText.length(); i++) {
			final char aChar = theText.charAt(i);
			// Braces inside quoted strings don't count, and a backslash skips the next character.
			// An unclosed quote runs to the end and ends in the unbalanced-braces error.
			if (aChar == '"' || aChar == '\'') {
				for (i++; i < theText.length() && theText.charAt(i) != aChar; i++) {
					if (theText.charAt(i) == '\\') {
						i++;
					}
				}
			}
			else if (aChar == '{') {
				aDepth++;
			}
			else if (aChar == '}' && --aDepth == 0) {
				return i;
			}
		}
		throw new IllegalArgumentException("Unbalanced braces in the function definition");
	}
}
