/*
 * Computes the set of entity IDs of one profile type (party role, product, catalog entry,
 * document, communication, survey, sales promotion or consumer promotion) that satisfy the
 * targeting conditions of a target group set. findTargetProfileElements stores its arguments in
 * instance fields and reads every group element of the set through a fixed query. It passes each
 * element to the inherited createDynamicQuery, which collects SQL fragments in inherited
 * StringBuilders. It then calls the overridden buildDynamicQuery to join those fragments to a
 * per-type source select, runs the result and gathers the distinct EntityElementId values. The
 * overrides buildDynamicQuery, checkRecordType and isValidRecordType read the fields set at the
 * start of that call, so the fields must be assigned before any element is processed.
 */
package mobile.touch.domain.entity.target;

import android.support.annotation.Nullable;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.HashSet;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.actiondefinitionavailability.AvailabilityGroupElement;
import mobile.touch.repository.AvailabilityBaseRepository;
import mobile.touch.repository.task.AvailabilityType;

/**
 * Klasa realizująca wyszukiwanie encji do profilu targetowego.
 */
public class TargetProfileRepository extends AvailabilityBaseRepository
{
    private static final String SELECT_QUERY =
        "select " +
        "\ttge.EntityId as EntityId, " +
        "\ttge.EntityElementId as EntityElementId, " +
        "\ttge.FeatureEntityId as FeatureEntityId, " +
        "\ttge.FeatureEntityElementId as FeatureEntityElementId, " +
        "\ttge.FeatureValueId as FeatureValueId, " +
        "\ttg.TargetGroupId as ActionDefinitionAvailabilityGroupId, " +
        "\t1 as SatisfyConditions, " +
        "\t0 as ConcernsUser, " +
        "\tNULL as Type " +
        "from " +
        "\tdbo_TargetGroup tg " +
        "\tinner join dbo_TargetGroupElement tge on tge.TargetGroupId = tg.TargetGroupId " +
        "where " +
        "\ttg.TargetGroupSetId = @TargetGroupSetId " +
        "order by " +
        "\tActionDefinitionAvailabilityGroupId, " +
        "\tEntityId, " +
        "\tEntityElementId, " +
        "\tFeatureEntityId, " +
        "\tFeatureEntityElementId, " +
        "\tFeatureValueId";

    /**
     * Introduces the prt alias. It is appended after _conditions, and only when
     * _calculatePartyRoleProfile is true. The forUser branch of buildDynamicQuery filters on
     * prt.PartyRoleTypeId, so that branch needs this join to be present.
     */
    private static final String SOURCE_PARTY_ROLE_TYPE_JOIN_QUERY =
        " inner join dbo_PartyRoleType prt on pr.PartyRoleTypeId = prt.PartyRoleTypeId \n";

    /**
     * Introduces the pt alias. In each branch it is appended immediately before
     * _partyTypeConditions, so those fragments come right after the join that defines pt.
     */
    private static final String SOURCE_PARTY_TYPE_JOIN_QUERY =
        " inner join dbo_PartyType pt on pt.PartyTypeId = p.PartyTypeId \n";

    /**
     * Source select for the PartyRole profile. It has no where clause and ends with a join, so
     * text appended right after it, such as the client condition, extends that join's on clause.
     * The p and pr aliases are the ones that later fragments and the client condition refer to.
     */
    private static final String SOURCE_PARTY_ROLE_QUERY =
        "select distinct \n" +
        "pr.PartyRoleId as EntityElementId \n" +
        "from \n" +
        "dbo_Party p \n" +
        "inner join dbo_PartyRole pr on pr.PartyId = p.PartyId \n";

    /**
     * Source select for the Document profile: document IDs reached through the client party
     * summary, the party role and the party. Like the other source selects, it ends on a join so
     * that following "and ..." text extends that join's on clause.
     */
    private static final String SOURCE_DOCUMENT_QUERY =
        "select distinct \n" +
        "doc.DocumentId as EntityElementId \n" +
        "from \n" +
        "dbo_Document doc \n" +
        "join dbo_PartySummary ps on doc.ClientPartySummaryId = ps.PartySummaryId \n" +
        "inner join dbo_PartyRole pr on pr.PartyRoleId = ps.PartyRoleId \n" +
        "inner join dbo_Party p on pr.PartyId = p.PartyId \n";

    /**
     * Plain document definition join (alias docd), used when _addRelatedAvailabilityDocument is
     * false.
     */
    private static final String SOURCE_DOCUMENT_DEFINITION_JOIN_QUERY =
        " inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId ";

    /**
     * Variant of the docd join that also matches a definition whose
     * AvailabilityDocumentDefinitionId equals the document's definition. A document can therefore
     * pass conditions set on either definition; select distinct keeps such a document from being
     * listed twice.
     */
    private static final String SOURCE_DOCUMENT_DEFINITION_WITH_RELATED_AVAILABILITY_DOCUMENT_JOIN_QUERY =
            " inner join dbo_DocumentDefinition docd on (docd.DocumentDefinitionId = doc.DocumentDefinitionId or docd.AvailabilityDocumentDefinitionId = doc.DocumentDefinitionId) ";

    /**
     * Source select for the Product profile. The inner join to dbo_ProductCatalogEntry leaves out
     * any product that has no catalog entry, and the join to the product type provides the prdt
     * alias.
     */
    private static final String SOURCE_PRODUCT_QUERY =
        "select distinct \n" +
        "prd.ProductId as EntityElementId \n" +
        "from \n" +
        " dbo_Product prd \n" +
        " inner join dbo_ProductType prdt on prdt.ProductTypeId = prd.ProductTypeId \n" +
        "inner join dbo_ProductCatalogEntry prdce on prd.ProductId = prdce.ProductId \n";

    /**
     * Source select for the ProductCatalogEntry profile. It returns entry IDs over the same prd
     * and prdce aliases as the product select, so the same product fragments can be appended to
     * either.
     */
    private static final String SOURCE_PRODUCT_CATALOG_ENTRY_QUERY =
        "select distinct \n" +
        "prdce.ProductCatalogEntryId as EntityElementId \n" +
        "from dbo_Product prd \n" +
        "join dbo_ProductCatalogEntry prdce on prd.ProductId = prdce.ProductId \n";

    /**
     * Appended right after the activity definition join, so it narrows the advv rows of that join
     * to one fixed EntityId literal.
     */
    private static final String SOURCE_COMMUNICATION_CONDITION = " and advv.EntityId = 140 ";

