/*
 * Collects data-source-to-entity mappings per entity in a HashMap of lists. setContext rejects a
 * null entity or a null mapping with a translated LibraryException. Otherwise it always appends,
 * so the same mapping added twice appears twice.
 */
package zallatia.common.entity;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityDataContext
{
    private final Map<Entity, List<DataSourceEntityMapping>> _contextCollection = new HashMap<>();

    /**
     * Returns the live map, so callers can add or remove mappings without the null checks that
     * setContext applies.
     */
    public final Map<Entity, List<DataSourceEntityMapping>> getContextCollection()
    {
        return _contextCollection;
    }

    public final void setContext(Entity entity, DataSourceEntityMapping dataSourceEntityMapping) throws LibraryException
    {
        if (entity == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("a15b8183-ef48-4194-9ed0-f9632d260f66", "Encja nie może być nullem.", ContextType.Error));
        }
        if (dataSourceEntityMapping == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("81329aba-8d04-485c-b0f4-39cd3d3a50e4",
                    "Mapowanie kontekstu encji ze źródłem danych nie może być nullem.", ContextType.Error));
        }

        // The first mapping for an entity creates its list. Because Entity equality uses class and
        // id, two separate Entity objects with the same id share one list.
        if (_contextCollection.containsKey(entity))
        {
            _contextCollection.get(entity).add(dataSourceEntityMapping);
        } else
        {
            List<DataSourceEntityMapping> list = new ArrayList<>();
            list.add(dataSourceEntityMapping);
            _contextCollection.put(entity, list);
        }

    }
}
