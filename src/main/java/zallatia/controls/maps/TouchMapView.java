/*
 * Wraps a map control, OsmMap or GMap as chosen by an app parameter, in a control that can be
 * bound, filtered and refreshed, and drives it from an action-bar menu: date navigation,
 * multichoice, layer toggles, activities, nearby clients and optional settings. setupDataSource
 * creates the MapAdapter that holds the cluster layers. refresh loads the data source with the
 * current period written into its context data, then downloads a route outside week mode or
 * geocodes in it. refreshLayers turns menu check states into layer visibility and recounts points
 * for the subtitle. Route results and optimization switch the view among Normal, Review and
 * Multichoice.
 */
package zallatia.controls.maps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.DatePicker;

import zallatia.common.ApplicationContext;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IActivity;
import zallatia.common.IAppParameterValueManager;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.SortDirection;
import zallatia.common.SqlDateFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.R;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.bottom.BottomButtonStyle;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.BottomButtonsFactory;
import zallatia.controls.choicelist.CustomWeekDaysDialog;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.menu.DropdownMenu;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.IListWithQuickFilter;
import zallatia.controls.multirowlist.IListWithQuickSearch;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.IMultiFilter;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.controls.notification.ToastMessage;
import zallatia.controls.wizard.WizardButtons;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Most View-level calls are forwarded to _mapControl cast to View: layout params, enabled state,
 * visibility, minimum and measured size. So this object acts as a controller for that view rather
 * than as the visible view itself. The map control implementation must therefore also be a View,
 * and for setHardVisible an IControl.
 */
