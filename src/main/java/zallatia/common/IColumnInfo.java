/*
 * Describes one column of a tabular or chart presentation: its header, size, padding, text style,
 * colors, icons, filtering, sorting, grouping and chart options. Many settings come as a fixed
 * value plus a String mapping, such as color and colorMapping, iconId and iconMapping, or format
 * and formatMapping. Which of the pair applies when both are set is not fixed here. Every member
 * of IDataGridColumnInfo is repeated here with the same signature, but neither interface extends
 * the other, so one class can satisfy both with the same methods.
 */
package zallatia.common;

import java.util.Map;

/**
 * Extends IObjectIdentity, so every column carries a UUID alongside the int id from getColumnId.
 */
public interface IColumnInfo extends IObjectIdentity {

	Integer getAttributeValueType();

	String getBarcodeMapping();

	int getBarcodeFindType();

	String getBackgroundColorMapping();

	/**
	 * Boxed return that may be null, so unbox only after a check, even though setColor takes a
	 * primitive int and cannot store null through this interface.
	 */
	Integer getColor();

	Integer getBackgroundColor();

	boolean getImageDrawableInRow();

	void setImageDrawableInRow(boolean imageDrawableInRow);

	/**
	 * Read-only through this interface, like hasAdditionalAction, getBusinessElementType,
	 * getBusinessElementId, isExtraItem, isDefaultGrouping, isInIndex, isInOverIndex,
	 * getSeparatorText, getWeight, getActionValueColumnMapping, isMainColumn, isHideNotValueChoice
	 * and showInFilterAsChooseFromTheList, none of which has a setter here.
	 */
	ColumnActionType getColumnActionType();

	boolean hasAdditionalAction();

	Integer getBusinessElementType();

	Integer getComponentColumnId();

	void setComponentColumnId(Integer value);

	/**
	 * Boxed Boolean, so a caller must handle three states: true, false or null.
	 */
	Boolean getBoolFilterHideLackOfData();

	void setBoolFilterHideLackOfData(Boolean boolFilterHideLackOfData);

	Integer getBusinessElementObject();

	String getFormat();

	void setFormat(String format);

	Integer getBusinessElementId();

	String getFieldMapping();

	void setFieldMapping(String fieldMapping);

	String getParentMapping();

	void setParentMapping(String value);

	boolean getBackgroundColorRound();

	void setBackgroundColorRound(boolean backgroundColorRound);

	String getCompareIconIdMapping();

	void setCompareIconIdMapping(String value);

	boolean isEditable();

	boolean isHidden();

	boolean isHiddenIfEmpty();

	boolean isExtraItem();

	boolean isFrozen();

	boolean isReadOnly();

	void setIsEditable(final boolean visible);

	void setIsFrozen(boolean isFrozen);

	void setIsHidden(boolean isHidden);

	void setIsReadOnly(boolean isReadOnly);

	String getHeader();

	void setHeader(String header);

	ColumnAttributes getColumnAttributes();

	void setColumnAttributes(ColumnAttributes columnAttributes);

	int getColumnId();

	void setColumnId(int ordinal);

	ColumnType getColumnType();

	DynamicColumnProperties getDynamicColumnProperties();
	
	boolean hasDynamicProperties();

	void setDynamicColumnProperties(
			DynamicColumnProperties dynamicColumnProperties);

	void setColumnType(ColumnType columnType);

	/**
	 * getHeight returns a primitive int while setHeight takes a boxed Integer. An implementation
	 * must decide what a null argument does, because unboxing it directly would throw
	 * NullPointerException.
	 */
	int getHeight();

	void setHeight(Integer width);

	int getWidth();

	void setWidth(int width);

	/**
	 * Minimum and maximum widths are boxed Integers, unlike getWidth, so callers must allow for
	 * null.
	 */
	Integer getMinWidth();

	Integer getIconId();

	String getIconMapping();

	void setIconId(Integer iconId);

	void setIconMapping(String iconDefMapping);

	void setMinWidth(Integer minWidth);

	void setMaxWidth(Integer maxWidth);

	boolean canUserFilter();

	void setCanUserFilter(boolean canUserFilter);

	public Map<String, String> getCustomFilterValueItems();

	public void setCustomFilterValueItems(Map<String, String> customFilterValueItems);

	void setHiddenIfEmpty(boolean hidden);

	Integer getFilterOrdinal();

	void setFilterOrdinal(Integer filterOrdinal);

	boolean isOriginalCanUSerFilter();

	boolean canUserReorder();

	void setCanUserReorder(boolean canUserReorder);

	boolean canUserSort();

	void setCanUserSort(boolean canUserSort);

	boolean canUserResize();

	void setCanUserResize(boolean canUserResize);

	Integer getMaxWidth();

	FieldType getFieldType();

