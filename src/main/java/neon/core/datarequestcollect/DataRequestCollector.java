/*
 * Resolves a list of data requests against a component's mediator and merges the answers into one
 * EntityData. Each top-level request is dispatched by its request type, then by its source type,
 * to one of the mediator's data sets (component, static, shared, global), its single object value,
 * or a row of its data source. A request may carry a sub-level request, which is answered from the
 * previous level's result rather than from the mediator, so a chain walks from an entity down to a
 * field or a collection element. Values on entity elements are read by reflection through getters
 * built from field mappings. Failures surface as LibraryException with translated descriptions,
 * and every failure inside a request is wrapped once more with that request's text.
 */
package neon.core.datarequestcollect;

import android.support.annotation.NonNull;

import zallatia.common.SpannableTextUtils;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.DataRequestType;
import zallatia.common.component.IComponentDataProperty;
import zallatia.common.component.IDataRequest;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityBaseProperty;
import zallatia.common.entity.EntityCollectionElementRequest;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataRequest;
import zallatia.common.entity.EntityDataSourceProperty;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityFieldRequest;
import zallatia.common.entity.EntityRequest;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.data.DataRow;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.SourceType;
import neon.core.entity.EntityType;

/**
 * All members are static and the only field is a constant, so calls share no mutable state here
 * and each call works only on the mediator and requests passed in.
 */
public class DataRequestCollector
{
    /**
     * Joined directly to a field mapping to form a getter name; the mapping's letter case is kept,
     * so mapping "Name" gives "getName" while "name" gives "getname".
     */
    private static final String GetterPrefix = "get";

    /**
     * Answers an AllEntityData request with the whole data set chosen by the request's source
     * type, without filtering by entity or field.
     */
    private static EntityData collectAllEntityData(ComponentObjectMediator source, IDataRequest dataRequest) throws LibraryException
    {
        EntityData entityData = getComponentDataBySourceType(source, dataRequest);
        return entityData;
    }

    /**
     * A sub-level request receives the previous level's result as sourceComponentData and reads
     * the entity from it; a top-level request receives null and looks the entity up in the
     * mediator's data sets.
     */
    private static EntityData collectAsEntity(ComponentObjectMediator source, EntityRequest entityRequest, EntityData sourceComponentData) throws LibraryException
    {
        EntityData entityData = null;
        if (sourceComponentData != null)
        {
            entityData = getEntity(entityRequest, sourceComponentData);
        } else
        {
            entityData = findEntity(source, entityRequest);
        }
        return entityData;
    }

    /**
     * A collection element has no meaning on its own, so this request is only valid as a sub-level
     * request, after its parent has already produced the collection.
     */
    private static EntityData collectAsEntityCollectionElement(EntityCollectionElementRequest entityCollectionElementRequest, EntityData sourceComponentData) throws LibraryException
    {
        EntityData entityData = null;
        if (sourceComponentData == null)
        {
            String description = Dictionary.getInstance().translate("d2f7ec08-b670-4333-9280-7a2b88f0318e", "Żądanie o dane elementu z kolekcji musi posiadać dane źródłowe. Błąd w danych.", ContextType.Error);
            throw new LibraryException(description);
        }
        IDataRequest parentRequest = entityCollectionElementRequest.getParentDataRequest();

        // The parent must be a field request because the collection lives under that parent's
        // field and its field type decides how the element is returned; a null parent also fails
        // this instanceof test and throws.
        if (parentRequest instanceof EntityFieldRequest == false)
        {
            String description = Dictionary.getInstance().translate("7bbad375-e145-491f-afc8-24e03a49c1db", "Żądanie o element kolekcji musi być poprzedzone żądaniem o pole encji. Błąd w danych.", ContextType.Error);
            throw new LibraryException(description);
        }
        EntityFieldRequest parentEntityFieldRequest = (EntityFieldRequest) parentRequest;
        entityData = getEntityCollectionElement(entityCollectionElementRequest, sourceComponentData, parentEntityFieldRequest);
        return entityData;
    }

    /**
     * Same split as the entity case: read the field value from the previous level's result when
     * present, otherwise search the mediator by source type.
     */
    private static EntityData collectAsEntityData(ComponentObjectMediator source, EntityDataRequest entityDataRequest, EntityData sourceComponentData) throws LibraryException
    {
        EntityData entityData = null;
        if (sourceComponentData != null)
        {
            entityData = getEntityData(entityDataRequest, sourceComponentData);
        } else
        {
            entityData = findEntityData(source, entityDataRequest);
        }

        return entityData;
    }

