/*
 * Loads and saves currencies in the dbo_Currency table through the inherited connector. find binds
 * the entity identity into the select text and maps only the first returned row. modify dispatches
 * on the entity state to insert, update or delete. Insert and update share one parameter builder
 * and run inside a transaction that is rolled back on any exception, with the exception rethrown.
 * A successful write marks the item Unchanged, and a new item whose CurrencyId is 0 first receives
 * an id from the table pool keyed by the table name.
 */
package mobile.touch.repository.currency;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.currency.Currency;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class CurrencyRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	private static final String TableName = "dbo_Currency";

	/**
	 * There is no where clause here: find passes this text and the identity to bindParameters and
	 * runs the text it returns.
	 */
	private static final String SelectQuery = "select \n"+
		"Code, \n"+
		"CurrencyId, \n"+
		"Description, \n"+
		"MajorUnitSymbol, \n"+
		"MinorUnitSymbol, \n"+
		"Name \n"+
		"from \n"+
		"dbo_Currency\n";

	private static final String InsertQuery = "insert into dbo_Currency ( \n"+
		"Code, \n"+
		"CurrencyId, \n"+
		"Description, \n"+
		"MajorUnitSymbol, \n"+
		"MinorUnitSymbol, \n"+
		"Name \n"+
		") values ( \n"+
		"@Code, \n"+
		"@CurrencyId, \n"+
		"@Description, \n"+
		"@MajorUnitSymbol, \n"+
		"@MinorUnitSymbol, \n"+
		"@Name)";

	private static final String UpdateQuery = "update \n"+
		"dbo_Currency \n"+
		"set \n"+
		"Code = @Code, \n"+
		"Description = @Description, \n"+
		"MajorUnitSymbol = @MajorUnitSymbol, \n"+
		"MinorUnitSymbol = @MinorUnitSymbol, \n"+
		"Name = @Name \n"+
		"where \n"+
		"CurrencyId = @CurrencyId";

	private static final String DeleteQuery = "delete from dbo_Currency \n"+
		"where \n"+
		"CurrencyId = @CurrencyId \n";

	public CurrencyRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);
	}

	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		String queryString = this.bindParameters(CurrencyRepository.SelectQuery, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);
		Currency entity = null;

		// Only the first result is read. With none, entity stays null and find returns null.
		if (reader.nextResult())
		{
			// Ordinals are looked up by column name, so createEntity does not depend on the column
			// order written in SelectQuery.
			int[] indexTable = this.createIndexTable(reader);
			entity = this.createEntity(reader, indexTable);
			entity.setState(EntityState.Unchanged);
		}

		reader.close();

		return entity;
	}

	public EntityElement modify(EntityElement item)
		throws Exception
	{
		// An Unchanged item comes back as is, a Deleted one yields null because deleteEntity
		// returns null, and any other state throws.
		switch (item.getState())
		{
			case Unchanged:
				break;
			case New:
				item = this.insertEntity((Currency)item);
				break;
			case Changed:
				item = this.updateEntity((Currency)item);
				break;
			case Deleted:
				item = this.deleteEntity((Currency)item);
				break;
			default:
				throw new LibraryException(Dictionary.getInstance().translate(
					"BB55939F-306A-4FEC-8B95-FB9AD7EBF2CD", "Nieobsługiwany stan encji.",
					ContextType.Error));
		}
		return item;
	}
	private Currency createEntity(IDataReader reader, int[] indexTable)
	{
		// Slots are read in the order createIndexTable fills them: 0 Code, 1 CurrencyId, 2
		// Description, 3 MajorUnitSymbol, 4 MinorUnitSymbol, 5 Name. Reordering one side without
		// the other swaps fields.
		String code = reader.getNString(indexTable[0]);
		Integer currencyId = reader.getInt32(indexTable[1]);
		String description = reader.getNString(indexTable[2]);
		String majorUnitSymbol = reader.getString(indexTable[3]);
		String minorUnitSymbol = reader.getString(indexTable[4]);
		String name = reader.getString(indexTable[5]);

		Currency result = new Currency();
		result.setCode(code);
		result.setCurrencyId(currencyId);
		result.setDescription(description);
		result.setMajorUnitSymbol(majorUnitSymbol);
		result.setMinorUnitSymbol(minorUnitSymbol);
		result.setName(name);

		return result;
	}

	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = {reader.getOrdinal("Code"), 
			reader.getOrdinal("CurrencyId"), 
			reader.getOrdinal("Description"), 
			reader.getOrdinal("MajorUnitSymbol"), 
			reader.getOrdinal("MinorUnitSymbol"), 
			reader.getOrdinal("Name")};

		return result;
	}

	/**
	 * The id comes apart from the item so that insertEntity can bind a pooled id before writing it
	 * back to the item.
	 */
	private List<DbParameter> createParams(Currency item, Integer id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue codeParam = createParameter("@Code", DbType.Text, item.getCode());
		parameterList.add(codeParam);

		DbParameterSingleValue identifierParam = createParameter("@CurrencyId", DbType.Integer, id);
		parameterList.add(identifierParam);

		DbParameterSingleValue descriptionParam = createParameter("@Description", DbType.Text, item.getDescription());
		parameterList.add(descriptionParam);

		DbParameterSingleValue majorUnitSymbolParam = createParameter("@MajorUnitSymbol", DbType.Text, item.getMajorUnitSymbol());
		parameterList.add(majorUnitSymbolParam);

		DbParameterSingleValue minorUnitSymbolParam = createParameter("@MinorUnitSymbol", DbType.Text, item.getMinorUnitSymbol());
		parameterList.add(minorUnitSymbolParam);

		DbParameterSingleValue nameParam = createParameter("@Name", DbType.Text, item.getName());
		parameterList.add(nameParam);

		return parameterList;
	}


	private Currency deleteEntity(Currency item)
		throws LibraryException
	{
		// This runs without a transaction, binds only the key and does not check whether any row
		// was removed.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue identifier =
			this.createParameter("@CurrencyId", DbType.Integer, item.getCurrencyId());
		parameterList.add(identifier);

		query.setQueryTemplate(CurrencyRepository.DeleteQuery);
		query.setParameterList(parameterList);

		_connector.executeNonQuery(query);

		return null;
	}

	private Currency insertEntity(Currency item)
		throws Exception
	{
		try
		{
			// The pool lookup and the insert both follow beginTransaction, so an exception from
			// either reaches the rollback below and is rethrown.
			_connector.beginTransaction();
			
			Integer id = item.getCurrencyId();

			// No identifier assigned yet: take the next one from the table pool
			if (id == 0)
			{
				// An item that already carries an id, say 15, skips this and is inserted as 15.
				TablePool pool =
					new TablePoolRepository(null).getNextUniqueId(CurrencyRepository.TableName);
				id = pool.getTableUniqueId();
			}
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(CurrencyRepository.InsertQuery);

			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);

			// The id and state are written back only after the insert succeeds, so a failed insert
			// leaves the item's id and New state untouched.
			item.setCurrencyId(id);
			item.setState(EntityState.Unchanged);
			_connector.commitTransaction();
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}
		return item;
	}

	private Currency updateEntity(Currency item)
		throws Exception
	{
		try
		{
			_connector.beginTransaction();

			// Writing this id back below leaves it as it was, since UpdateQuery never changes
			// CurrencyId.
			int id = item.getCurrencyId();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(CurrencyRepository.UpdateQuery);

			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);

			item.setCurrencyId(id);
			item.setState(EntityState.Unchanged);

			_connector.commitTransaction();
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}
		return item;
	}
}
