/*
 * Lets the user switch which step of an audited communication execution is current, through a
 * choice dialog opened by tapping the view around a label. After initialization it reads the
 * current execution from the container's static data and takes its audited execution. It then
 * fills the dialog with that execution's steps. Picking a row stores the step id on the audited
 * execution, raises step-changed on both executions and refreshes a list component fetched from
 * the container.
 */
package mobile.touch.component.extension;

import android.view.View;
import android.view.ViewParent;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.Label;
import zallatia.controls.choicelist.ChoiceListCustomDataSourceDialog;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;

import neon.core.R;
import neon.core.component.ActionType;

public class CommunicationAuditStepSwitcherExtension extends BaseComponentCustomExtension
{
    /**
     * Dialog title resolved through the dictionary, with the given text as the fallback.
     */
    private final String ChoiceDialogTitle = Dictionary.getInstance().translate("b30fa9c4-f32b-437d-b09f-946bdff741c6", "Wybierz krok", ContextType.UserMessage);

    private Label _control;
    private ChoiceListCustomDataSourceDialog _dialog;

    /**
     * Execution taken from the container's static data; the audited one below is read from it and
     * receives the step selection.
     */
    private CommunicationExecution _execution;
    private CommunicationExecution _auditedExecution;

    public CommunicationAuditStepSwitcherExtension(IComponent component)
    {
        super(component);
    }

    /* BASE */

    @Override
    public void afterInitialization()
            throws Exception
    {
        ComponentObjectMediator componentObjectMediator = this.getComponent().getComponentObjectMediator();
        // The mediated object must be a Label, or this cast fails during initialization.
        this._control = (Label)componentObjectMediator.getObject();
        this._control.setBackground(this._control.getContext().getResources().getDrawable(R.drawable.combo_transparent));

        EntityData staticComponentData = this.getComponent().getContainer().getContainerComponent().getStaticComponentData();
        // Takes only the first CommunicationExecution element from the container component's
        // static data.
        this._execution = (CommunicationExecution)staticComponentData.getFirstElement(EntityType.CommunicationExecution.getEntity());
        this._auditedExecution = this._execution.getAuditedCommunicationExecution();

        // The click listener goes on the parent view, so the whole area around the label opens the
        // dialog; with no parent, neither the dialog nor the listener is set up.
        ViewParent parent = this._control.getParent();
        if(parent != null)
        {
            this.createDialog();
            ((View)parent).setOnClickListener(this._clickListener);
        }
    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
            throws Exception
    {
        // Returns null from this hook and leaves the component data unchanged here.
        return null;
    }

    @Override
    public void afterAction(EntityData entityData, int action)
            throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actions)
            throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {

    }

    @Override
    public void afterInitializeChildren()
            throws Exception
    {

    }

    @Override
    public boolean isReplaceAction(int action)
    {
        // Returns false for every action, so replacedDoAction is never reached through this
        // extension.
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int action)
    {

    }

    /* PRIVATE */

    private void createDialog()
            throws Exception
    {
        this._dialog = new ChoiceListCustomDataSourceDialog(this._control.getContext());
        this._dialog.setChoiceDialogTitle(this.ChoiceDialogTitle);
        // Without an audited execution the dialog gets no data source.
        if(this._auditedExecution != null)
        {
            List<ChoiceListRow> dataSource = new ArrayList<ChoiceListRow>();
            List<CommunicationStep> communicationStepList = this._auditedExecution.getCommunicationStepList();
            if(communicationStepList != null)
            {
                // Rows are numbered from 1 in list order, so steps A, B and C show as "1. A", "2.
                // B", "3. C", each keyed by its step id.
                int stepNumber = 1;
                for(CommunicationStep step : communicationStepList)
                {
                    String name = step.getCommunicationStepDefinition().getName();
                    ChoiceListRow communicationStepItem = new ChoiceListRow(step.getCommunicationStepId(), stepNumber++ + ". " + name);
                    dataSource.add(communicationStepItem);
                }
            }

            this._dialog.setDataSource(dataSource);
        }

        // The selection listener is attached whether or not a data source was set.
        this._dialog.setOnSelectedValues(this._selectedChanged);
    }

    /* LISTENERS */

    private View.OnClickListener _clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // onClick cannot throw, so failures in showing the list go to the shared exception
                // handler instead.
                _dialog.showList();
            }
            catch (Exception exception)
            {
                ExceptionHandler.handleException(exception);
            }
        }
    };

    private OnSelectedChanged _selectedChanged = new OnSelectedChanged()
    {
        @Override
        public void selectedChanged()
                throws Exception
        {
            // The row id is the step id set when the rows were built, so it can be stored
            // directly.
            int communicationStepId = _dialog.getSelectedItem().getId();
            _auditedExecution.setCommunicationStepId(communicationStepId);
            // The audited execution is notified first, after its step id changes; then the current
            // execution is notified.
            _auditedExecution.invokeStepChanged();
            _execution.invokeStepChanged();

            // Refresh the list component shown for the newly selected step
            IComponent originalComponent = getComponent().getContainer().getOriginalComponent(3569);
            // The original component's mediated object must be a MultiRowList for this cast.
            MultiRowList multiRowList = (MultiRowList)originalComponent.getComponentObjectMediator().getObject();

            multiRowList.refreshWithOldContextData();
            // After the list reloads with its previous context data, a Refresh action is reported
            // as done to the original component.
            originalComponent.onActionsDone(Arrays.asList(ActionType.Refresh.getValue()));
        }
    };
}
