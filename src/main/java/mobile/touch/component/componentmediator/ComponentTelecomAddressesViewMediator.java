package mobile.touch.component.componentmediator;

import zallatia.common.exception.LibraryException;

import mobile.touch.controls.address.telecom.TelecomAddressesView;

/**
 * Telecom variant of the address view mediator. Only the control type differs here, and component
 * properties are ignored.
 */
public class ComponentTelecomAddressesViewMediator extends ComponentBaseAddressesViewMediator {
	//region NeoNComponentObjectMediator Members

	/**
	 * Ustaw obiekt, którym zarządza mediator, np. composite.
	 *
	 * @param value Obiekt.
	 */
	@Override
	public void setObject(Object value) {
		// A value that is not a TelecomAddressesView fails here with ClassCastException rather
		// than later in getControl.
		_control = (TelecomAddressesView)value;
	}

	/**
	 * Ustaw właściwość komponentu.
	 *
	 * @param attributeId Identyfikator właściwości.
	 * @param value Wartość.
	 */
	@Override
	public void setObjectProperty(int attributeId, String value) throws LibraryException {

	}

	//endregion

	@Override
	TelecomAddressesView getControl() {
		return (TelecomAddressesView) _control;
	}
}
