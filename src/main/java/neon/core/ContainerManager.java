/*
 * Builds the on-screen container for a container id and wires its components together.
 * getContainer either hands fixed ids to dedicated window classes or loads ContainerData and runs
 * initializeContainer. That method creates every component from design data, links observation
 * relations between them, gives the root global, static and shared data, and initializes only the
 * root. Children are initialized lazily: each initialized component carries a listener that calls
 * onActivateChanged, which initializes not-yet-initialized children when their parent becomes
 * active and passes the activation state down. activateContainer does nothing until getContainer
 * has built a design-driven container.
 */
package neon.core;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.View;

import zallatia.common.ComponentRuleServerCollection;
import zallatia.common.IActivity;
import zallatia.common.IColoringThresholdLoader;
import zallatia.common.IContainerWindow;
import zallatia.common.IControlContainer;
import zallatia.common.OnAddComponentColumnCollection;
import zallatia.common.OnAlgorithmEvaluate;
import zallatia.common.OnComponentValidation;
import zallatia.common.OnPermissionCheck;
import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.Component;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.ComponentExtensionCreator;
import zallatia.common.component.ComponentObjectCreator;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.ComponentObjectMediatorFactory;
import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.Container;
import zallatia.common.component.ICommand;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentDataProperty;
import zallatia.common.component.IComponentExtensionProvider;
import zallatia.common.component.IComponentObjectMediatorProvider;
import zallatia.common.component.IComponentObjectProvider;
import zallatia.common.component.IContainer;
import zallatia.common.component.IContainerOpener;
import zallatia.common.component.ObservationRelation;
import zallatia.common.component.OnActivateChanged;
import zallatia.common.component.RepositoryInfo;
import zallatia.common.component.permission.ComponentPermission;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neon.core.component.ComponentAutoBinding;
import neon.core.component.ComponentInfo;
import neon.core.component.ContainerData;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservationRelationInfo;
import neon.core.staticcontainers.AboutWindow;
import neon.core.staticcontainers.ChangePasswordWindow;
import neon.core.staticcontainers.IWindowFactory;
import neon.core.staticcontainers.PublicationWindow;
import neon.core.staticcontainers.ReplicationWindow;
import neon.core.synchronize.ISynchronizationManager;

public class ContainerManager {
    /**
     * Static and shared by all managers; it must be set through setWindowFactory before
     * getContainer is asked for a Survey, HeaderDiscount or HTMLPreview container, because that
     * path calls it directly.
     */
    private static IWindowFactory _windowFactory;
    /**
     * Built only by initializeContainer; it stays null for the fixed windows, so getIContainer and
     * activateContainer see null then.
     */
    private Container _container;
    /**
     * Design data loaded by the default branch of getContainer; findRootComponentId, getChildren
     * and getComponentInfo all read it, so they only work after that load.
     */
    private ContainerData _containerData;
    /**
     * Used both to choose a fixed window type and to load container design data.
     */
    private int _containerBaseId;
    private int _uniqueContainerId;
    private IActivity _activity;
    private IContainerWindow _containerWindow;
    private ContainerProvider _containerProvider;
    private final IGlobalDataProvider _globalDataProvider;
    private final EntityData _staticComponentData;
    private final ISynchronizationManager _synchronizationManager;
    private OnPermissionCheck _permissionCheck;
    private OnComponentValidation _onComponentValidation;
    /**
     * When non-null, the container was opened from another component; the code casts it to
     * ComponentObjectMediator to reach that component, so any opener passed in must also be a
     * ComponentObjectMediator.
     */
    private final IContainerOpener _opener;
    private OnAddComponentColumnCollection _onAddComponentColumnCollection;
    protected OnAlgorithmEvaluate _onAlgorithmEvaluate;
    protected IColoringThresholdLoader _coloringThresholdLoader;
    // Orders layout entries by position; entries without a position go first.
    private final Comparator<? super LayoutData> _layoutComparator = new Comparator<LayoutData>() {
        @Override
        public int compare(LayoutData arg0, LayoutData arg1) {
            int result;
            // Example: positions null, 2, 1 sort to null, 1, 2; two null positions compare equal,
            // and since Collections.sort is stable they keep their relative order.
            if (arg0.getPosition() == null) {
                result = arg1.getPosition() == null ? 0 : -1;
            } else if (arg1.getPosition() == null) {
                result = 1;
            } else {
                result = arg0.getPosition().compareTo(arg1.getPosition());
            }
            return result;
        }
    };
    private int _containerBaseViewId = -1;
    /**
     * One listener shared by every component that loadControlContainer initializes, so activation
     * changes anywhere in the tree come back to onActivateChanged of this manager.
     */
    private final OnActivateChanged _onActiveChanged = new OnActivateChanged() {
        @Override
        public void activateChanged(IComponent component, boolean isActive) throws Exception {
            ContainerManager.this.onActivateChanged(component, isActive);
        }
    };

