/*
 * Loads the relationships that supply data to entities created by components in one container. The
 * result maps collecting component id to entity id to a list of relationships. load runs the
 * configured query with @containerId, and createResult reads the rows inside try/finally so the
 * reader is closed. Each row becomes an EntityRelationship when DataRequestEntityId is set.
 * Otherwise it becomes an EntityDataRelationship, which carries the key flag and an optional
 * source field. Lists keep the row order, and repeated rows are kept as separate entries.
 */
package neon.core.repository.component;

import zallatia.common.component.IComponentDataRelationship;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityDataRelationship;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityRelationship;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Pobiera tablicę map listy relacji encji komponentu
 */
public class ComponentEntityCreationObtainLoadRepository
        implements ILoadRepository<Map<Integer, Map<Integer, List<IComponentDataRelationship>>>> {

    /**
     * Pobiera tablicę map listy relacji encji komponentu
     *
     * @param parameter
     *      Parametry pobierania.
     *
     * @return
     *      Obiekt typu Map Integer, Map Integer, List IComponentDataRelationship.
     */
    @Override
    public Map<Integer, Map<Integer, List<IComponentDataRelationship>>> load(ILoadRepositoryParameter parameter)
            throws Exception {

        // A parameter of the wrong ILoadRepositoryParameter type throws ClassCastException at this
        // cast. Only null reaches the check.
        ComponentEntityCreationObtainLoadRepositoryParameter repositoryParameter = (ComponentEntityCreationObtainLoadRepositoryParameter) parameter;

        if(repositoryParameter == null)
            throw new LibraryException(
                    Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5",
                            "Nie podano parametrów dla repozytorium.",
                            ContextType.Error));

        // The query text comes from the shared provider, keyed by this repository's enum value.
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
                .getQueryInfo(Repository.RepositoryComponentEntityCreationObtainLoad.getValue());

        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        IDataReader reader = dbConnector.executeReader(dbQuery);

        try {
            // Returning from inside try still runs finally, so the reader is closed on both the
            // normal and the exceptional path.
            return createResult(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Przetwarza wynik pobierania tablicy map listy relacji encji komponentu
     *
     * @param reader
     *      IDataReader
     * @return
     *      Map Integer, Map Integer, List IComponentDataRelationship
     */
    private Map<Integer, Map<Integer, List<IComponentDataRelationship>>> createResult(IDataReader reader) {

        // Two levels of maps lead to a list: collecting id, then entity id, then relationships in
        // row order. No rows gives an empty outer map.
        Map<Integer, Map<Integer, List<IComponentDataRelationship>>> result = new HashMap<>();

        int componentCollectingDataIdIdx = reader.getOrdinal("ComponentCollectingDataId");
        int entityIdIdx = reader.getOrdinal("EntityId");
        int entityMappingIdx = reader.getOrdinal("EntityMapping");
        int sourceEntityIdIdx = reader.getOrdinal("SourceEntityId");
        int sourceEntityMappingIdx = reader.getOrdinal("SourceEntityMapping");
        int isKeyIdx = reader.getOrdinal("IsKey");
        int dataRequestEntityIdIdx = reader.getOrdinal("DataRequestEntityId");

        while (reader.read()) {
            int componentCollectingDataId = reader.getInt32(componentCollectingDataIdIdx);

            Map<Integer, List<IComponentDataRelationship>> map;
            // The inner map is created once per collecting id, on that id's first row, so rows for
            // one id need not be adjacent.
            if(result.containsKey(componentCollectingDataId))
                map = result.get(componentCollectingDataId);
            else {
                map = new HashMap<>();
                result.put(componentCollectingDataId, map);
            }

            int entityId = reader.getInt32(entityIdIdx);
            String entityMapping = reader.getNString(entityMappingIdx);
            Integer sourceEntityId = reader.getNInt32(sourceEntityIdIdx);
            String sourceEntityMapping = reader.getNString(sourceEntityMappingIdx);
            boolean isKey = reader.getBoolean(isKeyIdx);
            // The choice of relationship type rests on this column being NULL or not.
            // SourceEntityId and the two mapping columns are nullable too.
            Integer dataRequestEntityId = reader.getNInt32(dataRequestEntityIdIdx);

            Entity entity = new Entity(entityId);
            // The target field is always built, because both relationship kinds use it.
            EntityField entityField = new EntityField(entity, entityMapping);

            // The source field stays null when SourceEntityId is NULL. SourceEntityMapping is then
            // not used at all.
            EntityField sourceEntityField = null;
            if(sourceEntityId != null) {
                Entity sourceEntity = new Entity(sourceEntityId);
                sourceEntityField = new EntityField(sourceEntity, sourceEntityMapping);
            }

            // One list per entity id within the collecting id; it is created on first use.
            List<IComponentDataRelationship> list = map.get(entityId);
            if(list == null) {
                list = new ArrayList<>();
                map.put(entityId, list);
            }

            IComponentDataRelationship entityDataRelationship;
            // With no data request entity, the entity's field is filled from the source field,
            // together with the key flag. Example: SourceEntityId 7 with mapping M gives a source
            // EntityField for entity 7 and M. A NULL SourceEntityId passes null as the source.
            if(dataRequestEntityId == null) {
                entityDataRelationship = new EntityDataRelationship(entityField,
                        isKey, sourceEntityField);

                list.add(entityDataRelationship);
            }
            else {
                // When DataRequestEntityId is set, only the target field and that id are kept.
                // IsKey and the source field read for this row are not used.
                entityDataRelationship = new EntityRelationship(entityField, dataRequestEntityId);

                list.add(entityDataRelationship);
            }
        }

        return result;
    }
}
