package mobile.touch.component.basicdocument;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityField;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.OnChangeAllItemsAvailability;
import zallatia.controls.multirowlist.OnEditableColumnValueChanged;
import zallatia.controls.multirowlist.OnScannedCodeNotFound;
import zallatia.data.DataRow;
import zallatia.data.IDataRowChanged;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.OnAfterClear;
import mobile.touch.domain.entity.document.OnApplyShoppingCart;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopePresentationSet;
import mobile.touch.repository.document.BasicDocumentLineRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.productscope.ProductScopeCategoryManager;
import mobile.touch.repository.productscope.ProductScopePresentationSetRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.AvailabilityDocumentProductListService;

public class BasicDocumentProductListExtension extends DocumentProductListExtension {
    /**
     * Column slots run from 0 to 45 with no gaps and no repeats. A new column takes the next free
     * number, since two constants with one value would point at the same slot.
     */
    private static final int QUANTITY_PRECISION_DATA_SOURCE_COLUMN_INDEX = 0;
    private static final int PRICE_PRECISION_DATA_SOURCE_COLUMN_INDEX = 1;
    private static final int SEQUENCE_COLUMN_INDEX = 2;
    private static final int BAR_CODE_LIST_COLUMN_INDEX = 3;
    private static final int AVAILABILITY_NAME_COLUMN_INDEX = 4;
    private static final int ROW_ID_COLUMN_INDEX = 5;
    private static final int NAME_COLUMN_INDEX = 6;
    private static final int IS_NOT_GRATIS_COLUMN_INDEX = 7;
    private static final int AVAILABILITY_COLUMN_INDEX = 8;
    private static final int AVAILABILITY_INVENTORY_QUANTITY_COLUMN_INDEX = 9;
    private static final int AVAILABILITY_QUANTITY_COLUMN_INDEX = 10;
    private static final int AVAILABILITY_UNIT_COLUMN_INDEX = 11;
    private static final int BACKGROUND_COLOR_COLUMN_INDEX = 12;
    private static final int PROMOTION_HIGHLIGHT_ICON_COLUMN_INDEX = 13;
    private static final int DISCOUNT_PERCENT_COLUMN_INDEX = 14;
    private static final int FONT_COLOR_COLUMN_INDEX = 15;
    private static final int PRICE_COLUMN_INDEX = 16;
    private static final int INVENTORY_QUANTITY_ICON_ID_COLUMN_INDEX = 17;
    private static final int IS_COMPLIANT_BASE_COLUMN_INDEX = 18;
    private static final int IS_EDITABLE_COLUMN_INDEX = 19;
    private static final int IS_EDIT_FROM_RESTRICTION_COLUMN_INDEX = 20;
    private static final int IS_IN_PROMOTION_COLUMN_INDEX = 21;
    private static final int IS_IN_STOCK_COLUMN_INDEX = 22;
    private static final int IS_LISTING_COLUMN_INDEX = 23;
    private static final int IS_NOT_COMPLIANT_COLUMN_INDEX = 24;
    private static final int IS_NOT_COMPLIANT_CATEGORY_COLUMN_INDEX = 25;
    private static final int IS_OBLIGATORY_COLUMN_INDEX = 26;
    private static final int MENTION_ICON_ID_COLUMN_INDEX = 27;
    private static final int PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX = 28;
    private static final int PRODUCT_ID_COLUMN_INDEX = 29;
    private static final int PRODUCT_SCOPES_ID_COLUMN_INDEX = 30;
    private static final int QUANTITY_COLUMN_INDEX = 31;
    private static final int QUANTITY_TEXT_COLOR_COLUMN_INDEX = 32;
    private static final int SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX   = 33;
    private static final int UNIT_DATA_COLUMN_INDEX = 34;
    private static final int UNIT_ID_COLUMN_INDEX = 35;
    private static final int WAS_INSPECTED_COLUMN_INDEX = 36;
    private static final int WAS_INSPECTED_FILTER_COLUMN_INDEX = 37;
    private static final int INVENTORY_QUANTITY_COLUMN_INDEX = 38;
    private static final int INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_INDEX = 39;
    private static final int SUPPLIER_PARTY_ROLE_ID_COLUMN_INDEX = 40;
    private static final int SUPPLIER_NAME_COLUMN_INDEX = 41;
    private static final int SERIAL_NUMBER_COLUMN_INDEX = 42;
    private static final int PRODUCT_INSTANCE_ID_COLUMN_INDEX = 43;
    private static final int INVENTORY_ENTRY_ID_COLUMN_INDEX = 44;
    private static final int EDIT_DATE_COLUMN_INDEX = 45;

