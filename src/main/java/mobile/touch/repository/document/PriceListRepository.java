/*
 * Reads prices, price elements and price list availability data from the local database through
 * one connector, and filters rows by rule sets. Query text lives in constants. Each public method
 * binds its parameters, sometimes splices a comma-separated id list into the text, runs the query
 * and maps the rows into Price, PriceList or maps of ids grouped by rule set. loadPriceCollection
 * and loadPriceForProductScopeObjectCollection share a per-instance cache of rule set results,
 * which is reset whenever a different document object is passed in. findPrice chains the
 * consumer-promotion overload of loadPriceRuleSetCollection with
 * loadPriceElementCollectionWithPriceType and keeps the cheapest result.
 */
package mobile.touch.repository.document;

import android.util.SparseArray;

import zallatia.common.CSVUtil;
import zallatia.common.CSVUtilElementCreator;
import zallatia.common.Date;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Price;
import mobile.touch.domain.entity.document.PriceList;
import mobile.touch.domain.entity.document.PriceListCollection;

import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

/**
 * Each instance keeps its own rule set cache and its own connector reference, so results cached by
 * one instance are never seen by another.
 */
public class PriceListRepository
{
//	CONST---------------------------------------------------------------------

	private static final String SelectPriceListRuleSetQuery = 
		"select docpld.AvailabilityRuleSetId as AvailabilityRuleSetId, "
		+ "docpld.PriceListId as PriceListId, "
		+ "pril.PricesIncludeSuppliers as PricesIncludeSuppliers "
		+ "from dbo_DocumentPriceListDefinition docpld "
			+ "join dbo_PriceList pril on docpld.PriceListId = pril.PriceListId "
		+ "where docpld.DocumentDefinitionId = @DocumentDefinitionId";

	private static final String SelectPriceQuery = 
		"select pri.PriceId, pri.AvailableRuleSetId from dbo_Price pri " +
		 "where pri.ProductCatalogEntryId = @ProductCatalogEntryId " +
			"and PriceListId in (@PriceListIds) " +
			"and datetime('now','localtime') " +
			"between ifnull(datetime(pri.ValidFrom), datetime('now','localtime')) " +
			"and ifnull(datetime(pri.ValidTo), datetime('now','localtime'))";
		
	/**
	 * Unlike the other price queries, this one filters on a fixed EntityId value and joins the
	 * price type to return IsNetPrice per element. Its validity window compares the stored
	 * ValidFrom and ValidTo columns directly, without wrapping them in datetime().
	 */
	private static final String SelectPriceForProductScopeObjectQuery =
		"select prie.PriceElementId, pri.AvailableRuleSetId, prie.Amount, prit.IsNetPrice from dbo_Price pri " +
			"inner join dbo_PriceElement prie on (prie.PriceId = pri.PriceId) " +
			"inner join dbo_PriceType prit on prit.PriceTypeId = prie.PriceTypeId " +
			"where pri.EntityId = 264 and pri.ProductCatalogEntryId = @ProductCatalogEntryId " +
			"and prie.PriceTypeId = @PriceTypeId " +
			"and datetime('now','localtime') " +
			"between ifnull(pri.ValidFrom, datetime('now','localtime')) " +
			"and ifnull(pri.ValidTo, datetime('now','localtime'))";
	
		
	private static final String SelectPriceOnePriceListQuery = 
		"select pri.PriceId, pri.AvailableRuleSetId from dbo_Price pri " +
			"join dbo_ProductCatalogEntry pce " + 
				"on pce.ProductCatalogEntryId = pri.ProductCatalogEntryId " +
		 	"where pce.ProductId = @ProductId " +
			"and pce.ProductCatalogId = ifnull(@ProductCatalogId, pce.ProductCatalogId) " +
			"and pri.PriceListId = @PriceListId " +
			"and datetime('now','localtime') " +
			"between ifnull(datetime(pri.ValidFrom), datetime('now','localtime')) " +
			"and ifnull(datetime(pri.ValidTo), datetime('now','localtime'))";
	
	private static final String SelectPriceCollectionQuery =
		"select pri.ProductCatalogEntryId, prie.PriceElementId, pri.AvailableRuleSetId, prie.Amount from dbo_Price pri " +
			"join dbo_PriceElement prie ON prie.PriceId = pri.PriceId " +
			"join dbo_PriceType prit ON prie.PriceTypeId = prit.PriceTypeId AND prit.IsNetPrice = @IsNetto " +
			"where pri.PriceListId = @PriceListId " +
			"and datetime('now','localtime') " +
			"between ifnull(datetime(pri.ValidFrom), datetime('now','localtime')) " +
			"and ifnull(datetime(pri.ValidTo), datetime('now','localtime'))";
			
