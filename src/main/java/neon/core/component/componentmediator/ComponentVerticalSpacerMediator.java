/*
 * Mediates between a component and a VerticalSpacer control: it initializes the control, applies
 * layout data and maps attributes to spacer settings. Generic attributes go first to the base
 * class's setControlProperty, and only spacer color and style are handled here. Any other
 * attribute or action ends in a translated exception.
 */
package neon.core.component.componentmediator;

import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.drawable.DividerStyle;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;

public class ComponentVerticalSpacerMediator extends NeoNComponentObjectMediator {
	
	public ComponentVerticalSpacerMediator() {
	}
	
	@Override
	public void doAction(Action action, EntityData data) throws Exception {
		// Only the base class's common actions are supported; the switch has no cases, so every
		// other action type throws.
		if (!doCommonAction(action, data)) {
			ActionType actionType = ActionType.getType(action.getActionTypeId());
			switch (actionType) {
			default:
				throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750",
						"Podana akcja nie jest obs\u0142ugiwana.", ContextType.Error));
			}
		}
	}

	@Override
	public Object getObject() {
		return _control;
	}

	@Override
	public void initialize(IControlContainer view, LayoutData layoutData) throws Exception {
		initialize();
		setLayoutProperties(view, layoutData);
	}

	@Override
	public void setObject(Object controlObject) throws LibraryException {
		// Accepts any object that implements IControl; the VerticalSpacer cast happens later, in
		// getControl.
		_control = (IControl) controlObject;
	}

	@Override
	public void setObjectProperty(int attributeId, String attributeValue) throws LibraryException {

		Attribute attribute = Attribute.getType(attributeId);

		// Base-class handling comes first, and the spacer-specific switch runs only for attributes
		// the base class did not take.
		boolean setProperty = setControlProperty(attribute, attributeValue);

		if (!setProperty) {

			VerticalSpacer verticalSpacer = getControl();
			switch (attribute) {
			case SpacerColor:

				// There is no null check, so a null value makes parseInt throw
				// NumberFormatException.
				int propertyValue = Integer.parseInt(attributeValue);
				verticalSpacer.setTopLineColor(propertyValue);
				setProperty = true;
				break;
			case SpacerStyle:
				int idxStyle = Integer.parseInt(attributeValue);
				// The style arrives as an index, which DividerStyle.getType maps to a style.
				DividerStyle style = DividerStyle.getType(idxStyle);
				verticalSpacer.setStyle(style);
				setProperty = true;
				break;
			default:
				break;
			}

			if (!setProperty) {
				throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c",
						"Nieobs\u0142ugiwany atrybut kontrolki.", ContextType.Error));
			}
		}
	}

	private VerticalSpacer getControl() {
		return (VerticalSpacer) _control;
	}
}
