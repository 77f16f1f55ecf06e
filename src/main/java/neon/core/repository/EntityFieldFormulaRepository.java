/*
 * Loads every field-formula configuration row from frm_EntityFieldFormula in one query and turns
 * each row into an EntityFieldFormula. loadConfiguration runs the query on the connector of the
 * shared DbManager, resolves column positions once with createIndexTable, then passes each row and
 * that position table to createResult, which parses the formula texts into Rule objects.
 * createIndexTable and createResult are coupled by position: the order in which the first builds
 * its array is the order in which the second reads idx, so a column added to one must go in at the
 * same slot in the other.
 */
package neon.core.repository;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import neon.core.component.AttributeType;
import neon.core.entity.EntityFieldFormula;
import neon.core.rules.Rule;

public class EntityFieldFormulaRepository {

    //region Constants

    private static final String LoadConfigurationQuery =
            "select  \n" +
                    "	EntityFieldFormulaId,  \n" +
                    "	EntityId,  \n" +
                    "	EntityElementId,  \n" +
                    "	FeatureEntityId,  \n" +
                    "	FeatureEntityElementId,  \n" +
                    "	EnabledFormulaRuleSetId,  \n" +
                    "	Name,  \n" +
                    "	ValueTransformedFormula,  \n" +
                    "	DefaultValueTransformedFormula,  \n" +
                    "	MaxValueTransformedFormula,  \n" +
                    "	MinValueTransformedFormula,  \n" +
                    "	RequiredTransformedFormula,  \n" +
                    "	EnabledTransformedFormula,  \n" +
                    "	VisibleTransformedFormula,  \n" +
                    "	CheckValidation,  \n" +
                    "	case \n" +
                    "	when (EntityId = -103)  \n" +
                    "		then TargetEntityFieldMapping  \n" +
                    "	when (EntityId = 264)  \n" +
                    "		then 'KPIValue' \n" +
                    "	else 'Value'  \n" +
                    "	end as TargetEntityFieldMapping,  \n" +
                    "	TargetEntityId  \n" +
                    "from  \n" +
                    "	frm_EntityFieldFormula eff\n" +
                    "where\n" +
                    "	EntityId <> 264" +
                    "\nunion\n" +
                    "select  \n" +
                    "	EntityFieldFormulaId,  \n" +
                    "	EntityId,  \n" +
                    "	EntityElementId,  \n" +
                    "	null as FeatureEntityId,  \n" +
                    "	null as FeatureEntityElementId,  \n" +
                    "	EnabledFormulaRuleSetId,  \n" +
                    "	Name,  \n" +
                    "	ValueTransformedFormula,  \n" +
                    "	DefaultValueTransformedFormula,  \n" +
                    "	MaxValueTransformedFormula,  \n" +
                    "	MinValueTransformedFormula,  \n" +
                    "	RequiredTransformedFormula,  \n" +
                    "	EnabledTransformedFormula,  \n" +
                    "	VisibleTransformedFormula,  \n" +
                    "	CheckValidation,  \n" +
                    "	case \n" +
                    "	when (FeatureEntityElementId = 6271)  \n" +
                    "		then 'KPIValueRemarks'  \n" +
                    "	else 'KPIValue' \n" +
                    "	end as TargetEntityFieldMapping,  \n" +
                    "	TargetEntityId  \n" +
                    "from  \n" +
                    "	frm_EntityFieldFormula eff\n" +
                    "where\n" +
                    "    EntityId = 264";

    //endregion Constants

    //region Methods

    public List<EntityFieldFormula> loadConfiguration() throws Exception {
        // Stays empty, and is returned empty, when the query yields no rows.
        List<EntityFieldFormula> result = new ArrayList<EntityFieldFormula>();
        EntityFieldFormula item = null;

        // The query is a union of two selects over frm_EntityFieldFormula that split on EntityId
        // 264. Rows with any other EntityId keep their feature ids, and their
        // TargetEntityFieldMapping is the stored column when EntityId is -103 and the literal
        // 'Value' otherwise. Rows with EntityId 264 get null feature ids and map to
        // 'KPIValueRemarks' when FeatureEntityElementId is 6271, else to 'KPIValue'. Because it is
        // union rather than union all, identical result rows come back only once.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(LoadConfigurationQuery);

        // This class takes no repository identity; it gets its connector from the DataBaseManager
        // singleton on every call.
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();

        IDataReader reader = connector.executeReader(query);
        // The finally block closes the reader even when a row fails to parse, for example when
        // Rule.create throws on a formula text.
        try {
            // Ordinals are resolved once before the loop and reused for every row.
            int[] idx = createIndexTable(reader);
            while (reader.nextResult()) {
                item = createResult(reader, idx);
                if (item != null)
                    result.add(item);
            }
        } finally {
            reader.close();
        }

        return result;
    }

