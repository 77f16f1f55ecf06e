/*
 * Enables or disables an action schema filter control on each refresh, depending on whether any
 * action schema exists for the current party role type. The control is fetched from the
 * component's mediator in afterInitialization, so that hook must run before beforeAction uses it.
 * The remaining hooks do nothing.
 */
package mobile.touch.component.actionschema;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.controls.actionschema.ActionSchemaFilterView;
import mobile.touch.domain.EntityType;
import mobile.touch.repository.actionschema.ActionSchemaFilterListRepository;

import neon.core.component.ActionType;

public class ActionSchemaFilterDefinitionExtension extends BaseComponentCustomExtension
{
    private static final String PartyRoleTypeIdMapping = "Id";

    private static final Entity PartyRoleTypeEntity = EntityType.PartyRoleType.getEntity();

    private ActionSchemaFilterView _control;

    public ActionSchemaFilterDefinitionExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId) throws Exception
    {
    }

    @Override
    public void afterInitialization() throws Exception
    {
        // Cached once for later hooks. The cast fails if the mediator holds some other control
        // type.
        this._control = (ActionSchemaFilterView)this._component.getComponentObjectMediator().getObject();
    }

    @Override
    public void afterInitializeChildren()
    {
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {
        // Only refresh actions touch the control. Every other action type passes through
        // unchanged.
        if (action.getActionTypeId() == ActionType.Refresh.getValue())
        {
            // The party role type id is read from the PartyRoleType entity under the "Id" mapping,
            // and the cast assumes the stored value is an Integer or null.
            Integer partyRoleTypeId = (Integer)entityData.getEntityValueFromDataCollection(
                    PartyRoleTypeIdMapping,
                    PartyRoleTypeEntity);

            boolean showFilter = ActionSchemaFilterListRepository.isAnyActionSchema(partyRoleTypeId);

            // When the repository reports no schema, the filter is disabled rather than hidden.
            this._control.setEnabled(showFilter);
        }
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionIds) throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        // Returns false for every action type, so this extension never takes over an action.
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {
    }
}
