package mobile.touch.component.basicdocument;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Pair;
import zallatia.common.RoundUtils;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.menu.MenuItem;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.BasicDocumentLineInterim;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.OnAfterClear;
import mobile.touch.domain.entity.document.OnApplyShoppingCart;
import mobile.touch.domain.entity.document.OnApplySuggestedPromotion;
import mobile.touch.domain.entity.document.OnCalculatePromotion;
import mobile.touch.domain.entity.document.OnClearLine;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefitDefinition;
import mobile.touch.domain.entity.shoppingcart.ShoppingCart;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartManager;
import mobile.touch.service.AvailabilityDocumentProductListService;
import mobile.touch.service.UnitCalculator;

public class BasicDocumentProductListExtension extends DocumentProductListExtension
{
    private static final Entity BASIC_DOCUMENT_ENTITY = EntityType.BasicDocument.getEntity();
    private static final Entity DOCUMENT_ENTITY = EntityType.Document.getEntity();

    private final OnAfterClear _afterClear;

    private OnValueChanged _onAddLine;
    private final OnApplySuggestedPromotion _onApplySuggestedPromotion;

    protected BasicDocument _document;
    private boolean _isRunAsyncTask;
    /**
     * Czy produkty spoza zasiegu sa obowiazkowe, jesli zostaly dodane
     */
    private boolean _productsOutsideScopeMandatoryIfAdded;

    private final OnApplyShoppingCart _onApplyShoppingCart;

    /**
     * Indeksy kolumn w tabelach w DataTable.
     */
    private final int[] _indexTable;

    /**
     * Flaga określa czy należy ustawiać ilości inwentaryzacyjne
     */
    private boolean _setInventoryQuantity;

    /**
     * Identyfikatory produktow, ktorym zostalo zmienione domyslna ilosc.
     */
    private final List<Integer> _changedValueItemIds;

    /**
     * Obsluga dla cykli zycia dokumentu. Przekazywana do linii dokumentu.
     */
    private OnValueChanged _onLineChanged;

    /**
     * obsluga dla cyklu zycia dokumentu, przekazywana do linii dokumentu przy zmianie ilosci.
     */
    private final OnValueChanged _onModifyQuantity;

    /**
     * obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
    private final OnValueChanged _onAccruedPriceBenefitChanged;

    /**
     * obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
    private final OnValueChanged _onSupplierChanged;

    /**
     * obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
    private final OnValueChanged _onInventoryEntryChanged;

    /**
     * obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
    private final OnCalculatePromotion _onCalculatePromotion;

    /**
     * obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
    private final OnClearLine _onClearLine;

    /**
     * Obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
    private final OnValueChanged _onBackToStandardDocument;

    /**
     * Dostepnosc produktow
     */
    AvailabilityDocumentProductListService _availabilityDocumentProductListService;
    /**
     * Zadanie asynchroniczne - domyślne ilości produktów.
     */
    private AsyncTask<String, Void, Void> _defaultQuantityTask;

