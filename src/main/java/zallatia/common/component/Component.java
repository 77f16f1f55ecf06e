/*
 * Hosts one configured screen element and drives it through actions and commands. initialize
 * checks permissions and visibility, builds the element through ComponentObjectCreator, hands it
 * to ComponentObjectMediator, creates the optional custom extension and then runs the initial
 * actions. An action reaching executeAction runs at once only while the component is active.
 * Otherwise it is queued in _waitingActions and replayed in comparator order by setIsActive(true).
 * Running an action fetches data from the container, processes it and passes it to doAction.
 * onActionsDone turns finished action types into commands, may wait for geolocation, runs them
 * through CommandManager, and then calls update on each registered observer of those action types.
 */
package zallatia.common.component;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.BenchmarkManager;
import zallatia.common.ComponentRuleServerCollection;
import zallatia.common.Date;
import zallatia.common.GpsJobComplete;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnPermissionCheck;
import zallatia.common.SpannableTextUtils;
import zallatia.common.component.permission.ComponentPermission;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.entity.EntityFieldRequest;
import zallatia.common.entity.EntityRequest;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps all state for one component instance. Nearly every mutable list or map here is read or
 * written by several of the action, command and observer paths below, so changing one path can
 * affect the others.
 */
public class Component implements IComponent {

    /**
     * Action type id that findBindContextAction looks for in the waiting list.
     * executeSetContextAction gives a relation with this id priority over BindActionId.
     */
    private static final int BindContextId = 95;
    /**
     * Action type id that findBindEntityAction looks for. It is used only when no waiting relation
     * carries BindContextId.
     */
    private static final int BindActionId = 88;
    /**
     * Error text that runGeolocalizationIfNeed logs when an entity element throws during GPS
     * processing. It is resolved once, when the class loads.
     */
    private static final String GpsSupportProcessingError;

    static {
        GpsSupportProcessingError = Dictionary.getInstance().translate("69bbfebe-362b-493e-8b0b-0ef3e219e7ac",
                "Nie powiodło się przetwarzanie zleceń geolokalizacji",
                ContextType.Error);
    }

    /**
     * Random id created per instance and returned by getObjectId. Two components built from the
     * same definition therefore still get different ids.
     */
    private final UUID _guid;
    private final Activity _activity;
    /**
     * Keyed by action id. getActionPermissions returns the stored list itself, or null when the
     * action id has no entry.
     */
    private final Map<Integer, List<Pair<Integer, Integer>>> _actionPermissions;
    /**
     * Action type ids from the most recent onActionsDone. onObservableActionsDone matches
     * observers against this list, so it must be filled before commands report back.
     */
    private final List<Integer> _actionTypeIdList;
    /**
     * Maps an action type to its command info. Whether a key exists decides isCommandForAction and
     * whether executeCommands runs anything for that type.
     */
    private final Map<Integer, ComponentActionCommandInfo> _actionsCommands;
    /**
     * Fallback data relation per action type. getCollectingDataRelation uses it when a relation
     * carries no collecting data relation of its own.
     */
    private final Map<Integer, CollectingDataRelation> _actionsDataRequest;
    /**
     * Command id to command lookup. executeCommands throws if an action's command info refers to
     * an id missing here, so a command must be added with addCommand before its action finishes.
     */
    private final Map<BigInteger, ICommand> _commandDefinition;
    private final List<IComponentDataProperty> _dataProperties;
    private final List<IComponentDataProperty> _dataSourceProperties;
    private final List<Action> _initialActions;
    /**
     * Observers to notify after the current commands. The copy-on-write list lets notifyObservers
     * iterate over a snapshot while an observer's update runs. Anything added during that pass is
     * not visited and is then dropped by the clear that follows.
     */
    private final List<ObservationRelation> _notifyObservationRelationList;
    /**
     * Relations this component executes. executeAction(int) picks the first one whose action type
     * matches.
     */
    private final List<ObservationRelation> _observationRelations;
    /**
     * Observers added through register. onObservableActionsDone scans all of them after each
     * command run.
     */
    private final List<ObservationRelation> _observerList;
    /**
     * Completion callback handed to CommandManager. Only a true result leads to observer
     * notification, so a run that reports false notifies nobody.
     */
    private final OnExecuteCommands _onExecuteCommands;
    /**
     * Relations received while the component was inactive. They are replayed, sorted by
     * ObservationRelationComparator, when setIsActive(true) is called, and the list is then
     * cleared.
     */
    private final List<ObservationRelation> _waitingActions;
    private final RepositoryInfo _repositoryInfo;
    private CollectingDataRelation _collectingDataRelation;
    private ComponentObjectMediator _componentObjectMediator;
    private IContainer _container;
    private ComponentRuleServerCollection _componentRuleServerCollection;
    private int _objectTypeId;
    private int _originalId;
    /**
     * This field and the four after it hold the arguments of the latest doExecuteCommands call,
     * for _gpsJobComplete.complete to reuse. A later command run overwrites them, so a GPS
     * completion always replays the most recent set.
     */
    private Action _action;
    private GpsJobComplete _gpsJobComplete;
    private List<ICommand> _commandList;
    private Map<BigInteger, List<EntityFieldCommandCondition>> _commandsConditions;
    private EntityData _componentData;
    /**
     * Set only after the permission check passes. A component that was denied permission stays
     * uninitialized, and a later initialize call tries again.
     */
    private boolean _isInitialized;
    /**
     * True only while update is executing a relation. A finally block resets it, even when the
     * action throws.
     */
    private boolean _isUpdating;
    private Integer _refreshEntityId;
    private String _refreshConditionEntityMapping;
    private Integer _refreshConditionEntityFieldValue;
    private Integer _containerComponentId;
    private int _componentId;
    private IComponentCustomExtension _componentCustomExtension;
    private EntityData _globalComponentData;
    private EntityData _sharedComponentData;
    private EntityData _staticComponentData;
    private OnComponentExtensionCreated _onExtensionCreated;
    private Integer _definitionId;
    private List<ComponentPermission> _permission;
    private OnPermissionCheck _permissionCheck;
    private EntityData _contextData;
    private IEntityElement _contextEntity;
    private Boolean _isBusinessConfigurationOn;
    private Integer _connectedEntityId;
    private String _connectedEntityElementMapping;
    private String _connectedCollectionEntityFieldMapping;
    private String _connectedCollectionMappingEnitytFieldMapping;
    private String _connectedSecondaryEntityFieldMapping;
    private IEntityElement _entityToAutoBind;
    /**
     * Starts false, so every action reaching executeAction is queued until setIsActive(true). That
     * includes the initial actions.
     */
    private boolean _isActive;
    private List<OnActivateChanged> _onActivateChangedList;
    /**
     * True only for the duration of the first successful pass through initialize.
     */
    private boolean _isInitializing;
    /**
     * Action types for which the waiting list keeps only the newest queued relation. See
     * addObservationRelationToWaitingList.
     */
    private List<Integer> _onlyLastActionTypeIds;
    private boolean _autobinding;
    private final Integer _requiredRuleSetId;
    private final Integer _enabledRuleSetId;
    private final Integer _visibleRuleSetId;
    private final Integer _validationAlgorithmId;
    private final Integer _validationRuleSetId;
    private String _defaultValueAlgorithms;
    private Integer _defaultValueAlgorithmActivateRuleSetId;

