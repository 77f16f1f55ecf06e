/*
 * Connects a framework component to an RAOFilterView control. initialize turns the control's click
 * and clear-filter callbacks into observable component actions. doAction sends incoming actions
 * back to the control, and setObjectProperty applies attribute values to it. getComponentData
 * exposes the control's filter settings as entity data. Every member reaches the view through the
 * inherited _control field, which getControl casts on each access.
 */
package mobile.touch.component.componentmediator;

import android.view.View;

import zallatia.common.IControlContainer;
import zallatia.common.OnClearFilter;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.events.OnSingleClickListener;

import mobile.touch.controls.rao.RAOFilterView;
import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentRAOFilterMediator extends NeoNComponentObjectMediator
{
    /**
     * Built on the first getComponentData call made while a control exists, then reused unchanged;
     * its single entity element is the settings object returned on that first call.
     */
    private EntityData _componentEntityData;
    
    @Override
    public void doAction(Action action, EntityData activeData) throws Exception
    {
        RAOFilterView control = this.getControl();

        // The shared doCommonAction handler runs first; only actions it reports as unhandled reach
        // this switch.
        if (!this.doCommonAction(action, activeData))
        {
            switch (ActionType.getType(action.getActionTypeId()))
            {
                case Click:
                    // Simulates a tap on the view, which fires the click listener set in
                    // initialize and so passes Click back to the component.
                    control.performClick();
                    break;
                
                case Refresh:
                    //odświerzanie nic nie robi

                    break;
                
                // Any other action type is rejected with a translated error.
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    @Override
    public EntityData getComponentData() throws LibraryException
    {
        // Without a control, nothing is built and the cached value is returned, which is null if
        // no control was ever present.
        if (_control != null)
        {
            if (_componentEntityData == null)
            {
                _componentEntityData = new EntityData();

                Entity entity = EntityType.RAORouteOptimalization.getEntity();
                // Added only once, so settings objects returned by later calls never replace this
                // element.
                _componentEntityData.addEntityElement(entity, this.getControl().getFilterSettings());
            }

            //Wywołanie dla efektów ubocznych, wynik jest pomijany
            this.getControl().getFilterSettings();
        }

        return _componentEntityData;
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        RAOFilterView control = this.getControl();
        this.initialize();

        control.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                try
                {
                    // The listener cannot throw, so failures are routed to the global exception
                    // handler instead of reaching the view.
                    passActionToComponent(ObservableActionType.Click);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        });

        control.setOnClearFilter(new OnClearFilter()
        {
            @Override
            public void clearFilter()
            {
                try
                {
                    passActionToComponent(ObservableActionType.ClearFilters);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        });

        // Layout properties are applied last, once the base initialization has run and both
        // callbacks are attached.
        this.setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObjectProperty(int propertyTypeId, String propertyValue) throws Exception
    {
        Attribute attributeType = Attribute.getType(propertyTypeId);

        // The base class handles common attributes first; only attributes it rejects fall through
        // to this switch.
        if (!this.setControlProperty(attributeType, propertyValue))
        {
            boolean valueAssigned = true;
            RAOFilterView control = this.getControl();

            // A null value skips the switch and leaves valueAssigned true, so null is accepted
            // without error for any attribute.
            if (propertyValue != null)
            {
                switch (attributeType)
                {
                    case TextValue:
                        control.setHeaderText(propertyValue);
                        break;
                        
                    // For example, a non-null value for any attribute other than TextValue sets
                    // the flag to false and causes the exception below.
                    default:
                        valueAssigned = false;
                        break;
                }
            }

            if (!valueAssigned)
            {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    /**
     * The cast is unchecked, so a _control of another type fails here with ClassCastException.
     */
    private RAOFilterView getControl()
    {
        return (RAOFilterView) _control;
    }
}
