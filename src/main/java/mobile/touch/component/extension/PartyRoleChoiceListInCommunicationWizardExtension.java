/*
 * Extends a party choice list inside a communication wizard. When the wizard's communication has
 * no customer party role yet, the combo box opens itself once after a refresh, unless the activity
 * stereotype id is 5, and cancelling that popup ends the wizard. The communication is taken from
 * the container static data in the constructor. The ComboBox is taken in afterInitialization,
 * which must run before the refresh hooks use it. While no customer is set, beforeAction turns off
 * combo refreshing during a refresh and afterAction turns it back on.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.wizard.Wizard;

import java.util.List;

import mobile.touch.component.actionschema.PartyContextListDefinitionExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;

import neon.core.component.ActionType;

public class PartyRoleChoiceListInCommunicationWizardExtension
	extends PartyContextListDefinitionExtension
{

	private static final Entity CommunicationEntity = EntityType.Communication.getEntity();
	
	/**
	 * Set in afterInitialization and null until then.
	 */
	private ComboBox _control;
	
	/**
	 * The reference is fetched once in the constructor. Its customer party role id is read afresh
	 * at each check.
	 */
	private Communication _communication;
	
	/**
	 * Set to true at the first auto-open and never reset, so the popup opens by itself at most
	 * once per instance.
	 */
	private boolean _wasOpened = false;
	
	
	
	public PartyRoleChoiceListInCommunicationWizardExtension(IComponent component) throws LibraryException
	{
		super(component);
		
		findCommunicationEntity();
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
		
		// Before the first auto-open, a refresh while no customer is set stops the combo's manager
		// from being refreshed. afterAction always turns refreshing back on after a refresh.
		if(ActionType.getType(action.getActionTypeId()).equals(ActionType.Refresh))
		{
			if(!_wasOpened)
			{
				if(_communication != null && _communication.getCustomerPartyRoleId() == null)
				{
					_control.getManager().setCanBeRefreshed(false);
				}
			}
		}
		
	}

	@Override
	public void afterAction(EntityData componentData, int actionInvoked)
			throws Exception
	{
		super.afterAction(componentData, actionInvoked);

		if(ActionType.getType(actionInvoked).equals(ActionType.Refresh))
		{
			_control.getManager().setCanBeRefreshed(true);
			
			if(!_wasOpened)
			{
				// Example: no customer and stereotype 3 on the first refresh sets _wasOpened,
				// installs the cancel listener and opens the combo. A later refresh does nothing
				// here, and stereotype 5 never auto-opens.
				if(_communication != null && _communication.getCustomerPartyRoleId() == null
						&& (_communication.getCommunicationDefinition().getActivityStereotypeId() != 5))
				{
					_wasOpened = true;
					// The listener is installed before the click, so cancelling this popup reaches
					// handleCancelClick.
					_control.setOnCancelClikListener(_onCancelClick);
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
		_control = (ComboBox) componentObjectMediator.getObject();
	}

	@Override
	public void afterInitializeChildren()
	{
		super.afterInitializeChildren();
	}

	@Override
	public boolean isReplaceAction(int actionToReplace)
	{
		return false;
	}

	/**
	 * Needs _component and its container to be available at construction time, since the
	 * constructor calls this method.
	 */
	private void findCommunicationEntity() throws LibraryException
	{
		EntityData componentData = _component
				.getContainer()
				.getContainerComponent()
				.getStaticComponentData();
		
		_communication = (Communication)componentData.getFirstElement(CommunicationEntity);
	}
	
	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
		super.afterObjectPropertiesSet();
	}
	
	/**
	 * If the customer is still missing, ends the wizard with endClicked(false) and no cancel
	 * confirmation. In every case it then turns refreshing back on and removes the listener, so
	 * later cancels no longer reach this method.
	 */
	private void handleCancelClick() throws Exception
	{
		if(_communication != null && _communication.getCustomerPartyRoleId() == null)
		{
			IContainer container = _component.getContainer();
			IComponent containerComponent = container.getContainerComponent();
			ComponentObjectMediator componentObjectMediator = containerComponent.getComponentObjectMediator();
			
			Wizard wizard = (Wizard) componentObjectMediator.getObject();
			wizard.setDisableCancelConfirm(true);
			wizard.endClicked(false);
		}
		
		_control.getManager().setCanBeRefreshed(true);
		_control.setOnCancelClikListener(null);
	}
	
	/**
	 * Exceptions from handleCancelClick go to ExceptionHandler instead of escaping the click
	 * callback.
	 */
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
}
