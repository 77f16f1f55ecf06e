/*
 * Configures the survey selection combo box in a survey header. The constructor records the
 * container id of the previous activity. afterInitialization captures the survey combo and turns
 * off background refresh on it. It also reads from the static data whether a party role is preset
 * and which survey definition is fixed, taking that either directly or from the Survey's
 * SurveyDefinition. On each Refresh it finds the party combo if it is not yet known. If no
 * definition is fixed, it removes user-survey rows when user surveys should be hidden or a party
 * is selected. A fixed definition is selected and the combo is locked. Before each Refresh the
 * data is marked as a survey definition preview when the previous container was the survey card or
 * the survey list.
 */
package mobile.touch.component.survey;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.controls.combobox.ComboBox;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.core.TouchApplication;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.survey.SurveyDefinition;

import neon.core.component.ActionType;

public class SurveyHeaderComboBoxExtension  extends BaseComponentCustomExtension
{
    public static final int SurveyListContainerId = 1304;
    public static final int SurveyCardContainerId = 1306;
    /**
     * Original component id used to find the party combo box in the same container.
     */
    private static final int PartyOriginalComponentId = 29472;
    
    private ComboBox _party;
    private ComboBox _survey;
    private Integer _surveyDefinitionId;
    /**
     * Stays true unless initialization finds a preset party role id.
     */
    private boolean _showUserSurvey = true;
    private Integer _prevContainerId;
    
    public SurveyHeaderComboBoxExtension(IComponent component)
    {
        super(component);
        // The casts require the activity to be a TouchActivity whose application is a
        // TouchApplication, and a previous activity must exist when this extension is constructed.
        TouchActivity activity = (TouchActivity)this.getComponent().getActivity();
        _prevContainerId = ((TouchApplication)activity.getApplication()).getPrevActivity().getContainerId();
    }

    @Override
    public void afterAction(EntityData data, int actionTypeId) throws Exception
    {
        if(actionTypeId == ActionType.Refresh.getValue())
        {
            // The lookup is repeated on each Refresh until a party combo is found, and the result
            // is then cached.
            if(_party == null)
            {
                _party = (ComboBox)_component.getContainer().getOriginalComponent(PartyOriginalComponentId).getComponentObjectMediator().getObject();
         
                if(_party != null)
                {
                    // Background refresh is turned off here as well, matching the survey combo's
                    // setting made at initialization.
                    _party.getManager().setRefreshInBackground(false);
                }
            }         
                 
            
            boolean isSelectedUser = _party != null && _party.getSelectedObject() != null;
            
            // Example: with no fixed definition and a preset party role, user surveys are removed.
            // With no preset role but a party picked by the user, they are removed as well. With
            // neither, all rows are kept.
            if (_surveyDefinitionId == null && (!_showUserSurvey || isSelectedUser))
            {            
                IDataSource dataSource =  _survey.getManager().getDataSource();
                DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
            
                Collection<DataRow> toDelete = new ArrayList<DataRow>();
                
                if (dataRowCollection != null)
                {
                    for (DataRow item : dataRowCollection)
                    {
                        Boolean isUserSurvey = item.getValueAsBoolean("IsUserSurvey");
                        
                        if (isUserSurvey)
                        {
                            toDelete.add(item);
                        }                    
                    }
                    
                    // Rows are removed after the loop so the collection is not changed during
                    // iteration.
                    dataRowCollection.removeAll(toDelete);
                }
            }
            
            // A fixed definition overrides the user's choice; the value is selected and the combo
            // is disabled on every Refresh.
            if (_surveyDefinitionId != null)
            {
               _survey.setSelectedValue(_surveyDefinitionId);
               _survey.setEnabled(false);
            }
        }        
    }

    @Override
    public void afterInitialization() throws Exception
    {
        _survey = (ComboBox)_component.getComponentObjectMediator().getObject();
        _survey.getManager().setRefreshInBackground(false);
        
        EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();
        
        if(staticComponentData != null)
        {
            Entity partyRole = EntityType.PartyRole.getEntity();
            Integer partyRoleId = (Integer)staticComponentData.getEntityValueFromDataCollection("Id", partyRole);
            // User surveys are shown only when no party role is preset.
            _showUserSurvey = partyRoleId == null;            
            
            EntityField surveyDefinitionEntityField = new EntityField(EntityType.SurveyDefinition.getEntity(), "Id");
            _surveyDefinitionId = (Integer)staticComponentData.getValue(surveyDefinitionEntityField);
            
            // Falls back to the Survey's definition object when no SurveyDefinition Id is present
            // directly.
            if (_surveyDefinitionId == null)
            {
                EntityField surveyEntityField = new EntityField(EntityType.Survey.getEntity(), "SurveyDefinition");
                SurveyDefinition surveyDefinition = (SurveyDefinition)staticComponentData.getValue(surveyEntityField);
                
                if (surveyDefinition != null)
                {
                    _surveyDefinitionId = surveyDefinition.getId();
                }
            }
        }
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
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws LibraryException
    {
        if(action.getActionTypeId() == ActionType.Refresh.getValue())
        {
            EntityField comunicationIdEntityField = new EntityField(EntityType.Communication.getEntity(), "CommunicationId");
            Integer communicationId = (Integer)componentData.getValue(comunicationIdEntityField);
            
            if(communicationId != null)
            {
                componentData.setValue(comunicationIdEntityField, communicationId);
            }
        }
        
        // Returns null, and any data changes are made in place.
        return null;
    }

    @Override
    public void beforeAction(EntityData data, Action action)
    {
        if(action.getActionTypeId() == ActionType.Refresh.getValue())
        {
        	setIsSurveyDefinitionPreviewModuleFlag(data);
        }
    }
    
	@Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
    {

    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {        
        return false;
    }

    @Override
    public void replacedDoAction(EntityData data, int actionTypeId)
    {

    }
    
    /**
     * Sets IsSurveyDefinitionPreviewModule to 1 on the SurveyDefinition entity only when the
     * previous container was the survey card (1306) or the survey list (1304). Otherwise the data
     * is left unchanged.
     */
    private void setIsSurveyDefinitionPreviewModuleFlag(EntityData data)
	{
		if(_prevContainerId == SurveyCardContainerId || _prevContainerId == SurveyListContainerId)
		{
			data.setValue(EntityType.SurveyDefinition.getEntity(), "IsSurveyDefinitionPreviewModule", 1);
		}
	}
}
