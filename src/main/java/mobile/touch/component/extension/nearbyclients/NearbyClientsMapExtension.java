/*
 * Adds controls around a map component found in the same container: a day/week tab bar, a filter
 * and quick-search row, a route optimization button, a bar shown when no location fix arrives in
 * time, and a bar for adding activities to several selected clients. After the component's
 * children exist, afterInitializeChildren finds the map, registers listeners on it and inserts the
 * new bars into the main panel; from then on the map calls back on view type, selection, location
 * and optimization events. Location fixes are collected until one is accurate enough or a Timer
 * runs out, with _canHandleMyLocation and _bestLocation shared between the location listener and
 * the timer thread. Route optimization is first checked on an AsyncTask; the map then calls back
 * into optimalizeCommunications, which reschedules the route's communications one after another
 * and persists them only if every restriction and overlap check passes.
 */
package mobile.touch.component.extension.nearbyclients;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.ApplicationContext;
import zallatia.common.ColumnsData;
import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlProperties;
import zallatia.common.SpannableTextUtils;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.QuestionDialog;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.maps.ITouchMapView;
import zallatia.controls.maps.LocationSettingsManager;
import zallatia.controls.maps.MapAdapter;
import zallatia.controls.maps.MapRouteElement;
import zallatia.controls.maps.MapSettings;
import zallatia.controls.maps.MapViewType;
import zallatia.controls.maps.OnMapRouteOptimalization;
import zallatia.controls.maps.OnMapViewTypeChanged;
import zallatia.controls.maps.OnMyLocationChanged;
import zallatia.controls.maps.OsmMap;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.BottomBar;
import zallatia.controls.multirowlist.IListWithQuickSearch;
import zallatia.controls.multirowlist.TouchSlidingDrawer;
import zallatia.controls.multirowlist.adapter.rowitemscreator.RowItemsFactory;
import zallatia.controls.multirowlist.filter.FilterBottomBar;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.controls.notification.ToastMessage;
import zallatia.controls.radiobuttons.SegmentedControl;
import zallatia.datasource.DataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AppUser;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.repository.communication.CalendarDayRepository;
import mobile.touch.repository.gps.CoordinatesRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.service.ActivityRestrictionManager;

import neon.core.R;
import neon.core.component.componentmediator.ComponentMapMediator;
import neon.core.service.NeonBinaryService;

/**
 * All UI setup waits for afterInitializeChildren; the other base-class hooks here either do
 * nothing or return null or false.
 */
public class NearbyClientsMapExtension extends BaseComponentCustomExtension
{
	//region Constants

	private static final int MapComponentId = 7086;

	/** Panel padding. */
	private static final int PanelPadding = DisplayMeasure.getInstance().scalePixelLength(3);

	//endregion

	//region Messages
	private static final String NoHomeLocationdMessage = Dictionary.getInstance().translate
			("876b862c-78d5-4bd2-bdc3-4eca5cab8be6", "Dop\u00f3ki nie okre\u015blisz lokalizacji domu pe\u0142na funkcjonalno\u015b\u0107 mapy nie b\u0119dzie dost\u0119pna. Czy chcesz przej\u015b\u0107 do karty w celu aktualizacji?",
					ContextType.UserMessage);

	/**
	 * Unlike the other messages this one is an instance field, so it is translated once per
	 * extension instance rather than once per class.
	 */
	private final String NoUserHomeLocationMessage = Dictionary.getInstance().translate
			("ec1324dc-81fb-4cb2-bae9-c7fc416616d9", "Lokalizacja domu pracownika nie zosta\u0142a okre\u015blona. Pe\u0142na funkcjonalno\u015b\u0107 mapy nie b\u0119dzie dost\u0119pna",
					ContextType.UserMessage);

	private static final String TitleMessage = Dictionary.getInstance().translate
			("a0d1635a-e4f2-49e9-9bdc-a4e55580c89c", "Ostrze\u017cenie",
					ContextType.UserMessage);

	private final String OkText = Dictionary.getInstance().translate
			("9aa68b85-a13c-41d4-b756-fbcf109cbe7b", "OK",
					ContextType.UserMessage);

	private static final String AddActivityButtonText = Dictionary.getInstance().translate
			("342362fc-82a5-49a2-bf42-be3b08b80280", "Dodaj aktywno\u015b\u0107",
					ContextType.UserMessage);

	private static final String SelectedClientsLabelText = Dictionary.getInstance().translate
			("1f1d35c0-7629-4364-95aa-bdf776b20009", "Wybrani klienci",
					ContextType.UserMessage);

	private static final String OptimizeRouteText = Dictionary.getInstance().translate
			("112362fc-12a5-49a2-bf42-113b08b80210", "Optymalizuj tras\u0119",
					ContextType.UserMessage);

	private static final String CantOptimalizeText = Dictionary.getInstance().translate
			("0ce608a1-3fd0-4de0-8bd1-04550c534cec", "Brak mo\u017cliwo\u015bci optymalizacji trasy",
					ContextType.UserMessage);

	private static final String DayApprovedCantOptimalizeText = Dictionary.getInstance().translate
			("4c0e82fd-bd39-4f95-8f8f-e124f5d9c721", "Dzie\u0144 jest zatwierdzony. Brak mo\u017cliwo\u015bci optymalizacji trasy",
					ContextType.UserMessage);

	private static final String InformationText = Dictionary.getInstance().translate
			("80c76473-b1f6-49e0-ae38-99c5f6671107", "Twoje po\u0142o\u017cenie nie zosta\u0142o okre\u015blone",
					ContextType.UserMessage);

	//endregion

	private MenuItem _activityMenuItem;

	/**
	 * Two image tabs with ids 1 and 2 built from extraItems; the checked id goes straight to the
	 * map's changeMapViewMode, and only id 1 can show the optimization panel.
	 */
	private SegmentedControl _bottomTabs;

	/**
	 * Hosts the quick search and the filter drawer; its quick search is switched off while the
	 * drawer opens and back on when it closes.
	 */
	private FilterBottomBar _filterBottomBar;

	/**
	 * Holds the optimization button; its visibility is set by the tab change, the view type
	 * change, the parameter check, setupControls and the dialog cancel, and whichever runs last
	 * wins.
	 */
	private LinearLayout _buttonPanel;

	/**
	 * Visible only in the Multichoice view type; holds the selected-count label and the
	 * add-activities button.
	 */
	private BottomBar _multichoiceBar;

	/**
	 * Label displaying information about number of selected clients.
	 */
	private Label _selectedClientsLabel;

	/**
	 * Button that creates multiple activities.
	 */
	private Button _multichoiceButton;

	/**
	 * Main panel of the map extension window.
	 */
	private Panel _mainPanel;