    /**
     * Columns are matched by these texts, not by the constant names, and several differ from their
     * constant, such as "EditFromRestriction", "ProductScopeIds" and "Unit", so a rename has to
     * follow the text. The order these are declared in has no link to the slot numbers above;
     * "Availability" is slot 8 while "AvailabilityName" is slot 4.
     */
    private static final String QUANTITY_PRECISION_DATA_SOURCE_MAPPING = "QuantityPrecision";
    private static final String PRICE_PRECISION_DATA_SOURCE_MAPPING = "PricePrecision";
    private static final String SEQUENCE_COLUMN_MAPPING = "Sequence";
    private static final String BAR_CODE_LIST_COLUMN_MAPPING = "BarCodeList";
    private static final String ROW_ID_COLUMN_MAPPING = "RowId";
    private static final String NAME_COLUMN_MAPPING = "Name";
    private static final String IS_NOT_GRATIS_COLUMN_MAPPING = "IsNotGratis";
    private static final String PROMOTION_HIGHLIGHT_ICON_COLUMN_MAPPING = "PromotionHighlightIcon";
    /**
     * Filter codes are the strings "0", "1" and "2", not numbers. Each is paired with a translated
     * label declared further down: NO_FILTER_VALUE_NAME, YES_FILTER_VALUE_NAME and
     * PLANNED_FILTER_VALUE_NAME.
     */
    private static final String NO_FILTER_VALUE = "0";
    private static final String YES_FILTER_VALUE = "1";
    private static final String PLANNED_FILTER_VALUE = "2";
    /**
     * Fields with no access modifier are package-private and can be read by other classes in this
     * package. The protected ones also reach subclasses in other packages.
     */
    static final String EDIT_DATE_COLUMN_MAPPING = "EditDate";
    static final String AVAILABILITY_COLUMN_MAPPING = "Availability";
    static final String AVAILABILITY_INVENTORY_QUANTITY_COLUMN_MAPPING = "AvailabilityInventoryQuantity";
    static final String AVAILABILITY_QUANTITY_COLUMN_MAPPING = "AvailabilityQuantity";
    static final String AVAILABILITY_UNIT_COLUMN_MAPPING = "AvailabilityUnit";
    private static final String AVAILABILITY_NAME_COLUMN_MAPPING = "AvailabilityName";
    private static final String BACKGROUND_COLOR_COLUMN_MAPPING = "BackgroundColor";
    private static final String BUDGET_STATE_COLUMN_MAPPING = "BudgetState";
    private static final String DISCOUNT_PERCENT_COLUMN_MAPPING = "DiscountPercent";
    private static final String FONT_COLOR_COLUMN_MAPPING = "FontColor";
    static final String PRICE_COLUMN_MAPPING = "Price";
    protected static final String LEVEL_ID_COLUMN_MAPPING = "LevelId";
    private static final String IS_COMPLIANT_BASE_COLUMN_MAPPING = "IsCompliantBase";
    static final String IS_EDITABLE_COLUMN_MAPPING = "IsEditable";
    static final String IS_EDIT_FROM_RESTRICTION_COLUMN_MAPPING = "EditFromRestriction";
    private static final String IS_IN_PROMOTION_COLUMN_MAPPING = "IsInPromotion";
    private static final String IS_IN_STOCK_COLUMN_MAPPING = "IsInStock";
    private static final String IS_LISTING_COLUMN_MAPPING = "IsListing";
    private static final String IS_NOT_COMPLIANT_COLUMN_MAPPING = "IsNotCompliant";
    private static final String IS_NOT_COMPLIANT_CATEGORY_COLUMN_MAPPING = "IsNotCompliantCategory";
    private static final String IS_OBLIGATORY_COLUMN_MAPPING = "IsObligatory";
    private static final String MENTION_ICON_ID_COLUMN_MAPPING = "MentionIconId";
    protected static final String PRODUCT_CATALOG_ENTRY_ID_COLUMN_MAPPING = "ProductCatalogEntryId";
    static final String PRODUCT_ID_COLUMN_MAPPING = "ProductId";
    private static final String PRODUCT_SCOPES_ID_COLUMN_MAPPING = "ProductScopeIds";
    /**
     * Holds the same text as QUANTITY_COLUMN_MAPPING. The two are separate constants, so changing
     * one does not change the other.
     */
    private static final String QUANTITY_DATA_SOURCE_NAME = "Quantity";
    protected static final String QUANTITY_COLUMN_MAPPING = "Quantity";
    private static final String QUANTITY_TEXT_COLOR_COLUMN_MAPPING = "QuantityTextColor";
    private static final String SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_MAPPING
            = "SalesPromotionConditionThresholdDefinitionId";
    private static final String UNIT_DATA_COLUMN_MAPPING = "Unit";
    static final String UNIT_ID_COLUMN_MAPPING = "UnitId";
    private static final String WAS_INSPECTED_COLUMN_MAPPING = "WasInspected";
    static final String WAS_INSPECTED_FILTER_COLUMN_MAPPING = "WasInspectedFilter";
    protected static final String INVENTORY_QUANTITY_COLUMN_MAPPING = "InventoryQuantity";
    static final String INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_MAPPING = "InventoryQuantityInPseudoUnit";
    private static final String SUPPLIER_PARTY_ROLE_ID_COLUMN_MAPPING = "SupplierPartyRoleId";
    private static final String SUPPLIER_NAME_COLUMN_MAPPING = "SupplierName";
    /**
     * Column holds serial number.
     */
    static final String SERIAL_NUMBER_COLUMN_MAPPING = "SerialNumber";
    static final String PRODUCT_INSTANCE_ID_COLUMN_MAPPING = "ProductInstanceId";
    private static final String INVENTORY_ENTRY_ID_COLUMN_MAPPING = "InventoryEntryId";
    /**
     * Product instance external number.
     */
    static final String INSTANCE_EXTERNAL_NUMBER_COLUMN_MAPPING = "InstanceExternalNumber";

