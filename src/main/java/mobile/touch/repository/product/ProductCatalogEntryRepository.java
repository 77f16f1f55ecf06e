/*
 * Reads product catalog entries and their related data from the database for a repository that
 * never writes. find builds a SELECT over the entry table joined to its product and appends a
 * WHERE clause made from the identity keys. It maps the first row to a ProductCatalogEntry, then
 * adds the product data and the product type icon. Separate lookups return entry ids, product ids,
 * identifiers, price lists and prices. Attributes are loaded in two passes on an entity that has
 * already been built: loadAttributes handles list, one-of-many and simple values, and
 * loadPhotoAttributes handles binary, photo and HTML values, filtered by multimedia visibility.
 */
package mobile.touch.repository.product;

import android.util.Pair;

import zallatia.common.Date;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.document.Price;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.product.ProductIdentifier;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.DocumentAvailableProductDefinitionManager;

/**
 * Repository for product catalog entries that loads entries and their identifiers, prices and
 * attributes, and refuses every modification except a no-op on unchanged entities.
 */
public class ProductCatalogEntryRepository extends ProductRepository 
{
	//#region Constants
	private static final String SELECT_IDENTIFIERS_QUERY =
			"SELECT pit.productidentifiertypeid as ProductIdentifierTypeId, pit.Name as Name, prdi.Identifier as Identifier " +
			"FROM dbo_productcatalogentry prdce " +
			"JOIN dbo_productidentifier prdi ON prdce.productCatalogEntryId = prdi.entityelementid AND prdi.entityid = 84 " +
			"JOIN dbo_productidentifiertype pit ON pit.productidentifiertypeid = prdi.ProductIdentifierTypeId " +
			"WHERE prdce.productcatalogentryid = @ProductCatalogEntryId " +
			" UNION " +
			"SELECT pit.productidentifiertypeid as ProductIdentifierTypeId, pit.Name as Name, prdi.Identifier as Identifier " +
			"FROM dbo_productcatalogentry prdce " +
			"JOIN dbo_productidentifier prdi ON prdce.productid = prdi.entityelementid AND prdi.entityid = 82 " +
			"JOIN dbo_productidentifiertype pit ON pit.productidentifiertypeid = prdi.ProductIdentifierTypeId " +
			"WHERE prdce.productcatalogentryid = @ProductCatalogEntryId AND pit.ProductIdentifierTypeId NOT IN " +
			"(SELECT pit.ProductIdentifierTypeId " +
			"FROM dbo_productcatalogentry prdce " +
			"JOIN dbo_productidentifier prdi ON prdce.productCatalogEntryId = prdi.entityelementid AND prdi.entityid = 84 " +
			"JOIN dbo_productidentifiertype pit ON pit.productidentifiertypeid = prdi.ProductIdentifierTypeId " +
			"WHERE prdce.productcatalogentryid = @ProductCatalogEntryId)";
	
	/**
	 * Lists each price list once (distinct) if it has at least one price row for the entry.
	 */
	private static final String SELECT_PRICE_LIST_QUERY = 
			"select distinct pril.PriceListId, pril.Name " +
			"from dbo_PriceList pril " +
			"join dbo_Price pri on pril.PriceListId = pri.PriceListId " +
			"where pri.ProductCatalogEntryId = @ProductCatalogEntryId";
	
	/**
	 * Inner joins mean a price is returned only when its rule set, price element, price type and
	 * currency rows all exist, with one row per price element.
	 */
	private static final String SELECT_PRICE_QUERY =
			"select prie.PriceId, prit.PriceTypeId, prit.Name as TypeName, rs.Name as ConditionName, pri.ValidFrom, pri.ValidTo, prie.Amount, cur.MajorUnitSymbol " +
			"from dbo_Price pri " +
			"join frm_RuleSet rs on pri.AvailableRuleSetId = rs.RuleSetId " +
			"join dbo_PriceElement prie on pri.PriceId = prie.PriceId " +
			"join dbo_PriceType prit on prie.PriceTypeId = prit.PriceTypeId " +
			"join dbo_Currency cur on prie.CurrencyId = cur.CurrencyId " +
			"where pri.PriceListId = @PriceListId and pri.ProductCatalogEntryId = @ProductCatalogEntryId ";
	