	/**
	 * Taken from the map once, like _activityMenuItem, and hidden during the Review and
	 * Multichoice view types.
	 */
	private MenuItem _nearbyClientsMenuItem;

	/**
	 * Button that invokes route optimization.
	 */
	private Button _optimalizeButton;

	/**
	 * Map control found by MapComponentId; most methods dereference it without a check, so they
	 * rely on findControls having found it.
	 */
	private ITouchMapView _map;

	/**
	 * Mediator of the map component; supplies the column data for filtering and runs the technical
	 * action when the missing-home-location question is confirmed.
	 */
	private ComponentMapMediator _mapMediator;
	/**
	 * Original windows visiblity changed method.
	 */
	private IControl.OnWindowVisibilityChanged _origWindowVisibilityChanged;

	/**
	 * Upside navigation tab bar.
	 */
	private BottomBar _tabBar;

	/**
	 * Detect if extension has already been initialized.
	 */
	private boolean _extensionInitialized;

	/**
	 * Location update timeout timer.
	 */
	private Timer _updateLocationTimer;

	/**
	 * Location update timeout task.
	 */
	private TimerTask _updateLocationTimerTask;

	/**
	 * Informs whether method accepts updating current location for map.
	 */
	private boolean _canHandleMyLocation = true;

	/**
	 * Most accurate fix seen while handling is on; on an OsmMap every fix replaces it. Applied to
	 * the map when the timeout fires.
	 */
	private Location _bestLocation;
	/**
	 * Delay in milliseconds for Timer.schedule; stays null when the parameter has no value, and
	 * then no timeout timer is ever started.
	 */
	private Integer _timeoutValue;
	/**
	 * Accuracy threshold compared with the rounded Location accuracy; 0 turns the threshold off so
	 * any fix reaching the accuracy test is accepted.
	 */
	private int _minimalAccuracyValue;

	/**
	 * Information bar visibility saved on switching to Review or Multichoice; null until first
	 * saved, in which case Normal hides the bar.
	 */
	private Boolean _informationBarWasVisible;

	/**
	 * Shown only by handleLocationTimeout; its image button restarts location handling.
	 */
	private BottomBar _informationBar;

	/**
	 * Row holding the filter bar and the button panel side by side; hidden outside the Normal view
	 * type.
	 */
	private LinearLayout _filterPanel;

	/**
	 * Asynchronous task that checks if the route can be optimised.
	 */
	private AsyncTask<Void, Void, Boolean> _optimalizationCheckTask;

