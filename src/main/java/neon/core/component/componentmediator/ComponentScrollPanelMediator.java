/*
 * Connects a component to a ScrollPanel that acts as a container's top-level view and sends
 * window-level settings to that container's window. The SetEntitiesToPerist action takes the first
 * entity of the data and sends one AutoBinding action to each autobinding component of the parent
 * container. Most attributes change the panel itself, but Title, the button texts and ShowTitle go
 * to the container window. ShowTitle is only stored, and initialize applies it when the panel has
 * no parent. The container-opening requests are accepted and ignored.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;

import zallatia.common.BooleanTools;
import zallatia.common.IActivity;
import zallatia.common.IContainerWindow;
import zallatia.common.IControlContainer;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.ScrollPanel;
import zallatia.controls.actionbar.IActionBarCustomView;

import java.util.Iterator;
import java.util.Map;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;

public class ComponentScrollPanelMediator extends ComponentContainerOpenerMediator
{
	/**
	 * The message is translated once, when the class is initialised, and reused for every
	 * missing-entity error.
	 */
	private static final String SetAutobindingEntityError = 
			Dictionary.getInstance().translate("98b1e63b-5a40-4dc8-b01f-5962a8eef19c", "Nie znaleziono encji dla autobindingu.", ContextType.Error);
	/**
	 * Set by the ShowTitle attribute and read only in initialize, so a value set after initialize
	 * has no effect on the title.
	 */
	private boolean _showTitle;
	
	@Override
	public void doAction(Action action, EntityData entityData) throws Exception
	{
		if (doCommonAction(action, entityData))
			return;
		
		ActionType actionTypeEnum = ActionType.getType(action.getActionTypeId());
		
		switch (actionTypeEnum)
		{
			// The data's first entity is bound to the sibling components through
			// setEntitiesToPersist and doAutobinding.
			case SetEntitiesToPerist:
				setEntitiesToPersist(entityData);
				break;
			default:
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
		_control = (ScrollPanel)object;
	}
	
	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
	{
		this.initialize();
		// The panel's context is cast to IActivity inside attachBackClickListener, so it must be
		// the hosting activity.
		attachBackClickListener();
		setLayoutProperties(controlContainer, layoutData);
		
		//tylko root node musi miec widoczny tytul
		if (getControl().getParent() == null)
			showTitle(_showTitle);
	}
	

	/**
	 * All three opening requests are no-ops here, so nothing appears when a scroll panel is asked
	 * to open a container.
	 */
	@Override
	public void openContainer(int containerId, int containerComponentId, IControlContainer containerControl)
	{
		
	}
	

	@Override
	public void openNewContainer(int containerId, int componentId, IControlContainer controlContainer)
	{
		
	}
	
	@Override
	public void openNewContainerAndDuplicate(int containerId, int componentId, IControlContainer controlContainer)
	{
		
	}

	@Override
	public void setObjectProperty(int attributeTypeId, String value) throws Exception
	{
		Attribute attributeType = Attribute.getType(attributeTypeId);
		
		boolean isCommonAttribute = setControlProperty(attributeType, value);
		
		if (isCommonAttribute)
			return;		
		
		boolean isIncorrectAttribute = false;
		ScrollPanel control = getControl();		
		
		if (value != null)
		{
			switch (attributeType)
			{
				case Orientation:
					// Integer.decode accepts hex such as "0x1" as well as decimal "1".
					int ori = Integer.decode(value);
					control.setOrientation(ori);
					break;
				case BackgroundStyle:
					int styleId = Integer.parseInt(value);
					// The numeric id is mapped to a BackgroundStyle, and BackgroundFactory builds
					// the drawable from it using the panel's context.
					BackgroundStyle style = BackgroundStyle.getType(styleId);
					Drawable drawable = BackgroundFactory.createBackgroundDrawable(control.getContext(), style, 0);
					control.setBackground(drawable);
					break;
				case Weight:
					int weight = Integer.parseInt(value);
					control.setWeight(weight);
					break;
				case Title:
					// Title and the two button texts are passed straight to the container's
					// window, not to the panel.
					setTitle(value);
					break;
				case ShowTitle:
					// Only stored here; initialize applies it.
					_showTitle = BooleanTools.getBooleanValue(value);
					break;
				case ContainerActionButtonText:
					setActionButtonText(value);
					break;
				case ContainerCancelButtonText:
					setCancelButtonText(value);
					break;
				case FillViewport:
					control.setFillViewport(BooleanTools.getBooleanValue(value));
					break;
				case IconInActionBar:
					// The action bar's custom view must implement IActionBarCustomView, and the
					// value is an image id resolved with getDrawable.
					ActionBar actionBar = getActivity().getActionBar();
					IActionBarCustomView actionBarCustomView = (IActionBarCustomView)actionBar.getCustomView();
					int imageId = Integer.parseInt(value);
					Drawable actionBarIco = getDrawable(imageId);
					actionBarCustomView.setIcoImage(actionBarIco);
			    	break;
				default:
					isIncorrectAttribute = true;
					break;
			}
		}

		// Reached only for a non-null value of an unsupported attribute; null values fall through
		// without error.
		if (isIncorrectAttribute)
			throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));		
	}
	
	
	private void attachBackClickListener()
	{
		ScrollPanel control = getControl();
		Context context = control.getContext();
		IActivity activity = (IActivity)context;
		
		// Returns true, marking the press as handled, only when the component has a command for
		// BackClick, after forwarding that action.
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
	
	private void setEntitiesToPersist(EntityData entityData) throws Exception
	{
		// Only the first entity is used; a null one raises the autobinding error instead of
		// binding nothing.
		EntityElement entityElement = (EntityElement)entityData.getFirstEntity();
		
		if (entityElement == null)
			throw new LibraryException(SetAutobindingEntityError);
		
		// A fresh EntityData holds just that one element, keyed by its entity, so the siblings see
		// a single entity.
		EntityData entityAutobindingData = new EntityData();
		entityAutobindingData.addEntityElement(entityElement.getEntity(), entityElement);
		
		doAutobinding(entityAutobindingData);
	}
	
	/**
	 * Without a parent container or component map nothing happens. Otherwise one shared
	 * AutoBinding action goes to each component whose isAutobinding is true, in the map's
	 * iteration order.
	 */
	private void doAutobinding(EntityData entityData) throws Exception
	{
		IContainer parentContainer = getComponent().getContainer();
		
		if (parentContainer != null)
		{
			Map<Integer, IComponent> componentMap = parentContainer.getComponents();
			
			if(componentMap != null)
			{
				Action autoBindingAction = new Action(ActionType.AutoBinding.getValue());
				
				Iterator<Map.Entry<Integer, IComponent>> it = componentMap.entrySet().iterator();
				
				while (it.hasNext())
				{
					Map.Entry<Integer, IComponent> element = it.next();
					IComponent component = element.getValue();
				
					if (component.isAutobinding())
						component.doAction(autoBindingAction, entityData);
				}
			}
		}
	}
	
	private void showTitle(Boolean title)
	{
		IContainerWindow window = getComponent().getContainer().getContainerWindow();
		window.showTitle(title);
	}
	
	private void setActionButtonText(String ActionBtnText)
	{
		IContainerWindow window = getComponent().getContainer().getContainerWindow();
		window.setActionButtonText(ActionBtnText);
	}
	
	private void setCancelButtonText(String cancelBtnText)
	{
		IContainerWindow window = getComponent().getContainer().getContainerWindow();
		window.setCancelButtonText(cancelBtnText);
	}
	
	private ScrollPanel getControl()
	{
		return (ScrollPanel)_control;
	}
}
