/*
 * Blocks clicks on a survey list when the container's static data switches it off.
 * afterInitialization reads EnableSurveyList for the SurveyDefinition entity; any value other than
 * 1 clears the clickable flag and disables the list's selector. isReplaceAction then reports each
 * Click as replaced and marks the data processor, and because replacedDoAction is empty the click
 * does nothing.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;

public class SurveyListIdentifierControlExtension extends BaseComponentCustomExtension
{
    /**
     * Starts true, so clicks stay allowed when the static data or the EnableSurveyList value is
     * missing.
     */
    private boolean isClicable = true;

    public SurveyListIdentifierControlExtension(IComponent component)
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
    public boolean isReplaceAction(int actionTypeId)
    {
        boolean result = false;
        if(ActionType.Click.getValue() == actionTypeId)
        {
            if(!isClicable)
            {
                // Set on each query for a Click while the list is blocked, before the action is
                // reported as replaced.
                _component.getContainer().getComponentDataProcessor().setNotExistsEntityForCompontnt(true);
                result = true;
            }
        }

        return result;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception {
        return null;
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionsDone) throws Exception {

    }

    @Override
    public void afterInitialization() throws Exception
    {
        EntityData entityData = _component.getContainer().getContainerComponent().getStaticComponentData();

        if(entityData != null)
        {
            Object enableSurveyList = entityData.getEntityValueFromDataCollection("EnableSurveyList",
                                                                                    EntityType.SurveyDefinition.getEntity());
            if (enableSurveyList != null)
            {
                // The cast assumes the value is an Integer; 1 keeps the list clickable, and 0 or
                // any other number blocks it.
                int enable = (Integer) enableSurveyList;
                isClicable = enable == 1;

                if (!isClicable)
                {
                    MultiRowList list = findControl(_component);
                    // The selector is disabled only when the list is blocked; a value of 1 leaves
                    // it as configured.
                    list.disableSelector(true);
                }
            }
        }
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    /**
     * Reads the mediator's object and casts it to MultiRowList, throwing ClassCastException for
     * another type.
     */
    private MultiRowList findControl(IComponent component)
    {
        ComponentObjectMediator mediator = component.getComponentObjectMediator();
        MultiRowList result = (MultiRowList)mediator.getObject();

        return result;
    }
}
