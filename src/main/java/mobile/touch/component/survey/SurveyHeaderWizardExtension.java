/*
 * Guards a survey header wizard so that only one survey is open in a wizard at a time, and links
 * the saved survey to the current communication execution. On its first afterInitialization call
 * it swaps the wizard's save and end handlers for wrappers. The wrappers release the Survey claim
 * held in the shared WizardInProgressInfoProvider and then call the wizard's own handlers. Each
 * afterInitialization call either closes the activity, when another survey holds the claim or is
 * being edited, or takes the claim and reloads the static survey and communication execution. On
 * Save, beforeOnActionsDone first decides whether a new Survey entity is created, and
 * afterProcessComponentData then either attaches the existing survey or fills in the new one.
 */
package mobile.touch.component.survey;

import android.widget.Toast;

import zallatia.common.IActivity;
import zallatia.common.WizardInProgressInfoProvider;
import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentEntityCreationInfo;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.controls.wizard.Wizard;

import java.util.List;
import java.util.Map;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.survey.Survey;

import neon.core.component.ObservableActionType;

public class SurveyHeaderWizardExtension extends BaseComponentCustomExtension
{
    /**
     * Localized message shown in a long toast when the survey claim is refused.
     */
    private final static String CANT_CREATE_SURVEY_MESSAGE = Dictionary.getInstance().translate("d7df04c5-68b6-4e86-808e-675edd9c1514", "Nie można utworzyć ankiety, ponieważ trwa edycja innej ankiety.", ContextType.UserMessage);

    /**
     * Entity descriptors used as keys when reading and adding elements in EntityData.
     */
    private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
    private static final Entity SurveyEntity = EntityType.Survey.getEntity();

    private Wizard _wizard;
    /**
     * Makes the handler wrapping run once; a second run would capture the wrappers themselves as
     * the originals, and each wrapper would then call itself without end.
     */
    private boolean _extensionInitialized;
    /**
     * True while this instance holds the Survey entry in the shared provider; the save and end
     * wrappers reset it, so a later afterInitialization call claims again.
     */
    private boolean _claimRegistered;

    /**
     * The wizard's own handlers, captured before replacement and called after the claim is
     * released; either may be null.
     */
    private OnSaveClicked _originalSaveClick;
    private OnEndClicked _originalOnEndClicked;

    private CommunicationExecution _communicationExecution;
    private Survey _survey;

    /**
     * Field mapping read from the collected Survey data on Save to set the survey's concerns
     * entity element id.
     */
    private final static String ConcernsEntityElementFieldMapping = "ConcernsEntityElementId";

    /**
     * The claim is released before the original handler runs, so it is already gone even if that
     * handler throws.
     */
    private OnEndClicked _onEndClicked = new OnEndClicked()
    {
        @Override
        public void endClicked(boolean success)
                throws Exception
        {
            _claimRegistered = false;
            WizardInProgressInfoProvider.getInstance().setWizardInProgress(false);
            WizardInProgressInfoProvider.getInstance().removeEntityInWizard(EntityType.Survey.getEntity());

            if (_originalOnEndClicked != null)
                _originalOnEndClicked.endClicked(success);
        }
    };

    /**
     * Same release sequence as the end wrapper, run when the wizard's save is clicked.
     */
    private OnSaveClicked _onSaveClicked = new OnSaveClicked()
    {
        @Override
        public void saveClicked() throws Exception
        {
            _claimRegistered = false;
            WizardInProgressInfoProvider.getInstance().setWizardInProgress(false);
            WizardInProgressInfoProvider.getInstance().removeEntityInWizard(EntityType.Survey.getEntity());

            if (_originalSaveClick != null)
                _originalSaveClick.saveClicked();
        }
    };