    /**
     * Static, so the factory set here serves every ContainerManager in the process.
     */
    public static void setWindowFactory(IWindowFactory windowFactory) {
        _windowFactory = windowFactory;
    }

    public ContainerManager(int containerId, int uniqueContainerId, IActivity activity, IContainerWindow containerWindow, IGlobalDataProvider globalDataProvider, EntityData staticComponentData, IComponentObjectMediatorProvider componentMediatorProvider, IComponentObjectProvider componentObjectProvider, ISynchronizationManager synchronizationManager, IComponentExtensionProvider componentExtensionProvider, OnPermissionCheck permissionCheck, OnComponentValidation onComponentValidation, int containerBaseViewId, IContainerOpener opener, OnAddComponentColumnCollection onAddComponentColumnCollection, OnAlgorithmEvaluate onAlgorithmEvaluate, IColoringThresholdLoader coloringThresholdLoader) {
        this._containerBaseId = containerId;
        this._uniqueContainerId = uniqueContainerId;
        this._activity = activity;
        this._containerWindow = containerWindow;
        this._containerProvider = new ContainerProvider();
        this._globalDataProvider = globalDataProvider;
        this._staticComponentData = staticComponentData;
        this._synchronizationManager = synchronizationManager;
        this._permissionCheck = permissionCheck;
        this._containerBaseViewId = containerBaseViewId;
        this._onComponentValidation = onComponentValidation;
        this._opener = opener;
        this._onAddComponentColumnCollection = onAddComponentColumnCollection;
        this._onAlgorithmEvaluate = onAlgorithmEvaluate;
        this._coloringThresholdLoader = coloringThresholdLoader;
        // These calls replace providers on process-wide singleton factories that
        // createComponentObjectMediator and component creation rely on, so the most recently
        // constructed manager's providers are the ones in effect.
        ComponentObjectMediatorFactory.getInstance().setComponentObjectMediatorProvider(componentMediatorProvider);
        ComponentObjectCreator.getInstance().setComponentObjectProvider(componentObjectProvider);
        ComponentExtensionCreator.getInstance().setComponentExtensionProvider(componentExtensionProvider);
    }

    /**
     * Starts activation from the root component. Setting the title is allowed only when the
     * container has no opener; a root whose mediator is null is still activated. Nothing happens
     * while _container is null, which is the case before getContainer and for the fixed windows.
     */
    public void activateContainer() throws Exception {
        if (this._container != null) {
            IComponent rootComponent = this._container.getContainerComponent();
            ComponentObjectMediator mediator = rootComponent.getComponentObjectMediator();
            if (mediator != null) {
                mediator.setCanSetTitle(this._opener == null);
            }
            rootComponent.parentActive(true);
        }
    }