    /**
     * Same split again, for a field request; the sub-level path uses the parent request to work
     * out which entity holds the field.
     */
    private static EntityData collectAsEntityFieldData(ComponentObjectMediator source, EntityFieldRequest entityFieldRequest, EntityData sourceComponentData) throws LibraryException
    {
        EntityData entityData = null;
        if (sourceComponentData != null)
        {
            entityData = getEntityDataField(entityFieldRequest, sourceComponentData);
        } else
        {
            entityData = findEntityDataField(source, entityFieldRequest);
        }

        return entityData;
    }

    /**
     * Answers one request and then its chain of sub-level requests recursively, each level using
     * the previous level's result as its source; a chain stops early and returns null as soon as a
     * level produces nothing.
     */
    private static EntityData collectData(ComponentObjectMediator source, IDataRequest request, EntityData sourceComponentData) throws LibraryException
    {
        EntityData entityData = null;
        DataRequestType dataRequestType = request.getDataRequestType();
        try
        {
            // Each case casts the request to the class its type promises; a request whose type and
            // class disagree raises ClassCastException, which the catch below turns into a
            // LibraryException.
            switch (dataRequestType)
            {
                case Entity:
                    EntityRequest entityRequest = (EntityRequest) request;
                    entityData = collectAsEntity(source, entityRequest, sourceComponentData);
                    break;
                case EntityData:
                    EntityDataRequest entityDataRequest = (EntityDataRequest) request;
                    entityData = collectAsEntityData(source, entityDataRequest, sourceComponentData);
                    break;
                case EntityField:
                    EntityFieldRequest entityFieldRequest = (EntityFieldRequest) request;
                    entityData = collectAsEntityFieldData(source, entityFieldRequest, sourceComponentData);
                    break;
                case EntityCollectionElement:
                    EntityCollectionElementRequest entityCollectionElementRequest = (EntityCollectionElementRequest) request;
                    entityData = collectAsEntityCollectionElement(entityCollectionElementRequest, sourceComponentData);
                    break;
                case AllEntityData:
                    entityData = collectAllEntityData(source, request);
                    break;
                case OnlyData:
                    entityData = collectOnlyData(source, request);
                    break;
                case OnlyEntities:
                    entityData = collectOnlyEntities(source, request);
                    break;
                default:
                    String description = Dictionary.getInstance().translate("100f077d-6f66-41a9-8bf3-cef45b335e52", "Nie znany typ żądania o dane.", ContextType.Error);
                    throw new LibraryException(description);
            }

            // Example: an Entity request with a sub-level EntityField request first yields the
            // entity's elements, then the recursive call reads the field from those elements
            // because sourceComponentData is no longer null.
            IDataRequest subLevelDataRequest = request.getSubLevelDataRequest();
            if (subLevelDataRequest != null && entityData != null)
            {
                entityData = collectData(source, subLevelDataRequest, entityData);
            }
        } catch (ClassCastException ex)
        {
            // handleRequestException always throws, so the return below is reached only on
            // success; since each recursion level has this catch, an error deep in a chain is
            // wrapped once per level on its way out.
            handleRequestException(request, ex);
        } catch (LibraryException ex)
        {
            handleRequestException(request, ex);
        }
        return entityData;
    }

    /**
     * Every top-level request starts with null source data, so each one is resolved against the
     * mediator; the results are merged one after another into a fresh EntityData, and an empty
     * list returns that empty object.
     */
    public static EntityData collectData(ComponentObjectMediator source, List<IDataRequest> requestList) throws LibraryException
    {
        EntityData entityData = new EntityData();
        for (IDataRequest request : requestList)
        {
            EntityData componentAttribute = collectData(source, request, null);
            entityData.merge(componentAttribute);
        }
        return entityData;
    }

    /**
     * Builds a new EntityData and fills it through mergeData from the selected data set, so the
     * result is a separate object from the one the mediator returned.
     */
    private static EntityData collectOnlyData(ComponentObjectMediator source, IDataRequest dataRequest) throws LibraryException
    {
        EntityData entityData = getComponentDataBySourceType(source, dataRequest);
        EntityData results = new EntityData();
        results.mergeData(entityData);
        return results;
    }

    /**
     * Counterpart of collectOnlyData, filling a new EntityData through mergeEntities instead.
     */
    private static EntityData collectOnlyEntities(ComponentObjectMediator source, IDataRequest dataRequest) throws LibraryException
    {
        EntityData entityData = getComponentDataBySourceType(source, dataRequest);
        EntityData results = new EntityData();
        results.mergeEntities(entityData);
        return results;
    }

