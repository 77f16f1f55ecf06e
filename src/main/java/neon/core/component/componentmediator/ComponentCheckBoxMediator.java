/*
 * Connects a CheckBox control to the component framework. doAction maps framework actions onto the
 * control's state, and setObjectProperty applies configured attributes. initialize wires the
 * control's checked, indeterminate and validation events back to the component as observable
 * actions, places the control in its container and binds it to an entity when one is set. The
 * control is held in the inherited _control field, which setObject fills and every other method
 * reads through getControl, so setObject must run before the rest.
 */
package neon.core.component.componentmediator;

import android.widget.CompoundButton;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnControlValidation;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentCheckBoxMediator extends NeoNComponentObjectMediator {

    /**
     * The base class gets the first chance through doCommonAction; only when it returns false is
     * the action type resolved here. Checked and Unchecked set the control directly. Any type with
     * no case here throws a translated error.
     */
    @Override
    public void doAction(Action action, EntityData entityData) throws Exception {
        CheckBox control = getControl();
        if ( doCommonAction(action, entityData) == false )
            switch (ActionType.getType(action.getActionTypeId())) {
            case Checked: {
                control.setChecked(true);
                break;
            }
            case Unchecked: {
                control.setChecked(false);
                break;
            }

            // The checked flag is cleared before setHasNotState, so the control ends unchecked as
            // well as stateless rather than keeping a stale checked value under the indeterminate
            // mark.
            case Indeterminate: {
                control.setChecked(false);
                control.setHasNotState();
                break;
            }
            // Delegates to the inherited default-value calculation; nothing is changed on the
            // control here.
            case ActionTypeSetAlgorithmDefaultValue: {
                calculateDefaultValue();
                break;
            }
            default:
                throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
    }

    @Override
    public Object getObject() {
        return _control;
    }

    /**
     * The cast makes a non-CheckBox argument fail at once with ClassCastException instead of later
     * in getControl.
     */
    @Override
    public void setObject(Object object) {
        _control = (CheckBox) object;
    }

    /**
     * Runs the parent's no-argument initialize first, then attaches listeners, then does layout
     * and auto-binding, so events and bindings refer to a control that is already set up.
     */
    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        final CheckBox control = getControl();
        /* inicjalizacja kontrolki */
        super.initialize();

        /* obsługa zdarzeń kontrolki */
        control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Android's OnCheckedChangeListener cannot throw checked exceptions, so failures
                // from the property notifications or the component are caught and handed to
                // ExceptionHandler instead of escaping the callback.
                try {
                    ObservableActionType action;
                    if (isChecked)
                        action = ObservableActionType.Checked;
                    else
                        action = ObservableActionType.Unchecked;

                    // The new state is published under both "IsChecked" and "Checked"; the binding
                    // made in doAutoBinding uses "Checked" as its control property.
                    control.onPropertyChange("IsChecked", isChecked);
                    control.onPropertyChange("Checked", isChecked);

                    // The specific Checked or Unchecked action is passed first, and ValueChanged
                    // follows for every toggle in either direction.
                    passActionToComponent(action);
                    passActionToComponent(ObservableActionType.ValueChanged);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        });

        // The control's own indeterminate callback is forwarded as the Indeterminate observable
        // action.
        control.setOnIndeterminateChange(new CheckBox.OnIndeterminateChange() {

            @Override
            public void indeterminateChange() throws Exception {
                passActionToComponent(ObservableActionType.Indeterminate);
            }
        });
        // Property validation is delegated to the mediator's validateComponent and
        // validateComponentWithAlgorithm; the rule evaluation and rule validation methods return
        // null.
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
        // Auto-binding runs only when the component names an entity to bind; otherwise the control
        // stays unbound.
        IComponent component = getComponent();
        IEntityElement bindedEntity = component.getEntityToAutoBind();
        if (bindedEntity != null)
            ComponentAutoBinding.doAutoBinding(this, component, bindedEntity);
    }

    /**
     * Attributes are tried in order: the shared control handler, then the shared text handler,
     * then the checkbox-specific switch. Each handler returns true once it has consumed the
     * attribute. An attribute that none of the three accept raises a LibraryException.
     */
    @Override
    public void setObjectProperty(int attributeId, String attributeValue) throws Exception {
        Attribute attribute = Attribute.getType(attributeId);
        if (!setControlProperty(attribute, attributeValue))
            if (!setTextControlProperty(attribute, attributeValue)) {

                boolean isHandled = true;
                CheckBox control = getControl();
                // A null value skips the switch with isHandled still true, so the attribute is
                // accepted without changing the control and no exception is thrown.
                if (attributeValue != null)
                    switch (attribute) {
                    case IsThreeState: {
                        control.setIsThreeState(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    }
                    case IsChecked: {
                        control.setChecked(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    }
                    case LabelText: {
                        control.setLabelText(attributeValue);
                        break;
                    }
                    case IsRequired: {
                        control.setRequired(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    }
                    case IsDialogMode: {
                        control.setDialogMode(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    }
                    case HideValidation: {
                        control.setHideValidation(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    }
                    case CheckboxStyle: {
                        // The value is parsed as an integer id; non-numeric text throws
                        // NumberFormatException out of this method.
                        CheckBoxStyle checkboxStyle = CheckBoxStyle.getType(Integer.parseInt(attributeValue));
                        control.setStyle(checkboxStyle);
                        break;
                    }

                    default:
                        isHandled = false;
                    }
                if (!isHandled)
                    throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
    }

    /**
     * A null propertyName creates no binding. Otherwise the entity property is bound to the
     * control's "Checked" property, and the control must implement IBindingSupport for the cast to
     * succeed.
     */
    @Override
    protected void doAutoBinding(IEntityElement entityData, String propertyName, String keyPropertyName) throws Exception {
        IBindingSupport control = (IBindingSupport) _control;
        if (propertyName != null) {
            Binding binding = new Binding(entityData, _control, propertyName, "Checked");
            control.addBinding(binding);
        }
    }

    private CheckBox getControl() {
        return (CheckBox) _control;
    }
}
