/*
 * Abstract base for a column description that carries display, layout, chart, filter and
 * data-mapping settings, read through IColumnInfo and placed in an order through IOrderItem.
 * Several getters fill their field lazily: while the field is null they search the attached
 * ColumnAttributes for the matching ColumnAttributeType id, parse its string value and keep the
 * result, so later reads skip the search. Assigning the attributes through setColumnAttributes
 * also derives the index flags and barcode settings right away, but it does not clear values
 * already cached by the lazy getters. Scaled sizes are computed once through DisplayMeasure and
 * reset by their setters. Equality and hashing use only the column id and grouping level.
 */
package zallatia.controls.columns;

import android.view.ViewGroup.LayoutParams;

import zallatia.common.AxisType;
import zallatia.common.BooleanTools;
import zallatia.common.ChartPresentationForm;
import zallatia.common.ColumnActionType;
import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.FieldType;
import zallatia.common.IColumnInfo;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ordercontrol.IOrderItem;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Subclasses choose the ColumnType through the constructor. Nothing here is synchronized, so the
 * lazy caches assume one thread touches an instance at a time.
 */
public abstract class Column implements IColumnInfo, IOrderItem
{
	/**
	 * Read from the ActionValueColumnMapping attribute on first use; there is no setter, so null
	 * means the attribute has not been found yet.
	 */
	private String _actionValueColumnMapping;
	/**
	 * Tri-state: null until hasAdditionalAction finds and parses the attribute, so a column
	 * without the attribute repeats the search on every call.
	 */
	private Boolean _additionalAction;
	private Integer _attributeValueType;
	private Integer _backgroundColor;
	private String _backgroundColorMapping;
	private boolean _backgroundColorRound;
	private int _barcodeFindType;
	private String _barcodeMapping;
	private int _bottomPadding;
	/**
	 * Parsed lazily from the BusinessElementId attribute; it has no setter here, so it can only
	 * come from the attributes.
	 */
	private Integer _businessElementId;
	private Integer _businessElementObject;
	private String _businessElementObjectMapping;
	private Integer _businessElementType;
	private String _chartColumnColorMapping;
	private Integer _chartPresentationColor;
	private ChartPresentationForm _chartPresentationForm;
	private Integer _color;
	private String _colorMapping;
	private Integer _colorPresentationsIncrementOnChart;
	private ColumnActionType _columnActionType;
	/**
	 * Source for every lazy getter and for the flags derived in setColumnAttributes; a null
	 * collection makes the lazy getters return their field as it is.
	 */
	private ColumnAttributes _columnAttributes;
	private int _columnId;
	/**
	 * When true, showInFilterAsChooseFromTheList reports false even if dynamic properties exist.
	 */
	private boolean _columnTypeOverrided;
	private String _compareIconIdMapping;
	private Integer _componentColumnId;
	private Map<String, String> _customFilterValueItems;
	private String _digitPrecisionMapping;
	private DynamicColumnProperties _dynamicColumnProperties;
	private String _emptyValueText;
	private String _fieldMapping;
	private FieldType _fieldTypeId;
	private Integer _filterOrdinal;
	private String _format;
	private String _formatMapping;
	/**
	 * Stored and returned through the ProgressValueToCalculateColorColumnMapping accessors; no
	 * other member reads it.
	 */
	private String _graphicPresentationValueInPieChartColumnMapping;
	private Integer _groupingLevel;
	private String _header;
	private Integer _headerTextColor;
	private String _headerTextColorMapping;
	private Float _headerTextSize;
	private Integer _headerTextStyle;
	/**
	 * Null means no explicit height, in which case getHeight reports WRAP_CONTENT.
	 */
	private Integer _height;
	/**
	 * Cache for getHeightScaled; setHeight resets it to null so the next read scales again.
	 */
	private Integer _heightScaled;
	private Integer _iconId;
	private String _iconMapping;
	private String _iconThumbnailMapping;
	private boolean _imageDrawableInRow;
	private boolean _isEditable;
	private boolean _isExtraItem;
	private boolean _isFrozen;
	private boolean _isHidden;
	private boolean _isHiddenIfEmpty;
	private boolean _isHideNotValueChoice;
	private boolean _isInIndex;
	private boolean _isInOverIndex;
	private boolean _isReadOnly;
	private int _leftPadding;
	private Integer _level;
	private String _mappingColumnWithColorChartIncrement;
	private String _mappingColumnWithThresholdInChart;
	private String _mappingOfIncrementColumnsInChart;
	private Integer _maxLines;
	/**
	 * Null is reported as -1 by getMaxWidth.
	 */
	private Integer _maxWidth;
	private Integer _minWidth;
	/**
	 * Cache for getMinWidthScaled; stays null while _minWidth is null.
	 */
	private Integer _minWidthScaled;
	private Integer _ordinal;
	/**
	 * Snapshot written by setUpOriginalValues and copied back by restoreOriginalValues, together
	 * with the two original sort and filter flags.
	 */
	private boolean _originalIsHidden;
	private String _parentMapping;
	private String _prefix;
	private int _rightPadding;
	private String _separatorText;
	private Boolean _showName;
	private Boolean _showSeparator;
	private String _suffix;
	private Float _textSize;
	private Integer _textStyle;
	private String _textStyleColumnMapping;
	private boolean _textSuperscript;
	private int _topPadding;
	private Integer _visualizationType;
	/**
	 * Filled from the Weight attribute; _weightFound records that the search has run, so a missing
	 * weight stays null without another search.
	 */
	private Float _weight;
	private boolean _weightFound;
	private int _width;
	/**
	 * Cache for getWidthScaled, reset by setWidth.
	 */
	private Integer _widthScaled;
	private boolean _wrapContentHeight;
	
