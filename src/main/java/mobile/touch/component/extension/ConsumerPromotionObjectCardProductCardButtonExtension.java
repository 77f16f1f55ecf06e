/*
 * Hooks a button component so that, when a Click action is about to complete, the data request for
 * that click is reshaped before it goes on. prepareData looks up the data request registered for
 * the Click action type and reads the product catalog id from the container's data. Depending on
 * that id, it either clears the requested entity creations or asks for a new product catalog entry
 * whose product id and catalog id are linked to the Product and ProductCatalog fields. The other
 * lifecycle hooks do nothing, and isReplaceAction returns false, so the component's own action
 * still runs.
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

public class ConsumerPromotionObjectCardProductCardButtonExtension extends BaseComponentCustomExtension
{
    /**
     * Field name read from ProductCatalog and used again as the ProductCatalogEntry field it is
     * linked to.
     */
    private static final String ProductCatalogIdMapping = "ProductCatalogId";
    /**
     * Field name used on both sides of the link from Product to ProductCatalogEntry.
     */
    private static final String ProductIdMapping = "ProductId";

    public ConsumerPromotionObjectCardProductCardButtonExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData data, int actionId) throws Exception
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
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData data, Action action) throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {
        // Only a Click among the pending action types triggers preparation, and the new Action
        // exists only to carry the Click type id into the lookup in prepareData.
        if (actionTypeIds.contains(ObservableActionType.Click.getValue()))
        {
            Action action = new Action(ObservableActionType.Click.getValue());

            this.prepareData(action);
        }
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData data, int actionId)
    {

    }

    protected void prepareData(Action action) throws Exception
    {
        // The request map is keyed by action type id, so if no request is registered for Click the
        // method returns without changing anything.
        Map<Integer, CollectingDataRelation> actionCollectingDataRelation = _component.getActionsDataRequest();
        CollectingDataRelation collectingDataRelation = actionCollectingDataRelation.get(action.getActionTypeId());

        if (collectingDataRelation != null)
        {
            // The data is fetched through the container with this request, so the catalog id read
            // below is what the container holds at click time.
            EntityData data = _component.getContainer().getData(collectingDataRelation, action);
            Map<Integer, ComponentEntityCreationInfo> dataCreations = new HashMap<Integer, ComponentEntityCreationInfo>();

            Entity sourceEntity = EntityType.ProductCatalog.getEntity();
            EntityField sourceEntityField = new EntityField(sourceEntity, ConsumerPromotionObjectCardProductCardButtonExtension.ProductCatalogIdMapping);

            Object value = data.getValue(sourceEntityField);
            if (value == null)
            {
                // A missing catalog id is stored as 0. As with catalog id 0, no entity creation
                // is requested, so creations from an earlier click are cleared.
                data.setValue(sourceEntityField, 0);
                collectingDataRelation.getDataCreation().clear();
            }
            else
            {
                // The value must be an Integer, because any other type throws ClassCastException
                // here.
                Integer productCatalogId = (Integer)value;
                // Example: catalog id 7 requests one ProductCatalogEntry creation and links its
                // ProductId and ProductCatalogId fields, while id 0 takes the else branch and
                // requests nothing.
                if (productCatalogId != 0)
                {
                    // Clearing first leaves the ProductCatalogEntry request as the only creation,
                    // whatever an earlier click added.
                    collectingDataRelation.getDataCreation().clear();

                    dataCreations.put(EntityType.ProductCatalogEntry.getValue(), new ComponentEntityCreationInfo(false));
                    collectingDataRelation.getDataCreation().putAll(dataCreations);

                    Entity destEntity = EntityType.ProductCatalogEntry.getEntity();

                    EntityField destEntityField = new EntityField(destEntity, ConsumerPromotionObjectCardProductCardButtonExtension.ProductIdMapping);
                    EntityField sourceEntityField1 = new EntityField(EntityType.Product.getEntity(), ConsumerPromotionObjectCardProductCardButtonExtension.ProductIdMapping);
                    // ProductCatalogEntry.ProductId is the destination and Product.ProductId the
                    // source, and both relations are registered under the ProductCatalogEntry
                    // entity id.
                    IComponentDataRelationship dataRelationship = new EntityDataRelationship(destEntityField, false, sourceEntityField1);
                    collectingDataRelation.addDataRelation(destEntity.getId(), dataRelationship);

                    EntityField destEntityField1 = new EntityField(destEntity, ConsumerPromotionObjectCardProductCardButtonExtension.ProductCatalogIdMapping);
                    EntityField sourceEntityField2 = new EntityField(EntityType.ProductCatalog.getEntity(), ConsumerPromotionObjectCardProductCardButtonExtension.ProductCatalogIdMapping);
                    IComponentDataRelationship dataRelationship1 = new EntityDataRelationship(destEntityField1, false, sourceEntityField2);
                    collectingDataRelation.addDataRelation(destEntity.getId(), dataRelationship1);
                }
                else
                {
                    collectingDataRelation.getDataCreation().clear();
                }
            }
        }
    }
}
