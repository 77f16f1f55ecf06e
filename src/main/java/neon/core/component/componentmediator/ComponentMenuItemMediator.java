/*
 * Adapts a MenuItem control to its component. It applies attribute values such as checked state,
 * name, image, action-bar placement, read-only state and amount text, and forwards taps to the
 * component as Click events. Image bindings are special-cased so that the item's image id follows
 * an entity field, with a NeonBinaryService set as the item's binary data provider. Other bindings
 * go to the base mediator. Auto-binding links up to two entity properties, to the item's Enabled
 * and Name properties, and only the base mediator's common actions are supported.
 */
package neon.core.component.componentmediator;

import android.graphics.Bitmap;
import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.ActionBindValue;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.menu.MenuItem;

import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;
import neon.core.service.NeonBinaryService;

public class ComponentMenuItemMediator extends NeoNComponentObjectMediator {

    /**
     * Name of the MenuItem property that image bindings target; bindValue passes it as the
     * control-side property of the Binding.
     */
    public static final String ImageIdPropertyName = "ImageId";

    @Override
    public void doAction(Action action, EntityData entityData) throws Exception {
        // MenuItem has no actions of its own, so any action the base mediator declines is an
        // error.
        if (!doCommonAction(action, entityData)) {
            throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
        }
    }

    @Override
    public Object getObject() {
        return _control;
    }

    @Override
    public void setObject(Object object) {
        _control = (MenuItem) object;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        MenuItem control = getControl();

        initialize();

        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onClick cannot throw checked exceptions, so a failure while forwarding Click is
                // reported through ExceptionHandler.
                try {
                    ComponentMenuItemMediator.this.passActionToComponent(ObservableActionType.Click);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        });

        setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObjectProperty(int propertyId, String value) throws Exception {
        Attribute attributeType = Attribute.getType(propertyId);

        if (!setControlProperty(attributeType, value)) {
            MenuItem control = getControl();

            switch (attributeType) {
                case IsChecked:
                    // The value is converted with BooleanTools before setting the checked state;
                    // ShowMenuItemInActionBar below uses the same conversion.
                    control.setChecked(BooleanTools.getBooleanValue(value));
                    break;
                case TextValue:
                    control.setName(value);
                    break;
                case Image:
                    // The value is an integer bitmap id resolved by the base mediator's getBitmap;
                    // a non-integer string throws NumberFormatException.
                    Bitmap bitmap = getBitmap(Integer.parseInt(value));
                    control.setImage(bitmap);
                    break;
                case ShowMenuItemInActionBar:
                    control.setShowInAcionBar(BooleanTools.getBooleanValue(value));
                    break;
                case IsReadOnly:
                    // for MenuItem, IsReadOnly attribute means the same thing as IsEnabled attribute
                    control.setEnabled(Integer.parseInt(value) <= 0);
                    break;
                case AmountText:
                    control.setAmountText(value);
                    break;
                default:
                    throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    @Override
    protected void bindValue(ActionBindValue bindValue, EntityData entityData) throws Exception {
        // Only bindings whose element id maps to the Image attribute are handled here; every other
        // attribute defers to the base implementation.
        Attribute attribute = Attribute.getType(bindValue.getElementId());
        if (attribute != null && attribute == Attribute.Image) {
            // Bind the entity field to the image id of the MenuItem
            EntityField field = bindValue.getEntityField();
            Entity entity = field.getEntity();
            // The entity element is taken from the current entity data for the field's entity;
            // when there is none, neither the provider nor the binding is set.
            IEntityElement entityElement = entityData.getFirstElement(entity);
            String firstPropertyName = field.getEntityFieldMapping();
            if (entityElement != null) {
                IBindingSupport controlBindingSupport = (IBindingSupport) _control;

                // A new NeonBinaryService is installed as the item's binary data provider on each
                // Image bind, before the binding is added.
                getControl().setBinaryDataProvider(new NeonBinaryService());
                Binding binding = new Binding(entityElement, controlBindingSupport, firstPropertyName, ImageIdPropertyName);
                controlBindingSupport.addBinding(binding);
            }
        } else {
            super.bindValue(bindValue, entityData);
        }
    }

    @Override
    protected void doAutoBinding(IEntityElement entityElement, String firstPropertyName, String secondPropertyName) throws Exception {
        IBindingSupport controlBindingSupport = (IBindingSupport) _control;

        if (firstPropertyName != null) {
            Binding binding = new Binding(entityElement, _control, firstPropertyName, "Enabled");
            controlBindingSupport.addBinding(binding);
        }
        if (secondPropertyName != null) {
            Binding binding = new Binding(entityElement, _control, secondPropertyName, "Name");
            controlBindingSupport.addBinding(binding);
        }
    }

    private MenuItem getControl() {
        return (MenuItem) _control;
    }
}
