/*
 * Guards a close-type menu item while a communication execution runs. When a Click is pending and
 * the execution is not at its last step, the click is removed from the pending actions and a
 * yes/no confirmation dialog is shown instead. Yes replays the Click on this component with the
 * confirmation turned off, so it goes through. No registers an abort close-window command on the
 * container component and runs the End action there. The menu item found in afterInitialization
 * supplies the Context the dialog is shown in.
 */
package mobile.touch.component.extension;

import android.content.Context;
import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.contextmenu.ContextMenuItem;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.data.R;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;

import neon.core.component.ActionType;
import neon.core.component.Command;
import neon.core.component.CommandResultType;
import neon.core.component.CommandType;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentContextMenuItemMediator;

public class CommunicationExecutionCloseTypeListExtension extends BaseComponentCustomExtension
{

	private static final int _abortCommandCloseId = -103;
	/**
	 * Dialog texts, filled by the static block at the end of the class through Dictionary lookups
	 * that pair a key with a default text.
	 */
	private static final String AbortConfirmationMessage;
	private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
	private static final String NoText;
	private static final String Warning;
	private static final String YesText;
	/**
	 * Id under which the abort close command and its End-action binding are both registered.
	 */
	private static final BigInteger _abortComponentActionCommandCloseId = BigInteger.valueOf(-3);
	private CommunicationExecution _communicationExecution;
	private ContextMenuItem _menuItem;
	/**
	 * No: binds the abort command to End on the container component, then fires End there. Errors
	 * go to ExceptionHandler, and the click is reported as handled in either case.
	 */
	private final OnClickListener _noClickListener = new OnClickListener()
	{
		public boolean onClick(View view)
		{
			try
			{
				IContainer container = _component.getContainer();
				int containerId = container.getContainerId();
				IComponent containerComponent = container.getContainerComponent();
				appendAbortActionCommand(containerComponent, containerId);
				List<Integer> actionList = new ArrayList<Integer>(1);
				actionList.add(Integer.valueOf(ActionType.End.getValue()));
				containerComponent.onActionsDone(actionList);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			return true;
		}
	};
	/**
	 * While false, beforeOnActionsDone lets a Click pass without asking; only the Yes listener
	 * turns it off, for the length of its replay.
	 */
	private boolean _askForClose = true;
	private final OnClickListener _yesClickListener = new OnClickListener()
	{
		public boolean onClick(View view)
		{
			try
			{
				List<Integer> actionList = new ArrayList<Integer>(1);
				actionList.add(Integer.valueOf(ActionType.Click.getValue()));
				// Clearing the flag first keeps beforeOnActionsDone from removing the replayed
				// Click and opening the dialog a second time.
				_askForClose = false;
				_component.onActionsDone(actionList);
				_askForClose = true;
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			return true;
		}
	};

	public CommunicationExecutionCloseTypeListExtension(IComponent component)
	{
		super(component);
	}

	public void afterAction(EntityData componentData, int actionId)
	{
	}

	public void afterInitialization()
	{
		ComponentContextMenuItemMediator componentObjectMediator = (ComponentContextMenuItemMediator) _component.getComponentObjectMediator();
		if (componentObjectMediator != null)
		{
			_menuItem = (ContextMenuItem) componentObjectMediator.getObject();
		}
	}

	public void afterInitializeChildren()
	{
	}

	public void afterObjectPropertiesSet() throws Exception
	{
	}

	public EntityData afterProcessComponentData(Action action, EntityData componentData)
	{
		return null;
	}

	public void beforeAction(EntityData componentData, Action action)
	{
	}

	public void beforeOnActionsDone(List<Integer> actionTypeIds)
	{
		try
		{
			if (_askForClose)
				if (actionTypeIds.contains(Integer.valueOf(ActionType.Click.getValue())))
				{
					findCommunicationExecutionEntity();
					// Only a getUIIsLastStep value of 0 triggers the question; any other value, or
					// no execution in the static data, lets the click run unchanged.
					if (_communicationExecution != null && _communicationExecution.getUIIsLastStep() == 0)
					{
						int removeIndex = actionTypeIds.indexOf(Integer.valueOf(ActionType.Click.getValue()));
						// Removing it from the caller's own list stops the click from being
						// processed now; the dialog's buttons decide what runs next.
						actionTypeIds.remove(removeIndex);
						showDialog(_menuItem.getContext(), Warning, AbortConfirmationMessage, _yesClickListener, _noClickListener);
					}
				}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

	public void replacedDoAction(EntityData componentData, int actionId)
	{
	}

	/**
	 * Builds a close-window command with result Aborted aimed at containerId. It ties that command
	 * to the component's End action through a ComponentActionCommandInfo that lists the command
	 * id, then stores the command under the same id.
	 */
	private void appendAbortActionCommand(IComponent component, int containerId)
	{
		Command doneCloseCommand = new Command(BigInteger.valueOf(-103L), CommandResultType.Aborted.getValue(), CommandType.CloseWindow.getValue(),
				Integer.valueOf(containerId), _abortComponentActionCommandCloseId);
		ComponentActionCommandInfo doneActionCommandInfo = new ComponentActionCommandInfo(ObservableActionType.End.getValue(),
				Integer.valueOf(component.getComponentId()));
		doneActionCommandInfo.addCommandId(_abortComponentActionCommandCloseId);
		component.addActionCommand(ObservableActionType.End.getValue(), doneActionCommandInfo);
		component.addCommand(_abortComponentActionCommandCloseId, doneCloseCommand);
	}

	private void findCommunicationExecutionEntity() throws LibraryException
	{
		EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();
		_communicationExecution = (CommunicationExecution) componentData.getFirstElement(CommunicationExecutionEntity);
	}

	private void showDialog(Context context, String title, CharSequence message, OnClickListener yesClick, OnClickListener noClick)
			throws Exception
	{
		MessageDialog dialog = new MessageDialog();
		dialog.createDialog(context, title, message, Integer.valueOf(R.drawable.warning));
		dialog.setActionButtonText(YesText);
		dialog.setActionButtonStyle(ButtonStyle.Blue);
		dialog.setActionButtonListener(yesClick);
		dialog.setCancelButtonText(NoText);
		dialog.setCancelButtonStyle(ButtonStyle.Grey);
		dialog.setCancelButtonListener(noClick);
		dialog.showDialog();
	}

	/**
	 * Runs once at class load, after the static field initializers above, and sets the four dialog
	 * texts.
	 */
	static
	{
		AbortConfirmationMessage = Dictionary.getInstance().translate("8ff2661f-396a-4d4b-9aba-0c7b84b957e9", "Czy chcesz przerwa\u0107 wykonywanie wizyty?", ContextType.UserMessage);
		NoText = Dictionary.getInstance().translate("ddeefdf5-3451-46c7-bb56-527cfcf401e1", "Nie", ContextType.UserMessage);
		Warning = Dictionary.getInstance().translate("2a3a00f5-e49b-4695-b069-775ca10a588a", "Uwaga", ContextType.UserMessage);
		YesText = Dictionary.getInstance().translate("4d50c7f5-58e5-4679-8f9e-bfd6a75445bf", "Tak", ContextType.UserMessage);
	}
}