    /**
     * Slot k holds the ordinal of the k-th listed column, so createResult reading idx[15] gets
     * TargetEntityFieldMapping and idx[16] gets TargetEntityId.
     */
    private int[] createIndexTable(IDataReader reader) {
        int[] result = new int[]{reader.getOrdinal("EntityFieldFormulaId"), reader.getOrdinal("EntityId"),
                reader.getOrdinal("EntityElementId"), reader.getOrdinal("FeatureEntityId"),
                reader.getOrdinal("FeatureEntityElementId"), reader.getOrdinal("EnabledFormulaRuleSetId"),
                reader.getOrdinal("Name"), reader.getOrdinal("ValueTransformedFormula"),
                reader.getOrdinal("DefaultValueTransformedFormula"), reader.getOrdinal("MaxValueTransformedFormula"),
                reader.getOrdinal("MinValueTransformedFormula"), reader.getOrdinal("RequiredTransformedFormula"),
                reader.getOrdinal("EnabledTransformedFormula"), reader.getOrdinal("VisibleTransformedFormula"),
                reader.getOrdinal("CheckValidation"), reader.getOrdinal("TargetEntityFieldMapping"),
                reader.getOrdinal("TargetEntityId")};
        return result;
    }

    /**
     * Reads one row through the position table and builds the entity from it; seven formula texts
     * become Rule objects, typed Value for the value, default, max and min formulas and YesNo for
     * required, enabled and visible.
     */
    private EntityFieldFormula createResult(IDataReader reader, int[] idx) throws Exception {
        Integer entityFieldFormulaId = reader.getInt32(idx[0]);
        Integer entityId = reader.getInt32(idx[1]);
        Integer entityElementId = reader.getInt32(idx[2]);
        // The second select returns null for both feature columns, so they are read with getNInt32
        // into nullable Integers.
        Integer featureEntityId = reader.getNInt32(idx[3]);
        Integer featureEntityElementId = reader.getNInt32(idx[4]);
        Integer enabledFormulaRuleSetId = reader.getInt32(idx[5]);
        String name = reader.getNString(idx[6]);
        String valueTransformedFormulaText = reader.getNString(idx[7]);
        // Each formula text goes to Rule.create together with the attribute type the result is
        // expected to have.
        Rule valueTransformedFormula = Rule.create(valueTransformedFormulaText, AttributeType.Value);
        String defaultValueTransformedFormulaText = reader.getNString(idx[8]);
        Rule defaultValueTransformedFormula = Rule.create(defaultValueTransformedFormulaText, AttributeType.Value);

        String maxValueTransformedFormulaText = reader.getNString(idx[9]);
        Rule maxValueTransformedFormula = Rule.create(maxValueTransformedFormulaText, AttributeType.Value);

        String minValueTransformedFormulaText = reader.getNString(idx[10]);
        Rule minValueTransformedFormula = Rule.create(minValueTransformedFormulaText, AttributeType.Value);
        String requiredTransformedFormulaText = reader.getNString(idx[11]);
        // Required, enabled and visible formulas are typed YesNo, unlike the four Value formulas
        // above.
        Rule requiredTransformedFormula = Rule.create(requiredTransformedFormulaText, AttributeType.YesNo);

        String enabledTransformedFormulaText = reader.getNString(idx[12]);
        Rule enabledTransformedFormula = Rule.create(enabledTransformedFormulaText, AttributeType.YesNo);

        String visibleTransformedFormulaText = reader.getNString(idx[13]);
        Rule visibleTransformedFormula = Rule.create(visibleTransformedFormulaText, AttributeType.YesNo);

        boolean checkValidation = reader.getBoolean(idx[14]);
        // This is the column computed by the query's case expression, not the raw stored mapping,
        // for every row except those with EntityId -103.
        String targetEntityFieldMapping = reader.getNString(idx[15]);
        Integer targetEntityId = reader.getNInt32(idx[16]);

        // Constructor arguments follow the query's column order.
        EntityFieldFormula result = new EntityFieldFormula(entityFieldFormulaId, entityId, entityElementId,
                featureEntityId, featureEntityElementId, enabledFormulaRuleSetId, name, valueTransformedFormula,
                defaultValueTransformedFormula, maxValueTransformedFormula, minValueTransformedFormula,
                requiredTransformedFormula, enabledTransformedFormula, visibleTransformedFormula,
                checkValidation, targetEntityFieldMapping, targetEntityId);
        return result;
    }

    //endregion Methods
}
