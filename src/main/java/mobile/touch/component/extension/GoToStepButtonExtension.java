/*
 * Moves the current communication execution to the step picked in a list on the same container
 * when its button is clicked. afterInitialization must run first, because it takes the
 * CommunicationExecution from the container component's static data. On the first click the list
 * is looked up by component id 5373, falling back to 73622, and then cached; the fallback also
 * marks that the previous activity must be closed. The first selected row's StepId and Audit
 * values decide which execution gets the new step and which UI communication type id is set.
 * Finally the step change is invoked, and in the fallback case the previous activity is finished.
 */
package mobile.touch.component.extension;

import zallatia.common.IActivity;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.Application;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;

import java.util.List;

import mobile.touch.core.TouchApplication;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;

import neon.core.component.ActionType;

public class GoToStepButtonExtension extends BaseComponentCustomExtension
{
    /**
     * Ids of original components in the container that are searched for the step list. The first
     * is preferred, and the second is used only when the first is absent.
     */
    private static final int UnrealizedMandatoryTaskListIdentifier = 5373;
    private static final int UnblockedExeutionListIdentifier = 73622;

    private CommunicationExecution _execution;
    private MultiRowList _list;
    /**
     * Set only when the fallback list is used. Because the lookup happens once, the value then
     * holds for every later click on this instance.
     */
    private boolean _forceClosePreviousActivity = false;

    public GoToStepButtonExtension(IComponent component)
    {
        super(component);
    }

    public void afterInitialization()
            throws Exception
    {
        EntityData parentData;
        // The container component's static data must hold a CommunicationExecution entity. Later
        // clicks use _execution and assume it is set.
        parentData = this.getComponent().getContainer().getContainerComponent().getStaticComponentData();
        this._execution = (CommunicationExecution)parentData.getFirstElement(EntityType.CommunicationExecution.getEntity());
    }

    public void afterObjectPropertiesSet()
            throws Exception
    {

    }

    public void afterInitializeChildren()
            throws Exception
    {

    }

    public void beforeOnActionsDone(List<Integer> actionTypes)
            throws Exception
    {
        CommunicationExecution exection;

        // Only a Click in the pending actions triggers the step change; other action lists are
        // ignored.
        if (actionTypes.contains(ActionType.Click.getValue()) == true)
        {

            // The lookup runs only on the first click. Later clicks reuse the cached list and the
            // close flag.
            if (_list == null)
            {
                IComponent innerComponent = this.getComponent().getContainer().getOriginalComponent(GoToStepButtonExtension.UnrealizedMandatoryTaskListIdentifier);
                if (innerComponent == null)
                {
                    innerComponent = this.getComponent().getContainer().getOriginalComponent(GoToStepButtonExtension.UnblockedExeutionListIdentifier);
                    this._forceClosePreviousActivity = true;
                }
                Object object = innerComponent.getComponentObjectMediator().getObject();
                this._list = (MultiRowList)object;
            }

            List<DataRow> selectedItems = this._list.getSelectedItems();

            // With no selected row nothing changes. With several selected rows only the first one
            // is used.
            if (selectedItems.isEmpty() == false)
            {
                DataRow dataRow = selectedItems.get(0);
                Integer stepId = dataRow.getValueAsInt("StepId");
                Boolean isAudit = dataRow.getValueAsBoolean("Audit");

                // A null Audit is treated like false. For example, Audit null sets type id 0 and
                // targets the main execution, while Audit true sets 1 and targets the audited
                // execution.
                if (isAudit != null && isAudit == true)
                {
                    this._execution.setUICommunicationCurrentTypeId(1);
                    exection = this._execution.getAuditedCommunicationExecution();
                }
                else
                {
                    this._execution.setUICommunicationCurrentTypeId(0);
                    exection = this._execution;
                }

                // A row without StepId still changes the UI communication type id, but it sets no
                // step and fires no step change.
                if (stepId != null)
                {
                    exection.setCommunicationStepId(stepId);
                    exection.invokeStepChanged();

                    if (this._forceClosePreviousActivity == true)
                    {
                        // Reaches the previous activity through the application singleton, which
                        // is cast to TouchApplication.
                        TouchApplication touchApplication = (TouchApplication)Application.getInstance().getApplication();
                        IActivity activity = touchApplication.getPreviousActivity();

                        if (activity != null)
                        {
                            // The previous activity is finished with success set to false. Nothing
                            // happens here when there is no previous activity.
                            activity.setSuccess(false);
                            activity.finish();
                        }
                    }
                }
            }
        }
    }

    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    {
        return null;
    }

    public void afterAction(EntityData entityData, int actionTypeId)
            throws Exception
    {

    }

    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    {

    }

    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }
}
