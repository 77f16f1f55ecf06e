/*
 * Maps rows of dbo_ConsumerPromotionRoleDefinition to ConsumerPromotionRoleDefinition entities and
 * writes them back through the inherited _connector. Reads build a query, resolve column ordinals
 * once with createIndexTable, turn each row into an entity through createEntity, and mark it
 * Unchanged. Writes go through modify, which dispatches on the entity state to insertEntity,
 * updateEntity or deleteEntity. Insert and update share createParams, so both statements bind the
 * same nine named parameters. Insert and update each run in their own transaction, which is rolled
 * back and rethrown on any exception; delete runs its single statement without one.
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

import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentLinkType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleMultiplicity;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Entities travel as EntityElement and are cast to ConsumerPromotionRoleDefinition in modify and
 * find, so any item given to modify in New, Changed or Deleted state must be that type.
 */
public class ConsumerPromotionRoleDefinitionRepository
		extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * The same nine column names are looked up by createIndexTable.
	 * getConsumerPromotionRoleDefinitions appends its where clause directly after the trailing
	 * table name.
	 */
	private static final String SelectQuery = 
		"select \n" +
		"  ActivityContextFilterDefinitionId, \n" +
		"  AvailabilityRuleSetId, \n" +
		"  ConsumerPromotionDocumentLinkTypeId, \n" +
		"  ConsumerPromotionRoleDefinitionId, \n" +
		"  ConsumerPromotionRoleMultiplicityId, \n" +
		"  ConsumerPromotionRoleTypeId, \n" +
		"  ConsumerPromotionTypeId, \n" +
		"  MandatoryRuleSetId, \n" +
		"  ActionDefinitionAvailabilityId \n" +
		"from \n" +
		"  dbo_ConsumerPromotionRoleDefinition \n" +
		"";
	
	/**
	 * Placeholder names must match the ones built in createParams; the key column is inserted
	 * explicitly, not generated by the database.
	 */
	private static final String InsertQuery =
		"insert into dbo_ConsumerPromotionRoleDefinition ( \n" +
		"ActivityContextFilterDefinitionId, \n" +
		"AvailabilityRuleSetId, \n" +
		"ConsumerPromotionDocumentLinkTypeId, \n" +
		"ConsumerPromotionRoleDefinitionId, \n" +
		"ConsumerPromotionRoleMultiplicityId, \n" +
		"ConsumerPromotionRoleTypeId, \n" +
		"ConsumerPromotionTypeId, \n" +
		"MandatoryRuleSetId,\n" +
		"ActionDefinitionAvailabilityId \n" +
		") values ( \n" +
		"@ActivityContextFilterDefinitionId, \n" +
		"@AvailabilityRuleSetId, \n" +
		"@ConsumerPromotionDocumentLinkTypeId, \n" +
		"@ConsumerPromotionRoleDefinitionId, \n" +
		"@ConsumerPromotionRoleMultiplicityId, \n" +
		"@ConsumerPromotionRoleTypeId, \n" +
		"@ConsumerPromotionTypeId, \n" +
		"@MandatoryRuleSetId, \n" +
		"@ActionDefinitionAvailabilityId" +
		")";
	
	/**
	 * Every non-key column is overwritten from the entity, even if only one field changed; the key
	 * only selects the row.
	 */
	private static final String UpdateQuery = 	
		"update \n" +
		"  dbo_ConsumerPromotionRoleDefinition \n" +
		"set \n" +
		"  ActivityContextFilterDefinitionId = @ActivityContextFilterDefinitionId, \n" +
		"  AvailabilityRuleSetId = @AvailabilityRuleSetId, \n" +
		"  ConsumerPromotionDocumentLinkTypeId = @ConsumerPromotionDocumentLinkTypeId, \n" +
		"  ConsumerPromotionRoleMultiplicityId = @ConsumerPromotionRoleMultiplicityId, \n" +
		"  ConsumerPromotionRoleTypeId = @ConsumerPromotionRoleTypeId, \n" +
		"  ConsumerPromotionTypeId = @ConsumerPromotionTypeId, \n" +
		"  MandatoryRuleSetId = @MandatoryRuleSetId, \n" +
		"ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId \n" +
		" where \n" +
		"  ConsumerPromotionRoleDefinitionId = @ConsumerPromotionRoleDefinitionId";
		
	/**
	 * Binds only the key, which deleteEntity supplies as its single parameter.
	 */
	private static final String DeleteQuery =
		"delete from dbo_ConsumerPromotionRoleDefinition \n" +
		"where \n" +
		"  ConsumerPromotionRoleDefinitionId = @ConsumerPromotionRoleDefinitionId \n" +
		"";		
	
	private static final String TableName = "dbo_ConsumerPromotionRoleDefinition";
	
	/**
	 * Finds the key of the definition matching a promotion type, role type and multiplicity;
	 * getConsumerPromotionRoleDefinitionId runs it through executeScalar.
	 */
	private static final String SelectConsumerPromotionRoleDefinitionIdQuery =
		"select \n" +
		"  ConsumerPromotionRoleDefinitionId \n" +
		"from \n" + 
		"  dbo_ConsumerPromotionRoleDefinition \n" +
		"where \n" +
		"   ConsumerPromotionTypeId = @ConsumerPromotionTypeId \n" + 
		"  and ConsumerPromotionRoleTypeId = @ConsumerPromotionRoleTypeId \n" +
		"  and ConsumerPromotionRoleMultiplicityId = @ConsumerPromotionRoleMultiplicityId";
	
	public ConsumerPromotionRoleDefinitionRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}
	
	/**
	 * Returns null when the query yields no row; when several rows come back, only the first
	 * becomes an entity. The inherited bindParameters fills parameterList for the identity and
	 * returns the query text to run.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		ConsumerPromotionRoleDefinition entity = null;

		// Ordinals are resolved only once a row is known to exist.
		if (reader.nextResult())
		{
			int[] indexTable = this.createIndexTable(reader);
			entity = this.createEntity(reader, indexTable);
			entity.setState(EntityState.Unchanged);
		}
		
		reader.close();
		
		return entity;
	}
	
	/**
	 * Returns null when the scalar result is null, for example when no row matches the three ids;
	 * a non-null result must be an Integer for the cast to succeed.
	 */
	public Integer getConsumerPromotionRoleDefinitionId(
			Integer consumerPromotionTypeId,
			Integer consumerPromotionRoleTypeId,
			Integer consumerPromotionRoleMultiplicityId)
	throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SelectConsumerPromotionRoleDefinitionIdQuery);
		
		query.addSingleParameter("@ConsumerPromotionTypeId", DbType.Integer, 	consumerPromotionTypeId);
		query.addSingleParameter("@ConsumerPromotionRoleTypeId", DbType.Integer, consumerPromotionRoleTypeId);
		query.addSingleParameter("@ConsumerPromotionRoleMultiplicityId", DbType.Integer, consumerPromotionRoleMultiplicityId);
		
		Object value = _connector.executeScalar(query);
		value = value != null ? (Integer)value : null;
		
		return (Integer)value;
	}
	
	/**
	 * Returns every definition of one promotion type, each marked Unchanged; the list is empty
	 * when nothing matches.
	 */
	public List<ConsumerPromotionRoleDefinition> getConsumerPromotionRoleDefinitions(Integer consumerPromotionTypeId)
			throws Exception
	{
		// SelectQuery ends with the table name and a newline, so the text becomes "... from
		// dbo_ConsumerPromotionRoleDefinition where ConsumerPromotionTypeId =
		// @ConsumerPromotionTypeId".
		String queryStr = new StringBuilder(SelectQuery)
							.append(" where ConsumerPromotionTypeId = @ConsumerPromotionTypeId ")
							.toString();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		parameterList.add(new DbParameterSingleValue("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId));
		
		query.setQueryTemplate(queryStr);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		List<ConsumerPromotionRoleDefinition> result = new ArrayList<ConsumerPromotionRoleDefinition>();
		// Ordinals are resolved once and reused for every row read below.
		int[] indexTable = this.createIndexTable(reader);
		
		while (reader.nextResult())
		{
			ConsumerPromotionRoleDefinition entity = this.createEntity(reader, indexTable);
			entity.setState(EntityState.Unchanged);
			result.add(entity);
		}
		
		reader.close();
        
		return result;
	}

	/**
	 * Unchanged items are returned as they are. For Deleted the result is null, because
	 * deleteEntity returns null, so callers get nothing back after a delete. New and Changed items
	 * come back with state Unchanged and their key set.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		switch (item.getState())
		{
			case Unchanged:
				break;
				
			case New:
				item = this.insertEntity((ConsumerPromotionRoleDefinition)item);
				break;
				
			case Changed:
				item = this.updateEntity((ConsumerPromotionRoleDefinition)item);
				break;
			case Deleted:
				item = this.deleteEntity((ConsumerPromotionRoleDefinition)item);
                break;				
			// Any other state raises a LibraryException whose message is looked up in the
			// Dictionary by its key.
			default:
				throw new LibraryException(Dictionary.getInstance().translate(				
						"23CB1C5E-F6AB-4FF0-B932-DEF4A95D6110",
		                "Nieobsługiwany stan encji.",
		                ContextType.Error));			
		}
		
		return item;	
	}
	
	/**
	 * Reads the nine columns through the ordinal table, so positions 0 to 8 must follow the order
	 * of names in createIndexTable. Positions 0, 7 and 8 are read with getNInt32, the other six
	 * with getInt32. The multiplicity and link type ids are converted with getType before being
	 * set on the entity.
	 */
	private ConsumerPromotionRoleDefinition createEntity(IDataReader reader, int[] indexTable)
	{
		Integer activityContextFilterDefinitionId = reader.getNInt32(indexTable[0]);
		Integer availabilityRuleSetId			  = reader.getInt32(indexTable[1]);
		Integer consumerPromotionDocumentLinkTypeId = reader.getInt32(indexTable[2]);
		Integer consumerPromotionRoleDefinitionId = reader.getInt32(indexTable[3]);
		Integer consumerPromotionRoleMultiplicityId = reader.getInt32(indexTable[4]);
		Integer consumerPromotionRoleTypeId       = reader.getInt32(indexTable[5]);
		Integer consumerPromotionTypeId           = reader.getInt32(indexTable[6]);
		Integer mandatoryRuleSetId                = reader.getNInt32(indexTable[7]);
		Integer actionDefinitionAvailabilityId    = reader.getNInt32(indexTable[8]);
		
		ConsumerPromotionRoleMultiplicity consumerPromotionRoleMultiplicity =
				ConsumerPromotionRoleMultiplicity.getType(consumerPromotionRoleMultiplicityId);
		ConsumerPromotionDocumentLinkType consumerPromotionDocumentLinkType =
				ConsumerPromotionDocumentLinkType.getType(consumerPromotionDocumentLinkTypeId);
		
		ConsumerPromotionRoleDefinition result = new ConsumerPromotionRoleDefinition();
		
		result.setActivityContextFilterDefinitionId(activityContextFilterDefinitionId);
		result.setAvailabilityRuleSetId(availabilityRuleSetId);
		result.setConsumerPromotionDocumentLinkType(consumerPromotionDocumentLinkType);
		result.setConsumerPromotionRoleDefinitionId(consumerPromotionRoleDefinitionId);
		result.setConsumerPromotionRoleMultiplicity(consumerPromotionRoleMultiplicity);
		result.setConsumerPromotionRoleTypeId(consumerPromotionRoleTypeId);
		result.setConsumerPromotionTypeId(consumerPromotionTypeId);
		result.setMandatoryRuleSetId(mandatoryRuleSetId);
		result.setActionDefinitionAvailabilityId(actionDefinitionAvailabilityId);
		
		return result;
	}
	
	/**
	 * The order of names defines the index positions that createEntity reads. Adding a column
	 * means adding its name here and reading it at the same position there.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = new int[]
		{
				reader.getOrdinal("ActivityContextFilterDefinitionId"),
				reader.getOrdinal("AvailabilityRuleSetId"),
				reader.getOrdinal("ConsumerPromotionDocumentLinkTypeId"),
				reader.getOrdinal("ConsumerPromotionRoleDefinitionId"),
				reader.getOrdinal("ConsumerPromotionRoleMultiplicityId"),
				reader.getOrdinal("ConsumerPromotionRoleTypeId"),
				reader.getOrdinal("ConsumerPromotionTypeId"),
				reader.getOrdinal("MandatoryRuleSetId"),
				reader.getOrdinal("ActionDefinitionAvailabilityId")
		};
		
		return result;
	}
	
	/**
	 * Builds the nine parameters shared by InsertQuery and UpdateQuery. The key comes from id
	 * rather than from the item, so insertEntity can pass a freshly drawn pool id. The link type
	 * and multiplicity must be set on the item, since getValue is called on each to get the stored
	 * id.
	 */
	private List<DbParameter> createParams(ConsumerPromotionRoleDefinition item, Integer  id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue activityContextFilterDefinitionIdParam =
				this.createParameter("@ActivityContextFilterDefinitionId",
						DbType.Integer,
						item.getActivityContextFilterDefinitionId());
		
		parameterList.add(activityContextFilterDefinitionIdParam);
		
		DbParameterSingleValue availabilityRuleSetIdParam =
				this.createParameter("@AvailabilityRuleSetId",
						DbType.Integer,
						item.getAvailabilityRuleSetId());
		
		parameterList.add(availabilityRuleSetIdParam);
		
		DbParameterSingleValue consumerPromotionDocumentLinkTypeIdParam =
				this.createParameter("@ConsumerPromotionDocumentLinkTypeId",
						DbType.Integer,
						item.getConsumerPromotionDocumentLinkType().getValue());
		
		parameterList.add(consumerPromotionDocumentLinkTypeIdParam);
				
		DbParameterSingleValue consumerPromotionRoleDefinitionIdParam =
				this.createParameter("@ConsumerPromotionRoleDefinitionId",
					DbType.Integer,
					id);
		
		parameterList.add(consumerPromotionRoleDefinitionIdParam);	
		
		DbParameterSingleValue consumerPromotionRoleMultiplicityIdParam =
			this.createParameter("@ConsumerPromotionRoleMultiplicityId",
				DbType.Integer,
				item.getConsumerPromotionRoleMultiplicity().getValue());
		
		parameterList.add(consumerPromotionRoleMultiplicityIdParam);	
		
		DbParameterSingleValue consumerPromotionRoleTypeIdParam =
			this.createParameter("@ConsumerPromotionRoleTypeId",
				DbType.Integer,
				item.getConsumerPromotionRoleTypeId());
		
		parameterList.add(consumerPromotionRoleTypeIdParam);	
		
		DbParameterSingleValue consumerPromotionTypeIdParam =
			this.createParameter("@ConsumerPromotionTypeId",
					DbType.Integer,
					item.getConsumerPromotionTypeId());
		
		parameterList.add(consumerPromotionTypeIdParam);
		
		DbParameterSingleValue mandatoryRuleSetIdParam =
			this.createParameter("@MandatoryRuleSetId",
						DbType.Integer,
						item.getMandatoryRuleSetId());
			
		parameterList.add(mandatoryRuleSetIdParam);
		
		DbParameterSingleValue actionDefinitionAvailabilityIdParam =
				this.createParameter("@ActionDefinitionAvailabilityId",
						DbType.Integer,
						item.getActionDefinitionAvailabilityId());
		
		parameterList.add(actionDefinitionAvailabilityIdParam);
		
		return parameterList;
	}	
	
	/**
	 * Deletes by key only and always returns null, which modify hands back to its caller; no
	 * transaction is opened here.
	 */
	private ConsumerPromotionRoleDefinition deleteEntity (ConsumerPromotionRoleDefinition item) 
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier =
				this.createParameter("@ConsumerPromotionRoleDefinitionId",
					DbType.Integer,
					item.getConsumerPromotionRoleDefinitionId());
				
		parameterList.add(identifier);
				
		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);
			
		_connector.executeNonQuery(query);
		
		return null;
		
	}
	
	/**
	 * Runs inside a transaction; any exception rolls it back and is rethrown unchanged.
	 */
	private ConsumerPromotionRoleDefinition insertEntity(ConsumerPromotionRoleDefinition item) 
			throws Exception
	{
		try
		{
			_connector.beginTransaction();

			Integer id = item.getConsumerPromotionRoleDefinitionId();			
			
			// An id of 0 means the item has no key yet, so the next unique id for this table is
			// drawn from the table pool. For example, an item with id 0 is inserted with the
			// pool's next value and then carries that value.
			if (id == 0)
			{
				TablePool pool = new TablePoolRepository(null).getNextUniqueId(TableName);
				id = pool.getTableUniqueId();
			}
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(InsertQuery);			
			
			List<DbParameter> parameterList = this.createParams(item, id);
			
			query.setParameterList(parameterList);	
			
			_connector.executeNonQuery(query);
		
			// Key and state are written back only after the insert has executed, so the caller's
			// instance matches the stored row.
			item.setConsumerPromotionRoleDefinitionId(id);
			item.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
			
			return item;	
		}
		catch(Exception ex)
		{
			_connector.rollbackTransaction();
			
			throw(ex);
		}
	}
	
	/**
	 * Uses the same transaction handling as insertEntity. The key is never changed here; it only
	 * selects the row in the where clause of UpdateQuery.
	 */
	private ConsumerPromotionRoleDefinition updateEntity(ConsumerPromotionRoleDefinition item) 
			throws Exception
	{
		try
		{
			_connector.beginTransaction();

			// Assigning to int unboxes the key, so the item must carry a non-null id.
			int id = item.getConsumerPromotionRoleDefinitionId();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);
			
			List<DbParameter> parameterList = this.createParams(item, id);			

			query.setParameterList(parameterList);	
			
			_connector.executeNonQuery(query);

			item.setConsumerPromotionRoleDefinitionId(id);
			item.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
			
			return item;
		}
		catch(Exception ex)
		{
			_connector.rollbackTransaction();
			
			throw(ex);
		}
	}
}
