/*
 * A mutable entity element of the ListProperties type that holds list settings: a barcode scanner
 * pattern, a data source, excluded mappings, an item id and a row count. It starts in the New
 * state, and every field is null until its setter runs.
 */
package neon.core.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

public class ListProperties extends EntityElement
{
	private static final Entity _entity = EntityType.ListProperties.getEntity();
	
	private String _barCodeScannerPattern;
	private IDataSource _dataSource;
	private String _excludedMappings;
	private Integer _itemId;
	private Integer _rowCount;
	
	public ListProperties()
	{
		super(EntityState.New, _entity);
	}

	public String getBarCodeScannerPattern()
	{
		return _barCodeScannerPattern;
	}
	
	public void setBarCodeScannerPattern(String barCodeScannerPattern)
	{
		_barCodeScannerPattern = barCodeScannerPattern;
	}
	
	public IDataSource getDataSource()
	{
		return _dataSource;
	}
	
	/**
	 * With setDataSource(IDataSource) below there are two overloads. A DataSource argument picks
	 * this one at compile time, and both write the same field.
	 */
	public void setDataSource(DataSource dataSource)
	{
		_dataSource = dataSource;
	}

	public String getExcludedMappings()
	{
		return _excludedMappings;
	}
	
	public void setExcludedMappings(String excludedMappings)
	{
		_excludedMappings = excludedMappings;
	}

	public Integer getItemId()
	{
		return _itemId;
	}
	
	public void setItemId(Integer itemId)
	{
		_itemId = itemId;
	}
	
	public Integer getRowCount()
	{
		return _rowCount;
	}

	public void setRowCount(Integer rowCount)
	{
		_rowCount = rowCount;
	}

	public void setDataSource(IDataSource dataSource)
	{
		_dataSource = dataSource;
	}
}