    public IControlContainer getContainer() throws Exception {
        // The container id decides between a dedicated window and the design-driven container;
        // only the default branch loads ContainerData and sets _container.
        StaticContainer container = StaticContainer.getType(this._containerBaseId);
        IControlContainer result;
        switch (container) {
            case Replication:
                result = getSynchronizeContainer();
                break;
            case Survey:
            case HeaderDiscount:
            case HTMLPreview:
                // Needs setWindowFactory to have been called; the activity is cast to Context, so
                // IActivity must be an Android Context here.
                result = _windowFactory.createWindow((Context) this._activity, this._containerBaseId, this._staticComponentData, this._uniqueContainerId);
                break;
            case About:
                result = getAboutContainer();
                break;
            case Publication:
                result = getPublicationContainer(this._staticComponentData);
                break;
            case Password:
                result = getPasswordChangeContainer(this._activity, this._staticComponentData);
                break;
            default:
                this._containerData = this._containerProvider.getContainer(this._containerBaseId);
                result = initializeContainer();
                break;
        }
        return result;
    }

    /**
     * Returns null unless getContainer took the default branch.
     */
    public IContainer getIContainer() {
        return this._container;
    }

    /**
     * Constant global data from the provider goes onto the root only; initializeContainer calls
     * this before the root is initialized.
     */
    public void setContainerGlobalData(IComponent rootComponent) throws Exception {
        EntityData componentData = this._globalDataProvider.getConstData();
        rootComponent.setGlobalComponentData(componentData);
    }

    /**
     * Handles an activation change reported by a component. Its children are the layout entries
     * whose parent is this component, sorted by position with _layoutComparator. On activation, a
     * child not yet initialized is initialized inside the parent's control object, which must be
     * an IControlContainer; then every child present in the container's component map gets the new
     * state through parentActive. Layout children missing from that map are skipped, deactivation
     * initializes nothing, and afterInitializeChildren runs in every case, even with no children.
     */
    protected void onActivateChanged(IComponent component, boolean isActive) throws Exception {
        Integer componentId = Integer.valueOf(component.getComponentId());
        List<LayoutData> childrenLayoutData = getChildren(componentId.intValue());
        if (!childrenLayoutData.isEmpty()) {
            Collections.sort(childrenLayoutData, this._layoutComparator);
            for (LayoutData layoutData : childrenLayoutData) {
                Integer layoutComponentId = layoutData.getComponentId();
                if (this._container.getComponents().containsKey(layoutComponentId)) {
                    IComponent item = this._container.getComponent(layoutComponentId.intValue());
                    // Initialization comes before parentActive so the child is set up by the time
                    // it learns it is active; a child already initialized is not initialized
                    // again.
                    if (isActive && !item.isInitialized()) {
                        loadControlContainer(layoutData, item, (IControlContainer) component.getComponentObjectMediator().getObject());
                    }
                    item.parentActive(isActive);
                }
            }
        }
        component.afterInitializeChildren();
    }

    /**
     * Only mediators of type NeoNComponentObjectMediator get this step: auto-binding runs when the
     * component names an entity to bind, and default values are then calculated for every such
     * mediator. Other mediator types are left unchanged.
     */
    private void afterComponentInitialize(IComponent childComponent) throws Exception {
        ComponentObjectMediator mediator = childComponent.getComponentObjectMediator();
        if (mediator instanceof NeoNComponentObjectMediator) {
            if (childComponent.getEntityToAutoBind() != null) {
                ComponentAutoBinding.doAutoBinding((NeoNComponentObjectMediator) mediator, childComponent, childComponent.getEntityToAutoBind());
            }
            ((NeoNComponentObjectMediator) mediator).calculateDefaultValue();
        }
    }

