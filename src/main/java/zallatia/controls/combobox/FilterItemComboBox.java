/*
 * A vertical filter row: a bold label over a filter icon and the current selection text, with an
 * open icon and a clear button on the right and a two-pixel divider below. Selection state lives
 * in ComboBoxManager. This view forwards taps to it: the clear button calls handleClearClicked and
 * click() calls handleOpenCombo. updateSelectedItems pulls the selection back from the manager,
 * shows its text and fires property changes. Each setText call runs updateView, which restyles the
 * value row, clear button, divider and background from whether the manager reports any selected
 * items.
 */
package zallatia.controls.combobox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.OnControlValidation;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class FilterItemComboBox extends LinearLayout implements IComboBox, IBindingSupport {

    /**
     * Raw pixels, not scaled through DisplayMeasure like the other sizes, so the divider stays two
     * pixels on every display.
     */
    private static final int SortDividerRowHeight = 2;
    /**
     * Scaled once, when the class is initialized, and shared by every instance.
     */
    private static final int HPadding = DisplayMeasure.getInstance().scalePixelLength(12);
    private static final int ImagePadding = DisplayMeasure.getInstance().scalePixelLength(2);
    private static final int SortRowHeight = DisplayMeasure.getInstance().scalePixelLength(50);
    /**
     * Holds listeners without duplicates, kept apart from the public listeners in
     * _onSelectedChangedCollection and fired by invokeInternalSelectedChangedCollection.
     */
    private final List<OnSelectedChanged> _internalOnSelectedChangedCollection = new ArrayList<>();
    /**
     * Sends clear taps to the manager; any exception goes to ExceptionHandler instead of out of
     * the click callback.
     */
    private final View.OnClickListener _clearValue = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                _manager.handleClearClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

        }
    };
    /**
     * Random per instance and never reassigned, so it identifies this control for its whole life.
     */
    private final UUID _objectId = UUID.randomUUID();
    private final View.OnClickListener _onCancelClikListener = null;
    private final List<OnSelectedChanged> _onSelectedChangedCollection = new ArrayList<>();
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    /**
     * When false, setEnabled ignores every request; enable() still applies its value directly.
     */
    private boolean _canBeEnabled = true;
    /**
     * Combined with the selection state in updateView: the clear button is enabled only if this is
     * true and at least one item is selected.
     */
    private boolean _clearEnabled = true;
    private OnAfterDataSourceLoaded _afterDataSourceLoaded;
    private ColorDrawable _backgroundDrawable;
    private ImageView _clearImage;
    private boolean _defaultSortEnabled;
    private ImageView _divider;
    private DividerDrawable _selectedDivider;
    private IControl.OnEnabledChanged _enabledChanged;
    /**
     * Null means not locked; once non-null, setEnabled does nothing until setHardEnabled runs
     * again.
     */
    private Boolean _hardEnabled;
    /**
     * Null means not locked; once non-null, setVisible leaves visibility unchanged.
     */
    private Boolean _hardVisible;
    private OnRefresh _onRefresh;
    private DividerDrawable _unselectedDivider;
    private IControl.OnVisibleChanged _visibleChanged;
    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;
    /**
     * Kept apart from the manager's selection: getValue returns only what setValue stored.
     */
    private Object _value;
    private ImageView _displayValueImage;
    @Deprecated
    private Unit _minHeight;
    @Deprecated
    private Unit _minWidth;
    private Drawable _selectorDrawable;
    private final Label _displayValue;
    private final Label _label;
    private final ComboBoxManager _manager;

    private final Context _context;

    /**
     * Order matters: the manager and divider drawables must exist before initialize(), which
     * assigns the unselected divider and calls setText, and so updateView and the manager.
     */
    public FilterItemComboBox(Context context) {
        super(context);
        _context = context;
        _label = new Label(context);
        _displayValue = new Label(context);
        _manager = new ComboBoxManager(this);
        initializeDividerDrawables();
        initialize();
    }

    @Override
    public void addBinding(Binding binding) {
        _manager.addBinding(binding);
    }

    @Override
    public void addInternalOnSelectedChanged(OnSelectedChanged onSelectedChanged) {
        // Null and an already present listener are both ignored, so each internal listener runs at
        // most once per invoke.
        if ((onSelectedChanged != null) && !_internalOnSelectedChangedCollection.contains(onSelectedChanged))
            _internalOnSelectedChangedCollection.add(onSelectedChanged);
    }

    @Override
    public void addOnSelectedChanged(OnSelectedChanged selectedChanged) {
        // Unlike the internal list, duplicates are allowed, so a listener added twice is called
        // twice.
        if (selectedChanged != null)
            _onSelectedChangedCollection.add(selectedChanged);
    }

    @Override
    public void clear() {
    }

    @Override
    public void clearBindings() {
        _manager.clearBindingCollection();
    }

    @Override
    public void clearSelectedChangedCollection() {
        _onSelectedChangedCollection.clear();
    }

    public void click() throws Exception {
        _manager.handleOpenCombo();
    }

    /**
     * Bypasses the _hardEnabled and _canBeEnabled checks. It notifies the enabled listener on
     * every call, even when the value is unchanged; a listener exception is passed to
     * ExceptionHandler.
     */
    public void enable(boolean enabled) {
        super.setEnabled(enabled);

        if (_enabledChanged != null) {
            try {
                _enabledChanged.enabledChanged(enabled);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

        }
    }

    @Override
    public List<Binding> getBindings() {
        return _manager.getBindingCollection();
    }

    @Override
    public IControlExtension getControlExtension() {
        return null;
    }

    @Override
    public Unit getControlHeight() {
        Unit result;
        // The measured size is zero before the first measure pass, so the result is then a zero
        // Unit.
        int measuredHeight = getMeasuredHeight();
        int scalePixelLength = DisplayMeasure.getInstance().scaleDipLength(measuredHeight);
        result = new Unit(scalePixelLength);
        return result;
    }

    @Override
    public String getControlIdentifier() {
        // Stored as a view tag under R.id.controlIdentifier; null until setControlIdentifier has
        // been called.
        return (String) getTag(R.id.controlIdentifier);
    }

    public void setControlIdentifier(String value) {
        setTag(R.id.controlIdentifier, value);
    }

    @Override
    public IControl getControlParent() {
        IControl result;
        ViewParent parent = getParent();

        // Returns the parent only if it is itself an IControl; a plain ViewGroup parent gives
        // null.
        if (parent instanceof IControl)
            result = (IControl) parent;
        else
            result = null;

        return result;
    }

    @Override
    public Unit getControlWidth() {
        Unit result;
        int measuredWidth = getMeasuredWidth();
        int scalePixelLength = DisplayMeasure.getInstance().scaleDipLength(measuredWidth);
        result = new Unit(scalePixelLength);
        return result;
    }

    @Override
    public int getGravity() {
        // Reports the label's gravity, not this layout's.
        return _label.getGravity();
    }

    public String getGroupingLevelMapping() {
        return null;
    }

    public void setGroupingLevelMapping(String mapping) {
        /* Nothing to do here for now */
    }

    @Override
    public String getLabelText() {
        // Reads from the manager's control extension, while setLabelText writes to both the label
        // and that extension.
        return _manager.getControlExtension().getLabelText();
    }

    @Override
    public void setLabelText(String value) {
        _label.setText(value);

        _manager.getControlExtension().setLabelText(value);
    }

    @Override
    public ComboBoxManager getManager() {
        return _manager;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    public HashMap<String, Boolean[]> getMultirowListContentVisibilityInfo() {
        return null;
    }

    @Override
    public UUID getObjectId() {
        return _objectId;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        PropertyChangeHandler result = _propertyChangeHandler;
        return result;
    }

    @Override
    public Object getSelectedValue() {
        return _manager.getSelectedObject();
    }

    public void setSelectedValue(Integer value) throws Exception {
        _manager.setSelectedValue(value);
    }

    public Object getValue() throws LibraryException {
        return _value;
    }

    public void setValue(Object value) {
        _value = value;
    }

    @Override
    public void invokeAfterDataSourceLoaded() throws Exception {
        if (_afterDataSourceLoaded != null) {
            _afterDataSourceLoaded.afterDataSourceLoaded();
        }
    }

    @Override
    public void invokeApplyFilter() throws Exception {
        /* Nothing to do here for now */
    }

    @Override
    public void invokeCancelClick() {
        if (_onCancelClikListener != null) {
            _onCancelClikListener.onClick(null);
        }
    }

    @Override
    public PropertyValidation invokeControlValidation(String property, Object value) throws Exception {
        /* Nothing to do here for now */
        return null;
    }

    /**
     * Runs in insertion order; an exception from one listener stops the rest and propagates to the
     * caller.
     */
    @Override
    public void invokeInternalSelectedChangedCollection() throws Exception {
        for (OnSelectedChanged onSelectedChanged : _internalOnSelectedChangedCollection)
            onSelectedChanged.selectedChanged();
    }

    @Override
    public void invokeRefresh() throws Exception {
        if (_onRefresh != null)
            _onRefresh.refresh();
    }

    @Override
    public void invokeSelectedChangedCollection() throws Exception {
        // The field is final and initialized, so the null check always passes; iteration order and
        // exception behaviour match the internal collection.
        if (_onSelectedChangedCollection != null) {
            for (OnSelectedChanged onSelectedChanged : _onSelectedChangedCollection)
                onSelectedChanged.selectedChanged();
        }
    }

    public boolean isDefaultSortEnabled() {
        return _defaultSortEnabled;
    }

    @Override
    public void setDefaultSortEnabled(boolean defaultSortEnabled) {
        _defaultSortEnabled = defaultSortEnabled;
    }

    public boolean isVisible() {
        return getVisibility() == LinearLayout.VISIBLE;
    }

    public void setVisible(boolean visible) {
        // A non-null hard visibility makes this a no-op; hiding uses GONE, so the row also gives
        // up its layout space.
        if (_hardVisible == null) {
            if (visible)
                setVisibility(LinearLayout.VISIBLE);
            else
                setVisibility(LinearLayout.GONE);

            if (_visibleChanged != null) {
                try {
                    _visibleChanged.visibleChanged(visible);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }

            }
        }
    }

    @Override
    public void onPropertyChange(String propertyName, Object propertyValue) {
        if (_propertyChangeHandler != null)
            _propertyChangeHandler.firePropertyChange(propertyName, propertyValue);
    }

    @Override
    public void setBackgroundStyle(ComboBoxStyle style) throws LibraryException {
        // FilterItem is the only style accepted, and accepting it changes nothing; any other style
        // throws a LibraryException with a translated message.
        if (style != ComboBoxStyle.FilterItem) {
            throw new LibraryException(Dictionary.getInstance().translate("3b8e8ba6-3938-4076-a645-3521275236e0",
                    "Nieobsługiwany styl tła.", ContextType.Error));
        }
    }

    public void setCanBeEnabled(boolean canBeEnabled) {
        _canBeEnabled = canBeEnabled;
    }

    @Override
    public void setDialogMode(boolean dialogMode) {
        /* Nothing to do here for now */
    }

    @Override
    public void setEnableClear(boolean enableClear) {
        _clearEnabled = enableClear;
    }

    /**
     * Overrides View.setEnabled, so framework callers are filtered too: the request passes only
     * while no hard value is set and _canBeEnabled is true.
     */
    public void setEnabled(boolean enabled) {
        if (_hardEnabled == null && _canBeEnabled) {
            enable(enabled);
        }
    }

    @Override
    public void setHardEnabled(Boolean hardEnabled) {
        // The lock is cleared first so setEnabled will apply the value, then the value is stored
        // to block later setEnabled calls.
        _hardEnabled = null;
        setEnabled(hardEnabled);
        _hardEnabled = hardEnabled;
    }

    @Override
    public void setHardVisible(Boolean hardVisible) {
        // The value is applied before it is stored, so it takes effect only while _hardVisible is
        // still null; after that, setVisible and this method leave visibility unchanged.
        setVisible(hardVisible);
        _hardVisible = hardVisible;
    }

    @Override
    public void setHideBottomDivider(boolean hideBottomDivider) {
        _divider.setVisibility(hideBottomDivider ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setHideValidation(boolean hideValidation) {
        /* Nothing to do here for now */
    }

    @Override
    @Deprecated
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
    }

    @Override
    @Deprecated
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
    }

    @Override
    public void setMultirowListColumnVisibility(String mapping, boolean isHidden) {
        /* Nothing to do here for now */
    }

    @Override
    public void setMultirowListColumnVisibility(String mapping, boolean isHidden, Boolean isCustomFilter) {
        /* Nothing to do here for now */
    }

    @Override
    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded afterDataSourceLoaded) {
        _afterDataSourceLoaded = afterDataSourceLoaded;
    }

    @Override
    public void setOnApplyFilter(OnApplyFilter onApplyFilter) {
    }

    @Override
    public void setOnControlValidation(OnControlValidation controlValidation) {
        /* Nothing to do here for now */
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    public void setOnRefresh(OnRefresh onRefresh) {
        _onRefresh = onRefresh;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {
        /* Nothing to do here for now */
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    @Override
    public void setOnWindowVisibilityChanged(OnWindowVisibilityChanged windowVisibilityChanged) {
        _windowVisibilityChanged = windowVisibilityChanged;
    }

    @Override
    public void setRequired(boolean required) {
        /* Nothing to do here for now */
    }

    public void setText(CharSequence value) {
        // The restyle in updateView depends on the manager's selected items, not on the text
        // passed here; even null text restyles.
        _displayValue.setText(value);
        updateView();
    }

    public void updateSelectedItems() throws Exception {
        Object selectedObject = _manager.getSelectedObject();
        List<Object> selectedObjectList = _manager.getSelectedObjectList();
        String selectedText = _manager.getSelectedText();
        String contextText = _manager.getContextText();

        // Property changes fire in this fixed order after the text is shown. SelectedValue and
        // SelectedObject both carry the same selected object.
        setText(selectedText);
        onPropertyChange("SelectedValue", selectedObject);
        onPropertyChange("SelectedText", selectedText);
        onPropertyChange("ContextText", contextText);
        onPropertyChange("SelectedObject", selectedObject);
        onPropertyChange("SelectedObjectList", selectedObjectList);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        try {
            if (_windowVisibilityChanged != null) {
                // INVISIBLE and GONE both map to false.
                boolean windowVisible = visibility == View.VISIBLE;

                _windowVisibilityChanged.windowVisibilityChanged(windowVisible);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private Drawable createBackgroundDrawable(Drawable backdropDrawable, Drawable selectorDrawable) {
        // A StateListDrawable uses the first entry whose states match. The pressed-and-not-focused
        // entry must therefore come first, and the empty state set, which matches everything, must
        // come last as the fallback.
        StateListDrawable resultDrawable = new StateListDrawable();
        resultDrawable.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_focused}, selectorDrawable);
        resultDrawable.addState(new int[]{}, backdropDrawable);
        return resultDrawable;
    }

    private void initialize() {
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);
        // The row's minimum is SortRowHeight; the content gets that minus the raw divider height,
        // so content plus divider fill it. If SortRowHeight scales to 100 px, the content minimum
        // is 98 px.
        this.setMinimumHeight(SortRowHeight);

        _divider = new ImageView(_context);
        _divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, SortDividerRowHeight));
        _divider.setImageDrawable(_unselectedDivider);

        LinearLayout content = new LinearLayout(_context);
        content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.setPadding(0, 0, 0, 0);
        content.setMinimumHeight(SortRowHeight - SortDividerRowHeight);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout leftLayout = new LinearLayout(_context);
        // With weight 1 in the horizontal content row, this column takes the width left over after
        // the open icon, spacer and clear button, which wrap their content.
        leftLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
        leftLayout.setPadding(HPadding, 0, 0, 0);
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        leftLayout.setGravity(Gravity.CENTER_VERTICAL);

        _label.setTypeface(Typeface.BOLD);
        _label.setTextColor(Color.BLACK);
        _label.setSingleLine(true);
        // Long labels stay on one line and end in an ellipsis instead of pushing the icons out.
        _label.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout bottomLayout = new LinearLayout(_context);
        bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
        _displayValueImage = new ImageView(_context);
        _displayValueImage.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));
        _displayValueImage.setPadding(0, 0, ImagePadding, 0);
        _displayValue.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        _displayValue.setEllipsize(TextUtils.TruncateAt.END);
        bottomLayout.addView(_displayValueImage);
        bottomLayout.addView(_displayValue);

        leftLayout.addView(_label);
        leftLayout.addView(bottomLayout);

        ImageView actionImage = new ImageView(_context);
        actionImage.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_filter_item_open));
        actionImage.setPadding(HPadding, 0, HPadding, 0);
        actionImage.setScaleType(ImageView.ScaleType.CENTER);
        actionImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        HorizontalSpacer spacer = new HorizontalSpacer(_context);

        _clearImage = new ImageView(_context);
        _clearImage.setBackgroundColor(Color.TRANSPARENT);
        _clearImage.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_filter_item_clear_active));
        _clearImage.setPadding(HPadding, 0, HPadding, 0);
        _clearImage.setScaleType(ImageView.ScaleType.CENTER);
        _clearImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // The clear button has its own listener, so taps on it go to handleClearClicked.
        _clearImage.setOnClickListener(_clearValue);

        content.addView(leftLayout);
        content.addView(actionImage);
        content.addView(spacer);
        content.addView(_clearImage);

        addView(content);
        addView(_divider);

        // Runs updateView once with the manager's initial selection, so visibility, clear icon,
        // divider and background start in a consistent state.
        setText(null);
        // Passes false to the manager only; this view's _clearEnabled field keeps its value.
        _manager.setEnableClear(false);
    }

    private void initializeDividerDrawables() {
        _unselectedDivider = new DividerDrawable();

        // The top and bottom lines of the selected divider share one color; the unselected divider
        // keeps DividerDrawable's own colors.
        int selectedDividerColor = Color.rgb(214, 179, 80);
        _selectedDivider = new DividerDrawable();
        _selectedDivider.setTopLineColor(selectedDividerColor);
        _selectedDivider.setBottomLineColor(selectedDividerColor);
    }

    private void updateView() {
        /* Label */
        List<DataRow> items = _manager.getSelectedItems();
        // True for any non-empty list, not only for exactly one item; the manager must return a
        // list, not null. For example, two selected rows show the value row and the selected
        // divider, and they enable the clear button if _clearEnabled is true.
        boolean singleItemSelected = !(items.isEmpty());
        _displayValue.setVisibility(singleItemSelected ? View.VISIBLE : View.GONE);
        _displayValueImage.setVisibility(singleItemSelected ? View.VISIBLE : View.GONE);

        boolean canBeCleared = _clearEnabled && singleItemSelected;
        _clearImage.setEnabled(canBeCleared);
        // The icon and the enabled flag are set together, so the inactive icon always matches a
        // clear button that ignores taps.
        _clearImage.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(canBeCleared
                ? R.drawable.ico_filter_item_clear_active : R.drawable.ico_filter_item_clear_inactive));

        /* Divider */
        _divider.setImageDrawable(singleItemSelected ? _selectedDivider : _unselectedDivider);

        /* Background */
        if (_backgroundDrawable == null)
            _backgroundDrawable = new ColorDrawable();
        // The ColorDrawable is reused across calls, but the selector and the StateListDrawable are
        // built anew on each update.
        Resources res = _context.getResources();
        _selectorDrawable = res.getDrawable(R.drawable.list_selector_background);
        // Selected rows get the filtered-column fill; otherwise the backdrop is transparent and
        // only the pressed selector shows.
        _backgroundDrawable.setColor(singleItemSelected ? CustomColor.FILTERED_COLUMN_COLOR : Color.TRANSPARENT);
        Drawable backgroundDrawable = createBackgroundDrawable(_backgroundDrawable, _selectorDrawable);
        setBackground(backgroundDrawable);
    }
}