    /**
     * Looks up a top-level entity request in the mediator's data sets chosen by the request's
     * source type; a source with no elements for the entity yields null.
     */
    private static EntityData findEntity(ComponentObjectMediator source, EntityRequest entityRequest) throws LibraryException
    {
        EntityData entityData;
        SourceType sourceType = getSourceType(entityRequest);
        switch (sourceType)
        {
            // With no source type given, the sets are tried in order static, shared, global, and
            // the first non-null result wins; component data is not part of this fallback.
            case None:
                entityData = getEntity(entityRequest, getStaticEntityData(source));
                if (entityData == null)
                {
                    entityData = getEntity(entityRequest, getSharedEntityData(source));
                }
                if (entityData == null)
                {
                    entityData = getEntity(entityRequest, getGlobalEntityData(source));
                }
                break;
            case StaticData:
                entityData = getEntity(entityRequest, getStaticEntityData(source));
                break;
            case GlobalData:
                entityData = getEntity(entityRequest, getGlobalEntityData(source));
                break;
            case ComponentData:
                entityData = getEntity(entityRequest, getComponentEntityData(source));
                break;
            default:
                String description = Dictionary.getInstance().translate("3340d632-42f7-452d-8d4b-cdafa9cffd37", "Nie znany typ źródła danych.", ContextType.Error);
                throw new LibraryException(description);
        }
        return entityData;
    }

    /**
     * Looks up a top-level entity data request; besides the data sets, it can also answer from the
     * mediator's properties, its object value, or its data source row.
     */
    private static EntityData findEntityData(ComponentObjectMediator source, EntityDataRequest entityDataRequest) throws LibraryException
    {
        EntityData entityData;
        SourceType sourceType = getSourceType(entityDataRequest);
        EntityField requestEntityField = entityDataRequest.getEntityField();
        EntityField targetEntityField = entityDataRequest.getTargetEntityField();
        switch (sourceType)
        {
            case None:
                // The mediator's own data properties are tried first, then static, shared and
                // global data, each step running only while the result is still null.
                entityData = getFromComponentObjectMediator(source, requestEntityField, targetEntityField);
                if (entityData == null)
                {
                    entityData = getEntityData(entityDataRequest, getStaticEntityData(source));
                }
                if (entityData == null)
                {
                    entityData = getEntityData(entityDataRequest, getSharedEntityData(source));
                }
                if (entityData == null)
                {
                    entityData = getEntityData(entityDataRequest, getGlobalEntityData(source));
                }
                break;
            case StaticData:
                entityData = getEntityData(entityDataRequest, getStaticEntityData(source));
                break;
            case GlobalData:
                entityData = getEntityData(entityDataRequest, getGlobalEntityData(source));
                break;
            case ComponentData:
                entityData = getEntityData(entityDataRequest, getComponentEntityData(source));
                break;
            case Value:
                // The Value source ignores the requested field and stores the mediator's object
                // value under the target field.
                entityData = getFromObjectValue(source, targetEntityField);
                break;
            case Column:
                entityData = getFromColumnData(source, requestEntityField, targetEntityField);
                break;
            default:
                String description = Dictionary.getInstance().translate("3340d632-42f7-452d-8d4b-cdafa9cffd37", "Nie znany typ źródła danych.", ContextType.Error);
                throw new LibraryException(description);
        }
        return entityData;
    }

    /**
     * Like findEntityData, but for a field request; data set lookups also fall back to reading the
     * field from entity elements by reflection.
     */
    private static EntityData findEntityDataField(ComponentObjectMediator source, EntityFieldRequest entityFieldRequest) throws LibraryException
    {
        EntityData entityData;
        SourceType sourceType = getSourceType(entityFieldRequest);
        EntityField requestEntityField = entityFieldRequest.getEntityField();
        EntityField targetEntityField = entityFieldRequest.getTargetEntityField();
        switch (sourceType)
        {
            case None:
                // The fallback order here is properties, then static, then global data; shared
                // data is not consulted on this path.
                entityData = getFromComponentObjectMediator(source, requestEntityField, targetEntityField);
                if (entityData == null)
                {
                    entityData = getEntityDataFieldFromEntity(entityFieldRequest, getStaticEntityData(source));
                }
                if (entityData == null)
                {
                    entityData = getEntityDataFieldFromEntity(entityFieldRequest, getGlobalEntityData(source));
                }
                break;
            case StaticData:
                entityData = getEntityDataFieldFromEntity(entityFieldRequest, getStaticEntityData(source));
                break;
            case GlobalData:
                entityData = getEntityDataFieldFromEntity(entityFieldRequest, getGlobalEntityData(source));
                break;
            case ComponentData:
                entityData = getEntityDataFieldFromEntity(entityFieldRequest, getComponentEntityData(source));
                break;
            case Value:
                entityData = getFromObjectValue(source, targetEntityField);
                break;
            case Column:
                entityData = getFromColumnData(source, requestEntityField, targetEntityField);
                break;
            default:
                String description = Dictionary.getInstance().translate("3340d632-42f7-452d-8d4b-cdafa9cffd37", "Nie znany typ źródła danych.", ContextType.Error);
                throw new LibraryException(description);
        }
        return entityData;
    }

