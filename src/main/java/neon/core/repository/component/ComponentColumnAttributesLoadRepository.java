/*
 * Loads column attributes for the column layouts of one container. load fetches the stored column
 * attribute query, binds the container id and passes the reader to createResult. createResult
 * groups rows by ComponentColumnLayoutId into ColumnAttributes, in the order each id first
 * appears, and substitutes the entry id for the value of OneOfMany and List attributes. The reader
 * is closed in a finally block after both success and failure.
 */
package neon.core.repository.component;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.LinkedHashMap;
import java.util.Map;

import neon.core.component.AttributeType;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Unlike the sibling loaders it does not declare ILoadRepository, but load still takes an
 * ILoadRepositoryParameter and casts it to this class's parameter type.
 */
public class ComponentColumnAttributesLoadRepository
{
    public Map<Integer, ColumnAttributes> createResult(IDataReader reader)
    {
        Map<Integer, ColumnAttributes> columnAttributes = new LinkedHashMap<>();
        
        // Ordinals are looked up once, so a missing column fails before the first row is read.
        int componentColumnLayoutIdIdx = reader.getOrdinal("ComponentColumnLayoutId");
        int attributeTypeIdx = reader.getOrdinal("AttributeTypeId");
        int valueIdx = reader.getOrdinal("Value");
        int attributeIdIdx = reader.getOrdinal("AttributeId");
        int entryIdIdx = reader.getOrdinal("EntryId");

        while (reader.read() == true)
        {
            int componentColumnLayoutId = reader.getInt32(componentColumnLayoutIdIdx);
            AttributeType attributeType = AttributeType.getType(reader.getInt32(attributeTypeIdx));
            String value = reader.getString(valueIdx);
            int attributeId = reader.getInt32(attributeIdIdx);
            Integer entryId = reader.getNInt32(entryIdIdx);
            
            ColumnAttributes properties;
            
            // The first row for a layout id creates its ColumnAttributes and later rows append to
            // it; the LinkedHashMap keeps layout ids in the order they first appear.
            if (columnAttributes.containsKey(componentColumnLayoutId) == true)
            {
                properties = columnAttributes.get(componentColumnLayoutId);
            }
            else
            {
                properties = new ColumnAttributes();
                columnAttributes.put(componentColumnLayoutId, properties);
            }
            
            // Only a non-null entry id changes the value: for OneOfMany or List, entry id 8 turns
            // the value into "8". All other types, and any row with a null entry id, keep the
            // Value column.
            if(entryId != null)
            {
                switch(attributeType)
                {
                    case OneOfMany:
                    {
                        value = Integer.toString(entryId);
                        break;
                    }
                    case List:
                    {
                        value = Integer.toString(entryId);
                        break;
                    }
                }
            }
            
            ColumnAttribute columnAttribute = new ColumnAttribute(attributeId, value);
            properties.add(columnAttribute);
        }
        
        return columnAttributes;
    }
    
    public Map<Integer, ColumnAttributes> load(ILoadRepositoryParameter parameter) throws Exception
    {
        // A null parameter passes this cast and reaches the check below; a parameter of another
        // type fails here with ClassCastException.
        ComponentColumnAttributesLoadRepositoryParameter repositoryParameter = (ComponentColumnAttributesLoadRepositoryParameter)parameter;
        
        if (repositoryParameter == null)
            throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
      
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentColumnAttributesLoad.getValue());
        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());
        
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        
        IDataReader reader = dbConnector.executeReader(dbQuery);  
        
        Map<Integer, ColumnAttributes> result;
        try
        {
            result = this.createResult(reader);
        }
        finally
        {
            reader.close();
        }
        
        return result;
    }
}
