/*
 * Loads the initial action types of the components in one container, as a map from component id to
 * the list of ComponentActionTypeId values. load runs the configured query with @containerId,
 * builds the map in createResult and then closes the reader. Lists keep the order in which the
 * query returns rows, and repeated action types stay in the list.
 */
package neon.core.repository.component;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Pobiera tablicę map listy daruchomiających akcji
 */
public class ComponentInitialActionLoadRepository
        implements ILoadRepository<Map<Integer, List<Integer>>> {

    /**
     * Pobiera tablicę map listy daruchomiających akcji
     *
     * @param parameter
     *      Parametry pobierania.
     *
     * @return
     *      Obiekt typu Map Integer, List Integer.
     */
    @Override
    public Map<Integer, List<Integer>> load(ILoadRepositoryParameter parameter)
            throws Exception {

        // A parameter of another ILoadRepositoryParameter type fails at this cast with
        // ClassCastException. Only null reaches the check below.
        ComponentInitialActionLoadRepositoryParameter repositoryParameter = (ComponentInitialActionLoadRepositoryParameter) parameter;

        if(repositoryParameter == null)
            throw new LibraryException(
                    Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5",
                            "Nie podano parametrów dla repozytorium.",
                            ContextType.Error));

        // The query is looked up in the shared provider by this repository's enum value, so no SQL
        // lives here.
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
                .getQueryInfo(Repository.RepositoryComponentInitialActionLoad.getValue());

        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        IDataReader reader = dbConnector.executeReader(dbQuery);

        Map<Integer, List<Integer>> result = createResult(reader);

        // The close runs only after createResult has returned normally.
        reader.close();

        return result;
    }

    /**
     * Przetwarza wynik pobierania tablicy map listy daruchomiających akcji
     *
     * @param reader
     *      IDataReader
     * @return
     *      Map Integer, List Integer
     */
    private Map<Integer, List<Integer>> createResult(IDataReader reader) {

        // Keyed by ComponentId. A component with no rows gets no entry, rather than an empty list,
        // and no rows at all gives an empty map.
        Map<Integer, List<Integer>> result = new HashMap<>();

        int componentIdIdx = reader.getOrdinal("ComponentId");
        int componentActionTypeIdIdx = reader.getOrdinal("ComponentActionTypeId");

        while (reader.read()) {
            int componentId = reader.getInt32(componentIdIdx);
            int componentActionTypeId = reader.getInt32(componentActionTypeIdIdx);

            List<Integer> array;
            // The list is created on a component's first row and reused afterwards, so rows for
            // one component need not be adjacent.
            if(!result.containsKey(componentId)) {
                array = new ArrayList<>();
                result.put(componentId, array);
            }
            else
                array = result.get(componentId);

            // Each row appends exactly one value. Example: rows (5, 1), (5, 3), (9, 1) give {5:
            // [1, 3], 9: [1]}.
            array.add(componentActionTypeId);
        }

        return result;
    }
}
