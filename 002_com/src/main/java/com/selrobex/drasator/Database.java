package com.selrobex.drasator;

import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import info.aduna.iteration.Iterations;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.openrdf.IsolationLevel;
import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.openrdf.sail.SailConnection;
import org.openrdf.sail.UpdateContext;
import org.openrdf.sail.helpers.SailConnectionWrapper;
import org.openrdf.sail.helpers.SailWrapper;
import org.openrdf.sail.inferencer.fc.ForwardChainingRDFSInferencer;
import org.openrdf.sail.memory.MemoryStore;

/**
 * <p>A database: a repository with RDFS inference over a memory store that persists its statements in the database's
 * directory at each commit, with the options of the database saved in the same directory. A backup is a directory
 * holding the options and the explicit statements as TriG.</p>
 */
final class Database {
	static final String OPTIONS_FILE = "database.properties";
	static final String DATA_FILE = "data.trig";

	final String mName;
	final File mDir;
	final SailRepository mRepository;
	final Timer mQueryTimer;

	private final Metadata mMetadata;

	/**
	 * Opens the database in the directory, creating it if needed, and saves its options there
	 */
	Database(final File theDir, final Metadata theMetadata, final MetricRegistry theMetrics) {
		// The name is read before the copy; it also names the metrics below.
		mName = theMetadata.get(DatabaseOptions.NAME);
		mDir = theDir;
		// A copy, so later changes to the caller's metadata do not reach this database.
		mMetadata = Metadata.create().setAll(theMetadata);
		final MemoryStore aStore = new MemoryStore(theDir);
		aStore.setPersist(true);
		// A delay of zero writes the data to disk at each commit rather than later.
		aStore.setSyncDelay(0);
		// Every connection of the repository is a CountingConnection.
		mRepository = new SailRepository(new SailWrapper(new ForwardChainingRDFSInferencer(aStore)) {
			@Override
			public SailConnection getConnection() {
				return new CountingConnection(super.getConnection());
			}
		});
		mRepository.initialize();
		// Saved after the store is open, so a failing open writes no options file.
		saveOptions(new File(theDir, OPTIONS_FILE));
		mQueryTimer = theMetrics.timer(MetricRegistry.name("databases", mName, "queries"));
		// register throws if the name is taken, so two databases of one name cannot share a
		// registry; timer above returns the existing one.
		theMetrics.register(MetricRegistry.name("databases", mName, "size"), (Gauge<Long>) () -> {
			// Each read of the gauge opens a connection and counts the statements.
			try (RepositoryConnection aConn = mRepository.getConnection()) {
				return aConn.size();
			}
		});
	}

	synchronized Metadata getMetadata() {
		// A copy, so callers change options only through set, which saves them.
		return Metadata.create().setAll(mMetadata);
	}

	boolean isOnline() {
		return getMetadata().get(DatabaseOptions.ONLINE);
	}

	synchronized <T> void set(final MetaProperty<T> theProperty, final T theValue) {
		mMetadata.set(theProperty, theValue);
		// Saved at each change while still holding the lock, so the file matches the metadata in
		// memory.
		saveOptions(new File(mDir, OPTIONS_FILE));
	}