    /**
     * Copies the design-time settings of one ComponentInfo into a new Component that belongs to
     * _container, so _container must already exist. The mediator is created first and throws if
     * the factory returns none; initial action ids are wrapped as Action objects.
     */
    private IComponent createComponent(ComponentInfo componentInfo) throws Exception {
        Integer definitionId = componentInfo.getDefinitionId();
        int componentId = componentInfo.getComponentId();
        int objectTypeId = componentInfo.getObjectTypeId();
        int originalId = componentInfo.getOriginalId();
        Map<Integer, ComponentActionCommandInfo> actionsCommands = componentInfo.getActionCommands();
        Map<BigInteger, ICommand> commandDefinition = componentInfo.getCommandDefinition();
        Map<Integer, CollectingDataRelation> actionDataRequest = componentInfo.getActionsDataRequest();
        CollectingDataRelation collectingDataRelation = componentInfo.getCollectingDataRelation();
        ComponentObjectProperties properties = componentInfo.getComponentObjectProperties();
        ComponentObjectMediator componentObjectMediator = createComponentObjectMediator(objectTypeId, properties);
        List<IComponentDataProperty> dataProperties = componentInfo.getDataProperties();
        List<IComponentDataProperty> dataSourceProperties = componentInfo.getDataSourceProperties();
        List<Action> initialActions = getActionList(componentInfo.getInitialActions());
        String refreshConditionEntityMapping = componentInfo.getRefreshConditionEntityMapping();
        Integer refreshConditionEntityFieldValue = componentInfo.getRefreshConditionEntityFieldValue();
        Integer refreshEntityId = componentInfo.getRefreshEntityId();
        Boolean autobinding = componentInfo.isAutobinding();
        Integer connectedEntityId = componentInfo.getConnectedEntityId();
        String connectedEntityElementMapping = componentInfo.getConnectedEntityElementMapping();
        String connectedCollectionEntityFieldMapping = componentInfo.getConnectedCollectionEntityFieldMapping();
        String connectedCollectionMappingEnitytFieldMapping = componentInfo.getConnectedCollectionMappingEnitytFieldMapping();
        String connectedSecondaryEntityFieldMapping = componentInfo.getConnectedSecondaryEntityFieldMapping();
        String defaultValueAlgorithms = componentInfo.getDefaultValueAlgorithms();
        Integer requiredRuleSetId = componentInfo.getRequiredRuleSetId();
        Integer enabledRuleSetId = componentInfo.getEnabledRuleSetId();
        Integer visibleRuleSetId = componentInfo.getVisibleRuleSetId();
        Integer validationAlgorithmId = componentInfo.getValidationAlgorithmId();
        Integer validationRuleSetId = componentInfo.getValidationRuleSetId();
        Integer defaultValueAlgorithmActivateRuleSetId = componentInfo.getDefaultValueAlgorithmActivateRuleSetId();
        Boolean isBusinessConfigurationOn = componentInfo.isBusinessConfigurationOn();
        ComponentRuleServerCollection componentRules = componentInfo.getComponentRules();
        // Starts empty: relations can only be resolved once all components of the container exist,
        // so initializeContainer adds them in a second pass.
        List<ObservationRelation> observationRelations = new ArrayList<>();
        RepositoryInfo repositoryInfo = componentInfo.getRepositoryInfo();
        Map<Integer, List<Pair<Integer, Integer>>> actionPermissions = componentInfo.getActionPermissions();
        List<ComponentPermission> permission = componentInfo.getPermission();
        // The activity is cast to Activity, so IActivity must be an Android Activity here.
        IComponent result = new Component((Activity) this._activity, definitionId, componentId, actionsCommands, actionDataRequest, collectingDataRelation, componentObjectMediator, this._container, dataProperties, dataSourceProperties, initialActions, objectTypeId, originalId, observationRelations, repositoryInfo, commandDefinition, actionPermissions, refreshEntityId, refreshConditionEntityMapping, refreshConditionEntityFieldValue, permission, requiredRuleSetId, enabledRuleSetId, visibleRuleSetId, validationAlgorithmId, validationRuleSetId, defaultValueAlgorithms, defaultValueAlgorithmActivateRuleSetId, isBusinessConfigurationOn);
        result.setOnPermissionCheck(this._permissionCheck);
        result.setObjectProperties(properties);
        result.setProvidedDataProperties(dataProperties);
        result.setProvidedSourceDataProperties(dataSourceProperties);
        result.setAutobinding(autobinding);
        result.setConnectedEntityId(connectedEntityId);
        result.setConnectedEntityElementMapping(connectedEntityElementMapping);
        result.setConnectedCollectionEntityFieldMapping(connectedCollectionEntityFieldMapping);
        result.setConnectedCollectionMappingEnitytFieldMapping(connectedCollectionMappingEnitytFieldMapping);
        result.setConnectedSecondaryEntityFieldMapping(connectedSecondaryEntityFieldMapping);
        result.setComponentRuleServerCollection(componentRules);
        return result;
    }

