/*
 * Runs SPARQL reads and updates, and adds or removes statements, on one database through a Sesame
 * repository connection, optionally inside a kernel transaction that is registered by id in the
 * kernel's transaction map. Each query text is parsed first to choose between a read query and an
 * update, and is then prepared on the same connection. Both kinds register with the kernel's query
 * manager while they run. Read results are wrapped so that closing them, or closing this
 * connection, ends that registration. Commit and rollback unregister the kernel transaction, after
 * which close also closes the Sesame connection.
 */
package com.selrobex.drasator;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.Joiner;

import info.aduna.iteration.CloseableIteration;
import info.aduna.iteration.Iterations;
import info.aduna.iteration.LimitIteration;
import info.aduna.iteration.OffsetIteration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.SESAME;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.Operation;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.QueryResult;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.Update;
import org.openrdf.query.impl.IteratingGraphQueryResult;
import org.openrdf.query.impl.IteratingTupleQueryResult;
import org.openrdf.query.impl.SimpleDataset;
import org.openrdf.query.parser.ParsedOperation;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedUpdate;
import org.openrdf.query.parser.QueryParserUtil;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.sail.SailRepositoryConnection;
import org.openrdf.rio.helpers.AbstractRDFHandler;

/**
 * <p>A connection to a database over a Sesame connection, which it shares with the other connections of the kernel
 * transaction it takes part in. Without reasoning its reads leave out the inferred statements. A read query without a
 * dataset reads the default graph as its default graph, and every named graph.</p>
 */
final class KernelConnection implements DatabaseConnection {
	private final Kernel mKernel;
	private final Database mDatabase;
	private final RepositoryConnection mConn;
	/**
	 * Passed to every prepared operation and to export, so inferred statements are read only when
	 * this is true.
	 */
	private final boolean mReasoning;
	/**
	 * Registrations of the tuple and graph results this connection handed out, so close can end
	 * any that are still open; boolean queries and updates are never added.
	 */
	private final List<RunningQuery> mQueries = new ArrayList<>();
	/**
	 * Null when no kernel transaction is involved; begin(UUID) replaces it, and close compares it
	 * with the map entry to decide whether the Sesame connection may be closed.
	 */
	private Kernel.Tx mTx;

	KernelConnection(final Kernel theKernel, final Database theDatabase, final RepositoryConnection theConn, final Kernel.Tx theTx,
	                 final boolean theReasoning) {
		mKernel = theKernel;
		mDatabase = theDatabase;
		mConn = theConn;
		mTx = theTx;
		mReasoning = theReasoning;
	}

	@Override
	public String getName() {
		return mDatabase.mName;
	}

	@Override
	public boolean isTransactionActive() {
		return mConn.isActive();
	}

	@Override
	public void begin() {
		mConn.begin();
	}

	@Override
	public void begin(final UUID theTxId) {
		final Kernel.Tx aTx = new Kernel.Tx(new ImmutableTxInfo(theTxId, getName(), ShiroUtils.currentUser(), System.currentTimeMillis()), mConn);
		// The id is reserved before the Sesame transaction begins, so a duplicate id fails without
		// touching the connection.
		if (mKernel.mTxs.putIfAbsent(theTxId, aTx) != null) {
			throw new IllegalArgumentException("The transaction " + theTxId + " already exists");
		}
		try {
			mConn.begin();
		}
		catch (RuntimeException e) {
			// Undoes the reservation so a failed begin leaves no transaction registered under this
			// id.
			mKernel.mTxs.remove(theTxId);
			throw e;
		}
		mTx = aTx;
	}

	@Override
	public CommitResult commit() {
		// The added and removed counts are read from the Sail connection before committing; the
		// cast holds only when the Sail connection is the database's counting wrapper.
		final Database.CountingConnection aCounts = (Database.CountingConnection) ((SailRepositoryConnection) mConn).getSailConnection();
		final CommitResult aResult = new CommitResult(aCounts.mAdded, aCounts.mRemoved);
		mConn.commit();
		endTx();
		return aResult;
	}

	@Override
	public void rollback() {
		try {
			if (mConn.isActive()) {
				// Guarded so that a rollback with no active transaction still reaches endTx
				// without a Sesame call.
				mConn.rollback();
			}
		}
		finally {
			endTx();
		}
	}