	void setFieldType(FieldType fieldType);

	boolean isTextSuperscript();

	void setTextSuperscript(boolean textSuperscript);

	Integer getLevel();

	void setLevel(Integer level);

	Float getTextSize();

	void setTextSize(Float textSizeValue);

	Integer getTextStyle();

	void setTextStyle(Integer textStyle);

	String getTextStyleColumnMapping();

	void setTextStyleColumnMapping(String textStyleMapping);

	void setColor(int color);

	void setBackgroundColor(int color);

	void setHeaderTextSize(Float size);

	Float getHeaderTextSize();

	void setHeaderTextStyle(Integer style);

	Integer getHeaderTextStyle();

	void setColorMapping(String mapping);

	Integer getGroupingLevel();

	void setGroupingLevel(Integer groupingLevel);

	boolean isDefaultGrouping();
	
	boolean isInIndex();
	
	boolean isInOverIndex();

	String getFormatMapping();

	void setFormatMapping(String mapping);

	String getIconThumbnailMapping();

	void setIconThumbnailMapping(String mapping);

	Integer getColorPresentationsIncrementOnChart();

	void setColorPresentationsIncrementOnChart(Integer colorPresentationsIncrementOnChart);

	String getColorMapping();

	String getMappingColumnWithThresholdInChart();

	void setMappingColumnWithThresholdInChart(String mappingColumnWithThresholdInChart);

	String getMappingOfIncrementColumnsInChart();

	void setMappingOfIncrementColumnsInChart(String mappingOfIncrementColumnsInChart);

	String getSuffix();

	void setSuffix(String suffix);

	String getPrefix();

	void setPrefix(String prefix);

	boolean isWrapContentHeight();

	void setIsWrapContentHeight(boolean value);

	String getSeparatorText();

	boolean showName();

	boolean showSeparator();

	/**
	 * These setters take boxed Boolean while showName and showSeparator return primitives, so an
	 * implementation must turn a null argument into true or false.
	 */
	void setShowName(Boolean showName);

	void setShowSeparator(Boolean showSeparator);

	Integer getMaxLines();

	void setMaxLines(Integer maxLines);

	Float getWeight();

	int getLeftPadding();

	void setLeftPadding(int leftPadding);

	int getRightPadding();

	void setRightPadding(int rightPadding);

	int getTopPadding();

	void setTopPadding(int topPadding);

	int getBottomPadding();

	void setBottomPadding(int bottomPadding);

	/**
	 * The scaled size getters have no setters here; only the unscaled height, width and minimum
	 * width are set through this interface.
	 */
	int getHeightScaled();

	int getWidthScaled();

	Integer getMinWidthScaled();

	ChartPresentationForm getChartPresentationForm();

	void setChartPresentationForm(ChartPresentationForm chartPresentationForm);

	Integer getChartPresentationColor();

	void setChartPresentationColor(Integer chartPresentationColor);

	String getDigitPrecisionMapping();

	void setDigitPrecisionMapping(String value);

	/**
	 * Independent of setColumnType; this interface ties neither call to the other.
	 */
	void setColumnTypeOverrided(boolean value);

	boolean isColumnTypeOverrided();

	/**
	 * Its three booleans are unnamed; which properties they and restoreOriginalValues cover
	 * depends on the implementing class.
	 */
	void setUpOriginalValues(boolean value, boolean value1, boolean value2);

	void restoreOriginalValues();

	void setBarcodeMapping(String value);

	void setBarcodeFindType(int value);

	void setBackgroundColorMapping(String value);

	String getEmptyValueText();

	void setEmptyValueText(String value);

	AxisType getAxis();

	void setAxis(AxisType value);

	void setFilterOnlyMasterRows(boolean value);

	boolean isFilterOnlyMasterRows();

	void setAttributeValueType(Integer value);

	void setEnabled(boolean value);

	boolean isEnabled();

	void setBusinessElementObject(java.lang.Integer businessElementObject);

	void setBusinessElementObjectMapping(String value);

	String getBusinessElementObjectMapping();

	void setHeaderTextColor(Integer value);

	Integer getHeaderTextColor();

	String getHeaderTextColorMapping();

	void setHeaderTextColorMapping(String value);

	Integer getVisualizationType();

	void setVisualizationType(Integer value);

	String getChartColumnColorMapping();

	void setChartColumnColorMapping(String chartColumnColorMapping);

	String getActionValueColumnMapping();

	String getProgressValueToCalculateColorColumnMapping();

	void setProgressValueToCalculateColorColumnMapping(String value);

	String getMappingColumnWithColorChartIncrement();

	void setMappingColumnWithColorChartIncrement(String mappingColumnWithColorChartIncrement);

	boolean isMainColumn();

	boolean isHideNotValueChoice();

	boolean showInFilterAsChooseFromTheList();

}