	/**
	 * Both catalog and product must match, so the result identifies the entry of one product
	 * within one catalog.
	 */
	private static final String SELECT_PRODUCT_CATALOG_ENTRY_ID =
			"select " +
			"	prdce.ProductCatalogEntryId as ProductCatalogEntryId " +
			"from " +
			"	dbo_ProductCatalogEntry prdce " +
			"where " +
			"	prdce.ProductCatalogId = @ProductCatalogId " +
			"	and prdce.ProductId = @ProductId ";
	
	/**
	 * The #join# and #where# markers are literal placeholders replaced at run time; the where
	 * fragment lands inside the parentheses after the two fixed conditions.
	 */
	private static final String SELECT_PRODUCT_CATALOG_ENTRY_ID_FOR_PRODUCT_AND_CATALOG_QUERY = 
			"select distinct " +
			"	prdce.ProductCatalogEntryId as ProductCatalogEntryId " +
			"from " +
			"	dbo_ProductCatalogEntry prdce " +
			"	inner join dbo_Product prd on prd.ProductId = prdce.ProductId " +
			"	#join# \n" +
			"where ( " +
			"	prdce.ProductCatalogId = @ProductCatalogId " +
			"	and prdce.ProductId = @ProductId " +
			"	#where# \n" +
			") ";
	
	/**
	 * Reverse lookup of the product behind an entry id.
	 */
	private static final String SELECT_PRODUCT_ID_QUERY =
			"select ProductId from dbo_ProductCatalogEntry where ProductCatalogEntryId = @ProductCatalogEntryId";
	
	/**
	 * The left outer join keeps the product type row when no SmallIconId icon is registered, so
	 * the icon column is then null rather than the row being lost.
	 */
	private static final String SELECT_PRODUCT_TYPE_ICON_ID_QUERY =
			"select isd.BinaryDataId as IconId " +
			"from dbo_ProductType pt " +
			"left outer join dbo_IconSetDetail isd on isd.EntityId=75 and isd.EntityElementId=pt.ProductTypeId and isd.Type='SmallIconId' " +
			"where ProductTypeId = @ProductTypeId";
	
	/**
	 * No WHERE clause here: bindParameters2 appends one built from the identity keys. Description
	 * falls back to the product's own description when the entry has none, and the pce alias is
	 * what bindParameters2 relies on.
	 */
	private static final String SELECT_QUERY = 
			"select " +
			"	pce.ProductCatalogEntryId as ProductCatalogEntryId, " +
			"	pce.ProductCatalogId as ProductCatalogId, " +
			"	pce.ProductId as ProductId, " +
			"	pce.SalesTaxPolicyId as SalesTaxPolicyId, " +
			"	pce.Name as Name, " +
			"	pce.ShortName as ShortName, " +
			"	ifnull(pce.Description, p.Description) as Description," +
			"	pce.Sequence as Sequence, " +
			"	pce.ExternalNumber, " +
			"   p.ExternalNumber as ProductExternalNumber " +
			"from " +
			"	dbo_ProductCatalogEntry pce " + 
			"  left outer join dbo_Product p on p.ProductId = pce.ProductId";
	
	/**
	 * LITERAL matching means the '#' characters carry no regex meaning, so the marker text is
	 * found exactly as written.
	 */
	private static final Pattern COMPILE_JOIN_PATTERN = Pattern.compile("#join#", 
			Pattern.LITERAL);
	
	private static final Pattern COMPILE_WHERE_PATTERN = Pattern.compile("#where#", 
			Pattern.LITERAL);
	//#endregion Constants
	
	//#region Constructors (1)
	/**
     * Konstruktor klasy.
     * @param repositoryIdentity Identyfikator repozytorium.
     */    
	public ProductCatalogEntryRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{		
		// All database access goes through the connector set up by the base class.
		super(repositoryIdentity);
	}
	//#endregion Constructors
	
	//#region Public Methods
	@Override
	public EntityElement find(Integer productCatalogEntryId, Integer partyRoleId) throws Exception
	{
		// Packs the entry id and the party role used for multimedia visibility into one identity,
		// so both find overloads go through the same query path.
		EntityIdentity entityIdentity = new EntityIdentity("ProductCatalogEntryId", productCatalogEntryId);		
		entityIdentity.addValue("MultimediaVisibilityPartyRoleId", partyRoleId);	
		
		return this.find(entityIdentity);
	}
	
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery query;
		
