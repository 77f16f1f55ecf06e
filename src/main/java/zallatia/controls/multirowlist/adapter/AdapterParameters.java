/*
 * Holds every setting and callback that a multi-row list adapter is built with, as public fields
 * filled by one constructor call. The constructor copies each argument into its field with no
 * checks, except that a null context action presentation type becomes LongClick. Final fields are
 * fixed once the object is built, while the non-final ones can be reassigned by any holder
 * afterwards. Four fields, groupColumnMapping, sortColumnType, isGrouping and
 * hideHeaderInPrintMode, are never set here and keep Java's null or false until assigned from
 * outside.
 */
package zallatia.controls.multirowlist.adapter;

import android.content.Context;
import android.view.View.OnClickListener;
import android.widget.AdapterView;

import zallatia.common.ColumnType;
import zallatia.common.FilterOperation;
import zallatia.common.IColoringThresholdLoader;
import zallatia.common.IColumnInfo;
import zallatia.common.SortDirection;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.multirowlist.OrderListController;
import zallatia.controls.multirowlist.PresentationType;
import zallatia.controls.multirowlist.swipemenu.ContextActionPresentationType;
import zallatia.datasource.IDataSource;

import java.util.List;

/**
 * Implements the memberless IAdapterParameters, so code that holds this object by that interface
 * type reaches none of these fields without a cast.
 */
public class AdapterParameters implements IAdapterParameters
{
    public final Context context;
    /**
     * The caller's list reference is stored as given, so this object and the caller share the same
     * list instance.
     */
    public final List<IColumnInfo> columnList;
    /**
     * Nullable Integer and non-final, so a holder can swap the action button image after
     * construction; null is a legal value here.
     */
    public Integer actionButtonImageId;
    public final Integer slaveActionButtonImageId;
    public final Integer imageCollectionItemHeight;
    /**
     * Non-final, unlike most of the mapping strings, so the grouping column can be changed after
     * the parameters are built.
     */
    public String groupBy;
    /**
     * Not assigned by the constructor, so it stays null until a holder sets it.
     */
    public String groupColumnMapping;
    public final String technicalRowMapping;
    public final String isRowEditableMapping;
    public boolean multiChoiceCheckBoxEnabled;
    public boolean showSelector;
    public final PresentationType presentation;
    public final IDataSource dataSource;
    public final IBinaryService binaryDataProvider;
    public final IBinaryService businessBinaryDataProvider;
    public final AdapterView.OnItemClickListener itemClick;
    public final AdapterView.OnItemLongClickListener itemLongClick;
    public final OnClickListener itemActionButtonClick;
    public final OnClickListener onImageClicked;
    public OnClickListener onImageColumnClicked;
    public final Integer binarySourceTypeId;
    public final String rowBackgroundColorMapping;
    public final String actionButtonInvisibilityMapping;
    public final Integer nameColumnWidthInColumnPresentation;
    public final String groupingLevelMapping;
    public final String groupingParentMapping;
    public String columnLayoutColumnMapping;
    public Boolean showActionButtonSeparator;
    /**
     * Primitive int, while the matching constructor parameter is an Integer that gets unboxed on
     * assignment.
     */
    public final int listStyle;
    public final OnClickListener selectedItemCancelButtonClicked;
    public boolean showListButtons;
    public String mainColumnMapping;
    public OnValueChanged sectionsChanged;
    public boolean centerVerticalContent;
    public String greyedOutMapping;
    /**
     * Not assigned by the constructor, so it starts as null.
     */
    public ColumnType sortColumnType;
    /**
     * The Ascending initializer runs first, but the constructor then assigns the sortDirection
     * argument as given, so the stored value is whatever the caller passed, null included.
     */
    public SortDirection sortDirection = SortDirection.Ascending;
    /**
     * Neither of these two flags is assigned by the constructor, so both start as false.
     */
    public boolean isGrouping;
    public boolean hideHeaderInPrintMode;
    public boolean hasContextMenu;
    public String contextMenuMapping;
    public final String isEditFromRestrictionEditableMapping;
    public final boolean isPrintMode;
    public final String actionButtonActivityMapping;
    public final String actionButtonIconMapping;
    public final Integer actionButtonWidth;
    public final String rightSideRowDrawableMapping;
    public String rowStyleMapping;
    public boolean showListButtonsOnTheSectionTop;
    public OrderListController orderListController;
    public String overGroupBy;
    public Integer sectionActionButtonImageId;
    public final OnClickListener sectionActionButtomClick;
    /**
     * Filled from the constructor's coloringThresholdLoader parameter; only the field name carries
     * the leading underscore.
     */
    public final IColoringThresholdLoader _coloringThresholdLoader;
    public ContextMenu contextMenuForSwipeMenu;
    /**
     * Non-null right after construction because of the LongClick default, though as a public
     * non-final field it can be reassigned later.
     */
    public ContextActionPresentationType contextActionPresentationType;
    public boolean displayWeekNumbers;
    public boolean clickable;
    public int componentPresentationTypeId;
    public OnServerRuleCheck onServerRuleCheck;
    /**
     * Package-private and final, so only classes in this package can read it and nothing can
     * change it after construction.
     */
    final FilterOperation autoCompleteFilterOperation;