    /**
     * Each required argument is checked for null, and the maps and lists are copied into the
     * component's own collections. Changing the caller's maps or lists afterwards does not change
     * this component. The permission list is the one exception: it is stored by reference.
     */
    public Component(@NonNull Activity activity, @Nullable Integer definitionId, int componentId,
                     @NonNull Map<Integer, ComponentActionCommandInfo> actionsCommands, @NonNull Map<Integer, CollectingDataRelation> actionsDataRequest,
                     CollectingDataRelation collectingDataRelation, @NonNull ComponentObjectMediator componentObjectMediator,
                     @NonNull IContainer container, @NonNull List<IComponentDataProperty> dataProperties,
                     @NonNull List<IComponentDataProperty> dataSourceProperties, @NonNull List<Action> initialActions,
                     int objectTypeId, int originalId, @NonNull List<ObservationRelation> observationRelations,
                     RepositoryInfo repositoryInfo, @NonNull Map<BigInteger, ICommand> commandDefinition,
                     @NonNull Map<Integer, List<Pair<Integer, Integer>>> actionPermissions, Integer refreshEntityId,
                     String refreshConditionEntityMapping, Integer refreshConditionEntityFieldValue,
                     @NonNull List<ComponentPermission> permission, Integer requiredRuleSetId,
                     Integer enabledRuleSetId, Integer visibleRuleSetId, Integer validationAlgorithmId, Integer validationRuleSetId,
                     String defaultValueAlgorithms, Integer defaultValueAlgorithmActivateRuleSetId,
                     Boolean isBusinessConfigurationOn) throws LibraryException {
        _actionPermissions = new HashMap<>();
        _actionTypeIdList = new ArrayList<>();
        _actionsCommands = new HashMap<>();
        _actionsDataRequest = new HashMap<>();
        _commandDefinition = new HashMap<>();
        _dataProperties = new ArrayList<>();
        _dataSourceProperties = new ArrayList<>();
        _initialActions = new ArrayList<>();
        // Copy-on-write so that iteration in notifyObservers works on a snapshot.
        _notifyObservationRelationList = new CopyOnWriteArrayList<>();
        _observationRelations = new ArrayList<>();
        _observerList = new ArrayList<>();
        // Passed to CommandManager for every command run started by this component, including runs
        // resumed after geolocation.
        _onExecuteCommands = new OnExecuteCommands() {
            @Override
            public void onExecuteCommands(boolean result) throws Exception {
                if (result) {
                    onObservableActionsDone();
                }
            }
        };
        _waitingActions = new ArrayList<>();
        _componentRuleServerCollection = new ComponentRuleServerCollection();
        // GPS callback given to each entity element. Only complete acts: it runs CommandManager
        // with the fields stored by the latest doExecuteCommands call. continueInBackground and
        // terminate do nothing here.
        _gpsJobComplete = new GpsJobComplete() {
            @Override
            public void complete() throws Exception {
                CommandManager.getInstance().executeCommands(_action, _commandList, _commandsConditions, _componentData,
                        _container, _onExecuteCommands, _containerComponentId, _activity, Component.this);
            }

            @Override
            public void continueInBackground() throws Exception {

            }

            @Override
            public void terminate() throws Exception {

            }
        };
        _onActivateChangedList = new ArrayList<>();
        _onlyLastActionTypeIds = new ArrayList<>();

        _activity = activity;
        _definitionId = definitionId;
        _componentId = componentId;
        // A new random id on every construction, independent of definitionId and componentId.
        _guid = UUID.randomUUID();
        if (actionsCommands == null) {
            throw new LibraryException(Dictionary.getInstance().translate("1c6831a2-ce1a-4c95-9156-38602b019510",
                    "Mapa komend dla akcji nie może być nullem.",
                    ContextType.Error));
        }
        // The null check above must come first. putAll on a null map would throw a plain
        // NullPointerException instead of the LibraryException with its message.
        _actionsCommands.putAll(actionsCommands);
        if (actionsDataRequest == null) {
            throw new LibraryException(Dictionary.getInstance().translate("aee0b077-792b-45f9-9964-faeb5b9b1f72",
                    "Mapa kolekcji zbierania danych nie może być nullem.",
                    ContextType.Error));
        }
        _actionsDataRequest.putAll(actionsDataRequest);
        _collectingDataRelation = collectingDataRelation;

        if (componentObjectMediator == null) {
            throw new LibraryException(Dictionary.getInstance().translate("458f42a0-501c-4d55-863b-2edc3899d8a9",
                    "Mediator nie może być nullem.",
                    ContextType.Error));
        }
        _componentObjectMediator = componentObjectMediator;
        // The mediator receives the activity and this component before any other call. Later
        // mediator calls such as initialize and doAction can then reach back into the component.
        _componentObjectMediator.setActivity(_activity);
        _componentObjectMediator.setComponent(this);

        if (container == null) {
            throw new LibraryException(Dictionary.getInstance().translate("f09e986b-0fb1-46f5-a87a-da15bd34c07c",
                    "Kontener nie może być nullem.",
                    ContextType.Error));
        }
        _container = container;
        if (dataProperties == null) {
            throw new LibraryException(Dictionary.getInstance().translate("e2b13f46-313a-469c-8b0f-9b0a21484f6a",
                    "Lista właściwości źródła danych nie może być nullem.",
                    ContextType.Error));
        }
        // Copied only after the null check, as for the other required collections.
        _dataProperties.addAll(dataProperties);
        if (dataSourceProperties == null) {
            throw new LibraryException(Dictionary.getInstance().translate("f41ea7b0-c086-44b2-a4e3-b3e84915e327",
                    "Lista właściwości kolumn nie może być nullem.",
                    ContextType.Error));
        }
        _dataSourceProperties.addAll(dataSourceProperties);
        if (initialActions == null) {
            throw new LibraryException(Dictionary.getInstance().translate("b6d5d098-41d4-4f63-b0ab-6bc36f2739f2",
                    "Lista inicjalnych akcji nie może być nullem.",
                    ContextType.Error));
        }
        _initialActions.addAll(initialActions);
        _objectTypeId = objectTypeId;
        _originalId = originalId;
        _repositoryInfo = repositoryInfo;
        if (observationRelations == null) {
            throw new LibraryException(Dictionary.getInstance().translate("33d1401c-480b-41b6-89f1-99555ed41c74",
                    "Lista relacji obserwacji nie może być nullem.",
                    ContextType.Error));
        }
        _observationRelations.addAll(observationRelations);
        if (commandDefinition == null) {
            throw new LibraryException(Dictionary.getInstance().translate("3c8633f0-f32c-42be-8bed-c239cc7f5548",
                    "Mapa definicji komend nie może być nullem.",
                    ContextType.Error));
        }
        _commandDefinition.putAll(commandDefinition);
        _actionPermissions.putAll(actionPermissions);
        _refreshEntityId = refreshEntityId;
        _refreshConditionEntityFieldValue = refreshConditionEntityFieldValue;
        _refreshConditionEntityMapping = refreshConditionEntityMapping;
        if (permission == null) {
            throw new LibraryException(Dictionary.getInstance().translate("410683a1-13ba-40b2-8f5d-f1fa25ae595d",
                    "Lista uprawnień dla komponentu nie może być null.",
                    ContextType.Error));
        }
        // Kept by reference. Later changes to the caller's list change what hasPermissions sees.
        _permission = permission;
        _requiredRuleSetId = requiredRuleSetId;
        _enabledRuleSetId = enabledRuleSetId;
        _visibleRuleSetId = visibleRuleSetId;
        _validationAlgorithmId = validationAlgorithmId;
        _validationRuleSetId = validationRuleSetId;
        _defaultValueAlgorithms = defaultValueAlgorithms;
        _defaultValueAlgorithmActivateRuleSetId = defaultValueAlgorithmActivateRuleSetId;
        _isBusinessConfigurationOn = isBusinessConfigurationOn;
    }

