/*
 * Abstract mediator that ties a MultiRowList control to its component. setObjectProperty turns
 * configured attribute values into control settings or into fields that later steps read.
 * initialize wires the control's events to passActionToComponent, builds the columns, formula
 * columns and data sources, and attaches the back-button handler. doAction runs component actions
 * against the list, and getComponentData copies the list's current state into EntityData for other
 * components. State such as the image repository id, keyboard id and select-if-only flag must be
 * set through setObjectProperty before initialize, a BindKeyboard action or a data load reads it.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnsData;
import zallatia.common.FilterOperation;
import zallatia.common.FilterSpecification;
import zallatia.common.FilterValue;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IContainerWindow;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.RefreshManager;
import zallatia.common.SortCriteria;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.component.Action;
import zallatia.common.component.Component;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.BinaryFile;
import zallatia.common.files.IBinaryFile;
import zallatia.common.layout.LayoutData;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnSorted;
import zallatia.controls.gallery.GalleryView;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.PresentationType;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.controls.multirowlist.swipemenu.ContextActionPresentationType;
import zallatia.controls.multirowlist.swipemenu.OnSwipeListener;
import zallatia.controls.multirowlist.swipemenu.SwipeMenuLayout;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.CommandExecutingInfo;
import neon.core.component.DataSourceProvider;
import neon.core.component.FormulaColumnManager;
import neon.core.component.ObservableActionType;
import neon.core.component.providers.ImageCollectionProvider;
import neon.core.entity.EntityElementPermissionManager;
import neon.core.entity.EntityType;
import neon.core.entity.Images;
import neon.core.repository.RepositoryKeyLoadParameter;
import neon.core.repository.RepositoryKeyLoadRepository;
import neon.core.rules.RuleApplier;
import neon.core.service.UserPreferences;

/**
 * Subclasses inherit the control wiring. _control is always treated as a MultiRowList, so
 * getControl and setObject cast it without checking.
 */
public abstract class ComponentMultiRowListBaseMediator extends ComponentControlContainerObjectMediator
{
    /**
     * Field name read from the ListProperties entity by loadListProperties on refresh; a true
     * value there hides the sort/filter menu.
     */
    private static final String HideFilterOptionsEntityFieldMapping = "HideFilterOptions";
    /**
     * Field name in the ListProperties entity whose non-empty value replaces the header text on
     * refresh.
     */
    private static final String TextEntityFieldMapping = "Text";
    /**
     * Entity whose ActionValue field carries the row id for a Click action in performListClick.
     */
    private static final Entity DefaultContainerActionEntity = EntityType.DefaultContainerAction.getEntity();

    /**
     * Instance copy of the ListProperties entity used only by loadListProperties; getComponentData
     * fetches the entity again instead.
     */
    private final Entity ListPropertiesEntity = EntityType.ListProperties.getEntity();

    /**
     * Set by the KeyboardComponentId property; the default 0 means no keyboard, and setupKeyboard
     * then does nothing.
     */
    private int _keyboardComponentId;

    /**
     * Stays null unless the ImageCollectionRepositoryId property is set; initialize builds the
     * image collection data source only when it is non-null.
     */
    private Integer _imageCollectionRepositoryId;
    /**
     * Last data passed to refresh. The OnRefresh handler gives it to the custom extension's
     * afterAction, so it reflects the most recent refresh request.
     */
    private EntityData _refreshData;

    /**
     * When set, afterRefresh scrolls the list to the section whose value in this column is "1".
     */
    private String _goToSectionValueColumnMapping;

    /**
     * Container resolved for the LongClick action when the swipe menu is enabled. While it is
     * null, swipe starts leave the swipe menu untouched.
     */
    private IContainer _contextMenuContainer;
    /**
     * Conditions that the LongClick data must meet before a row's swipe menu is enabled in
     * refreshContextMenuContainer.
     */
    private List<EntityFieldCommandCondition> _contextMenuCommandConditions;

    /**
     * When true, a data load that yields exactly one row selects and clicks that row.
     */
    private boolean _selectIfOnly;

    /**
     * Opt-in flag. Only when it is set does a reload triggered by the refresh manager raise
     * _refreshManagerExecuted.
     */
    private boolean _notifyExtensionaAfterCheckingRefreshManager;
    /**
     * Raised by checkRefreshManager and cleared by the next OnRefresh callback, which then sends
     * the extra Refresh notification and the refresh-manager action.
     */
    private boolean _refreshManagerExecuted;

    /**
     * Built on each image click and reported by getComponentData; it keeps the last clicked image
     * until another click replaces it.
     */
    private Images _images;

    /**
     * Holds the columns that carry a ColumnFormula attribute. initialize rebuilds it, and each
     * data load evaluates it against the rows.
     */
    private FormulaColumnManager formulaColumnManager = new FormulaColumnManager();

