/*
 * Builds the full design description of a screen container from many component repositories and
 * caches it per container id and dictionary id, behind a lazily created singleton. The entry point
 * is getContainer. On a cache miss it runs every loader for the container id, then walks the
 * loaded component list once and attaches each component's share of the loaded maps by component
 * id. Collecting-data relations are assembled by collectCollectingDataRelationData from the
 * data-request, static-data and entity-creation maps, and column-bearing components get
 * ComponentColumnProperties built from column layouts and column attributes. On a hit the cached
 * design data is wrapped again and four named containers have their column properties rebuilt;
 * layout data is loaded fresh on every call.
 */
package neon.core;

import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.AxisType;
import zallatia.common.BooleanTools;
import zallatia.common.ChartPresentationForm;
import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.ColumnsData;
import zallatia.common.ComponentRuleServer;
import zallatia.common.IColumnInfo;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.ComponentEntityCreationInfo;
import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.ComponentPresentationType;
import zallatia.common.component.DataRequestManager;
import zallatia.common.component.ICommand;
import zallatia.common.component.IComponentDataProperty;
import zallatia.common.component.IComponentDataRelationship;
import zallatia.common.component.permission.ComponentPermission;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.component.Attribute;
import neon.core.component.ComponentInfo;
import neon.core.component.ComponentsAttributesInfo;
import neon.core.component.ContainerData;
import neon.core.component.ContainerDesignData;
import neon.core.component.ObservationRelationInfo;
import neon.core.component.componentmediator.ComponentColumnProperties;
import neon.core.repository.ContainerRepository;
import neon.core.repository.component.ComponentActionCollectingDataLoadRepository;
import neon.core.repository.component.ComponentActionCollectingDataLoadRepositoryParameter;
import neon.core.repository.component.ComponentActionCommandConditionLoadRepository;
import neon.core.repository.component.ComponentActionCommandConditionLoadRepositoryParameter;
import neon.core.repository.component.ComponentActionCommandLoadRepository;
import neon.core.repository.component.ComponentActionCommandLoadRepositoryParameter;
import neon.core.repository.component.ComponentActionPermissionLoadRepository;
import neon.core.repository.component.ComponentActionPermissionLoadRepositoryParameter;
import neon.core.repository.component.ComponentAttributeLoadRepository;
import neon.core.repository.component.ComponentAttributeLoadRepositoryParameter;
import neon.core.repository.component.ComponentColumnAttributesLoadRepository;
import neon.core.repository.component.ComponentColumnAttributesLoadRepositoryParameter;
import neon.core.repository.component.ComponentColumnDataLoadRepository;
import neon.core.repository.component.ComponentColumnDataLoadRepositoryParameter;
import neon.core.repository.component.ComponentColumnLayoutAssignmentLoadRepository;
import neon.core.repository.component.ComponentColumnLayoutAssignmentLoadRepositoryParameter;
import neon.core.repository.component.ComponentColumnLoadRepository;
import neon.core.repository.component.ComponentColumnLoadRepositoryParameter;
import neon.core.repository.component.ComponentCommandLoadRepository;
import neon.core.repository.component.ComponentCommandLoadRepositoryParameter;
import neon.core.repository.component.ComponentDataProvidedLoadRepository;
import neon.core.repository.component.ComponentDataProvidedLoadRepositoryParameter;
import neon.core.repository.component.ComponentDataRequestLoadRepository;
import neon.core.repository.component.ComponentDataRequestLoadRepositoryParameter;
import neon.core.repository.component.ComponentEntityCreationLoadRepository;
import neon.core.repository.component.ComponentEntityCreationLoadRepositoryParameter;
import neon.core.repository.component.ComponentEntityCreationObtainLoadRepository;
import neon.core.repository.component.ComponentEntityCreationObtainLoadRepositoryParameter;
import neon.core.repository.component.ComponentInitialActionLoadRepository;
import neon.core.repository.component.ComponentInitialActionLoadRepositoryParameter;
import neon.core.repository.component.ComponentLayoutLoadRepository;
import neon.core.repository.component.ComponentLayoutLoadRepositoryParameter;
import neon.core.repository.component.ComponentLoadRepository;
import neon.core.repository.component.ComponentLoadRepositoryParameter;
import neon.core.repository.component.ComponentObservationActionLoadRepository;
import neon.core.repository.component.ComponentObservationActionLoadRepositoryParameter;
import neon.core.repository.component.ComponentObservationLoadRepository;
import neon.core.repository.component.ComponentObservationLoadRepositoryParameter;
import neon.core.repository.component.ComponentPermissionLoadRepository;
import neon.core.repository.component.ComponentPermissionLoadRepositoryParameter;
import neon.core.repository.component.ComponentPermissionScopeLoadRepository;
import neon.core.repository.component.ComponentPermissionScopeLoadRepositoryParameter;
import neon.core.repository.component.ComponentRuleServerRepository;
import neon.core.repository.component.ComponentRuleServerRepositoryParameter;
import neon.core.repository.component.ComponentStaticDataLoadRepository;
import neon.core.repository.component.ComponentStaticDataLoadRepositoryParameter;

/**
 * Holds one repository per kind of component data plus the design-data cache; all of it is created
 * in the private constructor and reached through getInstance.
 */
public class ContainerDataManager {

    /**
     * Compared against the requested id in reloadColumnInfo; no other code in this class reads
     * these four constants.
     */
    private static final int AVAILABILITY_DOCUMENT_POSITION_CONTAINER_ID = 680;
    private static final int BASIC_DOCUMENT_POSITION_CONTAINER_ID = 260;
    private static final int BASIC_DOCUMENT_POSITION_WITH_MULIT_CONTAINER_ID = 656;
    private static final int BASIC_DOCUMENT_POSITION_WITHOUT_MULTI_CONTAINER_ID = 667;
    /**
     * Values of the OverridedColumnType column attribute after Integer.parseInt: 2 turns an
     * eligible column into CheckBox and 1 into Number, while any other number leaves the type as
     * loaded.
     */
    private static final int ColumnTypeAsCheckbox = 2;
    private static final int ColumnTypeAsNumber = 1;

    /**
     * volatile, so a thread that sees a non-null value in getInstance's unsynchronized first check
     * also sees the fully constructed object.
     */
    private static volatile ContainerDataManager _instance;

