/*
 * Hosts a dynamically built container screen: onCreate asks ContainerWindowManager for the control
 * container matching this activity's ids, then shows it as the content view. If the application is
 * not yet initialized, it redirects to the splash screen instead. Each time the options menu is
 * prepared, menu items are collected from the content view and split between action-bar buttons
 * and an element list. A Home entry is appended to that list, and its click notifies registered
 * listeners. In debug mode or for the synchronization super user, an accelerometer listener
 * detects shakes and opens a dialog listing the container's components and static entity data.
 */
package mobile.touch.core.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import zallatia.common.ApplicationContext;
import zallatia.common.BenchmarkManager;
import zallatia.common.Debug;
import zallatia.common.IContainerWindow;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnHomeMenuItemClicked;
import zallatia.common.SpannableTextUtils;
import zallatia.common.WizardInProgressInfoProvider;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.Component;
import zallatia.common.component.Container;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.binaryfile.views.ContainerInfo;
import zallatia.controls.binaryfile.views.ContainerInfoAdapter;
import zallatia.controls.buttons.Button;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.core.R;
import mobile.touch.core.TouchApplication;
import mobile.touch.domain.EntityType;
import mobile.touch.repository.communication.CommunicationStateInfoProvider;

import neon.core.StaticContainer;
import neon.core.component.ContainerWindowManager;
import neon.core.service.UserPreferences;

public class ContainerActivity extends BackgroundActivity implements IContainerWindow
{
    /**
     * Minimum gap in milliseconds between two accepted shakes, compared against the wall-clock
     * time of the last shake.
     */
    private static final int TIME_THRESHOLD = 1000;
	/**
	 * Threshold for the filtered acceleration change, in the sensor's m/s² units, above which a
	 * reading counts as a shake.
	 */
	private static final int ACCELERATION_THRESHOLD = 20;
	    
    protected boolean _isLoadInTask = true;

	private Container _container;
	/**
	 * Listeners run in insertion order by handleHomeMenuItemClick; duplicates are kept and nulls
	 * are rejected by setOnHomeMenuItemClicked.
	 */
	private List<OnHomeMenuItemClicked> _homeMenuItemClickedList = new ArrayList<OnHomeMenuItemClicked>();
	
	/**
	 * When true, prepareMenu leaves the menu empty, so onPrepareOptionsMenu returns false and no
	 * options menu is shown.
	 */
	private boolean _disableMenu;
	/**
	 * Translated once, when the class is loaded, and reused for every Home item created in
	 * prepareMenu.
	 */
	private static final String HomeText = Dictionary.getInstance().translate("b8fd82ac-e919-45ea-a15c-1c8a33d48228", "Ekran początkowy", ContextType.UserMessage);

	/**
	 * Loaded lazily by initializeHomeMenuItem and initializeAboutMenuItem during onCreate, before
	 * any menu preparation needs them.
	 */
	private Drawable HomeIcon;
	private Drawable AboutIcon;

