/*
 * Loads the static values of a container's data-collecting components as a map from
 * ComponentCollectingDataId to EntityData. load runs two queries for the same container on one
 * connector. The first, read by createResult, returns typed scalar values, each converted
 * according to its FieldTypeId. The second, RepositoryComponentStaticDataBinaryLoad, is read by
 * updateResult, which adds raw byte values into the same map. Each value is stored under an
 * EntityField built from the row's EntityId and EntityMapping. The binary pass must run second
 * because it works on the map built by the first.
 */
package neon.core.repository.component;

import zallatia.common.FieldType;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.HashMap;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentStaticDataLoadRepository implements ILoadRepository<Map<Integer, EntityData>>
{
    
    public Map<Integer, EntityData> load(ILoadRepositoryParameter parameter) throws Exception
    {
        ComponentStaticDataLoadRepositoryParameter repositoryParameter = (ComponentStaticDataLoadRepositoryParameter) parameter;
        // A null parameter is rejected with a translated LibraryException. A parameter of any
        // other type has already failed at the cast above with ClassCastException.
        if (repositoryParameter == null)
            throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
            
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentStaticDataLoad.getValue());
        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());
        
        
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        IDataReader reader = dbConnector.executeReader(dbQuery);
        // Each reader is closed in its own finally block, so the first is released before the
        // second query runs, even if building the result throws.
        Map<Integer, EntityData> result;
        try
        {
            result = createResult(reader);
        }
        finally
        {
            reader.close();
        }
        
        // The second query reuses the connector obtained above and binds the same container id.
        dbQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentStaticDataBinaryLoad.getValue()).asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());
        reader = dbConnector.executeReader(dbQuery);
        try
        {
            // Rows here may add EntityData entries for ids the first query did not return, so the
            // result covers the ids of both queries.
            updateResult(reader, result);
        }
        finally
        {
            reader.close();
        }
        
        return result;
    }
    
    private Map<Integer, EntityData> createResult(IDataReader reader) throws Exception
    {
        Map<Integer, EntityData> result = new HashMap<>();
        
        int componentCollectingDataIdIdx = reader.getOrdinal("ComponentCollectingDataId");
        int entityIdx = reader.getOrdinal("EntityId");
        int entityMappingIdx = reader.getOrdinal("EntityMapping");  
        int valueIdx = reader.getOrdinal("Value");
        int fieldTypeIdIdx = reader.getOrdinal("FieldTypeId");
        
        while (reader.read())
        {
            int componentCollectingDataId = reader.getInt32(componentCollectingDataIdIdx);
            EntityData entityData;
            
            // Rows with the same ComponentCollectingDataId share one EntityData. For instance,
            // rows (12, Int field), (12, String field) and (15, Bool field) yield two map entries,
            // the first holding two values.
            if (!result.containsKey(componentCollectingDataId))
            {
                entityData = new EntityData();
                result.put(componentCollectingDataId, entityData);
            }
            else
                entityData = result.get(componentCollectingDataId);
            
            Entity entity = new Entity(reader.getInt32(entityIdx));
            String entityMapping = reader.getString(entityMappingIdx);
            EntityField entityField = new EntityField(entity, entityMapping);
            // The field type decides which getter reads the Value column, and that getter's result
            // is stored as is.
            FieldType fieldType = FieldType.getType(reader.getInt32(fieldTypeIdIdx));

            // Starts as null, so a field type outside the six cases below stores null for that
            // field.
            Object o = null;
            switch (fieldType)
            {
                case Bool:
                    o = reader.getNBoolean(valueIdx);
                    break;
                case Datetime:
                    o = reader.getNDateTime(valueIdx);
                    break;
                case Decimal:
                    o = reader.getNReal(valueIdx);
                    break;
                case Guid:
                    o = reader.getNGuid(valueIdx);
                    break;
                case Int:
                    o = reader.getNInt32(valueIdx);
                    break;
                case String:
                    o = reader.getNString(valueIdx);
                    break;
            }
            entityData.setValue(entityField, o);
        }        
        return result;
    }
    
    private void updateResult(IDataReader reader, Map<Integer, EntityData> result)
    {
        int componentCollectingDataIdIdx = reader.getOrdinal("ComponentCollectingDataId");
        int entityIdIdx = reader.getOrdinal("EntityId");
        int entityMappingIdx = reader.getOrdinal("EntityMapping");
        int valueIdx = reader.getOrdinal("Value");
        
        while (reader.read())
        {
            int componentCollectingDataId = reader.getInt32(componentCollectingDataIdIdx);
            EntityData entityData;
            if (!result.containsKey(componentCollectingDataId))
            {
                entityData = new EntityData();
                result.put(componentCollectingDataId, entityData);
            }
            else
                entityData = result.get(componentCollectingDataId);
            
            int entityId = reader.getInt32(entityIdIdx);
            Entity entity = new Entity(entityId);
            String entityMapping = reader.getString(entityMappingIdx);
            EntityField entityField = new EntityField(entity, entityMapping);
            // The Value column is read as raw bytes with no field-type conversion, unlike in the
            // scalar pass.
            byte[] data = reader.getBytes(valueIdx);
            entityData.setValue(entityField, data);
        }
    }   
}
