package mobile.touch.repository.document;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.DistributionHistoryFactDefinitionList;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.productscope.ProductScopePresentationSet;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;

public class DocumentProductListRepository extends BaseDocumentProductListRepository {

    private boolean _isNarrowingToStateWithInventoryProductMultiplication;

    private boolean _isInventoryEnabled;

    /**
     * Zapytanie bazodanowe.
     */
    private String _queryStr;

    /**
     * Unknown hits the default branch of the switch below, so no batch, serial or instance
     * condition is added.
     */
    private DocumentDetailLevel _inventoryDetailLevel = DocumentDetailLevel.Unknown;

    /** Typ akcji dokumentu magazynowego. */
    private InventoryDocumentActionType _inventoryDocumentActionType;

    private int _productIdColumnIndex2;

    private int _backgroundColorColumnIndex2;

    private int _fontColorColumnIndex2;

    private int _mentionIconIdColumnIndex2;

    private int _levelIdColumnIndex2;

    private int _quantityPrecisionColumnIndex2;

    private int _pricePrecisionColumnIndex2;

    private int _availabilityQuantityPrecisionColumnIndex2;

    private int _productCatalogEntryIdColumnIndex2;

    private int _unitIdColumnIndex2;

    private int _availabilityUnitIdColumnIndex2;

    /**
     * Set once the *ColumnIndex2 fields are filled. Until then those fields hold 0.
     */
    private boolean _isIndexesCreated;

    /**
     * Column indexes are read only on the first call and reused afterwards. Every later
     * DataRowCollection must therefore have the same column layout, or the cached indexes point at
     * the wrong columns.
     */
    private void createIndexesForDataTable(DataRowCollection rows) {
        if (this._isIndexesCreated == false) {
            this._productIdColumnIndex2 = rows.getColumnIndex("ProductId");
            this._backgroundColorColumnIndex2 = rows.getColumnIndex("BackgroundColor");
            this._fontColorColumnIndex2 = rows.getColumnIndex("FontColor");
            this._mentionIconIdColumnIndex2 = rows.getColumnIndex("MentionIconId");
            this._levelIdColumnIndex2 = rows.getColumnIndex("LevelId");
            this._quantityPrecisionColumnIndex2 = rows.getColumnIndex("QuantityPrecision");
            this._pricePrecisionColumnIndex2 = rows.getColumnIndex("PricePrecision");
            this._productCatalogEntryIdColumnIndex2 = rows.getColumnIndex("ProductCatalogEntryId");
            this._unitIdColumnIndex2 = rows.getColumnIndex("UnitId");
            this._availabilityUnitIdColumnIndex2 = rows.getColumnIndex("AvailabilityUnitId");
            this._availabilityQuantityPrecisionColumnIndex2 = rows.getColumnIndex("AvailabilityQuantityPrecision");

            this._isIndexesCreated = true;
        }
    }

    /**
     * The alias suffix must be unique within one query, or the joins collide. Example: counter 2
     * and definition 7 give "_dhf_2 ... DistributionHistoryFactDefinitionId = 7" plus a join
     * aliased uahf2.
     */
    private String createJoinForDistirbutionHistoryFact(int counter, int distributionHistoryFactDefinitionId) {

        String factJoinQuery = "left outer join dbo_DistributionHistoryFact _dhf_" + counter
                + " on _dhf_" + counter + ".DistributionHistoryFactDefinitionId = "
                + distributionHistoryFactDefinitionId
                + " and _dhf_" + counter +".ProductId = prd.ProductId "
                + " and _dhf_" + counter +".PartyRoleId =  @partyRoleId "
                + "\nleft outer join dbo_UnitAssignment uahf"+ counter +" on uahf" + counter +".UnitId = u.UnitId and uahf"+ counter +".ProductId = prd.ProductId ";

        return factJoinQuery;
    }

