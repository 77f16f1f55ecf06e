/*
 * Single-method callback interface with no arguments, for data-set change notifications.
 */
package zallatia.controls.table;

public interface IOnDataSetChanged {

    void onDataSetChanged();

}
