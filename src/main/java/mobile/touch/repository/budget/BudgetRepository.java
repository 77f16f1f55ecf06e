/*
 * Resolves which budget rows in the local database apply to a budget fact, meaning a document,
 * line or promotion seen through IBudgetFactSupport, and how much of each budget remains.
 * loadBudgets and loadBudgetForType first filter budget types with shouldProcessBudgetType.
 * findBudgetForType then has createQuery and the process*Element methods append SQL joins, budget
 * conditions and log conditions per dimension, buildMissingConditions requires nulls for the
 * dimensions a type lacks, and createEntity maps the first row. When no row exists,
 * fillVirtualBudget computes the same dimension keys into a zero budget. Org-structure level data
 * and AppUserInfo column ordinals are cached per instance after first use.
 */
package mobile.touch.repository.budget;

import android.util.Pair;
import android.util.SparseIntArray;

import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.Attribute;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetStructureDimensionMode;
import mobile.touch.domain.entity.budget.BudgetTimeDimensionMode;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.BudgetUseType;
import mobile.touch.domain.entity.budget.BudgetValueDefinitionType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocumentLine;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.repository.AppUserInfoRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.TimePeriodRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * The generic base class is used here only for its _connector. Budgets are read through the load
 * methods below, and each query is a single DbExecuteSingleQuery whose template text is completed
 * before execution.
 */
