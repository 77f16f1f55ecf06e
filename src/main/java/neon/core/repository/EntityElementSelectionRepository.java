/*
 * Looks up the Name of a dbo_PartyRole row by its id, using the connector and parameter helper
 * inherited from GenericBaseDbEntityRepository. The find and modify overrides return null and do
 * nothing else, so findName is the only working operation.
 */
package neon.core.repository;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

public class EntityElementSelectionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String SelectNameQuery = 
            "select " +
           "\tName " +
           "from " +
           " \tdbo_PartyRole " +
           "where " +
           " \tPartyRoleId = @Id";
	
	public EntityElementSelectionRepository(RepositoryIdentity identity) throws Exception
    {
    	super(identity);
    }
    
    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
    	return null;
    }
    
    public String findName(Integer entityElementId) throws LibraryException
    {
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    	List<DbParameter> parameterList = createParams(entityElementId);
    	
    	query.setQueryTemplate(SelectNameQuery);
    	query.setParameterList(parameterList);
    	
    	IDataReader reader = _connector.executeReader(query);
    	
    	// The ordinal is resolved from the reader before the first row is read.
    	int nameIdx = reader.getOrdinal("Name");
    	String name = null;
    	if(reader.nextResult()){
    		
    		name = reader.getString(nameIdx);
    	}
    
    	reader.close();
    	
    	return name;	
    }

    
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        return null;
    }
    
    private List<DbParameter> createParams(int id)
    {
    	//wypełnienie parametrów
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue identifier = createParameter("@Id", DbType.Integer, id);
        parameterList.add(identifier);
        return parameterList;
    }
   

   
}