    /**
     * Picks the whole data set for a request without looking at entity or field; with no source
     * type it builds a new EntityData merging static data first and component data second.
     */
    @NonNull
    private static EntityData getComponentDataBySourceType(ComponentObjectMediator source, IDataRequest dataRequest) throws LibraryException
    {
        EntityData entityData;
        SourceType sourceType = getSourceType(dataRequest);
        switch (sourceType)
        {
            case None:
                EntityData mergedEntityData = new EntityData();
                EntityData staticEntityData = getStaticEntityData(source);
                mergedEntityData.merge(staticEntityData);
                EntityData componentData = getComponentEntityData(source);
                mergedEntityData.merge(componentData);
                entityData = mergedEntityData;
                break;
            case StaticData:
                entityData = getStaticEntityData(source);
                break;
            case GlobalData:
                entityData = getGlobalEntityData(source);
                break;
            case ComponentData:
                entityData = getComponentEntityData(source);
                break;
            default:
                String description = Dictionary.getInstance().translate("a284fd9e-7c4b-4d60-b3ba-01b02564140f", "Nie znany typ źródła danych.", ContextType.Error);
                throw new LibraryException(description);
        }
        return entityData;
    }

    private static EntityData getComponentEntityData(ComponentObjectMediator source) throws LibraryException
    {
        EntityData entityData;
        EntityData componentAttribute = source.getComponentData();
        entityData = componentAttribute;
        return entityData;
    }

    /**
     * Copies the elements of the requested entity from the source and files them under the
     * request's target entity; a null source, or no elements, gives null.
     */
    private static EntityData getEntity(EntityRequest entityRequest, EntityData sourceComponentData) throws LibraryException
    {
        EntityData entityData = null;
        if (sourceComponentData != null)
        {
            try
            {
                Entity requestEntity = entityRequest.getEntity();
                List<IEntityElement> entityElementList = sourceComponentData.getEntityElementList(requestEntity);
                if (entityElementList != null && entityElementList.isEmpty() == false)
                {
                    entityData = new EntityData();
                    Entity targetEntity = entityRequest.getTargetEntity();
                    // Example: requesting entity A with target entity B returns A's elements keyed
                    // by B, so later levels and callers look them up under B.
                    entityData.addEntityElementList(targetEntity, entityElementList);
                }
            } catch (ClassCastException ex)
            {
                String description = Dictionary.getInstance().translate("43c025f6-445d-42a2-a362-d03402995852", "Błąd w danych.", ContextType.Error);
                throw new LibraryException(description, "Żądania o dane mogą być zbierane tylko z klasy EntityData.", ex);
            }

        }
        return entityData;
    }