    /**
     * Usuwa niepotrzebne rekordy.
     *
     * @param gratises linie gratisowe wedlug pary (id progu promocji, id produktu)
     * @throws Exception Exception
     */
    private void deleteUnusedDataSourceRows(Map<Pair<Integer, Integer>, BasicDocumentLine> gratises) throws Exception
    {
        IDataSource dataSource = _control.getDataSource();
        if (dataSource != null)
        {
            IData data = dataSource.getItems();
            if (data != null)
            {
                DataTable dataTable = data.getData();
                if (dataTable != null)
                {
                    DataRowCollection dataRow = dataTable.getRows();
                    List<DataRow> toDeleteCollection = new ArrayList<DataRow>();
                    dataSource.clearSelectedItems();
                    // fullIterator visits rows hidden by the current filter too, so stale gift
                    // rows are removed even when they are not visible.
                    Iterator<DataRow> iteraotr = dataRow.fullIterator();
                    while (iteraotr.hasNext())
                    {
                        DataRow dr = iteraotr.next();
                        Integer salesPromotionConditionThresholdDefinitionId = dr.getValueAsInt(_indexTable[33]);
                        Integer productId = dr.getValueAsInt(_indexTable[29]);
                        // Rows without a threshold id or a product id are not gift rows, so they
                        // are never removed here.
                        if ((salesPromotionConditionThresholdDefinitionId == null) || (productId == null))
                        {
                            continue;
                        }
                        Pair<Integer, Integer> pair = new Pair<Integer, Integer>
                                (salesPromotionConditionThresholdDefinitionId, productId);
                        BasicDocumentLine line = gratises.get(pair);
                        // A promotion gift row is kept only while its line still exists, is not
                        // marked Deleted and its gift benefit is still among the document's gift
                        // benefits; every other gift row is dropped.
                        if ((line != null)
                                && (!line.getState().equals(EntityState.Deleted)
                                && _document.getGiftBenefits().contains(line.getSalesPromotionGiftBenefit())))
                        {
                            continue;
                        }
                        toDeleteCollection.add(dr);
                    }
                    // Rows are collected first and removed after the loop so the collection is not
                    // changed while it is being iterated; the adapter is refreshed only if
                    // something was actually removed.
                    if (dataRow.removeAll(toDeleteCollection))
                    {
                        refreshListAdapter();
                    }
                }
            }
        }
    }

