/*
 * Resolves a data source mapping name for a field of a requested entity. It looks the entity up in
 * the context's collection of DataSourceEntityMapping lists and returns the first entry whose
 * entity mapping equals the field mapping.
 */
package zallatia.common.entity;

import zallatia.common.component.IComponentDataProperty;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntityDataSourceProperty implements IComponentDataProperty {
    private final EntityDataContext _entityDataContext;

    public EntityDataSourceProperty(EntityDataContext context) {
        this._entityDataContext = context;
    }

    /**
     * Returns null when the entity is null, has no mapping list in the context, or has no entry
     * matching the field mapping.
     */
    public String getDataSourceMapping(Entity requestEntity, String entityFieldMapping) {
        String result = null;
        if (requestEntity != null) {
            Map<Entity, List<DataSourceEntityMapping>> entityMappingMap = _entityDataContext.getContextCollection();
            if (entityMappingMap.containsKey(requestEntity)) {
                List<DataSourceEntityMapping> mappingList = entityMappingMap.get(requestEntity);
                Iterator<DataSourceEntityMapping> iterator = mappingList.iterator();
                // The loop stops at the first match, so if there are duplicate entity mappings the
                // earliest one in the list wins.
                while (iterator.hasNext() && result == null) {
                    DataSourceEntityMapping mappingDefinition = iterator.next();
                    if (mappingDefinition.getEntityMapping().equals(entityFieldMapping)) {
                        result = mappingDefinition.getDataSourceMapping();
                    }
                }
            }
        }
        return result;
    }

    public EntityDataContext getEntityDataContext() {
        return _entityDataContext;
    }
}