	private void endTx() {
		if (mTx != null) {
			// The two-argument remove drops the entry only while it still maps to this
			// connection's own Tx, leaving a newer transaction with the same id alone.
			mKernel.mTxs.remove(mTx.mInfo.getID(), mTx);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) {
		final ParsedOperation aParsed;
		try {
			// Parsing here reports a malformed text as QueryParseException, and the parsed form
			// decides which wrapper to build.
			aParsed = QueryParserUtil.parseOperation(QueryLanguage.SPARQL, theQuery, theBaseURI);
		}
		catch (MalformedQueryException e) {
			throw new QueryParseException(e.getMessage());
		}
		return aParsed instanceof ParsedUpdate
		       ? (Query<T>) new UpdateImpl(theQuery, aParsed, mConn.prepareUpdate(QueryLanguage.SPARQL, theQuery, theBaseURI))
		       : (Query<T>) new ReadQuery<>(theQuery, aParsed, mConn.prepareQuery(QueryLanguage.SPARQL, theQuery, theBaseURI));
	}

	@Override
	public IndexQuery<TupleQueryResult> select(final String theQuery, final String theBaseURI) {
		// The text must be a read query, since an update is built as UpdateImpl, which is not an
		// IndexQuery, and the cast would fail.
		return (IndexQuery<TupleQueryResult>) this.<TupleQueryResult>createQuery(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) {
		return (IndexQuery<GraphQueryResult>) this.<GraphQueryResult>createQuery(theQuery, theBaseURI);
	}

	@Override
	public Iterable<Namespace> getNamespaces() {
		// The namespaces are copied into a list, so the Sesame iteration is consumed and closed
		// before returning.
		return Iterations.asList(mConn.getNamespaces());
	}

	@Override
	public void add(final StatementSource theSource) {
		change(theSource, true);
	}

	@Override
	public void remove(final StatementSource theSource) {
		change(theSource, false);
	}

	/**
	 * Adds or removes the statements of the source, in a transaction of its own if none is active
	 */
	private void change(final StatementSource theSource, final boolean isAdd) {
		// The write permission is checked before a transaction is begun, so a denied caller
		// changes nothing.
		ShiroUtils.check(ActionType.WRITE, CoreResourceType.DB, getName());
		// When the caller already has a transaction open, the changes join it and are neither
		// committed nor rolled back here.
		final boolean isLocal = !mConn.isActive();
		if (isLocal) {
			mConn.begin();
		}
		try {
			theSource.handle(new AbstractRDFHandler() {
				@Override
				public void handleNamespace(final String thePrefix, final String theURI) {
					// Namespaces are set only for prefixes not yet bound, so an existing binding
					// is never overwritten; on removal, namespaces are ignored.
					if (isAdd && mConn.getNamespace(thePrefix) == null) {
						mConn.setNamespace(thePrefix, theURI);
					}
				}

				@Override
				public void handleStatement(final Statement theStmt) {
					final Resource aContext = Contexts.toSesame(theStmt.getContext());
					if (isAdd) {
						mConn.add(theStmt.getSubject(), theStmt.getPredicate(), theStmt.getObject(), aContext);
					}
					else {
						mConn.remove(theStmt.getSubject(), theStmt.getPredicate(), theStmt.getObject(), aContext);
					}
				}
			});
			if (isLocal) {
				mConn.commit();
			}
		}
		catch (IOException | RuntimeException e) {
			if (isLocal) {
				// Only a transaction begun here is rolled back; one the caller owns is left for
				// the caller to end.
				mConn.rollback();
			}
			if (e instanceof IOException) {
				throw new DatabaseException("Cannot read the statements", e);
			}
			throw (RuntimeException) e;
		}
	}

	@Override
	public void clearContext(final Resource theContext) {
		ShiroUtils.check(ActionType.WRITE, CoreResourceType.DB, getName());
		mConn.clear(Contexts.toSesame(theContext));
	}

	@Override
	public void clearAll() {
		ShiroUtils.check(ActionType.WRITE, CoreResourceType.DB, getName());
		mConn.clear();
	}

	@Override
	public long size() {
		return mConn.size();
	}

	@Override
	public Optional<StatementSource> export(final Collection<Resource> theGraphs) {
		// Graphs are converted once; an empty collection gives an empty array, which Sesame treats
		// as all contexts.
		final Resource[] aContexts = theGraphs.stream().map(Contexts::toSesame).toArray(Resource[]::new);
		// No statements are read until the returned source is handled, and then they are read
		// through this connection, which must still be open.
		return Optional.of(theHandler -> {
			try (RepositoryResult<Statement> aStmts = mConn.getStatements(null, null, null, mReasoning, aContexts)) {
				while (aStmts.hasNext()) {
					theHandler.handleStatement(aStmts.next());
				}
			}
		});
	}

	/**
	 * Ends its queries; leaves the Sesame connection open while the kernel transaction it takes part in is open
	 */
	@Override
	public void close() {
		try {
			mQueries.forEach(RunningQuery::close);
		}
		finally {
			// The Sesame connection stays open only while the kernel's map still holds this exact
			// Tx, so after commit or rollback it is closed.
			if (mTx == null || mKernel.mTxs.get(mTx.mInfo.getID()) != mTx) {
				mConn.close();
			}
		}
	}

	/**
	 * <p>A query or update over a prepared Sesame operation.</p>
	 */
	private abstract class AbstractQuery<T> implements Query<T> {
		final String mText;
		final ParsedOperation mParsed;
		final Operation mOperation;
		/**
		 * Milliseconds, or -1 for none; it is what the query manager records, and is separate from
		 * the limit given to Sesame.
		 */
		long mTimeout = -1;
		/**
		 * True when the text has its own FROM clauses or dataset was called; otherwise a read
		 * query computes a default dataset at each execution.
		 */
		boolean hasDataset;

		AbstractQuery(final String theText, final ParsedOperation theParsed, final Operation theOperation) {
			mText = theText;
			mParsed = theParsed;
			mOperation = theOperation;
			// Must run before any evaluation, so every query made on this connection follows the
			// connection's reasoning setting.
			mOperation.setIncludeInferred(mReasoning);
			hasDataset = theParsed instanceof ParsedQuery && ((ParsedQuery) theParsed).getDataset() != null;
		}

		@Override
		public String explain() {
			return "The Query Plan:\n" + (mParsed instanceof ParsedQuery ? ((ParsedQuery) mParsed).getTupleExpr()
			                                                             : Joiner.on('\n').join(((ParsedUpdate) mParsed).getUpdateExprs()));
		}

		@Override
		public Query<T> timeout(final long theMillis) {
			// Zero or a negative value records no timeout.
			mTimeout = theMillis > 0 ? theMillis : -1;
			// Rounds up to whole seconds: 1500 ms becomes 2499 ms, so 2 s; 0 or a negative value
			// becomes 999 ms, so 0 s, which Sesame takes as no limit.
			mOperation.setMaxExecutionTime((int) TimeUnit.MILLISECONDS.toSeconds(Math.max(theMillis, 0) + 999));
			return this;
		}

		@Override
		public Query<T> dataset(final Dataset theDataset) {
			mOperation.setDataset(theDataset);
			hasDataset = true;
			return this;
		}

		@Override
		public Query<T> parameter(final String theName, final Value theValue) {
			mOperation.setBinding(theName, theValue);
			return this;
		}

		RunningQuery start() {
			// The query is registered under the current user; the returned registration must be
			// ended, or it stays listed as running.
			return mKernel.getQueryManager().start(getName(), mText, mTimeout, mReasoning, mDatabase.mQueryTimer);
		}
	}

	/**
	 * <p>A read query; its result stays registered as running until it is closed.</p>
	 */
	private final class ReadQuery<T extends QueryResult<?>> extends AbstractQuery<T> implements IndexQuery<T> {
		/**
		 * -1 means no limit; 0 gives an empty result.
		 */
		private long mLimit = -1;
		private long mOffset;
		private RunningQuery mMonitor;

		ReadQuery(final String theText, final ParsedOperation theParsed, final Operation theOperation) {
			super(theText, theParsed, theOperation);
		}

		@Override
		public boolean isSelect() {
			return mOperation instanceof TupleQuery;
		}

		@Override
		public boolean isGraph() {
			return mOperation instanceof GraphQuery;
		}

		@Override
		public boolean isPath() {
			return false;
		}

		@Override
		public IndexQuery<T> limit(final long theLimit) {
			mLimit = theLimit;
			return this;
		}

		@Override
		public IndexQuery<T> offset(final long theOffset) {
			mOffset = theOffset;
			return this;
		}

		@Override
		public ExecutionMonitor getMonitor() {
			return mMonitor;
		}

		@Override
		@SuppressWarnings("unchecked")
		public T execute() {
			// The computed dataset is set without setting hasDataset, so a later execute lists the
			// contexts again and sees graphs added in between.
			if (!hasDataset) {
				mOperation.setDataset(defaultDataset());
			}
			mMonitor = start();
			try {
				// A boolean answer is complete when evaluate returns, so its registration ends at
				// once and is not kept for close.
				if (mOperation instanceof BooleanQuery) {
					final boolean aResult = ((BooleanQuery) mOperation).evaluate();
					mMonitor.end(QueryInfo.Status.FINISHED);
					return (T) new BooleanQueryResult(aResult);
				}
				// Registered before evaluation, so a tuple or graph result that is never closed is
				// still ended when the connection closes.
				mQueries.add(mMonitor);
				if (mOperation instanceof TupleQuery) {
					final TupleQueryResult aResult = ((TupleQuery) mOperation).evaluate();
					return (T) new IteratingTupleQueryResult(aResult.getBindingNames(), watch(aResult));
				}
				final GraphQueryResult aResult = ((GraphQuery) mOperation).evaluate();
				return (T) new IteratingGraphQueryResult(aResult.getNamespaces(), watch(aResult));
			}
			catch (RuntimeException e) {
				mMonitor.end(QueryInfo.Status.FAILED);
				throw e;
			}
		}

		private <E> CloseableIteration<E, QueryEvaluationException> watch(final CloseableIteration<E, QueryEvaluationException> theResult) {
			CloseableIteration<E, QueryEvaluationException> aResult = theResult;
			// The offset is applied before the limit: offset 10 and limit 5 give solutions 11 to
			// 15.
			if (mOffset > 0) {
				aResult = new OffsetIteration<>(aResult, mOffset);
			}
			if (mLimit >= 0) {
				aResult = new LimitIteration<>(aResult, mLimit);
			}
			// The registration's wrapper sits outermost, so closing the result closes both paging
			// wrappers and ends the query.
			return mMonitor.watch(aResult);
		}

		/**
		 * The default graph, and every named graph
		 */
		private Dataset defaultDataset() {
			final SimpleDataset aDataset = new SimpleDataset();
			// SESAME.NIL names the store's unnamed context, so the default graph holds only
			// statements without a context.
			aDataset.addDefaultGraph(SESAME.NIL);
			try (RepositoryResult<Resource> aContexts = mConn.getContextIDs()) {
				while (aContexts.hasNext()) {
					final Resource aContext = aContexts.next();
					// Contexts that are blank nodes cannot be named graphs and are left out.
					if (aContext instanceof IRI) {
						aDataset.addNamedGraph((IRI) aContext);
					}
				}
			}
			return aDataset;
		}
	}

	/**
	 * <p>An update; it needs the permission to write the database.</p>
	 */
	private final class UpdateImpl extends AbstractQuery<Void> implements UpdateQuery {
		UpdateImpl(final String theText, final ParsedOperation theParsed, final Operation theOperation) {
			super(theText, theParsed, theOperation);
		}

		@Override
		public Void execute() {
			// Checked before registering, so a denied update never shows up among the running
			// queries.
			ShiroUtils.check(ActionType.WRITE, CoreResourceType.DB, getName());
			final RunningQuery aQuery = start();
			try {
				((Update) mOperation).execute();
			}
			catch (RuntimeException e) {
				aQuery.end(QueryInfo.Status.FAILED);
				throw e;
			}
			// An update finishes within execute, so it is ended here and never added to the
			// connection's list.
			aQuery.end(QueryInfo.Status.FINISHED);
			return null;
		}
	}
}
