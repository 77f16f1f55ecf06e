/*
 * Builds a multi-selection combo box as a vertical LinearLayout with four children. A top panel
 * holds an inner ComboBox switched to multi-choice, then come a separator, a ChoiceList of the
 * currently selected rows, and a bottom panel with a clear button. Selection, bindings,
 * validation, data source and the control extension all live in the inner combo's ComboBoxManager,
 * which this view reaches through getManager and mostly forwards to. When the inner combo reports
 * a change, updateSelectedItems rereads the manager's selected rows, rebuilds the list adapter and
 * fires a "SelectedObjectList" property change. Item deletion and the clear button edit the
 * manager's data source and run the same refresh.
 */
package zallatia.controls.combobox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnControlValidation;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationState;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.buttons.Button;
import zallatia.controls.choicelist.ChoiceList;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * A LinearLayout that acts as a control container, binding and validation source. Its own fields
 * mostly hold callbacks and UI parts, while selection state is read from the inner combo's
 * manager.
 */
public class ComboBoxMulti extends LinearLayout implements IBindingSupport, IValidationInfoSupport, IControlExtensionSupport, IColumnsComponent, IControlContainer, IComboBox {

    /**
     * Used as the outer view's padding and as the negative inset applied to the border drawable's
     * bounds in setupBackgrounds.
     */
    private static final int BORDER_MARGIN = 1;
    /**
     * Inner inset of the rounded border ring, so the visible border line is this many pixels
     * thick.
     */
    private static final int BORDER_WIDTH = 1;
    /**
     * Minimum height of the bottom panel, so it keeps a visible strip even while the clear button
     * is hidden.
     */
    private static final int BOTTOM_PANEL_MIN_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(15);
    private static final int CLEAR_BUTTON_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
    /**
     * Clear button caption, resolved through the Dictionary with the literal as fallback text.
     */
    private static final String CLEAR_TEXT = Dictionary.getInstance().translate("afd9b40f-80ac-4af6-b903-62692e36cf19", "Wyczyść", ContextType.UserMessage);
    private static final float CORNER_RADIUS = DisplayMeasure.getInstance().scalePixelLength(7.5f);
    /**
     * The only layout position id that addInnerControl accepts; controls placed there become
     * business filters.
     */
    private static final int FILTER_PANEL = 1;
    private static final int HEADER_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);
    private static final int SEPARATOR_FIRST_COLOR = Color.rgb(183, 188, 198);
    private static final int SEPARATOR_SECOND_COLOR = Color.rgb(255, 255, 255);
    /**
     * Selected-item count at which the clear button appears. With 2 selected rows it stays GONE,
     * and with 3 or more it is VISIBLE.
     */
    private static final int SHOW_CLEAR_BUTTON_ELEMENTS_LIMIT = 3;
    /**
     * Custom drawable states merged by onCreateDrawableState and matched by the state lists built
     * in createBackgroundDrawable.
     */
    private static final int[] STATE_INVALID = {R.attr.state_invalid};
    private static final int[] STATE_VALID = {R.attr.state_valid};

    /**
     * Internal selection listeners. Unlike the public collection, nulls and duplicates are
     * rejected here.
     */
    private final List<OnSelectedChanged> _internalOnSelectedChangedCollection = new ArrayList<>();
    /**
     * Maps a business mapping to a two-element array of {isHidden, canUserFilter}, where the
     * second element may be null. The getter returns this same live map.
     */
    private final HashMap<String, Boolean[]> _multirowListContentVisibilityInfo = new HashMap<>();
    /**
     * Set as the inner combo's hard label text in createSelectCombo.
     */
    protected final static String SelectText = Dictionary.getInstance().translate("ad9d71da-fdb8-4844-a3ca-c373689ecbb2", "Wybierz", ContextType.UserMessage);

    @Deprecated
    private Unit _minWidth;

    @Deprecated
    private Unit _minHeight;

    /**
     * Random identity fixed for the lifetime of this instance and returned by getObjectId.
     */
    private final UUID _objectId = UUID.randomUUID();
    protected Button _clearButton;
    private OnControlValidation _onControlValidation;
    /**
     * Holds whatever setValue received; it is independent of the manager's selection.
     */
    private Object _value;
    private final List<OnSelectedChanged> _onSelectedChangedCollection = new ArrayList<>();
    private IControl.OnVisibleChanged _visibleChanged;
    private IControl.OnEnabledChanged _enabledChanged;
    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;
    /**
     * Hard visibility override; null means no override, and any non-null value makes setVisible do
     * nothing.
     */
    private Boolean _hardVisible;
    /**
     * Hard enabled override; null means no override, and any non-null value makes setEnabled do
     * nothing.
     */
    private Boolean _hardEnabled;
    protected VerticalSpacer _firstSeparator;
    private Label _titleLabel;

    /**
     * Cross icon for the clear button. It must be loaded before createClearButton runs, which
     * initialize guarantees.
     */
    private Drawable _cross;
    private Panel _topPanel;
    protected ComboBox _selectCombo;

    protected Panel _bottomPanel;

    /**
     * Property-change handler bound to this view; onPropertyChange and both handler getters use
     * this single instance.
     */
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    protected ChoiceList _selectedItemsList;
    protected ComboBoxMultiAdapter _selectedItemsAdapter;
    /**
     * Registered on the inner combo. It rebuilds the selected list first and then notifies
     * external listeners, so those listeners already see the refreshed list.
     */
    protected final OnSelectedChanged _selectedChanged = new OnSelectedChanged() {
        @Override
        public void selectedChanged() throws Exception {
            handleSelectItems();
            invokeSelectedChangedCollection();
        }
    };
    private OnApplyFilter _applyFilter;
    protected OnAfterDataSourceLoaded _afterDataSourceLoaded;
    private OnRefresh _onRefresh;
    private boolean _defaultSortEnabled;
    /**
     * Clear-button listener. Because OnClickListener cannot throw, failures are passed to
     * ExceptionHandler instead of propagating.
     */
    private final View.OnClickListener _clearClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleClearClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Item click from the selected-items adapter. The reported itemId is treated as the row's
     * value id and deleted from the manager's selection.
     */
    protected final AdapterView.OnItemClickListener _itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
            try {
                handleItemDelete(itemId);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Taken from the manager in the constructor after initialize has created the inner combo, so
     * it is null while initialize runs.
     */
    protected final IControlExtension _controlExtension;
    /**
     * When false, enable(false) is forced regardless of requested or stored enabled state.
     */
    private boolean _canBeEnabled = true;
    /**
     * Opens the inner combo when it is clicked; exceptions are routed to ExceptionHandler.
     */
    protected final View.OnClickListener _comboClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                handleComboClick();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    public ComboBoxMulti(Context context) throws Exception {
        this(context, null);
    }

    /**
     * Order matters: initialize creates the inner combo that getControlExtension reads through,
     * and setDialogMode needs _controlExtension to be assigned.
     */
    public ComboBoxMulti(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        initialize(context);
        _controlExtension = getControlExtension();
        setDialogMode(true);
    }

    @Override
    public void addBinding(Binding binding) {
        this.getManager().addBinding(binding);
    }

    /**
     * A null layout position is ignored silently; otherwise the control goes to addInnerControl,
     * which throws for unknown positions.
     */
    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException {
        Integer position = controlLayoutInfo.getLayoutPositionId();
        Integer ordinal = controlLayoutInfo.getIndex();
        if (position != null) {
            this.addInnerControl(position, control, ordinal);
        }
    }

    /**
     * Only FILTER_PANEL is accepted. The control and its ordinal are wrapped in a
     * FilterDisplayItem and registered with the manager as a business filter. Any other index
     * throws a LibraryException with a translated message.
     */
    public void addInnerControl(int index, IControl control, Integer ordinal) throws LibraryException {
        switch (index) {
            case FILTER_PANEL:
                FilterDisplayItem businessFilterItem = new FilterDisplayItem(control, ordinal);
                this.getManager().addBusinessFilter(businessFilterItem);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
        }
    }

    /**
     * Null and already-registered listeners are skipped, so each listener runs at most once per
     * notification.
     */
    @Override
    public void addInternalOnSelectedChanged(OnSelectedChanged onSelectedChanged) {
        if (onSelectedChanged != null && !this._internalOnSelectedChangedCollection.contains(onSelectedChanged)) {
            this._internalOnSelectedChangedCollection.add(onSelectedChanged);
        }
    }

    /**
     * Null is skipped, but duplicates are kept, so a listener added twice runs twice on every
     * change.
     */
    @Override
    public void addOnSelectedChanged(OnSelectedChanged selectedChanged) {
        if (selectedChanged != null) {
            this._onSelectedChangedCollection.add(selectedChanged);
        }
    }

    @Override
    public void afterLostFocus() {

    }

    @Override
    public void clear() {

    }

    @Override
    public void clearBindings() {
        this.getManager().clearBindingCollection();
    }

    @Override
    public void clearSelectedChangedCollection() {
        this._onSelectedChangedCollection.clear();
    }

    /**
     * Opens the dropdown through the manager rather than through a view click.
     */
    @Override
    public void click() throws Exception {
        this.getManager().handleOpenCombo();
    }

    @Override
    public List<Binding> getBindings() {
        List<Binding> result = this.getManager().getBindingCollection();
        return result;
    }

    public String getContextText() {
        String result = this.getManager().getContextText();
        return result;
    }


    public void setContextText(String value) {
        this.getManager().setContextText(value);
    }

    @Override
    public IControlExtension getControlExtension() {
        IControlExtension result = this.getManager().getControlExtension();
        return result;
    }


    /**
     * Measured height converted from pixels to dips. It is 0 before the first measure pass.
     */
    @Override
    public Unit getControlHeight() {
        int measuredHeight = this.getMeasuredHeight();
        int scaleDipLength = DisplayMeasure.getInstance().scaleDipLength(measuredHeight);
        Unit result = new Unit(scaleDipLength);
        return result;
    }

    @Override
    public String getControlIdentifier() {
        // Identifier is stored as a view tag under R.id.controlIdentifier and cast back to String.
        String result = (String) this.getTag(R.id.controlIdentifier);
        return result;
    }

    @Override
    public void setControlIdentifier(String id) {
        this.setTag(R.id.controlIdentifier, id);
    }

    /**
     * Returns the parent only when it implements IControl; a plain ViewGroup parent yields null.
     */
    @Override
    public IControl getControlParent() {
        IControl result = null;
        ViewParent parent = this.getParent();
        if (parent instanceof IControl) {
            IControl parentAsControl = (IControl) parent;
            result = parentAsControl;
        }
        return result;
    }

    /**
     * Measured width converted from pixels to dips. It is 0 before the first measure pass.
     */
    @Override
    public Unit getControlWidth() {
        int measuredWidth = this.getMeasuredWidth();
        int scaleDipLength = DisplayMeasure.getInstance().scaleDipLength(measuredWidth);
        Unit result = new Unit(scaleDipLength);
        return result;
    }


    @Override
    public int getGravity() {
        return Gravity.NO_GRAVITY;
    }

    @Override
    public String getGroupingLevelMapping() {
        return null;
    }

    @Override
    public void setGroupingLevelMapping(String value) {
        return;
    }

    /**
     * Converts selected data rows into list rows, all marked selected. A row is used only when
     * both mappings are set and its value reads as an integer; otherwise it is skipped. For
     * example, rows with values 4, null and 9 give two ChoiceListRows, and the change event
     * carries [4, 9]. The "SelectedObjectList" event fires even for an empty input, carrying an
     * empty list. values must not be null.
     */
    public List<ChoiceListRow> getItemsList(List<DataRow> values) {
        List<ChoiceListRow> itemsList = new ArrayList<ChoiceListRow>();
        List<Object> selectedValueCollection = new ArrayList<Object>();
        if (!values.isEmpty()) {
            Iterator<DataRow> sourceIterator = values.iterator();
            String displayMapping = this.getManager().getDisplayValueMapping();
            String valueMapping = this.getManager().getValueMapping();

            while (sourceIterator.hasNext()) {
                DataRow row = sourceIterator.next();
                if (displayMapping != null && valueMapping != null) {
                    Integer value = row.getValueAsInt(valueMapping);
                    if (value != null) {
                        String text = row.getValueAsString(displayMapping);
                        ChoiceListRow choiceListRow = new ChoiceListRow(value, text);
                        choiceListRow.setSelected(true);
                        itemsList.add(choiceListRow);
                        selectedValueCollection.add(value);
                    }
                }
            }
        }

        this.onPropertyChange("SelectedObjectList", selectedValueCollection);
        return itemsList;
    }

    @Override
    public String getLabelText() {
        // Read from the control extension, while setLabelText writes to the inner combo.
        String result = _controlExtension.getLabelText();
        return result;
    }

    @Override
    public void setLabelText(String text) {
        _selectCombo.setLabelText(text);
    }

    /**
     * Every delegated call goes through the inner combo, so this needs _selectCombo to exist,
     * which createTopPanel ensures during initialize.
     */
    @Override
    public ComboBoxManager getManager() {
        return _selectCombo.getManager();
    }

    @Deprecated
    @Override
    public Unit getMinHeightAsUnit() {
        return this._minHeight;
    }

    @Deprecated
    @Override
    public Unit getMinWidthAsUnit() {
        return this._minWidth;
    }

    /**
     * Returns the internal map itself, so callers' edits change what this view reports.
     */
    @Override
    public HashMap<String, Boolean[]> getMultirowListContentVisibilityInfo() {
        return this._multirowListContentVisibilityInfo;
    }

    @Override
    public String getNotificationInfo() {
        String result = this._controlExtension.getNotificationInfo();
        return result;
    }


    @Override
    public void setNotificationInfo(String notification) {
        this._controlExtension.setNotificationInfo(notification);
    }


    @Override
    public UUID getObjectId() {
        return this._objectId;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    public PropertyChangeHandler getPropertyChangeHandler() {
        return this._propertyChangeHandler;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        PropertyChangeHandler result = this._propertyChangeHandler;
        return result;
    }

    public ComboBox getSelectCombo() {
        return _selectCombo;
    }

    @Override
    public List<DataRow> getSelectedItems() {
        List<DataRow> result = this.getManager().getSelectedItems();
        return result;
    }

    /**
     * Takes raw value objects rather than DataRow instances and forwards them as the manager's
     * selected object list.
     */
    public void setSelectedItems(ArrayList<Object> dataRow) throws Exception {
        this.setSelectedObjectList(dataRow);
    }

    public Object getSelectedObject() {
        Object result = this.getManager().getSelectedObject();
        return result;
    }

    public void setSelectedObject(Integer value) throws Exception {
        this.getManager().setSelectedValue(value);
    }

    public List<Object> getSelectedObjectList() {
        List<Object> result = this.getManager().getSelectedObjectList();
        return result;
    }

    public void setSelectedObjectList(ArrayList<Object> value) throws Exception {
        this.getManager().setSelectedObjectList(value);
    }

    public String getSelectedText() {
        return this.getManager().getSelectedText();
    }

    public void setSelectedText(String value) {
        return;
    }

    /**
     * Same as getSelectedObject, which reads the manager's single selected object.
     */
    @Override
    public Object getSelectedValue() {
        Object result = this.getSelectedObject();
        return result;
    }

    @Override
    public void setSelectedValue(Integer value) throws Exception {
        this.getManager().setSelectedValue(value);
    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        List<PropertyValidation> result;
        if (this._controlExtension.isValidationEnabled()) {
            result = this.getManager().getValidationInfo();
        } else {
            result = new ArrayList<PropertyValidation>();
        }
        return result;
    }


    @Override
    public IControl getValidationView() {
        IControl result = this._controlExtension.getValidationView();
        return result;
    }

    @Override
    public void setValidationView(IControl view) {
        this._controlExtension.setValidationView(view);
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        this._value = value;
    }

    /**
     * No-op when no callback is registered; the same holds for invokeApplyFilter and
     * invokeRefresh.
     */
    @Override
    public void invokeAfterDataSourceLoaded() throws Exception {
        if (this._afterDataSourceLoaded != null) {
            this._afterDataSourceLoaded.afterDataSourceLoaded();
        }
    }

    @Override
    public void invokeApplyFilter() throws Exception {
        if (this._applyFilter != null) {
            this._applyFilter.applyFilter();
        }
    }

    @Override
    public void invokeCancelClick() {

    }

    /**
     * Returns null when no validator is registered; otherwise the validator receives this view,
     * the property name and the value.
     */
    @Override
    public PropertyValidation invokeControlValidation(String propertyName, Object propertyValue) throws Exception {
        PropertyValidation result;
        if (_onControlValidation != null) {
            result = _onControlValidation.validateControlProperty(this, propertyName, propertyValue);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Runs internal listeners in registration order; an exception from one stops the rest and
     * propagates to the caller.
     */
    @Override
    public void invokeInternalSelectedChangedCollection() throws Exception {
        for (final OnSelectedChanged onSelectedChanged : this._internalOnSelectedChangedCollection) {
            onSelectedChanged.selectedChanged();
        }
    }

    @Override
    public void invokeRefresh() throws Exception {
        if (this._onRefresh != null) {
            _onRefresh.refresh();
        }
    }

    /**
     * Runs public listeners in registration order; an exception from one stops the rest and
     * propagates.
     */
    @Override
    public void invokeSelectedChangedCollection() throws Exception {
        if (this._onSelectedChangedCollection != null) {
            for (final OnSelectedChanged onSelectedChanged : this._onSelectedChangedCollection) {
                onSelectedChanged.selectedChanged();
            }
        }

    }


    @Override
    public boolean isDefaultSortEnabled() {
        return this._defaultSortEnabled;
    }

    @Override
    public void setDefaultSortEnabled(boolean defaultSortEnabled) {
        this._defaultSortEnabled = defaultSortEnabled;
    }

    @Override
    public boolean isDialogMode() {
        boolean result = this._controlExtension.isDialogMode();
        return result;
    }

    @Override
    public void setDialogMode(boolean mode) {
        this._controlExtension.setDialogMode(mode);
    }

    @Override
    public boolean isHideValidation() {
        boolean result = this._controlExtension.isHideValidation();
        return result;
    }

    @Override
    public void setHideValidation(boolean hide) {
        this._controlExtension.setHideValidation(hide);
    }

    @Override
    public boolean isRequired() {
        boolean result = this._controlExtension.isRequired();
        return result;
    }

    @Override
    public void setRequired(boolean required) {
        this._controlExtension.setRequired(required);
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE report false.
     */
    @Override
    public boolean isVisible() {
        boolean result = this.getVisibility() == View.VISIBLE;
        return result;
    }

    /**
     * Ignored entirely while a hard visibility value is set. false maps to GONE, so the control
     * also gives up its layout space. The extension is updated only when both the manager and
     * _controlExtension exist. The listener runs last, and its exceptions are handled rather than
     * thrown.
     */
    @Override
    public void setVisible(boolean visible) {
        if (this._hardVisible == null) {
            if (visible) {
                this.setVisibility(View.VISIBLE);
            } else {
                this.setVisibility(View.GONE);
            }

            if (getManager() != null && this._controlExtension != null) {
                IControlExtension extension = this.getManager().getControlExtension();
                extension.setVisible(visible);
            }

            if (this._visibleChanged != null) {
                try {
                    this._visibleChanged.visibleChanged(visible);

                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    }

    /**
     * Reacts to an error by clicking the inner combo, which runs _comboClick and opens it.
     */
    @Override
    public void onError(Object additionalInfo) throws Exception {
        this._selectCombo.performClick();
    }

    /**
     * Every property change, including "SelectedObjectList" from getItemsList, goes through this
     * single handler.
     */
    @Override
    public void onPropertyChange(String property, Object value) {
        if (this._propertyChangeHandler != null) {
            this._propertyChangeHandler.firePropertyChange(property, value);
        }
    }

    @Override
    public void removeControl(IControl control) {

    }

    /**
     * Chooses a ten-drawable set and builds a state list from it, replacing the rounded border set
     * by setupBackgrounds. An unrecognised style throws with a translated description and the
     * style name as detail.
     */
    @Override
    public void setBackgroundStyle(ComboBoxStyle style) throws LibraryException {
        Resources resources = this.getContext().getResources();
        Drawable drawable;
        switch (style) {
            case Button:
                drawable = this.loadButtonStyle(resources);
                break;
            case ComboBox:
                drawable = this.loadComboStyle(resources);
                break;
            default:
                String description = Dictionary.getInstance().translate("86f77126-e123-46b0-abaa-8cebeed89a7b", "Błąd w konfiguracji kontrolki.", ContextType.UserMessage);
                throw new LibraryException(description, "Niepoprawny typ tła comboboxa: " + style.toString());
        }
        this.setBackground(drawable);
    }

    /**
     * Passing true restores the enabled state stored in the extension. Passing false disables the
     * view without touching that stored state, so a later true brings back the earlier value.
     */
    @Override
    public void setCanBeEnabled(boolean value) {
        this._canBeEnabled = value;
        if (this._canBeEnabled) {
            this.enable(this._controlExtension.getEnabled());
        } else {
            this.enable(false);
        }
    }

    @Override
    public void setEnableClear(boolean enable) {
        this.getManager().setEnableClear(enable);

    }

    @Override
    public void setEnableValidation(boolean enable) {
        if (getManager() != null) {
            IControlExtension controlExtension = this.getManager().getControlExtension();
            controlExtension.setValidationEnabled(enable);
        }
    }

    /**
     * Ignored while a hard value is set. Otherwise the extension always records the request, but
     * the view itself changes only when _canBeEnabled allows it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (this._hardEnabled == null) {
            this._controlExtension.setEnabled(enabled);
            if (this._canBeEnabled) {
                this.enable(enabled);
            }
        }
    }

    /**
     * Clears the override first so setEnabled can apply the value, then locks it. Later plain
     * setEnabled calls are ignored until another setHardEnabled call.
     */
    @Override
    public void setHardEnabled(Boolean enabled) {
        this._hardEnabled = null;
        this.setEnabled(enabled);
        this._hardEnabled = enabled;
    }

    @Override
    public void setHardRequired(Boolean required) {
        this.getManager().setHardRequired(required);
    }

    /**
     * Applies visibility through setVisible first and then stores the hard value, which makes
     * later setVisible calls no-ops.
     */
    @Override
    public void setHardVisible(Boolean visible) {
        this.setVisible(visible);
        this._hardVisible = visible;

    }

    @Override
    public void setHideBottomDivider(boolean booleanValue) {

    }

    @Deprecated
    @Override
    public void setMinHeight(Unit minHeight) {
        this._minHeight = minHeight;
    }

    @Deprecated
    @Override
    public void setMinWidth(Unit minWidth) {
        this._minWidth = minWidth;
    }

    /**
     * Stores {isHidden, null}, replacing any earlier entry for the same mapping. Nothing is stored
     * when the manager is null.
     */
    @Override
    public void setMultirowListColumnVisibility(String businessMapping, boolean isHidden) {
        if (getManager() != null) {
            Boolean[] is = new Boolean[]{isHidden, null};
            this._multirowListContentVisibilityInfo.put(businessMapping, is);
        }
    }

    /**
     * Same as the two-argument form, but it also records whether users may filter on the column.
     */
    @Override
    public void setMultirowListColumnVisibility(String businessMapping, boolean isHidden, Boolean canUserFilter) {
        if (getManager() != null) {
            Boolean[] is = new Boolean[]{isHidden, canUserFilter};
            this._multirowListContentVisibilityInfo.put(businessMapping, is);
        }
    }

    /**
     * Stored locally and passed to the inner combo if it exists. createSelectCombo also passes the
     * stored value, so either order reaches the combo.
     */
    @Override
    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded afterDataSourceLoaded) {
        this._afterDataSourceLoaded = afterDataSourceLoaded;
        if (this._selectCombo != null) {
            this._selectCombo.setOnAfterDataSourceLoaded(afterDataSourceLoaded);
        }

    }

    /**
     * Stored locally and forwarded to the inner combo when it exists, mirroring
     * setOnAfterDataSourceLoaded.
     */
    @Override
    public void setOnApplyFilter(OnApplyFilter applyFilter) {
        this._applyFilter = applyFilter;
        if (this._selectCombo != null) {
            this._selectCombo.setOnApplyFilter(this._applyFilter);
        }
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {
        this._onControlValidation = onControlValidation;
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) {
        this._enabledChanged = enabledChanged;
    }

    @Override
    public void setOnRefresh(OnRefresh onRefresh) {
        this._onRefresh = onRefresh;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
        return;
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {
        this._visibleChanged = visibleChanged;
    }

    @Override
    public void setOnWindowVisibilityChanged(IControl.OnWindowVisibilityChanged windowVisibilityChanged) {
        this._windowVisibilityChanged = windowVisibilityChanged;
    }

    @Override
    public void setText(CharSequence controlText) {
        this._selectCombo.setText(controlText);
    }

    public void setTextColor(int color) {
        this._selectCombo.setTextColor(color);
    }

    /**
     * The style code is resolved to a Typeface through FontManager before being applied to the
     * inner combo.
     */
    public void setTypeface(int style) {
        this._selectCombo.setTypeface(FontManager.getInstance().getFont(style));
    }

    /**
     * Central refresh path: rereads the manager's selected rows, rebuilds the list and
     * clear-button visibility, then calls getValidationInfo, which queries the manager only when
     * validation is enabled.
     */
    @Override
    public void updateSelectedItems() throws Exception {
        List<DataRow> values = this.getManager().getSelectedItems();
        this.fillListWithValues(values);
        this.getValidationInfo();
    }

    /**
     * Protected so subclasses can supply their own combo, but it must assign _selectCombo because
     * getManager depends on it. The combo is set to full width and wired to _selectedChanged and
     * _comboClick. Its manager is switched to validation support and multi-choice, with SelectText
     * as hard label.
     */
    protected void createSelectCombo(Context context) throws Exception {
        _selectCombo = new ComboBox(context);
        _selectCombo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        this._selectCombo.addOnSelectedChanged(this._selectedChanged);
        _selectCombo.setOnClickListener(this._comboClick);
        this._selectCombo.setOnAfterDataSourceLoaded(this._afterDataSourceLoaded);

        ComboBoxManager manager = this._selectCombo.getManager();
        manager.setSupportValidation(true);
        manager.setMultiChoice(true);
        manager.setHardLabelText(SelectText);
        this._selectCombo.setOnApplyFilter(this._applyFilter);
    }

    /**
     * With null values the list is left unchanged, but clear-button visibility is still
     * recomputed. The adapter is created and attached on the first call and reused afterwards,
     * with its data source replaced. Remove-image activity follows the extension's stored enabled
     * flag.
     */
    protected void fillListWithValues(List<DataRow> values) throws Exception {
        if (values != null) {
            List<ChoiceListRow> elements = this.getItemsList(values);

            if (_selectedItemsAdapter == null) {
                _selectedItemsAdapter = new ComboBoxMultiAdapter(getContext(), elements);
                _selectedItemsAdapter.setOnItemClickListener(_itemClickListener);
                _selectedItemsAdapter.setActiveRemoveImage(_controlExtension.getEnabled());

                _selectedItemsList.setAdapter(_selectedItemsAdapter);
            }
            _selectedItemsAdapter.setActiveRemoveImage(_controlExtension.getEnabled());
            _selectedItemsAdapter.setDataSource(elements);
            _selectedItemsAdapter.notifyDataSetChanged();
        }

        updateClearButton();
    }

    /**
     * Clears the whole selection in the manager, then refreshes the list and the bottom panel
     * through updateSelectedItems.
     */
    protected void handleClearClicked() throws Exception {
        ComboBoxManager manager = _selectCombo.getManager();
        manager.clearSelection();
        this.updateSelectedItems();
    }

    protected void handleComboClick() throws Exception {
        this._selectCombo.click();
    }

    /**
     * The long id is narrowed with intValue, so only ids within int range map back correctly. The
     * matching selected item is removed under the current value mapping, then the list is
     * refreshed.
     */
    protected void handleItemDelete(long itemId) throws Exception {
        int id = Long.valueOf(itemId).intValue();
        ComboBoxManager manager = this.getManager();
        manager.getDataSource().deleteSelectedIdItem(id, this.getManager().getValueMapping());
        this.updateSelectedItems();
    }

    /**
     * Called from _selectedChanged before external listeners are notified.
     */
    protected void handleSelectItems() throws Exception {
        this.updateSelectedItems();
    }

    /**
     * When validation is supported, one extra state slot is requested because mergeDrawableStates
     * needs free space in the array. That slot holds state_invalid or state_valid, and any other
     * validation state keeps the default array.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState = super.onCreateDrawableState(extraSpace);
        if (this.getManager() != null) {
            boolean supportValidation = this.supportValidation();
            if (supportValidation) {
                ValidationState validationState = this._controlExtension.getValidationState();
                switch (validationState) {
                    case Invalid:
                        drawableState = super.onCreateDrawableState(extraSpace + 1);
                        drawableState = mergeDrawableStates(drawableState, STATE_INVALID);
                        break;
                    case Valid:
                        drawableState = super.onCreateDrawableState(extraSpace + 1);
                        drawableState = mergeDrawableStates(drawableState, STATE_VALID);
                        break;
                    default:
                        drawableState = super.onCreateDrawableState(extraSpace);
                        break;
                }
            }
        }
        return drawableState;
    }

    /**
     * Converts the window visibility to a boolean, where only VISIBLE gives true, and passes it to
     * the listener; exceptions are handled, not thrown.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        try {
            if (this._windowVisibilityChanged != null) {
                boolean visibleState = visibility == View.VISIBLE;
                this._windowVisibilityChanged.windowVisibilityChanged(visibleState);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * The separator and bottom panel appear as soon as any item is selected, but the clear button
     * needs at least SHOW_CLEAR_BUTTON_ELEMENTS_LIMIT items. For example, with 1 selected item the
     * panel shows at its minimum height without the button.
     */
    protected void updateClearButton() {
        boolean visible = this.getManager().getDataSource().isAnySelectedItem();
        int visibility = visible ? View.VISIBLE : View.GONE;
        _firstSeparator.setVisibility(visibility);
        _bottomPanel.setVisibility(visibility);

        if (this.getManager().getDataSource().getSelectedItemCount() >= SHOW_CLEAR_BUTTON_ELEMENTS_LIMIT) {
            _clearButton.setVisibility(View.VISIBLE);
        } else {
            _clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * StateListDrawable picks the first entry whose states match, so the most specific
     * combinations are added first. The loaders order the array as: 0 normal, 1 pressed, 2
     * disabled, 3 disabled-selected, 4 error, 5 error pressed, 6 ok, 7 ok pressed, 8 selected, 9
     * selected pressed. For example, enabled+focused without pressed or validation state skips the
     * first four entries and gets item[8]. The array must hold at least ten drawables, and the
     * final null entry matches anything with item[2].
     */
    private Drawable createBackgroundDrawable(Drawable[] item) {
        StateListDrawable drawable = new StateListDrawable();

        int valid = R.attr.state_valid;
        int invalid = R.attr.state_invalid;

        drawable.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_pressed, valid}, item[7]);

        drawable.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_pressed, invalid}, item[5]);

        drawable.addState(new int[]{android.R.attr.state_enabled, valid}, item[6]);
        drawable.addState(new int[]{android.R.attr.state_enabled, invalid}, item[4]);

        drawable.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused, -android.R.attr.state_pressed}, item[8]);

        drawable.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused, android.R.attr.state_pressed}, item[9]);

        drawable.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused}, item[1]);

        drawable.addState(new int[]{android.R.attr.state_enabled,
                -android.R.attr.state_focused}, item[0]);

        drawable.addState(new int[]{-android.R.attr.state_enabled,
                -android.R.attr.state_focused}, item[2]);

        drawable.addState(new int[]{-android.R.attr.state_enabled,
                android.R.attr.state_focused}, item[3]);

        drawable.addState(new int[]{android.R.attr.state_pressed}, item[1]);
        drawable.addState(new int[]{android.R.attr.state_enabled}, item[0]);
        drawable.addState(new int[]{android.R.attr.state_focused}, item[3]);
        drawable.addState(null, item[2]);

        return drawable;
    }

    /**
     * Gravity END pushes the clear button to the end edge; the button is created here and is the
     * panel's only child.
     */
    private void createBottomPanel(Context context) {
        _bottomPanel = new Panel(context);
        _bottomPanel.setGravity(Gravity.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        _bottomPanel.setLayoutParams(params);
        _bottomPanel.setPadding(HEADER_PADDING, HEADER_PADDING, HEADER_PADDING, HEADER_PADDING);
        _bottomPanel.setMinHeight(new Unit(BOTTOM_PANEL_MIN_HEIGHT));

        createClearButton(context);
        _bottomPanel.addView(_clearButton);
    }

    /**
     * Uses _cross as the end-side compound drawable, so initButtonDrawables must run first. The
     * bottom padding of 5 is in raw pixels, unlike the scaled horizontal padding.
     */
    private void createClearButton(Context context) {
        _clearButton = new Button(context);

        _clearButton.setText(CLEAR_TEXT);
        _clearButton.setTextColor(Color.WHITE);
        _clearButton.setGravity(Gravity.CENTER);
        _clearButton.setButtonStyle(ButtonStyle.RedSand);

        _clearButton.setOnClickListener(_clearClick);
        _clearButton.setPadding(CLEAR_BUTTON_PADDING, 0, CLEAR_BUTTON_PADDING, 5);
        _clearButton.setCompoundDrawablesWithIntrinsicBounds(null, null, _cross, null);
    }

    /**
     * Rows use a transparent selector, so taps do not highlight them. The 2-pixel divider
     * separates rows.
     */
    private void createItemsList(Context context) {
        _selectedItemsList = new ChoiceList(context);
        _selectedItemsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        DividerDrawable divider = new DividerDrawable();
        _selectedItemsList.setDivider(divider);
        _selectedItemsList.setDividerHeight(2);

        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        _selectedItemsList.setSelector(selector);
    }

    private void createMainPanel() {
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setPadding(BORDER_MARGIN, BORDER_MARGIN, BORDER_MARGIN, BORDER_MARGIN);
    }

    /**
     * Two-line separator: a grey top line over a white bottom line.
     */
    private VerticalSpacer createSeparator(Context context) {
        VerticalSpacer result = new VerticalSpacer(context);
        result.setTopLineColor(SEPARATOR_FIRST_COLOR);
        result.setBottomLineColor(SEPARATOR_SECOND_COLOR);
        return result;
    }

    /**
     * Creating the inner combo here is what makes getManager usable for everything initialize does
     * afterwards.
     */
    private void createTopPanel(Context context) throws Exception {
        this.setOrientation(LinearLayout.VERTICAL);
        _topPanel = new Panel(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        _topPanel.setLayoutParams(params);
        _topPanel.setPadding(HEADER_PADDING, HEADER_PADDING, HEADER_PADDING, HEADER_PADDING);

        this.createSelectCombo(context);
        _topPanel.addView(_selectCombo);
    }

    /**
     * Applies the state directly, without checking hard or can-be-enabled flags, which callers
     * handle. It covers the outer view, the combo, the clear button and the adapter's remove
     * images. The adapter is notified so rows redraw, and the enabled listener's exceptions are
     * handled, not thrown.
     */
    private void enable(boolean enabled) {
        super.setEnabled(enabled);
        _selectCombo.setEnabled(enabled);
        _clearButton.setEnabled(enabled);
        if (_selectedItemsAdapter != null) {
            _selectedItemsAdapter.setActiveRemoveImage(enabled);
            _selectedItemsAdapter.notifyDataSetChanged();
        }
        this.updateTextColor();
        if (this._enabledChanged != null) {
            try {
                this._enabledChanged.enabledChanged(enabled);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    private void initButtonDrawables() {
        _cross = BitmapManager.getInstance().getResourceDrawable(R.drawable.clear_on);
    }

    /**
     * Order is required: the cross icon before the bottom panel because the clear button uses it,
     * and all panels and the list before setupBackgrounds, which styles them. Children are added
     * top to bottom: combo panel, separator, selected list, bottom panel. The view is made
     * focusable so it can take focus, including in touch mode.
     */
    private void initialize(Context context) throws Exception {
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setPadding(HEADER_PADDING * 2, HEADER_PADDING * 2, HEADER_PADDING * 2, HEADER_PADDING * 2);

        this.initButtonDrawables();
        this.createMainPanel();
        this.createTopPanel(context);
        this.createBottomPanel(context);
        this.createItemsList(context);

        this.setupBackgrounds();

        _firstSeparator = createSeparator(context);

        this.addView(_topPanel);
        this.addView(_firstSeparator);
        this.addView(_selectedItemsList);
        this.addView(_bottomPanel);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /**
     * Array order must match the index meanings used by createBackgroundDrawable.
     */
    private Drawable loadButtonStyle(Resources resources) {
        Drawable[] item = new Drawable[]{
                resources.getDrawable(R.drawable.b_normal_normal),
                resources.getDrawable(R.drawable.b_normal_pressed),
                resources.getDrawable(R.drawable.b_normal_disable),
                resources.getDrawable(R.drawable.b_normal_disable_selected),
                resources.getDrawable(R.drawable.b_error_normal),
                resources.getDrawable(R.drawable.b_error_pressed),
                resources.getDrawable(R.drawable.b_ok_normal),
                resources.getDrawable(R.drawable.b_ok_pressed),
                resources.getDrawable(R.drawable.b_normal_selected),
                resources.getDrawable(R.drawable.b_normal_selected_pressed)};

        Drawable result = this.createBackgroundDrawable(item);
        return result;
    }

    /**
     * Combo-box drawables in the same index order as loadButtonStyle.
     */
    private Drawable loadComboStyle(Resources resources) {
        Drawable[] item = new Drawable[]{
                resources.getDrawable(R.drawable.cb_normal_normal),
                resources.getDrawable(R.drawable.cb_normal_pressed),
                resources.getDrawable(R.drawable.cb_disable_normal),
                resources.getDrawable(R.drawable.cb_disable_selected),
                resources.getDrawable(R.drawable.cb_error_normal),
                resources.getDrawable(R.drawable.cb_error_pressed),
                resources.getDrawable(R.drawable.cb_ok_normal),
                resources.getDrawable(R.drawable.cb_ok_pressed),
                resources.getDrawable(R.drawable.cb_selected_normal),
                resources.getDrawable(R.drawable.cb_selected_pressed)};

        Drawable result = this.createBackgroundDrawable(item);
        return result;
    }

    /**
     * RoundRectShape radii come as eight values, x/y pairs for top-left, top-right, bottom-right
     * and bottom-left. So the top array rounds only the top corners, and the bottom array rounds
     * only the bottom corners. The outer shape with a BORDER_WIDTH inset and inner radii draws a
     * ring in the border colour around the control. Both panels use the top-panel colour, and the
     * list's empty view gets bottom-rounded corners.
     */
    private void setupBackgrounds() {
        float[] allCornersRounded = new float[]{CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS};
        float[] topCornersRounded = new float[]{CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, 0, 0, 0, 0};
        float[] bottomRoundedCorner = new float[]{0, 0, 0, 0, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS};

        RectF inset = new RectF(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH);

        ShapeDrawable portletShapeDrawable = new ShapeDrawable(new RoundRectShape(allCornersRounded, inset, allCornersRounded));
        Paint paint = portletShapeDrawable.getPaint();
        paint.setColor(CustomColor.COMBO_BOX_MULTI_BORDER_COLOR);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0);
        Rect rect = portletShapeDrawable.getBounds();
        rect.inset(-BORDER_MARGIN, -BORDER_MARGIN);
        portletShapeDrawable.setBounds(rect);

        this.setBackground(portletShapeDrawable);

        ShapeDrawable topShape = new ShapeDrawable(new RoundRectShape(topCornersRounded, null, null));
        topShape.getPaint().setColor(CustomColor.COMBO_BOX_MULTI_TOP_PANEL_COLOR);

        _topPanel.setBackground(topShape);

        ShapeDrawable bottomShape = new ShapeDrawable(new RoundRectShape(bottomRoundedCorner, null, null));
        bottomShape.getPaint().setColor(CustomColor.COMBO_BOX_MULTI_TOP_PANEL_COLOR);

        _bottomPanel.setBackground(bottomShape);

        ShapeDrawable emptyViewShape = new ShapeDrawable(new RoundRectShape(bottomRoundedCorner, null, null));

        _selectedItemsList.setEmptyViewBackgroundShape(emptyViewShape);
    }

    /**
     * Reads the flag that createSelectCombo sets to true on the manager.
     */
    private boolean supportValidation() {
        boolean result = this.getManager().isSupportValidation();
        return result;
    }

    /**
     * The outer view has no text of its own, so colour updates are delegated to the inner combo.
     */
    private void updateTextColor() {
        this._selectCombo.updateTextColor();
    }
}
