/*
 * Connects a CheckableTextBox, a text box that also carries a checked state which may be null, to
 * the component framework. doAction sets the checked state from Checked and Unchecked actions, and
 * setObjectProperty parses string attributes into text, layout, numeric-input and validation
 * settings. initialize makes the control focusable, forwards its value changes and checked changes
 * as observable actions, installs validation, places the control and auto-binds it when an entity
 * is given. The control is kept in the inherited _control field and read through getControl.
 */
package neon.core.component.componentmediator;

import android.view.Gravity;
import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlExtension;
import zallatia.common.OnControlValidation;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.radiobuttons.OnCheckedChangeListener;
import zallatia.controls.textbox.CheckableTextBox;
import zallatia.controls.textbox.Style;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentCheckableTextBoxMediator extends NeoNComponentObjectMediator {

    /**
     * doCommonAction is tried first; only the Checked and Unchecked types are handled here, and
     * every other type throws a translated error.
     */
    @Override
    public void doAction(Action action, EntityData entityData) throws Exception {
        if (!doCommonAction(action, entityData)) {
            final CheckableTextBox control = getControl();
            switch (ActionType.getType(action.getActionTypeId()))
            {
                case Checked:
                {
                    control.setIsChecked(true);
                    break;
                }
                case Unchecked:
                {
                    control.setIsChecked(false);
                    break;
                }
                default:
                {
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
                }
            }

        }
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        final CheckableTextBox control = getControl();
        /* inicjalizacja kontrolki */
        initialize();
        // Focus is allowed by touch as well, and select-all-on-focus makes the whole current text
        // selected when the box gains focus.
        control.setFocusable(true);
        control.setFocusableInTouchMode(true);
        control.setSelectAllOnFocus(true);

        /* obsługa zdarzeń kontrolki */
        control.setOnValueChanged(new OnValueChanged() {
            @Override
            public void valueChanged() throws Exception {
                passActionToComponent(ObservableActionType.ValueChanged);
            }
        });

        control.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(View source, Boolean isChecked) throws Exception {
                // Unlike the checkbox mediator, only the matching Checked, Unchecked or
                // Indeterminate action is sent; ValueChanged comes from the separate value
                // listener.
                ObservableActionType action;
                // The null test must come first, because the Boolean is unboxed in the inner test
                // and would throw on null.
                if(isChecked == null)
                {
                    action = ObservableActionType.Indeterminate;
                }
                else
                {
                    if(isChecked)
                        action = ObservableActionType.Checked;
                    else
                        action = ObservableActionType.Unchecked;
                }

                passActionToComponent(action);
            }
        });

        // Validation goes to validateComponent and validateComponentWithAlgorithm; the rule
        // evaluation and rule validation methods return null.
        control.setOnControlValidation(new OnControlValidation() {
            @Override
            public String evaluateRule(String ruleDefinition) throws Exception {
                return null;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, Integer algorithmId, String property, Object value) throws Exception {
                PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, algorithmId, property, value);

                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, String property, Object value) throws Exception {
                PropertyValidation controlPropertyValidation = validateComponent(control, property, value);

                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, String property, Object value) throws Exception {
                return null;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, Integer ruleId, String property, Object value) throws Exception {
                return null;
            }
        });

        /* ustawienie layoutu i wstawienie do kontenera */
        setLayoutProperties(controlContainer, layoutData);
        // Auto-binding happens only when the component supplies an entity to bind.
        IComponent component = getComponent();
        IEntityElement bindedEntity = component.getEntityToAutoBind();
        if (bindedEntity != null)
            ComponentAutoBinding.doAutoBinding(this, component, bindedEntity);
    }

    /**
     * Only the shared setControlProperty is tried before the local switch; text attributes such as
     * TextSize and TextColor are handled here directly. Numeric attributes use Integer.parseInt or
     * Float.parseFloat, so malformed text throws NumberFormatException out of this method.
     */
    @Override
    public void setObjectProperty(int column, String value) throws Exception {
        Attribute attribute = Attribute.getType(column);
        if (!setControlProperty(attribute, value)) {
            boolean isHandled = true;
            CheckableTextBox control = getControl();
            // A null value leaves isHandled true, so any attribute with a null value is accepted
            // silently and the control is left unchanged.
            if ( value != null) {

                switch (attribute) {
                    case TextSize: {
                        float textSize = Float.parseFloat(value);
                        // The configured size is passed through DisplayMeasure's scaling before it
                        // reaches the control.
                        textSize = DisplayMeasure.getInstance().scaleDbFontSize(textSize);
                        control.setTextSize(textSize);
                        break;
                    }
                    case HorizontalGravity: {
                        // Only the horizontal bits are replaced. For example, with current gravity
                        // TOP|LEFT (0x30|0x03) and value "1" (CENTER_HORIZONTAL), the vertical
                        // part 0x30 is kept and the result is 0x31.
                        int verticalGravity = control.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                        control.setGravity(Integer.parseInt(value) | verticalGravity);
                        break;
                    }
                    case VerticalGravity: {
                        // This mirrors the horizontal case: the 0x07 horizontal bits are kept and
                        // the parsed value supplies the vertical part.
                        int horizontalGravity = control.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
                        control.setGravity(Integer.parseInt(value) | horizontalGravity);
                        break;
                    }
                    case TextColor: {
                        control.setTextColor(Integer.parseInt(value));
                        break;
                    }
                    case TextValue: {
                        control.setTextValue(value);
                        break;
                    }
                    case TextStyle: {
                        int typefaceStyle = Integer.parseInt(value);
                        control.setTypeface(FontManager.getInstance().getFont(typefaceStyle));
                        break;
                    }
                    case Hint: {
                        control.setHint(value);
                        break;
                    }
                    case Lines: {
                        // Integer.decode also accepts hexadecimal and octal forms, so "0x0A" gives
                        // 10 and "010" gives 8, unlike the parseInt used for the other attributes.
                        control.setTextLines(Integer.decode(value));
                        break;
                    }
                    case IsReadOnly: {
                        // The flag is inverted: "true" for read-only disables the control.
                        control.setEnabled(!BooleanTools.getBooleanValue(value));
                        break;
                    }
                    case LabelText: {
                        control.setLabelText(value);
                        break;
                    }
                    case IsRequired: {
                        control.setRequired(BooleanTools.getBooleanValue(value));
                        break;
                    }
                    case IsDialogMode: {
                        control.setDialogMode(BooleanTools.getBooleanValue(value));
                        break;
                    }
                    case HideValidation: {
                        control.setHideValidation(BooleanTools.getBooleanValue(value));
                        break;
                    }
                    case MaxTextSize: {
                        int lengthTextSize = Integer.parseInt(value);
                        control.setMaxLength(lengthTextSize);
                        break;
                    }
                    case DisableControlExtensionPadding: {
                        // A control without an extension skips the setting; the attribute still
                        // counts as handled.
                        IControlExtension controlExtension = control.getControlExtension();
                        if(controlExtension != null)
                            controlExtension.setDisableControlExtensionPadding( BooleanTools.getBooleanValue(value));
                        break;
                    }
                    case EditBoxType:
                    {
                        // The parsed integer selects a text box Style through Style.getType.
                        Style textBoxStyle = zallatia.controls.textbox.Style.getType(Integer.parseInt(value));
                        control.setStyle(textBoxStyle);
                        break;
                    }
                    case IntegerValue:
                    {
                        control.setIntegerValue(Integer.parseInt(value));
                        break;
                    }
                    case OnlyNaturalDigits:
                    {
                        boolean onlyNatural = BooleanTools.getBooleanValue(value);
                        control.setOnlyNatural(onlyNatural);
                        break;
                    }
                    case IsDecimal:
                    {
                        control.setIsDecimal(BooleanTools.getBooleanValue(value));
                        break;
                    }
                    case DigitPrecision:
                    {
                        control.setDigitPrecision(Integer.parseInt(value));
                        break;
                    }
                    default:
                        isHandled = false;
                }
            }
            // Raised only for a non-null value whose attribute neither setControlProperty nor the
            // switch accepted.
            if (isHandled == false)
                throw new LibraryException(Dictionary.getInstance().translate("5761d6f0-1194-44de-b5aa-1b2b5f4fe923", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
        }
    }

    /**
     * The cast fails with ClassCastException if _control holds another control type.
     */
    private CheckableTextBox getControl() {
        return (CheckableTextBox) _control;
    }
}
