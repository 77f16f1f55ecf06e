/*
 * Reads and writes incentive rows in the dbo_Incentive table and passes the matching component
 * changes to a component repository. Reads go through createIndexTable, which maps column names to
 * ordinals, and createEntity, which builds an Incentive from one row. Writes enter through modify,
 * which chooses insert, update or delete from the entity's state inside a transaction and then
 * saves the incentive's components. insertEntity and updateEntity also begin and commit their own
 * transactions inside it. A batch method drops the table's update trigger, runs modify for each
 * incentive and recreates the trigger from a script stored in the database.
 */
package mobile.touch.repository.incentive;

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
import java.util.Collection;
import java.util.List;

import mobile.touch.domain.entity.incentive.Incentive;
import mobile.touch.domain.entity.incentive.IncentiveComponent;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class IncentiveRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	private final static String TableName = "dbo_Incentive";
	
	private static final String InsertQuery = "insert into dbo_Incentive ( \n" + 
"AdjustedValue, \n" + 
"Comments, \n" + 
"DailyAccomplishedValue, \n" + 
"IncentiveDefinitionId, \n" + 
"IncentiveId, \n" + 
"PartyRoleId, \n" + 
"StatusId, \n" + 
"TimePeriodId, \n" + 
"Value, \n" + 
"PreviousStatusId, \n" + 
"EstimatedValue \n" + 
") values ( \n" + 
"@AdjustedValue, \n" + 
"@Comments, \n" + 
"@DailyAccomplishedValue, \n" + 
"@IncentiveDefinitionId, \n" + 
"@IncentiveId, \n" + 
"@PartyRoleId, \n" + 
"@StatusId, \n" + 
"@TimePeriodId, \n" + 
"@Value, \n" + 
"@PreviousStatusId, \n" + 
"@EstimatedValue)" ;
	
	private static final String UpdateQuery = "update \n" + 
"dbo_Incentive \n" + 
"set \n" + 
"AdjustedValue = @AdjustedValue, \n" + 
"Comments = @Comments, \n" + 
"DailyAccomplishedValue = @DailyAccomplishedValue, \n" + 
"IncentiveDefinitionId = @IncentiveDefinitionId, \n" + 
"PartyRoleId = @PartyRoleId, \n" + 
"StatusId = @StatusId, \n" + 
"TimePeriodId = @TimePeriodId, \n" + 
"Value = @Value, \n" + 
"PreviousStatusId = @PreviousStatusId, \n" + 
"EstimatedValue = @EstimatedValue \n" + 
"where \n" + 
"IncentiveId = @IncentiveId";
	
	private static final String DeleteQuery = "delete from dbo_Incentive \n" + 
"where \n" + 
"IncentiveId = @IncentiveId \n" ;

	
	/**
	 * Keeps incentives whose time period contains today's local date, whose system type uses
	 * calculation scheme 3, and whose status has no marker of the listed definitions. The left
	 * join followed by the null check is what keeps only rows without such a marker.
	 */
	private static final String SelectAllValidQuery =
"select distinct \n" +
"	inc.AdjustedValue,  \n" +
"	inc.Comments,  \n" +
"	inc.DailyAccomplishedValue,  \n" +
"	inc.IncentiveDefinitionId,  \n" +
"	inc.IncentiveId,  \n" +
"	inc.PartyRoleId,  \n" +
"	inc.StatusId,  \n" +
"	inc.TimePeriodId,  \n" +
"	inc.Value,  \n" +
"	inc.PreviousStatusId, \n" +
"	inc.EstimatedValue \n" +
"from  \n" +
"   dbo_Incentive inc \n" + 
"	inner join dbo_TimePeriod tp on tp.TimePeriodId = inc.TimePeriodId \n" +
"	inner join dbo_IncentiveDefinition incd on incd.IncentiveDefinitionId = inc.IncentiveDefinitionId \n" +
"	inner join dbo_IncentiveSystemType incst on incst.IncentiveSystemTypeId = incd.IncentiveSystemTypeId \n" +
"	left outer join dbo_StatusMarker sm on sm.StatusId = inc.StatusId and sm.StatusMarkerDefinitionId in (30, 32) \n" +
"where \n" +
"	sm.StatusMarkerId is null \n" +
"	and incst.IncentiveCalculationSchemeId = 3 \n" +
"	and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate)";
	
	/**
	 * Has no where clause of its own; find hands it to bindParameters together with the identity
	 * to get the query it actually runs.
	 */
	private final static String SelectQuery =