    /**
     * Tworzy join do encji ConsumerPromotionObject dla encji ConsumerPromotionType
     */
    private String createJoinForObjectCategoryForConsumerPromotionType(Document document) throws Exception {
        // Stays null when the document is not linked to a consumer promotion, when the promotion
        // is not found, or when the category list is empty. Callers must handle null.
        String joinClausule = null;
        StringBuilder joinClausuleBuilder = new StringBuilder();

        Integer linkedEntityId = document.getLinkedEntityId();
        Integer linkedEntityElementId = document.getLinkedEntityElementId();
        Integer consumerPromotionEntityId = EntityType.ConsumerPromotion.getValue();

        // Compared with intValue because == on two Integer objects compares identity, not value.
        if (linkedEntityId != null && linkedEntityElementId != null && linkedEntityId.intValue() == consumerPromotionEntityId.intValue()){

            ConsumerPromotion consumerPromotion = ConsumerPromotion.find(linkedEntityElementId);

            if (consumerPromotion != null){
                Integer consumerPromotionTypeId = consumerPromotion.getConsumerPromotionTypeId();
                Integer documentDefinitionId = document.getDocumentDefinitionId();

                ConsumerPromotionTypeRepository consumerPromotionTypeRepository = new ConsumerPromotionTypeRepository();
                List<Integer> objectCategoryList = consumerPromotionTypeRepository.getObjectCategoryForDocumentDefinition(consumerPromotionTypeId, documentDefinitionId, consumerPromotion);

                int documentId = document.getId();
                Integer documentLinkDetailEntityElementId = document.getLinkedDetailEntityElementId();
                Integer documentLinkDetailEntityId = document.getLinkedDetailEntityId();

                if (!objectCategoryList.isEmpty()) {
                    //join do produktów dodanych jako obiekty promocji dla danego kontrahenta, gdy w dokumencie jest ustawione powiązanie z konrahentem
                    joinClausuleBuilder.append( "\n join (select cpo.ObjectEntityElementId");

                    joinClausuleBuilder.append( "\n \t   from  dbo_ConsumerPromotionObject cpo ");

                    // The link filter is added only when both detail ids are set. Otherwise every
                    // promotion object of the category qualifies.
                    if (documentLinkDetailEntityElementId != null && documentLinkDetailEntityId != null){
                        joinClausuleBuilder.append( "\n \t\t\tjoin dbo_ConsumerPromotionObjectLink cpol on cpol.ConsumerPromotionObjectId = cpo.ConsumerPromotionObjectId");
                        joinClausuleBuilder.append( "\n \t\t\t\tand cpol.EntityId =");
                        joinClausuleBuilder.append( documentLinkDetailEntityId);
                        joinClausuleBuilder.append( "\n \t\t\t\tand cpol.EntityElementId = ");
                        joinClausuleBuilder.append( documentLinkDetailEntityElementId);
                    }

                    joinClausuleBuilder.append( "\n\t   \t\tjoin dbo_ConsumerPromotionDocumentLinkDefinition cpdld on cpdld.EntityId = ");
                    joinClausuleBuilder.append( EntityType.ConsumerPromotionType.getValue());
                    joinClausuleBuilder.append( "\n \t\t\t\tand cpdld.EntityElementId = ");
                    joinClausuleBuilder.append( consumerPromotionTypeId);
                    joinClausuleBuilder.append( "\n\t\t\t\tand cpdld.DocumentDefinitionId = ");
                    joinClausuleBuilder.append( documentDefinitionId);

                    joinClausuleBuilder.append( "\n\t\t\t\tand cpdld.ConsumerPromotionObjectCategoryId = ");
                    // Only the first object category from the list is used.
                    joinClausuleBuilder.append( objectCategoryList.get(0).intValue());

                    joinClausuleBuilder.append( "\n \t\t\t\tand cpo.ConsumerPromotionObjectCategoryId = cpdld.ConsumerPromotionObjectCategoryId");

                    joinClausuleBuilder.append( "\n\t\twhere cpo.ObjectEntityId = ");
                    joinClausuleBuilder.append( EntityType.Product.getValue());

                    joinClausuleBuilder.append( "\n \t\t\tand cpo.EntityId = ");
                    joinClausuleBuilder.append( consumerPromotionEntityId);
                    joinClausuleBuilder.append( "\n \t\t\tand cpo.EntityElementId = ");
                    joinClausuleBuilder.append( linkedEntityElementId);

                    //merge produktów znajdujących się w linijkach dokumentu
                    //dbo_BasicDocumentLine
                    joinClausuleBuilder.append( "\n \t\tunion ");
                    joinClausuleBuilder.append( "\n\t\tselect pce.ProductId");
                    joinClausuleBuilder.append( "\n\t\tfrom dbo_BasicDocumentLine bdl ");
                    joinClausuleBuilder.append( "\n\t\t\tjoin dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId");
                    joinClausuleBuilder.append( "\n\t\twhere bdl.DocumentId = ");
                    joinClausuleBuilder.append( documentId);
                    joinClausuleBuilder.append( "\n \t\tunion ");
                    joinClausuleBuilder.append( "\n\t\tselect pce.ProductId");
                    joinClausuleBuilder.append( "\n\t\tfrom dbo_AvailabilityCheckDocumentLine acdl ");
                    joinClausuleBuilder.append( "\n\t\t\tjoin dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = acdl.ProductCatalogEntryId");
                    joinClausuleBuilder.append( "\n\t\twhere acdl.DocumentId = ");
                    joinClausuleBuilder.append( documentId);

                    joinClausuleBuilder.append( "\n \t\tunion ");
                    joinClausuleBuilder.append( "\n\t\tselect pce.ProductId");
                    joinClausuleBuilder.append( "\n\t\tfrom dbo_PriceReductionDocumentLine prdl ");
                    joinClausuleBuilder.append( "\n\t\t\tjoin dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = prdl.ProductCatalogEntryId");
                    joinClausuleBuilder.append( "\n\t\twhere prdl.DocumentId = ");
                    joinClausuleBuilder.append( documentId);
                    joinClausuleBuilder.append( "\n \t) cpPCat on cpPcat.ObjectEntityElementId = prd.ProductId\n");
                    joinClausule = joinClausuleBuilder.toString();
                }
            }
        }
        return joinClausule;
    }

