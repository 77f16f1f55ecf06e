/*
 * Persists ConsumerPromotionRoleType entities, each an id and a name, in the
 * dbo_ConsumerPromotionRoleType table through the inherited connector. find reads one row into an
 * entity marked Unchanged. modify routes an entity by its state to an insert, update or delete,
 * each built from the SQL templates below. Inserts and updates each run in their own transaction
 * and roll back on any exception. Deletes run without a transaction and hand back null.
 */
package mobile.touch.repository.consumerpromotion;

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

import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleType;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class ConsumerPromotionRoleTypeRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	private static final String DeleteQuery = "delete from dbo_ConsumerPromotionRoleType \n" +
											  		"where \n" +
											  			"ConsumerPromotionRoleTypeId = @ConsumerPromotionRoleTypeId \n";

	/**
	 * The id is written explicitly rather than generated by the table, so insertEntity must have a
	 * non-zero id ready before running it.
	 */
	private static final String InsertQuery = "insert into dbo_ConsumerPromotionRoleType ( \n" +
											  		"ConsumerPromotionRoleTypeId, \n" +
											  		"Name \n" +
											  	") values ( \n" +
											  		"@ConsumerPromotionRoleTypeId, \n" +
											  		"@Name)";

	/**
	 * There is no where clause here; find hands this to the inherited bindParameters together with
	 * the entity identity and runs whatever template that returns.
	 */
	private static final String SelectQuery = "select \n" +
											  		"ConsumerPromotionRoleTypeId, \n" +
											  		"Name \n" +
											  	"from \n" +
											  		"dbo_ConsumerPromotionRoleType\n";

	/**
	 * Key under which the table pool hands out new ids in insertEntity.
	 */
	private static final String TableName = "dbo_ConsumerPromotionRoleType";

	/**
	 * Only Name changes; the id serves as the lookup key and is never rewritten.
	 */
	private static final String UpdateQuery = "update \n" +
											  		"dbo_ConsumerPromotionRoleType \n" +
											  	"set \n" +
											  		"Name = @Name \n" +
											  	"where \n" +
											  		"ConsumerPromotionRoleTypeId = @ConsumerPromotionRoleTypeId";

	public ConsumerPromotionRoleTypeRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);
	}

	/**
	 * Returns null when the query yields no row. When rows exist, only the first is read, and the
	 * reader is closed before returning.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);
		
		ConsumerPromotionRoleType entity = null;
		
		if (reader.nextResult() == true)
		{
			// Column ordinals are resolved once from the reader so createEntity can read by
			// position.
			int[] indexTable = createIndexTable(reader);
			entity = createEntity(reader, indexTable);
			entity.setState(EntityState.Unchanged);
		}
		
		reader.close();
		return entity;
	}

	/**
	 * Unchanged entities pass through untouched, New and Changed ones come back saved and marked
	 * Unchanged, and Deleted ones come back as null. Any other state throws a LibraryException
	 * with a dictionary-translated message. The three writing states cast the item, so callers
	 * must pass a ConsumerPromotionRoleType for them.
	 */
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		switch (item.getState())
		{
			case Unchanged : break;
			case New : item = insertEntity((ConsumerPromotionRoleType) item); break;
			case Changed : item = updateEntity((ConsumerPromotionRoleType) item); break;
			case Deleted : item = deleteEntity((ConsumerPromotionRoleType) item); break;
			default: throw new LibraryException(Dictionary.getInstance().translate("C06E4CCE-1B92-4A00-A87D-AC48ADC7FD08", "Nieobsługiwany stan encji.", ContextType.Error));
		}

		return item;
	}

	private ConsumerPromotionRoleType createEntity(IDataReader reader, int[] indexTable)
	{
		Integer consumerPromotionRoleTypeId = reader.getInt32(indexTable[0]);
		String name = reader.getString(indexTable[1]);

		ConsumerPromotionRoleType result = new ConsumerPromotionRoleType();
		result.setConsumerPromotionRoleTypeId(consumerPromotionRoleTypeId);
		result.setName(name);
		return result;
	}

	/**
	 * Slot 0 holds the id ordinal and slot 1 the Name ordinal; createEntity relies on this order.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = new int[]
		{
			reader.getOrdinal("ConsumerPromotionRoleTypeId"),
			reader.getOrdinal("Name"),
		};
		return result;
	}

	/**
	 * Builds the two parameters shared by the insert and update templates. The id comes in
	 * separately so insertEntity can pass a freshly pooled one before it is set on the item.
	 */
	private List<DbParameter> createParams(ConsumerPromotionRoleType item, java.lang.Integer id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue identifierParam = createParameter("@ConsumerPromotionRoleTypeId", DbType.Integer, id);
		parameterList.add(identifierParam);

		DbParameterSingleValue nameParam = createParameter("@Name", DbType.Text, item.getName());
		parameterList.add(nameParam);

		return parameterList;
	}

	private ConsumerPromotionRoleType deleteEntity(ConsumerPromotionRoleType item)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue identifier = createParameter("@ConsumerPromotionRoleTypeId", DbType.Integer, item.getConsumerPromotionRoleTypeId());
		parameterList.add(identifier);
		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);
		this._connector.executeNonQuery(query);
		// The null return tells modify's caller the entity no longer exists.
		item = null;
		return item;
	}

	private ConsumerPromotionRoleType insertEntity(ConsumerPromotionRoleType item)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();

			java.lang.Integer id = item.getConsumerPromotionRoleTypeId();

			// Zero marks an entity without a key yet. For example, id 0 takes the next unique id
			// for dbo_ConsumerPromotionRoleType from the pool, while id 7 skips the pool and is
			// inserted as 7.
			if (id.intValue() == 0)
			{
				TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
				TablePool pool = tablePoolRepository.getNextUniqueId(TableName);
				id = pool.getTableUniqueId();
			}

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(InsertQuery);
			List<DbParameter> parameterList = createParams(item, id);
			query.setParameterList(parameterList);
			this._connector.executeNonQuery(query);

			// The key goes onto the item only after the insert ran, so a failing insert leaves the
			// item's id as it was.
			item.setConsumerPromotionRoleTypeId(id);
			item.setState(EntityState.Unchanged);
			this._connector.commitTransaction();
			return item;
		}
		catch (java.lang.Exception ex)
		{
			// Rolls back and rethrows the same exception, so the caller sees the original failure.
			this._connector.rollbackTransaction();
			throw ex;
		}
	}

	private ConsumerPromotionRoleType updateEntity(ConsumerPromotionRoleType item)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();

			int id = item.getConsumerPromotionRoleTypeId();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);
			List<DbParameter> parameterList = createParams(item, id);
			query.setParameterList(parameterList);
			this._connector.executeNonQuery(query);

			// The id is written back unchanged; only the state reset changes the item here.
			item.setConsumerPromotionRoleTypeId(id);
			item.setState(EntityState.Unchanged);
			this._connector.commitTransaction();
			return item;
		}
		catch (java.lang.Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}
}
