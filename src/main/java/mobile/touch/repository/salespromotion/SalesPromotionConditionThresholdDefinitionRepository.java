/*
 * Loads the thresholds of one condition definition and attaches the gift and price benefits of
 * each. Rows arrive ordered by stored Value ascending. Each row becomes a threshold whose formula
 * text is turned into a Rule; its gift benefits come from a repository looked up in
 * RepositoryFactory, and its price benefits from a repository created directly. Each threshold may
 * then recalculate its value against the document, and the list is re-sorted with the comparator
 * only if at least one did. find returns null and modify returns its argument unchanged, so this
 * repository only reads.
 */
package mobile.touch.repository.salespromotion;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThresholdDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThresholdDefinitionComparator;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefitDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefitDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionValueMode;
import mobile.touch.repository.RepositoryFactory;

import neon.core.component.AttributeType;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.rules.Rule;

/**
 * Provides data access to SalesPromotionConditionThresholdDefinition.
 */
public class SalesPromotionConditionThresholdDefinitionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    //region Constants

    private static final String SELECT_ALL_QUERY = "select SalesPromotionConditionThresholdDefinitionId, " + 
                                                            "MandatoryRuleSetId, " + 
                                                            "Value, " + 
                                                            "PromptRuleSetId, " + 
                                                            "ThresholdType, " + 
                                                            "TransformedFormula, " + 
                                                            "SalesPromotionConditionDefinitionId " + 
                                                    "from dbo_SalesPromotionConditionThresholdDefinition " +
                                                    "where SalesPromotionConditionDefinitionId = @SalesPromotionConditionDefinitionId " +
                                                    "order by Value asc";

    private static final String SELECT_QUERY = "select SalesPromotionConditionThresholdDefinitionId, " +
                                                    "MandatoryRuleSetId, " +
                                                    "Value, " +
                                                    "PromptRuleSetId, " +
                                                    "ThresholdType, " +
                                                    "TransformedFormula, " +
                                                    "SalesPromotionConditionDefinitionId " +
                                             "from dbo_SalesPromotionConditionThresholdDefinition " +
                                             "where SalesPromotionConditionThresholdDefinitionId = @SalesPromotionConditionThresholdDefinitionId ";

    //endregion

    //region Constructor

    /**
     * Constructor.
     * @param identity
     *      Repository identity.
     */
    public SalesPromotionConditionThresholdDefinitionRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    //endregion

    //region Overrides Gets

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        return null;
    }

    //endregion

    //region Public methods

    /**
     * Gets all condition thresholds for the specified SalesPromotionConditionDefinition.
     * @param salesPromotionConditionDefinition
     *      A SalesPromotionConditionDefinition for which the thresholds are returned.
     * @return
     *      List of SalesPromotionConditionThresholdDefinition instances.
     */
    public List<SalesPromotionConditionThresholdDefinition> findAll(SalesPromotionConditionDefinition salesPromotionConditionDefinition, BasicDocument document, Integer salesPromotionDefinitionId) throws Exception
    {
        //Create result collection.
        List<SalesPromotionConditionThresholdDefinition> result = new ArrayList<SalesPromotionConditionThresholdDefinition>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        //Prepare parameters for retrieving data.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // Binds the condition's own definition id, so only thresholds of the passed-in condition
        // are returned; salesPromotionDefinitionId is used only for the price benefit lookup.
        DbParameterSingleValue salesPromotionDefinitionIdParam = super.createParameter("@SalesPromotionConditionDefinitionId", DbType.Integer, salesPromotionConditionDefinition.getConditionDefinitionId());

        parameterList.add(salesPromotionDefinitionIdParam);

        query.setQueryTemplate(SELECT_ALL_QUERY);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);
        try {
        // Six ordinals are resolved; SalesPromotionConditionDefinitionId is selected but not
        // indexed, because the owning condition is taken from the argument rather than from the
        // row.
        int[] idx = createIndexTable(reader);

        // The gift benefit repository is obtained from RepositoryFactory by entity type and cast,
        // while the price benefit repository is constructed with a null identity; both are reused
        // for every row.
        SalesPromotionGiftBenefitDefinitionRepository giftBenefitDefinitionRepository = (SalesPromotionGiftBenefitDefinitionRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.SalesPromotionGiftBenefitDefinition.getValue());

        SalesPromotionPriceBenefitDefinitionRepository priceBenefitDefinitionRepository = new SalesPromotionPriceBenefitDefinitionRepository(null);

        // Records whether any threshold's value was recalculated, which decides whether the SQL
        // order by Value can still be trusted.
        boolean anyThresholdWithCalculatedValue = false;

        //Fill result list with retrieved entities.
        while (reader.nextResult())
        {
            int id = reader.getInt32(idx[0]);
            // MandatoryRuleSetId and ThresholdType are read as non-null ints, while Value,
            // PromptRuleSetId and TransformedFormula use nullable getters.
            int mandatoryRuleSetId = reader.getInt32(idx[1]);
            BigDecimal value = reader.getNReal(idx[2]);
            Integer promptRuleSetId = reader.getNInt32(idx[3]);
            SalesPromotionValueMode thresholdType = SalesPromotionValueMode.getType(reader.getInt32(idx[4]));
            String formulaText = reader.getNString(idx[5]);
            // The formula text, which may be null, is turned into a Rule of attribute type Value
            // for every row.
            Rule rule = Rule.create(formulaText, AttributeType.Value);

            SalesPromotionConditionThresholdDefinition entity = new SalesPromotionConditionThresholdDefinition(id,
                    mandatoryRuleSetId,
                    value,
                    promptRuleSetId,
                    thresholdType,
                    rule,
                    salesPromotionConditionDefinition);

            // Benefits are looked up by this threshold's id, so each threshold costs one gift
            // query and one price query.
            List<SalesPromotionGiftBenefitDefinition> giftBenefitDefinitionCollection = giftBenefitDefinitionRepository.findAll(
                entity.getSalesPromotionConditionThresholdDefinitionId(),
                document);

            entity.addAllGiftBenefitDefinitionCollection(giftBenefitDefinitionCollection);

            List<SalesPromotionPriceBenefitDefinition> priceBenefitDefinitionCollection = priceBenefitDefinitionRepository.findAll(entity.getSalesPromotionConditionThresholdDefinitionId(),
                    document,
                    salesPromotionDefinitionId);

            entity.addAllPriceBenefitDefinitionCollection(priceBenefitDefinitionCollection);

            entity.setState(EntityState.Unchanged);

            // Recalculation uses the document and can change the threshold's value, which may
            // break the ascending order that the query returned.
            boolean didCalculatedThresholdValue = entity.recalculateThresholdValueIfNeeded(document);

            // Once the flag is true it stays true, and later thresholds that did not recalculate
            // cannot reset it; for example, results false, true, false leave it true.
            if(!anyThresholdWithCalculatedValue) {
                anyThresholdWithCalculatedValue = didCalculatedThresholdValue;
            }

            result.add(entity);
        }

        if(anyThresholdWithCalculatedValue) {
            // Re-sorting happens only when some value changed; otherwise the order by Value asc
            // from SQL is kept as returned.
            Collections.sort(result, new SalesPromotionConditionThresholdDefinitionComparator());
        }

        // Returning from inside try still runs the finally block, so the reader is closed after
        // the list has been built.
        return result;
        } finally {
            reader.close();
        }
    }

    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        // Returns the item as given and writes nothing to the database.
        return item;
    }

    //endregion

    //region Private methods

    private int[] createIndexTable(IDataReader reader)
    {
        // Positions 0 to 5 match the reads in findAll: id, mandatory rule set, value, prompt rule
        // set, threshold type and formula.
        int[] result = new int[] {
                reader.getOrdinal("SalesPromotionConditionThresholdDefinitionId"),
                reader.getOrdinal("MandatoryRuleSetId"),
                reader.getOrdinal("Value"),
                reader.getOrdinal("PromptRuleSetId"),
                reader.getOrdinal("ThresholdType"),
                reader.getOrdinal("TransformedFormula")
        };

        return result;
    }

    //endregion
}
