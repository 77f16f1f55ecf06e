/*
 * Turns an Android auto-complete text field into a combo box whose entries come from a data source
 * held by a ComboBoxManager. The user can type free text or pick a suggestion. Each edit is
 * announced through onTextChanged as SelectedText and ContextText changes. On Enter, loss of focus
 * or an item click, the text is resolved against the display-value column into an integer value,
 * stored in the manager and announced as SelectedValue. A Validator limits or completes the typed
 * text by filtering the shared data source for a moment and then clearing the filter. Validation
 * results from a required check, bindings and an OnControlValidation handler are stored in the
 * control extension, and they add valid, invalid and fake-enabled drawable states that pick one of
 * six themed backgrounds and text colors. A non-null hard enabled, visible or required value stops
 * the matching ordinary setter from taking effect.
 */
package zallatia.controls.combobox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.CompletionInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;

import zallatia.common.CustomColor;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnControlValidation;
import zallatia.common.SortDirection;
import zallatia.common.component.ComponentPresentationType;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationState;
import zallatia.common.validation.ValidationType;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.KeyboardType;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.PresentationType;
import zallatia.controls.multirowlist.adapter.AdapterParameters;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.textbox.Style;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Component simulating auto completing labels.
 */
public class ComboEditBox extends AutoCompleteTextView implements IComboBox, IBindingSupport, IControlExtensionSupport, IValidationInfoSupport
{
    /**
     * Created once per instance and returned by getObjectId as this control's identity.
     */
    private final UUID _guid = UUID.randomUUID();

    /**
     * Holds the data source, mappings, selection, free context text and bindings that every lookup
     * in this class reads; the control extension field below is taken from it, so this initializer
     * must come first.
     */
    private final ComboBoxManager _manager = new ComboBoxManager(this);
    /**
     * Null means unlocked; once setHardEnabled stores a non-null value, setEnabled ignores every
     * later call.
     */
    private Boolean _hardEnabled;
    /**
     * Same lock for visibility: while non-null, setVisible does nothing, including firing the
     * visibility listener.
     */
    private Boolean _hardVisible;
    /**
     * When false, the view is kept disabled through enable(false), while setEnabled still records
     * the requested state in the control extension so that it can be restored later.
     */
    private boolean _canBeEnabled = true;

    /**
     * Internal listeners are kept without duplicates and fired in order by
     * invokeInternalSelectedChangedCollection.
     */
    private final List<OnSelectedChanged> _internalOnSelectedChangedCollection = new ArrayList<OnSelectedChanged>();
    /**
     * Public listeners accept duplicates and are emptied by clearSelectedChangedCollection.
     */
    private final List<OnSelectedChanged> _onSelectedChangedCollection = new ArrayList<OnSelectedChanged>();
    private OnAfterDataSourceLoaded _afterDataSourceLoaded;
    private OnControlValidation _onControlValidation;
    private OnRefresh _onRefresh;
    /**
     * Receives every SelectedValue, SelectedText and ContextText notification raised through
     * onPropertyChange.
     */
    private PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    /**
     * Popup with a single label shown under the field when filtering finds nothing;
     * onFilterComplete builds it the first time it is needed.
     */
    private PopupWindow _emptyView;

    /**
     * Minimum component height.
     */
    @Deprecated
    private Unit _minHeight;

    /**
     * Minimum component width.
     */
    @Deprecated
    private Unit _minWidth;

    /**
     * Event invoked upon visibility change.
     */
    private IControl.OnVisibleChanged _visibleChanged;

    /**
     * Obiekt klasy odpowiedzialnej za obsługę wyglądu kontrolki.
     */
    private final IControlExtension _controlExtension = _manager.getControlExtension();

    /**
     * Value informing if control can only accept values from datasource.
     */
    private boolean _onlyValuesFromDataSource;

    /**
     * Filter operation for auto complete.
     */
    private FilterOperation _autoCompleteFilterOperation = FilterOperation.Contains;

    /**
     * Event invoked upon enabled state change.
     */
    private IControl.OnEnabledChanged _enabledChanged;

    /**
     * Number of background drawables in array.
     */
    private static final int DRAWABLE_COUNT = 6;

    /**
     * Index of normal background drawable.
     */
    private static final int DRAWABLE_NORMAL_IDX = 0;

    /**
     * Index of disabled background drawable.
     */
    private static final int DRAWABLE_DISABLED_IDX = 1;

    /**
     * Index of focused background drawable.
     */
    private static final int DRAWABLE_FOCUSED_IDX = 2;

    /**
     * Index of disabled and focused background drawable.
     */
    private static final int DRAWABLE_DISABLED_FOCUSED_IDX = 3;

    /**
     * Index of valid background drawable.
     */
    private static final int DRAWABLE_VALID_IDX = 4;

    /**
     * Index of invalid background drawable.
     */
    private static final int DRAWABLE_INVALID_IDX = 5;

    /**
     * Number of color states: normal, invalid, valid, disabled.
     */
    public static final int COLOR_STATE_COUNT = 4;

    /**
     * Index of normal color state.
     */
    public static final int COLOR_STATE_NORMAL = 0;

    /**
     * Index of invalid color state.
     */
    public static final int COLOR_STATE_INVALID = 1;

    /**
     * Index of valid color state.
     */
    public static final int COLOR_STATE_VALID = 2;

    /**
     * Index of color state disabled.
     */
    public static final int COLOR_STATE_DISABLED = 3;

    /**
     * Identifier of control style.
     */
    public static final int STYLE_ID = Style.Normal.getValue();

