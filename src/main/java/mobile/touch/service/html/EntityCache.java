/*
 * Looks up entity elements by entity and element id, and keeps each found element through a
 * WeakReference so it can still be reclaimed when nothing else holds it. A missing or cleared
 * entry falls back to EntityElementFinder.find, and a non-null result is stored for the next call.
 */
package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.ExceptionHandler;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;

public class EntityCache
{
    /**
     * Maps each entity to its own map from element id to weak reference; an entry is removed only
     * when its reference is found cleared.
     */
    private final Map<Entity, Map<Integer, WeakReference<EntityElement>>> _entitiesCollection;

    public EntityCache()
    {
        _entitiesCollection = new LinkedHashMap();
    }

    @Nullable
    public EntityElement getEntity(@NonNull Entity entity, @NonNull Integer entityElementId, Integer additionalElementId)
    {
        WeakReference<EntityElement> entityReference;
        EntityElement result = null;

        Map<Integer, WeakReference<EntityElement>> entities = _entitiesCollection.get(entity);

        if (entities == null)
        {
            entities = new LinkedHashMap();
            _entitiesCollection.put(entity, entities);

        }
        else
        {
            entityReference = entities.get(entityElementId);

            if (entityReference != null)
            {
                result = entityReference.get();

                if (result == null)
                    entities.remove(entityElementId);
            }
        }

        if (result == null)
        {
            try
            {
                result = EntityElementFinder.find(entityElementId, entity, additionalElementId);

                if (result != null)
                    entities.put(entityElementId, new WeakReference<>(result));
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex);
            }
        }

        return result;
    }
}