    /**
     * One loader per kind of component data, each built once in the constructor and reused for
     * every container; the action command, command condition and action permission loaders are
     * instead created on each call in their load methods.
     */
    final ComponentActionCollectingDataLoadRepository _componentActionCollectingDataLoadRepository;
    private final ComponentAttributeLoadRepository _componentAttributeLoadRepository;
    private final ComponentColumnAttributesLoadRepository _componentColumnAttributesLoadRepository;
    private final ComponentColumnDataLoadRepository _componentColumnDataLoadRepository;
    private final ComponentColumnLayoutAssignmentLoadRepository _componentColumnLayoutAssignmentLoadRepository;
    private final ComponentColumnLoadRepository _componentColumnLoadRepository;
    private final ComponentCommandLoadRepository _componentCommandLoadRepository;
    private final ComponentDataProvidedLoadRepository _componentDataProvidedLoadRepository;
    private final ComponentDataRequestLoadRepository _componentDataRequestLoadRepository;
    private final ComponentEntityCreationLoadRepository _componentEntityCreationLoadRepository;
    private final ComponentEntityCreationObtainLoadRepository _componentEntityCreationObtainLoadRepository;
    private final ComponentInitialActionLoadRepository _componentInitialActionLoadRepository;
    private final ComponentLayoutLoadRepository _componentLayoutLoadRepository;
    private final ComponentLoadRepository _componentLoadRepository;
    private final ComponentObservationActionLoadRepository _componentObservationActionLoadRepository;
    private final ComponentObservationLoadRepository _componentObservationLoadRepository;
    private final ComponentPermissionLoadRepository _componentPermissionLoadRepository;
    private final ComponentPermissionScopeLoadRepository _componentPermissionScopeLoadRepository;
    private final ComponentRuleServerRepository _componentRuleServerRepository;
    private final ComponentStaticDataLoadRepository _componentStaticDataLoadRepository;

    /**
     * Maps container id to its cache element, which holds design data per dictionary id. Entries
     * are added only at the end of a successful miss in getContainer and removed only by
     * clearCache. LinkedHashMap keeps insertion order, and no size limit is applied.
     */
    private final Map<Integer, ContainerDataCacheElement> _containerDataCache;
    private final ContainerRepository _containerRepository;

    /**
     * Private, so instances come only from getInstance.
     */
    private ContainerDataManager() {
        _componentActionCollectingDataLoadRepository = new ComponentActionCollectingDataLoadRepository();
        _componentAttributeLoadRepository = new ComponentAttributeLoadRepository();
        _componentColumnAttributesLoadRepository = new ComponentColumnAttributesLoadRepository();
        _componentColumnDataLoadRepository = new ComponentColumnDataLoadRepository();
        _componentColumnLayoutAssignmentLoadRepository = new ComponentColumnLayoutAssignmentLoadRepository();
        _componentColumnLoadRepository = new ComponentColumnLoadRepository();
        _componentCommandLoadRepository = new ComponentCommandLoadRepository();
        _componentDataProvidedLoadRepository = new ComponentDataProvidedLoadRepository();
        _componentDataRequestLoadRepository = new ComponentDataRequestLoadRepository();
        _componentEntityCreationLoadRepository = new ComponentEntityCreationLoadRepository();
        _componentEntityCreationObtainLoadRepository = new ComponentEntityCreationObtainLoadRepository();
        _componentInitialActionLoadRepository = new ComponentInitialActionLoadRepository();
        _componentLayoutLoadRepository = new ComponentLayoutLoadRepository();
        _componentLoadRepository = new ComponentLoadRepository();
        _componentObservationActionLoadRepository = new ComponentObservationActionLoadRepository();
        _componentObservationLoadRepository = new ComponentObservationLoadRepository();
        _componentPermissionLoadRepository = new ComponentPermissionLoadRepository();
        _componentPermissionScopeLoadRepository = new ComponentPermissionScopeLoadRepository();
        _componentRuleServerRepository = new ComponentRuleServerRepository();
        _componentStaticDataLoadRepository = new ComponentStaticDataLoadRepository();
        _containerDataCache = new LinkedHashMap<>();
        _containerRepository = new ContainerRepository(null);

    }

