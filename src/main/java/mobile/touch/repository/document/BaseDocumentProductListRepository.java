/*
 * Post-processes the rows of a document's product list and builds query hooks used to load that
 * list. Protected methods let subclasses do the following: fill missing units from the smallest
 * unit assignment that carries the document's availability marker, write inventory quantities,
 * apply per-product edit restrictions, and pick out or drop rows by listing status and available
 * budget. isNarrowingToBudget loads the list of budget types for narrowing into a field, and later
 * budget filtering and its per-row checks reuse it. So that method must run first, directly or
 * through createDynamicQueryHook; otherwise narrowDataTableToProductWithBudget does nothing.
 * Listing narrowing also stores the column indexes it resolves in protected fields.
 */
package mobile.touch.repository.document;

import android.util.Pair;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.BudgetValueDefinitionType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.UnitMultiplicationMode;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.domain.entity.document.inventory.ProductInventoryEntry;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.service.UnitCalculator;

import neon.core.DynamicColumnsManager;
import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Rows are removed by first collecting them during iteration and then calling removeAll once the
 * iteration has finished.
 */
public class BaseDocumentProductListRepository extends GenericDataDbRepository
{
    /**
     * Column names are read from loaded DataTable rows; where a method resolves them through the
     * column collection, a missing column becomes index -1.
     */
    protected static final String IsListingDataSourceMapping = "IsListing";
    protected static final String WasInspectedColumnMapping = "WasInspected";
    /**
     * Same text as ProductIdDataSourceMapping below; this constant is used by the budget and
     * edit-restriction lookups, the other by unit, inventory and set promotion handling.
     */
    protected static final String ProductIdColumnMapping = "ProductId";
    protected static final String EditFromRestrictionColumnMapping = "EditFromRestriction";
    protected static final String AvailabilityUnitIdDataSourceMapping = "AvailabilityUnitId";
    protected static final String UnitIdDataSourceMapping = "UnitId";

    /**
     * Entity id of product scope types, visible to subclasses; getProductScopeTypeIdInColumnLayout
     * compares against the same enum value directly.
     */
    protected static final int ProductScopeTypeEntityId = EntityType.ProductScopeType.getValue();
    /**
     * Combined with an attribute id by DynamicColumnsManager.getDynamicColumnIdMapping to name the
     * dynamic column that holds a row's attribute entry id.
     */
    private static final int AttributeEntityId = EntityType.Attribute.getValue();

    private static final String ProductIdDataSourceMapping = "ProductId";
    private static final String UnitNameDataSourceMapping = "Unit";
    private static final String SerialNumberDataSourceMapping = "SerialNumber";
    private static final String ProductInstanceIdDataSourceMapping = "ProductInstanceId";

    /**
     * Set by narrowDataTableToProductInListing to the IsListing column index, or -1 when the
     * column is absent; left unchanged when that method returns without looking at the table.
     */
    protected int _isListingColumnIndex;
    /**
     * Set together with the field above, to the WasInspected column index or -1 when that column
     * is absent.
     */
    protected int _wasInspectedColumnIndex;

    //Dane zawierajace spis budzetow biorach udzial w ziecznianiu produktow
    private List<BudgetType> _budgetTypeCollectionForProduct;

    //Pobieranie najnizszey wielkosci jednostki
    private static final String SelectMinMultiplierUnitQuery = ""
            + "select "
            + "\tu.Name as UnitName, "
            + "\tu.UnitId as UnitId, "
            + "\tua.Multiplier as Multiplier, "
            + "\tu.UnitMultiplicationModeId as UnitMultiplicationModeId "
            + "from  dbo_UnitAssignment ua "
            + " inner join dbo_Unit u on ua.UnitId = u.UnitId "
            + " inner join dbo_UnitAssignmentMarker uam on "
            + " \tuam.UnitAssignmentId = ua.UnitAssignmentId and "
            + "uam.UnitMarkerDefinitionId = @UnitMarkerDefinitionId "
            + "where "
            + " ProductId = @ProductId "
            + " order by ua.Multiplier asc "
            + "LIMIT 1";

    public BaseDocumentProductListRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    /**
     * Looks up budgetTypeId, then attributeId, in the nested map of attribute values without
     * budget. When both levels exist, the result is whether attributeEntryId is a key; otherwise
     * hasBudget is returned as passed. Example with hasBudget true: no map for the budget type
     * gives true, and an attribute map holding entries {7} gives true for entry 7 and false for
     * entry 9.
     */
    public boolean budgetExhausted(Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithoutBudgetCollection, boolean hasBudget, Integer budgetTypeId, Integer attributeId, Integer attributeEntryId)
    {
        Map<Integer, Map<Integer, BigDecimal>> attributeValueWithoutBudget = attributeValueWithoutBudgetCollection.get(budgetTypeId);
        if (attributeValueWithoutBudget != null)
        {
            Map<Integer, BigDecimal> attributeEntryWithoutBudget = attributeValueWithoutBudget.get(attributeId);
            if (attributeEntryWithoutBudget != null)
            {
                hasBudget = attributeEntryWithoutBudget.containsKey(attributeEntryId);
            }
        }
        return hasBudget;
    }

