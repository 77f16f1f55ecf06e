/*
 * Connects a Panel control to a component: actions from the component go to panel handlers,
 * configured attributes go to the panel or to the window of the enclosing container, and other
 * containers can be shown inside a panel. initialize wires click, window-visibility and
 * back-button listeners that pass events back to the component, then sets _isInitialized so later
 * ShowTitle changes take effect at once. openContainer keeps opened containers in the inherited
 * _containerCollection, hides the panel's current children, and then either shows a cached
 * container again or adds a new one. Setting entities to persist stores the first entity on the
 * container and then autobinds every autobinding component in that container.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import zallatia.common.BooleanTools;
import zallatia.common.IActivity;
import zallatia.common.IContainerWindow;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.RefreshManager;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
import zallatia.common.component.OpenedContainerInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.Panel;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.events.OnSingleClickListener;

import java.util.Iterator;
import java.util.Map;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;

public class ComponentPanelMediator extends ComponentContainerOpenerMediator
{
    /**
     * Message thrown by setEntitiesToPersist when the incoming entity data has no first entity; it
     * is translated once, when the class is loaded.
     */
    private static final String SetAutobindingEntityError = 
            Dictionary.getInstance().translate("22547c5f-cccf-4efd-b4d4-31d2da261f35", "Nie znaleziono encji dla autobindingu.", ContextType.Error);
	
	/**
	 * Last ShowTitle value; defaults to false. It is pushed to the container window during
	 * initialize, or straight away by setShowTitleAttribute once initialization is done.
	 */
	private boolean _showTitle;
	
	/**
	 * Stays false until the end of initialize, so ShowTitle values set before that are only
	 * stored.
	 */
	private boolean _isInitialized;

    @Override
    public void doAction(Action action, EntityData entitySource) throws Exception
    {
        // The base class handles shared actions first; only the ones it does not handle reach this
        // switch, and any type not listed below throws.
        if (doCommonAction(action, entitySource) == false)
        {
            ActionType actionType = ActionType.getType(action.getActionTypeId());
            switch (actionType)
            {
                case SetEntitiesToPerist:
                {
                    setEntitiesToPersist(entitySource);
                    break;
                }
                case Refresh:
                {
                    // Refresh is not handled here; it is passed back to the component as an
                    // observable Refresh action.
                    passActionToComponent(ObservableActionType.Refresh);
                    break;
                }  
                case ActionTypeSetAlgorithmDefaultValue:
                {
                    calculateDefaultValue();
                    break;
                }
                default:
                {
                    throw new Exception(Dictionary.getInstance()
                    		.translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
                }
            }
        }
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object value)
    {
        // The cast means a value that is not a Panel fails here with ClassCastException instead of
        // later.
        this._control = (Panel) value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        // Reads the control stored by setObject, so setObject must run before initialize.
        Panel control = getControl();
        initialize();
       
        
        // The clickable state is read only once, here; making the panel clickable after initialize
        // does not attach this listener.
        if(control.isClickable() == true)
        {
        	control.setOnClickListener(
        			new OnSingleClickListener() {
        				
        				@Override
        				public void onSingleClick(View v) {
        					try
        					{
        						passActionToComponent(ObservableActionType.Click);
        					}
        					catch(Exception ex)
        					{
        						// onSingleClick cannot throw checked exceptions, so failures from
        						// the component's Click handling go to the shared ExceptionHandler
        						// instead.
        						ExceptionHandler.handleException(ex); 
        					}
        				}
        			});
        }
        		
        // Each time the window becomes visible, the refresh manager is asked whether the component
        // needs a reload; a change to hidden does nothing.
        control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged() {

            @Override
            public void windowVisibilityChanged(boolean value) throws Exception
            {
            	if (value)
            	{
            		checkRefreshManager();
            	}
            }
        });
        
        attachBackClickListener();
        setLayoutProperties(controlContainer, layoutData);
        
        // The title is shown on the container window only when the panel has no parent view at
        // this point; setShowTitleAttribute uses the same check.
        if(getControl().getParent() == null)
        	showTitle(_showTitle);
        
        // From here on, setShowTitleAttribute applies changes at once instead of only storing
        // them.
        _isInitialized = true;
    }

    /**
     * Works on the panel of the component found by startComponentId, which can differ from this
     * mediator's own control. The cache key is startActionId: a second open with the same id
     * re-shows the stored container instead of adding another view.
     */
    @Override
    public void openContainer(int startActionId, int startComponentId, IControlContainer container)
    {
        //szukamy czy kontener o danym ID jest już otwarty
        OpenedContainerInfo openedContainerInfo = findContainerInCache(startActionId);
        
        //pobieramy komponent z kontenera akcji
        IComponent component = getComponent().getContainer().getComponent(startComponentId);
        
        // The target component's object must be a ViewGroup, and it must also be an
        // IControlContainer for the cast when the cache entry is created.
        ViewGroup control = (ViewGroup) component.getComponentObjectMediator().getObject();
        
        //"chowamy" dzieci panelu
        int count = control.getChildCount();
        // Every child, including a cached container, is set to GONE so it takes no space; the
        // chosen container is made visible again afterwards.
        for (int i = 0; i < count; i++)
        {
            View child = control.getChildAt(i);
            child.setVisibility(View.GONE);
        }
            
        //sprawdzamy czy kontener o podanym ID już jest w panelu i go pokazujemy
        if(openedContainerInfo != null)
        {
            IControl containerControl = (IControl)openedContainerInfo.getContainerControl();
            containerControl.setVisible(true);
        }
        else
        {
            //nie ma takiego kontenera więc dodajemy go do panelu
            OpenedContainerInfo info = new OpenedContainerInfo(container, startActionId, (IControlContainer) control);
            _containerCollection.add(info);
            
            //dodajemy kontrolkę kontenera do panelu
          	control.addView((View)container);
        }
        
        // Asks for a new measure and layout pass so the visibility changes and any added view take
        // effect.
        control.requestLayout();
    }
    
    /**
     * Unlike openContainer, this acts on this mediator's own panel, throws away all its children
     * and makes no cache entry, so a later openContainer with the same action id will not find
     * this container.
     */
    @Override
    public void openNewContainer(int startActionId, int startComponentId, IControlContainer container)
    {
    	ViewGroup viewGroup = (ViewGroup) getObject();
        viewGroup.removeAllViews();
        
      	viewGroup.addView((View) container);
    }

    @Override
    public void openNewContainerAndDuplicate(int startActionId, int startComponentId, IControlContainer container)
    {
    	openNewContainer(startActionId, startComponentId, container);
    }
    
    
    /**
     * Shared control attributes are tried first; only attributes they do not cover reach the panel
     * switch. When propertyValue is null the switch is skipped, so any such attribute with a null
     * value throws LibraryException.
     */
    @Override
    public void setObjectProperty(int id, String propertyValue) throws Exception
    {
        Attribute attribute = Attribute.getType(id);
        
        boolean isPropertyfound = setControlProperty(attribute, propertyValue);
        if (isPropertyfound == false)
        {
            // Starts as found; the default branch resets it, so an unknown attribute falls through
            // to the throw below.
            isPropertyfound = true;
            
            Panel control = getControl();
            if (propertyValue != null)
            {
                switch(attribute)
                {
                    case Orientation:
                    {
                        // Integer.decode also accepts hexadecimal such as "0x10" as well as
                        // decimal, unlike the parseInt calls for other numeric attributes.
                        int orientation = Integer.decode(propertyValue);
                        control.setOrientation(orientation);            
                        break;
                    }
                    case Title:
                    {
                        setTitle(propertyValue);
                        break;
                    }
                    case ShowTitle:
                    {
                        boolean showTitleTmp = BooleanTools.getBooleanValue(propertyValue);
                        setShowTitleAttribute(showTitleTmp, control);
                        
                    	break;
                    }
                    case BackgroundStyle:
                    {
                        // A value that is not a number throws NumberFormatException to the caller,
                        // which is not turned into LibraryException.
                        int backgroundStyleId = Integer.parseInt(propertyValue);
                        BackgroundStyle backgroundStyle = BackgroundStyle.getType(backgroundStyleId);
                        
                        Drawable background = BackgroundFactory.createBackgroundDrawable(control.getContext(), backgroundStyle, 0);
                        control.setBackground(background);
                        
                        break;
                    }
                    case BackgroundColorRound:
                    {
                    	boolean propertyBoolValue = BooleanTools.getBooleanValue(propertyValue);
                        control.setBackgroundColorRound(propertyBoolValue);
                        break;
                    }
                    case IsClickable:
                    {
                    	boolean propertyBoolValue = BooleanTools.getBooleanValue(propertyValue);
                        control.setClickable(propertyBoolValue);
                        break;
                    }
                    case Weight:
                    {
                        float weight =  Float.parseFloat(propertyValue);
                        control.setWeight(weight);
                        break;
                    }
                    case HorizontalGravity:
                    {
                        int horizontalGravity = Integer.parseInt(propertyValue);
                        control.setHorizontalGravity(horizontalGravity);
                        break;
                    }
                    case VerticalGravity:
                    {
                        int verticalGravity =  Integer.parseInt(propertyValue);
                        control.setVerticalGravity(verticalGravity);
                        break;
                    }
                    case ContainerActionButtonText:
                    {
                        setActionButtonText(propertyValue);
                        break;
                    }
                    case ContainerCancelButtonText:
                    {
                        setCancelButtonText(propertyValue); 
                        break;
                    }
                    case HideButtons:
                    {
                    	boolean propertyBoolValue = BooleanTools.getBooleanValue(propertyValue);
                        hideButtons(propertyBoolValue); 
                        break;
                    }
                    case Image:
                    {
                        int iconId = Integer.parseInt(propertyValue);
                    	// The image id is resolved to a bitmap that becomes the container window's
                    	// icon, not the panel's.
                    	Bitmap icon = getBitmap(iconId);
                        setTitleIcon(icon); 
                        break;
                    }
                    case ViewGone:
                    {
                    	boolean propertyBoolValue = BooleanTools.getBooleanValue(propertyValue);
                    	control.setViewGone(propertyBoolValue);
                        break;
                    }
                    case ShowTopShadow:
                    {
                    	boolean propertyBoolValue = BooleanTools.getBooleanValue(propertyValue);
                    	control.showTopShadow(propertyBoolValue);
                        break;
                    }
                    case IconInActionBar:
                    {
                		// The action bar's custom view must implement IActionBarCustomView for
                		// this cast to succeed.
                		ActionBar actionBar = this.getActivity().getActionBar();
                    	IActionBarCustomView actionBarCustomView = (IActionBarCustomView) actionBar.getCustomView();
                    	
                        int iconId = Integer.parseInt(propertyValue);
                    	Drawable actionBarIco = this.getDrawable(iconId);
                    	
                    	actionBarCustomView.setIcoImage(actionBarIco);
                    	
                        break;
                    }
                    case HideIfEmpty:
                    {
                    	boolean propertyBoolValue = BooleanTools.getBooleanValue(propertyValue);
                    	control.setHideIfEmpty(propertyBoolValue);
                        break;
                    }
                    case WindowBackgroundStyle:
                    {
                    	int backgroundStyleId = Integer.parseInt(propertyValue);
                        BackgroundStyle backgroundStyle = BackgroundStyle.getType(backgroundStyleId);
                        
                        Drawable background = BackgroundFactory.createBackgroundDrawable(control.getContext(), backgroundStyle, 0);
                        
                        // The drawable is built the same way as for BackgroundStyle but goes on
                        // the container window instead of the panel.
                        setWindowBackground(background);
                        break;
                    }
                    case PrintMode:
                    {
                    	boolean propertyBoolValue = BooleanTools.getBooleanValue(propertyValue);
                    	control.setIsPrintMode(propertyBoolValue);
                        break;
                    }
                    default:
                    {
                        isPropertyfound = false;
                    }
                }
            }
            
            if (isPropertyfound == false)
            {
                throw new LibraryException(Dictionary.getInstance()
                		.translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }
    
    /**
     * Always stores the value; it is applied at once only after initialize and only for a panel
     * without a parent, the same condition initialize uses.
     */
    public void setShowTitleAttribute(boolean showTitle, Panel control)
    {
    	_showTitle = showTitle;
    	if(_isInitialized)
    	{
            if(control.getParent() == null)
            	showTitle(_showTitle);
    	}
    }
    
    /**
     * The panel's context must implement IActivity. The handler forwards BackClick only when the
     * component has a command for it, and returns that same flag to the activity, so a false
     * result leaves the back press unhandled here.
     */
    private void attachBackClickListener()
    {
    	Panel control = getControl();
    	
    	Context context = control.getContext();
    	
    	IActivity activity = (IActivity)context;
    	
    	activity.setOnBackButtonPressed(
    			new OnBackButtonPressed() {
					
					@Override
					public boolean pressed() throws Exception
					{
						IComponent component = getComponent();
						boolean isCommand = component.isCommandForAction(ObservableActionType.BackClick.getValue());
						
						if(isCommand == true)
						{
							passActionToComponent(ObservableActionType.BackClick);
						}
						
						return isCommand;
					}
				});
    }

    /**
     * When a reload is needed, the custom extension, if any, gets afterAction with a null action
     * and the Refresh type first, and only then is the mediator's refresh action passed.
     */
    private void checkRefreshManager() throws Exception
    {
        IComponent component = getComponent();
        
        RefreshManager refreshManager = RefreshManager.getInstance();
        boolean needReload = refreshManager.componentNeedsReload(component);
        
        if(needReload)
        {
        	IComponentCustomExtension componetExtension =component.getComponentCustomExtension();
        	
        	if(componetExtension != null)
        	{
                componetExtension.afterAction(null, ActionType.Refresh.getValue());
        	}
        	
            component.getComponentObjectMediator().passRefreshManagerRefreshAction();
        }
    }

    /**
     * One AutoBinding action object is shared by all components in the container; each component
     * with isAutobinding set gets it together with the same entity data. A null container or
     * component map makes this a no-op.
     */
    private void doAutobinding(EntityData entityDatST) throws Exception
    {
		IContainer container = getComponent().getContainer();

		IComponent component;
		if (container != null)
		{
			Map<Integer, IComponent> componentCollection = container.getComponents();
		
	        if (componentCollection != null)
	        {
	            Action actionST = new Action(ActionType.AutoBinding.getValue());
		        for (Iterator<Map.Entry<Integer, IComponent>> itST = componentCollection.entrySet().iterator(); itST.hasNext();)
		        {
		        	Map.Entry<Integer, IComponent> element = itST.next();
		        	
					component = element.getValue();
							
					if (component.isAutobinding())
					{
						component.doAction(actionST, entityDatST);
					}
		        }
	        }
		}
    }
    

    private Panel getControl()
    {
        return (Panel) _control;
    }

    /**
     * This helper and the ones below assume the component sits in a container that has a container
     * window; they forward one setting to that window.
     */
    private void hideButtons(Boolean value)
    {
        IContainer container = getComponent().getContainer();
        IContainerWindow containerWindow = container.getContainerWindow();
        containerWindow.hideButtons(value);
    }

    private void setActionButtonText(String value)
    {
        IContainer container = getComponent().getContainer();
        IContainerWindow containerWindow = container.getContainerWindow();
        containerWindow.setActionButtonText(value);
    }

    private void setCancelButtonText(String value)
    {
        IContainer container = getComponent().getContainer();
        IContainerWindow containerWindow = container.getContainerWindow();
        containerWindow.setCancelButtonText(value);
    }

    /**
     * Only the first entity is used. It is wrapped in a new EntityData keyed by its entity, so
     * autobinding sees that single element. The container's entity to persist is set before any
     * component is autobound.
     */
    private void setEntitiesToPersist(EntityData entityDatST) throws Exception
    {
        EntityElement actionEntity = (EntityElement)entityDatST.getFirstEntity();
        if (actionEntity == null)
            throw new LibraryException(SetAutobindingEntityError);

        EntityData entityDataSB = new EntityData();
        entityDataSB.addEntityElement(actionEntity.getEntity(), actionEntity);

        getComponent().getContainer().setEntityToPersist(actionEntity);
        doAutobinding(entityDataSB);
    }

    private void setTitleIcon(Bitmap image)
    {
    	// Changes the density of the bitmap that was passed in, so the caller's bitmap is changed
    	// as well.
    	image.setDensity(DisplayMetrics.DENSITY_DEFAULT);
    	BitmapDrawable icon = new BitmapDrawable(image);
        IContainer container = getComponent().getContainer();
        IContainerWindow containerWindow = container.getContainerWindow();
        containerWindow.setWindowIcon(icon);
    }
    
    private void setWindowBackground(Drawable background)
    {
        IContainer container = getComponent().getContainer();
        IContainerWindow containerWindow = container.getContainerWindow();
        containerWindow.setWindowBackground(background);
    }
    
	private void showTitle(Boolean value)
	{
		IContainer container = getComponent().getContainer();
        IContainerWindow containerWindow = container.getContainerWindow();
        containerWindow.showTitle(value);
	}
}
