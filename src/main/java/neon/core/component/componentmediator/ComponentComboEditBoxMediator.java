/*
 * Mediates an editable combo box: on top of the plain combo box behaviour it binds an entity to
 * two control properties and, after the base setup, prepares the box's adapter.
 */
package neon.core.component.componentmediator;

import zallatia.common.IControlContainer;
import zallatia.common.IControlProperties;
import zallatia.common.entity.IEntityElement;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.combobox.ComboEditBox;

public class ComponentComboEditBoxMediator extends ComponentComboBoxMediator
{
    public ComponentComboEditBoxMediator(IControlProperties controlProperties)
    {
        super(controlProperties);
    }

    @Override
    public void doAutoBinding(IEntityElement entity, String bindingColumnName, String bindingColumnNameReference) throws Exception
    {
        // The control must implement IBindingSupport, or this cast throws before any binding is
        // added.
        IBindingSupport bindingControl = (IBindingSupport)_control;

        // Each binding is optional: a null column name skips it, so passing two nulls adds
        // nothing.
        if (bindingColumnName != null)
        {
            Binding binding = new Binding(entity, _control, bindingColumnName, "SelectedValue");
            bindingControl.addBinding(binding);
        }

        if(bindingColumnNameReference != null)
        {
            Binding binding = new Binding(entity, _control, bindingColumnNameReference, "ContextText");
            bindingControl.addBinding(binding);
        }
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        super.initialize(controlContainer, layoutData);
        // setupAdapter runs only after super.initialize, so the control and its base settings are
        // already in place.
        ComboEditBox comboEditBox = (ComboEditBox)getControl();
        comboEditBox.setupAdapter();
    }
}
