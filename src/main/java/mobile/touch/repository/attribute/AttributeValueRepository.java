package mobile.touch.repository.attribute;
import zallatia.common.entity.EntityElement;
import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Repository of attribute values of entity elements; holds the SQL query text used to read,
 * insert and delete them.
 */
public class AttributeValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Removes every value of the listed elements of one entity, whatever the attribute; the
     * element ids go through the list placeholder inside IN (...).
     */
    private static final String DeleteCollectionQuery =
            "delete from dbo_AttributeValue where EntityId = @EntityId AND EntityElementId IN (@EntityElementIdCollection)";

    private static final String DeleteQuery =
            "delete from dbo_AttributeValue where AttributeValueId = @AttributeValueId";

    /**
     * The caller supplies AttributeValueId, and each parameter sits in the same position as its
     * column, so both lists must change together.
     */
    private static final String InsertQuery =
            "insert into " +
                "\tdbo_AttributeValue " +
                "\t(AttributeValueId, EntityId, EntityElementId, AttributeId, Value, AttributeEntryId, ThresholdId) values " +
                "\t(@AttributeValueId, @EntityId, @EntityElementId, @AttributeId, @Value, @AttributeEntryId, @ThresholdId)";

    /**
     * Distinct returns each assigned attribute once, even when several assignment rows name it.
     */
    private static final String SelectAssignedAttributeIdsQuery =
            "select distinct AttributeId from dbo_AttributeAssignment where EntityId = @EntityId and EntityElementId = @EntityElementId";

    /**
     * The EntityId output column is the literal 15, not the stored EntityId, which the filter
     * fixes at 17. EntityElementId comes from the AttributeEntry joined on the stored element id,
     * so an element with no such entry row is dropped by the inner join. The trailing constant
     * columns give the same shape as the other value-reading queries.
     */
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
     * Filters only on attribute and element, not on EntityId, so rows of different entities
     * sharing that element id all match.
     */
    private static final String SelectAttributeValueForAttributeIdQuery =
            "select Value,AttributeEntryId from dbo_AttributeValue where AttributeId = @AttributeId and EntityElementId = @EntityElementId";

    private static final String SelectAttributeValueForEntityElementQuery =
            "select Value from dbo_AttributeValue where EntityId = @EntityId and AttributeId = @AttributeId and EntityElementId = @EntityElementId ";

    /**
     * Distinct leaves at most one row per value id for the given attribute, entity and element.
     */
    private static final String SelectAttributeValueId =
            "select distinct " +
            "\tav.AttributeValueId from dbo_AttributeValue av where " +
            "\tav.AttributeId = @AttributeId " +
            "\tand av.EntityId = @EntityId " +
            "\tand av.EntityElementId = @EntityElementId";

    /**
     * DisplayValue takes the first non-null name in the order org structure entry, status, party
     * role, territory, unit, attribute entry. Each lookup join only matches for its own
     * ValuesFromEntityId. For 811 the element id picks the source: -1 goes to party role, above 0
     * to org structure, and 0 matches neither, leaving the attribute entry name. The party role
     * join skips rows of value type 6 whose Value is '0'. The org structure lookup falls back to
     * the attribute's DefaultValueEntryId when no entry is stored. A row is kept only if Value or
     * AttributeEntryId is non-null, but types 8 to 11 are kept even when both are empty.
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
     * Values are stored against the product (EntityId 82, element = ProductId) but reported per
     * catalog entry. A product listed in two catalog entries therefore yields two rows with the
     * same AttributeValueId and different EntityElementId. Filtering is by catalog entry id, not
     * by product id.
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
     * Each element that has a value for at least one of the given attributes comes back once.
     * Elements without any such value are absent, so an empty result means none of them has one.
     */
    private static final String SelectElementsWithOneOfManyValue =
            "select distinct " +
            "\tav.EntityElementId from dbo_AttributeValue av where " +
            "\tav.AttributeId in (@AttributeIds) " +
            "\tand av.EntityId = @EntityId " +
            "\tand av.EntityElementId in (@EntityElementIds)";

    /**
     * Reads one attribute's value for one element with the attribute's own metadata (name, bounds,
     * sort mode, format). The row shape differs from the other reading queries: it adds
     * AttributeAssignmentId, SortModeId and Format. DisplayValue extends the lookup chain with
     * product (matched on type), price list and sales promotion definition, tried after unit and
     * before the attribute entry name. Because dbo_Attribute is inner-joined from the value,
     * nothing is returned when no value row exists.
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
}
