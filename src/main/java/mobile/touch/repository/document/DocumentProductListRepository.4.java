package mobile.touch.repository.document;
import zallatia.common.entity.EntityData;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.UnitMultiplicationMode;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScopePresentationMode;
import mobile.touch.domain.entity.productscope.ProductScopePresentationSet;
import mobile.touch.repository.productscope.ProductScopePresentationSetRepository;
import mobile.touch.service.UnitCalculator;
import neon.core.QueryHook;

public class DocumentProductListRepository extends BaseDocumentProductListRepository {

    /**
     * Indexed directly by the product scope log mode id: 1 selects the temporary line table and 2
     * the regular one. An id outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] ProductScopeLineTableByLogMode = new String[] { "", "dbo_ProductScopeLineTmp", "dbo_ProductScopeLine" };

    private boolean _isInventoryEnabled;

    private InventoryDocumentActionType _inventoryDocumentActionType;

    private DocumentDetailLevel _inventoryDetailLevel = DocumentDetailLevel.Unknown;

    private boolean _isNarrowingToStateWithInventoryProductMultiplication;

    private int _productIdColumnIndex2;

    private int _fontColorColumnIndex2;

    private int _mentionIconIdColumnIndex2;

    private int _backgroundColorColumnIndex2;

    /**
     * Adds an OR branch inside the line condition opened by createCheckIfIsLineCondition. The
     * caller appends the closing parenthesis.
     */
    protected void setupNarrowingToState(StringBuilder columnBuilder) {
        if (_isNarrowingToStateWithInventoryProductMultiplication) {
            columnBuilder.append(" OR ");

            switch (_inventoryDetailLevel) {
                case BatchNumber:
                    columnBuilder.append("iuvv.BatchId");
                    break;

                case SerialNumber:
                    columnBuilder.append("iuvv.SerialNumber");
                    break;

                case ProductInstance:
                    columnBuilder.append("iuvv.ProductInstanceId");
                    break;

                default:
                    break;
            }

            columnBuilder.append(" is not null");
        }
    }

    // Tautological conditions keep the inventory parameters referenced in the query
    private String appendFakeWhere() {
        String result = "";

        // Returns an empty string when inventory is enabled, since the real inventory conditions
        // then use these parameters.
        if (!_isInventoryEnabled) {
            result = " AND ifnull(@InventoryTypeId,1) = ifnull(@InventoryTypeId,1) "
                    + " AND ifnull(@InventoryEntityId,1) = ifnull(@InventoryEntityId,1) "
                    + " AND ifnull(@InventoryEntityElementId,1) = ifnull(@InventoryEntityElementId,1) ";
        }

        return result;
    }

