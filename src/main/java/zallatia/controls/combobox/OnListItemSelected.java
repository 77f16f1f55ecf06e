package zallatia.controls.combobox;

/**
 * Callback with no arguments that is called to report a selected list item.
 */
public interface OnListItemSelected {
    void itemSelected();
}
