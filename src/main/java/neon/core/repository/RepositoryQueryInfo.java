package neon.core.repository;

import neon.core.IQueryHookProvider;

/**
 * Udostępnia informacje związane z repozytorium.
 */
public class RepositoryQueryInfo {

    /**
     * volatile is required for the double-checked locking below. Without it, another thread could
     * see a partly constructed instance.
     */
    private static volatile RepositoryQueryInfo _instance;

    private IQueryHookProvider _queryHookProvider;
    private IRepositoryQueryProvider _repositoryQueryProvider;

    private RepositoryQueryInfo() {
    }

    /**
     * Udostępnia instancje singletona.
     *
     * @return the instance
     */
    public static RepositoryQueryInfo getInstance() {
        // Only the first creation takes the lock. Later calls return the existing instance without
        // synchronizing.
        if (_instance == null) {
            synchronized (RepositoryQueryInfo.class) {
                if (_instance == null) {
                    _instance = new RepositoryQueryInfo();
                }
            }
        }

        return _instance;
    }

    /**
     * Dostawca hooków zapytań użytych w repozytorium.
     *
     * @return dostawca hooków zapytań
     */
    public IQueryHookProvider getQueryHookProvider() {
        return _queryHookProvider;
    }

    /**
     * Dostawca informacji o zapytaniu wykorzystywanym przez repozytorium.
     *
     * @return Dostawca informacji o zapytaniu
     */
    public IRepositoryQueryProvider getRepositoryQueryProvider() {
        return _repositoryQueryProvider;
    }

    /**
     * Inicjalizuj instancję singletona.
     *
     * @param repositoryQueryProvider the repository query provider
     * @param queryHookProvider the query hook provider
     */
    public void initialize(IRepositoryQueryProvider repositoryQueryProvider, IQueryHookProvider queryHookProvider) {
        // Until this runs, both getters return null, and callers such as
        // RepositoryKeyLoadRepository fail when they use the provider.
        _repositoryQueryProvider = repositoryQueryProvider;
        _queryHookProvider = queryHookProvider;
    }
}
