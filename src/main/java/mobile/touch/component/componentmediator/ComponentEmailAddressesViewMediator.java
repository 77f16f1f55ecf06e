/*
 * Ties an EmailAddressesView control to the shared address-view mediator: setObject and getControl
 * cast the _control field to that type, and property values are ignored.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.exception.LibraryException;

import mobile.touch.controls.address.email.EmailAddressesView;

/**
 * Mediator dla komponentu widoku listy adresów e-mail.
 */
public class ComponentEmailAddressesViewMediator extends ComponentBaseAddressesViewMediator
{
  @Override
  public void setObject(Object objectSource)
  {
    // A control of another type fails here with ClassCastException.
    this._control = (EmailAddressesView) objectSource;
  }
  
  @Override
  public void setObjectProperty(int propertyId, String propertyValue) throws LibraryException
  {
  }
  
  @Override
  EmailAddressesView getControl()
  {
    return (EmailAddressesView) this._control;
  }
  
}
