/*
 * Keeps two permission maps, one keyed by component column id and one by column id, and uses them
 * to filter a column set through PermissionManager. removeColumnsWithoutPermission moves denied
 * columns into the ColumnsData's dropped-column cache instead of discarding them. Previously
 * dropped columns are put back and checked again on each call. initialize clears both maps and has
 * the repository fill them again.
 */
package mobile.touch.core;

import android.annotation.SuppressLint;

import zallatia.common.ColumnsData;
import zallatia.common.IColumnInfo;
import zallatia.common.OnAddComponentColumnCollection;
import zallatia.common.component.permission.ComponentPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.permission.PermissionManager;
import mobile.touch.repository.ColumnsPermissionLoadRepository;

/**
 * Suppresses the lint suggestion to use SparseArray for the Integer-keyed maps.
 */
@SuppressLint("UseSparseArrays")
public class ColumnPermissionsManager
        implements OnAddComponentColumnCollection
{
    //region Fields

    private static volatile ColumnPermissionsManager _instance;

    //<ComponentColumnId, ComponentPermissionList>
    private final Map<Integer,List<ComponentPermission>> _columnDefinitionPermissions;
    //<ColumnId, ComponentPermissionList>
    private final Map<Integer,List<ComponentPermission>> _columnLayoutPermissions;

    // endregion

    public ColumnPermissionsManager()
    {
        _columnDefinitionPermissions = new HashMap<Integer, List<ComponentPermission>>();
        _columnLayoutPermissions = new HashMap<Integer, List<ComponentPermission>>();
    }

    public static ColumnPermissionsManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (ColumnPermissionsManager.class)
            {
                if (_instance == null)
                {
                    _instance = new ColumnPermissionsManager();
                }
            }
        }

        return _instance;
    }

    public void clear()
    {
        _columnDefinitionPermissions.clear();
        _columnLayoutPermissions.clear();
    }

    public void initialize()
            throws Exception
    {
        // Clearing first makes a reload replace the previous permissions instead of merging with
        // them.
        this.clear();

        ColumnsPermissionLoadRepository columnsPermissionLoadRepository = new ColumnsPermissionLoadRepository();

        // The repository fills both maps in place, which is why they are final and never
        // reassigned.
        columnsPermissionLoadRepository.load(_columnDefinitionPermissions, _columnLayoutPermissions);
    }

    @Override
    public void removeColumnsWithoutPermission(ColumnsData columnsData)
    {
        List<IColumnInfo> columnInfoToRemove = null;
        Collection<IColumnInfo> columnInfoList = columnsData.getColumnColumnInfoList();
        List<IColumnInfo> droppedColumnCache = columnsData.getDroppedColumnCache();

        // Dropped columns are merged back and the cache is emptied, so a column whose permission
        // has since been granted reappears, and one still denied is dropped again below.
        if (droppedColumnCache != null)
        {
            columnInfoList.addAll(droppedColumnCache);
            droppedColumnCache.clear();
        }

        for (IColumnInfo columnInfo : columnInfoList)
        {
            // The definition-level permission is checked first; the layout-level permission is
            // checked only if that passes, and failing either one removes the column.
            if (!this.checkPermissionForColumn(columnInfo.getComponentColumnId()))
            {
                if (columnInfoToRemove == null)
                {
                    columnInfoToRemove = new ArrayList<IColumnInfo>();
                }
                columnInfoToRemove.add(columnInfo);
            }
            else if (!checkPermissionForColumnLayout(columnInfo.getColumnId()))
            {
                if (columnInfoToRemove == null)
                {
                    columnInfoToRemove = new ArrayList<IColumnInfo>();
                }
                columnInfoToRemove.add(columnInfo);
            }
        }

        // Removal happens after the loop because modifying columnInfoList while iterating it would
        // break the iteration. For example, a column that fails only the layout check ends up in
        // the cache and is no longer in the list.
        if (columnInfoToRemove != null && !columnInfoToRemove.isEmpty())
        {
            if (droppedColumnCache == null)
            {
                droppedColumnCache = new ArrayList<IColumnInfo>();
                columnsData.setDroppedColumnCache(droppedColumnCache);
            }

            droppedColumnCache.addAll(columnInfoToRemove);
            columnInfoList.removeAll(columnInfoToRemove);
        }
    }

    // region Private Methods

    private boolean checkPermissionForColumn(Integer componentColumnId)
    {
        // A column id with no entry makes get return null, and that null is passed to
        // hasPermission as is.
        List<ComponentPermission> componentPermissions = _columnDefinitionPermissions.get(componentColumnId);

        return PermissionManager.getInstance().hasPermission(componentPermissions);
    }


    private boolean checkPermissionForColumnLayout(Integer columnId)
    {
        List<ComponentPermission> componentPermissions = _columnLayoutPermissions.get(columnId);

        return PermissionManager.getInstance().hasPermission(componentPermissions);
    }

    // endregion
}
