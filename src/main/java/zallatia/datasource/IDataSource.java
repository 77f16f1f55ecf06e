/*
 * Extends the base data source with row lookup by index, id or column value, selection tracking,
 * filtering, sorting with default filter and sort settings, and saving or restoring row order. It
 * combines IBaseDataSource, IMultiselectable, IFilterSupport and ISortSupport, so an
 * implementation must provide all of their members.
 */
package zallatia.datasource;

import android.support.annotation.Nullable;

import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IFilterSupport;
import zallatia.common.ISortSupport;
import zallatia.common.SortDirection;
import zallatia.common.exception.LibraryException;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IDataRowChanged;

import java.util.List;
import java.util.Map;

public interface IDataSource extends
		IBaseDataSource,
		IMultiselectable,
		IFilterSupport,
		ISortSupport
{
	@Nullable
	DataRow getRow(int rowIndex);

	@Nullable
	DataRow getRowById(long value);

	boolean isSelected(DataRow item);

	int getLastSelectedItemId();

	void setSelectedItemId(int value);

	@Nullable
	DataRow getRowByValue(String value, String columnName);

	@Nullable
	DataRow getRowByValue(Integer value, String columnName);

	void addSelectedIdItems(List<Object> values, String columnName);

	void filterData(Map<String, Map<FilterOperation, FilterValue>> filterMap, String columnName)
		throws LibraryException;

	void filterDataSource(Map<String, Map<FilterOperation, FilterValue>> filterMap);

	List<String> getPrimaryKeys();

	boolean isAnySelectedItem();

	void clearEditingItems();

	void contentChanged() throws Exception;

	void setDataRowChanged(IDataRowChanged dataRowChanged);

	void setGroupingLevelMapping(String mapping);

	void saveOrder();

	void restoreOrder();

	boolean isSorted();

	void setDefaultFilter(Map<String, Map<FilterOperation, FilterValue>> filterMap);

	boolean isColumnInDefaultSort(String columnName);

	void clearDefaultSortMap();

	public SortDirection getDefaultSortDirection(String columnName);

	void clearOrder();

	DataRowCollection getDataRowCollection();

	void setFilterColumns(List<String> columns);
}