    /**
     * Double-checked locking: the outer check avoids the class lock once the instance exists, and
     * the inner check stops two threads that both saw null from each constructing one.
     */
    public static ContainerDataManager getInstance() {
        if (_instance == null) {
            synchronized (ContainerDataManager.class) {
                if (_instance == null) {
                    _instance = new ContainerDataManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Drops every cached container, so the next getContainer call for any id runs all loaders
     * again; layout data is unaffected because it is never cached.
     */
    public void clearCache() {
        _containerDataCache.clear();
    }

    /**
     * Returns the container's design data together with its layout data. A loader or fill step
     * that throws propagates before the cache put, so a failed call stores nothing and the next
     * call starts over.
     */
    public ContainerData getContainer(int containerId) throws Exception {

        ContainerData result;

        // The cache is split by this id, so the same container under another dictionary is loaded
        // and cached separately.
        final int dictionaryId = ApplicationContext.getInstance().getApplicationInfo().getDictionaryId();

        // Both checks are needed, because a container cached only under another dictionary id does
        // not count as a hit.
        if (_containerDataCache.containsKey(containerId) && _containerDataCache.get(containerId).designDataContainsKey(dictionaryId)) {
            ContainerDataCacheElement cacheElement = _containerDataCache.get(containerId);
            result = new ContainerData(cacheElement.getDesignData(dictionaryId));
            // Acts only for the four document position constants, replacing object properties on
            // the components reached through result.
            reloadColumnInfo(containerId, result);
        } else {

            // Loaded first because its per-component object properties become the base properties
            // of each component in the loop below.
            ComponentsAttributesInfo componentAttributesInfo = loadComponentAttribute(containerId);

            // Starts from empty design data; the component list is put in before any per-component
            // data is attached to it.
            result = new ContainerData(new ContainerDesignData());
            result.putDesignDataComponentList(loadComponentInfo(containerId));
            // When false, the column layout and column data queries are skipped and empty maps are
            // used instead, so every containsKey lookup on them below simply fails.
            boolean hasComponentWithColumns = _containerRepository.hasComponentWithColumns(containerId);
            result.setHasComponentWithColumns(hasComponentWithColumns);

            Map<Integer, List<Integer>> initialAction = loadInitialActions(containerId);
            Map<Integer, ComponentObjectProperties> componentAttributes = componentAttributesInfo.getComponentObjectProperties();

            Map<Integer, Map<Integer, Integer>> viewComponentsColumnsInfo;
            Map<Integer, List<IComponentDataProperty>> componentColumnData;

            if (hasComponentWithColumns) {
                viewComponentsColumnsInfo = loadComponentColumnLayoutAssignment(containerId);
                componentColumnData = loadComponentColumnData(containerId);
            } else {
                componentColumnData = new HashMap<>();
                viewComponentsColumnsInfo = new HashMap<>();
            }

            Map<Integer, List<IComponentDataProperty>> componentDataProvided = loadComponentDataProvided(containerId);
            Map<Integer, EntityData> componentStaticData = loadComponentStaticData(containerId);

            // Data requests, static data and the two entity-creation maps are looked up by
            // collecting-data relation id rather than component id; they travel together into
            // every fill step that builds a CollectingDataRelation.
            Map<Integer, DataRequestManager> componentDataRequest = loadComponentDataRequest(containerId);
            Map<Integer, Map<Integer, Integer>> componentActionCollectingData = loadComponentActionCollectingData(containerId);

            Map<Integer, List<ObservationRelationInfo>> componentObservation = loadComponentObservation(containerId);
            Map<Integer, Map<Integer, Map<Integer, List<Integer>>>> componentObservationAction = loadComponentObservationAction(containerId);
            Map<Integer, Map<BigInteger, ICommand>> componentCommand = loadComponentCommand(containerId);
            // Conditions must be loaded before action commands, because the command loader
            // receives them through its parameter.
            Map<Integer, Map<BigInteger, List<EntityFieldCommandCondition>>> componentActionCommandCondition = loadComponentActionCommandCondition(containerId);
            Map<Integer, Map<Integer, ComponentActionCommandInfo>> componentActionCommand = loadComponentActionCommand(containerId, componentActionCommandCondition);
            Map<Integer, Map<Integer, ComponentEntityCreationInfo>> componentEntityCreation = loadComponentEntityCreation(containerId);
            Map<Integer, Map<Integer, List<IComponentDataRelationship>>> componentEntityCreationObtain = loadComponentEntityCreationObtain(containerId);
            Map<Integer, Map<Integer, List<Pair<Integer, Integer>>>> componentActionPermission = loadComponentActionPermission(containerId);
            Map<Integer, List<ComponentPermission>> componentPermission = loadComponentPermission(containerId);

            // The return value is not used; it receives the permission map just loaded and must
            // run before the loop hands componentPermission lists to components.
            loadComponentPermissionScopes(componentPermission, containerId);

            Map<Integer, List<ComponentRuleServer>> componentRuleServerList = loadComponentRuleServer(containerId);

            // Column definitions and column attributes are loaded lazily, at most once, when the
            // first component that needs columns is met; containers whose components never qualify
            // skip both queries.
            boolean componentsDataWasLoaded = false;
            Map<Integer, ColumnsData> componentsColumnsInfo = null;
            Map<Integer, ColumnAttributes> componentColumnAttributes = null;

            // Single pass over the loaded components; each lookup is by componentId, and a missing
            // key just means the component has none of that data.
            Iterator<ComponentInfo> componentInfoIterator = result.getDesignDataComponentListIterator();
            while (componentInfoIterator.hasNext()) {
                ComponentInfo item = componentInfoIterator.next();

                int componentId = item.getComponentId();

                // Action commands and command definitions come from separate maps; the inner keys
                // are Integer for action commands and BigInteger for command definitions.
                if (componentActionCommand.containsKey(componentId))
                    item.putAllActionCommands(componentActionCommand.get(componentId));

                if (componentCommand.containsKey(componentId))
                    item.putAllCommandDefinition(componentCommand.get(componentId));

                if (componentActionPermission.containsKey(componentId))
                    item.addAllActionPermissions(componentActionPermission.get(componentId));

                if (componentPermission.containsKey(componentId))
                    item.addAllPermission(componentPermission.get(componentId));

                // Builds one CollectingDataRelation per action type of this component; see
                // fillActionDataRequest.
                if (componentActionCollectingData.containsKey(componentId))
                    fillActionDataRequest(item,
                            componentActionCollectingData.get(componentId),
                            componentDataRequest,
                            componentStaticData,
                            componentEntityCreation,
                            componentEntityCreationObtain);

                // A component-level collecting-data relation, separate from the per-action
                // relations built just above.
                if (item.getCollectingDataRelationId() != null) {
                    CollectingDataRelation collectingDataRelation = collectCollectingDataRelationData(item.getCollectingDataRelationId(), componentDataRequest, componentStaticData, componentEntityCreation, componentEntityCreationObtain);
                    if (collectingDataRelation != null)
                        item.setCollectingDataRelation(collectingDataRelation);
                }

                // Starts from the loaded attributes, or from an empty property set, so every
                // component ends up with non-null object properties.
                ComponentObjectProperties componentProperties;
                if (componentAttributes.containsKey(componentId))
                    componentProperties = componentAttributes.get(componentId);
                else
                    componentProperties = new ComponentObjectProperties();

                // Maps the component's object type id to the presentation type used both for the
                // column check and in buildComponentColumnProperties.
                ComponentPresentationType type = ComponentPresentationType.getType(item.getObjectTypeId());
                // Both conditions are needed: a layout assignment alone gives no columns to a
                // presentation type that presentationTypeContainsColumns rejects.
                if (viewComponentsColumnsInfo.containsKey(componentId) && presentationTypeContainsColumns(type)) {
                    if (!componentsDataWasLoaded) {
                        if (hasComponentWithColumns) {
                            componentsColumnsInfo = loadComponentColumn(containerId);
                            componentColumnAttributes = loadComponentColumnAttributes(containerId);
                        } else {
                            componentsColumnsInfo = new HashMap<>();
                            componentColumnAttributes = new HashMap<>();
                        }

                        componentsDataWasLoaded = true;
                    }

                    // Example: view map {1: 10, 2: 11} with column definitions loaded only for 10
                    // yields {1: definition 10}, and view 2 gets no columns.
                    Map<Integer, ColumnsData> columnsData = createColumnsDataCollection(componentsColumnsInfo, viewComponentsColumnsInfo.get(componentId));
                    // Non-null here because buildComponentColumnProperties switches on the same
                    // sixteen types that presentationTypeContainsColumns accepts; if the two lists
                    // ever differ, the addAll below throws NullPointerException.
                    ComponentColumnProperties componentColumnProperties = buildComponentColumnProperties(item, columnsData, componentColumnAttributes);

                    // The component's attribute properties are appended to the column properties,
                    // and the combined object replaces componentProperties.
                    componentColumnProperties.addAll(componentProperties.getList());
                    componentProperties = componentColumnProperties;
                }

                item.setComponentObjectProperties(componentProperties);

                // This map is filled only when the container has column components; its entries
                // join the component's data source properties in one addAll call.
                if (componentColumnData.containsKey(componentId)) {
                    List<IComponentDataProperty> columnDataList = componentColumnData.get(componentId);
                    item.addAllDataSourceProperties(columnDataList);
                }

                // Provided data properties are added one at a time through addDataProperty, unlike
                // the column data above.
                if (componentDataProvided.containsKey(componentId)) {
                    Iterator<IComponentDataProperty> componentDataPropertyIterator = componentDataProvided.get(componentId).iterator();
                    while (componentDataPropertyIterator.hasNext()) {
                        IComponentDataProperty componentDataProperty = componentDataPropertyIterator.next();
                        item.addDataProperty(componentDataProperty);
                    }
                }

                if (initialAction.containsKey(componentId))
                    item.addAllInitialActions(initialAction.get(componentId));

                // Observation relations are attached only when the component has both relations
                // and an observation-action map; relations without that action map are not added
                // to the component at all.
                if (componentObservation.containsKey(componentId) && componentObservationAction.containsKey(componentId))
                    fillObservationRealtion(item,
                            componentObservation.get(componentId),
                            componentObservationAction.get(componentId),
                            componentDataRequest,
                            componentStaticData,
                            componentEntityCreation,
                            componentEntityCreationObtain);

                // A null from get means the component has no rules; fillComponentRuleServer also
                // guards against a null list.
                List<ComponentRuleServer> ruleServer = componentRuleServerList.get(componentId);
                if (ruleServer != null)
                    fillComponentRuleServer(item, ruleServer, componentDataRequest, componentStaticData, componentEntityCreation, componentEntityCreationObtain);
            }

            // A fresh element holds only this dictionary's design data, and put replaces any
            // element already stored for containerId, so design data cached for it under other
            // dictionary ids is not kept.
            ContainerDataCacheElement cacheElement = new ContainerDataCacheElement(containerId);
            cacheElement.putDesignData(dictionaryId, result.getDesignData());
            _containerDataCache.put(containerId, cacheElement);
        }

        // Layout data is loaded on every call, hit or miss, and is never stored in the cache.
        result.putAllLayoutData(loadLayoutData(containerId));
        return result;
    }

    /**
     * Returns ComponentColumnProperties for the sixteen column-bearing types after filling each
     * column's attributes in place, and null for every other type.
     */
    private ComponentColumnProperties buildComponentColumnProperties(ComponentInfo item, Map<Integer, ColumnsData> columnsData, Map<Integer, ColumnAttributes> componentColumnAttributes) {
        ComponentColumnProperties result = null;
        ComponentPresentationType type = ComponentPresentationType.getType(item.getObjectTypeId());

        switch (type) {
            case AttributeList:
            case MultiChoice:
            case MultiRowList:
            case MultiRowSimpleList:
            case DocumentPartySummaryListView:
            case ControlMultiplicator:
            case TableView:
            case AddressCollectionBagListView:
            case PlannerView:
            case PartyRoleOwnerBagListViewForAttendant:
            case PartyRoleOwnerBagListViewForPayer:
            case Chart:
            case TargetBagListView:
            case ContractRoleBagListView:
            case Map:
            case AutoCompleteTextView:
                result = new ComponentColumnProperties(columnsData, false, true);
                // Changes the IColumnInfo objects inside columnsData in place; one ColumnsData
                // from the loaded map can be shared by several views or components, so the same
                // columns may be filled more than once.
                fillComponentColumnData(columnsData.values(), componentColumnAttributes);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Gathers everything keyed by the given relation id from the four maps into a new
     * CollectingDataRelation. A non-null id yields a relation even when no map holds that id,
     * which leaves it empty; a null id yields null.
     */
    private CollectingDataRelation collectCollectingDataRelationData(Integer collectingDataRelationId, Map<Integer, DataRequestManager> componentDataRequest, Map<Integer, EntityData> componentStaticData, Map<Integer, Map<Integer, ComponentEntityCreationInfo>> componentEntityCreation, Map<Integer, Map<Integer, List<IComponentDataRelationship>>> componentEntityCreationObtain) throws LibraryException {
        CollectingDataRelation collectingDataRelation = null;
        if (collectingDataRelationId != null) {
            collectingDataRelation = new CollectingDataRelation();
            if (componentDataRequest.containsKey(collectingDataRelationId)) {
                DataRequestManager dataRequestManager = componentDataRequest.get(collectingDataRelationId);
                collectingDataRelation.setDataRequestManager(dataRequestManager);
            }

            if (componentStaticData.containsKey(collectingDataRelationId)) {
                EntityData staticData = componentStaticData.get(collectingDataRelationId);
                collectingDataRelation.addStaticData(staticData);
            }

            if (componentEntityCreation.containsKey(collectingDataRelationId)) {
                Map<Integer, ComponentEntityCreationInfo> entityCreation = componentEntityCreation.get(collectingDataRelationId);
                collectingDataRelation.putAllDataCreation(entityCreation);
            }

            // The obtain map is nested by entity id, and each relationship is added on its own
            // with that id: {7: [r1, r2]} becomes addDataRelation(7, r1), then addDataRelation(7,
            // r2).
            if (componentEntityCreationObtain.containsKey(collectingDataRelationId)) {
                Map<Integer, List<IComponentDataRelationship>> collection = componentEntityCreationObtain.get(collectingDataRelationId);
                Iterator<Map.Entry<Integer, List<IComponentDataRelationship>>> iterator = collection.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, List<IComponentDataRelationship>> relationship = iterator.next();
                    int entityId = relationship.getKey();

                    List<IComponentDataRelationship> entityDataRelationshipList = relationship.getValue();
                    Iterator<IComponentDataRelationship> entityDataRelationshipIterator = entityDataRelationshipList.iterator();
                    while (entityDataRelationshipIterator.hasNext()) {
                        IComponentDataRelationship item = entityDataRelationshipIterator.next();
                        collectingDataRelation.addDataRelation(entityId, item);
                    }
                }
            }
        }

        return collectingDataRelation;
    }

    /**
     * Resolves a component's view-to-definition map into a view-to-columns map; views whose
     * definition id has no loaded ColumnsData are dropped instead of being mapped to null.
     */
    private Map<Integer, ColumnsData> createColumnsDataCollection(Map<Integer, ColumnsData> componentsColumnsInfo, Map<Integer, Integer> viewLayouts) {
        Map<Integer, ColumnsData> result = new HashMap<>();
        for (Map.Entry<Integer, Integer> item : viewLayouts.entrySet()) {
            Integer containerBaseViewId = item.getKey();
            Integer componentColumnLayoutDefinitionId = item.getValue();
            ColumnsData value = componentsColumnsInfo.get(componentColumnLayoutDefinitionId);
            if (value != null)
                result.put(containerBaseViewId, value);
        }

        return result;
    }

    /**
     * For each action type this component collects data for, builds the CollectingDataRelation
     * from its relation id. An action type already present on the component is skipped, so the
     * first entry wins. The id is unboxed to int here, so the relation built is never null.
     */
    private void fillActionDataRequest(ComponentInfo info, Map<Integer, Integer> actionCollection, Map<Integer, DataRequestManager> componentDataRequest, Map<Integer, EntityData> componentStaticData, Map<Integer, Map<Integer, ComponentEntityCreationInfo>> componentEntityCreation, Map<Integer, Map<Integer, List<IComponentDataRelationship>>> componentEntityCreationObtain) throws LibraryException {
        Iterator<Map.Entry<Integer, Integer>> iterator = actionCollection.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Integer> item = iterator.next();

            int actionTypeId = item.getKey();
            if (!info.actionsDataRequestContainsKey(actionTypeId)) {
                int collectionDataRelationId = item.getValue();
                CollectingDataRelation relation = collectCollectingDataRelationData(collectionDataRelationId,
                        componentDataRequest,
                        componentStaticData,
                        componentEntityCreation,
                        componentEntityCreationObtain);

                info.addActionsDataRequest(actionTypeId, relation);
            }
        }
    }

    /**
     * Applies the loaded ColumnAttributes to each column, matched by column id; columns without an
     * entry keep their loaded settings. Each attribute is optional and is read only when present
     * with a non-null value.
     */
    private void fillColumnsInfoAttributes(Collection<IColumnInfo> collection, Map<Integer, ColumnAttributes> componentColumnAttributes) {
        Iterator<IColumnInfo> iterator = collection.iterator();
        while (iterator.hasNext()) {
            IColumnInfo item = iterator.next();
            int columnId = item.getColumnId();

            if (componentColumnAttributes.containsKey(columnId)) {
                ColumnAttributes columnAttributes = componentColumnAttributes.get(columnId);
                item.setColumnAttributes(columnAttributes);

                // The header is replaced only by a non-empty display text; an empty or missing
                // value keeps the existing header.
                ColumnAttribute attr = columnAttributes.getAttribute(Attribute.ColumnHeaderDisplayText.getValue());

                if (attr != null) {
                    String displayName = attr.getValue();
                    if (displayName != null && !displayName.isEmpty()) {
                        item.setHeader(displayName);
                    }
                }

                // The override applies only to CheckBox, Identifier, Number and TriStateButton
                // columns. For example, an Identifier column with value "2" becomes CheckBox and
                // is flagged overridden, and "1" makes it Number. item.getColumnType() must be
                // non-null here, since switching on a null enum throws NullPointerException.
                ColumnAttribute overridedColumnTypeAttribute = columnAttributes.getAttribute(Attribute.OverridedColumnType.getValue());
                if (overridedColumnTypeAttribute != null && overridedColumnTypeAttribute.getValue() != null) {
                    switch (item.getColumnType()) {
                        case CheckBox:
                        case Identifier:
                        case Number:
                        case TriStateButton:
                            // A non-numeric value throws NumberFormatException, which leaves
                            // getContainer uncached.
                            int entryId = Integer.parseInt(overridedColumnTypeAttribute.getValue());
                            if (entryId == ColumnTypeAsCheckbox) {
                                item.setColumnType(ColumnType.CheckBox);
                                item.setColumnTypeOverrided(true);
                            } else if (entryId == ColumnTypeAsNumber) {
                                item.setColumnType(ColumnType.Number);
                                item.setColumnTypeOverrided(true);
                            }
                            break;
                    }
                }

                // Parsed as an int and converted by AxisType.getType; the chart presentation form
                // below goes the same way through ChartPresentationForm.getType, while the chart
                // color is stored as a plain int.
                ColumnAttribute axisAttribute = columnAttributes.getAttribute(Attribute.Axis.getValue());
                if (axisAttribute != null) {
                    String val = axisAttribute.getValue();
                    if (val != null) {
                        int axisType = Integer.parseInt(val);
                        item.setAxis(AxisType.getType(axisType));
                    }
                }

                ColumnAttribute chartPresentationFormAttribute = columnAttributes.getAttribute(Attribute.ChartPresentationForm.getValue());
                if (chartPresentationFormAttribute != null) {
                    String val = chartPresentationFormAttribute.getValue();
                    if (val != null) {
                        int chartPresentationForm = Integer.parseInt(val);
                        item.setChartPresentationForm(ChartPresentationForm.getType(chartPresentationForm));
                    }
                }

                ColumnAttribute chartPresentationColorAttribute = columnAttributes.getAttribute(Attribute.ChartPresentationColor.getValue());
                if (chartPresentationColorAttribute != null) {
                    String val = chartPresentationColorAttribute.getValue();
                    if (val != null) {
                        int chartPresentationColor = Integer.parseInt(val);
                        item.setChartPresentationColor(chartPresentationColor);
                    }
                }

                // This mapping attribute and the ones below are stored as raw strings. The
                // exceptions are ColorPresentationsIncrementOnChart, which is parsed to an int,
                // and HideIfEmpty, which BooleanTools turns into a boolean.
                ColumnAttribute chartColumnColorMappingAttribute = columnAttributes.getAttribute(Attribute.ChartColumnColorMapping.getValue());
                if (chartColumnColorMappingAttribute != null) {
                    String val = chartColumnColorMappingAttribute.getValue();
                    if (val != null) {
                        item.setChartColumnColorMapping(val);
                    }
                }

                // Reads the ProgressValueToCalculateColorColumnMapping attribute and passes it to
                // the setter of the same name.
                ColumnAttribute graphicPresentationValueInPieChartColumnMappingAttribute = columnAttributes.getAttribute(Attribute.ProgressValueToCalculateColorColumnMapping.getValue());
                if (graphicPresentationValueInPieChartColumnMappingAttribute != null) {
                    String val = graphicPresentationValueInPieChartColumnMappingAttribute.getValue();
                    if (val != null) {
                        item.setProgressValueToCalculateColorColumnMapping(val);
                    }
                }

                ColumnAttribute mappingOfIncrementColumnsInChartAttribute = columnAttributes.getAttribute(Attribute.MappingOfIncrementColumnsInChart.getValue());
                if (mappingOfIncrementColumnsInChartAttribute != null) {
                    String val = mappingOfIncrementColumnsInChartAttribute.getValue();
                    if (val != null) {
                        item.setMappingOfIncrementColumnsInChart(val);
                    }
                }

                ColumnAttribute mappingColumnWithColorChartIncrementAttribute = columnAttributes.getAttribute(Attribute.MappingColumnWithColorChartIncrement.getValue());
                if (mappingColumnWithColorChartIncrementAttribute != null) {
                    String val = mappingColumnWithColorChartIncrementAttribute.getValue();
                    if (val != null) {
                        item.setMappingColumnWithColorChartIncrement(val);
                    }
                }

                ColumnAttribute colorPresentationsIncrementOnChart = columnAttributes.getAttribute(Attribute.ColorPresentationsIncrementOnChart.getValue());
                if (colorPresentationsIncrementOnChart != null) {
                    String val = colorPresentationsIncrementOnChart.getValue();
                    if (val != null) {
                        item.setColorPresentationsIncrementOnChart(Integer.parseInt(val));
                    }
                }

                ColumnAttribute mappingColumnWithThresholdInCharttAttribute = columnAttributes.getAttribute(Attribute.MappingColumnWithThresholdInChart.getValue());
                if (mappingColumnWithThresholdInCharttAttribute != null) {
                    String val = mappingColumnWithThresholdInCharttAttribute.getValue();
                    if (val != null) {
                        item.setMappingColumnWithThresholdInChart(val);
                    }
                }

                ColumnAttribute hideIfEmptyColumnAttribute = columnAttributes.getAttribute(Attribute.HideIfEmpty.getValue());
                if (hideIfEmptyColumnAttribute != null) {
                    String val = hideIfEmptyColumnAttribute.getValue();
                    if (val != null) {
                        item.setHiddenIfEmpty(BooleanTools.getBooleanValue(val));
                    }
                }
            }
        }
    }

    /**
     * Walks every ColumnsData in one component's view map and fills the columns of each one.
     */
    private void fillComponentColumnData(Collection<ColumnsData> collection, Map<Integer, ColumnAttributes> componentColumnAttributes) {
        Iterator<ColumnsData> iterator = collection.iterator();
        while (iterator.hasNext()) {
            ColumnsData columnsData = iterator.next();

            Collection<IColumnInfo> columnInfoCollection = columnsData.getColumnColumnInfoList();

            fillColumnsInfoAttributes(columnInfoCollection, componentColumnAttributes);
        }
    }

    /**
     * Gives each rule its CollectingDataRelation, then adds it to the component; a rule with a
     * null collecting-data id gets a null relation. The ComponentRuleServer objects from the
     * loaded map are changed in place.
     */
    private void fillComponentRuleServer(ComponentInfo componentInfo, List<ComponentRuleServer> ruleServerList, Map<Integer, DataRequestManager> componentDataRequest, Map<Integer, EntityData> componentStaticData,
                                         Map<Integer, Map<Integer, ComponentEntityCreationInfo>> componentEntityCreation, Map<Integer, Map<Integer, List<IComponentDataRelationship>>> componentEntityCreationObtain) throws LibraryException {
        if (ruleServerList != null) {
            for (ComponentRuleServer rule : ruleServerList) {
                CollectingDataRelation collectingDataRelation = collectCollectingDataRelationData(rule.getComponentCollectingDataId(), componentDataRequest, componentStaticData, componentEntityCreation, componentEntityCreationObtain);
                rule.setCollectingDataRelation(collectingDataRelation);
                componentInfo.addComponentRule(rule);
            }
        }
    }

    /**
     * Fills each of one component's observation relations with its collecting data and action
     * types, then adds the whole list to the component. The source id picks a map from
     * sourceComponentAction, then the observation id picks the action list: with {9: {3: [1, 2]}},
     * a relation with source 9 and observation 3 receives action types 1 and 2, and a missing
     * source or observation adds none.
     */
    private void fillObservationRealtion(ComponentInfo info, List<ObservationRelationInfo> observationRelationInfo, Map<Integer, Map<Integer, List<Integer>>> sourceComponentAction, Map<Integer, DataRequestManager> componentDataRequest, Map<Integer, EntityData> componentStaticData,
                                         Map<Integer, Map<Integer, ComponentEntityCreationInfo>> componentEntityCreation, Map<Integer, Map<Integer, List<IComponentDataRelationship>>> componentEntityCreationObtain) throws LibraryException {
        Iterator<ObservationRelationInfo> iterator = observationRelationInfo.iterator();
        while (iterator.hasNext()) {
            ObservationRelationInfo item = iterator.next();

            Integer collectingDataRelationId = item.getCollectingDataRelationId();
            if (collectingDataRelationId != null) {
                CollectingDataRelation collectingDataRelation = collectCollectingDataRelationData(collectingDataRelationId, componentDataRequest, componentStaticData, componentEntityCreation, componentEntityCreationObtain);
                item.setCollectingDataRelation(collectingDataRelation);
            }

            Map<Integer, List<Integer>> observationMap = sourceComponentAction.get(item.getSourceId());
            if (observationMap != null) {
                Integer observationId = item.getComponentObservationId();
                List<Integer> actionIdList = observationMap.get(observationId);
                if (actionIdList != null) {
                    for (Integer actionId : actionIdList)
                        item.addObservationActionType(actionId);
                }
            }

        }
        // Every relation in the list is added, including those that found no action types or have
        // no collecting-data id.
        info.addAllObservationRelations(observationRelationInfo);
    }

    /**
     * Maps component id to action type id to collecting-data relation id, the shape that
     * fillActionDataRequest reads.
     */
    private Map<Integer, Map<Integer, Integer>> loadComponentActionCollectingData(int containerId) throws Exception {
        ComponentActionCollectingDataLoadRepositoryParameter parameter = new ComponentActionCollectingDataLoadRepositoryParameter(containerId);
        return _componentActionCollectingDataLoadRepository.load(parameter);
    }

    /**
     * Creates a new repository on each call; the conditions map from
     * loadComponentActionCommandCondition goes in through the parameter.
     */
    private Map<Integer, Map<Integer, ComponentActionCommandInfo>> loadComponentActionCommand(int containerId, Map<Integer, Map<BigInteger, List<EntityFieldCommandCondition>>> componentActionCommandConditions) throws Exception {
        ComponentActionCommandLoadRepository repository = new ComponentActionCommandLoadRepository();
        ComponentActionCommandLoadRepositoryParameter parameter = new ComponentActionCommandLoadRepositoryParameter(containerId, componentActionCommandConditions);
        return repository.load(parameter);
    }

    private Map<Integer, Map<BigInteger, List<EntityFieldCommandCondition>>> loadComponentActionCommandCondition(int containerId) throws Exception {
        ComponentActionCommandConditionLoadRepository repository = new ComponentActionCommandConditionLoadRepository();
        ComponentActionCommandConditionLoadRepositoryParameter parameter = new ComponentActionCommandConditionLoadRepositoryParameter(containerId);
        return repository.load(parameter);
    }

    private Map<Integer, Map<Integer, List<Pair<Integer, Integer>>>> loadComponentActionPermission(int containerId) throws Exception {
        ComponentActionPermissionLoadRepository repository = new ComponentActionPermissionLoadRepository();
        ComponentActionPermissionLoadRepositoryParameter parameter = new ComponentActionPermissionLoadRepositoryParameter(containerId);
        return repository.load(parameter);
    }

    /**
     * Its getComponentObjectProperties map, keyed by component id, supplies each component's base
     * properties in both getContainer and reloadColumnInfo.
     */
    private ComponentsAttributesInfo loadComponentAttribute(int containerId) throws Exception {
        ComponentAttributeLoadRepositoryParameter parameter = new ComponentAttributeLoadRepositoryParameter(containerId);
        ComponentsAttributesInfo result = _componentAttributeLoadRepository.load(parameter);
        return result;
    }

    /**
     * Keyed by column layout definition id, the key createColumnsDataCollection uses to look
     * values up.
     */
    private Map<Integer, ColumnsData> loadComponentColumn(int containerId) throws Exception {
        ComponentColumnLoadRepositoryParameter parameter = new ComponentColumnLoadRepositoryParameter(containerId);
        return _componentColumnLoadRepository.load(parameter);
    }

    /**
     * Keyed by column id, matched against IColumnInfo.getColumnId in fillColumnsInfoAttributes.
     */
    private Map<Integer, ColumnAttributes> loadComponentColumnAttributes(int containerId) throws Exception {
        ComponentColumnAttributesLoadRepositoryParameter parameter = new ComponentColumnAttributesLoadRepositoryParameter(containerId);
        return _componentColumnAttributesLoadRepository.load(parameter);
    }

    private Map<Integer, List<IComponentDataProperty>> loadComponentColumnData(int containerId) throws Exception {
        ComponentColumnDataLoadRepositoryParameter parameter = new ComponentColumnDataLoadRepositoryParameter(containerId);
        return _componentColumnDataLoadRepository.load(parameter);
    }

    /**
     * Component id to a map of view id to column layout definition id, resolved later by
     * createColumnsDataCollection.
     */
    private Map<Integer, Map<Integer, Integer>> loadComponentColumnLayoutAssignment(int containerId) throws Exception {
        ComponentColumnLayoutAssignmentLoadRepositoryParameter parameter = new ComponentColumnLayoutAssignmentLoadRepositoryParameter(containerId);
        return _componentColumnLayoutAssignmentLoadRepository.load(parameter);
    }

    private Map<Integer, Map<BigInteger, ICommand>> loadComponentCommand(int containerId) throws Exception {
        ComponentCommandLoadRepositoryParameter parameter = new ComponentCommandLoadRepositoryParameter(containerId);
        return _componentCommandLoadRepository.load(parameter);
    }

    private Map<Integer, List<IComponentDataProperty>> loadComponentDataProvided(int containerId) throws Exception {
        ComponentDataProvidedLoadRepositoryParameter parameter = new ComponentDataProvidedLoadRepositoryParameter(containerId);
        return _componentDataProvidedLoadRepository.load(parameter);
    }

    private Map<Integer, DataRequestManager> loadComponentDataRequest(int containerId) throws Exception {
        ComponentDataRequestLoadRepositoryParameter parameter = new ComponentDataRequestLoadRepositoryParameter(containerId);
        return _componentDataRequestLoadRepository.load(parameter);
    }

    private Map<Integer, Map<Integer, ComponentEntityCreationInfo>> loadComponentEntityCreation(int containerId) throws Exception {
        ComponentEntityCreationLoadRepositoryParameter parameter = new ComponentEntityCreationLoadRepositoryParameter(containerId);
        return _componentEntityCreationLoadRepository.load(parameter);
    }

    private Map<Integer, Map<Integer, List<IComponentDataRelationship>>> loadComponentEntityCreationObtain(int containerId) throws Exception {
        ComponentEntityCreationObtainLoadRepositoryParameter parameter = new ComponentEntityCreationObtainLoadRepositoryParameter(containerId);
        return _componentEntityCreationObtainLoadRepository.load(parameter);
    }

    private List<ComponentInfo> loadComponentInfo(int containerId) throws Exception {
        ComponentLoadRepositoryParameter parameter = new ComponentLoadRepositoryParameter(containerId);
        return _componentLoadRepository.load(parameter);
    }

    private Map<Integer, List<ObservationRelationInfo>> loadComponentObservation(int containerId) throws Exception {
        ComponentObservationLoadRepositoryParameter parameter = new ComponentObservationLoadRepositoryParameter(containerId);
        return _componentObservationLoadRepository.load(parameter);
    }

    /**
     * Component id, then source id, then observation id, to the list of action type ids, as
     * fillObservationRealtion reads it.
     */
    private Map<Integer, Map<Integer, Map<Integer, List<Integer>>>> loadComponentObservationAction(int containerId) throws Exception {
        ComponentObservationActionLoadRepositoryParameter parameter = new ComponentObservationActionLoadRepositoryParameter(containerId);
        return _componentObservationActionLoadRepository.load(parameter);
    }

    private Map<Integer, List<ComponentPermission>> loadComponentPermission(int containerId) throws Exception {
        ComponentPermissionLoadRepositoryParameter parameter = new ComponentPermissionLoadRepositoryParameter(containerId);
        return _componentPermissionLoadRepository.load(parameter);
    }

    /**
     * The parameter carries the permission map just loaded; the load result is not used.
     */
    private void loadComponentPermissionScopes(Map<Integer, List<ComponentPermission>> componentPermission, int containerId) throws Exception {
        ComponentPermissionScopeLoadRepositoryParameter parameter = new ComponentPermissionScopeLoadRepositoryParameter(containerId, componentPermission);
        _componentPermissionScopeLoadRepository.load(parameter);
    }

    private Map<Integer, List<ComponentRuleServer>> loadComponentRuleServer(int containerId) throws Exception {
        ComponentRuleServerRepositoryParameter parameter = new ComponentRuleServerRepositoryParameter(containerId);
        return _componentRuleServerRepository.load(parameter);
    }

    private Map<Integer, EntityData> loadComponentStaticData(int containerId) throws Exception {
        ComponentStaticDataLoadRepositoryParameter parameter = new ComponentStaticDataLoadRepositoryParameter(containerId);
        return _componentStaticDataLoadRepository.load(parameter);
    }

    private Map<Integer, List<Integer>> loadInitialActions(int containerId) throws Exception {
        ComponentInitialActionLoadRepositoryParameter parameter = new ComponentInitialActionLoadRepositoryParameter(containerId);
        return _componentInitialActionLoadRepository.load(parameter);
    }

    /**
     * Layout data keyed by integer id, loaded on every getContainer call.
     */
    private Map<Integer, LayoutData> loadLayoutData(int containerId) throws Exception {
        ComponentLayoutLoadRepositoryParameter param = new ComponentLayoutLoadRepositoryParameter(containerId);
        return _componentLayoutLoadRepository.load(param);
    }

    /**
     * Decides which presentation types may receive column properties; this case list must match
     * the one in buildComponentColumnProperties.
     */
    private boolean presentationTypeContainsColumns(ComponentPresentationType presentationType) {
        boolean result;
        switch (presentationType) {
            case AttributeList:
            case MultiChoice:
            case MultiRowList:
            case MultiRowSimpleList:
            case DocumentPartySummaryListView:
            case ControlMultiplicator:
            case TableView:
            case AddressCollectionBagListView:
            case PlannerView:
            case PartyRoleOwnerBagListViewForAttendant:
            case PartyRoleOwnerBagListViewForPayer:
            case Chart:
            case TargetBagListView:
            case ContractRoleBagListView:
            case Map:
            case AutoCompleteTextView:
                result = true;
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * Rebuilds component object properties on a cache hit from freshly loaded attributes and
     * columns; any container id other than the four constants returns without loading. Unlike the
     * miss path, columns and column attributes are loaded eagerly whenever the container has
     * column components, and commands, permissions and data requests stay as cached.
     */
    private void reloadColumnInfo(int containerId, ContainerData result) throws Exception {

        // Only these document position containers get their column layout reloaded on a cache hit
        if (containerId == AVAILABILITY_DOCUMENT_POSITION_CONTAINER_ID
                || containerId == BASIC_DOCUMENT_POSITION_CONTAINER_ID
                || containerId == BASIC_DOCUMENT_POSITION_WITH_MULIT_CONTAINER_ID
                || containerId == BASIC_DOCUMENT_POSITION_WITHOUT_MULTI_CONTAINER_ID) {

            ComponentsAttributesInfo componentAttributesInfo = loadComponentAttribute(containerId);

            Map<Integer, ComponentObjectProperties> componentAttributes = componentAttributesInfo.getComponentObjectProperties();
            boolean hasComponentWithColumns = _containerRepository.hasComponentWithColumns(containerId);
            Map<Integer, ColumnsData> componentsColumnsInfo;
            Map<Integer, ColumnAttributes> componentColumnAttributes;
            Map<Integer, Map<Integer, Integer>> viewComponentsColumnsInfo;
            if (hasComponentWithColumns) {
                componentsColumnsInfo = loadComponentColumn(containerId);
                componentColumnAttributes = loadComponentColumnAttributes(containerId);
                viewComponentsColumnsInfo = loadComponentColumnLayoutAssignment(containerId);
            } else {
                componentsColumnsInfo = new HashMap<>();
                componentColumnAttributes = new HashMap<>();
                viewComponentsColumnsInfo = new HashMap<>();
            }

            Iterator<ComponentInfo> componentInfoIterator = result.getDesignDataComponentListIterator();
            while (componentInfoIterator.hasNext()) {
                ComponentInfo item = componentInfoIterator.next();
                int componentId = item.getComponentId();
                ComponentObjectProperties componentProperties;
                if (componentAttributes.containsKey(componentId))
                    componentProperties = componentAttributes.get(componentId);
                else
                    componentProperties = new ComponentObjectProperties();

                Integer objectTypeId = item.getObjectTypeId();
                ComponentPresentationType type = ComponentPresentationType.getType(objectTypeId);
                // Same merge as in getContainer: column properties first, with the attribute
                // properties appended.
                if (viewComponentsColumnsInfo.containsKey(componentId) && presentationTypeContainsColumns(type)) {
                    Map<Integer, ColumnsData> columnsData = createColumnsDataCollection(componentsColumnsInfo, viewComponentsColumnsInfo.get(componentId));
                    ComponentColumnProperties componentColumnProperties = buildComponentColumnProperties(item, columnsData, componentColumnAttributes);

                    componentColumnProperties.addAll(componentProperties.getList());
                    componentProperties = componentColumnProperties;
                }

                // Every component gets its properties replaced, including those without columns,
                // which receive only the freshly loaded attribute properties.
                item.setComponentObjectProperties(componentProperties);
            }
        }
    }
}
