/*
 * Contract for a raw database connection that opens and closes, reports its state, runs
 * transactions and creates commands. DbConnector forwards its calls to it.
 */
package zallatia.data.sqlclient;

import zallatia.common.exception.LibraryException;

interface IDbConnection
{
	void beginTransaction();

	void close() throws Exception;

	void commitTransaction();

	void create(String connectionString) throws LibraryException;

	IDbCommand createCommand() throws LibraryException;

	String getConnectionString();

	ConnectionState getState();

	String getUniqueId();

	boolean isTransactionActive();

	void open() throws LibraryException;

	void rollbackTransaction();

	void setConnectionString(String value);

	void setUniqueId(String uniqueId);
}
