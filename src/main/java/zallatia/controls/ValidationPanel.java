/*
 * Hosts a form: child controls go into a vertical content panel, Save and Cancel buttons sit
 * either in the activity's action bar or below the content, and an error bar lists failed
 * validations. Saving walks the view tree and collects every visible validatable control that has
 * an Error-type entry. The save callback runs only when none are found; otherwise the error bar is
 * shown and an enclosing expandable panel is opened. Cancel and the Back key either end at once or
 * ask for confirmation first, and persisted() ends with a true flag. Hard enabled and visible
 * values lock out the ordinary setters, and enabling passes down to nested controls.
 */
package zallatia.controls;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IActivity;
import zallatia.common.IContainerWindow;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.SpannableTextUtils;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.buttons.bottom.AdditionalContentLocation;
import zallatia.controls.buttons.bottom.BottomButtonStyle;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.BottomButtonsFactory;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.tab.Tab;
import zallatia.controls.wizard.ErrorBottomBar;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.controls.wizard.Step;
import zallatia.controls.wizard.WizardButtons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Must be created with a Context that is both an Activity and an IActivity, because construction
 * casts the context to both.
 */
public class ValidationPanel extends FrameLayout implements IControl, IControlContainer, IMenuSupport, IMargin {

    /**
     * Layout position ids read from ControlLayoutInfo in addControl; any other non-null id makes
     * addInnerControl throw.
     */
    private final static int INNER_CONTROL_MENU = 1;
    private final static int INNER_CONTROL_WIZARD_BUTTONS_LEFT_ADDITONAL_CONTENT = 2;

    /**
     * Texts for the close-confirmation dialog in askForClose. They are looked up through
     * Dictionary once, when the class loads.
     */
    private final static String END_WIZARD_CANCEL_TEXT = Dictionary.getInstance().translate("d9869032-fe57-4ca0-b660-461bdc415e9c", "Wróć do edycji", ContextType.UserMessage);
    private final static String END_WIZARD_CONFIRM_TEXT = Dictionary.getInstance().translate("01f669ee-0290-4e58-a4ef-3320e6b469e2", "Anuluj i nie zapisuj", ContextType.UserMessage);
    private final static String END_WIZARD_MESSAGE_FIRST = Dictionary.getInstance().translate("e5db7f5a-5f83-413f-8c00-a097127839f4", "Wprowadzone zmiany nie zostaną zapisane.", ContextType.UserMessage);
    private final static String END_WIZARD_MESSAGE_SECOND = Dictionary.getInstance().translate("8814d1a5-91ab-4129-b46e-e1f7e85ac60b", "Czy chcesz anulować mimo wszystko?", ContextType.UserMessage);
    private final static String END_WIZARD_TITLE = Dictionary.getInstance().translate("77b6f587-48de-4498-9124-41f4cc4aaad9", "Ostrzeżenie", ContextType.UserMessage);

    private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
    /**
     * Filled only by putAllEntitiesToPersist and handed out as the live map by
     * getEntitiesToPersistCollection.
     */
    final Map<Entity, List<IEntityElement>> _entitiesToPersist = new HashMap<Entity, List<IEntityElement>>();
    private final UUID _guid = UUID.randomUUID();

    private Panel _content;
    private WizardButtons _wizardButtons;
    /**
     * Cached so that both initWizardButtons and later setDisableCancel calls push the same value
     * to the buttons.
     */
    private boolean _disableCancel;
    private Float _weight;
    private Object _value;
    private String _saveButtonText;
    /**
     * Null means the save button's enabled state is left as the buttons set it; see
     * updateSaveButtonState.
     */
    private Boolean _saveButtonEnabled;

    private OnEndClicked _onEndClicked;
    private OnSaveClicked _onSaveClicked;

    /**
     * _enabled is the last requested state, and _canBeEnabled is the permission the parent gives.
     * The view is enabled only when both are true, and a non-null _hardEnabled blocks further
     * setEnabled calls.
     */
    private boolean _canBeEnabled = true;
    private boolean _enabled = true;
    private Boolean _hardEnabled;
    private OffsetValue _margin;
    private Unit _minHeight;
    private Unit _minWidth;
    private zallatia.common.IControl.OnEnabledChanged _enabledChanged;
    /**
     * When non-null, setVisible ignores its argument.
     */
    private Boolean _hardVisible;
    private OnVisibleChanged _visibleChanged;

