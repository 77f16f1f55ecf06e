package neon.core.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

/**
 * Klasa, opisująca pulę unikalnych identyfikatorów,
 * przydzielonych tabeli w bazie danych
 */
public class TablePool extends EntityElement
{
    /**
     * Stała przechowująca definicję encji
     */
    private final static Entity _entity = EntityType.TablePool.getEntity();

    /**
     * Stored as given. It is not derived from, or checked against, the id range.
     */
    private final int _allocatedCount;
    private final String _tableName;

    /**
     * The lower bound moves up as ids are handed out. The pool is empty once it exceeds the upper
     * bound.
     */
    private int _firstTableUniqueId  = 0;
    private int _lastTableUniqueId  = 0;

    /**
     * Konstruktor klasy TablePool
     * @param firsTableUniqueId pierwszy identyfikator tablicy
     * @param lastTableUniqueId ostatni identyfikator
     * @param tableName nazwa tabeli
     * @param allocatedCount liczba przydzielonych identyfikatorów
     */
    public TablePool(int firsTableUniqueId, int lastTableUniqueId, String tableName, int allocatedCount)
    {
        super(EntityState.New, _entity);
        _firstTableUniqueId = firsTableUniqueId;
        _lastTableUniqueId = lastTableUniqueId;
        _tableName = tableName;
        _allocatedCount = allocatedCount;
    }

    /**
     * Metoda pobiera liczbę przydzielonych identyfikatorów
     * @return liczba przydzielonych identyfikatorów
     */
    public int getAllocatedCount()
    {
        return _allocatedCount;
    }

    /**
     * Metoda pobiera nazwę tabeli
     * @return nazwa tabeli
     */
    public String getTableName()
    {
        return _tableName;
    }

    /**
     * Metoda pobiera kolejny identyfikator tabeli, jeżeli istnieje, w przeciwnym razie 0
     * @return identyfikator tabeli
     */
    public int getTableUniqueId()
    {
        // 0 doubles as the "no id left" result, so check hasNextTableUniqueId first when 0 could
        // be a valid id. For example, first 10 and last 12 give 10, 11, 12 and then 0. The upper
        // bound must stay below Integer.MAX_VALUE, because at that value the increment wraps and
        // the check never fails.
        int result = 0;
        if(_firstTableUniqueId <= _lastTableUniqueId)
        {
            result = _firstTableUniqueId;
            _firstTableUniqueId++;
        }
        return result;
    }
    
    /**
     * Metoda pobiera informacje, czy dostępny jest kolejny identyfikator tabeli
     * @return dostępny identyfikator tabeli
     */
    public boolean hasNextTableUniqueId()
    {
        // Read-only check that does not use up an id.
        return _firstTableUniqueId <= _lastTableUniqueId;
    }
}
