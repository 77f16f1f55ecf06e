/*
 * Connects a component to a ProgressBar control. Actions get no handling beyond the shared common
 * ones. Attributes go through the shared control attributes first, and only MaxValue and Value are
 * handled here, both parsed as floats.
 */
package neon.core.component.componentmediator;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.IProgressControl;
import zallatia.controls.progress.ProgressBar;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;

public class ComponentProgressBarMediator extends NeoNComponentObjectMediator
{	
	@Override
	public void doAction(Action action, EntityData entityData) throws Exception
	{
		// Because the switch below has only a default branch, every action that doCommonAction
		// does not handle throws.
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
		// The cast limits setObject to ProgressBar instances, while getControl reads the same
		// field through IProgressControl.
		_control = (ProgressBar)object;
	}
	
	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
	{
		initialize();
		setLayoutProperties(controlContainer, layoutData);
	}
	
	
	@Override
	public void setObjectProperty(int attributeTypeId, String value) throws LibraryException
	{
		Attribute attributeType = Attribute.getType(attributeTypeId);
		
		// A true result means a common attribute such as layout was applied, so nothing more is
		// needed.
		boolean isCommonAttribute = setControlProperty(attributeType, value);
		
		if (isCommonAttribute)
			return;		
		
		boolean isIncorrectAttribute = false;
		IProgressControl control = getControl();		
		
		// A null value skips the switch, so a null for any non-common attribute neither changes
		// the control nor throws.
		if (value != null)
		{
			switch (attributeType)
			{
				case MaxValue:
					// For example "100" becomes 100.0f. A non-numeric value throws
					// NumberFormatException, which escapes as an unchecked exception, not a
					// LibraryException.
					control.setMax(Float.parseFloat(value));
					break;
				case Value:
					control.setProgress(Float.parseFloat(value));
					break;
				default:
					isIncorrectAttribute = true;
					break;
			}
		}

		// Reached only for a non-null value of an attribute this control does not support.
		if (isIncorrectAttribute)
			throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
	}
	
	
	private IProgressControl getControl()
	{
		return (IProgressControl)_control;
	}
}