public class TouchMapView extends View implements ITouchMapView, IControl, IControlContainer,
        IColumnsComponent, IBindingSupport, IDataSourceComponent, IListWithQuickSearch,
        IListWithQuickFilter {

    public final static LatLng EUROP_CENTER_LAT_LNG = new LatLng( 54.651375, 15.232422 );

    /**
     * Passed with WEEKDAYS to the week choice dialog as its default properties, only when that
     * dialog is first created.
     */
    public static final int NUMBER_OF_PERIODS = 3;
    /**
     * Entity id under which replaceLocationData writes the new Latitude and Longitude into the
     * data source's context data.
     */
    private static final int LOCATION_ENTITY_ID = -195;
    public static final int WEEKDAYS = 7;
    /**
     * Values of _mapViewMode. Every switch on the mode handles only these two, so while the field
     * still holds its initial 0 no branch runs. For example, updateWindowTitle then sets an empty
     * title and shiftMapDate leaves the dates untouched.
     */
    private static final int MAP_VIEW_MODE_DAY = 1;
    private static final int MAP_VIEW_MODE_WEEK = 2;
    /**
     * Layout position ids accepted by addInnerControl: 1 adds a MenuItem to the menu, 2 adds a
     * filter item, and any other id throws a LibraryException.
     */
    private static final int MENU_CONTROL = 1;
    private static final int INNER_CONTROL_FILTER_PANEL = 2;
    /**
     * These texts are translated once, when the class is initialized, through the Dictionary
     * singleton, so every instance shows the translation that was active at that moment.
     */
    private static final String ACTIVITIES_MENU_ITEM_TEXT = Dictionary.getInstance().translate("403f682d-3a1c-46c3-b834-fd15f6ac7396", "Aktywności", ContextType.UserMessage);
    private static final String ACTIVITY_EXISTS_MESSAGE = Dictionary.getInstance().translate("10486a87-0b20-4386-ab5f-9d8643958813", "W związku z czasem dojazdów do klientów część wizyt powinna być wykonana w dniu następnym, w którym zaplanowano już wizyty u tych klientów. Z tego powodu zoptymalizowana trasa nie może być zapisana.", ContextType.UserMessage);
    private static final String ACTIVITY_OVERLAP_MESSAGE = Dictionary.getInstance().translate("f0dab5b4-f2f5-46fb-b6f1-6117af92ce0f", "Optymalna trasa nie może być zapisana, gdyż spowoduje nachodzenie na siebie aktywności, które nie mogą być realizowane jednocześnie.", ContextType.UserMessage);
    private static final String MULTICHOICE_MENU_ITEM_TEXT = Dictionary.getInstance().translate("94a11e73-bd61-444d-a547-33966bda16a7", "Wybór wielokrotny", ContextType.UserMessage);
    private static final String NEARBY_MENU_ITEM_TEXT = Dictionary.getInstance().translate("7993d892-0d2e-4e43-ae2e-65e8bd96ca54", "W okolicy", ContextType.UserMessage);
    private static final String NOT_ALL_CLIENT_ON_MAP_TEXT = Dictionary.getInstance().translate("68864f5f-c0ba-49fc-83f8-f3915fa73424", "Część wybranych podmiotów nie posiada koordynat i nie została wyświetlona na mapie.", ContextType.UserMessage);
    private static final String OK_TEXT = Dictionary.getInstance().translate("fd3c69b3-602d-43d4-ba57-ed847fb38567", "OK", ContextType.UserMessage);
    private static final String PARTY_FROM_LIST_MENU_ITEM_TEXT = Dictionary.getInstance().translate("1a743bb7-2b5e-461a-a89d-d1e4e3869d8a", "Podmioty z listy", ContextType.UserMessage);
    private static final String ROUTE_OPTIMALIZED_TEXT = Dictionary.getInstance().translate("87f7ee80-4003-4911-96df-80cea1efcdf1", "Trasa została zoptymalizowana", ContextType.UserMessage);
    private static final String SATELITE_MENU_ITEM_TEXT = Dictionary.getInstance().translate("de7311b2-c7b1-412c-b305-7c5aacc0639c", "Satelita", ContextType.UserMessage);
    private static final String SHOW_ROUTE_MENU_ITEM_TEXT = Dictionary.getInstance().translate("22743bb7-225e-161a-189d-8154e3869d8a", "Trasa", ContextType.UserMessage);
    private static final String SINGLECHOICE_MENU_ITEM_TEXT = Dictionary.getInstance().translate("0a86794b-46a5-4f30-aaa2-408f6fcd7026", "Wybór jednokrotny", ContextType.UserMessage);
    private static final String SUGGESTED_CUSTOMERS_MENU_ITEM_TEXT = Dictionary.getInstance().translate("d215a981-dc8e-49cb-b15d-d9bd8cd95f0d", "Klienci sugerowani", ContextType.UserMessage);
    private static final String VISIBLE_CLIENTS_MENU_ITEM_TEXT = Dictionary.getInstance().translate("664ea7e3-414b-41a1-9f4c-3ce475aa8a87", "Widoczni klienci", ContextType.UserMessage);
    private static final String SETTINGS_MENU_ITEM_TEXT = Dictionary.getInstance().translate("8884e1b5-ba1f-44d0-9df5-5ecaae86aa1d", "Ustawienia", ContextType.UserMessage);
    private static final String TRAFFIC_MENU_ITEM_TEXT = Dictionary.getInstance().translate("966d3763-14b8-454e-87ac-173c23c6c868", "Natężenie ruchu", ContextType.UserMessage);
    private static final String NEARBY_CLIENTS_MENU_ITEM_TEXT = Dictionary.getInstance().translate("b9147209-8d33-46e7-9c09-8a47c3e6e534", "Podmioty", ContextType.UserMessage);
    /**
     * Parameter read by prepareWeekDays to build _daysOfWeek; the next constant names the extra
     * value that holds each day's abbreviation.
     */
    private static final Integer WEEK_DAYS_PARAMETER = 284;
    private static final Integer WEEK_DAY_ABBREVIATION_ATTRIBUTE = -539;
    /**
     * Equatorial length in meters, the numerator of the zoom formula in getZoomForMetersWide.
     */
    private static final double EQUATOR_LENGTH = 40075004;

    private final List<Binding> _bindings = new ArrayList<Binding>();
    /**
     * Filled by addFilterItem, one entry per single filter control, and handed out as the live
     * list by getBusinessFilterItems.
     */
    private final List<FilterDisplayItem> _businessFilterItems = new ArrayList<FilterDisplayItem>();
    /**
     * New random id per instance, returned by getObjectId.
     */
    private final UUID _guid = UUID.randomUUID();
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    /**
     * Assigned once in initialize and never replaced. Most methods dereference it without a null
     * check, so the constructor must have completed before any of them run.
     */
    private IMapControl _mapControl;
    private String ErrorText = Dictionary.getInstance().translate("5a33abe3-cadd-459f-a4e3-012066a5c174", "Błąd", ContextType.UserMessage);
    private Object _value;
    private IControl.OnEnabledChanged _enabledChanged;
    private Integer _userContextPartyRoleId;
    private Integer _contextClientPartyRoleId;
    /**
     * Makes initRouteRows capture the route rows only once. changeMapViewMode, setMapDate and
     * shiftMapDate reset it before refresh, so the rows are taken again for the new period.
     */
    private boolean _isInitRouteRows;
    /**
     * Set from outside through setBackgroundTaskPending and cleared when a route download
     * finishes, whatever its outcome, including a null result.
     */
    private boolean _isBackgroundTaskPending;
    /**
     * 1 after a single marker click and 2 after a cluster click; getSelectedItemCount and
     * getSelectedPartyRoleCount both return it.
     */
    private int _selectedItemCount;
    private boolean _isRefreshing;
    private Float _clientFromCardLatitude;
    private Float _clientFromCardLongitude;
    /**
     * Non-null only while the action-button callback runs inside handleClusterMarkerClicked, so a
     * listener must read it during that call.
     */
    private IClusterItem _selectedClusterForMarker;
    private boolean _isLastActionLongClick;
    private boolean _isLongClick;
    private boolean _isPartyStartingPoint;
    /**
     * Created on the first error and reused afterwards; later errors only replace its message.
     */
    private MessageDialog _errorDialog;
    /**
     * DAY or WEEK mode; set by setMapViewMode and changeMapViewMode.
     */
    private int _mapViewMode;
    /**
     * The day the map is computed for. shiftMapDate moves it with addDays on the same object
     * rather than assigning a new one, so any code holding this reference sees the shift.
     */
    private Date _calculationDate;
    /**
     * Forwards a tap on the activities item to the registered handler with index 0. Exceptions go
     * to ExceptionHandler so they never leave the click callback.
     */
    private View.OnClickListener _activitiesMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (_activitiesButtonClicked != null)
                    _activitiesButtonClicked.itemClicked(0);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Same forwarding as the activities listener, for the nearby-clients item and its own handler.
     */
    private View.OnClickListener _nearbyClientsMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (_nearbyClientsButtonClicked != null)
                    _nearbyClientsButtonClicked.itemClicked(0);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * While false, refresh also calls the map control's refresh with the context data. Once true,
     * a finished route download that recenters also marks the map as zoomed, so later refreshes
     * stop recentering.
     */
    private boolean _firstUserLocationChangeHandled;
    /**
     * Period pushed into the context data by createEntityData. In day mode the start is the
     * calculation date and the end is null; in week mode both are the week bounds.
     */
    private Date _startDate;
    private Date _endDate;
    private boolean _weekModeOn;
    private boolean _isRouteVisible;
    /**
     * Configured start point. Setting either coordinate passes it to the adapter and recomputes
     * the degree lengths, which happens only once both are non-null.
     */
    private Float _startPointLatitude;
    private Float _startPointLongitude;
    /**
     * Meters per degree of latitude and of longitude at the start point, computed by
     * calculateDegrees and copied into the adapter when one exists.
     */
    private Float _latitudeDegreeLength;
    private Float _longitudeDegreeLength;
    private Marker _selectedMarker;

    /**
     * _canBeEnabled gates enabling in setCanBeEnabled, while _enabled remembers the last requested
     * state so that allowing enabling again can restore it.
     */
    private boolean _canBeEnabled = true;
    private boolean _enabled = true;
    private Unit _minHeight;
    private Unit _minWidth;

    private List<IColumnInfo> _columns = new ArrayList<IColumnInfo>();
    /**
     * Filter map used by the last filtering pass. enableOptimalizeButton keeps the optimize button
     * disabled whenever it is non-empty; it starts empty, so the button can be enabled before any
     * filtering.
     */
    private Map<String, Map<FilterOperation, FilterValue>> _filterMap = new HashMap<String, Map<FilterOperation, FilterValue>>();
    /**
     * Registered with the activity in initialize and returned by getOnActivityStateChanged;
     * forwards lifecycle events to the map control. Resume, pause, start and low-memory reach only
     * a GMap, while destroy reaches either implementation.
     */
    private OnActivityStateChanged _activityStateChanged = new OnActivityStateChanged() {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            handleActivityCreate(savedInstanceState);
        }

        @Override
        public void onResume() {
            if (_mapControl instanceof GMap) {
                ((GMap) _mapControl).handleActivityResume();
            }
        }

        @Override
        public void onPause() {
            if (_mapControl instanceof GMap) {
                ((GMap) _mapControl).handleActivityPause();
            }
        }

        @Override
        public void onDestroy() {
            _mapControl.handleActivityDestroy();
        }

        @Override
        public void onStart() {
            // On start a GMap gets its own onResume call, not handleActivityResume, so resume
            // handling can run on both start and resume.
            if (_mapControl instanceof GMap) {
                ((GMap) _mapControl).onResume();
            }
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onLowMemory() {
            if (_mapControl instanceof GMap) {
                ((GMap) _mapControl).handleActivityLowMemory();
            }
        }
    };

    /**
     * Toggles between Multichoice and Normal; errors are routed to ExceptionHandler instead of
     * escaping the click.
     */
    private View.OnClickListener _multichoiceModeMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleMultichoiceModeClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Sorting does not apply to the map: the sort getters return null and the sort setters ignore
     * their arguments.
     */
    @Override
    public String getSortMapping() {
        return null;
    }

    @Override
    public List<FilterDisplayItem> getBusinessFilterItems() {
        return _businessFilterItems;
    }

    @Override
    public void updateAvailableFilters() {

    }

    @Override
    public void setSortMapping(String sortMapping) {

    }

    @Override
    public SortDirection getSortDirection() {
        return null;
    }

    @Override
    public void setSortDirection(SortDirection sortDirection) {

    }

    /**
     * Items shown in the action bar. initializeMenu clears and rebuilds this list, so items added
     * through addExtraMenuItems or addInnerControl are lost whenever the menu is rebuilt, for
     * example by changeMapViewMode.
     */
    private List<MenuItem> _menuItems = new ArrayList<MenuItem>();
    private DropdownMenu _layersMenu;
    private DropdownMenu _settingsMenu;
    private MenuItem _nearbyLayerMenuItem;
    private MenuItem _suggestedCustomersLayerMenuItem;
    private MenuItem _showRouteLayerMenuItem;
    private MenuItem _fromListLayerMenuItem;
    private MenuItem _activitiesMenuItem;
    private MenuItem _nearbyClientsMenuItem;
    private QuickSearchView _searchView;
    /**
     * Scratch lists rebuilt by getPointsAmount. _result keeps the first cluster item seen for each
     * party role id, and _partyRoleIds holds the ids already taken.
     */
    private ArrayList<IClusterItem> _result = new ArrayList<IClusterItem>();
    private ArrayList<Integer> _partyRoleIds = new ArrayList<Integer>();

    /**
     * Week-day layer items keyed by week day id. saveMenuCheckState, restoreMenuCheckState and the
     * layer updates look up an item here for every day in _daysOfWeek.
     */
    private Map<Integer, MenuItem> _weekDaysMenuItem = new HashMap<Integer, MenuItem>();
    /**
     * Saved check state keyed by each item's control identifier: "1" to "4" for the fixed layer
     * items, "10" upward for week days. It is filled before the menu is rebuilt or hidden and
     * consumed by restoreMenuCheckState.
     */
    private Map<String, Boolean> _menuCheckState = new HashMap<String, Boolean>();
    /**
     * A layer check change first notifies the filtered listener and then recomputes layer
     * visibility. The suggested, client-context and nearby listeners below do the same in the same
     * order.
     */
    private OnSingleClickListener _weekdaysMenuClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            filterWasChanged();
            refreshLayers();
        }
    };
    private OnSingleClickListener _suggestedCustomersMenuClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            filterWasChanged();
            refreshLayers();
        }
    };
    private OnSingleClickListener _clientContextMenuClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            filterWasChanged();
            refreshLayers();
        }
    };
    /**
     * Uses the item's current checked state as the wanted route visibility, and asks showRoute to
     * also reload the data source with the new IsRouteVisible value.
     */
    private OnSingleClickListener _showRouteMenuClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            boolean show = _showRouteLayerMenuItem.isChecked();
            showRoute(show, true);
        }
    };
    private OnSingleClickListener _nearbyMenuClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            filterWasChanged();
            refreshLayers();
        }
    };
    /**
     * Route polyline from the last successful download, also handed to RouteCreator. Cleared
     * whenever the date changes, so the old route is not drawn for the new period.
     */
    private List<LatLng> _cachedRoutePoints;
    private MapRouteDownloadTask _routeDownloadTask;
    /**
     * Route download results arrive here and go to handleRouteDownloadFinished; exceptions are
     * passed to ExceptionHandler.
     */
    private OnMapRouteDownloadTaskListener _routeDownloadTaskListener = new OnMapRouteDownloadTaskListener() {
        @Override
        public void onFinished(MapRouteDownloadTaskResult result) {
            try {
                handleRouteDownloadFinished(result);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };
    /**
     * Route elements in the order returned by the last successful download, numbered from 1 by
     * updateElementIndexes.
     */
    private List<MapRouteElement> _orderedRouteElements = new ArrayList<MapRouteElement>();

    /**
     * Non-null while a route optimization runs. handleActionClick returns early while it is set,
     * so repeated taps start only one task.
     */
    private AsyncTask<Void, Void, Void> _optimalizationTask;
    private Boolean _hardEnabled;
    private boolean _isFromList;
    /**
     * Each flag lets its routing error ("ZERO_RESULTS" or "NOT_FOUND") show a dialog only once per
     * view; nothing in this class sets them back to false. Other errors show every time.
     */
    private boolean _routingErrorShown;
    private boolean _routingNotFoundErrorShown;
    /**
     * Once setHardVisible has stored a non-null value, setVisible ignores every call.
     */
    private Boolean _hardVisible;
    private boolean _isFromPlannerCell;
    /**
     * Must be set before filterDataSource runs, which reads it without a null check.
     */
    private FilterView _filterView;
    /**
     * Set when a business filter change is handed to the apply-filter callback. The next pass then
     * calls filterData even with an empty map, instead of restoring all rows, and clears the flag.
     */
    private boolean _bussinesFilterWasChanged;
    private View.OnClickListener _sateliteModeMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setSateliteMode(!isSateliteMode());
        }
    };

    /**
     * When the week choice dialog saves a choice, the map moves by the selected period id; in week
     * mode shiftMapDate multiplies that id by seven days.
     */
    private final OnSelectedChanged _saveChoiceSelectedValue = new OnSelectedChanged() {
        @Override
        public void selectedChanged() throws Exception {
            if (_mapControl != null) {
                shiftMapDate(_customWeekDaysDialog.getIdSelectedPeriod());
            }
        }
    };

    private View.OnClickListener _trafficMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTrafficEnabled(!isTrafficEnabled());
        }
    };

    private MenuItem _nextDateMenu;
    private MenuItem _selectDateMenu;
    private MenuItem _prevDateMenu;
    private CustomWeekDaysDialog _customWeekDaysDialog;

    private MenuItem _multichoiceMenu;
    /**
     * Data source to fall back to when setDataSource is given null.
     */
    private IDataSource _originalDataSource;
    private IDataSource _dataSource;
    /**
     * Starts as Normal and changes only through setMapViewType, which also rebuilds the menus for
     * the new type.
     */
    private MapViewType _viewType = MapViewType.Normal;
    /**
     * Created by the first setupDataSource. Many methods use it unguarded, so a data source must
     * be set before menu listeners, marker clicks or route results run.
     */
    private MapAdapter _adapter;
    private Button _optimalizeButton;
    private boolean _isActionButtonClick;
    private BottomButtons _textButtons;
    private GeocoderTask _geocoderTask;
    /**
     * Cancel on the review bottom buttons behaves like the back button: it returns to the Normal
     * view and refreshes.
     */
    private View.OnClickListener _cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleBackButtonPressed();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    private OnItemClicked _actionButtonClicked;
    private OnItemClicked _nearbyClientsButtonClicked;
    private OnItemClicked _multiActivityAddButtonClicked;
    /**
     * Save on the review bottom buttons starts the route optimization task.
     */
    private View.OnClickListener _actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleActionClick();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Rows that make up the route, captured by initRouteRows before filtering. In day mode with
     * the route shown, they are added back after filtering.
     */
    private List<DataRow> _routeRows = new ArrayList<DataRow>();
    private Context _context;
    private boolean _isFromOfferPresentation;

    public boolean isTrafficEnabled() {
        return _mapControl.isTrafficEnabled();
    }

    public void setTrafficEnabled(boolean isTrafficEnabled) {
        _mapControl.setTrafficEnabled(isTrafficEnabled);
    }

    /**
     * Creates the week choice dialog on first use with NUMBER_OF_PERIODS and WEEKDAYS. Later calls
     * reuse it, only preparing it again for the current calculation date before showing its list.
     */
    public void getWeekChoiceDialog() throws Exception {
        try {
            if (_customWeekDaysDialog != null) {
                _customWeekDaysDialog.prepareData(_calculationDate);
                _customWeekDaysDialog.showList();
            } else {
                _customWeekDaysDialog = new CustomWeekDaysDialog(getContext(), _saveChoiceSelectedValue);
                _customWeekDaysDialog.setDefaultProperties(NUMBER_OF_PERIODS, WEEKDAYS);
                _customWeekDaysDialog.prepareData(_calculationDate);
                _customWeekDaysDialog.showList();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * True only when now lies strictly between the begin and end of the calculation date's week; a
     * time equal to either bound counts as outside.
     */
    private boolean isSelectedWeekCurrent() {
        boolean result = false;
        Date now = DateCalculator.getCurrentTimeWithoutSeconds();
        Date weekStart = Date.getWeekBeginDate(getCalculationDate());
        Date weekEnd = Date.getWeekEndDate(getCalculationDate());
        if (now.after(weekStart) && now.before(weekEnd)) {
            result = true;
        }
        return result;
    }

    /**
     * Arrow items move by one period: one day in day mode, seven days in week mode (see
     * shiftMapDate).
     */
    private View.OnClickListener _nextDateMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shiftMapDate(1);
        }
    };

    private View.OnClickListener _prevDateMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shiftMapDate(-1);
        }
    };
    /**
     * Resets the period to the week of the calculation date, then opens the picker for the current
     * mode: a DatePickerDialog in day mode, the week choice dialog in week mode.
     */
    private final View.OnClickListener _selectDateMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int year = _calculationDate.getYear();
            int month = _calculationDate.getMonth();
            int day = _calculationDate.getDate();
            setStartDate(Date.getWeekBeginDate(_calculationDate));
            setEndDate(Date.getWeekEndDate(_calculationDate));
            switch (_mapViewMode) {
                case MAP_VIEW_MODE_DAY:
                    // DatePickerDialog counts months from 0, while this Date counts them from 1,
                    // as onDateSet adds 1 back. So month 3 here opens the picker at index 2.
                    DatePickerDialog dialog = new DatePickerDialog(getContext(), _dateSetListener, year, month - 1, day);
                    dialog.show();
                    break;
                case MAP_VIEW_MODE_WEEK:
                    try {
                        getWeekChoiceDialog();
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }
            }
        }
    };

    /**
     * Builds a Date from the picked day, converting the 0-based picker month back to 1-based, and
     * moves the map there through setMapDate.
     */
    private final DatePickerDialog.OnDateSetListener _dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    try {
                        Date date = new Date(year, monthOfYear + 1, dayOfMonth);
                        setMapDate(date);
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }
                }
            };

    /**
     * Week days from the app parameter, built by prepareWeekDays. If that read fails the list
     * stays empty, and the week-day layer items and labels are then skipped.
     */
    private List<WeekDay> _daysOfWeek = new ArrayList<WeekDay>();
    private OnRefresh _refresh;
    private OnItemClicked _activitiesButtonClicked;
    private OnApplyFilter _applyFilter;
    private OnRefresh _refreshMap;
    private OnAfterDataSourceLoaded _afterDataSourceLoaded;
    private OnVisibleChanged _visibleChanged;
    private OnWindowVisibilityChanged _windowVisibilityChanged;
    private OnMapViewTypeChanged _viewTypeChanged;
    private OnMapRouteOptimalization _mapRouteOptimalization;
    private OnFiltered _onFiltered;
    private OnSelectedChanged _multiSelectionChanged;
    private IActivity _activity;
    private boolean _raoEnabled;
    private OnValueChanged _tabBarValueChanged;
    private boolean _multichoiceListOpened;
    /**
     * When true, enableOptimalizeButton always disables the optimize button, whatever the other
     * conditions.
     */
    private boolean _optimalizeButtonDisabledByParameter;

    /**
     * Null is ignored. The items join _menuItems only until the next initializeMenu clears the
     * list.
     */
    public void addExtraMenuItems(List<MenuItem> menuItems) {
        if (menuItems != null) {
            _menuItems.addAll(menuItems);
        }
    }

    /**
     * The context must implement IActivity: initialize casts it to read app parameters and to
     * register for lifecycle events. The menu is built at the end of construction.
     */
    public TouchMapView(Context context) {
        super(context);
        initialize(context);
    }

    public IActivity getActivity() {
        if (_activity == null) {
            _activity = (IActivity) getContext();
        }

        return _activity;
    }

    /**
     * Creates the RouteCreator once and re-attaches the route download listener on every call, so
     * a download started through it always reports back to this view.
     */
    public RouteCreator getRouteCreator() {
        if (_routeCreator == null) {
            _routeCreator = new RouteCreator(this);
        }

        _routeCreator.setRouteDownloadTaskListener(_routeDownloadTaskListener);
        return _routeCreator;
    }

    public void setCachedRoutePoints(List<LatLng> cachedRoutePoints) {
        _cachedRoutePoints = cachedRoutePoints;
    }

    private RouteCreator _routeCreator;

    public OnMapRouteDownloadTaskListener getRouteDownloadTaskListener() {
        return _routeDownloadTaskListener;
    }

    @Override
    public void addBinding(Binding binding) {
        _bindings.add(binding);
    }

    @Override
    public void addColumnToControl(IColumnInfo columnInfo) {
    }

    /**
     * Controls without a layout position id are ignored; otherwise the id picks the target in
     * addInnerControl, and the index is passed along unchanged.
     */
    @Override
    public void addControl(IControl control, ControlLayoutInfo layoutInfo) throws Exception {
        Integer layoutPositionId = layoutInfo.getLayoutPositionId();
        if (layoutPositionId != null) {
            Integer index = layoutInfo.getIndex();
            addInnerControl(layoutPositionId, control, index);
        }
    }

    /**
     * A multi-filter expands into one filter item per child control with consecutive indexes:
     * index 3 and three children give 3, 4 and 5. A null index stays null for every child.
     */
    private void addFilterItem(IControl control, Integer index) throws Exception {
        if (control instanceof IMultiFilter) {

            IMultiFilter multiFilterControl = (IMultiFilter) control;
            Collection<IControl> filterControls = multiFilterControl.getFilerControls();

            Integer controlIndex = index;

            for (IControl filterControl : filterControls) {
                addSingleFilterItem(filterControl, controlIndex);
                if (controlIndex != null) {
                    controlIndex += 1;
                }
            }
        } else {
            addSingleFilterItem(control, index);
        }
    }

    private void addSingleFilterItem(IControl control, Integer index) {
        FilterDisplayItem businessFilterItem = new FilterDisplayItem(control, index);
        _businessFilterItems.add(businessFilterItem);
    }

    /**
     * MENU_CONTROL casts the control to MenuItem, so a control of any other type fails with a
     * ClassCastException before being added.
     */
    protected void addInnerControl(int layoutPositionId, IControl control, Integer index) throws Exception {
        switch (layoutPositionId) {
            case MENU_CONTROL:
                MenuItem menuItem = (MenuItem) control;
                _menuItems.add(menuItem);
                menuItem.setParent(this);
                break;

            case INNER_CONTROL_FILTER_PANEL:
                addFilterItem(control, index);
                break;

            default:
                throw new LibraryException(Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
        }
    }

    /**
     * After data is set, the week-day labels, normal menu and title are refreshed. When the map is
     * not opened from a list and a context client is set, it also starts with the route hidden and
     * the route item unchecked.
     */
    @Override
    public void afterDataSet() {
        updateWeekdaysMenu();
        setupNormalView();
        updateWindowTitle();
        if (!_isFromList && _contextClientPartyRoleId != null)
        {
            setRouteVisible(false);
            _mapControl.showRoute(false);
            _showRouteLayerMenuItem.setChecked(false);
        }
    }

    /**
     * Order matters: rows are filtered first, then the adapter, layers and point count follow the
     * filtered rows, and only then is the route downloaded from them.
     */
    @Override
    public void applyFilters() throws Exception {
        if (_dataSource == null) {
            return;
        }

        filterDataSource();
        refreshAdapter();
        refreshLayers();
        downloadRoute();
    }

    /**
     * Same pipeline as applyFilters but without the route download. The criteria come from
     * _filterView and _searchView inside filterDataSource, not from the arguments.
     */
    @Override
    public void applyQuickSearch(Map<String, Map<FilterOperation, FilterValue>> filterMap, boolean isFromAdvancedSearch) throws Exception {
        if (_dataSource == null) {
            return;
        }

        filterDataSource();
        refreshAdapter();
        refreshLayers();
    }

    @Override
    public void centerMap() {
        _mapControl.centerMap();
    }

    /**
     * Switches between day and week mode. Layer check states are saved first because
     * initializeMenu builds fresh items; setupNormalView then restores them onto those items.
     */
    @Override
    public void changeMapViewMode(int mapViewMode) {
        try {
            saveMenuCheckState();
            switch (mapViewMode) {
                case MAP_VIEW_MODE_DAY:
                    setWeekModeOn(false);
                    setRouteVisible(true);
                    // Day mode opens on today when the shown week contains now, otherwise on the
                    // first day of the shown week.
                    if (isSelectedWeekCurrent()) {
                        Date currentDate = DateCalculator.getCurrentTimeWithoutSeconds();
                        setStartDate(currentDate);
                        setCalculationDate(currentDate);
                    } else {
                        setStartDate(Date.getWeekBeginDate(getCalculationDate()));
                        setCalculationDate(Date.getWeekBeginDate(getCalculationDate()));
                    }
                    setEndDate(null);
                    break;
                case MAP_VIEW_MODE_WEEK:
                    setWeekModeOn(true);
                    setRouteVisible(false);
                    setStartDate(Date.getWeekBeginDate(getCalculationDate()));
                    setEndDate(Date.getWeekEndDate(getCalculationDate()));
                    break;
            }
            // Resetting the zoom flag lets the following refresh recenter the map on the new
            // period.
            _mapControl.setDidZoomed(false);
            _mapViewMode = mapViewMode;
            initializeMenu();
            updateWeekdaysMenu();
            setupNormalView();
            restoreMenuCheckState();
            // Writes the new dates and WeekModeOn into the context data before refresh(null) loads
            // the source with them.
            createEntityData();
            _isInitRouteRows = false;
            refresh(null);
            refreshLayers();
            updateWindowTitle();
            centerMap();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void clear() {

    }

    @Override
    public void clearBindings() {

    }

    @Override
    public void clearFilters() throws Exception {

    }

    /**
     * Applies filters to the loaded rows. A pending business filter change is handed to the
     * apply-filter callback, and nothing else is filtered in that pass. Otherwise the filter
     * view's map, merged with the quick search, either filters the table or restores it.
     */
    @Override
    public void filterDataSource() throws Exception {
        // With no data or no table there is nothing to filter, and the optimize button state is
        // left as it was.
        IData data = _dataSource.getItems();
        if (data == null) {
            return;
        }

        DataTable dataTable = data.getData();
        if (dataTable == null) {
            return;
        }

        DataRowCollection dataRowCollection = dataTable.getRows();
        // Route rows are taken before any filtering, so the unfiltered route is remembered.
        initRouteRows(dataRowCollection);
        if (_filterView.isBusinessFilterChanged() && _applyFilter != null) {
            _filterView.setBusinessFilterChanged(false);
            _bussinesFilterWasChanged = true;
            _applyFilter.applyFilter();
        } else {
            Map<String, Map<FilterOperation, FilterValue>> filterMap = _filterView.getFilterMap();

            if (_searchView != null) {
                Map<String, Map<FilterOperation, FilterValue>> filterMapQuickSearch = _searchView.getFilterMap();

                // The quick search stores its text under "__allColumns". When present, its entries
                // are copied over the filter map; when absent, any such key left from an earlier
                // search is removed.
                if (filterMapQuickSearch.containsKey("__allColumns")) {
                    filterMap.putAll(filterMapQuickSearch);
                } else {
                    filterMap.remove("__allColumns");
                }
            }

            boolean isAnyActiveFilter = false;
            if (_filterView.getActiveFilterCount() > 0)
                isAnyActiveFilter = true;

            // With no criteria and no pending business change, every row is shown again. Otherwise
            // the business flag is consumed and the table is filtered.
            if (filterMap.isEmpty() && !_bussinesFilterWasChanged) {
                data.getData().restoreData();
            } else {
                _bussinesFilterWasChanged = false;
                data.getData().filterData(filterMap, null);
                // In day mode with the route shown and checked, route rows removed by the filter
                // are appended back to the filtered collection, matched by Id. For example, a
                // search matching one client still keeps the other route stops.
                if (_mapViewMode == MAP_VIEW_MODE_DAY && isRouteVisible() && isRouteChecked()) {
                    for (DataRow row : _routeRows) {
                        if (!dataRowCollection.containsFilteredByColumn(row, "Id")) {
                            List<DataRow> filtered = dataRowCollection.getFilteredCollection();
                            filtered.add(row);
                        }
                    }
                }
            }

            // The optimize button is enabled only when the filter view reports no active filters.
            // enableOptimalizeButton also reads _filterMap, which is assigned on the line before,
            // so that check sees the map from this pass.
            _filterMap = filterMap;
            enableOptimalizeButton(!isAnyActiveFilter);

        }

    }

    /**
     * Skips when rows were already captured for the current period.
     */
    private void initRouteRows(DataRowCollection rows) throws Exception {
        if (_isInitRouteRows) {
            return;
        }

        _routeRows = getRouteCreator().initRouteRows(rows);
        _isInitRouteRows = true;
    }

    /**
     * Picks the client to focus on. If layer 0 holds exactly one point whose party role id is in
     * the adapter's context list, that point wins. If layer 0 is empty and the context list holds
     * exactly one id, layer 3 is scanned by Id and the last match wins. Outside a list, when
     * nothing matched and the given list has one item, that item is used after trying to read its
     * position from its row. Null or empty input returns null.
     */
    public IClusterItem findContextClient(List<IClusterItem> list){
        IClusterItem contextClient = null;

        if (list != null && !list.isEmpty()){
            List<IClusterItem> clientContextClusters = _adapter.getMapPointsCollection().getPointsInLayer(0);
            List<Integer> clientContextPartyRoleIds = _adapter.getContextClientPartyRoleList();
            if (clientContextClusters.size() == 1){
                IClusterItem clientContextCluster = clientContextClusters.get(0);
                if (clientContextPartyRoleIds.contains(clientContextCluster.getPartyRoleId())){
                    contextClient = clientContextCluster;
                }
            }

            List<IClusterItem> clientContextVisitCluster = _adapter.getMapPointsCollection().getPointsInLayer(3);
            if (clientContextClusters.isEmpty() && clientContextPartyRoleIds != null && clientContextPartyRoleIds.size() == 1){
                for(IClusterItem cluster : clientContextVisitCluster){
                    Integer partyModelId = cluster.getDataRow().getValueAsInt("Id");
                    if (clientContextPartyRoleIds.contains(partyModelId)){
                        contextClient = cluster;
                    }
                }
            }

            if (!_isFromList){
                if (contextClient == null && list.size() == 1){
                    IClusterItem cluster = list.get(0);
                    if (cluster.getLatLng() == null){
                        cluster.tryToFindPositionInDataRow();
                    }
                    contextClient = cluster;
                }
            }
        }
        return contextClient;
    }

    @Override
    public int getActiveFilterCount() {
        return 0;
    }

    @Override
    public MenuItem getActivitiesMenuItem() {
        return _activitiesMenuItem;
    }

    @Override
    public MapAdapter getAdapter() {
        return _adapter;
    }

    @Override
    public List<Binding> getBindings() {
        return _bindings;
    }

    @Override
    public List<LatLng> getCachedRoutePoints() {
        return _cachedRoutePoints;
    }

    @Override
    public Date getCalculationDate() {
        return _calculationDate;
    }

    /**
     * Also passes the date to the adapter when one exists. setupDataSource does not copy the date
     * into a newly created adapter, so a date set before that call stays only in this field.
     */
    @Override
    public void setCalculationDate(Date calculationDate) {
        _calculationDate = calculationDate;
        if (_adapter != null) {
            _adapter.setCalculationDate(_calculationDate);
        }
    }

    public Float getClientFromCardLatitude() {
        return _clientFromCardLatitude;
    }

    @Override
    public void setClientFromCardLatitude(Float clientFromCardLatitude) {
        _clientFromCardLatitude = clientFromCardLatitude;
    }

    public Float getClientFromCardLongitude() {
        return _clientFromCardLongitude;
    }

    @Override
    public void setClientFromCardLongitude(Float clientFromCardLongitude) {
        _clientFromCardLongitude = clientFromCardLongitude;
    }

    public List<IColumnInfo> getColumns() {
        return _columns;
    }

    @Override
    public void setColumns(List<IColumnInfo> columns) {
        _columns = columns;
    }

    @Override
    public Integer getContextClientPartyRoleId() {
        return _contextClientPartyRoleId;
    }

    @Override
    public void setContextClientPartyRoleId(Integer contextClientPartyRoleId) {
        _contextClientPartyRoleId = contextClientPartyRoleId;
    }

    /**
     * Measured pixel size of the map control converted by DisplayMeasure; zero before the first
     * measure pass. getControlWidth works the same way.
     */
    @Override
    public Unit getControlHeight() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(((View) _mapControl).getMeasuredHeight()));
    }

    /**
     * The identifier is kept as a view tag under R.id.controlIdentifier.
     */
    @Override
    public String getControlIdentifier() {
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String controlIdentifier) {
        setTag(R.id.controlIdentifier, controlIdentifier);
    }

    /**
     * Parent of the map control's view, not of this object, returned only when it is an IControl;
     * otherwise null.
     */
    @Override
    public IControl getControlParent() {
        IControl parent = null;
        ViewParent viewParent = ((View) _mapControl).getParent();
        if (viewParent instanceof IControl) {
            parent = (IControl) viewParent;
        }
        return parent;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(((View) _mapControl).getMeasuredWidth()));
    }

    @Override
    public IDataSource getDataSource() {
        return _dataSource;
    }

    @Override
    public void setDataSource(IDataSource dataSource) {
        if (dataSource == null && _originalDataSource != null) {
            setupDataSource(_originalDataSource);
        }
        setupDataSource(dataSource);
    }

    @Override
    public List<WeekDay> getDaysOfWeek() {
        return _daysOfWeek;
    }

    @Override
    public Date getEndDate() {
        return _endDate;
    }

    @Override
    public void setEndDate(Date endDate) {
        _endDate = endDate;
    }

    @Override
    public Map<String, Map<FilterOperation, FilterValue>> getFilterMap() {
        return null;
    }

    @Override
    public void setFilterMap(Map<String, Map<FilterOperation, FilterValue>> filterMap) throws Exception {
    }

    public boolean getIsPartyStartingPoint() {
        return _isPartyStartingPoint;
    }

    @Override
    public void setIsPartyStartingPoint(boolean isPartyStartingPoint) {
        _isPartyStartingPoint = isPartyStartingPoint;
    }

    @Override
    public IMapControl getMapControl() {
        return _mapControl;
    }

    @Override
    public MapViewType getMapViewType() {
        return _viewType;
    }

    /**
     * Null is ignored. Every change clears the selected items and rebuilds the menus for the new
     * type. The adapter, marker drawables and layers are rebuilt only when Multichoice is entered
     * or left, so Normal to Review skips that step. The listener is told last.
     */
    @Override
    public void setMapViewType(MapViewType viewType) {
        if (viewType != null) {

            boolean previousIsMultichoice = _viewType.equals(MapViewType.Multichoice);
            boolean currentIsMultichoice = viewType.equals(MapViewType.Multichoice);
            _viewType = viewType;
            if (_dataSource != null) {
                _dataSource.clearSelectedItems();
            }

            updateMapView();

            if (previousIsMultichoice || currentIsMultichoice) {
                try {
                    _adapter.refreshAdapter();
                    _adapter.updateMarkersDrawables();
                    reloadLayers(true);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }

            if (_viewTypeChanged != null) {
                _viewTypeChanged.changed(_viewType);
            }
        }
    }

    public List<MenuItem> getMenuItems() {
        return _menuItems;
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
    public MenuItem getMultichoiceMenu() {
        return _multichoiceMenu;
    }

    @Override
    public MenuItem getNearbyClientsMenuItem() {
        return _nearbyClientsMenuItem;
    }

    public MenuItem getNearbyLayerMenuItem() {
        return _nearbyLayerMenuItem;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return _activityStateChanged;
    }

    private OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed() {
        @Override
        public boolean pressed() throws Exception {
            return handleBackButtonPressed();
        }
    };

    @Override
    public OnBackButtonPressed getOnBackButtonPressed() {
        return _backButtonPressed;
    }

    @Override
    public List<MapRouteElement> getOrderedRouteElements() {
        return _orderedRouteElements;
    }

    /**
     * Null outside multichoice. In multichoice it returns the selected rows' Id values, skipping
     * null ids, or an empty list when nothing is selected. On an exception it returns what was
     * collected so far.
     */
    @Override
    public List<Integer> getPartyRoleIds() {
        List<Integer> partyRoleIds = null;
        if (isMultiChoice()) {
            try {
                partyRoleIds = new ArrayList<Integer>();

                List<DataRow> selectedItems = _dataSource.getSelectedItems();
                if (selectedItems != null) {
                    for (DataRow dataRow : selectedItems) {
                        Integer partyRoleId = dataRow.getValueAsInt("Id");
                        if (partyRoleId != null) {
                            partyRoleIds.add(partyRoleId);
                        }
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }

        return partyRoleIds;
    }

    /**
     * Counts distinct party roles on the visible layers for the action-bar subtitle; with no data
     * source or no items it returns 0 after clearing the lists. From a list, suggested customers
     * are counted too. A party in both a visit layer and a week-day layer counts once.
     */
    public int getPointsAmount() {
        _partyRoleIds.clear();
        _result.clear();
        if (_dataSource == null || _dataSource.getItems() == null)
            return 0;
        if (!isFromList()) {
            countMarkers();
        } else {
            countMarkers();
            countSuggestedLayer();
        }
        return _result.size();
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
    }

    @Override
    public IClusterItem getSelectedClusterForMarker() {
        return _selectedClusterForMarker;
    }

    /** The marker tapped last; a container opened in the map's popup shows only while there is one. */
    public void setSelectedMarker(Marker selectedMarker) {
        _selectedMarker = selectedMarker;
    }

    public void setSelectedClusterForMarker(IClusterItem selectedClusterForMarker) {
        this._selectedClusterForMarker = selectedClusterForMarker;
    }

    @Override
    public int getSelectedItemCount() {
        return _selectedItemCount;
    }

    public void setSelectedItemCount(int selectedItemCount) {
        _selectedItemCount = selectedItemCount;
    }

    @Override
    public List<DataRow> getSelectedItems() {
        return _dataSource.getSelectedItems();
    }

    @Override
    public int getSelectedPartyRoleCount() {
        return _selectedItemCount;
    }

    @Override
    public Date getStartDate() {
        return _startDate;
    }

    @Override
    public void setStartDate(Date startDate) {
        _startDate = startDate;
    }

    public Float getStartPointLatitude() {
        return _startPointLatitude;
    }

    @Override
    public void setStartPointLatitude(Float startPointLatitude) {
        _startPointLatitude = startPointLatitude;
        if (_adapter != null) {
            _adapter.setStartPointLatitude(_startPointLatitude);
        }

        calculateDegrees();
    }

    public Float getStartPointLongitude() {
        return _startPointLongitude;
    }

    @Override
    public void setStartPointLongitude(Float startPointLongitude) {
        _startPointLongitude = startPointLongitude;
        if (_adapter != null) {
            _adapter.setStartPointLongitude(_startPointLongitude);
        }

        calculateDegrees();
    }

    @Override
    public Integer getUserContextPartyRoleId() {
        return _userContextPartyRoleId;
    }

    @Override
    public void setUserContextPartyRoleId(Integer userContextPartyRoleId) {
        _userContextPartyRoleId = userContextPartyRoleId;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    @Override
    public List<DataRow> getVisibleRows() {
        return _mapControl.getVisibleRows();
    }

    @Override
    public boolean getWeekModeOn() {
        return _weekModeOn;
    }

    @Override
    public void setWeekModeOn(boolean weekModeOn) {
        _weekModeOn = weekModeOn;
    }

    // Zoom level at which the given distance in meters spans the map width at the given latitude.
    public double getZoomForMetersWide(double desiredMeters, double latitude) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The width is in pixels, and dividing by density turns it into density-independent
        // units before it enters the formula.
        float mapWidth = ((View) _mapControl).getWidth() / metrics.density;
        // Ground width per degree of longitude shrinks with the cosine of the latitude.
        double latitudinalAdjustment = Math.cos(Math.PI * latitude / 180.0);
        // 256 is the world width in display units at zoom 0, and it doubles with each level, so
        // log base 2 of this ratio gives the level.
        double arg = EQUATOR_LENGTH * mapWidth * latitudinalAdjustment / (256.0 * desiredMeters);
        // A 360 dp wide map at latitude 0 asked for 1000 m gives 40075004 × 360 / (256 × 1000) ≈
        // 56355, so zoom ≈ 15.78. At latitude 60 the cosine halves the argument and the zoom drops
        // by exactly one level.
        return Math.log(arg) / Math.log(2.0);
    }

    /**
     * Saves the optimized route from the review view. The callback returns a code: 0 is success
     * and returns the view to Normal with a refresh, 1 shows the overlap message and 2 the
     * activity-exists message. With no callback set the code stays 0 and counts as success. An
     * exception sets the failed flag and shows no dialog.
     */
    private void handleActionClick() {
        if (_optimalizationTask != null)
            return;

        _optimalizationTask = new AsyncTask<Void, Void, Void>() {

            // Written on the background thread and read in onPostExecute on the UI thread.
            private int _optimalizationSuccess;
            private boolean _optimalizationFailed;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    List<MapRouteElement> routePoints = _adapter.getRoutePoints();
                    // The start date is derived from the same route points that are passed to the
                    // optimization callback.
                    Date startDate = getStartDateForOptimalization(routePoints);

                    if (_mapRouteOptimalization != null) {
                        _optimalizationSuccess = _mapRouteOptimalization.performOptimalization(startDate, routePoints);
                    }
                } catch (Exception ex) {
                    _optimalizationFailed = true;
                    ExceptionHandler.handleException(ex);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Clearing the task field here lets the next tap start a new optimization.
                IActivity activity = (IActivity) getContext();
                activity.dismissProgress();
                _optimalizationTask = null;

                String exceptionMessage = null;

                if (_optimalizationSuccess == 0 && !_optimalizationFailed) {
                    setMapViewType(MapViewType.Normal);

                    try {
                        refresh(null);
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                } else if (!_optimalizationFailed) {
                    switch (_optimalizationSuccess) {
                        case 1:
                            exceptionMessage = ACTIVITY_OVERLAP_MESSAGE;
                            break;
                        case 2:
                            exceptionMessage = ACTIVITY_EXISTS_MESSAGE;
                            break;
                    }
                    showErrorDialog(exceptionMessage);
                }
            }

            @Override
            protected void onPreExecute() {
                // The progress indicator is shown on the UI thread before the background work
                // starts.
                IActivity activity = (IActivity) getContext();
                activity.showProgress();
                super.onPreExecute();
            }
        };
        _optimalizationTask.execute();
    }

    /**
     * Start point for the route. For today it is the device location, or the first route point
     * when no location is known. Otherwise, or when neither exists, the configured start
     * coordinates are used; with none of them the element keeps its default position. A future day
     * with start coordinates set ignores the device location.
     */
    @NonNull
    MapRouteElement getStartRoutePoint() {
        MapRouteElement startPoint = new MapRouteElement();

        LatLng position = null;
        if (isCurrentLocationStart()) {
            Location myLocation = _mapControl.getMyLocation();
            if (myLocation != null) {
                position = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            } else {
                List<MapRouteElement> routePoints = _adapter.getRoutePoints();
                if (routePoints != null && !routePoints.isEmpty()) {
                    position = routePoints.get(0)._position;
                }
            }
        }

        if (position == null) {
            if (_startPointLatitude != null && _startPointLongitude != null) {
                position = new LatLng(_startPointLatitude.doubleValue(), _startPointLongitude.doubleValue());
            }
        }

        if (position != null) {
            startPoint._position = position;
        }

        return startPoint;
    }

    /**
     * Earliest _startDate among the route points, scanning from the first; returns null for a null
     * or empty list.
     */
    private Date getMinDate(List<MapRouteElement> routePoints) {
        Date result = null;
        if (routePoints != null && !routePoints.isEmpty()) {

            Iterator<MapRouteElement> iterator = routePoints.iterator();
            MapRouteElement routePoint = iterator.next();

            result = routePoint._startDate;
            while (iterator.hasNext()) {
                MapRouteElement element = iterator.next();
                Date startDate = element._startDate;
                if (startDate.before(result)) {
                    result = startDate;
                }
            }
        }

        return result;
    }

    private void handleMultichoiceModeClicked() {
        if (!isMultiChoice()) {
            setMapViewType(MapViewType.Multichoice);
        } else {
            setMapViewType(MapViewType.Normal);
        }
    }

    /**
     * On success: stores the polyline, redraws the route, replaces and renumbers the ordered
     * elements, and refreshes marker drawables. After an optimization it switches to Review with a
     * toast. It recenters while not zoomed, then clears layer 0 and rebuilds the layers. On
     * failure it shows an error dialog, only once per view for "ZERO_RESULTS" and "NOT_FOUND". The
     * pending flag and task field are reset in every case.
     */
    void handleRouteDownloadFinished(MapRouteDownloadTaskResult result) throws Exception {
        if (result != null) {
            if (result._isOk) {
                _cachedRoutePoints = result._points;

                if (_routeCreator != null) {
                    _routeCreator.setCachedRoutePoints(_cachedRoutePoints);
                }

                // The route is redrawn from the adapter before the new ordered elements are given
                // to it.
                _mapControl.refreshRoute(_adapter);
                _orderedRouteElements.clear();
                _orderedRouteElements = result._orderedElements;
                updateElementIndexes(_orderedRouteElements);
                _adapter.setRoutePoints(_orderedRouteElements);
                _adapter.updateMarkersDrawables();

                if (result._params._optimizeRoute) {
                    setMapViewType(MapViewType.Review);

                    ToastMessage toast = new ToastMessage();
                    toast.showNotification(getContext(), ROUTE_OPTIMALIZED_TEXT, null, MapSettings.ROUTE_OPTIMALIZED_TOAST_ICON, MapSettings.ROUTE_OPTIMALIZED_TOAST_BACKGROUND);
                }

                // Recenters only while the map has not been zoomed. The zoom flag is locked only
                // once the user location has been handled, so an earlier download leaves a later
                // one free to recenter again.
                if (!_mapControl.isDidZoomed()) {
                    centerMap();
                    if (_firstUserLocationChangeHandled) {
                        _mapControl.setDidZoomed(true);
                    }
                }
                _adapter.getMapPointsCollection().getLayerManager(0).clearLayer();
                refreshLayers();
            } else {
                if (result._errorStatus != null && result._errorStatus.equals("ZERO_RESULTS")) {
                    if (!_routingErrorShown) {
                        _routingErrorShown = true;

                        showErrorDialog(result._errorMessage);
                    }
                } else if (result._errorStatus != null && result._errorStatus.equals("NOT_FOUND")) {
                    if (!_routingNotFoundErrorShown) {
                        _routingNotFoundErrorShown = true;

                        showErrorDialog(result._errorMessage);
                    }
                } else {
                    showErrorDialog(result._errorMessage);
                }
            }
        }

        _isBackgroundTaskPending = false;
        _routeDownloadTask = null;
    }

    /**
     * Now, for today or when no calculation date is set. For another day, the earliest route
     * start, falling back to now when there are no route points.
     */
    private Date getStartDateForOptimalization(List<MapRouteElement> routePoints) {
        Date result = DateCalculator.getCurrentTimeWithoutSeconds();
        if (_calculationDate != null && !DateCalculator.isCurrentDate(_calculationDate)) {
            Date minDate = getMinDate(routePoints);
            if (minDate != null) {
                result = minDate;
            }
        }

        return result;
    }

    /**
     * A dialog without buttons, built fresh for each popup.
     */
    private Dialog getPopup() throws Exception {
        Dialog.Builder builder = new Dialog.Builder(getContext());
        builder.setHideButtons(true);
        return builder.create();
    }

    /**
     * Returns true, consuming the press, only when it switched a non-Normal view back to Normal
     * and refreshed; in Normal it returns false.
     */
    private boolean handleBackButtonPressed() throws Exception {
        boolean result = false;
        if (!_viewType.equals(MapViewType.Normal)) {
            setMapViewType(MapViewType.Normal);
            refresh(null);
            result = true;
        }

        return result;
    }

    private void handleActivityCreate(Bundle savedInstanceState) {
        _mapControl.OnActivityCreate(savedInstanceState);
    }

    /**
     * Parameter value -3337 selects OsmMap; any other value, including the default returned when
     * the read fails, selects GMap. The map control must exist before initializeMenu, which asks
     * it whether to add the settings menu. The week days must be read before it too, as the layers
     * menu creates one item per day.
     */
    private void initialize(Context context) {
        _context = context;
        if (getUsedMapAppParameterValue() == -3337) {
            _mapControl = new OsmMap(context, this);
        } else {
            _mapControl = new GMap(context, this);
        }

        _mapControl.setClickable( true);
        _mapControl.setBackgroundColor(Color.WHITE);
        IActivity activity = ((IActivity) context);
        activity.addOnActivityStateChanged(_activityStateChanged);
        prepareWeekDays();

        initializeMenu();
    }

    public void setOriginalDataSource(IDataSource dataSource) {
        _originalDataSource = dataSource;
    }

    /**
     * Rebuilds the action-bar items in a fixed order: date arrows and picker, multichoice, layers,
     * activities, nearby clients, and settings only when the map control provides them.
     */
    @Override
    public void initializeMenu() {
        _menuItems.clear();

        initializeDateChangeMenu(_context);
        initializeMultichoiceMenu(_context);
        initializeLayersMenu(_context);
        initializeActivitiesMenu(_context);
        initializeNearbyClientsMenu(_context);
        if( _mapControl.isSettingsMenu())
        {
            initializeSettingsMenu(_context);
        }
    }

    /**
     * Settings submenu with satellite and traffic toggles; each tap flips the map control's
     * current state rather than reading the item's check mark.
     */
    private void initializeSettingsMenu(final Context context) {
        _settingsMenu = new DropdownMenu(context);
        Bitmap settingsIcon = BitmapFactory.decodeResource(context.getResources(),
                MapSettings.MAP_SETTINGS_MENU_ICON);
        settingsIcon = BitmapManager.getInstance().scaleBitmapToCurrentDensity(settingsIcon);
        _settingsMenu.setImage(settingsIcon);
        _settingsMenu.setName(SETTINGS_MENU_ITEM_TEXT);
        _settingsMenu.setShowInAcionBar(false);

        MenuItem trafficMenu = new MenuItem(context);
        trafficMenu.setName(TRAFFIC_MENU_ITEM_TEXT);
        trafficMenu.setCheckable(true);
        trafficMenu.setOnClickListener(_trafficMenuClickListener);

        MenuItem sateliteModeMenu = new MenuItem(context);
        sateliteModeMenu.setCheckable(true);
        sateliteModeMenu.setName(SATELITE_MENU_ITEM_TEXT);
        sateliteModeMenu.setOnClickListener(_sateliteModeMenuClickListener);

        _settingsMenu.addMenuItem(sateliteModeMenu);
        _settingsMenu.addMenuItem(trafficMenu);
        _menuItems.add(_settingsMenu);

    }

    private void initializeActivitiesMenu(Context context) {
        _activitiesMenuItem = new MenuItem(context);
        _activitiesMenuItem.setName(ACTIVITIES_MENU_ITEM_TEXT);
        _activitiesMenuItem.setOnClickListener(_activitiesMenuClickListener);
        Bitmap image = BitmapFactory.decodeResource(context.getResources(),
                MapSettings.MAP_SETTINGS_ACTIVITIES_ICON);
        image = BitmapManager.getInstance().scaleBitmapToCurrentDensity(image);
        _activitiesMenuItem.setImage(image);
        _menuItems.add(_activitiesMenuItem);
    }

    private void initializeNearbyClientsMenu(Context context) {
        _nearbyClientsMenuItem = new MenuItem(context);
        _nearbyClientsMenuItem.setName(NEARBY_CLIENTS_MENU_ITEM_TEXT);
        _nearbyClientsMenuItem.setOnClickListener(_nearbyClientsMenuClickListener);
        Bitmap image = BitmapFactory.decodeResource(context.getResources(),
                MapSettings.MAP_SETTINGS_NEARBY_CLIENTS_ICON);
        image = BitmapManager.getInstance().scaleBitmapToCurrentDensity(image);
        _nearbyClientsMenuItem.setImage(image);
        _menuItems.add(_nearbyClientsMenuItem);
    }

    /**
     * Pin resource per week day id. These ids form the consecutive range that setLayersOrder and
     * updateWeekdaysMenu also rely on.
     */
    private void initializeWeekDaysListIcons(Map<Integer, Integer> weekDaysListIcons) {

        weekDaysListIcons.put(-3363, MapSettings.MONDAY_LIST_PIN);
        weekDaysListIcons.put(-3364, MapSettings.TUESDAY_LIST_PIN);
        weekDaysListIcons.put(-3365, MapSettings.WEDNESDAY_LIST_PIN);
        weekDaysListIcons.put(-3366, MapSettings.THURSDAY_LIST_PIN);
        weekDaysListIcons.put(-3367, MapSettings.FRIDAY_LIST_PIN);
        weekDaysListIcons.put(-3368, MapSettings.SATURDAY_LIST_PIN);
        weekDaysListIcons.put(-3369, MapSettings.SUNDAY_LIST_PIN);
    }

    /**
     * Builds the layers dropdown. Week-day items start checked and get identifiers "10", "11" and
     * so on in _daysOfWeek order; the fixed items get "1" to "4", which saveMenuCheckState uses as
     * keys. The suggested item is added only when that flag is on, and the from-list item only
     * when _isFromList is already true. In week mode nearby and suggested start unchecked.
     */
    public void initializeLayersMenu(Context context) {
        _layersMenu = new DropdownMenu(context);
        Bitmap menuIcon = BitmapFactory.decodeResource(context.getResources(),
                MapSettings.MAP_LAYERS_MENU_ICON);
        menuIcon = BitmapManager.getInstance().scaleBitmapToCurrentDensity(menuIcon);
        _layersMenu.setImage(menuIcon);
        _layersMenu.setName(VISIBLE_CLIENTS_MENU_ITEM_TEXT);
        Bitmap bm;
        Map<Integer, Integer> weekDaysListIcons = new HashMap<Integer, Integer>();
        initializeWeekDaysListIcons(weekDaysListIcons);

        int counter = 10;
        for (WeekDay weekDay : _daysOfWeek) {
            MenuItem weekDaysMenuItem = new MenuItem(context);
            weekDaysMenuItem.setCheckable(true);
            weekDaysMenuItem.setChecked(true);
            weekDaysMenuItem.setName(weekDay.getName());
            bm = BitmapFactory.decodeResource(getResources(), weekDaysListIcons.get(weekDay.getId()));
            weekDaysMenuItem.setImage(bm);
            weekDaysMenuItem.setOnClickListener(_weekdaysMenuClickListener);
            weekDaysMenuItem.setControlIdentifier(String.valueOf(counter));
            _weekDaysMenuItem.put(weekDay.getId(), weekDaysMenuItem);
            _layersMenu.addMenuItem(weekDaysMenuItem);
            counter++;
        }

        _nearbyLayerMenuItem = new MenuItem(context);
        _nearbyLayerMenuItem.setCheckable(true);
        _nearbyLayerMenuItem.setChecked(true);
        _nearbyLayerMenuItem.setName(NEARBY_MENU_ITEM_TEXT);
        _nearbyLayerMenuItem.setOnClickListener(_nearbyMenuClickListener);
        bm = BitmapFactory.decodeResource(getResources(),
                MapSettings.NEARBY_LIST_PIN);
        _nearbyLayerMenuItem.setImage(bm);
        _nearbyLayerMenuItem.setControlIdentifier("1");
        _layersMenu.addMenuItem(_nearbyLayerMenuItem);

        _suggestedCustomersLayerMenuItem = new MenuItem(context);
        _suggestedCustomersLayerMenuItem.setCheckable(true);
        _suggestedCustomersLayerMenuItem.setName(SUGGESTED_CUSTOMERS_MENU_ITEM_TEXT);
        _suggestedCustomersLayerMenuItem.setOnClickListener(_suggestedCustomersMenuClickListener);
        bm = BitmapFactory.decodeResource(getResources(),
                MapSettings.SUGGESTED_LIST_PIN);
        _suggestedCustomersLayerMenuItem.setImage(bm);
        _suggestedCustomersLayerMenuItem.setControlIdentifier("2");

        try {
            if (isRAOEnabled()) {
                _layersMenu.addMenuItem(_suggestedCustomersLayerMenuItem);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        if (_weekModeOn) {
            _nearbyLayerMenuItem.setChecked(false);
            _suggestedCustomersLayerMenuItem.setChecked(false);
        }

        _showRouteLayerMenuItem = new MenuItem(context);
        _showRouteLayerMenuItem.setCheckable(true);
        _showRouteLayerMenuItem.setName(SHOW_ROUTE_MENU_ITEM_TEXT);
        _showRouteLayerMenuItem.setChecked(true);
        _showRouteLayerMenuItem.setOnClickListener(_showRouteMenuClickListener);
        bm = BitmapFactory.decodeResource(getResources(),
                MapSettings.ROUTE_LIST_PIN);
        _showRouteLayerMenuItem.setImage(bm);
        _showRouteLayerMenuItem.setControlIdentifier("3");

        _layersMenu.addMenuItem(_showRouteLayerMenuItem);

        _fromListLayerMenuItem = new MenuItem(context);
        _fromListLayerMenuItem.setCheckable(true);
        _fromListLayerMenuItem.setName(PARTY_FROM_LIST_MENU_ITEM_TEXT);
        _fromListLayerMenuItem.setChecked(true);
        _fromListLayerMenuItem.setOnClickListener(_clientContextMenuClickListener);
        bm = BitmapFactory.decodeResource(getResources(),
                MapSettings.FROM_LIST_LIST_PIN);
        _fromListLayerMenuItem.setImage(bm);
        _fromListLayerMenuItem.setControlIdentifier("4");

        if (_isFromList) {
            _layersMenu.addMenuItem(_fromListLayerMenuItem);
        }

        _menuItems.add(_layersMenu);
    }

    /**
     * Cancels any running geocoder task first, so only the latest one runs.
     */
    @Override
    public void invokeGeocode() {

        if (_geocoderTask != null) {
            _geocoderTask.cancel(true);
            _geocoderTask = null;
        }

        IActivity activity = (IActivity) getContext();
        _geocoderTask = new GeocoderTask(this, activity);
        _geocoderTask.execute();
    }

    /**
     * Snapshot of every layer item's check state; requires the menu to have been built, since each
     * item is dereferenced.
     */
    private void saveMenuCheckState() {
        _menuCheckState.clear();
        _menuCheckState.put(_nearbyLayerMenuItem.getControlIdentifier(), _nearbyLayerMenuItem.isChecked());
        _menuCheckState.put(_suggestedCustomersLayerMenuItem.getControlIdentifier(), _suggestedCustomersLayerMenuItem.isChecked());
        _menuCheckState.put(_showRouteLayerMenuItem.getControlIdentifier(), _showRouteLayerMenuItem.isChecked());
        _menuCheckState.put(_fromListLayerMenuItem.getControlIdentifier(), _fromListLayerMenuItem.isChecked());

        for (WeekDay weekDay : _daysOfWeek) {
            MenuItem item = _weekDaysMenuItem.get(weekDay.getId());
            _menuCheckState.put(item.getControlIdentifier(), item.isChecked());
        }
    }

    /**
     * Applies a saved snapshot and then clears it, so only the first call after a save has an
     * effect. In day mode the route state also sets the route visibility on the map and, when
     * unchecked, disables the optimize button.
     */
    private void restoreMenuCheckState() {
        if (!_menuCheckState.isEmpty()) {
            Boolean nearbyState = _menuCheckState.get(_nearbyLayerMenuItem.getControlIdentifier());
            _nearbyLayerMenuItem.setChecked(nearbyState);
            Boolean suggestedState = _menuCheckState.get(_suggestedCustomersLayerMenuItem.getControlIdentifier());
            _suggestedCustomersLayerMenuItem.setChecked(suggestedState);
            Boolean routeState = _menuCheckState.get(_showRouteLayerMenuItem.getControlIdentifier());
            _showRouteLayerMenuItem.setChecked(routeState);
            if (_mapViewMode == MAP_VIEW_MODE_DAY) {
                setRouteVisible(routeState);
                _mapControl.showRoute(routeState);
                if(!routeState) {
                    enableOptimalizeButton(false);
                }
            }
            Boolean fromListState = _menuCheckState.get(_fromListLayerMenuItem.getControlIdentifier());
            _fromListLayerMenuItem.setChecked(fromListState);

            for (WeekDay weekDay : _daysOfWeek) {
                MenuItem item = _weekDaysMenuItem.get(weekDay.getId());
                Boolean menuItem =_menuCheckState.get(item.getControlIdentifier());
                item.setChecked(menuItem);
            }

            _menuCheckState.clear();
        }
    }

    /**
     * The flag is true only while the action callback runs, so isActionButtonClick tells the
     * listener that the call came from here.
     */
    @Override
    public void invokeActionButtonClicked() throws Exception {
        _isActionButtonClick = true;
        if (_actionButtonClicked != null) {
            _actionButtonClicked.itemClicked(0);
        }
        _isActionButtonClick = false;
    }

    @Override
    public void invokeMultiActivityAddButtonClicked() throws Exception {
        if (_multiActivityAddButtonClicked != null) {
            _multiActivityAddButtonClicked.itemClicked(0);
        }
    }

    @Override
    public boolean isActionButtonClick() {
        return _isActionButtonClick;
    }

    @Override
    public boolean isBackgroundTaskPending() {
        return _isBackgroundTaskPending;
    }

    @Override
    public void setBackgroundTaskPending(boolean isBackgroundTaskPending) {
        _isBackgroundTaskPending = isBackgroundTaskPending;
    }

    /**
     * Only applies from a list; otherwise it returns false whatever the item's state.
     */
    @Override
    public boolean isClientContextFilter() {
        boolean result = false;

        if (_fromListLayerMenuItem.isVisible() && _isFromList)
            result = _fromListLayerMenuItem.isChecked();

        return result;
    }

    /**
     * The current location is the route start only when the calculation date is today; false when
     * no date is set.
     */
    @Override
    public boolean isCurrentLocationStart() {
        return _calculationDate != null ? DateCalculator.isCurrentDate(_calculationDate) : false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        _enabled = enabled;
        ((View) _mapControl).setEnabled(enabled);
    }

    @Override
    public boolean isFirstUserLocationChangeHandled() {
        return _firstUserLocationChangeHandled;
    }

    @Override
    public void setFirstUserLocationChangeHandled(boolean firstUserLocationChangeHandled) {
        _firstUserLocationChangeHandled = firstUserLocationChangeHandled;
    }

    @Override
    public boolean isFromList() {
        return _isFromList;
    }

    @Override
    public boolean isFromPlannerCell() {
        return _isFromPlannerCell;
    }

    @Override
    public void setFromPlannerCell(boolean fromPlannerCell) {
        _isFromPlannerCell = fromPlannerCell;
    }

    @Override
    public boolean isInitialized() {
        return _mapControl.isInitialized();
    }

    @Override
    public boolean isLastActionLongClick() {
        return _isLastActionLongClick;
    }

    @Override
    public void setLastActionLongClick(boolean isLastActionLongClick) {
        _isLastActionLongClick = isLastActionLongClick;
    }

    @Override
    public boolean isLongClick() {
        return _isLongClick;
    }

    @Override
    public void setLongClick(boolean isLongClick) {
        _isLongClick = isLongClick;
    }

    @Override
    public boolean isMultiChoice() {
        return _viewType.equals(MapViewType.Multichoice);
    }

    @Override
    public boolean isMultichoiceListOpened() {
        return _multichoiceListOpened;
    }

    @Override
    public void setMultichoiceListOpened(boolean multichoiceListOpened) {
        _multichoiceListOpened = multichoiceListOpened;
    }

    /**
     * True when the from-list layer is checked and every other visible layer item is unchecked.
     * From-list checked, nearby unchecked and suggested hidden gives true; checking nearby makes
     * it false.
     */
    @Override
    public boolean isOnlyClientContexFilter() {
        boolean result = false;

        if (_fromListLayerMenuItem.isVisible() && _isFromList) {
            result = _fromListLayerMenuItem.isChecked();

            if (result && _nearbyLayerMenuItem.isVisible()) {
                if (!_nearbyLayerMenuItem.isChecked()) {
                    result = true;
                } else {
                    result = false;
                }
            }

            if (result && _suggestedCustomersLayerMenuItem.isVisible()) {
                if (!_suggestedCustomersLayerMenuItem.isChecked()) {
                    result = true;
                } else {
                    result = false;
                }
            }

        }

        return result;
    }

    /**
     * Same rule with nearby as the only checked visible layer; the from-list item counts only when
     * _isFromList.
     */
    @Override
    public boolean isOnlyNearbyClientsFilter() {
        boolean result = false;

        if (_nearbyLayerMenuItem.isVisible()) {
            result = _nearbyLayerMenuItem.isChecked();

            if (result && _suggestedCustomersLayerMenuItem.isVisible()) {
                if (!_suggestedCustomersLayerMenuItem.isChecked()) {
                    result = true;
                } else {
                    result = false;
                }
            }

            if (result && _isFromList && _fromListLayerMenuItem.isVisible()) {
                if (!_fromListLayerMenuItem.isChecked()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Same rule with suggested customers as the only checked visible layer.
     */
    @Override
    public boolean isOnlySuggestedCustomerFilter() {
        boolean result = false;

        if (_suggestedCustomersLayerMenuItem.isVisible()) {
            result = _suggestedCustomersLayerMenuItem.isChecked();

            if (result && _nearbyLayerMenuItem.isVisible()) {
                if (!_nearbyLayerMenuItem.isChecked()) {
                    result = true;
                } else {
                    result = false;
                }
            }

            if (result && _isFromList && _fromListLayerMenuItem.isVisible()) {
                if (!_fromListLayerMenuItem.isChecked()) {
                    result = true;
                } else {
                    result = false;
                }
            }

        }

        return result;
    }

    @Override
    public boolean isOptimalizeButtonDisabledByParameter() {
        return _optimalizeButtonDisabledByParameter;
    }

    @Override
    public void setOptimalizeButtonDisabledByParameter(boolean optimalizeButtonDisabledByParameter) {
        _optimalizeButtonDisabledByParameter = optimalizeButtonDisabledByParameter;
    }

    @Override
    public boolean isPartyStartingPoint() {
        return _isPartyStartingPoint;
    }

    @Override
    public Boolean isRAOEnabled() throws Exception {
        return _raoEnabled;
    }

    @Override
    public boolean isRouteChecked() {
        return _showRouteLayerMenuItem != null && _showRouteLayerMenuItem.isChecked();
    }

    @Override
    public boolean isRouteVisible() {
        return _isRouteVisible;
    }

    @Override
    public void setRouteVisible(boolean isRouteVisible) {
        this._isRouteVisible = isRouteVisible;
    }

    public boolean isSateliteMode() {
        return _mapControl.isSateliteMode();
    }

    public void setSateliteMode(boolean isSateliteMode) {
        _mapControl.setSateliteMode(isSateliteMode);
    }

    @Override
    public boolean isSuggestedCustomerFilter() {
        boolean result = false;

        if (_suggestedCustomersLayerMenuItem.isVisible()) {
            result = _suggestedCustomersLayerMenuItem.isChecked();
        }

        return result;
    }

    /**
     * True only when a context user is set and differs from the logged-in user; with null it
     * returns false.
     */
    @Override
    public boolean isUserContextMap() {
        int loggedUserPartyRoldeId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        return _userContextPartyRoleId != null && !_userContextPartyRoleId.equals(loggedUserPartyRoldeId);
    }

    @Override
    public boolean isVisible() {
        return ((View) _mapControl).getVisibility() == View.VISIBLE;
    }

    /**
     * Hidden maps use GONE, so they take no layout space. Calls are ignored once hard visibility
     * was set, whatever its value.
     */
    @Override
    public void setVisible(boolean visible) {
        if (_hardVisible == null) {
            try {
                if (visible) {
                    ((View) _mapControl).setVisibility(View.VISIBLE);
                } else {
                    ((View) _mapControl).setVisibility(View.GONE);
                }
                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    @Override
    public void onPropertyChange(String propertyName, Object value) {
        if (_propertyChangeHandler != null) {
            _propertyChangeHandler.firePropertyChange(propertyName, value);
        }
    }

    /**
     * Shows the view in a popup only while a marker is selected; each call builds a new dialog.
     */
    @Override
    public void openViewInPopup(View view) throws Exception {
        if (_selectedMarker != null) {
            Dialog dialog = getPopup();
            dialog.clearDialogContent();
            dialog.addDialogContent(view);
            dialog.show();
        }
    }

    @Override
    public void optimalizeRoute() {
        executeRouteDownloadTask(true);
    }

    /**
     * Reloads the map for the given context; nothing is loaded until the map control has its
     * underlying map object. Any context data is set before loading. Then comes a route download
     * (week mode off) or a geocode (week mode on), the refresh callback, the point count,
     * recentering while not zoomed, and marker selection.
     */
    @Override
    public void refresh(EntityData contextData) throws Exception {
        _isRefreshing = true;

        Object map = _mapControl.getMapControl();
        if (map != null) {

            if(!_firstUserLocationChangeHandled){
                _mapControl.refresh(contextData);
            }

            if (_dataSource != null) {

                if (contextData != null) {
                    _dataSource.setContextData(contextData);
                    // In the week tab a new context (the 'Dzień wizyty' filter's reload) keeps the
                    // shown week and WeekModeOn, as the arrows pass them.
                    if (_weekModeOn) {
                        createEntityData();
                    }
                }

                _dataSource.load();

                if (_afterDataSourceLoaded != null) {
                    _afterDataSourceLoaded.afterDataSourceLoaded();
                }

                if(!_weekModeOn){
                    downloadRoute();
                }
                else{
                    invokeGeocode();
                }

                if (_refresh != null) {
                    _refresh.refresh();
                }

                refreshPointsCount();

                if (!_mapControl.isDidZoomed()) {
                    centerMap();
                }

                // The last clicked row is used once and then cleared.
                refreshMarkerSelection(_lastClickedRow);
                _lastClickedRow = null;
            }

            // The missing-coordinates toast shows once for each setShowNoAddressWarring(true).
            if (_showNoAddressWarring) {
                ToastMessage toast = new ToastMessage();

                toast.showNotification(getContext(), NOT_ALL_CLIENT_ON_MAP_TEXT, null, MapSettings.ROUTE_OPTIMALIZED_TOAST_ICON, MapSettings.ROUTE_OPTIMALIZED_TOAST_BACKGROUND);
                _showNoAddressWarring = false;
            }
        }

        _isRefreshing = false;
    }


    /**
     * Recomputes every layer's visibility from the menu, then reloads the map once and updates the
     * count. Layer 3 is first set from the party starting point flag and then overwritten by the
     * client-context update. A checked nearby item forces the visit, week-day, client-context and
     * suggested layers visible.
     */
    @Override
    public void refreshLayers() {
        updateOtherPointsLayerVisibility();
        updateNearbyClientsLayerVisibility();
        updateWeekDaysLayerVisibility();
        updateVisitLayerVisibility();
        updateClientContextLayerVisibility();
        updateSuggestedCustomersVisibility();
        reloadLayers(true);
        refreshPointsCount();
    }

    /**
     * Does nothing before a data source is set or before the map object exists.
     */
    @Override
    public void refreshMap() throws Exception {
        if (_adapter == null || _mapControl.getMapControl() == null) {
            return;
        }

        _adapter.refreshAdapter();

        if (_refreshMap != null) {
            _refreshMap.refresh();
        }

        refreshPointsCount();
    }

    /**
     * If the row's Id matches a route point, the row is removed from the selection and the
     * multi-selection listener is told. Only the first match is handled; a null row does nothing.
     */
    public void refreshMarkerSelection(DataRow rowChoiceFromSelected) throws Exception {
        if (rowChoiceFromSelected == null) {
            return;
        }

        Integer partyRoleId = rowChoiceFromSelected.getValueAsInt("Id");
        List<MapRouteElement> routePoints = _adapter.getRoutePoints();

        for (MapRouteElement element : routePoints) {
            Integer elementPartyRoleId = element._dataRow.getValueAsInt("Id");
            if (elementPartyRoleId != null && elementPartyRoleId.equals(partyRoleId)) {
                _dataSource.deleteSelectedItem(rowChoiceFromSelected);

                if (_multiSelectionChanged != null) {
                    _multiSelectionChanged.selectedChanged();
                }

                break;
            }
        }
    }

    public void refreshPointsCount() {
        int result = getPointsAmount();
        updatePointsCount(result);
    }

    @Override
    public void reloadLayers(boolean isFromFiltration) {
        _mapControl.reloadLayers(isFromFiltration);
    }

    @Override
    public boolean removeColumnFromControl(IColumnInfo columnInfo) {
        return false;
    }

    @Override
    public void removeControl(IControl control) {
    }

    /**
     * Writes the new coordinates as strings into the context data under LOCATION_ENTITY_ID;
     * without context data nothing changes.
     */
    @Override
    public void replaceLocationData(Location newLocation) {
        EntityData contextData = _dataSource.getContextData();

        if (contextData != null) {
            Double latitude = newLocation.getLatitude();
            Double longitude = newLocation.getLongitude();

            Entity entity = new Entity(LOCATION_ENTITY_ID);
            EntityField latitudeField = new EntityField(entity, "Latitude");
            EntityField longitudeField = new EntityField(entity, "Longitude");

            contextData.setValue(latitudeField, latitude.toString());
            contextData.setValue(longitudeField, longitude.toString());
        }
        }

    @Override
    public void setBackgroundColor(int fillColor) {
    }

    /**
     * When enabling is allowed again, the last requested state is reapplied, so a control disabled
     * earlier stays disabled.
     */
    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
        _canBeEnabled = canBeEnabled;
        if (_canBeEnabled) {
            enable(_enabled);
        } else {
            enable(false);
        }
    }

    @Override
    public void setContextClientPartyRoleList(List<Integer> contextClientPartyRoleList) {
        _adapter.setContextClientPartyRoleList(contextClientPartyRoleList);
    }

    @Override
    public void setFilterView(FilterView filterView) {
        _filterView = filterView;
    }

    @Override
    public void setHardEnabled(Boolean hardEnabled) {
        ((View) _mapControl).setEnabled(hardEnabled);
        _hardEnabled = hardEnabled;
    }

    @Override
    public void setHardVisible(Boolean hardVisible) {
        ((IControl) _mapControl).setVisible(hardVisible);
        _hardVisible = hardVisible;
    }

    /**
     * Requires the adapter, so setupDataSource must have run first.
     */
    @Override
    public void setIsFromOfferPresentation(boolean isOfferPresentation) {
        _isFromOfferPresentation = isOfferPresentation;
        _adapter.setIsFromOfferPresentation(_isFromOfferPresentation);
    }

    /**
     * Adds the from-list item to the current layers menu when switched on; switching off does not
     * remove it.
     */
    @Override
    public void setIsList(boolean isList) {
        _isFromList = isList;
        if (_isFromList) {
            _layersMenu.addMenuItem(_fromListLayerMenuItem);
        }
    }

    @Override
    public void setKeyboardVisibility(boolean isVisible) {
    }

    public void setLatitudeDegreeLength(Float latitudeDegreeLength) {
        _latitudeDegreeLength = latitudeDegreeLength;
        if (_adapter != null) {
            _adapter.setLatitudeDegreeLength(_latitudeDegreeLength);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        ((View) _mapControl).setLayoutParams(layoutParams);
    }

    public void setLongitudeDegreeLength(Float longitudeDegreeLength) {
        this._longitudeDegreeLength = longitudeDegreeLength;
        if (_adapter != null) {
            _adapter.setLongitudeDegreeLength(_longitudeDegreeLength);
        }
    }

    /**
     * Only stores the mode and notifies the tab bar, whose callback must be set. The full switch
     * of menus and data is done in changeMapViewMode.
     */
    @Override
    public void setMapViewMode(int mapViewMode) throws Exception {
        _mapViewMode = mapViewMode;
        _tabBarValueChanged.valueChanged();
    }

    /**
     * The unit length is treated as dips and scaled to pixels for the map control; setMinWidth
     * does the same.
     */
    @Override
    public void setMinHeight(Unit newMinHeight) {
        _minHeight = newMinHeight;
        ((View) _mapControl).setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit newMinWidth) {
        _minWidth = newMinWidth;
        ((View) _mapControl).setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnActionButtonClicked(OnItemClicked actionButtonClicked) {
        _actionButtonClicked = actionButtonClicked;
    }

    @Override
    public void setOnActivitiesButtonClicked(OnItemClicked activitiesButtonClicked) {
        _activitiesButtonClicked = activitiesButtonClicked;
    }

    @Override
    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded afterDataSourceLoaded) {
        _afterDataSourceLoaded = afterDataSourceLoaded;
    }

    @Override
    public void setOnApplyFilter(OnApplyFilter applyFilter) {
        _applyFilter = applyFilter;
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnFilterChanged(OnFilterChanged onFilterChanged) {

    }

    @Override
    public void setOnFiltered(OnFiltered onFiltered) {
        _onFiltered = onFiltered;
    }

    @Override
    public void setOnMapInitialized(OnMapInitialized onMapInitialized) {
        _mapControl.setOnMapInitialized( onMapInitialized);
    }

    @Override
    public void setOnMapRouteOptimalization(OnMapRouteOptimalization mapRouteOptimalization) {
        _mapRouteOptimalization = mapRouteOptimalization;
    }

    @Override
    public void setOnMapViewTypeChanged(OnMapViewTypeChanged viewTypeChanged) {
        _viewTypeChanged = viewTypeChanged;
    }

    @Override
    public void setOnMultiActivityAddButtonClicked(OnItemClicked multiActivityAddButtonClicked) {
        _multiActivityAddButtonClicked = multiActivityAddButtonClicked;
    }

    @Override
    public void setOnMultiSelectionChanged(OnSelectedChanged onMultiSelectionChanged) {
        _mapControl.setOnMultiSelectionChanged(onMultiSelectionChanged);
    }

    @Override
    public void setOnMyLocationChanged(OnMyLocationChanged onMyLocationChanged) {
        _mapControl.setOnMyLocationChanged( onMyLocationChanged);
    }

    @Override
    public void setOnNearbyClientsButtonClicked(OnItemClicked nearbyClientsButtonClicked) {
        _nearbyClientsButtonClicked = nearbyClientsButtonClicked;
    }

    @Override
    public void setOnRefresh(OnRefresh onRefresh) {
        _refresh = onRefresh;
    }

    @Override
    public void setOnRefreshMap(OnRefresh onRefreshMap) {
        _refreshMap = onRefreshMap;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {

    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged onVisibleChanged) {
        _visibleChanged = onVisibleChanged;
    }

    @Override
    public void setOnWindowVisibilityChanged(OnWindowVisibilityChanged onWindowVisibilityChanged) {
        _windowVisibilityChanged = onWindowVisibilityChanged;
    }

    @Override
    public void setOptimalizeButton(Button optimalizeButton) {
        _optimalizeButton = optimalizeButton;
    }

    @Override
    public void setQuickSearchView(QuickSearchView view) {
        _searchView = view;
    }

    @Override
    public void setRAOEnabled(boolean enabled) {
        _raoEnabled = enabled;
    }

    @Override
    public void setShowNoAddressWarring(boolean showNoAddressWarring) {
        _showNoAddressWarring = showNoAddressWarring;
    }

    @Override
    public void setTabBarValueChanged(OnValueChanged onValueChanged) {
        _tabBarValueChanged = onValueChanged;
    }

    /**
     * Reports true only for VISIBLE; INVISIBLE and GONE both report false.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        try {
            if (_windowVisibilityChanged != null) {
                boolean windowVisiblityChanged = (visibility == View.VISIBLE);
                _windowVisibilityChanged.windowVisibilityChanged(windowVisiblityChanged);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * The first call creates the adapter with the current start point and degree lengths and
     * initializes its layer managers. Later calls only swap the data source, keeping the layers
     * and their state.
     */
    public void setupDataSource(IDataSource dataSource) {
        _dataSource = dataSource;

        if (_adapter == null) {
            _adapter = new MapAdapter(_context, this, dataSource);
            _adapter.setStartPointLatitude(_startPointLatitude);
            _adapter.setStartPointLongitude(_startPointLongitude);
            _adapter.setLatitudeDegreeLength(_latitudeDegreeLength);
            _adapter.setLongitudeDegreeLength(_longitudeDegreeLength);
            _adapter.initializeLayerManagers();
        } else {
            _adapter.setDataSource(dataSource);
        }

        _mapControl.setDataSource(dataSource);
    }

    /**
     * Shows the normal menu, restores saved check states, and shows the suggested item only when
     * its flag is on. Day mode drops the week-day items and week mode drops the route item. Layers
     * are then recomputed and the review buttons hidden.
     */
    public void setupNormalView() {
        _multichoiceMenu.setName(MULTICHOICE_MENU_ITEM_TEXT);
        _nearbyLayerMenuItem.setVisible(true);
        _layersMenu.setVisible(true);
        _multichoiceMenu.setVisible(true);
        _fromListLayerMenuItem.setVisible(true);
        _prevDateMenu.setVisible(true);
        _selectDateMenu.setVisible(true);
        _nextDateMenu.setVisible(true);
        _activitiesMenuItem.setVisible(true);
        _nearbyClientsMenuItem.setVisible(true);
        restoreMenuCheckState();
        if (_mapControl.isSettingsMenu()) {
            _settingsMenu.setVisible(true);
        }
        try {
            _suggestedCustomersLayerMenuItem.setVisible(isRAOEnabled());
            Date currentDate = new Date();
            Date endDate = getEndDate();
            // A week whose end date is before now, viewed in week mode, has the suggested item
            // removed from the menu.
            if (endDate != null && endDate.before(currentDate)) {
                if (getWeekModeOn()) {
                    _layersMenu.removeMenuItem(_suggestedCustomersLayerMenuItem);
                }
            }
            if (!getWeekModeOn()) {
                for (WeekDay weekDay : _daysOfWeek) {
                    MenuItem item = _weekDaysMenuItem.get(weekDay.getId());
                    _layersMenu.removeMenuItem(item);
                }
            } else {
                _layersMenu.removeMenuItem(_showRouteLayerMenuItem);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        refreshLayers();

        updateOtherPointsLayerVisibility();
        updateActionBarVisibility(false);
    }

    /**
     * Only acts when the map was opened from a list.
     */
    public void showClientContextLayer(boolean show) {
        if (_isFromList) {
            _fromListLayerMenuItem.setChecked(show);
            refreshLayers();
        }
    }

    @Override
    public void showNearbyClientsLayer(boolean show) {
        _nearbyLayerMenuItem.setChecked(show);
        refreshLayers();
    }

    @Override
    public void showSuggestedClientsLayer(boolean show) {
        _suggestedCustomersLayerMenuItem.setChecked(show);
        refreshLayers();
    }

    @Override
    public void stopUserLocationListener() {
        _mapControl.stopUserLocationListener();
    }

    /**
     * Degree lengths at the start point. A degree of latitude is fixed at 111196.67 m; a degree of
     * longitude is 111319 m times the cosine of the latitude, e.g. at latitude 52 about 111319 ×
     * 0.6157 ≈ 68535 m. Does nothing until both coordinates are set.
     */
    private void calculateDegrees() {
        if(   _startPointLatitude == null
           || _startPointLongitude == null)
        {
            return;
        }


        setLatitudeDegreeLength(111196.67F);


        Double radAngleLat = Math.toRadians(_startPointLatitude.doubleValue());

        Double cosinus = Math.cos(radAngleLat);

        Double longBase111 = 111319d;

        Double longitudeDegreeLength = longBase111 * cosinus;

        setLongitudeDegreeLength(longitudeDegreeLength.floatValue());

    }


    /**
     * Adds the items of every visible layer to the results in setLayersOrder order, skipping
     * missing layers.
     */
    private void countMarkers() {
        Map<Integer, ClusterManager> allLayerManagers = _adapter.getMapPointsCollection().getAllLayerManagers();
        List<ClusterManager> allLayerManagersSorted = setLayersOrder(allLayerManagers);

        for (ClusterManager layerManager : allLayerManagersSorted) {
            if (layerManager == null || !layerManager.isVisible())
                continue;
            List<IClusterItem> pointsList = layerManager.getItems();
            fillResults(pointsList);
        }
    }

    /**
     * Layer 1 items are counted only while layer 4 is visible; otherwise an empty list is passed.
     */
    private void countSuggestedLayer() {
        ClusterManager suggestedCustomersClusterManager = _adapter.getMapPointsCollection().getLayerManager(1);
        ClusterManager contextClusterMenager = _adapter.getMapPointsCollection().getLayerManager(4);
        List<IClusterItem> items = suggestedCustomersClusterManager.getItems();
        if(!contextClusterMenager.isVisible())
            items = new ArrayList<IClusterItem>();
        fillResults(items);
    }

    /**
     * Orders layers with non-negative ids first and week-day ids -3363 to -3369 second; other
     * negative ids are left out. Since fillResults keeps the first item per party role, this order
     * decides which layer's item is counted. Within each group the HashMap's iteration order
     * applies.
     */
    private List<ClusterManager> setLayersOrder(Map<Integer, ClusterManager> allLayerManagers) {
        List<ClusterManager> result = new ArrayList<ClusterManager>();

        for(Map.Entry<Integer, ClusterManager> entry : allLayerManagers.entrySet()){
            Integer layerId = entry.getKey();
            ClusterManager layerManager = entry.getValue();

            if (layerId >= 0
                    )
                result.add(layerManager);
        }

        for(Map.Entry<Integer, ClusterManager> entry : allLayerManagers.entrySet()){
            Integer layerId = entry.getKey();
            ClusterManager layerManager = entry.getValue();

            if ( layerId <= -3363
                    && layerId >= -3369)
                result.add(layerManager);
        }

        return result;
    }

    /**
     * Keeps the first item seen for each party role id and skips later duplicates, a repeated null
     * id included.
     */
    private void fillResults(List<IClusterItem> list){
        for(IClusterItem item : list){
            Integer partyModelId = item.getPartyRoleId();
            if (!_partyRoleIds.contains(partyModelId)){
                _partyRoleIds.add(partyModelId);
                _result.add(item);
            }
        }
    }

    private void filterWasChanged(){
        if (_onFiltered != null){
            try{
                _onFiltered.filtered();
            }catch(Exception ex){
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * Sets route visibility on this view and on the map. With refreshMap, the IsRouteVisible value
     * is written into the context data and the data is reloaded. The optimize button then follows
     * the new visibility, layers are recomputed and the map is recentered.
     */
    private void showRoute(boolean show, boolean refreshMap){
        try {
            setRouteVisible(show);
            _mapControl.showRoute(show);
            if (refreshMap) {
                EntityData contextData = _dataSource.getContextData();
                contextData.setValue(new Entity(-196), "IsRouteVisible", _isRouteVisible);
                refresh(contextData);
            }
            enableOptimalizeButton(show);
            refreshLayers();
            centerMap();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Moves the map to the picked date: day mode uses that day as start with no end, week mode
     * uses its week. The old route is hidden and its cached points dropped before reloading with
     * the new context.
     */
    private void setMapDate(Date selectedDate) {
        setCalculationDate(selectedDate);
        switch (_mapViewMode) {
            case MAP_VIEW_MODE_DAY:
                setStartDate(getCalculationDate());
                setEndDate(null);
                break;
            case MAP_VIEW_MODE_WEEK:
                setStartDate(Date.getWeekBeginDate(_calculationDate));
                setEndDate(Date.getWeekEndDate(_calculationDate));
                break;
        }
        _mapControl.showRoute(false);
        _cachedRoutePoints = null;
        try {
            EntityData contextData = createEntityData();
            _isInitRouteRows = false;
            refresh(contextData);
            refreshLayers();
            refreshAdapter();
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        updateWindowTitle();
        centerMap();
    }

    /**
     * Writes the current period into the data source's context data and returns it; without
     * context data it returns null and writes nothing. In day mode the end is null, so
     * CommunicationMaxDate falls back to the start and the range covers one day. The DataSource
     * entry under entity -197 is removed.
     */
    private EntityData createEntityData() {
        EntityData contextData = _dataSource.getContextData();
        if (contextData != null) {

            Entity periodEntity = new Entity(-127);
            Entity nearbyClientsEntity = new Entity(-196);
            EntityField field = new EntityField(periodEntity, "StartDate");
            contextData.setValue(field, getStartDate());

            field = new EntityField(periodEntity, "EndDate");
            contextData.setValue(field, getEndDate());

            field = new EntityField(nearbyClientsEntity, "WeekModeOn");
            contextData.setValue(field, getWeekModeOn());

            field = new EntityField(nearbyClientsEntity, "CommunicationMinDate");
            contextData.setValue(field, getStartDate());

            field = new EntityField(nearbyClientsEntity, "CommunicationMaxDate");
            contextData.setValue(field, getEndDate() == null ? getStartDate() : getEndDate());

            contextData.setValue(nearbyClientsEntity, "IsRouteVisible", _isRouteVisible);

            Entity listPropertiesEntity = new Entity(-197);
            contextData.removeFromDataCollection(listPropertiesEntity, "DataSource");
        }
        return contextData;
    }

    private boolean _showNoAddressWarring;

    /**
     * Labels each week-day item with its date, offset from _startDate by -3363 minus the day id:
     * -3363 gets 0, -3364 gets +1, up to -3369 with +6. Each date is a clone, so _startDate is not
     * moved. Nothing happens while _startDate is null.
     */
    private void updateWeekdaysMenu() {
        if (_startDate != null) {
            Date date;
            for (WeekDay weekDay : _daysOfWeek) {
                date = _startDate.clone();
                int minusDays = -3363 - weekDay.getId();
                date.addDays(minusDays);
                weekDay.setDate(date);
                MenuItem item = _weekDaysMenuItem.get(weekDay.getId());
                // The label is the day name followed by day and month in parentheses, e.g. "Name
                // (5.3)" for day 5 of month 3.
                String weekDayAndDate = weekDay.getName() + "  (" + date.getDate() + "." + date.getMonth() + ")";
                item.setName(weekDayAndDate);
            }
        }
    }

    /**
     * Reads the week days from the app parameter; inserting at index 0 reverses the map's
     * iteration order in _daysOfWeek.
     */
    private void prepareWeekDays() {
        IActivity iActivity = (IActivity) _context;
        IAppParameterValueManager iAppParameterValueManager = iActivity.getAppParameterValueManager();
        try {
            // If the parameter read fails, the exception is handled and _daysOfWeek stays empty.
            Map<Integer, String> weekDays = iAppParameterValueManager.getParameterValueManyOfManyAsString(WEEK_DAYS_PARAMETER);
            _daysOfWeek = new ArrayList<WeekDay>();
            for (Map.Entry<Integer, String> week : weekDays.entrySet()) {
                Integer key = week.getKey();
                String value = week.getValue();
                String abbrev = iAppParameterValueManager.getParameterValueExtraValue(WEEK_DAY_ABBREVIATION_ATTRIBUTE, key);
                WeekDay weekDay = new WeekDay();
                weekDay.setId(key);
                weekDay.setName(value);
                weekDay.setAbbreviation(abbrev);
                _daysOfWeek.add(0, weekDay);
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Only an action bar whose custom view is an IActionBarCustomView gets the title, set in font
     * size 11.
     */
    private void setWindowTitle(String title) {
        Activity activity = (Activity) getContext();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                View customView = actionBar.getCustomView();
                if (customView instanceof IActionBarCustomView) {
                    ((IActionBarCustomView) customView).setTitleFontSize(11);
                    ((IActionBarCustomView) customView).setTitle(title);
                }
            }
        }
    }

    /**
     * The day title is the first ten characters of the formatted calculation date. The week title
     * joins the first ten characters of the start date with characters five to nine of the end
     * date.
     */
    private void updateWindowTitle() {
        String title = "";
        switch (_mapViewMode) {
            case MAP_VIEW_MODE_DAY:
                title = SqlDateFormatter.format(_calculationDate).substring(0, 10);
                break;
            case MAP_VIEW_MODE_WEEK:
                String tittleBegin = SqlDateFormatter.format(getStartDate()).substring(0, 10);
                String tittleEnd = SqlDateFormatter.format(getEndDate()).substring(5, 10);
                title = tittleBegin + " - " + tittleEnd;
                break;
        }
        setWindowTitle(title);
    }

    private void updateMapView() {
        switch (_viewType) {
            case Normal:
                setupNormalView();
                break;
            case Review:
                setupReviewView();
                break;
            case Multichoice:
                try {
                    setupMultichoiceView();
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
                break;
        }
    }

    /**
     * Keeps all layers and navigation available, relabels the toggle to single choice, and hides
     * the review buttons. It shows the route point count as subtitle before notifying the
     * selection listener.
     */
    private void setupMultichoiceView() throws Exception {
        _multichoiceMenu.setName(SINGLECHOICE_MENU_ITEM_TEXT);
        _nearbyLayerMenuItem.setVisible(true);
        _suggestedCustomersLayerMenuItem.setVisible(true);
        _layersMenu.setVisible(true);
        _multichoiceMenu.setVisible(true);
        _fromListLayerMenuItem.setVisible(true);
        if (_mapControl.isSettingsMenu()) {
            _settingsMenu.setVisible(true);
        }
        updateActionBarVisibility(false);
        int pointsCount = _adapter.getRoutePointsCount();
        updatePointsCount(pointsCount);

        if (_multiSelectionChanged != null) {
            _multiSelectionChanged.selectedChanged();
        }
    }

    /**
     * Shows the number as the action-bar subtitle when the custom view supports it.
     */
    private void updatePointsCount(int amount) {
        Activity activity;
        String stringPointsAmount = String.valueOf(amount);
        activity = (Activity) getContext();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                View customView = actionBar.getCustomView();
                if (customView instanceof IActionBarCustomView) {
                    ((IActionBarCustomView) customView).setSubTitle(stringPointsAmount);
                }
            }
        }
    }

    /**
     * Creates the save/cancel buttons once and places them in the right section of the action bar.
     * Visible buttons split the bar 0.5/0.5; hidden ones give the left panel all the weight. The
     * custom view is cast to ActionBarCustomView.
     */
    private void updateActionBarVisibility(boolean visibility) {
        Activity activity = (Activity) getContext();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                IActionBarCustomView actionBarView = (ActionBarCustomView) actionBar.getCustomView();
                if (_textButtons == null) {
                    setupBottomButtons();
                    actionBarView.setRightSectionView(_textButtons);
                }
                if (visibility) {
                    actionBarView.setLeftAndRightPanelWeight(0.5f, 0.5f);
                } else {
                    actionBarView.setLeftAndRightPanelWeight(1.0f, 0);
                }
                _textButtons.setVisible(visibility);
            }
        }
    }

    private void setupBottomButtons() {
        _textButtons = BottomButtonsFactory.createBottomButtons(BottomButtonStyle.Normal, getContext(), false);
        WizardButtons wizardButtons = new WizardButtons(_textButtons, BottomButtonStyle.Normal);
        wizardButtons.setupButtons(WizardButtons.ButtonsMode.SaveCancel);
        wizardButtons.setOnCancelButtonClicked(_cancelClickListener);
        wizardButtons.setOnActionButtonClicked(_actionClickListener);
    }

    /**
     * Hides navigation and layer menus, saves the check states, then unchecks nearby, suggested
     * and from-list so that only the route remains. setupNormalView restores the saved states
     * later.
     */
    private void setupReviewView() {
        _nearbyLayerMenuItem.setVisible(false);
        _suggestedCustomersLayerMenuItem.setVisible(false);
        _layersMenu.setVisible(false);
        _multichoiceMenu.setVisible(false);
        _fromListLayerMenuItem.setVisible(false);
        _prevDateMenu.setVisible(false);
        _selectDateMenu.setVisible(false);
        _nextDateMenu.setVisible(false);
        _activitiesMenuItem.setVisible(false);
        _nearbyClientsMenuItem.setVisible(false);
        if (_mapControl.isSettingsMenu()) {
            _settingsMenu.setVisible(false);
        }
        saveMenuCheckState();
        _nearbyLayerMenuItem.setChecked(false);
        _suggestedCustomersLayerMenuItem.setChecked(false);
        _fromListLayerMenuItem.setChecked(false);
        updateActionBarVisibility(true);
        int pointsCount = _adapter.getRoutePointsCount();
        updatePointsCount(pointsCount);
    }

    /**
     * Moves _calculationDate in place by the given number of days in day mode, or of weeks in week
     * mode: -1 in week mode goes back 7 days and resets the bounds to that week. The old route and
     * the zoom state are dropped before reloading.
     */
    private void shiftMapDate(int idSelectedPeriod) {
        switch (_mapViewMode) {
            case MAP_VIEW_MODE_DAY:
                _calculationDate.addDays(idSelectedPeriod);
                setStartDate(getCalculationDate());
                setEndDate(null);
                break;
            case MAP_VIEW_MODE_WEEK:
                _calculationDate.addDays(idSelectedPeriod * WEEKDAYS);
                setStartDate(Date.getWeekBeginDate(_calculationDate));
                setEndDate(Date.getWeekEndDate(_calculationDate));
                break;
        }
        _mapControl.showRoute(false);
        _cachedRoutePoints = null;
        _mapControl.setDidZoomed(false);
        try {
            createEntityData();
            _isInitRouteRows = false;
            refresh(null);
            refreshLayers();
            refreshAdapter();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        updateWindowTitle();
        centerMap();
    }

    /**
     * Skips until both the adapter and the map object exist.
     */
    private void refreshAdapter() {
        if (_adapter == null || _mapControl.getMapControl() == null) {
            return;
        }

        _adapter.refreshAdapter();
        refreshPointsCount();
    }

    /**
     * Returns the parameter's value, or -3336 when it is unset or cannot be read.
     */
    private int getUsedMapAppParameterValue(){
        int result = -3336;
        try{
            IActivity iActivity = (IActivity) _context;
            IAppParameterValueManager iAppParameterValueManager = iActivity.getAppParameterValueManager();
            Integer builtInMapApp = iAppParameterValueManager.getParameterValueAsInt(187);

            if (builtInMapApp != null){
                result = builtInMapApp;
            }
        }catch(Exception ex){
            ExceptionHandler.handleException(ex);
        }
        return result;
    }

    /**
     * Previous, picker and next items, all shown directly in the action bar.
     */
    private void initializeDateChangeMenu(Context context) {
        _prevDateMenu = new MenuItem(context);
        _prevDateMenu.setOnClickListener(_prevDateMenuClickListener);
        Bitmap prevImage = BitmapFactory.decodeResource(context.getResources(),
                MapSettings.MAP_PREV_DATE_ICON);
        prevImage = BitmapManager.getInstance().scaleBitmapToCurrentDensity(prevImage);
        _prevDateMenu.setImage(prevImage);
        _prevDateMenu.setShowInAcionBar(true);

        _selectDateMenu = new MenuItem(context);
        _selectDateMenu.setOnClickListener(_selectDateMenuClickListener);
        Bitmap dateImage = BitmapFactory.decodeResource(context.getResources(),
                MapSettings.MAP_DATE_MENU_ICON);
        dateImage = BitmapManager.getInstance().scaleBitmapToCurrentDensity(dateImage);
        _selectDateMenu.setImage(dateImage);
        _selectDateMenu.setShowInAcionBar(true);

        _nextDateMenu = new MenuItem(context);
        _nextDateMenu.setOnClickListener(_nextDateMenuClickListener);
        Bitmap nextImage = BitmapFactory.decodeResource(context.getResources(),
                MapSettings.MAP_NEXT_DATE_ICON);
        nextImage = BitmapManager.getInstance().scaleBitmapToCurrentDensity(nextImage);
        _nextDateMenu.setImage(nextImage);
        _nextDateMenu.setShowInAcionBar(true);

        _menuItems.add(_prevDateMenu);
        _menuItems.add(_selectDateMenu);
        _menuItems.add(_nextDateMenu);
    }

    private void initializeMultichoiceMenu(Context context) {
        _multichoiceMenu = new MenuItem(context);
        _multichoiceMenu.setName(MULTICHOICE_MENU_ITEM_TEXT);
        _multichoiceMenu.setOnClickListener(_multichoiceModeMenuClickListener);
        Bitmap multiChoiceImage = BitmapFactory.decodeResource(context.getResources(),
                MapSettings.MAP_MULTICHOICE_MENU_ICON);
        multiChoiceImage = BitmapManager.getInstance().scaleBitmapToCurrentDensity(multiChoiceImage);
        _multichoiceMenu.setImage(multiChoiceImage);
        _menuItems.add(_multichoiceMenu);
    }

    /**
     * Reuses one dialog; the first error creates it with the error title and the OK button text.
     */
    private void showErrorDialog(String errorMessage) {
        try {
            if (_errorDialog == null) {
                _errorDialog = new MessageDialog();
                _errorDialog.createDialog(getContext(), ErrorText, errorMessage);
                _errorDialog.setCancelButtonText(OK_TEXT);
            } else {
                _errorDialog.setMessage(errorMessage);
            }
            _errorDialog.showDialog();

        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * The enabled state goes to the map control view first, then the enabled listener is told; the
     * listener's exceptions are handled here.
     */
    private void enable(boolean enabled) {
        ((View) _mapControl).setEnabled(enabled);

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * A count of 2 tells the action listener that a cluster was tapped, and the cluster is exposed
     * only for that call. In multichoice the map's list is marked open afterwards.
     */
    public void handleClusterMarkerClicked(IClusterItem clusterForMarker) throws Exception {
        setSelectedItemCount(2);
        setSelectedClusterForMarker(clusterForMarker);
        invokeActionButtonClicked();
        setSelectedClusterForMarker(null);
        if(isMultiChoice()) {
            _mapControl.getTouchMapView().setMultichoiceListOpened(true);
        }
    }

    /**
     * Replaces the selection with the tapped row and calls the action listener. Without a row the
     * selection is still cleared, but no callback runs.
     */
    public void handleSingleMarkerClicked(IClusterItem clusterForMarker) throws Exception {
        DataRow dataRow;
        setSelectedItemCount(1);
        dataRow = clusterForMarker.getDataRow();
        _dataSource.clearSelectedItems();
        if(dataRow != null) {
            _dataSource.addSelectedItem(dataRow);
            invokeActionButtonClicked();
        }
    }

    private DataRow _lastClickedRow;

    /**
     * Enabled only when not disabled by parameter, the argument is true, the route item is checked
     * and the last filter map is empty; any one failing disables it. Requires the route item to
     * exist.
     */
    private void enableOptimalizeButton(boolean isGroupChangeChecked) {
        if (_optimalizeButton != null) {
            if (_optimalizeButtonDisabledByParameter || !isGroupChangeChecked || !_showRouteLayerMenuItem.isChecked() || !_filterMap.isEmpty()){
                _optimalizeButton.setEnabled(false);
            } else {
                _optimalizeButton.setEnabled(true);
            }
        }
    }

    private void downloadRoute() {
        executeRouteDownloadTask(false);
    }

    private void executeRouteDownloadTask(boolean optimize) {
        getRouteCreator().executeRouteDownloadTask(optimize);
        }

    /**
     * Numbers the elements from 1 in list order.
     */
    private void updateElementIndexes(List<MapRouteElement> routeElements) {
        int index = 1;

        for (MapRouteElement element : routeElements) {
            element._index = index;
            index++;
        }
    }

    /**
     * Layers 4 and 3 follow the from-list item, unless nearby is checked, which forces both
     * visible.
     */
    private void updateClientContextLayerVisibility() {
        boolean isClientContextLayerChecked = _fromListLayerMenuItem.isChecked();

        if(!_nearbyLayerMenuItem.isChecked()) {
            if (_adapter != null) {
                _adapter.setLayerVisibility(4, isClientContextLayerChecked, false);
                _adapter.setLayerVisibility(3, isClientContextLayerChecked, false);
        }
        }
        else{
            if (_adapter != null) {
                _adapter.setLayerVisibility(4, true, false);
                _adapter.setLayerVisibility(3, true, false);
        }
        }
        }

    /**
     * Layer 2 follows the nearby item directly.
     */
    private void updateNearbyClientsLayerVisibility() {

        boolean nearbyChecked = _nearbyLayerMenuItem.isChecked();

        if (_adapter != null) {
            _adapter.setLayerVisibility(2, nearbyChecked, false);
            }
        }

    /**
     * Each week-day layer follows its own item, unless nearby is checked, which forces all of them
     * visible.
     */
    private void updateWeekDaysLayerVisibility() {
        for (WeekDay weekDay : _daysOfWeek) {
           MenuItem item = _weekDaysMenuItem.get(weekDay.getId());
            boolean checked = item.isChecked();
            if (_adapter != null) {
                if(!_nearbyLayerMenuItem.isChecked()) {
                    _adapter.setLayerVisibility(weekDay.getId(), checked, new ArrayList<IClusterItem>(), false);
                }
                else {
                    _adapter.setLayerVisibility(weekDay.getId(), true, new ArrayList<IClusterItem>(), false);
                }
            }
        }
    }

    /**
     * Layer 3 is hidden when the party is the starting point; updateClientContextLayerVisibility
     * runs later in refreshLayers and sets it again.
     */
    private void updateOtherPointsLayerVisibility() {
        if (_adapter != null) {
            _adapter.setLayerVisibility(3, !_isPartyStartingPoint, false);
        }
    }

    /**
     * Layer 0 follows the route item, unless nearby is checked, which forces it visible.
     */
    private void updateVisitLayerVisibility() {
        if (_adapter != null) {

            if (!_nearbyLayerMenuItem.isChecked()) {
                boolean showRouteChecked = _showRouteLayerMenuItem.isChecked();
                _adapter.setLayerVisibility(0, showRouteChecked, false);
            } else {
                _adapter.setLayerVisibility(0, true, false);
            }
        }
    }

    /**
     * Layer 1 follows the suggested item. When the from-list layer is checked in a list, the
     * adapter's client-context cluster list is passed along, otherwise an empty list. A checked
     * nearby item forces it visible.
     */
    private void updateSuggestedCustomersVisibility() {

        boolean suggestedCustomersChecked = _suggestedCustomersLayerMenuItem.isChecked();

        if (!_nearbyLayerMenuItem.isChecked()) {
            if (_adapter != null) {
                if(_fromListLayerMenuItem.isChecked() && _isFromList) {
                    _adapter.setLayerVisibility(1, suggestedCustomersChecked, _adapter.getClientContextClusterList(), false);
                } else {
                    _adapter.setLayerVisibility(1, suggestedCustomersChecked, new ArrayList<IClusterItem>(), false);
                }
            }
        } else {
            if (_adapter != null) {
                _adapter.setLayerVisibility(1, true, new ArrayList<IClusterItem>(), false);
            }
        }
    }

}
