package com.selrobex.drasator.db;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * <p>The options of a database.</p>
 */
public final class DatabaseOptions {
	/**
	 * How long taking a database offline waits for its open transactions, in milliseconds, before it rolls them back
	 */
	public static final long DEFAULT_OFFLINE_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

	/**
	 * No default, so a database whose name was never set reads null here; the text form is the
	 * name unchanged.
	 */
	public static final MetaProperty<String> NAME = MetaProperty.create("database.name", null, Function.identity(), Function.identity());

	/**
	 * When the database was created; written as an ISO-8601 instant, read as one or as milliseconds
	 */
	public static final MetaProperty<DateTime> CREATION_TIME = MetaProperty.create("database.creation.time", null, theText ->
			new DateTime(theText.matches("\\d+") ? Long.parseLong(theText) : Instant.parse(theText).toEpochMilli()), DateTime::toString);

	/**
	 * Whether the database accepts connections
	 */
	public static final MetaProperty<Boolean> ONLINE = MetaProperty.create("database.online", true, Boolean::valueOf, String::valueOf);

	private DatabaseOptions() {
	}

	/**
	 * Copies the options of the database to the parser options, each as an option of the same name.
	 */
	@SuppressWarnings("unchecked")
	public static void copyParserOptions(final Metadata theMetadata, final Options theOptions) {
		// Only properties that were set are copied, because Metadata iterates just those; each
		// value goes over typed, not in its text form.
		theMetadata.forEach(theProperty -> theOptions.set(Option.create(theProperty.getName()), theMetadata.get(theProperty)));
	}
}
