/*
 * Maps rows of the dbo_BudgetLog table to and from BudgetLog entities through the inherited
 * connector. Reads go through createIndexTable, which finds each column's position by name once
 * per reader, and createEntity, which turns the current row into a BudgetLog using those
 * positions. find returns the first matching row, and findLogsForFact returns every row tied to
 * one fact. Writes enter through modify, which dispatches on the entity state to insertEntity,
 * updateEntity or deleteEntity. Insert and update share createParams and wrap their statement
 * between beginTransaction and commitTransaction, while the two bulk delete methods remove all
 * rows for given fact elements in one statement.
 */
package mobile.touch.repository.budget;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.budget.BudgetLog;
import mobile.touch.domain.entity.budget.BudgetOperationType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * The class is typed on EntityElement to fit the generic repository contract. Items in the New,
 * Changed or Deleted state must be BudgetLog instances, or the cast in modify throws
 * ClassCastException.
 */
public class BudgetLogRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Used as the key passed to the TablePool id generator in insertEntity; the queries below name
	 * the same table literally.
	 */
	private final static String TableName = "dbo_BudgetLog";
	
	/**
	 * Selects all 28 columns that createEntity reads and has no filter of its own; find hands it
	 * to the inherited bindParameters together with the identity. The column order here does not
	 * matter, because values are located by name through createIndexTable.
	 */
	private final static String SelectQuery = 
			"select "
			+ "AppUserId, "
			+ "BudgetDocumentDimensionElementDefinitionId, "
			+ "BudgetId, "
			+ "BudgetLogId, "
			+ "BudgetOperationTypeId, "
			+ "BudgetPartyDimensionElementDefinitionId, "
			+ "BudgetPlanId, "
			+ "BudgetProductDimensionElementDefinitionId, "
			+ "BudgetStructureDimensionElementDefinitionId, "
			+ "BudgetTimeDimensionElementDefinitionId,"
			+ "BudgetSalesPromotionDimensionElementDefinitionId, "
			+ "BudgetTypeId, "
			+ "ChangeDate, "
			+ "DocumentEntityElementId, "
			+ "EntityElementId, "
			+ "EntityId, "
			+ "IncludedDate, "
			+ "IsIncluded, "
			+ "PartyEntityElementId, "
			+ "ProductEntityElementId, "
			+ "StructureEntityElementId, "
			+ "TimeEntityElementId,"
			+ "SalesPromotionEntityElementId, "
			+ "ValueAfterChange, "
			+ "ValueChange, "
			+ "BudgetConsumerPromotionDimensionElementDefinitionId, \n" 
			+ "ConsumerPromotionEntityElementId \n" 
			+ ",BudgetUseDefinitionId \n" 
			+ "from dbo_BudgetLog";
	
	/**
	 * Holds the same 28 columns as SelectQuery, restricted to one fact by EntityId and
	 * EntityElementId. findLogsForFact binds both parameters, so neither may be null when this
	 * runs.
	 */
	private final static String SelectListQuery = 
			"select "
			+ "AppUserId, "
			+ "BudgetDocumentDimensionElementDefinitionId, "
			+ "BudgetId, "
			+ "BudgetLogId, "
			+ "BudgetOperationTypeId, "
			+ "BudgetPartyDimensionElementDefinitionId, "
			+ "BudgetPlanId, "
			+ "BudgetProductDimensionElementDefinitionId, "
			+ "BudgetStructureDimensionElementDefinitionId, "
			+ "BudgetTimeDimensionElementDefinitionId,"
			+ "BudgetSalesPromotionDimensionElementDefinitionId, "
			+ "BudgetTypeId, "
			+ "ChangeDate, "
			+ "DocumentEntityElementId, "
			+ "EntityElementId, "
			+ "EntityId, "
			+ "IncludedDate, "
			+ "IsIncluded, "
			+ "PartyEntityElementId, "
			+ "ProductEntityElementId, "
			+ "StructureEntityElementId, "
			+ "TimeEntityElementId,"
			+ "SalesPromotionEntityElementId, "
			+ "ValueAfterChange, "
			+ "ValueChange, "
			+ "BudgetConsumerPromotionDimensionElementDefinitionId, \n" 
			+ "ConsumerPromotionEntityElementId, \n" 
			+ "BudgetUseDefinitionId \n" 
			+ "from dbo_BudgetLog"
			+ " where EntityId = @EntityId and EntityElementId = @EntityElementId ";
	
	/**
	 * Writes 29 columns: the 28 that are read back plus CreatorAppUserId, which only the writers
	 * set. Every @ name here needs a parameter of the same name in createParams.
	 */
	private final static String InsertQuery = "insert into dbo_BudgetLog ( "
			+ "AppUserId, "
			+ "BudgetDocumentDimensionElementDefinitionId, "
			+ "BudgetId, "
			+ "BudgetLogId, "
			+ "BudgetOperationTypeId, "
			+ "BudgetPartyDimensionElementDefinitionId, "
			+ "BudgetPlanId, "
			+ "BudgetProductDimensionElementDefinitionId, "
			+ "BudgetStructureDimensionElementDefinitionId, "
			+ "BudgetTimeDimensionElementDefinitionId, "
			+ "BudgetTypeId, "
			+ "ChangeDate, "
			+ "DocumentEntityElementId, "
			+ "EntityElementId, "
			+ "EntityId, "
			+ "IncludedDate, "
			+ "IsIncluded, "
			+ "PartyEntityElementId, "
			+ "ProductEntityElementId, "
			+ "StructureEntityElementId, "
			+ "TimeEntityElementId, "
			+ "ValueAfterChange, "
			+ "ValueChange,"
			+ "BudgetSalesPromotionDimensionElementDefinitionId, "
			+ "SalesPromotionEntityElementId, "
			+ "BudgetConsumerPromotionDimensionElementDefinitionId, \n" 
			+ "ConsumerPromotionEntityElementId, \n" 
			+ "CreatorAppUserId,\n "
			+ "BudgetUseDefinitionId )"
			+ " values ( "
			+ "@AppUserId, "
			+ "@BudgetDocumentDimensionElementDefinitionId, "
			+ "@BudgetId, "
			+ "@BudgetLogId, "
			+ "@BudgetOperationTypeId, "
			+ "@BudgetPartyDimensionElementDefinitionId, "
			+ "@BudgetPlanId, "
			+ "@BudgetProductDimensionElementDefinitionId, "
			+ "@BudgetStructureDimensionElementDefinitionId, "
			+ "@BudgetTimeDimensionElementDefinitionId, "
			+ "@BudgetTypeId, "
			+ "@ChangeDate, "
			+ "@DocumentEntityElementId, "
			+ "@EntityElementId, "
			+ "@EntityId, "
			+ "@IncludedDate, "
			+ "@IsIncluded, "
			+ "@PartyEntityElementId, "
			+ "@ProductEntityElementId, "
			+ "@StructureEntityElementId, "
			+ "@TimeEntityElementId, "
			+ "@ValueAfterChange, "
			+ "@ValueChange, "
			+ "@BudgetSalesPromotionDimensionElementDefinitionId, "
			+ "@SalesPromotionEntityElementId, "
			+ "@BudgetConsumerPromotionDimensionElementDefinitionId, \n" 
			+ "@ConsumerPromotionEntityElementId, \n" 
			+ "@CreatorAppUserId, \n"
			+ "@BudgetUseDefinitionId)";
	
	/**
	 * BudgetLogId appears only in the where clause, so the key itself is never changed. The
	 * parameter list is the same one createParams builds for inserts.
	 */
	private final static String UpdateQuery = "update dbo_BudgetLog set "
			+ "AppUserId = @AppUserId, "
			+ "BudgetDocumentDimensionElementDefinitionId = @BudgetDocumentDimensionElementDefinitionId, "
			+ "BudgetId = @BudgetId, "
			+ "BudgetOperationTypeId = @BudgetOperationTypeId, "
			+ "BudgetPartyDimensionElementDefinitionId = @BudgetPartyDimensionElementDefinitionId, "
			+ "BudgetPlanId = @BudgetPlanId, "
			+ "BudgetProductDimensionElementDefinitionId = @BudgetProductDimensionElementDefinitionId, "
			+ "BudgetStructureDimensionElementDefinitionId = @BudgetStructureDimensionElementDefinitionId, "
			+ "BudgetTimeDimensionElementDefinitionId = @BudgetTimeDimensionElementDefinitionId, "
			+ "BudgetTypeId = @BudgetTypeId, "
			+ "ChangeDate = @ChangeDate, "
			+ "DocumentEntityElementId = @DocumentEntityElementId, "
			+ "EntityElementId = @EntityElementId, "
			+ "EntityId = @EntityId, "
			+ "IncludedDate = @IncludedDate, "
			+ "IsIncluded = @IsIncluded, "
			+ "PartyEntityElementId = @PartyEntityElementId, "
			+ "ProductEntityElementId = @ProductEntityElementId, "
			+ "StructureEntityElementId = @StructureEntityElementId, "
			+ "TimeEntityElementId = @TimeEntityElementId, "
			+ "ValueAfterChange = @ValueAfterChange, "
			+ "ValueChange = @ValueChange,"
			+ "BudgetSalesPromotionDimensionElementDefinitionId = @BudgetSalesPromotionDimensionElementDefinitionId, "
			+ "SalesPromotionEntityElementId = @SalesPromotionEntityElementId, "
			+ "BudgetConsumerPromotionDimensionElementDefinitionId = @BudgetConsumerPromotionDimensionElementDefinitionId, \n" 
			+ "ConsumerPromotionEntityElementId = @ConsumerPromotionEntityElementId, \n" 
			+ "CreatorAppUserId = @CreatorAppUserId, \n"
			+ "BudgetUseDefinitionId = @BudgetUseDefinitionId "
			+ "where BudgetLogId = @BudgetLogId";
	
	/**
	 * Removes one row by its key; deleteEntity uses it.
	 */
	private final static String DeleteQuery = "delete from dbo_BudgetLog where BudgetLogId = @BudgetLogId";
	
	private final static String DeleteListQuery = "delete from dbo_BudgetLog where EntityId = @EntityId and EntityElementId in (@EntityElementIds)";
	
	public BudgetLogRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);		
	}
			
	/**
	 * Handles a single fact element by wrapping the id in a one-element list and delegating. A
	 * null entityElementId makes this a no-op here, and a null entityId is caught by the early
	 * return in deleteBudgetLogsForFacts.
	 */
	public void deleteBudgetLogsForFact(Integer entityId, Integer entityElementId) throws Exception
	{
		if (entityElementId != null)
		{
			List<Integer> EntityElementIds = new ArrayList<Integer>(1);
			
			EntityElementIds.add(entityElementId);
			this.deleteBudgetLogsForFacts(entityId, EntityElementIds);
		}
	}
	
	/**
	 * Deletes every log row whose EntityId equals entityId and whose EntityElementId is in
	 * entityElementIds, in one statement and without a transaction of its own. Duplicate ids in
	 * the list are harmless, since IN matches each row once.
	 */
	public void deleteBudgetLogsForFacts(Integer entityId, List<Integer> entityElementIds) throws Exception
	{
		String EntityElementIdsQuery;
		DbExecuteSingleQuery Query;
		List<DbParameter> ParamList;
		DbParameterSingleValue EntityIdParam;
		String Template;
		
		// Returning early avoids running the delete with a null EntityId or with an empty in ()
		// list, which would not be valid SQL.
		if ((entityId == null) || (entityElementIds == null) || (entityElementIds.isEmpty()))
		{
			return;
		}
		
		// CSVUtil turns the ids into one string, and that string is spliced into the SQL text
		// below rather than bound.
		EntityElementIdsQuery = CSVUtil.arrayListToString(entityElementIds);
		
		Query = new DbExecuteSingleQuery();
		ParamList = new ArrayList<DbParameter>();
		
		// Only EntityId travels as a real parameter, and it is built directly rather than through
		// createParameter.
		EntityIdParam = new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);
		ParamList.add(EntityIdParam);
		
		// The replacement targets only the token @EntityElementIds, so the @EntityId placeholder
		// stays intact for the bound parameter.
		Template = DeleteListQuery.replace("@EntityElementIds", EntityElementIdsQuery);
		 
		Query.setQueryTemplate(Template);
		Query.setParameterList(ParamList);
		
		// Nothing about the affected row count is returned, so the caller cannot tell whether any
		// rows matched.
		this._connector.executeNonQuery(Query);		
	}
	
	/**
	 * Looks up one log by identity: bindParameters produces the final query text and fills
	 * ParamList, and only the first row read becomes a BudgetLog. Returns null when no row comes
	 * back, and the reader is closed in both cases.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery Query = new DbExecuteSingleQuery();
		List<DbParameter> ParamList = new ArrayList<DbParameter>();
		String QueryString = this.bindParameters(SelectQuery, entityIdentity, ParamList);		
		Query.setQueryTemplate(QueryString);
		Query.setParameterList(ParamList);
		IDataReader reader = this._connector.executeReader(Query);
		
		BudgetLog Entity = null;
		
		// nextResult is called once, so any further rows returned for the identity are ignored.
		if (reader.nextResult())
		{
			// The index table is built per reader, because the ordinals depend on the column
			// layout of this query's result.
			int[] IndexTable = this.createIndexTable(reader);
			
			Entity = this.createEntity(reader, IndexTable);
			// The entity is marked Unchanged so that passing it straight back to modify writes
			// nothing.
			Entity.setState(EntityState.Unchanged);
		}
					
		reader.close();
		
		return Entity;		
	}
	
	/**
	 * Returns every log row recorded for the fact's EntityId and EntityElementId, each marked
	 * Unchanged. The result is an empty list, never null, when either id is missing or no rows
	 * match.
	 */
	public List<BudgetLog> findLogsForFact(IBudgetFactSupport fact) throws Exception
	{
		DbExecuteSingleQuery Query;
		List<DbParameter> Params;
		DbParameterSingleValue Param;
		IDataReader Reader;
		
		List<BudgetLog> Result = new ArrayList<BudgetLog>();
		
		Integer FactEntityId = fact.getFactEntityId();
		Integer FactEntityElementId = fact.getFactEntityElementId();
		
		// The early return skips the query entirely instead of binding a null into the where
		// clause.
		if ((FactEntityId == null) || (FactEntityElementId == null))
		{
			return Result;
		}
		
		Query = new DbExecuteSingleQuery();
		Params = new ArrayList<DbParameter>();
		
		// Both ids are bound as Integer parameters whose names match the placeholders in
		// SelectListQuery.
		Param = this.createParameter("@EntityId", DbType.Integer, FactEntityId);
		Params.add(Param);
		
		Param = this.createParameter("@EntityElementId", DbType.Integer, FactEntityElementId);
		Params.add(Param);
		
		Query.setQueryTemplate(SelectListQuery);
		Query.setParameterList(Params);
		
		Reader = this._connector.executeReader(Query);
		
		// The ordinals are resolved once before the loop and reused for every row, since all rows
		// share one column layout.
		int[] Indexes = this.createIndexTable(Reader);
		
		// Each call moves to the next row, so the loop ends after the last matching row, or at
		// once when there is none.
		while (Reader.nextResult())
		{
			BudgetLog BudgetLog = this.createEntity(Reader, Indexes);
			
			if (BudgetLog != null)
			{
				BudgetLog.setState(EntityState.Unchanged);
				Result.add(BudgetLog);
			}			
		}
			
		Reader.close();
					
		return Result;
	}
	
	/**
	 * Dispatches on the entity state and returns what the chosen writer returns: the same item for
	 * Unchanged, the saved item (now Unchanged) for New and Changed, and null for Deleted.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{		
		switch (item.getState())
		{
			// Unchanged items are returned without touching the database.
			case Unchanged :
				break;
				
			case New : 
				item = this.insertEntity((BudgetLog)item); 
				break;
				
			case Changed :
				item = this.updateEntity((BudgetLog)item);
				break;
				
			case Deleted :
				item = this.deleteEntity((BudgetLog)item);
				break;
				
			// Any other state throws a LibraryException whose message the Dictionary looks up by
			// key, with a fallback text, in the Error context.
			default:
				throw new LibraryException(Dictionary.getInstance().translate("26CE6D28-5BCB-487D-8AC2-2FAB99AC9B1D", 
						"Nieobsługiwany stan encji.", ContextType.Error));
		}
		
		return item;
	}	
	
	/**
	 * Saves a batch of logs one at a time; a null list is a no-op, and an empty list does nothing.
	 */
	public void updateList(List<BudgetLog> logs) throws Exception
	{
		if (logs == null)
		{
			return;
		}
		
		for (BudgetLog budgetLog : logs)
		{
			// Each log saves itself through its own persist method, so this loop does not choose
			// which statement runs.
			budgetLog.persist();
		}
	}
	
	/**
	 * Builds a BudgetLog from the reader's current row using slots from createIndexTable. Slot n
	 * of indexTable must hold the ordinal of the column read as slot n here, so both methods must
	 * change together. For example, slot 23 is BudgetSalesPromotionDimensionElementDefinitionId,
	 * although that column is eleventh in the select list.
	 */
	private BudgetLog createEntity(IDataReader reader, int[] indexTable) throws Exception    
    {
		Integer AppUserId;
		Integer BudgetDocumentDimensionElementDefinitionId;
		Integer BudgetId;
		Integer BudgetLogId;
		Integer BudgetOperationTypeId;
		Integer BudgetPartyDimensionElementDefinitionId;
		Integer BudgetPlanId;
		Integer BudgetProductDimensionElementDefinitionId;
		Integer BudgetStructureDimensionElementDefinitionId;
		Integer BudgetTimeDimensionElementDefinitionId;
		Integer BudgetTypeId;
		Date ChangeDate;
		Integer DocumentEntityElementId;
		Integer EntityElementId;
		Integer EntityId;
		Date IncludedDate;
		Boolean IsIncluded;
		Integer PartyEntityElementId;
		Integer ProductEntityElementId;
		Integer StructureEntityElementId;
		Integer TimeEntityElementId;
		BigDecimal ValueAfterChange;
		BigDecimal ValueChange;
		Integer BudgetSalesPromotionDimensionElementDefinitionId;
		Integer SalesPromotionEntityElementId;
		Integer BudgetConsumerPromotionDimensionElementDefinitionId;
		Integer ConsumerPromotionEntityElementId;
		Integer BudgetUseDefinitionId;
			
		// Nullable columns follow the same pattern: isDBNull is checked first, then the typed
		// getter is called, so a database NULL yields a Java null.
		if (reader.isDBNull(indexTable[0]))
        {
			AppUserId = null;
        }
        else
        {
        	AppUserId = reader.getInt32(indexTable[0]);
        }
		if (reader.isDBNull(indexTable[1]))
        {
			BudgetDocumentDimensionElementDefinitionId = null;
        }
        else
        {
        	BudgetDocumentDimensionElementDefinitionId = reader.getInt32(indexTable[1]);
        }
		if (reader.isDBNull(indexTable[2]))
        {
			BudgetId = null;
        }
        else
        {
        	BudgetId = reader.getInt32(indexTable[2]);
        }
		
        // BudgetLogId and BudgetOperationTypeId are read without a null check; the row is expected
        // to carry both.
        BudgetLogId = reader.getInt32(indexTable[3]);
        BudgetOperationTypeId = reader.getInt32(indexTable[4]);
        
        if (reader.isDBNull(indexTable[5]))
        {
			BudgetPartyDimensionElementDefinitionId = null;
        }
        else
        {
        	BudgetPartyDimensionElementDefinitionId = reader.getInt32(indexTable[5]);
        }
		if (reader.isDBNull(indexTable[6]))
        {
			BudgetPlanId = null;
        }
        else
        {
        	BudgetPlanId = reader.getInt32(indexTable[6]);
        }
		if (reader.isDBNull(indexTable[7]))
        {
			BudgetProductDimensionElementDefinitionId = null;
        }
        else
        {
        	BudgetProductDimensionElementDefinitionId = reader.getInt32(indexTable[7]);
        }
		if (reader.isDBNull(indexTable[8]))
        {
			BudgetStructureDimensionElementDefinitionId = null;
        }
        else
        {
        	BudgetStructureDimensionElementDefinitionId = reader.getInt32(indexTable[8]);
        }
		if (reader.isDBNull(indexTable[9]))
        {
			BudgetTimeDimensionElementDefinitionId = null;
        }
        else
        {
        	BudgetTimeDimensionElementDefinitionId = reader.getInt32(indexTable[9]);
        }
		
        // BudgetTypeId and ChangeDate are likewise read without a null check.
        BudgetTypeId = reader.getInt32(indexTable[10]);
        ChangeDate = reader.getDateTime(indexTable[11]);
        
        if (reader.isDBNull(indexTable[12]))
        {
			DocumentEntityElementId = null;
        }
        else
        {
        	DocumentEntityElementId = reader.getInt32(indexTable[12]);
        }
		if (reader.isDBNull(indexTable[13]))
        {
			EntityElementId = null;
        }
        else
        {
        	EntityElementId = reader.getInt32(indexTable[13]);
        }
		if (reader.isDBNull(indexTable[14]))
        {
			EntityId = null;
        }
        else
        {
        	EntityId = reader.getInt32(indexTable[14]);
        }
		if (reader.isDBNull(indexTable[15]))
        {
			IncludedDate = null;
        }
        else
        {
        	IncludedDate = reader.getDateTime(indexTable[15]);
        }
		
        // IsIncluded is read without a null check as well.
        IsIncluded = reader.getBoolean(indexTable[16]);
		if (reader.isDBNull(indexTable[17]))
        {
			PartyEntityElementId = null;
        }
        else
        {
        	PartyEntityElementId = reader.getInt32(indexTable[17]);
        }
		if (reader.isDBNull(indexTable[18]))
        {
			ProductEntityElementId = null;
        }
        else
        {
        	ProductEntityElementId = reader.getInt32(indexTable[18]);
        }
		if (reader.isDBNull(indexTable[19]))
        {
			StructureEntityElementId = null;
        }
        else
        {
        	StructureEntityElementId = reader.getInt32(indexTable[19]);
        }
		if (reader.isDBNull(indexTable[20]))
        {
			TimeEntityElementId = null;
        }
        else
        {
        	TimeEntityElementId = reader.getInt32(indexTable[20]);
        }
		
        // Both amounts are read with getReal into BigDecimal and written back as DbType.Real in
        // createParams.
        ValueAfterChange = reader.getReal(indexTable[21]);
        ValueChange = reader.getReal(indexTable[22]);
        
        if (reader.isDBNull(indexTable[23]))
        {
			BudgetSalesPromotionDimensionElementDefinitionId = null;
        }
        else
        {
        	BudgetSalesPromotionDimensionElementDefinitionId = reader.getInt32(indexTable[23]);
        }
		if (reader.isDBNull(indexTable[24]))
        {
			SalesPromotionEntityElementId = null;
        }
        else
        {
        	SalesPromotionEntityElementId = reader.getInt32(indexTable[24]);
        }
		
		// The last three columns use getNInt32 instead of the isDBNull pattern used above.
		BudgetConsumerPromotionDimensionElementDefinitionId  = reader.getNInt32(indexTable[25]);
		ConsumerPromotionEntityElementId  = reader.getNInt32(indexTable[26]);
		BudgetUseDefinitionId = reader.getNInt32(indexTable[27]);
		
		BudgetLog Result = new BudgetLog();
		
		Result.setAppUserId(AppUserId);
		Result.setBudgetDocumentDimensionElementDefinitionId(BudgetDocumentDimensionElementDefinitionId);
		Result.setBudgetId(BudgetId);
		Result.setBudgetLogId(BudgetLogId);
		
		// getType converts the stored integer into a BudgetOperationType, and createParams
		// reverses this with getValue.
		BudgetOperationType OperationType = BudgetOperationType.getType(BudgetOperationTypeId);
		Result.setBudgetOperationType(OperationType);
		
		Result.setBudgetPartyDimensionElementDefinitionId(BudgetPartyDimensionElementDefinitionId);
		Result.setBudgetPlanId(BudgetPlanId);
		Result.setBudgetProductDimensionElementDefinitionId(BudgetProductDimensionElementDefinitionId);
		Result.setBudgetStructureDimensionElementDefinitionId(BudgetStructureDimensionElementDefinitionId);
		Result.setBudgetTimeDimensionElementDefinitionId(BudgetTimeDimensionElementDefinitionId);
		Result.setBudgetTypeId(BudgetTypeId);
		Result.setChangeDate(ChangeDate);
		Result.setDocumentEntityElementId(DocumentEntityElementId);
		Result.setEntityElementId(EntityElementId);
		Result.setEntityId(EntityId);
		Result.setIncludedDate(IncludedDate);
		Result.setIsIncluded(IsIncluded);
		Result.setPartyEntityElementId(PartyEntityElementId);
		Result.setProductEntityElementId(ProductEntityElementId);
		Result.setStructureEntityElementId(StructureEntityElementId);
		Result.setTimeEntityElementId(TimeEntityElementId);
		Result.setValueAfterChange(ValueAfterChange);
		Result.setValueChange(ValueChange);
		Result.setBudgetSalesPromotionDimensionElementDefinitionId(BudgetSalesPromotionDimensionElementDefinitionId);
		Result.setSalesPromotionEntityElementId(SalesPromotionEntityElementId);
		
		Result.setBudgetConsumerPromotionDimensionElementDefinitionId(BudgetConsumerPromotionDimensionElementDefinitionId);
		Result.setConsumerPromotionEntityElementId(ConsumerPromotionEntityElementId);
		
		Result.setBudgetUseDefinitionId(BudgetUseDefinitionId);
		
		return Result;    
    } 
	
	/**
	 * Looks up each column's ordinal by name, so the order of columns in the select text is free.
	 * The order of entries here is the contract with createEntity: entry 0 is AppUserId and entry
	 * 27 is BudgetUseDefinitionId, 28 in all.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] Result = 
			{						
				reader.getOrdinal("AppUserId"),
				reader.getOrdinal("BudgetDocumentDimensionElementDefinitionId"),
				reader.getOrdinal("BudgetId"),
				reader.getOrdinal("BudgetLogId"),
				reader.getOrdinal("BudgetOperationTypeId"),
				reader.getOrdinal("BudgetPartyDimensionElementDefinitionId"),
				reader.getOrdinal("BudgetPlanId"),
				reader.getOrdinal("BudgetProductDimensionElementDefinitionId"),
				reader.getOrdinal("BudgetStructureDimensionElementDefinitionId"),
				reader.getOrdinal("BudgetTimeDimensionElementDefinitionId"),
				reader.getOrdinal("BudgetTypeId"),
				reader.getOrdinal("ChangeDate"),
				reader.getOrdinal("DocumentEntityElementId"),
				reader.getOrdinal("EntityElementId"),
				reader.getOrdinal("EntityId"),
				reader.getOrdinal("IncludedDate"),
				reader.getOrdinal("IsIncluded"),
				reader.getOrdinal("PartyEntityElementId"),
				reader.getOrdinal("ProductEntityElementId"),
				reader.getOrdinal("StructureEntityElementId"),
				reader.getOrdinal("TimeEntityElementId"),
				reader.getOrdinal("ValueAfterChange"),
				reader.getOrdinal("ValueChange"),
				reader.getOrdinal("BudgetSalesPromotionDimensionElementDefinitionId"),
				reader.getOrdinal("SalesPromotionEntityElementId"),
				reader.getOrdinal("BudgetConsumerPromotionDimensionElementDefinitionId"),
				reader.getOrdinal("ConsumerPromotionEntityElementId"),
				reader.getOrdinal("BudgetUseDefinitionId")
			};
		
		return Result;
	}
		
	/**
	 * Builds the parameter list shared by InsertQuery and UpdateQuery. id is passed separately
	 * from the item because insertEntity may have just drawn it from the id pool before storing it
	 * on the item.
	 */
	private List<DbParameter> createParams(BudgetLog item, Integer id)
	{
		List<DbParameter> ParamList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue AppUserIdParam = this.createParameter("@AppUserId", DbType.Integer, item.getAppUserId());
		ParamList.add(AppUserIdParam);
		DbParameterSingleValue BudgetDocumentDimensionElementDefinitionIdParam = this.createParameter("@BudgetDocumentDimensionElementDefinitionId", DbType.Integer, item.getBudgetDocumentDimensionElementDefinitionId());
		ParamList.add(BudgetDocumentDimensionElementDefinitionIdParam);
		DbParameterSingleValue BudgetIdParam = this.createParameter("@BudgetId", DbType.Integer, item.getBudgetId());
		ParamList.add(BudgetIdParam);
		// This single @BudgetLogId parameter serves as the inserted key in InsertQuery and as the
		// where-clause match in UpdateQuery.
		DbParameterSingleValue BudgetLogIdParam = this.createParameter("@BudgetLogId", DbType.Integer, id); 
		ParamList.add(BudgetLogIdParam);
		// getBudgetOperationType must not return null here, since getValue is called on it
		// directly.
		DbParameterSingleValue BudgetOperationTypeIdParam = this.createParameter("@BudgetOperationTypeId", DbType.Integer, item.getBudgetOperationType().getValue());
		ParamList.add(BudgetOperationTypeIdParam);
		DbParameterSingleValue BudgetPartyDimensionElementDefinitionIdParam = this.createParameter("@BudgetPartyDimensionElementDefinitionId", DbType.Integer, item.getBudgetPartyDimensionElementDefinitionId());
		ParamList.add(BudgetPartyDimensionElementDefinitionIdParam);
		DbParameterSingleValue BudgetPlanIdParam = this.createParameter("@BudgetPlanId", DbType.Integer, item.getBudgetPlanId());
		ParamList.add(BudgetPlanIdParam);
		DbParameterSingleValue BudgetProductDimensionElementDefinitionIdParam = this.createParameter("@BudgetProductDimensionElementDefinitionId", DbType.Integer, item.getBudgetProductDimensionElementDefinitionId());
		ParamList.add(BudgetProductDimensionElementDefinitionIdParam);
		DbParameterSingleValue BudgetStructureDimensionElementDefinitionIdParam = this.createParameter("@BudgetStructureDimensionElementDefinitionId", DbType.Integer, item.getBudgetStructureDimensionElementDefinitionId());
		ParamList.add(BudgetStructureDimensionElementDefinitionIdParam);
		DbParameterSingleValue BudgetTimeDimensionElementDefinitionIdParam = this.createParameter("@BudgetTimeDimensionElementDefinitionId", DbType.Integer, item.getBudgetTimeDimensionElementDefinitionId());
		ParamList.add(BudgetTimeDimensionElementDefinitionIdParam);
		DbParameterSingleValue BudgetTypeIdParam = this.createParameter("@BudgetTypeId", DbType.Integer, item.getBudgetTypeId());
		ParamList.add(BudgetTypeIdParam);
		
		DbParameterSingleValue ChangeDateParam = this.createParameter("@ChangeDate", DbType.DateTime, item.getChangeDate());
		ParamList.add(ChangeDateParam);
		DbParameterSingleValue DocumentEntityElementIdParam = this.createParameter("@DocumentEntityElementId", DbType.Integer, item.getDocumentEntityElementId());
		ParamList.add(DocumentEntityElementIdParam);
		DbParameterSingleValue EntityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
		ParamList.add(EntityElementIdParam);
		DbParameterSingleValue EntityIdParam = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
		ParamList.add(EntityIdParam);
		DbParameterSingleValue IncludedDateParam = this.createParameter("@IncludedDate", DbType.DateTime, item.getIncludedDate());
		ParamList.add(IncludedDateParam);
		DbParameterSingleValue IsIncludedParam = this.createParameter("@IsIncluded", DbType.Boolean, item.isIncluded());
		ParamList.add(IsIncludedParam);
		DbParameterSingleValue PartyEntityElementIdParam = this.createParameter("@PartyEntityElementId", DbType.Integer, item.getPartyEntityElementId());
		ParamList.add(PartyEntityElementIdParam);
		DbParameterSingleValue ProductEntityElementIdParam = this.createParameter("@ProductEntityElementId", DbType.Integer, item.getProductEntityElementId());
		ParamList.add(ProductEntityElementIdParam);
		DbParameterSingleValue StructureEntityElementIdParam = this.createParameter("@StructureEntityElementId", DbType.Integer, item.getStructureEntityElementId());
		ParamList.add(StructureEntityElementIdParam);
		DbParameterSingleValue TimeEntityElementIdParam = this.createParameter("@TimeEntityElementId", DbType.Integer, item.getTimeEntityElementId());
		ParamList.add(TimeEntityElementIdParam);
		DbParameterSingleValue ValueAfterChangeParam = this.createParameter("@ValueAfterChange", DbType.Real, item.getValueAfterChange());
		ParamList.add(ValueAfterChangeParam);
		DbParameterSingleValue ValueChangeParam = this.createParameter("@ValueChange", DbType.Real, item.getValueChange());
		ParamList.add(ValueChangeParam);
		
		DbParameterSingleValue BudgetSalesPromotionDimensionElementDefinitionIdParam = this.createParameter("@BudgetSalesPromotionDimensionElementDefinitionId", DbType.Integer, item.getBudgetSalesPromotionDimensionElementDefinitionId());
		ParamList.add(BudgetSalesPromotionDimensionElementDefinitionIdParam);
		DbParameterSingleValue SalesPromotionEntityElementIdParam = this.createParameter("@SalesPromotionEntityElementId", DbType.Integer, item.getSalesPromotionEntityElementId());
		ParamList.add(SalesPromotionEntityElementIdParam);
		
		DbParameterSingleValue BudgetConsumerPromotionDimensionElementDefinitionIdParam = this.createParameter("@BudgetConsumerPromotionDimensionElementDefinitionId", DbType.Integer, item.getBudgetConsumerPromotionDimensionElementDefinitionId());
		ParamList.add(BudgetConsumerPromotionDimensionElementDefinitionIdParam);
		DbParameterSingleValue ConsumerPromotionEntityElementIdParam = this.createParameter("@ConsumerPromotionEntityElementId", DbType.Integer, item.getConsumerPromotionEntityElementId());
		ParamList.add(ConsumerPromotionEntityElementIdParam);
		
		// The creator is the user of the current application context at write time, not a field of
		// the item. Because updates use this list too, UpdateQuery also sets CreatorAppUserId to
		// whoever performs the update.
		int appUserId  = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		DbParameterSingleValue CreatorAppUserId = this.createParameter("@CreatorAppUserId", DbType.Integer, appUserId);
		ParamList.add(CreatorAppUserId);
		
		// BudgetUseDefinitionId is bound last, matching the final column of both write statements.
		DbParameterSingleValue BudgetUseDefinitionIdIdParam = this.createParameter("@BudgetUseDefinitionId", DbType.Integer, item.getBudgetUseDefinitionId());
		ParamList.add(BudgetUseDefinitionIdIdParam);
		
		return ParamList;
	}
		
	/**
	 * Removes the row by BudgetLogId without the transaction calls used by insert and update. It
	 * returns null, which modify passes back to its caller.
	 */
	private BudgetLog deleteEntity(BudgetLog item) throws LibraryException
	{
		DbExecuteSingleQuery Query = new DbExecuteSingleQuery();
		List<DbParameter> ParamList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue BudgetLogId = this.createParameter("@BudgetLogId", DbType.Integer, item.getBudgetLogId());
		ParamList.add(BudgetLogId);
		
		Query.setQueryTemplate(DeleteQuery);
		Query.setParameterList(ParamList);
		
		this._connector.executeNonQuery(Query);
						
		return null;
	}
	
	/**
	 * Inserts the log inside a transaction, taking the key from the item if set and otherwise from
	 * the table id pool. On any exception the transaction is rolled back and the same exception is
	 * rethrown.
	 */
	private BudgetLog insertEntity(BudgetLog item) throws Exception
	{
		DbExecuteSingleQuery Query;
		List<DbParameter> ParamList;
		TablePool TablePool;
		
		try
		{
			this._connector.beginTransaction();
			
			Integer Id = item.getBudgetLogId();
			
			// Both null and 0 count as no key. For example, a new log with BudgetLogId 0 draws the
			// next unique id for dbo_BudgetLog from the pool, and that id is bound as @BudgetLogId
			// and then stored on the item.
			if ((Id == null) || (Id == 0))
			{
				TablePoolRepository TablePoolRepository  = new TablePoolRepository(null);
				TablePool = TablePoolRepository.getNextUniqueId(TableName);
				Id = TablePool.getTableUniqueId();
			}							
			
			Query = new DbExecuteSingleQuery();
			Query.setQueryTemplate(InsertQuery);
			
			ParamList = this.createParams(item, Id);
			Query.setParameterList(ParamList);
			this._connector.executeNonQuery(Query);
			
			// The key and the Unchanged state are set on the item only after the insert statement
			// succeeds, so a failed insert leaves the item in the New state with its old id.
			item.setBudgetLogId(Id);
			item.setState(EntityState.Unchanged);
			
			this._connector.commitTransaction();			
		}
		catch(Exception ex)
		{
			// Rolling back before rethrowing keeps the connector from being left inside an open
			// transaction when the id lookup or the insert fails.
			this._connector.rollbackTransaction();
			throw ex;
		}
		
		return item;
	}
	
	/**
	 * Rewrites all columns of the row with this item's key, inside a transaction that is rolled
	 * back and rethrown on failure. It returns the same item, now Unchanged.
	 */
	private BudgetLog updateEntity(BudgetLog item) throws Exception
	{
		DbExecuteSingleQuery Query;
		List<DbParameter> ParamList;
		
		try
		{
			this._connector.beginTransaction();
			
			// Unboxing into int means a null BudgetLogId throws a NullPointerException here, after
			// beginTransaction, so the catch rolls back and rethrows it.
			int id = item.getBudgetLogId();			
							
			Query = new DbExecuteSingleQuery();
			Query.setQueryTemplate(UpdateQuery);
			
			ParamList = this.createParams(item, id);
			Query.setParameterList(ParamList);
			this._connector.executeNonQuery(Query);	
			
			// Writes back the key just read, so the item's id is unchanged; only the state change
			// has an effect.
			item.setBudgetLogId(id);
			item.setState(EntityState.Unchanged);
			
			this._connector.commitTransaction();
		}
		catch(Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
		
		return item;
	}		
}
