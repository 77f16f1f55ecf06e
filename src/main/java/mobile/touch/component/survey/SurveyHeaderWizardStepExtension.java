/*
 * Links the survey and party combo boxes of one container so that changing either one refreshes
 * the other, and sets up the wizard's buttons. afterInitializeChildren finds the three components
 * by fixed original ids, registers the two selection listeners and configures the wizard. The
 * shared _isRefreshing flag stops a refresh triggered by one box from refreshing the first box in
 * return.
 */
package mobile.touch.component.survey;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.wizard.Wizard;
import zallatia.controls.wizard.WizardButtons;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;

import neon.core.component.ObservableActionType;

/**
 * Extension for a header wizard step in a survey band.
 */
public class SurveyHeaderWizardStepExtension extends BaseComponentCustomExtension
{
    /**
     * Ids passed to getOriginalComponent; their objects are cast to the survey ComboBox, the party
     * ComboBox and the Wizard.
     */
    private static final int SurveyOriginalComponentId = 29468;
    private static final int PartyOriginalComponentId = 29472;
    private static final int WizardOriginalComponentId = 29460;

    /**
     * Set only while one box's handler is refreshing the other box, so selection events raised by
     * that refresh are ignored.
     */
    private boolean _isRefreshing = false;
    private ComboBox _surveyChoiceComboBox;
    private ComboBox _party;

    private ComponentObjectMediator _surveyMediator;
    private ComponentObjectMediator _partyMediator;
    private ComponentObjectMediator _wizardMediator;

    private Wizard _wizard;

    /**
     * Initializes a new instance of the <c>SurveyHeaderWizardStepExtension</c> class.
     * @param component Header wizard step component.
     */
    public SurveyHeaderWizardStepExtension(IComponent component)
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

    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
        if (_component != null)
        {
            // Each lookup must find its component, and its object must have the cast type, or
            // initialization throws.
            _surveyMediator = _component.getContainer().getOriginalComponent(SurveyOriginalComponentId).getComponentObjectMediator();
            _surveyChoiceComboBox = (ComboBox)_surveyMediator.getObject();

            _partyMediator = _component.getContainer().getOriginalComponent(PartyOriginalComponentId).getComponentObjectMediator();
            _party = (ComboBox)_partyMediator.getObject();

            _wizardMediator = _component.getContainer().getOriginalComponent(WizardOriginalComponentId).getComponentObjectMediator();
            _wizard = (Wizard)_wizardMediator.getObject();

            _surveyChoiceComboBox.addOnSelectedChanged(_surveySelectedChanged);
            _party.addOnSelectedChanged(_partySelectedChanged);

            // The wizard shows Save and Cancel, keeps its cancel confirmation, and opens in the
            // New dialog state.
            _wizard.setStaticButtonsMode(WizardButtons.ButtonsMode.SaveCancel);
            _wizard.setDisableCancelConfirm(false);
            _wizard.setDialogState(Wizard.DialogState.New);
        }
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action,
            EntityData componentData)
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData componentData, Action action)
    {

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
    public void replacedDoAction(EntityData componentData, int actionTypeId)
    {

    }

    /**
     * Both listener fields are set when the instance is constructed, before
     * afterInitializeChildren registers them.
     */
    private OnSelectedChanged _partySelectedChanged = new OnSelectedChanged()
    {
        @Override
        public void selectedChanged() throws Exception
        {
            handlePartySeleced();
        }
    };

    private OnSelectedChanged _surveySelectedChanged = new OnSelectedChanged()
    {
        @Override
        public void selectedChanged() throws Exception
        {
            handleSurveySeleced();
        }
    };

    /**
     * Handles party selection changed.
     * @throws Exception
     */
    protected void handlePartySeleced() throws Exception
    {
        // Refreshing the survey box may raise its selection change. Its handler then finds the
        // flag set and does nothing, so the party box is not refreshed back in a loop.
        if (!_isRefreshing)
        {
            _isRefreshing = true;
            _surveyMediator.getComponent().executeAction(ObservableActionType.Refresh.getValue());
            _isRefreshing = false;
        }
    }

    /**
     * Handles survey selection changed.
     * @throws Exception
     */
    protected void handleSurveySeleced() throws Exception
    {
        // Mirror of the party handler: it refreshes the party box while the flag blocks the nested
        // survey handler.
        if (!_isRefreshing)
        {
            _isRefreshing = true;
            _partyMediator.getComponent().executeAction(ObservableActionType.Refresh.getValue());
            _isRefreshing = false;
        }
    }
}
