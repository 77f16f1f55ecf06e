/*
 * Loads product-scope presentation sets from dbo_ProductScopePresentationSet and works out, for
 * each product in a batch of scopes, which sets style that product's line. Lookups by identity or
 * by id run one query, read the first row through createIndexTable and createEntity, and mark the
 * entity Unchanged. findForProductList drops scopes with repeated ids and groups every scope's
 * line elements by product id. It then sorts each group and walks it, picking at most one set per
 * display mode: text color, background color and icon. The repository is read-only, so modify
 * accepts only unchanged entities.
 */
package mobile.touch.repository.productscope;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.productscope.ProductScopeLineElementComparator;
import mobile.touch.domain.entity.productscope.ProductScopePresentationMode;
import mobile.touch.domain.entity.productscope.ProductScopePresentationSet;
import mobile.touch.domain.entity.productscope.ProductScopeType;

import neon.core.repository.GenericBaseDbEntityRepository;

public class ProductScopePresentationSetRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	/*
	 * Private static fields
	 */
	
	private static final String SelectQuery = 
		  "select BinaryDataId, Color, Name, ProductScopePresentationModeId, ProductScopePresentationSetId " +
		  "from dbo_ProductScopePresentationSet";
	
	private static final String SelectByIdQuery = 
			  "select BinaryDataId, Color, Name, ProductScopePresentationModeId, ProductScopePresentationSetId " +
			  "from dbo_ProductScopePresentationSet " +
			  "where ProductScopePresentationSetId = @ProductScopePresentationSetId";	
	
	/*
	 * Public methods
	 */
	
	public ProductScopePresentationSetRepository(RepositoryIdentity repositoryIdentity)
		throws Exception
	{
		super(repositoryIdentity);
	}	

	/**
	 * Resolves an entity from its identity and returns null when the query yields no row.
	 */
	@Override	
	public EntityElement find(EntityIdentity entityIdentity)
			throws Exception
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
	    List<DbParameter> dbParameterList = new ArrayList<DbParameter>();
	    String query = this.bindParameters(ProductScopePresentationSetRepository.SelectQuery, entityIdentity, dbParameterList);

	    dbQuery.setQueryTemplate(query);
	    dbQuery.setParameterList(dbParameterList);
	    
	    IDataReader dataReader = this._connector.executeReader(dbQuery);
	    ProductScopePresentationSet productScopePresentationSet = null;
	    
	    // Only the first row is read and any further rows are ignored; without a row the method
	    // returns null.
	    if (dataReader.nextResult() == true)
	    {
	    	// Ordinals are resolved per query, before the first row is mapped, so createEntity can
	    	// read columns by position.
	    	int[] indexTable = this.createIndexTable(dataReader);
	    	productScopePresentationSet = this.createEntity(dataReader, indexTable);
	    	productScopePresentationSet.setState(EntityState.Unchanged);
	    }
	    
	    dataReader.close();
	    
	    return productScopePresentationSet;		
	}
	
	/**
	 * Uses the same read path as find but binds the id directly instead of going through
	 * bindParameters; returns null when no row has this id.
	 */
	public ProductScopePresentationSet findById(Integer productScopePresentationSetId)
			throws Exception
		{
			DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
		    List<DbParameter> dbParameterList = new ArrayList<DbParameter>();
		    
		    DbParameterSingleValue parameter = new DbParameterSingleValue(
		    		"@ProductScopePresentationSetId", DbType.Integer, productScopePresentationSetId);
		    
			dbParameterList.add(parameter);
		    
			String query = ProductScopePresentationSetRepository.SelectByIdQuery;
			
		    dbQuery.setQueryTemplate(query);
		    dbQuery.setParameterList(dbParameterList);
		    
		    IDataReader dataReader = this._connector.executeReader(dbQuery);
		    ProductScopePresentationSet productScopePresentationSet = null;
		    
		    if (dataReader.nextResult() == true)
		    {
		    	int[] indexTable = this.createIndexTable(dataReader);
		    	productScopePresentationSet = this.createEntity(dataReader, indexTable);
		    	productScopePresentationSet.setState(EntityState.Unchanged);
		    }
		    
		    dataReader.close();
		    
		    return productScopePresentationSet;		
		}
	
	/**
	 * Returns a map from product id to the sets chosen for that product, or null when the input is
	 * null or empty. A product whose elements match no mode still gets a key, mapped to null.
	 */
	public Map<Integer, List<ProductScopePresentationSet>> findForProductList(
		List<ProductScope> productScopeCollection)
			throws Exception
	{
		Map<Integer, List<ProductScopePresentationSet>> result = null;
		
		if((productScopeCollection == null) || (productScopeCollection.isEmpty() == true))
		{
			return result;
		}
		
		// Scopes sharing an id are collapsed so their line elements are not grouped twice for the
		// same product.
		List<ProductScope> newProductScopeCollection = this.removeDuplicate(productScopeCollection);
		
		result = this.createResultMap(newProductScopeCollection);
		
		return result;
	}
	
	/**
	 * Unchanged entities are returned as given. New, Changed and Deleted entities raise a
	 * translated LibraryException, and any other state raises a second, different one.
	 */
	@Override
	public EntityElement modify(EntityElement item)
			throws Exception
	{
		switch (item.getState())
		{
			case New:
			case Changed:
			case Deleted:
				throw new LibraryException(Dictionary.getInstance().translate("64442B5F-A811-4245-8F27-5D08671A40EB",
					"Encja nie mo\ufffde zosta\ufffd zmodyfikowana.", ContextType.Error));
							
			case Unchanged:
				return item;
		
			default:
				throw new LibraryException(Dictionary.getInstance().translate("6EDA0218-04D2-45D6-BF9E-E4F6AA7410CB",
					"Nieobs\ufffdugiwany stan encji.", ContextType.Error));
		}
	}
	
	/*
	 * Private methods
	 */
	
	private Map<Integer, List<ProductScopeLineElement>> collectElementsFromScopes(
		List<ProductScope> scopes)
	{
		// Collects every line element of every scope under its product id, so a product that
		// appears in several scopes ends up with one list holding all its elements. A list is
		// created only when an element is added to it, so none of them is ever empty.
		Map<Integer, List<ProductScopeLineElement>> result 
			= new HashMap<Integer, List<ProductScopeLineElement>>();
		
		Iterator<ProductScope> scopeIterator = scopes.iterator();
				
		while(scopeIterator.hasNext())
		{
			ProductScope scope = scopeIterator.next();
			
			List<ProductScopeLineElement> productsList = scope.getProductsInScopeList();
			
			Iterator<ProductScopeLineElement> productIterator = productsList.iterator();
			
			while(productIterator.hasNext())
			{
				ProductScopeLineElement element = productIterator.next();
				Integer productId = element.getProductId();
				
				List<ProductScopeLineElement> elementsCollection = result.get(productId);
				
				if(elementsCollection == null)
				{
					elementsCollection = new ArrayList<ProductScopeLineElement>();
					
					result.put(productId, elementsCollection);
				}

				elementsCollection.add(element);
			}
		}
		
		Collection<List<ProductScopeLineElement>> collection = result.values();
		
		Iterator<List<ProductScopeLineElement>> iterator = collection.iterator();
		
		ProductScopeLineElementComparator comparator = new ProductScopeLineElementComparator();
			
		while(iterator.hasNext())
		{
			List<ProductScopeLineElement> elements = iterator.next();
			
			// Sorting fixes the order in which getPresentationSets walks a product's elements; the
			// first element in that order that yields a set for a mode wins that mode.
			Collections.sort(elements, comparator);
		}
		
		return result;
	}
	
	private ProductScopePresentationSet createEntity(
		IDataReader dataReader,
		int[] indexTable)
	{
		// Positions 0 to 4 of indexTable must follow the column order built in createIndexTable,
		// or fields receive the wrong columns.
		Integer binaryDataId = dataReader.getNInt32(indexTable[0]);
		
		Integer color = dataReader.getNInt32(indexTable[1]);
				
		String name = dataReader.getString(indexTable[2]);
		
		Integer productScopePresentationModeId = dataReader.getInt32(indexTable[3]);
		
		Integer productScopePresentationSetId = dataReader.getInt32(indexTable[4]);
		
		ProductScopePresentationSet result = new ProductScopePresentationSet();
		
		result.setBinaryDataId(binaryDataId);
		result.setColor(color);
		result.setName(name);
		result.setProductScopePresentationModeId(productScopePresentationModeId);
		result.setProductScopePresentationSetId(productScopePresentationSetId);
	
		return result;
	}
	
	private int[] createIndexTable(IDataReader dataReader)
	{
		// Looking ordinals up by column name keeps createEntity independent of the column order in
		// the select text.
		int[] result = new int[]
		{	
			dataReader.getOrdinal("BinaryDataId"),
			dataReader.getOrdinal("Color"),
			dataReader.getOrdinal("Name"),
			dataReader.getOrdinal("ProductScopePresentationModeId"),
			dataReader.getOrdinal("ProductScopePresentationSetId")
		};

		return result;
	}
	
	private Map<Integer, List<ProductScopePresentationSet>> createResultMap(
		List<ProductScope> productScopeCollection)
		throws Exception
	{
		// Builds one entry per product id from the grouped elements; the value is whatever
		// getPresentationSets returns, null included.
		Map<Integer, List<ProductScopePresentationSet>> result
			= new HashMap<Integer, List<ProductScopePresentationSet>>();
		
		Map<Integer, List<ProductScopeLineElement>> productInformationCollection
			= this.collectElementsFromScopes(productScopeCollection);
		
		Iterator<Entry<Integer, List<ProductScopeLineElement>>> iterator
			= productInformationCollection.entrySet().iterator();
		
		while(iterator.hasNext())
		{
			Entry<Integer, List<ProductScopeLineElement>> item = iterator.next();
			
			Integer productId = item.getKey();
			List<ProductScopeLineElement> elements = item.getValue();
			
			List<ProductScopePresentationSet> presentationSet = this.getPresentationSets(elements);
			
			result.put(productId, presentationSet);
		}
		
		return result;
	}
	
	private ProductScopePresentationSet findPresentationSetByPresentationMode(		
		ProductScopePresentationMode targetPresentationMode,
		ProductScopeLineElement element)
		throws Exception
	{		
		// Returns the set that the element's scope type assigns for targetPresentationMode, or
		// null when none applies.
		ProductScopePresentationSet result = null;
		
		ProductScopeType type = element.getProductScopeType();
		
		ProductScopePresentationMode presentationMode = 
			type.getProductScopePresentationMode();
		ProductScopePresentationSet productScopePresentationSet = 
			type.getProductScopePresentationSet();
		
		ProductScopePresentationMode newItemsPresentationMode = 
			type.getNewItemsPresentationMode();
		ProductScopePresentationSet newItemsPresentationSet = 
			type.getNewItemsPresentationSet();
		Integer newItemsDays = type.getHighlightNewItemsDays();
		
		ProductScopePresentationMode pendingRemovalPresentationMode = 
			type.getPendingRemovalPresentationMode();
		ProductScopePresentationSet pendingRemovalPresentationSet = 
			type.getPendingRemovalPresentationSet();
		Integer pendingRemovalDays = type.getHighlightPendingRemovalDays();
		
		ProductScopePresentationMode pendingInclusionPresentationMode = 
			type.getPendingInclusionPresentationMode();
		ProductScopePresentationSet pendingInclusionPresentationSet = 
			type.getPendingInclusionPresentationSet();
		Integer pendingInclusionDays = type.getHighlightPendingInclusionDays();
		
		// Status highlights are tried in a fixed priority: new, then pending removal, then
		// planned. Each applies only when its flag is true, its day count and set are present, and
		// its mode equals the target. The day count is checked here only for presence and is never
		// compared with anything.
		if((element.getIsNew() != null) && (element.getIsNew() == true)
			&& (newItemsDays != null) && (newItemsPresentationSet != null) 
			&& (newItemsPresentationMode != null) 
			&& (newItemsPresentationMode.equals(targetPresentationMode) == true))
		{
			result = newItemsPresentationSet;
		}
		else if((element.getIsPendingRemoval() != null) && (element.getIsPendingRemoval() == true) 
			&& (pendingRemovalDays != null) && (pendingRemovalPresentationSet != null) 
			&& (pendingRemovalPresentationMode != null) 
			&& (pendingRemovalPresentationMode.equals(targetPresentationMode) == true))
		{
			result = pendingRemovalPresentationSet;
		}
		else if((element.getIsPlanned() != null) && (element.getIsPlanned() == true) 
			&& (pendingInclusionDays != null) && (pendingInclusionPresentationSet != null) 
			&& (pendingInclusionPresentationMode != null) 
			&& (pendingInclusionPresentationMode.equals(targetPresentationMode) == true))
		{
			result = pendingInclusionPresentationSet;
		}
		
		/*
		 * The default background color presentation set is not used
		 * for products which are planned to be added to a scope.
		 */
		boolean isPlannedBackground = 
			(element.getIsPlanned() != null) && 
			(element.getIsPlanned() == true) && 
			(targetPresentationMode.equals(ProductScopePresentationMode.MentionTheBackgroundColor));
		
		// Falls back to the type's default set when no highlight matched and the default mode
		// equals the target. Example: a new element whose type maps new items to text color with
		// set A, and whose default mode is background color with set B, gets A for text color, B
		// for background and null for icon. A planned, non-new element would get null for
		// background even though the default mode matches.
		if((result == null) 
			&& (presentationMode.equals(targetPresentationMode) == true) 
			&& (isPlannedBackground == false))
		{
			result = productScopePresentationSet;
		}
		
		return result;
	}
	
	private List<ProductScopePresentationSet> getPresentationSets(
		List<ProductScopeLineElement> productElements)
		throws Exception
	{		
		// Gathers at most three sets, one for each mode. Returns null for an empty input or when
		// no mode found a set.
		List<ProductScopePresentationSet> result = null;
			
		if(productElements.isEmpty() == true)
		{
			return result;
		}
		
		boolean isSetFormatForLineFontColor = false;;
		boolean isSetFormatForLineBackgroundColor = false;
		boolean isSetFormatForLineIcon = false;
		
		List<ProductScopePresentationSet> productScopePresentationSetCollection
			= new ArrayList<ProductScopePresentationSet>();
		
		Iterator<ProductScopeLineElement> iterator = productElements.iterator();
		
		// The loop ends early once all three modes are filled. One element can fill several modes
		// in a single pass, and later elements only fill the modes still open.
		while((iterator.hasNext()) 
			&& ((isSetFormatForLineFontColor == false) || (isSetFormatForLineBackgroundColor == false)
			|| (isSetFormatForLineIcon == false)))
		{
			ProductScopeLineElement element = iterator.next();
			
			if(isSetFormatForLineFontColor == false)
			{
				ProductScopePresentationSet productScopePresentationSet
					= this.findPresentationSetByPresentationMode(
						ProductScopePresentationMode.MentionTheTextColor,
						element);

				if(productScopePresentationSet != null)
				{
					productScopePresentationSetCollection.add(productScopePresentationSet);
					isSetFormatForLineFontColor = true;
				}
			}
			
			if(isSetFormatForLineBackgroundColor == false)
			{
				ProductScopePresentationSet productScopePresentationSet
					= this.findPresentationSetByPresentationMode(
						ProductScopePresentationMode.MentionTheBackgroundColor,
						element);

				if(productScopePresentationSet != null)
				{
					productScopePresentationSetCollection.add(productScopePresentationSet);
					isSetFormatForLineBackgroundColor = true;
				}								
			}
			
			if(isSetFormatForLineIcon == false)
			{
				ProductScopePresentationSet productScopePresentationSet
					= this.findPresentationSetByPresentationMode(
						ProductScopePresentationMode.MentionTheIcon,
						element);

				if(productScopePresentationSet != null)
				{
					productScopePresentationSetCollection.add(productScopePresentationSet);
					isSetFormatForLineIcon = true;
				}									
			}
		}
		
		if(productScopePresentationSetCollection.isEmpty() == false)
		{
			result = productScopePresentationSetCollection;
		}
		
		return result;
	}
	
	private List<ProductScope> removeDuplicate(List<ProductScope> productScopeCollection)
	{
		// Keys scopes by getProductScopeId and keeps the first scope seen for each id. The result
		// follows the iteration order of HashMap.values(), not the input order.
		Map<Integer, ProductScope> map = new HashMap<Integer, ProductScope>();
		
		for (ProductScope productScope : productScopeCollection)
		{
			Integer productScopeId = productScope.getProductScopeId();
			
			if(map.containsKey(productScopeId) == false)
			{
				map.put(productScopeId, productScope);
			}
		}

		List<ProductScope> result = new ArrayList<ProductScope>(map.values());
		
		return result;
	}
}