    /**
     * Tworzy kolumnę z identyfikatorami ProductScopeId sklejonymi przecinkami.
     * @param productScopesAliases Lista aliasów tabel z produktami
     */
    private String createProductScopeIdsColumn(List<String> productScopesAliases){
        String columnScope = null;

        if(productScopesAliases != null && !productScopesAliases.isEmpty()) {
            StringBuilder column = new StringBuilder();
            String alias = productScopesAliases.get(0);
            column.append("ifnull(");
            column.append(alias);
            column.append(".ProductScopeId, '0')");

            int scopeIdCounter = productScopesAliases.size();

            for (int i = 1; i < scopeIdCounter; i++) {
                alias = productScopesAliases.get(i);
                column.append("|| ifnull(',' || ");
                column.append(alias);
                column.append(".ProductScopeId, '')");
            }
            columnScope = column.toString();
        }
        return columnScope;
    }

    /**
     * Tworzy wyrażenie zwracające pierwszy niepusty ProductScopeObjectId z podanych tabel (zagnieżdżone ifnull).
     * @param productScopesAliases Lista aliasów tabel z produktami
     */
    private String createProductScopeObjectIdCondition(List<String> productScopesAliases){
        String conditionClausule = null;

        if(productScopesAliases != null && !productScopesAliases.isEmpty()) {
            StringBuilder condition = new StringBuilder();
            int scopeObjectIdCounter = productScopesAliases.size();
            String alias = productScopesAliases.get(0);
            if (scopeObjectIdCounter >= 2) {
                condition.append("ifnull(");
            }
            condition.append(alias);
            condition.append(".ProductScopeObjectId");

            // An ifnull is opened for every alias except the last, so n aliases open n-1 ifnulls.
            // The loop below closes exactly that many.
            for (int i = 1; i < scopeObjectIdCounter; i++) {
                alias = productScopesAliases.get(i);
                condition.append(",");
                if(i + 1 < scopeObjectIdCounter){
                    condition.append("ifnull(");
                }
                condition.append(alias);
                condition.append(".ProductScopeObjectId");
            }
            for (int i = 1; i < scopeObjectIdCounter; i++) {
                condition.append(" ) ");
            }
            conditionClausule = condition.toString();
        }
        return conditionClausule;
    }

