/*
 * Drives the product list of an availability-check document. It finds the document in the
 * container's static data and ties the list control's events (selection, row edits, scans, bulk
 * marking, the tri-state button) to the document's selected line. Row and line syncing is
 * delegated to an AvailabilityDocumentProductListService. afterObjectPropertiesSet reads parameter
 * 22 and sets up the control. afterInitialization registers the listeners and then creates the
 * service. Around each Refresh action, beforeAction sets filter visibility, and afterAction copies
 * inventory quantities, adds outside-inventory lines, rebuilds the list of scanned item ids and
 * re-registers validators. The document, the control, the scanned item ids and the pending scanner
 * search result are shared by all of these paths.
 */
package mobile.touch.component.availabilitydocument;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.ViewGroup;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.CustomColor;
import zallatia.common.FieldType;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;
import zallatia.controls.columns.CheckableTextColumn;
import zallatia.controls.columns.ImageColumn;
import zallatia.controls.columns.TextColumn;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.OnChangeAllItemsAvailability;
import zallatia.controls.multirowlist.OnEditableColumnValueChanged;
import zallatia.controls.multirowlist.OnFoundedItem;
import zallatia.controls.multirowlist.OnScannedCode;
import zallatia.controls.multirowlist.OnScannedCodeNotFound;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.component.basicdocument.AttributeValueValidator;
import mobile.touch.component.basicdocument.DocumentValidationManager;
import mobile.touch.component.basicdocument.FullAmountValidator;
import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.core.activity.ContainerActivity;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.OnCreateEmptyLine;
import mobile.touch.domain.entity.document.OnPersistHandAddedLine;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.repository.product.ProductCatalogEntryRepository;
import mobile.touch.repository.productscope.ProductScopeCategoryManager;
import mobile.touch.service.AvailabilityDocumentProductListService;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;

/**
 * Works on the inherited _component and _control. Most listeners below are fields that are
 * registered on the control or the document in setupExtension and findDocumentEntity.
 */
