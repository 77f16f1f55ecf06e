package neon.core;

import java.util.Map;

import neon.core.repository.TableLoadRepository;

/**
 * Klasa statyczna zapewniająca dostęp do informacji o tabelach.
 */
public class TableData {
    private static final Map<Integer, Table> _tableList;

    static {
        // Loaded once, when the class is first used. An exception here makes the class unusable
        // for the rest of the process.
        TableLoadRepository tableLoad = new TableLoadRepository();
        _tableList = tableLoad.load();
    }


    /**
     * Zwraca informację o tabeli.
     */
    public static Table getEntityTableInfo(Integer entityId) {
        // Returns null for an entity id with no table.
        Table result = _tableList.get(entityId);

        return result;
    }
}
