/*
 * Indexes a flat list of column definitions into a tree for a multi-row list. Visible top-level
 * columns are sorted into three groups: over-index, index and data. For each top-level column, the
 * visible direct children of the same group are collected and bucketed by level. The constructor
 * and refresh both fill the shared maps and lists through createCache, which classifies roots
 * first and then builds one level map per root. The per-root lookups and child checks therefore
 * only give results for columns that are roots of the matching group.
 */
package zallatia.controls.multirowlist.cache;

import zallatia.common.ColumnType;
import zallatia.common.IColumnInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ColumnCache
{
	private final Map<IColumnInfo, Map<Integer, List<IColumnInfo>>> _columnChildListMapData;
	private final Map<IColumnInfo, Map<Integer, List<IColumnInfo>>> _columnChildListMapIndex;
	private final Map<IColumnInfo, Map<Integer, List<IColumnInfo>>> _columnChildListMapOverIndex;
	private final List<IColumnInfo> _overRootColumnsIndex;
	private final List<IColumnInfo> _rootColumnsData;
	private final List<IColumnInfo> _rootColumnsIndex;
	/**
	 * Field mapping of the first visible root of type Text or ChooseFromTheList, in list order, or
	 * null if no root has either type.
	 */
	private String _rootMainColumnMapping;
	
	public Map<Integer, List<IColumnInfo>> getDataChildListMap(IColumnInfo column)
	{
		return _columnChildListMapData.get(column);
	}
	
	public Map<Integer, List<IColumnInfo>> getIndexChildListMap(IColumnInfo column)
	{
		return _columnChildListMapIndex.get(column);
	}
	
	public Map<Integer, List<IColumnInfo>> getOverIndexChildListMap(IColumnInfo column)
	{
		return _columnChildListMapOverIndex.get(column);
	}
	
	public Iterator<IColumnInfo> getOverRootColumnsIterator()
	{
		return _overRootColumnsIndex.iterator();
	}
	
	public int getOverRootIndexColumnsCount()
	{
		return _overRootColumnsIndex.size();
	}
	
	public int getRootDataColumnsCount()
	{
		return _rootColumnsData.size();
	}
	
	public Iterator<IColumnInfo> getRootDataColumnsIterator()
	{
		return _rootColumnsData.iterator();
	}
	
	public int getRootIndexColumnsCount()
	{
		return _rootColumnsIndex.size();
	}
	
	public Iterator<IColumnInfo> getRootIndexColumnsIterator()
	{
		return _rootColumnsIndex.iterator();
	}
	
	public String getRootMainColumnMapping()
	{
		return _rootMainColumnMapping;
	}
	
	/**
	 * True when the root has more to show than itself; see hasColumnChilds for how the level map
	 * is read.
	 */
	public boolean hasColumnDataChilds(IColumnInfo column)
	{
		Map<Integer, List<IColumnInfo>> childListMap = getDataChildListMap(column);
		boolean result = hasColumnChilds(childListMap);
		return result;
	}
	
	public boolean hasColumnIndexChilds(IColumnInfo column)
	{
		Map<Integer, List<IColumnInfo>> childListMap = getIndexChildListMap(column);
		boolean result = hasColumnChilds(childListMap);
		return result;
	}
	
	public boolean hasColumnOverIndexChilds(IColumnInfo column)
	{
		Map<Integer, List<IColumnInfo>> childListMap = getOverIndexChildListMap(column);
		boolean result = hasColumnChilds(childListMap);
		return result;
	}
	
	public void refresh(List<IColumnInfo> columns) throws LibraryException
	{
		_rootColumnsIndex.clear();
		_overRootColumnsIndex.clear();
		_rootColumnsData.clear();
		_columnChildListMapIndex.clear();
		_columnChildListMapData.clear();
		_columnChildListMapOverIndex.clear();
		// Resetting this matters because createRootColumnsCache only sets the mapping while it is
		// null; without the reset a refresh would keep the old main column.
		_rootMainColumnMapping = null;
		
		createCache(columns);
	}
	
	public ColumnCache(List<IColumnInfo> columnList) throws LibraryException
	{
		_columnChildListMapData = new HashMap<IColumnInfo, Map<Integer, List<IColumnInfo>>>();
		_columnChildListMapIndex = new HashMap<IColumnInfo, Map<Integer, List<IColumnInfo>>>();
		_columnChildListMapOverIndex = new HashMap<IColumnInfo, Map<Integer, List<IColumnInfo>>>();
		
		_overRootColumnsIndex = new ArrayList<IColumnInfo>();
		_rootColumnsData = new ArrayList<IColumnInfo>();
		_rootColumnsIndex = new ArrayList<IColumnInfo>();
		
		createCache(columnList);
	}
	
	private void createCache(List<IColumnInfo> columnList) throws LibraryException
	{
		// Roots must be classified first, since the three loops below walk the root lists it
		// fills.
		createRootColumnsCache(columnList);
		
		for (IColumnInfo item : _overRootColumnsIndex)
		{
			List<IColumnInfo> childColumnList = createChildList(item, columnList);
			Map<Integer, List<IColumnInfo>> childColumnMap = createLevelMap(item, childColumnList);
			_columnChildListMapOverIndex.put(item, childColumnMap);
		}
		
		for (IColumnInfo item : _rootColumnsIndex)
		{
			List<IColumnInfo> childColumnList = createChildList(item, columnList);
			Map<Integer, List<IColumnInfo>> childColumnMap = createLevelMap(item, childColumnList);
			_columnChildListMapIndex.put(item, childColumnMap);
		}
		
		for (IColumnInfo item : _rootColumnsData)
		{
			List<IColumnInfo> childColumnList = createChildList(item, columnList);
			Map<Integer, List<IColumnInfo>> childColumnMap = createLevelMap(item, childColumnList);
			_columnChildListMapData.put(item, childColumnMap);
		}
	}
	
	private List<IColumnInfo> createChildList(IColumnInfo rootColumn, List<IColumnInfo> columnList)
	{
		List<IColumnInfo> result = new ArrayList<IColumnInfo>();
		// The root goes first in its own list, so it also lands in the level map and counts toward
		// hasColumnChilds.
		result.add(rootColumn);
		boolean isInIndex = rootColumn.isInIndex();
		boolean isInOverIndex = rootColumn.isInOverIndex();
		String rootMapping = rootColumn.getFieldMapping();
		
		for (IColumnInfo item : columnList)
		{
			// A root in the index accepts only index children, and a root in the over-index
			// accepts only over-index children (either group if it is in both). A root in neither
			// accepts children from any group.
			if (isInIndex && item.isInIndex() || isInOverIndex && item.isInOverIndex() || !isInOverIndex && !isInIndex)
			{
				String parentMapping = item.getParentMapping();
				// Only columns whose parent mapping equals the root's field mapping are taken, so
				// grandchildren are not collected.
				if (rootMapping.equals(parentMapping) && !item.isHidden())
				{
					result.add(item);
				}
			}
		}
		
		return result;
	}
	
	private Map<Integer, List<IColumnInfo>> createLevelMap(IColumnInfo rootColumn, List<IColumnInfo> columnInfoList)
	{
		Map<Integer, List<IColumnInfo>> result = new HashMap<Integer, List<IColumnInfo>>();
		
		boolean isInIndex = rootColumn.isInIndex();
		boolean isInOverIndex = rootColumn.isInOverIndex();
		
		for (IColumnInfo item : columnInfoList)
		{
			// Repeats the group and hidden filter of createChildList; the root passes because its
			// flags match themselves and only visible roots reach here.
			if (((isInIndex && item.isInIndex()) || (isInOverIndex && item.isInOverIndex()) || (
					!isInOverIndex && !isInIndex)) && !item.isHidden())
			{
				Integer level = item.getLevel();
				
				// A column with no level goes to level 1. For example, a root with no level and a
				// child at level 2 give {1: [root], 2: [child]}.
				if (level == null)
				{
					level = 1;
				}
				
				List<IColumnInfo> list = result.get(level);
				
				if (list == null)
				{
					list = new ArrayList<IColumnInfo>();
					result.put(level, list);
				}
				
				list.add(item);
			}
		}
		
		return result;
	}
	
	private void createRootColumnsCache(List<IColumnInfo> columnList) throws LibraryException
	{
		for (IColumnInfo item : columnList)
		{
			ColumnType columnType = item.getColumnType();
			
			// A root has no parent mapping, is not an ImageButton column and is not hidden.
			// Over-index wins when both flags are set, and every other root becomes a data root.
			if (item.getParentMapping() == null && columnType != ColumnType.ImageButton && !item.isHidden())
			{
				if (item.isInOverIndex())
				{
					_overRootColumnsIndex.add(item);
				}
				else if (item.isInIndex())
				{
					_rootColumnsIndex.add(item);
				}
				else
				{
					_rootColumnsData.add(item);
				}
				
				if (_rootMainColumnMapping == null
						&& (columnType == ColumnType.Text || columnType == ColumnType.ChooseFromTheList))
				{
					_rootMainColumnMapping = item.getFieldMapping();
				}
			}
		}
		
		// Checked after the loop, so over-index or index roots alone do not satisfy it; at least
		// one data root is required.
		if (_rootColumnsData.isEmpty())
		{
			throw new LibraryException(Dictionary.getInstance().translate("3a060bb2-3271-4286-a6f7-5c188b8eb5c5",
					"Nie odnaleziono głównej kolumny. Błąd w definicji.", ContextType.Error));
		}
	}
	
	private boolean hasColumnChilds(Map<Integer, List<IColumnInfo>> childListMap)
	{
		// Expects a map from createLevelMap that has a level-1 entry. Worked: {1: [root]} gives
		// false; {1: [root, child]} gives true because the list holds two; {1: [root], 2: [child]}
		// gives true because there are two levels.
		int levelCount = childListMap.size();
		List<IColumnInfo> firstLevelList = childListMap.get(1);
		
		return (levelCount > 1) || (firstLevelList.size() > 1);
	}
}
