/*
 * Reads and writes rows of dbo_IncentiveSystemType with fixed SQL texts that use @-named
 * parameters, executed through the inherited _connector. find reads the first matching row into an
 * IncentiveSystemType. It maps column names to reader ordinals, so createEntity and
 * createIndexTable must keep the same slot order. modify dispatches on the entity state to insert,
 * update or delete. Insert and update each run in a transaction that is rolled back and rethrown
 * on failure, and they leave the entity Unchanged. getListOfValidSystemTypeForParameter reads the
 * ids of active types and keeps those that pass a per-type availability check. Which check applies
 * depends on whether the given party role is the logged-in user.
 */
package mobile.touch.repository.incentive;

import zallatia.common.ApplicationContext;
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

import mobile.touch.domain.entity.incentive.IncentiveSystemType;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Each SQL text names the table directly and binds values only through @-parameters built by
 * createParams or the delete method.
 */
public class IncentiveSystemTypeRepository extends GenericBaseDbEntityRepository<EntityElement> {
	/** Query Template Insert */
	private static final String InsertQuery = "insert into dbo_IncentiveSystemType ( IncentiveSystemTypeId, " +
												"\nName, " +
												"\nIncentiveSystemKindId, " +
												"\nDefinitionStatusWorkflowDefinitionId, " +
												"\nResultsStatusWorkflowDefinitonId, " +
												"\nTimePeriodTypeId, " +
												"\nGracePeriodDays, " +
												"\nIncentiveCalculationSchemeId, " +
												"\nIncentiveMeasureId, " +
												"\nIsActive, " +
												"\nDescription " +
												"\n) values ( " +
												"\n@IncentiveSystemTypeId, " +
												"\n@Name, " +
												"\n@IncentiveSystemKindId, " +
												"\n@DefinitionStatusWorkflowDefinitionId, " +
												"\n@ResultsStatusWorkflowDefinitonId, " +
												"\n@TimePeriodTypeId, " +
												"\n@GracePeriodDays, " +
												"\n@IncentiveCalculationSchemeId, " +
												"\n@IncentiveMeasureId, " +
												"\n@IsActive, " +
												"\n@Description)";
	
	/** Query Template Update */
	private static final String UpdateQuery = "update " +
												"\ndbo_IncentiveSystemType " +
												"\nset " +
												"\nName = @Name, " +
												"\nIncentiveSystemKindId = @IncentiveSystemKindId, " +
												"\nDefinitionStatusWorkflowDefinitionId = @DefinitionStatusWorkflowDefinitionId, " +
												"\nResultsStatusWorkflowDefinitonId = @ResultsStatusWorkflowDefinitonId, " +
												"\nTimePeriodTypeId = @TimePeriodTypeId, " +
												"\nGracePeriodDays = @GracePeriodDays, " +
												"\nIncentiveCalculationSchemeId = @IncentiveCalculationSchemeId, " +
												"\nIncentiveMeasureId = @IncentiveMeasureId, " +
												"\nIsActive = @IsActive, " +
												"\nDescription = @Description " +
												"\nwhere " +
												"\nIncentiveSystemTypeId = @IncentiveSystemTypeId";
	
	/** Query Template Delete */
	private static final String DeleteQuery = "delete from dbo_IncentiveSystemType " +
												"\nwhere " +
												"\nIncentiveSystemTypeId = @IncentiveSystemTypeId " +
												"\n";
	
	/** Query Template Select */
	private static final String SelectQuery = "select " +
												"\nIncentiveSystemTypeId, " +
												"\nName, " +
												"\nIncentiveSystemKindId, " +
												"\nDefinitionStatusWorkflowDefinitionId, " +
												"\nResultsStatusWorkflowDefinitonId, " +
												"\nTimePeriodTypeId, " +
												"\nGracePeriodDays, " +
												"\nIncentiveCalculationSchemeId, " +
												"\nIncentiveMeasureId, " +
												"\nIsActive, " +
												"\nDescription, " +
												"\nAllowEstimation " +
												"\nfrom " +
												"\ndbo_IncentiveSystemType" +
												"\n";
	
