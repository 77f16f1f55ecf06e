package neon.core;

import neon.core.repository.RepositoryQueryInfo;

/**
 * Inicjalizator repozytoriów. Jego zadaniem jest uruchomienie inicjalizacji obiektów odpowiedzialnych za odczyt zapytań
 * repozytoriów.
 */
public class RepositoryInitializer {

    /**
     * Registers a new RepositoryQueryData with the hook provider, then initializes the provider
     * held by RepositoryQueryInfo.
     */
    public static void initialize(IQueryHookProvider hookProvider) throws Exception {
        RepositoryQueryInfo queryInfo = RepositoryQueryInfo.getInstance();
        queryInfo.initialize(new RepositoryQueryData(), hookProvider);
        queryInfo.getRepositoryQueryProvider().initialize();
    }
}
