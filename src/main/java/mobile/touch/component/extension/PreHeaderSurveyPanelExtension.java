/*
 * Once the panel's children exist, checks whether any child view is enabled. When none is, it
 * calls save on a wizard that it finds in the same container by a fixed identifier. The _isDone
 * flag limits that save to one call per extension instance, even if children are initialized
 * again.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.Panel;
import zallatia.controls.wizard.Wizard;

import java.util.List;

/**
 * Component provides saving mechanism for PreHeaderSurvey wizard. When no control in the panel
 * is enabled, the wizard is saved automatically.
 */

public class PreHeaderSurveyPanelExtension extends BaseComponentCustomExtension
{
	/**
	 * Identifier passed to getOriginalComponent to find the wizard component in the container.
	 */
	private static final int WizardControlIdentifier = 29460;
	
	/**
	 * Set just before saveClicked so later runs of afterInitializeChildren skip the save.
	 */
	private boolean _isDone;
	
	public PreHeaderSurveyPanelExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData componentData, int actionType)
			throws Exception
	{

	}

	@Override
	public void afterInitialization()
			throws Exception
	{

	}

	@Override
	public void afterInitializeChildren()
			throws Exception
	{
		
		ComponentObjectMediator mediator = _component.getComponentObjectMediator();
		Panel result = (Panel)mediator.getObject();
		
		boolean isSomeEnable = false;
		
		// The loop stops at the first enabled child; with zero children isSomeEnable stays false
		// and the save is attempted.
		for (int index = 0; index < result.getChildCount() && !isSomeEnable; index++)
		{
			final View v = result.getChildAt(index);
			isSomeEnable =  isSomeEnable || v.isEnabled();
		}
		
		if (!isSomeEnable && !_isDone)
		{
			final ComponentObjectMediator wizardMediator = 
					_component.getContainer().getOriginalComponent(WizardControlIdentifier).getComponentObjectMediator();
			
			Wizard wizard = (Wizard)wizardMediator.getObject();
			
			// When the wizard object is missing, _isDone stays false, so a later
			// afterInitializeChildren call can still save.
			if (wizard != null)
			{
				_isDone = true;
				wizard.saveClicked();
			}
		}
	}

	@Override
	public void afterObjectPropertiesSet()
			throws Exception
	{

	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) 
			throws Exception
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData componentData, Action action) 
			throws Exception
	{

	}

	@Override
	public void beforeOnActionsDone(List<Integer> listActionTypeId)
			throws Exception
	{

	}

	@Override
	public boolean isReplaceAction(int actionType)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData componentData, int actionType)
	{

	}
}
