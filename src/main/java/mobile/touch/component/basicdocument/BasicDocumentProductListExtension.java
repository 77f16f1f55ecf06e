/*
 * Keeps a MultiRowList of catalog products in step with the BasicDocument being edited and, where
 * configured, with its related availability check document. The constructor, through
 * findDocumentEntity, registers listener objects on the document and its selected line. Selecting
 * a row creates or selects the matching document line. User edits travel from the control through
 * _dataRowChanged into rewriteEntityValues or the availability service, and line-side changes come
 * back into rows through rewriteValues and rewriteBasicDocumentValues. Rows are read and written
 * through _indexTable, which createIdxTable fills from column names, and
 * _rewriteEntityValuesDisableCount mutes the row-change path while this class writes rows itself.
 * Further logic handles promotion gift rows, supplier and inventory quantities, scanner actions,
 * shopping cart application and background tasks for bulk edits.
 */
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
import zallatia.controls.multirowlist.OnClearQuantityAllVisibleLines;
import zallatia.controls.multirowlist.OnFoundedItem;
import zallatia.controls.multirowlist.OnScannedCode;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.OnApplySuggestedPromotion;
import mobile.touch.domain.entity.document.OnCalculatePromotion;
import mobile.touch.domain.entity.document.OnClearLine;
import android.os.Bundle;
import zallatia.common.Date;
import zallatia.common.IColumnInfo;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.IComponent;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;
import zallatia.datasource.IDataSource;
import java.util.HashSet;
import mobile.touch.core.activity.ContainerActivity;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import zallatia.common.BooleanTools;
import zallatia.common.FieldType;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.component.Action;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.controls.columns.CheckColumn;
import zallatia.controls.events.OnBeforeApplyFilter;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.IListWithQuickFilter;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.dialog.MessageDialog;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.shoppingcart.ShoppingCart;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Pair;
import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.SortDirection;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.columns.CheckableTextColumn;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.productscope.ProductScopePresentationMode;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import neon.core.service.NeonBinaryService;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import zallatia.common.NumberEquals;
import zallatia.common.RoundUtils;
import zallatia.controls.contextmenu.ContextMenuItem;
import zallatia.controls.events.OnItemClicked;
import mobile.touch.domain.entity.document.DocumentMath;
import zallatia.common.component.ComponentObjectMediator;
import java.util.Collection;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartElement;
import zallatia.controls.BackgroundStyle;
import mobile.touch.domain.entity.document.AvailabilityPresentationMode;
import mobile.touch.service.UnitCalculator;
import android.graphics.drawable.BitmapDrawable;
import mobile.touch.domain.entity.document.BasicDocumentLineInterim;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefitDefinition;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartManager;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.repository.document.inventory.InventoryRepository;
import zallatia.common.entity.IEntityElement;
import java.util.Collections;
import mobile.touch.component.summarizingdialogindocument.BottomButtonsInDocumentSummarizingDialogExtension;
import mobile.touch.domain.entity.DistributionHistoryFactDefinitionList;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import neon.core.DynamicColumnsManager;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import zallatia.controls.Label;
import zallatia.controls.dialog.OnClickListener;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import neon.core.R;

/**
 * The component's container static data must hold a BasicDocument or Document entity, because the
 * constructor reads that document at once and dereferences it. Most other methods assume that
 * setupControl has bound _control and that afterRefresh has filled _indexTable before any row is
 * read.
 */
public class BasicDocumentProductListExtension extends DocumentProductListExtension {
    /**
     * These are slot numbers in _indexTable, not positions in the data table: createIdxTable looks
     * each column up by name and stores its real index in the slot with this number. The slots run
     * from 0 to 45, which is why ConstColumnCount is 46.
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
     * Data-source column names. createIdxTable and several methods spell the same names as string
     * literals, so renaming a column means changing both the constant and those literals.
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
     * Raw values behind the yes, no and planned filter items; the listing, obligatory and
     * IncorrectInventory filters offer them through custom filter item maps.
     */
    private static final String NO_FILTER_VALUE = "0";
    private static final String YES_FILTER_VALUE = "1";
    private static final String PLANNED_FILTER_VALUE = "2";
    /**
     * Package-visible names, open to other classes of this package that read or write the same
     * rows.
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
     * Component identifier tried when nothing is registered under SET_LIST_COMPONENT_ID; whichever
     * component is found supplies _setListControl.
     */
    private static final int QUANTITY_DOCUMENT_SET_LIST_COMPONENT_ID = 60614;

    /**
     * The quick change product unit group component identifier.
     */
    private static final int QUICK_PRODUCT_UNIT_CHANGE_COMPONENT_ID = 82817;

    /**
     * Translated once when the class loads: the first argument is the dictionary key and the
     * second the fallback text. Appended to the promotion realization toast when the document
     * reports that all standard-document products were used.
     */
    private static final String ALL_PRODUCT_USED_TEXT = Dictionary.getInstance().translate(
            "4591d001-b949-4ed9-a977-a4e900e5a764", "Wszystkie produkty dokumentu standardowego zostały przeniesione.",
            ContextType.UserMessage);

    /**
     * Body of the warning dialog that afterRefresh opens when
     * synchronizeDerivedDocumentWithDataSource dropped lines whose products have no row in the
     * list.
     */
    private static final String PRODUCTS_REMOVED_TEXT = Dictionary.getInstance().
            translate("68fdb87d-1947-4201-8ec7-f1c5d5ceeecf", "Część produktów "
                    + "tworzonego dokumentu znalazła się poza listą produktów dostępnych w dokumencie. Produkty te nie "
                            + "zostały dodane do dokumentu.", ContextType.UserMessage);

    /**
     * Text of the cancel button of that warning dialog, which is created non-cancelable.
     */
    private static final String CLOSE_TEXT = Dictionary.getInstance().
            translate("07078455-7468-416a-ad5e-f253ed89f8f3", "Zamknij", ContextType.UserMessage);

    /**
     * Column that receives the inventory pictogram identifier whenever inventory quantities are
     * written into a row.
     */
    private static final String INVENTORY_QUANTITY_ICON_ID_COLUMN_MAPPING = "InventoryQuantityIconId";

    /**
     * Source identifiers compared with DynamicColumnProperties.getSourceId to decide whether a
     * dynamic column shows an attribute value or an in-scope flag.
     */
    private static final int ATTRIBUTE_ENTITY_ID = EntityType.Attribute.getValue();
    private static final int PRODUCT_SCOPE_TYPE_ENTITY_ID = EntityType.ProductScopeType.getValue();
    
    /**
     * Looked up first in the container's static data by findDocumentEntity; DOCUMENT_ENTITY is the
     * fallback when no BasicDocument is there.
     */
    private static final Entity BASIC_DOCUMENT_ENTITY = EntityType.BasicDocument.getEntity();

    /**
     * Passed as the inventory entity identifier when handlePositionSupplierChanged queries the
     * inventory of a position supplier's party.
     */
    private static final int PARTY_ENTITY_ID = EntityType.Party.getValue();

    /**
     * Message that informs users that promotional benefits have changed.
     */
    private static final String CALCULATED_BENEFITS_CHANGE_TEXT = Dictionary.getInstance().
            translate("d0239e1a-567e-491f-b83e-347c349f9e45", "Nastąpiła zmiana w naliczeniu benefitów akcji",
                    ContextType.UserMessage);

    /**
     * Label of the single Delete entry in the long-click context menu.
     */
    private static final String DELETE_TRANSLATE = Dictionary.getInstance().
            translate("a9485c7d-96d3-4c4f-b1b8-1c9202bf0f17", "Usuń", ContextType.UserMessage);

    /**
     * Document entity.
     */
    private static final Entity DOCUMENT_ENTITY = EntityType.Document.getEntity();

    /**
     * Toast text shown by applyShoppingCart when the number of matched cart products differs from
     * the cart's quantity.
     */
    private static final String INFORMATION_ABOUT_APPLIED_SHOPPING_CART = Dictionary.getInstance().
            translate("ca5cb060-d146-42bb-80d1-7482efe5965a", "Część produktów z koszyka znalazła się poza"
                    + " listą produktów dostępnych w dokumencie.\nProdukty te nie zostały dodane do dokumentu.",
                    ContextType.UserMessage);


    /**
     * Five display-scaled pixels between a toast's icon and its text; the shopping cart toast uses
     * twice this value.
     */
    private static final int INFO_TEXT_PADDING =
            DisplayMeasure.getInstance().scalePixelLength(5);

    /**
     * Field read from the Refresh action's entity data in beforeAction; a value of 1 switches the
     * list to the set-promotion header through changeListProperties.
     */
    private static final EntityField IS_SET_PROMOTION_ENTITY_FIELD =
            new EntityField(BASIC_DOCUMENT_ENTITY, "IsSetPromotion");

    /**
     * Header text shown above the list while it presents a set promotion.
     */
    private static final String LIST_HEADER_TEXT = Dictionary.getInstance().
            translate("b4782e8c-3444-4d48-ac33-7cbd36d12930", "Zawartość zestawu", ContextType.UserMessage);


    /**
     * Filter item label for the no value; NO_TEXT below labels the dialog's no button and uses a
     * different dictionary key.
     */
    private static final String NO_FILTER_VALUE_NAME = Dictionary.getInstance().
            translate("0d1648fb-265a-4ee0-b5f9-e90bd00481c7", "Nie", ContextType.UserMessage);

    private static final String NO_TEXT = Dictionary.getInstance().
            translate("23df4799-3be2-4a10-8574-bee5eebc4836", "Nie", ContextType.UserMessage);


    /**
     * Added to the listing and obligatory filter items only when the document has a product scope
     * with scheduling.
     */
    private static final String PLANNED_FILTER_VALUE_NAME = Dictionary.getInstance().
            translate("6b2aa2b6-36da-4132-9d5d-a3103a0f8cc0", "Planowane", ContextType.UserMessage);

    /**
     * Prefix of the promotion realization toast, followed by " - " and the promotion name.
     */
    private static final String PROMOTIONAL_DOCUMENT_TEXT = Dictionary.getInstance().
            translate("b9f3e96d-a426-4c4e-bf2c-d3b0bed6035d", "Dokument promocyjny", ContextType.UserMessage);

    /**
     * Title of the long-click context menu.
     */
    private static final String SELECT_ACTION_TRANSLATE = Dictionary.getInstance().
            translate("f3f30a7f-5deb-4831-ab06-a8974a1562b0", "Wybierz akcję", ContextType.UserMessage);

    /**
     * Toast text shown after the document returns to a standard document.
     */
    private static final String STANDARD_DOCUMENT_TEXT = Dictionary.getInstance().
            translate("435eece8-1048-48e8-a10b-adb972f4561b", "Dokument standardowy", ContextType.UserMessage);


    /**
     * Question shown by showSupplierScopeQuestionDialog when an active line's product is outside a
     * new supplier scope.
     */
    private static final String SUPPLIER_CHANGE_TEXT = Dictionary.getInstance().
            translate("041f0eae-6bae-4556-96d0-04c395d8b43b", "Uwaga: zmiana dostawcy spowoduje usunięcie z "
                    + "dokumentu produktów, które nie są w ofercie nowej hurtowni.\nCzy chcesz kontynuować?",
                            ContextType.UserMessage);

    /**
     * Question shown by showSupplierInventoryStateQuestionDialog when an active line's product has
     * no stock at the new supplier's inventory.
     */
    private static final String SUPPLIER_INVENTORY_STATE_CHANGE_TEXT = Dictionary.getInstance().
            translate("fe3fe825-dd51-4eb5-8e48-b2e00bfdb891",
                    "Uwaga: zmiana hurtowni spowoduje usunięcie "
                    + "z dokumentu produktów, które nie są na stanie nowej hurtowni.\nCzy chcesz kontynuować?",
                    ContextType.UserMessage);

    /**
     * Replaces the visible name of the Quantity filter for value-measure document definitions.
     */
    private static final String VALUE_FILTER_NAME = Dictionary.getInstance().
            translate("4e80e6d7-845d-4143-b057-23317696a586", "Wartość", ContextType.UserMessage);

    /**
     * Title shared by both supplier question dialogs and by the removed-products dialog.
     */
    private static final String WARNING_TEXT = Dictionary.getInstance().
            translate("3a642d98-c5ca-49b1-8735-b60eaa351527", "Uwaga", ContextType.UserMessage);

    /**
     * Label of the yes filter item; YES_TEXT below labels the dialog's yes button and uses a
     * different dictionary key.
     */
    private static final String YES_FILTER_VALUE_NAME = Dictionary.getInstance().
            translate("148e4b80-6aed-49f0-81f6-1c4c292ce970", "Tak", ContextType.UserMessage);

    private static final String YES_TEXT = Dictionary.getInstance().
            translate("36c74b26-c278-4984-872d-b123da2e2ba7", "Tak", ContextType.UserMessage);

    /**
     * Header of the IncorrectInventory check column added by addInventoryFilterColumn.
     */
    private static final String IncorrectInventoryText= Dictionary.getInstance().
            translate("948e4b80-9aed-99f0-81f9-9c4c292ce171", "Przekroczony stan", ContextType.UserMessage);

    /**
     * Container component identifiers of the granted-benefits menu item;
     * findGrantedBenefitsMenuItem tries the first and falls back to the second.
     */
    private static final int GRANTED_BENEFITS_MENU_ITEM_IDENTIFIER = 6742;
    /**
     * Value written into PromotionHighlightIcon by refreshProductsHighlighted for rows whose
     * product may take part in a sales promotion.
     */
    private static final int PROMOTION_HIGHLIGHT_ICON = 1835;

    private static final int GRANTED_BENEFITS2_MENU_ITEM_IDENTIFIER = 60089;

    /**
     * Component identifier of the list that presents the content of a set; resolved in
     * afterInitialization into _setListControl.
     */
    private static final int SET_LIST_COMPONENT_ID = 6718;

    /**
     * Timer value.
     */
    private static final long TIMER_VALUE = 1000l;

    /**
     * Call after any value is changed in list.
     */
	/**
	 * OnValueChnaged dla przedstawienia jednej listy.
	 */
    /**
     * Obsluga dla cykli zycia dokumentu. Przekazywana do linii dokumentu.
     */
   private OnValueChanged _onLineChanged = new OnValueChanged()
   {
      // Set as the line-changed callback on the document's selected line and on the availability
      // document's selected line, so each line change is mirrored into the selected row through
      // rewriteValues. deleteSelectedLine detaches it around persist so the deletion is not
      // mirrored before the row is removed.
      @Override
      public void changed() throws Exception
      {
         BasicDocumentProductListExtension.this.rewriteValues();
      }
   };

    /**
     * Obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
   private final OnValueChanged _onBackToStandardDocument = new OnValueChanged()
   {
      // Registered on the document; afterBackToStandardDocument shows a toast, drops the selection
      // and refreshes the adapter.
      @Override
      public void changed() throws Exception
      {
         BasicDocumentProductListExtension.this.afterBackToStandardDocument();
      }
   };

   /**
    * Installed on the control only for certain narrowing and detail-level combinations in
    * afterInitialization; it delegates to handleScannedCodeNotFound, which subclasses can
    * override.
    */
   private final OnScannedCodeNotFound _scannedCodeNotFound = new OnScannedCodeNotFound()
   {
      @Override
      public boolean scannedCodeNotFound(ScannedCodeSearchResult scannedCode) throws Exception
      {
         return handleScannedCodeNotFound(scannedCode);
      }
   };

    /**
     * Menu item component identifiers in pairs; each finder tries the first identifier and falls
     * back to the second.
     */
    private static final int PROMOTION_DETAILS_MENU_ITEM_IDENTIFIER = 6748;
    private static final int PROMOTION_DETAILS2_MENU_ITEM_IDENTIFIER = 60107;
    private static final int PROMOTION_REALIZE_MENU_ITEM_IDENTIFIER = 135761;
    private static final int PROMOTION_REALIZE2_MENU_ITEM_IDENTIFIER = 135905;
    private static final int PROMOTION_ABANDON_MENU_ITEM_IDENTIFIER = 128485;
    private static final int PROMOTION_ABANDON2_MENU_ITEM_IDENTIFIER = 128503;

   /**
    * Set on the control only in scanner-only mode when a decimal Quantity column was found. The
    * new value is cast to Integer, so the check column has to report its state as an Integer.
    */
   private final OnEditableColumnValueChanged _onCheckBoxValueChanged = new OnEditableColumnValueChanged()
   {
      @Override
      public void valueChanged(String keyPropertyName, Object newValue, DataRow dataRow) throws Exception
      {
         BasicDocumentProductListExtension.this.handleCheckBoxValueChanged(dataRow, (Integer)newValue);
      }
   };

   /**
    * Number of _indexTable slots; it has to stay one above the largest *_COLUMN_INDEX constant,
    * which is 45.
    */
   private final int ConstColumnCount = 46;

    /** Table storing columns idx. */
    /**
     * Indeksy kolumn w tabelach w DataTable.
     */
   private final int[] _indexTable = new int[ConstColumnCount];

   /**
    * Run by the document after it clears: drops the selected items, clears every filter, rebuilds
    * the scope filters and resets _isListingFilterCreated so setupInListingFilter applies the
    * listing filter again. cleared() declares no exception, so failures are reported through
    * ExceptionHandler instead of being thrown.
    */
   private final OnAfterClear _afterClear = new OnAfterClear()
   {
      @Override
      public void cleared()
      {
         try
         {
            IDataSource dataSource = _control.getDataSource();

            dataSource.clearSelectedItems();

            _control.clearFilters();
            setupFiltersFromProductScopes();
            _isListingFilterCreated = false;
            setupInListingFilter();

            _control.clearSelection();
         }
         catch (Exception exception)
         {
            ExceptionHandler.handleException(exception);
         }
      }
   };
   /**
    * Given to the availability check document in initializeAvailabilityChceckDocument;
    * changeAvailability starts the bulk marking as a background task.
    */
   private final OnChangeAllItemsAvailability _changeAllItemsAvailability = new OnChangeAllItemsAvailability()
   {
      @Override
      public void changeAvailability(Boolean isAvailable)
      {
         BasicDocumentProductListExtension.this.changeAllItemsAvailabilityAsync(isAvailable);
      }

      @Override
      public boolean isAllItemsAvailabilityEnabled()
      {
         // Reports the bulk action as enabled unless the list has an Availability column that is
         // hidden; with no control, adapter or column it stays enabled.
         boolean isAllItemsAvailabilityEnabled = true;

         if ((_control != null) && (_control.getCustomAdapter() != null))
         {
            IColumnInfo columnAvailability = _control.getCustomAdapter().getColumnInfo("Availability", null);

            if ((columnAvailability != null) && (columnAvailability.isHidden()))
            {
               isAllItemsAvailabilityEnabled = false;
            }
         }

         return isAllItemsAvailabilityEnabled;
      }
   };

   /**
    * Registered on the document; handleApplyShoppingCart reads the cart from the container's
    * shopping cart manager and applies it.
    */
   private final OnApplyShoppingCart _onApplyShoppingCart = new OnApplyShoppingCart()
   {
      @Override
      public void applyShoppingCart() throws Exception
      {
         handleApplyShoppingCart();
      }
   };

   /**
    * Posted with a one second delay by scheduleChangedBenefitsMessage and run on _handler's
    * thread. When showing the toast fails, pending posts are removed before the error is reported,
    * so it does not fire again.
    */
   private final Runnable _runnable = new Runnable()
   {
      @Override
      public void run()
      {
         try
         {
            showChangedBenefitsMessage(CALCULATED_BENEFITS_CHANGE_TEXT);
         }
         catch (Exception exception)
         {
            _handler.removeCallbacks(_runnable);
            ExceptionHandler.handleException(exception);
         }
      }
   };

    /**
     * Created lazily: either with a null argument in
     * createRowInDataSourceForProductOutsideTheState or taken from the document in
     * handleSupplierChanged; whichever path runs first supplies it.
     */
    protected ProductScopeRepository _productScopeRepository;
    /**
     * Exists only when the document has a scope with a category; while it is null the category
     * compliance methods do nothing.
     */
    private ProductScopeCategoryManager _scopeCategoryManager;
    /**
     * External listener to which _dataRowChanged forwards every row change it handles, guarded by
     * _isChanging.
     */
    private IDataRowChanged _afterDataRowChanged;
    /**
     * Built on the first long click on an outside-listing row and reused afterwards.
     */
    ContextMenu _contextMenu;

   /**
    * Null default handed to the control for numeric cells.
    */
   private final BigDecimal DefaultNumericValue = null;

    /**
     * Flaga określa czy należy ustawiać ilości inwentaryzacyjne
     */
    private boolean _setInventoryQuantity;

    /** List of item Ids of products checked as available. */
    final List<Integer> _scannedValueItemIds = new ArrayList<Integer>();

    /** List of item Ids of products which availability is set. */
    /**
     * Identyfikatory produktow, ktorym zostalo zmienione domyslna ilosc.
     */
   private final List<Integer> _changedValueItemIds = new ArrayList<Integer>();

   /**
    * Constructed without a looper, so it binds to the looper of the thread that creates the
    * extension and runs _runnable there.
    */
   private final Handler _handler = new Handler();
    /** Product scopes added to the document when supplier scopes are changed. */
    /**
     * Tymczasowy zbiór zakresów produktów.
     */
    private List<ProductScope> _tmpScopes;

    /**
     * Zadanie asynchroniczne - domyślne ilości produktów.
     */
    private AsyncTask<String, Void, Void> _defaultQuantityTask;
    /**
     * Each task field is non-null only while its task is pending: a new request during that time
     * is ignored, and onPostExecute resets the field.
     */
    private AsyncTask<Void, Void, Void> _clearTask;
    private AsyncTask<Boolean, Void, Void> _markTask;

    /**
     * Keeps setupInListingFilter from applying the listing filter a second time; _afterClear
     * resets it so a cleared document gets the filter back.
     */
    private boolean _isListingFilterCreated;
    /** True while quantities of all items are being cleared. */
    private boolean _isClearingAllItemsQuantities;

    /**
     * BigDecimal values keep pseudo-unit quantities exact.
     */
    // Cache of inventory quantities in pseudo unit per product.
    private Map<Integer, BigDecimal> _inventoryQuantityInPseudoUnitForProduct;

    /**
     * True from onPreExecute to onPostExecute of the availability marking task; while set,
     * rewriteValues and the unit-change handler skip the basic-document rewrite and use the
     * availability rewrite.
     */
    private boolean _isInCheckAllItemsAvailabilityAsynch;

    /** List control presenting the content of a promotion set. */
    private MultiRowList _setListControl;

    /**
     * Suppresses scheduleChangedBenefitsMessage while setupLinesForDisplayDiscount realizes the
     * promotion.
     */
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
    /**
     * Zbiór zwierający aktualnie edytowane linie
     */
   Set<DataRow> _editingRowCollection = new HashSet<>();

    /**
     * Benefit count seen by the previous modifyFreebies or afterRefresh; together with _showIfAny
     * it decides whether the benefits toast appears.
     */
    private int _currentBenefitsCount;
    /**
     * True right after a refresh of a new document, so the next modifyFreebies reports any benefit
     * at all; that call resets it.
     */
    private boolean _showIfAny;
    /**
     * Wiadomość "toast" o zmianie korzyści.
     */
    private Toast _changedBenefitsToast;

    /**
     * Row saved by rememberSelectedRow and put back by restoreSelectedRow, which clears it again.
     */
    private DataRow _selectedRow;

    // Czy wybrano jedna liste produktow
	/**
	 * Flaga oznaczająca czy kontrol jest w przedstawieniu jednej listy.
	 */
    /// <summary>
    /// Flag that determines whether the document uses the one list presentation.
    /// </summary>
    /** True if document is in one list presentation. */
    // availability is presented in one merged list instead of a separate view
    /**
     * Określa czy prezentowana jest jedna lista produktów.
     */
    boolean _oneListPresentation;


    /**
     * Storing information about presentation types (quantity, inventory quantity...).
     */
    private Map<Integer, List<ProductScopePresentationSet>> _productScopePresentationSetMap;

    /**
     * Czy produkty spoza zasiegu sa obowiazkowe, jesli zostaly dodane
     */
    private boolean _productsOutsideScopeMandatoryIfAdded;

    /**
     * Determines if document has promotions that calculates it self.
     */
    /** True while sales promotion is being calculated. */
    private boolean _calculatingSalesPromotion;

    /**
     * Number of pending disableRewriteEntityValues calls. _dataRowChanged acts only while it is
     * zero, so row writes made by this class do not flow back into the document lines.
     */
    private int _rewriteEntityValuesDisableCount;

    /**
     * Disable count parked by saveAndClearRewriteEntityValues; restoreSavedRewriteEntityValues
     * puts it back only when it is above zero.
     */
    private int _savedRewriteEntityValuesDisableCount;

    /**
     * Callback notified in beforeOnActionsDone after a click, set from outside through
     * setOnItemSelectedForPromotionSet.
     */
    private OnSelectedChanged _itemSelectedForPromotionSet;

    /**
     * Value of application parameter 22 for the document definition and client party role; it
     * stays false when the parameter is unset.
     */
    boolean _serialNumberOnlyFromScannerParamValue;

	/**
	 * Flaga oznaczająca, że widok jest w trybie Pozycja Fakturowa.
	 */
    /**
     * Flag, indicates that basic document view purchase tab is active <br/>
     * (true -> purchase mode, false -> availability check mode).
     */
   boolean _isBasicDocumentView = true;

    /**
     * Created on first use in handlePositionSupplierChanged.
     */
    private PartyRoleRepository _partyRoleRepository;

    /**
     * Item id of the row selected before a supplier change; selectLastSelectedRow selects it again
     * and clears the field.
     */
    private Integer _lastSelectedItemId;

    /**
     * Repozytorium linii dokumentu.
     */
    private BasicDocumentLineRepository _basicDocumentLineRepository;

    /**
     * Assigned only in findDocumentEntity during construction; every method here reads it without
     * a null check.
     */
    protected BasicDocument _document;

    /**
     * Flag used for checking if column for manual discount percent was found in default layout.
     */
    //Flaga stwierdza czy kolumna rabatu (DiscountPercent) jest obecna w układzie listy.
    private boolean _existsDiscountPercentColumnInLayout;

    /**
     * Value of application parameter 19 parsed as an integer, or null when unset. It is compared
     * with the *_ENTRY_ID sentinels to choose what a scan does.
     */
    Integer _afterScanParamValue;

    /**
     * Reentrancy guard for _afterDataRowChanged: a row change made from inside that listener is
     * not forwarded to it again.
     */
    private boolean _isChanging;

    /**
     * True while modifyFreebies runs, so rewriteQuantity and the unit-change handler do not
     * realize the promotion again in the middle of the freebie update.
     */
    private boolean _isWhileModifyFreebies;

    /// <summary>
    /// Flag determining if the asynchronous task is currently run.
    /// </summary>
    private boolean _isRunAsyncTask;

    /**
     * Created once, together with _productScopePresentationSetMap, on the first
     * deteremineScopesColors call.
     */
    private ProductScopePresentationSetRepository _productScopePresentationSetRepository;

    /**
     * Divisible unit ids per catalog entry id, loaded once by isUnitDivisible for the marker
     * definition and catalog passed on that first call.
     */
    private Map<Integer, List<Integer>> _divisibleUnits;


    /**
     * Sentinels of the after-scan parameter. afterInitialization installs the scan listeners only
     * for values below NO_ACTION_AFTER_SCANNER, so -2913 and -2912 qualify while -2911 does not.
     */
    static final int CHECK_AVAILABILITY_ENTRY_ID = -2913;

    private static final int NO_ACTION_AFTER_SCANNER = -2911;
    static final int INCREASE_AMOUNT_ENTRY_ID = -2912;

    /**
     * Serial number of the last scan, set by handleScannedCode; increaseAmount matches it against
     * unit bar codes when a line is still at zero.
     */
    private String _scannedBarCode;
    /// <summary>
    /// Inner service handling the availability document.
    /// </summary>
    /**
     * Dostepnosc produktow
     */
    /**
     * Usługa listy produktów dokumentu dostępności.
     */
    AvailabilityDocumentProductListService _availabilityDocumentProductListService;

    /**
     * Text colours written into QuantityTextColor: the first for quantities within inventory, the
     * second for quantities above it or fractional in a non-divisible unit.
     */
    private static final int CORRECT_QUANTITY_TEXT_COLOR = Color.BLACK;
    private static final int INCORRECT_QUANTITY_TEXT_COLOR = 0xFFD51309;
    private static final int INVENTORY_QUANTITY_ICON_ID = 1355;
    private static final int INVENTORY_BOX_ICON_ID = 1355;
    /**
     * Fixed width given to the checkable availability column built by createCheckableTextColumn.
     */
    private static final int CHECKABLE_TEXT_BOX_WIDTH = 77;
    private static final String INCORRECT_INVENTORY_QUANTITY_MAPPING = "IncorrectInventory";

