/*
 * Manages the list of save actions in a document-save dialog and keeps the dialog-shown flag of
 * the shared DocumentSaveActionDialogProvider in step with the dialog. It also holds back
 * overlapping clicks. Initialization runs once: it raises the flag and wires the container's
 * cancel button to lower it. Each click increments a counter before the action, then decrements it
 * and lowers the flag once the component data has been processed. While the counter is above one,
 * isReplaceAction diverts the click to replacedDoAction, which does nothing.
 */
package mobile.touch.component.extension;

import android.app.Activity;
import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.List;

import mobile.touch.core.activity.ContainerDialogActivity;

import neon.core.component.ActionType;
import neon.core.component.componentmediator.ComponentMultiRowSimpleListMediator;
import neon.core.component.providers.DocumentSaveActionDialogProvider;

public class DocumentSaveActionTypeListExtension extends BaseComponentCustomExtension
{
	/**
	 * Guards afterInitialization so the listener and flags are set only on its first call.
	 */
	private boolean _isInitialized;
	/**
	 * Number of clicks that have started but whose component data has not yet been processed.
	 */
	private int _actionsInProgress;
	
	public DocumentSaveActionTypeListExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData data, int actionId) throws Exception
	{

	}

	@Override
	public void afterInitialization() throws Exception
	{
		if (!this._isInitialized)
		{
			ComponentMultiRowSimpleListMediator mediator = (ComponentMultiRowSimpleListMediator) this._component.getComponentObjectMediator();
			MultiRowList control = (MultiRowList)mediator.getObject();	
			final DocumentSaveActionDialogProvider documentSaveDialogProvider = DocumentSaveActionDialogProvider.getInstance();
					
			documentSaveDialogProvider.setIsDialogShown(true);	
			control.setItemClickTimeout(900);
			
			// Cancel leaves the dialog without any click action, so its listener lowers the flag
			// as well; closing the dialog by touching outside it is disabled just after.
			ContainerDialogActivity containerWindow = (ContainerDialogActivity) this._component.getContainer().getContainerWindow();
			containerWindow.setCancelButtonListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					documentSaveDialogProvider.setIsDialogShown(false);	
				}
			});
					
			((Activity)control.getContext()).setFinishOnTouchOutside(false);
					
			this._isInitialized = true;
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
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		// Completion of a click: lowers the dialog flag and removes this click from the counter.
		if (action.getActionTypeId() == ActionType.Click.getValue())
		{
			DocumentSaveActionDialogProvider.getInstance().setIsDialogShown(false);	
			this._actionsInProgress--;
		}
		
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action) throws Exception
	{
		if (action.getActionTypeId() == ActionType.Click.getValue())
		{	
			this._actionsInProgress++;
		}
	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		// With one click counted the action runs normally; with two or more counted, as when a
		// click arrives before the previous one's data has been processed, it is replaced.
		return actionId == ActionType.Click.getValue() && this._actionsInProgress > 1;
	}
	
	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{	
			
	}

	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{
		
	}
}