    /**
     * Component ids are fixed numbers, so a change here must match the component they refer to.
     */
    private static final int QUANTITY_DOCUMENT_SET_LIST_COMPONENT_ID = 60614;

    /**
     * The quick change product unit group component identifier.
     */
    private static final int QUICK_PRODUCT_UNIT_CHANGE_COMPONENT_ID = 82817;

    /**
     * Each translated text in this class is resolved once, when the class is first loaded. The
     * Dictionary instance must therefore be usable by then, and a later change of language does
     * not reach these fields.
     */
    private static final String ALL_PRODUCT_USED_TEXT = Dictionary.getInstance().translate(
            "4591d001-b949-4ed9-a977-a4e900e5a764", "Wszystkie produkty dokumentu standardowego zostały przeniesione.",
            ContextType.UserMessage);

    private static final String PRODUCTS_REMOVED_TEXT = Dictionary.getInstance().
            translate("68fdb87d-1947-4201-8ec7-f1c5d5ceeecf", "Część produktów "
                    + "tworzonego dokumentu znalazła się poza listą produktów dostępnych w dokumencie. Produkty te nie "
                            + "zostały dodane do dokumentu.", ContextType.UserMessage);

    private static final String CLOSE_TEXT = Dictionary.getInstance().
            translate("07078455-7468-416a-ad5e-f253ed89f8f3", "Zamknij", ContextType.UserMessage);

    private static final String INVENTORY_QUANTITY_ICON_ID_COLUMN_MAPPING = "InventoryQuantityIconId";

