/*
 * Stops clicks on a report list and shows a notice instead. isReplaceAction answers true for the
 * Click and ActionButtonClick observable action types, so replacedDoAction runs in place of the
 * normal handling. That method opens a message dialog whose title and text are translated once
 * when the class loads. Every other hook does nothing.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.dialog.MessageDialog;

import java.util.List;

import neon.core.component.ObservableActionType;

public class GenericReportListExtension extends BaseComponentCustomExtension
{
    /**
     * Filled in the static block from dictionary keys with fallback texts, as user messages shared
     * by all instances.
     */
    private static final String Message;
    private static final String Title;

    public GenericReportListExtension(IComponent component)
    {
        super(component);
    }

    public void afterInitialization()
            throws Exception
    {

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

    /**
     * Any action type other than these two returns false and keeps its normal handling.
     */
    public boolean isReplaceAction(int actionTypeId)
    {
        boolean isReplaceAction = false;
        if (actionTypeId == ObservableActionType.Click.getValue() ||
            actionTypeId == ObservableActionType.ActionButtonClick.getValue())
        {
            isReplaceAction = true;
        }
        return isReplaceAction;
    }

    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {
        // A new dialog is built for each replaced action, so repeated clicks each open their own
        // dialog.
        MessageDialog messageDialog = new MessageDialog();

        try
        {
            messageDialog.createDialog(this._component.getContext(), Title, Message);
        }
        catch (Exception exc)
        {
            // A failure while creating the dialog is passed to the shared handler and not
            // rethrown. The code still goes on to call showDialog.
            ExceptionHandler.handleException(exc);
        }

        messageDialog.showDialog();
    }

    /**
     * Has no effect; the replaced actions stay active.
     */
    public void setDisableCommand(boolean disableCommand)
    {

    }

    static
    {
        Message =
            Dictionary.getInstance().translate(
                "accf1a0d-e9e6-448e-99fd-9819dbba198a",
                "Obiekt jest niedostępny na urządzeniu.",
				ContextType.UserMessage);

        Title =
            Dictionary.getInstance().translate(
                "0b507a1b-6502-4ef0-8a60-2119af2bd0a9",
                "Uwaga",
                ContextType.UserMessage);
    }
}
