/*
 * Loads the data requirements of the components in one container and groups them by the id of the
 * component that collects the data. load runs the configured repository query with @containerId,
 * passes the open reader to createResult and closes the reader in a finally block. createResult
 * builds one DataRequest per row, choosing the subclass from the row's request type. A row with a
 * level above 0 is attached as a sub-request of the row just before it, so the query's row order
 * defines the request tree. Only the top of each chain is registered in the DataRequestManager,
 * under the row's source component id.
 */
package neon.core.repository.component;

import zallatia.common.component.DataRequest;
import zallatia.common.component.DataRequestManager;
import zallatia.common.component.DataRequestType;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.AllEntityDataRequest;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityCollectionElementRequest;
import zallatia.common.entity.EntityDataRequest;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityFieldRequest;
import zallatia.common.entity.EntityRequest;
import zallatia.common.entity.OnlyDataRequest;
import zallatia.common.entity.OnlyEntitiesRequest;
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

/**
 * Pobieranie wymagań komponentów odnośnie danych
 * przekazywanych do komponentów.
 */
public class ComponentDataRequestLoadRepository
        implements ILoadRepository<Map<Integer, DataRequestManager>> {

    /**
     * Pobiera wymagania komponentów odnośnie danych.
     *
     * @param parameter
     *      Parametry pobierania.
     * @return
     *      Wymagania komponentów odnośnie danych.
     * @throws Exception
     *      Wyjątek generowany w wypadku błędów.
     */
    @Override
    public Map<Integer, DataRequestManager> load(ILoadRepositoryParameter parameter)
            throws Exception {

        // A parameter of another ILoadRepositoryParameter type fails here with ClassCastException,
        // so only a null parameter reaches the check below.
        ComponentDataRequestLoadRepositoryParameter repositoryParameter = (ComponentDataRequestLoadRepositoryParameter) parameter;

        if(repositoryParameter == null)
            throw new LibraryException(
                    Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5",
                            "Nie podano parametrów dla repozytorium.",
                            ContextType.Error));

        // The SQL text is not held in this class; it comes from the shared query provider, looked
        // up by this repository's enum value.
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
                .getQueryInfo(Repository.RepositoryComponentDataRequestLoad.getValue());

        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        // The container id is the only query parameter, so every row read below belongs to that
        // one container.
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        IDataReader reader = dbConnector.executeReader(dbQuery);

        Map<Integer, DataRequestManager> result;
        try {
            // The reader is closed in finally, so it is also released when createResult throws for
            // an invalid request type or level layout.
            result = createResult(reader);
        } finally {
            reader.close();
        }

        return result;
    }

    /**
     * Przetwarza wynik pobierania wymagań o dane komponentów
     *
     * @param reader
     *      IDataReader
     * @return
     *      Map Integer, DataRequestManager
     * @throws Exception
     *      Exception
     */
    private Map<Integer, DataRequestManager> createResult(IDataReader reader) throws Exception {

        // Keyed by ComponentCollectingDataId, with one DataRequestManager per key, created when
        // the first row for that key is read. An empty result set gives an empty map.
        Map<Integer, DataRequestManager> result = new HashMap<>();

        // Column ordinals are resolved once, before the loop, so each row is read by index rather
        // than by name.
        int componentDataRequestIdx = reader.getOrdinal("ComponentDataRequestId");
        int componentCollectingDataIdIdx = reader.getOrdinal("ComponentCollectingDataId");
        int sourceComponentIdIdx = reader.getOrdinal("SourceComponentId");
        int entityElementIdIdx = reader.getOrdinal("EntityElementId");

        int actionTypeIdIdx = reader.getOrdinal("ComponentActionTypeId");
        int dataRequestTypeIdIdx = reader.getOrdinal("DataRequestTypeId");
        int isRequiredIdx = reader.getOrdinal("IsRequired");
        int entityMappingIdx = reader.getOrdinal("Mapping");
        int levelIdx = reader.getOrdinal("Level");
        int fieldTypeEntityIdx = reader.getOrdinal("FieldTypeEntityId");
        int fieldTypeEntityElementIdx = reader.getOrdinal("FieldTypeEntityElementId");
        int dataProvidedSourceTypeIdIdx = reader.getOrdinal("DataProvidedSourceTypeId");
        int isCollectionIdx = reader.getOrdinal("IsCollection");

        int targetEntityElementIdIdx = reader.getOrdinal("TargetEntityElementId");
        int targetMappingIdx = reader.getOrdinal("TargetMapping");

        // This holds the request built from the previous row, across iterations. It is how a row
        // at level n finds its parent at level n-1, so the query must return each child directly
        // after its parent.
        DataRequest prevDataRequest = null;
        while (reader.read()) {

            int componentDataRequestId = reader.getInt32(componentDataRequestIdx);
            int componentCollectingDataId = reader.getInt32(componentCollectingDataIdIdx);
            int sourceComponentId = reader.getInt32(sourceComponentIdIdx);

            int entityElementId = reader.getInt32(entityElementIdIdx);

            // Get-or-create: rows with the same collecting id share one manager, whatever order
            // those ids arrive in.
            DataRequestManager dataRequestManager = result.get(componentCollectingDataId);
            if(dataRequestManager == null) {
                dataRequestManager = new DataRequestManager();
                result.put(componentCollectingDataId, dataRequestManager);
            }

            // The Entity is built from EntityElementId on every row. The collection-element,
            // all-data, only-data and only-entities cases do not use it.
            Entity entity = new Entity(entityElementId);

            // The getN readers are used for nullable columns, so these Integer and String values
            // may be null and are passed on as they are.
            Integer actionTypeId = reader.getNInt32(actionTypeIdIdx);
            int dataRequestTypeId = reader.getInt32(dataRequestTypeIdIdx);
            DataRequestType dataRequestType = DataRequestType.getType(dataRequestTypeId);
            boolean isRequired = reader.getBoolean(isRequiredIdx);
            String entityMapping = reader.getNString(entityMappingIdx);
            Integer dataProvidedSourceTypeId = reader.getNInt32(dataProvidedSourceTypeIdIdx);

            int level = reader.getInt32(levelIdx);
            Integer fieldTypeEntityId = reader.getNInt32(fieldTypeEntityIdx);
            Integer fieldTypeEntityElementId = reader.getNInt32(fieldTypeEntityElementIdx);
            boolean isCollection = reader.getBoolean(isCollectionIdx);

            // The target is optional: a NULL TargetEntityElementId leaves targetEntity null for
            // the switch below.
            Integer targetEntityId = reader.getNInt32(targetEntityElementIdIdx);
            Entity targetEntity;
            if(targetEntityId == null)
                targetEntity = null;
            else
                targetEntity = new Entity(targetEntityId);

            String targetMapping = reader.getNString(targetMappingIdx);

            DataRequest dataRequest;
            switch (dataRequestType) {
                case Entity:
                    dataRequest = new EntityRequest(componentDataRequestId, entity, targetEntity, actionTypeId,
                            dataRequestType, isRequired, dataProvidedSourceTypeId);
                    break;
                case EntityField:
                    EntityField entityField = new EntityField(entity, entityMapping);
                    // targetEntity may be null at this point. The target field is therefore built
                    // with EntityField.create rather than the constructor used for the source
                    // field.
                    EntityField targetEntityField = EntityField.create(targetEntity, targetMapping);

                    dataRequest = new EntityFieldRequest(componentDataRequestId, entityField,
                            targetEntityField, actionTypeId, dataRequestType, isRequired,
                            dataProvidedSourceTypeId, fieldTypeEntityId, fieldTypeEntityElementId, isCollection);
                    break;
                case EntityData:
                    EntityField entityDataField = new EntityField(entity, entityMapping);
                    EntityField targetEntityDataField = EntityField.create(targetEntity, targetMapping);

                    dataRequest = new EntityDataRequest(componentDataRequestId, entityDataField,
                            targetEntityDataField, actionTypeId, dataRequestType, isRequired,
                            dataProvidedSourceTypeId);
                    break;
                case EntityCollectionElement:
                    // A collection element is allowed only below the top level, and only directly
                    // after an EntityFieldRequest. Example: an EntityField row at level 0 followed
                    // by an EntityCollectionElement row at level 1 passes. The same element row at
                    // level 0 throws.
                    if(level == 0 || prevDataRequest == null ||
                            !(prevDataRequest instanceof EntityFieldRequest)) {

                        throw new LibraryException(
                                Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5",
                                        "Żądanie o element kolekcji może występować wyłącznie na podpoziomach i musi być poprzedzone żądaniem o pole encji.",
                                        ContextType.Error));
                    }

                    // Unlike the other cases, this one takes the raw entity element id instead of
                    // the Entity object.
                    dataRequest = new EntityCollectionElementRequest(componentDataRequestId, entityElementId,
                            actionTypeId, dataRequestType, isRequired, dataProvidedSourceTypeId);
                    break;
                case AllEntityData:
                    // This check is repeated for OnlyData and OnlyEntities below: these
                    // whole-component requests may appear only at level 0.
                    if(level != 0) {
                        throw new LibraryException(
                                Dictionary.getInstance().translate("38da7e6e-df71-4f70-9104-f2fe2fcd64bb",
                                        "Żądanie o dane i encje z komponentu nie może występować na podpoziomach.",
                                        ContextType.Error));
                    }

                    dataRequest = new AllEntityDataRequest(componentDataRequestId, actionTypeId,
                            dataRequestType, isRequired, dataProvidedSourceTypeId);
                    break;
                case OnlyData:
                    if(level != 0) {
                        throw new LibraryException(
                                Dictionary.getInstance().translate("97c9302c-3d5a-48b2-9fcf-d5854de65b4d",
                                        "Żądanie o wszystkie dane z komponentu nie może występować na podpoziomach.",
                                        ContextType.Error));
                    }

                    dataRequest = new OnlyDataRequest(componentDataRequestId, actionTypeId,
                            dataRequestType, isRequired, dataProvidedSourceTypeId);
                    break;
                case OnlyEntities:
                    if(level != 0) {
                        throw new LibraryException(
                                Dictionary.getInstance().translate("b46fe967-069f-4abb-81e8-2aed1711a0fa",
                                        "Żądanie o wszystkie encje z komponentu nie może występować na podpoziomach.",
                                        ContextType.Error));
                    }

                    dataRequest = new OnlyEntitiesRequest(componentDataRequestId, actionTypeId,
                            dataRequestType, isRequired, dataProvidedSourceTypeId);
                    break;
                default:
                    // If DataRequestType.getType returns null, the switch statement itself throws
                    // NullPointerException before this default branch is reached.
                    throw new LibraryException(
                            Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5",
                                    "Nieprawidłowy typ żądania o dane.",
                                    ContextType.Error));
            }
            // The level must be set before this request becomes prevDataRequest, because the next
            // row's layout check reads it back through getDataRequestLevel.
            dataRequest.setDataRequestLevel(level);

            // A level-0 row, or the very first row whatever its level, starts a new chain and is
            // registered under the source component. Deeper rows are only linked to their parent.
            if(prevDataRequest == null || level == 0) {
                dataRequestManager.addRequest(sourceComponentId, dataRequest);
            }
            else {
                // Each child must be exactly one level below the previous row. Example with levels
                // 0, 1, 2: rows 2 and 3 link. With levels 0, 1, 1: the third row sees a previous
                // level of 1 instead of 0 and throws. So each request can have at most one
                // sub-request.
                if(prevDataRequest.getDataRequestLevel() != level - 1) {
                    throw new LibraryException(
                            Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5",
                                    "Nieprawidłowy układ wielopoziomowego zapytania o dane.",
                                    ContextType.Error));
                }

                // The link is made in both directions: the parent points down to this request and
                // this request points back up. Only the chain's top request is held by the
                // manager.
                prevDataRequest.setSubLevelDataRequest(dataRequest);
                dataRequest.setParentDataRequest(prevDataRequest);
            }

            // This is updated after every row, including level-0 rows, so a following deeper row
            // attaches to the request built just now.
            prevDataRequest = dataRequest;
        }

        return result;
    }
}
