/*
 * Connects a HorizontalSpacer control to the component framework. Attributes go to the shared
 * handler first, and the spacer's line color is set from an integer string. Any other attribute,
 * or any action the common handler does not take, ends in a translated exception.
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
import zallatia.controls.HorizontalSpacer;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;

public class ComponentHorizontalSpacerMediator extends NeoNComponentObjectMediator {
    public void doAction(Action action, EntityData data) throws Exception {
        if (!doCommonAction(action, data)) {
            switch (ActionType.getType(action.getActionTypeId())) {
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    public Object getObject() {
        return _control;
    }

    public void setObject(Object value) throws LibraryException {
        // Any IControl is accepted here, while getControl later casts _control to HorizontalSpacer
        // when a spacer attribute is set.
        _control = (IControl) value;
    }

    public void initialize(IControlContainer container, LayoutData layoutData) throws Exception {
        initialize();
        setLayoutProperties(container, layoutData);
    }

    public void setObjectProperty(int attributeTypeId, String value) throws LibraryException {
        Attribute type = Attribute.getType(attributeTypeId);
        // The default branch sets this to false, so the exception is raised after the switch once
        // the attribute is known to be unsupported.
        boolean isCorrectAttribute = true;

        if (!setControlProperty(type, value)) {
            HorizontalSpacer control = getControl();

            switch (type) {
                case SpacerColor:
                    // The color is read as a signed decimal int, so "-16777216" gives 0xFF000000,
                    // opaque black; parseInt rejects hex text such as "#FF0000".
                    int color = Integer.parseInt(value);
                    control.setLineColor(color);
                    break;
                default:
                    isCorrectAttribute = false;
            }

            if(!isCorrectAttribute)
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
        }
    }

    private HorizontalSpacer getControl() {
        return (HorizontalSpacer) _control;
    }
}
