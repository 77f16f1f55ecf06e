/*
 * Creates or loads the entity elements that a component's collected data relations call for, and
 * places them in the component's EntityData. processData walks each creation entry, checks its
 * optional condition with canCreateEntity, and then goes through createEntity or loadEntity. Both
 * reach the IEntityProvider set by setEntityProvider, so a provider must be set before processing.
 * Both then copy related values onto the element by reflection through setupEntityElementFields.
 * Some entity ids get extra handling after creation, and the shared flag
 * _notExistsEntityForComponent records whether any element was found.
 */
package zallatia.common.entity;

import android.support.annotation.NonNull;

import zallatia.common.SpannableTextUtils;
import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentEntityCreationInfo;
import zallatia.common.component.DataRequestManager;
import zallatia.common.component.DataRequestType;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IComponentDataProcessor;
import zallatia.common.component.IComponentDataRelationship;
import zallatia.common.component.IDataRequest;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntityDataProcessor implements IComponentDataProcessor {

    /**
     * Entity ids that processData handles specially, compared against Entity.getId() in its switch
     * statements.
     */
    private static final int ENTITY_STACK_ELEMENT = -377;

    private static final int ENTITY_TYPE_LOGICAL_AND = -291;
    private static final int ENTITY_TYPE_LOGICAL_OR = -292;
    private static final int ENTITY_TYPE_ENTITY_FINDER = 796;
    private static final int ENTITY_TYPE_VALUE_FROM_REPOSITORY = -374;

    /**
     * Volatile so that the double-checked lazy initialisation in getInstance publishes a fully
     * built instance to other threads.
     */
    private static volatile EntityDataProcessor _instance;

    private IComponentCustomExtension _componentCustomExtension;

    private IEntityProvider _entityProvider;

    /**
     * Set by processData only when a CollectingDataRelation is passed, and also writable through
     * setNotExistsEntityForCompontnt, so it holds the result of the latest such call.
     */
    private boolean _notExistsEntityForComponent;


    private EntityDataProcessor() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static EntityDataProcessor getInstance() {
        if (_instance == null) {
            synchronized (Dictionary.class) {
                if (_instance == null) {
                    _instance = new EntityDataProcessor();
                }
            }
        }
        return _instance;
    }

    /**
     * Delegates directly to the provider, so it fails if setEntityProvider has not been called.
     */
    public EntityElement getEntity(Entity entity, EntityIdentity identity) throws Exception {
        return _entityProvider.getEntity(entity, identity);
    }

    @Override
    public boolean isNotExistsEntityForComponent() {
        return _notExistsEntityForComponent;
    }

    /**
     * Returns the same EntityData it was given, filled with the created or loaded elements. With a
     * null collectingDataRelation it returns the data unchanged and leaves the not-exists flag as
     * it was.
     */
    @Override
    public EntityData processData(EntityData componentData, CollectingDataRelation collectingDataRelation, Action action, int uniqueContainerId)
            throws Exception {

        // couldCreateEntity is set only in the create branch. It lets the final check throw only
        // when at least one creation passed its condition.
        boolean couldCreateEntity = false;
        boolean existEntity = false;
        boolean wasEntityToCreateOrLoad = false;

        int actionId = action.getActionTypeId();
        if (collectingDataRelation != null) {
            Map<Integer, ComponentEntityCreationInfo> dataCreations = collectingDataRelation.getDataCreation();
            Map<Integer, List<IComponentDataRelationship>> dataRelations = collectingDataRelation.getDataRelation();

            boolean createdEntity = false;
            boolean replaceAction = false;

            Iterator<Map.Entry<Integer, ComponentEntityCreationInfo>> iterator = dataCreations.entrySet().iterator();

            boolean isCreatingLogicalEntity = false;
            // Captured before the loop consumes the iterator. An empty creation map therefore
            // never marks the component as missing its entity.
            wasEntityToCreateOrLoad = iterator.hasNext();

            // Each map key is an entity id, and the same key selects that entity's relationship
            // list from dataRelations. The list can be null, which createEntity tolerates but
            // loadEntity does not.
            while (iterator.hasNext()) {
                Map.Entry<Integer, ComponentEntityCreationInfo> item = iterator.next();
                Entity entity = new Entity(item.getKey());
                ComponentEntityCreationInfo creationInfo = item.getValue();
                boolean create = creationInfo.isCreated();
                List<IComponentDataRelationship> relationshipList = dataRelations.get(item.getKey());

                EntityElement element;
                if (create) {
                    if (canCreateEntity(componentData, creationInfo, collectingDataRelation)) {
                        couldCreateEntity = true;
                        element = this.createEntity(componentData, entity, relationshipList);
                    } else {
                        element = null;
                    }

                    // The switch runs even when the condition failed and element is null, so the
                    // logical flag is still set for ENTITY_TYPE_LOGICAL_AND or OR.
                    switch (entity.getId()) {
                        case ENTITY_TYPE_LOGICAL_AND:
                        case ENTITY_TYPE_LOGICAL_OR:
                            // Once set, this flag stays true for every later entry in the same
                            // call, not just for the logical entity itself.
                            isCreatingLogicalEntity = true;
                            break;
                        case ENTITY_TYPE_ENTITY_FINDER:
                            // For the finder entity, the element the provider returns is swapped
                            // for its associated element. The associated element's own entity is
                            // then used as the key when it is added to componentData, and it gets
                            // the after-creation calls itself.
                            element = element != null ? element.getAssociatedEntity(null) : null;
                            if (element != null) {
                                entity = element.getEntity();
                                element.afterCreation();
                                element.setDataAfterCreation(componentData);
                            }
                            break;
                        case ENTITY_STACK_ELEMENT:
                            if (element != null) {
                                element.setUniqueContainerId(uniqueContainerId);
                            }
                            break;
                    }
                } else {
                    if (canCreateEntity(componentData, creationInfo, collectingDataRelation)) {
                        element = this.loadEntity(componentData, entity, relationshipList);
                    } else {
                        element = null;
                    }
                }

                // Null covers three cases: a failed condition, the provider returning nothing, and
                // a finder with no associated element.
                boolean notExistsEntityForComponent = element == null;
                if (!notExistsEntityForComponent) { //Tylko, kiedy istnieje jakiś element, encja istnieje
                    existEntity = true;
                }

                if (!notExistsEntityForComponent) {
                    // For a logical entity, any data collected so far is discarded before the
                    // element is added, so its element is all the data holds.
                    if (isCreatingLogicalEntity) {
                        componentData.clear();
                    }
                    createdEntity = true;
                    componentData.addEntityElement(entity, element);

                    if (isCreatingLogicalEntity) {
                        EntityField resultField = new EntityField(entity, "Result");
                        // The Result field is read back and stored again as a primitive boolean.
                        // The read value must be a Boolean for the cast to succeed.
                        componentData.setValue(resultField, ((Boolean) componentData.getValue(resultField)).booleanValue());
                    } else {
                        switch (entity.getId()) {
                            case ENTITY_TYPE_VALUE_FROM_REPOSITORY:
                                EntityField resultField = new EntityField(entity, "Result");
                                // For the repository-value entity only its Result value is kept.
                                // It is read before clear() and written back afterwards, so the
                                // element itself is dropped.
                                Object result = componentData.getValue(resultField, componentData);
                                componentData.clear();
                                componentData.setValue(resultField, result);
                                break;
                        }
                    }
                }

                // This is re-evaluated on every entry, so the check after the loop sees only the
                // value from the last entry.
                replaceAction = _componentCustomExtension != null && _componentCustomExtension.isReplaceAction(actionId);

                // When an entity is missing and the extension replaces this action, the extension
                // runs its substitute action on the data instead.
                if (notExistsEntityForComponent && replaceAction) {
                    _componentCustomExtension.replacedDoAction(componentData, actionId);
                }
            }

            // Example: two creation entries that both produce null give true. If either yields an
            // element, the result is false.
            _notExistsEntityForComponent = wasEntityToCreateOrLoad && !existEntity;

            // This throws when at least one creation passed its condition, yet no entry produced
            // an element and the last entry's action was not replaced.
            if (couldCreateEntity && !dataCreations.isEmpty() && !createdEntity && !replaceAction) {
                throw new LibraryException(Dictionary.getInstance().translate("3cebba0f-0602-487d-9b60-187975b83f90", "Nie udało się odnaleźć elementu encji.", ContextType.Error));
            }
        }
        return componentData;
    }

    public void resetCosmicEntityProvider() {
        _entityProvider.resetCosmicEntityProvider();
    }

    @Override
    public void setComponentCustomExtension(IComponentCustomExtension componentCustomExtension) {
        _componentCustomExtension = componentCustomExtension;
    }

    /**
     * A null provider is rejected with a LibraryException, and the current provider is kept.
     */
    public void setEntityProvider(IEntityProvider value)
            throws LibraryException {
        if (value != null) {
            this._entityProvider = value;
        } else {
            throw new LibraryException(Dictionary.getInstance().translate("9e273e7a-8e75-4b85-9063-8dd3b9dede37", "Dostawca encji nie może być nullem.", ContextType.Error));
        }
    }

    @Override
    public void setNotExistsEntityForCompontnt(boolean notExistsEntityForComponent) {
        this._notExistsEntityForComponent = notExistsEntityForComponent;
    }

    /**
     * Returns true unless a condition can actually be evaluated. That needs a non-empty condition
     * value, a request id, a request manager, a matching request, and a last-level request of type
     * EntityData or EntityField. Example: a condition value "1" against a target Integer 1 passes
     * because toString gives "1", while a null target fails.
     */
    private boolean canCreateEntity(@NonNull EntityData entityData,
            @NonNull ComponentEntityCreationInfo entityCreationInfo,
            @NonNull CollectingDataRelation collectingDataRelation) throws LibraryException {
        boolean result = true;

        String conditionValue = entityCreationInfo.getConditionValue();
        Integer conditionComponentDataRequestId = entityCreationInfo.getConditionComponentDataRequestId();

        if (SpannableTextUtils.isTextNotEmpty(conditionValue) && conditionComponentDataRequestId != null) {
            DataRequestManager dataRequestManager = collectingDataRelation.getDataRequestManager();

            if (dataRequestManager != null) {
                IDataRequest conditionComponentDataRequest = dataRequestManager.getRequestByRequestId(conditionComponentDataRequestId);
                if (conditionComponentDataRequest != null) {
                    IDataRequest request = conditionComponentDataRequest.getLastLevelDataRequest();
                    DataRequestType dataRequestType = request.getDataRequestType();

                    // Other request types leave result true, so their conditions never block
                    // creation.
                    switch (dataRequestType) {
                        case EntityData:
                        case EntityField:
                        {
                            Object requestValue = request.getRequestTarget(entityData);
                            result = requestValue != null && requestValue.toString().equals(conditionValue);
                        }
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Fields are set with isLoad false. That lets an "Id" source be copied, and any setter failure
     * propagates to the caller.
     */
    private EntityElement createEntity(EntityData entityData, Entity entity, List<IComponentDataRelationship> relationshipList)
            throws Exception {

        EntityElement element = _entityProvider.createEntity(entity, entityData);
        setupEntityElementFields(entityData, relationshipList, element, false);

        if (element != null) {
            // The purpose id and after-creation hooks are applied only after the related fields
            // are set, so the hooks see the copied values.
            element.setEntityPurposeId(2);
            element.afterCreation();
            element.setDataAfterCreation(entityData);
        }

        return element;
    }

    /**
     * Builds an EntityIdentity from every relationship, then asks the provider for the matching
     * element. relationshipList must be non-null here, because it is iterated without a check.
     */
    private EntityElement loadEntity(EntityData componentEntityData, Entity entity, List<IComponentDataRelationship> relationshipList)
            throws Exception {

        EntityElement element;
        EntityIdentity identifier = new EntityIdentity();
        for (IComponentDataRelationship dataRelationship : relationshipList) {
            if (dataRelationship instanceof EntityDataRelationship) {
                setEntityField(identifier, componentEntityData, dataRelationship);
            }
            else if (dataRelationship instanceof EntityRelationship) {
                setEntity(identifier, componentEntityData, dataRelationship);
            }
            else {
               // Only data relationships and entity relationships can identify an entity to load,
               // so any other relationship type is an error.
               throw new LibraryException(Dictionary.getInstance().translate("f2c1ff6d-08cd-42cc-a1bf-56ffcd017fa6", "Relacja dla ładowania encji nie może być zdefiniowana dla żądania encji.", ContextType.Error));
            }
        }

        // This throws when no relationship contributed a value, for example when every entity
        // relationship's source element was absent. An empty identity cannot select an element.
        if (identifier.size() == 0) {
            throw new LibraryException(Dictionary.getInstance().translate("69a23481-8264-4f32-b442-9e3370b13e32", "Nie odnaleziono elementu identyfikującego encję.", ContextType.Error));
        }

        element = _entityProvider.getEntity(entity, identifier);
        if (element != null) {
            // With isLoad true, an "Id" source is not copied onto the loaded element, and setter
            // failures are only logged.
            setupEntityElementFields(componentEntityData, relationshipList, element, true);
            element.setDataAfterCreation(componentEntityData);
        }

        return element;
    }

    /**
     * Adds the first element of the relationship's source entity to the identity, keyed by the
     * field mapping. Nothing is added when the data holds no such element.
     */
    private void setEntity(EntityIdentity identifier, EntityData componentEntityData, IComponentDataRelationship dataRelationship) {
        EntityField entityField;
        EntityRelationship entityRelationship = (EntityRelationship) dataRelationship;
        int sourceEntityId  = entityRelationship.getSourceEntityId();
        Entity sourceEntity = new Entity(sourceEntityId);

        entityField = entityRelationship.getEntityField();

        IEntityElement entityElement = componentEntityData.getFirstElement(sourceEntity);

        if (entityElement != null) {
            identifier.addValue(entityField.getEntityFieldMapping(), entityElement);
        }
    }

    /**
     * Unlike setEntity, this adds the source value even when it is null.
     */
    private void setEntityField(EntityIdentity identifier, EntityData componentEntityData, IComponentDataRelationship dataRelationship) throws LibraryException {
        EntityDataRelationship entityDataRelationship = (EntityDataRelationship) dataRelationship;

        EntityField sourceEntityField = entityDataRelationship.getSourceEntityField();
        EntityField destEntityField = entityDataRelationship.getEntityField();
        Object value = componentEntityData.getValue(sourceEntityField.getEntity(), sourceEntityField.getEntityFieldMapping());

        identifier.addValue(destEntityField.getEntityFieldMapping(), value);
    }

    /**
     * Passes the first element of the source entity to the target element's setter, found by name
     * and by reflection. If the data holds no such element, nothing is done.
     */
    private void setEntityValueField(EntityRelationship entityRelationship, EntityData entityData, EntityElement element) throws Exception {
        Entity entity = new Entity(entityRelationship.getSourceEntityId());
        IEntityElement itemElement = entityData.getFirstElement(entity);
        if (itemElement != null) {
            EntityField entityField = entityRelationship.getEntityField();
            String mapping = entityField.getEntityFieldMapping();
            String methodName = SpannableTextUtils.joinAsText("set", mapping);

            Class<?> valueClass = itemElement.getClass();
            try {
                // getMethod matches parameter types exactly, so the setter must be public and
                // declared for the element's concrete class. A setter declared for a supertype or
                // interface is not found, and the wrapped LibraryException is thrown.
                Method method = element.getClass().getMethod(methodName, valueClass);
                method.invoke(element, itemElement);
            } catch (Exception e) {
                throw new LibraryException(String.format(Dictionary.getInstance().translate("fef6b2ef-39e9-4134-9186-36b928074496", "Nie udało się wykonać metody %s z encji %s dla wartości typu %s.", ContextType.Error),
                            methodName, element.getClass().getName(), valueClass.getName()));
            }
        }
    }

    private void setSimpleValueField(EntityDataRelationship entityDataRelationship, EntityData entityData, EntityElement element, boolean canSetId) throws Exception {
        EntityField sourceEntityField = entityDataRelationship.getSourceEntityField();
        String sourceMapping = sourceEntityField.getEntityFieldMapping();

        // The "Id" field is skipped unless canSetId is true, which is only when creating. A null
        // source mapping is also skipped.
        if (sourceMapping != null && (canSetId || !sourceMapping.equals("Id"))) {
            Entity sourceEntity = sourceEntityField.getEntity();
            Object value = entityData.getValue(sourceEntity, sourceMapping);

            // A null value is never written, so the setter keeps its current value. Null also
            // could not supply a parameter type for the lookup.
            if (value != null) {
                EntityField entityField = entityDataRelationship.getEntityField();
                String mapping = entityField.getEntityFieldMapping();
                String methodName = SpannableTextUtils.joinAsText("set", mapping);

                // The lookup uses the value's runtime class. An Integer value therefore needs a
                // setter declared for Integer, not for int.
                Class<?> valueClass = value.getClass();
                try {
                    Method method = element.getClass().getMethod(methodName, valueClass);
                    method.invoke(element, value);
                } catch (Exception e) {
                    throw new LibraryException(String.format(Dictionary.getInstance().translate("3485eea4-6e6d-4ada-bb5a-156792999fc9", "Nie udało się wykonać metody %s z encji %s dla wartości %s typu %s.", ContextType.Error),
                            methodName, element.getClass().getName(), value.toString(), valueClass.getName()));
                }
            }
        }
    }

    /**
     * Returns without doing anything when the list or the element is null. It handles each
     * relationship separately, so on load one failed setter does not stop the rest.
     */
    private void setupEntityElementFields(EntityData entityData, List<IComponentDataRelationship> relationshipList, EntityElement element, boolean isLoad)
            throws Exception {
        if (relationshipList != null && element != null) {
            for (IComponentDataRelationship dataRelationship : relationshipList) {
                try {
                    if (dataRelationship instanceof EntityDataRelationship) {
                        setSimpleValueField((EntityDataRelationship) dataRelationship, entityData, element, !isLoad);
                    } else if (dataRelationship instanceof EntityRelationship) {
                        setEntityValueField((EntityRelationship) dataRelationship, entityData, element);
                    }
                } catch (Exception e) {
                    if (!isLoad) {
                        throw e;
                    } else {
                        ExceptionHandler.logExceptionInFileOnly(e);
                    }
                }
            }
        }
    }
}
