/*
 * Mediates between a tab host control and its component: it opens each container as a tab page,
 * forwards selection and back-button events as observable actions, and applies string attributes.
 * Every page it creates is recorded in the inherited container cache together with that page. Each
 * page also stores its tab index, so openNewContainer can later refill the page and switch back to
 * it. openContainer always adds a new page, while openNewContainer reuses a cached page when one
 * exists. The ShowTitle attribute is only stored and is applied when initialize runs, so it takes
 * effect only if it is set before initialize.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;

import zallatia.common.BooleanTools;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.OpenedContainerInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.tab.Tab;
import zallatia.controls.tab.TabPage;
import zallatia.controls.tab.TabsStyle;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;

public class ComponentTabMediator extends ComponentContainerOpenerMediator
{
	/**
	 * Set by the ShowTitle attribute and read only in initialize.
	 */
	private boolean _showTitle;

	@Override
	public void doAction(Action action, EntityData entityData) throws Exception
	{
		boolean isActionExecuted = doCommonAction(action, entityData);

		// The switch has no case of its own, so any action that doCommonAction did not handle
		// raises the translated error.
		if (!isActionExecuted)
		{
			ActionType actionType = ActionType.getType(action.getActionTypeId());
			switch (actionType)
			{
				default:
					throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obs\u0142ugiwana.", ContextType.Error));
			}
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
		_control = (Tab) object;
	}

	@Override
	public void initialize(IControlContainer container, LayoutData layoutData) throws Exception
	{
		final Tab control = getControl();
		initialize();

		control.addOnSelectedChanged(new OnSelectedChanged()
		{
			@Override
			public void selectedChanged() throws Exception
			{
				passActionToComponent(ObservableActionType.ValueChanged);
			}
		});

		// The tab pages are refreshed when the window becomes visible again. Becoming hidden does
		// nothing.
		control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged()
		{
			@Override
			public void windowVisibilityChanged(boolean isVisible) throws Exception
			{
				if (isVisible)
				{
					control.refreshTabPages();
				}
			}
		});

		// Registers a back-button handler on the hosting activity, which must implement IActivity.
		attachBackClickListener();

		setLayoutProperties(container, layoutData);

		// The window title is shown or hidden only for a tab control that has no parent view at
		// this point.
		if (control.getParent() == null)
		{
			showTitle(_showTitle);
		}
	}

	@Override
	public void openContainer(int componentObjectId, int contentComponentId, IControlContainer container) throws Exception
	{
		// Opening always creates a fresh page, even for a componentObjectId that is already in the
		// cache.
		openNewContainerAndDuplicate(componentObjectId, contentComponentId, container);
	}

	@Override
	public void openNewContainer(int componentObjectId, int contentComponentId, IControlContainer container) throws Exception
	{
		OpenedContainerInfo containerInfo = findContainerInCache(componentObjectId);
		if (containerInfo != null)
		{
			// A cached entry's holding control is the TabPage created in
			// openNewContainerAndDuplicate. Its contents are swapped for the new container and the
			// entry is updated, then the tab at the page's stored index is selected.
			TabPage page = (TabPage) containerInfo.getContainingControl();
			page.removeAllViews();
			containerInfo.setContainerControl(container);
			page.addView((View) container);

			int currentTab = page.getIndex();
			Tab control = getControl();
			control.setCurrentTab(currentTab);
		}
		else
		{
			openNewContainerAndDuplicate(componentObjectId, contentComponentId, container);
		}
	}

	@Override
	public void openNewContainerAndDuplicate(int componentObjectId, int contentComponentId, IControlContainer container) throws Exception
	{
		Tab tabHost = getControl();
		TabPage page = new TabPage(getContext());
		// The tab label is the title from the mediator of the component that owns this tab's
		// container.
		String name = getComponent().getContainer().getContainerComponent().getComponentObjectMediator().getTitle();
		page.setIndicator(name);
		page.addView((View) container);

		OpenedContainerInfo containerInfo = new OpenedContainerInfo(container, componentObjectId, page);

		_containerCollection.add(containerInfo);

		// addPage returns the new tab's index, for example 0 for the first page and 1 for the
		// second. The index is stored on the page for openNewContainer and selected right away.
		int currentTab = tabHost.addPage(name, page);
		page.setIndex(currentTab);
		tabHost.setCurrentTab(currentTab);
	}

	@Override
	public void setObjectProperty(int id, String value) throws Exception
	{
		Attribute type = Attribute.getType(id);

		Tab tab = getControl();

		// Attributes that setControlProperty does not handle are processed below without a null
		// check, and the numeric cases parse value directly.
		if (!setControlProperty(type, value))
		{
			switch (type)
			{
				case TabsStyle:
					TabsStyle tabsStyle = TabsStyle.getType(Integer.valueOf(value));
					tab.setTabsStyle(tabsStyle);
					break;

				case HideBackground:
					tab.setHideBackground(BooleanTools.getBooleanValue(value));
					break;

				case ShowTitle:
					// Only stored here; showTitle applies it during initialize.
					_showTitle = BooleanTools.getBooleanValue(value);
					break;

				case BackgroundStyle:
					int controlValue = Integer.parseInt(value);
					BackgroundStyle style = BackgroundStyle.getType(controlValue);
					// BackgroundFactory builds the background drawable from the style, using the
					// tab's own context.
					Drawable drawable = BackgroundFactory.createBackgroundDrawable(tab.getContext(), style, 0);
					tab.setBackground(drawable);
					break;

				case TabPageWidth:
					// Width and height arrive as integers and are converted by
					// DisplayMeasure.scalePixelLength before they reach the tab.
					int TabPageWidth = DisplayMeasure.getInstance().scalePixelLength(Integer.valueOf(value).intValue());
					tab.setTabPageWidth(TabPageWidth);
					break;

				case TabPageHeight:
					int TabPageHeight = DisplayMeasure.getInstance().scalePixelLength(Integer.valueOf(value).intValue());
					tab.setTabPageHeight(TabPageHeight);
					break;

				case Title:
					// Title goes to the mediator's own setTitle, whereas TextValue sets the tab
					// host's title on the control.
					setTitle(value);
					break;

				case TextValue:
					tab.setTabHostTitle(value);
					break;

				case Weight:
					float tempWeight = Float.parseFloat(value);
					tab.setWeight(tempWeight);
					break;
				case UpdateWindowTitle:
					boolean updatesTitle = BooleanTools.getBooleanValue(value);
					tab.setPagesUpdateWindowTitle(updatesTitle);
					break;
				case TabPageComponentsUpdatesActionBarInfo:
					boolean updatesInfo = BooleanTools.getBooleanValue(value);
					tab.setChildrenUpdateActionBarInfo(updatesInfo);
					break;
				case IconInActionBar:
					// As in the step mediator, the icon goes on the activity's action bar, whose
					// custom view must implement IActionBarCustomView.
					ActionBar actionBar = getActivity().getActionBar();
					IActionBarCustomView actionBarCustomView = (IActionBarCustomView) actionBar.getCustomView();
					int imageId = Integer.parseInt(value);
					Drawable actionBarIco = getDrawable(imageId);
					actionBarCustomView.setIcoImage(actionBarIco);
					break;
				case DropDownListIcon:
					int dropDownListIconId = Integer.parseInt(value);
					// The icon id is resolved to a Bitmap through getBitmap rather than to a
					// Drawable.
					Bitmap dropDownListIcon = getBitmap(dropDownListIconId);
					tab.setDropDownListIcon(dropDownListIcon);
					break;
				case HideTabIndicatorIfOnlyOne:
					boolean hideTabIndicator = BooleanTools.getBooleanValue(value);
					tab.setHideTabIndicatorIfOnlyOne(hideTabIndicator);
					break;
				default:
					throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobs\u0142ugiwany atrybut kontrolki.", ContextType.Error));
			}
		}
	}

	private void attachBackClickListener()
	{
		final Tab tab = getControl();
		Context context = tab.getContext();
		IActivity activity = (IActivity) context;
		activity.setOnBackButtonPressed(new OnBackButtonPressed()
		{
			@Override
			public boolean pressed() throws Exception
			{
				IComponent component = getComponent();
				// The press is handled only when the component has a command for BackClick, and
				// only then is that action passed on. The returned flag tells the activity whether
				// the press was handled here.
				boolean result = component.isCommandForAction(ObservableActionType.BackClick.getValue());
				if (result)
				{
					passActionToComponent(ObservableActionType.BackClick);
				}
				return result;
			}
		});
	}

	private Context getContext()
	{
		return getControl().getContext();
	}

	private Tab getControl()
	{
		return (Tab) _control;
	}

	/**
	 * Looks up the platform title view in the activity window and shows or hides its parent. If
	 * the window has no such view, nothing changes.
	 */
	private void showTitle(Boolean value)
	{
		final Window window = _activity.getWindow();
		final View title = window.findViewById(android.R.id.title);
		final View titleContainer = title != null ? (View) title.getParent() : null;
		if (titleContainer != null)
		{
			// GONE removes the title container from the layout, so it leaves no blank space.
			if (value)
			{
				titleContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				titleContainer.setVisibility(View.GONE);
			}
		}
	}
}