    /**
     * All arguments are positional and many share a type, such as the long run of String mappings
     * and the OnClickListener callbacks, so two swapped arguments still compile and silently land
     * in the wrong fields; callers must follow this exact order.
     */
    public AdapterParameters(Context context, List<IColumnInfo> columnList, Integer actionButtonImageId,
                             Integer slaveActionButtonImageId, Integer imageCollectionItemHeight,
                             String groupBy, String technicalRowMapping, String isRowEditableMapping,
                             boolean multiChoiceCheckBoxEnabled, boolean showSelector, PresentationType presentation,
                             IDataSource dataSource, IBinaryService binaryDataProvider, IBinaryService businessBinaryDataProvider,
                             AdapterView.OnItemClickListener itemClick, AdapterView.OnItemLongClickListener itemLongClick,
                             OnClickListener itemActionButtonClick, OnClickListener onImageClicked,
                             OnClickListener onImageColumnClicked, Integer binarySourceTypeId,
                             String rowBackgroundColorMapping, String actionButtonInvisibilityMapping,
                             Integer nameColumnWidthInColumnPresentation, String groupingLevelMapping,
                             String groupingParentMapping, String columnLayoutColumnMapping,
                             Boolean showActionButtonSeparator, Integer listStyle, OnClickListener selectedItemCancelButtonClicked,
                             boolean showListButtons, String mainColumnMapping, OnValueChanged sectionsChanged,
                             boolean centerVerticalContent, String greyedOutMapping, SortDirection sortDirection,
                             boolean hasContextMenu, String contextMenuMapping, String actionButtonActivityMapping,
                             String actionButtonIconMapping, Integer actionButtonWidth, String isEditFromRestrictionEditableMapping,
                             boolean isPrintMode, String rightSideRowDrawableMapping, String rowStyleMapping,
                             boolean showListButtonsOnTheSectionTop, OrderListController orderListController,
                             String overGroupBy, Integer sectionActionButtonImageId, OnClickListener sectionActionButtomClick,
                             IColoringThresholdLoader coloringThresholdLoader, ContextMenu contextMenuForSwipeMenu,
                             ContextActionPresentationType contextActionPresentationType, boolean displayWeekNumbers,
                             boolean clickable, int componentPresentationTypeId, OnServerRuleCheck onServerRuleCheck,
                             FilterOperation autoCompleteFilterOperation)
    {
        this.context = context;
        this.columnList = columnList;
        this.actionButtonImageId = actionButtonImageId;
        this.slaveActionButtonImageId = slaveActionButtonImageId;
        this.imageCollectionItemHeight = imageCollectionItemHeight;
        this.groupBy = groupBy;
        this.technicalRowMapping = technicalRowMapping;
        this.isRowEditableMapping = isRowEditableMapping;
        this.multiChoiceCheckBoxEnabled = multiChoiceCheckBoxEnabled;
        this.showSelector = showSelector;
        this.presentation = presentation;
        this.dataSource = dataSource;
        this.binaryDataProvider = binaryDataProvider;
        this.businessBinaryDataProvider = businessBinaryDataProvider;
        this.itemClick = itemClick;
        this.itemLongClick = itemLongClick;
        this.itemActionButtonClick = itemActionButtonClick;
        this.onImageClicked = onImageClicked;
        this.onImageColumnClicked = onImageColumnClicked;
        this.binarySourceTypeId = binarySourceTypeId;
        this.rowBackgroundColorMapping = rowBackgroundColorMapping;
        this.actionButtonInvisibilityMapping = actionButtonInvisibilityMapping;
        this.nameColumnWidthInColumnPresentation = nameColumnWidthInColumnPresentation;
        this.groupingLevelMapping = groupingLevelMapping;
        this.groupingParentMapping = groupingParentMapping;
        this.columnLayoutColumnMapping = columnLayoutColumnMapping;
        this.showActionButtonSeparator = showActionButtonSeparator;
        // Auto-unboxing happens here, so a null listStyle argument throws NullPointerException and
        // aborts construction.
        this.listStyle = listStyle;
        this.selectedItemCancelButtonClicked = selectedItemCancelButtonClicked;
        this.showListButtons = showListButtons;
        this.mainColumnMapping = mainColumnMapping;
        this.sectionsChanged = sectionsChanged;
        this.centerVerticalContent = centerVerticalContent;
        this.greyedOutMapping = greyedOutMapping;
        // Replaces the Ascending initializer unconditionally, so passing null leaves the field
        // null.
        this.sortDirection = sortDirection;
        this.hasContextMenu = hasContextMenu;
        this.contextMenuMapping = contextMenuMapping;
        this.actionButtonActivityMapping = actionButtonActivityMapping;
        this.actionButtonIconMapping = actionButtonIconMapping;
        this.actionButtonWidth = actionButtonWidth;
        this.isEditFromRestrictionEditableMapping = isEditFromRestrictionEditableMapping;
        this.isPrintMode = isPrintMode;
        this.rightSideRowDrawableMapping = rightSideRowDrawableMapping;
        this.rowStyleMapping = rowStyleMapping;
        this.showListButtonsOnTheSectionTop = showListButtonsOnTheSectionTop;
        this.orderListController = orderListController;
        this.overGroupBy = overGroupBy;
        this.sectionActionButtonImageId = sectionActionButtonImageId;
        this.sectionActionButtomClick = sectionActionButtomClick;
        this._coloringThresholdLoader = coloringThresholdLoader;
        this.contextMenuForSwipeMenu = contextMenuForSwipeMenu;
        this.autoCompleteFilterOperation = autoCompleteFilterOperation;

        // A null argument falls back to LongClick; any non-null value is kept as passed.
        if (contextActionPresentationType == null)
            this.contextActionPresentationType = ContextActionPresentationType.LongClick;
        else
            this.contextActionPresentationType = contextActionPresentationType;

        this.displayWeekNumbers = displayWeekNumbers;
        this.clickable = clickable;
        this.componentPresentationTypeId = componentPresentationTypeId;
        this.onServerRuleCheck = onServerRuleCheck;
    }
}
