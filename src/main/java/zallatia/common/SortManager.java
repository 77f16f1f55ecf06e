/*
 * Ordered, mutable collection of SortSpecification entries. It rejects a null item or a null list
 * with a LibraryException whose text comes from Dictionary translation. Insertion order is kept as
 * it is; nothing here sorts by ordinal.
 */
package zallatia.common;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.ArrayList;
import java.util.List;

public class SortManager {
    //region - Private fields -

    private final List<SortSpecification> _list = new ArrayList<SortSpecification>();

    //endregion

    //region - Public open methods -

    public void add(SortSpecification item) throws LibraryException {

        if (item == null) {
            throw new LibraryException(Dictionary.getInstance().translate("924d5371-b33d-43b8-bd50-9e84a9a4ee8f", "Element do dodania nie może być nullem.", ContextType.Error));
        }

        _list.add(item);
    }

    public void addAll(List<SortSpecification> list) throws LibraryException {

        if (list == null) {
            throw new LibraryException(Dictionary.getInstance().translate("a2154c15-908f-4703-838c-4a6374f0ee50", "Lista nie może być nullem.", ContextType.Error));
        }

        // Only the list reference is checked; its elements are appended as they are.
        _list.addAll(list);
    }

    public void clear() {

        _list.clear();
    }

    public SortSpecification get(int position) {

        // Throws IndexOutOfBoundsException for a position outside 0 to size() - 1.
        return _list.get(position);
    }

    public List<SortSpecification> getSortSpecificationList() {

        // This is the live backing list, so changes made through it skip the null checks of add
        // and addAll.
        return _list;
    }

    public void remove(SortSpecification item) throws LibraryException {

        if (item == null) {
            throw new LibraryException(Dictionary.getInstance().translate("cd7e8048-5f5e-431f-9687-c45e53ee3e27", "Element do usunięcia nie może być nullem.", ContextType.Error));
        }

        // SortSpecification keeps Object equals, so this removes the first entry that is the same
        // instance; an absent item changes nothing.
        _list.remove(item);
    }

    public int size() {

        return _list.size();
    }
    //endregion
}
