/*
 * Loads, for one container, how components create entities, as a map from collecting component id
 * to a map from entity id to creation info. load runs the configured query with @containerId and
 * builds the result in createResult, closing the reader in a finally block. Each row becomes one
 * ComponentEntityCreationInfo holding the creation id, the optional condition request id, the
 * condition value and the IsCreated flag.
 */
package neon.core.repository.component;

import zallatia.common.component.ComponentEntityCreationInfo;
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

import java.util.HashMap;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Pobiera tablicę map kolekcji zbierania danych
 */
public class ComponentEntityCreationLoadRepository
        implements ILoadRepository<Map<Integer, Map<Integer, ComponentEntityCreationInfo>>> {

    /**
     * Pobiera tablicę map kolekcji zbierania danych
     *
     * @param parameter
     *      Parametry pobierania.
     *
     * @return
     *      Obiekt typu Map Integer, Map Integer, ComponentEntityCreationInfo.
     */
    @Override
    public Map<Integer, Map<Integer, ComponentEntityCreationInfo>> load(ILoadRepositoryParameter parameter)
            throws Exception {

        // A parameter of a different ILoadRepositoryParameter type fails at this cast with
        // ClassCastException. Only a null parameter reaches the check below.
        ComponentEntityCreationLoadRepositoryParameter repositoryParameter = (ComponentEntityCreationLoadRepositoryParameter) parameter;

        if(repositoryParameter == null)
            throw new LibraryException(
                    Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5",
                            "Nie podano parametrów dla repozytorium.",
                            ContextType.Error));

        // The query is taken from the shared provider by this repository's enum value; no SQL is
        // written here.
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
                .getQueryInfo(Repository.RepositoryComponentEntityCreationLoad.getValue());

        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        IDataReader reader = dbConnector.executeReader(dbQuery);

        Map<Integer, Map<Integer, ComponentEntityCreationInfo>> result;
        try {
            // Closing in finally releases the reader even when reading a column throws.
            result = createResult(reader);
        } finally {
            reader.close();
        }

        return result;
    }

    /**
     * Przetwarza wynik pobierania tablicy map kolekcji zbierania danych
     *
     * @param reader
     *      IDataReader
     * @return
     *      Map Integer, Map Integer, ComponentEntityCreationInfo
     */
    private Map<Integer, Map<Integer, ComponentEntityCreationInfo>> createResult(IDataReader reader) {

        // Outer key is ComponentCollectingDataId and inner key is EntityId. An empty result set
        // yields an empty map.
        Map<Integer, Map<Integer, ComponentEntityCreationInfo>> result = new HashMap<>();

        int componentEntityCreationIdIdx = reader.getOrdinal("ComponentEntityCreationId");
        int componentCollectingDataIdIdx = reader.getOrdinal("ComponentCollectingDataId");
        int entityIdIdx = reader.getOrdinal("EntityId");
        int isCreatedIdx = reader.getOrdinal("IsCreated");
        int conditionComponentDataRequestIdIdx =
                reader.getOrdinal("ConditionComponentDataRequestId");
        int conditionValueIdx = reader.getOrdinal("ConditionValue");

        while (reader.read()) {

            int componentCollectingDataId = reader.getInt32(componentCollectingDataIdIdx);

            Map<Integer, ComponentEntityCreationInfo> map;
            // The inner map is created on the first row of each collecting id and reused for later
            // rows, so rows need not be sorted.
            if(result.containsKey(componentCollectingDataId))
                map = result.get(componentCollectingDataId);
            else {
                map = new HashMap<>();
                result.put(componentCollectingDataId, map);
            }

            int entityId = reader.getInt32(entityIdIdx);
            boolean isCreated = reader.getBoolean(isCreatedIdx);
            // The condition columns are read with the nullable readers, so a row without a
            // condition gives null for both the request id and the value.
            Integer conditionComponentDataRequestId =
                    reader.getNInt32(conditionComponentDataRequestIdIdx);
            String conditionValue = reader.getNString(conditionValueIdx);

            int componentEntityCreationId = reader.getInt32(componentEntityCreationIdIdx);

            ComponentEntityCreationInfo creationInfo = new ComponentEntityCreationInfo(
                    componentEntityCreationId, conditionComponentDataRequestId, conditionValue, isCreated);

            // HashMap.put replaces any earlier entry. If two rows share both the collecting id and
            // the entity id, only the last one read is kept.
            map.put(entityId, creationInfo);
        }

        return result;
    }
}