    /**
     * Entity type numbers are read once from EntityType and held for the life of the class.
     */
    private static final int ATTRIBUTE_ENTITY_ID = EntityType.Attribute.getValue();
    private static final int PRODUCT_SCOPE_TYPE_ENTITY_ID = EntityType.ProductScopeType.getValue();
    
    private static final Entity BASIC_DOCUMENT_ENTITY = EntityType.BasicDocument.getEntity();

    private static final int PARTY_ENTITY_ID = EntityType.Party.getValue();

    /**
     * Message that informs users that promotional benefits have changed.
     */
    private static final String CALCULATED_BENEFITS_CHANGE_TEXT = Dictionary.getInstance().
            translate("d0239e1a-567e-491f-b83e-347c349f9e45", "Nastąpiła zmiana w naliczeniu benefitów akcji",
                    ContextType.UserMessage);

    private static final String DELETE_TRANSLATE = Dictionary.getInstance().
            translate("a9485c7d-96d3-4c4f-b1b8-1c9202bf0f17", "Usuń", ContextType.UserMessage);

    /**
     * Document entity.
     */
    private static final Entity DOCUMENT_ENTITY = EntityType.Document.getEntity();

    private static final String INFORMATION_ABOUT_APPLIED_SHOPPING_CART = Dictionary.getInstance().
            translate("ca5cb060-d146-42bb-80d1-7482efe5965a", "Część produktów z koszyka znalazła się poza"
                    + " listą produktów dostępnych w dokumencie.\nProdukty te nie zostały dodane do dokumentu.",
                    ContextType.UserMessage);


    /**
     * Five units scaled through DisplayMeasure, worked out once at class load rather than per
     * view.
     */
    private static final int INFO_TEXT_PADDING =
            DisplayMeasure.getInstance().scalePixelLength(5);

    private static final EntityField IS_SET_PROMOTION_ENTITY_FIELD =
            new EntityField(BASIC_DOCUMENT_ENTITY, "IsSetPromotion");

    private static final String LIST_HEADER_TEXT = Dictionary.getInstance().
            translate("b4782e8c-3444-4d48-ac33-7cbd36d12930", "Zawartość zestawu", ContextType.UserMessage);


    private static final String NO_FILTER_VALUE_NAME = Dictionary.getInstance().
            translate("0d1648fb-265a-4ee0-b5f9-e90bd00481c7", "Nie", ContextType.UserMessage);

    /**
     * Same word as NO_FILTER_VALUE_NAME, but under its own key, so the two can be translated
     * apart.
     */
    private static final String NO_TEXT = Dictionary.getInstance().
            translate("23df4799-3be2-4a10-8574-bee5eebc4836", "Nie", ContextType.UserMessage);


    private static final String PLANNED_FILTER_VALUE_NAME = Dictionary.getInstance().
            translate("6b2aa2b6-36da-4132-9d5d-a3103a0f8cc0", "Planowane", ContextType.UserMessage);

    private static final String PROMOTIONAL_DOCUMENT_TEXT = Dictionary.getInstance().
            translate("b9f3e96d-a426-4c4e-bf2c-d3b0bed6035d", "Dokument promocyjny", ContextType.UserMessage);

    private static final String SELECT_ACTION_TRANSLATE = Dictionary.getInstance().
            translate("f3f30a7f-5deb-4831-ab06-a8974a1562b0", "Wybierz akcję", ContextType.UserMessage);

    private static final String STANDARD_DOCUMENT_TEXT = Dictionary.getInstance().
            translate("435eece8-1048-48e8-a10b-adb972f4561b", "Dokument standardowy", ContextType.UserMessage);


    private static final String SUPPLIER_CHANGE_TEXT = Dictionary.getInstance().
            translate("041f0eae-6bae-4556-96d0-04c395d8b43b", "Uwaga: zmiana dostawcy spowoduje usunięcie z "
                    + "dokumentu produktów, które nie są w ofercie nowej hurtowni.\nCzy chcesz kontynuować?",
                            ContextType.UserMessage);

