package mobile.touch.component.basicdocument;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import zallatia.common.IColumnInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.BasicDocumentLineInterim;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefitDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.BasicDocumentLineRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.service.AvailabilityDocumentProductListService;
import neon.core.R;

/**
 * Product list extension for a basic document: fills product rows with interim lines, promotion
 * gifts and inventory quantities, and asks for confirmation when the supplier changes.
 */
public class BasicDocumentProductListExtension extends DocumentProductListExtension
{
    /**
     * Holds the column positions used to read and write row values; the same slot is used
     * everywhere for the same value.
     */
    private final int[] _indexTable;

    private static final String ALL_PRODUCT_USED_TEXT = Dictionary.getInstance().translate("4591d001-b949-4ed9-a977-a4e900e5a764",
            "Wszystkie produkty dokumentu standardowego zosta\u0142y przeniesione.", ContextType.UserMessage);

    /**
     * Padding of 5 pixels scaled for the current display.
     */
    private static final int INFO_TEXT_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);

    /**
     * The filter Yes/No names and the dialog button Yes/No texts use separate dictionary keys, so
     * each can be translated on its own.
     */
    private static final String NO_FILTER_VALUE_NAME = Dictionary.getInstance().translate("0d1648fb-265a-4ee0-b5f9-e90bd00481c7",
            "Nie", ContextType.UserMessage);

    private static final String NO_TEXT = Dictionary.getInstance().translate("23df4799-3be2-4a10-8574-bee5eebc4836",
            "Nie", ContextType.UserMessage);

    private static final String PLANNED_FILTER_VALUE_NAME = Dictionary.getInstance().translate("6b2aa2b6-36da-4132-9d5d-a3103a0f8cc0",
            "Planowane", ContextType.UserMessage);

    private static final String PROMOTIONAL_DOCUMENT_TEXT = Dictionary.getInstance().translate("b9f3e96d-a426-4c4e-bf2c-d3b0bed6035d",
            "Dokument promocyjny", ContextType.UserMessage);

    private static final String STANDARD_DOCUMENT_TEXT = Dictionary.getInstance().translate("435eece8-1048-48e8-a10b-adb972f4561b",
            "Dokument standardowy", ContextType.UserMessage);

    private static final String WARNING_TEXT = Dictionary.getInstance().translate("3a642d98-c5ca-49b1-8735-b60eaa351527",
            "Uwaga", ContextType.UserMessage);

    private static final String YES_FILTER_VALUE_NAME = Dictionary.getInstance().translate("148e4b80-6aed-49f0-81f6-1c4c292ce970",
            "Tak", ContextType.UserMessage);

    private static final String YES_TEXT = Dictionary.getInstance().translate("36c74b26-c278-4984-872d-b123da2e2ba7",
            "Tak", ContextType.UserMessage);

    protected BasicDocument _document;

    /**
     * Usługa listy produktów dokumentu dostępności.
     */
    AvailabilityDocumentProductListService _availabilityDocumentProductListService;

    /**
     * Repozytorium linii dokumentu.
     */
    private BasicDocumentLineRepository _basicDocumentLineRepository;

    /**
     * Określa czy prezentowana jest jedna lista produktów.
     */
    boolean _oneListPresentation;

    /**
     * Wiadomość "toast" o zmianie korzyści.
     */
    private Toast _changedBenefitsToast;

    /**
     * Tymczasowy zbiór zakresów produktów.
     */
    private List<ProductScope> _tmpScopes;

    /**
     * Zbiór zwierający aktualnie edytowane linie
     */
    Set<DataRow> _editingRowCollection;

    /**
     * Zbiór wierszy, które należy odświeżyć ze względu na filtr 'Sprawdzone'.
     */
    private List<DataRow> _rowsToRefreshWasInscpectedFilter;

    /**
     * Konfiguruje filtry : Listingowe oraz Obowiązkowe.
     */
    private void setupIsListingAndIsObligatoryFilters()
    {
        IColumnInfo isObligatoryColumn = _control.findFilterColumn("IsObligatory");
        IColumnInfo isListingColumn = _control.findFilterColumn("IsListing");
        // A LinkedHashMap keeps the filter values in insertion order: Yes, No, then Planned. The
        // same map is given to both columns.
        Map<String, String> tmp = new LinkedHashMap<>();
        tmp.put("1", YES_FILTER_VALUE_NAME);
        tmp.put("0", NO_FILTER_VALUE_NAME);

        // The Planned value under key "2" is offered only when some product scope of the document
        // uses scheduling.
        if (_document.isAnyProductScopeWithScheduling())
        {
            tmp.put("2", PLANNED_FILTER_VALUE_NAME);
        }

        // Either filter column may be absent from the control; a missing one is skipped.
        if (isObligatoryColumn != null)
        {
            isObligatoryColumn.setCustomFilterValueItems(tmp);
        }

        if (isListingColumn != null)
        {
            isListingColumn.setCustomFilterValueItems(tmp);
        }
    }

    /**
     * Ustawia pola listy produktów na podstawie linii tymczasowych.
     */
    private void setupLinesByInterimLines() throws Exception
    {
        // The repository is looked up once and kept for later calls.
        if (_basicDocumentLineRepository == null)
        {
            _basicDocumentLineRepository = (BasicDocumentLineRepository)RepositoryFactory.getInstance().
                    getEntityRepository(EntityType.BasicDocumentLine.getValue());
        }

        List<BasicDocumentLineInterim> interimLineCollection = _basicDocumentLineRepository.findBasicDocumentLineInterimCollection(_document.getDocumentInterimId());

        // A null interim collection leaves the list unchanged.
        if (interimLineCollection != null)
        {
            DataRowCollection dataRowCollection = this.getDataRowCollection();
            IDataSource dataSource = _control.getDataSource();
            Integer productCatalogEntryId;
            Integer unitId;

            for (DataRow dataRow : dataRowCollection)
            {
                productCatalogEntryId = dataRow.getValueAsInt(_indexTable[28]);

                BasicDocumentLineInterim interimLine = this.findInterimLine(interimLineCollection, productCatalogEntryId);

                //jeśli istnieje linia tymczasowa dla pozycji.
                if (interimLine != null)
                {
                    // Each matching row is made the only selected item before its unit is set and
                    // the product is handled, so the handling and the selected line apply to this
                    // row.
                    dataSource.clearSelectedItems();
                    dataSource.addSelectedItem(dataRow);

                    //ustawienie produktu.
                    unitId = interimLine.getUnitId();
                    // The interim unit is written into the row before handleSelectedProduct runs,
                    // so the product is handled with that unit.
                    dataRow.setValue(_indexTable[35], unitId);
                    handleSelectedProduct();

                    //ustawienie ilości.
                    BasicDocumentLineEx selectedLine = _document.getSelectedLine();
                    selectedLine.setPseudoQuantity(interimLine.getQuantity());
                    selectedLine.persist();
                }
            }

            // Selection is cleared after the loop so no interim row stays selected.
            dataSource.clearSelectedItems();
        }
    }

    //region Toasty

    /**
     * Pokazuje informacje o zmianie korzyści.
     */
    private void showChangedBenefitsMessage(String message)
    {
        if (_changedBenefitsToast == null)
        {
            // The toast and its label are built on the first call and kept; later calls show the
            // same toast again.
            _changedBenefitsToast = Toast.makeText(_control.getContext(), "", Toast.LENGTH_SHORT);
            _changedBenefitsToast.setGravity(Gravity.CENTER, 0, 0);

            Label label = new Label(_control.getContext());
            label.setText(message);
            label.setTextColor(Color.WHITE);
            label.setBackgroundResource(R.drawable.toast_information);
            label.setGravity(Gravity.CENTER);

            label.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            _changedBenefitsToast.setView(label);
        }

        _changedBenefitsToast.show();
    }

    /**
     * Pokazuje informację o zastosowanym koszyku.
     */
    private void showInformationAboutAppliedShoppingCart() throws Exception
    {
        Toast information = Toast.makeText(_control.getContext(), "", Toast.LENGTH_LONG);
        information.setGravity(Gravity.CENTER, 0, 0);

        Label label = new Label(_control.getContext());
        label.setText(INFORMATION_ABOUT_APPLIED_SHOPPING_CART);
        label.setTextColor(Color.BLACK);
        label.setTypeface(Typeface.BOLD);
        label.setBackgroundResource(R.drawable.toast);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.koszyk_niedodane, 0, 0, 0);
        // The icon gap is twice the base padding, 10 scaled pixels for the base of 5.
        label.setCompoundDrawablePadding(INFO_TEXT_PADDING * 2);
        // Long cart messages wrap up to 10 lines.
        label.setMaxLines(10);

        label.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        information.setView(label);
        information.show();
    }

    /**
     * Pokazuje informację o powrocie do dokumentu standardowego.
     */
    private void showInformationAboutBackToStandardDocument()
    {
        Toast information = Toast.makeText(_control.getContext(), "", Toast.LENGTH_LONG);
        information.setGravity(Gravity.CENTER, 0, 0);

        Label label = new Label(_control.getContext());
        label.setText(STANDARD_DOCUMENT_TEXT);
        label.setTextColor(Color.WHITE);
        label.setBackgroundResource(R.drawable.toast_information);
        label.setTypeface(Typeface.BOLD);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_zamowienie_toast_white, 0, 0, 0);
        label.setCompoundDrawablePadding(INFO_TEXT_PADDING);

        label.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        information.setView(label);
        information.show();
    }

    /**
     * Pokazuje informacje o dokumencie promocyjnym.
     *
     * @param allProductUsed
     * 		Informacja czy wszystkie produkty dokumentu standardowego zostały przeniesione.
     * @throws Exception
     * 		Rzuca wyjątkiem gdy wystąpi niespodziewany błąd.
     */
    private void showInformationAboutPromotionRealization(boolean allProductUsed) throws Exception
    {
        //informacja "toast" o promocji
        Toast information = Toast.makeText(_control.getContext(), "", Toast.LENGTH_LONG);
        information.setGravity(Gravity.CENTER, 0, 0);

        Label label = new Label(_control.getContext());

        // The message reads "<promotional document text> - <promotion name>", with a blank line
        // and the all-products text appended when allProductUsed is true.
        StringBuilder messageBuilder = new StringBuilder(PROMOTIONAL_DOCUMENT_TEXT);
        messageBuilder.append(" - ");

        // The document must have a sales promotion with content here, since both are dereferenced
        // without a check.
        SalesPromotion salesPromotion = _document.getSalesPromotion();
        SalesPromotionContent content = salesPromotion.getContent();

        String promotionName = content.getName();
        messageBuilder.append(promotionName);

        if (allProductUsed)
        {
            messageBuilder.append("\n\n");
            messageBuilder.append(ALL_PRODUCT_USED_TEXT);
        }

        label.setText(messageBuilder.toString());
        label.setTextColor(Color.BLACK);
        label.setTypeface(Typeface.BOLD);
        label.setBackgroundResource(R.drawable.toast);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.promotional_document, 0, 0, 0);
        label.setCompoundDrawablePadding(INFO_TEXT_PADDING);

        label.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        information.setView(label);
        information.show();

    }

    //endregion

    /**
     * Pyta o potwierdzenie zmiany stanów magazynowych przy zmianie dostawcy.
     */
    private void showSupplierInventoryStateQuestionDialog() throws Exception
    {
        MessageDialog dialog = new MessageDialog();
        dialog.createDialog(_control.getContext(), WARNING_TEXT, SUPPLIER_INVENTORY_STATE_CHANGE_TEXT);
        dialog.setActionButtonText(YES_TEXT);
        dialog.setActionButtonListener(new OnClickListener()
        {
            @Override
            public boolean onClick(View view) throws Exception
            {
                changeSupplierScopeAndInventory(true);

                return true;
            }
        });

        dialog.setCancelButtonListener(new OnClickListener()
        {
            @Override
            public boolean onClick(View v) throws Exception
            {
                // Declining drops the pending product scopes.
                _tmpScopes = null;

                Integer previousSupplierId = _document.getPreviousSupplierPartySummaryId();

                // With no previous supplier the document keeps the new supplier and only the
                // pending scopes are dropped.
                if (previousSupplierId != null)
                {
                    OnValueChanged supplierChanged = _document.getOnSupplierChanged();

                    // The change listener is detached while the previous supplier is restored and
                    // reattached afterwards, so putting the old value back does not run the
                    // supplier-change handling again and reopen these dialogs.
                    _document.setOnSupplierChanged(null);
                    _document.setSupplierPartySummaryId(previousSupplierId);
                    _document.setOnSupplierChanged(supplierChanged);

                    selectLastSelectedRow();
                }

                return true;
            }
        });

        dialog.setCancelButtonText(NO_TEXT);
        // The dialog cannot be dismissed without choosing, so one of the two listeners always
        // runs.
        dialog.setCancelable(false);

        dialog.showDialog();
    }

    /**
     * Pyta o potwierdzenie zmiany dostawcy.
     *
     * @param showSupplierInventoryStateDialog
     * 		Informacja czy dialog ze zmianą stanów magazynowych ma zostać otwarty.
     */
    private void showSupplierScopeQuestionDialog(final boolean isSupplierInventoryNarrowing,
            final boolean showSupplierInventoryStateDialog) throws Exception
    {
        MessageDialog dialog = new MessageDialog();
        dialog.createDialog(_control.getContext(), WARNING_TEXT, SUPPLIER_CHANGE_TEXT);
        dialog.setActionButtonText(YES_TEXT);
        dialog.setActionButtonListener(new OnClickListener()
        {
            @Override
            public boolean onClick(View v) throws Exception
            {
                // Confirming either opens the inventory-state question, which then changes scope
                // and inventory with narrowing set to true, or changes them at once with the
                // narrowing flag given here.
                if (showSupplierInventoryStateDialog)
                    showSupplierInventoryStateQuestionDialog();
                else
                    changeSupplierScopeAndInventory(isSupplierInventoryNarrowing);

                return true;
            }
        });

        dialog.setCancelButtonListener(new OnClickListener()
        {
            @Override
            public boolean onClick(View v) throws Exception
            {
                // Declining drops the pending product scopes.
                _tmpScopes = null;

                Integer previousSupplierId = _document.getPreviousSupplierPartySummaryId();

                // With no previous supplier the document keeps the new supplier and only the
                // pending scopes are dropped.
                if (previousSupplierId != null)
                {
                    OnValueChanged supplierChanged = _document.getOnSupplierChanged();

                    // The change listener is detached while the previous supplier is restored and
                    // reattached afterwards, so putting the old value back does not run the
                    // supplier-change handling again and reopen these dialogs.
                    _document.setOnSupplierChanged(null);
                    _document.setSupplierPartySummaryId(previousSupplierId);
                    _document.setOnSupplierChanged(supplierChanged);

                    selectLastSelectedRow();
                }

                return true;
            }
        });

        dialog.setCancelButtonText(NO_TEXT);
        // The dialog cannot be dismissed without choosing, so one of the two listeners always
        // runs.
        dialog.setCancelable(false);

        dialog.showDialog();
    }

    /**
     * Aktualizuje stan magazynowy.
     *
     * @param inventoryEntryRepository
     * 		Repozytorium wpisów stanów magazynowych.
     * @param inventoryTypeId
     * 		Id typu magazynu.
     * @param inventoryEntityId
     * 		Id encji, do której dany magazyn jest przypisany.
     * @param inventoryEntityElementId
     * 		Id elementu encji, do której dany magazyn jest przypisany.
     */
    private void updateAvailabilityInventoryQuantity(InventoryEntryRepository inventoryEntryRepository,
            Integer inventoryTypeId, Integer inventoryEntityId, Integer inventoryEntityElementId) throws Exception
    {
        // The availability check document is initialized first because it is read from the
        // document right below and passed to the inventory query.
        initializeAvailabilityChceckDocument();

        AvailabilityCheckDocument availabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();

        Map<Integer, BigDecimal> inventoryQuantityInPseudoUnitForProduct = inventoryEntryRepository
                .findQuantityForProductInPseudoUnit(availabilityCheckDocument, inventoryTypeId, inventoryEntityId,
                        inventoryEntityElementId);

        DataRowCollection availabilityCollection = _availabilityDocumentProductListService.getDataRowCollection();

        // Iterates with fullIterator over the availability service's collection rather than over
        // this list's rows.
        Iterator<DataRow> iterator = availabilityCollection.fullIterator();

        while (iterator.hasNext())
        {
            DataRow dataRow = iterator.next();

            Integer productCatalogEntryId = dataRow.getValueAsInt(_indexTable[28]);
            Integer productId = dataRow.getValueAsInt(_indexTable[29]);
            Integer productInstanceId = dataRow.getValueAsInt(_indexTable[43]);
            Integer unitId = dataRow.getValueAsInt(_indexTable[35]);
            BigDecimal entryLogQuantity = dataRow.getValueAsReal(_indexTable[31]);
            // A missing entered quantity is treated as zero for the text colour comparison.
            if (entryLogQuantity == null)
            {
                entryLogQuantity = BigDecimal.ZERO;
            }

            BigDecimal inventoryPseudoQuantity;

            // A product instance id, when present, is the map key in preference to the product id.
            if (productInstanceId != null)
            {
                inventoryPseudoQuantity = inventoryQuantityInPseudoUnitForProduct.get(productInstanceId);
            }
            else
            {
                inventoryPseudoQuantity = inventoryQuantityInPseudoUnitForProduct.get(productId);
            }

            BigDecimal inventoryQuantity = getQuantityForProduct(productCatalogEntryId, unitId, inventoryPseudoQuantity);

            dataRow.setValue(_indexTable[9], inventoryQuantity);
            dataRow.setValue(_indexTable[17], 1355);

            changeQuantityTextColor(dataRow, entryLogQuantity, inventoryQuantity);

            // compareTo is used so that a zero with any scale, for example 0.00, counts as zero;
            // BigDecimal.equals would treat 0 and 0.00 as different.
            if (inventoryQuantity.compareTo(BigDecimal.ZERO) == 0)
            {
                dataRow.setValue(_indexTable[22], 0);
            }
            else
            {
                dataRow.setValue(_indexTable[22], 1);
            }
        }
    }

    /**
     * Aktualizuje ilości w stanach magazynowych.
     *
     * @param productId
     * 		Id produktu.
     * @param dataRow
     * 		Wiersz listy produktów.
     * @param inventoryQuantityInPseudoUnitForProduct
     * 		Ilości produktów w pseudojednostce.
     * @param unitId
     * 		Id jednostki produktu
     */
    private void updateInventoryQuantities(Integer productId, Integer productInstanceId, DataRow dataRow,
            Map<Integer, BigDecimal> inventoryQuantityInPseudoUnitForProduct, Integer unitId) throws Exception
    {
        BigDecimal inventoryQuantityInPseudoUnit;
        BigDecimal inventoryQuantity;

        BigDecimal value;

        // A product instance id, when present, is the map key in preference to the product id.
        if (productInstanceId != null)
        {
            value = inventoryQuantityInPseudoUnitForProduct.get(productInstanceId);
        }
        else
        {
            value = inventoryQuantityInPseudoUnitForProduct.get(productId);
        }

        // A product missing from the inventory map gets zero both in the pseudo unit and in the
        // row's unit, and no conversion is attempted.
        if (value == null)
        {
            inventoryQuantityInPseudoUnit = BigDecimal.ZERO;
            inventoryQuantity = BigDecimal.ZERO;
        }
        else
        {
            inventoryQuantityInPseudoUnit = value;

            Integer productCatalogEntryId = dataRow.getValueAsInt(_indexTable[28]);
            inventoryQuantity = getQuantityForProduct(productCatalogEntryId, unitId, inventoryQuantityInPseudoUnit);
        }

        // A missing entered quantity is treated as zero for the text colour comparison.
        BigDecimal entryLogQuantity = dataRow.getValueAsReal(_indexTable[31]);

        if (entryLogQuantity == null)
        {
            entryLogQuantity = BigDecimal.ZERO;
        }

        dataRow.setValue(_indexTable[38], inventoryQuantity);
        dataRow.setValue(_indexTable[17], 1355);
        dataRow.setValue(_indexTable[39], inventoryQuantityInPseudoUnit);

        // This column is filled here only for a document with a related availability document
        // shown as a single list.
        if (_document.getIsRelatedAvailabilityDocument() == 1 && _oneListPresentation)
        {
            dataRow.setValue(_indexTable[9], inventoryQuantity);
        }

        changeQuantityTextColor(dataRow, entryLogQuantity, inventoryQuantity);

        // compareTo is used so that a zero with any scale, for example 0.00, counts as zero;
        // BigDecimal.equals would treat 0 and 0.00 as different.
        if (inventoryQuantity.compareTo(BigDecimal.ZERO) == 0)
        {
            dataRow.setValue(_indexTable[22], 0);
        }
        else
        {
            dataRow.setValue(_indexTable[22], 1);
        }
    }

    /**
     * Aktualizuje w encji BasicDocumentLine flagę zgodności linii.
     *
     * @param dataRow
     * 		Wiersz z aktualnie edytowaną linią.
     * @param value
     * 		Wartość, na podstawie której ustawiana jest flaga.
     */
    private void updateIsCompliantForLine(DataRow dataRow, Integer value)
    {
        Integer productCatalogEntryId = dataRow.getValueAsInt(_indexTable[28]);
        BasicDocumentLine selectedLine = null;

        for (Iterator<BasicDocumentLine> lines = _document.getLines().iterator(); lines.hasNext() && selectedLine == null; )
        {
            BasicDocumentLine item = lines.next();

            // The first matching line wins; the loop stops as soon as one is found. The row must
            // hold a value in this column, since equals is called on it.
            if (productCatalogEntryId.equals(item.getProductId()))
            {
                selectedLine = item;
            }
        }

        if (selectedLine != null)
        {
            // The line is compliant only when the value is 0; any other value clears the flag.
            selectedLine.setCompliant(value.equals(0));
        }
    }

    /**
     * Uaktualnia wiersze promocji. Ustawia ilości dla pozycji gratisowych.
     *
     * @throws Exception
     * 		Rzuca wyjątkiem gdy wystąpi niespodziewany błąd.
     */
    private void updatePromotionRows() throws Exception
    {
        DataRowCollection rows = this.getDataRowCollection();

        for (DataRow row : rows)
        {
            // Only an explicit 0 means gratis; a null value is treated as not gratis.
            Integer isNotGratis = row.getValueAsInt(_indexTable[7]);
            boolean isGratis = false;
            if (isNotGratis != null && isNotGratis == 0)
            {
                isGratis = true;
            }

            if (isGratis)
            {
                Integer productCatalogEntryId = row.getValueAsInt(_indexTable[28]);
                Integer productId = row.getValueAsInt(_indexTable[29]);
                Integer productInstanceId = row.getValueAsInt(_indexTable[43]);
                Integer salesPromotionConditionThresholdDefinitionId = row.getValueAsInt(_indexTable[33]);

                BasicDocumentLine basicDocumentLine = _document.getDocumentLine(productCatalogEntryId, productId, productInstanceId,
                        salesPromotionConditionThresholdDefinitionId);

                if (basicDocumentLine != null)
                {
                    SalesPromotionGiftBenefit benefit = basicDocumentLine.getSalesPromotionGiftBenefit();

                    if (benefit != null)
                    {
                        // The quantity write is wrapped in disable and enable calls so this row
                        // update is not rewritten into entity values; the enable call must stay
                        // paired with the disable call.
                        this.disableRewriteEntityValues();

                        // The user-modified gift quantity takes precedence; the computed benefit
                        // quantity is shown only when the user has not changed it.
                        row.setValue(_indexTable[31], benefit.getUserModifiedQuantity() != null ? benefit.getUserModifiedQuantity() :
                                benefit.getQuantity());

                        this.enableRewriteEntityValues();
                    }
                }
            }
        }
    }

    /**
     * Uaktualnia ilość i jednostkę w wierszu listy.
     *
     * @param selectedLine
     * 		Linia dodawana do listy.
     * @param row
     * 		Wiersz listy.
     */
    private void updateQuantityAndUnit(BasicDocumentLine selectedLine, DataRow row) throws Exception
    {
        BigDecimal quantity = selectedLine.getQuantity();

        // The quantity is shown only for a line that has a save line; otherwise the cell is
        // cleared to null.
        row.setValue(_indexTable[31], !selectedLine.hasSaveLine() ? null : quantity);

        Integer unitId = selectedLine.getUnitId();
        row.setValue(_indexTable[35], unitId);

        String unitName = selectedLine.getUnitName();
        row.setValue(_indexTable[34], unitName);
    }

    /**
     * Aktualizuje wiersz oraz źródło danych.
     *
     * @param item
     * 		Przeliczony benefit.
     * @param row
     * 		Wiersz danych.
     */
    private void updateRowInDataSource(SalesPromotionGiftBenefit item, DataRow row) throws Exception
    {
        IDataSource dataSource = _control.getDataSource();

        // Without a data source neither the row nor the document is changed.
        if (dataSource != null)
        {
            dataSource.clearSelectedItems();
            dataSource.addSelectedItem(row);

            SalesPromotionGiftBenefitDefinition definition = item.getDefinition();
            BasicDocumentLine newLine = _document.getDocumentLine(definition.getProductCatalogEntryId(), definition.getBenefitId(),
                    null, definition.getSalesPromotionConditionThresholdDefinitionId());

            // An existing line for the same product, benefit and threshold is reused and selected;
            // a new line is created only when none exists.
            if (newLine == null)
            {
                _document.createNewDocumentLine(item);
            }
            else
            {
                _document.setSelectedLine(newLine);
            }

            // A discount is applied only when the definition carries one.
            if (definition.getDiscount() != null)
            {
                BasicDocumentLineEx selectedLine = _document.getSelectedLine();

                if (selectedLine != null)
                {
                    selectedLine.setDiscountPercent(definition.getDiscount());
                }
            }

            // Writing 0 into this column marks the row as a gift, because updatePromotionRows
            // treats a value of 0 read from this column as gratis.
            row.setValue(_indexTable[7], 0);
            row.setValue(_indexTable[19], 0);
            row.setValue(_indexTable[35], definition.getUnitId());

            BigDecimal userModifiedQuantity = item.getUserModifiedQuantity();

            if (userModifiedQuantity == null)
            {
                userModifiedQuantity = BigDecimal.ZERO;
            }

            BigDecimal quantity = item.getQuantity();

            row.setValue(_indexTable[31], userModifiedQuantity != null ? userModifiedQuantity : quantity);
            row.setValue(_indexTable[34], definition.getUnitName());

            // The adapter is refreshed after all row values are set so the list shows them
            // together.
            this.refreshListAdapter();
        }
    }

    /**
     * Aktualizuje tekst filtru "Sprawdzone" dla wyselekcjonowanych wierszy.
     */
    private void updateWasInspectedFilter() throws Exception
    {
        // Both collections are cleared only when there were rows to refresh; with an empty list
        // the editing set is left as it is.
        if (!_rowsToRefreshWasInscpectedFilter.isEmpty())
        {
            for (DataRow row : _rowsToRefreshWasInscpectedFilter)
            {
                refreshSeletedPositionFilterColumnValue(row);
            }

            // The rows are cleared after refreshing so each one is refreshed once.
            _rowsToRefreshWasInscpectedFilter.clear();
            _editingRowCollection.clear();
        }
    }

}
