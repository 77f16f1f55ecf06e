/*
 * Groups the rows of a document's data source by product scope category and tracks, per category,
 * whether at least one of its rows meets the document's product scope action. The constructor
 * captures document settings and then runs initialize, which fills three maps keyed by category
 * id. updateProductScopeCompliantForRow re-tests one edited row and, when the category status
 * flips, rewrites the IsNotCompliantCategory column on that category's obligatory rows.
 * updateProductScopeCompliantForRowOnly sets that column for one row from the stored status. Every
 * compliance test goes through isActionSatisfied.
 */
package mobile.touch.repository.productscope;

import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;

public class ProductScopeCategoryManager
{
	private static final String ProductScopeCategoryColumnMapping = "ProductScopeCategoryId";
	private static final String IsListingColumnMapping = "IsListing";
	private static final String AvailabilityColumnMapping = "Availability";
	private static final String QuantityColumnMapping = "Quantity";
	private static final String ProductIdColumnMapping = "ProductId";
	private static final String IsObligatoryColumnMapping = "IsObligatory";
	private static final String IsNotCompliantCategoryColumnMapping = "IsNotCompliantCategory";
	private static final String IsNotCompliantColumnMapping = "IsNotCompliant";
	
	/**
	 * Category id to compliance: after initialize a category is true when at least one of its rows
	 * satisfied the scope action.
	 */
	private Map<Integer, Boolean> _categoriesStatus = new HashMap<Integer, Boolean>();
	/**
	 * Category id to the product ids of its rows in row order; duplicates and null product ids are
	 * kept as read.
	 */
	private Map<Integer, List<Integer>> _productsInCategories = new HashMap<Integer, List<Integer>>();
	private Map<Integer, List<DataRow>> _rowsInCategories = new HashMap<Integer, List<DataRow>>();
	
	private IDataSource _dataSource;
	private boolean _productsOutsideScopeMandatoryIfAdded;
	/**
	 * True when the document's stereotype is AvailabilityCheckDocument; together with
	 * _hasRealtedAvailability it gates the ProductShouldExist test.
	 */
	private final boolean _isAvailability;
	private boolean _hasRealtedAvailability;    //check thr related availability check document
	private final ProductScopeAction _scopeAction;
	/**
	 * Set only once a non-null row collection has been read, so initialize tries again on a later
	 * call while the data source has no collection.
	 */
	private boolean _didInitialized;
	
	public ProductScopeCategoryManager(IDataSource dataSource, Document document) throws Exception
	{		
		_dataSource = dataSource;
		_productsOutsideScopeMandatoryIfAdded = document.isProductsOutsideScopeMandatoryIfAdded();
		
		DocumentDefinition definition = document.getDocumentDefinition();
		_isAvailability = 
			definition.getDocumentStereotype().equals(DocumentStereotype.AvailabilityCheckDocument);
		
		// For any other document type _hasRealtedAvailability keeps its default false.
		if(document instanceof BasicDocument)
		{
			BasicDocument basicDocument = (BasicDocument)document;
			_hasRealtedAvailability = basicDocument.getRelatedAvailabilityCheckDocument() != null;
		}
		
		_scopeAction = document.getProductScopeAction();
		
		// Runs last because isActionSatisfied reads _scopeAction, _isAvailability and
		// _hasRealtedAvailability, which must already be set.
		initialize();
	}
	
	public Map<Integer, Boolean> getCategoriesStatus()
	{
		return _categoriesStatus;
	}
	
	/**
	 * Uses each element's getProductId value as the key into the status map; ids with no entry or
	 * a false entry add nothing.
	 */
	public int getCompliantCategoriesCountForScope(ProductScope scope)
	{
		int count = 0;		
		List<ProductScopeLineElement> elements = scope.getProductsInScopeList();
		for(ProductScopeLineElement element : elements)
		{
			Integer productScopeCategoryId = element.getProductId();
			Boolean isCategoryCompliant = _categoriesStatus.get(productScopeCategoryId);
			if((null != isCategoryCompliant) && isCategoryCompliant)
			{
				count++;
			}
		}
		
		return count;
	}
	
	public List<Integer> getProductsInCategory(Integer categoryId)
	{
		return _productsInCategories.get(categoryId);
	}
	
