/*
 * Turns the rows of a data source into child controls of one presentation type and places them
 * into a parent container. The types are tiles, tab pages, menu items, labels, plain buttons or
 * image-and-text option buttons. refresh sets the context data, loads the source, runs the create
 * method for the current type, reapplies stored visibility and then fires the refresh callback.
 * Most create methods keep the generated controls in a list, reuse them by position on later
 * passes, and only attach controls that have no parent yet; labels are rebuilt on every pass.
 * Every generated control except labels receives one shared click listener, which makes the
 * clicked control's data row the only selected item of the data source. Style and state values
 * stored before creation are applied to new controls, and several setters also push them to
 * controls that already exist.
 */
package zallatia.controls.multiplicator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnPermissionCheck;
import zallatia.common.SpannableTextUtils;
import zallatia.common.component.ComponentPresentationType;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IMultiplicationSupport;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageAndTextButton;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnAddControl;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.tab.Tab;
import zallatia.controls.tab.TabPage;
import zallatia.controls.tile.Tile;
import zallatia.controls.tilescrollview.TileScrollView;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Children passed to addControl are kept apart from the generated controls. Only tab pages and
 * tiles among them are ever shown, when createTabs or createTiles merge them into the container.
 */
public class ControlMultiplicator implements IControl, IColumnsComponent, IControlContainer,
        IDataSourceComponent {

    /**
     * Fixed column name from which tiles read their amount text, both when tiles are created and
     * when refreshAllTile updates them.
     */
    private static final String CountMapping = "Count";

    /**
     * Tiles always read their icon from this fixed column, not from the configurable icon mapping
     * that buttons and option buttons use.
     */
    private static final String DefaultIconMapping = "IconId";
    /**
     * Scaled spacing used for label padding, for the gap between a label and its trailing
     * drawable, and for the padding of the label panels.
     */
    private static final int CompoundDrawablePadding = DisplayMeasure.getInstance().scalePixelLength(10);
    /**
     * View tag key under which each generated tab page stores its DataRow; the tab change listener
     * reads it back to select that row.
     */
    private static final int DataRowTagKey = R.id.dataRow;
    /**
     * Length of the horizontal fading edge on the scroll view that holds the labels.
     */
    private static final int FadingLength = DisplayMeasure.getInstance().scalePixelLength(30);

    private final UUID _guid;
    private final Context _context;
    private final IBinaryService _binaryDataProvider;
    /**
     * Children added from outside through addControl; they are not styled, enabled or hidden by
     * the setters that loop over the generated controls.
     */
    private List<IControl> _additionalControls;
    /**
     * Works as a gate on top of the enabled flag: children are enabled only when both this and the
     * enabled flag are true.
     */
    private boolean _canBeEnabled;
    /**
     * Null means visibility was never set; refreshVisibility then skips reapplying it, and
     * isVisible reports false.
     */
    private Boolean _isVisible;
    private View.OnClickListener _onClickListener;
    private OnRefresh _refresh;
    private IControlContainer _container;
    private String _controlId;
    private ComponentPresentationType _controlType;
    /**
     * Generated controls in creation order. For buttons, menus, tabs, tiles and option buttons,
     * position in this list is the reuse slot on the next pass, while each control's own index
     * holds the data row it shows.
     */
    private List<IControl> _controlList;
    /**
     * Row index of the last clicked control or selected tab, or -1 before any selection.
     */
    private int _currentlySelectedIndex;
    private IDataSource _dataSource;
    /**
     * Integer ids parsed from the comma-separated exclusion setting; rows whose exclusion column
     * holds one of them get no control.
     */
    private List<Integer> _excludedControlsIdentifierList;
    private Object _value;
    private boolean _isEnable;
    private OnAfterDataSourceLoaded _afterDataSourceLoaded;
    private OnVisibleChanged _visibleChanged;
    private String _displayValueMapping;
    private String _excludedControlsIdentifiersColumnMapping;
    private String _iconMapping;
    private String _idMapping;
    private String _nameFieldFromPreviousValue;
    /**
     * A non-null value locks the enabled state so that later setEnabled calls are ignored.
     */
    private Boolean _hardEnabled;
    /**
     * A non-null value locks visibility so that later setVisible calls are ignored.
     */
    private Boolean _hardVisible;
    private boolean _isWrappedText;
    private Unit _width;
    private Unit _minHeight;
    private Unit _minWidth;
    private Drawable _labelCompoundDrawable;
    private Integer _textColor;
    private Float _textSize;
    private Integer _textStyle;
    /**
     * Scroll view built by createLabels; its parent panel is removed from the container on the
     * next label pass.
     */
    private HorizontalScrollView _horizontalScrollView;
    private Integer _backgroundColor;
    private OnAddControl _onAddControl;
    private Drawable _menuItemIcon;
    private boolean _isDatasourceExtensionIgnored;
    private boolean _windowVisibilityHandled;
    private boolean _isDashboardTile;
    private String _definitionOfMoveIds;
    /**
     * Parsed move definitions keyed by (previous status id, status id), holding the caption and an
     * optional icon id; built lazily by loadDefinitionOfMoveIdsMap.
     */
    private HashMap<Pair<Integer, Integer>, Pair<String, Integer>> _definitionOfMoveIdsMap;
    /**
     * Position of each move in the definition string, starting at 1; used as the view id by which
     * option buttons are sorted.
     */
    private HashMap<Pair<Integer, Integer>, Integer> _optionButtonOrders;
    private boolean _defaultSortEnabled;
    private OnWindowVisibilityChanged _windowVisibilityChanged;
    private OnPermissionCheck _onPermissionCheck;
    private String _permissionIdColumnMapping;
    /**
     * Permission answers by scope id for one create pass, so rows sharing a scope id query the
     * permission callback only once.
     */
    private Map<Integer, Boolean> _permissionCheckCache;
    private IControl.OnEnabledChanged _enabledChanged;
    private TabHost.OnTabChangeListener _tabChangeListener;

    /**
     * Starts with no selection (-1), wrapped tile text and the enabled gate open; the enabled flag
     * itself starts false until setEnabled or setHardEnabled is called.
     */
    public ControlMultiplicator(Context context, IBinaryService binaryDataProvider) {
        _guid = UUID.randomUUID();
        _additionalControls = new ArrayList<IControl>();
        _canBeEnabled = true;
        _controlList = new ArrayList<IControl>();
        _currentlySelectedIndex = -1;
        _excludedControlsIdentifierList = new ArrayList<Integer>();
        _isWrappedText = true;
        _context = context;
        _binaryDataProvider = binaryDataProvider;
        _permissionCheckCache = new HashMap<Integer, Boolean>();
    }

    /**
     * Combines the multiplicator's own identifier with a row id through
     * SpannableTextUtils.joinAsText and the '_' character; setupControlIdentifier uses it so each
     * generated child gets an identifier tied to its row.
     */
    public static String buildControlIdentifier(String controlId, Integer itemId) {
        return SpannableTextUtils.joinAsText(controlId, '_', itemId);
    }

    @Override
    public void addControl(IControl childControl, ControlLayoutInfo childInfo) throws Exception {
        _additionalControls.add(childControl);
    }

    @Override
    public void clear() {
        _additionalControls.clear();
    }

    @Override
    public Context getContext() {
        return _context;
    }

    @Override
    public Unit getControlHeight() {
        return null;
    }

    @Override
    public String getControlIdentifier() {
        return _controlId;
    }

    @Override
    public void setControlIdentifier(String controlId) {
        _controlId = controlId;
    }

    @Override
    public IControl getControlParent() {
        IControl parent = null;
        IControlContainer container = _container;
        if (container instanceof IControl) {
            parent = (IControl) container;
        }
        return parent;
    }

    public ComponentPresentationType getControlType() {
        return _controlType;
    }

    public void setControlType(ComponentPresentationType controlType) {
        _controlType = controlType;
    }

    @Override
    public Unit getControlWidth() {
        return _width;
    }

    /**
     * Returns the container's current page only when the container is a Tab and that page is one
     * of the generated pages; pages added through addControl are not in the generated list, so
     * they yield null.
     */
    public TabPage getCurrentTab() {
        TabPage result = null;
        if (_container instanceof Tab) {
            Tab tab = (Tab) _container;
            TabPage currentTab = tab.getCurrentPage();
            if (_controlList.contains(currentTab)) {
                result = currentTab;
            }
        }
        return result;
    }

    @Override
    public IDataSource getDataSource() {
        return _dataSource;
    }

    public void setDataSource(IDataSource dataSource) {
        _dataSource = dataSource;
    }

    public String getDisplayValueMapping() {
        return _displayValueMapping;
    }

    public void setDisplayValueMapping(String displayValueMapping) {
        _displayValueMapping = displayValueMapping;
    }

    public String getIconMapping() {
        return _iconMapping;
    }

    public void setIconMapping(String iconMapping) {
        _iconMapping = iconMapping;
    }

    public String getIdMapping() {
        return _idMapping;
    }

    public void setIdMapping(String idMapping) {
        _idMapping = idMapping;
    }

    public Drawable getMenuItemIcon() {
        return _menuItemIcon;
    }

    /**
     * The bitmap is wrapped in a BitmapDrawable because createMenus casts the stored icon back to
     * BitmapDrawable to pass the same bitmap to every menu item.
     */
    public void setMenuItemIcon(Bitmap bitmap) {
        _menuItemIcon = new BitmapDrawable(_context.getResources(), bitmap);
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    @Override
    public List<zallatia.data.DataRow> getSelectedItems() {
        return _dataSource.getSelectedItems();
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    public boolean isDatasourceExtensionIgnored() {
        return _isDatasourceExtensionIgnored;
    }

    public void setDatasourceExtensionIgnored(boolean datasourceExtensionIgnored) {
        _isDatasourceExtensionIgnored = datasourceExtensionIgnored;
    }

    public boolean isDefaultSortEnabled() {
        return _defaultSortEnabled;
    }

    public void setDefaultSortEnabled(boolean defaultSortEnabled) {
        _defaultSortEnabled = defaultSortEnabled;
    }

    @Override
    public boolean isEnabled() {
        return _isEnable;
    }

    @Override
    public void setEnabled(boolean isEnable) {
        if (_hardEnabled == null) {
            _isEnable = isEnable;
            if (_canBeEnabled) enable(_isEnable);
        }
    }

    @Override
    public boolean isVisible() {
        return !(_isVisible == null || _isVisible != true);
    }

    @Override
    public void setVisible(boolean visible) {
        if (_hardVisible == null) {
            try {
                _isVisible = visible;
                for (IControl control : _controlList) {
                    control.setVisible(visible);
                }
                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * New context data is applied and the source reloaded before controls are built, so the create
     * methods always read freshly loaded rows. With no data source the create step still runs, and
     * every create method dereferences the data source at its start.
     */
    public void refresh(EntityData contextData) throws Exception {
        if (_dataSource != null) {
            _dataSource.setContextData(contextData);
            refreshData();
        }
        // The control type must be set before refresh, because switching on a null enum throws
        // NullPointerException.
        switch (getControlType()) {
            case Tile:
                createTiles();
                break;
            case TabPage:
                createTabs();
                break;
            case MenuItem:
                createMenus();
                break;
            case Label:
                createLabels();
                break;
            case Button:
                createButtons();
                break;
            case ImageButton:
                createOptionButtons();
                break;
            // Presentation types without a create method stop the refresh with a LibraryException
            // whose translated message includes the type's value.
            default:
                String message = String.format(Dictionary.getInstance()
                                .translate("c472f74a-0a26-445c-8dcb-69ed9a102540",
                                        "Brak obsługi multiplikacji kontrolki o typie prezentacji %d",
                                        ContextType.Error),
                        getControlType().getValue());
                throw new LibraryException(message);
        }
        // Newly created controls start with their own visibility, so the stored visibility is
        // applied again over the whole generated list.
        refreshVisibility();
        if (_refresh != null) _refresh.refresh();
    }

    /**
     * Reloads the data source with the context data already set on it. Only tiles are rebuilt or
     * updated here; the other listed types reload data but keep their controls untouched, and
     * visibility is not reapplied.
     */
    public void refreshWithOldContextData() throws Exception {
        if (_dataSource != null) {
            refreshData();
        }
        switch (getControlType()) {
            case Tile:
                // With an id mapping, only the amounts of existing tiles are updated in place;
                // without one, the tiles are created again through the full tile pass.
                if (_idMapping != null){
                    refreshAllTile();
                } else {
                    createTiles();
                }
                break;
            case TabPage:
            case Label:
            case Button:
            case ImageButton:
                break;
            default:
                String message = String.format(Dictionary.getInstance()
                                .translate("c472f74a-0a26-445c-8dcb-69ed9a102540",
                                        "Brak obsługi multiplikacji kontrolki o typie prezentacji %d",
                                        ContextType.Error),
                        getControlType().getValue());
                throw new LibraryException(message);
        }
        if (_refresh != null) _refresh.refresh();
    }

    @Override
    public void removeControl(IControl childControl) {
        _additionalControls.remove(childControl);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        _backgroundColor = backgroundColor;
        for (IControl control : _controlList) {
            control.setBackgroundColor(backgroundColor);
        }
    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
        _canBeEnabled = canBeEnabled;
        if (_canBeEnabled) {
            enable(_isEnable);
        } else {
            enable(false);
        }
    }

    public void setDashboardTile(boolean isDashboardTile) {
        _isDashboardTile = isDashboardTile;
    }

    public void setDefinitionOfMoveIds(String definitionOfMoveIds) {
        _definitionOfMoveIds = definitionOfMoveIds;
    }

    /**
     * Parses a comma-separated list such as "3,5" into the ids 3 and 5. Null only clears the list;
     * an empty string or an entry with spaces or letters makes Integer.valueOf throw
     * NumberFormatException, leaving the list cleared or partly filled.
     */
    public void setExcludedControlsIdentifiers(String excludedControlsIdentifiers) {
        _excludedControlsIdentifierList.clear();
        if (excludedControlsIdentifiers != null) {
            String[] identifiersList = excludedControlsIdentifiers.split(",");
            for (String id : identifiersList) {
                _excludedControlsIdentifierList.add(Integer.valueOf(id));
            }
        }
    }

    public void setExcludedControlsIdentifiersColumnMapping(String excludedControlsIdentifiersColumnMapping) {
        _excludedControlsIdentifiersColumnMapping = excludedControlsIdentifiersColumnMapping;
    }

    /**
     * The old lock is cleared and setEnabled runs before the hard value is stored, so each call
     * applies the value and then locks it.
     */
    @Override
    public void setHardEnabled(Boolean isEnable) {
        _hardEnabled = null;
        setEnabled(isEnable);
        _hardEnabled = isEnable;
    }

    @Override
    public void setHardVisible(Boolean isVisible) {
        setVisible(isVisible);
        _hardVisible = isVisible;
    }

    /**
     * Only applied live when the type is Label, and then to every label; createLabels, by
     * contrast, gives the drawable to all labels but the last.
     */
    public void setLabelCompoundDrawable(Drawable drawable) {
        _labelCompoundDrawable = drawable;
        if (_controlType == ComponentPresentationType.Label) {
            for (IControl control : _controlList) {
                Label label = (Label) control;
                label.setCompoundDrawablePadding(CompoundDrawablePadding);
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, _labelCompoundDrawable, null);
            }
        }
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        for (IControl control : _controlList) {
            control.setMinHeight(minHeight);
        }
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        for (IControl control : _controlList) {
            control.setMinWidth(minWidth);
        }
    }

    public void setNameFieldFromPreviousValue(String nameFieldFromPreviousValue) {
        _nameFieldFromPreviousValue = nameFieldFromPreviousValue;
    }

    public void setOnAddControl(OnAddControl onAddControl) {
        _onAddControl = onAddControl;
    }

    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded afterDataSourceLoaded) {
        _afterDataSourceLoaded = afterDataSourceLoaded;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        _onClickListener = onClickListener;
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
        for (IControl control : _controlList) {
            control.setOnEnabledChanged(enabledChanged);
        }
    }

    public void setOnPermissionCheck(OnPermissionCheck onPermissionCheck) {
        _onPermissionCheck = onPermissionCheck;
    }

    public void setOnRefresh(OnRefresh refresh) {
        _refresh = refresh;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    }

    public void setOnTabChangeListener(TabHost.OnTabChangeListener listener) {
        _tabChangeListener = listener;
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
        for (IControl control : _controlList) {
            control.setOnVisibleChanged(visibleChanged);
        }
    }

    public void setOnWindowVisibilityChanged(OnWindowVisibilityChanged windowVisibilityChanged) {
        _windowVisibilityChanged = windowVisibilityChanged;
    }

    public void setParent(IControlContainer parent) {
        _container = parent;
    }

    public void setPermissionIdColumnMapping(String permissionIdColumnMapping) {
        _permissionIdColumnMapping = permissionIdColumnMapping;
    }

    /**
     * Only labels are updated live. For other types the color is applied only when option buttons
     * are created, and createLabels applies it to each new label.
     */
    public void setTextColor(int textColor) {
        _textColor = textColor;
        if (_controlType == ComponentPresentationType.Label) {
            for (IControl control : _controlList) {
                Label label = (Label) control;
                label.setTextColor(_textColor);
            }
        }
    }

    /**
     * Updated live only on labels; buttons and option buttons receive the size when they are first
     * created, so later changes do not reach them.
     */
    public void setTextSize(float textSize) {
        _textSize = textSize;
        if (_controlType == ComponentPresentationType.Label) {
            for (IControl control : _controlList) {
                Label label = (Label) control;
                label.setTextSize(_textSize);
            }
        }
    }

    /**
     * The style number is resolved to a typeface through FontManager; labels are updated live,
     * buttons and option buttons only at creation.
     */
    public void setTextStyle(int textStyle) {
        _textStyle = textStyle;
        if (_controlType == ComponentPresentationType.Label) {
            for (IControl control : _controlList) {
                Label label = (Label) control;
                label.setTypeface(FontManager.getInstance().getFont(_textStyle));
            }
        }
    }

    public void setWindowVisibilityHandled(boolean windowVisibilityHandled) {
        _windowVisibilityHandled = windowVisibilityHandled;
    }

    public void setWrappedText(boolean isWrappedText) {
        _isWrappedText = isWrappedText;
    }

    /**
     * After rotation the label strip is scrolled to its right end once 250 ms have passed, so the
     * last label stays in view after the new layout.
     */
    public void updateStateAfterOrientationChanged() {
        if (_controlType == ComponentPresentationType.Label && _horizontalScrollView != null) {
            _horizontalScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                    _horizontalScrollView.invalidate();
                }
            }, 250);
        }
    }

    public boolean windowVisibilityHandled() {
        // Becomes true after refreshAllTile has updated the tile amounts in place.
        return _windowVisibilityHandled;
    }

    /**
     * Rows are excluded only when both an exclusion column and a non-empty id list are set. For
     * example, with ids 3 and 5, a row whose column holds 5 returns false, and a row with a null
     * value there returns true.
     */
    private boolean canCreateControl(DataRow dataRow) {
        boolean result = true;
        if (_excludedControlsIdentifiersColumnMapping != null
                && !_excludedControlsIdentifierList.isEmpty()) {
            Integer identifierId = dataRow
                    .getValueAsInt(_excludedControlsIdentifiersColumnMapping);
            if (_excludedControlsIdentifierList.contains(identifierId)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Rows pass when no permission column is set or their scope id is null. Otherwise the callback
     * is asked once per scope id per pass; three rows with scope 12 cause a single call. The
     * callback must be set whenever a permission column mapping is set.
     */
    private boolean checkPermission(DataRow row) throws NumberFormatException {
        boolean result = true;
        if (_permissionIdColumnMapping != null) {
            Integer permissionScopeId = row.getValueAsInt(_permissionIdColumnMapping);
            if (permissionScopeId != null) {
                Boolean cacheResult = _permissionCheckCache.get(permissionScopeId);
                if (cacheResult == null) {
                    cacheResult = _onPermissionCheck.hasPermission(permissionScopeId);
                    _permissionCheckCache.put(permissionScopeId, cacheResult);
                }
                result = cacheResult;
            }
        }
        return result;
    }

    /**
     * The pair is looked up as (previous status, status), so direction matters: a definition
     * "1,2,Go" allows the move from 1 to 2 but not from 2 to 1. A missing definition or a null id
     * means no move.
     */
    private boolean checkStatusMove(Integer statusId, Integer prevStatusId) {
        boolean result = false;
        if (_definitionOfMoveIds == null || _definitionOfMoveIds.isEmpty()
                || statusId == null || prevStatusId == null) {
            return result;
        }
        loadDefinitionOfMoveIdsMap();
        result = _definitionOfMoveIdsMap.containsKey(Pair.create(prevStatusId, statusId));
        return result;
    }

    /**
     * Both a loaded item set and a parent container are required and throw LibraryException
     * otherwise; a container that is not a ViewGroup makes the method do nothing at all.
     */
    private void createButtons() throws Exception {
        if (_dataSource.getItems() == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "d43d216d-5c70-474b-bd34-c559ffbc18a1",
                    "Źródło danych nie może być nullem",
                    ContextType.Error));
        }
        if (_container == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "a34b4984-a112-41ec-b1e2-6c97bfa2a088",
                    "Kontener rodzica musi być ustawiony",
                    ContextType.Error));
        }
        if (_container instanceof ViewGroup) {
            DataTable table = _dataSource.getItems().getData();
            if (table != null) {
                DataRowCollection dataRowCollection = table.getRows();
                // An empty row set leaves any earlier buttons unchanged.
                if (dataRowCollection.fullSize() > 0) {
                    int displayValueColumnIndex = dataRowCollection.getColumnIndex(_displayValueMapping);
                    int iconColumnIndex = -1;
                    // Stays -1 when no icon mapping is set.
                    if (_iconMapping != null) iconColumnIndex = dataRowCollection.getColumnIndex(_iconMapping);
                    int currentlySelectedUnitIdColumnIndex = dataRowCollection.getColumnIndex(_idMapping);
                    Button button;
                    int buttonPosition = 0;
                    DataRow dataRow;
                    int dataRowIndex = 0;
                    for (Iterator<DataRow> iterator = dataRowCollection.iterator();
                         iterator.hasNext(); dataRowIndex++) {
                        dataRow = iterator.next();
                        if (canCreateControl(dataRow)) {
                            // A control already at this position from an earlier pass is reused,
                            // and only its index, content and identifier are rewritten. New
                            // controls are appended.
                            if (buttonPosition < _controlList.size()) {
                                button = (Button) _controlList.get(buttonPosition);
                            } else {
                                button = new Button(_context);
                                button.setOnClickListener(_onControlClickListener);
                                button.setOnWindowVisibilityChanged(_windowVisibilityChanged);
                                if (_textSize != null) button.setTextSize(_textSize);
                                if (_textStyle != null) button.setTypeface(FontManager
                                        .getInstance().getFont(_textStyle));
                                _controlList.add(button);
                            }
                            buttonPosition++;
                            // The index is the row's position among all rows, excluded ones
                            // included. With rows 0, 1 and 2 and row 1 excluded, the two buttons
                            // get indexes 0 and 2, which is what the click listener needs to fetch
                            // the right row.
                            button.setIndex(dataRowIndex);
                            String caption = dataRow.getValueAsString(displayValueColumnIndex);
                            button.setTextValue(caption);
                            Integer icon = dataRow.getValueAsInt(iconColumnIndex);
                            if (icon != null) {
                                Bitmap bitmap = _binaryDataProvider.getBitmap(icon);
                                BitmapDrawable drawable = null;
                                if (bitmap != null) {
                                    // Marks the bitmap as 160 dpi, the Android baseline density,
                                    // so the drawable is scaled relative to the baseline.
                                    bitmap.setDensity(160);
                                    drawable = new BitmapDrawable(bitmap);
                                }
                                button.setCompoundDrawablePadding(0);
                                button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                            }
                            setupControlIdentifier(dataRow, currentlySelectedUnitIdColumnIndex, button);
                            // Layout properties are set through the callback only for buttons that
                            // are not yet attached, so reused buttons keep their earlier layout.
                            if (button.getParent() == null && _onAddControl != null) {
                                _onAddControl.setLayoutProperties(button);
                            }
                        }
                    }
                    // Iterates over a copy of the generated list; each unattached button is added
                    // at its list position, and attached ones are left in place.
                    List<IControl> controls = new ArrayList<IControl>(_controlList);
                    for (int i = 0; i < controls.size(); i++) {
                        Button control = (Button) controls.get(i);
                        if (control.getParent() == null) {
                            ControlLayoutInfo layoutInfo = new ControlLayoutInfo(i, null);
                            _container.addControl(control, layoutInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the other types, labels are rebuilt from scratch on each pass. Item data, a container
     * and a ViewGroup container are required, otherwise a LibraryException is thrown.
     */
    private void createLabels() throws Exception {
        if (_dataSource.getItems() == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "d43d216d-5c70-474b-bd34-c559ffbc18a1",
                    "Źródło danych nie może być nullem",
                    ContextType.Error));
        }
        if (_container == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "a34b4984-a112-41ec-b1e2-6c97bfa2a088",
                    "Kontener rodzica musi być ustawiony",
                    ContextType.Error));
        }
        if (!(_container instanceof ViewGroup)) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "5a1f710a-f2c6-46e0-a048-ca283ac9ec58",
                    "Niewłaściwy typ kontenera rodzica",
                    ContextType.Error));
        }
        DataTable table = _dataSource.getItems().getData();
        if (table != null) {
            DataRowCollection dataRowCollection = table.getRows();
            // Labels are built only for more than one row; a single row or none leaves the
            // previous strip untouched.
            if (dataRowCollection.fullSize() > 1) {
                int displayValueColumnIndex = dataRowCollection.getColumnIndex(_displayValueMapping);
                int currentlySelectedUnitIdColumnIndex = dataRowCollection.getColumnIndex(_idMapping);
                int imagesCounter = 0;
                int imagesCount = dataRowCollection.fullSize();
                // The scroll view's parent is the border panel from the previous pass; removing it
                // from the container drops the whole old strip before the list is cleared.
                if (_horizontalScrollView != null && _horizontalScrollView.getParent() instanceof IControl) {
                    _container.removeControl((IControl) _horizontalScrollView.getParent());
                }
                _controlList.clear();
                Label label;
                DataRow dataRow;
                for (Iterator<DataRow> iterator = dataRowCollection.iterator(); iterator.hasNext(); ) {
                    dataRow = iterator.next();
                    if (!canCreateControl(dataRow)) continue;
                    label = new Label(_context);
                    String text = dataRow.getValueAsString(displayValueColumnIndex);
                    label.setText(text);
                    label.setGravity(Gravity.CENTER);
                    if (_textSize != null) {
                        label.setTextSize(_textSize);
                    }
                    if (_textColor != null) {
                        label.setTextColor(_textColor);
                    }
                    if (_backgroundColor != null) {
                        label.setBackgroundColor(_backgroundColor);
                    }
                    if (_textStyle != null) {
                        label.setTypeface(FontManager.getInstance().getFont(_textStyle));
                    }
                    setupControlIdentifier(dataRow, currentlySelectedUnitIdColumnIndex, label);
                    // The comparison uses the full row count. With three rows and none excluded,
                    // labels 0 and 1 get left padding and the trailing drawable, while label 2
                    // gets padding on both sides and requests focus.
                    if (imagesCounter < imagesCount - 1) {
                        label.setPadding(CompoundDrawablePadding, 0, 0, 0);
                        if (_labelCompoundDrawable != null) {
                            label.setCompoundDrawablePadding(CompoundDrawablePadding);
                            label.setCompoundDrawablesWithIntrinsicBounds(null, null, _labelCompoundDrawable, null);
                        }
                    } else {
                        label.setPadding(CompoundDrawablePadding, 0, CompoundDrawablePadding, 0);
                        label.requestFocus();
                    }
                    _controlList.add(label);
                    imagesCounter++;
                }
                // Builds a vertical border panel at container position 0. It holds a horizontally
                // scrolling panel with the labels in order, and below it, at position 1, a panel
                // with a separator line.
                if (imagesCounter > 0) {
                    Panel borderPanel = new Panel(_context);
                    borderPanel.setOrientation(LinearLayout.VERTICAL);
                    ControlLayoutInfo layoutInfo = new ControlLayoutInfo(0, null);
                    _container.addControl(borderPanel, layoutInfo);
                    _horizontalScrollView = new HorizontalScrollView(_context);
                    _horizontalScrollView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    _horizontalScrollView.setFillViewport(true);
                    _horizontalScrollView.setHorizontalScrollBarEnabled(false);
                    _horizontalScrollView.setHorizontalFadingEdgeEnabled(true);
                    _horizontalScrollView.setFadingEdgeLength(FadingLength);
                    borderPanel.addView(_horizontalScrollView);
                    Panel container = new Panel(_context);
                    container.setOrientation(LinearLayout.HORIZONTAL);
                    container.setPadding(0, CompoundDrawablePadding, 0, CompoundDrawablePadding);
                    _horizontalScrollView.addView(container);
                    int counter = 0;
                    for (IControl control : _controlList) {
                        layoutInfo = new ControlLayoutInfo(counter, null);
                        container.addControl(control, layoutInfo);
                        counter++;
                    }
                    Panel controlsPanel = new Panel(_context);
                    controlsPanel.setOrientation(LinearLayout.HORIZONTAL);
                    controlsPanel.setPadding(CompoundDrawablePadding, 0, CompoundDrawablePadding, 0);
                    layoutInfo = new ControlLayoutInfo(1, null);
                    borderPanel.addControl(controlsPanel, layoutInfo);
                    VerticalSpacer verticalSpacerControl = new VerticalSpacer(_context,
                            DividerStyle.LightGreyAboutProgramSeparatorLine);
                    layoutInfo = new ControlLayoutInfo(0, null);
                    controlsPanel.addControl(verticalSpacerControl, layoutInfo);
                    // Scrolling is posted so that it runs after the new views have been laid out,
                    // when the scroll view knows its content width.
                    _horizontalScrollView.post(new Runnable() {
                        public void run() {
                            _horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                        }
                    });
                }
            }
        }
    }

    /**
     * Requires item data and a container and throws LibraryException otherwise; unlike buttons, no
     * ViewGroup check is made. Rows must pass both the permission check and the exclusion check.
     */
    private void createMenus() throws Exception {
        if (_dataSource.getItems() == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "d43d216d-5c70-474b-bd34-c559ffbc18a1",
                    "Źródło danych nie może być nullem",
                    ContextType.Error));
        }
        if (_container == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "a34b4984-a112-41ec-b1e2-6c97bfa2a088",
                    "Kontener rodzica musi być ustawiony",
                    ContextType.Error));
        }
        DataTable table = _dataSource.getItems().getData();
        if (table != null) {
            int dataRowIndex = 0;
            DataRowCollection dataRowCollection = table.getRows();
            Iterator<DataRow> iterator = dataRowCollection.iterator();
            MenuItem menuItem;
            int menuItemPosition = 0;
            DataRow dataRow;
            int displayValueColumnIndex;
            // The permission cache is emptied before and after the pass, so answers never carry
            // over between refreshes.
            _permissionCheckCache.clear();
            displayValueColumnIndex = dataRowCollection.getColumnIndex(_displayValueMapping);
            for (; iterator.hasNext(); dataRowIndex++) {
                dataRow = iterator.next();
                boolean permissionResult = checkPermission(dataRow);
                if (canCreateControl(dataRow) && permissionResult) {
                    if (menuItemPosition < _controlList.size()) {
                        menuItem = (MenuItem) _controlList.get(menuItemPosition);
                    } else {
                        menuItem = new zallatia.controls.menu.MenuItem(_context);
                        menuItem.setOnClickListener(_onControlClickListener);
                        menuItem.setOnVisibleChanged(_visibleChanged);
                        if (_backgroundColor != null) menuItem
                                .setBackgroundColor(_backgroundColor);
                        // New menu items are made visible at once; reused items keep their
                        // listeners and visibility and only get a new index, name and icon.
                        menuItem.setVisible(true);
                        _controlList.add(menuItem);
                    }
                    menuItemPosition++;
                    menuItem.setIndex(dataRowIndex);
                    String caption = dataRow.getValueAsString(displayValueColumnIndex);
                    menuItem.setName(caption);
                    if (_menuItemIcon != null) {
                        Bitmap bitmap = ((BitmapDrawable) _menuItemIcon).getBitmap();
                        menuItem.setImage(bitmap);
                    }
                }
            }
            // Unattached menu items are added to the container at their list position; items that
            // already have a parent stay where they are.
            List<IControl> controls = new ArrayList<IControl>(_controlList);
            ControlLayoutInfo layoutInfo;
            for (int i = 0; i < controls.size(); i++) {
                menuItem = (MenuItem) controls.get(i);
                if (menuItem.getControlParent() == null) {
                    layoutInfo = new ControlLayoutInfo(i, 1);
                    _container.addControl(menuItem, layoutInfo);
                }
            }
            _permissionCheckCache.clear();
        }
    }

    /**
     * Builds one option button for each row whose status is a defined move from a single previous
     * status. Item data and a container are required; a container that is not a ViewGroup makes
     * the method do nothing.
     */
    private void createOptionButtons() throws Exception {
        if (_dataSource.getItems() == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "d43d216d-5c70-474b-bd34-c559ffbc18a1",
                    "Źródło danych nie może być nullem",
                    ContextType.Error));
        }
        if (_container == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "a34b4984-a112-41ec-b1e2-6c97bfa2a088",
                    "Kontener rodzica musi być ustawiony",
                    ContextType.Error));
        }
        if (_container instanceof ViewGroup) {
            DataTable table = _dataSource.getItems().getData();
            if (table != null) {
                DataRowCollection dataRowCollection = table.getRows();
                if (dataRowCollection.fullSize() > 0) {
                    int prevStatusIdColumnIndex = dataRowCollection.getColumnIndex(_nameFieldFromPreviousValue);

                    int iconColumnIndex = -1;
                    if (_iconMapping != null) iconColumnIndex = dataRowCollection.getColumnIndex(_iconMapping);
                    int currentlySelectedStatusIdColumnIndex = dataRowCollection.getColumnIndex(_idMapping);
                    ImageAndTextButton button = null;
                    int buttonPosition = 0;
                    DataRow dataRow;
                    int dataRowIndex = 0;
                    Integer prevStatusId = null;
                    for (Iterator<DataRow> iterator = dataRowCollection.iterator();
                         iterator.hasNext(); dataRowIndex++) {
                        dataRow = iterator.next();
                        // The previous status comes from the first row with a non-null value in
                        // that column and is then kept for every row. It is read before the
                        // exclusion check, so an excluded row can still supply it.
                        if (prevStatusId == null) {
                            prevStatusId = dataRow.getValueAsInt(prevStatusIdColumnIndex);
                        }
                        Integer currentStatusId = dataRow.getValueAsInt(currentlySelectedStatusIdColumnIndex);
                        if (!canCreateControl(dataRow)) continue;
                        // checkStatusMove also builds the move maps on first use, so the map
                        // lookups below always find a parsed entry when a move is available.
                        boolean isMoveAvailable = checkStatusMove(currentStatusId, prevStatusId);
                        if (isMoveAvailable) {
                            if (buttonPosition < _controlList.size()) {
                                button = (ImageAndTextButton) _controlList.get(buttonPosition);
                            } else {
                                button = new ImageAndTextButton(_context);
                                button.setOnClickListener(_onControlClickListener);
                                button.setOnWindowVisibilityChanged(_windowVisibilityChanged);
                                if (_textSize != null) button.setTextSize(_textSize);
                                if (_textColor != null) button.setTextColor(_textColor);
                                if (_textStyle != null) button.setTypeface(FontManager
                                        .getInstance().getFont(_textStyle));
                                if (_backgroundColor != null) button
                                        .setBackgroundColor(_backgroundColor);
                                _controlList.add(button);
                            }
                            buttonPosition++;
                            button.setIndex(dataRowIndex);
                            // Caption and order come from the move definition, not from the row.
                            // The icon is the definition's icon id and falls back to the row's
                            // icon column only when the definition has none.
                            Pair<String, Integer> otherSettings = _definitionOfMoveIdsMap.get(Pair
                                    .create(prevStatusId, currentStatusId));
                            button.setId(_optionButtonOrders.get(Pair.create(prevStatusId,
                                    currentStatusId)));
                            String caption = otherSettings.first;
                            button.setTextValue(caption);
                            Integer icon = otherSettings.second;
                            if (icon == null) {
                                icon = dataRow.getValueAsInt(iconColumnIndex);
                            }
                            if (icon != null) {
                                Bitmap bitmap = _binaryDataProvider.getBitmap(icon);
                                BitmapDrawable drawable = null;
                                if (bitmap != null) {
                                    bitmap.setDensity(160);
                                    drawable = new BitmapDrawable(bitmap);
                                }
                                button.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                                        null, null);
                            }
                            setupControlIdentifier(dataRow, currentlySelectedStatusIdColumnIndex,
                                    button);
                            if (button.getParent() == null && _onAddControl != null) {
                                _onAddControl.setLayoutProperties(button);
                            }
                        }
                    }
                    List<IControl> controls = new ArrayList<IControl>(_controlList);
                    // Buttons are ordered by their definition order rather than by row order. With
                    // "1,2,Approve|1,3,Reject,44", a previous status of 1 and rows 3 then 2,
                    // Approve (order 1) comes before Reject (order 2), and Reject shows icon 44.
                    Collections.sort(controls, new Comparator<IControl>() {
                        @Override
                        public int compare(IControl lhs, IControl rhs) {
                            ImageAndTextButton ltButton = (ImageAndTextButton) lhs;
                            ImageAndTextButton rtButton = (ImageAndTextButton) rhs;
                            return ltButton.getId() > rtButton.getId() ? 1 : (ltButton.getId() < rtButton.getId() ? -1 : 0);
                        }
                    });
                    // Unattached buttons are added at their sorted position; buttons that are
                    // already attached are not moved.
                    for (int controlIndex = 0; controlIndex < controls.size(); controlIndex++) {
                        button = (ImageAndTextButton) controls.get(controlIndex);
                        if (button.getParent() == null) {
                            ControlLayoutInfo layoutInfo = new ControlLayoutInfo(controlIndex,
                                    null);
                            _container.addControl(button, layoutInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * The container is cast to Tab directly, so any other container type fails with
     * ClassCastException after the item and container checks.
     */
    private void createTabs() throws Exception {
        if (_dataSource.getItems() == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "d43d216d-5c70-474b-bd34-c559ffbc18a1",
                    "Źródło danych nie może być nullem",
                    ContextType.Error));
        }
        if (_container == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "a34b4984-a112-41ec-b1e2-6c97bfa2a088",
                    "Kontener rodzica musi być ustawiony",
                    ContextType.Error));
        }
        Tab parentTab = (Tab) _container;
        // Generated pages are told not to update the window title or action bar info when they are
        // shown.
        parentTab.setPagesUpdateWindowTitle(false);
        parentTab.setChildrenUpdateActionBarInfo(false);
        // A new tab change listener is installed on each pass and replaces the previous one. It
        // selects the current page's stored row in the data source and then forwards the change,
        // but only for generated pages.
        parentTab.setOnTabChangeListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                TabPage currentTab = getCurrentTab();
                if (currentTab != null) {
                    _currentlySelectedIndex = currentTab.getIndex();
                    _dataSource.clearSelectedItems();
                    Object tabItemDataRow = currentTab.getTag(DataRowTagKey);
                    if (tabItemDataRow instanceof DataRow) {
                        DataRow dataRow = (DataRow) tabItemDataRow;
                        _dataSource.addSelectedItem(dataRow);
                    }
                    if (_tabChangeListener != null) {
                        _tabChangeListener.onTabChanged(tabId);
                    }
                }
            }
        });
        DataTable table = _dataSource.getItems().getData();
        if (table != null) {
            int dataRowIndex = 0;
            DataRowCollection dataRowCollection = table.getRows();
            Iterator<DataRow> iterator = dataRowCollection.iterator();
            int displayValueColumnIndex;
            int currentlySelectedUnitIdColumnIndex;
            TabPage tabPage;
            int tabPagePosition = 0;
            DataRow dataRow;
            _permissionCheckCache.clear();
            displayValueColumnIndex = dataRowCollection.getColumnIndex(_displayValueMapping);
            currentlySelectedUnitIdColumnIndex = dataRowCollection.getColumnIndex(_idMapping);
            for (; iterator.hasNext(); dataRowIndex++) {
                dataRow = iterator.next();
                boolean permissionResult = checkPermission(dataRow);
                if (canCreateControl(dataRow) && permissionResult) {
                    if (tabPagePosition < _controlList.size()) {
                        tabPage = (TabPage) _controlList.get(tabPagePosition);
                    } else {
                        tabPage = new TabPage(_context);
                        tabPage.setOnWindowVisibilityChanged(_windowVisibilityChanged);
                        if (_backgroundColor != null) tabPage
                                .setBackgroundColor(_backgroundColor);
                        // Title and indicator are set only when a page is first created. The
                        // indicator is the caption followed by the row index, for example "Orders"
                        // at row 3 gives "Orders3", so equal captions still get distinct tab ids.
                        String caption = dataRow.getValueAsString(displayValueColumnIndex);
                        tabPage.setDisplayTitle(caption);
                        String tag = new StringBuilder(caption).append(dataRowIndex).toString();
                        tabPage.setIndicator(tag);
                        tabPage.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        _controlList.add(tabPage);
                    }
                    tabPagePosition++;
                    tabPage.setIndex(dataRowIndex);
                    // The row is stored on the page so that the tab change listener can select it
                    // without recomputing the row from the index.
                    tabPage.setTag(DataRowTagKey, dataRow);
                    setupControlIdentifier(dataRow, currentlySelectedUnitIdColumnIndex, tabPage);
                    if (tabPage.getParent() == null && _onAddControl != null) {
                        _onAddControl.setLayoutProperties(tabPage);
                    }
                }
            }
            List<IControl> controls = new ArrayList<IControl>(_controlList);
            ControlLayoutInfo layoutInfo;
            // Added tab pages that are TabPage instances are appended after the generated pages
            // and given their list position as index; other added controls are skipped.
            for (IControl control : _additionalControls) {
                if (control instanceof TabPage) {
                    tabPage = (TabPage) control;
                    if (tabPage.getParent() == null && _onAddControl != null) {
                        _onAddControl.setLayoutProperties(tabPage);
                    }
                    tabPage.setIndex(controls.size());
                    controls.add(tabPage);
                }
            }
            // Every page without a parent is added at its position in the combined list, added
            // pages included.
            for (int i = 0; i < controls.size(); i++) {
                tabPage = (TabPage) controls.get(i);
                if (tabPage.getParent() == null) {
                    layoutInfo = new ControlLayoutInfo(i, null);
                    _container.addControl(tabPage, layoutInfo);
                }
            }
            _permissionCheckCache.clear();
        }
    }

    /**
     * Requires item data, a container, and a container that is a TileScrollView; each failed check
     * throws LibraryException. Rows must pass both permission and exclusion checks.
     */
    private void createTiles() throws Exception {
        if (_dataSource.getItems() == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "d43d216d-5c70-474b-bd34-c559ffbc18a1",
                    "Źródło danych nie może być nullem",
                    ContextType.Error));
        }
        if (_container == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "a34b4984-a112-41ec-b1e2-6c97bfa2a088",
                    "Kontener rodzica musi być ustawiony",
                    ContextType.Error));
        }
        if (!(_container instanceof TileScrollView)) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "5a1f710a-f2c6-46e0-a048-ca283ac9ec58",
                    "Niewłaściwy typ kontenera rodzica",
                    ContextType.Error));
        }
        DataTable table = _dataSource.getItems().getData();
        if (table != null) {
            int dataRowIndex = 0;
            DataRowCollection dataRowCollection = table.getRows();
            Iterator<DataRow> iterator = dataRowCollection.iterator();
            Tile tile;
            int tilePosition = 0;
            DataRow dataRow;
            int displayValueColumnIndex;
            int countColumnIndex;
            int iconColumnIndex;
            int currentlySelectedUnitIdColumnIndex;
            _permissionCheckCache.clear();
            displayValueColumnIndex = dataRowCollection.getColumnIndex(_displayValueMapping);
            countColumnIndex = dataRowCollection.getColumnIndex(CountMapping);
            iconColumnIndex = dataRowCollection.getColumnIndex(DefaultIconMapping);
            currentlySelectedUnitIdColumnIndex = dataRowCollection.getColumnIndex(_idMapping);
            for (; iterator.hasNext(); dataRowIndex++) {
                dataRow = iterator.next();
                boolean permissionResult = checkPermission(dataRow);
                if (canCreateControl(dataRow) && permissionResult) {
                    if (tilePosition < _controlList.size()) {
                        tile = (Tile) _controlList.get(tilePosition);
                    } else {
                        tile = new Tile(_context);
                        tile.setOnClickListener(_onControlClickListener);
                        tile.setOnWindowVisibilityChanged(_windowVisibilityChanged);
                        tile.setWrappedText(_isWrappedText);
                        tile.setDashboardTile(_isDashboardTile);
                        if (_backgroundColor != null) tile.setBackgroundColor(_backgroundColor);
                        // New tiles start with the amount shown; each pass then shows it only when
                        // the count column is non-null.
                        tile.setAmountVisibility(true);
                        _controlList.add(tile);
                    }
                    tilePosition++;
                    tile.setIndex(dataRowIndex);
                    String caption = dataRow.getValueAsString(displayValueColumnIndex);
                    tile.setDescriptionText(caption);
                    String count = dataRow.getValueAsString(countColumnIndex);
                    tile.setAmountText(count);
                    tile.setAmountVisibility(count != null);
                    Integer icon = dataRow.getValueAsInt(iconColumnIndex);
                    if (icon != null) {
                        Bitmap bitmap = _binaryDataProvider.getBitmap(icon);
                        tile.setImage(bitmap);
                    }
                    setupControlIdentifier(dataRow, currentlySelectedUnitIdColumnIndex, tile);
                    if (tile.getParent() == null && _onAddControl != null) {
                        _onAddControl.setLayoutProperties(tile);
                    }
                }
            }
            List<IControl> controls = new ArrayList<IControl>(_controlList);
            ControlLayoutInfo layoutInfo;
            // Added tiles with an ordinal inside the current list are inserted at that position,
            // others are appended. With four generated tiles, an added tile with ordinal 1 goes to
            // position 1 and gets index 1; one with ordinal 9 is appended with index 4.
            for (IControl control : _additionalControls) {
                if (control instanceof Tile) {
                    tile = (Tile) control;
                    if (tile.getParent() == null && _onAddControl != null) {
                        _onAddControl.setLayoutProperties(tile);
                    }
                    Integer ordinalInControlMultiplicator = tile.getOrdinalInControlMultiplicator();
                    if (ordinalInControlMultiplicator != null && ordinalInControlMultiplicator < controls.size()) {
                        controls.add(ordinalInControlMultiplicator, tile);
                        tile.setIndex(ordinalInControlMultiplicator);
                    } else {
                        tile.setIndex(controls.size());
                        controls.add(tile);
                    }
                }
            }
            // Only tiles without a parent are added, each at its position in the combined list.
            for (int i = 0; i < controls.size(); i++) {
                tile = (Tile) controls.get(i);
                if (tile.getParent() == null) {
                    layoutInfo = new ControlLayoutInfo(i, null);
                    _container.addControl(tile, layoutInfo);
                }
            }
            _permissionCheckCache.clear();
        }
    }

    /**
     * Children always receive the gate combined with the stored flag, regardless of the argument.
     * The argument only goes to the enabled-changed listener; for example, closing the gate passes
     * false to both. Exceptions are passed to ExceptionHandler.
     */
    private void enable(boolean isEnabled) {
        try {
            boolean isEnable = _canBeEnabled && _isEnable;
            for (IControl control : _controlList) {
                control.setCanBeEnabled(isEnable);
            }
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(isEnabled);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Returns null for an index outside the generated list, including -1.
     */
    private IControl getControl(int controlIndex) {
        IControl result = null;
        if (controlIndex > -1 && controlIndex < _controlList.size()) {
            result = _controlList.get(controlIndex);
        }
        return result;
    }

    // Definitions are separated by '|', each one being: prevStatusId,statusId,caption[,iconId]
    private void loadDefinitionOfMoveIdsMap() {
        if (_definitionOfMoveIdsMap == null) {
            _definitionOfMoveIdsMap = new HashMap<Pair<Integer, Integer>, Pair<String, Integer>>();
            _optionButtonOrders = new HashMap<Pair<Integer, Integer>, Integer>();
            String[] arrayOfDefinitions = _definitionOfMoveIds.trim().split("\\|");
            int order = 1;
            for (String definition : arrayOfDefinitions) {
                String[] otherData = definition.split(",");
                Integer prevStatusId = Integer.valueOf(otherData[0]);
                Integer statusId = Integer.valueOf(otherData[1]);
                String caption = otherData[2];
                Integer icon = null;
                if (otherData.length > 3) {
                    icon = Integer.valueOf(otherData[3]);
                }
                _definitionOfMoveIdsMap.put(Pair.create(prevStatusId, statusId),
                        Pair.create(caption, icon));
                _optionButtonOrders.put(Pair.create(prevStatusId, statusId), order++);
            }
        }
    }

    /**
     * Updates only the amount text of existing tiles, using each tile's index as the row position
     * in the reloaded rows. Nothing happens without an id mapping, a data source or any rows.
     */
    private void refreshAllTile(){
        if (_idMapping != null && _dataSource != null && _dataSource.getCount() > 0) {
            DataTable table = _dataSource.getItems().getData();
            DataRowCollection rows = table.getRows();
            int count = _controlList.size();
            Tile tile;
            zallatia.data.DataRow rowData;
            int countColumnIndex = rows.getColumnIndex(CountMapping);
            for( int i = 0; i < count; i++){
                tile = (Tile)getControl(i);
                rowData = rows.get(tile.getIndex());
                if(rowData != null){
                    String amount = rowData.getValueAsString(countColumnIndex);
                    tile.setAmountText(amount);
                    tile.setAmountVisibility(amount != null);
                    tile.invalidate();
                }
            }
            // Records that the tiles were refreshed in place; callers read this flag through
            // windowVisibilityHandled.
            _windowVisibilityHandled = true;
        }
    }

    /**
     * The loaded callback runs right after loading and before any controls are built, so it can
     * adjust the rows first.
     */
    private void refreshData() throws Exception {
        _dataSource.load();
        if (_afterDataSourceLoaded != null) {
            _afterDataSourceLoaded.afterDataSourceLoaded();
        }
    }

    /**
     * Visibility is reapplied only when it was explicitly set before.
     */
    private void refreshVisibility() {
        if (_isVisible != null) {
            setVisible(_isVisible);
        }
    }

    /**
     * A row with a null id leaves the control's identifier unchanged, so a reused control keeps
     * the identifier from its earlier row.
     */
    private void setupControlIdentifier(DataRow dataRow, int rowIdColumnIndex, IControl control) {
        Integer elementIdValue = dataRow.getValueAsInt(rowIdColumnIndex);
        if (elementIdValue != null) {
            String identifier = buildControlIdentifier(_controlId, elementIdValue);
            control.setControlIdentifier(identifier);
        }
    }

    /**
     * Resolves the clicked view directly, or through a Panel's item tag, to a
     * multiplication-capable control. That control's index is used as a row position to replace
     * the data source selection with that single row; an unresolved view clears the selection. The
     * external listener is called afterwards in every case, and exceptions are passed to
     * ExceptionHandler.
     */
    private View.OnClickListener _onControlClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            try {
                if (view != null) {
                    IMultiplicationSupport control = null;
                    if (view instanceof IMultiplicationSupport) {
                        control = (IMultiplicationSupport) view;
                    } else if (view instanceof Panel && view.getTag(R.id.item) instanceof IMultiplicationSupport) {
                        control = (IMultiplicationSupport) view.getTag(R.id.item);
                    }
                    if (control != null) {
                        _currentlySelectedIndex = control.getIndex();
                        DataRow currentDataRow = _dataSource.getItems().getData().getRows()
                                .get(_currentlySelectedIndex);
                        _dataSource.clearSelectedItems();
                        _dataSource.addSelectedItem(currentDataRow);
                    } else {
                        _dataSource.clearSelectedItems();
                    }
                }
                if (_onClickListener != null) {
                    _onClickListener.onClick(view);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
}
