/*
 * Column description for a data grid: header, attributes, type, dynamic properties, sizes,
 * mappings, user reorder, sort and resize permissions, level, and the frozen, read-only and hidden
 * flags. Every member also appears in IColumnInfo with the same signature, although neither
 * interface inherits from the other.
 */
package zallatia.common;

public interface IDataGridColumnInfo extends IObjectIdentity {

	String getHeader();

	void setHeader(String header);

	ColumnAttributes getColumnAttributes();

	void setColumnAttributes(ColumnAttributes columnAttributes);

	int getColumnId();
	void setColumnId(int ordinal);

	ColumnType getColumnType();

	DynamicColumnProperties getDynamicColumnProperties();

	void setDynamicColumnProperties(
			DynamicColumnProperties dynamicColumnProperties);

	void setColumnType(ColumnType columnType);

	int getHeight();
	/**
	 * getHeight returns int but setHeight takes Integer, so the implementer must handle a null
	 * argument.
	 */
	void setHeight(Integer width);

	int getWidth();
	void setWidth(int width);

	Integer getMinWidth();

	void setMinWidth(Integer minWidth);

	String getFieldMapping();

	void setFieldMapping(String fieldMapping);
	
	String getParentMapping();

	Integer getMaxWidth();

	void setMaxWidth(Integer maxWidth);

	boolean canUserReorder();

	void setCanUserReorder(boolean canUserReorder);

	boolean canUserSort();

	void setCanUserSort(boolean canUserSort);

	boolean canUserResize();

	void setCanUserResize(boolean canUserResize);

	Integer getLevel();

	void setLevel(Integer level);

	boolean isFrozen();

	boolean isReadOnly();

	void setIsFrozen(boolean isFrozen);

	void setIsReadOnly(boolean isReadOnly);

	Integer getComponentColumnId();

	void setComponentColumnId(Integer value);

	void setParentMapping(String value);

	/**
	 * Boxed Boolean setters sit against primitive getters, so a null argument must be resolved to
	 * true or false.
	 */
	void setShowName(Boolean showName);

	void setShowSeparator(Boolean showSeparator);

	boolean showName();

	boolean showSeparator();
   
	boolean isHidden();
	void setIsHidden(boolean isHidden);
}
