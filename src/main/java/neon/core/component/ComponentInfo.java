/*
 * Holds the definition of one component as a mutable set of values: ids, rule set ids, entity
 * mapping strings, default value and validation settings, and maps and lists of action commands,
 * action permissions, data requests, command definitions, data properties, initial actions,
 * observation relations and permissions. All collections are created up front, so none starts
 * null. Getters hand out the live maps and lists, so a caller that changes them changes this
 * object. Only the data request map has a setter that replaces it; the other collections are
 * filled through add, addAll and putAll methods.
 */
package neon.core.component;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.ComponentRuleServer;
import zallatia.common.ComponentRuleServerCollection;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.ICommand;
import zallatia.common.component.IComponentDataProperty;
import zallatia.common.component.RepositoryInfo;
import zallatia.common.component.permission.ComponentPermission;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ComponentInfo {

    /**
     * Boxed and null until setAutobinding is called, so isAutobinding can return null, and
     * unboxing that to boolean would throw NullPointerException.
     */
    private Boolean _autobinding;
    private final Map<Integer, ComponentActionCommandInfo> _actionCommands = new HashMap<Integer, ComponentActionCommandInfo>();
    /**
     * Each key holds a whole list of integer pairs; addAllActionPermissions replaces the list for
     * a key already present instead of merging the two.
     */
    private final Map<Integer, List<Pair<Integer, Integer>>> _actionPermissions = new HashMap<Integer, List<Pair<Integer, Integer>>>();
    /**
     * Not final: setActionsDataRequest stores the caller's map itself, not a copy, so later
     * changes to that map show up here.
     */
    private Map<Integer, CollectingDataRelation> _actionsDataRequest = new HashMap<Integer, CollectingDataRelation>();
    /**
     * Starts as an empty relation, not null.
     */
    private CollectingDataRelation _collectingDataRelation = new CollectingDataRelation();
    private Integer _collectingDataRelationId;
    /**
     * Keyed by BigInteger, so a lookup needs a BigInteger; an Integer or Long key with the same
     * number finds nothing.
     */
    private final Map<BigInteger, ICommand> _commandDefinition = new HashMap<BigInteger, ICommand>();
    private Integer _componentId;
    /**
     * addComponentRule delegates to this collection, and getComponentRules never returns null
     * because no setter replaces it.
     */
    private ComponentRuleServerCollection _componentRuleServerCollection = new ComponentRuleServerCollection();
    /**
     * Null until setComponentObjectProperties succeeds, since the constructor does not set it.
     */
    private ComponentObjectProperties _componentObjectProperties;
    /**
     * Mapping strings are stored exactly as given, with no validation or trimming.
     */
    private String _connectedCollectionEntityFieldMapping;
    private String _connectedCollectionMappingEnitytFieldMapping;
    private String _connectedEntityElementMapping;
    private Integer _connectedEntityId;
    private String _connectedSecondaryEntityFieldMapping;

    /**
     * Both default value settings are marked nullable and start null.
     */
    @Nullable
    private String _defaultValueAlgorithms;
    @Nullable
    private Integer _defaultValueAlgorithmActivateRuleSetId;

    /**
     * Both property lists keep insertion order and duplicates, because add and addAll append
     * without checks.
     */
    private final List<IComponentDataProperty> _dataProperties = new ArrayList<IComponentDataProperty>();
    private final List<IComponentDataProperty> _dataSourceProperties = new ArrayList<IComponentDataProperty>();
    private Integer _definitionId;
    private Integer _enabledRuleSetId;
    /**
     * Exposed only as an iterator over the live list. Calling remove through that iterator changes
     * this object, and adding while iterating makes the iterator throw
     * ConcurrentModificationException.
     */
    private final List<Integer> _initialActions = new ArrayList<Integer>();
    private Boolean _isBusinessConfigurationOn;
    private Integer _objectTypeId;
    private final List<ObservationRelationInfo> _observationRelations = new ArrayList<ObservationRelationInfo>();
    private Integer _originalId;
    /**
     * Not final but has no setter; it grows through addAllPermission, and getPermission returns
     * the live list.
     */
    private List<ComponentPermission> _permission = new ArrayList<ComponentPermission>();
    private Integer _refreshConditionEntityFieldValue;
    private String _refreshConditionEntityMapping;
    private Integer _refreshEntityId;
    private RepositoryInfo _repositoryInfo;
    private Integer _requiredRuleSetId;
    private Integer _validationAlgorithmId;
    private Integer _validationRuleSetId;
    private Integer _visibleRuleSetId;

    /**
     * Leaves every scalar, String and Boolean field null and every collection empty; the object
     * properties must be set separately.
     */
    public ComponentInfo() {
    }

    /**
     * Also true for a key mapped to null, which addActionsDataRequest allows because HashMap
     * accepts null values. getActionsDataRequest(key) returns null both then and for an absent
     * key.
     */
    public boolean actionsDataRequestContainsKey(Integer key) {
        return _actionsDataRequest.containsKey(key);
    }

    /**
     * A second put with the same key replaces the earlier relation.
     */
    public void addActionsDataRequest(Integer key, CollectingDataRelation relation) {
        _actionsDataRequest.put(key, relation);
    }

    /**
     * A key already present gets its list replaced by the incoming one; e.g. key 4 holding two
     * pairs, merged with an incoming key 4 holding one pair, leaves one pair.
     */
    public void addAllActionPermissions(Map<Integer, List<Pair<Integer, Integer>>> value) {
        _actionPermissions.putAll(value);
    }

    /**
     * Appends the given items; a null list throws NullPointerException from addAll.
     */
    public void addAllDataProperties(List<IComponentDataProperty> value) {
        _dataProperties.addAll(value);
    }

    public void addAllDataSourceProperties(List<IComponentDataProperty> value) {
        _dataSourceProperties.addAll(value);
    }

    /**
     * Order is kept, so initial actions are iterated in the order they were added.
     */
    public void addAllInitialActions(List<Integer> value) {
        _initialActions.addAll(value);
    }

    public void addAllObservationRelations(List<ObservationRelationInfo> list) {
        _observationRelations.addAll(list);
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addAllPermission(List<ComponentPermission> list) {
        _permission.addAll(list);
    }

    public void addComponentRule(ComponentRuleServer componentRuleServer) {
        _componentRuleServerCollection.addComponentRuleServer(componentRuleServer);
    }

    public void addDataProperty(IComponentDataProperty componentDataProperty) {
        _dataProperties.add(componentDataProperty);
    }

    public void addDataSourceProperty(IComponentDataProperty item) {
        _dataSourceProperties.add(item);
    }

    /**
     * Returns the live map, so changes by the caller affect this object.
     */
    public Map<Integer, ComponentActionCommandInfo> getActionCommands() {
        return _actionCommands;
    }

    public Map<Integer, List<Pair<Integer, Integer>>> getActionPermissions() {
        return _actionPermissions;
    }

    public Map<Integer, CollectingDataRelation> getActionsDataRequest() {
        return _actionsDataRequest;
    }

    /**
     * If value is null, later containsKey, add and get calls on the data request map throw
     * NullPointerException.
     */
    public void setActionsDataRequest(Map<Integer, CollectingDataRelation> value) {
        _actionsDataRequest = value;
    }

    public CollectingDataRelation getActionsDataRequest(Integer key) {
        return _actionsDataRequest.get(key);
    }

    public CollectingDataRelation getCollectingDataRelation() {
        return _collectingDataRelation;
    }

    public void setCollectingDataRelation(CollectingDataRelation value) {
        _collectingDataRelation = value;
    }

    public Integer getCollectingDataRelationId() {
        return _collectingDataRelationId;
    }

    public void setCollectingDataRelationId(Integer value) {
        _collectingDataRelationId = value;
    }

    /**
     * Live map, filled through putAllCommandDefinition.
     */
    public Map<BigInteger, ICommand> getCommandDefinition() {
        return _commandDefinition;
    }

    public Integer getComponentId() {
        return _componentId;
    }

    public void setComponentId(Integer value) {
        _componentId = value;
    }

    public ComponentObjectProperties getComponentObjectProperties() {
        return _componentObjectProperties;
    }

    /**
     * A null value is rejected with a translated LibraryException, and the previous properties are
     * kept.
     */
    public void setComponentObjectProperties(ComponentObjectProperties value) throws LibraryException {
        if (value == null) {
            throw new LibraryException(Dictionary.getInstance().translate("265882ce-98cb-42b1-b685-b985251f933f", "Właściwości obiektu nie mogą być nullem.", ContextType.Error));
        }
        _componentObjectProperties = value;
    }

    @NonNull
    public ComponentRuleServerCollection getComponentRules() {
        return _componentRuleServerCollection;
    }

    public String getConnectedCollectionEntityFieldMapping() {
        return _connectedCollectionEntityFieldMapping;
    }

    public void setConnectedCollectionEntityFieldMapping(String connectedCollectionEntityFieldMapping) {
        _connectedCollectionEntityFieldMapping = connectedCollectionEntityFieldMapping;
    }

    public String getConnectedCollectionMappingEnitytFieldMapping() {
        return _connectedCollectionMappingEnitytFieldMapping;
    }

    public void setConnectedCollectionMappingEnitytFieldMapping(String connectedCollectionMappingEnitytFieldMapping) {
        _connectedCollectionMappingEnitytFieldMapping = connectedCollectionMappingEnitytFieldMapping;
    }

    public String getConnectedEntityElementMapping() {
        return _connectedEntityElementMapping;
    }

    public void setConnectedEntityElementMapping(String connectedEntityElementMapping) {
        _connectedEntityElementMapping = connectedEntityElementMapping;
    }

    public Integer getConnectedEntityId() {
        return _connectedEntityId;
    }

    public void setConnectedEntityId(Integer connectedEntityId) {
        _connectedEntityId = connectedEntityId;
    }

    public String getConnectedSecondaryEntityFieldMapping() {
        return _connectedSecondaryEntityFieldMapping;
    }

    public void setConnectedSecondaryEntityFieldMapping(String connectedSecondaryEntityFieldMapping) {
        _connectedSecondaryEntityFieldMapping = connectedSecondaryEntityFieldMapping;
    }


    /**
     * Returns the live list, holding items added singly and in bulk in insertion order.
     */
    public List<IComponentDataProperty> getDataProperties() {
        return _dataProperties;
    }

    public List<IComponentDataProperty> getDataSourceProperties() {
        return _dataSourceProperties;
    }

    @Nullable
    public Integer getDefaultValueAlgorithmActivateRuleSetId() {
        return _defaultValueAlgorithmActivateRuleSetId;
    }

    public void setDefaultValueAlgorithmActivateRuleSetId(@Nullable Integer defaultValueAlgorithmActivateRuleSetId) {
        _defaultValueAlgorithmActivateRuleSetId = defaultValueAlgorithmActivateRuleSetId;
    }

    @Nullable
    public String getDefaultValueAlgorithms() {
        return _defaultValueAlgorithms;
    }

    public void setDefaultValueAlgorithms(@Nullable String defaultValueAlgorithms) {
        _defaultValueAlgorithms = defaultValueAlgorithms;
    }

    public Integer getDefinitionId() {
        return _definitionId;
    }

    public void setDefinitionId(Integer value) {
        _definitionId = value;
    }

    public Integer getEnabledRuleSetId() {
        return _enabledRuleSetId;
    }

    public void setEnabledRuleSetId(Integer enabledRuleSetId) {
        _enabledRuleSetId = enabledRuleSetId;
    }

    /**
     * Each call returns a fresh iterator that starts at the first initial action.
     */
    public Iterator<Integer> getInitialActions() {
        return _initialActions.iterator();
    }

    public Integer getObjectTypeId() {
        return _objectTypeId;
    }

    public void setObjectTypeId(Integer value) {
        _objectTypeId = value;
    }

    /**
     * Each call returns a new iterator over the live observation list.
     */
    public Iterator<ObservationRelationInfo> getObservationRelations() {
        return _observationRelations.iterator();
    }

    /**
     * Appends to the existing list despite the setter name and removes nothing, so calling it
     * twice keeps the entries of both lists.
     */
    public void setObservationRelations(List<ObservationRelationInfo> value) {
        _observationRelations.addAll(value);
    }

    public Integer getOriginalId() {
        return _originalId;
    }

    public void setOriginalId(Integer value) {
        _originalId = value;
    }

    public List<ComponentPermission> getPermission() {
        return _permission;
    }

    public Integer getRefreshConditionEntityFieldValue() {
        return _refreshConditionEntityFieldValue;
    }

    public void setRefreshConditionEntityFieldValue(Integer refreshConditionEntityFieldValue) {
        _refreshConditionEntityFieldValue = refreshConditionEntityFieldValue;
    }

    public String getRefreshConditionEntityMapping() {
        return _refreshConditionEntityMapping;
    }

    public void setRefreshConditionEntityMapping(String refreshConditionEntityMapping) {
        _refreshConditionEntityMapping = refreshConditionEntityMapping;
    }

    public Integer getRefreshEntityId() {
        return _refreshEntityId;
    }

    public void setRefreshEntityId(Integer refreshEntityId) {
        _refreshEntityId = refreshEntityId;
    }

    public RepositoryInfo getRepositoryInfo() {
        return _repositoryInfo;
    }

    public void setRepositoryInfo(RepositoryInfo info) {
        _repositoryInfo = info;
    }

    public Integer getRequiredRuleSetId() {
        return _requiredRuleSetId;
    }

    public void setRequiredRuleSetId(Integer requiredRuleSetId) {
        _requiredRuleSetId = requiredRuleSetId;
    }

    public Integer getValidationAlgorithmId() {
        return _validationAlgorithmId;
    }

    public void setValidationAlgorithmId(Integer validationAlgorithmId) {
        _validationAlgorithmId = validationAlgorithmId;
    }

    public Integer getValidationRuleSetId() {
        return _validationRuleSetId;
    }

    public void setValidationRuleSetId(Integer validationRuleSetId) {
        _validationRuleSetId = validationRuleSetId;
    }

    public Integer getVisibleRuleSetId() {
        return _visibleRuleSetId;
    }

    public void setVisibleRuleSetId(Integer visibleRuleSetId) {
        _visibleRuleSetId = visibleRuleSetId;
    }

    public Boolean isAutobinding() {
        return _autobinding;
    }

    /**
     * Null until setIsBusinessConfigurationOn is called, so callers must check it before unboxing.
     */
    public Boolean isBusinessConfigurationOn() {
        return _isBusinessConfigurationOn;
    }

    /**
     * Incoming entries overwrite existing ones with equal keys; other existing entries are kept.
     */
    public void putAllActionCommands(Map<Integer, ComponentActionCommandInfo> value) {
        _actionCommands.putAll(value);
    }

    /**
     * Same overwrite rule as the action commands: an equal BigInteger key replaces the stored
     * command.
     */
    public void putAllCommandDefinition(Map<BigInteger, ICommand> map) {
        _commandDefinition.putAll(map);
    }

    public void setAutobinding(Boolean autobinding) {
        _autobinding = autobinding;
    }

    public void setIsBusinessConfigurationOn(Boolean isBusinessConfigurationOn) {
        _isBusinessConfigurationOn = isBusinessConfigurationOn;
    }

}