	/**
	 * Random identity given once per instance and returned by getObjectId; it plays no part in
	 * equals or hashCode.
	 */
	private final UUID _guid;
	private AxisType _axis;
	private boolean _canUserFilter;
	private boolean _canUserReorder;
	private boolean _canUserResize;
	private boolean _canUserSort;
	private ColumnType _columnType;
	private boolean _enabled;
	private boolean _filterOnlyMasterRows;
	/**
	 * A Boolean, so a caller can still set null through setBoolFilterHideLackOfData; the
	 * constructor starts it at false.
	 */
	private Boolean _hideLackOfData;
	/**
	 * Both original flags start true so that restoreOriginalValues before setUpOriginalValues
	 * leaves sorting and filtering enabled.
	 */
	private boolean _originalCanUSerFilter;
	private boolean _originalCanUserSort;
	
	/**
	 * Every user interaction flag and _enabled start true and the axis starts at None; all other
	 * fields keep Java defaults (null, 0 or false) until set.
	 */
	public Column(ColumnType _columnType)
	{
		this._guid = UUID.randomUUID();
		this._axis = AxisType.None;
		this._canUserFilter = true;
		this._canUserReorder = true;
		this._canUserResize = true;
		this._canUserSort = true;
		this._enabled = true;
		this._filterOnlyMasterRows = true;
		this._hideLackOfData = false;
		this._originalCanUSerFilter = true;
		this._originalCanUserSort = true;
		this._columnType = _columnType;
	}
	
	@Override
	public boolean canUserFilter()
	{
		return _canUserFilter;
	}

	@Override
	public boolean canUserReorder()
	{
		return _canUserReorder;
	}

	@Override
	public boolean canUserResize()
	{
		return _canUserResize;
	}

	@Override
	public boolean canUserSort()
	{
		return _canUserSort;
	}
	
	/**
	 * Two columns are equal only when they have the same runtime class, the same column id and the
	 * same grouping level, with two null levels counted as equal. For example, ids 5 and 5 with
	 * levels null and 2 are not equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		
		if (o != null)
		{
			if (o == this)
			{
				result = true;
			}
			else if (this.getClass() == o.getClass())
			{
				Column ti = (Column)o;
				int columnId = ti.getColumnId();
				Integer groupingLevel = ti.getGroupingLevel();
				
				// Grouping levels are compared by value with equals, so two separate Integer
				// objects holding 2 match.
				if (columnId == this._columnId &&
					((groupingLevel == null && this._groupingLevel == null) ||
					(groupingLevel != null && this._groupingLevel != null && groupingLevel.equals(this._groupingLevel))))
				{
					result = true;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public String getActionValueColumnMapping()
	{
		// Only searches while the cache is null; once a value is found it is kept even if
		// setColumnAttributes later supplies different attributes.
		if (_actionValueColumnMapping == null)
		{
			if (this._columnAttributes != null)
			{
				ColumnAttribute columnAttribute = getAttribute(ColumnAttributeType.ActionValueColumnMapping);
				
				if (columnAttribute != null)
				{
					this._actionValueColumnMapping = columnAttribute.getValue();
				}
			}
		}
		
		return _actionValueColumnMapping;
	}
	
	@Override
	public Integer getAttributeValueType()
	{
		return _attributeValueType;
	}
	
	@Override
	public void setAttributeValueType(Integer value)
	{
		_attributeValueType = value;
	}
	
	@Override
	public AxisType getAxis()
	{
		return _axis;
	}
	
	@Override
	public void setAxis(AxisType value)
	{
		_axis = value;
	}
	
	@Override
	public Integer getBackgroundColor()
	{
		return _backgroundColor;
	}
	
	/**
	 * The int is boxed into the Integer field, so after this call getBackgroundColor never returns
	 * null.
	 */
	@Override
	public void setBackgroundColor(int value)
	{
		_backgroundColor = value;
	}
	
	@Override
	public String getBackgroundColorMapping()
	{
		return _backgroundColorMapping;
	}

	@Override
	public void setBackgroundColorMapping(String value)
	{
		_backgroundColorMapping = value;
	}
	
	@Override
	public boolean getBackgroundColorRound()
	{
		return _backgroundColorRound;
	}

	@Override
	public void setBackgroundColorRound(boolean value)
	{
		_backgroundColorRound = value;
	}
	
	@Override
	public int getBarcodeFindType()
	{
		return _barcodeFindType;
	}

	@Override
	public void setBarcodeFindType(int value)
	{
		this._barcodeFindType = value;
	}
	
	@Override
	public String getBarcodeMapping()
	{
		return _barcodeMapping;
	}