	/**
	 * Writes the options and the explicit statements to the directory, replacing what it held
	 */
	void backup(final File theDir) {
		try {
			// The directory is removed first; if writing then fails, neither the old nor a new
			// backup is left.
			FileUtils.deleteDirectory(theDir);
			Files.createDirectories(theDir.toPath());
			saveOptions(new File(theDir, OPTIONS_FILE));
			try (OutputStream aOut = Files.newOutputStream(new File(theDir, DATA_FILE).toPath());
			     RepositoryConnection aConn = mRepository.getConnection()) {
				// export starts and ends the TriG document itself.
				aConn.export(Rio.createWriter(RDFFormat.TRIG, aOut));
			}
		}
		catch (IOException e) {
			throw new DatabaseException("Cannot write the backup of " + mName + " to " + theDir, e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private synchronized void saveOptions(final File theFile) {
		final Properties aProps = new Properties();
		for (MetaProperty aProperty : mMetadata) {
			final Object aValue = mMetadata.get(aProperty);
			// Null values are not saved, so reading the file back leaves those properties unset.
			if (aValue != null) {
				aProps.setProperty(aProperty.getName(), aProperty.getTextIO().write(aValue));
			}
		}
		try (Writer aWriter = Files.newBufferedWriter(theFile.toPath(), StandardCharsets.UTF_8)) {
			aProps.store(aWriter, "Options of the database " + mName);
		}
		catch (IOException e) {
			throw new DatabaseException("Cannot write the options of " + mName, e);
		}
	}

	/**
	 * The options saved in the file; unknown names are skipped
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static Metadata readOptions(final File theFile) {
		final Properties aProps = new Properties();
		try (Reader aReader = Files.newBufferedReader(theFile.toPath(), StandardCharsets.UTF_8)) {
			aProps.load(aReader);
		}
		catch (IOException e) {
			throw new DatabaseException("Cannot read the options in " + theFile, e);
		}
		final Metadata aMetadata = Metadata.create();
		for (String aName : aProps.stringPropertyNames()) {
			final MetaProperty aProperty = MetaProperties.get(aName);
			if (aProperty != null) {
				// Each value is parsed by the same text form that saveOptions writes with.
				aMetadata.set(aProperty, aProperty.getTextIO().read(aProps.getProperty(aName)));
			}
		}
		return aMetadata;
	}

	void shutDown() {
		mRepository.shutDown();
	}

	/**
	 * <p>Counts the explicit statements that a transaction adds and removes; the inferencer below it adds and removes
	 * the inferred ones without passing here.</p>
	 */
	static final class CountingConnection extends SailConnectionWrapper {
		long mAdded;
		long mRemoved;

		CountingConnection(final SailConnection theConnection) {
			super(theConnection);
		}

		@Override
		public void begin() {
			// Counts are per transaction: each begin starts them again at zero.
			mAdded = mRemoved = 0;
			super.begin();
		}

		@Override
		public void begin(final IsolationLevel theLevel) {
			mAdded = mRemoved = 0;
			super.begin(theLevel);
		}

		@Override
		public void addStatement(final Resource theSubj, final IRI thePred, final Value theObj, final Resource... theContexts) {
			// Counted before the add, as afterwards the statement would always be found.
			countAdded(theSubj, thePred, theObj, theContexts);
			super.addStatement(theSubj, thePred, theObj, theContexts);
		}

		@Override
		public void addStatement(final UpdateContext theOp, final Resource theSubj, final IRI thePred, final Value theObj, final Resource... theContexts) {
			countAdded(theSubj, thePred, theObj, theContexts);
			super.addStatement(theOp, theSubj, thePred, theObj, theContexts);
		}

		@Override
		public void removeStatements(final Resource theSubj, final IRI thePred, final Value theObj, final Resource... theContexts) {
			// Counted before the removal, while the statements still match; no contexts means all
			// graphs, as in the removal.
			mRemoved += count(theSubj, thePred, theObj, theContexts);
			super.removeStatements(theSubj, thePred, theObj, theContexts);
		}

		@Override
		public void removeStatement(final UpdateContext theOp, final Resource theSubj, final IRI thePred, final Value theObj, final Resource... theContexts) {
			mRemoved += count(theSubj, thePred, theObj, theContexts);
			super.removeStatement(theOp, theSubj, thePred, theObj, theContexts);
		}

		@Override
		public void clear(final Resource... theContexts) {
			// Measured before clearing; no contexts means the whole store.
			mRemoved += size(theContexts);
			super.clear(theContexts);
		}

		private void countAdded(final Resource theSubj, final IRI thePred, final Value theObj, final Resource... theContexts) {
			// no context is the default graph here, while it is every graph in a lookup
			for (Resource aContext : theContexts.length == 0 ? new Resource[] { null } : theContexts) {
				// A statement already present adds nothing, so adding it again is not counted.
				if (count(theSubj, thePred, theObj, aContext) == 0) {
					mAdded++;
				}
			}
		}

		/**
		 * The number of distinct explicit statements that match: in a transaction a lookup may give a statement twice
		 */
		private long count(final Resource theSubj, final IRI thePred, final Value theObj, final Resource... theContexts) {
			// includeInferred is false: inferred statements are never counted.
			return Iterations.asSet(getStatements(theSubj, thePred, theObj, false, theContexts)).size();
		}
	}
}