	public void initialize()
	{
		if (!_didInitialized)
		{
			DataRowCollection rowCollection = _dataSource.getDataRowCollection();
			
			if (null != rowCollection)
			{
				Iterator<DataRow> rowIterator = rowCollection.fullIterator();
				int productScopeCategoryColumnIndex = rowCollection.getColumnIndex(ProductScopeCategoryColumnMapping);
				int productIdColumnIndex = rowCollection.getColumnIndex(ProductIdColumnMapping);
				
				// Rows without a category id are skipped and appear in none of the maps.
				while (rowIterator.hasNext())
				{
					DataRow row = rowIterator.next();
					
					Integer productScopeCategoryId = row.getValueAsInt(productScopeCategoryColumnIndex);
					if (null != productScopeCategoryId)
					{
						List<DataRow> rowsInCategory = _rowsInCategories.get(productScopeCategoryId);
						List<Integer> productsInCategory = _productsInCategories.get(productScopeCategoryId);
						if (null == rowsInCategory)
						{
							rowsInCategory = new ArrayList<DataRow>();
							_rowsInCategories.put(productScopeCategoryId, rowsInCategory);
						}
						
						if (null == productsInCategory)
						{
							productsInCategory = new ArrayList<Integer>();
							_productsInCategories.put(productScopeCategoryId, productsInCategory);
						}
						
						Integer productId = row.getValueAsInt(productIdColumnIndex);
						productsInCategory.add(productId);
						
						// The status is an OR over the rows: the first row sets it, and a false
						// status is re-tested on each later row until one passes. Example with
						// ProductShouldBeAdded: quantities 0, 0, 3 in category 7 give false,
						// false, then true, which is never turned back here.
						Boolean currentStatus = _categoriesStatus.get(productScopeCategoryId);
						if (null == currentStatus)
						{
							boolean isActionSatisfied = isActionSatisfied(row);
							_categoriesStatus.put(productScopeCategoryId, isActionSatisfied);
						}
						else if (!currentStatus)
						{	
							boolean isActionSatisfied = isActionSatisfied(row);
							if (isActionSatisfied)
							{
								_categoriesStatus.put(productScopeCategoryId, true);
							}
						}
						
						rowsInCategory.add(row);
					}
				}
				
				_didInitialized = true;
			}
		}
	}
	
	/**
	 * Re-tests one row and, only when the result differs from the stored status, rewrites the flag
	 * on the category's rows and stores the new status, taken from this row alone. Categories with
	 * no stored status are left untouched.
	 */
	public void updateProductScopeCompliantForRow(DataRow row) throws Exception
	{
		if (!_didInitialized)
		{
			initialize();
		}
		
		Integer productScopeCategoryId = row.getValueAsInt(ProductScopeCategoryColumnMapping);
		if (null != productScopeCategoryId)		
		{
			boolean isActionSatisfied = isActionSatisfied(row);			
			
			Boolean currentStatus = _categoriesStatus.get(productScopeCategoryId);
			if (null != currentStatus && !currentStatus.equals(isActionSatisfied))
			{	
				updateIsNotCompliantCategory(productScopeCategoryId, !isActionSatisfied);
				_categoriesStatus.put(productScopeCategoryId, isActionSatisfied);
			}	
		}
		else
		{
			// Rows outside any category copy their own IsNotCompliant value into the category
			// column.
			Integer isNotCompliant = row.getValueAsInt(IsNotCompliantColumnMapping);
			row.setValue(IsNotCompliantCategoryColumnMapping, isNotCompliant);
		}
	}
	
	/**
	 * Does not re-test or initialize; non-obligatory category rows keep their current
	 * IsNotCompliantCategory value.
	 */
	public void updateProductScopeCompliantForRowOnly(DataRow row) throws Exception
	{		
		Integer productScopeCategoryId = row.getValueAsInt(ProductScopeCategoryColumnMapping);
		if (null != productScopeCategoryId)
		{
			Boolean isCategoryCompliant = _categoriesStatus.get(productScopeCategoryId);

			Integer isObligatory = row.getValueAsInt(IsObligatoryColumnMapping);
			Integer isListing = row.getValueAsInt(IsListingColumnMapping);			
			if ((null != isObligatory) && isObligatory.equals(1))
			{
				Integer targetValue = 1; 
				
				// The row counts as compliant when its category is compliant, or when
				// _productsOutsideScopeMandatoryIfAdded is on and IsListing is null or 0. Example:
				// category false, flag on, IsListing 1 gives 1.
				if ((null != isCategoryCompliant && isCategoryCompliant) ||
						(_productsOutsideScopeMandatoryIfAdded && ((null == isListing) || isListing.equals(0))))
					targetValue = 0;
				
				row.setValue(IsNotCompliantCategoryColumnMapping, targetValue);
			}
		}
		else
		{
			Integer isNotCompliant = row.getValueAsInt(IsNotCompliantColumnMapping);
			row.setValue(IsNotCompliantCategoryColumnMapping, isNotCompliant);
		}
	}
		
