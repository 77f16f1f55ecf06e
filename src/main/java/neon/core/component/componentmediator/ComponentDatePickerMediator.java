/*
 * Binds a date picker view to its component. Date selection changes are forwarded as ValueChanged
 * actions, and plain and algorithm-based validation are routed to the component's validators.
 * Date, range, label and flag attributes are applied to the control. When the component names an
 * entity, its property is auto-bound to the control's "Date" property.
 */
package neon.core.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlProperties;
import zallatia.common.OnControlValidation;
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
import zallatia.controls.datepicker.DatePickerView;
import zallatia.controls.events.OnSelectedChanged;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentDatePickerMediator  extends NeoNComponentObjectMediator
{    	
	/**
	 * Given at construction and read in `initialize` for the week-number display setting.
	 */
	private final IControlProperties _controlProperties;
	
    public ComponentDatePickerMediator(IControlProperties controlProperties)
    {
    	_controlProperties = controlProperties;
    } 
    
    @Override
    public void doAction(Action action, EntityData data) throws Exception {
        // Apart from the common actions, only the default-value algorithm action is accepted; any
        // other type is rejected with a translated error.
        if(!doCommonAction(action, data)) {
            ActionType actionType = ActionType.getType(action.getActionTypeId());
            switch (actionType) {
                case ActionTypeSetAlgorithmDefaultValue:
                	calculateDefaultValue();
                	break;                
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    @Override
    public Object getObject() 
    {    
        return _control;
    }

    @Override
    public void setObject(Object value)
    {    
        // Any object that is not a `DatePickerView` fails the cast.
        _control = (DatePickerView) value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData ) throws Exception 
    {	
    	final DatePickerView control = getControl();
    	initialize();     
        
        control.setOnSelectedChanged(new OnSelectedChanged(){
			@Override
			public void selectedChanged() throws Exception {
				 passActionToComponent(ObservableActionType.ValueChanged);
			}});
        
        // Rule-based validation and rule evaluation return null, while property validation is
        // delegated to the component, with or without an algorithm id.
        control.setOnControlValidation(new OnControlValidation() {
			@Override
			public PropertyValidation validateRuleControlProperty(IControl control, Integer validationRuleId, String propertyName, Object propertyValue) throws Exception {
				return null;
			}
			
			@Override
			public PropertyValidation validateRuleControlProperty(IControl control, String propertyName, Object propertyValue) throws Exception {
				return null;
			}
			
			@Override
			public PropertyValidation validateControlProperty(IControl control, Integer validationAlgorithmId, String propertyName, Object propertyValue) throws Exception {
				PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, validationAlgorithmId, propertyName, propertyValue);
				return controlPropertyValidation;
			}
			
			@Override
			public PropertyValidation validateControlProperty(IControl control, String propertyName, Object propertyValue) throws Exception {
				PropertyValidation controlPropertyValidation = validateComponent(control, propertyName, propertyValue);
				return controlPropertyValidation;
			}
			
			@Override
			public String evaluateRule(String propertyValue) throws Exception {
				return null;
			}
		});
        
        control.setDisplayWeekNumbers(_controlProperties.isDisplayWeeksNumbersEnabled());
        
        setLayoutProperties(controlContainer, layoutData);

        IComponent component = getComponent();    
        
        // Auto-binding happens only when the component names an entity to bind.
        IEntityElement entityToAutoBind = component.getEntityToAutoBind();
        if (entityToAutoBind != null)	// AutoBinding
        	ComponentAutoBinding.doAutoBinding(this, component, entityToAutoBind);

    }

    @Override
    public void setObjectProperty(int attributeId, String value) throws LibraryException {
        final Attribute attr = Attribute.getType(attributeId);
        if(setControlProperty(attr, value))
            return;

        // A null value skips the switch and leaves `handled` true, so the attribute is ignored
        // without error. A non-null value for an attribute not listed below throws.
        boolean handled = true;

        DatePickerView control = getControl();
        if (value != null) {
            switch (attr) {
            case Date:
            	// All three date attributes are parsed by the shared `DateFormatter`, so they must
            	// match its format.
            	Date date = DateFormatter.getInstance().parseDate(value);
                control.setDate(date);
                break;
            case MinDate:
            	date = DateFormatter.getInstance().parseDate(value);
                control.setMinDate(date);
                break;
            case MaxDate:
            	date = DateFormatter.getInstance().parseDate(value);
                control.setMaxDate(date);
                break;
            case LabelText:
            	control.setLabelText(value);
                break;
            case IsRequired:
                control.setRequired(BooleanTools.getBooleanValue(value));
                break;
            case IsDialogMode:
                control.setDialogMode(BooleanTools.getBooleanValue(value));
                break;
            case HideValidation:
                control.setHideValidation(BooleanTools.getBooleanValue(value));
                break;
            default:
                handled = false;
                break;
            }
        }

        if(!handled)
            throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
    }
    
    @Override
    protected void doAutoBinding(IEntityElement entity, String property, String secondProperty) throws Exception
    {
    	IBindingSupport bindingSupport = (IBindingSupport)_control;
		
		// Only `property` is bound, to the control's "Date" property; with a null property nothing
		// is bound.
		if (property != null)
		{
			Binding binding = new Binding(entity, _control, property, "Date");  
			bindingSupport.addBinding(binding);
		}
    }
    
    private DatePickerView getControl()
    {
    	return (DatePickerView)_control;
    }
}
