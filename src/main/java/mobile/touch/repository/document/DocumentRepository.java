package mobile.touch.repository.document;

import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;

/**
 * SQL text for dbo_Document and related tables. Names starting with @ are bound parameters.
 * Markers of the form #name# are replaced as text before the query runs.
 */
public class DocumentRepository
    extends ActivityExecutionBaseRepository
    implements IMultiplicitySupport
{
    // constants
    public static final int DocumentEventTypeCreateDocument = 1;
    /**
     * Event type codes, with creation as 1 and status change as 2.
     */
    public static final int DocumentEventTypeModifyStatus = 2;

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
     * Yields the id when the document exists, and no row otherwise.
     */
    private static final String ExistQuery =
            "select " +
            "\tdoc.DocumentId " +
            "from " +
            "\tdbo_Document doc " +
            "where " +
            "\tdoc.DocumentId = @DocumentId " ;

    /**
     * The column list and the values list must keep the same count and order. Each parameter is
     * named after its column.
     */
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

    private static final String SelectDocumentNumberQuery =
            "select DocumentNumber from dbo_Document where DocumentId = @DocumentId";

    private static final String DeleteQuery =
            "delete from dbo_Document where DocumentId = @DocumentId";

    /**
     * Deletes every listed document in one statement.
     */
    private static final String DeleteCollectionQuery =
            "delete from dbo_Document where DocumentId in (@DocumentIdCollection)";

    /**
     * Removes only the rows with EntityId 114 that belong to the listed document ids.
     */
    private static final String DeleteDocumentPartySummaryForDocuments =
            "DELETE FROM " +
            "\tdbo_DocumentPartySummary " +
            "WHERE " +
            "\tEntityElementId IN (@DocumentIds) AND EntityId = 114";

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
     * Counts only documents created inside the time period that contains today's local date. That
     * period's type must be the definition's ActionMultiplicityTimePeriodTypeId. If no such period
     * exists, the inner join removes every row and the count is 0.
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
     * Uses only schedules of the definition that are active now. A null DateEnd is replaced by the
     * document's CreateDate, so the schedule has no upper bound.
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

    private static final String SelectDocumentStatusIdQuery =
            "select StatusId from dbo_Document where DocumentId = @DocumentId";

    /**
     * Finds only the document of this definition, communication and catalog that is not linked to
     * any entity.
     */
    private static final String SelectAvailabilityCheckDocumentIdQuery =
            "SELECT DocumentId FROM dbo_Document WHERE DocumentDefinitionId = @DocumentDefinitionId AND CommunicationId = @CommunicationId AND ProductCatalogId = @ProductCatalogId AND LinkedEntityId is null AND LinkedEntityElementId is null";

    /**
     * Reads presence and state from two documents in one pass, one row per ProductCatalogEntryId.
     * #columns# is meant for LoadDefaultsColumns, and #groupBy# is spliced straight after the
     * group key. Both markers must be replaced before the text is run.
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
     * Each sum only sees rows of its own document, because the other document's rows give null. A
     * sum over nothing but nulls is null. So an entry found only in the presence document, with
     * Availability 1, yields Availability 1 and Quantity null.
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

    private static final String SelectInventoryEntityElementQuery =
            "select InventoryEntityElementId from dbo_Document where DocumentId = @DocumentId";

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
     * Returns one row per EntityId and EntityElementId. Attribute entry ids are joined by commas,
     * and names are wrapped in double quotes before joining. AttributeValueTypeId is filled only
     * for rows with EntityId 15.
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
     * The nested max(min(sum(...), 1), 0) clamps the match count per product to 0 or 1. For
     * example, 3 matching attribute rows give 1 and none give 0. Attribute value type 4 compares
     * the entry id (null taken as 1) with the stored value, and type 5 compares entry ids. The
     * #documentDefinitionId#, #psIdList# and #whereCondition# markers are replaced as text.
     * #whereCondition# sits right after the IN list, so it must be empty or start with a
     * connective such as "and". A product id from dbo_ProductScopeLine wins over the one from
     * dbo_ProductScopeLineTmp.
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

    private static final String SelectProductCatalogIdForDocumentQuery =
            "Select " +
            "\tProductCatalogId from " +
            "\tdbo_Document where DocumentId = @DocumentId";

    private static final String SelectProductCatalogEntryIdQuery =
            "Select " +
            "\tProductCatalogEntryId from " +
            "\tdbo_ProductCatalogEntry where ProductCatalogId = @ProductCatalogId and ProductId = @ProductId";

    /**
     * The second branch falls back to available catalogs holding the definition's product type. It
     * applies only when no available catalog is assigned to the definition explicitly. UNION also
     * removes duplicate ids.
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
     * Applies the same rule as above to every definition with
     * AllowMultipleExecutionInCommunication = 0. The NOT EXISTS is checked per definition, through
     * docd.DocumentDefinitionId.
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
     * #ProductSetEntry# and #ProductScopeEntry# are table names replaced as text. The CASE picks
     * the product id according to the kind of object. When it yields null the join never matches,
     * so those definitions add no rows.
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
}
