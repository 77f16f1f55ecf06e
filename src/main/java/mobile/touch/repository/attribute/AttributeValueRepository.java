/*
 * Reads rows of dbo_AttributeValue into typed attribute value objects and writes changed objects
 * back. Each read runs an SQL text, resolves column ordinals once through createIndexTable, and
 * hands every row to readRow. readRow switches on the value type id and calls one create*Value
 * helper, which builds the object, sets its New or Unchanged state and puts it in a map keyed by
 * attribute id. Writes go through modify, which dispatches on entity state to insertEntity,
 * updateEntity or deleteEntity; each passes the item to logAttributeValueHistory, and binary and
 * photo content goes to separate repositories once the owning row has an id. A multiple-choice
 * value is stored as several rows, one per entry, marked 1 when chosen and 0 when cleared.
 */
package mobile.touch.repository.attribute;
import zallatia.common.entity.EntityElement;
import neon.core.repository.GenericBaseDbEntityRepository;
import java.util.Calendar;
import java.util.regex.Pattern;
import mobile.touch.domain.EntityType;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import zallatia.common.CSVUtil;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;
import android.util.SparseArray;
import java.util.Collection;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import java.util.Map.Entry;
import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeIntegerValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import zallatia.common.Date;
import zallatia.data.sqlclient.DbParameterMultiValue;
import java.math.BigDecimal;
import zallatia.common.SqlDateFormatter;
import zallatia.data.sqlclient.DbExecuteMultiQuery;
import java.util.UUID;
import mobile.touch.domain.entity.attribute.AttributeValueLog;
import zallatia.common.CustomColor;
import zallatia.common.ValueFormatter;
import zallatia.common.validation.Binding;
import mobile.touch.service.ThresholdService;

/**
 * Repository of attribute values of entity elements; holds the SQL query text used to read,
 * insert and delete them.
 */