    /**
     * Asks the process-wide factory for a mediator of the given object type and attaches this
     * manager's validation, algorithm, column-collection and coloring-threshold callbacks. A null
     * result stops container building with a translated LibraryException.
     */
    private ComponentObjectMediator createComponentObjectMediator(int objectTypeId, ComponentObjectProperties properties) throws Exception {
        ComponentObjectMediator componentObjectMediator = ComponentObjectMediatorFactory.getInstance().createObjectMediator(objectTypeId, properties);
        if (componentObjectMediator == null) {
            throw new LibraryException(Dictionary.getInstance().translate("d267829a-f9b7-4075-80f6-366bab653b7f", "Tworzenie mediatora nie powiodło się.", ContextType.Error));
        }
        componentObjectMediator.setOnComponentValidation(this._onComponentValidation);
        componentObjectMediator.setOnAlgorithmEvaluate(this._onAlgorithmEvaluate);
        componentObjectMediator.setOnAddComponentColumnCollection(this._onAddComponentColumnCollection);
        componentObjectMediator.setColoringThresholdLoader(this._coloringThresholdLoader);
        return componentObjectMediator;
    }

    /**
     * Returns the component id of the first layout entry without a parent and stops at that hit; 0
     * means none was found, which initializeContainer treats as an error. Example: entries (id 5,
     * parent 3), (id 3, parent null), (id 7, parent null) give 3.
     */
    private int findRootComponentId() {
        int result = 0;
        Iterator<LayoutData> it = this._containerData.getLayoutIterator();
        while (it.hasNext() && result == 0) {
            LayoutData item = it.next();
            if (item.getParentId() == null) {
                result = item.getComponentId();
            }
        }
        return result;
    }

    /**
     * The fixed windows build their view at once and return it without setting _container.
     */
    private IControlContainer getAboutContainer() {
        AboutWindow window = new AboutWindow((Activity) this._activity);
        IControlContainer result = window.createView();
        return result;
    }

    /**
     * Wraps each id in an Action, keeping the iterator's order; an empty iterator gives an empty
     * list.
     */
    private List<Action> getActionList(Iterator<Integer> list) {
        List<Action> result = new ArrayList<>();
        while (list.hasNext()) {
            Integer item = list.next();
            Action action = new Action(item);
            result.add(action);
        }
        return result;
    }

    /**
     * Collects layout entries whose parent id equals componentId by scanning all layout data;
     * entries with a null parent, such as the root, never match. onActivateChanged re-sorts the
     * result by position.
     */
    private List<LayoutData> getChildren(int componentId) {
        ArrayList<LayoutData> result = new ArrayList<>();
        Iterator<LayoutData> it = this._containerData.getLayoutIterator();
        while (it.hasNext()) {
            LayoutData item = it.next();
            Integer parentId = item.getParentId();
            if (parentId != null && parentId.intValue() == componentId) {
                result.add(item);
            }
        }
        Collections.sort(result, new Comparator<LayoutData>() {
            @Override
            public int compare(LayoutData arg0, LayoutData arg1) {
                return arg1.getParentId().compareTo(arg0.getParentId());
            }
        });
        return result;
    }

    /**
     * Linear search of the design component list for the first entry with this id; returns null
     * when none matches.
     */
    private ComponentInfo getComponentInfo(int componentId) {
        ComponentInfo result = null;
        Iterator<ComponentInfo> it = this._containerData.getDesignDataComponentListIterator();
        while (it.hasNext() && result == null) {
            ComponentInfo item = it.next();
            if (item.getComponentId().intValue() == componentId) {
                result = item;
            }
        }
        return result;
    }

