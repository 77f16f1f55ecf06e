/*
 * Implements a TextView-based selection control that can look like a drop-down combo or a button.
 * It hands selection, bindings, filters and clearing to a ComboBoxManager created for it. Label,
 * focus, enabled, required and validation flags live in the IControlExtension taken from that
 * manager. The view keeps its own listener lists and single callback slots, which the invoke
 * methods fire, and updateSelectedItems turns manager state into displayed text plus
 * property-change notifications. Enabled and visible requests pass through lock fields, and the
 * text color is recomputed from the theme, an optional behavior color and the enabled state.
 */
package zallatia.controls.combobox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBehaviorTextColor;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationState;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.R;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Klasa reprezentujaca kontrolke ComboBox i Button
 */
public class ComboBox extends TextView
        implements IBindingSupport, IValidationInfoSupport, IControlExtensionSupport, IColumnsComponent, IControlContainer, IComboBox, IMargin, IBehaviorTextColor {
    /**
     * Fired only through invokeAfterDataSourceLoaded; null means the call does nothing.
     */
    private OnAfterDataSourceLoaded _afterDataSourceLoaded;
    private OnApplyFilter _applyFilter;
    /**
     * Optional override for the text color. When non-null, updateTextColor uses it in place of
     * _textColor, and setting it back to null restores the plain or theme color.
     */
    private Integer _behaviorTextColor;
    //event
    private IControl.OnEnabledChanged _enabledChanged;
    /**
     * While non-null, setEnabled ignores every call; only setHardEnabled assigns it.
     */
    private Boolean _hardEnabled;
    //zachowania
    private Boolean _hardVisible;

    /**
     * Only stored by setMargin; it reaches the layout when setLayoutParams is next called with
     * MarginLayoutParams, so it must be set before the params are assigned to take effect.
     */
    private OffsetValue _margin;
    @Deprecated
    private Unit _minHeight;
    @Deprecated
    private Unit _minWidth;
    private View.OnClickListener _onCancelClikListener;
    private OnRefresh _onRefresh;
    /**
     * Theme style id from the last setBackgroundStyle call; label styling and both the normal and
     * disabled text-color lookups use it.
     */
    private int _styleId;
    /**
     * Last color passed to setTextColor; updateTextColor falls back to it when the view is enabled
     * and no behavior color is set.
     */
    private int _textColor;
    private IControl.OnVisibleChanged _visibleChanged;
    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;
    private OnControlValidation _onControlValidation;
    private String _groupingLevelMapping;
    /**
     * Internal listeners, de-duplicated on add and left untouched by
     * clearSelectedChangedCollection.
     */
    private final List<OnSelectedChanged> _internalOnSelectedChangedCollection = new ArrayList<>();
    /**
     * Maps a column code to a two-element array {isHidden, canUserFilter}; the second element may
     * be null.
     */
    private final HashMap<String, Boolean[]> _multirowListContentVisibilityInfo = new HashMap<>();
    private final UUID _objectId = UUID.randomUUID();
    /**
     * Public listeners with no duplicate check, so a listener added twice runs twice per
     * invokeSelectedChangedCollection.
     */
    private final List<OnSelectedChanged> _onSelectedChangedCollection = new ArrayList<>();
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    private Object _value;
    /**
     * Flaga mowi o tym czy jest mozliwosc zmiany enabled
     */
    private boolean _canBeEnabled = true;
    /**
     * Only stored and read through isAutomaticFocus/setAutomaticFocus here.
     */
    private boolean _isAutomaticFocus = true;
    private boolean _isEnableClearFlag = true;
    /**
     * Assigned in each constructor only after the TextView super constructor returns, so an
     * overridden method the superclass calls earlier sees null; onCreateDrawableState checks for
     * that and then adds no validation state.
     */
    protected final ComboBoxManager _manager;
    // Rozszerzenie komponentu
    private final IControlExtension _controlExtension;
    /**
     * Layout position ids understood by addInnerControl: 1 routes a control to the filter panel, 2
     * to the action bar, and any other id throws.
     */
    private static final int FILTER_PANEL = 1;
    private static final int ACTION_BAR = 2;
    /**
     * Custom drawable states merged in onCreateDrawableState so a state-list background can show
     * the validation result.
     */
    private static final int[] STATE_INVALID = {R.attr.state_invalid};
    private static final int[] STATE_VALID = {R.attr.state_valid};
    private boolean _defaultSortEnabled;

    /**
     * Each constructor runs the same order: super, manager, extension, initialize. initialize
     * needs both, and setBackgroundStyle inside it can throw LibraryException out of the
     * constructor.
     */
    public ComboBox(Context context) throws LibraryException {
        super(context);
        _manager = new ComboBoxManager(this);
        _controlExtension = getControlExtension();
        initialize();
    }

    public ComboBox(Context context, AttributeSet attrs) throws LibraryException {
        super(context, attrs);
        _manager = new ComboBoxManager(this);
        _controlExtension = getControlExtension();
        initialize();
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyle) throws LibraryException {
        super(context, attrs, defStyle);
        _manager = new ComboBoxManager(this);
        _controlExtension = getControlExtension();
        initialize();
    }

    @Override
    public void addBinding(Binding binding) {
        _manager.addBinding(binding);
    }

    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException {
        // A control whose layout position id is null is silently ignored; a non-null Integer then
        // unboxes into addInnerControl's int parameter.
        Integer layoutPositionId = controlLayoutInfo.getLayoutPositionId();
        Integer index = controlLayoutInfo.getIndex();
        if (layoutPositionId != null) {
            addInnerControl(layoutPositionId, control, index);
        }
    }

    /**
     * Dispatches an inner control by layout position id; the index is kept only for filter items.
     */
    public void addInnerControl(int innerControlLayout, IControl control, Integer index) throws LibraryException {
        switch (innerControlLayout) {
            case FILTER_PANEL:
                FilterDisplayItem businessFilterItem = new FilterDisplayItem(control, index);
                _manager.addBusinessFilter(businessFilterItem);
                break;
            case ACTION_BAR:
                // The control must be a MenuItem here or the cast throws ClassCastException.
                _manager.addActionBarItem((MenuItem) control);
                break;
            default:
                // The exception message is looked up in the Dictionary by key, with the literal as
                // the default text.
                throw new LibraryException(Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
        }
    }

    @Override
    public void addInternalOnSelectedChanged(OnSelectedChanged onSelectedChanged) {
        // Null and an already registered listener are both skipped, so each internal listener
        // fires at most once per invoke.
        if (onSelectedChanged != null && !_internalOnSelectedChangedCollection.contains(onSelectedChanged))
            _internalOnSelectedChangedCollection.add(onSelectedChanged);
    }

    @Override
    public void addOnSelectedChanged(OnSelectedChanged selectedChanged) {
        // Only null is rejected; duplicates are kept.
        if (selectedChanged != null)
            _onSelectedChangedCollection.add(selectedChanged);
    }

    @Override
    public void afterLostFocus() {
        _controlExtension.setStateFocused(this, false);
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

    public void clearSelection() throws Exception {
        if (_manager != null) {
            _manager.clearSelection();
        }
    }

    @Override
    public void click() throws Exception {
        // The extension's focus flag is cleared before the manager opens the selection.
        _controlExtension.setFocused(false);
        _manager.handleOpenCombo();
    }

    /**
     * Sets the real view enabled state without checking _hardEnabled or _canBeEnabled; setEnabled
     * and setCanBeEnabled go through it after applying those rules.
     */
    public void enable(boolean enabled) {
        super.setEnabled(enabled);

        // Must follow super.setEnabled, because updateTextColor reads isEnabled to choose between
        // the normal and disabled colors.
        updateTextColor();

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

    public String getContextText() {
        return _manager.getContextText();
    }

    public void setContextText(String value) {
        _manager.setContextText(value);
    }

    @Override
    public IControlExtension getControlExtension() {
        return _manager.getControlExtension();
    }

    @Override
    public Unit getControlHeight() {
        // Measured size is 0 until the view has been measured; the pixel value is converted with
        // scaleDipLength.
        int measuredHeight = this.getMeasuredHeight();
        int scaledHeight = DisplayMeasure.getInstance().scaleDipLength(measuredHeight);
        return new Unit(scaledHeight);
    }

    @Override
    public String getControlIdentifier() {
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String id) {
        // Stored both as a view tag and in the manager; getControlIdentifier reads only the tag.
        setTag(R.id.controlIdentifier, id);
        _manager.setControlIdentifier(id);
    }

    @Override
    public IControl getControlParent() {
        ViewParent parent = this.getParent();
        // No parent, or a parent that is not an IControl, yields null.
        if (parent instanceof IControl)
            return (IControl) parent;
        else
            return null;
    }

    @Override
    public Unit getControlWidth() {
        int measuredWidth = this.getMeasuredWidth();
        int scaledWidth = DisplayMeasure.getInstance().scaleDipLength(measuredWidth);
        return new Unit(scaledWidth);
    }

    @Override
    public String getGroupingLevelMapping() {
        return _groupingLevelMapping;
    }

    @Override
    public void setGroupingLevelMapping(String groupingLevelMapping) {
        _groupingLevelMapping = groupingLevelMapping;
    }

    @Override
    public String getLabelText() {
        return _controlExtension.getLabelText();
    }

    @Override
    public void setLabelText(String text) {
        // Styled with the current _styleId, so the label follows the style chosen by the last
        // setBackgroundStyle.
        _controlExtension.setLabelText(text, _styleId, ControlType.ComboBox);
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

    @Override
    public HashMap<String, Boolean[]> getMultirowListContentVisibilityInfo() {
        return _multirowListContentVisibilityInfo;
    }

    @Override
    public String getNotificationInfo() {
        return _controlExtension.getNotificationInfo();
    }

    @Override
    public void setNotificationInfo(String notification) {
        _controlExtension.setNotificationInfo(notification);
    }

    @Override
    public UUID getObjectId() {
        return _objectId;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        // Always null; this control supplies no activity-state callback.
        return null;
    }

    public OnRefresh getOnRefresh() {
        return _onRefresh;
    }

    @Override
    public void setOnRefresh(OnRefresh onRefresh) {
        _onRefresh = onRefresh;
    }

    public List<OnSelectedChanged> getOnSelectedChangedCollection() {
        // Returns the list itself, so a caller's changes alter which listeners
        // invokeSelectedChangedCollection runs.
        return _onSelectedChangedCollection;
    }

    public PropertyChangeHandler getPropertyChangeHandler() {
        return _propertyChangeHandler;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
    }

    @Override
    public List<DataRow> getSelectedItems() {
        return _manager.getSelectedItems();
    }

    public Object getSelectedObject() {
        return _manager.getSelectedObject();
    }

    /**
     * Delegates to the same manager call as setSelectedValue.
     */
    public void setSelectedObject(Integer value) throws Exception {
        _manager.setSelectedValue(value);
    }

    public List<Object> getSelectedObjectList() {
        return _manager.getSelectedObjectList();
    }

    public void setSelectedObjectList(ArrayList<Object> value) throws Exception {
        _manager.setSelectedObjectList(value);
    }

    public String getSelectedText() {

        // Returns what is displayed, which is the label text instead of the selection when the
        // manager has show-always-label on (see updateSelectedItems).
        CharSequence chars = this.getText();
        return chars.toString();
    }

    /**
     * Does nothing; the displayed text comes from updateSelectedItems.
     */
    public void setSelectedText(String value) {

    }

    @Override
    public Object getSelectedValue() {
        return getSelectedObject();
    }

    @Override
    public void setSelectedValue(Integer value) throws Exception {
        _manager.setSelectedValue(value);
    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        List<PropertyValidation> validationInfo;
        // Validation is skipped, giving an empty list, when the extension has it disabled or the
        // view is not VISIBLE (INVISIBLE counts as hidden too).
        if (_controlExtension.isValidationEnabled() && this.isVisible()) {
            validationInfo = _manager.getValidationInfo();
        } else {
            validationInfo = new ArrayList<>();
        }
        return validationInfo;
    }

    @Override
    public IControl getValidationView() {
        return _controlExtension.getValidationView();
    }

    @Override
    public void setValidationView(IControl view) {
        _controlExtension.setValidationView(view);
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {

        // Plain storage; it is unrelated to the selection, which getSelectedValue reads from the
        // manager.
        _value = value;
    }

    @Override
    public void invokeAfterDataSourceLoaded() throws Exception {
        if (_afterDataSourceLoaded != null)
            _afterDataSourceLoaded.afterDataSourceLoaded();
    }

    @Override
    public void invokeApplyFilter() throws Exception {
        if (_applyFilter != null)
            _applyFilter.applyFilter();
    }

    @Override
    public void invokeCancelClick() {
        // The listener receives null as its View argument.
        if (_onCancelClikListener != null)
            _onCancelClikListener.onClick(null);
    }

    @Override
    public PropertyValidation invokeControlValidation(String property, Object newValue) throws Exception {
        // Clears the focus flag, then returns the validator's result, or null when no validator is
        // registered.
        _controlExtension.setFocused(false);
        return _onControlValidation != null ? _onControlValidation.validateControlProperty(this, property, newValue) : null;
    }

    @Override
    public void invokeInternalSelectedChangedCollection() throws Exception {
        // An exception from one listener propagates and stops the rest from running.
        for (OnSelectedChanged selectedChanged : _internalOnSelectedChangedCollection) {
            selectedChanged.selectedChanged();
        }
    }

    @Override
    public void invokeRefresh() throws Exception {
        if (_onRefresh != null)
            _onRefresh.refresh();
    }

    @Override
    public void invokeSelectedChangedCollection() throws Exception {
        // Runs listeners in insertion order; an exception from one propagates and skips the
        // remaining ones.
        if (_onSelectedChangedCollection != null) {
            for (OnSelectedChanged onSelectedChanged : _onSelectedChangedCollection) {
                onSelectedChanged.selectedChanged();
            }
        }
    }

    public boolean isAutomaticFocus() {
        return _isAutomaticFocus;
    }

    public void setAutomaticFocus(boolean isAutomaticFocus) {
        _isAutomaticFocus = isAutomaticFocus;
    }

    /**
     * Określa czy włączone jest domyślne sortowanie
     */
    @Override
    public boolean isDefaultSortEnabled() {
        return _defaultSortEnabled;
    }

    @Override
    public void setDefaultSortEnabled(boolean defaultSortEnabled) {
        this._defaultSortEnabled = defaultSortEnabled;
    }

    @Override
    public boolean isDialogMode() {
        return _controlExtension.isDialogMode();
    }

    @Override
    public void setDialogMode(boolean dialogMode) {
        _controlExtension.setDialogMode(dialogMode);
    }

    public boolean isEnableClearFlag() {
        return _isEnableClearFlag;
    }

    @Override
    public boolean isHideValidation() {
        return _controlExtension.isHideValidation();
    }

    @Override
    public void setHideValidation(boolean hideValidation) {
        _controlExtension.setHideValidation(hideValidation);
    }

    @Override
    public boolean isRequired() {
        return _controlExtension.isRequired();
    }

    @Override
    public void setRequired(boolean mandatory) {
        // Ignored while the manager has a non-null hard-required value; a null manager lets the
        // value through.
        if (_manager == null || _manager.isHardRequired() == null)
            _controlExtension.setRequired(mandatory);
    }

    @Override
    public boolean isVisible() {
        // Only VISIBLE counts; INVISIBLE and GONE both report false.
        return this.getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // Ignored entirely while _hardVisible is non-null. Hiding uses GONE, so the view also
        // gives up its layout space.
        if (_hardVisible == null) {
            if (visible)
                this.setVisibility(VISIBLE);
            else
                this.setVisibility(GONE);

            // Keeps the extension's visible flag in step with the view's visibility.
            if (_manager != null && _controlExtension != null){
                IControlExtension menager = _manager.getControlExtension();
                menager.setVisible(visible);
            }

            // The listener gets the requested value; its exceptions go to ExceptionHandler.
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
    public void onError(Object message) throws Exception {
        // Marks the control focused, then runs performClick, which calls the view's click listener
        // if one is set.
        _controlExtension.setStateFocused(this, true);
        performClick();
    }

    @Override
    public void onPropertyChange(String propertyName, Object value) {
        if (_propertyChangeHandler != null)
            _propertyChangeHandler.firePropertyChange(propertyName, value);
    }

    @Override
    public void removeControl(IControl control){}

    @Override
    public void setBackgroundStyle(ComboBoxStyle comboBoxStyle) throws LibraryException {

        Resources resources = this.getContext().getResources();
        // _styleId is updated before any drawable is built, so later text-color and label lookups
        // use this style.
        _styleId = comboBoxStyle.getValue();
        ControlStyle style = ThemeManager.getInstance().getControlStyle(ControlType.ComboBox, _styleId);
        Drawable drawable;
        // Button and SequenceWithChoice get the button drawable, ComboBox and FilterItem get the
        // combo drawable, and any other value throws.
        switch (comboBoxStyle) {
            case Button:
            case SequenceWithChoice:
                drawable = ComboStyleFactory.createButtonStyle(style, resources);
                break;
            case ComboBox:
            case FilterItem:
                drawable = ComboStyleFactory.createComboStyle(style, resources);
                break;
            default:
                String description = Dictionary.getInstance().translate("86f77126-e123-46b0-abaa-8cebeed89a7b", "Błąd w konfiguracji kontrolki.", ContextType.UserMessage);
                // The user sees the translated generic message; the second argument names the
                // offending style value.
                throw new LibraryException(description, "Niepoprawny typ tła comboboxa: " + comboBoxStyle.toString());
        }

        this.setBackground(drawable);

        // Horizontal padding comes from the theme's Normal state only when the theme is in use,
        // scaled with scalePixelLength; top and bottom padding become 0.
        if (CustomColor.USE_THEME) {
            Integer leftPadding = (Integer) style.getProperty(PropertyType.LeftPadding, ControlState.Normal);
            Integer rightPadding = (Integer) style.getProperty(PropertyType.RightPadding, ControlState.Normal);
            this.setPadding(DisplayMeasure.getInstance().scalePixelLength(leftPadding), 0, DisplayMeasure.getInstance().scalePixelLength(rightPadding), 0);
        }


    }

    @Override
    public void setBehaviorTextColor(Integer rgb) {
        // Applied at once, so the displayed color reflects the override in both enabled and
        // disabled states.
        _behaviorTextColor = rgb;
        updateTextColor();
    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
        // Because setEnabled records the requested value in the extension even while this flag is
        // false, re-allowing restores it. Example: setCanBeEnabled(false), setEnabled(true) leaves
        // the view disabled; setCanBeEnabled(true) then reads true and enables it.
        _canBeEnabled = canBeEnabled;
        if (_canBeEnabled)
            enable(_controlExtension.getEnabled());
        else
            enable(false);
    }

    @Override
    public void setEnableClear(boolean enableClear) {
        // The manager is updated before the local flag that isEnableClearFlag reports.
        setManagerEnableClear(enableClear);
        _isEnableClearFlag = enableClear;
    }

    @Override
    public void setEnableValidation(boolean enable) {
        if (_manager != null) {
            // The flag lives in the manager's extension, which isValidationEnabled in
            // getValidationInfo reads.
            IControlExtension menager = _manager.getControlExtension();
            menager.setValidationEnabled(enable);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The requested value is always recorded in the extension, but it reaches the view only
        // while _canBeEnabled is true.
        if (_hardEnabled == null) {
            _controlExtension.setEnabled(enabled);

            if (_canBeEnabled)
                enable(enabled);
        }
    }

    @Override
    public void setHardEnabled(Boolean hardEnabled) {
        // The lock is cleared first because setEnabled does nothing while _hardEnabled is set;
        // after the value is applied it is stored, locking later setEnabled calls.
        _hardEnabled = null;
        setEnabled(hardEnabled);
        _hardEnabled = hardEnabled;
    }

    @Override
    public void setHardRequired(Boolean isHardRequired) {
        _manager.setHardRequired(isHardRequired);
    }

    @Override
    public void setHardVisible(Boolean hardVisible) {
        // Applies the value through setVisible, then stores it so later setVisible calls are
        // ignored while it is non-null.
        setVisible(hardVisible);

        _hardVisible = hardVisible;
    }

    @Override
    public void setHideBottomDivider(boolean booleanValue) {

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {

        // The stored margin overwrites any margins already in the params; params without margin
        // support pass through unchanged.
        if (_margin != null && params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
        }

        super.setLayoutParams(params);
    }

    public void setManagerEnableClear(boolean enableClear) {
        _manager.setEnableClear(enableClear);
    }

    @Override
    public void setMargin(OffsetValue margin) {
        _margin = margin;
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
    public void setMultirowListColumnVisibility(String codeColumn, boolean isHidden) {
        // Records nothing when the manager is missing; the user-filter entry is stored as null,
        // and an existing entry for the same column is replaced.
        if (_manager != null) {
            Boolean isUserFilter = null;
            Boolean[] filterTable = {isHidden, isUserFilter};
            _multirowListContentVisibilityInfo.put(codeColumn, filterTable);
        }
    }

    @Override
    public void setMultirowListColumnVisibility(String codeColumn, boolean isHidden, Boolean canUserFilter) {
        if (_manager != null) {
            // Same as the two-argument form but keeps the given canUserFilter, which may be null.
            Boolean[] filterTable = {isHidden, canUserFilter};
            _multirowListContentVisibilityInfo.put(codeColumn, filterTable);
        }
    }

    @Override
    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded afterDataSourceLoaded) {
        _afterDataSourceLoaded = afterDataSourceLoaded;
    }

    @Override
    public void setOnApplyFilter(OnApplyFilter onApplyFilter) {
        _applyFilter = onApplyFilter;
    }

    public void setOnCancelClikListener(View.OnClickListener onCancelClikListener) {
        _onCancelClikListener = onCancelClikListener;
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {
        _onControlValidation = onControlValidation;
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    /**
     * Brak wykorzystania
     */
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {

    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    @Override
    public void setOnWindowVisibilityChanged(IControl.OnWindowVisibilityChanged windowVisibilityChanged) {
        _windowVisibilityChanged = windowVisibilityChanged;
    }

    @Override
    public void setTextColor(int color) {
        // Remembered so updateTextColor can restore it after the view is re-enabled or the
        // behavior color is cleared.
        super.setTextColor(color);
        _textColor = color;
    }

    public void setTypeface(int style) {
        // Uses the font FontManager returns for the style constant, such as Typeface.BOLD in
        // initialize.
        super.setTypeface(FontManager.getInstance().getFont(style));
    }

    @Override
    public void updateSelectedItems() throws LibraryException {
        // All values are read before setText, so the notifications below carry the manager's state
        // as it was at the start of the call.
        Object selectedValue = _manager.getSelectedObject();
        List<Object> selectedObjectList = _manager.getSelectedObjectList();
        String selectedText = _manager.getSelectedText();
        String hintText = _manager.getContextText();

        // With the manager's show-always-label option the label stays visible and the selection is
        // reported only through property changes.
        if (_manager.isShowAlwaysLabelTextInComboBox()) {
            setText(getLabelText());
        } else {
            setText(selectedText);
        }
        // SelectedValue and SelectedObject are both fired with the same manager object.
        onPropertyChange("SelectedValue", selectedValue);
        onPropertyChange("SelectedText", selectedText);
        onPropertyChange("ContextText", hintText);
        onPropertyChange("SelectedObject", selectedValue);
        onPropertyChange("SelectedObjectList", selectedObjectList);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {

        // Baseline state, returned unchanged when there is no manager or validation is not
        // supported.
        int[] state = super.onCreateDrawableState(extraSpace);

        if (_manager != null) {
            boolean supportValidation = supportValidation();
            if (supportValidation) {
                ValidationState validationState = _controlExtension.getValidationState();
                switch (validationState) {
                    case Invalid:
                        // One extra slot is reserved for the custom state that mergeDrawableStates
                        // adds next.
                        state = super.onCreateDrawableState(extraSpace + 1);
                        state = mergeDrawableStates(state, STATE_INVALID);
                        break;
                    case Valid:
                        state = super.onCreateDrawableState(extraSpace + 1);
                        state = mergeDrawableStates(state, STATE_VALID);
                        break;
                    // Any other validation state yields the plain state with no custom entry.
                    default:
                        state = super.onCreateDrawableState(extraSpace);
                }
            }
        }
        return state;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        try {
            if (_windowVisibilityChanged != null) {
                // Only VISIBLE maps to true; INVISIBLE and GONE both report false.
                boolean visible = visibility == VISIBLE;
                _windowVisibilityChanged.windowVisibilityChanged(visible);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Picks the displayed text color from the enabled state, the optional behavior color, the last
     * plain color and the theme.
     */
    void updateTextColor() {

        boolean enabled = isEnabled();
        int textColor;
        // When enabled, the behavior color wins over _textColor. When disabled, the theme's
        // Disabled color for _styleId is used, or the behavior color with bit 31 flipped:
        // 0xFF336699 + Integer.MIN_VALUE wraps to 0x7F336699, dropping alpha from 255 to 127.
        if (enabled)
            textColor = (_behaviorTextColor == null) ? _textColor : _behaviorTextColor;
        else
            // dla wyłączonej kontrolki kolor zachowania ma odwrócony najstarszy bit kanału alfa
            textColor = (_behaviorTextColor == null) ? (int) ThemeManager.getInstance().getControlStyle(ControlType.ComboBox, _styleId).getProperty(PropertyType.TextColor, ControlState.Disabled) : (_behaviorTextColor + Integer.MIN_VALUE);

        // Calls the superclass directly so _textColor is not overwritten by the computed color.
        super.setTextColor(textColor);
    }

    /**
     * The order matters: setBackgroundStyle sets _styleId before the Normal text color is read for
     * that style, and setDialogMode needs _controlExtension already assigned.
     */
    private void initialize() throws LibraryException {
        this.setMinimumHeight(ControlsConstant.MinimumNormalControlHeight);
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setBackgroundStyle(ComboBoxStyle.ComboBox);
        this.setTypeface(Typeface.BOLD);
        this.setTextColor((int) ThemeManager.getInstance().getControlStyle(ControlType.ComboBox, _styleId).getProperty(PropertyType.TextColor, ControlState.Normal));
        // Lets the view run its own drawing pass; a TextView could otherwise skip onDraw.
        this.setWillNotDraw(false);
        this.setDialogMode(true);
    }

    /**
     * Validation needs the manager's support flag and validation not hidden; a null extension
     * counts as not hidden.
     */
    private boolean supportValidation() {
        return _manager.isSupportValidation() && (_controlExtension == null || !_controlExtension.isHideValidation());
    }
}
