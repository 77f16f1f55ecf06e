/*
 * Loads and saves offer presentation rows in dbo_OfferPresentation through the inherited
 * _connector. find and getPresentationForCommunicationTask each run one select and read at most
 * the first row. That row's columns are located by name in createIndexTable and turned into an
 * entity by createEntity, which is then marked Unchanged. modify picks insertEntity, updateEntity
 * or deleteEntity from the entity state, and insert and update share createParams for their named
 * parameters. Insert and update open, commit and roll back their own connector transaction unless
 * setEnableTransaction(false) was called; any exception is rethrown after rollback.
 */
package mobile.touch.repository.offerpresentation;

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

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class OfferPresentationRepository extends ActivityExecutionBaseRepository
{
	/**
	 * Key passed to TablePoolRepository when insertEntity needs a fresh id, so it must match the
	 * table the insert writes to.
	 */
	private static final String TableName = "dbo_OfferPresentation";
	/**
	 * IsReadOnly is computed rather than stored: 1 when the linked communication's status has a
	 * status marker with definition id 4, otherwise 0. find runs this text through bindParameters
	 * together with the entity identity.
	 */
	private static final String SelectQuery =
			"select\n" +
			"	OfferPresentationId, \n" +
			"	OfferPresentationDefinitionId, \n" +
			"	CreateDate, \n" +
			"	TotalTimeSpent, \n" +
			"	CommunicationId, \n" +
			"	CreatorPartyRoleId, \n" +
			"	ClientPartyRoleId, \n" +
			"	IsCompliant, \n" +
			"	IsMandatory, \n" +
			"	case when exists (select 1 from dbo_Communication com inner join dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 4 where com.CommunicationId = dbo_OfferPresentation.CommunicationId) then 1 else 0 end as IsReadOnly \n" +
			"from\n" +
			"	dbo_OfferPresentation\n";

	/**
	 * Returns the same ten column names as SelectQuery, so createIndexTable serves both. The inner
	 * join drops a presentation whose communication row does not exist. The left outer join still
	 * returns the row when the status has no marker, and IsReadOnly is then 0.
	 */
	private static final String SelectForCommunicationQuery =
			"select\n" +
			"	op.OfferPresentationId as OfferPresentationId, \n" +
			"	op.OfferPresentationDefinitionId as OfferPresentationDefinitionId, \n" +
			"	op.CreateDate as CreateDate, \n" +
			"	op.TotalTimeSpent as TotalTimeSpent, \n" +
			"	op.CommunicationId as CommunicationId, \n" +
			"	op.CreatorPartyRoleId as CreatorPartyRoleId, \n" +
			"	op.ClientPartyRoleId as ClientPartyRoleId, \n" +
			"	op.IsCompliant as IsCompliant, \n" +
			"	op.IsMandatory as IsMandatory, \n" +
			"   case when (sm.StatusMarkerId is not null) then 1 else 0 end as IsReadOnly \n" +
			"from\n" +
			"	dbo_OfferPresentation op \n" +
			"   inner join dbo_Communication com on com.CommunicationId = op.CommunicationId \n" +
			"   left outer join dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 4 \n" +
			"where\n" +
			"	op.CommunicationId = @CommunicationId\n" +
			"	and op.OfferPresentationDefinitionId = @OfferPresentationDefinitionId";


	/**
	 * The parameter names must match the ones createParams builds. IsReadOnly has no column here
	 * because it is derived on select.
	 */
	private static final String InsertQuery = 
			"insert into dbo_OfferPresentation ( " +
			"	OfferPresentationId, \n" +
			"	OfferPresentationDefinitionId, \n" +
			"	CreateDate, \n" +
			"	TotalTimeSpent, \n" +
			"	CommunicationId, \n" +
			"	CreatorPartyRoleId, \n" +
			"	ClientPartyRoleId, \n" +
			"	IsCompliant, \n" +
			"	IsMandatory \n" +
			") values ( " +
			"	@OfferPresentationId, \n" +
			"	@OfferPresentationDefinitionId, \n" +
			"	@CreateDate, \n" +
			"	@TotalTimeSpent, \n" +
			"	@CommunicationId, \n" +
			"	@CreatorPartyRoleId, \n" +
			"	@ClientPartyRoleId, \n" +
			"	@IsCompliant, \n" +
			"	@IsMandatory \n" +
			")";

	private static final String UpdateQuery = 
			"update " +
			"	dbo_OfferPresentation " +
			"set " +
			"	OfferPresentationId = @OfferPresentationId, \n" +
			"	OfferPresentationDefinitionId = @OfferPresentationDefinitionId, \n" +
			"	CreateDate = @CreateDate, \n" +
			"	TotalTimeSpent = @TotalTimeSpent, \n" +
			"	CommunicationId = @CommunicationId, \n" +
			"	CreatorPartyRoleId = @CreatorPartyRoleId, \n" +
			"	ClientPartyRoleId = @ClientPartyRoleId, \n" +
			"	IsCompliant = @IsCompliant, \n" +
			"	IsMandatory = @IsMandatory \n" +
			"where OfferPresentationId = @OfferPresentationId";

	private static final String DeleteQuery =
			"delete from dbo_OfferPresentation " +
			"where OfferPresentationId = @OfferPresentationId";

	/**
	 * When true, insertEntity and updateEntity each begin, commit or roll back a transaction on
	 * the connector. When false, they issue their statements on whatever transaction state the
	 * connector already has.
	 */
	private boolean _enableTransaction = true;

	public OfferPresentationRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{
		super(repositoryIdentity);
	}

	@Override
	public void deleteCollection(List<Integer> idsCollection) throws Exception
	{

	}

	/**
	 * Returns null when no row matches. Otherwise only the first row is mapped.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// bindParameters fills parameterList from the identity and returns the query text to
		// execute.
		String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
		
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
				
		IDataReader reader = _connector.executeReader(query);
		
		OfferPresentation entity = null;
		
		try
		{
			if (reader.nextResult())
			{
				int[] indexTable = createIndexTable(reader);
			 	entity = createEntity(reader, indexTable);
			 	// Marked Unchanged so that passing it straight back to modify does nothing until
			 	// its state is changed.
			 	entity.setState(EntityState.Unchanged);
			}
		}
		finally
		{
			// Runs even when mapping throws, so the reader is released on every path.
			reader.close();
		}
		
		return entity;
	}
	
	/**
	 * Finds the presentation for a communication whose definition id equals the task's entity
	 * element id. Returns null when there is none, and otherwise only the first row.
	 */
	public OfferPresentation getPresentationForCommunicationTask(Integer communicationId, CommunicationTask task) throws Exception
	{
		// task must not be null. Its entity element id is what gets bound as
		// @OfferPresentationDefinitionId.
		Integer offerPresentationDefinitionId = task.getEntityElementId();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue communicationIdParam = new DbParameterSingleValue("@CommunicationId", DbType.Integer, communicationId);
		parameterList.add(communicationIdParam);

		DbParameterSingleValue definitionIdParam = new DbParameterSingleValue("@OfferPresentationDefinitionId", DbType.Integer, offerPresentationDefinitionId);
		parameterList.add(definitionIdParam);

		query.setQueryTemplate(SelectForCommunicationQuery);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		OfferPresentation entity = null;

		try
		{
			if (reader.nextResult())
			{
				int[] indexTable = createIndexTable(reader);
				entity = createEntity(reader, indexTable);
				entity.setState(EntityState.Unchanged);
			}
		}
		finally
		{
			reader.close();
		}

		return entity;
	}


	/**
	 * Unchanged returns the item untouched. New and Changed return the saved item marked
	 * Unchanged. Deleted returns null, because that is what deleteEntity returns. Any other state
	 * throws a LibraryException with a translated message. The casts require the item to be an
	 * OfferPresentation.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		switch (item.getState())
		{
			case Unchanged:
				break;
			case New:
				item = this.insertEntity((OfferPresentation) item);
				break;
			case Changed:
				item = this.updateEntity((OfferPresentation) item);
				break;
			case Deleted:
				item = this.deleteEntity((OfferPresentation) item);
				break;
			default:
				throw new LibraryException(
						Dictionary.getInstance().translate("A9CEBCDE-CBA9-4E77-A47A-64946C0A8C3E",
								"Nieobsługiwany stan encji.",
								ContextType.Error));
		}

		return item;
	}

	/**
	 * Must be called before modify for the setting to affect that save.
	 */
	public void setEnableTransaction(boolean enableTransaction)
	{
		this._enableTransaction = enableTransaction;
	}

	/**
	 * Reads one row using the ordinals from createIndexTable, so the positions 0 to 9 must follow
	 * that array's order. TotalTimeSpent and IsCompliant use the nullable getters. The other eight
	 * columns use the plain ones.
	 */
	private OfferPresentation createEntity(IDataReader reader, int[] indexTable) throws Exception
	{
		Integer offerPresentationId = reader.getInt32(indexTable[0]);
		Integer offerPresentationDefinitionId = reader.getInt32(indexTable[1]);
		Date createDate = reader.getDateTime(indexTable[2]);
		Integer totalTimeSpent = reader.getNInt32(indexTable[3]);
		Integer communicationId = reader.getInt32(indexTable[4]);
		Integer creatorPartyRoleId = reader.getInt32(indexTable[5]);
		Integer clientPartyRoleId = reader.getInt32(indexTable[6]);
		Boolean isCompliant = reader.getNBoolean(indexTable[7]);
		Boolean isMandatory = reader.getBoolean(indexTable[8]);
		Boolean isReadOnly = reader.getBoolean(indexTable[9]);

		OfferPresentation result = new OfferPresentation(
				offerPresentationId,
				offerPresentationDefinitionId,
				createDate,
				totalTimeSpent,
				communicationId,
				creatorPartyRoleId,
				clientPartyRoleId,
				isCompliant,
				isMandatory,
				isReadOnly
		);
		
		return result;
	}

	/**
	 * Columns are looked up by name, so column order in the select text does not matter; only the
	 * aliases do. For example, slot 9 holds IsReadOnly wherever it sits in the result.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = new int[] {
			reader.getOrdinal("OfferPresentationId"),
			reader.getOrdinal("OfferPresentationDefinitionId"),
			reader.getOrdinal("CreateDate"),
			reader.getOrdinal("TotalTimeSpent"),
			reader.getOrdinal("CommunicationId"),
			reader.getOrdinal("CreatorPartyRoleId"),
			reader.getOrdinal("ClientPartyRoleId"),
			reader.getOrdinal("IsCompliant"),
			reader.getOrdinal("IsMandatory"),
			reader.getOrdinal("IsReadOnly")
		};
		
		return result;
	}
	
	/**
	 * The id is a separate argument so that insertEntity can bind a newly allocated id before it
	 * is written back onto the item. Nine parameters are built; IsReadOnly is not one of them.
	 */
	private List<DbParameter> createParams(OfferPresentation item, Integer id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
DbParameterSingleValue identifierParam;		identifierParam = new DbParameterSingleValue("@OfferPresentationId", DbType.Integer, id);		parameterList.add(identifierParam);
DbParameterSingleValue offerPresentationDefinitionIdParam;		offerPresentationDefinitionIdParam = new DbParameterSingleValue("@OfferPresentationDefinitionId", DbType.Integer, item.getOfferPresentationDefinitionId());		parameterList.add(offerPresentationDefinitionIdParam);
DbParameterSingleValue createDateParam;		createDateParam = new DbParameterSingleValue("@CreateDate", DbType.DateTime, item.getCreateDate());		parameterList.add(createDateParam);
DbParameterSingleValue totalTimeSpentParam;		totalTimeSpentParam = new DbParameterSingleValue("@TotalTimeSpent", DbType.Integer, item.getTotalTimeSpent());		parameterList.add(totalTimeSpentParam);
DbParameterSingleValue communicationIdParam;		communicationIdParam = new DbParameterSingleValue("@CommunicationId", DbType.Integer, item.getCommunicationId());		parameterList.add(communicationIdParam);
DbParameterSingleValue creatorPartyRoleIdParam;		creatorPartyRoleIdParam = new DbParameterSingleValue("@CreatorPartyRoleId", DbType.Integer, item.getCreatorPartyRoleId());		parameterList.add(creatorPartyRoleIdParam);
DbParameterSingleValue clientPartyRoleIdParam;		clientPartyRoleIdParam = new DbParameterSingleValue("@ClientPartyRoleId", DbType.Integer, item.getClientPartyRoleId());		parameterList.add(clientPartyRoleIdParam);
DbParameterSingleValue isCompliantParam;		isCompliantParam = new DbParameterSingleValue("@IsCompliant", DbType.Integer, item.getIsCompliant());		parameterList.add(isCompliantParam);
DbParameterSingleValue isMandatoryParam;		isMandatoryParam = new DbParameterSingleValue("@IsMandatory", DbType.Integer, item.getIsMandatory());		parameterList.add(isMandatoryParam);
		return parameterList;
	}
	
	/**
	 * Deletes by the item's id through the inherited createParameter. Returns null, which modify
	 * hands back for a Deleted item.
	 */
	private OfferPresentation deleteEntity(OfferPresentation item) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
DbParameterSingleValue identifier;		identifier = this.createParameter("@OfferPresentationId", DbType.Integer, item.getOfferPresentationId());		parameterList.add(identifier);
		
		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);
		
		_connector.executeNonQuery(query);
		
		return null;
	}
	
	private OfferPresentation insertEntity(OfferPresentation item) throws Exception
	{
		try
		{
			if (_enableTransaction)
			{
				_connector.beginTransaction();
			}
			
			Integer id = item.getOfferPresentationId();
			
			// A null or 0 id means none has been assigned yet. For example, a new item with id 0
			// gets the next unique id from the pool for dbo_OfferPresentation, while an item
			// carrying id 57 is inserted as 57.
			if (id == null || id.equals(0))
			{
				TablePool pool = 
						new TablePoolRepository(null)
						.getNextUniqueId(TableName);
				
				id = pool.getTableUniqueId();
			}
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(InsertQuery);

			List<DbParameter> parameterList = createParams(item, id);

			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);
			
			// The id is written to the item only after the insert statement succeeds, so a failed
			// insert leaves the item's original id in place.
			item.setOfferPresentationId(id);
			
			// insertExecution runs inside the same transaction. If it throws, the catch block also
			// rolls back the row just inserted, provided transactions are enabled.
			if (item.getCommunicationTaskId() != null)
			{
				this.insertExecution(item);
			}
			
			item.setState(EntityState.Unchanged);
			
			if (_enableTransaction)
			{
				_connector.commitTransaction();
			}
			
			return item;
		}
		catch (Exception ex)
		{
			if (_enableTransaction)
			{
				_connector.rollbackTransaction();
			}
			
			// Rethrows the original exception so the caller sees the real failure after rollback.
			throw ex;
		}
	}
	
	private OfferPresentation updateEntity(OfferPresentation item) throws Exception
	{
		try
		{
			if (_enableTransaction)
			{
				_connector.beginTransaction();
			}
			
			// Unboxing into int means a null id throws here. That exception takes the same
			// rollback path as a database error.
			int id = item.getOfferPresentationId();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);

			List<DbParameter> parameterList = createParams(item, id);

			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);	
			
			item.setState(EntityState.Unchanged);
			
			if (_enableTransaction)
			{
				_connector.commitTransaction();
			}
			
			return item;
		}
		catch (Exception ex)
		{
			if (_enableTransaction)
			{
				_connector.rollbackTransaction();
			}
			
			throw ex;
		}
	}

}