	protected BigDecimal getQuantityAsReal(DataRow dataRow)
	{
		BigDecimal quantity = dataRow.getValueAsReal(QuantityColumnMapping);
		return quantity;
	}
	
	/**
	 * Returns false when no scope action is set or the action is not one of the four handled
	 * cases.
	 */
	private boolean isActionSatisfied(DataRow dataRow)
		throws NumberFormatException
	{
		boolean result = false;
		
		if (null != _scopeAction)
		{
			switch (_scopeAction)
			{
				case NoAction :
					result = true;
					break;
	
				case ProductShouldBeAdded :
				{
					BigDecimal quantity = getQuantityAsReal(dataRow);
					
					// BigDecimal.compareTo returns -1, 0 or 1, so only a strictly positive
					// quantity passes: 0 or -2 fail, 0.5 passes.
					if ((null == quantity) || (quantity.compareTo(BigDecimal.ZERO) != 1))
					{
						result = false;
					}
					else
					{
						result = true;
					}
					
					break;
				}
				
				case ProductShouldExistOrBeAdded :
				{
					BigDecimal quantity = getQuantityAsReal(dataRow);
					Integer availability = dataRow.getValueAsInt(AvailabilityColumnMapping);
					
					if (((null != quantity) 
								&& (quantity.compareTo(BigDecimal.ZERO) > 0)) ||
						((null != availability) 
								&& (availability.compareTo(0) > 0)))
					{
						result = true;
					}
					else
					{
						result = false;
					}
					
					break;
				}
					
				case ProductShouldExist :
				{
					Integer availability = dataRow.getValueAsInt(AvailabilityColumnMapping);
					// Availability counts only on an availability check document or one with a
					// related one; otherwise the result is false whatever the Availability value.
					if (!(_isAvailability || _hasRealtedAvailability)
							|| ((null == availability) 
									|| (availability.compareTo(0) <= 0)))
					{
						result = false;
					}
					else
					{
						result = true;
					}
					
					break; 
				}
			}
		}
			
		return result;
	}
		
	/**
	 * Writes 1 or 0 to IsNotCompliantCategory on obligatory rows of the category; when
	 * _productsOutsideScopeMandatoryIfAdded is on, only rows with IsListing 1 are changed.
	 */
	private void updateIsNotCompliantCategory(Integer productScopeCategoryId, boolean isNotCompliant) throws Exception
	{
		List<DataRow> rowsInCategory = _rowsInCategories.get(productScopeCategoryId);
		Integer rowValue = isNotCompliant ? 1 : 0;
		if (null != rowsInCategory)
		{
			Iterator<DataRow> rowIterator = rowsInCategory.iterator();
			int isObligatoryIdx = 0; 
			int isListingIdx = 0;
			int isNotCompliantCategoryIdx = 0;
			boolean loadIndex = false;
			
			while (rowIterator.hasNext())
			{
				DataRow row = rowIterator.next();
				
				// Column ids are resolved from the first row and reused, which holds only while
				// all rows of the category share one column layout.
				if (!loadIndex)
				{
					isObligatoryIdx = row.getColumnId(IsObligatoryColumnMapping);
					isListingIdx = row.getColumnId(IsListingColumnMapping);
					isNotCompliantCategoryIdx = row.getColumnId(IsNotCompliantCategoryColumnMapping);
					loadIndex = true;
				}
				
				Integer isObligatory = row.getValueAsInt(isObligatoryIdx);
				Integer isListing = row.getValueAsInt(isListingIdx);
				
				if ((null != isObligatory) && isObligatory.equals(1) &&
					(!_productsOutsideScopeMandatoryIfAdded || ((null != isListing) && isListing.equals(1))))
					
				{					
					row.setValue(isNotCompliantCategoryIdx, rowValue);
				}
			}
		}
	}
}
