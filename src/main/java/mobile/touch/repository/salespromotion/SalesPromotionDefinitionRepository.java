/*
 * Loads sales promotion definitions from the local database and answers questions about whether a
 * promotion can be used. find(EntityIdentity) runs one joined query, builds a
 * SalesPromotionDefinition from the first row, and copies the optional CommunicationId and
 * ClientPartyRoleId keys from the identity onto it. It then runs up to three follow-up queries
 * (nearest schedule, customer profile name, and set name for set promotions) before marking the
 * entity Unchanged. The remaining public methods each run a single scalar or list query through
 * the inherited _connector. The five-argument availability check chains the three-argument one
 * with a communication-step check.
 */
package mobile.touch.repository.salespromotion;

import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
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
import java.util.List;

import mobile.touch.core.ActionDefinitionCommunicationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.communication.CommunicationRepository;

public class SalesPromotionDefinitionRepository extends AttributeSupportBaseRepository
{
    /**
     * Optional key looked up in the EntityIdentity map in find; when the key is absent, the loaded
     * definition gets a null communication id.
     */
    private static final String COMMUNICATION_ID_COLUMN_NAME = "CommunicationId";
    /**
     * Column alias read by both fillProfileOfCustomers and fillSetName, whose queries each select
     * a single column named Name.
     */
    private static final String NAME_COLUMN_NAME = "Name";
    /**
     * Picks the earliest schedule for the promotion that has not yet ended; a null DateEnd is
     * treated as open-ended because ifnull replaces it with the current local time. IsCurrent is 1
     * when that schedule has already started and 0 when it lies in the future. For example, with
     * one past schedule and another running from March with no end, a query in April keeps only
     * the March row, so IsCurrent is 1.
     */
    private static final String SELECT_NEAREST_SCHEDULE_QUERY = "select DateStart, DateEnd, case when DateStart <= datetime('now','localtime') then 1 else 0 end as IsCurrent from dbo_ActionDefinitionSchedule " +
        "where EntityId = 192 and ActionDefinitionId = @PromotionId and ifnull(DateEnd, datetime('now','localtime')) >= datetime('now','localtime') order by DateStart ASC limit 1";
    /**
     * The inner join on dbo_SalesPromotionType means a definition without a matching type row
     * returns nothing, so find returns null. The price-type joins are outer joins wrapped in
     * ifnull, so a missing price type gives an IsNetPrice value of 0 rather than null.
     */
    private static final String SELECT_QUERY = "select spd.SalesPromotionDefinitionId as SalesPromotionDefinitionId, spd.Name as Name, spd.ShortName as ShortName, spd.Description as Description, spd.StatusId as StatusId, spd.IsSetPromotion as IsSetPromotion, spd.ProductTypeId as ProductTypeId, spd.AvailabilityRuleSetId as AvailabilityRuleSetId, spd.RequiredRuleSetId as RequiredRuleSetId, " +
        "spd.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, spd.CreatorPartyRoleId as CreatorPartyRoleId, spd.PromotionalCampaignId as PromotionalCampaignId," +
        "spd.ActionMultiplicityModeId as ActionMultiplicityModeId, spd.SalesPromotionTypeId as SalesPromotionTypeId, spt.TradeBenefitSettlementPriceListId as TradeBenefitSettlementPriceListId, " +
        "spt.TradeBenefitSettlementPriceTypeId as TradeBenefitSettlementPriceTypeId, spt.NonTradeBenefitSettlementPriceListId as NonTradeBenefitSettlementPriceListId, " +
        "spt.NonTradeBenefitSettlementPriceTypeId as NonTradeBenefitSettlementPriceTypeId, ifnull(pt_t.IsNetPrice, 0) as TradeBenefitIsNetPrice, ifnull(pt_n.IsNetPrice, 0) as NonTradeBenefitIsNetPrice, " +
        "spd.ActionMultiplicityTimePeriodTypeId as ActionMultiplicityTimePeriodTypeId, spt.Name as SalesPromotionTypeName, adv.Name as ActionDefinitionAvailabilityName " +
        "from dbo_SalesPromotionDefinition spd " +
        "inner join dbo_SalesPromotionType spt " +
        "on spt.SalesPromotionTypeId = spd.SalesPromotionTypeId " +
        "left outer join dbo_ActionDefinitionAvailability adv " +
        "on adv.ActionDefinitionAvailabilityId = spd.ActionDefinitionAvailabilityId " +
        "left outer join dbo_PriceType pt_t " +
        "on pt_t.PriceTypeId = spt.TradeBenefitSettlementPriceTypeId " +
        "left outer join dbo_PriceType pt_n " +
        "on pt_n.PriceTypeId = spt.NonTradeBenefitSettlementPriceTypeId " +
        "where spd.SalesPromotionDefinitionId = @SalesPromotionDefinitionId";
    /**
     * Looks up the display name of the availability row referenced by a definition; used to fill
     * the profile of customers.
     */
    private static final String SELECT_PROFILE_OF_CUSTOMERS_QUERY = "SELECT Name FROM dbo_ActionDefinitionAvailability WHERE ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId";
    /**
     * Takes the name of one condition of type 4 for the promotion; with limit 1 and no order by,
     * any matching row may be returned.
     */
    private static final String SELECT_SET_NAME_QUERY = "select Name from dbo_SalesPromotionConditionDefinition where SalesPromotionDefinitionId = @PromotionId and SalesPromotionConditionTypeId = 4 limit 1";
    /**
     * Lists each definition with a schedule running today: the start date is on or before today
     * and the end date is null or after today. The query takes no parameters. A definition with
     * several such schedules appears once per schedule.
     */
    private static final String SELECT_ACTION_DEFINITION_AVAILABILITY_LIST = " select spd.SalesPromotionDefinitionId, " +
        "\tspd.ActionDefinitionAvailabilityId " +
            " from dbo_SalesPromotionDefinition spd " +
        " join dbo_ActionDefinitionSchedule ads on ads.EntityId = 192 and ads.ActionDefinitionId = spd.SalesPromotionDefinitionId" +
        " and date('now') >= date(ads.DateStart) and (ads.DateEnd is null or ads.DateEnd > date('now')) ";
    /**
     * Returns the ActionDefinitionAvailabilityId of one definition, or no row when the id does not
     * exist.
     */
    private static final String SELECT_AVAILABILITY_QUERY = "select spd.ActionDefinitionAvailabilityId from dbo_SalesPromotionDefinition spd where spd.SalesPromotionDefinitionId = @SalesPromotionId";
    /**
     * Finds the availability rule set configured for a promotion on a specific document
     * definition, through dbo_SalesPromotionDocumentDefinition.
     */
    private static final String SELECT_DOCUMENT_DEFINITION_RULE_QUERY = "select spdd.AvailabilityRuleSetId from dbo_SalesPromotionDefinition spd inner join dbo_SalesPromotionDocumentDefinition spdd on spdd.SalesPromotionDefinitionId = spd. SalesPromotionDefinitionId where spd.SalesPromotionDefinitionId = @SalesPromotionId and spdd.DocumentDefinitionId = @DocumentDefinitionId";
    /**
     * Returns the id of one document that blocks the promotion for this client, or no row. The
     * joins keep only documents of the given party role that carry this definition. The schedule
     * join keeps schedules whose window contains the communication's initiation date, else the
     * document's create date, else now. A row then blocks when the mode is 1, or the mode is 2 and
     * the document was created inside a matched schedule. It also blocks when it is the given
     * document created before the schedule start, or when no document id is given and its
     * communication was created before the schedule start.
     */
    private static final String SELECT_SALES_PROMOTION_QUERY = "select doc.DocumentId from \n" +
            "dbo_Document doc \n" +
                "join dbo_PartySummary ps on ps.PartySummaryId = doc.ClientPartySummaryId and ps.PartyRoleId= @PartyRoleId \n" +
            "join dbo_SalesPromotion sp on doc.DocumentId = sp.DocumentId \n" +
            "join dbo_SalesPromotionDefinition spd on sp.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId and spd.SalesPromotionDefinitionId = @SalesPromotionDefinitionId \n" +
            "left outer join dbo_Communication com on com.CommunicationId = doc.CommunicationId \n" +
            "left outer join dbo_ActionDefinitionSchedule ads on ads.EntityId = 192 and ads.ActionDefinitionId = @SalesPromotionDefinitionId \n" +
            " and ifnull(ifnull(com.DateInitiated, doc.CreateDate), datetime('now', 'localtime')) between datetime(ads.DateStart) and ifnull(datetime(ads.DateEnd),datetime('now', 'localtime')) \n" +
            "where \n" +
            "( spd.ActionMultiplicityModeId = 1 or " +
                "( spd.ActionMultiplicityModeId = 2 and " +
                    "ads.ActionDefinitionScheduleId is not null and (datetime(doc.CreateDate) between ifnull(datetime(ads.DateStart),datetime('now', 'localtime')) and ifnull(datetime(ads.DateEnd),datetime('now', 'localtime'))) " +
                ") " +
            ") \n" +
            "or \n" +
            "( doc.DocumentId = @DocumentId and doc.CreateDate < ifnull(ads.DateStart,doc.CreateDate) ) \n" +
            "or \n" +
            "( @DocumentId is null and com.CommunicationId is not null and com.DateCreated < ifnull(ads.DateStart,com.DateCreated) ) \n" +
            "limit 1 ";

