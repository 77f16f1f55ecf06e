/*
 * Connects a component to a Keyboard control. It sets the keyboard's style from a numeric
 * attribute, and after layout it tells the component that initialisation is done.
 */
package neon.core.component.componentmediator;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.keyboard.KeyboardStyle;

import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;

public class ComponentKeyboardMediator extends ComponentControlContainerObjectMediator
{
    @Override
    public void doAction(Action action, EntityData data) throws Exception
    {
        if (!doCommonAction(action, data))
        {
            throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
        }
    }

    @Override
    public Object getObject()
    {
        return this._control;
    }

    @Override
    public void setObject(Object value)
    {
        this._control = (Keyboard) value;
    }

    /**
     * DidInitialize is raised last, after base initialisation and layout have both finished.
     */
    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        this.initialize();
        this.setLayoutProperties(controlContainer, layoutData);

        this.passActionToComponent(ObservableActionType.DidInitialize);
    }

    /**
     * KeyboardStyle text is parsed as an int and mapped through KeyboardStyle.getType, so null or
     * non-numeric text throws NumberFormatException. Attributes that neither the base nor this
     * switch handle throw a LibraryException.
     */
    @Override
    public void setObjectProperty(int attributeId, String value) throws LibraryException
    {
        Attribute attribute = Attribute.getType(attributeId);

        boolean isAttributeSet = this.setControlProperty(attribute, value);

        if (!isAttributeSet)
        {
            Keyboard keyboard = this.getControl();

            switch (attribute)
            {
                case KeyboardStyle:
                    int typeId = Integer.parseInt(value);

                    KeyboardStyle keyboardStyle = KeyboardStyle.getType(typeId);

                    keyboard.setKeyboardStyle(keyboardStyle);
                    break;
                default:
                    throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    private Keyboard getControl()
    {
        return (Keyboard) this._control;
    }
}