    /**
     * Ends with "=", so the caller must append the client party role id and a trailing space. With
     * 42 the text becomes " and pr.PartyRoleId = 42 ", which extends the on clause of the pr join
     * in the source select. A null id is appended as the text null.
     */
    private static final String SOURCE_CLIENT_PARTY_ROLE_CONDITION = " and pr.PartyRoleId = ";

    /**
     * Joins the activity definition view on both the definition id and the definition entity id of
     * the activity row, and provides the advv alias used by the fixed entity condition.
     */
    private static final String SOURCE_ACTIVITY_DEFINITION_JOIN_QUERY =
        " inner join dbo_ActivityDefinitionVV advv on advv.EntityElementId = avv.DefinitionId and advv.EntityId = avv.DefinitionEntityId ";

    /**
     * Source select for the Communication profile. It returns EntityElementId and EntityId, but
     * findTargetProfileElements reads only EntityElementId. The customer party role links each
     * activity to pr and p.
     */
    private static final String SOURCE_ACTIVITY_QUERY =
        "select distinct \n" +
        "avv.EntityElementId as EntityElementId, \n" +
        "avv.EntityId from \n" +
        "dbo_ActivityVV avv \n" +
        "inner join dbo_PartyRole pr on pr.PartyRoleId = avv.CustomerPartyRoleId \n" +
        "inner join dbo_Party p on pr.PartyId = p.PartyId \n";

    /**
     * Source select for the Survey profile: survey IDs, their definition (sd), and the client
     * party role and party.
     */
    private static final String SOURCE_SURVEY_QUERY =
        "select distinct \n" +
        "s.SurveyId as EntityElementId \n" +
        "from \n" +
        "dbo_Survey s \n" +
        "inner join dbo_SurveyDefinition sd on sd.SurveyDefinitionId = s.SurveyDefinitionId \n" +
        "inner join dbo_PartyRole pr on pr.PartyRoleId = s.ClientPartyRoleId \n" +
        "inner join dbo_Party p on pr.PartyId = p.PartyId \n";

    /**
     * Source select for the SalesPromotion profile. It reaches the client through the promotion's
     * document and its party summary, then joins pr and p like the document select.
     */
    private static final String SOURCE_SALES_PROMOTION_QUERY =
        "select distinct \n" +
        "sp.SalesPromotionId as EntityElementId \n" +
        "from dbo_SalesPromotion sp \n" +
        "join dbo_SalesPromotionDefinition spd on sp.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId \n" +
        "join dbo_Document doc on doc.DocumentId = sp.DocumentId \n" +
        "join dbo_PartySummary ps on doc.ClientPartySummaryId = ps.PartySummaryId \n" +
        "inner join dbo_PartyRole pr on pr.PartyRoleId = ps.PartyRoleId \n" +
        "inner join dbo_Party p on pr.PartyId = p.PartyId \n";

    /**
     * Consumer promotion type join (alias cpt), appended for the ConsumerPromotion profile just
     * before _consumerPromotionConditions.
     */
    private static final String SOURCE_CONSUMER_PROMOTION_DEFINITION_JOIN_QUERY =
            " join dbo_ConsumerPromotionType cpt on cpt.ConsumerPromotionTypeId = cp.ConsumerPromotionTypeId ";

    /**
     * Source select for the ConsumerPromotion profile: promotion IDs with their client party role
     * and party.
     */
    private static final String SOURCE_CONSUMER_PROMOTION_QUERY =
        "select distinct \n" +
        "cp.ConsumerPromotionId as EntityElementId \n" +
        "from \n" +
        "dbo_ConsumerPromotion cp \n" +
        "inner join dbo_PartyRole pr on pr.PartyRoleId = cp.ClientPartyRoleId \n" +
        "inner join dbo_Party p on pr.PartyId = p.PartyId \n";

    /**
     * Used when the calculation range is null or ExecutedAspects. The caller appends the current
     * user id, so only activities whose communication has that owner party role id are returned.
     */
    private static final String OWNER_JOIN_QUERY =
            "join dbo_Communication com on com.CommunicationId = avv.EntityElementId and com.OwnerPartyRoleId = ";

    /**
     * First half of the assigned-party-role join: a relationship whose client is the activity's
     * customer and whose supplier id is appended next. PART_2 must follow the appended id.
     */
    private static final String ASSIGNED_PARTY_ROLE_JOIN_QUERY_PART_1 =
            "join dbo_PartyRelationship prl on prl.ClientRoleId = avv.CustomerPartyRoleId \n" +
            "and prl.SupplierRoleId = ";

    /**
     * Second half: starts on a new line and limits the relationship's type to a fixed stereotype
     * id literal.
     */
    private static final String ASSIGNED_PARTY_ROLE_JOIN_QUERY_PART_2 =
            "\n" +
            "join dbo_PartyRelationshipType prst on prst.PartyRelationshipTypeId = prl.PartyRelationshipTypeId \n" +
            "and prst.PartyRelationshipStereotypeId = 1";

    /**
     * First half of the party-role-owner join. It requires an owner row for the activity's
     * customer with AppUserId equal to the id appended next.
     */
    private static final String PARTY_ROLE_OWNER_JOIN_QUERY_PART_1 =
            "join dbo_PartyRoleOwner pro on pro.PartyRoleId = avv.CustomerPartyRoleId \n" +
            "and pro.AppUserId = ";

    /**
     * Joins the owner type (alias prot). PART_3 plus a definition id, or else PART_4, must be
     * appended after it to finish the condition.
     */
    private static final String PARTY_ROLE_OWNER_JOIN_QUERY_PART_2 =
            "\n" +
            "join dbo_PartyRoleOwnerType prot on prot.PartyRoleOwnerTypeId = pro.PartyRoleOwnerTypeId \n";

    /**
     * Used when a party role owner definition id is given; the id is appended right after it.
     */
    private static final String PARTY_ROLE_OWNER_JOIN_QUERY_PART_3 = "and prot.PartyRoleOwnerDefinitionId = ";

    /**
     * Used when no owner definition id is given; it keeps only primary owners.
     */
    private static final String PARTY_ROLE_OWNER_JOIN_QUERY_PART_4 = "and prot.IsPrimary = 1";

    /**
     * Obtained once in the constructor. Both the element query and the generated query run through
     * it.
     */
    private final IDbConnector _connector;

    /**
     * Chooses the branch taken in buildDynamicQuery, checkRecordType and isValidRecordType. An
     * unlisted type makes buildDynamicQuery throw, and makes both checks treat every element as
     * invalid.
     */
    private EntityType _currentProfileTypeEntity;

