/*
 * Ties a ListView control to its component. Component actions refresh the list or recompute its
 * default value, attribute values set its value and display mappings, and the control's refresh
 * and selection events are passed back to the component. Initialization also copies the
 * quick-search threshold from the injected control properties. When the component names an entity
 * to auto-bind, initialization binds that entity to the control's Value property through
 * doAutoBinding. Shared actions and attributes go through the base mediator first.
 */
package neon.core.component.componentmediator;

import zallatia.common.IControlContainer;
import zallatia.common.IControlProperties;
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
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.list.ListView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentListViewMediator extends NeoNComponentObjectMediator {

    /**
     * Source of app-wide control settings; here only the minimum item count for showing quick
     * search is read from it.
     */
    private final IControlProperties _controlProperties;

    public ComponentListViewMediator(IControlProperties controlProperties) {
        _controlProperties = controlProperties;
    }

    @Override
    public void doAction(Action action, EntityData entityData) throws Exception {
        ListView control = getControl();

        if (!doCommonAction(action, entityData)) {

            // Refresh hands the incoming entity data straight to the control's own refresh;
            // unknown action types throw.
            switch (ActionType.getType(action.getActionTypeId())) {
                case Refresh:
                    control.refresh(entityData);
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
    public void setObject(Object object) {
        _control = (ListView) object;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        ListView control = getControl();

        initialize();

        // These callbacks declare throws Exception, so unlike a plain click listener they need no
        // local try/catch; errors propagate to whatever fires the event.
        control.setOnRefresh(new OnRefresh() {
            @Override
            public void refresh() throws Exception {
                passActionToComponent(ObservableActionType.Refresh);
            }
        });

        control.setOnSelectedChanged(new OnSelectedChanged() {
            @Override
            public void selectedChanged() throws Exception {
                passActionToComponent(ObservableActionType.ValueChanged);
            }
        });

        control.setMinItemsCount(_controlProperties.getMinItemCountForQuickSearchDisplay());

        setLayoutProperties(controlContainer, layoutData);

        // Auto-binding runs only after layout is set, and it is skipped when the component has no
        // entity to auto-bind.
        IComponent component = getComponent();
        IEntityElement entityElement = component.getEntityToAutoBind();
        if (entityElement != null) {
            ComponentAutoBinding.doAutoBinding(this, component, entityElement);
        }
    }

    @Override
    public void setObjectProperty(int propertyId, String value) throws LibraryException {
        Attribute attributeType = Attribute.getType(propertyId);

        if (!setControlProperty(attributeType, value)) {
            // handled starts as true, so a null value is accepted silently for any attribute: the
            // switch is skipped, nothing is set and no exception is thrown. Only a non-null value
            // for an attribute other than ValueMember or DisplayMember reaches the throw.
            boolean handled = true;
            ListView control = getControl();

            if (value != null) {
                switch (attributeType) {
                    case ValueMember:
                        control.setValueMapping(value);
                        break;
                    case DisplayMember:
                        control.setColumnMapping(value);
                        break;
                    default:
                        handled = false;
                        break;
                }
            }

            if (!handled) {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    /**
     * Binds the entity element's firstPropertyName to the control's Value property.
     * secondPropertyName is not used, and a null first name adds no binding at all.
     */
    @Override
    protected void doAutoBinding(IEntityElement entityElement, String firstPropertyName, String secondPropertyName) throws Exception {
        IBindingSupport controlBindingSupport = (IBindingSupport) _control;

        if (firstPropertyName != null) {
            Binding binding = new Binding(entityElement, _control, firstPropertyName, "Value");
            controlBindingSupport.addBinding(binding);
        }
    }

    private ListView getControl() {
        return (ListView) _control;
    }
}
