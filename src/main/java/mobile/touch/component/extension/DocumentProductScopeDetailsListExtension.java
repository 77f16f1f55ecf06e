/*
 * Closes the window that hosts an attribute list once a refresh leaves the list empty. The list
 * control is captured after initialization, and every Refresh action checks it. An empty list
 * marks the hosting activity as successful and then finishes it.
 */
package mobile.touch.component.extension;

import zallatia.common.IActivity;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.attributelist.AttributeListView;

import java.util.List;

import neon.core.component.ActionType;

public class DocumentProductScopeDetailsListExtension extends BaseComponentCustomExtension
{

	/**
	 * Null until afterInitialization runs; while it is null, refreshes close nothing.
	 */
	private AttributeListView _control;

	public DocumentProductScopeDetailsListExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData data, int actionId) throws Exception
	{
		if (actionId == ActionType.Refresh.getValue())
		{
			closeWindowIfNeeded();
		}
	}

	@Override
	public void afterInitialization() throws Exception
	{
		this._control = (AttributeListView) _component.getComponentObjectMediator().getObject();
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
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action) throws Exception
	{

	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{

	}

	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{

	}

	private void closeWindowIfNeeded()
	{
		if (this._control != null && !this._control.hasAnyElement())
		{
			// The list's context is cast to the hosting activity; success is set before the
			// activity is finished.
			IActivity activity = (IActivity) this._control.getContext();

			activity.setSuccess(true);
			activity.finishAndUnblockTouchEvents();
		}
	}
}