public class AttributeValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String DeleteCollectionQuery =
            "delete from dbo_AttributeValue where EntityId = @EntityId AND EntityElementId IN (@EntityElementIdCollection)";

    /**
     * Removes exactly one row, matched by its primary key. deleteEntity runs this same statement,
     * and it is the only delete that works on a single value object.
     */
    private static final String DeleteQuery =
            "delete from dbo_AttributeValue where AttributeValueId = @AttributeValueId";

    /**
     * Column list shared by every insert in this class. The same seven columns and parameter names
     * appear in addAttributeValue, insertEntity and updateMultiValues, and the parameter builders
     * createParams, createMultiParams and createManyFromManyParams fill exactly these names.
     * Adding a column means changing every one of those texts and builders together.
     */
    private static final String InsertQuery =
            "insert into " +
                "\tdbo_AttributeValue " +
                "\t(AttributeValueId, EntityId, EntityElementId, AttributeId, Value, AttributeEntryId, ThresholdId) values " +
                "\t(@AttributeValueId, @EntityId, @EntityElementId, @AttributeId, @Value, @AttributeEntryId, @ThresholdId)";

    /**
     * Lists the distinct attributes assigned to one entity element. getAssignedAttributes runs the
     * same text inline with both ids bound as integer parameters.
     */
    private static final String SelectAssignedAttributeIdsQuery =
            "select distinct AttributeId from dbo_AttributeAssignment where EntityId = @EntityId and EntityElementId = @EntityElementId";

    private static final String SelectAttributeEntryValuesEntityIdQuery =
            "select distinct \n" +
            "\tatrvbiz.AttributeValueId as AttributeValueId, \n" +
            "\t15 as EntityId, \n" +
            "\tatrebs.AttributeEntryId as EntityElementId, \n" +
            "\tatrvbiz.AttributeId as AttributeId, \n" +
            "\tatrvbiz.Value as Value, \n" +
            "\tatrvbiz.AttributeEntryId as AttributeEntryId, \n" +
            "\tatrb.AttributeValueTypeId as AttributeValueTypeId, \n" +
            "\tatreb.Name as DisplayValue, \n" +
            "\tnull as EnabledRuleId, \n" +
            "\tnull as RequiredRuleId, \n" +
            "\tnull as MinimumValue, \n" +
            "\tnull as MaximumValue, \n" +
            "\tnull as Name, \n" +
            "\t1 as Sequence, \n" +
            "\tnull as DefaultValueAlgorithmId, \n" +
            "\tnull as ValidationAlgorithmId,\n" +
            "\tnull as VisibileRuleSetId, \n" +
            "\tnull as ValidationRuleSetId,\n" +
            "\t0 as LogHistory,\n" +
            "\tnull as ThresholdSetId,\n" +
            "\tnull as ThresholdId,\n" +
            "\tatreb.ColorRGB \n" +
            "from dbo_AttributeValue atrvbiz \n" +
            "\tinner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId \n" +
            "\tleft outer join dbo_AttributeEntry atreb on atreb.AttributeEntryId = atrvbiz.AttributeEntryId \n" +
            "\tinner join dbo_AttributeEntry atrebs on atrebs.AttributeEntryId = atrvbiz.EntityElementId \n" +
            "where \n" +
            "\tatrvbiz.AttributeId in (@AttributeIds) \n" +
            "\tand atrvbiz.EntityId = 17 \n" +
            "\tand (IFNULL(atrvbiz.Value, atrvbiz.AttributeEntryId) is not null or atrb.AttributeValueTypeId in (8, 9, 10, 11))\n";

    /**
     * Filters by attribute and element only, with no EntityId condition, so rows of any entity
     * that share the element id match as well.
     */
    private static final String SelectAttributeValueForAttributeIdQuery =
            "select Value,AttributeEntryId from dbo_AttributeValue where AttributeId = @AttributeId and EntityElementId = @EntityElementId";

    /**
     * Single Value column for one entity, attribute and element. It is read with executeScalar, so
     * only the first row counts when several match.
     */
    private static final String SelectAttributeValueForEntityElementQuery =
            "select Value from dbo_AttributeValue where EntityId = @EntityId and AttributeId = @AttributeId and EntityElementId = @EntityElementId ";

    /**
     * Primary key of the stored row for one entity, attribute and element. distinct removes
     * repeats of one id, but several different ids can still come back, and executeScalar keeps
     * the first.
     */
    private static final String SelectAttributeValueId =
            "select distinct " +
            "\tav.AttributeValueId from dbo_AttributeValue av where " +
            "\tav.AttributeId = @AttributeId " +
            "\tand av.EntityId = @EntityId " +
            "\tand av.EntityElementId = @EntityElementId";

    /**
     * Bulk read for plain entities, filtered by entity id, a list of attribute ids and a list of
     * element ids, the two lists spliced in as text. DisplayValue is the first non-null name along
     * a chain of lookup joins. Each join is active only when the attribute's ValuesFromEntityId
     * equals that join's fixed id, and the attribute entry name is the last fallback. Columns with
     * no source here are selected as null or a constant, so the rows have the shape readRow reads.
     */
    private static final String SelectAttributeValuesEntityIdQuery =
            "select atrvbiz.AttributeValueId as AttributeValueId, atrvbiz.EntityId as EntityId, atrvbiz.EntityElementId as EntityElementId, atrvbiz.AttributeId as AttributeId, " +
            "atrvbiz.Value as Value, atrvbiz.AttributeEntryId as AttributeEntryId, atrb.AttributeValueTypeId as AttributeValueTypeId, " +
            "ifnull(ose.Name, ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, atreb.Name))))) as DisplayValue, " +
            "null as EnabledRuleId, null as RequiredRuleId, null as MinimumValue, null as MaximumValue, null as Name, 1 as Sequence, null as DefaultValueAlgorithmId, null as ValidationAlgorithmId," +
            "null as VisibileRuleSetId, null as ValidationRuleSetId, 0 as LogHistory, null as ThresholdSetId, null as ThresholdId, atreb.ColorRGB " +
            "from dbo_AttributeValue atrvbiz " +
            "inner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId " +
            "left outer join dbo_AttributeEntry atreb on atreb.AttributeEntryId = atrvbiz.AttributeEntryId " +
            "left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId and terr.TerritoryId = atrvbiz.AttributeEntryId " +
            "left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId = atrvbiz.AttributeEntryId " +
            "left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) and pr.PartyRoleId = atrvbiz.AttributeEntryId and not (atrvbiz.Value is not null AND atrvbiz.Value = '0' and atrb.AttributeValueTypeId = 6) " +
            "left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId and s.StatusId = atrvbiz.AttributeEntryId " +
            "left outer join dbo_OrgStructureEntry ose on (atrb.ValuesFromEntityId = 4 or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId > 0)) and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId and ose.OrgStructureEntryId = ifnull(atrvbiz.AttributeEntryId, atrb.DefaultValueEntryId) " +
            "where atrvbiz.AttributeId in (@AttributeIds) and atrvbiz.EntityId = @EntityId and atrvbiz.EntityElementId in (@EntityElementIds) and (IFNULL(atrvbiz.Value, atrvbiz.AttributeEntryId) is not null or atrb.AttributeValueTypeId in (8, 9, 10, 11))";

    private static final String SelectAttributeValuesForInventoryEntryEntityIdQuery =
            "select atrvbiz.AttributeValueId as AttributeValueId, @EntityId as EntityId, inve.InventoryEntryId as EntityElementId, atrvbiz.AttributeId as AttributeId, " +
            "atrvbiz.Value as Value, atrvbiz.AttributeEntryId as AttributeEntryId, atrb.AttributeValueTypeId as AttributeValueTypeId, " +
            "ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, atreb.Name)))) as DisplayValue, " +
            "null as EnabledRuleId, null as RequiredRuleId, null as MinimumValue, null as MaximumValue, null as Name, 1 as Sequence, null as DefaultValueAlgorithmId, null as ValidationAlgorithmId," +
            "null as VisibileRuleSetId, null as ValidationRuleSetId, 0 as LogHistory, null as ThresholdSetId, atrvbiz.ThresholdId, atreb.ColorRGB " +
            "from dbo_AttributeValue atrvbiz " +
            "inner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId " +
            "inner join dbo_InventoryEntry inve ON inve.InventoryEntryId = atrvbiz.EntityElementId and inve.EntryEntityId = 82 " +
            "left outer join dbo_AttributeEntry atreb on atreb.AttributeEntryId = atrvbiz.AttributeEntryId " +
            "left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId and terr.TerritoryId = atrvbiz.AttributeEntryId " +
            "left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId = atrvbiz.AttributeEntryId " +
            "left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) and pr.PartyRoleId = atrvbiz.AttributeEntryId and not (atrvbiz.Value is not null AND atrvbiz.Value = '0' and atrb.AttributeValueTypeId = 6) " +
            "left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId and s.StatusId = atrvbiz.AttributeEntryId " +
            "where atrvbiz.AttributeId in (@AttributeIds) and inve.InventoryEntryId in (@EntityElementIds) and (IFNULL(atrvbiz.Value, atrvbiz.AttributeEntryId) is not null or atrb.AttributeValueTypeId in (8, 9, 10, 11))";

    /**
     * Catalog entry variant. Values stored under a fixed entity id for a product are reported once
     * for every catalog entry whose ProductId equals the stored element id, each under its catalog
     * entry id. A product that appears in two catalog entries therefore yields two rows from one
     * stored value.
     */
    private static final String SelectAttributeValuesForProductCatalogEntryEntityIdQuery =
            "select atrvbiz.AttributeValueId as AttributeValueId, @EntityId as EntityId, prdce.ProductCatalogEntryId as EntityElementId, " +
            "atrvbiz.AttributeId as AttributeId, atrvbiz.Value as Value, atrvbiz.AttributeEntryId as AttributeEntryId, atrb.AttributeValueTypeId as AttributeValueTypeId, " +
            "ifnull(ose.Name, ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, atreb.Name))))) as DisplayValue, " +
            "null as EnabledRuleId, null as RequiredRuleId, null as MinimumValue, null as MaximumValue, null as Name, 1 as Sequence, null as DefaultValueAlgorithmId, null as ValidationAlgorithmId," +
            "null as VisibileRuleSetId, null as ValidationRuleSetId, 0 as LogHistory, null as ThresholdSetId, atrvbiz.ThresholdId, atreb.ColorRGB " +
            "from dbo_AttributeValue atrvbiz " +
            "inner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId " +
            "inner join dbo_ProductCatalogEntry prdce ON prdce.ProductId = atrvbiz.EntityElementId and atrvbiz.EntityId = 82 " +
            "left outer join dbo_AttributeEntry atreb on atreb.AttributeEntryId = atrvbiz.AttributeEntryId " +
            "left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId and terr.TerritoryId = atrvbiz.AttributeEntryId " +
            "left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId = atrvbiz.AttributeEntryId " +
            "left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) and pr.PartyRoleId = atrvbiz.AttributeEntryId and not (atrvbiz.Value is not null AND atrvbiz.Value = '0' and atrb.AttributeValueTypeId = 6) " +
            "left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId and s.StatusId = atrvbiz.AttributeEntryId " +
            "left outer join dbo_OrgStructureEntry ose on (atrb.ValuesFromEntityId = 4 or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId > 0)) and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId and ose.OrgStructureEntryId = ifnull(atrvbiz.AttributeEntryId, atrb.DefaultValueEntryId) " +
            "where atrvbiz.AttributeId in (@AttributeIds) and prdce.ProductCatalogEntryId in (@EntityElementIds) and (IFNULL(atrvbiz.Value, atrvbiz.AttributeEntryId) is not null or atrb.AttributeValueTypeId in (8, 9, 10, 11))";

    /**
     * Returns each element id in the given list that has at least one stored row, under one
     * entity, for any of the given attributes. The query tests neither the attribute type nor the
     * Value column.
     */
    private static final String SelectElementsWithOneOfManyValue =
            "select distinct " +
            "\tav.EntityElementId from dbo_AttributeValue av where " +
            "\tav.AttributeId in (@AttributeIds) " +
            "\tand av.EntityId = @EntityId " +
            "\tand av.EntityElementId in (@EntityElementIds)";

    /**
     * Reads one stored row together with its attribute's metadata. Minimum, maximum, name, sort
     * mode and format come from dbo_Attribute. The assignment-level columns are null because no
     * assignment is joined. findAttributeValueEntity runs the same text inline.
     */
    private static final String SelectExistingAttributeValueQuery =
        "select  \n" +
        "atrvbiz.AttributeValueId as AttributeValueId,  \n" +
        "atrvbiz.EntityId as EntityId,  \n" +
        "atrvbiz.EntityElementId as EntityElementId,  \n" +
        "atrb.AttributeId as AttributeId,    \n" +
        "atrvbiz.Value as Value,  \n" +
        "atrvbiz.AttributeEntryId as AttributeEntryId,  \n" +
        "atrb.AttributeValueTypeId as AttributeValueTypeId,  \n" +
        "ifnull(ose.Name, ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, ifnull(prd.Name, ifnull(pricel.Name, ifnull(spd.name, atreb.Name)))))))) as DisplayValue,  \n" +
        "null as EnabledRuleId,  \n" +
        "null as RequiredRuleId,  \n" +
        "atrb.MimiumValue as MinimumValue,  \n" +
        "atrb.MaximumValue as MaximumValue,  \n" +
        "atrb.Name as Name,  \n" +
        "null as Sequence,  \n" +
        "null as DefaultValueAlgorithmId,  \n" +
        "null as ValidationAlgorithmId, \n" +
        "null as VisibileRuleSetId,  \n" +
        "null as ValidationRuleSetId,  \n" +
        "null as LogHistory,  \n" +
        "null as AttributeAssignmentId,  \n" +
        "null as ThresholdSetId,  \n" +
        "atrvbiz.ThresholdId,  \n" +
        "atreb.ColorRGB,  \n" +
        "atrb.SortModeId as SortModeId,  \n" +
        "atrb.Format as Format  \n" +
        "from  \n" +
        "dbo_AttributeValue atrvbiz  \n" +
        "inner join dbo_Attribute atrb on atrb.AttributeId = atrvbiz.AttributeId  \n" +
        "left outer join dbo_AttributeEntry atreb on  atreb.AttributeEntryId = atrvbiz.AttributeEntryId \n" +
        "left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId and terr.TerritoryId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) and pr.PartyRoleId = atrvbiz.AttributeEntryId and not (atrvbiz.Value is not null AND atrvbiz.Value = '0' and atrb.AttributeValueTypeId = 6) \n" +
        "left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId and s.StatusId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_OrgStructureEntry ose on (atrb.ValuesFromEntityId = 4 or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId > 0)) and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId and ose.OrgStructureEntryId = ifnull(atrvbiz.AttributeEntryId, atrb.DefaultValueEntryId)  \n" +
        "left outer join dbo_Product prd on atrb.ValuesFromEntityId = 82 and prd.ProductId = atrvbiz.AttributeEntryId and prd.ProductTypeId = atrb.ValuesFromEntityElementId  \n" +
        "left outer join dbo_PriceList pricel on atrb.ValuesFromEntityId = 91 and pricel.PriceListId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_SalesPromotionDefinition spd on atrb.ValuesFromEntityId = 192 and atrb.ValuesFromEntityElementId = spd.SalesPromotionTypeId and spd.SalesPromotionDefinitionId = atrvbiz.AttributeEntryId  \n" +
        "\n" +
        "where  \n" +
        "atrb.AttributeId = @AttributeId\n" +
        "and atrvbiz.EntityId = @EntityId\n" +
        "and atrvbiz.EntityElementId = @EntityElementId";

  /**
   * Entity id that updateThresholdId passes to ThresholdService, together with the assignment id,
   * when it looks up the reached threshold. It is computed once, when the class is loaded.
   */
  private static final int AttributeAssignmentEntityId = EntityType.AttributeAssignment.getValue();

  /**
   * Matches the type placeholder in the select list text literally, since '#' has no regex
   * meaning. getSelectListQuery uses replaceAll because the placeholder occurs twice, once in each
   * half of the union, and both occurrences must be replaced.
   */
  private static final Pattern ATTRIBUTE_TYPES_COMPILE_PATTERN = Pattern.compile("#AttributeTypes#");
  /**
   * Same for the optional attribute id filter. Without ids it is replaced with an empty string,
   * which leaves no condition in the text.
   */
  private static final Pattern ATTRIBUTES_IDS_COMPILE_PATTERN = Pattern.compile("#AttributesIds#");

  /**
   * Base select with no where clause. find builds the same text inline and lets bindParameters
   * produce the condition from the entity identity.
   */
  private static final String SelectQuery =
    "select " +
      "\tatrvbiz.AttributeValueId, " +
      "\tatrvbiz.EntityId, " +
      "\tatrvbiz.EntityElementId, " +
      "\tatrvbiz.AttributeId, " +
      "\tatrvbiz.Value, " +
      "\tatrvbiz.AttributeEntryId, " +
      "\tatrb.AttributeValueTypeId, " +
      "\tatrb.Name " +
      "from " +
      "\tdbo_AttributeValue atrvbiz " +
      "\tinner join dbo_Attribute atrb on atrb.AttributeId = atrvbiz.AttributeId";

  /**
   * Assignment-driven read. Rows come from dbo_AttributeAssignment, so every assigned attribute
   * appears even when no value is stored for it. getSelectListQuery builds the same text, and the
   * comments there explain the two union halves and the placeholders.
   */
  private static final String SelectListQuery =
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
      "dbo_AttributeAssignment atrab \n" +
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
      "select \n" +
      "atrvbiz.AttributeValueId as AttributeValueId, \n" +
      "ifnull(atrvbiz.EntityId,@AttributeValueEntityId) as EntityId, \n" +
      "ifnull(atrvbiz.EntityElementId,@AttributeValueEntityElementId) as EntityElementId, \n" +
      "atrb.AttributeId as AttributeId, \n" +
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
      "dbo_AttributeAssignment atrab \n" +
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

  /**
   * Reads the stored row of one photo or binary attribute together with assignment rules.
   * dbo_AttributeAssignment is joined on attribute id alone, so one row comes back for each
   * assignment of that attribute.
   */
  private static final String SelectPhotosForAttributeAndEntityQuery =
    "select atrvbiz.AttributeValueId as AttributeValueId, \n" +
      "atrvbiz.EntityId as EntityId, \n" +
      "atrvbiz.EntityElementId as EntityElementId, \n" +
      "atrb.AttributeId as AttributeId, \n" +
      "atrvbiz.Value as Value, \n" +
      "atrvbiz.AttributeEntryId as AttributeEntryId, \n" +
      "atrb.AttributeValueTypeId as AttributeValueTypeId, \n" +
      "null as DisplayValue, \n" +
      "atrab.EnabledRuleId as EnabledRuleId, \n" +
      "atrab.RequiredRuleId as RequiredRuleId, \n" +
      "atrb.MimiumValue as MinimumValue, \n" +
      "atrb.MaximumValue as MaximumValue, \n" +
      "atrb.Name as Name, \n" +
      "atrab.Sequence as Sequence, \n" +
      "null as DefaultValueAlgorithmId, \n" +
      "atrab.ValidationAlgorithmId as ValidationAlgorithmId, \n" +
      "atrab.VisibileRuleSetId, \n" +
      "atrab.ValidationRuleSetId, \n" +
      "atrab.LogHistory, \n" +
      "atrab.AttributeAssignmentId, \n" +
      "atrab.ThresholdSetId, \n" +
      "atrvbiz.ThresholdId, \n" +
      "null as ColorRGB \n" +
      "from \n" +
      "dbo_AttributeValue atrvbiz \n" +
      "inner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId \n" +
      "inner join dbo_AttributeAssignment atrab on atrab.AttributeId = atrb.AttributeId \n" +
      "where \n" +
      "atrvbiz.AttributeId = @AttributeId \n" +
      "and atrvbiz.EntityId = @EntityId \n" +
      "and atrvbiz.EntityElementId = @EntityElementId";

  private static final String SelectPhotosForAttributeAndEntityProductCatalogQuery =
    "select atrvbiz.AttributeValueId as AttributeValueId, \n" +
      "atrvbiz.EntityId as EntityId, \n" +
      "atrvbiz.EntityElementId as EntityElementId, \n" +
      "atrb.AttributeId as AttributeId, \n" +
      "atrvbiz.Value as Value, \n" +
      "atrvbiz.AttributeEntryId as AttributeEntryId, \n" +
      "atrb.AttributeValueTypeId as AttributeValueTypeId, \n" +
      "null as DisplayValue, \n" +
      "atrab.EnabledRuleId as EnabledRuleId, \n" +
      "atrab.RequiredRuleId as RequiredRuleId, \n" +
      "atrb.MimiumValue as MinimumValue, \n" +
      "atrb.MaximumValue as MaximumValue, \n" +
      "atrb.Name as Name, \n" +
      "atrab.Sequence as Sequence, \n" +
      "null as DefaultValueAlgorithmId, \n" +
      "atrab.ValidationAlgorithmId as ValidationAlgorithmId, \n" +
      "atrab.VisibileRuleSetId, \n" +
      "atrab.ValidationRuleSetId, \n" +
      "atrab.LogHistory, \n" +
      "atrab.AttributeAssignmentId, \n" +
      "atrab.ThresholdSetId, \n" +
      "atrvbiz.ThresholdId, \n" +
      "null as ColorRGB \n" +
      "from \n" +
      "dbo_AttributeValue atrvbiz \n" +
      "inner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId \n" +
      "inner join dbo_AttributeAssignment atrab on atrab.AttributeId = atrb.AttributeId \n" +
      "inner join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = @EntityElementId \n" +
      "where \n" +
      "atrvbiz.AttributeId = @AttributeId \n" +
      "and atrvbiz.EntityId = 82 \n" +
      "and atrvbiz.EntityElementId = pce.ProductId";

  /**
   * Selected entry of a single-choice attribute. The choice is kept in AttributeEntryId, not in
   * Value.
   */
  private static final String SelectOneOfManyAttributeValueForEntityElementQuery =
    "select AttributeEntryId from dbo_AttributeValue where EntityId = @EntityId and AttributeId = @AttributeId and EntityElementId = @EntityElementId ";

  private static final String SelectValueAttributeValue =
    "select\n" +
      "  av.Value as Value,\n" +
      "  av.AttributeEntryId as AttributeEntryId,\n" +
      "  att.AttributeValueTypeId as AttributeValueTypeId\n" +
      "from\n" +
      "  dbo_AttributeValue av\n" +
      "  join dbo_Attribute att on att.AttributeId = av.AttributeId\n" +
      "  join dbo_AttributeValue av2 on av.EntityElementId = av2.AttributeEntryId\n" +
      "    and av2.EntityId = @EntityId\n" +
      "    and av2.EntityElementId = @EntityElementId\n" +
      "    and av2.AttributeId = @AttributeId\n" +
      "where\n" +
      "  av.EntityId = 17\n" +
      "  and av.AttributeId = @FeatureAttributeId";

  private static final String SelectValueAttributeAtributeValue =
    "select\n" +
      "  av.Value as Value,\n" +
      "  av.AttributeEntryId as AttributeEntryId,\n" +
      "  att.AttributeValueTypeId as AttributeValueTypeId\n" +
      "from\n" +
      "  dbo_AttributeValue av\n" +
      "  join dbo_Attribute att on att.AttributeId = av.AttributeId\n" +
      "where\n" +
      "  av.EntityId = 17\n" +
      "  and av.AttributeId = @FeatureAttributeId\n" +
      "  and av.EntityElementId = @EntityElementId\n";

  /**
   * Distinct selected entry ids of one attribute across several elements. The element ids are
   * spliced in as text; attribute and entity ids are bound.
   */
  private static final String SelectOneOfManyValueForElements = "select distinct " +
    "\tav.AttributeEntryId " +
    "from " +
    "dbo_AttributeValue av " +
    "where " +
    "\tav.AttributeId = @AttributeId " +
    "\tand av.EntityId = @EntityId " +
    "\tand av.EntityElementId in (@EntityElementIds)";

  /**
   * Rewrites every column except the key. updateEntity runs the same text, with parameters from
   * createParams.
   */
  private static final String UpdateQuery =
    "update " +
      "\tdbo_AttributeValue set " +
      "\tEntityId = @EntityId, " +
      "\tEntityElementId = @EntityElementId, " +
      "\tAttributeId = @AttributeId, " +
      "\tValue = @Value, " +
      "\tAttributeEntryId = @AttributeEntryId, " +
      "   ThresholdId = @ThresholdId where " +
      "\tAttributeValueId = @AttributeValueId";

  private static final String TableName = "dbo_AttributeValue";
  /**
   * Comma-separated ids of the scalar and list value types. getNormalTypes builds it on first
   * call. Because the field is static, every instance then shares the cached text.
   */
  private static String _normalTypes = null;
  /**
   * Same lazy static cache for the binary, HTML and photo types, filled by getBinaryAndPhotoTypes.
   */
  private static String _binaryAndPhotoTypes = null;
	/* Properties: Private */
  private final AttributeBinaryValueRepository _binaryRepository = new AttributeBinaryValueRepository(null);
  /**
   * Repository for photo content. createPhotoValue and createPhotoCollectionValue read through it,
   * and the photo modify methods write through it after the owning dbo_AttributeValue row exists.
   * Like the binary repository above, it is created with a null identity.
   */
  private final AttributePhotoValueRepository _photoRepository = new AttributePhotoValueRepository(null);
  /**
   * Created on first need by prepareAttributeValueLogRepository. It stays null until a history row
   * is written or a history collection is deleted.
   */
  private AttributeValueLogRepository _attributeValueLogRepository;
  /**
   * Object passed to Algorithm.evaluate when readRow computes a default value. Callers set it
   * through setAlgorithmContextEntity before a read; if they do not, evaluate receives null.
   */
  private Object _algorithmContextEntity;
  /**
   * Reused by executeQuery to trim ShortDate and Time values. It is created at the first such
   * value and then kept, so its fields carry over between calls; each use sets the time before
   * changing any field.
   */
  private Calendar _calendar;

  /**
   * Private, so instances come only from Builder.build, which passes the identity straight to the
   * base repository.
   */
  private AttributeValueRepository(RepositoryIdentity identity)
      throws Exception
  {
    super(identity);
  }
  
  /**
   * Dodanie wartości atrybutu.
   * @return Identyfikator dodanej wartości atrybutu.
   * @throws Exception
   */
  public Integer addAttributeValue(Integer entityId, Integer entityElementId,Integer attributeId, String value, Integer attributeEntryId, Integer thresholdId) throws Exception
  {
    try
    {
      // Begun before the key is reserved, so the catch block always has a transaction to roll
      // back. The commit comes only after the insert has run. On failure the exception is rethrown
      // unchanged after the rollback.
      _connector.beginTransaction();
      
      TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
      // The key comes from the table pool for dbo_AttributeValue, not from the database. That
      // makes it known before the insert, so it can be both written and returned.
      TablePool pool = tablePoolRepository.getNextUniqueId("dbo_AttributeValue");
      
      int id = pool.getTableUniqueId();
      Integer attributeValueId = id;
      
      DbExecuteSingleQuery querySingle = new DbExecuteSingleQuery();
      // Uses the raw-value overload of createParams: Value is bound as text, AttributeId with the
      // Text type, and the other ids as integers. A null attributeEntryId or thresholdId is
      // written as null, while null entity, element or attribute ids fail when unboxed into that
      // overload's int parameters.
      List<DbParameter> parameterList = createParams(id,entityId,entityElementId,attributeId,value,attributeEntryId,thresholdId);
      
      String sql = "insert into"
          + " \tdbo_AttributeValue" 
          + " \t(AttributeValueId, EntityId, EntityElementId, AttributeId, Value, AttributeEntryId, ThresholdId) values"
          + " \t(@AttributeValueId, @EntityId, @EntityElementId, @AttributeId, @Value, @AttributeEntryId, @ThresholdId)";
      
      querySingle.setQueryTemplate(sql);
      querySingle.setParameterList(parameterList);
      _connector.executeNonQuery(querySingle);
      _connector.commitTransaction();
      
      // Returns the pooled key, which is the AttributeValueId of the new row. Nothing else about
      // the row is returned.
      return attributeValueId;
    }
    catch (Exception ex)
    {
      _connector.rollbackTransaction();
      throw ex;
    }
  }
  /**
   * Kopiowanie wartości atrybutów z listy jako nowe wpisy dla podanego elementu encji.
   * @param attributeValueList
   * @param newAttributeValueEntityElementId - nowy identyfikator elementu encji.
   * @throws Exception
   */
  public void copyAttributeValue(Map<Integer, AttributeValue> attributeValueList, Integer newAttributeValueEntityElementId) throws Exception
  {
    // Works on the objects in the map, not on copies. Each object loses its id, moves to the new
    // element and is marked New; then insertEntity writes it under a fresh pooled key.
    Set<Map.Entry<Integer, AttributeValue>> set = attributeValueList.entrySet();
    Iterator<Map.Entry<Integer, AttributeValue>> iterator = set.iterator();
    while (iterator.hasNext())
    {
      Map.Entry<Integer, AttributeValue> attributeValue = iterator.next();
      AttributeValue item = attributeValue.getValue();
      
      // Id 0 makes insertEntity take a new key from the table pool instead of reusing the source
      // row's key, which would clash with the row already stored.
      item.setId(0);
      item.setEntityElementId(newAttributeValueEntityElementId);
      // The state is set directly, because insertEntity is called next regardless of state rather
      // than going through modify.
      item.setState(EntityState.New);
      
      // Each insert commits its own transaction, so an exception partway leaves the earlier copies
      // stored. A value that canBeSaved rejects is skipped without error, but it keeps the id 0,
      // element and New state set above.
      this.insertEntity(item);
    }    
  }
  
  /**
   * Tworzenie kopii atrybutów dla danego elementu encji.
   * @param attributes - oryginalne atrybuty.
   * @param entityId - id encji.
   * @param entityElementId - id elementu encji dla nowych wartości.
   * @return Lista kopii atrybutow.
   * @throws Exception 
   */
  @SuppressWarnings("unchecked")
  public <T extends AttributeValue> Map<Integer, T> createCopy(Map<Integer, T> attributes, int entityId, int entityElementId)
      throws Exception
  {
    // Builds fresh objects through createCopyRow for the given entity and element. Each copy gets
    // id 0 and no assignment id, so it is marked New. The result is keyed by attribute id, and
    // value types that createCopyRow's switch does not handle are left out.
    Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();
    Iterator<Map.Entry<Integer, T>> iterator = attributes.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<Integer, T> entry = iterator.next();
      AttributeValue element = entry.getValue();
      this.createCopyRow(entityId, entityElementId, result, element);
    }
    // createCopyRow fills the map with concrete AttributeValue subclasses. The double cast through
    // the raw Map type only tells the compiler to treat the map as holding T.
    return (Map<Integer, T>)(Map)result;
  }
  
  /**
   * Tworzenie kopii atrybutów z zachowaniem encji i elementu encji każdej wartości.
   * @param attributes - oryginalne atrybuty.
   * @return Lista kopii atrybutow.
   * @throws Exception 
   */
  @SuppressWarnings("unchecked")
  public <T extends AttributeValue> Map<Integer, T> createCopy(Map<Integer, T> attributes)
      throws Exception
  {
    // Same as the overload above, except each copy keeps the entity and element ids of its own
    // source. The result is still one map keyed by attribute id, so two sources with the same
    // attribute id from different elements collide, and the one iterated later wins.
    Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();
    Iterator<Map.Entry<Integer, T>> iterator = attributes.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<Integer, T> entry = iterator.next();
      AttributeValue element = entry.getValue();
      int entityId = element.getEntityId();
      int entityElementId = element.getEntityElementId();
      this.createCopyRow(entityId, entityElementId, result, element);
    }
    return (Map<Integer, T>)(Map)result;
  }  

  /**
   * Tworzy głęboką kopię listy atrybutów.
   * @param source - oryginalne atrybuty (null daje pustą listę).
   * @return Lista kopii atrybutów.
   */
  @SuppressWarnings("unchecked")
  public <T extends AttributeValue> Map<Integer, T> createDeepCopy(Map<Integer, T> source) throws CloneNotSupportedException
  {
    // Keys are kept, and each value is replaced by whatever its own createCopy returns. A null
    // source gives an empty map. A null value inside the map throws NullPointerException at
    // createCopy.
    Map<Integer, T> result = new HashMap<Integer, T>();
    
    if (source != null)
    {
      Set<Map.Entry<Integer, T>> sourceSet = source.entrySet();
      Iterator<Map.Entry<Integer, T>> iterator = sourceSet.iterator();
      
      while (iterator.hasNext())
      {
        Map.Entry<Integer, T> element = iterator.next();
        
        Integer key = element.getKey();
        T value = element.getValue();

        T targetValue = (T)value.createCopy();
        
        result.put(key, targetValue);
      }
      return result;
    }
    else
      return result;    
  }

  /**
   * Marks each binary value Deleted and passes it to modify. modify deletes the dbo_AttributeValue
   * row by the object's id and offers the object to the history log; no call is made to the binary
   * content repository. The objects remain in state Deleted afterwards, and the map is not
   * changed.
   */
  public void deleteBinaryList(Map<Integer, AttributeBinaryValue> attributes) throws Exception
  {
    Iterator<AttributeBinaryValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeBinaryValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  /**
   * Binary collection counterpart. modify receives the collection object, so the delete is keyed
   * on the collection's own id and the child binary values are not passed anywhere.
   */
  public void deleteBinaryListList(Map<Integer, AttributeBinaryCollectionValue> attributes) throws Exception
  {
    Iterator<AttributeBinaryCollectionValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeBinaryCollectionValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  /**
   * Usuwa kolekcję wartości.
   * <p><i>Ciąg wykonywanych operacji:</i></p>
   * <li> 1. utworzenie parametru dla instrukcji sql (@EntityId),
   * <li> 2. zastąpienia przez kolekcję id elementów parametru @EntityElementIdCollection,
   * <li> 3. usunięcie wskazanych kolekcji,
   * <li> 4. usunięcie historii atrybutów.
   * @param entityId - identyfikator encji usuwanych elementów.
   * @param entityElementIdCollection - identyfikatory usuwanych elementów encji.
   * @throws Exception
   */
  public void deleteCollection(Integer entityId, List<Integer> entityElementIdCollection) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    // Only the entity id is a bound parameter; the element id list is inserted into the text
    // below.
    DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
    parameterList.add(entityIdParam);

    // The text that CSVUtil builds from the list replaces the placeholder as it is, so it must
    // form a valid SQL list.
    String elementCollectionText = CSVUtil.arrayListToString(entityElementIdCollection);

    query.setParameterList(parameterList);
    String queryTemplate = "delete from dbo_AttributeValue where EntityId = @EntityId AND EntityElementId IN (@EntityElementIdCollection)".replace("@EntityElementIdCollection", elementCollectionText);
    query.setQueryTemplate(queryTemplate);
    // The statement runs without a transaction opened by this method.
    _connector.executeNonQuery(query);

    // History for the same entity and elements is removed afterwards through the log repository.
    // If the delete above throws, this step never runs and the history stays.
    deleteAttributeValueHistory(entityId, entityElementIdCollection);
  }

  /**
   * HTML values hold a list of binary parts, but only the owning row is deleted here, keyed by the
   * id the object holds.
   */
  public void deleteHTMLList(Map<Integer, AttributeHTMLValue> attributes) throws Exception
  {
    Iterator<AttributeHTMLValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeHTMLValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  /**
   * Multiple-choice counterpart. Each value is marked Deleted and sent through modify, which keys
   * the delete on the object's id.
   */
  public void deleteListList(Map<Integer, AttributeManyOfManyValue> attributes) throws Exception
  {
    Iterator<AttributeManyOfManyValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeManyOfManyValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  /**
   * Single-choice counterpart. The map keys are not used, only the values.
   */
  public void deleteOneOfManyList(Map<Integer, AttributeOneOfManyValue> attributes) throws Exception
  {
    Iterator<AttributeOneOfManyValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeOneOfManyValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  /**
   * Photo collection counterpart. Only the owning row goes through modify; no photo repository
   * call is made.
   */
  public void deletePhotoCollectionList(Map<Integer, AttributePhotoCollectionValue> attributes) throws Exception
  {
    Iterator<AttributePhotoCollectionValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributePhotoCollectionValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  /**
   * Single photo counterpart. It goes through modify only, not through the photo repository.
   */
  public void deletePhotoList(Map<Integer, AttributePhotoValue> attributes) throws Exception
  {
    Iterator<AttributePhotoValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributePhotoValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  /**
   * Counterpart for values of any type held in a plain map.
   */
  public void deleteSimpleList(Map<Integer, AttributeValue> attributes) throws Exception
  {
    Iterator<AttributeValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  /**
   * Pobranie pierwszej wartości atrybutu pasującej do podanej tożsamości encji.
   * @param entityIdentity
   * @return Wartość atrybutu lub null.
   * @throws Exception
   */
  @Override
  public EntityElement find(EntityIdentity entityIdentity) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    // The text has no where clause. bindParameters, from the base repository, receives the text,
    // the identity and the parameter list, and returns the text that is run.
    String queryString =
        "select" +
        " \tatrvbiz.AttributeValueId," +
        " \tatrvbiz.EntityId," +
        " \tatrvbiz.EntityElementId," +
        " \tatrvbiz.AttributeId," +
        " \tatrvbiz.Value," +
        " \tatrvbiz.AttributeEntryId," +
        " \tatrb.AttributeValueTypeId," +
        " \tatrb.Name" +
        " from" +
        " \tdbo_AttributeValue atrvbiz" +
        " \tinner join dbo_Attribute atrb on atrb.AttributeId = atrvbiz.AttributeId";
    queryString = bindParameters(queryString, entityIdentity, parameterList);
    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    // The reader is closed below only on the normal path.
    IDataReader reader = _connector.executeReader(query);
    AttributeValue entity = null;

    // Only the first row is read. With a null owner entity the resulting value has no parent. When
    // no row matches, entity stays null and null is returned.
    if (reader.nextResult())
    {
      int[] indexTable = createIndexTable(reader);
      Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();

      // readRow fills a map keyed by attribute id. The first entry of that map is the result; for
      // binary and photo types this may also load content through the content repositories.
      readRow(reader, indexTable, result, null);
      Iterator<AttributeValue> item = result.values().iterator();

      if (item.hasNext())
      {
        entity = item.next();
      }
    }
    reader.close();

    return entity;
  }

  /**
   * Pobranie wartości atrybutów dla elementu encji.
   * @param attributeId
   * @param entityElementId
   * @return Lista par (wartość, AttributeEntryId).
   * @throws LibraryException
   */
  public List<Pair<String, Integer>> findAttribute(Integer attributeId, Integer entityElementId)  throws LibraryException
  {
    // No EntityId condition: every row with this attribute and element id is returned, whatever
    // entity it belongs to, as one pair per row in reader order. Value may be null, and the entry
    // id is read with getNInt32, so a missing entry id becomes null.
    List<Pair<String, Integer>> result = new ArrayList<Pair<String, Integer>>();
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue attributeIdParam = this.createParameter("@AttributeId", DbType.Integer, attributeId);
    parameterList.add(attributeIdParam);
    DbParameterSingleValue entityElementIdParm = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
    parameterList.add(entityElementIdParm);

    query.setQueryTemplate("select Value,AttributeEntryId from dbo_AttributeValue where AttributeId = @AttributeId and EntityElementId = @EntityElementId");
    query.setParameterList(parameterList);

    IDataReader reader = _connector.executeReader(query);
    while (reader.nextResult())
    {
      String value = reader.getString(0);
      Integer attributeEntryId = reader.getNInt32(1);
      result.add(new Pair<String, Integer>(value, attributeEntryId));
    }
    reader.close();
    return result;
  }

  /**
   * Pobranie AttributeEntryId dla atrybutu oneOfMany
   * @param attributeId
   * @param entityId
   * @param entityElementId
   * @throws LibraryException
   */
  public Integer findAttributeOneOfManyValue(Integer attributeId, Integer entityId, Integer entityElementId)  throws LibraryException
  {
    // The entity, attribute and element ids are bound by loadParameter below.
    DbExecuteSingleQuery query = new DbExecuteSingleQuery(
        "select AttributeEntryId from dbo_AttributeValue " +
        "where EntityId = @EntityId and AttributeId = @AttributeId and EntityElementId = @EntityElementId ");

    // loadParameter binds @AttributeId, @EntityId and @EntityElementId. With a null feature id it
    // adds no fourth parameter.
    loadParameter(query, entityId, entityElementId, attributeId, null);

    Integer result = null;
    // The null check turns an absent scalar into a null result. A matched row whose
    // AttributeEntryId is null also gives null.
    Object scalar = _connector.executeScalar(query);
    if (scalar != null)
    {
      result = (Integer)scalar;
    }      
    return result;
  }

  /**
   * Pobranie wartości atrybutu dla elementu encji.
   * @param attributeId
   * @param entityId
   * @param entityElementId
   * @throws LibraryException
   */
  public Object findAttributeValue(Integer attributeId, Integer entityId, Integer entityElementId)  throws LibraryException
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery(
        "select Value from dbo_AttributeValue "
            + "where EntityId = @EntityId and AttributeId = @AttributeId and EntityElementId = @EntityElementId ");

    // Same three bound ids as in findAttributeOneOfManyValue.
    loadParameter(query, entityId, entityElementId, attributeId, null);

    // Returned as the raw object the connector produces for the Value column, with no conversion
    // by attribute type. executeQuery is the path that converts by type.
    return _connector.executeScalar(query);      
  }  

  /**
   * Pobranie encji wartości atrybutu dla elementu encji.
   * @param attributeId
   * @param entityId
   * @param entityElementId
   * @param parentEntity
   * @return Wartość atrybutu lub null.
   * @throws Exception
   */
  @Nullable
  public AttributeValue findAttributeValueEntity(@NonNull Integer attributeId, @NonNull Integer entityId,
      @NonNull Integer entityElementId, EntityElement parentEntity) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    // Parameters are added to the query object directly, instead of through a separate list as
    // elsewhere.
    query.addSingleParameter("@AttributeId", DbType.Integer, attributeId);
    query.addSingleParameter("@EntityId", DbType.Integer, entityId);
    query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);

    // DisplayValue takes the first non-null name among lookup joins; each join is active only when
    // ValuesFromEntityId equals its fixed id. The party role join is not used when the stored
    // Value is the text '0' and the type id is the fixed one named in that join. The org structure
    // join falls back to the attribute's default entry when no entry is stored.
    String queryTemplate =  
        "select  \n" +
        "atrvbiz.AttributeValueId as AttributeValueId,  \n" +
        "atrvbiz.EntityId as EntityId,  \n" +
        "atrvbiz.EntityElementId as EntityElementId,  \n" +
        "atrb.AttributeId as AttributeId,    \n" +
        "atrvbiz.Value as Value,  \n" +
        "atrvbiz.AttributeEntryId as AttributeEntryId,  \n" +
        "atrb.AttributeValueTypeId as AttributeValueTypeId,  \n" +
        "ifnull(ose.Name, ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, ifnull(prd.Name, ifnull(pricel.Name, ifnull(spd.name, atreb.Name)))))))) as DisplayValue,  \n" +
        "null as EnabledRuleId,  \n" +
        "null as RequiredRuleId,  \n" +
        "atrb.MimiumValue as MinimumValue,  \n" +
        "atrb.MaximumValue as MaximumValue,  \n" +
        "atrb.Name as Name,  \n" +
        "null as Sequence,  \n" +
        "null as DefaultValueAlgorithmId,  \n" +
        "null as ValidationAlgorithmId, \n" +
        "null as VisibileRuleSetId,  \n" +
        "null as ValidationRuleSetId,  \n" +
        "null as LogHistory,  \n" +
        "null as AttributeAssignmentId,  \n" +
        "null as ThresholdSetId,  \n" +
        "atrvbiz.ThresholdId,  \n" +
        "atreb.ColorRGB,  \n" +
        "atrb.SortModeId as SortModeId,  \n" +
        "atrb.Format as Format  \n" +
        "from  \n" +
        "dbo_AttributeValue atrvbiz  \n" +
        "inner join dbo_Attribute atrb on atrb.AttributeId = atrvbiz.AttributeId  \n" +
        "left outer join dbo_AttributeEntry atreb on  atreb.AttributeEntryId = atrvbiz.AttributeEntryId \n" +         
        "left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId and terr.TerritoryId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) and pr.PartyRoleId = atrvbiz.AttributeEntryId and not (atrvbiz.Value is not null AND atrvbiz.Value = '0' and atrb.AttributeValueTypeId = 6) \n" +
        "left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId and s.StatusId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_OrgStructureEntry ose on (atrb.ValuesFromEntityId = 4 or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId > 0)) and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId and ose.OrgStructureEntryId = ifnull(atrvbiz.AttributeEntryId, atrb.DefaultValueEntryId)  \n" +
        "left outer join dbo_Product prd on atrb.ValuesFromEntityId = 82 and prd.ProductId = atrvbiz.AttributeEntryId and prd.ProductTypeId = atrb.ValuesFromEntityElementId  \n" +
        "left outer join dbo_PriceList pricel on atrb.ValuesFromEntityId = 91 and pricel.PriceListId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_SalesPromotionDefinition spd on atrb.ValuesFromEntityId = 192 and atrb.ValuesFromEntityElementId = spd.SalesPromotionTypeId and spd.SalesPromotionDefinitionId = atrvbiz.AttributeEntryId  \n" +
        "\n" +
        "where  \n" +
        "atrb.AttributeId = @AttributeId\n" + 
        "and atrvbiz.EntityId = @EntityId\n" +
        "and atrvbiz.EntityElementId = @EntityElementId";

    query.setQueryTemplate(queryTemplate);

    IDataReader reader = _connector.executeReader(query);
    AttributeValue result = null;
    // Ordinals are resolved before the first row is read. readRow later addresses every column
    // only through this array.
    int[] indexTable = createIndexTable(reader);

    // Only the first row is turned into a value, and parentEntity becomes its owner.
    if (reader.nextResult())
    {
      Map<Integer, AttributeValue> attributeValueMap = new HashMap<Integer, AttributeValue>();

      readRow(reader, indexTable, attributeValueMap, parentEntity);

      // Guards the iterator. readRow puts exactly one value for a known type and throws for an
      // unknown one, so an empty map is not expected here.
      if (!attributeValueMap.isEmpty())
      {
        result = attributeValueMap.values().iterator().next();
      }
    }
    // Closed on the normal path; the value built from the row has already been taken.
    reader.close();
    return result;
  }

  /**
   * Pobranie listy atrybutów (ze wszystkimi wartościami).
   * @param parentEntity
   * @param attributeValueEntityId
   * @param attributeValueEntityElementId
   * @return Lista atrybutów.
   * @throws Exception
   */
  public Map<Integer, AttributeValue> findList(EntityElement parentEntity, int attributeEntityId, Integer attributeEntityElementId,
      Integer attributeValueEntityId, Integer attributeValueEntityElementId, boolean isNewEntity) throws Exception
  {
    // Loads every assigned type without an attribute id filter. The true passed as
    // onlyPhotosAndBinary has no effect because loadAll is also true.
    return findList(parentEntity, attributeEntityId, attributeEntityElementId, attributeValueEntityId, attributeValueEntityElementId, true, true, isNewEntity, null);
  }  

  public Map<Integer, AttributeValue> findList(EntityElement parentEntity, int attributeEntityId, Integer attributeEntityElementId,
      Integer attributeValueEntityId, Integer attributeValueEntityElementId, boolean loadAll, boolean onlyPhotosAndBinary,boolean isNewEntity) throws Exception
  {
    // Same as the full form, with no attribute id filter.
    return findList(parentEntity, attributeEntityId, attributeEntityElementId, attributeValueEntityId, attributeValueEntityElementId, loadAll, onlyPhotosAndBinary, isNewEntity, null);
  }

    //region Public Methods

    public Map<Integer, AttributeValue> findList(EntityElement parentEntity, int attributeEntityId, Integer attributeEntityElementId,
                                                 Integer attributeValueEntityId, Integer attributeValueEntityElementId,
                                                 boolean loadAll, boolean onlyPhotosAndBinary, boolean isNewEntity, List<Integer> attributesIds) throws Exception
    {
        // Lists every attribute assigned to one entity or entity element, each paired with the
        // value stored for a second entity and element, and turns each row into a typed value
        // keyed by attribute id. The first pair of ids selects assignments; the second selects
        // stored values. The two pairs may differ.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue attributeEntity = this.createParameter("@AttributeEntityId", DbType.Integer, attributeEntityId);
        parameterList.add(attributeEntity);

        // The query compares IFNULL(atrab.EntityElementId, 0) with IFNULL of this parameter. So
        // null and 0 both select assignments that have no element id, and an element id of 3
        // selects only assignments with element 3.
        DbParameterSingleValue attributeEntityElement = this.createParameter("@AttributeEntityElementId", DbType.Integer, attributeEntityElementId);
        parameterList.add(attributeEntityElement);

        DbParameterSingleValue attributeValueEntity = this.createParameter("@AttributeValueEntityId", DbType.Integer, attributeValueEntityId);
        parameterList.add(attributeValueEntity);

        // 0 and null both become a null parameter. The value join compares EntityElementId with
        // this parameter, and an SQL comparison with null is never true. So no stored value joins,
        // every row reports no stored value, and readRow turns the null element id into 0.
        Integer value = null;
        if (attributeValueEntityElementId != null)
            if (attributeValueEntityElementId != 0)
                value = attributeValueEntityElementId;

        DbParameterSingleValue attributeValueEntityElement = this.createParameter("@AttributeValueEntityElementId", DbType.Integer, value);
        parameterList.add(attributeValueEntityElement);

        // The query tests @IsNewEntity = 1 to decide three things: whether defaults from the
        // attribute or assignment fill missing values, whether a territory or default entry fills
        // a missing entry, and, in the first union half, whether the default value algorithm id is
        // passed on.
        DbParameterSingleValue isNewEntityParam = this.createParameter("@IsNewEntity", DbType.Boolean, isNewEntity);
        parameterList.add(isNewEntityParam);

        // The text already has its type and attribute id placeholders resolved; see
        // getSelectListQuery.
        String queryText = this.getSelectListQuery(loadAll, onlyPhotosAndBinary, attributesIds);
        query.setQueryTemplate(queryText);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // Ordinals must be resolved from this reader before createResult starts reading rows.
        int[] indexTable = createIndexTable(reader);

        // createResult reads all rows and closes the reader, so nothing is left to close here.
        Map<Integer, AttributeValue> result = createResult(reader, indexTable, parentEntity);
        return result;
    }

    public Collection<AttributeValue> findList(SparseArray<List<Integer>> entitiesAttributes, SparseArray<List<Integer>> entitiesElements) throws Exception
    {
        // Builds one query part per entity id found in entitiesAttributes, joins the parts with
        // union, and returns the values grouped by entity and element. An empty entitiesAttributes
        // returns an empty collection without touching the database.
        Collection<AttributeValue> result = new ArrayList<>();

        //Utworzenie zapytania
        StringBuilder queryBuilder = new StringBuilder();

        int size = entitiesAttributes.size();
        if (size > 0)
        {
            String querysPart;
            for (int i = 0; i < size; i++)
            {
                // The key is the entity id; its attribute id list is the value in
                // entitiesAttributes, and its element id list is the value under the same key in
                // entitiesElements.
                int entityId = entitiesAttributes.keyAt(i);

                // The branch follows the entity type of the key. Each branch reads through
                // different joins but selects the same 22 columns in the same order, which union
                // needs to combine the parts.
                EntityType entityType = EntityType.getType(entityId);
                switch (entityType)
                {
                    case ProductCatalog:
                        // Catalog branch. This text has no @EntityElementIds or @EntityId
                        // placeholder, so the element list for this key is not applied; only the
                        // attribute ids and the fixed ids in the text narrow the rows.
                        querysPart = "select distinct \n" +
                                "\tatrvbiz.AttributeValueId as AttributeValueId, \n" +
                                "\t15 as EntityId, \n" +
                                "\tatrebs.AttributeEntryId as EntityElementId, \n" +
                                "\tatrvbiz.AttributeId as AttributeId, \n" +
                                "\tatrvbiz.Value as Value, \n" +
                                "\tatrvbiz.AttributeEntryId as AttributeEntryId, \n" +
                                "\tatrb.AttributeValueTypeId as AttributeValueTypeId, \n" +
                                "\tatreb.Name as DisplayValue, \n" +
                                "\tnull as EnabledRuleId, \n" +
                                "\tnull as RequiredRuleId, \n" +
                                "\tnull as MinimumValue, \n" +
                                "\tnull as MaximumValue, \n" +
                                "\tnull as Name, \n" +
                                "\t1 as Sequence, \n" +
                                "\tnull as DefaultValueAlgorithmId, \n" +
                                "\tnull as ValidationAlgorithmId,\n"
                                + "\tnull as VisibileRuleSetId, \n"
                                + "\tnull as ValidationRuleSetId,\n"
                                + "\t0 as LogHistory,\n"
                                + "\tnull as ThresholdSetId,\n"
                                + "\tnull as ThresholdId,\n"
                                + "\tatreb.ColorRGB \n" +
                                "from dbo_AttributeValue atrvbiz \n" +
                                "\tinner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId \n" +
                                "\tleft outer join dbo_AttributeEntry atreb on atreb.AttributeEntryId = atrvbiz.AttributeEntryId \n" +
                                "\tinner join dbo_AttributeEntry atrebs on atrebs.AttributeEntryId = atrvbiz.EntityElementId \n" +
                                "where \n" +
                                "\tatrvbiz.AttributeId in (@AttributeIds) \n" +
                                "\tand atrvbiz.EntityId = 17 \n" +
                                "\tand (IFNULL(atrvbiz.Value, atrvbiz.AttributeEntryId) is not null or atrb.AttributeValueTypeId in (8, 9, 10, 11))\n";
                        break;
                    case ProductCatalogEntry:
                        // Catalog entry branch. Stored values are keyed by product, and every
                        // catalog entry whose ProductId matches receives its own copy of the row
                        // under its catalog entry id.
                        querysPart = "select atrvbiz.AttributeValueId as AttributeValueId, "
                                + "@EntityId as EntityId, "
                                + "prdce.ProductCatalogEntryId as EntityElementId, "
                                + "atrvbiz.AttributeId as AttributeId, "
                                + "atrvbiz.Value as Value, "
                                + "atrvbiz.AttributeEntryId as AttributeEntryId, "
                                + "atrb.AttributeValueTypeId as AttributeValueTypeId, "
                                + "ifnull(ose.Name, ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, atreb.Name))))) as DisplayValue, "
                                + "null as EnabledRuleId, "
                                + "null as RequiredRuleId, "
                                + "null as MinimumValue, "
                                + "null as MaximumValue, "
                                + "null as Name, "
                                + "1 as Sequence, "
                                + "null as DefaultValueAlgorithmId, "
                                + "null as ValidationAlgorithmId,"
                                + "null as VisibileRuleSetId, "
                                + "null as ValidationRuleSetId, "
                                + "0 as LogHistory, "
                                + "null as ThresholdSetId, "
                                + "atrvbiz.ThresholdId, "
                                + "atreb.ColorRGB "
                                + "from dbo_AttributeValue atrvbiz "
                                + "inner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId "
                                + "inner join dbo_ProductCatalogEntry prdce ON prdce.ProductId = atrvbiz.EntityElementId and atrvbiz.EntityId = 82 "
                                + "left outer join dbo_AttributeEntry atreb on atreb.AttributeEntryId = atrvbiz.AttributeEntryId "
                                + "left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId "
                                + "and terr.TerritoryId = atrvbiz.AttributeEntryId "
                                + "left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId = atrvbiz.AttributeEntryId "
                                + "left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) "
                                + "and pr.PartyRoleId = atrvbiz.AttributeEntryId "
                                + "and not (atrvbiz.Value is not null AND atrvbiz.Value = '0' and atrb.AttributeValueTypeId = 6) "
                                + "left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId "
                                + "and s.StatusId = atrvbiz.AttributeEntryId "
                                + "left outer join dbo_OrgStructureEntry ose "
                                + "on (atrb.ValuesFromEntityId = 4 or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId > 0)) and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId "
                                + "and ose.OrgStructureEntryId = ifnull(atrvbiz.AttributeEntryId, atrb.DefaultValueEntryId) "
                                + "where atrvbiz.AttributeId in (@AttributeIds) "
                                + "and prdce.ProductCatalogEntryId in (@EntityElementIds) "
                                + "and (IFNULL(atrvbiz.Value, atrvbiz.AttributeEntryId) is not null or atrb.AttributeValueTypeId in (8, 9, 10, 11))";
                        break;
                    case Inventory:
                        // Inventory branch. The stored element id is matched against inventory
                        // entry ids. @EntityId only sets the reported EntityId column, and there
                        // is no DisplayValue from the org structure.
                        querysPart = "select atrvbiz.AttributeValueId as AttributeValueId, "
                                + "@EntityId as EntityId, "
                                + "inve.InventoryEntryId as EntityElementId, "
                                + "atrvbiz.AttributeId as AttributeId, "
                                + "atrvbiz.Value as Value, "
                                + "atrvbiz.AttributeEntryId as AttributeEntryId, "
                                + "atrb.AttributeValueTypeId as AttributeValueTypeId, "
                                + "ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, atreb.Name)))) as DisplayValue, "
                                + "null as EnabledRuleId, "
                                + "null as RequiredRuleId, "
                                + "null as MinimumValue, "
                                + "null as MaximumValue, "
                                + "null as Name, "
                                + "1 as Sequence, "
                                + "null as DefaultValueAlgorithmId, "
                                + "null as ValidationAlgorithmId,"
                                + "null as VisibileRuleSetId, "
                                + "null as ValidationRuleSetId, "
                                + "0 as LogHistory, "
                                + "null as ThresholdSetId, "
                                + "atrvbiz.ThresholdId, "
                                + "atreb.ColorRGB "
                                + "from dbo_AttributeValue atrvbiz "
                                + "inner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId "
                                + "inner join dbo_InventoryEntry inve ON inve.InventoryEntryId = atrvbiz.EntityElementId and inve.EntryEntityId = 82 "
                                + "left outer join dbo_AttributeEntry atreb on atreb.AttributeEntryId = atrvbiz.AttributeEntryId "
                                + "left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId "
                                + "and terr.TerritoryId = atrvbiz.AttributeEntryId "
                                + "left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId = atrvbiz.AttributeEntryId "
                                + "left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) "
                                + "and pr.PartyRoleId = atrvbiz.AttributeEntryId "
                                + "and not (atrvbiz.Value is not null AND atrvbiz.Value = '0' and atrb.AttributeValueTypeId = 6) "
                                + "left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId "
                                + "and s.StatusId = atrvbiz.AttributeEntryId "
                                + "where atrvbiz.AttributeId in (@AttributeIds) "
                                + "and inve.InventoryEntryId in (@EntityElementIds) "
                                + "and (IFNULL(atrvbiz.Value, atrvbiz.AttributeEntryId) is not null or atrb.AttributeValueTypeId in (8, 9, 10, 11))";
                        break;
                    default:
                        // Default branch for any other entity type: values are filtered directly
                        // by the entity id and the element id list.
                        querysPart = "select atrvbiz.AttributeValueId as AttributeValueId, "
                                + "atrvbiz.EntityId as EntityId, "
                                + "atrvbiz.EntityElementId as EntityElementId, "
                                + "atrvbiz.AttributeId as AttributeId, "
                                + "atrvbiz.Value as Value, "
                                + "atrvbiz.AttributeEntryId as AttributeEntryId, "
                                + "atrb.AttributeValueTypeId as AttributeValueTypeId, "
                                + "ifnull(ose.Name, ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, atreb.Name))))) as DisplayValue, "
                                + "null as EnabledRuleId, "
                                + "null as RequiredRuleId, "
                                + "null as MinimumValue, "
                                + "null as MaximumValue, "
                                + "null as Name, "
                                + "1 as Sequence, "
                                + "null as DefaultValueAlgorithmId, "
                                + "null as ValidationAlgorithmId,"
                                + "null as VisibileRuleSetId, "
                                + "null as ValidationRuleSetId, "
                                + "0 as LogHistory, "
                                + "null as ThresholdSetId, "
                                + "null as ThresholdId, "
                                + "atreb.ColorRGB "
                                + "from dbo_AttributeValue atrvbiz "
                                + "inner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId "
                                + "left outer join dbo_AttributeEntry atreb on atreb.AttributeEntryId = atrvbiz.AttributeEntryId "
                                + "left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId "
                                + "and terr.TerritoryId = atrvbiz.AttributeEntryId "
                                + "left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId = atrvbiz.AttributeEntryId "
                                + "left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) "
                                + "and pr.PartyRoleId = atrvbiz.AttributeEntryId "
                                + "and not (atrvbiz.Value is not null AND atrvbiz.Value = '0' and atrb.AttributeValueTypeId = 6) "
                                + "left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId "
                                + "and s.StatusId = atrvbiz.AttributeEntryId "
                                + "left outer join dbo_OrgStructureEntry ose "
                                + "on (atrb.ValuesFromEntityId = 4 or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId > 0)) and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId "
                                + "and ose.OrgStructureEntryId = ifnull(atrvbiz.AttributeEntryId, atrb.DefaultValueEntryId) "
                                + "where atrvbiz.AttributeId in (@AttributeIds) and atrvbiz.EntityId = @EntityId "
                                + "and atrvbiz.EntityElementId in (@EntityElementIds) "
                                + "and (IFNULL(atrvbiz.Value, atrvbiz.AttributeEntryId) is not null or atrb.AttributeValueTypeId in (8, 9, 10, 11))";
                }

                // The attribute list for this entity becomes comma-separated text through CSVUtil,
                // and the element list below is looked up and converted the same way.
                List<Integer> attributeIds = entitiesAttributes.get(entityId);
                String attributeIdsText = CSVUtil.arrayListToString(attributeIds);

                List<Integer> elementsIds = entitiesElements.get(entityId);
                String elementsIdsText = CSVUtil.arrayListToString(elementsIds);

                // @EntityId is replaced first. This leaves @EntityElementIds intact, because that
                // name differs from @EntityId right after '@Entity'. The entity id is an int, so
                // the inserted text is plain digits.
                querysPart = querysPart.replace("@EntityId", String.valueOf(entityId));
                querysPart = querysPart.replace("@AttributeIds", attributeIdsText);
                querysPart = querysPart.replace("@EntityElementIds", elementsIdsText);

                //Dodanie czesci zapytania do zaptania glownego
                queryBuilder.append(querysPart);

                // union is written between parts but not after the last. Because it is union
                // rather than union all, identical rows from two parts appear only once.
                if (i < size - 1)
                {
                    queryBuilder.append("\n");
                    queryBuilder.append("union");
                    queryBuilder.append("\n");
                }
            }

            // ORDER BY applies to the whole union, so all rows of one entity and element arrive
            // one after another. The grouping loop below depends on that order.
            queryBuilder.append(" ORDER BY EntityId, EntityElementId, AttributeId");

            //Wykonanie zapytania
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(queryBuilder.toString());

            // The combined text has no bound parameters; every id was inserted as text above.
            IDataReader reader = _connector.executeReader(query);
            // Holds the values of the element being read, keyed by attribute id. Several rows of
            // one multiple-choice attribute merge into one value in this map.
            Map<Integer, AttributeValue> tmpMap = new HashMap<>();
            int[] indexTable = createIndexTable(reader);

            // -1 means no row has been read yet, so the first row never triggers a flush.
            int lastEntityId = -1;
            int lastEntityElementId = -1;
            while (reader.nextResult())
            {
                int entityId = reader.getInt32(indexTable[1]);
                // A null element id reads as 0, the same rule readRow applies.
                Integer entityElementId = Integer.valueOf(reader.isDBNull(indexTable[2]) ? 0 : reader.getInt32(indexTable[2]));

                // A change of entity or element moves the gathered values into the result and
                // starts a fresh map. Example: rows (entity 5, element 1, attribute 10), (5, 1,
                // 11) and (5, 2, 10) flush attributes 10 and 11 when the third row arrives; the
                // final flush after the loop adds attribute 10 of element 2.
                if ((entityId != lastEntityId) || (entityElementId != lastEntityElementId))
                {
                    if (lastEntityId != -1)
                    {
                        result.addAll(tmpMap.values());
                        tmpMap.clear();
                    }
                    lastEntityElementId = entityElementId;
                    lastEntityId = entityId;
                }

                // readRow runs with a null owner entity, so the returned values have no parent.
                readRow(reader, indexTable, tmpMap, null);
            }
            // Adds the last group, which no element change flushes. If no row was read, the map is
            // empty and nothing is added.
            result.addAll(tmpMap.values());

            reader.close();
        }

        return result;
    }

    /**
     * Reads the stored row of one photo or binary attribute together with its assignment rules,
     * and returns the single value built from it, or null.
     */
    public AttributeValue findPhotos(EntityElement parentEntity, int attributeId, int entityId, int entityElementId) throws Exception
    {
        DbExecuteSingleQuery query;

        // For catalog entries the value is read from the product behind the entry. The @EntityId
        // parameter is still bound below, but the catalog text does not refer to it.
        if (entityId == EntityType.ProductCatalog.getValue())
        {
            query = new DbExecuteSingleQuery(
                    "select atrvbiz.AttributeValueId as AttributeValueId, \n" +
                            "atrvbiz.EntityId as EntityId, \n" +
                            "atrvbiz.EntityElementId as EntityElementId, \n" +
                            "atrb.AttributeId as AttributeId, \n" +
                            "atrvbiz.Value as Value, \n" +
                            "atrvbiz.AttributeEntryId as AttributeEntryId, \n" +
                            "atrb.AttributeValueTypeId as AttributeValueTypeId, \n" +
                            "null as DisplayValue, \n" +
                            "atrab.EnabledRuleId as EnabledRuleId, \n" +
                            "atrab.RequiredRuleId as RequiredRuleId, \n" +
                            "atrb.MimiumValue as MinimumValue, \n" +
                            "atrb.MaximumValue as MaximumValue, \n" +
                            "atrb.Name as Name, \n" +
                            "atrab.Sequence as Sequence, \n" +
                            "null as DefaultValueAlgorithmId, \n" +
                            "atrab.ValidationAlgorithmId as ValidationAlgorithmId, \n" +
                            "atrab.VisibileRuleSetId, \n" +
                            "atrab.ValidationRuleSetId, \n" +
                            "atrab.LogHistory, \n" +
                            "atrab.AttributeAssignmentId, \n" +
                            "atrab.ThresholdSetId, \n" +
                            "atrvbiz.ThresholdId, \n" +
                            "null as ColorRGB \n" +
                            "from \n" +
                            "dbo_AttributeValue atrvbiz \n" +
                            "inner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId \n" +
                            "inner join dbo_AttributeAssignment atrab on atrab.AttributeId = atrb.AttributeId \n" +
                            "inner join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = @EntityElementId \n" +
                            "where \n" +
                            "atrvbiz.AttributeId = @AttributeId \n" +
                            "and atrvbiz.EntityId = 82 \n" +
                            "and atrvbiz.EntityElementId = pce.ProductId");

        }
        else
        {
            query = new DbExecuteSingleQuery(
                    "select atrvbiz.AttributeValueId as AttributeValueId, \n" +
                            "atrvbiz.EntityId as EntityId, \n" +
                            "atrvbiz.EntityElementId as EntityElementId, \n" +
                            "atrb.AttributeId as AttributeId, \n" +
                            "atrvbiz.Value as Value, \n" +
                            "atrvbiz.AttributeEntryId as AttributeEntryId, \n" +
                            "atrb.AttributeValueTypeId as AttributeValueTypeId, \n" +
                            "null as DisplayValue, \n" +
                            "atrab.EnabledRuleId as EnabledRuleId, \n" +
                            "atrab.RequiredRuleId as RequiredRuleId, \n" +
                            "atrb.MimiumValue as MinimumValue, \n" +
                            "atrb.MaximumValue as MaximumValue, \n" +
                            "atrb.Name as Name, \n" +
                            "atrab.Sequence as Sequence, \n" +
                            "null as DefaultValueAlgorithmId, \n" +
                            "atrab.ValidationAlgorithmId as ValidationAlgorithmId, \n" +
                            "atrab.VisibileRuleSetId, \n" +
                            "atrab.ValidationRuleSetId, \n" +
                            "atrab.LogHistory, \n" +
                            "atrab.AttributeAssignmentId, \n" +
                            "atrab.ThresholdSetId, \n" +
                            "atrvbiz.ThresholdId, \n" +
                            "null as ColorRGB \n" +
                            "from \n" +
                            "dbo_AttributeValue atrvbiz \n" +
                            "inner join dbo_Attribute atrb on atrvbiz.AttributeId = atrb.AttributeId \n" +
                            "inner join dbo_AttributeAssignment atrab on atrab.AttributeId = atrb.AttributeId \n" +
                            "where \n" +
                            "atrvbiz.AttributeId = @AttributeId \n" +
                            "and atrvbiz.EntityId = @EntityId \n" +
                            "and atrvbiz.EntityElementId = @EntityElementId");

        }

        // Parameters are added after the text is chosen; each text uses only the placeholders it
        // needs.
        query.addSingleParameter("@AttributeId", DbType.Integer, attributeId);
        query.addSingleParameter("@EntityId", DbType.Integer, entityId);
        query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);

        IDataReader reader = _connector.executeReader(query);

        int[] indexTable = this.createIndexTable(reader);
        // createResult reads every row into a map keyed by attribute id. When several assignment
        // rows match one attribute, the object built from the last row replaces the earlier ones.
        Map<Integer, AttributeValue> resultMap = this.createResult(reader, indexTable, parentEntity);

        reader.close();

        AttributeValue result = null;
        // Returns one value from the map, or null when no stored row matched.
        if (resultMap != null && !resultMap.isEmpty())
        {
            Collection<AttributeValue> collection = resultMap.values();
            if (!collection.isEmpty())
            {
                result = collection.iterator().next();
            }
        }

        return result;
    }

    /**
     * Returns the distinct attribute ids assigned to one entity element. If either id is null, the
     * query is skipped and an empty list is returned.
     */
    public List<Integer> getAssignedAttributes(Integer entityId, Integer entityElementId) throws LibraryException
    {
        List<Integer> result = new ArrayList<Integer>();
        if ((entityId != null) && (entityElementId != null))
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
            parameterList.add(entityIdParam);

            DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
            parameterList.add(entityElementIdParam);

            String queryText = "select distinct AttributeId from dbo_AttributeAssignment " +
                    "where EntityId = @EntityId and EntityElementId = @EntityElementId";
            query.setQueryTemplate(queryText);
            query.setParameterList(parameterList);

            IDataReader reader = _connector.executeReader(query);

            // One id per distinct row; the list follows reader order.
            while (reader.nextResult())
            {
                Integer attributeId = reader.getInt32(0);
                result.add(attributeId);
            }

            reader.close();

            return result;
        }

        return result;
    }

    /**
     * Reads a feature attribute of the list entry selected for an element. loadParameter binds all
     * four ids, then executeQuery converts the rows according to the feature attribute's value
     * type.
     */
    public Object getAttributeAttributeValue(Integer entityId, Integer entityElementId, Integer attributeId, Integer featureAttributeId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        this.loadParameter(query, entityId, entityElementId, attributeId, featureAttributeId);

        // See the SelectValueAttributeValue constant for how av2 leads to the entry and av to the
        // feature value.
        final String querySelect = "select\n" +
                "  av.Value as Value,\n" +
                "  av.AttributeEntryId as AttributeEntryId,\n" +
                "  att.AttributeValueTypeId as AttributeValueTypeId\n" +
                "from\n" +
                "  dbo_AttributeValue av\n" +
                "  join dbo_Attribute att on att.AttributeId = av.AttributeId\n" +
                "  join dbo_AttributeValue av2 on av.EntityElementId = av2.AttributeEntryId\n" +
                "    and av2.EntityId = @EntityId\n" +
                "    and av2.EntityElementId = @EntityElementId\n" +
                "    and av2.AttributeId = @AttributeId\n" +
                "where\n" +
                "  av.EntityId = 17\n" +
                "  and av.AttributeId = @FeatureAttributeId";

        // executeQuery sets the text on the query before running it.
        Object result = this.executeQuery(query, querySelect);

        return result;
    }

    public Object getAttributeEntryAttributeValue(Integer entityElementId, Integer featureAttributeId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        this.loadParameter(query, null, entityElementId, null, featureAttributeId);

        final String querySelect = "select\n" +
                "  av.Value as Value,\n" +
                "  av.AttributeEntryId as AttributeEntryId,\n" +
                "  att.AttributeValueTypeId as AttributeValueTypeId\n" +
                "from\n" +
                "  dbo_AttributeValue av\n" +
                "  join dbo_Attribute att on att.AttributeId = av.AttributeId\n" +
                "where\n" +
                "  av.EntityId = 17\n" +
                "  and av.AttributeId = @FeatureAttributeId\n" +
                "  and av.EntityElementId = @EntityElementId\n";

        Object result = this.executeQuery(query, querySelect);

        return result;
    }

    //endregion

	public Integer getAttributeValueId(Integer entityId, Integer entityElementId, Integer attributeId)
		throws LibraryException
	{
		// Primary key of the stored row for one entity, attribute and element, or null when the
		// scalar is absent. distinct does not guarantee a single row, and executeScalar keeps the
		// first.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(
			"select distinct " +
			"\tav.AttributeValueId " +
			"from dbo_AttributeValue av " +
			"where " +
			"\tav.AttributeId = @AttributeId " +
			"\tand av.EntityId = @EntityId " +
			"\tand av.EntityElementId = @EntityElementId" );
		this.loadParameter(query, entityId, entityElementId, attributeId, null);
		Integer result = (Integer) _connector.executeScalar(query);
		return result;
	}

	/**
	 * Both id lists arrive as text and are spliced in as they are, so each must already be valid
	 * SQL list text. A null or empty argument returns an empty list without running a query.
	 */
	public List<Integer> getElementsWithOneOfManyValue(String attributeIds, Integer entityId, String entityElementIds) throws Exception
	{
		List<Integer> result = new ArrayList<Integer>();

		if (attributeIds != null && !attributeIds.isEmpty() &&
			entityId != null &&
			entityElementIds != null && !entityElementIds.isEmpty())
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			List<DbParameter> parameterList = new ArrayList<DbParameter>();

			DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, entityId);
			parameterList.add(entityIdParam);

			String queryText =
				"select distinct " +
				"\tav.EntityElementId " +
				"from dbo_AttributeValue av " +
				"where " +
				"\tav.AttributeId in (@AttributeIds) " +
				"\tand av.EntityId = @EntityId " +
				"\tand av.EntityElementId in (@EntityElementIds)";

			// Element ids are replaced before attribute ids; the two placeholder names do not
			// overlap, so the order has no effect.
			queryText = queryText.replace("@EntityElementIds", entityElementIds);
			queryText = queryText.replace("@AttributeIds", attributeIds);

			query.setQueryTemplate(queryText);
			query.setParameterList(parameterList);

			// Runs through the connector of the DataBaseManager singleton, not the repository's
			// _connector.
			DbManager dbManager = DataBaseManager.getInstance().getDbManager();
			IDbConnector connector = dbManager.getDbConnector();
			IDataReader reader = connector.executeReader(query);

			// One element id per distinct row. An element appears once even when several of the
			// attributes match it.
			while (reader.nextResult())
			{
				Integer entityElementId = reader.getInt32(0);
				result.add(entityElementId);
			}
			reader.close();
		}

		return result;
	}

	/**
	 * Distinct selected entry ids of one attribute across the given elements. Null ids or an empty
	 * element list return an empty list without running a query.
	 */
	public List<Integer> getOneOfManyValuesForElements(Integer attributeId, Integer entityId, String entityElementIds) throws Exception
	{
		List<Integer> result = new ArrayList<Integer>();

		if (attributeId != null && entityId != null && entityElementIds != null && !entityElementIds.isEmpty())
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			List<DbParameter> parameterList = new ArrayList<DbParameter>();

			DbParameterSingleValue attributeIdParam = createParameter("@AttributeId", DbType.Integer, attributeId);
			parameterList.add(attributeIdParam);

			DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, entityId);
			parameterList.add(entityIdParam);

			String queryText =
				"select distinct " +
				"\tav.AttributeEntryId " +
				"from dbo_AttributeValue av " +
				"where " +
				"\tav.AttributeId = @AttributeId " +
				"\tand av.EntityId = @EntityId " +
				"\tand av.EntityElementId in (@EntityElementIds)";

			// Only the element list is spliced in as text; the attribute and entity ids stay bound
			// parameters.
			queryText = queryText.replace("@EntityElementIds", entityElementIds);

			query.setQueryTemplate(queryText);
			query.setParameterList(parameterList);

			// Uses the singleton's connector, as getElementsWithOneOfManyValue does.
			DbManager dbManager = DataBaseManager.getInstance().getDbManager();
			IDbConnector connector = dbManager.getDbConnector();
			IDataReader reader = connector.executeReader(query);

			while (reader.nextResult())
			{
				Integer attributeEntryId = reader.getInt32(0);
				result.add(attributeEntryId);
			}
			reader.close();
		}

		return result;
	}
	
	/**
	 * Merges with replaceNotEmptyValue set to true.
	 */
	public <T extends AttributeValue> void mergeAttributes(Map<Integer, T> entityAttributes, Map<Integer, T> attributes)
		throws Exception
	{
		mergeAttributes(entityAttributes, attributes, true);
	}

	/**
	 * Copies values from attributes into the matching objects of entityAttributes, matched by
	 * attribute id. The target objects are changed in place, and no map entry is added or removed.
	 * A null map on either side makes this a no-op.
	 */
	public <T extends AttributeValue> void mergeAttributes(Map<Integer, T> entityAttributes, Map<Integer, T> attributes, boolean replaceNotEmptyValue)
		throws Exception
	{
		if ((entityAttributes == null) || (attributes == null))
		{
			return;
		}

		for (Entry<Integer, T> attributeValue : attributes.entrySet())
		{
			Integer attributeId = attributeValue.getKey();
			// Attributes present only in the incoming map are ignored.
			if (entityAttributes.containsKey(attributeId))
			{
				AttributeValue tmp = entityAttributes.get(attributeId);
				// The type of the existing object selects the cast, so the incoming object must be
				// of the same subclass, or the cast throws ClassCastException.
				AttributeValueType type = tmp.getAttributeType();

				switch (type)
				{
				case Text:
					AttributeTextValue textValue = (AttributeTextValue) tmp;
					AttributeTextValue newTextValue = (AttributeTextValue) attributeValue.getValue();
					// copyValues takes the incoming value first and the target second. What
					// replaceNotEmptyValue controls is decided inside copyValues.
					AttributeTextValue.copyValues(newTextValue, textValue, replaceNotEmptyValue);
					break;

				case Integer:
					AttributeIntegerValue intValue = (AttributeIntegerValue) tmp;
					AttributeIntegerValue newIntValue = (AttributeIntegerValue) attributeValue.getValue();
					AttributeIntegerValue.copyValues(newIntValue, intValue, replaceNotEmptyValue);

					break;

				case Decimal:
					AttributeDecimalValue decimalValue = (AttributeDecimalValue) tmp;
					AttributeDecimalValue newDecimalValue = (AttributeDecimalValue) attributeValue.getValue();
					AttributeDecimalValue.copyValues(newDecimalValue, decimalValue, replaceNotEmptyValue);

					break;

				case Boolean:
					AttributeBooleanValue booleanValue = (AttributeBooleanValue) tmp;
					AttributeBooleanValue newBooleanValue = (AttributeBooleanValue) attributeValue.getValue();
					AttributeBooleanValue.copyValues(newBooleanValue, booleanValue, replaceNotEmptyValue);
					break;

				case OneOfMany:
					AttributeOneOfManyValue oneOfManyValue = (AttributeOneOfManyValue) tmp;
					AttributeOneOfManyValue newOneOfManyValue = (AttributeOneOfManyValue) attributeValue.getValue();
					AttributeOneOfManyValue.copyValues(newOneOfManyValue, oneOfManyValue, replaceNotEmptyValue);

					break;

				case ManyOfMany:
					AttributeManyOfManyValue manyOfManyValue = (AttributeManyOfManyValue) tmp;
					AttributeManyOfManyValue newManyOfManyValue = (AttributeManyOfManyValue) attributeValue.getValue();
					AttributeManyOfManyValue.copyValues(newManyOfManyValue, manyOfManyValue, replaceNotEmptyValue);

					break;

				case DateTime:
					AttributeDateTimeValue dateTimeValue = (AttributeDateTimeValue) tmp;
					AttributeDateTimeValue newDateTimeValue = (AttributeDateTimeValue) attributeValue.getValue();
					AttributeDateTimeValue.copyValues(newDateTimeValue, dateTimeValue, replaceNotEmptyValue);

					break;

				case ShortDate:
					AttributeShortDateValue shortDateValue = (AttributeShortDateValue) tmp;
					AttributeShortDateValue newShortDateValue = (AttributeShortDateValue) attributeValue.getValue();
					AttributeShortDateValue.copyValues(newShortDateValue, shortDateValue, replaceNotEmptyValue);

					break;

				case Time:
					AttributeTimeValue timeValue = (AttributeTimeValue) tmp;
					AttributeTimeValue newTimeValue = (AttributeTimeValue) attributeValue.getValue();
					AttributeTimeValue.copyValues(newTimeValue, timeValue, replaceNotEmptyValue);

					break;

				// Binary, photo, collection and HTML values are not merged.
				default:
					break;
				}
			}
		}
	}

	/**
	 * Dispatches on entity state: New inserts, Changed updates, Deleted removes, Unchanged does
	 * nothing. The return is the item that insertEntity or updateEntity hands back, or null after
	 * a delete. Any other state throws a translated LibraryException.
	 */
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		switch (item.getState())
		{
		case New:
			item = this.insertEntity((AttributeValue) item);
			break;

		case Changed:
			item = this.updateEntity((AttributeValue) item);
			break;

		// An unchanged item is returned as it is, with no database access.
		case Unchanged:
			break;

		// deleteEntity returns null, so a caller that keeps the result loses the reference to the
		// deleted item.
		case Deleted:
			item = this.deleteEntity((AttributeValue) item);
			break;

		default:
			throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobs\u0142ugiwany stan encji.", ContextType.Error));
		}

		return item;
	}

	/**
	 * Sends each value through modify in map order. A null map is ignored.
	 */
	public void modifyAttributeList(Map<Integer, AttributeValue> attributes)
		throws Exception
	{
		if (attributes == null)
		{
			return;
		}

		// Each item is written in its own transaction, so a failure partway leaves earlier items
		// written.
		for (AttributeValue item : attributes.values())
		{
			this.modify(item);
		}
	}

	/**
	 * Writes the owning row of each binary value, then its content through the binary repository.
	 * Values without content are skipped entirely, whatever their state.
	 */
	public void modifyBinaryList(Map<Integer, AttributeBinaryValue> attributes, int entityElementId)
		throws Exception
	{
		for (AttributeBinaryValue item : attributes.values())
		{
			if (item.hasValue())
			{
				// The element id is aligned with the element being saved, because the row stores
				// it.
				if (item.getEntityElementId() != entityElementId)
				{
					item.setEntityElementId(entityElementId);
				}

				// Kept because insertEntity and updateEntity set the state to Unchanged. Restoring
				// it afterwards lets the binary repository see whether the content is new, changed
				// or deleted.
				EntityState origState = item.getState();

				this.modify(item);

				Integer attributeValueId = item.getAttributeValueId();
				item.setAttributeValueId(attributeValueId);

				item.setState(origState);
				// Runs after the dbo_AttributeValue row is written, so the content is saved with
				// the state the value had when this loop reached it.
				_binaryRepository.modify(item);
			}
		}
	}

	/**
	 * For each binary collection, empty collections are skipped. The owning row is written first
	 * so its id is known; then every child with content is stamped with the attribute, entity,
	 * element and owning row id and saved through the binary repository.
	 */
	public void modifyBinaryListList(Map<Integer, AttributeBinaryCollectionValue> attributes, int entityElementId)
		throws Exception
	{
		for (Entry<Integer, AttributeBinaryCollectionValue> item : attributes.entrySet())
		{
			Integer attributeId = item.getKey();
			AttributeBinaryCollectionValue attributeValue = item.getValue();
			List<AttributeBinaryValue> collection = attributeValue.getValue();

			if (collection.isEmpty())
			{
				continue;
			}

			// The owning row moves to the element being saved before it is written.
			if (attributeValue.getEntityElementId() != entityElementId)
			{
				attributeValue.setEntityElementId(entityElementId);
			}

			this.modify(attributeValue);
			// After an insert this is the pooled key that insertEntity assigned. The children must
			// carry it to stay linked to their owner.
			Integer attributeValueId = attributeValue.getId();

			for (AttributeBinaryValue value : collection)
			{
				if (value.hasValue())
				{
					// The attribute id comes from the map key, not from the child, so the map keys
					// must be attribute ids.
					value.setAttributeId(attributeId);
					value.setEntityId(item.getValue().getEntityId());
					value.setEntityElementId(entityElementId);
					value.setAttributeValueId(attributeValueId);

					_binaryRepository.modify(value);
				}
			}
		}
	}

	/**
	 * Same flow as binary collections: the HTML value's parts are binary values linked to the
	 * owning row's id and written through the binary repository.
	 */
	public void modifyHTMLList(Map<Integer, AttributeHTMLValue> attributes, int entityElementId)
		throws Exception
	{
		for (Entry<Integer, AttributeHTMLValue> item : attributes.entrySet())
		{
			Integer attributeId = item.getKey();
			AttributeHTMLValue attributeValue = item.getValue();
			List<AttributeBinaryValue> collection = attributeValue.getValue();

			if (collection.isEmpty())
			{
				continue;
			}

			if (attributeValue.getEntityElementId() != entityElementId)
			{
				attributeValue.setEntityElementId(entityElementId);
			}

			// The owning row is written first so that getId below returns its key.
			modify(attributeValue);
			Integer attributeValueId = attributeValue.getId();

			for (AttributeBinaryValue value : collection)
			{
				if (value.hasValue())
				{
					value.setAttributeId(attributeId);
					value.setEntityId(item.getValue().getEntityId());
					value.setEntityElementId(entityElementId);
					value.setAttributeValueId(attributeValueId);

					_binaryRepository.modify(value);
				}
			}
		}
	}

	/**
	 * Every multiple-choice value is moved to the given element and written. Unlike the binary
	 * methods, there is no content check, and the element id is set without comparing it first.
	 */
	public void modifyListList(Map<Integer, AttributeManyOfManyValue> attributes, int entityElementId)
		throws Exception
	{
		for (AttributeManyOfManyValue item : attributes.values())
		{
			item.setEntityElementId(entityElementId);
			this.modify(item);
		}
	}

	/**
	 * Single-choice values are moved to the given element. A changed value with nothing left to
	 * store is turned into a delete.
	 */
	public void modifyOneOfManyList(Map<Integer, AttributeOneOfManyValue> attributes, int entityElementId)
		throws Exception
	{
		for (AttributeOneOfManyValue item : attributes.values())
		{
			item.setEntityElementId(entityElementId);

			// With no selected entry and no entry id, canBeSaved is false. Marking the item
			// Deleted first means modify calls deleteEntity directly, and history records the
			// removal with null end values. A New item in the same situation is passed on
			// unchanged, and insertEntity skips it.
			if (!this.canBeSaved(item) && item.getState() == EntityState.Changed)
			{
				item.setState(EntityState.Deleted);
			}

			this.modify(item);
		}
	}

	/**
	 * Photo counterpart of modifyBinaryList. The row is written, the state from before the write
	 * is restored, and the photo repository then saves the content.
	 */
	public void modifyPhotoList(Map<Integer, AttributePhotoValue> attributes, int entityElementId)
		throws Exception
	{
		for (AttributePhotoValue item : attributes.values())
		{
			if (item.hasValue())
			{
				if (item.getEntityElementId() != entityElementId)
				{
					item.setEntityElementId(entityElementId);
				}

				// Needed because modify leaves the item Unchanged, while the photo repository must
				// see the state from before the write.
				EntityState origState = item.getState();

				this.modify(item);

				Integer attributeValueId = item.getAttributeValueId();
				item.setAttributeValueId(attributeValueId);

				item.setState(origState);
				_photoRepository.modify(item);
			}
		}
	}

	/**
	 * Photo collection counterpart of modifyBinaryListList. Children with content are linked to
	 * the owning row and saved through the photo repository.
	 */
	public void modifyPhotoListList(Map<Integer, AttributePhotoCollectionValue> attributes, int entityElementId)
		throws Exception
	{
		for (Entry<Integer, AttributePhotoCollectionValue> item : attributes.entrySet())
		{
			Integer attributeId = item.getKey();
			AttributePhotoCollectionValue attributeValue = item.getValue();
			List<AttributePhotoValue> collection = attributeValue.getValue();

			if (collection.isEmpty())
			{
				continue;
			}

			if (attributeValue.getEntityElementId() != entityElementId)
			{
				attributeValue.setEntityElementId(entityElementId);
			}

			this.modify(attributeValue);

			// Holds the owning row's key once modify has inserted or updated it.
			Integer attributeValueId = attributeValue.getId();

			for (AttributePhotoValue value : collection)
			{
				if (value.hasValue())
				{
					value.setAttributeId(attributeId);
					value.setEntityId(item.getValue().getEntityId());
					value.setEntityElementId(entityElementId);
					value.setAttributeValueId(attributeValueId);

					_photoRepository.modify(value);
				}
			}
		}
	}

	/**
	 * Moves every value to the given element and writes it. Values are not filtered here;
	 * insertEntity and updateEntity decide through canBeSaved whether anything is stored.
	 */
	public void modifySimpleList(Map<Integer, AttributeValue> attributes, int entityElementId)
		throws Exception
	{
		for (AttributeValue item : attributes.values())
		{
			item.setEntityElementId(entityElementId);

			this.modify(item);
		}
	}
	
	/**
	 * Must be called before a read whose rows may use a default value algorithm, because readRow
	 * evaluates those algorithms against this object.
	 */
	public void setAlgorithmContextEntity(Object algorithmContextEntity)
	{
		_algorithmContextEntity = algorithmContextEntity;
	}
	
	/**
	 * Copies default values from attributes into the matching objects of entityAttributes. It acts
	 * only where the target is a new value still without a value, or always when
	 * useAsDefaultAlways is true. A null map on either side makes it a no-op.
	 */
	public <T extends AttributeValue> void useAsDefaultValues(Map<Integer, T> entityAttributes, Map<Integer, T> attributes, 
			boolean useAsDefaultAlways, boolean isNewDocument)
			throws Exception
	{
		if ((entityAttributes == null) || (attributes == null))
		{
			return;
		}

		for (Entry<Integer, T> attributeValue : attributes.entrySet())
		{
			Integer attributeId = attributeValue.getKey();
			if (entityAttributes.containsKey(attributeId))
			{
				AttributeValue tmpAttribute = entityAttributes.get(attributeId);
				AttributeValueType valueType = tmpAttribute.getAttributeType();
				AttributeValue sourceAttributeValue = attributeValue.getValue();

				EntityState state = tmpAttribute.getState();
				// Example: a target in state New with a null value gives true. A target loaded as
				// Unchanged that holds a value gives false unless useAsDefaultAlways is true, in
				// which case its value is overwritten whatever its state.
				boolean isValueNew = (state.equals(EntityState.New) && (tmpAttribute.getValue() == null)) || useAsDefaultAlways;
				if (isValueNew)
				{
					switch (valueType)
					{
						case Text:
							AttributeTextValue firstTextValue = (AttributeTextValue)sourceAttributeValue;
							AttributeTextValue secondTextValue = (AttributeTextValue)tmpAttribute;
							// The source is the first argument and the target the second. true
							// asks copyValues to replace a value that is already present.
							AttributeTextValue.copyValues(firstTextValue, secondTextValue, true);

							break;
						case Decimal:
							AttributeDecimalValue firstDecimalValue = (AttributeDecimalValue)sourceAttributeValue;
							AttributeDecimalValue secondDecimalValue = (AttributeDecimalValue)tmpAttribute;
							AttributeDecimalValue.copyValues(firstDecimalValue, secondDecimalValue, true);

							break;
						case Integer:
							AttributeIntegerValue firstIntegerValue = (AttributeIntegerValue)sourceAttributeValue;
							AttributeIntegerValue secondIntegerValue = (AttributeIntegerValue)tmpAttribute;
							AttributeIntegerValue.copyValues(firstIntegerValue, secondIntegerValue, true);

							break;
						case Boolean:
							AttributeBooleanValue firstBooleanValue = (AttributeBooleanValue)sourceAttributeValue;
							AttributeBooleanValue secondBooleanValue = (AttributeBooleanValue)tmpAttribute;
							AttributeBooleanValue.copyValues(firstBooleanValue, secondBooleanValue, true);

							break;
						case DateTime:
							AttributeDateTimeValue firstDateTimeValue = (AttributeDateTimeValue)sourceAttributeValue;
							AttributeDateTimeValue secondDateTimeValue = (AttributeDateTimeValue)tmpAttribute;
							AttributeDateTimeValue.copyValues(firstDateTimeValue, secondDateTimeValue, true);

							break;
						case ShortDate:
							AttributeShortDateValue firstShortDateValue = (AttributeShortDateValue)sourceAttributeValue;
							AttributeShortDateValue secondShortDateValue = (AttributeShortDateValue)tmpAttribute;
							AttributeShortDateValue.copyValues(firstShortDateValue, secondShortDateValue, true);

							break;
						case Time:
							AttributeTimeValue firstTimeValue = (AttributeTimeValue)sourceAttributeValue;
							AttributeTimeValue secondTimeValue = (AttributeTimeValue)tmpAttribute;
							AttributeTimeValue.copyValues(firstTimeValue, secondTimeValue, true);

							break;
						case OneOfMany:
							AttributeOneOfManyValue firstOneOfManyValue = (AttributeOneOfManyValue)sourceAttributeValue;
							AttributeOneOfManyValue secondOneOfManyValue = (AttributeOneOfManyValue)tmpAttribute;

							AttributeOneOfManyValue.copyValues(firstOneOfManyValue, secondOneOfManyValue, true);

							break;
						case ManyOfMany:
							AttributeManyOfManyValue firstManyOfManyValue = (AttributeManyOfManyValue)sourceAttributeValue;
							AttributeManyOfManyValue secondManyOfManyValue = (AttributeManyOfManyValue)tmpAttribute;

							AttributeManyOfManyValue.copyValues(firstManyOfManyValue, secondManyOfManyValue, true);

							break;
						// Binary, photo and HTML types receive no defaults.
						default:
							break;
					}

					// For a new document the target is forced to New, even if it was loaded as
					// Unchanged, so the next modify inserts it instead of updating.
					if (isNewDocument)
					{
						tmpAttribute.setState(EntityState.New);
					}
				}
			}
		}
	}
	
	/**
	 * Looks the algorithm up by id and evaluates it against the context entity. An id with no
	 * algorithm yields null, which readRow then uses as the current value.
	 */
	private Object calculateValueFromAlgorithm(int algorithmId)
			throws Exception
	{
		Algorithm algorithm =
			AlgorithmManager.getInstance().getAlgorithm(algorithmId);
		
		Object result = null;
		
		if(algorithm != null)
		{
			result = algorithm.evaluate(_algorithmContextEntity);
		}
		
		return result;
	}

	
	/**
	 * Decides whether a value has anything to store. A non-null value that is not an empty
	 * collection counts; failing that, a non-null AttributeEntryId counts. Example: a Text value
	 * '' is non-null and counts. A single-choice value with a null value and a null entry id does
	 * not. An empty multiple-choice list still counts, through the type rule below.
	 */
	private boolean canBeSaved(AttributeValue item)
	{
		boolean result = false;
		
		Object value = item.getValue();
		
		if (value != null)
		{
			if (value instanceof Collection)
			{
				if (((Collection) value).isEmpty())
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
			else
			{
				result = true;
			}
		}
		
		if (result == false)
		{
			// An entry id alone is enough, for values whose own value slot is empty.
			if (item.getAttributeEntryId() != null)
			{
				result = true;
			}
		}
		
		AttributeValueType attributeType = item.getAttributeType();
		
		// These types are always saved, whatever their current value
		if (attributeType == AttributeValueType.ManyOfMany ||
				attributeType == AttributeValueType.Binary || attributeType == AttributeValueType.BinaryCollection ||
				attributeType == AttributeValueType.Photo || attributeType == AttributeValueType.PhotoCollection)
		{
			result = true;
		}
		
		return result;
	}

	/**
	 * Loads the binary parts linked to this value and wraps them in one collection value. The
	 * state follows the id alone, and no afterCreation or afterLoad call is made, unlike
	 * setEntityState.
	 */
	private void createBinaryCollectionValue(Map<Integer, AttributeValue> result, EntityElement parentEntity, int attributeValueId,
			int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, int entityId, int entityElementId, 
			Integer requiredRuleId, Integer enabledRuleId, String name, Integer sequence, Integer defaultValueAlgorithmId, 
			Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId, Integer sortModeId) throws Exception
	{
		// An unsaved value, with id 0, is passed to findAll with a null AttributeValueId.
		EntityIdentity valueCollectionEntityIdentity = new EntityIdentity("AttributeValueId", attributeValueId == 0 ? null : attributeValueId);
		List<AttributeBinaryValue> binaryValueList = _binaryRepository.findAll(valueCollectionEntityIdentity,
			parentEntity, entityId, entityElementId, attributeId, attributeEntryId, enabledRuleId, requiredRuleId, name,
			AttributeValueType.Binary);
		
		AttributeBinaryCollectionValue attributeBinaryCollectionValue = new AttributeBinaryCollectionValue(parentEntity,
			attributeValueId, entityId, entityElementId, attributeId,  attributeAssignmentId, attributeEntryId, enabledRuleId,
			requiredRuleId, binaryValueList, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId,
			validationRuleSetId, sortModeId);
		
		// Id 0 gives New, so the next modify inserts the owning row; any stored id gives
		// Unchanged.
		if (attributeValueId == 0)
		{
			attributeBinaryCollectionValue.setState(EntityState.New);
		}
		else
		{
			attributeBinaryCollectionValue.setState(EntityState.Unchanged);
		}
		
		result.put(attributeBinaryCollectionValue.getAttributeId(), attributeBinaryCollectionValue);
	}
	
	/**
	 * A stored binary value is reloaded from the binary repository and refreshed with the
	 * identifiers and rules of the current row. Otherwise a new empty one is built.
	 */
	private void createBinaryValue(Map<Integer, AttributeValue> result, EntityElement parentEntity, int attributeValueId,
		int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, int entityId, int entityElementId, 
		Integer requiredRuleId, Integer enabledRuleId, String name, Integer sequence, 
		Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
		Integer validationRuleSetId, Integer availabilityRuleSetId) throws Exception
	{
		EntityElement entityElement = null;

		if (attributeValueId != 0)
		{
			EntityIdentity valueEntityIdentity = new EntityIdentity("AttributeValueId", attributeValueId);
			entityElement = _binaryRepository.find(valueEntityIdentity);
		}
		
		AttributeBinaryValue attributeBinaryValue;
		
		if (entityElement != null)
		{
			attributeBinaryValue = (AttributeBinaryValue)entityElement;
			
			// The loaded object's ids may differ from the row just read, so the entity, element,
			// attribute and entry ids are overwritten from the row.
			attributeBinaryValue.updateIdentifiers(entityId, entityElementId, attributeId, attributeEntryId);
			attributeBinaryValue.setAttributeName(name);
			attributeBinaryValue.setVisibileRuleSetId(visibileRuleSetId);
			attributeBinaryValue.setRequiredRuleId(requiredRuleId);
			attributeBinaryValue.setEnabledRuleId(enabledRuleId);
			attributeBinaryValue.setAttributeAssignmentId(attributeAssignmentId);
			
			attributeBinaryValue.setState(EntityState.Unchanged);
		}
		else
		{
			// Own id 0, with the row's attributeValueId in the link slot. When the id was non-zero
			// but find returned nothing, the new object still carries that id as its link and is
			// marked New.
			attributeBinaryValue = new AttributeBinaryValue(parentEntity, 0, entityId, 
				entityElementId, attributeId, attributeAssignmentId, attributeEntryId, 
				enabledRuleId, requiredRuleId, attributeValueId, 0, null, 
				null, 0, null, name, null, sequence, false, defaultValueAlgorithmId, 
				validationAlgorithmId, visibileRuleSetId, validationRuleSetId, null, null, availabilityRuleSetId,
				AttributeValueType.Binary);

			attributeBinaryValue.setState(EntityState.New);
		}
		
		result.put(attributeBinaryValue.getAttributeId(), attributeBinaryValue);
	}
	
	private void createBooleanValue(Map<Integer, AttributeValue> result, EntityElement parentEntity, Integer attributeValueId,
			int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, int entityId, int entityElementId, 
			Integer requiredRuleId, Integer enabledRuleId, Boolean booleanValue, String name, Integer sequence, 
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId, 
			Integer validationRuleSetId, boolean logHistory, Boolean startValue, Integer sortModeId) throws Exception
	{
		// The entry id slot receives null; the attributeEntryId parameter is not passed on.
		AttributeBooleanValue attributeBooleanValue = new AttributeBooleanValue(parentEntity, attributeValueId, entityId, 
				entityElementId, attributeId, attributeAssignmentId, null, enabledRuleId, requiredRuleId, 
				booleanValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId, 
				validationRuleSetId, logHistory, startValue, sortModeId);
		
		this.setEntityState(attributeBooleanValue);
		
		result.put(attributeBooleanValue.getAttributeId(), attributeBooleanValue);
	}
	
	/**
	 * Builds one copy for the given entity and element with id 0 and no assignment id, by the
	 * source's value type. Scalar types reuse the create*Value helpers, which mark the copy New
	 * because its id is 0.
	 */
	private void createCopyRow(int entityId, int entityElementId, Map<Integer, AttributeValue> result, AttributeValue element)
		throws Exception
	{
		AttributeValueType type = element.getAttributeType();

		switch(type)
		{
		case Text:
			AttributeTextValue textValue = (AttributeTextValue) element;
			
			// The copy's start value is the source's start value, not its current value.
			this.createTextValue(result, textValue.getOwnerEntity(), 0, textValue.getAttributeId(), null, textValue.getAttributeEntryId(),	
				entityId, entityElementId, textValue.getDisplayValue(), textValue.getRequiredRuleId(), textValue.getEnabledRuleId(), 
				textValue.getValue(), textValue.getAttributeName(), textValue.getSequence(), textValue.getDefaultValueAlgorithmId(),
				textValue.getValidationAlgorithmId(), textValue.getVisibileRuleSetId(), textValue.getValidationRuleSetId(),
				textValue.getLogHistory(), textValue.getStartValue(), textValue.getSortModeId());
			break;
		case Integer:
		{
			AttributeIntegerValue integerValue = (AttributeIntegerValue) element;
			
			this.createIntegerValue(result, integerValue.getOwnerEntity(), 0, integerValue.getAttributeId(), null, integerValue.getAttributeEntryId(),
				entityId, entityElementId, integerValue.getRequiredRuleId(), integerValue.getEnabledRuleId(), integerValue.getValue(),
				integerValue.getMinimumValue(), integerValue.getMaximumValue(), integerValue.getAttributeName(), integerValue.getSequence(),
				integerValue.getDefaultValueAlgorithmId(), integerValue.getValidationAlgorithmId(), integerValue.getVisibileRuleSetId(), 
				integerValue.getValidationRuleSetId(), integerValue.getLogHistory(), integerValue.getStartValue(), integerValue.getThresholdSetId(), 
				integerValue.getThresholdId(), integerValue.getSortModeId(), integerValue.getFormat());
			break;
		}
		case Decimal:
		{
			AttributeDecimalValue decimalValue = (AttributeDecimalValue) element;
			
			this.createDecimalValue(result, decimalValue.getOwnerEntity(), 0, decimalValue.getAttributeId(), null, 
				decimalValue.getAttributeEntryId(), entityId, entityElementId, decimalValue.getRequiredRuleId(), decimalValue.getEnabledRuleId(),
				decimalValue.getValue(), decimalValue.getMinimumValue(), decimalValue.getMaximumValue(), decimalValue.getAttributeName(), 
				decimalValue.getSequence(), decimalValue.getDefaultValueAlgorithmId(), decimalValue.getValidationAlgorithmId(), 
				decimalValue.getVisibileRuleSetId(), decimalValue.getValidationRuleSetId(), decimalValue.getLogHistory(),
				decimalValue.getStartValue(), decimalValue.getThresholdSetId(), decimalValue.getThresholdId(), decimalValue.getSortModeId(),
				decimalValue.getFormat());
			break;
		}
		case Boolean:
		{
			AttributeBooleanValue booleanValue = (AttributeBooleanValue) element;
			
			this.createBooleanValue(result, booleanValue.getOwnerEntity(), 0, booleanValue.getAttributeId(), null, 
				booleanValue.getAttributeEntryId(), entityId, entityElementId, booleanValue.getRequiredRuleId(), booleanValue.getEnabledRuleId(),
				booleanValue.getValue(), booleanValue.getAttributeName(), booleanValue.getSequence(), booleanValue.getDefaultValueAlgorithmId(),
				booleanValue.getValidationAlgorithmId(), booleanValue.getVisibileRuleSetId(), booleanValue.getValidationRuleSetId(), 
				booleanValue.getLogHistory(), booleanValue.getStartValue(), booleanValue.getSortModeId());
			break;
		}
		case OneOfMany:
		{
			AttributeOneOfManyValue oneOfManyValue = (AttributeOneOfManyValue) element;
			
			this.createOneOfManyValue(result, oneOfManyValue.getOwnerEntity(), 0, oneOfManyValue.getAttributeId(), null, oneOfManyValue.getAttributeEntryId(),
				entityId, entityElementId, oneOfManyValue.getDisplayValue(), oneOfManyValue.getRequiredRuleId(), oneOfManyValue.getEnabledRuleId(),
				oneOfManyValue.getAttributeName(), oneOfManyValue.getSequence(), oneOfManyValue.getDefaultValueAlgorithmId(), 
				oneOfManyValue.getValidationAlgorithmId(), oneOfManyValue.getVisibileRuleSetId(), oneOfManyValue.getValidationRuleSetId(), 
				oneOfManyValue.getLogHistory(), oneOfManyValue.getStartAttributeEntryId(), oneOfManyValue.getColorRGB(), 
				oneOfManyValue.getSortModeId());
			break;
		}
		case ManyOfMany:
		{
			AttributeManyOfManyValue manyOfManyValue = (AttributeManyOfManyValue) element;
			AttributeManyOfManyValue newValue;
			
			// Multiple-choice, binary, photo, collection and HTML copies are built with their
			// constructors directly; setEntityState then marks each one New.
			newValue = new AttributeManyOfManyValue(manyOfManyValue.getOwnerEntity(), 0, entityId, entityElementId,
				manyOfManyValue.getAttributeId(), null,  manyOfManyValue.getAttributeEntryId(), manyOfManyValue.getEnabledRuleId(),
				manyOfManyValue.getRequiredRuleId(), manyOfManyValue.getValue(), manyOfManyValue.getDisplayValue(), manyOfManyValue.getAttributeName(),
				manyOfManyValue.getSequence(), manyOfManyValue.getDefaultValueAlgorithmId(), manyOfManyValue.getValidationAlgorithmId(), 
				manyOfManyValue.getVisibileRuleSetId(), manyOfManyValue.getValidationRuleSetId(), manyOfManyValue.getLogHistory(), 
				manyOfManyValue.getStartValue(), manyOfManyValue.getSortModeId(), manyOfManyValue.getFormat());
			
			this.setEntityState(newValue);
			
			result.put(newValue.getAttributeId(), newValue);
			break;
		}
		case DateTime:
		{
			AttributeDateTimeValue dateTimeValue = (AttributeDateTimeValue) element;
			
			this.createDateTimeValue(result, dateTimeValue.getOwnerEntity(), 0, dateTimeValue.getAttributeId(),
				null, dateTimeValue.getAttributeEntryId(), entityId, entityElementId, dateTimeValue.getRequiredRuleId(),
				dateTimeValue.getEnabledRuleId(), dateTimeValue.getValue(), dateTimeValue.getAttributeName(),
				dateTimeValue.getSequence(), dateTimeValue.getDefaultValueAlgorithmId(), dateTimeValue.getValidationAlgorithmId(),
				dateTimeValue.getMinimumValue(), dateTimeValue.getMaximumValue(), dateTimeValue.getVisibileRuleSetId(), 
				dateTimeValue.getValidationRuleSetId(), dateTimeValue.getLogHistory(), dateTimeValue.getStartValue(),
				dateTimeValue.getSortModeId());
			break;
		}
		case Binary:
		{
			AttributeBinaryValue binaryValue = (AttributeBinaryValue) element;
			AttributeBinaryValue newBinaryValue;
			
			// The copy keeps the source's AttributeValueId link, binary metadata and hasValue
			// flag, but its own id is 0.
			newBinaryValue = new AttributeBinaryValue(binaryValue.getOwnerEntity(), 0, entityId, 
				entityElementId, binaryValue.getAttributeId(), null, binaryValue.getAttributeEntryId(), 
				binaryValue.getEnabledRuleId(), binaryValue.getRequiredRuleId(), binaryValue.getAttributeValueId(), 
				binaryValue.getSequenceForBinary(), binaryValue.getDescription(), binaryValue.getFileType(), 
				binaryValue.getSize(), binaryValue.getName(), binaryValue.getAttributeName(),
				binaryValue.getThumbnail(), binaryValue.getSequence(), binaryValue.hasValue(), 
				binaryValue.getDefaultValueAlgorithmId(), binaryValue.getValidationAlgorithmId(), 
				binaryValue.getVisibileRuleSetId(), binaryValue.getValidationRuleSetId(), null, binaryValue.getSortModeId(),
				binaryValue.getAvailabilityRuleSetId(), AttributeValueType.Binary);

			this.setEntityState(newBinaryValue);
			
			result.put(newBinaryValue.getAttributeId(), newBinaryValue);
			break;
		}
		case BinaryCollection:
		{
			AttributeBinaryCollectionValue binaryCollectionValue = (AttributeBinaryCollectionValue) element;
			AttributeBinaryCollectionValue newBinaryCollectionValue;
			
			newBinaryCollectionValue = new AttributeBinaryCollectionValue(binaryCollectionValue.getOwnerEntity(), 0, entityId, 
				entityElementId, binaryCollectionValue.getAttributeId(), null, binaryCollectionValue.getAttributeEntryId(), 
				binaryCollectionValue.getEnabledRuleId(), binaryCollectionValue.getRequiredRuleId(), 
				binaryCollectionValue.getValue(), binaryCollectionValue.getAttributeName(), binaryCollectionValue.getSequence(), 
				binaryCollectionValue.getDefaultValueAlgorithmId(), binaryCollectionValue.getValidationAlgorithmId(), 
				binaryCollectionValue.getVisibileRuleSetId(), binaryCollectionValue.getValidationRuleSetId(), 
				binaryCollectionValue.getSortModeId());

			this.setEntityState(newBinaryCollectionValue);
			
			result.put(newBinaryCollectionValue.getAttributeId(), newBinaryCollectionValue);
			break;
		}
		case Photo:
			AttributePhotoValue photoValue = (AttributePhotoValue) element;
			AttributePhotoValue newPhotoValue;
			
			// Same for photos; compression format and creation date are carried over as well.
			newPhotoValue = new AttributePhotoValue(photoValue.getOwnerEntity(), 0, entityId, 
				entityElementId, photoValue.getAttributeId(), null, photoValue.getAttributeEntryId(), 
				photoValue.getEnabledRuleId(), photoValue.getRequiredRuleId(), photoValue.getAttributeValueId(), 
				photoValue.getSequenceForBinary(), photoValue.getDescription(), photoValue.getFileType(), 
				photoValue.getSize(), photoValue.getName(), photoValue.getThumbnail(),
				photoValue.getAttributeName(), photoValue.getSequence(), photoValue.hasValue(), 
				photoValue.getDefaultValueAlgorithmId(), photoValue.getValidationAlgorithmId(), 
				photoValue.getVisibileRuleSetId(), photoValue.getCompressFormat(), photoValue.getValidationRuleSetId(),
				photoValue.getCreationDate(), photoValue.getSortModeId(), photoValue.getAvailabilityRuleSetId());
			
			this.setEntityState(newPhotoValue);
			
			result.put(newPhotoValue.getAttributeId(), newPhotoValue);
			break;
		case PhotoCollection:
			AttributePhotoCollectionValue photoCollectionValue = (AttributePhotoCollectionValue) element;
			AttributePhotoCollectionValue newPhotoCollectionValue;
			
			newPhotoCollectionValue = new AttributePhotoCollectionValue(photoCollectionValue.getOwnerEntity(), 0, entityId, 
				entityElementId, photoCollectionValue.getAttributeId(), null, photoCollectionValue.getAttributeEntryId(), 
				photoCollectionValue.getEnabledRuleId(), photoCollectionValue.getRequiredRuleId(), 
				photoCollectionValue.getValue(), photoCollectionValue.getAttributeName(), photoCollectionValue.getSequence(), 
				photoCollectionValue.getDefaultValueAlgorithmId(), photoCollectionValue.getValidationAlgorithmId(), 
				photoCollectionValue.getVisibileRuleSetId(), photoCollectionValue.getValidationRuleSetId(), 
				photoCollectionValue.getSortModeId());
			
			this.setEntityState(newPhotoCollectionValue);
			
			result.put(newPhotoCollectionValue.getAttributeId(), newPhotoCollectionValue);
			break;
		case ShortDate:
			AttributeShortDateValue shortDateValue = (AttributeShortDateValue) element;
			
			this.createShortDateValue(result, shortDateValue.getOwnerEntity(), 0, shortDateValue.getAttributeId(), 
				null, shortDateValue.getAttributeEntryId(), entityId, entityElementId, shortDateValue.getRequiredRuleId(), 
				shortDateValue.getEnabledRuleId(), shortDateValue.getValue(), shortDateValue.getAttributeName(), 
				shortDateValue.getSequence(), shortDateValue.getDefaultValueAlgorithmId(), shortDateValue.getValidationAlgorithmId(), 
				shortDateValue.getMinimumValue(), shortDateValue.getMaximumValue(), shortDateValue.getVisibileRuleSetId(), 
				shortDateValue.getLogHistory(), shortDateValue.getStartValue(), shortDateValue.getSortModeId());
			break;
		case Time:
			AttributeTimeValue timeValue = (AttributeTimeValue) element;
			
			this.createTimeValue(result, timeValue.getOwnerEntity(), 0, timeValue.getAttributeId(), 
				null, timeValue.getAttributeEntryId(), entityId, entityElementId, timeValue.getRequiredRuleId(), 
				timeValue.getEnabledRuleId(), timeValue.getValue(), timeValue.getAttributeName(), 
				timeValue.getSequence(), timeValue.getDefaultValueAlgorithmId(), timeValue.getValidationAlgorithmId(), 
				timeValue.getMinimumValue(), timeValue.getMaximumValue(), timeValue.getVisibileRuleSetId(), 
				timeValue.getValidationRuleSetId(), timeValue.getLogHistory(), timeValue.getStartValue(),
				timeValue.getSortModeId());
			break;
		case HTMLPresentation:
			AttributeHTMLValue htmlValue = (AttributeHTMLValue) element;
			AttributeHTMLValue newHtmlValue;
			
			newHtmlValue = new AttributeHTMLValue(htmlValue.getOwnerEntity(), 0, entityId, 
				entityElementId, htmlValue.getAttributeId(), null, htmlValue.getAttributeEntryId(), 
				htmlValue.getEnabledRuleId(), htmlValue.getRequiredRuleId(), 
				htmlValue.getValue(), htmlValue.getAttributeName(), htmlValue.getSequence(), 
				htmlValue.getDefaultValueAlgorithmId(), htmlValue.getValidationAlgorithmId(), 
				htmlValue.getVisibileRuleSetId(), htmlValue.getValidationRuleSetId(), htmlValue.getSortModeId());
			
			this.setEntityState(newHtmlValue);
			
			result.put(newHtmlValue.getAttributeId(), newHtmlValue);
			break;
		// A type not listed is not copied and leaves no entry in the result.
		default:
			break;
		}
	}

	
	/* Private methods */
	
	private void createDateTimeValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, Integer attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, Date dateTimeValue, String name, Integer sequence,
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Date minimumValue, Date maximumValue, Integer visibileRuleSetId, Integer validationRuleSetId,
			boolean logHistory, Date startValue, Integer sortModeId) throws Exception
	{
		// The entry id slot is null; the date value, its limits and the stored start value are
		// passed on.
		AttributeDateTimeValue attributeDateTimeValue = new AttributeDateTimeValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId, attributeAssignmentId, null,
				enabledRuleId, requiredRuleId, dateTimeValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, minimumValue, maximumValue, visibileRuleSetId,
				validationRuleSetId, logHistory, startValue, sortModeId);
		
		this.setEntityState(attributeDateTimeValue);
		
		result.put(attributeDateTimeValue.getAttributeId(), attributeDateTimeValue);
	}
	
	private void createDecimalValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, Integer attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, Integer entityElementId, Integer requiredRuleId, Integer enabledRuleId, BigDecimal floatValue, BigDecimal minimumFloatValue,
			BigDecimal maximumFloatValue, String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
			Integer validationRuleSetId, boolean logHistory, BigDecimal startValue, Integer thresholdSetId, Integer thresholdId, Integer sortModeId, String format) throws Exception
	{
		// The decimal constructor takes no threshold arguments, so both are set right after
		// construction.
		AttributeDecimalValue attributeDecimalValue = new AttributeDecimalValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId, attributeAssignmentId, null,
				enabledRuleId, requiredRuleId, floatValue, minimumFloatValue, maximumFloatValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId,
				validationRuleSetId, logHistory, startValue, sortModeId, format); 		
		
		attributeDecimalValue.setThresholdSetId(thresholdSetId);
		attributeDecimalValue.setThresholdId(thresholdId);
		
		this.setEntityState(attributeDecimalValue);
		
		result.put(attributeDecimalValue.getAttributeId(), attributeDecimalValue);
	}	
	
	/**
	 * Loads the binary parts linked to the value and wraps them in an HTML value. Its state
	 * depends on the entry id and on whether parts exist, not on the id.
	 */
	private void createHTMLValue(Map<Integer, AttributeValue> result, EntityElement parentEntity, int attributeValueId, int attributeId, Integer attributeAssignmentId, 
			Integer attributeEntryId, int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, String name, 
			Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId,
			Integer sortModeId) throws Exception
	{
		//Creates value identifier that is used to connected AttributeBinaryValue to AttributeValue.
		EntityIdentity valueCollectionEntityIdentity = new EntityIdentity("AttributeValueId", attributeValueId == 0 ? null : attributeValueId);
		
		//Add all AttributeBinaryValue elements that are connected with current AttributeValue.
		List<AttributeBinaryValue> binaryValueList = this._binaryRepository.findAll(valueCollectionEntityIdentity, parentEntity, entityId, entityElementId, attributeId,
				attributeEntryId, enabledRuleId, requiredRuleId, name, AttributeValueType.HTMLPresentation);
		
		AttributeHTMLValue attributeBinaryCollectionValue = new AttributeHTMLValue(parentEntity, attributeValueId, entityId, entityElementId, attributeId,
				attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, binaryValueList, name, sequence, defaultValueAlgorithmId, validationAlgorithmId,
				visibileRuleSetId, validationRuleSetId, sortModeId);
		
		// Example: no entry id and no parts gives New. A stored value whose parts list is empty
		// and whose entry id is null is also New. Any part, or any entry id, gives Unchanged.
		boolean isNew = binaryValueList.isEmpty();
		
		if(attributeEntryId == null && isNew)
		{
			attributeBinaryCollectionValue.setState(EntityState.New);
		}
		else
		{
			attributeBinaryCollectionValue.setState(EntityState.Unchanged);
		}
		
		result.put(attributeBinaryCollectionValue.getAttributeId(), attributeBinaryCollectionValue);
	}		
	
	private int[] createIndexTable(IDataReader reader)
	{
		// Ordinals in a fixed order that readRow and other callers address by position: 0
		// AttributeValueId, 1 EntityId, 2 EntityElementId, 4 Value, 5 AttributeEntryId, 6
		// AttributeValueTypeId, 10 and 11 the limits, 18 LogHistory, 19 AttributeAssignmentId, 22
		// ColorRGB, 25 AvailabilityRuleSetId. Inserting a name shifts every later index.
		int[] result =
			new int[] {reader.getOrdinal("AttributeValueId"), reader.getOrdinal("EntityId"), reader.getOrdinal("EntityElementId"), reader.getOrdinal("AttributeId"),
					          reader.getOrdinal("Value"), reader.getOrdinal("AttributeEntryId"), reader.getOrdinal("AttributeValueTypeId"), reader.getOrdinal("DisplayValue"),
					          reader.getOrdinal("EnabledRuleId"), reader.getOrdinal("RequiredRuleId"), reader.getOrdinal("MinimumValue"), reader.getOrdinal("MaximumValue"),
					          reader.getOrdinal("Name"), reader.getOrdinal("Sequence"), reader.getOrdinal("DefaultValueAlgorithmId"), reader.getOrdinal("ValidationAlgorithmId"),
					          reader.getOrdinal("VisibileRuleSetId"), reader.getOrdinal("ValidationRuleSetId"), reader.getOrdinal("LogHistory"), reader.getOrdinal("AttributeAssignmentId"),
					          reader.getOrdinal("ThresholdSetId"), reader.getOrdinal("ThresholdId"), reader.getOrdinal("ColorRGB"), reader.getOrdinal("SortModeId"),
					          reader.getOrdinal("Format"), reader.getOrdinal("AvailabilityRuleSetId")};
		return result;
	}	
	
	private void createIntegerValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, Integer attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, Integer integerValue, Integer minimumIntegerValue,
			Integer maximumIntegerValue, String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
			Integer validationRuleSetId, boolean logHistory, Integer startValue, Integer thresholdSetId, Integer thresholdId, Integer sortModeId, String format) throws Exception
	{
		// Thresholds are set after construction, as for decimals; setEntityState then chooses New
		// or Unchanged from the id.
		AttributeIntegerValue attributeIntegerValue = new AttributeIntegerValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId, attributeAssignmentId, null,
				enabledRuleId, requiredRuleId, integerValue, minimumIntegerValue, maximumIntegerValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId,
				validationRuleSetId, logHistory, startValue,sortModeId, format); 
		
		attributeIntegerValue.setThresholdSetId(thresholdSetId);
		attributeIntegerValue.setThresholdId(thresholdId);
		
		this.setEntityState(attributeIntegerValue);
		
		result.put(attributeIntegerValue.getAttributeId(), attributeIntegerValue);
	}	
	
	/**
	 * Parameters for one newly selected entry of a multiple-choice value: the pooled key, the
	 * item's entity, element and attribute, Value 1 and the entry id, with ThresholdId null.
	 */
	private List<DbParameter> createManyFromManyParams(AttributeValue item, int id, int val) 
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
				
        DbParameterSingleValue identifier = this.createParameter("@AttributeValueId", DbType.Integer, id);
        parameterList.add(identifier);
        
        DbParameterSingleValue entityId = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(entityId);
        
        DbParameterSingleValue entityElementId = this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementId);
        
        // AttributeId is bound with the Text type, as in every parameter builder here.
        DbParameterSingleValue attributeId = this.createParameter("@AttributeId", DbType.Text, item.getAttributeId());
        parameterList.add(attributeId);

        DbParameterSingleValue value = this.createParameter("@Value", DbType.Integer, 1);        
        parameterList.add(value);        
        
        DbParameterSingleValue attributeEntryId = this.createParameter("@AttributeEntryId", DbType.Integer, val);        
        parameterList.add(attributeEntryId);        

        DbParameterSingleValue thresholdId = this.createParameter("@ThresholdId", DbType.Integer, null);        
        parameterList.add(thresholdId);  

        return parameterList;
	}	
	
	/**
	 * Folds the rows of one multiple-choice attribute into a single value. The first row creates
	 * it, and each later row with the same attribute id appends its entry when that row is marked
	 * as chosen.
	 */
	private void createManyOfManyValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, int attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, int entityElementId, String displayValue, Integer requiredRuleId, Integer enabledRuleId, int manyOfManyValue, String name, Integer sequence,
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId, boolean logHistory, Integer startValue,
			Integer sortModeId, String format) throws Exception
	{
		boolean addValue;
		
		// A row counts as chosen when its marker is 1 and it names an entry. readRow reads a null
		// marker as 1, so a row with no stored value and no entry chooses nothing.
		if(manyOfManyValue == 1 && attributeEntryId != null)
		{
			addValue = true;
		}
		else
		{
			addValue = false;
		}		
		
		boolean setStartValue;
		
		// Same test on the stored marker, used to build the start list that history is compared
		// against. startValue must not be null, since comparing it with 1 unboxes it.
		if(startValue == 1 && attributeEntryId != null)
		{
			setStartValue = true;
		}
		else
		{
			setStartValue = false;
		}		
		
		AttributeManyOfManyValue attributeManyOfManyValue;
		
		// Example for one attribute: a row with entry 3 and marker 1 creates the value with list
		// [3] and the display value of entry 3. A row with entry 4 and marker 0 adds nothing. A
		// row with entry 5 and marker 1 appends 5 and its display value.
		if(result.containsKey(attributeId) == true)
		{
			attributeManyOfManyValue = (AttributeManyOfManyValue)result.get(attributeId);
			
			if(addValue == true)
			{
	    		AttributeManyOfManyValue attributeValue = (AttributeManyOfManyValue)(result.get(attributeId));
	    		List<Integer> listManyOfManyValues = attributeValue.getValue();
	    		
	    		listManyOfManyValues.add(attributeEntryId);
	    		
	    		attributeManyOfManyValue.appendDisplayValue(displayValue);
	    		
	    		if(setStartValue)
	    		{
	    			List<Integer> startValueList = attributeValue.getStartValue();
	    			
	    			if(startValueList != null)
	    				startValueList.add(attributeEntryId);
	    		}
			}
		}
		else
		{
			// When the first row is not chosen, the value starts with an empty list and a null
			// display value, so the attribute still appears with nothing chosen.
			List<Integer> listManyOfManyValues = new ArrayList<Integer>();
			
			if(addValue == true)
			{
				listManyOfManyValues.add(attributeEntryId);
			}
			
			attributeManyOfManyValue = new AttributeManyOfManyValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId, attributeAssignmentId, attributeEntryId,
					enabledRuleId, requiredRuleId, listManyOfManyValues, addValue ? displayValue : null, name, sequence, defaultValueAlgorithmId, validationAlgorithmId,
					visibileRuleSetId, validationRuleSetId, logHistory, setStartValue ? listManyOfManyValues : null, sortModeId, format); 
		}
		
		// Runs for every row, including rows that only extend a value already in the map, so
		// afterLoad or afterCreation can be called more than once for one object.
		this.setEntityState(attributeManyOfManyValue);
		
		result.put(attributeManyOfManyValue.getAttributeId(), attributeManyOfManyValue);
	}		
	
	/**
	 * The three columns that identify all rows of one multiple-choice value. They are used to
	 * reset every row's Value to 0 before rows are set again or added.
	 */
	private List<DbParameter> createMultiNaturalKey(AttributeValue item) 
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
				
        DbParameterSingleValue entityIdParameter = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(entityIdParameter);
        
        DbParameterSingleValue entityElementIdParameter = this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementIdParameter);
        
        DbParameterSingleValue attributeIdParameter = this.createParameter("@AttributeId", DbType.Text, item.getAttributeId());
        parameterList.add(attributeIdParameter);

        return parameterList;
	}	
	
	/**
	 * Builds multi-value parameters with one value per chosen entry, so the multi query inserts
	 * one row per entry. Example: entries [3, 5] give two rows, each with its own pooled key, for
	 * entry 3 and entry 5, each with Value 1 and a null ThresholdId.
	 */
	private List<DbParameter> createMultiParams(AttributeValue item) throws Exception 
	{
		TablePoolRepository repository = new TablePoolRepository(null);	
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
        DbParameterMultiValue identifier = this.createParameter("@AttributeValueId", DbType.Integer);
        DbParameterMultiValue entityId = this.createParameter("@EntityId", DbType.Integer);
        DbParameterMultiValue entityElementId = this.createParameter("@EntityElementId", DbType.Integer);
        DbParameterMultiValue attributeId = this.createParameter("@AttributeId", DbType.Text);
        // The variable named value carries the @AttributeEntryId parameter, and attributeEntryId
        // carries @Value. The loop fills the first from the list and the second with 1.
        DbParameterMultiValue value = this.createParameter("@AttributeEntryId", DbType.Integer);
        DbParameterMultiValue attributeEntryId = this.createParameter("@Value", DbType.Integer);
        DbParameterMultiValue thresholdId = this.createParameter("@ThresholdId", DbType.Integer);

		AttributeManyOfManyValue manyOfManyValue = (AttributeManyOfManyValue)item;
		Iterator<Integer> valueListIterator = manyOfManyValue.getValue().iterator();
		
		while (valueListIterator.hasNext())
		{ 
			Integer singleValue = valueListIterator.next();

			value.addValue(singleValue);
			
			// Every row reserves its own key from the table pool, inside the loop.
			TablePool pool = repository.getNextUniqueId("dbo_AttributeValue");
	
			identifier.addValue(pool.getTableUniqueId());
			entityId.addValue(item.getEntityId());
			entityElementId.addValue(item.getEntityElementId());
			attributeId.addValue(item.getAttributeId());
			attributeEntryId.addValue(1);
			thresholdId.addValue(null, true);
		}

		parameterList.add(identifier);
		parameterList.add(entityId);
		parameterList.add(entityElementId);
		parameterList.add(attributeId);
		parameterList.add(attributeEntryId);
		parameterList.add(value);
		parameterList.add(thresholdId);

        return parameterList;
	}		
	
	private void createOneOfManyValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, Integer attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, int entityElementId, String displayValue, Integer requiredRuleId, Integer enabledRuleId,
			String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
			Integer validationRuleSetId, boolean logHistory, Integer startValue, Integer colorRGB, Integer sortModeId) throws Exception
	{
		// The selected entry goes into the constructor's value slot, and the separate entry id
		// slot is null. For this type, createParams later writes getValue into the
		// AttributeEntryId column.
		AttributeOneOfManyValue attributeOneOfManyValue = new AttributeOneOfManyValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId, attributeAssignmentId,
				null, enabledRuleId, requiredRuleId, attributeEntryId, displayValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, 
				visibileRuleSetId, validationRuleSetId, logHistory, startValue, sortModeId); 		
		
		// The colour comes from the joined entry, already passed through CustomColor.addAlpha by
		// readRow.
		attributeOneOfManyValue.setColorRGB(colorRGB);
		
		this.setEntityState(attributeOneOfManyValue);
		
		result.put(attributeOneOfManyValue.getAttributeId(), attributeOneOfManyValue);
	}	
	
	/**
	 * Parameters for one insert or update of a value that is not multiple-choice. ThresholdId is
	 * read from the item, so updateThresholdId must run first for the stored threshold to match
	 * the value.
	 */
	private List<DbParameter> createParams(AttributeValue item, int id) throws Exception 
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
        DbParameterSingleValue identifier = this.createParameter("@AttributeValueId", DbType.Integer, id);
        parameterList.add(identifier);
        
        DbParameterSingleValue entityId = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(entityId);
        
        DbParameterSingleValue entityElementId = this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementId);
        
        DbParameterSingleValue attributeId = this.createParameter("@AttributeId", DbType.Text, item.getAttributeId());
        parameterList.add(attributeId);
        
        DbParameterSingleValue thresholdId = this.createParameter("@ThresholdId", DbType.Integer, item.getThresholdId());        
        parameterList.add(thresholdId);               

        DbParameterSingleValue value = this.prepareValueParameter(item);
        parameterList.add(value);
        
        DbParameterSingleValue attributeEntryId;
        
        // For a single choice, the selected entry is the value and is written to AttributeEntryId,
        // while prepareValueParameter leaves Value null.
        if(item.getAttributeType() == AttributeValueType.OneOfMany)
        {
            attributeEntryId = this.createParameter("@AttributeEntryId", DbType.Integer, item.getValue());        	
        }
        else
        {
        	attributeEntryId = this.createParameter("@AttributeEntryId", DbType.Integer, item.getAttributeEntryId());        	
        }
        
        parameterList.add(attributeEntryId);        

        return parameterList;
	}
	
	/**
	 * Raw-value overload used by addAttributeValue. The int parameters unbox their Integer
	 * arguments at the call, so a null entity, element or attribute id throws NullPointerException
	 * before any parameter is built.
	 */
	private List<DbParameter> createParams(int id, int entityId, int entityElementId, int attributeId, String value, Integer attributeEntryId, Integer thresholdId)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
        DbParameterSingleValue identifier = this.createParameter("@AttributeValueId", DbType.Integer, id);
        parameterList.add(identifier);
        
        DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
        parameterList.add(entityIdParam);
        
        DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElementIdParam);
        
        DbParameterSingleValue attributeIdParam = this.createParameter("@AttributeId", DbType.Text, attributeId);
        parameterList.add(attributeIdParam);
        
        DbParameterSingleValue thresholdIdParam = this.createParameter("@ThresholdId", DbType.Integer, thresholdId);
        parameterList.add(thresholdIdParam);

        DbParameterSingleValue valueParam = this.createParameter("@Value", DbType.Text, value);
        parameterList.add(valueParam);
        
        DbParameterSingleValue attributeEntryIdParam = this.createParameter("@AttributeEntryId", DbType.Integer, attributeEntryId);        
        parameterList.add(attributeEntryIdParam);        
        
        return parameterList;
	}
	
	/**
	 * Loads the photos linked to this value and wraps them. The state follows the id: New for 0,
	 * Unchanged otherwise.
	 */
	private void createPhotoCollectionValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, int attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, String name, Integer sequence,
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId, Integer sortModeId) throws Exception
	{
		//Creates value identifier that is used to connected AttributePhotoValue to AttributeValue.
		EntityIdentity photoCollectionEntityIdentity = new EntityIdentity("AttributeValueId", attributeValueId == 0 ? null : attributeValueId);
		
		//Add all AttributePhotoValue elements that are connected with current AttributeValue.
		List<AttributePhotoValue> photoValueList = this._photoRepository.findAll(photoCollectionEntityIdentity, ownerEntity, entityId, entityElementId, attributeId, attributeEntryId, 
				enabledRuleId, requiredRuleId, name);
		
		AttributePhotoCollectionValue attributePhotoCollectionValue = new AttributePhotoCollectionValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId,
				attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, photoValueList, name, sequence, defaultValueAlgorithmId, validationAlgorithmId,
				visibileRuleSetId, validationRuleSetId, sortModeId);
		
		if(attributeValueId == 0)
		{
			attributePhotoCollectionValue.setState(EntityState.New);
		}
		else
		{
			attributePhotoCollectionValue.setState(EntityState.Unchanged);
		}
		
		result.put(attributePhotoCollectionValue.getAttributeId(), attributePhotoCollectionValue);
	}	

	/**
	 * Metoda wczytuje zapisaną lub tworzy nową wartość atrybutu typu zdjęcie i dodaje ją do rekordu
	 * 
	 * @param result - rekord
	 * @param attributeValueId - id wartości atrybutu
	 * @throws Exception
	 */
	private void createPhotoValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, int attributeValueId,
			int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, int entityId, int entityElementId,
			Integer requiredRuleId, Integer enabledRuleId, String name, Integer sequence,
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
			Integer validationRuleSetId, Integer availabilityRuleSetId)
		throws Exception
	{
		// Same reload-or-create pattern as createBinaryValue, but through the photo repository.
		EntityElement entityElement = null;

		if (attributeValueId != 0)
		{
			EntityIdentity photoEntityIdentity = new EntityIdentity("AttributeValueId", Integer.valueOf(attributeValueId));
			entityElement = _photoRepository.find(photoEntityIdentity);
		}

		AttributePhotoValue attributePhotoValue;

		if (entityElement != null)
		{
			attributePhotoValue = (AttributePhotoValue) entityElement;

			// The reloaded photo takes its identifiers and rules from the current row.
			attributePhotoValue.updateIdentifiers(entityId, entityElementId, attributeId, attributeEntryId);
			attributePhotoValue.setAttributeName(name);
			attributePhotoValue.setVisibileRuleSetId(visibileRuleSetId);
			attributePhotoValue.setRequiredRuleId(requiredRuleId);
			attributePhotoValue.setEnabledRuleId(enabledRuleId);
			attributePhotoValue.setAttributeAssignmentId(attributeAssignmentId);
			AttributeValue entity = attributePhotoValue;
			entity.setState(EntityState.Unchanged);
		}
		else
		{
			// A new photo value is built with no content and with the current time as its creation
			// date.
			attributePhotoValue = new AttributePhotoValue(ownerEntity, 0, entityId, entityElementId, attributeId,
					attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, attributeValueId, 0, null,
					null, 0, null, null, name, sequence, false, defaultValueAlgorithmId, validationAlgorithmId,
					visibileRuleSetId, validationRuleSetId, new Date(), null, availabilityRuleSetId);
			attributePhotoValue.setState(EntityState.New);
		}

		result.put(Integer.valueOf(attributePhotoValue.getAttributeId()), attributePhotoValue);
	}

	/**
	 * Metoda tworzy rekord
	 * 
	 * @param reader - DataReader
	 * @param indexTable - indexTable
	 * @return rekord
	 */
	private Map<Integer, AttributeValue> createResult(IDataReader reader, int[] indexTable, EntityElement ownerEntity)
		throws Exception
	{
		// Reads every remaining row and closes the reader before returning, so callers must not
		// read from it afterwards.
		Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();

		while (reader.nextResult())
			this.readRow(reader, indexTable, result, ownerEntity);

		reader.close();

		return result;
	}

	/**
	 * Metoda tworzy kolekcję identyfikatorów zapisanych wartości atrybutów
	 * 
	 * @param item - wartość atrybutu
	 * @return kolekcja identyfikatorów zapisanych wartości atrybutów (kluczem jest AttributeEntryId)
	 */
	private Map<Integer, Integer> createSavedAttributeValueId(AttributeValue item)
		throws LibraryException
	{
		// Maps AttributeEntryId to AttributeValueId for the stored rows of one multiple-choice
		// value, so that updateMultiValues can tell which chosen entries already have a row. Rows
		// with a null entry id share the null key, and the last one read wins.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		query
				.setQueryTemplate("select atrvbiz.AttributeValueId, atrvbiz.EntityId, atrvbiz.EntityElementId, atrvbiz.AttributeId, "
						+ "atrvbiz.Value, atrvbiz.AttributeEntryId, atrb.AttributeValueTypeId from dbo_AttributeValue atrvbiz "
						+ "inner join dbo_Attribute atrb on atrb.AttributeId = atrvbiz.AttributeId "
						+ "where atrvbiz.AttributeId = @AttributeId and atrvbiz.EntityId = @EntityId and atrvbiz.EntityElementId = @EntityElementId");

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue entityIdParameter = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
		parameterList.add(entityIdParameter);

		DbParameterSingleValue entityElementIdParameter = this.createParameter("@EntityElementId", DbType.Integer,
				item.getEntityElementId());
		parameterList.add(entityElementIdParameter);

		DbParameterSingleValue attributeIdParameter = this.createParameter("@AttributeId", DbType.Text, item
				.getAttributeId());
		parameterList.add(attributeIdParameter);

		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);

		int[] indexTable = this.createIndexTable(reader);

		Map<Integer, Integer> savedAttributeValueId = new HashMap<Integer, Integer>();

		while (reader.nextResult())
		{
			int id = reader.getInt32(indexTable[0]);
			Integer attributeEntryId = reader.getNInt32(indexTable[5]);

			savedAttributeValueId.put(attributeEntryId, Integer.valueOf(id));
		}

		reader.close();

		return savedAttributeValueId;
	}

	/**
	 * Metoda tworzy obiekt typu AttributeShortDateValue
	 * 
	 * @param attributeValueId - id wartości atrybutu
	 * @throws Exception
	 */
	private void createShortDateValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity,
			Integer attributeValueId, int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
			int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, Date dateTimeValue,
			String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId,
			Date minimumValue, Date maximumValue, Integer visibileRuleSetId, boolean logHistory, Date startValue,
			Integer sortModeId)
		throws Exception
	{
		// Builds the short date value with the current value, its limits and the stored start
		// value; setEntityState decides its state from the id.
		AttributeShortDateValue attributeShortDateValue = new AttributeShortDateValue(ownerEntity, attributeValueId,
				entityId, entityElementId, attributeId, attributeAssignmentId, null, enabledRuleId, requiredRuleId,
				dateTimeValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, minimumValue,
				maximumValue, visibileRuleSetId, logHistory, startValue, sortModeId);

		this.setEntityState((AttributeValue) attributeShortDateValue);

		result.put(Integer.valueOf(attributeShortDateValue.getAttributeId()), attributeShortDateValue);
	}

	/**
	 * Metoda tworzy obiekt typu AttributeTextValue
	 * 
	 * @param attributeValueId - id wartości atrybutu
	 * @param value - wartość atrybutu
	 * @throws Exception
	 */
	private void createTextValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity,
			Integer attributeValueId, int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
			int entityId, int entityElementId, String displayValue, Integer requiredRuleId, Integer enabledRuleId,
			String value, String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId,
			Integer visibileRuleSetId, Integer validationRuleSetId, boolean logHistory, String startValue,
			Integer sortModeId)
		throws Exception
	{
		// The current and stored values are passed separately, so a value filled in by an
		// algorithm differs from the start value kept for change tracking.
		AttributeTextValue attributeTextValue = new AttributeTextValue(ownerEntity, attributeValueId, entityId,
				entityElementId, attributeId, attributeAssignmentId, null, enabledRuleId, requiredRuleId, value, name,
				sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId, validationRuleSetId,
				logHistory, startValue, sortModeId);
		this.setEntityState((AttributeValue) attributeTextValue);

		result.put(Integer.valueOf(attributeTextValue.getAttributeId()), attributeTextValue);
	}

	/**
	 * Metoda tworzy obiekt typu AttributeTimeValue
	 * 
	 * @param attributeValueId - id wartości atrybutu
	 * @throws Exception
	 */
	private void createTimeValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity,
			Integer attributeValueId, int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
			int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, Date dateTimeValue,
			String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId,
			Date minimumValue, Date maximumValue, Integer visibileRuleSetId, Integer validationRuleSetId,
			boolean logHistory, Date startValue, Integer sortModeId)
		throws Exception
	{
		// Same construction as for short dates, with the validation rule set also passed on.
		AttributeTimeValue attributeTimeValue = new AttributeTimeValue(ownerEntity, attributeValueId, entityId,
				entityElementId, attributeId, attributeAssignmentId, null, enabledRuleId, requiredRuleId,
				dateTimeValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, minimumValue,
				maximumValue, visibileRuleSetId, validationRuleSetId, logHistory, startValue, sortModeId);

		this.setEntityState((AttributeValue) attributeTimeValue);

		result.put(Integer.valueOf(attributeTimeValue.getAttributeId()), attributeTimeValue);
	}

	/**
	 * Metoda usuwa historię wartości atrybutu
	 * 
	 * @param entityId - id encji
	 * @param entityElementIdCollection - kolekcja z identyfikatorami elementów encji
	 * @throws Exception
	 */
	private void deleteAttributeValueHistory(Integer entityId, List<Integer> entityElementIdCollection)
		throws Exception
	{
		// The log repository is created if needed and then asked to delete the history of the
		// given elements.
		this.prepareAttributeValueLogRepository();
		_attributeValueLogRepository.deleteCollection(entityId, entityElementIdCollection);
	}

	/**
	 * Metoda usuwa wartość atrybutu i zapisuje ją w historii
	 * 
	 * @param item - wartość atrybutu
	 * @return null
	 * @throws Exception
	 */
	private AttributeValue deleteEntity(AttributeValue item)
		throws Exception
	{
		// Deletes the row by its id only, then offers the item to the history log. It begins no
		// transaction itself. It returns null, which modify passes back to its caller.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue identifier = this.createParameter("@AttributeValueId", DbType.Integer, item.getId());
		parameterList.add(identifier);
		query.setParameterList(parameterList);
		query.setQueryTemplate("delete from dbo_AttributeValue where AttributeValueId = @AttributeValueId");
		this._connector.executeNonQuery(query);

		// Runs after the delete. With state Deleted the history records null end values; otherwise
		// it records the item's current values.
		this.logAttributeValueHistory(item);

		return null;
	}

	/**
	 * Metoda wywołująca zapytanie
	 * 
	 * @param query - zapytanie
	 * @param querySelect - treść zapytania
	 * @return zwróć obiekt
	 * @throws Exception
	 */
	private Object executeQuery(DbExecuteSingleQuery query, String querySelect)
		throws Exception
	{
		// Runs the text with the prepared parameters and converts the rows according to the
		// attribute's value type, read from the first row and kept for every later row. Scalar
		// types keep the value of the last row. A multiple-choice attribute collects every
		// non-null entry id into a list. No rows give null.
		query.setQueryTemplate(querySelect);

		IDataReader reader = this._connector.executeReader(query);

		int valueIdx = reader.getOrdinal("Value");
		int attributeEntryIdIdx = reader.getOrdinal("AttributeEntryId");
		int valueTypeIdIdx = reader.getOrdinal("AttributeValueTypeId");

		Object o = null;
		Integer valueTypeId = null;
		AttributeValueType attributeValueType = null;

		while (reader.read())
		{
			// Sprawdzam typ atrybutu.
			if (valueTypeId == null)
			{
				valueTypeId = reader.getInt32(valueTypeIdIdx);
				attributeValueType = AttributeValueType.getType(valueTypeId);
			}

			// Types with no case here, such as binary or photo, leave the result unchanged.
			switch (attributeValueType)
			{
				case DateTime:
					o = reader.getNDateTime(valueIdx);
					break;
				case ManyOfMany:
					{
						// Null entry ids are skipped. The list is created only at the first
						// non-null id, so an attribute with no entries returns null rather than an
						// empty list.
						Integer attributeEntryId = reader.getNInt32(attributeEntryIdIdx);
						if (attributeEntryId != null)
						{
							if (o == null)
							{
								ArrayList result = new ArrayList();
								o = result;
							}
							((ArrayList) o).add(attributeEntryId);
						}
						break;
					}
				// A single choice reads the entry id, not the Value column.
				case OneOfMany:
					o = reader.getNInt32(attributeEntryIdIdx);
					break;
				case Integer:
					o = reader.getNInt32(valueIdx);
					break;
				case Text:
					o = reader.getNString(valueIdx);
					break;
				case Decimal:
					o = reader.getNReal(valueIdx);
					break;
				case ShortDate:
					{
						o = reader.getNDateTime(valueIdx);
						if (o == null)
							break;

						// Example: a value at 14:35:27.500 becomes 00:00:00.000 of the same
						// calendar day in the calendar's default time zone. Both HOUR with AM_PM
						// and HOUR_OF_DAY are zeroed, so whichever way Calendar resolves the hour
						// gives midnight. The Date read from the row is changed in place.
						if (_calendar == null)
							_calendar = Calendar.getInstance(); // Tworzę z użyciem fabryki.

						_calendar.setTime((Date) o);
						_calendar.set(Calendar.HOUR, 0);
						_calendar.set(Calendar.HOUR_OF_DAY, 0);
						_calendar.set(Calendar.MINUTE, 0);
						_calendar.set(Calendar.AM_PM, 0);
						_calendar.set(Calendar.SECOND, 0);
						_calendar.set(Calendar.MILLISECOND, 0);

						long time = _calendar.getTimeInMillis();

						((Date) o).setTime(time);
						break;
					}
				case Time:
					{
						o = reader.getNDateTime(valueIdx);
						if (o == null)
							break;

						if (_calendar == null)
							_calendar = Calendar.getInstance(); // Tworzę z użyciem fabryki.

						_calendar.setTime((Date) o);
						// Only seconds and milliseconds are cleared, so 14:35:27.500 becomes
						// 14:35:00.000.
						_calendar.set(Calendar.SECOND, 0);
						_calendar.set(Calendar.MILLISECOND, 0);

						long time = _calendar.getTimeInMillis();

						((Date) o).setTime(time);
						break;
					}
				case Boolean:
					o = reader.getNBoolean(valueIdx);
					break;
			}
		}

		reader.close();

		return o;
	}

	/**
	 * Metoda zwraca typy binarne i z kategorii zdjęć.
	 * 
	 * @return typy binarne i z kategorii zdjęć.
	 */
	private String getBinaryAndPhotoTypes()
	{
		// Built once and cached in a static field. Together with getNormalTypes it covers all
		// fourteen types readRow handles, and the two lists share no type.
		if (_binaryAndPhotoTypes == null)
		{
			List<Integer> typesList = new ArrayList<Integer>();
			typesList.add(AttributeValueType.Binary.getValue());
			typesList.add(AttributeValueType.BinaryCollection.getValue());
			typesList.add(AttributeValueType.HTMLPresentation.getValue());
			typesList.add(AttributeValueType.Photo.getValue());
			typesList.add(AttributeValueType.PhotoCollection.getValue());

			_binaryAndPhotoTypes = CSVUtil.arrayListToString(typesList);
		}

		return _binaryAndPhotoTypes;
	}

	/**
	 * Metoda zwraca typy z kategorii zwykłych
	 * 
	 * @return typy z kategorii zwykłych
	 */
	private String getNormalTypes()
	{
		// Scalar and list types, used when loadAll is false and onlyPhotosAndBinary is false.
		if (_normalTypes == null)
		{
			List<Integer> typesList = new ArrayList<Integer>();
			typesList.add(AttributeValueType.Text.getValue());
			typesList.add(AttributeValueType.Integer.getValue());
			typesList.add(AttributeValueType.Decimal.getValue());
			typesList.add(AttributeValueType.Boolean.getValue());
			typesList.add(AttributeValueType.OneOfMany.getValue());
			typesList.add(AttributeValueType.ManyOfMany.getValue());
			typesList.add(AttributeValueType.DateTime.getValue());
			typesList.add(AttributeValueType.ShortDate.getValue());
			typesList.add(AttributeValueType.Time.getValue());

			_normalTypes = CSVUtil.arrayListToString(typesList);
		}

		return _normalTypes;
	}

    /// <summary>
    /// Selection list query.
    /// </summary>
    private String getSelectListQuery(boolean loadAll, boolean onlyPhotosAndBinary, List<Integer> attributesIds)
    {
        // Two halves joined by union all. The first takes assignments with no default, limits or
        // default entry of their own and reads those from dbo_Attribute; the second takes the rest
        // and reads them from the assignment. The conditions are complements, so each assignment
        // appears in exactly one half. For a new entity, a missing stored value falls back to the
        // default unless a default algorithm is set, and a missing entry falls back to the
        // territory, then the default entry.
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

        // Without loadAll, the type placeholder becomes an IN filter on the value type:
        // onlyPhotosAndBinary picks the binary, HTML and photo types, otherwise the scalar and
        // list types apply. Example: loadAll false and onlyPhotosAndBinary true put ' and
        // atrb.AttributeValueTypeId in (', the five cached ids and ')' into both halves.
        if (!loadAll)
        {
            StringBuilder builder = new StringBuilder();

            String s = onlyPhotosAndBinary ? getBinaryAndPhotoTypes() : getNormalTypes();

            builder.append(" and atrb.AttributeValueTypeId in (");
            builder.append(s);
            builder.append(")");
            String attributeTypes = builder.toString();

            result = ATTRIBUTE_TYPES_COMPILE_PATTERN.matcher(result).replaceAll(attributeTypes);
        }
        else
        {
            // With loadAll the placeholder is removed, and every assigned type is returned.
            result = ATTRIBUTE_TYPES_COMPILE_PATTERN.matcher(result).replaceAll("");
        }

        // A non-null list restricts both halves to those attribute ids. null removes the
        // condition.
        if (attributesIds != null)
        {
            String s = CSVUtil.arrayListToString(attributesIds);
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
        // Writes a value that has something to store inside one transaction: reserve a key if
        // needed, insert, mark Unchanged, log history, commit. A value that canBeSaved rejects is
        // returned as it is, with its state unchanged and no transaction opened.
        try
        {
            if (canBeSaved(item))
            {
                _connector.beginTransaction();

                int id = item.getId();

                // A non-zero id is used as the key as it is, so a caller may insert with a key it
                // already holds.
                if (id == 0)
                {
                    TablePool pool = (new TablePoolRepository(null)).getNextUniqueId("dbo_AttributeValue");

                    id = pool.getTableUniqueId();
                }

                // Multiple-choice values first reset every existing row of this attribute, entity
                // and element to Value 0. Then one row per chosen entry is inserted with Value 1
                // through a multi query.
                if (item.getAttributeType() == AttributeValueType.ManyOfMany)
                {
                    DbExecuteMultiQuery queryMulti = new DbExecuteMultiQuery();
                    DbExecuteSingleQuery updateAllQuery = new DbExecuteSingleQuery();

                    updateAllQuery.setQueryTemplate("update dbo_AttributeValue set Value = 0 where AttributeId = @AttributeId and EntityId = @EntityId and EntityElementId = @EntityElementId");
                    List<DbParameter> updateAllParameterList = createMultiNaturalKey(item);
                    updateAllQuery.setParameterList(updateAllParameterList);
                    _connector.executeNonQuery(updateAllQuery);

                    List<DbParameter> parameterList = createMultiParams(item);
                    queryMulti.setQueryTemplate("insert into \t" +
                            "dbo_AttributeValue \t" +
                            "(AttributeValueId, EntityId, EntityElementId, AttributeId, Value, AttributeEntryId, ThresholdId)" + " values \t" +
                            "(@AttributeValueId, @EntityId, @EntityElementId, @AttributeId, @Value, @AttributeEntryId, @ThresholdId)");
                    queryMulti.setParameterList(parameterList);
                    _connector.executeNonQuery(queryMulti);
                }
                else
                {
                    // The threshold is recomputed before the parameters are built, because
                    // createParams reads ThresholdId from the item.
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

                item.setId(id);
                item.setState(EntityState.Unchanged);

                // Runs before the commit, so an exception while logging reaches the catch block
                // and the insert is rolled back.
                logAttributeValueHistory(item);

                _connector.commitTransaction();
            }

            return item;
        }
        catch (Exception ex)
        {
            // Any exception, from key reservation through logging, rolls back and is rethrown
            // unchanged.
            _connector.rollbackTransaction();

            throw ex;
        }
    }

    private void loadParameter(DbExecuteSingleQuery query, Integer entityId, Integer entityElementId, Integer attributeId, Integer featureAttributeId)
    {
        query.addSingleParameter("@AttributeId", DbType.Integer, attributeId);
        query.addSingleParameter("@EntityId", DbType.Integer, entityId);
        query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);

        if (featureAttributeId != null)
            query.addSingleParameter("@FeatureAttributeId", DbType.Integer, featureAttributeId);
    }

    /**
     * Writes history only when the value is set to log history and reports a change. One random
     * transaction id and one operation time are shared by every row this call writes.
     */
    private void logAttributeValueHistory(AttributeValue attributeValue) throws Exception
    {
        if (attributeValue.getLogHistory() && attributeValue.isValueChanged())
        {
            prepareAttributeValueLogRepository();

            UUID uUIDTransactionId = UUID.randomUUID();
            String transactionId = uUIDTransactionId.toString();
            Date operationDate = new Date();
            boolean isDeleted = attributeValue.getState() == EntityState.Deleted;

            // Multiple-choice values are logged per entry as (start, end) pairs. Example: start
            // [3, 4] and end [4, 5] give (3, null), (4, 4) and (null, 5). For a deleted value the
            // end list is empty, so every start entry is logged as removed.
            if (attributeValue.getAttributeType() == AttributeValueType.ManyOfMany)
            {
                List<Integer> startList = ((AttributeManyOfManyValue)attributeValue).getStartValue();
                List<Integer> endList = !isDeleted
                        ? ((AttributeManyOfManyValue)attributeValue).getValue()
                        : new ArrayList<Integer>();

                List<Pair<Integer, Integer>> list = new ArrayList<Pair<Integer, Integer>>();

                for(Integer startAttributeEntryId : startList){
                    Integer endAttributeEntryId = endList.contains(startAttributeEntryId) ? startAttributeEntryId : null;
                    Pair<Integer, Integer> pair = new Pair<Integer, Integer>(startAttributeEntryId, endAttributeEntryId);
                    list.add(pair);
                }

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

                // Other types write one row with start and end values. For a deletion both end
                // columns are null.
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

    private void prepareAttributeValueLogRepository() throws Exception
    {
        // Created with a null identity on first use and kept for the life of this repository.
        if (_attributeValueLogRepository == null)
            _attributeValueLogRepository = new AttributeValueLogRepository(null);
    }

    /// <summary>
    /// Value parameter preparation.
    /// </summary>
    private DbParameterSingleValue prepareValueParameter(AttributeValue item) throws Exception
    {
        // Chooses the object written to the Value column by value type. The parameter type is Text
        // for every type.
        DbType parameterType = DbType.Text;
        Object o = null;

        AttributeValueType type = item.getAttributeType();
        switch(type)
        {
            case Text:
                AttributeTextValue textValue = (AttributeTextValue)item;
                o = textValue.getValue();
                break;

            case Integer:
                AttributeIntegerValue integerValue = (AttributeIntegerValue)item;

                o = integerValue.getValue();
                break;

            case Decimal:
                AttributeDecimalValue decimalValue = (AttributeDecimalValue)item;
                BigDecimal decimalTextValue = decimalValue.getValue();

                // toPlainString avoids exponent notation: a value of 1E+3 is written as 1000, not
                // 1E+3. A null decimal writes null.
                o = decimalTextValue == null
                        ? null
                        : decimalTextValue.toPlainString();

                break;

            case Boolean:
                AttributeBooleanValue booleanValue = (AttributeBooleanValue)item;

                // Stored as 1 or 0. getValue must not be null here, since the conditional unboxes
                // it and a null throws NullPointerException.
                o = booleanValue.getValue() ? 1 : 0;
                break;

            // This case and the binary and photo types leave the value null, so the Value column is written as
            // null.
            case OneOfMany:
                break;

            case DateTime:
                AttributeDateTimeValue dateTimeValue = (AttributeDateTimeValue)item;

                // Dates, short dates and times are written as the text that SqlDateFormatter
                // produces.
                o = SqlDateFormatter.format(dateTimeValue.getValue());
                break;

            case Binary:
            case BinaryCollection, HTMLPresentation:
            case Photo:
            case PhotoCollection:
                o = null;
                break;

            case ShortDate:
                AttributeShortDateValue shortDateValue = (AttributeShortDateValue)item;

                o = SqlDateFormatter.format(shortDateValue.getValue());
                break;

            case Time:
                AttributeTimeValue timeValue = (AttributeTimeValue)item;

                o = SqlDateFormatter.format(timeValue.getValue());
                break;

            // Any type not listed above is rejected with a
            // translated error instead of being stored.
            default:
                throw new LibraryException(Dictionary.getInstance().translate("c38e10d5-1236-466e-b2f2-b0795d944b5d", "Nieznany typ wartości atrybutu.", ContextType.Error));
        }

        return createParameter("@Value", parameterType, o);
    }

	
	/**
	 * Turns one row into a typed value and puts it in entities under its attribute id, by value
	 * type id. A missing AttributeValueId reads as 0, which marks a value never stored; a missing
	 * element id also reads as 0.
	 */
	private void readRow(IDataReader reader, int[] ordinalsArray, Map<Integer, AttributeValue> entities, 
		EntityElement entityElement) 
		throws Exception 
	{
		Integer id = ((reader.isDBNull(ordinalsArray[0])) ? (0) : (reader.getInt32(ordinalsArray[0])));
		int entityId = reader.getInt32(ordinalsArray[1]);
		Integer entityElementId = (reader.isDBNull(ordinalsArray[2])) ? (0) : (reader.getInt32(ordinalsArray[2]));
		int attributeId = reader.getInt32(ordinalsArray[3]);
		Integer attributeEntryId = (reader.isDBNull(ordinalsArray[5])) ? (null) : (reader.getInt32(ordinalsArray[5]));
		int attributeValueTypeId = reader.getInt32(ordinalsArray[6]);
		String displayValue = (reader.isDBNull(ordinalsArray[7])) ? (null) : (reader.getString(ordinalsArray[7]));
		Integer enabledRuleId = (reader.isDBNull(ordinalsArray[8])) ? (null) : (reader.getInt32(ordinalsArray[8]));
		Integer requiredRuleId = (reader.isDBNull(ordinalsArray[9])) ? (null) : (reader.getInt32(ordinalsArray[9]));
		String name = (reader.isDBNull(ordinalsArray[12])) ? (null) : (reader.getString(ordinalsArray[12]));
		Integer sequence = (reader.isDBNull(ordinalsArray[13])) ? (null) : (reader.getInt32(ordinalsArray[13]));
		Integer defaultValueAlgorithmId = (reader.isDBNull(ordinalsArray[14])) ? (null) : (reader.getInt32(ordinalsArray[14]));
		Integer validationAlgorithmId = (reader.isDBNull(ordinalsArray[15])) ? (null) : (reader.getInt32(ordinalsArray[15]));
		Integer visibilityRuleSetId = reader.getInt32(ordinalsArray[16]);
		Integer validationRuleSetId = (reader.isDBNull(ordinalsArray[17])) ? (null) : (reader.getInt32(ordinalsArray[17]));
		// Only the number 1 turns history on; null or any other number turns it off.
		boolean logHistory = (!reader.isDBNull(ordinalsArray[18]) && reader.getInt32(ordinalsArray[18]) == 1);
		Integer attributeAssignmentId = reader.getInt32(ordinalsArray[19]);
		Integer thresholdSetId = reader.getNInt32(ordinalsArray[20]);
		Integer thresholdId = reader.getNInt32(ordinalsArray[21]);
		// The stored colour is passed through CustomColor.addAlpha before use.
		Integer currentColorRGB = CustomColor.addAlpha(reader.getNInt32(ordinalsArray[22]));
		Integer sortModeId = reader.getNInt32(ordinalsArray[23]);
		String format = (reader.isDBNull(ordinalsArray[24])) ? (null) : (reader.getString(ordinalsArray[24]));
		Integer attributeAvailabilityRuleSetId = reader.getNInt32(ordinalsArray[25]);
		
		AttributeValueType attributeValueType = AttributeValueType.getType(attributeValueTypeId);
		
		switch (attributeValueType)
		{
			case Text:
		 		{
		 			String stringValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getString(ordinalsArray[4]));
		 			
		 			String currentValue = stringValue;
			 		// For the scalar types, the stored value is kept as the start value. The
			 		// current value may instead come from the default algorithm, when
			 		// shouldUseDefaultAlgorithm allows it.
			 		boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, stringValue);
		 			
		 			if (useDefaultAlgorithm)
		 			{
		 				Object algorithmRetValue = this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
		 				
		 				// A string result is used as it is, and a date result is formatted with
		 				// the DT format of ValueFormatter. Any other result leaves the value null,
		 				// since the algorithm runs only when nothing is stored.
		 				if (algorithmRetValue instanceof String)
		 				{
		 					currentValue = (String)algorithmRetValue;
		 				}
		 				else if (algorithmRetValue instanceof Date)
		 				{
		 					Date dateTimeValue = (Date)algorithmRetValue;
		 					currentValue = ValueFormatter.formatDateValue(dateTimeValue, "DT");
		 				}
		 			}
		 			
		 			createTextValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId, displayValue, 
		 				requiredRuleId, enabledRuleId, currentValue, name, sequence, defaultValueAlgorithmId,
	       		    	validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory, stringValue, sortModeId);
		 			
		 			break;
		 		}
		 		
			case Integer:
				{
					Integer integerValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getInt32(ordinalsArray[4]));
					
					Integer currentValue = integerValue;
					boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, integerValue);
					
					if (useDefaultAlgorithm)
					{
						// The algorithm's result is cast to the column's type, so a result of
						// another type throws ClassCastException. A null result becomes the
						// current value.
						currentValue = (Integer)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
					}
					
					Integer minValue = (reader.isDBNull(ordinalsArray[10])) ? (null) : (reader.getInt32(ordinalsArray[10]));
					Integer maxValue = (reader.isDBNull(ordinalsArray[11])) ? (null) : (reader.getInt32(ordinalsArray[11]));
					
	       		    createIntegerValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId, requiredRuleId,  
	       		    		enabledRuleId, currentValue, minValue, maxValue, name, sequence, 
	       		    		defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory, integerValue, thresholdSetId,
	       		    		thresholdId, sortModeId, format);
	       		    
					break;
				}
				
			case Decimal:
				{
					BigDecimal decimalValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getReal(ordinalsArray[4]));
					BigDecimal currentValue = decimalValue;
					
					boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, decimalValue);
					
					if (useDefaultAlgorithm)
					{
						currentValue = (BigDecimal)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
					}
					
					BigDecimal minReal = (reader.isDBNull(ordinalsArray[10])) ? (null) : (reader.getReal(ordinalsArray[10]));
					BigDecimal maxReal = (reader.isDBNull(ordinalsArray[11])) ? (null) : (reader.getReal(ordinalsArray[11]));
					
					createDecimalValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId, requiredRuleId, 
							enabledRuleId, currentValue, minReal, maxReal, name, sequence, defaultValueAlgorithmId,
							validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory, decimalValue, thresholdSetId, 
							thresholdId, sortModeId, format);
					
					break;
				}
				
			case Boolean:
			 	{       			
			 		Boolean booleanValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getBoolean(ordinalsArray[4]));
			   	    Boolean currentValue = booleanValue;
			   	    
			   	    boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, booleanValue);
			   	    
			   	    if (useDefaultAlgorithm)
			   	    {
			   	    	currentValue = (Boolean)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
			   	    }	   
			   	    
			   	    createBooleanValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId, 
			   	    		requiredRuleId, enabledRuleId, currentValue, name, sequence,  
			   	    		defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory, booleanValue, sortModeId);
			   	     
			   	    break;	    
			 	}
			   	
			case OneOfMany:
				{	    
			 	    // The selection of a single-choice attribute is the AttributeEntryId column,
			 	    // not Value.
			 	    Integer selectedListItemValue = attributeEntryId;
			 	    Integer currentValue = selectedListItemValue;
					
			 		boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, selectedListItemValue);
			 	    
			   	   	if (useDefaultAlgorithm)
			   	   	{
			   	   		currentValue = (Integer)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
			   	   	}
			  
			   	   	createOneOfManyValue(entities, entityElement, id, attributeId, attributeAssignmentId, currentValue, 
			   	   			entityId, entityElementId, displayValue, requiredRuleId, enabledRuleId, name, sequence, 
			   	   			defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory, 
			   	   			selectedListItemValue, currentColorRGB, sortModeId);
	    	 
		   	    break;
				}
			case ManyOfMany:
				{
					// A null marker reads as 1, the chosen state; createManyOfManyValue still
					// needs a non-null entry id before it adds anything.
					Integer itemsmaskValue = (reader.isDBNull(ordinalsArray[4])) ? (1) : (reader.getInt32(ordinalsArray[4]));
					   
				    	Integer currentValue = itemsmaskValue;
				    	Integer activatedAttributeEntryId = attributeEntryId;
					
				    	   boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, itemsmaskValue);
			               
				    	   if (useDefaultAlgorithm)
				    	   {
				    		   currentValue = (Integer)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
				    	   }
				    		
					
				    	   createManyOfManyValue(entities, entityElement, id, attributeId, attributeAssignmentId, activatedAttributeEntryId, 
						entityId, entityElementId, displayValue, requiredRuleId, enabledRuleId, currentValue, name, sequence, 
						defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory,
						itemsmaskValue, sortModeId, format);
					
					break;
				}
				
			case DateTime:
				{
					Date dateTimeValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getDateTime(ordinalsArray[4]));
					
					Date currentValue = dateTimeValue;
					boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, dateTimeValue);
					
					if (useDefaultAlgorithm)
					{
						currentValue = (Date)calculateValueFromAlgorithm(defaultValueAlgorithmId);
					}
					
					Date minDate = (reader.isDBNull(ordinalsArray[10])) ? (null) : (reader.getDateTime(ordinalsArray[10]));
					Date maxDate = (reader.isDBNull(ordinalsArray[11])) ? (null) : (reader.getDateTime(ordinalsArray[11]));
					
					createDateTimeValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId, 
							requiredRuleId, enabledRuleId, currentValue, name, sequence, 
							defaultValueAlgorithmId, validationAlgorithmId, minDate, maxDate,
							visibilityRuleSetId, validationRuleSetId, logHistory, dateTimeValue, sortModeId);
					
					break;
				}
				
			case HTMLPresentation:
				{
					// Binary, photo, collection and HTML types load their content through the
					// content repositories inside the create helpers, so one row can trigger
					// further queries.
					createHTMLValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId,
							requiredRuleId, enabledRuleId, name, sequence, defaultValueAlgorithmId, validationAlgorithmId,
							visibilityRuleSetId, validationRuleSetId, sortModeId);
					
					break;
				}
				
			case Binary:
				{
					createBinaryValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, 
							entityElementId, requiredRuleId, enabledRuleId, name, sequence, 
	    		            defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, 
	    		            attributeAvailabilityRuleSetId);
				
					break;
				}
				
			case BinaryCollection:
				{
					createBinaryCollectionValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, 
	    		       entityId, entityElementId, requiredRuleId, enabledRuleId, name, sequence, 
	    		       defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, sortModeId);
					
					break;
				}
				
			case Photo:
				{
					createPhotoValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId,
	            			requiredRuleId, enabledRuleId, name, sequence, defaultValueAlgorithmId, validationAlgorithmId,
	            			visibilityRuleSetId, validationRuleSetId, attributeAvailabilityRuleSetId);
					
					break;
				}
			
			case PhotoCollection:
				{
					createPhotoCollectionValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, 
	            			entityElementId, requiredRuleId, enabledRuleId, name, sequence, defaultValueAlgorithmId, 
	            			validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, sortModeId);
					
					break;
				}
			
			case ShortDate:
				{
					Date shortDateValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getDateTime(ordinalsArray[4]));
					
					Date currentValue = shortDateValue;
					boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, shortDateValue);
					
					if (useDefaultAlgorithm)
					{
						currentValue = (Date)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
					}
					
					Date minShortDate = (reader.isDBNull(ordinalsArray[10])) ? (null) : (reader.getDateTime(ordinalsArray[10]));
					Date maxShortDate = (reader.isDBNull(ordinalsArray[11])) ? (null) : (reader.getDateTime(ordinalsArray[11]));
					
					createShortDateValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, 
							entityElementId, requiredRuleId, enabledRuleId, currentValue, name, sequence, 
							defaultValueAlgorithmId, validationAlgorithmId, minShortDate, maxShortDate,
							visibilityRuleSetId, logHistory, shortDateValue, sortModeId);
					
					break;
				}
			
			case Time:
				{
					Date timeValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getDateTime(ordinalsArray[4]));
					
					Date currentValue = timeValue;
					boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, timeValue);
					
					if (useDefaultAlgorithm)
					{
						currentValue = (Date)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
					}
					
					Date minTimeDate= (reader.isDBNull(ordinalsArray[10])) ? (null) : (reader.getDateTime(ordinalsArray[10]));
					Date maxTimeDate = (reader.isDBNull(ordinalsArray[11])) ? (null) : (reader.getDateTime(ordinalsArray[11]));
					
					createTimeValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, 
							entityElementId, requiredRuleId, enabledRuleId, currentValue, name, sequence, 
							defaultValueAlgorithmId, validationAlgorithmId, minTimeDate, maxTimeDate,
							visibilityRuleSetId, validationRuleSetId, logHistory, timeValue, sortModeId);
					
					break;
				}
		 
			// A type id mapped to a type outside the handled cases throws a translated
			// LibraryException, which ends the whole read.
			default:
				{
					throw new LibraryException(Dictionary.getInstance().translate("491737c2-4018-4a85-ab0f-8247ad60e09c", "Nieznany typ warto\u015bci atrybutu.", ContextType.Error));
				}
		}
	}
	
	/**
	 * Id 0 marks a value never stored: it becomes New and afterCreation runs. Any other id becomes
	 * Unchanged and afterLoad runs. A null entity is ignored.
	 */
	private void setEntityState(AttributeValue entity)
		throws Exception 
	{
		if (entity != null)
		{
			if (entity.getId() == 0)
			{
				entity.setState(EntityState.New);
				entity.afterCreation();
			}
			else
			{
				entity.setState(EntityState.Unchanged);
				entity.afterLoad();
			}
		}
	}

	// The default value algorithm applies only to a new attribute value that has no stored value.
	private boolean shouldUseDefaultAlgorithm(int attributeValueId, Integer defaultValueAlgorithmId, Object defaultValue)
	{
		// Example: id 0, algorithm 12 and no stored value give true. The same with stored id 57
		// gives false, and so does any stored value.
		return attributeValueId == 0 && defaultValueAlgorithmId != null && defaultValue == null;
	}
	
	/**
	 * Only integer and decimal values carry thresholds. With no threshold set, or no value, the
	 * new threshold is null, so a stored threshold is cleared. Otherwise ThresholdService picks
	 * the threshold the value has reached.
	 */
	private void updateThresholdId(AttributeValue attributeValue) throws Exception
	{
		AttributeValueType valueType = attributeValue.getAttributeType();
		
		if ((valueType == AttributeValueType.Decimal) || (valueType == AttributeValueType.Integer))
		{
			Integer thresholdSetId = attributeValue.getThresholdSetId();
			Integer thresholdId = attributeValue.getThresholdId();
			Integer newThresholdId = null;
			
			if (thresholdSetId != null)
			{
				String valueAsString = attributeValue.getValueAsString();
				
				BigDecimal attributeValueReal = null;
				
				if (valueAsString != null)
				{
					attributeValueReal = new BigDecimal(valueAsString);
				}
				
				Integer attributeAssignmentId = attributeValue.getAttributeAssignmentId();
				
				if (attributeValueReal != null)
				{
					ThresholdService thresholdService = ThresholdService.getInstance();
					// Example: threshold set 4 with the value '12.5' asks the service for the
					// threshold reached by 12.5 under this assignment. If that id differs from the
					// stored one, the item is updated.
					newThresholdId = thresholdService.getReachedThresholdId(thresholdSetId, AttributeAssignmentEntityId, attributeAssignmentId, attributeValueReal);
				}
			}
			
			if (!Binding.objectsEqual(thresholdId, newThresholdId))
			{
				attributeValue.setThresholdId(newThresholdId);
			}
		}
	}
	
	/**
	 * Writes a changed value in one transaction, or deletes it when canBeSaved finds nothing to
	 * store. Returns the item in both cases.
	 */
	private AttributeValue updateEntity(AttributeValue item) throws Exception
    {
        try
        {
            if(this.canBeSaved(item))
            {
                _connector.beginTransaction();
                
                // Multiple-choice rows are brought in line by updateMultiValues. Other types get
                // one full row update keyed by id, after their threshold is recomputed.
                if(item.getAttributeType() == AttributeValueType.ManyOfMany)
                {
                	this.updateMultiValues(item);
                }
                else
                {
                	this.updateThresholdId(item);
                	
                	int entId = item.getId();
        			
        			List<DbParameter> paramList = createParams(item, entId);
        			
        			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        			query.setQueryTemplate("update \tdbo_AttributeValue" 
        					+" set \tEntityId = @EntityId,"
        					+" \tEntityElementId = @EntityElementId,"
        					+" \tAttributeId = @AttributeId,"
        					+" \tValue = @Value,"
        					+" \tAttributeEntryId = @AttributeEntryId,"
        					+"    ThresholdId = @ThresholdId"
        					+" where \tAttributeValueId = @AttributeValueId");         		
        			query.setParameterList(paramList);
        			_connector.executeNonQuery(query);
                }
                
                item.setState(EntityState.Unchanged);

                logAttributeValueHistory(item);
                
                _connector.commitTransaction();
            }
            else
            {
                // The delete runs without a transaction opened here. It logs history with the
                // item's current state rather than Deleted, so that history row carries the
                // current values as its end values.
                this.deleteEntity(item);	
            }

            return item;
        }
        catch (Exception ex)
        {
            // Rolls back what this call began; the exception is rethrown unchanged.
            _connector.rollbackTransaction();
            throw ex;
        }
    }
		
	/**
	 * Brings the rows of a multiple-choice value in line with its list. Every row is set to 0,
	 * rows for chosen entries are set back to 1, and chosen entries without a row get a new one.
	 * Example: rows for entries 3 (id 100) and 4 (id 101) with the list [4, 5] end as row 100 at
	 * 0, row 101 at 1, and a new row for entry 5 at 1.
	 */
	private void updateMultiValues(AttributeValue item) throws Exception
	{
		List<DbParameter> paramNaturalKeyList = this.createMultiNaturalKey(item);
		// Read before the reset and keyed by entry id.
		Map<Integer, Integer> attributeValuesId = this.createSavedAttributeValueId(item);
		
		AttributeManyOfManyValue multiValue = (AttributeManyOfManyValue)item;
		
		DbExecuteSingleQuery updateQuery = new DbExecuteSingleQuery();
		DbExecuteSingleQuery updateAllQuery = new DbExecuteSingleQuery();
		DbExecuteSingleQuery insertQuery = new DbExecuteSingleQuery();
		
		updateAllQuery.setQueryTemplate("update dbo_AttributeValue set Value = 0 where AttributeId = @AttributeId and EntityId = @EntityId and EntityElementId = @EntityElementId");
		updateAllQuery.setParameterList(paramNaturalKeyList);
		_connector.executeNonQuery(updateAllQuery);
		
		// The int loop variable unboxes each entry, so the list must not contain null.
		for (int attributeEntryId : multiValue.getValue())
		{
			List<DbParameter> paramList;
			
			if (attributeValuesId.containsKey(attributeEntryId))
			{
				updateQuery.setQueryTemplate("update dbo_AttributeValue set Value = 1 where AttributeValueId = @AttributeValueId");
				paramList = new ArrayList<DbParameter>();
				DbParameterSingleValue param = createParameter("@AttributeValueId", DbType.Integer, attributeValuesId.get(attributeEntryId));
				paramList.add(param);
				updateQuery.setParameterList(paramList);
				_connector.executeNonQuery(updateQuery);
			}
			else
			{
				// The query objects are reused inside the loop; text and parameters are set again
				// for every statement.
				insertQuery.setQueryTemplate(""
						+ "insert into"
						+ " \tdbo_AttributeValue"
						+ " \t(AttributeValueId, EntityId, EntityElementId, AttributeId, Value, AttributeEntryId, ThresholdId) values"
						+ " \t(@AttributeValueId, @EntityId, @EntityElementId, @AttributeId, @Value, @AttributeEntryId, @ThresholdId)");
				
				// A new table pool repository and a new key are taken for each inserted row.
				TablePoolRepository poolRepository = new TablePoolRepository(null);
				TablePool table = poolRepository.getNextUniqueId("dbo_AttributeValue");
	  			int newUniqueId = table.getTableUniqueId();
				paramList = createManyFromManyParams(item, newUniqueId, attributeEntryId);
				insertQuery.setParameterList(paramList);
				_connector.executeNonQuery(insertQuery);
			}
		}
	}
	
	/**
	 * The only way to create the repository from outside, since the constructor is private.
	 */
	public static class Builder
	{
		public static AttributeValueRepository build(RepositoryIdentity identity) throws Exception
		{
			AttributeValueRepository repository = new AttributeValueRepository(identity);
			return repository;
		}
	}
}
