/*
 * Connects a DateTimePicker control to the component framework. setObject stores the control, and
 * initialize wires its selection and validation callbacks, applies layout, and runs auto-binding
 * when the component names an entity. setObjectProperty maps string attribute values onto picker
 * setters. Actions and attributes are first offered to the inherited common handlers, and only
 * what they decline is handled here. Auto-binding ties a single entity property to the picker's
 * Date property.
 */
package neon.core.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlProperties;
import zallatia.common.OnControlValidation;
import zallatia.common.TimeDateFormat;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.datetime.DateTimePicker;
import zallatia.controls.events.OnSelectedChanged;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentDateTimePickerMediator extends NeoNComponentObjectMediator {

    /**
     * Display settings supplied at construction; initialize reads whether week numbers are shown.
     */
    private final IControlProperties _controlProperties;

    public ComponentDateTimePickerMediator(IControlProperties controlProperties) {
        _controlProperties = controlProperties;
    }

    /**
     * Inherited common actions are tried first. When doCommonAction does not report handling, only
     * the algorithm default-value action is handled here, and any other action type throws with a
     * dictionary-translated message.
     */
    @Override
    public void doAction(Action action, EntityData autoBindingEntityData) throws Exception {
        if (!doCommonAction(action, autoBindingEntityData)) {
            switch (ActionType.getType(action.getActionTypeId())) {
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    @Override
    public Object getObject() {
        return _control;
    }

    /**
     * The cast throws ClassCastException for any control that is not a DateTimePicker, so a wrong
     * control type fails when attached rather than later.
     */
    @Override
    public void setObject(Object control) {
        _control = (DateTimePicker) control;

    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        // The control must already be stored through setObject, because getControl only casts the
        // stored field.
        DateTimePicker dtp = getControl();
        // Base initialization runs before the callbacks, week-number setting and layout below are
        // applied.
        initialize();

        // Every selection change is forwarded to the component as a ValueChanged observable
        // action.
        dtp.setOnSelectedChanged(new OnSelectedChanged() {
            @Override
            public void selectedChanged() throws Exception {
                passActionToComponent(ObservableActionType.ValueChanged);
            }
        });

        // Property validation is delegated to the inherited component validators, with or without
        // an algorithm id. The rule-based checks return null and so produce no validation result
        // for this control.
        dtp.setOnControlValidation(new OnControlValidation() {
            @Override
            public String evaluateRule(String fieldName) throws Exception {
                return null;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, Integer algorithmId, String propertyName, Object propertyValue) throws Exception {
                PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, algorithmId, propertyName, propertyValue);
                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, String propertyName, Object propertyValue) throws Exception {
                PropertyValidation controlPropertyValidation = validateComponent(control, propertyName, propertyValue);
                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, String propertyName, Object propertyValue) throws Exception {
                return null;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, Integer ruleId, String propertyName, Object propertyValue) throws Exception {
                return null;
            }
        });

        dtp.setDisplayWeekNumbers(_controlProperties.isDisplayWeeksNumbersEnabled());

        // Layout is applied before binding. Auto-binding only happens when the component names an
        // entity, and it ends in doAutoBinding below.
        setLayoutProperties(controlContainer, layoutData);
        IComponent component = getComponent();
        IEntityElement entity = component.getEntityToAutoBind();
        if (entity != null) {
            ComponentAutoBinding.doAutoBinding(this, component, entity);
        }
    }

    /**
     * setControlProperty handles the common attributes and the switch covers the picker-specific
     * ones. A null value changes nothing and does not throw, because isDone stays true. A non-null
     * value for an attribute not listed throws LibraryException.
     */
    @Override
    public void setObjectProperty(int attribute, String attributeValue) throws LibraryException {
        Attribute objectAttribute = Attribute.getType(attribute);
        if (!setControlProperty(objectAttribute, attributeValue)) {
            boolean isDone = true;
            DateTimePicker editBox = getControl();
            if (attributeValue != null) {
                switch (objectAttribute) {
                    case Date:
                        // Parsed with parseDateTime, unlike the range mediator, so the attribute
                        // text is read as a date together with a time.
                        Date date = DateFormatter.getInstance().parseDateTime(attributeValue);
                        editBox.setDate(date);
                        break;
                    case LabelText:
                        editBox.setLabelText(attributeValue);
                        break;
                    case IsRequired:
                        // Flag attributes are converted from text by BooleanTools before reaching
                        // the picker.
                        editBox.setRequired(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case IsDialogMode:
                        editBox.setDialogMode(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case HideValidation:
                        editBox.setHideValidation(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case ForceDisplay24Hour:
                        editBox.setForceDisplay24Hour(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case TimeDateFormat:
                        // The value is an integer code mapped by TimeDateFormat.getType.
                        // Non-numeric text makes Integer.parseInt throw NumberFormatException.
                        TimeDateFormat timeDateFormat = TimeDateFormat.getType(Integer.parseInt(attributeValue));
                        editBox.setFormat(timeDateFormat);
                        break;
                    default:
                        isDone = false;
                        break;
                }
            }
            if (!isDone) {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    /**
     * Only propertyName1 is bound, to the picker's Date property, through the IBindingSupport
     * interface the control must implement. When propertyName1 is null, no binding is added.
     */
    @Override
    protected void doAutoBinding(IEntityElement entity, String propertyName1, String propertyName2) throws Exception {
        IBindingSupport bindingSupport = (IBindingSupport) _control;
        Binding binding;
        if (propertyName1 != null) {
            binding = new Binding(entity, _control, propertyName1, "Date");
            bindingSupport.addBinding(binding);
        }
    }

    private DateTimePicker getControl() {
        return (DateTimePicker) _control;
    }
}
