/*
 * Reads sales promotion condition definitions and links them together without writing anything
 * back: find returns null and modify returns its argument as given. findAll runs a single query
 * that joins unit names, fills one definition per row, expands product lists through the inherited
 * getProductsFromObjects, and attaches each definition's thresholds through a
 * SalesPromotionConditionThresholdDefinitionRepository. setupDependentConditions is a second pass
 * over a list that findAll has already loaded. For each compound condition, it queries the
 * component rows and links threshold and condition objects that are already in that list. So
 * findAll, including its thresholds, has to run first.
 */
package mobile.touch.repository.salespromotion;

import android.support.annotation.NonNull;
import android.util.Pair;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.salespromotion.MultiplicityCalculationMode;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThresholdDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionType;

/**
 * Provides data access to SalesPromotionConditionDefinition.
 */
public class SalesPromotionConditionDefinitionRepository extends ProductsInPromotionRepository
{
    //region Constants

    private static final String SELECT_ALL_QUERY = "select spcd.SalesPromotionConditionDefinitionId as SalesPromotionConditionDefinitionId, " +
                                              "spcd.SalesPromotionConditionTypeId as SalesPromotionConditionTypeId, " +
                                              "spcd.EntityId as EntityId, " +
                                              "spcd.EntityElementId as EntityElementId, " +
                                              "spcd.UnitId as UnitId, " +
                                              "spcd.Name as Name, " +
                                              "u.Name as UnitName, " +
                                              "spcd.MultiplicityCalculationModeId as MultiplicityCalculationModeId " +
                                       "from dbo_SalesPromotionConditionDefinition spcd " +
                                       "left outer join dbo_Unit u on spcd.UnitId = u.UnitId " +
                                       "where spcd.SalesPromotionDefinitionId = @SalesPromotionDefinitionId";

    /**
     * Returns (threshold id, condition definition id) pairs for the components of one compound
     * condition. A component row joins only when its EntityId equals 198, and its EntityElementId
     * is matched against the threshold id. The column order matters because
     * setupDependentConditions reads the two values by position.
     */
    private static final String SELECT_DEPENDENT_CONDITIONS =   "select spctd.SalesPromotionConditionThresholdDefinitionId as SalesPromotionConditionThresholdDefinitionId, " +
                                                                       "spctd.SalesPromotionConditionDefinitionId as SalesPromotionConditionDefinitionId " +
                                                                "from dbo_SalesPromotionConditionThresholdDefinition spctd " +
                                                                "join dbo_SalesPromotionConditionDefinitionComponent spcdc on spctd.SalesPromotionConditionThresholdDefinitionId = spcdc.EntityElementId and spcdc.EntityId = 198 " +
                                                                "where spcdc.SalesPromotionConditionDefinitionId = @SalesPromotionConditionDefinitionId";
    //endregion

    //region Constructor

    /**
     * Constructor.
     * @param identity
     *      Repository identity.
     */
    public SalesPromotionConditionDefinitionRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    //endregion