	@Override
	public void setBarcodeMapping(String value)
	{
		this._barcodeMapping = value;
	}
	
	@Override
	public Boolean getBoolFilterHideLackOfData()
	{
		return _hideLackOfData;
	}

	@Override
	public void setBoolFilterHideLackOfData(Boolean value)
	{
		this._hideLackOfData = value;
	}
	
	@Override
	public int getBottomPadding()
	{
		return _bottomPadding;
	}

	@Override
	public void setBottomPadding(int value)
	{
		this._bottomPadding = value;
	}
	
	@Override
	public Integer getBusinessElementId()
	{
		// Integer.valueOf throws NumberFormatException on a non-numeric attribute value; in that
		// case nothing is cached and the next call tries again.
		if (_businessElementId == null)
		{
			if (this._columnAttributes != null)
			{
				ColumnAttribute ca = getAttribute(ColumnAttributeType.BusinessElementId);
				
				if (ca != null)
				{
					String value = ca.getValue();
					
					if (value != null)
					{
						// An attribute with a null value leaves the field null, so it is searched
						// again on the next call.
						this._businessElementId = Integer.valueOf(value);
					}
				}
			}
		}
		
		return _businessElementId;
	}
	
	@Override
	public Integer getBusinessElementObject()
	{
		if (_businessElementObject == null)
		{
			if (this._columnAttributes != null)
			{
				ColumnAttribute ca = getAttribute(ColumnAttributeType.BusinessElementObject);
				
				if (ca != null)
				{
					String value = ca.getValue();
					
					if (value != null)
					{
						this._businessElementObject = Integer.valueOf(value);
					}
				}
			}
		}
		
		return _businessElementObject;
	}
	
	/**
	 * A non-null value set here hides any BusinessElementObject attribute; setting null makes the
	 * next read fall back to the attributes again.
	 */
	@Override
	public void setBusinessElementObject(Integer value)
	{
		this._businessElementObject = value;
	}
	
	@Override
	public String getBusinessElementObjectMapping()
	{
		if (_businessElementObjectMapping == null)
		{
			if (this._columnAttributes != null)
			{
				ColumnAttribute ca = getAttribute(ColumnAttributeType.BusinessElementObjectMapping);
				
				if (ca != null)
				{
					this._businessElementObjectMapping = ca.getValue();					
				}
			}
		}
		
		return _businessElementObjectMapping;
	}
	
	@Override
	public void setBusinessElementObjectMapping(String value)
	{
		this._businessElementObjectMapping = value;
	}
	
	@Override
	public Integer getBusinessElementType()
	{
		if (_businessElementType == null)
		{
			if (this._columnAttributes != null)
			{
				ColumnAttribute ca = getAttribute(ColumnAttributeType.BusinessElementType);
				
				if (ca != null)
				{
					// Parsed the same way as the id, with the same NumberFormatException on
					// non-numeric text.
					String value = ca.getValue();
					
					if (value != null)
					{
						this._businessElementType = Integer.valueOf(value);
					}
				}
			}
		}
		
		return _businessElementType;
	}
		
	@Override
	public String getChartColumnColorMapping()
	{
		return _chartColumnColorMapping;
	}
	
	@Override
	public void setChartColumnColorMapping(String value)
	{
		this._chartColumnColorMapping = value;
	}
	
	@Override
	public Integer getChartPresentationColor()
	{
		return _chartPresentationColor;
	}
	
	@Override
	public void setChartPresentationColor(Integer value)
	{
		this._chartPresentationColor = value;
	}
	
	@Override
	public ChartPresentationForm getChartPresentationForm()
	{
		return this._chartPresentationForm;
	}
	
	@Override
	public void setChartPresentationForm(ChartPresentationForm value)
	{
		this._chartPresentationForm = value;
	}
	
	@Override
	public Integer getColor()
	{
		return _color;
	}
	
	@Override
	public void setColor(int value)
	{
		this._color = value;
	}
	
	@Override
	public String getColorMapping()
	{
		return _colorMapping;
	}
	
	@Override
	public void setColorMapping(String value)
	{
		this._colorMapping = value;
	}
	
	@Override
	public Integer getColorPresentationsIncrementOnChart()
	{
		return _colorPresentationsIncrementOnChart;
	}
	
	@Override
	public void setColorPresentationsIncrementOnChart(Integer value)
	{
		this._colorPresentationsIncrementOnChart = value;
	}
	
	@Override
	public ColumnActionType getColumnActionType()
	{
		// The attribute holds a numeric type id as text; for example "3" becomes Integer 3 before
		// ColumnActionType.getType maps it.
		if (this._columnActionType == null)
		{
			if (this._columnAttributes != null)
			{
				ColumnAttribute ca = getAttribute(ColumnAttributeType.ColumnAction);
				
				if (ca != null)
				{
					String value = ca.getValue();
				
					if (value != null)
					{
						Integer typeId = Integer.valueOf(value);
						// If getType returns null for the id, the field stays null and the lookup
						// runs again on the next call.
						this._columnActionType = ColumnActionType.getType(typeId);
					}
				}
			}
		}
		
		return _columnActionType;
	}
	
	@Override
	public ColumnAttributes getColumnAttributes()
	{
		return _columnAttributes;
	}
	
