/*
 * Loads, saves and deletes rows of dbo_DocumentPartySummary, linking each row to a party summary
 * handled through a PartySummaryRepository. findList returns one row for each document role type
 * defined for a document definition, left-joining any saved row, so roles with no saved row come
 * back with a null id and are not marked Unchanged. modify sends each entity by its state to
 * insertEntity, updateEntity or deleteEntity. Insert and update build their parameters through
 * createParams, which creates or updates the linked party summary before the row is written. The
 * SQL texts are built once in the static initializer and shared by every instance.
 */
package mobile.touch.repository.document;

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
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.document.DocumentPartySummary;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class DocumentPartySummaryRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * SQL templates assigned in the static block at the end of the class; their @-prefixed
	 * placeholders receive DbParameter lists built on each call.
	 */
	private static final String SelectListQuery;
	private static final String SelectQuery;
	private static final String InsertQuery;
	private static final String UpdateQuery;
	private static final String DeleteQuery;
	/**
	 * Key passed to TablePoolRepository to draw the next unique id when a new row has no id yet.
	 */
	private static final String TableName = "dbo_DocumentPartySummary";
	/**
	 * Resolves party role ids when reading, and creates, updates or looks up party summary ids
	 * when writing.
	 */
	private PartySummaryRepository _summaryRepository;
	
	public DocumentPartySummaryRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);		
		
		_summaryRepository = new PartySummaryRepository();		
	}
	
	/**
	 * Mutates each item to Deleted and routes it through modify, so every row is removed by its
	 * own delete statement; a null list does nothing.
	 */
	public void deleteList(List<DocumentPartySummary> list) throws Exception
	{
		if(list != null)
		{
			Iterator<DocumentPartySummary> iterator = list.iterator();
			
			while(iterator.hasNext())
			{
				DocumentPartySummary item = iterator.next();
				item.setState(EntityState.Deleted);
				
				modify(item);
			}
		}		
	}
	
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    	List<DbParameter> parameterList = new ArrayList<DbParameter>();
    	
    	// The text returned by bindParameters, not SelectQuery itself, is what gets executed, and
    	// the same parameterList instance is then set on the query.
    	String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
    	
    	query.setQueryTemplate(queryString);
    	query.setParameterList(parameterList);	
    	
		IDataReader reader = this._connector.executeReader(query);
		
		DocumentPartySummary entity = null;
		
		// Only the first row is read; with no row the method returns null.
		if(reader.nextResult())
		{
			int[] indexTable = this.createIndexTable(reader);
			
			// No parent entity is attached when loading by identity alone.
			entity = this.createEntity(reader, indexTable, null);
			entity.setState(EntityState.Unchanged);
		}
		
		reader.close();
		return entity;
	}
	
	public List<DocumentPartySummary> findList(EntityElement parentEntity, Integer entityId, Integer entityElementId, Integer documentDefinitionId) throws Exception
	{
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    	List<DbParameter> parameterList = new ArrayList<DbParameter>();
    	
    	DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);
		parameterList.add(entityIdParam);

    	DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue("@EntityElementId", DbType.Integer, entityElementId);
		parameterList.add(entityElementIdParam);
		
    	DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
		parameterList.add(documentDefinitionIdParam);
		    	
    	query.setQueryTemplate(SelectListQuery);
    	query.setParameterList(parameterList);	
    	
		IDataReader reader = this._connector.executeReader(query);
		
		List<DocumentPartySummary> result = new ArrayList<DocumentPartySummary>();		
		
		// One entity per defined role type; column ordinals are resolved again for each row.
		while(reader.nextResult())
		{
			int[] indexTable = this.createIndexTable(reader);
			
			DocumentPartySummary entity = this.createEntity(reader, indexTable, parentEntity);
			
			// A null DocumentPartySummaryId means no saved row exists for that role, so the entity
			// keeps the state given by its constructor instead of Unchanged.
			if(entity.getDocumentPartySummaryId() != null)
			{
				entity.setState(EntityState.Unchanged);
			}
			
			result.add(entity);
		}
		
		reader.close();
		
		return result;
	}
	
	/**
	 * The id is turned into text and appended to the template, so a null documentId produces the
	 * text null; the scalar result is cast to Integer.
	 */
	public Integer getCreatorPartySummaryId(Integer documentId) throws Exception
	{
		final String Template = "SELECT CreatorPartySummaryId FROM dbo_Document WHERE DocumentId = ";
		
		String documentIdString = String.valueOf(documentId);
		
		Integer queryResult = (Integer)_connector.executeScalar(Template + documentIdString);
				
		return queryResult;
	}
	
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		// Unchanged items are returned as they are, and Deleted items come back as null because
		// deleteEntity returns null. Any other state throws a LibraryException with a translated
		// message.
		switch(item.getState())
		{
			case Unchanged:				
				break;
				
			case New:
				item = this.insertEntity((DocumentPartySummary)item);
				break;

			case Changed:
				item = this.updateEntity((DocumentPartySummary)item);
				break;
				
			case Deleted:
				item = this.deleteEntity((DocumentPartySummary)item);			
				break;
				
			default:
				throw new LibraryException(Dictionary.getInstance().translate("96858BE9-D5D7-44D0-8872-07F67991E8A4", "Nieobsługiwany stan encji.", ContextType.Error));
		}
		
		return item;
	}

	/**
	 * Items with a null party role id are skipped whatever their state, so a role row with no
	 * party chosen is neither written nor deleted here.
	 */
	public void modifyList(List<DocumentPartySummary> list) throws Exception
	{
		if(list != null)
		{
			Iterator<DocumentPartySummary> iterator = list.iterator();
			
			while(iterator.hasNext())
			{
				DocumentPartySummary item = iterator.next();
				
				if(item.getPartyRoleId() != null)
				{
					this.modify(item);
				}
			}
		}
	}

	/**
	 * indexTable must hold ordinals in the order built by createIndexTable. Each column maps a
	 * database NULL to null, and each row triggers one extra party role lookup.
	 */
	private DocumentPartySummary createEntity(IDataReader reader, int[] indexTable, EntityElement parentEntity) throws Exception
	{
		Integer documentPartySummaryId = (reader.isDBNull(indexTable[0])) ? null : reader.getInt32(indexTable[0]);
		Integer documentRoleTypeId = (reader.isDBNull(indexTable[1])) ? null : reader.getInt32(indexTable[1]);
		Integer entityElementId = (reader.isDBNull(indexTable[2])) ? null : reader.getInt32(indexTable[2]);
		Integer entityId = (reader.isDBNull(indexTable[3])) ? null : reader.getInt32(indexTable[3]);
		Integer partySummaryId = (reader.isDBNull(indexTable[4])) ? null : reader.getInt32(indexTable[4]);
		
		DocumentPartySummary result = new DocumentPartySummary(parentEntity);
		result.setDocumentPartySummaryId(documentPartySummaryId);
		result.setDocumentRoleTypeId(documentRoleTypeId);
		result.setEntityElementId(entityElementId);
		result.setEntityId(entityId);
		result.setPartySummaryId(partySummaryId);
		
		// The party role id is not a column of these queries; it is fetched from the party summary
		// so that modifyList and createPartySummaryId can use it.
		Integer partyRoleId = this._summaryRepository.getPartyRoleId(partySummaryId);
		result.setPartyRoleId(partyRoleId);
		
		return result;
	}

	/**
	 * The entry order is the contract with createEntity: 0 summary id, 1 role type, 2 entity
	 * element, 3 entity, 4 party summary.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = new int[]
		{
			reader.getOrdinal("DocumentPartySummaryId"),
			reader.getOrdinal("DocumentRoleTypeId"),
			reader.getOrdinal("EntityElementId"),
			reader.getOrdinal("EntityId"),
			reader.getOrdinal("PartySummaryId"),
		};
		return result;
	}
	
	/**
	 * The id is passed separately because on insert it may come from the table pool rather than
	 * from the item.
	 */
	private List<DbParameter> createParams(DocumentPartySummary item, Integer id) throws Exception
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifierParam = this.createParameter("@DocumentPartySummaryId", DbType.Integer, id);
		parameterList.add(identifierParam);
		
		DbParameterSingleValue documentRoleTypeIdParam = this.createParameter("@DocumentRoleTypeId", DbType.Integer, item.getDocumentRoleTypeId());
		parameterList.add(documentRoleTypeIdParam);
		
		DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
		parameterList.add(entityElementIdParam);
		
		DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
		parameterList.add(entityIdParam);
		
		// Building parameters has a side effect: it creates or updates a party summary while the
		// caller's transaction is open.
		Integer partySummaryId = this.createPartySummaryId(item);
		DbParameterSingleValue partySummaryIdParam = this.createParameter("@PartySummaryId", DbType.Integer, partySummaryId);
		parameterList.add(partySummaryIdParam);
				
		return parameterList;
	}

	/**
	 * Chooses the PartySummaryId to store according to the item's state.
	 */
	private Integer createPartySummaryId(DocumentPartySummary item) throws Exception
	{
		Integer partyRoleId = item.getPartyRoleId();
		Integer entityId = item.getEntityId();
		Integer entityElementId = item.getEntityElementId();
		Integer documentRoleTypeId = item.getDocumentRoleTypeId();
		Integer partySummaryId = item.getPartySummaryId();
		
		// The address geo id is fetched for every state, though only the New and Changed branches
		// use it.
		Integer addressGeoId = this._summaryRepository.getPartyAddressGeoId(partyRoleId);
		
		// New creates a fresh party summary and takes its id. Changed updates the existing summary
		// in place and keeps the item's id. Other states look the id up by role, entity, element
		// and role type. createParams is reached only from insert and update, so that last branch
		// is not hit from within this class.
		if (item.getState().equals(EntityState.New))
		{
			partySummaryId = this._summaryRepository.createPartySummaryId(partyRoleId, addressGeoId);
		}
		else if (item.getState().equals(EntityState.Changed))
		{
			this._summaryRepository.updatePartySummaryId(partyRoleId, partySummaryId, addressGeoId);
		}
		else
		{
			partySummaryId = this._summaryRepository.getPartySummaryId(partyRoleId, entityId, entityElementId, documentRoleTypeId);
		}
		
		return partySummaryId;
	}

	/**
	 * Runs DeleteQuery for the item's id without an explicit transaction and returns null. The
	 * linked party summary is left untouched.
	 */
	private DocumentPartySummary deleteEntity(DocumentPartySummary item) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier = this.createParameter("@DocumentPartySummaryId", DbType.Integer, item.getDocumentPartySummaryId());
		parameterList.add(identifier);
		
		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);		
		
		this._connector.executeNonQuery(query);
		
		return null;
	}
	
	private DocumentPartySummary insertEntity(DocumentPartySummary item) throws Exception
	{				
		try
		{
			this._connector.beginTransaction(); 
			
			Integer id = item.getDocumentPartySummaryId();
			
			// An id of null or 0 counts as unsaved, so a new id is drawn from the table pool; a
			// non-zero preset id is inserted as given.
			if(id == null || id.intValue() == 0)
			{
				TablePoolRepository rep = new TablePoolRepository(null);
				TablePool pool = rep.getNextUniqueId(TableName);
				
				id = pool.getTableUniqueId();
			}
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(InsertQuery);
					
			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);
			
			this._connector.executeNonQuery(query);
			
			// The id and the Unchanged state are set only after the insert succeeds. If anything
			// throws, the transaction is rolled back, the item keeps its old id and state, and the
			// exception is rethrown.
			item.setDocumentPartySummaryId(id); 
			item.setState(EntityState.Unchanged);
			
			this._connector.commitTransaction();
		
			return item;
		}	
		catch (Exception ex)
		{ 
			this._connector.rollbackTransaction();
			
			throw ex;			
		}
	}

	private DocumentPartySummary updateEntity(DocumentPartySummary item) throws Exception
	{
		try 
		{						
			this._connector.beginTransaction();
			
			// Unboxing means the item must already carry an id.
			int id = item.getDocumentPartySummaryId();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);
			
			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);
			
			this._connector.executeNonQuery(query);
			item.setDocumentPartySummaryId(id); 
			
			item.setState(EntityState.Unchanged);		
						
			this._connector.commitTransaction();
			
			return item;
		}		
		catch (Exception ex)
		{
			// Rolls back and rethrows, so callers still receive the original exception.
			this._connector.rollbackTransaction();
			
			throw ex;
		}
	}	
	
	/**
	 * Builds the five SQL texts once, when the class loads.
	 */
	static
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("select ");
		builder.append("	dps.DocumentPartySummaryId, ");
		builder.append("	114 as EntityId, ");
		builder.append("	doc.DocumentId as EntityElementId, ");
		builder.append("	drd.DocumentRoleTypeId, ");
		builder.append("	dps.PartySummaryId ");
		builder.append("from dbo_DocumentRoleDefinition drd ");
		// Left joins keep one row per role type defined for @DocumentDefinitionId even when the
		// document or its saved row is missing, in which case the dps columns are NULL. Example: a
		// definition with role types 5 and 6 where only 5 is saved yields two rows, and the second
		// has a null DocumentPartySummaryId and PartySummaryId.
		builder.append("	left outer join dbo_Document doc on doc.DocumentDefinitionId = drd.DocumentDefinitionId and doc.DocumentId = @EntityElementId ");
		builder.append("	left outer join dbo_DocumentPartySummary dps on dps.EntityId = @EntityId and dps.EntityElementId = doc.DocumentId and dps.DocumentRoleTypeId = drd.DocumentRoleTypeId ");
		builder.append("where ");
		// Role types 1, 2, 3 and 4 are excluded from this list.
		builder.append("	drd.DocumentRoleTypeId not in (1,2,3,4) ");
		builder.append("	and drd.DocumentDefinitionId = @DocumentDefinitionId ");
		
		SelectListQuery = builder.toString();
		
		builder = new StringBuilder();
		
		builder.append("select ");
		builder.append("	DocumentPartySummaryId, ");
		builder.append("	EntityId, ");
		builder.append("	EntityElementId, ");
		builder.append("	DocumentRoleTypeId, ");
		builder.append("	PartySummaryId ");
		builder.append("from  ");
		builder.append("	dbo_DocumentPartySummary ");
		builder.append("where  ");
		builder.append("	DocumentPartySummaryId = @DocumentPartySummaryId");
		
		SelectQuery = builder.toString();		
		
		builder = new StringBuilder();
		
		// The key is supplied explicitly, either from the item or from the table pool.
		builder.append("insert into ");
		builder.append("	dbo_DocumentPartySummary ");
		builder.append("(");
		builder.append("		DocumentPartySummaryId, ");
		builder.append("		EntityId, ");
		builder.append("		EntityElementId, ");
		builder.append("		DocumentRoleTypeId, ");
		builder.append("		PartySummaryId");
		builder.append(") ");
		builder.append("values ");
		builder.append("	(");
		builder.append("@DocumentPartySummaryId, ");
		builder.append("		@EntityId, ");
		builder.append("		@EntityElementId, ");
		builder.append("		@DocumentRoleTypeId, ");
		builder.append("		@PartySummaryId");
		builder.append(")");

		InsertQuery = builder.toString();
		
		builder = new StringBuilder();
		
		// Rewrites every column except the key, which selects the row.
		builder.append("update ");
		builder.append("	dbo_DocumentPartySummary ");
		builder.append("set ");
		builder.append("	EntityId = @EntityId, ");
		builder.append("	EntityElementId = @EntityElementId, ");
		builder.append("	DocumentRoleTypeId = @DocumentRoleTypeId, ");
		builder.append("	PartySummaryId = @PartySummaryId ");
		builder.append("where ");
		builder.append("	DocumentPartySummaryId = @DocumentPartySummaryId");
		
		UpdateQuery = builder.toString();
		
		builder = new StringBuilder();
		
		builder.append("delete from ");
		builder.append("dbo_DocumentPartySummary ");
		builder.append("where ");
		builder.append("DocumentPartySummaryId = @DocumentPartySummaryId");
		
		DeleteQuery = builder.toString();		
	}
}