public class AvailabilityDocumentProductListExtension
        extends DocumentProductListExtension
{
    /** Nazwa tekstowa wartości filtra oznaczającej produkty planowane. */
    private static final String PlannedFilterValueName = Dictionary.getInstance().translate("3d3a18da-42d0-4278-907e-63f4a87f5976",
            "Planowane", ContextType.UserMessage);

    /** Nazwa tekstowa wartości filtra "Tak". */
    private static final String YesFilterValueName = Dictionary.getInstance().translate("625dd9c6-1058-4819-8943-9118162be0ee",
            "Tak", ContextType.UserMessage);

    /** Nazwa tekstowa wartości filtra "Nie". */
    private static final String NoFilterValueName = Dictionary.getInstance().translate("c1e05823-c3a6-44e7-b9a9-b92b03fce480",
            "Nie", ContextType.UserMessage);

    /** Nazwa kolumny IsListing. */
    private static final String IsListingColumnMapping = "IsListing";

    /** Nazwa kolumny IsObligatory. */
    private static final String IsObligatoryColumnMapping = "IsObligatory";
    static final String IsEditFromRestrictionColumnMapping = "EditFromRestriction";

    /** Wartość filtra "Nie". */
    private static final String NoFilterValue = "0";

    /** Wartość filtra "Planowane". */
    private static final String PlannedFilterValue = "2";

    /** Wartość filtra "Tak". */
    private static final String YesFilterValue = "1";

    static final String ProductCatalogEntryIdColumnMapping = "ProductCatalogEntryId";

    static final String QuantityDataSourceName = "Quantity";
    static final String UnitDataSourceName = "Unit";
    static final String ProductInstanceIdDataSourceName = "ProductInstanceId";
    static final String SerialNumberDataSourceName = "SerialNumber";
    static final String InventoryQuantityDataSourceName = "InventoryQuantity";

    private static final String InventoryQuantityInPseudoUnitColumnMapping = "InventoryQuantityInPseudoUnit";
    private static final String IsNotCompliantColumnMapping = "IsNotCompliant";
    private static final String IsNotCompliantCategoryColumnMapping = "IsNotCompliantCategory";
    private static final String ProductScopeIdsDataSourceName = "ProductScopeIds";
    private static final String ProductIdDataSourceName = "ProductId";
    private static final String InventoryEntryIdDataSourceName = "InventoryEntryId";
    private static final String AvailabilityDataSourceName = "Availability";
    private static final String SerialNumberTagName = "SerialNumber";

    static final String IsEditableDataSourceName = "IsEditable";

    /**
     * Fixed width given to the checkable column that replaces the Availability column in the audit
     * (merged) view.
     */
    private static final int CheckableTextBoxWidth = 77;

    private static final Entity AvaliabilityDocumentEntity = EntityType.AvailabilityCheckDocument.getEntity();

    private static final Entity DocumentEntity = EntityType.Document.getEntity();

    /**
     * Compared with the value of app parameter 19. setupExtension registers the scan handlers for
     * any value below -2912: -2913 passes and -2912 does not. Only exactly -2913 makes a found
     * item get marked available.
     */
    static final int CheckAvailabilityAfterScanner = -2913;

    /**
     * Makes the default IsListing = Yes filter get applied only on the first Refresh after which
     * the document reports the listing filter as available.
     */
    private boolean _isListingFilterCreated;
    protected AvailabilityCheckDocument _document;
    /**
     * True only for documents that are not new. The first qualifying Refresh copies inventory
     * quantities from the rows into the lines and then clears this flag.
     */
    private boolean _setInventoryQuantity;
    /**
     * Re-entrancy guard. If _afterDataRowChanged changes a row again, the nested change event does
     * not call it a second time.
     */
    private boolean _isChanging;

    private final ProductCatalogEntryRepository _productCatalogEntryRepository = new ProductCatalogEntryRepository(null);
    /**
     * Non-null while a bulk availability change is running. A second bulk request is ignored until
     * onPostExecute clears it.
     */
    private AsyncTask<Boolean, Void, Void> _markTask;

    /**
     * Registered only when the parameter 22 flag is true. The control must pass the new value as
     * an Integer, because it is cast before use.
     */
    private final OnEditableColumnValueChanged _onTriStateButtonValueChanged = new OnEditableColumnValueChanged()
    {
        @Override
        public void valueChanged(String mapping, Object value, DataRow row) throws Exception
        {
            handleTriStateButtonValueChanged(row, (Integer) value);
        }
    };

    private IDataRowChanged _afterDataRowChanged;

    /**
     * Set on pause so that the next resume reconnects the quick unit combo to the selected line
     * exactly once.
     */
    private boolean _connectQuickComboAfterRefresh;

    /**
     * Copies the selected line's availability into the first selected row as 1 or 0 and then
     * redraws the list. A null availability leaves the row value as it was. Callers select the row
     * first, because get(0) needs a non-empty selection.
     */
    protected void rewriteValues() throws Exception
    {
        AvailabilityCheckDocumentLineEx documentLine;
        DataRow selectedRow;
        Boolean availability;

        documentLine = this._document.getSelectedLine();

        selectedRow = this._control.getSelectedItems().get(0);

        availability = documentLine.getAvailability();

        if (availability != null)
        {
            selectedRow.setValue("Availability", availability ? (1) : (0));
        }
        // Refreshes the adapter before updating the fake text box and re-attaching it, so that
        // both work on the redrawn rows.
        this._control.refreshAdapter();
        this._control.updateFakeTextBox();
        this._control.attachFakeTextBoxToAdapter(true);
    }

    /**
     * Same copy as rewriteValues but without redrawing. The bulk marking loop calls it once per
     * row and redraws a single time in onPostExecute.
     */
    protected void rewriteValuesWithoutRefresh() throws Exception
    {
        AvailabilityCheckDocumentLineEx documentLine;
        DataRow selectedRow;
        Boolean availability;

        documentLine = this._document.getSelectedLine();

        selectedRow = this._control.getSelectedItems().get(0);

        availability = documentLine.getAvailability();
        if (availability != null)
        {
            selectedRow.setValue("Availability", availability ? (1) : (0));
        }
    }


    /**
     * Created in createService during afterInitialization. The listeners and refresh code that
     * call it rely on it being set by then.
     */
    AvailabilityDocumentProductListService _availabilityDocumentProductListService;

    /**
     * Konstruktor.
     * @param sourceComponent Komponent, z którym jest powiązane rozszerzenie.
     * @throws Exception
     */
    public AvailabilityDocumentProductListExtension(IComponent sourceComponent) throws Exception
    {
        super(sourceComponent);

        // Must come before reading the definition, because _document is assigned there. The field
        // initializers, including _onLineChanged, have already run at this point, so the listener
        // it attaches is non-null.
        findDocumentEntity();

        DocumentDefinition documentDefinition = _document.getDocumentDefinition();
        // The final _detailLevel is fixed here from the document definition and is not re-read
        // later.
        _detailLevel = documentDefinition.getDocumentDetailLevel();

        final ContainerActivity activity = (ContainerActivity) this._component.getActivity();
        // Ties the quick unit combo to the activity lifecycle: it is disconnected on pause and
        // reconnected on resume.
        activity.addOnActivityStateChanged(new OnActivityStateChanged() {

            @Override
            public void onStop() {}

            @Override
            public void onStart() {}

            @Override
            public void onResume()
            {
                reconnectQuickUnitChangeComboWithSelectedLine();
            }

            @Override
            public void onPause()
            {
                try
                {
                    AvailabilityDocumentProductListService service = getAvailabilityDocumentProductListService();
                    service.disconnectQuickUnitChangeComboWithSelectedLine();
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }

                // Set even when the disconnect throws, so the next resume still tries to
                // reconnect.
                _connectQuickComboAfterRefresh = true;
            }

            @Override
            public void onLowMemory() {}

            @Override
            public void onDestroy() {}

            @Override
            public void onCreate(Bundle bundle) {}
        });
    }

    /**
     * Acts only after a pause and never at the ProductInstance detail level. The line's values are
     * rewritten before reconnecting. The second argument is true for master lines or at the
     * ProductAndSerialNumber level; for example, a non-master line at ProductAndBatch level passes
     * false.
     */
    private void reconnectQuickUnitChangeComboWithSelectedLine()
    {
        try
        {
            DocumentDetailLevel documentDetailLevel = this._document.getDocumentDefinition().getDocumentDetailLevel();
            if (_connectQuickComboAfterRefresh && documentDetailLevel != DocumentDetailLevel.ProductInstance)
            {
                AvailabilityCheckDocumentLineEx selectedLine = this._document.getSelectedLine();
                if (selectedLine != null && selectedLine.getBasicLine() != null)
                {
                    selectedLine.rewriteValues();
                    boolean isMasterLine = selectedLine.isMasterLine();
                    boolean isSerialNumberLevel = documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber;
                    AvailabilityDocumentProductListService service = getAvailabilityDocumentProductListService();
                    service.connectQuickUnitChangeComboWithSelectedLine(selectedLine, isMasterLine || isSerialNumberLevel);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
        finally
        {
            // Cleared in finally, so a failed reconnect is not retried until the next pause sets
            // the flag again.
            _connectQuickComboAfterRefresh = false;
        }
    }

    /**
     * Metoda wykonywana po inicjalizacji komponentu.
     */
    @Override
    public void afterInitialization() throws Exception
    {
        if (this._component != null)
        {
            // Registers the control listeners first. The service is created on the next line, so
            // it exists before any of those listeners can fire from user input.
            setupExtension();

            createService(_qrCodeLineAdded);

            setupIsListingAndIsObligatoryFilters();

            // Scope categories need the renamed IsNotCompliant column and a category manager built
            // on the control's data source. The manager is also handed to the document, and
            // afterRefresh initializes it.
            if (this._document.hasAnyScopeWithCategory())
            {
                appendColumnsForScopesWithCategory();

                IDataSource dataSource = _control.getDataSource();
                this._scopeCategoryManager = new ProductScopeCategoryManager(dataSource, this._document);
                this._document.setProductScopeCategoryManager(this._scopeCategoryManager);
            }

            // A document with an audited original gets the merged audit view, with audited
            // availability and quantity columns.
            Integer originalDocumentId = this._document.getAuditedDocumentId();
            if (originalDocumentId != null)
            {
                setMergedView();
            }

            if (_document != null)
            {
                Integer returnFocusText = _document.getReturnFocusAftertextFilterClear();
                // Only the value 1 enables the fast keyboard. Null or any other value leaves it
                // unchanged.
                if (returnFocusText != null && returnFocusText == 1)
                {
                    _control.setEnableFastKeybordShow(true);
                }
            }
        }
    }

    /**
     * Gives the IsObligatory and IsListing filter columns the same value items. A column that is
     * not found as a filter column is skipped.
     */
    private void setupIsListingAndIsObligatoryFilters()
    {
        IColumnInfo isObligatoryColumn;
        IColumnInfo isListingColumn;

        isObligatoryColumn = this._control.findFilterColumn(IsObligatoryColumnMapping);
        isListingColumn = this._control.findFilterColumn(IsListingColumnMapping);

        // A LinkedHashMap keeps the order Yes, No and then Planned, which is the order the filter
        // values are offered in. Planned is added only when some product scope uses scheduling.
        Map<String, String> tmp = new LinkedHashMap<String, String>();
        tmp.put(YesFilterValue, YesFilterValueName);
        tmp.put(NoFilterValue, NoFilterValueName);

        if (this._document.isAnyProductScopeWithScheduling())
        {
            tmp.put(PlannedFilterValue, PlannedFilterValueName);
        }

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
     * Metoda zwraca serwis dla listy produktów w dokumencie dostępności.
     * @return Serwis dla listy produktów w dokumencie dostępności.
     */
    public AvailabilityDocumentProductListService getAvailabilityDocumentProductListService()
    {
        return this._availabilityDocumentProductListService;
    }

    /**
     * Metoda ustawia obiekt do akcji wykonanych po akcji IDataRowChanged, danej kontrolce
     * @param afterDataRowChanged - akcja wykonana po onDataRowChanged.
     */
    public void setAfterDataRowChanged(IDataRowChanged afterDataRowChanged)
    {
        this._afterDataRowChanged = afterDataRowChanged;
    }

    /**
     * Metoda wykonywana po inicjalizacji dzieci komponentu.
     */
    @Override
    public void afterInitializeChildren() throws Exception
    {
        super.afterInitializeChildren();
    }

    /**
     * Metoda wykonywana po ustawieniu propercji komponentu.
     */
    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
        // Gets the control before anything else, because the parameter handling below reads and
        // configures it.
        setupControl();
        AppParameterValueManager instance;
        IAppParameterValue paramValue;
        String qrCodePattern;
        boolean showListButtons;
        DocumentDefinition documentDefinition;
        InventoryNarrowingMode inventoryMode;

        instance = AppParameterValueManager.getInstance();
        // Parameter 22 is read for the document definition and client role. It sets the flag only
        // when a non-null value is present; otherwise the field keeps its default of false.
        paramValue = instance.getAppParameterValue(Integer.valueOf(22),
                this._document.getDocumentDefinitionId(), this._document.getClientPartyRoleId());

        if (paramValue != null && paramValue.hasValue())
        {
            String value = paramValue.getValue();
            if (value != null) {
                _serialNumberOnlyFromScannerParamValue = BooleanTools.getBooleanValue(value);
            }
        }

        qrCodePattern = this._control.getBarCodeScannerPattern();
        this._document.setQrCodePattern(qrCodePattern);

        documentDefinition = this._document.getDocumentDefinition();
        inventoryMode = documentDefinition.getInventoryNarrowingMode();

        // Without the scanner-only mode, the list buttons appear only in NarrowToStateWithAdding
        // mode.
        showListButtons = inventoryMode == InventoryNarrowingMode.NarrowToStateWithAdding;

        // When the parameter 22 flag is true and a barcode pattern exists, list buttons and the
        // action button are turned off and the document refuses products outside the inventory, so
        // lines can only come from scans.
        if (this._serialNumberOnlyFromScannerParamValue && this._control.getBarCodeScannerPattern() != null)
        {
            this._control.setShowListButtons(false);
            this._control.setActionButtonEnabled(false);
            this._document.setCanAddProductOutsideOfInventory(false);
        }
        else
        {
            this._control.setShowListButtons(showListButtons);
        }

        // A mapping already configured on the control is kept. BackgroundColor is used only when
        // none is set.
        if (this._control.getRowBackgroundColorMapping() == null)
        {
            this._control.setRowBackgroundColorMapping("BackgroundColor");
        }
    }

    /**
     * Metoda wykonywana po wykonaniu akcji.
     */
    @Override
    public void afterAction(EntityData data, int actionTypeId) throws Exception
    {
        // Only Refresh triggers the post-refresh sync. Other action types do nothing here.
        if (actionTypeId == ActionType.Refresh.getValue()) {
            afterRefresh();
        }
    }

    /**
     * Metoda wykonywana po przetworzeniu danych komponentu.
     */
    @Override
    public EntityData afterProcessComponentData(Action action, EntityData data) {
        // Always returns null. The component data is not changed here.
        return null;
    }

    /**
     * Metoda wykonywana przed wykonaniem akcji.
     */
    @Override
    public void beforeAction(EntityData data, Action action) throws Exception
    {
        int actionTypeId = action.getActionTypeId();
        if (actionTypeId == ActionType.Refresh.getValue())
        {
            // Filter visibility is set up before the Refresh runs. afterRefresh then works on the
            // reloaded rows.
            setupFiltersFromProductScopes();
        }
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {
        // Runs only for a row click or an action button click. Other action batches leave the line
        // untouched.
        if (actionTypeIds.contains(ObservableActionType.Click.getValue())
                || actionTypeIds.contains(ObservableActionType.ActionButtonClick.getValue()))
        {
            AvailabilityCheckDocumentLineEx selectedLine = this._document.getSelectedLine();
            // Rewrites the line's values before the availability rule below reads them.
            selectedLine.rewriteValues();
            // Applies only in scanner-only mode when parameter 19 equals -2913. Otherwise the
            // click leaves availability as the line has it.
            if (_serialNumberOnlyFromScannerParamValue && _afterScanParamValue != null
                    && _afterScanParamValue == CheckAvailabilityAfterScanner)
            {
                DataRow dataRow = getSelectedRow();
                int itemId = dataRow.getItemId();
                Boolean availability = selectedLine.getAvailability();
                // a line may be marked available only if it was scanned or was already available before
                boolean isValid = _scannedValueItemIds.contains(itemId)
                        || (selectedLine.getState() != EntityState.New && availability != null && availability);

                DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
                InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();
                // In NarrowToStateWithAdding mode a master line is always allowed and set
                // available, whether or not it was scanned.
                if (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding && selectedLine.isMasterLine())
                {
                    selectedLine.setCanSetAvailable(true);
                    selectedLine.setAvailability(true);
                }
                else
                {
                    // Otherwise the line is allowed only if isValid. It is given the row's
                    // displayed value, and the row is then rewritten from whatever the line holds,
                    // so the row cannot show a value the line did not keep. A null line value
                    // writes null into the row.
                    selectedLine.setCanSetAvailable(isValid);
                    selectedLine.setAvailability(dataRow.getValueAsBoolean(AvailabilityDataSourceName));
                    Boolean lineAvailability = selectedLine.getAvailability();
                    dataRow.setValue(AvailabilityDataSourceName, lineAvailability == null ? null : (lineAvailability ? 1 : 0));
                }
            }
        }
    }

    /**
     * Metoda określa, czy akcja ma zostać zastąpiona.
     */
    @Override
    public boolean isReplaceAction(int actionTypeId) {
        // Never replaces an action, so replacedDoAction is never reached through this extension.
        return false;
    }

    /**
     *
     * @param data Dane komponentu.
     * @param actionTypeId Identyfikator wykonywanej akcji.
     */
    @Override
    public void replacedDoAction(EntityData data, int actionTypeId) {}

    /**
     * Metoda tworzy i inicjalizuje serwis dla listy produktów w dokumencie dostępności.
     */
    protected void createService(OnPersistHandAddedLine qrCodeLineAdded)
    {
            // The column mappings passed in are the ones this class also uses for the Quantity,
            // Unit and InventoryQuantity columns.
            this._availabilityDocumentProductListService = new AvailabilityDocumentProductListService(_component, this._control,
                    this._document, QuantityDataSourceName, UnitDataSourceName, InventoryQuantityDataSourceName);
            this._availabilityDocumentProductListService.setOnLineAddedEvent(qrCodeLineAdded);
    }

    /**
     * Wykonywane po wykonaniu akcji Refresh.
     * @throws Exception
     */
    protected void afterRefresh() throws Exception
    {
        // Post-refresh sync, in this order: inventory quantities, the default listing filter,
        // outside-inventory lines, scanned ids, scope categories, default values, validators and
        // the divisibility filter. The validators are registered last so that they see the rows
        // added earlier in the method.
        DataRow foundedRow;
        FilterValue value;
        List<AvailabilityCheckDocumentLine> lines;

        // Copies inventory quantities only for existing documents that work on an inventory whose
        // detail level is neither serial number nor product instance. At those two levels the
        // quantities are not copied.
        if (this._setInventoryQuantity && this._document.isWorkingOnAnyInventory() && (this._document.getInventoryDetailLevel() != DocumentDetailLevel.ProductAndSerialNumber && this._document.getInventoryDetailLevel() != DocumentDetailLevel.ProductInstance))
        {
            BigDecimal inventoryState;
            BigDecimal inventoryPseudoQuantity;

            lines = this._document.getLines();
            for (AvailabilityCheckDocumentLine item : lines)
            {
                foundedRow = this._availabilityDocumentProductListService.findRowForDocumentLine(item);
                // A line with no matching row in the refreshed data is skipped, and its inventory
                // values stay unchanged.
                if (foundedRow == null)
                {
                    continue;
                }

                inventoryState = foundedRow.getValueAsReal(InventoryQuantityDataSourceName);
                inventoryPseudoQuantity = foundedRow.getValueAsReal(InventoryQuantityInPseudoUnitColumnMapping);

                item.setInventoryPseudoQuantity(inventoryPseudoQuantity);
                item.setInventoryState(inventoryState);
            }

            this._setInventoryQuantity = false;
        }

        if (!this._isListingFilterCreated && this._document.isListingFilterAvailable())
        {
            // Applies IsListing = Yes ("1") as a contained-in filter and applies the filters
            // immediately, once per extension.
            value = new FilterValue(Arrays.asList(YesFilterValue));
            this._control.setFilterValue(IsListingColumnMapping, FilterOperation.IsContainedIn, value);
            this._control.applyFilters();

            this._isListingFilterCreated = true;
        }

        DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
        InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();
        if (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding)
        {
            Boolean outsideInventoryStatus;
            List<AvailabilityCheckDocumentLine> linesFromDocument = this._document.getLines();
            // Iterates over a copy of the document's lines, so the loop is not affected if adding
            // a row changes the document's list.
            lines = new ArrayList<AvailabilityCheckDocumentLine>(linesFromDocument.size());
            lines.addAll(linesFromDocument);
            for (AvailabilityCheckDocumentLine line : lines)
            {
                outsideInventoryStatus = line.isOutsideInventory();
                if (outsideInventoryStatus != null && outsideInventoryStatus)
                {
                    // The line is selected before adding its row, because addLineToDataSource
                    // works with the document through the service.
                    this._document.setSelectedLine(line);

                    addLineToDataSource(line);
                }
            }
        }

        // Rebuilds the scanned ids in scanner-only mode. An available line that has a row counts
        // as already scanned. An available line without a row has its quantity and availability
        // cleared and is marked deleted.
        if (_serialNumberOnlyFromScannerParamValue && _afterScanParamValue != null ) {
            lines = _document.getLines();
            for ( AvailabilityCheckDocumentLine line : lines)
            {
                if (line.getAvailability() != null && line.getAvailability() ) {
                    DataRow foundRow = _availabilityDocumentProductListService.findRowForDocumentLine(line);
                    if (foundRow != null )
                    {
                        int itemId = foundRow.getItemId();
                        _scannedValueItemIds.add(itemId);
                    }
                    else
                    {
                        line.setQuantity(null);
                        line.setAvailability(null);
                        line.setIsDeleted(true);
                        line.setState(EntityState.Deleted);
                    }
                }
            }
        }

        // The category manager exists only when the document has a scope with a category. It is
        // initialized after the rows have been reloaded.
        if (this._scopeCategoryManager != null)
        {
            this._scopeCategoryManager.initialize();
        }

        // Default values are applied to a new document that has them, or whenever they come from a
        // survey, even for an existing document.
        if ((this._document.isNew() && this._document.hasDefaultValues()) || this._document.isDefaultValuesFromSurvey())
        {
            this._availabilityDocumentProductListService.setupDefaultValues();
        }

        DocumentValidationManager documentValidationManager = this._document.getDocumentValidationManager();
        // Registers full-amount and attribute validators for each line whose product has a row.
        // This happens only while the document has a selected line.
        for (DocumentLine item : this._document.getLines()) {
            int productId = item.getProductId();
            Integer productInstanceId = item.getProductInstanceId();
            foundedRow = findProductInDataSource(productId, productInstanceId);
            if (foundedRow != null) {

                DocumentLine selectedLine = this._document.getSelectedLine();
                if (selectedLine != null) {
                    AttributeValueValidator validationItem = new AttributeValueValidator(item, foundedRow);
                    FullAmountValidator fullAmountValidator = new FullAmountValidator(item, foundedRow,this._document);
                    IDataSource dataSource = this._control.getDataSource();
                    // Old validators for the row are cleared first, so repeated refreshes do not
                    // stack duplicate validators.
                    documentValidationManager.clearErrorValidators(foundedRow);
                    documentValidationManager.addToValidate(
                            _document.getFullAmountValidatorDefinition(item.getUnits()),
                            fullAmountValidator,
                            foundedRow, dataSource);
                    documentValidationManager.addToValidate(_document.getErrorValidatorDefinition(),
                            validationItem,
                            foundedRow, dataSource);
                }

            }
        }

        addDivisibilityCheckFilterColumn();

        // The validation filter on the control is refreshed once after all rows have their
        // validators.
        documentValidationManager.refreshFilter(this._control);
    }

    /**
     * Linear search over all rows, including rows hidden by filters, comparing the ProductId
     * column with the first argument. The instance id is compared only when it is non-null. For
     * example, product 5 with a null instance matches the first row with ProductId 5. Returns null
     * when there is no data source, data, table or match.
     */
    private DataRow findProductInDataSource(int productCatalogEntryId, Integer productInstanceId) throws NumberFormatException
    {
        DataRow result = null;
        IDataSource dataSource = this._control.getDataSource();
        if (dataSource != null)
        {
            IData data = dataSource.getItems();
            if (data != null)
            {
                DataTable dataTable = data.getData();
                if (dataTable != null)
                {
                    DataRowCollection collection = dataTable.getRows();
                    Iterator<DataRow> iterator = collection.fullIterator();
                    int productIdColumnIndex = collection.getColumnIndex(ProductIdDataSourceName);
                    int productInstanceIdIndex = collection.getColumnIndex(ProductInstanceIdDataSourceName);
                    // Stops at the first match. Later rows for the same product are ignored.
                    while (iterator.hasNext() && result == null)
                    {
                        DataRow dataRow = iterator.next();
                        Integer rowProductId = dataRow.getValueAsInt(productIdColumnIndex);
                        Integer rowProductInstanceId = dataRow.getValueAsInt(productInstanceIdIndex);
                        if (rowProductId != null && rowProductId == productCatalogEntryId
                                && (productInstanceId == null || productInstanceId.equals(rowProductInstanceId)))
                        {
                            result = dataRow;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Read-only image column bound to AuditedAvailability and nested under the given parent
     * mapping. It is hidden unless the document allows showing the audited answer in an audit
     * visit.
     */
    protected ImageColumn createAuditingAvailabilityColumn(String parentMapping) throws Exception
    {
        ImageColumn newColumn = new ImageColumn();

        newColumn.setComponentColumnId(1);
        newColumn.setCanUserReorder(false);
        newColumn.setCanUserResize(false);
        newColumn.setCanUserFilter(true);
        newColumn.setCanUserSort(true);
        newColumn.setColumnId(1);
        newColumn.setIsFrozen(false);
        newColumn.setIsHidden(!this._document.isControlEmployerVisibilityAnswerInAuditVisit());
        newColumn.setIsReadOnly(true);
        newColumn.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        newColumn.setMinWidth(-2);
        newColumn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        newColumn.setLevel(2);
        newColumn.setParentMapping(parentMapping);
        newColumn.setShowName(false);
        newColumn.setShowSeparator(false);
        newColumn.setIsEditable(false);
        newColumn.setFieldType(FieldType.Image);
        newColumn.setFieldMapping("AuditedAvailability");

        ColumnAttributes columnAttributes = new ColumnAttributes();
        ColumnAttribute textSize = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(),
            Float.toString(10.0f));

        columnAttributes.add(textSize);

        ColumnAttribute textColor = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(),
            Integer.toString(Color.BLACK));

        columnAttributes.add(textColor);

        ColumnAttribute gravity = new ColumnAttribute(ColumnAttributeType.HorizontalGravity.getValue(),
            Integer.toString(Gravity.START));

        columnAttributes.add(gravity);

        ColumnAttribute paddingLeft = new ColumnAttribute(ColumnAttributeType.LeftColumnPadding.getValue(),
            Integer.toString(4));

        columnAttributes.add(paddingLeft);

        newColumn.setColumnAttributes(columnAttributes);

        return newColumn;
    }

    /**
     * Read-only decimal column bound to AuditedQuantity and nested under the Quantity column. It
     * has the same visibility rule as the audited availability column.
     */
    protected TextColumn createAuditingQuantityColumn() throws Exception
    {
        TextColumn newColumn = new TextColumn();

        newColumn.setComponentColumnId(2);
        newColumn.setCanUserReorder(false);
        newColumn.setCanUserResize(false);
        newColumn.setCanUserFilter(true);
        newColumn.setCanUserSort(true);
        newColumn.setColumnId(2);
        newColumn.setIsFrozen(false);
        newColumn.setIsHidden(!this._document.isControlEmployerVisibilityAnswerInAuditVisit());
        newColumn.setIsReadOnly(true);
        newColumn.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        newColumn.setMinWidth(-2);
        newColumn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        newColumn.setLevel(2);
        newColumn.setParentMapping(QuantityDataSourceName);
        newColumn.setShowName(false);
        newColumn.setShowSeparator(false);
        newColumn.setIsEditable(false);
        newColumn.setFieldType(FieldType.Decimal);
        newColumn.setFieldMapping("AuditedQuantity");

        ColumnAttributes columnAttributes = new ColumnAttributes();
        ColumnAttribute textSize = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(),
                Float.toString(6.2f));

        columnAttributes.add(textSize);

        ColumnAttribute textColor = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(),
                Integer.toString(CustomColor.DEFAULT_TEXT_COLOR));

        columnAttributes.add(textColor);

        ColumnAttribute gravity = new ColumnAttribute(ColumnAttributeType.HorizontalGravity.getValue(),
                Integer.toString(Gravity.START));

        columnAttributes.add(gravity);

        newColumn.setColumnAttributes(columnAttributes);

        return newColumn;
    }

    /**
     * Switches the first filterable, ungrouped (grouping level null or 0) IsNotCompliant column to
     * the category-based mapping. When no column qualifies, nothing changes.
     */
    private void appendColumnsForScopesWithCategory()
    {
        IColumnInfo isNotCompliantColumn = null;

        Iterator<IColumnInfo> iterator = this._control.getColumnIterator();
        // The loop ends at the first matching column, so at most one column is remapped.
        while (iterator.hasNext() && isNotCompliantColumn == null)
        {
            IColumnInfo column = iterator.next();

            if (column.getFieldMapping().equals(IsNotCompliantColumnMapping) &&
            column.canUserFilter() &&
            (column.getGroupingLevel() == null || column.getGroupingLevel() == 0))
            {
                isNotCompliantColumn = column;
            }
        }

        if (isNotCompliantColumn != null)
        {
            isNotCompliantColumn.setFieldMapping(IsNotCompliantCategoryColumnMapping);
        }
    }

    /**
     * Looks for the availability-check document entity first and falls back to the generic
     * Document entity. Either result is cast to AvailabilityCheckDocument. It also marks existing
     * documents for the inventory quantity copy and attaches the line-change listener to the
     * selected line.
     */
    private void findDocumentEntity() throws LibraryException
    {
        EntityData componentData = this._component.getContainer().getContainerComponent().getStaticComponentData();

        _document = (AvailabilityCheckDocument) componentData.getFirstElement(AvaliabilityDocumentEntity);

        if (_document == null)
        {
            this._document = (AvailabilityCheckDocument) componentData.getFirstElement(DocumentEntity);
        }

        this._setInventoryQuantity = !this._document.getIsNew();
        AvailabilityCheckDocumentLineEx documentLine = _document.getSelectedLine();
        documentLine.setOnLineChanged(_onLineChanged);
    }



    /**
     * Adds a row for the line only when no row yet exists for its catalog entry and instance.
     * Repeated refreshes therefore do not duplicate outside-inventory rows.
     */
    public void addLineToDataSource(AvailabilityCheckDocumentLine line) throws Exception
    {
        DataRow row;
        Integer productCatalogEntryId;

        productCatalogEntryId = line.getProductCatalogEntryId();
        Integer productInstanceId = line.getProductInstanceId();

        row = this._availabilityDocumentProductListService.findProductInDataSource(productCatalogEntryId, productInstanceId);
        if (row == null)
        {
            this._availabilityDocumentProductListService.addNewLine(line);
        }
    }



    /**
     * Runs for each row edit. It lets the service rewrite the entity, revalidates after an
     * Availability change, and then forwards the event to the optional external listener.
     */
    private final IDataRowChanged _dataRowChanged = new IDataRowChanged()
    {
        @Override
        public void changed(DataRow row, String columnMapping) throws Exception
        {
            if(_availabilityDocumentProductListService.isRewriteEntityValuesEnabled())
            {
                _availabilityDocumentProductListService.rewriteEntityValues(columnMapping, true, true);
            }

            // Only an Availability edit re-registers the validators for the first selected row and
            // refreshes the validation filter.
            if (columnMapping.equals(AvailabilityDataSourceName))
            {
                DataRow selectedRow = _control.getSelectedItems().get(0);
                AvailabilityCheckDocumentLine selectedLine = _document.getSelectedLine();
                if (selectedRow != null && selectedLine != null)
                {
                    IDataSource dataSource = _control.getDataSource();
                    AttributeValueValidator validationItem = new AttributeValueValidator(selectedLine, selectedRow);
                    FullAmountValidator fullAmountValidator = new FullAmountValidator(selectedLine, selectedRow, _document);

                    DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();
                    documentValidationManager.clearErrorValidators(selectedRow);
                    documentValidationManager.addToValidate(_document.getFullAmountValidatorDefinition(selectedLine.getUnits()),
                            fullAmountValidator,
                            selectedRow,
                            dataSource);
                    documentValidationManager.addToValidate(_document.getErrorValidatorDefinition(),
                            validationItem,
                            selectedRow,
                            dataSource);
                    documentValidationManager.refreshFilter(_control);
                }
            }
            // The flag is reset in finally, so a throwing external listener does not block later
            // notifications.
            if (_afterDataRowChanged != null && !_isChanging)
            {
                _isChanging = true;
                try
                {
                    _afterDataRowChanged.changed(row, columnMapping);
                }
                finally
                {
                    _isChanging = false;
                }
            }
        }
    };

    /**
     * Lets the document request a bulk availability change. Bulk change counts as enabled unless
     * the adapter reports the Availability column as hidden. A missing control, adapter or column
     * also counts as enabled.
     */
    private final OnChangeAllItemsAvailability _changeAllItemsAvailability = new OnChangeAllItemsAvailability()
     {

        @Override
        public void changeAvailability(Boolean newValue)
        {
            changeAllItemsAvailabilityAsync(newValue);
        }

        @Override
        public boolean isAllItemsAvailabilityEnabled()
        {
            boolean isEnabled = true;
            if (_control != null && _control.getCustomAdapter() != null)
            {
                IColumnInfo columnInfo = _control.getCustomAdapter().getColumnInfo(AvailabilityDataSourceName, null);
                if (columnInfo != null && columnInfo.isHidden())
                    isEnabled = false;
            }

            return isEnabled;
        }
    };

    /**
     * Runs the bulk change on an AsyncTask behind a progress dialog. While _markTask is set, a
     * second call is ignored.
     */
    protected void changeAllItemsAvailabilityAsync(final Boolean newValue)
    {
        if (this._markTask == null)
        {
            // The control's context must be a TouchActivity, because it is cast to one in order to
            // show and dismiss the progress dialog.
            final TouchActivity activity = (TouchActivity)this._control.getContext();
            activity.showProgress(
                    null,
                    Dictionary.getInstance().translate("e92702cb-520e-469e-b920-fde05c61f169", "Prosz\u0119 czeka\u0107, trwa oznaczanie pozycji...",
                            ContextType.UserMessage));

            this._markTask = new AsyncTask<Boolean, Void, Void>()
            {
                @Override
                protected Void doInBackground(Boolean ... values)
                {
                    try
                    {
                        // Exceptions are handled inside the task, so onPostExecute still runs and
                        // clears the state.
                        changeAllItemsAvailability(values[0]);
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }
                    return null;
                }

                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    // The service's bulk flag is set before the background work starts and cleared
                    // in onPostExecute.
                    _availabilityDocumentProductListService.setIsInCheckAllItemsAvailabilityAsynch(true);
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    try
                    {
                        super.onPostExecute(result);

                        _availabilityDocumentProductListService.setIsInCheckAllItemsAvailabilityAsynch(false);

                        activity.dismissProgress();

                        // Cleared before the refresh, which allows the next bulk request even if
                        // the refresh fails.
                        _markTask = null;

                        // A single redraw after all rows have been changed, because the per-row
                        // rewrite does not refresh.
                        _control.refreshAdapter();
                        _control.attachFakeTextBoxToAdapter(true);
                        _control.updateFakeTextBox();
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }
                }
            };
            this._markTask.execute(newValue);
        }
    }

    /**
     * Changes only the rows yielded by the filtered iterator, so rows hidden by the active filters
     * keep their availability. With no row collection, nothing happens.
     */
    private void changeAllItemsAvailability(Boolean newValue) throws Exception
    {
        DataRowCollection dataRows;
        dataRows = getDataRowCollection();
        if (dataRows == null)
        {
            return;
        }

        Iterable<DataRow> iterable = dataRows.filteredIterator();
        Iterator<DataRow> iterator = iterable.iterator();

        while (iterator.hasNext())
        {
            DataRow row = iterator.next();
            int itemId = row.getItemId();
            changeAvailability(itemId, newValue);
        }
    }

    /**
     * For each row, the item is selected and the product is handled so that the document's
     * selected line matches it. The line is then allowed and set to the new value, and the row is
     * updated without a redraw.
     */
    private void changeAvailability(int itemId, boolean newValue) throws Exception
    {
        this._control.getDataSource().setSelectedItemId(itemId);

        handleSelectedProduct();
        AvailabilityCheckDocumentLineEx line = this._document.getSelectedLine();
        if (line != null)
        {
            line.setCanSetAvailable(true);
            line.setAvailability(newValue);
            rewriteValuesWithoutRefresh();
        }
    }

    @Override
    @Nullable
    protected Document getDocument()
    {
        return this._document;
    }

    /**
     * Rewrites the service's values when the selected line reports a change.
     */
    OnValueChanged _onLineChanged = new OnValueChanged()
    {
        @Override
        public void changed() throws Exception
        {
            _availabilityDocumentProductListService.rewriteValues();
        }
    };

    /**
     * Passed to the service as its line-added callback, so a line added by hand after a QR scan
     * can be matched back to a row.
     */
    private OnPersistHandAddedLine _qrCodeLineAdded = new OnPersistHandAddedLine()
    {
        @Override
        public void persistHandAddedLine(DocumentLine documentLine) throws Exception
        {
            handleAddedLineFormQrCode(documentLine);
        }
    };

    /**
     * Runs after a line is added following a scan. It does nothing unless a search result is
     * pending. When that result had serial number matches, the code is searched again with the new
     * line's serial number, and the first match is marked unavailable. The pending result is
     * cleared afterwards.
     */
    private void handleAddedLineFormQrCode(DocumentLine documentLine) throws Exception
    {
        if (this._currentScannerSearchResult == null)
        {
            return;
        }

        AvailabilityCheckDocumentLine availabilityLine = (AvailabilityCheckDocumentLine) documentLine;
        List<DataRow> partialSnResults = _currentScannerSearchResult.getPartialResultsForTag(SerialNumberTagName);

        DataRow dataRowToProcess = null;

        // if scanned code is for instance
        if (partialSnResults != null && !partialSnResults.isEmpty())
        {
            String serialNumber = availabilityLine.getSerialNumber();

            ScannedCode scannedCode = _currentScannerSearchResult.getScannedCode();
            // Overwrites the serial number tag of the scanned code with the added line's serial
            // number before searching again.
            scannedCode.setValue(SerialNumberTagName, serialNumber);

            ScannedCodeSearchResult searchResult = this._control.findRowsMatchingToCode(scannedCode);
            List<DataRow> partialResults = searchResult.getPartialResultsForTag(SerialNumberTagName);
            if (partialResults != null && !partialResults.isEmpty())
            {
                dataRowToProcess = partialResults.get(0);
            }
        }

        if (dataRowToProcess != null)
        {
            markAsUnavailable(dataRowToProcess);
        }

        this._currentScannerSearchResult = null;
    }

    /**
     * Wartość parametru 19 - akcja wykonywana po zeskanowaniu kodu produktu;
     * -2913 - zaznaczenie dostępności zeskanowanej pozycji.
     */
    Integer _afterScanParamValue;
    /**
     * Item ids of rows that were scanned, or that were already available when the list was
     * refreshed. A row is valid to mark available only if its id is here, with exceptions for
     * existing lines and master lines.
     */
    List<Integer> _scannedValueItemIds = new ArrayList<Integer>();

    // params from 22 AppScope
    boolean _serialNumberOnlyFromScannerParamValue;
    /**
     * Pobiera kontrolkę listy z mediatora komponentu, jeśli nie została jeszcze ustawiona.
     */
    protected void setupControl()
    {
        // Gets the control only once. The validation filter is applied as soon as the control is
        // known. A failure there is handled so that the control assignment still stands.
        if (this._control == null)
        {
            ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
            this._control = (MultiRowList) mediator.getObject();

            try
            {
                DocumentValidationManager documentValidationManager = this._document.getDocumentValidationManager();
                documentValidationManager.refreshFilter(this._control);
            }
            catch(Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    }


    private OnScannedCode _scannedCode = new OnScannedCode()
    {
        @Override
        public void scannedCode(ScannedCode scannedCode)
        {
            handleScannedCode();
        }
    };


    /**
     * Does nothing here. The scanned-code listener calls this protected hook, so subclasses can
     * override it.
     */
    protected void handleScannedCode() {

    }



    private OnFoundedItem _foundedItem = new OnFoundedItem()
    {
        @Override
        public void founded(int itemId)
        {
            try
            {
                handleFoundedItem(itemId);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * A found item is marked available only when parameter 19 is exactly -2913.
     */
    protected void handleFoundedItem(int itemId) throws Exception
    {
        if (_afterScanParamValue !=null && _afterScanParamValue  == CheckAvailabilityAfterScanner) {
            checkAvailability(itemId);
        }
    }

    /**
     * Selects the scanned item and loads its line. A line that is unavailable or unset is set
     * available and the row is redrawn. The item id is recorded as scanned even when the line was
     * already available.
     */
    private void checkAvailability(int itemId) throws Exception
    {
        this._control.getDataSource().setSelectedItemId(itemId);
        handleSelectedProduct();

        AvailabilityCheckDocumentLineEx line = this._document.getSelectedLine();
        if (line != null) {
            Boolean value = line.getAvailability();
            if (value == null || !value) {
                line.setCanSetAvailable(true);
                line.setAvailability(true);
                rewriteValues();
            }
            _scannedValueItemIds.add(itemId);
        }
    }

    /**
     * Returns the first selected row, or null when the selection is null or empty.
     */
    protected DataRow getSelectedRow() {
        DataRow selected = null;
        List<DataRow> selectedRows = this._control.getSelectedItems();
        if (selectedRows != null && !selectedRows.isEmpty()) {
            selected= selectedRows.get(0);
        }
        return selected;
    }

    private ProductScopeCategoryManager _scopeCategoryManager;
    private ScannedCodeSearchResult _currentScannerSearchResult;

    /**
     * Registers the selection, row-change and bulk availability listeners, and then reads
     * parameters 19 and 20. The tri-state listener at the end depends on the parameter 22 flag
     * being set before this runs.
     */
    protected void setupExtension() throws Exception
    {
        setupControl();
        this._control.setOnSelectedChanged(_selectedChanged);
        this._control.setDataRowChanged(_dataRowChanged);
        this._control.setDisableFastClicking(false);
        _document.setOnChangeAllItemsAvailability(_changeAllItemsAvailability);


        AppParameterValueManager instance = AppParameterValueManager.getInstance();

        IAppParameterValue paramValue;
        paramValue = instance.getAppParameterValue(Integer.valueOf(19),this._document.getDocumentDefinitionId(),
                this._document.getClientPartyRoleId());
        if (paramValue != null && paramValue.hasValue() ) {

            String strValue = paramValue.getValue();
            if (strValue != null) {
                _afterScanParamValue = Integer.valueOf(strValue);
                // Only values below -2912 register the scan handlers. Any such value registers
                // them, even though only -2913 triggers marking.
                if (_afterScanParamValue < -2912) {
                    this._control.setOnScannedCode(_scannedCode);
                    this._control.setOnFoundedItem(_foundedItem);
                    DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
                    DocumentDetailLevel detailLevel = documentDefinition.getDocumentDetailLevel();
                    InventoryNarrowingMode narrowingMode = documentDefinition.getInventoryNarrowingMode();
                    boolean addSerialNumberFromScanner;
                    // Unmatched scans are handled when: the mode is NarrowToStateWithAdding at
                    // serial number level; or the mode is NoNarrow at batch or serial level with a
                    // barcode pattern present; or the level is ProductInstance in any mode. For
                    // example, NoNarrow at ProductAndBatch without a pattern registers no handler.
                    addSerialNumberFromScanner = narrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding && detailLevel == DocumentDetailLevel.ProductAndSerialNumber;

                    boolean addSerialNumberOnly;
                    boolean scannerListIsAvailable = this._control.getBarCodeScannerPattern() != null;
                    addSerialNumberOnly = narrowingMode == InventoryNarrowingMode.NoNarrow &&
                            (detailLevel .equals(DocumentDetailLevel.ProductAndBatch)
                            || detailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber)) &&
                            scannerListIsAvailable;

                    addSerialNumberFromScanner = addSerialNumberFromScanner || addSerialNumberOnly || detailLevel == DocumentDetailLevel.ProductInstance;

                    if (addSerialNumberFromScanner) {
                        this._control.setScannedCodeNotFound(_scannedCodeNotFound);
                    }
                }
            }


        }

        // Parameter 20 is read with the document as the third argument. A non-null value toggles
        // whether text search is treated as a barcode scan.
        paramValue = instance.getAppParameterValue(Integer.valueOf(20),this._document.getDocumentDefinitionId(),
                _document);
        if (paramValue != null && paramValue.hasValue()) {
            String strValue = paramValue.getValue();
            if (strValue != null) {
                Boolean value = BooleanTools.getBooleanValue(strValue);
                this._control.setSearchAsBarcodeScan(value);
            }
        }

        // When the document hides line details, the action button layout is hidden.
        if (_document.ifHideDocumentLineDetails())
            this._control.hideActionButtonLayout(true);

        if (_serialNumberOnlyFromScannerParamValue) {
            this._control.setOnTriStateButtonValueChanged(_onTriStateButtonValueChanged);
        }
    }

    private final OnScannedCodeNotFound _scannedCodeNotFound = new OnScannedCodeNotFound()
    {
        @Override
        public boolean scannedCodeNotFound(ScannedCodeSearchResult searchResult) throws Exception
        {
            return handleScannedCodeNotFound(searchResult);
        }
    };

    /**
     * Returns the value the control receives as the not-found result. QR codes go to the QR
     * handler. A plain code at serial number level is stored on the document, the selected line is
     * allowed to be available, the add-outside hook runs, and false is returned. Any other case
     * returns true.
     */
    protected boolean handleScannedCodeNotFound(ScannedCodeSearchResult searchResult) throws Exception {
        boolean isDataSourceUpdated = true;
        ScannedCode scannedCode = searchResult.getScannedCode();
        if(scannedCode.isQrCode()) {
            isDataSourceUpdated = handleQrCodeNotFound(searchResult);
        }
        else if ( this._detailLevel == DocumentDetailLevel.ProductAndSerialNumber) {
            isDataSourceUpdated = false;
            this._document.setCurrentlyScannedBarCode(scannedCode);
            AvailabilityCheckDocumentLineEx availabilityCheckDocumentLineEx = (AvailabilityCheckDocumentLineEx)this._document.getSelectedDocumentLine();
            availabilityCheckDocumentLineEx.setCanSetAvailable(true);
            invokeAddOutsideInventoryAction();
        }
        return isDataSourceUpdated;
    }


    /**
     * Handles a QR code with no exact row match at batch or serial level. A catalog entry is
     * looked up for the code's product id, a one-shot callback is armed to fill the next empty
     * line, and the add-outside hook runs. The return value is false when that path is taken, with
     * one exception.
     */
    private boolean handleQrCodeNotFound(ScannedCodeSearchResult searchResult) throws Exception
    {
        boolean isDataSourceUpdated = true;

        ScannedCode scannedCode;
        Integer productId;
        final Integer productCatalogEntryId;
        Integer productCatalogId;
        Integer documentDefinitionId;

        boolean lockEditFieldsFromScanner;

        // At any other detail level the code is not handled here and true is returned.
        if (_detailLevel != DocumentDetailLevel.ProductAndBatch && _detailLevel != DocumentDetailLevel.ProductAndSerialNumber) {
            return isDataSourceUpdated;
        }

        // Parameter 22 is read again here. Serial number editing is locked only when it is true
        // and the document has a QR pattern.
        IAppParameterValue paramValue = AppParameterValueManager.getInstance().getAppParameterValue(
                Integer.valueOf(22),
                this._document.getDocumentDefinitionId(),
                this._document.getClientPartyRoleId());
        String value = paramValue.getValue();
        boolean lockEditFieldsFromScannerParameter = BooleanTools.getBooleanValue(value);
        lockEditFieldsFromScanner = lockEditFieldsFromScannerParameter && this._document.getQrCodePattern() != null;

        // The pending result is cleared first. Only the serial number and product branches set it
        // again.
        this._currentScannerSearchResult = null;

        scannedCode = searchResult.getScannedCode();

        List<DataRow> partialProductResults = searchResult.getPartialResultsForTag(ProductIdDataSourceName);
        List<DataRow> partialSerialNumberResults = searchResult.getPartialResultsForTag(SerialNumberTagName);


        // The first branch handles no partial matches for either the product or the serial number
        // tag.
        if ((partialProductResults == null || partialProductResults.isEmpty()) && (partialSerialNumberResults == null || partialSerialNumberResults.isEmpty()))
        {
            String productIdText = scannedCode.getValueForTag(ProductIdDataSourceName);

            if (productIdText != null && !productIdText.isEmpty()) {
                // A product id tag that is not numeric throws NumberFormatException out of this
                // method.
                productId = Integer.parseInt(productIdText);
                productCatalogId = _document.getProductCatalogId();
                documentDefinitionId = _document.getDocumentDefinitionId();

                productCatalogEntryId = this._productCatalogEntryRepository.getProductCatalogEntryIdForDocumentDefinition(
                        productId,
                        productCatalogId,
                        documentDefinitionId);

                // With no catalog entry for the product in this document definition, nothing is
                // armed and true is returned.
                if (productCatalogEntryId != null) {
                    isDataSourceUpdated = false;
                    this._document.setCurrentlyScannedBarCode(scannedCode);
                    final boolean lockSerialNumberEdit = lockEditFieldsFromScanner;
                    AvailabilityCheckDocumentLineEx availabilityCheckDocumentLineEx = (AvailabilityCheckDocumentLineEx) this._document.getSelectedDocumentLine();
                    availabilityCheckDocumentLineEx.setCanSetAvailable(true);

                    this._document.setOnCreateEmptyLine(new OnCreateEmptyLine() {
                        @Override
                        public void onCreate(DocumentLine newLine) throws Exception {
                            AvailabilityCheckDocumentLineEx line = (AvailabilityCheckDocumentLineEx) newLine;
                            line.setProductId(productId);
                            line.setProductCatalogEntryId(productCatalogEntryId);
                            // The callback unregisters itself on first use, so it fills only the
                            // first empty line created after this scan.
                            line.getAvailabilityCheckDocument().setOnCreateEmptyLine(null);
                            line.setLockSerialNumberEdit(lockSerialNumberEdit);
                        }
                    });
                    invokeAddOutsideInventoryAction();
                }
            }
        }
        else if (partialSerialNumberResults != null && !partialSerialNumberResults.isEmpty())
        {
            // The second branch covers matches on the serial number tag. A product id tag is also
            // required. The search result is kept so that the added line's row can be marked
            // unavailable later.
            List<DataRow> partialResults = searchResult.getPartialResultsForTag(SerialNumberTagName);
            String productIdText = scannedCode.getValueForTag(ProductIdDataSourceName);
            if (partialResults != null && !partialResults.isEmpty() && productIdText != null && !productIdText.isEmpty())
            {
                productId = Integer.parseInt(productIdText);
                productCatalogId = _document.getProductCatalogId();
                documentDefinitionId = _document.getDocumentDefinitionId();

                productCatalogEntryId = this._productCatalogEntryRepository.getProductCatalogEntryIdForDocumentDefinition(
                        productId,
                        productCatalogId,
                        documentDefinitionId);

                if (productCatalogEntryId != null)
                {
                    this._document.setCurrentlyScannedBarCode(scannedCode);
                    final boolean lockSerialNumberEdit = lockEditFieldsFromScanner;
                    AvailabilityCheckDocumentLineEx availabilityCheckDocumentLineEx = (AvailabilityCheckDocumentLineEx) this._document.getSelectedDocumentLine();
                    availabilityCheckDocumentLineEx.setCanSetAvailable(true);

                    this._document.setOnCreateEmptyLine(new OnCreateEmptyLine() {
                        @Override
                        public void onCreate(DocumentLine newLine) throws Exception {
                            AvailabilityCheckDocumentLineEx line = (AvailabilityCheckDocumentLineEx) newLine;
                            line.setProductId(productId);
                            line.setProductCatalogEntryId(productCatalogEntryId);
                            line.getAvailabilityCheckDocument().setOnCreateEmptyLine(null);
                            line.setLockSerialNumberEdit(lockSerialNumberEdit);
                        }
                    });
                    this._currentScannerSearchResult = searchResult;
                    invokeAddOutsideInventoryAction();
                    // This branch returns false only once a catalog entry was found, the same as
                    // the other two branches.
                    isDataSourceUpdated = false;
                }
            }
        }
        else if ((partialProductResults != null && !partialProductResults.isEmpty()) && (filterMasterRows(partialProductResults).isEmpty() == false))
        {
            String productIdText = scannedCode.getValueForTag(ProductIdDataSourceName);
            if (productIdText != null && !productIdText.isEmpty())
            {
                productId = Integer.parseInt(productIdText);
                productCatalogId = this._document.getProductCatalogId();
                documentDefinitionId = this._document.getDocumentDefinitionId();

                productCatalogEntryId = this._productCatalogEntryRepository.getProductCatalogEntryIdForDocumentDefinition(
                        productId,
                        productCatalogId,
                        documentDefinitionId);

                if (productCatalogEntryId != null)
                {
                    isDataSourceUpdated = false;
                    this._document.setCurrentlyScannedBarCode(scannedCode);

                    final boolean lockSerialNumberEdit = lockEditFieldsFromScanner;

                    AvailabilityCheckDocumentLineEx availabilityCheckDocumentLineEx = (AvailabilityCheckDocumentLineEx) this._document.getSelectedDocumentLine();
                    availabilityCheckDocumentLineEx.setCanSetAvailable(true);

                    this._document.setOnCreateEmptyLine(new OnCreateEmptyLine()
                    {
                        @Override
                        public void onCreate(DocumentLine documentLine) throws Exception
                        {
                            AvailabilityCheckDocumentLineEx availabilityLine = (AvailabilityCheckDocumentLineEx) documentLine;
                            availabilityLine.setProductId(productId);
                            availabilityLine.setProductCatalogEntryId(productCatalogEntryId);

                            availabilityLine.getAvailabilityCheckDocument().setOnCreateEmptyLine(null);
                            availabilityLine.setLockSerialNumberEdit(lockSerialNumberEdit);
                        }
                    });

                    this._currentScannerSearchResult = searchResult;

                    invokeAddOutsideInventoryAction();
                }
            }
        }
        return isDataSourceUpdated;
    }

    /**
     * Keeps only rows whose LevelId is set and not 0. For example, LevelId values 0, null and 1
     * keep just the 1 row.
     */
    private List<DataRow> filterMasterRows(List<DataRow> rowCollection) {
        List<DataRow> filteredList = new ArrayList<DataRow>();

        for (DataRow dataRow : rowCollection) {
           Integer levelId = dataRow.getValueAsInt("LevelId");
            if(levelId != null && levelId.compareTo(0) != 0) {
                filteredList.add(dataRow);
            }
        }
        return filteredList;
    }

    /**
     * Does nothing here. The scan handlers call this protected hook after arming the new line, so
     * subclasses can override it.
     */
    protected void invokeAddOutsideInventoryAction() throws Exception {

    }

    /**
     * Selects the row's item and loads its line. An unset or unavailable line is explicitly set to
     * false and redrawn, so null becomes 0 in the row. A line that is already available is left as
     * it is. Nothing happens when no line is selected.
     */
    private void markAsUnavailable(DataRow dataRow) throws Exception
    {
        final Integer itemId = dataRow.getItemId();

        this._control.getDataSource().setSelectedItemId(itemId);

        handleSelectedProduct();
        AvailabilityCheckDocumentLineEx line = this._document.getSelectedLine();

        if(line == null) {
            return;
        }

        final Boolean availability = line.getAvailability();
        if (availability == null || !availability) {
            line.setCanSetAvailable(true);
            line.setAvailability(false);

            rewriteValues();
        }
    }


    /**
     * Each selection change in the list reloads the document's selected line through
     * handleSelectedProduct.
     */
    private final OnSelectedChanged _selectedChanged = new OnSelectedChanged()
    {
        @Override
        public void selectedChanged() throws Exception
        {
            handleSelectedProduct();
        }
    };



    /**
     * Reads the first selected row and passes its catalog entry, serial number, instance,
     * inventory entry and scope ids to the service. The service is told the call comes from the
     * availability document. Without a selection or a catalog entry id, nothing happens.
     */
    protected void handleSelectedProduct() throws Exception
    {
        List<DataRow> selectedRows;
        DataRow selectedRow;
        Integer productCatalogEntryId;
        String serialNumber;
        Integer productInstanceId;
        Integer inventoryEntryId;
        String productScopeIds;

        selectedRows = this._control.getSelectedItems();
        if (selectedRows == null || (selectedRows != null && selectedRows.isEmpty() == true))
        {
            return;
        }

        selectedRow = selectedRows.get(0);

        productCatalogEntryId = selectedRow.getValueAsInt(ProductCatalogEntryIdColumnMapping);
        if (productCatalogEntryId == null)
        {
            return;
        }

        serialNumber = selectedRow.getValueAsString(SerialNumberDataSourceName);
        productInstanceId = selectedRow.getValueAsInt(ProductInstanceIdDataSourceName);
        inventoryEntryId = selectedRow.getValueAsInt(InventoryEntryIdDataSourceName);
        productScopeIds = selectedRow.getValueAsString(ProductScopeIdsDataSourceName);

        this._availabilityDocumentProductListService.setCallOnAvailabilityDocument(true);
        this._availabilityDocumentProductListService.handleProduct(productCatalogEntryId, serialNumber, productInstanceId,
                inventoryEntryId, productScopeIds);
    }

    /**
     * When the row shows available but the line is not allowed to be set available, the row's
     * value is replaced with the line's availability (1, 0 or null). Otherwise the edit is kept.
     */
    protected void handleTriStateButtonValueChanged(DataRow row, Integer value) throws Exception {
        AvailabilityCheckDocumentLineEx documentLine = this._document.getSelectedLine();

        Boolean previvousAvailability = row.getValueAsBoolean(AvailabilityDataSourceName);
        if (!documentLine.isCanSetAvailable() && (previvousAvailability != null && previvousAvailability == true)) {
            Boolean availability = documentLine.getAvailability();
            row.setValue("Availability", availability == null ? null : (availability ? (1) : (0)));
            // invalid value
        }
    }

    /**
     * Walks control, data source, items and table, and returns null at the first missing link.
     */
    protected DataRowCollection getDataRowCollection() {
        DataRowCollection rowCollection = null;
        if (this._control != null) {
            IDataSource dataSource = this._control.getDataSource();
            if (dataSource != null) {
                IData data = dataSource.getItems();
                if (data != null) {
                    DataTable dataTable = data.getData();
                    if (dataTable != null) {
                        rowCollection = dataTable.getRows();
                    }
                }
            }
        }
        return rowCollection;
    }

    /**
     * Builds a checkable column that copies the availability column's settings and header but
     * binds to Quantity as a decimal with a fixed width. It then records the current hidden, sort
     * and filter flags as the column's original values.
     */
    protected CheckableTextColumn createCheckableTextColumn(IColumnInfo availabilityColumn) {
        CheckableTextColumn newColumn = new CheckableTextColumn(availabilityColumn.getFieldMapping());

        newColumn.setComponentColumnId(availabilityColumn.getComponentColumnId());
        newColumn.setCanUserReorder(availabilityColumn.canUserReorder());
        newColumn.setCanUserResize(availabilityColumn.canUserResize());
        newColumn.setCanUserFilter(availabilityColumn.canUserFilter());
        newColumn.setCanUserSort(availabilityColumn.canUserSort());
        newColumn.setColumnId(availabilityColumn.getColumnId());
        newColumn.setIsFrozen(availabilityColumn.isFrozen());
        newColumn.setIsHidden(availabilityColumn.isHidden());
        newColumn.setIsReadOnly(availabilityColumn.isReadOnly());
        newColumn.setWidth(CheckableTextBoxWidth);
        newColumn.setMinWidth(-2);
        newColumn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        newColumn.setLevel(availabilityColumn.getLevel());
        newColumn.setParentMapping(availabilityColumn.getParentMapping());
        newColumn.setShowName(availabilityColumn.showName());
        newColumn.setShowSeparator(availabilityColumn.showSeparator());
        newColumn.setFormat(availabilityColumn.getFormat());
        newColumn.setIsEditable(availabilityColumn.isEditable());
        newColumn.setGroupingLevel(availabilityColumn.getGroupingLevel());
        newColumn.setFieldType(FieldType.Decimal);
        newColumn.setFieldMapping(QuantityDataSourceName);
        newColumn.setHeader(availabilityColumn.getHeader());
        newColumn.setUpOriginalValues(newColumn.isHidden(), newColumn.canUserSort(), newColumn.canUserFilter());

        ColumnAttributes columnAttributes = new ColumnAttributes();
        ColumnAttribute textSize = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(),
                Float.toString(9.8f));

        columnAttributes.add(textSize);

        ColumnAttribute textColor = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(),
                Integer.toString(Color.BLACK));

        columnAttributes.add(textColor);

        ColumnAttribute gravity = new ColumnAttribute(ColumnAttributeType.HorizontalGravity.getValue(),
                Integer.toString(Gravity.END));

        columnAttributes.add(gravity);

        ColumnAttribute rightPaddingAttribute = new ColumnAttribute(ColumnAttributeType.RightColumnPadding.getValue(),
                Integer.toString(6));

        columnAttributes.add(rightPaddingAttribute);
        newColumn.setColumnAttributes(columnAttributes);

        return newColumn;
    }

    /** Poprawia ustawienia widoczności listy produktów, aby uzyskać odpowiedni dla audytu widok. */
    private void setMergedView() throws Exception
    {
        // Name and Availability are hidden and Quantity is shown, before the columns are
        // rearranged below.
        this._control.setColumnVisibility("Name", false);
        this._control.setColumnVisibility(AvailabilityDataSourceName, false);
        this._control.setColumnVisibility(QuantityDataSourceName, true, true, true);

        IColumnInfo availabilityColumn = null;
        IColumnInfo unitColumn = null;
        IColumnInfo quantityColumn = null;
        Iterator<IColumnInfo> iterator = this._control.getColumnIterator();
        // The scan stops as soon as the Availability, Unit and Quantity columns are all found.
        while (iterator.hasNext() && (availabilityColumn == null || unitColumn == null || quantityColumn == null))
        {
            IColumnInfo column = iterator.next();

            // The Availability column is taken only when it is boolean. Unit and Quantity match by
            // mapping alone.
            if (column.getFieldMapping().equals(AvailabilityDataSourceName) && column.getFieldType() == FieldType.Bool)
            {
                availabilityColumn = column;
            }

            if (column.getFieldMapping().equals(UnitDataSourceName))
            {
                unitColumn = column;
            }

            if (column.getFieldMapping().equals(QuantityDataSourceName))
            {
                quantityColumn = column;
            }
        }

        if (availabilityColumn != null)
        {
             List<IColumnInfo> columns = this._control.getColumns();

            int availabilityColumnIndex = columns.indexOf(availabilityColumn);

            // When a Quantity column exists, the availability column is replaced in place by the
            // checkable quantity column at the same index.
            if (quantityColumn != null)
            {
                CheckableTextColumn newColumn = createCheckableTextColumn(availabilityColumn);

                columns.remove(availabilityColumnIndex);
                columns.add(availabilityColumnIndex, newColumn);
            }

            int insertingIndex;

            if (quantityColumn != null && unitColumn != null)
            {
                // The Unit column is stretched, and the audited columns go in front of it. For
                // [Name, Availability, Quantity, Unit], they land at index 3 and 4, and Unit moves
                // to index 5.
                unitColumn.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                insertingIndex = columns.indexOf(unitColumn);
            }
            else
            {
                // Without a Quantity or Unit column, the audited columns go at the
                // Availability column's index, and the original moves to the right.
                insertingIndex = availabilityColumnIndex;
            }

            if (quantityColumn != null)
            {
                // With a Quantity column, both audited columns are inserted under Quantity.
                // Otherwise only an audited availability column is inserted under Availability.
                columns.add(insertingIndex, createAuditingAvailabilityColumn(QuantityDataSourceName));
                columns.add(insertingIndex + 1, createAuditingQuantityColumn());
            }
            else
            {
                columns.add(insertingIndex, createAuditingAvailabilityColumn(AvailabilityDataSourceName));
            }
        }
        else
        {
            // Without a boolean Availability column, an audited availability column is added
            // before Unit, and only when both Quantity and Unit exist.
            if(quantityColumn != null && unitColumn != null)
            {
                List<IColumnInfo> columns = this._control.getColumns();

                unitColumn.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                int insertingIndex = columns.indexOf(unitColumn);
                columns.add(insertingIndex, createAuditingAvailabilityColumn(QuantityDataSourceName));
            }
        }

        // The available filters are updated before the columns are redrawn, so the filters reflect
        // the new column set.
        this._control.updateAvailableFilters();
        this._control.refreshColumns();
    }

    /** Metoda ustawia widoczność kolumn filtrów listy produktów na podstawie zbiorów produktów przypisanych do dokumentu. */
    private void setupFiltersFromProductScopes() throws Exception
    {
        // The IsObligatory column gets isNoAction as its first flag. Its second flag is true when
        // a scope action is set or the column is a default filter. For example, with a null scope
        // action the flags are true and isDefaultFilter. IsListing follows the same pattern with
        // the listing availability negated.
        if (this._control != null && this._document != null)
        {
            ProductScopeAction scopeAction = this._document.getProductScopeAction();
            boolean isNoAction = scopeAction == null || scopeAction.equals(ProductScopeAction.NoAction);

            this._control.setColumnVisibility(IsObligatoryColumnMapping, isNoAction,
                    !isNoAction || this._control.isDefaultFilter(IsObligatoryColumnMapping));

            boolean isListingFilterAvailable = this._document.isListingFilterAvailable();

            this._control.setColumnVisibility(IsListingColumnMapping, !isListingFilterAvailable,
                    isListingFilterAvailable || this._control.isDefaultFilter(IsListingColumnMapping));

            // The InventoryQuantity column is always hidden, whatever the scopes are.
            this._control.setColumnVisibility(InventoryQuantityDataSourceName, false);
            this._control.updateAvailableFilters();
            this._control.refreshColumns();
        }
    }

    /**
     * Assigned once in the constructor from the document definition. The scan handlers use it to
     * choose how an unmatched code is handled.
     */
    final DocumentDetailLevel _detailLevel;
}
