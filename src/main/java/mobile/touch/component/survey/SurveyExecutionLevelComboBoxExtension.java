/*
 * Manages a combo box for choosing which element a survey concerns, based on the survey
 * definition's execution level. afterInitialization must run before afterAction. It captures the
 * ComboBox, sets its enabled and validation state from the container's static data, and caches the
 * first CommunicationExecution and Survey found there. On each Refresh the state is recomputed
 * from the refresh data. For a new survey whose definition names an execution-level element but
 * that has no concerned element yet, rows already executed in the current communication step are
 * removed. This happens only when the step's task definition does not allow multiple executions in
 * the communication.
 */
package mobile.touch.component.survey;

import android.util.Pair;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyDefinition;
import mobile.touch.domain.entity.survey.SurveyExecutionLevel;
import mobile.touch.repository.survey.SurveyDefinitionRepository;

import neon.core.component.ActionType;
import neon.core.component.NeoNComponentObjectMediator;

public class SurveyExecutionLevelComboBoxExtension extends BaseComponentCustomExtension
{
    /**
     * Entity descriptors are resolved once, when the class is loaded, and shared by all instances.
     */
    private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
    private static final Entity SurveyDefinitionEntity = EntityType.SurveyDefinition.getEntity();
    private static final Entity SurveyEntity = EntityType.Survey.getEntity();
    private static final String ConcernsEntityElementFieldMapping = "ConcernsEntityElementId";
        
    private ComboBox _control;
    private CommunicationExecution _communicationExecution;
    private Survey _survey;
    /**
     * Each extension instance gets its own repository, created with a null argument.
     */
    private SurveyDefinitionRepository _surveyDefinitionRepository = new SurveyDefinitionRepository(null);    
    
    public SurveyExecutionLevelComboBoxExtension(final IComponent component) throws Exception
    {
        super(component);
    }

