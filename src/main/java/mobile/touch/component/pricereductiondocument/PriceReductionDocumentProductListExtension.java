/*
 * Drives a multi-row list for a price-reduction document and keeps the list rows and the
 * document's selected line in step. The list's selection, row-change, before-filter and scan
 * events load the line behind the tapped row, write edited quantities back into it, and then
 * re-display its prices, reduction percent, unit, budget state and scope colours. When the
 * document definition allows product multiplication, rows form a two-level tree. Each catalog
 * entry has one master row at level 0 and child rows at level 1, each child tied to a line that
 * gets a negative temporary id, and the master's quantity is the sum of its children's pseudo
 * quantities. Column indexes are cached on first use, and a disable counter stops row edits from
 * being pushed back into the line while the extension writes rows itself.
 */
package mobile.touch.component.pricereductiondocument;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.ColumnType;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnErrorDetected;
import zallatia.common.RoundUtils;
import zallatia.common.SortDirection;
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
import zallatia.controls.Application;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.contextmenu.ContextMenuItem;
import zallatia.controls.events.OnBeforeApplyFilter;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.OnFoundedItem;
import zallatia.controls.multirowlist.OnScannedCode;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.component.basicdocument.AttributeValueValidator;
import mobile.touch.component.basicdocument.DocumentValidationManager;
import mobile.touch.component.basicdocument.FullAmountValidator;
import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.core.TouchApplication;
import mobile.touch.core.activity.ContainerActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLine;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLineEx;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.productscope.ProductScopePresentationMode;
import mobile.touch.domain.entity.productscope.ProductScopePresentationSet;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.repository.productscope.ProductScopePresentationSetRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.UnitCalculator;

import neon.core.DynamicColumnsManager;
import neon.core.NotificationManager;
import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;
import neon.core.service.NeonBinaryService;

/**
 * The document is resolved in the constructor, and the list control only after setupControl runs,
 * so most members assume both exist before they are called.
 */