	@Override
	public void setColumnAttributes(ColumnAttributes value)
	{
		// The collection is stored first because both helpers iterate _columnAttributes; they also
		// iterate it without a null check, so this setter needs a non-null collection.
		this._columnAttributes = value;
		this.setIsInIndex();
		this.setBarcodeAttributes();
	}
	
	@Override
	public int getColumnId()
	{
		return _columnId;
	}
	
	@Override
	public void setColumnId(int value)
	{
		this._columnId = value;
	}
	
	@Override
	public ColumnType getColumnType()
	{
		return _columnType;
	}
	
	@Override
	public void setColumnType(ColumnType value)
	{
		this._columnType = value;
	}
	
	@Override
	public String getCompareIconIdMapping()
	{
		return _compareIconIdMapping;
	}
	
	@Override
	public void setCompareIconIdMapping(String value)
	{
		this._compareIconIdMapping = value;
	}
	
	@Override
	public Integer getComponentColumnId()
	{
		return _componentColumnId;
	}

	@Override
	public void setComponentColumnId(Integer value)
	{
		this._componentColumnId = value;
	}
	
	@Override
	public Map<String, String> getCustomFilterValueItems()
	{
		// Built once from the CustomFilterValueItems attribute; a map supplied through the setter
		// takes precedence because the search only runs while the field is null.
		if (_customFilterValueItems == null)
		{
			if (this._columnAttributes != null)
			{
				ColumnAttribute ca = getAttribute(ColumnAttributeType.CustomFilterValueItems);
				
				if (ca != null)
				{
					this._customFilterValueItems = parseCustomFilterValueItems(ca.getValue());
				}
			}
		}
		
		return _customFilterValueItems;
	}
	
	@Override
	public void setCustomFilterValueItems(Map<String, String> value)
	{
		this._customFilterValueItems = value;
	}
	
	@Override
	public String getDigitPrecisionMapping()
	{
		return _digitPrecisionMapping;
	}
	
	@Override
	public void setDigitPrecisionMapping(String value)
	{
		this._digitPrecisionMapping = value;
	}
	
	@Override
	public DynamicColumnProperties getDynamicColumnProperties()
	{
		return _dynamicColumnProperties;
	}
	
	@Override
	public void setDynamicColumnProperties(DynamicColumnProperties value)
	{
		this._dynamicColumnProperties = value;
	}
	
	@Override
	public String getEmptyValueText()
	{
		return _emptyValueText;
	}
	
	@Override
	public void setEmptyValueText(String value)
	{
		this._emptyValueText = value;
	}
	
	@Override
	public String getFieldMapping()
	{
		return _fieldMapping;
	}
	
	@Override
	public void setFieldMapping(String value)
	{
		this._fieldMapping = value;
	}
	
	@Override
	public FieldType getFieldType()
	{
		return _fieldTypeId;
	}
	
	@Override
	public void setFieldType(FieldType value)
	{
		this._fieldTypeId = value;
	}
	
	@Override
	public Integer getFilterOrdinal()
	{
		return _filterOrdinal;
	}
	
	@Override
	public void setFilterOrdinal(Integer value)
	{
		this._filterOrdinal = value;
	}
	
	@Override
	public String getFormat()
	{
		return _format;
	}
	
	@Override
	public void setFormat(String value)
	{
		// An empty string is stored as null, so getFormat reports either a non-empty format or
		// null and never "".
		if (value != null && value.isEmpty())
		{
			this._format = null;
		}
		else
		{
			this._format = value;
		}
	}
	
	@Override
	public String getFormatMapping()
	{
		return _formatMapping;
	}
	
	@Override
	public void setFormatMapping(String value)
	{
		this._formatMapping = value;
	}
	
	@Override
	public Integer getGroupingLevel()
	{
		return _groupingLevel;
	}
	
	@Override
	public void setGroupingLevel(Integer value)
	{
		this._groupingLevel = value;
	}

	@Override
	public String getHeader()
	{
		return _header;
	}
	
	@Override
	public void setHeader(String value)
	{
		this._header = value;
	}
	
	@Override
	public Integer getHeaderTextColor()
	{
		return _headerTextColor;
	}
	
	@Override
	public void setHeaderTextColor(Integer value)
	{
		this._headerTextColor = value;
	}
	
	@Override
	public String getHeaderTextColorMapping()
	{
		return _headerTextColorMapping;
	}
	
	@Override
	public void setHeaderTextColorMapping(String value)
	{
		this._headerTextColorMapping = value;
	}
	
	@Override
	public Float getHeaderTextSize()
	{
		return _headerTextSize;
	}
	
	@Override
	public void setHeaderTextSize(Float value)
	{
		this._headerTextSize = value;
	}
	
	@Override
	public Integer getHeaderTextStyle()
	{
		return _headerTextStyle;
	}

	@Override
	public void setHeaderTextStyle(Integer value)
	{
		this._headerTextStyle = value;
	}
	
	@Override
	public int getHeight()
	{
		// Falls back to the Android WRAP_CONTENT constant when no height was set; that value is
		// then passed to scaling by getHeightScaled.
		int result = LayoutParams.WRAP_CONTENT;
		
		if (this._height != null)
		{
			result = this._height.intValue();
		}
		
		return result;
	}
	