public class BudgetRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    //region Queries

    private final static String SelectAttributesIdCollectionUsedInNarrowingProductListQuery =
        "select distinct AttributeId from dbo_AvailableProductDimensionBudgetVV " +
        "where BudgetTypeId in (@BudgetTypeIds) " +
        "and AttributeId is not null ";

    /**
     * For one budget type, returns product dimension rows whose element type id is 10 or 11 and
     * whose definition FeatureEntityId is null or 15. AvailableBudget is Remaining less the summed
     * ValueChange of not-included BudgetLog rows from other elements of the same fact entity. In
     * the log join, nullif(x, y) is null when x is null or equals y, so a log matches by BudgetId
     * or by every dimension; a -2 budget element accepts any log element, and the case expressions
     * then take the log's element. The union adds -2 product rows unadjusted, filtered by
     * #secondCondition#.
     */
    private final static String SelectAvailableBudgetQuery =
        "select BudgetDimensionElementTypeId,AttributeId, AvailableBudget, ProductEntityElementId " +
        "from (" +
        "select " +
        " b.BudgetTypeId as BudgetTypeId, " +
        " bded.BudgetDimensionElementTypeId as BudgetDimensionElementTypeId, " +
        " bded.FeatureEntityElementId as AttributeId, " +
        " b.Remaining - ifnull(bl.ValueChange, 0) as AvailableBudget, " +
        " b.BudgetTimeDimensionElementDefinitionId, " +
        " (case when b.TimeEntityElementId=-2 then bl.TimeEntityElementId else b.TimeEntityElementId end) as TimeEntityElementId, " +
        " b.BudgetStructureDimensionElementDefinitionId, " +
        " (case when b.StructureEntityElementId=-2 then bl.StructureEntityElementId else b.StructureEntityElementId end) as StructureEntityElementId, " +
        " b.BudgetPartyDimensionElementDefinitionId, " +
        " (case when b.PartyEntityElementId=-2 then bl.PartyEntityElementId else b.PartyEntityElementId  end) as PartyEntityElementId, " +
        " b.BudgetProductDimensionElementDefinitionId, " +
        " (case when b.ProductEntityElementId=-2 then bl.ProductEntityElementId else b.ProductEntityElementId  end) as ProductEntityElementId, " +
        " b.BudgetDocumentDimensionElementDefinitionId, " +
        " (case when b.DocumentEntityElementId=-2 then bl.DocumentEntityElementId else b.DocumentEntityElementId end) as DocumentEntityElementId,  " +
        " b.BudgetSalesPromotionDimensionElementDefinitionId, " +
        " (case when b.SalesPromotionEntityElementId=-2 then bl.SalesPromotionEntityElementId else b.SalesPromotionEntityElementId end) as SalesPromotionEntityElementId,  " +
        " b.BudgetConsumerPromotionDimensionElementDefinitionId, " +
        " (case when b.ConsumerPromotionEntityElementId=-2 then bl.ConsumerPromotionEntityElementId else b.ConsumerPromotionEntityElementId end) as ConsumerPromotionEntityElementId  " +
		" from dbo_Budget b " +
		" join dbo_BudgetDimensionElementDefinition bded " +
		" on b.BudgetProductDimensionElementDefinitionId = bded.BudgetDimensionElementDefinitionId and IFNULL(bded.FeatureEntityId, 15) = 15 " +
		" and b.BudgetTypeId=@BudgetTypeId and BudgetDimensionElementTypeId in (10,11) " +
		" left outer join (select SUM(ValueChange) as ValueChange, BudgetId, BudgetTypeId, BudgetTimeDimensionElementDefinitionId ," +
                "TimeEntityElementId ,BudgetStructureDimensionElementDefinitionId," +
                "StructureEntityElementId ,BudgetPartyDimensionElementDefinitionId," +
                " PartyEntityElementId ,BudgetProductDimensionElementDefinitionId, ProductEntityElementId," +
                "BudgetDocumentDimensionElementDefinitionId, DocumentEntityElementId, BudgetSalesPromotionDimensionElementDefinitionId, SalesPromotionEntityElementId, " +
				"BudgetConsumerPromotionDimensionElementDefinitionId, ConsumerPromotionEntityElementId " +
                    "from  dbo_BudgetLog " +
                    "where IsIncluded = 0 and BudgetTypeId=@BudgetTypeId and entityid=@EntityId and entityElementId != @EntityElementId" +
                    " group by BudgetId, BudgetTypeId, BudgetTimeDimensionElementDefinitionId ,TimeEntityElementId ," +
                    "BudgetStructureDimensionElementDefinitionId, StructureEntityElementId," +
                    " BudgetPartyDimensionElementDefinitionId , PartyEntityElementId ,BudgetProductDimensionElementDefinitionId, ProductEntityElementId," +
                    " BudgetDocumentDimensionElementDefinitionId, DocumentEntityElementId, BudgetSalesPromotionDimensionElementDefinitionId, SalesPromotionEntityElementId," +
                    " BudgetConsumerPromotionDimensionElementDefinitionId, ConsumerPromotionEntityElementId) bl" +
        " on " +
		" (nullif(b.BudgetId,bl.BudgetId) is null or (b.BudgetTypeId=bl.BudgetTypeId " +
		" and nullif(b.BudgetTimeDimensionElementDefinitionId, bl.BudgetTimeDimensionElementDefinitionId) is null" +
		" and (nullif(b.TimeEntityElementId,bl.TimeEntityElementId) is null or b.TimeEntityElementId =-2)" +
		" and nullif(b.BudgetStructureDimensionElementDefinitionId,bl.BudgetStructureDimensionElementDefinitionId) is null" +
		" and (nullif(b.StructureEntityElementId,bl.StructureEntityElementId) is null or b.StructureEntityElementId =-2)" +
		" and nullif(b.BudgetPartyDimensionElementDefinitionId,bl.BudgetPartyDimensionElementDefinitionId) is null" +
		" and (nullif(b.PartyEntityElementId,bl.PartyEntityElementId) is null or b.PartyEntityElementId =-2)" +
		" and nullif(b.BudgetProductDimensionElementDefinitionId,bl.BudgetProductDimensionElementDefinitionId) is null" +
		" and (nullif(b.ProductEntityElementId,bl.ProductEntityElementId) is null or b.ProductEntityElementId =-2)" +
		" and nullif(b.BudgetDocumentDimensionElementDefinitionId,bl.BudgetDocumentDimensionElementDefinitionId) is null" +
		" and (nullif(b.DocumentEntityElementId,bl.DocumentEntityElementId) is null or b.DocumentEntityElementId  =-2)" +
		" and nullif(b.BudgetConsumerPromotionDimensionElementDefinitionId,bl.BudgetConsumerPromotionDimensionElementDefinitionId) is null" +
		" and (nullif(b.ConsumerPromotionEntityElementId,bl.ConsumerPromotionEntityElementId) is null or b.ConsumerPromotionEntityElementId =-2)" +
		" and nullif(b.BudgetSalesPromotionDimensionElementDefinitionId,bl.BudgetSalesPromotionDimensionElementDefinitionId) is null" +
		" and (nullif(b.SalesPromotionEntityElementId,bl.SalesPromotionEntityElementId) is null or b.SalesPromotionEntityElementId  =-2))" +
		" )" +
        ") " +
        "where (#firstCondition#) " +
        "union " +
        "select bded.BudgetDimensionElementTypeId as BudgetDimensionElementTypeId, bded.FeatureEntityElementId as AttributeId, b.Remaining as AvailableBudget, b.ProductEntityElementId " +
        "as ProductEntityElementId from dbo_Budget b join dbo_BudgetDimensionElementDefinition bded on b.BudgetProductDimensionElementDefinitionId = bded.BudgetDimensionElementDefinitionId " +
        "and IFNULL(bded.FeatureEntityId, 15) = 15 and b.BudgetTypeId=@BudgetTypeId and " +
        "BudgetDimensionElementTypeId in (10,11) and b.ProductEntityElementId=-2 " +
        "where #secondCondition#";
		
	/**
	 * Single-column lookup of a level's Name; getOrgStructureLevelName casts the returned scalar
	 * to String.
	 */
	private final static String SelectOrgStructureLevelNameQuery =
		"select Name " +
		"from dbo_OrgStructureLevel " +
		"where OrgStructureLevelId = @OrgStructureLevelId";
		
	/**
	 * Reads the whole level table; createStructureLevelMap turns the rows into the id-to-Level map
	 * cached in _createStructureLevelMap.
	 */
	private final static String SelectOrgSructureLevelMapQuery =
		"select OrgStructureLevelId, Level " +
		"from dbo_OrgStructureLevel";
		
	/**
	 * Returns the five org-structure entry columns of the AppUserInfo row for one party role;
	 * getOrgStructureEntryIdForUser then picks one column by the level's number.
	 */
	private final static String SelectOrgSructureEntryForUserQuery =
		"select OrgStructureEntryId1, OrgStructureEntryId2, OrgStructureEntryId3, OrgStructureEntryId4, OrgStructureEntryId5 " +
        "from dbo_AppUserInfo " +
        "where PartyRoleId = @UserId";
		
	/**
	 * Yields a level's Level number, which getOrgStructureLevelColumnMapping appends to
	 * OrgStructureEntryId to name the AppUserInfo column that processStructureElement compares
	 * with.
	 */
	private final static String SelectOrgStructureLevelQuery =
		"select Level " +
		"from dbo_OrgStructureLevel " +
		"where OrgStructureLevelId = @OrgStructureLevelId";
    /**
     * Template completed by createQuery: #joins# and #conditions# receive the per-dimension
     * fragments, and #logConditions# limits which BudgetLog rows are subtracted. Remaining is
     * b.Remaining less the not-included changes of other elements of the same fact entity,
     * excluding the fact element and its source. For example, Remaining 100 with two such logs of
     * 30 and 20 reads 50, and ifnull turns no logs into 100. BudgetLocked is 1 when an included
     * log already ties this budget to the fact element. Rows are grouped per budget, ordered by
     * BudgetPlanId descending, and callers map only the first.
     */
    private final static String SelectQuery =
        "select \n" +
	    "	b.Allocated, \n" +
	    "	b.Budget, \n" +
	    "	b.BudgetDocumentDimensionElementDefinitionId, \n" +
	    "	b.BudgetId, \n" +
	    "	b.BudgetPartyDimensionElementDefinitionId, \n" +
	    "	b.BudgetPlanId, \n" +
	    "	b.BudgetProductDimensionElementDefinitionId, \n" +
	    "	b.BudgetStructureDimensionElementDefinitionId, \n" +
	    "	b.BudgetTimeDimensionElementDefinitionId, \n" +
	    "	b.BudgetTypeId, \n" +
	    "	b.Comment, \n" +
	    "	b.DocumentEntityElementId, \n" +
	    "	b.PartyEntityElementId, \n" +
	    "	b.ProductEntityElementId, \n" +
	    "	b.Remaining - ifnull(sum(bl.ValueChange),0) as Remaining, \n" +
	    "	b.StructureEntityElementId, \n" +
	    "	b.TimeEntityElementId, \n" +
	    "	b.Used, \n" +
	    "	case when exists \n" +
	    "	( \n" +
		"		select 1 \n" +
		"		from dbo_BudgetLog \n" +
		"		where \n" +
		"			BudgetId = b.BudgetId \n" +
		"			and IsIncluded = 1 \n" +
		"			and EntityId = @FactEntityId \n" +
		"			and EntityElementId = @FactEntityElementId \n" +
	    "		limit 1 \n" +
	    "	) then 1 else 0 end as BudgetLocked,\n" +
		"	b.BudgetSalesPromotionDimensionElementDefinitionId, \n" +
		"	b.SalesPromotionEntityElementId, \n" +
		"	b.BudgetConsumerPromotionDimensionElementDefinitionId, \n" +
		"	b.ConsumerPromotionEntityElementId \n" +
        "from \n" +
        "	dbo_Budget b \n" +
	    "	#joins# \n" +
	    "	left outer join dbo_BudgetLog bl on ifnull(bl.BudgetId, bl.BudgetPlanId) = b.BudgetId \n" +
	    "		#logConditions# \n" +
	    "		and \n" +
	    "		( \n" +
	    "			bl.EntityId = @FactEntityId \n" +
	    "			and \n" +
	    "			bl.EntityElementId not in (@FactEntityElementId, ifnull(@SourceFactEntityElementId, 0) ) \n" +
	    "		) \n" +
	    "		and bl.IsIncluded = 0 \n" +
        "where \n" +
	    "	b.BudgetTypeId = @BudgetTypeId \n" +
	    "	#conditions# \n" +
	    "group by \n" +
	    "	b.BudgetId \n" +
        "order by \n" +
	    "	b.BudgetPlanId desc";
    /**
     * Same column list and BudgetLocked flag as SelectQuery, but selected by BudgetId and with the
     * stored Remaining, which no log adjusts. loadBudget maps it through the same createIndexTable
     * and createEntity pair, so both queries must keep the same 23 column names.
     */
    private final static String SelectBudgetQuery =
	    "select " +
        "	b.Allocated, " +
        "	b.Budget, " +
        "	b.BudgetDocumentDimensionElementDefinitionId, " +
        "	b.BudgetId, " +
        "	b.BudgetPartyDimensionElementDefinitionId, " +
        "	b.BudgetPlanId, " +
        "	b.BudgetProductDimensionElementDefinitionId, " +
        "	b.BudgetStructureDimensionElementDefinitionId, " +
        "	b.BudgetTimeDimensionElementDefinitionId, " +
        "	b.BudgetTypeId, " +
        "	b.Comment, " +
        "	b.DocumentEntityElementId, " +
        "	b.PartyEntityElementId, " +
        "	b.ProductEntityElementId, " +
        "	b.Remaining, " +
        "	b.StructureEntityElementId, " +
        "	b.TimeEntityElementId, " +
        "	b.Used, " +
        "	case when exists " +
        "	( " +
	    "		select 1 " +
	    "		from dbo_BudgetLog " +
	    "		where " +
	    "			BudgetId = b.BudgetId " +
	    "			and IsIncluded = 1 " +
	    "			and EntityId = @FactEntityId " +
	    "			and EntityElementId = @FactEntityElementId " +
        "		limit 1 " +
        "	) then 1 else 0 end as BudgetLocked," +
		"	b.BudgetSalesPromotionDimensionElementDefinitionId, " +
		"	b.SalesPromotionEntityElementId, " +
		"	b.BudgetConsumerPromotionDimensionElementDefinitionId, " +
		"	b.ConsumerPromotionEntityElementId " +
        "from " +
        "	dbo_Budget b " +
        "where " +
        "	b.BudgetId = @BudgetId " +
        "order by " +
	    "	b.BudgetPlanId desc"; 
    /**
     * The left joins keep the budget row even when its product dimension definition, the
     * dimension's unit or the product's unit assignment is missing. In that case the row still
     * comes back, with null multiplier columns.
     */
    private final static String SelectBudgetMultiplierQuery =
			"SELECT ua.Multiplier,ua.UnitMultiplicationModeId " +
			"FROM dbo_Budget b " +
			"LEFT OUTER JOIN dbo_BudgetDimensionElementDefinition bdedprd " +
				"ON bdedprd.BudgetDimensionElementDefinitionId = b.BudgetProductDimensionElementDefinitionId " +
			"LEFT OUTER JOIN dbo_BudgetDimensionDefinition bdd " +
				"ON bdd.BudgetDimensionDefinitionId = bdedprd.BudgetDimensionDefinitionId " +
			"LEFT OUTER JOIN dbo_UnitAssignment ua " +
				"ON ua.UnitId = bdd.UnitId " +
				"and ua.ProductId = b.ProductEntityElementId " +
			"WHERE BudgetId = @BudgetId";
	
	/**
	 * Maps a budget to the BudgetMeasureId of its type; the inner join yields no row when the
	 * budget's type row is missing.
	 */
	private final static String SelectBudgetMeasureIdQuery =
		"select " +
		"	bt.BudgetMeasureId " +
		"from " +
		"	dbo_Budget b " +
		"	inner join dbo_BudgetType bt on bt.BudgetTypeId = b.BudgetTypeId " +
		"where " +
		"	b.BudgetId = @BudgetId";
		
	/**
	 * Used by getProductsBudget. It filters like SelectQuery but returns every matching row. A
	 * correlated subquery subtracts, per budget, the not-included log changes of other elements of
	 * the fact entity, without the source-element exclusion and without dimension conditions on
	 * the logs. The template has no #logConditions# placeholder.
	 */
	private final static String SelectBudgetValuesForProductsQuery =
		"select \n" +
		"b.BudgetId,b.BudgetTypeId,b.BudgetPlanId, \n" +
		"b.BudgetTimeDimensionElementDefinitionId, \n" +
		"b.TimeEntityElementId,b.BudgetStructureDimensionElementDefinitionId, \n" +
		"b.StructureEntityElementId,b.BudgetPartyDimensionElementDefinitionId, \n" +
		"b.PartyEntityElementId, \n" +
		"b.BudgetDocumentDimensionElementDefinitionId, \n" +
		"b.DocumentEntityElementId, \n" +
		"b.BudgetSalesPromotionDimensionElementDefinitionId, \n" +
		"b.SalesPromotionEntityElementId, \n" +
		"b.BudgetProductDimensionElementDefinitionId, \n" +
		"b.ProductEntityElementId, \n" +
		"b.Budget,b.Used,b.Allocated, \n" +
		"b.Remaining - ifnull(\n" +
		"(select sum(ValueChange) \n" +
		"	from dbo_BudgetLog \n" +
		"	where BudgetId = b.BudgetId and IsIncluded = 0 and EntityId = @FactEntityId and EntityElementId != @FactEntityElementId)\n" +
		",0) as Remaining \n" +
		"from dbo_Budget b \n" +
		" #joins# \n" +
		"where b.BudgetTypeId = @BudgetTypeId \t#conditions# \n" +
		"order by b.BudgetPlanId desc";

	//endregion

	private AttributeValueRepository _attributeValueRepository;

	/**
	 * Resolved in the constructor; loadBudgets asks it for the fact's budget type definitions when
	 * the fact itself carries no type list.
	 */
	private final BudgetTypeRepository _typeRepository;

	/**
	 * Resolved in the constructor; getPartyRoleTypeId asks it for the party role type of the
	 * fact's client, which the party role dimension compares with the element's type.
	 */
	private final PartyRoleRepository _partyRoleRepository;

	/**
	 * Fetched from RepositoryFactory the first time fillVirtualBudget meets a Period time element,
	 * then reused for the life of this instance.
	 */
	private TimePeriodRepository _timePeriodRepository;
	
	/**
	 * Ordinals of OrgStructureEntryId1 to OrgStructureEntryId5 in the AppUserInfo query, read from
	 * the first reader and reused, so position level-1 addresses the column for a level number.
	 */
	private int[] _indexTableForAppUserInfo;
	
	/**
	 * Map from OrgStructureLevelId to its Level number. It is loaded on first use and kept for the
	 * life of the repository, so later changes to dbo_OrgStructureLevel are not seen by this
	 * instance.
	 */
	private SparseIntArray _createStructureLevelMap;
	
	/**
	 * Level id that checkOrgStructurePermission receives for the Employee structure element; the
	 * two callers below pass the same value -1 as a literal.
	 */
	public static final int BudgetStructureDimensionAttributeEmployee = -1;
	
	/**
	 * Translated once when the class is initialised, through the Dictionary singleton.
	 * checkOrgStructurePermission stores this text on the budget type when the permission check
	 * for the fact's creator fails.
	 */
	private static final String NoPermissionForStructureLevelErrorMessage = Dictionary.getInstance()
		.translate("354cdaae-17c6-4a84-86c4-7976fe50d374", "Brak uprawnień do budżetu. Edycja niemożliwa.",
		ContextType.UserMessage);
	
	/**
	 * Both repositories are looked up eagerly, so construction needs RepositoryFactory to provide
	 * the BudgetType and PartyRole repositories. The attribute value and time period repositories
	 * are fetched lazily on first use.
	 */
	public BudgetRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);

		_typeRepository = (BudgetTypeRepository) RepositoryFactory.getInstance().getEntityRepository(
			EntityType.BudgetType.getValue());
		_partyRoleRepository = (PartyRoleRepository) RepositoryFactory.getInstance().getEntityRepository(
			EntityType.PartyRole.getValue());
	}
	
	//checks if budget dimension settings accept user to condition budget
	//returns OrgStructureEntryId if operation is permitted 
	//or sets HasPermissionForStructure property of Budget Type as false and sets NoPermissionForStructureErrorText property with the error text
	public Integer checkOrgStructurePermission(BudgetType budgetType, final IBudgetFactSupport budgetFactEntity, Integer orgStructureLevelId) throws Exception
	{
		Integer result = null;
		// The flag is set to true at the start of every call, so it reflects only this call, and
		// only the denied branch below leaves it false.
		budgetType.setHasPermissionForStructure(true);
		
		// Without a level id, a structure attribute on the type, a known attribute and values
		// taken from AvailableOrgStructureLevel, the method returns null and raises no flag.
		if (orgStructureLevelId != null) 
		{
			Integer attributeId = budgetType.getBudgetStructureDimensionAttributeId();
			if (attributeId != null) 
			{
				Attribute attribute = Attribute.find(attributeId);
				if (attribute != null) 
				{
					if (attribute.getValuesFromEntityId() == EntityType.AvailableOrgStructureLevel.getValue()) 
					{
						Integer valuesFromEntityElementId = attribute.getValuesFromEntityElementId();
						Integer attributeValue = budgetFactEntity.getFactOrgStructureElementFromAttribute(attributeId);
						// The attribute's level must equal the requested level, and the fact must
						// carry a value. For example, requested level 3 against an attribute bound
						// to level 2 returns null without flagging a missing permission.
						if (valuesFromEntityElementId != null && attributeValue != null && orgStructureLevelId.equals(valuesFromEntityElementId))
						{
							AppUserInfoRepository appUserInfoRepository = (AppUserInfoRepository) RepositoryFactory
								.getInstance().getEntityRepository(EntityType.AppUserInfo.getValue());
							
							// The permission is checked against the fact's creator party role. A
							// denial flags the budget type and returns null; an accepted check
							// returns the fact's attribute value as the org-structure entry id.
							if (!appUserInfoRepository.hasPermissionToOrgStructureElement(valuesFromEntityElementId, attributeValue, budgetFactEntity.getFactCreatorPartyRoleId())) 
							{
								budgetType.setHasPermissionForStructure(false);
								budgetType.setNoPermissionForStructureErrorText(NoPermissionForStructureLevelErrorMessage);
							}
							else 
							{
								result = attributeValue;
							}								
						}
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public EntityElement find(final EntityIdentity entityIdentity) throws Exception
	{
		// Always returns null; budgets are read only through the load methods of this class.
		return null;
	}

	@Override
	public EntityElement modify(EntityElement entity)
		throws Exception
	{
		// Always returns null and writes nothing.
		return null;
	}
	
	public List<Integer> getAttributesIdCollectionUsedInNarrowingProductList(List<Integer> budgetTypeIds)
	throws LibraryException
	{
		List<Integer> result = new ArrayList<Integer>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		String budgetTypeIdsText = CSVUtil.arrayListToString(budgetTypeIds);
		
		String queryText = SelectAttributesIdCollectionUsedInNarrowingProductListQuery
			.replace("@BudgetTypeIds", budgetTypeIdsText);
		
		query.setQueryTemplate(queryText);
		
		IDataReader reader = _connector.executeReader(query);
		
		int attributeIdOrdinal = reader.getOrdinal("AttributeId");
		
		// nextResult advances the reader to its next row here, as in every reader loop of this
		// class; the ordinal read before the loop serves every row.
		while (reader.nextResult())
		{
			Integer attributeId = reader.getInt32(attributeIdOrdinal);
			
			result.add(attributeId);
		}
		
		reader.close();
		
		return result;
	}
	
	/**
	 * Returns the BudgetMeasureId of the budget's type, or null when the scalar query finds no row
	 * for that budget id.
	 */
	public Integer getBudgetMeasureId(Integer budgetId)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue partyRoleIdParam = new DbParameterSingleValue(
			"@BudgetId", DbType.Integer, budgetId);
		parameterList.add(partyRoleIdParam);
		query.setQueryTemplate(SelectBudgetMeasureIdQuery);
		query.setParameterList(parameterList);
		Integer result = null;

		Object scalar = _connector.executeScalar(query);

		if (scalar != null)
		{
			result = (Integer) scalar;
		}
		
		return result;
	}

	/**
	 * Returns the unit multiplier and UnitMultiplicationModeId, read by position 0 and 1, for the
	 * unit of the budget's product dimension and the budget's product. Returns null only when
	 * executeOneRow returns no row.
	 */
	public Pair<BigDecimal, Integer> getMultiplierAndMode(Integer budgetId)
	throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue budgetIdParam = new DbParameterSingleValue();
		budgetIdParam.setName("@BudgetId");
		budgetIdParam.setType(DbType.Integer);
		budgetIdParam.addValue(budgetId);
		parameterList.add(budgetIdParam);

		query.setQueryTemplate(SelectBudgetMultiplierQuery);
		query.setParameterList(parameterList);

		Pair<BigDecimal, Integer> result = null;
		DataRow dataRow = _connector.executeOneRow(query);
		if (dataRow != null)
		{
			BigDecimal multiplier = dataRow.getValueAsReal(0);
			Integer unitMultiplicationModeId = dataRow.getValueAsInt(1);
			result = new Pair<BigDecimal, Integer>(multiplier, unitMultiplicationModeId);
		}

		return result;
	}
	
	/**
	 * Returns a user's org-structure entry at a level. The level id is mapped to its Level number,
	 * which selects one of the five OrgStructureEntryId columns of the user's AppUserInfo row. For
	 * example, Level 3 reads the ordinal at index 2, that of OrgStructureEntryId3. Returns null
	 * when the user has no AppUserInfo row.
	 */
	public Integer getOrgStructureEntryIdForUser(Integer userId, Integer orgStructureLevelId)
	throws LibraryException
	{
		Integer result = null;
		
		// The level map is loaded from the database on the first call only; later calls and
		// getOrgStructureLevel reuse it.
		if (_createStructureLevelMap == null)
		{
			_createStructureLevelMap = createStructureLevelMap();
		}
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue userIdParam = new DbParameterSingleValue();
		userIdParam.setName("@UserId");
		userIdParam.setType(DbType.Text);
		userIdParam.addValue(userId);
		parameterList.add(userIdParam);

		query.setQueryTemplate(SelectOrgSructureEntryForUserQuery);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		
		// The query text is a constant, so ordinals taken from the first reader stay valid for
		// every later reader of this query.
		if (_indexTableForAppUserInfo == null)
		{
			createIndexTableForAppUserInfo(reader);
		}
		
		if (reader.nextResult())
		{
			// SparseIntArray.get returns 0 for an id missing from the map, so only ids present in
			// dbo_OrgStructureLevel with a Level from 1 to 5 address one of the five columns.
			int level = _createStructureLevelMap.get(orgStructureLevelId);
			
			int fieldOrdinal = _indexTableForAppUserInfo[level-1];
			
			result = reader.getInt32(fieldOrdinal);
		}
		
		reader.close();
		
		return result;
	}
	
	/**
	 * Returns the Level number of a level id from the cached map, or 0 for an unknown id, which is
	 * SparseIntArray's default for a missing key.
	 */
	public Integer getOrgStructureLevel(Integer orgStructureLevelId)
	throws LibraryException
	{
		if (_createStructureLevelMap == null)
		{
			_createStructureLevelMap = createStructureLevelMap();
		}
		
		return _createStructureLevelMap.get(orgStructureLevelId);
	}
	
	/**
	 * Returns the level's Name, or null when no dbo_OrgStructureLevel row has that id.
	 */
	public String getOrgStructureLevelName(Integer orgStructureLevelId)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
		partySummaryIdParam.setName("@OrgStructureLevelId");
		partySummaryIdParam.setType(DbType.Integer);
		partySummaryIdParam.addValue(orgStructureLevelId);
		parameterList.add(partySummaryIdParam);
		query.setQueryTemplate(SelectOrgStructureLevelNameQuery);
		query.setParameterList(parameterList);

		String result = null;
		Object scalar = _connector.executeScalar(query);

		if (scalar != null)
		{
			result = (String) scalar;
		}

		return result;
	}

	/**
	 * Sorts, per budget type, the products and attribute entries of the type's product dimension
	 * into maps with a positive or a non-positive available budget. The maps are keyed by budget
	 * type id, then by product id, or by attribute id and entry id. Returns true once any type
	 * yields a row, or when a type checked while nothing has been found uses the Zero value
	 * definition. The four maps are filled in place and are not cleared here.
	 */
	public boolean getProductAndAttributeValuesWithBudget(
		List<BudgetType> budgetTypes
	,	Map<Integer, Map<Integer, BigDecimal>> productWithBudgetsIds
	,	Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithBudgetCollection
	,	Map<Integer, Map<Integer, BigDecimal>> productWithoutBudgetsIds
	,	Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithoutBudgetCollection
	,	IBudgetFactSupport fact
	)
	throws Exception
	{
		boolean result = false;
		for (BudgetType budgetType : budgetTypes)
		{
			Integer budgetTypeId = budgetType.getBudgetTypeId();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			// @EntityId and @EntityElementId feed the BudgetLog subquery, so logs written by this
			// same fact element are not subtracted from the available amounts.
			addParam(parameterList, "@BudgetTypeId", budgetTypeId);
			Integer factEntityId = fact.getFactEntityId();
			addParam(parameterList, "@EntityId", factEntityId);
			Integer factEntityElementId = fact.getFactEntityElementId();
			addParam(parameterList, "@EntityElementId", factEntityElementId);
			
			// The template budget is never stored; it only carries the fact's dimension keys.
			// fillVirtualBudget runs without a product id and its success flag is ignored, so a
			// key it could not resolve stays null in the parameters built below.
			Budget tempBudget = new Budget();
			tempBudget.setBudget(BigDecimal.ZERO);
			tempBudget.setRemaining(BigDecimal.ZERO);
			tempBudget.setBudgetType(budgetType);
			
			fillVirtualBudget(budgetType, tempBudget, fact, null, false);
			
			// Adds one condition pair and its bound parameters per non-product dimension of the
			// type. The product dimension adds none, so rows for every product and attribute entry
			// come back.
			String queryStr = createParameterForProductListNarrowingQuery(SelectAvailableBudgetQuery, parameterList, tempBudget);

			query.setQueryTemplate(queryStr);
			query.setParameterList(parameterList);
			
			IDataReader reader = _connector.executeReader(query);
			
			int budgetDimensionElementTypeIdOrdinal = reader.getOrdinal("BudgetDimensionElementTypeId");
			int attributeIdOrdinal = reader.getOrdinal("AttributeId");
			int productEntityElementIdOrdinal = reader.getOrdinal("ProductEntityElementId");
			int availableBudgetOrdinal = reader.getOrdinal("AvailableBudget");

			// result turns true on the first row of any type and then stays true for the remaining
			// types.
			while (reader.nextResult())
			{
				result = true;
				Integer budgetDimensionElementTypeId = reader.getInt32(budgetDimensionElementTypeIdOrdinal);
				Integer attributeId = reader.getNInt32(attributeIdOrdinal);
				Integer productEntityElementId = reader.getNInt32(productEntityElementIdOrdinal);
				BigDecimal availableBudget = reader.getNReal(availableBudgetOrdinal);

				// Only product-level element types are sorted into the maps; rows of any other
				// element type are skipped because the switch has no case for them.
				BudgetDimensionElementType budgetDimensionElementType = BudgetDimensionElementType.getType(budgetDimensionElementTypeId);
				
				switch (budgetDimensionElementType)
				{
						case ProductType :
				        case SalesPromotionGifts:
				        case SalesPromotionFreebies:
				        case SalesPromotionProducts:
			            	// Product, gift, freebie and promoted-product rows go to the product
			            	// maps, while category rows below go to the attribute maps keyed by
			            	// the row's AttributeId.
			            	appendProductItem(
		            			productWithBudgetsIds
	            			,	productWithoutBudgetsIds
	            			,	budgetTypeId
	           				,	productEntityElementId
	           				,	availableBudget
	            			);
		            	break;
						case ProductTypeCategory :
							appendAttributeValueItem(
								attributeValueWithBudgetCollection
							,	attributeValueWithoutBudgetCollection
							,	budgetTypeId
							,	attributeId
							,	productEntityElementId
							,	availableBudget	
					        );
							break;
				}
			}

			reader.close();
			
			// Checked only while no row has been found. A type with the Zero value definition
			// treats a missing budget as zero, so the narrowing counts as found.
			if (!result)
			{
				if (budgetType.getBudgetValueDefinitionType() == BudgetValueDefinitionType.Zero)
				{
					result = true;
				}
			}
			
		}
		

		return result;
	}
	
	/**
	 * Maps each product entity element id to its remaining budget for the type, less the logs of
	 * other elements of the fact entity. Non-product dimensions become conditions as in
	 * createQuery, in header-and-position mode. The product dimension adds no condition but counts
	 * as set, so its columns are not forced to null and rows of every product match. Returns an
	 * empty map when any dimension cannot be resolved for the fact.
	 */
	public Map<Integer, BigDecimal> getProductsBudget(
		BudgetType budgetType
	,	IBudgetFactSupport contextEntity
	)
	throws Exception
	{
		Map<Integer, BigDecimal> result = new HashMap<Integer, BigDecimal>();
		
		StringBuilder joinsBuilder = new StringBuilder();
		StringBuilder conditionsBuilder = new StringBuilder();
		StringBuilder logsConditionBuilder = new StringBuilder();
		
		boolean isElementCorrect = true;
		boolean documentDimensionSet = false;
		boolean partyRoleDimensionSet = false;
		boolean structureDimensionSet = false;
		boolean timeDimensionSet = false;
		boolean productDimensionSet = false;
		boolean salesPromotionDimensionSet = false;
		boolean consumerPromotionDimensionSet = false;
		
		List<BudgetDimensionElementDefinition> dimensions = budgetType.getElementsList();
		
		if (dimensions != null
	    	&& !dimensions.isEmpty())
	    {
			for (Iterator<BudgetDimensionElementDefinition> iterator = dimensions.iterator();
				iterator.hasNext() && isElementCorrect;)
			{
				BudgetDimensionElementDefinition element = iterator.next();
				
				BudgetDimensionType dimensionType = element.getBudgetDimensionType();
				
				if (!dimensionType.equals(BudgetDimensionType.Product))
				{
					isElementCorrect = processElement(element, contextEntity, null, joinsBuilder, conditionsBuilder
					                             , logsConditionBuilder, budgetType, true);
				}
				else
				{
					// The product dimension is accepted without appending anything, since this
					// method reads all products of the type in one query.
					isElementCorrect = true;
				}
				
				if (isElementCorrect)
				{
					// The flags record which dimensions the type defines, so
					// buildMissingConditions nulls only the others. For example, a type with Time
					// and Product dimensions gets null checks for the other five dimensions.
					switch (dimensionType)
					{
						case Time:
							timeDimensionSet = true;
							break;
						case Structure:
							structureDimensionSet = true;
							break;
						case PartyRole:
							partyRoleDimensionSet = true;
							break;
						case Product:
							productDimensionSet = true;
							break;
						case Document:
							documentDimensionSet = true;
							break;
						case SalesPromotion:
							salesPromotionDimensionSet = true;
							break;
						case Contract:
							consumerPromotionDimensionSet = true;
							break;
	
					}
				}
			}
	    }
		
		if (isElementCorrect)
		{
		
			buildMissingConditions(conditionsBuilder, logsConditionBuilder, documentDimensionSet, partyRoleDimensionSet, structureDimensionSet, timeDimensionSet, productDimensionSet, salesPromotionDimensionSet, consumerPromotionDimensionSet);
			
			// Placeholders are replaced as plain text, so each fragment carries its own leading
			// and or inner join keyword.
			String resultQuery = SelectBudgetValuesForProductsQuery.replace("#joins#", joinsBuilder);
			resultQuery = resultQuery.replace("#conditions#", conditionsBuilder);
			resultQuery = resultQuery.replace("#logConditions#", logsConditionBuilder);
	
		    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		    List<DbParameter> parameterList = new ArrayList<DbParameter>();
		    Integer budgetTypeId = budgetType.getBudgetTypeId();
	
		    DbParameterSingleValue budgetTypeIdParam = new DbParameterSingleValue("@BudgetTypeId",
		                                                                          DbType.Integer, budgetTypeId);
		    parameterList.add(budgetTypeIdParam);
	
		    Integer factEntityId = contextEntity.getFactEntityId();
		    Integer factEntityElementId = contextEntity.getFactEntityElementId();
	
		    DbParameterSingleValue factEntityIdParam = new DbParameterSingleValue(
			    "@FactEntityId", DbType.Integer, factEntityId);
		    parameterList.add(factEntityIdParam);
	
		    DbParameterSingleValue factEntityElementIdParam = new DbParameterSingleValue("@FactEntityElementId", DbType.Integer, factEntityElementId);
		    parameterList.add(factEntityElementIdParam);
	
		    query.setQueryTemplate(resultQuery);
		    query.setParameterList(parameterList);
	
		    IDataReader reader = _connector.executeReader(query);
		    
		    
		    int productEntityElementIdIdx = reader.getOrdinal("ProductEntityElementId");
		    int remainingIdx = reader.getOrdinal("Remaining");
		    
		    // Rows arrive in descending BudgetPlanId order and put overwrites, so when a product
		    // id appears in several rows, the last row read decides its value; a null remaining
		    // becomes zero.
		    while (reader.nextResult())
		    {
		    	Integer productEntityElementId = reader.getInt32(productEntityElementIdIdx);
		    	BigDecimal remaining = reader.getNReal(remainingIdx);
		    	
		    	if (remaining == null)
		    	{
		    		remaining = BigDecimal.ZERO;
		    	}
	
	            result.put(productEntityElementId, remaining);
		    }
		    
		    reader.close();
		    return result;
		    
		}
		// Reached only when a dimension could not be resolved, so the map returned here is empty.
		return result;
		
	}
	
	/**
	 * Checks whether the structure dimension element of the budget type is taken from an attribute.
	 */
	public boolean isStructureDimensionFromAttributeMode(BudgetType budgetType)
	throws Exception
	{
		boolean result;
		
		BudgetStructureDimensionMode budgetStructureDimensionMode = budgetType.getBudgetStructureDimensionMode();
		
		// Only these four modes take the structure entry from a fact attribute through
		// checkOrgStructurePermission. Every other mode makes the callers use the creator's
		// AppUserInfo column or the creator's party role id instead.
		switch (budgetStructureDimensionMode)
		{
			case StructureElementFromSpecifiedDocumentAttribute:
			case StructureElementFromSpecifiedContractAttribute:
			case StructureElementFromSpecifiedActivitiesExecutionOfContractAttribute:
			case StructureElementFromSpecifiedCentralContractAttribute:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		
		return result;
		
	}
    
    /**
	 * Loads budget record data with given id
	 * @param contextEntity - budget fact entity
	 * @param budgetId - id of budget record to load
	 * @param budgetType - type associated with budget type (required to fill budget entity's budgetType field)
	 */
	public Budget loadBudget(
		IBudgetFactSupport contextEntity
	,	Integer budgetId
	,	BudgetType budgetType
	)
	throws Exception
	{
		Budget result = null;
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
    
	    Integer factEntityId = contextEntity.getFactEntityId();
		Integer factEntityElementId = contextEntity.getFactEntityElementId();

		// Only @BudgetId selects the row. The fact ids serve the BudgetLocked subquery alone,
		// because this query does not subtract any logs from Remaining.
		DbParameterSingleValue budgetTypeIdParam = new DbParameterSingleValue("@BudgetId"
		                                                                    , DbType.Integer, budgetId);
		parameterList.add(budgetTypeIdParam);
    
		DbParameterSingleValue factEntityIdParam = new DbParameterSingleValue(
			"@FactEntityId", DbType.Integer, factEntityId);
		parameterList.add(factEntityIdParam);

		DbParameterSingleValue factEntityElementIdParam = new DbParameterSingleValue("@FactEntityElementId", DbType.Integer, factEntityElementId);
		parameterList.add(factEntityElementIdParam);

		query.setQueryTemplate(SelectBudgetQuery);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);
		
		// createIndexTable runs after the first nextResult, and only the first row is mapped; null
		// is returned when no budget has the given id.
		if (reader.nextResult())
		{
			int[] indexTable = createIndexTable(reader);
			
			result = createEntity(reader, indexTable);
			if (result != null)
			{
				// The type is attached from the argument rather than loaded, so the caller must
				// pass the type of this budget's BudgetTypeId.
				result.setBudgetType(budgetType);
			}
		}
		
		reader.close();
		
		return result;
	}
    
	/**
	 * Loads budget record data with type associated with given id
	 * @param fact - budget fact entity
	 * @param type - budget type entity 
	 * @param productId - id of product dimension element (optional)
	 * @param giftType - sales promotion gift type (optional)
	 * @param exceptSourceFactLog - if true logs of the source fact entity are always excluded
	 * @param loadHeaderAndPositionBudget - load budget and include any product and sales promotion budget
	 */
	public Budget loadBudgetForType(
		IBudgetFactSupport fact
	,	BudgetType type
	,	Integer productId
	,	SalesPromotionGiftType giftType
	,	boolean exceptSourceFactLog
	,	boolean loadHeaderAndPositionBudget
	)
	throws Exception
	{
		Budget result = null;

		// Gift-type matching is turned off for settlement documents and their lines, so any
		// non-total product element lets a type apply to them.
		boolean checkGiftType = !(fact instanceof SettlementDocument)
			&& !(fact instanceof SettlementDocumentLine);

			// The decision rests only on the dimension shape, the product id and the kind of fact;
			// a type that does not apply returns null without any query.
			boolean shouldProcessBudgetType = shouldProcessBudgetType(fact, productId, type, giftType, checkGiftType, loadHeaderAndPositionBudget);
		
		if (shouldProcessBudgetType)
		{
			BudgetValueDefinitionType valueDefinitionType = type.getBudgetValueDefinitionType();
			// With the Zero value definition, a missing budget row is replaced by a zero budget
			// instead of null.
			boolean zeroValueIfMissing = valueDefinitionType.equals(BudgetValueDefinitionType.Zero);
			
			result = findBudgetForType(type, fact, productId, exceptSourceFactLog, loadHeaderAndPositionBudget);
			
			// A virtual budget is also built in header-and-position mode, so callers receive the
			// dimension keys even without a stored row. Its Budget and Remaining are zero and no
			// BudgetId is set here. It is dropped when fillVirtualBudget cannot resolve a key for
			// the fact.
			if (result == null
				&& (zeroValueIfMissing 
				|| loadHeaderAndPositionBudget))
			{
				Budget virtualBudget = new Budget();
				virtualBudget.setBudget(BigDecimal.ZERO);
				virtualBudget.setRemaining(BigDecimal.ZERO);
				virtualBudget.setBudgetType(type);
				
				boolean virtualBudgetCorrect = fillVirtualBudget(type, virtualBudget, fact, productId, loadHeaderAndPositionBudget);
				
				if (virtualBudgetCorrect)
				{
					result = virtualBudget;
				}
				
			}
		}
		
		return result;
	}

	public List<Budget> loadBudgets(IBudgetFactSupport fact, boolean exceptSourceFactLog)
		throws Exception
	{
		// Header-level overload: no product, no gift type, and header-and-position mode off.
		return loadBudgets(fact, null, null, exceptSourceFactLog);
	}

	public List<Budget> loadBudgets(IBudgetFactSupport fact, Integer productId, SalesPromotionGiftType giftType, boolean exceptSourceFactLog)
		throws Exception
	{
		// Product-level overload: forwards with header-and-position mode off.
		return loadBudgets(fact, productId, giftType, exceptSourceFactLog, false);
	}

	/**
	 * Loads all budgets for entity
	 * @param fact - budget fact entity
	 * @param productId - product entity id
	 * @param giftType - sales promotion gift type (optional)
	 * @param exceptSourceFactLog - if true logs of the source fact entity are always excluded
	 * @param loadAllHeaderAndPositionBudget - load budgets including product and sales promotion budgets
	 */
	public List<Budget> loadBudgets(
		IBudgetFactSupport fact
	,	Integer productId
	,	SalesPromotionGiftType giftType
	,	boolean exceptSourceFactLog
	,	boolean loadAllHeaderAndPositionBudget)
	throws Exception
	{
		List<Budget> result = new ArrayList<Budget>();
		
		// A type list cached on the fact takes precedence; definitions are fetched from the type
		// repository only when the fact carries none.
		List<BudgetType> types = fact.getBudgetTypesList();
		
		if (types == null)
		{
			types = _typeRepository.findDefinitionsForFact(fact, null);
		}
		
		if (types != null)
		{
	    	for (BudgetType type : types)
	    	{
				boolean anyProductDimension = type.isAnyProductDimension();
				BudgetOperationValueType budgetOperationValueType = type.getBudgetOperationValueType();

				if (anyProductDimension
					&& (budgetOperationValueType == BudgetOperationValueType.NumberOfDocuments))
				{
					//budgets counting documents which have a product dimension are skipped
				}
				else
				{
					// Types returning null are left out: types that do not apply, types with an
					// unresolved dimension, and types with no row and no zero fallback. The list
					// keeps type order and can be shorter than the type list.
					Budget budget = loadBudgetForType(fact, type, productId, giftType, exceptSourceFactLog, loadAllHeaderAndPositionBudget);

					if (budget != null)
					{
						result.add(budget);
					}
				}
	    	}
		}
		
		return result;
	}

	/**
	 * Binds an Integer under the given name with DbType.Integer through createParameter; a null
	 * value is added as it is.
	 */
	private void addParam(List<DbParameter> parameters, String parameterName, Integer paramValue)
	{
		DbParameterSingleValue budgetTimeDimensionElementDefinitionIdParam = createParameter(parameterName, paramValue);

		parameters.add(budgetTimeDimensionElementDefinitionIdParam);
	}

	/**
	 * Stores the amount under budget type id, attribute id and product entity element id, creating
	 * the inner maps on first use; a repeated key overwrites the earlier amount.
	 */
	private void appendAttributeValueItem(
		Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeBudgetCollection
	,	Integer budgetTypeId
	,	Integer attributeId
	,	Integer productEntityElementId	
	,	BigDecimal availableBudget
	)
	{
		Map<Integer, Map<Integer, BigDecimal>> attributeValueWithoutBudget = attributeBudgetCollection.get(budgetTypeId);
		if (attributeValueWithoutBudget == null)
		{
			attributeValueWithoutBudget = new HashMap<Integer, Map<Integer, BigDecimal>>();
			attributeBudgetCollection.put(budgetTypeId, attributeValueWithoutBudget);
		}

		Map<Integer, BigDecimal> map = attributeValueWithoutBudget.get(attributeId);
		if (map == null)
		{
			map = new HashMap<Integer, BigDecimal>();
			attributeValueWithoutBudget.put(attributeId, map);
		}

		map.put(productEntityElementId, availableBudget);
	}

	private void appendAttributeValueItem(
		Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithBudgetCollection
	,	Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithoutBudgetCollection
	,	Integer budgetTypeId
	,	Integer attributeId
	,	Integer productEntityElementId
	,	BigDecimal availableBudget
	)
	{
		// The split is strictly positive against the rest, so 0.00 and -5 both go to the
		// without-budget map. availableBudget must not be null, since compareTo is called on it.
		if (availableBudget.compareTo(BigDecimal.ZERO) > 0)
		{
			appendAttributeValueItem(
				attributeValueWithBudgetCollection
			,	budgetTypeId
			,	attributeId
			,	productEntityElementId
			,	availableBudget
			);
		}
		else
		{
			appendAttributeValueItem(
				attributeValueWithoutBudgetCollection
			,	budgetTypeId
			,	attributeId
			,	productEntityElementId
			,	availableBudget
			);
		}
	}

	private void appendConditionsBuilders(StringBuilder firstConditionBuilder
	,	StringBuilder secondConditionBuilder, String field1, String field2)
	{
		firstConditionBuilder.append(" and ");
		firstConditionBuilder.append(field1);
		firstConditionBuilder.append(" = @");
		firstConditionBuilder.append(field1);
		firstConditionBuilder.append(" and ");
		firstConditionBuilder.append(field2);
		firstConditionBuilder.append(" = @");
		firstConditionBuilder.append(field2);

		secondConditionBuilder.append(" and ");
		secondConditionBuilder.append(field1);
		secondConditionBuilder.append(" = @");
		secondConditionBuilder.append(field1);
		secondConditionBuilder.append(" and ");
		secondConditionBuilder.append(field2);
		secondConditionBuilder.append(" in (@");
		secondConditionBuilder.append(field2);
		secondConditionBuilder.append(", -2)");
	}

	/**
	 * Stores the amount under budget type id and product id, creating the inner map on first use;
	 * the last amount stored for a repeated product wins.
	 */
	private void appendProductItem(
		Map<Integer, Map<Integer, BigDecimal>> productIdColletion
	,	Integer budgetTypeId
	,	Integer productEntityElementId
	,	BigDecimal availableBudget
	)
	{
		Map<Integer, BigDecimal> productIds = productIdColletion.get(budgetTypeId);
		if (productIds == null)
		{
			productIds = new HashMap<Integer, BigDecimal>();
			productIdColletion.put(budgetTypeId, productIds);
		}

		productIds.put(productEntityElementId, availableBudget);		
	}

	private void appendProductItem(
		Map<Integer, Map<Integer, BigDecimal>> productWithBudgetsIds
	,	Map<Integer, Map<Integer, BigDecimal>> productWithoutBudgetsIds
	,	Integer budgetTypeId
	,	Integer productEntityElementId
	,	BigDecimal availableBudget
	)
	{
		// Same strictly positive split as the attribute variant; a zero or negative amount counts
		// as without budget, and a null amount cannot be compared.
		if (availableBudget.compareTo(BigDecimal.ZERO) > 0)
		{
			appendProductItem(
				productWithBudgetsIds
			,	budgetTypeId
			,	productEntityElementId
			,	availableBudget
			);
		}
		else
		{
			appendProductItem(
				productWithoutBudgetsIds
			,	budgetTypeId
			,	productEntityElementId
			,	availableBudget
			);
		}
	}

	/**
	 * For every dimension the type does not define, the definition id and the element id must both
	 * be null on the budget row and on the subtracted log rows. This stops a type without, for
	 * example, a Document dimension from matching budgets or logs that carry one.
	 */
	private void buildMissingConditions(StringBuilder conditionsBuilder,
	                                    StringBuilder logsConditionsBuilder, boolean documentDimensionSet,
	                                    boolean partyRoleDimensionSet, boolean structureDimensionSet,
	                                    boolean timeDimensionSet, boolean productDimensionSet,
	                                    boolean salesPromotionDimensionSet,
	                                    boolean consumerPromotionDimensionSet)
	{
		if (!documentDimensionSet)
		{
			//everything must be null
			conditionsBuilder.append(" and b.BudgetDocumentDimensionElementDefinitionId is null ");
			conditionsBuilder.append(" and b.DocumentEntityElementId is null ");
			logsConditionsBuilder.append(" and bl.BudgetDocumentDimensionElementDefinitionId is null ");
			logsConditionsBuilder.append(" and bl.DocumentEntityElementId is null ");

		}

								
		if (!partyRoleDimensionSet)
		{
			//everything must be null
			conditionsBuilder.append(" and b.BudgetPartyDimensionElementDefinitionId is null ");
			conditionsBuilder.append(" and b.PartyEntityElementId is null ");
			logsConditionsBuilder.append(" and bl.BudgetPartyDimensionElementDefinitionId is null ");
			logsConditionsBuilder.append(" and bl.PartyEntityElementId is null ");

		}
		
		if (!structureDimensionSet)
		{
			//everything must be null
			conditionsBuilder.append(" and b.BudgetStructureDimensionElementDefinitionId is null ");
			conditionsBuilder.append(" and b.StructureEntityElementId is null ");
			logsConditionsBuilder.append(" and bl.BudgetStructureDimensionElementDefinitionId is null ");
			logsConditionsBuilder.append(" and bl.StructureEntityElementId is null ");

		}

		if (!timeDimensionSet)
		{
			//everything must be null
			conditionsBuilder.append(" and b.BudgetTimeDimensionElementDefinitionId is null ");
			conditionsBuilder.append(" and b.TimeEntityElementId is null ");
			logsConditionsBuilder.append(" and bl.BudgetTimeDimensionElementDefinitionId is null ");
			logsConditionsBuilder.append(" and bl.TimeEntityElementId is null ");
		}
		
		if (!productDimensionSet)
		{
			//everything must be null
			conditionsBuilder.append(" and b.BudgetProductDimensionElementDefinitionId is null ");
			conditionsBuilder.append(" and b.ProductEntityElementId is null ");
			logsConditionsBuilder.append(" and bl.BudgetProductDimensionElementDefinitionId is null ");
			logsConditionsBuilder.append(" and bl.ProductEntityElementId is null ");

		}

		if (!salesPromotionDimensionSet)
		{
			//everything must be null
			conditionsBuilder.append(" and b.BudgetSalesPromotionDimensionElementDefinitionId is null ");
			conditionsBuilder.append(" and b.SalesPromotionEntityElementId is null ");
			logsConditionsBuilder.append(" and bl.BudgetSalesPromotionDimensionElementDefinitionId is null ");
			logsConditionsBuilder.append(" and bl.SalesPromotionEntityElementId is null ");
		}

		if (!consumerPromotionDimensionSet)
		{
			//everything must be null
			conditionsBuilder.append(" and b.BudgetConsumerPromotionDimensionElementDefinitionId is null ");
			conditionsBuilder.append(" and b.ConsumerPromotionEntityElementId is null ");
			logsConditionsBuilder.append(" and bl.BudgetConsumerPromotionDimensionElementDefinitionId is null ");
			logsConditionsBuilder.append(" and bl.ConsumerPromotionEntityElementId is null ");
		}
	}
	
	/**
	 * Maps the current row into a Budget using the ordinals from createIndexTable; position i here
	 * must be the i-th name there. Each nullable column is tested with isDBNull before it is read,
	 * so SQL null becomes a Java null.
	 */
	private Budget createEntity(IDataReader reader, int[] indexTable)
	{
		BigDecimal allocated;
		
		if (reader.isDBNull(indexTable[0]))
		{
			allocated = null;
		}
		else
		{
			allocated = reader.getReal(indexTable[0]);
		}

		BigDecimal budget;

		if (reader.isDBNull(indexTable[1]))
		{
			budget = null;
		}
		else
		{
			budget = reader.getReal(indexTable[1]);
		}

		Integer budgetDocumentDimensionElementDefinitionId;

		if (reader.isDBNull(indexTable[2]))
		{
			budgetDocumentDimensionElementDefinitionId = null;
		}
		else
		{
			budgetDocumentDimensionElementDefinitionId = reader.getInt32(indexTable[2]);
		}
		
		Integer budgetId;

		if (reader.isDBNull(indexTable[3]))
		{
			budgetId = null;
		}
		else
		{
			budgetId = reader.getInt32(indexTable[3]);
		}
		
		Integer budgetPartyDimensionElementDefinitionId;

		if (reader.isDBNull(indexTable[4]))
		{
			budgetPartyDimensionElementDefinitionId = null;
		}
		else
		{
			budgetPartyDimensionElementDefinitionId = reader.getInt32(indexTable[4]);
		}
		
		Integer budgetPlanId;

		if (reader.isDBNull(indexTable[5]))
		{
			budgetPlanId = null;
		}
		else
		{
			budgetPlanId = reader.getInt32(indexTable[5]);
		}
		
		Integer budgetProductDimensionElementDefinitionId;

		if (reader.isDBNull(indexTable[6]))
		{
			budgetProductDimensionElementDefinitionId = null;
		}
		else
		{
			budgetProductDimensionElementDefinitionId = reader.getInt32(indexTable[6]);
		}
		
		Integer budgetStructureDimensionElementDefinitionId;

		if (reader.isDBNull(indexTable[7]))
		{
			budgetStructureDimensionElementDefinitionId = null;
		}
		else
		{
			budgetStructureDimensionElementDefinitionId = reader.getInt32(indexTable[7]);
		}
		
		Integer budgetTimeDimensionElementDefinitionId;

		if (reader.isDBNull(indexTable[8]))
		{
			budgetTimeDimensionElementDefinitionId = null;
		}
		else
		{
			budgetTimeDimensionElementDefinitionId = reader.getInt32(indexTable[8]);
		}
		
		Integer budgetTypeId;

		if (reader.isDBNull(indexTable[9]))
		{
			budgetTypeId = null;
		}
		else
		{
			budgetTypeId = reader.getInt32(indexTable[9]);
		}
		
		String comment;

		if (reader.isDBNull(indexTable[10]))
		{
			comment = null;
		}
		else
		{
			comment = reader.getString(indexTable[10]);
		}
		
		Integer documentEntityElementId;

		if (reader.isDBNull(indexTable[11]))
		{
			documentEntityElementId = null;
		}
		else
		{
			documentEntityElementId = reader.getInt32(indexTable[11]);
		}
		
		Integer partyEntityElementId;

		if (reader.isDBNull(indexTable[12]))
		{
			partyEntityElementId = null;
		}
		else
		{
			partyEntityElementId = reader.getInt32(indexTable[12]);
		}
		
		Integer productEntityElementId;

		if (reader.isDBNull(indexTable[13]))
		{
			productEntityElementId = null;
		}
		else
		{
			productEntityElementId = reader.getInt32(indexTable[13]);
		}
		
		BigDecimal remaining;

		if (reader.isDBNull(indexTable[14]))
		{
			remaining = null;
		}
		else
		{
			remaining = reader.getReal(indexTable[14]);
		}
		
		Integer structureEntityElementId;

		if (reader.isDBNull(indexTable[15]))
		{
			structureEntityElementId = null;
		}
		else
		{
			structureEntityElementId = reader.getInt32(indexTable[15]);
		}
		
		Integer timeEntityElementId;

		if (reader.isDBNull(indexTable[16]))
		{
			timeEntityElementId = null;
		}
		else
		{
			timeEntityElementId = reader.getInt32(indexTable[16]);
		}
		
		BigDecimal used;

		if (reader.isDBNull(indexTable[17]))
		{
			used = null;
		}
		else
		{
			used = reader.getReal(indexTable[17]);
		}

		// BudgetLocked comes from a case expression yielding 0 or 1, so it is read without a null
		// test.
		Boolean isLocked = reader.getBoolean(indexTable[18]);
		
		Integer budgetSalesPromotionDimensionElementDefinitionId;

		if (reader.isDBNull(indexTable[19]))
		{
			budgetSalesPromotionDimensionElementDefinitionId = null;
		}
		else
		{
			budgetSalesPromotionDimensionElementDefinitionId = reader.getInt32(indexTable[19]);
		}
		
		Integer salesPromotionEntityElementId;

		if (reader.isDBNull(indexTable[20]))
		{
			salesPromotionEntityElementId = null;
		}
		else
		{
			salesPromotionEntityElementId = reader.getInt32(indexTable[20]);
		}

		// These two columns use the reader's nullable getter instead of the explicit isDBNull test
		// used above.
		Integer budgetConsumerPromotionDimensionElementDefinitionId = reader.getNInt32(indexTable[21]);
		Integer consumerPromotionEntityElementId = reader.getNInt32(indexTable[22]);

		Budget result = new Budget();
		result.setAllocated(allocated);
		result.setBudget(budget);
		result.setBudgetDocumentDimensionElementDefinitionId(budgetDocumentDimensionElementDefinitionId);
		result.setBudgetId(budgetId);
		result.setBudgetPartyDimensionElementDefinitionId(budgetPartyDimensionElementDefinitionId);
		result.setBudgetPlanId(budgetPlanId);
		result.setBudgetProductDimensionElementDefinitionId(budgetProductDimensionElementDefinitionId);
		result.setBudgetStructureDimensionElementDefinitionId(budgetStructureDimensionElementDefinitionId);
		result.setBudgetTimeDimensionElementDefinitionId(budgetTimeDimensionElementDefinitionId);
		result.setBudgetTypeId(budgetTypeId);
		result.setComment(comment);
		result.setDocumentEntityElementId(documentEntityElementId);
		result.setPartyEntityElementId(partyEntityElementId);
		result.setProductEntityElementId(productEntityElementId);
		result.setRemaining(remaining);
		result.setStructureEntityElementId(structureEntityElementId);
		result.setTimeEntityElementId(timeEntityElementId);
		result.setUsed(used);
        result.setIsLocked(isLocked);
	    result.setBudgetSalesPromotionDimensionElementDefinitionId(budgetSalesPromotionDimensionElementDefinitionId);
		result.setSalesPromotionEntityElementId(salesPromotionEntityElementId);
		result.setBudgetConsumerPromotionDimensionElementDefinitionId(budgetConsumerPromotionDimensionElementDefinitionId);
		result.setConsumerPromotionEntityElementId(consumerPromotionEntityElementId);

		return result;			
	}
	
	/**
	 * Looks up ordinals by column name in the fixed order that createEntity indexes. It works for
	 * both SelectQuery and SelectBudgetQuery because both return these 23 names. A new column must
	 * be appended here and read at the matching index there.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = new int[] {
								reader.getOrdinal("Allocated")
							,	reader.getOrdinal("Budget")
							,	reader.getOrdinal("BudgetDocumentDimensionElementDefinitionId")
							,	reader.getOrdinal("BudgetId")
							,	reader.getOrdinal("BudgetPartyDimensionElementDefinitionId")
							,	reader.getOrdinal("BudgetPlanId")
							,	reader.getOrdinal("BudgetProductDimensionElementDefinitionId")
							,	reader.getOrdinal("BudgetStructureDimensionElementDefinitionId")
							,	reader.getOrdinal("BudgetTimeDimensionElementDefinitionId")
							,	reader.getOrdinal("BudgetTypeId")
							,	reader.getOrdinal("Comment")
							,	reader.getOrdinal("DocumentEntityElementId")
							,	reader.getOrdinal("PartyEntityElementId")
							,	reader.getOrdinal("ProductEntityElementId")
							,	reader.getOrdinal("Remaining")
							,	reader.getOrdinal("StructureEntityElementId")
							,	reader.getOrdinal("TimeEntityElementId")
							,	reader.getOrdinal("Used")
							,	reader.getOrdinal("BudgetLocked")
		                    ,	reader.getOrdinal("BudgetSalesPromotionDimensionElementDefinitionId")
			                ,	reader.getOrdinal("SalesPromotionEntityElementId")
			                ,	reader.getOrdinal("BudgetConsumerPromotionDimensionElementDefinitionId")
			                ,	reader.getOrdinal("ConsumerPromotionEntityElementId")
		};
		
		return result;
	}
	
	/**
	 * Fills the cached ordinals in level order, so index level-1 holds the column for that level
	 * number; called only while the cache is still null.
	 */
	private void createIndexTableForAppUserInfo(IDataReader reader)
	{
		_indexTableForAppUserInfo = new int[5];
		
		_indexTableForAppUserInfo[0] = reader.getOrdinal("OrgStructureEntryId1");			
		_indexTableForAppUserInfo[1] = reader.getOrdinal("OrgStructureEntryId2");			
		_indexTableForAppUserInfo[2] = reader.getOrdinal("OrgStructureEntryId3");			
		_indexTableForAppUserInfo[3] = reader.getOrdinal("OrgStructureEntryId4");			
		_indexTableForAppUserInfo[4] = reader.getOrdinal("OrgStructureEntryId5");		
	}

	/**
	 * Builds a single-value parameter typed DbType.Integer, so every dimension parameter of the
	 * narrowing query is bound with the same type.
	 */
	private DbParameterSingleValue createParameter(String parameterName, Integer value)
	{
		DbParameterSingleValue param = new DbParameterSingleValue();
		param.setName(parameterName);
		param.setType(DbType.Integer);
		param.addValue(value);
		return param;

	}

	/**
	 * Fills #firstCondition# and #secondCondition# of SelectAvailableBudgetQuery from the template
	 * budget's keys. Both start as 1=1, so a type with only product dimensions leaves both
	 * unfiltered. Each Time, Structure, PartyRole, Document, SalesPromotion or Contract element
	 * adds a condition pair and binds its definition id and element id as parameters named after
	 * the columns.
	 */
	private String createParameterForProductListNarrowingQuery(String query
	,	List<DbParameter> parameters
	,	Budget templateBudget
	)
	{
		StringBuilder firstConditionBuilder = new StringBuilder("1=1");
		StringBuilder secondConditionBuilder = new StringBuilder("1=1");

		Integer value;

		// The type's element list must not be null here, because this loop has no null test.
		for (BudgetDimensionElementDefinition definition : templateBudget.getBudgetType()
			.getElementsList())
		{
			BudgetDimensionType dimensionType = definition.getBudgetDimensionType();
			switch (dimensionType)
			{
				case Time :
					appendConditionsBuilders(firstConditionBuilder
					,	secondConditionBuilder
					,	"BudgetTimeDimensionElementDefinitionId"
					,	"TimeEntityElementId"
					);
					value = templateBudget.getBudgetTimeDimensionElementDefinitionId();
					addParam(parameters, "@BudgetTimeDimensionElementDefinitionId", value);

					value = templateBudget.getTimeEntityElementId();
					addParam(parameters, "@TimeEntityElementId", value);
					break;
				case Structure :
					appendConditionsBuilders(firstConditionBuilder
					,	secondConditionBuilder
					,	"BudgetStructureDimensionElementDefinitionId"
					,	"StructureEntityElementId"
					);
					value = templateBudget.getBudgetStructureDimensionElementDefinitionId();
					addParam(parameters, "@BudgetStructureDimensionElementDefinitionId", value);

					value = templateBudget.getStructureEntityElementId();
					addParam(parameters, "@StructureEntityElementId", value);
					break;
				case PartyRole :
					appendConditionsBuilders(firstConditionBuilder
					,	secondConditionBuilder
					,	"BudgetPartyDimensionElementDefinitionId"
					,	"PartyEntityElementId"
					);
					value = templateBudget.getBudgetPartyDimensionElementDefinitionId();
					addParam(parameters, "@BudgetPartyDimensionElementDefinitionId", value);

					value = templateBudget.getPartyEntityElementId();
					addParam(parameters, "@PartyEntityElementId", value);
					break;
				case Document :
					appendConditionsBuilders(firstConditionBuilder
					,	secondConditionBuilder
					,	"BudgetDocumentDimensionElementDefinitionId"
					,	"DocumentEntityElementId"
					);
					value = templateBudget.getBudgetDocumentDimensionElementDefinitionId();
					addParam(parameters, "@BudgetDocumentDimensionElementDefinitionId", value);

					value = templateBudget.getDocumentEntityElementId();
					addParam(parameters, "@DocumentEntityElementId", value);
					break;
				case SalesPromotion :
					appendConditionsBuilders(firstConditionBuilder
					,	secondConditionBuilder
					,	"BudgetSalesPromotionDimensionElementDefinitionId"
					,	"SalesPromotionEntityElementId"
					);
					value = templateBudget.getBudgetSalesPromotionDimensionElementDefinitionId();
					addParam(parameters, "@BudgetSalesPromotionDimensionElementDefinitionId", value);

					value = templateBudget.getSalesPromotionEntityElementId();
					addParam(parameters, "@SalesPromotionEntityElementId", value);
					break;
				case Contract :
					appendConditionsBuilders(firstConditionBuilder
						, secondConditionBuilder
						, "BudgetConsumerPromotionDimensionElementDefinitionId"
						, "ConsumerPromotionEntityElementId"
						);
					value = templateBudget.getBudgetConsumerPromotionDimensionElementDefinitionId();
					addParam(parameters, "@BudgetConsumerPromotionDimensionElementDefinitionId", value);

					value = templateBudget.getConsumerPromotionEntityElementId();
					addParam(parameters, "@ConsumerPromotionEntityElementId", value);
					break;
			}
		}

		String result = query.replace("#firstCondition#", firstConditionBuilder.toString());
		result = result.replace("#secondCondition#", secondConditionBuilder.toString());
		return result;
	}
	
	/**
	 * Builds the SQL for one budget type from SelectQuery. Each dimension element adds join,
	 * condition and log-condition fragments through processElement. The loop stops at the first
	 * element the fact cannot supply, and null is then returned so that no query runs. Otherwise
	 * buildMissingConditions nulls the dimensions the type lacks.
	 */
	private String createQuery(
		BudgetType budgetType
	,	IBudgetFactSupport contextEntity
	,	Integer productId
	,	boolean loadHeaderAndPositionBudget
	)
	throws Exception
	{
		StringBuilder joinsBuilder = new StringBuilder();
		StringBuilder conditionsBuilder = new StringBuilder();
		StringBuilder logsConditionBuilder = new StringBuilder();
		
		boolean isElementCorrect = true;
		boolean documentDimensionSet = false;
		boolean partyRoleDimensionSet = false;
		boolean structureDimensionSet = false;
		boolean timeDimensionSet = false;
		boolean productDimensionSet = false;
		boolean salesPromotionDimensionSet = false;
		boolean consumerPromotionDimensionSet = false;
		
		List<BudgetDimensionElementDefinition> dimensions = budgetType.getElementsList();
		
		if (dimensions != null
	    	&& !dimensions.isEmpty())
	    {
			for (Iterator<BudgetDimensionElementDefinition> iterator = dimensions.iterator();
				iterator.hasNext() && isElementCorrect;)
			{
				BudgetDimensionElementDefinition element = iterator.next();
				
				isElementCorrect = processElement(element, contextEntity, productId, joinsBuilder, conditionsBuilder
				                             , logsConditionBuilder, budgetType, loadHeaderAndPositionBudget);
				
				// Only resolved elements mark their dimension; the flags are used only when every
				// element resolved.
				if (isElementCorrect)
				{
					BudgetDimensionType dimensionType = element.getBudgetDimensionType();
					
					switch (dimensionType)
					{
						case Time:
							timeDimensionSet = true;
							break;
						case Structure:
							structureDimensionSet = true;
							break;
						case PartyRole:
							partyRoleDimensionSet = true;
							break;
						case Product:
							productDimensionSet = true;
							break;
						case Document:
							documentDimensionSet = true;
							break;
						case SalesPromotion:
							salesPromotionDimensionSet = true;
							break;
						case Contract:
							consumerPromotionDimensionSet = true;
							break;
	
					}
				}
			}
	    }
		
		String resultQuery = null;
		
		if (isElementCorrect)
		{
		
			buildMissingConditions(conditionsBuilder, logsConditionBuilder, documentDimensionSet, partyRoleDimensionSet, structureDimensionSet, timeDimensionSet, productDimensionSet, salesPromotionDimensionSet, consumerPromotionDimensionSet);
			
			// Fact values such as product, party role and org-structure ids enter the fragments as
			// literals, while the type and fact entity ids stay bound parameters.
			resultQuery = SelectQuery.replace("#joins#", joinsBuilder);
			resultQuery = resultQuery.replace("#conditions#", conditionsBuilder);
			resultQuery = resultQuery.replace("#logConditions#", logsConditionBuilder);
			
		}
		
		return resultQuery;
		
	}

	/**
	 * Loads every OrgStructureLevelId with its Level number into a new map, which callers store
	 * once in _createStructureLevelMap.
	 */
	private SparseIntArray createStructureLevelMap()
		throws LibraryException
	{
		SparseIntArray result = new SparseIntArray();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		query.setQueryTemplate(SelectOrgSructureLevelMapQuery);
		
		IDataReader reader = _connector.executeReader(query);
		
		int orgStructureLevelIdOrdinal = reader.getOrdinal("OrgStructureLevelId");
		int levelOrdinal = reader.getOrdinal("Level");
		
		while (reader.nextResult())
		{
			Integer orgStructureLevelId = reader.getInt32(orgStructureLevelIdOrdinal);
			
			Integer level = reader.getInt32(levelOrdinal);
			
			result.append(orgStructureLevelId, level);
		}
		
		reader.close();
		
		return result;
	}

	/**
	 * Computes, without reading dbo_Budget, the dimension keys a budget row for this fact would
	 * have, and writes them onto the given budget using the process*Element rules. It returns
	 * false as soon as a required key cannot be resolved, and the elements after it are then not
	 * visited. Each element's definition id is copied before its key is resolved.
	 * Header-and-position mode relaxes the period, party role, product and settlement sales
	 * promotion checks.
	 */
	private boolean fillVirtualBudget(
		BudgetType budgetType
	,	Budget budget
	,	IBudgetFactSupport fact
	,	Integer productId
	,	boolean loadAllHeaderAndPositionBudget
	)
	throws Exception
{
		boolean hasError = false;
		
		List<BudgetDimensionElementDefinition> dimensions = budgetType.getElementsList();
		
		if (dimensions != null)
		{
			for (Iterator<BudgetDimensionElementDefinition> iterator = dimensions.iterator();
					iterator.hasNext() && !hasError;)
			{
				BudgetDimensionElementDefinition element = iterator.next();
				
				BudgetDimensionType dimensionType = element.getBudgetDimensionType();
				BudgetDimensionElementType dimensionElementType = element.getBudgetDimensionElementType();
				Integer entityElementId = element.getEntityElementId();
				Integer featureEntityId = element.getFeatureEntityId();
				Integer featureEntityElementId = element.getFeatureEntityElementId();
				Integer budgetDimensionElementDefinitionId = element.getBudgetDimensionElementDefinitionId();
				switch (dimensionType)
				{
					case Time:
						budget.setBudgetTimeDimensionElementDefinitionId(budgetDimensionElementDefinitionId);
						
						if (dimensionElementType == BudgetDimensionElementType.Period)
						{
							Date factDate;
							boolean isDateFromAttribute = false;

							// The type's time dimension mode selects the fact date: the creation
							// date for the two create-date modes, an attribute date for the three
							// attribute modes, and otherwise, or with no mode, the fact date.
							if (budgetType.getBudgetTimeDimensionModeId() != null)
							{
								switch (BudgetTimeDimensionMode.getType(budgetType.getBudgetTimeDimensionModeId()))
								{
									case LocalPromotionCreateDate:
									case CentralPromotionCreateDate:
										factDate = fact.getFactCreationDate();
										break;
									case DocumentAttributeDate:
									case LocalPromotionAttributeDate:
									case CentralPromotionAttributeDate:
										factDate = fact.getFactDateFromAttribute(budgetType.getBudgetTimeDimensionAttributeId());
										isDateFromAttribute = true;
										break;
									default:
										factDate = fact.getFactDate();
										break;
								}
							}
							else
							{
								factDate = fact.getFactDate();
							}


							if (_timePeriodRepository == null)
							{
								_timePeriodRepository = (TimePeriodRepository) RepositoryFactory
										.getInstance().getEntityRepository(EntityType.TimePeriod.getValue());
							}
							
							// The key is the TimePeriod of the element's period type that contains
							// the date; it is null when no period covers the date.
							Integer timePeriodId = _timePeriodRepository.getTimePeriodId(entityElementId, factDate);
							budget.setTimeEntityElementId(timePeriodId);
							
							// For consumer promotions and attribute-sourced dates, a missing
							// period is accepted in header-and-position mode; in every other case
							// a missing period fails the element.
							if (fact instanceof ConsumerPromotion
								|| isDateFromAttribute)
							{
								if (loadAllHeaderAndPositionBudget)
								{
									hasError = false;
								}
								else
								{
									if (timePeriodId == null)
									{
										hasError = true;
									}
									else
									{
										hasError = false;
									}
								}
							}
							else
							{
								if (timePeriodId == null)
								{
									hasError = true;
								}
								else
								{
									hasError = false;
								}
							}
						}
						else if (dimensionElementType == BudgetDimensionElementType.Day)
						{
							Date factDate;

							if (budgetType.getBudgetTimeDimensionModeId() != null)
							{
								switch (BudgetTimeDimensionMode.getType(budgetType.getBudgetTimeDimensionModeId()))
								{
									case LocalPromotionCreateDate:
									case CentralPromotionCreateDate:
										factDate = fact.getFactCreationDate();
										break;
									case DocumentAttributeDate:
									case LocalPromotionAttributeDate:
									case CentralPromotionAttributeDate:
										factDate = fact.getFactDateFromAttribute(budgetType.getBudgetTimeDimensionAttributeId());

										// A missing attribute date fails the element, and the loop
										// stops after this element.
										if (factDate == null)
										{
											hasError = true;
										}
										else
										{
											hasError = false;
										}

										break;
									default:
										factDate = fact.getFactDate();
										break;
								}
							}
							else
							{
								factDate = fact.getFactDate();
							}

							String dateText = null;
			
							if (factDate != null)
							{
								// The key is the date's yyyyMMdd digits read as an Integer, the
								// same text processTimeElement compares with. A null date leaves
								// the key null without an error in the non-attribute modes.
								SimpleDateFormat dFormat = new SimpleDateFormat("yyyyMMdd");
								dateText = dFormat.format(factDate);
							}
							
							Integer time;
							
							if (dateText != null)
							{
								time = Integer.valueOf(dateText);
							}
							else
							{
								time = null;
							}
							
							budget.setTimeEntityElementId(time);

						}
						else if (dimensionElementType == BudgetDimensionElementType.TimeTotal)
						{
							// TimeTotal elements use -1, the same value processTimeElement
							// requires on stored rows.
							budget.setTimeEntityElementId(-1);
						}
						break;
					case Structure:
						budget.setBudgetStructureDimensionElementDefinitionId(budgetDimensionElementDefinitionId);
						
						Integer factCreatorPartyRoleId = fact.getFactCreatorPartyRoleId();
						
						if (dimensionElementType == BudgetDimensionElementType.OrgranizationStructure)
						{
							// An org-structure element without a level id sets no key and leaves
							// hasError unchanged.
							if (entityElementId != null)
							{
								
								Integer orgStructureEntryId;
								
								// In attribute mode the entry comes from the fact's attribute
								// after the permission check; otherwise it comes from the
								// creator's AppUserInfo column for the level. A null entry fails
								// the element.
								if (isStructureDimensionFromAttributeMode(budgetType))
								{
									orgStructureEntryId = checkOrgStructurePermission(budgetType, fact, entityElementId);
								}
								else
								{
									orgStructureEntryId = getOrgStructureEntryIdForUser(factCreatorPartyRoleId, entityElementId);
								}
									
								budget.setStructureEntityElementId(orgStructureEntryId);
								if (orgStructureEntryId == null)
								{
									hasError = true;
								}
								else
								{
									hasError = false;
								}
								
							}
						}
						else if (dimensionElementType == BudgetDimensionElementType.Employee)
						{
							Integer userPartyRoleId;
							
							// Employee keys are the creator's party role id, or in attribute mode
							// the value checkOrgStructurePermission returns for level -1.
							if (isStructureDimensionFromAttributeMode(budgetType))
							{
								//Employee
								userPartyRoleId = checkOrgStructurePermission(budgetType, fact, -1);
							}
							else
							{
								userPartyRoleId = factCreatorPartyRoleId;
							}
							
							budget.setStructureEntityElementId(userPartyRoleId);
							if (userPartyRoleId == null)
							{
								hasError = true;
							}
							else
							{
								hasError = false;
							}
						}
						else if (dimensionElementType == BudgetDimensionElementType.TotalFirm)
						{
							// TotalFirm elements use -1, matching the condition
							// processStructureElement builds for them.
							budget.setStructureEntityElementId(-1);
						}
						
						break;
					case PartyRole:
						budget.setBudgetPartyDimensionElementDefinitionId(budgetDimensionElementDefinitionId);
						
						Integer clientPartyRoleId = fact.getFactPartyRoleId();
						Integer clientPartyRoleTypeId = getPartyRoleTypeId(clientPartyRoleId);
						Integer partyRoleTypeId = element.getEntityElementId();
						
						// The client's party role type must equal the element's type id. In
						// header-and-position mode, a fact without a client type also passes for
						// total element types. For example, client type 4 against element type 4
						// passes, and against 5 fails.
						if ((clientPartyRoleTypeId != null && partyRoleTypeId != null && clientPartyRoleTypeId.equals(partyRoleTypeId))
							|| (loadAllHeaderAndPositionBudget 
								&& (clientPartyRoleTypeId == null && dimensionElementType.isTotal() ) ) )
						{
							hasError = false;
						}
						else
						{
							hasError = true;
						}
						
						if (!hasError)
						{
							if (dimensionElementType == BudgetDimensionElementType.PartyRole)
							{
								budget.setPartyEntityElementId(fact.getFactPartyRoleId());
								hasError = false;
							}
							else if (dimensionElementType == BudgetDimensionElementType.PartyCategory)
							{
								// PartyCategory keys are the client's one-of-many value of the
								// element's attribute; a null value does not fail the element.
								if (featureEntityId != null
									&& featureEntityId == EntityType.Attribute.getValue())
								{
									if (_attributeValueRepository == null)
									{
										_attributeValueRepository = (AttributeValueRepository) RepositoryFactory
												.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
									}

									Integer attributeEntryId = _attributeValueRepository
										.findAttributeOneOfManyValue(featureEntityElementId, EntityType.PartyRole.getValue(), fact.getFactPartyRoleId());
									
									budget.setPartyEntityElementId(attributeEntryId);
									hasError = false;
								}
							}
							else if (dimensionElementType == BudgetDimensionElementType.TotalRole)
							{
								budget.setPartyEntityElementId(-1);
							}
						}
						
						break;
					case Product:
						budget.setBudgetProductDimensionElementDefinitionId(budgetDimensionElementDefinitionId);
						
						// TotalProductType uses -1. Product, gift, freebie and promoted-product
						// elements take the given product id, which may be null only in
						// header-and-position mode.
						switch (dimensionElementType)
						{
							case TotalProductType:
								budget.setProductEntityElementId(-1);
								break;
							case ProductType:
				            case SalesPromotionGifts:
				            case SalesPromotionFreebies:
				            case SalesPromotionProducts:
								budget.setProductEntityElementId(productId);
								if (productId == null
										&& !loadAllHeaderAndPositionBudget)
								{
									hasError = true;
								}
								else
								{
									hasError = false;
								}
								break;
							case ProductTypeCategory:
								if (featureEntityId != null
									&& featureEntityId == EntityType.Attribute.getValue())
								{
									Integer attributeEntryId = null;
									EntityType objectEntityType;

									// For a consumer promotion object, the object's entity type
									// decides: an AttributeEntry object already is the category
									// entry, and a Product object is looked up through its
									// attribute value. Any other object type leaves the entry null
									// and fails the element.
									if (fact instanceof ConsumerPromotionObject)
									{
										objectEntityType = EntityType.getType(((ConsumerPromotionObject)fact).getObjectEntityId());
									}
									else
									{
										objectEntityType = EntityType.Product;
									}

									if (objectEntityType == EntityType.AttributeEntry)
									{
										attributeEntryId = productId;
									}
									else if (objectEntityType == EntityType.Product)
									{
										if (_attributeValueRepository == null)
										{
											_attributeValueRepository = (AttributeValueRepository) RepositoryFactory
													.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
										}

										attributeEntryId = _attributeValueRepository
												.findAttributeOneOfManyValue(featureEntityElementId, objectEntityType.getValue(), productId);
									}
									
									budget.setProductEntityElementId(attributeEntryId);

									if (attributeEntryId == null)
									{
										hasError = true;
									}
									else
									{
										hasError = false;
									}
								}
								break;
						}
						break;
					case Document:
						budget.setBudgetDocumentDimensionElementDefinitionId(budgetDimensionElementDefinitionId);
						
						// Only a DocumentAttribute element whose feature is an attribute reads the
						// fact's attribute value, cast to Integer. When the fact lacks the value,
						// the key stays unset without an error.
						if (dimensionElementType == BudgetDimensionElementType.DocumentAttribute
							&& featureEntityId != null
							&& featureEntityId == EntityType.Attribute.getValue())
						{
							Map<Integer, AttributeValue> attributes = fact.getFactAttributes();
							
							if (attributes != null)
							{
								AttributeValue value = attributes.get(featureEntityElementId);
								
								if (value != null)
								{
									Integer factAttributeEntryId = (Integer)value.getValue();
									
									budget.setDocumentEntityElementId(factAttributeEntryId);
									hasError = false;
								}
							}
						}
						break;
					case SalesPromotion:
						budget.setBudgetSalesPromotionDimensionElementDefinitionId(budgetDimensionElementDefinitionId);

						Integer salesPromotionEntityElementId = null;

						// The sales promotion comes from a document header, skipped when marked
						// Deleted, or from a document line. For other facts the id stays null.
						if (fact instanceof BasicDocument)
						{
							BasicDocument document = (BasicDocument)fact;
							SalesPromotion salesPromotion = document.getSalesPromotion();
							
							if (salesPromotion != null
								&& salesPromotion.getState() != EntityState.Deleted)
							{
								if (dimensionElementType == BudgetDimensionElementType.SalesPromotionType)
								{
									salesPromotionEntityElementId = salesPromotion.getSalesPromotionDefinitionId();
								}
								else if (dimensionElementType == BudgetDimensionElementType.SalesPromotionCampaign)
								{
									salesPromotionEntityElementId = salesPromotion.getContent().getPromotionalCampaignId();
								}
							}
						}
						else if (fact instanceof DocumentLine)
						{
							DocumentLine documentLine = (DocumentLine)fact;
							SalesPromotion salesPromotion = documentLine.getSalesPromotion();

							if (salesPromotion != null)
							{
								if (dimensionElementType == BudgetDimensionElementType.SalesPromotionType)
								{
									salesPromotionEntityElementId = salesPromotion.getSalesPromotionDefinitionId();
								}
								else if (dimensionElementType == BudgetDimensionElementType.SalesPromotionCampaign)
								{
									salesPromotionEntityElementId = salesPromotion.getContent().getPromotionalCampaignId();
								}
							}
						}

						// A settlement document may lack the promotion in header-and-position
						// mode; for every other fact a null id fails the element.
						if (fact instanceof SettlementDocument)
						{
							if (salesPromotionEntityElementId != null
								|| loadAllHeaderAndPositionBudget)
							{
								hasError = false;
							}
							else
							{
								hasError = true;
							}
						}
						else
						{
							if (salesPromotionEntityElementId == null)
							{
								hasError = true;
							}
							else
							{
								hasError = false;
							}
						}

						budget.setSalesPromotionEntityElementId(salesPromotionEntityElementId);
						break;
					case Contract:
						budget.setBudgetConsumerPromotionDimensionElementDefinitionId(budgetDimensionElementDefinitionId);

						Integer consumerPromotionEntityElementId = null;
						ConsumerPromotion consumerPromotion = null;

						// The consumer promotion is the fact itself or the one its activity or
						// object belongs to. ContractInTime keys by the definition id and
						// PromotionalCampaign by the definition's campaign id; a null id fails the
						// element.
						if (fact instanceof ConsumerPromotion)
						{
							consumerPromotion = (ConsumerPromotion)fact;
						}
						else if (fact instanceof ConsumerPromotionActivity)
						{
							ConsumerPromotionActivity consumerPromotionActivity = (ConsumerPromotionActivity)fact;
							consumerPromotion = consumerPromotionActivity.getConsumerPromotion();
						}
						else if (fact instanceof ConsumerPromotionObject)
						{
							ConsumerPromotionObject consumerPromotionObject= (ConsumerPromotionObject)fact;
							consumerPromotion = consumerPromotionObject.getConsumerPromotion();
						}
						
						if (consumerPromotion != null)
						{
							if (dimensionElementType == BudgetDimensionElementType.ContractInTime)
							{
								consumerPromotionEntityElementId = consumerPromotion.getConsumerPromotionDefinitionId();
							}
							else if (dimensionElementType == BudgetDimensionElementType.PromotionalCampaign)
							{
								if (consumerPromotion.getConsumerPromotionDefinition() == null)
								{
									consumerPromotionEntityElementId = null;
								}
								else
								{
									consumerPromotionEntityElementId = consumerPromotion.getConsumerPromotionDefinition().getPromotionalCampaignId();
								}
							}
						}

						budget.setConsumerPromotionEntityElementId(consumerPromotionEntityElementId);

						if (consumerPromotionEntityElementId == null)
						{
							hasError = true;
						}
						else
						{
							hasError = false;
						}

						break;
				}
			}
		}
		
		return !hasError;
	}

	/**
	 * Runs the query createQuery built for one type and maps its first row. Returns null when the
	 * query could not be built or finds no row. Only the four ids bound below are parameters;
	 * every other value arrives as a literal in the fragments.
	 */
	private Budget findBudgetForType(
		BudgetType budgetType
	,	IBudgetFactSupport contextEntity
	,	Integer productId
	,	boolean exceptSourceFactLog
	,	boolean loadHeaderAndPositionBudget
	)
	throws Exception
	{
		Budget result = null;
		
		String queryText = createQuery(budgetType, contextEntity, productId, loadHeaderAndPositionBudget);
		
		if (queryText != null)
		{

		    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		    List<DbParameter> parameterList = new ArrayList<DbParameter>();
	
		    Integer budgetTypeId = budgetType.getBudgetTypeId();
		    BudgetOperationValueType budgetOperationValueType = budgetType.getBudgetOperationValueType();
	
		    DbParameterSingleValue budgetTypeIdParam = new DbParameterSingleValue("@BudgetTypeId", DbType.Integer, budgetTypeId);
		    parameterList.add(budgetTypeIdParam);
	
		    Integer factEntityId = contextEntity.getFactEntityId();
			Integer factEntityElementId = contextEntity.getFactEntityElementId();
			// The source element's logs are excluded unless exceptSourceFactLog is false and the
			// type counts documents. For example, a NumberOfDocuments type with
			// exceptSourceFactLog false binds null, so the source element's logs are subtracted as
			// well.
			boolean useSourceFactEntityElementId = true;

			if (!exceptSourceFactLog)
			{
				if (budgetOperationValueType != BudgetOperationValueType.NumberOfDocuments)
				{
					useSourceFactEntityElementId = true;
				}
				else
				{
					useSourceFactEntityElementId = false;
				}
			}

			Integer sourceFactEntityElementId = useSourceFactEntityElementId ? contextEntity.getSourceFactEntityElementId() : null;
			
			DbParameterSingleValue factEntityIdParam = new DbParameterSingleValue("@FactEntityId", DbType.Integer, factEntityId);
		    parameterList.add(factEntityIdParam);
	
		    DbParameterSingleValue factEntityElementIdParam = new DbParameterSingleValue("@FactEntityElementId", DbType.Integer, factEntityElementId);
		    parameterList.add(factEntityElementIdParam);

			// A null source id reaches SQL as ifnull(null, 0), which keeps the not in list free of
			// nulls; a null in that list would make the test unknown and drop every log row.
			DbParameterSingleValue sourceFactEntityElementIdparam = new DbParameterSingleValue("@SourceFactEntityElementId", DbType.Integer, sourceFactEntityElementId);
			parameterList.add(sourceFactEntityElementIdparam);

		    query.setQueryTemplate(queryText);
		    query.setParameterList(parameterList);
	
		    IDataReader reader = _connector.executeReader(query);
	
		    // Only the first row is used, and SelectQuery orders rows by BudgetPlanId descending.
		    if (reader.nextResult())
		    {
			    int[] indexTable = createIndexTable(reader);
	            result = createEntity(reader, indexTable);
		        
		        if (result != null)
		        {
			        result.setBudgetType(budgetType);
		        }
		    }
	
		    reader.close();
		}

		return result;
	}

	/**
	 * Turns a level id into the AppUserInfo column that holds a user's entry at that level; for
	 * example, Level 2 gives OrgStructureEntryId2. Returns null when the level id has no row.
	 */
	private String getOrgStructureLevelColumnMapping(Integer orgStructureLevelId)
	throws Exception
	{				
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
		partySummaryIdParam.setName("@OrgStructureLevelId");
		partySummaryIdParam.setType(DbType.Integer);
		partySummaryIdParam.addValue(orgStructureLevelId);
		parameterList.add(partySummaryIdParam);
		query.setQueryTemplate(SelectOrgStructureLevelQuery);
		query.setParameterList(parameterList);

		StringBuilder result = null;
		Object scalar = _connector.executeScalar(query);

		if (scalar != null)
		{
			Integer level = (Integer) scalar;
			
			result = new StringBuilder("OrgStructureEntryId").append(level);
		}

		return result != null ? result.toString() : null;
	}

	/**
	 * Delegates to the party role repository; callers accept the result only when it is non-null
	 * and equal to the element's type id.
	 */
	private Integer getPartyRoleTypeId(Integer partyRoleId)
	throws Exception
	{
		Integer result = _partyRoleRepository.getPartyRoleType(partyRoleId);
		
		return result;
	}
	
	/**
	 * Restricts budgets to the consumer promotion found through the fact: the promotion itself,
	 * its activity or its object. ContractInTime requires the promotion's type to equal the
	 * element's type id and keys by the definition id; PromotionalCampaign keys by the
	 * definition's campaign id with no type check. Without a promotion, or for any other element
	 * type, the element fails.
	 */
	private boolean processConsumerPromotionElement(
		BudgetDimensionElementDefinition element
	, IBudgetFactSupport contextEntity
	, StringBuilder joinsBuilder
	, StringBuilder conditionsBuilder
	, StringBuilder logsConditionBuilder
	, boolean loadHeaderAndPositionBudget
	)
	throws Exception
	{
		boolean isElementCorrect = false;

		Integer consumerPromotionEntityElementId = null;
		ConsumerPromotion consumerPromotion = null;

		if (contextEntity instanceof ConsumerPromotion)
		{
			consumerPromotion = (ConsumerPromotion)contextEntity;
		}
		else if (contextEntity instanceof ConsumerPromotionActivity)
		{
			ConsumerPromotionActivity consumerPromotionActivity = (ConsumerPromotionActivity)contextEntity;
			consumerPromotion = consumerPromotionActivity.getConsumerPromotion();
		}
		else if (contextEntity instanceof ConsumerPromotionObject)
		{
			ConsumerPromotionObject consumerPromotionObject = (ConsumerPromotionObject)contextEntity;
			consumerPromotion = consumerPromotionObject.getConsumerPromotion();
		}

		if (consumerPromotion != null)
		{
			BudgetDimensionElementType elementType = element.getBudgetDimensionElementType();

			switch (elementType)
			{
				case ContractInTime:
					Integer consumerPromotionTypeId = consumerPromotion.getConsumerPromotionTypeId();
					consumerPromotionEntityElementId = consumerPromotion.getConsumerPromotionDefinitionId();
					if (consumerPromotionTypeId != null
						&& element.getEntityElementId() != null
						&& consumerPromotionTypeId.equals(element.getEntityElementId()))
					{
						isElementCorrect = true;
					}
					else
					{
						isElementCorrect = false;
					}
					break;
				case PromotionalCampaign:
					if (consumerPromotion.getConsumerPromotionDefinition() == null)
					{
						consumerPromotionEntityElementId = null;
					}
					else
					{
						consumerPromotionEntityElementId = consumerPromotion.getConsumerPromotionDefinition().getPromotionalCampaignId();
					}
					isElementCorrect = true;
					break;
			}
		}

		if (isElementCorrect)
		{
			// The " and ( " opened here is closed after the optional common-plan alternative, so
			// the or stays inside it. Log rows must match the exact id, because no -2 alternative
			// is added for them.
			Integer budgetDocumentDimensionElementDefinitionId = element.getBudgetDimensionElementDefinitionId();
			conditionsBuilder.append(" and b.BudgetConsumerPromotionDimensionElementDefinitionId = ");
			conditionsBuilder.append(budgetDocumentDimensionElementDefinitionId);
			conditionsBuilder.append(" and ( ");

			conditionsBuilder.append(" b.ConsumerPromotionEntityElementId = ");
			conditionsBuilder.append(consumerPromotionEntityElementId);
			logsConditionBuilder.append(" and ( ");
			logsConditionBuilder.append(" bl.ConsumerPromotionEntityElementId = ");
			logsConditionBuilder.append(consumerPromotionEntityElementId);

			logsConditionBuilder.append(" ) ");

			if (element.isCommonPlanForAllElements())
			{
				conditionsBuilder.append(" or (b.ConsumerPromotionEntityElementId = -2 and b.BudgetPlanId is null) ");
			}

			conditionsBuilder.append(" ) ");
		}

		return isElementCorrect;
	}

    /**
     * Always requires the element's definition id. A DocumentAttribute element additionally needs
     * a non-null value of its attribute on the fact, and then matches that entry id, or the -2 row
     * without a plan when the element is common for all elements. Any other document element type
     * passes with the definition condition alone.
     */
    private boolean processDocumentElement(BudgetDimensionElementDefinition element,
                                           IBudgetFactSupport contextEntity,
                                           StringBuilder joinsBuilder,
                                           StringBuilder conditionsBuilder, StringBuilder logsConditionBuilder)
    	throws Exception
    {
    	boolean isElementCorrect = true;
    	
    	Integer budgetDocumentDimensionElementDefinitionId = element.getBudgetDimensionElementDefinitionId();
    	
    	conditionsBuilder.append(" and b.BudgetDocumentDimensionElementDefinitionId = ");
    	conditionsBuilder.append(budgetDocumentDimensionElementDefinitionId);

    	BudgetDimensionElementType elementType = element.getBudgetDimensionElementType();

    	switch (elementType)
    	{
    		case DocumentAttribute:
    			Integer attributeId = element.getFeatureEntityElementId();
    			
    			Integer factAttributeEntryId = null;
    			
    			Map<Integer, AttributeValue> attributes = contextEntity.getFactAttributes();

    			// A missing key or a null value fails the element, and createQuery then stops
    			// building.
    			if (attributes != null
					&& attributes.containsKey(attributeId))
	            {
            		AttributeValue value = attributes.get(attributeId);
            		factAttributeEntryId = (Integer) value.getValue();
    				
    				if (factAttributeEntryId != null)
    				{
    					isElementCorrect = true;
    				}
    				else
    				{
    					isElementCorrect = false;
    				}
	            }
    			else
    			{
    				isElementCorrect = false;
    			}
    			
    			if (isElementCorrect)
    			{
                    conditionsBuilder.append(" and ( ");
                    conditionsBuilder.append(" b.DocumentEntityElementId = ");
                    conditionsBuilder.append(factAttributeEntryId);
                    logsConditionBuilder.append(" and ( ");
                    logsConditionBuilder.append(" bl.DocumentEntityElementId = ");
                    logsConditionBuilder.append(factAttributeEntryId);

                    logsConditionBuilder.append(" ) ");

    				if (element.isCommonPlanForAllElements())
    				{
    					conditionsBuilder.append(" or (b.DocumentEntityElementId = -2 and b.BudgetPlanId is null) ");
    				}

    				conditionsBuilder.append(" ) ");
    			}
    			
    			break;
    	}
    	
    	return isElementCorrect;
    }

	/**
	 * Dispatches to the handler for the element's dimension. Each handler appends to the three
	 * builders and reports whether the fact could supply the element's key. A dimension with no
	 * case returns false.
	 */
	private boolean processElement(BudgetDimensionElementDefinition element
	,	IBudgetFactSupport contextEntity
	,	Integer productId
	,	StringBuilder joinsBuilder
	,	StringBuilder conditionsBuilder
	,	StringBuilder logsConditionBuilder
	,	BudgetType budgetType
	,	boolean loadHeaderAndPositionBudget
	)
	throws Exception
	{
		boolean isElementCorrect;
		
		BudgetDimensionType dimensionType = element.getBudgetDimensionType();
		
		isElementCorrect = false;
		switch (dimensionType)
		{
			case Time:
				isElementCorrect = processTimeElement(element, contextEntity, joinsBuilder, conditionsBuilder
				                             , logsConditionBuilder, budgetType);
				break;
			case Structure:
				isElementCorrect = processStructureElement(element, contextEntity, joinsBuilder, conditionsBuilder
				                             , logsConditionBuilder, budgetType);
				break;
			case PartyRole:
				isElementCorrect = processPartyRoleElement(element, contextEntity, joinsBuilder, conditionsBuilder
				                             , logsConditionBuilder);
				break;
			case Product:
				isElementCorrect = processProductElement(element, contextEntity, productId, joinsBuilder, conditionsBuilder
				                             , logsConditionBuilder, loadHeaderAndPositionBudget);
				break;
			case Document:
				isElementCorrect = processDocumentElement(element, contextEntity, joinsBuilder, conditionsBuilder
				                             , logsConditionBuilder);
				break;
			case SalesPromotion:
				isElementCorrect = processSalesPromotionElement(element, contextEntity, joinsBuilder, conditionsBuilder
					, logsConditionBuilder, loadHeaderAndPositionBudget);
				break;
			case Contract:
				isElementCorrect = processConsumerPromotionElement(element, contextEntity, joinsBuilder, conditionsBuilder
					, logsConditionBuilder, loadHeaderAndPositionBudget);
				break;
		}
		return isElementCorrect;
	}

	/**
	 * Accepts the element only when the client's party role type equals the element's type id;
	 * otherwise nothing is appended and false stops the query. Every accepted element type adds an
	 * inner join to dbo_PartyRole on the client's id and that type.
	 */
	private boolean processPartyRoleElement(BudgetDimensionElementDefinition element, IBudgetFactSupport contextEntity, StringBuilder joinsBuilder, StringBuilder conditionsBuilder, StringBuilder logsConditionBuilder)
		throws Exception
	{
		boolean isElementCorrect;
		
		Integer budgetDocumentDimensionElementDefinitionId = element.getBudgetDimensionElementDefinitionId();
		Integer clientPartyRoleId = contextEntity.getFactPartyRoleId();
		Integer clientPartyRoleTypeId = getPartyRoleTypeId(clientPartyRoleId);
		Integer partyRoleTypeId = element.getEntityElementId();
		
		if (clientPartyRoleTypeId != null && partyRoleTypeId != null && clientPartyRoleTypeId.equals(partyRoleTypeId))
		{
			isElementCorrect = true;
		}
		else
		{
			isElementCorrect = false;
		}
		
		if (isElementCorrect)
		{
		
			conditionsBuilder.append(" and b.BudgetPartyDimensionElementDefinitionId = ");
			conditionsBuilder.append(budgetDocumentDimensionElementDefinitionId);

			BudgetDimensionElementType elementType = element.getBudgetDimensionElementType();

			switch (elementType)
			{
				case PartyRole:

					joinsBuilder.append(" inner join dbo_PartyRole pr on pr.PartyRoleId = ");
					joinsBuilder.append(clientPartyRoleId);
					joinsBuilder.append(" and pr.PartyRoleTypeId = ");
					joinsBuilder.append(partyRoleTypeId);
					
					// PartyRole budgets match the client's own party role id, or the -2 row
					// without a plan when the element is common for all elements.
					conditionsBuilder.append(" and ( b.PartyEntityElementId = pr.PartyRoleId ");
					logsConditionBuilder.append(" and ( bl.PartyEntityElementId = pr.PartyRoleId )");

					if (element.isCommonPlanForAllElements())
					{
						conditionsBuilder.append(" or (b.PartyEntityElementId = -2 and b.BudgetPlanId is null) ");
					}

					conditionsBuilder.append(" ) ");
					
					break;
				case PartyCategory:
				    
				    joinsBuilder.append(" inner join dbo_PartyRole pr on pr.PartyRoleId = ");
					joinsBuilder.append(clientPartyRoleId);
					joinsBuilder.append(" and pr.PartyRoleTypeId = ");
					joinsBuilder.append(partyRoleTypeId);
					
					Integer attributeId = element.getFeatureEntityElementId();
					
					// PartyCategory budgets match the client's entry for the element's attribute
					// through dbo_AttributeValue, filtered by the EntityId literal 33 and the
					// client's id.
					joinsBuilder.append(" inner join dbo_AttributeValue av on av.EntityId = ");
		            joinsBuilder.append(33);
		            joinsBuilder.append(" and av.EntityElementId = ");
		            joinsBuilder.append(clientPartyRoleId);
		            joinsBuilder.append(" and av.AttributeId = ");
		            joinsBuilder.append(attributeId);

					conditionsBuilder.append(" and ( b.PartyEntityElementId = av.AttributeEntryId ");
					logsConditionBuilder.append(" and ( bl.PartyEntityElementId = av.AttributeEntryId ) ");
						
					if (element.isCommonPlanForAllElements())
					{
						conditionsBuilder.append(" or (b.PartyEntityElementId = -2 and b.BudgetPlanId is null) ");
					}
					
					conditionsBuilder.append(" ) ");
					
					break;
				case TotalRole:
					joinsBuilder.append(" inner join dbo_PartyRole pr on pr.PartyRoleId = ");
					joinsBuilder.append(clientPartyRoleId);
					joinsBuilder.append(" and pr.PartyRoleTypeId = ");
					joinsBuilder.append(partyRoleTypeId);

					// TotalRole budgets and logs must carry -1 as their party element, and the
					// join still requires the client to be of the element's type.
					logsConditionBuilder.append(" and bl.PartyEntityElementId = ");
                    logsConditionBuilder.append(-1);
					
                    conditionsBuilder.append(" and b.PartyEntityElementId = ");
                    conditionsBuilder.append(-1);
					break;
			}
		}
		
		return isElementCorrect;
	}
	
	/**
	 * Never fails the element. In header-and-position mode the product id is left out:
	 * product-type elements match any product, and no product log condition is added. Otherwise
	 * product, gift, freebie and promoted-product elements match the given id, and
	 * ProductTypeCategory matches the product's category entry.
	 */
	private boolean processProductElement(BudgetDimensionElementDefinition element
	,	IBudgetFactSupport contextEntity
	,	Integer productId
	,	StringBuilder joinsBuilder
	,	StringBuilder conditionsBuilder
	,	StringBuilder logsConditionBuilder
	,	boolean loadHeaderAndPositionBudget
	)
	{
		boolean isElementCorrect = true;
		BudgetDimensionElementType elementType = element.getBudgetDimensionElementType();

		Integer budgetDocumentDimensionElementDefinitionId = element.getBudgetDimensionElementDefinitionId();

		conditionsBuilder.append(" and b.BudgetProductDimensionElementDefinitionId = ");
		conditionsBuilder.append(budgetDocumentDimensionElementDefinitionId);
		
		Integer productTypeId = element.getEntityElementId();

		switch (elementType)
		{
			case TotalProductType:
				conditionsBuilder.append(" and b.ProductEntityElementId = ");
				conditionsBuilder.append(-1);
				conditionsBuilder.append( " ");
			
				logsConditionBuilder.append(" and bl.ProductEntityElementId = ");
                logsConditionBuilder.append(-1);
				logsConditionBuilder.append( " ");
				break;
			case ProductType:

				// The product join requires a dbo_Product row of the element's product type, and
				// in normal mode the given product id as well.
				joinsBuilder.append(" inner join dbo_Product prd on ");

				if (!loadHeaderAndPositionBudget)
				{
					joinsBuilder.append(" prd.ProductId = ");
					joinsBuilder.append(productId);
					joinsBuilder.append(" and ");
				}

				joinsBuilder.append(" prd.ProductTypeId = ");
				joinsBuilder.append(productTypeId);
				
				conditionsBuilder.append(" and ( ");
				if (!loadHeaderAndPositionBudget)
				{
					conditionsBuilder.append(" b.ProductEntityElementId = ");
					conditionsBuilder.append(productId);
					logsConditionBuilder.append(" and (bl.ProductEntityElementId = ");
					logsConditionBuilder.append(productId);
					logsConditionBuilder.append(" ) ");
				}
				else
				{
					conditionsBuilder.append(" 1=1 ");
				}

				if (element.isCommonPlanForAllElements())
				{
					conditionsBuilder.append(" or ( b.ProductEntityElementId = -2 and b.BudgetPlanId is null ) ");
				}
				
				conditionsBuilder.append(" ) ");
				break;
			case ProductTypeCategory:
				EntityType objectEntityType;

				if (contextEntity instanceof ConsumerPromotionObject)
				{
					objectEntityType = EntityType.getType(((ConsumerPromotionObject)contextEntity).getObjectEntityId());
				}
				else
				{
					objectEntityType = EntityType.Product;
				}

				// For a consumer promotion object whose object is an attribute entry, the given id
				// already is the category entry. Otherwise the product's entry for the element's
				// attribute is found through dbo_AttributeValue with the EntityId literal 82.
				if (objectEntityType == EntityType.AttributeEntry)
				{
					conditionsBuilder.append(" and ( b.ProductEntityElementId = ");
					conditionsBuilder.append(productId);

					logsConditionBuilder.append(" and ( bl.ProductEntityElementId = ");
					logsConditionBuilder.append(productId);
					logsConditionBuilder.append(") ");
				}
				else
				{
					Integer attributeId = element.getFeatureEntityElementId();

					joinsBuilder.append(" inner join dbo_Product prd ");

					if (!loadHeaderAndPositionBudget)
					{
						joinsBuilder.append(" on prd.ProductId = ");
						joinsBuilder.append(productId);
					}

					joinsBuilder.append(" inner join dbo_AttributeValue avp on avp.EntityId = ");
					joinsBuilder.append(82);
					joinsBuilder.append(" and avp.EntityElementId = prd.ProductId ");
					joinsBuilder.append(" and avp.AttributeId = ");
					joinsBuilder.append(attributeId);

					conditionsBuilder.append(" and ( b.ProductEntityElementId = avp.AttributeEntryId ");
					logsConditionBuilder.append(" and ( bl.ProductEntityElementId = avp.AttributeEntryId ) ");
				}

				if (element.isCommonPlanForAllElements())
				{
					conditionsBuilder.append(" or (b.ProductEntityElementId = -2 and b.BudgetPlanId is null) ");
				}

				// This parenthesis closes the " and ( " opened in either branch above, after the
				// optional common-plan alternative.
				conditionsBuilder.append(" )  ");
				
				break;
	        case SalesPromotionGifts:
	        case SalesPromotionFreebies:
	        case SalesPromotionProducts:
		        
		        // Gift, freebie and promoted-product elements need no join: the product id is
		        // compared directly, or replaced by 1=1 in header-and-position mode.
		        conditionsBuilder.append(" and ( ");
		        
		        if (!loadHeaderAndPositionBudget)
		        {
			        conditionsBuilder.append(" b.ProductEntityElementId = ");
			        conditionsBuilder.append(productId);
			        logsConditionBuilder.append(" and (bl.ProductEntityElementId = ");
			        logsConditionBuilder.append(productId);
			        logsConditionBuilder.append(" ) ");
		        }
		        else
		        {
			        conditionsBuilder.append(" 1=1 ");
		        }
		        
		        if (element.isCommonPlanForAllElements())
		        {
			        conditionsBuilder.append(" or ( b.ProductEntityElementId = -2 and b.BudgetPlanId is null ) ");
		        }
		        
		        conditionsBuilder.append(" ) ");
		        
		        break;
		}
		
		return isElementCorrect;
	}
	
	/**
	 * Resolves the sales promotion from a document header, skipped when Deleted, or from a
	 * document line. SalesPromotionType elements match by definition id and also need the
	 * promotion's type to equal the element's type id; SalesPromotionCampaign elements match by
	 * campaign id. For a settlement document in header-and-position mode, only the definition id
	 * condition is added.
	 */
	private boolean processSalesPromotionElement(
		BudgetDimensionElementDefinition element
	,	IBudgetFactSupport contextEntity
	,	StringBuilder joinsBuilder
	,	StringBuilder conditionsBuilder
	,	StringBuilder logsConditionBuilder
	,	boolean loadHeaderAndPositionBudget
	)
	throws Exception
	{
		boolean isElementCorrect = false;

		if (contextEntity instanceof BasicDocument)
		{
			BasicDocument document = (BasicDocument)contextEntity;
			SalesPromotion salesPromotion = document.getSalesPromotion();

			if (salesPromotion != null
				&& salesPromotion.getState() != EntityState.Deleted)
			{
				BudgetDimensionElementType elementType = element.getBudgetDimensionElementType();

				Integer salesPromotionEntityElementId = null;

				switch (elementType)
				{
					case SalesPromotionType:
						salesPromotionEntityElementId = salesPromotion.getSalesPromotionDefinitionId();
						Integer salesPromotionTypeId = salesPromotion.getContent().getSalesPromotionTypeId();
						if (salesPromotionTypeId != null
							&& salesPromotionTypeId.equals(element.getEntityElementId()))
						{
							isElementCorrect = true;
						}
						else
						{
							isElementCorrect = false;
						}
						break;
					case SalesPromotionCampaign:
						salesPromotionEntityElementId = salesPromotion.getContent().getPromotionalCampaignId();
						isElementCorrect = true;
						break;
				}
		
				if (isElementCorrect)
				{
					Integer budgetDocumentDimensionElementDefinitionId = element.getBudgetDimensionElementDefinitionId();
					conditionsBuilder.append(" and b.BudgetSalesPromotionDimensionElementDefinitionId = ");
					conditionsBuilder.append(budgetDocumentDimensionElementDefinitionId);
			
					conditionsBuilder.append(" and ( ");
					conditionsBuilder.append(" b.SalesPromotionEntityElementId = ");
					conditionsBuilder.append(salesPromotionEntityElementId);
					logsConditionBuilder.append(" and ( ");
					logsConditionBuilder.append(" bl.SalesPromotionEntityElementId = ");
					logsConditionBuilder.append(salesPromotionEntityElementId);

					logsConditionBuilder.append(" ) ");
			
					if (element.isCommonPlanForAllElements())
					{
					conditionsBuilder.append(" or (b.SalesPromotionEntityElementId = -2 and b.BudgetPlanId is null) ");
				}
			
					conditionsBuilder.append(" ) ");
				}
			}
		}
		else if (contextEntity instanceof SettlementDocument
			&& loadHeaderAndPositionBudget)
		{
			Integer budgetDocumentDimensionElementDefinitionId = element.getBudgetDimensionElementDefinitionId();
			conditionsBuilder.append(" and b.BudgetSalesPromotionDimensionElementDefinitionId = ");
			conditionsBuilder.append(budgetDocumentDimensionElementDefinitionId);

			// Here the -2 test is joined with and instead of or, so only the common-plan row
			// without a plan qualifies.
			if (element.isCommonPlanForAllElements())
			{
				conditionsBuilder.append(" and (b.SalesPromotionEntityElementId = -2 and b.BudgetPlanId is null) ");
			}
		}
		else if (contextEntity instanceof DocumentLine)
		{
			DocumentLine documentLine = (DocumentLine)contextEntity;
			SalesPromotion salesPromotion = documentLine.getSalesPromotion();

			if (salesPromotion != null)
			{
				BudgetDimensionElementType elementType = element.getBudgetDimensionElementType();

				Integer salesPromotionEntityElementId = null;

				switch (elementType)
				{
					case SalesPromotionType:
						salesPromotionEntityElementId = salesPromotion.getSalesPromotionDefinitionId();
						Integer salesPromotionTypeId = salesPromotion.getContent().getSalesPromotionTypeId();
						if (salesPromotionTypeId != null
							&& salesPromotionTypeId.equals(element.getEntityElementId()))
						{
							isElementCorrect = true;
						}
						else
						{
							isElementCorrect = false;
						}
						break;
					case SalesPromotionCampaign:
						salesPromotionEntityElementId = salesPromotion.getContent().getPromotionalCampaignId();
						isElementCorrect = true;
						break;
				}

				if (isElementCorrect)
				{
					Integer budgetDocumentDimensionElementDefinitionId = element.getBudgetDimensionElementDefinitionId();
					conditionsBuilder.append(" and b.BudgetSalesPromotionDimensionElementDefinitionId = ");
					conditionsBuilder.append(budgetDocumentDimensionElementDefinitionId);

					conditionsBuilder.append(" and ( ");
					conditionsBuilder.append(" b.SalesPromotionEntityElementId = ");
					conditionsBuilder.append(salesPromotionEntityElementId);
					logsConditionBuilder.append(" and ( ");
					logsConditionBuilder.append(" bl.SalesPromotionEntityElementId = ");
					logsConditionBuilder.append(salesPromotionEntityElementId);

					logsConditionBuilder.append(" ) ");

					if (element.isCommonPlanForAllElements())
					{
						conditionsBuilder.append(" or (b.SalesPromotionEntityElementId = -2 and b.BudgetPlanId is null) ");
					}

					conditionsBuilder.append(" ) ");
				}
			}
		}

		return isElementCorrect;
	}
	
	/**
	 * Always requires the element's definition id, then matches by element type.
	 * OrgranizationStructure uses the attribute entry after the permission check in attribute
	 * mode, or else the creator's AppUserInfo level column. Employee uses the creator's party role
	 * id or the attribute-mode value. TotalFirm requires -1. A null entry or employee id fails the
	 * element.
	 */
	private boolean processStructureElement(
		BudgetDimensionElementDefinition element
	,	IBudgetFactSupport contextEntity
	,	StringBuilder joinsBuilder
	,	StringBuilder conditionsBuilder
	,	StringBuilder logsConditionBuilder
	,	BudgetType budgetType
	)
	throws Exception
	{
		boolean isElementCorrect;

		isElementCorrect = true;
		Integer budgetDocumentDimensionElementDefinitionId = element.getBudgetDimensionElementDefinitionId();
		
		Integer creatorPartyRoleId = contextEntity.getFactCreatorPartyRoleId();

		conditionsBuilder.append(" and b.BudgetStructureDimensionElementDefinitionId = ");
		conditionsBuilder.append(budgetDocumentDimensionElementDefinitionId);
		
		BudgetDimensionElementType elementType = element.getBudgetDimensionElementType();
		
		switch (elementType)
		{
			case OrgranizationStructure:
				Integer levelId = element.getEntityElementId();
				
				if (isStructureDimensionFromAttributeMode(budgetType))
				{
					Integer orgStructureEntryId = checkOrgStructurePermission(budgetType, contextEntity, levelId);
					
					if (orgStructureEntryId != null)
					{
						isElementCorrect = true;
					}
					else
					{
						isElementCorrect = false;
					}
					
					if (isElementCorrect)
					{	
						conditionsBuilder.append(" and ( (b.StructureEntityElementId = ");
						conditionsBuilder.append(orgStructureEntryId);
						conditionsBuilder.append(") ");
						logsConditionBuilder.append(" and (bl.StructureEntityElementId = ");
						logsConditionBuilder.append(orgStructureEntryId);
						logsConditionBuilder.append(") ");
					}
				}
				else
				{
					// Outside attribute mode, the creator's AppUserInfo row is joined and its
					// level column compared with the budget and log element, so a creator without
					// that row yields no budget.
					String levelColumnName = getOrgStructureLevelColumnMapping(levelId);
					
					joinsBuilder.append(" inner join dbo_AppUserInfo aui on aui.PartyRoleId = ");
					joinsBuilder.append(creatorPartyRoleId);
					
					conditionsBuilder.append(" and ( ");
					conditionsBuilder.append(" ( aui.");
					conditionsBuilder.append(levelColumnName);
					conditionsBuilder.append(" = b.StructureEntityElementId ) ");
					
					logsConditionBuilder.append(" and ( ");
					logsConditionBuilder.append(" aui.");
					logsConditionBuilder.append(levelColumnName);
					logsConditionBuilder.append(" = bl.StructureEntityElementId ) ");
				}
				
				// Reached in both modes; the common-plan alternative and the closing parenthesis
				// are added only when the opening parenthesis was.
				if (isElementCorrect)
				{
					if (element.isCommonPlanForAllElements())
					{
						conditionsBuilder.append(" or (b.StructureEntityElementId = -2 and b.BudgetPlanId is null) ");
					}
					
					conditionsBuilder.append(" ) ");
				}
				
				break;
			case Employee:
				
				Integer userPartyRoleId;
				
				if (isStructureDimensionFromAttributeMode(budgetType))
				{
					//Employee
					userPartyRoleId = checkOrgStructurePermission(budgetType, contextEntity, -1);
				}
				else
				{
					userPartyRoleId = creatorPartyRoleId;
				}
				
				if (userPartyRoleId != null)
				{
					isElementCorrect = true;
				}
				else
				{
					isElementCorrect = false;
				}
				
				if (isElementCorrect)
				{
				
					conditionsBuilder.append(" and ( b.StructureEntityElementId = ");
					conditionsBuilder.append(userPartyRoleId);

					logsConditionBuilder.append(" and ( bl.StructureEntityElementId = ");
					logsConditionBuilder.append(userPartyRoleId);
					logsConditionBuilder.append(" ) ");
					
					if (element.isCommonPlanForAllElements())
					{
						conditionsBuilder.append(" or ( b.StructureEntityElementId = -2 and b.BudgetPlanId is null ) ");
					}
					
					conditionsBuilder.append(" ) ");
				}

				break;
			case TotalFirm:
				conditionsBuilder.append(" and b.StructureEntityElementId = -1 ");

				logsConditionBuilder.append(" and bl.StructureEntityElementId = -1 ");
				break;
		}
		
		return isElementCorrect;
	}

	/**
	 * Requires the element's definition id, then matches the time key. TimeTotal needs -1. Period
	 * left-joins the dbo_TimePeriod of the element's period type that contains the fact date and
	 * requires that period. Day compares with the date's yyyyMMdd digits. The date source follows
	 * the time dimension mode as in fillVirtualBudget, and a missing attribute date fails the
	 * element.
	 */
	private boolean processTimeElement(
		BudgetDimensionElementDefinition element
	,	IBudgetFactSupport contextEntity
	,	StringBuilder joinsBuilder
	,	StringBuilder conditionsBuilder
	,	StringBuilder logsConditionBuilder
	,	BudgetType budgetType
	)
			throws Exception
	{
		boolean isElementCorrect = true;
		
		Integer budgetDocumentDimensionElementDefinitionId = element.getBudgetDimensionElementDefinitionId();
		conditionsBuilder.append(" and b.BudgetTimeDimensionElementDefinitionId = ");
		conditionsBuilder.append(budgetDocumentDimensionElementDefinitionId);
		BudgetDimensionElementType elementType = element.getBudgetDimensionElementType();
		switch (elementType)
		{
			case TimeTotal:
				conditionsBuilder.append(" and b.TimeEntityElementId = -1 ");
				logsConditionBuilder.append(" and bl.TimeEntityElementId = -1 ");
				break;
			case Period:
			{
				Integer periodTypeId = element.getEntityElementId();
				Date factDate;

				if (budgetType.getBudgetTimeDimensionModeId() != null)
				{
					switch (BudgetTimeDimensionMode.getType(budgetType.getBudgetTimeDimensionModeId()))
					{
						case LocalPromotionCreateDate:
						case CentralPromotionCreateDate:
							factDate = contextEntity.getFactCreationDate();
							break;
						case DocumentAttributeDate:
						case LocalPromotionAttributeDate:
						case CentralPromotionAttributeDate:
							factDate = contextEntity.getFactDateFromAttribute(budgetType.getBudgetTimeDimensionAttributeId());

							if (factDate != null)
							{
								isElementCorrect = true;
							}
							else
							{
								isElementCorrect = false;
							}

							break;
						default:
							factDate = contextEntity.getFactDate();
							break;
					}
				}
				else
				{
					factDate = contextEntity.getFactDate();
				}

				// The date enters the SQL as text formatted by SqlDateFormatter and compared
				// through date(), and between includes both the StartDate day and the EndDate day.
				String dateText = SqlDateFormatter.format(factDate);
				joinsBuilder.append(" left outer join dbo_TimePeriod tp on tp.TimePeriodTypeId = ");
				joinsBuilder.append(periodTypeId);
				joinsBuilder.append(" and date('");
				joinsBuilder.append(dateText);
				joinsBuilder.append("') between date(tp.StartDate) and date(tp.EndDate) ");
				conditionsBuilder.append(" and ( ");
				// The left join leaves tp null when no period covers the date; the not-null test
				// then rejects every row except the common-plan alternative.
				conditionsBuilder.append(" ( tp.TimePeriodId is not null ");
				conditionsBuilder.append(" and b.TimeEntityElementId = tp.TimePeriodId ) ");

				logsConditionBuilder.append(" and ");
				logsConditionBuilder.append(" ( tp.TimePeriodId is not null ");
				logsConditionBuilder.append(" and bl.TimeEntityElementId = tp.TimePeriodId ) ");

				if (element.isCommonPlanForAllElements())
				{
					conditionsBuilder.append(" or (b.TimeEntityElementId = -2 and b.BudgetPlanId is null) ");
				}
				
				conditionsBuilder.append(" ) ");
				
				break;
			}
			case Day:
			{
				Date factDate;

				if (budgetType.getBudgetTimeDimensionModeId() != null)
				{
					switch (BudgetTimeDimensionMode.getType(budgetType.getBudgetTimeDimensionModeId()))
					{
						case LocalPromotionCreateDate:
						case CentralPromotionCreateDate:
							factDate = contextEntity.getFactCreationDate();
							break;
						case DocumentAttributeDate:
						case LocalPromotionAttributeDate:
						case CentralPromotionAttributeDate:
							factDate = contextEntity.getFactDateFromAttribute(budgetType.getBudgetTimeDimensionAttributeId());

							if (factDate != null)
							{
								isElementCorrect = true;
							}
							else
							{
								isElementCorrect = false;
							}

							break;
						default:
							factDate = contextEntity.getFactDate();
							break;
					}
				}
				else
				{
					factDate = contextEntity.getFactDate();
				}

				String dayText;
				
				if (factDate != null)
				{
					SimpleDateFormat dFormat = new SimpleDateFormat("yyyyMMdd");
					dayText = dFormat.format(factDate);
				}
				else
				{
					dayText = null;
				}
				
				conditionsBuilder.append(" and ( ");
				conditionsBuilder.append(" (b.TimeEntityElementId = ");
				conditionsBuilder.append(dayText);
				conditionsBuilder.append(" ) ");

				logsConditionBuilder.append(" and bl.TimeEntityElementId = ");
				logsConditionBuilder.append(dayText);

				if (element.isCommonPlanForAllElements())
				{
					conditionsBuilder.append(" or (b.TimeEntityElementId = -2 and b.BudgetPlanId is null) ");
				}
				
				conditionsBuilder.append(" ) ");
				
				break;
			}
		}
		return isElementCorrect;
	}

	/**
	 * Decides whether a budget type applies before any query. The loop records whether the type
	 * has a non-total product dimension or a sales promotion dimension, and stops once a product
	 * element matches the gift type. With gift checking on, a Freebie matches a freebies element,
	 * a FreeGift matches a gifts element, and no gift type matches any other product element. For
	 * example, a Time and ProductType type with product 7 and no gift type applies.
	 */
	private boolean shouldProcessBudgetType(
		IBudgetFactSupport fact
	,	Integer productId
	,	BudgetType type
	,	SalesPromotionGiftType giftType
	,	boolean checkGiftType
	,	boolean loadHeaderAndPositionBudget
	)
	{
		boolean result = false;
		
		boolean existsProductDimension = false;
		boolean existsSalesPromotionDimension = false;
		
		List<BudgetDimensionElementDefinition> elements = type.getElementsList();
		
		if (elements != null
			&& !elements.isEmpty())
		{
			for (Iterator<BudgetDimensionElementDefinition> iterator = elements.iterator();
			     iterator.hasNext() && !result;)
			{
				BudgetDimensionElementDefinition item = iterator.next();
				
				BudgetDimensionElementType budgetDimensionElementType = item.getBudgetDimensionElementType();
				BudgetDimensionType budgetDimensionType = item.getBudgetDimensionType();
				
				boolean isProductDimension = budgetDimensionType.equals(BudgetDimensionType.Product)
					&& !budgetDimensionElementType.isTotal();

				boolean isSalesPromotionDimension = budgetDimensionType.equals(BudgetDimensionType.SalesPromotion);

				existsProductDimension |= isProductDimension;
				existsSalesPromotionDimension |= isSalesPromotionDimension;
				
				if (isProductDimension)
				{
					if (checkGiftType)
					{
						if (giftType != null)
						{
							if ((giftType == SalesPromotionGiftType.Freebie
								&& budgetDimensionElementType == BudgetDimensionElementType.SalesPromotionFreebies)
								|| (giftType == SalesPromotionGiftType.FreeGift
								&& budgetDimensionElementType == BudgetDimensionElementType.SalesPromotionGifts))
							{
								result = true;
							}
							else
							{
								result = false;
							}
						}
						else
						{
							if (budgetDimensionElementType != BudgetDimensionElementType.SalesPromotionFreebies
								&& budgetDimensionElementType != BudgetDimensionElementType.SalesPromotionGifts)
							{
								result = true;
							}
							else
							{
								result = false;
							}
						}
					}
					else
					{
						result = true;
					}
				}
			}
		}

		boolean isSettlementLine = fact instanceof SettlementDocumentLine;

		Integer consumerPromotionActivityId = null;

		if (fact instanceof ConsumerPromotionActivity)
		{
			consumerPromotionActivityId = ((ConsumerPromotionActivity) fact).getConsumerPromotionActivityId();
		}

		// Consumer promotions and activities of types for contract activity execution apply when
		// an activity id exists or in header-and-position mode. A fact that is not a
		// ConsumerPromotionActivity has no activity id here, so for such a fact only that mode
		// counts.
		if ((fact instanceof ConsumerPromotion
			|| fact instanceof ConsumerPromotionActivity)
			&& type.getBudgetUseTypeId() == BudgetUseType.ActivitiesExecutionOfContract.getValue())
		{
			if (consumerPromotionActivityId == null
					&& !loadHeaderAndPositionBudget)
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		else if ((isSettlementLine && existsSalesPromotionDimension)
			|| (productId == null
				&& consumerPromotionActivityId == null
				&& !existsProductDimension)
			|| (productId != null && result))
		{
			result = true;
		}
		else
		{
			// Header-and-position mode with no product and no activity also accepts a type with
			// product dimensions, so position budgets are loaded together with the header.
			if (loadHeaderAndPositionBudget
					&& productId == null
					&& consumerPromotionActivityId == null
					&& existsProductDimension)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}

		return result;
	}
}
