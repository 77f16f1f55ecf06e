/*
 * Panel is a vertical or horizontal LinearLayout that acts as a container control: addControl
 * either appends a child view, wrapped through ControlExtension, or routes the control by position
 * id to addInnerControl, which turns position 1 into a menu item. Enabled and visible state each
 * have a soft setter and a "hard" setter whose lock makes later soft calls do nothing. The
 * effective enabled state is pushed down to nested IControls through setCanBeEnabled. onDraw and
 * onMeasure add an optional rounded background, top and bottom shadows, and a soft keyboard check.
 * With hideIfEmpty on, a layout listener hides the panel when it has no visible child controls,
 * and posted runnables show it again once a child is added or shown.
 */
package zallatia.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.OnSoftKeyboardShown;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.maps.IMapControl;
import zallatia.controls.maps.ITouchMapView;
import zallatia.controls.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Container control that keeps its own enabled, visible, margin and weight state and applies it to
 * the underlying LinearLayout.
 */
public class Panel extends LinearLayout implements IBindingSupport, IControl, IControlContainer, IMenuSupport, IMargin {
    public Panel(Context context) {
        super(context);
        // The context is kept so onMeasure can check whether it is an Activity and read its
        // window; initialize builds the paints before any draw.
        this._context = context;
        this.initialize();
    }

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same setup as the single-argument constructor, used when the panel is inflated from XML.
        this._context = context;
        this.initialize();
    }

    /**
     * Fixed for the life of the instance and returned by getObjectId.
     */
    private final UUID _guid = UUID.randomUUID();
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    @Nullable
    protected List<Binding> _bindings;

    private Object _value;
    /**
     * When non-null, setVisible and setViewGone return without doing anything; set only by
     * setHardVisible.
     */
    private Boolean _hardVisible;
    /**
     * When non-null, setEnabled returns without doing anything; set only by setHardEnabled after
     * it has applied the value.
     */
    private Boolean _hardEnabled;
    private IControl.OnVisibleChanged _visibleChanged;
    private IControl.OnEnabledChanged _enabledChanged;
    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;
    protected Rect _bounds = new Rect();
    protected RectF _boundsF = new RectF();
    //Dodatkowe parametry panelu.
    protected boolean _canBeEnabled = true;
    /**
     * Requested enabled state, kept even while _canBeEnabled is false; the state children get is
     * _canBeEnabled && _enabled.
     */
    protected boolean _enabled = true;
    private boolean _isPrintMode;
    private OffsetValue _margin;
    private Float _weight;
    private Unit _minHeight;
    private Unit _minWidth;
    private Integer _backgroundColor;
    private boolean _backgroundColorRound;
    private Paint _backgroundPaint;
    private Paint _backgroundRoundPaint;
    /**
     * Visibility saved by setViewGone(true) and restored by setViewGone(false); it starts at 0,
     * which equals View.VISIBLE.
     */
    private int _visiblityState;
    private List<MenuItem> _menuItems;
    private Context _context;

    // Cień dolny
    private boolean _showBottomShadow;
    private final static int ShadowHeight = 5;
    private Paint _bottomShadowPaint;
    // Cień górny
    private boolean _showTopShadow;
    private Paint _topShadowPaint;
    private final static int TopShadowColor = Color.argb(51, 0, 0, 0);
    /**
     * Computed once per class load from the DisplayMeasure singleton; it is used as the bottom
     * shadow's blur radius and as the top shadow's extent and extra measured height.
     */
    private final static float TopShadowRadius = DisplayMeasure.getInstance().scalePixelLength(ShadowHeight);

    // Wirtualna klawiatura
    private OnSoftKeyboardShown _onSoftKeyboardShown;

    private Boolean _hideIfEmpty;
    /**
     * Set by the layout listener when it hides the panel and cleared by every setVisible call that
     * passes the hard lock; it gates the child-change runnable.
     */
    private boolean _hiddenBecauseEmpty;
    private Rect _windowRect;
    /**
     * Pixel threshold: when more than this much of the display height lies outside the visible
     * window frame, the keyboard is reported as shown.
     */
    private final static int MinHKeyboardHight = 128;

    /************************************************************************
     *  							    PUBLIC
     ************************************************************************/

    @Override
    public void addBinding(Binding binding) {
        this.getBindings().add(binding);
    }

    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException {

        // A non-null position id means the control is not a view of this panel but an inner
        // control handled by addInnerControl.
        Integer position = controlLayoutInfo.getLayoutPositionId();

        if (position != null) {
            this.addInnerControl(position, control);
        } else {
            View internalView;
            // A touch map view contributes its map control's view instead of itself.
            if (control instanceof ITouchMapView) {
                IMapControl mapControl = ((ITouchMapView) control).getMapControl();
                internalView = (View) mapControl;
            } else {
                internalView = (View) control;
            }

            internalView = ControlExtension.createExtendedView(this.getContext(), internalView, this.getOrientation());
            // The check is on the view returned by createExtendedView, not on the control passed
            // in.
            if (internalView instanceof EditText) {
                this.setFocusable(true);
                this.setFocusableInTouchMode(true);
            }

            this.addView(internalView);
        }
    }

    @Override
    public void clear() {
        // Removes child views only; menu items and bindings stay.
        this.removeAllViews();
    }

    @Override
    public void clearBindings() {
        // A null list means no binding was ever added; each binding is cleared before the list is
        // emptied.
        if (this._bindings != null) {
            for (Binding binding : this._bindings) {
                binding.clearBinding();
            }
            this._bindings.clear();
        }
    }

    public boolean getBackgroundColorRound() {
        return _backgroundColorRound;
    }

    public void setBackgroundColorRound(boolean backgroundColorRound) {
        this._backgroundColorRound = backgroundColorRound;
        // While a color is set, the real background is made transparent so that onDraw paints the
        // color as a rounded rectangle instead.
        if (this._backgroundColor != null)
            super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public List<Binding> getBindings() {
        if (this._bindings == null) {
            this._bindings = new ArrayList<Binding>();
        }
        return this._bindings;
    }

    @Override
    public Unit getControlHeight() {
        // Uses the measured pixel height, which includes any shadow height added in onMeasure,
        // converted through scaleDipLength.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        // Stored as a view tag under R.id.controlIdentifier, so it is null until
        // setControlIdentifier runs.
        return (String) this.getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String id) {
        this.setTag(R.id.controlIdentifier, id);
    }

    @Override
    public IControl getControlParent() {
        IControl result = null;
        ViewParent parent = this.getParent();
        // Returns null when the parent is a plain ViewGroup rather than a control.
        if (parent instanceof IControl) {
            result = (IControl) parent;
        }
        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredWidth()));
    }

    public Boolean getHideIfEmpty() {
        return _hideIfEmpty;
    }

    public void setHideIfEmpty(Boolean hideIfEmpty) {
        this._hideIfEmpty = hideIfEmpty;
        // Only a non-null true attaches the listener; null and false detach it.
        if (this._hideIfEmpty != null && this._hideIfEmpty) {
            this.addOnLayoutChangeListener(this._onLayoutChangeListener);
        } else {
            this.removeOnLayoutChangeListener(this._onLayoutChangeListener);
        }
    }

    public boolean getIsEmpty(ViewGroup viewGroup)
    {
        // A visible IControl anywhere in the tree makes the group non-empty; IControls are not
        // searched inside, non-IControl ViewGroups that are not GONE are searched recursively, and
        // plain views are ignored. For example, a panel whose only child is a LinearLayout holding
        // one INVISIBLE control is empty, and a group with no children is empty.
        int childsCount = viewGroup.getChildCount();
        boolean result = true;
        for (int i = 0; i < childsCount; i++)
        {
            View childView = viewGroup.getChildAt(i);
            if (childView instanceof  IControl && ((IControl)childView).isVisible())
            {
                result = false;
                break;
            }
            else if (childView instanceof ViewGroup && childView.getVisibility() != View.GONE)
            {
                // Each recursive result replaces the running one, so the loop stops on the first
                // non-empty subgroup.
                result = this.getIsEmpty((ViewGroup)childView);
                if (! result)
                    break;
            }
        }
        return result;
    }

    public boolean getIsPrintMode() {
        return _isPrintMode;
    }

    public void setIsPrintMode(boolean isPrintMode) {
        // Stored only; nothing in this class reads it.
        this._isPrintMode = isPrintMode;
    }

    public OffsetValue getMargin() {
        return _margin;
    }

    @Override
    public void setMargin(OffsetValue margin) {
        // Applied by setLayoutParams, so it takes effect at the next call to that method.
        this._margin = margin;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        if (this._menuItems == null) {
            this._menuItems = new ArrayList<MenuItem>();
        }
       return this._menuItems;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return this._minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return this._minWidth;
    }

    @Override
    public UUID getObjectId() {
        return this._guid;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    public IControl.OnWindowVisibilityChanged getOnWindowVisibilityChanged() {
        return this._windowVisibilityChanged;
    }

    public void setOnWindowVisibilityChanged(IControl.OnWindowVisibilityChanged windowVisibilityChanged) {
        this._windowVisibilityChanged = windowVisibilityChanged;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return this._propertyChangeHandler;
    }

    @Override
    public Object getValue() {
        return this._value;
    }

    @Override
    public void setValue(Object value) {
        this._value = value;
    }

    @Override
    public boolean isVisible() {
        // INVISIBLE counts as not visible, the same as GONE.
        return this.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        if (this._hardVisible == null)
        {
            // Any soft visibility change ends the hidden-because-empty state, so the child-change
            // runnable will not reopen the panel.
            this._hiddenBecauseEmpty = false;
            try {
                if (visible) {
                    this.setVisibility(View.VISIBLE);
                } else {
                    this.setVisibility(View.GONE);
                }
                if (this._visibleChanged != null)
                    this._visibleChanged.visibleChanged(visible);
            }catch (Exception ex)
            {
                // An exception from setVisibility or from the callback is passed to
                // ExceptionHandler instead of reaching the caller.
                ExceptionHandler.handleException(ex);
            }
        }
    }

    @Override
    public void onPropertyChange(String property, Object value) {
        if (this._propertyChangeHandler != null) {
            this._propertyChangeHandler.firePropertyChange(property, value);
        }
    }

    @Override
    public void removeControl(IControl control) {
        // The control must itself be a View; a touch map control was added as its map view, not
        // itself.
        this.removeView((View) control);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color is recorded for onDraw before the real background is made transparent in
        // rounded mode.
        super.setBackgroundColor(color);
        this._backgroundColor = color;
        if (this._backgroundColorRound)
            super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        this._canBeEnabled = value;
        // Turning it back on reapplies the stored _enabled; turning it off disables without
        // touching _enabled, so that value returns later.
        if (this._canBeEnabled) {
            this.enable(this._enabled);
        } else {
            this.enable(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (this._hardEnabled == null) {
            // The request is stored even when _canBeEnabled is false, and setCanBeEnabled(true)
            // applies it later.
            this._enabled = enabled;
            if (this._canBeEnabled) {
                this.enable(enabled);
            }
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // The lock is cleared first so setEnabled is not ignored, then set to the new value.
        this._hardEnabled = null;
        this.setEnabled(enabled);
        this._hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // The value is applied only if no lock is already in place; the lock is then replaced by
        // the new value.
        this.setVisible(visible);
        this._hardVisible = visible;

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        //Wykonujemy tę metodę, żeby móc ustawiać odpowiednie paramety przed wywołaniem oryginalnej metody w klasie bazowej.
        ViewGroup.LayoutParams newParams = this.setupLayoutParams(params);
        // When a weight is set, setupLayoutParams returns LinearLayout.LayoutParams, which are
        // MarginLayoutParams, so _margin is applied; the rebuilt params carry only width, height
        // and weight.
        if (this._margin != null && newParams instanceof MarginLayoutParams)
        {
            ((MarginLayoutParams)newParams).setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
        }
        super.setLayoutParams(newParams);
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        this._minHeight = minHeight;
        // The unit's length is converted through scaleDipLength before it becomes the view's
        // minimum height.
        this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(this._minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        this._minWidth = minWidth;
        // Same conversion as setMinHeight, for the minimum width.
        this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(this._minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) {
        this._enabledChanged = enabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {

    }

    public void setOnSoftKeyboardShown(OnSoftKeyboardShown onSoftKeyboardShown) {
        this._onSoftKeyboardShown = onSoftKeyboardShown;
        // The rect is allocated only when a callback is set and is reused by onMeasure on every
        // measure pass.
        if (onSoftKeyboardShown != null) this._windowRect = new Rect();
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {
        this._visibleChanged = visibleChanged;
    }

    public void setViewGone(boolean hidden) {
        // Example: true saves VISIBLE and hides; false restores VISIBLE. Calling true twice saves
        // GONE the second time, so false then leaves the panel GONE.
        if (this._hardVisible == null) {
            if (hidden) {
                this._visiblityState = getVisibility();
                this.setVisibility(View.GONE);
            } else {
                this.setVisibility(this._visiblityState);
            }
        }
    }

    public void setWeight (float weight)
    {
        this._weight = weight;
        ViewGroup.LayoutParams currentParams = this.getLayoutParams();
        // Re-sending the current params makes setLayoutParams rebuild them with the weight;
        // without params yet, the weight waits for the next setLayoutParams call.
        if (currentParams != null)
            this.setLayoutParams(currentParams);
    }

    public void showBottomShadow(boolean showBottomShadow) {
        this._showBottomShadow = showBottomShadow;
        // onDraw runs only while willNotDraw is false, so drawing stays on while either shadow is
        // enabled.
        setWillNotDraw(!this._showBottomShadow && !this._showTopShadow);
    }

    public void showTopShadow(boolean showTopShadow) {
        this._showTopShadow = showTopShadow;
        setWillNotDraw(!this._showBottomShadow && !this._showTopShadow);
    }

    /************************************************************************
     *  							    PRIVATE
     ************************************************************************/

    private void initialize()
    {
        this._bottomShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this._topShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The bottom shadow blurs by TopShadowRadius and is shifted 3 pixels down; the top shadow
        // blurs by 5 with no offset.
        this._bottomShadowPaint.setShadowLayer(TopShadowRadius, 0, 3, Panel.TopShadowColor);
        this._topShadowPaint.setShadowLayer(5, 0, 0, Color.argb(192, 0, 0, 0));
        this._backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this._backgroundPaint.setStyle(Paint.Style.FILL);
        this._backgroundPaint.setColor(Color.TRANSPARENT);
        // Fully transparent, so the drawPaint call in onDraw leaves the canvas unchanged.
        this._backgroundPaint.setAlpha(0);
        this._backgroundRoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private void enable(boolean enabled) {
        // The framework flag follows the argument, while children get _canBeEnabled && _enabled;
        // setCanBeEnabled(false) thus passes false to both.
        super.setEnabled(enabled);

        boolean value = this._canBeEnabled && this._enabled;
        this.notifyChilds(this, value);

        try {
            if (this._enabledChanged != null)
                this._enabledChanged.enabledChanged(enabled);
        }catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    private void notifyChilds(ViewGroup parent, boolean value)
    {
        // Nested IControls receive setCanBeEnabled and are not searched further, since a nested
        // panel pushes the value on itself; other ViewGroups are searched recursively.
        int childsCount = parent.getChildCount();

        for (int i = 0; i < childsCount; i++)
        {
            View innerView = parent.getChildAt(i);
            if (innerView instanceof  IControl)
            {
                IControl innerControl = (IControl)innerView;
                innerControl.setCanBeEnabled(value);
            }
            else if (innerView instanceof ViewGroup)
            {
                ViewGroup childGroup = (ViewGroup)innerView;
                this.notifyChilds(childGroup, value);
            }
        }
    }

    private android.view.ViewGroup.LayoutParams setupLayoutParams(android.view.ViewGroup.LayoutParams params)
    {
        android.view.ViewGroup.LayoutParams result = params;

        // Without a weight, or with null params, the params pass through unchanged.
        if (_weight != null && params != null)
        {
            LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(params.width, params.height, this._weight);
            result = innerParams;
        }

        return  result;
    }

    /************************************************************************
     *                              Overrides.
     ************************************************************************/

    @Override
    protected void onDraw(Canvas canvas) {
        // The rounded fill is drawn before super.onDraw, so the panel's content and shadows appear
        // over it.
        if(this._backgroundColorRound && this._backgroundColor != null){
            canvas.getClipBounds(this._bounds);
            this._boundsF.set(this._bounds);
            canvas.drawPaint(this._backgroundPaint);
            this._backgroundRoundPaint.setStyle(Paint.Style.FILL);
            this._backgroundRoundPaint.setColor(_backgroundColor);
            // The cast binds before the division, so this is integer division: a bottom of 240 or
            // 250 gives 20 before scaling.
            int radius = DisplayMeasure.getInstance().scalePixelLength((int)(float)_bounds.bottom/12);
            canvas.drawRoundRect(this._boundsF, radius, radius, this._backgroundRoundPaint);
            // The black outline is skipped for fully transparent colors and for this one other
            // value.
            if (this._backgroundColor != Color.TRANSPARENT && this._backgroundColor != 0x01000000L ) {
                this._backgroundRoundPaint.setStyle(Paint.Style.STROKE);
                this._backgroundRoundPaint.setColor(Color.BLACK);
                canvas.drawRoundRect(this._boundsF, radius, radius, this._backgroundRoundPaint);
            }
        }
        super.onDraw(canvas);
        if (this._showBottomShadow) {
            int width = this.getWidth();
            // Example: with a height of 100 the rectangle spans y 90 to 95, inside the space
            // onMeasure added.
            int y = this.getHeight() - ShadowHeight;
            canvas.drawRect(0, y - ShadowHeight, width, y, this._bottomShadowPaint);
        }
        if (this._showTopShadow) {
            int width = this.getWidth();
            canvas.drawRect(0, 0, width, -TopShadowRadius, this._topShadowPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The check needs an Activity context to reach the window; any other context skips it.
        if (this._onSoftKeyboardShown != null && this._context instanceof Activity) {
            Activity act = (Activity)this._context;
            act.getWindow().getDecorView().getWindowVisibleDisplayFrame(this._windowRect);
            int softKeyboardHeight = this._windowRect.height();
            int activityHeight = act.getWindowManager().getDefaultDisplay().getHeight();
            // Example: display height 1920 and a visible frame 1200 high give 720, above the 128
            // threshold, so the callback gets true.
            int softkeyboardhidden = activityHeight - softKeyboardHeight;
            if (this._onSoftKeyboardShown != null)
                this._onSoftKeyboardShown.onKeyboardShown(softkeyboardhidden > MinHKeyboardHight);
        }
        // The extra height is added after the base measurement, so the children keep their
        // measured sizes.
        if (this._showBottomShadow || this._showTopShadow) {
            int width = this.getMeasuredWidth();
            int height = this.getMeasuredHeight();
            if (this._showBottomShadow) height += ShadowHeight;
            // The compound assignment truncates the float sum back to an int.
            if (this._showTopShadow) height += TopShadowRadius;

            this.setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        try
        {
            if (_windowVisibilityChanged != null)
            {
                // The callback gets true only for VISIBLE; INVISIBLE and GONE both report false.
                boolean visible = visibility == VISIBLE;
                _windowVisibilityChanged.windowVisibilityChanged(visible);
            }
        }catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    private Runnable _onLayoutChangeRunnable = new Runnable() {
        @Override
        public void run() {
            // Requests a new layout pass after the layout listener has changed the panel's
            // visibility.
            Panel.this.requestLayout();
        }
    };

    private View.OnLayoutChangeListener _onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Runs after each layout of the panel and compares whether it has content with whether
            // it is shown.
            boolean isEmpty = Panel.this.getIsEmpty(Panel.this);
            boolean visible;
            if (!isEmpty) {
                visible = true;
            } else {
                visible = false;
            }

            boolean currentVisible = Panel.this.isVisible();

            if (currentVisible != visible)
            {
                // setVisible clears _hiddenBecauseEmpty, so the flag is set afterwards from the
                // visibility actually reached, which can differ under a hard lock.
                Panel.this.setVisible(visible);
                Panel.this._hiddenBecauseEmpty = !Panel.this.isVisible();
                // Removing the pending runnable first keeps at most one layout request queued.
                Panel.this.removeCallbacks(_onLayoutChangeRunnable);
                Panel.this.post(_onLayoutChangeRunnable);
            }
        }
    };

    // A panel hidden because it was empty is not laid out, so its layout listener cannot show it
    // again. A child added or shown checks it here instead, once the child's change is complete.
    private Runnable _onChildChangedRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on a later turn of the message queue, after the child change is done, and
            // reopens only if the panel is still flagged and now holds a visible control.
            if (Panel.this._hiddenBecauseEmpty && !Panel.this.getIsEmpty(Panel.this))
                Panel.this.setVisible(true);
        }
    };

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Only a panel flagged as hidden-because-empty needs the check; otherwise the layout
        // listener handles the change.
        if (this._hiddenBecauseEmpty)
            this.post(_onChildChangedRunnable);
    }

    @Override
    protected void onChildVisibilityChanged(View child, int oldVisibility, int newVisibility) {
        super.onChildVisibilityChanged(child, oldVisibility, newVisibility);
        // Same check as onViewAdded, for a child whose visibility changed.
        if (this._hiddenBecauseEmpty)
            this.post(_onChildChangedRunnable);
    }

    /************************************************************************
     *  							PROTECTED
     ************************************************************************/

    /* Metoda umożliwiająca obsługę dodawania do formatki dodatkowych kontrolek zapewnianych przez panel.
        Klasa wyprowadzona może pozwolić na dodawanie takich kontrolek.
     */
    protected void addInnerControl(int index, IControl control) throws LibraryException {
        // Only position MenuControl is handled here; every other index throws a LibraryException
        // with a translated message.
        switch (index)
        {
            case MenuControl:
                // The control must be a MenuItem; it is stored in the menu list and given this
                // panel as parent, and is never added as a view.
                MenuItem item = (MenuItem) control;
                this.getMenuItems().add(item);
                item.setParent(this);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2", "Nieznany indeks kontrolki wewn\u0119trznej.", ContextType.Error));
        }
    }

    /**
     * Position id that addControl reads from ControlLayoutInfo to route a control to the menu
     * list.
     */
    private static final int MenuControl = 1;

}
