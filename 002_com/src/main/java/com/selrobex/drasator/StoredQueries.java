/*
 * Keeps the server's stored queries in insertion order, keyed by name, and rewrites the whole JSON
 * list after every add, remove or clear through an atomic replacement of the file. Every public
 * method is synchronized, so changes and saves are serialized on the instance. The static save is
 * also used by the stored functions.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.server.QueryExistsException;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>The stored queries of the server by name, saved as JSON in the system directory after each change.</p>
 */
public final class StoredQueries implements Iterable<StoredQuery> {
	/**
	 * Writes the fields without their "m" prefix, e.g. mName as "name".
	 */
	private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(theField -> Character.toLowerCase(theField.getName().charAt(1)) + theField.getName().substring(2))
	                                                  .setPrettyPrinting()
	                                                  .create();

	private final Path mFile;
	private final Map<String, StoredQuery> mQueries = new LinkedHashMap<>();

	public StoredQueries(final Path theSystemDir) {
		mFile = theSystemDir.resolve("stored-queries.json");
		if (Files.exists(mFile)) {
			try {
				final List<ImmutableStoredQuery> aQueries = GSON.fromJson(Files.readString(mFile), new TypeToken<List<ImmutableStoredQuery>>() {}.getType());
				// The file is a JSON list; if two entries share a name, the later one wins.
				aQueries.forEach(theQuery -> mQueries.put(theQuery.getName(), theQuery));
			}
			catch (IOException e) {
				throw new DrasatorException("Cannot read the stored queries from " + mFile, e);
			}
		}
	}

	@Override
	public synchronized Iterator<StoredQuery> iterator() {
		// A snapshot copy, so iterating outside the lock is unaffected by later changes.
		return ImmutableList.copyOf(mQueries.values()).iterator();
	}

	public synchronized StoredQuery get(final String theName) {
		final StoredQuery aQuery = mQueries.get(theName);
		if (aQuery == null) {
			throw new QueryNotFoundException("Stored query not found: " + theName);
		}
		return aQuery;
	}

	public synchronized void add(final StoredQuery theQuery) {
		// A taken name is rejected before any change, so the map and the file stay as they were.
		if (mQueries.containsKey(theQuery.getName())) {
			throw new QueryExistsException("A stored query with this name already exists: " + theQuery.getName());
		}
		mQueries.put(theQuery.getName(), theQuery);
		save();
	}

	public synchronized void remove(final String theName) {
		get(theName);
		// Reached only for existing names, since get throws when the name is unknown.
		mQueries.remove(theName);
		save();
	}

	public synchronized void clear() {
		mQueries.clear();
		save();
	}

	private void save() {
		// Writes the values as a list, the same form the constructor reads back.
		save(mFile, GSON.toJson(mQueries.values()));
	}

	/**
	 * Writes a temporary file first and moves it over the old one, so a crash never leaves half a file.
	 */
	static void save(final Path theFile, final String theText) {
		try {
			Files.createDirectories(theFile.getParent());
			// The temporary file sits next to the target, for example stored-queries.json.tmp, so
			// the move stays within one directory.
			final Path aTemp = Files.writeString(theFile.resolveSibling(theFile.getFileName() + ".tmp"), theText, StandardCharsets.UTF_8);
			// If the file system cannot move atomically, the move throws an IOException, which is
			// reported like a write failure.
			Files.move(aTemp, theFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e) {
			throw new DrasatorException("Cannot write " + theFile, e);
		}
	}
}