    /**
     * When true, party-level fragments collected from the target groups are joined in. When false
     * they are replaced by the single client condition, and checkRecordType marks party-level
     * element types as unknown.
     */
    private boolean _calculatePartyRoleProfile = true;

    /**
     * Appended to the query only when _calculatePartyRoleProfile is false.
     */
    private Integer _clientPartyRoleId;

    /**
     * Selects which docd join the Document branch appends.
     */
    private boolean _addRelatedAvailabilityDocument;

    /**
     * Compared with TargetCalculationRange values in the Communication branch to choose the
     * user-related join.
     */
    private Integer _calculationRangeId;

    /**
     * Used only in the PartyRoleOwner range. Null there means primary owners only.
     */
    private Integer _partyRoleOwnerDefinitionId;

    /**
     * Konstruktor domyślny
     */
    public TargetProfileRepository()
            throws Exception
    {
        super(null);
        // Gets the DbManager from DataBaseManager.getInstance() and keeps its connector for the
        // life of the instance.
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        _connector = dbManager.getDbConnector();
    }

    /**
     * Metoda zwracająca zbiór identyfikatorów encji spełniających targety definiowane na podanej grupie targetów.
     *
     * @param profileTypeEntity - typ encji w profilu
     * @param calculatePartyRoleProfile - determinuje zakres zawężeń targetowych, na które ma zostać przeliczony profil.
     * Wartość true - całość - zawężenia na kaźdym powiązanym nośniku obowiązuje.
     * Wartość false - ograniczone - zawężenia na kontrahentach i na powiązanych z nimi nośnikach są ignorowane
     * @param clientPartyRoleId - klient
     * @param emptyResultIfNoRestriction - jeśli true, to, w przypadku braku jakichkolwiek warunków, zwracany jest zbiór pusty,
     *                                  jeśli false, zwrący jest zbiór ze wszystkimi encji danego typu
     * @param addRelatedAvailabilityDocument - jeżeli true dla dokumentu wykonywana jest dostępność dodatkowa na dokumencie z AD.
     * @param calculationRangeId - Identyfikator zakresu uczestnictwa.
     * @param partyRoleOwnerDefinitionId - Identyfikator typu relacji. Informuje jaki typ opiekuna ma zostać wykorzystany do wyliczenia uczestnictwa.
     * @param addDefaultCommunicationStatusQuery - informuje czy ma zostać dodany warunek na domyślny status komunikatu.
     * @param addDefaultConsumerPromotionStatusQuery - Informuje czy ma zostać dodany warunek na domyślny tryb konsumenckiej akcji promocyjnej.
     * @return zbiór identyfikatorów encji
     */
    public Set<Integer> findTargetProfileElements(EntityType profileTypeEntity,
                                                  Integer targetGroupSetId,
                                                  boolean calculatePartyRoleProfile,
                                                  Integer clientPartyRoleId,
                                                  boolean emptyResultIfNoRestriction,
                                                  boolean addRelatedAvailabilityDocument,
                                                  @Nullable Integer calculationRangeId,
                                                  @Nullable Integer partyRoleOwnerDefinitionId,
                                                  boolean addDefaultCommunicationStatusQuery,
                                                  boolean addDefaultConsumerPromotionStatusQuery)
            throws Exception
    {
        // These fields must be set before any element is processed, because the overrides called
        // during processing read them. Each call overwrites the values left by the previous one.
        _currentProfileTypeEntity = profileTypeEntity;
        _calculatePartyRoleProfile = calculatePartyRoleProfile;
        _clientPartyRoleId = clientPartyRoleId;
        _addRelatedAvailabilityDocument = addRelatedAvailabilityDocument;
        _calculationRangeId = calculationRangeId;
        _partyRoleOwnerDefinitionId = partyRoleOwnerDefinitionId;
        // Reset per call. The default-status steps after the element loop run only if these
        // inherited flags are still false at that point.
        _communicationStatusQueryAdded = false;
        _consumerPromotionStatusQueryAdded = false;

        // Runs at the start as well as the end. A call that threw before its final clearFields
        // therefore leaves nothing behind for the next call.
        clearFields();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        // The set id is bound as a typed parameter. Only the generated query later on is run as
        // plain text.
        query.addSingleParameter("@TargetGroupSetId", DbType.Integer, targetGroupSetId);
        query.setQueryTemplate(SELECT_QUERY);

        IDataReader reader = _connector.executeReader(query);

        boolean processOtherElements = true;
        boolean hasAnyRestrictions = false;
        try
        {
        // Column positions are resolved once. The loop reads slot 0 as EntityId through slot 8 as
        // Type, in the order of the SELECT_QUERY select list.
        int[] indexTable = createIndexTable(reader);
        // Ends early once createDynamicQuery returns false. processOtherElements then stays false,
        // and no result query runs unless a default-status block below sets it back to true.
        while (processOtherElements && reader.nextResult())
        {
            Integer entityId = reader.getInt32(indexTable[0]);
            Integer entityElementId = reader.getInt32(indexTable[1]);
            // The feature columns may be null and are read with getNInt32. Type is always NULL
            // from SELECT_QUERY, yet it is still read into a nullable value.
            Integer featureEntityId = reader.getNInt32(indexTable[2]);
            Integer featureEntityElementId = reader.getNInt32(indexTable[3]);
            Integer featureValueId = reader.getNInt32(indexTable[4]);
            Integer actionDefinitionAvailabilityGroupId = reader.getInt32(indexTable[5]);
            Integer satisfyConditions = reader.getInt32(indexTable[6]);
            Integer concernsUser = reader.getInt32(indexTable[7]);
            Integer type = reader.getNInt32(indexTable[8]);

            AvailabilityGroupElement availibilityElement;
            // For a product element in a Product or ProductCatalogEntry profile with no feature
            // value, the constructor gets its arguments in shifted positions. With EntityElementId
            // 55 the call is (group, entityId, entityId, fEntity, fElement, 55, ...), where the
            // regular path would pass (group, entityId, 55, fEntity, fElement, null, ...).
            if (entityId == EntityType.Product.getValue() &&
                (_currentProfileTypeEntity == EntityType.Product || _currentProfileTypeEntity == EntityType.ProductCatalogEntry) &&
                featureValueId == null)
            {
                availibilityElement = new AvailabilityGroupElement(actionDefinitionAvailabilityGroupId, entityId, entityId, featureEntityId, featureEntityElementId, entityElementId, satisfyConditions, concernsUser, type);
            }
            else
            {
                availibilityElement = new AvailabilityGroupElement(actionDefinitionAvailabilityGroupId, entityId, entityElementId, featureEntityId, featureEntityElementId, featureValueId, satisfyConditions, concernsUser, type);
            }

            // Passes false for both flags. The returned value decides whether the loop reads
            // further rows.
            processOtherElements = createDynamicQuery(availibilityElement, false, false);
            // Latches once any element counts as a restriction for the current profile type.
            // isValidRecordType counts party-level types only for the PartyRole profile.
            if (!hasAnyRestrictions)
                hasAnyRestrictions = isValidRecordType(availibilityElement);
        }

        }
        finally
        {
            // Closed in finally, so the reader is released even when building an element or a
            // fragment throws.
            reader.close();
        }

        // Adds the default communication status condition when requested, when the profile is
        // Communication and when the loop did not already add one. Forcing processOtherElements
        // and hasAnyRestrictions to true makes the result query run even if the loop stopped early
        // or found no restriction.
        if (addDefaultCommunicationStatusQuery &&
            _currentProfileTypeEntity == EntityType.Communication &&
            !_communicationStatusQueryAdded)
        {
            processOtherElements = true;
            // Closes the fragment of the last element type before the default condition is
            // appended to _factConditions.
            closeLastType();
            appendAvailabilityDefaultCommunicationStatusQuery();
            hasAnyRestrictions = true;
        }

        // Same as the communication block, but it also requires _consumerPromotionConditions to be
        // non-empty. Without any consumer promotion condition from the groups, no default status
        // filter is added.
        if (addDefaultConsumerPromotionStatusQuery &&
            _consumerPromotionConditions.length() > 0 &&
            _currentProfileTypeEntity == EntityType.ConsumerPromotion &&
            !_consumerPromotionStatusQueryAdded)
        {
            processOtherElements = true;
            closeLastType();
            appendAvailabilityDefaultConsumerPromotionStatusQuery();
            hasAnyRestrictions = true;
        }

        Set<Integer> elementIds = new HashSet<Integer>();
        // The query runs only if processing was not stopped and either empty results were not
        // requested or some restriction exists. Example: with emptyResultIfNoRestriction true and
        // no valid element, an empty set is returned without touching the database. With it false,
        // the query runs with whatever fragments were collected.
        if (processOtherElements && (!emptyResultIfNoRestriction || hasAnyRestrictions))
        {
            // Closes the last open type and builds the final select with empty joins and where and
            // forUser false. The Document, Communication and ConsumerPromotion branches replace
            // the where with _factConditions.
            closeLastType();
            buildDynamicQuery("", "", false, true);
            // The generated SQL is run as plain text; the client id, user id and owner definition
            // id are already part of the string.
            IDataReader readerDynamic = _connector.executeReader(_dynamicQuery.toString());
            try
            {

            // Looked up by name once, since only this column is read from each row.
            int entityElementIdOrdinal = readerDynamic.getOrdinal("EntityElementId");

            while (readerDynamic.nextResult())
            {
                // Several union all selects can return the same id; the set keeps each id once.
                Integer entityElementId = readerDynamic.getInt32(entityElementIdOrdinal);
                if (!elementIds.contains(entityElementId))
                {
                    elementIds.add(entityElementId);
                }
            }
            }
            finally
            {
                readerDynamic.close();
            }

            // If the query ran but returned no rows, 0 is added. An empty set therefore comes only
            // from the skipped-query path, and a non-empty set whose only element is 0 from a
            // query that matched nothing.
            if (elementIds.isEmpty())
                elementIds.add(0);
        }

        // Resets the shared builders so the next call starts from an empty query.
        clearFields();

        return elementIds;
    }

