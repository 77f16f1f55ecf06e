/*
 * Drives a party combo box on a survey form. Before data is used, afterProcessComponentData clears
 * the party role Id from the data when it equals the current user's id, so the user's own role
 * does not count as a preset party. After each Refresh that carries data, it reads the party role
 * id and the survey definition's IsUserSurvey flag. From these it clears the selection for user
 * surveys and sets whether the box is enabled, required and validated. afterInitialization must
 * run before any Refresh because it sets _party.
 */
package mobile.touch.component.survey;

import zallatia.common.ApplicationContext;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.controls.combobox.ComboBox;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;

public class PartyRoleForSurveyComboBoxExtension extends BaseComponentCustomExtension
{
    private ComboBox _party;

    public PartyRoleForSurveyComboBoxExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(final EntityData data, int actionTypeId) throws Exception
    {
        if (actionTypeId == ActionType.Refresh.getValue() && data != null)
        {
            Entity partyRole = EntityType.PartyRole.getEntity();
            Integer partyRoleId = (Integer)data.getEntityValueFromDataCollection("Id", partyRole);
            
            Entity surveyDefinition = EntityType.SurveyDefinition.getEntity();
            Boolean temp = (Boolean)data.getEntityValueFromDataCollection("IsUserSurvey", surveyDefinition);
            // A missing flag counts as not a user survey for enabling. The raw value is still used
            // below for the required state.
            boolean isUserSurvey = temp == null ? false : temp;
            
            if (isUserSurvey)
            {
                _party.getManager().clearSelection();                
            }
            
            // Example: no party role and IsUserSurvey false gives enabled and required. No party
            // role and a null flag gives enabled but not required. A user survey or a preset party
            // role gives neither.
            boolean enabled = partyRoleId == null && !isUserSurvey;
            boolean required = partyRoleId == null && temp != null && !isUserSurvey;
            
            _party.setEnabled(enabled);
            _party.setRequired(required);
            // Validation is switched on only when the box is required, so a disabled box is never
            // validated.
            _party.setEnableValidation(required);
        }
    }

    @Override
    public void afterInitialization() throws Exception
    {
        _party = (ComboBox)_component.getComponentObjectMediator().getObject();
    }

    @Override
    public void afterInitializeChildren() throws Exception {}

    @Override
    public void afterObjectPropertiesSet() throws Exception {}

    @Override
    public EntityData afterProcessComponentData(final Action action, final EntityData componentData)
    {
        int usrId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        
        Entity partyRole = EntityType.PartyRole.getEntity();
        Integer partyRoleId = (Integer)componentData.getEntityValueFromDataCollection("Id", partyRole);
        
        // The null check comes first because the comparison unboxes partyRoleId to compare it by
        // value with the int user id.
        if(partyRoleId != null && partyRoleId == usrId)
        {
            EntityField partyRoleIdField = new EntityField(partyRole, "Id");
            componentData.setValue(partyRoleIdField, null);
        }
        
        // The data is changed in place, and null is returned.
        return null;
    }

    @Override
    public void beforeAction(final EntityData data, final Action action) {}

    @Override
    public void beforeOnActionsDone(final List<Integer> actionTypeIds) {}

    @Override
    public boolean isReplaceAction(final int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(final EntityData data, final int actionTypeId) {}
}
