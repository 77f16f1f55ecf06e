/*
 * Takes the component's MultiRowList once, in the constructor, and after every SetFiltersMap or
 * SetSortCriteria action sets its minimum height to the Unit built from "-2px". Every other hook
 * is empty or returns false.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.common.layout.Unit;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.List;

import neon.core.component.ActionType;

/**
 * Ustawienie minimalnej wysokości listy zdefiniowanych ankiet po filtrowaniu lub sortowaniu.
 */
public class SurveyDefinitionListIdentifierControlExtension extends BaseComponentCustomExtension
{
    private MultiRowList _listControl;

    public SurveyDefinitionListIdentifierControlExtension(IComponent component)
    {
        super(component);

        // The control is looked up at construction, so a mediator that is missing or does not hold
        // a MultiRowList fails here rather than at the first action.
        _listControl = findControl(component);
    }

    @Override
    public void afterInitializeChildren() throws Exception {

    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception {

    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId) throws Exception
    {
        if (actionTypeId == ActionType.SetFiltersMap.getValue() || actionTypeId == ActionType.SetSortCriteria.getValue())
        {
            // Only these two action ids reach this line; any other action leaves the list's
            // minimum height as it was.
            _listControl.setMinHeight(new Unit("-2px"));
        }
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId) {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionsDone) throws Exception {

    }

    @Override
    public boolean isReplaceAction(int actionType)
    {
        return false;
    }

    @Override
    public void afterInitialization() throws Exception {

    }

    @Override
    public void afterObjectPropertiesSet() throws Exception {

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
