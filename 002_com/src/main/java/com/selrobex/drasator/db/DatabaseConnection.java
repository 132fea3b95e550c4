package com.selrobex.drasator.db;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>A connection to a database. Its methods throw only unchecked exceptions. Closing a connection that takes part in an
 * open transaction of the kernel leaves the transaction open.</p>
 */
public interface DatabaseConnection extends TransactionalConnectableConnection, AutoCloseable {
	String getName();

	boolean isTransactionActive();

	void begin();

	/**
	 * Begins a transaction that stays open under the id until it is committed or rolled back, so that other connections
	 * can join it
	 */
	void begin(UUID theTxId);

	CommitResult commit();

	void rollback();

	/**
	 * Parses the query; its type decides the kind: an {@link IndexQuery} or an {@link com.selrobex.drasator.query.UpdateQuery}
	 */
	<T> Query<T> createQuery(String theQuery, String theBaseURI);

	IndexQuery<TupleQueryResult> select(String theQuery, String theBaseURI);

	IndexQuery<GraphQueryResult> graph(String theQuery, String theBaseURI);

	Iterable<Namespace> getNamespaces();

	/**
	 * Removes the statements of the graph; {@link com.selrobex.drasator.Contexts#DEFAULT} names the default graph
	 */
	void clearContext(Resource theContext);

	void clearAll();

	/**
	 * The number of explicit statements
	 */
	long size();

	/**
	 * The statements of the graphs
	 */
	Optional<StatementSource> export(Collection<Resource> theGraphs);

	/**
	 * Overridden without a throws clause, so closing throws no checked exception, as the interface
	 * promises for all methods.
	 */
	@Override
	void close();
}
