/*
 * Stores document events in dbo_DocumentEvent. modify dispatches on the entity state to insert,
 * update or delete one row, and find reads one event back by identity. Inserts and updates run
 * inside a connector transaction that is rolled back and rethrown on failure, and both leave the
 * item marked Unchanged. insertDocumentStatusLog turns a status-change event into a log entry,
 * filling the remarks with the status name and the date with the current time, before inserting
 * it. createIndexTable and createEntity share a fixed column order, and createParams supplies the
 * named parameters for the insert and update templates.
 */
package mobile.touch.repository.document;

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

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.DocumentEvent;
import mobile.touch.repository.status.StatusRepository;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Eventy dokumentu.
 */
public class DocumentEventRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	private static final String DeleteQuery = "delete from dbo_DocumentEvent where DocumentEventId = @DocumentEventId";
	private static final String InsertQuery = "insert into dbo_DocumentEvent ( CreateDate, DocumentEventId, DocumentEventTypeId, DocumentId, Remarks, UserPartyRoleId, SourceEntityId, SourceEntityElementId ) values ( @CreateDate, @DocumentEventId, @DocumentEventTypeId, @DocumentId, @Remarks, @UserPartyRoleId,@SourceEntityId, @SourceEntityElementId )";

	private static final String SelectQuery = "select CreateDate, DocumentEventId, DocumentEventTypeId, DocumentId, Remarks, "
			+ "UserPartyRoleId, SourceEntityId, SourceEntityElementId from dbo_DocumentEvent";

	private static final String TableName = "dbo_DocumentEvent";

	/**
	 * Only the first five columns are rewritten; the source entity columns keep their inserted
	 * values even though createParams also binds them.
	 */
	private static final String UpdateQuery = "update dbo_DocumentEvent set CreateDate = @CreateDate, "
			+ "DocumentEventTypeId = @DocumentEventTypeId, DocumentId = @DocumentId, "
			+ "Remarks = @Remarks, UserPartyRoleId = @UserPartyRoleId where "
			+ "DocumentEventId = @DocumentEventId";

	public DocumentEventRepository(RepositoryIdentity identity) throws Exception 
	{
		super(identity);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception 
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// bindParameters takes the bare select and the identity and returns the text to run,
		// adding its parameters to parameterList.
		String queryString = bindParameters(SelectQuery, entityIdentity,
				parameterList);

		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		DocumentEvent entity = null;

		// Only the first row is read; with no row the method returns null.
		if (reader.nextResult())
		{
			int[] indexTable = createIndexTable(reader);

			entity = createEntity(reader, indexTable);

			// A freshly loaded event counts as unchanged, so passing it to modify writes nothing.
			entity.setState(EntityState.Unchanged);
		}

		reader.close();

		return entity;
	}

	public void insertDocumentStatusLog(DocumentEvent event) throws Exception
	{
		// Only events whose source is a Status entity and that name a status are logged; any other
		// event is ignored without error.
		if(event.getSourceEntityId()!=null && event.getSourceEntityId().intValue()==EntityType.Status.getValue())
		{
			Integer statusId = event.getSourceEntityElementId();

			if(statusId!=null)
			{
				StatusRepository repository = new StatusRepository();
				String statusName = repository.getStatusName(statusId);

				// The remarks and the creation time set by the caller are replaced by the status
				// name and the current time.
				event.setRemarks(statusName);
				event.setCreateDate(new Date());

				this.insertEntity(event);
			}
		}	
	}

	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		// Unchanged items are returned as given; a deleted item comes back as null from
		// deleteEntity.
		switch (item.getState())
		{
		case Unchanged:
			break;
		case New:
			item = insertEntity((DocumentEvent) item);
			break;
		case Changed:
			item = updateEntity((DocumentEvent) item);
			break;
		case Deleted:
			item = deleteEntity((DocumentEvent) item);
			break;
		default:
			// Any other state is rejected with a translated error.
			throw new LibraryException(Dictionary.getInstance().translate(
					"C482D7EA-EB4E-4D33-A1FC-A6A8649C5196",
					"Nieobsługiwany stan encji.", ContextType.Error));
		}

		return item;
	}

	/**
	 * Reads one row into a new DocumentEvent using the positions from createIndexTable; date, id,
	 * type and document id are read as required values, while remarks, user party role and source
	 * fields may be null.
	 */
	private DocumentEvent createEntity(IDataReader reader, int[] indexTable)
			throws Exception 
	{
		Date createDate = reader.getDateTime(indexTable[0]);

		Integer documentEventId = reader.getInt32(indexTable[1]);

		Integer documentEventTypeId = reader.getInt32(indexTable[2]);

		Integer documentId = reader.getInt32(indexTable[3]);

		String remarks = reader.getNString(indexTable[4]);

		Integer userPartyRoleId = reader.getNInt32(indexTable[5]);
		
		Integer sourceEntityId = reader.getNInt32(indexTable[6]);
		
		Integer sourceEntityElementId = reader.getNInt32(indexTable[7]);

		DocumentEvent result = new DocumentEvent();

		result.setCreateDate(createDate);

		result.setId(documentEventId);

		result.setDocumentEventTypeId(documentEventTypeId);

		result.setDocumentId(documentId);

		result.setRemarks(remarks);

		result.setUserPartyRoleId(userPartyRoleId);
		
		result.setSourceEntityId(sourceEntityId);
		
		result.setSourceEntityElementId(sourceEntityElementId);

		return result;
	}

	/**
	 * Maps the eight columns to their ordinals in a fixed order: index 0 is CreateDate through
	 * index 7 SourceEntityElementId, as createEntity expects, so both methods must change
	 * together.
	 */
	private int[] createIndexTable(IDataReader reader) 
	{
		int[] result = new int[8];

		result[0] = reader.getOrdinal("CreateDate");

		result[1] = reader.getOrdinal("DocumentEventId");

		result[2] = reader.getOrdinal("DocumentEventTypeId");

		result[3] = reader.getOrdinal("DocumentId");

		result[4] = reader.getOrdinal("Remarks");

		result[5] = reader.getOrdinal("UserPartyRoleId");
		
		result[6] = reader.getOrdinal("SourceEntityId");
		
		result[7] = reader.getOrdinal("SourceEntityElementId");

		return result;
	}

	/**
	 * Builds all eight parameters with the given id, which can differ from the item's own id
	 * during an insert; the update template leaves the two source parameters unused.
	 */
	private List<DbParameter> createParams(DocumentEvent item, Integer id) 
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue parameter = createParameter("@CreateDate",
				DbType.DateTime, item.getCreateDate());
		parameterList.add(parameter);

		parameter = createParameter("@DocumentEventId", DbType.Integer, id);
		parameterList.add(parameter);

		parameter = createParameter("@DocumentEventTypeId", DbType.Integer,
				item.getDocumentEventTypeId());
		parameterList.add(parameter);

		parameter = createParameter("@DocumentId", DbType.Integer,
				item.getDocumentId());
		parameterList.add(parameter);

		parameter = createParameter("@Remarks", DbType.Text, item.getRemarks());
		parameterList.add(parameter);

		parameter = createParameter("@UserPartyRoleId", DbType.Integer,
				item.getUserPartyRoleId());
		parameterList.add(parameter);

		parameter = createParameter("@SourceEntityId", DbType.Integer,
				item.getSourceEntityId());
		parameterList.add(parameter);

		parameter = createParameter("@SourceEntityElementId", DbType.Integer,
				item.getSourceEntityElementId());
		parameterList.add(parameter);
		
		return parameterList;
	}

	/**
	 * Deletes the row with the item's id outside any transaction and returns null.
	 */
	private DocumentEvent deleteEntity(DocumentEvent item)
			throws LibraryException {
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue parameter;

		parameter = createParameter("@DocumentEventId", DbType.Integer,
				item.getId());
		parameterList.add(parameter);

		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);

		_connector.executeNonQuery(query);

		return null;
	}

	private DocumentEvent insertEntity(DocumentEvent item) throws Exception 
	{
		try 
		{
			_connector.beginTransaction();

			Integer id = item.getId();

			// An id of 0 means the event has none yet, so the next unique id for the table is
			// taken from the table pool; any other id is written as given. The id must not be
			// null, since comparing it with 0 unboxes it.
			if (id == 0) 
			{
				TablePool table = new TablePoolRepository(null).getNextUniqueId(TableName);

				id = table.getTableUniqueId();
			}

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();

			query.setQueryTemplate(InsertQuery);

			List<DbParameter> parameterList = createParams(item, id);

			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);

			// The id is copied back only after the insert ran, so a failed insert leaves the
			// item's id unchanged.
			item.setId(id);

			item.setState(EntityState.Unchanged);

			_connector.commitTransaction();

			return item;
		} 
		catch (Exception ex) 
		{
			// Rolls back and rethrows so the caller sees the original failure and nothing stays
			// half written.
			_connector.rollbackTransaction();

			throw ex;
		}
	}

	private DocumentEvent updateEntity(DocumentEvent item) throws Exception 
	{
		try 
		{
			_connector.beginTransaction();

			// The item must already carry an id; it is bound as the key of the update.
			int id = item.getId();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();

			query.setQueryTemplate(UpdateQuery);

			List<DbParameter> parameterList = createParams(item, id);

			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);

			item.setId(id);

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
