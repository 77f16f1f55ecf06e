/*
 * Loads the result of one command into a DataTable. fillTableFromCommand checks its inputs, runs
 * the command to get a reader and passes it to readTable. readTable names the table if needed,
 * loads the column set, then copies the rows. The command is closed in a finally block, so it is
 * released whether reading succeeds or throws.
 */
package zallatia.data.sqlclient;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IDataReader;

class DataAdapter
{
	private static int readColumns(IDataReader dataReader, DataTable table)
	{
		DataColumnCollection columns = new DataColumnCollection();

		// The column count from the reader is reused for every row, so getValues fetches exactly
		// that many values.
		int columnCount = dataReader.getColumns(columns);

		table.loadColumns(columns);

		return columnCount;
	}

	private static int readTable(IDataReader dataReader, DataTable table)
	{
		int result = 0;

		readTableName(dataReader, table);

		int columnCount = readColumns(dataReader, table);

		// The first row is reached with read() and each further row with nextResult(). If read()
		// returns false, the table gets columns but no rows and 0 is returned.
		if (dataReader.read() == true)
		{
			do
			{
				readTableRow(dataReader, table, columnCount);

				result++;
			}
			while (dataReader.nextResult() == true);
		}

		return result;
	}

	private static void readTableName(IDataReader dataReader, DataTable table)
	{
		String tableName = table.getName();

		// A name already set by the caller is kept; only a null or empty name is replaced by the
		// reader's table name.
		if ((tableName == null) || (tableName.isEmpty() == true))
		{
			table.setName(dataReader.getTableName());
		}
	}

	private static void readTableRow(IDataReader dataReader, DataTable table, int columnCount)
	{
		Object values[] = dataReader.getValues(columnCount);

		table.loadDataRow(values);
	}

	static int fillTableFromCommand(IDbCommand command, DataTable table)
			throws LibraryException
	{
		if (command == null)
		{
			throw new LibraryException(
					Dictionary.getInstance().translate("8f8a4341-4a6c-4327-b8ee-9f39fabcb511",
							"Polecenie do wykonania nie może być nullem.",
							ContextType.Error));
		}

		if (table == null)
		{
			throw new LibraryException(
					Dictionary.getInstance().translate("5cbfa164-757b-4c4d-bc58-fa1d8a6b2652",
							"Tabela danych nie może być nullem.",
							ContextType.Error));
		}

		int result = 0;

		try
		{
			IDataReader dataReader = command.executeDataReader();

			if (dataReader == null)
			{
				throw new LibraryException(
						Dictionary.getInstance().translate("c806041e-4bfa-466e-94c1-f2926ee2a3b0",
								"Data reader nie może być nullem.",
								ContextType.Error));
			}

			result = readTable(dataReader, table);
		}
		finally
		{
			command.closeCommand();
		}

		return result;
	}
}