    public SalesPromotionDefinitionRepository(RepositoryIdentity identity)
            throws Exception
    {
        // Only forwards the identity to the base repository; no further setup.
        super(identity);
    }

    @Override
    public SalesPromotionDefinition find(Integer salesPromotionDefinitionEntityId, Integer additionalElementId)
            throws Exception
    {
        // Only the definition id is put into the identity, so additionalElementId is ignored and
        // the communication and client keys stay unset (communication id becomes null).
        EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionDefinitionId", salesPromotionDefinitionEntityId);

        return (SalesPromotionDefinition) this.find(entityIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        SalesPromotionDefinition result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        // The id is taken from the identity's key map under SalesPromotionDefinitionId; callers of
        // find(EntityIdentity) must supply that key.
        DbParameterSingleValue identifier = this.createParameter("@SalesPromotionDefinitionId", DbType.Integer, entityIdentity.getKeys().get("SalesPromotionDefinitionId"));

        parameterList.add(identifier);

        query.setQueryTemplate(SELECT_QUERY);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // Only the first row is read. With no row, result stays null, and the method returns null
        // without running any follow-up query.
        if (reader.nextResult())
        {
            // Ordinals are resolved by the aliases in SELECT_QUERY, so renaming an alias there
            // requires the matching change here.
            int salesPromotionDefinitionIdOrdinal = reader.getOrdinal("SalesPromotionDefinitionId");
            int nameOrdinal = reader.getOrdinal("Name");
            int shortNameOrdinal = reader.getOrdinal("ShortName");
            int descriptionOrdinal = reader.getOrdinal("Description");
            int statusIdOrdinal = reader.getOrdinal("StatusId");
            int isSetPromotionOrdinal = reader.getOrdinal("IsSetPromotion");
            int productTypeIdOrdinal = reader.getOrdinal("ProductTypeId");
            int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");
            int requiredRuleSetIdOrdinal = reader.getOrdinal("RequiredRuleSetId");
            int actionDefinitionAvailabilityIdOrdinal = reader.getOrdinal("ActionDefinitionAvailabilityId");
            int creatorPartyRoleIdOrdinal = reader.getOrdinal("CreatorPartyRoleId");
            int promotionalCampaignIdOrdinal = reader.getOrdinal("PromotionalCampaignId");
            int actionMultiplicityModeIdOrdinal = reader.getOrdinal("ActionMultiplicityModeId");
            int salesPromotionTypeIdOrdinal = reader.getOrdinal("SalesPromotionTypeId");
            int tradeBenefitSettlementPriceListIdOrdinal = reader.getOrdinal("TradeBenefitSettlementPriceListId");
            int tradeBenefitSettlementPriceTypeIdOrdinal = reader.getOrdinal("TradeBenefitSettlementPriceTypeId");
            int nonTradeBenefitSettlementPriceListIdOrdinal = reader.getOrdinal("NonTradeBenefitSettlementPriceListId");
            int nonTradeBenefitSettlementPriceTypeIdOrdinal = reader.getOrdinal("NonTradeBenefitSettlementPriceTypeId");
            int tradeBenefitIsNetPriceOrdinal = reader.getOrdinal("TradeBenefitIsNetPrice");
            int nonTradeBenefitIsNetPriceOrdinal = reader.getOrdinal("NonTradeBenefitIsNetPrice");
            int actionMultiplicityTimePeriodTypeIdOrdinal = reader.getOrdinal("ActionMultiplicityTimePeriodTypeId");
            int salesPromotionTypeNameOrdinal = reader.getOrdinal("SalesPromotionTypeName");
            int actionDefinitionAvailabilityNameOrdinal = reader.getOrdinal("ActionDefinitionAvailabilityName");

            int salesPromotionDefinitionId = reader.getInt32(salesPromotionDefinitionIdOrdinal);
            String name = reader.getString(nameOrdinal);
            String shortName = reader.getString(shortNameOrdinal);
            // Nullable columns are read with the getN variants into String or Integer; the plain
            // getInt32 calls are used for columns this code treats as always present.
            String description = reader.getNString(descriptionOrdinal);
            int statusId = reader.getInt32(statusIdOrdinal);
            boolean isSetPromotion = reader.getBoolean(isSetPromotionOrdinal);
            int productTypeId = reader.getInt32(productTypeIdOrdinal);
            int availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdOrdinal);
            int requiredRuleSetId = reader.getInt32(requiredRuleSetIdOrdinal);
            int actionDefinitionAvailabilityId = reader.getInt32(actionDefinitionAvailabilityIdOrdinal);
            int creatorPartyRoleId = reader.getInt32(creatorPartyRoleIdOrdinal);
            Integer promotionalCampaignId = reader.getNInt32(promotionalCampaignIdOrdinal);
            int actionMultiplicityModeId = reader.getInt32(actionMultiplicityModeIdOrdinal);
            int salesPromotionTypeId = reader.getInt32(salesPromotionTypeIdOrdinal);
            Integer tradeBenefitSettlementPriceListId = reader.getNInt32(tradeBenefitSettlementPriceListIdOrdinal);
            Integer tradeBenefitSettlementPriceTypeId = reader.getNInt32(tradeBenefitSettlementPriceTypeIdOrdinal);
            Integer nonTradeBenefitSettlementPriceListId = reader.getNInt32(nonTradeBenefitSettlementPriceListIdOrdinal);
            Integer nonTradeBenefitSettlementPriceTypeId = reader.getNInt32(nonTradeBenefitSettlementPriceTypeIdOrdinal);
            // Read with getInt32 even though stored as Integer, because the query's ifnull
            // guarantees 0 instead of null when the price type is missing.
            Integer tradeBenefitIsNetPrice = reader.getInt32(tradeBenefitIsNetPriceOrdinal);
            Integer nonTradeBenefitIsNetPrice = reader.getInt32(nonTradeBenefitIsNetPriceOrdinal);
            Integer actionMultiplicityTimePeriodTypeId = reader.getNInt32(actionMultiplicityTimePeriodTypeIdOrdinal);
            String salesPromotionTypeName = reader.getNString(salesPromotionTypeNameOrdinal);
            String actionDefinitionAvailabilityName = reader.getNString(actionDefinitionAvailabilityNameOrdinal);

            result = new SalesPromotionDefinition(salesPromotionDefinitionId, name, shortName, description, statusId, isSetPromotion,
                    productTypeId, availabilityRuleSetId, requiredRuleSetId, actionDefinitionAvailabilityId, creatorPartyRoleId,
                    actionMultiplicityModeId, salesPromotionTypeId, tradeBenefitSettlementPriceListId, tradeBenefitSettlementPriceTypeId,
                    nonTradeBenefitSettlementPriceListId, nonTradeBenefitSettlementPriceTypeId, tradeBenefitIsNetPrice, nonTradeBenefitIsNetPrice,
                    actionMultiplicityTimePeriodTypeId, salesPromotionTypeName, actionDefinitionAvailabilityName);

            // Campaign id is not part of the constructor and is applied separately.
            result.setPromotionalCampaignId(promotionalCampaignId);

            Integer communicationId;
            // The value under this key is cast to Integer, so a value of another type throws
            // ClassCastException here.
            if (entityIdentity.getKeys().containsKey(SalesPromotionDefinitionRepository.COMMUNICATION_ID_COLUMN_NAME))
                communicationId = (Integer) entityIdentity.getKeys().get(SalesPromotionDefinitionRepository.COMMUNICATION_ID_COLUMN_NAME);
            else
                communicationId = null;

            result.setCommunicationId(communicationId);

            // The client party role is set only when the key is present; otherwise the entity's
            // default is left untouched.
            if (entityIdentity.getKeys().containsKey("ClientPartyRoleId"))
            {
                Integer clientPartyRoleId = (Integer) entityIdentity.getKeys().get("ClientPartyRoleId");
                result.setClientPartyRoleId(clientPartyRoleId);
            }
        }

        // Closed before the follow-up queries, each of which opens and closes its own reader.
        reader.close();

        if (result != null)
        {
            // Fill steps run only for a loaded definition. The set name query runs only for set
            // promotions. The state is set last, so the returned entity reports Unchanged after
            // all setters have run.
            this.fillDates(result);
            this.fillProfileOfCustomers(result);

            if (result.isSetPromotion())
                this.fillSetName(result);

            result.setState(EntityState.Unchanged);
        }

        return (EntityElement) result;
    }

