/*
 * Extends the filter and sort contract for a list that manages quick filters over its data source.
 * Columns can be added or removed, filters applied or cleared, and a listener told of changes.
 */
package zallatia.controls.multirowlist;

import zallatia.common.IColumnInfo;
import zallatia.common.IFilterSortControl;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.datasource.IDataSource;

/**
 * Interface of the list with quick filters.
 */
public interface IListWithQuickFilter extends IFilterSortControl {

	public void updateAvailableFilters();

	public void applyFilters() throws Exception;

	public void clearFilters() throws Exception;

	public void addColumnToControl(IColumnInfo columnInfo);

	public boolean removeColumnFromControl(IColumnInfo columnInfo);

	public IDataSource getDataSource();

	public int getActiveFilterCount();
	
	public void setOnFilterChanged(OnFilterChanged onFilterChanged);

}
