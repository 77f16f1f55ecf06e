package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

/**
 * Parametry używane przy pobieraniu akcji inicjalnych komponentów.
 */
public class ComponentInitialActionLoadRepositoryParameter
        implements ILoadRepositoryParameter {

    private final int _containerId;

    /**
     * Tworzy egzemplarz klasy.
     *
     * @param containerId
     *      Identyfikator kontenera.
     */
    public ComponentInitialActionLoadRepositoryParameter(int containerId) {

        _containerId = containerId;
    }

    /**
     * Pobiera identyfikator kontenera.
     *
     * @return
     *      Identyfikator kontenera.
     */
    public int getContainerId() {

        return _containerId;
    }
}
