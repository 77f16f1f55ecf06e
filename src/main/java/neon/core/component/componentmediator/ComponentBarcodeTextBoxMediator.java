/*
 * Adapts a BarcodeTextBox control to the component framework. It routes component actions to the
 * control, applies attribute values that arrive as strings, and reports the control's events back
 * to the component. setObject must store the control first, because initialize, setObjectProperty
 * and doAutoBinding read it through the inherited _control field. initialize registers the
 * value-change and validation callbacks, applies layout, then auto-binds the component's entity if
 * there is one. Both setObjectProperty and doAction try the inherited common handling first and
 * fall back to the control-specific cases only when it reports the item as unhandled.
 */
package neon.core.component.componentmediator;

import android.graphics.Typeface;
import android.view.Gravity;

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
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.barcode.BarcodeTextBox;
import zallatia.controls.events.OnValueChanged;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentBarcodeTextBoxMediator extends NeoNComponentObjectMediator {

    @Override
    public void doAction(Action action, EntityData parameters) throws Exception {
        // The base class handles common actions first. Only when it returns false is the action
        // type checked here, and any type other than the default-value one throws with a
        // translated error message.
        boolean isActionHandled = doCommonAction(action, parameters);
        if(!isActionHandled){
            switch (ActionType.getType(action.getActionTypeId())){
                case ActionTypeSetAlgorithmDefaultValue:
                	calculateDefaultValue();
                	break;
                default:
                	throw new Exception(Dictionary.getInstance().translate("79120f21-7f79-4a3b-8e42-04938a653e51", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

	/**
	 * Connects the given entity property to the control's TextValue through a Binding added to the
	 * control. secondProperty is not used, and a null property adds no binding.
	 */
	@Override
	public void doAutoBinding(IEntityElement entity, String property, String secondProperty) throws Exception {
		IBindingSupport control = (IBindingSupport)_control;				
		if (property != null){
			Binding binding = new Binding(entity, _control, property, "TextValue");
			control.addBinding(binding);	
		}
	}
    
    @Override
    public Object getObject() {
        return _control;
    }

    @Override
    public void setObject(Object value) {
        // The cast happens at once, so a value that is not a BarcodeTextBox fails here with
        // ClassCastException.
        _control = (BarcodeTextBox) value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
    	BarcodeTextBox control = getControl();
    	initialize();
    	
    	// Each value change is forwarded to the component as a ValueChanged observable action, and
    	// exceptions propagate out of valueChanged.
    	control.setOnValueChanged( new OnValueChanged() {
    		public void valueChanged() throws Exception {
    			passActionToComponent(ObservableActionType.ValueChanged);
    		}
    	});
    	
    	// The three rule-based methods all return null. The two control-property checks are
    	// delegated to the inherited validation, either by property id and name or by algorithm
    	// name.
    	control.setOnControlValidation(new OnControlValidation() {
			
			@Override
			public String evaluateRule(String ruleName) throws Exception {
				return null;
			}
			
			@Override
			public PropertyValidation validateRuleControlProperty(IControl control, Integer ruleId,
					String propertyName, Object propertyValue)
					throws Exception {
				return null;
			}
			
			@Override
			public PropertyValidation validateRuleControlProperty(IControl control,
					String ruleName, Object propertyValue) throws Exception {
				return null;
			}
			
			@Override
			public PropertyValidation validateControlProperty(IControl control, Integer controlPropertyId,
					String propertyName, Object propertyValue)
					throws Exception {
				PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, controlPropertyId, propertyName, propertyValue);
				return controlPropertyValidation;
			}
			
			@Override
			public PropertyValidation validateControlProperty(IControl control, String algorithmName,
					Object propertyValue) throws Exception {
				PropertyValidation controlPropertyValidation = validateComponent(control, algorithmName, propertyValue);
				return controlPropertyValidation;
			}
		});

        // Layout is applied before auto-binding, and binding happens only when the component
        // supplies an entity to bind.
        setLayoutProperties(controlContainer, layoutData);    
        
        IComponent component = getComponent();		
		IEntityElement entity = component.getEntityToAutoBind();
        if (entity != null){  
        	ComponentAutoBinding.doAutoBinding(this, component, entity);
        }
    }

    @Override
    public void setObjectProperty(int itemId, String value) throws Exception {

        Attribute attribute = Attribute.getType(itemId);
        boolean isAttributeHandled = setControlProperty(attribute, value);

        if(!isAttributeHandled){
        	// This starts as handled so that only the default branch marks it unhandled. When
        	// value is null the switch is skipped entirely, so a null value is accepted for any
        	// attribute without touching the control and without throwing.
        	isAttributeHandled = true;
            BarcodeTextBox control = getControl();
            if (value!=null)
        	switch (attribute) {
				case HorizontalGravity:
					// The vertical bits of the current gravity are kept and the new horizontal
					// value is OR-ed in. For example, current TOP|LEFT is 51, and 51 & 0x70 gives
					// 48; value "5" (RIGHT) then yields 53, which is TOP|RIGHT.
					int verticalGravityState = control.getTextGravity() & Gravity.VERTICAL_GRAVITY_MASK;
					control.setTextGravity(Integer.parseInt(value) | verticalGravityState);
					break;
				case VerticalGravity:
					// This mirrors the case above: the horizontal bits are kept, so LEFT (3)
					// combined with value "80" (BOTTOM) gives 83.
					int horizontalGravityState = control.getTextGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
					control.setTextGravity(Integer.parseInt(value) | horizontalGravityState);
					break;
				case TextStyle:
					// The style integer is a key that FontManager turns into a Typeface. A
					// non-numeric value throws NumberFormatException.
					int style = Integer.parseInt(value);
					Typeface textTypeface = FontManager.getInstance().getFont(style);
					control.setTextTypeface(textTypeface);
					break;
				case TextValue:
					control.setTextValue(value);
					break;
				case TextSize:
					// The stored size is rescaled by DisplayMeasure before it reaches the control.
					float size = DisplayMeasure.getInstance().scaleDbFontSize(Float.parseFloat(value));
					control.setTextSize(size); 
					break;
				case Hint:
					control.setTextHint(value);
					break;
				case MaxTextSize:
	         	   int maxTextSize = Integer.parseInt(value);
	         	   control.setTextMaxLength(maxTextSize);
	         	   break;
				case Lines:
			          // Integer.decode also accepts hex or octal forms such as "0x2", unlike the
			          // parseInt calls around it.
			          control.setTextLines(Integer.decode(value));
			          break;
				case TextColor:
			          // The value is parsed as a signed decimal int, so an opaque ARGB color such
			          // as 0xFF000000 must be given as "-16777216".
			          control.setTextColor(Integer.parseInt(value));
			          break;
				case IsReadOnly:
	                // Read-only is expressed by disabling the control, so the flag is inverted.
	                control.setEnabled(!BooleanTools.getBooleanValue(value));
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
		         case DisableControlExtensionPadding:
		        	 IControlExtension controlExtension = control.getControlExtension();
		        	 
		        	 // Without an extension the value is ignored, yet the attribute still counts
		        	 // as handled.
		        	 if(controlExtension != null)
		        		 controlExtension.setDisableControlExtensionPadding(BooleanTools.getBooleanValue(value));
		        	 break;
		        case BarCodeScannerPattern:
		        	 control.setBarCodeScannerPattern(value);
		        	 break;
				default:
					isAttributeHandled = false;
					break;
			}
        }

        // This is reached only for attributes that neither the base class nor the switch
        // recognised.
        if(!isAttributeHandled)
            throw new LibraryException(Dictionary.getInstance().translate("5761d6f0-1194-44de-b5aa-1b2b5f4fe923", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
   }

    private BarcodeTextBox getControl(){
        return (BarcodeTextBox)_control;
    }
}