	@Override
	public void setHeight(Integer value)
	{
		this._height = value;
		// Clearing the cache here is what keeps getHeightScaled in step with a new height.
		this._heightScaled = null;
	}
	
	@Override
	public int getHeightScaled()
	{
		if (this._heightScaled == null)
		{
			// Scaled once and cached; display changes after this call are not seen until setHeight
			// clears the cache.
			this._heightScaled = DisplayMeasure.getInstance().scalePixelLength(this.getHeight());
		}
		
		return _heightScaled;
	}
	
	@Override
	public Integer getIconId()
	{
		return _iconId;
	}
	
	@Override
	public void setIconId(Integer value)
	{
		this._iconId = value;
	}
	
	@Override
	public String getIconMapping()
	{
		return _iconMapping;
	}
	
	@Override
	public void setIconMapping(String value)
	{
		this._iconMapping = value;
	}
	
	@Override
	public String getIconThumbnailMapping()
	{
		return _iconThumbnailMapping;
	}
	
	@Override
	public void setIconThumbnailMapping(String value)
	{
		this._iconThumbnailMapping = value;
	}
	
	@Override
	public Integer getId()
	{
		// Reports the column id as the IOrderItem id, boxed into an Integer.
		return Integer.valueOf(_columnId);
	}
	
	@Override
	public boolean getImageDrawableInRow()
	{
		return _imageDrawableInRow;
	}
	
	@Override
	public void setImageDrawableInRow(boolean value)
	{
		this._imageDrawableInRow = value;
	}
	
	@Override
	public int getLeftPadding()
	{
		return _leftPadding;
	}
	
	@Override
	public void setLeftPadding(int value)
	{
		this._leftPadding = value;
	}
	
	@Override
	public Integer getLevel()
	{
		return _level;
	}
	
	@Override
	public void setLevel(Integer value)
	{
		this._level = value;
	}
	
	@Override
	public String getMappingColumnWithColorChartIncrement()
	{
		return _mappingColumnWithColorChartIncrement;
	}
	
	@Override
	public void setMappingColumnWithColorChartIncrement(String value)
	{
		this._mappingColumnWithColorChartIncrement = value;
	}
	
	@Override
	public String getMappingColumnWithThresholdInChart()
	{
		return _mappingColumnWithThresholdInChart;
	}
	
	@Override
	public void setMappingColumnWithThresholdInChart(String value)
	{
		this._mappingColumnWithThresholdInChart = value;
	}
	
	@Override
	public String getMappingOfIncrementColumnsInChart()
	{
		return _mappingOfIncrementColumnsInChart;
	}
	
	@Override
	public void setMappingOfIncrementColumnsInChart(String value)
	{
		this._mappingOfIncrementColumnsInChart = value;
	}
	
	@Override
	public Integer getMaxLines()
	{
		return _maxLines;
	}
	
	@Override
	public void setMaxLines(Integer value)
	{
		this._maxLines = value;
	}
	
	@Override
	public Integer getMaxWidth()
	{
		// -1 stands for no maximum, so this getter never returns null despite its Integer type.
		int result = -1;
		
		if (this._maxWidth != null)
		{
			result = this._maxWidth.intValue();
		}
		
		return result;
	}
	
	@Override
	public void setMaxWidth(Integer value)
	{
		this._maxWidth = value;
	}
	
	@Override
	public Integer getMinWidth()
	{
		return _minWidth;
	}
	
	@Override
	public void setMinWidth(Integer value)
	{
		this._minWidth = value;
		this._minWidthScaled = null;
	}
	
	@Override
	public Integer getMinWidthScaled()
	{
		// Both conditions are needed: without the _minWidth check a null min width would reach
		// scalePixelLength.
		if (this._minWidthScaled == null && this._minWidth != null)
		{
			this._minWidthScaled = DisplayMeasure.getInstance().scalePixelLength(getMinWidth());
		}
		
		return _minWidthScaled;
	}
	
	@Override
	public String getName()
	{
		// The header doubles as the display name for ordering.
		return _header;
	}
	
	@Override
	public UUID getObjectId()
	{
		return this._guid;
	}
	
	@Override
	public Integer getOrdinal()
	{
		return _ordinal;
	}
	
	@Override
	public void setOrdinal(Integer line) throws Exception 
	{
		this._ordinal = line;
	}
	
	@Override
	public String getParentMapping()
	{
		return _parentMapping;
	}
	
	@Override
	public void setParentMapping(String value)
	{
		this._parentMapping = value;
	}

	@Override
	public String getPrefix()
	{
		return _prefix;
	}
	
	@Override
	public void setPrefix(String value)
	{
		this._prefix = value;
	}
	
	@Override
	public String getProgressValueToCalculateColorColumnMapping()
	{
		// The value is kept in the field named for pie-chart presentation, shared by this getter
		// and its setter.
		return _graphicPresentationValueInPieChartColumnMapping;
	}
	
	@Override
	public void setProgressValueToCalculateColorColumnMapping(String value)
	{
		this._graphicPresentationValueInPieChartColumnMapping = value;
	}
	
	@Override
	public int getRightPadding()
	{
		return _rightPadding;
	}
	
