/*
 * One sort key: a required ElementDescription, a required SortDirection and an optional ordinal.
 * The constructor passes both required values through private setters that throw LibraryException
 * on null, so a built instance always has them. compareTo orders by ordinal ascending and puts
 * entries without an ordinal after numbered ones.
 */
package zallatia.common;

import android.support.annotation.NonNull;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class SortSpecification implements Comparable<SortSpecification> {

    //region - Private fields -

    private ElementDescription _elementDescription;
    private SortDirection _sortDirection;
    /**
     * Stays null until setOrdinal is called; a null ordinal sorts last.
     */
    private Integer _ordinal;

    //endregion

    //region - Constructors -

    public SortSpecification(ElementDescription elementDescription, SortDirection sortDirection) throws LibraryException {
        this.setElementDescription(elementDescription);
        this.setSortDirection(sortDirection);
    }

    //endregion

    //region - Comparable<SortSpecification> implementation -

    @Override
    public int compareTo(@NonNull SortSpecification compareObject) {

        // The default of -1 covers two cases: this ordinal below the other's, and this entry
        // having an ordinal while the other has none.
        int result = -1;

        if (compareObject.getOrdinal() != null) {
            if (_ordinal != null) {
                // Trace: 3 against 1 gives 1, 2 against 2 gives 0, and 1 against 3 keeps -1.
                if (_ordinal >= compareObject.getOrdinal()) {

                    // Compares intValue because == on two Integer objects compares references,
                    // which can differ for equal values outside the small-integer cache.
                    if (_ordinal.intValue() == compareObject.getOrdinal().intValue()) {
                        result = 0;
                    }
                    else {
                        result = 1;
                    }
                }
            }
            else {
                // A missing ordinal on this side sorts after any numbered entry.
                result = 1;
            }
        }
        else if (_ordinal == null) {
            // Two entries without an ordinal tie.
            result = 0;
        }

        return result;
    }

    //endregion

    //region - Public open methods -

    /*
        Opis elementu.
    */
    public final ElementDescription getElementDescription() {
        return _elementDescription;
    }

    private void setElementDescription(ElementDescription value) throws LibraryException {

        if (value == null) {
            throw new LibraryException(Dictionary.getInstance().translate("1aa25a14-4d7f-46fc-b456-2e98b03fc29b", "Opis elementu nie może być nullem.", ContextType.Error));
        }

        _elementDescription = value;
    }

    /*
        Numer kolejności sortowania.
    */
    public Integer getOrdinal() {
        return _ordinal;
    }

    /**
     * null is accepted and moves the entry to the end in sorted order.
     */
    public void setOrdinal(Integer value) {
        _ordinal = value;
    }

    /*
        Kierunek sortowania
    */
    public final SortDirection getSortDirection() {
        return _sortDirection;
    }

    private void setSortDirection(SortDirection value) throws LibraryException {

        if (value == null) {
            throw new LibraryException(Dictionary.getInstance().translate("8b65454e-92ba-4e23-afd4-639f43de1316", "Kierunek sortowania nie może być nullem.", ContextType.Error));
        }

        _sortDirection = value;
    }

    //endregion
}
