/*
 * Loads target templates from the local database and builds TargetTemplate entities from the rows.
 * Three template queries feed createEntity: the plain select that find passes through
 * bindParameters, one joined through the allowed-communication table for
 * findTemplatesForCommunication, and one for a single id in findWithAllData. All three yield the
 * same nineteen column names, so createIndexTable resolves them by name and createEntity reads
 * them by slot, and each loaded entity is marked Unchanged. getTemplateCalculationRangeAndOwner
 * uses a fourth, smaller query and returns its values in the nested CalculationRange holder rather
 * than an entity.
 */
package mobile.touch.repository.target;

import android.support.annotation.NonNull;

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

import mobile.touch.domain.entity.target.TargetTemplate;

import neon.core.repository.GenericBaseDbEntityRepository;

public class TargetTemplateRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Has no joins, so it selects null literals under the names of the joined columns (group set
     * and type names, structure level, calculation range, owner definition). This keeps all
     * nineteen names present for createIndexTable, and templates loaded through find have those
     * fields null.
     */
    private static final String SelectQuery =
            "select IsCommunicationLevel, IsPartyRoleLevel, Name, TargetGroupSetId, TargetTemplateId, TargetTypeId, null as TargetGroupSetName," +
            "null as TargetTypeName, IsOngoingRecalculationAvailable, null as TargetTemplateStructureLevelId, " +
            "null as CalculationRangeId, null as PartyRoleOwnerDefinitionId, TargetRankingDefinitionId, " +
            "TargetKindId, ThresholdSetId, TargetCalculationMethodId, IncludeDaysBack, AvailabilityRuleSetId, " +
            "DailyTargetModelId from dbo_TargetTemplate";

    /**
     * The inner joins drop templates that lack an allowed-communication row for the given
     * definition or a matching group set or type row. The left joins leave the structure level and
     * owner definition null when no matching row exists, while ifnull replaces a missing
     * calculation range attribute with a fixed fallback id. Each join match yields its own row, so
     * several matches in a left-joined table give repeated template rows.
     */
    private static final String SelectForCommunicationQuery =
            "select \n" +
            "  tt.IsCommunicationLevel as IsCommunicationLevel, \n" +
            "  tt.IsPartyRoleLevel as IsPartyRoleLevel, \n" +
            "  tt.Name as Name, \n" +
            "  tt.TargetGroupSetId as TargetGroupSetId, \n" +
            "  tt.TargetTemplateId as TargetTemplateId, \n" +
            "  tt.TargetTypeId as TargetTypeId, \n" +
            "  tgs.Name as TargetGroupSetName, \n" +
            "  tty.Name as TargetTypeName, \n" +
            "  tt.IsOngoingRecalculationAvailable as IsOngoingRecalculationAvailable, \n" +
            "  tdisd.TargetTemplateStructureLevelId as TargetTemplateStructureLevelId, \n" +
            "  ifnull(av.AttributeEntryId, -2965) as CalculationRangeId, \n" +
            "  av2.AttributeEntryId as PartyRoleOwnerDefinitionId, \n" +
            "  tt.TargetRankingDefinitionId as TargetRankingDefinitionId, \n" +
            "  tt.TargetKindId, \n" +
            "  tt.ThresholdSetId, \n" +
            "  tt.TargetCalculationMethodId, \n" +
            "  tt.IncludeDaysBack, \n" +
            "  tt.AvailabilityRuleSetId, \n" +
            "  tt.DailyTargetModelId \n" +
            "from \n" +
            "  dbo_TargetTemplate tt \n" +
            "  join dbo_TargetTemplateAllowedCommDefinition ttacd on ttacd.TargetTemplateId = tt.TargetTemplateId \n" +
            "  join dbo_TargetGroupSet tgs on tt.TargetGroupSetId = tgs.TargetGroupSetId \n" +
            "  join dbo_TargetType tty on tty.TargetTypeId = tt.TargetTypeId \n" +
            "  left outer join dbo_TargetDistributionDefinition tdisd on tdisd.TargetTemplateId = tt.TargetTemplateId and tdisd.OrgStructureLevelId = -3 \n" +
            "  left outer join dbo_AttributeValue av on av.AttributeId = -196 and av.EntityId = 160 and av.EntityElementId = tt.TargetTemplateId \n" +
            "  left outer join dbo_AttributeValue av2 on av2.AttributeId = -451 and av2.EntityId = 160 and av2.EntityElementId = tt.TargetTemplateId \n" +
            "where \n" +
            "  ttacd.CommunicationDefinitionId = @CommunicationDefinitionId " + "\n";

    /**
     * Uses the same column list and joins as the communication query, minus the
     * allowed-communication join, and is filtered to one template id. The lone comma line only
     * continues the select list.
     */
    private static final String SelectWithAllDataQuery =
            "select \n" +
            "  tt.IsCommunicationLevel as IsCommunicationLevel, \n" +
            "  tt.IsPartyRoleLevel as IsPartyRoleLevel, \n" +
            "  tt.Name as Name, \n" +
            "  tt.TargetGroupSetId as TargetGroupSetId, \n" +
            "  tt.TargetTemplateId as TargetTemplateId, \n" +
            "  tt.TargetTypeId as TargetTypeId, \n" +
            "  tgs.Name as TargetGroupSetName, \n" +
            "  tty.Name as TargetTypeName, \n" +
            "  tt.IsOngoingRecalculationAvailable as IsOngoingRecalculationAvailable, \n" +
            "  tdisd.TargetTemplateStructureLevelId as TargetTemplateStructureLevelId, \n" +
            "  ifnull(av.AttributeEntryId, -2965) as CalculationRangeId, \n" +
            "  av2.AttributeEntryId as PartyRoleOwnerDefinitionId, \n" +
            "  tt.TargetRankingDefinitionId as TargetRankingDefinitionId, \n" +
            "  tt.TargetKindId, \n" +
            "  tt.ThresholdSetId, \n" +
            "  tt.TargetCalculationMethodId, \n" +
            "  tt.IncludeDaysBack \n" +
            "," +
            "  tt.AvailabilityRuleSetId, \n" +
            "  tt.DailyTargetModelId \n" +
            "from \n" +
            "  dbo_TargetTemplate tt \n" +
            "  join dbo_TargetGroupSet tgs on tt.TargetGroupSetId = tgs.TargetGroupSetId \n" +
            "  join dbo_TargetType tty on tty.TargetTypeId = tt.TargetTypeId \n" +
            "  left outer join dbo_TargetDistributionDefinition tdisd on tdisd.TargetTemplateId = tt.TargetTemplateId and tdisd.OrgStructureLevelId = -3 \n" +
            "  left outer join dbo_AttributeValue av on av.AttributeId = -196 and av.EntityId = 160 and av.EntityElementId = tt.TargetTemplateId \n" +
            "  left outer join dbo_AttributeValue av2 on av2.AttributeId = -451 and av2.EntityId = 160 and av2.EntityElementId = tt.TargetTemplateId \n" +
            "where \n" +
            "  tt.TargetTemplateId = @TargetTemplateId ";

    /**
     * Reads the same two attribute values as the template queries plus a third. ifnull turns a
     * missing third attribute into 0, which getTemplateCalculationRangeAndOwner then reads as
     * false.
     */
    private static final String SelectCalculationRangeQuery =
            "select \n" +
            "  ifnull(av.AttributeEntryId, -2965) as CalculationRangeId, \n" +
            "  av2.AttributeEntryId as PartyRoleOwnerDefinitionId, \n" +
            "  ifnull(av3.Value, 0) as ExcludeControlResult \n" +
            "from \n" +
            "  dbo_TargetTemplate tt \n" +
            "  left outer join dbo_AttributeValue av on av.AttributeId = -196 and av.EntityId = 160 and av.EntityElementId = tt.TargetTemplateId \n" +
            "  left outer join dbo_AttributeValue av2 on av2.AttributeId = -451 and av2.EntityId = 160 and av2.EntityElementId = tt.TargetTemplateId \n" +
            "  left outer join dbo_AttributeValue av3 on av3.AttributeId = -535 and av3.EntityId = 160 and av3.EntityElementId = tt.TargetTemplateId \n" +
            "where \n" +
            "  tt.TargetTemplateId = @TargetTemplateId";

    public TargetTemplateRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    /**
     * Builds its query text from SelectQuery and the entity identity through bindParameters, which
     * also fills the parameter list. Returns null when no row matches.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        TargetTemplate entity = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // Only the first row is read; any further rows from the query are ignored.
        if (reader.nextResult())
        {
            int[] indexTable = createIndexTable(reader);
            entity = this.createEntity(reader, indexTable);
            // Marked Unchanged because the entity mirrors the stored row and carries no pending
            // edits.
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }

    /**
     * Returns every template allowed for the communication definition, one entity per row in
     * reader order. A definition with no matches gives an empty list.
     */
    public ArrayList<TargetTemplate> findTemplatesForCommunication(Integer communicationDefinitionId)
            throws Exception
    {
        ArrayList<TargetTemplate> result = new ArrayList<TargetTemplate>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        query.setQueryTemplate(SelectForCommunicationQuery);

        parameterList.add(new DbParameterSingleValue("@CommunicationDefinitionId", DbType.Integer, communicationDefinitionId));

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult())
        {
            // Recomputed for each row. The ordinals do not change between rows, so a single lookup
            // before the loop would give the same table.
            int[] indexTable = createIndexTable(reader);

            TargetTemplate entity = this.createEntity(reader, indexTable);
            entity.setState(EntityState.Unchanged);

            result.add(entity);
        }

        reader.close();

        return result;
    }

    /**
     * Loads one template with its joined names and attribute values. Returns null when the id
     * matches no row, and uses only the first row if the left joins produce several.
     */
    public TargetTemplate findWithAllData(@NonNull Integer targetTemplateId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SelectWithAllDataQuery);

        // Binds the value under the @TargetTemplateId name that the query text uses.
        query.addSingleParameter("@TargetTemplateId", DbType.Integer, targetTemplateId);

        IDataReader reader = _connector.executeReader(query);

        TargetTemplate targetTemplate = null;

        if (reader.nextResult())
        {
            int[] indexTable = createIndexTable(reader);
            targetTemplate = createEntity(reader, indexTable);
            targetTemplate.setState(EntityState.Unchanged);
        }

        reader.close();

        return targetTemplate;
    }

    /**
     * Returns null when no template has the id. Otherwise CalculationRangeId is never null because
     * the query substitutes the fallback, while the owner definition id can be null.
     */
    public CalculationRange getTemplateCalculationRangeAndOwner(@NonNull Integer targetTemplateId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SelectCalculationRangeQuery);

        query.addSingleParameter("@TargetTemplateId", DbType.Integer, targetTemplateId);

        IDataReader reader = _connector.executeReader(query);

        CalculationRange result = null;

        if(reader.nextResult())
        {
            // Ordinals are looked up by the aliases in SelectCalculationRangeQuery, so renaming an
            // alias there needs the same change here.
            int calculationRangeIdIdx = reader.getOrdinal("CalculationRangeId");
            int partyRoleOwnerDefinitionIdIdx = reader.getOrdinal("PartyRoleOwnerDefinitionId");
            int excludeControlResultIdx = reader.getOrdinal("ExcludeControlResult");

            // Both ids use the nullable reader; the owner column is null when its attribute row is
            // missing.
            Integer calculationRangeId = reader.getNInt32(calculationRangeIdIdx);
            Integer partyRoleOwnerDefinitionId = reader.getNInt32(partyRoleOwnerDefinitionIdIdx);
            // ifnull keeps this column non-null in the result, so a template without the third
            // attribute reports false.
            Boolean excludeControlResult = reader.getBoolean(excludeControlResultIdx);

            result = new CalculationRange(calculationRangeId, partyRoleOwnerDefinitionId, excludeControlResult);
        }

        reader.close();

        return result;
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        return null;
    }

    /**
     * Reads each column through the ordinal in the matching slot of indexTable, so the slot order
     * here must match createIndexTable exactly. For example, slot 10 is CalculationRangeId and
     * slot 11 is PartyRoleOwnerDefinitionId, and swapping those two names there would silently
     * swap the values. The columns the queries can leave null, such as the joined names, the
     * structure level and the attribute ids, are read with the getN variants.
     */
    private TargetTemplate createEntity(IDataReader reader, int[] indexTable)
    {
        Integer isCommunicationLevel = reader.getInt32(indexTable[0]);
        Integer isPartyRoleLevel = reader.getInt32(indexTable[1]);
        String name = reader.getString(indexTable[2]);
        Integer targetGroupSetId = reader.getInt32(indexTable[3]);
        Integer targetTemplateId = reader.getInt32(indexTable[4]);
        Integer targetTypeId = reader.getInt32(indexTable[5]);
        String targetGroupSetName = reader.getNString(indexTable[6]);
        String targetTypeName = reader.getNString(indexTable[7]);
        boolean isOngoingRecalculationAvailable = reader.getBoolean(indexTable[8]);
        Integer targetTemplateStructureLevelId = reader.getNInt32(indexTable[9]);
        Integer calculationRangeId = reader.getNInt32(indexTable[10]);
        Integer partyRoleOwnerDefinitionId = reader.getNInt32(indexTable[11]);
        Integer targetRankingDefinitionId = reader.getNInt32(indexTable[12]);
        Integer targetKindId = reader.getNInt32(indexTable[13]);
        Integer thresholdSetId = reader.getNInt32(indexTable[14]);
        Integer targetCalculationMethodId = reader.getInt32(indexTable[15]);
        Integer includeDaysBack = reader.getInt32(indexTable[16]);
        Integer availabilityRuleSetId = reader.getInt32(indexTable[17]);
        Integer dailyTargetModelId = reader.getInt32(indexTable[18]);

        TargetTemplate result = new TargetTemplate();
        result.setIsCommunicationLevel(isCommunicationLevel);
        result.setIsPartyRoleLevel(isPartyRoleLevel);
        result.setName(name);
        result.setTargetGroupSetId(targetGroupSetId);
        result.setTargetTemplateId(targetTemplateId);
        result.setTargetTypeId(targetTypeId);
        result.setTargetGroupSetName(targetGroupSetName);
        result.setTargetTypeName(targetTypeName);
        result.setIsOngoingRecalculationAvailable(isOngoingRecalculationAvailable);
        result.setTargetTemplateStructureLevelId(targetTemplateStructureLevelId);
        result.setCalculationRangeId(calculationRangeId);
        result.setPartyRoleOwnerDefinitionId(partyRoleOwnerDefinitionId);
        result.setTargetRankingDefinitionId(targetRankingDefinitionId);
        result.setTargetKindId(targetKindId);
        result.setThresholdSetId(thresholdSetId);
        result.setTargetCalculationMethodId(targetCalculationMethodId);
        result.setIncludeDaysBack(includeDaysBack);
        result.setAvailabilityRuleSetId(availabilityRuleSetId);
        result.setDailyTargetModelId(dailyTargetModelId);

        return result;
    }

    /**
     * Maps the nineteen column names to reader ordinals in a fixed order. Resolving by name lets
     * each query list its columns in any order, but every query whose rows reach createEntity must
     * supply all nineteen names.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result =
                {
                        reader.getOrdinal("IsCommunicationLevel"),
                        reader.getOrdinal("IsPartyRoleLevel"),
                        reader.getOrdinal("Name"),
                        reader.getOrdinal("TargetGroupSetId"),
                        reader.getOrdinal("TargetTemplateId"),
                        reader.getOrdinal("TargetTypeId"),
                        reader.getOrdinal("TargetGroupSetName"),
                        reader.getOrdinal("TargetTypeName"),
                        reader.getOrdinal("IsOngoingRecalculationAvailable"),
                        reader.getOrdinal("TargetTemplateStructureLevelId"),
                        reader.getOrdinal("CalculationRangeId"),
                        reader.getOrdinal("PartyRoleOwnerDefinitionId"),
                        reader.getOrdinal("TargetRankingDefinitionId"),
                        reader.getOrdinal("TargetKindId"),
                        reader.getOrdinal("ThresholdSetId"),
                        reader.getOrdinal("TargetCalculationMethodId"),
                        reader.getOrdinal("IncludeDaysBack"),
                        reader.getOrdinal("AvailabilityRuleSetId"),
                        reader.getOrdinal("DailyTargetModelId")
                };

        return result;
    }

    /**
     * Holds the three values read by getTemplateCalculationRangeAndOwner in public, assignable
     * fields whose names match the query aliases.
     */
    public static class CalculationRange
    {
        public CalculationRange(Integer calculationRangeId,
                                Integer partyRoleOwnerDefinitionId,
                                Boolean excludeControlResult)
        {
            CalculationRangeId = calculationRangeId;
            ExcludeControlResult = excludeControlResult;
            PartyRoleOwnerDefinitionId = partyRoleOwnerDefinitionId;
        }

        public Integer CalculationRangeId;
        public Integer PartyRoleOwnerDefinitionId;
        public Boolean ExcludeControlResult;
    }
}
