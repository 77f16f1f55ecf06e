/*
 * A single filter rule: which element, which comparison and what value. The constructor sets all
 * three through private setters that reject null, so a constructed instance never holds a null
 * part and offers no way to change it.
 */
package zallatia.common;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class FilterSpecification {

	/**
	 * The fields are not final, but only the private setters, called from the constructor, assign
	 * them.
	 */
	private ElementDescription _elementDescription;
	private FilterOperation _filterOperation;
	private FilterValue _filterValue;

	/**
	 * The checks run in the order description, operation, value; the first null stops construction
	 * with its LibraryException.
	 */
	public FilterSpecification(ElementDescription elementDescription, FilterOperation filterOperation, FilterValue filterValue)
			throws LibraryException {
		setElementDescription(elementDescription);
		setFilterOperation(filterOperation);
		setFilterValue(filterValue);
	}

	public final ElementDescription getElementDescription() {
		return _elementDescription;
	}

	private void setElementDescription(ElementDescription elementDescription) throws LibraryException {
		if (elementDescription == null) {
			throw new LibraryException(Dictionary.getInstance().translate("1aa25a14-4d7f-46fc-b456-2e98b03fc29b",
					"Opis elementu nie może być nullem.", ContextType.Error));
		}

		_elementDescription = elementDescription;
	}

	public final FilterOperation getFilterOperation() {
		return _filterOperation;
	}

	private void setFilterOperation(FilterOperation filterOperation) throws LibraryException {
		if (filterOperation == null) {
			throw new LibraryException(Dictionary.getInstance().translate("28caf9e7-7be6-4953-a8f1-7b451d3f532a",
					"Wartość elementu nie może być nullem.", ContextType.Error));
		}

		_filterOperation = filterOperation;
	}

	public final FilterValue getFilterValue() {
		return _filterValue;
	}

	private void setFilterValue(FilterValue filterValue) throws LibraryException {
		if (filterValue == null) {
			throw new LibraryException(Dictionary.getInstance().translate("f715beec-439c-47a7-bb85-c8ea41126c43",
					"Operacja filtrowania nie może być nullem.", ContextType.Error));
		}

		_filterValue = filterValue;
	}
}