	private static final String SelectPriceElementQuery =
		"select prie.Amount, prit.IsNetPrice, prie.PriceElementId from dbo_PriceElement prie " +
			"inner join dbo_DocumentDefinition docd on docd.PriceTypeId = prie.PriceTypeId " +
				"and docd.DocumentDefinitionId = @DocumentDefinitionId " +
			"inner join dbo_PriceType prit on prit.PriceTypeId = docd.PriceTypeId " +
		"where prie.PriceId in (@PriceId)";
	
	private static final String SelectPriceElementWithPriceTypeQuery =
		"select \n" +
			"\tprie.Amount, \n" +
			"\tprit.IsNetPrice, \n" +
			"\tprie.PriceElementId \n" +
			"from dbo_PriceElement prie \n" +
			"\tinner join dbo_PriceType prit on prit.PriceTypeId = prie.PriceTypeId\n" +
			"where \n" +
			"\tprie.PriceId in (@PriceId) \n" +
			"\tand prit.PriceTypeId = @PriceTypeId";
	
	private static final String SelectPriceForConsumerPromotionObjectQuery =
		"select pri.PriceId, pri.AvailableRuleSetId from dbo_PriceElement pe " +
			"inner join dbo_Price pri on pri.PriceId = pe.PriceId " +
			"inner join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = pri.ProductCatalogEntryId " +
			"inner join dbo_ConsumerPromotionObjectCategoryProductCatalog cpocpc on cpocpc.ProductCatalogId = pce.ProductCatalogId " +
			"where pce.ProductId = @ProductId and pri.PriceListId = @PriceListId " +
			"and cpocpc.ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId " +
			"and pe.PRiceTypeId = @PriceTypeId " +
			"and datetime(@Date,'localtime') " +
			"between ifnull(datetime(pri.ValidFrom), datetime(@Date,'localtime')) " +
			"and ifnull(datetime(pri.ValidTo), datetime(@Date,'localtime'))";
	
	/**
	 * The ordering plus limit 1 returns at most one row: the lowest ProductCatalogId first and,
	 * within it, the smallest Amount. Example: rows (catalog 2, 5.00), (catalog 1, 8.00), (catalog
	 * 1, 7.00) give catalog 1 at 7.00. The inner join on the sales tax policy drops catalog
	 * entries that have none.
	 */
	private static final String SelectPriceElementWithPriceTypeAndTaxQuery =
		"select \n" +
			"\tprie.Amount as Amount, \n" +
			"\tprit.IsNetPrice as IsNetPrice, \n" +
			"\tprie.PriceElementId as PriceElementId, \n" +
			"   sp.TaxationRate as TaxationRate\n" +
			"from dbo_PriceElement prie \n" +
			"   inner join dbo_Price p on p.PriceId = prie.PriceId\n" +
			"\tinner join dbo_PriceType prit on prit.PriceTypeId = prie.PriceTypeId\n" +
			"   inner join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = p.ProductCatalogEntryId\n" +
			"    inner join dbo_SalesTaxPolicy sp on sp.SalesTaxPolicyId = pce.SalesTaxPolicyId\n" +
			"where \n" +
			"\tprie.PriceId in (@PriceId) \n" +
			"\tand prit.PriceTypeId = @PriceTypeId\n" +
			"   and pce.ProductId = @ProductId\n" +
			"   and pce.ProductCatalogId = ifnull(@ProductCatalogId, pce.ProductCatalogId)\n" +
			"order by pce.ProductCatalogId, prie.Amount limit 1"; 
	
	/**
	 * Has no filter: every supplier mapping row is read, and loadPriceListSupplierDefinition
	 * groups the rows by price list.
	 */
	private static final String SelectPriceListSupplierDefinitionQuery =
		"select prilsd.PriceListId, prilsd.PartyRoleId from dbo_PriceListSupplierDefinition prilsd ";
	
	/**
	 * Used by getPriceType; an unknown price type id yields no row.
	 */
	private static final String SelectPriceTypeQuery =
		"SELECT IsNetPrice FROM dbo_PriceType WHERE PriceTypeId = @PriceTypeId";
	
//	PRIVATE VARIABLE----------------------------------------------------------	
		
	/**
	 * Przechowuje informacje o sprawdzonych juz RuleSetList
	 */
	Map<Integer, Boolean> _calculatedRulesSets = new HashMap<Integer, Boolean>();
	
	/**
	 * Dokument, dla ktorego wyliczono wyniki w _calculatedRulesSets
	 */
	private BasicDocument _calculatedRulesSetsContext;
	
	/**
	 * Resolved once in the constructor and used by every query method. Each method opens a reader
	 * on it, reads its rows and closes the reader before returning.
	 */
	private IDbConnector _connector;
	
//	CONSTRUCTOR---------------------------------------------------------------
	
	/**
	 * Konstruktor
	 */
	public PriceListRepository()
		throws Exception
	{
		// All queries of this instance therefore run on the connector held by the database manager
		// at construction time.
		this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}
	