    /**
     * Metoda zwracająca zbiór identyfikatorów encji spełniających targety definiowane na podanej grupie targetów.
     * @param profileTypeEntity - typ encji w profilu
     * @param calculatePartyRoleProfile - determinuje zakres zawężeń targetowych, na które ma zostać przeliczony profil.
     * Wartość true - całość - zawężenia na kaźdym powiązanym nośniku obowiązuje.
     * Wartość false - ograniczone - zawężenia na kontrahentach i na powiązanych z nimi nośnikach są ignorowane
     * @param clientPartyRoleId - klient
     * @param emptyResultIfNoRestriction - jeśli true, to, w przypadku braku jakichkolwiek warunków, zwracany jest zbiór pusty,
     *                                  jeśli false, zwrący jest zbiór ze wszystkimi encji danego typu
     * @param addRelatedAvailabilityDocument - jeżeli true, dla dokumentu wykonywana jest dostępność dodatkowa na dokumencie z AD.
     * @return zbiór identyfikatorów encji
     */
    public Set<Integer> findTargetProfileElements(EntityType profileTypeEntity,
                                                  Integer targetGroupSetId,
                                                  boolean calculatePartyRoleProfile,
                                                  Integer clientPartyRoleId,
                                                  boolean emptyResultIfNoRestriction,
                                                  boolean addRelatedAvailabilityDocument)
            throws Exception
    {
        // Delegates with no calculation range, no owner definition and no default status
        // conditions.
        return findTargetProfileElements(profileTypeEntity, targetGroupSetId, calculatePartyRoleProfile, clientPartyRoleId, emptyResultIfNoRestriction,
                addRelatedAvailabilityDocument, null, null, false, false);
    }

    /**
     * Metoda zwracająca zbiór identyfikatorów encji spełniających targety definiowane na podanej grupie targetów.
     * @param profileTypeEntity - typ encji w profilu
     * @param calculatePartyRoleProfile - determinuje zakres zawężeń targetowych, na które ma zostać przeliczony profil.
     * Wartość true - całość - zawężenia na kaźdym powiązanym nośniku obowiązuje.
     * Wartość false - ograniczone - zawężenia na kontrahentach i na powiązanych z nimi nośnikach są ignorowane
     * @param clientPartyRoleId - klient
     * @return zbiór identyfikatorów encji
     */
    public Set<Integer> findTargetProfileElements(EntityType profileTypeEntity, Integer targetGroupSetId, boolean calculatePartyRoleProfile, Integer clientPartyRoleId)
            throws Exception
    {
        // Delegates with emptyResultIfNoRestriction and addRelatedAvailabilityDocument both false,
        // so a set without restrictions still runs the query.
        return findTargetProfileElements(profileTypeEntity, targetGroupSetId, calculatePartyRoleProfile, clientPartyRoleId, false, false, null, null, false, false);
    }