    @Override
    public void addActionCommand(int actionId, ComponentActionCommandInfo commandInfo) {
        _actionsCommands.put(actionId, commandInfo);
    }

    @Override
    public void addCommand(BigInteger componentActionCommandId, ICommand command) {
        _commandDefinition.put(componentActionCommandId, command);
    }

    /**
     * Duplicates are allowed. contains in addObservationRelationToWaitingList gives the same
     * result either way.
     */
    public void addOnlyLastActionTypeId(Integer actionTypeId) {
        _onlyLastActionTypeIds.add(actionTypeId);
    }

    @Override
    public void afterInitializeChildren() throws Exception {
        _componentObjectMediator.afterInitializeChildren();
        if (_componentCustomExtension != null) {
            _componentCustomExtension.afterInitializeChildren();
        }
    }

    /**
     * Gives an ActionBindValue the entity field it should bind. It looks up the data request list
     * registered for the source component of the relation. For each request it descends to the
     * deepest sub-level request, and the first EntityFieldRequest found ends the search. Any other
     * action type, a null relation or a missing DataRequestManager leaves the action unchanged.
     */
    public void appendEntityField(ObservationRelation observationRelation,
                                  CollectingDataRelation collectingDataRelation, Action action) {
        if (!(action instanceof ActionBindValue) || collectingDataRelation == null) {
            return;
        }
        ActionBindValue actionBindValue = (ActionBindValue) action;
        DataRequestManager dataRequestManager = collectingDataRelation.getDataRequestManager();
        if (dataRequestManager == null) {
            return;
        }
        int componentId = observationRelation.getSource().getComponentId();
        Map<Integer, DataRequestList> request = dataRequestManager.getRequest();
        DataRequestList dataRequestList = request.get(componentId);
        boolean isNotFound = true;
        // isNotFound is in the loop condition, so iteration stops at the first matching request
        // and later requests are never inspected.
        for (Iterator<IDataRequest> iterator = dataRequestList.iterator(); isNotFound && iterator.hasNext(); ) {
            IDataRequest dataRequest = iterator.next();
            // For a chain A to B to C, C is the request that gets tested.
            dataRequest = findLastDataRequest(dataRequest);
            if (dataRequest instanceof EntityFieldRequest) {
                EntityFieldRequest entityFieldRequest = (EntityFieldRequest) dataRequest;
                EntityField entityField = entityFieldRequest.getEntityField();
                IDataRequest parentRequest = entityFieldRequest.getParentDataRequest();
                // When the field request hangs under an EntityRequest, the field is rebuilt
                // against that request's entity with the same field mapping. Otherwise the field
                // from the request is used as it is.
                if (parentRequest instanceof EntityRequest) {
                    EntityRequest entityRequest = (EntityRequest) parentRequest;
                    entityField = new EntityField(entityRequest.getEntity(), entityField.getEntityFieldMapping());
                }
                actionBindValue.setEntityField(entityField);
                isNotFound = false;
            }
        }
    }

    @Override
    public EntityData collectDataForAction(int actionTypeId, @NonNull EntityData entityData) throws Exception {
        CollectingDataRelation collectingDataRelation = _actionsDataRequest.get(actionTypeId);
        if (collectingDataRelation != null) {
            Action action = new Action(actionTypeId);
            EntityData actionEntityData = _container.getData(collectingDataRelation, action);
            if (actionEntityData != null) {
                // merge changes the caller's EntityData in place before processing. A null result
                // from the container skips only the merge, not the processing.
                entityData.merge(actionEntityData);
            }

            // Calls the processor directly without setting the custom extension on it, unlike
            // processComponentData.
            entityData = _container.getComponentDataProcessor().processData(entityData, collectingDataRelation, action, _container.getUniqueContainerId());
        }
        return entityData;
    }

    @Override
    public void doAction(Action action, EntityData componentData) throws Exception {
        UUID uuid = UUID.randomUUID();
        BenchmarkManager.getInstance().getBenchmarkCollector()
                .beforeComponentAction(new Date(), this, action.getActionTypeId(), uuid);

        int actionId = action.getActionTypeId();
        if (_componentCustomExtension != null) {
            _componentCustomExtension.beforeAction(componentData, action);
        }
        // The replace check needs an extension. Without one, the mediator always performs the
        // action.
        boolean doCustomAction = _componentCustomExtension != null && _componentCustomExtension.isReplaceAction(actionId);
        if (doCustomAction) {
            _componentCustomExtension.replacedDoAction(componentData, actionId);
        } else {
            _componentObjectMediator.doAction(action, componentData);
        }
        // An extension can replace an action and still get afterAction, because this check depends
        // only on the mediator flag.
        if (_componentCustomExtension != null && !_componentObjectMediator.isInvokingAfterActionExtensionDisabled(actionId)) {
            _componentCustomExtension.afterAction(componentData, actionId);
        }

        BenchmarkManager.getInstance().getBenchmarkCollector()
                .afterComponentAction(uuid, this.getOriginalId(), action.getActionTypeId());
    }

