package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

/**
 * Parametry używane przy pobieraniu wymagań komponentów
 * odnośnie danych przekazywanych do obsługi interfejsu.
 */
public class ComponentDataRequestLoadRepositoryParameter
        implements ILoadRepositoryParameter {

    private final int _containerId;

    /**
     * Tworzy egzemplarz klasy.
     *
     * @param containerId
     *      Identyfikator kontenera.
     */
    public ComponentDataRequestLoadRepositoryParameter(int containerId) {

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
