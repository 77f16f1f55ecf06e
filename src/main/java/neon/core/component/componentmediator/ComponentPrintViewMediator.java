/*
 * Connects a component to a Panel in print mode and opens child containers inside panels. doAction
 * lets doCommonAction try the action first and handles only Refresh itself. initialize wires
 * click, window-visibility and back-button handling to the component before it applies layout.
 * openContainer keeps one visible container per target view group and reuses views it cached in
 * _containerCollection, keyed by container id. openNewContainer replaces the panel's own children
 * without using that cache.
 */
package neon.core.component.componentmediator;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.RefreshManager;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.OpenedContainerInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.LayoutData;
import zallatia.controls.Panel;
import zallatia.controls.events.OnSingleClickListener;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;

public class ComponentPrintViewMediator extends ComponentContainerOpenerMediator
{	
		
	@Override
	public void doAction(Action action, EntityData entityData) throws Exception
	{		
		// When doCommonAction returns true the inherited handling has already dealt with the
		// action, so the type is resolved here only for the rest.
		if (doCommonAction(action, entityData))
			return;
		
		ActionType actionTypeEnum = ActionType.getType(action.getActionTypeId());
		
		switch (actionTypeEnum)
		{
			case Refresh:
				// Refresh is not applied to the panel; it is forwarded to the component as an
				// observable action.
				passActionToComponent(ObservableActionType.Refresh);
				break;
			default:
				// Every other action type ends in a translated error, so an unsupported action
				// fails instead of being ignored.
				throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
		}
	}
	
	@Override
	public Object getObject()
	{
		return _control;
	}
	
	@Override
	public void setObject(Object object)
	{
		// The cast limits setObject to Panel instances; getControl relies on the inherited
		// _control holding one.
		_control = (Panel)object;
	}
	
	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
	{
		Panel control = getControl();
		control.setIsPrintMode(true);
		this.initialize();
		
		// Clickability is read once, here, so a panel made clickable after initialize gets no
		// click handler from this method.
		if (control.isClickable())
		{
			control.setOnClickListener(new OnSingleClickListener()
			{
				@Override
				public void onSingleClick(View arg0)
				{
					try
					{
						passActionToComponent(ObservableActionType.Click);
					}
					catch (Exception e)
					{
						ExceptionHandler.handleException(e);
					}
				}
			});
		}
		
		// Only becoming visible triggers the reload check; hiding the window does nothing.
		control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged()
		{
			@Override
			public void windowVisibilityChanged(boolean visible) throws Exception
			{
				if (visible)
					checkRefreshManager();		
			}
		});
		
		// The panel's context is cast to IActivity, so it must be the hosting activity.
		attachBackClickListener();
		
		setLayoutProperties(controlContainer, layoutData);
		
		// These two settings come after setLayoutProperties, so they win over any values it set
		// for the same fields.
		control.setOrientation(LinearLayout.VERTICAL);
		control.setBackgroundColor(Color.WHITE);
	}
	

	@Override
	public void openContainer(int containerId, int containerComponentId, IControlContainer containerControl)
	{
		// The cache lookup by containerId decides between showing an existing view and adding a
		// new one.
		OpenedContainerInfo containerInfo = findContainerInCache(containerId);
		IComponent component = getComponent().getContainer().getComponent(containerComponentId);
		// The target is another component of the same container, found by containerComponentId;
		// its control must be a ViewGroup.
		ViewGroup viewGroup = (ViewGroup)component.getComponentObjectMediator().getObject();
		
		int size = viewGroup.getChildCount();
		
		// Every existing child is set to GONE first, so the requested container is the only one
		// left showing.
		for (int i=0; i<size; i++)
		{	
			View childView = viewGroup.getChildAt(i);
            childView.setVisibility(View.GONE);
		}
		
		if (containerInfo != null)
		{
			IControl control = (IControl)containerInfo.getContainerControl();
			control.setVisible(true);
		}
		else
		{
			// A new container is recorded with the target as its parent before being added, so the
			// next open with the same id reuses it.
			containerInfo = new OpenedContainerInfo(containerControl, 
													containerId,
													(IControlContainer)viewGroup);
			
			_containerCollection.add(containerInfo);
			
			viewGroup.addView((View)containerControl);
		}
			
		viewGroup.requestLayout();
	}
	

	@Override
	public void openNewContainer(int containerId, int componentId, IControlContainer controlContainer)
	{
		// The panel itself is the target here, and the new view is not cached; a later
		// openContainer for that id adds a fresh view.
		ViewGroup viewGroup = (ViewGroup)getObject();
		
		viewGroup.removeAllViews();
		viewGroup.addView((View)controlContainer);
	}
	
	@Override
	public void openNewContainerAndDuplicate(int containerId, int componentId, IControlContainer controlContainer)
	{
		this.openNewContainer(containerId, componentId, controlContainer);
	}
	

	@Override
	public void setObjectProperty(int attributeTypeId, String value) throws Exception
	{
		Attribute attributeType = Attribute.getType(attributeTypeId);
		
		// The result of setControlProperty is ignored, so an attribute it does not handle is
		// dropped without an error.
		setControlProperty(attributeType, value);
	}
	

	/**
	 * The handler consumes the back press, and returns true, only when the component has a command
	 * bound to BackClick; otherwise it returns false and passes nothing on.
	 */
	private void attachBackClickListener()
	{
		Panel control = getControl();
		Context context = control.getContext();
		IActivity activity = (IActivity)context;
		
		activity.setOnBackButtonPressed(new OnBackButtonPressed()
		{
			@Override
			public boolean pressed() throws Exception
			{
				IComponent component = getComponent();
				boolean isCommand = component.isCommandForAction(ObservableActionType.BackClick.getValue());
				
				if (isCommand)
					passActionToComponent(ObservableActionType.BackClick);
				
				return isCommand;
			}
		});
	}
	
	/**
	 * On a pending reload the custom extension, if any, gets afterAction with a null action and
	 * the Refresh type first, and the mediator's refresh action runs after that.
	 */
	private void checkRefreshManager() throws Exception
	{
		IComponent component = getComponent();
		
		if (RefreshManager.getInstance().componentNeedsReload(component))
		{
			IComponentCustomExtension extension = component.getComponentCustomExtension();
			if (extension != null)
				extension.afterAction(null, ActionType.Refresh.getValue());
			component.getComponentObjectMediator().passRefreshManagerRefreshAction();
		}
	}
	
	private Panel getControl()
	{
		return (Panel)_control;
	}
}
