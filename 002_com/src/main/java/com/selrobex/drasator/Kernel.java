package com.selrobex.drasator;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityStore;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.InvalidDatabaseNameException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.ShutdownException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.shiro.realm.Realm;
import org.openrdf.model.Resource;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.util.RDFInserter;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The kernel of the server: its databases under {@code <home>/data/<db>}, their transactions and running queries,
 * and the users, roles, permissions, stored queries and stored functions saved under {@code <home>/system}. Each
 * operation checks the permissions of the current user.</p>
 */
public final class Kernel {
	private static final Logger LOGGER = LoggerFactory.getLogger(Kernel.class);

	/**
	 * The transaction id of a connection that takes part in no transaction of the kernel
	 */
	public static final UUID NO_TX = new UUID(0, 0);

	/**
	 * The admin transaction state of the current request
	 */
	public static final ThreadLocal<Optional<String>> ADMIN_OPTIONS = ThreadLocal.withInitial(Optional::empty);

	/**
	 * "db1" and "a-b_c" match, while "1db", "my.db" and "a/b" do not. A valid name therefore has
	 * no '/' or '.' and stays a single directory under data.
	 */
	private static final Pattern DATABASE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_-]*");

	private final File mHome;
	private final DrasatorConfiguration mConfiguration;
	private final SecurityStore mSecurityStore;
	private final StoredQueries mStoredQueries;
	private final StoredFunctions mStoredFunctions;
	private final MetricRegistry mMetrics = new MetricRegistry();
	private final QueryManager mQueryManager = new QueryManager();
	/**
	 * Sorted, so list() returns names in order. ConcurrentSkipListMap throws NullPointerException
	 * for a null key, so database(null) throws that rather than UnknownDatabaseException.
	 */
	private final Map<String, Database> mDatabases = new ConcurrentSkipListMap<>();
	final Map<UUID, Tx> mTxs = new ConcurrentHashMap<>();
	/**
	 * Volatile because checkRunning reads it without a lock.
	 */
	private volatile boolean isShutdown;

	public Kernel(final File theHome, final DrasatorConfiguration theConfiguration) {
		mHome = theHome;
		mConfiguration = theConfiguration;
		final Path aSystemDir = new File(theHome, "system").toPath();
		mSecurityStore = new SecurityStore(aSystemDir, theConfiguration.get(ServerOptions.SECURITY_DISABLED));
		mStoredQueries = new StoredQueries(aSystemDir);
		mStoredFunctions = new StoredFunctions(aSystemDir);
		// Only subdirectories that hold an options file are loaded. listFiles returns null when
		// data is missing, which gives no databases. The map key is the name in the options, not
		// the directory name.
		final File[] aDirs = dataDir().listFiles(theDir -> new File(theDir, Database.OPTIONS_FILE).isFile());
		for (File aDir : aDirs == null ? new File[0] : aDirs) {
			final Metadata aMetadata = Database.readOptions(new File(aDir, Database.OPTIONS_FILE));
			mDatabases.put(aMetadata.get(DatabaseOptions.NAME), new Database(aDir, aMetadata, mMetrics));
		}
	}

	public Realm getRealm() {
		return mSecurityStore.getRealm();
	}

	public UserManager getUserManager() {
		return mSecurityStore.getUserManager();
	}

	public RoleManager getRoleManager() {
		return mSecurityStore.getRoleManager();
	}

	public PermissionManager getPermissionManager() {
		return mSecurityStore.getPermissionManager();
	}

	public StoredQueries getStoredQueries() {
		return mStoredQueries;
	}

	public StoredFunctions getStoredFunctions() {
		return mStoredFunctions;
	}

	public QueryManager getQueryManager() {
		return mQueryManager;
	}

	/**
	 * The metrics of the kernel; those of a database are named {@code databases.<db>.<metric>}
	 */
	public MetricRegistry metrics() {
		return mMetrics;
	}

	public File getHome() {
		return mHome;
	}

	public DrasatorConfiguration getConfiguration() {
		return mConfiguration;
	}

	/**
	 * The kernel keeps no memory of its own for queries, so there is none
	 */
	public MemoryContext getMemoryContext() {
		return null;
	}

	/**
	 * Told the options of the server when it starts; the kernel needs none of them
	 */
	public void setServerOptions(final Options theOptions) {
	}

	public boolean isHealthy() {
		return !isShutdown;
	}

	/**
	 * Rolls back the open transactions and closes every database
	 */
	public synchronized void shutdown() {
		// The second call does nothing. The flag is set first, so calls on other threads get
		// ShutdownException while transactions are rolled back.
		if (!isShutdown) {
			isShutdown = true;
			endTransactions(null);
			mDatabases.values().forEach(Database::shutDown);
		}
	}

	/**
	 * The databases the current user may read
	 */
	public Collection<String> list() {
		// Only names the current user may READ are listed, in sorted order.
		return mDatabases.keySet().stream().filter(theDb -> permitted(ActionType.READ, CoreResourceType.DB, theDb)).collect(Collectors.toList());
	}

	/**
	 * Creates the database named by the option {@link DatabaseOptions#NAME} and loads the files into it, each into its
	 * graph (null: the graphs of the file, or the default graph); the name of a file tells its format, with
	 * {@code .gz} for gzip. The files are read where they are, whether or not the client copied them to the server.
	 */
	public String createDatabase(final Metadata theMetadata, final boolean theCopyToServer, final Function<Path, Resource> theContexts,
	                             final Path... theFiles) {
		// A one-element array, because the lambda cannot assign a local variable.
		final long[] aCount = new long[1];
		final String aName = create(theMetadata, theConn -> {
			for (Path aFile : theFiles) {
				load(theConn, aFile, theContexts.apply(aFile));
			}
			// Counted inside the load transaction, before commit.
			aCount[0] = theConn.size();
		});
		return theFiles.length == 0 ? String.format("Successfully created database '%s'.", aName)
		                            : String.format("Successfully created database '%s' with %,d statements.", aName, aCount[0]);
	}

	private static void load(final RepositoryConnection theConn, final Path theFile, final Resource theContext) throws IOException {
		final String aName = theFile.getFileName().toString();
		final boolean isGzip = aName.endsWith(".gz");
		// "data.ttl.gz" takes its format from "data.ttl". An unknown extension throws before the
		// file is opened.
		final RDFFormat aFormat = Rio.getParserFormatForFileName(isGzip ? aName.substring(0, aName.length() - 3) : aName)
		                             .orElseThrow(() -> new IllegalArgumentException("Unknown RDF format of the file " + aName));
		try (InputStream aIn = isGzip ? new GZIPInputStream(Files.newInputStream(theFile)) : Files.newInputStream(theFile)) {
			if (theContext == null) {
				// Relative IRIs in the file resolve against the file's own URI.
				theConn.add(aIn, theFile.toUri().toString(), aFormat);
			}
			else {
				theConn.add(aIn, theFile.toUri().toString(), aFormat, theContext);
			}
		}
	}

	/**
	 * Creates a database with the options and fills it in one transaction; a failure removes it again
	 */
	private String create(final Metadata theMetadata, final Loader theLoader) {
		final String aName = theMetadata.get(DatabaseOptions.NAME);
		if (aName == null || !DATABASE_NAME.matcher(aName).matches()) {
			throw new InvalidDatabaseNameException("Invalid database name '" + aName + "': it must start with a letter, followed by letters, digits, '_' or '-'");
		}
		ShiroUtils.check(ActionType.CREATE, CoreResourceType.DB, aName);
		// Works on a new Metadata. The creation time is stamped only when the caller gave none.
		final Metadata aMetadata = Metadata.create().setAll(theMetadata);
		if (aMetadata.get(DatabaseOptions.CREATION_TIME) == null) {
			aMetadata.set(DatabaseOptions.CREATION_TIME, new DateTime(System.currentTimeMillis()));
		}
		// Holding this lock makes the existence check, creation and put one step against drop and
		// other creates, so two creates of one name cannot both proceed.
		synchronized (mDatabases) {
			checkRunning();
			if (mDatabases.containsKey(aName)) {
				throw new DatabaseExistsException("Database '" + aName + "' already exists.");
			}
			final File aDir = new File(dataDir(), aName);
			Database aDb = null;
			try {
				// Clears any directory left under that name by a database not in the map.
				FileUtils.deleteDirectory(aDir);
				Files.createDirectories(aDir.toPath());
				aDb = new Database(aDir, aMetadata, mMetrics);
				// The loader runs in one transaction, and commit happens only if every file
				// loaded.
				try (RepositoryConnection aConn = aDb.mRepository.getConnection()) {
					aConn.begin();
					theLoader.load(aConn);
					aConn.commit();
				}
			}
			catch (IOException | RuntimeException e) {
				// remove closes the database and deletes its directory and its metrics.
				if (aDb != null) {
					remove(aDb);
				}
				if (e instanceof IOException) {
					throw new DatabaseException("Cannot create the database " + aName, e);
				}
				// RuntimeExceptions pass through unchanged, and IOExceptions are wrapped in
				// DatabaseException.
				throw (RuntimeException) e;
			}
			// Added only after commit, so no reader sees a half-loaded database.
			mDatabases.put(aName, aDb);
		}
		return aName;
	}

	public void drop(final String theDb) {
		synchronized (mDatabases) {
			// An unknown name fails with UnknownDatabaseException before the DELETE check.
			// Transactions are rolled back before the database is closed.
			final Database aDb = database(theDb);
			ShiroUtils.check(ActionType.DELETE, CoreResourceType.DB, theDb);
			endTransactions(theDb);
			mDatabases.remove(theDb);
			remove(aDb);
		}
	}

	/**
	 * Closes the database, deletes its directory and its metrics
	 */
	private void remove(final Database theDb) {
		// The trailing dot matters: for "foo" the prefix is "databases.foo.", so the metrics of
		// "foo2" are kept.
		mMetrics.removeMatching((theName, theMetric) -> theName.startsWith(MetricRegistry.name("databases", theDb.mName) + "."));
		try {
			theDb.shutDown();
			FileUtils.deleteDirectory(theDb.mDir);
		}
		catch (IOException | RuntimeException e) {
			// Only logged. The database is already out of the map or was never put in.
			LOGGER.warn("Cannot delete the directory of the database {}", theDb.mName, e);
		}
	}

	public Metadata getOptions(final String theDb, final Set<MetaProperty<?>> theProperties) {
		final Database aDb = database(theDb);
		ShiroUtils.check(ActionType.READ, CoreResourceType.METADATA, theDb);
		final Metadata aAll = aDb.getMetadata();
		final Metadata aResult = Metadata.create();
		// Properties without a value are left out of the result.
		theProperties.forEach(theProperty -> copy(theProperty, aAll, aResult));
		return aResult;
	}

	private static <T> void copy(final MetaProperty<T> theProperty, final Metadata theFrom, final Metadata theTo) {
		final T aValue = theFrom.get(theProperty);
		if (aValue != null) {
			theTo.set(theProperty, aValue);
		}
	}

	/**
	 * The options set for the database; for anyone who may read or write it
	 */
	public Metadata getAllOptions(final String theDb) {
		final Database aDb = database(theDb);
		// WRITE on the database is enough. Without it, READ is required, and check throws if that
		// is missing too.
		if (!permitted(ActionType.WRITE, CoreResourceType.DB, theDb)) {
			ShiroUtils.check(ActionType.READ, CoreResourceType.DB, theDb);
		}
		return aDb.getMetadata();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setOption(final String theDb, final MetaProperty<?> theProperty, final Object theValue) {
		final Database aDb = database(theDb);
		ShiroUtils.check(ActionType.WRITE, CoreResourceType.METADATA, theDb);
		// NAME may only be set to the current name.
		if (DatabaseOptions.NAME.equals(theProperty) && !theDb.equals(theValue)) {
			throw new IllegalArgumentException("The name of a database cannot be changed");
		}
		aDb.set((MetaProperty) theProperty, theValue);
	}

	/**
	 * Takes the database offline: it refuses new connections; its open transactions have the timeout to end before
	 * they are rolled back
	 */
	public String offline(final String theDb, final long theTimeout, final TimeUnit theUnit) {
		final Database aDb = database(theDb);
		ShiroUtils.check(ActionType.EXECUTE, CoreResourceType.ADMIN, theDb);
		// Marked offline first, so no new connections start while waiting. With a 5 second
		// timeout, the loop polls at most about 50 times, 100 ms apart, then rolls back whatever
		// remains.
		aDb.set(DatabaseOptions.ONLINE, false);
		final long aEnd = System.nanoTime() + theUnit.toNanos(theTimeout);
		while (System.nanoTime() < aEnd && mTxs.values().stream().anyMatch(theTx -> theTx.mInfo.getDB().equals(theDb))) {
			Uninterruptibles.sleepUninterruptibly(100, TimeUnit.MILLISECONDS);
		}
		endTransactions(theDb);
		return String.format("The database '%s' was successfully taken offline", theDb);
	}

	public void online(final String theDb) {
		final Database aDb = database(theDb);
		ShiroUtils.check(ActionType.EXECUTE, CoreResourceType.ADMIN, theDb);
		aDb.set(DatabaseOptions.ONLINE, true);
	}

	/**
	 * Creates a new database with the statements and options of the database
	 */
	public void copy(final String theDb, final String theNewDb) {
		final Database aDb = database(theDb);
		ShiroUtils.check(ActionType.READ, CoreResourceType.DB, theDb);
		// Clearing the creation time makes create stamp the copy with the current time. create
		// also checks CREATE on the new name.
		create(aDb.getMetadata().set(DatabaseOptions.NAME, theNewDb).set(DatabaseOptions.CREATION_TIME, null), theConn -> {
			try (RepositoryConnection aSource = aDb.mRepository.getConnection()) {
				aSource.export(new RDFInserter(theConn));
			}
		});
	}

	/**
	 * A memory store keeps no indexes to rebuild, so there is nothing to do beyond the checks
	 */
	public void optimize(final String theDb) {
		database(theDb);
		ShiroUtils.check(ActionType.EXECUTE, CoreResourceType.ADMIN, theDb);
	}

	/**
	 * Nothing is ever corrupt: a database is read whole at start or not at all
	 */
	public boolean repair(final String theDb) {
		database(theDb);
		ShiroUtils.check(ActionType.EXECUTE, CoreResourceType.ADMIN, theDb);
		return false;
	}

	/**
	 * Backs the database up to {@code <backup.dir>/<db>}
	 */
	public String backup(final String theDb) {
		return backup(theDb, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR));
	}

	/**
	 * Backs the database up to {@code <dir>/<db>}, the directory relative to the home unless it is absolute; a backup
	 * there before is replaced
	 */
	public String backup(final String theDb, final String theDir) {
		final Database aDb = database(theDb);
		ShiroUtils.check(ActionType.EXECUTE, CoreResourceType.ADMIN, theDb);
		// With home /h, directory "backup" and database "foo", the backup goes to /h/backup/foo.
		final File aDir = new File(DrasatorConfiguration.getDirectory(mHome, theDir), theDb);
		aDb.backup(aDir);
		return String.format("Successfully backed up database '%s' to %s", theDb, aDir);
	}

	public String backupAll(final File theDir) {
		final Collection<String> aDbs = list();
		// Only readable databases are included. Each backup also checks EXECUTE on ADMIN, and the
		// first refusal throws and stops the rest.
		aDbs.forEach(theDb -> backup(theDb, theDir.getPath()));
		return String.format("Successfully backed up %d databases to %s", aDbs.size(), DrasatorConfiguration.getDirectory(mHome, theDir.getPath()));
	}

	/**
	 * Restores the database backed up in the directory, under its name or the new name; an existing database of that
	 * name is replaced only if forced
	 */
	public String restore(final String theFrom, final boolean isForced, final String theNewName) {
		final File aDir = DrasatorConfiguration.getDirectory(mHome, theFrom);
		final File aOptions = new File(aDir, Database.OPTIONS_FILE);
		if (!aOptions.isFile()) {
			throw new IllegalArgumentException("There is no backup of a database in " + aDir);
		}
		final Metadata aMetadata = Database.readOptions(aOptions);
		final String aName = theNewName != null ? theNewName : aMetadata.get(DatabaseOptions.NAME);
		// The existing database is dropped before the new one is created. If create then fails,
		// neither remains.
		if (isForced && mDatabases.containsKey(aName)) {
			drop(aName);
		}
		// The backup data is read as TriG, with the backup directory as base URI.
		create(aMetadata.set(DatabaseOptions.NAME, aName), theConn -> theConn.add(new File(aDir, Database.DATA_FILE), aDir.toURI().toString(), RDFFormat.TRIG));
		return String.format("Successfully restored database '%s' from %s", aName, aDir);
	}

	/**
	 * Restores every database backed up in the directory; none if one of them exists
	 */
	public String restoreAll(final File theDir) {
		final File aDir = DrasatorConfiguration.getDirectory(mHome, theDir.getPath());
		final File[] aBackups = aDir.listFiles(theBackup -> new File(theBackup, Database.OPTIONS_FILE).isFile());
		if (aBackups == null) {
			throw new IllegalArgumentException("There is no directory " + aDir);
		}
		// All names are checked before any restore, so a conflict restores nothing.
		final String aExisting = Arrays.stream(aBackups)
		                               .map(theBackup -> Database.readOptions(new File(theBackup, Database.OPTIONS_FILE)).get(DatabaseOptions.NAME))
		                               .filter(mDatabases::containsKey)
		                               .collect(Collectors.joining(", "));
		if (!aExisting.isEmpty()) {
			throw new DatabaseExistsException("These databases already exist: " + aExisting);
		}
		// Sorted by path, so restores run in a fixed order.
		Arrays.sort(aBackups);
		for (File aBackup : aBackups) {
			restore(aBackup.getPath(), false, null);
		}
		return String.format("Successfully restored %d databases from %s", aBackups.length, aDir);
	}

	/**
	 * Checks that the current user may connect to the database, and returns the options of the database
	 */
	@SuppressWarnings("unchecked")
	public Options authenticate(final String theDb, final boolean theReasoning) {
		// Opening a connection runs the READ and online checks. The connection itself is not
		// needed.
		getConnection(theDb, NO_TX, theReasoning, true).close();
		final Options aOptions = Options.create();
		final Metadata aMetadata = getAllOptions(theDb);
		aMetadata.forEach(theProperty -> aOptions.set(Option.create(theProperty.getName()), aMetadata.get(theProperty)));
		return aOptions;
	}

	/**
	 * A connection to the database: a new one for {@link #NO_TX}, else one that takes part in the open transaction of the
	 * id. With reasoning its reads include the inferred statements.
	 */
	public DatabaseConnection getConnection(final String theDb, final UUID theTxId, final boolean theReasoning, final boolean theMustHaveReadAccess) {
		final Database aDb = database(theDb);
		if (theMustHaveReadAccess) {
			ShiroUtils.check(ActionType.READ, CoreResourceType.DB, theDb);
		}
		// Checked after the permission, so an unauthorized user gets the authorization error even
		// for an offline database.
		if (!aDb.isOnline()) {
			throw new InvalidDatabaseStateException("Database '" + theDb + "' is offline");
		}
		if (NO_TX.equals(theTxId)) {
			return new KernelConnection(this, aDb, aDb.mRepository.getConnection(), null, theReasoning);
		}
		final Tx aTx = mTxs.get(theTxId);
		// The transaction must belong to this same database, otherwise it counts as unknown.
		if (aTx == null || !aTx.mInfo.getDB().equals(theDb)) {
			throw new UnknownTransactionException("Transaction " + theTxId + " does not exist on database '" + theDb + "'");
		}
		return new KernelConnection(this, aDb, aTx.mConn, aTx, theReasoning);
	}

	public Collection<TxInfo> getTransactions(final String theDb) {
		database(theDb);
		ShiroUtils.check(ActionType.READ, CoreResourceType.DB, theDb);
		return mTxs.values().stream().map(theTx -> theTx.mInfo).filter(theTx -> theTx.getDB().equals(theDb)).collect(Collectors.toList());
	}

	/**
	 * Rolls back the open transactions of the database, or of all databases for null
	 */
	private void endTransactions(final String theDb) {
		// removeIf on the values view removes entries from mTxs. A failed rollback is logged, and
		// the transaction is still removed.
		mTxs.values().removeIf(theTx -> {
			if (theDb != null && !theTx.mInfo.getDB().equals(theDb)) {
				return false;
			}
			try {
				theTx.mConn.rollback();
				theTx.mConn.close();
			}
			catch (RuntimeException e) {
				LOGGER.warn("Cannot roll back the transaction {}", theTx.mInfo.getID(), e);
			}
			return true;
		});
	}

	private Database database(final String theDb) {
		// Every lookup fails once shutdown has started.
		checkRunning();
		final Database aDb = mDatabases.get(theDb);
		if (aDb == null) {
			throw UnknownDatabaseException.create(theDb);
		}
		return aDb;
	}

	private void checkRunning() {
		if (isShutdown) {
			throw new ShutdownException("The server is shutting down");
		}
	}

	private File dataDir() {
		return new File(mHome, "data");
	}

	/**
	 * Whether the current user holds the permission
	 */
	static boolean permitted(final ActionType theAction, final CoreResourceType theType, final String theResource) {
		// Only authorization failures become false. Any other exception propagates.
		try {
			ShiroUtils.check(theAction, theType, theResource);
			return true;
		}
		catch (DrasatorAuthorizationException e) {
			return false;
		}
	}

	/**
	 * <p>Fills a new database.</p>
	 */
	private interface Loader {
		void load(RepositoryConnection theConn) throws IOException;
	}

	/**
	 * <p>An open transaction of the kernel and the connection it runs on.</p>
	 */
	static final class Tx {
		final TxInfo mInfo;
		final RepositoryConnection mConn;

		Tx(final TxInfo theInfo, final RepositoryConnection theConn) {
			mInfo = theInfo;
			mConn = theConn;
		}
	}
}
