package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

/**
 * Parametry używane przy pobieraniu informacji o tworzeniu encji przez komponenty.
 */
public class ComponentEntityCreationLoadRepositoryParameter
        implements ILoadRepositoryParameter {

    private final int _containerId;

    /**
     * Tworzy egzemplarz klasy.
     *
     * @param containerId
     *      Identyfikator kontenera.
     */
    public ComponentEntityCreationLoadRepositoryParameter(int containerId) {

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
