/*
 * Stores, reads and deletes document headers in the dbo_Document table, and keeps the rows that
 * hang off a document in step: party summaries, product scopes, attributes, budget logs, inventory
 * logs, signatures, and related or derived documents. modify is the main write path. It saves
 * address collections and party summary links, dispatches on the entity state to insertEntity,
 * updateEntity or deleteEntity, and then saves attributes, all inside a transaction on the
 * inherited _connector. find does the reverse. It reads one header through prepareDataReader,
 * builds the Document subclass chosen by the stereotype column, fills it in fillEntityWithData,
 * and optionally loads lines. Party roles are written as party summary ids, which insert and
 * update create or look up, and loading converts them back into party role ids. The remaining
 * public methods are lookups, counts and bulk deletes, built as parameterised SQL or as SQL with
 * values substituted into the text.
 */
package mobile.touch.repository.document;

import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import zallatia.common.CSVUtil;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.List;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.addresscollection.AddressCollectionRepository;
import mobile.touch.repository.attribute.AttributeBinaryValueRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.budget.BudgetLogRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentLineRepository;
import mobile.touch.repository.document.inventory.InventoryEntryLogRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.productscope.DocumentProductScopeRepository;
import mobile.touch.repository.productscope.ProductScopeLineRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;
import mobile.touch.repository.signature.SignatureCollectionRepository;
import android.util.SparseArray;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.data.IDataReader;
import java.util.HashMap;
import java.util.Map;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.service.DocumentAvailableProductDefinitionManager;
import android.support.annotation.Nullable;
import zallatia.common.DateFormatter;
import java.math.BigDecimal;
import java.util.Collections;
import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;
import android.util.Pair;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentPartySummary;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.repository.document.inventory.InventoryRepository;
import java.util.Iterator;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryLogCreationMoment;
import mobile.touch.domain.entity.document.inventory.InventoryLogState;
import mobile.touch.domain.entity.document.inventory.InventoryOperationType;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.signature.SignatureCollection;
import android.support.annotation.NonNull;
import zallatia.common.ApplicationContext;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.amounts.AmountDocument;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import zallatia.common.CSVUtilElementCreator;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.document.DocumentEvent;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentCollection;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentFactory;
import mobile.touch.service.BudgetManager;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;

/**
 * Repository for document headers. It extends the activity-execution base repository and answers
 * multiplicity questions through existsExecution. Helper repositories for related tables are held
 * in fields created with the instance, and a few others are created per call. Its own statements
 * run through the inherited _connector. Methods that write several tables wrap them in
 * beginTransaction and commitTransaction, roll back on any exception and rethrow it.
 */