	@Override
	public void setRightPadding(int value)
	{
		this._rightPadding = value;
	}
	
	@Override
	public String getSeparatorText()
	{
		if (_separatorText == null)
		{
			if (this._columnAttributes != null)
			{
				// Same first-match search as getAttribute, written out inline for the
				// SeparatorText attribute.
				ColumnAttribute ca = null;
				
				Iterator<ColumnAttribute> iterAttr = this._columnAttributes.iterator();
				while (iterAttr.hasNext() && ca == null)
				{
					ColumnAttribute ci = iterAttr.next();
					if (ci.getAttribute() == ColumnAttributeType.SeparatorText.getValue())
					{
						ca = ci;
					}
				}
				
				if (ca != null)
				{
					// A value set through setSeparatorText takes precedence because the search
					// only runs while the field is null.
					this._separatorText = ca.getValue();					
				}
			}
		}
		
		return _separatorText;
	}
	
	public void setSeparatorText(String value)
	{
		this._separatorText = value;
	}
	
	@Override
	public String getSuffix()
	{
		return _suffix;
	}
	
	@Override
	public void setSuffix(String value)
	{
		this._suffix = value;
	}
	
	@Override
	public Float getTextSize()
	{
		return _textSize;
	}
	
	@Override
	public void setTextSize(Float value)
	{
		this._textSize = value;
	}
	
	@Override
	public Integer getTextStyle()
	{
		return this._textStyle;
	}
	
	@Override
	public void setTextStyle(Integer value)
	{
		this._textStyle = value;
	}
	
	@Override
	public String getTextStyleColumnMapping()
	{
		return _textStyleColumnMapping;
	}
	
	@Override
	public void setTextStyleColumnMapping(String value)
	{
		this._textStyleColumnMapping = value;
	}
	
	@Override
	public int getTopPadding()
	{
		return _topPadding;
	}
	
	@Override
	public void setTopPadding(int value)
	{
		this._topPadding = value;
	}
	
	@Override
	public String getValue()
	{
		// The base column has no value of its own and always returns null.
		return null;
	}
	
	@Override
	public Integer getVisualizationType()
	{
		return _visualizationType;
	}
	
	@Override
	public void setVisualizationType(Integer value)
	{
		this._visualizationType = value;
	}
	
	@Override
	public Float getWeight()
	{
		// Unlike the other lazy getters, this one uses a separate flag, so a missing Weight
		// attribute is searched only once.
		if (this._weightFound == false)
		{
			if (this._columnAttributes != null)
			{
				// Looks the attribute up through ColumnAttributes.getAttribute by id instead of
				// the private helper.
				ColumnAttribute ci = this._columnAttributes.getAttribute(ColumnAttributeType.Weight.getValue());
				
				if (ci != null)
				{
					String value = ci.getValue();
					// A null or non-numeric value makes Float.valueOf throw before the flag is
					// set, so the search repeats on the next call.
					this._weight = Float.valueOf(value);
				}
			}
			
			this._weightFound = true;
		}
		
		return _weight;
	}
	
	@Override
	public int getWidth()
	{
		return _width;
	}
	
	@Override
	public void setWidth(int value)
	{
		this._width = value;
		this._widthScaled = null;
	}
	
	@Override
	public int getWidthScaled()
	{
		if (_widthScaled == null)
		{
			// Scales the raw width once; setWidth clears the cache so a new width is scaled again.
			DisplayMeasure display = DisplayMeasure.getInstance();
			_widthScaled = display.scalePixelLength(this.getWidth());
		}
		
		return _widthScaled;
	}
	
	@Override
	public boolean hasAdditionalAction()
	{
		// The attribute text is turned into a Boolean by BooleanTools and cached; without the
		// attribute the method returns false but leaves the field null.
		if (this._additionalAction == null)
		{
			if (this._columnAttributes != null)
			{
				ColumnAttribute ci = getAttribute(ColumnAttributeType.AdditionalAction);

				if (ci != null)
				{
					String value = ci.getValue();
					
					if (value != null)
					{
						this._additionalAction = BooleanTools.getBooleanValue(value);
					}
				}
			}
		}
		
		// Unboxes the cached value, treating null (no attribute or no value) as false.
		return this._additionalAction != null ? this._additionalAction.booleanValue() : false; 
	}
	
	@Override
	public boolean hasDynamicProperties()
	{
		// Only the presence of DynamicColumnProperties matters; its contents are not checked.
		return this._dynamicColumnProperties != null ? true : false;
	}
	
	@Override
	public int hashCode()
	{
		// Consistent with equals, because equal columns always share a column id; columns that
		// differ only in grouping level share a hash bucket.
		return this._columnId;
	}
	
	@Override
	public boolean isColumnTypeOverrided()
	{
		return _columnTypeOverrided;
	}
	
	@Override
	public void setColumnTypeOverrided(boolean value)
	{
		this._columnTypeOverrided = value;
	}
	
