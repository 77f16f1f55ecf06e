/*
 * Reads consumer promotion type object category rows and their restriction data from the database
 * through the inherited _connector, and writes nothing. The row-mapping methods run a
 * parameterised SQL template and resolve column positions once per reader with createIndexTable.
 * They then turn each row into a ConsumerPromotionTypeObjectCategory with
 * createConsumerPromotionTypeObjectCategory, which relies on the index table built for that same
 * reader. The other methods return a scalar id, a presence flag, lists of restriction attribute
 * ids or a map of restrictions grouped by entity kind. Each reader-based method closes its reader
 * after its loop, and the overridden find and modify return null.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeObjectCategory;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeObjectCategoryRestriction;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * The EntityElement type argument only shapes the overridden find and modify; every query method
 * here returns its own result types.
 */
public class ConsumerPromotionTypeObjectCategoryRepository extends
		GenericBaseDbEntityRepository<EntityElement>
{
	//#region Columns

	private static final int ConsumerPromotionTypeObjectCategoryIdIdx = 0;

	/**
	 * Each Idx constant is a slot in the table built by createIndexTable, and the ColumnName
	 * beside it is the result-set column looked up for that slot. The two must stay paired, and
	 * every Idx must stay below ColumnsCount (16), because the table is sized by it.
	 */
	private static final String ConsumerPromotionTypeObjectCategoryIdColumnName = "ConsumerPromotionTypeObjectCategoryId";

	private static final int ConsumerPromotionObjectCategoryIdIdx = 1;

	private static final String ConsumerPromotionObjectCategoryIdColumnName = "ConsumerPromotionObjectCategoryId";

	private static final int ConsumerPromotionTypeIdIdx = 2;

	private static final String ConsumerPromotionTypeIdColumnName = "ConsumerPromotionTypeId";

	private static final int AllowObjectChangeInCentralPromotionRuleSetIdIdx = 3;

	private static final String AllowObjectChangeInCentralPromotionRuleSetIdColumnName = "AllowObjectChangeInCentralPromotionRuleSetId";

	private static final int AllowPriceInDefinitionIdx = 4;

	private static final String AllowPriceInDefinitionColumnName = "AllowPriceInDefinition";

	private static final int ConsumerPromotionObjectMultiplicityIdIdx = 5;

	private static final String ConsumerPromotionObjectMultiplicityIdColumnName = "ConsumerPromotionObjectMultiplicityId";

	private static final int RestrictionAttributeIdIdx = 6;

	private static final String RestrictionAttributeIdColumnName = "RestrictionAttributeId";

	private static final int IsPriceMandatoryIdx = 7;

	private static final String IsPriceMandatoryColumnName = "IsPriceMandatory";

	private static final int MandatoryRuleSetIdIdx = 8;

	private static final String MandatoryRuleSetIdColumnName = "MandatoryRuleSetId";

	private static final int PriceListIdIdx = 9;

	private static final String PriceListIdColumnName = "PriceListId";

	private static final int PriceTypeIdIdx = 10;

	private static final String PriceTypeIdColumnName = "PriceTypeId";

	private static final int SupportsQuantitiesIdx = 11;

	private static final String SupportsQuantitiesColumnName = "SupportsQuantities";

	private static final int SupportsValuesIdx = 12;

	/**
	 * The slot is named SupportsValues, but the column it reads is SupportsValue, matching both
	 * SELECT lists.
	 */
	private static final String SupportsValueColumnName = "SupportsValue";
	
	private static final int IncludeInBudgetIdx = 13;

	private static final String IncludeInBudgetColumnName = "IncludeInBudget";
	
	private static final int ConsumerPromotionActivityCategoryIdIdx = 14;

	private static final String ConsumerPromotionActivityCategoryIdColumnName = "ConsumerPromotionActivityCategoryId";
	
	/**
	 * Slot 15 reads the unqualified Name column, which both SELECTs take from the left-joined
	 * activity category table. A row with no matching activity category therefore has no name.
	 */
	private static final int ConsumerPromotionActivityCategoryNameIdx = 15;

	private static final String ConsumerPromotionActivityCategoryNameColumnName = "Name";

	//#endregion

	//#region Numeric Consts

	private static final int ColumnsCount = 16;

	//#endregion

	//#region Queries

	private static final String SelectQuery = "select " +
				"\tConsumerPromotionTypeObjectCategoryId, " +
				"\tConsumerPromotionObjectCategoryId, " +
				"\tConsumerPromotionTypeId, " +
				"\tAllowObjectChangeInCentralPromotionRuleSetId, " +
				"\tAllowPriceInDefinition, " +
				"\tConsumerPromotionObjectMultiplicityId," +
				"\tRestrictionAttributeId," +
				"    IsPriceMandatory," +
				"    MandatoryRuleSetId," +
				"    PriceListId," +
				"    PriceTypeId," +
				"    SupportsQuantities," +
				" \tSupportsValue," +
				"    IncludeInBudget," +
				" \toc.ConsumerPromotionActivityCategoryId," +
				"    ac.Name" +
			" from " +
				"\tdbo_ConsumerPromotionTypeObjectCategory oc" +
				"    left outer join dbo_ConsumerPromotionActivityCategory ac on ac.ConsumerPromotionActivityCategoryId = oc.ConsumerPromotionActivityCategoryId" +
			" where " +
				"\tConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId " +
				"\tand ConsumerPromotionTypeId = @ConsumerPromotionTypeId";

	
	/**
	 * Uses the same column list and join as SelectQuery, so one index table and row mapper serve
	 * both. Instead of filtering by object category, it returns every row of the given type whose
	 * MandatoryRuleSetId is set.
	 */
	private static final String SelectMandatoryConsumerPromotionTypeObjectCategoriesQuery = "select " +
				"\tConsumerPromotionTypeObjectCategoryId, " +
				"\tConsumerPromotionObjectCategoryId, " +
				"\tConsumerPromotionTypeId, " +
				"\tAllowObjectChangeInCentralPromotionRuleSetId, " +
				"\tAllowPriceInDefinition, " +
				"\tConsumerPromotionObjectMultiplicityId," +
				"\tRestrictionAttributeId," +
				"    IsPriceMandatory," +
				"    MandatoryRuleSetId," +
				"    PriceListId," +
				"    PriceTypeId," +
				"    SupportsQuantities," +
				"\tSupportsValue," +
				"    IncludeInBudget," +
				" \toc.ConsumerPromotionActivityCategoryId," +
				"    ac.Name" +
			" from " +
				"\tdbo_ConsumerPromotionTypeObjectCategory oc" +
				"    left outer join dbo_ConsumerPromotionActivityCategory ac on ac.ConsumerPromotionActivityCategoryId = oc.ConsumerPromotionActivityCategoryId" +
			" where " +
				"   MandatoryRuleSetId is not null " +
				"\tand ConsumerPromotionTypeId = @ConsumerPromotionTypeId";
	
	/**
	 * Returns one row per restriction of a single type object category, ordered by EntityId and
	 * then EntityElementId. The inner join through the object category table keeps only
	 * restrictions whose category row exists. The aliases EntityId, EntityElementId and
	 * EntityElementValueId are the names the restriction loader looks up.
	 */
	private static final String SelectConsumerPromotionTypeObjectCategoryRestrictionQuery =
			"select " +
				"cptocr.EntityId as EntityId, " +
				"cptocr.EntityElementId as EntityElementId, " +
				"cptocr.EntityElementValueId as EntityElementValueId " +
			"from " +
				"\tdbo_ConsumerPromotionObjectCategory cpoc \n " +
				"\tjoin dbo_ConsumerPromotionTypeObjectCategory cptoc ON cptoc.ConsumerPromotionObjectCategoryId  = cpoc.ConsumerPromotionObjectCategoryId \n " +
				"\tjoin dbo_ConsumerPromotionTypeObjectCategoryRestriction cptocr ON  cptocr.ConsumerPromotionTypeObjectCategoryId = cptoc.ConsumerPromotionTypeObjectCategoryId \n" +
			"where " +
				"\tcptoc.ConsumerPromotionTypeObjectCategoryId = @ConsumerPromotionTypeObjectCategoryId" +
			" ORDER BY " +
				"\tcptocr.EntityId, " +
				"\tcptocr.EntityElementId ";

	/**
	 * Lists the non-null restriction attribute ids of categories configured for the given type
	 * that hold an object with entity id 222 and an element id equal to the promotion. There is no
	 * distinct, so an id repeats once for each matching object row.
	 */
	private static final String SelectRestrictionAttributesListQuery =
			"select " +
				"cptoc.RestrictionAttributeId " +
			"from " +
				"dbo_ConsumerPromotionObjectCategory cpoc " +
				"join dbo_ConsumerPromotionTypeObjectCategory cptoc on cpoc.ConsumerPromotionObjectCategoryId = cptoc.ConsumerPromotionObjectCategoryId " +
					"and cptoc.ConsumerPromotionTypeId = @ConsumerPromotionTypeId " +
				"inner  join dbo_ConsumerPromotionObject cpo on cpoc.ConsumerPromotionObjectCategoryId = cpo.ConsumerPromotionObjectCategoryId " +
					"and cpo.EntityId = 222 " +
					" and cpo.EntityElementId = @ConsumerPromotionId " +
			"where " +
				"cptoc.RestrictionAttributeId is not null ";
	
	/**
	 * Finds the distinct non-null restriction attribute ids for a promotion definition. It takes
	 * objects with entity id 220 that point at the definition, and keeps only categories
	 * configured for the definition's own promotion type. The definition id is bound once and
	 * reused through the cpd alias.
	 */
	private static final String SelectRestrictionAttributesForPromotionDefinitionQuery =
			"select " +
				"distinct cptoc.RestrictionAttributeId " +
			"from " +
				"dbo_ConsumerPromotionObject cpo " +
				"inner join dbo_ConsumerPromotionTypeObjectCategory cptoc on cptoc.ConsumerPromotionObjectCategoryId = cpo.ConsumerPromotionObjectCategoryId and cptoc.RestrictionAttributeId is not null " +
				"inner join dbo_ConsumerPromotionDefinition cpd on cpd.ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId and cptoc.RestrictionAttributeId is not null " +
			"where " +
				" EntityId = 220 " +
				"and EntityElementId = cpd.ConsumerPromotionDefinitionId " +
				"and cptoc.ConsumerPromotionTypeId = cpd.ConsumerPromotionTypeId ";
	

	/**
	 * Selects the constant 1 only when the type and object category pair exists with
	 * ConsumerPromotionObjectMultiplicityId equal to 2, so the caller tests presence rather than a
	 * value.
	 */
	private static final String SelectExistsConsumerPromotionObjectCategoryQuery =
			"select " +
				"1 " +
			"from " +
				"dbo_ConsumerPromotionTypeObjectCategory " +
			"where " +
				"ConsumerPromotionTypeId = @ConsumerPromotionTypeId and ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId " +
					"and ConsumerPromotionObjectMultiplicityId = 2 ";
	
	/**
	 * Maps an object category and a promotion to a type object category id by joining the
	 * promotion to its promotion type.
	 */
	private static final String SelectTypeIdForCategoryIdAndPromotionQuery =
			"select " +
				"\tConsumerPromotionTypeObjectCategoryId " +
			"from " +
				"\tdbo_ConsumerPromotionTypeObjectCategory cptoc" +
				"\tinner join dbo_ConsumerPromotion cp on cp.ConsumerPromotionTypeId = cptoc.ConsumerPromotionTypeId " +
			"where " +
				"\tcptoc.ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId " +
				"\tand cp.ConsumerPromotionId = @ConsumerPromotionId";
	
	//#endregion

	//#region Constructors

	public ConsumerPromotionTypeObjectCategoryRepository(
			RepositoryIdentity repositoryIdentity) throws Exception
	{
		// The identity goes straight to the base repository, which supplies the _connector that
		// every query here uses.
		super(repositoryIdentity);
	}

	//#endregion

	public Integer findConsumerPromotionTypeObjectCategoryId(Integer consumerPromotionObjectCategoryId, Integer consumerPromotionId) throws Exception{
		// Builds its parameter list by hand rather than through createParams, binding both ids as
		// integers for SelectTypeIdForCategoryIdAndPromotionQuery.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue consumerPromotionObjectCategoryIdParam = new DbParameterSingleValue("@ConsumerPromotionObjectCategoryId", DbType.Integer, consumerPromotionObjectCategoryId);
		parameterList.add(consumerPromotionObjectCategoryIdParam);
		
		DbParameterSingleValue promotionIdParam = new DbParameterSingleValue("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
		parameterList.add(promotionIdParam);
		
		query.setQueryTemplate(SelectTypeIdForCategoryIdAndPromotionQuery);
		query.setParameterList(parameterList);

		Integer result = null;

		// A null scalar leaves result null. Any other value is cast to Integer, so a scalar of
		// another type would throw ClassCastException.
		Object scalar = this._connector.executeScalar(query);
		if (scalar != null){
			result = (Integer) scalar;
		}

		return result;
	}
	
	public boolean existsConsumerPromotionObjectCategory(
			Integer consumerPromotionTypeId,
			Integer consumerPromotionObjectCategoryId) throws Exception
	{
		// Binds the two ids with addSingleParameter instead of a prebuilt list; the names must
		// match the placeholders in the exists query.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SelectExistsConsumerPromotionObjectCategoryQuery);
		query.addSingleParameter("@ConsumerPromotionTypeId", DbType.Integer,
				consumerPromotionTypeId);

		query.addSingleParameter("@ConsumerPromotionObjectCategoryId",
				DbType.Integer, consumerPromotionObjectCategoryId);
		
		// Any non-null scalar counts as a match; because the query selects the constant 1, the
		// value itself is never inspected.
		Object value = _connector.executeScalar(query);

		return value != null;
	}
	
	/**
	 * Looking up by EntityIdentity is not supported here and yields null for any identity; rows
	 * are loaded only through the typed query methods.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		return null;
	}

	/**
	 * Returns every type object category of the promotion type that has a mandatory rule set, in
	 * the order the reader yields them. The list is empty when none match.
	 */
	public List<ConsumerPromotionTypeObjectCategory> getMandatoryConsumerPromotionTypeObjectCategories(Integer promotionTypeId) throws LibraryException{
		List<ConsumerPromotionTypeObjectCategory> result = new ArrayList<ConsumerPromotionTypeObjectCategory>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SelectMandatoryConsumerPromotionTypeObjectCategoriesQuery);
		query.addSingleParameter("@ConsumerPromotionTypeId", DbType.Integer, promotionTypeId);
		
		IDataReader reader = this._connector.executeReader(query);
		
		// The index table is resolved once from the reader before the loop and reused for every
		// row.
		int[] indexTable = this.createIndexTable(reader);
		
		// nextResult serves as the row cursor here: each call advances to the next row, and the
		// loop ends when it returns false.
		while(reader.nextResult()){
			ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = this.createConsumerPromotionTypeObjectCategory(reader, indexTable);
			result.add(consumerPromotionTypeObjectCategory);
		}
		
		reader.close();
		
		return result;
	}
	
	public List<Integer> getRestrictionAttributeIds(Integer consumerPromotionDefinitionId) throws LibraryException{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
				
		List<DbParameter> parameterList = this.createParams(consumerPromotionDefinitionId);
		
		query.setQueryTemplate(SelectRestrictionAttributesForPromotionDefinitionQuery);
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);
		
		// The ordinal is resolved once, before the loop, and reused for each row.
		int restrictionAttributeIdIdx = reader.getOrdinal("RestrictionAttributeId");
		
		List<Integer> result = new ArrayList<Integer>();
		
		while(reader.nextResult()){
			// The query excludes null RestrictionAttributeId values, so reading them with getInt32
			// gets a value for every row.
			Integer restrictionAttributeId = reader.getInt32(restrictionAttributeIdIdx);
			result.add(restrictionAttributeId);
		}
		
		reader.close();
		
		return result;
	}
	
	/**
	 * Promotion overload: binds the type and promotion ids through the two-argument createParams.
	 * Unlike the definition overload, the result may contain repeated ids.
	 */
	public List<Integer> getRestrictionAttributeIds(Integer consumerPromotionTypeId, Integer consumerPromotionId) throws LibraryException {
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
				
		List<DbParameter> parameterList = this.createParams(consumerPromotionTypeId, consumerPromotionId);
		
		query.setQueryTemplate(SelectRestrictionAttributesListQuery);
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);
		
		int restrictionAttributeIdIdx = reader.getOrdinal("RestrictionAttributeId");
		
		List<Integer> result = new ArrayList<Integer>();
		
		while(reader.nextResult()){
			Integer restrictionAttributeId = reader.getInt32(restrictionAttributeIdIdx);
			result.add(restrictionAttributeId);
		}
		
		reader.close();
		
		return result;
	}
	
	/**
	 * Returns null without querying when either id is null. Otherwise it maps only the first row,
	 * ignores any further rows, and returns null when there are none.
	 */
	public ConsumerPromotionTypeObjectCategory getType(
			Integer promotionObjectCategoryId, Integer promotionTypeId)
			throws LibraryException
	{
		ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = null;

		if (promotionObjectCategoryId != null && promotionTypeId != null)
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();

			query.setQueryTemplate(SelectQuery);

			query.addSingleParameter("@ConsumerPromotionObjectCategoryId",
					DbType.Integer, promotionObjectCategoryId);
			query.addSingleParameter("@ConsumerPromotionTypeId", DbType.Integer,
					promotionTypeId);

			IDataReader reader = this._connector.executeReader(query);

			if (reader.nextResult())
			{
				// The index table is built only after a row is confirmed, so an empty result never
				// resolves ordinals.
				int[] indexTable = this.createIndexTable(reader);
				consumerPromotionTypeObjectCategory = this
						.createConsumerPromotionTypeObjectCategory(reader,
								indexTable);
			}

			reader.close();
		}

		return consumerPromotionTypeObjectCategory;
	}
	
	/**
	 * Groups the restrictions of one type object category by entity kind. Rows whose EntityId
	 * equals EntityType.Attribute go to one list and rows equal to EntityType.ProductScopeType go
	 * to another; rows with any other EntityId are dropped.
	 */
	public LinkedHashMap<Integer, List<ConsumerPromotionTypeObjectCategoryRestriction>> loadConsumerPromotionTypeObjectCategoryRestriction(
			Integer consumerPromotionTypeObjectCategoryId) throws LibraryException
	{
		LinkedHashMap<Integer, List<ConsumerPromotionTypeObjectCategoryRestriction>> result = new LinkedHashMap<Integer, List<ConsumerPromotionTypeObjectCategoryRestriction>>();
		// Both lists stay null until their first row arrives, so a kind with no rows never gets a
		// key and no key ever maps to an empty list.
		List<ConsumerPromotionTypeObjectCategoryRestriction> attributeRestriction = null;
		List<ConsumerPromotionTypeObjectCategoryRestriction> productScopeRestriction = null;

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue consumerPromotionObjectCategoryIdParam = new DbParameterSingleValue("@ConsumerPromotionTypeObjectCategoryId", DbType.Integer, consumerPromotionTypeObjectCategoryId);
		
		parameterList.add(consumerPromotionObjectCategoryIdParam);
		
		query.setQueryTemplate(SelectConsumerPromotionTypeObjectCategoryRestrictionQuery);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);
		
		// Ordinals are looked up by the aliases given in the restriction query, so renaming an
		// alias there breaks these lookups.
		int entityIdIdx = reader.getOrdinal("EntityId");
		int entityElementIdIdx = reader.getOrdinal("EntityElementId");  
		int entityElementValueIdIdx = reader.getOrdinal("EntityElementValueId");

		while (reader.nextResult())
		{
			 Integer entityId = reader.getInt32(entityIdIdx);
			 Integer entityElementId = reader.getInt32(entityElementIdIdx);
			 // EntityElementValueId is read with getNInt32, while the two id columns use getInt32.
			 Integer entityElementValueId = reader.getNInt32(entityElementValueIdIdx);
			 
			 // Every row builds a restriction object tagged with the requested type object
			 // category id, even when its EntityId later matches neither kind and the object is
			 // discarded.
			 ConsumerPromotionTypeObjectCategoryRestriction cptocr = new ConsumerPromotionTypeObjectCategoryRestriction(consumerPromotionTypeObjectCategoryId, entityId, entityElementId, entityElementValueId);
			 
			 // compareTo on the boxed entityId compares numerically against each kind's value. For
			 // example, a row whose EntityId equals Attribute's value is appended to
			 // attributeRestriction after earlier rows of the same kind, so the query's
			 // EntityElementId order is kept within each list.
			 if (entityId.compareTo(EntityType.Attribute.getValue()) == 0)
			 {
				 if (attributeRestriction == null)
				 {
					 attributeRestriction = new ArrayList<ConsumerPromotionTypeObjectCategoryRestriction>();
				 }
				 attributeRestriction.add(cptocr);
			 }
			 else if (entityId.compareTo(EntityType.ProductScopeType.getValue()) == 0)
			 {
				 if (productScopeRestriction == null)
				 {
					 productScopeRestriction = new ArrayList<ConsumerPromotionTypeObjectCategoryRestriction>();
				 }
				 productScopeRestriction.add(cptocr);
			 }
		}
		reader.close();

		// The Attribute key is inserted before the ProductScopeType key, so these two lines fix
		// the LinkedHashMap's iteration order. For example, rows of both kinds give two keys in
		// that order, while rows of neither kind give an empty map.
		if (attributeRestriction != null)
			result.put(EntityType.Attribute.getValue(), attributeRestriction);
		if (productScopeRestriction != null)
			result.put(EntityType.ProductScopeType.getValue(), productScopeRestriction);

		return result;
	}

	/**
	 * Updating is not supported here, and any item yields null.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		return null;
	}

	/**
	 * Maps the reader's current row to a ConsumerPromotionTypeObjectCategory. indexTable must come
	 * from createIndexTable on the same reader, because each Idx constant is only a slot number
	 * and the real column position is indexTable[slot].
	 */
	private ConsumerPromotionTypeObjectCategory createConsumerPromotionTypeObjectCategory(
			IDataReader reader, int[] indexTable)
	{
		Integer consumerPromotionTypeObjectCategoryId = reader
				.getInt32(indexTable[ConsumerPromotionTypeObjectCategoryIdIdx]);
		Integer consumerPromotionObjectCategoryId = reader
				.getInt32(indexTable[ConsumerPromotionObjectCategoryIdIdx]);
		Integer consumerPromotionTypeId = reader
				.getInt32(indexTable[ConsumerPromotionTypeIdIdx]);
		Integer allowObjectChangeInCentralPromotionRuleSetId = reader
				.getInt32(indexTable[AllowObjectChangeInCentralPromotionRuleSetIdIdx]);
		Boolean allowPriceInDefinition = reader
				.getBoolean(indexTable[AllowPriceInDefinitionIdx]);
		// The multiplicity id is read into a primitive int, while the neighbouring ids are held as
		// Integer.
		int consumerPromotionObjectMultiplicityId = reader.getInt32(indexTable[ConsumerPromotionObjectMultiplicityIdIdx]);
		Integer restrictionAttributeId = reader
				.getNInt32(indexTable[RestrictionAttributeIdIdx]);
		Boolean isPriceMandatory = reader
				.getBoolean(indexTable[IsPriceMandatoryIdx]);
		Integer mandatoryRuleSetId = reader
				.getNInt32(indexTable[MandatoryRuleSetIdIdx]);
		Integer priceListId = reader
				.getNInt32(indexTable[PriceListIdIdx]);
		Integer priceTypeId = reader.getNInt32(indexTable[PriceTypeIdIdx]);
		boolean supportsQuantities = reader.getBoolean(indexTable[SupportsQuantitiesIdx]);
		boolean supportsValues = reader.getBoolean(indexTable[SupportsValuesIdx]);
		boolean includeInBudget = reader.getBoolean(indexTable[IncludeInBudgetIdx]);
		Integer consumerPromotionActivityCategoryId = reader.getNInt32(indexTable[ConsumerPromotionActivityCategoryIdIdx]);
		// The name comes from the left outer join, so a row with no matching activity category
		// carries no name into the constructor.
		String consumerPromotionActivityCategoryName = reader.getString(indexTable[ConsumerPromotionActivityCategoryNameIdx]);
		
		// The arguments follow the constructor's positional order, which matches slots 0 to 15.
		// Swapping two arguments of the same type would still compile but would assign the wrong
		// fields.
		ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory =
				new ConsumerPromotionTypeObjectCategory(
						consumerPromotionTypeObjectCategoryId,
						consumerPromotionObjectCategoryId,
						consumerPromotionTypeId,
						allowObjectChangeInCentralPromotionRuleSetId,
						allowPriceInDefinition,
						consumerPromotionObjectMultiplicityId,
						restrictionAttributeId,
						isPriceMandatory,
						mandatoryRuleSetId,
						priceListId,
						priceTypeId,
						supportsQuantities,
						supportsValues,
						includeInBudget,
						consumerPromotionActivityCategoryId,
						consumerPromotionActivityCategoryName);

		return consumerPromotionTypeObjectCategory;
	}

	/**
	 * Resolves each logical slot to the reader's real column ordinal, so the mapper does not
	 * depend on column order in the SELECT. For example, slot 6 (RestrictionAttributeIdIdx) holds
	 * whatever position getOrdinal reports for RestrictionAttributeId.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		// The table is sized by ColumnsCount. A new column therefore needs an Idx below that count
		// (or a raised count), a ColumnName, a lookup here and a read in the mapper.
		int[] indexTable = new int[ColumnsCount];

		indexTable[ConsumerPromotionTypeObjectCategoryIdIdx] = reader
				.getOrdinal(ConsumerPromotionTypeObjectCategoryIdColumnName);
		indexTable[ConsumerPromotionObjectCategoryIdIdx] = reader
				.getOrdinal(ConsumerPromotionObjectCategoryIdColumnName);
		indexTable[ConsumerPromotionTypeIdIdx] = reader
				.getOrdinal(ConsumerPromotionTypeIdColumnName);
		indexTable[AllowObjectChangeInCentralPromotionRuleSetIdIdx] = reader
				.getOrdinal(AllowObjectChangeInCentralPromotionRuleSetIdColumnName);
		indexTable[AllowPriceInDefinitionIdx] = reader
				.getOrdinal(AllowPriceInDefinitionColumnName);
		indexTable[ConsumerPromotionObjectMultiplicityIdIdx] = reader
				.getOrdinal(ConsumerPromotionObjectMultiplicityIdColumnName);
		indexTable[RestrictionAttributeIdIdx] = reader
				.getOrdinal(RestrictionAttributeIdColumnName);
		indexTable[IsPriceMandatoryIdx] = reader
				.getOrdinal(IsPriceMandatoryColumnName);
		indexTable[MandatoryRuleSetIdIdx] = reader
				.getOrdinal(MandatoryRuleSetIdColumnName);
		indexTable[PriceListIdIdx] = reader
				.getOrdinal(PriceListIdColumnName);
		indexTable[PriceTypeIdIdx] = reader
				.getOrdinal(PriceTypeIdColumnName);
		indexTable[SupportsQuantitiesIdx] = reader
				.getOrdinal(SupportsQuantitiesColumnName);
		indexTable[SupportsValuesIdx] = reader
				.getOrdinal(SupportsValueColumnName);
		indexTable[IncludeInBudgetIdx] = reader
				.getOrdinal(IncludeInBudgetColumnName);
		indexTable[ConsumerPromotionActivityCategoryIdIdx] = reader
				.getOrdinal(ConsumerPromotionActivityCategoryIdColumnName);
		indexTable[ConsumerPromotionActivityCategoryNameIdx] = reader
				.getOrdinal(ConsumerPromotionActivityCategoryNameColumnName);
		return indexTable;
	}

	/**
	 * Builds the parameters for SelectRestrictionAttributesListQuery; the two names must match
	 * that query's placeholders.
	 */
	private List<DbParameter> createParams(Integer consumerPromotionTypeId, Integer consumerPromotionId)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue consumerPromotionTypeIdParam = new DbParameterSingleValue(
				"@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);
		
		parameterList.add(consumerPromotionTypeIdParam);
		
		DbParameterSingleValue consumerPromotionIdParam = new DbParameterSingleValue(
				"@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
		
		parameterList.add(consumerPromotionIdParam);

		return parameterList;
	}

	private List<DbParameter> createParams(Integer consumerPromotionDefinitionId)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue consumerPromotionTypeIdParam = new DbParameterSingleValue(
				"@ConsumerPromotionDefinitionId", DbType.Integer, consumerPromotionDefinitionId);
		
		parameterList.add(consumerPromotionTypeIdParam);

		return parameterList;
	}
}
