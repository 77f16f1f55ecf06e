package zallatia.sqlite3;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.ColumnInfo;
import zallatia.data.DbType;
import zallatia.data.TableInfo;

public class DataTableInfo
{

	private final SQLite3 _database;
	private int _stm;
	/**
	 * Result column indices, -1 until setupIds looks them up; once set they are kept for every
	 * later row and every later getTableInfo call on this object.
	 */
	private int _nameId = -1, _notNullId = -1, _primaryKeyId = -1, _typeId = -1;

	public DataTableInfo(SQLite3 database)
			throws LibraryException
	{
		if (database == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate(
					"0981c87a-1652-459a-842c-31aa00ffc938", "Referencja do bazy danych nie może by nullem.",
					ContextType.Error));
		}
		if (database.isOpen() == false)
		{
			throw new LibraryException(Dictionary.getInstance().translate(
					"651ac272-13ea-4585-9b4d-c1db647f337b", "Baza danych jest zamknięta.", ContextType.Error));
		}
		this._database = database;
	}

	public final TableInfo getTableInfo(String tableName)
			throws LibraryException
	{
		TableInfo result = new TableInfo(tableName);
		try
		{
			this._stm = this._database.prepareStatement("PRAGMA table_info(" + tableName + ");");
			// executeStatement steps once and then resets the statement, so the nextStep loop
			// still starts at the first row; on failure it throws an SQLException instead of
			// returning false.
			if (this._database.executeStatement(this._stm))
			{
				while (this._database.nextStep(this._stm))
				{
					ColumnInfo info = this.readColumn();
					result.add(info);
				}
			}
		}
		finally
		{
			// closeStatement returns 0, so _stm is cleared once the statement is finalized.
			this._stm = this._database.closeStatement(this._stm);
		}
		return result;
	}

	private ColumnInfo readColumn()
			throws LibraryException
	{
		this.setupIds();
		String name = this._database.getStringValue(this._stm, this._nameId);
		DbType type = DbType.getType(this._database.getStringValue(this._stm, this._typeId));
		boolean notNull = this._database.getIntValue(this._stm, this._notNullId) == 1 ? true : false;
		// pk holds the column's position in the primary key and 0 otherwise, so the second column
		// of a two-column key (pk 2) still counts as a primary key.
		boolean primaryKey = this._database.getIntValue(this._stm, this._primaryKeyId) <= 0 ? false : true;
		ColumnInfo result = new ColumnInfo(name, type, notNull, primaryKey);
		return result;
	}

	private void setupIds()
	{
		if (this._nameId == -1)
		{
			this._nameId = this._database.getColumnIndex(this._stm, "name");
		}
		if (this._typeId == -1)
		{
			this._typeId = this._database.getColumnIndex(this._stm, "type");
		}
		if (this._notNullId == -1)
		{
			this._notNullId = this._database.getColumnIndex(this._stm, "notnull");
		}
		if (this._primaryKeyId == -1)
		{
			this._primaryKeyId = this._database.getColumnIndex(this._stm, "pk");
		}
	}

}