   /**
    * Set on the selected line in afterInitialization; handlePositionSupplierChanged refreshes the
    * selected row's inventory for that line's own supplier.
    */
   private final OnValueChanged _onPositionSupplierChanged = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         handlePositionSupplierChanged();
      }
   };
   /**
    * Registered on the document; addNewLine shows a row in the list for the newly selected line.
    */
   private OnValueChanged _onAddLine = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         BasicDocumentProductListExtension.this.addNewLine();
      }
   };
    /**
     * obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
   private final OnValueChanged _onAccruedPriceBenefitChanged = new OnValueChanged()
   {
      // Registered as the price-benefit callback in findDocumentEntity. While the document clears,
      // neither the benefits toast nor the discount column update runs.
      @Override
      public void changed() throws Exception
      {
         if(!_document.isClearing())
         {
            BasicDocumentProductListExtension.this.scheduleChangedBenefitsMessage();

            updateDiscountColumn();
         }
      }
   };

    /**
     * obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
   private final OnValueChanged _onInventoryEntryChanged = new OnValueChanged()
   {
      // Acts only when the document works on an inventory; afterRefresh also invokes it once
      // directly after registering it.
      @Override
      public void changed() throws Exception
      {
         boolean isDocumentWorkingOnInventory = _document.isWorkingOnInventory();

         if (isDocumentWorkingOnInventory)
         {
            BasicDocumentProductListExtension.this.handleInventoryEntryChange();
         }
      }
   };

    /**
     * Zbiór wierszy, które należy odświeżyć ze względu na filtr 'Sprawdzone'.
     */
   private List<DataRow> _rowsToRefreshWasInscpectedFilter = new ArrayList<>();

   /**
    * Invoked by the control when a scan resolves to an item; exceptions are reported because
    * founded() declares none.
    */
   private final OnFoundedItem _foundedItem = new OnFoundedItem()
   {
      @Override
      public void founded(int itemId)
      {
         try
         {
            BasicDocumentProductListExtension.this.handleFoundedItem(itemId);
         }
         catch (Exception e)
         {
            ExceptionHandler.handleException(e);
         }
      }
   };

   /**
    * Stores the scanned serial number and empties the changed-items list, so each scan may change
    * an item again.
    */
   private final OnScannedCode _scannedCode = new OnScannedCode()
   {
      @Override
      public void scannedCode(ScannedCode code)
      {
         handleScannedCode(code);
      }
   };

   /**
    * Marks the products of a suggested promotion as compliant; a null or empty list changes
    * nothing.
    */
   private final OnApplySuggestedPromotion _onApplySuggestedPromotion = new OnApplySuggestedPromotion()
   {
      @Override
      public void applyPromotion(List<Integer> compliantProducts) throws Exception
      {
         if (compliantProducts != null && !compliantProducts.isEmpty())
         {
            BasicDocumentProductListExtension.this.updateIsCompliant(compliantProducts);
         }
      }
   };

   /**
    * Row-change listener of the control and the path by which user edits reach the document. Which
    * line takes the edit depends on the presentation: one list updates the basic and the
    * availability line, purchase mode only the basic line, and availability mode of two lists only
    * the availability line.
    */
   private final IDataRowChanged _dataRowChanged = new IDataRowChanged()
   {
      @Override
      public void changed(DataRow row, String columnName) throws Exception
      {
         // Writes made by this class run with the counter above zero, so they reach neither the
         // document lines nor _afterDataRowChanged.
         if(_rewriteEntityValuesDisableCount == 0)
         {  
            if(_oneListPresentation)
            {
               rewriteEntityValues(columnName);
               
               // A related availability document that has no id yet is replaced by a fresh one
               // before the service writes into it.
               if(_document.getRelatedAvailabilityCheckDocument().getDocumentId() == null)
               {
                  _document.initializeNewAvailabilityCheckDocument();
               }
               // The service returns true when the column belonged to availability; compliance is
               // then recomputed and an AvailabilityQuantity edit also goes through the
               // changeQuantity hook.
               if (_availabilityDocumentProductListService.rewriteEntityValues(columnName, false, true))
               {
                  DataRow selectedRow = _control.getSelectedItems().get(0);

                  if (selectedRow != null)
                  {
                     calculateIsNotCompliantColumn(selectedRow);
                     calculateIsNotCompliantCategoryColumn(selectedRow);

                     if (columnName.equals("AvailabilityQuantity"))
                     {
                        changeQuantity(selectedRow);
                     }
                  }
                  // Availability changes feed the inspected flags, so they are recomputed or
                  // queued for the selected row.
                  refreshWasInspected();
               }
            }
            else if (_isBasicDocumentView)
            {
               // In purchase mode only the basic line takes the edit; a Price edit also refreshes
               // the inspected flags because priced documents need a price to count as inspected.
               rewriteEntityValues(columnName);
               if (columnName.equals("Price"))
               {
                  refreshWasInspected();
               }
            }
            else
            {
               if(_document.getRelatedAvailabilityCheckDocument().getDocumentId() == null)
               {
                  _document.initializeNewAvailabilityCheckDocument();
               }
               // Availability mode of the two-list presentation: the basic line is left alone and
               // only the availability service writes.
               if (_availabilityDocumentProductListService.rewriteEntityValues(columnName, false, true))
               {
                  DataRow selectedRow = _control.getSelectedItems().get(0);

                  if (selectedRow != null)
                  {
                     calculateIsNotCompliantColumn(selectedRow);
                     calculateIsNotCompliantCategoryColumn(selectedRow);
                     if (columnName.equals("AvailabilityQuantity"))
                     {
                        changeQuantity(selectedRow);
                     }
                  }
                  refreshWasInspected();
               }
            }
            
            // a quantity change refreshes the edit date and re-registers the line validators
            if(columnName.equals("Quantity"))
            {
               // Runs after the line has taken the quantity in the branches above; the line's edit
               // date is then copied into the row as text, or cleared when the line has none.
               List<DataRow> selectedRows = _control.getSelectedItems();

               if (!selectedRows.isEmpty())
               {
                  DataRow selectedRow = selectedRows.get(0);
                  BasicDocumentLineEx selectedLine = _document.getSelectedLine();

                  if ((selectedRow != null) && (selectedLine != null))
                  {
                     Date editDate = selectedLine.getEditDate();

                     selectedRow.setValue(_indexTable[EDIT_DATE_COLUMN_INDEX],
                           (editDate != null) ? editDate.toString() : null);

                     IDataSource dataSource = _control.getDataSource();

                     AttributeValueValidator validationItem = new AttributeValueValidator(selectedLine.getBasicLine(), selectedRow);
                     FullAmountValidator fullAmountValidator = new FullAmountValidator(selectedLine.getBasicLine(), selectedRow, _document);

                     DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();
                     // The row's error validators are cleared before the set below is registered
                     // again for the selected line and this row.
                     documentValidationManager.clearErrorValidators(selectedRow);
                     documentValidationManager.addToValidate(_document.getFullAmountValidatorDefinition(selectedLine.getUnits()), fullAmountValidator, selectedRow, dataSource);
                     documentValidationManager.addToValidate(_document.getErrorValidatorDefinition(), validationItem, selectedRow, dataSource);
                     
                     // The product-instance inventory validator applies only at ProductInstance
                     // detail level and not for inventory-update documents.
                     if(_detailLevel == DocumentDetailLevel.ProductInstance &&
                           _document.getDocumentDefinition().getInventoryDocumentActionType() != InventoryDocumentActionType.InventoryUpdate)
                     {
                        ProductInstanceInInventoryValidator productInstanceInInventoryValidator = new ProductInstanceInInventoryValidator(selectedLine.getBasicLine(), row);
                        documentValidationManager.addToValidate(_document.getProductInstanceInInventoryValidatorDefinition(),
                              productInstanceInInventoryValidator, row, dataSource);
                     }
                     
                     MaxDiscountExceededValidator maxDiscountExceededValidator = new MaxDiscountExceededValidator(selectedLine.getBasicLine(), row);
                     documentValidationManager.addToValidate(_document.getMaxDiscountExceededValidatorDefinition(), maxDiscountExceededValidator, row, dataSource);

                     ConsumerPromotionObjectsSettlementValidator objectsValidator = new ConsumerPromotionObjectsSettlementValidator(_document, row);
                     documentValidationManager.addToValidate(_document.getObjectSettlementValidatorDefinition(), objectsValidator, row, dataSource);
                     
                     ConsumerPromotionObjectsQuantitySettlementValidator objectsQuantityValidator = new ConsumerPromotionObjectsQuantitySettlementValidator(
                           _document,
                           row);
                     documentValidationManager.addToValidate(_document.getObjectQuantitySettlementValidatorDefinition(), objectsQuantityValidator, row, dataSource);
   
                     // Refreshing the validation filter touches the control, so it is skipped when
                     // the change arrives on a background thread.
                     if (!isRunAsyncTask())
                     {
                        documentValidationManager.refreshFilter(_control);
                     }
                  }
               }
            }

            // The forwarded listener runs once per change: _isChanging blocks a nested forward if
            // it edits rows itself, and the finally block clears the guard even when the listener
            // throws.
            if ((_afterDataRowChanged != null) && (_isChanging == false))
            {
               _isChanging = true;
               try
               {
                  _afterDataRowChanged.changed(row, columnName);
               }
               finally
               {
                  _isChanging = false;
               }
            }
         }
      }
   };

    /**
     * obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
   private final OnClearLine _onClearLine = new OnClearLine()
   {
      // Called by the document for each cleared line; both overloads empty the matching row's
      // columns with rewrites disabled and recompute compliance and the inspected flags.
      @Override
      public void cleareBasicDocumentLine(BasicDocumentLine line)
            throws Exception
      {
         BasicDocumentProductListExtension.this.clearLine(line);
      }

      @Override
      public void cleareAvailabilityCheckDocumentLine(
            AvailabilityCheckDocumentLine line) throws Exception
      {
         BasicDocumentProductListExtension.this.clearLine(line);
      }
   };

    /**
     * obsluga dla cyklu zycia dokumentu, przekazywana do linii dokumentu przy zmianie ilosci.
     */
   private final OnValueChanged _onModifyQuantity = new OnValueChanged()
   {
      // Registered on the selected line; modifyQuantity copies that line's quantity and unit into
      // its row.
      @Override
      public void changed() throws Exception
      {
         BasicDocumentProductListExtension.this.modifyQuantity();
      }
   };

   /**
    * Installed on the document by initializeClearQuantity after each observed action; clears the
    * quantities of all visible rows in a background task.
    */
   private OnClearQuantityAllVisibleLines _onClearQuantityAllVisibleLines = new OnClearQuantityAllVisibleLines()
   {
      @Override
      public void clearQuantity()
      {
         clearAllItemsQuantityAsync();
      }
   };

    /**
     * obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
   private final OnCalculatePromotion _onCalculatePromotion = new OnCalculatePromotion()
   {
      // Before the promotion recalculates, the unit combo is disconnected and the selected row
      // saved; _calculatingSalesPromotion keeps createDocumentLine from handling the availability
      // line and the unit handler from realizing the promotion meanwhile.
      @Override
      public void beforeCalculating() throws Exception
      {
         disconnectQuickUnitChangeComboWithSelectedLine();
         rememberSelectedRow();

         _calculatingSalesPromotion = true;
      }

      @Override
      public void afterCalculating() throws Exception
      {
         // Afterwards the saved row is selected again and its line handled, the line rereads its
         // values and the combo is reconnected; value-measure documents and gift lines get the
         // base unit only.
         BasicDocumentProductListExtension.this.restoreSelectedRow(true);

         BasicDocumentLineEx documentLineEx = _document.getSelectedLine();

         if ((documentLineEx != null) && (documentLineEx.getBasicLine() != null))
         {
            documentLineEx.rewriteValues();

            boolean isValueMeasureDocument = _document.isValueMeasure();
            boolean isGiftLine = documentLineEx.getSalesPromotionGiftBenefitId() != null;

            connectQuickUnitChangeComboWithSelectedLine(documentLineEx, ((isValueMeasureDocument) || (isGiftLine)));
         }

         _calculatingSalesPromotion = false;
      }
   };

   /**
    * Selection listener of the control; the quick unit combo is connected for every detail level
    * except ProductInstance.
    */
   private final OnSelectedChanged _selectedChanged = new OnSelectedChanged()
   {
      @Override
      public void selectedChanged() throws Exception
      {
         handleSelectedProduct(!(_detailLevel == DocumentDetailLevel.ProductInstance));
      }
   };

   /**
    * Gift benefits changed: modifyFreebies brings gratis rows and lines in step, showing the toast
    * only if the document asks for it.
    */
   private final OnValueChanged _onAccruedGiftBenefitCollectionChanged = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         modifyFreebies(BasicDocumentProductListExtension.this._document.showModifiedMessage());
      }
   };

    /**
     * obsluga dla cyklu zycia dokumentu. Przekazywana do BasicDocument.
     */
   private final OnValueChanged _onSupplierChanged = new OnValueChanged()
   {
      // Remembers the first selected item so selectLastSelectedRow can restore it after the
      // supplier change, then drops the selection before handleSupplierChanged runs.
      @Override
      public void changed() throws Exception
      {
         List<DataRow> selectedItems = _control.getDataSource().getSelectedItems();

         if (selectedItems != null && !selectedItems.isEmpty())
         {
            _lastSelectedItemId = selectedItems.get(0).getItemId();
         }

         clearSelectionInStandardDocument();
         handleSupplierChanged();
      }
   };

    /**
     * Read once from the document definition in the constructor; it chooses the row id format, the
     * check column replacement and the quick unit combo behaviour.
     */
    final DocumentDetailLevel _detailLevel;

   
   /**
    * findDocumentEntity has to run first: it loads _document and registers its callbacks, and both
    * _detailLevel and checkOneListPresentation read _document. The component's activity is cast to
    * ContainerActivity to register the lifecycle listener, so it must be one.
    */
   public BasicDocumentProductListExtension(IComponent component) throws Exception
   {
      super(component);
      
      findDocumentEntity();
      DocumentDefinition documentDefinition = _document.getDocumentDefinition();
      
      _detailLevel = documentDefinition.getDocumentDetailLevel();
      checkOneListPresentation();
      
      ContainerActivity activity = (ContainerActivity)_component.getActivity();

      activity.addOnActivityStateChanged(new OnActivityStateChanged()
      {
         @Override
         public void onCreate(Bundle savedInstanceState) { }

         @Override
         public void onDestroy() { }

         @Override
         public void onLowMemory() { }

         @Override
         public void onPause()
         {
            try
            {
               // On pause the combo is disconnected and, when there is no sales promotion, the
               // selected row remembered; _connectQuickComboAfterRefresh lets onResume reconnect
               // it.
               disconnectQuickUnitChangeComboWithSelectedLine();

               if (_document.getSalesPromotion() == null)
               {
                  BasicDocumentProductListExtension.this.rememberSelectedRow();
               }

               _connectQuickComboAfterRefresh = true;
            }
            catch (Exception exception)
            {
               ExceptionHandler.handleException(exception);
            }
         }

         @Override
         public void onResume() 
         {
            // On resume the mandatory filter is applied if the summarizing dialog was cancelled,
            // then the combo is reconnected when the flags allow it.
            BasicDocumentProductListExtension.this.setMandatoryFilter();
            reconnectQuickUnitChangeComboWithSelectedLine();
         }

         @Override
         public void onStart() { }

         @Override
         public void onStop() { }
      });
   }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }
    
    @Override
    public void replacedDoAction(EntityData entityData, int actionFilterId)
    {
        //don't implement this method (because isReplaceAction returns false)
    }
    
    @Override
    public EntityData afterProcessComponentData(Action action, EntityData data)
    {
        //don't implement this method
        return null;
    }

    /**
     * Binds the control and decides whether the extra list buttons and the action button appear,
     * based on the narrowing mode, outside-scope adding, the quantity modification rule and
     * application parameter 22.
     */
    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
        // Binds _control when this is the first hook to run; later calls leave it unchanged.
        this.setupControl();

        DocumentDefinition documentDefinition = _document.getDocumentDefinition();
        InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

        boolean showAdditionalListButton = ((inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding) || _document.isAddingOutsideScopeAvailable());

        AppParameterValueManager manager = AppParameterValueManager.getInstance();

        // Parameter 22 is read per document definition and client party role, and its text value
        // is parsed with BooleanTools.
        IAppParameterValue serialNumberOnlyFromScannerParameterValue = manager.getAppParameterValue(Integer.valueOf(22), _document.getDocumentDefinitionId(), _document.getClientPartyRoleId());

        if (serialNumberOnlyFromScannerParameterValue != null && serialNumberOnlyFromScannerParameterValue.hasValue())
        {
            String showListButtonsValue = serialNumberOnlyFromScannerParameterValue.getValue();
            if (showListButtonsValue != null)
            {
                _serialNumberOnlyFromScannerParamValue = BooleanTools.getBooleanValue(showListButtonsValue);
            }
        }

        // A scanner pattern is needed as well: with the flag set but no pattern, the buttons
        // follow the rule in the else branch.
        if (_serialNumberOnlyFromScannerParamValue && _control.getBarCodeScannerPattern() != null)
        {
            _control.setShowListButtons(false);
            _control.setActionButtonEnabled(false);
            _document.setCanAddProductOutsideOfInventory(false);
        }
        else
        {
            // Extra list buttons need a narrowing mode that allows adding, or outside-scope
            // adding, and also the quantity modification rule; for example NarrowToStateWithAdding
            // with the rule off hides them.
            _control.setShowListButtons(showAdditionalListButton && _document.canModificationLineQuantityRuleSetValue());
        }
    }

    /**
     * Second-stage setup after the component is built: binds the control, prepares filters and
     * listeners, the scanner hooks, the set-list control, the availability view and the quantity
     * column replacement. It returns at once when there is no component.
     */
    @Override
    public void afterInitialization() throws Exception
    {
        if (_component == null)
        {
            return;
        }

        this.setupControl();
        // Custom yes, no and planned items have to be on the filter columns before anything
        // applies those filters.
        this.setupIsListingAndIsObligatoryFilters();

        //Dla zakresów z kategorią dodajemy kolumny kategorii i tworzymy menedżera kategorii.
        if (_document.hasAnyScopeWithCategory())
        {
            // Scopes with categories filter on IsNotCompliantCategory instead of IsNotCompliant,
            // and the category manager keeps that column up to date per row.
            appendColumnsForScopesWithCategory();

            IDataSource dataSource = _control.getDataSource();
            _scopeCategoryManager = new ProductScopeCategoryManager(dataSource, _document);
            _document.setProductScopeCategoryManager(_scopeCategoryManager);
        }

        // From here on user edits reach the document through _dataRowChanged and selections
        // through _selectedChanged.
        _control.setOnSelectedChanged(_selectedChanged);
        _control.setDataRowChanged(_dataRowChanged);
        _control.setDefaultNumericValue(DefaultNumericValue);
        _control.setDisableFastClicking(false);
        // Rows queued while the WasInspected filter was active are recomputed just before any
        // filter applies.
        _control.setBeforeApplyFilter(new OnBeforeApplyFilter()
        {
            @Override
            public void beforeApplyFilter() throws Exception
            {
                updateWasInspectedFilter();
            }
        });

        AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

        EntityData companyData = this._component.getContainer().getContainerComponent().getStaticComponentData();

        // Parameter 19 chooses the after-scan action; Integer.valueOf throws for a non-numeric
        // value.
        IAppParameterValue afterScanParameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(19), _document.getDocumentDefinitionId(), _document.getClientPartyRoleId());

        if (afterScanParameterValue != null && afterScanParameterValue.hasValue())
        {
            String afterScanParamValue = afterScanParameterValue.getValue();
            if (afterScanParamValue != null)
            {
                this._afterScanParamValue = Integer.valueOf(afterScanParamValue);

                // For example -2912 is below -2911, so increase-amount mode installs both scan
                // listeners, while -2911 itself leaves them off.
                if (_afterScanParamValue < NO_ACTION_AFTER_SCANNER)
                {
                    _control.setOnScannedCode(_scannedCode);
                    _control.setOnFoundedItem(_foundedItem);

                    DocumentDefinition documentDefinition = _document.getDocumentDefinition();

                    DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();

                    boolean showSearchDialog = false;
                    boolean useBarCodeScanner = false;

                    // The not-found handler is installed for serial-number documents that narrow
                    // to inventory with adding, for batch or serial-number documents without
                    // narrowing that have a scanner pattern, and for every ProductInstance
                    // document.
                    InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

                    if (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding)
                    {
                        if (documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber)
                        {
                            showSearchDialog = true;
                        }
                    }
                    else if ((inventoryNarrowingMode == InventoryNarrowingMode.NoNarrow) && (documentDetailLevel.equals(DocumentDetailLevel.ProductAndBatch) || documentDetailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber)))
                    {
                        useBarCodeScanner = _control.getBarCodeScannerPattern() != null;
                    }

                    if (showSearchDialog || useBarCodeScanner || (documentDetailLevel == DocumentDetailLevel.ProductInstance))
                    {
                        _control.setScannedCodeNotFound(_scannedCodeNotFound);
                    }
                }
            }
        }

        // Parameter 20 is read with the company data as context instead of the client; a true
        // value makes the search box behave as a bar code scan.
        afterScanParameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(20), _document.getDocumentDefinitionId(), companyData);

        if (afterScanParameterValue != null && afterScanParameterValue.hasValue())
        {
            String showScanDialogValue = afterScanParameterValue.getValue();

            if (showScanDialogValue != null)
            {
                Boolean showScanDialog = BooleanTools.getBooleanValue(showScanDialogValue);
                _control.setSearchAsBarcodeScan(showScanDialog);
            }
        }

        // Documents that hide line details lose the action button layout.
        if (_document.ifHideDocumentLineDetails())
        {
            _control.hideActionButtonLayout(true);
        }

        // Whether DiscountPercent is in the layout later decides if promotions are realized with
        // the simple list presentation and if discounts are shown per row.
        _existsDiscountPercentColumnInLayout = _control.existsColumnInLayout("DiscountPercent");

        //Find the container data view component.
        IComponent setListComponent = _component.getContainer().getOriginalComponent(SET_LIST_COMPONENT_ID);

        //Jeżeli nie znaleziono komponentu, szukamy komponentu alternatywnego.
        if (setListComponent == null)
        {
            setListComponent = _component.getContainer().getOriginalComponent(QUANTITY_DOCUMENT_SET_LIST_COMPONENT_ID);
        }

        if (setListComponent != null)
        {
            // The component's mediator has to hold a MultiRowList; _setListControl stays null when
            // neither identifier is registered.
            _setListControl = (MultiRowList) setListComponent.getComponentObjectMediator().getObject();
        }

        // The selected line gets the position supplier callback; a document without a selected
        // line skips it.
        BasicDocumentLineEx selectedLine = _document.getSelectedLine();

        if (selectedLine != null)
        {
            selectedLine.setOnSupplierChanged(_onPositionSupplierChanged);
        }

        // Builds either the merged one-list view or the two-list purchase view; both may create
        // the availability document.
        this.setupAvailabilityCheck();

        if (_document.getDocumentDefinition().isValueMeasure())
        {
            this._control.changeFilterVisibleName("Quantity", VALUE_FILTER_NAME);
        }

        // Quantity and UnitId stay editable only if the quantity modification rule allows it.
        actualizeColumnEditable("Quantity", "UnitId");

        boolean narrowToStateForSerialNumberOrProductInstance = this._document.isNarrowToStateForSerialNumberOrProductInstance();

        DocumentDetailLevel inventoryDetailLevel = this._document.getInventoryDetailLevel();
        // Batch and serial-number inventories colour the quantity through QuantityTextColor below.
        boolean inventoryMultpiplicationEnabled = (inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch) ||
                (inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber);

        boolean productInstances = _document.isProductInstance();

        if (narrowToStateForSerialNumberOrProductInstance || inventoryMultpiplicationEnabled || productInstances)
        {
            //Replace the decimal column with single-check column.
            IColumnInfo decimalQuantityColumn = null;

            Iterator<IColumnInfo> iterator = this._control.getColumnIterator();

            // Takes the first decimal Quantity column that has a grouping level above zero, or any
            // decimal Quantity column for product-instance documents; for example with levels 0
            // and 1 the level 1 column is chosen.
            while(iterator.hasNext() && decimalQuantityColumn == null)
            {
                IColumnInfo columnInfo =  iterator.next();

                if(columnInfo.getFieldMapping().equals("Quantity") && columnInfo.getFieldType() == FieldType.Decimal && (productInstances || columnInfo.getGroupingLevel() > 0)) // Znalezienie kolumny Quantity nie z kolumny narzędziowej.
                {
                    decimalQuantityColumn = columnInfo;
                }
            }

            if(decimalQuantityColumn != null)
            {
                // For one-per-instance quantities the decimal column is replaced at the same
                // position by a check column copied from it, so the layout order stays the same.
                if (narrowToStateForSerialNumberOrProductInstance || productInstances)
                {
                    CheckColumn booleanQuantityColumn = createBooleanColumn(decimalQuantityColumn);

                    List<IColumnInfo> columns = this._control.getColumns();
                    int index = columns.indexOf(decimalQuantityColumn);

                    columns.remove(index);
                    columns.add(index, booleanQuantityColumn);
                    this._control.refreshColumns();
                }

                if (inventoryMultpiplicationEnabled)
                {
                    decimalQuantityColumn.setColorMapping("QuantityTextColor");
                }

                // The checkbox listener is added only when such a Quantity column was found.
                if (_serialNumberOnlyFromScannerParamValue)
                {
                    this._control.setOnCheckBoxValueChanged(_onCheckBoxValueChanged);
                }
            }
        }

        if(_document != null)
        {
            Integer returnFocusAftertextFilterClear = _document.getReturnFocusAftertextFilterClear();
            // Only a value of exactly 1 enables setEnableFastKeybordShow; null or any other value
            // leaves it unchanged.
            if(returnFocusAftertextFilterClear != null && returnFocusAftertextFilterClear == 1)
            {
                _control.setEnableFastKeybordShow(true);
            }
        }
    }

    /**
     * Runs the inherited child setup, then detaches the quick unit combo so it starts unbound from
     * any line.
     */
    @Override
    public void afterInitializeChildren() throws Exception
    {
        super.afterInitializeChildren();

        this.disconnectQuickUnitChangeComboWithSelectedLine(true);
    }
    
    /**
     * Runs before the framework performs observed actions. A click or action-button click pushes
     * the selected line's values through; a long click on an outside-listing row opens the delete
     * menu when outside-scope adding is on; the clear-quantity callback is registered in every
     * case.
     */
    @Override
    public void beforeOnActionsDone(List<Integer> actionList) throws Exception
    {
        boolean actionClick = actionList.contains(ObservableActionType.Click.getValue());

        if (actionClick || (actionList.contains(ObservableActionType.ActionButtonClick.getValue())))
        {
            if (_isBasicDocumentView)
            {
                BasicDocumentLineEx selectedLine = _document.getSelectedLine();
                // Quantity is allowed first so rewriteValues can write it; the scanner-only branch
                // below may withdraw that permission.
                selectedLine.setCanSetQuantity(true);
                selectedLine.rewriteValues();

                // In one list the availability line rereads its values together with the basic
                // line.
                if(_oneListPresentation)
                {
                    AvailabilityCheckDocumentLineEx availabilityCheckDocumentLineEx = _document.getRelatedAvailabilityCheckDocument().getSelectedLine();

                    availabilityCheckDocumentLineEx.rewriteValues();
                }

                // Scanner-only mode: a row may keep values only if they came from a scan or from a
                // line saved earlier.
                if(_serialNumberOnlyFromScannerParamValue && _afterScanParamValue != null)
                {
                    DataRow dataRow = getSelectedRow();

                    int itemId = dataRow.getItemId();

                    // Inside this purchase-view branch only the check-availability mode of the
                    // one-list presentation qualifies.
                    if((_afterScanParamValue == CHECK_AVAILABILITY_ENTRY_ID && _oneListPresentation) || !_isBasicDocumentView)
                    {
                        AvailabilityCheckDocument availabilityDocument = _document.getRelatedAvailabilityCheckDocument();

                        if(availabilityDocument != null && !availabilityDocument.isDone()) // Do tej pory nie wykonano żadnej akcji.
                        {
                            AvailabilityCheckDocumentLineEx line = _document.getAvailabilityCheckSelectedLine();
                            Boolean availability = line.getAvailability();

                            // For example an unscanned item whose availability line is New cannot
                            // be marked available, while one saved earlier as available (state not
                            // New, value true) can.
                            boolean canSetAvailable = _scannedValueItemIds.contains(itemId) || (line.getState() != EntityState.New && availability != null && availability);

                            line.setCanSetAvailable(canSetAvailable);
                            line.setAvailability(dataRow.getValueAsBoolean("Availability"));

                            availability = line.getAvailability();

                            // Writes back what the line accepted: true becomes 1, false 0, and
                            // null clears the cell.
                            Integer availabilityValue = (availability == null) ? null : (availability ? 1 : 0);
                            dataRow.setValue(_indexTable[AVAILABILITY_COLUMN_INDEX], availabilityValue);
                        }
                    }

                    if(_afterScanParamValue == INCREASE_AMOUNT_ENTRY_ID)
                    {
                        BasicDocumentLine basicLine = selectedLine.getBasicLine();

                        // A new line that was persisted before counts as saved even though its
                        // state is New.
                        boolean lineWasPersistedClear = (basicLine.getState().equals(EntityState.New) && basicLine.wasPersisted());

                        // For example a fresh, unsaved, unscanned, non-master line yields false,
                        // so the quantity entered on the row is removed from both the line and the
                        // row.
                        boolean canSetQuantity = _scannedValueItemIds.contains(itemId) || !((selectedLine.getState() == EntityState.New || !selectedLine.hasSaveLine()) && !lineWasPersistedClear && !selectedLine.isMasterLine());

                        if(!canSetQuantity)
                        {
                            selectedLine.setQuantity(null);
                            dataRow.setValue(_indexTable[QUANTITY_COLUMN_INDEX], null);
                        }

                        selectedLine.setCanSetQuantity(canSetQuantity);
                    }
                }
            }

            // The promotion-set extension, if one registered, is told about the selection before
            // the line is flagged.
            this.notifyPromotionSetExtension();

            BasicDocumentLineEx lineEx = (BasicDocumentLineEx) this._document.getSelectedDocumentLine();
            // Flags the line so the next rewriteQuantity first reloads the line's values before
            // taking the row's quantity.
            lineEx.setShouldRewriteValuesFromLine(true);
        }
        else if (actionList.contains(ObservableActionType.LongClick.getValue()) && _document.isAddingOutsideScopeAvailable())
        {
            DataRow selectedRow = getSelectedRow();

            if (selectedRow != null)
            {
                // Only rows whose IsListing is exactly 0 get the menu; a null value shows nothing.
                Integer inListing = selectedRow.getValueAsInt(_indexTable[IS_LISTING_COLUMN_INDEX]);

                //Menu kontekstowe tylko dla pozycji spoza listingu.
                if (inListing != null && inListing.equals(0))
                {
                    if (_contextMenu == null)
                    {
                        initilaizeContextMenu();
                    }

                    _contextMenu.show();
                }
            }
        }

        // Re-registers the clear-quantity callback after every observed action, whatever its type.
        initializeClearQuantity();
    }

    /**
     * On Refresh the scope filters are recomputed and the header chosen from the entity's
     * IsSetPromotion value: 1 shows the set header and hides the sort and filter menu, null or 0
     * restores the dark header.
     */
    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {
        if (action.getActionTypeId() == ActionType.Refresh.getValue())
        {
            this.setupFiltersFromProductScopes();

            Object value = entityData.getValue(IS_SET_PROMOTION_ENTITY_FIELD);

            boolean enable = (value != null) && ((Integer)value == 1);
            this.changeListProperties(enable);
        }
    }

    /**
     * BindKeyboard may move the keyboard to the set list; Refresh runs afterRefresh to bring rows
     * and document in step.
     */
    @Override
    public void afterAction(EntityData data, int actionId) throws Exception
    {
        // After the keyboard is bound, a set promotion hands it from the product list to the set
        // list, leaving the product list without one.
        if (actionId == ActionType.BindKeyboard.getValue())
        {
            if (_document.getIsSetPromotion() == 1)
            {
                if ((_setListControl != null)&& (_control.getKeyboard() != null))
                {
                    _setListControl.setKeyboard(_control.getKeyboard());
                    _control.setKeyboard(null);
                }
            }
        }
        else if (actionId == ActionType.Refresh.getValue())
        {
            this.afterRefresh(data);
        }
    }

    /**
     * Adds the IncorrectInventory column to the data table once: the column set is rebuilt with
     * the new column last, rows get a slot for it, it is registered as a filter column and every
     * row starts at "0". Returns quietly when the control, data or table is missing or the column
     * already exists.
     */
    public void addInventoryFilterColumn() throws Exception
    {
        MultiRowList control = this._control;
        if (control == null)
        {
            return;
        }

        IData data = control.getDataSource().getItems();
        if (data == null)
        {
            return;
        }

        DataTable dataTable = data.getData();
        if (dataTable == null)
        {
            return;
        }

        String filterName = "IncorrectInventory";

        if (dataTable.getColumns().getColumnIndex(filterName) != -1)
        {
            return;
        }

        DataColumnCollection newColumnCollection = new DataColumnCollection();
        newColumnCollection.addAll(dataTable.getColumns());
        // The table reloads its columns from the copied collection, which now ends with the new
        // one.
        dataTable.clearColumns();
        newColumnCollection.add(new DataColumn(filterName));
        dataTable.loadColumns(newColumnCollection);
        dataTable.addColumnToDataRowCollection();

        int newIndex = newColumnCollection.getColumnIndex(filterName);

        dataTable.getRows().addFilterColumn(newIndex);

        for (DataRow row : dataTable.getRows())
        {
            row.setValue(newIndex, "0");
        }

        IColumnInfo newColumn = this.createIncorrectInventoryColumn(newIndex);

        Map<String, String> tmp = new LinkedHashMap<String, String>();

        // This map goes from display name to raw value, with yes first.
        tmp.put(YES_FILTER_VALUE_NAME, YES_FILTER_VALUE);
        tmp.put(NO_FILTER_VALUE_NAME, NO_FILTER_VALUE);

        if (newColumn != null)
        {
            newColumn.setCustomFilterValueItems(tmp);

            control.addColumn(newColumn);
        }
    }

    /**
     * Recomputes the IncorrectInventory flags and shows only rows flagged 1, replacing the quick
     * filter. Does nothing without a control or when the document does not control inventory
     * quantities; the column must have been added by addInventoryFilterColumn.
     */
    public void filterProductListToIncorrectInventory() throws Exception
    {
        if ((_control == null) || !_document.shouldControlQuantityInInventory())
        {
            return;
        }

        IDataSource dataSource = _control.getDataSource();
        DataTable dataTable = dataSource.getItems().getData();

        int incorrectInventoryIndex = dataTable.getColumns().getColumnIndex("IncorrectInventory");

        this.fillIncorrectInventoryFlag(dataTable, incorrectInventoryIndex);

        Map<String, Map<FilterOperation, FilterValue>> filterMap = new HashMap<String, Map<FilterOperation, FilterValue>>();

        String filterName = "IncorrectInventory";
        Map<FilterOperation, FilterValue> validationFilterMap = new HashMap<FilterOperation, FilterValue>();

        FilterValue filterValue = new FilterValue("1");
        // The filter also applies to child rows, not only to master rows.
        filterValue.setOnlyOnMasterRows(false);
        validationFilterMap.put(FilterOperation.IsEqualTo, filterValue);

        filterMap.put(filterName, validationFilterMap);

        _control.clearQuickFilter();

        if (_control instanceof IListWithQuickFilter)
        {
            IListWithQuickFilter filterSortControl = (IListWithQuickFilter)_control;
            filterSortControl.setFilterMap(filterMap);
            filterSortControl.applyFilters();
        }

        _control.getCustomAdapter().clearSelection();
    }

    /**
     * Sets IsInPromotion to 1 on rows whose product id the document reports as promoted; other
     * rows keep their value, and a document with no promoted products changes nothing. Writes run
     * with rewrites disabled so the lines are not touched.
     */
    public void initializeIsInPromotionFlag() throws Exception
    {
        disableRewriteEntityValues();

        List<Integer> productsInPromotion = _document.getProductsWithPromotion();

        if (!productsInPromotion.isEmpty())
        {
            DataRowCollection dataRowCollection = this.getDataRowCollection();

            for (DataRow row: dataRowCollection)
            {
                Integer rowProductId = row.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
                for (Integer productId : productsInPromotion)
                {
                    if (rowProductId.equals(productId))
                    {
                        row.setValue(_indexTable[IS_IN_PROMOTION_COLUMN_INDEX], Integer.valueOf(1));
                    }
                }
            }
        }

        enableRewriteEntityValues();
    }

    /**
     * Ustawia filtr promocji, pozycje menu promocji i odświeża adapter listy.
     */
    public void applySalesPromotion() throws Exception
    {
        // Filters the list to promoted rows, shows the abandon item and hides the realize item;
        // abandonSalesPromotion performs the reverse.
        this.setupFilterForPromotion();
        this._control.updateAvailableFilters();

        BasicDocumentInPromotionMenuItemExtension inPromotionComponentExtension = this.findInPromotionComponentExtension();

        if (inPromotionComponentExtension != null)
        {
            // The filter is applied only when it is off, so a repeated call does not toggle it
            // away.
            if (!inPromotionComponentExtension.isFilterOn())
            {
                inPromotionComponentExtension.filterList();
            }
            inPromotionComponentExtension.getControl().setVisible(true);
        }

        MenuItem promotionAbandonMenuItem = this.findPromotionAbandonMenuItem();

        if (promotionAbandonMenuItem != null)
        {
            promotionAbandonMenuItem.setVisible(true);
        }

        MenuItem promotionRealizeMenuItem = this.findRealizePromotionMenuItem();

        if (promotionRealizeMenuItem != null)
        {
            promotionRealizeMenuItem.setVisible(false);
        }

        this.refreshListAdapter();
    }

    public void setAfterDataRowChanged(IDataRowChanged afterDataRowChanged)
    {
        _afterDataRowChanged = afterDataRowChanged;
    }

    public void setOnItemSelectedForPromotionSet(OnSelectedChanged onItemSelectedForPromotionSet)
    {
        _itemSelectedForPromotionSet = onItemSelectedForPromotionSet;
    }

    public void setShouldConnectQuickCombo(boolean shouldConnectQuickCombo)
    {
        _shouldConnectQuickCombo = shouldConnectQuickCombo;
    }

    /**
     * Setup dynamic (product attributes category) columns values for given row and product.
     * @param row Data row.
     * @param product Product.
     * @throws Exception Exception.
     */
    public void setupDynamicColumnsValues(DataRow row, ProductCatalogEntry product)
            throws Exception
    {
        // Only columns with dynamic properties are filled: attribute columns take the product's
        // attribute display value and scope-type columns a 1 or 0 in-scope flag; other source
        // types are ignored.
        Iterator<IColumnInfo> iterator = _control.getColumnIterator();

        while (iterator.hasNext())
        {
            IColumnInfo item = iterator.next();
            DynamicColumnProperties dynamicColumnProperties = item.getDynamicColumnProperties();

            if (dynamicColumnProperties != null)
            {
                if (dynamicColumnProperties.getSourceId() == ATTRIBUTE_ENTITY_ID)
                {
                    int attributeId = dynamicColumnProperties.getSourceElementId();
                    AttributeValue attributeValue = product.getAttributeValue(attributeId);
                    setAttributeValue(row, attributeId, attributeValue);
                }
                else if (dynamicColumnProperties.getSourceId() == PRODUCT_SCOPE_TYPE_ENTITY_ID)
                {
                    int productScopeTypeId = dynamicColumnProperties.getSourceElementId();
                    setInScopeTypeValue(row, productScopeTypeId);
                }
            }
        }
    }

    /**
     * Switches between the purchase view and the availability view of the two-list presentation.
     * _isBasicDocumentView is read after setupColumnVisibility, which updates it only when a
     * related availability document exists.
     */
    public void switchView(boolean isBasicDocumentView)
            throws Exception
    {
        setupColumnVisibility(isBasicDocumentView);
        _control.updateAvailableFilters();
        _control.refreshColumns();

        boolean editable = true;

        // Availability view: the document is created when missing or its service initialized, and
        // the list becomes editable only if the availability document is.
        if (!_isBasicDocumentView)
        {
            if (_document != null && _document.getRelatedAvailabilityCheckDocument() == null)
            {
                createAvailabilityDocument();
            }
            else if (_availabilityDocumentProductListService == null)
            {
                this.initializeAvailabilityChceckDocument();
            }
            AvailabilityCheckDocument availabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();
            editable = availabilityCheckDocument.isEditableDocument();
        }

        _control.setEditable(editable);
        // The keyboard stays visible if either the list or the basic document is editable.
        _control.setKeyboardAlwaysVisible(editable || _document.isEditableDocument());

        _document.setUIBasicDocumentView(_isBasicDocumentView);

        // The selected row is handled again so the line matching the new view gets selected.
        this.handleSelectedProduct();
    }

    /**
     * Makes some columns not editable if the
     * {@link BasicDocument#canModificationLineQuantityRuleSetValue()}.
     * @param columns Columns to make read only.
     */
    protected void actualizeColumnEditable(String... columns)
            throws LibraryException
    {
        // Editable becomes the old value and the rule together, so this can only turn editing off;
        // for example an editable Quantity column stays editable only while the rule allows
        // modification.
        Iterator<IColumnInfo> iterator = _control.getColumnIterator();

        while (iterator.hasNext())
        {
            IColumnInfo column = iterator.next();

            for (int i = 0; i < columns.length; i++)
            {
                if (column.getFieldMapping().equals(columns[i]))
                {
                    column.setIsEditable(
                            column.isEditable() && _document.canModificationLineQuantityRuleSetValue());
                }
            }
        }
    }

    /**
     * Shows the document's newly selected line in the list: finds its row by product and instance
     * or creates one for a product outside the loaded state, selects it, copies the line values in
     * and scrolls to it. Nothing happens without a selected line.
     */
    protected void addNewLine()
            throws Exception
    {
        IDataSource dataSource = _control.getDataSource();
        dataSource.clearSelectedItems();

        BasicDocumentLineEx newLine = _document.getSelectedLine();

        if (newLine != null)
        {
            Integer productId = newLine.getProductId();
            Integer productInstanceId = newLine.getProductInstanceId();

            DataRow newRow = this.findProductInDataSource(productId, productInstanceId, null);

            if (newRow == null)
            {
                newRow = this.createRowInDataSourceForProductOutsideTheState(newLine);
            }

            dataSource.clearSelectedItems();
            dataSource.addSelectedItem(newRow);

            // rewriteValues works on the selected row, which is why the row is selected first.
            this.rewriteValues();

            this.setupBudgetStateColumnForRow(newRow, null);
            this.refreshProductsHighlighted();
            // Filter data is reloaded so the new row takes part in filtering.
            _control.reloadFilterData();

            int itemId = newRow.getItemId();
            _control.scrollToItemId(itemId);
        }
    }

    /**
     * Runs after every Refresh and brings freshly loaded rows and the document in step.
     * _indexTable is rebuilt first because every later step reads rows through it. Lines are
     * synchronized and cart and inventory data copied before validators and compliance are set up,
     * and promotions and default quantities come last.
     */
    protected void afterRefresh(EntityData data)
            throws Exception
    {
        this.createIdxTable();

        if (_document.isInterim())
        {
            // Interim documents take units and quantities from their interim lines.
            this.setupLinesByInterimLines();
        }

        boolean linesDeleted = false;

        if ((_document.isNew() && _document.getIsNewDerivedDocument()))
        {
            // Lines of a new derived document whose product has no row are dropped; the result
            // triggers the warning dialog at the end.
            linesDeleted = this.synchronizeDerivedDocumentWithDataSource();
        }

        ShoppingCart shoppingCart =
                (ShoppingCart) data.getFirstElement(EntityType.ShoppingCart.getEntity());

        if (shoppingCart != null && _document.isNew())
        {
            // A cart in the refresh data is applied only to new documents; the applied flag later
            // keeps setupInListingFilter from replacing the cart's inspected filter.
            this.applyShoppingCart(shoppingCart);
            _document.setShoppingCartApplied(true);
        }

        // Runs once for existing documents, because findDocumentEntity sets the flag and this
        // block clears it: each line takes the inventory quantities of its row.
        if (_setInventoryQuantity && _document.isWorkingOnAnyInventory())
        {
            this.disableRewriteEntityValues();
            boolean checkInventoryQuantity = _document.shouldControlQuantityInInventory();

            for (BasicDocumentLine item : _document.getLines())
            {
                int productId = item.getProductId();

                Integer productInstanceId = item.getProductInstanceId();
                DataRow row = this.findProductInDataSource(productId, productInstanceId, null);

                if (row != null)
                {
                    BigDecimal quantityInInventory = row.getValueAsReal(_indexTable[INVENTORY_QUANTITY_COLUMN_INDEX]);

                    // A missing inventory quantity counts as zero, while the pseudo quantity is
                    // passed on even when null.
                    if (quantityInInventory == null)
                    {
                        quantityInInventory = BigDecimal.ZERO;
                    }

                    BigDecimal inventoryPseudoQuantity = row.getValueAsReal(_indexTable[INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_INDEX]);

                    item.setQuantityInInventory(quantityInInventory);
                    item.setInventoryPseudoQuantity(inventoryPseudoQuantity);

                    // Only incorrect quantities are recoloured here; correct rows keep their
                    // loaded colour.
                    if (checkInventoryQuantity && !item.isQuantityCorrect())
                    {
                        row.setValue(
                                _indexTable[QUANTITY_TEXT_COLOR_COLUMN_INDEX],
                                Integer.valueOf(INCORRECT_QUANTITY_TEXT_COLOR));
                    }
                }
            }

            enableRewriteEntityValues();
            _setInventoryQuantity = false;
        }

        if (_document.isProcessingSuggestedPromotionRealization())
        {
            // Suggested promotion realization: each line's unit and quantity are copied into the
            // row of its product, with one disable and enable pair per row.
            for (BasicDocumentLine item : _document.getLines())
            {
                int productId = item.getProductId();
                DataRow row = this.findProductInDataSource(productId, null, null);

                if (row != null)
                {
                    this.disableRewriteEntityValues();

                    row.setValue(_indexTable[UNIT_DATA_COLUMN_INDEX], item.getUnitName());
                    row.setValue(_indexTable[UNIT_ID_COLUMN_INDEX], item.getUnitId());

                    row.setValue(_indexTable[QUANTITY_COLUMN_INDEX], item.getQuantity());

                    refreshWasInspected(row);

                    this.enableRewriteEntityValues();
                }
            }

            AvailabilityCheckDocument relatedAvailabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();

            if (relatedAvailabilityCheckDocument != null)
            {
                // Lines of the availability document feed their unit, quantity and availability
                // mark into the same rows.
                for (AvailabilityCheckDocumentLine item : relatedAvailabilityCheckDocument.getLines())
                {
                    int productId = item.getProductId();
                    DataRow row = this.findProductInDataSource(productId, null, null);

                    if (row != null)
                    {
                        this.disableRewriteEntityValues();

                        row.setValue(_indexTable[AVAILABILITY_UNIT_COLUMN_INDEX], item.getUnitName());
                        row.setValue(_indexTable[AVAILABILITY_QUANTITY_COLUMN_INDEX], item.getQuantity());

                        Boolean availability = item.getAvailability();
                        Integer availabilityInt = null;

                        if (availability != null)
                        {
                            availabilityInt = availability ? 1 : 0;
                        }

                        row.setValue(_indexTable[AVAILABILITY_COLUMN_INDEX], availabilityInt);

                        refreshWasInspected(row);

                        this.enableRewriteEntityValues();
                    }
                }
            }

            // The toast says whether every standard-document product was moved to the promotional
            // document.
            boolean isAllDocumentUsed = _document.isAllProductsUsedInPromotionalDocument();
            showInformationAboutPromotionRealization(isAllDocumentUsed);
        }

        addDivisibilityCheckFilterColumn();

        addDocumentValidators();

        // The category manager initializes only after the rows hold their final values.
        if (_scopeCategoryManager != null)
        {
            _scopeCategoryManager.initialize();
        }

        Integer intIsSetPromotion = _document.getIsSetPromotion();
        boolean isSetPromotion = false;

        // Only a value of exactly 1 counts as a set promotion; null counts as none.
        if (intIsSetPromotion != null && intIsSetPromotion == 1)
        {
            isSetPromotion = true;
        }

        // Baseline for modifyFreebies: a new document reports any benefit on the next change, an
        // existing one only a changed count.
        _showIfAny = _document.isNew();
        _currentBenefitsCount = calculateCurrentBenefitsCount();

        ProductScopeAction productScopeAction = _document.getProductScopeAction();

        // New set-promotion document: conditions are loaded, the promotion realized only when it
        // has conditions, then prepareSetPromotion pushes every row's quantity into its line.
        if (isSetPromotion && _document.isNew())
        {
            SalesPromotion salesPromotion = _document.getSalesPromotion();
            salesPromotion.loadConditions();

            if (!salesPromotion.getContent().getConditionDefinitionList().isEmpty())
            {
                _document.realizeSalesPromotion(false);
            }

            prepareSetPromotion();
            _document.setReportChangeIfSetOnGiftBenefitsChanged(true);
        }
        else
        {
            if (productScopeAction != null && !productScopeAction.equals(ProductScopeAction.NoAction))
            {
                // Otherwise compliance is computed for every row, provided the document has a
                // scope action other than NoAction.
                calculateIsNotCompliantColumnForAllRows();
            }
        }

        if (!_document.isShoppingCartApplied())
        {
            // A cart applied by this refresh already set the WasInspected filter, so the listing
            // filter is not applied on top of it.
            setupInListingFilter();
        }

        if (_document.getSalesPromotionDefinitionId() != null)
        {
            _document.setReportChangeIfSetOnGiftBenefitsChanged(true);
        }

        // Callbacks are registered again after the refresh, and the inventory handler runs once so
        // rows show the current inventory entry.
        _document.setOnGiftBenefitsChanged(_onAccruedGiftBenefitCollectionChanged);

        _document.setOnInventoryEntryChanged(_onInventoryEntryChanged);

        _document.setOnSupplierChanged(_onSupplierChanged);

        _onInventoryEntryChanged.changed();

        // Rows in promotion get lines and realized discounts when the layout has a discount column
        // and the promotion defines price benefits.
        if (_existsDiscountPercentColumnInLayout)
        {
            SalesPromotion salesPromotion = _document.getSalesPromotion();

            if (salesPromotion != null && salesPromotion.hasAnyPriceBenefitDefined())
            {
                setupLinesForDisplayDiscount();
            }
        }

        // Scanner-only mode: lines already saved are treated as scanned, so beforeOnActionsDone
        // lets their rows keep their values.
        if (_serialNumberOnlyFromScannerParamValue && _afterScanParamValue != null)
        {
            for (BasicDocumentLine line : _document.getLines())
            {
                if (line.hasSaveLine())
                {
                    DataRow row = this.findRowForDocumentLine(line);

                    if (row != null)
                    {
                        int itemId = row.getItemId();
                        _scannedValueItemIds.add(itemId);
                    }
                }
            }
        }

        // Fills the budget state column of every row in that row's unit.
        this.setupBudgetStateColumn();

        // Default availability values are loaded for new documents with defaults or when defaults
        // come from a survey, provided the availability service exists.
        if (((_document.isNew() && _document.hasDefaultValues()) || _document.isDefaultValuesFromSurvey())
                && _availabilityDocumentProductListService != null)
        {
            _availabilityDocumentProductListService.setupDefaultValues();
        }

        if (_document.isProcessingSuggestedPromotionRealization())
        {
            setupFilterForPromotion();
            // A suggested promotion is realized after filters and validators are in place; the
            // simple presentation is used when no discount column exists.
            _document.realizeSalesPromotion(!_existsDiscountPercentColumnInLayout);
        }

        // Suggested-promotion and new derived documents start filtered to rows whose
        // WasInspectedFilter is 1.
        if (_document.isProcessingSuggestedPromotionRealization() || _document.getIsNewDerivedDocument())
        {
            FilterValue filterValue = new FilterValue("1");
            _control.setFilterValue("WasInspectedFilter", FilterOperation.IsEqualTo, filterValue);
            _control.applyFilters();
        }

        this.autorealizeSalesPromotion();

        if (_document.isWorkingOnInventory())
        {
            // Inventory documents gain the IncorrectInventory filter column.
            this.addInventoryFilterColumn();
        }

        // May start a background task that fills default and suggested quantities.
        this.loadDefaultAndSuggestedBasicValuesLines();
        refreshProductsHighlighted();

        // The removed-products warning is opened after all other refresh work.
        if (linesDeleted)
        {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.createDialog(_control.getContext(), WARNING_TEXT, PRODUCTS_REMOVED_TEXT);
            messageDialog.setCancelButtonText(CLOSE_TEXT);
            messageDialog.setCancelButtonStyle(ButtonStyle.Blue);
            messageDialog.setCancelable(false);
            messageDialog.showDialog();
        }
    }

    /**
     * Calculates is not compliant category state for row.
     *
     * @param row Row.
     */
    protected void calculateIsNotCompliantCategoryColumn(DataRow row)
            throws Exception
    {
        // Without a category manager, which exists only when some scope has a category, this does
        // nothing.
        if (_scopeCategoryManager != null)
        {
            _scopeCategoryManager.updateProductScopeCompliantForRow(row);
        }
    }

    /**
     * Calculates is not compliant category state for this row only.
     *
     * @param row Row.
     */
    protected void calculateIsNotCompliantCategoryColumnForRowOnly(DataRow row)
            throws Exception
    {
        // Same as calculateIsNotCompliantCategoryColumn but through the manager's row-only update;
        // does nothing without a manager.
        if (_scopeCategoryManager != null)
        {
            _scopeCategoryManager.updateProductScopeCompliantForRowOnly(row);
        }
    }

    /**
     * Derives IsNotCompliant from IsCompliantBase, IsObligatory, IsListing and the scope action:
     * null base gives null; base 1 gives 0; a non-listing product when outside-scope products are
     * mandatory if added gives 0; base 0, obligatory and an unmet action give 1; anything else
     * gives null. For example base 0, obligatory 1 and ProductShouldBeAdded give 1 with quantity
     * null and null with quantity 2.
     */
    protected void calculateIsNotCompliantColumn(DataRow dataRow)
            throws Exception
    {
        Integer value;
        Integer isCompliantBase = dataRow.getValueAsInt(_indexTable[IS_COMPLIANT_BASE_COLUMN_INDEX]);
        Integer fieldValue = dataRow.getValueAsInt(_indexTable[IS_OBLIGATORY_COLUMN_INDEX]);
        Integer isListing = dataRow.getValueAsInt(_indexTable[IS_LISTING_COLUMN_INDEX]);

        boolean isObligatory = fieldValue != null && fieldValue.equals(1);

        if (isCompliantBase == null)
        {
            value = null;
        }
        else if (isCompliantBase.equals(1))
        {
            value = 0;
        }
        else if (_productsOutsideScopeMandatoryIfAdded && (isListing == null || isListing.equals(0)))
        {
            //Not a listing, not marked
            value = 0;
        }
        else if (isCompliantBase.equals(0) && isObligatory && !this.isActionSatisfied(dataRow))
        {
            value = 1;
        }
        else
        {
            value = null;
        }

        dataRow.setValue(_indexTable[IS_NOT_COMPLIANT_COLUMN_INDEX], value);

        // During suggested promotion realization a non-null result also sets the compliant flag of
        // the matching document line.
        if (value != null && _document.isProcessingSuggestedPromotionRealization())
        {
            this.updateIsCompliantForLine(dataRow, value);
        }
    }

    /**
     * Marks every visible row available or not on a background thread behind a progress dialog;
     * nothing starts while a marking task is pending. The service flag set in onPreExecute tells
     * the availability service that a bulk marking runs.
     */
    protected void changeAllItemsAvailabilityAsync(final Boolean newState)
    {
        if (_markTask == null)
        {
            final TouchActivity activity = (TouchActivity) _control.getContext();
            final String progressDialogText = Dictionary.getInstance().translate(
                    "e92702cb-520e-469e-b920-fde05c61f169",
                    "Proszę czekać, trwa oznaczanie pozycji...",
                    ContextType.UserMessage);

            activity.showProgress(null, progressDialogText);

            _markTask = new AsyncTask<Boolean, Void, Void>()
            {
                @Override
                protected Void doInBackground(Boolean... params)
                {
                    try
                    {
                        // params[0] is the state passed to execute; failures are reported rather
                        // than thrown.
                        changeAllItemsAvailability(params[0]);
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    try
                    {
                        // On the main thread the flags and the task field are reset, then the
                        // adapter and fake text box, which background calls skip, are refreshed.
                        super.onPostExecute(result);
                        _isInCheckAllItemsAvailabilityAsynch = false;
                        _availabilityDocumentProductListService.setIsInCheckAllItemsAvailabilityAsynch(false);
                        activity.dismissProgress();
                        _markTask = null;
                        _control.refreshAdapter();
                        _control.attachFakeTextBoxToAdapter(true);
                        _control.updateFakeTextBox();
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }
                }

                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    _isInCheckAllItemsAvailabilityAsynch = true;
                    _availabilityDocumentProductListService.setIsInCheckAllItemsAvailabilityAsynch(true);
                }
            };
            _markTask.execute(newState);
        }
    }

    /**
     * Empty hook called after quantity or availability-quantity changes; subclasses can react to
     * the selected row's new quantity.
     */
    protected void changeQuantity(DataRow selectedRow)
            throws Exception
    {
    }

    /**
     * Colours the quantity as incorrect only when the document controls inventory and the quantity
     * exceeds it. For example 5 against inventory 3 is incorrect, 3 against 3 is correct, and a
     * null on either side counts as correct.
     */
    protected void changeQuantityTextColor(
            DataRow selectedRow,
            BigDecimal quantity,
            BigDecimal quantityInInventory)
            throws Exception
    {
        int resultColor = CORRECT_QUANTITY_TEXT_COLOR;

        Boolean isQuantityCorrect = quantityInInventory == null ||
                quantity == null ||
                quantity.compareTo(quantityInInventory) <= 0;
        Boolean shouldControlQuantityInInventory = _document.shouldControlQuantityInInventory();

        if (shouldControlQuantityInInventory && !isQuantityCorrect)
        {
            resultColor = INCORRECT_QUANTITY_TEXT_COLOR;
        }

        selectedRow.setValue(
                _indexTable[QUANTITY_TEXT_COLOR_COLUMN_INDEX],
                Integer.valueOf(resultColor));
    }

    /**
     * Clears the quantities of all visible rows and of the set list behind a progress dialog; no
     * second task starts while one is pending.
     */
    protected void clearAllItemsQuantityAsync()
    {
        final TouchActivity activity = (TouchActivity)_control.getContext();
        activity.showProgress();

        if (_clearTask == null)
        {
            _clearTask = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    try
                    {
                        // Clearing touches rows, lines and views, so both steps are posted to the
                        // UI thread from the background, in order.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    clearAllItems();
                                }
                                catch (Exception e)
                                {
                                    ExceptionHandler.handleException(e);
                                }
                            }
                        });

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    clearPromotionSetQuantity();
                                }
                                catch (Exception e)
                                {
                                    ExceptionHandler.handleException(e);
                                }
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    try
                    {
                        // After the clearing, the adapter and fake text box are refreshed once and
                        // the task field released.
                        super.onPostExecute(result);
                        _control.refreshAdapter();
                        _control.attachFakeTextBoxToAdapter(true);
                        _control.updateFakeTextBox();
                        activity.dismissProgress();
                        _clearTask = null;
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }
                }
            };
            _clearTask.execute();
        }
    }

    /**
     * Create the boolean column and populate
     * properties from quantity column.
     * @param quantityColumn Quantity column from which properties are taken.
     * @return New boolean column.
     */
    protected CheckColumn createBooleanColumn(IColumnInfo quantityColumn)
    {
        // Copies every layout, permission and grouping setting of the quantity column and changes
        // only the field type to Bool, keeping the Quantity mapping.
        CheckColumn newColumn = new CheckColumn();
        newColumn.setComponentColumnId(quantityColumn.getComponentColumnId());
        newColumn.setCanUserReorder(quantityColumn.canUserReorder());
        newColumn.setCanUserResize(quantityColumn.canUserResize());
        newColumn.setCanUserFilter(quantityColumn.canUserFilter());
        newColumn.setCanUserSort(quantityColumn.canUserSort());
        newColumn.setColumnId(quantityColumn.getColumnId());
        newColumn.setIsFrozen(quantityColumn.isFrozen());
        newColumn.setIsHidden(quantityColumn.isHidden());
        newColumn.setIsReadOnly(quantityColumn.isReadOnly());
        newColumn.setWidth(quantityColumn.getWidth());
        newColumn.setHeight(quantityColumn.getHeight());
        newColumn.setLevel(quantityColumn.getLevel());
        newColumn.setParentMapping(quantityColumn.getParentMapping());
        newColumn.setShowName(quantityColumn.showName());
        newColumn.setShowSeparator(quantityColumn.showSeparator());
        newColumn.setFormat(quantityColumn.getFormat());
        newColumn.setIsEditable(quantityColumn.isEditable());
        newColumn.setGroupingLevel(quantityColumn.getGroupingLevel());
        newColumn.setFieldType(FieldType.Bool);
        newColumn.setFieldMapping(quantityColumn.getFieldMapping());
        newColumn.setHeader(quantityColumn.getHeader());
        // The copied hidden, sort and filter settings become the column's original values.
        newColumn.setUpOriginalValues(
                newColumn.isHidden(), newColumn.canUserSort(), newColumn.canUserFilter());

        return newColumn;
    }

    /**
     * Values written into the IncorrectInventory column; the inventory filter keeps rows equal to
     * "1".
     */
    private static final int IS_INVENTORY_CORRECT = 0;

    private static final int QUANTITY_NOT_SUFFICIENT_IN_INVENTORY = 1;
    /**
     * Exposes the edited document to the inherited list logic.
     */
    @Nullable
    @Override
    protected Document getDocument()
    {
        return this._document;
    }

    protected CheckableTextColumn createCheckableTextColumn(IColumnInfo availabilityColumn) {
        // Builds a checkable text column over AvailabilityQuantity from the boolean Availability
        // column: decimal type, fixed width, text size 10, black text and end gravity.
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
        newColumn.setWidth(CHECKABLE_TEXT_BOX_WIDTH);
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
        newColumn.setFieldMapping("AvailabilityQuantity");
        newColumn.setHeader(availabilityColumn.getHeader());
        newColumn.setUpOriginalValues(newColumn.isHidden(), newColumn.canUserSort(), newColumn.canUserFilter());

        ColumnAttributes columnAttributes = new ColumnAttributes();
        ColumnAttribute textSize = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(), Float.toString(10));
        columnAttributes.add(textSize);

        ColumnAttribute textColor = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(), Integer.toString(Color.BLACK));
        columnAttributes.add(textColor);

        ColumnAttribute gravity = new ColumnAttribute(ColumnAttributeType.HorizontalGravity.getValue(), Integer.toString(Gravity.END));
        columnAttributes.add(gravity);

        newColumn.setColumnAttributes(columnAttributes);

        return newColumn;
    }


    /**
     * Adds a row for a line whose product is not in the loaded data: fills the fixed columns from
     * the line and its catalog entry, computes listing, obligation, restriction, precision, scope
     * colours and dynamic values, then re-sorts the table. Returns null when the data source or
     * its data is missing.
     */
    protected DataRow createRowInDataSourceForProductOutsideTheState(DocumentLine line) throws Exception
    {
        DataRow newRow = null;

        IDataSource dataSource = this._control.getDataSource();

        // Column state used to load row to data set.
        if (dataSource != null)
        {
            IData data = dataSource.getItems();
            if (data != null)
            {
                DataTable dataTable = data.getData();
                DataColumnCollection columns = dataTable.getColumns();

                int columnCount = columns.size();

                Object[] rowContent = new Object[columnCount];
                // An all-null array of the table's width yields a blank row that is filled column
                // by column below.
                newRow = dataTable.loadDataRow(rowContent);

                // Product catalog entry id.
                Integer productCatalogEntryId = line.getProductCatalogEntryId();
                // Product name.
                String name = line.getProductName();

                Integer productId = line.getProductId();
                Integer productInstanceId = line.getProductInstanceId();
                // Product unit.
                Integer unitId = line.getUnitId();

                // Load the product catalog entry.
                ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);

                // Setup product catalog entry sequence.
                Integer sequence = productCatalogEntry.getSequence();

                if (this._productScopeRepository == null)
                {
                    // A repository built with a null argument is used here only for the listing
                    // and obligatory lookup.
                    this._productScopeRepository = new ProductScopeRepository(null);
                }

                List<ProductScope> productScopeList = this._document.getProductScopeList();

                // Check whether the product is in listing and whether it is obligatory.
                Pair<Integer, Integer> isProductInListingOrIsObligatory = this._productScopeRepository.getIsProductInListingOrIsObligatory(productId, productScopeList);

                // first holds the listing flag and second the obligatory flag of the product in
                // the document's scopes.
                Integer isListing = isProductInListingOrIsObligatory.first;
                Integer isObligatory = isProductInListingOrIsObligatory.second;

                // Default quantity text color.
                Integer quantityTextColor = null;
                // Default mentioned icon.
                Integer mentionIconId = null;
                // Bar codes list.
                String barCodeList = productCatalogEntry.getBarCodeList();

                // Row id.
                StringBuilder rowIdBuilder = new StringBuilder();
                rowIdBuilder.append(productCatalogEntryId);

                // ProductInstance documents key rows by catalog entry and instance: entry 15 with
                // instance 7 gives "15_7", otherwise the id is just "15".
                if (this._detailLevel == DocumentDetailLevel.ProductInstance)
                {
                    rowIdBuilder.append("_");
                    rowIdBuilder.append(productInstanceId);
                }

                String rowId = rowIdBuilder.toString();

                BigDecimal zero = BigDecimal.ZERO;

                // Inventory columns start at zero only for inventory documents and stay null
                // otherwise.
                boolean workingOnInventory = this._document.isWorkingOnInventory();

                // Product catalog entry id column.
                newRow.setValue(this._indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX], productCatalogEntryId);
                newRow.setValue(this._indexTable[NAME_COLUMN_INDEX], name);
                newRow.setValue(this._indexTable[IS_IN_PROMOTION_COLUMN_INDEX], 0);
                newRow.setValue(this._indexTable[IS_NOT_GRATIS_COLUMN_INDEX], null);
                newRow.setValue(this._indexTable[IS_EDITABLE_COLUMN_INDEX], 1);
                // The edit restriction defaults to 1 when the product has no restriction
                // attribute.
                newRow.setValue(this._indexTable[IS_EDIT_FROM_RESTRICTION_COLUMN_INDEX], this.checkRestriction(productId));
                // Product Id column.
                newRow.setValue(this._indexTable[PRODUCT_ID_COLUMN_INDEX], productId);
                newRow.setValue(this._indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX], null);
                // Unit Id column.
                newRow.setValue(this._indexTable[UNIT_ID_COLUMN_INDEX], unitId);
                // Sequence column.
                newRow.setValue(this._indexTable[SEQUENCE_COLUMN_INDEX], sequence);
                // Batch column
                newRow.setValue(this._indexTable[AVAILABILITY_QUANTITY_COLUMN_INDEX], null);
                // Expiration date column
                newRow.setValue(this._indexTable[AVAILABILITY_UNIT_COLUMN_INDEX], null);
                // NES number
                newRow.setValue(this._indexTable[AVAILABILITY_COLUMN_INDEX], null);
                // Serial number
                newRow.setValue(this._indexTable[AVAILABILITY_NAME_COLUMN_INDEX], null);
                // Is obligatory.
                newRow.setValue(this._indexTable[IS_OBLIGATORY_COLUMN_INDEX], isObligatory);
                // Is listing.
                newRow.setValue(this._indexTable[IS_LISTING_COLUMN_INDEX], isListing);
                // Product is from scope.
                newRow.setValue(this._indexTable[IS_NOT_COMPLIANT_COLUMN_INDEX], 0);
                // Quantity text color column.
                newRow.setValue(this._indexTable[QUANTITY_TEXT_COLOR_COLUMN_INDEX], quantityTextColor);
                // Quantity columns, zero only when working on inventory.
                newRow.setValue(this._indexTable[INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_INDEX], workingOnInventory ? zero : null);
                newRow.setValue(this._indexTable[AVAILABILITY_INVENTORY_QUANTITY_COLUMN_INDEX], workingOnInventory ? zero : null);
                newRow.setValue(this._indexTable[INVENTORY_QUANTITY_COLUMN_INDEX], workingOnInventory ? zero : null);
                // Default measure unit pictogram.
                newRow.setValue(this._indexTable[INVENTORY_QUANTITY_ICON_ID_COLUMN_INDEX], workingOnInventory ? 1355 : null);
                // Has mentioned product benefit.
                newRow.setValue(this._indexTable[IS_IN_STOCK_COLUMN_INDEX], 0);
                // Row id used to find the mastrer row or slave rows and refresh them.
                newRow.setValue(this._indexTable[ROW_ID_COLUMN_INDEX], rowId);
                // Category name.
                newRow.setValue(this._indexTable[DISCOUNT_PERCENT_COLUMN_INDEX], null);
                // Mentioned product icon.
                newRow.setValue(this._indexTable[MENTION_ICON_ID_COLUMN_INDEX], mentionIconId);
                // Bar codes list.
                newRow.setValue(this._indexTable[BAR_CODE_LIST_COLUMN_INDEX], barCodeList);
                // Product code.
                newRow.setValue(this._indexTable[PRICE_COLUMN_INDEX], null);

                if (workingOnInventory && this._document.isAddingOutsideScopeAvailable())
                {
                    // Inventory quantities per product are fetched once and cached;
                    // handleSupplierChanged clears the cache when the supplier changes.
                    if (this._inventoryQuantityInPseudoUnitForProduct == null)
                    {
                        Integer inventoryTypeId = this._document.getInventoryTypeId();
                        Integer inventoryEntityId = this._document.getInventoryEntityId();
                        Integer inventoryEntityElementId = this._document.getInventoryEntityElementId();

                        InventoryEntryRepository inventoryEntryRepository =
                                (InventoryEntryRepository) RepositoryFactory.getInstance()
                                        .getEntityRepository(EntityType.InventoryEntry.getValue());

                        inventoryEntryRepository.setPropertyWithDocument(this._document);

                        this._inventoryQuantityInPseudoUnitForProduct = inventoryEntryRepository.findQuantityForProductInPseudoUnit(this._document, inventoryTypeId, inventoryEntityId, inventoryEntityElementId);
                    }

                    // Replaces the zero defaults with the real inventory quantity converted into
                    // the row's unit.
                    this.updateInventoryQuantities(productId, productInstanceId, newRow, this._inventoryQuantityInPseudoUnitForProduct, unitId);
                }

                // Precision depends on the unit and document type, so it is set after the unit id
                // above.
                this.updateQuantityPrecisionForLine(newRow, productCatalogEntryId, unitId);
                this.updatePricePrecisionForLine(newRow);

                // Determine scopes color.
                this.deteremineScopesColors(newRow, productId, true);
                // Setup dynamic columns values.
                this.setupDynamicColumnsValues(newRow, productCatalogEntry);

                // The row counts as edited until updateWasInspectedFilter clears the set.
                this._editingRowCollection.add(newRow);

                // The table sorts by the list's current sort, or by Sequence ascending when none
                // is set, so the new row lands among the others.
                String sortFieldMapping = this._control.getSortMapping();
                SortDirection sortDirection = this._control.getSortDirection();

                // Sort reset.
                if (sortFieldMapping == null)
                {
                    sortFieldMapping = "Sequence";
                    sortDirection = SortDirection.Ascending;
                }

                // Sort setup.
                LinkedHashMap<String, Pair<ColumnType, SortDirection>> sortMap = new LinkedHashMap<String, Pair<ColumnType, SortDirection>>();
                sortMap.put(sortFieldMapping, Pair.create(ColumnType.Unknown, sortDirection));

                // Sort select type.
                dataSource.getItems().getData().sortData(sortMap);
            }
        }
        return newRow;
    }

    /**
     * The service works on this list's control and the related availability document, using the
     * Availability* columns for quantity, unit and inventory.
     */
    protected AvailabilityDocumentProductListService createService()
    {
        return new AvailabilityDocumentProductListService(null, this._control,
                this._document.getRelatedAvailabilityCheckDocument(), "AvailabilityQuantity", "AvailabilityUnit", "AvailabilityInventoryQuantity");
    }

    /**
     * Removes the row of a deleted line unless a live availability line still refers to the same
     * product, batch, serial number, instance and inventory entry; either way the quantity colour
     * is refreshed first.
     */
    protected void deleteRowForDeletedLine(BasicDocumentLineEx documentLine, DataRow selectedRow) throws Exception
    {
        Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
        boolean canBeDeleted = false;
        AvailabilityCheckDocument relatedAvailabilityCheckDocument = this._document.getRelatedAvailabilityCheckDocument();
        if(relatedAvailabilityCheckDocument == null)
        {
            canBeDeleted = true;
        }
        else
        {
            AvailabilityCheckDocumentLine availabilityCheckDocumentLine = relatedAvailabilityCheckDocument.getDocumentLine(productCatalogEntryId, documentLine.getBatchId(), documentLine.getSerialNumber(), documentLine.getProductInstanceId(), null, documentLine.getInventoryEntryId());
            if(availabilityCheckDocumentLine != null && !availabilityCheckDocumentLine.isDeleted())
                canBeDeleted = false;
            else
                canBeDeleted = true;
        }

        this.refreshQuantityTextColor(documentLine, selectedRow);

        // If selected line is marked as deleted, it's no loonger displayed on the list.
        if (canBeDeleted)
        {
            DataRowCollection dataRowCollection = this.getDataRowCollection();

            // The adapter is refreshed only when the collection actually held the row.
            boolean deleted = dataRowCollection.remove(selectedRow);

            // Remove it also from collection of rows that are being edited.
            this._editingRowCollection.remove(selectedRow);

            if (deleted)
            {
                // Refresh data collections and ListAdapter.
                this.refreshListAdapter();
            }
        }
    }

    /**
     * Writes the scope presentation for the product (text colour, background colour for master or
     * slave rows, icon) and then recomputes compliance. The presentation map is loaded once for
     * the document's scopes; with no presentation sets only compliance is computed.
     */
    protected void deteremineScopesColors(DataRow newRow, Integer productId, boolean isMasterRow) throws Exception
    {
        if(this._productScopePresentationSetRepository == null)
        {
            this._productScopePresentationSetRepository = new ProductScopePresentationSetRepository(null);
            this._productScopePresentationSetMap =
                    this._productScopePresentationSetRepository.findForProductList(this._document.getProductScopeList());
        }

        if(this._productScopePresentationSetMap == null || this._productScopePresentationSetMap.isEmpty())
        {
            this.calculateIsNotCompliantColumn(newRow);
            this.calculateIsNotCompliantCategoryColumn(newRow);
            return;
        }

        List<ProductScopePresentationSet> productScopePresentationSetCollection =
                this._productScopePresentationSetMap.get(productId);

        if (productScopePresentationSetCollection != null)
        {
            // Sets apply in order, so a later set of the same mode overwrites an earlier one.
            for (ProductScopePresentationSet productScopePresentationSet : productScopePresentationSetCollection)
            {
                ProductScopePresentationMode productScopePresentationMode = productScopePresentationSet.getProductScopePresentationMode();

                switch (productScopePresentationMode)
                {
                    case MentionTheTextColor:
                        newRow.setValue(this._indexTable[FONT_COLOR_COLUMN_INDEX], productScopePresentationSet.getColor());
                        break;

                    case MentionTheBackgroundColor:
                        Integer rowColor = isMasterRow ? productScopePresentationSet.getColor()
                                : productScopePresentationSet.getBackColorForSlaveRow();
                        newRow.setValue(this._indexTable[BACKGROUND_COLOR_COLUMN_INDEX], rowColor);
                        break;

                    case MentionTheIcon:
                        newRow.setValue(this._indexTable[MENTION_ICON_ID_COLUMN_INDEX], productScopePresentationSet.getBinaryDataId());
                        break;
                }
            }
        }
        this.calculateIsNotCompliantColumn(newRow);
        this.calculateIsNotCompliantCategoryColumn(newRow);
    }

    @Override
    protected void disableRewriteEntityValues()
    {
        // Each disable has to be paired with enableRewriteEntityValues, or _dataRowChanged stays
        // inactive for every later edit.
        this._rewriteEntityValuesDisableCount++;
    }

    @Override
    protected void enableRewriteEntityValues()
    {
        // The counter never goes below zero, so an unmatched enable has no effect.
        this._rewriteEntityValuesDisableCount--;

        if(this._rewriteEntityValuesDisableCount < 0)
        {
            this._rewriteEntityValuesDisableCount = 0;
        }
    }

    /**
     * Checks only the first row of the data source for the column; an empty or missing collection
     * yields false.
     */
    protected boolean existsColumnInDataSource(String columnMapping)
    {
        boolean result = false;
        IDataSource dataSource = this._control.getDataSource();

        if (dataSource != null)
        {
            DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

            if (dataRowCollection != null)
            {
                for (DataRow row : dataRowCollection)
                {
                    result = row.containsColumn(columnMapping);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Writes 0 or 1 into the IncorrectInventory column of every row by the rule used in
     * changeQuantityTextColor: quantity 4 against inventory 2 gives 1, a null quantity or
     * inventory gives 0. It does not check whether the document controls inventory.
     */
    protected void fillIncorrectInventoryFlag(DataTable dataTable, int incorrectInventoryIndex) throws Exception
    {
        for (DataRow row : dataTable.getRows())
        {
            BigDecimal quantityInInventory = row.getValueAsReal(_indexTable[INVENTORY_QUANTITY_COLUMN_INDEX]);
            BigDecimal quantity = row.getValueAsReal(_indexTable[QUANTITY_COLUMN_INDEX]);
            Boolean isQuantityCorrect = quantityInInventory == null
                    || quantity == null
                    || quantity.compareTo(quantityInInventory) <= 0;

            if (isQuantityCorrect)
            {
                row.setValue(incorrectInventoryIndex, IS_INVENTORY_CORRECT);
            }
            else
            {
                row.setValue(incorrectInventoryIndex, QUANTITY_NOT_SUFFICIENT_IN_INVENTORY);
            }
        }
    }

    /**
     * Tries both identifiers and returns null when neither component is registered.
     */
    protected MenuItem findGrantedBenefitsMenuItem()
    {
        MenuItem result = null;

        IComponent menuItemComponent = this._component.getContainer().getOriginalComponent(GRANTED_BENEFITS_MENU_ITEM_IDENTIFIER);

        if (menuItemComponent == null)
        {
            menuItemComponent = this._component.getContainer().getOriginalComponent(GRANTED_BENEFITS2_MENU_ITEM_IDENTIFIER);
        }

        if (menuItemComponent != null)
        {
            result = (MenuItem) menuItemComponent.getComponentObjectMediator().getObject();
        }

        return result;
    }

    protected MenuItem findPromotionDetailsMenuItem()
    {
        MenuItem result = null;

        IComponent menuItemComponent = this._component.getContainer().getOriginalComponent(PROMOTION_DETAILS_MENU_ITEM_IDENTIFIER);

        if (menuItemComponent == null)
        {
            menuItemComponent = this._component.getContainer().getOriginalComponent(PROMOTION_DETAILS2_MENU_ITEM_IDENTIFIER);
        }

        if (menuItemComponent != null)
        {
            result = (MenuItem) menuItemComponent.getComponentObjectMediator().getObject();
        }

        return result;
    }

    /**
     * Matches rows by catalog entry id only, walking all rows and returning the first match;
     * instance and threshold are ignored, so a product with several rows yields its first one.
     */
    protected DataRow findRowForDocumentLine(BasicDocumentLine documentLine) throws NumberFormatException
    {
        Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
        DataRow result = null;

        DataRowCollection collection = this.getDataRowCollection();

        if (collection != null)
        {
            Iterator<DataRow> iterator = collection.fullIterator();

            while (iterator.hasNext() && result == null)
            {
                DataRow dataRow = iterator.next();

                Integer productCatalogEntryIdFromDataSource = dataRow.getValueAsInt(this._indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX]);

                if (productCatalogEntryIdFromDataSource != null)
                {
                    if (productCatalogEntryIdFromDataSource.equals(productCatalogEntryId))
                    {
                        result = dataRow;
                    }
                }
            }
        }

        return result;
    }

    protected Bitmap getBitmap(Integer imageId) throws Exception
    {
        NeonBinaryService service = new NeonBinaryService();
        Bitmap bitmap = service.getBitmap(imageId);

        return bitmap;
    }

    /**
     * Returns null while the control or its data source is not there; callers that may run early
     * check for it.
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

    protected BigDecimal getQuantityFromRow(DataRow dataRow)
    {
        return dataRow.getValueAsReal(this._indexTable[QUANTITY_COLUMN_INDEX]);
    }

    @Override
    protected int getQuickProductUnitChangeComponentId()
    {
        return QUICK_PRODUCT_UNIT_CHANGE_COMPONENT_ID;
    }

    /**
     * When the selected line may not take quantities, a positive quantity on the row is replaced
     * by the line's own quantity, so ticking an unscanned item puts the row back to the line's
     * value.
     */
    protected void handleCheckBoxValueChanged(DataRow row, Integer value) throws Exception
    {
        BasicDocumentLineEx selectedLine = this._document.getSelectedLine();
        BigDecimal currentQuantity = this.getQuantityFromRow(row);

        if (!selectedLine.canSetQuantity() && currentQuantity != null && currentQuantity.compareTo(BigDecimal.ZERO) > 0)
        {
            BigDecimal lineQuantity = selectedLine.getQuantity();

            row.setValue("Quantity", lineQuantity);
        }
    }


    protected void handleFoundedItem(int itemId) throws Exception
    {
        // Dispatches a found scan result by the after-scan parameter; any other value does
        // nothing.
        if (this._afterScanParamValue == INCREASE_AMOUNT_ENTRY_ID) {
            this.increaseAmount(itemId);
        } else if (this._afterScanParamValue == CHECK_AVAILABILITY_ENTRY_ID) {
            this.checkAvailability(itemId);
        }

    }

    /**
     * Refreshes the inventory columns after the inventory entry changes. Rows with their own
     * position supplier, when position suppliers are allowed, are left alone because
     * handlePositionSupplierChanged fills them.
     */
    protected void handleInventoryEntryChange() throws Exception
    {
        this.createIdxTable();

        DataRowCollection collection = this.getDataRowCollection();

        if (collection != null)
        {
            this.disableRewriteEntityValues();

            Iterator<DataRow> iterator = collection.fullIterator();
            boolean canChooseSupplierOnPosition = this._document.canChooseSupplierOnPosition();
            Integer inventoryFromDocumentRoleTypeId = this._document.getDocumentDefinition().getInventoryFromDocumentRoleTypeId();

            boolean supplierIsDefinied;

            if (this._document.getSupplierPartySummaryId() != null)
            {
                supplierIsDefinied = true;
            }
            else
            {
                supplierIsDefinied = false;
            }

            // No document supplier while inventory comes from the supplier role: there is no
            // inventory to show, so the inventory columns are cleared and the rows marked out of
            // stock.
            if (!supplierIsDefinied && (inventoryFromDocumentRoleTypeId != null && inventoryFromDocumentRoleTypeId == DocumentRoleType.Supplier.getValue()))
            {
                while (iterator.hasNext())
                {
                    DataRow dataRow = iterator.next();

                    Integer supplierId = dataRow.getValueAsInt(this._indexTable[SUPPLIER_PARTY_ROLE_ID_COLUMN_INDEX]);

                    if (!canChooseSupplierOnPosition || supplierId == null)
                    {
                        // Clear inventory quantity.
                        dataRow.setValue(this._indexTable[INVENTORY_QUANTITY_COLUMN_INDEX], null);
                        dataRow.setValue(this._indexTable[INVENTORY_QUANTITY_ICON_ID_COLUMN_INDEX], null);
                        dataRow.setValue(this._indexTable[QUANTITY_TEXT_COLOR_COLUMN_INDEX], Color.BLACK);
                        if(this._document.getIsRelatedAvailabilityDocument() == 1 && this._oneListPresentation)
                        {
                            dataRow.setValue(this._indexTable[AVAILABILITY_INVENTORY_QUANTITY_COLUMN_INDEX], null);
                        }
                        dataRow.setValue(this._indexTable[IS_IN_STOCK_COLUMN_INDEX], 0);
                    }
                }
            }
            else
            {
                Integer inventoryTypeId = this._document.getInventoryTypeId();
                Integer inventoryEntityId = this._document.getInventoryEntityId();
                Integer inventoryEntityElementId = this._document.getInventoryEntityElementId();

                // One query returns pseudo quantities of all products for the current inventory.
                InventoryEntryRepository inventoryEntryRepository = this._document.getInventoryEntryRepository();

                Map<Integer, BigDecimal> inventoryQuantityInPseudoUnitForProduct = inventoryEntryRepository
                        .findQuantityForProductInPseudoUnit(this._document, inventoryTypeId, inventoryEntityId, inventoryEntityElementId);

                while (iterator.hasNext())
                {
                    DataRow dataRow = iterator.next();

                    Integer supplierId = dataRow.getValueAsInt(this._indexTable[SUPPLIER_PARTY_ROLE_ID_COLUMN_INDEX]);

                    if (!canChooseSupplierOnPosition || supplierId == null)
                    {
                        Integer productId = dataRow.getValueAsInt(this._indexTable[PRODUCT_ID_COLUMN_INDEX]);
                        Integer productInstanceId = dataRow.getValueAsInt(this._indexTable[PRODUCT_INSTANCE_ID_COLUMN_INDEX]);
                        Integer unitId = dataRow.getValueAsInt(this._indexTable[UNIT_ID_COLUMN_INDEX]);

                        this.updateInventoryQuantities(productId, productInstanceId, dataRow, inventoryQuantityInPseudoUnitForProduct, unitId);

                    }
                }

                // The two-list presentation also refreshes the inventory column of the
                // availability list.
                if(this._document.getIsRelatedAvailabilityDocument() == 1 && !this._oneListPresentation)
                {
                    this.initializeAvailabilityChceckDocument();
                    this.updateAvailabilityInventoryQuantity(inventoryEntryRepository, inventoryTypeId,
                            inventoryEntityId, inventoryEntityElementId);
                }
            }

            // IsInStock stays visible only for inventory documents.
            this._control.setColumnVisibility("IsInStock", true, this._document.isWorkingOnInventory());
            this.enableRewriteEntityValues();
            this.refreshListAdapter();
        }
    }

	
	/**
	 * Runs when the quick unit combo changes the selected line's unit: persists the line, mirrors
	 * values into the row for the current presentation, registers the full amount validator again,
	 * realizes an affected promotion and recalculates the document. Rewrites stay disabled until
	 * the finally block, even when a step throws.
	 */
	@Override
	protected void handleQuickUnitChangeComboChanged() throws Exception
	{
		BasicDocumentLineEx line = _document.getSelectedLine();

		if (line != null)
		{
			try
			{
				this.disableRewriteEntityValues();
				line.persistBaseEntityValues();

				boolean isAnyItemSelected = !_control.getSelectedItems().isEmpty();

				if (isAnyItemSelected)
				{
					//pobranie wierszy selectowanych
					DataRow selectedRow = _control.getSelectedItems().get(0);
					
					Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[IS_NOT_GRATIS_COLUMN_INDEX]);

					if (_oneListPresentation)
					{
						if (!_isInCheckAllItemsAvailabilityAsynch)
						{
							// The basic rewrite is skipped while all items' availability is being
							// marked in the background.
							rewriteBasicDocumentValues();
						}
						
						// Pomijamy przepisywanie wartości dostępności podczas czyszczenia dokumentu lub ilości wszystkich pozycji
						if ((isNotGratis == null || isNotGratis == 1) && !_document.isClearing() 
								&& !_isClearingAllItemsQuantities)
						{
							AvailabilityCheckDocument availabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();

							if (availabilityCheckDocument.isEditableDocument())
							{
								AvailabilityCheckDocumentLineEx availabilityCheckDocumentLine =
										availabilityCheckDocument.getSelectedLine();

								_availabilityDocumentProductListService.setRewriteEntityValuesEnabled(false);
								_availabilityDocumentProductListService.rewriteValues();
								_availabilityDocumentProductListService.setRewriteEntityValuesEnabled(true);
								
								if (availabilityCheckDocumentLine != null)
								{
									availabilityCheckDocumentLine.persistBaseEntityValues();
								}
							}
						}
					}
					else if (!_isBasicDocumentView && !_document.isClearing() || _isInCheckAllItemsAvailabilityAsynch)
					{
						// Reached when the availability view is active and the document is not
						// clearing, or whenever bulk marking runs; for example the purchase view
						// during bulk marking lands here.
						if ((isNotGratis == null || isNotGratis == 1) && !_document.isClearing())
						{
							_availabilityDocumentProductListService.rewriteValues();
							changeQuantity(selectedRow);
						}
					}
					else
					{
						// Plain purchase view: only the basic line is mirrored.
						rewriteBasicDocumentValues();
					}
					
					// The full amount check depends on the line's units, so it is created again
					// for the new unit.
					FullAmountValidator fullAmountValidator = new FullAmountValidator(line, selectedRow, _document);
					DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();

					//czyszczenie błędów dla tej lini
					documentValidationManager.clearErrorValidators(selectedRow);

					//dodanie błędu FullAmountValidator
					documentValidationManager.addToValidate(_document.getFullAmountValidatorDefinition(line.getUnits()), 
							fullAmountValidator, selectedRow, _control.getDataSource());
					
					// The promotion is realized only for a selected, non-set promotion and an
					// in-promotion, non-gratis line, and not while freebies are modified or the
					// promotion is being calculated.
					if (_document.getIsSalesPromotionSelected() == 1 
							&& _document.getIsSetPromotion() == 0 && line.getIsInPromotion() == 1
							&& (isNotGratis == null || isNotGratis == 1) && !_isWhileModifyFreebies 
							&& !_calculatingSalesPromotion)
					{
						boolean isSimpleListPresentation = !_existsDiscountPercentColumnInLayout;

						_document.realizeSalesPromotion(isSimpleListPresentation);

						updatePromotionRows();
					}
				}

				// Document totals are recalculated on every unit change, even without a selected
				// row.
				_document.calculateValues();

				this.refreshListAdapter();
			}
			finally
			{
				this.enableRewriteEntityValues();
			}
		}
	}
	
	protected void handleScannedCode(ScannedCode scannedCode)
	{
		// Each scan starts with an empty changed list, so increaseAmount may change an item once
		// per scan.
		_scannedBarCode = scannedCode.getSerialNumber();
		this._changedValueItemIds.clear();
	}

	protected boolean handleScannedCodeNotFound(ScannedCodeSearchResult result) throws Exception
	{
		// Always returns true here; subclasses can override it to react to unknown codes.
		return true;
	}
	
	protected void handleSelectedProduct() throws Exception
	{
		// Handles the selection without connecting the quick unit combo.
		handleSelectedProduct(false);
	}

	protected void handleSelectedProduct(boolean connectQuickCombo) throws Exception
	{
		// Creates or selects the document line for the first selected row; afterwards combo
		// reconnection is allowed except at ProductInstance level. Nothing else happens without a
		// selection.
		List<DataRow> rows = _control.getSelectedItems();

		if (rows != null && !rows.isEmpty())
		{
			DataRow selectedRow = rows.get(0);
			
			this.createDocumentLine(selectedRow, connectQuickCombo);
		}
		
		_shouldConnectQuickCombo = _detailLevel != DocumentDetailLevel.ProductInstance;
	}
	
	/**
	 * Obsluga wyboru produktu dla nowego przedstawienia listy.
	 * @throws Exception
	 */
	protected void handleSelectedProductInBasicDocumentView(DataRow selectedRow, Integer catalogId, Integer productId, Integer productInstanceId,
			Integer salesPromotionConditionThresholdDefinitionId, boolean connectQuickCombo)
			throws Exception
	{
		// Selects or creates the basic line for the row. When the combo is requested it is
		// disconnected before the line changes and reconnected afterwards, so it is not left bound
		// to the previous line.
		if(connectQuickCombo)
		{
			this.disconnectQuickUnitChangeComboWithSelectedLine();
		}
		
		//Pobieram pozycje dokumentu dla wybranego produktu
		BasicDocumentLine documentLineToCreate = 
				this._document.getDocumentLine(catalogId, productId, productInstanceId, salesPromotionConditionThresholdDefinitionId);
		
		Integer isInPromotion = selectedRow.getValueAsInt(this._indexTable[IS_IN_PROMOTION_COLUMN_INDEX]);
		
		if (isInPromotion == null)
		{
			isInPromotion = 0;
		}
		
		Integer unitId = selectedRow.getValueAsInt(this._indexTable[UNIT_ID_COLUMN_INDEX]);
		
		Integer inventoryEntryId = selectedRow.getValueAsInt(_indexTable[INVENTORY_ENTRY_ID_COLUMN_INDEX]);
		
		Integer isInListing = selectedRow.getValueAsInt(this._indexTable[IS_LISTING_COLUMN_INDEX]);
		
		int isShowAvailabilityButton = 0;
		
		// In one-list presentation lines show the availability button.
		if(_oneListPresentation)
		{
			isShowAvailabilityButton = 1;
		}
		
		String scope = selectedRow.getValueAsString(this._indexTable[PRODUCT_SCOPES_ID_COLUMN_INDEX]);
		
		String serialNumber = selectedRow.getValueAsString(this._indexTable[SERIAL_NUMBER_COLUMN_INDEX]);
		
		//Jezeli nie znalazlismy takiej linii, to ja tworzymy. Jezeli jednak linia istnieje to bedzie ona wybrana.
		if (documentLineToCreate == null)
		{
			// A new line takes the row's promotion flag, unit, scope ids, instance, serial number
			// and inventory entry.
			documentLineToCreate = _document.createNewDocumentLine(catalogId, productId, 
					salesPromotionConditionThresholdDefinitionId, isInPromotion, unitId, 
					isShowAvailabilityButton, scope,
					productInstanceId, serialNumber, inventoryEntryId);
		}
		else
		{
			_document.setSelectedLine(documentLineToCreate);
			// An existing line is selected and only its promotion flag refreshed from the row.
			documentLineToCreate.setIsInPromotion(isInPromotion);
		}
		
		documentLineToCreate.setUIShowAvailabilityButton(isShowAvailabilityButton);
		documentLineToCreate.setInListing(isInListing != null && isInListing.equals(1));
		
		boolean isEditable = false;
		
		// Quantity is editable only for rows without a promotion threshold in documents that are
		// not set promotions, so gift threshold rows stay read-only.
		if (salesPromotionConditionThresholdDefinitionId == null
				&& _document.getIsSetPromotion() == 0)
		{
			isEditable = true;
		}
		
		documentLineToCreate.setIsQuantityEditable(isEditable ? 1 : 0);
		
		Integer editFromRestriction = selectedRow.getValueAsInt(_indexTable[IS_EDIT_FROM_RESTRICTION_COLUMN_INDEX]);
		documentLineToCreate.setIsEditFromRestriction(editFromRestriction == null ? 0 : editFromRestriction);
		
		if (connectQuickCombo)
		{
			BasicDocumentLineEx line = this._document.getSelectedLine();

			if (line != null && line.getBasicLine() != null)
			{
				// Value-measure documents and gift lines allow only the base unit in the combo.
				boolean isOnlyBaseUnit = this._document.isValueMeasure() || line.getSalesPromotionGiftBenefitId() != null;
				
				this.connectQuickUnitChangeComboWithSelectedLine(line, isOnlyBaseUnit);
			}
		}

		boolean isOrdered = documentLineToCreate.hasSaveLine();

		//Wykonuje kalkulacje wartości
		if (isInPromotion == 1 && salesPromotionConditionThresholdDefinitionId == null
				&& !isOrdered && !_existsDiscountPercentColumnInLayout)
		{
			// Prices and discounts are calculated right away only for unsaved promotion lines
			// without a threshold when the layout has no discount column; the selection is saved
			// before and restored after without handling the product again.
			SalesPromotion salesPromotion = this._document.getSalesPromotion();

			if (salesPromotion != null)
			{	
				this.rememberSelectedRow();
					
				salesPromotion.calculatePriceAndDiscountsForSelectedProduct();

				this.restoreSelectedRow(false);
			}
		}
	}

	/**
	 * Sprawdza czy istnieje podana kolumna.
	 */
	protected boolean ifExistsColumn(String columnIndex)
	{
		// Looks in the control's columns, not in the data source, for a column with this field
		// mapping.
		boolean ifExists = false;
		
		Iterator<IColumnInfo> columnInfo = this._control.getColumnIterator();
		
		while (columnInfo.hasNext() && ifExists == false)
		{
			IColumnInfo column = columnInfo.next(); 
			
			if (column.getFieldMapping().equals(columnIndex))
				ifExists = true;
		}
		
		return ifExists;
	}
	
	protected void initializeAvailabilityChceckDocument()
	{
		// Binds the line-changed callback to the availability document's selected line, creates
		// the service once and installs the bulk availability callback. A related availability
		// document has to exist.
		AvailabilityCheckDocument availabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();
		AvailabilityCheckDocumentLineEx availabilityCheckDocumentLine = 
				availabilityCheckDocument.getSelectedLine();

		availabilityCheckDocumentLine.setOnLineChanged(this._onLineChanged);

		if (_availabilityDocumentProductListService == null)
		{
			this._availabilityDocumentProductListService = createService();
		}
		
		availabilityCheckDocument.setOnChangeAllItemsAvailability(this._changeAllItemsAvailability);
	}
	
	protected void initilaizeContextMenu() throws Exception
	{	
		// The single Delete entry persists the selected line as deleted and removes its row.
		Context context = this._control.getContext();
		
		this._contextMenu = new ContextMenu(context);
		
		this._contextMenu.setTitle(SELECT_ACTION_TRANSLATE);
		
		//Utworzenie przycisku usuń
		final ContextMenuItem deleteMenuItem = new ContextMenuItem(context);
		
		deleteMenuItem.setText(DELETE_TRANSLATE);
		
		Drawable deleteImage = this.getDrawable(1514);
		
		deleteMenuItem.setImage(deleteImage);
		deleteMenuItem.setOnItemClicked(new OnItemClicked()
		{
			@Override
			public void itemClicked(int position) throws Exception
			{
				deleteSelectedLine();
			}
		});
		
		this._contextMenu.addControl(deleteMenuItem, null);
	}

	protected boolean isRunAsyncTask()
	{
		// True when called off the main thread, such as from a task's doInBackground; several
		// methods then skip control updates.
		return !Looper.getMainLooper().getThread().equals(Thread.currentThread());
	}

	protected void loadDefaultAndSuggestedBasicValuesLines() throws Exception
	{
		//Nazwy kolumn przypisane do parametrow aplikacji
		String __391_DefaultBasicUnitId = null;
		// Builds data column names from two application parameters and starts the background fill
		// when at least one exists. Parameter 102 applies to new documents only and its column
		// must be a list column; parameter 121's column must exist in the data. For example a
		// value of 7 gives "__391_7" and "__391_7InPseudoUnit".
		String __391_SuggestedInPseudoUnit = null;
		
		//PobierammManager'a parametrow aplikacji
		AppParameterValueManager manager = AppParameterValueManager.getInstance();

		//Sprawdzam czy dokument jest nowy
		if(_document.getIsNew())
		{
			IAppParameterValue defaultBaseUnitParamValue = manager.getAppParameterValue(102, 
					this._document.getDocumentDefinitionId(), this._document.getClientPartyRoleId());

			//Jezeli parametr istnieje i ma wartosc to przekazuję nazwe kolumny do zapytań
			if (defaultBaseUnitParamValue != null && defaultBaseUnitParamValue.hasValue())
			{
				Integer value = defaultBaseUnitParamValue.getValueAsInt();

				StringBuilder textBuilder = new StringBuilder();

				textBuilder.append("__391_");
				textBuilder.append(value);

				//Jezeli istnieje przekazuje
				if(this.ifExistsColumn(textBuilder.toString()))
				{
					__391_DefaultBasicUnitId = textBuilder.toString();
				}
			}
		}

		IAppParameterValue suggestedInPseudoUnit = manager.getAppParameterValue(121, 
				this._document.getDocumentDefinitionId(), this._document.getClientPartyRoleId());

		//Jezeli parametr istnieje i ma wartosc to przekazuję nazwe kolumny
		if (suggestedInPseudoUnit != null && suggestedInPseudoUnit.hasValue())
		{
			Integer value = suggestedInPseudoUnit.getValueAsInt();

			StringBuilder textBuilder = new StringBuilder();

			textBuilder.append("__391_");
			textBuilder.append(value);
			textBuilder.append("InPseudoUnit");

			if(this.existsColumnInDataSource(textBuilder.toString()))
			{
				__391_SuggestedInPseudoUnit = textBuilder.toString();
			}
		}

		//Jezeli jeden z parametrow istnieje to uruchumiamy task ladujacy
		if (__391_DefaultBasicUnitId != null || __391_SuggestedInPseudoUnit != null)
		{
			this.fillDefaultAndSuggestedQuantityTask(__391_DefaultBasicUnitId, __391_SuggestedInPseudoUnit);
		}
	}
	
	protected void refreshQuantityTextColor(BasicDocumentLineEx line, DataRow selectedRow) throws Exception
	{
		int color = this.getQuantityTextColor(line);
		
		selectedRow.setValue(this._indexTable[QUANTITY_TEXT_COLOR_COLUMN_INDEX], color);
	}
	
	/**
	 * Odświeżenie filtrów na podstawie których przefiltrowana zostanie lista do prezentacji.
	 * @throws Exception 
	 */
	protected void refreshSeletedPositionFilterColumnValue(DataRow selectedRow) throws Exception
	{
		// Recomputes WasInspected and WasInspectedFilter for the row from availability, quantity
		// and price. For example a related availability document, availability 1, quantity 2 and
		// no price needed give 3 and 1; the same row with quantity 0, when zero quantities are not
		// saved, gives 2 and 0.
		Integer availabilityCheck = selectedRow.getValueAsInt(_indexTable[AVAILABILITY_COLUMN_INDEX]);
		Number galQuantity = (Number) selectedRow.getValueAsObject(_indexTable[QUANTITY_COLUMN_INDEX]);
		Object documentlineQuantityEx = selectedRow.getValueAsObject(_indexTable[AVAILABILITY_QUANTITY_COLUMN_INDEX]);
		Number price = (Number) selectedRow.getValueAsObject(_indexTable[PRICE_COLUMN_INDEX]);
		
		//Ma przypisanie dokumentu dostępności
		boolean hasAvalabilityDocument = _document.getRelatedAvailabilityCheckDocument() != null;
		
		//czy ma przypisanie dokumetu dostepnosci i czy mosc dostepnosci nie jest nullem
		boolean hasDokAvailabilit = hasAvalabilityDocument && availabilityCheck != null;
		
		boolean hasBasicQuantity;
		
		// Documents that save zero-quantity items count 0 as entered; others need a non-zero
		// quantity.
		if (_document.isSaveItemWithAmountZero())
		{
			hasBasicQuantity = galQuantity != null;
		}
		else
		{
			hasBasicQuantity = galQuantity != null && !NumberEquals.isEqual(galQuantity, 0);
		}
		
		//czy ma przypisanie dokumentu dostepnosci i czy ilosc dostepnosci nie jest nullem
		boolean hasQuantity = hasAvalabilityDocument && documentlineQuantityEx != null;
		
		//Czy dokument wymaga ceny
		boolean needPrice = _document.getDocumentDefinition().isPriceAndQuantityMeasure();
		
		//Czy jest cena
		boolean hasPrice = true;
		
		if (needPrice)
		{
			hasPrice = price != null;
		}

		// Wartosci filtrow: 3/1 - dostepnosc z iloscia i cena, 2/0 - dostepnosc bez ilosci lub ceny,
		// 1/1 - ilosc i cena bez dostepnosci, 0/0 - pozostale
		if ((hasDokAvailabilit || hasQuantity) && hasBasicQuantity  && hasPrice)
		{
			availabilityCheck = 3;
			
			galQuantity = 1;
		}
		else if((hasDokAvailabilit || hasQuantity) && (!hasBasicQuantity || !hasPrice))
		{
			availabilityCheck = 2;
			
			galQuantity = 0;
		}
		else if(!hasQuantity && !hasDokAvailabilit && hasBasicQuantity && hasPrice)
		{
			availabilityCheck = 1;
			
			galQuantity = 1;
		}
		else
		{
			availabilityCheck = 0;
			
			galQuantity = 0;
		}
		
		//dane rekordu
		selectedRow.setValue(_indexTable[WAS_INSPECTED_COLUMN_INDEX], availabilityCheck);
		selectedRow.setValue(_indexTable[WAS_INSPECTED_FILTER_COLUMN_INDEX], galQuantity);
	}
	
	/**
	 * Odświeżenie wartości flagi WasInspected
	 * @throws Exception 
	 */
	protected void refreshWasInspected(DataRow selectedRow) throws Exception
	{
		// While the WasInspected filter has a value the row is only queued, and
		// updateWasInspectedFilter recomputes it just before filters apply, so the row keeps the
		// values it was filtered with until then; otherwise it is recomputed now.
		if (_control.hasFilterValueForColumn("WasInspectedFilter"))
		{
			if (!this._rowsToRefreshWasInscpectedFilter.contains(selectedRow))
			{
				this._rowsToRefreshWasInscpectedFilter.add(selectedRow);
			}
		}
		else
		{
			refreshSeletedPositionFilterColumnValue(selectedRow);
		}
	}
	
	protected void rememberSelectedRow()
	{
		// Saves the first selected row, or null when nothing is selected.
		List<DataRow> selectedRows = _control.getSelectedItems();


		_selectedRow = !selectedRows.isEmpty() ? selectedRows.get(0) : null;
	}
	
	protected void restoreSavedRewriteEntityValues()
	{
		// Nothing is restored unless a count was parked.
		if (_savedRewriteEntityValuesDisableCount > 0)
		{
			_rewriteEntityValuesDisableCount = _savedRewriteEntityValuesDisableCount;
			_savedRewriteEntityValuesDisableCount = 0;
		}
	}
	
	protected void restoreSelectedRow(boolean handleSelectedProduct) throws Exception
	{
		// Selects the saved row alone and forgets it; with the flag the row's line is selected
		// again as well. Does nothing when no row was saved.
		if (_selectedRow != null)
		{			
			IDataSource dataSource = this._control.getDataSource();

			if (dataSource != null)
			{
				dataSource.clearSelectedItems();
				dataSource.addSelectedItem(_selectedRow);
				
				_selectedRow = null;

				if (handleSelectedProduct)
				{
					this.handleSelectedProduct();
				}
			}
		}
	}
	
	/**
	 * Przepisuje wartosc upustu na selectowany wiersz.
	 */
	protected void rewriteDiscountPercent(BasicDocumentLine line, DataRow selectedRow) 
			throws Exception
	{
		// Stores the line's discount as a fraction with four decimals, for example 12.5 with a
		// DocumentMath.Hundred of 100 gives 0.1250; a null discount clears the cell.
		BigDecimal discountPercentInFraction = null;
		
		//Pobieram procent upustu z pozycji dokumentu
		BigDecimal discountPercent = line.getDiscountPercent();
		
		if (discountPercent != null)
		{
			//Przeliczam procent upustu na postać ułamkową
			discountPercentInFraction = discountPercent.divide(DocumentMath.Hundred,
					4, RoundUtils.Round);
		}
		
		//Odświeżam wartość upustu +/-
		selectedRow.setValue(_indexTable[DISCOUNT_PERCENT_COLUMN_INDEX], 
				discountPercentInFraction);
	}
	
	/**
	 * Copies one edited column of the first selected row into the selected basic line; columns not
	 * listed change nothing. A selected line has to exist whenever a row is selected.
	 */
	protected void rewriteEntityValues(String changedColumnMapping) throws Exception
	{
		BasicDocumentLineEx line = this._document.getSelectedLine();
		
		List<DataRow> rows = _control.getSelectedItems();
		
		if (!rows.isEmpty())
		{
			DataRow selectedRow = rows.get(0);
			
			//Odswiezam Wartosc Ilosc
			if (changedColumnMapping.equals("Quantity"))
			{
				// Quantity edits take the full rewriteQuantity path, including promotion
				// realization.
				rewriteQuantity(line, selectedRow);	
			}
			//Odswiezam Cene
			else if(changedColumnMapping.equals("Price"))
			{		
				BigDecimal price = selectedRow.getValueAsReal(_indexTable[PRICE_COLUMN_INDEX]);
				
				// A new price is persisted and the line's values recalculated at once.
				line.setPrice(price);
				
				line.persistBaseEntityValues();
				
				line.calculateDocumentValues();
				
				this.refreshListAdapter();
			}
			
			//Odswiezam Wartosc promocji
			else if (changedColumnMapping.equals("IsInPromotion"))
			{
				Integer isInPromotion = selectedRow.getValueAsInt(_indexTable[IS_IN_PROMOTION_COLUMN_INDEX]);
				
				// Null flags count as 0 here and in the editable, restriction and product id
				// branches below.
				isInPromotion = isInPromotion == null ? 0 : isInPromotion;
				
				line.setIsInPromotion(isInPromotion);
				
				this.refreshListAdapter();
			}
			//Flaga mówiąca czy mogę edytować
			else if(changedColumnMapping.equals("IsEditable"))
			{
				Integer value = selectedRow.getValueAsInt(_indexTable[IS_EDITABLE_COLUMN_INDEX]);

				value = value == null ? 0 : value;

				line.setIsQuantityEditable(value);

				this.refreshListAdapter();
			}
			else if(changedColumnMapping.equals("EditFromRestriction"))
			{
				Integer value = selectedRow.getValueAsInt(_indexTable[IS_EDIT_FROM_RESTRICTION_COLUMN_INDEX]);

				value = value == null ? 0 : value;

				line.setIsEditFromRestriction(value);

				this.refreshListAdapter();
			}
			//Odswiezam Indeks
			else if(changedColumnMapping.equals("ProductId"))
			{
				Integer productId = selectedRow.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
				
				productId = productId == null ? 0 : productId;
				
				line.setProductId(productId);
				
				this.refreshListAdapter();
			}
			//Odswiezam definicje progu warunku promocji
			else if(changedColumnMapping.equals("SalesPromotionConditionThresholdDefinitionId"))
			{
				Integer salesPromotionConditionThresholdDefinitonId = selectedRow.getValueAsInt(_indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX]);
						
				line.setSalesPromotionConditionThresholdDefinitionId(salesPromotionConditionThresholdDefinitonId);
				
				this.refreshListAdapter();
			} //Odswiezam Jednostke
			else if(changedColumnMapping.equals("UnitId"))
			{
				Integer value = selectedRow.getValueAsInt(_indexTable[UNIT_ID_COLUMN_INDEX]);
				
				// A cleared unit id is ignored so the line keeps its unit.
				if(value != null)
				{
					line.setUnitId(value);
					
					this.refreshListAdapter(); 
				}
			} //Odswiezam wartosc w magazynie
			else if(changedColumnMapping.equals("Unit"))
			{
				// An edit of the Unit column copies the row's inventory quantity, zero when empty,
				// into the line.
				BigDecimal value = selectedRow.getValueAsReal(_indexTable[INVENTORY_QUANTITY_COLUMN_INDEX]);
				
				if (value == null) value = BigDecimal.ZERO;
				
				line.setQuantityInInventory(value);
				line.persistBaseEntityValues();
				
				this.refreshListAdapter(); 
			}
		}
	}

    /**
     * Mirrors the selected line into the selected row for the current presentation.
     * Outside-listing rows of deleted lines are removed instead: with outside-scope adding and
     * IsListing 0, a line deleted while the document is not clearing, or a never-saved line while
     * it clears, loses its row.
     */
    protected void rewriteValues()
            throws Exception
    {
        boolean isSelectedRow = !_control.getSelectedItems().isEmpty();

        if (isSelectedRow)
        {
            DataRow selectedRow = _control.getSelectedItems().get(0);
            BasicDocumentLineEx documentLine = _document.getSelectedLine();

            documentLine._modifyEditDate = true;

            Integer inLisitng = selectedRow.getValueAsInt(_indexTable[IS_LISTING_COLUMN_INDEX]);

            /* Deleted line of a product added outside the listing scope */
            if (_document.isAddingOutsideScopeAvailable() && inLisitng != null
                    && inLisitng.equals(0) && (documentLine.isDeleted() && !_document.isClearing()
                    || _document.isClearing() && !documentLine.hasSaveLine()))
            {
                deleteRowForDeletedLine(documentLine, selectedRow);
            }
            else
            {
                if (_oneListPresentation)
                {
                    // One list: basic values first unless bulk marking runs, then availability
                    // values for non-gratis rows outside clearing, with the service's own rewrite
                    // switched off while it writes.
                    if (!_isInCheckAllItemsAvailabilityAsynch)
                    {
                        rewriteBasicDocumentValues();
                    }

                    Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[IS_NOT_GRATIS_COLUMN_INDEX]);

                    if (isNotGratis == null || isNotGratis == 1)
                    {
                        if (!_document.isClearing())
                        {
                            AvailabilityCheckDocument relatedAvailabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();
                            if (relatedAvailabilityCheckDocument.isEditableDocument())
                            {
                                AvailabilityCheckDocumentLineEx selectedLine = relatedAvailabilityCheckDocument.getSelectedLine();


                                this._availabilityDocumentProductListService.setRewriteEntityValuesEnabled(false);
                                this._availabilityDocumentProductListService.rewriteValues();
                                this._availabilityDocumentProductListService.setRewriteEntityValuesEnabled(true);

                                if (selectedLine.getBasicLine() != null)
                                {
                                    selectedLine.persistBaseEntityValues();
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Two lists: purchase view or clearing mirrors the basic line; the
                    // availability view goes through the service, skipping gratis rows and
                    // clearing.
                    if ((_isBasicDocumentView || _document.isClearing()) && !_isInCheckAllItemsAvailabilityAsynch)
                    {
                        rewriteBasicDocumentValues();
                    }
                    else
                    {
                        Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[IS_NOT_GRATIS_COLUMN_INDEX]);

                        if (isNotGratis == null || isNotGratis == 1)
                        {
                            if (!_document.isClearing())
                            {
                                this._availabilityDocumentProductListService.rewriteValues();
                                changeQuantity(selectedRow);
                            }
                        }
                    }
                }
            }

            // The fake text box is a view, so it is updated only on the main thread, while
            // attaching happens in both cases.
            if (!isRunAsyncTask())
            {
                _control.updateFakeTextBox();
            }

            _control.attachFakeTextBoxToAdapter(true);
        }
    }


    /**
     * Parks the current disable count and sets it to zero, so row writes reach the lines until
     * restoreSavedRewriteEntityValues; a second call before the restore keeps the first parked
     * value.
     */
    protected void saveAndClearRewriteEntityValues()
    {
        if (_savedRewriteEntityValuesDisableCount == 0)
        {
            _savedRewriteEntityValuesDisableCount = _rewriteEntityValuesDisableCount;
            _rewriteEntityValuesDisableCount = 0;
        }
    }


    /// <summary>
    /// Sets the quantity for the product under the data row.
    /// The quantity will be expressed in the appropriate unit, according to the columns visibility.
    /// </summary>
    /// <param name="row">Data row.</param>
    /// <param name="quantity">Quantity to be set.</param>
    protected void setQuantityInDataSourceRow(DataRow row, BigDecimal quantity)
            throws Exception
    {
        // Overridable hook; here the quantity goes straight into the Quantity column.
        row.setValue(_indexTable[QUANTITY_COLUMN_INDEX], quantity);
    }

    /// <summary>
    /// Sets the columns visibility according to the document lines mode.
    /// </summary>
    /// <param name="isBasicDocumentView">A flag which indicates if the basic document lines are to be presented.</param>
    protected void setupColumnVisibility(boolean isBasicDocumentView)
    {
        // Without a related availability document the four-argument overload is used and
        // _isBasicDocumentView is left as it is; with one the flag is stored. In both cases the
        // availability columns get the flag and Unit, Quantity and InventoryQuantity its negation.
        boolean hasAvailabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument() != null;
        boolean isWorkingOnInventory = _document.isWorkingOnInventory();

        if (!hasAvailabilityCheckDocument)
        {
            _control.setColumnVisibility("AvailabilityName", isBasicDocumentView, false, false);
            _control.setColumnVisibility("AvailabilityUnit", isBasicDocumentView, false, false);
            _control.setColumnVisibility("AvailabilityQuantity", isBasicDocumentView, false, false);
            _control.setColumnVisibility("Availability", isBasicDocumentView, false, false);
            _control.setColumnVisibility("AvailabilityInventoryQuantity", isBasicDocumentView, false, false);
        }
        else
        {
            this._isBasicDocumentView = isBasicDocumentView;


            _control.setColumnVisibility("AvailabilityName", isBasicDocumentView);
            _control.setColumnVisibility("AvailabilityUnit", isBasicDocumentView);
            _control.setColumnVisibility("AvailabilityQuantity", isBasicDocumentView);
            _control.setColumnVisibility("Availability", isBasicDocumentView);
            _control.setColumnVisibility("AvailabilityInventoryQuantity", isBasicDocumentView);
        }

        _control.setColumnVisibility("Unit", !isBasicDocumentView);
        _control.setColumnVisibility("Quantity", !isBasicDocumentView);
        _control.setColumnVisibility("InventoryQuantity", !isBasicDocumentView);
        _control.setColumnVisibility("IsInStock", true, isWorkingOnInventory);
    }

    protected void setupControl()
    {
        // Binds the control from the mediator only once and attaches the validation filter to it;
        // a failure there is reported without stopping setup.
        if (_control == null)
        {
            ComponentObjectMediator mediator = _component.getComponentObjectMediator();
            _control = (MultiRowList) mediator.getObject();

            try
            {
                DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();
                documentValidationManager.refreshFilter(_control);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /// <summary>
    /// Prepares the document lines for the rows in promotion and realizes the sales promotion.
    /// </summary>
    protected void setupLinesForDisplayDiscount()
            throws Exception
    {
        // Creates lines for rows with IsInPromotion 1, using the unit cache loaded first, so the
        // promotion can compute their discounts. Existing documents realize the promotion at once,
        // with the benefits toast suppressed meanwhile.
        DataRowCollection dataRowCollection = getDataRowCollection();

        this.loadUnitsCache();

        for (DataRow row : dataRowCollection)
        {
            Integer isInPromotion = row.getValueAsInt(_indexTable[IS_IN_PROMOTION_COLUMN_INDEX]);

            if (isInPromotion.equals(1))
            {
                Integer productCatalogEntryId = row.getValueAsInt(_indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX]);
                Integer productId = row.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
                Integer productInstanceId = row.getValueAsInt(_indexTable[PRODUCT_INSTANCE_ID_COLUMN_INDEX]);
                Integer salesPromotionConditionThresholdDefinitionId = row.getValueAsInt(_indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX]);
                Integer unitId = row.getValueAsInt(_indexTable[UNIT_ID_COLUMN_INDEX]);
                int showAvailabilityButton =  _oneListPresentation ? 1:0;

                BasicDocumentLine documentLine = _document.getDocumentLine 
                                                 (
                                                     productCatalogEntryId.intValue(), productId.intValue(), 
                                                     productInstanceId, salesPromotionConditionThresholdDefinitionId
                                                 );

                if (documentLine == null)
                {
                    documentLine =  _document.createNewDocumentLineWithCache 
                                    (
                                        productCatalogEntryId, productId, 
                                        salesPromotionConditionThresholdDefinitionId, isInPromotion,
                                        unitId, showAvailabilityButton
                                    );
                }

                documentLine.setUIShowAvailabilityButton(showAvailabilityButton);
                documentLine.setIsInPromotion(isInPromotion.intValue());

                boolean isQuantityEditable = salesPromotionConditionThresholdDefinitionId == null
                                             && _document.getIsSetPromotion().intValue() == 0;

                documentLine.setIsQuantityEditable(isQuantityEditable ? 1 : 0);
            }
        }

        _disableMessage = true;
        if (!_document.isNew())
        {
            _document.realizeSalesPromotion(!_existsDiscountPercentColumnInLayout);
        }
        _disableMessage = false;
    }

    /// <summary>
    /// Finds product instances in the actual data source.
    /// Based on this information, document lines are deleted.
    /// If at least one document line was deleted, calculate values for the document.
    /// </summary>
    /// <returns>Returns information whether any document line was deleted</returns>
    protected boolean synchronizeDerivedDocumentWithDataSource()
            throws Exception
    {
        // Removes, through the line list's iterator, each line whose catalog entry has no row, and
        // recalculates totals only when something was removed.
        boolean linesDeleted = false;

        Iterator<BasicDocumentLine> it = _document.getLines().iterator();
        while (it.hasNext())
        {
            BasicDocumentLine basicDocumentLine = it.next();

            DataRow dataRow = findRowForDocumentLine(basicDocumentLine);

            if (dataRow == null)
            {
                it.remove();
                linesDeleted = true;
            }
        }

        if (linesDeleted)
        {
            _document.calculateValues();
        }

        return linesDeleted;
    }

    /// <summary>
    /// Update the "discount" (UN) column
    /// </summary>
    protected void updateDiscountColumn()
            throws Exception
    {
        // Only with a DiscountPercent column in the layout: copies each promoted row's line
        // discount into the row, skipping rows whose line does not exist yet.
        if (_existsDiscountPercentColumnInLayout)
        {
            disableRewriteEntityValues();

            DataRowCollection dataRowCollection = getDataRowCollection();

            for (DataRow row : dataRowCollection)
            {
                Integer isInPromotion = row.getValueAsInt(_indexTable[IS_IN_PROMOTION_COLUMN_INDEX]);
                boolean inPromotion = isInPromotion.equals(1);

                if (inPromotion)
                {
                    Integer productCatalogEntryId = row.getValueAsInt(_indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX]);
                    Integer productId = row.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
                    Integer productInstanceId = row.getValueAsInt(_indexTable[PRODUCT_INSTANCE_ID_COLUMN_INDEX]);
                    Integer salesPromotionConditionThresholdDefinitionId = row.getValueAsInt(_indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX]);

                    BasicDocumentLine documentLine = _document.getDocumentLine
                            (
                                    productCatalogEntryId.intValue(), productId.intValue(),
                                    productInstanceId, salesPromotionConditionThresholdDefinitionId
                            );

                    if (documentLine != null)
                    {
                        rewriteDiscountPercent(documentLine, row);
                    }
                }
            }

            enableRewriteEntityValues();
            refreshListAdapter();
        }
    }

    protected void updateIsCompliant(List<Integer> compliantProducts)
            throws Exception
    {
        // Sets IsCompliantBase to 1 on every row, visible or not, whose product id is listed, then
        // recomputes both compliance columns for that row.
        DataRowCollection collection = getDataRowCollection();

        if (collection != null)
        {
            Iterator<DataRow> iterator = collection.fullIterator();

            while (iterator.hasNext())
            {
                DataRow row = iterator.next();
                Integer productId = row.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
                if (compliantProducts.contains(productId))
                {
                    row.setValue(_indexTable[IS_COMPLIANT_BASE_COLUMN_INDEX], Integer.valueOf(1));
                    calculateIsNotCompliantColumn(row);
                    calculateIsNotCompliantCategoryColumn(row);
                }
            }
        }
    }

    /// <summary>
    /// Rewrites price precision for the data row items.
    /// </summary>
    /// <param name="dataRow">Data row to format.</param>
    protected void updatePricePrecisionForLine(DataRow dataRow)
            throws Exception
    {
        // Price-and-quantity documents show prices with 2 decimals; others keep the loaded
        // precision.
        DocumentDefinition definition = _document.getDocumentDefinition();

        if (definition.isPriceAndQuantityMeasure())
        {
            dataRow.setValue(_indexTable[PRICE_PRECISION_DATA_SOURCE_COLUMN_INDEX], Integer.valueOf(2));
        }
    }

    /// <summary>
    /// Rewrites quantity precision for the data row.
    /// </summary>
    /// <param name="dataRow">Data row to format.</param>
    protected void updateQuantityPrecisionForLine
            (
                    DataRow dataRow, Integer productCatalogEntryId, Integer unitId
            )
            throws Exception
    {
        // Value-measure documents use 2 decimals; with a divisibility marker divisible units use 3
        // and others 0; without a marker the loaded precision stays.
        DocumentDefinition definition = _document.getDocumentDefinition();

        if (definition.isValueMeasure())
        {
            dataRow.setValue(_indexTable[QUANTITY_PRECISION_DATA_SOURCE_COLUMN_INDEX], Integer.valueOf(2));
        }
        else
        {
            Integer divisibilityUnitMarkerDefinitionId = definition.getDivisibilityUnitMarkerDefinitionId();

            if (divisibilityUnitMarkerDefinitionId != null)
            {
                boolean isUnitDivisible = this.isUnitDivisible
                        (divisibilityUnitMarkerDefinitionId, productCatalogEntryId,
                                unitId, _document.getProductCatalogId());

                Integer precision = isUnitDivisible ? 3 : 0;

                dataRow.setValue(_indexTable[QUANTITY_PRECISION_DATA_SOURCE_COLUMN_INDEX], precision);
            }
        }

        // Skipped while the default-quantity task runs, as the fake text box is a view.
        if (!_isRunAsyncTask)
        {
            _control.updateFakeTextBox();
        }
    }

    /**
     * Undoes a realized promotion in the list: gratis rows without a live benefit are removed,
     * then every row is reset to not in promotion, not gratis and no threshold with rewrites
     * disabled. The in-promotion filter and menu items are switched back, the realize item shown
     * again and the IsInPromotion filter cleared.
     */
    void abandonSalesPromotion()
            throws Exception
    {
        // Abandon Promotion.
        deleteUnusedDataSourceRows(_document.getGratises());
        // Update Data Source.
        disableRewriteEntityValues();

        DataRowCollection dataRowCollection = getDataRowCollection();

        for (DataRow row : dataRowCollection)
        {
            row.setValue(_indexTable[IS_IN_PROMOTION_COLUMN_INDEX], Integer.valueOf(0));
            row.setValue(_indexTable[IS_NOT_GRATIS_COLUMN_INDEX], Integer.valueOf(1));
            row.setValue(_indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX], null);
        }

        enableRewriteEntityValues();

        setupFilterForPromotion();

        BasicDocumentInPromotionMenuItemExtension inPromotionComponentExtension = findInPromotionComponentExtension();

        if (inPromotionComponentExtension != null)
        {
            if (inPromotionComponentExtension.isFilterOn())
            {
                inPromotionComponentExtension.setFilterOff();
            }

            inPromotionComponentExtension.getControl().setVisible(false);
        }

        MenuItem grantedBenefitsMenuItem = findGrantedBenefitsMenuItem();
        if (grantedBenefitsMenuItem != null)
        {
            grantedBenefitsMenuItem.setVisible(false);
        }

        MenuItem promotionDetailsMenuItem = findPromotionDetailsMenuItem();
        if (promotionDetailsMenuItem != null)
        {
            promotionDetailsMenuItem.setVisible(false);
        }

        MenuItem promotionAbandonMenuItem = findPromotionAbandonMenuItem();
        if (promotionAbandonMenuItem != null)
        {
            promotionAbandonMenuItem.setVisible(false);
        }

        MenuItem promotionRealizeMenuItem = findRealizePromotionMenuItem();
        if (promotionRealizeMenuItem != null)
        {
            promotionRealizeMenuItem.setVisible(true);
        }

        _control.clearFilter("IsInPromotion");
        _control.applyFilters();

        refreshListAdapter();
    }

    /**
     * Registers validators for every line that has a row: attribute values, full amount, maximum
     * discount, both consumer promotion settlements and, at ProductInstance level outside
     * inventory updates, instance in inventory. Nothing is registered while the document has no
     * selected line.
     */
    void addDocumentValidators()
            throws Exception
    {
        DataRow dataRow = null;

        for (BasicDocumentLine item : _document.getLines())
        {
            int productId = item.getProductId();
            Integer productInstanceId = item.getProductInstanceId();

            dataRow = findProductInDataSource(productId, productInstanceId, null);

            // Add validator.

            if (dataRow != null)
            {
                DocumentLine selectedLine = _document.getSelectedLine();

                if (selectedLine != null)
                {
                    IDataSource dataSource = this._control.getDataSource();

                    AttributeValueValidator validationItem = new AttributeValueValidator(item, dataRow);
                    final FullAmountValidator fullAmountValidator = new FullAmountValidator(item, dataRow, _document);

                    DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();

                    documentValidationManager.addToValidate(_document.getFullAmountValidatorDefinition(selectedLine.getUnits()),
                            fullAmountValidator, dataRow, dataSource);

                    documentValidationManager.addToValidate(_document.getErrorValidatorDefinition(), validationItem, dataRow, dataSource);

                    if (_detailLevel == DocumentDetailLevel.ProductInstance && 
                        _document.getDocumentDefinition().getInventoryDocumentActionType() != InventoryDocumentActionType.InventoryUpdate)
                    {
                        ProductInstanceInInventoryValidator productInstanceInInventoryValidator = new ProductInstanceInInventoryValidator(item, dataRow);
                        documentValidationManager.addToValidate(_document.getProductInstanceInInventoryValidatorDefinition(),
                                productInstanceInInventoryValidator, dataRow, dataSource);
                    }
                    
                    MaxDiscountExceededValidator maxDiscountExceededValidator = new MaxDiscountExceededValidator(item, dataRow);
                    documentValidationManager.addToValidate(_document.getMaxDiscountExceededValidatorDefinition(),
                            maxDiscountExceededValidator, dataRow, dataSource);

                    ConsumerPromotionObjectsSettlementValidator objectsValidator =
                            new ConsumerPromotionObjectsSettlementValidator(_document, dataRow);
                    documentValidationManager.addToValidate(_document.getObjectSettlementValidatorDefinition(), 
                            objectsValidator, dataRow, dataSource);

                    ConsumerPromotionObjectsQuantitySettlementValidator objectsQuantityValidator =
                            new ConsumerPromotionObjectsQuantitySettlementValidator(_document, dataRow);
                    documentValidationManager.addToValidate(_document.getObjectQuantitySettlementValidatorDefinition(), 
                            objectsQuantityValidator, dataRow, dataSource);

                    documentValidationManager.refreshFilter(this._control);

                }
            }
        }
    }

    /// <summary>
    /// Informs about the return to the standard document and refreshes the list.
    /// </summary>
    private void afterBackToStandardDocument()
            throws Exception
    {
        showInformationAboutBackToStandardDocument();

        clearSelectionInStandardDocument();

        refreshListAdapter();
    }

    /**
     * Redirects the first user-filterable, top-level IsNotCompliant column to
     * IsNotCompliantCategory; grouped columns or a missing column stay as they are.
     */
    private void appendColumnsForScopesWithCategory()
    {
        IColumnInfo isNotCompliantColumn = null;
        Iterator<IColumnInfo> iterator = _control.getColumnIterator();

        while (iterator.hasNext() && isNotCompliantColumn == null)
        {
            IColumnInfo column = iterator.next();

            if (column.getFieldMapping().equals("IsNotCompliant"))
            {
                if (column.canUserFilter() && (column.getGroupingLevel() == null || column.getGroupingLevel() == 0))
                {
                    isNotCompliantColumn = column;
                }
            }
        }

        if (isNotCompliantColumn != null)
        {
            isNotCompliantColumn.setFieldMapping("IsNotCompliantCategory");
        }
    }

    /**
     * Applies cart elements to rows of matching products: each row is selected, its line created,
     * given the cart's unit or the default unit when that unit is not available, given the pseudo
     * quantity and persisted. Products with an undeleted line are counted but left unchanged.
     */
    private void applyShoppingCart(ShoppingCart shoppingCart)
            throws Exception
    {
        IDataSource dataSource = _control.getDataSource();
        List<DataRow> dataRowCollection = getDataRowCollection().getRealCollection();
        int appliedProcuctCount = 0;

        for (DataRow row : dataRowCollection)
        {
            Integer productId = row.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
            ShoppingCartElement shoppingCartElement = shoppingCart.getShoppingCartElement(productId);

            if (shoppingCartElement != null)
            {
                appliedProcuctCount++;
                BasicDocumentLine documentLine = _document.getDocumentLineForProductId(productId);
                if (documentLine != null && documentLine.isLineUndeleted())
                {
                    continue;
                }

                dataSource.clearSelectedItems();
                dataSource.addSelectedItem(row);
                Integer unitId = shoppingCartElement.getUnitId();
                handleSelectedProduct();
                BasicDocumentLineEx selectedLine = _document.getSelectedLine();
                ProductUnit productUnit = selectedLine.getUnits().get(unitId);
                Collection<ProductUnit> availableUnits = selectedLine.getAvailableUnits();

                if (productUnit == null || !availableUnits.contains(productUnit))
                {
                    ProductUnit defaultUnit = selectedLine.getDefaultUnit();
                    unitId = defaultUnit.getUnitId();
                }

                selectedLine.setUnitId(unitId);
                selectedLine.setPseudoQuantity(shoppingCartElement.getPseudoQuantity());
                selectedLine.persist();
            }
        }

        dataSource.clearSelectedItems();
        _control.clearFilters();
        _control.clearFilter("WasInspectedFilter");
        _control.setFilterValue("WasInspectedFilter", FilterOperation.IsEqualTo, new FilterValue("1"));
        _control.applyFilters();

        // When the matched count differs from the cart's quantity, such as 4 matches against 5,
        // the toast about products left out is shown.
        if (appliedProcuctCount != shoppingCart.getQuantity())
        {
            showInformationAboutAppliedShoppingCart();
        }
    }

    private void autorealizeSalesPromotion()
            throws Exception
    {
        _document.automaticRealizeSalesPromotion();
    }

    private int calculateCurrentBenefitsCount()
    {
        // Adds the whole-number part of each non-deleted gift's pseudo quantity; for example 1.5
        // and 2 give 3.
        List<SalesPromotionGiftBenefit> giftBenefits = _document.getGiftBenefits();
        int currentBenefitsCount = 0;

        for (SalesPromotionGiftBenefit item : giftBenefits)
        {
            if (item.getState() != EntityState.Deleted)
            {
                currentBenefitsCount += item.getPseudoQuantity().intValue();
            }
        }

        return currentBenefitsCount;
    }

    private BigDecimal calculateDistributionHistoryFactQuantity(BasicDocumentLineEx documentLine, DataRow selectedRow,
            String inPseudoUnitColumnMapping, int unitMarker)
            throws NumberFormatException
    {
        // Unit marker 2 converts the pseudo value into the line's selected unit, giving null
        // without one; other markers use the pseudo value as it is.
        BigDecimal pseudoQuantity = selectedRow.getValueAsReal(inPseudoUnitColumnMapping);
        BigDecimal result;

        if (unitMarker == 2)
        {
            ProductUnit selectedUnit = documentLine.getSelectedUnit();
            if (selectedUnit != null)
            {
                result = calculateQuantityFromUnit(selectedUnit, pseudoQuantity);
            }
            else
            {
                result = null;
            }
        }
        else
        {
            result = pseudoQuantity;
        }

        return result;
    }

    private BigDecimal calculateInventoryQuantityFromUnit(BasicDocumentLineEx documentLine, DataRow selectedRow)
            throws NumberFormatException
    {
        // Converts the row's pseudo-unit inventory into the line's selected unit; null when no
        // unit is selected.
        BigDecimal pseudoQuantity = selectedRow.getValueAsReal("InventoryQuantityInPseudoUnit");
        ProductUnit selectedUnit = documentLine.getSelectedUnit();
        BigDecimal result;

        if (selectedUnit != null)
        {
            result = calculateQuantityFromUnit(selectedUnit, pseudoQuantity);
        }
        else
        {
            result = null;
        }

        return result;
    }

    /**
     * Create availability check document.
     */
    private void createAvailabilityDocument()
            throws Exception
    {
        this._document.createRelatedAvailabilityCheckDocument();

        this.initializeAvailabilityChceckDocument();
    }

    /**
     * Check availability of selected product.
     *
     * @param itemId Item Id.
     */
    private void checkAvailability(int itemId) throws Exception
    {
        // Marks the scanned item available once in one-list or availability mode; the purchase
        // mode of two lists ignores it. The item is recorded as changed and scanned, so
        // beforeOnActionsDone later keeps the mark.
        if (!this._oneListPresentation && this._isBasicDocumentView)
        {
            //This method shouldn't work in purchase mode
            return;
        }

        AvailabilityCheckDocument availabilityCheckDocument = this._document.getRelatedAvailabilityCheckDocument();

        if (availabilityCheckDocument != null && !availabilityCheckDocument.isDone())
        {
            IDataSource dataSource = this._control.getDataSource();

            dataSource.setSelectedItemId(itemId);

            this.handleSelectedProduct();

            AvailabilityCheckDocumentLineEx availabilityCheckDocumentLineEx = this._document
                    .getAvailabilityCheckSelectedLine();

            if (availabilityCheckDocumentLineEx != null)
            {
                Boolean availability = availabilityCheckDocumentLineEx.getAvailability();

                if (availability == null || !availability)
                {
                    availabilityCheckDocumentLineEx.setAvailability(true);
                    this.rewriteValues();
                }

                this._changedValueItemIds.add(itemId);
                this._scannedValueItemIds.add(itemId);
            }
        }
    }

    /**
     * Change availability of selected product.
     *
     * @param itemId       Item Id.
     * @param availability New value of availability.
     */
    private void changeAvailability(int itemId, boolean availability)
            throws Exception
    {
        // Unlike checkAvailability, this also works on a done availability document that is still
        // new.
        if (!this._oneListPresentation && this._isBasicDocumentView)
        {
            //This method shouldn't work in purchase mode
            return;
        }

        AvailabilityCheckDocument availabilityCheckDocument = this._document.getRelatedAvailabilityCheckDocument();

        if (availabilityCheckDocument != null && (!availabilityCheckDocument.isDone() || availabilityCheckDocument.isNew()))
        {
            IDataSource dataSource = this._control.getDataSource();

            dataSource.setSelectedItemId(itemId);

            this.handleSelectedProduct();

            AvailabilityCheckDocumentLineEx availabilityCheckDocumentLineEx = this._document
                    .getAvailabilityCheckSelectedLine();

            if (availabilityCheckDocumentLineEx != null)
            {
                availabilityCheckDocumentLineEx.setAvailability(availability);

                this.rewriteValues();

                this._changedValueItemIds.add(itemId);
            }
        }
    }

    /**
     * Change availability of all items in control.
     *
     * @param availability New value of availability.
     */
    private void changeAllItemsAvailability(Boolean availability)
            throws Exception
    {
        // Uses the filtered iterator, so only rows currently visible are changed.
        DataRowCollection dataRowCollection = this.getDataRowCollection();

        if (dataRowCollection != null)
        {
            Iterable<DataRow> iterator = dataRowCollection.filteredIterator();

            for (DataRow dataRow : iterator)
            {
                this.changeAvailability(dataRow.getItemId(), availability);
            }
        }
    }

    /**
     * Changing the supplier - helper method.
     * Replaces supplier scopes of the document, refreshes the list and removes
     * the lines whose products are no longer accessible.
     *
     * @param isSupplierInventoryNarrowing If supplier presentation mode is turned on.
     */
    private void changeSupplierScopeAndInventory(boolean isSupplierInventoryNarrowing)
            throws Exception
    {
        //Extract all supplier scopes

        List<ProductScope> productScopes =
                this._document.getScopesByRoleType(DocumentRoleType.Supplier.getValue());

        //Remove supplier scopes

        if (productScopes != null && !productScopes.isEmpty())
        {
            // Swaps the supplier scopes for the ones found by handleSupplierChanged and reloads
            // the list with the old context data, narrowed to the supplier's inventory when
            // requested. Every line whose product vanished or, under narrowing, has no stock is
            // emptied: new lines are removed, saved ones marked Deleted. Remaining lines are
            // mirrored into their rows.
            this._document.getProductScopeList().removeAll(productScopes);
            this._document.setScopesToDelete(productScopes);
        }

        if (this._tmpScopes != null)
        {
            this._document.addProductScopes(this._tmpScopes);
        }

        if (isSupplierInventoryNarrowing)
        {
            //Take inventory entity context from document

            EntityData entityData = this._control.getDataSource().getContextData();

            EntityField entityFieldInventoryTypeId = new EntityField(EntityType.Document.getEntity(),
                    "InventoryTypeId");

            EntityField entityFieldInventoryEntityId = new EntityField(EntityType.Document.getEntity(),
                    "InventoryEntityId");

            EntityField entityFieldInventoryEntityElementId = new EntityField(EntityType.Document.getEntity(),
                    "InventoryEntityElementId");

            // The reload below reads the inventory context from these entity fields.
            entityData.setValue(entityFieldInventoryTypeId, this._document.getInventoryTypeId());
            entityData.setValue(entityFieldInventoryEntityId, this._document.getInventoryEntityId());
            entityData.setValue(entityFieldInventoryEntityElementId, this._document.getInventoryEntityElementId());
        }

        //Refresh the products with the old context data

        this._control.refreshWithOldContextData();

        //Check all the lines for inventory availability (or scope availability)

        IDataSource dataSource = this._control.getDataSource();
        IData items = dataSource.getItems();
        DataTable dataTable = items.getData();

        List<BasicDocumentLine> documentLines = this._document.getAllLines();

        this.disconnectQuickUnitChangeComboWithSelectedLine();
        this.clearSelectionInStandardDocument();

        List<Integer> linesToRemove = new ArrayList<Integer>(documentLines.size());

        for (int i = 0; i < documentLines.size(); i++)
        {
            boolean isLineRemoved = false;

            BasicDocumentLine basicDocumentLine = documentLines.get(i);

            if (!basicDocumentLine.isDeleted())
            {
                //Try to find the line in the data source

                DataRow dataRow = this.findProductInDataSource(basicDocumentLine.getProductId(), null, null);

                //The data row = null means the line is not accessible

                if (dataRow == null)
                {
                    //The line can be possibly removed
                    //If its still new its safe to delete it

                    if (basicDocumentLine.getState() == EntityState.New)
                    {
                        basicDocumentLine.setQuantity(null);

                        // Inserting at index 0 keeps the list descending, so indexes 1, 4 and 6
                        // become [6, 4, 1] and removing in list order does not shift indexes still
                        // to come.
                        linesToRemove.add(0, i);

                        isLineRemoved = true;
                    }
                    else
                    {
                        //The line can be made deleted

                        basicDocumentLine.setQuantity(null);
                        basicDocumentLine.setState(EntityState.Deleted);

                        isLineRemoved = true;
                    }
                }
                else
                {
                    if (isSupplierInventoryNarrowing)
                    {
                        BigDecimal inventoryQuantity = dataRow.getValueAsReal(this._indexTable[INVENTORY_QUANTITY_COLUMN_INDEX]);

                        //Check if in the supplier stock there is something, otherwise remove the line if possible
                        //and delete the data row.

                        if (inventoryQuantity == null || (inventoryQuantity.compareTo(BigDecimal.ZERO) <= 0))
                        {
                            // Zero, negative or missing stock also removes the row from the table.
                            isLineRemoved = true;

                            dataTable.removeRow(dataRow);

                            //The line can be possibly removed
                            //If its still new its safe to delete it

                            if (basicDocumentLine.getState() == EntityState.New)
                            {
                                basicDocumentLine.setQuantity(null);

                                linesToRemove.add(0, i);
                            }
                            else
                            {
                                //The line can be made deleted

                                basicDocumentLine.setQuantity(null);
                                basicDocumentLine.setState(EntityState.Deleted);
                            }
                        }
                    }

                    if (!isLineRemoved)
                    {
                        // Each remaining line is selected together with its row and mirrored, so
                        // the row shows the line after the reload.
                        dataSource.clearSelectedItems();
                        dataSource.addSelectedItem(dataRow);
                        this._document.setSelectedLine(basicDocumentLine);
                        this.rewriteValues();
                    }
                }
            }
        }

        this._document.removeLines(linesToRemove);

        this._control.refreshRowsCount();
        this._control.passActionRefresh();
        dataSource.clearSelectedItems();

        this._tmpScopes = null;

        this.clearSelectionInStandardDocument();
        this.selectLastSelectedRow();
        this._document.calculateValues();
    }

    /**
     * Turn on one list presentation if the document can realize availability check
     * and its definition does not use two lists.
     */
    private void checkOneListPresentation()
            throws Exception
    {
        // One list only if the document may realize availability checks and its definition names a
        // presentation mode other than TwoLists; a null mode keeps two lists.
        if (this._document != null)
        {
            int canRealizeAvailabiltity = this._document.getCanRealizeAvailabiltityCheckDocument();

            if (canRealizeAvailabiltity == 1)
            {
                DocumentDefinition documentDefinition = this._document.getDocumentDefinition();

                if (documentDefinition != null)
                {
                    Integer availabilityPresentationModeId = documentDefinition.getAvailabilityPresentationModeId();

                    if (availabilityPresentationModeId != null
                            && !availabilityPresentationModeId.equals(AvailabilityPresentationMode.TwoLists.getValue()))
                    {
                        this._oneListPresentation = true;
                    }
                }
            }
        }
    }

    /**
     * Evaluate edit restriction of the product.
     *
     * @param productId Product identifier.
     * @return Restriction value, 1 if none is defined.
     */
    private int checkRestriction(int productId)
            throws Exception
    {
        // Returns the product's restriction value, or 1 when the document has none for it.
        int result = 1;

        Map<Integer, Integer> restrictionValues = this._document.evaluateEditRestrictionAttribute(productId);

        if (restrictionValues != null && !restrictionValues.isEmpty())
        {
            Integer value = restrictionValues.get(productId);

            if (value != null)
            {
                result = value;
            }
        }

        return result;
    }

    /**
     * Clear all items quantities exclude gratis products.
     */
    private void clearAllItems()
            throws Exception
    {
        // Clears the quantity of every visible, editable, non-gratis row that has one. Each row is
        // selected and its line handled first, since the row-change path writes into the selected
        // line.
        DataRowCollection dataRowCollection = this.getDataRowCollection();

        if (dataRowCollection != null)
        {
            Iterable<DataRow> iterator = dataRowCollection.filteredIterator();

            IDataSource dataSource = this._control.getDataSource();

            DataRow lastSelectedRow = null;

            if (!dataSource.getSelectedItems().isEmpty())
            {
                lastSelectedRow = dataSource.getSelectedItems().get(0);
            }

            for (DataRow dataRow : iterator)
            {
                Integer productIsNotGratis = dataRow.getValueAsInt(this._indexTable[IS_NOT_GRATIS_COLUMN_INDEX]);
                boolean isEditable = dataRow.getValueAsBoolean(this._indexTable[IS_EDITABLE_COLUMN_INDEX]);

                if (dataRow.getValueAsInt(this._indexTable[QUANTITY_COLUMN_INDEX]) != null && isEditable &&
                        (productIsNotGratis == null || productIsNotGratis == 1))
                {
                    // Suppresses the availability rewrite while quantities are being cleared.
                    this._isClearingAllItemsQuantities = true;
                    dataSource.clearSelectedItems();
                    dataSource.addSelectedItem(dataRow);
                    this.handleSelectedProduct();
                    dataRow.setValue(this._indexTable[QUANTITY_COLUMN_INDEX], null);
                }
            }

            this._isClearingAllItemsQuantities = false;

            if (lastSelectedRow != null)
            {
                dataSource.addSelectedItem(lastSelectedRow);
            }
        }
    }

    /**
     * Clear line.
     *
     * @param line Availability check document line.
     */
    private void clearLine(AvailabilityCheckDocumentLine line)
            throws Exception
    {
        // Empties the row's availability columns with rewrites disabled, then recomputes
        // compliance and the inspected flags.
        int productId = line.getProductId();
        Integer productInstanceId = line.getProductInstanceId();

        DataRow dataRow = this.findProductInDataSource(productId, productInstanceId, null);

        if (dataRow != null)
        {
            this.disableRewriteEntityValues();
            dataRow.setValue(this._indexTable[AVAILABILITY_COLUMN_INDEX], null);
            dataRow.setValue(this._indexTable[AVAILABILITY_QUANTITY_COLUMN_INDEX], null);
            this.calculateIsNotCompliantColumn(dataRow);
            this.calculateIsNotCompliantCategoryColumn(dataRow);
            this.refreshWasInspected(dataRow);
            this.enableRewriteEntityValues();
        }
    }

    /**
     * Clear line.
     *
     * @param line Basic document line.
     */
    private void clearLine(BasicDocumentLine line)
            throws Exception
    {
        // Empties the row's quantity with rewrites disabled, so nothing is written back into the
        // line, then recomputes compliance and the inspected flags.
        int productId = line.getProductId();
        Integer productInstanceId = line.getProductInstanceId();

        DataRow dataRow = this.findProductInDataSource(productId, productInstanceId, null);

        if (dataRow != null)
        {
            this.disableRewriteEntityValues();
            dataRow.setValue(this._indexTable[QUANTITY_COLUMN_INDEX], null);
            this.calculateIsNotCompliantColumn(dataRow);
            this.calculateIsNotCompliantCategoryColumn(dataRow);
            this.refreshWasInspected(dataRow);
            this.enableRewriteEntityValues();
        }
    }

    /**
     * Clear selection in the standard document list.
     */
    private void clearSelectionInStandardDocument()
    {
        try
        {
            // A combo failure is reported but does not stop the list from being cleared.
            this.disconnectQuickUnitChangeComboWithSelectedLine();
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        this._control.clear();
        this._control.clearSelection();
    }

    /**
     * Handle selected product in the document view fitting the current presentation.
     *
     * @param connectQuickcombo Whether to connect quick unit change combo with the line.
     */
    private void createDocumentLine(final DataRow dataRow, boolean connectQuickcombo)
            throws Exception
    {
        // Rows without a catalog entry id are ignored, and a missing product id counts as 0.
        Integer productCatalogEntryIdValue = dataRow.getValueAsInt(this._indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX]);

        if (productCatalogEntryIdValue != null)
        {
            int productCatalogEntryId = productCatalogEntryIdValue;

            Integer productIdValue = dataRow.getValueAsInt(this._indexTable[PRODUCT_ID_COLUMN_INDEX]);
            int productId = productIdValue == null ? 0 : productIdValue;
            String serialNumber = dataRow.getValueAsString(this._indexTable[SERIAL_NUMBER_COLUMN_INDEX]);
            Integer productInstanceId = dataRow.getValueAsInt(this._indexTable[PRODUCT_INSTANCE_ID_COLUMN_INDEX]);
            Integer inventoryEntryId = dataRow.getValueAsInt(this._indexTable[INVENTORY_ENTRY_ID_COLUMN_INDEX]);

            Integer thresholdDefinitionId = dataRow.getValueAsInt(this._indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX]);

            if (this._oneListPresentation)
            {
                //Document in one list presentation
                this.handleSelectedProductInBasicDocumentView(dataRow, productCatalogEntryId, productId,
                        productInstanceId, thresholdDefinitionId, connectQuickcombo);
                // During promotion calculation only the basic line is handled.
                if (!this._calculatingSalesPromotion)
                {
                    this.handleProductInAvailabilityCheck(productCatalogEntryId, serialNumber, productInstanceId, inventoryEntryId, dataRow);
                }
            }
            else if (this._isBasicDocumentView)
            {
                //Purchase mode

                this.handleSelectedProductInBasicDocumentView(dataRow, productCatalogEntryId, productId,
                        productInstanceId, thresholdDefinitionId, connectQuickcombo);
            }
            else
            {
                //Availability check mode in 2 list presentation

                this.handleProductInAvailabilityCheck(productCatalogEntryId, serialNumber, productInstanceId, inventoryEntryId, dataRow);
            }
        }
    }

    /**
     * Fill the table of column indexes.
     */
    private void createIdxTable()
    {
        // Looks up every fixed column by name. Without a row collection the slots keep their
        // previous values, all zero before the first call, so this has to run before code reads
        // rows through _indexTable.
        if (this.getDataRowCollection() != null)
        {
            DataRowCollection dataRowCollection = this.getDataRowCollection();
            this._indexTable[QUANTITY_PRECISION_DATA_SOURCE_COLUMN_INDEX] = dataRowCollection.getColumnIndex("QuantityPrecision");
            this._indexTable[PRICE_PRECISION_DATA_SOURCE_COLUMN_INDEX] = dataRowCollection.getColumnIndex("PricePrecision");
            this._indexTable[SEQUENCE_COLUMN_INDEX] = dataRowCollection.getColumnIndex("Sequence");
            this._indexTable[BAR_CODE_LIST_COLUMN_INDEX] = dataRowCollection.getColumnIndex("BarCodeList");
            this._indexTable[AVAILABILITY_NAME_COLUMN_INDEX] = dataRowCollection.getColumnIndex("AvailabilityName");
            this._indexTable[ROW_ID_COLUMN_INDEX] = dataRowCollection.getColumnIndex("RowId");
            this._indexTable[NAME_COLUMN_INDEX] = dataRowCollection.getColumnIndex("Name");
            this._indexTable[IS_NOT_GRATIS_COLUMN_INDEX] = dataRowCollection.getColumnIndex("IsNotGratis");
            this._indexTable[AVAILABILITY_COLUMN_INDEX] = dataRowCollection.getColumnIndex("Availability");
            this._indexTable[AVAILABILITY_INVENTORY_QUANTITY_COLUMN_INDEX] = dataRowCollection.getColumnIndex("AvailabilityInventoryQuantity");
            this._indexTable[AVAILABILITY_QUANTITY_COLUMN_INDEX] = dataRowCollection.getColumnIndex("AvailabilityQuantity");
            this._indexTable[AVAILABILITY_UNIT_COLUMN_INDEX] = dataRowCollection.getColumnIndex("AvailabilityUnit");
            this._indexTable[BACKGROUND_COLOR_COLUMN_INDEX] = dataRowCollection.getColumnIndex("BackgroundColor");
            this._indexTable[PROMOTION_HIGHLIGHT_ICON_COLUMN_INDEX] = dataRowCollection.getColumnIndex("PromotionHighlightIcon");
            this._indexTable[DISCOUNT_PERCENT_COLUMN_INDEX] = dataRowCollection.getColumnIndex("DiscountPercent");
            this._indexTable[FONT_COLOR_COLUMN_INDEX] = dataRowCollection.getColumnIndex("FontColor");
            this._indexTable[INVENTORY_QUANTITY_ICON_ID_COLUMN_INDEX] = dataRowCollection.getColumnIndex("InventoryQuantityIconId");
            this._indexTable[IS_COMPLIANT_BASE_COLUMN_INDEX] = dataRowCollection.getColumnIndex("IsCompliantBase");
            this._indexTable[IS_EDITABLE_COLUMN_INDEX] = dataRowCollection.getColumnIndex("IsEditable");
            this._indexTable[IS_EDIT_FROM_RESTRICTION_COLUMN_INDEX] = dataRowCollection.getColumnIndex("EditFromRestriction");
            this._indexTable[IS_IN_PROMOTION_COLUMN_INDEX] = dataRowCollection.getColumnIndex("IsInPromotion");
            this._indexTable[IS_IN_STOCK_COLUMN_INDEX] = dataRowCollection.getColumnIndex("IsInStock");
            this._indexTable[IS_LISTING_COLUMN_INDEX] = dataRowCollection.getColumnIndex("IsListing");
            this._indexTable[IS_NOT_COMPLIANT_COLUMN_INDEX] = dataRowCollection.getColumnIndex("IsNotCompliant");
            this._indexTable[IS_NOT_COMPLIANT_CATEGORY_COLUMN_INDEX] = dataRowCollection.getColumnIndex("IsNotCompliantCategory");
            this._indexTable[IS_OBLIGATORY_COLUMN_INDEX] = dataRowCollection.getColumnIndex("IsObligatory");
            this._indexTable[MENTION_ICON_ID_COLUMN_INDEX] = dataRowCollection.getColumnIndex("MentionIconId");
            this._indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX] = dataRowCollection.getColumnIndex("ProductCatalogEntryId");
            this._indexTable[PRODUCT_ID_COLUMN_INDEX] = dataRowCollection.getColumnIndex("ProductId");
            this._indexTable[PRODUCT_SCOPES_ID_COLUMN_INDEX] = dataRowCollection.getColumnIndex("ProductScopeIds");
            this._indexTable[QUANTITY_COLUMN_INDEX] = dataRowCollection.getColumnIndex("Quantity");
            this._indexTable[QUANTITY_TEXT_COLOR_COLUMN_INDEX] = dataRowCollection.getColumnIndex("QuantityTextColor");
            this._indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX] = dataRowCollection.getColumnIndex("SalesPromotionConditionThresholdDefinitionId");
            this._indexTable[UNIT_DATA_COLUMN_INDEX] = dataRowCollection.getColumnIndex("Unit");
            this._indexTable[UNIT_ID_COLUMN_INDEX] = dataRowCollection.getColumnIndex("UnitId");
            this._indexTable[WAS_INSPECTED_COLUMN_INDEX] = dataRowCollection.getColumnIndex("WasInspected");
            this._indexTable[WAS_INSPECTED_FILTER_COLUMN_INDEX] = dataRowCollection.getColumnIndex("WasInspectedFilter");
            this._indexTable[PRICE_COLUMN_INDEX] = dataRowCollection.getColumnIndex("Price");
            this._indexTable[INVENTORY_QUANTITY_COLUMN_INDEX] = dataRowCollection.getColumnIndex("InventoryQuantity");
            this._indexTable[INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_INDEX] = dataRowCollection.getColumnIndex("InventoryQuantityInPseudoUnit");
            this._indexTable[SUPPLIER_PARTY_ROLE_ID_COLUMN_INDEX] = dataRowCollection.getColumnIndex("SupplierPartyRoleId");
            this._indexTable[SUPPLIER_NAME_COLUMN_INDEX] = dataRowCollection.getColumnIndex("SupplierName");
            this._indexTable[SERIAL_NUMBER_COLUMN_INDEX] = dataRowCollection.getColumnIndex("SerialNumber");
            this._indexTable[PRODUCT_INSTANCE_ID_COLUMN_INDEX] = dataRowCollection.getColumnIndex("ProductInstanceId");
            this._indexTable[INVENTORY_ENTRY_ID_COLUMN_INDEX] = dataRowCollection.getColumnIndex("InventoryEntryId");
            this._indexTable[EDIT_DATE_COLUMN_INDEX] = dataRowCollection.getColumnIndex("EditDate");
        }
    }

    /**
     * Change controls properties.
     *
     * @param isSetPromotion true if component is a set promotion.
     */
    private void changeListProperties(boolean isSetPromotion)
    {
        // Set promotion: bright header with the set title and the sort and filter menu hidden;
        // otherwise a dark header without text.
        this._control.setHeaderText(isSetPromotion ? LIST_HEADER_TEXT : null);
        this._control.setHeaderStyle(isSetPromotion ? BackgroundStyle.HeaderBright : BackgroundStyle.HeaderDark);
        this._control.hideSortFilterMenu(isSetPromotion);
        this._control.showHeader(isSetPromotion);
    }

    /**
     * Clear promotion sets quantity.
     */
    private void clearPromotionSetQuantity()
            throws Exception
    {
        // For set promotions, clears Quantity on every row of the set list, handling each row
        // first so the write reaches its line, then selects the former row again. Requires
        // _setListControl.
        boolean isSetPromotion = this._document.getIsSetPromotion().intValue() == 1;

        if (isSetPromotion)
        {
            IDataSource setDataSource = this._setListControl.getDataSource();

            DataRow lastSelectedRow = null;

            if (!setDataSource.getSelectedItems().isEmpty())
            {
                lastSelectedRow = setDataSource.getSelectedItems().get(0);
            }

            DataRowCollection dataRowCollection = setDataSource.getDataRowCollection();

            for (int i = 0; i < dataRowCollection.size(); i++)
            {
                DataRow dataRow = dataRowCollection.get(i);

                this._isClearingAllItemsQuantities = true;
                setDataSource.clearSelectedItems();
                setDataSource.addSelectedItem(dataRow);
                this.handleSelectedProduct();
                dataRow.setValue("Quantity", null);
                this._setListControl.refreshAdapter();
            }

            this._isClearingAllItemsQuantities = false;

            if (lastSelectedRow != null)
            {
                setDataSource.addSelectedItem(lastSelectedRow);
            }
        }
    }

    /**
     * Create incorrect inventory column.
     *
     * @param columnId Column id.
     */
    private IColumnInfo createIncorrectInventoryColumn(int columnId)
    {
        // The column id is the data column index passed in by addInventoryFilterColumn.
        CheckColumn checkColumn = new CheckColumn();
        checkColumn.setColumnId(columnId);
        checkColumn.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        checkColumn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        checkColumn.setLevel(0);
        checkColumn.setFieldMapping("IncorrectInventory");
        checkColumn.setHeader(IncorrectInventoryText);

        return checkColumn;
    }


    private BigDecimal calculateQuantityFromUnit(ProductUnit selectedUnit,
            BigDecimal quantityInPseudoQuantity)
    {
        return UnitCalculator.quanityFromPseudoQuantity(quantityInPseudoQuantity, selectedUnit);
    }

    /**
     * Calculate is not compliant column for all rows.
     */
    private void calculateIsNotCompliantColumnForAllRows()
            throws Exception
    {
        // Recomputes compliance of all rows with rewrites disabled; category compliance is updated
        // for each row alone.
        DataRowCollection dataRowCollection = this.getDataRowCollection();

        if (dataRowCollection != null)
        {
            this.disableRewriteEntityValues();

            for (Iterator<DataRow> i = dataRowCollection.fullIterator(); i.hasNext(); )
            {
                DataRow dataRow = i.next();

                this.calculateIsNotCompliantColumn(dataRow);
                this.calculateIsNotCompliantCategoryColumnForRowOnly(dataRow);
            }

            this.enableRewriteEntityValues();
        }
    }

    /**
     * Usuwa niepotrzebne rekordy.
     *
     * @param gratises linie gratisowe wedlug pary (id progu promocji, id produktu)
     * @throws Exception Exception
     */
    private void deleteUnusedDataSourceRows(Map<Pair<Integer, Integer>, BasicDocumentLine> gratises) throws Exception
    {
        // Removes rows with a threshold and product that do not map to a non-deleted gratis line
        // whose benefit the document still holds; rows without threshold or product are always
        // kept. The selection is dropped first.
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
                    Iterator<DataRow> iteraotr = dataRow.fullIterator();
                    while (iteraotr.hasNext())
                    {
                        DataRow dr = iteraotr.next();
                        Integer salesPromotionConditionThresholdDefinitionId = dr.getValueAsInt(_indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX]);
                        Integer productId = dr.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
                        if ((salesPromotionConditionThresholdDefinitionId == null) || (productId == null))
                        {
                            continue;
                        }
                        Pair<Integer, Integer> pair = new Pair<Integer, Integer>
                                (salesPromotionConditionThresholdDefinitionId, productId);
                        BasicDocumentLine line = gratises.get(pair);
                        if ((line != null)
                                && (!line.getState().equals(EntityState.Deleted)
                                && _document.getGiftBenefits().contains(line.getSalesPromotionGiftBenefit())))
                        {
                            continue;
                        }
                        toDeleteCollection.add(dr);
                    }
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
        // Fills visible rows whose default or suggested value exceeds
        // DocumentMath.EPSILON_NEGATIVE; null values do not count.
        DataRowCollection dataRowCollection = getDataRowCollection();
        if (dataRowCollection != null)
        {
            Iterable<DataRow> dataRowIterator = dataRowCollection.filteredIterator();
            Iterator<DataRow> iterator = dataRowIterator.iterator();
            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();
                BigDecimal defaultQuantity = dataRow.getValueAsReal(defaultQuantityColumnMapping);
                BigDecimal suggestedPseudoQuantity = dataRow.getValueAsReal(suggestedPseudoQuantityColumnMapping);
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
        // Runs fillDefaultAndSuggestedQuantity on a background thread; calls while it runs are
        // ignored. _isRunAsyncTask stays true from onPreExecute until onPostExecute, or until
        // doInBackground fails.
        if (_defaultQuantityTask == null)
        {
            final TouchActivity activity = (TouchActivity) _control.getContext();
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
        // Selects the item, creates its line, sets the suggested and then the default quantity
        // when present and mirrors the line into the row; the item is recorded as changed.
        _control.getDataSource().setSelectedItemId(itemId);
        handleSelectedProduct();
        BasicDocumentLineEx line = _document.getSelectedLine();
        if (line != null)
        {
            if (suggestedPseudoQuantity != null)
            {
                line.setSuggestedPseudoQuantity(suggestedPseudoQuantity);
            }
            if (defaultQuantity != null)
            {
                line.setQuantity(defaultQuantity);
            }
            rewriteValues();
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
        // Adds a row for a freebie and selects or creates its document line. Identifying columns
        // are written with rewrites disabled; the later columns are written with the disable count
        // parked at zero, so they also reach the selected line.
        IDataSource dataSource = _control.getDataSource();
        if (dataSource != null)
        {
            IData data = dataSource.getItems();
            if (data != null)
            {
                DataTable dataTable = data.getData();
                Object[] objectTable = new Object[dataTable.getColumns().size()];
                DataRow newDataRow = dataTable.loadDataRow(objectTable);
                dataSource.clearSelectedItems();
                dataSource.addSelectedItem(newDataRow);

                SalesPromotionGiftBenefitDefinition salesPromotionGiftBenefitDefinition = salesPromotionGiftBenefit.getDefinition();

                disableRewriteEntityValues();
                Integer productCatalogEntryId = salesPromotionGiftBenefitDefinition.getProductCatalogEntryId();
                newDataRow.setValue(_indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX], productCatalogEntryId);//id pozycji katalogu
                int salesPromotionConditionThresholdDefinitionId = salesPromotionGiftBenefitDefinition.getSalesPromotionConditionThresholdDefinitionId();
                newDataRow.setValue(_indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX], salesPromotionConditionThresholdDefinitionId);
                newDataRow.setValue(_indexTable[NAME_COLUMN_INDEX], salesPromotionGiftBenefitDefinition.getBenefitName());//nazwa
                Integer productId = salesPromotionGiftBenefitDefinition.getBenefitId();
                newDataRow.setValue(_indexTable[PRODUCT_ID_COLUMN_INDEX], productId);//id
                newDataRow.setValue(_indexTable[IS_IN_PROMOTION_COLUMN_INDEX], 1);
                enableRewriteEntityValues();

                // From here until restoreSavedRewriteEntityValues the counter is zero.
                saveAndClearRewriteEntityValues();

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
                newDataRow.setValue(_indexTable[IS_NOT_GRATIS_COLUMN_INDEX], 0);
                newDataRow.setValue(_indexTable[IS_EDITABLE_COLUMN_INDEX], 0);
                newDataRow.setValue(_indexTable[IS_EDIT_FROM_RESTRICTION_COLUMN_INDEX], checkRestriction(salesPromotionGiftBenefitDefinition.getBenefitId()));
                newDataRow.setValue(_indexTable[UNIT_ID_COLUMN_INDEX], salesPromotionGiftBenefitDefinition.getUnitId());//id jednostki
                // A quantity changed by the user wins over the benefit's computed quantity.
                BigDecimal quantity = salesPromotionGiftBenefit.getUserModifiedQuantity();
                if (quantity == null)
                {
                    quantity = salesPromotionGiftBenefit.getQuantity();
                }
                newDataRow.setValue(_indexTable[QUANTITY_COLUMN_INDEX], quantity);//ile
                newDataRow.setValue(_indexTable[UNIT_DATA_COLUMN_INDEX], salesPromotionGiftBenefitDefinition.getUnitName());//nazwa jednostki
                newDataRow.setValue(_indexTable[WAS_INSPECTED_FILTER_COLUMN_INDEX], 1);
                updateQuantityPrecisionForLine(newDataRow, productCatalogEntryId, salesPromotionGiftBenefitDefinition.getUnitId());

                // When the product already has a row, its listing flag and every data column from
                // index 46 on are copied from it.
                if (dr != null)
                {
                    newDataRow.setValue(_indexTable[IS_LISTING_COLUMN_INDEX], dr.getValueAsObject(_indexTable[IS_LISTING_COLUMN_INDEX]));
                    disableRewriteEntityValues();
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
        // The line's changed callback is detached during persist so the deletion is not mirrored
        // before deleteRowForDeletedLine removes the row.
        BasicDocumentLineEx documentLine = _document.getSelectedLine();
        DataRow dataRow = getSelectedRow();

        documentLine.setCanSetQuantity(true);
        documentLine.setQuantity(null);
        documentLine.setIsDeleted(true);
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
        // Returns the first interim line with the catalog entry id; the id passed in must not be
        // null.
        BasicDocumentLineInterim interimLine = null;
        Iterator<BasicDocumentLineInterim> iterator = interimLineCollection.iterator();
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
        // Returns the first document scope of the type, or null.
        ProductScope scope = null;
        Iterator<ProductScope> iterator = _document.getProductScopeList().iterator();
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
        // Among units whose barcode equals the code, picks the one with the smallest multiplier,
        // so matches with 12 and 6 give the 6 unit. Units without a multiplier are skipped, and no
        // match gives null.
        ProductUnit productUnit;
        ProductUnit shortestCapacityUnit = null;
        Map<Integer, ProductUnit> units = line.getUnits();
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

        // 160 is Android's medium density, the baseline from which BitmapDrawable scales.
        bitmap.setDensity(160);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);

        return bitmapDrawable;
    }

    private void findDocumentEntity() throws Exception
    {
        // Looks for a BasicDocument first, then a Document, and registers every document-level
        // callback plus the selected line's callbacks; both the document and its selected line
        // must exist.
        EntityData data = _component.getContainer().getContainerComponent().getStaticComponentData();

        _document = (BasicDocument) data.getFirstElement(BASIC_DOCUMENT_ENTITY);

        if (_document == null)
        {
            _document = (BasicDocument) data.getFirstElement(DOCUMENT_ENTITY);
        }
        // Existing documents copy inventory quantities into their lines on the first refresh.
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
        BasicDocumentLineEx documentLine = _document.getSelectedLine();
        documentLine.setOnLineChanged(_onLineChanged);
        documentLine.setOnModifyQuantity(_onModifyQuantity);
        _document.setOnClearLine(_onClearLine);
    }

    private MenuItem findRealizePromotionMenuItem()
    {
        MenuItem menuItem = null;
        IComponent component = _component.getContainer().getOriginalComponent(PROMOTION_REALIZE_MENU_ITEM_IDENTIFIER);
        if(component == null)
        {
            component = _component.getContainer().getOriginalComponent(PROMOTION_REALIZE2_MENU_ITEM_IDENTIFIER);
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
        IComponent component = _component.getContainer().getOriginalComponent(PROMOTION_ABANDON_MENU_ITEM_IDENTIFIER);
        if (component == null)
        {
            component = _component.getContainer().getOriginalComponent(PROMOTION_ABANDON2_MENU_ITEM_IDENTIFIER);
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
        // Tries the two in-promotion menu item identifiers; a found component must carry a
        // BasicDocumentInPromotionMenuItemExtension.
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
        // Inventory first: a quantity above inventory is incorrect. Otherwise, with a divisibility
        // marker, a fractional quantity in a non-divisible unit, such as 1.5, is incorrect too.
        int resultColor = Color.BLACK;
        Boolean shouldControlQuantityInInventory = _document.shouldControlQuantityInInventory();
        if (shouldControlQuantityInInventory)
        {
            boolean isQuantityCorrect = line.isQuantityCorrect();
            if (!isQuantityCorrect)
            {
                resultColor = INCORRECT_QUANTITY_TEXT_COLOR;
            }
        }
        if (resultColor != INCORRECT_QUANTITY_TEXT_COLOR)
        {
            DocumentDefinition documentDefinition = _document.getDocumentDefinition();
            Integer divisibilityUnitMarkerDefinitionId = documentDefinition.getDivisibilityUnitMarkerDefinitionId();
            if (divisibilityUnitMarkerDefinitionId != null)
            {
                boolean isUnitDivisible = isUnitDivisible(divisibilityUnitMarkerDefinitionId, line.getProductCatalogEntryId(), line.getUnitId(), _document.getProductCatalogId());
                BigDecimal quantity = line.getQuantity();
                if (!isUnitDivisible && quantity != null && RoundUtils.isValueDecimal(quantity))
                {
                    resultColor = INCORRECT_QUANTITY_TEXT_COLOR;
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
            selectedDataRow = selectedRows.get(0);
        }
        return selectedDataRow;
    }

    private DataRow findProductInDataSource(int productId, Integer productInstanceId, Integer salesPromotionConditionThresholdDefinitionId) throws NumberFormatException
    {
        // Returns the first row with the product id whose instance matches (a null instance
        // matches any) and whose threshold matches (both null or equal), or null.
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

                        Integer productIdFromTable = dr.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
                        Integer salesPromotionConditionThresholdDefinitionIdFromTable = dr.getValueAsInt(_indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX]);
                        Integer productInstanceIdFromTable = dr.getValueAsInt(_indexTable[PRODUCT_INSTANCE_ID_COLUMN_INDEX]);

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
        // Converts a pseudo quantity into the unit through the document's unit cache, loading it
        // when absent; the cache holds catalog entry ids, which is what callers pass as productId.
        // Returns zero when the pseudo value or the units are missing.
        BigDecimal quantity = BigDecimal.ZERO;
        Map<Integer, Map<Integer, ProductUnit>> unitsCache = _document.getUnitCache();
        if (unitsCache == null)
        {
            loadUnitsCache();
            unitsCache = _document.getUnitCache();
        }

        Map<Integer, ProductUnit> units = unitsCache.get(productId);
        if (pseudoQuantity != null && units != null)
        {
            ProductUnit productUnit = units.get(productUnitId);
            quantity = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantity, productUnit);
        }

        return quantity;
    }

    private void handleApplyShoppingCart() throws Exception
    {
        // Does nothing when the container's static data has no shopping cart manager.
        EntityData staticData = getComponent().getContainer().getContainerComponentStaticData();
        ShoppingCartManager shoppingCartManager = (ShoppingCartManager) staticData.getFirstElement(EntityType.ShoppingCartManager.getEntity());

        if (shoppingCartManager != null)
        {
            ShoppingCart shoppingCart = shoppingCartManager.getShoppingCart();
            applyShoppingCart(shoppingCart);
        }
    }

    private void handleSupplierChanged() throws Exception
	{
		// Checks the document's lines against the new supplier before applying it: every active
		// line must be in each new supplier scope and, under inventory narrowing, have stock
		// there. Any failure asks the user first; otherwise the change is applied directly.
		createIdxTable();
		
		boolean isSupplierScopeDefined = _document.hasSupplierScope();
		boolean isSupplierInventoryNarrowing = false;
		
		if (_document.isSupplierInventoryState())
		{
			DocumentDefinition docDef = _document.getDocumentDefinition();
			InventoryNarrowingMode inventoryNarrowingMode = docDef.getInventoryNarrowingMode();
			isSupplierInventoryNarrowing = inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState ||
							inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding;
		}
		
		if (isSupplierScopeDefined || isSupplierInventoryNarrowing)
		{
			_tmpScopes = null;
			
			if (isSupplierScopeDefined)
			{
				if (_productScopeRepository == null)
				{
					_productScopeRepository = _document.getProductScopeRepository();
				}
				
				// Cache must be cleared because of change of supplier.
				if (_inventoryQuantityInPseudoUnitForProduct != null)
				{
					_inventoryQuantityInPseudoUnitForProduct.clear();
					_inventoryQuantityInPseudoUnitForProduct = null;
				}
			
				Map<EntityType, List<ProductScope>> dicScopes = _productScopeRepository.determineProductScope(
						_document, true, DocumentRoleType.Supplier);
				
				if (dicScopes != null)
				{
					_tmpScopes = dicScopes.get(EntityType.Product);
				}

				// A supplier without product scopes counts as having no scope.
				isSupplierScopeDefined = _tmpScopes != null && !_tmpScopes.isEmpty();
			}
			
			Map<Integer, BigDecimal> inventoryQuantityInPseudoUnitForProduct = null;

			if (isSupplierInventoryNarrowing)
			{
				Integer inventoryTypeId = _document.getInventoryTypeId();
				Integer inventoryEntityId = _document.getInventoryEntityId();
				Integer inventoryEntityElementId = _document.getInventoryEntityElementId();
				
				InventoryEntryRepository inventoryEntryRepository = _document.getInventoryEntryRepository();
				inventoryQuantityInPseudoUnitForProduct = inventoryEntryRepository.findQuantityForProductInPseudoUnit(
													_document, inventoryTypeId, inventoryEntityId, inventoryEntityElementId);
			}
			
			boolean valid = true;
			boolean validInventory = true;
			
			List<BasicDocumentLine> lines = _document.getLines();
			Iterator<BasicDocumentLine> itLines = lines.iterator();
			boolean isProductInstance = _document.isProductInstance();
			
			// Stops early once every enabled check has failed, as the outcome cannot change.
			while ((isSupplierScopeDefined && valid || isSupplierInventoryNarrowing && validInventory) && itLines.hasNext())
			{
				BasicDocumentLine line = itLines.next();
				
				if (line.isDeleted() == false && line.getState() != EntityState.Deleted)
				{
					Integer productId = line.getProductId();
					Integer productInstanceId = line.getProductInstanceId();
					
					if (isSupplierScopeDefined)
					{
						Iterator<ProductScope> itScope = _tmpScopes.iterator();
						
						while (valid && itScope.hasNext())
						{
							ProductScope scope = itScope.next();
							valid = scope.getElementByProductId(productId) != null;
						}
					}
					
					if (isSupplierInventoryNarrowing)
					{
						BigDecimal inventoryItem = null;

						if (isProductInstance)
						{
							// Product-instance documents key the inventory map by instance id.
							inventoryItem = inventoryQuantityInPseudoUnitForProduct.get(productInstanceId);
						}
						else
						{
							inventoryItem = inventoryQuantityInPseudoUnitForProduct.get(productId);
						}
						
						// Missing or zero stock fails the inventory check.
						if (inventoryItem == null || inventoryItem.signum() == 0)
						{
							validInventory = false;
						}
					}
				}
			}
						
			// A scope failure asks first and may chain into the inventory question.
			if (valid == false)
			{
				showSupplierScopeQuestionDialog(isSupplierInventoryNarrowing, validInventory);
			}
			else if (validInventory == false)
			{
				showSupplierInventoryStateQuestionDialog();
			}
			else
			{
				changeSupplierScopeAndInventory(isSupplierInventoryNarrowing);
			}
		}
	}
	
	private void handlePositionSupplierChanged() throws Exception
	{
		// Refreshes the selected row after its line's supplier changed, only when the definition
		// has an inventory type: a cleared supplier empties inventory and supplier columns; a set
		// supplier whose party type has an inventory assignment reloads this product's inventory
		// from that supplier's party.
		boolean hasSelectedRow = (_control.getSelectedItems().isEmpty()) ? false : true;

		if (hasSelectedRow)
		{
			DataRow row = _control.getSelectedItems().get(0); // we are sure, that only one row is selected
			
			BasicDocumentLineEx documentLine = _document.getSelectedLine();

			Integer supplierId = documentLine.getSupplierPartyRoleId();
			
			DocumentDefinition documentDefinition = _document.getDocumentDefinition();
			Integer inventoryTypeId = documentDefinition.getInventoryTypeId();

			if (inventoryTypeId != null)
			{
				if (supplierId == null)
				{
					row.setValue(_indexTable[INVENTORY_QUANTITY_COLUMN_INDEX], null);
					row.setValue(_indexTable[INVENTORY_QUANTITY_ICON_ID_COLUMN_INDEX], null);

					row.setValue(_indexTable[QUANTITY_TEXT_COLOR_COLUMN_INDEX], Color.BLACK);
					// Color.TRANSPARENT has the value 0, the same value used for not in stock.
					row.setValue(_indexTable[IS_IN_STOCK_COLUMN_INDEX], Color.TRANSPARENT);

					row.setValue(_indexTable[SUPPLIER_PARTY_ROLE_ID_COLUMN_INDEX], null);
					row.setValue(_indexTable[SUPPLIER_NAME_COLUMN_INDEX], null);
				}
				else
				{
					String supplierName = _document.getSupplierName(supplierId);

					InventoryType inventoryType = InventoryType.find(inventoryTypeId);

					// Only inventory types without required instances are queried per supplier.
					if (inventoryType.isInventoryInstanceRequired() == false)
					{
						Integer fromDocumentTypeId = documentDefinition.getInventoryFromDocumentRoleTypeId();
												
						if (fromDocumentTypeId != null)
						{
							if (_partyRoleRepository == null)
							{
								_partyRoleRepository = new PartyRoleRepository(null);	
							}
							
							Integer partyRoleTypeId = _partyRoleRepository.getPartyRoleType(supplierId);
							InventoryRepository inventoryRepository = _document.getInventoryRepository();
							
							// if a state check is defined for the selected supplier...
							if (inventoryRepository.checkIfAssignmentExists(inventoryTypeId, partyRoleTypeId))
							{
								Integer partyId = _partyRoleRepository.getPartyId(supplierId);
								
								Integer productId = row.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
								Integer productInstanceId = row.getValueAsInt(_indexTable[PRODUCT_INSTANCE_ID_COLUMN_INDEX]);
								Integer unitId = row.getValueAsInt(_indexTable[UNIT_ID_COLUMN_INDEX]);

								InventoryEntryRepository inventoryEntryRepository = _document.getInventoryEntryRepository();
								
								Map<Integer, BigDecimal> inventory =
												inventoryEntryRepository.findQuantityForProductInPseudoUnit(
													_document, inventoryTypeId, Integer.valueOf(PARTY_ENTITY_ID),
													partyId, productId, productInstanceId);

								updateInventoryQuantities(productId, productInstanceId, row, inventory, unitId);
	
								row.setValue(_indexTable[SUPPLIER_PARTY_ROLE_ID_COLUMN_INDEX], supplierId);
								row.setValue(_indexTable[SUPPLIER_NAME_COLUMN_INDEX], supplierName);
							}
						}
					}
				}
			}
		}
	}

	private void handleProductInAvailabilityCheck(int productCatalogEntryId, String serialNumber, Integer productInstanceId, Integer inventoryEntryId, DataRow selectedRow) throws Exception
	{
		// The service selects or creates the availability line, which then takes the row's gratis
		// and listing flags.
		_availabilityDocumentProductListService.handleProduct(productCatalogEntryId, serialNumber, productInstanceId, inventoryEntryId);

		AvailabilityCheckDocumentLineEx availabilityLineEx = _document.getRelatedAvailabilityCheckDocument().getSelectedLine();

		// a zero in the "is not gratis" column marks a gratis line
		Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[IS_NOT_GRATIS_COLUMN_INDEX]);
		boolean isGratis = isNotGratis != null && isNotGratis.intValue() == 0;

		availabilityLineEx.setGratis(isGratis);

		AvailabilityCheckDocumentLine availabilityLine = availabilityLineEx.getBasicLine();

		if (availabilityLine != null)
		{
			availabilityLine.setGratis(isGratis);
		}

		Integer inListing = selectedRow.getValueAsInt(_indexTable[IS_LISTING_COLUMN_INDEX]);
		availabilityLineEx.setInListing(inListing != null && inListing.equals(Integer.valueOf(1)));
	}

	private void modifyQuantity() throws Exception
	{
		// Mirrors the selected line's quantity and unit into its row after the line changed them;
		// a line without a saved line shows an empty quantity. IsInPromotion becomes 1 for set
		// promotions or in-promotion lines, otherwise 0.
		BasicDocumentLineEx documentLineEx = _document.getSelectedLine();

		boolean isSetPromotion = _document.getIsSetPromotion().intValue() == 1;

		int productId = documentLineEx.getProductId();
		Integer productInstanceId = documentLineEx.getProductInstanceId();
		DataRow row = findProductInDataSource(productId, productInstanceId, null);
		if (row != null)
		{
			disableRewriteEntityValues();
			IDataSource dataSource = this._control.getDataSource();
			
			dataSource.clearSelectedItems();
			dataSource.addSelectedItem(row);
			
			if (_oneListPresentation)
			{
				Integer productCatalogEntryId = documentLineEx.getProductCatalogEntryId();
				String serialNumber = documentLineEx.getSerialNumber();
				Integer inventoryEntryId = documentLineEx.getInventoryEntryId();
				
				_availabilityDocumentProductListService.handleProduct(productCatalogEntryId.intValue(), serialNumber, productInstanceId, inventoryEntryId);
			}
			updateQuantityAndUnit(documentLineEx, row);
            int isYellow = isSetPromotion || documentLineEx.getIsInPromotion() == 1 ? 1 : 0;
            row.setValue(_indexTable[IS_IN_PROMOTION_COLUMN_INDEX], Integer.valueOf(isYellow));
			calculateIsNotCompliantColumn(row);
			calculateIsNotCompliantCategoryColumn(row);
			refreshWasInspected(row);
	
			enableRewriteEntityValues();
			refreshListAdapter();
		}
	}

	private void refreshListAdapter() throws Exception
	{
		// Refreshing the adapter touches views, so background callers skip it.
		if(isRunAsyncTask() == false)
		{
			_control.refreshAdapter();
		}
	}
	
	private void notifyPromotionSetExtension() throws Exception
	{
		if(_itemSelectedForPromotionSet != null)
		{
			_itemSelectedForPromotionSet.selectedChanged();
		}
	}
	
	private void prepareSetPromotion() throws Exception
	{
		// Skipped during suggested promotion realization; otherwise each row is selected alone,
		// its line handled and the row's quantity pushed into the line and persisted.
		if (_document.isProcessingSuggestedPromotionRealization() == false)
		{
			IDataSource dataSource = this._control.getDataSource();
			
			if (dataSource != null)
			{
				DataRowCollection rowCollection = dataSource.getDataRowCollection();
				Iterator<DataRow> itRows = rowCollection.fullIterator();
				
				dataSource.clearSelectedItems();
				
				while (itRows.hasNext())
				{
					DataRow row = itRows.next();
					dataSource.addSelectedItem(row);
					handleSelectedProduct();
					rewriteEntityQuantityForSetPromotion();
					
					dataSource.clearSelectedItems();
				}
			}
		}
	}
	
	private void increaseAmount(Integer itemId) throws Exception
	{
		// Adds to the scanned item's quantity in purchase view when modification is allowed, once
		// per scan. Serial-number and instance documents go from 0 to 1 only; others add 1, so 2
		// becomes 3, and a line at 0 first switches to the unit whose barcode matches the scan.
		if (_isBasicDocumentView && _document.canModificationLineQuantityRuleSetValue() && _changedValueItemIds.contains(itemId) == false)
		{
			_control.getDataSource().setSelectedItemId(itemId);
			handleSelectedProduct();

			BasicDocumentLineEx lineEx = _document.getSelectedLine();
			
			if (lineEx != null)
			{
				boolean editedDocument = false;
				BigDecimal amount = lineEx.getQuantity() != null ? lineEx.getQuantity() : BigDecimal.ZERO;
				
				if (_detailLevel == DocumentDetailLevel.ProductAndSerialNumber
						|| _detailLevel == DocumentDetailLevel.ProductInstance)
				{
					if (amount.compareTo(BigDecimal.ZERO) == 0)
					{
						amount = BigDecimal.ONE;
						editedDocument = true;
					}
				}
				else
				{
                    if (amount.compareTo(BigDecimal.ZERO) == 0)
					{
						ProductUnit barCodeUnit = findUnitByCode(lineEx, _scannedBarCode);
						
						if (barCodeUnit != null)
                        {
							lineEx.setUnitId(barCodeUnit.getUnitId());
                        }
					}
					
					amount = amount.add(BigDecimal.ONE);
					editedDocument = true;
				}
				
				if (editedDocument)
				{
					lineEx.setQuantity(amount);
					rewriteValues();	
				}
				
				_changedValueItemIds.add(itemId);
				_scannedValueItemIds.add(itemId);
			}
		}
	}

	private boolean isActionSatisfied(DataRow dataRow)
	{
		// ProductShouldBeAdded needs a quantity above 0; ProductShouldExistOrBeAdded also accepts
		// availability above 0; other actions and no action count as satisfied.
		boolean result = true;
		
		ProductScopeAction action = _document.getProductScopeAction();
		
		if (action != null)
		{
			
			switch (action)
			{
				case ProductShouldBeAdded:
				{
					BigDecimal quantity = getQuantityFromRow(dataRow);
					if (quantity != null && quantity.compareTo(BigDecimal.ZERO) == 1)
					{
						result = true;
					}
					else
					{
						result = false;
					}
					break;
				}
				case ProductShouldExistOrBeAdded:
				{
					BigDecimal quantity = getQuantityFromRow(dataRow);
					Integer availabilityWithoutDocument = dataRow.getValueAsInt(_indexTable[AVAILABILITY_COLUMN_INDEX]);
					if ((quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0) ||
							(availabilityWithoutDocument != null && availabilityWithoutDocument.compareTo(0) > 0))
					{
						result = true;
					}
					else
					{
						result = false;
					}
					break;
				}
				default:
				{
					result = true;
				}
			}
		}
		
		return result;
	}

	private boolean isUnitDivisible(Integer divisibilityUnitMarkerDefinitionId, Integer productCatalogEntryId, Integer unitId, Integer productCatalogId) throws Exception
	{
		// Returns false without a marker definition. The cache is built on the first call, so
		// later calls reuse that marker's and catalog's units.
		boolean result = false;

		if (divisibilityUnitMarkerDefinitionId != null)
		{
			if (_divisibleUnits == null)
			{
				ProductUnitRepository unitRepository = new ProductUnitRepository();
				_divisibleUnits = unitRepository.getDivisibleUnitsByMarkerDefinition(divisibilityUnitMarkerDefinitionId, productCatalogId);
			}

			List<Integer> divisibleUnits = _divisibleUnits.get(productCatalogEntryId);
			if (divisibleUnits != null && divisibleUnits.contains(unitId))
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}

		return result;
	}

	private void loadUnitsCache() throws Exception
	{
		// Builds the document's unit cache from every row's catalog entry id, only when the cache
		// does not exist yet.
		if (_document.getUnitCache() == null)
		{
			List<Integer> productCatalogEntryIdCollection = new ArrayList<Integer>();
			
			DataRowCollection rowCollection = getDataRowCollection();
			Iterator<DataRow> itRows = rowCollection.fullIterator();
			DataRow row;
			
			while(itRows.hasNext())
			{
				row = itRows.next();
				Integer prodCatalogEntryId = row.getValueAsInt(_indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX]);
				
				productCatalogEntryIdCollection.add(prodCatalogEntryId);
			}
			
			_document.loadUnitCache(productCatalogEntryIdCollection);
		}
	}

	private void modifyDataSource(SalesPromotionGiftBenefit giftBenefit, int productId, Integer thresholdDefinitionId) throws Exception
	{
		// Updates the threshold row of the benefit, or creates one based on the product's plain
		// row.
		DataRow row = findProductInDataSource(productId, null, thresholdDefinitionId);

		if (row != null)
		{
			updateRowInDataSource(giftBenefit, row);
		}
		else
		{
			// no row for this threshold yet, so base the new row on the product's row
			row = findProductInDataSource(productId, null, null);
			createRowInDataSourceForGiftBenefit(giftBenefit, row);
		}
	}
	
	/**
	 * Loops through the defined freebies and tries to find them in the data source. 
	 * If they are not in data source, they will be put there.
	 * @throws Exception
	 */
	private void modifyFreebies(boolean showMessage) throws Exception
	{
		// Brings freebie benefits and gratis rows in step: new benefits get rows and lines,
		// existing gratis lines take unit and quantity, and rows of vanished benefits are removed.
		// For example a baseline of 2 benefits and a new count of 3 shows the toast, while an
		// equal count does not.
		int tmpCurrentBenefitsCount = calculateCurrentBenefitsCount();
		boolean displayChangeMessage = _showIfAny ? tmpCurrentBenefitsCount > 0 : _currentBenefitsCount != tmpCurrentBenefitsCount;
		_currentBenefitsCount = tmpCurrentBenefitsCount;
		_showIfAny = false;
		
		if (_document.isClearing() == false && displayChangeMessage && showMessage)
		{
			scheduleChangedBenefitsMessage();
		}
		
		Map<Pair<Integer, Integer>, BasicDocumentLine> gratises = _document.getGratises();
		
		_isWhileModifyFreebies = true;
		
		for (SalesPromotionGiftBenefit giftBenefit : _document.getGiftBenefits())
		{
			if (giftBenefit.getSalesPromotionGiftType() == SalesPromotionGiftType.Freebie)
			{
				int productId = giftBenefit.getEntityElementId();
				Integer thresholdDefinitionId = giftBenefit.getSalesPromotionConditionThresholdDefinitionId();
				Pair<Integer, Integer> key = new Pair<Integer, Integer>(thresholdDefinitionId, productId); 
				
				BasicDocumentLine gratis = gratises.get(key);
				
				if (gratis == null)
				{
					modifyDataSource(giftBenefit, productId, thresholdDefinitionId);
				}
				else
				{
					BigDecimal userModifiedPseudoQuantity = giftBenefit.getUserModifiedPseudoQuantity();
					BigDecimal pseudoQuantity = giftBenefit.getPseudoQuantity();
					
					gratis.setUnitId(giftBenefit.getUnitId());
					
					// Saved gratis lines are reset to Unchanged; new ones stay New.
					if (gratis.getState().equals(EntityState.New) == false)
					{
						gratis.setState(EntityState.Unchanged);
					}
					
					gratis.setPseudoQuantity(userModifiedPseudoQuantity != null ? userModifiedPseudoQuantity : pseudoQuantity);

					// When the row is still there the line is mirrored into it; otherwise a row is
					// built again.
					if (selectProductInDataSource(gratis.getProductId(), gratis.getSalesPromotionConditionThresholdDefinitionId()))
					{
						_document.setSelectedLine(gratis);
						rewriteValues();
					}
					else
					{
						modifyDataSource(giftBenefit, productId, thresholdDefinitionId);
					}
					
					gratis.setSalesPromotionGiftBenefit(giftBenefit);
				}
			}
		}
		
		deleteUnusedDataSourceRows(gratises);

		// Settlement values are recalculated after the rows change, and later changes are allowed
		// to report the toast.
		_document.calculateSalesPromotionSettlementValues();
		_document.setShowModifiedMessage(true);
		
		_isWhileModifyFreebies = false;
	}
	
	private void initializeClearQuantity()
	{
		_document.setOnClearQuantityAllVisibleLines(_onClearQuantityAllVisibleLines);
	}

	private void reconnectQuickUnitChangeComboWithSelectedLine()
	{
		try
		{
			// Skipped while the document has a sales promotion. ProductInstance level connects the
			// combo with no line; other levels restore the remembered row and reconnect when both
			// flags allow it. The refresh flag is always cleared.
			if (_document.getSalesPromotion() == null)
			{
                if(_detailLevel == DocumentDetailLevel.ProductInstance)
                {
                    this.connectQuickUnitChangeComboWithSelectedLine(null, true);
                }
                else if (_shouldConnectQuickCombo && _connectQuickComboAfterRefresh)
                {
                    this.restoreSelectedRow(true);
				
                    BasicDocumentLineEx documentLineEx = _document.getSelectedLine();

                    if (documentLineEx != null && documentLineEx.getBasicLine() != null)
                    {
                        documentLineEx.rewriteValues();

                        boolean isValueMeasureDocument = _document.isValueMeasure();

                        int isLineBenefit = documentLineEx.getSalesPromotionGiftBenefitId() != null ? 1 : 0;

                        this.connectQuickUnitChangeComboWithSelectedLine(documentLineEx, isValueMeasureDocument || isLineBenefit != 0);

                    }
                }
			}
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}
		finally
		{
			_connectQuickComboAfterRefresh = false;
		}
	}

    private void refreshProductsHighlighted() throws Exception
    {
        // Marks rows of products that may take part in a promotion; rows of other products keep
        // their current value.
        _document.determineSalesPromotionsProducts();

        List<Integer> possibleSalesPromotionProductsIds = _document.getPossibleSalesPromotionProductsIds();
        DataRowCollection allRows = getDataRowCollection();

        if (allRows != null  && !possibleSalesPromotionProductsIds.isEmpty())
        {
            Iterator<DataRow> dataRowIterator = allRows.fullIterator();

            while (dataRowIterator.hasNext())
            {
                DataRow dataRow = dataRowIterator.next();

                Integer productId = dataRow.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);

                if (possibleSalesPromotionProductsIds.contains(productId))
                {
                    // highlight as possible sales promotion product
                    dataRow.setValue(_indexTable[PROMOTION_HIGHLIGHT_ICON_COLUMN_INDEX], PROMOTION_HIGHLIGHT_ICON);
                }
            }
        }
    }

    private void refreshWasInspected() throws Exception
    {
        // Queues or recomputes the inspected flags for the first selected row only.
        List<DataRow> selectedRowCollection = _control.getSelectedItems();

        if (!selectedRowCollection.isEmpty())
        {
            DataRow selectedRow = selectedRowCollection.get(0);

            if (selectedRow != null)
            {
                refreshWasInspected(selectedRow);
            }
        }
    }

    private void rewriteAvailabilityValue(AvailabilityCheckDocumentLineEx availabilityLine, DataRow selectedRow)
            throws Exception
    {
        // A null availability leaves the row's value unchanged.
        Boolean availability = availabilityLine.getAvailability();

        if (availability != null)
        {
            selectedRow.setValue(_indexTable[AVAILABILITY_COLUMN_INDEX],
                                 availability ? 1 : 0);
        }
    }

    private void rewriteBasicDocumentValues() throws Exception
    {
        // Copies the selected basic line into the selected row: quantity, inventory, history
        // facts, unit, precision, scopes, colour, discount, availability, price, supplier, edit
        // date and budget. When the document clears, the row is first selected by product and
        // threshold.
        BasicDocumentLineEx documentLine = _document.getSelectedLine();

        // In clearing mode select the row of the document line's product
        if (_document.isClearing())
        {
            Integer productId = documentLine.getProductId();
            Integer thresholdDefinitionId = documentLine.getSalesPromotionConditionThresholdDefinitionId();

            selectProductInDataSource(productId, thresholdDefinitionId);
        }

        boolean isSelectedRow = !_control.getSelectedItems().isEmpty();

        if (isSelectedRow)
        {
            DataRow selectedRow = _control.getSelectedItems().get(0);

            // Set basic document line into data row
            BigDecimal quantity = documentLine.getQuantity();

            setQuantityInDataSourceRow(selectedRow, quantity);
            rewriteInventoryQuantity(documentLine, selectedRow);
            rewriteDistributionHistoryFactQuantity(documentLine, selectedRow);

            String unitName = documentLine.getUnitName();

            selectedRow.setValue(_indexTable[UNIT_DATA_COLUMN_INDEX],
                                 unitName);

            Integer unitId = documentLine.getUnitId();
            selectedRow.setValue(_indexTable[UNIT_ID_COLUMN_INDEX],
                                 unitId);

            Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
            updateQuantityPrecisionForLine(selectedRow, productCatalogEntryId, unitId);
            updatePricePrecisionForLine(selectedRow);

            String productScopeIds = documentLine.getProductScopeIds();
            selectedRow.setValue(_indexTable[PRODUCT_SCOPES_ID_COLUMN_INDEX],
                                 productScopeIds);

            refreshQuantityTextColor(documentLine, selectedRow);

            rewriteDiscountPercent(documentLine, selectedRow);

            Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[IS_NOT_GRATIS_COLUMN_INDEX]);

            // Gratis rows, clearing and quantity clearing skip the availability mark.
            if ((isNotGratis == null || isNotGratis == 1)) // yes is not free of charge
            {
                if (!_document.isClearing() && !_isClearingAllItemsQuantities)
                {
                    AvailabilityCheckDocument availabilityDocument = _document.getRelatedAvailabilityCheckDocument();

                    if (availabilityDocument != null)
                    {
                        AvailabilityCheckDocumentLineEx availabilityLine = availabilityDocument.getSelectedLine();

                        rewriteAvailabilityValue(availabilityLine, selectedRow);
                    }
                }
            }
            rewritePriceValue(documentLine, selectedRow);

            Integer supplierPartyRoleId = documentLine.getSupplierPartyRoleId();
            String supplierName = (supplierPartyRoleId != null)
                                          ? _document.getSupplierName(supplierPartyRoleId)
                                          : null;

            selectedRow.setValue(_indexTable[SUPPLIER_PARTY_ROLE_ID_COLUMN_INDEX], supplierPartyRoleId);
            selectedRow.setValue(_indexTable[SUPPLIER_NAME_COLUMN_INDEX], supplierName);

            Date editDate = documentLine.getEditDate();
            String editDateString = editDate != null ? editDate.toString() : null;

            selectedRow.setValue(_indexTable[EDIT_DATE_COLUMN_INDEX], editDateString);

            setupBudgetStateColumnForRow(selectedRow, null);

            refreshListAdapter();
        }
    }

    private void rewriteDistributionHistoryFactQuantity(BasicDocumentLineEx documentLine, DataRow selectedRow)
            throws Exception
    {
        // Fills one column per distribution history fact definition from its pseudo-unit column;
        // with entity value E and definition 4 the columns are "__E_4" and "__E_4InPseudoUnit".
        // The context data must hold the definition list.
        EntityData entityData = _control.getDataSource().getContextData();

        Entity entity = EntityType.DistributionHistoryFactDefinitionList.getEntity();
        List<IEntityElement> entityElements = entityData.getEntityElementList(entity);
        DistributionHistoryFactDefinitionList distributionHistoryFactDefinitionList =
                (DistributionHistoryFactDefinitionList)entityElements.get(0);

        List<Integer> definitionIds = distributionHistoryFactDefinitionList.getDistributionHistoryFactDefinitionIdList();
        List<Integer> unitMarkers = distributionHistoryFactDefinitionList.getUnitMarkerList();

        String mappingString = "__";
        String unitString = "InPseudoUnit";
        Integer definitionEntityValue = EntityType.DistributionHistoryFactDefinition.getValue();

        for (int index = 0; index < definitionIds.size(); index++)
        {
            int definitionId = definitionIds.get(index);
            int unitMarker = unitMarkers.get(index);
            String basicMappingString = mappingString + definitionEntityValue + "_" + definitionId;
            String inPseudoUnitMappingString = basicMappingString + unitString;

            BigDecimal calculatedQuantity = calculateDistributionHistoryFactQuantity(
                    documentLine, selectedRow, inPseudoUnitMappingString, unitMarker);
            selectedRow.setValue(basicMappingString, calculatedQuantity);
        }
    }

    private void rewriteEntityQuantityForSetPromotion() throws Exception
    {
        // Used by prepareSetPromotion: the row's quantity goes into the line, which also uses it
        // as its package quantity.
        BasicDocumentLineEx documentLine = _document.getSelectedLine();

        DataRow selectedRow = getSelectedRow();
        if (selectedRow != null)
        {
            rewriteQuantity(documentLine, selectedRow);

            BigDecimal quantity = documentLine.getQuantity();
            documentLine.setQuantityInPackage(quantity);

            // save entity field quantity into data base
            documentLine.persistBaseEntityValues();
        }
    }


    private void rewriteInventoryQuantity(BasicDocumentLineEx documentLine, DataRow selectedRow) throws Exception
    {
        BigDecimal calculatedInventoryQuantity = calculateInventoryQuantityFromUnit(documentLine, selectedRow);

        selectedRow.setValue(_indexTable[INVENTORY_QUANTITY_COLUMN_INDEX],
                calculatedInventoryQuantity);

    }

    private void rewritePriceValue(BasicDocumentLineEx documentLine, DataRow selectedRow) throws Exception
    {
        boolean isPriceAndQuantityMeasure = documentLine.isPriceAndQuantityMeasure();

        // Lines measured by both price and quantity show the price entered for them.
        if (isPriceAndQuantityMeasure)
        {
            BigDecimal price = documentLine.getPrice();

            selectedRow.setValue(_indexTable[PRICE_COLUMN_INDEX],
                                 price);

            // In price-and-quantity documents the price affects the inspected flags.
            refreshWasInspected();
        }
        else if (_indexTable[PRICE_COLUMN_INDEX] >= 0)
        {
            // Other lines show the price of their unit, which the line window may have changed.
            disableRewriteEntityValues();
            selectedRow.setValue(_indexTable[PRICE_COLUMN_INDEX], documentLine.getShownPrice());
            enableRewriteEntityValues();
        }
    }

    private void rewriteQuantity(BasicDocumentLineEx documentLine, DataRow selectedRow) throws Exception
    {
        // Order matters: the line may first reread its values, then takes the row's quantity and
        // inventory (empty inventory as zero), persists and recalculates, and only after that are
        // promotions realized and compliance and colour recomputed.
        BigDecimal quantity = getQuantityFromRow(selectedRow);

        if (documentLine.shouldRewriteValuesFromLine())
        {
            documentLine.rewriteValues();
            documentLine.setShouldRewriteValuesFromLine(false);
        }

        documentLine.setQuantity(quantity);

        // Retrieve inventory quantity from data row and set to document line
        BigDecimal quantityInInventory = selectedRow
                .getValueAsReal(_indexTable[INVENTORY_QUANTITY_COLUMN_INDEX]);
        quantityInInventory = quantityInInventory != null ? quantityInInventory : BigDecimal.ZERO;

        // Retrieve inventory pseudo quantity from data row and set to document line
        BigDecimal inventoryPseudoQuantity = selectedRow
                .getValueAsReal(_indexTable[INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_INDEX]);

        documentLine.setQuantityInInventory(quantityInInventory);
        documentLine.setInventoryPseudoQuantity(inventoryPseudoQuantity);

        // save entity field quantity into data base
        documentLine.persistBaseEntityValues();

        // Recalculate document values
        documentLine.calculateDocumentValues();

        refreshWasInspected();

        changeQuantity(selectedRow);

        // Only a selected, non-set promotion is realized, and only for in-promotion, non-gratis
        // lines outside modifyFreebies.
        if (_document.getIsSalesPromotionSelected() == 1 &&
            (_document.getIsSetPromotion() == 0))
        {

            boolean isInPromotion = documentLine.getIsInPromotion() == 1;

            if (isInPromotion)
            {
                Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[IS_NOT_GRATIS_COLUMN_INDEX]);

                if ((isNotGratis==null || isNotGratis==1) && !_isWhileModifyFreebies) // yes is not free of charge
                {
                    // realize the promotion the line belongs to
                    _document.realizeSalesPromotion(!_existsDiscountPercentColumnInLayout);

                    updatePromotionRows();
                }
            }


        }

        calculateIsNotCompliantColumn(selectedRow);

        calculateIsNotCompliantCategoryColumn(selectedRow);

        refreshQuantityTextColor(documentLine, selectedRow);

        // refreshAdapterOnly is a control call, so background threads skip it.
        if (!isRunAsyncTask())
        {
            this._control.refreshAdapterOnly();
        }
    }

    private void scheduleChangedBenefitsMessage()
    {
        // Each call cancels the pending post and schedules a new one 1000 ms later, so several
        // changes within a second give a single toast.
        if (!_disableMessage)
        {
            _handler.removeCallbacks(_runnable);
            _handler.postDelayed(_runnable, 1000);
        }
    }

    private void selectLastSelectedRow() throws Exception
    {
        // Selects the remembered item and handles its product again, connecting the combo except
        // at ProductInstance level.
        if (_lastSelectedItemId != null)
        {
            _control.getDataSource().setSelectedItemId(_lastSelectedItemId);

            // handle the selected product again to retrieve fields from the selected record
            handleSelectedProduct(this._detailLevel != DocumentDetailLevel.ProductInstance);

            _lastSelectedItemId = null;
        }
    }

    /**
     * Select product in datasource according to product id and / or threshold definition id.
     *
     * @param productId           Product id which should be selected.
     * @param thresholdDefinition Threshold definition according to which product should be selected.
     * @return True if product is found, otherwise false.
     */
    private boolean selectProductInDataSource(int productId, Integer thresholdDefinition) throws NumberFormatException
    {
        // The selection is cleared first, so a false result leaves nothing selected.
        boolean isProductFound = false;
        IDataSource dataSource = _control.getDataSource();

        if (dataSource != null)
        {
            dataSource.clearSelectedItems();
            IData dataset = dataSource.getItems();

            if (dataset != null)
            {
                DataTable dataTable = dataset.getData();

                if (dataTable != null)
                {
                    DataRowCollection rowCollection = dataTable.getRows();
                    Iterator<DataRow> dataRowIterator = rowCollection.fullIterator();

                    while (dataRowIterator.hasNext() && !isProductFound)
                    {
                        DataRow dataRow = dataRowIterator.next();

                        Integer currentProductId = dataRow.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
                        if (currentProductId != null && currentProductId == productId)
                        {
                            Integer SalesPromotionConditionThresholdDefinitionId =
                                    dataRow.getValueAsInt(_indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX]);

                            if ((thresholdDefinition == null && SalesPromotionConditionThresholdDefinitionId == null) ||
                                ((SalesPromotionConditionThresholdDefinitionId != null &&
                                  thresholdDefinition != null && thresholdDefinition.equals(SalesPromotionConditionThresholdDefinitionId))))
                            {
                                isProductFound = true;
                                dataSource.addSelectedItem(dataRow);
                            }
                        }
                    }
                }
            }
        }

        return isProductFound;
    }

    /**
     * Sets the attribute value in the data row.
     * @param row Data row.
     * @param attributeId Attribute id.
     * @param attributeValue Attribute value.
     * @throws Exception
     */
    private void setAttributeValue(DataRow row, int attributeId, AttributeValue attributeValue) throws Exception
    {
        // A null attribute value leaves the column unchanged.
        if(attributeValue != null)
        {
            String columnName = DynamicColumnsManager.getDynamicColumnMapping(ATTRIBUTE_ENTITY_ID, attributeId);

            String value = attributeValue.getDisplayValue();
            row.setValue(columnName, value);
        }
    }

    private void setInScopeTypeValue(DataRow row, int productScopeTypeId) throws Exception
    {
        // Only the first document scope of the type decides; without such a scope 0 is written.
        ProductScope scope = findScopeByType(productScopeTypeId);

        boolean inScope = false;

        if (scope != null)
        {
            Integer productId = row.getValueAsInt("ProductId");

            ProductScopeLineElement element = scope.getElementByProductId(productId);
            inScope = element != null;
        }

        String columnName = DynamicColumnsManager.getDynamicColumnMapping(PRODUCT_SCOPE_TYPE_ENTITY_ID, productScopeTypeId);

        row.setValue(columnName, inScope ? 1 : 0);

    }

    private void setMandatoryFilter()
    {
        // Runs once per cancel of the summarizing dialog; the static flag is reset even when
        // applying the filter fails.
        if (BottomButtonsInDocumentSummarizingDialogExtension.WasCancelClicked)
        {
            try
            {
                ProductScopeCompliant prodcutScopeCompliant = new ProductScopeCompliant(_control, _document);

                prodcutScopeCompliant.setMandatoryFilter();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
            finally
            {
                BottomButtonsInDocumentSummarizingDialogExtension.WasCancelClicked = false;
            }
        }
    }

    private void setMergedView() throws Exception
    {
        // One-list view: availability columns are shown according to the set view,
        // AvailabilityQuantity may become a checkable column, the availability document is
        // ensured, editability is computed and the selected product handled.
        boolean showInventoryQuantityColumn = _document.isWorkingOnInventory();
        boolean isSetView = _document.getIsSetPromotion() == 1;

        _control.setColumnVisibility("AvailabilityName", isSetView);

        _control.setColumnVisibility("AvailabilityUnit", true, false, false);
        _control.setColumnVisibility("AvailabilityQuantity", true, false, false);
        _control.setColumnVisibility("AvailabilityInventoryQuantity", true);
        _control.setColumnVisibility("Availability", isSetView);

        _control.setColumnVisibility("IsInStock", true, showInventoryQuantityColumn);

        DocumentDefinition documentDefinition = _document.getDocumentDefinition();


        Integer availabilityPresentationModeId = documentDefinition.getAvailabilityPresentationModeId();

        // The OneListWithAvailabilityQuantity mode swaps the boolean Availability column for a
        // checkable text column over AvailabilityQuantity at the same position.
        if (availabilityPresentationModeId == AvailabilityPresentationMode.OneListWithAvailabilityQuantity.getValue() )
        {
            _control.setColumnVisibility("AvailabilityQuantity", true, true, true);

            IColumnInfo availabilityColumn = null;

            for (Iterator<IColumnInfo> iterator = _control.getColumnIterator();
                 iterator.hasNext() && (availabilityColumn == null); )
            {
                IColumnInfo col = iterator.next();

                if ((col.getFieldMapping().equals("Availability")) && (col.getFieldType() == FieldType.Bool))
                {
                    availabilityColumn = col;
                }
            }

            if (availabilityColumn != null)
            {
                CheckableTextColumn newColumn =
                        createCheckableTextColumn(availabilityColumn);

                List<IColumnInfo> columns = _control.getColumns();

                int index = columns.indexOf(availabilityColumn);

                columns.remove(index);
                columns.add(index, newColumn);
            }
        }

        _control.updateAvailableFilters();

        _control.refreshColumns();

        _control.setSkipSetCheckboxFormRestriction(true);

        if (!isSetView)
        {
            if (_document.getCanRealizeAvailabiltityCheckDocument() == 1)
            {
                if (_document != null && _document.getRelatedAvailabilityCheckDocument() == null)
                {
                    createAvailabilityDocument();
                }
                else
                {
                    if (_availabilityDocumentProductListService == null)
                    {
                        initializeAvailabilityChceckDocument();
                    }
                }
            }
        }

        AvailabilityCheckDocument availabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();
        boolean isDocumentEditable = _document.isEditableDocument();
        boolean isAvailabilityEditable = availabilityCheckDocument != null && availabilityCheckDocument.isEditableDocument();
        boolean isEditable = isDocumentEditable || isAvailabilityEditable;

        // Availability columns are editable only if the availability document is, while the list
        // itself stays editable.
        if (!isSetView)
        {
            _control.setColumnEditable("Availability", isAvailabilityEditable);
            _control.setColumnEditable("AvailabilityQuantity", isAvailabilityEditable);
        }

        _control.setEditable(true);

        _control.setKeyboardAlwaysVisible(isEditable || _document.isEditableDocument());

        _document.setUIBasicDocumentView(true);

        handleSelectedProduct();
    }

    private void setupAvailabilityCheck() throws Exception
    {
        if (_oneListPresentation)
        {
            setMergedView();
        }
        else
        {
            switchView(true);
        }
    }

    private void setupBudgetStateColumn() throws Exception
    {
        // Runs only for documents using budgets with a selected budget type; the BudgetState index
        // is looked up once for all rows.
        createIdxTable();

        Integer budgetTypeId = _document.getSelectedBudgetValueEditionVisibilityParamValue();

        if (_document.usesBudgets() && budgetTypeId != null)
        {
            IDataSource dataSource = _control.getDataSource();

            if (dataSource != null)
            {
                DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

                if (dataRowCollection != null)
                {
                    int budgetStateIdx = dataRowCollection.getColumnIndex("BudgetState");

                    Iterator<DataRow> iterator = dataRowCollection.iterator();

                    while (iterator.hasNext())
                    {
                        DataRow row = iterator.next();

                        setupBudgetStateColumnForRow(row, budgetStateIdx);
                    }
                }

            }
        }
    }

    private void setupBudgetStateColumnForRow(DataRow row, Integer budgetStateIdx) throws Exception
    {
        // Converts the budget pseudo value into the row's unit. The row's change listener is
        // detached while writing, so the budget write does not count as an edit; rows without a
        // BudgetState column are skipped.
        Integer productId = row.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
        Integer productCatalogEntryId = row.getValueAsInt(_indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX]);
        Integer unitId = row.getValueAsInt(_indexTable[UNIT_ID_COLUMN_INDEX]);

        if (budgetStateIdx == null)
        {
            budgetStateIdx = row.getTable().getColumns().getColumnIndex("BudgetState");
        }

        if (budgetStateIdx > -1)
        {
            BigDecimal budgetStatePseudo = _document.getSelectedBudgetStateInPseudoValuesForProduct(productId, row);
            BigDecimal budgetState = null;

            if (budgetStatePseudo != null && productCatalogEntryId != null && unitId != null)
            {
                loadUnitsCache();
                ProductUnit unit = _document.getUnitFromCache(productCatalogEntryId, unitId);
                budgetState = UnitCalculator.quanityFromPseudoQuantity(budgetStatePseudo, unit);
            }

            IDataRowChanged dataRowChanged = row.getDataRowChanged();

            row.setDataRowChanged(null);
            row.setValue(budgetStateIdx.intValue(), budgetState);
            row.setDataRowChanged(dataRowChanged);
        }
    }

    /**
     * Setup promotion related filters.
     *
     * @throws Exception
     */
    private void setupFilterForPromotion() throws Exception
    {
        boolean isPromotionRealization = _document.getIsSalesPromotionSelected() == 1;

        _control.setColumnVisibility("IsInPromotion",
                                     !isPromotionRealization,
                                     isPromotionRealization);
    }

    /**
     * Setup filters based on compliant.
     *
     * @throws Exception
     */
    private void setupFiltersFromProductScopes() throws Exception
    {
        // Obligatory and NotCompliant filters appear with a scope action or when they are default
        // filters; Listing appears when the document allows it or it is a default filter.
        if (_control != null && _document != null)
        {
            ProductScopeAction productScopeAction = _document.getProductScopeAction();

            boolean isNoAction = productScopeAction == null || productScopeAction.equals(ProductScopeAction.NoAction);

            _control.setColumnVisibility("IsObligatory", true, !isNoAction || _control.isDefaultFilter("IsObligatory"));

            boolean isListingFilterAvailable = _document.isListingFilterAvailable();
            _control.setColumnVisibility("IsListing", true, isListingFilterAvailable || _control.isDefaultFilter("IsListing"));

            _control.setColumnVisibility("IsNotCompliant", true, !isNoAction || _control.isDefaultFilter("IsNotCompliant"));

            setupFilterForPromotion();

            _control.updateAvailableFilters();
        }
    }

    private void setupInListingFilter() throws Exception
    {
        // Applied once, and only when the listing filter is available, the document is no set
        // promotion and no suggested realization runs; it keeps rows whose IsListing is "1".
        if (!_isListingFilterCreated && _document.isListingFilterAvailable() && _document.getIsSetPromotion() == 0
            && !_document.isProcessingSuggestedPromotionRealization())
        {
            FilterValue filterValue = new FilterValue(Collections.singletonList("1"));
            _control.setFilterValue("IsListing", FilterOperation.IsContainedIn, filterValue);
            _control.applyFilters();

            _isListingFilterCreated = true;
        }
    }

    /**
     * Konfiguruje filtry : Listingowe oraz Obowiązkowe.
     */
    private void setupIsListingAndIsObligatoryFilters()
    {
        // The map keeps insertion order, so items appear as yes, no, then planned when scheduling
        // scopes exist.
        IColumnInfo isObligatoryColumn = _control.findFilterColumn("IsObligatory");
        IColumnInfo isListingColumn = _control.findFilterColumn("IsListing");
        Map<String, String> tmp = new LinkedHashMap<>();
        tmp.put(YES_FILTER_VALUE, YES_FILTER_VALUE_NAME);
        tmp.put(NO_FILTER_VALUE, NO_FILTER_VALUE_NAME);

        if (_document.isAnyProductScopeWithScheduling())
        {
            tmp.put(PLANNED_FILTER_VALUE, PLANNED_FILTER_VALUE_NAME);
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
     * Ustawia pola listy produktów na podstawie linii tymczasowych.
     */
    private void setupLinesByInterimLines() throws Exception
    {
        // Each row with an interim line is selected and given the interim unit before its line is
        // created, so the line takes that unit; the interim quantity is then persisted as pseudo
        // quantity.
        if (_basicDocumentLineRepository == null)
        {
            _basicDocumentLineRepository = (BasicDocumentLineRepository)RepositoryFactory.getInstance().
                    getEntityRepository(EntityType.BasicDocumentLine.getValue());
        }

        List<BasicDocumentLineInterim> interimLineCollection = _basicDocumentLineRepository.findBasicDocumentLineInterimCollection(_document.getDocumentInterimId());

        if (interimLineCollection != null)
        {
            DataRowCollection dataRowCollection = this.getDataRowCollection();
            IDataSource dataSource = _control.getDataSource();
            Integer productCatalogEntryId;
            Integer unitId;

            for (DataRow dataRow : dataRowCollection)
            {
                productCatalogEntryId = dataRow.getValueAsInt(_indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX]);

                BasicDocumentLineInterim interimLine = this.findInterimLine(interimLineCollection, productCatalogEntryId);

                //jeśli istnieje linia tymczasowa dla pozycji.
                if (interimLine != null)
                {
                    dataSource.clearSelectedItems();
                    dataSource.addSelectedItem(dataRow);

                    //ustawienie produktu.
                    unitId = interimLine.getUnitId();
                    dataRow.setValue(_indexTable[UNIT_ID_COLUMN_INDEX], unitId);
                    handleSelectedProduct();

                    //ustawienie ilości.
                    BasicDocumentLineEx selectedLine = _document.getSelectedLine();
                    selectedLine.setPseudoQuantity(interimLine.getQuantity());
                    selectedLine.persist();
                }
            }

            dataSource.clearSelectedItems();
        }
    }

    //region Toasty

    /**
     * Pokazuje informacje o zmianie korzyści.
     */
    private void showChangedBenefitsMessage(String message)
    {
        // The toast is built once and reused, so later calls show the first message passed in.
        if (_changedBenefitsToast == null)
        {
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
        label.setCompoundDrawablePadding(INFO_TEXT_PADDING * 2);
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
        // Needs a sales promotion with content, whose name follows the prefix.
        information.setGravity(Gravity.CENTER, 0, 0);

        Label label = new Label(_control.getContext());

        StringBuilder messageBuilder = new StringBuilder(PROMOTIONAL_DOCUMENT_TEXT);
        messageBuilder.append(" - ");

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
        // Yes applies the supplier change under narrowing. No drops the pending scopes and
        // restores the previous supplier with the supplier callback detached, so the restore does
        // not start the check again.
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
                _tmpScopes = null;

                Integer previousSupplierId = _document.getPreviousSupplierPartySummaryId();

                if (previousSupplierId != null)
                {
                    OnValueChanged supplierChanged = _document.getOnSupplierChanged();

                    _document.setOnSupplierChanged(null);
                    _document.setSupplierPartySummaryId(previousSupplierId);
                    _document.setOnSupplierChanged(supplierChanged);

                    selectLastSelectedRow();
                }

                return true;
            }
        });

        dialog.setCancelButtonText(NO_TEXT);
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
        // Yes continues to the inventory question when that check failed as well, otherwise
        // applies the change; No behaves as in the inventory dialog.
        MessageDialog dialog = new MessageDialog();
        dialog.createDialog(_control.getContext(), WARNING_TEXT, SUPPLIER_CHANGE_TEXT);
        dialog.setActionButtonText(YES_TEXT);
        dialog.setActionButtonListener(new OnClickListener()
        {
            @Override
            public boolean onClick(View v) throws Exception
            {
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
                _tmpScopes = null;

                Integer previousSupplierId = _document.getPreviousSupplierPartySummaryId();

                if (previousSupplierId != null)
                {
                    OnValueChanged supplierChanged = _document.getOnSupplierChanged();

                    _document.setOnSupplierChanged(null);
                    _document.setSupplierPartySummaryId(previousSupplierId);
                    _document.setOnSupplierChanged(supplierChanged);

                    selectLastSelectedRow();
                }

                return true;
            }
        });

        dialog.setCancelButtonText(NO_TEXT);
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
        // Fills AvailabilityInventoryQuantity, icon, colour and IsInStock for rows of the
        // availability list, read through this list's _indexTable, so both lists must share column
        // positions.
        initializeAvailabilityChceckDocument();

        AvailabilityCheckDocument availabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();

        Map<Integer, BigDecimal> inventoryQuantityInPseudoUnitForProduct = inventoryEntryRepository
                .findQuantityForProductInPseudoUnit(availabilityCheckDocument, inventoryTypeId, inventoryEntityId,
                        inventoryEntityElementId);

        DataRowCollection availabilityCollection = _availabilityDocumentProductListService.getDataRowCollection();

        Iterator<DataRow> iterator = availabilityCollection.fullIterator();

        while (iterator.hasNext())
        {
            DataRow dataRow = iterator.next();

            Integer productCatalogEntryId = dataRow.getValueAsInt(_indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX]);
            Integer productId = dataRow.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
            Integer productInstanceId = dataRow.getValueAsInt(_indexTable[PRODUCT_INSTANCE_ID_COLUMN_INDEX]);
            Integer unitId = dataRow.getValueAsInt(_indexTable[UNIT_ID_COLUMN_INDEX]);
            BigDecimal entryLogQuantity = dataRow.getValueAsReal(_indexTable[QUANTITY_COLUMN_INDEX]);
            if (entryLogQuantity == null)
            {
                entryLogQuantity = BigDecimal.ZERO;
            }

            BigDecimal inventoryPseudoQuantity;

            if (productInstanceId != null)
            {
                inventoryPseudoQuantity = inventoryQuantityInPseudoUnitForProduct.get(productInstanceId);
            }
            else
            {
                inventoryPseudoQuantity = inventoryQuantityInPseudoUnitForProduct.get(productId);
            }

            BigDecimal inventoryQuantity = getQuantityForProduct(productCatalogEntryId, unitId, inventoryPseudoQuantity);

            dataRow.setValue(_indexTable[AVAILABILITY_INVENTORY_QUANTITY_COLUMN_INDEX], inventoryQuantity);
            dataRow.setValue(_indexTable[INVENTORY_QUANTITY_ICON_ID_COLUMN_INDEX], 1355);

            changeQuantityTextColor(dataRow, entryLogQuantity, inventoryQuantity);

            if (inventoryQuantity.compareTo(BigDecimal.ZERO) == 0)
            {
                dataRow.setValue(_indexTable[IS_IN_STOCK_COLUMN_INDEX], 0);
            }
            else
            {
                dataRow.setValue(_indexTable[IS_IN_STOCK_COLUMN_INDEX], 1);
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
        // Looks up the pseudo inventory by instance id or product id, converts it into the row's
        // unit and writes quantity, icon, pseudo value, colour and stock flag. With no entry,
        // quantity and pseudo value are 0 and IsInStock is 0.
        BigDecimal inventoryQuantityInPseudoUnit;
        BigDecimal inventoryQuantity;

        BigDecimal value;

        if (productInstanceId != null)
        {
            value = inventoryQuantityInPseudoUnitForProduct.get(productInstanceId);
        }
        else
        {
            value = inventoryQuantityInPseudoUnitForProduct.get(productId);
        }

        if (value == null)
        {
            inventoryQuantityInPseudoUnit = BigDecimal.ZERO;
            inventoryQuantity = BigDecimal.ZERO;
        }
        else
        {
            inventoryQuantityInPseudoUnit = value;

            Integer productCatalogEntryId = dataRow.getValueAsInt(_indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX]);
            inventoryQuantity = getQuantityForProduct(productCatalogEntryId, unitId, inventoryQuantityInPseudoUnit);
        }

        BigDecimal entryLogQuantity = dataRow.getValueAsReal(_indexTable[QUANTITY_COLUMN_INDEX]);

        if (entryLogQuantity == null)
        {
            entryLogQuantity = BigDecimal.ZERO;
        }

        dataRow.setValue(_indexTable[INVENTORY_QUANTITY_COLUMN_INDEX], inventoryQuantity);
        dataRow.setValue(_indexTable[INVENTORY_QUANTITY_ICON_ID_COLUMN_INDEX], 1355);
        dataRow.setValue(_indexTable[INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_INDEX], inventoryQuantityInPseudoUnit);

        if (_document.getIsRelatedAvailabilityDocument() == 1 && _oneListPresentation)
        {
            dataRow.setValue(_indexTable[AVAILABILITY_INVENTORY_QUANTITY_COLUMN_INDEX], inventoryQuantity);
        }

        changeQuantityTextColor(dataRow, entryLogQuantity, inventoryQuantity);

        if (inventoryQuantity.compareTo(BigDecimal.ZERO) == 0)
        {
            dataRow.setValue(_indexTable[IS_IN_STOCK_COLUMN_INDEX], 0);
        }
        else
        {
            dataRow.setValue(_indexTable[IS_IN_STOCK_COLUMN_INDEX], 1);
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
        // Finds the first line with the row's catalog entry; an IsNotCompliant of 0 marks it
        // compliant, 1 not compliant.
        Integer productCatalogEntryId = dataRow.getValueAsInt(_indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX]);
        BasicDocumentLine selectedLine = null;

        for (Iterator<BasicDocumentLine> lines = _document.getLines().iterator(); lines.hasNext() && selectedLine == null; )
        {
            BasicDocumentLine item = lines.next();

            if (productCatalogEntryId.equals(item.getProductCatalogEntryId()))
            {
                selectedLine = item;
            }
        }

        if (selectedLine != null)
        {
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
        // Sets each gratis row's quantity from its line's benefit, preferring the user-modified
        // quantity, with rewrites disabled.
        DataRowCollection rows = this.getDataRowCollection();

        for (DataRow row : rows)
        {
            Integer isNotGratis = row.getValueAsInt(_indexTable[IS_NOT_GRATIS_COLUMN_INDEX]);
            boolean isGratis = false;
            if (isNotGratis != null && isNotGratis == 0)
            {
                isGratis = true;
            }

            if (isGratis)
            {
                Integer productCatalogEntryId = row.getValueAsInt(_indexTable[PRODUCT_CATALOG_ENTRY_ID_COLUMN_INDEX]);
                Integer productId = row.getValueAsInt(_indexTable[PRODUCT_ID_COLUMN_INDEX]);
                Integer productInstanceId = row.getValueAsInt(_indexTable[PRODUCT_INSTANCE_ID_COLUMN_INDEX]);
                Integer salesPromotionConditionThresholdDefinitionId = row.getValueAsInt(_indexTable[SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_INDEX]);

                BasicDocumentLine basicDocumentLine = _document.getDocumentLine(productCatalogEntryId, productId, productInstanceId,
                        salesPromotionConditionThresholdDefinitionId);

                if (basicDocumentLine != null)
                {
                    SalesPromotionGiftBenefit benefit = basicDocumentLine.getSalesPromotionGiftBenefit();

                    if (benefit != null)
                    {
                        this.disableRewriteEntityValues();

                        row.setValue(_indexTable[QUANTITY_COLUMN_INDEX], benefit.getUserModifiedQuantity() != null ? benefit.getUserModifiedQuantity() :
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
        // Lines without a saved line show an empty quantity.
        BigDecimal quantity = selectedLine.getQuantity();

        row.setValue(_indexTable[QUANTITY_COLUMN_INDEX], !selectedLine.hasSaveLine() ? null : quantity);

        Integer unitId = selectedLine.getUnitId();
        row.setValue(_indexTable[UNIT_ID_COLUMN_INDEX], unitId);

        String unitName = selectedLine.getUnitName();
        row.setValue(_indexTable[UNIT_DATA_COLUMN_INDEX], unitName);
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
        // Updates a gratis row from its benefit definition and selects or creates the benefit's
        // line.
        IDataSource dataSource = _control.getDataSource();

        if (dataSource != null)
        {
            dataSource.clearSelectedItems();
            dataSource.addSelectedItem(row);

            SalesPromotionGiftBenefitDefinition definition = item.getDefinition();
            BasicDocumentLine newLine = _document.getDocumentLine(definition.getProductCatalogEntryId(), definition.getBenefitId(),
                    null, definition.getSalesPromotionConditionThresholdDefinitionId());

            if (newLine == null)
            {
                _document.createNewDocumentLine(item);
            }
            else
            {
                _document.setSelectedLine(newLine);
            }

            if (definition.getDiscount() != null)
            {
                BasicDocumentLineEx selectedLine = _document.getSelectedLine();

                if (selectedLine != null)
                {
                    selectedLine.setDiscountPercent(definition.getDiscount());
                }
            }

            row.setValue(_indexTable[IS_NOT_GRATIS_COLUMN_INDEX], 0);
            row.setValue(_indexTable[IS_EDITABLE_COLUMN_INDEX], 0);
            row.setValue(_indexTable[UNIT_ID_COLUMN_INDEX], definition.getUnitId());

            BigDecimal userModifiedQuantity = item.getUserModifiedQuantity();

            if (userModifiedQuantity == null)
            {
                userModifiedQuantity = item.getQuantity();
            }

            BigDecimal quantity = item.getQuantity();

            row.setValue(_indexTable[QUANTITY_COLUMN_INDEX], userModifiedQuantity != null ? userModifiedQuantity : quantity);
            row.setValue(_indexTable[UNIT_DATA_COLUMN_INDEX], definition.getUnitName());

            this.refreshListAdapter();
        }
    }

    /**
     * Aktualizuje tekst filtru "Sprawdzone" dla wyselekcjonowanych wierszy.
     */
    private void updateWasInspectedFilter() throws Exception
    {
        // Recomputes the queued rows once filters are about to apply, then empties both sets;
        // nothing happens when nothing is queued.
        if (!_rowsToRefreshWasInscpectedFilter.isEmpty())
        {
            for (DataRow row : _rowsToRefreshWasInscpectedFilter)
            {
                refreshSeletedPositionFilterColumnValue(row);
            }

            _rowsToRefreshWasInscpectedFilter.clear();
            _editingRowCollection.clear();
        }
    }

}