	/**
	 * Binds the shared rule set cache to a document. The check uses reference identity: passing
	 * the same document object keeps the cached results, while any other object, even an equal
	 * one, clears the map first. A null context counts as a document too, so passing null twice in
	 * a row keeps the cache.
	 */
	private void useRuleSetCacheFor(BasicDocument context)
	{
		if(this._calculatedRulesSetsContext != context)
		{
			// Clearing must come before switching because the cached results were evaluated
			// against the previous document and may differ for the new one.
			this._calculatedRulesSets.clear();
			this._calculatedRulesSetsContext = context;
		}
	}
	
//	METHOD--------------------------------------------------------------------

	/**
	 * Pobiera konkretna cene ze wzgledu na parametry przekazane jako argumenty
	 * metody
	 * 
	 * @param productId
	 *            - id produktu
	 * @param consumerPromotionObjectCategoryId
	 *            - id kategorii konsumenta
	 * @param priceListId
	 *            - id cennika
	 * @param priceTypeId
	 *            - id typu ceny
	 * @param createDate
	 *            - data
	 * @return Model z cena
	 * @throws Exception
	 */
	public Price findPrice(
		Integer productId, 
		Integer consumerPromotionObjectCategoryId, 
		Integer priceListId, 
		Integer priceTypeId, 
		Date createDate)
		throws Exception
	{
		// Stays null when no price survives the rule sets and the type filter; the method then
		// returns null.
		Price price = null;
		List<Integer> priceIdCollection = new ArrayList<Integer>();
		
		// Calls the int overload, so a null productId, category, price list or price type throws
		// NullPointerException on unboxing. The date filter applies only in this step; the element
		// load that follows does not recheck validity.
		Map<Integer, List<Integer>> priceRuleSetCollection = 
			this.loadPriceRuleSetCollection(
				productId, 
				consumerPromotionObjectCategoryId, 
				priceListId, 
				priceTypeId, 
				createDate);
		
		for(Map.Entry<Integer, List<Integer>> priceRuleSetEntry : priceRuleSetCollection.entrySet())
		{
			int ruleSetId = priceRuleSetEntry.getKey();
			// This loop neither reads nor fills the instance rule set cache, so every call
			// evaluates its rule sets afresh.
			RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);
			
			// A rule set that the manager does not return drops its whole group of prices, unlike
			// loadPriceCollection, which keeps such rows. The rule set receives this repository as
			// its evaluation argument rather than a document.
			if((ruleSet != null) && (ruleSet.evaluate(this) == true))
			{
				priceIdCollection.addAll(priceRuleSetEntry.getValue());
			}
		}
		
		// Loads only elements of the requested price type for the surviving price ids; a price
		// without such an element contributes nothing.
		List<Price> priceCollection = this.loadPriceElementCollectionWithPriceType(priceIdCollection, priceTypeId);
		
		for(Price item : priceCollection)
		{
			if (item == null)
				continue;
			
			// The strictly-less comparison keeps the first of equally cheap items. Example:
			// amounts 10.50, 9.99, 9.99 in that order return the first 9.99 element.
			if(price == null || item.getAmount().compareTo(price.getAmount()) < 0)
			{
				price = item;
			}
		}
		