"select \n" + 
"AdjustedValue, \n" + 
"Comments, \n" + 
"DailyAccomplishedValue, \n" + 
"IncentiveDefinitionId, \n" + 
"IncentiveId, \n" + 
"PartyRoleId, \n" + 
"StatusId, \n" + 
"TimePeriodId, \n" + 
"Value, \n" + 
"PreviousStatusId, \n" + 
"EstimatedValue \n" + 
"from \n" + 
"dbo_Incentive \n" ;
	
	private final static String UpdateTriggerName = "TU_Synch_dbo_Incentive";
	
	private static final String DropTriggerForUpdateQuery = "drop trigger " + UpdateTriggerName;
	
	/**
	 * Reads the stored creation script of the update trigger, so the trigger can be rebuilt after
	 * DropTriggerForUpdateQuery removes it.
	 */
	private static final String SelectCreateTriggerForUpdateQuery = 
			"select Script from SynchTrigger where Name = '" + UpdateTriggerName + "'"; 				
		
	
	public IncentiveRepository(RepositoryIdentity identity) throws Exception	{
		super(identity);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception 
		{
		// Stays null when no row matches, so find returns null in that case.
		Incentive entity = null;
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		String queryString = 
			this.bindParameters(SelectQuery, entityIdentity, parameterList);
		
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		
		try
			{
		// Only the first row is read; any further rows are ignored.
		if (reader.nextResult()==true)
			{
			int[] indexTable = this.createIndexTable(reader);
			entity = this.createEntity(reader, indexTable); 
			
			// The entity has just been loaded from the database, so a later modify writes no row
			// for it unless its state is changed.
			entity.setState(EntityState.Unchanged);
			}
			}
		finally
			{
		reader.close();
			}
		
		return entity;
		}

	public List<Incentive> findAllForCalculation() throws Exception
	{
		List<Incentive> result = new ArrayList<Incentive>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectAllValidQuery);
		
		IDataReader reader = _connector.executeReader(query);
		
		try
		{
		// Ordinals are resolved once before the loop, because every row has the same columns.
		int[] indexTable = this.createIndexTable(reader);
		Incentive entity;
		
		while (reader.nextResult())
		{
			entity = this.createEntity(reader, indexTable); 
			entity.setState(EntityState.Unchanged);
			
			result.add(entity);
			}
		}
		finally
		{
		reader.close();
		}
		
		// Returns an empty list, not null, when no incentive qualifies.
		return result;
	}
	
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		try
		{
			// The outer transaction covers the entity row and all its components, so a failing
			// component also rolls back the row change.
			_connector.beginTransaction();
			
			Incentive incentive = (Incentive)item;
			EntityState state = item.getState();
				
			switch (state)
			{
				// Unchanged writes no row but still reaches modifyComponents, so component changes
				// are saved for an untouched incentive.
				case Unchanged:
					break;
			
				case New:
					item = this.insertEntity(incentive);
					break;
					
				case Changed:
					item = this.updateEntity(incentive);
					break;
					
				case Deleted:
					// deleteEntity returns null, so modify returns null for a deleted incentive.
					item = this.deleteEntity(incentive);
					break;
					
				default:
					throw new LibraryException(
							Dictionary.getInstance().translate("E6CE357E-DC95-416B-97A8-30DCCEE0543C", "Nieobsługiwany stan encji.",
								ContextType.Error));	
			}
			
			// Uses the state read before the switch, because insertEntity and updateEntity reset
			// the item's state to Unchanged.
			boolean delete = state.equals(EntityState.Deleted);
			this.modifyComponents(incentive, delete);
				
			_connector.commitTransaction();
		}
		catch (Exception ex)
		{
			// Rolls back and rethrows the same exception, so the caller sees the original error.
			_connector.rollbackTransaction();
			
			throw ex;
		}
		
		return item;
	}
	
	/**
	 * uaktualnij encję w tabeli dbo_Incentive bez wykonywania synch state triggera 
	 * @param incentives incentywa do uaktualnienia
	 * @throws Exception
	 */
	public void modifyIncentivesWithoutSynchStateTrigger(List<Incentive> incentives)
			throws Exception
		{
			try
			{
				_connector.beginTransaction();
				
				// The trigger is dropped first so that the updates made by the modify calls below
				// do not fire it.
				_connector.executeNonQuery(DropTriggerForUpdateQuery);
				
				for (Incentive incentive : incentives)
				{
					this.modify(incentive);
				}
				
				// The script comes from the SynchTrigger table, so this step depends on a row
				// named after UpdateTriggerName being present there.
				String createTriggerQuery = (String)_connector.executeScalar(SelectCreateTriggerForUpdateQuery);				
				
				_connector.executeNonQuery(createTriggerQuery);
				
				_connector.commitTransaction();				
			}
			catch (Exception ex)
			{
				// A failure on any incentive rolls back the whole batch, and the exception is
				// passed on.
				_connector.rollbackTransaction();
				
				throw ex;
			}
		}
	
   /**
    * Reads one row through indexTable, whose positions must follow the order used in
    * createIndexTable: entry 0 is AdjustedValue and entry 10 is EstimatedValue. The four decimal
    * columns, Comments and PreviousStatusId use the N-prefixed readers, while the other five ids
    * use getInt32.
    */
   private Incentive createEntity(IDataReader reader, int[] indexTable)
		throws Exception
		{
		BigDecimal adjustedValue=reader.getNReal(indexTable[0]);
		String comments=reader.getNString(indexTable[1]);
		BigDecimal dailyAccomplishedValue=reader.getNReal(indexTable[2]);
		Integer incentiveDefinitionId=reader.getInt32(indexTable[3]);
		Integer incentiveId=reader.getInt32(indexTable[4]);
		Integer partyRoleId=reader.getInt32(indexTable[5]);
		Integer statusId=reader.getInt32(indexTable[6]);
		Integer timePeriodId=reader.getInt32(indexTable[7]);
		BigDecimal value=reader.getNReal(indexTable[8]);
		Integer previousStatusId = reader.getNInt32(indexTable[9]);
		BigDecimal estimatedValue = reader.getNReal(indexTable[10]);
		
		Incentive result = new Incentive();
		
		result.setAdjustedValue(adjustedValue);
		result.setComments(comments);
		result.setDailyAccomplishedValue(dailyAccomplishedValue);
		result.setIncentiveDefinitionId(incentiveDefinitionId);
		result.setIncentiveId(incentiveId);
		result.setPartyRoleId(partyRoleId);
		result.setStatusId(statusId);
		result.setTimePeriodId(timePeriodId);
		result.setValue(value);
		result.setPreviousStatusId(previousStatusId);
		result.setEstimatedValue(estimatedValue);

		return result;
	}
	
   /**
    * Looks up each column by name, so the column order in the select text does not matter. Both
    * SelectQuery and SelectAllValidQuery return these eleven names.
    */
   private int[] createIndexTable(IDataReader reader)
	{
	int[] result = new int[]{
		reader.getOrdinal("AdjustedValue"),
		reader.getOrdinal("Comments"),
		reader.getOrdinal("DailyAccomplishedValue"),
		reader.getOrdinal("IncentiveDefinitionId"),
		reader.getOrdinal("IncentiveId"),
		reader.getOrdinal("PartyRoleId"),
		reader.getOrdinal("StatusId"),
		reader.getOrdinal("TimePeriodId"),
		reader.getOrdinal("Value"),
		reader.getOrdinal("PreviousStatusId"),
		reader.getOrdinal("EstimatedValue")};
	
	return result;
}

   /**
    * The key is passed in separately from the item so that insertEntity can bind a freshly
    * allocated id before storing it on the item. The parameter names must match the @ placeholders
    * in InsertQuery and UpdateQuery. Decimal fields are bound as Real2 and ids as Integer.
    */
   private List<DbParameter> createParams(Incentive item, Integer id)
		{
	    List<DbParameter> parameterList = new ArrayList<DbParameter>();
	    DbParameterSingleValue param;
	
	    
	    param = this.createParameter("@AdjustedValue", DbType.Real2, item.getAdjustedValue());
	    parameterList.add(param);
	    
	    param = this.createParameter("@Comments", DbType.Text, item.getComments());
	    parameterList.add(param);
	    
	    param = this.createParameter("@DailyAccomplishedValue", DbType.Real2, item.getDailyAccomplishedValue());
	    parameterList.add(param);
	    
	    param = this.createParameter("@IncentiveDefinitionId", DbType.Integer, item.getIncentiveDefinitionId());
	    parameterList.add(param);
	    
	    param = this.createParameter("@IncentiveId", DbType.Integer, id);
	parameterList.add(param);
	
	    
	    param = this.createParameter("@PartyRoleId", DbType.Integer, item.getPartyRoleId());
	    parameterList.add(param);
	    
	    param = this.createParameter("@StatusId", DbType.Integer, item.getStatusId());
	    parameterList.add(param);
	    
	    param = this.createParameter("@TimePeriodId", DbType.Integer, item.getTimePeriodId());
	    parameterList.add(param);
	    
	    param = this.createParameter("@Value", DbType.Real2, item.getValue());
	    parameterList.add(param);
	    
	    param = this.createParameter("@PreviousStatusId", DbType.Integer, item.getPreviousStatusId());
	    parameterList.add(param);
	    
	    param = this.createParameter("@EstimatedValue", DbType.Real2, item.getEstimatedValue());
	    parameterList.add(param);
	    
	return parameterList;
		}

	/**
	 * Binds only the key, leaves the item's state as it is, and returns null.
	 */
	private Incentive deleteEntity(Incentive item)
		throws Exception
		{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue param;
		
		param = 
			this.createParameter("@IncentiveId", DbType.Integer, item.getIncentiveId());
		parameterList.add(param);
		
		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);
		
		_connector.executeNonQuery(query);
		
		return null;
		}
	
	private Incentive insertEntity(Incentive item)
		throws Exception
		{
		try
			{
			_connector.beginTransaction();
				
			// The Integer is unboxed in the comparison below, so a null id throws a
			// NullPointerException.
			Integer id = item.getIncentiveId();
			
			// Only an id of 0 asks the pool for a new key; any other id is inserted exactly as
			// given.
			if (id == 0)
				{
				TablePoolRepository tprepo = new TablePoolRepository(null);
				
				// For example, an item with id 0 receives the pool's next id for dbo_Incentive,
				// say 57. That value is bound in the insert and then set on the item.
				TablePool pool = tprepo.getNextUniqueId("dbo_Incentive");
				
				id = pool.getTableUniqueId();
				}

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
			query.setQueryTemplate(InsertQuery);
			
			List<DbParameter> parameterList = this.createParams(item, id);
						
			query.setParameterList(parameterList);
			_connector.executeNonQuery(query);
			
			// The id and state are written back only after the insert succeeds, so a failed insert
			// leaves the item with id 0 and state New.
			item.setIncentiveId(id);
			item.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
			
			return item;
			}
		catch (Exception ex)
			{
			_connector.rollbackTransaction();
				
			throw ex;
			}
		}
	
	/**
	 * Creates a new component repository on each call. When the parent incentive is being deleted,
	 * every component is marked Deleted first; otherwise each component keeps its own state.
	 * Estimated mode is turned off on every component before it is saved.
	 */
	private void modifyComponents(Incentive incentive, boolean delete)
		throws Exception
	{
		IncentiveComponentRepository incentiveComponentRepository = new IncentiveComponentRepository(null);
		Collection<IncentiveComponent> components = incentive.getIncentiveComponentMap().values();
		
		for (IncentiveComponent component : components)
		{
			if (delete)
			{
				component.setState(EntityState.Deleted);
			}
			
			
			component.setEstimatedMode(false);
			incentiveComponentRepository.modify(component);
		}

	}
	
	private Incentive updateEntity(Incentive item)
		throws Exception
		{
		try
			{
			_connector.beginTransaction();
				
			// Unboxing to int means a null id throws here, before any query runs.
			int id = item.getIncentiveId();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
			query.setQueryTemplate(UpdateQuery);
			
			List<DbParameter> parameterList = this.createParams(item, id);
						
			query.setParameterList(parameterList);
			_connector.executeNonQuery(query);
			
			item.setIncentiveId(id);
			// The item is marked Unchanged only after the update has run, so a failed update
			// leaves it Changed.
			item.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
			
			return item;
			}
		catch (Exception ex)
			{
			_connector.rollbackTransaction();
				
			throw ex;
			}
		}
	}