    /**
     * Returns null unless the query is dynamic and the request carries a component column layout
     * definition id. Budget types from narrowing and from product categorization are merged, so
     * the hook also loads the attribute columns those budgets use. With no budget types at all,
     * the hook is requested with a null attribute list.
     */
    protected QueryHook createDynamicQueryHook(ClientRequestInfo clientRequestInfo, RepositoryQuery query, Document document)
            throws Exception
    {
        List<Integer> additionalAttributes = null;

        List<Integer> budgetTypeIds = null;
        // Side effect: caches the document's narrowing budget types in
        // _budgetTypeCollectionForProduct, which createBudgetTypeIdCollection below and the later
        // budget filtering read.
        if (this.isNarrowingToBudget(document))
        {
            budgetTypeIds = this.createBudgetTypeIdCollection();
        }

        // Never null, only possibly empty, so budgetTypeIds is non-null after this merge. The
        // narrowing list is a freshly built list, so addAll only changes this local collection.
        List<Integer> categorizationBudgetTypeIds = getBudgetsTypeIdForProductCategoryzation(document);
        if (budgetTypeIds != null)
        {
            budgetTypeIds.addAll(categorizationBudgetTypeIds);
        }
        else
        {
            budgetTypeIds = categorizationBudgetTypeIds;
        }

        if (budgetTypeIds != null && !budgetTypeIds.isEmpty())
        {
            // The budget repository turns the budget type ids into the ids of the attributes those
            // budgets narrow the product list by.
            BudgetRepository repository = (BudgetRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Budget.getValue());

            additionalAttributes = repository.getAttributesIdCollectionUsedInNarrowingProductList(budgetTypeIds);
        }

        QueryHook dynamicQueryHook = null;
        if (query.isDynamic())
        {
            Integer sourceId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();
            if (sourceId != null)
            {
                // The provider gets the layout id together with the extra attribute ids gathered
                // above.
                dynamicQueryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider()
                        .getQueryHook(sourceId, additionalAttributes);
            }
        }
        return dynamicQueryHook;
    }

    /**
     * Only when the document has a selected budget value edition visibility param does this build
     * a hook; it has one extra column, BudgetState, mapped to the text null, and its other two
     * arguments are empty. Otherwise it returns null and no column is added.
     */
    protected QueryHook createHookForBudgetValue(Document document)
            throws Exception
    {
        QueryHook result = null;

        if (document != null)
        {
            Integer budgetTypeId = document.getSelectedBudgetValueEditionVisibilityParamValue();

            if (budgetTypeId != null)
            {
                LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();
                columnList.put("BudgetState", "null");

                result = new QueryHook("", "", columnList);
            }
        }

        return result;
    }

    /**
     * Writes each row's EditFromRestriction value from a map, keyed by product id, that the
     * document evaluates; rows whose product is not in that map keep their current value.
     */
    protected void evaluateEditRestrictionAttribute(Document document, DataTable data)
            throws Exception
    {
        DataRowCollection rows = data.getRows();
        DataColumnCollection columns = data.getColumns();
        int editFromRestrictionColumnIndex;
        int productIdColumnIndex;
        // A missing EditFromRestriction or ProductId column yields index -1 here rather than
        // failing at lookup.
        DataColumn dataColumn = columns.get(EditFromRestrictionColumnMapping);
        if (dataColumn == null)
        {
            editFromRestrictionColumnIndex = -1;
        }
        else
        {
            editFromRestrictionColumnIndex = dataColumn.getIndex();
        }
        dataColumn = columns.get(ProductIdColumnMapping);
        if (dataColumn == null)
        {
            productIdColumnIndex = -1;
        }
        else
        {
            productIdColumnIndex = dataColumn.getIndex();
        }
        Iterator<DataRow> iterator = rows.fullIterator();
        DataRow dataRow;
        // Evaluated lazily on the first row, so an empty table never asks the document. A null or
        // empty map ends the loop at once and leaves every row unchanged.
        Map<Integer, Integer> restrictionValues = null;
        while (iterator.hasNext())
        {
            dataRow = iterator.next();
            if (restrictionValues == null)
            {
                restrictionValues = document.evaluateEditRestrictionAttribute(null);
                if (restrictionValues == null || restrictionValues.isEmpty())
                {
                    break;
                }
            }
            // Rows without a product id are skipped.
            Integer productId = dataRow.getValueAsInt(productIdColumnIndex);
            if (productId != null)
            {
                Integer value = restrictionValues.get(productId);
                if (value != null)
                {
                    dataRow.setValue(editFromRestrictionColumnIndex, value);
                }
            }
        }
    }