	/** Active incentive system types Select */
	private static final String SelectValidSystemQuery = "select IncentiveSystemTypeId from dbo_IncentiveSystemType where IsActive = 1 " + "\n";
	
	/** Table name */
    private static final String TableName = "dbo_IncentiveSystemType";
	
	/** Konstruktor */
	public IncentiveSystemTypeRepository(RepositoryIdentity repositoryIdentity)
			throws Exception
	{
		// The connector used by every method is the _connector field inherited from the base
		// repository.
		super(repositoryIdentity);
	}
	
	/** Find */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
		List<DbParameter> dbParameters = new ArrayList<DbParameter>();

		// The inherited bindParameters receives the select text, the identity and the empty
		// parameter list to fill, and its returned text becomes the executed query.
		String sqlQuery = bindParameters(SelectQuery, entityIdentity, dbParameters);
		dbExecuteSingleQuery.setQueryTemplate(sqlQuery);
		dbExecuteSingleQuery.setParameterList(dbParameters);

		IDataReader reader = _connector.executeReader(dbExecuteSingleQuery);
		IncentiveSystemType ret = null;
		// Only the first row is read; when nothing matches, find returns null.
		if (reader.nextResult())	{
			// Ordinals are resolved per call from the reader's column names, so the column order
			// in SelectQuery does not matter.
			int[] indexTable = createIndexTable(reader);
			ret = createEntity(reader, indexTable);
			// Marking the loaded entity Unchanged means a later modify on it does nothing until
			// its state changes.
			ret.setState(EntityState.Unchanged);
		}
		reader.close();
		return ret;
	}
	
	/**
	 * The SQL only selects active types and does not use partyRoleId. The role decides which
	 * availability check filters the ids, and an empty list is returned when none pass.
	 */
	public List<Integer> getListOfValidSystemTypeForParameter(Integer partyRoleId)
            throws Exception
	{
	    List<Integer> systemList = new ArrayList<Integer>();
	    
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        dbExecuteSingleQuery.setQueryTemplate(SelectValidSystemQuery);

        IDataReader reader = _connector.executeReader(dbExecuteSingleQuery);
        
        while (reader.nextResult())
        {
            Integer incentiveSystemType = reader.getInt32(0);
            
            // A fresh IncentiveSystemType is created for each row and used only to run the
            // availability check for that type id.
            IncentiveSystemType incentiveSystem = new IncentiveSystemType();
            
            // A party role equal to the logged-in user's id uses the logged-user check; any other
            // role uses the other check.
            if (partyRoleId == ApplicationContext.getInstance().getApplicationInfo().getUserId())
            {
                if (incentiveSystem.getIcentiveSystemAvailableForLoggedUser(incentiveSystemType))
                {
                    systemList.add(incentiveSystemType);
                }
            }
            else
            {
                if (incentiveSystem.getIcentiveSystemAvailableForSuperior(incentiveSystemType))
                {
                    systemList.add(incentiveSystemType);
                }
            }
        }
        reader.close();
        
	    return systemList;
	}

	/** Modify */
	@Override
	public EntityElement modify(EntityElement item) throws Exception {
		// New, Changed and Deleted run the matching statement, Unchanged is a no-op, and any other
		// state throws.
		switch (item.getState()) {
			case New:
				item = insertEntity((IncentiveSystemType)item);
				break;
			case Changed:
				item = updateEntity((IncentiveSystemType)item);
				break;
			case Deleted:
				// deleteEntity returns null, so modify returns null for a deleted item, not the
				// item itself.
				item = deleteEntity((IncentiveSystemType)item);
				break;
			case Unchanged:
				break;
			default:
				throw new LibraryException(Dictionary.getInstance().translate(
						"FDAC6E11-8DAA-4FA0-B9E2-B63306E1B189",
						"Nieobsługiwany stan encji.", ContextType.Error));
		}
		return item;
	}
	
	/**
	 * Values are read by slot from indexTable, whose order comes from createIndexTable. For
	 * example, slot 6 holds GracePeriodDays and slot 11 holds AllowEstimation.
	 */
	private IncentiveSystemType createEntity(IDataReader reader, int[] indexTable) {
		Integer incentiveSystemTypeId, incentiveSystemKindId, definitionStatusWorkflowDefinitionId, resultsStatusWorkflowDefinitonId, timePeriodTypeId, gracePeriodDays, incentiveCalculationSchemeId, incentiveMeasureId, isActive;
		String name, description;
		Boolean allowEstimation;
		incentiveSystemTypeId = reader.getInt32(indexTable[0]);
		name = reader.getString(indexTable[1]);
		incentiveSystemKindId = reader.getInt32(indexTable[2]);
		definitionStatusWorkflowDefinitionId = reader.getInt32(indexTable[3]);
		resultsStatusWorkflowDefinitonId = reader.getInt32(indexTable[4]);
		timePeriodTypeId = reader.getInt32(indexTable[5]);
		gracePeriodDays = reader.getNInt32(indexTable[6]);
		incentiveCalculationSchemeId = reader.getInt32(indexTable[7]);
		incentiveMeasureId = reader.getInt32(indexTable[8]);
		isActive = reader.getInt32(indexTable[9]);
		description = reader.getNString(indexTable[10]);
		allowEstimation = reader.getBoolean(indexTable[11]);
		IncentiveSystemType result = new IncentiveSystemType(incentiveSystemTypeId, name, incentiveSystemKindId, definitionStatusWorkflowDefinitionId, resultsStatusWorkflowDefinitonId, timePeriodTypeId, gracePeriodDays, incentiveCalculationSchemeId, incentiveMeasureId, isActive, description, allowEstimation);
		return result;
	}
	
	private int[] createIndexTable(IDataReader reader) {
		// The position of each name here is the slot number createEntity reads. A new column needs
		// the same position in both methods and must also appear in SelectQuery.
		int[] ret = { reader.getOrdinal("IncentiveSystemTypeId"),
				reader.getOrdinal("Name"),
				reader.getOrdinal("IncentiveSystemKindId"),
				reader.getOrdinal("DefinitionStatusWorkflowDefinitionId"),
				reader.getOrdinal("ResultsStatusWorkflowDefinitonId"),
				reader.getOrdinal("TimePeriodTypeId"),
				reader.getOrdinal("GracePeriodDays"),
				reader.getOrdinal("IncentiveCalculationSchemeId"),
				reader.getOrdinal("IncentiveMeasureId"),
				reader.getOrdinal("IsActive"),
				reader.getOrdinal("Description"),
				reader.getOrdinal("AllowEstimation")
				};
		return ret;
	}
	
	/**
	 * The id is passed separately so that insert can bind a newly allocated id before it is stored
	 * on the item. AllowEstimation has no parameter here, so neither the insert nor the update
	 * statement sets that column.
	 */
	private List<DbParameter> createParams(IncentiveSystemType item, Integer id) {
		DbParameterSingleValue parameterSingleValue;
		List<DbParameter> dbParameters = new ArrayList<DbParameter>();
		
		parameterSingleValue = createParameter("@IncentiveSystemTypeId", DbType.Integer, id);
		dbParameters.add((DbParameter)parameterSingleValue);
		
		parameterSingleValue = createParameter("@Name", DbType.Text, item.getName());
		dbParameters.add((DbParameter)parameterSingleValue);
		
		parameterSingleValue = createParameter("@IncentiveSystemKindId", DbType.Integer, item.getIncentiveSystemKindId());
		dbParameters.add((DbParameter)parameterSingleValue);
		
		parameterSingleValue = createParameter("@DefinitionStatusWorkflowDefinitionId", DbType.Integer, item.getDefinitionStatusWorkflowDefinitionId());
		dbParameters.add((DbParameter)parameterSingleValue);
		
		parameterSingleValue = createParameter("@ResultsStatusWorkflowDefinitonId", DbType.Integer, item.getResultsStatusWorkflowDefinitonId());
		dbParameters.add((DbParameter)parameterSingleValue);
		
		parameterSingleValue = createParameter("@TimePeriodTypeId", DbType.Integer, item.getTimePeriodTypeId());
		dbParameters.add((DbParameter)parameterSingleValue);
		
		parameterSingleValue = createParameter("@GracePeriodDays", DbType.Integer, item.getGracePeriodDays());
		dbParameters.add((DbParameter)parameterSingleValue);
		
		parameterSingleValue = createParameter("@IncentiveCalculationSchemeId", DbType.Integer, item.getIncentiveCalculationSchemeId());
		dbParameters.add((DbParameter)parameterSingleValue);
		
		parameterSingleValue = createParameter("@IncentiveMeasureId", DbType.Integer, item.getIncentiveMeasureId());
		dbParameters.add((DbParameter)parameterSingleValue);
		
		parameterSingleValue = createParameter("@IsActive", DbType.Integer, item.getIsActive());
		dbParameters.add((DbParameter)parameterSingleValue);
		
		parameterSingleValue = createParameter("@Description", DbType.Text, item.getDescription());
		dbParameters.add((DbParameter)parameterSingleValue);
		
		return dbParameters;
	}
	
	/** delete */
    private IncentiveSystemType deleteEntity(IncentiveSystemType item)
            throws LibraryException {

        // Delete runs without its own transaction, as a single statement keyed by the type id.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        DbParameterSingleValue parameter;
        List<DbParameter> dbParameters = new ArrayList<DbParameter>();
        
        parameter = createParameter("@IncentiveSystemTypeId", DbType.Integer, item.getIncentiveSystemTypeId());
        dbParameters.add((DbParameter) parameter);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(dbParameters);
        _connector.executeNonQuery(query);

        return null;
    }
	
	/** Insert */
    private IncentiveSystemType insertEntity(IncentiveSystemType item)
            throws Exception {
        try {
            // The transaction covers both the id allocation and the insert, so a failed insert
            // rolls back with the pool request.
            _connector.beginTransaction();

            Integer id = item.getIncentiveSystemTypeId();
            // An id of 0 asks for a new id from the table pool for dbo_IncentiveSystemType, and
            // any other id is inserted as given. The comparison unboxes the Integer, so a null id
            // throws.
            if (id == 0) {
                TablePool pool = new TablePoolRepository(null)
                        .getNextUniqueId(TableName);
                id = pool.getTableUniqueId();
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);
            List<DbParameter> dbParameters = createParams(item, id);
            query.setParameterList(dbParameters);
            _connector.executeNonQuery(query);

            // The id is stored on the item only after the insert statement has run.
            item.setIncentiveSystemTypeId(id);

            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
            return item;
        } catch (Exception ex) {
            // Rolling back before rethrowing the same exception keeps the caller's view of the
            // original failure while undoing partial work.
            _connector.rollbackTransaction();
            throw ex;
        }
    }
    
    /** Update */
    private IncentiveSystemType updateEntity(IncentiveSystemType item)
            throws Exception {
        try {
            _connector.beginTransaction();

            // The id is unboxed to int, so an item with a null id throws here, inside the try, and
            // the transaction is rolled back.
            int id = item.getIncentiveSystemTypeId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);
            List<DbParameter> dbParameters = createParams(item, id);
            query.setParameterList(dbParameters);
            _connector.executeNonQuery(query);

            item.setIncentiveSystemTypeId(id);

            // After a successful update the item is marked Unchanged, so repeating modify does not
            // write again.
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
            return item;
        } catch (Exception ex) {
            // The same rollback-and-rethrow rule as insert applies, so a failed update changes
            // nothing in the table.
            _connector.rollbackTransaction();
            throw ex;
        }
    }
}
