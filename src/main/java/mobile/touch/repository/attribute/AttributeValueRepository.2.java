package mobile.touch.repository.attribute;
import zallatia.common.entity.EntityElement;
import java.util.Calendar;
import java.util.regex.Pattern;

import mobile.touch.domain.EntityType;
import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Repository for dbo_AttributeValue rows, exposed as EntityElement.
 */
public class AttributeValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
  /**
   * Read once when the class loads and shared by all instances.
   */
  private static final int AttributeAssignmentEntityId = EntityType.AttributeAssignment.getValue();

  /**
   * Both tokens contain no regex metacharacters, so they match literally. Each is compiled once
   * and shared by all instances.
   */
  private static final Pattern ATTRIBUTE_TYPES_COMPILE_PATTERN = Pattern.compile("#AttributeTypes#");
  private static final Pattern ATTRIBUTES_IDS_COMPILE_PATTERN = Pattern.compile("#AttributesIds#");

  /**
   * There is no where clause here. The inner join drops any value whose AttributeId has no
   * dbo_Attribute row.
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
   * Returns the stored values of one attribute for one entity element, with the same leading
   * columns as SelectListQuery. Columns that do not apply to photos are selected as null so
   * readers of that layout still find them. SortModeId and Format are not selected. The assignment
   * join matches on AttributeId only, so each stored value repeats once per assignment of that
   * attribute.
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
   * Returns one row per stored value. If the element has several values for the attribute, every
   * one of their entry ids comes back.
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
   * distinct collapses elements that share an entry id, so the result lists each AttributeEntryId
   * once whatever the number of elements.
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
   * Every column is written from its parameter, ThresholdId included. Callers must pass the
   * current values of the fields they keep, not only the ones that changed. Rows are matched by
   * AttributeValueId alone.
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
  private static String _normalTypes = null;
  private static String _binaryAndPhotoTypes = null;
  private final AttributeBinaryValueRepository _binaryRepository = new AttributeBinaryValueRepository(null);
  private final AttributePhotoValueRepository _photoRepository = new AttributePhotoValueRepository(null);
  private AttributeValueLogRepository _attributeValueLogRepository;
  private Object _algorithmContextEntity;
  private Calendar _calendar;

}
