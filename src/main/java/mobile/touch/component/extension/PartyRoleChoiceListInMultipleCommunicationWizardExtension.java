/*
 * Multi-select version of the communication wizard party list. After a refresh with nothing
 * selected, it opens the ComboBoxMulti by itself; cancelling that popup ends the wizard without
 * confirmation, while clicking the inner select combo counts as the first open being used.
 * _firstOpen is the shared state. It is cleared by selections found at initialization or at
 * refresh, by a select-combo click, or by the cancel handler.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxMulti;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.wizard.Wizard;
import zallatia.data.DataRow;

import java.util.List;

import mobile.touch.component.actionschema.PartyContextListDefinitionExtension;

import neon.core.component.ActionType;

public class PartyRoleChoiceListInMultipleCommunicationWizardExtension
	extends PartyContextListDefinitionExtension
{
	/**
	 * Set in afterInitialization. afterAction relies on it being set by then.
	 */
	private ComboBoxMulti _control;
	
	/**
	 * Stays true until one of the events above clears it, and is never set back to true.
	 */
	private boolean _firstOpen = true;
	
	public PartyRoleChoiceListInMultipleCommunicationWizardExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypes)
			throws Exception
	{
		// Nothing to do
	}

	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData componentData)
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData componentData, Action action)
			throws Exception
	{
		super.beforeAction(componentData, action);
	}

	@Override
	public void afterAction(EntityData componentData, int actionInvoked)
			throws Exception
	{
		super.afterAction(componentData, actionInvoked);

		if(ActionType.getType(actionInvoked).equals(ActionType.Refresh))
		{
			if(_firstOpen)
			{
				// Example: one row already selected clears _firstOpen and skips the auto-open. A
				// null or empty selection opens the popup.
				List<DataRow> rows = _control.getSelectedItems();
				
				if(rows != null && !rows.isEmpty())
					_firstOpen = false;
				
				if(_firstOpen)
				{
					// Both listeners are installed before the popup is opened, so its cancel and a
					// click on the select combo reach the handlers below.
					_control.getManager().setOnCancelClikListener(_onCancelClick);
					getCombo().setOnClickListener(_comboClick);
					_control.click();
				}
			}
		}
	}

	@Override
	public void replacedDoAction(EntityData componentData,
			int actionToReplace)
	{
		// Nothing to do
	}

	@Override
	public void afterInitialization() throws Exception
	{
		super.afterInitialization();
		
		ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
		_control = (ComboBoxMulti) componentObjectMediator.getObject();
		
		if(_control != null)
		{
			// Selections present at initialization clear _firstOpen, so no auto-open happens
			// later. If _control is null, the flag stays true.
			List<DataRow> rows = _control.getSelectedItems();
			
			if(rows != null && !rows.isEmpty())
				_firstOpen = false;
		}
	}

	@Override
	public void afterInitializeChildren()
	{
		
	}

	@Override
	public boolean isReplaceAction(int actionToReplace)
	{
		return false;
	}

	@Override
	public void afterObjectPropertiesSet()
	{
		
	}
	
	private ComboBox getCombo()
	{
		return _control.getSelectCombo();
	}
	
	/**
	 * Ends the wizard only while _firstOpen is true, then clears it so later cancels leave the
	 * wizard open. The listener is set again on the manager every time.
	 */
	private void handleCancelClick() throws Exception
	{
		if(_firstOpen)
		{
			IContainer container = _component.getContainer();
			IComponent containerComponent = container.getContainerComponent();
			ComponentObjectMediator componentObjectMediator = containerComponent.getComponentObjectMediator();
			
			Wizard wizard = (Wizard) componentObjectMediator.getObject();
			wizard.setDisableCancelConfirm(true);
			wizard.endClicked(false);
			
			_firstOpen = false;
		}
		
		_control.getManager().setOnCancelClikListener(_onCancelClick);
	}
	
	/**
	 * Clears the first-open flag, then forwards the click to the select combo with
	 * getCombo().click().
	 */
	private void handleComboClick() throws Exception
	{
		if(_firstOpen)
			_firstOpen = false;

		getCombo().click();
	}
	
	private final View.OnClickListener _onCancelClick = new OnSingleClickListener()
	{	
		@Override
		public void onSingleClick(View v)
		{
			try
			{
				handleCancelClick();
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	};
	
	/**
	 * Like _onCancelClick, this passes any exception to ExceptionHandler instead of letting it
	 * escape the click.
	 */
	private final View.OnClickListener _comboClick = new OnSingleClickListener()
	{
		@Override
		public void onSingleClick(View v)
		{
			try
			{
				handleComboClick();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}	
		}
	};
}