    /**
     * Reads one element from the collection stored under the parent field request's field; the
     * source value must be a Map keyed by element id, and a missing or null entry gives null.
     */
    private static EntityData getEntityCollectionElement(EntityCollectionElementRequest entityCollectionElementRequest, EntityData sourceComponentData, EntityFieldRequest previousEntityFieldRequest) throws LibraryException
    {
        EntityData entityData = null;
        try
        {
            if (sourceComponentData != null)
            {
                EntityField previousEntityField = previousEntityFieldRequest.getEntityField();
                int elementId = entityCollectionElementRequest.getElementId();
                Map<Integer, Object> valueMap;
                try
                {
                    // Unchecked cast; a value that is not a Map raises ClassCastException inside
                    // this try, and the broad catch below wraps it with a message about reading
                    // the previous request's collection.
                    valueMap = (Map<Integer, Object>) sourceComponentData.getValue(previousEntityField);

                    if (valueMap != null && valueMap.isEmpty() == false)
                    {
                        // elementId is boxed to Integer for the lookup, so the map keys must be
                        // Integer; a map with {3: x} and elementId 3 yields x.
                        Object value = valueMap.get(elementId);
                        if (value != null)
                        {
                            entityData = new EntityData();
                            int previousFieldTypeEntityId = previousEntityFieldRequest.getFieldTypeEntityId();
                            // If the parent field's type is an entity, the element is stored as an
                            // entity element of the entity named by the parent's field type
                            // element id; any other element is stored as a plain value under the
                            // parent field.
                            if (previousFieldTypeEntityId == EntityType.Entity.getValue())
                            {
                                Entity resultEntity = new Entity(previousEntityFieldRequest.getFieldTypeEntityElementId());
                                entityData.addEntityElement(resultEntity, (EntityElement) value);
                            } else
                            {
                                entityData.setValue(previousEntityField, value);
                            }
                        }
                    }
                } catch (Exception ex)
                {
                    String description = Dictionary.getInstance().translate("0b93d00c-b660-43a7-bfb3-8baf2f563932", "Błąd w danych.", ContextType.Error);
                    throw new LibraryException(description, "Nie udało się pobrać kolekcji dla poprzedniego żądania.", ex);
                }
            }
        } catch (ClassCastException ex)
        {
            String description = Dictionary.getInstance().translate("eeef93ce-9c12-4914-96fe-7546e10edfb2", "Błąd w danych.", ContextType.Error);
            throw new LibraryException(description, "Żądania o dane mogą być zbierane tylko z klasy EntityData.", ex);
        }
        return entityData;
    }

    /**
     * Reads a single field value from the previous level's result and returns it keyed by both the
     * request and target fields; a null source gives null.
     */
    private static EntityData getEntityData(EntityDataRequest entityDataRequest, EntityData sourceComponentData) throws LibraryException
    {
        EntityData entityData = null;
        if (sourceComponentData != null)
        {
            try
            {
                EntityField requestEntityField = entityDataRequest.getEntityField();
                EntityField targetEntityField = entityDataRequest.getTargetEntityField();
                entityData = getEntityFieldFromEntityData(requestEntityField, targetEntityField, sourceComponentData);
            } catch (ClassCastException ex)
            {
                String description = Dictionary.getInstance().translate("43c025f6-445d-42a2-a362-d03402995852", "Błąd w danych.", ContextType.Error);
                throw new LibraryException(description, "Żądania o dane mogą być zbierane tylko z klasy EntityData.", ex);
            }
        }
        return entityData;
    }

    /**
     * Reads a field from the previous level's result by first deciding which entity in that result
     * holds the field; the request's parent must be set, since it is dereferenced without a null
     * check.
     */
    private static EntityData getEntityDataField(EntityFieldRequest entityFieldRequest, EntityData sourceComponentData) throws LibraryException
    {
        try
        {
            EntityData entityData = null;
            if (sourceComponentData != null)
            {
                IDataRequest parentDataRequest = entityFieldRequest.getParentDataRequest();
                DataRequestType parentDataRequestType = parentDataRequest.getDataRequestType();
                // A collection element request sits between this field request and the request
                // that named the entity, so one level is skipped to reach it.
                if (parentDataRequestType.equals(DataRequestType.EntityCollectionElement))
                {
                    parentDataRequest = parentDataRequest.getParentDataRequest();
                    parentDataRequestType = parentDataRequest.getDataRequestType();
                }
                Entity sourceEntity = null;
                // An EntityField parent names the entity through its field type element id; an
                // Entity parent through its target entity, matching where getEntity filed the
                // elements; for any other parent type sourceEntity stays null.
                if (parentDataRequestType.equals(DataRequestType.EntityField))
                {
                    EntityFieldRequest parentRequest = (EntityFieldRequest) parentDataRequest;
                    int entityId = parentRequest.getFieldTypeEntityElementId();
                    sourceEntity = new Entity(entityId);
                } else if (parentDataRequestType.equals(DataRequestType.Entity))
                {
                    EntityRequest parentRequest = (EntityRequest) parentDataRequest;
                    sourceEntity = parentRequest.getTargetEntity();
                }
                entityData = getEntityDataFieldFromSourceEntity(sourceEntity, entityFieldRequest, sourceComponentData);
            }
            return entityData;
        } catch (ClassCastException ex)
        {
            String description = Dictionary.getInstance().translate("43c025f6-445d-42a2-a362-d03402995852", "Błąd w danych.", ContextType.Error);
            throw new LibraryException(description, "Żądania o dane mogą być zbierane tylko z klasy EntityData.", ex);
        }
    }

