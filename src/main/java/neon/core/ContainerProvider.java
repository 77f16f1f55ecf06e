package neon.core;

import java.util.HashMap;
import java.util.Map;

import neon.core.component.ContainerData;

/**
 * Eliminuje potrzebę ciągłego pobierania informacji o mapowaniu ContainerData&ContainerId odczytywanych z katalogu.
 * Dane o widokach odczytywane są tylko za każdym pierwszym razem a następnie są trzymane w pamięci.
 */
public class ContainerProvider {
    /**
     * Cache keyed by container id. Entries are never removed, so data stays in memory as long as
     * this provider does.
     */
    private final Map<Integer, ContainerData> _containerDataCollection = new HashMap<Integer, ContainerData>();


    /**
     * Zwraca informację o kontenerze.
     */
    public ContainerData getContainer(int containerId) throws Exception {
        ContainerData result = getContainerFromDatabase(containerId);

        return result;
    }


    /**
     * Pakuje strukturę ContainerData do kolekcji.
     */
    private void addContainer(int containerId, ContainerData containerData) {
        _containerDataCollection.put(containerId, containerData);
    }


    /**
     * Pobiera z bazy ContainerData, ale tylko za pierwszym razem. Kolejne przeglądnie tablicy z ContainerData.
     */
    private ContainerData getContainerFromDatabase(int containerId) throws Exception {
        ContainerData result;

        // Only the first lookup of an id reaches ContainerDataManager. A null result is stored
        // too, so later calls return null without asking again.
        if (_containerDataCollection.containsKey(containerId)) {
            result = _containerDataCollection.get(containerId);
        } else {
            result = ContainerDataManager.getInstance().getContainer(containerId);
            addContainer(containerId, result);
        }

        return result;
    }
}
