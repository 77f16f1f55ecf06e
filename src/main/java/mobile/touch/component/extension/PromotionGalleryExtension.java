/*
 * After the component initializes, this tells the activity hosting it to hide its home menu item,
 * provided the component has an object mediator. Every other hook has an empty body, returns null,
 * or returns false.
 */
package mobile.touch.component.extension;

import zallatia.common.IActivity;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;

import java.util.List;

public class PromotionGalleryExtension extends BaseComponentCustomExtension
{
    public PromotionGalleryExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void beforeOnActionsDone(List<Integer> tList)
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
    {
        return null;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    @Override
    public void afterInitialization()
    {
        // The menu setting is applied only from this hook, once each time the component finishes
        // initializing.
        this.initializeExtension();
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
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {
    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
    {
    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
    {
    }

    private void initializeExtension()
    {
        ComponentObjectMediator componentObjectMediator = this._component
                .getComponentObjectMediator();

        if (componentObjectMediator != null)
        {
            // The cast expects the mediator's activity to implement IActivity. When there is no
            // mediator, the menu item is left unchanged.
            IActivity activity = (IActivity) componentObjectMediator.getActivity();
            activity.setHideHomeMenuItem(true);
        }
    }
}