    /**
     * Returns (definition id, availability id) pairs for definitions with a schedule running
     * today, or an empty list when none match. Columns are read by position, 0 and 1, matching the
     * select order.
     */
    public List<Pair<Integer,Integer>> findActionDefinitionAvailabilityList()throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        ArrayList<Pair<Integer,Integer>> result = new ArrayList<>();

        query.setQueryTemplate(SELECT_ACTION_DEFINITION_AVAILABILITY_LIST);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        while (reader.nextResult())
        {
            Integer salesPromotionDefinitionId = reader.getInt32(0);
            Integer actionDefinitionAvailabilityId = reader.getInt32(1);

            result.add(new Pair<>(salesPromotionDefinitionId, actionDefinitionAvailabilityId));
        }

        reader.close();

        return result;
    }

    /**
     * Returns the availability id of a definition, or null when executeScalar yields nothing; a
     * non-null scalar is cast to Integer.
     */
    public Integer getAvailabilityId(Integer salesPromotionDefinitionId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        DbParameterSingleValue promotion = this.createParameter("@SalesPromotionId", DbType.Integer, salesPromotionDefinitionId);
        parameterList.add(promotion);

        query.setQueryTemplate(SELECT_AVAILABILITY_QUERY);
        query.setParameterList(parameterList);

        Integer result = null;
        Object scalar = _connector.executeScalar(query);

        if (scalar != null)
        {
            result = (Integer) scalar;
        }

        return result;
    }

    /**
     * Returns the availability rule set for a promotion on one document definition. The scalar is
     * cast directly with no null check; casting null still gives null.
     */
    public Integer getDocumentDefinitionAvailRuleId(Integer salesPromotionDefinitionId, Integer documentDefinitionId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue promotion = this.createParameter("@SalesPromotionId", DbType.Integer, salesPromotionDefinitionId);
        DbParameterSingleValue documentDefinition = this.createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);

        parameterList.add(promotion);
        parameterList.add(documentDefinition);

        query.setQueryTemplate(SELECT_DOCUMENT_DEFINITION_RULE_QUERY);
        query.setParameterList(parameterList);

        Integer result = (Integer) this._connector.executeScalar(query);

        return result;
    }

    /**
     * The result is inverted from the query: true when no blocking document is found, false when
     * any row comes back. For example, with ActionMultiplicityModeId 1 and the client already
     * holding a document with this promotion, the scalar is non-null, so the result is false.
     */
    public boolean isSalesPromotionDefinitionAvailable(Integer salesPromotionDefinitionId, Integer partyRoleId, Integer documentId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        // Parameters are built directly with DbParameterSingleValue rather than through
        // createParameter as elsewhere in this repository.
        DbParameterSingleValue salesPromotionDefinitionIdParam =
                new DbParameterSingleValue("@SalesPromotionDefinitionId", DbType.Integer, salesPromotionDefinitionId);
        parameterList.add(salesPromotionDefinitionIdParam);

        DbParameterSingleValue partyRoleIdParam =
                new DbParameterSingleValue("@PartyRoleId", DbType.Integer, partyRoleId);
        parameterList.add(partyRoleIdParam);

        DbParameterSingleValue documentIdParam =
                new DbParameterSingleValue("@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentIdParam);

        query.setQueryTemplate(SELECT_SALES_PROMOTION_QUERY);
        query.setParameterList(parameterList);

        boolean result = true;

        Object scalar = this._connector.executeScalar(query);
        if (scalar != null)
            result = false;

        return result;
    }

    /**
     * Applies the document-based check first, then the communication-step check only when the
     * first passes and the step id is positive. A step id of 0 or less skips the step check.
     */
    public boolean isSalesPromotionDefinitionAvailable(Integer salesPromotionDefinitionId, Integer partyRoleId, Integer documentId,
                                                       Integer communicationId, int communicationStepDefinitionId) throws Exception
    {
        boolean result = this.isSalesPromotionDefinitionAvailable(salesPromotionDefinitionId, partyRoleId, documentId);
        // Created with a null identity solely to resolve the communication definition. The lookup
        // runs on every call, even when the step check is skipped.
        CommunicationRepository communicationRepository = new CommunicationRepository(null);
        Integer communicationDefinitionId = communicationRepository.getCommunicationDefinitionId(communicationId);

        if (result && communicationStepDefinitionId > 0)
        {
            // Validity for the step is decided by ActionDefinitionCommunicationManager, keyed by
            // the SalesPromotionDefinition entity type value, the promotion id, the communication
            // definition and the step.
            result = ActionDefinitionCommunicationManager.getInstance().
                    isValid(EntityType.SalesPromotionDefinition.getValue(), salesPromotionDefinitionId,
                            communicationDefinitionId, communicationStepDefinitionId);
        }

        return result;
    }

    /**
     * Writes nothing and returns null, so this repository only reads definitions.
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception { return null; }

    /**
     * Copies the nearest current-or-upcoming schedule onto the promotion. With no such schedule,
     * the start date, end date and IsCurrent are left unchanged.
     */
    private void fillDates(SalesPromotionDefinition promotion) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        DbParameterSingleValue promotionId = this.createParameter("@PromotionId", DbType.Integer, promotion.getSalesPromotionDefinitionId());
        parameterList.add(promotionId);

        query.setQueryTemplate(SELECT_NEAREST_SCHEDULE_QUERY);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // Ordinals are taken before nextResult here, unlike in find; both rely on the aliases in
        // SELECT_NEAREST_SCHEDULE_QUERY.
        int startDateOrdinal = reader.getOrdinal("DateStart");
        int endDateOrdinal = reader.getOrdinal("DateEnd");
        int isCurrentOrdinal = reader.getOrdinal("IsCurrent");

        if (reader.nextResult())
        {
            Date startDate = reader.getDateTime(startDateOrdinal);
            // The end date may be null for an open-ended schedule, so the nullable reader is used;
            // the start date is read as required.
            Date endDate = reader.getNDateTime(endDateOrdinal);
            int isCurrent = reader.getInt32(isCurrentOrdinal);

            promotion.setIsCurrent(isCurrent);
            promotion.setStartDate(startDate);
            promotion.setEndDate(endDate);
        }

        reader.close();
    }

    /**
     * Sets the promotion's profile of customers to the name of its availability row, using the
     * ActionDefinitionAvailabilityId already loaded by find.
     */
    private void fillProfileOfCustomers(SalesPromotionDefinition promotion) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        DbParameterSingleValue promotionId = this.createParameter("@ActionDefinitionAvailabilityId", DbType.Integer, promotion.getActionDefinitionAvailabilityId());
        parameterList.add(promotionId);

        query.setQueryTemplate(SELECT_PROFILE_OF_CUSTOMERS_QUERY);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int nameOrdinal = reader.getOrdinal(NAME_COLUMN_NAME);

        // With no matching availability row, the profile of customers is left unset.
        if (reader.nextResult())
        {
            String profileOfCustomers = reader.getNString(nameOrdinal);

            promotion.setProfileOfCustomers(profileOfCustomers);
        }

        reader.close();
    }

    /**
     * Sets the set name from one type-4 condition of the promotion; find calls it only when
     * isSetPromotion is true.
     */
    private void fillSetName(SalesPromotionDefinition promotion) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        DbParameterSingleValue promotionId = this.createParameter("@PromotionId", DbType.Integer, promotion.getSalesPromotionDefinitionId());
        parameterList.add(promotionId);

        query.setQueryTemplate(SELECT_SET_NAME_QUERY);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int nameOrdinal = reader.getOrdinal(NAME_COLUMN_NAME);

        // With no type-4 condition, the set name is left unset; when a row exists, the name is
        // read with getString.
        if (reader.nextResult())
        {
            String setName = reader.getString(nameOrdinal);

            promotion.setSetName(setName);
        }

        reader.close();
    }
}
