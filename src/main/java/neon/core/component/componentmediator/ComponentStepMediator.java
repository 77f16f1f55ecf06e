/*
 * Mediates between a wizard step control and its component: it forwards the step's selection
 * changes to the component and hosts opened containers inside the step's content layout.
 * openContainer records the containers it opens in the inherited cache and toggles visibility so
 * that only the requested one shows. openNewContainer and openNewContainerAndDuplicate instead
 * replace the layout's contents without recording anything. Each open method acts only when the
 * requested content component is this step's own component. Attributes arrive as strings and are
 * parsed into the step's title, state, type, validity, button style, scrolling and action-bar icon
 * settings.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.Logger;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.OpenedContainerInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.buttons.bottom.BottomButtonStyle;
import zallatia.controls.wizard.OnStepSelectionChanged;
import zallatia.controls.wizard.Step;
import zallatia.controls.wizard.StepState;
import zallatia.controls.wizard.StepType;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;

public class ComponentStepMediator extends ComponentContainerOpenerMediator
{
	@Override
	public void doAction(Action action, EntityData entityData) throws Exception
	{
		boolean isActionExecuted = doCommonAction(action, entityData);

		// The switch has no case of its own, so only actions handled by doCommonAction succeed and
		// every other action type raises the translated error.
		if (!isActionExecuted)
		{
			ActionType actionType = ActionType.getType(action.getActionTypeId());
			switch (actionType)
			{
				default:
					throw new Exception(Dictionary.getInstance().translate("d133a3af-9622-4a4e-a9c9-9b1aedfb44b9", "Podana akcja nie jest obs\u0142ugiwana.", ContextType.Error));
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
		// Casting here makes a wrong control type fail when it is assigned rather than on first
		// use.
		_control = (Step) object;
	}

	@Override
	public void initialize(IControlContainer container, LayoutData layoutData) throws Exception
	{
		initialize();
		Step control = getControl();

		int originalId = this.getComponent().getOriginalId();
		// The step is tagged with the component's original id, not with its component id.
		control.setIdentifier(originalId);

		control.setOnStepSelectionChanged(new OnStepSelectionChanged()
		{
			@Override
			public void selectionChanged(boolean isSelected) throws Exception
			{
				// componentActive is called for both selection and deselection, before the
				// matching Selected or UnSelected action reaches the component.
				componentActive(isSelected);
				if (isSelected)
				{
					passActionToComponent(ObservableActionType.Selected);
					Logger.logMessage(Logger.LogType.Debug, "Krok aktywowany: " + getComponent().getComponentId());
				}
				else
				{
					passActionToComponent(ObservableActionType.UnSelected);
					Logger.logMessage(Logger.LogType.Debug, "Krok przesta\u0142 by\u0107 aktywny: " + getComponent().getComponentId());
				}
			}
		});

		setLayoutProperties(container, layoutData);
	}

	@Override
	public void openContainer(int componentObjectId, int contentComponentId, IControlContainer container) throws Exception
	{
		// The cache is looked up by componentObjectId, so a container that was opened before is
		// shown again rather than added a second time.
		OpenedContainerInfo containerInCache = findContainerInCache(componentObjectId);
		IComponent component = getComponent();
		int componentId = component.getComponentId();

		// Requests meant for a different content component are ignored.
		if (componentId == contentComponentId)
		{
			ViewGroup layout = getControl().getContentLayout();
			// ukryj aktualny layout
			int childCount = layout.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				// GONE is used instead of INVISIBLE so that hidden containers take no space. They
				// stay attached and can be shown again from the cache.
				layout.getChildAt(i).setVisibility(View.GONE);
			}
			// A cached container is only made visible again. A new one is recorded with the
			// content layout as its holder and then appended. For example, after opens with two
			// different ids the layout has two children, and only the latest is visible.
			if (containerInCache != null)
			{
				((IControl) containerInCache.getContainerControl()).setVisible(true);
			}
			else
			{
				OpenedContainerInfo containerInfo = new OpenedContainerInfo(container, componentObjectId, (IControlContainer) layout);
				_containerCollection.add(containerInfo);
				layout.addView((View) container);
			}
			// Requests a new layout pass after the visibility changes and any addition.
			layout.requestLayout();
		}
	}

	@Override
	public void openNewContainer(int containerId, int contentComponentId, IControlContainer container) throws Exception
	{
		IComponent component = getComponent();
		int componentId = component.getComponentId();
		if (componentId == contentComponentId)
		{
			Step control = getControl();
			ViewGroup layout = control.getContentLayout();
			// All current views are removed, and the new container is not recorded in the
			// container cache.
			layout.removeAllViews();
			layout.addView((View) container);
		}

	}

	@Override
	public void openNewContainerAndDuplicate(int containerId, int contentComponentId, IControlContainer container) throws Exception
	{
		// For a step, duplicating behaves exactly like opening a new container.
		openNewContainer(containerId, contentComponentId, container);
	}

	@Override
	public void parentActive(boolean isActive)
	{
		// tu nic nie robimy
	}

	@Override
	public void setObjectProperty(int id, String value) throws Exception
	{
		Attribute type = Attribute.getType(id);
		// Shared attributes are tried first through setControlProperty. The switch runs only for a
		// non-null value that setControlProperty did not handle.
		if (!setControlProperty(type, value))
		{
			boolean handled = true;
			Step control = getControl();

			if (value != null)
			{
				switch (type)
				{
					case Title:
						control.setTitle(value);
						break;
					case StepState:
						// StepState and StepType carry integer codes that the enums' getType
						// converts. Integer.valueOf throws NumberFormatException on non-numeric
						// text.
						int state = Integer.valueOf(value);
						control.setStepState(StepState.getType(state));
						break;
					case StepType:
						int stepType = Integer.valueOf(value);
						control.setStepType(StepType.getType(stepType));
						break;
					case IsValidate:
						boolean isValid = BooleanTools.getBooleanValue(value);
						control.setIsValid(isValid);
						break;
					case UserInfo:
						control.setUserInformation(value);
						break;
					case DisableScrolling:
						// The attribute asks for scrolling to be disabled, so its value is
						// negated: a true value gives setScrollingEnabled(false).
						boolean disableScrolling = !BooleanTools.getBooleanValue(value);
						control.setScrollingEnabled(disableScrolling);
						break;
					case StepButtonStyle:
						Integer buttonStyleId = Integer.valueOf(value);
						BottomButtonStyle bottomButtonStyle = BottomButtonStyle.getType(buttonStyleId);
						control.setStepButtonStyle(bottomButtonStyle);
						break;
					case ShowListHeader:
						boolean showHeader = BooleanTools.getBooleanValue(value);
						control.setShowHeader(showHeader);
						break;
					case IconInActionBar:
						// The icon goes on the activity's action bar, not on the step. This
						// requires the bar's custom view to implement IActionBarCustomView, and
						// value is an image id that getDrawable resolves.
						ActionBar actionBar = getActivity().getActionBar();
						IActionBarCustomView actionBarCustomView = (IActionBarCustomView) actionBar.getCustomView();
						int imageId = Integer.parseInt(value);
						Drawable actionBarIco = getDrawable(imageId);
						actionBarCustomView.setIcoImage(actionBarIco);
						break;
					case SkipAheadWhenEmptyContent:
						boolean isSkipAhead = BooleanTools.getBooleanValue(value);
						control.setSkipAheadWhenEmptyContent(isSkipAhead);
						break;
					default:
						handled = false;
						break;
				}

				// This is reached only when neither the shared handler nor this switch recognises
				// the attribute.
				if (!handled)
				{
					throw new LibraryException(Dictionary.getInstance().translate("1d1809b3-135b-4200-be19-d5fc40ed654a", "Nieobs\u0142ugiwany atrybut kontrolki.", ContextType.Error));
				}
			}
		}
	}

	private Step getControl()
	{
		return (Step) _control;
	}
}
