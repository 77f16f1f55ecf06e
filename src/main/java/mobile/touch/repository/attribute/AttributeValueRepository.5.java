package mobile.touch.repository.attribute;

import android.util.SparseArray;

import zallatia.common.CSVUtil;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Reads attribute values for entity elements from the local database and builds AttributeValue
 * objects from the rows.
 */
public class AttributeValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    //region Public Methods

    public Map<Integer, AttributeValue> findList(EntityElement parentEntity, int attributeEntityId, Integer attributeEntityElementId,
                                                 Integer attributeValueEntityId, Integer attributeValueEntityElementId,
                                                 boolean loadAll, boolean onlyPhotosAndBinary, boolean isNewEntity, List<Integer> attributesIds) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue attributeEntity = this.createParameter("@AttributeEntityId", DbType.Integer, attributeEntityId);
        parameterList.add(attributeEntity);

        DbParameterSingleValue attributeEntityElement = this.createParameter("@AttributeEntityElementId", DbType.Integer, attributeEntityElementId);
        parameterList.add(attributeEntityElement);

        DbParameterSingleValue attributeValueEntity = this.createParameter("@AttributeValueEntityId", DbType.Integer, attributeValueEntityId);
        parameterList.add(attributeValueEntity);

        // Both null and 0 are sent as a null parameter, so 0 never reaches the query as an element
        // id.
        Integer value = null;
        if (attributeValueEntityElementId != null)
            if (attributeValueEntityElementId != 0)
                value = attributeValueEntityElementId;

        DbParameterSingleValue attributeValueEntityElement = this.createParameter("@AttributeValueEntityElementId", DbType.Integer, value);
        parameterList.add(attributeValueEntityElement);

        DbParameterSingleValue isNewEntityParam = this.createParameter("@IsNewEntity", DbType.Boolean, isNewEntity);
        parameterList.add(isNewEntityParam);

        // The query text depends on the flags and the attribute id list. The parameters above are
        // bound whatever text is chosen.
        String queryText = this.getSelectListQuery(loadAll, onlyPhotosAndBinary, attributesIds);
        query.setQueryTemplate(queryText);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // Built once from the reader's columns and reused for every row read through it.
        int[] indexTable = createIndexTable(reader);

        Map<Integer, AttributeValue> result = createResult(reader, indexTable, parentEntity);
        return result;
    }

    /**
     * Loads the values of the requested attributes for many entities at once, as one union query
     * with one part per key of entitiesAttributes. entitiesElements is looked up by the same
     * entity id.
     */
    public Collection<AttributeValue> findList(SparseArray<List<Integer>> entitiesAttributes, SparseArray<List<Integer>> entitiesElements) throws Exception
    {
        Collection<AttributeValue> result = new ArrayList<>();

        //Utworzenie zapytania
        StringBuilder queryBuilder = new StringBuilder();

        // With no entities requested, no query is run and an empty collection is returned.
        int size = entitiesAttributes.size();
        if (size > 0)
        {
            String querysPart;
            for (int i = 0; i < size; i++)
            {
                int entityId = entitiesAttributes.keyAt(i);

                // Only ProductCatalog, ProductCatalogEntry and Inventory get their own query
                // shape; every other entity type uses the generic filter on EntityId.
                EntityType entityType = EntityType.getType(entityId);
                switch (entityType)
                {
                    case ProductCatalog:
                        // Every branch must return the same columns in the same order, because the
                        // parts are joined with union and read through one index table. This part
                        // writes its own literal EntityId and has neither @EntityId nor
                        // @EntityElementIds. The replacements below leave it unchanged, and
                        // entitiesElements does not narrow it.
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
                        // Values here are stored against the product id (EntityElementId =
                        // ProductId). The select re-labels them with the ProductCatalogEntryId, so
                        // the rows group by catalog entry and match the requested
                        // @EntityElementIds.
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
                        // Rows are matched to inventory entries by id, keeping only entries whose
                        // EntryEntityId is 82. The DisplayValue chain has no org structure lookup,
                        // unlike the other entry-based branch.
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
                        // DisplayValue takes the first non-null name from the lookup joins and
                        // falls back to the attribute entry name. Each lookup join requires its
                        // own ValuesFromEntityId. For 811 the PartyRole join needs
                        // ValuesFromEntityElementId = -1 and the org structure join needs it > 0,
                        // so at most one lookup can match a row.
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

                List<Integer> attributeIds = entitiesAttributes.get(entityId);
                String attributeIdsText = CSVUtil.arrayListToString(attributeIds);

                List<Integer> elementsIds = entitiesElements.get(entityId);
                String elementsIdsText = CSVUtil.arrayListToString(elementsIds);

                // The ids are put into the text by plain string replacement, not as bound
                // parameters. "@EntityId" is not a prefix of "@EntityElementIds", so replacing it
                // first leaves the longer placeholder intact.
                querysPart = querysPart.replace("@EntityId", String.valueOf(entityId));
                querysPart = querysPart.replace("@AttributeIds", attributeIdsText);
                querysPart = querysPart.replace("@EntityElementIds", elementsIdsText);

                //Dodanie czesci zapytania do zaptania glownego
                queryBuilder.append(querysPart);

                // union goes only between parts, never after the last one. Being union rather than
                // union all, identical rows from different parts appear once.
                if (i < size - 1)
                {
                    queryBuilder.append("\n");
                    queryBuilder.append("union");
                    queryBuilder.append("\n");
                }
            }

            // This ORDER BY applies to the whole union, not to its last part. It is what makes the
            // grouping loop below correct, so it must stay if parts are added.
            queryBuilder.append(" ORDER BY EntityId, EntityElementId, AttributeId");

            //Wykonanie zapytania
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(queryBuilder.toString());

            IDataReader reader = _connector.executeReader(query);
            Map<Integer, AttributeValue> tmpMap = new HashMap<>();
            int[] indexTable = createIndexTable(reader);

            // -1 is the "no pair yet" marker. The first row always starts a new pair, and the
            // lastEntityId check below skips the flush before anything has been read.
            int lastEntityId = -1;
            int lastEntityElementId = -1;
            while (reader.nextResult())
            {
                // indexTable[1] and [2] are read as EntityId and EntityElementId. These are the
                // second and third columns of every union part, so a new part must keep that
                // column order.
                int entityId = reader.getInt32(indexTable[1]);
                // A null EntityElementId is treated as element 0, so all such rows of one entity
                // form a single group.
                Integer entityElementId = Integer.valueOf(reader.isDBNull(indexTable[2]) ? 0 : reader.getInt32(indexTable[2]));

                // Rows arrive sorted by EntityId, EntityElementId, AttributeId (see the ORDER BY
                // below), so each entity/element pair is one contiguous run. tmpMap only ever
                // holds rows of the current pair. When the pair changes, its values are moved to
                // result and the map is cleared, so rows of different elements never share it. The
                // Integer is unboxed here, so this is a numeric comparison, not a reference one.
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

                readRow(reader, indexTable, tmpMap, null);
            }
            // Flushes the last group, which the loop never reaches. If the reader returned no
            // rows, tmpMap is empty and nothing is added.
            result.addAll(tmpMap.values());

            // Closed only after every row, including the last group, has been read.
            reader.close();
        }

        return result;
    }

    /**
     * Returns one photo or binary value for an attribute on an element, or null when nothing
     * matches.
     */
    public AttributeValue findPhotos(EntityElement parentEntity, int attributeId, int entityId, int entityElementId) throws Exception
    {
        DbExecuteSingleQuery query;

        // For ProductCatalog, entityElementId is a catalog entry id. It is mapped to the entry's
        // ProductId, and values are read from entity 82 rather than from @EntityId. @EntityId is
        // still bound but this text does not reference it.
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

        query.addSingleParameter("@AttributeId", DbType.Integer, attributeId);
        query.addSingleParameter("@EntityId", DbType.Integer, entityId);
        query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);

        IDataReader reader = _connector.executeReader(query);

        int[] indexTable = this.createIndexTable(reader);
        Map<Integer, AttributeValue> resultMap = this.createResult(reader, indexTable, parentEntity);

        // createResult has consumed the reader before it is closed here.
        reader.close();

        AttributeValue result = null;
        // When several rows match, the first value yielded by the map's iterator is returned.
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
     * Returns the distinct attribute ids assigned to one entity element. If either id is null, no
     * query is run and an empty list is returned.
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

            // Column 0 is the only selected column, AttributeId.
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

    public Object getAttributeAttributeValue(Integer entityId, Integer entityElementId, Integer attributeId, Integer featureAttributeId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        // Every parameter used in the text below must be loaded here, since the text uses
        // @EntityId, @EntityElementId, @AttributeId and @FeatureAttributeId.
        this.loadParameter(query, entityId, entityElementId, attributeId, featureAttributeId);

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

        Object result = this.executeQuery(query, querySelect);

        return result;
    }

    public Object getAttributeEntryAttributeValue(Integer entityElementId, Integer featureAttributeId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        // Entity and attribute ids are passed as null because this query text uses only
        // @EntityElementId and @FeatureAttributeId.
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
}
