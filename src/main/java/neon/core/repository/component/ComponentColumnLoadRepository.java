/*
 * Loads grid column definitions for a container from a repository query and groups them by layout
 * definition id. load binds the container, user, layout definition and application ids as
 * parameters, runs the query and hands the reader to createResult, closing the reader afterwards.
 * createResult resolves column ordinals once. For each row it fetches or creates the ColumnsData
 * for that row's layout id, builds a column with createColumn, fills it with loadColumnInfo,
 * attaches optional filter and sort specifications, and re-sorts that layout's sort list. Parent
 * mappings are looked up only among columns already added to the same ColumnsData, so row order
 * matters.
 */
package neon.core.repository.component;

import android.annotation.SuppressLint;

import zallatia.common.ColumnType;
import zallatia.common.ColumnsData;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.ElementDescription;
import zallatia.common.FieldType;
import zallatia.common.FilterOperation;
import zallatia.common.FilterSpecification;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.controls.columns.CheckColumn;
import zallatia.controls.columns.ImageCollectionColumn;
import zallatia.controls.columns.ImageColumn;
import zallatia.controls.columns.ProgressBarColumn;
import zallatia.controls.columns.TextColumn;
import zallatia.controls.columns.TriStateButtonColumn;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.Configuration;
import neon.core.DynamicColumnsManager;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentColumnLoadRepository implements
		ILoadRepository<Map<Integer, ColumnsData>> {

	/**
	 * Regex for a literal "||", because "|" is a regex metacharacter; it is used only with
	 * String.split.
	 */
	private static final String PatternManyOfManyValueSeparator = "\\|\\|";
	/**
	 * Attribute value type ids whose filter values are turned into lists of strings; they are
	 * compared with equals against a nullable Integer.
	 */
	private static final Integer AttributeValueTypeBoolean = 4;
	private static final Integer AttributeValueTypeManyOfMany = 6;
	private static final Integer AttributeValueTypeOneOfMany = 5;

	/**
	 * IsHidden code that still leaves the column not hidden.
	 */
	private static final Integer VisibleOnlyOnListValue = 5;


	/**
	 * Picks the column class from the column type. Text-like types and Image read optional max and
	 * min widths, truncated by intValue (120.7 becomes 120); a null width leaves the column's own
	 * default. Any type not listed throws a translated exception. Every column built here gets the
	 * attribute value type from the row, which may be null.
	 */
	public IColumnInfo createColumn(IDataReader dataReader,
			int idxMaxWidth, int idxMinWidth, ColumnType columnType,
			int idxAttributeValueTypeId) throws Exception {
		IColumnInfo dataGridColumnInfo;
		switch (columnType) {
        case Email:
        case WebAddress:
        case Number:
        case Date:
        case Identifier:
        case ChooseFromTheList:
        case Text:
            TextColumn textColumn;
            dataGridColumnInfo = textColumn = new TextColumn(columnType);
            BigDecimal maxWidth = dataReader.getNReal(idxMaxWidth);
            if (maxWidth != null) {
                textColumn.setMaxWidth(maxWidth.intValue());
            }
            BigDecimal minWidth = dataReader.getNReal(idxMinWidth);
            if (minWidth != null) {
                textColumn.setMinWidth(minWidth.intValue());
            }
            break;
        case CheckBox:
            dataGridColumnInfo = new CheckColumn();
            break;
        case TriStateButton:
            dataGridColumnInfo = new TriStateButtonColumn();
            break;
        case Image:
            ImageColumn imageColumn;
            dataGridColumnInfo = imageColumn = new ImageColumn();
            BigDecimal maxWidth2 = dataReader.getNReal(idxMaxWidth);
            if (maxWidth2 != null) {
                imageColumn.setMaxWidth(maxWidth2.intValue());
            }
            BigDecimal minWidth2 = dataReader.getNReal(idxMinWidth);
            if (minWidth2 != null) {
                imageColumn.setMinWidth(minWidth2.intValue());
            }
            break;
        case ProgressBar:
            dataGridColumnInfo = new ProgressBarColumn();
            break;
        case ImageCollection:
            dataGridColumnInfo = new ImageCollectionColumn();
            break;
        default:
            throw new Exception(Dictionary.getInstance().translate("5efd1d1f-7126-455b-96a4-e08b706733e2","Nieznany typ kolumny.", ContextType.Error));
		}
		// Nullable read, so columns without an attribute value type carry null.
		Integer attributeValueType = dataReader
				.getNInt32(idxAttributeValueTypeId);
		dataGridColumnInfo.setAttributeValueType(attributeValueType);

		return dataGridColumnInfo;
	}

	/**
	 * Reads the field mapping from the column, so it must run after loadColumnInfo has set it. The
	 * column is always added to columnsData; filter and sort specifications are added only when
	 * the row defines them.
	 */
	public void createFilerAndSortSpecification(IDataReader dataReader,
			int idxFilterValue, int idxFilterTypeIdx, int idxSortTypeId,
			ColumnsData columnsData, IColumnInfo columnInfo, int idxSortOrdinal)
			throws LibraryException, ParseException {
		String fieldMapping = columnInfo.getFieldMapping();

		FilterSpecification filterSpecification = this
				.getFilterSpecification(dataReader, idxFilterTypeIdx,
						idxFilterValue, fieldMapping,
						columnInfo.getAttributeValueType(),
						columnInfo.getColumnType());
		SortSpecification sortSpecification = this.getSortSpecification(
				dataReader, idxSortTypeId, fieldMapping, idxSortOrdinal);

		columnsData.addDataGridColumnInfo(columnInfo);

		if (filterSpecification != null) {
			columnsData.addFilterSpecification(filterSpecification);
		}

		if (sortSpecification != null) {
			columnsData.addSortSpecification(sortSpecification);
		}
	}
     /**
      * LinkedHashMap keeps layout ids in the order they first appear in the reader; the annotation
      * silences Android's SparseArray suggestion for Integer keys.
      */
     @SuppressLint("UseSparseArrays")
	public Map<Integer, ColumnsData> createResult(IDataReader dataReader) throws Exception
     {
         Map<Integer, ColumnsData> result = new LinkedHashMap<Integer, ColumnsData>();

         // Ordinals are resolved once, before the loop, and reused for every row.
         int idxColumnTypeId = dataReader.getOrdinal("ColumnTypeId");
         int idxMaxWidth = dataReader.getOrdinal("MaxWidth");
         int idxMinWidth = dataReader.getOrdinal("MinWidth");
         int idxCanReorder = dataReader.getOrdinal("CanReorder");
         int idxCanResize = dataReader.getOrdinal("CanResize");
         int idxCanSort = dataReader.getOrdinal("CanSort");
         int idxCanFilter = dataReader.getOrdinal("CanFilter");
         int idxColumnId = dataReader.getOrdinal("ColumnId");
         int idxComponentColumnId = dataReader.getOrdinal("ComponentColumnId");
         int idxIsFrozen = dataReader.getOrdinal("IsFrozen");
         int idxIsHidden = dataReader.getOrdinal("IsHidden");
         int idxIsReadOnly = dataReader.getOrdinal("IsReadOnly");
         int idxWidth = dataReader.getOrdinal("Width");
         int idxHeight = dataReader.getOrdinal("Height");
         int idxMapping = dataReader.getOrdinal("Mapping");
         int idxSourceEntityId = dataReader.getOrdinal("SourceEntityId");
         int idxSourceEntityElementId = dataReader.getOrdinal("SourceEntityElementId");
         int idxValueEntityId = dataReader.getOrdinal("ValueEntityId");
         int idxName = dataReader.getOrdinal("Name");
         int idxFilterValue = dataReader.getOrdinal("FilterValue");
         int idxFilterTypeId = dataReader.getOrdinal("ColumnFilterOperationTypeId");
         int idxSortTypeId = dataReader.getOrdinal("ColumnSortTypeId");
         int idxLevel = dataReader.getOrdinal("Level");
         int idxParentComponentColumnLayout = dataReader.getOrdinal("ParentComponentColumnLayoutMapping");
         int idxShowName = dataReader.getOrdinal("ShowName");
         int idxShowSeparator = dataReader.getOrdinal("ShowSeparator");
         int idxFormat = dataReader.getOrdinal("Format");
         int idxIsEditable = dataReader.getOrdinal("IsEditable");
         int idxFieldType = dataReader.getOrdinal("FieldTypeId");
         int idxComponentColumnLayoutDefinitionId = dataReader.getOrdinal("ComponentColumnLayoutDefinitionId");
         int idxGroupingLevel = dataReader.getOrdinal("GroupingLevel");
         int idxFilterOrdinal = dataReader.getOrdinal("FilterOrdinal");
         int idxAttributeValueTypeId = dataReader.getOrdinal("AttributeValueTypeId");
         int idxParentComponentColumnLayoutId = dataReader.getOrdinal("ParentComponentColumnLayoutId");
         int idxSortOrdinal = dataReader.getOrdinal("SortOrdinal");

         while (dataReader.read())
         {         
        	 // One reader can hold columns for several layout definitions; this id selects which
        	 // ColumnsData receives the row.
        	 int componentColumnLayoutDefinitionId = dataReader.getInt32(idxComponentColumnLayoutDefinitionId);
             ColumnsData columnsData;
             if (result.containsKey(componentColumnLayoutDefinitionId))
                 columnsData = result.get(componentColumnLayoutDefinitionId);
             else
             {
                 columnsData = new ColumnsData(componentColumnLayoutDefinitionId);
                 result.put(componentColumnLayoutDefinitionId, columnsData);
             }           
             // A null column type id falls back to Text.
             ColumnType columnType = ColumnType.getType(dataReader.isDBNull(idxColumnTypeId)
                                                            ? ColumnType.Text.getValue()
                                                            : dataReader.getInt32(idxColumnTypeId).intValue());          
             IColumnInfo columnInfo = this.createColumn(dataReader, idxMaxWidth, idxMinWidth, columnType, idxAttributeValueTypeId);             
             // loadColumnInfo must run before createFilerAndSortSpecification because the latter
             // keys its specifications on the field mapping set here.
             this.loadColumnInfo(dataReader, columnsData, idxCanReorder, idxCanResize, idxCanSort, idxCanFilter, idxColumnId, idxComponentColumnId, idxIsFrozen, idxIsHidden, idxIsReadOnly, idxWidth, idxHeight, idxMapping, idxSourceEntityId, idxSourceEntityElementId, idxValueEntityId, idxName,
                                 idxLevel, idxParentComponentColumnLayout, idxShowName, idxShowSeparator, idxFormat, idxIsEditable, idxFieldType, columnInfo, componentColumnLayoutDefinitionId, idxGroupingLevel, idxFilterOrdinal, idxParentComponentColumnLayoutId);                                          
             this.createFilerAndSortSpecification(dataReader, idxFilterValue, idxFilterTypeId, idxSortTypeId, columnsData, columnInfo, idxSortOrdinal);                  
             // Sorting after every row keeps this layout's sort list ordered by
             // SortSpecification's natural ordering at all times.
             this.sortSortColumnAfterOrdinal(columnsData);
         }

         return result;
     }

	/**
	 * Sorts the list returned by getSortSpecification in place; an empty list is skipped.
	 */
	private void sortSortColumnAfterOrdinal(ColumnsData result) {
		List<SortSpecification> sortSpecification = result
				.getSortSpecification();
		if (!sortSpecification.isEmpty()) {
			Collections.sort(sortSpecification);
		}

	}

	/**
	 * Returns null unless both the operation id and the filter value are non-null. For
	 * many-of-many, one-of-many and boolean attribute values, or for ChooseFromTheList columns,
	 * the value becomes a list of strings: "a||b" gives ["a","b"] and "a" gives ["a"]. A Between
	 * operation then replaces that value with a two-element array of parsed numbers.
	 */
	private FilterSpecification getFilterSpecification(
			IDataReader dataReader, int idxFilterTypeId,
			int idxFilterValue, String fieldMapping,
			Integer attributeValueType, ColumnType columnType)
			throws LibraryException, ParseException {
		FilterSpecification result = null;
		Integer filterTypeIdx = dataReader
				.getNInt32(idxFilterTypeId);
		String filterValue = dataReader
				.getNString(idxFilterValue);

		if (filterTypeIdx != null && filterValue != null) {
			Object filterValueObject = filterValue;

			// Since && binds tighter than ||, a ChooseFromTheList column produces a list whatever
			// its attribute value type.
			if (attributeValueType != null
					&& (ComponentColumnLoadRepository.AttributeValueTypeManyOfMany
							.equals(attributeValueType)
							|| ComponentColumnLoadRepository.AttributeValueTypeOneOfMany
									.equals(attributeValueType) || ComponentColumnLoadRepository.AttributeValueTypeBoolean
								.equals(attributeValueType))
					|| (columnType != null && ColumnType.ChooseFromTheList
							.equals(columnType))) {
			
				// Multiple values are stored joined with "||"
				if (filterValue.contains("||")) {
					String[] filterList = filterValue
							.split(PatternManyOfManyValueSeparator);
					filterValueObject = new ArrayList<String>(
							Arrays.<String> asList(filterList));
				} else {
					List<String> values = new ArrayList<String>();
					values.add(filterValue);
					filterValueObject = values;
				}

			}
			
			// The Integer is unboxed for this comparison, and it is known to be non-null here.
			if(filterTypeIdx == FilterOperation.Between.getValue())
			{
				// A limit of -1 keeps trailing empty parts, so "10||" yields two parts and the
				// second, an empty string, is still passed to the number parser.
				String[] split = filterValue.split(PatternManyOfManyValueSeparator,-1);
				Object[] FiltersWithBetweenOperation = new Object[2];
				FiltersWithBetweenOperation[0] = ValueFormatter.parseToNumberValue(split[0], null);
				// With no separator, for example "10", the upper bound stays null and the result
				// is [10, null]; "10||20" gives [10, 20].
				if(split.length > 1)
					FiltersWithBetweenOperation[1] = ValueFormatter.parseToNumberValue(split[1], null);	
				
				filterValueObject = FiltersWithBetweenOperation;	
			}

			ElementDescription elementDescription = new ElementDescription(
					fieldMapping);
			FilterOperation filterOperation = FilterOperation
					.getType(filterTypeIdx);
			FilterValue filterValue2 = new FilterValue(filterValueObject);

			result = new FilterSpecification(elementDescription,
					filterOperation, filterValue2);
		}

		return result;
	}

	/**
	 * Returns null when the row has no sort type; otherwise the specification carries the row's
	 * sort ordinal, which may be null.
	 */
	private SortSpecification getSortSpecification(IDataReader dataReader,
			int idxSortTypeId, String fieldMapping, int idxSortOrdinal)
			throws LibraryException {
		SortSpecification sortSpecification = null;
		Integer sortTypeId = dataReader.getNInt32(idxSortTypeId);

		if (sortTypeId != null) {
			ElementDescription elementDescription = new ElementDescription(
					fieldMapping);
			SortDirection sort = SortDirection.getType(sortTypeId);

			sortSpecification = new SortSpecification(elementDescription, sort);

			Integer sortOrdinal = dataReader.getNInt32(idxSortOrdinal);
			sortSpecification.setOrdinal(sortOrdinal);

		}

		return sortSpecification;
	}

	/**
	 * Copies one row's settings onto the column. The IsHidden code drives three flags. Filtering
	 * is allowed only for 0 or 2. Sorting is allowed for anything but 1. The column is hidden for
	 * any nonzero value except 5. For example, 2 gives hidden, filterable and sortable; 5 gives
	 * visible, sortable but not filterable; 1 gives hidden and neither.
	 */
	public void loadColumnInfo(IDataReader dataReader, ColumnsData result,
			int idxCanReorder, int idxCanResize, int idxCanSort,
			int idxCanFilter, int idxColumnId, int idxComponentColumnId,
			int idxIsFrozen, int idxIsHidden, int idxIsReadOnly, int idxWidth,
			int idxHeight, int idxMapping, int idxSourceEntityId,
			int idxSourceEntityElementId, int idxValueEntityId, int idxName,
			int idxLevel, int idxParentComponentColumnLayout,
			int idxShowName, int idxShowSeparator, int idxFormat,
			int idxIsEditable, int idxFieldType, IColumnInfo columnInfo,
			int componentColumnLayoutId, int idxGroupingLevel,
			int idxFilterOrdinal, int idxParentComponentColumnLayoutId) {
		columnInfo.setComponentColumnId(dataReader
				.getNInt32(idxComponentColumnId));
		columnInfo.setCanUserReorder(dataReader.getBoolean(idxCanReorder));
		columnInfo.setCanUserResize(dataReader.getBoolean(idxCanResize));

		Boolean canFilter = dataReader.getBoolean(idxCanFilter);
		// Read as non-nullable, and unboxed by the == and != comparisons below.
		Integer isHidden = dataReader.getInt32(idxIsHidden);

		columnInfo.setCanUserFilter(canFilter
				&& (isHidden == 0 || isHidden == 2));

		Boolean canSort = dataReader.getBoolean(idxCanSort);

		columnInfo.setCanUserSort(canSort && isHidden != 1);
		columnInfo.setColumnId(dataReader.getInt32(idxColumnId));
		columnInfo.setIsFrozen(dataReader.getBoolean(idxIsFrozen));
		columnInfo.setIsHidden(isHidden != 0
				&& !ComponentColumnLoadRepository.VisibleOnlyOnListValue
						.equals(isHidden));
		columnInfo.setIsReadOnly(dataReader.getBoolean(idxIsReadOnly));
		// Width and height are read as reals and truncated to whole numbers.
		int width = dataReader.getReal(idxWidth).intValue();
		columnInfo.setWidth(width);

		Integer height = dataReader.getReal(idxHeight).intValue();
		columnInfo.setHeight(height);

		columnInfo.setLevel(dataReader.getNInt32(idxLevel));

		String parentMapping = dataReader.getNString(idxParentComponentColumnLayout);
		Integer parentComponentColumnLayoutId = dataReader
				.getNInt32(idxParentComponentColumnLayoutId);

		// When the row gives a parent layout id but no parent mapping, the mapping is taken from
		// the first column already added to this ColumnsData whose column id matches. A parent
		// that comes later in the reader is not found, and the mapping stays null.
		if (parentMapping == null && parentComponentColumnLayoutId != null) {
			for (Iterator<IColumnInfo> iterator = result
					.getColumnColumnInfoList().iterator(); parentMapping == null
					&& iterator.hasNext();) {
				IColumnInfo parentColumnInfo = iterator.next();
				if (parentColumnInfo.getColumnId() == parentComponentColumnLayoutId) {
					parentMapping = parentColumnInfo.getFieldMapping();
				}
			}
		}

		columnInfo.setParentMapping(parentMapping);
		columnInfo.setShowName(dataReader.getNBoolean(idxShowName));
		columnInfo.setShowSeparator(dataReader.getNBoolean(idxShowSeparator));
		columnInfo.setFormat(dataReader.getNString(idxFormat));
		columnInfo.setIsEditable(dataReader.getBoolean(idxIsEditable));
		columnInfo.setGroupingLevel(dataReader.getNInt32(idxGroupingLevel));

		// A null field type id falls back to 0 before FieldType.getType resolves it.
		int fieldTypeId = 0;
		if (!dataReader.isDBNull(idxFieldType)) {
			fieldTypeId = dataReader.getInt32(idxFieldType);
		}

		FieldType fieldType = FieldType.getType(fieldTypeId);
		columnInfo.setFieldType(fieldType);

		String fieldMapping = dataReader.getNString(idxMapping);
		Integer sourceEntityId = dataReader.getNInt32(idxSourceEntityId);

		Integer sourceEntityElementId = dataReader
				.getNInt32(idxSourceEntityElementId);
		Integer valueEntityId = dataReader.getNInt32(idxValueEntityId);

		// A column is treated as dynamic only when all three entity ids are present. It is then
		// registered with DynamicColumnsManager under this layout id, and it gets a mapping
		// derived from the source entity and element if the row gives none.
		if ((sourceEntityId != null) && (sourceEntityElementId != null)
				&& (valueEntityId != null)) {
			DynamicColumnProperties dynamicColumnProperties = new DynamicColumnProperties(
					sourceEntityId.intValue(), sourceEntityElementId.intValue(),
					valueEntityId.intValue());
			columnInfo.setDynamicColumnProperties(dynamicColumnProperties);

			DynamicColumnsManager.getInstance()
					.addComponentDynamicColumnList(componentColumnLayoutId,
							dynamicColumnProperties);

			if (fieldMapping == null) {
				fieldMapping = DynamicColumnsManager.getDynamicColumnMapping(
						sourceEntityId.intValue(),
						sourceEntityElementId.intValue());
			}
		}

		columnInfo.setFieldMapping(fieldMapping);
		// A null name yields an empty header.
		columnInfo.setHeader((dataReader.isDBNull(idxName)) ? "" : dataReader
				.getString(idxName));

		Integer filterOrdinal = dataReader.getNInt32(idxFilterOrdinal);
		columnInfo.setFilterOrdinal(filterOrdinal);
		// Records the final hidden, sort and filter state as the column's original values, so it
		// must stay after those setters.
		columnInfo.setUpOriginalValues(columnInfo.isHidden(),
				columnInfo.canUserSort(), columnInfo.canUserFilter());

	}

	/**
	 * The cast comes before the null check: a parameter of another type fails the cast, while null
	 * passes the cast and raises the translated LibraryException. The user and layout ids may be
	 * bound as null. The reader is closed in finally even when createResult throws.
	 */
	@Override
	public Map<Integer, ColumnsData> load(ILoadRepositoryParameter parameter) throws Exception{

		ComponentColumnLoadRepositoryParameter repositoryParameter = (ComponentColumnLoadRepositoryParameter) parameter;

		if (repositoryParameter == null) {
			throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5","Nie podano parametrów dla repozytorium.",ContextType.Error));
		}
		
		RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance()
				.getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentColumnLoad.getValue());
		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();

		dbQuery.addSingleParameter("@containerId", DbType.Integer, Integer.valueOf(repositoryParameter.getContainerId()));
		dbQuery.addSingleParameter("@userId", DbType.Integer, repositoryParameter.getUserId());
		dbQuery.addSingleParameter("@layoutDefinitionId",
				DbType.Integer, repositoryParameter.getLayoutDefinitionId());
		dbQuery.addSingleParameter("@applicationId", DbType.Integer, Configuration.getApplicationId());
		
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = dbManager.getDbConnector();
		
		IDataReader dataReader = dbConnector.executeReader(dbQuery);

		Map<Integer, ColumnsData> result;
		try {
			result = this.createResult(dataReader);
		} finally {
			dataReader.close();
		}
		
		return result;
		
	}
     
}
