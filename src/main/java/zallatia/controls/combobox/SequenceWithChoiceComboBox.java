/*
 * A horizontal combo-box control made of two buttons. The wide sequence button shows the selected
 * text, and each tap moves the selection to the next row of the data source, wrapping to the
 * first. The narrow choice button only forwards taps to the listener given to setOnClickListener.
 * Selection, data source and bindings are held by a ComboBoxManager that the constructor creates.
 * updateSelectedItems reads the current selection back from the manager, shows its text and fires
 * property changes. The "hard" setters lock visibility or enabled state, and after that the
 * ordinary setters are ignored. setBackgroundStyle switches between two looks, adding or removing
 * a thin separator between the buttons.
 */
package zallatia.controls.combobox;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.FontManager;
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
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.R;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SequenceWithChoiceComboBox extends LinearLayout implements IComboBox, IBindingSupport, IColumnsComponent {

    /**
     * These sizes are computed through DisplayMeasure once, when the class is first loaded, so
     * DisplayMeasure must be usable before any instance is created.
     */
    private static final int CHOICE_BUTTON_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(31);
    private static final int CHOICE_BUTTON_WIDTH = DisplayMeasure.getInstance().scalePixelLength(47);
    private static final int SEPARATOR_WIDTH = DisplayMeasure.getInstance().scalePixelLength(1);
    private static final int SEPARATOR_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(20);
    private static final int BUTTON_SIDE_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);

    /**
     * Internal listeners are kept apart from the public ones: clearSelectedChangedCollection does
     * not touch them, and they are invoked by their own method.
     */
    private final List<OnSelectedChanged> _internalOnSelectedChangedCollection = new ArrayList<>();

    /**
     * Stored and returned as given; nothing here ties it to the manager's selection.
     */
    private Object _value;

    private final UUID _objectId;

    private ImageButton _choiceButton;
    private Button _sequenceButton;
    private View _verticalSepartor;

    @Deprecated
    private Unit _minHeight;
    @Deprecated
    private Unit _minWidth;

    private OnRefresh _onRefresh;
    private IControl.OnVisibleChanged _visibleChanged;
    private OnAfterDataSourceLoaded _afterDataSourceLoaded;
    private IControl.OnEnabledChanged _enabledChanged;
    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;

    /**
     * Null means unlocked. Once a hard setter stores any non-null value, even false, setVisible or
     * setEnabled no longer has any effect.
     */
    private Boolean _hardVisible;
    private Boolean _hardEnabled;

    private boolean _defaultSortEnabled;

    private final List<OnSelectedChanged> _onSelectedChangedCollection;
    private View.OnClickListener _onClickListener;

    private final View.OnClickListener _onSequenceButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Nothing happens unless a data source is set and at least one row is selected;
                // only the first selected row is used.
                List<DataRow> selectedRows = _manager.getSelectedItems();
                IDataSource dataSource = _manager.getDataSource();
                if (dataSource != null && selectedRows != null && !selectedRows.isEmpty()) {
                    DataRowCollection rowCollection = dataSource.getDataRowCollection();
                    DataRow selectedRow = selectedRows.get(0);
                    int selectedIndex = 0;
                    if (selectedRow != null) {
                        selectedIndex = rowCollection.indexOf(selectedRow);
                        // Advances with wrap-around. With 3 rows, index 0 becomes 1, while index 2
                        // (the last) becomes 0. indexOf returning -1 also ends at 0, since -1 < 2
                        // and is then incremented.
                        if (selectedIndex < rowCollection.size() - 1) {
                            selectedIndex++;
                        } else {
                            selectedIndex = 0;
                        }
                    }
                    DataRow newSelectedRow = rowCollection.get(selectedIndex);
                    // Reads the next row's value from the manager's value-mapping column as an int
                    // and selects it through the manager, which is where the selection is stored.
                    Integer newValue = newSelectedRow.getValueAsInt(_manager.getValueMapping());
                    _manager.setSelectedValue(newValue);
                }
            } catch (Exception ex) {
                // Any failure while stepping is passed to ExceptionHandler, so a click never
                // throws.
                ExceptionHandler.handleException(ex);
            }
        }
    };

    private final PropertyChangeHandler _propertyChangeHandler;
    /**
     * Gates setEnabled; it starts true in the constructor.
     */
    private boolean _canBeEnabled;
    /**
     * Forwards the tap to the listener stored by setOnClickListener, if there is one; listener
     * failures go to ExceptionHandler.
     */
    private final View.OnClickListener _onChoiceButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (_onClickListener != null) {
                    _onClickListener.onClick(v);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    private final ComboBoxManager _manager;

    public SequenceWithChoiceComboBox(Context context) {
        super(context);
        // The manager is created before initialize, which calls _manager.setEnableClear. The
        // buttons are created before initialize adds them as children.
        _objectId = UUID.randomUUID();
        _onSelectedChangedCollection = new ArrayList<>();
        _propertyChangeHandler = new PropertyChangeHandler(this);
        _canBeEnabled = true;
        _manager = new ComboBoxManager(this);

        createSequenceButton(context);
        createChoiceButton(context);

        initialize();
    }

    public void addBinding(Binding binding) {
        _manager.addBinding(binding);
    }

    public void addInternalOnSelectedChanged(OnSelectedChanged onSelectedChanged) {
        // Null listeners and repeated registrations are ignored, so each listener runs at most
        // once per notification.
        if (onSelectedChanged != null && !_internalOnSelectedChangedCollection.contains(onSelectedChanged)) {
            _internalOnSelectedChangedCollection.add(onSelectedChanged);
        }
    }

    public void addOnSelectedChanged(OnSelectedChanged selectedChanged) {
        if (selectedChanged != null && !_onSelectedChangedCollection.contains(selectedChanged)) {
            _onSelectedChangedCollection.add(selectedChanged);
        }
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

    @Override
    public void click() throws Exception {
        // Opens the combo through the manager; a tap on the sequence button steps the selection
        // instead.
        _manager.handleOpenCombo();
    }

    public void enable(boolean enabled) {
        // Applies the state directly, without checking the hard lock or _canBeEnabled, then
        // notifies the enabled listener. Errors from that listener are handled rather than thrown.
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
        // Converts the last measured pixel height with DisplayMeasure.scaleDipLength. It reads 0
        // until the view has been measured.
        int measuredHeight = this.getMeasuredHeight();
        int scaleDipLength = DisplayMeasure.getInstance().scaleDipLength(measuredHeight);
        Unit result = new Unit(scaleDipLength);
        return result;
    }

    @Override
    public String getControlIdentifier() {
        // The identifier is kept as a view tag under R.id.controlIdentifier and is null if it was
        // never set.
        return (String)this.getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String id){
        this.setTag(R.id.controlIdentifier, id);
    }

    @Override
    public IControl getControlParent() {
        ViewParent parent;
        parent = this.getParent();
        IControl result;

        if (parent instanceof IControl) {
            result = (IControl) parent;
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public Unit getControlWidth() {
        int measuredWidth = this.getMeasuredWidth();
        int scaleDipLength = DisplayMeasure.getInstance().scaleDipLength(measuredWidth);
        Unit result = new Unit(scaleDipLength);
        return result;
    }

    @Override
    public int getGravity() {
        // Reports the sequence button's gravity, which setBackgroundStyle sets, not the gravity of
        // this layout.
        return _sequenceButton.getGravity();
    }

    @Override
    public String getGroupingLevelMapping(){
        return null;
    }

    @Override
    public void setGroupingLevelMapping(String value) {

    }

    @Override
    public String getLabelText() {
        // The label lives in the manager's control extension, even though getControlExtension on
        // this class returns null.
        return _manager.getControlExtension().getLabelText();
    }

    public void setLabelText(String text){
        _manager.getControlExtension().setLabelText(text);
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
        return null;
    }

    @Override
    public UUID getObjectId() {
        return _objectId;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
    }

    @Override
    public List<DataRow> getSelectedItems() {
        return _manager.getSelectedItems();
    }

    @Override
    public Object getSelectedValue() {
        // The selected object comes from the manager; it is unrelated to the value held by
        // getValue and setValue.
        return _manager.getSelectedObject();
    }

    @Override
    public void setSelectedValue(Integer value) throws Exception {
        _manager.setSelectedValue(value);
    }

    @Override
    public Object getValue() throws LibraryException{
        return _value;
    }

    @Override
    public void setValue(Object value){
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
    }

    @Override
    public void invokeCancelClick() {
    }

    @Override
    public PropertyValidation invokeControlValidation(String propertyName, Object propertyValue) throws Exception {
        return null;
    }

    @Override
    public void invokeInternalSelectedChangedCollection() throws Exception {
        // Listeners run in registration order. An exception from one stops the rest and propagates
        // to the caller.
        for (OnSelectedChanged selectedChanged : _internalOnSelectedChangedCollection) {
            selectedChanged.selectedChanged();
        }
    }

    @Override
    public void invokeRefresh() throws Exception {
        if (_onRefresh != null) {
            _onRefresh.refresh();
        }
    }

    @Override
    public void invokeSelectedChangedCollection() throws Exception {
        if (_onSelectedChangedCollection != null) {
            for (OnSelectedChanged selectedChanged : _onSelectedChangedCollection) {
                selectedChanged.selectedChanged();
            }
        }
    }

    @Override
    public boolean isDefaultSortEnabled() {
        return _defaultSortEnabled;
    }

    @Override
    public void setDefaultSortEnabled(boolean defaultSortEnabled) {
        _defaultSortEnabled = defaultSortEnabled;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // Ignored entirely once a hard visibility is stored, including the listener call. Hiding
        // uses GONE, so the control also gives up its layout space.
        if (_hardVisible == null) {
            if (visible) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }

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
    public void onPropertyChange(String property, Object value) {
        if (_propertyChangeHandler != null) {
            _propertyChangeHandler.firePropertyChange(property, value);
        }
    }

    public boolean removeOnSelectedChanged(OnSelectedChanged selectedChanged) {
        return _onSelectedChangedCollection.remove(selectedChanged);
    }

    @Override
    public void setBackgroundStyle(ComboBoxStyle style) throws LibraryException {
        // A null style throws NullPointerException from the switch itself.
        switch (style) {
            case SequenceWithChoice:
                _sequenceButton.setButtonStyle(ButtonStyle.Silver);
                _sequenceButton.setGravity(Gravity.CENTER);
                _sequenceButton.setTypeface(FontManager.getInstance().getFont(1));
                _sequenceButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, CHOICE_BUTTON_HEIGHT, 1.0f));
                _sequenceButton.setTextColor(Color.BLACK);
                _sequenceButton.setTextSize(13.6f);
                // This style has no separator, so one left by the keyboard style is removed.
                if (null != _verticalSepartor) {
                    removeView(_verticalSepartor);
                    _verticalSepartor = null;
                }

                _choiceButton.setButtonStyle(ButtonStyle.Silver);
                _choiceButton.setLayoutParams(new LinearLayout.LayoutParams(CHOICE_BUTTON_WIDTH, CHOICE_BUTTON_HEIGHT));
                _choiceButton.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.combo_transparent));
                break;

            case SequenceWithChoiceKeyboardStyle:
                _sequenceButton.setButtonStyle(ButtonStyle.KeyboardLight);
                _sequenceButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
                _sequenceButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                _sequenceButton.setTypeface(FontManager.getInstance().getFont(0));
                _sequenceButton.setTextColor(Color.WHITE);
                _sequenceButton.setTextSize(13f);
                _sequenceButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));

                // The separator is created only once and inserted at index 1, between the sequence
                // button (index 0) and the choice button. This relies on the child order set in
                // initialize.
                if (null == _verticalSepartor) {
                    _verticalSepartor = new View(getContext());
                    _verticalSepartor.setLayoutParams(new ViewGroup.LayoutParams(SEPARATOR_WIDTH, SEPARATOR_HEIGHT));
                    _verticalSepartor.setBackgroundColor(CustomColor.KEYBOARD_DARK_SEPARATOR);
                    addView(_verticalSepartor, 1);
                }

                _choiceButton.setButtonStyle(ButtonStyle.KeyboardLight);
                _choiceButton.setLayoutParams(new LinearLayout.LayoutParams(CHOICE_BUTTON_WIDTH, LayoutParams.MATCH_PARENT));
                _choiceButton.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.button_options_horizontal_white));
                break;

            default:
                // Any other style is rejected with a translated message in a LibraryException.
                String message = Dictionary.getInstance().translate("3b8e8ba6-3938-4076-a645-3521275236e0", "Nieobsługiwany styl tła.", ContextType.Error);
                throw new LibraryException(message);
        }
    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
        _canBeEnabled = canBeEnabled;
    }

    @Override
    public void setDialogMode(boolean mode) {
    }

    @Override
    public void setEnableClear(boolean enable) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Applies only when no hard state is stored and setCanBeEnabled has not turned enabling
        // off.
        if (_hardEnabled == null && _canBeEnabled) {
            enable(enabled);
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // The lock is cleared first so that setEnabled is not blocked, then the given value is
        // stored as the new lock.
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // The existing lock is not cleared first: setVisible applies only while no hard visibility
        // is stored, and the stored value is replaced afterwards either way.
        setVisible(visible);
        _hardVisible = visible;
    }

    @Override
    public void setHideBottomDivider(boolean hide) {

    }

    @Override
    public void setHideValidation(boolean hide) {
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
    }

    @Override
    public void setMultirowListColumnVisibility(String mapping, boolean isHidden, Boolean canUserFilter) {

    }

    @Override
    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded onAfterDataSourceLoaded) {
        _afterDataSourceLoaded = onAfterDataSourceLoaded;
    }

    @Override
    public void setOnApplyFilter(OnApplyFilter onApplyFilter) {
    }

    @Override
    public void setOnClickListener(View.OnClickListener comboClick) {
        // The listener is stored for the choice button rather than registered on this layout, so
        // taps elsewhere on the control do not reach it.
        _onClickListener = comboClick;
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnRefresh(OnRefresh onRefresh) {
        _onRefresh = onRefresh;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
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
    public void setRequired(boolean required) {
    }

    public void setText(CharSequence controlText) {
        _sequenceButton.setText(controlText);
    }

    @Override
    public void updateSelectedItems() throws Exception {
        // Takes the selected object, object list, text and context text from the manager, shows
        // the text on the sequence button, then fires each as a named property change.
        // SelectedValue and SelectedObject both carry the same object.
        Object value = _manager.getSelectedObject();
        List<Object> selectedObjectList = _manager.getSelectedObjectList();
        String controlText = _manager.getSelectedText();
        String contextText = _manager.getContextText();

        setText(controlText);
        onPropertyChange("SelectedValue", value);
        onPropertyChange("SelectedText", controlText);
        onPropertyChange("ContextText", contextText);
        onPropertyChange("SelectedObject", value);
        onPropertyChange("SelectedObjectList", selectedObjectList);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        try {
            if (_windowVisibilityChanged != null) {
                // Only VISIBLE counts as visible; INVISIBLE and GONE both report false. Listener
                // failures are passed to ExceptionHandler.
                boolean windowVisible = visibility == VISIBLE;
                _windowVisibilityChanged.windowVisibilityChanged(windowVisible);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private void createChoiceButton(Context context) {
        _choiceButton = new ImageButton(context);
        // The image fills the button with no padding. The button does not take focus, so taps do
        // not move focus into the control.
        _choiceButton.setPadding(0, 0, 0, 0);
        _choiceButton.setOnClickListener(_onChoiceButtonClick);
        _choiceButton.setFocusable(false);
    }

    private void createSequenceButton(Context context) {
        _sequenceButton = new Button(context);
        _sequenceButton.setPadding(BUTTON_SIDE_PADDING, 0, BUTTON_SIDE_PADDING, 0);
        // Long text stays on one line and is cut with an ellipsis at the end.
        _sequenceButton.setSingleLine(true);
        _sequenceButton.setEllipsize(TextUtils.TruncateAt.END);
        _sequenceButton.setClickable(true);
        _sequenceButton.setOnClickListener(_onSequenceButtonClick);
        _sequenceButton.setFocusable(false);
    }

    private void initialize() {
        // The sequence button is added first (index 0) and the choice button second, the order
        // setBackgroundStyle depends on. setText(null) starts the control empty, and clearing is
        // turned off in the manager.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.HORIZONTAL);
        setPadding(0, 0, 0, 0);
        setGravity(Gravity.CENTER);
        setFocusable(false);
        setFocusableInTouchMode(false);
        addView(_sequenceButton);
        addView(_choiceButton);
        setText(null);
        _manager.setEnableClear(false);
    }

}
