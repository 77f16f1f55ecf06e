/*
 * Splits a column list into groups keyed by each column's grouping level and keeps one RowCreator
 * per group, so each hierarchy level of a list can have its own layout. The constructor builds the
 * groups and the cache once. The per-level methods then look up the RowCreator for the requested
 * level and fall back to the entry under -1 when that level has none. refreshColumns regroups a
 * new column list and hands each cached level its new group, without adding or removing levels.
 */
package zallatia.controls.multirowlist.rowcreator;

import android.widget.LinearLayout;

import zallatia.common.IColumnInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.PresentationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HierarchicalRowCreator implements IRowCreator
{
    /**
     * Map key for columns without a grouping level when no grouping level mapping is set; it is
     * also the fallback entry for levels missing from the cache.
     */
    private static final int DefaultLevelLayoutId = -1;

    public HierarchicalRowCreator(RowCreatorParameters parameters, List<IColumnInfo> columnList) throws Exception
    {
        _parameters = parameters;

        boolean createLayout = true;

        PresentationType presentation = _parameters.presentation;

        // With Row presentation the cache is always built, even from an empty list, which gives an
        // empty map; other presentations build it only when there are columns and otherwise leave
        // the cache null.
        if (presentation.equals(PresentationType.Row) == false)
            createLayout = columnList.isEmpty() == false;

        if (createLayout)
        {
            Map<Integer, List<IColumnInfo>> hierarchy = createHierarchy(columnList);
            createCache(hierarchy);
        }
        else
            _columnCache = null;
    }

    public LinearLayout createColumnControl(int columnIndex, Integer hierarchyLevel) throws LibraryException
    {
        RowCreator rowCreator = _columnCache.get(hierarchyLevel);

        if (rowCreator == null)
            //nie wszystkie pliomy musz¹ byæ zdefiniowane. dla niezdefiniowanych tworzymy element domyœlny.
            rowCreator = _columnCache.get(DefaultLevelLayoutId);

        LinearLayout control = rowCreator.createColumnControl(columnIndex, hierarchyLevel);

        return control;
    }

    /**
     * Returns a copy of the cached keys, so -1 appears among them when default-level columns
     * exist, and changing the list does not touch the cache.
     */
    public List<Integer> getDefinedLevels()
    {
        return new ArrayList<Integer>(_columnCache.keySet());
    }

    public IColumnInfo getEditableColumnInfo(Integer hierarchyLevel)
    {
        RowCreator rowCreator = _columnCache.get(hierarchyLevel);
        if (rowCreator == null)
            rowCreator = _columnCache.get(DefaultLevelLayoutId);

        IColumnInfo columnInfo = rowCreator.getEditableColumnInfo(hierarchyLevel);
        return columnInfo;
    }

    /**
     * Counts cached entries including the -1 default entry, so levels 0, 1 and -1 give 3.
     */
    public int getLevels()
    {
        return _columnCache.size();
    }

    public String getMainColumn()
    {
        // The main column comes from level 0, or from the default entry when level 0 has no
        // columns.
        RowCreator rowCreator = _columnCache.get(0);
        if (rowCreator == null)
            rowCreator = _columnCache.get(DefaultLevelLayoutId);

        return rowCreator.getMainColumn();
    }

    public void refreshColumns(List<IColumnInfo> columns) throws LibraryException
    {
        Map<Integer, List<IColumnInfo>> hierarchy = createHierarchy(columns);

        // Only levels already cached are refreshed: a cached level absent from the new list
        // receives null, and levels that appear only in the new list are ignored.
        for (Map.Entry<Integer, RowCreator> item : _columnCache.entrySet())
        {
            Integer level = item.getKey();
            RowCreator creator = item.getValue();
            List<IColumnInfo> columnInfo = hierarchy.get(level);
            creator.refreshColumns(columnInfo);
        }
    }

    private void createCache(Map<Integer, List<IColumnInfo>> hierarchy) throws Exception
    {
        for (Map.Entry<Integer, List<IColumnInfo>> item : hierarchy.entrySet())
        {
            Integer level = item.getKey();
            List<IColumnInfo> collection = item.getValue();
            RowCreator cache = new RowCreator(_parameters, collection);
            _columnCache.put(level, cache);
        }
    }

    private Map<Integer, List<IColumnInfo>> createHierarchy(List<IColumnInfo> columnList) throws LibraryException
    {
        Map<Integer, List<IColumnInfo>> result = new HashMap<Integer, List<IColumnInfo>>();

        for (IColumnInfo item : columnList)
        {
            Integer level = item.getGroupingLevel();

            // A column with a null level goes to -1 only when no grouping level mapping is set;
            // with a mapping, the level stays null and the check below throws.
            if (level == null)
            {
                if (_parameters.groupingLevelMapping == null)
                    level = HierarchicalRowCreator.DefaultLevelLayoutId;

            }

            if (level == null)
            {
                String msg = Dictionary.getInstance().translate("7674c9a2-ec0b-4808-bc3a-669771ec1f58", "Niepoprawna definicja kolumn.", ContextType.UserMessage);
                throw new LibraryException(msg, "Albo definicja wszystkich kolumn ma poziom, albo nie jest to lista hierarchiczna....");
            }

            // Columns keep their input order within each level, e.g. levels 0, 1, 0 give {0:
            // [first, third], 1: [second]}.
            List<IColumnInfo> columnCollection;
            if (result.containsKey(level))
                columnCollection = result.get(level);
            else
            {
                columnCollection = new ArrayList<IColumnInfo>();
                result.put(level, columnCollection);
            }

            columnCollection.add(item);
        }

        return result;
    }

    /**
     * Filled by createCache; the constructor replaces it with null when no layout is created.
     */
    private Map<Integer, RowCreator> _columnCache = new HashMap<Integer, RowCreator>();
    private RowCreatorParameters _parameters;
}