	@Override
	public boolean isDefaultGrouping()
	{
		// Not cached: every call walks the attributes and parses the GroupDefaultSort value again.
		boolean result = false;
		
		if (this._columnAttributes != null)
		{
			ColumnAttribute ca = null;
			Iterator<ColumnAttribute> iterAttr = this._columnAttributes.iterator();
			while (iterAttr.hasNext() && ca == null)
			{
				ColumnAttribute ci = iterAttr.next();
				if (ci.getAttribute() == ColumnAttributeType.GroupDefaultSort.getValue())
				{
					ca = ci;
				}
			}
			
			if (ca != null)
			{
				// BooleanTools decides how the attribute text maps to true; with no such attribute
				// the result stays false.
				String value = ca.getValue();
				result = BooleanTools.getBooleanValue(value);
			}
		}
		
		return result;
	}

	@Override
	public boolean isDeleted()
	{
		return false;
	}
	
	@Override
	public boolean isEditable()
	{
		return this._isEditable;
	}
	
	@Override
	public boolean isEnabled()
	{
		return this._enabled;
	}
	
	@Override
	public void setEnabled(boolean value)
	{
		this._enabled = value;
	}
	
	@Override
	public boolean isExtraItem()
	{
		return this._isExtraItem;
	}
	
	@Override
	public boolean isFilterOnlyMasterRows()
	{
		return this._filterOnlyMasterRows;
	}
	
	@Override
	public void setFilterOnlyMasterRows(boolean value)
	{
		this._filterOnlyMasterRows = value;
	}
	
	@Override
	public boolean isFrozen()
	{
		return _isFrozen;
	}
	
	@Override
	public boolean isHidden()
	{
		return _isHidden;
	}
	
	@Override
	public boolean isHiddenIfEmpty()
	{
		return _isHiddenIfEmpty;
	}
	
	@Override
	public void setHiddenIfEmpty(boolean value)
	{
		this._isHiddenIfEmpty = value;
	}

	@Override
	public boolean isHideNotValueChoice()
	{
		return this._isHideNotValueChoice;
	}
	
	@Override
	public boolean isInIndex()
	{
		return _isInIndex;
	}
	
	@Override
	public boolean isInOverIndex()
	{
		return _isInOverIndex;
	}
	
	@Override
	public boolean isMainColumn()
	{
		// Same uncached scan as isDefaultGrouping, here for the MainLayoutColumn attribute.
		boolean result = false;
		
		if (this._columnAttributes != null)
		{
			ColumnAttribute ca = null;
			
			Iterator<ColumnAttribute> iterAttr = this._columnAttributes.iterator();
			while (iterAttr.hasNext() && ca == null)
			{
				ColumnAttribute ci = iterAttr.next();
				if (ci.getAttribute() == ColumnAttributeType.MainLayoutColumn.getValue())
				{
					ca = ci;
				}
			}
			
			if (ca != null)
			{
				String value = ca.getValue();
				result = BooleanTools.getBooleanValue(value);
			}
		}
		
		return result;
	}
	
	@Override
	public boolean isOriginalCanUSerFilter()
	{
		return this._originalCanUSerFilter;
	}
		
	@Override
	public boolean isPrimary()
	{
		return false;
	}
	
	@Override
	public boolean isReadOnly()
	{
		return _isReadOnly;
	}
	
	@Override
	public boolean isTextSuperscript()
	{
		return _textSuperscript;
	}
	
	@Override
	public void setTextSuperscript(boolean value)
	{
		this._textSuperscript = value;
	}
	
	@Override
	public boolean isWrapContentHeight()
	{
		return this._wrapContentHeight;
	}
	
	@Override
	public void restoreOriginalValues()
	{
		// Restores only hidden, sort and filter; reorder and resize flags keep their current
		// values.
		this._isHidden = this._originalIsHidden;
		this._canUserSort = this._originalCanUserSort;
		this._canUserFilter = this._originalCanUSerFilter;
	}

	@Override
	public void setCanUserFilter(boolean value)
	{
		this._canUserFilter = value;
	}
	
	@Override
	public void setCanUserReorder(boolean value)
	{
		this._canUserReorder = value;
	}
	
	@Override
	public void setCanUserResize(boolean value)
	{
		this._canUserResize = value;
	}
	
	@Override
	public void setCanUserSort(boolean value)
	{
		this._canUserSort = value;
	}
	
	@Override
	public void setIsEditable(boolean value)
	{
		this._isEditable = value;
	}
	
	public void setIsExtraItem(boolean value)
	{
		this._isExtraItem = value;
	}
	
	@Override
	public void setIsFrozen(boolean value)
	{
		this._isFrozen = value;
	}
	
	@Override
	public void setIsHidden(boolean value)
	{
		this._isHidden = value;
	}
	
	public void setIsHideNotValueChoice(boolean value)
	{
		this._isHideNotValueChoice = value;
	}

	@Override
	public void setIsReadOnly(boolean value)
	{
		this._isReadOnly = value;
	}
	
	@Override
	public void setIsWrapContentHeight(boolean value)
	{
		this._wrapContentHeight = value;
	}
	
	@Override
	public void setShowName(Boolean value)
	{
		this._showName = value;
	}
	
	@Override
	public void setShowSeparator(Boolean value)
	{
		this._showSeparator = value;
	}
	
