/*
 * Keeps an ordered list of filter specifications. It rejects null with a translated
 * LibraryException on add, addAll and remove, and does the same for out-of-range positions in
 * getElement.
 */
package zallatia.common;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.ArrayList;
import java.util.List;

public class FilterManager {

	/**
	 * Duplicates are allowed, so the same specification can be added twice.
	 */
	private final List<FilterSpecification> _list = new ArrayList<FilterSpecification>();

	public void add(FilterSpecification item) throws LibraryException {
		if (item == null) {
			throw new LibraryException(Dictionary.getInstance().translate("924d5371-b33d-43b8-bd50-9e84a9a4ee8f",
					"Element do dodania nie może być nullem.", ContextType.Error));
		}
		_list.add(item);
	}

	/**
	 * Only the list itself is checked; any null elements inside it are copied in as well.
	 */
	public void addAll(List<FilterSpecification> list) throws LibraryException {
		if (list == null) {
			throw new LibraryException(Dictionary.getInstance().translate("a2154c15-908f-4703-838c-4a6374f0ee50",
					"Lista nie może być nullem.", ContextType.Error));
		}
		_list.addAll(list);
	}

	public void clear() {
		_list.clear();
	}

	public FilterSpecification getElement(int position) throws LibraryException {
		if (position < 0 || position >= _list.size()) {
			throw new LibraryException(Dictionary.getInstance().translate("9be63444-10eb-4d3a-861d-605ac631e8e7",
					"Podano pozycje z poza zakresu listy.", ContextType.Error));
		}
		return _list.get(position);
	}

	/**
	 * Returns the live list, so changes made through it skip the null checks in add and addAll.
	 */
	public List<FilterSpecification> getFilterSpecificationList() {
		return _list;
	}

	public void remove(FilterSpecification item) throws LibraryException {
		if (item == null) {
			throw new LibraryException(Dictionary.getInstance().translate("cd7e8048-5f5e-431f-9687-c45e53ee3e27",
					"Element do usunięcia nie może być nullem.", ContextType.Error));
		}
		// FilterSpecification does not override equals, so this removes the first entry that is
		// the same object; an item that is not in the list leaves it unchanged.
		_list.remove(item);
	}

	public int size() {
		return _list.size();
	}
}
