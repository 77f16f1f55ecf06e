/*
 * Reads document definitions from dbo_DocumentDefinition and its related tables and serves them as
 * a read-only repository. The main path is find: it binds the definition id and the customer role
 * type into one joined query, copies the first row column by column into a new DocumentDefinition,
 * fills defaults for some null columns, and marks the entity Unchanged. The other public methods
 * are narrow lookups. Each one builds a DbExecuteSingleQuery with named @ parameters and runs it
 * through the inherited _connector, either as a scalar read of one column or as a reader loop that
 * collects ids, names or pairs. modify returns only entities in the Unchanged state, which is the
 * state find gives them, and throws for every other state.
 */
package mobile.touch.repository.document;

import android.support.annotation.NonNull;
import android.util.Pair;
import android.util.SparseArray;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentExecutionLevel;
import mobile.touch.domain.entity.document.DocumentStereotype;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Entity repository for DocumentDefinition entity.
 */
public class DocumentDefinitionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /*________________________________________________________________________________________________________________*\
    |-----------------------------------------------------Private---------------------------------------------------------|
    \*----------------------------------------------------------------------------------------------------------------*/
    //region Private

    private static final int DEFAULT_DOCUMENT_DEFINITION_ICON_ID = 1171;
    /**
     * Icon ids that find uses when the IconId column comes back null. This one is chosen when the
     * stereotype id is 2. The one above is used for every other stereotype, including a null one.
     */
    private static final int DEFAULT_AVAILABILITY_CHECK_DOCUMENT_DEFINITION_ICON_ID = 1172;

    /**
     * Resolved once, when the class is initialised, by calling Dictionary translate with a key,
     * fallback text and the error context. Because the field is static final, the text stays in
     * whatever language the dictionary served at that moment. modify throws it for New, Changed
     * and Deleted entities.
     */
    private static final String MODIFICATION_ERROR_MESSAGE = Dictionary.getInstance().translate("2e3dd2db-ec36-44b7-84ac-632e830e2259",
            "Encja definicji dokumentu nie może być zmodyfikowana",
            ContextType.Error);

    private static final String SELECT_QUERY = "SELECT " +
            "docd.DocumentDefinitionId as DocumentDefinitionId, " +
            "docd.DocumentStereotypeId as DocumentStereotypeId, " +
            "docd.ProductTypeId as ProductTypeId, " +
            "docd.PriceTypeId as PriceTypeId, " +
            "docd.Name as Name, " +
            "docd.ShortName as ShortName, " +
            "docd.Description as Description, " +
            "docd.StatusId as StatusId, " +
            "docd.AvailabilityRuleSetId as AvailabilityRuleSetId, " +
            "docd.StatusWorkflowDefinitionId as StatusWorkflowDefinitionId, " +
            "docd.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, " +
            "docd.CreatorPartyRoleId as CreatorPartyRoleId, " +
            "docd.PriceStrategy as PriceStrategy, " +
            "docd.AvailabilityDocumentDefinitionId as AvailabilityDocumentDefinitionId, " +
            "docd.AllowMultipleExecutionInCommunication as AllowMultipleExecutionInCommunication, " +
            "docd.InventoryDocumentActionTypeId as InventoryDocumentActionTypeId, " +
            "docd.InventoryNarrowingModeId as InventoryNarrowingModeId, " +
            "docd.InventoryStateVerificationModeId as InventoryStateVerificationModeId, " +
            "docd.InventoryFromDocumentRoleTypeId as InventoryFromDocumentRoleTypeId, " +
            "docd.InventoryTypeId as InventoryTypeId, " +
            "docd.AvailabilityPresentationModeId as AvailabilityPresentationModeId," +
            "docd.AllowProductMultiplication as AllowProductMultiplication," +
            "docd.DocumentDetailLevelId as DocumentDetailLevelId, " +
            "case when (docrd.DocumentRoleDefinitionId is not null) then 1 else 0 end as IsClientRequired," +
            "prit.IsNetPrice as IsNetPrice," +
            "docd.DefaultUnitMarkerDefinitionId as DefaultUnitMarkerDefinitionId, " +
            "docd.ValueInventoryTypeId as ValueInventoryTypeId, " +
            "docd.ValueInventoryDocumentActionTypeId as ValueInventoryDocumentActionTypeId, " +
            "docd.ValueInventoryStateVerificationModeId as ValueInventoryStateVerificationModeId, " +
            "docd.ValueInventoryFromDocumentRoleTypeId as ValueInventoryFromDocumentRoleTypeId, " +
            "docd.RelatedInventoryDocumentTypeId as RelatedInventoryDocumentTypeId, " +
            "docd.RelatedValueInventoryDocumentTypeId as RelatedValueInventoryDocumentTypeId, " +
            "docd.IsLogTotalInventory as IsLogTotalInventory, " +
            "docd.VarianceStatusWorkflowDefinitionId as VarianceStatusWorkflowDefinitionId, " +
            "docd.VarianceLineStatusWorkflowDefinitionId, " +
            "docd.DivisibilityUnitMarkerDefinitionId, " +
            "docd.VarianceLineStatusWorkflowDefinitionId, " +
            "docd.AvailableUnitMarkerDefinitionId, " +
            "docd.DocumentLineMeasureId, " +
            "docd.DocumentExecutionLevelId, " +
            "docd.DocumentExecutionLevelElementId," +
            "isd.BinaryDataId as IconId, " +
            "docd.DocumentModificationRuleSetId, " +
            "docd.DocumentLineModificationRuleSetId," +
            "docd.AllowSalesPromotion," +
            "case when exists (select MasterDocumentDefinitionId from dbo_DocumentSettlementDefinition where SettledDocumentDefinitionId = docd.DocumentDefinitionId limit 1) then 1 else 0 end as CanBeSettled, " +
            "docd.InventoryLogCreationMomentId, " +
            "docd.ValueInventoryLogCreationMomentId, " +
            "docd.InventoryQuantityTypeId, " +
            "docd.SplitTargetDocumentDefinitionId, " +
            "docd.SplitKeyId, " +
            "docd.ActionMultiplicityModeId as ActionMultiplicityModeId, " +
            "docd.ActionMultiplicityTimePeriodTypeId as ActionMultiplicityTimePeriodTypeId, " +
            "docd.DocumentLineQuantityModificationRuleSetId as DocumentLineQuantityModificationRuleSetId " +
            "FROM dbo_DocumentDefinition docd " +
            "left outer join dbo_IconSetDetail isd on isd.EntityId=109 and isd.EntityElementId=docd.DocumentDefinitionId and isd.Type='IconId' " +
            "left outer join dbo_DocumentRoleDefinition docrd on docrd.DocumentDefinitionId = docd.DocumentDefinitionId and docrd.DocumentRoleTypeId = @ClientRoleTypeId " +
            "left outer join dbo_PriceType prit on docd.PriceTypeId = prit.PriceTypeId " +
            "WHERE docd.DocumentDefinitionId = @DocumentDefinitionId";

    /**
     * Returns the raw stereotype id of one definition as a scalar;
     * getDocumentDefinitionStereotypeId turns it into a DocumentStereotype.
     */
    private static final String SELECT_STEREOTYPE_ID_QUERY = "select DocumentStereotypeId " +
            "from dbo_DocumentDefinition " +
            "where DocumentDefinitionId = @DocumentDefinitionId";

    /**
     * Scalar read of ActionDefinitionAvailabilityId for getActionDefinitionAvailabilityId, which
     * treats a null scalar as no value.
     */
    private static final String SELECT_AVAILIBILITY_QUERY = "select ActionDefinitionAvailabilityId " +
            "from dbo_DocumentDefinition " +
            "where DocumentDefinitionId = @DocumentDefinitionId";

    /**
     * Lists the role types configured for one definition. ORDER BY makes
     * getDocumentRoleTypeCollection return them in ascending id order.
     */
    private static final String SELECT_DOCUMENT_ROLE_TYPE_FOR_DOCUMENT_DEFINITION_QUERY =
            "select DocumentRoleTypeId " +
            "from dbo_DocumentRoleDefinition " +
            "where DocumentDefinitionId = @DocumentDefinitionId " +
            "ORDER BY DocumentRoleTypeId";

    /**
     * Joins classifications to the definitions they contain, filtered by classification definition
     * and sorted by classification Ordinal. That order decides which classification a definition
     * keeps in getDocumentDefinitionClassification when it appears under more than one.
     */
    private static final String SELECT_DOCUMENT_CLASSIFICATION_QUERY =
            "select dc.Name,dc.DocumentClassificationId, dcdd.DocumentDefinitionId " +
            "from dbo_DocumentClassification dc " +
            "inner join dbo_DocumentClassificationDocumentDefinition dcdd on dcdd.DocumentClassificationId = dc.DocumentClassificationId " +
            "where DocumentClassificationDefinitionId = @DocumentClassificationDefinitionId " +
            "order by dc.Ordinal";

    /**
     * Scalar read of the definition Name for getDocumentDefinitionName.
     */
    private static final String SELECT_NAME = "select " +
            "Name " +
            "from dbo_DocumentDefinition " +
            "where " +
                "DocumentDefinitionId = @DocumentDefinitionId";

    /**
     * Scalar read of AvailabilityRuleSetId for getAvailabilityRuleSetId.
     */
    private static final String SELECT_AVAILABILITY_RULE_SET = "select AvailabilityRuleSetId " +
            "from dbo_DocumentDefinition " +
            "where DocumentDefinitionId = @DocumentDefinitionId";

    private static final String SELECT_DOCUMENT_DEFINITION_QUERY = "select DocumentDefinitionId from dbo_Document where DocumentId = @DocumentId";

    /**
     * Scalar read of the multiple-execution flag; allowMultipleExecutionInCommunication compares
     * the result with 1.
     */
    private static final String SELECT_ALLOW_MULTIPLE_EXECUTION_IN_COMMUNICATION_QUERY = "select AllowMultipleExecutionInCommunication from dbo_DocumentDefinition where DocumentDefinitionId = @DocumentDefinitionId";

    /**
     * Reverse lookup for getDocumentDefinitionForAvailabilityId: finds a definition whose
     * AvailabilityDocumentDefinitionId points at the given id. limit 1 caps the result at one row.
     * With no ORDER BY, the database picks which row comes back when several definitions point at
     * the same id.
     */
    private static final String SELECT_DOCUMENT_DEFINITION_FOR_AVAILABILITY_DEFINITION_QUERY = "select DocumentDefinitionId from dbo_DocumentDefinition where AvailabilityDocumentDefinitionId = @AvailabilityDocoumentDefinitionId limit 1";

    /**
     * Takes no parameters, because the detail level and stereotype filters are fixed numbers in
     * the SQL. findAvailableDocumentTypesToAudit then narrows the returned ids further with one
     * application parameter lookup per row.
     */
    private static final String SELECT_AVAILABLE_DOCUMENT_DEFINITION_TO_AUDIT_QUERY = "select DocumentDefinitionId " +
            "from dbo_DocumentDefinition " +
            "where " +
                "DocumentDetailLevelId = 1 and " +
                "DocumentStereotypeId = 3";

    /**
     * Definitions linked to one sales promotion definition through
     * dbo_SalesPromotionDocumentDefinition. The inner join drops any link whose definition row is
     * absent.
     */
    private static final String SELECT_DOCUMENT_DEFINITIONS_FOR_SALES_PROMOTION_DEFINITION_QUERY = "select dd.DocumentDefinitionId as DocumentDefinitionId, dd.Name as Name from dbo_DocumentDefinition dd inner join dbo_SalesPromotionDocumentDefinition spdd on spdd.DocumentDefinitionId = dd.DocumentDefinitionId where spdd.SalesPromotionDefinitionId = @SalesPromotionDefinitionId";

    //endregion

    /*________________________________________________________________________________________________________________*\
    |-----------------------------------------------------Public----------------------------------------------------------|
    \*----------------------------------------------------------------------------------------------------------------*/
    //region Public

    /**
     * Constructor
     * @param identity identity
     * @throws Exception
     */
    public DocumentDefinitionRepository(RepositoryIdentity identity)
            throws Exception
    {
        // Only forwards the identity to the base repository. The _connector that every query
        // method here uses is not declared in this class and comes from that base.
        super(identity);
    }


    /**
     * Reads AllowMultipleExecutionInCommunication for one definition and reduces it to a boolean.
     * Only a scalar equal to 1 gives true; 0, any other number, or a null scalar gives false. For
     * example, a stored 1 returns true and a stored 0 returns false.
     */
    public boolean allowMultipleExecutionInCommunication(int documentDefinitionId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // Binds documentDefinitionId to the @DocumentDefinitionId placeholder of the template. The
        // name here must match the placeholder text in the SQL, @ sign included.
        DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
        partySummaryIdParam.setName("@DocumentDefinitionId");
        partySummaryIdParam.setType(DbType.Text);
        partySummaryIdParam.addValue(documentDefinitionId);
        parameterList.add(partySummaryIdParam);

        query.setQueryTemplate(SELECT_ALLOW_MULTIPLE_EXECUTION_IN_COMMUNICATION_QUERY);
        query.setParameterList(parameterList);

        Integer result = null;

        // Runs the query and takes back a single value, which the code treats as absent when it is
        // null.
        Object scalar = _connector.executeScalar(query);

        if (scalar != null)
        {
            // The cast expects the connector to return the column as an Integer; a value of any
            // other type makes it throw ClassCastException.
            result = (Integer) scalar;
        }

        // The null check has to run first, because result == 1 unboxes the Integer and would throw
        // NullPointerException on null.
        return result != null && result == 1;
    }

    /**
     * Adapter for the two-key find signature. Only the first argument is used: it is wrapped as an
     * EntityIdentity under the key Id, which the other find reads back. The second argument is
     * ignored.
     */
    @Override
    public EntityElement find(Integer parameter, Integer parameter2)
            throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("Id", parameter);

        return find(entityIdentity);
    }

    /**
     * Loads one definition by the Id key of the identity and returns it as a DocumentDefinition,
     * or null when the query yields no row. The reader is closed in the finally block whether or
     * not mapping succeeds.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // The key must be Id, as find(Integer, Integer) stores it. createParameter is a helper
        // from the base class.
        DbParameterSingleValue identifier = this.createParameter("@DocumentDefinitionId", DbType.Integer, entityIdentity.getKeys().get("Id"));
        parameterList.add(identifier);

        // Binds the customer role type so that the CASE in SELECT_QUERY sets IsClientRequired to 1
        // only when this definition has a role definition of that type.
        DbParameterSingleValue clientRoleTypeIdParam = new DbParameterSingleValue("@ClientRoleTypeId", DbType.Integer, DocumentRoleType.Customer.getValue());
        parameterList.add(clientRoleTypeIdParam);

        query.setQueryTemplate(SELECT_QUERY);
        query.setParameterList(parameterList);

        // entity starts as null and is assigned only inside the row branch, which is why a query
        // with no row returns null.
        IDataReader reader = _connector.executeReader(query);
        DocumentDefinition entity = null;
        try
        {

        // Only the first row is mapped. If the role definition join matched more than one row, the
        // rest are never read.
        if (reader.nextResult())
        {
            //Pobieranie ordinali
            int documentDefinitionIdIdx = reader.getOrdinal("DocumentDefinitionId");
            // Ordinals are looked up by column name, so the column order in SELECT_QUERY can
            // change. Every name looked up here must still exist in the result.
            int documentStereotypeIdIdx = reader.getOrdinal("DocumentStereotypeId");
            int productTypeIdIdx = reader.getOrdinal("ProductTypeId");
            int priceTypeIdIdx = reader.getOrdinal("PriceTypeId");
            int nameIdx = reader.getOrdinal("Name");
            int shortNameIdx = reader.getOrdinal("ShortName");
            int descriptionIdx = reader.getOrdinal("Description");
            int statusIdIdx = reader.getOrdinal("StatusId");
            int availabilityRuleSetIdIdx = reader.getOrdinal("AvailabilityRuleSetId");
            int statusWorkflowDefinitionIdIdx = reader.getOrdinal("StatusWorkflowDefinitionId");
            int actionDefinitionAvailabilityIdIdx = reader.getOrdinal("ActionDefinitionAvailabilityId");
            int creatorPartyRoleIdIdx = reader.getOrdinal("CreatorPartyRoleId");
            int priceStrategyIdx = reader.getOrdinal("PriceStrategy");
            int availabilityDocumentDefinitionIdIdx = reader.getOrdinal("AvailabilityDocumentDefinitionId");
            int allowMultipleExecutionInCommunicationIdx = reader.getOrdinal("AllowMultipleExecutionInCommunication");
            int inventoryDocumentActionTypeIdIdx = reader.getOrdinal("InventoryDocumentActionTypeId");
            int inventoryNarrowingModeIdIdx = reader.getOrdinal("InventoryNarrowingModeId");
            int inventoryStateVerificationModeIdIdx = reader.getOrdinal("InventoryStateVerificationModeId");
            int inventoryFromDocumentRoleTypeIdIdx = reader.getOrdinal("InventoryFromDocumentRoleTypeId");
            int inventoryTypeIdIdx = reader.getOrdinal("InventoryTypeId");
            int availabilityPresentationModeIdIdx = reader.getOrdinal("AvailabilityPresentationModeId");
            int allowProductMultiplicationIdx = reader.getOrdinal("AllowProductMultiplication");
            int documentDetailLevelIdIdx = reader.getOrdinal("DocumentDetailLevelId");
            int isClientRequiredIdx = reader.getOrdinal("IsClientRequired");
            int isPriceNetIdx = reader.getOrdinal("IsNetPrice");
            int defaultUnitMarkerDefinitionIdIdx = reader.getOrdinal("DefaultUnitMarkerDefinitionId");
            int valueInventoryTypeIdIdx = reader.getOrdinal("ValueInventoryTypeId");
            int valueInventoryDocumentActionTypeIdIdx = reader.getOrdinal("ValueInventoryDocumentActionTypeId");
            int valueInventoryStateVerificationModeIdIdx = reader.getOrdinal("ValueInventoryStateVerificationModeId");
            int valueInventoryFromDocumentRoleTypeIdIdx = reader.getOrdinal("ValueInventoryFromDocumentRoleTypeId");
            int relatedInventoryDocumentTypeIdIdx = reader.getOrdinal("RelatedInventoryDocumentTypeId");
            int relatedValueInventoryDocumentTypeIdIdx = reader.getOrdinal("RelatedValueInventoryDocumentTypeId");
            int isLogTotalInventoryIdx = reader.getOrdinal("IsLogTotalInventory");
            int varianceStatusWorkflowDefinitionIdIdx = reader.getOrdinal("VarianceStatusWorkflowDefinitionId");
            int varianceLineStatusWorkflowDefinitionIdIdx = reader.getOrdinal("VarianceLineStatusWorkflowDefinitionId");
            int divisibilityUnitMarkerDefinitionIdIdx = reader.getOrdinal("DivisibilityUnitMarkerDefinitionId");
            int availableUnitMarkerDefinitionIdIdx = reader.getOrdinal("AvailableUnitMarkerDefinitionId");
            int documentLineMeasureIdIdx = reader.getOrdinal("DocumentLineMeasureId");
            int documentExecutionLevelIdIdx = reader.getOrdinal("DocumentExecutionLevelId");
            int documentExecutionLevelElementIdIdx = reader.getOrdinal("DocumentExecutionLevelElementId");
            int iconIdIdx = reader.getOrdinal("IconId");
            int documentModificationRuleSetIdIdx = reader.getOrdinal("DocumentModificationRuleSetId");
            int documentLineModificationRuleSetIdIdx = reader.getOrdinal("DocumentLineModificationRuleSetId");
            int allowSalesPromotionIdx = reader.getOrdinal("AllowSalesPromotion");
            int canBeSettledIdx = reader.getOrdinal("CanBeSettled");
            int inventoryLogCreationMomentIdIdx = reader.getOrdinal("InventoryLogCreationMomentId");
            int valueInventoryLogCreationMomentIdIdx = reader.getOrdinal("ValueInventoryLogCreationMomentId");
            int inventoryQuantityTypeIdIdx = reader.getOrdinal("InventoryQuantityTypeId");
            int splitTargetDocumentDefinitionIdIdx = reader.getOrdinal("SplitTargetDocumentDefinitionId");
            int splitKeyIdIdx = reader.getOrdinal("SplitKeyId");
            int actionMultiplicityModeIdIdx = reader.getOrdinal("ActionMultiplicityModeId");
            int actionMultiplicityTimePeriodTypeIdIdx = reader.getOrdinal("ActionMultiplicityTimePeriodTypeId");
            int documentLineQuantityModificationRuleSetIdIdx = reader.getOrdinal("DocumentLineQuantityModificationRuleSetId");


            //Pobieranie wartości
            Integer documentDefinitionId = reader.getInt32(documentDefinitionIdIdx);

            // Most columns follow one pattern: a null column gives null, otherwise the value is
            // read. This lets the entity keep null for unset settings instead of turning them into
            // zero.
            Integer documentStereotypeId = reader.isDBNull(documentStereotypeIdIdx) ? null : reader.getInt32(documentStereotypeIdIdx);
            Integer productTypeId = reader.isDBNull(productTypeIdIdx) ? null : reader.getInt32(productTypeIdIdx);
            Integer priceTypeId = reader.isDBNull(priceTypeIdIdx) ? null : reader.getInt32(priceTypeIdIdx);

            // Name and ShortName are read without a null check. The same holds for
            // DocumentDefinitionId above and for AvailabilityRuleSetId and CreatorPartyRoleId
            // below, so all of these columns are expected to hold values.
            String name = reader.getString(nameIdx);
            String shortName = reader.getString(shortNameIdx);
            String description = reader.isDBNull(descriptionIdx) ? null : reader.getString(descriptionIdx);

            Integer statusId = reader.isDBNull(statusIdIdx) ? null : reader.getInt32(statusIdIdx);
            Integer availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdIdx);
            Integer statusWorkflowDefinitionId = reader.isDBNull(statusWorkflowDefinitionIdIdx) ? null : reader.getInt32(statusWorkflowDefinitionIdIdx);
            Integer actionDefinitionAvailabilityId = reader.isDBNull(actionDefinitionAvailabilityIdIdx) ? null : reader.getInt32(actionDefinitionAvailabilityIdIdx);
            Integer creatorPartyRoleId = reader.getInt32(creatorPartyRoleIdIdx);
            Integer priceStrategy = reader.isDBNull(priceStrategyIdx) ? null : reader.getInt32(priceStrategyIdx);
            Integer availabilityDocumentDefinitionId = reader.isDBNull(availabilityDocumentDefinitionIdIdx) ? null : reader.getInt32(availabilityDocumentDefinitionIdIdx);

            // Read straight through getBoolean with no isDBNull branch, unlike most columns in
            // this method.
            Boolean allowMultipleExecutionInCommunication = reader.getBoolean(allowMultipleExecutionInCommunicationIdx);
            Integer inventoryDocumentActionTypeId = reader.isDBNull(inventoryDocumentActionTypeIdIdx) ? null : reader.getInt32(inventoryDocumentActionTypeIdIdx);

            Integer inventoryNarrowingModeId = reader.isDBNull(inventoryNarrowingModeIdIdx) ? null : reader.getInt32(inventoryNarrowingModeIdIdx);
            Integer inventoryStateVerificationModeId = reader.isDBNull(inventoryStateVerificationModeIdIdx) ? null : reader.getInt32(inventoryStateVerificationModeIdIdx);
            Integer inventoryFromDocumentRoleTypeId = reader.isDBNull(inventoryFromDocumentRoleTypeIdIdx) ? null : reader.getInt32(inventoryFromDocumentRoleTypeIdIdx);
            Integer inventoryTypeId = reader.isDBNull(inventoryTypeIdIdx) ? null : reader.getInt32(inventoryTypeIdIdx);
            Integer availabilityPresentationModeId = reader.isDBNull(availabilityPresentationModeIdIdx) ? null : reader.getInt32(availabilityPresentationModeIdIdx);
            Boolean allowProductMultiplication = reader.getBoolean(allowProductMultiplicationIdx);

            Integer documentDetailLevelId = reader.isDBNull(documentDetailLevelIdIdx) ? null : reader.getInt32(documentDetailLevelIdIdx);

            // IsClientRequired comes from the CASE in SELECT_QUERY, which only yields 0 or 1, so
            // it needs no null check.
            Boolean isClientRequired = reader.getBoolean(isClientRequiredIdx);

            // A null IsNetPrice defaults to true. This also happens when the price type join finds
            // no row. For example, a definition with PriceTypeId null is treated as net-priced,
            // while one whose price type stores false reads as false.
            boolean isNetPrice = reader.isDBNull(isPriceNetIdx) ? true : reader.getBoolean(isPriceNetIdx);

            Integer defaultUnitMarkerDefinitionId = reader.isDBNull(defaultUnitMarkerDefinitionIdIdx) ? null : reader.getInt32(defaultUnitMarkerDefinitionIdIdx);
            Integer valueInventoryTypeId = reader.isDBNull(valueInventoryTypeIdIdx) ? null : reader.getInt32(valueInventoryTypeIdIdx);
            Integer valueInventoryDocumentActionTypeId = reader.isDBNull(valueInventoryDocumentActionTypeIdIdx) ? null : reader.getInt32(valueInventoryDocumentActionTypeIdIdx);

            Integer valueInventoryStateVerificationModeId = reader.isDBNull(valueInventoryStateVerificationModeIdIdx) ? null : reader.getInt32(valueInventoryStateVerificationModeIdIdx);
            Integer valueInventoryFromDocumentRoleTypeId = reader.isDBNull(valueInventoryFromDocumentRoleTypeIdIdx) ? null : reader.getInt32(valueInventoryFromDocumentRoleTypeIdIdx);

            Integer relatedInventoryDocumentTypeId = reader.isDBNull(relatedInventoryDocumentTypeIdIdx) ? null : reader.getInt32(relatedInventoryDocumentTypeIdIdx);
            Integer relatedValueInventoryDocumentTypeId = reader.isDBNull(relatedValueInventoryDocumentTypeIdIdx) ? null : reader.getInt32(relatedValueInventoryDocumentTypeIdIdx);

            Boolean isLogTotalInventory = reader.isDBNull(isLogTotalInventoryIdx) ? null : reader.getBoolean(isLogTotalInventoryIdx);

            Integer varianceStatusWorkflowDefinitionId = reader.isDBNull(varianceStatusWorkflowDefinitionIdIdx) ? null : reader.getInt32(varianceStatusWorkflowDefinitionIdIdx);
            Integer varianceLineStatusWorkflowDefinitionId = reader.isDBNull(varianceLineStatusWorkflowDefinitionIdIdx) ? null : reader.getInt32(varianceLineStatusWorkflowDefinitionIdIdx);
            Integer divisibilityUnitMarkerDefinitionId = reader.isDBNull(divisibilityUnitMarkerDefinitionIdIdx) ? null : reader.getInt32(divisibilityUnitMarkerDefinitionIdIdx);
            Integer availableUnitMarkerDefinitionId = reader.isDBNull(availableUnitMarkerDefinitionIdIdx) ? null : reader.getInt32(availableUnitMarkerDefinitionIdIdx);

            // Defaults to measure id 1 when the column is null, so the entity never receives a
            // null DocumentLineMeasureId.
            Integer documentLineMeasureId = reader.isDBNull(documentLineMeasureIdIdx) ? 1 : reader.getInt32(documentLineMeasureIdIdx);

            Integer documentExecutionLevelId = reader.isDBNull(documentExecutionLevelIdIdx) ? null : reader.getInt32(documentExecutionLevelIdIdx);
            Integer documentExecutionLevelElementId = reader.isDBNull(documentExecutionLevelElementIdIdx) ? null : reader.getInt32(documentExecutionLevelElementIdIdx);

            // Only a non-null id is passed to DocumentExecutionLevel.getLevel; a null id leaves
            // the entity with no execution level.
            DocumentExecutionLevel documentExecutionLevel = documentExecutionLevelId == null ? null : DocumentExecutionLevel.getLevel(documentExecutionLevelId);

            // Chooses the icon in two steps. A non-null IconId from the icon set join is used as
            // it is. Otherwise the stereotype decides: id 2 gets
            // DEFAULT_AVAILABILITY_CHECK_DOCUMENT_DEFINITION_ICON_ID, and any other id or a null
            // stereotype gets DEFAULT_DOCUMENT_DEFINITION_ICON_ID. For example, IconId null with
            // stereotype 2 gives the first default, IconId null with stereotype 5 gives the
            // second, and IconId 40 gives 40 whatever the stereotype. The null check on the
            // stereotype must come first, because comparing a null Integer with 2 would throw.
            Integer iconId = reader.isDBNull(iconIdIdx) ? documentStereotypeId != null && documentStereotypeId == 2 ? DEFAULT_AVAILABILITY_CHECK_DOCUMENT_DEFINITION_ICON_ID :
                    DEFAULT_DOCUMENT_DEFINITION_ICON_ID :
                    reader.getInt32(iconIdIdx);

            Integer documentModificationRuleSetId = reader.getNInt32(documentModificationRuleSetIdIdx);
            Integer documentLineModificationRuleSetId = reader.getNInt32(documentLineModificationRuleSetIdIdx);

            // A null AllowSalesPromotion is stored as false rather than null.
            Boolean allowSalesPromotion = reader.isDBNull(allowSalesPromotionIdx) ? false : reader.getBoolean(allowSalesPromotionIdx);
            // CanBeSettled is 1 only when some settlement definition names this definition as the
            // settled one, per the EXISTS in SELECT_QUERY.
            Boolean canBeSettled = reader.getBoolean(canBeSettledIdx);

            Integer inventoryLogCreationMomentId = reader.getNInt32(inventoryLogCreationMomentIdIdx);
            Integer valueInventoryLogCreationMomentId = reader.getNInt32(valueInventoryLogCreationMomentIdIdx);

            // Held in a primitive int with 1 as the default for a null column, so the setter never
            // receives null.
            int inventoryQuantityTypeId = reader.isDBNull(inventoryQuantityTypeIdIdx) ? 1 : reader.getInt32(inventoryQuantityTypeIdIdx);

            Integer splitTargetDocumentDefinitionId = reader.getNInt32(splitTargetDocumentDefinitionIdIdx);
            Integer splitKeyId = reader.getNInt32(splitKeyIdIdx);

            // Read into a primitive int with no null check, unlike the nullable time period type
            // on the next line.
            int actionMultiplicityModeId = reader.getInt32(actionMultiplicityModeIdIdx);
            Integer actionMultiplicityTimePeriodTypeId = reader.getNInt32(actionMultiplicityTimePeriodTypeIdIdx);

            Integer documentLineQuantityModificationRuleSetId = reader.getNInt32(documentLineQuantityModificationRuleSetIdIdx);

            // Every value is read before the entity is created, so a failed read throws before any
            // partly filled DocumentDefinition exists.
            entity = new DocumentDefinition();
            entity.setDocumentDefinitionId(documentDefinitionId);
            entity.setDocumentStereotypeId(documentStereotypeId);
            entity.setProductTypeId(productTypeId);
            entity.setPriceTypeId(priceTypeId);
            entity.setName(name);
            entity.setShortName(shortName);
            entity.setDescription(description);
            entity.setStatusId(statusId);
            entity.setAvailabilityRuleSetId(availabilityRuleSetId);
            entity.setStatusWorkflowDefinitionId(statusWorkflowDefinitionId);
            entity.setActionDefinitionAvailabilityId(actionDefinitionAvailabilityId);
            entity.setCreatorPartyRoleId(creatorPartyRoleId);
            entity.setPriceStrategy(priceStrategy);
            entity.setAvailabilityDocumentDefinitionId(availabilityDocumentDefinitionId);
            entity.setAllowMultipleExecutionInCommunication(allowMultipleExecutionInCommunication);
            entity.setInventoryDocumentActionTypeId(inventoryDocumentActionTypeId);
            entity.setInventoryNarrowingModeId(inventoryNarrowingModeId);
            entity.setInventoryStateVerificationModeId(inventoryStateVerificationModeId);
            entity.setInventoryFromDocumentRoleTypeId(inventoryFromDocumentRoleTypeId);
            entity.setInventoryTypeId(inventoryTypeId);
            entity.setAvailabilityPresentationModeId(availabilityPresentationModeId);
            entity.setAllowProductMultiplication(allowProductMultiplication);
            entity.setDocumentDetailLevelId(documentDetailLevelId);
            entity.setIsClientRequired(isClientRequired);
            entity.setNetPrice(isNetPrice);
            entity.setDefaultUnitMarkerDefinitionId(defaultUnitMarkerDefinitionId);
            entity.setValueInventoryTypeId(valueInventoryTypeId);
            entity.setValueInventoryDocumentActionTypeId(valueInventoryDocumentActionTypeId);
            entity.setValueInventoryStateVerificationModeId(valueInventoryStateVerificationModeId);
            entity.setValueInventoryFromDocumentRoleTypeId(valueInventoryFromDocumentRoleTypeId);
            entity.setRelatedInventoryDocumentTypeId(relatedInventoryDocumentTypeId);
            entity.setRelatedValueInventoryDocumentTypeId(relatedValueInventoryDocumentTypeId);
            entity.setIsLogTotalInventory(isLogTotalInventory);
            entity.setVarianceStatusWorkflowDefinitionId(varianceStatusWorkflowDefinitionId);
            entity.setVarianceLineStatusWorkflowDefinitionId(varianceLineStatusWorkflowDefinitionId);
            entity.setDivisibilityUnitMarkerDefinitionId(divisibilityUnitMarkerDefinitionId);
            entity.setAvailableUnitMarkerDefinitionId(availableUnitMarkerDefinitionId);
            entity.setDocumentLineMeasureId(documentLineMeasureId);
            entity.setDocumentExecutionLevel(documentExecutionLevel);
            entity.setDocumentExecutionLevelElementId(documentExecutionLevelElementId);
            entity.setIconId(iconId);
            entity.setDocumentModificationRuleSetId(documentModificationRuleSetId);
            entity.setDocumentLineModificationRuleSetId(documentLineModificationRuleSetId);
            entity.setAllowSalesPromotion(allowSalesPromotion);
            entity.setCanBeSettled(canBeSettled);
            entity.setInventoryLogCreationMomentId(inventoryLogCreationMomentId);
            entity.setValueInventoryLogCreationMomentId(valueInventoryLogCreationMomentId);
            entity.setInventoryQuantityTypeId(inventoryQuantityTypeId);
            entity.setSplitTargetDocumentDefinitionId(splitTargetDocumentDefinitionId);
            entity.setSplitKeyId(splitKeyId);
            entity.setActionMultiplicityModeId(actionMultiplicityModeId);
            entity.setActionMultiplicityTimePeriodTypeId(actionMultiplicityTimePeriodTypeId);
            entity.setDocumentLineQuantityModificationRuleSetId(documentLineQuantityModificationRuleSetId);

            // Marks the freshly loaded entity as Unchanged. That is the one state modify accepts
            // and returns untouched; any other state makes modify throw.
            entity.setState(EntityState.Unchanged);
        }
        }
        finally
        {
            // Closing here covers the no-row case, the mapped case and an exception thrown while
            // mapping.
            reader.close();
        }

        // Declared as EntityElement, but the value is either a DocumentDefinition built above or
        // null.
        return entity;
    }

    /**
     * Collects definition ids that pass the fixed filters of the audit query and an application
     * parameter check. Each candidate is kept only when parameter 52 for that definition and
     * partyRoleId has a value other than 0. For example, candidates 4 and 9 with parameter values
     * 1 and 0 give the set {4}, and a candidate whose parameter has no value is dropped.
     * partyRoleId is used only in that lookup.
     */
    public Set<Integer> findAvailableDocumentTypesToAudit(Integer partyRoleId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SELECT_AVAILABLE_DOCUMENT_DEFINITION_TO_AUDIT_QUERY);

        IDataReader reader = _connector.executeReader(query);
        // A HashSet has no order and holds each id once.
        Set<Integer> result = new HashSet<Integer>();

        // The ordinal is fetched once, before the loop, and reused for every row.
        int documentDefinitionIdOrdinal = reader.getOrdinal("DocumentDefinitionId");

        while (reader.nextResult())
        {
            Integer documentDefinitionId = reader.getInt32(documentDefinitionIdOrdinal);

            // One parameter lookup per candidate row. The definition id and partyRoleId select
            // which value of parameter 52 is read.
            IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(52, documentDefinitionId, partyRoleId);

            // hasValue is checked before getValueAsInt, so an unset parameter excludes the
            // definition instead of being read as a number.
            if (parameterValue != null && parameterValue.hasValue() && parameterValue.getValueAsInt() != 0)
            {
                result.add(documentDefinitionId);
            }
        }

        reader.close();

        return result;
    }

    /**
     * Returns ActionDefinitionAvailabilityId of one definition, or null when the scalar is null.
     * Callers must handle null before unboxing the result.
     */
    public Integer getActionDefinitionAvailabilityId(int documentDefinitionId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
        partySummaryIdParam.setName("@DocumentDefinitionId");
        partySummaryIdParam.setType(DbType.Text);
        partySummaryIdParam.addValue(documentDefinitionId);
        parameterList.add(partySummaryIdParam);

        query.setQueryTemplate(SELECT_AVAILIBILITY_QUERY);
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
     * Same scalar pattern as getActionDefinitionAvailabilityId, applied to AvailabilityRuleSetId;
     * it returns null when the scalar is null.
     */
    public Integer getAvailabilityRuleSetId(int documentDefinitionId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
        partySummaryIdParam.setName("@DocumentDefinitionId");
        partySummaryIdParam.setType(DbType.Text);
        partySummaryIdParam.addValue(documentDefinitionId);
        parameterList.add(partySummaryIdParam);

        query.setQueryTemplate(SELECT_AVAILABILITY_RULE_SET);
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
     * Document classifications of the specified classification definition,
     * keyed by document definition identity.
     *
     * @param documentClassificationDefinitionId Document classification definition identity
     * @return Pairs of document classification identity and name, keyed by document definition identity.
     * @throws LibraryException
     */
    public SparseArray<Pair<Integer, String>> getDocumentDefinitionClassification(Integer documentClassificationDefinitionId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentDefinitionIdentifier = new DbParameterSingleValue();
        documentDefinitionIdentifier.setName("@DocumentClassificationDefinitionId");
        documentDefinitionIdentifier.setType(DbType.Integer);
        documentDefinitionIdentifier.addValue(documentClassificationDefinitionId);
        parameterList.add(documentDefinitionIdentifier);

        query.setQueryTemplate(SELECT_DOCUMENT_CLASSIFICATION_QUERY);
        query.setParameterList(parameterList);

        // Created before the query runs, so a query that yields no rows returns an empty array,
        // not null.
        SparseArray<Pair<Integer, String>> result = new SparseArray<Pair<Integer, String>>();

        IDataReader reader = _connector.executeReader(query);

        //Pobieranie ordinali
        int nameOrdinal = reader.getOrdinal("Name");
        // Ordinals are resolved once before the loop; these names must match the SELECT list of
        // SELECT_DOCUMENT_CLASSIFICATION_QUERY.
        int documentClassificationIdOrdinal = reader.getOrdinal("DocumentClassificationId");
        int documentDefinitionIdOrdinal = reader.getOrdinal("DocumentDefinitionId");

        while (reader.nextResult())
        {
            Integer documentDefinitionId = reader.getInt32(documentDefinitionIdOrdinal);
            Integer documentClassificationId = reader.getInt32(documentClassificationIdOrdinal);
            String name = reader.getString(nameOrdinal);

            // append is optimised for rising keys, but when the key is already present it replaces
            // the stored value. So when one definition sits in several classifications, the last
            // row in Ordinal order wins. For example, definition 7 under classifications with
            // ordinals 1 and 2 ends up mapped to the one with ordinal 2.
            result.append(documentDefinitionId, Pair.create(documentClassificationId, name));
        }

        reader.close();

        return result;
    }

    public Integer getDocumentDefinitionForAvailabilityId(int documentDefinitionId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue availabilityDefinitionIdParam = new DbParameterSingleValue();
        // This name must stay identical to the placeholder in
        // SELECT_DOCUMENT_DEFINITION_FOR_AVAILABILITY_DEFINITION_QUERY for the value to bind.
        availabilityDefinitionIdParam.setName("@AvailabilityDocoumentDefinitionId");
        availabilityDefinitionIdParam.setType(DbType.Integer);
        availabilityDefinitionIdParam.addValue(documentDefinitionId);
        parameterList.add(availabilityDefinitionIdParam);

        query.setQueryTemplate(SELECT_DOCUMENT_DEFINITION_FOR_AVAILABILITY_DEFINITION_QUERY);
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
     * Maps a document id to the id of its definition via dbo_Document, and returns null when the
     * scalar is null.
     */
    public Integer getDocumentDefinitionId(int documentId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
        partySummaryIdParam.setName("@DocumentId");
        partySummaryIdParam.setType(DbType.Integer);
        partySummaryIdParam.addValue(documentId);
        parameterList.add(partySummaryIdParam);

        query.setQueryTemplate(SELECT_DOCUMENT_DEFINITION_QUERY);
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
     * Returns the Name column of one definition, or null when the scalar is null.
     */
    public String getDocumentDefinitionName(int documentDefinitionId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
        partySummaryIdParam.setName("@DocumentDefinitionId");
        partySummaryIdParam.setType(DbType.Text);
        partySummaryIdParam.addValue(documentDefinitionId);
        parameterList.add(partySummaryIdParam);

        query.setQueryTemplate(SELECT_NAME);
        query.setParameterList(parameterList);

        String result = null;

        Object scalar = _connector.executeScalar(query);

        if (scalar != null)
        {
            // The cast expects the connector to return a String; a value of any other type makes
            // it throw ClassCastException.
            result = (String) scalar;
        }

        return result;
    }

    /**
     * Reads the raw stereotype id and converts it with DocumentStereotype.getType. A null scalar
     * returns null without calling getType.
     */
    public DocumentStereotype getDocumentDefinitionStereotypeId(int documentDefinitionId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentDefinitionIdentifier = new DbParameterSingleValue();
        documentDefinitionIdentifier.setName("@DocumentDefinitionId");
        documentDefinitionIdentifier.setType(DbType.Integer);
        documentDefinitionIdentifier.addValue(documentDefinitionId);
        parameterList.add(documentDefinitionIdentifier);

        query.setQueryTemplate(SELECT_STEREOTYPE_ID_QUERY);
        query.setParameterList(parameterList);

        DocumentStereotype result = null;

        Object value = _connector.executeScalar(query);

        if (value != null)
        {
            // The scalar must be an Integer for this cast to succeed before getType maps it.
            result = DocumentStereotype.getType((Integer) value);
        }

        return result;
    }


    /**
     * Get "id"-"name" of the definition pairs of document definitions which are
     * in the relation with specified sales promotion definition.
     *
     * @param salesPromotionDefinitionId Identity of the sales promotion definition.
     * @return "id"-"name" of the definition pairs of document definitions which are
     * in the relation with specified sales promotion definition.
     * @throws LibraryException
     */
    public @NonNull SparseArray<String> getDocumentDefinitionsIdsAndNamesForSalesPromotionDefinition(int salesPromotionDefinitionId)
            throws LibraryException
    {
        // The array is created before anything else, so the NonNull contract holds even when the
        // promotion has no linked definitions.
        SparseArray<String> result = new SparseArray<String>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SELECT_DOCUMENT_DEFINITIONS_FOR_SALES_PROMOTION_DEFINITION_QUERY);

        // addSingleParameter binds the id in one call, instead of the explicit parameter list that
        // the other methods build.
        query.addSingleParameter("@SalesPromotionDefinitionId", DbType.Integer, salesPromotionDefinitionId);

        IDataReader reader = _connector.executeReader(query);

        int documentDefinitionIdOrdinal = reader.getOrdinal("DocumentDefinitionId");
        int nameOrdinal = reader.getOrdinal("Name");

        while (reader.nextResult())
        {
            Integer documentDefinitionId = reader.getInt32(documentDefinitionIdOrdinal);
            String name = reader.getString(nameOrdinal);

            // append with a key that is already present replaces the earlier name, so each
            // definition id appears once in the result.
            result.append(documentDefinitionId, name);
        }

        reader.close();

        // An empty array, not null, is returned when no rows match.
        return result;
    }

    /**
     * Get collection of all document role types that are associated with
     * specified document definition.
     *
     * @param documentDefinitionId Document definition identity.
     * @return Collection of all document role types that are associated with specified document definition.
     * @throws Exception
     */
    public List<Integer> getDocumentRoleTypeCollection(Integer documentDefinitionId)
            throws Exception
    {
        // Builds the query with the same base-class createParameter helper that find uses. The
        // result lists role type ids in ascending order from the ORDER BY, or is empty when the
        // definition has none. A List keeps repeats, so a role type stored on several rows appears
        // that many times.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        @SuppressWarnings("unchecked")
        DbParameterSingleValue documentDefinitionIdentifier = this.createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(documentDefinitionIdentifier);

        query.setQueryTemplate(SELECT_DOCUMENT_ROLE_TYPE_FOR_DOCUMENT_DEFINITION_QUERY);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        List<Integer> result = new ArrayList<Integer>();

        // The ordinal is looked up once and reused for each row in the loop.
        int documentRoleTypeIdOrdinal = reader.getOrdinal("DocumentRoleTypeId");

        while (reader.nextResult())
        {
            Integer documentRoleTypeId = reader.getInt32(documentRoleTypeIdOrdinal);

            result.add(documentRoleTypeId);
        }

        reader.close();

        return result;
    }

    /**
     * Rejects any write: definitions here are read-only, and only an Unchanged entity, such as one
     * returned by find, passes straight through.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        // A null state makes the switch throw NullPointerException before any case is reached.
        EntityState state = item.getState();

        switch (state)
        {
            // New, Changed and Deleted share one branch and throw MODIFICATION_ERROR_MESSAGE, so
            // none of them is inserted, updated or deleted.
            case New:
            case Changed:
            case Deleted:
            {
                throw new LibraryException(MODIFICATION_ERROR_MESSAGE);
            }

            // Returns the same instance without any database access.
            case Unchanged:
            {
                return item;
            }

            // Any other EntityState value ends here with a separately translated error. Adding a
            // state to the enum without a case here means modify throws for that state.
            default:
            {
                throw new LibraryException(Dictionary.getInstance().translate("e255670a-4203-4387-9033-f50e88c880ac",
                        "Nieobsługiwany stan encji.",
                        ContextType.Error));
            }
        }
    }

    //endregion
}