    /**
     * Metoda zwracająca zbiór identyfikatorów encji spełniających targety definiowane na podanej grupie targetów.
     * @param profileTypeEntity - typ encji w profilu
     * @param calculatePartyRoleProfile - determinuje zakres zawężeń targetowych, na które ma zostać przeliczony profil.
     * Wartość true - całość - zawężenia na kaźdym powiązanym nośniku obowiązuje.
     * Wartość false - ograniczone - zawężenia na kontrahentach i na powiązanych z nimi nośnikach są ignorowane
     * @param clientPartyRoleId - klient
     * @param emptyResultIfNoRestriction - jeśli true, to, w przypadku braku jakichkolwiek warunków, zwracany jest zbiór pusty,
     *                                  jeśli false, zwrący jest zbiór ze wszystkimi encji danego typu
     * @return zbiór identyfikatorów encji
     */
    public Set<Integer> findTargetProfileElements(EntityType profileTypeEntity, Integer targetGroupSetId, boolean calculatePartyRoleProfile, Integer clientPartyRoleId, boolean emptyResultIfNoRestriction)
            throws Exception
    {
        // Same as the four-argument overload, but the caller decides whether a set without
        // restrictions yields an empty result.
        return findTargetProfileElements(profileTypeEntity, targetGroupSetId, calculatePartyRoleProfile, clientPartyRoleId, emptyResultIfNoRestriction, false, null, null, false, false);
    }