public class PriceReductionDocumentProductListExtension
    extends DocumentProductListExtension
{
    /**
     * Field mappings of the list's data columns, used as keys for DataRow.setValue and
     * getValueAs*; a row built here gets values only for columns whose mapping matches one of
     * these names.
     */
    private static final String WasInspectedColumnMapping = "WasInspected";
    private static final String PriceReductionDocumentLineIdColumnMapping = "PriceReductionDocumentLineId";
    private static final String FontColorColumnMapping = "FontColor";
    private static final String MentionIconIdColumnMapping = "MentionIconId";
    private static final String BackgroundColorColumnMapping = "BackgroundColor";
    private static final String ActivateActionButtonColumnMapping = "ActivateActionButton";
    private static final String ListRowEditableColumnMapping = "ListRowEditable";
    private static final String UnitColumnMapping = "Unit";
    private static final String UnitIdColumnMapping = "UnitId";
    private static final String ProductIdColumnMapping = "ProductId";
    private static final String QuantityColumnMapping = "Quantity";
    /**
     * Entity ids compared with DynamicColumnProperties.getSourceId in
     * refreshDocumentLineAttributesInDataSource to tell attribute columns from product-scope-type
     * columns.
     */
    private static final int AttributeEntityId = EntityType.Attribute.getValue();
    private static final int ProductScopeTypeEntityId = EntityType.ProductScopeType.getValue();
    /**
     * Component ids returned by getQuickProductUnitChangeComponentId: the first when the
     * definition allows multiplication, the second otherwise.
     */
    private static final int MultiplicationQuickProductUnitChangeComponentId = 82968;
    private static final int QuickProductUnitChangeComponentId = 82960;
    /**
     * Entity looked up first in findDocumentEntity; the generic DocumentEntity below is the
     * fallback when the container holds no element of this type.
     */
    private static final Entity PriceReductionDocumentEntity = EntityType.PriceReductionDocument.getEntity();
    /**
     * Dialog title used by showErrorMessage for every message raised through _errorDetected.
     */
    private static final String InformationTranslate =
        Dictionary.getInstance().translate("4303c028-5fd4-4b9b-8391-e3c3355e6ac8",
            "Informacja", ContextType.UserMessage);
    /**
     * Flag copied from the line into each new row and read back in handleSelectedProduct, where a
     * missing value becomes 0.
     */
    protected static final String IsEditFromRestrictionColumnMapping = "EditFromRestriction";
    private static final String IsEditableColumnMapping = "IsEditable";
    private static final String LevelIdColumnMapping = "LevelId";
    private static final String ParentIdColumnMapping = "ParentId";
    private static final String RowIdColumnMapping = "RowId";
    /**
     * Row flag from the product scope repository: 1 means the product is in a listing, 0 means it
     * is outside. The context menu, the IsListing filter and deleteRowForDeletedLine all read it.
     */
    protected static final String IsListingColumnMapping = "IsListing";

    private static final String ProductCatalogEntryIdColumnMapping = "ProductCatalogEntryId";
    private static final String SequenceColumnMapping = "Sequence";
    private static final String NameColumnMapping = "Name";
    /**
     * Scope id string read from a row and handed to createNewDocumentLine when a line has to be
     * created for that row.
     */
    protected static final String ProductScopesIdsColumnMapping = "ProductScopeIds";

    /**
     * Values offered by the IsListing filter picker; setupInListingFilter starts the list filtered
     * to YesFilterValue, and PlannedFilterValue is offered only when some product scope has
     * scheduling.
     */
    protected static final String YesFilterValue = "1";
    protected static final String NoFilterValue = "0";
    protected static final String PlannedFilterValue = "2";
    private static final String BudgetStateColumnMapping = "BudgetState";
    private static final String BarCodeListColumnMapping = "BarCodeList";
    /**
     * Decimal places allowed when typing a quantity; updateQuantityPrecisionForLine writes 3 for a
     * divisible unit and 0 otherwise.
     */
    protected static final String QuantityPrecisionColumnMapping = "QuantityPrecision";

    private static final String ReductionPercentColumnMapping = "ReductionPercent";
    private static final String EndPriceColumnMapping = "EndPrice";
    private static final String StartPriceColumnMapping = "StartPrice";

    private static final String SelectActionTranslate = Dictionary.getInstance().translate(
        "acf5dc2d-1d1b-4bcc-ad04-5b5424a19f9a", "Wybierz akcję", ContextType.UserMessage);
    private static final String DeleteTranslate = Dictionary.getInstance().translate(
        "fc31e5d8-09da-41bc-b358-ce2787d9f8ff", "Usuń", ContextType.UserMessage);

    /**
     * Set once in findDocumentEntity, before anything else in the constructor; every later method
     * dereferences it without a null check.
     */
    private PriceReductionDocument _document;
    /**
     * Rows created or touched by this extension; rows are added when built and the set is emptied
     * only in updateWasInspectedFilter, and only when deferred rows were pending.
     */
    protected Set<DataRow> _editingRowCollection = new HashSet<>();
    /// Lista elementow, ktore zostaly zwiekszone/zmienione pod wplywem ostatniego skanu
    private List<Integer> _changedValueItemIds = new ArrayList<>();
    /// Wartość parametru określającego zachowanie po skanie
    private Integer _afterScanParamValue;
    /// Czy definicja dokumentu pozwala na mnożenie produktów
    private boolean _allowMultiplication;

    /**
     * Set true on activity pause, after the quick unit combo was disconnected; onResume reconnects
     * once and clears it, and rewriteValues also clears it.
     */
    private boolean _connectQuickComboAfterRefresh = false;
    /**
     * Binary data id of the delete icon, loaded through NeonBinaryService when the context menu is
     * first built.
     */
    private static final int DeleteIconBinaryDataId = 1514;
    private static final Entity DocumentEntity = EntityType.Document.getEntity();
    private static final String PlannedFilterValueName =
        Dictionary.getInstance().translate("517ef591-dd66-4692-b481-d77c40a31c2c",
            "Planowane", ContextType.UserMessage);

    private static final String NoFilterValueName =
        Dictionary.getInstance().translate("f0835317-1778-4df6-99a9-7a957da943bf",
            "Nie", ContextType.UserMessage);
    private static final String YesFilterValueName =
        Dictionary.getInstance().translate("7c536338-f18e-4e53-b453-84b766bdeba8",
            "Tak", ContextType.UserMessage);

    /// kontekstowe menu kontrolki
    private ContextMenu _contextMenu = null;

    /**
     * Serial number of the last scan; findUnitByCode compares unit barcodes with it when a scan
     * raises a quantity from zero.
     */
    private String _scannedBarCode;
    /**
     * Catalog entry id to list of divisible unit ids, loaded once by isUnitDivisible for the first
     * marker definition and catalog it is called with, then reused.
     */
    private Map<Integer, List<Integer>> _divisibleUnits = null;
    /**
     * Column positions filled together by createIndexes on its first call with a non-null
     * collection; they are only meaningful after that, so each reader calls createIndexes first.
     */
    private int _groupingLevelColumnIndex;
    private int _productCatalogEntryIdColumnIndex;
    private int _priceReductionDocumentLineIdColumnIndex;
    /// Indeks kolumny liniowej ProductId
    private int _productIdColumnIndex;
    private int _backgroundColorColumnIndex;
    private int _fontColorColumnIndex;
    private int _mentionIconIdColumnIndex;
    private int _quantityColumnIndex;
    /// Indeks kolumny liniowej AktywujPrzyciskAkcji
    private int _activateActionButtonColumnIndex;
    /**
     * Guards createIndexes so the positions are computed once and later collections reuse them.
     */
    private boolean _isIndexesCreated = false;
    /**
     * Set by setupInListingFilter once the default IsListing filter is applied, so later refreshes
     * do not re-apply it over the user's choice.
     */
    private boolean _isListingFilterCreated = false;
    private int _listRowEditableColumnIndex;
    /**
     * Static, so the value written by the most recent afterInitialization is seen by every
     * instance; when true, refreshListIfCanAddOnlyOneProduct locks all rows except the first one
     * with a non-zero quantity.
     */
    private static boolean _canAddOnlyOneProduct = false;
    /**
     * True only while rewriteQuantity runs; the Quantity branch of _dataRowChanged skips
     * validation while it is set.
     */
    private boolean _isRewritingInProgress = false;
    /**
     * Next temporary line id for multiplied lines; getNextFakeLineId hands out -1, then -2, -3 and
     * so on, so ids are negative and distinct within this instance.
     */
    private Integer _nextFakeLineId = -1;
    /**
     * Grouping mappings read from the control in afterInitialization: the level column (0 master,
     * 1 child) and the parent column that links a child to its master's RowId.
     */
    private String _groupingLevelMapping;
    
    private String _groupingParentMapping;
    /**
     * Presentation sets by product id, loaded lazily by deteremineScopesColors; a non-null
     * repository marks the map as already loaded, even when the map came back null.
     */
    private Map<Integer, List<ProductScopePresentationSet>> _productScopePresentationSetMap = null;
    private ProductScopePresentationSetRepository _productScopePresentationSetRepository = null;
    private ProductScopeRepository _productScopeRepository = null;
    /**
     * Nesting counter for disableRewriteEntityValues and enableRewriteEntityValues; row edits
     * reach rewriteEntityValues only while it is zero.
     */
    private int _rewriteEntityValuesDisableCount = 0;
    /// Indeks kolumny zakresu produktow
    private int _productScopesIdsColumnIndex;
    /**
     * Rows whose WasInspected value must be recomputed; filled instead of writing directly while a
     * WasInspected filter is set, and drained by updateWasInspectedFilter before the next filter
     * apply.
     */
    private List<DataRow> _rowsToRefreshWasInscpectedFilter = new ArrayList<DataRow>();

    /// Delegat obslugi aktualizowania listy, przy zmianie danych linii dokumentu.
    private final OnValueChanged _onLineChanged = new OnValueChanged()
    {
        // Registered on the selected line in findDocumentEntity and re-attached after
        // deleteSelectedLine persists, so each line change re-syncs the list through
        // rewriteValues.
        @Override
        public void changed()
            throws Exception
        {
            rewriteValues();
        }
    };
    /// Delegat obsługi dokładania nowej linii.
    protected OnValueChanged _onAddLine = new OnValueChanged()
    {
        // Registered on the document in findDocumentEntity; a line added on the document side gets
        // its row through addNewLine.
        @Override
        public void changed()
            throws Exception
        {
            addNewLine();
        }
    };

    /// Przechwytuje błędy wykryte w obiekcie dokumentu.
    private OnErrorDetected _errorDetected = new OnErrorDetected()
    {
        // Registered on the document in findDocumentEntity so document errors appear as a dialog
        // on the current activity.
        @Override
        public void error(String message)
            throws Exception
        {
            showErrorMessage(message);
        }
    };

    /// Konstruktor.
    public PriceReductionDocumentProductListExtension(IComponent component)
        throws Exception
    {
        // findDocumentEntity must run right after super, since the listener below and every later
        // call rely on _document; it throws LibraryException when the detail level is not Product.
        super(component);
        findDocumentEntity();

        // Inicjalizacja listenera zmiany stanu aktywności.
        ContainerActivity activity = (ContainerActivity)this._component.getActivity();

        // Ties the quick unit combo to the activity life cycle: on pause the combo is detached and
        // a reconnect is requested, and on resume it is reattached to the then-selected line.
        activity.addOnActivityStateChanged(new OnActivityStateChanged()
        {

            @Override
            public void onCreate(Bundle bundle)
            {
                // Ignorowane operacje.
            }

            @Override
            public void onStart()
            {
                // Ignorowane operacje.
            }

            @Override
            public void onResume()
            {
                // Does nothing unless onPause set _connectQuickComboAfterRefresh before this
                // resume.
                reconnectQuickUnitChangeComboWithSelectedLine();
            }

            @Override
            public void onPause()
            {
                try
                {
                    // Failures are handled here so the flag below is still set and the reconnect
                    // still happens on resume.
                    disconnectQuickUnitChangeComboWithSelectedLine();
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }

                PriceReductionDocumentProductListExtension.this._connectQuickComboAfterRefresh = true;
            }

            @Override
            public void onStop()
            {
                // Ignorowane operacje.
            }

            @Override
            public void onDestroy()
            {
                // Ignorowane operacje.
            }

            @Override
            public void onLowMemory()
            {
                // Ignorowane operacje.
            }
        });
    }

    /**
     * Only the Refresh action has follow-up work; afterRefresh re-syncs every row once the list
     * data is reloaded.
     */
    @Override
    public void afterAction(EntityData data, int actionId)
        throws Exception
    {
        if (actionId == ActionType.Refresh.getValue())
        {
            afterRefresh();
        }
    }

    /**
     * Calls nest: two disables need two enables before row edits are rewritten into the line
     * again.
     */
    @Override
    protected void disableRewriteEntityValues()
    {
        _rewriteEntityValuesDisableCount++;
    }

    /**
     * Clamped at zero because _dataRowChanged tests for exactly zero; an extra enable would
     * otherwise leave the count at -1 and keep rewriting off until a later disable brought it
     * back.
     */
    @Override
    protected void enableRewriteEntityValues()
    {
        _rewriteEntityValuesDisableCount--;
        if (_rewriteEntityValuesDisableCount < 0)
        {
            _rewriteEntityValuesDisableCount = 0;
        }
    }

    /**
     * Wires the control after the component is built. Scan listeners are added only when app
     * parameter 19 holds a value below -2911, for example -2912, which handleFoundedItem then also
     * uses to raise quantities. App parameter 40 equal to -2950 switches on the one-product lock.
     * A missing or empty parameter leaves the defaults untouched.
     */
    @Override
    public void afterInitialization()
        throws Exception
    {
        if (_component != null)
        {
            setupControl();

            this._control.setOnSelectedChanged(_selectedChanged);
            this._control.setDataRowChanged(_dataRowChanged);
            this._control.setDefaultNumericValue(null);
            this._control.setBeforeApplyFilter(new OnBeforeApplyFilter()
            {
                @Override
                public void beforeApplyFilter()
                    throws Exception
                {
                    // Deferred WasInspected values are written just before the filter runs, so the
                    // filter sees the current quantities.
                    updateWasInspectedFilter();
                }
            });
            //Sprawdzenie skanu.
            AppParameterValueManager instance = AppParameterValueManager.getInstance();
            // Integer.valueOf throws NumberFormatException on a non-numeric parameter value, and
            // that ends afterInitialization.
            IAppParameterValue paramValue =
                instance.getAppParameterValue(19, this._document.getDocumentDefinitionId(),
                    this._document.getClientPartyRoleId());
            if (paramValue != null && paramValue.hasValue())
            {
                String strValue = paramValue.getValue();

                if (strValue != null)
                {
                    this._afterScanParamValue = Integer.valueOf(strValue);
                    if (this._afterScanParamValue.intValue() < -2911)
                    {
                        this._control.setOnScannedCode(_scannedCode);
                        this._control.setOnFoundedItem(_foundedItem);
                    }
                }
            }
            //Sprawdzenie, czy mozna dodac tylko jeden produkt
            paramValue =
                instance.getAppParameterValue(40, this._document.getDocumentDefinitionId(),
                    this._document);
            if (paramValue != null && paramValue.hasValue())
            {
                String strValue = paramValue.getValue();
                if (strValue != null)
                {
                    Integer parameterValue = Integer.valueOf(strValue);
                    _canAddOnlyOneProduct = parameterValue.intValue() == -2950;
                }
            }

            if (this._document.ifHideDocumentLineDetails())
            {
                // The action button layout is hidden when the document hides line details.
                this._control.hideActionButtonLayout(true);
            }

            // The grouping mappings must be read before any call to createIndexes, which looks up
            // the level column through _groupingLevelMapping.
            _groupingLevelMapping = _control.getGroupingLevelMapping();
            _groupingParentMapping = _control.getGroupingParentMapping();
            _control.refreshColumns();
            // WasInspected is filtered on child rows too, and IsListing gets its fixed picker
            // values before the first refresh applies the default filter.
            this.setupWasInspectedColumnFilter();
            initializeIsListingFilter();

            IColumnInfo unitColumnInfo = this.findUnitColumnInfo();
            if (unitColumnInfo != null)
            {
                // Only the master-level Unit column gets the ":" suffix; findUnitColumnInfo
                // returns null when no such column exists.
                unitColumnInfo.setSuffix(":");
            }
            
            if (_document != null)
            {
	            // sprawdzenie parametru powrotu fokusu po wyczyszczeniu filtra tekstowego
	            Integer returnFocusAfterTextFilterClear = _document.getReturnFocusAftertextFilterClear();
	            // Only the exact value 1 enables fast keyboard showing after the text filter is
	            // cleared; null or any other value leaves it off.
	            if (returnFocusAfterTextFilterClear != null &&
	                returnFocusAfterTextFilterClear.intValue() == 1)
	            {
	                _control.setEnableFastKeybordShow(true);
	            }
            }
        }
    }

    @Override
    public void afterInitializeChildren()
        throws Exception
    {
        super.afterInitializeChildren();
    }

    @Override
    public void afterObjectPropertiesSet()
        throws Exception
    {
        // setupControl returns at once when the control exists, so calling it here and in
        // afterInitialization is harmless; the list's add buttons are shown only when the document
        // allows adding products outside the scope.
        setupControl();

        this._control.setShowListButtons(this._document.isAddingOutsideScopeAvailable());
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData data)
        throws Exception
    {
        // Returns null, so component data is not replaced here.
        return null;
    }

    @Override
    public void beforeAction(EntityData data, Action action)
        throws Exception
    {
    }

    /**
     * A long click opens the delete context menu only when multiplication or out-of-scope adding
     * is enabled. With levelId 1 any child row qualifies. With levelId 0 the row qualifies only if
     * out-of-scope adding is on, IsListing is 0 and multiplication is off. An action button click
     * instead selects the row's line.
     */
    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
        throws Exception
    {
        if (actionTypeIds.contains(ObservableActionType.LongClick.getValue()))
        {
            //showContextMenu
            if (_allowMultiplication || this._document.isAddingOutsideScopeAvailable())
            {
                DataRow selectedRow = this.getSelectedRow();
                if (selectedRow != null)
                {
                    Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);
                    Integer inListing = selectedRow.getValueAsInt(IsListingColumnMapping);
                    boolean showMenu = (levelId != null && levelId.compareTo(0) != 0) ||
                        ((this._document.isAddingOutsideScopeAvailable() && inListing != null && inListing.equals(0) && (!_allowMultiplication || levelId.compareTo(0) != 0)));
                    if (showMenu)
                    {
                        // The menu is built on first use and then reused for every later long
                        // click.
                        if (_contextMenu == null)
                        {
                            initilaizeContextMenu();
                        }

                        _contextMenu.show();
                    }
                }
            }
        }
        else if (actionTypeIds.contains(ObservableActionType.ActionButtonClick.getValue()))
        {
            // Loads or creates the line for the selected row, then marks it to re-read its values
            // from the line before the next quantity rewrite.
            this.handleSelectedProduct();
            PriceReductionDocumentLineEx lineEx = this._document.getSelectedLine();
            lineEx.setShouldRewriteValuesFromLine(true);
        }
    }

    /**
     * Appends a level-0 master row for the line's catalog entry, with quantity, unit, line id and
     * prices left null, so the amounts come from its children. RowId is the catalog entry id as
     * text, e.g. "1234", which children later carry in their parent column. The row joins
     * _editingRowCollection and the table is re-sorted. Returns null when the data source or its
     * items are missing.
     */
    public DataRow createMasterRowInDataSource(PriceReductionDocumentLine line)
        throws Exception
    {
        DataRow masterRow = null;
        IDataSource dataSource = this._control.getDataSource();

        if (dataSource != null)
        {
            IData data = dataSource.getItems();

            if (data != null)
            {
                DataTable dataTable = data.getData();
                DataColumnCollection columns = dataTable.getColumns();
                int columnCount = columns.size();
                // An all-null array sized to the column count, so loadDataRow appends a blank row
                // that the setValue calls below fill.
                Object[] rowContent = new Object[columnCount];

                masterRow = dataTable.loadDataRow(rowContent);

                Integer productCatalogEntryId = line.getProductCatalogEntryId();
                String name = line.getProductName();
                Integer productId = line.getProductId();

                // find_2 is dereferenced right away, so a catalog entry must exist for the line's
                // id.
                ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);
                Integer sequence = productCatalogEntry.getSequence();
                if (_productScopeRepository == null)
                {
                    _productScopeRepository = new ProductScopeRepository(null);
                }

                List<ProductScope> productScopeList = _document.getProductScopeList();
                // Only the first element of the pair, the listing flag, is used here.
                Pair<Integer, Integer> isProductInListingOrIsObligatory =
                    _productScopeRepository.getIsProductInListingOrIsObligatory(productId, productScopeList);

                Integer isListing = isProductInListingOrIsObligatory.first;

                String barCodeList = productCatalogEntry.getBarCodeList();

                StringBuilder rowIdBuilder = new StringBuilder();
                rowIdBuilder.append(productCatalogEntryId);
                String rowId = rowIdBuilder.toString();

                masterRow.setValue(ProductCatalogEntryIdColumnMapping, productCatalogEntryId);
                masterRow.setValue(NameColumnMapping, name);
                masterRow.setValue(QuantityColumnMapping, null);
                masterRow.setValue(ActivateActionButtonColumnMapping, 1);
                masterRow.setValue(ListRowEditableColumnMapping, 1);
                masterRow.setValue(IsEditFromRestrictionColumnMapping, line.getIsEditFromRestriction());

                masterRow.setValue(UnitColumnMapping, null);
                masterRow.setValue(UnitIdColumnMapping, null);
                masterRow.setValue(WasInspectedColumnMapping, null);
                masterRow.setValue(ProductIdColumnMapping, productId);
                masterRow.setValue(PriceReductionDocumentLineIdColumnMapping, null);
                masterRow.setValue(LevelIdColumnMapping, 0);
                masterRow.setValue(RowIdColumnMapping, rowId);
                masterRow.setValue(ParentIdColumnMapping, null);
                masterRow.setValue(IsEditableColumnMapping, 0);
                masterRow.setValue(StartPriceColumnMapping, null);
                masterRow.setValue(EndPriceColumnMapping, null);
                masterRow.setValue(ReductionPercentColumnMapping, null);

                masterRow.setValue(SequenceColumnMapping, sequence);
                masterRow.setValue(BarCodeListColumnMapping, barCodeList);
                masterRow.setValue(QuantityPrecisionColumnMapping, null);
                masterRow.setValue(IsListingColumnMapping, isListing);
                masterRow.setValue(FontColorColumnMapping, null);
                masterRow.setValue(BackgroundColorColumnMapping, null);
                masterRow.setValue(MentionIconIdColumnMapping, null);

                // Attribute and scope-type columns are filled before the colours; passing true
                // applies the master background colour.
                this.refreshDocumentLineAttributesInDataSource(masterRow, line, productCatalogEntry);
                //Kolory grupujace
                this.deteremineScopesColors(masterRow, productId, true);

                this._editingRowCollection.add(masterRow);

                // Without a sort chosen on the control, the table falls back to Sequence
                // ascending, so a new row lands at its catalog position rather than at the end.
                String sortFieldMapping = this._control.getSortMapping();
                SortDirection sortDirection = this._control.getSortDirection();
                // Jesli nie ma sortowania to ustawiamy domyslne
                if (sortFieldMapping == null)
                {
                    sortFieldMapping = SequenceColumnMapping;
                    sortDirection = SortDirection.Ascending;
                }
                LinkedHashMap<String, Pair<ColumnType, SortDirection>> sortMap =
                    new LinkedHashMap<String, Pair<ColumnType, SortDirection>>();
                sortMap.put(sortFieldMapping, Pair.create(ColumnType.Unknown, sortDirection));

                dataSource.getItems().getData().sortData(sortMap);
            }
        }

        return masterRow;
    }

    /**
     * Adds a level-1 child row for a multiplied line by copying sourceRow, the master, and gives
     * the line the next temporary id. With catalog entry 1234 and id -1 the RowId becomes
     * "1234_-1" and the parent column "1234". Callers wrap this in disableRewriteEntityValues so
     * the row writes are not pushed back into the line.
     */
    public DataRow createRowInDataSourceForProductMultiplication(PriceReductionDocumentLineEx documentLine,
        DataRow sourceRow)
        throws Exception
    {
        DataRow newRow = this.createRowInDataSourceForProductMultiplication(sourceRow);

        // The temporary id is stored on the line before the row is built, so afterRefresh and
        // handleSelectedProduct can find the line again from the row's
        // PriceReductionDocumentLineId.
        Integer priceReductionDocumentLineId = getNextFakeLineId();
        documentLine.setPriceReductionDocumentLineId(priceReductionDocumentLineId);

        Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
        String rowId = this.buildRowId(productCatalogEntryId, priceReductionDocumentLineId);

        this._editingRowCollection.add(newRow);
        updateRowValues(newRow, documentLine, productCatalogEntryId, priceReductionDocumentLineId, rowId);
        this.refreshDocumentLineAttributesInDataSource(newRow, documentLine, null);
        //Kolory grupujace
        this.deteremineScopesColors(newRow, documentLine.getProductId(), false);

        return newRow;
    }

    /**
     * Appends a single row for a product added outside the scope when multiplication is off.
     * Unlike a master row it has no level, is editable, and shows the line's unit and prices. The
     * quantity is copied only when it is positive, so a zero or null line quantity leaves the cell
     * empty. Like the master row it is added to _editingRowCollection and the table is re-sorted.
     */
    public DataRow createRowInDataSourceForProductOutsideTheScope(PriceReductionDocumentLineEx line)
        throws Exception
    {
        DataRow newRow = null;
        IDataSource dataSource = this._control.getDataSource();

        if (dataSource != null)
        {
            IData data = dataSource.getItems();

            if (data != null)
            {
                DataTable dataTable = data.getData();
                DataColumnCollection columns = dataTable.getColumns();
                int columnCount = columns.size();
                Object[] rowContent = new Object[columnCount];

                newRow = dataTable.loadDataRow(rowContent);

                Integer productCatalogEntryId = line.getProductCatalogEntryId();
                String name = line.getProductName();
                Integer productId = line.getProductId();

                ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);
                Integer sequence = productCatalogEntry.getSequence();
                if (_productScopeRepository == null)
                {
                    _productScopeRepository = new ProductScopeRepository(null);
                }

                List<ProductScope> productScopeList = _document.getProductScopeList();
                Pair<Integer, Integer> isProductInListingOrIsObligatory =
                    _productScopeRepository.getIsProductInListingOrIsObligatory(productId, productScopeList);

                Integer isListing = isProductInListingOrIsObligatory.first;

                String barCodeList = productCatalogEntry.getBarCodeList();

                StringBuilder rowIdBuilder = new StringBuilder();
                rowIdBuilder.append(productCatalogEntryId);
                String rowId = rowIdBuilder.toString();

                newRow.setValue(ProductCatalogEntryIdColumnMapping, productCatalogEntryId);
                newRow.setValue(NameColumnMapping, name);
                newRow.setValue(ActivateActionButtonColumnMapping, 1);
                newRow.setValue(ListRowEditableColumnMapping, 1);
                newRow.setValue(IsEditFromRestrictionColumnMapping, line.getIsEditFromRestriction());

                newRow.setValue(UnitColumnMapping, line.getUnitName());
                newRow.setValue(UnitIdColumnMapping, line.getUnitId());
                newRow.setValue(WasInspectedColumnMapping, null);
                newRow.setValue(ProductIdColumnMapping, productId);
                newRow.setValue(PriceReductionDocumentLineIdColumnMapping, null);
                newRow.setValue(LevelIdColumnMapping, null);
                newRow.setValue(RowIdColumnMapping, rowId);
                newRow.setValue(ParentIdColumnMapping, null);
                newRow.setValue(IsEditableColumnMapping, 1);

                newRow.setValue(SequenceColumnMapping, sequence);
                newRow.setValue(BarCodeListColumnMapping, barCodeList);
                newRow.setValue(QuantityPrecisionColumnMapping, null);
                newRow.setValue(IsListingColumnMapping, isListing);
                newRow.setValue(FontColorColumnMapping, null);
                newRow.setValue(BackgroundColorColumnMapping, null);
                newRow.setValue(MentionIconIdColumnMapping, null);

                updateDisplayedValues(newRow, line);
                
                // Only a positive quantity is shown; zero and null both appear as an empty cell.
                BigDecimal rowQuantity = null;
                // Jesli domyslnie linia ma ilosc przypisujemy ja
                BigDecimal quantity = line.getQuantity();
                if (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0)
                {
                    rowQuantity = quantity;
                }
                newRow.setValue(QuantityColumnMapping, rowQuantity);
                
                this.refreshDocumentLineAttributesInDataSource(newRow, line, productCatalogEntry);
                //Kolory grupujace
                this.deteremineScopesColors(newRow, productId, true);

                this._editingRowCollection.add(newRow);

                String sortFieldMapping = this._control.getSortMapping();
                SortDirection sortDirection = this._control.getSortDirection();
                // Jesli nie ma sortowania to ustawiamy domyslne
                if (sortFieldMapping == null)
                {
                    sortFieldMapping = SequenceColumnMapping;
                    sortDirection = SortDirection.Ascending;
                }
                LinkedHashMap<String, Pair<ColumnType, SortDirection>> sortMap =
                    new LinkedHashMap<String, Pair<ColumnType, SortDirection>>();
                sortMap.put(sortFieldMapping, Pair.create(ColumnType.Unknown, sortDirection));

                dataSource.getItems().getData().sortData(sortMap);
            }
        }

        return newRow;
    }

    /**
     * Returns the first row, in fullIterator order, whose catalog entry id matches and whose level
     * is exactly 0, or null when none exists or the collection is null. createIndexes runs before
     * the loop because the cached column positions are read inside it.
     */
    public DataRow findMasterRowInDataSource(Integer productCatalogEntryId)
        throws NumberFormatException
    {
        DataRow result = null;

        IDataSource dataSource = _control.getDataSource();
        DataRowCollection collection = dataSource.getDataRowCollection();

        if (collection != null)
        {
            Iterator<DataRow> iterator = collection.fullIterator();

            this.createIndexes(collection);

            while (iterator.hasNext() && result == null)
            {
                DataRow dataRow = iterator.next();
                Integer value = dataRow.getValueAsInt(_productCatalogEntryIdColumnIndex);
                Integer levelId = dataRow.getValueAsInt(_groupingLevelColumnIndex);

                if (value != null && value.equals(productCatalogEntryId) && levelId != null
                    && levelId.equals(0))
                {
                    result = dataRow;
                }
            }
        }

        return result;
    }

    /**
     * Counts level-1 rows for the catalog entry; deleteRowForDeletedLine uses a result of 0 to
     * know that the last child of a master was removed.
     */
    public int getSlaveRowCountInDataSource(Integer productCatalogEntryId)
        throws NumberFormatException
    {
        int result = 0;

        IDataSource dataSource = _control.getDataSource();
        DataRowCollection collection = dataSource.getDataRowCollection();

        if (collection != null)
        {
            Iterator<DataRow> iterator = collection.fullIterator();

            this.createIndexes(collection);

            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();
                Integer value = dataRow.getValueAsInt(_productCatalogEntryIdColumnIndex);
                Integer levelId = dataRow.getValueAsInt(_groupingLevelColumnIndex);

                if (value != null && value.equals(productCatalogEntryId) && levelId.equals(1))
                {
                    result++;
                }
            }
        }

        return result;
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    /**
     * Fills the dynamic columns of a row. An attribute column takes the line's value and falls
     * back to the catalog entry's value when the line has none and an entry was passed; when both
     * are missing the cell is left as is. A product-scope-type column gets 1 or 0 depending on
     * whether the row's product is in the first scope of that type.
     */
    public void refreshDocumentLineAttributesInDataSource(DataRow row, PriceReductionDocumentLine line,
        ProductCatalogEntry productCatalogEntry)
        throws Exception
    {
        Iterator<IColumnInfo> iterator = _control.getColumnIterator();

        while (iterator.hasNext())
        {
            IColumnInfo item = iterator.next();

            DynamicColumnProperties dynamicColumnProperties = item.getDynamicColumnProperties();

            if (dynamicColumnProperties != null)
            {
                if (dynamicColumnProperties.getSourceId() == AttributeEntityId)
                {
                    int attributeId = dynamicColumnProperties.getSourceElementId();
                    AttributeValue attributeValue = line.getAttributeValue(attributeId);

                    if (attributeValue == null && productCatalogEntry != null)
                    {
                        attributeValue = productCatalogEntry.getAttributeValue(attributeId);
                    }

                    this.setAttributeValue(row, attributeId, attributeValue);
                }
                else if (dynamicColumnProperties.getSourceId() == ProductScopeTypeEntityId)
                {
                    int productScopeTypeId = dynamicColumnProperties.getSourceElementId();
                    this.setInScopeTypeValue(row, productScopeTypeId);
                }
            }
        }
    }

    /**
     * Empty, as isReplaceAction always returns false here.
     */
    @Override
    public void replacedDoAction(EntityData data, int actionId)
    {
    }

    /**
     * Picks one of two fixed component ids depending on whether the definition allows
     * multiplication.
     */
    @Override
    protected int getQuickProductUnitChangeComponentId()
    {
        return _allowMultiplication
            ? MultiplicationQuickProductUnitChangeComponentId
            : QuickProductUnitChangeComponentId;
    }

    @Override
    @Nullable
    protected Document getDocument()
    {
        return this._document;
    }

    /**
     * Returns null when the control has not been set up yet or has no data source.
     */
    protected DataRowCollection getDataRowCollection()
    {
        DataRowCollection result = null;

        if (this._control != null)
        {
            IDataSource dataSource = this._control.getDataSource();

            if (dataSource != null)
            {
                result = dataSource.getDataRowCollection();
            }
        }

        return result;
    }

    /**
     * Dodaje do listy wiersz dla nowej linii dokumentu.
     * W trybie mnożenia produktów tworzy w razie potrzeby wiersz-matkę i dokłada pod nim wiersz linii.
     */
    protected void addNewLine()
        throws Exception
    {
        // Selection is cleared up front and set again to the new row at the end, so the later
        // refreshes work on the added row.
        IDataSource dataSource = this._control.getDataSource();

        dataSource.clearSelectedItems();

        DataRow newRow;
        PriceReductionDocumentLineEx newLine = this._document.getSelectedLine();

        if (newLine != null)
        {
            Integer productCatalogEntryId = newLine.getProductCatalogEntryId();
            if (_allowMultiplication)
            {
                // With multiplication a child needs a master row; a new master row gets its budget
                // state before the child is copied from it.
                DataRow masterRow = this.findMasterRowInDataSource(productCatalogEntryId);
                if (masterRow == null)
                {
                    // Brak wiersza-matki dla produktu - tworzymy go.
                    masterRow = createMasterRowInDataSource(newLine);
                    setupBudgetStateColumnForRow(masterRow, null, null);
                }

                // Added even when the master already existed, since the master is about to change.
                this._editingRowCollection.add(masterRow);

                // Wiersz dodanej linii powstaje jako kopia wiersza-matki.
                this.disableRewriteEntityValues();
                // Rewriting is switched off around the copy so the values written into the new row
                // are not pushed back into the selected line.
                newRow = this.createRowInDataSourceForProductMultiplication(newLine, masterRow);
                this.enableRewriteEntityValues();

                // Quantity w linii powinno być ustawione na wartość, jaką chcemy przypisać do nowej linii.
                BigDecimal decimalQuantity = newLine.getQuantity();
                // A null line quantity is shown as 0 in the new child row.
                if (decimalQuantity == null)
                {
                    decimalQuantity = BigDecimal.ZERO;
                }
                newRow.setValue(QuantityColumnMapping, decimalQuantity);
                Integer unitId = newLine.getUnitId();               
                // Precision depends on whether the line's unit is divisible.
                updateQuantityPrecisionForLine(newRow, productCatalogEntryId, unitId);

                this.setupBudgetStateColumnForRow(newRow, null, null);

                // Filters are re-evaluated before scrolling so the master row is placed where the
                // filtered list shows it.
                this._control.reloadFilterData();

                int itemId = masterRow.getItemId();
                this._control.scrollToItemId(itemId);

                Integer levelId = newRow.getValueAsInt(_groupingLevelMapping);
                // The master's quantity is recomputed from all children now that the new child row
                // exists.
                this.recalculateMasterLineQuantity(productCatalogEntryId, levelId);

                dataSource.clearSelectedItems();
                dataSource.addSelectedItem(newRow);
            }
            else
            {
                //szukamy wiersza produktu, jesli go nie ma to dodajemy nowy
                newRow = this.findProductInDataSource(productCatalogEntryId);
                // Without multiplication, an existing row for the catalog entry is reused and only
                // its values are refreshed; a row is created only when the product is not listed
                // yet.
                if (newRow == null)
                {
                    newRow = this.createRowInDataSourceForProductOutsideTheScope(newLine);
                }
                dataSource.clearSelectedItems();
                dataSource.addSelectedItem(newRow);
                // rewriteValues works on the selected row, so the selection must point at the new
                // row first.
                this.rewriteValues();
                this.setupBudgetStateColumnForRow(newRow, null, null);
                this._control.reloadFilterData();
            }

            // The one-product lock is re-evaluated over all rows, then the adapter and the fake
            // text box are refreshed for the new row.
            this.refreshListIfCanAddOnlyOneProduct(dataSource.getDataRowCollection());
            this._control.refreshAdapter();
            this._control.updateFakeTextBox();
            this._control.attachFakeTextBoxToAdapter(true);
        }
    }

    /**
     * Loads the image stored under the given binary data id through NeonBinaryService.
     */
    protected Bitmap getBitmap(Integer imageId)
        throws Exception
    {
        NeonBinaryService service;
        service = new NeonBinaryService();
        Bitmap bitmap = service.getBitmap(imageId);
        return bitmap;
    }

    /**
     * Writes the scope presentation for one product into a row. The map is loaded once, on the
     * first call, from the document's scopes. Each presentation set of the product sets text
     * colour, background colour or icon id. The background uses the set's colour for a master row
     * and its child colour otherwise. When two sets share a mode, the later one wins.
     */
    protected void deteremineScopesColors(DataRow newRow, Integer productId, boolean isMasterRow)
        throws Exception
    {
        if (_productScopePresentationSetRepository == null)
        {
            _productScopePresentationSetRepository = new ProductScopePresentationSetRepository(null);
            _productScopePresentationSetMap =
                _productScopePresentationSetRepository.findForProductList(_document.getProductScopeList());
        }

        if (_productScopePresentationSetMap != null && !_productScopePresentationSetMap.isEmpty())
        {
            // Pobranie ustawien prezentacji dla danego produktu
            List<ProductScopePresentationSet> productScopePresentationSetCollection =
                _productScopePresentationSetMap.get(productId);

            if (productScopePresentationSetCollection != null)
            {
                for (ProductScopePresentationSet productScopePresentationSet : productScopePresentationSetCollection)
                {
                    ProductScopePresentationMode productScopePresentationMode =
                        productScopePresentationSet.getProductScopePresentationMode();
                    switch (productScopePresentationMode)
                    {
                    case MentionTheTextColor:
                        newRow.setValue(FontColorColumnMapping, productScopePresentationSet.getColor());
                        break;

                    case MentionTheBackgroundColor:
                        newRow.setValue(BackgroundColorColumnMapping,
                            isMasterRow
                            ? productScopePresentationSet.getColor()
                            : productScopePresentationSet.getBackColorForSlaveRow());
                        break;

                    case MentionTheIcon:
                        newRow.setValue(MentionIconIdColumnMapping, productScopePresentationSet.getBinaryDataId());
                        break;
                    }
                }

            }
        }
    }

    /**
     * Runs after each Refresh action. Each non-master row is re-synced with its line; with
     * multiplication the line is found by catalog entry and line id. Scope colours are re-applied
     * from a freshly loaded map, and then the one-product lock, the IsListing filter and budget
     * states are updated. Finally the validators of every row that has a line are registered
     * again.
     */
    private void afterRefresh()
        throws Exception
    {
        //pobranie informacji dla listy o dodatkowych informacji dla ikony, koloru tekstu, koloru tła
        ProductScopePresentationSetRepository productScopePresentationSetRepository =
            new ProductScopePresentationSetRepository(null);
        List<ProductScope> productScopeCollection = this._document.getProductScopeList();
        Map<Integer, List<ProductScopePresentationSet>> productScopePresentationSetMap =
            productScopePresentationSetRepository.findForProductList(productScopeCollection);
        boolean productScopeExists =
            productScopePresentationSetMap != null && !productScopePresentationSetMap.isEmpty();
        DataRowCollection rowCollection = this._control.getDataSource().getDataRowCollection();
        this.createIndexes(rowCollection);
        for (DataRow dataRow : rowCollection)
        {
            //ust w zaleznosci od typu linii
            Integer levelId = dataRow.getValueAsInt(this._groupingLevelColumnIndex);
            // A row with a null level counts as non-master, so single rows added outside the scope
            // are re-synced too.
            boolean isMasterRow = levelId != null && levelId.equals(0);

            if (!isMasterRow)
            {
                Integer productCatalogEntryId = dataRow.getValueAsInt(this._productCatalogEntryIdColumnIndex);
                PriceReductionDocumentLine documentLine;

                if (_allowMultiplication)
                {
                    Integer priceReductionDocumentLineId =
                        dataRow.getValueAsInt(this._priceReductionDocumentLineIdColumnIndex);
                    documentLine = this._document.getDocumentLine(productCatalogEntryId, priceReductionDocumentLineId);
                }
                else
                {
                    documentLine = this._document.getDocumentLine(productCatalogEntryId);
                }

                // Master lines hold only the children's total, so they are not copied into the
                // row.
                if (documentLine != null && !documentLine.isMasterLine())
                {
                    this.synchronizeRowWithLine(dataRow, documentLine);
                }
            }
            //zakres produktow
            if (productScopeExists)
            {
                Integer productId = dataRow.getValueAsInt(_productIdColumnIndex);
                List<ProductScopePresentationSet> productScopePresentationSetCollection =
                    productScopePresentationSetMap.get(productId);
                if (productScopePresentationSetCollection != null)
                {
                    for (ProductScopePresentationSet productScopePresentationSet : productScopePresentationSetCollection)
                    {
                        ProductScopePresentationMode productScopePresentationMode =
                            productScopePresentationSet.getProductScopePresentationMode();
                        switch (productScopePresentationMode)
                        {
                        case MentionTheTextColor:
                            dataRow.setValue(_fontColorColumnIndex, productScopePresentationSet.getColor());
                            break;

                        case MentionTheBackgroundColor:
                            Integer backgroundColor =
                                determineRowBackgroundColor(dataRow, productScopePresentationSet);
                            dataRow.setValue(_backgroundColorColumnIndex, backgroundColor);
                            break;

                        case MentionTheIcon:
                            dataRow.setValue(_mentionIconIdColumnIndex, productScopePresentationSet.getBinaryDataId());
                            break;
                        }
                    }
                }
            }
        }
        this.refreshListIfCanAddOnlyOneProduct(this._control.getDataSource().getDataRowCollection());
        //ustawienia filtra na wartosci na IsListing
        this.setupInListingFilter();
        // Budget states go in after the colour pass and the filter setup, once every row has its
        // final values.
        this.setupBudgetStateColumn();

        for (PriceReductionDocumentLine item : this._document.getLines())
        {
            int productCatalogEntryId = item.getProductCatalogEntryId();

            // findProductInDataSource returns the first row of any level for the entry, so with
            // multiplication the validators attach to that one row only.
            DataRow row = this.findProductInDataSource(productCatalogEntryId);

            if (row != null)
            {
                DocumentLine selectedLine = this._document.getSelectedLine();

                if (item != null && selectedLine != null)
                {
                    IDataSource dataSource = this._control.getDataSource();

                    AttributeValueValidator validationItem = new AttributeValueValidator(item, row);
                    FullAmountValidator fullAmountValidator = new FullAmountValidator(item, row, this._document);

                    DocumentValidationManager documentValidationManager =
                        this._document.getDocumentValidationManager();
                    // Old validators on the row are cleared before new ones are added, so repeated
                    // refreshes do not pile them up.
                    documentValidationManager.clearErrorValidators(row);
                    documentValidationManager.addToValidate(this._document.getFullAmountValidatorDefinition(selectedLine
                        .getUnits()), fullAmountValidator, row, dataSource);
                    documentValidationManager.addToValidate(this._document.getErrorValidatorDefinition(),
                        validationItem, row, dataSource);
                    documentValidationManager.refreshFilter(this._control);
                }
            }
        }
    }

    /**
     * Builds a child RowId as "<catalog entry id>_<line id>". For entry 1234 and line id -2 the
     * result is "1234_-2". Detail levels other than Product throw a translated LibraryException.
     */
    private String buildRowId(Integer productCatalogEntryId, Integer priceReductionDocumentLineId)
        throws LibraryException
    {
        StringBuilder rowIdBuilder = new StringBuilder();
        rowIdBuilder.append(productCatalogEntryId);
        rowIdBuilder.append("_");

        DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
        DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();

        switch (documentDetailLevel)
        {
            case Product:
                rowIdBuilder.append(priceReductionDocumentLineId);

                String rowId = rowIdBuilder.toString();

                return rowId;

            default:
                String message = Dictionary.getInstance().translate(
                    "1584ed08-8fc5-4d5b-a135-a7f63e34b39f",
                    "Nieobsługiwany poziom szczegółowości przechowywania produktów w dokumencie",
                    ContextType.Error);

                throw new LibraryException(message);
        }
    }

    /**
     * Only with multiplication does a quantity edit change a master total, so the master is
     * recalculated from the edited row's catalog entry and level.
     */
    private void changeQuantity(DataRow selectedRow)
        throws Exception
    {
        if (_allowMultiplication)
        {
            Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);
            Integer productCatalogEntryId = selectedRow.getValueAsInt(ProductCatalogEntryIdColumnMapping);
            this.recalculateMasterLineQuantity(productCatalogEntryId, levelId);
        }
    }

    /**
     * Computes every cached column position on the first call with a non-null collection and never
     * again, so later collections are assumed to share the same column layout.
     * _groupingLevelMapping must be set before the first call.
     */
    private void createIndexes(DataRowCollection dataRowCollection)
    {
        if (!_isIndexesCreated && dataRowCollection != null)
        {
            this._groupingLevelColumnIndex = dataRowCollection.getColumnIndex(_groupingLevelMapping);
            this._productCatalogEntryIdColumnIndex =
                dataRowCollection.getColumnIndex(ProductCatalogEntryIdColumnMapping);
            this._priceReductionDocumentLineIdColumnIndex =
                dataRowCollection.getColumnIndex(PriceReductionDocumentLineIdColumnMapping);
            this._productIdColumnIndex = dataRowCollection.getColumnIndex(ProductIdColumnMapping);
            this._backgroundColorColumnIndex = dataRowCollection.getColumnIndex(BackgroundColorColumnMapping);
            this._fontColorColumnIndex = dataRowCollection.getColumnIndex(FontColorColumnMapping);
            this._mentionIconIdColumnIndex = dataRowCollection.getColumnIndex(MentionIconIdColumnMapping);
            this._quantityColumnIndex = dataRowCollection.getColumnIndex(QuantityColumnMapping);
            this._activateActionButtonColumnIndex =
                dataRowCollection.getColumnIndex(ActivateActionButtonColumnMapping);
            this._listRowEditableColumnIndex = dataRowCollection.getColumnIndex(ListRowEditableColumnMapping);
            this._productScopesIdsColumnIndex = dataRowCollection.getColumnIndex(ProductScopesIdsColumnMapping);

            this._isIndexesCreated = true;
        }
    }

    /**
     * Copies every value of sourceRow into a new row, selects it and forces its level to 1, which
     * makes it a child. IsListing is written again from the source after the copy.
     */
    private DataRow createRowInDataSourceForProductMultiplication(DataRow sourceRow)
        throws Exception
    {
        DataRow newRow = null;
        IDataSource dataSource = this._control.getDataSource();

        if (dataSource != null)
        {
            IData data = dataSource.getItems();

            if (data != null)
            {
                DataTable dataTable = data.getData();
                Object[] rowContent = sourceRow.getContentCopy();

                newRow = dataTable.loadDataRow(rowContent);

                dataSource.clearSelectedItems();
                dataSource.addSelectedItem(newRow);

                newRow.setValue(IsListingColumnMapping, sourceRow.getValueAsObject(IsListingColumnMapping));
                newRow.setValue(_groupingLevelMapping, 1);
            }
        }

        return newRow;
    }
    
    /**
     * Removes a deleted line's row. The master total is recalculated before the row is removed.
     * When the last child of a product goes, the master row is marked not inspected. It is also
     * removed when out-of-scope adding is on and the removed row was outside the listing. The
     * selection is cleared and the list is refreshed only when the remove succeeded.
     */
    private void deleteRowForDeletedLine(PriceReductionDocumentLineEx documentLine, DataRow selectedRow)
        throws Exception
    {
        Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);
        Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();

        if (_allowMultiplication)
        {
            this.recalculateMasterLineQuantity(productCatalogEntryId, levelId);
        }
        IDataSource dataSource = this._control.getDataSource();
        DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

        boolean deleted = dataRowCollection.remove(selectedRow);
        // The one-product lock is re-evaluated right after removal, so a row that held the only
        // quantity unlocks the others.
        this.refreshListIfCanAddOnlyOneProduct(dataRowCollection);

        if (deleted)
        {
            int slaveRowCount = this.getSlaveRowCountInDataSource(productCatalogEntryId);

            if (slaveRowCount == 0 && _allowMultiplication)
            {
                // Brak wierszy podrzędnych - wiersz-matka nie jest już oznaczony jako sprawdzony.
                DataRow masterRow = this.findMasterRowInDataSource(productCatalogEntryId);
                masterRow.setValue(WasInspectedColumnMapping, 0);

                // Jeżeli dokument ma dostępne dodawanie produktów spoza zakresu i usuwamy poza zakresem, to wtedy usuwamy i ten wiersz
                if (this._document.isAddingOutsideScopeAvailable())
                {
                    // The listing flag is read from the removed child row, which was copied from
                    // the master when it was created.
                    Integer isListing = selectedRow.getValueAsInt(IsListingColumnMapping);
                    if (isListing.equals(0))
                    {
                        dataRowCollection.remove(masterRow);
                    }
                }
            }
            this._editingRowCollection.remove(selectedRow);

            this._control.clearSelection();
            this._control.reloadFilterData();
            this._control.refreshAdapter();
        }
    }
    
    /**
     * Removes the selected line: clears its quantity, marks it deleted and persists it, then drops
     * its row.
     */
    private void deleteSelectedLine()
        throws Exception
    {
        PriceReductionDocumentLineEx documentLine = this._document.getSelectedLine();
        DataRow selectedRow = this.getSelectedRow();

        documentLine.setQuantity(null);
        documentLine.setDeleted(true);
        // The line-change delegate is detached around persist so a change notified during persist
        // does not re-enter rewriteValues, and it is re-attached afterwards.
        documentLine.setOnLineChanged(null);
        documentLine.setState(EntityState.Deleted);
        documentLine.persist();
        documentLine.setOnLineChanged(_onLineChanged);
        deleteRowForDeletedLine(documentLine, selectedRow);
        this._control.reloadFilterData();
    }

    /**
     * Uses the set's main colour for master rows and for rows without a level, and the child
     * colour for any other level.
     */
    private Integer determineRowBackgroundColor(DataRow dataRow, ProductScopePresentationSet productScopePresentationSet)
    {
        Integer backgroundColor = productScopePresentationSet.getColor();

        Integer levelId = dataRow.getValueAsInt(_groupingLevelMapping);
        if (levelId != null && !levelId.equals(0))
        {
            backgroundColor = productScopePresentationSet.getBackColorForSlaveRow();
        }
        return backgroundColor;
    }

    /**
     * Locks every row but the one with itemIdEnabled by turning off its action button and editing;
     * refreshListIfCanAddOnlyOneProduct calls it after createIndexes has filled the positions.
     */
    private void disableListRowWithoutSelected(DataRowCollection rowCollection, int itemIdEnabled)
        throws Exception
    {
        for (DataRow dataRow : rowCollection)
        {
            if (dataRow.getItemId() != itemIdEnabled)
            {
                dataRow.setValue(_activateActionButtonColumnIndex, false);
                dataRow.setValue(_listRowEditableColumnIndex, 0);
            }
        }
    }

    /**
     * Restores the action button and editing on every row once no row holds a quantity.
     */
    private void enableAllListRow(DataRowCollection rowCollection)
        throws Exception
    {
        for (DataRow dataRow : rowCollection)
        {
            dataRow.setValue(_activateActionButtonColumnIndex, true);
            dataRow.setValue(_listRowEditableColumnIndex, 1);
        }
    }

    /**
     * Takes the document from the container's static data, first as a price-reduction entity and
     * otherwise as a generic document, then hooks the add-line and error delegates. The
     * multiplication flag is read before the detail level check. Any detail level other than
     * Product throws, so later code can rely on Product level. Finally the line-change delegate is
     * attached to the document's selected line.
     */
    private void findDocumentEntity()
        throws Exception
    {
        EntityData componentData =
            this._component.getContainer().getContainerComponent().getStaticComponentData();

        this._document = (PriceReductionDocument)componentData.getFirstElement(PriceReductionDocumentEntity);
        if (this._document == null)
        {
            this._document = (PriceReductionDocument)componentData.getFirstElement(DocumentEntity);
        }
        this._document.setOnAddLine(_onAddLine);
        this._document.setErrorDetected(_errorDetected);
        // Evaluacja typu dokumentu.
        DocumentDefinition documentDefinition = _document.getDocumentDefinition();

        // Read once here; every multiplication branch in the class uses this cached value.
        _allowMultiplication = documentDefinition.allowProductMultiplication();

        if (documentDefinition.getDocumentDetailLevel() != DocumentDetailLevel.Product)
        {
            String message = Dictionary.getInstance().translate(
                "edb7b46f-4e06-4694-ab06-ac1952c2b0c2",
                "Nieprawidłowa konfiguracja dokumentu przeceny",
                ContextType.Error);

            throw new LibraryException(message);
        }

        // Ustawienie delegata do obserwacji zmian linii dokumentu.
        PriceReductionDocumentLineEx documentLine = this._document.getSelectedLine();
        documentLine.setOnLineChanged(_onLineChanged);
    }

    /**
     * Returns the first row with the catalog entry id at any level, or null when the table or its
     * data is missing. Without multiplication each product has a single row, so this finds that
     * row; with multiplication the first match is usually the master.
     */
    private DataRow findProductInDataSource(int productCatalogEntryId)
        throws NumberFormatException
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

                    this.createIndexes(collection);

                    while (iterator.hasNext() && result == null)
                    {
                        DataRow dataRow = iterator.next();
                        Integer value = dataRow.getValueAsInt(_productCatalogEntryIdColumnIndex);

                        if (value != null && value.intValue() == productCatalogEntryId)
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
     * Returns the first scope of the document with the given type id, or null when none has it.
     */
    private ProductScope findScopeByType(int productScopeTypeId)
    {
        ProductScope scope = null;

        Iterator<ProductScope> productScopeIterator = _document.getProductScopeList().iterator();

        while (scope == null && productScopeIterator.hasNext())
        {
            ProductScope productScope = productScopeIterator.next();

            if (productScope.getProductScopeTypeId().equals(productScopeTypeId))
            {
                scope = productScope;
            }
        }

        return scope;
    }

    /**
     * Among the line's units whose barcode equals the scanned one, returns the unit with the
     * smallest multiplier. If units with multipliers 12 and 1 share the barcode, the one with 1 is
     * returned. Units with a null multiplier are skipped, and null is returned when nothing
     * matches.
     */
    private ProductUnit findUnitByCode(PriceReductionDocumentLineEx line, String barcode)
    {
        ProductUnit result = null;

        Map<Integer, ProductUnit> units = line.getUnits();
        Iterator<ProductUnit> iterator = units.values().iterator();

        while (iterator.hasNext())
        {
            ProductUnit item = iterator.next();
            String itemBarcode = item.getBarcode();

            if (itemBarcode != null && itemBarcode.equals(barcode))
            {
                BigDecimal multiplier = item.getMultiplier();

                if (multiplier != null &&
                    (result == null || multiplier.compareTo(result.getMultiplier()) < 0))
                {
                    result = item;
                }
            }
        }

        return result;
    }

    /**
     * Returns the first column at grouping level 0 whose mapping is Unit, or null.
     */
    private IColumnInfo findUnitColumnInfo()
    {
        Iterator<IColumnInfo> columns = this._control.getColumns().iterator();
        IColumnInfo unitColumnInfo = null;

        while (unitColumnInfo == null && columns.hasNext())
        {
            IColumnInfo columnInfo = columns.next();
            Integer groupingLevel = columnInfo.getGroupingLevel();

            if (groupingLevel != null && groupingLevel.equals(0) &&
                columnInfo.getFieldMapping().equals(UnitColumnMapping))
            {
                unitColumnInfo = columnInfo;
            }
        }

        return unitColumnInfo;
    }

    /**
     * Sets the bitmap density before wrapping it, so the drawable's size is scaled from that
     * density rather than from the bitmap's own.
     */
    private Drawable getDrawable(int imageId)
        throws Exception
    {
        Bitmap bitmap = this.getBitmap(imageId);
        bitmap.setDensity(160);

        BitmapDrawable drawable = new BitmapDrawable(bitmap);

        return drawable;
    }

    /**
     * Returns the current temporary id and moves the counter one lower, so the first call returns
     * -1 and the next returns -2.
     */
    private Integer getNextFakeLineId()
    {
        Integer lineId = this._nextFakeLineId;

        this._nextFakeLineId = lineId - 1;

        return lineId;
    }

    /**
     * Returns the first selected row, or null when nothing is selected.
     */
    private DataRow getSelectedRow()
    {
        DataRow result = null;
        List<DataRow> selectedRows = this._control.getSelectedItems();

        if (selectedRows != null && (!selectedRows.isEmpty()))
        {
            result = selectedRows.get(0);
        }

        return result;
    }

    /**
     * Raises the quantity of the found row at most once per scan, since handleScannedCode empties
     * the list of handled item ids on each new scan. The row is selected and its line loaded
     * first. For a Product level line a zero quantity switches the unit to the one matching the
     * scanned barcode, then 1 is added. A null quantity therefore becomes 1. The item id is
     * recorded even when the quantity did not change.
     */
    private void increaseAmount(Integer itemId)
        throws Exception
    {
        //sprawdzenie czy już zasiliłem linie tym skanem
        if (!this._changedValueItemIds.contains(itemId))
        {
            // Selecting by item id then calling handleSelectedProduct makes the document's
            // selected line match the scanned row before it is changed.
            this._control.getDataSource().setSelectedItemId(itemId);
            //dla tego wiersza wezmiemy linie
            handleSelectedProduct();
            PriceReductionDocumentLineEx line = this._document.getSelectedLine();
            if (line != null)
            {
                boolean quantityChanged = false;
                BigDecimal quantity = line.getQuantity();
                if (quantity == null)
                {
                    quantity = BigDecimal.ZERO;
                }

                if (this._document.getDocumentDefinition().getDocumentDetailLevel() ==
                    DocumentDetailLevel.ProductAndSerialNumber)
                {
                    if (quantity.compareTo(BigDecimal.ZERO) == 0)
                    {
                        quantity = BigDecimal.ZERO;
                        quantityChanged = true;
                    }
                }
                else
                {
                    if (quantity.compareTo(BigDecimal.ZERO) == 0)
                    {
                        // Jednostka pozycji powinna ustawić się na tą, która zawiera wykryty barkod.

                        ProductUnit unit = this.findUnitByCode(line, this._scannedBarCode);

                        // When no unit carries the scanned barcode, the line keeps its current
                        // unit.
                        if (unit != null)
                        {
                            line.setUnitId(unit.getUnitId());
                        }
                    }

                    quantity = quantity.add(BigDecimal.ONE);
                    quantityChanged = true;
                }

                if (quantityChanged)
                {
                    line.setQuantity(quantity);
                    this.rewriteValues();
                }
                this._changedValueItemIds.add(itemId);
            }
        }
    }
    /** Ustawienie listy wartosci filtra kolumny IsListing */
    private void initializeIsListingFilter()
    {
        // A LinkedHashMap keeps the picker order Yes, No and then Planned; when no IsListing
        // filter column exists, the values are built but not applied.
        IColumnInfo isListingColumn = this._control.findFilterColumn(IsListingColumnMapping);

        Map<String, String> tmp = new LinkedHashMap<String, String>();
        tmp.put(YesFilterValue, YesFilterValueName);
        tmp.put(NoFilterValue, NoFilterValueName);
        if (this._document.isAnyProductScopeWithScheduling())
        {
            tmp.put(PlannedFilterValue, PlannedFilterValueName);
        }
        if (isListingColumn != null)
        {
            //Ustawienie listy zamiast wpisywania recznego
            isListingColumn.setColumnType(ColumnType.ChooseFromTheList);
            isListingColumn.setCustomFilterValueItems(tmp);
        }
    }

    //Menu kontekstowe
    private void initilaizeContextMenu()
        throws Exception
    {
        // Builds a menu with one delete entry, which runs deleteSelectedLine on the current
        // selection.
        Context context = this._control.getContext();

        this._contextMenu = new ContextMenu(context);
        this._contextMenu.setTitle(SelectActionTranslate);

        ContextMenuItem deleteItem = new ContextMenuItem(context);

        deleteItem.setText(DeleteTranslate);
        Drawable drawable = getDrawable(DeleteIconBinaryDataId);
        deleteItem.setImage(drawable);
        deleteItem.setOnItemClicked(new OnItemClicked()
        {
            @Override
            public void itemClicked(int position)
                throws Exception
            {
                deleteSelectedLine();
            }
        });

        this._contextMenu.addControl(deleteItem, null);
    }

    /**
     * Returns true only when a marker definition id is given and the unit is among the divisible
     * units cached for the catalog entry. A null marker id gives false. The cache is filled by the
     * first call, so later calls ignore the ids passed after that.
     */
    private boolean isUnitDivisible(Integer divisibilityUnitMarkerDefinitionId, Integer productCatalogEntryId,
        Integer unitId, Integer productCatalogId)
        throws Exception
    {
        boolean result = false;

        if (divisibilityUnitMarkerDefinitionId != null)
        {
            if (_divisibleUnits == null)
            {
                ProductUnitRepository unitRepository = new ProductUnitRepository();
                _divisibleUnits =
                    unitRepository.getDivisibleUnitsByMarkerDefinition(divisibilityUnitMarkerDefinitionId,
                        productCatalogId);
            }

            List<Integer> divisibleUnits = _divisibleUnits.get(productCatalogEntryId);
            if (divisibleUnits != null && divisibleUnits.contains(unitId))
            {
                result = true;
            }
            else
            {
                result = false; // brak podzielnych jednostek dla pozycji lub jednostka niepodzielna
            }
        }

        return result;
    }

    /**
     * Fills the document's unit cache once, using the catalog entry id of every row, including
     * duplicates and nulls; later calls return at once while a cache exists.
     */
    private void loadUnitsCache()
        throws Exception
    {
        if (_document.getUnitCache() == null)
        {
            List<Integer> productCatalogEntryIdCollection = new ArrayList<Integer>();

            DataRowCollection dataRowCollection = this.getDataRowCollection();
            Iterator<DataRow> iterator = dataRowCollection.fullIterator();

            while (iterator.hasNext())
            {
                DataRow row = iterator.next();
                Integer prodCatalogEntryId = row.getValueAsInt(ProductCatalogEntryIdColumnMapping);

                productCatalogEntryIdCollection.add(prodCatalogEntryId);
            }

            _document.loadUnitCache(productCatalogEntryIdCollection);
        }
    }

    /**
     * Sets a product's master line and master row from its children; it returns at once for a null
     * or 0 level. The pseudo quantities of non-deleted child lines are summed: children with 2 and
     * 3 give the master 5. A missing master line is created first. The master row shows the
     * default unit's name and the quantity in that unit, or nulls when the quantity is zero or
     * null.
     */
    private void recalculateMasterLineQuantity(Integer productCatalogEntryId, Integer levelId)
        throws Exception
    {
        if (levelId != null && levelId.compareTo(0) != 0)
        {
            // The selected line is saved first because the lines may be re-selected by creating a
            // master line below; it is put back at the end.
            PriceReductionDocumentLine selectedLine = _document.getSelectedLine().getLine();
            PriceReductionDocumentLine masterItem = null;
            BigDecimal pseudoQuantityForMaster = BigDecimal.ZERO;

            for (PriceReductionDocumentLine item : _document.getLines())
            {
                Integer itemProductCatalogEntryId = item.getProductCatalogEntryId();

                if (productCatalogEntryId.equals(itemProductCatalogEntryId) && (!item.isDeleted()) &&
                    item.getState() != EntityState.Deleted)
                {
                    if (item.isMasterLine())
                    {
                        if (!item.isDeleted())
                        {
                            // Linie master+deleted nie powinny być brane w obliczenia.
                            masterItem = item;
                        }
                    }
                    else //dziecko
                    {
                        BigDecimal pseudoQuantity = item.getPseudoQuantity();

                        if (pseudoQuantity != null)
                        {
                            pseudoQuantityForMaster = pseudoQuantityForMaster.add(pseudoQuantity);
                        }
                    }
                }
            }

            if (masterItem == null)
            {
                masterItem = this._document.createNewDocumentLine(productCatalogEntryId, null, true, null, true);
                masterItem.setIsEditFromRestriction(selectedLine.getIsEditFromRestriction());
            }

            if (masterItem != null)
            {
                // Ilość linii-matki jest sumą ilości linii dzieci.
                masterItem.setPseudoQuantity(pseudoQuantityForMaster);

                // The row is written with rewriting off, so the master's total is not pushed back
                // into the child line that is still selected.
                DataRow masterRow = this.findMasterRowInDataSource(productCatalogEntryId);
                if (masterRow != null)
                {
                    BigDecimal newQuantity = masterItem.getQuantityInDefaultUnit();
                    ProductUnit defaultUnit = masterItem.getDefaultUnit();

                    if (defaultUnit != null && newQuantity != null && newQuantity.compareTo(BigDecimal.ZERO) != 0)
                    {
                        String name = defaultUnit.getName();
                        masterRow.setValue(UnitColumnMapping, name);
                    }
                    else
                    {
                        masterRow.setValue(UnitColumnMapping, null);
                    }

                    this.disableRewriteEntityValues();
                    if (newQuantity != null && newQuantity.compareTo(BigDecimal.ZERO) == 0) {
                    	// Jeśli ilość ma wartość 0, przepisujemy nulla.
                    	newQuantity = null;
                    }
                    masterRow.setValue(QuantityColumnMapping, newQuantity);
                    this.setupBudgetStateColumnForRow(masterRow, null, defaultUnit);
                    this.enableRewriteEntityValues();
                    this.refreshWasInspected(masterRow);

                    // Przywrócenie oryginalnej linii.
                    this._document.setSelectedLine(selectedLine);
                }
            }
        }
    }

    /**
     * Runs on resume: only after onPause requested it, the selected line re-reads its values and
     * is reconnected to the quick unit combo. The second argument is true for a master line or at
     * ProductAndSerialNumber level. The flag is cleared in finally, so a failure does not cause a
     * retry on the next resume.
     */
    private void reconnectQuickUnitChangeComboWithSelectedLine()
    {
        try
        {
            if (_connectQuickComboAfterRefresh)
            {
                // Aktualizacja wartości wybranej linii
                PriceReductionDocumentLineEx selectedLine = _document.getSelectedLine();

                if (selectedLine != null && selectedLine.getLine() != null)
                {
                    selectedLine.rewriteValues();
                    selectedLine.setShouldRewriteValuesFromLine(false);
                    boolean isMasterLine = selectedLine.isMasterLine();
                    boolean isProductAndSerialNumber =
                        _document.getDocumentDefinition().getDocumentDetailLevel() ==
                            DocumentDetailLevel.ProductAndSerialNumber;

                    this.connectQuickUnitChangeComboWithSelectedLine(selectedLine, isMasterLine ||
                        isProductAndSerialNumber ? true : false);
                }
            }
        }
        catch(Exception exception)
        {
            ExceptionHandler.handleException(exception);
        }
        finally
        {
            _connectQuickComboAfterRefresh = false;
        }
    }

    /**
     * Does nothing unless the one-product lock is on. The first row with a non-zero quantity stays
     * editable and all others are locked; with multiplication only child rows count, since a
     * master only sums its children. When no row has a quantity, all rows are unlocked. With
     * out-of-scope adding on, the list's add buttons are shown only while nothing is locked.
     */
    private void refreshListIfCanAddOnlyOneProduct(DataRowCollection rowCollection)
        throws Exception
    {
        /*
         * Jeśli można dodać tylko jeden produkt, to przy pierwszym wystąpieniu produktu z uzupełnionym quantity
         * wszystkie pozostałe produkty blokujemy
         */
        if (_canAddOnlyOneProduct)
        {
            // Indexes must exist before the loop reads the quantity and level columns by position.
            this.createIndexes(rowCollection);
            Integer itemIdEnabled = null;
            for (DataRow dataRow : rowCollection)
            {
                BigDecimal quantity = dataRow.getValueAsReal(_quantityColumnIndex);
                Integer levelId = dataRow.getValueAsInt(_groupingLevelColumnIndex);

                if (quantity != null && quantity.compareTo(BigDecimal.ZERO) != 0 &&
                    (!_allowMultiplication || levelId.compareTo(0) != 0))
                {
                    // Jeżeli jest produkt z ilością to przerywamy i zapamiętujemy jego id
                    itemIdEnabled = dataRow.getItemId();
                    break;
                }
            }
            boolean addingDisabled = itemIdEnabled != null;
            if (addingDisabled)
            {
                this.disableListRowWithoutSelected(rowCollection, itemIdEnabled);
            }
            else
            {
                this.enableAllListRow(rowCollection);
            }
            // Jezeli zezwalamy na dodawanie poza zakresem, przyciski dodawania sa widoczne tylko gdy dodawanie nie jest zablokowane
            if (this._document.isAddingOutsideScopeAvailable())
            {
                this._control.setShowListButtons(!addingDisabled);
            }
        }
    }

    /**
     * Applies refreshWasInspected to the first selected row, if any.
     */
    private void refreshWasInspected()
        throws Exception
    {
        List<DataRow> selectedRowCollection = this._control.getSelectedItems();

        if (!selectedRowCollection.isEmpty())
        {
            DataRow selectedRow = selectedRowCollection.get(0);

            if (selectedRow != null)
            {
                this.refreshWasInspected(selectedRow);
            }
        }
    }

    /**
     * While a WasInspected filter is set, the row is queued once and written by
     * updateWasInspectedFilter before the next filter run. Otherwise WasInspected becomes 1 when
     * Quantity holds any value and 0 when it is null.
     */
    private void refreshWasInspected(DataRow selectedRow)
        throws Exception
    {
        if (_control.hasFilterValueForColumn(WasInspectedColumnMapping))
        {
            if (!this._rowsToRefreshWasInscpectedFilter.contains(selectedRow))
            {
                this._rowsToRefreshWasInscpectedFilter.add(selectedRow);
            }
        }
        else
        {
            Object quantity = selectedRow.getValueAsObject(QuantityColumnMapping);
            boolean quantityPresent = quantity != null;

            selectedRow.setValue(WasInspectedColumnMapping, quantityPresent ? 1 : 0);
        }
    }

    /**
     * Removes from the document's lines every non-master line of the same catalog entry that
     * carries the given line's id. Before removal it is turned into a deleted master line with no
     * id. The index steps back after each removal so the element that moved into its place is
     * still checked.
     */
    private void removeDuplicates(PriceReductionDocumentLineEx documentLine)
    {
        List<PriceReductionDocumentLine> lines = this._document.getLines();

        for (int i = 0; i < lines.size(); i++)
        {
            PriceReductionDocumentLine item = lines.get(i);

            if (item.getProductCatalogEntryId().equals(documentLine.getProductCatalogEntryId()) &&
                !item.isMasterLine())
            {
                Integer priceReductionDocumentLineId = documentLine.getPriceReductionDocumentLineId();
                Integer itemPriceReductionDocumentLineId = item.getPriceReductionDocumentLineId();

                boolean isDuplicate = itemPriceReductionDocumentLineId != null &&
                    itemPriceReductionDocumentLineId.equals(priceReductionDocumentLineId);

                if (isDuplicate)
                {
                    item.setMasterLine(true);
                    item.setPriceReductionDocumentLineId(null);
                    item.setDeleted(true);
                    lines.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Copies the row's quantity into the line, with null written as zero. The line first re-reads
     * its own values when a previous action asked for that. The line is then persisted and
     * recalculated, and the row's inspected flag, the master total and the one-product lock are
     * refreshed. The adapter is refreshed without reloading data.
     */
    private void rewriteQuantity(PriceReductionDocumentLineEx documentLine, DataRow selectedRow)
        throws Exception
    {
        BigDecimal quantityValue = selectedRow.getValueAsReal(QuantityColumnMapping);

        // Set for the whole rewrite so the Quantity branch of _dataRowChanged does not validate
        // while the line and row are half updated.
        this._isRewritingInProgress = true;

        if (documentLine.shouldRewriteValuesFromLine())
        {
            documentLine.rewriteValues();
            documentLine.setShouldRewriteValuesFromLine(false);
        }

        documentLine.setQuantity(quantityValue == null
            ? BigDecimal.ZERO
            : quantityValue);

        documentLine.persistBaseEntityValues();
        documentLine.calculateDocumentValues();
        this.refreshWasInspected();
        this.changeQuantity(selectedRow);
        this.refreshListIfCanAddOnlyOneProduct(this._control.getDataSource().getDataRowCollection());
        this._control.refreshAdapterOnly();

        this._isRewritingInProgress = false;
    }

    /**
     * Writes the attribute's display value into its dynamic column; a null value leaves the cell
     * unchanged.
     */
    private void setAttributeValue(DataRow row, int attributeId, AttributeValue attributeValue)
        throws Exception
    {
        if (attributeValue != null)
        {
            String dynamicColumnMapping =
                DynamicColumnsManager.getDynamicColumnMapping(AttributeEntityId, attributeId);

            String displayValue = attributeValue.getDisplayValue();

            row.setValue(dynamicColumnMapping, displayValue);
        }
    }

    /**
     * Writes 1 when the row's product has an element in the first scope of that type, and 0 when
     * it has none or no such scope exists.
     */
    private void setInScopeTypeValue(DataRow row, int productScopeTypeId)
        throws Exception
    {
        ProductScope scope = this.findScopeByType(productScopeTypeId);
        boolean inScope = false;

        if (scope != null)
        {
            Integer productId = row.getValueAsInt(ProductIdColumnMapping);
            ProductScopeLineElement element = scope.getElementByProductId(productId);

            inScope = element != null;
        }

        String dynamicColumnMapping =
            DynamicColumnsManager.getDynamicColumnMapping(ProductScopeTypeEntityId, productScopeTypeId);

        row.setValue(dynamicColumnMapping, inScope ? 1 : 0);
    }

    /**
     * Fills the BudgetState column of every row when the document uses budgets and a visibility
     * parameter is set. For master rows, whose own unit is empty, the default unit of the
     * product's master line is used. If that line does not exist yet, it is created so its unit
     * can be read.
     */
    private void setupBudgetStateColumn()
        throws Exception
    {
        Integer budgetTypeId = this._document.getSelectedBudgetValueEditionVisibilityParamValue();

        if (this._document.usesBudgets() && budgetTypeId != null)
        {
            IDataSource dataSource = this._control.getDataSource();

            if (dataSource != null)
            {
                DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

                if (dataRowCollection != null)
                {
                    int budgetStateIdx = dataRowCollection.getColumnIndex(BudgetStateColumnMapping);
                    this.createIndexes(dataRowCollection);

                    for (DataRow row : dataRowCollection)
                    {
                        //szukamy pozycji glownej uzywamy jej unita
                        //dla master line unit id jest nieuzupelniony
                        ProductUnit defaultProductUnit = null;

                        // When the column does not exist the unit lookup is skipped, and
                        // setupBudgetStateColumnForRow then writes nothing.
                        if (budgetStateIdx > -1)
                        {
                            Integer productCatalogEntryId = row.getValueAsInt(_productCatalogEntryIdColumnIndex);
                            Integer levelId = row.getValueAsInt(_groupingLevelColumnIndex);
                            if (productCatalogEntryId != null && levelId != null && levelId.equals(0))
                            {
                                //Jeśli nie ma jeszcze linii-matki, tworzymy ją, żeby mieć skąd pobrać unit
                                PriceReductionDocumentLine masterLine = _document.getDocumentLine(productCatalogEntryId);
                                if (masterLine == null)
                                {
                                    String productScopeIds = row.getValueAsString(_productScopesIdsColumnIndex);
                                    masterLine = this._document.createNewDocumentLine(productCatalogEntryId, null, true, productScopeIds, false);
                                }

                                if (masterLine != null)
                                {
                                    defaultProductUnit = masterLine.getDefaultUnit();
                                }
                            }
                        }

                        setupBudgetStateColumnForRow(row, budgetStateIdx, defaultProductUnit);
                    }
                }
            }
        }
    }

    /**
     * Sets a row's budget state by converting the product's budget in pseudo values into the given
     * unit, or into the row's own unit through the document's unit cache. The column index is
     * looked up when null, and nothing happens when it is -1. A missing budget, catalog entry,
     * unit id or unit leaves null in the cell.
     */
    private void setupBudgetStateColumnForRow(DataRow row, Integer budgetStateIdx, ProductUnit defaultUnit) throws Exception
    {
        Integer productId = row.getValueAsInt(ProductIdColumnMapping);
        Integer productCatalogEntryId = row.getValueAsInt(ProductCatalogEntryIdColumnMapping);

        Integer unitId;

        if (defaultUnit != null)
        {
            unitId = defaultUnit.getUnitId();
        }
        else
        {
            unitId = row.getValueAsInt(UnitIdColumnMapping);
        }

        if (budgetStateIdx == null)
        {
            budgetStateIdx = row.getTable().getColumns().getColumnIndex(BudgetStateColumnMapping);
        }

        if (budgetStateIdx > -1)
        {
            BigDecimal budgetStatePseudo =
                this._document.getSelectedBudgetStateInPseudoValuesForProduct(productId, row);
            BigDecimal budgetState = null;

            if (budgetStatePseudo != null && productCatalogEntryId != null && unitId != null)
            {
                this.loadUnitsCache();

                ProductUnit unit;

                if (defaultUnit != null)
                {
                    unit = defaultUnit;
                }
                else
                {
                    unit = this._document.getUnitFromCache(productCatalogEntryId, unitId);
                }

                if (unit != null)
                {
                    budgetState = UnitCalculator.quanityFromPseudoQuantity(budgetStatePseudo, unit);
                }
            }

            // The row-change listener is detached around the write so the budget value does not
            // trigger rewriteEntityValues or validation, then put back.
            IDataRowChanged dataRowChanged = row.getDataRowChanged();
            row.setDataRowChanged(null);
            row.setValue(budgetStateIdx.intValue(), budgetState);
            row.setDataRowChanged(dataRowChanged);
        }
    }

    /**
     * Applies the default IsListing filter, showing only listed products, once per instance and
     * only when the document offers the listing filter.
     */
    private void setupInListingFilter()
        throws Exception
    {
        if (!this._isListingFilterCreated)
        {
            if (this._document.isListingFilterAvailable())
            {
                FilterValue filterValue = new FilterValue(Arrays.asList(YesFilterValue));

                this._control.setFilterValue(IsListingColumnMapping, FilterOperation.IsContainedIn,
                    filterValue);
                this._control.applyFilters();
                this._isListingFilterCreated = true;
            }
        }
    }

    /**
     * Lets the WasInspected filter test child rows as well as master rows.
     */
    private void setupWasInspectedColumnFilter()
    {
        Iterator<IColumnInfo> iterator = this._control.getColumnIterator();

        while (iterator.hasNext())
        {
            IColumnInfo column = iterator.next();
            //Ustawienie flagi ze filtr ma byc robiony rowniez dla linii podrzednych
            if (column.getFieldMapping().equals(WasInspectedColumnMapping))
            {
                column.setFilterOnlyMasterRows(false);
            }

        }
    }

    /**
     * Copies a line's prices and unit into its row. The reduction percent is divided by 100 to 4
     * decimal places, so 25 becomes 0.2500.
     */
    private void synchronizeRowWithLine(DataRow dataRow, PriceReductionDocumentLine documentLine)
        throws Exception
    {
        dataRow.setValue(StartPriceColumnMapping, documentLine.getStartPrice());
        dataRow.setValue(EndPriceColumnMapping, documentLine.getEndPrice());
        BigDecimal reductionPercent = documentLine.getReductionPercent();
        dataRow.setValue(ReductionPercentColumnMapping,
            reductionPercent.divide(DocumentMath.Hundred, 4, RoundUtils.Round));
        dataRow.setValue(UnitIdColumnMapping, documentLine.getUnitId());
        dataRow.setValue(UnitColumnMapping, documentLine.getUnitName());
    }

    /**
     * Writes start price, end price and the reduction percent divided by 100 to 4 places, e.g.
     * 12.5 becomes 0.1250.
     */
    private void updateDisplayedValues(DataRow row, PriceReductionDocumentLineEx line)
        throws Exception
    {
        BigDecimal startPrice = line.getStartPrice();
        row.setValue(StartPriceColumnMapping, startPrice);
        BigDecimal endPrice = line.getEndPrice();
        row.setValue(EndPriceColumnMapping, endPrice);
        BigDecimal reductionPercent = line.getReductionPercent();
        row.setValue(ReductionPercentColumnMapping,
            reductionPercent.divide(DocumentMath.Hundred, 4, RoundUtils.Round));
    }

    /**
     * Sets a child row's unit, prices and identifiers. The parent column receives the catalog
     * entry id as text, which matches the master row's RowId: a child of entry 1234 gets parent
     * "1234", the master's RowId.
     */
    private void updateRowValues(DataRow newRow, PriceReductionDocumentLineEx line, Integer productCatalogEntryId,
        Integer documentLineId, String rowId)
        throws Exception
    {
        newRow.setValue(UnitIdColumnMapping, line.getUnitId());
        newRow.setValue(UnitColumnMapping, line.getUnitName());
        newRow.setValue(_groupingParentMapping, productCatalogEntryId.toString());
        newRow.setValue(RowIdColumnMapping, rowId);

        newRow.setValue(PriceReductionDocumentLineIdColumnMapping, documentLineId);
        updateDisplayedValues(newRow, line);
    }
    
    /**
     * Writes the queued WasInspected values, 1 when Quantity is set and 0 otherwise, then empties
     * the queue; _editingRowCollection is emptied at the same moment.
     */
    private void updateWasInspectedFilter()
        throws Exception
    {
        if (!this._rowsToRefreshWasInscpectedFilter.isEmpty())
        {
            for (DataRow row : this._rowsToRefreshWasInscpectedFilter)
            {
                Object quantity = row.getValueAsObject(QuantityColumnMapping);
                row.setValue(WasInspectedColumnMapping, quantity != null ? 1 : 0);
            }

            this._rowsToRefreshWasInscpectedFilter.clear();
            this._editingRowCollection.clear();
        }
    }

    /** Wyświetla komunikat w oknie dialogowym bieżącej aktywności. */
    protected void showErrorMessage(String message)
        throws Exception
    {
        // The dialog is shown on whatever activity the application reports as current, not
        // necessarily the one holding this list.
        Context context = (Context)((TouchApplication)Application.getInstance().getApplication()).getCurrentActivity();
        NotificationManager.notifyUserByDialog(context, InformationTranslate, message);
    }

    /**
     * Writes 3 as the quantity precision for a divisible unit and 0 for any other; when the
     * definition has no divisibility marker the column is left untouched.
     */
    protected void updateQuantityPrecisionForLine(DataRow dataRow, Integer productCatalogEntryId, Integer unitId) throws Exception
    {
    	DocumentDefinition definition = this._document.getDocumentDefinition();
    	Integer divisibilityUnitMarkerDefinitionId = definition.getDivisibilityUnitMarkerDefinitionId();
		if (divisibilityUnitMarkerDefinitionId!=null)
		{
			boolean isUnitDivisible =
	            this.isUnitDivisible(divisibilityUnitMarkerDefinitionId, productCatalogEntryId, unitId, this._document.getProductCatalogId());
			Integer precision = isUnitDivisible ? 3 : 0;
			
			dataRow.setValue(QuantityPrecisionColumnMapping, precision);
		}
    }

    /**
     * Exceptions are handed to ExceptionHandler because the callback cannot throw.
     */
    private OnFoundedItem _foundedItem = new OnFoundedItem()
    {
        @Override
        public void founded(int itemId)
        {
            try
            {
                handleFoundedItem(itemId);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    };

    /**
     * Only after-scan parameter value -2912 raises the found row's quantity; other values leave it
     * unchanged.
     */
    protected void handleFoundedItem(int itemId)
        throws Exception
    {
        if (this._afterScanParamValue.intValue() == -2912)
        {
            this.increaseAmount(Integer.valueOf(itemId));
        }
    }

    /**
     * Applies a unit picked in the quick unit combo. The line's base values are persisted with
     * rewriting off, the row is re-synced, and its full-amount validator is registered again for
     * the new units. Document values are then recalculated. The finally block re-enables rewriting
     * even when a step throws.
     */
    @Override
    protected void handleQuickUnitChangeComboChanged()
        throws Exception
    {
        PriceReductionDocumentLineEx selectedLine = _document.getSelectedLine();

        if (selectedLine != null)
        {
            try
            {
                this.disableRewriteEntityValues();
                selectedLine.persistBaseEntityValues();

                if (!_control.getSelectedItems().isEmpty())
                {
                    _control.getDataSource();
                    this.rewriteValues();

                    DataRow selectedRow = _control.getSelectedItems().get(0);
                    FullAmountValidator fullAmountValidator =
                        new FullAmountValidator(selectedLine, selectedRow, _document);

                    DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();
                    documentValidationManager.clearErrorValidators(selectedRow);
                    documentValidationManager.addToValidate(_document.getFullAmountValidatorDefinition(selectedLine
                        .getUnits()), fullAmountValidator, selectedRow, _control.getDataSource());
                }

                _document.calculateValues();
                _control.refreshAdapter();
            }
            finally
            {
                this.enableRewriteEntityValues();
            }
        }
    }

    /**
     * Registered only when the after-scan parameter qualifies, together with _foundedItem.
     */
    private OnScannedCode _scannedCode = new OnScannedCode()
    {
        @Override
        public void scannedCode(ScannedCode code)
        {
            handleScannedCode(code);
        }
    };

    /**
     * Stores the scanned serial number for findUnitByCode and clears the handled item list, so the
     * next found item can raise its quantity again.
     */
    protected void handleScannedCode(ScannedCode code)
    {
        _scannedBarCode = code.getSerialNumber();
        this._changedValueItemIds.clear();
    }

    /**
     * Fires on each selection change so the document's selected line always follows the list's
     * first selected row.
     */
    private final OnSelectedChanged _selectedChanged = new OnSelectedChanged()
    {
        @Override
        public void selectedChanged()
            throws Exception
        {
            handleSelectedProduct();
        }
    };

    /**
     * Makes the document's selected line match the first selected row. The combo is disconnected
     * first. The line is found by catalog entry, plus line id with multiplication, and created
     * when missing, as a master line for a level-0 row. The row's listing and edit-restriction
     * flags are copied onto the line before the combo is reconnected.
     */
    protected void handleSelectedProduct()
            throws Exception
    {
        //Disconnect Combo
        disconnectQuickUnitChangeComboWithSelectedLine();

        List<DataRow> selectedRows = _control.getSelectedItems();

        if (!selectedRows.isEmpty())
        {
            DataRow selectedRow = selectedRows.get(0);
            Integer productCatalogEntryId = selectedRow.getValueAsInt(ProductCatalogEntryIdColumnMapping);
            Integer priceReductionDocumentLineId = null;
            PriceReductionDocumentLine line;

            if (_allowMultiplication)
            {
                priceReductionDocumentLineId = selectedRow.getValueAsInt(PriceReductionDocumentLineIdColumnMapping);
                line = _document.getDocumentLine(productCatalogEntryId, priceReductionDocumentLineId);
            }
            else
            {
                line = _document.getDocumentLine(productCatalogEntryId);
            }

            String productScopeIds = selectedRow.getValueAsString(ProductScopesIdsColumnMapping);

            if (line == null)
            {
                if (_allowMultiplication)
                {
                    Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);

                    boolean isMasterLine = levelId != null && levelId.equals(0);
                    line = _document.createNewDocumentLine(productCatalogEntryId, priceReductionDocumentLineId,
                            isMasterLine, productScopeIds, true);
                }
                else
                {
                    line = _document.createNewDocumentLine(productCatalogEntryId, productScopeIds);
                }
            }
            else
            {
                // A found line is un-deleted and made the selected line again.
                line.setDeleted(false);
                _document.setSelectedLine(line);
            }

            Integer isListing = selectedRow.getValueAsInt(IsListingColumnMapping);
            line.setInListing(isListing != null && isListing.equals(1));

            Integer value = selectedRow.getValueAsInt(IsEditFromRestrictionColumnMapping);
            // A missing edit-restriction value is stored as 0.
            line.setIsEditFromRestriction(value == null
                    ? 0
                    : value);
            
            this._control.updateFakeTextBox();
            this._control.attachFakeTextBoxToAdapter(true);

            //Next connect Combo
            PriceReductionDocumentLineEx selectedLine = _document.getSelectedLine();

            if (selectedLine != null && selectedLine.getLine() != null)
            {
                boolean isMasterLine = selectedLine.isMasterLine();
                boolean isProductAndSerialNumber = _document.getDocumentDefinition()
                        .getDocumentDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber;

                // The second argument is true for a master line or at ProductAndSerialNumber
                // level.
                connectQuickUnitChangeComboWithSelectedLine(selectedLine, (isMasterLine || isProductAndSerialNumber)
                        ? true
                        : false);
            }
        }
    }

    /**
     * Re-selects the given row after a filter reload, and optionally reloads its line through
     * handleSelectedProduct; a null row or missing data source does nothing.
     */
    protected void restoreSelectedRow(DataRow selectedRow, boolean handleSelectedProduct)
            throws Exception
    {
        if (selectedRow != null)
        {
            IDataSource dataSource = this._control.getDataSource();

            if (dataSource != null)
            {
                dataSource.clearSelectedItems();
                dataSource.addSelectedItem(selectedRow);

                if (handleSelectedProduct)
                {
                    this.handleSelectedProduct();
                }
            }
        }
    }

    /**
     * Reacts to cell edits. While the disable counter is zero the edit is written into the
     * selected line. A Quantity edit by the user, outside rewriteQuantity and with a row selected,
     * also re-registers that row's full-amount and attribute validators and refreshes the
     * validation filter.
     */
    private final IDataRowChanged _dataRowChanged = new IDataRowChanged()
    {
        @Override
        public void changed(DataRow row, String columnName)
            throws Exception
        {
            if (_rewriteEntityValuesDisableCount == 0)
            {
                rewriteEntityValues(columnName);
            }
            if (columnName.equals(QuantityColumnMapping) && (!_isRewritingInProgress) &&
                (!_control.getSelectedItems().isEmpty()))
            {
                DataRow selectedRow = _control.getSelectedItems().get(0);

                DocumentLine selectedLine = _document.getSelectedLine();
                if (selectedRow != null && selectedLine != null)
                {
                    IDataSource dataSource = PriceReductionDocumentProductListExtension.this._control.getDataSource();

                    AttributeValueValidator validationItem = new AttributeValueValidator(selectedLine, selectedRow);
                    FullAmountValidator fullAmountValidator =
                        new FullAmountValidator(selectedLine, selectedRow, _document);

                    DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();
                    documentValidationManager.clearErrorValidators(selectedRow);
                    documentValidationManager.addToValidate(_document.getFullAmountValidatorDefinition(selectedLine
                        .getUnits()), fullAmountValidator, selectedRow, dataSource);
                    documentValidationManager.addToValidate(_document.getErrorValidatorDefinition(), validationItem,
                        selectedRow, dataSource);
                    documentValidationManager.refreshFilter(_control);
                }
            }
        }
    };

    /**
     * Only a Quantity edit is written into the line. The combo is disconnected around the write
     * and reconnected afterwards only if it was connected before.
     */
    protected void rewriteEntityValues(String columnName)
            throws Exception
    {
        boolean wasConnected = disconnectQuickUnitChangeComboWithSelectedLine();

        PriceReductionDocumentLineEx documentLine = _document.getSelectedLine();
        List<DataRow> selectedItems = _control.getSelectedItems();

        if (!selectedItems.isEmpty())
        {
            DataRow selectedRow = selectedItems.get(0);
            if (columnName.equals(QuantityColumnMapping))
            {
                this.rewriteQuantity(documentLine, selectedRow);
            }
        }

        if (wasConnected)
        {
            PriceReductionDocumentLineEx selectedLine = _document.getSelectedLine();

            if (selectedLine != null && selectedLine.getLine() != null)
            {
                selectedLine.setShouldRewriteValuesFromLine(false);
                boolean isMasterLine = selectedLine.isMasterLine();
                boolean isProductAndSerialNumber = _document.getDocumentDefinition()
                        .getDocumentDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber;

                connectQuickUnitChangeComboWithSelectedLine(selectedLine, (isMasterLine || isProductAndSerialNumber)
                        ? true
                        : false);
            }
        }
    }

    /**
     * Pushes the selected line into the list. A line still flagged as master is a new multiplied
     * line: duplicates are removed, the flag is cleared and a child row is copied from the
     * product's master row. A deleted line loses its row. Otherwise the row is re-synced from the
     * line and re-selected, and with multiplication the master total is recalculated.
     */
    protected void rewriteValues()
            throws Exception
    {
        PriceReductionDocumentLineEx documentLine = _document.getSelectedLine();
        this._connectQuickComboAfterRefresh = false;

        // Here the master flag marks a line that has no row yet, and it is cleared right after
        // duplicates are removed.
        boolean isNew = documentLine.isMasterLine();
        DataRow selectedRow;

        if (isNew)
        {
            removeDuplicates(documentLine);

            // Techniczna flaga.
            documentLine.setMasterLine(false);

            Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
            DataRow sourceRow = this.findMasterRowInDataSource(productCatalogEntryId);

            // Runs before the child is copied so the master's WasInspected value is current in the
            // copy.
            this.refreshWasInspected(sourceRow);

            this.disableRewriteEntityValues();
            selectedRow = createRowInDataSourceForProductMultiplication(documentLine, sourceRow);
            this.enableRewriteEntityValues();
        }
        else
        {
            selectedRow = getSelectedRow();
        }

        if (selectedRow != null)
        {
            if (documentLine.isDeleted())
            {
                this.disconnectQuickUnitChangeComboWithSelectedLine();
                this.deleteRowForDeletedLine(documentLine, selectedRow);
            }
            else
            {
                this.refreshDocumentLineAttributesInDataSource(selectedRow, documentLine, null);

                // Without a selected row only the attribute columns are refreshed.
                final boolean isSelectedRow = !_control.getSelectedItems().isEmpty();

                if (isSelectedRow)
                {
                    this.synchronizeRowWithLine(selectedRow, documentLine);

                    BigDecimal quantity = null;

                    // Only a positive line quantity is shown; zero and null leave the cell empty.
                    if (documentLine.getQuantity() != null && documentLine.getQuantity().compareTo(BigDecimal.ZERO) > 0)
                    {
                        quantity = documentLine.getQuantity();
                    }

                    selectedRow.setValue(QuantityColumnMapping, quantity);

                    Integer productCatalogEntryId = selectedRow.getValueAsInt(ProductCatalogEntryIdColumnMapping);
                    Integer unitId = documentLine.getUnitId();

                    updateQuantityPrecisionForLine(selectedRow, productCatalogEntryId, unitId);
                    this.setupBudgetStateColumnForRow(selectedRow, null, null);
                    this._control.reloadFilterData();
                    // Re-selecting after reloadFilterData also reloads the line through
                    // handleSelectedProduct.
                    restoreSelectedRow(selectedRow, true);

                    if (_allowMultiplication)
                    {
                        Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);
                        // The combo is detached while the master line is recalculated, since that
                        // may re-select lines, and reattached only if it had been connected.
                        boolean wasConnected = this.disconnectQuickUnitChangeComboWithSelectedLine();

                        this.recalculateMasterLineQuantity(productCatalogEntryId, levelId);

                        if (wasConnected)
                        {
                            boolean isMasterLine = documentLine.isMasterLine();
                            boolean isProductAndSerialNumber = _document.getDocumentDefinition()
                                    .getDocumentDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber;

                            this.connectQuickUnitChangeComboWithSelectedLine(documentLine,
                                (isMasterLine || isProductAndSerialNumber)
                                ? true
                                : false);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Fetches the list control from the component mediator only when none is set, so later calls
     * do nothing; validation filter errors are handled here and do not stop setup.
     */
    protected void setupControl()
    {
    	if (this._control == null)
    	{
	        ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
	        this._control = (MultiRowList)mediator.getObject();

	        try
	        {
	            DocumentValidationManager documentValidationManager = this._document.getDocumentValidationManager();
	            documentValidationManager.refreshFilter(this._control);
	        }
	        catch (Exception e)
	        {
	            ExceptionHandler.handleException(e);
	        }
	    }
    }
}