    /**
     * Offers the action to doCommonAction first. Only when that declines is the action dispatched
     * by ActionType, and any type not listed here throws a translated exception.
     */
    @Override
    public void doAction(Action action, EntityData actionData) throws Exception
    {
        MultiRowList control = getControl();

        if (!doCommonAction(action, actionData))
        {
            ActionType componentActionType = ActionType.getType(action.getActionTypeId());

            switch (componentActionType)
            {
                case Refresh:
                    this.refresh(actionData);
                    break;
                case Sorted:
                    control.sort();
                    break;
                case Filtered:
                    control.filter();
                    break;
                // Accepted with no work, so ApplyClick does not fall into the default branch that
                // throws.
                case ApplyClick:
                    break;
                case BindKeyboard:
                    setupKeyboard();
                    break;
                case Click:
                    performListClick(actionData);
                    break;
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("04af9b7e-348d-4d91-9ebb-967d9735fc02", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    /**
     * Builds a fresh EntityData, which stays empty when there is no control. DataSource,
     * ColumnLayout, SelectedRows, PrimaryKeyElementList, RowCount and UpdateWindowTitle are always
     * written. ExcludedMappings, BarCodeScannerPattern, CurrentFilters, SortCriteria and Images
     * are written only when they have a value.
     */
    @Override
    public EntityData getComponentData() {

        EntityData result = new EntityData();

        MultiRowList multiRowList = getControl();

        if(multiRowList != null) {
            Entity entity = EntityType.ListProperties.getEntity();

            EntityField field = new EntityField(entity, "DataSource");
            result.setValue(field, getControl().getDataSource());

            //Images
            if(_images != null) {
                result.addEntityElement(_images.getEntity(), _images);
            }

            List<String> excludedMappings = multiRowList.getExcludedMappings();
            // An empty excluded-mappings list is left out, so readers see no ExcludedMappings
            // value rather than an empty list.
            if (excludedMappings.isEmpty() == false) {
                EntityField mappingsField = new EntityField(entity, "ExcludedMappings");
                result.setValue(mappingsField, excludedMappings);
            }

            EntityField columnLayoutField = new EntityField(entity, "ColumnLayout");
            result.setValue(columnLayoutField, multiRowList.getColumns());

            EntityField selectedRowsField = new EntityField(entity, "SelectedRows");
            result.setValue(selectedRowsField, multiRowList.getSelectedItems());

            String barCodeScannerPattern = multiRowList.getBarCodeScannerPattern();
            if (barCodeScannerPattern != null) {
                EntityField barCodeScannerPatternField = new EntityField(entity, "BarCodeScannerPattern");
                result.setValue(barCodeScannerPatternField, barCodeScannerPattern);
            }

            EntityField primaryKeyElementListField = new EntityField(entity, "PrimaryKeyElementList");
            result.setValue(primaryKeyElementListField, multiRowList.getPrimaryKeyElementList());

            EntityField rowCountField = new EntityField(entity, "RowCount");
            result.setValue(rowCountField, multiRowList.getRowsAmount());

            EntityField updateWindowTitleCountField = new EntityField(entity, "UpdateWindowTitle");
            result.setValue(updateWindowTitleCountField, multiRowList.getUpdateWindowTitle());

            //CurrentFilters
            EntityField currentFiltersField = new EntityField(entity, "CurrentFilters");
            Map<String, Map<FilterOperation, FilterValue>> filterMap = multiRowList.getFilterMap();
            if (filterMap != null && !filterMap.isEmpty()) {
                // Copies the outer map into a LinkedHashMap, keeping the column order. The inner
                // operation maps are put in as the same instances, so the copy is shallow.
                Map<String, Map<FilterOperation, FilterValue>> filterMapCopy = new LinkedHashMap<>();
                for (Map.Entry<String, Map<FilterOperation, FilterValue>> item : filterMap.entrySet()) {
                    String columnMapping = item.getKey();
                    Map<FilterOperation, FilterValue> value = item.getValue();
                    filterMapCopy.put(columnMapping, value);
                }
                result.setValue(currentFiltersField, filterMapCopy);
            }

            //SortCriteria
            EntityField sortCriteriaField = new EntityField(entity, "SortCriteria");
            String sortMapping = multiRowList.getSortMapping();
            SortDirection sortDirection = multiRowList.getSortDirection();
            boolean isGrouping = multiRowList.isGrouping();
            // SortCriteria is written only when both mapping and direction exist. For example,
            // mapping "Name" with a null direction writes nothing, even if grouping is on.
            if (sortMapping != null && sortDirection != null) {
                SortCriteria sortCriteria = new SortCriteria(sortMapping, sortDirection, isGrouping);
                result.setValue(sortCriteriaField, sortCriteria);
            }
        }

        return result;
    }

    /**
     * Casts the stored control; this fails with ClassCastException if anything other than a
     * MultiRowList was stored.
     */
    public MultiRowList getControl()
    {
        return (MultiRowList)_control;
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    /**
     * Lets the superclass handle the object first, then stores it as a MultiRowList. A different
     * control type therefore fails here with ClassCastException.
     */
    @Override
    public void setObject(Object objectToSet) throws LibraryException
    {
        super.setObject(objectToSet);
        _control = (MultiRowList)objectToSet;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        ((Component) getComponent()).addOnlyLastActionTypeId(ActionType.SetFiltersMap.getValue());
        ((Component) getComponent()).addOnlyLastActionTypeId(ActionType.SetSortCriteria.getValue());

        final MultiRowList control = getControl();

        // The parameterless initialize runs before any listener, column or data source is set up.
        initialize();

        // Each time the window becomes visible, the refresh manager is asked whether this
        // component needs a reload. If it does, the list reloads with its old context data.
        control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged() {
            @Override
            public void windowVisibilityChanged(boolean visible) throws Exception
            {
                if (visible)
                {
                    checkRefreshManager();
                }
            }
        });

        // Order matters here. The component gets Refresh, the extension gets _refreshData, and
        // then the list scrolls. Only after a reload started by the refresh manager is the flag
        // cleared, the extension notified again with the data source's context data, and the
        // refresh-manager action passed on. The flag is cleared before those calls, so an
        // exception thrown by them does not leave it set.
        control.setOnRefresh(new OnRefresh()
        {
            @Override
            public void refresh() throws Exception
            {
                passActionToComponent(ObservableActionType.Refresh);

                IComponentCustomExtension componentCustomExtension = getComponent().getComponentCustomExtension();
                if (componentCustomExtension != null) {
                    // isInvokingAfterActionExtensionDisabled returns true for Refresh, and this
                    // handler calls the extension's afterAction for it directly instead.
                    componentCustomExtension.afterAction(_refreshData, ObservableActionType.Refresh.getValue());
                }

                afterRefresh();

                if (_refreshManagerExecuted) {
                    _refreshManagerExecuted = false;

                    if (componentCustomExtension != null) {
                        componentCustomExtension.afterAction(control.getDataSource().getContextData(), ActionType.Refresh.getValue());
                    }

                    getComponent().getComponentObjectMediator().passRefreshManagerRefreshAction();
                }

            }
        });

        // This and the following listeners map one list event each onto one ObservableActionType
        // and pass it to the component unchanged; the row index is not used.
        control.setOnSelectedChanged(new OnSelectedChanged()
        {
            @Override
            public void selectedChanged() throws Exception
            {
                    passActionToComponent(ObservableActionType.Selected);
            }
        });

        control.setOnItemClicked(new OnItemClicked()
        {
            @Override
            public void itemClicked(int rowIndex) throws Exception
            {
                passActionToComponent(ObservableActionType.Click);
            }
        });

        control.setOnLongItemClicked(new OnItemClicked()
        {
            @Override
            public void itemClicked(int rowIndex) throws Exception
            {
                passActionToComponent(ObservableActionType.LongClick);
            }
        });

        control.setOnItemActionButtonClicked(new OnItemClicked()
        {
            @Override
            public void itemClicked(int rowIndex) throws Exception
            {
                passActionToComponent(ObservableActionType.ActionButtonClick);
            }
        });

        control.setOnFiltered(new OnFiltered()
        {
            @Override
            public void filtered() throws Exception
            {
                passActionToComponent(ObservableActionType.Filtered);
            }
        });

        control.setOnSorted(new OnSorted()
        {
            @Override
            public void sorted() throws Exception
            {
                passActionToComponent(ObservableActionType.Sorted);
            }
        });

        control.setOnApplyFilter(new OnApplyFilter()
        {
            @Override
            public void applyFilter() throws Exception
            {
                passActionToComponent(ObservableActionType.ApplyClick);
            }
        });

        // Runs rules, formula columns, permission checks and the optional auto-select after every
        // load of the data source.
        control.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded()
        {
            @Override
            public void afterDataSourceLoaded() throws Exception
            {
                afterControlDataSourceLoaded();
            }
        });

        // Expects the clicked image view's parent to be the row LinearLayout, two levels above
        // that a GalleryView, and the view tag to hold a BinaryFile. _images is filled before
        // ImageSelectClick is passed, so commands can read it through getComponentData. Failures
        // go to ExceptionHandler because the listener cannot throw.
        control.setOnImageClicked(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                try {
                    LinearLayout rowLayout = (LinearLayout) view.getParent();
                    GalleryView binaryDataCollection = (GalleryView) rowLayout.getParent().getParent();

                    BinaryFile binaryFile = (BinaryFile) view.getTag();
                    int imageId = binaryFile.getBinaryFileId();
                    String imageName = binaryFile.getName();
                    ArrayList<IBinaryFile> imageCollection = binaryDataCollection.getImageCollection();
                    Integer binaryDataSourceTypeId = binaryDataCollection.getBinarySourceTypeId();

                    _images = new Images(imageId, imageCollection, imageName, binaryDataSourceTypeId);

                    passActionToComponent(ObservableActionType.ImageSelectClick);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        });

        // Each swipe start rebuilds the context menu data for the swiped row and decides whether
        // that row may swipe; the end of a swipe needs no work.
        control.setOnSwipeListener(new OnSwipeListener() {
            @Override
            public void onSwipeStart(SwipeMenuLayout layout, int position) {
                try {
                    refreshContextMenuContainer(layout, position);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }

            @Override
            public void onSwipeEnd(SwipeMenuLayout layout, int position)
            {
            }
        });

        ImageCollectionProvider imageCollectionProvider = new ImageCollectionProvider();
        control.setImageCollectionProvider(imageCollectionProvider);

        // Column properties are required. These checks run after the listeners are attached, so a
        // failure leaves those listeners in place on the control.
        if (_properties == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("64e37a10-2a43-43b7-a5d7-6c19fca1a2d5", "Musisz podać kolumny dla listy wielowierszowej.", ContextType.Error));
        }

        if (!(_properties instanceof ComponentColumnProperties))
        {
            throw new LibraryException(Dictionary.getInstance().translate("577fcf84-4279-40c5-8c77-2f06a14c8a65", "Właściwości dla listy wielowierszowej muszą być typu kolumnowego.", ContextType.Error));
        }

        // -1 is passed to getColumnsData when there is no component or no container.
        int containerBaseViewId = -1;

        IComponent component = getComponent();
        if (component != null)
        {
            IContainer container = component.getContainer();

            if (container != null)
            {
                containerBaseViewId = container.getContainerBaseViewId();
            }
        }

        // The list gets a context menu only when the LongClick action has at least one command.
        // The swipe-menu container is prepared only if the control also has the swipe menu
        // enabled.
        if (component != null)
        {
            Map<Integer, ComponentActionCommandInfo> actionsCommands = component.getActionsCommands();

            if (actionsCommands.containsKey(ActionType.LongClick.getValue()))
            {
                ComponentActionCommandInfo actionInfo = actionsCommands.get(ActionType.LongClick.getValue());

                List<BigInteger> commandList = actionInfo.getCommandList();
                if (commandList != null && !commandList.isEmpty())
                {
                    control.setHasContextMenu(true);

                    if (control.isSwipeMenuEnabled()) {
                        prepareContextMenuContainer();
                    }
                }
            }
        }

        ComponentColumnProperties componentMultiRowListObjectProperties = (ComponentColumnProperties)_properties;

        ColumnsData columnsData = componentMultiRowListObjectProperties.getColumnsData(containerBaseViewId);

        // Columns the user has no permission for are removed before the collection reaches the
        // control.
        if (_onAddComponentColumnCollection != null)
        {
            _onAddComponentColumnCollection.removeColumnsWithoutPermission(columnsData);
        }

        control.addColumnCollection(columnsData);

        Collection<IColumnInfo> columnInfoList = columnsData.getColumnColumnInfoList();

        // The formula list is cleared and then rebuilt from the current columns, so running
        // initialize again does not add the same formula column twice.
        formulaColumnManager.clearFormulaColumnList();

        for(IColumnInfo columnInfo : columnInfoList)
        {
            ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();

            if(columnAttributes != null)
            {
                if (columnAttributes.getAttribute(ColumnAttributeType.ColumnFormula.getValue()) != null)
                {
                    formulaColumnManager.addFormulaColumns(columnInfo);
                }
            }
        }

        attachBackClickListener();

        // Layout id, sort and filter specifications come from the columns data; they are null when
        // there is none, and are passed to createDataSource.
        Integer componentColumnLayoutDefinitionId = null;
        List<SortSpecification> sortSpecification = null;
        List<FilterSpecification> filterSpecification = null;

        if (columnsData != null)
        {
            componentColumnLayoutDefinitionId = columnsData.getComponentColumnLayoutDefinitionId();

            sortSpecification = columnsData.getSortSpecification();
            filterSpecification = columnsData.getFilterSpecification();
        }

        control.setColoringThresholdLoader(_coloringThresholdLoader);

        // A null data source from createDataSource leaves the control's existing data source in
        // place.
        IDataSource dataSource = createDataSource(componentColumnLayoutDefinitionId, sortSpecification, filterSpecification);
        if (dataSource != null)
        {
            control.setDataSource(dataSource);
        }

        // Depends on ImageCollectionRepositoryId having been set through setObjectProperty before
        // initialize.
        if (_imageCollectionRepositoryId != null)
        {
            IDataSource imageCollectionDataSource = createImageCollectionDataSource(_imageCollectionRepositoryId);
            if (imageCollectionDataSource != null)
            {
                control.setImageCollectionDataSource(imageCollectionDataSource);
            }
        }

        // Layout properties are applied last, after columns and data sources exist.
        setLayoutProperties(controlContainer, layoutData);
    }

    /**
     * Reports Refresh as disabled because the OnRefresh handler calls the extension's afterAction
     * for it itself. Every other action type defers to the superclass.
     */
    @Override
    public boolean isInvokingAfterActionExtensionDisabled(int actionType) {
        boolean result;

        if (actionType == ObservableActionType.Refresh.getValue()) {
            result = true;
        } else {
            result = super.isInvokingAfterActionExtensionDisabled(actionType);
        }

        return result;
    }

    /**
     * Tells the parent component, if any, that RefreshSharedData is done, and only then runs the
     * superclass handling.
     */
    @Override
    public void passRefreshSharedDataAction() throws Exception
    {
        IComponent parentComponent = getParentComponent();

        if (parentComponent != null)
        {
            List<Integer> actionsDone = new ArrayList<>();
            actionsDone.add(ActionType.RefreshSharedData.getValue());

            parentComponent.onActionsDone(actionsDone);
        }

        super.passRefreshSharedDataAction();
    }

    /**
     * Must be enabled for a reload started by the refresh manager to produce the extra Refresh
     * notification in the OnRefresh handler.
     */
    public void setNotifyExtensionaAfterCheckingRefreshManager(boolean value) {
        _notifyExtensionaAfterCheckingRefreshManager = value;
    }

    /**
     * Attributes that setControlProperty handles never reach the switch. Attributes neither
     * handles are ignored. Numeric attributes throw NumberFormatException on text that is not a
     * number.
     */
    @Override
    public void setObjectProperty(int propertyId, String value) throws Exception {
        Attribute componentObjectPropertyType = Attribute.getType(propertyId);
        boolean isSet = setControlProperty(componentObjectPropertyType, value);

        if (!isSet)		{
            MultiRowList control = (MultiRowList)_control;

            switch (componentObjectPropertyType)
            {
                // Accepts "true" or "false" in any case; any other value must be numeric, and only
                // 1 hides the menu. For example, "TRUE" hides it, "0" shows it and "yes" throws.
                case HideSortFilterMenu:
                    if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
                    {
                        control.hideSortFilterMenu(Boolean.valueOf(value));
                    }
                    else
                    {
                        control.hideSortFilterMenu(Integer.valueOf(value) == 1);
                    }
                    break;
                case ListHeaderStyle:
                    control.setHeaderStyle(BackgroundStyle.getType(Integer.parseInt(value)));
                    break;
                case TextValue:
                    // The header text may gain the " (k)" suffix from addConfigurationInfo.
                    String headerText = addConfigurationInfo(value);
                    control.setHeaderText(headerText);
                    break;
                // Showing the list header may also hide the window title; see autoHideTitle.
                case ShowListHeader:
                    boolean showHeader = BooleanTools.getBooleanValue(value);
                    control.showHeader(showHeader);
                    autoHideTitle(showHeader);
                    break;
                case AutoSize:
                    control.setIsAutoHidden(BooleanTools.getBooleanValue(value));
                    break;
                case MultirowListButtonEnabled:
                    control.setActionButtonEnabled(BooleanTools.getBooleanValue(value));
                    break;
                case MultirowListButtonIcon:
                    control.setActionButtonBinaryDataId(Integer.parseInt(value));
                    break;
                case Presentation:
                    control.setPresentation(PresentationType.getType(Integer.parseInt(value)));
                    break;
                case GroupByMapping:
                    control.setGroupBy(value);
                    break;
                // Only stored here; it takes effect when a BindKeyboard action runs setupKeyboard.
                case KeyboardComponentId:
                    _keyboardComponentId = Integer.parseInt(value);
                    break;
                case TechnicalRowMapping:
                    control.setTechnicalRowMapping(value);
                    break;
                case Weight:
                    float weightValue = Float.parseFloat(value);
                    control.setWeight(weightValue);
                    break;
                case IsRowEditableMapping:
                    control.setIsRowEditableMapping(value);
                    break;
                // Only stored here; initialize reads it, so this property must be set before
                // initialize.
                case ImageCollectionRepositoryId:
                    _imageCollectionRepositoryId = Integer.parseInt(value);
                    break;
                case GalleryImageHeight:
                    int galleryImageHeight = Integer.parseInt(value);
                    control.setImageCollectionItemHeight(galleryImageHeight);
                    break;
                case DisableSelector:
                    boolean disableMultichoise = BooleanTools.getBooleanValue(value);
                    control.disableSelector(disableMultichoise);
                    break;
                // Read after every data load; changing it does not affect data already loaded.
                case SelectIfOnly:
                    _selectIfOnly = BooleanTools.getBooleanValue(value);
                    break;
                case BinaryDataSourceTypeId:
                    Integer typeId = Integer.parseInt(value);
                    control.setBinarySourceTypeId(typeId);
                    break;
                case BackgroundColorValueMapping:
                    control.setRowBackgroundColorMapping(value);
                    break;
                case DisableQuickSearch:
                    boolean disableQuickSearch = BooleanTools.getBooleanValue(value);
                    control.setDisableQuickSearch(disableQuickSearch);
                    break;
                case ExcludedMappings:
                    control.setExcludedMappings(value);
                    break;
                case ShowListRecordsCount:
                    boolean showListRecordsCount = BooleanTools.getBooleanValue(value);
                    control.setShowListRecordsCount(showListRecordsCount);
                    break;
                case EmptyInfoText:
                    control.setEmptyInfoText(value);
                    break;
                case MultiChoiceMode:
                    boolean isMultichoiceMode = BooleanTools.getBooleanValue(value);
                    control.setMultiChoiceCheckBoxEnabled(isMultichoiceMode);
                    break;
                case ActionButtonInvisibilityMapping:
                    control.setActionButtonInvisibilityMapping(value);
                    break;
                case NameColumnWidthInColumnPresentation:
                    int width = Integer.parseInt(value);
                    control.setNameColumnWidthInColumnPresentation(width);
                    break;
                // Used only after a refresh, for scrolling.
                case GoToSectionValueColumnMapping:
                    _goToSectionValueColumnMapping = value;
                    break;
                case GroupingLevelMapping:
                    control.setGroupingLevelMapping(value);
                    break;
                case GroupingParentMapping:
                    control.setGroupingParentMapping(value);
                    break;
                case SlaveLevelButtonIcon:
                    control.setSlaveActionButtonBinaryDataId(Integer.parseInt(value));
                    break;
                // Goes to the window title through setTitle, with the same configuration suffix as
                // the header text.
                case Title:
                    String title = addConfigurationInfo(value);
                    this.setTitle(title);
                    break;
                case ColumnLayoutColumnMapping:
                    control.setColumnLayoutColumnMapping(value);
                    break;
                case ShowActionButtonSeparator:
                    boolean showActionButtonSeparator = BooleanTools.getBooleanValue(value);
                    control.setShowActionButtonSeparator(showActionButtonSeparator);
                    break;
                case ShowBarcodeScanner:
                    boolean showBarcodeScanner = BooleanTools.getBooleanValue(value);
                    control.setShowBarcodeScanner(showBarcodeScanner);
                    break;
                case UpdateWindowTitle:
                    boolean updateTitle = BooleanTools.getBooleanValue(value);
                    control.setUpdateWindowTitle(updateTitle);
                    break;
                // Does nothing without an activity or action bar. Otherwise it expects the custom
                // view to be an IActionBarCustomView and treats the value as a binary image id
                // resolved through getDrawable.
                case IconInActionBar:
                    if(getActivity() != null) {
                        ActionBar actionBar = getActivity().getActionBar();
                        if(actionBar != null) {
                            IActionBarCustomView actionBarCustomView  = (IActionBarCustomView) actionBar.getCustomView();
                            int imageId = Integer.parseInt(value);
                            Drawable actionBarIco = getDrawable(imageId);
                            actionBarCustomView.setIcoImage(actionBarIco);
                        }
                    }
                    break;
                case IsEditFromRestrictionColumnMapping:
                    control.setIsEditFromRestrictionEditableMapping(value);
                    break;
                case PrintMode:
                    boolean printMode = BooleanTools.getBooleanValue(value);
                    control.setIsPrintMode(printMode);
                    break;
                case OverGroupByMapping:
                    control.setOverGroupBy(value);
                    break;
                // Integer.valueOf is unboxed to an int here, so a non-numeric value throws before
                // the lookup.
                case ContextActionPresentationType:
                    int contextActionPresentationTypeId = Integer.valueOf(value);
                    control.setContextActionPresentationType(ContextActionPresentationType.getType(contextActionPresentationTypeId));
                    break;
                default:
                    break;
            }
        }
    }

    public void setSelectIfOnly(boolean value)
    {
        this._selectIfOnly = value;
    }

    /**
     * actionData must not be null because loadListProperties reads from it. Header settings are
     * applied and the data remembered for the OnRefresh handler before the control reloads.
     */
    protected void refresh(EntityData actionData) throws Exception {
        MultiRowList control = getControl();

        loadListProperties(actionData);

        _refreshData = actionData;

        control.refresh(actionData);
    }

    /**
     * Null or empty values come back unchanged. Otherwise " (k)" is appended only when the
     * component has business configuration on and the user is the synchronization super user; for
     * example "Orders" becomes "Orders (k)".
     */
    @Nullable
    private String addConfigurationInfo(@Nullable String value) {
        if (value != null && !value.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder(1024);
            stringBuilder.append(value);

            boolean isSuperUser = UserPreferences.getInstance().getSynchronizationServerSuperUser();
            Component component = (Component) this.getComponent();
            boolean isBusinessConfigurationOn = component != null && component.getIsBusinessConfigurationOn();

            if (isBusinessConfigurationOn && isSuperUser) {
                stringBuilder.append(" (k)");
            }

            value = stringBuilder.toString();
        }

        return value;
    }

    /**
     * Runs after every data load, in this order: rules, formula columns (which then follow the rows' changes),
     * permission validation unless the data source extension is ignored, then optional auto-selection.
     */
    private void afterControlDataSourceLoaded() throws Exception
    {
        MultiRowList control = getControl();

        IDataSource dataSource = control.getDataSource();

        RuleApplier.ApplyRuleOnDataSourceWithContextEntity(dataSource, this);

        formulaColumnManager.evaluateRule(dataSource);
        formulaColumnManager.watchRows(dataSource);

        if (!control.isDatasourceExtensionIgnored()) {
            EntityElementPermissionManager.getCurrentPermissionExecutor().validateDataSource(dataSource);
        }

        if (_selectIfOnly) // selects and clicks the row when it is the only one
        {
            // The count comes from the whole row collection, while the row comes from the filtered
            // iterator. If a filter hides the single row, nothing is selected.
            DataRowCollection rows = control.getDataSource().getDataRowCollection();
            if (rows.size() == 1) {
                Iterator<DataRow> rowIterator = control.getDataSource().getDataRowCollection().filteredIterator().iterator();
                if (rowIterator.hasNext()) {
                    DataRow row = rowIterator.next();

                    // The row is added to the selection before the click, so the Click action that
                    // follows sees it as selected.
                    dataSource.addSelectedItem(row);
                    control.invokeRowClicked(-1);
                }
            }
        }
    }

    /**
     * Runs after every refresh callback while a section mapping is configured. The target value is
     * always the literal "1".
     */
    private void afterRefresh()
    {
        if (_goToSectionValueColumnMapping != null)
        {
            MultiRowList control = (MultiRowList)_control;
            control.scrollToSectionValue(_goToSectionValueColumnMapping, "1");
        }
    }

    /**
     * Assumes the control's context is an IActivity. On back press the list's own handler runs
     * first. If it does not consume the press, BackClick is passed only when the component has a
     * command for it. The returned true marks the press as handled.
     */
    private void attachBackClickListener() {
        final MultiRowList control = getControl();
        Context context = control.getContext();

        IActivity activity = (IActivity)(context);
        activity.setOnBackButtonPressed(new OnBackButtonPressed() {
            @Override
            public boolean pressed() throws Exception {
                boolean result = false;

                OnBackButtonPressed listBackButtonPressed = control.getOnBackButtonPressed();
                if (listBackButtonPressed != null) {
                    result = listBackButtonPressed.pressed();
                }

                if (!result) {
                    IComponent component = getComponent();
                    result = (component.isCommandForAction(ObservableActionType.BackClick.getValue()));
                    if (result) {
                        passActionToComponent(ObservableActionType.BackClick);
                    }
                }

                return result;
            }
        });
    }

    /**
     * Hides the window title only when this component is the container's own component, the header
     * is being shown, and the window is either not an IActivity or has a null or MultiRowList
     * content view. For example, a LinearLayout content view keeps the title. Passing false never
     * shows the title again.
     */
    private void autoHideTitle(Boolean showTitle)
    {
        IComponent component = getComponent();
        if (component != null)
        {
            IContainer container = component.getContainer();
            IContainerWindow containerWindow = container.getContainerWindow();
            int componentId = component.getComponentId();
            int containerComponentId = container.getComponentId();
            boolean isMainComponent = true;

            if (showTitle && container.getContainerWindow() instanceof IActivity)
            {
                IActivity activity = (IActivity) container.getContainerWindow();
                View view = activity.getContentView();
                isMainComponent = view == null || view instanceof MultiRowList;
            }

            if (componentId == containerComponentId && showTitle && isMainComponent)
            {
                containerWindow.showTitle(false);
            }
        }
    }

    /**
     * Reloads only when the refresh manager reports that this component needs it. The flag is
     * raised before the reload so the OnRefresh callback it triggers can see it.
     */
    private void checkRefreshManager() throws Exception
    {
        IComponent component = getComponent();
        RefreshManager refreshManager = RefreshManager.getInstance();

        if (refreshManager.componentNeedsReload(component))
        {
            MultiRowList list = getControl();

            if (_notifyExtensionaAfterCheckingRefreshManager) {
                _refreshManagerExecuted = true;
            }

            list.refreshWithOldContextData();
        }
    }

    /**
     * Loads the repository's primary keys up front and builds a DataSource from that identity and
     * key list, tagged with this component's id.
     */
    private IDataSource createImageCollectionDataSource(int repositoryId) throws Exception
    {
        IDataSource result;

        RepositoryKeyLoadRepository repositoryKeyLoadRepository = new RepositoryKeyLoadRepository();

        RepositoryKeyLoadParameter repositoryKeyLoadParameter = new RepositoryKeyLoadParameter(repositoryId);
        List<String> primaryKeys = repositoryKeyLoadRepository.load(repositoryKeyLoadParameter);

        RepositoryIdentity identity = new RepositoryIdentity(repositoryId);

        IComponent component = getComponent();

        int sourceId = component.getComponentId();
        result = new DataSource(identity, sourceId, DataSourceProvider.getInstance(), primaryKeys);

        return result;
    }

    /**
     * Depth-first search in child order, returning the first ContextMenu found and stopping the
     * scan of siblings once one is found. Returns null when there is none.
     */
    private ContextMenu findContextMenu(View view)
    {
        ContextMenu result = null;

        if (view instanceof ContextMenu)
        {
            result = (ContextMenu)view;
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; result == null && i < viewGroup.getChildCount(); i++)
            {
                View viewToCheck = viewGroup.getChildAt(i);
                result = findContextMenu(viewToCheck);
            }
        }

        return result;
    }

    /**
     * Returns null until prepareContextMenuContainer has set a container; otherwise it searches
     * the view of that container's root component.
     */
    private ContextMenu getContextMenu() throws Exception
    {
        ContextMenu result = null;

        if (_contextMenuContainer != null)
        {
            IComponent rootComponent = _contextMenuContainer.getContainerComponent();
            View rootView = (View) rootComponent.getComponentObjectMediator().getObject();
            result = findContextMenu(rootView);
        }

        return result;
    }

    /**
     * A true HideFilterOptions also switches the header to HeaderBright. A false value only shows
     * the menu and keeps the current style. A null or empty title leaves the header text as it is.
     */
    private void loadListProperties(EntityData data) throws LibraryException {
        MultiRowList control = this.getControl();

        Boolean hideFilterOptions = (Boolean) data.getValue(this.ListPropertiesEntity, ComponentMultiRowListBaseMediator.HideFilterOptionsEntityFieldMapping);
        if (hideFilterOptions != null) {
            control.hideSortFilterMenu(hideFilterOptions);

            if (hideFilterOptions) {
                control.setHeaderStyle(BackgroundStyle.HeaderBright);
            }
        }

        String title = (String) data.getValue(this.ListPropertiesEntity, ComponentMultiRowListBaseMediator.TextEntityFieldMapping);
        if (title != null && !title.isEmpty()) {
            control.setHeaderText(title);
        }
    }

    /**
     * ActionValue is parsed as a row id, so "42" clicks the row with id 42. Null data or an empty
     * value does nothing, and non-numeric text throws NumberFormatException.
     */
    private void performListClick(EntityData actionData) throws Exception {
        if (actionData != null) {
            String actionValue = (String) actionData.getValue(DefaultContainerActionEntity, "ActionValue");

            if (actionValue != null && !actionValue.isEmpty()) {
                Integer rowId = Integer.valueOf(actionValue);
                getControl().performFakeItemClickById(rowId);
            }
        }
    }

    /**
     * Resolves the LongClick target container and its conditions with no action parameters, then
     * hands the ContextMenu found inside that container to the list's swipe menu.
     */
    private void prepareContextMenuContainer() throws Exception
    {
        EntityData actionParameters = null;
        Pair<IContainer, List<EntityFieldCommandCondition>> containerForAction = getContainerAndConditionsForAction(ActionType.LongClick.getValue(), actionParameters);
        if (containerForAction != null)
        {
            _contextMenuContainer = containerForAction.first;
            _contextMenuCommandConditions = containerForAction.second;

            ContextMenu contextMenuForSwipeMenu = getContextMenu();
            getControl().setContextMenuForSwipeMenu(contextMenuForSwipeMenu);
        }
    }

    /**
     * Skipped for position -1 or when no container was prepared. Otherwise swiping is enabled only
     * for display items of type 1 whose row passes the LongClick conditions. That row becomes the
     * sole selection. The root container's static data is then set, extended and refreshed, each
     * step with data collected for its own action, before the swipe menu redraws.
     */
    private void refreshContextMenuContainer(SwipeMenuLayout swipeMenuLayout, int position) throws Exception
    {
        if (_contextMenuContainer != null && position > -1) {
            boolean swipeEnable = false;
            MultiRowList multiRowList = getControl();
            DataTableAdapter adapter = multiRowList.getCustomAdapter();

            if (adapter != null) {
                DisplayItem displayItem = (DisplayItem) adapter.getItem(position);

                if (displayItem != null && displayItem.getDisplayItemType() == 1) {
                    DataRow row = displayItem.getDataRow();

                    if (row != null) {
                        IDataSource dataSource = multiRowList.getDataSource();
                        dataSource.clearSelectedItems();
                        dataSource.addSelectedItem(row);

                        EntityData entityData = new EntityData();
                        entityData = getComponent().collectDataForAction(ActionType.LongClick.getValue(), entityData);

                        if (CommandExecutingInfo.isCommandConditionsFulfilled(_contextMenuCommandConditions, entityData)) {
                            swipeEnable = true;
                            IComponent rootComponent = _contextMenuContainer.getContainerComponent();

                            rootComponent.setStaticComponentData(entityData, false);
                            entityData = rootComponent.collectDataForAction(ActionType.AddDataToStaticData.getValue(), entityData);

                            Action actionAddDataToStaticData = new Action(ActionType.AddDataToStaticData.getValue());
                            rootComponent.doAction(actionAddDataToStaticData, entityData);
                            entityData = rootComponent.collectDataForAction(ActionType.RefreshStaticData.getValue(), entityData);

                            Action actionRefreshStaticData = new Action(ActionType.RefreshStaticData.getValue());
                            rootComponent.doAction(actionRefreshStaticData, entityData);

                            swipeMenuLayout.refreshSwipeMenu();
                        }
                    }
                }
            }

            // Every swipe on a valid position resets this, so rows that fail the conditions cannot
            // swipe.
            swipeMenuLayout.setSwipeEnable(swipeEnable);
        }
    }

    /**
     * An id of 0 means no keyboard is bound. A missing component throws LibraryException, and the
     * found component's object is expected to be a Keyboard.
     */
    private void setupKeyboard() throws Exception {
        if (_keyboardComponentId != 0) {
            IContainer container = getComponent().getContainer();
            IComponent component = container.getOriginalComponent(_keyboardComponentId);
            if (component == null) {
                throw new LibraryException(Dictionary.getInstance().translate("86735280-2f0d-408f-bc7d-2fec52d8b2d5", "Nie znaleziono komponentu klawiatury.", ContextType.Error));
            }
            ComponentObjectMediator keyboardMediator = component.getComponentObjectMediator();
            Keyboard keyboard = (Keyboard) keyboardMediator.getObject();
            MultiRowList control = getControl();
            control.setKeyboard(keyboard);
        }
    }
}