    /**
     * Constructor.
     * @param component Header wizard component.
     */
    public SurveyHeaderWizardExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData componentData, int actionTypeId) throws Exception
    {

    }

    @Override
    public void afterInitialization() throws Exception
    {
        if (!_extensionInitialized)
        {
            ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();

            // The mediator's object must be a Wizard; any other type fails here with
            // ClassCastException.
            _wizard = (Wizard) componentObjectMediator.getObject();

            _originalSaveClick = _wizard.getOnSaveClicked();
            _originalOnEndClicked = _wizard.getOnEndClicked();

            _wizard.setOnSaveClicked(_onSaveClicked);
            _wizard.setOnEndClicked(_onEndClicked);

            _extensionInitialized = true;
        }

        // This check runs on every call until this wizard holds the claim. If a survey is already in a wizard, or a survey fact is
        // being edited, the activity closes with success false rather than opening a second one.
        if (!_claimRegistered && (WizardInProgressInfoProvider.getInstance().isEntityInWizard(EntityType.Survey.getEntity())
                || WizardInProgressInfoProvider.getInstance().hasAnyFactInEditing(EntityType.Survey.getEntity(), null)))
        {
            // The wizard's context must be an IActivity for the toast and the close to work.
            IActivity parent = (IActivity)_wizard.getContext();

            Toast.makeText(parent.getApplicationContext(), CANT_CREATE_SURVEY_MESSAGE, Toast.LENGTH_LONG).show();

            parent.setSuccess(false);
            parent.finishAndUnblockTouchEvents();
        }
        else
        {
            // The provider entry is added only on the first passing call; later calls keep the
            // claim and only refresh the entities below.
            if (!_claimRegistered)
                WizardInProgressInfoProvider.getInstance().addEntityInWizard(EntityType.Survey.getEntity());
            _claimRegistered = true;

            // Both lookups run on every passing call, so each field holds the container's current
            // static data or null.
            this.findSurveyEntity();
            this.findCommunicationExecutionEntity();

            // The survey takes the execution's current step only when both are present.
            if (_survey != null && _communicationExecution != null)
            {
                CommunicationStep currentStep = _communicationExecution.getCurrentStep();
                _survey.setCurrentStep(currentStep);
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
    public EntityData afterProcessComponentData(Action action,
            EntityData componentData) throws Exception
    {
        // Only Save changes anything; every path returns null.
        if (action.getActionTypeId() == ObservableActionType.Save.getValue())
        {
            if (_survey != null)
            {
                // An existing survey is added to the component data so it is saved. Its concerns
                // id is then taken from the value collected under the field mapping.
                componentData.addEntityElement(SurveyEntity, _survey);

                Integer concernsEntityElementId =
                        (Integer)componentData.getEntityValueFromDataCollection(ConcernsEntityElementFieldMapping, SurveyEntity);
                _survey.setConcernsEntityElementId(concernsEntityElementId);
            }
            else if (_communicationExecution != null)
            {
                // No static survey exists, so the Survey here is the one that beforeOnActionsDone
                // asked the Save data creation to build.
                Survey survey = (Survey) componentData.getFirstElement(SurveyEntity);

                if (survey != null)
                {
                    // An id that is already set is kept; only a missing one is taken from the
                    // execution.
                    if (survey.getCommunicationId() == null)
                    {
                        int communicationId = _communicationExecution.getCommunicationId();
                        survey.setCommunicationId(communicationId);
                    }
                    
                    if (survey.getCommunication() == null)
                        survey.setCommunication(_communicationExecution.getCommunication());
                    
                    // The task id is always cleared, and the step is copied from the execution, as
                    // afterInitialization does for an existing survey.
                    survey.setCommunicationTaskId(null);
                    CommunicationStep currentStep = _communicationExecution.getCurrentStep();
                    survey.setCurrentStep(currentStep);
                }
            }
        }

        return null;
    }

    @Override
    public void beforeAction(EntityData componentData, Action action) throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {
        // Runs before afterProcessComponentData for the same Save, and shapes which entities that
        // Save creates.
        if (actionTypeIds.contains(ObservableActionType.Save.getValue()))
        {
            Map<Integer, CollectingDataRelation> actionCollectingDataRelation =
                    _component.getActionsDataRequest();

            CollectingDataRelation collectingDataRelation =
                    actionCollectingDataRelation.get(ObservableActionType.Save.getValue());

            // Jeśli istnieje już ankieta, nie chcemy tworzyć nowej.
            if (_survey != null)
            {
                // Every creation entry is removed, not only Survey, because the existing survey is
                // attached later in afterProcessComponentData.
                if (collectingDataRelation != null)
                    collectingDataRelation.getDataCreation().clear();
            }
            else
            {
                if (collectingDataRelation != null)
                {
                    Map<Integer, ComponentEntityCreationInfo> dataCreation =
                            collectingDataRelation.getDataCreation();

                    // An entry already configured for Survey is left as it is; a new one is added
                    // only when the map exists and lacks the key.
                    if (dataCreation != null
                            && !dataCreation.containsKey(EntityType.Survey.getValue()))
                        dataCreation.put(EntityType.Survey.getValue(),
                                new ComponentEntityCreationInfo(true));
                }
            }
        }
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentData, int actionTypeId)
    {

    }

    /**
     * Finds static entity 'ComunicationExecution' in a container.
     */
    private void findCommunicationExecutionEntity() throws LibraryException
    {
        // Both finders read the container component's static data and keep its first element of
        // the given entity, cast to the expected type.
        EntityData staticEntities = _component.getContainer().getContainerComponent()
                .getStaticComponentData();

        _communicationExecution = (CommunicationExecution) staticEntities.getFirstElement(CommunicationExecutionEntity);
    }
    
    /**
     * Find survey entity in a container.
     */
    private void findSurveyEntity() throws LibraryException
    {
        EntityData staticEntities = _component.getContainer().getContainerComponent()
                .getStaticComponentData();
        
        _survey = (Survey) staticEntities.getFirstElement(SurveyEntity);
    }
}