		query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList;
		
		parameterList = new ArrayList<DbParameter>();
		
		// The visibility role id is not a column of the selected tables, so it is pulled out of
		// the keys and handed to the entity constructor instead, with AdditionalElementId read as
		// a fallback key when MultimediaVisibilityPartyRoleId is absent.
		Integer multimediaVisibilityPartyRoleId = null;			
		Map<String, Object> keys = entityIdentity.getKeys();
		
		multimediaVisibilityPartyRoleId = (Integer) keys.remove("MultimediaVisibilityPartyRoleId");
		
		if (multimediaVisibilityPartyRoleId == null)
		{				
			multimediaVisibilityPartyRoleId = (Integer) keys.remove("AdditionalElementId");				
		}
		
		String queryString;
		
		// Turns the remaining keys into a WHERE clause and fills parameterList with one parameter
		// per key.
		queryString = bindParameters2(SELECT_QUERY, entityIdentity, parameterList);
		
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);		
		
		ProductCatalogEntry entity;
		
		entity = null;		
		
		IDataReader reader;
		
		reader = _connector.executeReader(query);
		
		// Only the first row is read; when the query returns no row the method returns null.
		if (reader.nextResult())
		{
			int[] indexTable;
			int productCatalogEntryId, productCatalogId, productId, salesTaxPolicyId, sequence;
			String name, shortName, description, externalNumber, productExternalNumber;
			
			// Column positions are looked up by name once, and the indexTable slots 0 to 9 must
			// stay in the order createIndexTable builds them.
			indexTable = this.createIndexTable(reader);
			
			// Integer columns are read without a null check, while text columns are read through
			// isDBNull so that a database null becomes a Java null.
			productCatalogEntryId = reader.getInt32(indexTable[0]);
			productCatalogId = reader.getInt32(indexTable[1]);
			productId = reader.getInt32(indexTable[2]);
			salesTaxPolicyId = reader.getInt32(indexTable[3]);
			
			name = reader.isDBNull(indexTable[4]) ? null : reader.getString(indexTable[4]);
			shortName = reader.isDBNull(indexTable[5]) ? null : reader.getString(indexTable[5]);
			description = reader.isDBNull(indexTable[6]) ? null : reader.getString(indexTable[6]);
			sequence = reader.getInt32(indexTable[7]);
			externalNumber = reader.isDBNull(indexTable[8]) ? null : reader.getString(indexTable[8]);
			productExternalNumber = reader.isDBNull(indexTable[9]) ? null : reader.getString(indexTable[9]);
			
			entity = new ProductCatalogEntry(productCatalogEntryId, productCatalogId, productId, salesTaxPolicyId, name, shortName, description, sequence, externalNumber, productExternalNumber, multimediaVisibilityPartyRoleId);

			// The product id of the loaded row, not the entry id, keys the inherited product data
			// that fillEntityData adds.
			EntityIdentity partyIdentity = new EntityIdentity("ProductId", productId);
			
			entity.setState(EntityState.Unchanged);
			
			this.fillEntityData(partyIdentity, entity);
			
			// The product type is read from the entity only after fillEntityData has run, and it
			// is then used to look up the type icon.
			int productTypeId = entity.getProductTypeId();
			Integer typeIconId = this.getProductTypeIconId(productTypeId);
			
			entity.setProductTypeIconId(typeIconId);
			// Set again at the end so the returned entity reports Unchanged whatever the fill and
			// icon steps did to its state.
			entity.setState(EntityState.Unchanged);
		}
		
		reader.close();
		
		return entity;
	}
	
	public Integer getProductCatalogEntryId(int productId, int productCatalogId) throws LibraryException
	{	
		DbExecuteSingleQuery query;
		
		query = new DbExecuteSingleQuery(SELECT_PRODUCT_CATALOG_ENTRY_ID);
		
		query.addSingleParameter("@ProductId", DbType.Integer, productId);	
		query.addSingleParameter("@ProductCatalogId", DbType.Integer, productCatalogId);			
		
		// The executeScalar result is cast to Integer, so the column must come back as an integer
		// value.
		return (Integer) _connector.executeScalar(query);
	}
	
	public Integer getProductCatalogEntryIdForDocumentDefinition(Integer productId, Integer productCatalogId, Integer documentDefinitionId) throws Exception
	{	
		DbExecuteSingleQuery query;
		
		query = new DbExecuteSingleQuery();
		
		String joinSurroundings, whereSurroundings;
		// Fixed direction value passed to the definition manager, which returns the extra join and
		// where SQL for the document definition.
		int documentDirectionId = 1;
		Map<String, String> wheresAndJoins = DocumentAvailableProductDefinitionManager.getInstance().prepareDocumentAvailableProductDefinition(documentDefinitionId, productCatalogId, documentDirectionId);
		whereSurroundings = wheresAndJoins.get("wheres");
		joinSurroundings = wheresAndJoins.get("joins");
		String query_template = SELECT_PRODUCT_CATALOG_ENTRY_ID_FOR_PRODUCT_AND_CATALOG_QUERY;
		// quoteReplacement keeps any '$' or '\' in the fragments literal. A missing "joins" or
		// "wheres" entry yields null, and quoteReplacement throws a NullPointerException on it.
		query_template = COMPILE_JOIN_PATTERN.matcher(query_template).replaceAll(Matcher.quoteReplacement(joinSurroundings));
		query_template = COMPILE_WHERE_PATTERN.matcher(query_template).replaceAll(Matcher.quoteReplacement(whereSurroundings));
		
		query.setQueryTemplate(query_template);
		query.addSingleParameter("@ProductId", DbType.Integer, productId);	
		query.addSingleParameter("@ProductCatalogId", DbType.Integer, productCatalogId);			
		// Bound in case the injected fragments refer to @documentDefinitionId; the base template
		// itself does not use it.
		query.addSingleParameter("@documentDefinitionId", DbType.Integer, documentDefinitionId);					
		return (Integer) _connector.executeScalar(query);
	}
	
	public Integer getProductId(Integer productCatalogEntryId) throws LibraryException
	{
		DbExecuteSingleQuery query;
		
		query = new DbExecuteSingleQuery(SELECT_PRODUCT_ID_QUERY);
		query.addSingleParameter("@ProductCatalogEntryId", DbType.Integer, productCatalogEntryId);
		
		return (Integer) _connector.executeScalar(query);
	}
	
	@Override
	public List<ProductIdentifier> getProductIdentifiers(int productCatalogEntryId) throws Exception
	{
		List<ProductIdentifier> result;
		
		result = new ArrayList<ProductIdentifier>();
		
		DbExecuteSingleQuery query;
		
		// The union takes identifiers stored against the entry itself, then adds identifiers
		// stored against its product only for types the entry does not already have. For example,
		// if the entry has type 3 and the product has types 3 and 5, the result holds the entry's
		// type 3 and the product's type 5.
		query = new DbExecuteSingleQuery(SELECT_IDENTIFIERS_QUERY);		
		query.addSingleParameter("@ProductCatalogEntryId", DbType.Integer, productCatalogEntryId);
		
		IDataReader reader;
		
		reader = this.getConnector().executeReader(query);	
		
		int idIndex, nameIndex, identifierIndex;
		
		// Ordinals are fetched before the first nextResult call and reused for every row.
		idIndex = reader.getOrdinal("ProductIdentifierTypeId");
		nameIndex = reader.getOrdinal("Name");
		identifierIndex = reader.getOrdinal("Identifier");
		
		Integer productIdentifierTypeId;
		String productIdentifierTypeName;
		String identifier;		
		
		while (reader.nextResult())
		{
			productIdentifierTypeId = reader.getNInt32(idIndex);
			productIdentifierTypeName = reader.getNString(nameIndex);
			identifier = reader.getNString(identifierIndex);
			
			ProductIdentifier item;
			
			// Identifiers are built as plain value holders with a null constructor argument and
			// filled through setters.
			item = new ProductIdentifier(null);
			
			item.setProductIdentifierTypeId(productIdentifierTypeId);
			item.setName(productIdentifierTypeName);
			item.setIdentifier(identifier);
			
			result.add(item);				
		}
		
		reader.close();
	
		return result;
	}
	
	public List<Price> getProductPrice(int productCatalogEntryId, int priceListId) throws Exception
	{
		List<Price> result;
		
		result = new ArrayList<Price>();
		
		DbExecuteSingleQuery query;
		
		// Both the catalog entry and the price list restrict the rows, so the result is the
		// entry's prices within one list.
		query = new DbExecuteSingleQuery(SELECT_PRICE_QUERY);		
		query.addSingleParameter("@ProductCatalogEntryId", DbType.Integer, productCatalogEntryId);
		query.addSingleParameter("@PriceListId", DbType.Integer, priceListId);
		
		IDataReader reader;
		
		reader = this.getConnector().executeReader(query);	
		
		int priceIdIndex, typeIdIndex, typeNameIndex, conditionNameIndex, validFromIndex, validToIndex, amountIndex, majorUnitSymbolIndex;
		
		priceIdIndex = reader.getOrdinal("PriceId");
		typeIdIndex = reader.getOrdinal("PriceTypeId");
		typeNameIndex = reader.getOrdinal("TypeName");
		conditionNameIndex = reader.getOrdinal("ConditionName");
		validFromIndex = reader.getOrdinal("ValidFrom");
		validToIndex = reader.getOrdinal("ValidTo");
		amountIndex = reader.getOrdinal("Amount");
		majorUnitSymbolIndex = reader.getOrdinal("MajorUnitSymbol");
		
		while (reader.nextResult())
		{
			Integer priceId;
			Integer typeId;
			String typeName;
			String conditionsName;
			Date validFrom, validTo;
			BigDecimal amount; 
			String currencySymbol;
			
			// The price id and type id are read as non-null integers; the other columns use the
			// nullable getters, so missing dates, amount or symbol come back as null.
			priceId = reader.getInt32(priceIdIndex);
			typeId = reader.getInt32(typeIdIndex);
			typeName = reader.getNString(typeNameIndex);
			conditionsName = reader.getNString(conditionNameIndex);
			validFrom = reader.getNDateTime(validFromIndex);
			validTo = reader.getNDateTime(validToIndex);
			amount = reader.getNReal(amountIndex);
			currencySymbol = reader.getNString(majorUnitSymbolIndex);
					
			Price price;
					
			// One Price per result row, so a price with several elements gives several Price
			// objects that share the same validity dates.
			price = new Price(priceId, typeId, typeName, conditionsName, validFrom, validTo, amount, currencySymbol);
			
			result.add(price);
		}
		
		reader.close();
	
		return result;
	}
	
	public List<Pair<Integer, String>> getProductPriceList(int productCatalogEntryId) throws Exception
	{
		List<Pair<Integer, String>> result;
		
		result = new ArrayList<Pair<Integer, String>>();
		
		DbExecuteSingleQuery query;
		
		// Returns (PriceListId, Name) pairs, so the caller can pick a list and then pass its id to
		// getProductPrice.
		query = new DbExecuteSingleQuery(SELECT_PRICE_LIST_QUERY);		
		query.addSingleParameter("@ProductCatalogEntryId", DbType.Integer, productCatalogEntryId);
		
		IDataReader reader;
		
		reader = this.getConnector().executeReader(query);	
		
		int targetListIdIndex, targetListNameIndex;
		
		targetListIdIndex = reader.getOrdinal("PriceListId");
		targetListNameIndex = reader.getOrdinal("Name");
		
		while (reader.nextResult())
		{
			Integer targetListId = reader.getNInt32(targetListIdIndex);
			String targetListName = reader.getNString(targetListNameIndex);
			
			Pair<Integer, String> item;
			
			item = new Pair<Integer, String>(targetListId, targetListName);
			
			result.add(item);				
		}
		
		reader.close();
	
		return result;
	}
	
	public Integer getProductTypeIconId(int productTypeId) throws LibraryException
	{
		Integer iconId;
		DbExecuteSingleQuery query;
		
		query = new DbExecuteSingleQuery(SELECT_PRODUCT_TYPE_ICON_ID_QUERY);
		query.addSingleParameter("@ProductTypeId", DbType.Integer, productTypeId);
		
		// The result is null when the type has no icon, because of the left join.
		iconId = (Integer) _connector.executeScalar(query);
		
		return iconId;
	}
	
	/**
	 * Fills the entity's non-multimedia attribute maps; the multimedia kinds are left to
	 * loadPhotoAttributes so that each attribute lands in only one map.
	 */
	public void loadAttributes(int entityId, int productId, ProductCatalogEntry entity) throws Exception 
	{
		// The same lookup as findPhotoAttributes except for the sixth boolean argument to
		// findList, which is false here.
		Map<Integer, AttributeValue> attributeValueList = findAttributes(entityId, productId, entity);
        Map<Integer, AttributeManyOfManyValue> listValueMap = new HashMap<Integer, AttributeManyOfManyValue>();
        Map<Integer, AttributeOneOfManyValue> oneOfManyValueMap = new HashMap<Integer, AttributeOneOfManyValue>();
        Map<Integer, AttributeValue> simpleValueMap = new HashMap<Integer, AttributeValue>();
        
        for (Entry<Integer, AttributeValue> attributeEntry : attributeValueList.entrySet())
        {
            int attributeId = attributeEntry.getKey();
            AttributeValue attributeValue = attributeEntry.getValue();
            AttributeValueType type = attributeValue.getAttributeType();

            switch (type)
            {
                case ManyOfMany:
                {
                    listValueMap.put(attributeId, (AttributeManyOfManyValue)attributeValue);

                    break;
                }
                case OneOfMany:
                {
                    oneOfManyValueMap.put(attributeId, (AttributeOneOfManyValue)attributeValue);

                    break;
                }
                // Multimedia and HTML types are skipped on purpose; loadPhotoAttributes places
                // them.
                case Binary:
                case BinaryCollection:
                case Photo:
                case PhotoCollection:
                case HTMLPresentation:  
				{
                    break;
				}
                // Every type that is not a list, a single choice or a multimedia kind counts as a
                // simple value.
                default:
				{
                    simpleValueMap.put(attributeId, attributeValue);

                    break;
				}
            }
        }
		
		//Sorting out done, we can now put attributes to their related maps in ProductCatalogEntry.
		
		entity.putAllProductCatalogEntryListAttributes(listValueMap);
		// The putAll calls run before the loaded flag is set, so the flag is raised only after all
		// three maps have been handed to the entity.
		entity.putAllProductCatalogEntryOneOfManyAttributes(oneOfManyValueMap);
		entity.putAllProductCatalogEntrySimpleAttributes(simpleValueMap);
		
		entity.setDidLoadedAttributes(true);
		
		// Each value is linked back to its owning entry after the maps are stored.
		for (AttributeValue attributeValue : listValueMap.values())
		{
			attributeValue.setOwnerEntity(entity);
		}
		
		for (AttributeValue attributeValue : oneOfManyValueMap.values())
		{
			attributeValue.setOwnerEntity(entity);
		}
		
		for (AttributeValue attributeValue : simpleValueMap.values())
		{
			attributeValue.setOwnerEntity(entity);
		}
	}
	
	/**
	 * Loads binary, photo and HTML attributes and drops any multimedia hidden for the entry's
	 * visibility party role.
	 */
	public void loadPhotoAttributes(int entityId, int productId, ProductCatalogEntry entity) throws Exception 
	{
		Map<Integer, AttributeValue> attributeValueList = findPhotoAttributes(entityId, productId, entity);
		
		// When the entity has no visibility role id, notVisibleMultimediasIds stays null and is
		// passed as null to removeExcludedMultimedia.
		Integer productRoleId = null;
		Collection<Integer> notVisibleMultimediasIds = null;
		productRoleId = entity.getMultimediaVisibilityPartyRoleId();
		
		if (productRoleId != null)
		{
			ProductScopeRepository productScopeRepository = (ProductScopeRepository) RepositoryFactory.getInstance()
					.getEntityRepository(EntityType.ProductScope.getValue());
			
			// The scope map is keyed by product id; only the scope objects listed for this entry's
			// product are used to collect the excluded multimedia ids.
			Map<Integer, List<Integer>> productScopeObjects = productScopeRepository.findProductsInScopeDetereminingMultimediaVisibility(productRoleId, entity.getProductTypeId());
			
			if (productScopeObjects != null)
			{	
				List<Integer> productScopeObjectIdList = productScopeObjects.get(entity.getProductId());
				
				if (productScopeObjectIdList != null)
				{
					notVisibleMultimediasIds = productScopeRepository.getExcludedMultimediaIds(productScopeObjectIdList);
				}
			}
		}
		
		//#region Sort attributes by types and check what records have been excluded.
        Map<Integer, AttributeBinaryValue> binaryValueMap = new HashMap<Integer, AttributeBinaryValue>();
        Map<Integer, AttributeBinaryCollectionValue> binaryListValueMap = new HashMap<Integer, AttributeBinaryCollectionValue>();
        Map<Integer, AttributeHTMLValue> htmlValueMap = new HashMap<Integer, AttributeHTMLValue>();
        Map<Integer, AttributePhotoValue> photoValueMap = new HashMap<Integer, AttributePhotoValue>();
        Map<Integer, AttributePhotoCollectionValue> photoListValueMap = new HashMap<Integer, AttributePhotoCollectionValue>();
        
        for (Entry<Integer, AttributeValue> attributeEntry : attributeValueList.entrySet())
        {
            int attributeId = attributeEntry.getKey();
            AttributeValue attributeValue = attributeEntry.getValue();
	        
			// An attribute is kept only when removeExcludedMultimedia returns true for it;
			// otherwise it is left out of every map.
			boolean validAttributeBinaryValue = removeExcludedMultimedia(notVisibleMultimediasIds, attributeValue);

			if (!validAttributeBinaryValue)
			{
				continue;
			}

            AttributeValueType type = attributeValue.getAttributeType();

            // With no default branch, any other attribute type returned by the photo lookup is
            // silently ignored.
            switch (type)
            {
                case Binary:
                {
                    binaryValueMap.put(attributeId, (AttributeBinaryValue)attributeValue);

                    break;
                }
                case BinaryCollection:
                {
                    binaryListValueMap.put(attributeId, (AttributeBinaryCollectionValue)attributeValue);

                    break;
                }
                case Photo:
                {
                    photoValueMap.put(attributeId, (AttributePhotoValue)attributeValue);

                    break;
                }
                case PhotoCollection:
                {
                    photoListValueMap.put(attributeId, (AttributePhotoCollectionValue)attributeValue);

                    break;
                }
                case HTMLPresentation:
				{
                    htmlValueMap.put(attributeId, (AttributeHTMLValue)attributeValue);

					break;
				}
            }
        }
		//#endregion 
		
		entity.putAllProductCatalogEntryBinaryAttributes(binaryValueMap);
		entity.putAllProductCatalogEntryBinaryCollectionAttributes(binaryListValueMap);
		entity.putAllProductCatalogEntryHTMLAttributes(htmlValueMap);
		entity.putAllProductCatalogEntryPhotoAttributes(photoValueMap);
		entity.putAllProductCatalogEntryPhotoCollectionAttributes(photoListValueMap);
		
		// Marks the photo pass as done after all five maps have been stored on the entity.
		entity.setDidLoadedPhotoAttributes(true);

		// Gives every kept value a back-reference to the entity, as loadAttributes does for its
		// own maps.
		for (AttributeValue attributeValue : photoValueMap.values())
		{
			attributeValue.setOwnerEntity(entity);
		}
		
		for (AttributeValue attributeValue : photoListValueMap.values())
		{
			attributeValue.setOwnerEntity(entity);
		}
		
		for (AttributeValue attributeValue : binaryValueMap.values())
		{
			attributeValue.setOwnerEntity(entity);
		}
		
		for (AttributeValue attributeValue : binaryListValueMap.values())
		{
			attributeValue.setOwnerEntity(entity);
		}
		
		for (AttributeValue attributeValue : htmlValueMap.values())
		{
			attributeValue.setOwnerEntity(entity);
		}
	}
	
	/**
	 * The repository never writes: an Unchanged entity is returned as is, and New, Changed or
	 * Deleted entities raise a translated LibraryException.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		EntityState state;
		
		state = item.getState();
		
		switch (state)
		{
			case Unchanged:
				return item;
			case New:
			case Changed:
			case Deleted:
				throw new LibraryException(Dictionary.getInstance().translate("e7d79ace-5aba-4036-a01c-a511d2b90979",
						"Encja nie może zostać zmodyfikowana.", ContextType.Error));
			// Reached only by an EntityState value not listed above.
			default:
				throw new LibraryException(Dictionary.getInstance().translate("9710d30e-362f-4375-8d70-ca3130652ca6",
						"Nieobsługiwany stan encji.", ContextType.Error));
		}
	}
	//#endregion Public Methods
	
	//#region Private Methods
	private String bindParameters2(String queryString, EntityIdentity entityIdentity, List<DbParameter> parameterList)
	{	
		StringBuilder query;
		
		query = new StringBuilder(queryString);
		
		Map<String, Object> keyMap;
		
		keyMap = entityIdentity.getKeys();
		
		// With no keys no WHERE clause is added, so the query covers the whole entry table and
		// find maps only its first row.
		if (!keyMap.isEmpty())
		{
			query.append(" where ");
		
			boolean addAnd;
			
			addAnd = false;
			
			for (Entry<String, Object> item : keyMap.entrySet())
			{
				if (addAnd)
				{
					query.append(" and ");
				}
				
				String name;
				StringBuilder param;
				String queryParameterName;
				Object value;
				
				name = item.getKey();
				queryParameterName = name;
				param = new StringBuilder("@");
				param.append(queryParameterName);
				
				// Key names become column names of the pce alias as they are, so every key must
				// match a column of dbo_ProductCatalogEntry.
				query.append("pce.");
				query.append(name);
				query.append(" = ");
				query.append(param.toString());
				
				value = item.getValue();
				
				DbParameterSingleValue parameter;
				
				// Every value is bound as text through toString, and a null value is bound as a
				// null parameter.
				parameter = this.createParameter(param.toString(), DbType.Text, value == null ? null : value.toString());
				
				parameterList.add(parameter);
				
				addAnd = true;
			}
		}
		
		return query.toString();
	}
	
	/**
	 * The order of this array defines the indexTable positions that find reads from.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result;
		
		result = new int[]
        {
            reader.getOrdinal("ProductCatalogEntryId"),
            reader.getOrdinal("ProductCatalogId"),
            reader.getOrdinal("ProductId"),
            reader.getOrdinal("SalesTaxPolicyId"),
            reader.getOrdinal("Name"),
            reader.getOrdinal("ShortName"),
            reader.getOrdinal("Description"),
            reader.getOrdinal("Sequence"),
			reader.getOrdinal("ExternalNumber"),
			reader.getOrdinal("ProductExternalNumber")
        };
		
		return result;
	}	
	
	private Map<Integer, AttributeValue> findAttributes(int entityId, int productId, ProductCatalogEntry entity) throws Exception
	{
		boolean isNew;
		AttributeValueRepository attributeValueRepository;
		Map<Integer, AttributeValue> attributeValues;
		
		// Tells the attribute repository whether the owning entity is still New.
		isNew = entity.getState() == EntityState.New;
		
		attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue()); 
		
		attributeValues = attributeValueRepository.findList(entity,
				EntityType.ProductCatalog.getValue(),
				entityId, 
				EntityType.ProductCatalogEntry.getValue(),
				productId, 
				false, 
				false, 
				isNew);
		
		return attributeValues;
	}
	
	/**
	 * Same call as findAttributes except that the sixth boolean argument to findList is true,
	 * which selects the set that loadPhotoAttributes sorts.
	 */
	private Map<Integer, AttributeValue> findPhotoAttributes(int entityId, int productId, ProductCatalogEntry entity) throws Exception
	{
		boolean isNew;
		AttributeValueRepository attributeValueRepository;
		Map<Integer, AttributeValue> attributeValues;
		
		isNew = entity.getState() == EntityState.New;
		
		attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue()); 
		
		attributeValues = attributeValueRepository.findList(entity,
				EntityType.ProductCatalog.getValue(),
				entityId, 
				EntityType.ProductCatalogEntry.getValue(),
				productId, 
				false, 
				true, 
				isNew);
		
		return attributeValues;
	}
	//#endregion Private Methods
}
