package mobile.touch.repository.survey;
import android.util.Pair;
import android.util.SparseArray;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.survey.ProductScopeSynchronizationValue;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveySynchronizationSource;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;

public class SurveyRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{
    /**
     * Loads the values for synchronization sources.
     * @param synchronizationSources Synchronization sources - containing information both about entity (class id) and entity fields.
     * @throws Exception Exception.
     */
    public void loadValuesFromSynchronizationSources(Map<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>> synchronizationSources, Integer consumerPromotionIdFromSurvey, Survey survey)
            throws Exception
    {
        // Outer keys pair an entity type value (first) with the id of an attribute, entity field,
        // registered identifier type, product scope type or distribution history fact definition
        // (second). The inner map's keys say which entity element to read. Values are written into
        // those inner maps in place. Ids of each kind are gathered first, so every kind costs at
        // most one query, or two for product scopes, however many sources share it.
        // consumerPromotionIdFromSurvey may be null. The survey supplies the date, user, client
        // party role and communication id used below.
        EntityType entityType;

        SparseArray<List<Integer>> entitiesAttributes = new SparseArray<List<Integer>>();
        SparseArray<List<Integer>> entitiesElementIds = new SparseArray<List<Integer>>();

        List<SurveySynchronizationSource> consumerPromotionActivityCollection =
                new ArrayList<SurveySynchronizationSource>();
        List<Integer> consumerPromotionActivityDefinitionIdCollection =
                new ArrayList<Integer>();
        List<Integer> consumerPromotionIdCollection = new ArrayList<Integer>();
        List<Integer> consumerPromotionDefinitionIdCollection = new ArrayList<Integer>();
        List<Integer> partyRoleIdCollection = new ArrayList<Integer>();
        List<Integer> partyRoleIdForRegisteredIdentifierCollection = new ArrayList<Integer>();
        List<Integer> registeredIdentifierTypeIdCollection = new ArrayList<Integer>();
        List<Integer> consumerPromotionObjectCollection = new ArrayList<Integer>();
        List<Integer> productIdCollection = new ArrayList<Integer>();
        List<Integer> customerTatgetTemplateIdCollection = new ArrayList<Integer>();
        List<Integer> targetTemplateIdCollection = new ArrayList<Integer>();
        List<Integer> KPIProductScopeTypeIdCollection = new ArrayList<Integer>();
        List<Integer> KPIProductIdCollection = new ArrayList<Integer>();
        List<Integer> KPIProductCatalogEntryIdCollection = new ArrayList<Integer>();
        List<Integer> distributionHistoricFactsIdCollection = new ArrayList<Integer>();
        List<Integer> distributionHistoricFactTypesIdCollection = new ArrayList<Integer>();

        Pair<Integer, Integer> key;
        Map<SurveySynchronizationSource, Object> value;

        Set<SurveySynchronizationSource> keySet;

        for(Map.Entry<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>> entry : synchronizationSources.entrySet())
        {
            key = entry.getKey();
            value = entry.getValue();

            if (key.first == EntityType.DistributionHistoryFactDefinition.getValue())
            {
                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    Integer productId = surveySynchronizationSource.getEntityElementId();

                    // A distribution fact source's element id is a product id, and the outer key's
                    // second value is the fact definition id. The query crosses both lists, so it
                    // may also return pairs no source asked for. The second pass passes both ids
                    // to the lookup.
                    if (distributionHistoricFactsIdCollection.contains(productId) == false)
                    {
                        distributionHistoricFactsIdCollection.add(productId);
                    }

                    if (distributionHistoricFactTypesIdCollection.contains(key.second) == false)
                    {
                        distributionHistoricFactTypesIdCollection.add(key.second);
                    }

                }
            }

            else if (key.first == EntityType.Attribute.getValue())
            {
                Integer attributeId = key.second;

                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    // Attribute sources are grouped per entity: each entity id gets its own
                    // distinct attribute ids and element ids. findList receives both groupings.
                    Integer entityId =  surveySynchronizationSource.getEntityId() ;
                    Integer entityElementId =  surveySynchronizationSource.getEntityElementId();
                    List<Integer> attributeIds = (List<Integer>)entitiesAttributes.get(entityId);

                    if (attributeIds == null)
                    {
                        attributeIds = new ArrayList<Integer>();
                        // SparseArray.append is fastest for keys larger than all present ones and
                        // falls back to an ordinary insert otherwise, so entity ids may arrive in
                        // any order.
                        entitiesAttributes.append(entityId.intValue(), attributeIds);
                    }

                    if (attributeIds.contains(attributeId) == false)
                    {
                        attributeIds.add(attributeId);
                    }

                    List<Integer> elementIds = (List<Integer>)entitiesElementIds.get(entityId);

                    if (elementIds == null)
                    {
                        elementIds = new ArrayList<Integer>();
                        entitiesElementIds.append(entityId, elementIds);
                    }

                    if (elementIds.contains(entityElementId) == false)
                    {
                        elementIds.add(entityElementId);
                    }
                }
            }
            else if (key.first == EntityType.EntityField.getValue())
            {
                Integer elementId;
                Integer entityId;

                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    elementId = surveySynchronizationSource.getEntityElementId();
                    entityId = surveySynchronizationSource.getEntityId();

                    if (entityId == EntityType.ConsumerPromotion.getValue())
                    {
                        if (consumerPromotionIdCollection.contains(elementId) == false)
                            consumerPromotionIdCollection.add(elementId);
                    }

                    else if (entityId == EntityType.ConsumerPromotionDefinition.getValue())
                    {
                        if (consumerPromotionDefinitionIdCollection.contains(elementId) == false)
                            consumerPromotionDefinitionIdCollection.add(elementId);
                    }

                    else if (entityId == EntityType.ConsumerPromotionActivity.getValue())
                    {
                        // The whole source is kept, not just its id, because its details element
                        // id later picks the activity category.
                        consumerPromotionActivityCollection.add(surveySynchronizationSource);
                    }

                    else if (entityId == EntityType.ConsumerPromotionActivityDefinition.getValue())
                    {
                        // No duplicate check is made here; a repeated id only repeats a value in
                        // the IN list.
                        consumerPromotionActivityDefinitionIdCollection.add(elementId);
                    }

                    else if (entityId == EntityType.ConsumerPromotionObject.getValue())
                    {
                        consumerPromotionObjectCollection.add(elementId);
                    }

                    else if (entityId == EntityType.PartyRole.getValue())
                    {
                        if (partyRoleIdCollection.contains(elementId) == false)
                            partyRoleIdCollection.add(elementId);
                    }

                    else if (entityId == EntityType.ProductInstance.getValue())
                    {
                        if (productIdCollection.contains(elementId) == false)
                        {
                            productIdCollection.add(elementId);
                        }
                    }
                    else if (entityId == EntityType.Unknown.getValue())
                    {
                        // Sources of the Unknown entity type feed the target query. Without a
                        // details element id they count as plain template ids; with one they count
                        // as customer template ids.
                        if (surveySynchronizationSource.getDetailsEntityElementId() == null)
                        {
                            targetTemplateIdCollection.add(elementId);
                        }
                        else
                        {
                            customerTatgetTemplateIdCollection.add(elementId);
                        }
                    }
                }
            }
            else if (key.first == EntityType.RegisteredIdentifierType.getValue())
            {
                Integer elementId;
                Integer entityId;

                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    elementId = surveySynchronizationSource.getEntityElementId();
                    entityId = surveySynchronizationSource.getEntityId();

                    if (entityId == EntityType.PartyRole.getValue())
                    {
                        if (!partyRoleIdForRegisteredIdentifierCollection.contains(elementId))
                            partyRoleIdForRegisteredIdentifierCollection.add(elementId);
                    }
                }
                // No duplicate check is needed here: the outer map holds each pair once, so every
                // RegisteredIdentifierType key brings a distinct key.second. The id is added even
                // when no source is a PartyRole, so the identifier query runs whenever such a key
                // exists.
                registeredIdentifierTypeIdCollection.add(key.second);
            }
            else if (key.first == EntityType.ProductScopeType.getValue())
            {
                Integer elementId;
                Integer entityId;

                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    elementId = surveySynchronizationSource.getEntityElementId();
                    entityId = surveySynchronizationSource.getEntityId();

                    if (entityId == EntityType.Product.getValue())
                    {
                        if (KPIProductIdCollection.contains(elementId) == false)
                            KPIProductIdCollection.add(elementId);
                    }
                    else if (entityId == EntityType.ProductCatalogEntry.getValue())
                    {
                        if (KPIProductCatalogEntryIdCollection.contains(elementId) == false)
                            KPIProductCatalogEntryIdCollection.add(elementId);
                    }

                    // The scope type is recorded per source, so a key whose inner map is empty
                    // adds no scope type. The same holds for fact definition ids at the top of the
                    // loop.
                    if (KPIProductScopeTypeIdCollection.contains(key.second) == false)
                    {
                        KPIProductScopeTypeIdCollection.add(key.second);
                    }
                }
            }
        }

        // Both arrays are filled in the same loop, so either both are empty or neither is.
        if ((entitiesAttributes.size() > 0) && (entitiesElementIds.size() > 0))
        {
            AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();

            Collection<AttributeValue> attributeValueCollection =
                    attributeValueRepository.findList(entitiesAttributes, entitiesElementIds);

            Integer attributeId;

            Map<SurveySynchronizationSource, Object> map;

            for (AttributeValue attributeValue : attributeValueCollection)
            {
                attributeId = attributeValue.getAttributeId();
                key = Pair.create(EntityType.Attribute.getValue(), attributeId);
                map = synchronizationSources.get(key);

                if (map != null)
                {
                    int entityId = attributeValue.getEntityId();

                    // The loaded value is stored under a source built from its own entity id and
                    // element id. Values whose attribute has no (Attribute, attributeId) key are
                    // skipped.
                    map.put(new SurveySynchronizationSource(entityId, attributeValue.getEntityElementId()),
                            attributeValue);
                }
            }
        }

        DataTable productInstance = null;
        if (productIdCollection.isEmpty() == false)
        {
            String productInstanceIds = CSVUtil.arrayListToString(productIdCollection);

            // Each selected column is aliased with the id of the entity field it feeds, and the
            // second pass reads columns by entityFieldId.toString(). Changing an alias breaks that
            // lookup; the same holds for the other entity-field queries below.
            String query =
                    "SELECT pi.ProductInstanceId, " +
                            "pi.ProductId as '429' " +
                            "FROM dbo_ProductInstance pi " +
                            "WHERE pi.ProductInstanceId in (@ProductInstanceIds)";

            query = query.replace("@ProductInstanceIds", productInstanceIds);

            productInstance = _connector.executeDataTable(query);
        }

        DataTable partyRole = null;
        if (partyRoleIdCollection.isEmpty() == false)
        {
            String partyRoleIds = CSVUtil.arrayListToString(partyRoleIdCollection);

            String query =
                    "SELECT pr.PartyRoleId, " +
                            "ag.Street as '167', " +
                            "ag.HouseNumber as '168', " +
                            "ag.City as '169', " +
                            "ag.PostalCode as '170', " +
                            "ag.CountyId as '172', " +
                            "ag.SubprovinceId as '173', " +
                            "ag.ProvinceId as '174', " +
                            "ag.CountryId as '175', " +
                            "pr.StatusId as '372', " +
                            "c.Latitude as '1249', " +
                            "c.Longitude as '1250', " +
                            "pr.Address as '2130', " +
                            "IFNULL(ona.Name, pr.Name) as '3098', " +
                            "pr.ShortName as '3099', " +
                            "s.Name as '3100', " +
                            "pr.PrimaryAddressEmail as '3101', " +
                            "pr.PrimaryAddressTelecom as '3102', " +
                            "pr.PrimaryAddressWebPage as '3103' " +
                            "FROM dbo_PartyRole pr " +
                            "join dbo_Status s " +
                            "on pr.StatusId = s.StatusId " +
                            "join dbo_Party p " +
                            "on pr.PartyId = p.PartyId " +
                            "left outer join dbo_AddressGeo ag " +
                            "on p.PrimaryGeoAddressId = ag.AddressGeoId " +
                            "left outer join dbo_Coordinates c " +
                            "on ag.CoordinatesId = c.CoordinatesId " +
                            "left outer join dbo_OrganizationName ona " +
                            "on ona.OrganizationNameId = p.PrimaryNameId " +
                            "WHERE pr.PartyRoleId in (@PartyRoleIds)";

            query = query.replace("@PartyRoleIds", partyRoleIds);

            partyRole = _connector.executeDataTable(query);
        }

        DataTable consumerPromotion = null;
        if (consumerPromotionIdCollection.isEmpty() == false)
        {
            String consumerPromotionIds = CSVUtil.arrayListToString(consumerPromotionIdCollection);

            String query =
                    "SELECT ConsumerPromotionId, " +
                            "DateStart as '1318', " +
                            "DateEnd as '1319', " +
                            "StatusId as '1320', " +
                            "Name as '1321', " +
                            "Description as '1322', " +
                            "Comments as '1323', " +
                            "PlanedCost as '1324', " +
                            "Cost as '1325' " +
                            "FROM dbo_ConsumerPromotion " +
                            "WHERE ConsumerPromotionId in ( @ConsumerPromotionIds )";

            query = query.replace("@ConsumerPromotionIds", consumerPromotionIds);

            consumerPromotion = _connector.executeDataTable(query);
        }

        DataTable consumerPromotionDefinition = null;

        // With a promotion id from the survey, the query also applies that promotion's date range
        // to its own definition. Without one, all requested definitions are read with their
        // schedule, if any.
        if (consumerPromotionDefinitionIdCollection.isEmpty() == false && consumerPromotionIdFromSurvey != null)
        {

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            ConsumerPromotion consumerPromotionFormSurvey = ConsumerPromotion.find(consumerPromotionIdFromSurvey);

            String consumerPromotionDefinitionIds = CSVUtil.arrayListToString(consumerPromotionDefinitionIdCollection);

            // The first part reads the survey's own promotion definition. Its schedule is
            // inner-joined, so the definition is dropped when it has no schedule row. If the
            // promotion has neither a start nor an end date, the schedule must not have ended yet;
            // a null end counts as open. Otherwise the promotion's range must lie inside the
            // schedule's range, and a null schedule bound counts as unbounded. For example, a
            // promotion running from day 10 to day 20 is kept for a schedule from day 5 to day 25,
            // and dropped for a schedule starting on day 12. If only one of the promotion's dates
            // is set, neither test holds and the row is dropped. This part ignores the id list, so
            // the survey's definition comes back whenever it passes the date test. The second part
            // reads the other requested definitions, with their schedule if any and with no date
            // test.
            String querySelectConsumerPromotionDefinition =
                    "SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, " +
                            "ads.DateStart as '1406', " +
                            "ads.DateEnd as '1407', " +
                            "cpd.Name as '1296', " +
                            "cpd.Description as '1297', " +
                            "cpd.PlannedCost as '1299' " +
                            "FROM dbo_ConsumerPromotionDefinition cpd " +
                            "JOIN dbo_ActionDefinitionSchedule ads " +
                                "ON EntityId = 220 AND ActionDefinitionId = @ConsumerPromotionDefinitionId " +
                            "WHERE cpd.ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId " +
                            "AND ( " +
                            "(@DateStart is null AND @DateEnd is null AND ifnull(DateEnd, datetime('now','localtime')) >= datetime('now','localtime') )" +
                            "OR (@DateStart >= ifnull(ads.DateStart,@DateStart) and @DateEnd <= ifnull(ads.DateEnd,@DateEnd)) ) " +
                            "union " +
                            "SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, " +
                            "ads.DateStart as '1406', " +
                            "ads.DateEnd as '1407', " +
                            "cpd.Name as '1296', " +
                            "cpd.Description as '1297', " +
                            "cpd.PlannedCost as '1299' " +
                            "FROM dbo_ConsumerPromotionDefinition cpd " +
                            "LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads " +
                            "ON EntityId = 220 AND ActionDefinitionId = cpd.ConsumerPromotionDefinitionId " +
                            "WHERE cpd.ConsumerPromotionDefinitionId in ( @ConsumerPromotionDefinitionIds ) " +
                            "AND cpd.ConsumerPromotionDefinitionId <> @ConsumerPromotionDefinitionId " ;

            // The list placeholder starts with the name of the single-value parameter
            // @ConsumerPromotionDefinitionId, so it is replaced in the text here, before the
            // template and parameter list are set. Only the three single-value parameters are left
            // for binding.
            querySelectConsumerPromotionDefinition = querySelectConsumerPromotionDefinition.
                    replace("@ConsumerPromotionDefinitionIds", consumerPromotionDefinitionIds);

            DbParameterSingleValue consumerPromotionIdParam = createParameter("@ConsumerPromotionDefinitionId", DbType.Integer,
                    consumerPromotionFormSurvey.getConsumerPromotionDefinitionId());
            parameterList.add(consumerPromotionIdParam);

            DbParameterSingleValue consumerPromotionDateStartParam = createParameter("@DateStart", DbType.DateTime,
                    consumerPromotionFormSurvey.getDateStart());
            parameterList.add(consumerPromotionDateStartParam);

            DbParameterSingleValue consumerPromotionDateEndParam = createParameter("@DateEnd", DbType.DateTime,
                    consumerPromotionFormSurvey.getDateEnd());
            parameterList.add(consumerPromotionDateEndParam);

            query.setQueryTemplate(querySelectConsumerPromotionDefinition);
            query.setParameterList(parameterList);

            consumerPromotionDefinition = _connector.executeDataTable(query);
        }
        else if (consumerPromotionDefinitionIdCollection.isEmpty() == false)
        {
            String consumerPromotionDefinitionIds = CSVUtil.arrayListToString(consumerPromotionDefinitionIdCollection);

            String query =
                    "SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, " +
                                   "ads.DateStart as '1406', " +
                                   "ads.DateEnd as '1407', " +
                                   "cpd.Name as '1296', " +
                                   "cpd.Description as '1297', " +
                                   "cpd.PlannedCost as '1299' " +
                            "FROM dbo_ConsumerPromotionDefinition cpd " +
                            "LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads " +
                            "ON EntityId = 220 AND ActionDefinitionId = cpd.ConsumerPromotionDefinitionId " +
                            "WHERE cpd.ConsumerPromotionDefinitionId in ( @ConsumerPromotionDefinitionIds ) " ;

            query = query.replace("@ConsumerPromotionDefinitionIds", consumerPromotionDefinitionIds);

            consumerPromotionDefinition = _connector.executeDataTable(query);
        }

        DataTable consumerPromotionActivities= null;

        if (consumerPromotionActivityCollection.isEmpty() == false)
        {
            // -1 turns the category filter in the query below off. When several sources carry a
            // details element id, the last one in list order wins and filters all activities. For
            // example, details ids null, 7, null, 9 give category 9.
            int categoryId = -1;
            Integer consumerPromotionActivityId;

            List<Integer> consumerPromotionActivityIdList = new ArrayList<Integer>();

            for (SurveySynchronizationSource surveySynchronizationSource : consumerPromotionActivityCollection)
            {
                consumerPromotionActivityId = surveySynchronizationSource.getEntityElementId();
                consumerPromotionActivityIdList.add(consumerPromotionActivityId);

                Integer detailsEntityElementId = surveySynchronizationSource.getDetailsEntityElementId();
                if (detailsEntityElementId != null)
                {
                    categoryId = detailsEntityElementId;
                }
            }

            String consumerPromotionActivityIds = CSVUtil.arrayListToString(consumerPromotionActivityIdList);

            String query =
                    "SELECT cpa.ConsumerPromotionActivityId, " +
                            "cpa.DateStart as '1357', " +
                            "cpa.DateEnd as '1358', " +
                            "cpa.Description as '1359', " +
                            "cpa.Comment as '1360', " +
                            "cpa.PlannedQuantity as '1361', " +
                            "cpa.Quantity as '1362', " +
                            "cpa.PlannedCost as '1363', " +
                            "cpa.Cost as '1364', " +
                            "cpat.Name as '1339' " +
                            "FROM dbo_ConsumerPromotionActivity cpa " +
                            "join dbo_ConsumerPromotionActivityType cpat " +
                            "on cpa.ConsumerPromotionActivityType = cpat.ConsumerPromotionActivityTypeId " +
                            "WHERE cpa.ConsumerPromotionActivityId in (@ConsumerPromotionActivityIds) " +
                            "AND (cpa.ConsumerPromotionActivityCategoryId = @CategoryId OR @CategoryId = -1) ";

            query = query.replace("@ConsumerPromotionActivityIds", consumerPromotionActivityIds);
            // replaceAll takes a regular expression, but this pattern has no special characters
            // and the replacement is only digits and a minus sign. It therefore acts as a plain
            // replace of both occurrences.
            query = query.replaceAll("@CategoryId", Integer.toString(categoryId));

            consumerPromotionActivities = _connector.executeDataTable(query);
        }

        DataTable consumerPromotionActivitiesDefinition = null;
        if (consumerPromotionActivityDefinitionIdCollection.isEmpty() == false)
        {
            String consumerPromotionActivityDefinitionIds = CSVUtil.arrayListToString(consumerPromotionActivityDefinitionIdCollection);

            String query =
                    "SELECT cpad.ConsumerPromotionActivityDefinitionId, " +
                            "cpad.Description as '1347', " +
                            "cpad.PlannedQuantity as '1346', " +
                            "cpad.PlannedCost as '1351', " +
                            "cpat.Name as '1400' " +
                            "FROM dbo_ConsumerPromotionActivityDefinition cpad " +
                            "join dbo_ConsumerPromotionActivityType cpat " +
                            "on cpat.ConsumerPromotionActivityTypeId = cpad.ConsumerPromotionActivityTypeId " +
                            "WHERE cpad.ConsumerPromotionActivityDefinitionId in (@ConsumerPromotionActivityDefinitionIds)";

            query = query.replace("@ConsumerPromotionActivityDefinitionIds", consumerPromotionActivityDefinitionIds);

            consumerPromotionActivitiesDefinition = _connector.executeDataTable(query);
        }

        DataTable consumerPromotionObjects = null;

        if (consumerPromotionObjectCollection.isEmpty() == false)
        {
            String query =
                    "SELECT ConsumerPromotionObjectId, Price as '1378' " +
                            "FROM dbo_ConsumerPromotionObject " +
                            "WHERE ConsumerPromotionObjectId IN (@ConsumerPromotionObjectIds)";

            query = query.replace("@ConsumerPromotionObjectIds", CSVUtil.arrayListToString(consumerPromotionObjectCollection));

            consumerPromotionObjects = _connector.executeDataTable(query);
        }

        DataTable registeredIdentifiers = null;

        // Retrieve values for identifiers.
        if (registeredIdentifierTypeIdCollection.isEmpty() == false)
        {
            // The first select returns identifiers attached to the party role itself. The second
            // adds identifiers attached to the role's party that the first select did not already
            // return for these roles.
            String query =
                    "select pr.PartyRoleId as 'PartyRoleId', ri1.RegisteredIdentifierTypeId as 'RegisteredIdentifierTypeId', ri1.Identifier as 'Identifier' " +
                            "from dbo_PartyRole pr " +
                            "join dbo_RegisteredIdentifier ri1 on pr.PartyRoleId = ri1.PartyRoleId and ri1.RegisteredIdentifierTypeId in (@RegisteredIdentifierTypeIds) " +
                            "where ri1.Identifier is not null " +
                            "and pr.PartyRoleId in (@PartyRoleIds) " +
                            "union " +
                            "select pr.PartyRoleId as 'PartyRoleId', ri2.RegisteredIdentifierTypeId as 'RegisteredIdentifierTypeId', ri2.Identifier as 'Identifier' " +
                            "from dbo_PartyRole pr " +
                            "join dbo_RegisteredIdentifier ri2 on pr.PartyId = ri2.PartyId and ri2.RegisteredIdentifierTypeId in (@RegisteredIdentifierTypeIds) " +
                            "where ri2.Identifier is not null " +
                            "and pr.PartyRoleId in (@PartyRoleIds)" +
                            "and ri2.RegisteredIdentifierId not in ( " +
                            "select RegisteredIdentifierId from dbo_PartyRole pr " +
                            "join dbo_RegisteredIdentifier ri1 on pr.PartyRoleId = ri1.PartyRoleId and ri1.RegisteredIdentifierTypeId in (@RegisteredIdentifierTypeIds) " +
                            "where ri1.Identifier is not null and pr.PartyRoleId in (@PartyRoleIds) " +
                            ")";

            query = query.replace("@PartyRoleIds", CSVUtil.arrayListToString(partyRoleIdForRegisteredIdentifierCollection));
            query = query.replace("@RegisteredIdentifierTypeIds", CSVUtil.arrayListToString(registeredIdentifierTypeIdCollection));

            registeredIdentifiers = _connector.executeDataTable(query);
        }

        DataTable targetObjects = null;

        // Retrieve values for target template.
        if (targetTemplateIdCollection.isEmpty() == false || customerTatgetTemplateIdCollection.isEmpty() == false)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            // An empty side gets -1 so that each IN list has a value. The additions only change
            // these local lists.
            if (targetTemplateIdCollection.isEmpty())
                targetTemplateIdCollection.add(-1);
            if (customerTatgetTemplateIdCollection.isEmpty())
                customerTatgetTemplateIdCollection.add(-1);

            // Two kinds of targets are read, both valid on the survey's creation day. The first
            // kind is the user's targets (EntityId 2, element id equal to @userId) from the plain
            // template ids. The second is targets of the survey's client (EntityId 33) from the
            // customer template ids, kept when they have no parent or their parent element is the
            // user. ClientPartyRoleId is filled only for the client rows. Rows come out with the
            // earliest end date first. For the same end date, SQLite sorts nulls last in
            // descending order, so rows with a parent entity come before rows without one.
            String selectQueryTemplate = "select \n" +
                    "\ttr.TargetTemplateId, \n" +
                    "\tcase when tr.EntityId = 33 then tr.EntityElementId else null end as ClientPartyRoleId,\n" +
                    "\ttr.TargetValue as '976', \n" +
                    "\ttr.AccomplishedValue as '977', \n" +
                    "\ttr.AccomplishedPercentage as '978', \n" +
                    "\ttr.TimePercentage as '979', \n" +
                    "\ttr.AccomplishedPercentageInTime as '980' \n" +
                    "from \n" +
                    "  dbo_Target tr \n" +
                    "where \n" +
                    "\t(date(@date) between date(tr.DateStart) and date(tr.DateEnd)) \n" +
                    "\tand ((tr.TargetTemplateId in (@targetTemplateIds) \n" +
                    "\tand tr.EntityId = 2 \n" +
                    "\tand tr.EntityElementId = @userId )\n" +
                    "\tOR \n" +
                    "\t(tr.TargetTemplateId in (@customerTargetTemplateIds) \n" +
                    "\tand tr.EntityId = 33 \n" +
                    "\tand tr.EntityElementId = @clientPartyRoleId" +
                    "\tand (tr.ParentEntityId is null or tr.ParentEntityElementId = @userId)))\n" +
                    "order by \n" +
                    "  tr.DateEnd asc, tr.ParentEntityId desc, tr.TargetId asc \n";

            selectQueryTemplate = selectQueryTemplate.replaceAll("@targetTemplateIds", CSVUtil.arrayListToString(targetTemplateIdCollection));
            selectQueryTemplate = selectQueryTemplate.replaceAll("@customerTargetTemplateIds", CSVUtil.arrayListToString(customerTatgetTemplateIdCollection));
            query.setQueryTemplate(selectQueryTemplate);

            DbParameterSingleValue dateParameter = new DbParameterSingleValue("@date", DbType.DateTime, survey.getCreateDate());
            parameterList.add(dateParameter);

            // When the survey has an audited user id, targets are looked up for that user instead
            // of the application's current user.
            Integer userId = survey.getAuditedSurveyUserId() == null ? ApplicationContext.getInstance().getApplicationInfo().getUserId() : survey.getAuditedSurveyUserId();

            DbParameterSingleValue userIdParameter = new DbParameterSingleValue("@userId", DbType.Integer, userId);
            parameterList.add(userIdParameter);

            DbParameterSingleValue clientPartyRoleIdParameter = new DbParameterSingleValue("@clientPartyRoleId", DbType.Integer, survey.getClientPartyRoleId());
            parameterList.add(clientPartyRoleIdParameter);

            query.setParameterList(parameterList);

            targetObjects = _connector.executeDataTable(query);
        }

        DataTable distributionHistoricFactsValues = null;

        if (distributionHistoricFactsIdCollection.isEmpty() == false &&
                distributionHistoricFactTypesIdCollection.isEmpty() == false)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            int clientPartyRoleId = survey.getClientPartyRoleId();

            // The derived table finds the latest date per definition and product for the client.
            // Joining back on that date keeps only the newest fact of each pair. Two facts of one
            // pair on the same latest date are both returned.
            String queryStr =
                    "select dhf.ProductId, dhf.Value, dhf.DistributionHistoryFactDefinitionId " +
                            "from dbo_DistributionHistoryFact dhf " +
                            "join (select productId, DistributionHistoryFactDefinitionId, max(date) as xdate " +
                            "from dbo_DistributionHistoryFact " +
                            "where DistributionHistoryFactDefinitionId in (@distributionHistoryFactDefinitionId) " +
                            "and PartyRoleId = @clientPartyRoleId " +
                            "group by DistributionHistoryFactDefinitionId, productId) " +
                            "as x on x.productId = dhf.productId and dhf.Date = x.xdate " +
                            "and dhf.DistributionHistoryFactDefinitionId = x.DistributionHistoryFactDefinitionId " +
                            "where dhf.DistributionHistoryFactDefinitionId in (@distributionHistoryFactDefinitionId) " +
                            "AND dhf.ProductId in (@productId) " +
                            "AND dhf.PartyRoleId = @clientPartyRoleId " +
                            "ORDER BY dhf.Date DESC ";

            queryStr = queryStr.replace("@productId", CSVUtil.arrayListToString(distributionHistoricFactsIdCollection, true));
            queryStr = queryStr.replace("@distributionHistoryFactDefinitionId", CSVUtil.arrayListToString(distributionHistoricFactTypesIdCollection, true));

            query.setQueryTemplate(queryStr);
            query.addSingleParameter("@clientPartyRoleId", DbType.Integer, clientPartyRoleId);

            distributionHistoricFactsValues = _connector.executeDataTable(query);
        }

        DataTable KPIValues = null;
        DataTable standardValues = null;
        if (KPIProductScopeTypeIdCollection.isEmpty() == false &&
                (KPIProductCatalogEntryIdCollection.isEmpty() == false || KPIProductIdCollection.isEmpty() == false))
        {
            // Retrieves KPI values for both products and product catalog entries of the requested product scope types.
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            // Each half tags its rows with a constant EntityId (82 or 84), and the lookup below
            // receives the source's entity id. This keeps product rows and catalog-entry rows with
            // equal element ids apart. Catalog entries take the KPI of the product they point to.
            // Only scopes listed in dbo_CurrentProductScope for the client are read.
            String queryStr =
                     "SELECT \n" +
                     	"\t ps.ProductScopeTypeId as ProductScopeTypeId,\n"+
                        "    82 as EntityId,\n" +
                        "    psl.ProductId as EntityElementId,\n" +
                        "    psl.KPIValue as Value,\n" +
                     	"\t psl.ThresholdId as ThresholdId \n" +
                        "FROM \n" +
                        "    dbo_ProductScopeLine psl \n" +
                        "    JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n" +
                        "    JOIN dbo_CurrentProductScope cps ON cps.ProductScopeId = ps.ProductScopeId \n" +
                        "WHERE \n" +
                        "    ps.ProductScopeTypeId in (@ProductScopeTypeIds) \n" +
                        "    AND psl.ProductId in (@ProductIds)\n" +
                        "    AND cps.ClientPartyRoleId = @ClientPartyRoleId\n" +
                        "UNION\n" +
                        "SELECT \n" +
                     	"\t ps.ProductScopeTypeId as ProductScopeTypeId,\n" +
                        "    84 as EntityId,\n" +
                        "    prdce.ProductCatalogEntryId as EntityElementId,\n" +
                        "    psl.KPIValue as Value, \n" +
                     	"\t psl.ThresholdId as ThresholdId \n" +
                        "FROM \n" +
                        "    dbo_ProductScopeLine psl \n" +
                        "    JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n" +
                        "    JOIN dbo_CurrentProductScope cps ON cps.ProductScopeId = ps.ProductScopeId \n" +
                        "    JOIN dbo_ProductCatalogEntry prdce ON psl.ProductId = prdce.ProductId\n" +
                        "WHERE \n" +
                        "    ps.ProductScopeTypeId in (@ProductScopeTypeIds) \n" +
                        "    AND prdce.ProductCatalogEntryId in (@ProductCatalogEntryIds)\n" +
                        "    AND cps.ClientPartyRoleId = @ClientPartyRoleId"
                    ;

            queryStr = queryStr.replace("@ProductScopeTypeIds", CSVUtil.arrayListToString(KPIProductScopeTypeIdCollection));
            queryStr = queryStr.replace("@ProductIds", CSVUtil.arrayListToString(KPIProductIdCollection, true));
            queryStr = queryStr.replace("@ProductCatalogEntryIds", CSVUtil.arrayListToString(KPIProductCatalogEntryIdCollection, true));

            query.setQueryTemplate(queryStr);
            query.addSingleParameter("@ClientPartyRoleId", DbType.Integer, survey.getClientPartyRoleId());

            KPIValues = _connector.executeDataTable(query);

            DbExecuteSingleQuery standardQuery = new DbExecuteSingleQuery();

            // Standard values read scope lines directly by the scope's own ClientPartyRoleId, not
            // through dbo_CurrentProductScope. They are limited to scopes with
            // EntityDocumentDefinitionId 142 whose DocumentDefinitionId is the survey's
            // communication id. The EntityId tags match the KPI query so the same lookup works on
            // both tables.
            queryStr =
                     "SELECT \n" +
                            "\t ps.ProductScopeTypeId as ProductScopeTypeId,\n"+
                            "    82 as EntityId,\n" +
                            "    psl.ProductId as EntityElementId,\n" +
                            "    psl.StandardValue as Value\n" +
                            "FROM \n" +
                            "    dbo_ProductScopeLine psl \n" +
                            "    JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n" +
                            "WHERE \n" +
                            "    ps.ProductScopeTypeId in (@ProductScopeTypeIds) \n" +
                            "    AND psl.ProductId in (@ProductIds)\n" +
                            "    AND ps.ClientPartyRoleId = @ClientPartyRoleId\n" +
                            "    AND ps.EntityDocumentDefinitionId = 142 " +
                            "    AND ps.DocumentDefinitionId = @CommunicationId" +
                            " UNION\n" +
                            "SELECT \n" +
                            "\t ps.ProductScopeTypeId as ProductScopeTypeId,\n" +
                            "    84 as EntityId,\n" +
                            "    prdce.ProductCatalogEntryId as EntityElementId,\n" +
                            "    psl.StandardValue as Value\n" +
                            "FROM \n" +
                            "    dbo_ProductScopeLine psl \n" +
                            "    JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n" +
                            "    JOIN dbo_ProductCatalogEntry prdce ON psl.ProductId = prdce.ProductId\n" +
                            "WHERE \n" +
                            "    ps.ProductScopeTypeId in (@ProductScopeTypeIds) \n" +
                            "    AND prdce.ProductCatalogEntryId in (@ProductCatalogEntryIds)\n" +
                            "    AND ps.ClientPartyRoleId = @ClientPartyRoleId " +
                            "    AND ps.EntityDocumentDefinitionId = 142 " +
                            "    AND ps.DocumentDefinitionId = @CommunicationId "
            ;

            queryStr = queryStr.replace("@ProductScopeTypeIds", CSVUtil.arrayListToString(KPIProductScopeTypeIdCollection));
            queryStr = queryStr.replace("@ProductIds", CSVUtil.arrayListToString(KPIProductIdCollection, true));
            queryStr = queryStr.replace("@ProductCatalogEntryIds", CSVUtil.arrayListToString(KPIProductCatalogEntryIdCollection, true));

            standardQuery.setQueryTemplate(queryStr);
            standardQuery.addSingleParameter("@ClientPartyRoleId", DbType.Integer, survey.getClientPartyRoleId());
            standardQuery.addSingleParameter("@CommunicationId", DbType.Integer, survey.getCommunicationId());

            standardValues = _connector.executeDataTable(standardQuery);
        }

        // Second pass: fill each source's value from the tables loaded above. A table stays null
        // when no ids of its kind were gathered.
        for (Map.Entry<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>> entry : synchronizationSources.entrySet())
        {
            key = entry.getKey();

            if (key.first == EntityType.EntityField.getValue())
            {
                Integer entityFieldId;
                DataRowCollection rows;
                DataRow dataRow;
                Object valueAsObject;

                entityFieldId = key.second;

                value = entry.getValue();

                keySet = value.keySet();

                for (SurveySynchronizationSource surveySynchronizationSource: keySet)
                {
                    entityType = EntityType.getType(surveySynchronizationSource.getEntityId());

                    // Sources whose entity type has no case here keep the value they already had.
                    switch (entityType)
                    {
                        case Target:
                            rows = targetObjects.getRows();
                            if (rows.isEmpty() == false)
                            {
                                dataRow = findRowForTarget(rows, surveySynchronizationSource.getEntityElementId(),
                                        surveySynchronizationSource.getDetailsEntityElementId());

                                if (dataRow != null)
                                {
                                    // The entity field id from the outer key, as text, names the
                                    // column to read.
                                    valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());

                                    // Every put in this pass uses a key taken from the map's own
                                    // keySet. Replacing the value of an existing key is not a
                                    // structural change, so the iteration over keySet stays valid.
                                    value.put(surveySynchronizationSource, valueAsObject);
                                }
                            }
                            break;
                        case PartyRole:
                            // Each PartyRole entity-field source put its element id into
                            // partyRoleIdCollection in the first pass, and a non-empty list is
                            // what loads this table.
                            rows = partyRole.getRows();

                            dataRow = findRowForPartyRole(rows, surveySynchronizationSource.getEntityElementId());

                            if (dataRow != null)
                            {
                                valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());

                                value.put(surveySynchronizationSource, valueAsObject);
                            }
                            break;
                        case ProductInstance:
                            // Each ProductInstance source added its id to productIdCollection,
                            // which loads this table.
                            rows = productInstance.getRows();

                            dataRow = findRowForProductInstance(rows, surveySynchronizationSource.getEntityElementId());

                            if (dataRow != null)
                            {
                                valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());

                                value.put(surveySynchronizationSource, valueAsObject);
                            }
                            break;
                        case ConsumerPromotion:
                            if (consumerPromotion != null) {
                                rows = consumerPromotion.getRows();

                                Integer consumerPromotionId = surveySynchronizationSource.getEntityElementId();

                                dataRow = findRowForIdAndMapping(rows, consumerPromotionId, "ConsumerPromotionId");

                                if (dataRow != null) {
                                    valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());
                                    value.put(surveySynchronizationSource, valueAsObject);
                                }
                            }
                            break;
                        case ConsumerPromotionDefinition:
                            if (consumerPromotionDefinition != null) {
                                rows = consumerPromotionDefinition.getRows();
                                Integer consumerPromotionIdDefinitionId = surveySynchronizationSource.getEntityElementId();
                                dataRow = findRowForIdAndMapping(rows, consumerPromotionIdDefinitionId, "ConsumerPromotionDefinitionId");

                                if (dataRow != null) {
                                    valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());
                                    value.put(surveySynchronizationSource, valueAsObject);
                                }
                            }
                            break;
                        case ConsumerPromotionActivity:
                            // Each ConsumerPromotionActivity source was kept in
                            // consumerPromotionActivityCollection, which loads this table.
                            // Activities outside the chosen category are not in it and find no
                            // row.
                            rows = consumerPromotionActivities.getRows();

                            Integer consumerPromotionActivityId = surveySynchronizationSource.getEntityElementId();

                            dataRow = findRowForConsumerPromotionActivity(rows, consumerPromotionActivityId, "ConsumerPromotionActivityId");

                            if (dataRow != null)
                            {
                                valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());
                                value.put(surveySynchronizationSource, valueAsObject);
                            }
                            break;
                        case ConsumerPromotionActivityDefinition:
                            // Each ConsumerPromotionActivityDefinition source added its id to the
                            // definition list, which loads this table.
                            rows = consumerPromotionActivitiesDefinition.getRows();
                            Integer consumerPromotionActivityDefinitionId = surveySynchronizationSource.getEntityElementId();
                            dataRow = findRowForConsumerPromotionActivity(rows, consumerPromotionActivityDefinitionId, "ConsumerPromotionActivityDefinitionId");

                            if (dataRow != null)
                            {
                                valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());
                                value.put(surveySynchronizationSource, valueAsObject);
                            }
                            break;
                        case ConsumerPromotionObject:
                            // Each ConsumerPromotionObject source added its id to
                            // consumerPromotionObjectCollection, which loads this table.
                            rows = consumerPromotionObjects.getRows();

                            Integer entityElementId = surveySynchronizationSource.getEntityElementId();

                            dataRow = findRowForConsumerPromotionObject(rows, entityElementId);

                            if (dataRow != null)
                            {
                                valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());

                                value.put(surveySynchronizationSource, valueAsObject);
                            }
                            break;
                    }
                }
            }
            else if (key.first == EntityType.RegisteredIdentifierType.getValue())
            {
                Integer registeredIdentifierTypeId;
                DataRowCollection rows;
                DataRow dataRow;
                Object valueAsObject;

                registeredIdentifierTypeId = key.second;

                value = entry.getValue();

                keySet = value.keySet();

                for (SurveySynchronizationSource surveySynchronizationSource: keySet)
                {
                    if (surveySynchronizationSource.getEntityId() == EntityType.PartyRole.getValue())
                    {
                        // Every RegisteredIdentifierType key added its id to the type list in the
                        // first pass, and that list is what triggers this query.
                        rows = registeredIdentifiers.getRows();

                        dataRow = findRowWithRegisteredIdentifierForPartyRole(rows, registeredIdentifierTypeId, surveySynchronizationSource.getEntityElementId());

                        if (dataRow != null)
                        {
                            valueAsObject = dataRow.getValueAsObject("Identifier");

                            value.put(surveySynchronizationSource, valueAsObject);
                        }
                    }
                }
            }

            else if (key.first == EntityType.DistributionHistoryFactDefinition.getValue() && distributionHistoricFactsValues != null)
            {
                Integer elementId;
                value = entry.getValue();

                keySet = value.keySet();

                for (SurveySynchronizationSource surveySynchronizationSource: keySet)
                {
                    elementId = surveySynchronizationSource.getEntityElementId();

                    DataRowCollection rows = distributionHistoricFactsValues.getRows();
                    DataRow dataRow = findRowWithProduct(rows, elementId, key.second);
                    if (dataRow != null)
                    {
                        Object valueAsObject = dataRow.getValueAsObject("Value");
                        value.put(surveySynchronizationSource, valueAsObject);
                    }
                }
            }
            else if (key.first == EntityType.ProductScopeType.getValue() && KPIValues != null)
            {
                value = entry.getValue();
                Object valueAsObject;

                int productScopeTypeId = key.second;

                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    DataRowCollection rows = KPIValues.getRows();
                    DataRow dataRow = findRowWithKPIValueForProduct(rows, productScopeTypeId, surveySynchronizationSource.getEntityId(), surveySynchronizationSource.getEntityElementId());

                    // A value already in the map is reused, so it must be null or a
                    // ProductScopeSynchronizationValue; anything else fails this cast. The object
                    // is created at most once per source and carries both the KPI value and the
                    // standard value.
                    ProductScopeSynchronizationValue kpiAndStandardValue = (ProductScopeSynchronizationValue)value.get(surveySynchronizationSource);

                    if (dataRow != null)
                    {
                        valueAsObject = dataRow.getValueAsObject("Value");
                        Integer thresholdId = dataRow.getValueAsInt("ThresholdId");

                        if (kpiAndStandardValue == null)
                        {
                            kpiAndStandardValue = new ProductScopeSynchronizationValue();
                            value.put(surveySynchronizationSource, kpiAndStandardValue);
                        }

                        kpiAndStandardValue.setKpiValue(valueAsObject);
                        kpiAndStandardValue.setThresholdId(thresholdId);
                    }

                    // standardValues is loaded in the same block as KPIValues, so it is non-null
                    // whenever this branch runs.
                    DataRowCollection standardValueRows = standardValues.getRows();
                    DataRow standardValueRow = findRowWithKPIValueForProduct(standardValueRows, productScopeTypeId, surveySynchronizationSource.getEntityId(), surveySynchronizationSource.getEntityElementId());

                    if (standardValueRow != null)
                    {
                        BigDecimal standardValue = standardValueRow.getValueAsReal("Value");

                        if (kpiAndStandardValue == null)
                        {
                            kpiAndStandardValue = new ProductScopeSynchronizationValue();
                            value.put(surveySynchronizationSource, kpiAndStandardValue);
                        }

                        kpiAndStandardValue.setStandardValue(standardValue);
                    }
                }
            }
        }
    }

}