    /**
     * Only stored and returned here; nothing in this class reads it to block closing.
     */
    private boolean _canClose = true;
    /**
     * When true, Back and Cancel end at once with persisted=false instead of opening the
     * confirmation dialog.
     */
    private boolean _disableCancelConfirm;
    private ErrorBottomBar _errorBottomBar;
    /**
     * Vertical column holding the content panel. Depending on placement, it also holds the error
     * bar above the content and the bottom buttons below it.
     */
    private LinearLayout _mainPanel;

    /**
     * True puts the error bar inside _mainPanel above the content. False lets
     * updateValidationDrawer lay it over this frame at the bottom edge.
     */
    private boolean _errorsListOnTop;

    /**
     * Rebuilt by every validatePanel run, with one entry per control that has at least one Error.
     */
    private List<IValidationInfoSupport> _errorsList = new ArrayList<IValidationInfoSupport>();
    private BottomButtons _bottomButtons;

    /**
     * Set by prepareActionBarView when the buttons go into an action bar custom view. Layout
     * rebuilding then leaves _bottomButtons out of _mainPanel.
     */
    private boolean _hasActionBar;

    /**
     * All child views and the buttons exist once the constructor returns. This is why later
     * setters call _wizardButtons and _bottomButtons without null checks.
     */
    public ValidationPanel(final Context context) {
        super(context);

        initialize(context);
    }

