/*
 * Connects a tabbed multiplicator control to its component and gives each tab page its own inner
 * container, built on first use. `initialize` wires the control's events (tab change, click,
 * refresh, visibility, data-source load, child added) to component actions and sets up the data
 * source. `setObjectProperty` stores the container and business-command ids that `doAction` later
 * uses. On a Selected action, `loadContainer` may run the business command to pick the container
 * ids. It then creates the container, caches it per `TabPage` in `_tabContainers`, and reloads
 * that container's static data before running its default action. `_layoutData` is captured at the
 * end of `initialize` and sizes every child the control adds afterwards.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import zallatia.common.BooleanTools;
import zallatia.common.ContainerBusinessDefinitionParameters;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.ElementDescription;
import zallatia.common.IActivity;
import zallatia.common.IContainerWindow;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnOrientationChanged;
import zallatia.common.OnPermissionCheck;
import zallatia.common.RefreshManager;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.component.Action;
import zallatia.common.component.Component;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.ComponentPresentationType;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.component.IContainerOpener;
import zallatia.common.component.permission.ComponentPermission;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.LayoutData;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ScrollPanel;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.events.OnAddControl;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.multiplicator.ControlMultiplicator;
import zallatia.controls.tab.TabPage;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.Command;
import neon.core.component.CommandExecutingInfo;
import neon.core.component.ContainerWindowManager;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityElementPermissionManager;
import neon.core.repository.component.ComponentCommandLoadRepository;
import neon.core.rules.RuleApplier;

public class ComponentControlMultiplicatorMediator extends ComponentControlContainerObjectMediator implements IContainerOpener
{
    /**
     * Container of the currently selected tab. `loadContainer` replaces it from `_tabContainers`,
     * `createInnerContainer` replaces it with a newly built one, and `setOpenedContainer` can set
     * it directly.
     */
    private IContainer _container;

    /**
     * One inner container per tab page, so returning to a tab reuses its container instead of
     * building a new one. Entries are added only in `createInnerContainer`, and only when a
     * current tab exists.
     */
    private final Map<TabPage, IContainer> _tabContainers = new HashMap<TabPage, IContainer>();

    private int _containerBaseId;
    /**
     * Starts at -1 rather than 0, and `createInnerContainer` bails out only on 0. Without a
     * business command the container is therefore still requested, with -1 as the view id.
     */
    private int _containerBaseViewId = -1;
    /**
     * When nonzero, a business command chooses the container ids, and the tab content is wrapped
     * in a vertical scroll panel instead of replacing the tab's views.
     */
    private int _businessCommandId;
    
    /**
     * Read by `setControlProperties` each time the control adds a child, so it must be set before
     * children are added.
     */
    private LayoutData _layoutData;

	@Override
	public void doAction(Action action, EntityData data)	throws Exception 
	{
		ControlMultiplicator control = getControl();
		
		// Shared actions are handled by `doCommonAction`; only when it returns false are Refresh
		// and Selected handled here.
		if(!doCommonAction(action, data))
		{
			ActionType actionType = ActionType.getType(action.getActionTypeId());
			switch (actionType)
			{
				case Refresh:
					control.refresh(data);
					break;
				case Selected:
					// May build the current tab's container. Afterwards `_container` is that tab's
					// cached container, or null if building was skipped.
					loadContainer(data);
					if (_container != null) {
                        IComponent component = _container.getContainerComponent();
                        // Existing static data is cleared first, so `reloadStaticData` starts from
                        // an empty set filled only from the new selection.
                        if (component.getStaticComponentData() != null)
                            component.getStaticComponentData().clear();
                        component.reloadStaticData(data);
                        ComponentObjectMediator componentObjectMediator = component.getComponentObjectMediator();
                        // Only NeoN mediators offer `executeDefaultContainerAction`; other
                        // mediator types just keep the reloaded data.
                        if (componentObjectMediator instanceof NeoNComponentObjectMediator)
                            ((NeoNComponentObjectMediator) componentObjectMediator).executeDefaultContainerAction();
                    }
                    break;
				// Any other action type is rejected with a translated error.
				default: throw new Exception(Dictionary.getInstance().translate("04af9b7e-348d-4d91-9ebb-967d9735fc02", "Podana akcja nie jest obsługiwana.", ContextType.Error));
			}
		}
	}

	public IContainer getOpenedContainer() {
		return _container;
	}

	public void setOpenedContainer(IContainer container) {
		_container = container;
	}

	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception 
	{		
		final ControlMultiplicator control = getControl();
		final Component component = (Component)getComponent();
		IContainer container = component.getContainer();
		IContainerWindow containerWindow = container.getContainerWindow();
		// The orientation hook is installed only when the window is an activity; on rotation it
		// lets the control recompute its state.
		if (containerWindow instanceof IActivity)
			((IActivity)containerWindow).setOnOrientationChanged(new OnOrientationChanged(){

				@Override
				public void orientationChanged(int orientation) 
				{
					control.updateStateAfterOrientationChanged();
				}});
		
		initialize();
		control.setParent(controlContainer);
		
		// The list-based permission check always answers false. The scope-id check is delegated to
		// the component.
		control.setOnPermissionCheck(new OnPermissionCheck()
		{
			@Override
			public boolean hasPermission(List<ComponentPermission> permission) {
				return false;
			}
			
			@Override
			public boolean hasPermission(Integer permissionScopeId) {
				return component.hasPermissions(permissionScopeId);
			}
		});
		
		// On becoming visible, the refresh check runs unless the control already marks visibility
		// as handled. Hiding the window clears that mark, so the next show checks again.
		control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged() {
			@Override
			public void windowVisibilityChanged(boolean value) throws Exception {
				if(value && !control.windowVisibilityHandled())
					checkRefreshManager();
				else if(!value)
					control.setWindowVisibilityHandled(false);
			}
		});
		
		control.setOnRefresh(new OnRefresh() {
			@Override
			public void refresh() throws Exception {
	            passActionToComponent(ObservableActionType.Refresh);
			}
		});
		
		control.setOnClickListener(new OnSingleClickListener(){
			
			@Override
			public void onSingleClick(View v) 
			{
				try
				{
					passActionToComponent(ObservableActionType.Click);
				}
				catch(Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		});
		
		control.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded()
		{			
			@Override
			public void afterDataSourceLoaded() throws Exception 
			{
				afterControlDataSourceLoaded();
			}
		});
		
		// A tab change is forwarded as Selected, which ends in `doAction` loading that tab's
		// container. Exceptions go to `ExceptionHandler` because the listener cannot throw.
		control.setOnTabChangeListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) 
			{
				try
				{
					passActionToComponent(ObservableActionType.Selected);
				}
				catch(Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		});
		
		// Every child the control adds gets its size, padding and margin from `_layoutData`.
		control.setOnAddControl(new OnAddControl() {
			@Override
			public void setLayoutProperties(IControl control) {
				setControlProperties(control);
			}
		});
		
		// The default sort is either empty or a single ascending entry on the display-value
		// column. For example, with display mapping "Name", rows are sorted by Name ascending; if
		// sorting is disabled or no mapping is set, no sort is applied.
		List<SortSpecification> sortSpecification = new ArrayList<SortSpecification>();		
		if (control.isDefaultSortEnabled()) {
			String defaultSortColumnMapping = control.getDisplayValueMapping();
			if (defaultSortColumnMapping != null) {
				ElementDescription elementDescription = new ElementDescription(defaultSortColumnMapping);
				SortSpecification defaultSortSpecification = new SortSpecification(elementDescription, SortDirection.Ascending);
				sortSpecification.add(defaultSortSpecification);
			}
		}
		
		IDataSource dataSource = createDataSource(sortSpecification);
					
		// If no data source is created, the control keeps the one it already has.
		if(dataSource != null)
			control.setDataSource(dataSource);	
		
		_layoutData = layoutData;
	}

	@Override
	public void openContainer(int containerId, int containerComponentId, IControlContainer containerControl) throws Exception 
	{
	}

	@Override
	public void openNewContainer(int containerId, int containerComponentId, IControlContainer containerControl) throws Exception 
	{
	}

	@Override
	public void openNewContainerAndDuplicate(int containerId, int containerComponentId, IControlContainer containerControl) throws Exception 
	{
	}

	@Override
	public void setObjectProperty(int attributeId, String value) throws Exception 
	{
		final Attribute attr = Attribute.getType(attributeId);
		// Attributes common to all controls are consumed by `setControlProperty`; the switch sees
		// only multiplicator-specific ones.
		if (setControlProperty(attr, value))
			return;
		
		ControlMultiplicator control = (ControlMultiplicator) _control;
		
		switch (attr){
		
		case DisplayMember:
			control.setDisplayValueMapping(value);	
			break;
		
		case ValueMember:
			control.setIdMapping(value);	
			break;
			
		case MultiplicatedControlType:
			// The value is the numeric id of a presentation type, so non-numeric text fails in
			// `parseInt`.
			control.setControlType(ComponentPresentationType.getType(Integer.parseInt(value)));
			break;
			
		case DashboardTile:
			control.setDashboardTile(BooleanTools.getBooleanValue(value));
			break;
			
		case WrappedText:
			control.setWrappedText(BooleanTools.getBooleanValue(value));
			break;
			
		case DefaultSortEnabled:
			control.setDefaultSortEnabled(BooleanTools.getBooleanValue(value));
			break;
			
		case PermissionIdColumnMapping:
			control.setPermissionIdColumnMapping(value);
			break;
		case IgnoreDataSourceExtension:
			boolean ignoreDataSourceExtension = BooleanTools.getBooleanValue(value);
			control.setDatasourceExtensionIgnored(ignoreDataSourceExtension);
			break;
			
		case IconInActionBar:
			// The icon goes onto the activity's action bar custom view, which is cast to
			// `IActionBarCustomView`.
			ActionBar actionBar = getActivity().getActionBar();
			IActionBarCustomView actionBarCustomView = (IActionBarCustomView)actionBar.getCustomView();
            int imageId = Integer.parseInt(value);
			Drawable actionBarIco = getDrawable(imageId);
			actionBarCustomView.setIcoImage(actionBarIco);
			break;
		case BusinessCommandId:
			// Stored only for later: `runContainerWithBusinessCommand` uses it when a tab is first
			// loaded.
			_businessCommandId = Integer.parseInt(value);
			break;
		case ContainerBaseId:
			// A default that a business command result can overwrite when it supplies its own
			// container id.
			_containerBaseId = Integer.parseInt(value);
			break;
		case MenuItemIcon:
            int iconImageId = Integer.parseInt(value);
            Bitmap iconBitmap = getBitmap(iconImageId);
            control.setMenuItemIcon(iconBitmap);
			break;
		case TextColor:
			int textColor = Integer.parseInt(value);
			control.setTextColor(textColor);
			break;
		case TextSize:
			float floatValue = Float.parseFloat(value);
			// The font size is scaled by `DisplayMeasure` before it is applied.
			float size = DisplayMeasure.getInstance().scaleDbFontSize(floatValue);
    		control.setTextSize(size);
			break;
			
		case Icon:
			int labelImageId = Integer.parseInt(value);
            Bitmap labelBitmap = getBitmap(labelImageId);
            // Wrapping the bitmap with the control's resources makes the drawable use the device's
            // display density.
            Drawable labelDrawable = new BitmapDrawable(control.getContext().getResources(), labelBitmap);
            control.setLabelCompoundDrawable(labelDrawable);
            break;
            
        case TextStyle:
            int textStyle = Integer.parseInt(value);
            control.setTextStyle(textStyle);
            break;

		case ExcludedControlsIdentifiersColumnMapping:
			control.setExcludedControlsIdentifiersColumnMapping(value);
			break;
			
		case ExcludedControlsIdentifiers:
			control.setExcludedControlsIdentifiers(value);
			break;
		
		case DefinitionOfMoveIDs:
			control.setDefinitionOfMoveIds(value);
			break;
		case NameFieldFromPreviousValue:
			control.setNameFieldFromPreviousValue(value);
			break;
		case IconMapping:
			control.setIconMapping(value);
			break;		

		// Unknown attributes are ignored here without error.
		default:
			break;
		}
	}
	
	private void afterControlDataSourceLoaded() throws Exception
	{
		ControlMultiplicator control = getControl();
		IDataSource dataSource = control.getDataSource();
		// Rules are applied to each loaded data source. Permission validation is skipped when the
		// control ignores data-source extensions.
		RuleApplier.ApplyRuleOnDataSource(dataSource, this);
        if(!control.isDatasourceExtensionIgnored())
            EntityElementPermissionManager.getCurrentPermissionExecutor().validateDataSource(dataSource);
	}
	
	private void checkRefreshManager() throws Exception 
    {  
        IComponent component = getComponent();
        // Reloads only when `RefreshManager` flags this component, and does so using the old
        // context data.
        if (RefreshManager.getInstance().componentNeedsReload(component)) {
            ControlMultiplicator list = getControl();
            list.refreshWithOldContextData();
        }         
    }  
	
	private void createInnerContainer(EntityData componentData) throws Exception
	{
		// Zero means no container is defined, either because `ContainerBaseId` was never set or
		// because the business command returned view id 0.
		if(_containerBaseId == 0 || _containerBaseViewId == 0)
            return;

        IComponent component = getComponent();
        IContainer container = component.getContainer();
        IContainerWindow containerWindow = container.getContainerWindow();
        // The manager returns the container's view together with the container itself; this
        // mediator is passed in as its opener.
        Pair<IControlContainer, IContainer> result = ContainerWindowManager.getInstance().getContainer(_containerBaseId, 0, (IActivity)_activity, containerWindow, componentData, _containerBaseViewId, this);

		IControlContainer controlContainer = result.first;
		_container = result.second;
		
		// With no current tab, the container is built and stored in `_container` but is neither
		// cached nor attached to any page.
		TabPage currentTab = getControl().getCurrentTab();
        if (currentTab != null) {
            _tabContainers.put(currentTab, _container);
            // With a business command, the container view goes into a vertical scroll panel that
            // fills the tab (weight 1) and is added with `addControl`. Otherwise the tab's views
            // are cleared and the container view is added directly.
            if (_businessCommandId != 0) {
                ScrollPanel sv = new ScrollPanel(_activity);
                sv.setOrientation(LinearLayout.VERTICAL);
                sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                sv.setFillViewport(true);
                sv.addView((View)controlContainer);
                ControlLayoutInfo layoutInfo = new ControlLayoutInfo(1, null);
                currentTab.addControl(sv, layoutInfo);
            } else {
                currentTab.removeAllViews();
                currentTab.addView((View)controlContainer);
            }
        }
	}
	
	private ControlMultiplicator getControl()
	{
		return (ControlMultiplicator)_control;
	}
	
	private void loadContainer(EntityData data) throws Exception
	{
		TabPage currentTab = getControl().getCurrentTab();
		// A tab that already has children counts as loaded, so its container is built only once.
		if (currentTab != null && currentTab.getChildCount() == 0)
		{
			// Must run first: the business command may set the container ids that
			// `createInnerContainer` reads.
			runContainerWithBusinessCommand(data);
			createInnerContainer(data);
		}
		// Whether or not a container was just built, `_container` is taken from the cache, so a
		// tab that was never built yields null.
		if (currentTab != null)
			_container = _tabContainers.get(currentTab);
	}
	
	private void runContainerWithBusinessCommand(EntityData componentData) throws Exception
	{
		// Without a business command, the ids set through attributes are used unchanged.
		if (_businessCommandId != 0)
		{
			ComponentCommandLoadRepository repository = new ComponentCommandLoadRepository();
			List<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> containerBusinessDefinitionParamsList = 
					repository.getContainerBussinessDefinitionParameters(_businessCommandId);			

			// This command exists only to carry the parameter list, from which
			// `CommandExecutingInfo` picks the command matching the component data.
			Command command = new Command(null, 0,0,null, null, null, null, null, false, 0, null, -1, 
					null, null, containerBusinessDefinitionParamsList, null);
			
			CommandExecutingInfo commandExecutingInfo = new CommandExecutingInfo();
			Command cmd = (Command) commandExecutingInfo.getCommandContainerForCommand(command, componentData);
            if (cmd != null) {
                // A null container id keeps the current `_containerBaseId`, while the view id is
                // always taken from the matched command.
                _containerBaseId = cmd.getContainerId() != null ? cmd.getContainerId() : _containerBaseId;
                _containerBaseViewId = cmd.getContainerBaseViewId();
            }
		}
	}

	private void setControlProperties(IControl control)
	{
		// Minimum sizes are applied only when the layout defines them.
		Unit minHeight = _layoutData.getMinHeight();
		if (minHeight != null)
			control.setMinHeight(minHeight);
		Unit minWidth = _layoutData.getMinWidth();
		if (minWidth != null)
			control.setMinWidth(minWidth);
		
		// Width, height, padding and margin are all scaled by `DisplayMeasure` from the layout
		// values.
		int width = DisplayMeasure.getInstance().scalePixelLength(_layoutData.getWidth().getLength());
		int height = DisplayMeasure.getInstance().scalePixelLength(_layoutData.getHeight().getLength());
		OffsetValue padding = DisplayMeasure.getInstance().scalePixelOffset (_layoutData.getPadding());	
		OffsetValue margin = DisplayMeasure.getInstance().scalePixelOffset(_layoutData.getMargin());
		
		// Only controls that are Views receive layout params and padding.
		if (control instanceof View) 
		{
			View view = (View) control;
			setControlLayout(view, width, height, margin);
			setControlPadding(view, padding);
		}
	}
}
