/*
 * Fills a caller-supplied DisplayItem list from the rows of a data source, which then drive the
 * attribute-list rows. In Row presentation, each data row yields one name/value item. In Column
 * presentation, each visible column of each row yields an item, optionally preceded by
 * grouping-level section headers. When the groupBy column exists, the source is first sorted by
 * it, a section item is inserted whenever the group value changes, and grouping levels without a
 * matching column are reset to -1. Column attributes are applied to the shared IColumnInfo
 * objects, so create() changes both the item list and the column list.
 */
package zallatia.controls.attributelist;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ElementDescription;
import zallatia.common.IColumnInfo;
import zallatia.common.SortDirection;
import zallatia.common.SortManager;
import zallatia.common.SortSpecification;
import zallatia.common.ValueFormatter;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.multirowlist.PresentationType;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class DisplayItemsCreator
{
	private final PresentationType _presentation;
	private final IDataSource _dataSource;
	/**
	 * Owned by the caller and filled in place; create() clears it first.
	 */
	private final List<DisplayItem> _displayItems;
	private final String _groupBy;
	private final List<IColumnInfo> _columnList;
	private final String _nameMapping;
	private final String _valueMapping;
	private final String _sectionMapping;
	/**
	 * Maps a column grouping level to the header text shown above that level's columns.
	 */
	private final Map<Integer, String> _sections;
	private String _groupingLevelMapping;
	private boolean _showHeader;
	private String _headerText;

	public DisplayItemsCreator(PresentationType presentation, IDataSource dataSource, List<DisplayItem> displayItems,
		String groupBy, List<IColumnInfo> columnList, String nameMapping, String valueMapping, String sectionMapping,
		Map<Integer, String> sections, String groupingLevelMapping, boolean showHeader, String headerText)
	{
		this._presentation = presentation;
		this._dataSource = dataSource;
		this._displayItems = displayItems;
		this._groupBy = groupBy;
		this._columnList = columnList;
		this._nameMapping = nameMapping;
		this._valueMapping = valueMapping;
		this._sectionMapping = sectionMapping;
		this._sections = sections;
		this._groupingLevelMapping = groupingLevelMapping;
		this._showHeader = showHeader;
		this._headerText = headerText;

		// Applies attributes only to the value column, so createVerticalItems sees its
		// hide-if-empty flag and format mapping.
		this.setupAttributesForColumn(_valueMapping);
	}

	/**
	 * Rebuilds the list from scratch on every call. Grouping is used only when groupBy names a
	 * column that exists in the current row collection.
	 */
	public void create() throws Exception
	{
		_displayItems.clear();
		if (isGroupingEnabled())
		{
			sortDataSourceByGroupColumn();
			createGroupedView();
		}
		else
		{
			createNormalView();
		}
	}

	/**
	 * Relies on the rows being sorted by the group column, so equal group values are contiguous
	 * and comparing each row with the previous one is enough to place section headers.
	 */
	private void createGroupedView() throws Exception
	{
		String lastSectionName = null;

		DataRowCollection dataRowCollection = _dataSource.getDataRowCollection();
		if (dataRowCollection != null)
		{
			for (DataRow dataRow : dataRowCollection.filteredIterator())
			{
				lastSectionName = createSectionRow(lastSectionName, dataRow);
				switch (_presentation)
				{
					case Column:
						createHorizontalItems(dataRow);
						break;

					case Row:
						createVerticalItems(dataRow);
						break;

					default:
						// Any presentation other than Column or Row aborts create() with this
						// exception.
						throw new NullPointerException("Brak danego typu prezentacji listy atrybutowej.");

				}
			}

			filterLeveledColumns();
		}
	}

	/**
	 * Tworzy poziomy układ kolumn
	 *
	 * @param dataRow wiersz danych
	 */
	private void createHorizontalItems(DataRow dataRow)
	{
		Integer lastLevelItem = null;

		// Moves columns without a grouping level to the end of _columnList, keeping order within
		// both groups. This reorders the shared list, and it repeats for every data row but
		// changes nothing after the first pass.
		if (_sections != null && !_sections.isEmpty())
		{
			List<IColumnInfo> moveList = new ArrayList<IColumnInfo>();
			ListIterator<IColumnInfo> iterator = _columnList.listIterator();
			while (iterator.hasNext())
			{
				IColumnInfo columnInfo = iterator.next();
				if (columnInfo.getGroupingLevel() == null)
				{
					moveList.add(columnInfo);
					iterator.remove();
				}
			}
			_columnList.addAll(moveList);
		}

		for (IColumnInfo columnInfo : _columnList)
		{
			if (!columnInfo.isInIndex() && !columnInfo.isHidden())
			{
				Object propertyValue = dataRow.getValueAsObject(columnInfo.getFieldMapping());
				int displayItemType;

				switch (columnInfo.getColumnType())
				{
					case ProgressBar:
						displayItemType = 4;
						break;
					default:
						displayItemType = 3;
						break;
				}

				// Columns without a level use -1, which gets a header only if _sections has a -1
				// key. lastLevelItem starts over for each data row, so headers repeat per row. For
				// example, levels 1, 1, 2 with sections {1:"A", 2:"B"} give "A", item, item, "B",
				// item.
				if (_sections != null && !_sections.isEmpty())
				{
					Integer groupingLevel;
					if (columnInfo.getGroupingLevel() == null)
					{
						groupingLevel = -1;
					}
					else
					{
						groupingLevel = columnInfo.getGroupingLevel();
					}
					lastLevelItem = createSectionRow(lastLevelItem, groupingLevel);
				}
				// This level comes from the data row, not the column; filterLeveledColumns later
				// compares it with the column levels.
				Integer groupingLevel = null;
				if (_groupingLevelMapping != null)
				{
					groupingLevel = dataRow.getValueAsInt(_groupingLevelMapping);
				}
				setupAttributes(columnInfo);
				DisplayItem displayItem = new DisplayItem(displayItemType, columnInfo.getHeader(), propertyValue,
					groupingLevel);
				displayItem.setDataRow(dataRow);
				// A per-row format column overrides the column's format before the column info is
				// attached to the item.
				String formatMapping = columnInfo.getFormatMapping();
				if (formatMapping != null)
				{
					String formatColumn = dataRow.getValueAsString(formatMapping);
					if (formatColumn != null)
					{
						columnInfo.setFormat(formatColumn);
					}
				}
				displayItem.setColumnInfo(columnInfo);
				_displayItems.add(displayItem);
			}
		}
	}

	/**
	 * Tworzy listę dla zwykłej prezentacji
	 *
	 * @throws Exception
	 */
	private void createNormalView() throws Exception
	{
		// Row order follows the source's filtered iterator, and no section items are created here.
		DataRowCollection dataRowCollection = _dataSource.getDataRowCollection();
		if (dataRowCollection != null)
		{
			for (DataRow dataRow : dataRowCollection.filteredIterator())
			{
				switch (_presentation)
				{
					case Column:
						createHorizontalItems(dataRow);
						break;

					case Row:
						createVerticalItems(dataRow);
						break;

					default:
						throw new NullPointerException("Brak danego typu prezentacji listy atrybutowej.");
				}
			}
		}
	}

	/**
	 * A null group value counts as "", which never equals the initial null, so the first row
	 * always starts a section. A section is skipped when the section-mapping column is
	 * hide-if-empty and its value is empty. The first section is an exception when a header is
	 * enabled: its text is replaced by _headerText. Returns the group value to compare with the
	 * next row.
	 */
	private String createSectionRow(String lastSectionName, DataRow dataRow)
	{
		String currentSectionName = dataRow.getValueAsString(_groupBy);
		if (currentSectionName == null)
		{
			currentSectionName = "";
		}
		if (!currentSectionName.equals(lastSectionName))
		{
			String field = dataRow.getValueAsString(_sectionMapping);
			boolean isSectionHidden = false;
			Iterator<IColumnInfo> iterator = _columnList.iterator();
			while (iterator.hasNext() && !isSectionHidden)
			{
				IColumnInfo columnInfo = iterator.next();
				String columnName = columnInfo.getFieldMapping();
				if (columnName != null && columnName.equals(_sectionMapping))
				{
					isSectionHidden = columnInfo.isHiddenIfEmpty();
				}
			}

			if (isSectionHidden && (field == null || field.isEmpty()))
			{
				isSectionHidden = true;
			}
			else
			{
				isSectionHidden = false;
			}

			if (lastSectionName == null && _showHeader && isSectionHidden)
			{
				field = _headerText;
				isSectionHidden = false;
			}

			if (!isSectionHidden)
			{
				DisplayItem sectionRow = new DisplayItem(0, field, null);
				sectionRow.setDataRow(dataRow);
				_displayItems.add(sectionRow);
			}

			lastSectionName = currentSectionName;
		}
		return lastSectionName;
	}

	/**
	 * Adds a header only for levels found in _sections and only when the level differs from the
	 * previous one. It returns the level even when no header was added, so an unmapped level still
	 * resets the comparison.
	 */
	private Integer createSectionRow(Integer lastLevelItem, Integer groupingLevel)
	{
		if (_sections != null && groupingLevel != null)
		{
			String grouppingLevelValue = _sections.get(groupingLevel);
			if (grouppingLevelValue != null)
			{
				if (!groupingLevel.equals(lastLevelItem))
				{
					DisplayItem sectionRow = new DisplayItem(0, grouppingLevelValue, null);
					_displayItems.add(sectionRow);
				}
			}
		}
		return groupingLevel;
	}

	/**
	 * Tworzy pionowy układ zawartości komórki
	 *
	 * @param dataRow wiersz danych
	 * @throws Exception
	 */
	private void createVerticalItems(DataRow dataRow) throws Exception
	{
		CharSequence value = null;
		int displayItemType = 1;

		String columnHeader = dataRow.getValueAsString(_nameMapping);
		String format = getColumnFormat(_valueMapping, dataRow);
		if (format != null && !format.isEmpty())
		{
			Object object = dataRow.getValueAsObject(_valueMapping);
			value = ValueFormatter.getStringValue(object, format);
		}
		else
		{
			Object object = dataRow.getValueAsObject(_valueMapping);
			if (object != null)
			{
				if (object instanceof CharSequence)
				{
					value = (CharSequence) object;
				}
				else
				{
					value = object.toString();
				}
			}
		}
		// Uses the hide-if-empty flag of the first column mapped to the value field. With no such
		// column, the item is always shown.
		Boolean hideIfEmpty = null;
		Iterator<IColumnInfo> iterator = _columnList.iterator();
		while (iterator.hasNext() && hideIfEmpty == null)
		{
			IColumnInfo columnInfo = iterator.next();
			String columnName = columnInfo.getFieldMapping();
			if (columnName != null && columnName.equals(_valueMapping))
			{
				hideIfEmpty = columnInfo.isHiddenIfEmpty();
			}
		}

		if ((hideIfEmpty != null && hideIfEmpty) && (value == null || value.length() == 0))
		{
			hideIfEmpty = true;
		}
		else
		{
			hideIfEmpty = false;
		}

		if (!hideIfEmpty)
		{
			DisplayItem attributeRow = new DisplayItem(displayItemType, columnHeader, value);
			attributeRow.setDataRow(dataRow);
			_displayItems.add(attributeRow);
		}
	}

	// ustawia poziom -1 elementom z poziomów, do których nie należy żadna kolumna
	private void filterLeveledColumns()
	{
		Set<Integer> levelsWithContent = new HashSet<Integer>();
		for (DisplayItem displayItem : _displayItems)
		{
			if (displayItem.getGroupingLevel() != null)
			{
				for (DisplayItem internalDisplayItem : _displayItems)
				{
					IColumnInfo columnInfo = internalDisplayItem.getColumnInfo();
					if (columnInfo != null)
					{
						Integer columnLevel = columnInfo.getGroupingLevel();
						if (columnLevel != null)
						{
							if (displayItem.getGroupingLevel().intValue() == columnLevel.intValue())
							{
								levelsWithContent.add(displayItem.getGroupingLevel());
								break;
							}
						}
					}
				}
			}
		}

		for (DisplayItem displayItem : _displayItems)
		{
			Integer groupingLevel = displayItem.getGroupingLevel();
			if (groupingLevel != null)
			{
				if (!levelsWithContent.contains(groupingLevel))
				{
					displayItem.setGroupingLevel(-1);
				}
			}
		}
	}

	/**
	 * Takes the first column whose field mapping matches. A per-row format mapping wins over the
	 * column's static format. Returns null when nothing matches or when the mapping or column list
	 * is null.
	 */
	private String getColumnFormat(String columnMapping, DataRow dataRow)
	{
		String format = null;
		if (columnMapping != null && _columnList != null)
		{
			boolean exists = false;

			Iterator<IColumnInfo> iterator = _columnList.iterator();
			while (iterator.hasNext() && !exists)
			{
				IColumnInfo columnInfo = iterator.next();
				String columnName = columnInfo.getFieldMapping();

				if (columnName != null && columnName.equals(columnMapping))
				{
					String formatMapping = columnInfo.getFormatMapping();
					if (formatMapping != null)
					{
						format = dataRow.getValueAsString(formatMapping);
					}
					else
					{
						format = columnInfo.getFormat();
					}
					exists = true;
				}
			}
		}
		return format;
	}

	private boolean isGroupingEnabled()
	{
		// The collection is fetched twice; getColumnIndex returns -1 when the group column is
		// absent, which turns grouping off.
		return _groupBy != null && _dataSource.getDataRowCollection() != null
			&& (_dataSource.getDataRowCollection().getColumnIndex(_groupBy) != -1);
	}

	/**
	 * Copies attribute values onto the column info. HideIfEmpty is true only for the value 1, and
	 * a non-numeric value throws NumberFormatException. A header override is applied only when it
	 * is non-empty. Other attribute types are ignored.
	 */
	private void setupAttributes(IColumnInfo columnInfo)
	{
		ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();
		if (columnAttributes != null)
		{
			Iterator<ColumnAttribute> iterator = columnAttributes.iterator();
			while (iterator.hasNext())
			{
				ColumnAttribute attribute = iterator.next();
				String value = attribute.getValue();
				ColumnAttributeType columnAttributeType = ColumnAttributeType.getType(attribute.getAttribute());

				switch (columnAttributeType)
				{
					case HideIfEmpty:
					{
						columnInfo.setHiddenIfEmpty((value != null && Integer.parseInt(value) == 1));
						break;
					}
					case ColumnFormatMapping:
					{
						columnInfo.setFormatMapping(value);
						break;
					}
					case ColumnHeaderDisplayText:
					{
						if (value != null &&
							!value.isEmpty())
						{
							columnInfo.setHeader(value);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Ustawia atrybuty dla danej kolumny
	 *
	 * @param valueMapping Mapowanie kolumny wartości
	 */
	private void setupAttributesForColumn(String valueMapping)
	{
		// Stops at the first column whose field mapping equals valueMapping, so only that column
		// gets its attributes applied.
		if (valueMapping != null && _columnList != null)
		{
			IColumnInfo columnInfo;
			boolean exists = false;
			Iterator<IColumnInfo> iterator = _columnList.iterator();
			while (iterator.hasNext() && !exists)
			{
				columnInfo = iterator.next();
				String columnName = columnInfo.getFieldMapping();

				if (columnName != null && columnName.equals(valueMapping))
				{
					exists = true;
				}
				else
				{
					exists = false;
				}

				if (exists)
				{
					setupAttributes(columnInfo);
					exists = true;
				}
			}
		}
	}

	/**
	 * Sorts the data source itself, ascending by the group column, so the new order persists after
	 * create() returns.
	 */
	private void sortDataSourceByGroupColumn() throws Exception
	{
		ElementDescription elementDescription = new ElementDescription(_groupBy);
		SortSpecification sortSpecification = new SortSpecification(elementDescription, SortDirection.Ascending);
		SortManager sortManager = new SortManager();
		sortManager.add(sortSpecification);
		_dataSource.sort(sortManager);
	}
}