    @Override
    public void executeAction(int actionId) throws Exception {
        ObservationRelation actionRelation = null;
        Iterator<ObservationRelation> iterator = _observationRelations.iterator();
        // The loop stops as soon as actionRelation is set, so later relations with the same action
        // type are ignored.
        while (iterator.hasNext() && actionRelation == null) {
            ObservationRelation item = iterator.next();
            int itemActionId = item.getAction().getActionTypeId();
            if (itemActionId == actionId) {
                actionRelation = item;
            }
        }
        if (actionRelation != null) {
            executeAction(actionRelation);
        }
    }

    @Override
    public List<Pair<Integer, Integer>> getActionPermissions(int actionId) {
        return _actionPermissions.get(actionId);
    }

    @NonNull
    @Override
    public Map<Integer, ComponentActionCommandInfo> getActionsCommands() {
        return _actionsCommands;
    }

    @Override
    public Map<Integer, CollectingDataRelation> getActionsDataRequest() {
        return _actionsDataRequest;
    }

    @Override
    public Activity getActivity() {
        return _activity;
    }

    @Override
    public CollectingDataRelation getCollectingDataRelation() {
        return _collectingDataRelation;
    }

    /**
     * A relation that already has a collecting data relation keeps it. Only a null one is replaced
     * by the per-action fallback, and it stays null when no fallback exists either.
     */
    public CollectingDataRelation getCollectingDataRelation(CollectingDataRelation collectingDataRelation, Action action) {
        if (collectingDataRelation == null && _actionsDataRequest.containsKey(action.getActionTypeId())) {
            collectingDataRelation = _actionsDataRequest.get(action.getActionTypeId());
        }
        return collectingDataRelation;
    }

    @Override
    public ICommand getCommand(BigInteger componentActionCommandId) {
        return _commandDefinition.get(componentActionCommandId);
    }

    @Override
    public EntityData getComponentContextData() {
        return _contextData;
    }

    @Override
    public void setComponentContextData(EntityData contextData) {
        _contextData = contextData;
    }

    @Override
    public IEntityElement getComponentContextEntity() {
        return _contextEntity;
    }

    @Override
    public void setComponentContextEntity(IEntityElement contextEntity) {
        _contextEntity = contextEntity;
    }

    @Override
    public IComponentCustomExtension getComponentCustomExtension() {
        return _componentCustomExtension;
    }

    @Override
    public int getComponentId() {
        return _componentId;
    }

    @Override
    public ComponentObjectMediator getComponentObjectMediator() {
        return _componentObjectMediator;
    }

    @NonNull
    @Override
    public ComponentRuleServerCollection getComponentRuleServerCollection() {
        return _componentRuleServerCollection;
    }

    @Override
    public void setComponentRuleServerCollection(@NonNull ComponentRuleServerCollection componentRuleServerCollection) {
        _componentRuleServerCollection = componentRuleServerCollection;
    }

    @Override
    public String getConnectedCollectionEntityFieldMapping() {
        return _connectedCollectionEntityFieldMapping;
    }

    @Override
    public void setConnectedCollectionEntityFieldMapping(String connectedCollectionEntityFieldMapping) {
        _connectedCollectionEntityFieldMapping = connectedCollectionEntityFieldMapping;
    }

    @Override
    public String getConnectedCollectionMappingEnitytFieldMapping() {
        return _connectedCollectionMappingEnitytFieldMapping;
    }

    @Override
    public void setConnectedCollectionMappingEnitytFieldMapping(String connectedCollectionMappingEnitytFieldMapping) {
        _connectedCollectionMappingEnitytFieldMapping = connectedCollectionMappingEnitytFieldMapping;
    }

    @Override
    public String getConnectedEntityElementMapping() {
        return _connectedEntityElementMapping;
    }

    @Override
    public void setConnectedEntityElementMapping(String connectedEntityElementMapping) {
        _connectedEntityElementMapping = connectedEntityElementMapping;
    }

    @Override
    public Integer getConnectedEntityId() {
        return _connectedEntityId;
    }

    @Override
    public void setConnectedEntityId(Integer connectedEntityId) {
        _connectedEntityId = connectedEntityId;
    }

    @Override
    public String getConnectedSecondaryEntityFieldMapping() {
        return _connectedSecondaryEntityFieldMapping;
    }

    @Override
    public void setConnectedSecondaryEntityFieldMapping(String connectedSecondaryEntityFieldMapping) {
        _connectedSecondaryEntityFieldMapping = connectedSecondaryEntityFieldMapping;
    }

    @Override
    public IContainer getContainer() {
        return _container;
    }

    @Override
    public EntityData getContainerComponentStaticData() throws LibraryException {
        // Delegates to the container. The component keeps no copy of this data.
        return getContainer().getContainerComponentStaticData();
    }

    @Override
    public Context getContext() {
        return _activity;
    }

    @Override
    public final EntityData getData(@NonNull DataRequestList dataRequestList) throws Exception {
        return _componentObjectMediator.getData(dataRequestList);
    }

    @Override
    public List<IComponentDataProperty> getDataProperties() {
        return _dataProperties;
    }

    @Override
    public List<IComponentDataProperty> getDataSourceProperties() {
        return _dataSourceProperties;
    }

    @Override
    public Integer getDefaultValueAlgorithmActivateRuleSetId() {
        return _defaultValueAlgorithmActivateRuleSetId;
    }

    @Override
    public String getDefaultValueAlgorithms() {
        return _defaultValueAlgorithms;
    }

    @Override
    public Integer getDefinitionId() {
        return _definitionId;
    }

    @Override
    public Integer getEnabledRuleSetId() {
        return _enabledRuleSetId;
    }

    @Override
    public IEntityElement getEntityToAutoBind() {
        return _entityToAutoBind;
    }

    @Override
    public void setEntityToAutoBind(IEntityElement entity) {
        _entityToAutoBind = entity;
    }

    @Override
    public EntityData getGlobalComponentData() {
        return _globalComponentData;
    }

    @Override
    public void setGlobalComponentData(EntityData data) throws Exception {
        if (data != null) {
            if (_globalComponentData == null) {
                _globalComponentData = new EntityData();
            }
            _globalComponentData.merge(data);
            _componentObjectMediator.passRefreshGlobalDataAction();
        }
    }

    @Override
    public List<Action> getInitialActions() {
        return _initialActions;
    }