    /**
     * Reads a field from a data set for a top-level request: first as a stored value, and failing
     * that by calling the field's getter on the entity's elements.
     */
    private static EntityData getEntityDataFieldFromEntity(EntityFieldRequest entityFieldRequest, EntityData sourceComponentData) throws LibraryException
    {
        EntityData entityData = null;
        try
        {
            if (sourceComponentData != null)
            {
                EntityField requestEntityField = entityFieldRequest.getEntityField();
                EntityField targetEntityField = entityFieldRequest.getTargetEntityField();
                entityData = getEntityFieldFromEntityData(requestEntityField, targetEntityField, sourceComponentData);
                if (entityData == null)
                {
                    // Taken when the data set holds no stored value for the field; the reflective
                    // result may be non-null even without a value when the entity has elements.
                    entityData = getEntityFieldFromEntity(requestEntityField, targetEntityField, sourceComponentData);
                } else
                {
                    // When a stored value was found, the entity's elements are attached as well,
                    // so the result carries both the value and the elements it came from.
                    Entity entity = requestEntityField.getEntity();
                    List<IEntityElement> entityElementList = sourceComponentData.getEntityElementList(entity);
                    if (entityElementList != null)
                    {
                        entityData.addEntityElementList(entity, entityElementList);
                    }
                }
            }
            return entityData;
        } catch (ClassCastException ex)
        {
            String description = Dictionary.getInstance().translate("43c025f6-445d-42a2-a362-d03402995852", "Błąd w danych.", ContextType.Error);
            throw new LibraryException(description, "Żądania o dane mogą być zbierane tylko z klasy EntityData.", ex);
        }
    }

    /**
     * Reads the field only from the first element of the source entity; a missing element gives
     * null, otherwise a new EntityData is returned even if the getter yields null.
     */
    private static EntityData getEntityDataFieldFromSourceEntity(Entity sourceEntity, EntityFieldRequest entityFieldRequest, EntityData sourceEntityData) throws LibraryException
    {
        EntityData entityData = null;
        EntityField requestEntityField = entityFieldRequest.getEntityField();
        int fieldTypeEntityId = entityFieldRequest.getFieldTypeEntityId();
        EntityField targetEntityField = entityFieldRequest.getTargetEntityField();
        IEntityElement entityElement = sourceEntityData.getFirstElement(sourceEntity);
        if (entityElement != null)
        {
            entityData = new EntityData();
            String mapping = requestEntityField.getEntityFieldMapping();
            Object value = getValueFromEntityElement(entityElement, mapping);
            // A field whose type is not an entity, or any collection field, keeps the source
            // element and stores the value under the target field; a single entity-typed field
            // instead returns the referenced element as its own entity.
            if (fieldTypeEntityId != EntityType.Entity.getValue() || entityFieldRequest.isCollection())
            {
                entityData.addEntityElement(sourceEntity, (EntityElement) entityElement);
                if (value != null)
                {
                    entityData.setValue(targetEntityField, value);
                }
            } else
            {
                if (value != null)
                {
                    Entity resultEntity = new Entity(entityFieldRequest.getFieldTypeEntityElementId());
                    // The getter's result must be an EntityElement here; any other non-null value
                    // raises ClassCastException, which collectData wraps.
                    entityData.addEntityElement(resultEntity, (EntityElement) value);
                }
            }
        }
        return entityData;
    }

    /**
     * Reads the field by calling its getter on each element of the field's entity; a null element
     * list gives null, while an existing list always gives a result holding the elements.
     */
    private static EntityData getEntityFieldFromEntity(EntityField requestEntityField, EntityField targetEntityField, EntityData sourceEntityData) throws LibraryException
    {
        EntityData entityData = null;
        Entity entity = requestEntityField.getEntity();
        List<IEntityElement> entityElementList = sourceEntityData.getEntityElementList(entity);
        if (entityElementList != null)
        {
            entityData = new EntityData();
            IEntityElement element;
            Object value = null;
            Iterator<IEntityElement> entityDataIterator = entityElementList.iterator();
            // Scanning stops at the first element whose getter returns non-null, so with elements
            // [e1, e2] where e1 yields null and e2 yields 5, the value is 5.
            while (entityDataIterator.hasNext() && value == null)
            {
                element = entityDataIterator.next();
                value = getValueFromEntityElement(element, requestEntityField.getEntityFieldMapping());
            }
            // The elements are added even when no element produced a value, so a non-null result
            // can lack the field value; in the fallback chains this still ends the search at this
            // data set.
            entityData.addEntityElementList(entity, entityElementList);
            if (value != null)
            {
                entityData.setValue(targetEntityField, value);
            }
        }
        return entityData;
    }

