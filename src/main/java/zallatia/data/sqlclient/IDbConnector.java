/*
 * Public face of a database connection as handed out by DbManager. It covers transactions, the
 * connection lifecycle and query execution. Each kind of query comes in overloads taking a single
 * query, a raw SQL string or a multi-value query. The multi-value overloads of executeDataTable
 * and executeOneRow return lists.
 */
package zallatia.data.sqlclient;

import android.support.annotation.NonNull;

import zallatia.common.exception.LibraryException;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IDataReader;
import zallatia.data.TableInfo;

import java.util.List;

public interface IDbConnector
{
	void beginTransaction();

	void cancel();

	void close() throws Exception;

	void commitTransaction();

	@NonNull
	DataTable executeDataTable(DbExecuteSingleQuery query) throws LibraryException;

	DataTable executeDataTable(String queryTemplate) throws LibraryException;

	List<DataTable> executeDataTable(DbExecuteMultiQuery query) throws LibraryException;

	void executeNonQuery(DbExecuteMultiQuery multiQuery) throws LibraryException;

	void executeNonQuery(DbExecuteSingleQuery query) throws LibraryException;

	void executeNonQuery(String sqlCommand) throws LibraryException;

	DataRow executeOneRow(DbExecuteSingleQuery query) throws LibraryException;

	DataRow executeOneRow(String queryTemplate) throws LibraryException;

	List<DataRow> executeOneRow(DbExecuteMultiQuery query) throws LibraryException;

	IDataReader executeReader(DbExecuteSingleQuery query) throws LibraryException;

	IDataReader executeReader(String queryTemplate) throws LibraryException;

	Object executeScalar(DbExecuteSingleQuery query) throws LibraryException;

	Object executeScalar(String sqlCommand) throws LibraryException;

	ProviderType getDatabaseProvider();

	IDbCommand getDbCommand() throws LibraryException;

	ConnectionState getState();

	TableInfo getTableInfo(String tableName) throws LibraryException;

	void open() throws LibraryException;

	void rollbackTransaction();
}
