/*
 * Extends the platform image button with enable and visibility locks, data bindings, a button
 * style, margins and layout weight. Enabling goes through setEnabled, which skips while a hard
 * value is set, dims the view and then calls enable only if the button may be enabled. Visibility
 * calls likewise do nothing while a hard visibility is stored. Layout params pass through
 * setupLayoutParams, which swaps in weighted LinearLayout params, and then get the stored margin.
 * An extra filtered drawable state is added when setFiltered and setFilteredStateAvailable are
 * both on.
 */
package zallatia.controls.buttons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.IControl;
import zallatia.common.IMargin;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.INotifyPropertyChange;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IButton;
import zallatia.controls.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImageButton extends android.widget.ImageButton implements IControl,
                                                                       INotifyPropertyChange,
                                                                       IBindingSupport,
                                                                       IButton,
                                                                       IMargin
{
    // <editor-fold defaultstate="collapsed" desc="Pola"> 
    
    protected static final int[]                STATE_FILTERED              = {R.attr.state_filtered};
    /**
     * Applied by initialize in every constructor. At that point _buttonStyle is still null, so
     * setButtonStyle always runs the style setup once.
     */
    private static final ButtonStyle            DefaultButtonStyle          = ButtonStyle.Silver;
    
    /**
     * addBinding appends without checking for duplicates. clearBindings calls clearBinding on each
     * entry before emptying the list.
     */
    protected final List<Binding>               _bindings                   = new ArrayList<Binding>();
    protected final PropertyChangeHandler       _propertyChangeHandler      = new PropertyChangeHandler(this);
    /**
     * A random value is made per instance and handed out unchanged by getObjectId.
     */
    private   final UUID                        _guid                       = UUID.randomUUID();
    
    private   ButtonStyle                       _buttonStyle;
    /**
     * When false, the view stays disabled whatever setEnabled asks for. _enabled still records the
     * request, so allowing enabling again restores it.
     */
    private   boolean                           _canBeEnabled               = true;
    private   OffsetValue                       _margin;
    private   Unit                              _minHeight;
    private   Unit                              _minWidth;
    private   Object                            _value;
    /**
     * Non-null means a hard value is set. setEnabled then returns at once.
     */
    private   Boolean                           _hardEnabled;
    /**
     * Null means setupLayoutParams returns the given params as they are.
     */
    private   Integer                           _weight;
    private   boolean                           _enabled                    = true;
    private   boolean                           _filtered;
    /**
     * The filtered state reaches the drawable only when this flag and _filtered are both true.
     */
    private   boolean                           _filteredStateAvailable;
    
    /**
     * Non-null means setVisible returns without acting.
     */
    protected Boolean                           _hardVisible;
    protected OnEnabledChanged                  _enabledChanged;
    protected OnVisibleChanged                  _visibleChanged;
    
    // </editor-fold>
    
    public ImageButton(Context context) {
        super(context);
        initialize();
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

//<editor-fold defaultstate="collapsed" desc="IBindingSupport">
    
    @Override
    public void addBinding(Binding binding) {
        _bindings.add(binding);
    }
    
    @Override
    public void clearBindings() {
        for (Binding binding : _bindings) {
            binding.clearBinding();
        }

        _bindings.clear();
    }
    
    @Override
    public List<Binding> getBindings() {
        return _bindings;
    }
    
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="IButton">
    
    @Override
    public ButtonStyle getButtonStyle() {
        return _buttonStyle;
    }

    /**
     * The first call sees a null field and always applies the style. Later calls apply it only
     * when the new style is not equal to the current one.
     */
    public void setButtonStyle(ButtonStyle style) {
        if (_buttonStyle == null
         || _buttonStyle.equals(style) == false) {
            _buttonStyle = style;
            updateButtonStyle();
        }
    }
    
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="IControl">
    
    @Override
    public Unit getControlHeight() {
        // Takes the last measured height, which is 0 before the first layout pass, and converts it
        // through DisplayMeasure.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        return (String)getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String id) {
        setTag(R.id.controlIdentifier, id);
    }

    @Override
    public IControl getControlParent() {
        ViewParent parent;
        IControl result;
        
        result = null;
        parent = getParent();
        if (parent instanceof IControl) {
            result = (IControl)parent;
        }
        
        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    public boolean getEnabled() {
        return isEnabled();
    }

    /**
     * The argument is unboxed, so a null Boolean throws NullPointerException.
     */
    public void setEnabled(Boolean enaled) {
        setEnabled(enaled.booleanValue());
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
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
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
    public boolean isVisible() {
        return (getVisibility() == View.VISIBLE);
    }

    /**
     * When visible is false the view is set to GONE, not INVISIBLE, so it also gives up its layout
     * space. The listener runs only when visibility was actually applied. Its exceptions go to
     * ExceptionHandler.
     */
    @Override
    public void setVisible(boolean visible) {
        Boolean hardVisible;
        
        hardVisible = _hardVisible;
        try {
            if (hardVisible == null) {
                if (visible) {
                    setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.GONE);
                }
                
                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }
    
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState;
        
        // Reserves one more slot so that onCreateDrawableStateInner can merge STATE_FILTERED into
        // the array. This test has to match the one there, or the merge would lack room.
        if (_filteredStateAvailable && _filtered) {
            extraSpace++;
        }
        
        drawableState = super.onCreateDrawableState(extraSpace);
        return onCreateDrawableStateInner(drawableState);
    }
    
    @Override
    public void onPropertyChange(String property, Object value) {
        if (_propertyChangeHandler != null) {
            _propertyChangeHandler.firePropertyChange(property, value);
        }
    }

    /**
     * Calls enable directly, without the hard-value check. Example: setEnabled(true), then
     * setCanBeEnabled(false) disables the view. setCanBeEnabled(true) then calls enable(true) from
     * the stored _enabled.
     */
    @Override
    public void setCanBeEnabled(boolean value) {
        _canBeEnabled = value;         
            
        if (_canBeEnabled) {
            enable(_enabled);
        } else {
            enable(false);
        }   
    }

    /**
     * Alpha follows the requested state even when _canBeEnabled is false. The real enabled and
     * clickable state changes only when enabling is allowed.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (_hardEnabled == null) {
            _enabled = enabled;
            
            if (enabled) {
                setAlpha(1.0f);
            } else {
                setAlpha(0.5f);
            }
            
            if (_canBeEnabled) {
                enable(enabled);
            }
        }
    }         

    public void setFiltered(boolean filtered) {
        boolean isFilteredChanged;
        
        isFilteredChanged = (_filtered != filtered);
        if (isFilteredChanged) {
            _filtered = filtered;
            refreshDrawableState();
        }
    }

    public void setFilteredStateAvailable(boolean filtered) {
        _filteredStateAvailable = filtered;
    }
    
    @Override
    public void setHardEnabled(Boolean enabled) {
        // Any previous hard value is cleared first, so the guard in setEnabled lets the new value
        // through. Once a hard value is set, ordinary setEnabled calls change nothing.
        _hardEnabled = null;
        setEnabled(enabled);   
        _hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // setVisible runs before the new value is stored. If a hard visibility was already set,
        // the new value is stored but not applied.
        setVisible(visible);
        _hardVisible = visible;
    }
    
        
    
    /**
    * Metoda pobiera bitmapę przez BitmapManager
    */
    @Override
    public void setImageResource(int resId) {
        Drawable resourceDrawable;
        
        // The drawable comes from BitmapManager instead of being loaded by the platform.
        resourceDrawable = BitmapManager.getInstance().getResourceDrawable(resId);
        super.setImageDrawable(resourceDrawable);
  } 

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        ViewGroup.LayoutParams layoutParams;
        
        // The weight swap comes first, so the margin lands on the new LinearLayout params. Without
        // a weight, the margin is applied only when the given params already carry margins.
        layoutParams = setupLayoutParams(params);
        if (_margin != null
         && layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)layoutParams).setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
        }
        super.setLayoutParams(layoutParams);
    }

    @Override
    public void setMargin(OffsetValue margin) {
        // Only stored. It takes effect on the next setLayoutParams call.
        _margin = margin;
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        // The Unit length is scaled through DisplayMeasure before it becomes the view minimum. A
        // null Unit throws NullPointerException.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinHeight(int navybuttonheight) {
        // nie robimy nic w tej metodzie
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }
    
    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
        // brak
    }
    
    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;

    }
    
    /**
     * Feeds the current params back through setLayoutParams so the weight applies at once. With no
     * params yet, the weight is picked up when params are first set.
     */
    public void setWeight(int weight) {
        ViewGroup.LayoutParams layoutParams;
        
        _weight = weight;
        layoutParams = getLayoutParams();
        if (layoutParams != null) {
            setLayoutParams(layoutParams);
        }
    }
    
//</editor-fold>
    
    protected int[] onCreateDrawableStateInner(int[] drawableState) {
        int[] result;
        
        result = drawableState;
        if (_filteredStateAvailable && _filtered) {
            result = mergeDrawableStates(drawableState, STATE_FILTERED);
        }
        
        return result;
    }
    
    //<editor-fold defaultstate="collapsed" desc="Metody prywatne">  
    
    private void enable(boolean enabled) {
        super.setEnabled(enabled);
        setClickable(enabled);
        
        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }
    
    private void initialize() {
        setButtonStyle(DefaultButtonStyle);
    }
    
    private ViewGroup.LayoutParams setupLayoutParams(ViewGroup.LayoutParams params) {
        ViewGroup.LayoutParams result;
        
        result = params;
        if (_weight != null
         && params != null) {
            // Only width, height and the weight carry over. Example: MATCH_PARENT width,
            // WRAP_CONTENT height and weight 2 become LinearLayout params (-1, -2, 2f).
            result = new LinearLayout.LayoutParams(params.width, params.height, _weight);
        }
        
        return result;
    }
    
    private void updateButtonStyle() {
        ButtonStyleFactory.setupButtonForStyle(this);
    }
    
    //</editor-fold>
}