	//region Listeners
	private OnClickListener _dialogCancelClickListener = new OnClickListener()
	{

		// Declining the missing-home-location question hides the optimization panel; errors go to
		// ExceptionHandler rather than out of the dialog.
		@Override
		public boolean onClick(View view)
		{
			try
			{
				if (_buttonPanel != null)
				{
					_buttonPanel.setVisibility(View.GONE);
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			return true;
		}
	};

	private OnClickListener _dialogClickListener = new OnClickListener()
	{

		// Confirming the question runs the map mediator's technical action.
		@Override
		public boolean onClick(View view)
		{
			try
			{
				_mapMediator.invokeTechnicalAction();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			return true;
		}
	};

	private View.OnClickListener _updateLocationButtonClickListener = new View.OnClickListener()
	{

		// Retry after a timeout: re-enables fix handling, hides the bar, disables optimization
		// until a fix is handled or the new timer fires, and starts a timer (startTimeoutTimer
		// does nothing while one is already running).
		@Override
		public void onClick(View view)
		{
			_canHandleMyLocation = true;
			_informationBar.setVisibility(View.GONE);
			if (_optimalizeButton != null)
			{
				_optimalizeButton.setEnabled(false);
			}
			startTimeoutTimer();
		}
	};

	private IControl.OnWindowVisibilityChanged _windowVisibilityChanged = new IControl.OnWindowVisibilityChanged()
	{
		// This extension's handler runs first, then the handler the main panel had before
		// findControls replaced it, so both still run.
		@Override
		public void windowVisibilityChanged(boolean isVisible) throws Exception
		{
			handleWindowVisibilityChanged(isVisible);
			if (_origWindowVisibilityChanged != null)
			{
				_origWindowVisibilityChanged.windowVisibilityChanged(isVisible);
			}
		}
	};

	private View.OnClickListener _addMultipleActivitiesButtonClickListener = new View.OnClickListener()
	{

		// Forwards to the map, which owns the selected clients and the activity creation.
		@Override
		public void onClick(View view)
		{
			try
			{
				if (_map != null)
				{
					_map.invokeMultiActivityAddButtonClicked();
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};

	private View.OnClickListener _optimalizeButtonClicked = new View.OnClickListener()
	{

		// Only starts the asynchronous check; the actual rescheduling comes back through
		// _onMapRouteOptimalization.
		@Override
		public void onClick(View v)
		{
			checkRouteOptimalization();
		}
	};

	private final OnSelectedChanged _tabChanged = new OnSelectedChanged()
	{
		// Example: tab 1 on a non-OSM map with the parameter allowing optimization shows the
		// panel; tab 2, any OsmMap, or a parameter-disabled button hides it.
		@Override
		public void selectedChanged() throws Exception
		{
			int tabId = _bottomTabs.getCheckedRadioButtonId();
			_map.changeMapViewMode(tabId);
			boolean osmMap = false;
			if( _map.getMapControl() instanceof OsmMap)
				osmMap = true;

			if(tabId == 1 && !osmMap && !_map.isOptimalizeButtonDisabledByParameter())
				_buttonPanel.setVisibility(View.VISIBLE);
			else
				_buttonPanel.setVisibility(View.GONE);
		}
	};

	private OnFilterChanged _filterChanged = new OnFilterChanged()
	{
		@Override
		public void changed() throws Exception
		{
			handleFilterChanged();
		}
	};

	private final OnSelectedChanged _multiSelectionChanged = new OnSelectedChanged()
	{
		@Override
		public void selectedChanged() throws Exception
		{
			handleMultiSelectionChanged();
		}
	};

	private OnMapViewTypeChanged _mapViewTypeChanged = new OnMapViewTypeChanged()
	{
		@Override
		public void changed(MapViewType mapViewType)
		{
			handleMapViewTypeChanged(mapViewType);
		}
	};

	private OnMapRouteOptimalization _onMapRouteOptimalization = new OnMapRouteOptimalization()
	{

		// Returns the 0, 1 or 2 code from optimalizeCommunications to the map.
		@Override
		public int performOptimalization(Date calculationDate, List<MapRouteElement> elements) throws Exception
		{
			return optimalizeCommunications(calculationDate, elements);
		}
	};

	private OnValueChanged _onTabBarValueChanged = new OnValueChanged()
	{
		// Keeps the week tab (id 2) selected whenever the map is in week mode, whatever the tab
		// bar change was.
		@Override
		public void valueChanged() throws Exception
		{
			if (_map.getWeekModeOn())
			{
				_bottomTabs.setSelectedValue(2);
			}
		}
	};

	private OnMyLocationChanged _myLocationChanged = new OnMyLocationChanged()
	{
		@Override
		public void myLocationChanged(Location newLocation)
		{
			handleMyLocationChanged(newLocation);
		}

		@Override
		public void onListenStarted()
		{
			// Runs only while handling is on; a route starting at the current location keeps the
			// button disabled until a fix is handled, otherwise the user-context rule decides. The
			// timer then bounds how long fixes are awaited.
			if (_canHandleMyLocation)
			{
				if (_optimalizeButton != null)
				{
					if (_map.isCurrentLocationStart())
					{
						_optimalizeButton.setEnabled(false);
					} else
					{
						checkOptimalizationButtonEnabled();
					}
				}
				startTimeoutTimer();
			}
		}
	};

	//endregion

	//region Constructor

	public NearbyClientsMapExtension(IComponent component)
	{
		super(component);
	}

	//endregion

	//region BaseComponentCustomExtension methods

	@Override
	public void afterInitialization()
			throws Exception
	{
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData data)
			throws Exception
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action)
			throws Exception
	{
	}

	@Override
	public void afterAction(EntityData data, int actionId)
			throws Exception
	{
	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionsDoneIds)
			throws Exception
	{
	}

	@Override
	public void afterObjectPropertiesSet()
			throws Exception
	{
	}

	/**
	 * Perform extra initialization after all children have been initialized.
	 */
	@Override
	public void afterInitializeChildren()
			throws Exception
	{
		// Order matters: findControls sets _map and _mainPanel used by every later step,
		// initializeSearchPanel creates _buttonPanel and _optimalizeButton that the parameter
		// check and setupControls change, and loadParameters must precede any timer start or
		// _timeoutValue is still null.
		findControls();

		initializeInformationBar();

		initializeMultichoiceBar();

		initializeTabBar();

		initializeSearchPanel();

		loadParameters();

		// Both insert at index 1, so after the earlier inserts the children following index 0 run:
		// multichoice bar, information bar, sliding drawer, filter row, tab bar.
		addInformationBar();
		addMultichoiceBar();

		// Sets the button's enabled state from the map and the panel's visibility from parameter
		// 107 before setupControls applies its own hide rule.
		if (_optimalizeButton != null && _map != null)
		{
			setupInitialOptimalizationButtonEnabled();
		}

		// Runs after the parameter check so its hide rule can override a panel the parameter made
		// visible.
		setupControls();

		// Also re-run every time the main panel becomes visible, through
		// handleWindowVisibilityChanged.
		initializeHouseData();
	}

	//endregion

	//region Controls initialization

	private void findControls()
	{
		// Guarded so a repeated call does not wrap the visibility listener twice; otherwise
		// _origWindowVisibilityChanged would point at this extension's own listener and call
		// itself without end.
		if (!_extensionInitialized)
		{
			IContainer container = _component.getContainer();
			_mainPanel = (Panel) _component.getComponentObjectMediator().getObject();

			if (_mainPanel != null)
			{
				_origWindowVisibilityChanged = _mainPanel.getOnWindowVisibilityChanged();
				_mainPanel.setOnWindowVisibilityChanged(_windowVisibilityChanged);
			}

			if (_map == null)
			{
				// The mediator must be a ComponentMapMediator; otherwise _map stays null and no
				// map listeners are registered.
				IComponent component = container.getOriginalComponent(MapComponentId);

				if (component != null && component.getComponentObjectMediator() instanceof ComponentMapMediator)
				{
					_mapMediator = (ComponentMapMediator) component.getComponentObjectMediator();

					if (_mapMediator != null)
					{
						_map = (ITouchMapView) _mapMediator.getObject();
						if (_map != null)
						{
							_map.setOnMapViewTypeChanged(_mapViewTypeChanged);
							_map.setOnMapRouteOptimalization(_onMapRouteOptimalization);
							_map.setOnMyLocationChanged(_myLocationChanged);
							_map.setOnMultiSelectionChanged(_multiSelectionChanged);
							_map.setTabBarValueChanged(_onTabBarValueChanged);

							// Menu items are taken only once, so later calls keep the first
							// references.
							if (_activityMenuItem == null)
							{
								_activityMenuItem = _map.getActivitiesMenuItem();
							}

							if (_nearbyClientsMenuItem == null)
							{
								_nearbyClientsMenuItem = _map.getNearbyClientsMenuItem();
							}
						}
					}
				}
			}
			// Set even when no map was found, so the lookup is not retried.
			_extensionInitialized = true;
		}

		try
		{
			// Calls this class's empty afterInitialization; any exception is reported instead of
			// stopping the rest of afterInitializeChildren.
			afterInitialization();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	private void setupControls()
			throws Exception
	{
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		EntityData entityData = _component.getStaticComponentData();
		Entity partyRoleEntity = EntityType.PartyRole.getEntity();
		Entity periodEntity = EntityType.Period.getEntity();
		Entity nearbyClientsEntity = EntityType.NearbyClients.getEntity();

		// Start of the displayed period; compared with today to detect a past day.
		Date calculationDate = (Date) entityData.getValue(periodEntity, "StartDate");

		Integer uiIsFromPlanerCell = (Integer) entityData.getValue(nearbyClientsEntity, "UIIsFromPlanerCell");
		boolean isFromPlanerCell = false;

		if (uiIsFromPlanerCell != null && uiIsFromPlanerCell.equals(1))
		{
			isFromPlanerCell = true;
		}

		Integer partyRoleId = (Integer) entityData.getValue(partyRoleEntity, "Id");
		boolean isClientContext = false;

		// A party role other than the logged-in user means the map shows a client's context.
		if (partyRoleId != null && partyRoleId.compareTo(userId) != 0)
		{
			isClientContext = true;
		}

		Date currentDate = DateCalculator.getCurrentDate();
		boolean isPreviousDay = false;

		if (calculationDate != null && calculationDate.before(currentDate))
		{
			isPreviousDay = true;
		}

		boolean hiddenFlag = true;

		// Example: own context on today or a later day keeps the panel, and so does any call from
		// a planner cell; a client's context or a past StartDate hides it unless
		// UIIsFromPlanerCell is 1.
		if ((!isClientContext && !isPreviousDay) || isFromPlanerCell)
		{
			hiddenFlag = false;
		}

		Boolean weekModeOn = (Boolean) entityData.getValue(nearbyClientsEntity, "WeekModeOn");

		// Week mode hides the panel regardless; this method only hides, it never shows the panel.
		if (_buttonPanel != null && (hiddenFlag || (weekModeOn != null && weekModeOn)))
		{
			_buttonPanel.setVisibility(View.GONE);
		}
	}

	private void initializeSearchPanel()
			throws Exception
	{
		// Builds the filter row: a FilterBottomBar with quick search, a FilterView inside a
		// sliding drawer, and the button panel with the optimization button, then hands the filter
		// and quick search views to the map.
		Context context = _map.getContext();

		_filterBottomBar = new FilterBottomBar(context);
		_filterBottomBar.setSearchVisible(true);
		_filterBottomBar.setQuickSearchFilterEnabled(true);
		_filterBottomBar.setClearFilterButtonVisible(false);
		_filterBottomBar.setCloseSearchButtonAlwaysVisible(false);
		_filterBottomBar.setSortFilterVisible(false);
		_filterBottomBar.setFilterVisible(true);

		QuickSearchView quickSearchView = new QuickSearchView(_map.getContext(),
				(IListWithQuickSearch) _map, false);
		_filterBottomBar.addQuickSearchView(quickSearchView);

		// Only user-filterable columns are offered; the data source receives their field mappings
		// in the same order.
		ColumnsData columnsData = _mapMediator.getColumnsData();

		List<IColumnInfo> columns = setupColumnCollection(columnsData);

		DataSource dataSource = (DataSource) _map.getDataSource();

		List<String> filterColumns = getFilterColumns(columnsData);
		dataSource.setFilterColumns(filterColumns);

		// Final so the drawer listener below can reach both the drawer and the filter view.
		final TouchSlidingDrawer _slidingDrawer = new TouchSlidingDrawer(_map.getContext());

		_slidingDrawer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT,
				Gravity.BOTTOM));

		IControlProperties controlProperties = new ControlPropertiesProvider();

		final FilterView _filterView = new FilterView(_map.getContext(), columns,
				dataSource, _slidingDrawer,
				_map.getBusinessFilterItems(), RowItemsFactory.Type.Regular,
				false, false, controlProperties.isDisplayWeeksNumbersEnabled());
		_filterView.setOnFilterChanged(_filterChanged);
		_filterBottomBar.setFilterView(_filterView);

		_slidingDrawer.addContentView(_filterView);

		_slidingDrawer.setOnTouchSlidingDrawerListener(new TouchSlidingDrawer.OnTouchSlidingDrawerListener()
		{
			@Override
			public void onTouchSlidingDrawerBeforeOpen(TouchSlidingDrawer touchSlidingDrawer)
			{
				// Resets the filter view only when the drawer goes from closed to open.
				if (!_slidingDrawer.isOpen())
				{
					_filterView.onOpenView();
				}

				// Quick search and the filter drawer are exclusive: quick search is off while the
				// drawer is open.
				if (_filterBottomBar != null)
				{
					_filterBottomBar.setQuickSearchFilterEnabled(false);
				}
			}

			@Override
			public void onTouchSlidingDrawerOpened(TouchSlidingDrawer touchSlidingDrawer)
			{

			}

			@Override
			public void onTouchSlidingDrawerClosed(TouchSlidingDrawer touchSlidingDrawer)
					throws Exception
			{
				if (_filterBottomBar != null)
				{
					_filterBottomBar.setQuickSearchFilterEnabled(true);
				}
			}
		});

		_filterPanel = new LinearLayout(context);
		_filterPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				DisplayMeasure.getInstance().scalePixelLength(45)));
		_filterPanel.setOrientation(LinearLayout.HORIZONTAL);

		// Weight 1 on both the filter bar and the button panel splits the row's spare width
		// between them.
		_filterBottomBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				DisplayMeasure.getInstance().scalePixelLength(45), 1.0f));

		//Buttons layout
		_buttonPanel = new LinearLayout(context);
		_buttonPanel.setBackgroundColor(CustomColor.FilterBottomBarBackground);
		_buttonPanel.setLayoutParams(
				new LinearLayout.LayoutParams(DisplayMeasure.getInstance().scalePixelLength(320),
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		_buttonPanel.setOrientation(LinearLayout.VERTICAL);

		_optimalizeButton = new Button(context);
		_optimalizeButton.setTextValue(OptimizeRouteText);
		_optimalizeButton.setButtonStyle(ButtonStyle.Blue);

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// Margins are raw pixels, unlike the scaled sizes used elsewhere in this layout.
		buttonLayoutParams.setMargins(10, 10, 10, 10);
		_optimalizeButton.setLayoutParams(buttonLayoutParams);

		_optimalizeButton.setOnClickListener(_optimalizeButtonClicked);
		// The map keeps its own reference so it can change the button's state as well.
		_map.setOptimalizeButton(_optimalizeButton);

		VerticalSpacer topDivider = new VerticalSpacer(context, DividerStyle.TurquoiseBlue);
		topDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
		_buttonPanel.addView(topDivider);

		_buttonPanel.addView(_optimalizeButton);

		_filterPanel.addView(_filterBottomBar);
		_filterPanel.addView(_buttonPanel);

		// OsmMap maps never show the optimization panel; the same rule is repeated in _tabChanged
		// and the parameter check.
		if (_map.getMapControl() instanceof OsmMap)
		{
			_buttonPanel.setVisibility(View.GONE);
		}

		// Indices 1 and 2 place the drawer and the filter row right after the first child, ahead
		// of the tab bar inserted earlier.
		_mainPanel.addView(_slidingDrawer, 1);
		_mainPanel.addView(_filterPanel, 2);

		//Save references to various other components.
		_map.setFilterView(_filterView);
		_map.setQuickSearchView(quickSearchView);
	}

	private void initializeMultichoiceBar()
	{
		if (_map != null)
		{
			Context context = _map.getContext();

			_multichoiceBar = new BottomBar(context, DividerStyle.WarningBottomBar);
			_multichoiceBar.setBackgroundColor(CustomColor.WarningBottomBarBackground);
			_multichoiceBar.setGravity(Gravity.CENTER);

			_selectedClientsLabel = new Label(context);
			_selectedClientsLabel.setGravity(Gravity.CENTER);
			_selectedClientsLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f));
			_selectedClientsLabel.setTextColor(Color.BLACK);
			_selectedClientsLabel.setTypeface(Typeface.BOLD);
			_selectedClientsLabel.setTextSize(14);

			_multichoiceButton = new Button(context);
			_multichoiceButton.setText(AddActivityButtonText);
			_multichoiceButton.setButtonStyle(ButtonStyle.Blue);
			_multichoiceButton.setOnClickListener(_addMultipleActivitiesButtonClickListener);

			Panel panel = new Panel(context);
			panel.setPadding(0, PanelPadding, PanelPadding, PanelPadding);
			panel.addView(_multichoiceButton);

			_multichoiceBar.addContentView(_selectedClientsLabel);
			_multichoiceBar.addContentView(panel);

			// Hidden until the Multichoice view type; the count is filled in right away so the
			// label is never empty when shown.
			_multichoiceBar.setVisibility(View.GONE);

			handleMultiSelectionChanged();
		}
	}

	private void initializeInformationBar()
			throws Exception
	{
		if (_map != null)
		{
			Context context = _map.getContext();

			_informationBar = new BottomBar(context, DividerStyle.WarningBottomBar);
			_informationBar.setBackgroundColor(CustomColor.WarningBottomBarBackground);
			_informationBar.setGravity(Gravity.CENTER);

			Label label = new Label(context);
			label.setGravity(Gravity.CENTER);
			label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f));
			label.setTextColor(Color.BLACK);
			label.setTypeface(Typeface.BOLD);
			label.setTextSize(14);
			label.setText(InformationText);

			ImageButton button = new ImageButton(context);
			button.setOnClickListener(_updateLocationButtonClickListener);
			NeonBinaryService service = new NeonBinaryService();
			Bitmap bitmap = service.getBitmap(1248);
			button.setImageBitmap(bitmap);

			_informationBar.addContentView(label);
			_informationBar.addContentView(button);

			// Starts hidden; only handleLocationTimeout makes it visible.
			_informationBar.setVisibility(View.GONE);
		}
	}

	private void addInformationBar()
	{
		_mainPanel.addView(_informationBar, 1);
	}

	private void addMultichoiceBar()
	{
		_mainPanel.addView(_multichoiceBar, 1);
	}

	/**
	 * This method created upside tab navigation.
	 */
	private void initializeTabBar()
	{
		if (_map != null)
		{
			Context context = _map.getContext();

			_tabBar = new BottomBar(context, DividerStyle.ActionBarBackground);
			_tabBar.setBackgroundColor(0xFFE30F28);
			_tabBar.setGravity(Gravity.CENTER);

			_bottomTabs = new SegmentedControl(context);
			_bottomTabs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			_bottomTabs.setIsImage(true);
			_bottomTabs.setButtonsStyle(5);

			// Each item is an id and two icon names separated by commas, items separated by
			// semicolons; ids 1 and 2 are what _tabChanged and _onTabBarValueChanged compare
			// against.
			String extraItems =
					"1" + "," + MapSettings.MAP_SETTINGS_DAY_ICON + "," + MapSettings.MAP_SETTINGS_DAY_ICON + ";" +
							"2" + "," + MapSettings.MAP_SETTINGS_WEEK_ICON + "," + MapSettings.MAP_SETTINGS_WEEK_ICON + ";";

			_bottomTabs.setIsImage(true);
			_bottomTabs.setButtonHeight(DisplayMeasure.getInstance().scalePixelLength(45));
			_bottomTabs.setIndicatorOnTheTop(true);
			_bottomTabs.setPadding(0, 5, 0, 0);
			_bottomTabs.setResourcePadding(DisplayMeasure.getInstance().scalePixelLength(5));
			_bottomTabs.setExtraItems(extraItems);
			_bottomTabs.setGravity(Gravity.CENTER_VERTICAL);
			_bottomTabs.setSelectFirst(true);

			_bottomTabs.addOnSelectedChanged(_tabChanged);

			_tabBar.addContentView(_bottomTabs);
			_tabBar.setVisibility(View.VISIBLE);
			// Inserted at index 1; later inserts at the same index push it further down the child
			// list.
			_mainPanel.addView(_tabBar, 1);
		}
	}

	private void loadParameters()
	{
		IAppParameterValue _timeoutParamValue = null;
		try
		{
			// Location timeout parameter
			_timeoutParamValue = AppParameterValueManager.getInstance()
					.getAppParameterValue(11);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		if (_timeoutParamValue != null)
		{
			String value = _timeoutParamValue.getValue();
			// A missing parameter leaves _timeoutValue null, which disables the timeout timer.
			_timeoutValue = Integer.parseInt(value);
		}

		IAppParameterValue _accuracyParamValue = null;
		try
		{
			// Minimal location accuracy parameter
			_accuracyParamValue = AppParameterValueManager.getInstance()
					.getAppParameterValue(12);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		if (_accuracyParamValue != null)
		{
			String value = _accuracyParamValue.getValue();
			// A missing parameter leaves 0, which turns off the accuracy threshold in
			// handleMyLocationChanged.
			_minimalAccuracyValue = Integer.parseInt(value);
		}
	}


	private void initializeHouseData()
			throws Exception
	{
		EntityData entityData = _component.getStaticComponentData();
		Entity nearbyClientsEntity = EntityType.NearbyClients.getEntity();

		Integer presentationType = (Integer) entityData.getValue(nearbyClientsEntity, "PresentationType");
		Integer isFormList = (Integer) entityData.getValue(nearbyClientsEntity, "IsFromList");
		boolean isList = (isFormList != null && isFormList == 1);

		// Example: PresentationType 1 not opened from a list starts the route at a party, so no
		// home location is needed and the method does nothing; PresentationType 1 opened from a
		// list still loads the home location.
		boolean isPartyStartingPoint = (presentationType != null && presentationType == 1 && !isList);

		Integer userContextPartyRoleId = (Integer) entityData.getValue(EntityType.AppUserDef.getEntity(),
				"Id");

		if (!isPartyStartingPoint)
		{
			int userPartyId;
			// The party comes from the AppUserDef context when present, otherwise from the
			// logged-in user's party role.
			if (userContextPartyRoleId != null)
			{
				AppUser appUser = AppUser.find(userContextPartyRoleId);
				userPartyId = appUser.getPartyId();
			} else
			{
				int partyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
				PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);
				userPartyId = partyRoleRepository.findPartyId(partyRoleId);
			}

			mobile.touch.domain.entity.Location location = getHomeLocation(userPartyId);
			boolean hasLocation = false;

			if (location != null)
			{
				LocationSettingsManager locationSettingsManager = LocationSettingsManager.getInstance();

				// Latitude is read with the negated settings-window flag, and the flag is set to
				// true before longitude is read, so the two reads can get different arguments.
				Double latitude = location.getLatitude(!locationSettingsManager.isGpsSettingsWindowOpened());
				locationSettingsManager.setGpsSettingsWindowOpened(true);

				Double longitude = location.getLongitude(!locationSettingsManager.isGpsSettingsWindowOpened());

				// getHomeLocation returns an object even without stored coordinates, so these null
				// checks decide whether the start point is set.
				if (latitude != null && longitude != null)
				{
					hasLocation = true;

					_map.setStartPointLatitude(latitude.floatValue());
					_map.setStartPointLongitude(longitude.floatValue());
				}
			}

			if (!hasLocation)
			{
				// Outside the user-context map the user is asked a question (confirm runs the
				// technical action, cancel hides the optimization panel); on the user-context map
				// only a message with an OK button is shown.
				if (!_map.isUserContextMap())
				{
					QuestionDialog closeQuestionDialog = new QuestionDialog();
					closeQuestionDialog.showDialog(_component.getContext(), TitleMessage,
							NoHomeLocationdMessage,
							_dialogClickListener, _dialogCancelClickListener);
				} else
				{
					MessageDialog dialog = new MessageDialog();
					dialog.createDialog(_component.getContext(), TitleMessage,
							NoUserHomeLocationMessage);
					dialog.setCancelButtonText(OkText);
					dialog.showDialog();
				}
			}
		}
	}

	//endregion

	//region Listeners implementation

	private void handleMultiSelectionChanged()
	{
		// Example: 3 selected gives the label text followed by ": 3" and enables the add button; 0
		// disables it.
		int selectedcount = _map.getDataSource().getSelectedItemCount();

		StringBuilder builder = new StringBuilder(SelectedClientsLabelText);
		builder.append(": ");
		builder.append(selectedcount);

		_multichoiceButton.setEnabled(selectedcount > 0);

		_selectedClientsLabel.setText(builder.toString());
	}

	private void handleMapViewTypeChanged(MapViewType mapViewType)
	{
		switch (mapViewType)
		{
			case Review:
			case Multichoice:
				_buttonPanel.setVisibility(View.GONE);
				setControlVisibility(_activityMenuItem, false);
				setControlVisibility(_nearbyClientsMenuItem, false);
				// Review and Multichoice share the hiding steps; only Multichoice shows the
				// multichoice bar.
				boolean singleFlag = (mapViewType == MapViewType.Multichoice);

				if (_informationBar != null)
				{
					// Saved so that Normal can restore the bar as it was, e.g. still visible after
					// a timeout.
					_informationBarWasVisible = (_informationBar.getVisibility() == android.view.View.VISIBLE);
					_informationBar.setVisibility(View.GONE);
				}
				if (_multichoiceBar != null)
				{
					_multichoiceBar.setVisibility(singleFlag ? View.VISIBLE : View.GONE);
				}
				if (_filterPanel != null)
				{
					_filterPanel.setVisibility(View.GONE);
				}
				if (_tabBar != null)
				{
					_tabBar.setVisibility(View.GONE);
				}
				break;
			case Normal:
				// Normal applies only the parameter flag here, not the tab or OsmMap checks used
				// elsewhere.
				if(_map.isOptimalizeButtonDisabledByParameter())
					_buttonPanel.setVisibility(View.GONE);
				else
					_buttonPanel.setVisibility(View.VISIBLE);
				setControlVisibility(_activityMenuItem, true);
				setControlVisibility(_nearbyClientsMenuItem, true);
				if (_informationBar != null)
				{
					if (_informationBarWasVisible != null)
					{
						_informationBar.setVisibility(_informationBarWasVisible ? View.VISIBLE : View.GONE);
					} else
					{
						_informationBar.setVisibility(View.GONE);
					}
				}
				if (_multichoiceBar != null)
				{
					_multichoiceBar.setVisibility(View.GONE);
					// Refreshes the count so the label is current the next time Multichoice is
					// entered.
					handleMultiSelectionChanged();
				}
				if (_filterPanel != null)
				{
					_filterPanel.setVisibility(View.VISIBLE);
				}
				if (_tabBar != null)
				{
					_tabBar.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	private void handleFilterChanged()
			throws Exception
	{
		_map.applyFilters();
	}

	private void handleMyLocationChanged(Location newLocation)
	{
		if (newLocation != null && _canHandleMyLocation)
		{
			// On an OsmMap every fix becomes the best one first, so the first-fix branch is
			// skipped and the accuracy test alone decides.
			boolean isOSM = _map.getMapControl() instanceof OsmMap;

			if (isOSM)
			{
				_bestLocation = newLocation;
			}

			// First fix on other maps: shown at once but handling stays on, so later, more
			// accurate fixes can still replace it.
			if (_bestLocation == null)
			{
				_bestLocation = newLocation;
				_map.replaceLocationData(newLocation);
				if (_optimalizeButton != null)
				{
					checkOptimalizationButtonEnabled();
				}
			} else
			{
				// Accuracies are rounded before comparing; e.g. 12.4 and 12.6 become 12 and 13.
				int accuracy = Math.round(newLocation.getAccuracy());
				int bestLocationAccuracy = Math.round(_bestLocation.getAccuracy());

				if (accuracy < bestLocationAccuracy)
				{
					_bestLocation = newLocation;
				}

				// Example: threshold 20 and a fix of 18.7 rounds to 19, so handling stops, the
				// timer and the map's listener are stopped, and the fix is applied with zoom
				// reset; a 25 fix only updates _bestLocation and waits. This branch never runs on
				// the user-context map.
				if ((_minimalAccuracyValue == 0 || accuracy <= _minimalAccuracyValue) &&
						!_map.isUserContextMap())
				{
					// Cleared first so fixes that arrive while the rest runs are ignored.
					_canHandleMyLocation = false;
					stopTimeoutTimer();

					_map.setFirstUserLocationChangeHandled(true);
					_map.stopUserLocationListener();

					_map.replaceLocationData(newLocation);

					_map.getMapControl().setDidZoomed(false);
					refreshMap();

					if (_optimalizeButton != null)
					{
						checkOptimalizationButtonEnabled();
					}
				}
			}
		}
	}

	private void handleWindowVisibilityChanged(boolean value)
			throws Exception
	{
		// Each time the panel becomes visible the home location is checked again, which can show
		// the missing-location dialog again.
		if (value && _map != null)
		{
			initializeHouseData();
		}
	}

	//endregion

	//region Other logic

	private int optimalizeCommunications(Date startDate, List<MapRouteElement> elements)
			throws Exception
	{
		// Result codes: 0 when every communication passes both checks and all are persisted, 2
		// when a restriction blocks one, 1 when one overlaps; nothing is persisted unless the
		// result stays 0. A null element list also returns 0.
		int result = 0;

		if (elements != null)
		{
			Date calculationDate = startDate;
			List<Communication> communicationsToPersist = new ArrayList<>();
			List<Integer> communicationIds = new ArrayList<>();

			Iterator<MapRouteElement> elementIterator = elements.iterator();
			MapRouteElement element;

			// Each element is scheduled from the end of the previous one, so the route order
			// becomes the time order.
			while (calculationDate != null && elementIterator.hasNext())
			{
				element = elementIterator.next();
				calculationDate = optimalizeCommunication(element, calculationDate,
						communicationsToPersist, communicationIds);
			}

			ActivityRestrictionManager arm = ActivityRestrictionManager.getInstance();
			Iterator<Communication> iterator;
			Communication communication;

			iterator = communicationsToPersist.iterator();
			// All restriction checks run before any overlap check; each loop stops at the first
			// failure.
			while (result == 0 && iterator.hasNext())
			{
				communication = iterator.next();
				if (arm.canCreateCommunication(communication, false))
				{
					result = 0;
				} else
				{
					//can't create communication
					result = 2;
				}
			}

			if (result == 0)
			{
				iterator = communicationsToPersist.iterator();
				while (result == 0 && iterator.hasNext())
				{
					communication = iterator.next();
					Integer communicationDefinitionId = communication.getCommunicationDefinitionId();
					Integer ownerId = communication.getOwnerPartyRoleId();
					Date plannedStart = communication.getDatePlannedStart();
					Date plannedEnd = communication.getDatePlannedEnd();

					// communicationIds holds every rescheduled id and is passed to the overlap
					// check along with each new time span.
					if (arm.isNotOverlappedCommunication(communicationDefinitionId, ownerId,
							plannedStart, plannedEnd, communicationIds))
					{
						result = 0;
					} else
					{
						//communication is overlapped
						result = 1;
					}
				}

				if (result == 0)
				{
					// persist is called only after both passes succeed for every communication in
					// the list.
					for (Communication communicationToPersist : communicationsToPersist)
					{
						communicationToPersist.persist();
					}
				}
			}

			communicationsToPersist.clear();
		}
		return result;
	}

	private Date optimalizeCommunication(MapRouteElement element, Date calculationDate,
										 List<Communication> communicationsToPersist, List<Integer> communicationIds)
			throws Exception
	{
		Date returnDate;
		Date plannedStart;
		Date plannedEnd;
		long plannedStartTime;
		long plannedEndTime;
		long duration;
		long durationTime;
		Integer communicationId;

		communicationId = element._communicationId;
		durationTime = element._duration;
		// The original length is kept: duration is the old planned end minus planned start, in
		// milliseconds.
		Communication communication = Communication.find(communicationId);

		plannedStart = communication.getDatePlannedStart();
		plannedStartTime = plannedStart.getTime();
		plannedEnd = communication.getDatePlannedEnd();
		plannedEndTime = plannedEnd.getTime();
		duration = plannedEndTime - plannedStartTime;


		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(calculationDate);
		// Example: calculationDate 09:00, element _duration 15 and an original 30-minute length
		// give start 09:15 and end 09:45; 09:45 is returned as the next element's calculationDate.
		calendar.add(Calendar.MINUTE, (int) durationTime);
		plannedStart = new Date(calendar.getTime());
		// The millisecond length is cast to int, which holds spans up to about 24 days.
		calendar.add(Calendar.MILLISECOND, (int) duration);

		plannedEnd = new Date(calendar.getTime());

		communication.setDatePlannedStart(plannedStart);
		communication.setDatePlannedEnd(plannedEnd);

		returnDate = new Date(calendar.getTime());

		communicationsToPersist.add(communication);
		communicationIds.add(communicationId);

		return returnDate;
	}

	private synchronized void startTimeoutTimer()
	{
		// At most one timer exists; a call while one is running keeps the original deadline.
		// Without a timeout parameter no timer is created.
		if (_updateLocationTimer == null && _timeoutValue != null)
		{
			_updateLocationTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					handleLocationTimeout();
				}
			};

			_updateLocationTimer = new Timer();
			_updateLocationTimer.schedule(_updateLocationTimerTask, _timeoutValue);
		}
	}

	private synchronized void stopTimeoutTimer()
	{
		// Nulling both fields lets startTimeoutTimer create a new Timer, since a cancelled Timer
		// cannot schedule again.
		if (_updateLocationTimer != null)
		{
			_updateLocationTimerTask.cancel();
			_updateLocationTimer.cancel();
			_updateLocationTimer.purge();
			_updateLocationTimer = null;
			_updateLocationTimerTask = null;
		}
	}

	/**
	 * This runs on the Timer thread, so all view work is posted to the map control (the view shown). Handling is
	 * switched off first so fixes arriving in the meantime are ignored.
	 */
	private void handleLocationTimeout()
	{
		_canHandleMyLocation = false;

		// Called on the timer's own thread; cancelling that Timer from inside its running task is
		// allowed and makes this run the last one.
		stopTimeoutTimer();

		((View) _map.getMapControl()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (_informationBar != null)
				{
					_informationBar.setVisibility(View.VISIBLE);
				}
				if (_map != null)
				{
					// Marks the first location change as not handled, the opposite of the
					// accepted-fix path in handleMyLocationChanged.
					_map.setFirstUserLocationChangeHandled(false);
					// Without any fix only the bar and the button state change.
					if (_bestLocation != null)
					{
						_map.replaceLocationData(_bestLocation);
						refreshMap();
					}
				}

				if (_optimalizeButton != null)
				{
					checkOptimalizationButtonEnabled();
				}
			}
		});
	}

	/**
	 * Returns current user home location.
	 *
	 * @param partyId Party identifier.
	 * @return User home location.
	 * @throws Exception
	 */
	private mobile.touch.domain.entity.Location getHomeLocation(int partyId)
			throws Exception
	{
		mobile.touch.domain.entity.Location result = new mobile.touch.domain.entity.Location();
		CoordinatesRepository coordinateRepository = new CoordinatesRepository();
		Pair<BigDecimal, BigDecimal> coordinates = coordinateRepository.loadUserLocation(partyId);

		if (coordinates != null)
		{
			BigDecimal latitude = coordinates.first;
			BigDecimal longitude = coordinates.second;

			result.setLatitude(latitude.doubleValue());
			result.setLongitude(longitude.doubleValue());
		}
		return result;
	}

	private void checkOptimalizationButtonEnabled()
	{
		// Applies only the user-context rule, unlike the four conditions in
		// setupInitialOptimalizationButtonEnabled.
		boolean enabled = !_map.isUserContextMap();
		_optimalizeButton.setEnabled(enabled);
	}

	private void refreshMap()
	{
		try
		{
			// Errors are reported, not thrown, so location handling continues after a failed
			// refresh.
			_map.refresh(null);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	private void setControlVisibility(IControl control, boolean isVisible)
	{
		if (control != null)
		{
			control.setVisible(isVisible);
		}
	}

	private List<IColumnInfo> setupColumnCollection(ColumnsData originalColumnsData)
	{
		List<IColumnInfo> columns = new ArrayList<>();

		Collection<IColumnInfo> columnColumnInfoList = originalColumnsData.getColumnColumnInfoList();

		// Same filter as getFilterColumns, so index i in both lists refers to the same column.
		for (IColumnInfo column : columnColumnInfoList)
		{
			boolean canUserFilter = column.canUserFilter();

			if (canUserFilter)
			{
				columns.add(column);
			}
		}

		return columns;
	}

	private List<String> getFilterColumns(ColumnsData originalColumnsData)
	{
		List<String> columns = new ArrayList<>();

		Collection<IColumnInfo> columnColumnInfoList = originalColumnsData.getColumnColumnInfoList();

		// Keeps only user-filterable columns, in the order ColumnsData returns them.
		for (IColumnInfo column : columnColumnInfoList)
		{
			boolean canUserFilter = column.canUserFilter();

			if (canUserFilter)
			{
				columns.add(column.getFieldMapping());
			}
		}

		return columns;
	}



	/**
	 * Asynchronously checks whether route optimalization request can be sent.
	 */
	private void checkRouteOptimalization()
	{
		// One check task at a time; taps while it runs are ignored until onPostExecute clears the
		// field.
		if (_optimalizationCheckTask == null)
		{
			_optimalizationCheckTask = new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected void onPreExecute()
				{
					//Show progress while the route is being checked.
					IActivity activity = (IActivity) _map.getContext();
					activity.showProgress();
				}

				@Override
				protected Boolean doInBackground(Void... none)
				{
					boolean result = false;

					// The map's pending flag also guards other background work; if it is already
					// set the check returns false, and onPostExecute clears the flag at the end of
					// every path.
					if (!_map.isBackgroundTaskPending())
					{
						_map.setBackgroundTaskPending(true);

						try
						{
							result = canOptimalizeRoute();
						}
						catch (Exception ex)
						{
							ExceptionHandler.handleException(ex);
						}
					}

					return result;
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					IActivity activity = (IActivity) _map.getContext();
					activity.dismissProgress();
					_optimalizationCheckTask = null;

					boolean isDatePlannedEditParameterAllow = false;
					try
					{
						Integer datePlannedEditParameterValue = Communication.getDatePlannedEditParameterValue();

						if(datePlannedEditParameterValue != null)
						{
							// Either of these two parameter values allows planned-date edits and
							// so lets optimization run even on an approved day.
							if(datePlannedEditParameterValue.equals(-3329)
									|| datePlannedEditParameterValue.equals(-3330))
								isDatePlannedEditParameterAllow = true;
						}
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}

					boolean dayApproved = isDayApproved();

					// Example: check passed and day not approved, or approved with the edit
					// parameter allowing it, makes the map optimize; an approved day without that
					// parameter shows the day-approved toast; a failed check on a day not approved
					// shows the generic toast.
					if (result != null && result && (!dayApproved || isDatePlannedEditParameterAllow))
					{
						try
						{
							_map.optimalizeRoute();
						}
						catch (Exception ex)
						{
							ExceptionHandler.handleException(ex);
						}
					} else
					{
						if (dayApproved && !isDatePlannedEditParameterAllow)
						{
							ToastMessage message = new ToastMessage();
							SpannableString messageText = SpannableTextUtils.createFormatedText(DayApprovedCantOptimalizeText, Color.WHITE, null, null);
							message.showNotificationInCenter(_map.getContext(), messageText, null,
									Integer.valueOf(R.drawable.android_toast_error),
									Integer.valueOf(R.drawable.toast_information));
						} else
						{
							ToastMessage message = new ToastMessage();
							SpannableString messageText = SpannableTextUtils.createFormatedText(CantOptimalizeText, Color.WHITE, null, null);
							message.showNotificationInCenter(_map.getContext(), messageText, null,
									Integer.valueOf(R.drawable.android_toast_error),
									Integer.valueOf(R.drawable.toast_information));
						}
					}
					_map.setBackgroundTaskPending(false);
				}
			};

			_optimalizationCheckTask.execute();
		}
	}


	private boolean isDayApproved()
	{
		boolean result = false;

		try
		{
			// Reads the period from the container's component, not from this component, and passes
			// the same date as both bounds to test one day; any error yields false.
			IContainer container = _component.getContainer();
			IComponent containerComponent = container.getContainerComponent();
			EntityData entityData = containerComponent.getStaticComponentData();

			if (entityData != null)
			{
				Entity periodEntity = EntityType.Period.getEntity();
				Date calculationDate = (Date) entityData.getValue(periodEntity, "StartDate");

				if (calculationDate != null)
				{
					CalendarDayRepository calendarDayRepository = new CalendarDayRepository(null);
					result = calendarDayRepository.isDayApproved(calculationDate, calculationDate);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		return result;
	}

	private boolean canOptimalizeRoute()
			throws Exception
	{
		boolean result = true;

		if (_map != null)
		{
			MapAdapter adapter = _map.getAdapter();
			// Works on a copy of the route points; an empty route, or one with no communication
			// ids, gives true.
			List<MapRouteElement> pointsInRoute = new ArrayList<MapRouteElement>(adapter.getRoutePoints());

			if (!pointsInRoute.isEmpty())
			{
				Iterator<MapRouteElement> iterator = pointsInRoute.iterator();
				MapRouteElement element;

				// Stops at the first communication whose planned dates cannot be changed.
				while (result && iterator.hasNext())
				{
					element = iterator.next();

					if (element._communicationId != null)
					{
						Communication communication = Communication.find(element._communicationId);
						result = communication.canChangePlannedDates();
					}
				}
			}
		}
		return result;
	}


	private void setupInitialOptimalizationButtonEnabled()
	{
		boolean initialEnabled = true;
		try
		{
			// Example: a route starting at a party or at the current location, no calculation
			// date, or the user-context map each disable the button.
			initialEnabled = !(_map.isPartyStartingPoint() || _map.getCalculationDate() == null || _map.isCurrentLocationStart() || _map.isUserContextMap());
			_optimalizeButton.setEnabled(initialEnabled);

			Integer result = 0;

			// Route optimization availability parameter
			IAppParameterValue value = AppParameterValueManager.getInstance().getAppParameterValue(107);
			// An unset value counts as 0, which hides the panel.
			Integer valueAsInt = value.getValueAsInt();
			if (valueAsInt != null)
			{
				result = valueAsInt;
			}

			// Nonzero shows the panel except on an OsmMap; the map is told the outcome so
			// _tabChanged and handleMapViewTypeChanged apply the same rule later.
			if (result != 0 && !(_map.getMapControl() instanceof OsmMap) )
			{
				_buttonPanel.setVisibility(View.VISIBLE);
				_map.setOptimalizeButtonDisabledByParameter(false);
			}
			else
			{
				_buttonPanel.setVisibility(View.GONE);
				_map.setOptimalizeButtonDisabledByParameter(true);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	//endregion
}
