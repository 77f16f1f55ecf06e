/*
 * A Refresh is kept out of the normal flow until the component holds static data that carries a
 * product scope object id. isReplaceAction reports a Refresh as replaced while static data is
 * missing or has no ProductScopeObjectId value for entity 264, and replacedDoAction has an empty
 * body. afterProcessComponentData stores the data of a processed Refresh as the component's static
 * data, but only while no static data is set. Both methods use the same static data slot, so after
 * the first stored Refresh result the replace check depends only on the id inside it.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;

import java.util.List;

import neon.core.component.ActionType;

public class ProductScopeObjectPropertiesListExtension extends BaseComponentCustomExtension
{
    /**
     * This entity id is paired with the mapping name below to read the product scope object id out
     * of the static data.
     */
    private static final int ProductScopeObjectEntityId = 264;
    private static final String ProductScopeObjectIdMapping = "ProductScopeObjectId";

    public ProductScopeObjectPropertiesListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        boolean isRefreshAction = action.getActionTypeId() == ActionType.Refresh.getValue();
        boolean isStaticComponentDataMissing = this._component.getStaticComponentData() == null;

        // Static data is set only once. Data from a later Refresh is not stored after any static
        // data exists, so it cannot overwrite the first value.
        if (isRefreshAction && isStaticComponentDataMissing)
        {
            this._component.setStaticComponentData(componentData);
        }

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
    public void afterInitializeChildren() throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        // For example, a Refresh with no static data gives true. A Refresh whose static data holds
        // object id 42 gives false. Any non-Refresh action type gives false.
        boolean result = false;

        if (actionTypeId == ActionType.Refresh.getValue())
        {
            EntityData staticComponentData = this._component.getStaticComponentData();

            if (staticComponentData == null)
            {
                result = true;
            }
            else
            {
                Entity productScopeObjectEntity = new Entity(ProductScopeObjectEntityId);
                // The cast expects an Integer or null. A null id is treated the same as missing
                // static data and marks the Refresh as replaced.
                Integer productScopeObjectId = (Integer) staticComponentData.getEntityValueFromDataCollection(ProductScopeObjectIdMapping, productScopeObjectEntity);

                if (productScopeObjectId == null)
                {
                    result = true;
                }
            }
        }

        return result;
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

    @Override
    public void beforeOnActionsDone(List<Integer> list) throws Exception
    {
    }
}
