/*
 * Exposes the DataRow items currently selected in a component.
 */
package zallatia.controls;

import zallatia.data.DataRow;

import java.util.List;

public interface IColumnsComponent {
    List<DataRow> getSelectedItems();
}
