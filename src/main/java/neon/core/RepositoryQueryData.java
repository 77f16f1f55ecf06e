/*
 * Loads every repository query and its parameters into memory once and serves them by repository
 * id. initialize runs both loaders, attaches to each query the parameters whose query id matches
 * it, stores the query under its repository id, and only then sets the flag. After the flag is
 * set, calling initialize again does nothing. getQueryInfo throws LibraryException until
 * initialize has completed.
 */
package neon.core;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.IRepositoryQueryProvider;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryParameter;
import neon.core.repository.query.RepositoryQueryLoadRepository;
import neon.core.repository.query.RepositoryQueryLoadRepositoryParameter;
import neon.core.repository.query.RepositoryQueryParameterLoadRepository;
import neon.core.repository.query.RepositoryQueryParameterLoadRepositoryPerameter;

/**
 * Klasa wspomagająca operację konfiguracji obiektu trzymającego zapytania dla rpozytoriów.
 */
public class RepositoryQueryData implements IRepositoryQueryProvider {
    /* Kolekcja przechowująca zapytania na repozytoruim. Klucze to identyfikatory repozytoriów. */
    private final Map<Integer, RepositoryQuery> _queryCollection = new HashMap<Integer, RepositoryQuery>();

    // Flaga informująca o tym czy dane zostały wczytane przez co jest się w stanie z nich korzystać.
    private boolean _isInitializing;


    /**
     * Zwraca obiekt RepositoryQuery na podstawie przekazanego repositoryId(identyfikatora definicji repozytorium).
     */
    @Override
    public RepositoryQuery getQueryInfo(int repositoryId) throws LibraryException {
        // Guards against reads before loading has finished; the message text is passed through the
        // dictionary for translation.
        if (!_isInitializing) {
            throw new LibraryException(Dictionary.getInstance().translate("0e701cf5-623e-4a37-8a80-040f1ad36741",
                    "Klasa repozytoriów nie została zainicjalizowana.", ContextType.Error));
        }

        // An unknown repository id gives null rather than an exception.
        RepositoryQuery result = null;

        if (_queryCollection.containsKey(repositoryId)) {
            result = _queryCollection.get(repositoryId);
        }

        return result;
    }

    /**
     * Inicjalizuje klasę zawierającą zapytania.
     */
    @Override
    public void initialize() throws Exception {
        // The flag is set only at the end, so if a loader throws, the flag stays false and a later
        // call clears the map and loads again.
        if (!_isInitializing) {
            _queryCollection.clear();

            RepositoryQueryLoadRepository queryLoad = new RepositoryQueryLoadRepository();
            RepositoryQueryParameterLoadRepository queryParameterLoad = new RepositoryQueryParameterLoadRepository();
            RepositoryQueryLoadRepositoryParameter repositoryQueryLoadRepositoryParameter = new RepositoryQueryLoadRepositoryParameter();
            RepositoryQueryParameterLoadRepositoryPerameter repositoryQueryParameterLoadRepositoryPerameter = new RepositoryQueryParameterLoadRepositoryPerameter();

            // Both lists are loaded before the loop, so parameters are matched in memory rather
            // than queried once per repository query.
            List<RepositoryQuery> repositoryQueryList = queryLoad.load(repositoryQueryLoadRepositoryParameter);
            List<RepositoryQueryParameter> repositoryQueryParameterList = queryParameterLoad.load(repositoryQueryParameterLoadRepositoryPerameter);

            for (RepositoryQuery repositoryQuery : repositoryQueryList) {
                int repositoryId = repositoryQuery.getRepositoryId();
                int repositoryQueryId = repositoryQuery.getRepositoryQueryId();

                // This is a linear scan for each query, so the cost is the number of queries times
                // the number of parameters. A query with no matching parameters gets an empty
                // list.
                List<RepositoryQueryParameter> queryParameterList = findRepositoryQueryParameterList(repositoryQueryId, repositoryQueryParameterList);

                repositoryQuery.addAllRepositoryQueryParameter(queryParameterList);
                // If two queries share a repository id, the one loaded later replaces the earlier
                // one.
                _queryCollection.put(repositoryId, repositoryQuery);
            }

            _isInitializing = true;
        }
    }

    /**
     * True only after initialize has stored every loaded query.
     */
    public boolean isInitializing() {
        return _isInitializing;
    }


    /**
     * Pakuje do listy informacje o parametrach.
     */
    private List<RepositoryQueryParameter> findRepositoryQueryParameterList(int repositoryQueryId, List<RepositoryQueryParameter> parameterList) {
        List<RepositoryQueryParameter> result = new ArrayList<RepositoryQueryParameter>();

        for (RepositoryQueryParameter parameter : parameterList) {
            if (parameter.getRepositoryQueryId() == repositoryQueryId) {
                result.add(parameter);
            }
        }

        return result;
    }
}
