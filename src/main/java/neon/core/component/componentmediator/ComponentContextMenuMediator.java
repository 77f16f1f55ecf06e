/*
 * Mediates a context menu control and decides where its title, hide-buttons flag and icon are
 * shown. Before initialize has run, or whenever the menu is in dialog mode, the title and button
 * visibility go to the menu itself. After a non-dialog menu is initialized, they go to the hosting
 * container window instead. initialize sets the menu up once and copies its title and button state
 * to the window, and afterInitializeChildren can auto-select the only visible item.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;

import zallatia.common.BooleanTools;
import zallatia.common.IContainerWindow;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.contextmenu.ContextMenuItem;
import zallatia.controls.contextmenu.ContextMenuStyle;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import neon.core.component.Attribute;

public class ComponentContextMenuMediator extends ComponentControlContainerObjectMediator
{
    /**
     * Becomes true after the first initialize; it stops the menu from being set up again and
     * switches later title and button updates to the window.
     */
    private boolean _isInitialized;
    /**
     * Defaults to true; when false, titles meant for the container window are dropped.
     */
    private boolean _updateWindowTitle;
    private boolean _selectFirstOptionIfOnlyOne;

    public ComponentContextMenuMediator()
    {
        _updateWindowTitle = true;
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
        super.afterInitializeChildren();
        // Example: with three items of which two are hidden, the one visible item is selected at
        // once; with zero or several visible items nothing happens, and the HashSet counts an item
        // listed twice only once.
        if (_selectFirstOptionIfOnlyOne)
        {
            List<ContextMenuItem> contextMenuItems = getControl().getContextMenuItems();
            Collection<ContextMenuItem> menuItems = new HashSet<ContextMenuItem>(contextMenuItems.size());

            for (ContextMenuItem item : contextMenuItems)
            {
                if (item.isVisible())
                    menuItems.add(item);
            }

            if (menuItems.size() == 1)
            {
                ContextMenuItem contextItemToSelect = menuItems.iterator().next();
                contextItemToSelect.selected();
            }
        }
    }

    @Override
    public void doAction(Action action, EntityData dataBuffor)throws Exception {
        if(!doCommonAction(action, dataBuffor))
        {
            // This menu handles no actions of its own, so anything the common handlers decline is
            // an error.
            throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
        }
    }

    public ContextMenu getControl(){
        return (ContextMenu)_control;
    }

    @Override
    public Object getObject(){
        return _control;
    }

    @Override
    public void setObject(Object value){
        _control = (ContextMenu)value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        initialize();
        setLayoutProperties(controlContainer, layoutData);
        // Repeated initialize calls still reapply layout but skip menu setup and the window
        // updates.
        if (!_isInitialized)
        {
            ContextMenu contextMenu = getControl();
            contextMenu.initializeMenu();
            // In dialog mode the window title and buttons are left untouched.
            if(!contextMenu.isDialogMode())
            {
                String title = contextMenu.getTitle();
                // The window title changes only if UpdateWindowTitle has not turned updates off.
                setContainerWindowTitle(title);

                boolean isHideButons = contextMenu.isHideButtons();
                setHideContainerWindowButtons(isHideButons);
            }

            _isInitialized = true;
        }
    }

    @Override
    public void setObjectProperty(int attributeType, String value) throws Exception
    {
        Attribute attr = Attribute.getType(attributeType);
        if(setControlProperty(attr, value)) return;
        ContextMenu control = getControl();

        switch (attr)
        {
            case Title:
                setTitleInternal(value);
                break;
            case HideButtons:
                boolean hideButtons = BooleanTools.getBooleanValue(value);
                setHideButtons(hideButtons);
                break;
            case ContextMenuStyle:
                int styleId = Integer.parseInt(value);
                ContextMenuStyle style = ContextMenuStyle.getStyle(styleId);
                control.setMenuStyle(style);
                break;
            case IconInActionBar:
                int icoId = Integer.parseInt(value);
                Drawable actionBarIco = getDrawable(icoId);
                Activity activity = this.getActivity();
                ActionBar actionBar = activity.getActionBar();
                // Without an action bar, the icon goes to the window when the activity is an
                // IContainerWindow; with one, it goes to the bar's custom view; if neither holds,
                // the icon is dropped.
                if (actionBar == null && activity instanceof IContainerWindow)
                {
                    IContainerWindow containerWindow = (IContainerWindow)activity;
                    containerWindow.setWindowIcon(actionBarIco);
                }
                else if (actionBar != null)
                {
                    IActionBarCustomView actionBarView = (IActionBarCustomView)actionBar.getCustomView();
                    actionBarView.setIcoImage(actionBarIco);
                }
                break;
            case ContextMenuAdditionalHeaderText:
                control.setAdditionalHeaderText(value);
                break;
            case UpdateWindowTitle:
                // Read later by setContainerWindowTitle, so it affects titles set after this
                // attribute, including the one copied during initialize if it arrives before that.
                _updateWindowTitle = BooleanTools.getBooleanValue(value);
                break;
            case SelectIfOnly:
                // Used only once children are initialized, in afterInitializeChildren.
                _selectFirstOptionIfOnlyOne = BooleanTools.getBooleanValue(value);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("558a4940-3883-4fa1-a54a-c2c306ecd945", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
        }
    }

    private void setContainerWindowTitle(String title) throws Exception
    {
        if (_updateWindowTitle)
        {
            IContainerWindow containerWindow = getComponent().getContainer().getContainerWindow();
            containerWindow.setWindowTitle(title);
        }
    }

    private void setHideButtons(boolean hideButtons)
    {
        ContextMenu contextMenu = getControl();
        // Same routing as the title: the menu gets the flag before initialization or in dialog
        // mode, and the container window gets it otherwise.
        if (!_isInitialized || contextMenu.isDialogMode())
        {
            contextMenu.setHideButtons(hideButtons);
        }
        else
        {
            setHideContainerWindowButtons(hideButtons);
        }
    }

    private void setHideContainerWindowButtons(boolean hideButtons)
    {
        // Unlike the title, hiding buttons on the window is not gated by _updateWindowTitle.
        IContainerWindow containerWindow = getComponent().getContainer().getContainerWindow();
        containerWindow.hideButtons(hideButtons);
    }

    private void setTitleInternal(String title) throws Exception
    {
        ContextMenu contextMenu = getControl();
        if (!_isInitialized || contextMenu.isDialogMode())
        {
            contextMenu.setTitle(title);
        }
        else {
            setContainerWindowTitle(title);
        }
    }
}