    private String appendInventoryAndProductMultiplicityInfo(EntityData entityData, String queryStr, StringBuilder columnsBuilder,
                                                             StringBuilder joinsBuilder, boolean isSalesPromotionRealized, boolean isNewDocument, boolean isMultiplicationEnable,
                                                             QueryHook masterProductMultiplicationHook, QueryHook slaveProductMultiplicationHook, boolean isRepositoryForBasicDocument,
                                                             QueryHook dynamicQueryHook, DocumentDetailLevel documentDetailLevel) {
        LinkedHashMap<String, String> columnListFirstQuery = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> columnListSecondQuery = new LinkedHashMap<String, String>();

        // Copies taken before the hooks are appended, so both queries start from the same base
        // columns and joins but then grow separately.
        StringBuilder columnsBuiderSecondQuery = new StringBuilder(columnsBuilder.toString());
        StringBuilder joinsBuilderSecondQuery = new StringBuilder(joinsBuilder.toString());

        // Detail rows are skipped only for a new document that is not narrowed to state with
        // inventory multiplication.
        boolean readDetailRows = !(isNewDocument && !_isNarrowingToStateWithInventoryProductMultiplication);
        // Inventory applies to both queries only when multiplication is on, detail rows are read
        // and there is no narrowing to state.
        boolean inventoryForAll = (isMultiplicationEnable && readDetailRows && !_isNarrowingToStateWithInventoryProductMultiplication);

        String joinClausule = fillInventoryColumnListFirstQuery(columnListFirstQuery, isRepositoryForBasicDocument, documentDetailLevel);
        // When inventory applies to both queries, the second query reuses the first query's join.
        // Otherwise it gets its own join and columns.
        String joinClausuleSecond = inventoryForAll ? joinClausule : fillInventoryColumnListSecondQuery(columnListSecondQuery);
        String inventoryNarrowingWhereMasterQuery = fillInventoryNarrowingModeWhereFirstQuery(entityData, (joinClausule.isEmpty()), true);
        // Without inventoryForAll, the slave where clause only keeps the inventory parameters
        // referenced.
        String inventoryNarrowingWhereSlaveQuery = inventoryForAll ? fillInventoryNarrowingModeWhereFirstQuery(entityData,
                (joinClausule.isEmpty()), true) : appendFakeWhere();

        LinkedHashMap<String, String> columnList = isMultiplicationEnable && !_isNarrowingToStateWithInventoryProductMultiplication ? columnListFirstQuery
                : columnListSecondQuery;

        // Narrowing to state swaps the two hooks: the master takes the slave where clause and
        // chosen columns, and the slave takes the first query's narrowing where clause.
        QueryHook inventoryQueryHookMasterQuery = _isNarrowingToStateWithInventoryProductMultiplication ? new QueryHook(joinClausule,
                inventoryNarrowingWhereSlaveQuery, columnList) : new QueryHook(joinClausule, inventoryNarrowingWhereMasterQuery,
                columnListFirstQuery);
        QueryHook inventoryQueryHookSlaveQuery = _isNarrowingToStateWithInventoryProductMultiplication ? new QueryHook(joinClausule,
                inventoryNarrowingWhereMasterQuery, columnListFirstQuery) : new QueryHook(joinClausuleSecond, inventoryNarrowingWhereSlaveQuery,
                columnList);

        StringBuilder whereBuilderMasterQuery = new StringBuilder(inventoryQueryHookMasterQuery.getWhereClause());
        StringBuilder whereBuilderSlaveQuery = new StringBuilder(inventoryQueryHookSlaveQuery.getWhereClause());

        String masterColumns = inventoryQueryHookMasterQuery.getColumns();

        // Inventory is kept per product while the document is more detailed, so several detail
        // rows share one product. Their quantities are summed. This relies on the exact text
        // "ifnull(bdl.Quantity,0)" in the columns; if that text differs, nothing is replaced.
        if (_inventoryDocumentActionType != InventoryDocumentActionType.NoAction && _inventoryDetailLevel == DocumentDetailLevel.Product
                && readDetailRows && documentDetailLevel != DocumentDetailLevel.Product) {
            masterColumns = masterColumns.replace("ifnull(bdl.Quantity,0)", "SUM(ifnull(bdl.Quantity,0))");
        }

        columnsBuilder.append(masterColumns);
        joinsBuilder.append(inventoryQueryHookMasterQuery.getJoinClause());

        columnsBuiderSecondQuery.append(inventoryQueryHookSlaveQuery.getColumns());
        joinsBuilderSecondQuery.append(inventoryQueryHookSlaveQuery.getJoinClause());

        if (masterProductMultiplicationHook != null) {
            columnsBuilder.append(masterProductMultiplicationHook.getColumnsWithAliases());
            joinsBuilder.append(masterProductMultiplicationHook.getJoinClause());
            whereBuilderMasterQuery.append(masterProductMultiplicationHook.getWhereClause());

            // For product instances, increment (or no action type) keeps existing document lines
            // or instances not yet in inventory. Decrement keeps existing lines or instances in
            // inventory that are not reserved for exit. Any other action type adds no filter.
            if (documentDetailLevel == DocumentDetailLevel.ProductInstance) {
                if (isRepositoryForBasicDocument) {
                    if (_inventoryDocumentActionType == InventoryDocumentActionType.IncrementState
                            || _inventoryDocumentActionType == null) {
                        whereBuilderMasterQuery
                                .append(" and (bdl.BasicDocumentLineId or (pi.ProductInstanceId and pi.InventoryEntryId is null)) ");
                    } else if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                        whereBuilderMasterQuery
                                .append(" and (bdl.BasicDocumentLineId or (pi.InventoryEntryId is not null and ifnull(iuvv.ExitIsReserved, 0) = 0)) ");
                    }
                } else {
                    if (_inventoryDocumentActionType == InventoryDocumentActionType.IncrementState
                            || _inventoryDocumentActionType == null) {
                        whereBuilderMasterQuery
                                .append(" and (acdl.AvailabilityCheckDocumentLineId or (pi.ProductInstanceId and pi.InventoryEntryId is null)) ");
                    } else if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                        whereBuilderMasterQuery
                                .append(" and (acdl.AvailabilityCheckDocumentLineId or (pi.InventoryEntryId is not null and ifnull(iuvv.ExitIsReserved, 0) = 0)) ");
                    }
                }
            }
        }

        if (slaveProductMultiplicationHook != null) {
            columnsBuiderSecondQuery.append(slaveProductMultiplicationHook.getColumnsWithAliases());
            joinsBuilderSecondQuery.append(slaveProductMultiplicationHook.getJoinClause());
            whereBuilderSlaveQuery.append(slaveProductMultiplicationHook.getWhereClause());

            if (documentDetailLevel == DocumentDetailLevel.ProductInstance) {
                if (isRepositoryForBasicDocument) {
                    if (_inventoryDocumentActionType == InventoryDocumentActionType.IncrementState
                            || _inventoryDocumentActionType == null) {
                        whereBuilderSlaveQuery
                                .append(" and (bdl.BasicDocumentLineId or (pi.ProductInstanceId and pi.InventoryEntryId is null)) ");
                    } else if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                        whereBuilderSlaveQuery
                                .append(" and (bdl.BasicDocumentLineId or (pi.InventoryEntryId is not null and ifnull(iuvv.ExitIsReserved, 0) = 0)) ");
                    }
                } else {
                    if (_inventoryDocumentActionType == InventoryDocumentActionType.IncrementState
                            || _inventoryDocumentActionType == null) {
                        whereBuilderSlaveQuery
                                .append(" and (acdl.AvailabilityCheckDocumentLineId or (pi.ProductInstanceId and pi.InventoryEntryId is null)) ");
                    } else if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                        whereBuilderSlaveQuery
                                .append(" and (acdl.AvailabilityCheckDocumentLineId or (pi.InventoryEntryId is not null and ifnull(iuvv.ExitIsReserved, 0) = 0)) ");
                    }
                }
            }
        } else if (isSalesPromotionRealized && !isNewDocument) {
            columnsBuiderSecondQuery
                    .append(",\nNULL as LevelId,\nNULL as ParentId,\nprdce.ProductCatalogEntryId as RowId,\nNULL as BatchNumber,\nnull as HideActionButton");
        }

        // The first query reads the unit assignment through alias ua, the second through ua2.
        columnsBuilder.append(", ua.Multiplier as Multiplier, ua.UnitMultiplicationModeId as UnitMultiplicationModeId ");
        columnsBuiderSecondQuery.append(", ua2.Multiplier as Multiplier, ua2.UnitMultiplicationModeId as UnitMultiplicationModeId ");

        // The same dynamic columns and joins go into both queries, so both get the same extra
        // columns.
        if (dynamicQueryHook != null) {
            String columns = dynamicQueryHook.getColumns();
            columnsBuilder.append(columns);
            columnsBuiderSecondQuery.append(columns);

            String joinClause = dynamicQueryHook.getJoinClause();
            joinsBuilder.append(joinClause);
            joinsBuilderSecondQuery.append(joinClause);
        }

        // This condition reduces to isMultiplicationEnable && readDetailRows. When it holds, the
        // slave query fills the first placeholder set and the master query fills the second one
        // below.
        String s = isMultiplicationEnable && (!isMultiplicationEnable || readDetailRows)
                ? appendQuery(queryStr, columnsBuiderSecondQuery, joinsBuilderSecondQuery, whereBuilderSlaveQuery.toString()) : appendQuery(
                queryStr, columnsBuilder, joinsBuilder, whereBuilderMasterQuery.toString());

        // Each appendQuery call replaces only the first remaining placeholders, so a two-part
        // query gets its parts filled in this order. Swapping the two calls swaps which query
        // lands in which part.
        if (isMultiplicationEnable && readDetailRows) {
            s = appendQueryWithModifyUnitAssigmentAlias(s, columnsBuilder, joinsBuilder, whereBuilderMasterQuery.toString());
        } else if (isSalesPromotionRealized && !isNewDocument) {
            s = appendQuery(s, columnsBuiderSecondQuery, joinsBuilderSecondQuery, whereBuilderSlaveQuery.toString());
        }

        return s;
    }

    private void appendJoinClause(StringBuilder builder, ProductScopeNarrowingMode productScopeNarrowingMode, Integer productScopeLogModeId,
                                  int productScopeId, String tableAlias) {
        // An inner JOIN drops products outside the scope. Other modes keep all products and leave
        // the scope columns null.
        String joinClauseKind = productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope) ? "JOIN" : "LEFT OUTER JOIN";
        // Unboxes productScopeLogModeId, so a null id throws NullPointerException.
        String tableName = ProductScopeLineTableByLogMode[productScopeLogModeId];

        String joinClause = "#joinKindKey# #tableNameKey# #tableAliasKey# ON prd.ProductId = #tableAliasKey#.ProductId AND #tableAliasKey#.ProductScopeId = ";

        joinClause = joinClause.replace("#joinKindKey#", joinClauseKind);
        joinClause = joinClause.replace("#tableNameKey#", tableName);
        joinClause = joinClause.replace("#tableAliasKey#", tableAlias);

        builder.append("\n ");
        builder.append(joinClause);
        // The scope id is appended as a number and completes the ON condition.
        builder.append(productScopeId);
    }

    private void appendProductScopeObjectJoin(List<String> productScopesAliases, StringBuilder joinClauseBuilder) {
        String condition = createProductScopeObjectIdCondition(productScopesAliases);

        joinClauseBuilder.append("\n left outer join dbo_ProductScopeObject pso on pso.ProductScopeObjectId = ");
        joinClauseBuilder.append(condition);
        joinClauseBuilder.append(" \n");
    }

    private String appendQuery(String queryStr, StringBuilder columnsBuider, StringBuilder joinsBuider, String whereClause) {
        // replaceFirst takes its replacement as a regex replacement, so any '$' or '\' in the
        // columns, joins or where text is read as a group reference or escape, not as a literal.
        String query = queryStr.replaceFirst("#columns#", columnsBuider.toString());
        query = query.replaceFirst("#joins#", joinsBuider.toString());
        query = query.replaceFirst("#where#", whereClause);
        return query;
    }

    private String appendQueryWithModifyUnitAssigmentAlias(String queryStr, StringBuilder columnsBuider, StringBuilder joinsBuider,
                                                           String whereClause) {
        String columns = columnsBuider.toString();
        // Rewrites every "ua" followed by one digit to "ua", e.g. "ua2.Multiplier" becomes
        // "ua.Multiplier". The master columns then refer to the unit assignment alias of the part
        // they are placed in.
        columns = columns.replaceAll("ua[\\d]", "ua");

        String query = queryStr.replaceFirst("#columns#", columns);
        query = query.replaceFirst("#joins#", joinsBuider.toString());
        query = query.replaceFirst("#where#", whereClause);
        return query;
    }

    /**
     * Always a LEFT OUTER JOIN on the temporary line table, whatever the narrowing mode.
     */
    private void appendTmpTableJoinClause(StringBuilder builder, int productScopeId, String tableAlias) {
        final String TableTmpName = "dbo_ProductScopeLineTmp";
        String joinClause = "#joinKindKey# #tableNameKey# #tableAliasKey# ON prd.ProductId = #tableAliasKey#.ProductId AND #tableAliasKey#.ProductScopeId = ";

        joinClause = joinClause.replace("#joinKindKey#", "LEFT OUTER JOIN");
        joinClause = joinClause.replace("#tableNameKey#", TableTmpName);
        joinClause = joinClause.replace("#tableAliasKey#", tableAlias);

        builder.append("\n ");
        builder.append(joinClause);
        builder.append(productScopeId);
    }

    private void applyProductScopeStyle(EntityData entityData, Data data) throws Exception {
        List<ProductScope> productScopeCollection = findProductScopeList(entityData);

        ProductScopePresentationSetRepository productScopePresentationSetRepository = new ProductScopePresentationSetRepository(null);

        Map<Integer, List<ProductScopePresentationSet>> productScopePresentationSetMap = productScopePresentationSetRepository
                .findForProductList(productScopeCollection);

        // With no presentation sets, rows keep their NULL style columns and the column indexes are
        // not resolved.
        if (productScopePresentationSetMap == null || productScopePresentationSetMap.isEmpty()) {
            return;
        }

        DataRowCollection rowCollection = data.getData().getRows();

        // Must run before the loop, because it sets the column index fields read below.
        createIndexesForDataTable(rowCollection);

        for (DataRow dataRow : rowCollection) {
            Integer productId = dataRow.getValueAsInt(_productIdColumnIndex2);

            List<ProductScopePresentationSet> productScopePresentationSetCollection = productScopePresentationSetMap.get(productId);

            if (productScopePresentationSetCollection == null) {
                continue;
            }

            // Sets are applied in list order, so a later set with the same mode overwrites an
            // earlier one on the row.
            for (ProductScopePresentationSet productScopePresentationSet : productScopePresentationSetCollection) {
                ProductScopePresentationMode productScopePresentationMode = productScopePresentationSet.getProductScopePresentationMode();

                switch (productScopePresentationMode) {
                    case ForegroundColor:
                        dataRow.setValue(_fontColorColumnIndex2, productScopePresentationSet.getColor());
                        break;

                    case BackgroundColor:
                        Integer color = determineRowBackgroundColor(dataRow, productScopePresentationSet);

                        dataRow.setValue(_backgroundColorColumnIndex2, color);
                        break;

                    case Icon:
                        dataRow.setValue(_mentionIconIdColumnIndex2, productScopePresentationSet.getBinaryDataId());
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Converts the pseudo quantity with the row's multiplier and unit mode, rounds it, and writes
     * it back into the row. If Multiplier is null, it returns null and leaves the row unchanged. A
     * non-numeric multiplier throws NumberFormatException.
     */
    private BigDecimal calculateQuantity(DataRow dataRow, boolean isRepositoryForBasicDocument, BigDecimal availabilityPseudoQuantity)
            throws Exception {
        BigDecimal result = null;
        String multiplierValue = dataRow.getValueAsString("Multiplier");
        if (multiplierValue != null) {
            BigDecimal multiplier = new BigDecimal(multiplierValue);
            Integer unitMultiplicationModeId = dataRow.getValueAsInt("UnitMultiplicationModeId");
            UnitMultiplicationMode unitMultiplicationMode = UnitMultiplicationMode.getType(unitMultiplicationModeId);
            BigDecimal realQuantity = UnitCalculator.quanityFromPseudoQuantity(availabilityPseudoQuantity, multiplier, unitMultiplicationMode);

            String digitPrecisionMapping = isRepositoryForBasicDocument ? "AvailabilityQuantityPrecision" : "QuantityPrecision";
            // Precision is null when the row has no precision column.
            Integer digitPrecision = (dataRow.containsColumn(digitPrecisionMapping)) ? dataRow.getValueAsInt(digitPrecisionMapping) : null;
            result = roundTargetAvailabilityIfNeeded(digitPrecision, realQuantity);
            dataRow.setValue(isRepositoryForBasicDocument ? "AvailabilityQuantity" : "Quantity", result);
        }
        return result;
    }

    /**
     * Builds a parenthesised condition that is true when the row already has a document line. For
     * basic documents either line kind counts.
     */
    private void createCheckIfIsLineCondition(boolean isRepositoryForBasicDocument, StringBuilder columnBuilder) {
        if (isRepositoryForBasicDocument) {
            columnBuilder.append("(");
            columnBuilder.append("bdl.BasicDocumentLineId");
            columnBuilder.append(" is not null OR ");
            columnBuilder.append("acdl.AvailabilityCheckDocumentLineId");
            columnBuilder.append(" is not null");

            setupNarrowingToState(columnBuilder);

            columnBuilder.append(") ");
        } else {
            columnBuilder.append("(");
            columnBuilder.append("acdl.AvailabilityCheckDocumentLineId");
            columnBuilder.append(" is not null ");

            setupNarrowingToState(columnBuilder);

            columnBuilder.append(") ");
        }
    }

    /**
     * LinkedHashMap keeps the insertion order, so the columns are produced in exactly this order.
     * The style columns start as NULL and are filled later per row.
     */
    private LinkedHashMap<String, String> createColumnList(String isObligatoryColumnValue, String isListingColumnValue,
                                                           String isCompliantBaseColumnValue, String isNotCompliantColumnValue, String productScopeIdsColumnValue) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();

        result.put("IsObligatory", isObligatoryColumnValue);
        result.put("IsListing", isListingColumnValue);
        result.put("IsCompliantBase", isCompliantBaseColumnValue);
        result.put("IsNotCompliant", isNotCompliantColumnValue);
        result.put("FontColor", "NULL");
        result.put("BackgroundColor", "NULL");
        result.put("MentionIconId", "NULL");
        result.put("ProductScopeIds", productScopeIdsColumnValue);

        return result;
    }
}