		return price;
	}
	
	/**
	 * Zwraca kwote dla konkretnego id ceny, typu ceny oraz id produktu
	 * @param priceCollection - id ceny
	 * @param priceTypeId - id typu ceny
	 * @param productId - id produktu
	 * @param productCatalogId - id katalogu produktow, opcjonalny
	 * @return Model z cena
	 * @throws Exception 
	 */
	public Price getPriceElementWithPriceTypeAndTax(List<Integer> priceCollection, Integer priceTypeId, Integer productId, Integer productCatalogId)
		throws Exception
	{
		Price result = null;
		
		// The ids are joined into text and substituted for @PriceId, since the in-list is not a
		// bound parameter.
		String priceList = CSVUtil.arrayListToString(priceCollection);
		
		String queryStr = 
			PriceListRepository.SelectPriceElementWithPriceTypeAndTaxQuery.replace("@PriceId", priceList);

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.addSingleParameter("@PriceTypeId", DbType.Integer, priceTypeId);
		query.addSingleParameter("@ProductId", DbType.Integer, productId);
		// Passing null for productCatalogId lets the query accept entries from any catalog of the
		// product.
		query.addSingleParameter("@ProductCatalogId", DbType.Integer, productCatalogId);
		query.setQueryTemplate(queryStr);
		
		IDataReader reader = this._connector.executeReader(query);
		
		int amountIdIdx = reader.getOrdinal("Amount");
		int isNetPriceIdx = reader.getOrdinal("IsNetPrice");
		int priceElementIdIdx = reader.getOrdinal("PriceElementId");
		int taxationRateIdx = reader.getOrdinal("TaxationRate");
		
		// The query's limit 1 means at most one row, so a single read suffices; when no row comes
		// back the method returns null.
		if (reader.read())
		{
			BigDecimal amount = reader.getReal(amountIdIdx);
			boolean isNetPrice = reader.getBoolean(isNetPriceIdx);
			int priceElementId = reader.getInt32(priceElementIdIdx);
			BigDecimal taxationRate = reader.getNReal(taxationRateIdx);
			
			// The fourth constructor argument is null, and the taxation rate from the product's
			// sales tax policy is carried in the fifth.
			result = new Price(amount, isNetPrice, priceElementId, null, taxationRate);
		}
	
		reader.close();
		
		return result;
	}
	
	/**
	 * Zwraca informacje czy do elementu ceny przypisany typ ceny typu netto.
	 * @param priceTypeId - id typu ceny
	 * @return IsNetPrice
	 * @throws LibraryException
	 */
	public boolean getPriceType(int priceTypeId)
		throws LibraryException
	{
		// Defaults to false, so an unknown price type id is reported the same way as a price type
		// that is not net.
		boolean result = false;
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue priceTypeIdParam = new DbParameterSingleValue();
		
		priceTypeIdParam.setName("@PriceTypeId");
		priceTypeIdParam.setType(DbType.Integer);
		priceTypeIdParam.addValue(priceTypeId);
		parameterList.add(priceTypeIdParam);
		
		query.setQueryTemplate(PriceListRepository.SelectPriceTypeQuery);
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);
		
		int isNetPriceOrdinal = reader.getOrdinal("IsNetPrice");
		
		if(reader.read())
		{
			result = reader.getBoolean(isNetPriceOrdinal);
		}
		
		reader.close();
		
		return result;
	}
	
	/**
	 * Pobiera liste cen powiazanych z cennikiem
	 * @param priceListId - identyfikator cennika
	 * @param isNetto - cena netto lub nie
	 * @param conext
	 * @return Map<Integer /ProductCatalogEntryId/, Price>()
	 * @throws Exception 
	 */
	public Map<Integer, Price> loadPriceCollection(int priceListId, boolean isNetto, BasicDocument conext)
		throws Exception
	{
		Map<Integer, Price> result = new HashMap<Integer, Price>();
		this.useRuleSetCacheFor(conext);
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue priceListIdParam = new DbParameterSingleValue();
		DbParameterSingleValue isNettoParam = new DbParameterSingleValue();

		priceListIdParam.setName("@PriceListId");
		priceListIdParam.setType(DbType.Integer);
		priceListIdParam.addValue(priceListId);

		isNettoParam.setName("@IsNetto");
		isNettoParam.setType(DbType.Integer);
		// The flag is bound as the integer 1 or 0 because the parameter is declared with
		// DbType.Integer.
		isNettoParam.addValue(isNetto ? 1 : 0);

		parameterList.add(priceListIdParam);
		parameterList.add(isNettoParam);

		query.setQueryTemplate(PriceListRepository.SelectPriceCollectionQuery);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);
		
		int productCatalogEntryIdOrdinal = reader.getOrdinal("ProductCatalogEntryId");
		int priceElementIdOrdinal = reader.getOrdinal("PriceElementId");
		int availableRuleSetIdOrdinal = reader.getOrdinal("AvailableRuleSetId");
		int amountOrdinal = reader.getOrdinal("Amount");
		
		while (reader.read())
		{
			// The rule set id is read first, so rows that fail their rule set never read the
			// remaining columns.
			int availableRuleSetId = reader.getInt32(availableRuleSetIdOrdinal);			
			boolean isValid = true;
			
			// Rule set results are cached on this instance by rule set id and are cleared whenever
			// a different document is passed in. The first evaluation therefore decides every later
			// row and call with the same id for the same document.
			if(this._calculatedRulesSets.containsKey(availableRuleSetId))
			{
				isValid = this._calculatedRulesSets.get(availableRuleSetId);
			}
			else
			{
				RuleSet ruleSet = RulesManager.getInstance().getRuleSet(availableRuleSetId);
				
				// A rule set id that the manager cannot resolve leaves isValid true, and that true
				// is cached as well, so such prices are kept for every later row of the same
				// document.
				if(ruleSet != null)
				{
					isValid = ruleSet.evaluate(conext);
				}
				
				this._calculatedRulesSets.put(availableRuleSetId, isValid);
			}
			
			if(isValid == true)
			{
				// Passing rows are grouped by ProductCatalogEntryId, keeping exactly one Price per
				// entry in the result map.
				int productCatalogEntryId = reader.getInt32(productCatalogEntryIdOrdinal);
				BigDecimal amount = reader.getReal(amountOrdinal);
				int priceElementId = reader.getInt32(priceElementIdOrdinal);
				Price price = result.get(productCatalogEntryId);
				
				if(price == null)
				{
					// The net flag comes from the argument rather than the row; the query's join
					// condition on IsNetPrice already makes every row match it.
					Price newPrice = new Price(amount, isNetto, priceElementId);					
					result.put(productCatalogEntryId, newPrice);
				}
				else
				{
					// A strictly smaller amount replaces the kept one in place, updating both
					// amount and element id; ties keep the earlier row. Example: entry 7 with rows
					// 12.00 (element 40) then 11.50 (element 41) ends as 11.50 with element 41.
					if(amount.compareTo(price.getAmount()) < 0)
					{
						price.setAmount(amount);
						price.setPriceElementId(priceElementId);
					}
				}
			}			
		}
		
		reader.close();
		
		return result;
	}
	
	/**
	 * Pobiera kolekcje obiektów cen zgodna ze wzglêdu na elementy (ID) przekazane jako argument metody
	 * 
	 * @param priceCollection - Identyfikatory cen do pobrania
	 * @param documentDefinitionId - typ ceny ze wzglêdu na dokument
	 * @return
	 */
	public List<Price> loadPriceElementCollection(List<Integer> priceCollection, int documentDefinitionId)
		throws Exception
	{
		// Builds one Price per returned element in reader order, with no rule set filtering, no
		// de-duplication and no cheapest-only reduction.
		List<Price> result = new ArrayList<Price>();
		
		String priceList = CSVUtil.arrayListToString(priceCollection);
		
		// The substitution is textual, so the price ids are embedded in the SQL text rather than
		// bound as a parameter.
		String queryStr = PriceListRepository.SelectPriceElementQuery.replace("@PriceId", priceList);
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue documentIdParam = new DbParameterSingleValue();

		documentIdParam.setName("@DocumentDefinitionId");
		documentIdParam.setType(DbType.Integer);
		documentIdParam.addValue(documentDefinitionId);
		parameterList.add(documentIdParam);
		
		query.setQueryTemplate(queryStr);
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);
		
		int amountIdIdx = reader.getOrdinal("Amount");
		int isNetPriceIdx = reader.getOrdinal("IsNetPrice");
		int priceElementIdIdx = reader.getOrdinal("PriceElementId");
		
		while (reader.read())
		{
			BigDecimal amount = reader.getReal(amountIdIdx);
			boolean isNetPrice = reader.getBoolean(isNetPriceIdx);
			int priceElementId = reader.getInt32(priceElementIdIdx);
			
			Price price = new Price(amount, isNetPrice, priceElementId);
			
			result.add(price);
		}
	
		reader.close();
		
		return result;
	}

	/**
	 *Wczytuje liste obiektów cen zgodna ze wzgêdu na id cen przekazane jako argument metody
	 * 
	 * @param priceCollection  Identyfikatory cen do pobrania
	 * @param priceTypeId Identyfikator typu ceny z wzgledu na, który pobierane sa ceny
	 **/
	public List<Price> loadPriceElementCollectionWithPriceType(List<Integer> priceCollection, Integer priceTypeId)
		throws Exception
	{
		// Unlike loadPriceElementCollection, the price type is supplied by the caller; findPrice
		// passes its own price type here and then picks the cheapest result itself.
		List<Price> result = new ArrayList<Price>();
		
		String priceList = CSVUtil.arrayListToString(priceCollection);
		
		String queryStr = PriceListRepository.SelectPriceElementWithPriceTypeQuery.replace("@PriceId", priceList);

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.addSingleParameter("@PriceTypeId", DbType.Integer, priceTypeId);
		query.setQueryTemplate(queryStr);
		
		IDataReader reader = this._connector.executeReader(query);
		
		int amountIdIdx = reader.getOrdinal("Amount");
		int isNetPriceIdx = reader.getOrdinal("IsNetPrice");
		int priceElementIdIdx = reader.getOrdinal("PriceElementId");
		
		while (reader.read())
		{
			BigDecimal amount = reader.getReal(amountIdIdx);
			boolean isNetPrice = reader.getBoolean(isNetPriceIdx);
			int priceElementId = reader.getInt32(priceElementIdIdx);
			
			Price price = new Price(amount, isNetPrice, priceElementId);
			
			result.add(price);
		}
	
		reader.close();
		
		return result;
	}
	
	/**
	 * Pobiera kolekcje obiektów cen zgodna ze wzglêdu na elementy (ID) przekazane jako argument metody
	 * dla danej ProductCatalogEntry
	 * 
	 * @param productScopeObjectId- identyfikator produktu
	 * @param priceTypeId - identyfikator typu ceny
	 * @return
	 */
	public List<Price> loadPriceForProductScopeObjectCollection(
		Integer productScopeObjectId, 
		Integer priceTypeId, 
		BigDecimal discount,
		BasicDocument context)
		throws Exception
	{
		List<Price> result = new ArrayList<Price>();
		// Shares the rule set cache with loadPriceCollection, so rule sets already evaluated there
		// for the same document object are not evaluated again here, and the reverse.
		this.useRuleSetCacheFor(context);

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// The product scope object id is bound to @ProductCatalogEntryId, so it is compared with
		// the price's catalog entry id.
		DbParameterSingleValue productScopeObjectIdParam = 
			new DbParameterSingleValue("@ProductCatalogEntryId", DbType.Integer, productScopeObjectId);
		parameterList.add(productScopeObjectIdParam);
		
		DbParameterSingleValue priceTypeIdParam = 
			new DbParameterSingleValue("@PriceTypeId", DbType.Integer, priceTypeId);
		parameterList.add(priceTypeIdParam);
		
		query.setQueryTemplate(PriceListRepository.SelectPriceForProductScopeObjectQuery);
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);
		
		int amountIdIdx = reader.getOrdinal("Amount");
		int isNetPriceIdx = reader.getOrdinal("IsNetPrice");
		int priceElementIdIdx = reader.getOrdinal("PriceElementId");
		int availabilityRuleSetIdIdx = reader.getOrdinal("AvailableRuleSetId");
		
		while (reader.read())
		{
			int availableRuleSetId = reader.getInt32(availabilityRuleSetIdIdx);			
			boolean isValid = true;
			
			if(this._calculatedRulesSets.containsKey(availableRuleSetId))
			{
				isValid = this._calculatedRulesSets.get(availableRuleSetId);
			}
			else
			{
				// As in loadPriceCollection, an unresolved rule set leaves the row valid and that
				// result is cached for the document.
				RuleSet ruleSet = RulesManager.getInstance().getRuleSet(availableRuleSetId);
				
				if(ruleSet != null)
				{
					isValid = ruleSet.evaluate(context);
				}
				
				this._calculatedRulesSets.put(availableRuleSetId, isValid);
			}
			
			if(isValid == true)
			{
				BigDecimal amount = reader.getReal(amountIdIdx);
				boolean isNetPrice = reader.getBoolean(isNetPriceIdx);
				int priceElementId = reader.getInt32(priceElementIdIdx);
				
				// The caller's discount is attached unchanged to every returned Price; every
				// passing row is kept, so one product can yield several prices.
				Price price = new Price(amount, isNetPrice, priceElementId, discount);
				
				result.add(price);
			}
		}
	
		reader.close();
		
		return result;
	}
	
	/**
	 * Wczytuje reguly listy cennikow
	 * 
	 * Key - id regul, 
	 * Value - lista cennikow, ktora te reguly spelniaja
	 * 
	 * @param documentDefinitionId - id definicji dokumentu
	 * @return Map<Integer, PriceListCollection> 
	 */
	public Map<Integer, PriceListCollection> loadPriceListRuleSetCollection(int documentDefinitionId)
		throws Exception
	{
		// Groups price lists by the rule set id that gates them; one rule set id can collect
		// several price lists, each added once per returned row.
		Map<Integer, PriceListCollection> result = new HashMap<Integer, PriceListCollection>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue parameter = new DbParameterSingleValue();
		
		parameter.setName("@DocumentDefinitionId");
		parameter.setType(DbType.Integer);
		parameter.addValue(documentDefinitionId);
		parameterList.add(parameter);
		
		query.setQueryTemplate(PriceListRepository.SelectPriceListRuleSetQuery);
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);
		
		int availabilityRuleSetIdIdx = reader.getOrdinal("AvailabilityRuleSetId");
		int priceListIdIdx = reader.getOrdinal("PriceListId");
		int pricesIncludeSuppliersIdx = reader.getOrdinal("PricesIncludeSuppliers");
		// Supplier mappings are loaded lazily, at most once per call, and only when some row has
		// PricesIncludeSuppliers set; otherwise no second query runs.
		SparseArray<Collection<Integer>> priceListSupplierDefinition = null;
		
		while (reader.nextResult())
		{
			int availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdIdx);
			int priceListId = reader.getInt32(priceListIdIdx);
			boolean pricesIncludeSuppliers = reader.getBoolean(pricesIncludeSuppliersIdx);
		
			PriceListCollection priceListCollection = result.get(availabilityRuleSetId);

			if (priceListCollection == null)
			{
				priceListCollection = new PriceListCollection();				
				result.put(availabilityRuleSetId, priceListCollection);				
			}
			
			// The PriceList keeps the include-suppliers flag even when no supplier mapping exists
			// for its id.
			PriceList priceList = new PriceList(priceListId, pricesIncludeSuppliers);
			
			if(pricesIncludeSuppliers == true)
			{
				if(priceListSupplierDefinition == null)
				{
					priceListSupplierDefinition = this.loadPriceListSupplierDefinition();
				}
				
				// A price list that has the flag but no mapping row gets no supplier ids attached
				// and is still added to the collection.
				Collection<Integer> supplierPartyRoleIdCollection = priceListSupplierDefinition.get(priceListId);
				
				if(supplierPartyRoleIdCollection != null)
				{
					priceList.addAllSupplierPartyRoleId(supplierPartyRoleIdCollection);
				}
			}
			
			priceListCollection.add(priceList);
		}
	
		reader.close();
		
		return result;
	}
	
	/**
	 * Wczytuje list Cen (Price) zwizanych z list cennikw
	 * 
	 * Key - id regul, 
	 * Value - lista cen, ktore o tym samym AvailableRuleSetId
	 * @param priceListCollection
	 * @param productCatalogEntryId
	 * @return Map<Integer, List<Integer>>
	 */
	public Map<Integer, List<Integer>> loadPriceRuleSetCollection(
		List<PriceList> priceListCollection,
		int productCatalogEntryId)
		throws Exception
	{
		// Groups price ids by AvailableRuleSetId for one catalog entry across all given price
		// lists; within a group the ids keep reader order.
		Map<Integer, List<Integer>> result = new HashMap<Integer, List<Integer>>();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue productCatalogEntryIdParam = 
			new DbParameterSingleValue(
				"@ProductCatalogEntryId", 
				DbType.Integer, 
				productCatalogEntryId);
		
		parameterList.add(productCatalogEntryIdParam);

		// The anonymous creator maps each PriceList to its id, so the text spliced into
		// @PriceListIds is the comma-separated list of price list ids.
		String priceListIds = CSVUtil.arrayListToString(priceListCollection, new CSVUtilElementCreator<PriceList, Integer>()
		{
			@Override
			public Integer getValue(PriceList object)
			{
				return object.getPriceListId();
			}
		});
		
		String queryStr = PriceListRepository.SelectPriceQuery.replace("@PriceListIds", priceListIds);
		
		query.setQueryTemplate(queryStr);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);
		
		int availabilityRuleSetIdIdx = reader.getOrdinal("AvailableRuleSetId");
		int priceIdIdx = reader.getOrdinal("PriceId");
		
		while (reader.read())
		{
			int availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdIdx);
			int priceId = reader.getInt32(priceIdIdx);

			// A list is created the first time a rule set id appears, and later rows with the same
			// id append to it. Example: rows (rule 3, price 10), (rule 5, price 11), (rule 3,
			// price 12) give {3: [10, 12], 5: [11]}.
			List<Integer> priceList = result.get(availabilityRuleSetId);

			if (priceList == null)
			{
				priceList = new ArrayList<Integer>();
				result.put(availabilityRuleSetId, priceList);
			}

			priceList.add(priceId);
		}

		reader.close();
		
		return result;
	}
	
	/**
	 * Metoda zwraca liste cen powiazanych ze zbiorem regul 
	 * do konkretnych cennikow w zaleznosci od parametrow przekazanych jako
	 * argumenty metody
	 * 
	 * Key - id regul
	 * Value - lista cen, ktore maja takie same AvailableRuleSetId
	 * 
	 * @param productId - id produktu
	 * @param consumerPromotionObjectCategoryId - id kategorii konsumenta
	 * @param priceListId - id cennika
	 * @param priceTypeId - id typu ceny
	 * @param date - data
	 * @return Map<Integer, List<Integer>>
	 * @throws Exception 
	 */
	public Map<Integer, List<Integer>> loadPriceRuleSetCollection(
		int productId, 
		int consumerPromotionObjectCategoryId, 
		int priceListId, 
		int priceTypeId,
		Date date)
		throws Exception
	{
		// Builds the same rule-set-to-price-ids map as the list overload, but selects prices by
		// product, one price list, consumer promotion object category, price type and a
		// caller-given date.
		Map<Integer, List<Integer>> result = new HashMap<Integer, List<Integer>>();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue productIdParam = new DbParameterSingleValue(
			"@ProductId", 
			DbType.Integer, 
			productId);
		parameterList.add(productIdParam);
		
		DbParameterSingleValue consumerPromotionObjectCategoryIdParam = 
			new DbParameterSingleValue(
				"@ConsumerPromotionObjectCategoryId", 
				DbType.Integer, 
				consumerPromotionObjectCategoryId);
		parameterList.add(consumerPromotionObjectCategoryIdParam);
		
		DbParameterSingleValue priceListIdParam = 
			new DbParameterSingleValue(
				"@PriceListId", 
				DbType.Integer, 
				priceListId);
		parameterList.add(priceListIdParam);
		
		DbParameterSingleValue priceTypeIdParam = 
			new DbParameterSingleValue(
				"@PriceTypeId", 
				DbType.Integer, 
				priceTypeId);
		parameterList.add(priceTypeIdParam);
		
		// Bound as DateTime so the query checks each price's validity window at this date instead
		// of at the current time.
		DbParameterSingleValue dateParam = new DbParameterSingleValue(
			"@Date", 
			DbType.DateTime, 
			date);
		parameterList.add(dateParam);
		
		query.setQueryTemplate(PriceListRepository.SelectPriceForConsumerPromotionObjectQuery);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);
		
		int availabilityRuleSetIdIdx = reader.getOrdinal("AvailableRuleSetId");
		int priceIdIdx = reader.getOrdinal("PriceId");
		
		while (reader.read())
		{
			// The values are boxed to Integer here; grouping then works exactly as in the other
			// overloads.
			Integer availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdIdx);
			Integer priceId = reader.getInt32(priceIdIdx);

			List<Integer> priceList = result.get(availabilityRuleSetId);

			if (priceList == null)
			{
				priceList = new ArrayList<Integer>();
				result.put(availabilityRuleSetId, priceList);
			}

			priceList.add(priceId);
		}

		reader.close();
		
		return result;
	}

	/**
	 * Metoda zwraca liste cen powiazanych z danym cennikiem
	 * w zaleznosci od parametrow przekazanych jako
	 * argumenty metody
	 * 
	 * Key - id regul
	 * Value - lista cen, ktore maja takie same AvailableRuleSetId
	 * 
	 * @param priceListId - id cennika
	 * @param productId - id produktu
	 * @return Map<Integer, List<Integer>>
	 * @throws Exception 
	 */
	public Map<Integer, List<Integer>> loadPriceRuleSetCollectionOnePriceList(
		Integer priceListId, 
		int productId,
		Integer productCatalogId)
		throws Exception
	{
		// Same grouping as the other overloads, restricted to one price list and, when
		// productCatalogId is not null, to one catalog.
		Map<Integer, List<Integer>> result = new HashMap<Integer, List<Integer>>();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue priceListIdParam = 
			new DbParameterSingleValue(
				"@PriceListId", 
				DbType.Integer, 
				priceListId);
		parameterList.add(priceListIdParam);
		
		DbParameterSingleValue productIdParam = new DbParameterSingleValue(
			"@ProductId", 
			DbType.Integer, 
			productId);
		parameterList.add(productIdParam);
		
		// Bound even when null; the query's ifnull then accepts entries from every catalog of the
		// product.
		DbParameterSingleValue productCatalogIdParam = 
				new DbParameterSingleValue(
						"@ProductCatalogId", 
						DbType.Integer, 
						productCatalogId);
		parameterList.add(productCatalogIdParam);
		
		query.setQueryTemplate(PriceListRepository.SelectPriceOnePriceListQuery);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);
		
		int availabilityRuleSetIdIdx = reader.getOrdinal("AvailableRuleSetId");
		int priceIdIdx = reader.getOrdinal("PriceId");
		
		while (reader.read())
		{
			int availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdIdx);
			int priceId = reader.getInt32(priceIdIdx);

			List<Integer> priceList = result.get(availabilityRuleSetId);

			if (priceList == null)
			{
				priceList = new ArrayList<Integer>();
				result.put(availabilityRuleSetId, priceList);
			}

			priceList.add(priceId);
		}

		reader.close();
		
		return result;
	}
	
	/**
	 * Wczytuje definicje mapowania
	 * Key - id list cennikow
	 * Value - id do, którego nalezy dana lista cennikow
	 * 
	 * @return SparseArray<Collection<Integer>>
	 */
	private SparseArray<Collection<Integer>> loadPriceListSupplierDefinition()
		throws Exception
	{
		// Maps each price list id to the set of supplier party role ids configured for it.
		SparseArray<Collection<Integer>> result = new SparseArray<Collection<Integer>>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(PriceListRepository.SelectPriceListSupplierDefinitionQuery);
		
		IDataReader reader = this._connector.executeReader(query);
		
		int priceListIdIdx = reader.getOrdinal("PriceListId");
		int partyRoleIdIdx = reader.getOrdinal("PartyRoleId");

		while (reader.nextResult())
		{
			Integer priceListId = reader.getInt32(priceListIdIdx);
			Integer partyRoleId = reader.getInt32(partyRoleIdIdx);
			Collection<Integer> supplierPartyRoleIdCollection = result.get(priceListId);
			
			if(supplierPartyRoleIdCollection == null)
			{
				// A HashSet drops duplicate party role ids mapped to the same price list.
				supplierPartyRoleIdCollection = new HashSet<Integer>();
				// append is only a fast path for keys greater than all existing ones; keys
				// arriving out of order are still placed correctly, so the unordered query rows
				// need no sorting.
				result.append(priceListId, supplierPartyRoleIdCollection);
			}

			supplierPartyRoleIdCollection.add(partyRoleId);
		}

		reader.close();
		
		return result;
	}
}
