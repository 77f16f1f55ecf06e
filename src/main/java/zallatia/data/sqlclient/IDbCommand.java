/*
 * Contract for an SQL command. Its text and parameters are set, bound and prepared, then it runs
 * as a reader, a scalar or a non-query, and the caller closes it. DataAdapter closes it in a
 * finally block after reading.
 */
package zallatia.data.sqlclient;

import zallatia.common.exception.LibraryException;
import zallatia.data.IDataReader;
import zallatia.data.TableInfo;

interface IDbCommand
{
	void addParameter(SQLiteParameter parameter);

	void bindParameters() throws LibraryException;

	void cancel();

	void closeCommand();

	IDataReader executeDataReader() throws LibraryException;

	void executeNonQuery() throws LibraryException;

	Object executeScalar() throws LibraryException;

	void executeStatement();

	SQLiteParameterCollection getParameterCollection();

	TableInfo getTableinfo(String tableName) throws LibraryException;

	boolean isCached();

	void prepare() throws LibraryException;

	void resetStatement();

	void setCached(boolean value);

	void setCommandId(Integer commandId);

	void setCommandText(String value);
}