    private static final String SUPPLIER_INVENTORY_STATE_CHANGE_TEXT = Dictionary.getInstance().
            translate("fe3fe825-dd51-4eb5-8e48-b2e00bfdb891",
                    "Uwaga: zmiana hurtowni spowoduje usunięcie "
                    + "z dokumentu produktów, które nie są na stanie nowej hurtowni.\nCzy chcesz kontynuować?",
                    ContextType.UserMessage);

    private static final String VALUE_FILTER_NAME = Dictionary.getInstance().
            translate("4e80e6d7-845d-4143-b057-23317696a586", "Wartość", ContextType.UserMessage);

    private static final String WARNING_TEXT = Dictionary.getInstance().
            translate("3a642d98-c5ca-49b1-8735-b60eaa351527", "Uwaga", ContextType.UserMessage);

    private static final String YES_FILTER_VALUE_NAME = Dictionary.getInstance().
            translate("148e4b80-6aed-49f0-81f6-1c4c292ce970", "Tak", ContextType.UserMessage);

    /**
     * Same word as YES_FILTER_VALUE_NAME, but under its own key, so the two can be translated
     * apart.
     */
    private static final String YES_TEXT = Dictionary.getInstance().
            translate("36c74b26-c278-4984-872d-b123da2e2ba7", "Tak", ContextType.UserMessage);

    private static final String IncorrectInventoryText= Dictionary.getInstance().
            translate("948e4b80-9aed-99f0-81f9-9c4c292ce171", "Przekroczony stan", ContextType.UserMessage);

    private static final int GRANTED_BENEFITS_MENU_ITEM_IDENTIFIER = 6742;
    private static final int PROMOTION_HIGHLIGHT_ICON = 1835;

    private static final int GRANTED_BENEFITS2_MENU_ITEM_IDENTIFIER = 60089;

    private static final int SET_LIST_COMPONENT_ID = 6718;

    /**
     * Timer value.
     */
    private static final long TIMER_VALUE = 1000l;

    /**
     * Call after any value is changed in list.
     */
    private OnValueChanged _onLineChanged;

    /**
     * This and the other final fields with no initializer must be assigned exactly once in every
     * constructor, or the class does not compile.
     */
    private final OnValueChanged _onBackToStandardDocument;

    private final OnScannedCodeNotFound _scannedCodeNotFound;

    private static final int PROMOTION_DETAILS_MENU_ITEM_IDENTIFIER = 6748;
    private static final int PROMOTION_DETAILS2_MENU_ITEM_IDENTIFIER = 60107;
    private static final int PROMOTION_REALIZE_MENU_ITEM_IDENTIFIER = 135761;
    private static final int PROMOTION_REALIZE2_MENU_ITEM_IDENTIFIER = 135905;
    private static final int PROMOTION_ABANDON_MENU_ITEM_IDENTIFIER = 128485;
    private static final int PROMOTION_ABANDON2_MENU_ITEM_IDENTIFIER = 128503;

    private final OnEditableColumnValueChanged _onCheckBoxValueChanged;

    private final int[] _indexTable;

    private final int ConstColumnCount;

    private final OnAfterClear _afterClear;
    private final OnChangeAllItemsAvailability _changeAllItemsAvailability;

    private final OnApplyShoppingCart _onApplyShoppingCart;

    private final Runnable _runnable;

    /**
     * Not final, so it is null until assigned after construction.
     */
    protected ProductScopeRepository _productScopeRepository;
    private ProductScopeCategoryManager _scopeCategoryManager;
    private IDataRowChanged _afterDataRowChanged;
    ContextMenu _contextMenu;

    /**
     * BigDecimal keeps the default value exact, where a double could not hold every decimal
     * fraction.
     */
    private final BigDecimal DefaultNumericValue;

    private boolean _setInventoryQuantity;

    /**
     * Created together with the object and final, so the reference is never null. Package access
     * lets other classes in this package change its contents.
     */
    final List<Integer> _scannedValueItemIds = new ArrayList<Integer>();

    /**
     * Final, so the list reference cannot be replaced once the constructor sets it, though its
     * contents can still change.
     */
    private final List<Integer> _changedValueItemIds;

