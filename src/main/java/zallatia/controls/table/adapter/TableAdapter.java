package zallatia.controls.table.adapter;

import android.view.View;
import android.view.ViewGroup;

import zallatia.controls.multirowlist.adapter.rowitemscreator.RowItemsFactory;
import zallatia.data.DataRow;

/**
 * Cell grid of the table with frozen headers: row and column counts, sizes and the view of each
 * cell.
 */
public interface TableAdapter {

    int getRowCount();

    int getColumnCount();

    int getWidth(int column);

    int getHeight(int row);

    int getItemViewType(int row, int column);

    View getView(int row, int column, View convertView, ViewGroup parent);

    int getPosition(DataRow dataRow);

    RowItemsFactory.Type getType();

    void cancelDelayedRefresh();

    void sheduleDelayedRefresh();
}