    /**
     * Applies only to documents whose definition has an available unit marker. Each row lacking a
     * unit name is filled with the unit of smallest multiplier that carries that marker, and
     * inventory quantities are set from it. Rows for which no such unit exists are removed. Rows
     * that already have a unit name, including those filled by the set promotion step, are left as
     * they are.
     */
    protected void findDefaultUnitWhereUnavailable(Document document, DataTable data, IDbConnector dbConnector)
            throws Exception
    {
        if (document != null)
        {
            DocumentDefinition documentDefinition = document.getDocumentDefinition();
            Integer availableUnitMarkerDefinitionId = documentDefinition.getAvailableUnitMarkerDefinitionId();

            if (availableUnitMarkerDefinitionId != null)
            {
                DataRowCollection rows = data.getRows();
                Iterator<DataRow> iterator = rows.fullIterator();
                Collection<DataRow> recordsWithoutUnit = new ArrayList<DataRow>();

                // Runs before the loop so that products of a set promotion get the package's unit
                // name and are then skipped by the null unit name check below.
                evaluateSetSalesPromotionUnits(rows, document);

                DocumentStereotype documentStereotype = documentDefinition.getDocumentStereotype();
                // For price reduction documents that allow multiplication, the unit lookup still
                // returns a multiplier but writes no unit name or id into the row.
                boolean priceRductionWithMultiplication = documentStereotype == DocumentStereotype.PriceReduction && documentDefinition
                        .allowProductMultiplication();
                Pair<BigDecimal, Integer> unitMultiplierAndMode;
                BigDecimal unitMultiplier;
                boolean unitSet;
                InventoryDocumentActionType inventoryDocumentActionType;
                boolean documentDecreaseState;

                // Indexes are resolved once per table. The optional BatchId, SerialNumber and
                // ProductInstanceId columns give -1 when absent and are then read as null below.
                int unitNameColumnIndex = rows.getColumnIndex(UnitNameDataSourceMapping);
                int batchIdColumnIndex = rows.getColumnIndex("BatchId");
                int serialNumberColumnIndex = rows.getColumnIndex(SerialNumberDataSourceMapping);
                int productInstanceIdColumnIndex = rows.getColumnIndex(ProductInstanceIdDataSourceMapping);
                int productIdColumnIndex = rows.getColumnIndex(ProductIdDataSourceMapping);
                int inventoryQuantityInPseudoUnitColumnIndex = rows.getColumnIndex("InventoryQuantityInPseudoUnit");
                int inventoryQuantityColumnIndex = rows.getColumnIndex("InventoryQuantity");

                int productCatalogEntryIdColumnIndex = rows.getColumnIndex("ProductCatalogEntryId");

                while (iterator.hasNext())
                {
                    DataRow dataRow = iterator.next();

                    String unitName = dataRow.getValueAsString(unitNameColumnIndex);
                    if (unitName == null)
                    {
                        unitMultiplierAndMode = this.setMinMultiplierAvailableUnit(dataRow, availableUnitMarkerDefinitionId,
                                dbConnector, priceRductionWithMultiplication);
                        if (unitMultiplierAndMode != null)
                        {
                            unitMultiplier = unitMultiplierAndMode.first;
                        }
                        else
                        {
                            unitMultiplier = BigDecimal.ZERO;
                        }
                        // A null lookup result becomes a zero multiplier, and zero means no unit.
                        // Example: for a product with no unit assignment carrying the marker,
                        // unitSet is false and the row is queued for removal.
                        unitSet = unitMultiplier.compareTo(BigDecimal.ZERO) != 0;

                        inventoryDocumentActionType = documentDefinition.getInventoryDocumentActionType();
                        // Decrement-state documents ask the inventory entry for its pseudo
                        // quantity with this flag set; any other or missing action type passes
                        // false.
                        documentDecreaseState =
                                (inventoryDocumentActionType != null && inventoryDocumentActionType == InventoryDocumentActionType.DecrementState)
                                        ? true
                                        : false;

                        ProductInventoryEntry productInventoryInfo;
                        BigDecimal inventoryPseudoquantity;
                        Integer batchId;
                        String serialNumber;
                        Integer productId;
                        Integer productInstanceId;
                        if (batchIdColumnIndex == -1)
                        {
                            batchId = null;
                        }
                        else
                        {
                            batchId = dataRow.getValueAsInt(batchIdColumnIndex);
                        }
                        if (serialNumberColumnIndex == -1)
                        {
                            serialNumber = null;
                        }
                        else
                        {
                            serialNumber = dataRow.getValueAsString(serialNumberColumnIndex);
                        }
                        // Handed to getProductInventoryInfo, whose int parameter unboxes it, so
                        // every row reaching this point needs a ProductId value.
                        productId = dataRow.getValueAsInt(productIdColumnIndex);
                        if (productInstanceIdColumnIndex == -1)
                        {
                            productInstanceId = null;
                        }
                        else
                        {
                            productInstanceId = dataRow.getValueAsInt(productInstanceIdColumnIndex);
                        }
                        // Null when the document's inventory detail level tracks neither batches,
                        // serial numbers nor instances, or when the row has neither a batch nor a
                        // serial number; the pseudo quantity is then zero.
                        productInventoryInfo = this.getProductInventoryInfo(batchId, serialNumber, productInstanceId, productId, document);
                        if (productInventoryInfo == null)
                        {
                            inventoryPseudoquantity = BigDecimal.ZERO;
                        }
                        else
                        {
                            inventoryPseudoquantity = productInventoryInfo.getInventoryPseudoQuantity(documentDecreaseState);
                        }

                        // Converts the pseudo quantity into the chosen unit, giving zero when no
                        // unit was found. The mode id from the query becomes a
                        // UnitMultiplicationMode only when a unit row exists.
                        BigDecimal inventoryQuantity = this.getQuantityInUnit(inventoryPseudoquantity, unitMultiplier,
                                unitMultiplierAndMode != null ? UnitMultiplicationMode.getType(unitMultiplierAndMode.second) : null);

                        // Each value is written only if the table has the target column.
                        if (dataRow.containsColumn("InventoryQuantityInPseudoUnit"))
                        {
                            dataRow.setValue(inventoryQuantityInPseudoUnitColumnIndex, inventoryPseudoquantity);
                        }
                        if (dataRow.containsColumn("InventoryQuantity"))
                        {
                            dataRow.setValue(inventoryQuantityColumnIndex, inventoryQuantity);
                        }
                        if (!unitSet)
                        {
                            // The row is queued whatever the narrowing mode; the narrowing mode
                            // and the multiplication setting only decide whether its master row is
                            // queued too.
                            recordsWithoutUnit.add(dataRow);
                            // Only under narrowing with multiplication allowed can a unitless
                            // slave row also take its master row along, once its entry has no
                            // unqueued slave rows left.
                            if (documentDefinition.getInventoryNarrowingMode() != InventoryNarrowingMode.NoNarrow)
                            {
                                //Gdy w dokumencie dopuszczone jest stosowanie wielokrotności
                                if (documentDefinition.allowProductMultiplication())
                                {
                                    Integer productCatalogEntryId = dataRow.getValueAsInt(productCatalogEntryIdColumnIndex);
                                    // Slave rows already marked for removal, the current row
                                    // included, are left out of the count. Example: an entry has
                                    // one master row (LevelId 0) and two slave rows (LevelId 1);
                                    // if one slave has no unit, one slave remains and the master
                                    // stays. When no slave remains, the master is removed too.
                                    int slaveRowCount = this.getSlaveRowCountInDataSource(rows, productCatalogEntryId, productInstanceId);
                                    int levelIdColumnIndex = rows.getColumnIndex("LevelId");
                                    for (DataRow markedRow : recordsWithoutUnit)
                                    {
                                        // The null check covers entries queued when no master row
                                        // was found for an earlier row. Only queued LevelId 1 rows
                                        // of the same catalog entry, and of the same instance when
                                        // one is given, reduce the count.
                                        Integer markedEntryId = markedRow == null ? null : markedRow.getValueAsInt(productCatalogEntryIdColumnIndex);
                                        if (markedEntryId != null && markedEntryId.equals(productCatalogEntryId)
                                                && Integer.valueOf(1).equals(markedRow.getValueAsInt(levelIdColumnIndex))
                                                && (productInstanceId == null || productInstanceId.equals(markedRow.getValueAsInt(productInstanceIdColumnIndex))))
                                        {
                                            slaveRowCount--;
                                        }
                                    }
                                    //Gdy nie ma innych wierszy podrzednych tego produktu, usuwany jest rowniez wiersz nadrzedny
                                    if (slaveRowCount <= 0)
                                    {
                                        // Null when the entry has no LevelId 0 row.
                                        DataRow masterRow = this.findMasterRowInDataSource(rows, productCatalogEntryId);
                                        recordsWithoutUnit.add(masterRow);
                                    }
                                }
                            }
                        }
                    }
                }
                // Removal waits until the iteration ends, so the iterator never sees the
                // collection change under it.
                rows.removeAll(recordsWithoutUnit);
            }
        }
    }

