/*
 * Fetches the binary Value stored under one AttributeValueBinaryId and returns it as a byte array,
 * or null when no row matches. Each call builds its own single-parameter query and takes a
 * connector from the DataBaseManager singleton.
 */
package mobile.touch.repository.image;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

public class ImageRepository
{
    private static final String SelectQuery = "select " +
                                                  "Value " +
                                              "from dbo_AttributeValueBinary " +
                                              "where AttributeValueBinaryId = @AttributeValueBinaryId";
    
    public ImageRepository()
    {
        
    }
    
    /**
     * Only the first returned row is used. A missing id is not an error here: the caller receives
     * null and must check for it.
     */
    public byte[] getImage(int attributeValueBinaryId)
            throws Exception
    {
        byte[] returnValue;
        
        DbExecuteSingleQuery query;
        List<DbParameter> parameterList;
        DbParameterSingleValue identifier;
        IDbConnector connector;
        IDataReader reader;
        
        returnValue = null;
        query = new DbExecuteSingleQuery();
        parameterList = new ArrayList<DbParameter>();
        // The parameter name must match the @AttributeValueBinaryId placeholder in SelectQuery
        // exactly, or the value is not bound.
        identifier = new DbParameterSingleValue("@AttributeValueBinaryId", DbType.Integer, attributeValueBinaryId);

        parameterList.add(identifier);
        
        query.setQueryTemplate(SelectQuery);
        query.setParameterList(parameterList);
        
        // The connector is looked up on every call and is not kept in a field, so the constructor
        // does no database work.
        connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        reader = connector.executeReader(query);
    
        if (reader.read())
        {
            // Index 0 is safe because SelectQuery selects Value as its only column.
            returnValue = reader.getBytes(0);
        }
        
        reader.close();
        
        return returnValue;
    }
}
