/*
 * Declares multi-selection for a data source: switching multi-selection on or off, counting and
 * listing selected DataRows, and adding or removing selections either by row or by a key value in
 * a named column.
 */
package zallatia.datasource;

import zallatia.common.exception.LibraryException;
import zallatia.data.DataRow;

import java.util.List;

public interface IMultiselectable
{
	boolean isMultiselectable();

	void setIsMultiselectable(boolean value);

	int getSelectedItemCount();

	void setSelectedSingleKeyValues(List<Object> values) throws LibraryException;

	List<DataRow> getSelectedItems();

	void addSelectedItem(DataRow item);

	void deleteSelectedItem(DataRow item);

	void clearSelectedItems();

	void addAllSelectedItem(List<DataRow> items);

	void setSelectedIdItems(List<Object> values, String columnName);

	void setSelectedIdItem(Integer value, String columnName);

	void deleteSelectedIdItem(Integer value, String columnName);
}
