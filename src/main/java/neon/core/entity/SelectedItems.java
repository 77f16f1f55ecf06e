package neon.core.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Klasa zawiera zaznaczone elementy do obsługi selekcji multi w listach
 */
public class SelectedItems extends EntityElement
{
    /**
     * Stała przechowująca definicję encji
     */
    private static final Entity _entity = EntityType.SelectedItems.getEntity();

    /**
     * Owned by this instance and never replaced. Only its contents change.
     */
    private final Map<String, List<String>> _items = new HashMap<>();

    /**
     * Konstruktor klasy SelectedItems
     * @param primaryKeyValueMap mapa zaznaczonych elementów
     */
    public SelectedItems(Map<String, List<String>> primaryKeyValueMap)
    {
        super(EntityState.New, _entity);
        // Copies the map entries, but the value lists are still shared with the caller. A null map
        // throws NullPointerException from putAll.
        _items.putAll(primaryKeyValueMap);
    }

    /**
     * Metoda pobiera zaznaczone elementy: klucz jako nazwa pola klucza głównego, wartość jako lista wartości
     * @return zaznaczone elementy
     */
    public Map<String, List<String>> getItems()
    {
        // Returns the internal map itself, so changes made by callers change the selection held
        // here.
        return _items;
    }
}
