/*
 * Builds a name/value table of a product's attributes for display. getData takes the product
 * catalog entry from the entity data, or a plain product element when there is no entry, and
 * passes it to createData. createData sets up five columns and gathers the product-level attribute
 * values, plus the entry-level ones for a catalog entry. It lets the inherited
 * createRowsByClassification lay those values out as rows, then appends rows for the external
 * numbers and wraps the table in a Data result.
 */
package mobile.touch.repository.product;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.product.Product;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.repository.BaseNameValueRepository;

public class ProductAttributesRepository extends BaseNameValueRepository
{
	private static final Entity ProductCatalogEntryEntity = EntityType.ProductCatalogEntry.getEntity();
	
	/**
	 * Row label for the catalog entry's own external number, resolved through the shared
	 * dictionary once when the class loads, with the given fallback text.
	 */
	private static final String ProductCatalogExternalNumberLabel = Dictionary.getInstance().translate("fe2f259c-3ee6-4603-a7b5-8ee51d164bbc", "Nr zewn\u0119trzny w katalogu", ContextType.UserMessage);

	private static final Entity ProductEntity = EntityType.Product.getEntity();
	
	/**
	 * Row label for the product's external number; it labels a catalog entry's product number as
	 * well as a plain product's number.
	 */
	private static final String ProductExternalNumberLabel = Dictionary.getInstance().translate("44f2f841-1d3b-4fb1-9c6a-449a3c71de45", "Nr zewn\u0119trzny", ContextType.UserMessage);
	
	public ProductAttributesRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}
	
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
	{
		IData result = null;
		
		ProductCatalogEntry productCatalogEntry = (ProductCatalogEntry)entityData.getFirstElement(ProductCatalogEntryEntity);	
		// A catalog entry is itself a Product, so the entry is reused as the product, and the
		// plain Product element is looked up only when there is no entry.
		Product product = productCatalogEntry == null ? (Product)entityData.getFirstElement(ProductEntity) : productCatalogEntry;
		
		// Because product is the entry whenever an entry exists, this holds exactly when either
		// element was found; with neither, getData returns null rather than an empty table.
		if (productCatalogEntry != null || product != null)
		{
			result = this.createData(productCatalogEntry, product);
		}
		
		return result;
	}
	
	protected Data createData(ProductCatalogEntry productCatalogEntry, Product product) throws Exception
	{
		DataTable dataTable = new DataTable();
		// Grouping is on, so the table gets GroupId and GroupName after Name, DisplayValue and
		// Value_Color.
		this.createColumn(dataTable, true);
		   
		// Values are collected in a fixed order: product simple, one-of-many and list attributes,
		// then the same three kinds for a catalog entry; within each kind the order is whatever
		// the attribute map iterates in.
		List<AttributeValue> values = new ArrayList<AttributeValue>();
		
		for (Map.Entry<Integer, AttributeValue> item : product.getProductSimpleAttributes().entrySet())
		{
			values.add(item.getValue());
		}
		
		for (Map.Entry<Integer, AttributeOneOfManyValue> item : product.getProductOneOfManyAttributes().entrySet())
		{
			values.add(item.getValue());
		}
		
		for (Map.Entry<Integer, AttributeManyOfManyValue> item : product.getProductListAttributes().entrySet())
		{
			values.add(item.getValue());
		}
		
		// Entry-level attributes exist only on a catalog entry; for a plain product only the three
		// product-level maps contribute.
		if (productCatalogEntry != null)
		{
			for (Map.Entry<Integer, AttributeValue> item : productCatalogEntry.getProductCatalogEntrySimpleAttributes().entrySet())
			{
				values.add(item.getValue());
			}
			
			for (Map.Entry<Integer, AttributeOneOfManyValue> item : productCatalogEntry.getProductCatalogEntryOneOfManyAttributes().entrySet())
			{
				values.add(item.getValue());
			}
			
			for (Map.Entry<Integer, AttributeManyOfManyValue> item : productCatalogEntry.getProductCatalogEntryListAttributes().entrySet())
			{
				values.add(item.getValue());
			}
		}
		
		// A plain product has no catalog, so the classification call gets a null catalog id.
		Integer productCatalogId = productCatalogEntry == null ? null : productCatalogEntry.getProductCatalogId();
		// DisplayValue names the column that receives each attribute value; these rows go in
		// before the external-number rows.
		this.createRowsByClassification(dataTable, EntityType.ProductCatalog.getValue(), productCatalogId, values, "DisplayValue", 0, 1, null);
 		
		// A catalog entry gets two rows, its product's external number and its own number in the
		// catalog, while a plain product gets one row with its external number.
		if (productCatalogEntry != null)
		{
			this.createRow(dataTable, productCatalogEntry, "ProductExternalNumbe", ProductExternalNumberLabel, productCatalogEntry.getProductExternalNumber(), null, 0, null);
			this.createRow(dataTable, productCatalogEntry, "ExternalNumber", ProductCatalogExternalNumberLabel, productCatalogEntry.getExternalNumber(), null, 0, null);
		}
		else
		{
			this.createRow(dataTable, product, "ExternalNumber", ProductExternalNumberLabel, product.getExternalNumber(), null, 0, null);
		}
		
		Data data = new Data(dataTable);
		return data;
	}
	
	/**
	 * DisplayValue here is the column named in the createRowsByClassification call; with
	 * groupingEnabled false only the first three columns would exist.
	 */
	private void createColumn(DataTable dataTable, boolean groupingEnabled)
	    {
	        DataColumnCollection columns = new DataColumnCollection();
	        DataColumn column;
	        
	        column = new DataColumn("Name");
	        columns.add(column);
	        
	        column = new DataColumn("DisplayValue");
	        columns.add(column);
	        
	        column = new DataColumn("Value_Color");
	        columns.add(column);
	        
	        if (groupingEnabled)
	        {
	            column = new DataColumn("GroupId");
	            columns.add(column);
	            column = new DataColumn("GroupName");
	            columns.add(column);
	        }
	        
	        dataTable.loadColumns(columns);
	    }
	
}
