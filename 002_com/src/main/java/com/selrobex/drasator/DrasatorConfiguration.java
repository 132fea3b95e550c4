package com.selrobex.drasator;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import com.google.common.base.Splitter;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;

/**
 * <p>The settings of a server, read from {@code drasator.properties} in its home directory.</p>
 */
public final class DrasatorConfiguration {
	/**
	 * The settings file in the home directory
	 */
	public static final String FILE_NAME = "drasator.properties";

	/**
	 * Where the server is installed; the web console's pages are read under it. Set with the system property
	 * {@code drasator.location}, else the working directory.
	 */
	public static final File LOCATION = new File(System.getProperty("drasator.location", "."));

	/**
	 * The default binds to the loopback address, so only local clients can connect unless
	 * server.host is set.
	 */
	public static final Option<String> HOST = Option.create("server.host", "127.0.0.1");

	public static final Option<Integer> PORT = Option.create("server.port", HTTPProtocolConsts.DEFAULT_PORT);

	/**
	 * The directory of server-side exports, relative to the home directory unless absolute
	 */
	public static final Option<String> EXPORT_DIR = Option.create("export.dir", "export");

	/**
	 * The directory of backups, relative to the home directory unless absolute
	 */
	public static final Option<String> BACKUP_DIR = Option.create("backup.dir", "backup");

	/**
	 * Only the keys listed here are turned into Booleans by convert. Any option left out of these
	 * lists is kept as a String, and reading it as another type would fail.
	 */
	private static final List<Option<Boolean>> BOOLEANS = Arrays.asList(ServerOptions.SECURITY_DISABLED, ServerOptions.SECURITY_DISABLE_PASSWORD,
	                                                                     ServerOptions.SSL_ENABLED, ServerOptions.SSL_REQUIRED, ServerOptions.SSL_CERT_REQUIRED,
	                                                                     ServerOptions.CORS_ENABLED, ServerOptions.KRB5_DEBUG_MODE,
	                                                                     com.drasator.http.server.ServerOptions.HTTP2);

	/**
	 * Integer.valueOf throws NumberFormatException for a value such as "80a" or an empty one, so
	 * load fails on such a file.
	 */
	private static final List<Option<Integer>> INTEGERS = Arrays.asList(PORT, ServerOptions.USER_THREAD_POOL_SIZE, ServerOptions.ADMIN_THREAD_POOL_SIZE,
	                                                                     com.drasator.http.server.ServerOptions.SSL_PORT,
	                                                                     com.drasator.http.server.ServerOptions.MAX_REQUEST_PARAMETERS);

	/**
	 * Passwords are kept as char arrays, not Strings.
	 */
	private static final List<Option<char[]>> PASSWORDS = Arrays.asList(ServerOptions.KEY_STORE_PASSWD, ServerOptions.TRUST_STORE_PASSWD);

	private final Options mOptions;

	private DrasatorConfiguration(final Options theOptions) {
		mOptions = theOptions;
	}

	/**
	 * Reads the settings file of the home directory; a missing file gives the defaults.
	 */
	public static DrasatorConfiguration load(final File theHome) throws IOException {
		final Properties aProps = new Properties();
		final File aFile = new File(theHome, FILE_NAME);
		if (aFile.exists()) {
			try (Reader aReader = Files.newBufferedReader(aFile.toPath(), StandardCharsets.UTF_8)) {
				aProps.load(aReader);
			}
		}
		return create(aProps);
	}

	/**
	 * Every property becomes an option, unknown keys included. Values are trimmed because
	 * Properties.load keeps trailing blanks, and "8080 " would fail Integer.valueOf.
	 */
	public static DrasatorConfiguration create(final Properties theProperties) {
		final Options aOptions = Options.create();
		for (String aKey : theProperties.stringPropertyNames()) {
			final String aValue = theProperties.getProperty(aKey).trim();
			aOptions.set(Option.create(aKey), convert(aKey, aValue));
		}
		return new DrasatorConfiguration(aOptions);
	}

	private static Object convert(final String theKey, final String theValue) {
		// A key matches when an Option created from it equals a listed option.
		final Function<List<? extends Option<?>>, Boolean> aIsIn = theList -> theList.contains(Option.create(theKey));
		if (aIsIn.apply(BOOLEANS)) {
			return Boolean.valueOf(theValue);
		}
		if (aIsIn.apply(INTEGERS)) {
			return Integer.valueOf(theValue);
		}
		if (aIsIn.apply(PASSWORDS)) {
			return theValue.toCharArray();
		}
		if (ServerOptions.CORS_ALLOWED_ORIGINS.getName().equals(theKey)) {
			// For example, "x, ,y" gives [x, y]: blanks are trimmed and empty entries dropped.
			return Splitter.on(',').omitEmptyStrings().trimResults().splitToList(theValue);
		}
		if (com.drasator.http.server.ServerOptions.WEB_ROOT.getName().equals(theKey)) {
			return new File(theValue).toPath();
		}
		return theValue;
	}

	public <V> V get(final Option<V> theOption) {
		return mOptions.get(theOption);
	}

	/**
	 * Every setting of the file, as options
	 */
	public Options getOptions() {
		return mOptions.copy();
	}

	/**
	 * The named directory, resolved against the home directory unless it is absolute
	 */
	public static File getDirectory(final File theHome, final String theDir) {
		// With home /h, "backup" gives /h/backup, while "/b" stays /b.
		final File aDir = new File(theDir);
		return aDir.isAbsolute() ? aDir : new File(theHome, theDir);
	}
}