public class DocumentRepository
    extends ActivityExecutionBaseRepository
    implements IMultiplicitySupport
{
    // constants
    public static final int DocumentEventTypeCreateDocument = 1;
    /**
     * Event type ids for insertDocumentLog. insertEntity passes the literal 1 after creating a
     * document, and updateEntity passes the literal 2 when the status changed; these literals
     * match the two constants.
     */
    public static final int DocumentEventTypeModifyStatus = 2;

    /**
     * Counts documents with the given definition, communication, catalog, concerns pair, linked
     * pair and audit kind, skipping any whose status carries the deleted marker. ifnull(column, 0)
     * = ifnull(parameter, 0) lets a null parameter match a null or zero column. isDocument builds
     * the same statement inline.
     */
    private static final String SelectDocumentCountQuery =
        "SELECT COUNT(1) " +
        "FROM dbo_Document doc " +
        "left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker " +
        "WHERE doc.DocumentDefinitionId = @DocumentDefinitionId AND doc.CommunicationId = @CommunicationId AND doc.ProductCatalogId = @ProductCatalogId AND " +
        "ifnull(doc.ConcernsEntityId, 0) = ifnull(@ConcernsEntityId, 0) AND ifnull(doc.ConcernsEntityElementId, 0) = ifnull(@ConcernsEntityElementId, 0)" +
        "AND ifnull(doc.LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) AND ifnull(doc.LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0)" +
        "AND ((@IsAudit = 1 and doc.AuditedDocumentId is not null) or (@IsAudit = 0 and doc.AuditedDocumentId is null) )" +
        "AND sm.StatusMarkerId is null ";

    /**
     * Selects the id of one document so a caller can test whether a row exists. isDocumentExist
     * runs the same text inline and checks only whether the reader yields a row.
     */
    private static final String ExistQuery =
            "select " +
            "\tdoc.DocumentId " +
            "from " +
            "\tdbo_Document doc " +
            "where " +
            "\tdoc.DocumentId = @DocumentId " ;

    private static final String InsertQuery =
            "insert into dbo_Document " +
            "(DocumentId, DocumentDefinitionId, StatusId, ProductCatalogId, DocumentNumber, CreatorPartySummaryId, " +
            "ClientPartySummaryId, SupplierPartySummaryId, Remarks, NetValue, GrossValue, NetValueAfterDiscount, " +
            "GrossValueAfterDiscount, NetDiscountValue, GrossDiscountValue, CurrencyId, HeaderDiscountPercent, " +
            "CreateDate, CommunicationId, RelatedAvailabilityDocumentId, IsRelatedToBasicDocument, OwnerPartySummaryId, " +
            "InventoryTypeId, InventoryEntityId, InventoryEntityElementId, PlannedDispatchDate, ValueInventoryTypeId, " +
            "RelatedInventoryDocumentId, RelatedValueInventoryDocumentId, ValueInventoryEntityId, ValueInventoryEntityElementId, " +
            "SettledNetValue, SettledGrossValue, SystemCreateDate, VarianceStatusId, TotalTimeSpent," +
            "DerivedFromDocumentId,ConcernsEntityId,ConcernsEntityElementId, SalesTaxPolicyId, " +
            "TaxationRate, Tax, ValueInventoryLogState, InventoryLogState, " +
            "AuditedDocumentId,LinkedEntityId, LinkedEntityElementId, DefaultHeaderDiscountPercent, " +
            "CancelledSettlementGrossValue, CancelledSettlementNetValue, CancelledGrossValue, CancelledNetValue, " +
            "SelectedBudgetUseDefinitionId, SelectedBudgetId, LinkedEntityElementLogState, LinkedEntityElementLinesLogState, " +
            "SplitFromDocumentId, LinkedDetailEntityElementId,LinkedDetailEntityId,LinkedEntityElementLinesQuantityLogState ) " +
            "values " +
            "(@DocumentId, @DocumentDefinitionId, @StatusId, @ProductCatalogId, @DocumentNumber, @CreatorPartySummaryId, " +
            "@ClientPartySummaryId, @SupplierPartySummaryId, @Remarks, @NetValue, @GrossValue, @NetValueAfterDiscount, " +
            "@GrossValueAfterDiscount, @NetDiscountValue, @GrossDiscountValue, @CurrencyId, @HeaderDiscountPercent, " +
            "@CreateDate, @CommunicationId, @RelatedAvailabilityDocumentId, @IsRelatedToBasicDocument, @OwnerPartySummaryId, " +
            "@InventoryTypeId, @InventoryEntityId, @InventoryEntityElementId, @PlannedDispatchDate, @ValueInventoryTypeId, " +
            "@RelatedInventoryDocumentId, @RelatedValueInventoryDocumentId, @ValueInventoryEntityId, @ValueInventoryEntityElementId, " +
            "@SettledNetValue, @SettledGrossValue, @SystemCreateDate, @VarianceStatusId, @TotalTimeSpent," +
            "@DerivedFromDocumentId,@ConcernsEntityId,@ConcernsEntityElementId, @SalesTaxPolicyId, " +
            "@TaxationRate, @Tax, @ValueInventoryLogState, @InventoryLogState," +
            "@AuditedDocumentId, @LinkedEntityId, @LinkedEntityElementId, @DefaultHeaderDiscountPercent, " +
            "@CancelledSettlementGrossValue, @CancelledSettlementNetValue, @CancelledGrossValue, @CancelledNetValue, " +
            "@SelectedBudgetUseDefinitionId, @SelectedBudgetId, @LinkedEntityElementLogState, @LinkedEntityElementLinesLogState, " +
            "@SplitFromDocumentId,@LinkedDetailEntityElementId,@LinkedDetailEntityId,@LinkedEntityElementLinesQuantityLogState )" ;

    /**
     * Reads one document number; getDocumentNumber runs the same text inline.
     */
    private static final String SelectDocumentNumberQuery =
            "select DocumentNumber from dbo_Document where DocumentId = @DocumentId";

    /**
     * Deletes a single header row; deleteEntity runs this text before it clears the document's
     * dependent data.
     */
    private static final String DeleteQuery =
            "delete from dbo_Document where DocumentId = @DocumentId";

    private static final String DeleteCollectionQuery =
            "delete from dbo_Document where DocumentId in (@DocumentIdCollection)";

    private static final String DeleteDocumentPartySummaryForDocuments =
            "DELETE FROM " +
            "\tdbo_DocumentPartySummary " +
            "WHERE " +
            "\tEntityElementId IN (@DocumentIds) AND EntityId = 114";

    /**
     * Reads the definition id of one document; getDocumentDefinitionId runs the same text inline.
     */
    private static final String SelectDocumentDefinitionIdForDocumentQuery =
            "SELECT DocumentDefinitionId " +
            "FROM dbo_Document " +
            "WHERE DocumentId = @DocumentId ";

    private static final String SelectCountQuery =
            "select \n" +
            "  count(1) \n" +
            "from \n" +
            "  dbo_Document doc \n" +
            "  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @UserId \n" +
            "  inner join dbo_PartySummary pscl on pscl.PartySummaryId = doc.ClientPartySummaryId and pscl.PartyRoleId = @ClientPartyRoleId \n" +
            "  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n" +
            "where \n" +
            "  doc.DocumentDefinitionId = @DocumentDefinitionId \n" +
            "  and (@DocumentId is null or doc.DocumentId != @DocumentId ) \n" +
            "  and datetime(doc.CreateDate) between datetime(IFNULL(@DateStart, doc.CreateDate)) and datetime(IFNULL(@DateEnd, doc.CreateDate)) \n" +
            "  and sm.StatusMarkerId is null \n";

    /**
     * Same count, limited to the period of the type named by the definition's
     * ActionMultiplicityTimePeriodTypeId that contains today's local date. The document's
     * CreateDate must fall inside that period. existsExecution uses this shape for the
     * within-period modes.
     */
    private static final String SelectCountWithinPeriodQuery =
            "select \n" +
            "  count(1) \n" +
            "from \n" +
            "  dbo_Document doc \n" +
            "  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @UserId \n" +
            "  inner join dbo_PartySummary pscl on pscl.PartySummaryId = doc.ClientPartySummaryId and pscl.PartyRoleId = @ClientPartyRoleId \n" +
            "  inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId \n" +
            "  inner join dbo_TimePeriod tp on tp.TimePeriodTypeId = docd.ActionMultiplicityTimePeriodTypeId and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate) \n" +
            "  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n" +
            "where \n" +
            "  docd.DocumentDefinitionId = @DocumentDefinitionId \n" +
            "  and (@DocumentId is null or doc.DocumentId != @DocumentId ) \n" +
            "  and date(doc.CreateDate) between date(tp.StartDate) and date(tp.EndDate) \n" +
            "  and sm.StatusMarkerId is null \n";

    /**
     * Same count, limited to a dbo_ActionDefinitionSchedule row with the literal EntityId 109
     * whose window contains the current local time. A null DateEnd is replaced by the document's
     * CreateDate, both in the join and in the filter. existsExecution uses this shape when no
     * complete date range is given.
     */
    private static final String SelectCountWithinScheduleLineQuery =
            "select \n" +
            "  count(1) \n" +
            "from \n" +
            "  dbo_Document doc \n" +
            "  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @UserId \n" +
            "  inner join dbo_PartySummary pscl on pscl.PartySummaryId = doc.ClientPartySummaryId and pscl.PartyRoleId = @ClientPartyRoleId \n" +
            "  inner join dbo_ActionDefinitionSchedule ads on ads.EntityId = 109 and ads.ActionDefinitionId = doc.DocumentDefinitionId \n" +
            "     and datetime('now', 'localtime') between datetime(ads.DateStart) and datetime(ifnull(ads.DateEnd, doc.CreateDate)) " +
            "  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n" +
            "where \n" +
            "  doc.DocumentDefinitionId = @DocumentDefinitionId \n" +
            "  and (@DocumentId is null or doc.DocumentId != @DocumentId ) \n" +
            "  and datetime(doc.CreateDate) between datetime(ads.DateStart) and datetime(IFNULL(ads.DateEnd, doc.CreateDate)) \n" +
            "  and sm.StatusMarkerId is null \n";

    private static final String SelectLastDocumentIdQuery =
            "SELECT DocumentId FROM dbo_Document doc " +
            "join dbo_StatusMarker sm on doc.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId in (5, 6) " +
            "join dbo_PartySummary pars on doc.ClientPartySummaryId = pars.PartySummaryId and pars.PartyRoleId = @CustomerPartyRoleId " +
            "#UserJoin##TimePeriodJoin#" +
            "WHERE doc.DocumentDefinitionId = @DocumentDefinitionId " +
            "AND (doc.ProductCatalogId = @ProductCatalogId  OR @ProductCatalogId is null)" +
            "and ifnull(doc.ConcernsEntityId, 0) = ifnull(@ConcernsEntityId, 0) " +
            "and ifnull(doc.ConcernsEntityElementId, 0) = ifnull(@ConcernsEntityElementId, 0) " +
            "ORDER BY CreateDate DESC LIMIT 1";

    private static final String SelectLastDocumentIdUserJoin =
            "join dbo_PartySummary upars on doc.CreatorPartySummaryId = upars.PartySummaryId and upars.PartyRoleId = @CreatorPartyRoleId ";

    private static final String SelectLastDocumentIdTimePeriodJoin =
            "join dbo_TimePeriod tp on date(doc.CreateDate) between date(tp.StartDate) and date(tp.EndDate) and tp.TimePeriodTypeId = @TimePeriodTypeId and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate) ";

    /**
     * Reads the status id of one document; getDocumentStatus runs the same text inline.
     */
    private static final String SelectDocumentStatusIdQuery =
            "select StatusId from dbo_Document where DocumentId = @DocumentId";

    /**
     * Finds a document of one definition in one communication and catalog that has no linked
     * entity or element; getAvailabiltityCheckDocumentIdInCurrentCommunication runs this text
     * inline.
     */
    private static final String SelectAvailabilityCheckDocumentIdQuery =
            "SELECT DocumentId FROM dbo_Document WHERE DocumentDefinitionId = @DocumentDefinitionId AND CommunicationId = @CommunicationId AND ProductCatalogId = @ProductCatalogId AND LinkedEntityId is null AND LinkedEntityElementId is null";

    /**
     * Template over the availability check lines of two documents. loadAvailabilityCheckResult
     * fills #columns# and #groupBy#, depending on the detail level and on whether the two ids
     * differ.
     */
    private static final String SelectDefaultsFromLastDocumentQuery =
            "select " +
            " ProductCatalogEntryId, #columns# " +
            "from " +
            " dbo_AvailabilityCheckDocumentLine " +
            "where " +
            " DocumentId in (@DocumentIdForPresence, @DocumentIdForState) " +
            "group by " +
            " ProductCatalogEntryId#groupBy#";

    /**
     * Column fragment for two different documents. Each sum sees only rows of its own document, so
     * within one ProductCatalogEntryId group Availability comes from the presence document and
     * Quantity from the state document.
     */
    private static final String LoadDefaultsColumns =
            "sum(case " +
            "     when DocumentId = @DocumentIdForPresence " +
            "        then Availability " +
            "    else null end) as Availability, " +
            "sum( " +
            "  case " +
            "     when DocumentId = @DocumentIdForState " +
            "        then Quantity " +
            "    else null end) as Quantity ";

    /**
     * Reads the inventory element id of one document; getInventoryEntityElement chooses between
     * this text and its value-inventory counterpart.
     */
    private static final String SelectInventoryEntityElementQuery =
            "select InventoryEntityElementId from dbo_Document where DocumentId = @DocumentId";

    /**
     * Sums today's totals of the client's other documents that have the same inventory type and
     * stereotype. A document counts only if its status carries one of the listed markers and its
     * definition has the matching app parameter attribute set to 1. getDocumentsValue runs the
     * same text inline.
     */
    private static final String SelectDocumentsSumValuesToCalculateLimitQuery =
            "select \n" +
            "\tcase when (@DocumentStereotypeId = 1) \n" +
            "\tthen \n" +
            "\tround(sum(ifnull(case when @IsNetValue=1 then doc.NetValueAfterDiscount else doc.GrossValueAfterDiscount end, 0)),2) \n" +
            "\telse \n" +
            "\tround(sum(ifnull(case when @IsNetValue=1 then doc.NetValue else doc.GrossValue end, 0)),2 ) \n" +
            "\tend as Value \n" +
            "from  \n" +
            "\tdbo_Document doc \n" +
            "\tjoin dbo_Documentdefinition dd on dd.DocumentdefinitionId = doc.DocumentdefinitionId \n" +
            "\tjoin dbo_PartySummary ps on ps.PartySummaryId = doc.ClientPartySummaryId and ps.PartyRoleId = @ClientPartyPartRoleId \n" +
            "\tjoin dbo_AppParameterValue pv on pv.ContextEntityElementId = dd.DocumentdefinitionId and pv.AppParameterId = 167 \n" +
            "\tjoin dbo_AttributeValue av on av.EntityElementId = pv.AppParameterValueId and av.EntityId = 285 and av.AttributeId = -358 \n" +
            "where \n" +
            "\tdd.InventoryTypeId = @InventoryTypeId " +
            "\tand dd.DocumentStereotypeId = @DocumentStereotypeId " +
            "\tand doc.StatusId IN (SELECT sm.StatusId FROM dbo_StatusMarker sm WHERE sm.StatusMarkerDefinitionId IN (1,2,4)) " +
            "\tand doc.DocumentId <> @DocumentId " +
            "\tand av.Value = 1" +
            "\tand date(doc.CreateDate) = date('now')";

    // queries
    private static final String SelectInterimQuery =
            "select " +
            "\tdoc.DocumentInterimId as DocumentId, " +
            "\tdoc.DocumentDefinitionId, " +
            "\tdoc.CommunicationId, " +
            "\tdoc.ProductCatalogId, " +
            "\tdoc.StatusId, " +
            "\tdoc.SalesPromotionId, " +
            "\tdoc.CreatorPartyRoleId, " +
            "\tdoc.OwnerPartyRoleId, " +
            "\tdoc.ClientPartyRoleId, " +
            "\tdoc.SupplierPartyRoleId, " +
            "\tdocd.DocumentStereotypeId as DocumentStereotypeId " +
            "from  " +
            "\tdbo_DocumentInterim doc " +
            "\tjoin dbo_DocumentDefinition docd on doc.DocumentDefinitionId = docd.DocumentDefinitionId " +
            "where " +
            "\tDocumentInterimId = @Id";

    /**
     * Lists the availability definitions of one definition and catalog per entity and element,
     * joining attribute entry ids and quoted entry names for each group;
     * prepareDocumentAvailableProductDefinition runs the same text inline.
     */
    private static final String SelectDocumentAvailableProductDefinitionInDocument =
        "select distinct " +
        "docapd.DocumentAvailableCatalogDefinitionId as DocumentAvailableCatalogDefinitionId, \n" +
        "docapd.EntityId as EntityId, \n" +
        "docapd.EntityElementId as EntityElementId, \n" +
        "group_concat(docapd.AttributeEntryId) as AttributeEntryId, \n" +
        "atrb.AttributeValueTypeId as AttributeValueTypeId, \n" +
        "group_concat('\"' || ae.Name || '\"') as AttributeEntryName \n" +
        "from dbo_DocumentAvailableCatalogDefinition docacd \n" +
        "join dbo_DocumentAvailableProductDefinition docapd \n" +
        "   on docapd.DocumentAvailableCatalogDefinitionId = docacd.DocumentAvailableCatalogDefinitionId \n" +
        "left join dbo_Attribute atrb \n" +
        "   on atrb.AttributeId = docapd.EntityElementId and docapd.EntityId = 15 \n" +
        "left outer join dbo_AttributeEntry ae on ae.AttributeEntryId = docapd.AttributeEntryId \n" +
        "where \n" +
        "   docacd.DocumentDefinitionId = @DocumentDefinitionId \n" +
        "   and docacd.ProductCatalogId = @ProductCatalogId \n" +
        "   and docapd.AvailabilityType = @AvailabilityType \n" +
        "\tand docapd.EntityId is not null \n" +
        "group by \n" +
        "   docapd.EntityId, docapd.EntityElementId";

    private static final String SelectDocumentAvailableOneProductDefinitionInDocument =
        "select docacd.DocumentAvailableCatalogDefinitionId, @RestrictionAttributeString, atrb.AttributeValueTypeId, docapd.AttributeEntryId, ae.Name \n" +
        "from dbo_DocumentAvailableCatalogDefinition docacd \n" +
        "left join dbo_DocumentAvailableProductDefinition docapd on docapd.DocumentAvailableCatalogDefinitionId = docacd.DocumentAvailableCatalogDefinitionId and docapd.AvailabilityType = 1 \n" +
        "left join dbo_Attribute atrb on atrb.AttributeId = @RestrictionAttributeString \n" +
        "left outer join dbo_AttributeEntry ae on ae.AttributeEntryId = docapd.AttributeEntryId \n" +
        "where \n" +
        "docacd.ProductCatalogId = @ProductCatalogId and docacd.DocumentDefinitionId = @DocumentDefinitionId and @RestrictionAttributeString is not null ";

    /**
     * Template with placeholders #documentDefinitionId#, #psIdList# and #whereCondition#.
     * evaluateEditRestrictionAttribute fills them when any scope carries an edit restriction
     * attribute, building the same text inline.
     */
    private static final String SelectProductScopeListInDocument =
        "select \n" +
        "ifnull(psl.ProductId, pslt.ProductId) as ProductId, \n" +
        "max(min(sum(ifnull( \n" +
        "            (atrb.AttributeValueTypeId = 4 and (ifnull(pstddav.AttributeEntryId, 1) = atrvbiz.Value) ) \n" +
        "            or (atrvbiz.AttributeEntryId = pstddav.AttributeEntryId and atrb.AttributeValueTypeId = 5) \n" +
        "   ,0)), 1), 0) as Value \n" +
        "from dbo_ProductScope ps \n" +
        "        left outer join dbo_ProductScopeLine psl on psl.ProductScopeId = ps.ProductScopeId \n" +
        "        left outer join dbo_ProductScopeLineTmp pslt on pslt.ProductScopeId = ps.ProductScopeId \n" +
        "        left outer join dbo_ProductScopeTypeDocumentDefinition pstdd on pstdd.ProductScopeTypeId = ps.ProductScopeTypeId and pstdd.DocumentDefinitionId = #documentDefinitionId# \n" +
        "        left outer join dbo_ProductScopeTypeDocumentDefinitionAttributeValue pstddav on pstddav.ProductScopeTypeDocumentDefinitionId = pstdd.ProductScopeTypeDocumentDefinitionId \n" +
        "        left outer join dbo_Attribute atrb on pstdd.EditRestrictionAttributeId = atrb.AttributeId \n" +
        "        left outer join dbo_AttributeValue atrvbiz on atrvbiz.AttributeId = atrb.AttributeId and atrvbiz.EntityId = 264 and atrvbiz.EntityElementId = ifnull(psl.ProductScopeObjectId, pslt.ProductScopeObjectId) \n" +
        "where  \n" +
        "        pstdd.EditRestrictionAttributeId is not null and \n" +
        "        ps.ProductScopeId in (#psIdList#) \n" +
        "        #whereCondition# group by ifnull(psl.ProductId, pslt.ProductId) ";

    /**
     * Reads a document's catalog id; getProductCatalogIdForDocument runs the same text inline.
     */
    private static final String SelectProductCatalogIdForDocumentQuery =
            "Select " +
            "\tProductCatalogId from " +
            "\tdbo_Document where DocumentId = @DocumentId";

    /**
     * Maps a catalog and a product to a catalog entry id; getProductCatalogEntryId runs the same
     * text inline.
     */
    private static final String SelectProductCatalogEntryIdQuery =
            "Select " +
            "\tProductCatalogEntryId from " +
            "\tdbo_ProductCatalogEntry where ProductCatalogId = @ProductCatalogId and ProductId = @ProductId";

    /**
     * Returns the available catalogs explicitly assigned to one definition. Only when no explicit
     * assignment to an available catalog exists does it return the available catalogs whose
     * contained product type equals the definition's product type. The union removes duplicates.
     */
    private static final String SelectAvailableProductCatalogForDocumentDefinitionQuery =

            "select  distinct " +
            "      prdc.ProductCatalogId as ProductCatalogId from " +
            "    dbo_ProductCatalog prdc " +
            "    inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId " +
            "where " +
            "     docacd.DocumentDefinitionId = @DocumentDefinitionId " +
            "    and prdc.IsAvailable = 1 " +
            "    union " +
            "    select distinct " +
            "    prdc.ProductCatalogId as ProductCatalogId from " +
            "     dbo_ProductCatalog prdc " +
            "    inner join dbo_DocumentDefinition docd on  docd.ProductTypeId = prdc.ContainsProductTypeId where " +
            "    docd.DocumentDefinitionId = @DocumentDefinitionId " +
            "    and prdc.IsAvailable = 1 " +
            "        and not exists " +
            "        ( " +
            "                   select " +
            "             1 " +
            "         from dbo_ProductCatalog prdc " +
            "            inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId " +
            "        where " +
            "             docacd.DocumentDefinitionId = @DocumentDefinitionId " +
            "            and prdc.IsAvailable = 1 " +
            "        )";

    /**
     * Same rule as above for every definition with AllowMultipleExecutionInCommunication = 0,
     * returning definition and catalog pairs; getAvailableProductCatalogByDocumentDefinition runs
     * an equivalent text.
     */
    private static final String SelectAvailableProductCatalogByDocumentDefinitionQuery =

            "select  distinct   " +
            "\tdocacd.DocumentDefinitionId as DocumentDefinitionId, " +
            "\tprdc.ProductCatalogId as ProductCatalogId from " +
            "   dbo_ProductCatalog prdc " +
            "   inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId " +
            "\tinner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = docacd.DocumentDefinitionId " +
            "where " +
            "\tdocd.AllowMultipleExecutionInCommunication = 0 " +
            "   and prdc.IsAvailable = 1 " +
            "union " +
            "    select distinct " +
            "\tdocd.DocumentDefinitionId as DocumentDefinitionId, " +
            "\tprdc.ProductCatalogId as ProductCatalogId from " +
            "     dbo_ProductCatalog prdc " +
            "    inner join dbo_DocumentDefinition docd on  docd.ProductTypeId = prdc.ContainsProductTypeId where " +
            "    prdc.IsAvailable = 1" +
            "\tand docd.AllowMultipleExecutionInCommunication = 0 " +
            "   and not exists " +
            "        ( " +
            "                   select " +
            "             1 " +
            "         from dbo_ProductCatalog prdc " +
            "            inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId " +
            "        where " +
            "             docacd.DocumentDefinitionId = docd.DocumentDefinitionId " +
            "            and prdc.IsAvailable = 1 " +
            "        )";

    /**
     * Template for the products a sales promotion definition covers. #ProductSetEntry# and
     * #ProductScopeEntry# are replaced by subqueries that other repositories build. The CASE then
     * picks the product id from whichever source each object row uses, based on its entity
     * literal.
     */
    private static final String ProductWithPromotionQuery =
            "\tselect distinct\n" +
            "\tprdce.ProductId as ProductId\n" +
            "\t\t\tfrom\n" +
            "\tdbo_SalesPromotionObjectDefinition spod\n" +
            "\tleft outer join #ProductSetEntry# prdse on spod.EntityId = 187 and spod.EntityElementId = prdse.ProductSetId\n" +
            "\tleft outer join #ProductScopeEntry# pse on spod.EntityId = 255 and spod.EntityElementId = pse.ProductScopeTypeId\n" +
            "\tjoin dbo_ProductCatalogEntry prdce on\n" +
            "\tcase\n" +
            "\twhen spod.EntityId = 187 and prdse.EntityId = 82 then prdse.EntityElementId\n" +
            "\twhen spod.EntityId = 255 and pse.EntityId = 82 then pse.EntityElementId\n" +
            "\twhen spod.EntityId = 82 then spod.EntityElementId\n" +
            "\telse null\n" +
            "\tend = prdce.ProductId\n" +
            "\t\t\twhere\n" +
            "\tspod.SalesPromotionDefinitionId = @SalesPromotionDefinitionId";

	/**
	 * Full header select joined with the definition table to obtain the stereotype.
	 * prepareDataReader runs the same column list for regular documents, and fillEntityWithData
	 * reads each of these columns by name.
	 */
	private static final String SelectQuery = "" +
			"select " +
			"	doc.DocumentId, " +
			"	doc.DocumentDefinitionId, " +
			"	doc.StatusId, " +
			"	doc.ProductCatalogId, " +
			"	doc.DocumentNumber, " +
			"	doc.CreatorPartySummaryId, " +
			"	doc.ClientPartySummaryId, " +
			"	doc.SupplierPartySummaryId, " +
			"	doc.Remarks, " +
			"	doc.NetValue, " +
			"	doc.GrossValue, " +
			"	doc.NetValueAfterDiscount, " +
			"	doc.GrossValueAfterDiscount, " +
			"	doc.NetDiscountValue, " +
			"	doc.GrossDiscountValue, " +
			"	doc.CurrencyId, " +
			"	doc.HeaderDiscountPercent, " +
			"	doc.CreateDate, " +
			"	doc.CommunicationId, " +
			"	doc.RelatedAvailabilityDocumentId, " +
			"	doc.IsRelatedToBasicDocument, " +
			"	doc.OwnerPartySummaryId, " +
			"	doc.InventoryTypeId, " +
			"	doc.InventoryEntityId, " +
			"	doc.InventoryEntityElementId, " +
			"	doc.PlannedDispatchDate," +
			"	doc.ConfirmedNetValue," +
			"	doc.ConfirmedGrossValue," +
			"	doc.ConfirmedNetValueAfterDiscount," +
			"	doc.ConfirmedGrossValueAfterDiscount," +
			"	doc.ConfirmationStatusId, " +
			"	doc.ValueInventoryTypeId, " +
			"	doc.RelatedInventoryDocumentId, " +
			"	doc.RelatedValueInventoryDocumentId, " +
			"	doc.ValueInventoryEntityId, " +
			"	doc.ValueInventoryEntityElementId, " +
			"	doc.SettledNetValue, " +
			"	doc.SettledGrossValue, " +
			"	doc.SystemCreateDate,  " +
			"	doc.VarianceStatusId, " +
			"	doc.TotalTimeSpent," +
			"	doc.DerivedFromDocumentId," +
			"	docd.DocumentStereotypeId as DocumentStereotypeId, " +
			"	doc.ConcernsEntityId," +
			"	doc.ConcernsEntityElementId, " +
			"	doc.SalesTaxPolicyId, " +
			"	doc.TaxationRate, " +
			"	doc.Tax," +
			"	doc.ValueInventoryLogState, " +
			"	doc.InventoryLogState," +
			"	doc.AuditedDocumentId, " +
			"	doc.LinkedEntityId, " +
			"	doc.LinkedEntityElementId, " +
			"	doc.DefaultHeaderDiscountPercent, " +
			"	doc.CancelledSettlementGrossValue, " +
			"	doc.CancelledSettlementNetValue,  " +
			"	doc.CancelledGrossValue,  " +
			"	doc.CancelledNetValue,  " +
			"	doc.SettlementLimitationTypeId, " +
			"	doc.SelectedBudgetUseDefinitionId, " +
			"	doc.SelectedBudgetId, " +
			"	doc.LinkedEntityElementLogState, " +
			"	doc.LinkedEntityElementLinesLogState, " +
			"	doc.SplitFromDocumentId, " +
			"	doc.linkedDetailEntityElementId, " +
			"	doc.linkedDetailEntityId, " +
			"	doc.LinkedEntityElementLinesQuantityLogState " +
			"from  " +
			"	dbo_Document doc " +
			"	join dbo_DocumentDefinition docd on doc.DocumentDefinitionId = docd.DocumentDefinitionId " +
			"where " +
			"	DocumentId = @Id";

	/**
	 * Reads the availability check document recorded on a document; getAvailabilityCheckDocumentId
	 * runs it inline.
	 */
	private static final String SelectRelatedAvailabilityCheckDocumentIdQuery = "SELECT RelatedAvailabilityDocumentId FROM dbo_Document WHERE DocumentId = @DocumentId ";

	/**
	 * Definition id of the first document that points to an availability document. With limit 1
	 * and no ordering, any one of several matches may be returned.
	 */
	private static final String SelectRelatedBasicDocumentDefinitionIdQuery = "SELECT DocumentDefinitionId FROM dbo_Document WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId limit 1";

	/**
	 * Id of the first document that points to an availability document; getBasicDocument runs this
	 * text inline.
	 */
	private static final String SelectRelatedBasicDocumentIdQuery = "SELECT DocumentId FROM dbo_Document WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId limit 1";

	/**
	 * Every document that points to an availability document; getBasicDocumentIds may append an id
	 * filter to it.
	 */
	private static final String SelectRelatedBasicDocumentIdsQuery = "SELECT DocumentId FROM dbo_Document WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId ";

	/**
	 * Yields a row when any document records the given id as its SplitFromDocumentId.
	 */
	private static final String SelectSplitDocumentQuery = "select 1 from dbo_Document where SplitFromDocumentId = @DocumentId";

	/**
	 * Maps a source status to a target status in another workflow, using the literal dependence
	 * definition 2 and dependence type 1; getStatusFromDependency runs it inline.
	 */
	private static final String SelectStatusFromDependecyQuery = "select "
			+ "	TargetStatusId from dbo_StatusWorkflowDependenceElement "
			+ "where "
			+ "	StatusWorkflowDependenceDefinitionId = 2"
			+ "	and StatusWorkflowDependenceTypeId = 1 "
			+ "	and SourceStatusWorkflowDefinitionId = @SourceStatusWorkflowDefinitionId "
			+ "	and SourceStatusId = @SourceStatusId "
			+ "	and TargetStatusWorkflowDefinitionId = @TargetStatusWorkflowDefinitionId limit 1";
	
	/**
	 * Reads the status workflow definition of one document definition.
	 */
	private static final String SelectStatusWorkflowDefinition = "select docd.StatusWorkflowDefinitionId from dbo_DocumentDefinition docd where docd.DocumentDefinitionId = @DocumentDefinitionId";

	/**
	 * Value-inventory counterpart of SelectInventoryEntityElementQuery.
	 */
	private static final String SelectValueInventoryEntityElementQuery = "select ValueInventoryEntityElementId from dbo_Document where DocumentId = @DocumentId";

	/**
	 * Name of the header table; getNextDocumentId passes the same literal to the id pool.
	 */
	private static final String TableName = "dbo_Document";

	/**
	 * Adds one to the print counter, treating a null counter as 0.
	 */
	private static final String UpdatePrintsCountQuery = "update dbo_Document set PrintsCount = ifnull(PrintsCount,0)+1 where DocumentId = @DocumentId";
	
    /**
     * Full header update keyed by DocumentId. It assigns neither LinkedDetailEntityId nor
     * LinkedDetailEntityElementId, so those columns keep the values written at insert.
     * updateEntity runs the same text inline.
     */
    private static final String UpdateQuery = ""
    		+ "update dbo_Document set "
    		+ "DocumentDefinitionId = @DocumentDefinitionId, "
    		+ "StatusId = @StatusId, "
    		+ "ProductCatalogId = @ProductCatalogId, "
    		+ "DocumentNumber = @DocumentNumber, "
    		+ "CreatorPartySummaryId = @CreatorPartySummaryId, "
    		+ "ClientPartySummaryId = @ClientPartySummaryId, "
    		+ "SupplierPartySummaryId = @SupplierPartySummaryId, "
    		+ "Remarks = @Remarks, "
    		+ "NetValue = @NetValue, "
    		+ "GrossValue = @GrossValue, "
    		+ "NetValueAfterDiscount = @NetValueAfterDiscount, "
    		+ "GrossValueAfterDiscount = @GrossValueAfterDiscount, "
    		+ "NetDiscountValue = @NetDiscountValue, "
    		+ "GrossDiscountValue = @GrossDiscountValue, "
    		+ "CurrencyId = @CurrencyId, "
    		+ "HeaderDiscountPercent = @HeaderDiscountPercent, "
    		+ "CreateDate = @CreateDate, "
    		+ "CommunicationId = @CommunicationId,"
    		+ "RelatedAvailabilityDocumentId = @RelatedAvailabilityDocumentId, "
    		+ "IsRelatedToBasicDocument = @IsRelatedToBasicDocument, "
    		+ "OwnerPartySummaryId = @OwnerPartySummaryId, "
    		+ "InventoryTypeId = @InventoryTypeId, "
    		
    		+ "InventoryEntityId = @InventoryEntityId, "
    		+ "InventoryEntityElementId = @InventoryEntityElementId, "
    		+ "PlannedDispatchDate = @PlannedDispatchDate, "
    		+ "ValueInventoryTypeId = @ValueInventoryTypeId, "
    		+ "RelatedInventoryDocumentId = @RelatedInventoryDocumentId, "
    		+ "RelatedValueInventoryDocumentId = @RelatedValueInventoryDocumentId, "
    		+ "ValueInventoryEntityId = @ValueInventoryEntityId, "
    		+ "ValueInventoryEntityElementId = @ValueInventoryEntityElementId, "
    		+ "SettledNetValue = @SettledNetValue, "
    		+ "SettledGrossValue = @SettledGrossValue, "
    		+ "SystemCreateDate = @SystemCreateDate, "
    		+ "VarianceStatusId = @VarianceStatusId, "	
			+ "TotalTimeSpent = @TotalTimeSpent, "
			+ "DerivedFromDocumentId = @DerivedFromDocumentId,"
			+ "ConcernsEntityId = @ConcernsEntityId,"
            + "ConcernsEntityElementId = @ConcernsEntityElementId, "
            + "SalesTaxPolicyId = @SalesTaxPolicyId, "
            + "TaxationRate = @TaxationRate, "
            + "Tax = @Tax, "
            + "ValueInventoryLogState = @ValueInventoryLogState, "
            + "InventoryLogState = @InventoryLogState, "
            + "AuditedDocumentId = @AuditedDocumentId, " +
            "LinkedEntityId = @LinkedEntityId, " +
            "LinkedEntityElementId = @LinkedEntityElementId, "+
            "DefaultHeaderDiscountPercent = @DefaultHeaderDiscountPercent, " +
	        "CancelledSettlementGrossValue = @CancelledSettlementGrossValue, "+
	        "CancelledSettlementNetValue = @CancelledSettlementNetValue, "+
	
	        "CancelledGrossValue = @CancelledGrossValue, "+
	        "CancelledNetValue = @CancelledNetValue, "+
            "SelectedBudgetUseDefinitionId = @SelectedBudgetUseDefinitionId, " +
            "SelectedBudgetId = @SelectedBudgetId, " +
            "LinkedEntityElementLogState = @LinkedEntityElementLogState, " +
            "LinkedEntityElementLinesLogState = @LinkedEntityElementLinesLogState, " +
            "SplitFromDocumentId = @SplitFromDocumentId, " +
            "LinkedEntityElementLinesQuantityLogState = @LinkedEntityElementLinesQuantityLogState "
    		+ "where "
    		+ "DocumentId = @DocumentId"
		;

    /**
     * Writes only TotalTimeSpent; updateTotalTimeSpent runs it inline.
     */
    private static final String UpdateTimeSpentQuery = "update dbo_Document set TotalTimeSpent = @TotalTimeSpent where DocumentId = @DocumentId";
	
	/**
	 * Entity type id of documents. It is used as EntityId wherever party summaries, links and
	 * events are keyed by entity and element.
	 */
	private static final int DocumentEntityId = EntityType.Document.getValue();
	
	/** Inventory entry repository, created on first use */
    /** InventoryEntryRepository initialized only if needed.*/
	protected InventoryEntryRepository _inventoryEntryRepository;
	
	/**
	 * Set on first use by clearTempScopeLines, so it is null until temporary scope lines are first
	 * cleared.
	 */
	protected ProductScopeLineRepository _productScopeLineRepository; //Inicjalizowane leniwie.
	
	/**
	 * The helper repositories below are created once with this repository and shared by all its
	 * methods; most receive a null identity.
	 */
	protected final AddressCollectionRepository _addressCollectionRepository = new AddressCollectionRepository(null);
	/**
	 * Used by clearDocumentContent to delete the binary attribute values of documents.
	 */
	protected final AttributeBinaryValueRepository _attributeBinaryValueRepository = new AttributeBinaryValueRepository(null);
	/** Field with document party summary repository */
	protected final DocumentPartySummaryRepository _documentPartySummaryRepository = new DocumentPartySummaryRepository(null);
	/** Field with document product scope repository */
	protected final DocumentProductScopeRepository _documentProductScopeRepository = new DocumentProductScopeRepository();
	/** Field with inventory entry log repository */
	protected final InventoryEntryLogRepository _inventoryEntryLogRepository = new InventoryEntryLogRepository(null);
	
	/**
	 * Converts between party role ids and party summary ids. fillEntityWithData reads roles from
	 * summaries, insert and update create or look up summaries, and deletes remove them.
	 */
	protected final PartySummaryRepository _partySummaryRepository = new PartySummaryRepository();
	
	/** Field with product scope repository */
	protected final ProductScopeRepository _productScopeRepository = new ProductScopeRepository(null);
	
	/**
	 * Saves the signature collections of a document and, for a basic document, those of its
	 * related availability check document.
	 */
	protected final SignatureCollectionRepository _signatureCollectionRepository = new SignatureCollectionRepository(null);

	/**
	 * Protected constructor; instances come from Builder.build or from subclasses.
	 */
	protected DocumentRepository(RepositoryIdentity identity)
			throws Exception {
		super(identity);
	}
	
	/**
	 * Wyczyszczenie zawartości dokumentu (wraz z zakresami produktów).
	 * @param document
	 * @param documentId
	 */
	public void clearDocumentContent(Document document, Integer documentId) throws Exception {
		// Scopes are removed using the document's in-memory scope lists before the id-based
		// cleanup. The id-based cleanup itself removes only temporary scope lines, attributes,
		// sales promotions and budget logs.
		this.deleteScopes(document);
        clearDocumentContent(documentId);
	}
	
	/**
	 * Wyczyszczenie zawartości dokumentu.
	 * @param documentId
	 */
	public void clearDocumentContent(Integer documentId) throws Exception {
		
		// A null argument is not caught by the empty-string check in clearTempScopeLines, so the
		// call reaches ProductScopeLineRepository with null; that repository decides what null
		// selects.
		this.clearTempScopeLines(null);
		
		// The delete helpers take collections of ids, so the single id is wrapped in a one-element
		// list.
		List<Integer> documentIds = new ArrayList<Integer>();
		documentIds.add(documentId);
		
		//Usunięcie wpisów z tabel asocjancyjnych do zestawów cech dokumentu oraz wartości atrybutów dokumentu.
	    this._attributeBinaryValueRepository.deleteCollection(EntityType.Document.getValue(), documentIds);
		
		// Attribute values are deleted by document entity type and id, like the binary values
		// removed just before.
		final AttributeValueRepository attributeValueRepository =getAttributeValueRepository();
		attributeValueRepository.deleteCollection(EntityType.Document.getValue(), documentIds);
        
        //Sales promotion
        final SalesPromotionRepository salesPromotionRepository = new SalesPromotionRepository(null);
        // Sales promotion data of the document is deleted with the same one-element list.
        salesPromotionRepository.deleteForDocuments(documentIds);

		//Budget
		BudgetLogRepository budgetLogRepository = new BudgetLogRepository(null);
		// Budget logs are keyed by fact, here the document entity type and this id.
		budgetLogRepository.deleteBudgetLogsForFact(EntityType.Document.getValue(),documentId);
	}
	
	
	/**
	 * Usunięcie tymczasowych linii zakresów produktów.
	 * @param productScopeIdsString
	 */
	public void clearTempScopeLines (String productScopeIdsString ) throws Exception{
		//Pusty napis - nie ma czego czyścić.
		if(productScopeIdsString != null && productScopeIdsString.isEmpty()){
			// Only a non-null empty string returns here. getProductScopeIdsString yields empty
			// text for a document without scopes, so insert and update then skip clearing, while
			// null still goes on to the repository.
			return;
		}
		
		// The line repository is created on first use and kept in the field for later calls.
		if(this._productScopeLineRepository == null){
			this._productScopeLineRepository = new ProductScopeLineRepository(null);
		}
		this._productScopeLineRepository.clearTempScopeLines(productScopeIdsString);
	}

    @Override
    public void deleteCollection(List<Integer> idsCollection) throws Exception {
        // The ids are joined into comma-separated text, e.g. [3, 7] becomes "3,7", and that text
        // is reused in every IN list below.
        final String elementCollectionText = CSVUtil.arrayListToString(idsCollection);
        try {
            final DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            // The ids are substituted into the text rather than bound, because a single parameter
            // cannot hold several values.
            final String queryTemplate = "delete from dbo_Document where DocumentId in (@DocumentIdCollection)".replace(
                    "@DocumentIdCollection", elementCollectionText);
            
            query.setQueryTemplate(queryTemplate);
            
            //Start transakcji
            this._connector.beginTransaction();
            
            // The header rows are deleted first. Every later step runs between begin and commit,
            // so if any helper throws, the catch calls rollback and rethrows.
            this._connector.executeNonQuery(query);
                 
            //basic document lines
            final BasicDocumentLineRepository basicDocumentLineRepository = 
            		(BasicDocumentLineRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.BasicDocumentLine.getValue());
            
            // The line repository is fetched from RepositoryFactory by entity type and cast. Any
            // other type would throw ClassCastException, which the catch handles with a rollback.
            basicDocumentLineRepository.deleteLineCollection(elementCollectionText);
            
            // Inventory corrections of these documents are removed using the same id text.
            this._inventoryEntryLogRepository.deleteInventoryCorrectionsForDocuments(elementCollectionText);
             
            //Czyścimy scopy
            this.deleteScopesForDocuments(idsCollection);
            // Party summaries are removed first, then the link rows that point to them.
            this._partySummaryRepository.deletePartySummaryForDocuments(idsCollection);
            //partySummaryLink
            this.deleteDocumentPartySummaryForDocuments(idsCollection);
            
            //availability check document lines
            final AvailabilityCheckDocumentLineRepository availabilityCheckDocumentLineRepository = 
             		(AvailabilityCheckDocumentLineRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AvailabilityCheckDocumentLine.getValue());
             
            // Availability check lines are deleted the same way as basic document lines.
            availabilityCheckDocumentLineRepository.deleteLineCollection(elementCollectionText);
             
            //Sales promotion
            final SalesPromotionRepository salesPromotionRepository = new SalesPromotionRepository(null);
            salesPromotionRepository.deleteForDocuments(idsCollection);

            BudgetLogRepository budgetLogRepository = new BudgetLogRepository(null);
            // Budget logs of all the documents, keyed by the document entity type.
            budgetLogRepository.deleteBudgetLogsForFacts(EntityType.Document.getValue(),idsCollection);
			
            //Commit transakcji
            this._connector.commitTransaction();
            
        } catch (Exception e) {
        	// Any failure rolls back the transaction and rethrows the original exception
        	// unchanged.
        	this._connector.rollbackTransaction();
            throw e;
        }
    }
    
    /**
     * Removes the product scopes linked to one document by looking them up in the link table,
     * whereas deleteScopes works from the document's in-memory lists.
     */
    public void deleteDocumentScopes(final Integer documentId) throws Exception {
    	List<Integer> documentIds = new ArrayList<Integer>(1);
        documentIds.add(documentId);

        deleteScopesForDocuments(documentIds);
    }

    /**
     * Usunięcie zakresów produktów (również z kategoriami) dokumentu.
     * @param document
     */
    public void deleteScopes(final Document document) throws Exception {
        // Ids are collected from both the plain scope list and the list with categories; a null
        // list adds nothing.
        List<Integer> productScopeIds = new ArrayList<Integer>();

        List<ProductScope> scopes = document.getProductScopeList();
        if (scopes != null) {
            for (ProductScope scope : scopes) {
                Integer productScopeId = scope.getProductScopeId();
                productScopeIds.add(productScopeId);
            }
        }

        List<ProductScope> scopesWithCategory = document.getProductScopeWithCategoryList();
        if (scopesWithCategory != null) {
            for (ProductScope scope : scopesWithCategory) {
                Integer productScopeId = scope.getProductScopeId();
                productScopeIds.add(productScopeId);
            }
        }

        // With no scope ids nothing is deleted, not even link rows. Links are removed before the
        // scopes they point to.
        if (!productScopeIds.isEmpty()) {
            List<Integer> documentList = new ArrayList<Integer>(1);
            documentList.add(document.getDocumentId());
            this._documentProductScopeRepository.deleteDocumentsScopes(documentList);
            this._productScopeRepository.deleteScopes(productScopeIds);
        }
    }
    
    /**
     * Sprawdzenie czy dokument był splitowany
     * 
     * @return true, jeśli istnieje dokument wydzielony z danego dokumentu
     */
    public boolean documentWasSplit(final Integer documentId) throws LibraryException {
        // Binds the document id and asks whether any document records it as its split source.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue documentDefinitionIdParam = this.createParameter("@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentDefinitionIdParam);
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectSplitDocumentQuery);
        query.setParameterList(parameterList);
        
        Object result;
        result = this._connector.executeScalar(query);
        
        // executeScalar yields null when there is no row, so a non-null result means at least one
        // split document exists.
        return result != null;     
    }

    /**
     * Returns a map from product id to 0 or 1, or null when the query yields no usable row. If any
     * scope has an edit restriction attribute, the values come from the scope-based query.
     * Otherwise they come from the catalog-wide availability definition.
     */
    public Map<Integer, Integer> evaluateEditRestrictionAttribute(Integer productId, List<ProductScope> scopeList, Integer documentDefinitionId, Integer productCatalogId) throws Exception
    {
        // Stays null until the first usable row, so callers must handle null rather than an empty
        // map.
        Map<Integer, Integer> result = null;
        String additionalWhere = "";
        StringBuilder sb = new StringBuilder();

        StringBuilder psIdList = new StringBuilder();
        boolean restrictionOnScope = false;

        // Only scopes whose EditRestrictionAttributeId is set add their id. For example, scopes 3
        // (restricted), 5 (unrestricted) and 7 (restricted) give psIdList "3,7".
        if (scopeList != null)
        {
            boolean separate = false;
            for (int i = 0; i < scopeList.size(); i++)
            {
                ProductScope sc = scopeList.get(i);

                if (sc.getEditRestrictionAttributeId() != null)
                {
                    if (!restrictionOnScope)
                        restrictionOnScope = true;

                    // separate puts a comma before every id except the first.
                    if (separate)
                        psIdList.append(",");
                    else separate = true;

                    psIdList.append(sc.getProductScopeId());
                }
            }
        }

        // One restricted scope is enough to switch to the scope-based query.
        if (restrictionOnScope)
        {

            // The product filter is appended as text; without a product id, every product in the
            // scopes is returned.
            if (productId != null)
            {
                StringBuilder sbTemp = new StringBuilder();
                sbTemp.append("and ifnull(psl.ProductId, ifnull(pslt.ProductId, 0)) = ");
                sbTemp.append(productId);
                sbTemp.append(" \n");

                additionalWhere = sbTemp.toString();
            }

            // Value clamps the count of matching attribute rows into 0..1 with min(sum, 1) and
            // then max(..., 0), so three matches give 1 and none gives 0. A null
            // documentDefinitionId is written into the join as the text null.
            sb.append(("select \n" +
                    "ifnull(psl.ProductId, pslt.ProductId) as ProductId, \n" +
                    "max(min(sum(ifnull( \n" +
                    "            (atrb.AttributeValueTypeId = 4 and (ifnull(pstddav.AttributeEntryId, 1) = atrvbiz.Value) ) \n" +
                    "            or (atrvbiz.AttributeEntryId = pstddav.AttributeEntryId and atrb.AttributeValueTypeId = 5) \n" +
                    "   ,0)), 1), 0) as Value \n" +
                    "from dbo_ProductScope ps \n" +
                    "        left outer join dbo_ProductScopeLine psl on psl.ProductScopeId = ps.ProductScopeId \n" +
                    "        left outer join dbo_ProductScopeLineTmp pslt on pslt.ProductScopeId = ps.ProductScopeId \n" +
                    "        left outer join dbo_ProductScopeTypeDocumentDefinition pstdd on pstdd.ProductScopeTypeId = ps.ProductScopeTypeId and pstdd.DocumentDefinitionId = #documentDefinitionId# \n" +
                    "        left outer join dbo_ProductScopeTypeDocumentDefinitionAttributeValue pstddav on pstddav.ProductScopeTypeDocumentDefinitionId = pstdd.ProductScopeTypeDocumentDefinitionId \n" +
                    "        left outer join dbo_Attribute atrb on pstdd.EditRestrictionAttributeId = atrb.AttributeId \n" +
                    "        left outer join dbo_AttributeValue atrvbiz on atrvbiz.AttributeId = atrb.AttributeId and atrvbiz.EntityId = 264 and atrvbiz.EntityElementId = ifnull(psl.ProductScopeObjectId, pslt.ProductScopeObjectId) \n" +
                    "where  \n" +
                    "        pstdd.EditRestrictionAttributeId is not null and \n" +
                    "        ps.ProductScopeId in (#psIdList#) \n" +
                    "        #whereCondition# group by ifnull(psl.ProductId, pslt.ProductId) ").

                            replace("#documentDefinitionId#", String.valueOf(documentDefinitionId)).
                            replace("#psIdList#", psIdList.toString()).
                            replace("#whereCondition#", additionalWhere)
            );
        }
        else
        {
            // Without restricted scopes, the product filter targets prd.ProductId in the
            // catalog-wide query instead.
            if (productId != null)
            {
                StringBuilder sbTemp = new StringBuilder();
                sbTemp.append("and prd.ProductId = ");
                sbTemp.append(productId);
                sbTemp.append(" \n");

                additionalWhere = sbTemp.toString();
            }

            // The manager returns SQL fragments under the keys "wheres" and "joins" for this
            // definition and catalog; the literal 2 is the availability type passed to it.
            final DocumentAvailableProductDefinitionManager helper = DocumentAvailableProductDefinitionManager.getInstance();
            Map<String, String> stringsMap = helper.prepareDocumentAvailableProductDefinition(
                    documentDefinitionId, productCatalogId, 2);

            String whereStr = stringsMap.get("wheres");
            // A where text that starts with " and " loses its first "and", e.g. " and x = 1"
            // becomes "  x = 1", so it can sit inside ifnull(...) as a bare condition.
            int index = whereStr.indexOf(" and ");
            if (index == 0)
                whereStr = whereStr.replaceFirst("and", "");                                        //usunięcie początkowego "and"
            String joinString = stringsMap.get("joins");

            sb.append("select \n");
            sb.append("prd.ProductId, \n");
            sb.append("max(min(sum(ifnull( \n");
            // With no conditions the expression becomes 1, so every joined row counts and each
            // product in the catalog gets Value 1.
            if (whereStr.isEmpty())
                whereStr = "1";
            sb.append(whereStr);
            sb.append("   ,0)), 1), 0) as Value \n");
            sb.append("from \n");
            sb.append("   dbo_ProductCatalogEntry prdce \n");
            sb.append("   inner join dbo_Product prd on prd.ProductId = prdce.ProductId \n");
            sb.append(joinString);
            sb.append(" where \n");
            sb.append("   prdce.ProductCatalogId =  ");
            // The catalog id is appended as text, so a null id is written into the query as null.
            sb.append(productCatalogId);
            sb.append(" \n ");
            sb.append(additionalWhere);
            sb.append(" group by prd.ProductId \n");
        }

        // The finished text is executed directly, because every value is already embedded in it.
        IDataReader reader = this._connector.executeReader(sb.toString());

        final int productIdIdx = reader.getOrdinal("ProductId");
        final int valueIdx = reader.getOrdinal("Value");

        while (reader.nextResult())
        {
            Integer prodId = reader.getInt32(productIdIdx);
            Integer editRestriction = reader.getInt32(valueIdx);

            // Rows whose product id or value is null are skipped.
            if (prodId != null && editRestriction != null)
            {
                if (result == null)
                    result = new HashMap<Integer, Integer>();

                result.put(prodId, editRestriction);
            }
        }

        reader.close();

        return result;
    }


    @Override
    public boolean existsExecution(ActionMultiplicityMode actionMultiplicityMode, Integer documentDefintionId, Integer userId, Integer documentId, Integer clientPartyRoleId, Date startDate, Date endDate, Integer isEffective) throws LibraryException
    {
        // Delegates with null concerns and linked ids, so only documents whose concerns and linked
        // columns are null are counted.
        return this.existsExecution(actionMultiplicityMode, documentDefintionId, userId, documentId, clientPartyRoleId, startDate, endDate, null, null, null, null);
    }

    /**
     * Returns true when another non-deleted document of the same definition, user and client
     * already exists under the rules of the multiplicity mode. Multiple mode returns false without
     * querying. Every other mode builds a count query and compares the count with zero.
     */
    public boolean existsExecution(ActionMultiplicityMode actionMultiplicityMode, Integer documentDefintionId, Integer userId,
                                   Integer documentId, Integer clientPartyRoleId, Date startDate, Date endDate, Integer concernsEntityId,
                                   Integer concernsEntityElementId, Integer linkedEntityId, Integer linkedEntityElementId) throws LibraryException
    {
        boolean result = false;

        if (actionMultiplicityMode != ActionMultiplicityMode.Multiple)
        {
            DbExecuteSingleQuery existsDocument = new DbExecuteSingleQuery();

            StringBuilder sb = new StringBuilder();

            // @DocumentId lets the current document leave itself out of the count; a null id
            // counts every match.
            existsDocument.addSingleParameter("@DocumentId", DbType.Integer, documentId);
            existsDocument.addSingleParameter("@DocumentDefinitionId", DbType.Integer, documentDefintionId);
            existsDocument.addSingleParameter("@UserId", DbType.Integer, userId);
            existsDocument.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
            // The deleted marker id feeds the left join, and rows whose status carries it are
            // dropped by sm.StatusMarkerId is null.
            existsDocument.addSingleParameter("@DeletedStatusMarker", DbType.Integer, StatusMarkerDefinition.Deleted.getValue());

            switch (actionMultiplicityMode)
            {
                // Both modes build the same query, and both restrict to the given
                // client.
                case Once:
                case OnceWithinTheScheduleLine:
                {
                    // Both dates must be present to use the range; if either is missing, the
                    // schedule window decides instead.
                    if (startDate != null && endDate != null)
                    {
                        sb.append("select \n");
                        sb.append("  count(1) \n");
                        sb.append("from \n");
                        sb.append("  dbo_Document doc \n");
                        sb.append("  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @UserId \n");
                        sb.append("  inner join dbo_PartySummary pscl on pscl.PartySummaryId = doc.ClientPartySummaryId and pscl.PartyRoleId = @ClientPartyRoleId \n");
                        sb.append("  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n");
                        sb.append("where \n");
                        sb.append("  doc.DocumentDefinitionId = @DocumentDefinitionId \n");
                        sb.append("  and (@DocumentId is null or doc.DocumentId != @DocumentId ) \n");
                        sb.append("  and datetime(doc.CreateDate) between datetime(IFNULL(@DateStart, doc.CreateDate)) and datetime(IFNULL(@DateEnd, doc.CreateDate)) \n");
                        sb.append("  and sm.StatusMarkerId is null \n");

                        existsDocument.addSingleParameter("@DateStart", DbType.DateTime, startDate);
                        existsDocument.addSingleParameter("@DateEnd", DbType.DateTime, endDate);
                    }
                    else
                    {
                        // Without a complete range, documents count only within a schedule row
                        // that is active now, and its DateEnd falls back to the document's
                        // CreateDate.
                        sb.append("select \n");
                        sb.append("  count(1) \n");
                        sb.append("from \n");
                        sb.append("  dbo_Document doc \n");
                        sb.append("  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @UserId \n");
                        sb.append("  inner join dbo_PartySummary pscl on pscl.PartySummaryId = doc.ClientPartySummaryId and pscl.PartyRoleId = @ClientPartyRoleId \n");
                        sb.append("  inner join dbo_ActionDefinitionSchedule ads on ads.EntityId = 109 and ads.ActionDefinitionId = doc.DocumentDefinitionId \n");
                        sb.append("     and datetime('now', 'localtime') between datetime(ads.DateStart) and datetime(ifnull(ads.DateEnd, doc.CreateDate)) ");
                        sb.append("  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n");
                        sb.append("where \n");
                        sb.append("  doc.DocumentDefinitionId = @DocumentDefinitionId \n");
                        sb.append("  and (@DocumentId is null or doc.DocumentId != @DocumentId ) \n");
                        sb.append("  and datetime(doc.CreateDate) between datetime(ads.DateStart) and datetime(IFNULL(ads.DateEnd, doc.CreateDate)) \n");
                        sb.append("  and sm.StatusMarkerId is null \n");
                    }
                    break;
                }
                // Period modes count documents created in the current period of the type
                // configured on the definition; no date parameters are bound.
                case OnceWithinPeriod:
                case OnceEffectiveWithinPeriod:
                {
                    sb.append("select \n");
                    sb.append("  count(1) \n");
                    sb.append("from \n");
                    sb.append("  dbo_Document doc \n");
                    sb.append("  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @UserId \n");
                    sb.append("  inner join dbo_PartySummary pscl on pscl.PartySummaryId = doc.ClientPartySummaryId and pscl.PartyRoleId = @ClientPartyRoleId \n");
                    sb.append("  inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId \n");
                    sb.append("  inner join dbo_TimePeriod tp on tp.TimePeriodTypeId = docd.ActionMultiplicityTimePeriodTypeId and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate) \n");
                    sb.append("  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n");
                    sb.append("where \n");
                    sb.append("  docd.DocumentDefinitionId = @DocumentDefinitionId \n");
                    sb.append("  and (@DocumentId is null or doc.DocumentId != @DocumentId ) \n");
                    sb.append("  and date(doc.CreateDate) between date(tp.StartDate) and date(tp.EndDate) \n");
                    sb.append("  and sm.StatusMarkerId is null \n");

                    break;
                }
                // Remaining modes use the range with optional bounds. A null startDate or endDate
                // is replaced by the row's CreateDate, which leaves that side open, and with both
                // null documents of any date count.
                default:
                {
                    sb.append("select \n");
                    sb.append("  count(1) \n");
                    sb.append("from \n");
                    sb.append("  dbo_Document doc \n");
                    sb.append("  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @UserId \n");
                    sb.append("  inner join dbo_PartySummary pscl on pscl.PartySummaryId = doc.ClientPartySummaryId and pscl.PartyRoleId = @ClientPartyRoleId \n");
                    sb.append("  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n");
                    sb.append("where \n");
                    sb.append("  doc.DocumentDefinitionId = @DocumentDefinitionId \n");
                    sb.append("  and (@DocumentId is null or doc.DocumentId != @DocumentId ) \n");
                    sb.append("  and datetime(doc.CreateDate) between datetime(IFNULL(@DateStart, doc.CreateDate)) and datetime(IFNULL(@DateEnd, doc.CreateDate)) \n");
                    sb.append("  and sm.StatusMarkerId is null \n");

                    existsDocument.addSingleParameter("@DateStart", DbType.DateTime, startDate);
                    existsDocument.addSingleParameter("@DateEnd", DbType.DateTime, endDate);
                    break;
                }
            }

            // The concerns pair is decided by the element id alone. A null element id requires
            // both columns to be null, even when concernsEntityId is given.
            if (concernsEntityElementId == null)
            {
                sb.append("  and doc.ConcernsEntityId is null \n");
                sb.append("  and doc.ConcernsEntityElementId is null \n");
            }
            else
            {
                sb.append("  and doc.ConcernsEntityId = @ConcernsEntityId \n");
                sb.append("  and doc.ConcernsEntityElementId = @ConcernsEntityElementId \n");

                existsDocument.addSingleParameter("@ConcernsEntityId", DbType.Integer, concernsEntityId);
                existsDocument.addSingleParameter("@ConcernsEntityElementId", DbType.Integer, concernsEntityElementId);
            }

            // The linked pair follows the same rule, keyed on linkedEntityElementId.
            if (linkedEntityElementId == null)
            {
                sb.append("  and doc.LinkedEntityId is null \n");
                sb.append("  and doc.LinkedEntityElementId is null \n");
            }
            else
            {
                sb.append("  and doc.LinkedEntityId = @LinkedEntityId \n");
                sb.append("  and doc.LinkedEntityElementId = @LinkedEntityElementId \n");

                existsDocument.addSingleParameter("@LinkedEntityId", DbType.Integer, linkedEntityId);
                existsDocument.addSingleParameter("@LinkedEntityElementId", DbType.Integer, linkedEntityElementId);
            }

            existsDocument.setQueryTemplate(sb.toString());

            // COUNT(1) without GROUP BY returns one row, so the scalar is the number of matching
            // documents.
            Integer value = (Integer)this._connector.executeScalar(existsDocument);

            result = value.intValue() > 0;
        }

        return result;
    }

    /**
     * Odczytuje obiekt o wskazanym identyfikatorze.
     *
     * @param entityIdentity Odwołanie do obiektu.
     * @throws Exception
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        // The reader runs the interim or the regular select, depending on the
        // ProposedTaskExecution key.
        IDataReader dataReader = this.prepareDataReader(entityIdentity);

        Document entity = null;

        try
        {
        // With no row there is no document, and the method returns null.
        if (dataReader.nextResult())
        {
            // The stereotype column picks the concrete Document subclass; an unknown stereotype
            // throws.
            entity = createDocumentEntity(dataReader);

            // Attribute behaviour refresh is switched off on the new entity before its fields are
            // filled.
            entity.setCanRefreshAttributesBehaviors(false);

            // The entity is marked Unchanged before the fill; a second reset at the end clears any
            // change the fill and load steps mark.
            entity.setState(EntityState.Unchanged);

            Map<String, Object> keys = entityIdentity.getKeys();

            Object loadDetail = keys.get("LoadDetails");

            boolean lineItems;

            // LoadDetails that is absent or true loads details. A value of any type other than
            // Boolean throws ClassCastException.
            if (loadDetail == null || ((Boolean)loadDetail).booleanValue())
            {
                lineItems = true;
            }
            else
            {
                lineItems = false;
            }

            // Details include party summaries, budget locks, inventory details and the related
            // basic document ids.
            this.fillEntityWithData(entity, dataReader, lineItems);

            Object onlyHeader = keys.get("OnlyHeader");

            // OnlyHeader is read independently of LoadDetails, and only an explicit true skips
            // lines. For example, LoadDetails=false with OnlyHeader absent skips details but still
            // loads lines.
            if (onlyHeader != null && ((Boolean)onlyHeader).booleanValue())
            {
                lineItems = false;
            }
            else
            {
                lineItems = true;
            }

            if (lineItems)
            {
                entity.loadLines();
            }

            // The post-load hook runs after the lines. The state is then reset to Unchanged, so
            // changes marked during filling and loading do not count as edits.
            entity.afterLoadFromDatabase();

            entity.setState(EntityState.Unchanged);
        }
        else
        {
            dataReader.close();
        }
        }
        finally
        {
            dataReader.close();
        }

        return entity;
    }

    /**
     * Odczytuje Document na podstawie identyfikatora
     *
     * @param documentId               Identyfikator Document.
     */
    @Override
    public Document find(Integer documentId, Integer additionalElementId) throws Exception
    {
        // Wraps the id under the key "Id" without LoadDetails or OnlyHeader, so both details and
        // lines are loaded.
        EntityIdentity entityIdentity = new EntityIdentity("Id", documentId);

        Document result = (Document)this.find(entityIdentity);

        return result;
    }

    /**
     * Returns the availability check document id recorded on a document, or null when the column
     * is null or no row matches.
     */
    public Integer getAvailabilityCheckDocumentId(Integer documentId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@DocumentId", DbType.Integer, documentId);
        parameterList.add(identifier);

        // A null scalar casts to a null Integer, so a missing document gives null rather than an
        // exception.
        query.setQueryTemplate("SELECT RelatedAvailabilityDocumentId FROM dbo_Document WHERE DocumentId = @DocumentId ");
        query.setParameterList(parameterList);

        Integer result = (Integer)_connector.executeScalar(query);

        return result;
    }

    /**
     * Finds an availability check document of the definition in the communication and catalog that
     * has no linked entity. The query has no ORDER BY, so with several matches the first row the
     * database returns is used.
     */
    public Integer getAvailabiltityCheckDocumentIdInCurrentCommunication(Integer documentDefinitionId, Integer communicationId, Integer productCatalogId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentDefinitionIdParam = createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(communicationIdParam);

        DbParameterSingleValue productCatalogIdParam = createParameter("@ProductCatalogId", DbType.Integer, productCatalogId);
        parameterList.add(productCatalogIdParam);

        query.setQueryTemplate("SELECT DocumentId FROM dbo_Document WHERE DocumentDefinitionId = @DocumentDefinitionId AND CommunicationId = @CommunicationId AND ProductCatalogId = @ProductCatalogId AND LinkedEntityId is null AND LinkedEntityElementId is null");
        query.setParameterList(parameterList);

        Object value = _connector.executeScalar(query);

        return (Integer) value;
    }

    /**
     * Maps each definition id to its available catalogs, for definitions with
     * AllowMultipleExecutionInCommunication = 0. Explicit assignments are used, and product-type
     * matching applies only to a definition that has no explicit assignment to an available
     * catalog. For example, rows (10,1), (10,2), (11,1) give {10: [1, 2], 11: [1]}.
     */
    public SparseArray<List<Integer>> getAvailableProductCatalogByDocumentDefinition() throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        query.setQueryTemplate("select " +
                " distinct " +
                "   docacd.DocumentDefinitionId as DocumentDefinitionId, " +
                "   prdc.ProductCatalogId as ProductCatalogId " +
                "from " +
                "   dbo_ProductCatalog prdc " +
                "   inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId" +
                "   inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = docacd.DocumentDefinitionId" +
                " where " +
                "   docd.AllowMultipleExecutionInCommunication = 0 " +
                "   and prdc.IsAvailable = 1 " +
                "union " +
                "   select distinct " +
                "   docd.DocumentDefinitionId as DocumentDefinitionId, " +
                "   prdc.ProductCatalogId as ProductCatalogId " +
                "from " +
                "    dbo_ProductCatalog prdc " +
                "   inner join dbo_DocumentDefinition docd on  docd.ProductTypeId = prdc.ContainsProductTypeId" +
                " where " +
                "    prdc.IsAvailable = 1" +
                " and docd.AllowMultipleExecutionInCommunication = 0 " +
                "   and not exists " +
                "        ( " +
                "                   select " +
                "            1 " +
                "        from dbo_ProductCatalog prdc " +
                "            inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId" +
                "        where " +
                "             docacd.DocumentDefinitionId = docd.DocumentDefinitionId" +
                "            and prdc.IsAvailable = 1" +
                "        )");

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        final SparseArray<List<Integer>> result = new SparseArray<List<Integer>>();

        final int documentDefinitionIdOrdinal = reader.getOrdinal("DocumentDefinitionId");
        final int productCatalogIdOrdinal = reader.getOrdinal("ProductCatalogId");

        while (reader.nextResult())
        {
            Integer documentDefinitionId = reader.getInt32(documentDefinitionIdOrdinal);
            Integer productCatalogId = reader.getInt32(productCatalogIdOrdinal);

            // The first row for a definition creates its list and later rows add to it.
            // SparseArray.append also accepts keys that arrive out of order.
            List<Integer> list = result.get(documentDefinitionId);

            if (list == null)
            {
                list = new ArrayList<Integer>();
                result.append(documentDefinitionId, list);
            }

            list.add(productCatalogId);
        }
        reader.close();

        return result;
    }

    /**
     * Single-definition version of the same rule: the explicitly assigned available catalogs, or,
     * when there are none, the catalogs matched by product type.
     */
    public List<Integer> getAvailableProductCatalogForDocumentDefinition(Integer documentDefinitionId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(documentDefinitionIdParam);

        query.setQueryTemplate("select " +
                " distinct " +
                "   prdc.ProductCatalogId as ProductCatalogId " +
                "from " +
                "   dbo_ProductCatalog prdc " +
                "   inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId " +
                " where " +
                "   docacd.DocumentDefinitionId = @DocumentDefinitionId " +
                "   and prdc.IsAvailable = 1 " +
                "union " +
                "   select distinct " +
                "   prdc.ProductCatalogId as ProductCatalogId " +
                "from " +
                "    dbo_ProductCatalog prdc " +
                "   inner join dbo_DocumentDefinition docd on  docd.ProductTypeId = prdc.ContainsProductTypeId " +
                " where " +
                "   docd.DocumentDefinitionId = @DocumentDefinitionId " +
                "   and prdc.IsAvailable = 1" +
                "   and not exists " +
                "        ( " +
                "                   select " +
                "            1 " +
                "        from dbo_ProductCatalog prdc " +
                "            inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId " +
                "        where " +
                "             docacd.DocumentDefinitionId = @DocumentDefinitionId " +
                "            and prdc.IsAvailable = 1 " +
                "        )");

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        final List<Integer> result = new ArrayList<Integer>();

        final int productCatalogIdOrdinal = reader.getOrdinal("ProductCatalogId");

        while (reader.nextResult())
        {
            Integer productCatalogId = reader.getInt32(productCatalogIdOrdinal);

            result.add(productCatalogId);
        }
        reader.close();

        return result;
    }

    /**
     * Returns the id of a document whose RelatedAvailabilityDocumentId is the given id. With limit
     * 1 and no ordering, one of several matches is returned.
     */
    public Integer getBasicDocument(Integer availabilityDocumentId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@AvailabilityDocumentId", DbType.Integer, availabilityDocumentId);
        parameterList.add(identifier);

        query.setQueryTemplate("SELECT DocumentId FROM dbo_Document WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId limit 1");
        query.setParameterList(parameterList);

        Integer result = (Integer)_connector.executeScalar(query);

        return result;
    }

    /**
     * Definition id of a document that points to the given availability document, or null when no
     * document does.
     */
    @SuppressWarnings("unused")
    public Integer getBasicDocumentDefinitionId(Integer availabilityDocumentId)
            throws LibraryException
    {
        Integer result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue availabiltiyDocumentIdParam = this.createParameter("@AvailabilityDocumentId", DbType.Integer, availabilityDocumentId);
        parameterList.add(availabiltiyDocumentIdParam);

        String queryStr = "SELECT DocumentDefinitionId " +
                "FROM dbo_Document " +
                "WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId " +
                "limit 1";

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        Object scalar = this._connector.executeScalar(query);
        result = (Integer)scalar;

        return result;
    }

    /**
     * Lists every document that points to the availability document, optionally narrowed to
     * documentIds.
     */
    @SuppressWarnings("unused")
    public List<Integer> getBasicDocumentIds(Integer availabilityDocumentId, String documentIds)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue availabiltiyDocumentIdParam = this.createParameter("@AvailabilityDocumentId", DbType.Integer, availabilityDocumentId);
        parameterList.add(availabiltiyDocumentIdParam);

        StringBuilder queryTextBuilder = new StringBuilder();
        final String queryStr = "SELECT DocumentId " +
                "FROM dbo_Document " +
                "WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId ";

        queryTextBuilder.append(queryStr);

        // "-1" means no restriction to particular documents
        if(documentIds != null && !documentIds.isEmpty()&& !documentIds.equals("-1"))
        {
            // documentIds is inserted as raw text, e.g. "4,9" gives "and DocumentId in (4,9)";
            // null or empty text adds no filter.
            queryTextBuilder.append(" and DocumentId in (");
            queryTextBuilder.append(documentIds);
            queryTextBuilder.append(")");
        }

        query.setQueryTemplate(queryTextBuilder.toString());
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        List<Integer> result = new ArrayList<Integer>();

        int documentIdOrdinal = reader.getOrdinal("DocumentId");

        while (reader.nextResult())
        {
            Integer documentId = reader.getInt32(documentIdOrdinal);
            result.add(documentId);
        }

        reader.close();

        return result;
    }

    /**
     * Reads CreateDate as stored text, with the id concatenated into the SQL, and converts it with
     * DateFormatter.parseDateTime.
     */
    @SuppressWarnings("unused")
    public Date getDocumentCreateDate(Integer documentId)
            throws Exception
    {
        String documentIdText = String.valueOf(documentId);
        String queryResult = (String)this._connector.executeScalar("SELECT CreateDate FROM dbo_Document WHERE DocumentId = " + documentIdText);
        Date createDate = DateFormatter.getInstance().parseDateTime(queryResult);
        return createDate;
    }

    /**
     * Returns null when no document has this id.
     */
    public Integer getDocumentDefinitionId(Integer documentId) throws LibraryException
    {
        DbExecuteSingleQuery queryDocumentDefinitionId = new DbExecuteSingleQuery();
        queryDocumentDefinitionId.setQueryTemplate("SELECT DocumentDefinitionId FROM dbo_Document " +
                "WHERE DocumentId = @DocumentId ");
        queryDocumentDefinitionId.addSingleParameter("@DocumentId", DbType.Integer, documentId);

        Integer result = (Integer)this._connector.executeScalar(queryDocumentDefinitionId);

        return result;
    }

    public String getDocumentNumber(Integer documentId) throws Exception
    {
        String result = null;

        // A null id returns null without running a query.
        if(documentId != null)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery("select DocumentNumber from dbo_Document where DocumentId = @DocumentId");
            query.addSingleParameter("@DocumentId", DbType.Integer, documentId);
            Object scalar = this._connector.executeScalar(query);

            if(scalar != null)
            {
                result = (String)scalar;
            }
        }

        return result;
    }

    /**
     * Null when the document does not exist or has no status.
     */
    public Integer getDocumentStatus(Integer documentId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentIdParam = new DbParameterSingleValue("@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentIdParam);
        query.setQueryTemplate("select StatusId from dbo_Document where DocumentId = @DocumentId");
        query.setParameterList(parameterList);

        Integer result = null;

        Object scalar = this._connector.executeScalar(query);

        if (scalar != null)
        {
            result = (Integer)scalar;
        }

        return result;
    }

    /**
     * Sums today's totals of the client's other documents that have the same inventory type and
     * stereotype. With stereotype 1 the after-discount values are summed, otherwise the plain
     * values. isCalculateNetto chooses net or gross, so net with stereotype 1 sums
     * NetValueAfterDiscount.
     */
    public BigDecimal getDocumentsValue(Integer documentId, Integer documentStereotypeId, Integer inventoryTypeId, boolean isCalculateNetto, Integer clientPartyPartRoleId)
            throws LibraryException {

        BigDecimal result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentIdParam = this
                .createParameter("@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentIdParam);

        DbParameterSingleValue documentStereotypeIdParam = this
                .createParameter("@DocumentStereotypeId", DbType.Integer, documentStereotypeId);
        parameterList.add(documentStereotypeIdParam);

        DbParameterSingleValue inventoryTypeIdParam = this
                .createParameter("@InventoryTypeId", DbType.Integer, inventoryTypeId);
        parameterList.add(inventoryTypeIdParam);

        // The flag is bound as 1 or 0, because the query tests @IsNetValue=1.
        DbParameterSingleValue isNetValueParam = this
                .createParameter("@IsNetValue", DbType.Integer, (isCalculateNetto ? 1 : 0));
        parameterList.add(isNetValueParam);

        DbParameterSingleValue clientPartyPartRoleIdParam = this
                .createParameter("@ClientPartyPartRoleId", DbType.Integer, clientPartyPartRoleId);
        parameterList.add(clientPartyPartRoleIdParam);

        // date('now') has no 'localtime' modifier here, so SQLite compares CreateDate with the
        // current UTC date.
        String queryStr = "select \n" +
                "	case when (@DocumentStereotypeId = 1) \n" +
                "	then \n" +
                "	round(sum(ifnull(case when @IsNetValue=1 then doc.NetValueAfterDiscount else doc.GrossValueAfterDiscount end, 0)),2) \n" +
                "	else \n" +
                "	round(sum(ifnull(case when @IsNetValue=1 then doc.NetValue else doc.GrossValue end, 0)),2 ) \n" +
                "	end as Value \n" +
                "from  \n" +
                "	dbo_Document doc \n" +
                "	join dbo_Documentdefinition dd on dd.DocumentdefinitionId = doc.DocumentdefinitionId \n" +
                "	join dbo_PartySummary ps on ps.PartySummaryId = doc.ClientPartySummaryId and ps.PartyRoleId = @ClientPartyPartRoleId \n" +
                "	join dbo_AppParameterValue pv on pv.ContextEntityElementId = dd.DocumentdefinitionId and pv.AppParameterId = 167 \n" +
                "	join dbo_AttributeValue av on av.EntityElementId = pv.AppParameterValueId and av.EntityId = 285 and av.AttributeId = -358 \n" +
                "where \n" +
                "	dd.InventoryTypeId = @InventoryTypeId " +
                "	and dd.DocumentStereotypeId = @DocumentStereotypeId " +
                "	and doc.StatusId IN (SELECT sm.StatusId FROM dbo_StatusMarker sm WHERE sm.StatusMarkerDefinitionId IN (1,2,4)) " +
                "	and doc.DocumentId <> @DocumentId " +
                "	and av.Value = 1" +
                "	and date(doc.CreateDate) = date('now')";

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        // SQLite's sum over zero rows is NULL, so when no document qualifies the method returns
        // null, not zero.
        Object scalar = this._connector.executeScalar(query);

        if (scalar != null)
        {
            result = (BigDecimal)scalar;
        }

        return result;
    }

    /**
     * Returns the newest document by CreateDate of one definition for one customer, optionally
     * limited to a creator, to the current period of a type and to a catalog. Concerns ids are
     * compared through ifnull(..., 0), so null matches null or 0.
     */
    public Integer getLastDocumentId(Integer customerPartyRoleId, Integer creatorPartyRoleId, Integer timePeriodTypeId, Integer documentDefinitionId, Integer productCatalogId, Integer concernsEntityId,
                                     Integer concernsEntityElementId) throws LibraryException
    {
        Integer result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue productCatalogIdParam = this
                .createParameter("@ProductCatalogId", DbType.Integer, productCatalogId);
        parameterList.add(productCatalogIdParam);

        DbParameterSingleValue documentDefinitionIdParam = this
                .createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue customerPartyRoleIdParam = this
                .createParameter("@CustomerPartyRoleId", DbType.Integer, customerPartyRoleId);
        parameterList.add(customerPartyRoleIdParam);

        DbParameterSingleValue concernsEntityIdParam = this
                .createParameter("@ConcernsEntityId", DbType.Integer, concernsEntityId);
        parameterList.add(concernsEntityIdParam);

        DbParameterSingleValue concernsEntityElementIdParam = this
                .createParameter("@ConcernsEntityElementId", DbType.Integer, concernsEntityElementId);
        parameterList.add(concernsEntityElementIdParam);

        String queryStr =
                "SELECT DocumentId " +
                        "FROM dbo_Document doc " +
                        "join dbo_StatusMarker sm on doc.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId in (5, 6) " +
                        "join dbo_PartySummary pars on doc.ClientPartySummaryId = pars.PartySummaryId and pars.PartyRoleId = @CustomerPartyRoleId " +
                        "#UserJoin#" +
                        "#TimePeriodJoin#" +
                        "WHERE doc.DocumentDefinitionId = @DocumentDefinitionId " +
                        "AND (doc.ProductCatalogId = @ProductCatalogId  OR @ProductCatalogId is null)" +
                        "and ifnull(doc.ConcernsEntityId, 0) = ifnull(@ConcernsEntityId, 0) " +
                        "and ifnull(doc.ConcernsEntityElementId, 0) = ifnull(@ConcernsEntityElementId, 0) " +
                        "ORDER BY CreateDate DESC LIMIT 1";

        // A creator adds its join and parameter; otherwise the placeholder is removed.
        if (creatorPartyRoleId != null)
        {
            queryStr = queryStr.replace("#UserJoin#", "join dbo_PartySummary upars on doc.CreatorPartySummaryId = upars.PartySummaryId and upars.PartyRoleId = @CreatorPartyRoleId ");

            DbParameterSingleValue creatorPartyRoleIdParam = this
                    .createParameter("@CreatorPartyRoleId", DbType.Integer, creatorPartyRoleId);
            parameterList.add(creatorPartyRoleIdParam);
        }
        else
        {
            queryStr = queryStr.replace("#UserJoin#", "");
        }

        // A period type adds the join that keeps documents created in the current period of that
        // type; otherwise the placeholder is removed.
        if (timePeriodTypeId != null)
        {
            queryStr = queryStr.replace("#TimePeriodJoin#", "join dbo_TimePeriod tp on date(doc.CreateDate) between date(tp.StartDate) and date(tp.EndDate) and tp.TimePeriodTypeId = @TimePeriodTypeId and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate) ");

            DbParameterSingleValue timePeriodTypeIdParam = this
                    .createParameter("@TimePeriodTypeId", DbType.Integer, timePeriodTypeId);
            parameterList.add(timePeriodTypeIdParam);
        }
        else
        {
            queryStr = queryStr.replace("#TimePeriodJoin#", "");
        }

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        Object scalar = this._connector.executeScalar(query);

        if (scalar != null)
        {
            result = (Integer)scalar;
        }

        return result;
    }

    /**
     * Takes the next id for dbo_Document from the table pool, so a new header has its id before
     * the insert.
     */
    public int getNextDocumentId()
            throws Exception
    {
        TablePoolRepository tablePoolRepository;
        tablePoolRepository = new TablePoolRepository(null);

        TablePool pool = tablePoolRepository.getNextUniqueId("dbo_Document");

        int result = pool.getTableUniqueId();

        return result;
    }

    /**
     * Null when the product is not in the catalog.
     */
    public Integer getProductCatalogEntryId(Integer productCatalogId, Integer productId) throws LibraryException
    {

        Integer result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue productCatalogIdParam = this.createParameter(
                "@ProductCatalogId", DbType.Integer, productCatalogId);
        parameterList.add(productCatalogIdParam);

        DbParameterSingleValue productIdParam = this.createParameter(
                "@ProductId", DbType.Integer, productId);
        parameterList.add(productIdParam);

        String queryStr =
                "Select " +
                        "	ProductCatalogEntryId from " +
                        "	dbo_ProductCatalogEntry " +
                        "where " +
                        "ProductCatalogId = @ProductCatalogId and ProductId = @ProductId";

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        Object scalar = this._connector.executeScalar(query);
        if (scalar != null)
        {
            result = (Integer)scalar;
        }

        return result;
    }

    /**
     * Picks the smallest available catalog id, e.g. [7, 3, 5] gives 3; null when no catalog is
     * available.
     */
    public Integer getProductCatalogId(Integer documentDefinitionId)
            throws Exception
    {
        Integer result = null;

        List<Integer> list = this.getAvailableProductCatalogForDocumentDefinition(documentDefinitionId);

        if (list != null && !list.isEmpty())
        {
            result = Collections.min(list);
        }

        return (result);
    }

    /**
     * Null when the document does not exist or has no catalog.
     */
    public Integer getProductCatalogIdForDocument(Integer documentId) throws Exception
    {

        Integer result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentIdParam = this.createParameter(
                "@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentIdParam);

        String queryStr =
                "Select " +
                        "	ProductCatalogId from " +
                        "	dbo_Document " +
                        "where " +
                        "DocumentId = @DocumentId";

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        Object scalar = this._connector.executeScalar(query);
        if (scalar != null)
        {
            result = (Integer)scalar;
        }

        return result;
    }

    /**
     * Returns the distinct ids of the products a sales promotion definition covers. Product sets
     * and product scope types are expanded through subqueries from the sales promotion and product
     * scope repositories. The CASE then takes the product id from whichever source the object row
     * uses.
     */
    public List<Integer> getProductWithPromotion(Integer salesPromotionDefinitionId, Document document) throws Exception{

        List<Integer> result = new ArrayList<Integer>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue salesPromotionDefinitionIdParam = this.createParameter(
                "@SalesPromotionDefinitionId", DbType.Integer, salesPromotionDefinitionId);
        parameterList.add(salesPromotionDefinitionIdParam);

        String queryStr =
                "	select distinct\n" +
                        "	prdce.ProductId as ProductId\n" +
                        "			from\n" +
                        "	dbo_SalesPromotionObjectDefinition spod\n" +
                        "	left outer join #ProductSetEntry# prdse on spod.EntityId = 187 and spod.EntityElementId = prdse.ProductSetId\n" +
                        "	left outer join #ProductScopeEntry# pse on spod.EntityId = 255 and spod.EntityElementId = pse.ProductScopeTypeId\n" +
                        "	join dbo_ProductCatalogEntry prdce on\n" +
                        "	case\n" +
                        "	when spod.EntityId = 187 and prdse.EntityId = 82 then prdse.EntityElementId\n" +
                        "	when spod.EntityId = 255 and pse.EntityId = 82 then pse.EntityElementId\n" +
                        "	when spod.EntityId = 82 then spod.EntityElementId\n" +
                        "	else null\n" +
                        "	end = prdce.ProductId\n" +
                        "			where\n" +
                        "	spod.SalesPromotionDefinitionId = @SalesPromotionDefinitionId";

        // The sales promotion repository is fetched from the factory, cast, and asked to build the
        // product set subquery for this definition.
        SalesPromotionRepository salesPromotionRepository = (SalesPromotionRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.SalesPromotion.getValue());
        String productSetEntryQuery = salesPromotionRepository.prepareProductSetQuery(salesPromotionDefinitionId);

        queryStr = queryStr.replace("#ProductSetEntry#", productSetEntryQuery);

        ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);
        // The scope subquery depends on the document as well as on the promotion definition.
        String productScopeEntryReplace = productScopeRepository.preapreProductScopeEntryQuery(document, Collections.singletonList(salesPromotionDefinitionId));

        queryStr = queryStr.replace("#ProductScopeEntry#", productScopeEntryReplace);


        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);
        // Catalog entries are joined without a catalog filter, so a product found in any catalog
        // is returned.
        IDataReader reader = this._connector.executeReader(query);
        final int productIdIdx = reader.getOrdinal("ProductId");
        while (reader.nextResult())
        {
            final Integer prodId = reader.getInt32(productIdIdx);
            result.add(prodId);
        }

        reader.close();

        return result;
    }

    /**
     * Returns the target status mapped from a source status between two workflows, or null when no
     * mapping exists.
     */
    @SuppressWarnings("unused")
    @Nullable
    public Integer getStatusFromDependency(Integer sourceDocumentStatusWorkflowDefinitionId, Integer relatedDocumentStatusWorkflowDefinitionId, Integer sourceDocumentStatusId)
            throws LibraryException
    {
        Object value = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue sourceStatusWorkflowDefinitionId = this.createParameter("@SourceStatusWorkflowDefinitionId", DbType.Integer, sourceDocumentStatusWorkflowDefinitionId);
        parameterList.add(sourceStatusWorkflowDefinitionId);

        DbParameterSingleValue sourceStatusId = this.createParameter("@SourceStatusId", DbType.Integer, sourceDocumentStatusId);
        parameterList.add(sourceStatusId);

        DbParameterSingleValue targetStatusWorkflowDefinitionId = this.createParameter("@TargetStatusWorkflowDefinitionId", DbType.Integer, relatedDocumentStatusWorkflowDefinitionId);
        parameterList.add(targetStatusWorkflowDefinitionId);

        String queryText = "select " +
                "	TargetStatusId from dbo_StatusWorkflowDependenceElement where " +
                "	StatusWorkflowDependenceDefinitionId = 2" +
                "	and StatusWorkflowDependenceTypeId = 1 " +
                "	and SourceStatusWorkflowDefinitionId = @SourceStatusWorkflowDefinitionId " +
                "	and SourceStatusId = @SourceStatusId " +
                "	and TargetStatusWorkflowDefinitionId = @TargetStatusWorkflowDefinitionId limit 1";

        query.setQueryTemplate(queryText);
        query.setParameterList(parameterList);

        value = this._connector.executeScalar(query);

        if (value != null)
        {
            value = (Integer)value;
        }
        else
        {
            value = null;
        }

        return (Integer)value;
    }


    /**
     * A missing definition gives a null scalar, which casts to a null result.
     */
    public Integer getStatusWorkflowDefinition(int documentDefinitionId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = this.createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(identifier);

        final String queryText = "select docd.StatusWorkflowDefinitionId from dbo_DocumentDefinition docd " +
                "where docd.DocumentDefinitionId = @DocumentDefinitionId";

        query.setQueryTemplate(queryText);
        query.setParameterList(parameterList);

        Object scalar = this._connector.executeScalar(query);

        Integer result = (Integer)scalar;

        return (result);
    }

    /**
     * True when any inventory log is locked by the document; the id is concatenated into the SQL
     * and LIMIT 1 stops at the first match.
     */
    public boolean hasInventoryLogs(Integer documentId) throws Exception
    {
        String documentIdText = String.valueOf(documentId);
        Integer queryResult = (Integer)this._connector.executeScalar("SELECT 1 FROM dbo_InventoryEntryLog WHERE LockingDocumentId = " + documentIdText + " LIMIT 1");
        return (queryResult != null && queryResult == 1);
    }

    /**
     * True when a non-deleted document already exists with the same definition, communication,
     * catalog, concerns ids, linked ids and audit kind. audit=true counts only documents that have
     * an AuditedDocumentId, and false counts only those without one.
     */
    public boolean isDocument(Integer documentDefinitionId,
                              Integer communicationId,
                              Integer productCatalogId,
                              Integer concernsEntityId,
                              Integer concernsEntityElementId,
                              Integer linkedEntityId,
                              Integer linkedEntityElementId,
                              boolean audit) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentDefinitionIdParam = this
                .createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue communicationIdParam = this
                .createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(communicationIdParam);

        DbParameterSingleValue productCatalogIdParam = this
                .createParameter("@ProductCatalogId", DbType.Integer, productCatalogId);
        parameterList.add(productCatalogIdParam);

        DbParameterSingleValue concernsEntityIdParam = this
                .createParameter("@ConcernsEntityId", DbType.Integer, concernsEntityId);
        parameterList.add(concernsEntityIdParam);

        DbParameterSingleValue concernsEntityElementIdParam = this
                .createParameter("@ConcernsEntityElementId", DbType.Integer, concernsEntityElementId);
        parameterList.add(concernsEntityElementIdParam);

        DbParameterSingleValue linkedEntityIdParam = this
                .createParameter("@LinkedEntityId", DbType.Integer, linkedEntityId);
        parameterList.add(linkedEntityIdParam);

        DbParameterSingleValue linkedEntityElementIdParam = this
                .createParameter("@LinkedEntityElementId", DbType.Integer, linkedEntityElementId);
        parameterList.add(linkedEntityElementIdParam);

        // The audit flag is bound as Boolean and compared with 1 or 0 in the query.
        DbParameterSingleValue auditParam = this
                .createParameter("@IsAudit", DbType.Boolean, audit);
        parameterList.add(auditParam);

        DbParameterSingleValue deletedStatusMarkerParam = this
                .createParameter("@DeletedStatusMarker", DbType.Integer, StatusMarkerDefinition.Deleted.getValue());
        parameterList.add(deletedStatusMarkerParam);

        String queryStr =
                "SELECT COUNT(1) " +
                        "FROM dbo_Document doc " +
                        "left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker " +
                        "WHERE doc.DocumentDefinitionId = @DocumentDefinitionId " +
                        "AND doc.CommunicationId = @CommunicationId " +
                        "AND doc.ProductCatalogId = @ProductCatalogId " +
                        "AND ifnull(doc.ConcernsEntityId, 0) = ifnull(@ConcernsEntityId, 0) " +
                        "AND ifnull(doc.ConcernsEntityElementId, 0) = ifnull(@ConcernsEntityElementId, 0)" +
                        "AND ifnull(doc.LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) " +
                        "AND ifnull(doc.LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0)" +
                        "AND ((@IsAudit = 1 and doc.AuditedDocumentId is not null) or (@IsAudit = 0 and doc.AuditedDocumentId is null) )" +
                        "AND sm.StatusMarkerId is null ";

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        Object value = _connector.executeScalar(query);

        // A null scalar counts as zero.
        int result = 0;
        if (value != null)
        {
            result = (Integer)value;
        }

        return result > 0;

    }

	
	/** Checks if document exists in database.
    *
    * @param documentId Document identifier.
    * @return Flag informing if document exists in database.
    * @throws LibraryException */
	public boolean isDocumentExist(final Integer documentId)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue identifier = this.createParameter("@DocumentId", DbType.Integer, documentId);
		parameterList.add(identifier);
		query.setQueryTemplate("select \tdoc.DocumentId from \tdbo_Document doc where \tdoc.DocumentId = @DocumentId ");
		query.setParameterList(parameterList);
		IDataReader reader = this._connector.executeReader(query);
		// The document exists exactly when the reader can move to a first row.
		boolean result = reader.nextResult();
		reader.close();
		return result;
	}
	
	/** Prepares data required for checking product availability.
	 * Returns map key: Pair<ProductCatalogEntryId, SecondPrimaryKeyValue (AvailabilityCheckDocumentLineId, BatchId, SerialNumber or 0)> and
	 * value: Pair<Availability, Pair<Quantity, UnitId>>
	 *
	 * @param documentIdForPresence Document identifier checked for product presence.
	 * @param documentIdForState Document identifier checked for product quantity.
	 * @param allowMultiplication Flag informing that product availability can be multiplied.
	 * @param documentDetailLevel Level for which document data can be grouped.
	 * @param auditedLines Map filled with pairs of ProductCatalogEntryId and AvailabilityCheckDocumentLineId, may be null.
	 * When given, the second key value is not read and is always 0.
	 * @return Map with products and their availability.
	 * @throws LibraryException */
	public Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> loadAvailabilityCheckResult(
		final Integer documentIdForPresence, final Integer documentIdForState, 
		final Boolean allowMultiplication, final DocumentDetailLevel documentDetailLevel, 
		final Map<Integer, Integer> auditedLines)
	throws LibraryException
	{
		// Keys are (ProductCatalogEntryId, detail value). When no detail column applies the detail
		// value is 0, so each catalog entry then appears once.
		Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> result =
			new HashMap<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>>();
		StringBuilder queryColumnsBuilder = new StringBuilder();
		String additionalGroupBy = "";
		// auditedLines != null means that data was used by line audits
		if (auditedLines != null)
		{
			// Line ids are selected so that audited lines can be recorded for each catalog entry.
			queryColumnsBuilder.append("AvailabilityCheckDocumentLineId, ");
		}
		// With multiplication allowed, the detail level adds a column and a GROUP BY term, which
		// splits each catalog entry into one result per line, batch or serial number. Other detail
		// levels add nothing.
		if (allowMultiplication != null && allowMultiplication)
		{
			// multiplication depends on DocumentDetailLevel
			switch (documentDetailLevel)
			{
				// multi by product
				case Product:
				{
					queryColumnsBuilder.append("AvailabilityCheckDocumentLineId, ");
					additionalGroupBy = ", AvailabilityCheckDocumentLineId";
					break;
				}
				// multi by batch
				case ProductAndBatch:
				{
					queryColumnsBuilder.append("BatchId, ");
					additionalGroupBy = ", BatchId";
					break;
				}
				// multi by serial numbers
				case ProductAndSerialNumber:
				{
					queryColumnsBuilder.append("SerialNumber, ");
					additionalGroupBy = ", SerialNumber";
					break;
				}
			}
		}
		// Single-document path: when an id is missing or the two ids are equal, the raw columns
		// are read, with null in place of the missing side. For example, presence 12 and state
		// null select "Availability, null as Quantity, UnitId".
		if (documentIdForPresence == null || documentIdForState == null
			|| documentIdForState.equals(documentIdForPresence))
		{
			if (documentIdForPresence != null)
			{
				queryColumnsBuilder.append("Availability, ");
			}
			else
			{
				queryColumnsBuilder.append("null as Availability, ");
			}
			if (documentIdForState != null)
			{
				queryColumnsBuilder.append("Quantity, ");
			}
			else
			{
				queryColumnsBuilder.append("null as Quantity, ");
			}
			queryColumnsBuilder.append("UnitId");
		}
		else
		{
			// With two different documents, conditional sums per document put presence and
			// quantity side by side in each group.
			queryColumnsBuilder.append("sum(case " +
					"     when DocumentId = @DocumentIdForPresence " +
					"        then Availability " +
					"    else null end) as Availability, " +
					"sum(   case " +
					"     when DocumentId = @DocumentIdForState " +
					"        then Quantity " +
					"    else null end) as Quantity ");
		}
		
		// Both ids are bound into the IN list. A null id there matches no row, so only the other
		// document's lines are read.
		String queryStr = "select  ProductCatalogEntryId, #columns# from  dbo_AvailabilityCheckDocumentLine where  DocumentId in (@DocumentIdForPresence, @DocumentIdForState) group by  ProductCatalogEntryId#groupBy#";
		queryStr = queryStr.replace("#columns#", queryColumnsBuilder.toString());
		queryStr = queryStr.replace("#groupBy#", additionalGroupBy);
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue documentIdForPresenceParam =
			this.createParameter("@DocumentIdForPresence", DbType.Integer, documentIdForPresence);
		parameterList.add(documentIdForPresenceParam);
		DbParameterSingleValue documentIdForStateParam =
			this.createParameter("@DocumentIdForState", DbType.Integer, documentIdForState);
		parameterList.add(documentIdForStateParam);
		query.setQueryTemplate(queryStr);
		query.setParameterList(parameterList);
		IDataReader reader = this._connector.executeReader(query);
		int productCatalogEntryIdOrdinal = reader.getOrdinal("ProductCatalogEntryId");
		// -1 means there is no second key column; it is replaced when audited lines or a detail
		// level select one.
		int secondPrimaryKeyFieldOrdinal = -1;
		if (auditedLines != null)
		{
			secondPrimaryKeyFieldOrdinal = reader.getOrdinal("AvailabilityCheckDocumentLineId");
		}
		if (allowMultiplication != null && allowMultiplication)
		{
			// multiplication depends on DocumentDetailLevel
			switch (documentDetailLevel)
			{
				// multi by product
				case Product:
				{
					secondPrimaryKeyFieldOrdinal = reader.getOrdinal("AvailabilityCheckDocumentLineId");
					break;
				}
				// multi by batch
				case ProductAndBatch:
				{
					secondPrimaryKeyFieldOrdinal = reader.getOrdinal("BatchId");
					break;
				}
				// multi by serial numbers
				case ProductAndSerialNumber:
				{
					secondPrimaryKeyFieldOrdinal = reader.getOrdinal("SerialNumber");
					break;
				}
			}
		}
		int availabilityOrdinal = reader.getOrdinal("Availability");
		int quantityOrdinal = reader.getOrdinal("Quantity");
		int unitIdIOrdinal = reader.getOrdinal("UnitId");
		
		while (reader.nextResult())
		{
			Integer productCatalogEntryId = reader.getInt32(productCatalogEntryIdOrdinal);
			// The detail value is read only when such a column exists and no audited-lines map was
			// passed; with auditedLines the key's second part stays 0.
			Object secondPrimaryKeyValue = (secondPrimaryKeyFieldOrdinal > -1 && auditedLines == null)
				? reader.getValue(secondPrimaryKeyFieldOrdinal) : null;
			Boolean availability = reader.getNBoolean(availabilityOrdinal);
			BigDecimal quantity =  reader.getNReal(quantityOrdinal);
			Integer unitId = reader.getNInt32(unitIdIOrdinal);
			
			// A row is skipped unless it has an availability value or both a quantity and a unit.
			if (availability != null || (quantity != null && unitId != null))
			{
				if (secondPrimaryKeyValue == null)
				{
					secondPrimaryKeyValue = 0;
				}
				Pair<Integer, Object> key = Pair.create(productCatalogEntryId, secondPrimaryKeyValue);
				Pair<BigDecimal, Integer> unit = Pair.create(quantity, unitId);
				Pair<Boolean, Pair<BigDecimal, Integer>> value1 = Pair.create(availability, unit);
				result.put(key, value1);
				// For audited lines the line id is stored per catalog entry, and a later row for
				// the same entry overwrites the earlier id.
				if (auditedLines != null)
				{
					Integer auditedAvailabilityCheckDocumentLineId =
						reader.getInt32(secondPrimaryKeyFieldOrdinal);
					auditedLines.put(productCatalogEntryId, auditedAvailabilityCheckDocumentLineId);
				}
			}
		}
		reader.close();
		return result;
	}

	// <editor-fold defaultstate="collapsed" desc="Load details">

	/** Loads document lines into entity; does nothing here.
	 *
	 * @param entity Document entity object.
	 * @throws Exception */
	public void loadDocumentLine(Document entity)
		throws Exception
	{
	}
	
	/** Loads document party summary list details into entity.
	 *
	 * @param document Document entity object.
	 * @throws Exception */
	public void loadDocumentPartySummaryList(final Document document)
		throws Exception
	{
		// Links are loaded by document entity type and document id, and the definition id is
		// passed along for the lookup.
		Integer entityId = EntityType.Document.getValue();
		Integer entityElementId = document.getDocumentId();
		Integer documentDefinitionId = document.getDocumentDefinitionId();
		List<DocumentPartySummary> list = this._documentPartySummaryRepository.findList(document, entityId, entityElementId, documentDefinitionId);
		document.setDocumentPartySummaryList(list);
	}
	
	// </editor-fold>
	
	/** Modifies given entity.
	 *
	 * @param item Entity to modify.
	 * @return Saved entity.
	 * @throws Exception */
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		try
		{
			// One transaction covers address collections, party summary links, the state-specific
			// write and attributes. Any exception rolls it back and is rethrown.
			this._connector.beginTransaction();
			Document document = (Document)item;
			int id = document.getDocumentId();
			
			// Address collections are saved before the state dispatch, so they are saved in every
			// state, including Unchanged.
			this.modifyAddressCollections(document);
			
			// Each party summary link is stamped with the document id before it is saved.
			this.storeDocumentPartySummaryList(document, id);

			// The user time log is updated before the state is read, regardless of the state.
			document.updateUserDocumentTimeLog();

			// The state is read before the dispatch because insert and update set it to Unchanged;
			// modifyAllAttributes then receives the original state.
			EntityState entityState = item.getState();

			switch (entityState)
			{
				case Unchanged:
					//No modifications.
					break;

				case New:
					item = this.insertEntity(document, id);
					break;

				case Changed:
					item = this.updateEntity(document, id);
					break;

				case Deleted:
					// Deletion returns null, so modify returns null for a deleted document.
					item = this.deleteEntity(document, id);
					break;

				default:
					// Any other state is rejected with a localized error, and the catch rolls the
					// transaction back.
					throw new LibraryException(Dictionary.getInstance().translate(
						"be3485d0-750e-4936-8309-0a8a7f3dd90b", "Nieobsługiwany stan encji.", ContextType.Error));
			}
			
			this.modifyAllAttributes(document, entityState);

			this._connector.commitTransaction();
			return item;
		}
		catch (Exception e)
		{
			this._connector.rollbackTransaction();
			throw e;
		}
	}
	
	/**
	 * Prepares document with one product availability definition and restriction based on attributes
	 * @param documentDefinitionId Document definition id. 
	 * @param productCatalogId Product catalog id. 
	 * @param availabilityType Type of definition availability. 
	 * @param restrictionAttributeString Restriction attributes string. 
	 * @throws LibraryException 
	 */
	public DataRow prepareDocumentAvailableOneProductDefinition(
		final Integer documentDefinitionId, final Integer productCatalogId,
		final Integer availabilityType, final String restrictionAttributeString)
	throws LibraryException
	{
		// Returns the first row through executeOneRow, or whatever executeOneRow gives when the
		// query yields no row.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
		parameterList.add(documentDefinitionIdParam);
		
		DbParameterSingleValue productCatalogIdParam = new DbParameterSingleValue("@ProductCatalogId", DbType.Integer, productCatalogId);
		parameterList.add(productCatalogIdParam);
		
		DbParameterSingleValue availabilityTypeParam = new DbParameterSingleValue("@AvailabilityType", DbType.Integer, availabilityType);
		parameterList.add(availabilityTypeParam);
		
		// The restriction string is inserted with replaceAll, which treats '$' and '\' in it as
		// group references and escapes rather than plain characters.
		query.setQueryTemplate("select docacd.DocumentAvailableCatalogDefinitionId, @RestrictionAttributeString, atrb.AttributeValueTypeId, docapd.AttributeEntryId, ae.Name \nfrom dbo_DocumentAvailableCatalogDefinition docacd \nleft join dbo_DocumentAvailableProductDefinition docapd on docapd.DocumentAvailableCatalogDefinitionId = docacd.DocumentAvailableCatalogDefinitionId and docapd.AvailabilityType = 1 \nleft join dbo_Attribute atrb on atrb.AttributeId = @RestrictionAttributeString \nleft outer join dbo_AttributeEntry ae on ae.AttributeEntryId = docapd.AttributeEntryId \nwhere \ndocacd.ProductCatalogId = @ProductCatalogId and docacd.DocumentDefinitionId = @DocumentDefinitionId and @RestrictionAttributeString is not null "
			.replaceAll("@RestrictionAttributeString", restrictionAttributeString));
		query.setParameterList(parameterList);
			
		return this._connector.executeOneRow(query);
	}
	
	/**
	 * Prepares document with available definition of all products.
	 * 
	 * @param documentDefinitionId Document definition id.
	 * @param productCatalogId Product catalog id.
	 * @param availabilityType Type of the definition availability.
	 * @throws LibraryException 
	 */
	public DataTable prepareDocumentAvailableProductDefinition(
		final Integer documentDefinitionId, final Integer productCatalogId, final Integer availabilityType)
		throws LibraryException
	{
		// Groups rows per entity and element, e.g. entries 4 and 6 named A and B give
		// AttributeEntryId 4,6 and AttributeEntryName "A","B". The attribute join applies only to
		// rows whose EntityId is the literal 15.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
		parameterList.add(documentDefinitionIdParam);
		
		DbParameterSingleValue productCatalogIdParam = new DbParameterSingleValue("@ProductCatalogId", DbType.Integer, productCatalogId);
		parameterList.add(productCatalogIdParam);
		
		DbParameterSingleValue availabilityTypeParam = new DbParameterSingleValue("@AvailabilityType", DbType.Integer, availabilityType);
		parameterList.add(availabilityTypeParam);
			
		query.setQueryTemplate("select distinct docapd.DocumentAvailableCatalogDefinitionId as DocumentAvailableCatalogDefinitionId, \ndocapd.EntityId as EntityId, \ndocapd.EntityElementId as EntityElementId, \ngroup_concat(docapd.AttributeEntryId) as AttributeEntryId, \natrb.AttributeValueTypeId as AttributeValueTypeId, \ngroup_concat('\"' || ae.Name || '\"') as AttributeEntryName \nfrom dbo_DocumentAvailableCatalogDefinition docacd \njoin dbo_DocumentAvailableProductDefinition docapd \n   on docapd.DocumentAvailableCatalogDefinitionId = docacd.DocumentAvailableCatalogDefinitionId \nleft join dbo_Attribute atrb \n   on atrb.AttributeId = docapd.EntityElementId and docapd.EntityId = 15 \nleft outer join dbo_AttributeEntry ae on ae.AttributeEntryId = docapd.AttributeEntryId \nwhere \n   docacd.DocumentDefinitionId = @DocumentDefinitionId \n   and docacd.ProductCatalogId = @ProductCatalogId \n   and docapd.AvailabilityType = @AvailabilityType \n\tand docapd.EntityId is not null \ngroup by \n   docapd.EntityId, docapd.EntityElementId");
		query.setParameterList(parameterList);
			
		return _connector.executeDataTable(query);
	}
	
	/**
	 * Saves document scopes.
	 *
	 * @param document The document entity.
	 * @throws Exception
	 */
	public void saveDocumentScopes(final Document document)
		throws Exception
	{
		// Both lists are saved unless the document reports that its scopes are already saved; a
		// null list is skipped.
		int documentId = document.getDocumentId();
		List<ProductScope> scopesList = document.getProductScopeList();
		
		if (scopesList != null && !document.isDidSavedDocumentProductScope())
		{
			_documentProductScopeRepository.saveDocumentScopes(scopesList, documentId);
		}
		
		List<ProductScope> scopesWithCategoryList = document.getProductScopeWithCategoryList();
		
		if (scopesWithCategoryList != null && !document.isDidSavedDocumentProductScope())
		{
			_documentProductScopeRepository.saveDocumentScopes(scopesWithCategoryList, documentId);
		}
	}
	
	/** Updates prints count for given document.
	 *
	 * @param documentId Identifier of document in which prints count need to be updated.
	 * @throws Exception */
	public void updatePrintsCount(final Integer documentId)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue documentIdParam = new DbParameterSingleValue("@DocumentId", DbType.Integer, documentId);
		parameterList.add(documentIdParam);
		// ifnull moves a counter that was never set from null to 1.
		query.setQueryTemplate("update dbo_Document set PrintsCount = ifnull(PrintsCount,0)+1 where DocumentId = @DocumentId");
		query.setParameterList(parameterList);
		this._connector.executeNonQuery(query);
	}
	
	/** Updates total amount of time spent on the document.
	 *
	 * @param document Document header entity.
	 * @throws Exception */
	public void updateTotalTimeSpent(final Document document)
		throws Exception
	{
		try
		{
			// Runs in its own transaction and marks the document Unchanged once the update
			// succeeds; a failure rolls back and rethrows.
			this._connector.beginTransaction();
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			DbParameterSingleValue documentIdParam =
				this.createParameter("@DocumentId", DbType.Integer, document.getDocumentId());
			parameterList.add(documentIdParam);
			DbParameterSingleValue totalTimeSpentParam =
				this.createParameter("@TotalTimeSpent", DbType.Integer, document.getTotalTimeSpent());
			parameterList.add(totalTimeSpentParam);
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate("update dbo_Document set TotalTimeSpent = @TotalTimeSpent where DocumentId = @DocumentId");
			query.setParameterList(parameterList);
			this._connector.executeNonQuery(query);
			document.setState(EntityState.Unchanged);
			this._connector.commitTransaction();
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}
	
	/** Indicates whether document should clear scopeLines and scopeLineAttributes
	 * on end document action.
	 *
	 * @param item Document entity to check.
	 * @return True if lines should be cleared, otherwise false.
	 */
	protected boolean canClearTempScopeLines(final Document item)
	{
		// The base behaviour is always to clear; subclasses may override this to keep temporary
		// scope lines.
		return true;
	}

	/** Clears temporary logs of inventory logs.
	 *
	 * @param document Document header entity.
	 * @throws Exception */
	protected void cancelInventoryLogs(final Document document)
		throws Exception
	{
		 // For serial-number and instance detail levels, logs are cleared through the inventory
		 // entry repository, created on first use; for other levels they are cleared by document
		 // id in the log repository.
		 if (document.getInventoryDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber
			 || document.getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance)
		 {
			 if (_inventoryEntryRepository == null)
			 {
				 _inventoryEntryRepository =
					 (InventoryEntryRepository)RepositoryFactory.getInstance()
						 .getEntityRepository(EntityType.InventoryEntry.getValue());
			 }

			 _inventoryEntryRepository.clearLogsForLines(document);
		 }
		 else
		 {
			 this._inventoryEntryLogRepository.clearLogsForLines(document.getId());
		 }
	}
	
	/** Creates params for values.
	 *
	 * @param item Document header entity.
	 * @param parameterList List with parameters. */
	protected void createParamsForValues(final Document item, final List<DbParameter> parameterList)
	{
		// Money totals are bound as Real2, @TaxationRate as Real and @Tax as Text. createParams
		// calls this method, and subclasses can override it to bind values differently.
		DbParameterSingleValue netValue = this.createParameter("@NetValue", DbType.Real2, item.getNetValue());
		parameterList.add(netValue);
		DbParameterSingleValue grossValue = this.createParameter("@GrossValue", DbType.Real2, item.getGrossValue());
		parameterList.add(grossValue);
		DbParameterSingleValue netValueAfterDiscount =
			this.createParameter("@NetValueAfterDiscount", DbType.Real2, item.getNetValueAfterDiscount());
		parameterList.add(netValueAfterDiscount);
		DbParameterSingleValue grossValueAfterDiscount =
			this.createParameter("@GrossValueAfterDiscount", DbType.Real2, item.getGrossValueAfterDiscount());
		parameterList.add(grossValueAfterDiscount);
		DbParameterSingleValue netDiscountValue =
			this.createParameter("@NetDiscountValue", DbType.Real2, item.getNetDiscountValue());
		parameterList.add(netDiscountValue);
		DbParameterSingleValue grossDiscountValue =
			this.createParameter("@GrossDiscountValue", DbType.Real2, item.getGrossDiscountValue());
		parameterList.add(grossDiscountValue);
		DbParameterSingleValue headerDiscountPercent =
			this.createParameter("@HeaderDiscountPercent", DbType.Real2, item.getHeaderDiscountPercent());
		parameterList.add(headerDiscountPercent);
		DbParameterSingleValue salesTaxPolicyIdParam = this.createParameter("@SalesTaxPolicyId", DbType.Integer, item.getSalesTaxPolicyId());
		parameterList.add(salesTaxPolicyIdParam);
		DbParameterSingleValue taxationRateParam = this.createParameter("@TaxationRate", DbType.Real, item.getTaxationRate());
		parameterList.add(taxationRateParam);
		DbParameterSingleValue taxParam = this.createParameter("@Tax", DbType.Text, item.getTax());
		parameterList.add(taxParam);
	}
	
	/** Deletes entity.
	 *
	 * @param item Document header entity.
	 * @param id Document entity identifier.
	 * @return Always null.
	 * @throws Exception */
	protected Document deleteEntity(final Document item, final int id)
		throws Exception
	{
		// Deletes the header, then scopes, attributes, promotions and budget logs through
		// clearDocumentContent, then party summaries and their links; always returns null.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue identifier = this.createParameter("@DocumentId", DbType.Integer, id);
		parameterList.add(identifier);
		query.setQueryTemplate("delete from dbo_Document where DocumentId = @DocumentId");
		query.setParameterList(parameterList);
		this._connector.executeNonQuery(query);
		this.clearDocumentContent(item, id);
		this.clearDocumentPartySummary(id);
		return null;
	}

	/** Deletes geolocation log of a document.
	 *
	 * @param id Document identifier.
	 * @throws Exception */
	protected void deleteGeolocationLog(final int id)
		throws Exception
	{
		// Removes the geolocation log stored under the document entity type and this id.
		GeolocationLogRepository geolocationLogRepository = new GeolocationLogRepository(null);
		geolocationLogRepository.deleteCollection(EntityType.Document.getValue(), id);
	}

	/** Deletes unneeded document scopes.
	 *
	 * @param document The document entity.
	 * @throws Exception */
	protected void deleteUnneededScopes(final Document document)
		throws Exception
	{
		// Removes only the scopes the document marked for deletion: first their links to this
		// document, then the scopes themselves.
		List<ProductScope> scopesToDelete = document.getScopesToDelete();

		if (scopesToDelete != null && !scopesToDelete.isEmpty())
		{
			List<Integer> scopeIdsList = new ArrayList<Integer>(scopesToDelete.size());

			for (ProductScope scope : scopesToDelete)
			{
				scopeIdsList.add(scope.getProductScopeId());
			}

			this._documentProductScopeRepository.deleteDocumentScopes(scopeIdsList, document.getDocumentId());
			this._productScopeRepository.deleteScopes(scopeIdsList);
		}
	}

	protected void fillEntityWithData(final Document entity, final IDataReader reader)
		throws Exception
	{
		// The two-argument form always loads details.
		this.fillEntityWithData(entity, reader, true);
	}

    //endregion

    //region Methods
    protected void fillEntityWithData(Document entity, IDataReader reader, boolean loadDetails) throws Exception
    {
        // Ordinals are resolved by column name, so every column read below must appear in the
        // regular select built by prepareDataReader.
        int documentIdIdx = reader.getOrdinal("DocumentId");
        int documentDefinitionIdIdx = reader.getOrdinal("DocumentDefinitionId");
        int statusIdIdx = reader.getOrdinal("StatusId");
        int productCatalogIdIdx = reader.getOrdinal("ProductCatalogId");
        int documentNumberIdx = reader.getOrdinal("DocumentNumber");
        int creatorPartySummaryIdIdx = reader.getOrdinal("CreatorPartySummaryId");
        int clientPartySummaryIdIdx = reader.getOrdinal("ClientPartySummaryId");
        int supplierPartySummaryIdIdx = reader.getOrdinal("SupplierPartySummaryId");
        int remarksIdx = reader.getOrdinal("Remarks");
        int netValueIdx = reader.getOrdinal("NetValue");
        int grossValueIdx = reader.getOrdinal("GrossValue");
        int netValueAfterDiscountIdx = reader.getOrdinal("NetValueAfterDiscount");
        int grossValueAfterDiscountIdx = reader.getOrdinal("GrossValueAfterDiscount");
        int netDiscountValueIdx = reader.getOrdinal("NetDiscountValue");
        int grossDiscountValueIdx = reader.getOrdinal("GrossDiscountValue");
        int currencyIdIdx = reader.getOrdinal("CurrencyId");
        int headerDiscountPercentIdx = reader.getOrdinal("HeaderDiscountPercent");
        int createDateIdx = reader.getOrdinal("CreateDate");
        int communicationIdIdx = reader.getOrdinal("CommunicationId");
        int relatedAvailabilityDocumentIdIdx = reader.getOrdinal("RelatedAvailabilityDocumentId");
        int isRelatedToBasicDocumentIdx = reader.getOrdinal("IsRelatedToBasicDocument");
        int ownerPartySummaryIdIdx = reader.getOrdinal("OwnerPartySummaryId");
        int inventoryTypeIdIdx = reader.getOrdinal("InventoryTypeId");
        int inventoryEntityIdIdx = reader.getOrdinal("InventoryEntityId");
        int inventoryEntityElementIdIdx = reader.getOrdinal("InventoryEntityElementId");
        int plannedDispatchDateIdx = reader.getOrdinal("PlannedDispatchDate");
        int confirmedNetValueIdx = reader.getOrdinal("ConfirmedNetValue");
        int confirmedGrossValueIdx = reader.getOrdinal("ConfirmedGrossValue");
        int confirmedNetValueAfterDiscountIdx = reader.getOrdinal("ConfirmedNetValueAfterDiscount");
        int confirmedGrossValueAfterDiscountIdx = reader.getOrdinal("ConfirmedGrossValueAfterDiscount");
        int confirmationStatusIdIdx = reader.getOrdinal("ConfirmationStatusId");
        int valueInventoryTypeIdIdx = reader.getOrdinal("ValueInventoryTypeId");
        int relatedInventoryDocumentIdIdx = reader.getOrdinal("RelatedInventoryDocumentId");
        int relatedValueInventoryDocumentIdIdx = reader.getOrdinal("RelatedValueInventoryDocumentId");
        int valueInventoryEntityIdIdx = reader.getOrdinal("ValueInventoryEntityId");
        int valueInventoryEntityElementIdIdx = reader.getOrdinal("ValueInventoryEntityElementId");
        int settledNetValueIdx = reader.getOrdinal("SettledNetValue");
        int settledGrossValueIdx = reader.getOrdinal("SettledGrossValue");
        int systemCreateDateIdx = reader.getOrdinal("SystemCreateDate");
        int varianceStatusIdIdx = reader.getOrdinal("VarianceStatusId");
        int totalTimeSpentIdx = reader.getOrdinal("TotalTimeSpent");
        int derivedFromDocumentIdIdx = reader.getOrdinal("DerivedFromDocumentId");
        int concernsEntityIdIdx = reader.getOrdinal("ConcernsEntityId");
        int concernsEntityElementIdIdx = reader.getOrdinal("ConcernsEntityElementId");
        int salesTaxPolicyIdIdx = reader.getOrdinal("SalesTaxPolicyId");
        int taxationRateIdx = reader.getOrdinal("TaxationRate");
        int taxIdx = reader.getOrdinal("Tax");
        int valueInventoryLogStateIdx = reader.getOrdinal("ValueInventoryLogState");
        int inventoryLogStateIdx = reader.getOrdinal("InventoryLogState");
        int auditedDocumentIdIdx = reader.getOrdinal("AuditedDocumentId");
        int linkedEntityIdIdx = reader.getOrdinal("LinkedEntityId");
        int linkedEntityElementIdIdx = reader.getOrdinal("LinkedEntityElementId");
        int defaultHeaderDiscountPercentIdx = reader.getOrdinal("DefaultHeaderDiscountPercent");
        int cancelledSettlementGrossValueIdx = reader.getOrdinal("CancelledSettlementGrossValue");
        int cancelledSettlementNetValueIdx = reader.getOrdinal("CancelledSettlementNetValue");
        int cancelledGrossValueIdx = reader.getOrdinal("CancelledGrossValue");
        int cancelledNetValueIdx = reader.getOrdinal("CancelledNetValue");
        int settlementLimitationTypeIdIdx = reader.getOrdinal("SettlementLimitationTypeId");
        int selectedBudgetUseDefinitionIdIdx = reader.getOrdinal("SelectedBudgetUseDefinitionId");
        int selectedBudgetIdIdx = reader.getOrdinal("SelectedBudgetId");
        int linkedEntityElementLogStateIdx = reader.getOrdinal("LinkedEntityElementLogState");
        int linkedEntityElementLinesLogStateIdx = reader.getOrdinal("LinkedEntityElementLinesLogState");
        int splitFromDocumentIdIdx = reader.getOrdinal("SplitFromDocumentId");
        int linkedDetailEntityElementIdIdx = reader.getOrdinal("LinkedDetailEntityElementId");
        int linkedDetailEntityIdIdx = reader.getOrdinal("LinkedDetailEntityId");
        int linkedEntityElementLinesQuantityLogStateIdx = reader.getOrdinal("LinkedEntityElementLinesQuantityLogState");

        // Id, definition, status and creator summary are read without null checks; the other
        // columns turn SQL NULL into null.
        int documentId = reader.getInt32(documentIdIdx);
        int documentDefinitionId = reader.getInt32(documentDefinitionIdIdx);
        int statusId = reader.getInt32(statusIdIdx);
        Integer productCatalogId = reader.isDBNull(productCatalogIdIdx) ? null : reader.getInt32(productCatalogIdIdx);
        String documentNumber = reader.isDBNull(documentNumberIdx) ? null : reader.getString(documentNumberIdx);
        int creatorPartySummaryId = reader.getInt32(creatorPartySummaryIdIdx);
        Integer clientPartySummaryId = reader.isDBNull(clientPartySummaryIdIdx) ? null : reader.getInt32(clientPartySummaryIdIdx);
        Integer supplierPartySummaryId = reader.isDBNull(supplierPartySummaryIdIdx) ? null : reader.getInt32(supplierPartySummaryIdIdx);
        String remarks = reader.isDBNull(remarksIdx) ? null : reader.getString(remarksIdx);
        BigDecimal netValue = reader.isDBNull(netValueIdx) ? null : reader.getReal(netValueIdx);
        BigDecimal grossValue = reader.isDBNull(grossValueIdx) ? null : reader.getReal(grossValueIdx);
        BigDecimal netValueAfterDiscount = reader.isDBNull(netValueAfterDiscountIdx) ? null : reader.getReal(netValueAfterDiscountIdx);
        BigDecimal grossValueAfterDiscount = reader.isDBNull(grossValueAfterDiscountIdx) ? null : reader.getReal(grossValueAfterDiscountIdx);
        BigDecimal netDiscountValue = reader.isDBNull(netDiscountValueIdx) ? null : reader.getReal(netDiscountValueIdx);
        BigDecimal grossDiscountValue = reader.isDBNull(grossDiscountValueIdx) ? null : reader.getReal(grossDiscountValueIdx);
        Integer currencyId = reader.isDBNull(currencyIdIdx) ? null : reader.getInt32(currencyIdIdx);
        BigDecimal headerDiscountPercent = reader.isDBNull(headerDiscountPercentIdx) ? null : reader.getReal(headerDiscountPercentIdx);
        Date createDate = reader.isDBNull(createDateIdx) ? null : reader.getDateTime(createDateIdx);
        Integer communicationId = reader.isDBNull(communicationIdIdx) ? null : reader.getInt32(communicationIdIdx);
        Integer relatedAvailabilityDocumentId = reader.isDBNull(relatedAvailabilityDocumentIdIdx) ? null : reader.getInt32(relatedAvailabilityDocumentIdIdx);
        Boolean isRelatedToBasicDocument = reader.getBoolean(isRelatedToBasicDocumentIdx);
        Integer ownerPartySummaryId = reader.getInt32(ownerPartySummaryIdIdx);
        Integer inventoryTypeId = reader.isDBNull(inventoryTypeIdIdx) ? null : reader.getInt32(inventoryTypeIdIdx);
        Integer inventoryEntityId = reader.isDBNull(inventoryEntityIdIdx) ? null : reader.getInt32(inventoryEntityIdIdx);
        Integer inventoryEntityElementId = reader.isDBNull(inventoryEntityElementIdIdx) ? null : reader.getInt32(inventoryEntityElementIdIdx);
        Date plannedDispatchDate = reader.isDBNull(plannedDispatchDateIdx) ? null : reader.getDateTime(plannedDispatchDateIdx);
        BigDecimal confirmedNetValue = reader.isDBNull(confirmedNetValueIdx) ? null : reader.getReal(confirmedNetValueIdx);
        BigDecimal confirmedGrossValue = reader.isDBNull(confirmedGrossValueIdx) ? null : reader.getReal(confirmedGrossValueIdx);
        BigDecimal confirmedNetValueAfterDiscount = reader.isDBNull(confirmedNetValueAfterDiscountIdx) ? null : reader.getReal(confirmedNetValueAfterDiscountIdx);
        BigDecimal confirmedGrossValueAfterDiscount = reader.isDBNull(confirmedGrossValueAfterDiscountIdx) ? null : reader.getReal(confirmedGrossValueAfterDiscountIdx);
        Integer confirmationStatusId = reader.isDBNull(confirmationStatusIdIdx) ? null : reader.getInt32(confirmationStatusIdIdx);
        Integer valueInventoryTypeId = reader.isDBNull(valueInventoryTypeIdIdx) ? null : reader.getInt32(valueInventoryTypeIdIdx);
        Integer relatedInventoryDocumentId = reader.isDBNull(relatedInventoryDocumentIdIdx) ? null : reader.getInt32(relatedInventoryDocumentIdIdx);
        Integer relatedValueInventoryDocumentId = reader.isDBNull(relatedValueInventoryDocumentIdIdx) ? null : reader.getInt32(relatedValueInventoryDocumentIdIdx);
        Integer valueInventoryEntityId = reader.isDBNull(valueInventoryEntityIdIdx) ? null : reader.getInt32(valueInventoryEntityIdIdx);
        Integer valueInventoryEntityElementId = reader.isDBNull(valueInventoryEntityElementIdIdx) ? null : reader.getInt32(valueInventoryEntityElementIdIdx);
        BigDecimal settledNetValue = reader.isDBNull(settledNetValueIdx) ? null : reader.getReal(settledNetValueIdx);
        BigDecimal settledGrossValue = reader.isDBNull(settledGrossValueIdx) ? null : reader.getReal(settledGrossValueIdx);
        Date systemCreateDate = reader.isDBNull(systemCreateDateIdx) ? null : reader.getDateTime(systemCreateDateIdx);
        Integer varianceStatusId = reader.isDBNull(varianceStatusIdIdx) ? null : reader.getInt32(varianceStatusIdIdx);
        Integer totalTimeSpent = reader.isDBNull(totalTimeSpentIdx) ? null : reader.getInt32(totalTimeSpentIdx);
        Integer derivedFromDocumentId = reader.isDBNull(derivedFromDocumentIdIdx) ? null : reader.getInt32(derivedFromDocumentIdIdx);
        Integer concernsEntityId = reader.isDBNull(concernsEntityIdIdx) ? null : reader.getInt32(concernsEntityIdIdx);
        Integer concernsEntityElementId = reader.isDBNull(concernsEntityElementIdIdx) ? null : reader.getInt32(concernsEntityElementIdIdx);
        Integer salesTaxPolicyId = reader.isDBNull(salesTaxPolicyIdIdx) ? null : reader.getInt32(salesTaxPolicyIdIdx);
        BigDecimal taxationRate = reader.isDBNull(taxationRateIdx) ? null : reader.getReal(taxationRateIdx);
        BigDecimal tax = reader.isDBNull(taxIdx) ? null : reader.getReal(taxIdx);
        Integer valueInventoryLogState = reader.isDBNull(valueInventoryLogStateIdx) ? null : reader.getInt32(valueInventoryLogStateIdx);
        Integer inventoryLogState = reader.isDBNull(inventoryLogStateIdx) ? null : reader.getInt32(inventoryLogStateIdx);
        Integer auditedDocumentId = reader.isDBNull(auditedDocumentIdIdx) ? null : reader.getInt32(auditedDocumentIdIdx);
        Integer linkedEntityId = reader.isDBNull(linkedEntityIdIdx) ? null : reader.getInt32(linkedEntityIdIdx);
        Integer linkedEntityElementId = reader.isDBNull(linkedEntityElementIdIdx) ? null : reader.getInt32(linkedEntityElementIdIdx);
        BigDecimal defaultHeaderDiscountPercent = reader.isDBNull(defaultHeaderDiscountPercentIdx) ? null : reader.getReal(defaultHeaderDiscountPercentIdx);
        BigDecimal cancelledSettlementGrossValue = reader.isDBNull(cancelledSettlementGrossValueIdx) ? null : reader.getReal(cancelledSettlementGrossValueIdx);
        BigDecimal cancelledSettlementNetValue = reader.isDBNull(cancelledSettlementNetValueIdx) ? null : reader.getReal(cancelledSettlementNetValueIdx);
        BigDecimal cancelledGrossValue = reader.isDBNull(cancelledGrossValueIdx) ? null : reader.getReal(cancelledGrossValueIdx);
        BigDecimal cancelledNetValue = reader.isDBNull(cancelledNetValueIdx) ? null : reader.getReal(cancelledNetValueIdx);
        // getNInt32 reads nullable integers directly, without a separate isDBNull test.
        Integer settlementLimitationTypeId = reader.getNInt32(settlementLimitationTypeIdIdx);
        Integer selectedBudgetUseDefinitionId = reader.getNInt32(selectedBudgetUseDefinitionIdIdx);
        Integer selectedBudgetId = reader.getNInt32(selectedBudgetIdIdx);
        Integer linkedEntityElementLogState = reader.getNInt32(linkedEntityElementLogStateIdx);
        Integer linkedEntityElementLinesLogState = reader.getNInt32(linkedEntityElementLinesLogStateIdx);
        Integer splitFromDocumentId = reader.getNInt32(splitFromDocumentIdIdx);
        Integer linkedDetailEntityElementId = reader.getNInt32(linkedDetailEntityElementIdIdx);
        Integer linkedDetailEntityId = reader.getNInt32(linkedDetailEntityIdIdx);
        Integer linkedEntityElementLinesQuantityLogState = reader.getNInt32(linkedEntityElementLinesQuantityLogStateIdx);

        // The creator party summary is converted to a party role id before it is stored on the
        // entity.
        Integer creatorPartyRoleId = this._partySummaryRepository.getPartyRoleId(creatorPartySummaryId);

        entity.setCreatorPartySummaryId(creatorPartyRoleId); //TODO tu powinno być setCreatorPartyRoleId
        entity.setDocumentId(documentId);
        entity.setDocumentDefinitionId(documentDefinitionId);
        entity.setStatusId(statusId);
        entity.setProductCatalogId(productCatalogId);
        entity.setDocumentNumber(documentNumber);
        entity.setRemarks(remarks);
        entity.setNetValue(netValue);
        entity.setGrossValue(grossValue);
        entity.setNetValueAfterDiscount(netValueAfterDiscount);
        entity.setGrossValueAfterDiscount(grossValueAfterDiscount);
        entity.setNetDiscountValue(netDiscountValue);
        entity.setGrossDiscountValue(grossDiscountValue);
        entity.setCurrencyId(currencyId);
        entity.setHeaderDiscountPercent(headerDiscountPercent);
        entity.setCreateDate(createDate);
        entity.setCommunicationId(communicationId);
        // loadDetails is passed so that the setter can decide whether to load the related
        // availability document as well.
        entity.setRelatedAvailabilityDocumentId(relatedAvailabilityDocumentId, loadDetails);
        entity.setIsRelatedToBasicDocument(isRelatedToBasicDocument);
        entity.setInventoryTypeId(inventoryTypeId);
        entity.setInventoryEntityId(inventoryEntityId);
        entity.setInventoryEntityElementId(inventoryEntityElementId);
        entity.setPlannedDispatchDate(plannedDispatchDate);
        entity.setConfirmedNetValue(confirmedNetValue);
        entity.setConfirmedGrossValue(confirmedGrossValue);
        entity.setConfirmedNetValueAfterDiscount(confirmedNetValueAfterDiscount);
        entity.setConfirmedGrossValueAfterDiscount(confirmedGrossValueAfterDiscount);
        entity.setConfirmationStatusId(confirmationStatusId);
        entity.setValueInventoryTypeId(valueInventoryTypeId);
        entity.setRelatedInventoryDocumentId(relatedInventoryDocumentId);
        entity.setRelatedValueInventoryDocumentId(relatedValueInventoryDocumentId);
        entity.setSettledNetValue(settledNetValue);
        entity.setSettledGrossValue(settledGrossValue);
        entity.setSystemCreateDate(systemCreateDate);
        entity.setVarianceStatusId(varianceStatusId);
        entity.setTotalTimeSpent(totalTimeSpent);
        entity.setDerivedFromDocumentId(derivedFromDocumentId);
        entity.setConcernsEntityId(concernsEntityId);
        entity.setConcernsEntityElementId(concernsEntityElementId);
        entity.setSalesTaxPolicyId(salesTaxPolicyId);
        entity.setTaxationRate(taxationRate);
        entity.setTax(tax);
        entity.setValueInventoryLogState(valueInventoryLogState);
        entity.setInventoryLogState(inventoryLogState);
        entity.setAuditedDocumentId(auditedDocumentId);
        entity.setLinkedEntityId(linkedEntityId);
        entity.setLinkedEntityElementId(linkedEntityElementId);
        entity.setDefaultHeaderDiscountPercent(defaultHeaderDiscountPercent);

        entity.setCancelledGrossValue(cancelledGrossValue);
        entity.setCancelledNetValue(cancelledNetValue);
        entity.setCancelledSettlementGrossValue(cancelledSettlementGrossValue);
        entity.setCancelledSettlementNetValue(cancelledSettlementNetValue);
        entity.setSettlementLimitationTypeId(settlementLimitationTypeId);
        entity.setSelectedBudgetUseDefinitionId(selectedBudgetUseDefinitionId);
        entity.setSelectedBudgetId(selectedBudgetId);
        entity.setLinkedEntityElementLogState(linkedEntityElementLogState);
        entity.setLinkedEntityElementLinesLogState(linkedEntityElementLinesLogState);

        // The loaded totals are also stored as initial values, keeping a copy of what the database
        // held.
        entity.setInitialNetValue(netValue);
        entity.setInitialGrossValue(grossValue);
        entity.setInitialNetValueAfterDiscount(netValueAfterDiscount);
        entity.setInitialGrossValueAfterDiscount(grossValueAfterDiscount);

        entity.setSplitFromDocumentId(splitFromDocumentId);
        entity.setLinkedDetailEntityId(linkedDetailEntityId);
        entity.setLinkedDetailEntityElementId(linkedDetailEntityElementId);
        entity.setLinkedEntityElementLinesQuantityLogState(linkedEntityElementLinesQuantityLogState);

        int entityId = DocumentEntityId;
        int entityElementId = entity.getId();

        // Client and supplier roles come from their summary ids. The owner role is looked up by
        // summary, document entity, element and the User role type.
        Integer clientPartyRoleId = this._partySummaryRepository.getPartyRoleId(clientPartySummaryId);
        Integer supplierPartyRoleId = this._partySummaryRepository.getPartyRoleId(supplierPartySummaryId);

        Integer ownerPartyRoleId = this._partySummaryRepository
                .getPartyRoleIdForPartySummary(ownerPartySummaryId, entityId, entityElementId, DocumentRoleType.User.getValue());

        entity.setClientPartySummaryId(clientPartyRoleId);//TODO tu powinno być setClientPartyRoleId
        entity.setSupplierPartySummaryId(supplierPartyRoleId);//TODO tu powinno być setSupplierPartyRoleId
        entity.setOwnerPartySummaryId(ownerPartyRoleId);//TODO tu powinno być setOwnerPartyRoleId

        if (loadDetails)
        {
            // The inventory detail level is taken from the inventory type only when the document
            // has no supplier role.
            if (supplierPartyRoleId == null)
            {
                InventoryRepository inventoryRepository = new InventoryRepository();
                DocumentDetailLevel inventoryDetailLevel = inventoryRepository.getInventoryTypeDetailLevel(inventoryTypeId);
                entity.setInventoryDetailLevel(inventoryDetailLevel);
            }

            // For a document flagged as related to a basic document, this document's own id is
            // used as the availability id. The basic document found is the one whose
            // RelatedAvailabilityDocumentId points here.
            if(isRelatedToBasicDocument)
            {
                // TODO Pobieranie dokumentu podstawowego powinno być delegowane do klasy DocumentManager
                Integer relatedBasicDocumentId = this.getBasicDocument(documentId);
                entity.setRelatedBasicDocumentId(relatedBasicDocumentId);

                Integer relatedBasicDocumentDefinitionId = this.getBasicDocumentDefinitionId(documentId);
                entity.setRelatedBasicDocumentDefinitionId(relatedBasicDocumentDefinitionId);
            }
        }

        // Value inventory ids are set whether or not details are loaded.
        entity.setValueInventoryEntityId(valueInventoryEntityId);
        entity.setValueInventoryEntityElementId(valueInventoryEntityElementId);

        if (loadDetails)
        {
            // Details load in this order: value inventory state, party summaries, budget locks,
            // related inventory element ids, and finally the user time log.
            entity.loadValueInventoryState();
            this.loadDocumentPartySummaryList(entity);
            this.loadAttributesToLock(entity);
            this.loadRelatedInventoryDocumentsDetails(entity);

            entity.initializeUserDocumentTimeLog();
        }
        // Lock setup runs on every load, with or without details.
        entity.setupLocked();
    }

    //endregion

    protected Document insertEntity(Document item, int id)
        throws Exception
    {
        try
        {
            // Begins a transaction, nested inside the one modify opened. The generated documents,
            // the header insert and the party summaries are committed here, before the follow-up
            // steps run.
            _connector.beginTransaction();

            // Related inventory documents and derived documents are generated and persisted before
            // this header is written.
            generateRelatedAndDerivedDocumentsIfNeeded(item);
            // A linked consumer promotion is settled before the header insert.
            settleConsumerPromotion(item);

            final int entityId = DocumentEntityId;
            final int entityElementId = item.getId();

            // Creator, client and supplier each reuse the summary that already exists for this
            // document and role, or get a new one. The owner passes isOwner=true and always gets a
            // new summary. A null role id leaves the column null.
            final int creatorPartySummaryId = this.createPartyRoleSummaryId(item.getCreatorPartySummaryId(), entityId, entityElementId, DocumentRoleType.Creator.getValue(), false);
            final Integer clientPartySummaryId = this.createPartyRoleSummaryId(item.getClientPartySummaryId(), entityId, entityElementId, DocumentRoleType.Customer.getValue(), false);
            final Integer supplierPartySummaryId = this.createPartyRoleSummaryId(item.getSupplierPartySummaryId(), entityId, entityElementId, DocumentRoleType.Supplier.getValue(), false);
            final Integer ownerPartySummaryId = this.createPartyRoleSummaryId(item.getOwnerPartySummaryId(), entityId, entityElementId, DocumentRoleType.User.getValue(), true);

            final DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(
                "insert into dbo_Document (DocumentId, DocumentDefinitionId, StatusId, ProductCatalogId, DocumentNumber, CreatorPartySummaryId, ClientPartySummaryId, SupplierPartySummaryId, Remarks, NetValue, GrossValue, NetValueAfterDiscount, GrossValueAfterDiscount, NetDiscountValue, GrossDiscountValue, CurrencyId, HeaderDiscountPercent, CreateDate, CommunicationId, RelatedAvailabilityDocumentId, IsRelatedToBasicDocument, OwnerPartySummaryId, InventoryTypeId, InventoryEntityId, InventoryEntityElementId, PlannedDispatchDate, ValueInventoryTypeId, RelatedInventoryDocumentId, RelatedValueInventoryDocumentId, ValueInventoryEntityId, ValueInventoryEntityElementId, SettledNetValue, SettledGrossValue, SystemCreateDate, VarianceStatusId, TotalTimeSpent,DerivedFromDocumentId,ConcernsEntityId,ConcernsEntityElementId, SalesTaxPolicyId, TaxationRate, Tax, ValueInventoryLogState, InventoryLogState, AuditedDocumentId,LinkedEntityId, LinkedEntityElementId, DefaultHeaderDiscountPercent, CancelledSettlementGrossValue, CancelledSettlementNetValue, CancelledGrossValue, CancelledNetValue, SelectedBudgetUseDefinitionId, SelectedBudgetId, LinkedEntityElementLogState, LinkedEntityElementLinesLogState, SplitFromDocumentId, LinkedDetailEntityElementId,LinkedDetailEntityId,LinkedEntityElementLinesQuantityLogState ) values (@DocumentId, @DocumentDefinitionId, @StatusId, @ProductCatalogId, @DocumentNumber, @CreatorPartySummaryId, @ClientPartySummaryId, @SupplierPartySummaryId, @Remarks, @NetValue, @GrossValue, @NetValueAfterDiscount, @GrossValueAfterDiscount, @NetDiscountValue, @GrossDiscountValue, @CurrencyId, @HeaderDiscountPercent, @CreateDate, @CommunicationId, @RelatedAvailabilityDocumentId, @IsRelatedToBasicDocument, @OwnerPartySummaryId, @InventoryTypeId, @InventoryEntityId, @InventoryEntityElementId, @PlannedDispatchDate, @ValueInventoryTypeId, @RelatedInventoryDocumentId, @RelatedValueInventoryDocumentId, @ValueInventoryEntityId, @ValueInventoryEntityElementId, @SettledNetValue, @SettledGrossValue, @SystemCreateDate, @VarianceStatusId, @TotalTimeSpent,@DerivedFromDocumentId,@ConcernsEntityId,@ConcernsEntityElementId, @SalesTaxPolicyId, @TaxationRate, @Tax, @ValueInventoryLogState, @InventoryLogState,@AuditedDocumentId, @LinkedEntityId, @LinkedEntityElementId, @DefaultHeaderDiscountPercent, @CancelledSettlementGrossValue, @CancelledSettlementNetValue, @CancelledGrossValue, @CancelledNetValue, @SelectedBudgetUseDefinitionId, @SelectedBudgetId, @LinkedEntityElementLogState, @LinkedEntityElementLinesLogState, @SplitFromDocumentId,@LinkedDetailEntityElementId,@LinkedDetailEntityId,@LinkedEntityElementLinesQuantityLogState )");
            
            // The resolved summary ids are passed in, because the item's getters hold party role
            // ids.
            final List<DbParameter> parameterList = this.createParams(item, id, creatorPartySummaryId, clientPartySummaryId, supplierPartySummaryId, ownerPartySummaryId);

            query.setParameterList(parameterList);
            this._connector.executeNonQuery(query);

            // The id is written back to the entity and the state set to Unchanged before the
            // commit.
            item.setDocumentId(id);
            item.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

            // Steps after the commit: execution record, scopes, signatures, split documents,
            // temporary scope lines, budget log, GPS flush and the creation event. A failure in
            // any of them reaches the catch and its rollback.
            this.insertDocumentExecution(item);

            this.saveDocumentScopes(item);

            this.modifySignatureCollections(item, id);

            this.saveSplittedDocuments(item);

            final boolean clearTempScopeLines = this.canClearTempScopeLines(item);
            if (clearTempScopeLines)
            {
                // Empty id text makes clearTempScopeLines return without clearing anything.
                final String productScopeIdsString = this.getProductScopeIdsString(item);
                this.clearTempScopeLines(productScopeIdsString);
            }

            this.modifyBudgetLog(item);

            // Buffered GPS data is flushed only when the document has GPS support.
            final GpsSupport gpsSupport = item.getGpsSupport();
            if (gpsSupport != null)
            {
                gpsSupport.flush();
            }

            // Event type 1 records the creation with the current status and user.
            this.insertDocumentLog(item, 1);

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();

            throw ex;
        }

    }

    /**
     * True only when ProposedTaskExecution equals the Integer 1; a Long 1 or a string does not
     * match.
     */
    protected boolean isInterimDocument(Map<String, Object> keys)
    {
        Object proposedTaskExecution = keys.get("ProposedTaskExecution");
        return (proposedTaskExecution != null) && (proposedTaskExecution.equals(1));
    }

    protected void modifyAddressCollections(Document document)
		throws Exception
    {
        // Collections are requested with the argument true and saved only when the list is not
        // null.
        List<AddressCollection> addressCollections = document.getAddressCollections(true);

        if (addressCollections != null)
        {
            this._addressCollectionRepository.modifyCollections(addressCollections);
        }
    }

    @Override
    protected void modifyAllAttributes(AttributeSupportBaseEntityElement entityElement, EntityState entityState)
		throws Exception
    {
        Document document = (Document) entityElement;

        // Insert and update already write the budget log. Only an Unchanged document whose budget
        // attribute changed needs it here, before the base class saves the attributes.
        if (entityState == EntityState.Unchanged && document.hasAttributeConcernsBudgetChanged())
        {
            this.modifyBudgetLog(document);
        }

        super.modifyAllAttributes(entityElement, entityState);
    }

    protected void modifySignatureCollections(Document document, int documentId)
        throws Exception
    {
        // The document's own signatures are saved under its id. For a basic document with a
        // related availability document, that document's signatures are saved under the related
        // id.
        List<SignatureCollection> signatureCollections = document.getSignatureCollections(false);
        if (signatureCollections != null)
        {
            this._signatureCollectionRepository.modifyCollections(signatureCollections, documentId);
        }

        if (document instanceof BasicDocument
            && document.getRelatedAvailabilityDocumentId() != null)
        {
            AvailabilityCheckDocument relatedAvailabilityCheckDocument = ((BasicDocument) document).getRelatedAvailabilityCheckDocument();

            if (relatedAvailabilityCheckDocument != null)
            {
                List<SignatureCollection> relatedSignatureCollections = relatedAvailabilityCheckDocument.getSignatureCollections();

                this._signatureCollectionRepository.modifyCollections(relatedSignatureCollections, document.getRelatedAvailabilityDocumentId());
            }
        }
    }

    protected IDataReader prepareDataReader(EntityIdentity entityIdentity)
		throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList;

        parameterList = new ArrayList<DbParameter>();
        Map<String, Object> keys = entityIdentity.getKeys();

        // The "Id" key is bound as @Id for either query.
        DbParameterSingleValue identifier = this.createParameter("@Id", DbType.Integer, keys.get("Id"));
        parameterList.add(identifier);

        // Interim documents are read from dbo_DocumentInterim, which supplies party role ids
        // instead of summary ids.
        boolean interimDocument = isInterimDocument(keys);

        if (interimDocument)
        {
            query.setQueryTemplate(
				"select " +
					"\tdoc.DocumentInterimId as DocumentId, " +
                    "\tdoc.DocumentDefinitionId, " +
					"\tdoc.CommunicationId, " +
					"\tdoc.ProductCatalogId, " +
					"\tdoc.StatusId, " +
					"\tdoc.SalesPromotionId, " +
					"\tdoc.CreatorPartyRoleId, " +
					"\tdoc.OwnerPartyRoleId, " +
					"\tdoc.ClientPartyRoleId, " +
					"\tdoc.SupplierPartyRoleId, " +
					"\tdocd.DocumentStereotypeId as DocumentStereotypeId" +
					" from " +
					" \tdbo_DocumentInterim doc " +
					"\tjoin dbo_DocumentDefinition docd on doc.DocumentDefinitionId = docd.DocumentDefinitionId" +
					" where " +
					"\tDocumentInterimId = @Id"
            );
        }
        else
        {
            query.setQueryTemplate(
				"select " +
					"\tdoc.DocumentId, " +
					"\tdoc.DocumentDefinitionId, " +
					"\tdoc.StatusId, " +
					"\tdoc.ProductCatalogId, " +
					"\tdoc.DocumentNumber, " +
					"\tdoc.CreatorPartySummaryId, " +
					"\tdoc.ClientPartySummaryId, " +
					"\tdoc.SupplierPartySummaryId, " +
					"\tdoc.Remarks, " +
					"\tdoc.NetValue, " +
					"\tdoc.GrossValue, " +
					"\tdoc.NetValueAfterDiscount, " +
					"\tdoc.GrossValueAfterDiscount, " +
					"\tdoc.NetDiscountValue, " +
					"\tdoc.GrossDiscountValue, " +
					"\tdoc.CurrencyId, " +
					"\tdoc.HeaderDiscountPercent, " +
					"\tdoc.CreateDate, " +
					"\tdoc.CommunicationId, " +
					"\tdoc.RelatedAvailabilityDocumentId, " +
					"\tdoc.IsRelatedToBasicDocument, " +
					"\tdoc.OwnerPartySummaryId, " +
					"\tdoc.InventoryTypeId, " +
					"\tdoc.InventoryEntityId, " +
					"\tdoc.InventoryEntityElementId, " +
					"\tdoc.PlannedDispatchDate," +
					
					"\tdoc.ConfirmedNetValue," +
					"\tdoc.ConfirmedGrossValue," + 
					"\tdoc.ConfirmedNetValueAfterDiscount," +
					"\tdoc.ConfirmedGrossValueAfterDiscount," +  
					 "\tdoc.ConfirmationStatusId, " +
                    
                    "\tdoc.ValueInventoryTypeId, " +
					"\tdoc.RelatedInventoryDocumentId, " +
					"\tdoc.RelatedValueInventoryDocumentId, " +
					"\tdoc.ValueInventoryEntityId, " +
					"\tdoc.ValueInventoryEntityElementId, " +
					"\tdoc.SettledNetValue, " +
                    "\tdoc.SettledGrossValue, " +
					"\tdoc.SystemCreateDate,  " +
					"\tdoc.VarianceStatusId, " +
					"\tdoc.TotalTimeSpent," +
					"\tdoc.DerivedFromDocumentId," +
					"\tdocd.DocumentStereotypeId as DocumentStereotypeId, " +
					"\tdoc.ConcernsEntityId," +
					"\tdoc.ConcernsEntityElementId, " +
				    "\tdoc.SalesTaxPolicyId, " +
					"\tdoc.TaxationRate, " +
					"\tdoc.Tax," +
					"\tdoc.ValueInventoryLogState, " +
					"\tdoc.InventoryLogState," +
					"\tdoc.AuditedDocumentId, " +
			        "\tdoc.LinkedEntityId, " +
					"\tdoc.LinkedEntityElementId, " +
					"\tdoc.DefaultHeaderDiscountPercent, " +
					"\tdoc.CancelledSettlementGrossValue, " +
					"\tdoc.CancelledSettlementNetValue,  " +
					"\tdoc.CancelledGrossValue,  " +
					"\tdoc.CancelledNetValue,  " +
					"\tdoc.SettlementLimitationTypeId, " +
					"\tdoc.SelectedBudgetUseDefinitionId, " +
					"\tdoc.SelectedBudgetId, " +
					"\tdoc.LinkedEntityElementLogState, " +
					"\tdoc.LinkedEntityElementLinesLogState, " +
					"\tdoc.SplitFromDocumentId, " +
					"\tdoc.linkedDetailEntityElementId, " +
					"\tdoc.linkedDetailEntityId, " +
					"\tdoc.LinkedEntityElementLinesQuantityLogState" +

					" from " +
					" \tdbo_Document doc " +
					"\tjoin dbo_DocumentDefinition docd on doc.DocumentDefinitionId = docd.DocumentDefinitionId" +
					" where " +
					"\tDocumentId = @Id"
            );
        }
        query.setParameterList(parameterList);
        IDataReader reader = this._connector.executeReader(query);

        return reader;
    }

    protected boolean shouldStoreInventoryCorrections(Document document)
    {
        // Corrections are needed only when the document works on inventory and its definition's
        // inventory action is set to something other than NoAction.
        boolean isWorkingOnInventory = document.isWorkingOnInventory();
        DocumentDefinition definition = document.getDocumentDefinition();
        InventoryDocumentActionType inventoryActionType = definition.getInventoryDocumentActionType();

        boolean isActionChangingInventoryState = false;
        if (inventoryActionType != null && !inventoryActionType.equals(InventoryDocumentActionType.NoAction))
        {
            isActionChangingInventoryState = true;
        }

        return isWorkingOnInventory && isActionChangingInventoryState;
    }

    protected boolean shouldStoreValueInventoryCorrections(Document document)
    {
        // Value-inventory counterpart of the rule above, using the definition's value-inventory
        // action.
        boolean isWorkingOnValueInventory = document.isWorkingOnValueInventory();
        DocumentDefinition definition = document.getDocumentDefinition();
        InventoryDocumentActionType inventoryActionType = definition.getValueInventoryDocumentActionType();

        boolean isActionChangingInventoryState = false;
        if (inventoryActionType != null && !inventoryActionType.equals(InventoryDocumentActionType.NoAction))
        {
            isActionChangingInventoryState = true;
        }

        return isWorkingOnValueInventory && isActionChangingInventoryState;
    }

    protected void storeDocumentPartySummaryList(Document item, int documentId)
		throws Exception
    {
        // Each link is stamped with the document id; the list is passed to modifyList even when it
        // is null.
        List<DocumentPartySummary> partySummaryList = item.getDocumentPartySummaryList();

        if (partySummaryList != null)
        {
            for(DocumentPartySummary element : partySummaryList)
            {
                element.setEntityElementId(documentId);
            }
        }

        this._documentPartySummaryRepository.modifyList(partySummaryList);
    }

    protected void storeInventoryCorrections(Document document)
		throws Exception
    {
        boolean changeInventory = this.shouldStoreInventoryCorrections(document);
        Integer inventoryLogState = document.getInventoryLogState();
        
        // Runs only while InventoryLogState is null. Once this method sets LogsIncluded or
        // LogsCanceled, later saves skip the whole block.
        if (changeInventory && inventoryLogState == null)
        {
            DocumentDefinition docDefinition = document.getDocumentDefinition();

            InventoryDocumentActionType inventoryDocumentActionType = docDefinition.getInventoryDocumentActionType();

            DocumentDefinitionInventoryUseStatusRepository documentDefinitionInventoryUseStatusRepository = new DocumentDefinitionInventoryUseStatusRepository();
            // Maps each status id to the inventory operation type ids configured for it.
            Map<Integer, List<Integer>> statusInvOperationType = documentDefinitionInventoryUseStatusRepository.getInventoryStatusListForDocument(document);

            Integer logCreationMomentId = docDefinition.getInventoryLogCreationMomentId();

            InventoryLogCreationMoment logCreationMoment;

            // A missing creation moment is treated as Never.
            if (logCreationMomentId != null)
            {
                logCreationMoment = InventoryLogCreationMoment.getType(logCreationMomentId);
            }
            else
            {
                logCreationMoment = InventoryLogCreationMoment.Never;
            }

            boolean creationMomentAlways = logCreationMoment == InventoryLogCreationMoment.Always ? true : false;
            boolean creationMomentWhileChangingStatus = logCreationMoment == InventoryLogCreationMoment.WhileChangingStatus ? true : false;
            boolean creationMomentNever = logCreationMoment == InventoryLogCreationMoment.Never ? true : false;
            
            
            Integer currentStatusId = document.getStatusId();

            Integer operationInventoryChangeId = InventoryOperationType.ChangeInventoryState.getValue();
            // Operation types of the current status; null when the map or the entry for the status
            // is missing.
            List<Integer> operationTypeIdList = statusInvOperationType != null ? statusInvOperationType.get(currentStatusId) : null;

            final boolean operationStatusChangeInventoryState = operationTypeIdList != null && operationTypeIdList.contains(operationInventoryChangeId);
            final boolean lackOperationForStatus = operationTypeIdList == null || operationTypeIdList.isEmpty();

            boolean existsChangeInventoryForAnotherStatus = false;

            // Scans the other statuses and stops at the first one that has ChangeInventoryState.
            if (statusInvOperationType != null)
            {
                Iterator<Map.Entry<Integer, List<Integer>>> mapIterator = statusInvOperationType.entrySet().iterator();

                while (!existsChangeInventoryForAnotherStatus && mapIterator.hasNext())
                {
                    Map.Entry<Integer, List<Integer>> entry = mapIterator.next();
                    if (entry.getKey().compareTo(currentStatusId) != 0)
                    {
                        List<Integer> operList = entry.getValue();
                        existsChangeInventoryForAnotherStatus = operList.contains(operationInventoryChangeId);
                    }
                }
            }

            boolean isDocumentDone = document.isDone();
            boolean isCreateLogStateStatus = operationTypeIdList != null && operationTypeIdList.contains(InventoryOperationType.CreateLog.getValue());
            boolean isCancelLogStateStatus = operationTypeIdList != null && operationTypeIdList.contains(InventoryOperationType.CancelLog.getValue());

            // The status changes inventory when it says so explicitly, or, as a fallback, when it
            // has no operations, no other status changes inventory and the document is done.
            boolean isChangeInventoryStateStatus = operationStatusChangeInventoryState || ((lackOperationForStatus && !existsChangeInventoryForAnotherStatus && isDocumentDone) ? true : false);
            // && binds tighter than ||, so logs are created when the moment is Always; when it is
            // WhileChangingStatus and the status changes inventory or has CreateLog; when it is
            // Never and the status changes inventory; or in the fallback case. For example,
            // WhileChangingStatus with [CreateLog] gives true while the state flag stays false, so
            // logs are saved, the state stays null, and the block runs again on the next save.
            boolean createLogForDecrease = (creationMomentAlways || creationMomentWhileChangingStatus && (operationStatusChangeInventoryState || isCreateLogStateStatus)
                    || creationMomentNever && operationStatusChangeInventoryState || (lackOperationForStatus && !existsChangeInventoryForAnotherStatus && isDocumentDone)) ? true : false;

            // Decrement: a CancelLog status cancels the logs; otherwise logs are created when
            // required. A status that both cancels and changes inventory ends with LogsIncluded,
            // because that assignment comes last.
            if (inventoryDocumentActionType == InventoryDocumentActionType.DecrementState)
            {
                if(isCancelLogStateStatus)
                {
                    this.cancelInventoryLogs(document);
                    document.setInventoryLogState(InventoryLogState.LogsCanceled);
                }
                else if (createLogForDecrease)
                {
                    saveOrUpdateInventoryEntries(document, isChangeInventoryStateStatus);
                }

                if (isChangeInventoryStateStatus)
                {
                    document.setInventoryLogState(InventoryLogState.LogsIncluded);
                }
            }
            else if (inventoryDocumentActionType == InventoryDocumentActionType.IncrementState)
            {
                if (isChangeInventoryStateStatus)
                {
                	saveOrUpdateInventoryEntries(document, true);
                	document.setInventoryLogState(InventoryLogState.LogsIncluded);
                }
            }
            else if (document instanceof BasicDocument)
            {
                if (inventoryDocumentActionType == InventoryDocumentActionType.InventoryUpdate)
                {
                	if (isCancelLogStateStatus)
                	{
                		this.cancelInventoryLogs(document);
                    	document.setInventoryLogState(InventoryLogState.LogsCanceled);
                	}
                	else
                	{
                    	boolean hasStatusAssignedForIncrease = isChangeInventoryStateStatus;
                    	boolean hasStatusAssignedForDecrease = createLogForDecrease;
                    	this.updateInventoryEntriesForInventoryUpdate(document, hasStatusAssignedForIncrease, hasStatusAssignedForDecrease);

                    	if (isChangeInventoryStateStatus)
                    	{
                    		document.setInventoryLogState(InventoryLogState.LogsIncluded);
                    	}
                	}
                }
            }
        }
    }    

    protected void storeValueInventoryCorrections(Document document)
            throws Exception
    {
        // Applies the same decision rules as storeInventoryCorrections to value inventory and
        // ValueInventoryLogState. Here every log write goes through the log repository, whatever
        // the detail level, and InventoryUpdate is not limited to basic documents.
        boolean changeValueInventory = shouldStoreValueInventoryCorrections(document);

        Integer valueInventoryLogState = document.getValueInventoryLogState();

        if(changeValueInventory && valueInventoryLogState == null)
        {
            //Odczyt definicji dokumentu
            DocumentDefinition docDefinition = document.getDocumentDefinition();

            DocumentDefinitionInventoryUseStatusRepository documentDefinitionInventoryUseStatusRepository = new DocumentDefinitionInventoryUseStatusRepository();

            Map<Integer,List<Integer>> statusInvOperationType = documentDefinitionInventoryUseStatusRepository.getValueInventoryStatusListForDocument(document);

            //Odczyt momentu tworzenia logów z definicji dokumentu
            Integer logCreationMomentId = docDefinition.getValueInventoryLogCreationMomentId();
            InventoryLogCreationMoment logCreationMoment;
            if(logCreationMomentId != null)
            {
                logCreationMoment = InventoryLogCreationMoment.getType(logCreationMomentId);
            }
            else
            {
                logCreationMoment = InventoryLogCreationMoment.Never;
            }
            boolean creationMomentAlways = (logCreationMoment == InventoryLogCreationMoment.Always);
            boolean creationMomentWhileChangingStatus = (logCreationMoment == InventoryLogCreationMoment.WhileChangingStatus);
            boolean creationMomentNever = (logCreationMoment == InventoryLogCreationMoment.Never);

            Integer currentStatusId = document.getStatusId();
            Integer operationInventoryChangeId = InventoryOperationType.ChangeInventoryState.getValue();

            List<Integer> operationTypeIdList = statusInvOperationType != null ? statusInvOperationType.get(currentStatusId) : null;

            //Operacje dla statusu aktualnego
            boolean operationStatusChangeInventoryState = (operationTypeIdList != null && operationTypeIdList.contains(operationInventoryChangeId));
            boolean lackOperationForStatus = (operationTypeIdList == null || operationTypeIdList.isEmpty());

            //Sprawdzenie czy dla innego statusu istnieje operacja zmiany stanu
            boolean existsChangeInventoryForAnotherStatus = false;
            if(statusInvOperationType != null)
            {
                Iterator<Map.Entry<Integer, List<Integer>>> mapIterator = statusInvOperationType.entrySet().iterator();

                while (!existsChangeInventoryForAnotherStatus && mapIterator.hasNext())
                {
                    Map.Entry<Integer, List<Integer>> entry = mapIterator.next();

                    if (entry.getKey().compareTo(currentStatusId) != 0)
                    {
                        List<Integer> operList = entry.getValue();
                        existsChangeInventoryForAnotherStatus = operList.contains(operationInventoryChangeId);
                    }
                }
            }
            

            boolean isDocumentDone = document.isDone();
            boolean isCancelLogStateStatus = (operationTypeIdList != null && operationTypeIdList.contains(InventoryOperationType.CancelLog.getValue()));
            boolean isCreateLogStateStatus = (operationTypeIdList != null && operationTypeIdList.contains(InventoryOperationType.CreateLog.getValue()));
            boolean isChangeInventoryStateStatus = (operationStatusChangeInventoryState || (lackOperationForStatus && !existsChangeInventoryForAnotherStatus && isDocumentDone));
            boolean createLogForDecrease = (creationMomentAlways
                    || (creationMomentWhileChangingStatus && (operationStatusChangeInventoryState || isCreateLogStateStatus))
                    || (creationMomentNever && operationStatusChangeInventoryState)
                    || (lackOperationForStatus && !existsChangeInventoryForAnotherStatus && isDocumentDone)
            );

            //Pobranie akcji z definicji typu dokumentu
            if (docDefinition.getValueInventoryDocumentActionType() == InventoryDocumentActionType.DecrementState)
            {
                // After a cancel, a status that also changes inventory still overwrites the state
                // with LogsIncluded.
                if(isCancelLogStateStatus)
                {
                    //Status anulujący logi - anulowane zostaną logi dla dokumentu
                    _inventoryEntryLogRepository.clearLogsForLines(document.getId());
                    document.setValueInventoryLogState(InventoryLogState.LogsCanceled);
                }
                else if (createLogForDecrease)
                {
                    //Zapis korekt ilości wartościowej
                    _inventoryEntryLogRepository.storeValueInventoryCorrections(document);
                }

                //Status zmieniający stan
                if(isChangeInventoryStateStatus)
                {
                    document.setValueInventoryLogState(InventoryLogState.LogsIncluded);
                }
            }
            else if (docDefinition.getValueInventoryDocumentActionType() == InventoryDocumentActionType.IncrementState)
            {
                if(isChangeInventoryStateStatus)
                {
                    //Wstawienie wierszy do logów InventoryEntryLog
                    _inventoryEntryLogRepository.storeValueInventoryCorrections(document);
                    document.setValueInventoryLogState(InventoryLogState.LogsIncluded);
                }
            }
            else if (docDefinition.getValueInventoryDocumentActionType() == InventoryDocumentActionType.InventoryUpdate)
            {
                if(isCancelLogStateStatus)
                {
                    //Status anulujący logi - anulowane zostaną logi dla dokumentu
                    _inventoryEntryLogRepository.clearLogsForLines(document.getId());
                    document.setValueInventoryLogState(InventoryLogState.LogsCanceled);
                }
                else
                {
                    boolean hasStatusAssignedForIncrease = isChangeInventoryStateStatus;
                    boolean hasStatusAssignedForDecrease = createLogForDecrease;
                    //Wstawienie wierszy do logów InventoryEntryLog dla pozycji, które podlegają aktualizacji stanu
                    _inventoryEntryLogRepository.storeValueInventoryCorrectionsForInventoryUpdate(document, hasStatusAssignedForIncrease, hasStatusAssignedForDecrease);
                    if(isChangeInventoryStateStatus)
                    {
                        document.setValueInventoryLogState(InventoryLogState.LogsIncluded);
                    }
                }
            }
        }
    }

    protected Document updateEntity(Document item, int id)
            throws Exception
    {
        try
        {
            // Begins a transaction nested inside the one modify opened, then generates related and
            // derived documents and settles the consumer promotion before the header update.
            _connector.beginTransaction();

            generateRelatedAndDerivedDocumentsIfNeeded(item);

            settleConsumerPromotion(item);

            //wyliczenia FK dla PartySummary
            int entityId = DocumentEntityId;
            int entityElementId = (int)item.getId();
            // Creator, client and owner summaries are only looked up here. The supplier summary is
            // created or updated, so a supplier added after the insert gets its summary at this
            // point.
            Integer creatorPartySummaryId = getPartySummaryId(item.getCreatorPartySummaryId(), entityId, entityElementId, DocumentRoleType.Creator.getValue());
            Integer clientPartySummaryId = getPartySummaryId(item.getClientPartySummaryId(), entityId, entityElementId, DocumentRoleType.Customer.getValue());
            Integer suplierPartyId = item.getSupplierPartySummaryId();
            Integer supplierPartySummaryId = createPartyRoleSummaryId(suplierPartyId, entityId, entityElementId, DocumentRoleType.Supplier.getValue(), false);
            Integer ownerPartySummaryId = getPartySummaryId(item.getOwnerPartySummaryId(), entityId, entityElementId, DocumentRoleType.User.getValue());

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(
                    "update dbo_Document set "+
                            "DocumentDefinitionId = @DocumentDefinitionId, "+
                            "StatusId = @StatusId, "+
                            "ProductCatalogId = @ProductCatalogId, "+
                            "DocumentNumber = @DocumentNumber, "+
                            "CreatorPartySummaryId = @CreatorPartySummaryId, "+
                            "ClientPartySummaryId = @ClientPartySummaryId, "+
                            "SupplierPartySummaryId = @SupplierPartySummaryId, "+
                            "Remarks = @Remarks, "+
                            "NetValue = @NetValue, "+
                            "GrossValue = @GrossValue, "+
                            "NetValueAfterDiscount = @NetValueAfterDiscount, "+
                            "GrossValueAfterDiscount = @GrossValueAfterDiscount, "+
                            "NetDiscountValue = @NetDiscountValue, "+
                            "GrossDiscountValue = @GrossDiscountValue, "+
                            "CurrencyId = @CurrencyId, "+
                            "HeaderDiscountPercent = @HeaderDiscountPercent, "+
                            "CreateDate = @CreateDate, "+
                            "CommunicationId = @CommunicationId,"+
                            "RelatedAvailabilityDocumentId = @RelatedAvailabilityDocumentId, "+
                            "IsRelatedToBasicDocument = @IsRelatedToBasicDocument, "+
                            "OwnerPartySummaryId = @OwnerPartySummaryId, "+
                            "InventoryTypeId = @InventoryTypeId, "+
                            "InventoryEntityId = @InventoryEntityId, "+
                            "InventoryEntityElementId = @InventoryEntityElementId, "+
                            "PlannedDispatchDate = @PlannedDispatchDate, "+
                            "ValueInventoryTypeId = @ValueInventoryTypeId, "+
                            "RelatedInventoryDocumentId = @RelatedInventoryDocumentId, "+
                            "RelatedValueInventoryDocumentId = @RelatedValueInventoryDocumentId, "+
                            "ValueInventoryEntityId = @ValueInventoryEntityId, "+
                            "ValueInventoryEntityElementId = @ValueInventoryEntityElementId, "+
                            "SettledNetValue = @SettledNetValue, "+
                            "SettledGrossValue = @SettledGrossValue, "+
                            "SystemCreateDate = @SystemCreateDate, "+
                            "VarianceStatusId = @VarianceStatusId, "+
                            "TotalTimeSpent = @TotalTimeSpent, "+
                            "DerivedFromDocumentId = @DerivedFromDocumentId,"+
                            "ConcernsEntityId = @ConcernsEntityId,"+
                            "ConcernsEntityElementId = @ConcernsEntityElementId, "+
                            "SalesTaxPolicyId = @SalesTaxPolicyId, "+
                            "TaxationRate = @TaxationRate, "+
                            "Tax = @Tax, " +
                            "ValueInventoryLogState = @ValueInventoryLogState, "+
                            "InventoryLogState = @InventoryLogState, "+
                            "AuditedDocumentId = @AuditedDocumentId, "+
                            "LinkedEntityId = @LinkedEntityId, "+
                            "LinkedEntityElementId = @LinkedEntityElementId, "+
                            "DefaultHeaderDiscountPercent = @DefaultHeaderDiscountPercent, " +
                            "CancelledSettlementGrossValue = @CancelledSettlementGrossValue, " +
                            "CancelledSettlementNetValue = @CancelledSettlementNetValue, " +
                            "CancelledGrossValue = @CancelledGrossValue, " +
                            "CancelledNetValue = @CancelledNetValue, " +
                            "SelectedBudgetUseDefinitionId = @SelectedBudgetUseDefinitionId, " +
                            "SelectedBudgetId = @SelectedBudgetId, "+
                            "LinkedEntityElementLogState = @LinkedEntityElementLogState, " +
                            "LinkedEntityElementLinesLogState = @LinkedEntityElementLinesLogState, " +
                            "SplitFromDocumentId = @SplitFromDocumentId, " +
                            "LinkedEntityElementLinesQuantityLogState = @LinkedEntityElementLinesQuantityLogState " +
                            "where DocumentId = @DocumentId");

            // The same parameter list as for the insert; the update text simply does not use the
            // two linked-detail parameters.
            List<DbParameter> parameterList = createParams(item, id, creatorPartySummaryId, clientPartySummaryId, supplierPartySummaryId, ownerPartySummaryId);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);
            item.setState(EntityState.Unchanged);
            // While still inside the transaction, the original document's status is updated when
            // this document's status changed.
            updateOriginalDocumentStatusIfNeeded(item);
            _connector.commitTransaction();

            // Follow-up steps after the commit mirror insertEntity, without scope saving and the
            // GPS flush. The event log is written only when the status changed, with type 2.
            insertDocumentExecution(item);
            modifySignatureCollections(item, id);
            saveSplittedDocuments(item);
            boolean clearTempScopeLines = canClearTempScopeLines(item);
            if (clearTempScopeLines)
            {
                String productScopeIdsString = getProductScopeIdsString(item);
                clearTempScopeLines(productScopeIdsString);
            }
            modifyBudgetLog(item);

            if (item.didStatusChanged())
            {
                insertDocumentLog(item, 2);
            }

            return item;
        }
        catch(Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    protected void updateInventoryEntriesForInventoryUpdate(Document document, boolean hasStatusAssignedForIncrease, boolean hasStatusAssignedForDecrease)
            throws Exception
    {
        //aktualizacja logow
        if(document.getInventoryDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber || document.getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance)
        {
            if(_inventoryEntryRepository == null)
                _inventoryEntryRepository = (InventoryEntryRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.InventoryEntry.getValue());

            _inventoryEntryRepository.storeLogsForLinesForInventoryUpdate(document, hasStatusAssignedForIncrease, hasStatusAssignedForDecrease);
        }
        else
        {
            _inventoryEntryLogRepository.storeLogsForLinesForInventoryUpdate(document, hasStatusAssignedForIncrease, hasStatusAssignedForDecrease);
        }
    }

    //Przeliczenie statystyk zakresów produktów
    protected void updateStatistictsForScopes(int documentId, Document document) throws Exception
    {
        // Skipped entirely when the document blocks scope logs and statistics.
        if(!document.isBlockScopeLogAndStatistics())
        {
            List<StatusMarkerDefinition> statusMarkers = document.getStatusMarker();
            DocumentDefinition definition = document.getDocumentDefinition();
            Integer stereotypeId = definition == null ? null : definition.getDocumentStereotypeId();
            // Only basic and availability check stereotypes with a Realized status marker update
            // statistics. The flag tells the scope repository which of the two applies.
            boolean isBasicStereotype = stereotypeId != null && stereotypeId == DocumentStereotype.BasicDocument.getValue();
            boolean isAvailabilityStereotype = stereotypeId != null && stereotypeId == DocumentStereotype.AvailabilityCheckDocument.getValue();
            boolean realizeMarker =  statusMarkers != null && StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Realized);

            //Statystyki są aktualizowane dla dokumentu podstawowego lub sprawdzenia dostępności, gdy status ma marker Realizacja.
            if((isBasicStereotype || isAvailabilityStereotype) && realizeMarker)
            {
                List<ProductScope> scopesList = document.getProductScopeList();

                if(scopesList != null && !scopesList.isEmpty())
                {
                    _productScopeRepository.updateStatisticForScopes(documentId, scopesList, isBasicStereotype);
                }

                List<ProductScope> scopesWithCategoryList = document.getProductScopeWithCategoryList();

                if(scopesWithCategoryList != null && !scopesWithCategoryList.isEmpty())
                {
                    _productScopeRepository.updateStatisticForScopesWithCategory(documentId, scopesWithCategoryList, isBasicStereotype);
                }
            }
        }
    }

    protected void updateTargetsIfNeeded(@NonNull final Document document, @NonNull final EntityState entityState) throws Exception {
        Integer clientPartyRoleId = document.getClientPartyRoleId();

        // Targets are recalculated only for a done document with a client whose target calculation
        // is not blocked and whose state is neither Deleted nor Unchanged.
        if (clientPartyRoleId != null && document.isDone() && !document.isBlockTargetCalculation()
                && !entityState.equals(EntityState.Deleted)
                && !entityState.equals(EntityState.Unchanged)) {

            Integer communicationId = document.getCommunicationId();
            Integer entityId = document.getEntity().getId();
            Integer entityElementId = document.getId();

            // Communication targets are recalculated only when the document belongs to a
            // communication; user and client targets are recalculated in every case that passes
            // the check above.
            if (communicationId != null) {
                TargetCalculationManager.getInstance()
                        .recalculateTargetsForCommunicationElement(communicationId, entityId, entityElementId, document.getCommunication());
            }

            Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            TargetCalculationManager.getInstance()
                    .recalculateTargetsForUserOrClient(entityId, entityElementId, userId, clientPartyRoleId, document.getCommunication());
        }
    }


    private void clearDocumentPartySummary(Integer documentId) throws Exception {
        // Removes the document's party summaries first, then the link rows.
        _partySummaryRepository.deletePartySummaryForDocument(documentId);
        deleteDocumentPartySummaryForDocument(documentId);
    }

    private Document createDocumentEntity(IDataReader reader) throws Exception {
        Document document;
        // Five stereotypes map to subclasses; any other value throws a localized error that names
        // the unknown stereotype.
        DocumentStereotype stereotype = findStereotype(reader);

        switch (stereotype) {
            case BasicDocument:
                document = new BasicDocument();
                break;
            case PriceReduction:
                document = new PriceReductionDocument();
                break;
            case AvailabilityCheckDocument:
                document = new AvailabilityCheckDocument();
                break;
            case AmountDocument:
                document = new AmountDocument();
                break;
            case SettlementDocument:
                document = new SettlementDocument();
                break;
            default:
                throw new LibraryException(
                        Dictionary.getInstance().translate("e24ed8a2-b5ca-4e93-9cd5-94eea46f7709", "Nie udało się utworzyć encji dokumentu.", ContextType.UserMessage),
                        Dictionary.getInstance().translate("a996f9eb-8629-4a45-a15a-25f4479de483", "Nieznany stereotyp dokumentu.", ContextType.UserMessage));
        }

        return document;
    }

    //endregion

    //region Methods

    /**
     * Create parameters list.
     * @param item            Document
     * @param id              key
     * @param creatorPartySummaryId
     * @param clientPartySummaryId
     * @param supplierPartySummaryId
     * @param ownerPartySummaryId
     * @return List Db Parameters
     */
    private List<DbParameter> createParams(Document item, Integer id,
                                          Integer creatorPartySummaryId,
                                          Integer clientPartySummaryId,
                                          Integer supplierPartySummaryId,
                                          Integer ownerPartySummaryId)
    {
        //Create parameters list.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        /* Document Id */
        DbParameterSingleValue identifier = this.createParameter("@DocumentId", DbType.Integer, id);
        // Insert and update share this list. Party summary ids come in already resolved, because
        // the item's party getters hold party role ids, not summary ids.
        parameterList.add(identifier);

        //Document definition id.
        DbParameterSingleValue documentDefinitionId =
                this.createParameter("@DocumentDefinitionId", DbType.Integer, item.getDocumentDefinitionId());
        parameterList.add(documentDefinitionId);

        //Status id.
        DbParameterSingleValue statusId = this.createParameter("@StatusId", DbType.Integer, item.getStatusId());
        parameterList.add(statusId);

        //Product catalog id.
        DbParameterSingleValue productCatalogId = this.createParameter("@ProductCatalogId", DbType.Integer, item.getProductCatalogId());
        parameterList.add(productCatalogId);

        //Document number.
        DbParameterSingleValue documentNumber = this.createParameter("@DocumentNumber", DbType.Text, item.getDocumentNumber());
        parameterList.add(documentNumber);

        //Creator party summary id.
        DbParameterSingleValue creatorPartySummaryIdParam = this.createParameter("@CreatorPartySummaryId", DbType.Integer, creatorPartySummaryId);
        parameterList.add(creatorPartySummaryIdParam);

        //Client party summary id.
        DbParameterSingleValue clientPartySummaryIdParam = this.createParameter("@ClientPartySummaryId", DbType.Integer, clientPartySummaryId);
        parameterList.add(clientPartySummaryIdParam);

        //Supplier party summary id.
        DbParameterSingleValue supplierPartySummaryIdParam = this.createParameter("@SupplierPartySummaryId", DbType.Integer, supplierPartySummaryId);
        parameterList.add(supplierPartySummaryIdParam);

        //Remarks.
        DbParameterSingleValue remarks = this.createParameter("@Remarks", DbType.Text, item.getRemarks());
        parameterList.add(remarks);

        // Value parameters.
        this.createParamsForValues(item, parameterList);

        //Currency id.
        DbParameterSingleValue currencyId = this.createParameter("@CurrencyId", DbType.Integer, item.getCurrencyId());
        parameterList.add(currencyId);

        //Communication id.
        DbParameterSingleValue communicationId = this.createParameter("@CommunicationId", DbType.Integer, item.getCommunicationId());
        parameterList.add(communicationId);

        //Create date.
        DbParameterSingleValue createDate = this.createParameter("@CreateDate", DbType.DateTime, item.getCreateDate());
        parameterList.add(createDate);

        //Related availability document id.
        DbParameterSingleValue relatedAvailabilityDocumentId = this.createParameter("@RelatedAvailabilityDocumentId", DbType.Integer, item.getRelatedAvailabilityDocumentId());
        parameterList.add(relatedAvailabilityDocumentId);

        //Is related to basic document.
        DbParameterSingleValue isRelatedToBasicDocument = this.createParameter("@IsRelatedToBasicDocument", DbType.Boolean, item.getIsRelatedToBasicDocument());
        parameterList.add(isRelatedToBasicDocument);

        //Owner party summary id.
        DbParameterSingleValue ownerPartySummaryIdParam = this.createParameter("@OwnerPartySummaryId", DbType.Integer, ownerPartySummaryId);
        parameterList.add(ownerPartySummaryIdParam);

        //Inventory type id.
        DbParameterSingleValue inventoryTypeIdParam = this.createParameter("@InventoryTypeId", DbType.Integer, item.getInventoryTypeId());
        parameterList.add(inventoryTypeIdParam);

        //Inventory entity id.
        DbParameterSingleValue inventoryEntityIdParam = this.createParameter("@InventoryEntityId", DbType.Integer, item.getInventoryEntityId());
        parameterList.add(inventoryEntityIdParam);

        //Inventory entity element id.
        DbParameterSingleValue inventoryEntityElementIdParam = this.createParameter("@InventoryEntityElementId", DbType.Integer, item.getInventoryEntityElementId());
        parameterList.add(inventoryEntityElementIdParam);

        //Planned dispatch date DateTime
        DbParameterSingleValue plannedDispatchDateParam = this.createParameter("@PlannedDispatchDate", DbType.DateTime, item.getPlannedDispatchDate());
        parameterList.add(plannedDispatchDateParam);

        //Value inventory type id.
        DbParameterSingleValue valueInventoryTypeIdParam = this.createParameter("@ValueInventoryTypeId", DbType.Integer, item.getValueInventoryTypeId());
        parameterList.add(valueInventoryTypeIdParam);

        //Related inventory document id.
        DbParameterSingleValue relatedInventoryDocumentIdParam = this.createParameter("@RelatedInventoryDocumentId", DbType.Integer, item.getRelatedInventoryDocumentId());
        parameterList.add(relatedInventoryDocumentIdParam);

        //Related value inventory document id.
        DbParameterSingleValue relatedValueInventoryDocumentIdParam = this.createParameter("@RelatedValueInventoryDocumentId", DbType.Integer, item.getRelatedValueInventoryDocumentId());
        parameterList.add(relatedValueInventoryDocumentIdParam);

        //Value inventory entity id.
        DbParameterSingleValue valueInventoryEntityIdParam = this.createParameter("@ValueInventoryEntityId", DbType.Integer, item.getValueInventoryEntityId());
        parameterList.add(valueInventoryEntityIdParam);

        //Value inventory entity element id.
        DbParameterSingleValue valueInventoryEntityElementIdParam = this.createParameter("@ValueInventoryEntityElementId", DbType.Integer, item.getValueInventoryEntityElementId());
        parameterList.add(valueInventoryEntityElementIdParam);

        //Settled net value.
        DbParameterSingleValue settledNetValueIdParam = this.createParameter("@SettledNetValue", DbType.Text, item.getSettledNetValue());
        parameterList.add(settledNetValueIdParam);

        //Settled gross value.
        DbParameterSingleValue settledGrossValueIdParam = this.createParameter("@SettledGrossValue", DbType.Text, item.getSettledGrossValue());
        parameterList.add(settledGrossValueIdParam);

        //SystemCreateDate.
        DbParameterSingleValue systemCreateDateParam = this.createParameter("@SystemCreateDate", DbType.DateTime, item.getSystemCreateDate());
        parameterList.add(systemCreateDateParam);

        //Variance status id.
        DbParameterSingleValue varianceStatusId = this.createParameter("@VarianceStatusId", DbType.Integer, item.getVarianceStatusId());
        parameterList.add(varianceStatusId);

        //TotalTimeSpent.
        DbParameterSingleValue totalTimeSpentParam = this.createParameter("@TotalTimeSpent", DbType.Integer, item.getTotalTimeSpent());
        parameterList.add(totalTimeSpentParam);

        //Derived from document id.
        DbParameterSingleValue derivedFromDocumentIdParam = this.createParameter("@DerivedFromDocumentId", DbType.Integer, item.getDerivedFromDocumentId());
        parameterList.add(derivedFromDocumentIdParam);

        //Concerns entity id.
        DbParameterSingleValue concernsEntityIdParam = this.createParameter("@ConcernsEntityId", DbType.Integer, item.getConcernsEntityId());
        parameterList.add(concernsEntityIdParam);

        //Concerns entity element id.
        DbParameterSingleValue concernsEntityElementIdParam = this.createParameter("@ConcernsEntityElementId", DbType.Integer, item.getConcernsEntityElementId());
        parameterList.add(concernsEntityElementIdParam);

        //Value inventory log state.
        DbParameterSingleValue valueInventoryLogStateParam = this.createParameter("@ValueInventoryLogState", DbType.Integer, item.getValueInventoryLogState());
        parameterList.add(valueInventoryLogStateParam);

        //Inventory log state.
        DbParameterSingleValue inventoryLogStateParam = this.createParameter("@InventoryLogState", DbType.Integer, item.getInventoryLogState());
        parameterList.add(inventoryLogStateParam);

        //Audited document id.
        DbParameterSingleValue auditedDocumentIdParam = this.createParameter("@AuditedDocumentId", DbType.Integer, item.getAuditedDocumentId());
        parameterList.add(auditedDocumentIdParam);

        //Linked entity id.
        DbParameterSingleValue linkedEntityIdParam = this.createParameter("@LinkedEntityId", DbType.Integer, item.getLinkedEntityId());
        parameterList.add(linkedEntityIdParam);

        //Linked entity element Id.
        DbParameterSingleValue linkedEntityElementIdParam = this.createParameter("@LinkedEntityElementId", DbType.Integer, item.getLinkedEntityElementId());
        parameterList.add(linkedEntityElementIdParam);

        //Default header discount percent.
        DbParameterSingleValue defaultHeaderDiscountPercentParam = this.createParameter("@DefaultHeaderDiscountPercent", DbType.Text, item.getDefaultHeaderDiscountPercent());
        // The default header discount and the cancelled settlement values are also bound as Text;
        // the cancelled totals further down use Real2.
        parameterList.add(defaultHeaderDiscountPercentParam);

        //Cancelled settlement gross value.
        DbParameterSingleValue cancelledSettlementGrossValueParam = this.createParameter("@CancelledSettlementGrossValue", DbType.Text, item.getCancelledSettlementGrossValue());
        parameterList.add(cancelledSettlementGrossValueParam);

        //Cancelled settlement net value.
        DbParameterSingleValue cancelledSettlementNetValueParam = this.createParameter("@CancelledSettlementNetValue", DbType.Text, item.getCancelledSettlementNetValue());
        parameterList.add(cancelledSettlementNetValueParam);

        //Cancelled gross value.
        DbParameterSingleValue cancelledGrossValueParam = this.createParameter("@CancelledGrossValue", DbType.Real2, item.getCancelledGrossValue());
        parameterList.add(cancelledGrossValueParam);

        //Cancelled net value.
        DbParameterSingleValue cancelledNetValueParam = this.createParameter("@CancelledNetValue", DbType.Real2, item.getCancelledNetValue());
        parameterList.add(cancelledNetValueParam);

        //Selected budget use definition id.
        DbParameterSingleValue selectedBudgetUseDefinitionId = this.createParameter("@SelectedBudgetUseDefinitionId", DbType.Integer, item.getSelectedBudgetUseDefinitionId());
        parameterList.add(selectedBudgetUseDefinitionId);

        //Selected budget id.
        DbParameterSingleValue selectedBudgetId = this.createParameter("@SelectedBudgetId", DbType.Integer, item.isAnyProductDimensionForSelectedBudget() ? null : item.getSelectedBudgetId());
        parameterList.add(selectedBudgetId);

        //Linked entity element log state.
        DbParameterSingleValue linkedEntityElementLogState = this.createParameter("@LinkedEntityElementLogState", DbType.Integer, item.getLinkedEntityElementLogState());
        parameterList.add(linkedEntityElementLogState);

        //Linked entity element lines log state.
        DbParameterSingleValue linkedEntityElementLinesLogState = this.createParameter("@LinkedEntityElementLinesLogState", DbType.Integer, item.getLinkedEntityElementLinesLogState());
        parameterList.add(linkedEntityElementLinesLogState);

        //Document Id from which document was split.
        DbParameterSingleValue splitFromDocumentId = this.createParameter("@SplitFromDocumentId", DbType.Integer, item.getSplitFromDocumentId());
        parameterList.add(splitFromDocumentId);

        //Linked detail entity element id.
        DbParameterSingleValue linkedDetailEntityElementId = this.createParameter("@LinkedDetailEntityElementId", DbType.Integer, item.getLinkedDetailEntityElementId());
        parameterList.add(linkedDetailEntityElementId);

        //Linked detail entity id.
        DbParameterSingleValue linkedDetailEntityId = this.createParameter("@LinkedDetailEntityId", DbType.Integer, item.getLinkedDetailEntityId());
        parameterList.add(linkedDetailEntityId);

        // Quantity log state of the linked lines; it is the last parameter in the list.
        DbParameterSingleValue linkedEntityElementLinesQuantityLogState = this.createParameter("@LinkedEntityElementLinesQuantityLogState", DbType.Integer,
                item.getLinkedEntityElementLinesQuantityLogState());

        parameterList.add(linkedEntityElementLinesQuantityLogState);

        return parameterList;
    }

    private Integer createPartyRoleSummaryId(Integer partyRoleId, int entityId, int entityElementId, int documentRoleType, boolean isOwner)
            throws Exception
    {
        Integer result = null;

        // A null party role gives a null summary id and writes no rows.
        if (partyRoleId != null)
        {
            Integer partySummaryId = null;

            // Non-owners reuse the existing summary for this document and role. Owners skip the
            // lookup, so each call creates a new owner summary.
            if (!isOwner)
            {
                partySummaryId = this._partySummaryRepository.getPartyDocumentSummaryId(entityId, entityElementId, documentRoleType);
            }

            // Get address coordinates.
            Integer addressGeoId = this._partySummaryRepository.getPartyAddressGeoId(partyRoleId);

            // When there is no existing summary, one is created and linked to the document and
            // role.
            if (partySummaryId == null)
            {
                // Create PartySummary.
                partySummaryId = this._partySummaryRepository.createPartySummaryId(partyRoleId, addressGeoId);
                // Create DocumentPartySummary.
                this._partySummaryRepository.createPartyDocumentSummary(partySummaryId, entityId, entityElementId, documentRoleType);
            }
            else
            {
                //update PartySummary.
                this._partySummaryRepository.updatePartySummaryId(partyRoleId, partySummaryId, addressGeoId);
            }

            result = partySummaryId;
        }

        return result;
    }

    private void deleteDocumentPartySummaryForDocument(Integer documentId)
            throws Exception
    {
        // A null id does nothing.
        if (documentId != null)
        {
            List<Integer> documentIdsList = new ArrayList<Integer>(1);
            documentIdsList.add(documentId);

            this.deleteDocumentPartySummaryForDocuments(documentIdsList);
        }
    }

    private void deleteDocumentPartySummaryForDocuments(List<Integer> documentsIds)
            throws Exception
    {
        // Null or empty lists do nothing. The parameter list stays empty because the ids are
        // substituted into the text.
        if (documentsIds != null && (!documentsIds.isEmpty()))
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            String documentIdText = CSVUtil.arrayListToString(documentsIds);

            // Note: IN (@DocumentIds) will not work - one parameter will grouped with multiple values.
            String queryText =  "DELETE FROM " +
                                "\tdbo_DocumentPartySummary " +
                                "WHERE " +
                                "\tEntityElementId IN (@DocumentIds) AND EntityId = 114";

            queryText = queryText.replace("@DocumentIds", documentIdText);
            query.setQueryTemplate(queryText);
            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);
        }
    }

    private void deleteScopesForDocuments(List<Integer> documentIds)
        throws Exception
    {
        // Load scopeIds.
        List<Integer> scopeIdsList = this._documentProductScopeRepository.getScopesForDocuments(documentIds);

        // Links are deleted only when the documents have scopes, and links go before the scopes
        // they point to.
        if (scopeIdsList != null && (!scopeIdsList.isEmpty()))
        {
            //1. Delete entities relations.
            this._documentProductScopeRepository.deleteDocumentsScopes(documentIds);

            //2. Delete scopes.
            this._productScopeRepository.deleteScopes(scopeIdsList);
        }
    }

    private DocumentStereotype findStereotype(IDataReader reader)
    {
        int documentStereotypeIdIdx = reader.getOrdinal("DocumentStereotypeId");
        // Maps the stereotype column through DocumentStereotype.getType.
        Integer documentStereotypeId = reader.getInt32(documentStereotypeIdIdx);
        DocumentStereotype type = DocumentStereotype.getType(documentStereotypeId);
        return type;
    }

    /**
     * before persisting this document Generate RelatedInventoryDocument and RelatedValueInventoryDocument if necessary.
     */
    private void generateRelatedAndDerivedDocumentsIfNeeded(@NonNull Document document) throws Exception {
        // Related inventory and value-inventory documents are generated when the document asks for
        // them. A factory chosen for the document then produces derived documents; those it marks
        // for persistence are persisted, and the whole collection is stored on the document.
        if (document.makeSureToGenerateRelatedInventoryDocument()) {
            document.generateRelatedInventoryDocument();
        }
        if (document.makeSureToGenerateRelatedValueInventoryDocument()) {
            document.generateRelatedValueInventoryDocument();
        }
        DerivedDocumentFactory derivedDocumentFactory = DerivedDocumentFactory.getDerivedDocumentFactory(document);
        DerivedDocumentCollection derivedDocumentCollection = derivedDocumentFactory.generateDerivedDocuments(document);

        List<Document> derivedDocuments = derivedDocumentCollection.getDocumentsToPersist();

        for (Document derivedDocument : derivedDocuments) {
            derivedDocument.persist();
        }
        document.setDerivedDocumentCollection(derivedDocumentCollection);
    }
    /**
     * Get InventoryEntityElementId for a document
     */
    private Integer getInventoryEntityElement(Integer documentId, boolean isValueInventory) throws Exception {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
        partySummaryIdParam.setName("@DocumentId");
        partySummaryIdParam.setType(DbType.Integer);
        partySummaryIdParam.addValue(documentId);
        parameterList.add(partySummaryIdParam);

        // isValueInventory selects ValueInventoryEntityElementId; otherwise
        // InventoryEntityElementId is read.
        query.setQueryTemplate(isValueInventory ? "select ValueInventoryEntityElementId from dbo_Document where DocumentId = @DocumentId" : "select InventoryEntityElementId from dbo_Document where DocumentId = @DocumentId");
        query.setParameterList(parameterList);

        Integer result = null;
        Object scalar = this._connector.executeScalar(query);

        if (scalar != null) {
            result = (Integer)scalar;
        }

        return result;
    }

    /**
     * Get limit photo hour from parameter.
     *
     * @param documentDefinitionId DocurentDefinitionId
     * @param clientPartyRoleId Client party role id associated with matrix parameter.
     * @return Parameter value.
     */
    private Integer getLimitPhotoHour(int documentDefinitionId, Integer clientPartyRoleId) throws Exception {
        Integer hour = null;

        // Reads app parameter 203 for the definition and client. The value is parsed with
        // Integer.valueOf, so non-numeric text throws NumberFormatException; a missing value gives
        // null.
        IAppParameterValue appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(203), Integer.valueOf(documentDefinitionId), clientPartyRoleId);
        if (appParamValue != null && appParamValue.hasValue()) {
            hour = Integer.valueOf(appParamValue.getValue());
        }

        return hour;
    }

    private Integer getPartySummaryId(Integer partyRoleId, int entityId, int entityElementId, int documentRoleTypeId) throws LibraryException {

        // Looks up, without creating, the summary id of a role for this document and role type.
        Integer result = this._partySummaryRepository.getPartySummaryId(partyRoleId, entityId, entityElementId, documentRoleTypeId);

        return result;
    }


    /**
     * Create string with product scope ids separated by comma.
     * @param item documet.
     * @return product scope ids string.
     */
    private String getProductScopeIdsString(Document item)
    {
        // Comma-separated scope ids, e.g. scopes 3 and 7 give "3,7"; empty text when the list is
        // null or empty. Only the plain scope list is used, not the list with categories.
        String productScopeIdsString = "";

        List<ProductScope> productScopeList = item.getProductScopeList();

        if (productScopeList != null && (!productScopeList.isEmpty()))
        {
            productScopeIdsString = CSVUtil.arrayListToString(
                                        productScopeList,
                                        new CSVUtilElementCreator<ProductScope, Integer>()
                                        {
                                            @Override
                                            public Integer getValue(ProductScope object)
                                            {
                                                return object.getProductScopeId();
                                            }
                                        });
        }

        return productScopeIdsString;
    }

    /**
     * Insert document execution.
     * @throws Exception
     */
    private void insertDocumentExecution(Document item)
            throws Exception
    {
        // Execution is recorded only for a document tied to a communication task, and then only
        // when its status changed or no log exists yet for this fact.
        if (item.getCommunicationTaskId() != null && (item.didStatusChanged() || (!logForFactExists(item))))
        {
            insertExecution(item);
        }
    }

    private void insertDocumentLog(Document document, int documentEventTypeId)
            throws Exception
    {
        // The event records the status entity type, the current status id and the current user
        // from the application context.
        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        DocumentEvent event = new DocumentEvent(documentEventTypeId, document.getId(),
                EntityType.Status.getValue(),
                document.getStatusId(),
                userId);

        DocumentEventRepository repository = new DocumentEventRepository(null);
        repository.insertDocumentStatusLog(event);
    }

    private void loadAttributesToLock(Document document) throws Exception {
        // Applies only to budget-using documents. Editable ones load budget types if missing and
        // lock the budget attributes. Documents whose lines and header cannot change load the
        // types only when they were missing, and then also load budget data when no budget use
        // definition is selected.
        if(document.usesBudgets()) {

            if(document.isEditableDocument()) {
                List<BudgetType> typesList = document.getBudgetTypesList();
                if (typesList == null || typesList.isEmpty()) {
                    document.loadBudgetTypeData();
                }
                document.lockBudgetAttributes();
            }
            else if(!document.canModifyLinesAndHeader()){
                List<BudgetType> typesList = document.getBudgetTypesList();

                if(typesList == null || typesList.isEmpty()) {
                    document.loadBudgetTypeData();
                    if(document.getSelectedBudgetUseDefinitionId() == null)
                    {
                        document.loadBudgetData();
                        document.loadOtherBudgetData();
                    }
                }
            }
        }
    }

    private void loadRelatedInventoryDocumentsDetails(Document document) throws Exception {
        // Element ids of the related inventory documents are read from those documents' own
        // headers.
        Integer relatedInventoryDocumentId = document.getRelatedInventoryDocumentId();
        if(relatedInventoryDocumentId != null) {
            Integer relatedInventoryEntityElementId = this.getInventoryEntityElement(relatedInventoryDocumentId, false);
            document.setRelatedInventoryEntityElementId(relatedInventoryEntityElementId);
        }
        Integer relatedValueInventoryDocumentId = document.getRelatedValueInventoryDocumentId();
        if(relatedValueInventoryDocumentId != null) {
            Integer relatedValueInventoryEntityElementId = this.getInventoryEntityElement(relatedValueInventoryDocumentId, true);
            document.setRelatedValueInventoryEntityElementId(relatedValueInventoryEntityElementId);
        }
    }

    private void modifyBudgetLog(Document document) throws Exception {
        // Null documents and documents that do not use budgets are skipped.
        if(document == null || !document.usesBudgets()) {
            return;
        }
        BudgetManager budgetManager = new BudgetManager(document);
        budgetManager.modifyBudgetLog();
    }

    /**
     * Save document inventory entries logs.
     * @param document document.
     */
    private void saveOrUpdateInventoryEntries(Document document, boolean isChangeInventoryStateStatus) throws Exception {
        // For serial-number and instance levels, logs are stored through the entry repository with
        // the changing-status flag. Otherwise settlement documents use their own log method and
        // all others the generic one, neither of which takes the flag.
        if (document.getInventoryDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber || document.getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance) {
            if (this._inventoryEntryRepository == null) {
                this._inventoryEntryRepository = (InventoryEntryRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.InventoryEntry.getValue());
            }
            this._inventoryEntryRepository.storeLogsForLines(document, isChangeInventoryStateStatus);
        }
        else {
            if(document instanceof SettlementDocument) {
                this._inventoryEntryLogRepository.storeLogsForLinesInSettlementDocument((SettlementDocument)document);
            } else {
                this._inventoryEntryLogRepository.storeLogsForLines(document);
            }

        }
    }

    private void saveSplittedDocuments(Document document) throws Exception {
        // Each split document is saved through modify, which opens its own transaction and
        // dispatches on that document's state.
        List<Document> splittedDocuments = document.getSplittedDocuments();
        for(Document splittedDocument : splittedDocuments) {
            this.modify(splittedDocument);
        }
    }

    //endregion

    private void settleConsumerPromotion(Document document) throws Exception
    {
        // Returns unless the document is linked to a consumer promotion; a null settlement is
        // skipped.
        if (document.isConsumerPromotionLinked() == false)
        {
            return;
        }

        ConsumerPromotionSettlement settlement = document.getConsumerPromotionSettlement();
        if (settlement != null)
        {
            settlement.settlePromotionWithDocument();
        }

    }

    private void updateOriginalDocumentStatusIfNeeded(Document item) throws Exception
    {
        // Passes the new status on to the original document only when the status changed.
        if (item.didStatusChanged() == true)
        {
            item.updateOriginalDocumentStatus();
        }
    }

    //#region Builder

    public static class Builder
    {
        /**
         * Factory entry point, needed because the constructor is protected.
         */
        public static DocumentRepository build(RepositoryIdentity repositoryIdentity) throws Exception
        {
            return new DocumentRepository(repositoryIdentity);
        }
    }

    //#endregion
}
