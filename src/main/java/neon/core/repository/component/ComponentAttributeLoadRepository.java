/*
 * Loads the attribute values of all components in one container. load looks up a stored query by
 * repository key, binds the container id, opens a reader and passes it to createResult. It closes
 * the reader in a finally block, so the reader is released whether building succeeds or throws.
 * createResult walks the rows once and groups properties by component id inside a
 * ComponentsAttributesInfo. Along the way it replaces the raw value of OneOfMany and List
 * attributes with their entry id and records each distinct id that binary attributes reference.
 */
package neon.core.repository.component;

import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.ComponentObjectProperty;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.component.AttributeType;
import neon.core.component.ComponentAttributeData;
import neon.core.component.ComponentsAttributesInfo;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentAttributeLoadRepository implements ILoadRepository<ComponentsAttributesInfo>
{
    @Override
    public ComponentsAttributesInfo load(ILoadRepositoryParameter parameter) throws Exception 
    {
        // The cast runs before the null check. A null parameter passes the cast and reaches the
        // check, while a non-null parameter of another type fails here with ClassCastException.
        ComponentAttributeLoadRepositoryParameter repositoryParameter = (ComponentAttributeLoadRepositoryParameter)parameter;
        
        if (repositoryParameter == null)
            throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
      
        // The SQL text is not built here: it is fetched from the query provider under the
        // component attribute load key, and only @containerId is bound to it.
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentAttributeLoad.getValue());
        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());
        
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        
        IDataReader reader = dbConnector.executeReader(dbQuery);
        
        ComponentsAttributesInfo result;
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
    
    private ComponentsAttributesInfo createResult(IDataReader reader)
    {
        ComponentsAttributesInfo result = new ComponentsAttributesInfo();
        
        Map<Integer, List<ComponentAttributeData>> attributes = new LinkedHashMap<>();
        
        // Column ordinals are resolved once before the loop, so a missing column fails here before
        // any row is read.
        int componentIdIdx = reader.getOrdinal("ComponentId");
        int attributeTypeIdx = reader.getOrdinal("AttributeTypeId");
        int valueIdx = reader.getOrdinal("Value");
        int attributeIdIdx = reader.getOrdinal("AttributeId");
        int entryIdIdx = reader.getOrdinal("EntryId");
        int entityIdIdx = reader.getOrdinal("EntityId");

        while (reader.read() == true)
        {
            int componentId = reader.getInt32(componentIdIdx);
            AttributeType attributeType = AttributeType.getType(reader.getInt32(attributeTypeIdx));
            String value = reader.getNString(valueIdx);
            Integer entryId = reader.getNInt32(entryIdIdx);
            Integer attributeId = reader.getInt32(attributeIdIdx);
            Integer entityId = reader.getNInt32(entityIdIdx);
            
            ComponentObjectProperties properties;
            
            // The first row seen for a component creates its ComponentObjectProperties and
            // registers it in the result; later rows for the same component id append to that same
            // object.
            if (result.componentObjectPropertiesContainsKey(componentId) == true)
            {
                properties = result.getComponentObjectProperty(componentId);
            }
            else
            {
                properties = new ComponentObjectProperties();
                result.addComponentObjectProperties(componentId, properties);
            }
            // For OneOfMany and List attributes a non-null entry id replaces the Value column,
            // e.g. entry id 17 gives the value "17". With a null entry id the Value column is
            // kept, and all other types keep Value unchanged.
            switch (attributeType)
            {
                case OneOfMany:
                case List: 
                {
                    if (entryId != null)
                    {
                        value = Integer.toString(entryId.intValue());
                    }
                    break;
                }
            } 
            
            ComponentObjectProperty componentProperty = new ComponentObjectProperty(Integer.valueOf(attributeId), value, entityId);
            properties.addWithCheck(componentProperty);
            
            if (attributes.containsKey(componentId) == false)
                attributes.put(componentId, new ArrayList<>());
            
            // Binary attributes hold the id of their binary data in Value. A null value is
            // skipped, and a non-numeric one makes parseInt throw NumberFormatException, which
            // aborts the whole load.
            if(attributeType == AttributeType.BinaryValue || attributeType == AttributeType.BinaryValuesCollection)
            {
                if(value != null)
                {
                    int binaryDataId = Integer.parseInt(value);
                    
                    // The membership check keeps each binary data id once, e.g. two rows that both
                    // hold "42" add 42 a single time.
                    if(result.binaryDataIdContains(binaryDataId) == false)
                    {
                        result.addBinaryDataId(binaryDataId);
                    }
                }
            }
        }
        
        return result;
    }
}
