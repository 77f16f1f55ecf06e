/*
 * Collects the data gathered for a relation of type CollectingData: entity creation info and data
 * relationships keyed by entity id, a list of static entity data, and a data request manager.
 * Relationships are grouped in a per-entity list. addDataRelation always appends to that list,
 * while setDataRelation skips an entry that matches one already present. The getters return the
 * live collections, so callers can change this relation's state through them. createCopy builds an
 * instance whose maps and static list are new, but whose per-entity relationship lists are shared
 * with the source.
 */
package zallatia.common.component;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataRelationship;
import zallatia.common.entity.EntityRelationship;
import zallatia.common.exception.LibraryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectingDataRelation implements IRelation {

    /**
     * Entity creation info keyed by entity id, filled through putAllDataCreation, createCopy or
     * the live map returned by getDataCreation.
     */
    private final Map<Integer, ComponentEntityCreationInfo> _dataCreation;
    private final Map<Integer, List<IComponentDataRelationship>> _dataRelation;
    private final List<EntityData> _staticData;
    private DataRequestManager _dataRequestManager;
    /**
     * Not final so that createCopy can assign it, though every instance starts as CollectingData
     * and a copy takes the same value.
     */
    private RelationType _relationType;

    public CollectingDataRelation() {
        _dataCreation = new HashMap<Integer, ComponentEntityCreationInfo>();
        _dataRelation = new HashMap<Integer, List<IComponentDataRelationship>>();
        _staticData = new ArrayList<EntityData>();
        _relationType = RelationType.CollectingData;
    }

    /**
     * Appends without checking for duplicates and creates the entity's list on first use; for
     * example, two calls for entity 3 leave a list with two entries.
     */
    public void addDataRelation(int entityId, IComponentDataRelationship dataRelation) {
        List<IComponentDataRelationship> list;

        if (_dataRelation.containsKey(entityId)) {
            list = _dataRelation.get(entityId);
        } else {
            list = new ArrayList<IComponentDataRelationship>();
            _dataRelation.put(entityId, list);
        }

        list.add(dataRelation);
    }

    /**
     * Rejects null with a translated LibraryException, so this method never adds a null entry to
     * the static list.
     */
    public void addStaticData(EntityData data) throws LibraryException {
        if (data == null) {
            throw new LibraryException(Dictionary.getInstance().translate("924d5371-b33d-43b8-bd50-9e84a9a4ee8f", "Element do dodania nie może być nullem.", ContextType.Error));
        }

        _staticData.add(data);
    }

    public CollectingDataRelation createCopy() {
        CollectingDataRelation result;

        result = new CollectingDataRelation();
        result._relationType = this._relationType;
        result._dataRequestManager = this._dataRequestManager;
        // The static list and both maps are new, but putAll copies references. Each per-entity
        // relationship list is therefore shared, and addDataRelation on either object for an
        // entity both already hold shows up in both.
        result._staticData.addAll(_staticData);
        result._dataCreation.putAll(_dataCreation);
        result._dataRelation.putAll(_dataRelation);

        return result;
    }
    
    public Map<Integer, ComponentEntityCreationInfo> getDataCreation()
    {
        return _dataCreation;
    }

    public Map<Integer, List<IComponentDataRelationship>> getDataRelation() {
        return _dataRelation;
    }

    public DataRequestManager getDataRequestManager() {
        return _dataRequestManager;
    }

    /**
     * A null manager is rejected, but the field itself starts null, so getDataRequestManager
     * returns null until this is called.
     */
    public void setDataRequestManager(DataRequestManager dataRequestManager) throws LibraryException {
        if (dataRequestManager == null) {
            throw new LibraryException(Dictionary.getInstance().translate("6a6a0822-b4f9-49d0-93fc-ee1f1d6c4b8c", "Menadżer nie może być nullem.", ContextType.Error));
        }

        _dataRequestManager = dataRequestManager;
    }

    @Override
    public RelationType getRelationType() {
        return _relationType;
    }

    /**
     * Iterates the live list, so calling remove() on the iterator changes this relation's static
     * data.
     */
    public Iterator<EntityData> getStaticData() {
        return _staticData.iterator();
    }

    public List<EntityData> getStaticDataList() {
        return _staticData;
    }

    public boolean isAnyStaticData() {
        return !_staticData.isEmpty();
    }

    /**
     * Entries for an entity id that is already present overwrite the existing creation info.
     */
    public void putAllDataCreation(Map<Integer, ComponentEntityCreationInfo> dataCreation)
    {
        _dataCreation.putAll(dataCreation);
    }

    /**
     * Adds the relationship unless the entity's list already holds an equivalent one. An
     * EntityDataRelationship matches on equal entity field and equal source entity field; an
     * EntityRelationship matches on equal entity field and equal source entity id; other item
     * types never match. The incoming object is cast to the type of each item it is compared with,
     * so it is expected to share that type.
     */
    public void setDataRelation(int entityId, IComponentDataRelationship dataRelation) {
        List<IComponentDataRelationship> list;
        boolean found;

        found = false;

        if (_dataRelation.containsKey(entityId)) {
            list = _dataRelation.get(entityId);
            Iterator<IComponentDataRelationship> iterator = list.iterator();
            // Stops at the first match, so found is still false each time the body runs and the
            // else branches leave it unchanged.
            while (iterator.hasNext() && !found) {
                IComponentDataRelationship item = iterator.next();
                if (item instanceof EntityDataRelationship) {
                    EntityDataRelationship oldItem;
                    EntityDataRelationship newItem;

                    oldItem = (EntityDataRelationship) item;
                    newItem = (EntityDataRelationship) dataRelation;

                    if ((oldItem.getEntityField().equals(newItem.getEntityField()))
                            && (oldItem.getSourceEntityField().equals(newItem.getSourceEntityField()))) {
                        found = true;
                    } else {
                        found = false;
                    }
                } else if (item instanceof EntityRelationship) {
                    EntityRelationship oldItem;
                    EntityRelationship newItem;

                    oldItem = (EntityRelationship) item;
                    newItem = (EntityRelationship) dataRelation;

                    if ((oldItem.getEntityField().equals(newItem.getEntityField()))
                            && (oldItem.getSourceEntityId() == newItem.getSourceEntityId())) {
                        found = true;
                    } else {
                        found = false;
                    }
                }
            }
        } else {
            list = new ArrayList<IComponentDataRelationship>();
            _dataRelation.put(entityId, list);
        }

        // Example: entity 7 holds one EntityRelationship with field F and source id 2. A new one
        // with F and 2 is not added, while one with F and source id 3 is appended.
        if (!found) {
            list.add(dataRelation);
        }
    }

}
