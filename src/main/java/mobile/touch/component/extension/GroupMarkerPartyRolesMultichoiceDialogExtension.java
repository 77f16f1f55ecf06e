/*
 * Makes the action button of a dialog save the party roles chosen for a many-activity definition.
 * afterInitialization reads the definition from the container's static data and, if the window is
 * a ContainerDialogActivity, sets a click listener there. The listener passes the definition's
 * party role ids and that same static data to the definition's map mediator. The other extension
 * callbacks do nothing.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.IContainerWindow;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;

import java.util.List;

import mobile.touch.core.activity.ContainerDialogActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.manyactivity.ManyActivityDefinition;

public class GroupMarkerPartyRolesMultichoiceDialogExtension extends BaseComponentCustomExtension
{
    /**
     * Entity key for the lookup; in the cast inside afterInitialization the same name resolves to
     * the domain class, while as the argument it is this field.
     */
    private final static Entity ManyActivityDefinition = EntityType.ManyActivityDefinition.getEntity();

    private ManyActivityDefinition _manyActivityDefinition;

    public GroupMarkerPartyRolesMultichoiceDialogExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId) throws Exception
    { }

    @Override
    public void afterInitialization() throws Exception
    {
        if (_component != null)
        {
            IContainer container = _component.getContainer();
            EntityData entityData = container.getContainerComponent().getStaticComponentData();

            // Stays null if the static data holds no such element; clicks then do nothing.
            _manyActivityDefinition = (ManyActivityDefinition) entityData.getFirstElement(ManyActivityDefinition);

            IContainerWindow containerWindow = container.getContainerWindow();
            // Only a ContainerDialogActivity window gets the listener; with any other window type
            // no listener is set here.
            if (containerWindow instanceof ContainerDialogActivity)
            {
                ((ContainerDialogActivity) containerWindow)
                        .setActionButtonListener(new View.OnClickListener()
                                                 {
                                                     @Override
                                                     public void onClick(View view)
                                                     {
                                                         // The definition is checked at click time, because
                                                         // the listener outlives afterInitialization.
                                                         if (_manyActivityDefinition != null)
                                                         {
                                                             try
                                                             {
                                                                 List<Integer> partyRoleIds = _manyActivityDefinition.getPartyRoleIds();
                                                                 // The entityData saved with the selection is the
                                                                 // static data object read when the listener was set,
                                                                 // not data read at click time.
                                                                 _manyActivityDefinition.getMapMediator().saveSelectedItems(partyRoleIds, entityData);
                                                             }
                                                             catch (Exception ex)
                                                             {
                                                                 // onClick cannot throw checked exceptions, so
                                                                 // failures from the save are handled here and the
                                                                 // click simply ends.
                                                                 ExceptionHandler.handleException(ex);
                                                             }
                                                         }
                                                     }
                                                 }
                        );
            }
        }
    }

    @Override
    public void afterInitializeChildren() throws Exception
    { }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    { }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    { }

    @Override
    public void beforeOnActionsDone(List<Integer> list)
            throws Exception
    { }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }
}