	@Override
	public void setUpOriginalValues(boolean isHidden, boolean canUserSort, boolean canUserFilter)
	{
		// Records the baseline that restoreOriginalValues returns to; it does not change the
		// current flags.
		this._originalIsHidden = isHidden;
		this._originalCanUserSort = canUserSort;
		this._originalCanUSerFilter = canUserFilter;
	}
		
	@Override
	public boolean showInFilterAsChooseFromTheList()
	{
		// True only when dynamic properties exist and the column type has not been overridden. For
		// example, with properties set and _columnTypeOverrided true, the result is false.
		return this._dynamicColumnProperties != null && this._columnTypeOverrided == false ? true : false;
	}
	
	@Override
	public boolean showName()
	{
		// A null _showName, meaning never set, reads as false.
		boolean result = false;
		
		if (this._showName != null)
		{
			result = this._showName;
		}
		
		return result;
	}
	
	@Override
	public boolean showSeparator()
	{
		// Same null-means-false rule as showName.
		boolean result = false;
		
		if (this._showSeparator != null)
		{
			result = this._showSeparator;
		}
		
		return result;
	}
	
	@Override
	public String toString()
	{
		// Prefixes the Object identity string, then one line per key setting; fieldType is read
		// through its getter, which returns the same field.
		String result = "Column: ";
		result += super.toString() + "\n";
		
		result += "columnId = " + this._columnId + "\n";
		result += "fieldMapping  = " + this._fieldMapping + "\n";
		result += "parentMapping = " + this._parentMapping + "\n";
		result += "header        = " + this._header + "\n";
		result += "canUserFilter = " + this._canUserFilter + "\n";
		result += "canUserSort   = " + this._canUserSort + "\n";
		result += "fieldType     = " + this.getFieldType() + "\n";
		result += "format        = " + this._format + "\n";
		
		return result;
	}

	/**
	 * Returns the first attribute whose id matches, or null. Callers must check _columnAttributes
	 * for null first, since this iterates it directly.
	 */
	private ColumnAttribute getAttribute(ColumnAttributeType columnAttribute)
	{
		ColumnAttribute result = null;
		
		if (columnAttribute != null)
		{
			int columnAttributeId = columnAttribute.getValue();
			
			Iterator<ColumnAttribute> iterator = this._columnAttributes.iterator();
			// The result test in the loop condition stops the scan at the first match, so a later
			// duplicate attribute is ignored.
			while (result == null && iterator.hasNext())
			{
				ColumnAttribute current = iterator.next();
				
				if (current.getAttribute() == columnAttributeId)
				{
					result = current;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Parses "key,value" pairs separated by semicolons into a map sorted by key. For example
	 * "2,B;1,A" gives {1=A, 2=B}; a pair like "x" or "a,b,c" is skipped because it does not split
	 * into exactly two parts.
	 */
	private Map<String, String> parseCustomFilterValueItems(String value)
	{
		Map<String, String> result = new TreeMap<String, String>();
		String[] items = value.split(";");
		
		for (String item : items)
		{
			String[] itemData = item.split(",");
			
			if (itemData.length == 2)
			{
				String key = itemData[0];
				String v = itemData[1];
				// A repeated key keeps the last value, since put replaces the earlier entry.
				result.put(key, v);
			}
		}
		
		return result;
	}
	
	private void setBarcodeAttributes()
	{
		// Walks every attribute with no early exit, so when a type appears twice the last one
		// wins.
		Iterator<ColumnAttribute> iterAttr = this._columnAttributes.iterator();
		while (iterAttr.hasNext())
		{
			ColumnAttribute ca = iterAttr.next();
			
			if (ca.getAttribute() == ColumnAttributeType.BarcodeFindType.getValue())
			{
				String value = ca.getValue();
				// A non-numeric BarcodeFindType value throws NumberFormatException and stops
				// setColumnAttributes after the attributes have been stored.
				Integer val = Integer.valueOf(value);
				this.setBarcodeFindType(val);
			}
			else if (ca.getAttribute() == ColumnAttributeType.ColumnMappingInQRCodePattern.getValue())
			{
				String mappingColumn = ca.getValue();
				this.setBarcodeMapping(mappingColumn);
			}
		}
	}
	
	private void setIsInIndex()
	{
		// Flags are only written when the matching attribute is present, so a new collection
		// without them keeps the earlier values.
		Iterator<ColumnAttribute> iterAttr = this._columnAttributes.iterator();
		while (iterAttr.hasNext())
		{
			ColumnAttribute ca = iterAttr.next();
			
			if (ca.getAttribute() == ColumnAttributeType.ColumnIsInIndex.getValue())
			{
				String value = ca.getValue();
				
				Integer val = Integer.valueOf(value);
				// Only the number 1 means true; for example "0" or "2" gives false, and
				// non-numeric text throws NumberFormatException.
				Boolean bool = val.intValue() == 1;
				this._isInIndex = bool;
			}
			
			// Checked independently of the previous test, so one attribute can only match one of
			// the two ids but the loop handles both in a single pass.
			if (ca.getAttribute() == ColumnAttributeType.ColumnIsInOverIndex.getValue())
			{
				String value = ca.getValue();
				
				Integer val = Integer.valueOf(value);
				Boolean bool = val.intValue() == 1;
				this._isInOverIndex = bool;
			}
		}
	}
}
