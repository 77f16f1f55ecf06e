/*
 * Connects a Portlet control to a component: attributes set the header's visibility, text, size,
 * gravity, colour and style, the portlet style and orientation, and the action bar icon.
 * Containers opened through it go into an inner content group chosen by child count. openContainer
 * keeps them in the inherited _containerCollection and shows a cached one again instead of adding
 * a duplicate; openNewContainer replaces the content without caching. Only shared actions are
 * accepted, and initialize does nothing beyond the base setup and layout.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.OpenedContainerInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.Portlet;
import zallatia.controls.PortletStyle;
import zallatia.controls.actionbar.IActionBarCustomView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;

public class ComponentPortletMediator extends ComponentContainerOpenerMediator
{
    @Override
    public void doAction(Action action, EntityData entitySource) throws Exception
    {
        if (doCommonAction(action, entitySource) == false)
        {
            // The switch has only a default branch, so any action the base class does not handle
            // throws.
            ActionType actionType = ActionType.getType(action.getActionTypeId());
            switch (actionType)
            {
                default:
                {
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", 
                    		"Podana akcja nie jest obsługiwana.", ContextType.Error));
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
        this._control = (Portlet) value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        // No listeners are attached, unlike the panel mediator; only base initialization and
        // layout are done.
        initialize();
        setLayoutProperties(controlContainer, layoutData);
    }

    /**
     * The view of the component found by startComponentId is used, not necessarily this portlet.
     * Its content group is hidden and then either the container cached for startActionId is shown,
     * or the new container is cached and added.
     */
    @Override
    public void openContainer(int startActionId, int startComponentId, IControlContainer container)
    {
    	OpenedContainerInfo openedContainerInfo = findContainerInCache(startActionId);
        
        IComponent component = getComponent().getContainer().getComponent(startComponentId);
        
        ViewGroup control = ((ViewGroup) component.getComponentObjectMediator().getObject());
        
        ViewGroup portlet;
        // With exactly two children, index 1 is the content group; with any other count, index 0
        // is. For example, two children give the second one, while one or three children give the
        // first.
        if(control.getChildCount() == 2)
            portlet =  (ViewGroup) control.getChildAt(1);
       	else
       		portlet =  (ViewGroup) control.getChildAt(0);
        
       	int count = portlet.getChildCount();
        // Every current child of the content group is set to GONE, including a cached container,
        // which is made visible again just below.
        for (int i = 0; i < count; i++)
        {
            View child = portlet.getChildAt(i);
            child.setVisibility(View.GONE);
        }
            
        if(openedContainerInfo != null)
        {
            IControl containerControl = (IControl)openedContainerInfo.getContainerControl();
            containerControl.setVisible(true);
        }
        else
        {
            // The cache entry records the outer control, which must also be an IControlContainer,
            // while the view itself goes into the inner content group.
            OpenedContainerInfo info = new OpenedContainerInfo(container, startActionId, (IControlContainer) control);
            _containerCollection.add(info);
            portlet.addView((View)container);
        }
        // Asks for a new layout pass on the content group so the visibility changes and any added
        // view take effect.
        portlet.requestLayout();
    }
    
    /**
     * Uses the same child-count rule as openContainer but on this mediator's own control. It
     * clears the content group and makes no cache entry, so openContainer will not find this
     * container later.
     */
    @Override
    public void openNewContainer(int startActionId, int startComponentId, IControlContainer container)
    {
    	ViewGroup viewGroup = (ViewGroup) getObject();
        
    	ViewGroup portlet;
        if(viewGroup.getChildCount() == 2)
            portlet =  (ViewGroup) viewGroup.getChildAt(1);
       	else
       		portlet =  (ViewGroup) viewGroup.getChildAt(0);
        
        portlet.removeAllViews();
        
        portlet.addView((View) container);
    }

    @Override
    public void openNewContainerAndDuplicate(int startActionId, int startComponentId, IControlContainer container)
    {
    	openNewContainer(startActionId, startComponentId, container);
    }

    /**
     * Shared control attributes are tried first. When propertyValue is null the portlet switch is
     * skipped, so any attribute not handled by the base class throws LibraryException.
     */
    @Override
    public void setObjectProperty(int id, String propertyValue) throws Exception
    {
        Attribute attribute = Attribute.getType(id);
        
        boolean isPropertyfound = setControlProperty(attribute, propertyValue);
        if (isPropertyfound == false)
        {
            isPropertyfound = true;
            
            Portlet control = getControl();
            if (propertyValue != null)
            {
                switch(attribute)
                {
                    case HasHeader:
                    {
                    	boolean propertyBoolValue = BooleanTools.getBooleanValue(propertyValue);
                        control.setHeaderVisible(propertyBoolValue);
                        break;
                    }
                    case Orientation:
                    {
                        // Integer.decode also accepts hexadecimal such as "0x10" as well as
                        // decimal, unlike the parseInt calls for the other numeric attributes.
                        int orientation = Integer.decode(propertyValue);
                        control.setPortletOrientation(orientation);
                        break;
                    }
                    case TextSize:
                    {
                        float textSize =  Float.parseFloat(propertyValue);
                        control.setHeaderTextSize(textSize);
                        break;
                    }
                    case HorizontalGravity:
                    {
                        int horizontalGravity = Integer.parseInt(propertyValue);
                        control.setHeaderTextGravity(horizontalGravity);
                        break;
                    }
                    case TextColor:
                    {
                        int textColorId = Integer.parseInt(propertyValue);
                        control.setHeaderTextColor(textColorId);
                        break;
                    }
                    case TextValue:
                    {
                        control.setHeaderText(propertyValue);
                        break;
                    }
                    case TextStyle:
                    {
                        int textStyleId = Integer.parseInt(propertyValue);
                        control.setHeaderTextStyle(textStyleId);
                        break;
                    }
                    case PortletStyle:
                    {
                        int portletStyleId = Integer.parseInt(propertyValue);
                        PortletStyle portletStyle = PortletStyle.getType(portletStyleId);
                        
                        control.setPortletStyle(portletStyle);
                        
                        break;
                    }
                    case IconInActionBar:
                    {
                		ActionBar actionBar = this.getActivity().getActionBar();
                    	// The action bar's custom view must implement IActionBarCustomView for
                    	// this cast to succeed.
                    	IActionBarCustomView actionBarCustomView = (IActionBarCustomView) actionBar.getCustomView();
                    	
                        int iconId = Integer.parseInt(propertyValue);
                    	Drawable actionBarIco = this.getDrawable(iconId);
                    	
                    	actionBarCustomView.setIcoImage(actionBarIco);
                    	
                        break;
                    }
                    default:
                    {
                        // Clears the flag so the check below throws for any attribute this switch
                        // does not list.
                        isPropertyfound = false;
                    }
                }
            }
            
            if (isPropertyfound == false)
            {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    private Portlet getControl()
    {
        return (Portlet) _control;
    }
}
