package mobile.touch.repository.attribute;
import android.util.Pair;

import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbExecuteMultiQuery;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeIntegerValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueLog;
import mobile.touch.domain.entity.attribute.AttributeValueType;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Loads attribute values for an entity element and inserts them into dbo_AttributeValue, writing
 * history rows when the attribute assignment asks for it.
 */
public class AttributeValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    // Cached mapping of AttributeValueType ordinals to switch case indexes.
    private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$attribute$AttributeValueType;

    /**
     * Each placeholder appears twice in the select query, once per union half. replaceAll fills
     * both, and replacing only the first would leave raw placeholder text in the second half.
     */
    private static final Pattern ATTRIBUTE_TYPES_COMPILE_PATTERN = Pattern.compile("#AttributeTypes#");
    private static final Pattern ATTRIBUTES_IDS_COMPILE_PATTERN = Pattern.compile("#AttributesIds#");

    private AttributeValueLogRepository _attributeValueLogRepository;

    /// <summary>
    /// Selection list query.
    /// </summary>
    private String getSelectListQuery(boolean loadAll, boolean onlyPhotosAndBinary, List<Integer> attributesIds)
    {
        // The two selects joined by union all cover each assignment exactly once, because their
        // where clauses test the same four assignment columns with IS NULL in one half and IS NOT
        // NULL in the other. The first half takes the default value and limits from the attribute,
        // the second from the assignment. Union all matches columns by position, so any column
        // added or moved must be changed the same way in both halves.
        String result =
                /*Assignments without own default value, limits or default entry.*/
                "select \n" +
                                "atrvbiz.AttributeValueId as AttributeValueId, \n" +
                                "ifnull(atrvbiz.EntityId,@AttributeValueEntityId) as EntityId, \n" +
                                "ifnull(atrvbiz.EntityElementId,@AttributeValueEntityElementId) as EntityElementId, \n" +
                                "atrb.AttributeId as AttributeId, \n" +
                                "case when @IsNewEntity = 1 then \n" +
                                    "ifnull(atrvbiz.Value, case when atrab.DefaultValueAlgorithmId is null then atrb.DefaultValue else null end) \n" +
                                "else \n" +
                                    "atrvbiz.Value end as Value, \n" +
                                "case when @IsNewEntity = 1 then \n" +
                                    "ifnull(atrvbiz.AttributeEntryId, ifnull(terr.TerritoryId, atrb.DefaultValueEntryId )) \n" +
                                "else \n" +
                                    "atrvbiz.AttributeEntryId end as AttributeEntryId, \n" +
                                "atrb.AttributeValueTypeId as AttributeValueTypeId, \n" +
                                "ifnull(ose.Name, ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, ifnull(prd.Name, ifnull(pricel.Name, ifnull(spd.name, ifnull(tpt.name, ifnull(tp.Year || ' - ' || tp.name, atreb.Name)))))))))) as DisplayValue, \n" +
                                "atrab.EnabledRuleId as EnabledRuleId, \n" +
                                "atrab.RequiredRuleId as RequiredRuleId, \n" +
                                "atrb.MimiumValue as MinimumValue, \n" +
                                "atrb.MaximumValue as MaximumValue, \n" +
                                "atrb.Name as Name, \n" +
                                "atrab.Sequence as Sequence, \n" +
                                "case when @IsNewEntity = 1 then atrab.DefaultValueAlgorithmId else null end as DefaultValueAlgorithmId, \n" +
                                "atrab.ValidationAlgorithmId as ValidationAlgorithmId,\n" +
                                "atrab.VisibileRuleSetId, \n" +
                                "atrab.ValidationRuleSetId, \n" +
                                "atrab.LogHistory, \n" +
                                "atrab.AttributeAssignmentId, \n" +
                                "atrab.ThresholdSetId, \n" +
                                "atrvbiz.ThresholdId, \n" +
                                "atreb.ColorRGB, \n" +
                                "ifnull(atrab.SortModeId, atrb.SortModeId) as SortModeId, \n" +
                                "atrb.Format as Format \n" +
                                "from \n" +
                                /*Attribute assignments.*/
                                "dbo_AttributeAssignment atrab \n" +
                                /*Attributes.*/
                                "inner join dbo_Attribute atrb on atrab.AttributeId = atrb.AttributeId \n" +
                                "left outer join dbo_AttributeValue atrvbiz on atrvbiz.AttributeId = atrab.AttributeId and atrvbiz.EntityId = @AttributeValueEntityId and atrvbiz.EntityElementId = @AttributeValueEntityElementId \n" +
                                "left outer join dbo_AttributeEntry atreb on \n" +
                                "@IsNewEntity = 1 and (atreb.AttributeEntryId = ifnull( atrvbiz.AttributeEntryId, ifnull(atrab.DefaultValueEntryId, atrb.DefaultValueEntryId ))) \n" +
                                "or \n" +
                                "(atreb.AttributeEntryId = atrvbiz.AttributeEntryId) \n" +
                                "left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId and terr.TerritoryId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) and pr.PartyRoleId = ifnull(atrvbiz.AttributeEntryId, atrab.DefaultValueEntryId) and not (atrvbiz.Value is not null AND atrvbiz.Value = '0' and atrb.AttributeValueTypeId = 6)\n" +
                                "left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId and s.StatusId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_OrgStructureEntry ose on (atrb.ValuesFromEntityId = 4 or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId > 0)) and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId and ose.OrgStructureEntryId = ifnull(atrvbiz.AttributeEntryId, atrb.DefaultValueEntryId) \n" +
                                "left outer join dbo_Product prd on atrb.ValuesFromEntityId = 82 and prd.ProductId = atrvbiz.AttributeEntryId and prd.ProductTypeId = atrb.ValuesFromEntityElementId \n" +
                                "left outer join dbo_PriceList pricel on atrb.ValuesFromEntityId = 91 and pricel.PriceListId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_SalesPromotionDefinition spd on atrb.ValuesFromEntityId = 192 and atrb.ValuesFromEntityElementId = spd.SalesPromotionTypeId and spd.SalesPromotionDefinitionId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_TimePeriodType tpt on atrb.ValuesFromEntityId = 159 and tpt.TimePeriodTypeId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_TimePeriod tp on atrb.ValuesFromEntityId = 161 and atrb.ValuesFromEntityElementId = tp.TimePeriodTypeId and tp.TimePeriodId = atrvbiz.AttributeEntryId \n" +
                                "where \n" +
                                "atrab.EntityId = @AttributeEntityId \n" +
                                "and IFNULL(atrab.EntityElementId, 0) = IFNULL(@AttributeEntityElementId, 0) \n" +
                                "and atrab.DefaultValue IS NULL AND atrab.MinimumValue IS NULL AND atrab.MaximumValue IS NULL AND atrab.DefaultValueEntryId IS NULL \n" +
                                "#AttributeTypes# \n" +
                                "#AttributesIds# \n" +
                                "union all \n" +
                        /*Assignments with own default value, limits or default entry.*/
                                "select \n" +
                                /*Attribute values.*/
                                "atrvbiz.AttributeValueId as AttributeValueId, \n" +
                                "ifnull(atrvbiz.EntityId,@AttributeValueEntityId) as EntityId, \n" +
                                "ifnull(atrvbiz.EntityElementId,@AttributeValueEntityElementId) as EntityElementId, \n" +
                                "atrb.AttributeId as AttributeId, \n" +
                                /*Values.*/
                                "case when @IsNewEntity = 1 then \n" +
                                    "ifnull(atrvbiz.Value, case when atrab.DefaultValueAlgorithmId is null then atrab.DefaultValue else null end) \n" +
                                "else \n" +
                                    "atrvbiz.Value end as Value, \n" +
                                "case when @IsNewEntity = 1 then \n" +
                                    "ifnull(atrvbiz.AttributeEntryId, ifnull(terr.TerritoryId, atrab.DefaultValueEntryId)) \n" +
                                "else \n" +
                                    "atrvbiz.AttributeEntryId end as AttributeEntryId, \n" +
                                "atrb.AttributeValueTypeId as AttributeValueTypeId, \n" +
                                "ifnull(ose.Name, ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, ifnull(prd.Name, ifnull(pricel.Name, ifnull(spd.name, ifnull(tpt.name, ifnull(tp.Year || ' - ' || tp.name, atreb.Name)))))))))) as DisplayValue, \n" +
                                "atrab.EnabledRuleId as EnabledRuleId, \n" +
                                "atrab.RequiredRuleId as RequiredRuleId, \n" +
                                "atrab.MinimumValue as MinimumValue, \n" +
                                "atrab.MaximumValue as MaximumValue, \n" +
                                "atrb.Name as Name, \n" +
                                "atrab.Sequence as Sequence, \n" +
                                "atrab.DefaultValueAlgorithmId as DefaultValueAlgorithmId, \n" +
                                "atrab.ValidationAlgorithmId as ValidationAlgorithmId,\n" +
                                "atrab.VisibileRuleSetId, \n" +
                                "atrab.ValidationRuleSetId, \n" +
                                "atrab.LogHistory, \n" +
                                "atrab.AttributeAssignmentId, \n" +
                                "atrab.ThresholdSetId, \n" +
                                "atrvbiz.ThresholdId, \n" +
                                "atreb.ColorRGB, \n" +
                                "ifnull(atrab.SortModeId, atrb.SortModeId) as SortModeId, \n" +
                                "atrb.Format as Format \n" +
                                "from \n" +
                                /*Attribute assignments.*/
                                "dbo_AttributeAssignment atrab \n" +
                                /*Attributes.*/
                                "inner join dbo_Attribute atrb on atrab.AttributeId = atrb.AttributeId \n" +
                                "left outer join dbo_AttributeValue atrvbiz on atrvbiz.AttributeId = atrab.AttributeId and atrvbiz.EntityId = @AttributeValueEntityId and atrvbiz.EntityElementId = @AttributeValueEntityElementId \n" +
                                "left outer join dbo_AttributeEntry atreb on \n" +
                                "@IsNewEntity = 1  and (atreb.AttributeEntryId = ifnull( atrvbiz.AttributeEntryId, ifnull(atrab.DefaultValueEntryId, atrb.DefaultValueEntryId ))) \n" +
                                "or \n" +
                                "(atreb.AttributeEntryId = atrvbiz.AttributeEntryId) \n" +
                                "left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId and terr.TerritoryId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) and pr.PartyRoleId = ifnull(atrvbiz.AttributeEntryId, atrab.DefaultValueEntryId) and not (atrvbiz.Value is not null AND atrvbiz.Value = '0' and atrb.AttributeValueTypeId = 6)\n" +
                                "left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId and s.StatusId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_OrgStructureEntry ose on (atrb.ValuesFromEntityId = 4 or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId > 0)) and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId and ose.OrgStructureEntryId = ifnull(atrvbiz.AttributeEntryId, atrb.DefaultValueEntryId) \n" +
                                "left outer join dbo_Product prd on atrb.ValuesFromEntityId = 82 and prd.ProductId = atrvbiz.AttributeEntryId and prd.ProductTypeId = atrb.ValuesFromEntityElementId \n" +
                                "left outer join dbo_PriceList pricel on atrb.ValuesFromEntityId = 91 and pricel.PriceListId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_SalesPromotionDefinition spd on atrb.ValuesFromEntityId = 192 and atrb.ValuesFromEntityElementId = spd.SalesPromotionTypeId and spd.SalesPromotionDefinitionId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_TimePeriodType tpt on atrb.ValuesFromEntityId = 159 and tpt.TimePeriodTypeId = atrvbiz.AttributeEntryId \n" +
                                "left outer join dbo_TimePeriod tp on atrb.ValuesFromEntityId = 161 and atrb.ValuesFromEntityElementId = tp.TimePeriodTypeId and tp.TimePeriodId = atrvbiz.AttributeEntryId \n" +
                                "where \n" +
                                "atrab.EntityId = @AttributeEntityId \n" +
                                "and IFNULL(atrab.EntityElementId, 0) = IFNULL(@AttributeEntityElementId, 0) \n" +
                                "and (atrab.DefaultValue IS NOT NULL OR atrab.MinimumValue IS NOT NULL OR atrab.MaximumValue IS NOT NULL OR atrab.DefaultValueEntryId IS NOT NULL) \n" +
                                "#AttributeTypes# \n" +
                                "#AttributesIds# ";

        // When loadAll is false, only the photo and binary types or only the normal types are
        // loaded, depending on onlyPhotosAndBinary.
        if (!loadAll)
        {
            StringBuilder builder = new StringBuilder();

            String s = onlyPhotosAndBinary ? getBinaryAndPhotoTypes() : getNormalTypes();

            builder.append(" and atrb.AttributeValueTypeId in (");
            builder.append(s);
            builder.append(")");
            String attributeTypes = builder.toString();

            // The type filter is written into both union halves so that both return the same set
            // of types.
            result = ATTRIBUTE_TYPES_COMPILE_PATTERN.matcher(result).replaceAll(attributeTypes);
        }
        else
        {
            result = ATTRIBUTE_TYPES_COMPILE_PATTERN.matcher(result).replaceAll("");
        }

        if (attributesIds != null)
        {
            String s = CSVUtil.arrayListToString(attributesIds);
            // A null id list means no filter by attribute. A non-null list limits both halves to
            // the given attribute ids.
            result = ATTRIBUTES_IDS_COMPILE_PATTERN.matcher(result).replaceAll("and atrb.AttributeId IN (" + s + ")");
        }
        else
        {
            result = ATTRIBUTES_IDS_COMPILE_PATTERN.matcher(result).replaceAll("");
        }

        return result;
    }

    /// <summary>
    /// Inserts the entity information into database.
    /// </summary>
    private AttributeValue insertEntity(AttributeValue item) throws Exception
    {
        // On any exception the connector transaction is rolled back and the same exception is
        // rethrown to the caller.
        try
        {
            // An item that fails canBeSaved is returned as it is, with no database access and no
            // history written.
            if (canBeSaved(item))
            {
                _connector.beginTransaction();

                int id = item.getId();

                // An id of 0 marks an item that has no row yet, so a new id is taken from the
                // table pool for dbo_AttributeValue. A non-zero id is inserted unchanged.
                if (id == 0)
                {
                    TablePool pool = (new TablePoolRepository(null)).getNextUniqueId("dbo_AttributeValue");

                    id = pool.getTableUniqueId();
                }

                if (item.getAttributeType() == AttributeValueType.ManyOfMany)
                {
                    DbExecuteMultiQuery queryMulti = new DbExecuteMultiQuery();
                    DbExecuteSingleQuery updateAllQuery = new DbExecuteSingleQuery();

                    // Sets Value to 0 on every row already stored for this attribute, entity and
                    // element. The reset and the insert below run in one transaction, so a failure
                    // in either rolls both back.
                    updateAllQuery.setQueryTemplate("update dbo_AttributeValue set Value = 0 where AttributeId = @AttributeId and EntityId = @EntityId and EntityElementId = @EntityElementId");
                    List<DbParameter> updateAllParameterList = createMultiNaturalKey(item);
                    updateAllQuery.setParameterList(updateAllParameterList);
                    _connector.executeNonQuery(updateAllQuery);

                    List<DbParameter> parameterList = createMultiParams(item);
                    // Runs after the reset above so that the rows inserted here keep their values.
                    // If the order were swapped, the update would also zero the freshly inserted
                    // rows.
                    queryMulti.setQueryTemplate("insert into \t" +
                            "dbo_AttributeValue \t" +
                            "(AttributeValueId, EntityId, EntityElementId, AttributeId, Value, AttributeEntryId, ThresholdId)" + " values \t" +
                            "(@AttributeValueId, @EntityId, @EntityElementId, @AttributeId, @Value, @AttributeEntryId, @ThresholdId)");
                    queryMulti.setParameterList(parameterList);
                    _connector.executeNonQuery(queryMulti);
                }
                else
                {
                    updateThresholdId(item);

                    DbExecuteSingleQuery querySingle = new DbExecuteSingleQuery();
                    List<DbParameter> parameterList = createParams(item, id);
                    querySingle.setQueryTemplate("insert into \t" +
                            "dbo_AttributeValue \t" +
                            "(AttributeValueId, EntityId, EntityElementId, AttributeId, Value, AttributeEntryId, ThresholdId)" + " values \t" +
                            "(@AttributeValueId, @EntityId, @EntityElementId, @AttributeId, @Value, @AttributeEntryId, @ThresholdId)");

                    querySingle.setParameterList(parameterList);
                    _connector.executeNonQuery(querySingle);
                }

                // The id and Unchanged state are set only after the inserts succeed and before the
                // commit.
                item.setId(id);
                item.setState(EntityState.Unchanged);

                // Logging runs inside the insert transaction, so a failure while writing history
                // rolls back the value insert as well. The state was set to Unchanged just above,
                // so the log's deleted check is never true on this path.
                logAttributeValueHistory(item);

                _connector.commitTransaction();
            }

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();

            throw ex;
        }
    }

    private void loadParameter(DbExecuteSingleQuery query, Integer entityId, Integer entityElementId, Integer attributeId, Integer featureAttributeId)
    {
        query.addSingleParameter("@AttributeId", DbType.Integer, attributeId);
        query.addSingleParameter("@EntityId", DbType.Integer, entityId);
        query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);

        // The feature attribute parameter is added only when it is given. A query that references
        // @FeatureAttributeId therefore needs a non-null value.
        if (featureAttributeId != null)
            query.addSingleParameter("@FeatureAttributeId", DbType.Integer, featureAttributeId);
    }

    /**
     * History is written only when the assignment has LogHistory set and the value differs from
     * its start value.
     */
    private void logAttributeValueHistory(AttributeValue attributeValue) throws Exception
    {
        if (attributeValue.getLogHistory() && attributeValue.isValueChanged())
        {
            prepareAttributeValueLogRepository();

            // One transaction id and one operation date are shared by every log row written in
            // this call, so all rows from one change can be grouped.
            UUID uUIDTransactionId = UUID.randomUUID();
            String transactionId = uUIDTransactionId.toString();
            Date operationDate = new Date();
            boolean isDeleted = attributeValue.getState() == EntityState.Deleted;

            if (attributeValue.getAttributeType() == AttributeValueType.ManyOfMany)
            {
                List<Integer> startList = ((AttributeManyOfManyValue)attributeValue).getStartValue();
                // A deleted value is compared against an empty list, so every start entry is
                // logged as removed.
                List<Integer> endList = !isDeleted
                        ? ((AttributeManyOfManyValue)attributeValue).getValue()
                        : new ArrayList<Integer>();

                List<Pair<Integer, Integer>> list = new ArrayList<Pair<Integer, Integer>>();

                // Entries in the start list are logged as kept when the end list still holds them,
                // and as removed, with a null end, when it does not.
                for(Integer startAttributeEntryId : startList){
                    Integer endAttributeEntryId = endList.contains(startAttributeEntryId) ? startAttributeEntryId : null;
                    Pair<Integer, Integer> pair = new Pair<Integer, Integer>(startAttributeEntryId, endAttributeEntryId);
                    list.add(pair);
                }

                // Entries present only in the end list are logged as added, with a null start. For
                // example, start [1, 2] and end [2, 3] give the pairs (1, null), (2, 2) and then
                // (null, 3). Each contains call scans a list, so the diff costs start size times
                // end size.
                for(Integer endAttributeEntryId : endList){
                    boolean contains = startList.contains(endAttributeEntryId);
                    if(!contains){
                        Pair<Integer, Integer> pair = new Pair<Integer, Integer>(null, endAttributeEntryId);
                        list.add(pair);
                    }
                }

                for(Pair<Integer, Integer> pair : list){
                    Integer startAttributeEntryId = pair.first;
                    Integer endAttributeEntryId = pair.second;

                    AttributeValueLog attributeValueLog = new AttributeValueLog(
                            null, transactionId, operationDate,
                            attributeValue.getAttributeId(), attributeValue.getEntityId(), attributeValue.getEntityElementId(),
                            null, startAttributeEntryId,
                            null, endAttributeEntryId
                    );

                    _attributeValueLogRepository.modify(attributeValueLog);
                }
            }
            else
            {

                // A deleted value is logged with a null end value and a null end entry, while the
                // start value and start entry are kept.
                String endValue = !isDeleted ? attributeValue.getValueAsString() : null;
                Integer integer = !isDeleted ? attributeValue.getAttributeEntryId() : null;


                AttributeValueLog attributeValueLog = new AttributeValueLog(
                        transactionId, transactionId, operationDate,
                        attributeValue.getAttributeId(), attributeValue.getEntityId(), attributeValue.getEntityElementId(),
                        attributeValue.getStartValueAsString(), attributeValue.getStartAttributeEntryId(),
                        endValue, integer
                );

                _attributeValueLogRepository.modify(attributeValueLog);
            }
        }
    }

    /**
     * The log repository is created on first use and then reused for later calls on this instance.
     */
    private void prepareAttributeValueLogRepository() throws Exception
    {
        if (_attributeValueLogRepository == null)
            _attributeValueLogRepository = new AttributeValueLogRepository(null);
    }

    /// <summary>
    /// Value parameter preparation.
    /// </summary>
    private DbParameterSingleValue prepareValueParameter(AttributeValue item) throws Exception
    {
        // The parameter type stays Text for every attribute type. Integer and boolean values are
        // passed as Integer objects, and decimals and dates are passed as strings.
        DbType parameterType = DbType.Text;
        Object o = null;

        AttributeValueType type = item.getAttributeType();
        // Case numbers are the switch table indexes of the attribute value types.
        switch($SWITCH_TABLE$mobile$touch$domain$entity$attribute$AttributeValueType()[type.ordinal()])
        {
            case 2:
                AttributeTextValue textValue = (AttributeTextValue)item;
                o = textValue.getValue();
                break;

            case 3:
                AttributeIntegerValue integerValue = (AttributeIntegerValue)item;

                o = integerValue.getValue();
                break;

            case 4:
                AttributeDecimalValue decimalValue = (AttributeDecimalValue)item;
                BigDecimal decimalTextValue = decimalValue.getValue();

                // toPlainString avoids exponent notation in the stored text. For example, a
                // BigDecimal of 1E+3 is written as "1000" rather than "1E+3".
                o = decimalTextValue == null
                        ? null
                        : decimalTextValue.toPlainString();

                break;

            case 5:
                AttributeBooleanValue booleanValue = (AttributeBooleanValue)item;

                // Booleans are stored as 1 or 0.
                o = booleanValue.getValue() ? 1 : 0;
                break;

            // This case and cases 9 to 12 leave the value null, so the Value column is written as
            // null.
            case 6:
                break;

            case 8:
                AttributeDateTimeValue dateTimeValue = (AttributeDateTimeValue)item;

                o = SqlDateFormatter.format(dateTimeValue.getValue());
                break;

            case 9:
            case 10:
            case 11:
            case 12:
                o = null;
                break;

            case 13:
                AttributeShortDateValue shortDateValue = (AttributeShortDateValue)item;

                o = SqlDateFormatter.format(shortDateValue.getValue());
                break;

            case 14:
                AttributeTimeValue timeValue = (AttributeTimeValue)item;

                o = SqlDateFormatter.format(timeValue.getValue());
                break;

            // Any switch table index not listed above, including 1 and 7, is rejected with a
            // translated error instead of being stored.
            default:
                throw new LibraryException(Dictionary.getInstance().translate("c38e10d5-1236-466e-b2f2-b0795d944b5d", "Nieznany typ wartości atrybutu.", ContextType.Error));
        }

        return createParameter("@Value", parameterType, o);
    }
}