    private String createQueryForDistirbutionHistoryFact(EntityData productsWithDistributionHistoryFact){
        Entity distributionHistoryFactDefinitionListEntity = EntityType.DistributionHistoryFactDefinitionList.getEntity();
        List<IEntityElement> distributionHistoryFactDefinitionListList = productsWithDistributionHistoryFact.getEntityElementList(distributionHistoryFactDefinitionListEntity);
        // Only the first DistributionHistoryFactDefinitionList element is used. An empty list
        // throws IndexOutOfBoundsException.
        DistributionHistoryFactDefinitionList distributionHistoryFactDefinitions = (DistributionHistoryFactDefinitionList) distributionHistoryFactDefinitionListList.get(0);
        List<Integer> distributionHistoryFactDefinitionIds = distributionHistoryFactDefinitions.getDistributionHistoryFactDefinitionIdList();
        List<Integer> unitMarkers = distributionHistoryFactDefinitions.getUnitMarkerList();
        Integer distributionHistoryFactDefinitionEntityId = EntityType.DistributionHistoryFactDefinition.getValue();

        StringBuilder factsJoinsArray = new StringBuilder();
        StringBuilder factsColumnsArray = new StringBuilder();

        // The counter starts at 1, giving aliases _dhf_1, uahf1 and so on. The unit marker list is
        // read in parallel by the same index, so it must be at least as long as the definition id
        // list.
        for(int counter = 1; counter < distributionHistoryFactDefinitionIds.size() + 1; counter++){

            int distributionHistoryFactDefinitionTypeId = distributionHistoryFactDefinitionIds.get(counter -1);
            int unitMarker = unitMarkers.get(counter -1 );

            String factsJoin = createJoinForDistirbutionHistoryFact(counter, distributionHistoryFactDefinitionTypeId);
            factsJoinsArray.append(factsJoin);
            String factsColumn = findDistributionHistoryFactColumns(counter, distributionHistoryFactDefinitionEntityId, distributionHistoryFactDefinitionTypeId, unitMarker);
            factsColumnsArray.append(factsColumn);
        }
        String factsColumns = factsColumnsArray.toString();
        String factJoins = factsJoinsArray.toString();
        // Both placeholders are gone after the first replacement, so a second call on the same
        // _queryStr adds no joins or columns. replaceAll reads its replacement with regex rules,
        // so a '$' or '\' in the generated fragments would be treated as a group reference or an
        // escape. _queryStr must be non-null here.
        _queryStr = _queryStr.replaceAll("#factsColumns#", factsColumns);
        _queryStr = _queryStr.replaceAll("#factsJoins#", factJoins);
        return _queryStr;
    }

    private String createTableAlias(int index) {
        return "psl" + index;
    }

    private String createTmpTableAlias(int index) {
        return "pslt" + index;
    }

    /**
     * Must run after createIndexesForDataTable. A null or 0 LevelId keeps the set's main color,
     * and any other level gets the slave-row color.
     */
    private Integer determineRowBackgroundColor(DataRow row, ProductScopePresentationSet productScopePresentationSet){

        Integer backgroundColor = productScopePresentationSet.getColor();
        Integer levelId = row.getValueAsInt(_levelIdColumnIndex2);
        if (levelId != null && !levelId.equals(0)) {
            backgroundColor = productScopePresentationSet.getBackColorForSlaveRow();
        }
        return backgroundColor;
    }