    /**
     * Wylicza domyślne ilości oraz ilości sugerowane dla produktu/jednostki domyślnej.
     *
     * @param defaultQuantityColumnMapping         kolumna z ilością domyślną
     * @param suggestedPseudoQuantityColumnMapping kolumna z ilością sugerowaną
     * @throws Exception
     */
    private void fillDefaultAndSuggestedQuantity(String defaultQuantityColumnMapping, String suggestedPseudoQuantityColumnMapping) throws Exception
    {
        DataRowCollection dataRowCollection = getDataRowCollection();
        if (dataRowCollection != null)
        {
            // Only rows that pass the current filter get default or suggested quantities.
            Iterable<DataRow> dataRowIterator = dataRowCollection.filteredIterator();
            Iterator<DataRow> iterator = dataRowIterator.iterator();
            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();
                BigDecimal defaultQuantity = dataRow.getValueAsReal(defaultQuantityColumnMapping);
                BigDecimal suggestedPseudoQuantity = dataRow.getValueAsReal(suggestedPseudoQuantityColumnMapping);
                // A row is handled when at least one of the two values is non-null and greater
                // than DocumentMath.EPSILON_NEGATIVE; rows where both are null are skipped.
                if ((defaultQuantity != null && defaultQuantity.compareTo(DocumentMath.EPSILON_NEGATIVE) > 0)
                        || (suggestedPseudoQuantity != null && suggestedPseudoQuantity.compareTo(DocumentMath.EPSILON_NEGATIVE) > 0))
                {
                    fillItemDefaultAndSuggestedQuantity(dataRow.getItemId(), defaultQuantity, suggestedPseudoQuantity);
                }
            }
        }
    }

    /**
     * Wylicza domyślne ilości oraz ilości sugerowane dla produktu/jednostki domyślnej - zadanie asynchroniczne.
     *
     * @param defaultQuantityColumnMapping         kolumna z ilością domyślną
     * @param suggestedPseudoQuantityColumnMapping kolumna z ilością sugerowaną
     */
    private void fillDefaultAndSuggestedQuantityTask(final String defaultQuantityColumnMapping, final String suggestedPseudoQuantityColumnMapping)
    {
        // Only one task runs at a time; while the field is set, further calls do nothing. It is
        // cleared in onPostExecute after the list has been refreshed.
        if (_defaultQuantityTask == null)
        {
            final TouchActivity activity = (TouchActivity) _control.getContext();
            // The progress shown here is dismissed only in onPostExecute.
            activity.showProgress();
            _defaultQuantityTask = new AsyncTask<String, Void, Void>()
            {
                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    _isRunAsyncTask = true;
                    if (_availabilityDocumentProductListService != null)
                    {
                        _availabilityDocumentProductListService.setIsInCheckAllItemsAvailabilityAsynch(true);
                    }
                }

                @Override
                protected Void doInBackground(String... params)
                {
                    try
                    {
                        // Parameter order matches the execute call: default quantity column first,
                        // suggested quantity column second.
                        String defaultMapping = params[0];
                        String suggestedPseudoMapping = params[1];
                        fillDefaultAndSuggestedQuantity(defaultMapping, suggestedPseudoMapping);
                    }
                    catch (Exception ex)
                    {
                        _isRunAsyncTask = false;
                        ExceptionHandler.handleException(ex);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    try
                    {
                        super.onPostExecute(result);
                        if (_availabilityDocumentProductListService != null)
                        {
                            _availabilityDocumentProductListService.setIsInCheckAllItemsAvailabilityAsynch(false);
                        }
                        _control.refreshAdapter();
                        _control.attachFakeTextBoxToAdapter(true);
                        _control.updateFakeTextBox();
                        activity.dismissProgress();
                        _defaultQuantityTask = null;
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }
                    finally
                    {
                        _isRunAsyncTask = false;
                    }
                }
            };
            _defaultQuantityTask.execute(defaultQuantityColumnMapping, suggestedPseudoQuantityColumnMapping);
        }
    }

    /**
     * Wylicza domyślne ilości oraz ilości sugerowane dla produktu/jednostki domyślnej.
     *
     * @param itemId                  id produktu
     * @param defaultQuantity         ilość domyślna
     * @param suggestedPseudoQuantity ilość sugerowana
     * @throws Exception
     */
    private void fillItemDefaultAndSuggestedQuantity(int itemId, BigDecimal defaultQuantity, BigDecimal suggestedPseudoQuantity) throws Exception
    {
        // The row must be selected before handleSelectedProduct so that the document's selected
        // line refers to this product.
        _control.getDataSource().setSelectedItemId(itemId);
        handleSelectedProduct();
        BasicDocumentLineEx line = _document.getSelectedLine();
        if (line != null)
        {
            // A null value leaves the line's current value unchanged.
            if (suggestedPseudoQuantity != null)
            {
                line.setSuggestedPseudoQuantity(suggestedPseudoQuantity);
            }
            if (defaultQuantity != null)
            {
                line.setQuantity(defaultQuantity);
            }
            rewriteValues();
            // The item id is recorded only when a line was found for it; the same id can be added
            // more than once.
            _changedValueItemIds.add(itemId);
        }
    }

    /**
     * Wyszukuje linię dokumentu na podstawie parametrów, a następnie tworzy rekord w źródle danych.
     *
     * @param salesPromotionGiftBenefit benefit gratisowy
     * @param dr                        rekord, z którego kopiowane są wartości dodatkowych kolumn
     */
    private void createRowInDataSourceForGiftBenefit(SalesPromotionGiftBenefit salesPromotionGiftBenefit, DataRow dr) throws Exception
    {
        IDataSource dataSource = _control.getDataSource();
        if (dataSource != null)
        {
            IData data = dataSource.getItems();
            if (data != null)
            {
                DataTable dataTable = data.getData();
                Object[] objectTable = new Object[dataTable.getColumns().size()];
                // The new row starts with every column null and becomes the only selected item, so
                // the steps below work on it.
                DataRow newDataRow = dataTable.loadDataRow(objectTable);
                dataSource.clearSelectedItems();
                dataSource.addSelectedItem(newDataRow);

                SalesPromotionGiftBenefitDefinition salesPromotionGiftBenefitDefinition = salesPromotionGiftBenefit.getDefinition();

                // Rewriting is switched off while the key columns are filled, so the half-built
                // row is not written back to an entity.
                disableRewriteEntityValues();
                Integer productCatalogEntryId = salesPromotionGiftBenefitDefinition.getProductCatalogEntryId();
                newDataRow.setValue(_indexTable[28], productCatalogEntryId);//id pozycji katalogu
                int salesPromotionConditionThresholdDefinitionId = salesPromotionGiftBenefitDefinition.getSalesPromotionConditionThresholdDefinitionId();
                newDataRow.setValue(_indexTable[33], salesPromotionConditionThresholdDefinitionId);
                newDataRow.setValue(_indexTable[6], salesPromotionGiftBenefitDefinition.getBenefitName());//nazwa
                Integer productId = salesPromotionGiftBenefitDefinition.getBenefitId();
                newDataRow.setValue(_indexTable[29], productId);//id
                newDataRow.setValue(_indexTable[21], 1);
                enableRewriteEntityValues();

                // Saved values are brought back by restoreSavedRewriteEntityValues at the end,
                // after all columns of the new row are set.
                saveAndClearRewriteEntityValues();

                // An existing line for the same catalog entry, product and threshold is reused; a
                // new line is created only when none exists, so applying a gift twice does not
                // duplicate it.
                BasicDocumentLine line = _document.getDocumentLine(productCatalogEntryId, productId, null, salesPromotionConditionThresholdDefinitionId);
                if (line == null)
                {
                    _document.createNewDocumentLine(salesPromotionGiftBenefit);
                }
                else
                {
                    _document.setSelectedLine(line);
                }

                if (salesPromotionGiftBenefitDefinition.getDiscount() != null)
                {
                    BasicDocumentLineEx selectedLine = _document.getSelectedLine();
                    if (selectedLine != null)
                    {
                        selectedLine.setDiscountPercent(salesPromotionGiftBenefitDefinition.getDiscount());
                    }
                }
                newDataRow.setValue(_indexTable[7], 0);
                newDataRow.setValue(_indexTable[19], 0);
                newDataRow.setValue(_indexTable[20], checkRestriction(salesPromotionGiftBenefitDefinition.getBenefitId()));
                newDataRow.setValue(_indexTable[35], salesPromotionGiftBenefitDefinition.getUnitId());//id jednostki
                BigDecimal quantity = salesPromotionGiftBenefit.getUserModifiedQuantity();
                // A quantity changed by the user takes precedence over the one computed for the
                // benefit.
                if (quantity == null)
                {
                    quantity = salesPromotionGiftBenefit.getQuantity();
                }
                newDataRow.setValue(_indexTable[31], quantity);//ile
                newDataRow.setValue(_indexTable[34], salesPromotionGiftBenefitDefinition.getUnitName());//nazwa jednostki
                newDataRow.setValue(_indexTable[37], 1);
                updateQuantityPrecisionForLine(newDataRow, productCatalogEntryId, salesPromotionGiftBenefitDefinition.getUnitId());

                if (dr != null)
                {
                    newDataRow.setValue(_indexTable[23], dr.getValueAsObject(_indexTable[23]));
                    disableRewriteEntityValues();
                    // Columns from index 46 onward are copied as they are from the source row;
                    // rewriting to the entity is switched off so these copies do not touch the
                    // document line.
                    for (int i = 46; i < dr.getColumnCount(); i++)
                    {
                        newDataRow.setValue(i, dr.getValueAsObject(i));
                    }
                    enableRewriteEntityValues();
                }

                restoreSavedRewriteEntityValues();
                refreshListAdapter();
            }
        }
    }

    /**
     * Usuwa zaznaczoną linię dokumentu wraz z jej rekordem.
     *
     * @throws Exception Exception
     */
    private void deleteSelectedLine() throws Exception
    {
        BasicDocumentLineEx documentLine = _document.getSelectedLine();
        DataRow dataRow = getSelectedRow();

        // Quantity can be set to null only after setCanSetQuantity(true); the line is persisted
        // before its row is removed.
        documentLine.setCanSetQuantity(true);
        documentLine.setQuantity(null);
        documentLine.setIsDeleted(true);
        // The change listener is detached while persisting, so clearing the quantity and marking
        // the line deleted is not reported back as an ordinary edit; it is attached again right
        // after.
        documentLine.setOnLineChanged(null);
        documentLine.persist();
        documentLine.setOnLineChanged(_onLineChanged);
        deleteRowForDeletedLine(documentLine, dataRow);
        _control.reloadFilterData();
    }

    /**
     * Znajduje wpis linii interim dla podanego produktu.
     *
     * @param interimLineCollection   Grupa linii intrim dokumentu.
     * @param productCatalogEntryId     Id produktu.
     * @return Linia interim dla podanego produktu, albo <b>null</b> gdy nie istnieje w grupie.
     */
    private BasicDocumentLineInterim findInterimLine(List<BasicDocumentLineInterim> interimLineCollection, Integer productCatalogEntryId)
    {
        BasicDocumentLineInterim interimLine = null;
        Iterator<BasicDocumentLineInterim> iterator = interimLineCollection.iterator();
        // Stops at the first match; productCatalogEntryId must not be null because equals is
        // called on it.
        while (interimLine == null && iterator.hasNext())
        {
            BasicDocumentLineInterim basicDocumentLineInterim = iterator.next();
            if (productCatalogEntryId.equals(basicDocumentLineInterim.getProductCatalogEntryId()))
            {
                interimLine = basicDocumentLineInterim;
            }
        }
        return interimLine;
    }

    /**
     * Znajduje pierwszy zasięg dokumentu o podanym typie.
     */
    private ProductScope findScopeByType(int productScopeTypeId)
    {
        ProductScope scope = null;
        Iterator<ProductScope> iterator = _document.getProductScopeList().iterator();
        // Returns the first scope of the given type, or null when the document has none.
        while (scope == null && iterator.hasNext())
        {
            ProductScope productScope = iterator.next();
            if (productScope.getProductScopeTypeId().equals(productScopeTypeId))
            {
                scope = productScope;
            }
        }
        return scope;
    }

    private ProductUnit findUnitByCode(BasicDocumentLineEx line, String datagetUnitByCode)
    {
        ProductUnit productUnit;
        ProductUnit shortestCapacityUnit = null;
        Map<Integer, ProductUnit> units = line.getUnits();
        // Among units whose barcode matches, the one with the smallest multiplier wins; for
        // example, with matching multipliers 6 and 24 the unit with 6 is returned. Units with a
        // null multiplier are skipped, and null is returned when nothing matches.
        for (ProductUnit unit : units.values())
        {
            productUnit = unit;
            String code = productUnit.getBarcode();
            if (code != null
                    && code.equals(datagetUnitByCode))
            {
                BigDecimal productUnitMultiplier = productUnit.getMultiplier();
                if (productUnitMultiplier != null
                        && (shortestCapacityUnit == null || productUnitMultiplier.compareTo(shortestCapacityUnit.getMultiplier()) < 0))
                {
                    shortestCapacityUnit = unit;
                }
            }
        }

        return shortestCapacityUnit;
    }

    private Drawable getDrawable(int id) throws Exception
    {
        Bitmap bitmap = getBitmap(id);

        // 160 is Android's baseline density, so the bitmap is scaled relative to a medium-density
        // screen.
        bitmap.setDensity(160);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);

        return bitmapDrawable;
    }

    private void findDocumentEntity() throws Exception
    {
        EntityData data = _component.getContainer().getContainerComponent().getStaticComponentData();

        // Falls back to the plain Document entity when no BasicDocument entry is present.
        _document = (BasicDocument) data.getFirstElement(BASIC_DOCUMENT_ENTITY);

        if (_document == null)
        {
            _document = (BasicDocument) data.getFirstElement(DOCUMENT_ENTITY);
        }
        // Inventory quantities are set only for documents that already exist, never for new ones.
        _setInventoryQuantity = !_document.getIsNew();
        _document.setOnPriceBenefitsChanged(_onAccruedPriceBenefitChanged);
        _document.setOnCalculatePromotion(_onCalculatePromotion);
        _document.setOnInventoryEntryChanged(_onInventoryEntryChanged);
        _document.setOnSupplierChanged(_onSupplierChanged);
        _document.setAfterClear(_afterClear);
        _document.setOnApplySuggestedPromotion(_onApplySuggestedPromotion);
        _document.setOnBackToStandardDocument(_onBackToStandardDocument);
        _document.setOnAddLine(_onAddLine);
        _document.setOnApplyShoppingCart(_onApplyShoppingCart);
        _productsOutsideScopeMandatoryIfAdded = _document.isProductsOutsideScopeMandatoryIfAdded();
        // The selected line gets the same handlers as the document, so a selected line must exist
        // at this point.
        BasicDocumentLineEx documentLine = _document.getSelectedLine();
        documentLine.setOnLineChanged(_onLineChanged);
        documentLine.setOnModifyQuantity(_onModifyQuantity);
        _document.setOnClearLine(_onClearLine);
    }

    private MenuItem findRealizePromotionMenuItem()
    {
        MenuItem menuItem = null;
        // The second component id is tried only when the first is not found; null is returned when
        // neither exists.
        IComponent component = _component.getContainer().getOriginalComponent(135761);
        if(component == null)
        {
            component = _component.getContainer().getOriginalComponent(135905);
        }

        if (component != null)
        {
            menuItem = (MenuItem) component.getComponentObjectMediator().getObject();
        }
        return menuItem;
    }

    private MenuItem findPromotionAbandonMenuItem()
    {
        MenuItem menuItem = null;
        // The second component id is tried only when the first is not found; null is returned when
        // neither exists.
        IComponent component = _component.getContainer().getOriginalComponent(128485);
        if (component == null)
        {
            component = _component.getContainer().getOriginalComponent(128503);
        }
        if (component != null)
        {
            menuItem = (MenuItem) component.getComponentObjectMediator().getObject();
        }
        return menuItem;
    }

    private BasicDocumentInPromotionMenuItemExtension findInPromotionComponentExtension()
    {
        BasicDocumentInPromotionMenuItemExtension _inPromotionMenuItemComponentExtension = null;
        // The second component id is tried only when the first is not found; null is returned when
        // neither exists.
        IComponent basicDocumentProductListExtension = _component.getContainer().getOriginalComponent(6743);
        if (basicDocumentProductListExtension == null)
        {
            basicDocumentProductListExtension = _component.getContainer().getOriginalComponent(60105);
        }

        if (basicDocumentProductListExtension != null)
        {
            _inPromotionMenuItemComponentExtension = ((BasicDocumentInPromotionMenuItemExtension) basicDocumentProductListExtension.getComponentCustomExtension());
        }
        return _inPromotionMenuItemComponentExtension;
    }
    private int getQuantityTextColor(BasicDocumentLine line) throws Exception
    {
        int resultColor = Color.BLACK;
        Boolean shouldControlQuantityInInventory = _document.shouldControlQuantityInInventory();
        // The inventory check comes first; the divisibility check runs only when the quantity has
        // not already been marked with the warning colour.
        if (shouldControlQuantityInInventory)
        {
            boolean isQuantityCorrect = line.isQuantityCorrect();
            if (!isQuantityCorrect)
            {
                resultColor = 0xFFD51309;
            }
        }
        if (resultColor != 0xFFD51309)
        {
            DocumentDefinition documentDefinition = _document.getDocumentDefinition();
            Integer divisibilityUnitMarkerDefinitionId = documentDefinition.getDivisibilityUnitMarkerDefinitionId();
            if (divisibilityUnitMarkerDefinitionId != null)
            {
                boolean isUnitDivisible = isUnitDivisible(divisibilityUnitMarkerDefinitionId, line.getProductCatalogEntryId(), line.getUnitId(), _document.getProductCatalogId());
                BigDecimal quantity = line.getQuantity();
                // A fractional quantity in a unit that is not divisible is shown in the warning
                // colour; a null quantity is never marked.
                if (!isUnitDivisible && quantity != null && RoundUtils.isValueDecimal(quantity))
                {
                    resultColor = 0xFFD51309;
                }
            }
        }
        return resultColor;
    }

    private DataRow getSelectedRow()
    {
        DataRow selectedDataRow = null;
        List<DataRow> selectedRows = _control.getSelectedItems();
        if (selectedRows != null && !selectedRows.isEmpty())
        {
            // Only the first selected row is used; null when nothing is selected.
            selectedDataRow = selectedRows.get(0);
        }
        return selectedDataRow;
    }

    private DataRow findProductInDataSource(int productId, Integer productInstanceId, Integer salesPromotionConditionThresholdDefinitionId) throws NumberFormatException
    {
        DataRow dataRowToSetSelectedItem = null;

        IDataSource dataSource = _control.getDataSource();

        if (dataSource != null)
        {
            IData data = dataSource.getItems();

            if (data != null)
            {
                DataTable dataTable = data.getData();

                if (dataTable != null)
                {
                    DataRowCollection rows = dataTable.getRows();
                    Iterator<DataRow> iterator = rows.fullIterator();

                    while (iterator.hasNext() && dataRowToSetSelectedItem == null)
                    {
                        DataRow dr = iterator.next();

                        Integer productIdFromTable = dr.getValueAsInt(_indexTable[29]);
                        Integer salesPromotionConditionThresholdDefinitionIdFromTable = dr.getValueAsInt(_indexTable[33]);
                        Integer productInstanceIdFromTable = dr.getValueAsInt(_indexTable[43]);

                        // A row matches when its product id is equal, its instance id is equal
                        // (ignored when productInstanceId is null) and its threshold ids are
                        // either both null or equal. The first match wins, filtered-out rows
                        // included.
                        if ((productIdFromTable != null && productIdFromTable == productId)
                                && (productInstanceId == null || productInstanceId.equals(productInstanceIdFromTable))
                                && ((salesPromotionConditionThresholdDefinitionIdFromTable == null && salesPromotionConditionThresholdDefinitionId == null)
                                || (salesPromotionConditionThresholdDefinitionIdFromTable != null && salesPromotionConditionThresholdDefinitionId != null
                                && salesPromotionConditionThresholdDefinitionIdFromTable.equals(salesPromotionConditionThresholdDefinitionId))))
                        {
                            dataRowToSetSelectedItem = dr;
                        }
                    }
                }
            }
        }
        return dataRowToSetSelectedItem;
    }

    private BigDecimal getQuantityForProduct(Integer productId, Integer productUnitId, BigDecimal pseudoQuantity) throws Exception
    {
        BigDecimal quantity = BigDecimal.ZERO;
        Map<Integer, Map<Integer, ProductUnit>> unitsCache = _document.getUnitCache();
        // The unit cache is loaded on first use.
        if (unitsCache == null)
        {
            loadUnitsCache();
            unitsCache = _document.getUnitCache();
        }

        Map<Integer, ProductUnit> units = unitsCache.get(productId);
        // Returns zero when pseudoQuantity is null or the product has no units in the cache.
        if (pseudoQuantity != null && units != null)
        {
            ProductUnit productUnit = units.get(productUnitId);
            quantity = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantity, productUnit);
        }

        return quantity;
    }

    private void handleApplyShoppingCart() throws Exception
    {
        EntityData staticData = getComponent().getContainer().getContainerComponentStaticData();
        ShoppingCartManager shoppingCartManager = (ShoppingCartManager) staticData.getFirstElement(EntityType.ShoppingCartManager.getEntity());

        // Nothing is applied when the container data holds no shopping cart manager.
        if (shoppingCartManager != null)
        {
            ShoppingCart shoppingCart = shoppingCartManager.getShoppingCart();
            applyShoppingCart(shoppingCart);
        }
    }
}
