/*
 * Stores which elements of an entity were chosen as answers for a survey section entry, one row of
 * dbo_SurveySectionEntrySelectedValue per chosen element. find loads a single row and marks it New
 * or Unchanged. modify then writes it back according to that state. modifyList brings a whole
 * entry's selection in line with a given element list: it deletes rows no longer chosen, reads
 * which chosen elements already have rows, and inserts the rest. New row ids come from the table
 * pool keyed by the table name. Every query runs through the inherited _connector.
 */
package mobile.touch.repository.survey;

import zallatia.common.CSVUtil;
import zallatia.common.Logger;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteMultiQuery;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterMultiValue;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.domain.entity.survey.SurveySectionEntrySelectedValue;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class SurveySectionEntrySelectedValueRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{

    private static final String DeleteCollectionQuery = "delete from dbo_SurveySectionEntrySelectedValue where SurveySectionEntryId in (@SurveySectionEntryIdCollection)";
    private static final String DeleteEntityElementListQuery = "delete from dbo_SurveySectionEntrySelectedValue where SurveySectionEntryId = @SurveySectionEntryId and EntityId = @EntityId and EntityElementId not in ( @EntityElementIdCollection )";
    private static final String DeleteQuery = "delete from dbo_SurveySectionEntrySelectedValue where SurveySectionEntrySelectedValueId = @SurveySectionEntrySelectedValueId";
    private static final String InsertQuery = "insert into dbo_SurveySectionEntrySelectedValue (SurveySectionEntrySelectedValueId, SurveySectionEntryId, EntityId, EntityElementId) values (@SurveySectionEntrySelectedValueId, @SurveySectionEntryId, @EntityId, @EntityElementId)";
    private static final String SelectAllQuery = "select EntityElementId from dbo_SurveySectionEntrySelectedValue where SurveySectionEntryId = @SurveySectionEntryId";
    private static final String SelectExistingEntityElementListQuery = "select EntityElementId from dbo_SurveySectionEntrySelectedValue where SurveySectionEntryId = @SurveySectionEntryId and EntityId = @EntityId and EntityElementId in ( @EntityElementIdCollection )";
    private static final String SelectQuery = "select SurveySectionEntrySelectedValueId, SurveySectionEntryId, EntityId, EntityElementId from dbo_SurveySectionEntrySelectedValue where SurveySectionEntrySelectedValueId = @SurveySectionEntrySelectedValueId";
    /**
     * Key passed to the table pool when a new row id is drawn.
     */
    private static final String TableName = "dbo_SurveySectionEntrySelectedValue";
    private static final String UpdateQuery = "update dbo_SurveySectionEntrySelectedValue set SurveySectionEntryId = @SurveySectionEntryId, EntityId = @EntityId, EntityElementId = @EntityElementId where SurveySectionEntrySelectedValueId = @SurveySectionEntrySelectedValueId";

    public SurveySectionEntrySelectedValueRepository(RepositoryIdentity identity)
        throws Exception
    {
        super(identity);
    }

    /**
     * Deletes every selected value whose entry id appears in idsCollection, which is spliced into
     * the SQL as given; for example "3,5" yields "in (3,5)". No parameters are bound.
     */
    public void deleteCollection(String idsCollection)
        throws LibraryException
    {
        DbExecuteSingleQuery deleteQuery = new DbExecuteSingleQuery();
        String queryTemplate = DeleteCollectionQuery.replace("@SurveySectionEntryIdCollection", idsCollection);

        deleteQuery.setQueryTemplate(queryTemplate);

        _connector.executeNonQuery(deleteQuery);
    }

    /**
     * Reads at most one row for the identity and returns null when nothing matches. A row with id
     * 0 becomes New and any other becomes Unchanged, so a later modify either inserts it or leaves
     * it alone.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
    {
    	IDataReader reader = prepareDataReader(entityIdentity);
    	
    	// Ordinals are looked up once by column name, so fillEntityWithData can read by index
    	// regardless of the column order in the result.
    	int[] idx = createIndexTable(reader);
    	
    	SurveySectionEntrySelectedValue entity = null;
    	
		if (reader.nextResult())
		{
	    	entity = new SurveySectionEntrySelectedValue();
	    	
	    	fillEntityWithData(entity, reader, idx);
	    	
	    	if (entity.getId() == 0)
			{
				entity.setState(EntityState.New);
			}
	    	else
	    	{
	    		entity.setState(EntityState.Unchanged);
	    	}
		}
		
		reader.close();

        return entity;
    }

    /**
     * Returns the element ids, not the row ids, of every row stored for the entry, in reader
     * order. The list is empty when the entry has no rows.
     */
    public List<Integer> findAll(int surveySectionEntryId)
        throws LibraryException
    {
        List<Integer> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue surveySectionEntryIdParam = createParameter("@SurveySectionEntryId",
                                                                           DbType.Integer, surveySectionEntryId);
        parameterList.add(surveySectionEntryIdParam);

        query.setQueryTemplate(SelectAllQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult())
        {
            int identifier = reader.getInt32(0);
            result.add(identifier);
        }
        reader.close();

        return result;
    }

    /**
     * Dispatches on the item's state and returns what the matching write returns. Unchanged comes
     * back untouched, New and Changed come back as Unchanged, and Deleted yields null because
     * deleteEntity returns null.
     */
    @Override
    public EntityElement modify(EntityElement item)
        throws Exception
    {
    	switch(item.getState())
		{
			case Unchanged:
				break;
				
			case New:
				// The cast means any EntityElement that is not a SurveySectionEntrySelectedValue
				// fails here with a ClassCastException.
				item = insertEntity((SurveySectionEntrySelectedValue) item);
				break;
				
			case Changed:
				item = updateEntity((SurveySectionEntrySelectedValue) item);
				break;
				
			case Deleted:
				item = deleteEntity((SurveySectionEntrySelectedValue) item);
				break;
				
			// Any other state ends in a LibraryException whose message is looked up through
			// Dictionary for the Error context.
			default:
				throw new LibraryException(Dictionary.getInstance().translate("0560e266-1aa8-4a75-a801-0d82bc76a26f", "Nieobsługiwany stan encji.", ContextType.Error));
		}
		
		return item;
    }

    /**
     * Syncs the stored selection of one entry with surveySectionEntry's element list. It runs only
     * for OneOfMany and ManyOfMany value types; for any other type the table is not touched.
     * surveySectionEntryId is taken as a separate argument rather than read from the entry.
     */
    public void modifyList(SurveySectionEntry surveySectionEntry, int surveySectionEntryId)
        throws Exception
    {
    	SurveySectionEntryDefinition entryDefinition = surveySectionEntry.getSurveySectionEntryDefinition();
        int valueTypeId = entryDefinition.getAttributeValueTypeId();
        AttributeValueType valueType = AttributeValueType.getType(valueTypeId);

        if ((valueType == AttributeValueType.OneOfMany) || (valueType == AttributeValueType.ManyOfMany))
        {
            Integer entityId = entryDefinition.getEntityId();

            // A definition without an entity id is stored under SurveyCustomFieldEntry, and one
            // pointing at Attribute is stored under AttributeEntry. Any other id is used unchanged
            // for the delete, select and insert below.
            if (entityId == null)
            {
            	entityId = EntityType.SurveyCustomFieldEntry.getValue();
            }
            else if (entityId == EntityType.Attribute.getValue())
            {
                entityId = EntityType.AttributeEntry.getValue();
            }

            List<Integer> elementCollection = surveySectionEntry.getEntityElementList();

            // This one text value fills both the "not in" of the delete and the "in" of the
            // select, so both queries see the same element set.
            String elementCollectionList = CSVUtil.arrayListToString(elementCollection);

            // The order matters: deleting first leaves only rows still chosen, and the select then
            // reports which chosen elements already exist. For example, with stored elements
            // {1,2,3} and chosen [2,4], the delete removes 1 and 3, the select returns [2], the
            // merge gives [4], and one row is inserted.
            deleteEntityElementList(elementCollectionList, surveySectionEntryId, entityId);

            List<Integer> identifierCollection = selectExistingIdentifiers(elementCollectionList, surveySectionEntryId, entityId);

            List<Integer> nonExistsElementCollection = mergeByNonExists(elementCollection, identifierCollection);

            insertNewEntityElements(surveySectionEntryId, entityId, nonExistsElementCollection);
        }
    }

    /**
     * Returns ordinals in the fixed order row id, entry id, entity id, element id.
     * fillEntityWithData reads idx[0] to idx[3] in that same order.
     */
    private int[] createIndexTable(IDataReader reader)
    {
    	int[] result = new int[] {reader.getOrdinal("SurveySectionEntrySelectedValueId"),
    			                  reader.getOrdinal("SurveySectionEntryId"),
    			                  reader.getOrdinal("EntityId"),
    			                  reader.getOrdinal("EntityElementId")};
    	
    	return result;
    }

    /**
     * The id is passed separately so insertEntity can bind a pool-drawn id before setting it on
     * the item. The four parameter names match both InsertQuery and UpdateQuery.
     */
    private List<DbParameter> createParams(SurveySectionEntrySelectedValue item, Integer id)
    {
    	List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue identifier = createParameter("@SurveySectionEntrySelectedValueId", DbType.Integer, id);
        parameterList.add(identifier);

        DbParameterSingleValue surveySectionEntryIdParam = createParameter("@SurveySectionEntryId", DbType.Integer, item.getSurveySectionEntryId());
        parameterList.add(surveySectionEntryIdParam);

        DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(entityIdParam);

        DbParameterSingleValue entityElementIdParam = createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementIdParam);

        return parameterList;
    }

    /**
     * Deletes by row id only, ignoring the other fields, and returns null so modify hands back
     * null for a Deleted item.
     */
    private SurveySectionEntrySelectedValue deleteEntity(SurveySectionEntrySelectedValue item)
        throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue identifier = createParameter("@SurveySectionEntrySelectedValueId",
                                                            DbType.Integer,
                                                            item.getId());
        parameterList.add(identifier);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);

        return null;
    }

    /**
     * Removes rows of this entry and entity whose element id is not in the text list. Rows of the
     * same entry stored under a different entity id are not touched.
     */
    private void deleteEntityElementList(String elementCollectionList, int surveySectionEntryId, int entityId)
        throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue surveySectionEntryIdParam = createParameter("@SurveySectionEntryId",
                                                                           DbType.Integer, surveySectionEntryId);
        parameterList.add(surveySectionEntryIdParam);

        DbParameterSingleValue entityIdParam = createParameter("@EntityId",
                                                               DbType.Integer, entityId);
        parameterList.add(entityIdParam);

        String queryStr = DeleteEntityElementListQuery.replace("@EntityElementIdCollection", elementCollectionList);

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);

    }

    /**
     * Copies the four integer columns onto the entity. Each idx position must point at the column
     * that createIndexTable placed there.
     */
    private void fillEntityWithData(SurveySectionEntrySelectedValue entity, IDataReader reader, int[] idx)
    	throws Exception
    {
        int id = reader.getInt32(idx[0]);
        int surveySectionEntryId = reader.getInt32(idx[1]);
        int entityId = reader.getInt32(idx[2]);
        int entityElementId = reader.getInt32(idx[3]);

        entity.setId(id);
        entity.setSurveySectionEntryId(surveySectionEntryId);
        entity.setEntityId(entityId);
        entity.setEntityElementId(entityElementId);
    }

    /**
     * Asks the table pool for the next unique id under TableName. Each call draws a fresh id, so
     * callers make one call per row they insert.
     */
    private int getNextEntityElementId()
        throws Exception
    {
        // The repository is built with a null identity on every call; nothing from this repository
        // is passed to it.
        TablePoolRepository tablePoolRepo = new TablePoolRepository(null);
        TablePool pool = tablePoolRepo.getNextUniqueId(TableName);
        int result = pool.getTableUniqueId();
        
        return result;
    }

    /**
     * Inserts inside its own transaction. Any exception, from the id draw through the commit,
     * rolls back and is rethrown unchanged to modify's caller.
     */
    private SurveySectionEntrySelectedValue insertEntity(SurveySectionEntrySelectedValue item)
        throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // An item without an id takes a new one from the table pool, as the batch insert in
            // modifyList does; an id already on the item is kept.
            Integer id = item.getId();
            if (id == 0)
            {
                id = getNextEntityElementId();
            }
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);
            
            _connector.executeNonQuery(query);
            
            // The id and state are set on the item before the commit, so the returned item carries
            // the stored id and a later modify treats it as Unchanged.
            item.setId(id);
            item.setState(EntityState.Unchanged);
            Logger.logMessage(Logger.LogType.Debug, String.format("Encja SurveySectionEntrySelectedValue zapisana: id=%d", item.getId()));
            
            _connector.commitTransaction();
            
            return item;
        }
        catch(Exception ex)
        {
        	_connector.rollbackTransaction();
        	throw ex;
        }
    }

    /**
     * Inserts one row per element with a single multi-value query and returns without any query
     * when the list is empty. The four multi-value parameters are filled in step, so the n-th
     * value of each forms the n-th row.
     */
    private void insertNewEntityElements(int surveySectionEntryId, int entityId, List<Integer> nonExistsElementCollection)
        throws Exception
    {
        if (nonExistsElementCollection.isEmpty())
        {
            return;
        }

        DbExecuteMultiQuery query = new DbExecuteMultiQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterMultiValue identifierParam = createParameter("@SurveySectionEntrySelectedValueId",
                                                                DbType.Integer);
        parameterList.add(identifierParam);

        DbParameterMultiValue surveySectionEntryIdParam = createParameter("@SurveySectionEntryId",
                                                                          DbType.Integer);
        parameterList.add(surveySectionEntryIdParam);

        DbParameterMultiValue entityIdParam = createParameter("@EntityId",
                DbType.Integer);
        parameterList.add(entityIdParam);

        DbParameterMultiValue entityElementIdCollectionParam = createParameter("@EntityElementId",
                                                                               DbType.Integer);
        parameterList.add(entityElementIdCollectionParam);

        // Each element gets its own pool id. For example, elements [4, 9] with entry 12 and entity
        // 5 give rows (a,12,5,4) and (b,12,5,9), where a and b are the two ids drawn.
        for (Integer item : nonExistsElementCollection)
        {
            int id = getNextEntityElementId();
            identifierParam.addValue(id);

            surveySectionEntryIdParam.addValue(surveySectionEntryId);

            entityIdParam.addValue(entityId);

            entityElementIdCollectionParam.addValue(item);
        }
        
        query.setQueryTemplate(InsertQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);
    }

    /**
     * Returns the source items missing from existsCollection, keeping source order and duplicates.
     * For example, [2,4,4] against [2] gives [4,4]. Each contains call scans the list, so the cost
     * grows with the product of both sizes.
     */
    private List<Integer> mergeByNonExists(List<Integer> sourceCollection, List<Integer> existsCollection)
    {
	    List<Integer> result = new ArrayList<>();
	    
	    for (Integer item : sourceCollection)
	    {
	    	if (!existsCollection.contains(item))
	        {
	            result.add(item);
	        }
	    }
	    
	    
	    return result;
    }
    
    /**
     * bindParameters from the base class fills parameterList from the identity and returns the
     * query text to run. The caller owns the returned reader and closes it.
     */
    private IDataReader prepareDataReader(EntityIdentity entityIdentity)
		throws LibraryException
    {
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<>();
		
		String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		
		return reader;
    }

    /**
     * Returns the element ids from the given text list that already have rows for this entry and
     * entity. modifyList uses the result to skip elements that are already stored.
     */
    private List<Integer> selectExistingIdentifiers(String elementCollectionList, int surveySectionEntryId, int entityId)
        throws LibraryException
    {
        List<Integer> result = new ArrayList<>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue surveySectionEntryIdParam = createParameter("@SurveySectionEntryId",
                                                                           DbType.Integer, surveySectionEntryId);
        parameterList.add(surveySectionEntryIdParam);

        DbParameterSingleValue entityIdParam = createParameter("@EntityId",
                DbType.Integer, entityId);
        parameterList.add(entityIdParam);

        String queryTemplate = SelectExistingEntityElementListQuery.replace("@EntityElementIdCollection", elementCollectionList);

        query.setQueryTemplate(queryTemplate);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        
        while (reader.nextResult())
        {
            int identifier = reader.getInt32(0);
            result.add(identifier);
        }
        
        reader.close();

        return result;
    }

    /**
     * Rewrites entry id, entity id and element id of the row with the item's id, inside its own
     * transaction. The id itself never changes. A failure rolls back and is rethrown.
     */
    private SurveySectionEntrySelectedValue updateEntity(SurveySectionEntrySelectedValue item)
        throws Exception
    {
        try
        {
        	_connector.beginTransaction();
        	
        	int id = item.getId();

	        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
	        query.setQueryTemplate(UpdateQuery);
	
	        List<DbParameter> parameterList = createParams(item, id);
	        query.setParameterList(parameterList);
	
	        _connector.executeNonQuery(query);
	
	        // The state changes to Unchanged only after the update has run, so if the update
	        // throws, the item keeps its Changed state.
	        item.setState(EntityState.Unchanged);
	        
	        _connector.commitTransaction();
	        
	        return item;
        }
        catch(Exception ex)
        {
        	_connector.rollbackTransaction();
        	throw ex;
        }
    }

}