    /**
     * Horizontal padding of popup window.
     */
    public static final int HORIZONTAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);

    /**
     * Verticall padding of popup window.
     */
    public static final int VERTICAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(20);

    /**
     * Text displayed inside popup window when no values are returned.
     */
    public static final String NO_SUGGESTED_VALUE = Dictionary.getInstance().translate(
            "6c9fa32f-1683-4d61-81ca-aca5364235f9",
            "Brak sugerowanych wartości",
            ContextType.UserMessage
    );

    /**
     * Drawables each representing background of different state.
     */
    private Drawable[] _drawable;

    /**
     * Instance of control validation state. Used when validation is on.
     */
    protected static final int[] STATE_INVALID = {R.attr.state_invalid};

    /**
     * Instance of control validation state. Used when validation is on.
     */
    protected static final int[] STATE_VALID = {R.attr.state_valid};

    /**
     * Instance of fake enabled state. Used by application or user related event handling often conflicting with
     * Android's behaviour
     */
    private static final int[] STATE_FAKE_ENABLED = {R.attr.state_fake_enabled};

    /**
     * Komunikat walidacji wymaganego atrybutu kontrolki.
     */
    private static final String CONTROL_REQUIREMENT_ERROR_MESSAGE = Dictionary.getInstance().translate(
            "6969f9d2-c848-4876-b56d-9486dd8aaf14",
            "Pole jest wymagane.",
            ContextType.UserMessage
    );

    /**
     * Instantiates a new instance of auto complete control.
     *
     * @param context Current application context.
     */
    public ComboEditBox(Context context)
    {
        // Field initializers run only after this super call returns, so overrides that the
        // superclass invokes earlier see null fields; that is why several methods check _manager
        // and _controlExtension for null.
        super(context);

        // Runs after all field initializers, so the item click listener and validator fields it
        // registers already exist.
        initialize();
    }

    @Override
    public void addBinding(Binding binding)
    {
        // Bindings stored in the manager are read back by getValidationInfo, which adds each
        // binding's validation.
        _manager.addBinding(binding);
    }

    @Override
    public void addInternalOnSelectedChanged(OnSelectedChanged internalSelectedChanged)
    {
        // Null listeners and listeners already registered (by equals) are ignored.
        if (internalSelectedChanged != null && !_internalOnSelectedChangedCollection.contains(internalSelectedChanged))
        {
            _internalOnSelectedChangedCollection.add(internalSelectedChanged);
        }
    }

    @Override
    public void addOnSelectedChanged(OnSelectedChanged selectedChanged)
    {
        // Only null is rejected; unlike the internal list, the same listener can be added twice.
        if (selectedChanged != null)
        {
            _onSelectedChangedCollection.add(selectedChanged);
        }
    }

    @Override
    public void afterLostFocus()
    {
        // Clears the focused flag that onError sets, which ends the error emphasis kept by the
        // extension.
        _controlExtension.setStateFocused(this, false);
    }

    @Override
    public void clear()
    {
    }

    @Override
    public void clearBindings()
    {
        _manager.clearBindingCollection();
    }

    @Override
    public void clearSelectedChangedCollection()
    {
        _onSelectedChangedCollection.clear();
    }

    /**
     * Clears the value of control.
     *
     * @throws Exception when value cannot be set
     */
    public void clearValue() throws Exception
    {
        // The false flag stops AutoCompleteTextView from filtering and opening the drop-down;
        // onTextChanged still fires, so listeners first receive empty SelectedText and ContextText
        // before the null notifications below.
        setText(null, false);
        _manager.clearSelection();
        _manager.setContextText(null);

        // Fired after the manager is cleared, so listeners that read the manager see the empty
        // state.
        onPropertyChange("SelectedValue", null);
        onPropertyChange("SelectedText", null);
        onPropertyChange("ContextText", null);
    }

    @Override
    public void click() throws Exception
    {
    }

    @Override
    public void dismissDropDown()
    {
        super.dismissDropDown();

        // The no-suggestions popup is a separate PopupWindow, so closing the list would leave it
        // open without this call.
        dismissEmptyView();
    }

    /**
     * Sets the enabled state of the control.
     *
     * @param value Value of the enabled state. True if control should be enabled. False otherwise.
     */
    public void enable(boolean value)
    {
        // Calls the superclass directly, bypassing this class's setEnabled: the hard lock,
        // canBeEnabled and the control extension are neither checked nor updated here.
        super.setEnabled(value);

        if (_enabledChanged != null)
        {
            // A failing listener is reported to ExceptionHandler instead of propagating, so the
            // enabled change already applied stays in effect.
            try
            {
                _enabledChanged.enabledChanged(value);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    @Override
    public List<Binding> getBindings()
    {
        return _manager.getBindingCollection();
    }

    /**
     * Returns control text value.
     *
     * @return Control text value.
     */
    public String getContextText()
    {
        // Text of the selected row wins; the manager's free context text is used only when that is
        // null or empty.
        String value = _manager.getSelectedText();
        if (TextUtils.isEmpty(value))
        {
            value = _manager.getContextText();
        }

        return value;
    }

    /**
     * Sets control text value.
     *
     * @param textValue Text code or value.
     * @throws Exception when value cannot be set.
     */
    public void setContextText(String textValue) throws Exception
    {
        // Looks up textValue in the display-value column; a matching row changes nothing here, and
        // only unmatched text is stored as free text and written into the field.
        IDataSource dataSource = _manager.getDataSource();
        DataRow selectedRow = dataSource.getRowByValue(textValue, _manager.getDisplayValueMapping());
        if (selectedRow == null)
        {
            _manager.setContextText(textValue);
            updateSelectedItems();
        }
    }

    @Override
    public IControlExtension getControlExtension()
    {
        return _controlExtension;
    }

    @Override
    public Unit getControlHeight()
    {
        // The measured height is zero until the first layout pass; DisplayMeasure scales the pixel
        // value before it is wrapped in a Unit.
        int value = getMeasuredHeight();
        value = DisplayMeasure.getInstance().scaleDipLength(value);

        return new Unit(value);
    }

    @Override
    public String getControlIdentifier()
    {
        // The identifier is kept as a keyed view tag rather than a field; it is null until
        // setControlIdentifier runs.
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String value)
    {
        setTag(R.id.controlIdentifier, value);
    }

    @Override
    public IControl getControlParent()
    {
        IControl parent = null;

        // Only the direct parent is checked; if it is not an IControl, the result is null without
        // searching further up.
        ViewParent controlParent = getParent();
        if (controlParent instanceof IControl)
        {
            parent = (IControl) controlParent;
        }

        return parent;
    }

    @Override
    public Unit getControlWidth()
    {
        int value = getMeasuredWidth();
        value = DisplayMeasure.getInstance().scaleDipLength(value);

        return new Unit(value);
    }

    @Override
    public String getGroupingLevelMapping()
    {
        return _manager.getGroupingLevelMapping();
    }

    @Override
    public void setGroupingLevelMapping(String value)
    {
        _manager.setGroupingLevelMapping(value);
    }

    @Override
    public String getLabelText()
    {
        return _controlExtension.getLabelText();
    }

    @Override
    public void setLabelText(String value)
    {
        _controlExtension.setLabelText(value);
    }

    @Override
    public ComboBoxManager getManager()
    {
        return _manager;
    }

    @Override
    public Unit getMinHeightAsUnit()
    {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit()
    {
        return _minWidth;
    }

    @Override
    public HashMap<String, Boolean[]> getMultirowListContentVisibilityInfo()
    {
        return null;
    }

    @Override
    public String getNotificationInfo()
    {
        return _controlExtension.getNotificationInfo();
    }

    @Override
    public void setNotificationInfo(String notificationInfo)
    {
        _controlExtension.setNotificationInfo(notificationInfo);
    }

    @Override
    public UUID getObjectId()
    {
        return _guid;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler()
    {
        return _propertyChangeHandler;
    }

    @Override
    public Object getSelectedValue()
    {
        // Returns the manager's selected object, not the text in the field.
        return _manager.getSelectedObject();
    }

    @Override
    public void setSelectedValue(Integer value) throws Exception
    {
        _manager.setSelectedValue(value);
    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception
    {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        // With validation disabled, or when the view is INVISIBLE or GONE, an empty list is
        // returned and the extension's stored results and drawable state are left untouched.
        if (_controlExtension.isValidationEnabled() && isVisible())
        {
            boolean resetDrawable = false;
            // When hard required is true, the required check replaces binding validation; when it
            // is null or false, the bindings are used instead.
            if (_manager.isHardRequired() != null && _manager.isHardRequired().booleanValue())
            {
                // getControlValidationInfo builds an entry on every call, so the required branch
                // adds one result whether or not text is present.
                PropertyValidation validationInfo = getControlValidationInfo();

                if (validationInfo != null)
                {
                    result.add(validationInfo);
                }

                resetDrawable = true;
            }
            else
            {
                // Each binding with a validated object contributes its validation, tagged with
                // this control so that the result can be traced back to it.
                List<Binding> bindings = _manager.getBindingCollection();
                if (bindings != null && !bindings.isEmpty())
                {
                    for (Binding propertyBinding : bindings)
                    {
                        if (propertyBinding.getValidatedObject() != null)
                        {
                            PropertyValidation propertyValidation = propertyBinding.getValidation();

                            if (propertyValidation != null)
                            {
                                propertyValidation.setControl(this);
                                result.add(propertyValidation);
                            }
                        }
                    }

                    // Set whenever bindings exist, even if none produced a validation, so an empty
                    // list still replaces earlier results.
                    resetDrawable = true;
                }
            }

            // The library check here and the server rule check below run whichever branch ran
            // above; each is skipped when there is no handler or the field is empty.
            PropertyValidation propertyValidation = getControlPropertyValidation();
            if (propertyValidation != null)
            {
                result.add(propertyValidation);
                resetDrawable = true;
            }

            propertyValidation = getControlPropertyValidationRule();
            if (propertyValidation != null)
            {
                result.add(propertyValidation);
                resetDrawable = true;
            }

            // Results are stored only when some source ran; refreshDrawableState then makes
            // onCreateDrawableState read the new validation state, which switches the background
            // and text color.
            if (resetDrawable)
            {
                _controlExtension.setValidationInfoCollection(result);
                refreshDrawableState();
            }
        }

        return result;
    }

    @Override
    public IControl getValidationView()
    {
        return _controlExtension.getValidationView();
    }

    @Override
    public void setValidationView(IControl control)
    {
        _controlExtension.setValidationView(control);
    }

    @Override
    public Object getValue() throws LibraryException
    {
        return null;
    }

    @Override
    public void setValue(Object value)
    {
    }

    @Override
    public void invokeAfterDataSourceLoaded() throws Exception
    {
        if (_afterDataSourceLoaded != null)
        {
            // A missing handler is skipped; exceptions from the handler propagate to the caller.
            _afterDataSourceLoaded.afterDataSourceLoaded();
        }
    }

    @Override
    public void invokeApplyFilter() throws Exception
    {
    }

    @Override
    public void invokeCancelClick()
    {
    }

    @Override
    public PropertyValidation invokeControlValidation(String message, Object item) throws Exception
    {
        // The extension's focused flag is cleared before delegating; with no handler, null is
        // returned.
        _controlExtension.setFocused(false);

        return _onControlValidation != null ? _onControlValidation.validateControlProperty(this, message, item) : null;
    }

    @Override
    public void invokeInternalSelectedChangedCollection() throws Exception
    {
        if (_internalOnSelectedChangedCollection != null)
        {
            // Listeners fire in registration order; an exception from one propagates and the rest
            // are skipped.
            for (OnSelectedChanged selectedChanged : _internalOnSelectedChangedCollection)
            {
                selectedChanged.selectedChanged();
            }
        }
    }

    @Override
    public void invokeRefresh() throws Exception
    {
        if (_onRefresh != null)
        {
            // Does nothing when no refresh handler is set; handler exceptions reach the caller.
            _onRefresh.refresh();
        }
    }

    @Override
    public void invokeSelectedChangedCollection() throws Exception
    {
    }

    @Override
    public boolean isDefaultSortEnabled()
    {
        return false;
    }

    @Override
    public void setDefaultSortEnabled(boolean enableDefaultSort)
    {
    }

    @Override
    public boolean isDialogMode()
    {
        return _controlExtension.isDialogMode();
    }

    @Override
    public void setDialogMode(boolean isDialogMode)
    {
        _controlExtension.setDialogMode(isDialogMode);
    }

    @Override
    public boolean isHideValidation()
    {
        return _controlExtension.isHideValidation();
    }

    @Override
    public void setHideValidation(boolean value)
    {
        _controlExtension.setHideValidation(value);
    }

    /**
     * Returns whether control works in OnlyValuesFromDataSource mode.
     *
     * @return True when mode is switched on. Otherwise false.
     */
    public boolean isOnlyValuesFromDataSource()
    {
        return _onlyValuesFromDataSource;
    }

    /**
     * Sets control working in OnlyValuesFromDataSource mode.
     *
     * @param onlyValuesFromDataSource True to switch on. Otherwise false.
     */
    public void setOnlyValuesFromDataSource(boolean onlyValuesFromDataSource)
    {
        this._onlyValuesFromDataSource = onlyValuesFromDataSource;
    }

    @Override
    public boolean isRequired()
    {
        return _controlExtension.isRequired();
    }

    @Override
    public void setRequired(boolean value)
    {
        // A non-null hard required value in the manager locks the flag; the null check on _manager
        // covers calls that arrive before field initialization.
        if (_manager == null || _manager.isHardRequired() == null)
        {
            _controlExtension.setRequired(value);
        }
    }

    @Override
    public boolean isVisible()
    {
        // INVISIBLE and GONE both count as not visible, which also turns off validation in
        // getValidationInfo.
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean value)
    {
        if (_hardVisible == null)
        {
            if (value)
            {
                setVisibility(View.VISIBLE);
            }
            else
            {
                // Hiding uses GONE, so the control also gives up its layout space.
                setVisibility(View.GONE);
            }

            if(_manager != null)
            {
                if (_controlExtension != null)
                {
                    // The manager returns the same extension instance that _controlExtension
                    // holds, so both checks guard a single object.
                    IControlExtension controlExtension = _manager.getControlExtension();
                    controlExtension.setVisible(value);
                }
            }

            if (_visibleChanged != null)
            {
                try
                {
                    // Listener failures are reported, not thrown, so the visibility change already
                    // made stands.
                    _visibleChanged.visibleChanged(value);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    }

    @Override
    public void onCommitCompletion(CompletionInfo completion)
    {
        super.onCommitCompletion(completion);
    }

    @Override
    public void onError(Object value) throws Exception
    {
        // Marks the extension as focused; afterLostFocus clears the flag again.
        _controlExtension.setStateFocused(this, true);
    }

    @Override
    public void onFilterComplete(int count)
    {
        // The popup is shown only when all of these hold: no matches, text at least the threshold
        // long (1 from initialize), the field focused, and a data source that has rows. For
        // example, "x" with three rows and no match shows it, while an empty data source never
        // does.
        if (count == 0 && getText() != null && getText().length() >= getThreshold() && isFocused() && _manager.getDataSource().hasElements())
        {
            if (_emptyView == null)
            {
                // Built once; its width is taken from the measured width at that moment and kept
                // for later showings.
                initializeEmptyView();
            }

            // Prevents the popup from being shown again on every keystroke while it is already
            // open.
            if (!_emptyView.isShowing())
            {
                _emptyView.showAsDropDown(this, getDropDownHorizontalOffset(), getDropDownVerticalOffset());
            }
        }
        else
        {
            // Any other outcome, such as matches reappearing or the field losing focus, hides the
            // popup.
            dismissEmptyView();
        }

        // The superclass then updates the regular suggestion list with the same count.
        super.onFilterComplete(count);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
            // Enter commits the typed text into the selection by the same path as losing focus.
            updateSelectedValue();
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPropertyChange(String property, Object value)
    {
        // The null check covers notifications raised by superclass callbacks before this field is
        // initialized.
        if (_propertyChangeHandler != null)
        {
            _propertyChangeHandler.firePropertyChange(property, value);
        }
    }

    public void selectFirstRowIfOnlyOne() throws Exception
    {
        // Acts only when the real row count is exactly 1; zero or several rows leave everything
        // unchanged.
        if (_manager.getDataSource().getRealCount() == 1)
        {
            _manager.getDataSource().selectFirstRow();

            // After selectFirstRow, the manager's selected text is read and resolved in the same
            // way as in updateSelectedValue.
            String text = _manager.getSelectedText();
            Integer value = null;
            if (TextUtils.isEmpty(text))
            {
                value = null;
            }
            else
            {
                IDataSource dataSource = _manager.getDataSource();
                DataRow selectedRow = dataSource.getRowByValue(text, _manager.getDisplayValueMapping());
                // With no matching row, the first initial selected value is used only when the
                // data source has no elements; otherwise the value stays null while the text is
                // kept.
                if (selectedRow == null)
                {
                    if (!_manager.getInitialSelectedValue().isEmpty() && !_manager.getDataSource().hasElements())
                    {
                        value = (Integer) _manager.getInitialSelectedValue().get(0);
                    }
                }
                else
                {
                    // A matching row supplies both the integer value and its display text, which
                    // replaces the looked-up text in the notifications.
                    value = selectedRow.getValueAsInt(_manager.getValueMapping());
                    text = selectedRow.getValueAsString(_manager.getDisplayValueMapping());
                }
            }

            // Notifications go out before updateSelectedItems writes the resolved text into the
            // field.
            onPropertyChange("SelectedValue", value);
            onPropertyChange("SelectedText", text);
            onPropertyChange("ContextText", text);

            updateSelectedItems();
        }
    }

    /**
     * Sets the auto suggestion filter operation for control.
     *
     * @param autoCompleteFilterOperation Filter operation used for finding elements to suggest.
     *                                    Default Contains.
     */
    public void setAutoCompleteFilterOperation(FilterOperation autoCompleteFilterOperation)
    {
        this._autoCompleteFilterOperation = autoCompleteFilterOperation;
    }

    @Override
    public void setBackgroundStyle(ComboBoxStyle style) throws LibraryException
    {
    }

    @Override
    public void setCanBeEnabled(boolean value)
    {
        _canBeEnabled = value;

        // Restoring reads the state that setEnabled kept recording in the extension:
        // setCanBeEnabled(false), then setEnabled(true), then setCanBeEnabled(true) ends up
        // enabled.
        if (_canBeEnabled)
        {
            enable(_controlExtension.getEnabled());
        }
        else
        {
            enable(false);
        }
    }

    @Override
    public void setEnableClear(boolean value)
    {
    }

    @Override
    public void setEnableValidation(boolean value)
    {
        // Goes through the manager's extension, which is the same object as _controlExtension.
        if (_manager != null)
        {
            IControlExtension controlExtension = _manager.getControlExtension();
            controlExtension.setValidationEnabled(value);
        }
    }

    @Override
    public void setEnabled(boolean value)
    {
        if (_hardEnabled == null)
        {
            // The requested state is recorded even when canBeEnabled is false, so
            // setCanBeEnabled(true) can apply it later.
            _controlExtension.setEnabled(value);

            if (_canBeEnabled)
            {
                enable(value);
            }
        }
    }

    @Override
    public void setHardEnabled(Boolean value)
    {
        // The lock is lifted so that setEnabled applies the new value, and it is then stored so
        // that later setEnabled calls are ignored.
        _hardEnabled = null;
        setEnabled(value);
        _hardEnabled = value;
    }

    @Override
    public void setHardRequired(Boolean value)
    {
        _manager.setHardRequired(value);
    }

    @Override
    public void setHardVisible(Boolean value)
    {
        // Visibility goes through setVisible before the lock is stored; setVisible does nothing
        // while an earlier hard value is still held.
        setVisible(value);
        _hardVisible = value;
    }

    @Override
    public void setHideBottomDivider(boolean value)
    {
    }

    /**
     * Sets the type of the keyboard.
     *
     * @param keyboardType Type to set
     */
    public void setKeyboardType(KeyboardType keyboardType)
    {
        int inputType = getInputType();
        int type = keyboardType.getValue();
        // Replaces the current class and variation; only the multi-line flag from earlier calls is
        // kept.
        type = (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) | type;
        // The no-suggestions flag set in initialize is added again whatever keyboard type is
        // chosen.
        type = type | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

        setInputType(type);
    }

    /**
     * Sets <strong>positive</strong> maximal length of input string
     *
     * @param maxLength the maximal length of input string
     */
    public void setMaxLength(int maxLength)
    {
        // Zero or negative values leave the current filters as they are; a positive value replaces
        // all existing input filters with a single length filter.
        if (maxLength > 0)
        {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            setFilters(filters);
        }
    }

    @Override
    public void setMinHeight(Unit minHeight)
    {
        // Only stored and returned by getMinHeightAsUnit; the view's own minimum height is not
        // changed here. setMinWidth works the same way.
        _minHeight = minHeight;
    }

    @Override
    public void setMinWidth(Unit minWidth)
    {
        _minWidth = minWidth;
    }

    @Override
    public void setMultirowListColumnVisibility(String mapping, boolean isHidden)
    {
    }

    @Override
    public void setMultirowListColumnVisibility(String mapping, boolean isHidden, Boolean canUserFilter)
    {
    }

    @Override
    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded value)
    {
        // Only one handler is kept; a later call replaces the earlier one, as with the other
        // single-handler setters below.
        _afterDataSourceLoaded = value;
    }

    @Override
    public void setOnApplyFilter(OnApplyFilter onApplyFilter)
    {
    }

    @Override
    public void setOnControlValidation(OnControlValidation eventHandler)
    {
        // The handler is used by invokeControlValidation and both TextValue checks in
        // getValidationInfo.
        _onControlValidation = eventHandler;
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged)
    {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnRefresh(OnRefresh eventHandler)
    {
        _onRefresh = eventHandler;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck eventHandler)
    {
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged value)
    {
        _visibleChanged = value;
    }

    @Override
    public void setOnWindowVisibilityChanged(IControl.OnWindowVisibilityChanged windowVisibilityChanged)
    {
    }

    /**
     * Tworzy adapter dla kontrolki.
     *
     * @throws Exception Gdy wystąpi błąd podczas dostępu do danych.
     */
    public void setupAdapter() throws Exception
    {
        // Parameters are positional, so their order must match the AdapterParameters constructor.
        // The auto-complete filter operation is read only here, so setAutoCompleteFilterOperation
        // has to be called before this method to take effect.
        AdapterParameters adapterParameters = new AdapterParameters(
                getContext(),
                _manager.getColumnsData().getColumnColumnInfoList(),
                _manager.getActionButtonBinaryDataId(),
                null,
                null,
                null,
                null,
                null,
                _manager.isMultiChoice(),
                false,
                PresentationType.Row,
                _manager.getDataSource(),
                _manager.getBinaryService(),
                _manager.getBusinessBinaryService(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                _manager.getGroupingLevelMapping(),
                null,
                _manager.getColumnLayoutColumnMapping(),
                false,
                0,
                null,
                false,
                _manager.getDisplayValueMapping(),
                null,
                false,
                null,
                SortDirection.Ascending,
                false,
                null,
                null,
                null,
                null,
                null,
                false,
                _manager.getRightSideRowDrawableMapping(),
                _manager.getRowStyleMapping(),
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                false,
                false,
                ComponentPresentationType.AutoCompleteTextView.getValue(),
                null,
                _autoCompleteFilterOperation);

        DataTableAdapter adapter = new DataTableAdapter(adapterParameters);
        // Typed text is then filtered through this adapter, and the widget reports the match count
        // to onFilterComplete.
        setAdapter(adapter);
    }

    @Override
    public void updateSelectedItems() throws Exception
    {
        String text;

        text = _manager.getSelectedText();
        if (TextUtils.isEmpty(text))
        {
            // getContextText checks the selected text first as well, so this fallback returns the
            // manager's free context text.
            text = getContextText();
        }

        String controlText = getText().toString();
        // The field is written only when its text differs, which avoids extra onTextChanged
        // notifications; a null text compares unequal and clears the field.
        if (!controlText.equals(text))
        {
            // The false flag keeps the widget from filtering and reopening suggestions for text
            // set by code.
            setText(text, false);
        }
    }

    /**
     * Updates the value selected from input.
     */
    public void updateSelectedValue()
    {
        try
        {
            // An empty field becomes null through getTextValue.
            String contextText = getTextValue();
            // The raw typed text is stored before the lookup; canonical row text below only
            // reaches the notifications.
            _manager.setContextText(contextText);

            Integer selectedValue = null;
            if (TextUtils.isEmpty(contextText))
            {
                selectedValue = null;
            }
            else
            {
                IDataSource dataSource = _manager.getDataSource();
                // Exact lookup in the display-value column; a matching row gives the value and its
                // display text.
                DataRow selectedRow = dataSource.getRowByValue(contextText, _manager.getDisplayValueMapping());
                if (selectedRow == null)
                {
                    // Unmatched text yields null unless the data source has no elements and an
                    // initial value exists; then the first initial value is kept.
                    if (!_manager.getInitialSelectedValue().isEmpty() && !_manager.getDataSource().hasElements())
                    {
                        selectedValue = (Integer) _manager.getInitialSelectedValue().get(0);
                    }
                }
                else
                {
                    selectedValue = selectedRow.getValueAsInt(_manager.getValueMapping());
                    contextText = selectedRow.getValueAsString(_manager.getDisplayValueMapping());
                }
            }

            Object currentValue = getSelectedValue();
            // The manager is updated only when the value really changes (compared with
            // Binding.objectsEqual), but the three notifications fire every time.
            if (!Binding.objectsEqual(selectedValue, currentValue))
            {
                _manager.setSelectedValue(selectedValue);
            }

            onPropertyChange("SelectedValue", selectedValue);
            onPropertyChange("SelectedText", contextText);
            onPropertyChange("ContextText", contextText);
        }
        catch (Exception e)
        {
            // This runs from key and focus callbacks, so errors are reported instead of thrown.
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Walidacja danych wykonywana w class library.
     *
     * @return Informacje o walidacji.
     * @throws Exception Jeżeli wystąpi błąd walidacji po stronie serwera.
     */
    protected PropertyValidation getControlPropertyValidation() throws Exception
    {
        PropertyValidation result = null;
        String textValue = getTextValue();

        // An empty field gives null text, so the handler is not called and no result is added.
        if (_onControlValidation != null && textValue != null)
        {
            result = _onControlValidation.validateControlProperty(this, "TextValue", textValue);
        }

        return result;
    }

    /**
     * Walidacja danych wykonywana po stronie serwera.
     *
     * @return Informacje o walidacji.
     * @throws Exception Jeżeli wystąpi błąd podczas wywołania metody.
     */
    protected PropertyValidation getControlPropertyValidationRule() throws Exception
    {
        PropertyValidation result = null;
        String textValue = getTextValue();

        if (_onControlValidation != null && textValue != null)
        {
            result = _onControlValidation.validateRuleControlProperty(this, "TextValue", textValue);
        }

        return result;
    }

    /**
     * Returns drawable of this controls with background appropriate to its current state.
     *
     * @return Drawable with appropriate background.
     */
    protected Drawable getDrawable()
    {
        // A StateListDrawable uses the first entry whose spec matches, so the valid and invalid
        // entries must come before the plain fake-enabled one. A minus sign means the state must
        // be absent. Example: enabled, unfocused and invalid matches the second entry and gets the
        // invalid background; once focused, the focused entry wins, because the validation entries
        // require no focus.
        StateListDrawable result = new StateListDrawable();

        result.addState(new int[]{
                R.attr.state_fake_enabled, -android.R.attr.state_focused, R.attr.state_valid
        }, _drawable[DRAWABLE_VALID_IDX]);
        result.addState(new int[]{
                R.attr.state_fake_enabled, -android.R.attr.state_focused, R.attr.state_invalid
        }, _drawable[DRAWABLE_INVALID_IDX]);
        result.addState(new int[]{
                R.attr.state_fake_enabled, -android.R.attr
                .state_focused
        }, _drawable[DRAWABLE_NORMAL_IDX]);
        result.addState(new int[]{
                -R.attr.state_fake_enabled, -android.R.attr
                .state_focused
        }, _drawable[DRAWABLE_DISABLED_IDX]);
        result.addState(new int[]{
                R.attr.state_fake_enabled, android.R.attr
                .state_focused
        }, _drawable[DRAWABLE_FOCUSED_IDX]);
        result.addState(new int[]{
                -R.attr.state_fake_enabled, android.R.attr
                .state_focused
        }, _drawable[DRAWABLE_DISABLED_FOCUSED_IDX]);
        return result;
    }

    /**
     * Returns text displayed in control.
     *
     * @return Text displayed in control.
     */
    protected String getTextValue()
    {
        String value = getText().toString();

        // Empty text maps to null, so callers treat a blank field as having no value.
        if (value.isEmpty())
        {
            value = null;
        }

        return value;
    }

    /**
     * Handles item click event.
     *
     * @param id Identifier of record selected.
     * @throws Exception When error occurs while selection.
     */
    protected void handleItemClick(long id) throws Exception
    {
        String contextText = getText().toString();
        _manager.setContextText(contextText);

        // The row is found by adapter id, not by text, so rows with the same display text still
        // resolve to the clicked one.
        DataRow selectedRow = _manager.getDataSource().getRowById(id);
        // An id with no row gives a null value, and the text is then announced as free
        // ContextText.
        Integer value = selectedRow == null ? null : selectedRow.getValueAsInt(_manager.getValueMapping());

        _manager.setSelectedValue(value);

        onPropertyChange("SelectedValue", value);
        if (value != null)
        {
            onPropertyChange("SelectedText", contextText);
        }
        else
        {
            onPropertyChange("ContextText", contextText);
        }
    }

    /**
     * Generates array of drawable attributes for this control.
     *
     * @param extraSpace The number of extra positions to make room for in the resulting array.
     * @return Array of drawable states.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // Two extra slots are reserved for the validation state and the fake-enabled state;
        // mergeDrawableStates needs that room in the array.
        extraSpace += 2;
        final int[] result = super.onCreateDrawableState(extraSpace);
        return onCreateDrawableStateInner(result);
    }

    /**
     * Generates array of drawable attributes for this control.
     *
     * @param drawableState Base array of drawable states.
     * @return Array of drawable states extended with validation and fake enabled states.
     */
    protected int[] onCreateDrawableStateInner(int[] drawableState)
    {
        int[] result = drawableState;

        // A validation state is added only when the manager supports validation and it is not
        // hidden; NotValidated adds nothing.
        if (supportValidation())
        {
            ValidationState validationState = ValidationState.NotValidated;

            if (_controlExtension != null)
            {
                validationState = _controlExtension.getValidationState();
            }

            switch (validationState)
            {
                case Invalid:
                    result = mergeDrawableStates(result, STATE_INVALID);
                    break;
                case Valid:
                    result = mergeDrawableStates(result, STATE_VALID);
                    break;
                default:
                    break;
            }
        }

        // The fake-enabled state follows isEnabled, and the background entries in getDrawable test
        // it instead of Android's enabled state.
        result = isEnabled() ? mergeDrawableStates(result, STATE_FAKE_ENABLED) : result;

        return result;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // The superclass call comes first; it runs the widget's validation on losing focus, so
        // updateSelectedValue below reads text that the Validator may have corrected.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Gaining focus triggers nothing extra; losing it commits the text and hides the popup.
        if (!focused)
        {
            updateSelectedValue();
            dismissEmptyView();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Every edit, including text set by code, is announced as both SelectedText and
        // ContextText; SelectedValue changes only on commit.
        String contextText = text.toString();
        onPropertyChange("SelectedText", contextText);
        onPropertyChange("ContextText", contextText);
    }

    private void dismissEmptyView()
    {
        // Does nothing when the popup was never created or is already hidden.
        if (_emptyView != null && _emptyView.isShowing())
        {
            _emptyView.dismiss();
        }
    }

    /**
     * Utworzenie informacji walidacji.
     *
     * @return Informacje o walidacji.
     */
    private PropertyValidation getControlValidationInfo()
    {
        PropertyValidation result = new PropertyValidation();
        // The label text is used as the property name so that messages can identify the field.
        result.setPropertyName(getLabelText());
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();
        String controlValue = getTextValue();

        // A blank field adds one Error entry with the required-field message.
        if (controlValue == null)
        {
            ValidationInfo validationInfo = new ValidationInfo();
            validationInfo.setValidationType(ValidationType.Error);
            validationInfo.setMessage(CONTROL_REQUIREMENT_ERROR_MESSAGE);
            validationInfoList.add(validationInfo);
        }

        // When nothing was added, a default ValidationInfo is added instead, so one entry is
        // created either way.
        if (result.getValidationInfoCollection().isEmpty())
        {
            ValidationInfo validationInfo = new ValidationInfo();
            validationInfoList.add(validationInfo);
        }
        return result;
    }

    private void initBackgroundDrawable()
    {
        // Built once per instance; later calls keep the existing array.
        if (_drawable == null)
        {
            _drawable = new Drawable[DRAWABLE_COUNT];

            Resources res = getContext().getResources();

            // All six backgrounds come from the TextBox theme style with STYLE_ID, each combined
            // with its own resource and control state.
            ControlStyle currentStyle = ThemeManager.getInstance().getControlStyle(ControlType.TextBox, ComboEditBox.STYLE_ID);

            //normal
            Drawable drawable = res.getDrawable(R.drawable.txt_normal);
            _drawable[DRAWABLE_NORMAL_IDX] = BackgroundFactory.getCustomRoundDrawable(currentStyle, ControlState.Normal, drawable);

            //disabled
            drawable = res.getDrawable(R.drawable.txt_disable);
            _drawable[DRAWABLE_DISABLED_IDX] = BackgroundFactory.getCustomRoundDrawable(currentStyle, ControlState.Disabled, drawable);

            //focused
            drawable = res.getDrawable(R.drawable.txt_focus);
            _drawable[DRAWABLE_FOCUSED_IDX] = BackgroundFactory.getCustomRoundDrawable(currentStyle, ControlState.Selected, drawable);

            //disabled and focused
            drawable = res.getDrawable(R.drawable.txt_disable_focus);
            // The disabled-and-focused background uses the Disabled theme state with its own
            // resource.
            _drawable[DRAWABLE_DISABLED_FOCUSED_IDX] = BackgroundFactory.getCustomRoundDrawable(currentStyle, ControlState.Disabled, drawable);

            //invalid field
            drawable = res.getDrawable(R.drawable.txt_red);
            _drawable[DRAWABLE_INVALID_IDX] = BackgroundFactory.getCustomRoundDrawable(currentStyle, ControlState.Invalid, drawable);

            //valid field
            drawable = res.getDrawable(R.drawable.txt_green);
            _drawable[DRAWABLE_VALID_IDX] = BackgroundFactory.getCustomRoundDrawable(currentStyle, ControlState.Valid, drawable);
        }
    }

    /**
     * Initializes control.
     */
    private void initialize()
    {
        // Must run before getDrawable, which indexes into the array.
        initBackgroundDrawable();

        setMinimumHeight(ControlsConstant.MinimumNormalControlHeight);
        setBackground(getDrawable());
        // Setting an OnClickListener makes a View clickable, so setClickable(false) has to come
        // after it to take effect.
        setOnClickListener(null);
        setClickable(false);
        // Suggestions start after one character; onFilterComplete compares the text length against
        // this value.
        setThreshold(1);
        setDialogMode(true);

        int[][] states = new int[COLOR_STATE_COUNT][];

        states[COLOR_STATE_NORMAL] = new int[]{android.R.attr.state_enabled};
        states[COLOR_STATE_INVALID] = new int[]{android.R.attr.state_enabled, -android.R.attr.state_focused, R.attr.state_invalid};
        states[COLOR_STATE_VALID] = new int[]{android.R.attr.state_enabled, -android.R.attr.state_focused, R.attr.state_valid};
        states[COLOR_STATE_DISABLED] = new int[]{};

        int[] colors = new int[COLOR_STATE_COUNT];

        colors[COLOR_STATE_NORMAL] = (Integer) ThemeManager.getInstance().getControlStyle(ControlType.TextBox, ComboEditBox.STYLE_ID).getProperty(PropertyType.TextColor, ControlState.Normal);
        colors[COLOR_STATE_INVALID] = (Integer) ThemeManager.getInstance().getControlStyle(ControlType.TextBox, ComboEditBox.STYLE_ID).getProperty(PropertyType.TextColor, ControlState.Invalid);
        colors[COLOR_STATE_VALID] = (Integer) ThemeManager.getInstance().getControlStyle(ControlType.TextBox, ComboEditBox.STYLE_ID).getProperty(PropertyType.TextColor, ControlState.Valid);
        colors[COLOR_STATE_DISABLED] = (Integer) ThemeManager.getInstance().getControlStyle(ControlType.TextBox, ComboEditBox.STYLE_ID).getProperty(PropertyType.TextColor, ControlState.Disabled);

        // A ColorStateList uses the first matching spec: invalid and valid come before normal, and
        // the empty spec for disabled comes last as a catch-all. Enabled, unfocused and invalid
        // gets the invalid color; enabled, focused and invalid gets the normal color; disabled
        // falls through to the last entry.
        ColorStateList colorList = new ColorStateList(
                new int[][]{states[COLOR_STATE_INVALID], states[COLOR_STATE_VALID], states[COLOR_STATE_NORMAL], states[COLOR_STATE_DISABLED]},
                new int[]{colors[COLOR_STATE_INVALID], colors[COLOR_STATE_VALID], colors[COLOR_STATE_NORMAL], colors[COLOR_STATE_DISABLED]});

        setTextColor(colorList);
        // Replaces the default input type; setKeyboardType adds this flag back later.
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        setTypeface(FontManager.getInstance().getFont(1));
        // TextView.setTextSize(float) uses scaled pixels, so this is 14.7 sp.
        setTextSize(14.7f);

        setSingleLine();
        // Both listener fields are initialized before the constructor body runs, so they are
        // non-null here.
        setOnItemClickListener(_itemClickListener);
        setValidator(_validator);
    }

    private void initializeEmptyView()
    {
        _emptyView = new PopupWindow(getContext());
        // Uses the drop-down's background so that the popup looks like the suggestion list.
        _emptyView.setBackgroundDrawable(getDropDownBackground());
        _emptyView.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The width is fixed when the popup is first built and does not follow later resizing of
        // the field.
        _emptyView.setWidth(getMeasuredWidth());
        Label contentView = new Label(getContext());
        contentView.setText(NO_SUGGESTED_VALUE);
        contentView.setGravity(Gravity.CENTER);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.setPadding(HORIZONTAL_PADDING, VERTICAL_PADDING, HORIZONTAL_PADDING, VERTICAL_PADDING);
        contentView.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        _emptyView.setContentView(contentView);
    }

    private final AdapterView.OnItemClickListener _itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            try
            {
                // Passes the row id, not the position, so handleItemClick resolves the row through
                // the data source.
                handleItemClick(id);
            }
            catch (Exception e)
            {
                // Errors from the UI callback are reported instead of being thrown.
                ExceptionHandler.handleException(e);
            }
        }
    };

    /**
     * Value or text validator.
     */
    private final Validator _validator = new Validator()
    {
        @Override
        public CharSequence fixText(CharSequence textValue)
        {
            try
            {
                // The widget calls fixText only after isValid has returned false, and it writes
                // the returned text back into the field.
                IDataSource dataSource = _manager.getDataSource();
                if (dataSource.hasElements())
                {
                    Map<String, Map<FilterOperation, FilterValue>> filters = new HashMap<String, Map<FilterOperation, FilterValue>>();

                    if (textValue != null)
                    {
                        Map<FilterOperation, FilterValue> filter = new HashMap<FilterOperation, FilterValue>();
                        // Prefix match on the display-value column. With rows "Alpha", "Alps" and
                        // "Beta", the text "Be" matches one row and returns "Beta", while "Al"
                        // matches two rows and returns null.
                        filter.put(FilterOperation.StartsWith, new FilterValue(textValue));
                        filters.put(_manager.getDisplayValueMapping(), filter);
                    }

                    dataSource.filterDataSource(filters);

                    DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
                    if (dataRowCollection.size() == 1)
                    {
                        DataRow dataRow = dataRowCollection.get(0);
                        String fixedText = dataRow.getValueAsString(_manager.getDisplayValueMapping());
                        // The data source is shared with the adapter, so its filter is cleared on
                        // both paths before returning.
                        filters.clear();
                        dataSource.filterDataSource(filters);
                        return fixedText;
                    }
                    else
                    {
                        filters.clear();
                        dataSource.filterDataSource(filters);
                    }
                }
            }
            catch (Exception e)
            {
                // On failure, or when there is no unique match or no elements, null is returned.
                ExceptionHandler.handleException(e);
            }

            return null;
        }

        @Override
        public boolean isValid(CharSequence textValue)
        {
            boolean result = true;

            try
            {
                // Without the data-source-only mode, any text is valid and fixText is not used.
                if (_onlyValuesFromDataSource)
                {
                    IDataSource dataSource = _manager.getDataSource();
                    // An empty data source accepts any text.
                    if (dataSource.hasElements())
                    {
                        Map<String, Map<FilterOperation, FilterValue>> filters = new HashMap<String, Map<FilterOperation, FilterValue>>();

                        if (textValue != null)
                        {
                            Map<FilterOperation, FilterValue> filter = new HashMap<FilterOperation, FilterValue>();
                            // Requires exact equality with a display value, unlike the prefix
                            // match in fixText.
                            filter.put(FilterOperation.IsEqualTo, new FilterValue(textValue));
                            filters.put(_manager.getDisplayValueMapping(), filter);
                        }

                        dataSource.filterDataSource(filters);

                        // Text is valid when the filtered data source still has rows; the filter
                        // is then cleared for other users of the data source.
                        result = dataSource.hasElements();

                        filters.clear();
                        dataSource.filterDataSource(filters);
                    }
                }
            }
            catch (Exception e)
            {
                // A failure counts as invalid, which leads the widget to call fixText.
                result = false;
                ExceptionHandler.handleException(e);
            }

            return result;
        }
    };

    /**
     * Checks if validation of control should be performed.
     *
     * @return True if validation should be performed.
     */
    private boolean supportValidation()
    {
        // _manager is null during superclass construction, and hidden validation suppresses the
        // valid and invalid drawable states.
        return _manager != null
                && _manager.isSupportValidation()
                && (_controlExtension == null || !_controlExtension.isHideValidation());
    }
}