    private final Handler _handler;
    private List<ProductScope> _tmpScopes;

    /**
     * The type arguments fix what each task takes in execute(): strings, nothing, or booleans.
     * None of them passes progress values or returns a result.
     */
    private AsyncTask<String, Void, Void> _defaultQuantityTask;
    private AsyncTask<Void, Void, Void> _clearTask;
    private AsyncTask<Boolean, Void, Void> _markTask;

    private boolean _isListingFilterCreated;
    private boolean _isClearingAllItemsQuantities;

    /**
     * BigDecimal values keep pseudo-unit quantities exact.
     */
    private Map<Integer, BigDecimal> _inventoryQuantityInPseudoUnitForProduct;

    private boolean _isInCheckAllItemsAvailabilityAsynch;

    private MultiRowList _setListControl;

    private boolean _disableMessage;

    /**
     * Info if quick change unit group
     */
    private boolean _connectQuickComboAfterRefresh;

    /**
     * Info if should change default unit
     */
    private boolean _shouldConnectQuickCombo;

    /**
     * Editing row.
     */
    Set<DataRow> _editingRowCollection;

    private int _currentBenefitsCount;
    private boolean _showIfAny;
    private Toast _changedBenefitsToast;

    /**
     * Starts as null until a row is assigned.
     */
    private DataRow _selectedRow;

    boolean _oneListPresentation;


    /**
     * Storing information about presentation types (quantity, inventory quantity...).
     */
    private Map<Integer, List<ProductScopePresentationSet>> _productScopePresentationSetMap;

    private boolean _productsOutsideScopeMandatoryIfAdded;

    /**
     * Determines if document has promotions that calculates it self.
     */
    private boolean _calculatingSalesPromotion;

    /**
     * An int counter that starts at zero.
     */
    private int _rewriteEntityValuesDisableCount;

    private int _savedRewriteEntityValuesDisableCount;

    private OnSelectedChanged _itemSelectedForPromotionSet;

    boolean _serialNumberOnlyFromScannerParamValue;

    boolean _isBasicDocumentView;

    private PartyRoleRepository _partyRoleRepository;

    /**
     * An Integer rather than an int, so it stays null until an item id is first stored.
     */
    private Integer _lastSelectedItemId;

    private BasicDocumentLineRepository _basicDocumentLineRepository;

    protected BasicDocument _document;

    /**
     * Flag used for checking if column for manual discount percent was found in default layout.
     */
    private boolean _existsDiscountPercentColumnInLayout;

    /**
     * An Integer rather than an int, so it starts as null until assigned and can be null when
     * read.
     */
    Integer _afterScanParamValue;

    /**
     * Boolean flags start as false until set.
     */
    private boolean _isChanging;

    private boolean _isWhileModifyFreebies;

    private boolean _isRunAsyncTask;

    private ProductScopePresentationSetRepository _productScopePresentationSetRepository;

    private Map<Integer, List<Integer>> _divisibleUnits;


    /**
     * The three after-scan entry ids are negative and distinct from one another, covering -2911 to
     * -2913.
     */
    static final int CHECK_AVAILABILITY_ENTRY_ID = -2913;

    private static final int NO_ACTION_AFTER_SCANNER = -2911;
    static final int INCREASE_AMOUNT_ENTRY_ID = -2912;

    private String _scannedBarCode;
    AvailabilityDocumentProductListService _availabilityDocumentProductListService;

    private static final int CORRECT_QUANTITY_TEXT_COLOR = Color.BLACK;
    /**
     * Android ARGB value. The top byte 0xFF makes it fully opaque, the same alpha as Color.BLACK
     * used for the correct case above.
     */
    private static final int INCORRECT_QUANTITY_TEXT_COLOR = 0xFFD51309;
    private static final int INVENTORY_QUANTITY_ICON_ID = 1355;
    private static final int INVENTORY_BOX_ICON_ID = 1355;
    private static final int CHECKABLE_TEXT_BOX_WIDTH = 77;
    private static final String INCORRECT_INVENTORY_QUANTITY_MAPPING = "IncorrectInventory";

}
