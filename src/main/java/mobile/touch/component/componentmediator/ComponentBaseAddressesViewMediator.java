/*
 * Connects a BaseAddressesView control to its component. It forwards user clicks and validation
 * requests from the control to the component, and carries out the actions the component sends
 * back. initialize attaches the click listener and validation callbacks before applying layout.
 * doAction tries the shared actions first and handles click, refresh and default-value actions
 * itself. A refresh reads the party role from the supplied entity data, hands it to the control
 * and reloads its addresses, failing with a LibraryException when no party role is present.
 */
package mobile.touch.component.componentmediator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnControlValidation;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.events.OnSingleClickListener;

import mobile.touch.controls.address.BaseAddressesView;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.AddressDefinitionElementCollection;
import mobile.touch.domain.entity.partyrole.PartyRole;

import neon.core.component.ActionType;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

abstract class ComponentBaseAddressesViewMediator extends NeoNComponentObjectMediator
{
    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        // The control is fetched and cast before anything else; the no-argument initialize then
        // runs before any listener is attached to it.
        BaseAddressesView control = this.getControl();

        this.initialize();

        // Each click is passed to the component as a Click observable action. Any exception is
        // handed to ExceptionHandler, so it never propagates out of the view's click callback.
        control.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                try
                {
                    ComponentBaseAddressesViewMediator.this.passActionToComponent(ObservableActionType.Click);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        });

        // Each of the five callbacks delegates to the matching mediator validation method and
        // returns its PropertyValidation unchanged. The overloads differ only in whether a
        // definition id is supplied.
        control.setOnControlValidation(new OnControlValidation()
        {
            @Override
            public String evaluateRule(String ruleContent) throws Exception
            {
                return ComponentBaseAddressesViewMediator.this.evaluateRules(ruleContent);
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control,
                                                              Integer definitionID, String propertyName,
                                                              Object propertyValue) throws Exception
            {
                PropertyValidation controlPropertyValidation = ComponentBaseAddressesViewMediator.this.validateComponentWithAlgorithm(control, definitionID, propertyName, propertyValue);

                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, String propertyName,
                                                              Object propertyValue) throws Exception
            {
                PropertyValidation controlPropertyValidation = ComponentBaseAddressesViewMediator.this.validateComponent(control, propertyName, propertyValue);

                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control,
                                                                  String ruleContent, Object propertyValue) throws Exception
            {
                PropertyValidation controlPropertyValidation = ComponentBaseAddressesViewMediator.this.validateComponentRule(control, ruleContent, propertyValue);

                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control,
                                                                  Integer definitionId, String content, Object propertyValue) throws Exception
            {
                PropertyValidation controlPropertyValidation = ComponentBaseAddressesViewMediator.this.validateComponentWithRule(control, definitionId, content, propertyValue);

                return controlPropertyValidation;
            }
        });

        // Layout properties are applied last, after the listeners and validation callbacks are in
        // place.
        this.setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void doAction(Action action, EntityData entityData) throws Exception
    {
        // Actions that doCommonAction handles, signalled by a true result, skip the switch
        // entirely.
        if (!this.doCommonAction(action, entityData))
        {
            switch (ActionType.getType(action.getActionTypeId()))
            {
                case Click:
                {
                    BaseAddressesView baseAddressesView = this.getControl();

                    // performClick fires the click listener set in initialize, so a Click action
                    // sent here goes back to the component as a Click observable action.
                    baseAddressesView.performClick();
                    break;
                }
                case Refresh:
                {
                    // Refresh with null entity data leaves the control unchanged, because
                    // refreshControl checks for null itself.
                    this.refreshControl(entityData);
                    break;
                }
                case ActionTypeSetAlgorithmDefaultValue:
                {
                    this.calculateDefaultValue();
                    break;
                }
                default:
                {
                    // Any action type not listed above fails with a translated error instead of
                    // being silently ignored.
                    throw new Exception(Dictionary.getInstance().translate(
                            "12b45737-bf6b-48db-9cb0-a8f642daf750",
                            "Podana akcja nie jest obsługiwana.",
                            ContextType.Error));
                }
            }
        }
    }

    /**
     * Assumes the mediated control is a BaseAddressesView; any other control type makes this cast
     * throw ClassCastException.
     */
    BaseAddressesView getControl()
    {
        return (BaseAddressesView) this._control;
    }

    void refreshControl(@Nullable EntityData entityData) throws Exception
    {
        if (entityData != null)
        {
            PartyRole partyRole = this.findPartyRoleEntity(entityData);
            BaseAddressesView baseAddressesView = this.getControl();

            baseAddressesView.setPartyRole(partyRole);
            // The party role must be set before refresh, which is given a newly created
            // AddressDefinitionElementCollection.
            baseAddressesView.refresh(new AddressDefinitionElementCollection());
        }
    }

    @NonNull
    PartyRole findPartyRoleEntity(@NonNull EntityData entityData) throws LibraryException
    {
        // Only the first PartyRole element of the entity data is used; any further ones are
        // ignored.
        PartyRole partyRole = (PartyRole) entityData.getFirstElement(EntityType.PartyRole.getEntity());

        // A missing party role raises a LibraryException with a translated message for the user
        // and a fixed technical one, so this method never returns null.
        if (partyRole == null)
        {
            String description = Dictionary.getInstance().translate(
                    "eb95a160-42d5-4ba0-922d-f6bd60300478",
                    "Brak wymaganych danych.",
                    ContextType.UserMessage);

            throw new LibraryException(description, "W dostarczonych danych brakuje encji podmiotu.");
        }

        return partyRole;
    }
}