    /**
     * Wypełnia kolumny związane z inventory, a dla poziomu ProductInstance także kolumny instancji produktu.
     * Wypełnienie listy kolumn.
     * @param columnList Lista kolumn.
     * @param isRepositoryForBasicDocument Flaga czy repozytorium zraca dane dla dokumentu z listą pozycji (BasicDocument).
     * @param documentDetailLevel Poziom szczegółowości dokumentu.
     * @return Join do stanów magazynowych (iuvv) albo pusty tekst.
     */
    private String fillInventoryColumnListFirstQuery(Map<String, String> columnList, boolean isRepositoryForBasicDocument, DocumentDetailLevel documentDetailLevel) {
        String joinClausule = "";

        if (this._isInventoryEnabled == true) {
            String quantityFromDocumentActionType = formatQuantityQueryFromDocumentActionType();

            String quantityFromDocumentActionTypeInPseudoUnit = formatQuantityInPseudoUnitQueryFromDocumentActionType();

            columnList.put("InventoryQuantity", quantityFromDocumentActionType);
            columnList.put("InventoryQuantityInPseudoUnit", quantityFromDocumentActionTypeInPseudoUnit);

            columnList.put("InventoryQuantityIconId", "\n1355 AS InventoryQuantityIconId");

            // Only DecrementState reads Quantity. Every other action type, including null, reads
            // LockedQuantity.
            if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                columnList.put("IsInIsInStock", "\nCASE WHEN ifnull(iuvv.Quantity,0) > 0 THEN 1 ELSE 0 END AS IsInStock");
            }
            else {
                columnList.put("IsInIsInStock", "\nCASE WHEN ifnull(iuvv.LockedQuantity,0) > 0 THEN 1 ELSE 0 END AS IsInStock");
            }

            // AvailabilityInventoryQuantity exists only when isDocument() is true. The
            // second-query method applies the same rule, so both produce the same columns.
            if(isDocument()) {
                if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                    columnList.put("AvailabilityInventoryQuantity", "\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.Quantity,0), ua4.Multiplier, ua4.UnitMultiplicationModeId) AS FLOAT) AS AvailabilityInventoryQuantity");
                }
                else {
                    columnList.put("AvailabilityInventoryQuantity", "\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.LockedQuantity,0), ua4.Multiplier, ua4.UnitMultiplicationModeId) AS FLOAT) AS AvailabilityInventoryQuantity");
                }
            }

            String inventoryEntryIdColumn;
            // The InventoryEntryId and stock columns refer to iuvv in both modes, but the iuvv
            // join is built below only when narrowing is off. With narrowing on, the enclosing
            // query must provide iuvv itself.
            if (this._isNarrowingToStateWithInventoryProductMultiplication == true) {
                StringBuilder sbInventoryEntryIdColumn = new StringBuilder("CASE WHEN ");
                createCheckIfIsLineCondition(isRepositoryForBasicDocument, sbInventoryEntryIdColumn);
                // For basic documents, the line's own InventoryEntryId takes precedence over the
                // stock entry.
                if (isRepositoryForBasicDocument) {
                    sbInventoryEntryIdColumn.append(" THEN ifnull(bdl.InventoryEntryId, iuvv.InventoryEntryId)");
                }
                else {
                    sbInventoryEntryIdColumn.append(" THEN iuvv.InventoryEntryId");
                }
                sbInventoryEntryIdColumn.append(" ELSE null END as InventoryEntryId ");

                inventoryEntryIdColumn = sbInventoryEntryIdColumn.toString();
            }
            else {
                inventoryEntryIdColumn = "iuvv.InventoryEntryId as InventoryEntryId";
            }
            columnList.put("InventoryEntryId", inventoryEntryIdColumn);

