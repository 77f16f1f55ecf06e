/*
 * Holds entity data in two stores: loose field values keyed by EntityField, and lists of entity
 * elements keyed by Entity in insertion order. A read through getValue checks the field store
 * first. If that gives nothing, it calls a reflected getter, named "get" plus the mapping, on the
 * entity's elements until one returns non-null. merge copies another instance's stores into this
 * one. reloadEntities refreshes reload-enabled elements through the EntityDataProcessor singleton
 * and drops entities left with no elements.
 */
package zallatia.common.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class EntityData
{
    /**
     * Joined in front of a mapping name to form the getter name, so the mapping "Name" resolves to
     * the method getName.
     */
    private static final String GetterPrefix = "get";

    public static Object getValueFromEntityElement(IEntityElement entityElement, String mapping) throws LibraryException
    {
        return getValueFromEntityElement(entityElement, mapping, null);
    }

    /**
     * Class.getMethod needs the exact name and parameter type, so when value is given, the getter
     * must declare a parameter of exactly value's runtime class; a parameter declared as Object or
     * as a primitive int will not match an Integer. A missing method, or an exception thrown by
     * the getter, is wrapped in a LibraryException that names the method and the class.
     */
    public static Object getValueFromEntityElement(IEntityElement entityElement, String mapping, Object value) throws LibraryException
    {
        Object result;
        String methodName = GetterPrefix + mapping;

        try
        {
            if (value != null)
            {
                Method method = entityElement.getClass().getMethod(methodName, value.getClass());
                result = method.invoke(entityElement, value);
            }
            else
            {
                Method method = entityElement.getClass().getMethod(methodName);
                result = method.invoke(entityElement);
            }
        } catch (Exception ex)
        {
            String message = Dictionary.getInstance().translate("ebd0c9ad-c942-4d56-b8ca-ca7a25f0022b", "Błąd w danych.", ContextType.Error);
            throw new LibraryException(message,SpannableTextUtils.joinAsText("Nie można wywołać metody: ", methodName, " z encji: ", entityElement.getClass().getName()), ex);
        }
        return result;
    }

    /**
     * Loose values keyed by entity and mapping. Because this is a HashMap, iteration order is
     * unspecified, and getFirstDataValue therefore returns an arbitrary entry.
     */
    private final Map<EntityField, Object> _dataCollection = new HashMap<>();
    /**
     * Element lists keyed by entity. The LinkedHashMap keeps first-insertion order, and putting
     * again to an existing key does not move it; getFirstEntity and both scans in
     * getAssociatedEntityFromEntityCollection rely on this order.
     */
    private final Map<Entity, List<IEntityElement>> _entityCollection = new LinkedHashMap<>();

    public void addEntityElement(@NonNull EntityElement entityElement)
    {
        addEntityElement(entityElement.getEntity(), entityElement);
    }

    /**
     * Replaces the entity's list rather than appending to it: an existing list is cleared and
     * reused, so a caller already holding that list sees it shrink to the single new element.
     */
    public void addEntityElement(Entity entity, @NonNull EntityElement entityElement)
    {
        List<IEntityElement> list;
        if (_entityCollection.containsKey(entity))
        {
            list = _entityCollection.get(entity);
            list.clear();
        } else
        {
            list = new ArrayList<>();
            _entityCollection.put(entity, list);
        }
        list.add(entityElement);
    }

    /**
     * Appends only the elements not already present, judged by equals, and creates the list on
     * first use. A null list stored earlier by addEntityElementList is replaced with a new one. A
     * null entityElementList throws NullPointerException.
     */
    public void addEntityElement(Entity entity, List<IEntityElement> entityElementList)
    {
        List<IEntityElement> entityCollectionElementList = null;
        if (_entityCollection.containsKey(entity))
        {
            entityCollectionElementList = _entityCollection.get(entity);
        }
        if (entityCollectionElementList == null)
        {
            entityCollectionElementList = new ArrayList<>();
            _entityCollection.put(entity, entityCollectionElementList);
        }

        for (IEntityElement item : entityElementList)
        {
            if (!entityCollectionElementList.contains(item))
            {
                entityCollectionElementList.add(item);
            }
        }
    }

    /**
     * Stores the caller's own list reference and replaces any existing list, so later changes made
     * through either reference are shared.
     */
    public void addEntityElementList(Entity entity, List<IEntityElement> entityElementList)
    {
        _entityCollection.put(entity, entityElementList);
    }

    public final void clear()
    {
        clearDataCollection();
        clearEntityCollection();
    }

    public final void clearDataCollection()
    {
        _dataCollection.clear();
    }

    public final void clearEntityCollection()
    {
        _entityCollection.clear();
    }

    public boolean containsElement(Entity entity)
    {
        List<IEntityElement> entityElementList = _entityCollection.get(entity);
        // True only when the list exists, is non-empty and has a non-null first element. A key
        // that is present with an empty list gives false here but true from
        // entityCollectionContainKey.
        return (entityElementList != null && !entityElementList.isEmpty() && entityElementList.get(0) != null);
    }

    public boolean entityCollectionContainKey(Entity entity)
    {
        return _entityCollection.containsKey(entity);
    }

    /**
     * Only the first element of each stored list is consulted, and empty lists are skipped. Each
     * distinct associated element is collected once.
     */
    public List<IEntityElement> getAssociatedEntityCollectionFromEntityCollection(Entity entity) throws Exception
    {
        // Results follow the insertion order of the entity lists, because values() of the
        // LinkedHashMap is walked in that order.
        List<IEntityElement> result = new ArrayList<>();
        Collection<List<IEntityElement>> entityElementLists = _entityCollection.values();
        for (List<IEntityElement> entityElementList : entityElementLists)
        {
            if (entityElementList.isEmpty())
            {
                continue;
            }
            IEntityElement entityElement = entityElementList.get(0);
            EntityElement associatedEntityElement = entityElement.getAssociatedEntity(entity.getId());
            if (associatedEntityElement != null && !result.contains(associatedEntityElement))
            {
                result.add(associatedEntityElement);
            }
        }
        return result;
    }

    /**
     * Runs two passes over the lists in insertion order, and each pass looks only at first
     * elements. The first pass picks the first element whose entity is the same object as the
     * argument; this is an identity check, so an equal Entity built separately does not match.
     * Only when nothing matches does the second pass return the first non-null associated element
     * found for the entity's id.
     */
    public IEntityElement getAssociatedEntityFromEntityCollection(Entity entity) throws Exception
    {
        IEntityElement result = null;
        Collection<List<IEntityElement>> entityElementLists = _entityCollection.values();
        for (List<IEntityElement> entityElements : entityElementLists)
        {
            if (entityElements.isEmpty())
            {
                continue;
            }
            // The break is reached on the next non-empty list after a match, so scanning stops as
            // soon as a result exists.
            if (result == null)
            {
                IEntityElement entityElement = entityElements.get(0);
                if (entityElement.getEntity() == entity)
                {
                    result = entityElement;
                }
            }
            else
            {
                break;
            }
        }
        if (result == null)
        {
            for (List<IEntityElement> entityElements : entityElementLists)
            {
                if (entityElements.isEmpty())
                {
                    continue;
                }
                if (result == null)
                {
                    IEntityElement entityElement = entityElements.get(0);
                    result = entityElement.getAssociatedEntity(entity.getId());
                } else
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Iterates the live entry set, so Iterator.remove and Entry.setValue change the values stored
     * in this object.
     */
    public Iterator<Map.Entry<EntityField, Object>> getDataCollectionIterator()
    {
        return _dataCollection.entrySet().iterator();
    }

    /**
     * Returns a new list, not an iterator, holding every element of every entity in insertion
     * order. Duplicates and nulls are kept, and a null stored list throws NullPointerException.
     */
    public Collection<IEntityElement> getEntityElementEntryIterator()
    {
        Collection<IEntityElement> result = new ArrayList<>();
        for (List<IEntityElement> listItem : _entityCollection.values())
        {
            result.addAll(listItem);
        }
        return result;
    }

    /**
     * Returns the stored list itself, or null when the entity has no key; changing the returned
     * list changes this object.
     */
    public final List<IEntityElement> getEntityElementList(Entity entity)
    {
        return _entityCollection.get(entity);
    }

    /**
     * The empty check only avoids building an EntityField. The result is null both when the key is
     * missing and when it is stored with null.
     */
    public Object getEntityValueFromDataCollection(String mapping, Entity entity)
    {
        Object result = null;
        if (!_dataCollection.isEmpty())
        {
            EntityField field = new EntityField(entity, mapping);
            result = _dataCollection.get(field);
        }
        return result;
    }

    public Object getEntityValueFromDataCollection(EntityField field)
    {
        Object result = null;
        if (!_dataCollection.isEmpty())
        {
            result = _dataCollection.get(field);
        }
        return result;
    }

    public Object getFirstDataValue()
    {
        Object result = null;
        if (!_dataCollection.isEmpty())
        {
            result = _dataCollection.entrySet().iterator().next().getValue();
        }
        return result;
    }

    @Nullable
    public IEntityElement getFirstElement(Entity entity)
    {
        IEntityElement result = null;
        List<IEntityElement> entityElementList = _entityCollection.get(entity);
        if (entityElementList != null && !entityElementList.isEmpty())
        {
            result = entityElementList.get(0);
        }
        return result;
    }
    /**
     * Looks only at the earliest-inserted entity, so if that entity's list is empty the result is
     * null even when later entities have elements.
     */
    @Nullable
    public IEntityElement getFirstEntity()
    {
        IEntityElement result = null;
        if (!_entityCollection.isEmpty())
        {
            List<IEntityElement> entityElementList = _entityCollection.values().iterator().next();
            if (entityElementList != null && !entityElementList.isEmpty())
            {
                result = entityElementList.get(0);
            }
        }
        return result;
    }

    public Object getValue(Entity entity, String mapping) throws LibraryException
    {
        return getValue(entity, mapping, null);
    }

    public Object getValue(Entity entity, String mapping, Object value) throws LibraryException
    {
        EntityField entityField = new EntityField(entity, mapping);
        return getValue(entityField, value);
    }
    
    public Object getValue(EntityField entityField) throws LibraryException
    {
        return getValue(entityField, null);
    }

    /**
     * A value in the field store wins; if it is absent or stored as null, the entity's elements
     * supply it. Example: after setValue(e, "Name", "A"), with an element whose getName returns
     * "B", the result is "A"; after removeFromDataCollection(e, "Name") it becomes "B".
     */
    public Object getValue(EntityField entityField, Object value) throws LibraryException
    {
        Object result = getEntityValueFromDataCollection(entityField);
        if (result == null)
        {
            result = getEntityValueFromEntityCollection(entityField.getEntityFieldMapping(), entityField.getEntity(), value);
        }
        return result;
    }

    public boolean hasData()
    {
        return !_entityCollection.isEmpty() || !_dataCollection.isEmpty();
    }

    public boolean hasEntity()
    {
        return !_entityCollection.isEmpty();
    }

    /**
     * Tells a stored null apart from a missing entry, which getEntityValueFromDataCollection
     * cannot do.
     */
    public boolean isEntityValueFromDataCollection(String mapping, Entity entity)
    {
        boolean result = false;
        if (!_dataCollection.isEmpty())
        {
            EntityField field = new EntityField(entity, mapping);
            result = _dataCollection.containsKey(field);
        }
        return result;
    }

    public void merge(EntityData entityData)
    {
        mergeData(entityData);
        mergeEntities(entityData);
    }

    /**
     * Incoming entries overwrite entries here that have the same key, and the value objects are
     * shared rather than copied. Passing null or this instance does nothing.
     */
    public void mergeData(EntityData entityData)
    {
        if (entityData != null && entityData != this)
        {
            _dataCollection.putAll(entityData._dataCollection);
        }
    }

    /**
     * Each incoming entity replaces its list here with a new ArrayList of the same elements. Later
     * list changes on either side therefore stay separate, while the elements themselves are
     * shared. Entities that exist only in this instance are kept.
     */
    public void mergeEntities(EntityData entityData)
    {
        if (entityData != null && entityData != this)
        {
            for (Map.Entry<Entity, List<IEntityElement>> entry : entityData._entityCollection.entrySet())
            {
                Entity key = entry.getKey();
                List<IEntityElement> elements = entry.getValue();
                List<IEntityElement> newElements = new ArrayList<>();
                newElements.addAll(elements);
                _entityCollection.put(key, newElements);
            }
        }
    }

    /**
     * Each element that has an identity and allows reloading is fetched again from
     * EntityDataProcessor and replaced in place through ListIterator.set. Removal goes through the
     * entry iterator, so dropping emptied entities during the walk avoids
     * ConcurrentModificationException.
     */
    public void reloadEntities() throws Exception
    {
        if (hasEntity())
        {
            Iterator<Map.Entry<Entity, List<IEntityElement>>> entryIterator = _entityCollection.entrySet().iterator();
            while (entryIterator.hasNext())
            {
                Map.Entry<Entity, List<IEntityElement>> item = entryIterator.next();
                List<IEntityElement> elementsCollection = item.getValue();
                if (elementsCollection != null)
                {
                    ListIterator<IEntityElement> iterator = elementsCollection.listIterator();
                    while (iterator.hasNext())
                    {
                        IEntityElement element = iterator.next();
                        if (element != null && element.getIdentity() != null && element.isReloadEnable())
                        {
                            EntityElement result = EntityDataProcessor.getInstance().getEntity(element.getEntity(), element.getIdentity());
                            iterator.set(result);
                        }
                    }
                    // Passing Collections.singleton(null) makes removeAll drop every null entry,
                    // both old nulls and nulls returned by the fetch, not just the first one.
                    elementsCollection.removeAll(Collections.<IEntityElement>singleton(null));
                }
                if (elementsCollection == null || elementsCollection.isEmpty())
                {
                    entryIterator.remove();
                }
            }
        }
    }

    public void removeFromDataCollection(Entity entity, String mapping)
    {
        EntityField field = new EntityField(entity, mapping);
        _dataCollection.remove(field);
    }

    public void removeFromEntityCollection(Entity entity)
    {
        _entityCollection.remove(entity);
    }

    public void setValue(Entity entity, String entityMapping, Object value)
    {
        EntityField entityField = new EntityField(entity, entityMapping);
        setValue(entityField, value);
    }

    public void setValue(EntityField entityField, Object value)
    {
        _dataCollection.put(entityField, value);
    }

    /**
     * Elements are queried in list order, and a later element is reached only when every earlier
     * getter returned null. A getter failure on any visited element aborts the whole call with a
     * LibraryException, and a null stored list throws NullPointerException.
     */
    private Object getEntityValueFromEntityCollection(String mapping, Entity entity, Object value) throws LibraryException
    {
        Object result = null;
        if (_entityCollection.containsKey(entity))
        {
            List<IEntityElement> list = _entityCollection.get(entity);
            for (IEntityElement item : list)
            {
                if (result == null)
                {
                    result = getValueFromEntityElement(item, mapping, value);
                } else
                {
                    break;
                }
            }
        }
        return result;
    }
}
