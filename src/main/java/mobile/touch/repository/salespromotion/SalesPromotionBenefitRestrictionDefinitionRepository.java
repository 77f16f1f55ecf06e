/*
 * Loads the benefit restriction definitions of one sales promotion definition and builds one
 * SalesPromotionBenefitRestrictionDefinition per returned row. Right after building each
 * definition, loadRestrictionInfo calls loadElements, which runs a second query keyed on that
 * definition's id and adds its entity/element pairs to the same object. Both methods get their
 * connector from the DataBaseManager singleton. The element query therefore runs while the outer
 * reader is still open, so one extra query is issued per definition row.
 */
package mobile.touch.repository.salespromotion;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionType;

/**
 * Provides data access to SalesPromotionBenefitRestrictionDefinition.
 */
public class SalesPromotionBenefitRestrictionDefinitionRepository
{
    //region Constants

    private static final String SelectDefinitionQuery =
            "select\tSalesPromotionBenefitRestrictionDefinitionId, " +
                    "\tSalesPromotionDefinitionId, " +
                    "\tName, " +
                    "\tSalesPromotionBenefitRestrictionTypeId, " +
                    "\tQuantity, " +
                    "\tRuleSetId, " +
                    "\tMultipleByPromotionConditionThresholdDefinitionId, " +
                    "\tUnitId " +
            "from dbo_SalesPromotionBenefitRestrictionDefinition where SalesPromotionDefinitionId = @SalesPromotionDefinitionId";

    /**
     * Filled by loadElements with the id of one restriction definition, so this query runs once
     * per definition rather than once for the whole promotion.
     */
    private static final String SelectElementsQuery =
            "select\tEntityId, " +
                    "\tEntityElementId " +
            "from dbo_SalesPromotionBenefitRestrictionElementDefinition where SalesPromotionBenefitRestrictionDefinitionId = @SalesPromotionBenefitRestrictionDefinitionId";

    //endregion

    /**
     * Loads benefit restriction definitions for the given sales promotion definition.
     * @param definitionId
     *      A SalesPromotionDefinition Id.
     * @return
     *      SalesPromotionBenefitRestrictionDefinitions list.
     */
    public List<SalesPromotionBenefitRestrictionDefinition> loadRestrictionInfo(Integer definitionId) throws Exception
    {
        List<SalesPromotionBenefitRestrictionDefinition> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectDefinitionQuery);
        query.addSingleParameter("@SalesPromotionDefinitionId", DbType.Integer, definitionId);

        // The connector is fetched from the DataBaseManager singleton on each call instead of
        // being held in a field, unlike the other repositories here, which use an inherited
        // _connector.
        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        IDataReader reader = connector.executeReader(query);

        // Every ordinal is resolved once, before the loop, so each row reads its columns by index
        // instead of looking up names again.
        int salesPromotionBenefitRestrictionDefinitionIdOrdinal = reader.getOrdinal("SalesPromotionBenefitRestrictionDefinitionId");
        int salesPromotionDefinitionIdOrdinal = reader.getOrdinal("SalesPromotionDefinitionId");
        int nameOrdinal = reader.getOrdinal("Name");
        int salesPromotionBenefitRestrictionTypeIdOrdinal = reader.getOrdinal("SalesPromotionBenefitRestrictionTypeId");
        int quantityOrdinal = reader.getOrdinal("Quantity");
        int ruleSetIdOrdinal = reader.getOrdinal("RuleSetId");
        int multipleThresholdIdOrdinal = reader.getOrdinal("MultipleByPromotionConditionThresholdDefinitionId");
        int unitIdOrdinal = reader.getOrdinal("UnitId");

        // Runs once per returned row; when no rows match, the loop is skipped and an empty list is
        // returned, never null.
        while (reader.nextResult())
        {
            Integer salesPromotionBenefitRestrictionDefinitionId = reader.getInt32(salesPromotionBenefitRestrictionDefinitionIdOrdinal);
            Integer salesPromotionDefinitionId = reader.getInt32(salesPromotionDefinitionIdOrdinal);
            String name = reader.getString(nameOrdinal);
            SalesPromotionBenefitRestrictionType salesPromotionBenefitRestrictionType = SalesPromotionBenefitRestrictionType.getType(reader.getInt32(salesPromotionBenefitRestrictionTypeIdOrdinal));
            // Quantity is read as an int and wrapped with new BigDecimal(int), so the definition
            // always holds a whole number with scale 0; for example, a read value of 3 becomes
            // BigDecimal 3.
            BigDecimal quantity = new BigDecimal(reader.getInt32(quantityOrdinal));
            Integer ruleSetId = reader.getInt32(ruleSetIdOrdinal);
            Integer multipleByPromotionConditionThresholdDefinitionId = reader.getInt32(multipleThresholdIdOrdinal);
            // UnitId is the only column read with the nullable getter, so it alone can be null
            // here; every other integer field uses getInt32.
            Integer unitId = reader.getNInt32(unitIdOrdinal);

            SalesPromotionBenefitRestrictionDefinition definition = new SalesPromotionBenefitRestrictionDefinition(
                    salesPromotionBenefitRestrictionDefinitionId,
                    salesPromotionDefinitionId,
                    name,
                    salesPromotionBenefitRestrictionType,
                    quantity,
                    ruleSetId,
                    multipleByPromotionConditionThresholdDefinitionId,
                    unitId);

            // The definition must already carry its id, because loadElements binds that id as its
            // query parameter; elements are attached before the definition is added to the result.
            loadElements(definition);

            result.add(definition);
        }

        reader.close();

        return result;
    }

    /**
     * Loads entity elements.
     * @param definition
     *      SalesPromotionBenefitRestrictionDefinition whose elements are to be loaded.
     */
    private void loadElements(SalesPromotionBenefitRestrictionDefinition definition) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectElementsQuery);
        // The id comes from the definition built by the caller, and each element row is added to
        // that same instance, so the caller's object is changed in place rather than a new list
        // being returned.
        query.addSingleParameter("@SalesPromotionBenefitRestrictionDefinitionId", DbType.Integer, definition.getSalesPromotionBenefitRestrictionDefinitionId());

        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        IDataReader reader = connector.executeReader(query);

        int entityIdOrdinal = reader.getOrdinal("EntityId");
        int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");

        // Each row adds one EntityId/EntityElementId pair; if no rows come back, the definition is
        // left with no element definitions.
        while (reader.nextResult())
        {
            Integer entityId = reader.getInt32(entityIdOrdinal);
            Integer entityElementId = reader.getInt32(entityElementIdOrdinal);

            definition.addElementDefinition(entityId, entityElementId);
        }

        reader.close();
    }
}