    /**
     * Asks the inventory entry repository for this product's quantity at batch, serial number or
     * instance granularity. It does so only when the document's inventory detail level is one of
     * those three and the row has a batch id or serial number; otherwise it returns null. Example:
     * level ProductInstance with only an instance id, and no batch or serial number, gives null.
     * The repository is handed the document before the lookup.
     */
    protected ProductInventoryEntry getProductInventoryInfo(Integer batchId, String serialNumber, Integer productInstanceId, int productId,
                                                            Document document)
            throws Exception
    {
        ProductInventoryEntry result = null;

        DocumentDetailLevel inventoryDetailLevel = document.getInventoryDetailLevel();
        if ((inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber || inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch
                || inventoryDetailLevel == DocumentDetailLevel.ProductInstance) && (batchId != null || serialNumber != null))
        {
            InventoryEntryRepository inventoryRepository = (InventoryEntryRepository) RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.InventoryEntry.getValue());
            inventoryRepository.setPropertyWithDocument(document);

            result = inventoryRepository.getInventoryQuantityForProductAndBatchOrSerialNumber(productId, batchId, serialNumber, productInstanceId);
        }

        return result;
    }

    /**
     * Collects the source element ids of the layout's dynamic columns whose source is the product
     * scope type entity. Returns an empty list, not null, when the query is not dynamic, the
     * request has no layout id, or the layout has no dynamic columns.
     */
    protected List<Integer> getProductScopeTypeIdInColumnLayout(ClientRequestInfo clientRequestInfo, RepositoryQuery query)
    {
        List<Integer> productScopeTypeInColumnLayout = new ArrayList<Integer>();

        if (query.isDynamic())
        {
            Integer componentColumnLayoutDefinitionId =
                    clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();
            if (componentColumnLayoutDefinitionId != null)
            {
                List<DynamicColumnProperties> componentDynamicColumnList = DynamicColumnsManager.getInstance()
                        .getComponentDynamicColumnList(componentColumnLayoutDefinitionId);
                if (componentDynamicColumnList != null)
                {
                    for (DynamicColumnProperties dynamicColumn : componentDynamicColumnList)
                    {
                        int sourceId = dynamicColumn.getSourceId();
                        if (sourceId == EntityType.ProductScopeType.getValue())
                        {
                            productScopeTypeInColumnLayout.add(dynamicColumn.getSourceElementId());
                        }
                    }
                }
            }
        }

        return productScopeTypeInColumnLayout;
    }

    /**
     * Returns zero when there is no unit, meaning a zero multiplier or a null multiplication mode;
     * otherwise UnitCalculator converts the pseudo quantity with the multiplier and mode. Example:
     * pseudo quantity 12 with multiplier 0 gives 0 without calling UnitCalculator.
     */
    protected BigDecimal getQuantityInUnit(BigDecimal inventoryPseudoquantity, BigDecimal multiplier, UnitMultiplicationMode unitMultiplicationMode)
    {
        BigDecimal inventoryQuantity;
        if (multiplier.compareTo(BigDecimal.ZERO) != 0 && unitMultiplicationMode != null)
        {
            inventoryQuantity =
                    UnitCalculator.quanityFromPseudoQuantity(inventoryPseudoquantity, multiplier, unitMultiplicationMode);
        }
        else
        {
            inventoryQuantity = BigDecimal.ZERO;
        }
        return inventoryQuantity;
    }

    /**
     * Loads the narrowing budget types from the document only while the field is still null. Once
     * a non-null list is cached, later calls on this repository reuse it whatever document they
     * pass, and a null document leaves the cached state as it is.
     */
    protected boolean isNarrowingToBudget(Document document)
    {
        if (document != null && _budgetTypeCollectionForProduct == null)
        {
            _budgetTypeCollectionForProduct = document.getBudgetTypeCollectionForNarrowProductList();
        }
        return _budgetTypeCollectionForProduct != null;
    }

    /**
     * Returns, without removing them, the rows that are neither in the listing (IsListing not 1)
     * nor inspected (WasInspected null or 0). The list is empty when the document does not allow
     * adding products outside its scope. Example: IsListing 0 with WasInspected null is returned;
     * IsListing 0 with WasInspected 1 is not.
     */
    protected List<DataRow> narrowDataTableToProductInListing(Document document, DataTable data)
            throws Exception
    {
        int defaultColumnIndex = -1;
        List<DataRow> result = new ArrayList<DataRow>();
        if (document != null && document.isAddingOutsideScopeAvailable())
        {
            DataRowCollection rows = data.getRows();
            DataColumnCollection columns = data.getColumns();
            DataColumn dataColumn = columns.get(BaseDocumentProductListRepository.IsListingDataSourceMapping);
            // Kept in the protected fields rather than locals; a missing column gives -1.
            _isListingColumnIndex = dataColumn == null ? -1 : dataColumn.getIndex();
            dataColumn = columns.get(BaseDocumentProductListRepository.WasInspectedColumnMapping);
            _wasInspectedColumnIndex = dataColumn != null ? dataColumn.getIndex() : defaultColumnIndex;

            Iterator<DataRow> iterator = rows.fullIterator();
            DataRow dataRow;
            Integer inListing;
            Integer wasInspected;
            boolean inListingFlag;
            while (iterator.hasNext())
            {
                dataRow = iterator.next();

                inListing = dataRow.getValueAsInt(_isListingColumnIndex);
                inListingFlag = (inListing != null && inListing == 1);

                wasInspected = dataRow.getValueAsInt(_wasInspectedColumnIndex);
                if (!inListingFlag && (wasInspected == null || wasInspected == 0))
                {
                    result.add(dataRow);
                }
            }
            return result;
        }
        else
        {
            return result;
        }
    }

    /**
     * W przekazanej kolekcji pozostawia tylko produkty na ktore jest dostępny
     * budzet lub
     * dla ktorych w kolumnie 'WasInspected' wystepuje wartosc inna niz:
     * - null (nie zaznaczony z listingu)
     * - 0 (nie zaznaczony z wykorzystaniem listingu)
     *
     * @param document dokument
     * @param data     kolekcja do przefiltrownia
     */
    protected void narrowDataTableToProductWithBudget(Document document, DataTable data)
            throws Exception
    {
        // Does nothing for a null document, or until isNarrowingToBudget has cached a non-null
        // budget type list.
        if (document != null && _budgetTypeCollectionForProduct != null)
        {
            BudgetRepository repository =
                    (BudgetRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Budget.getValue());

            // Filled by the budget repository. Per budget type id, there are product ids with
            // their available amount and product ids without budget. Per budget type id and
            // attribute id, there are attribute entry ids with and without budget.
            Map<Integer, Map<Integer, BigDecimal>> productWithBudgetsIds = new LinkedHashMap<Integer, Map<Integer, BigDecimal>>();
            Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithBudgetCollection = new LinkedHashMap<Integer, Map<Integer, Map<Integer, BigDecimal>>>();
            Map<Integer, Map<Integer, BigDecimal>> productWithoutBudgetsIds = new LinkedHashMap<Integer, Map<Integer, BigDecimal>>();
            Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithoutBudgetCollection =
                    new LinkedHashMap<Integer, Map<Integer, Map<Integer, BigDecimal>>>();

            boolean getInfoAboutBudgetData = repository.getProductAndAttributeValuesWithBudget(_budgetTypeCollectionForProduct,
                    productWithBudgetsIds, attributeValueWithBudgetCollection, productWithoutBudgetsIds,
                    attributeValueWithoutBudgetCollection, document);

            // When the repository reports false, the table is left unchanged.
            if (getInfoAboutBudgetData)
            {
                DataRowCollection rows = data.getRows();
                List<DataRow> toDeleteCollection = new ArrayList<DataRow>();

                Iterator<DataRow> iterator = rows.fullIterator();
                DataRow dataRow;
                boolean hasBudget;
                int wasInspectedColumnIndex = rows.getColumnIndex(BaseDocumentProductListRepository.WasInspectedColumnMapping);
                Integer wasInspected;

                while (iterator.hasNext())
                {
                    dataRow = iterator.next();

                    // Checks the narrowing budget types in turn; a row fails as soon as one type
                    // reports no budget.
                    hasBudget = isAvailableBudgetForRow(productWithBudgetsIds, attributeValueWithBudgetCollection, productWithoutBudgetsIds,
                            attributeValueWithoutBudgetCollection, dataRow);
                    wasInspected = dataRow.getValueAsInt(wasInspectedColumnIndex);
                    // Rows whose WasInspected holds a nonzero value are kept even without budget.
                    if (!hasBudget && (wasInspected == null || wasInspected == 0))
                    {
                        toDeleteCollection.add(dataRow);
                    }
                }

                if (!toDeleteCollection.isEmpty())
                {
                    rows.removeAll(toDeleteCollection);
                }
            }
        }
    }

    /**
     * Is entered with hasBudget true. It walks the attributes budgeted for this type and sets the
     * result per attribute, stopping at the first false, so the last attribute checked decides. A
     * row with no entry for an attribute, or an attribute with a null entry map, passes only for
     * Undefined value definition types. A listed amount passes when above zero. An unlisted entry
     * fails when budgetExhausted reports true and otherwise falls back to the Undefined check, as
     * does a type with no attribute map.
     */
    private boolean chceckBudgetForProductAttributeValue(
            Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithBudgetCollection,
            Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithoutBudgetCollection,
            DataRow dataRow, boolean hasBudget, BudgetType budgetType, Integer budgetTypeId)
    {
        Map<Integer, Map<Integer, BigDecimal>> attributeValueBudget = attributeValueWithBudgetCollection.get(budgetTypeId);
        boolean checkByBudgetValueDefinitionType = this.checkByBudgetValueDefinitionType(budgetType);
        if (attributeValueBudget != null)
        {
            Set<Entry<Integer, Map<Integer, BigDecimal>>> entrySet = attributeValueBudget.entrySet();
            Iterator<Entry<Integer, Map<Integer, BigDecimal>>> entrySetIterator = entrySet.iterator();
            // The loop condition ends the walk at the first attribute that leaves hasBudget false.
            while (entrySetIterator.hasNext() && hasBudget)
            {
                Entry<Integer, Map<Integer, BigDecimal>> item = entrySetIterator.next();
                Integer attributeId = item.getKey();
                String dynamicColumnMapping = DynamicColumnsManager.getDynamicColumnIdMapping(AttributeEntityId, attributeId);
                Integer attributeEntryId = dataRow.getValueAsInt(dynamicColumnMapping);

                if (attributeEntryId != null)
                {
                    Map<Integer, BigDecimal> value = item.getValue();
                    if (value != null)
                    {
                        BigDecimal availableBudget = value.get(attributeEntryId);
                        if (availableBudget == null)
                        {
                            // With hasBudget true here, budgetExhausted is false only when this
                            // type has a without-budget map for the attribute that lacks the
                            // entry. Example: entry 9 missing from a map holding {7} leads to the
                            // Undefined check, while no such map at all fails the row.
                            if (this.budgetExhausted(attributeValueWithoutBudgetCollection, hasBudget, budgetTypeId, attributeId, attributeEntryId))
                            {
                                hasBudget = false;
                            }
                            else
                            {
                                hasBudget = checkByBudgetValueDefinitionType;
                            }
                        }
                        else
                        {
                           // Zero or negative amounts count as no budget.
                           if (availableBudget.compareTo(BigDecimal.ZERO) > 0)
                            {
                                hasBudget = true;
                            }
                            else
                            {
                                hasBudget = false;
                            }
                        }
                    }
                    else
                    {
                        hasBudget = checkByBudgetValueDefinitionType;
                    }
                }
                else
                {
                    hasBudget = checkByBudgetValueDefinitionType;
                }
            }
        }
        else
        {
            hasBudget = checkByBudgetValueDefinitionType;
        }
        return hasBudget;
    }

    /**
     * Products listed as without budget for the type fail. Otherwise a listed amount passes only
     * if above zero. An unlisted product passes when the type's map has the key -2, and otherwise
     * only for Undefined value definition types; the same Undefined check applies to a type with
     * no product map. Example: map {5: 10, 6: 0} passes product 5, fails 6, and product 8 depends
     * on key -2 or the definition type.
     */
    private boolean checkBudgetForProduct(Map<Integer, Map<Integer, BigDecimal>> productWithBudgetsIds,
                                          Map<Integer, Map<Integer, BigDecimal>> productWithoutBudgetsIds, DataRow dataRow,
                                          BudgetType budgetType, Integer budgetTypeId)
    {
        boolean hasBudget = true;
        Integer productId = dataRow.getValueAsInt(ProductIdColumnMapping);

        // Checked before the with-budget map, so a product present in both fails.
        Map<Integer, BigDecimal> map = productWithoutBudgetsIds.get(budgetTypeId);
        if (map != null && map.containsKey(productId))
        {
            hasBudget = false;
        }
        else
        {
            Map<Integer, BigDecimal> productsBudget = productWithBudgetsIds.get(budgetTypeId);
            if (productsBudget != null)
            {
                boolean isPlanForUndefined = productsBudget.containsKey(-2);
                BigDecimal availableBudget = productsBudget.get(productId);
                if (availableBudget != null)
                {
                    if (availableBudget.compareTo(BigDecimal.ZERO) <= 0)
                    {
                        hasBudget = false;
                    }
                }
                else if (!isPlanForUndefined)
                {
                    hasBudget = this.checkByBudgetValueDefinitionType(budgetType);
                }
            }
            else
            {
                hasBudget = this.checkByBudgetValueDefinitionType(budgetType);
            }
        }
        return hasBudget;
    }

    /**
     * True only for budget types whose value definition type is Undefined; used as the result
     * whenever no budget data is found for a product or attribute entry.
     */
    private boolean checkByBudgetValueDefinitionType(BudgetType budgetType)
    {
        BudgetValueDefinitionType budgetValueDefinitionType = budgetType.getBudgetValueDefinitionType();
        return budgetValueDefinitionType == BudgetValueDefinitionType.Undefined;
    }

    /**
     * Requires _budgetTypeCollectionForProduct to be non-null, which its caller checks through
     * isNarrowingToBudget. It returns a new list, so the caller may add to it.
     */
    @SuppressWarnings("boxing")
    private List<Integer> createBudgetTypeIdCollection()
    {
        List<Integer> budgetTypeIds = new ArrayList<Integer>();
        for (BudgetType item : _budgetTypeCollectionForProduct)
        {
            Integer budgetTypeId = item.getBudgetTypeId();
            budgetTypeIds.add(budgetTypeId);
        }
        return budgetTypeIds;
    }

    /**
     * Acts only on a BasicDocument whose sales promotion is not deleted and whose content is a set
     * promotion. Each row whose product is in the package gets the unit chosen for it there, as
     * unit id and matching unit name. Other rows and other document types are untouched.
     */
    private void evaluateSetSalesPromotionUnits(Collection<DataRow> rows, Document document)
            throws Exception
    {
        if (document instanceof BasicDocument)
        {
            BasicDocument basicDocument = (BasicDocument) document;
            boolean isWithSetPromotion = false;
            SalesPromotion salesPromotion = basicDocument.getSalesPromotion();
            // A deleted sales promotion counts as no promotion.
            if (salesPromotion != null && salesPromotion.getState() != EntityState.Deleted)
            {
                SalesPromotionContent salesPromotionContent = salesPromotion.getContent();
                if (salesPromotionContent != null)
                {
                    isWithSetPromotion = salesPromotionContent.isSetPromotion();
                }
            }
            if (isWithSetPromotion)
            {
                Iterator<DataRow> iterator = rows.iterator();
                DataRow row;
                Integer productId;
                String unitName;
                Map<Integer, ProductUnit> units;
                Map<Integer, Pair<Integer, Integer>> setItems;
                Pair<Integer, Integer> selectedQuantityAndUnit;
                ProductUnitRepository productUnitRepository;
                Integer selectedUnit;
                // Column indexes are resolved once, from the first row.
                int productIdIdx = 0;
                int unitNameIdx = 0;
                int unitIdIdx = 0;
                boolean loadIndex = false;
                // Maps product id to a pair whose second element is the unit id written below.
                setItems = basicDocument.getSalesPromotion().getContent().getProductsInPackage();
                productUnitRepository = new ProductUnitRepository();
                while (iterator.hasNext())
                {
                    row = iterator.next();
                    if (!loadIndex)
                    {
                        productIdIdx = row.getColumnId(ProductIdDataSourceMapping);
                        unitNameIdx = row.getColumnId(BaseDocumentProductListRepository.UnitNameDataSourceMapping);
                        unitIdIdx = row.getColumnId(BaseDocumentProductListRepository.UnitIdDataSourceMapping);
                        loadIndex = true;
                    }
                    productId = row.getValueAsInt(productIdIdx);
                    selectedQuantityAndUnit = setItems.get(productId);
                    if (selectedQuantityAndUnit != null)
                    {
                        // The product's units keyed by unit id; the package's unit id must be
                        // among them, as its name is read without a null check.
                        units = productUnitRepository.getProductUnitCollectionByProductId(productId);
                        selectedUnit = selectedQuantityAndUnit.second;
                        unitName = units.get(selectedUnit).getName();
                        row.setValue(unitNameIdx, unitName);
                        row.setValue(unitIdIdx, selectedUnit);
                    }
                }
            }
        }
    }

    /**
     * Returns the first LevelId 0 row of the catalog entry, or null when there is none. Rows
     * matching the entry id must carry a LevelId, since it is compared through equals.
     */
    private DataRow findMasterRowInDataSource(DataRowCollection rows, Integer productCatalogEntryId)
            throws NumberFormatException
    {
        DataRow result = null;
        Iterator<DataRow> iterator = rows.fullIterator();
        DataRow dataRow;
        Integer value;
        Integer levelId;
        int productCatalogEntryIdIdx = rows.getColumnIndex("ProductCatalogEntryId");
        int levelIdIdx = rows.getColumnIndex("LevelId");

        // Stops at the first match.
        while (iterator.hasNext() && result == null)
        {
            dataRow = iterator.next();
            value = dataRow.getValueAsInt(productCatalogEntryIdIdx);
            levelId = dataRow.getValueAsInt(levelIdIdx);
            if (value != null && (value.equals(productCatalogEntryId)) && levelId.equals(0))
            {
                result = dataRow;
            }
        }

        return result;
    }

    /**
     * Never returns null: a null document or a null list of categorization budget types gives an
     * empty list.
     */
    private List<Integer> getBudgetsTypeIdForProductCategoryzation(Document document)
    {
        List<Integer> budgetTypeIds = new ArrayList<Integer>();
        if (document != null)
        {
            List<BudgetType> budgetTypes = document.getBudgetTypeCollectionForProductCategoryzationList();
            if (budgetTypes != null)
            {
                for (BudgetType item : budgetTypes)
                {
                    Integer budgetTypeId = item.getBudgetTypeId();
                    budgetTypeIds.add(budgetTypeId);
                }
            }
        }
        return budgetTypeIds;
    }

    /**
     * Counts the LevelId 1 rows of the catalog entry, limited to the given product instance when
     * one is passed; with a null instance id every instance counts. Example: slave rows for entry
     * 4 with instances 10 and 11 give 2 for a null instance and 1 for instance 10.
     */
    private int getSlaveRowCountInDataSource(DataRowCollection rows, Integer productCatalogEntryId, Integer productInstanceId)
            throws NumberFormatException
    {
        int result = 0;
        int productCatalogEntryIdIdx = rows.getColumnIndex("ProductCatalogEntryId");
        int levelIdIdx = rows.getColumnIndex("LevelId");
        int productInstanceIdIdx = rows.getColumnIndex("ProductInstanceId");

        Iterator<DataRow> iterator = rows.fullIterator();
        DataRow dataRow;
        Integer value;
        Integer levelId;
        Integer lineProductInstanceId;

        while (iterator.hasNext())
        {
            dataRow = iterator.next();
            value = dataRow.getValueAsInt(productCatalogEntryIdIdx);
            levelId = dataRow.getValueAsInt(levelIdIdx);
            lineProductInstanceId = dataRow.getValueAsInt(productInstanceIdIdx);
            if (value != null && (value.equals(productCatalogEntryId)) && levelId.equals(1))
            {
                if (productInstanceId == null || productInstanceId.equals(lineProductInstanceId))
                {
                    result++;
                }
            }
        }

        return result;
    }

    /**
     * Starts at true and checks the narrowing budget types in list order until one fails. The
     * type's element for the product dimension picks the check: ProductType and
     * SalesPromotionProducts compare by product id, ProductTypeCategory compares by attribute
     * entries, and any other element leaves the result unchanged.
     */
    private boolean isAvailableBudgetForRow(Map<Integer, Map<Integer, BigDecimal>> productWithBudgetsIds,
                                            Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithBudgetCollection,
                                            Map<Integer, Map<Integer, BigDecimal>> productWithoutBudgetsIds,
                                            Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithoutBudgetCollection,
                                            DataRow dataRow)
    {
        boolean hasBudget = true;
        Iterator<BudgetType> budgetTypeIterator = _budgetTypeCollectionForProduct.iterator();
        while (budgetTypeIterator.hasNext() && hasBudget)
        {
            BudgetType budgetType = budgetTypeIterator.next();
            Integer budgetTypeId = budgetType.getBudgetTypeId();

            BudgetDimensionElementType dimensionElementTypeForProductDimension =
                    budgetType.getDimensionElementTypeFor(BudgetDimensionType.Product);
            switch (dimensionElementTypeForProductDimension)
            {
                case ProductType:
                case SalesPromotionProducts:
                    hasBudget = this.checkBudgetForProduct(productWithBudgetsIds, productWithoutBudgetsIds, dataRow, budgetType, budgetTypeId);
                    break;
                case ProductTypeCategory:
                    hasBudget = this.chceckBudgetForProductAttributeValue(attributeValueWithBudgetCollection, attributeValueWithoutBudgetCollection,
                            dataRow, hasBudget, budgetType, budgetTypeId);
                    break;
                default:
                    break;
            }
        }
        return hasBudget;
    }

    /**
     * Pobiera najnizsa jednostke
     * Polepsza rownież DataRow
     *
     * @param row                                do polepszenia
     * @param availabilityUnitMarkerDefinitionId z bazy
     * @param dbConnector
     * @return mnożnik i typ mnozenia jednostki
     * @throws Exception
     */
    private Pair<BigDecimal, Integer> setMinMultiplierAvailableUnit(DataRow row, Integer availabilityUnitMarkerDefinitionId,
                                                                    IDbConnector dbConnector, boolean priceRductionWithMultiplication)
            throws Exception
    {
        // Runs the smallest-multiplier query for the row's product and the marker definition. The
        // query joins unit assignments to their units and to markers of that definition, orders by
        // multiplier ascending, and keeps one row. Returns null when the product has no marked
        // assignment, leaving the row unchanged.
        Pair<BigDecimal, Integer> result;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DataRow minMultiplierUnit;
        BigDecimal multiplier;
        Integer unitId;
        Integer unitMultiplicationModeId;
        String unitName;
        DataColumn unitIdColumn;

        Integer productId = row.getValueAsInt(BaseDocumentProductListRepository.ProductIdDataSourceMapping);

        //Jeśli jest dostępna kolumna UnitId to będzie wypełniona identyfikatorem dostępnej minimalnej jednostki
        unitIdColumn = row.getTable().getColumns().get(BaseDocumentProductListRepository.UnitIdDataSourceMapping);

        // Parameter names match the placeholders in the query template.
        parameterList.add(new DbParameterSingleValue("@ProductId", DbType.Integer, productId));
        parameterList.add(new DbParameterSingleValue("@UnitMarkerDefinitionId", DbType.Integer, availabilityUnitMarkerDefinitionId));
        query.setQueryTemplate(SelectMinMultiplierUnitQuery);
        query.setParameterList(parameterList);

        minMultiplierUnit = dbConnector.executeOneRow(query);

        if (minMultiplierUnit != null)
        {
            if (!priceRductionWithMultiplication)
            {   //w przypadku szczegółowej korekty ceny z mnożeniem nie uzupełniamy nazwy oraz identyfikatora jednostki
                unitName = minMultiplierUnit.getValueAsString("UnitName");
                row.setValue(BaseDocumentProductListRepository.UnitNameDataSourceMapping, unitName);
                // UnitId is written only when the table has that column, while UnitName is written
                // without such a check.
                if (unitIdColumn != null)
                {
                    unitId = minMultiplierUnit.getValueAsInt("UnitId");
                    row.setValue(BaseDocumentProductListRepository.UnitIdDataSourceMapping, unitId);
                }
            }

            // Read by position, which follows the select list: index 2 is Multiplier and index 3
            // is UnitMultiplicationModeId.
            multiplier = minMultiplierUnit.getValueAsReal(2);
            unitMultiplicationModeId = minMultiplierUnit.getValueAsInt(3);
            result = new Pair<BigDecimal, Integer>(multiplier, unitMultiplicationModeId);
        }
        else
        {
            result = null;
        }
        return result;
    }
}
