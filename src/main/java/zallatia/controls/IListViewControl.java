/*
 * Contract for a list control covering columns, data source, adapter, filters and quick search,
 * focus, title, divider styling, action bar content and an identifier. setDataSource,
 * refreshColumns, clearQuickSearch and reloadFilterData declare throws Exception.
 */
package zallatia.controls;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;

import zallatia.common.IColumnInfo;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.datasource.IDataSource;

import java.util.Iterator;

public interface IListViewControl {

	Iterator<IColumnInfo> getColumnIterator();

	void refreshColumns() throws Exception;

	void setDataSource(IDataSource dataSource) throws Exception;

	void setInDialog(boolean inDialog);

	/**
	 * Deprecated; returns the wider Adapter type, while setAdapter takes a ListAdapter.
	 */
	@Deprecated
	Adapter getCustomAdapter();

	void setClickable(boolean isclikable);

	void setAdapter(ListAdapter adapter);

	void setTitle(String title);

	void clearQuickSearch() throws Exception;

	void clear();

	void updateAvailableFilters();

	boolean isAutomaticFocusDisabled();
	void setAutomaticFocusDisabled(boolean automaticFocusDisabled);

	boolean requestFocus();

	void reloadFilterData() throws Exception;

	boolean isFilterBottomBarVisible();

	void setUpdateWindowTitle(boolean update);

	void setLayoutParams(ViewGroup.LayoutParams params);

	void setCustomText(String text);

	void setDivider(Drawable divider);

	void setDividerHeight(int height);

	void setBackgroundColor(int color);

	void setActionBarContent(ActionBarCustomView actionbarView);

	String getControlIdentifier();

	void setControlIdentifier(String value);

	void setCacheColorHint(int color);
	
	/**
	 * Takes a boxed Integer, so the signature allows null.
	 */
	void setMinItemCount(Integer minCount);

}
