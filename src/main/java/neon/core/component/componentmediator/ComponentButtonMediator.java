/*
 * Adapts a Button control to the component framework. Clicks on the button are forwarded to the
 * component, and a Click action performs a programmatic click. Attribute values are applied
 * through three layers in order: common control properties, then text properties, then the
 * button's style, image and weight. After layout, the component's entity is auto-bound when
 * present, tying one property to the button's Enabled state and a second one to its TextValue.
 */
package neon.core.component.componentmediator;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.entity.ValidationOperationException;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.buttons.Button;
import zallatia.controls.events.OnSingleClickListener;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentButtonMediator extends NeoNComponentObjectMediator {

	/**
	 * This is the gap between the text and the top image, set before a top drawable is attached;
	 * zero adds no extra gap.
	 */
	private static final int TopImagePadding = 0;

    @Override
    public void doAction(Action action, EntityData parameters) throws Exception {

    	Button control = getControl();
    	
        boolean isActionHandled = doCommonAction(action, parameters);
        if(!isActionHandled){
            switch (ActionType.getType(action.getActionTypeId())){
				case Click:
					{	
						OnSingleClickListener singleListener = null;
						
						// For an OnSingleClickListener, the timeout is saved, set to zero for
						// performClick, then restored afterwards. A listener of any other type is
						// clicked without change.
						View.OnClickListener listener = control.getOnClickListener();
						int timeout = 0;
						
						if(listener instanceof OnSingleClickListener){					
							singleListener = (OnSingleClickListener)listener;
							timeout = singleListener.getTimeout();
							singleListener.setTimeout(0);
						}
						
						control.performClick();
						
						if(singleListener != null){
							singleListener.setTimeout(timeout);
						}
					}	
					break;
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

    @Override
    public void setObject(Object value) {
        _control = (Button) value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {

    	Button control = getControl();
    	initialize();

        // A ValidationOperationException is dropped without reaching ExceptionHandler. Any other
        // failure is handed to ExceptionHandler because onSingleClick cannot throw.
        control.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				try {
					passActionToComponent(ObservableActionType.Click);
				}
				catch (Exception exc) {
					if(!(exc instanceof ValidationOperationException)){
						ExceptionHandler.handleException(exc);
					}
				}
			}
		});
        setLayoutProperties(controlContainer, layoutData);

        IComponent component = getComponent();		
		IEntityElement entity = component.getEntityToAutoBind();
        if (entity != null){  
        	ComponentAutoBinding.doAutoBinding(this, component, entity);
        }        
    }

    @Override
    public void setObjectProperty(int itemId, String value) throws Exception {

    	boolean isAttributeHandled;
        Attribute attribute = Attribute.getType(itemId);

        isAttributeHandled = setControlProperty(attribute, value);

        if(!isAttributeHandled){
        	
        	// Text attributes are tried only after the common ones decline, and the button cases
        	// only after both decline.
        	isAttributeHandled = setTextControlProperty(attribute, value);
        	
        	if(!isAttributeHandled){

        		Button control = (Button) _control;

	        	switch (attribute) {
					case ButtonStyle:
						int buttonStyle = Integer.parseInt(value);
						ButtonStyle buttonStyleType = ButtonStyle.getType(buttonStyle);
						control.setButtonStyle(buttonStyleType);
						isAttributeHandled = true;
						break;
					// getDrawable resolves the numeric id. The image goes into the first
					// compound-drawable slot, and the button content is centered.
					case Image:
						int imageId = Integer.parseInt(value);
						Drawable drawable = getDrawable(imageId);
						 
						control.setGravity(Gravity.CENTER);
						control.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
							
						isAttributeHandled = true;
						break;
					case TopImage:
					{
						int topImageId = Integer.parseInt(value);
						Drawable topDrawable = getDrawable(topImageId);

						control.setCompoundDrawablePadding(TopImagePadding);
						control.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);					
						isAttributeHandled = true;
						break;
					}
					// This is the last case and there is no default, so an unknown attribute
					// leaves isAttributeHandled false and reaches the throw below.
					case Weight:
						float weight = Float.parseFloat(value);
						control.setWeight(weight);
						isAttributeHandled = true;
				}
        	}
        }

        if(!isAttributeHandled)
            throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
    }
    
    /**
     * Both bindings are optional and independent: property drives Enabled and secondProperty
     * drives TextValue, and either may be null.
     */
    @Override
	protected void doAutoBinding(IEntityElement entity, String property, String secondProperty) throws Exception {
		IBindingSupport control = (IBindingSupport)_control;
		
		if (property != null){
			Binding binding = new Binding(entity, _control, property, "Enabled");
			control.addBinding(binding);	
		}
		
		if (secondProperty != null){
			Binding binding2 = new Binding(entity, _control, secondProperty, "TextValue");
			control.addBinding(binding2);
		}
	}	

    private Button getControl(){
        return (Button)_control;
    }

}