    /**
     * Looks the field up in the data set's value collection; a null value gives null, otherwise
     * the value is stored under the request field and, when the target differs, under the target
     * too.
     */
    private static EntityData getEntityFieldFromEntityData(EntityField requestEntityField, EntityField targetEntityField, EntityData sourceEntityData)
    {
        EntityData entityData = null;
        if (sourceEntityData != null)
        {
            Object value = sourceEntityData.getEntityValueFromDataCollection(requestEntityField);
            if (value != null)
            {
                entityData = new EntityData();
                entityData.setValue(requestEntityField, value);
                // Example: request field A with target B stores the same value under both A and B;
                // with A equal to B only one entry is written.
                if (requestEntityField.equals(targetEntityField) == false)
                {
                    entityData.setValue(targetEntityField, value);
                }
            }
        }
        return entityData;
    }

    /**
     * Stores a value from the mediator's data source row under the target field, or returns null
     * when no value is found.
     */
    private static EntityData getFromColumnData(ComponentObjectMediator source, EntityField requestEntityField, EntityField targetEntityField) throws LibraryException
    {
        EntityData entityData = null;
        Object value = getValueFromColumnData(source, requestEntityField);
        if (value != null)
        {
            entityData = new EntityData();
            entityData.setValue(targetEntityField, value);
        }
        return entityData;
    }

    /**
     * Reads the requested field from the mediator's component data as a raw value, without
     * wrapping it in an EntityData.
     */
    private static Object getFromComponentData(ComponentObjectMediator source, EntityField requestEntityField) throws LibraryException
    {
        EntityData entityData = source.getComponentData();
        Object value = entityData.getValue(requestEntityField);
        return value;
    }

    /**
     * Walks the mediator's data properties, each of which must be an EntityBaseProperty, and uses
     * those bound to the requested field; the first non-null value ends the walk and is stored
     * under the target field.
     */
    private static EntityData getFromComponentObjectMediator(ComponentObjectMediator source, EntityField requestEntityField, EntityField targetEntityField) throws LibraryException
    {
        SourceType sourceType;
        EntityData entityData = null;
        Iterator<IComponentDataProperty> dataPropertiesIterator = source.getDataPropertiesIterator();
        Object value = null;
        while (value == null && dataPropertiesIterator.hasNext())
        {
            IComponentDataProperty dataProperty = dataPropertiesIterator.next();
            EntityBaseProperty entityBaseProperty = (EntityBaseProperty) dataProperty;
            EntityField entityField = entityBaseProperty.getEntityField();

            if (entityField.equals(requestEntityField))
            {
                // The property's own source type decides where the value comes from, not the
                // request's; a property bound to the field with any type other than component
                // data, value or column throws at once.
                sourceType = SourceType.getType(entityBaseProperty.getDataProvidedSourceTypeId());
                switch (sourceType)
                {
                    case ComponentData:
                        value = getFromComponentData(source, requestEntityField);
                        break;
                    case Value:
                        value = getObjectValue(source);
                        break;
                    case Column:
                        value = getValueFromColumnData(source, entityField);
                        break;
                    default:
                        throw new LibraryException(Dictionary.getInstance().translate("610a3519-5c84-42a3-b098-c5927f38f91f", "Nieobsługiwany typ danych do pobrania danych dla encji.", ContextType.Error));
                }
            }
        }
        if (value != null)
        {
            entityData = new EntityData();
            entityData.setValue(targetEntityField, value);
        }
        return entityData;
    }

    /**
     * Stores the mediator's object value under the target field, or returns null when that value
     * is null.
     */
    private static EntityData getFromObjectValue(ComponentObjectMediator source, EntityField targetEntityField) throws LibraryException
    {
        EntityData entityData = null;
        Object objectValue = getObjectValue(source);
        if (objectValue != null)
        {
            entityData = new EntityData();
            entityData.setValue(targetEntityField, objectValue);
        }
        return entityData;
    }

    private static EntityData getGlobalEntityData(ComponentObjectMediator source)
    {
        EntityData entityData = source.getComponentGlobalData();
        return entityData;
    }

    private static Object getObjectValue(ComponentObjectMediator source) throws LibraryException
    {
        Object objectValue = source.getObjectValue();
        return objectValue;
    }

    private static EntityData getSharedEntityData(ComponentObjectMediator source)
    {
        EntityData entityData = source.getComponentSharedData();
        return entityData;
    }

