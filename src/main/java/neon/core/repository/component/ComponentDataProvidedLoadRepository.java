/*
 * Loads the data properties of every component in one container. load runs the query that the
 * provider holds for this repository key, bound to the container id. createResult turns each row
 * into an EntityBaseProperty built from an entity field, an action type, a source type and an
 * alias, and files it under the row's ComponentId. Components and the properties within them keep
 * the order in which rows arrive.
 */
package neon.core.repository.component;

import zallatia.common.component.IComponentDataProperty;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityBaseProperty;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentDataProvidedLoadRepository implements ILoadRepository<Map<Integer, List<IComponentDataProperty>>>
{
    @Override
    public Map<Integer, List<IComponentDataProperty>> load(ILoadRepositoryParameter repositoryParameter) throws Exception
    {
        // A null parameter is rejected with a translated error, and a parameter of any other type
        // fails at the cast below.
        if (repositoryParameter == null)
            throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));

        RepositoryQueryInfo repositoryQueryInfo = RepositoryQueryInfo.getInstance();
        // The query comes from the provider under this repository's key and must return every
        // column that createResult reads by name.
        RepositoryQuery repositoryQuery = repositoryQueryInfo.getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentDataProvidedLoad.getValue());

        ComponentDataProvidedLoadRepositoryParameter dataProvidedRepoParam = (ComponentDataProvidedLoadRepositoryParameter) repositoryParameter;

        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, dataProvidedRepoParam.getContainerId());

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();
        IDataReader dataReader = dbConnector.executeReader(dbQuery);

        // The reader is closed after all rows are grouped, or when reading them fails.
        Map<Integer, List<IComponentDataProperty>> result;
        try
        {
            result = this.createResult(dataReader);
        }
        finally
        {
            dataReader.close();
        }

        return result;
    }

    private Map<Integer, List<IComponentDataProperty>> createResult(IDataReader dataReader)
    {
        Map<Integer, List<IComponentDataProperty>> result = new LinkedHashMap<Integer, List<IComponentDataProperty>>();
        List<IComponentDataProperty> componentDataProperties;
        // Column positions are resolved once, before the loop, and reused for each row.
        int entityIdIsx = dataReader.getOrdinal("EntityId");
        int entityMappingIsx = dataReader.getOrdinal("EntityMapping");
        int componentActionTypeIdIsx = dataReader.getOrdinal("ComponentActionTypeId");
        int dataProvidedSourceTypeIdIsx = dataReader.getOrdinal("DataProvidedSourceTypeId");
        int componentIdIsx = dataReader.getOrdinal("ComponentId");
        int aliasIsx = dataReader.getOrdinal("Alias");

        while(dataReader.read())
        {
            Integer entityId = dataReader.getNInt32(entityIdIsx);
            Entity entity = null;
            
            // A row without an EntityId is kept, and its field is built with a null entity.
            if(entityId != null)
                entity = new Entity(entityId);
            // A null EntityMapping becomes an empty string, while a null Alias is passed on as
            // null.
            String entityMapping = dataReader.isDBNull(entityMappingIsx) ? "" : dataReader.getString(entityMappingIsx);
            EntityField entityField = new EntityField(entity, entityMapping);
            Integer componentActionTypeId = dataReader.getNInt32(componentActionTypeIdIsx);
            int dataProvidedSourceTypeId = dataReader.getInt32(dataProvidedSourceTypeIdIsx);
            String alias = dataReader.getNString(aliasIsx);
            EntityBaseProperty componentProperty = new EntityBaseProperty(entityField, componentActionTypeId, dataProvidedSourceTypeId, alias);
            int componentId = dataReader.getInt32(componentIdIsx);

            // The first row for a component creates its list, so a component with no rows never
            // appears in the map.
            componentDataProperties = result.get(componentId);
            if(componentDataProperties == null)
            {
                componentDataProperties = new ArrayList<IComponentDataProperty>();
                result.put(componentId, componentDataProperties);
            }
            componentDataProperties.add(componentProperty);
        }

        return result;
    }
}
