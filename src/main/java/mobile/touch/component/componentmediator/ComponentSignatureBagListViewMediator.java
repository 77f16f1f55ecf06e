package mobile.touch.component.componentmediator;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import java.util.List;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.controls.signaturebag.SignatureBagListView;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.signature.SignatureCollection;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;

/**
 * Mediator for a SignatureBagListView. Binding fills the list with the signature collections of
 * the bound entity, which must implement ISignatureSupport.
 */
public class ComponentSignatureBagListViewMediator extends NeoNComponentObjectMediator {
	//region NeoNComponentObjectMediator Members

	/**
	 * Wykonaj akcję.
	 *
	 * @param action Akcja do wykonania.
	 * @param data Dane na działanie, który ma modyfikować akcja.
	 */
	public void doAction(Action action, EntityData data) throws Exception {
		// Common actions are tried first. Only the ones they do not handle reach the switch, and
		// any other type there throws a translated error.
		if (doCommonAction(action, data) == false) {
			ActionType actionType = ActionType.getType(action.getActionTypeId());

			switch (actionType) {
				case SetBindEntity :
					handleBindEntity(data);
					break;

				case ActionTypeSetAlgorithmDefaultValue :
					calculateDefaultValue();
					break;

				default :
					throw new Exception(Dictionary.getInstance().
							translate("bbfe4f01-b497-4751-8732-af399eef42a9", "Podana akcja nie jest obsługiwana.",
									ContextType.Error));
			}
		}
	}

	/**
	 * Pobierz obiekt, którym zarządza mediator, np. composite.
	 *
	 * @return Obiekt.
	 */
	public Object getObject() {
		return _control;
	}

	/**
	 * Ustaw obiekt, którym zarządza mediator, np. composite.
	 *
	 * @param value Obiekt.
	 */
	public void setObject(Object value) {
		// A value that is not a SignatureBagListView fails here with ClassCastException, so wrong
		// wiring shows up at assignment.
		_control = (SignatureBagListView)value;
	}

	/**
	 * Metoda inicjalizująca komponent.
	 *
	 * @param controlContainer Kontrolka zawierająca.
	 * @param layoutData Dane do uzupełnienia.
	 * @throws Exception
	 */
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
		initialize();

		setLayoutProperties(controlContainer, layoutData);
	}

	/**
	 * Ustaw właściwość komponentu.
	 *
	 * @param attributeId Identyfikator właściwości.
	 * @param value Wartość.
	 */
	public void setObjectProperty(int attributeId, String value) throws LibraryException {
		Attribute attribute = Attribute.getType(attributeId);

		setControlProperty(attribute, value);
	}

	//endregion

	//region Metody pomocnicze

	/**
	 * Pobierz kontrolkę.
	 */
	private SignatureBagListView getControl() {
		return (SignatureBagListView)_control;
	}

	/**
	 * Pobierz encję.
	 */
	private TouchPersistanceEntityElement getEntity(EntityData data) {
		TouchPersistanceEntityElement result = null;

		if (data != null) {
			// Only the first entity of the data is used. Any further entities are ignored.
			result = (TouchPersistanceEntityElement)data.getFirstEntity();
		}

		return result;
	}

	/**
	 * Obsłuż akcję bindowania encji.
	 *
	 * @param data Dane na których ma działać akcja.
	 */
	private void handleBindEntity(EntityData data) throws Exception {
		SignatureBagListView control = getControl();

		TouchPersistanceEntityElement entity = getEntity(data);

		// This is also true for a null entity, for example when data is null. That case gets the
		// same translated error instead of a NullPointerException later.
		if (entity instanceof ISignatureSupport ==  false) {
			throw new Exception(Dictionary.getInstance().
					translate("1787b702-840e-4e52-8519-456cb69051e8", "Podana encja nie obsługuje zbierania podpisów.",
							ContextType.Error));
		}

		ISignatureSupport signatureSupportObject = (ISignatureSupport)entity;

		List<SignatureCollection> collection = signatureSupportObject.getSignatureCollections(true);

		// The control gets the source object together with the collections, not the list alone.
		control.setDataSource(collection, signatureSupportObject);
	}

	//endregion
}
