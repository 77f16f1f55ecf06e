/*
 * Runs before a Click action is carried out. It fetches the click's collected data and reads
 * ProductCatalogEntryId from it, storing 0 when the value is missing. That id decides whether the
 * ProductCatalogEntry entry is removed from, or added to, the data-creation map of the
 * CollectingDataRelation registered for Click. The change is made on that relation object, so it
 * stays in place after this call.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentEntityCreationInfo;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;

import neon.core.component.ObservableActionType;

/**
 * Component extension adding or removing the ProductCatalogEntry data creation for the click action,
 * depending on whether a ProductCatalogEntryId is present.
 */
public class ProductInstanceCardMenuButtonExtension extends BaseComponentCustomExtension
{
    /**
     * Field name read and written on a ProductCatalogEntry entity built from its entity id.
     */
    private static final String ProductCatalogEntryIdMapping = "ProductCatalogEntryId";
    public static final int ProductCatalogEntryEntityId = EntityType.ProductCatalogEntry.getValue();

    public ProductInstanceCardMenuButtonExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData contextEntityData, int actionType) throws Exception
    {

    }

    @Override
    public void afterInitialization() throws Exception
    {

    }

    @Override
    public void afterInitializeChildren() throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData contextEntityData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData contextEntityData, Action action) throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> listActionTypeId) throws Exception
    {
        // Only a batch that includes Click is handled; the new Action just carries the Click type
        // id into prepareData.
        if (listActionTypeId.contains(ObservableActionType.Click.getValue()))
        {
            final Action action = new Action(ObservableActionType.Click.getValue());
            prepareData(action);
        }
    }

    @Override
    public boolean isReplaceAction(int actionType)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData contextEntityData, int actionType)
    {

    }

    /**
     * Does nothing when no collecting-data relation is registered for the action type.
     */
    protected void prepareData(Action action) throws Exception
    {

        Map<Integer, CollectingDataRelation> actionCollectingDataRelation = _component.getActionsDataRequest();
        CollectingDataRelation collectingDataRelation = actionCollectingDataRelation.get(action.getActionTypeId());

        if (collectingDataRelation != null)
        {
            IContainer container = _component.getContainer();
            // componentData is fetched only to read the id and to store a default; it is not
            // returned.
            EntityData componentData = container.getData(collectingDataRelation, action);
            Map<Integer, ComponentEntityCreationInfo> dataCreations = new HashMap<Integer, ComponentEntityCreationInfo>();
            Entity sourceEntity = new Entity(ProductCatalogEntryEntityId);
            EntityField sourceEntityField = new EntityField(sourceEntity, ProductCatalogEntryIdMapping);

            Integer value = (Integer)componentData.getValue(sourceEntityField);

            // A null id becomes 0 and is written back into the collected data, so later reads of
            // that field see 0.
            if (value == null)
            {
                value = Integer.valueOf(0);
                componentData.setValue(sourceEntityField, value);
            }

            Map<Integer, ComponentEntityCreationInfo> dataCreation = collectingDataRelation.getDataCreation();

            // Example: an id of 0 (or a null turned into 0) removes the ProductCatalogEntry key;
            // an id of 15 adds it with ComponentEntityCreationInfo(false), unless the key already
            // exists, in which case the existing info is kept.
            if (value == 0)
            {
                dataCreation.remove(EntityType.ProductCatalogEntry.getValue());
            }
            else
            {
                if (!dataCreation.containsKey(EntityType.ProductCatalogEntry.getValue()))
                {
                    // The entry goes through a one-item map and putAll, which has the same effect
                    // as a single put.
                    dataCreations.put(EntityType.ProductCatalogEntry.getValue(), new ComponentEntityCreationInfo(false));
                    dataCreation.putAll(dataCreations);
                }
            }
        }
    }
}