    @Override
    public void afterAction(final EntityData data, final int actionTypeId) throws Exception
    {
        
        if (actionTypeId == ActionType.Refresh.getValue())
        {
            // Runs even when data is null; updateControlStatus then leaves the control unchanged.
            updateControlStatus(data);
            
            // Both values are cached from the static data at initialization, and row filtering is
            // skipped if either is missing.
            if (_survey != null && _communicationExecution != null)
            {
                if(_survey.getState() == EntityState.New)
                {
                    SurveyDefinition surveyDefinition = _survey.getSurveyDefinition();
                    
                    // Filtering applies only when the definition sets an execution-level element
                    // and the survey does not yet have a concerned element.
                    if (surveyDefinition.getSurveyExecutionLevelElementId() != null && _survey.getConcernsEntityElementId() == null)
                    {
                        CommunicationStep currentStep = _communicationExecution.getCurrentStep();
                    
                        if (currentStep != null)
                        {
                            int surveyDefinitionId = surveyDefinition.getId();                           
                            CommunicationTaskDefinitionInfo taskDefinitionInfo = currentStep.getCommunicationTaskDefinitionInfo(EntityType.SurveyDefinition.getValue(), surveyDefinitionId);
                            
                            // When the step has no task info for this definition, or multiple
                            // executions are allowed, all rows stay.
                            if (taskDefinitionInfo != null && !taskDefinitionInfo.isAllowMultipleExecutionInCommunication())
                            {
                                removeElementWithExecutionInCurrentCommunication(surveyDefinitionId);
                            }                            
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterInitialization() throws Exception
    {
        ComponentObjectMediator componentMediator = _component.getComponentObjectMediator();
        
        this._control = (ComboBox)componentMediator.getObject();
        
        // The same static data is read again by the two find methods below.
        EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();        
        updateControlStatus(staticComponentData);
        findCommunicationExecutionEntity();
        findSurveyEntity();
    }

    @Override
    public void afterInitializeChildren() throws Exception {}

    @Override
    public void afterObjectPropertiesSet() throws Exception {}

    @Override
    public EntityData afterProcessComponentData(final Action action, final EntityData componentData)
    {
        return null;
    }

    @Override
    public void beforeAction(final EntityData data, final Action action)
    {
        
    }

    @Override
    public void beforeOnActionsDone(final List<Integer> actionTypeIds) {}

    @Override
    public boolean isReplaceAction(final int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(final EntityData data, final int actionTypeId) {}
    
    private void findCommunicationExecutionEntity()
            throws LibraryException
    {
        EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();
        // Cached once at initialization; afterAction checks it for null before using it.
        _communicationExecution = (CommunicationExecution)componentData.getFirstElement(CommunicationExecutionEntity);        
    }
    
    private void findSurveyEntity()
            throws LibraryException
    {
        EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();
        _survey = (Survey)componentData.getFirstElement(SurveyEntity);
    }
    
    /**
     * Removes combo rows whose concerned entity and element already have a Survey task execution
     * for this definition in the current step definition. Matching rows are gathered first and
     * removed after the loop, so the collection is not changed while it is being iterated. The
     * caller has already checked that a current step exists.
     */
    private void removeElementWithExecutionInCurrentCommunication(final int surveyDefinitionId)
            throws Exception
    {
        ComboBoxManager manager = _control.getManager();
        IDataSource dataSource = manager.getDataSource();      
        
        List<DataRow> toDelete = null;

        DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
        int communicationStepDefinitionId = _communicationExecution.getCurrentStep().getCommunicationStepDefinitionId();
        
        boolean loadIndex = false;
        int concernEntityIdIdx = 0;
        int concernEntityElementIdIdx = 0;
        
        for (DataRow row : dataRowCollection)
        {     
            // Column indexes are looked up from the first row only and reused for every row, so
            // all rows must share one column layout. An empty collection skips the loop and
            // removes nothing.
            if (!loadIndex)
            {
                concernEntityIdIdx = row.getColumnId("ConcernEntityId");
                concernEntityElementIdIdx = row.getColumnId("ConcernEntityElementId");
                loadIndex = true;
            }
            
            Integer concernEntityId = row.getValueAsInt(concernEntityIdIdx);
            Integer concernEntityElementId = row.getValueAsInt(concernEntityElementIdIdx);
            
            // Only the presence of at least one matching execution matters; the executions
            // themselves are not read.
            Iterator<CommunicationTaskExecution> executionsIterator = _communicationExecution
                    .getTaskExecutions(EntityType.Survey.getValue(), surveyDefinitionId, null, null, null, concernEntityId, concernEntityElementId, false, communicationStepDefinitionId)
                    .iterator();
            
            if (executionsIterator.hasNext())
            {
                // The list is created only when a first match is found, so a null list means there
                // is nothing to remove.
                if (toDelete == null)
                {
                    toDelete = new ArrayList<DataRow>();
                }
                
                toDelete.add(row);
            }
        }
        
        if (toDelete != null)
        {
            dataRowCollection.removeAll(toDelete);
        }
        
    }
    
    /**
     * Enables the control only when the data names a survey definition whose execution level is
     * neither Author nor PartyRole, and the survey has no concerned element yet. Example: a level
     * of Author disables the control. Another level with ConcernsEntityElementId null enables it.
     * Any non-null ConcernsEntityElementId disables it. Null data changes nothing.
     */
    private void updateControlStatus(final EntityData componentData)
            throws Exception
    {
        SurveyExecutionLevel executionLevel = null;
        boolean isActive = true;
        
        if (componentData != null)
        {
            Integer concernsEntityElementIdValue = (Integer)componentData.getEntityValueFromDataCollection(ConcernsEntityElementFieldMapping, SurveyEntity);
            Integer surveyDefinitionId = (Integer)componentData.getEntityValueFromDataCollection("Id", SurveyDefinitionEntity);
            // When no definition id is present the repository is not called, and the level stays
            // null, which disables the control.
            Pair<SurveyExecutionLevel, Integer> executionLevelDetails = (surveyDefinitionId == null) ? null : _surveyDefinitionRepository.getExecutionLevelDetails(surveyDefinitionId); 
            
            if (executionLevelDetails != null)
            {
                executionLevel = executionLevelDetails.first;
            }           

            boolean disableExecutionLevelControl = surveyDefinitionId == null || executionLevel == null || executionLevel.equals(SurveyExecutionLevel.Author) || executionLevel.equals(SurveyExecutionLevel.PartyRole);        
            isActive = !(disableExecutionLevelControl || concernsEntityElementIdValue != null);            
            
            _control.setEnabled(isActive);

            // An inactive control has its hard-required state cleared. An active one instead has
            // its rule values refreshed through the mediator, which must be a
            // NeoNComponentObjectMediator for the cast.
            if (!isActive)
            {
                _control.setHardRequired(isActive);                
            }
            else 
            {
                ((NeoNComponentObjectMediator)_component.getComponentObjectMediator()).refreshRuleValues();
            }
            
            // Validation follows the active state, so a disabled control is never validated.
            _control.setEnableValidation(isActive);            
        }        
    }
}