    /**
     * Turns stored relation descriptions into ObservationRelation objects, resolving owner and
     * source ids through _container. Both components must already be in the container; a missing
     * one throws a translated LibraryException. Each relation also receives every observation
     * action type id listed for it.
     */
    private List<ObservationRelation> getObservationRelationList(Iterator<ObservationRelationInfo> list) throws LibraryException {
        List<ObservationRelation> result = new ArrayList<>();
        while (list.hasNext()) {
            ObservationRelationInfo item = list.next();
            IComponent owner = this._container.getComponent(item.getOwnerId());
            IComponent source = this._container.getComponent(item.getSourceId());
            if (owner == null) {
                throw new LibraryException(Dictionary.getInstance().translate("3df3792d-60ed-485d-be30-edc36ff322d6", "Nie udało się pobrać komponentu, którego dotyczy relacja obserwacji.", ContextType.Error));
            }
            if (source == null) {
                throw new LibraryException(Dictionary.getInstance().translate("bb26b825-d89d-4f50-a76e-3dc71305e6af", "Nie udało się pobrać komponentu, do którego odnosi się relacja obserwacji.", ContextType.Error));
            }
            Action action = item.getAction();
            CollectingDataRelation collectingDataRelation = item.getCollectingDataRelation();
            Integer ordinal = item.getOrdinal();
            ObservationRelation observationRelation = new ObservationRelation(item.getComponentObservationId(), owner, source, action, collectingDataRelation, ordinal);
            Iterator<Integer> iterator = item.getObservationActionTypes();
            while (iterator.hasNext()) {
                int actionId = iterator.next().intValue();
                observationRelation.addObservationActionType(actionId);
            }
            result.add(observationRelation);
        }
        return result;
    }

    private IControlContainer getPasswordChangeContainer(IActivity activity, EntityData staticComponentData) {
        ChangePasswordWindow window = new ChangePasswordWindow(activity, staticComponentData);
        IControlContainer result = window.createView();
        return result;
    }

    private IControlContainer getPublicationContainer(EntityData componentData) throws Exception {
        PublicationWindow window = new PublicationWindow(this._activity, this._synchronizationManager, componentData);
        IControlContainer result = window.createView();
        return result;
    }

    private IControlContainer getSynchronizeContainer() throws Exception {
        // Unlike the publication window, the replication window is given no component data.
        ReplicationWindow window = new ReplicationWindow(this._activity, this._synchronizationManager, null);
        IControlContainer result = window.createView();
        return result;
    }