    /**
     * Metoda zwraca obiekt IData zawierający dane zapytania.
     * @param clientInformation - informacje o kliencie
     * @param entityData - dana encji
     * @return obiekt IData zawierający dane zapytania
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        //nie implementowane
        return null;
    }

    /**
     * Metoda zwraca obiekt IData zawierający dane zapytania.
     * @param clientInformation - informacje o kliencie
     * @param entityData - dana encji
     * @param orders - menadżer sortowania
     * @param filterManager - menadżer filtrów
     * @return obiekt IData zawierający dane zapytania
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
            throws Exception
    {
        //nie implementowane
        return null;
    }

    /**
     * Metoda tworząca kwerendę dynamiczną na podstawie podanych parametrów.
     * @param joins - klauzula join kwerendy
     * @param where - klauzula where kwerendy
     * @param forUser - czy wyszukujemy dla użytkownika
     */
    @Override
    protected void buildDynamicQuery(String joins, String where, boolean forUser, boolean conditional)
            throws LibraryException
    {
        // Each branch appends, in order: the source select, either the collected party-role
        // fragments or the client condition, the type's own joins and fragments, the pt join with
        // party type fragments, _conditions, and the prt join. Fragments are concatenated without
        // separators, so each must start with join or "and" text that fits the clause it follows.
        switch (_currentProfileTypeEntity)
        {
            case PartyRole:
                _dynamicQuery.append(SOURCE_PARTY_ROLE_QUERY);
                // With the full profile, party-role fragments, the pt join and party type
                // fragments follow the source select. With the limited profile only the client
                // condition is added, and no pt or prt join is made.
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(_partyRoleConditions);
                    _dynamicQuery.append(SOURCE_PARTY_TYPE_JOIN_QUERY);
                    _dynamicQuery.append(_partyTypeConditions);
                }
                else
                {
                    // With client 42 this adds " and pr.PartyRoleId = 42 " to the pr join of the
                    // source select, limiting the result to that single party role.
                    _dynamicQuery.append(SOURCE_CLIENT_PARTY_ROLE_CONDITION);
                    _dynamicQuery.append(_clientPartyRoleId);
                    _dynamicQuery.append(" ");
                }
                _dynamicQuery.append(_conditions);
                if (_calculatePartyRoleProfile)
                {
                    // Appended after _conditions; it defines the prt alias that the forUser where
                    // clause relies on.
                    _dynamicQuery.append(SOURCE_PARTY_ROLE_TYPE_JOIN_QUERY);
                }

                break;
            // Product and ProductCatalogEntry append the same fragments and no party-level ones,
            // because both source selects expose the prd and prdce aliases.
            case Product:
                _dynamicQuery.append(SOURCE_PRODUCT_QUERY);
                _dynamicQuery.append(_productConditions);
                _dynamicQuery.append(_productCatalogEntryConditions);
                _dynamicQuery.append(_conditions);
                break;
            case ProductCatalogEntry:
                _dynamicQuery.append(SOURCE_PRODUCT_CATALOG_ENTRY_QUERY);
                _dynamicQuery.append(_productConditions);
                _dynamicQuery.append(_productCatalogEntryConditions);
                _dynamicQuery.append(_conditions);
                break;
            // Unlike PartyRole, this branch discards the where argument and uses _factConditions
            // as the where clause instead. Party-level fragments are applied only with the full
            // profile, and the docd join is chosen by _addRelatedAvailabilityDocument.
            case Document:
                _dynamicQuery.append(SOURCE_DOCUMENT_QUERY);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(_partyRoleConditions);
                }
                else
                {
                    _dynamicQuery.append(SOURCE_CLIENT_PARTY_ROLE_CONDITION);
                    _dynamicQuery.append(_clientPartyRoleId);
                    _dynamicQuery.append(" ");
                }
                // Either docd join must precede _documentConditions, which come right after it.
                if(_addRelatedAvailabilityDocument)
                {
                    _dynamicQuery.append(SOURCE_DOCUMENT_DEFINITION_WITH_RELATED_AVAILABILITY_DOCUMENT_JOIN_QUERY);
                }
                else
                {
                    _dynamicQuery.append(SOURCE_DOCUMENT_DEFINITION_JOIN_QUERY);
                }
                _dynamicQuery.append(_documentConditions);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(SOURCE_PARTY_TYPE_JOIN_QUERY);
                    _dynamicQuery.append(_partyTypeConditions);
                }
                _dynamicQuery.append(_conditions);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(SOURCE_PARTY_ROLE_TYPE_JOIN_QUERY);
                }
                where = _factConditions.toString();
                break;
            // Like Document, but the activity definition join and the fixed entity condition
            // always follow the party restriction. A user-related join chosen by the calculation
            // range is also appended, and _factConditions becomes the where clause.
            case Communication:
                _dynamicQuery.append(SOURCE_ACTIVITY_QUERY);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(_partyRoleConditions);
                }
                else
                {
                    _dynamicQuery.append(SOURCE_CLIENT_PARTY_ROLE_CONDITION);
                    _dynamicQuery.append(_clientPartyRoleId);
                    _dynamicQuery.append(" ");
                }
                _dynamicQuery.append(SOURCE_ACTIVITY_DEFINITION_JOIN_QUERY);
                _dynamicQuery.append(SOURCE_COMMUNICATION_CONDITION);
                _dynamicQuery.append(_activityConditions);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(SOURCE_PARTY_TYPE_JOIN_QUERY);
                    _dynamicQuery.append(_partyTypeConditions);
                }
                _dynamicQuery.append(_conditions);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(SOURCE_PARTY_ROLE_TYPE_JOIN_QUERY);
                }

                // The current user id goes into whichever user-related join the calculation range
                // selects.
                int userId = getUserId();

                // Null or ExecutedAspects adds the communication owner join. AssignedPartyRole
                // adds the relationship join and PartyRoleOwner adds the owner join. Any other
                // value adds no user-related join at all.
                if (_calculationRangeId != null && _calculationRangeId != TargetCalculationRange.ExecutedAspects.getValue())
                {
                    if (_calculationRangeId == TargetCalculationRange.AssignedPartyRole.getValue())
                    {
                        _dynamicQuery.append(ASSIGNED_PARTY_ROLE_JOIN_QUERY_PART_1);
                        _dynamicQuery.append(userId);
                        _dynamicQuery.append(ASSIGNED_PARTY_ROLE_JOIN_QUERY_PART_2);
                    }
                    else if (_calculationRangeId == TargetCalculationRange.PartyRoleOwner.getValue())
                    {
                        _dynamicQuery.append(PARTY_ROLE_OWNER_JOIN_QUERY_PART_1);
                        _dynamicQuery.append(userId);

                        _dynamicQuery.append(PARTY_ROLE_OWNER_JOIN_QUERY_PART_2);

                        // A given owner definition id limits owners to that definition; otherwise
                        // only primary owners match.
                        if (_partyRoleOwnerDefinitionId != null)
                        {
                            _dynamicQuery.append(PARTY_ROLE_OWNER_JOIN_QUERY_PART_3);
                            _dynamicQuery.append(_partyRoleOwnerDefinitionId);
                        }
                        else
                        {
                            _dynamicQuery.append(PARTY_ROLE_OWNER_JOIN_QUERY_PART_4);
                        }
                    }
                }
                else
                {
                    // The trailing newline keeps the owner id apart from whatever text is appended
                    // next.
                    _dynamicQuery.append(OWNER_JOIN_QUERY);
                    _dynamicQuery.append(userId);
                    _dynamicQuery.append("\n");
                }

                where = _factConditions.toString();
                break;
            // Survey uses _surveyConditions and keeps the where argument as passed in.
            case Survey:
                _dynamicQuery.append(SOURCE_SURVEY_QUERY);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(_partyRoleConditions);
                }
                else
                {
                    _dynamicQuery.append(SOURCE_CLIENT_PARTY_ROLE_CONDITION);
                    _dynamicQuery.append(_clientPartyRoleId);
                    _dynamicQuery.append(" ");
                }
                _dynamicQuery.append(_surveyConditions);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(SOURCE_PARTY_TYPE_JOIN_QUERY);
                    _dynamicQuery.append(_partyTypeConditions);
                }
                _dynamicQuery.append(_conditions);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(SOURCE_PARTY_ROLE_TYPE_JOIN_QUERY);
                }
                break;
            // SalesPromotion uses _salesPromotionConditions and keeps the where argument as passed
            // in.
            case SalesPromotion:
                _dynamicQuery.append(SOURCE_SALES_PROMOTION_QUERY);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(_partyRoleConditions);
                }
                else
                {
                    _dynamicQuery.append(SOURCE_CLIENT_PARTY_ROLE_CONDITION);
                    _dynamicQuery.append(_clientPartyRoleId);
                    _dynamicQuery.append(" ");
                }
                _dynamicQuery.append(_salesPromotionConditions);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(SOURCE_PARTY_TYPE_JOIN_QUERY);
                    _dynamicQuery.append(_partyTypeConditions);
                }
                _dynamicQuery.append(_conditions);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(SOURCE_PARTY_ROLE_TYPE_JOIN_QUERY);
                }
                break;
            // ConsumerPromotion puts the cpt join before _consumerPromotionConditions and, like
            // Document, replaces the where with _factConditions.
            case ConsumerPromotion:
                _dynamicQuery.append(SOURCE_CONSUMER_PROMOTION_QUERY);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(_partyRoleConditions);
                }
                else
                {
                    _dynamicQuery.append(SOURCE_CLIENT_PARTY_ROLE_CONDITION);
                    _dynamicQuery.append(_clientPartyRoleId);
                    _dynamicQuery.append(" ");
                }
                _dynamicQuery.append(SOURCE_CONSUMER_PROMOTION_DEFINITION_JOIN_QUERY);
                _dynamicQuery.append(_consumerPromotionConditions);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(SOURCE_PARTY_TYPE_JOIN_QUERY);
                    _dynamicQuery.append(_partyTypeConditions);
                }
                _dynamicQuery.append(_conditions);
                if (_calculatePartyRoleProfile)
                {
                    _dynamicQuery.append(SOURCE_PARTY_ROLE_TYPE_JOIN_QUERY);
                }
                where = _factConditions.toString();
                break;
            // Thrown for any profile type without a branch, after nothing has been appended for
            // that type.
            default:
                throw new LibraryException("Nieobsługiwany typ encji dla profili targetowych");
        }

        // When forUser is false, joins come first, and where is added only if non-empty, so an
        // empty where adds no "where" keyword. When forUser is true, both are ignored and a fixed
        // prt filter is used. That filter needs the prt join, which only some branches add and
        // only with the full profile.
        if (!forUser)
        {
            _dynamicQuery.append(joins);
            if (!where.isEmpty())
            {
                _dynamicQuery.append(" where ");
                _dynamicQuery.append(where);
            }
        }
        else
        {
            _dynamicQuery.append(" where prt.PartyRoleTypeId = 11 ");
        }
    }

    /**
     * Metoda zmianiająca grupę adresacji na kolejną strukturę.
     * @param forUser - czy wyszukujemy dla aktualnego użytkownika
     */
    @Override
    protected void changeAddressationGroup(boolean forUser)
            throws LibraryException
    {
        // Finishes one group's select and gets the builders ready for the next group. Joins and
        // where come from _queryHook only when one is set and forUser is false.
        String joins = "";
        String where = "";
        // Closes the last open type so its fragment is in the builders before the select is built
        // from them.
        closeLastType();
        if (_queryHook != null && !forUser)
        {
            joins = _queryHook.getJoinClause();
            where = _queryHook.getWhereClause();
        }
        buildDynamicQuery(joins, where, forUser, true);
        // The trailing union all needs another select after it; the one built at the end of
        // findTargetProfileElements provides it.
        _dynamicQuery.append(" union all ");
        // Every condition builder and _lastType are cleared, so fragments of one group never reach
        // the next group's select.
        _conditions.setLength(0);
        _lastType = null;
        _partyRoleConditions.setLength(0);
        _partyTypeConditions.setLength(0);
        _documentConditions.setLength(0);
        _messageConditions.setLength(0);
        _consumerPromotionConditions.setLength(0);
        _activityConditions.setLength(0);
        _productConditions.setLength(0);
        _surveyConditions.setLength(0);
        _salesPromotionConditions.setLength(0);
        _productCatalogEntryConditions.setLength(0);
        _factConditions.setLength(0);
    }

    /**
     * Metoda sprawdzająca typ warunku.
     * @param availibilityElement - element reprezentujący element z grupy do sprawdzenia
     * @return - typ warunku lub typ nieznany, jeśli warunek nie dotyczy bieżącego typu profilu
     */
    @Override
    protected AvailabilityType checkRecordType(AvailabilityGroupElement availibilityElement)
            throws Exception
    {
        // Takes the type from the base class and returns it only if it applies to the current
        // profile; otherwise it returns AvailabilityUnknown. Party-level types stay valid only
        // when _calculatePartyRoleProfile is true. Example: for a Survey profile,
        // AvailabilityPartyType is kept with the full profile and becomes unknown with the limited
        // one.
        AvailabilityType availabilityType = super.checkRecordType(availibilityElement);

        boolean validType;

        // Product and ProductCatalogEntry accept the same product and catalog types regardless of
        // the party flag, and only PartyRole also accepts AvailabilityPartyRoleKPI.
        switch (_currentProfileTypeEntity)
        {
            case PartyRole:
                switch (availabilityType)
                {
                    case AvailabilityPartyRole:
                    case AvailabilityPartyRoleAll:
                    case AvailabilityPartyType:
                    case AvailabilityPartyRoleAttribute:
                    case AvailabilityPartyTypeAttribute:
                    case AvailabilityRelationTypeAll:
                    case AvailabilityRelationTypeAttribute:
                    case AvailabilityGeographic:
                    case AvailabilityPartyRoleGeo:
                    case AvailabilityPartyTypeGeo:
                    case AvailabilityPartyRoleStatus:
                    case AvailabilityPartyRoleRAO:
                    case AvailabilityUserOrgStructure:
                    case AvailabilityPartyRoleKPI:
                        validType = _calculatePartyRoleProfile;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case Product:
                switch (availabilityType)
                {
                    case AvailabilityProduct:
                    case AvailabilityProductAttribute:
                    case AvailabilityProductTypeAttribute:
                    case AvailabilityProductCatalog:
                    case AvailabilityProductCatalogAttribute:
                    case AvailabilityProductCatalogEntry:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case ProductCatalogEntry:
                switch (availabilityType)
                {
                    case AvailabilityProduct:
                    case AvailabilityProductAttribute:
                    case AvailabilityProductTypeAttribute:
                    case AvailabilityProductCatalog:
                    case AvailabilityProductCatalogAttribute:
                    case AvailabilityProductCatalogEntry:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case Document:
                switch (availabilityType)
                {
                    case AvailabilityPartyRole:
                    case AvailabilityPartyRoleAll:
                    case AvailabilityPartyType:
                    case AvailabilityPartyRoleAttribute:
                    case AvailabilityPartyTypeAttribute:
                    case AvailabilityRelationTypeAll:
                    case AvailabilityRelationTypeAttribute:
                    case AvailabilityGeographic:
                    case AvailabilityPartyRoleGeo:
                    case AvailabilityPartyTypeGeo:
                    case AvailabilityPartyRoleStatus:
                    case AvailabilityPartyRoleRAO:
                    case AvailabilityUserOrgStructure:
                        validType = _calculatePartyRoleProfile;
                        break;
                    case AvailabilityDocumentDefinition:
                    case AvailabilityDocumentDefinitionAttribute:
                    case AvailabilityDocumentStatus:
                    case AvailabilityDocumentVarianceStatus:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case Communication:
                switch (availabilityType)
                {
                    case AvailabilityPartyRole:
                    case AvailabilityPartyRoleAll:
                    case AvailabilityPartyType:
                    case AvailabilityPartyRoleAttribute:
                    case AvailabilityPartyTypeAttribute:
                    case AvailabilityRelationTypeAll:
                    case AvailabilityRelationTypeAttribute:
                    case AvailabilityGeographic:
                    case AvailabilityPartyRoleGeo:
                    case AvailabilityPartyTypeGeo:
                    case AvailabilityPartyRoleStatus:
                    case AvailabilityPartyRoleRAO:
                    case AvailabilityUserOrgStructure:
                        validType = _calculatePartyRoleProfile;
                        break;
                    case AvailabilityCommunicationDefinition:
                    case AvailabilityCommunicationAdditionalActivity:
                    case AvailabilityCommunicationDefinitionAttribute:
                    case AvailabilityCommunicationGoal:
                    case AvailabilityActivityStatus:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case Survey:
                switch (availabilityType)
                {
                    case AvailabilityPartyRole:
                    case AvailabilityPartyRoleAll:
                    case AvailabilityPartyType:
                    case AvailabilityPartyRoleAttribute:
                    case AvailabilityPartyTypeAttribute:
                    case AvailabilityRelationTypeAll:
                    case AvailabilityRelationTypeAttribute:
                    case AvailabilityGeographic:
                    case AvailabilityPartyRoleGeo:
                    case AvailabilityPartyTypeGeo:
                    case AvailabilityPartyRoleStatus:
                    case AvailabilityPartyRoleRAO:
                    case AvailabilityUserOrgStructure:
                        validType = _calculatePartyRoleProfile;
                        break;
                    case AvailabilitySurvey:
                    case AvailabilitySurveyDefinition:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case SalesPromotion:
                switch (availabilityType)
                {
                    case AvailabilityPartyRole:
                    case AvailabilityPartyRoleAll:
                    case AvailabilityPartyType:
                    case AvailabilityPartyRoleAttribute:
                    case AvailabilityPartyTypeAttribute:
                    case AvailabilityRelationTypeAll:
                    case AvailabilityRelationTypeAttribute:
                    case AvailabilityGeographic:
                    case AvailabilityPartyRoleGeo:
                    case AvailabilityPartyTypeGeo:
                    case AvailabilityPartyRoleStatus:
                    case AvailabilityPartyRoleRAO:
                    case AvailabilityUserOrgStructure:
                        validType = _calculatePartyRoleProfile;
                        break;
                    case AvailabilitySalesPromotionType:
                    case AvailabilitySalesPromotionDefinitions:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case ConsumerPromotion:
                switch (availabilityType)
                {
                    case AvailabilityPartyRole:
                    case AvailabilityPartyRoleAll:
                    case AvailabilityPartyType:
                    case AvailabilityPartyRoleAttribute:
                    case AvailabilityPartyTypeAttribute:
                    case AvailabilityRelationTypeAll:
                    case AvailabilityRelationTypeAttribute:
                    case AvailabilityGeographic:
                    case AvailabilityPartyRoleGeo:
                    case AvailabilityPartyTypeGeo:
                    case AvailabilityPartyRoleStatus:
                    case AvailabilityPartyRoleRAO:
                    case AvailabilityUserOrgStructure:
                        validType = _calculatePartyRoleProfile;
                        break;
                    case AvailabilityConsumerPromotionDefinition:
                    case AvailabilitySelectedConsumerPromotionDefinition:
                    case AvailabilitySelectedConsumerPromotionDefinitionForCentral:
                    case AvailabilityConsumerPromotionDefinitionAttribute:
                    case AvailabilityConsumerPromotionStatus:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            default:
                validType = false;
                break;
        }

        // Callers therefore see AvailabilityUnknown for any element that does not apply to the
        // current profile type.
        if (!validType)
            availabilityType = AvailabilityType.AvailabilityUnknown;

        return availabilityType;
    }

    /**
     * Metoda sprawdzająca, czy jest to prawidłowa grupa.
     * @param availibilityElement - warunek
     * @return -> true, jeżeli warunek prawidłowy
     */
    protected boolean isValidRecordType(AvailabilityGroupElement availibilityElement)
            throws Exception
    {
        // Uses the base-class check, not the override above, and differs from it: for profiles
        // other than PartyRole, party-level types give false even with the full profile. Example:
        // a Document profile whose groups hold only AvailabilityPartyRole elements gets false for
        // all of them. With emptyResultIfNoRestriction true, findTargetProfileElements then
        // returns an empty set.
        AvailabilityType availabilityType = super.checkRecordType(availibilityElement);

        boolean validType;

        // Only type-specific element types count as restrictions here. For PartyRole, the
        // party-level list, including KPI, counts only when _calculatePartyRoleProfile is true.
        switch (_currentProfileTypeEntity)
        {
            case PartyRole:
                switch (availabilityType)
                {
                    case AvailabilityPartyRole:
                    case AvailabilityPartyRoleAll:
                    case AvailabilityPartyType:
                    case AvailabilityPartyRoleAttribute:
                    case AvailabilityPartyTypeAttribute:
                    case AvailabilityRelationTypeAll:
                    case AvailabilityRelationTypeAttribute:
                    case AvailabilityGeographic:
                    case AvailabilityPartyRoleGeo:
                    case AvailabilityPartyTypeGeo:
                    case AvailabilityPartyRoleStatus:
                    case AvailabilityPartyRoleRAO:
                    case AvailabilityUserOrgStructure:
                    case AvailabilityPartyRoleKPI:
                        validType = _calculatePartyRoleProfile;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case Product:
                switch (availabilityType)
                {
                    case AvailabilityProduct:
                    case AvailabilityProductAttribute:
                    case AvailabilityProductTypeAttribute:
                    case AvailabilityProductCatalog:
                    case AvailabilityProductCatalogAttribute:
                    case AvailabilityProductCatalogEntry:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case ProductCatalogEntry:
                switch (availabilityType)
                {
                    case AvailabilityProduct:
                    case AvailabilityProductAttribute:
                    case AvailabilityProductTypeAttribute:
                    case AvailabilityProductCatalog:
                    case AvailabilityProductCatalogAttribute:
                    case AvailabilityProductCatalogEntry:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case Document:
                switch (availabilityType)
                {
                    case AvailabilityDocumentDefinition:
                    case AvailabilityDocumentDefinitionAttribute:
                    case AvailabilityDocumentStatus:
                    case AvailabilityDocumentVarianceStatus:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case Communication:
                switch (availabilityType)
                {
                    case AvailabilityCommunicationDefinition:
                    case AvailabilityCommunicationAdditionalActivity:
                    case AvailabilityCommunicationDefinitionAttribute:
                    case AvailabilityCommunicationGoal:
                    case AvailabilityActivityStatus:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case Survey:
                switch (availabilityType)
                {
                    case AvailabilitySurvey:
                    case AvailabilitySurveyDefinition:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case SalesPromotion:
                switch (availabilityType)
                {
                    case AvailabilitySalesPromotionType:
                    case AvailabilitySalesPromotionDefinitions:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            case ConsumerPromotion:
                switch (availabilityType)
                {
                    case AvailabilityConsumerPromotionDefinition:
                    case AvailabilitySelectedConsumerPromotionDefinition:
                    case AvailabilitySelectedConsumerPromotionDefinitionForCentral:
                    case AvailabilityConsumerPromotionDefinitionAttribute:
                    case AvailabilityConsumerPromotionStatus:
                        validType = true;
                        break;
                    default:
                        validType = false;
                        break;
                }
                break;
            default:
                validType = false;
                break;
        }

        // The result feeds only the hasAnyRestrictions latch in findTargetProfileElements.
        return validType;
    }

    /**
     * Metoda dodająca do zapytania domyślną statusową dostępność aktywności.
     */
    private void appendAvailabilityDefaultCommunicationStatusQuery()
    {
        // Joins the default condition to any existing fact conditions with "and", so that it
        // narrows them. _factConditions becomes the where clause of the Communication select.
        if (_factConditions.length() > 0)
            _factConditions.append("\nand\n");

        // Keeps activities whose status is marked with a fixed marker definition id literal.
        _factConditions.append(" avv.StatusId in (select sm.StatusId from dbo_StatusMarker sm where sm.StatusMarkerDefinitionId = 4)");
        // Cleared so the next type handled does not continue this condition.
        _lastType = null;
    }

    /**
     * Metoda dodająca do zapytania domyślną statusową dostępność konsumenckiej akcji promocyjnej.
     */
    private void appendAvailabilityDefaultConsumerPromotionStatusQuery()
    {
        // Same joining rule as the communication default; _factConditions becomes the where clause
        // of the ConsumerPromotion select.
        if (_factConditions.length() > 0)
            _factConditions.append("\nand\n");

        // Excludes promotions whose status carries either of two fixed marker definition id
        // literals.
        _factConditions.append(" cp.StatusId not in (select sm.StatusId from dbo_StatusMarker sm where sm.StatusMarkerDefinitionId in (8, 17))");
        // Cleared for the same reason as in the communication default.
        _lastType = null;
    }
}
