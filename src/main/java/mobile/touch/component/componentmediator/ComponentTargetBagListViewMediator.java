package mobile.touch.component.componentmediator;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import mobile.touch.controls.TargetBagListView;

import neon.core.component.ActionType;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.entity.EntityType;

/**
 * Mediator for a TargetBagListView. It supports only the Refresh action beyond the common ones,
 * and it reports visibility as component data.
 */
public class ComponentTargetBagListViewMediator extends NeoNComponentObjectMediator {
	//region NeoNComponentObjectMediator Members

	/**
	 * Wykonaj akcję.
	 *
	 * @param action Akcja do wykonania.
	 * @param data   Dane na działanie, który ma modyfikować akcja.
	 */
	public void doAction(Action action, EntityData data) throws Exception {
		// The control is cast before the common actions are tried, so a wrongly typed control
		// fails even for actions handled there.
		TargetBagListView control = getControl();
		if (doCommonAction(action, data) == false) {
			ActionType actionType = ActionType.getType(action.getActionTypeId());

			switch (actionType) {
				case Refresh:
					control.refresh(data);
					break;

				default:
					throw new Exception(Dictionary.getInstance().
							translate("5699fed6-f854-4a82-b114-fa59d51b07a2", "Podana akcja nie jest obsługiwana.",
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
	 * Metoda inicjalizująca komponent.
	 *
	 * @param controlContainer Kontrolka zawierająca.
	 * @param layoutData       Dane do uzupełnienia.
	 */
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
		initialize();

		// Properties (the columns) must already be set when the component is initialized. Without
		// them the layout step never runs.
		if (_properties == null) {
			throw new LibraryException(
					Dictionary.getInstance().translate("6cdc78d7-ecd8-4412-9f34-6eab0542ba26",
							"Musisz podać kolumny dla kontrolki wyboru podmiotów w rolach dokumentowych.",
							ContextType.Error));
		}

		setLayoutProperties(controlContainer, layoutData);
	}

	/**
	 * Ustaw właściwość komponentu.
	 *
	 * @param attributeId Identyfikator właściwości.
	 * @param value       Wartość.
	 */
	public void setObjectProperty(int attributeId, String value) throws Exception {

	}

	@Override
	public EntityData getComponentData() throws LibraryException {
		EntityData result = new EntityData();
		// Visibility is reported under the ButtonProperties entity's IsVisible field.
		Entity entity = EntityType.ButtonProperties.getEntity();

		EntityField field = new EntityField(entity, "IsVisible");
		result.setValue(field, _control.isVisible());

		return result;
	}

	//endregion

	//region Metody pomocnicze

	/**
	 * Pobierz kontrolkę.
	 */
	public TargetBagListView getControl() {
		return (TargetBagListView) _control;
	}

	//endregion


}