    /**
     * A non-null position id sends the control to an inner slot, such as a menu item or
     * button-side content. Any other control is wrapped by ControlExtension to match the content
     * orientation and appended to the content panel.
     */
    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo)
            throws LibraryException {

        Integer innerControlPositionId = controlLayoutInfo
                .getLayoutPositionId();

        if (innerControlPositionId != null) {
            addInnerControl(innerControlPositionId, control);
        } else {
            View view = (View) control;

            view = ControlExtension.createExtendedView(getContext(), view,
                    _content.getOrientation());

            // The check runs on the wrapped view, so it matches only when wrapping returned the
            // EditText itself. In that case this panel is also made focusable, including in touch
            // mode.
            if (view instanceof EditText) {
                setFocusable(true);
                setFocusableInTouchMode(true);
            }

            _content.addView(view);
        }
    }

    /**
     * Clears only the content panel; menu items, buttons and the error bar are kept.
     */
    @Override
    public void clear() {
        _content.removeAllViews();
    }

    /**
     * Back ACTION_DOWN is always consumed and returns true, even when handling throws. Back
     * ACTION_UP and every other key go to the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = true;

        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {

            try {

                // An open error drawer is closed first, so a single Back press never both closes
                // the drawer and leaves the form.
                if (_errorBottomBar.isSlidingDrawerOpen()) {
                    _errorBottomBar.setSlidingDrawerOpen(false, true);
                } else {

                    if (_disableCancelConfirm) {
                        endClicked(false);
                    } else {
                        askForClose();
                    }

                }

            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * Single exit point for Back, Cancel, the dialog's confirm button and persisted(). It does
     * nothing when no listener is set.
     */
    public void endClicked(boolean persisted) throws Exception {

        if (_onEndClicked != null) {
            _onEndClicked.endClicked(persisted);
        }
    }

    public boolean getCanClose() {
        return _canClose;
    }

    public void setCanClose(boolean canClose) {
        _canClose = canClose;
    }

    public Panel getContent() {
        return _content;
    }

    /**
     * The measured pixel height is converted by DisplayMeasure.scaleDipLength, so it is 0 until
     * the view has been measured.
     */
    @Override
    public Unit getControlHeight() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(
                getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        // The identifier is kept in the view tag under R.id.controlIdentifier, not in a field.
        return (String) this.getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String value) {
        this.setTag(R.id.controlIdentifier, value);
    }

    /**
     * Looks only at the direct parent view and returns null when that parent is not an IControl,
     * even if an ancestor further up is.
     */
    @Override
    public IControl getControlParent() {

        IControl result = null;
        ViewParent resultParent = this.getParent();

        if (resultParent instanceof IControl) {
            result = (IControl) resultParent;
        }

        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance()
                .scaleDipLength(getMeasuredWidth()));
    }

    /**
     * Returns the field itself, so callers see and change the same map that
     * putAllEntitiesToPersist fills.
     */
    public Map<Entity, List<IEntityElement>> getEntitiesToPersistCollection() {

        return this._entitiesToPersist;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        return _menuItems;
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

    /**
     * Always null; this control has no activity state handler.
     */
    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    public OnEndClicked getOnEndClicked() {
        return _onEndClicked;
    }

    public void setOnEndClicked(OnEndClicked onEndClicked) {
        _onEndClicked = onEndClicked;
    }

    public OnSaveClicked getOnSaveClicked() {
        return _onSaveClicked;
    }

    public void setOnSaveClicked(OnSaveClicked onSaveClicked) {
        this._onSaveClicked = onSaveClicked;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        this._value = value;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Ignored while a hard visible value is set. False maps to GONE, so the panel also gives up
     * its layout space, and the listener gets the requested value.
     */
    @Override
    public void setVisible(boolean value) {

        Boolean hardVisible = _hardVisible;

        try {

            if (hardVisible == null) {
                if (value) {
                    this.setVisibility(View.VISIBLE);
                } else {
                    this.setVisibility(View.GONE);
                }

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(value);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Ends with persisted=true, while every cancel path passes false.
     */
    public void persisted() throws Exception {
        endClicked(true);
    }

    /**
     * Entries for an Entity key already present are replaced. Only elements in the passed lists
     * get purpose id 1; elements stored by earlier calls are not touched again.
     */
    public void putAllEntitiesToPersist(
            Map<Entity, List<IEntityElement>> entitiesToPersist) {
        _entitiesToPersist.putAll(entitiesToPersist);

        for (List<IEntityElement> entityElementList : entitiesToPersist
                .values()) {
            for (IEntityElement entityElement : entityElementList) {
                entityElement
                        .setEntityPurposeId(1);
            }
        }
    }

    @Override
    public void removeControl(IControl control) {
        _content.removeView((View) control);
    }

    /**
     * Runs a fresh validation. On success it only calls the save listener; on failure it shows the
     * error bar. The bar is refreshed only on failure, and validationError refreshes it in both
     * cases.
     */
    public void saveClicked() throws Exception {
        boolean validationResult = validatePanel();

        if (validationResult) {
            if (_onSaveClicked != null) {
                _onSaveClicked.saveClicked();
            }
        } else {
            updateValidationDrawer(validationResult);
        }
    }

    /**
     * The action button is the Save button set up in initWizardButtons. The enabled and visible
     * setters go through _wizardButtons, while the style and text setters call _bottomButtons
     * directly.
     */
    public void setActionButtonEnabled(boolean value) {
        _wizardButtons.setActionButtonEnabled(value);
    }

    /**
     * Converts the integer style code with ButtonStyle.getType before passing it on.
     */
    public void setActionButtonStyle(int buttonStyle) {
        BottomButtons bottomButtons = _bottomButtons;

        ButtonStyle buttonStyle2 = ButtonStyle.getType(buttonStyle);

        bottomButtons.setActionButtonStyle(buttonStyle2);
    }

    public void setActionButtonText(String text) {
        _bottomButtons.setActionButtonText(text);
    }

    public void setActionButtonVisible(boolean value) {
        _wizardButtons.setActionButtonVisible(value);
    }

    /**
     * Delegates to the hosting activity for the content panel. Nothing happens when the context is
     * not an IActivity.
     */
    public void setBindingsEnabled(boolean value) {

        Context context = getContext();

        if (_content != null && context instanceof IActivity) {
            ((IActivity) context).setBindingsEnabled(_content, value);
        }

    }

    /**
     * The parent's permission. Granting it restores the last requested state instead of forcing
     * true. For example, setEnabled(false), then setCanBeEnabled(false), then
     * setCanBeEnabled(true) leaves the panel disabled. _hardEnabled is not checked here.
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

    public void setCancelButtonEnabled(boolean value) {
        _wizardButtons.setCancelButtonEnabled(value);
    }

    public void setCancelButtonStyle(int buttonStyle) {

        ButtonStyle buttonStyle2 = ButtonStyle.getType(buttonStyle);

        _bottomButtons.setCancelButtonStyle(buttonStyle2);
    }

    public void setCancelButtonText(String buttonName) {

        _bottomButtons.setCancelButtonText(buttonName);
    }

    public void setCancelButtonVisible(boolean value) {
        _wizardButtons.setCancelButtonVisible(value);
    }

    /**
     * Sets the colour on the content panel and on this frame, so the padded area left for the
     * error bar matches too.
     */
    public void setContentPanelBackgroundColor(int color) {

        _content.setBackgroundColor(color);
        this.setBackgroundColor(color);
    }

    /**
     * Stored first so the value is kept even when the buttons are not there yet.
     */
    public void setDisableCancel(boolean value) {
        this._disableCancel = value;
        if (_wizardButtons != null) {
            _wizardButtons.setDisableCancel(_disableCancel);
        }
    }

    public void setDisableCancelConfirm(boolean value) {
        this._disableCancelConfirm = value;
    }

    /**
     * While a hard value is set, the call is dropped entirely. Otherwise the request is stored,
     * and it is applied only if the parent allows enabling; if not, it waits for
     * setCanBeEnabled(true).
     */
    @Override
    public void setEnabled(boolean value) {
        if (_hardEnabled == null) {
            _enabled = value;

            if (_canBeEnabled) {
                enable(value);
            }
        }
    }

    /**
     * Rebuilds _mainPanel from scratch in the chosen order. _bottomButtons is added only when they
     * are not hosted by the action bar, since a view can have only one parent. In bottom mode the
     * error bar stays out of _mainPanel and is added later as an overlay.
     */
    public void setErrorsListOnTop(boolean value) {
        _errorsListOnTop = value;

        _errorBottomBar.setDisplayOnlyList(_errorsListOnTop);

        _mainPanel.removeAllViews();

        if (_errorsListOnTop) {
            _mainPanel.addView(_errorBottomBar);
            _mainPanel.addView(_content);

            if (!_hasActionBar) {
                _mainPanel.addView(_bottomButtons);
            }

        } else {
            _mainPanel.addView(_content);

            if (!_hasActionBar) {
                _mainPanel.addView(_bottomButtons);
            }

        }
    }

    @Override
    public void setHardEnabled(Boolean value) {
        // The old lock is cleared and the hard value applied before it is stored, because
        // setEnabled ignores calls once _hardEnabled is non-null. Swapping these lines would make
        // the hard value itself be ignored.
        _hardEnabled = null;
        setEnabled(value);
        _hardEnabled = value;
    }

    /**
     * Visibility is applied before the lock is stored, because setVisible skips its work once
     * _hardVisible is non-null.
     */
    @Override
    public void setHardVisible(Boolean value) {
        setVisible(value);
        _hardVisible = value;
    }

    /**
     * A weight turns the params into LinearLayout.LayoutParams, which are MarginLayoutParams, so
     * the stored margin is applied in that case as well.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {

        params = setupLayoutParams(params);

        if (_margin != null && (params instanceof ViewGroup.MarginLayoutParams)) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.setMargins(_margin.getLeft(), _margin.getTop(),
                    _margin.getRight(), _margin.getBottom());
        }

        super.setLayoutParams(params);
    }

    /**
     * Only stored; it takes effect the next time setLayoutParams runs.
     */
    @Override
    public void setMargin(OffsetValue value) {
        _margin = value;
    }

    /**
     * Keeps the Unit for the getter and sets the view minimum to its length scaled by
     * DisplayMeasure.
     */
    @Override
    public void setMinHeight(Unit value) {
        _minHeight = value;
        this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(
                _minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit value) {
        _minWidth = value;
        this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(
                _minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged value) {
        _enabledChanged = value;
    }

    /**
     * Intentionally empty: server rule checks are not used by this control.
     */
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {

    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged value) {
        _visibleChanged = value;
    }

    public void setPanelOrientation(int orientation) {
        this._content.setOrientation(orientation);
    }

    /**
     * Applied at once; null leaves the button's current enabled state alone.
     */
    public void setSaveButtonEnabled(Boolean value) {
        this._saveButtonEnabled = value;
        updateSaveButtonState();
    }

    public void setSaveButtonText(String value) {
        this._saveButtonText = value;
        if (_wizardButtons != null) {
            _wizardButtons.setSaveButtonText(_saveButtonText);
        }
    }

    /**
     * Changes the hosting activity's title, not a view in this panel.
     */
    public void setTitle(String title) {
        ((Activity) getContext()).setTitle(title);
    }

    /**
     * Re-applies the current layout params so that setupLayoutParams can add the new weight.
     */
    public void setWeight(float value) {
        _weight = value;
        ViewGroup.LayoutParams params = this.getLayoutParams();

        setLayoutParams(params);
    }

    /**
     * Unlike saveClicked, refreshes the error bar in both cases, which also hides it again once
     * the form is valid.
     */
    public void validationError() throws Exception {

        boolean isValid = validatePanel();

        updateValidationDrawer(isValid);
    }

    /**
     * Slot 1 registers a menu item and makes this panel its parent. Slot 2 puts a view beside the
     * bottom buttons. Any other id throws a LibraryException with a translated message.
     */
    private void addInnerControl(int innerControlIndex, IControl innerControl)
            throws LibraryException {

        switch (innerControlIndex) {
            case INNER_CONTROL_MENU:

                MenuItem menuItem = (MenuItem) innerControl;

                _menuItems.add(menuItem);
                menuItem.setParent(this);

                break;

            case INNER_CONTROL_WIZARD_BUTTONS_LEFT_ADDITONAL_CONTENT:
                addWizardButttonsLeftAdditionalContent((View) innerControl);
                break;

            default:
                throw new LibraryException(Dictionary.getInstance().translate(
                        "9b7ff32c-fd1d-48b2-8135-ea61b6b980e2",
                        "Nieznany indeks kontrolki wewnętrznej.",
                        ContextType.Error));
        }
    }

    /**
     * Places the content on the left of the bottom buttons. When the buttons live in an
     * ActionBarCustomView, its panel weights change from the 0.5/0.5 set in prepareActionBarView
     * to 0 and 1.
     */
    private void addWizardButttonsLeftAdditionalContent(View additonalContent) {

        _bottomButtons
                .setAdditionalContentLocation(AdditionalContentLocation.Left);
        _bottomButtons.setAdditionalContent(additonalContent);

        ActionBar actionBar = ((Activity) getContext()).getActionBar();

        if (actionBar != null) {

            View customView = actionBar.getCustomView();

            if (customView instanceof ActionBarCustomView) {

                ActionBarCustomView actionBarCustomView = (ActionBarCustomView) customView;
                actionBarCustomView.setLeftAndRightPanelWeight(0, (float) 1.0);
            }
        }
    }

    /**
     * Builds a two-line message with the second line in bold. Only the confirm button has a
     * listener, _closeListener, which ends with persisted=false.
     */
    private void askForClose() throws Exception {

        QuestionDialog dialog = new QuestionDialog();
        SpannableStringBuilder message = new SpannableStringBuilder();
        message.append(END_WIZARD_MESSAGE_FIRST);
        message.append("\n");

        SpannableString formattedMessage = SpannableTextUtils
                .createFormatedText(END_WIZARD_MESSAGE_SECOND, null, null,
                        Typeface.BOLD);
        message.append(formattedMessage);

        dialog.showDialog(getContext(), END_WIZARD_TITLE, message,
                _closeListener, END_WIZARD_CONFIRM_TEXT, null,
                END_WIZARD_CANCEL_TEXT, null);
    }

    /**
     * Applies the view state, then passes the combined _canBeEnabled && _enabled state down to
     * nested controls. Errors thrown by the enabled listener go to ExceptionHandler and are not
     * rethrown.
     */
    private void enable(boolean value) {
        super.setEnabled(value);

        boolean childrenEnabled = _canBeEnabled && _enabled;

        notifyChilds(_content, childrenEnabled);

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(value);
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

    }

    private void initContent(Context context) {
        _content = new Panel(context);
        _content.setOrientation(Panel.VERTICAL);
        _content.setBackgroundColor(Color.WHITE);
    }

    /**
     * Hidden until a validation fails. The FrameLayout params with BOTTOM gravity pin it to the
     * bottom edge when it is added as an overlay child of this frame.
     */
    private void initErrorBottomBar(Context context) {

        _errorBottomBar = new ErrorBottomBar(context);
        _errorBottomBar.setVisibility(GONE);
        _errorBottomBar.setLayoutParams(new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private void initMainPanel(Context context) {

        _mainPanel = new LinearLayout(context);
        _mainPanel.setOrientation(LinearLayout.VERTICAL);
        _mainPanel.setLayoutParams(new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

    }

    /**
     * Applies the cached cancel and save-text values, which still hold their defaults during
     * construction. Both buttons use OnSingleClickListener.
     */
    private void initWizardButtons() {

        this._bottomButtons = BottomButtonsFactory.createBottomButtons(BottomButtonStyle.Normal, getContext(), false);
        this._wizardButtons = new WizardButtons(this._bottomButtons, BottomButtonStyle.Normal);
        _wizardButtons.setupButtons(WizardButtons.ButtonsMode.SaveCancel);

        _wizardButtons.setDisableCancel(_disableCancel);
        _wizardButtons.setSaveButtonText(_saveButtonText);

        _wizardButtons.setOnActionButtonClicked(_saveListener);
        _wizardButtons.setOnCancelButtonClicked(_cancelListener);
    }

    /**
     * Order matters. _bottomButtons must exist before prepareActionBarView, and the content must
     * be added to _mainPanel first so that buttons appended there end up below it. The content's
     * weight of 1 makes it fill the height the buttons leave.
     */
    private void initialize(Context context) {
        initMainPanel(context);
        initContent(context);
        initErrorBottomBar(context);
        initWizardButtons();

        _content.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        _mainPanel.addView(_content);

        addView(_mainPanel);

        prepareActionBarView(context);

        initializeHideHomeMenuItem(context);
    }

    /**
     * Tells the hosting activity to hide its home menu item while this panel is shown.
     */
    private void initializeHideHomeMenuItem(Context context) {
        ((IActivity) context).setHideHomeMenuItem(true);
    }

    /**
     * Recursion stops at the first IControl on each branch. That control gets the value through
     * setCanBeEnabled and handles its own descendants, while plain view groups are searched
     * further.
     */
    private void notifyChilds(ViewGroup vg, boolean value) {

        ViewGroup viewGroup = vg;
        int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {

            View childView = viewGroup.getChildAt(i);

            if (childView instanceof IControl) {
                IControl control = (IControl) childView;

                control.setCanBeEnabled(value);
            } else if (childView instanceof ViewGroup) {
                ViewGroup childViewGroup = (ViewGroup) childView;
                notifyChilds(childViewGroup, value);
            }
        }

    }

    /**
     * A dialog without an action bar gets the buttons at the bottom of _mainPanel, and a container
     * window then hides its own buttons. In every other case _hasActionBar is set and the buttons
     * go into an ActionBarCustomView. That view is attached only when an action bar exists.
     */
    private void prepareActionBarView(Context context) {
        View actionBarView;
        IActivity iActivity = (IActivity) context;
        ActionBar actionBar = ((Activity) context).getActionBar();
        boolean isDialog = iActivity.isDialog();
        boolean isSherlockDialog;

        if (isDialog && actionBar == null) {
            _mainPanel.addView(_bottomButtons);
            isSherlockDialog = context instanceof IContainerWindow;

            if (isSherlockDialog) {
                ((IContainerWindow) context).hideButtons(true);
            }

        } else {
            _hasActionBar = true;
            actionBarView = new ActionBarCustomView(context, null, false,
                    false, false, null, null, _bottomButtons, (float) 0.5,
                    (float) 0.5);

            if (actionBar != null) {
                actionBar.setCustomView(actionBarView);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }
    }

    /**
     * Example: with weight 2 and params of MATCH_PARENT width and WRAP_CONTENT height, the result
     * is new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 2). Other fields of the old
     * params are not copied, and margins are set again by setLayoutParams from _margin.
     */
    private ViewGroup.LayoutParams setupLayoutParams(
            ViewGroup.LayoutParams params) {

        ViewGroup.LayoutParams result = params;

        if (_weight != null && params != null) {
            result = new LinearLayout.LayoutParams(params.width, params.height,
                    _weight);
        }

        return result;
    }

    /**
     * Walks up from a failing control's parent and expands the first ExpandablePanel it meets. It
     * stops at a Step, at a ValidationPanel, or at the root, so panels outside this form are not
     * opened.
     */
    private void updateIfExpandablePanel(ViewParent parent) {

        if (parent != null) {
            if (parent instanceof ExpandablePanel) {
                ((ExpandablePanel) parent).setExpanded(true);
            } else if (!(parent instanceof Step)
                    && !(parent instanceof ValidationPanel)) {
                updateIfExpandablePanel(parent.getParent());
            }
        }
    }

    /**
     * Needs both an explicit value and existing buttons; otherwise nothing changes.
     */
    private void updateSaveButtonState() {
        if (_saveButtonEnabled != null && this._wizardButtons != null)
            _wizardButtons.setActionButtonEnabled(_saveButtonEnabled);
    }

    /**
     * Removing all children and re-adding _mainPanel drops any earlier error-bar overlay before it
     * might be added again. Adding a view that already has a parent would throw.
     */
    private void updateValidationDrawer(boolean validationResult)
            throws Exception {
        removeAllViews();
        addView(_mainPanel);

        if (validationResult) {
            _errorBottomBar.setVisibility(GONE);
            _mainPanel.setPadding(0, 0, 0, 0);
        } else {
            _errorBottomBar.setVisibility(VISIBLE);

            // In bottom mode the bar overlays the frame, so _mainPanel gets bottom padding equal
            // to the bar's standard height to keep content visible above it. In top mode the bar
            // already sits in _mainPanel.
            if (!_errorsListOnTop) {
                _mainPanel.setPadding(0, 0, 0,
                        _errorBottomBar.getStandardHeight());
                addView(_errorBottomBar);
            }

            _errorBottomBar.refreshErrorList(_errorsList);
        }
    }

    /**
     * Confirm button of the close dialog: ends without persisting and reports errors through
     * ExceptionHandler.
     */
    private final zallatia.controls.dialog.OnClickListener _closeListener = new zallatia.controls.dialog.OnClickListener() {

        @Override
        public boolean onClick(View view) {

            try {
                endClicked(false);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }

            return true;
        }
    };

    /**
     * Same choice as the Back key, but without the open-drawer check first.
     */
    private final android.view.View.OnClickListener _cancelListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            try {
                if (_disableCancelConfirm)
                    endClicked(false);
                else
                    askForClose();
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    /**
     * Exceptions from validation or the save listener are handled here, so a click never crashes
     * the UI thread.
     */
    private final android.view.View.OnClickListener _saveListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            try {
                saveClicked();
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    /**
     * Checks each direct child in turn, so the whole tree under this frame is searched, including
     * _mainPanel and its content.
     */
    private void validateChildren(ViewGroup vg) throws Exception {

        ViewGroup viewGroup = vg;
        int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {

            View childView = viewGroup.getChildAt(i);

            validateChildrenView(childView);

        }
    }

    private void validateChildrenList(List<View> childs) throws Exception {
        for (View childView : childs) {

            validateChildrenView(childView);
        }
    }

    /**
     * The order of checks matters. A validatable view is checked as one unit and its children are
     * not searched. A Tab is searched through getPagesViews, so its pages are checked even if they
     * are not direct children. Any other group is searched recursively.
     */
    private void validateChildrenView(View childView) throws Exception {
        if (childView instanceof IValidationInfoSupport) {
            IValidationInfoSupport validation = (IValidationInfoSupport) childView;
            validateControl(validation, childView.getParent());
        } else if (childView instanceof Tab) {
            Tab tab = (Tab) childView;
            List<View> panels = tab.getPagesViews();

            validateChildrenList(panels);

        } else if (childView instanceof ViewGroup) {

            ViewGroup childViewGroup = (ViewGroup) childView;
            validateChildren(childViewGroup);
        }
    }

    /**
     * Hidden controls are skipped, and so are controls whose direct control parent is hidden. A
     * control is listed once however many errors it has: two properties with one Error each give a
     * count of 2 and a single entry.
     */
    private void validateControl(IValidationInfoSupport validation,
                                 ViewParent parentRef) throws Exception {

        if (validation != null) {
            IControl controlParent = validation.getControlParent();

            if (validation.isVisible()
                    && (controlParent == null || controlParent.isVisible())) {
                int isInvalidProperty = 0;
                List<PropertyValidation> validationInfo = validation
                        .getValidationInfo();

                if (validationInfo != null) {
                    for (PropertyValidation propertyValidation : validationInfo) {
                        isInvalidProperty += validateProperties(propertyValidation);
                    }

                    if (isInvalidProperty > 0) {
                        _errorsList.add(validation);

                        updateIfExpandablePanel(parentRef);
                    }
                }
            }
        }
    }

    /**
     * The list is cleared first so errors from earlier runs don't remain; an empty list means
     * valid.
     */
    private boolean validatePanel() throws Exception {

        _errorsList.clear();

        validateChildren(this);

        return _errorsList.isEmpty();
    }

    /**
     * Counts only entries of type Error. For example, types [Error, non-Error, Error] give 2,
     * while other types never make a control invalid.
     */
    private int validateProperties(PropertyValidation propertyValidation) {

        int counter = 0;

        List<ValidationInfo> validations = propertyValidation
                .getValidationInfoCollection();

        for (ValidationInfo validationInfo : validations) {
            boolean isValid = validationInfo.getValidationType() != ValidationType.Error;

            if (!isValid) {
                counter++;
            }
        }

        return counter;
    }
}