    public Boolean getIsBusinessConfigurationOn() {
        return _isBusinessConfigurationOn;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public int getObjectTypeId() {
        return _objectTypeId;
    }

    @Override
    public List<ObservationRelation> getObservationRelations() {
        return _observationRelations;
    }

    @Override
    public List<ObservationRelation> getObservers() {
        return _observerList;
    }

    @Override
    public int getOriginalId() {
        return _originalId;
    }

    @Override
    public Integer getRefreshConditionEntityFieldValue() {
        return _refreshConditionEntityFieldValue;
    }

    @Override
    public void setRefreshConditionEntityFieldValue(Integer entityFieldValue) {
        _refreshConditionEntityFieldValue = entityFieldValue;
    }

    @Override
    public String getRefreshConditionEntityMapping() {
        return _refreshConditionEntityMapping;
    }

    @Override
    public void setRefreshConditionEntityMapping(String mapping) {
        _refreshConditionEntityMapping = mapping;
    }

    @Override
    public Integer getRefreshEntityId() {
        return _refreshEntityId;
    }

    @Override
    public void setRefreshEntityId(Integer entityId) {
        _refreshEntityId = entityId;
    }

    @Override
    public RepositoryInfo getRepositoryInfo() {
        return _repositoryInfo;
    }

    @Override
    public Integer getRequiredRuleSetId() {
        return _requiredRuleSetId;
    }

    @Override
    public EntityData getSharedComponentData() {
        return _sharedComponentData;
    }

    @Override
    public void setSharedComponentData(EntityData data) throws Exception {
        if (data != null) {
            if (_sharedComponentData == null) {
                _sharedComponentData = new EntityData();
            }
            _sharedComponentData.merge(data);
            _componentObjectMediator.passRefreshSharedDataAction();
        }
    }

    @Override
    public EntityData getStaticComponentData() {
        return _staticComponentData;
    }

    @Override
    public void setStaticComponentData(EntityData data) throws Exception {
        setStaticComponentData(data, true);
    }

    @Override
    public Integer getValidationAlgorithmId() {
        return _validationAlgorithmId;
    }

    @Override
    public Integer getValidationRuleSetId() {
        return _validationRuleSetId;
    }

    @Override
    public Integer getVisibleRuleSetId() {
        return _visibleRuleSetId;
    }

    @Override
    public List<ObservationRelation> getWaitingActions() {
        return _waitingActions;
    }

    /**
     * A null scope means no restriction and yields true. Any other scope needs a registered
     * permission check, and without one the result is false.
     */
    public boolean hasPermissions(Integer permissionScopeId) {
        boolean result = permissionScopeId == null;
        if (!result) {
            result = _permissionCheck != null && _permissionCheck.hasPermission(permissionScopeId);
        }
        return result;
    }

    @Override
    public void initialize(@NonNull IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        if (!_isInitialized) {
            _isInitializing = true;
            boolean hasPermissions = hasPermissions();
            if (hasPermissions) {
                boolean isVisible = isVisible();
                if (isVisible) {
                    if (layoutData == null) {
                        throw new LibraryException(Dictionary.getInstance().translate("9b167d8f-4bd7-4b69-9521-be3d34778374",
                                "Dane layoutu nie mogą być nullem.",
                                ContextType.Error));
                    }

                    // Properties are read from the mediator before the element exists, because
                    // ComponentObjectCreator needs them to build it.
                    ComponentObjectProperties parameters = _componentObjectMediator.getObjectProperties();

                    Object object = ComponentObjectCreator.getInstance().create(_objectTypeId, _activity, parameters);

                    if (object instanceof IControl) {
                        IControl control = (IControl) object;
                        // The control identifier is originalId as text, so originalId 42 becomes
                        // "42".
                        control.setControlIdentifier(String.valueOf(_originalId));
                    }

                    // The element is attached to the mediator before the extension is created, so
                    // the extension is created with a mediator that already holds it.
                    _componentObjectMediator.setObject(object);

                    _componentCustomExtension = ComponentExtensionCreator.getInstance().create(this);
                    if (_onExtensionCreated != null) {
                        // The listener fires even when the creator returns null, and it then
                        // receives null.
                        _onExtensionCreated.extensionCreated(_componentCustomExtension);
                    }

                    _componentObjectMediator.initialize(controlContainer, layoutData);

                    // Initial actions run through executeAction, so while the component is
                    // inactive they are queued rather than run.
                    for (Action item : _initialActions) {
                        CollectingDataRelation collectingDataRelation = getCollectingDataRelation(null, item);
                        // Each initial action is wrapped in a relation with observation id 0, with
                        // this component as both source and owner. Id 0 skips the duplicate check
                        // in addObservationRelationToWaitingList, so every initial action is
                        // queued even if several share a type.
                        ObservationRelation observationRelation = new ObservationRelation(0, this, this, item, collectingDataRelation, null);
                        executeAction(observationRelation);
                    }
                    if (_componentCustomExtension != null) {
                        _componentCustomExtension.afterInitialization();
                    }
                }
            }
            _isInitializing = false;
            _isInitialized = hasPermissions;
        }
    }

    /**
     * Runs a relation now, whatever the active state. It fills the binding field, fetches
     * container data, processes it, lets the extension inspect the result and then performs the
     * action. Any failure is rethrown as a LibraryException that names the observation id, the
     * action type and the component's originalId.
     */
    public void instantExecuteAction(ObservationRelation observationRelation) throws Exception {
        Action action = observationRelation.getAction();
        // The relation's own collecting data relation wins. The per-action map is used only when
        // that relation has none.
        CollectingDataRelation collectingDataRelation = getCollectingDataRelation(observationRelation.getCollectingDataRelation(), action);
        try {
            appendEntityField(observationRelation, collectingDataRelation, action);
            EntityData data = _container.getData(collectingDataRelation, action);
            data = processComponentData(data, action, collectingDataRelation);
            if (_componentCustomExtension != null) {
                _componentCustomExtension.afterProcessComponentData(action, data);
            }
            onDataSet(data, observationRelation.getAction());
        } catch (Exception ex) {
            String description = Dictionary.getInstance().translate("3969c8c4-2420-4acc-b30f-3f47ecebe066",
                    "Błąd w danych.",
                    ContextType.Error);
            // The technical message joins the observation id, action type id and originalId, for
            // example observation 12, action 88 and component 301.
            String errorMessage = SpannableTextUtils.joinAsText("Błąd podczas wykonywania obserwacji ObservationId: ",
                    observationRelation.getObservationId(), " ,dla akcji ActionTypeId: ", action.getActionTypeId(), " ,dla komponentu OriginalId: ", getOriginalId());
            throw new LibraryException(description, errorMessage, ex);
        }
    }

    @Override
    public boolean isActive() {
        return _isActive;
    }

    @Override
    public boolean isAutobinding() {
        return _autobinding;
    }

    @Override
    public void setAutobinding(boolean autobinding) {
        _autobinding = autobinding;
    }

    @Override
    public boolean isCommandForAction(int actionTypeId) {
        boolean result = _actionsCommands.containsKey(actionTypeId);
        return result;
    }

    @Override
    public boolean isInitialized() {
        return _isInitialized;
    }

    @Override
    public boolean isInitializing() {
        return _isInitializing;
    }

    @Override
    public boolean isUpdating() {
        return _isUpdating;
    }

    @Override
    public void notifyObservers() throws Exception {
        Iterator<ObservationRelation> iterator = _notifyObservationRelationList.iterator();
        while (iterator.hasNext()) {
            ObservationRelation item = iterator.next();
            item.getOwner().update(item);
        }
        _notifyObservationRelationList.clear();
    }

    @Override
    public void onActionsDone(@NonNull List<Integer> actionTypeIds) throws Exception {
        UUID uuid = null;
        if (!actionTypeIds.isEmpty()) {
            uuid = UUID.randomUUID();
            BenchmarkManager.getInstance().getBenchmarkCollector()
                    .beforeComponentAction(new Date(), this, actionTypeIds.get(0), uuid);
        }

        if (_componentCustomExtension != null) {
            _componentCustomExtension.beforeOnActionsDone(actionTypeIds);
        }
        // Cleared before executeCommands runs. Notifications queued by an earlier batch that never
        // completed are discarded rather than sent with this batch.
        _notifyObservationRelationList.clear();
        _actionTypeIdList.clear();
        _actionTypeIdList.addAll(actionTypeIds);
        // Observer notification happens inside this call, or later when a command run or
        // geolocation completes through _onExecuteCommands.
        executeCommands(actionTypeIds);

        if (!actionTypeIds.isEmpty() && !actionTypeIds.isEmpty()) {
            BenchmarkManager.getInstance().getBenchmarkCollector()
                    .afterComponentAction(uuid, this.getOriginalId(), actionTypeIds.get(0));
        }
    }

    @Override
    public void onObservableActionsDone() throws Exception {
        Iterator<ObservationRelation> observationRelationIterator = _observerList.iterator();
        while (observationRelationIterator.hasNext()) {
            ObservationRelation item = observationRelationIterator.next();
            Iterator<Integer> actionIterator = item.getObservationActionTypes().iterator();
            while (actionIterator.hasNext()) {
                Integer actionTypeId = actionIterator.next();
                if (_actionTypeIdList.contains(actionTypeId)) {
                    _notifyObservationRelationList.add(item);
                }
            }
        }
        notifyObservers();
    }

    @Override
    public void parentActive(boolean isActive) throws Exception {
        _componentObjectMediator.parentActive(isActive);
    }

    /**
     * Sets this component's extension on the container's shared data processor only for the
     * duration of the call. The finally block clears it even when processing throws, so later
     * processData calls on the same processor do not pick up this extension.
     */
    public EntityData processComponentData(EntityData componentData, Action action, CollectingDataRelation collectingDataRelation) throws Exception {
        _container.getComponentDataProcessor().setComponentCustomExtension(_componentCustomExtension);
        try {
            componentData = _container.getComponentDataProcessor().processData(componentData, collectingDataRelation, action, _container.getUniqueContainerId());
        } finally {
            _container.getComponentDataProcessor().setComponentCustomExtension(null);
        }
        return componentData;
    }

    @Override
    public void register(ObservationRelation observer) throws Exception {
        if (observer == null) {
            throw new LibraryException(Dictionary.getInstance().translate("924d5371-b33d-43b8-bd50-9e84a9a4ee8f",
                    "Element do dodania nie może być nullem.",
                    ContextType.Error));
        }
        _observerList.add(observer);
    }

    @Override
    public void reloadStaticData(@Nullable EntityData data) throws Exception {
        if (data != null) {
            if (_staticComponentData == null) {
                _staticComponentData = new EntityData();
            }
            _staticComponentData.merge(data);
            _staticComponentData.reloadEntities();
            _componentObjectMediator.passRefreshStaticDataAction();
        }
    }

    @Override
    public void removeCommand(BigInteger componentActionCommandId) {
        _commandDefinition.remove(componentActionCommandId);
    }

    @Override
    public void setIsActive(boolean isActive) throws Exception {
        _isActive = isActive;
        executeSetContextAction();
        for (OnActivateChanged onActivateChanged : _onActivateChangedList) {
            onActivateChanged.activateChanged(this, _isActive);
        }
        if (_isActive) {
            executeWaitingActions();
        }
    }

    @Override
    public void setObjectProperties(ComponentObjectProperties componentObjectProperties) throws Exception {
        if (componentObjectProperties == null) {
            throw new LibraryException(Dictionary.getInstance().translate("265882ce-98cb-42b1-b685-b985251f933f",
                    "Właściowści obiektu nie mogą być nullem.",
                    ContextType.Error));
        }
        _componentObjectMediator.setObjectProperties(componentObjectProperties);
    }

    @Override
    public void setOnActivateChanged(OnActivateChanged activateChanged) {
        // Listeners are added, never replaced. Each registered listener is called on every state
        // change, in the order it was added.
        _onActivateChangedList.add(activateChanged);
    }

    @Override
    public void setOnComponentCustomExtensionCreated(OnComponentExtensionCreated listener) {
        // Only one listener is kept. A second call replaces the first.
        _onExtensionCreated = listener;
    }

    @Override
    public void setOnPermissionCheck(OnPermissionCheck permissionCheck) {
        _permissionCheck = permissionCheck;
    }

    @Override
    public void setProvidedDataProperties(List<IComponentDataProperty> componentDataProperties) throws LibraryException {
        if (componentDataProperties == null) {
            throw new LibraryException(Dictionary.getInstance().translate("a2154c15-908f-4703-838c-4a6374f0ee50",
                    "Lista nie może być nullem.",
                    ContextType.Error));
        }
        // Clear then addAll keeps the same list instance, which getDataProperties hands out, and
        // replaces its contents.
        _dataProperties.clear();
        _dataProperties.addAll(componentDataProperties);
    }

    @Override
    public void setProvidedSourceDataProperties(List<IComponentDataProperty> componentDataProperties) throws LibraryException {
        if (componentDataProperties == null) {
            throw new LibraryException(Dictionary.getInstance().translate("a2154c15-908f-4703-838c-4a6374f0ee50",
                    "Lista nie może być nullem.",
                    ContextType.Error));
        }
        // Same in-place replacement as setProvidedDataProperties, applied to the source properties
        // list.
        _dataSourceProperties.clear();
        _dataSourceProperties.addAll(componentDataProperties);
    }

    @Override
    public void setStaticComponentData(@Nullable EntityData data, boolean passRefreshStaticDataAction) throws Exception {
        if (data != null) {
            if (_staticComponentData == null) {
                _staticComponentData = new EntityData();
            }
            _staticComponentData.merge(data);
        }
        if (passRefreshStaticDataAction) {
            _componentObjectMediator.passRefreshStaticDataAction();
        }
    }

    @Override
    public void showMessage(String message) {
        _componentObjectMediator.showMessage(message);
    }

    @Override
    public String toString() {
        return "ComponentId: " + _componentId + " OriginalId: " + _originalId;
    }

    @Override
    public void unregister(ObservationRelation observer) throws Exception {
        if (observer == null) {
            throw new LibraryException(Dictionary.getInstance().translate("924d5371-b33d-43b8-bd50-9e84a9a4ee8f",
                    "Element do dodania nie może być nullem.",
                    ContextType.Error));
        }
        _observerList.remove(observer);
    }

    @Override
    public void update(@NonNull ObservationRelation item) throws Exception {
        if (item == null) {
            throw new LibraryException(Dictionary.getInstance().translate("5a3e9827-5eae-42af-96ed-2e50ceb10123",
                    "Element do uaktualnienia nie może być nullem.",
                    ContextType.Error));
        }
        _isUpdating = true;
        try {
            executeAction(item);
        } finally {
            _isUpdating = false;
        }
    }

    /**
     * Adds this component's global data into the given EntityData in place. When no global data
     * was ever set, the input is left unchanged.
     */
    private void addContainerGlobalData(EntityData componentData) throws LibraryException {
        if (componentData == null) {
            throw new LibraryException(Dictionary.getInstance().translate("45ea6daf-3fb7-47d7-be21-4007eb580b04",
                    "Dane komponentu nie mogą być nullem.",
                    ContextType.Error));
        }
        if (_globalComponentData != null) {
            componentData.merge(_globalComponentData);
        }
    }

    /**
     * Queues a relation while the component is inactive. A relation whose non-zero observation id
     * is already queued is ignored. For action types in _onlyLastActionTypeIds, the first queued
     * relation of that type is removed before the new one is added. Example: with A (id 5, type 3)
     * queued and type 3 marked only-last, adding B (id 7, type 3) leaves [B], and adding C (id 5)
     * afterwards changes nothing.
     */
    private void addObservationRelationToWaitingList(ObservationRelation item) {
        boolean found = false;
        int newObservationId = item.getObservationId();
        // newObservationId != 0 is in the loop condition, so id 0 never matches and such relations
        // are always queued.
        for (Iterator<ObservationRelation> iterator = _waitingActions.iterator(); iterator.hasNext() && !found && newObservationId != 0; ) {
            ObservationRelation observationRelation = iterator.next();
            int observationId = observationRelation.getObservationId();
            if (observationId == newObservationId) {
                found = true;
            }
        }
        if (!found) {
            Integer actionTypeId = item.getAction().getActionTypeId();
            if (_onlyLastActionTypeIds.contains(actionTypeId)) {
                Iterator<ObservationRelation> it = _waitingActions.iterator();
                ObservationRelation observationRelation = null;
                boolean remove = false;
                // Stops at the first queued relation of the same type. Only that one is removed.
                while (!remove && it.hasNext()) {
                    observationRelation = it.next();
                    if (observationRelation.getAction().getActionTypeId() == actionTypeId) {
                        remove = true;
                    }
                }
                if (remove) {
                    _waitingActions.remove(observationRelation);
                }
            }
            _waitingActions.add(item);
        }
    }

    /**
     * Processes the action data and then runs the commands, unless the extension replaces this
     * action and the processor reports no entity for the component. Arguments are stored in fields
     * before the GPS check, so a deferred run can reuse them. When any element starts geolocation,
     * the commands run from _gpsJobComplete.complete instead of here.
     */
    private void doExecuteCommands(EntityData componentData, Action action, List<ICommand> commandList, Integer containerComponentId,
                                   CollectingDataRelation collectingDataRelation, Map<BigInteger, List<EntityFieldCommandCondition>> commandsConditions) throws Exception {
        componentData = processComponentData(componentData, action, collectingDataRelation);
        boolean disabledCommand = false;
        if (_componentCustomExtension != null) {
            boolean isCustomExtensionReplaceAction = _componentCustomExtension.isReplaceAction(action.getActionTypeId());
            if (isCustomExtensionReplaceAction && _container.getComponentDataProcessor().isNotExistsEntityForComponent()) {
                disabledCommand = true;
            }
            // The extension sees the processed data even when the commands end up disabled.
            _componentCustomExtension.afterProcessComponentData(action, componentData);
        }
        if (!disabledCommand) {
            _action = action;
            _commandList = commandList;
            _commandsConditions = commandsConditions;
            _componentData = componentData;
            _containerComponentId = containerComponentId;
            // Every element is asked, so one element starting GPS defers the commands for the
            // whole batch.
            boolean isGpsConditionsOn = runGeolocalizationIfNeed(componentData);
            if (!isGpsConditionsOn) {
                CommandManager.getInstance().executeCommands(action, commandList, commandsConditions, componentData,
                        _container, _onExecuteCommands, containerComponentId, _activity, this);
            }
        }
    }

    /**
     * The only place where _isActive decides between running a relation now and queuing it.
     */
    private void executeAction(ObservationRelation observationRelation) throws Exception {
        if (isActive()) {
            instantExecuteAction(observationRelation);
        } else {
            addObservationRelationToWaitingList(observationRelation);
        }
    }

    /**
     * For each finished action type that has command info, resolves its command ids into commands,
     * fetches and processes its data and starts the commands. When no type in the list has
     * commands, observers are notified at once. Otherwise notification waits for
     * _onExecuteCommands.
     */
    private void executeCommands(List<Integer> actionTypeIds) throws Exception {
        boolean isAnyCommand = false;
        for (Iterator<Integer> actionIterator = actionTypeIds.iterator(); actionIterator.hasNext(); ) {
            Integer actionTypeId = actionIterator.next();
            if (_actionsCommands.containsKey(actionTypeId)) {
                isAnyCommand = true;
                List<ICommand> commandList = new ArrayList<>();
                ComponentActionCommandInfo actionInfo = _actionsCommands.get(actionTypeId);
                Iterator<BigInteger> commandIterator = actionInfo.getCommandList().iterator();
                while (commandIterator.hasNext()) {
                    BigInteger commandId = commandIterator.next();
                    // One missing command definition aborts the whole batch with an exception.
                    // Commands of later action types in the list are then never started.
                    if (!_commandDefinition.containsKey(commandId)) {
                        throw new LibraryException(Dictionary.getInstance().translate("0f70261b-881b-4399-adad-c56d87369bbf",
                                "Nie odnaleziono definicji komendy.",
                                ContextType.Error));
                    }
                    ICommand command = _commandDefinition.get(commandId);
                    commandList.add(command);
                }
                // A new Action with only the type id is used, so data comes from the per-action
                // collecting relation, not from whatever relation triggered the action.
                Action action = new Action(actionTypeId);
                CollectingDataRelation collectingDataRelation = getCollectingDataRelation(null, action);
                EntityData data = _container.getData(collectingDataRelation, action);

                Integer containerComponentId = actionInfo.getContainerComponentId();
                Map<BigInteger, List<EntityFieldCommandCondition>> commandsConditions = actionInfo.getCommandsConditions();

                doExecuteCommands(data, action, commandList, containerComponentId, collectingDataRelation, commandsConditions);
            }
        }
        if (!isAnyCommand) {
            onObservableActionsDone();
        }
    }

    /**
     * A waiting bind-context relation takes priority. Only when there is none does a waiting
     * bind-entity relation run. The bind-entity relation is then removed from the waiting list so
     * it does not run twice. The bind-context relation is left there, so executeWaitingActions
     * runs it again when the component is active.
     */
    private void executeSetContextAction() throws Exception {
        ObservationRelation result = findBindContextAction();
        if (result != null) {
            instantExecuteAction(result);
        } else {
            result = findBindEntityAction();
            if (result != null) {
                instantExecuteAction(result);
                if (_waitingActions.contains(result)) {
                    _waitingActions.remove(result);
                }
            }
        }
    }

    /**
     * Sorting first makes the replay order depend on ObservationRelationComparator, not on arrival
     * order. Each relation goes through executeAction, and the list is cleared only after all of
     * them have run.
     */
    private void executeWaitingActions() throws Exception {
        Collections.sort(_waitingActions, new ObservationRelationComparator());
        Iterator<ObservationRelation> iterator = _waitingActions.iterator();
        while (iterator.hasNext()) {
            ObservationRelation item = iterator.next();
            executeAction(item);
        }
        _waitingActions.clear();
    }

    /**
     * Returns the first waiting relation with action type BindContextId, or null when there is
     * none.
     */
    private ObservationRelation findBindContextAction() {
        ObservationRelation result = null;
        Iterator<ObservationRelation> iterator = _waitingActions.iterator();
        while (iterator.hasNext() && result == null) {
            ObservationRelation item = iterator.next();
            Action action = item.getAction();
            if (action.getActionTypeId() == BindContextId) {
                result = item;
            }
        }
        return result;
    }

    /**
     * Returns the first waiting relation with action type BindActionId, or null when there is
     * none.
     */
    private ObservationRelation findBindEntityAction() {
        ObservationRelation result = null;
        Iterator<ObservationRelation> iterator = _waitingActions.iterator();
        while (iterator.hasNext() && result == null) {
            ObservationRelation item = iterator.next();
            Action action = item.getAction();
            if (action.getActionTypeId() == BindActionId) {
                result = item;
            }
        }
        return result;
    }

    /**
     * Recursively follows getSubLevelDataRequest until a request has no sub-level and returns that
     * one. A request without a sub-level returns itself.
     */
    private IDataRequest findLastDataRequest(IDataRequest dataRequest) {
        IDataRequest lastRequest = dataRequest;
        IDataRequest currentRequest = lastRequest.getSubLevelDataRequest();
        if (currentRequest != null) {
            lastRequest = findLastDataRequest(currentRequest);
        }
        return lastRequest;
    }

    /**
     * An empty permission list means no restriction. Otherwise the registered check must approve
     * the whole list, and with no check registered the component counts as unpermitted.
     */
    private boolean hasPermissions() {
        boolean result = true;
        boolean shouldCheckPermissions = !_permission.isEmpty();
        if (shouldCheckPermissions) {
            result = _permissionCheck != null && _permissionCheck.hasPermission(_permission);
        }
        return result;
    }

    private boolean isVisible() throws Exception {
        // Container context data takes precedence. The context entity is passed only when the data
        // is null.
        Object contextObject = _container.getContextData() != null ? _container.getContextData() : _container.getContextEntity();
        boolean result = _componentObjectMediator.getVisibility(contextObject);
        return result;
    }

    /**
     * Background variant of doExecuteCommands. It shows progress on the activity, processes the
     * data on a worker thread and then, on the UI thread, applies the same extension and disable
     * rules before running the commands. Failures go to ExceptionHandler instead of being thrown
     * to the caller. The activity must implement IActivity for the casts to succeed.
     */
    private void onCommandDataSet(EntityData componentData, final Action action, final List<ICommand> commandList,
                                  final Integer containerComponentId, final CollectingDataRelation collectingDataRelation,
                                  final Map<BigInteger, List<EntityFieldCommandCondition>> commandsConditions) {
        ((IActivity) _activity).showProgress();
        final Component component = this;
        AsyncTask<EntityData, Void, EntityData> processComponentDataTask = new AsyncTask<EntityData, Void, EntityData>() {

            // Written on the worker thread and read in onPostExecute. It carries a processing
            // failure across threads, because doInBackground cannot throw checked exceptions.
            Exception _exception;

            @Override
            protected EntityData doInBackground(EntityData... params) {
                EntityData data = params[0];
                try {
                    data = processComponentData(data, action, collectingDataRelation);
                } catch (Exception e) {
                    _exception = e;
                }
                // On failure the unprocessed input is returned, but onPostExecute ignores it and
                // only reports the exception.
                return data;
            }

            @Override
            protected void onPostExecute(EntityData data) {
                super.onPostExecute(data);
                boolean disabledCommand = false;
                ((IActivity) _activity).dismissProgress();
                if (_exception == null) {
                    try {
                        if (_componentCustomExtension != null) {
                            boolean isReplaceAction = _componentCustomExtension.isReplaceAction(action.getActionTypeId());
                            if (isReplaceAction && _container.getComponentDataProcessor().isNotExistsEntityForComponent()) {
                                disabledCommand = true;
                            }
                            _componentCustomExtension.afterProcessComponentData(action, data);
                        }
                        if (!disabledCommand) {
                            CommandManager.getInstance().executeCommands(action, commandList, commandsConditions,
                                    data, _container, _onExecuteCommands, containerComponentId, _activity, component);
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }
                } else {
                    ExceptionHandler.handleException(_exception);
                }
            }
        };
        processComponentDataTask.execute(componentData);
    }

    private void onDataSet(EntityData componentData, Action action) throws Exception {
        doAction(action, componentData);
    }

    /**
     * Asks every entity element to start GPS support with _gpsJobComplete as its callback, and
     * returns true if at least one did. The loop does not stop at the first true. An element that
     * throws is logged with GpsSupportProcessingError and does not stop the others.
     */
    private boolean runGeolocalizationIfNeed(EntityData componentData) {
        boolean result = false;
        for (IEntityElement entityElement : componentData.getEntityElementEntryIterator()) {
            // Cast to the concrete EntityElement, because processGpsSupport is called on that
            // type.
            EntityElement element = (EntityElement) entityElement;
            try {
                boolean processGpsSupport = element.processGpsSupport(this.getContext(), _gpsJobComplete);
                if(processGpsSupport) {
                    result = true;
                }
            } catch (Exception e) {
                ExceptionHandler.logException(e, GpsSupportProcessingError);
            }
        }
        return result;
    }

}