    /**
     * Builds the design-driven container in a fixed order: create the Container, find the root,
     * create all components, link observation relations, then give the root its data and
     * initialize it. Relations are linked in a separate loop because getObservationRelationList
     * looks up owner and source in the container and would throw for components not yet created.
     */
    private IControlContainer initializeContainer() throws Exception {
        if (this._containerData == null) {
            throw new LibraryException(Dictionary.getInstance().translate("7b88b6dc-80b1-4162-b9b7-2f5a69482768", "Dane kontenera nie mogą być nullowe.", ContextType.Error));
        }
        this._container = new Container(this._containerBaseId, this._uniqueContainerId, this._containerWindow, this._containerBaseViewId);
        // The root is the first layout entry without a parent; without one the container cannot be
        // built.
        int rootComponentId = findRootComponentId();
        if (rootComponentId == 0) {
            throw new LibraryException(Dictionary.getInstance().translate("0bb86cdd-0495-475c-818c-06f9d8c3b1d9", "Nie znaleziono głównego komponentu.", ContextType.Error));
        }
        this._container.setContainerComponentId(rootComponentId);
        Iterator<ComponentInfo> componentInfoIterator = this._containerData.getDesignDataComponentListIterator();
        // Every design component is created and stored before any relation is resolved.
        while (componentInfoIterator.hasNext()) {
            ComponentInfo item = componentInfoIterator.next();
            IComponent component = createComponent(item);
            this._container.putComponent(component);
        }
        Iterator<IComponent> componentIterator = this._container.getComponents().values().iterator();
        while (componentIterator.hasNext()) {
            IComponent item = componentIterator.next();
            int componentId = item.getComponentId();
            // Each component was created from this same design list, so its ComponentInfo is found
            // by id.
            ComponentInfo componentInfo = getComponentInfo(componentId);
            List<ObservationRelation> observationRelationList = getObservationRelationList(componentInfo.getObservationRelations());
            Iterator<ObservationRelation> observationRelationIterator = observationRelationList.iterator();
            while (observationRelationIterator.hasNext()) {
                ObservationRelation relationItem = observationRelationIterator.next();
                // Each relation is registered on its source component and also added to the
                // relation list of the component whose info listed it.
                relationItem.getSource().register(relationItem);
                List<ObservationRelation> observationRelations = item.getObservationRelations();
                observationRelations.add(relationItem);
            }
        }
        // Only the root is initialized with its layout here; children get theirs in
        // onActivateChanged when their parent becomes active.
        LayoutData layoutData = this._containerData.getLayoutData(rootComponentId);
        if (layoutData == null) {
            throw new LibraryException(Dictionary.getInstance().translate("bd91aacf-6f76-4d3e-897c-3cee1060da20", "Nie znaleziono layoutu dla głównego komponentu.", ContextType.Error));
        }
        IComponent rootComponent = this._container.getContainerComponent();
        // Global, static and shared data are all set on the root before loadControlContainer
        // initializes it.
        setContainerGlobalData(rootComponent);
        setContainerStaticData(rootComponent);
        setContainerSharedData(rootComponent);
        loadControlContainer(layoutData, rootComponent, null);
        ComponentObjectMediator rootComponentObjectMediator = rootComponent.getComponentObjectMediator();
        // The root's object is returned as the IControlContainer and also cast to an Android View,
        // so it must be both.
        IControlContainer controlContainer = (IControlContainer) rootComponentObjectMediator.getObject();
        setControlAsFocusable((View) controlContainer);
        // With an opener, the new root is parented to the opener's component and the opener is
        // told which container it opened.
        if (this._opener != null) {
            IContainerOpener containerOpener = this._opener;
            ComponentObjectMediator openerComponentObjectMediator = (ComponentObjectMediator) this._opener;
            rootComponentObjectMediator.setParentComponent(openerComponentObjectMediator.getComponent());
            containerOpener.setOpenedContainer(rootComponent.getContainer());
        }
        return controlContainer;
    }

    /**
     * The shared activation listener is set before initialize runs, so this component's activation
     * changes reach onActivateChanged and its own children can be loaded lazily; the NeoN-specific
     * step follows right after.
     */
    private void loadControlContainer(LayoutData layoutData, IComponent childComponent, IControlContainer controlContainer) throws Exception {
        childComponent.setOnActivateChanged(this._onActiveChanged);
        childComponent.initialize(controlContainer, layoutData);
        afterComponentInitialize(childComponent);
    }

    /**
     * Shared data passes from the opener's component to the new root; a container without an
     * opener gets none here.
     */
    private void setContainerSharedData(IComponent rootComponent) throws Exception {
        if (this._opener != null) {
            ComponentObjectMediator openerComponentObjectMediator = (ComponentObjectMediator) this._opener;
            IComponent component = openerComponentObjectMediator.getComponent();
            EntityData sharedComponentData = component.getSharedComponentData();
            rootComponent.setSharedComponentData(sharedComponentData);
        }
    }

    private void setContainerStaticData(IComponent rootComponent) throws Exception {
        rootComponent.setStaticComponentData(this._staticComponentData);
    }

    /**
     * Makes the root view focusable both by keys and in touch mode.
     */
    private void setControlAsFocusable(View controlContainer) {
        controlContainer.setFocusable(true);
        controlContainer.setFocusableInTouchMode(true);
    }
}
