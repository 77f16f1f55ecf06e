/*
 * Hooks the cancel button of the component's bottom button bar so that a cancel click ends the
 * surrounding container with an aborted close. afterInitialization must run first: it takes the
 * BottomButtons control from the component's mediator and attaches the listener. On a click the
 * listener sets a static flag, registers an aborting close-window command for the End action on
 * the container's component, and then reports End to that component. The other extension hooks do
 * nothing, and afterProcessComponentData returns null.
 */
package mobile.touch.component.summarizingdialogindocument;

import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.buttons.bottom.BottomButtons;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;

import neon.core.component.ActionType;
import neon.core.component.Command;
import neon.core.component.CommandResultType;
import neon.core.component.CommandType;
import neon.core.component.ObservableActionType;

public class BottomButtonsInDocumentSummarizingDialogExtension extends BaseComponentCustomExtension
{
    
    /**
     * Id of the close-window command built on cancel; the command itself is stored under the
     * separate key AbortComponentActionCommandCloseId.
     */
    private static final int AbortCommandCloseId = -103;
    /**
     * Key that links the End action command info to the close command, so both registrations must
     * use this same value.
     */
    private static final BigInteger AbortComponentActionCommandCloseId = BigInteger.valueOf(-3);
    
    /**
     * Static, so one value is shared by every instance; this code sets it to true on cancel and
     * never resets it.
     */
    public static boolean WasCancelClicked;

    private ComponentObjectMediator _bottomButtonsMediator;
    
    public BottomButtonsInDocumentSummarizingDialogExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(final EntityData data, final int actionTypeId) throws Exception {}

    @Override
    public void afterInitialization() throws Exception
    {
        // Without a component or a mediator no listener is attached, and cancel clicks are not
        // handled by this extension.
        if(_component != null)
        {
            _bottomButtonsMediator = _component.getComponentObjectMediator();
            
            if(_bottomButtonsMediator != null)
            {
                // The cast requires the mediator's object to be a BottomButtons; any other control
                // type throws ClassCastException here.
                final BottomButtons bottonButtons = (BottomButtons)_bottomButtonsMediator.getObject();
                
                bottonButtons.setOnCancelButtonClickListener(_canceled);
            }
        }
    }
    
    private View.OnClickListener _canceled = new View.OnClickListener() 
    {                                          
        @Override
        public void onClick(final View view)
        {
            // Set before the try block, so the flag stays true even if building the abort command
            // or ending the container fails.
            WasCancelClicked = true;
            IContainer container;
            
            try
            {
                container = _component.getContainer();
                final int containerId = container.getContainerId();    
                final IComponent containerComponent = container.getContainerComponent();
                
                // The abort command is registered before End is reported, so it is already
                // attached to the End action when onActionsDone runs.
                appendAbortActionCommand(containerComponent, containerId);
                
                final List<Integer> actionList = new ArrayList<Integer>(1);
                actionList.add(ActionType.End.getValue());
                containerComponent.onActionsDone(actionList);                
            }
            catch (final Exception e)
            {
                // Failures are passed to the shared handler rather than thrown out of the click
                // callback.
                ExceptionHandler.handleException(e);
            }
        }
    };
    
    /**
     * Builds a close-window command with an Aborted result aimed at the given container, then
     * binds it to the End action of the given component.
     */
    private void appendAbortActionCommand(IComponent component, final int containerId)
    {
        Command doneCloseCommand = new Command(BigInteger.valueOf(AbortCommandCloseId), CommandResultType.Aborted.getValue(), CommandType.CloseWindow.getValue(), containerId, AbortComponentActionCommandCloseId);
        
        // The End action info is keyed by the component's id and lists the command key, so
        // processing End on this component can find the close command.
        ComponentActionCommandInfo doneActionCommandInfo = new ComponentActionCommandInfo(ObservableActionType.End.getValue(), component.getComponentId());
        doneActionCommandInfo.addCommandId(AbortComponentActionCommandCloseId);
        
        component.addActionCommand(ObservableActionType.End.getValue(), doneActionCommandInfo);
        component.addCommand(AbortComponentActionCommandCloseId, doneCloseCommand);
    }

    @Override
    public void afterInitializeChildren() throws Exception {}

    @Override
    public void afterObjectPropertiesSet() throws Exception {}

    @Override
    public EntityData afterProcessComponentData(final Action action, final EntityData componentData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(final EntityData data, final Action action) throws Exception {}

    @Override
    public void beforeOnActionsDone(final List<Integer> actionTypeIds) throws Exception {}

    @Override
    public boolean isReplaceAction(final int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(final EntityData data, final int actionTypeId) {}
}
