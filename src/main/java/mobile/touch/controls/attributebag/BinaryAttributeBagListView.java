/*
 * Builds a vertical list of binary attribute editor rows from a list of attribute values, and
 * replaces all rows on each setDataSource call. Each row comes from a RowBuilder with this view's
 * background style, title color and temporary directory, and it must be a BinaryEditView. Rows
 * share one visibility listener that recomputes whether the parent should show. Enabling or
 * disabling the panel is passed on to every row.
 */
package mobile.touch.controls.attributebag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.IAttributeBagListView;
import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.entity.EntityElement;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.Panel;
import zallatia.controls.binaryedit.BinaryEditView;
import zallatia.controls.multiplicator.ControlMultiplicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.attribute.AttributeValue;

public class BinaryAttributeBagListView extends Panel implements IAttributeBagListView
{
    /**
     * _backgroundStyle and _titleTextColor are passed to each row as it is built, so changing
     * either after setDataSource only affects rows built by a later call.
     */
    private BackgroundStyle _backgroundStyle = BackgroundStyle.Frame;
    private String _controlIdentifier;
    private boolean _defaultSortEnabled;
    private File _directory;  
    private int _titleTextColor = CustomColor.LABEL_TEXT_COLOR;
    private EntityElement _rulesContext; 
    private List<BinaryEditView> _viewCollection = new ArrayList<>();
    
    private IControl.OnVisibleChanged _childVisibleChanged = new IControl.OnVisibleChanged()
    {
        @Override
        public void visibleChanged(boolean value) throws Exception
        {
            checkVisibility();
        }
    };
    
    public BinaryAttributeBagListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);       
        this.initialize();
    }

    public BinaryAttributeBagListView(Context context)
    {
        this(context, null);          
    }
    
    @Override
    public void clearBindings()
    {
        super.clearBindings();
        for (IControl control : _viewCollection)
        {
            if (control instanceof IBindingSupport)
            {
                ((IBindingSupport)control).clearBindings();
            }
        }
    }
    
    public String getControlIdentifier()
    {
        return this._controlIdentifier;
    }
    
    public void setControlIdentifier(String controlIdentifier)
    {
        this._controlIdentifier = controlIdentifier;
    }  
    
    /**
     * True when no visible row is enabled, including when there are no rows; the scan stops at the
     * first visible enabled row.
     */
    public boolean isAllControlDisable()
    {
        boolean enable = false;
        Iterator<BinaryEditView> iterator = this._viewCollection.iterator();
        while (!enable && iterator.hasNext())
        {
            IControl control = iterator.next();
            if (control.isVisible())
            {
                enable = control.isEnabled();
            }
        }
        return !enable;
    }
    
    public boolean isDefaultSortEnabled()
    {
        return this._defaultSortEnabled;
    }
    
    public void setDefaultSortEnabled(boolean defaultSortEnabled)
    {
        this._defaultSortEnabled = defaultSortEnabled;
    }
    
    public void setBackgroundStyle(BackgroundStyle backgroundStyle)
    {
        this._backgroundStyle = backgroundStyle;
    }
    
    /**
     * Clears bindings, views and the row list before building, so repeated calls don't duplicate
     * rows; a disabled panel builds its rows with isDone set.
     */
    public void setDataSource(List<AttributeValue> collection) throws Exception
    {
        boolean isDone = !this.isEnabled();
        RowBuilder rowBuilder = new RowBuilder(this.getContext(), isDone, _rulesContext);
        
        int index = 0;
        
        this.clearBindings();
        this.removeAllViews();
        this._viewCollection.clear();
        
        int size = collection.size();              
        for (int i = 0; i < size; i++)
        {
            AttributeValue attribute = collection.get(i);
            Integer sortMode = attribute.getSortModeId();
            // Once any attribute has its own sort mode, default sorting is switched off on the
            // field itself and stays off for later attributes and later calls; with sort modes
            // null, 5, null, the first row gets the configured default and the other two get
            // false.
            if (sortMode != null)
            {
                this._defaultSortEnabled = false;
            }
            IControl view = rowBuilder.build(attribute, sortMode, this._defaultSortEnabled, this._backgroundStyle, this._titleTextColor, this._directory);               
            if (view != null)
            {
                // The position is the number of visible rows so far, so a hidden row shares it
                // with the row after it.
                ControlLayoutInfo layoutInfo = new ControlLayoutInfo(index, null);
                this.addControl(view, layoutInfo); 
                view.setOnVisibleChanged(this._childVisibleChanged);
                if (view.isVisible())
                {
                    index++;                            
                }
                // The cast requires the builder to return a BinaryEditView for every attribute
                // given here; any other control type throws ClassCastException.
                this._viewCollection.add((BinaryEditView)view);
                
                String supportControlId = ControlMultiplicator.buildControlIdentifier(this._controlIdentifier, attribute.getAttributeId());
                view.setControlIdentifier(supportControlId);
            }
        }
               
        // index counts visible rows, so the parent is hidden only when this view is its sole child
        // and no row is visible.
        ViewGroup parent = (ViewGroup)this.getParent();
        if (parent != null)
        {
            parent.setVisibility(!(parent.getChildCount() == 1 && index == 0) ? VISIBLE : GONE);
        }
    }

    /**
     * Applies the state to each row first, then to the panel itself.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        for (BinaryEditView item : _viewCollection)
        {
            item.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /**
     * Calls the base setEnabled directly, then this class's override, which updates every row and
     * the panel again.
     */
    @Override
    public void setHardEnabled(Boolean enabled)
    {
        super.setEnabled(enabled);
        this.setEnabled(enabled);
    }
    
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
    {
    }

    public void setRulesContext(EntityElement entity)
    {
        this._rulesContext = entity;
    }   
    
    public void setTitleTextColor(int color)
    {
        this._titleTextColor = color;
    }
    
    /**
     * Shows the parent when any row is visible or the parent has other children, hides it
     * otherwise, and writes visibility only when it changes.
     */
    private void checkVisibility()
    {
        boolean visible = false;
        Iterator<BinaryEditView> iterator = this._viewCollection.iterator();
        while (!visible && iterator.hasNext())
        {
            IControl control = iterator.next();
            visible = control.isVisible();
        }  
        ViewGroup parent = (ViewGroup)this.getParent();
        if (parent != null)
        {
        	boolean hasMoreThanOneChild = parent.getChildCount() > 1; 
            int state = visible || hasMoreThanOneChild ? VISIBLE : GONE;
            if (parent.getVisibility() != state)
            {
                parent.setVisibility(state);
            }        	
        }
    }
    
    /**
     * Called from the constructor; the temporary directory found here is given to every row built
     * later.
     */
    private void initialize()
    {
        this.setOrientation(VERTICAL); 
             
        ExternalFileManager extFileManager = ExternalFileManager.getInstance();
        this._directory = extFileManager.getTempDirectory("dbo_AttributeValueBinary");        
    }
}
