/*
 * Connects a component to a Section control whose content sits in the section layout's second
 * child. Clicks on the section always become Click actions for the component. openContainer shows
 * one cached container inside another section's content area, and openNewContainer replaces this
 * section's own content. Attributes go through the shared control attributes first, and the rest
 * set the header, gravity, background and visibility of the section.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.OpenedContainerInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.Section;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.events.OnSingleClickListener;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;

public class ComponentSectionMediator extends ComponentContainerOpenerMediator
{
	@Override
	public void doAction(Action action, EntityData entityData) throws Exception
	{
		// Since the switch has only a default branch, every action not handled by doCommonAction
		// throws.
		if (doCommonAction(action, entityData))
			return;
		
		ActionType actionTypeEnum = ActionType.getType(action.getActionTypeId());
		
		switch (actionTypeEnum)
		{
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
		_control = (Section)object;
	}
	
	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
	{
		Section control = getControl();
		this.initialize();
		
		// The click listener is attached unconditionally here; the IsClickable attribute later
		// controls clickability through setClickable.
		control.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View arg0)
			{
				try
				{
					passActionToComponent(ObservableActionType.Click);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		});
		
		setLayoutProperties(controlContainer, layoutData);
	}
	

	@Override
	public void openContainer(int containerId, int containerComponentId, IControlContainer containerControl)
	{
		// The cache lookup by containerId decides between showing an existing view and adding a
		// new one.
		OpenedContainerInfo containerInfo = findContainerInCache(containerId);
		IComponent component = getComponent().getContainer().getComponent(containerComponentId);
		// The target is another component of the same container, and its control must be a
		// LinearLayout.
		LinearLayout sectionLayout = (LinearLayout)component.getComponentObjectMediator().getObject();
		// the section's content layout is its second child
		ViewGroup viewGroup = (ViewGroup)sectionLayout.getChildAt(1);
		
		int size = viewGroup.getChildCount();
		
		// Every existing child of the content area is set to GONE, so only the requested container
		// is left visible.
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
			// The content area is recorded as the parent, so a later open with the same id finds
			// the view in the cache and only makes it visible.
			containerInfo = new OpenedContainerInfo(containerControl, containerId, (IControlContainer)viewGroup);
			_containerCollection.add(containerInfo);
			
			viewGroup.addView((View)containerControl);
		}
			
		viewGroup.requestLayout();
	}
	

	@Override
	public void openNewContainer(int containerId, int componentId, IControlContainer controlContainer)
	{
		// This section's own content area is cleared, and the new view is not cached.
		ViewGroup sectionLayout = (ViewGroup)getObject();
		ViewGroup viewGroup = (ViewGroup)sectionLayout.getChildAt(1);
		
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
		
		boolean isCommonAttribute = setControlProperty(attributeType, value);
		
		if (isCommonAttribute)
			return;		
		
		boolean isIncorrectAttribute = false;
		Section control = getControl();		
		
		if (value != null)
		{
			switch (attributeType)
			{
				case Orientation:
					// Integer.decode accepts hex as well as decimal strings.
					int ori = Integer.decode(value);
					control.setSectionOrientation(ori);
					break;
				case ListHeaderStyle:
					// The numeric value is mapped to a BackgroundStyle used for the header.
					control.setHeaderStyle(BackgroundStyle.getType(Integer.parseInt(value)));
					break;
				case HorizontalGravity:
					// Gravity values are passed through as parsed integers, without any mapping.
					control.setHorizontalSectionGravity(Integer.parseInt(value));
					break;
				case VerticalGravity:
					control.setVerticalSectionGravity(Integer.parseInt(value));
					break;
				case TextValue:
					// TextValue sets the header text, not the content.
					control.setHeaderText(value);
					break;
				case BackgroundStyle:
					int styleId = Integer.parseInt(value);
					BackgroundStyle style = BackgroundStyle.getType(styleId);
					Drawable drawable = BackgroundFactory.createBackgroundDrawable(control.getContext(), style, 0);
					control.setBackground(drawable);
					break;
				case IsClickable:
					boolean clickable = BooleanTools.getBooleanValue(value);
					control.setClickable(clickable);
					break;
				case ViewGone:
					boolean gone = BooleanTools.getBooleanValue(value);
					control.setViewGone(gone);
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
				case HideBottomDivider:
					control.setHideBottomDivider(BooleanTools.getBooleanValue(value));
			    	break;
				case HideIfEmpty:
					boolean hideIfEmpty = BooleanTools.getBooleanValue(value);
					control.setHideIfEmpty(hideIfEmpty);
					break;
				default:
					isIncorrectAttribute = true;
					break;
			}
		}

		// Reached only for a non-null value of an attribute this section does not support.
		if (isIncorrectAttribute)
			throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
	}
	
	
	private Section getControl()
	{
		return (Section)_control;
	}
}
