/*
 * Reads and writes rows of dbo_RAOIndicatorType as RAOIndicatorType entities. find binds the
 * entity identity into SelectQuery and maps the first row through createIndexTable and
 * createEntity. modify dispatches on the entity state to insertEntity, updateEntity or
 * deleteEntity. Insert and update share createParams, whose four named parameters match the @
 * placeholders of InsertQuery and UpdateQuery. Each of them runs in its own transaction on
 * _connector that is rolled back and rethrown on failure, while delete runs a single statement and
 * returns null.
 */
package mobile.touch.repository.rao;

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

import mobile.touch.domain.entity.rao.RAOIndicatorType;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * TableName serves only as the key under which TablePoolRepository hands out new ids in
 * insertEntity.
 */
public class RAOIndicatorTypeRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Table name. 
     */    
    private static final String TableName = "dbo_RAOIndicatorType";

    /**	
     * Query to get entity.	
     */
    private static final String SelectQuery = 
    		"select " + 
    		"Description, " + 
    		"Name, " + 
    		"RAOIndicatorStereotypeId, " + 
    		"RAOIndicatorTypeId from dbo_RAOIndicatorType";
    
    /**
     * Query for inserting data into the table. 
     */    
    private static final String InsertQuery =
    		"insert into dbo_RAOIndicatorType "
    		+ "( " 
				+ "Description, " 
				+ "Name, " 
				+ "RAOIndicatorStereotypeId, " 
				+ "RAOIndicatorTypeId " 
			+ ") "
    		+ "values "
    		+ "( " 
				+ "@Description, " 
				+ "@Name, " 
				+ "@RAOIndicatorStereotypeId, " 
				+ "@RAOIndicatorTypeId" 
			+ ")"
    ;
    
    /**	
     * Query to delete data from table.	
     */    
    private static final String DeleteQuery =
    		"delete from dbo_RAOIndicatorType "
    		+ "where RAOIndicatorTypeId = @RAOIndicatorTypeId"
    ;
    
    /**
     * Query to update data in table.
     */
    private static final String UpdateQuery =
    		"update dbo_RAOIndicatorType "
    		+ "set "
    		+ "Description = @Description, "
    		+ "Name = @Name, "
    		+ "RAOIndicatorStereotypeId = @RAOIndicatorStereotypeId "
    		+ "where "
    		+ "RAOIndicatorTypeId = @RAOIndicatorTypeId"
    ;


    /**		
     * Initializes the repository instance.		
     * @param identity Repository identity.		
     */	
    public RAOIndicatorTypeRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // bindParameters fills parameterList from the identity and returns the query text. Both
        // must be set on the query before it runs.
        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);
        IDataReader reader = _connector.executeReader(query);
        RAOIndicatorType entity = null;

        // Only the first row is used. When no row matches, the result is null.
        if (reader.nextResult())
        {
            int[] indexTable = this.createIndexTable(reader);
            entity = this.createEntity(reader, indexTable);
            // createEntity leaves the state unset, so it is marked Unchanged here.
            entity.setState(EntityState.Unchanged);
        }
        reader.close();
        return entity;
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        // The returned item replaces the one passed in. Insert and update give back the same
        // object with its state reset, and delete gives null.
        switch (item.getState())
        {
            case Unchanged:
            {
                break;
            }
            case New:
            {
                item = this.insertEntity((RAOIndicatorType)item);
                break;
            }
            case Changed:
            {
                item = this.updateEntity((RAOIndicatorType)item);
                break;
            }
            case Deleted:
            {
                item = this.deleteEntity((RAOIndicatorType)item);
                break;
            }
            // Any other state is rejected with a translated LibraryException.
            default:
            {
                throw new LibraryException(Dictionary.getInstance().translate(
                    "1B646AA2-315D-4775-98D1-897CD32E7025", "Nieobsługiwany stan encji.", ContextType.Error));
            }
        }
        return item;
    }  
    
    /**		
     * Creates entity.		
     * @param reader IDataReader.		
     * @param indexTable Indexes table.		
     * @return Entity element.		
     */		
    private RAOIndicatorType createEntity(IDataReader reader, int[] indexTable)
    {		
        // Positions follow createIndexTable: 0 is Description, 1 is Name, 2 is the stereotype id
        // and 3 is the type id.
        String description = reader.getNString(indexTable[0]);
        String name = reader.getNString(indexTable[1]);
        Integer rAOIndicatorStereotypeId = reader.getNInt32(indexTable[2]);
        Integer rAOIndicatorTypeId = reader.getNInt32(indexTable[3]);

        RAOIndicatorType result = new RAOIndicatorType();

        result.setDescription(description);
        result.setName(name);
        result.setRAOIndicatorStereotypeId(rAOIndicatorStereotypeId);
        result.setRAOIndicatorTypeId(rAOIndicatorTypeId);

        return result;
    }

    
    /**		
     * Creates indexes table.		
     * @param reader IDataReader.		
     * @return Indexes table.		
     */		
    private int[] createIndexTable(IDataReader reader)
    {	
        // There is one slot per selected column. Each is looked up by name, so reordering the
        // columns in SelectQuery does not break the mapping.
        int[] result = new int[4];

        result[0] = reader.getOrdinal("Description");

        result[1] = reader.getOrdinal("Name");

        result[2] = reader.getOrdinal("RAOIndicatorStereotypeId");

        result[3] = reader.getOrdinal("RAOIndicatorTypeId");

        return result;
    }
    
    private List<DbParameter> createParams(RAOIndicatorType item, Integer id)
    {
	    List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue descriptionParam = this.createParameter("@Description", DbType.Text, item.getDescription());
        parameterList.add(descriptionParam);

        DbParameterSingleValue nameParam = this.createParameter("@Name", DbType.Text, item.getName());
        parameterList.add(nameParam);

        DbParameterSingleValue rAOIndicatorStereotypeIdParam = this.createParameter("@RAOIndicatorStereotypeId", DbType.Integer,
                item.getRAOIndicatorStereotypeId());
        parameterList.add(rAOIndicatorStereotypeIdParam);

        // UpdateQuery uses this parameter only in its where clause, so an update never changes the
        // type id itself.
        DbParameterSingleValue identifierParam = this.createParameter("@RAOIndicatorTypeId", DbType.Integer, id);
        parameterList.add(identifierParam);

        return parameterList;
    }
    
    private RAOIndicatorType deleteEntity(RAOIndicatorType item)
    		throws LibraryException
    {    	
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    	List<DbParameter> parameterList = new ArrayList<DbParameter>();

    	// Only the id is bound, because DeleteQuery filters on RAOIndicatorTypeId alone.
    	DbParameterSingleValue identifier = this.createParameter("@RAOIndicatorTypeId", DbType.Integer, item.getRAOIndicatorTypeId());
		parameterList.add(identifier);

    	query.setQueryTemplate(DeleteQuery);

    	query.setParameterList(parameterList);

    	_connector.executeNonQuery(query);

    	// modify hands this null back to its caller for a deleted item.
    	return null;
    }
    
    private RAOIndicatorType insertEntity(RAOIndicatorType item)
    		throws Exception
    {    	
    	try
    	{
    		// The id allocation and the insert share this transaction. Any exception rolls it back
    		// and is rethrown unchanged.
    		_connector.beginTransaction();

    		Integer id = item.getRAOIndicatorTypeId();

    		// An id of 0 requests a new id from the table pool, and any other value is inserted as
    		// given. The id must not be null, because this comparison unboxes it.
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

    		// The id used, whether allocated or given, is written back so the caller sees the
    		// stored key.
    		item.setRAOIndicatorTypeId(id);

    		// Marked Unchanged because the item now matches the stored row, so passing it to
    		// modify again does nothing.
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
    
    private RAOIndicatorType updateEntity(RAOIndicatorType item)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // The value is unboxed to int, so the item must carry a non-null id. The same value is
            // written back after the update.
            int id = item.getRAOIndicatorTypeId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = this.createParams(item, id);

            query.setParameterList(parameterList);

            // Description, Name and the stereotype id are overwritten on the row whose
            // RAOIndicatorTypeId matches the id.
            _connector.executeNonQuery(query);

            item.setRAOIndicatorTypeId(id);

            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            // Undoes the update on any failure and passes the exception on to the caller of
            // modify.
            _connector.rollbackTransaction();

            throw ex;
        }
    }
}