	public View.OnClickListener _homeClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Any failure while going to the dashboard or notifying listeners is passed to
			// ExceptionHandler, so it never propagates out of the click.
			try
			{
				handleHomeClicked();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
		 
	public void clearOnHomeMenuItemClickedList()
	{
		this._homeMenuItemClickedList.clear();
	}	

	public Container getContainer()
	{
		return this._container;
	}
	
	@Override
	public void setContainer(Container container)
	{
		this._container = container;
	}
	
	@Override
	public void hideButtons(Boolean hide) {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		TouchApplication application = (TouchApplication)this.getApplication();
		
		// A closed application ends the activity at once, without building any content.
		if (application.isClosed())
		{
			this.finish();
		}
		else
		{	
			if (application.isInitialized())
			{			
				try
				{
					// The three ids select which container definition is loaded, which instance it
					// is, and which base view it is built on.
					int containerId = this.getContainerId();
					int uniqueContainerId = this.getUniqueContainerId();
					int containerBaseViewId = this.getContainerBaseViewId();
					
					EntityData componentData = ((TouchApplication)this.getApplication()).getContainerData(containerId);		
					
					IControlContainer controlContainer;
					
					try
					{
						// The returned container is used both as the activity-state listener
						// source and, below, as the content View, so the implementation must also
						// be a View.
						controlContainer = ContainerWindowManager.getInstance().getControlContainer(containerId, uniqueContainerId, this, this, componentData, containerBaseViewId);
						OnActivityStateChanged activityStateChanged = controlContainer.getOnActivityStateChanged();
						this.addOnActivityStateChanged(activityStateChanged);
					}
					catch(Exception ex)
					{
						String message = SpannableTextUtils.joinAsText("Błąd podczas wczytywania kontenera o id: ", containerId, "\n");
						// Wraps any load failure in a LibraryException that carries the container
						// id; the outer catch reports it and finishes the activity.
						throw new LibraryException(Dictionary.getInstance().translate("4afa5239-57f0-46f6-a91f-d7ec013a73be", "Niepoprawne parametry dla wywołania dynamicznego okna.", ContextType.Error),
								message, ex);		
					}
					
					View view = (View)controlContainer;	
					
					// Icons must be available before the menu is first prepared, because
					// prepareMenu assigns HomeIcon to the Home item.
					this.initializeHomeMenuItem();
					this.initializeAboutMenuItem();
					
					// The title is applied only when non-null and non-empty; otherwise the default
					// activity title remains.
					if(this._title != null && !_title.isEmpty())
					{
						this.setTitle(this._title);
					}				
					view.requestFocus();				
					this.setContentView(view);				
				}
				catch(Exception ex)
				{
					ExceptionHandler.handleException(ex);
					this.finish();
				}
				
				// Runs after both success and failure, so the benchmark is always closed for this
				// activity's UUID.
				BenchmarkManager.getInstance().getBenchmarkCollector().afterExecuteCommand(this.getBenchmarkUUID());
			}
			else
			{
				Intent intent = new Intent(application, SplashScreenActivity.class);
				// The intent is started from the application context rather than an activity, and
				// Android requires FLAG_ACTIVITY_NEW_TASK in that case.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				application.startActivity(intent);
				
				this.finish();				
			}	
		}
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		try
		{
			item.getItemId();
			
			result = super.onOptionsItemSelected(item);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{			
		// Any open popup is closed before the menu is rebuilt, so it does not stay over the new
		// menu.
		if(this._popupWindow != null && this._popupWindow.isShowing())
		{
			this._popupWindow.dismiss();
		}
		
		this.prepareMenu(menu);	
		
		// Returning false tells Android not to show the menu, which happens when prepareMenu
		// leaves it empty, for example when the menu is disabled.
		return menu.size() != 0;
	}
	
	@Override
	public void setActionButtonText(String actionButtonText)
	{
		
	}

	@Override
	public void setCancelButtonText(String cancelButtonText)
	{

	}
	
	@Override
    public void setDisableMenu(boolean disable)
    {
	    this._disableMenu = disable;
    }

	
	
	/**
	 * Ustaw metodę obsługującą zdarzenie kliknięcia na item menu home
	 * @param onHomeMenuItemClicked
	 */
	public void setOnHomeMenuItemClicked(OnHomeMenuItemClicked onHomeMenuItemClicked)
	{
		// Null listeners are ignored, so handleHomeMenuItemClick never has to check for them.
		if (onHomeMenuItemClicked != null)
			this._homeMenuItemClickedList.add(onHomeMenuItemClicked);
	}

	@Override
	public void setWindowBackground(Drawable background)
	{
		this.getWindow().setBackgroundDrawable(background);
	}

	@Override
	public void setWindowIcon(Drawable icon)
	{
		
	}
	
	public void shakeEventListenerRegister()
	{
		// The sensor manager is fetched again on every register call and set back to null by
		// shakeEventListenerUnregister, which uses that null as its "not registered" marker.
		this._sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
		this._sensorManager.registerListener(this._sensorListener, this._sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);	   
		
    	// Starting both magnitudes at standard gravity keeps the first reading of a device at rest
    	// near zero delta; starting from 0 would give a jump of about 9.8 at once.
    	this._acceleration = 0.00f; 
    	this._accelerationCurrent = SensorManager.GRAVITY_EARTH; 
    	this._accelerationLast = SensorManager.GRAVITY_EARTH;
	}
	
	public void shakeEventListenerUnregister()
	{
		// Guards against unregistering twice, for example when onPause runs without a matching
		// register.
		if(this._sensorManager != null)
		{
    		this._sensorManager.unregisterListener(this._sensorListener);
    		this._sensorManager = null;
		}
	}

	@Override
	protected void doCleanup()
    {
		// Listeners are dropped before the base cleanup so no callback can outlive the activity's
		// teardown.
		this.clearOnHomeMenuItemClickedList();
		
	    super.doCleanup();
    }
	
	protected void handleHomeClicked() throws Exception
	{
		TouchApplication application = (TouchApplication)this.getApplicationContext();
		// The dashboard is shown first; the listeners are notified afterwards, and their result
		// does not stop the navigation.
		application.showDashboard();
		
		this.handleHomeMenuItemClick();
	}
	
	/**
	 * Zwoływanie metod wywoływanych po kliknięciu na item HomeMenu
	 */
	protected boolean handleHomeMenuItemClick() throws Exception{
		boolean result = false;
		
		// Stops at the first listener that returns true, so later listeners are skipped. The
		// result is true only if some listener returned true, and false for an empty list.
		for(OnHomeMenuItemClicked clickedEachItemOnList : this._homeMenuItemClickedList){
			if(!result){
				result = clickedEachItemOnList.clicked();
			}else{
				break;
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPause()
	{
		// The shake listener exists only for debug builds or the synchronization super user; the
		// same condition in onResume keeps register and unregister paired.
		if(Debug.isDebug() || UserPreferences.getInstance().getSynchronizationServerSuperUser())
		{
			this.shakeEventListenerUnregister();			
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		if(Debug.isDebug() || UserPreferences.getInstance().getSynchronizationServerSuperUser())
		{
			this.shakeEventListenerRegister();			
		}
			
		super.onResume();
	}
	
	private void initializeAboutMenuItem(){
		if(this.AboutIcon == null){
	    	this.AboutIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.about_icon);
		}
	}
	
	private void initializeHomeMenuItem(){
		if(this.HomeIcon == null){
			this.HomeIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.home);
		}
	}
	
	private float _acceleration;
	private float _accelerationCurrent;	
	private float _accelerationLast;	
	private long _lastShakeTime;
	
	private SensorManager _sensorManager;
	private Dialog _contInfoDialog;
	
	private final SensorEventListener _sensorListener = new SensorEventListener()
    {
      @Override
      public void onSensorChanged(SensorEvent se)
      {
        float x = se.values[0];
        float y = se.values[1];
        float z = se.values[2];
        _accelerationLast = _accelerationCurrent;
        // Magnitude of the acceleration vector, gravity included. A device at rest gives about
        // 9.81 whatever its orientation.
        _accelerationCurrent = (float)Math.sqrt(x * x + y * y + z * z);
        float delta = _accelerationCurrent - _accelerationLast;
        // Worked example: at rest the delta is 0 and _acceleration decays toward 0. A jolt to a
        // magnitude of 35 gives a delta of about 25.2, so _acceleration becomes about 25.2, which
        // exceeds 20.
        _acceleration = _acceleration * 0.9f + delta; // perform low-cut filter
        
        long currentTime = System.currentTimeMillis();
        
        // _lastShakeTime starts at 0, so the first shake always passes the time check. After that,
        // shakes closer than 1000 ms are ignored.
        if (_acceleration > ACCELERATION_THRESHOLD && currentTime - _lastShakeTime > TIME_THRESHOLD)
        {
        	_lastShakeTime = System.currentTimeMillis();
        	
        	try
        	{
        		onShakeEventAction();
        	}
        	catch(LibraryException ex)
        	{
        		// Failures while building the dialog are only logged, so the sensor callback keeps
        		// running.
        		ExceptionHandler.logException(ex);
        	}
        }      
      }
      
      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    
    private void onShakeEventAction() throws LibraryException
    {
    	// The dialog opens only when a container is set and no info dialog is already open. The
    	// field is cleared only in the dialog's cancel listener.
    	if(this.getContainer() != null && this._contInfoDialog == null){
    	this.showContainerInfoDialog();
    	}
    }
    
    private void prepareMenu(Menu menu)
    {
    	// Both the menu and the element list are cleared on every preparation, so repeated
    	// preparations do not duplicate items.
    	menu.clear();
		this._elementsMenuItemList.clear();
		
		if(!this._disableMenu)
		{
			ArrayList<View> actionBarMenuItems = new ArrayList<View>();
			List<zallatia.controls.menu.MenuItem> menuItemList = new ArrayList<zallatia.controls.menu.MenuItem>();
			
			View contentView = this.getContentView();
			this.collectMenuItems(contentView, menuItemList);
					
			// Worked example: with a limit of 2 and three visible items marked for the action bar,
			// the first two go to the bar and the third falls into _elementsMenuItemList.
			int maxActionBarItemsCount = this.getMaxActionButtons();
			int counter = 0;
			
			IActionBarCustomView actionBarCustomView = this.getActionBarCustomView();
						
			for (zallatia.controls.menu.MenuItem menuItem: menuItemList)
			{
				Drawable menuItemDrawable = menuItem.getImage();
				
				if (menuItemDrawable != null)
				{
					// Disabled items have their icon drawn at alpha 80 of 255, while enabled ones
					// are fully opaque.
					menuItemDrawable.setAlpha(menuItem.isEnabled() ? 0xFF : (80 & 255));
				}
				
				// Invisible items are skipped entirely: they appear neither in the action bar nor
				// in the element list.
				if (menuItem.isVisible())
				{
					// The counter grows even when an item yields no button, so such an item still
					// uses one of the action-bar slots.
					if (menuItem.isShowInAcionBar() &&
					    counter < maxActionBarItemsCount)
					{
						// Pobierz przycisk, który ma się wyświetlić na górnym pasku.
						Button menuButton = menuItem.getActionBarMenuItemView();
						
						if (menuButton != null)
						{
							menuButton.setControlIdentifier(menuItem.getControlIdentifier());
							actionBarMenuItems.add(menuButton);
						}
						
						// Zwiększ licznik wszystkich elementów dodanych do layout'u navbara.
						counter ++;
					}
					else
					{					
						this._elementsMenuItemList.add(menuItem);
					}
				}
			}			
			
			// All collected buttons are handed to the custom action bar in one call, after the
			// loop.
			actionBarCustomView.addMenuItemViews(actionBarMenuItems);
			
			int containerId = this.getContainerId();
			int dashboardId = StaticContainer.Dashboard.getValue();
			
			// The Home entry is left out while communication or a wizard is in progress, so that
			// flow cannot be left midway from the menu.
			boolean isCommInProgress = CommunicationStateInfoProvider.getInstance().isCommunicationInProgress();
			// W przypadku, jesli mamy wizard'a w ktorym jestesmy. Flaga ustawiana na true.
			boolean isWizardInProgress = WizardInProgressInfoProvider.getInstance().isWizardInProgress();
			
			// Nie selectujemy home'a, jeśli jeste na dashboardzie lub w transakcji
			if (!this._hideHomeMenuItem && 
				containerId != dashboardId && 
				!isCommInProgress &&
				!isWizardInProgress)
			{
				zallatia.controls.menu.MenuItem menuItem = new zallatia.controls.menu.MenuItem(this.getApplicationContext());				
				
				menuItem.setName(HomeText);
				menuItem.setImage(this.HomeIcon);
				menuItem.setEnabled(true);
				menuItem.setVisible(true);					
				menuItem.setOnClickListener(this._homeClicked);
				
				this._elementsMenuItemList.add(menuItem);
			}
			
			// Opening the dashboard resets the wizard flag and the application data stack. A
			// failure while clearing the stack is reported but does not stop the menu from being
			// built.
			if (containerId == dashboardId)
			{
				// Nie pokazuj przycisku WSTECZ
				this.setShowHomeBackActionBarButton(false);
				
				WizardInProgressInfoProvider.getInstance().reset();
				
				try
				{
					ApplicationContext.getInstance().getApplicationDataStack().clear();
				}
				catch(Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}

			this.createFakeMenu(menu);
		}
    }
    
    private void showContainerInfoDialog() throws LibraryException
    {   
    	Map<Integer, IComponent> components = this.getContainer().getComponents();
    	ArrayList<ContainerInfo> objects = new ArrayList<ContainerInfo>();
		Iterator<Map.Entry<Integer, IComponent>> entries = components.entrySet().iterator();
		StringBuilder builder = new StringBuilder();
		
    	while(entries.hasNext())
    	{		
	    	// The cast assumes every registered component is a Component; any other IComponent
	    	// would throw ClassCastException here.
	    	Component component = (Component)entries.next().getValue();		
	    	
	    	int defId = component.getDefinitionId();
	    	int compId = component.getComponentId();
	    	int repId = 0;
	    	String name = null;
	    	String controlIdentifier = null;
	    	String extName = null;	    	
	    	String query = null;
	    	Boolean isBusinessConfigurationOn = component.getIsBusinessConfigurationOn();
	    	// The row shows "tak" only for an explicit true value; null and false both give "nie".
	    	String isBusinessConfigurationOnText = "nie";	    	
	    	if(isBusinessConfigurationOn != null && isBusinessConfigurationOn.booleanValue())
	    	{
	    		isBusinessConfigurationOnText = "tak";
	    	}	    	
	    	Object control = component.getComponentObjectMediator().getObject();
	    	
	    	// The repository id and the query are filled in only for a component with a repository
	    	// id whose control is an IDataSourceComponent. Otherwise repId stays 0 and query stays
	    	// null.
	    	if(component.getRepositoryInfo().getRepositoryId() != null)
	    	{
		    	if(control != null)
    			{
    				if(control instanceof IDataSourceComponent)
    				{
    					IDataSource dataSource = ((IDataSourceComponent)control).getDataSource();    			    	
    			    	// The query is read only when the data source already holds items;
    			    	// otherwise it stays null in the row.
    			    	if(dataSource.getItems() != null)
    			    	{
    			    		query = dataSource.getItems().getData().getQuery();
    			    	}
    			    	repId = component.getRepositoryInfo().getRepositoryId();
    				}
    			}
	    	}
	    	
	    	if(control != null)
			{
	    		name = control.getClass().getSimpleName();	    		
			}
	    	
	    	if(control instanceof IControl)
	    	{
	    		controlIdentifier = ((IControl)control).getControlIdentifier();
	    	}
	    	
	    	if(component.getComponentCustomExtension() != null)
	    	{
	    		extName = component.getComponentCustomExtension().getClass().getSimpleName();
	    	}
	    	
			objects.add(new ContainerInfo(
				compId, 
				defId, 
				repId, 
				name, 
				extName, 
				query,
				isBusinessConfigurationOnText,
				controlIdentifier));
    	}
    	
		// Static component data may be null, in which case only the component rows are listed.
		EntityData staticComponentData = this.getContainer().getContainerComponent().getStaticComponentData();
		
		if (staticComponentData != null)
		{
			Iterator<Map.Entry<EntityField, Object>> iter = staticComponentData.getDataCollectionIterator();
			
			while(iter.hasNext())
			{
				Map.Entry<EntityField, Object> entityField = iter.next();
				
				EntityField ef = entityField.getKey();
		        Object entityFieldValue = entityField.getValue();
		        String entityFieldMapping = ef.getEntityFieldMapping();
		        
				// Null field values are shown as an empty string instead of the text "null".
				String properEntityFiledValue = "";
				if(entityFieldValue != null)
				{
			        properEntityFiledValue = entityFieldValue.toString();
				}
		        
				// One row per static data field, holding the entity id, its EntityType name, the
				// field mapping and the value text.
				objects.add(new ContainerInfo(
		        ef.getEntity().getId(),
		        EntityType.getType(ef.getEntity().getId()).toString(),
		        entityFieldMapping,
		        properEntityFiledValue));
			}
		}
		
		if (staticComponentData != null)
		{
	    	// A second pass adds one header-style row per entity element, after all the field
	    	// rows.
	    	Iterator<IEntityElement> iterat = staticComponentData.getEntityElementEntryIterator().iterator();
	    	
	    	while(iterat.hasNext())
	    	{
	    		Entity ent = iterat.next().getEntity();
	    		builder.append("Encja: ");
	    		builder.append("(");
	    		builder.append(ent.getId());
	    		builder.append(") ");
	    		builder.append(EntityType.getType(ent.getId()));
	    		String entity = builder.toString();
	    		objects.add(new ContainerInfo(entity));
	    		// Resetting the length reuses one builder, so each row holds only its own entity
	    		// text.
	    		builder.setLength(0);
	    	}
		}
		
		// String concatenation prints "null" when no title has been set.
		String label = "Container: (" + this.getContainerId() + ") " + this._title;
		
    	this._contInfoDialog = new Dialog(this);
    	this._contInfoDialog.setTitle(label);
    	ListView componentsListView = new ListView(this);
    	ContainerInfoAdapter adapter = new ContainerInfoAdapter(this, objects);
    	componentsListView.setAdapter(adapter);
    	this._contInfoDialog.setContentView(componentsListView);
    	this._contInfoDialog.show();
    	
    	// Clearing the field on cancel allows the next shake to open a fresh dialog.
    	this._contInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    	{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				_contInfoDialog = null;	
			}
		});
    } 
}
