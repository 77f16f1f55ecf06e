/*
 * Gets a filter for non-empty search text, and clearSearch otherwise.
 */
package zallatia.controls.choicelist;

public interface OnSearchChanged {
    void searchChanged(ChoiceListFilter filter);
    void clearSearch();

}