    //region Overrided Gets

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        // Lookup by identity yields null for every input; conditions are obtained as lists through
        // findAll.
        return null;
    }

    //endregion

    //region Public methods

    /**
     * Finds all SalesPromotionConditionDefinitions for the specified sales promotion definition id.
     * @param salesPromotionDefinitionId
     *      Sales promotion definition Id for which the SalesPromotionConditionDefinitions will be returned.
     * @return
     *      List of SalesPromotionConditionDefinition instances.
     */
    public List<SalesPromotionConditionDefinition> findAll(int salesPromotionDefinitionId, BasicDocument document) throws Exception
    {
        //Create result collection.
        List<SalesPromotionConditionDefinition> result = new ArrayList<SalesPromotionConditionDefinition>();

        // The template and the parameter list are set separately rather than through the
        // constructor, and the parameter is built by the inherited createParameter.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        //Prepare parameters for retrieving data.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue salesPromotionDefinitionIdParam = super.createParameter("@SalesPromotionDefinitionId", DbType.Integer, salesPromotionDefinitionId);

        parameterList.add(salesPromotionDefinitionIdParam);

        query.setQueryTemplate(SELECT_ALL_QUERY);
        query.setParameterList(parameterList);

        // The finally block below closes this reader, so it is released even when filling an
        // entity or loading thresholds throws.
        IDataReader reader = this._connector.executeReader(query);
        try
        {
        // The ordinals are resolved once per query; their order in idx must match the positions
        // that fillEntityWithData reads.
        int[] idx = createIndexTable(reader);

        // A single threshold repository, created with a null identity, is reused for every row of
        // this result.
        SalesPromotionConditionThresholdDefinitionRepository thresholdDefinitionRepository = new SalesPromotionConditionThresholdDefinitionRepository(null);

        while (reader.nextResult())
        {
            SalesPromotionConditionDefinition entity = new SalesPromotionConditionDefinition();

            this.fillEntityWithData(salesPromotionDefinitionId, entity, reader, idx, document);
            entity.setState(EntityState.Unchanged);
            // Thresholds are queried by the condition id that fillEntityWithData has just set, so
            // the entity must be filled before this call; the promotion definition id is passed on
            // for price benefit lookups.
            List<SalesPromotionConditionThresholdDefinition> thresholdCollection = thresholdDefinitionRepository.findAll(entity, document, salesPromotionDefinitionId);
            entity.addAllConditionThresholdDefinitionList(thresholdCollection);

            result.add(entity);
        }
        }
        finally
        {
            reader.close();
        }

        return result;
    }

    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
       // Returns the item as given and writes nothing to the database.
       return item;
    }

    /**
     * Conditions that are not compound issue no query. For a compound one, each component row is
     * resolved only against the given list: if the referenced condition is missing from the list,
     * or has no threshold with the referenced id, that row adds nothing.
     */
    public void setupDependentConditions(@NonNull List<SalesPromotionConditionDefinition> salesPromotionConditionDefinitions) throws Exception
    {
        for(SalesPromotionConditionDefinition salesPromotionConditionDefinition : salesPromotionConditionDefinitions)
        {
            if(salesPromotionConditionDefinition.isCompoundCondition()) {
                DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_DEPENDENT_CONDITIONS);

                query.addSingleParameter("@SalesPromotionConditionDefinitionId",
                        DbType.Integer,
                        salesPromotionConditionDefinition.getConditionDefinitionId());

                IDataReader reader = this._connector.executeReader(query);

                while (reader.nextResult()) {
                    // Columns are read by position: 0 is the threshold id and 1 the condition id,
                    // following the select order of SELECT_DEPENDENT_CONDITIONS.
                    int dependentSalesPromotionConditionThresholdDefinitionId = reader.getInt32(0);
                    int depenedentSalesPromotionConditionDefinitionId = reader.getInt32(1);

                    SalesPromotionConditionDefinition dependentSalesPromotionConditionDefinition = null;

                    //Find dependent SalesPromotionConditionDefinition
                    for (SalesPromotionConditionDefinition tmpSalesPromotionConditionDefinition : salesPromotionConditionDefinitions) {
                        if (tmpSalesPromotionConditionDefinition.getConditionDefinitionId() == depenedentSalesPromotionConditionDefinitionId) {
                            dependentSalesPromotionConditionDefinition = tmpSalesPromotionConditionDefinition;
                            break;
                        }
                    }

                    if (dependentSalesPromotionConditionDefinition != null) {
                        // Example: the row (threshold 12, condition 5) finds condition 5 in the
                        // list and then searches its thresholds for id 12. If it is found, that
                        // threshold and condition 5 are added as a dependency of the compound
                        // condition; if not, nothing is added.
                        for (SalesPromotionConditionThresholdDefinition dependentSalesPromotionConditionThresholdDefinition : dependentSalesPromotionConditionDefinition.getConditionThresholdDefinitionList()) {
                            //Find dependent SalesPromotionConditionThresholdDefinition
                            if (dependentSalesPromotionConditionThresholdDefinition.getSalesPromotionConditionThresholdDefinitionId() == dependentSalesPromotionConditionThresholdDefinitionId) {
                                salesPromotionConditionDefinition.addDependentCondition(
                                        dependentSalesPromotionConditionThresholdDefinition,
                                        dependentSalesPromotionConditionDefinition);

                                break;
                            }
                        }
                    }
                }

                reader.close();
            }
        }
    }

    //endregion

    //region Private methods

    private int[] createIndexTable(IDataReader reader)
    {
        // The array order fixes the idx positions: 0 id, 1 type, 2 EntityId, 3 EntityElementId, 4
        // UnitId, 5 Name, 6 UnitName, 7 MultiplicityCalculationModeId.
        int[] result = new int[] {
                reader.getOrdinal("SalesPromotionConditionDefinitionId"),
                reader.getOrdinal("SalesPromotionConditionTypeId"),
                reader.getOrdinal("EntityId"),
                reader.getOrdinal("EntityElementId"),
                reader.getOrdinal("UnitId"),
                reader.getOrdinal("Name"),
                reader.getOrdinal("UnitName"),
                reader.getOrdinal("MultiplicityCalculationModeId")
        };

        return result;
    }

    private void fillEntityWithData(int salesPromotionDefinitionId, SalesPromotionConditionDefinition entity, IDataReader reader, int[] idx, BasicDocument document) throws Exception
    {
        int id = reader.getInt32(idx[0]);
        int typeId = reader.getInt32(idx[1]);
        int entityId = reader.getInt32(idx[2]);
        // EntityElementId, UnitId, UnitName and the mode id use nullable getters; UnitName is null
        // whenever the left outer join finds no unit row.
        Integer entityElementId = reader.getNInt32(idx[3]);
        Integer unitId = reader.getNInt32(idx[4]);
        String name = reader.getString(idx[5]);
        String unitName = reader.getNString(idx[6]);
        Integer multiplicityCalculationModeId = reader.getNInt32(idx[7]);

        entity.setConditionDefinitionId(id);
        entity.setConditionType(SalesPromotionConditionType.getType(typeId));
        entity.setUnitId(unitId);
        // An EntityId of -2 marks the condition as applying to all products. Unless it equals the
        // SalesPromotionObjectDefiniton value, -2 then takes the first branch below, which neither
        // loads products nor sets the compound flag.
        entity.setActionForAllProducts(entityId == -2);

        // Products are loaded only for EntityId -1 or the SalesPromotionObjectDefiniton entity
        // type. An EntityId of -3 only sets the compound flag, and setupDependentConditions later
        // uses that flag to link dependencies. Any other value adds no products.
        if(!(entityId == -1 || entityId == EntityType.SalesPromotionObjectDefiniton.getValue()))
        {
            if(entityId == -3)
            {
                entity.setCompoundCondition(true);
            }
        }
        else
        {
            // The product map comes from the inherited getProductsFromObjects, keyed on this row's
            // entity and element together with the document and the promotion definition id.
            Map<Integer, Pair<Integer, Integer>> productIds = getProductsFromObjects(document, entityId, entityElementId, salesPromotionDefinitionId);

            entity.addAllProduct(productIds);
        }

        entity.setName(name);
        entity.setUnitName(unitName);
        entity.setSalesPromotionDefinitionId(salesPromotionDefinitionId);

        // The mode id can be null here and is passed to getMode as it is.
        MultiplicityCalculationMode multiplicityCalculationMode = MultiplicityCalculationMode.getMode(multiplicityCalculationModeId);
        entity.setMultiplicityCalculationMode(multiplicityCalculationMode);
    }

    //endregion
}
