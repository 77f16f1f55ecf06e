/*
 * Loads, for each component, the entity-to-data-source mappings used by one container's columns.
 * load binds the container id to the stored column data query and hands the reader to
 * createResult. It closes the reader on both the success path and the exception path. createResult
 * groups rows by component id into lists of EntityDataSourceProperty objects, each wrapping an
 * EntityDataContext, and reuses an existing context whenever that context already holds the row's
 * entity.
 */
package neon.core.repository.component;

import zallatia.common.component.IComponentDataProperty;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.DataSourceEntityMapping;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityDataContext;
import zallatia.common.entity.EntityDataSourceProperty;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentColumnDataLoadRepository implements ILoadRepository<Map<Integer, List<IComponentDataProperty>>>
{
    public Map<Integer, List<IComponentDataProperty>> createResult(IDataReader reader) throws Exception
    {
        // Keys are component ids in first-seen order. Every list element is an
        // EntityDataSourceProperty created in this method, and that is what makes the cast in the
        // search loop hold.
        final Map<Integer, List<IComponentDataProperty>> result = new LinkedHashMap<>();
        
        int entityIdIdx = reader.getOrdinal("EntityId");
        int entityMappingIdx = reader.getOrdinal("Mapping");
        int sourceMappingIdx = reader.getOrdinal("SourceMapping");
        int componentIdIdx = reader.getOrdinal("ComponentId");
        
        while (reader.read() == true)
        {
            int entityId = reader.getInt32(entityIdIdx);
            String entityMapping = reader.getString(entityMappingIdx);
            String sourceMapping = reader.getString(sourceMappingIdx);
            int componentId = reader.getInt32(componentIdIdx);
            
            List<IComponentDataProperty> dataList;
            
            if(result.containsKey(componentId))
            {
                dataList = result.get(componentId);
            }
            else
            {
                dataList = new ArrayList<>();
                result.put(componentId, dataList);
            }
            // A new Entity and mapping are built for each row, so finding an existing context
            // depends on containsKey matching this new Entity against the keys stored by earlier
            // rows.
            EntityDataContext context = null;
            
            Entity entity = new Entity(entityId);
            DataSourceEntityMapping mapping = new DataSourceEntityMapping(sourceMapping, entityMapping);
            
            Iterator<IComponentDataProperty> iterator = dataList.iterator();

            // The search stops at the first context of this component that already contains the
            // entity. A matched entity therefore updates that context instead of adding another
            // property.
            while(iterator.hasNext() && context == null)
            {
                EntityDataContext itemContext =((EntityDataSourceProperty) iterator.next()).getEntityDataContext();

                if(itemContext.getContextCollection().containsKey(entity))
                {
                    context = itemContext;
                }
            }
            // No context holds the entity yet, so a fresh context is wrapped in a new property and
            // appended to the component's list. For example, rows for entities 3 and 4 of one
            // component produce two properties.
            if(context == null)
            {
                context = new EntityDataContext();
                EntityDataSourceProperty entityDataSourceProperty = new EntityDataSourceProperty(context);
                dataList.add(entityDataSourceProperty);
            }
            // setContext runs on both paths and records the row's mapping under its entity in the
            // chosen context.
            context.setContext(entity, mapping);
        }
        
        return result;
    }

    @Override
    public Map<Integer, List<IComponentDataProperty>> load(ILoadRepositoryParameter parameter) throws Exception 
    {
        ComponentColumnDataLoadRepositoryParameter repositoryParameter = (ComponentColumnDataLoadRepositoryParameter)parameter;
        
        if (repositoryParameter == null)
            throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
      
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentColumnDataLoad.getValue());
        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());
        
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        
        IDataReader reader = dbConnector.executeReader(dbQuery);  
        
        Map<Integer, List<IComponentDataProperty>> result;
        try
        {
            result = this.createResult(reader);
        }
        catch (Exception e)
        {
            reader.close();
            throw e;
        }
        
        reader.close();
        
        return result;
    }
}
