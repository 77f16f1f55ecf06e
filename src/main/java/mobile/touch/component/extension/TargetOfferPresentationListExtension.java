/*
 * Only afterObjectPropertiesSet does work: it reads the Name of the OfferPresentationDefinition
 * entity from the container component's static data and sets it as the title of the activity that
 * the list mediator holds. Nothing happens when the static data is missing, the name is null or
 * empty, or the mediator has no activity.
 */
package mobile.touch.component.extension;

import android.app.Activity;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.component.componentmediator.ComponentMultiRowListMediator;

/**
 * Rozszerzenie komponentu listy TargetOfferPresentations.
 * Ustawia tytuł okna na nazwę definicji prezentacji oferty.
 */
public class TargetOfferPresentationListExtension extends BaseComponentCustomExtension
{
    public TargetOfferPresentationListExtension(IComponent component)
    {
        super(component);
    }


    @Override
    public void afterInitializeChildren() throws Exception
    {

    }


    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {

    }


    @Override
    public void afterAction(EntityData entityData, int actionTypeId) throws Exception
    {

    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionsDone) throws Exception
    {

    }


    @Override
    public boolean isReplaceAction(int actionType)
    {
        return false;
    }


    @Override
    public void afterInitialization() throws Exception
    {

    }


    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
        EntityData entityData = _component.getContainer().getContainerComponent().getStaticComponentData();

        if(entityData != null)
        {
            Entity entity = EntityType.OfferPresentationDefinition.getEntity();
            // The value is cast to String; a value of another type throws ClassCastException.
            String name = (String)entityData.getValue(entity, "Name");

            if (name != null && !name.isEmpty())
            {
                // The cast assumes the component's mediator is a ComponentMultiRowListMediator.
                ComponentMultiRowListMediator mediator =
                        (ComponentMultiRowListMediator) _component.getComponentObjectMediator();

                Activity activity = mediator.getActivity();
                if (activity != null)
                {
                    // The title is set only when a non-empty name and an activity are both
                    // present; otherwise the activity keeps its current title.
                    activity.setTitle(name);
                }
            }
        }
    }
}
