/*
 * Loads product catalogs from the database as read-only entities. find binds the identity into the
 * catalog select and reads the first row into a ProductCatalog. While building it, a second query
 * over the scope types of the catalog's product type sets its UI flags: row reordering, unit
 * marker editing, disabled grouping and the single scope type that applies. modify accepts only
 * unchanged catalogs and rejects every other state with an exception.
 */
package mobile.touch.repository.product;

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

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.product.ProductCatalog;

import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.rules.RulesChecker;

public class ProductCatalogRepository extends GenericBaseDbEntityRepository<EntityElement>
{	
	/**
	 * Column names here are the ones createIndexTable resolves; the identity's condition is bound
	 * onto this text by bindParameters.
	 */
	private static final String SelectQuery = "select ContainsProductTypeId, Description, Name, ProductCatalogId, IsAvailable from dbo_ProductCatalog";
	
	/**
	 * Returns one row per scope type of the given product type; DefinesUnits is 1 when at least
	 * one unit marker definition row exists for that scope type and 0 otherwise.
	 */
	private static final String SelectScopeInformationQuery =
		"select \t" +
			"pst.DefinesSequence as DefinesSequence, \t" +
			"pst.UserProductScopeDefinitionRuleSetId as UserProductScopeDefinitionRuleSetId, \t" +
			"pst.ProductScopeTypeId as ProductScopeTypeId, \t" +
			"case when exists \t" +
			"( \t\t" +
				"select 1 from dbo_ProductScopeTypeUnitMarkerDefinition pstumd \t\t" +
				"where pstumd.ProductScopeTypeId = pst.ProductScopeTypeId \t\t" +
				"limit 1 \t" +
			") \t" +
			"then 1 else 0 end as DefinesUnits from " +
		"dbo_ProductScopeType pst " +
		"where pst.ProductTypeId = @ProductTypeId";
	
	private static final String ModificationErrorMessage =
		Dictionary.getInstance().translate("f40ecc01-b410-4a76-a9d8-0927236c58fb", "Encja definicji dokumentu nie mo\u017ce by\u0107 zmodyfikowana", ContextType.Error);
	
	public ProductCatalogRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{
		super(repositoryIdentity);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
		
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		ProductCatalog entity = null; 
		
		// Only the first row is read; with no row, find returns null.
		if (reader.nextResult())
		{
			int[] indexTable = this.createIndexTable(reader);
			entity = this.createEntity(reader, indexTable);
			// Marked Unchanged so that modify accepts the catalog later.
			entity.setState(EntityState.Unchanged);
		}
		
		reader.close();
		
		return entity;
	}
	
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		switch (item.getState())
		{
			// An unchanged catalog goes back as is and nothing is written.
			case Unchanged:
				
				return item;
				
			// Catalogs are never written here, so any pending change is refused with the
			// modification error.
			case New:
			case Changed:
			case Deleted:
				
				throw new LibraryException(ModificationErrorMessage);
				
			// Any other state gets a separate unsupported-state error.
			default:
				
				throw new LibraryException(Dictionary.getInstance().
						translate("b9fad5ee-fe1f-46c6-97ba-05fc067117c9", "Nieobs\u0142ugiwany stan encji.", ContextType.Error));
		}
	}
	
	private ProductCatalog createEntity(IDataReader reader, int[] indexTable) throws Exception
	{
		// ContainsProductTypeId and Description are read with nullable getters; Name,
		// ProductCatalogId and IsAvailable with plain ones.
		Integer containsProductTypeId = reader.getNInt32(indexTable[0]);
		String description = reader.getNString(indexTable[1]);
		String name = reader.getString(indexTable[2]);
		Integer productCatalogId = reader.getInt32(indexTable[3]);
        Boolean isAvailable = reader.getBoolean(indexTable[4]);
		
		ProductCatalog result = new ProductCatalog();
		result.setContainsProductTypeId(containsProductTypeId);
		result.setDescription(description);
		result.setName(name);
		result.setProductCatalogId(productCatalogId);
		result.setIsAvailable(isAvailable);		
		
		// Needs ContainsProductTypeId set above, because the scope query is filtered by it.
		this.loadScopeInformation(result);		
		return result;
	}
	
	private int[] createIndexTable(IDataReader reader)
	{
		// Order matters: createEntity reads position 0 as ContainsProductTypeId through position 4
		// as IsAvailable.
		int[] result =
		{
			reader.getOrdinal("ContainsProductTypeId"),
			reader.getOrdinal("Description"),
			reader.getOrdinal("Name"),
			reader.getOrdinal("ProductCatalogId"),
            reader.getOrdinal("IsAvailable")
		};
		
		return result;
	}
	
	private void loadScopeInformation(ProductCatalog catalog) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SelectScopeInformationQuery);
		query.addSingleParameter("@ProductTypeId", DbType.Integer, catalog.getContainsProductTypeId());
		
		boolean definesSequence = false;
		boolean definesOrder = false;
		
		IDataReader reader = _connector.executeReader(query);
		
		int definesSequenceIdx = reader.getOrdinal("DefinesSequence");
		int definesOrderIdx = reader.getOrdinal("DefinesUnits");
		int userProductScopeDefinitionRuleSetIdIdx = reader.getOrdinal("UserProductScopeDefinitionRuleSetId");
		int productScopeTypeIdIdx = reader.getOrdinal("ProductScopeTypeId");
		
		// Evaluates each scope type's rule set against this catalog; rows whose rules fail do not
		// affect any flag.
		RulesChecker rulesChecker = new RulesChecker(catalog);
		
		int redefinesSequenceCount = 0;
		Integer singleProductScopeTypeId = null;
		
		// The loop reads every row until rows run out, so that every sequence-defining scope
		// type is counted.
		while (reader.nextResult())
		{
			boolean sequence = reader.getBoolean(definesSequenceIdx);
			boolean order = reader.getBoolean(definesOrderIdx);
			
			Integer userProductScopeDefinitionRuleSetId = reader.getInt32(userProductScopeDefinitionRuleSetIdIdx);
			Integer productScopeTypeId = reader.getInt32(productScopeTypeIdIdx);
			
			if (rulesChecker.getRulesResult(userProductScopeDefinitionRuleSetId))
			{
				// definesSequence and definesOrder latch: once a passing row sets one true, later
				// rows cannot reset it.
				if (!definesSequence)
				{
					definesSequence = sequence;
				}
				if (sequence)
				{	
					// Counts passing sequence-defining scope types and remembers the id of the
					// last one seen.
					redefinesSequenceCount++;
					singleProductScopeTypeId = productScopeTypeId;
				}
				if (!definesOrder)
				{
					definesOrder = order;
				}
			}
		}
		
		// Drops rule results cached while the rows were checked.
		rulesChecker.clearRulesResultCache();
		reader.close();
		
		// Example: rows A (rules pass, sequence), B (rules fail, sequence) and C (rules pass,
		// units only) give a count of 1, so reordering and unit marker editing are shown, grouping
		// is disabled and A's id becomes the single scope type.
		boolean onlyOneType = redefinesSequenceCount == 1 ? true : false;
		
		catalog.setUIShowReorderRows(definesSequence == true ? 1 : 0);
		catalog.setUIShowUnitMarkerEdit(definesOrder == true ? 1 : 0);
		catalog.setUIDisableGrouping(onlyOneType == true ? 1 : 0);
		
		// With zero or several sequence-defining types, the single scope type id is left unset.
		if (onlyOneType)
		{
			catalog.setSingleScopeTypeId(singleProductScopeTypeId);
		}
	}
}
