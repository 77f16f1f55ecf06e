/*
 * Before a click or action-button click is handled, this rewrites the data-collection settings
 * registered for that action type so that they match the ProductCatalogId in the collected data.
 * beforeOnActionsDone picks one of the two click types and calls prepareData with a new Action of
 * that type. prepareData has the container gather data through the action's
 * CollectingDataRelation. It then edits that relation's entity-creation map and data relationships
 * in place, following whether the catalog id is missing, zero or non-zero. The remaining hooks are
 * empty or return null or false.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentEntityCreationInfo;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentDataRelationship;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataRelationship;
import zallatia.common.entity.EntityField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;

import neon.core.component.ObservableActionType;

public class PromotedProductListExtension extends BaseComponentCustomExtension
{
    private static final String ProductCatalogIdMapping = "ProductCatalogId";
    private static final String ProductIdMapping = "ProductId";

    public PromotedProductListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {
        // ActionButtonClick is checked first. When the list holds both click types, prepareData
        // runs only once, for ActionButtonClick.
        if (actionTypeIds.contains(ObservableActionType.ActionButtonClick.getValue()))
        {
            Action action = new Action(ObservableActionType.ActionButtonClick.getValue());
            this.prepareData(action);
        }
        else if (actionTypeIds.contains(ObservableActionType.Click.getValue()))
        {
            Action action = new Action(ObservableActionType.Click.getValue());
            this.prepareData(action);
        }
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        return null;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    @Override
    public void afterInitialization() throws Exception
    {
    }

    @Override
    public void afterInitializeChildren()
    {
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    {
    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {
    }

    @Override
    public void afterAction(EntityData entityData, int actionId) throws Exception
    {
    }

    protected void prepareData(Action action) throws Exception
    {
        Map<Integer, CollectingDataRelation> actionCollectingDataRelation =  this._component.getActionsDataRequest();
        // If no relation is registered for this action type, prepareData returns without changing
        // anything.
        CollectingDataRelation collectingDataRelation = actionCollectingDataRelation.get(action.getActionTypeId());

        if (collectingDataRelation != null)
        {
            // The container collects this data according to the relation. The catalog id and
            // entity element id below are read from it, and a missing catalog id is written back
            // into it.
            EntityData data = this._component.getContainer().getData(collectingDataRelation, action);

            // This scratch map is filled inside a branch and then merged into the relation's own
            // creation map, which has already been cleared. As a result, only the entries chosen
            // in this call remain.
            Map<Integer, ComponentEntityCreationInfo> dataCreations = new HashMap<Integer, ComponentEntityCreationInfo>();

            Entity sourceEntity = EntityType.ProductCatalog.getEntity();
            EntityField sourceEntityField = new EntityField(sourceEntity, ProductCatalogIdMapping);
            Object value = data.getValue(sourceEntityField);

            // A missing catalog id is written back as 0. As with catalog id 0, no entity creation
            // is requested, so creations from an earlier call are cleared.
            if (value == null)
            {
                data.setValue(sourceEntityField, 0);
                collectingDataRelation.getDataCreation().clear();
            }
            else
            {
                Integer productCatalogId = (Integer)value;

                Map<Integer, ComponentEntityCreationInfo> dataCreation = collectingDataRelation.getDataCreation();
                Map<Integer, List<IComponentDataRelationship>> dataRelation = collectingDataRelation.getDataRelation();

                Entity entityElementEntity = EntityType.EntityElement.getEntity();
                EntityField entityElementIdField = new EntityField(entityElementEntity, "EntityElementId");
                // The entity element id is read only to decide whether an EntityFinder creation
                // should be requested.
                Object entityElementId = data.getValue(entityElementIdField);

                // An EntityFinder creation is requested only when the relation already has
                // EntityFinder relationships and the data carries an EntityElementId. If either is
                // missing, no finder creation is requested.
                boolean existEntityFinder = dataRelation.containsKey(EntityType.EntityFinder.getValue()) &&
                        entityElementId != null;

                // Example: with catalog id 5 and a finder, the creation map becomes
                // ProductCatalogEntry false plus EntityFinder true, and two ProductCatalogEntry
                // relationships are added. With catalog id 0 and a finder, the map holds only
                // EntityFinder true. With 0 and no finder, the map ends up empty.
                if (productCatalogId != 0)
                {
                    dataCreation.clear();

                    dataCreations.put(EntityType.ProductCatalogEntry.getValue(), new ComponentEntityCreationInfo(false));

                    if (existEntityFinder)
                    {
                        dataCreations.put(EntityType.EntityFinder.getValue(), new ComponentEntityCreationInfo(true));
                    }

                    dataCreation.putAll(dataCreations);

                    Entity destEntity = EntityType.ProductCatalogEntry.getEntity();
                    EntityField destEntityField = new EntityField(destEntity, ProductIdMapping);

                    EntityField productIdField = new EntityField(EntityType.Product.getEntity(), "ProductId");
                    // This links ProductCatalogEntry.ProductId to Product.ProductId. The second
                    // relationship below links ProductCatalogEntry.ProductCatalogId to
                    // ProductCatalog.ProductCatalogId.
                    IComponentDataRelationship dataRelationship = new EntityDataRelationship(destEntityField, false,
                                    productIdField);
                    // Only the creation map is cleared beforehand. The data-relation map is not
                    // cleared here, and both relationships are added on every call with a non-zero
                    // catalog id.
                    collectingDataRelation.addDataRelation(destEntity.getId(), dataRelationship);

                    EntityField destEntityField1 = new EntityField(destEntity, ProductCatalogIdMapping);
                    EntityField productCatalogIdField = new EntityField(EntityType.ProductCatalog.getEntity(),
                                    "ProductCatalogId");
                    IComponentDataRelationship dataRelationship1 = new EntityDataRelationship(destEntityField1, false,
                                    productCatalogIdField);
                    collectingDataRelation.addDataRelation(destEntity.getId(), dataRelationship1);
                }
                else
                {
                    // When the catalog id is zero, no ProductCatalogEntry creation or
                    // relationships are set up. At most the EntityFinder creation is kept.
                    dataCreation.clear();

                    if (existEntityFinder)
                    {
                        dataCreations.put(EntityType.EntityFinder.getValue(), new ComponentEntityCreationInfo(true));
                        dataCreation.putAll(dataCreations);
                    }
                }
            }
        }
    }
}
