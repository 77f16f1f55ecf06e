/*
 * Produces a one-row table of product catalog entry details whose columns come from a column
 * layout carried in the entity data. getData clears the two instance maps and fills them from the
 * layout. A plain column maps its field name to the result of the entry's matching getter, found
 * by reflection, while a dynamic column keeps its properties for a later attribute lookup.
 * createData then builds columns from both maps' keys, plain ones first, and one row from their
 * values in the same order. Because the maps are instance fields, every call on one repository
 * works on the same two maps.
 */
package mobile.touch.repository.product;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.FilterManager;
import zallatia.common.IColumnInfo;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.product.ProductCatalogEntry;

import neon.core.repository.GenericDataDbRepository;

public class ProductCardDetailsRepository extends GenericDataDbRepository
{
	
	/**
	 * Entity under which the column layout list is stored in the entity data.
	 */
	private static final Entity ListPropertiesEntity = EntityType.ListProperties.getEntity();

	
	/**
	 * Both maps live as long as the repository instance. Each call clears and refills them, and an
	 * entry with the same field mapping replaces the earlier one.
	 */
	Map<String, Object> _columns;
	Map<String, DynamicColumnProperties> _dynamicColumns;
	
	public ProductCardDetailsRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
		_columns = new HashMap<String, Object>();
		_dynamicColumns = new HashMap<String, DynamicColumnProperties>();
	}
	
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
	{
		// Delegates with no sorting or filtering; the four-argument overload does not use either.
		return this.getData(clientInformation, entityData, null, null);
	}
	
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders,
			FilterManager filterManager)	throws Exception
	{
		Entity productEntity = EntityType.ProductCatalogEntry.getEntity();
	
		// Only the first catalog entry element is read; plain and dynamic columns both take their
		// values from it.
		ProductCatalogEntry product =  (ProductCatalogEntry)entityData.getFirstElement(productEntity);
		
		@SuppressWarnings("unchecked")
		List<IColumnInfo> layoutColumns = (List<IColumnInfo>)entityData.getEntityValueFromDataCollection("ColumnLayout", ListPropertiesEntity);
		// The maps are refilled for each call; with no layout columns the table has no columns.
		_columns.clear();
		_dynamicColumns.clear();
		if(layoutColumns != null)
			initializeAttributeMap(layoutColumns, product);
		
		IData createData = createData(product);
        return createData;
	}
	
	private DataColumnCollection createColumns()
    {
    	DataColumnCollection columns = new DataColumnCollection();
    	DataColumn column = null;

    	// Plain columns come first, in the HashMap's key order; createData relies on values()
    	// iterating in this same order, which holds because neither map changes in between.
    	for(String mapping: _columns.keySet())
    	{
    		column = new DataColumn(mapping);
        	columns.add(column);
    	}
    	
    	// Dynamic columns follow, in their own map's key order, which createData repeats when it
    	// reads the attribute values.
    	for(String mapping: _dynamicColumns.keySet())
    	{
    		column = new DataColumn(mapping);
        	columns.add(column);
    	}
    	
    	
    	return columns;
    }
	
	private IData createData(ProductCatalogEntry product) throws Exception
	{
		DataColumnCollection createColumns = createColumns();
		List<Object> entityValues = new ArrayList<Object>();
		DataTable dataTable = new DataTable();
		
		dataTable.loadColumns(createColumns);
		
		Collection<Object> values = _columns.values();
		
		// Plain column values are the getter results stored while the layout was read, so they
		// reflect the entry at that moment.
		for(Object value: values)
			entityValues.add(value);
		
		Collection<DynamicColumnProperties> properties = _dynamicColumns.values();
		for(DynamicColumnProperties propertie: properties)
		{
			// Looks up the attribute by the column's source element id; an absent attribute leaves
			// the cell null, so the row still has one value per column.
			AttributeValue dynamicAttributeValue = product.getAttributeValueFromProductFirst(propertie.getSourceElementId());
			if(dynamicAttributeValue != null)
			{				
				String value = dynamicAttributeValue.getDisplayValue();
				entityValues.add(value);
			}
			else
				entityValues.add(null);
		}
		
		// The single row holds one value for every column, in column order.
		dataTable.loadDataRow(entityValues.toArray());
		
		Data data = new Data(dataTable);
		return data;
	}
	
	private void initializeAttributeMap(List<IColumnInfo> layoutColumns, ProductCatalogEntry product) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		for(IColumnInfo item : layoutColumns)
    	{
			String fieldMapping = item.getFieldMapping();
			DynamicColumnProperties dynamicColumnProperties = item.getDynamicColumnProperties();
			if(dynamicColumnProperties == null)
			{
				// The getter is located by the field mapping name and invoked with no arguments;
				// exceptions from the lookup or the invocation propagate out of getData, as
				// declared.
				Method getMethod = Binding.findGetMethod(product, fieldMapping);
				Object result = getMethod.invoke(product);
				_columns.put(fieldMapping, result);
			}
			else
			{
				// Dynamic columns are not evaluated here; their attribute values are read in
				// createData.
				_dynamicColumns.put(fieldMapping, dynamicColumnProperties);
			}
		}
		
	}

}