            if (this._isNarrowingToStateWithInventoryProductMultiplication == false) {
                StringBuilder sbJoin = new StringBuilder();
                // At ProductInstance level, stock is not filtered by InventoryEntityElementId. All
                // other levels filter by it. The #DboInventoryQuantityVV# placeholder must be
                // replaced before the query runs.
                if (_inventoryDetailLevel == DocumentDetailLevel.ProductInstance) {
                    sbJoin.append("\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId");
                    sbJoin.append(" AND iuvv.InventoryTypeId = @InventoryTypeId");
                    sbJoin.append(" AND iuvv.InventoryEntityId = @InventoryEntityId ");
                }
                else {
                    sbJoin.append("\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId");
                    sbJoin.append(" AND iuvv.InventoryTypeId = @InventoryTypeId");
                    sbJoin.append(" AND iuvv.InventoryEntityId = @InventoryEntityId");
                    sbJoin.append(" AND iuvv.InventoryEntityElementId = @InventoryEntityElementId");
                }

                // Batch, SerialNumber and ProductInstance also match the stock row to the line
                // (bdl for basic documents, acdl otherwise). Any other level, including the
                // Unknown default, matches on product only.
                switch (_inventoryDetailLevel) {
                    case Batch: {
                        if (isRepositoryForBasicDocument) {
                            sbJoin.append(" AND (iuvv.BatchId = bdl.BatchId )");
                        }
                        else {
                            sbJoin.append(" AND (iuvv.BatchId = acdl.BatchId )");
                        }
                        break;
                    }
                    case SerialNumber: {
                        if (isRepositoryForBasicDocument) {
                            sbJoin.append(" AND (iuvv.SerialNumber = bdl.SerialNumber )");
                        }
                        else {
                            sbJoin.append(" AND (iuvv.SerialNumber = acdl.SerialNumber )");
                        }
                        break;
                    }
                    case ProductInstance: {
                        if (isRepositoryForBasicDocument) {
                            sbJoin.append(" AND (iuvv.ProductInstanceId = bdl.ProductInstanceId )");
                        }
                        else {
                            sbJoin.append(" AND (iuvv.ProductInstanceId = acdl.ProductInstanceId )");
                        }
                        break;
                    }
                    default:
                        break;
                }

                joinClausule = sbJoin.toString();
            }
        }
        else {
            columnList.put("InventoryQuantity", "\nNULL AS InventoryQuantity");
            columnList.put("InventoryQuantityInPseudoUnit", "\nNULL AS InventoryQuantityInPseudoUnit");
            columnList.put("InventoryQuantityIconId", "\nNULL AS InventoryQuantityIconId");
            // The key "IsInIsInStock" is shared by both fill methods and must stay identical,
            // while the column alias is IsInStock.
            columnList.put("IsInIsInStock", "\nNULL AS IsInStock");
            if(isDocument()) {
                columnList.put("AvailabilityInventoryQuantity", "\nNULL AS AvailabilityInventoryQuantity");
            }
            columnList.put("InventoryEntryId", "null AS InventoryEntryId");
        }

        // Instance columns depend on the documentDetailLevel argument, not on
        // _inventoryDetailLevel, and are added even when inventory is disabled.
        if (documentDetailLevel == DocumentDetailLevel.ProductInstance) {
            if (isRepositoryForBasicDocument) {
                // The joined instance wins, with the line's ProductInstanceId as fallback.
                columnList.put("ProductInstanceId", "ifnull(pi.ProductInstanceId, bdl.ProductInstanceId) AS ProductInstanceId");
            }
            else {
                columnList.put("ProductInstanceId", "ifnull(pi.ProductInstanceId, acdl.ProductInstanceId) AS ProductInstanceId");
            }
            columnList.put("ProductInstanceDescription", "pi.Description AS ProductInstanceDescription");
            columnList.put("InstanceExternalNumber", "pi.ExternalNumber AS InstanceExternalNumber");
        }

        return joinClausule;
    }

    /**
     * Wypełnia kolumny związane z inventory wartościami NULL.
     * Wypełnienie listy kolumn.
     * @param columnList Lista kolumn.
     * @return Pusty join.
     */
    private String fillInventoryColumnListSecondQuery(Map<String, String> columnList) {
        String joinClausule = "";

        columnList.put("InventoryQuantity", "\nNULL AS InventoryQuantity");
        columnList.put("InventoryQuantityInPseudoUnit", "\nNULL AS InventoryQuantityInPseudoUnit");
        columnList.put("InventoryQuantityIconId", "\nNULL AS InventoryQuantityIconId");

        if(isDocument()) {
            columnList.put("AvailabilityInventoryQuantity", "\nNULL AS AvailabilityInventoryQuantity");
        }

        columnList.put("IsInIsInStock", "\nNULL AS IsInStock");
        columnList.put("InventoryEntryId", "null AS InventoryEntryId");

        return joinClausule;
    }
}
