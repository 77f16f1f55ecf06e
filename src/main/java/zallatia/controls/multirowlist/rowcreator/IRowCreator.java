/*
 * Contract for building per-column row controls, reporting the main and editable columns, and
 * replacing the columns; HierarchicalRowCreator implements it.
 */
package zallatia.controls.multirowlist.rowcreator;

import android.widget.LinearLayout;

import zallatia.common.IColumnInfo;
import zallatia.common.exception.LibraryException;

import java.util.List;

public interface IRowCreator
{
    public LinearLayout createColumnControl(int columnIndex, Integer hierarchyLevel) throws LibraryException;

    public String getMainColumn();

    public IColumnInfo getEditableColumnInfo(Integer hierarchyLevel);

    public void refreshColumns(List<IColumnInfo> newColumnCache) throws LibraryException;
}