    /**
     * A request without a source type id resolves to None, which triggers the fallback searches;
     * otherwise the id is mapped through SourceType.getType.
     */
    private static SourceType getSourceType(IDataRequest entityRequest)
    {
        SourceType result = SourceType.None;
        Integer dataProvidedSourceTypeId = entityRequest.getDataProvidedSourceTypeId();
        if (dataProvidedSourceTypeId != null)
        {
            result = SourceType.getType(dataProvidedSourceTypeId);
        }
        return result;
    }

    private static EntityData getStaticEntityData(ComponentObjectMediator source)
    {
        EntityData entityData = source.getComponentStaticData();
        return entityData;
    }

    /**
     * Maps the requested field to a data source column and reads it from one row; the mediator
     * must be the NeoN implementation because only that type exposes the row iterator.
     */
    private static Object getValueFromColumnData(ComponentObjectMediator source, EntityField requestEntityField) throws LibraryException
    {
        Object result = null;
        if (source instanceof NeoNComponentObjectMediator == false)
        {
            String description = Dictionary.getInstance().translate("f4aa2ffb-a02a-41cc-a52f-73491e131046", "Mediator musi być typu NeonComponentMediator.", ContextType.Error);
            throw new LibraryException(description);
        }
        NeoNComponentObjectMediator neonMediator = (NeoNComponentObjectMediator) source;
        IComponentDataProperty componentDataProperty;
        EntityDataSourceProperty dataSourceProperty;
        DataRow dataRow;
        String mapping = null;
        Iterator<IComponentDataProperty> dataPropertiesIterator = source.getDataSourcePropertiesIterator();
        Iterator<DataRow> dataRowIterator = neonMediator.getDataSourceIterator();
        // With no row iterator or no property iterator the result stays null, as it does when no
        // property yields a mapping.
        if (dataRowIterator != null && dataPropertiesIterator != null)
        {
            Entity requestEntity = requestEntityField.getEntity();
            String requestMapping = requestEntityField.getEntityFieldMapping();
            // The first data source property that returns a non-null column mapping for the
            // requested entity and field mapping is used; each property must be an
            // EntityDataSourceProperty.
            while (dataPropertiesIterator.hasNext() && mapping == null)
            {
                componentDataProperty = dataPropertiesIterator.next();
                dataSourceProperty = (EntityDataSourceProperty) componentDataProperty;
                mapping = dataSourceProperty.getDataSourceMapping(requestEntity, requestMapping);
            }
            // Only the next row from the row iterator is read; an empty data source gives null.
            if (dataRowIterator.hasNext() && mapping != null)
            {
                dataRow = dataRowIterator.next();
                result = dataRow.getValueAsObject(mapping);
            }
        }
        return result;
    }

    /**
     * Calls a public no-argument getter on the element's runtime class, including inherited ones;
     * a null element gives null.
     */
    private static Object getValueFromEntityElement(IEntityElement entityElement, String mapping) throws LibraryException
    {
        Object result = null;

        if (entityElement != null)
        {
            // The value is read through the element's getter named after the field mapping.
            String methodName = GetterPrefix + mapping;
            Method method;
            Class entityElementClass;
            try
            {
                entityElementClass = entityElement.getClass();
                method = entityElementClass.getMethod(methodName);
                if (method != null)
                {
                    // An exception thrown by the getter itself, like a missing method or denied
                    // access, reaches the catch below and is wrapped with the method name and
                    // element class.
                    result = method.invoke(entityElement);
                }
            } catch (Exception ex)
            {
                String description = Dictionary.getInstance().translate("721a4df5-6463-4da3-bb25-ea328d6e18be", "Błąd w danych.", ContextType.Error);
                throw new LibraryException(description, SpannableTextUtils.joinAsText("Nie można wywołać metody: ", methodName, " z encji: ", entityElement.getClass().getName()), ex);
            }
        }

        return result;
    }

    /**
     * Always throws: it wraps the cause in a LibraryException whose detail text includes the
     * request's toString, so no caller continues after calling it.
     */
    private static void handleRequestException(IDataRequest request, Exception ex) throws LibraryException
    {
        String description = Dictionary.getInstance().translate("13ebc2d6-26ed-4de7-b2b0-935f0e995461", "Błąd w danych.", ContextType.Error);
        String errorMessage = SpannableTextUtils.joinAsText("Błąd podczas przetwarzania żądania o dane ", request.toString());
        throw new LibraryException(description, errorMessage, ex);
    }
}
