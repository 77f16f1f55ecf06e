/*
 * Implements one page of a TabHost as a LinearLayout that holds child controls, menu items, an
 * optional indicator view and an "amount" badge text. setDataSource registers a loaded callback
 * that copies a mapped column of the source's first row into the amount text. refresh(EntityData)
 * sets context data, loads the source, fires the OnRefresh listener and then pushes the amount
 * into the matching bottom-tab indicator button. Enabled and visible state are gated: a hard value
 * blocks later plain calls, and setCanBeEnabled(false) keeps the page disabled while remembering
 * the last requested state. Setting visibility to GONE also removes the page from its parent view.
 */
package zallatia.controls.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMenuSupport;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.tile.TextSettings;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TabPage extends LinearLayout 
					 implements 
					 		IControl, IControlContainer, IMargin, IMenuSupport, 
							IBindingSupport, IDataSourceComponent
{	
	/**
	 * Amount text meaning "nothing to show": isAnyAmount compares against it, so setAmountText
	 * with any other non-null string turns the amount visible.
	 */
	private final static String AmountZero = "0";
	/**
	 * Layout position id that addInnerControl routes to the menu item list; any other non-null
	 * position id throws a LibraryException.
	 */
	private final static int MenuControl = 1;
	
	/**
	 * Live list handed out by getBindings; clearBindings releases each binding before emptying it.
	 */
	protected final List<Binding> _bindings;
	private Bitmap _actionBarIcon;
	private String _controlIdentifier;
    private IDataSource _dataSource;
    private boolean _disableSweep;
    private String _displayTitle;
    private MenuItem _dropDownIndicatorMenuItem;
    /**
     * Null means no hard value; once setHardEnabled stores a value, setEnabled ignores every later
     * call.
     */
    private Boolean _hardEnabled;
    /**
     * Once non-null, setVisibility does nothing at all, including the listener call and the detach
     * from the parent.
     */
    private Boolean _hardVisible;
    private Bitmap _image;
    private Bitmap _imageSelected;
    /**
     * Tab position passed to TabHost.setCurrentTab by selectPage.
     */
    private int _index;
    private final UUID _guid;
    private boolean _needReloadVisibility;
    private final List<MenuItem> _menuItems;
    private final PropertyChangeHandler _propertyChangeHandler;
    private OffsetValue _margin;
    private Unit _minHeight;
    private Unit _minWidth;
    private TabsStyle _pageStyle;
    private String _title;
    private Object _value;
    /**
     * Indicator view; it receives this page's control identifier and mirrors
     * _indicatorViewVisible.
     */
    private View _view;
    private TabHost _tabHost;   
    private IControl.OnEnabledChanged _enabledChanged;
    private OnRefresh _refresh;
    private IControl.OnVisibleChanged _visibleChanged;
    
    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;    
   
    /**
     * True by default; setViewGone and setVisible both write it and then reapply it to _view.
     */
    boolean _indicatorViewVisible; 
            
    private TextSettings _amountTextSettings;
    private boolean _canBeEnabled;
    /**
     * Last state asked for through setEnabled, kept so that setCanBeEnabled(true) can restore it
     * after a forced disable.
     */
    private boolean _enabled;
    /**
     * Name compared with each BottomImageButtonTabIndicator's indicator name in updateImageAmount;
     * empty by default.
     */
    private String _indicator;
          
    /**
     * Both constructors set the same fields, and initialize must come last because it writes
     * through _amountTextSettings.
     */
    public TabPage(Context context){
    	super(context);
    	
    	_bindings = new ArrayList<Binding>();
    	_guid = UUID.randomUUID();
    	_propertyChangeHandler = new PropertyChangeHandler(this);
    	
    	_menuItems = new ArrayList<MenuItem>();
    	_indicatorViewVisible = true;
        _amountTextSettings = new TextSettings();
        _canBeEnabled = true;
        _enabled = true;
        _indicator = "";
    	
    	initialize();          
    }
    
    public TabPage(Context context, AttributeSet attrs){
    	super(context, attrs);
    	
    	_bindings = new ArrayList<Binding>();
    	_guid = UUID.randomUUID();
    	_propertyChangeHandler = new PropertyChangeHandler(this);
    	 
    	_menuItems = new ArrayList<MenuItem>();
    	_indicatorViewVisible = true;
        _amountTextSettings = new TextSettings();
        _canBeEnabled = true;
        _enabled = true;
        
    	_indicator = "";
       
        initialize();              
    }     
    
	@Override
	public void addBinding(Binding binding)	{
		_bindings.add(binding);
	}

	@Override
	public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException {	
        // A non-null position id marks an inner part such as a menu item, which is stored rather
        // than added as a child view.
        Integer position = controlLayoutInfo.getLayoutPositionId();

    	if(position != null){
    		addInnerControl(position, control);
    	}
    	else{   
    		View controlView = (View) control;
    		
    		// The view that is actually added is the extended wrapper built for this page's
    		// orientation, not the control itself.
    		View extendedView = ControlExtension.createExtendedView(
    				getContext(), controlView, getOrientation());
    		
    		// Let the page take focus when it hosts an edit field
    		if(extendedView instanceof EditText){
    			setFocusable(true);
    			setFocusableInTouchMode(true);
    		}	    		
    		
    		addView(extendedView);    		
    	}
	}
	
	@Override
	public void clear() {
		removeAllViews();
	}
	
	@Override
	public void clearBindings() {
		// Each binding is released before the list is emptied, so nothing stays attached to
		// cleared bindings.
		for(Binding binding : _bindings)
			binding.clearBinding();
		
		_bindings.clear();
	}	
	
    public Bitmap getActionBarIcon()
    {
        return _actionBarIcon;
    }
    
    public void setActionBarIcon(Bitmap value){
        _actionBarIcon = value;
    }
    
    public String getAmountText(){
    	String text = _amountTextSettings.getText();
    	return text;
    }
    
    public void setAmountText(String value){
    	// A null value leaves the text unchanged but still runs the check below. For example, "3"
    	// makes the amount visible, while "0" leaves the visibility flag as it was, so an amount
    	// that is already shown stays shown.
    	if(value != null){
    		_amountTextSettings.setText(value);	
    	}
    	
        if(isAnyAmount()){
        	setAmountVisibility(true);
        }   	    	
    }

    @Override
	public List<Binding> getBindings() {
		return _bindings;
	}	
	
	@Override
	public Unit getControlHeight() {
		// Converts the measured height through DisplayMeasure.scaleDipLength; before the first
		// measure pass the measured height is 0.
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
	}

	@Override
	public String getControlIdentifier() {
		return _controlIdentifier;
	}

	@Override
	public void setControlIdentifier(String value) {
		_controlIdentifier = value;
		// Pushes the new identifier down to the indicator view when that view is itself an
		// IControl.
		setupViewControlIdentifier();
	}

	@Override
	public IControl getControlParent() {
		IControl control = null;
		
		ViewParent parent = getParent();
		// Returns null when the parent is not an IControl, which includes a page with no parent.
		if(parent instanceof IControl){
			control = (IControl)parent;
		}
		
		return control;
	}

	@Override
	public Unit getControlWidth() {
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
	}
	
	@Override
	public IDataSource getDataSource() {
		return _dataSource;
	}
	
	public void setDataSource(IDataSource dataSource){
		_dataSource = dataSource;
		if(_dataSource != null){
			// Each time the source reports loaded, the amount text is recomputed from its first
			// row.
			_dataSource.setOnLoaded(_onLoaded);
		}
	}
	
	public String getDisplayTitle(){
		return _displayTitle;
	}
	
	public void setDisplayTitle(String value){
		_displayTitle = value;
	}
	
    public MenuItem getDropDownIndicatorMenuItem()
    {
        return _dropDownIndicatorMenuItem;
    }
    
    public void setDropDownIndicatorMenuItem(MenuItem value)
    {
    	_dropDownIndicatorMenuItem = value;
    }	
	
    public Bitmap getImage()
    {
        return _image;
    }
    
    public void setImage(Bitmap image){
    	_image = image;
    }
    
    public Bitmap getImageSelected()
    {
        return _imageSelected;
    }
    
    public void setImageSelected(Bitmap value)
    {
        _imageSelected = value;
    }
    
    public int getIndex(){
    	return _index;
    }
    
    public void setIndex(int index){
    	_index = index;
    }
    
    public String getIndicator(){
    	return _indicator;
    }
    
    public void setIndicator(String value){
    	_indicator = value;
    }    
    
	@Override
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
	public UUID getObjectId() {
		return _guid;
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged() {
		return null;
	}
    
    public TabsStyle getPageStyle(){
    	return _pageStyle;
    }
    
    public void setPageStyle(TabsStyle pageStyle){
    	_pageStyle = pageStyle;
    }
    
	@Override
	public PropertyChangeHandler getPropertyHandler() {
		return _propertyChangeHandler;
	}
	
	public TabHost getTabHost(){
		return _tabHost;
	}
	
	public void setTabHost(TabHost tabHost){
		_tabHost = tabHost;
	}
	
	public TabWidget getTabWidget(){
		// Null until setTabHost has been called.
		return _tabHost == null ? null : _tabHost.getTabWidget();
	}
    
    public String getTitle(){
    	return _title;
    }
    
    public void setTitle(String value){
    	_title = value;
    }
        
    @Override
    public Object getValue(){
    	return _value;
    }

    @Override
    public void setValue(Object value){
    	_value = value;
    }    
    
    public View getView(){
    	return _view;
    }
    
    public void setView(View value){
    	_view = value;    	
    	// Applies the current identifier and visibility to the new view right away, so setView can
    	// come before or after setControlIdentifier and setViewGone.
    	setupViewControlIdentifier();
    	setupIndicatorViewVisibility();
    }
    
    public Integer getViewGone(){
    	// Returns 0 when the indicator view is visible and 1 when it is gone, the same encoding
    	// setViewGone(Integer) accepts.
    	return _indicatorViewVisible ? 0 : 1;
    }
    
    public void setViewGone(boolean value){
    	_indicatorViewVisible = !value;
    	setupIndicatorViewVisibility();    	
    }
    
    public boolean isIndicatorViewVisible(){
    	return _indicatorViewVisible;
    }
    
    public boolean isNeedReloadVisibility(){
    	return _needReloadVisibility;
    }
    
    public void setNeedReloadVisibility(boolean value){
    	_needReloadVisibility = value;
    }
    
    public boolean isSweepDisabled(){
    	return _disableSweep;
    }
    
    public void setSweepDisabled(boolean value){
    	_disableSweep = value;
    }

    @Override
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE; 
	}

	@Override
	public void setVisible(boolean value) {
		// Uses GONE rather than INVISIBLE, so hiding also detaches the page in setVisibility. The
		// indicator view is updated even when a hard visibility blocks the page itself.
		setVisibility(value ? View.VISIBLE : View.GONE);
		
		_indicatorViewVisible = value;
		setupIndicatorViewVisibility();
	}	
	
    @Override
	public void onPropertyChange(String propertyName, Object value)
			throws Exception {
		if(_propertyChangeHandler != null){
			_propertyChangeHandler.firePropertyChange(propertyName, value);
		}
	}
    
	// Methods
		
	public void refresh(EntityData contextData) throws Exception{
		// With no data source, refresh does nothing: no load, no OnRefresh call and no badge
		// update.
		if(_dataSource != null){			
			_dataSource.setContextData(contextData);
			_dataSource.load();
			
			refresh();
			updateImageAmount();
		}		
	}
	
    public void refreshWithOldContextData() throws Exception{
        if(_dataSource != null){
            _dataSource.load();
            
            refresh();
            updateImageAmount();
        }        
    }
    
    @Override
	public void removeControl(IControl control) {
		removeView((View)control);
	}
	
	public void selectPage(){
		// Requires setTabHost and setIndex beforehand.
		_tabHost.setCurrentTab(_index);
	}
	
    public void setAmountMapping(String mapping){
    	_amountTextSettings.setMapping(mapping);
    }
    
    @Override
    public void setCanBeEnabled(boolean value){
    	_canBeEnabled = value;
    	// Example: after setCanBeEnabled(false), setEnabled(true) records true but the view stays
    	// disabled; a later setCanBeEnabled(true) then applies enable(true).
    	if(_canBeEnabled){
	        enable(_enabled);
    	}
    	else{
    		enable(false);
    	}
    }
    
    @Override
    public void setEnabled(boolean value){
        // After a hard value is set, the call is dropped entirely and _enabled is not updated
        // either.
        if(_hardEnabled == null)
        {
        	_enabled = value;
        	if(_canBeEnabled){
		        enable(value);
        	}
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled){
        // Clears the hard value for a moment so the nested setEnabled takes effect, then locks the
        // result.
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible){
        // setVisible runs before _hardVisible is stored, so the hard value itself is applied and
        // only later calls are blocked.
        setVisible(visible);
        _hardVisible = visible;
    }	

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// The margin is applied only to MarginLayoutParams and is read here, so setMargin must run
		// before the layout params are set.
		if(_margin != null && params instanceof ViewGroup.MarginLayoutParams){
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)params;
			marginLayoutParams.setMargins(_margin.getLeft(), _margin.getTop(), 
					_margin.getRight(), _margin.getBottom());			
		}
		
		super.setLayoutParams(params);
	}	
	
	@Override
	public void setMargin(OffsetValue margin) {	
		_margin = margin;
	}

	@Override
	public void setMinHeight(Unit height) {
		_minHeight = height;
        // Stores the unit and applies its length, scaled by DisplayMeasure, as the view's minimum
        // height.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));	
	}

	@Override
	public void setMinWidth(Unit width) {
		_minWidth = width;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}	
	
	@Override
	public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
		_enabledChanged = enabledChanged;
	}
	
    public void setOnRefresh(OnRefresh refresh){
    	_refresh = refresh;
    }	
    
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    	// Nop
	}
    
    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
    	_visibleChanged = visibleChanged;
	}
    
    public void setOnWindowVisibilityChanged(OnWindowVisibilityChanged windowVisibilityChanged)
    {
        _windowVisibilityChanged = windowVisibilityChanged;
    }
    
    public void setViewGone(Integer value) throws Exception{
    	// Maps 1 to gone and 0, null or any other value to visible, then fires a "ViewGone"
    	// property change with the raw value.
    	setViewGone(value != null && value.equals(1));
    	onPropertyChange("ViewGone", value);
    }
    
    @Override
    public void setVisibility(int visibility){
        // With a hard visibility set, the request is ignored, including the listener and the
        // detach step.
        if(_hardVisible == null){
            super.setVisibility(visibility);
            
        	try {
        		if(_visibleChanged != null){
        			_visibleChanged.visibleChanged(visibility == View.VISIBLE);
        		}
        		
        		// A hidden page is detached from its parent
        		if(visibility == View.GONE){
        			// After removal getParent returns null, so showing the page again does not put
        			// it back; the caller has to add it again.
        			ViewGroup parent = (ViewGroup)getParent(); 
        			if(parent != null){
        				parent.removeView(this);
        			}
        		}
			} 
        	catch (Exception e) {
				// Exceptions from the listener or from the removal are reported through
				// ExceptionHandler instead of being thrown.
				ExceptionHandler.handleException(e);
			}
        }
    }
	
	public boolean showAmount(){
		// True only when the amount flag is visible and an amount mapping has been set.
		return isAmountVisibility() && getAmonutMapping() != null;
	}
	
	// Overrides
    
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        
        try {
	        if(_windowVisibilityChanged != null)
	        {
	        	// Forwards the window visibility as a boolean, where true means VISIBLE.
	        	boolean visible = visibility == View.VISIBLE;
	            _windowVisibilityChanged.windowVisibilityChanged(visible);
	        }
        }
    	catch (Exception e) {
			ExceptionHandler.handleException(e);
		}            
    }	
	
	// Utils	
	
	protected void refresh() throws Exception {
		// Fires the OnRefresh listener after the source has loaded, if one is set.
		if(_refresh != null){
			_refresh.refresh();
		}
	}		
	
	private void addInnerControl(int index, IControl control) throws LibraryException{
		switch(index){	
			case MenuControl:{
				// The control is cast to MenuItem and told its parent is this page, so it can
				// reach getMenuItems.
				MenuItem menuItem = (MenuItem) control;
				_menuItems.add(menuItem);
				menuItem.setParent(this);
				break;
			}				
			default:
				throw new LibraryException(Dictionary.getInstance().translate(
						"bc94d8d8-6c26-43f2-9902-f17fda5766a9", "Nieznany indeks kontrolki wewnętrznej.", 
						ContextType.Error));			
		}
	}	
	
	private void enable(boolean enabled){
        // Calls the superclass directly, bypassing the override's hard and can-be-enabled gating,
        // and then notifies the listener.
        super.setEnabled(enabled);
        
    	try {
    		if(_enabledChanged != null){
    			_enabledChanged.enabledChanged(enabled);
    		}
		} 
    	catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}
	
    private String getAmonutMapping(){
    	return _amountTextSettings.getMapping();
    }
	
    private void initialize(){    	
        setClickable(true);
    	// Starts with amount "0" and hidden; setAmountText("0") does not show it because
    	// isAnyAmount is false.
    	setAmountText(AmountZero);
        setAmountVisibility(false);
    }	        
    
    private boolean isAmountVisibility(){
    	return _amountTextSettings.isVisibile();
    }    
    
    public void setAmountVisibility(boolean value){
    	_amountTextSettings.setVisibility(value);
    }  
    
	private boolean isAnyAmount(){
		return !getAmountText().equals(AmountZero);
	}
    
    private void setupIndicatorViewVisibility(){
    	if(_view != null){
    		_view.setVisibility(_indicatorViewVisible ? View.VISIBLE : View.GONE);
    	}
    }
    
    private void setupViewControlIdentifier(){
    	if(_view instanceof IControl){
    		IControl tabPageView = (IControl)_view;
    		tabPageView.setControlIdentifier(_controlIdentifier);
    	}
    }
	
    private String getAmonutValue(){    	
    	// Defaults to "0" when there are no rows or no mapping. For example, with two rows and
    	// mapping "Count", the first row's Count value is returned as a string.
    	String amountText = "0";
    	    	
    	// Assumes _dataSource is set; it is reached through the loaded callback that setDataSource
    	// registers on a non-null source.
    	DataRowCollection data = _dataSource.getItems().getData().getRows();
    	if(!data.isEmpty()){
			String mapping = getAmonutMapping();
			if(mapping != null){
				amountText = data.get(0).getValueAsString(mapping);				
			}    		
    	}  
    	
    	return amountText;
    }	
    
    private void updateAmountText(){
    	String amountText = getAmonutValue();
    	setAmountText(amountText);
    }
    
    /**
     * Created by a field initializer, so it exists before any constructor body and before
     * setDataSource can be called.
     */
    private IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded() {      
		@Override
		public void loaded() throws Exception {
			updateAmountText();
		}
	};	
	
	private void updateImageAmount(){
		// Only pages with the BottomTabs style push the amount into tab indicator buttons.
		if(_pageStyle != null && _pageStyle.equals(TabsStyle.BottomTabs)){
			
		    TabWidget tabWidget = getTabWidget();				
			// Needs a tab host, because getTabWidget returns null without one.
			for(int i = 0; i < tabWidget.getChildCount(); i++) {
				View view = tabWidget.getChildAt(i);
				if(view instanceof BottomImageButtonTabIndicator){
					BottomImageButtonTabIndicator button = (BottomImageButtonTabIndicator)view;
					// Updates only the button whose indicator name equals _indicator, and only
					// while the amount is visible; invalidate redraws it.
					if(_indicator.equals(button.getIndicatorName()) && isAmountVisibility()){
						button.setAmount(getAmountText());
						button.invalidate();
					}
				}
			}			
		}
	}
}
