/*
 * Marks a messages tab page's data with IsMessageTab set to 1 and the logged-in user's id as the
 * party role Id. On a Refresh action, these two values are written into the component data that
 * was just processed. On a RefreshStaticData action, and once after object properties are set,
 * updateStaticComponentData builds a new EntityData holding the same two values and sets it as the
 * component's static data. The user id is read from the application context at each call.
 */
package mobile.touch.component.extension;

import zallatia.common.ApplicationContext;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;

/**
 * Extension for tab page dedicated for Messages.
 *
 */
public class MessageTabPageExtension extends BaseComponentCustomExtension
{

    /**
     * Value written to the TabProperties IsMessageTab field in both the processed data and the
     * static data.
     */
    private static final int IsMessagetabPage = 1;

    /**
     * Constructor.
     *
     * @param component Component.
     */
    public MessageTabPageExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
        throws Exception
    {
        int actionTypeId = action.getActionTypeId();

        // Only Refresh is handled here; RefreshStaticData is handled in beforeAction instead.
        if (actionTypeId == ActionType.Refresh.getValue())
        {
            Entity tabPropertiesEntity = EntityType.TabProperties.getEntity();
            EntityField isMessageTabEntityField = new EntityField(tabPropertiesEntity, "IsMessageTab");

            Entity partyRoleEntity = EntityType.PartyRole.getEntity();
            EntityField userPartyRoleIdEntityField = new EntityField(partyRoleEntity, "Id");
            int loggedUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            componentData.setValue(isMessageTabEntityField, IsMessagetabPage);
            // Both values are written into the passed data in place, while the method still
            // returns null.
            componentData.setValue(userPartyRoleIdEntityField, loggedUserId);
        }

        return null;
    }

    @Override
    public void beforeAction(EntityData startingEntityData, Action action)
        throws Exception
    {
        int actionTypeId = action.getActionTypeId();

        if (actionTypeId == ActionType.RefreshStaticData.getValue())
        {
            updateStaticComponentData();
        }
    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {
        //update after tab was created
        updateStaticComponentData();
    }

    public void updateStaticComponentData()
            throws Exception
    {
        // A new EntityData holding only these two values is built, instead of editing the existing
        // static data.
        EntityData entityData = new EntityData();

        Entity tabPropertiesEntity = EntityType.TabProperties.getEntity();
        EntityField isMessageTabEntityField = new EntityField(tabPropertiesEntity, "IsMessageTab");

        Entity partyRoleEntity = EntityType.PartyRole.getEntity();
        EntityField userPartyRoleIdEntityField = new EntityField(partyRoleEntity, "Id");
        int loggedUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        entityData.setValue(isMessageTabEntityField, IsMessagetabPage);
        entityData.setValue(userPartyRoleIdEntityField, loggedUserId);

        // The freshly built object is set as this component's static data.
        this._component.setStaticComponentData(entityData);
    }

    @Override
    public void afterAction(EntityData startingEntityData, int actionTypeId) throws Exception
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
        return false;
    }

    @Override
    public void replacedDoAction(EntityData startingEntityData,  int actionTypeId)
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> listOnActionsDoneForIds) throws Exception
    {

    }
}
