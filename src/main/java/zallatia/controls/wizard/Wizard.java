/*
 * Drives a multi-step form. Steps arrive through addControl, and afterInitialize then gives them
 * consecutive keys in _addedStepMap and picks a presentation from the dialog state. New shows one
 * step at a time with a progress indicator, Edit with more than one standard-or-end step shows
 * tabs in a TabHost, and Review walks the steps without validating. Button listeners, the hardware
 * back key and the menu cancel item all lead to backClicked, nextClicked, saveClicked or
 * endClicked. Each forward move goes through setCurrentTab and showStep, changing _currentTabId
 * only after the current step passes validation. Validation results feed a bottom error drawer
 * and, in tab mode, per-tab error badges. Constructing a Wizard raises a shared wizard-in-progress
 * flag; ending or saving successfully lowers it and unregisters the entities queued for
 * persistence, and callers must set the dialog state and add steps before calling afterInitialize.
 */
package zallatia.controls.wizard;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.SpannableTextUtils;
import zallatia.common.WizardInProgressInfoProvider;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.component.RuleActionType;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityOperationValidationStatus;
import zallatia.common.entity.IEntityElement;
import zallatia.common.entity.ValidationOperationException;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMenuSupport;
import zallatia.controls.IndicatorDrawable;
import zallatia.controls.QuestionDialog;
import zallatia.controls.R;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.settings.TabSettings;
import zallatia.controls.tab.TabFactory;
import zallatia.controls.tab.TabPageFactory;
import zallatia.controls.wizard.WizardButtons.ButtonsMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Wizard extends FrameLayout implements IControl, IControlContainer, IMenuSupport, IMargin, IBindingSupport {

    /**
     * These texts are resolved once, when the class loads, through the shared dictionary; they
     * serve the menu cancel item, the edit-mode window title and the close-confirmation dialog.
     */
    final private static String CancelTitle = Dictionary.getInstance().translate("d9b74514-31f9-4978-afae-49f226a16920", "Anuluj", ContextType.UserMessage);
    final private static String EditTitle = Dictionary.getInstance().translate("a5dc9ad8-0493-44b0-9e00-6beb523f45ed", "Edycja", ContextType.UserMessage);
    final private static String EndWizardCancelText = Dictionary.getInstance().translate("d9869032-fe57-4ca0-b660-461bdc415e9c", "Wróć do edycji", ContextType.UserMessage);
    final private static String EndWizardConfirmText = Dictionary.getInstance().translate("01f669ee-0290-4e58-a4ef-3320e6b469e2", "Anuluj i nie zapisuj", ContextType.UserMessage);
    final private static String EndWizardMessageFirst = Dictionary.getInstance().translate("e5db7f5a-5f83-413f-8c00-a097127839f4", "Wprowadzone zmiany nie zostaną zapisane.", ContextType.UserMessage);
    final private static String EndWizardMessageSecond = Dictionary.getInstance().translate("8814d1a5-91ab-4129-b46e-e1f7e85ac60b", "Czy chcesz anulować mimo wszystko?", ContextType.UserMessage);
    final private static String EndWizardTitle = Dictionary.getInstance().translate("77b6f587-48de-4498-9124-41f4cc4aaad9", "Ostrzeżenie", ContextType.UserMessage);
    /**
     * Layout position id that addControl accepts for menu items; addInnerControl rejects any other
     * non-null position with a LibraryException.
     */
    final private static int MenuControl = 1;

    /**
     * New shows one step at a time with Back/Next/Save buttons, Edit shows tabs with Save/Cancel,
     * and Review hides the bottom buttons and skips validation when the shown step changes.
     */
    public enum DialogState {
        New,
        Edit,
        Review
    }

    /**
     * Tells getSuccessiveVisibleStepId whether to scan to higher or lower step keys.
     */
    private enum WizardMoveDirection {
        Forward,
        Backward
    }

    /**
     * Entities queued for persistence, mapped to their elements; the key set is registered with
     * the wizard-in-progress provider when added, and removed when the wizard ends or saves
     * successfully.
     */
    final Map<Entity, List<IEntityElement>> _entitiesToPersist = new HashMap<>();
    private final List<Binding> _bindings = new ArrayList<>();
    private final UUID _guid = UUID.randomUUID();
    private final List<MenuItem> _menuList = new ArrayList<>();
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    /**
     * Every Step passed to addControl without a layout position, in arrival order, including steps
     * that afterInitialize leaves out of the display; notifyChilds, stepExists and
     * countStandardSteps read this list, while navigation uses _addedStepMap.
     */
    private final List<Step> _stepList = new ArrayList<Step>();
    /**
     * Keys are the consecutive display positions 0, 1, 2 ... handed out in afterInitialize, so
     * navigation moves by plus or minus one and getSuccessiveVisibleStepId expects every key from
     * 0 to size-1 to be present.
     */
    @SuppressLint("UseSparseArrays")
    /**
     * Map of added tabs
     */
    private Map<Integer, Step> _addedStepMap = new HashMap<Integer, Step>();
    private boolean _canBeEnabled = true;
    private boolean _canBeSaved;
    /**
     * External layout containing wizard steps
     */
    private LinearLayout _wizardContent;
    /**
     * Bottom padding of _wizardContent captured before any drawer is shown; updateValidationDrawer
     * adds the drawer height to this base or restores it, so repeated error displays do not stack
     * padding.
     */
    private int _wizardContentPaddingBottom;
    /**
     * Key in _addedStepMap of the displayed step; it is -1 until the first step is shown, so
     * getCurrentStep returns null until then.
     */
    private int _currentTabId = -1;
    /**
     * Steps layout
     */
    private LinearLayout _stepLayout;
    private IControl.OnEnabledChanged _enabledChanged;
    private boolean _disableCancel;
    private boolean _disableCancelConfirm;
    private WizardButtons.ButtonsMode _staticButtonsMode;
    private OnEndClicked _onEndClicked;
    private OnSaveClicked _onSaveClicked;
    private OnSelectedChanged _selectedChanged;
    private OnSwitchClicked _switchToBackClicked;
    private OnSwitchClicked _switchToNextClicked;
    private OnSwitchStep _onSwitchStep;
    /**
     * Null means the wizard leaves the action button's enabled state alone; true or false is
     * pushed to the current step's button by updateSaveButtonState.
     */
    private Boolean _saveButtonEnabled;
    private boolean _saveButtonEnabledAfterSave;
    private String _saveButtonText;
    /**
     * Locks the Next button for one second after a press and also blocks the Back button while
     * held; it is volatile because a Timer thread clears it.
     */
    private volatile boolean _nextIsActive;
    private OnSwitchClicked _switchToCancelClicked;
    private OnSwitchClicked _switchToSaveClicked;
    /**
     * True when exactly one step in _stepList is of Standard or End type; set at the start of
     * afterInitialize and used to pick buttons, the save path and the tab layout.
     */
    private boolean _oneStepMode;
    private IControl.OnVisibleChanged _visibleChanged;
    private WizardStepsIndicator _stepsIndicator;
    protected InputMethodManager _inputMethodManager;
    private TabHost.OnTabChangeListener _onTabChangeListener;
    /**
     * Step that was selected before the last edit-mode tab change, so the tab listener can clear
     * its selected flag.
     */
    private Step _prevSelectedStep;
    private TabHost _tabHost;
    private LinearLayout _tabHostLayout;
    private TabWidget _tabWidget;
    private FrameLayout _tabsLayout;
    private DialogState _dialogState = DialogState.New;
    /**
     * Cancel entry of the options menu; it is created during construction, when _disableCancel is
     * still false, and is later added to or removed from _menuList by setDisableCancel and
     * setupSteps.
     */
    private MenuItem _item;
    private boolean _enabled = true;
    private Unit _minHeight;
    private Unit _minWidth;
    private Object _value;
    private OffsetValue _margin;
    /**
     * Drawer used for displaying validation errors
     */
    private ErrorBottomBar _errorBottomBar;
    private VerticalSpacer _spacer;
    /**
     * When non-null, these hold a forced state: setEnabled and setVisible ignore calls until the
     * value is set back to null.
     */
    private Boolean _hardEnabled;
    private Boolean _hardVisible;
    /**
     * Bound to the action button in EndOnly mode; it ends the wizard reporting success.
     */
    private final View.OnClickListener _endListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                endClicked(true);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Confirm action of the close-confirmation dialog; it ends the wizard as unsuccessful, which a
     * cancel callback may still turn into success inside endClicked.
     */
    private final zallatia.controls.dialog.OnClickListener _closeListener = new zallatia.controls.dialog.OnClickListener() {

        @Override
        public boolean onClick(View view) {
            try {
                endClicked(false);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            return true;
        }
    };
    /**
     * Ignored while the Next lock is held, so a back press cannot interleave with a forward move
     * that is still in progress.
     */
    private final OnClickListener _backListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!_nextIsActive) {
                handleBackClicked();
            }
        }
    };
    /**
     * In Review the wizard ends at once. Otherwise nothing happens while cancel is disabled, and
     * the wizard either ends directly or asks for confirmation, depending on
     * _disableCancelConfirm.
     */
    private final OnClickListener _cancelListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (_dialogState == DialogState.Review) {
                    endClicked(false);
                } else if (!_disableCancel) {
                    if (_disableCancelConfirm) {
                        endClicked(false);
                    } else {
                        askForClose();
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * The lock is raised before handling and a one-shot Timer clears it 1000 ms later; if handling
     * throws, the lock is dropped at once so the user can retry.
     */
    private final OnSingleClickListener _nextListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View view) {
            try {
                if (!_nextIsActive) {
                    _nextIsActive = true;
                    handleNextClickedNow();
                    // A new Timer per accepted press; cancelling it inside its own task ends the
                    // timer's background thread after the single run.
                    final Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            _nextIsActive = false;
                            timer.cancel();
                        }
                    };
                    timer.schedule(timerTask, 1000);
                }
            } catch (Exception ex) {
                _nextIsActive = false;
                // A ValidationOperationException re-enables the action button rather than being
                // reported as an error.
                if (ex instanceof ValidationOperationException) {
                    validateExtensionValidationOperationException((ValidationOperationException) ex);
                } else {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    };
    /**
     * handleSaveClicked disables the action button before saving, so on any failure other than a
     * validation exception the button is re-enabled here before the exception is reported.
     */
    private final OnClickListener _saveListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View view) {
            try {
                handleSaveClicked();
            } catch (Exception ex) {
                if (ex instanceof ValidationOperationException) {
                    validateExtensionValidationOperationException((ValidationOperationException) ex);
                } else {
                    Step currentStep = getCurrentStep();
                    if (currentStep != null && currentStep.getWizardButtons() != null) {
                        currentStep.getWizardButtons().setActionButtonEnabled(true);
                    }
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    };

    /**
     * Builds the whole view tree, then raises the wizard-in-progress flag; the context must
     * implement IActivity, and later action bar and menu updates also cast it to Activity.
     */
    public Wizard(Context context) {
        super(context);

        initialize();
        WizardInProgressInfoProvider.getInstance().setWizardInProgress(true);
    }

    public Wizard(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
        WizardInProgressInfoProvider.getInstance().setWizardInProgress(true);
    }

    @Override
    public void addBinding(Binding binding) {
        this._bindings.add(binding);
    }

    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException {
        Integer position = controlLayoutInfo.getLayoutPositionId();
        if (position != null) {
            addInnerControl(position, control);
        } else {
            Step step = (Step) control;
            _stepList.add(step);
        }
    }

    /**
     * Must run after the dialog state is set and all steps are added. It decides one-step mode,
     * assigns display keys, fills the step indicator and then shows the first content for the
     * current mode.
     */
    public void afterInitialize() throws Exception {
        final Context context = this.getContext();

        int counter = 0;
        _oneStepMode = (countStandardSteps() == 1);

        // Only steps that pass the filter consume a key, so map keys can differ from _stepList
        // positions. For example, in Edit the list [Standard A, Summary B, Standard C] gives A key
        // 0 and C key 1.
        for (Step step : _stepList) {
            // In edit mode only standard steps are added
            boolean shouldBeAdded = step.getStepType() == StepType.Standard || _dialogState == DialogState.New || _dialogState == DialogState.Review;

            if (shouldBeAdded) {
                step.setIndex(counter);
                addStep(counter, step);
                counter++;
            }
        }
        // Called after every step has been added to the indicator.
        _stepsIndicator.initialize();

        // Every visible step is shown in turn with validation skipped, so the last visible step is
        // left displayed; in Review every step was added, so list positions equal map keys here.
        if (_dialogState == DialogState.Review) {
            int cont = _stepList.size();
            for (int i = 0; i < cont; i++) {
                Step innerStep = _stepList.get(i);
                boolean visible = innerStep.isVisible();
                if (visible) {
                    setCurrentTab(i, false);
                }
            }
        } else if (_dialogState == DialogState.Edit && !_oneStepMode) {
            // TabHost.setup must precede adding tabs; it locates the tab widget and content frame
            // through the android.R.id.tabs and android.R.id.tabcontent ids set in initTabWidget
            // and initTabsLayout.
            _tabHost.setup();
            setTabsInEditMode(context);

            // On each tab change, every tab is revalidated and its badge refreshed, the external
            // listener is told, the selected flag moves to the new step, and the drawer shows the
            // new step's errors.
            _tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(final String tabId) {
                    try {
                        boolean noErrors = true;
                        _currentTabId = _tabHost.getCurrentTab();
                        handleTabChanged(tabId, context);
                        Step currentStep = getCurrentStep();
                        if (_onTabChangeListener != null) {
                            _onTabChangeListener.onTabChanged(tabId);
                        }

                        if (_prevSelectedStep != null && _prevSelectedStep != currentStep) {
                            _prevSelectedStep.setStepSelected(false);
                        }

                        currentStep.setStepSelected(true);

                        // noErrors is true at this point, so the drawer's state depends only on
                        // whether the current step reports zero errors.
                        updateValidationDrawer(currentStep, currentStep.getErrorCount() == 0 ? noErrors : false);
                        _prevSelectedStep = currentStep;
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                }
            });

            // The TabHost opens on its first tab, so the position is set directly instead of
            // through showStep.
            _currentTabId = 0;
            if (getCurrentStep() != null) {
                getCurrentStep().setStepSelected(true);
            }
            afterStepChanged();

            // Keeps the error drawer as the last child of this FrameLayout, so it is drawn over
            // the tab content.
            bringChildToFront(_errorBottomBar);
        } else {
            // New, and Edit with a single step, show key 0 directly; showStep does not validate,
            // so the first step never waits on validation.
            showStep(0, false);
            afterStepChanged();
        }
    }

    /**
     * The message is the first text, a line break and then the second text formatted by
     * SpannableTextUtils, shown with a warning icon. _closeListener is passed next to the confirm
     * text and null next to the return-to-edit text.
     */
    public void askForClose() throws Exception {
        final QuestionDialog dialog = new QuestionDialog();

        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(EndWizardMessageFirst);
        builder.append("\n");

        SpannableString subMessage = SpannableTextUtils.createFormatedText(EndWizardMessageSecond, null, null, 1);

        builder.append(subMessage);

        Resources resources = getResources();
        Drawable warningSymbol = resources.getDrawable(R.drawable.warning);

        dialog.showDialog(getContext(), EndWizardTitle, builder, _closeListener, EndWizardConfirmText, null, EndWizardCancelText, warningSymbol);
    }

    public void backClicked() throws Exception {
        // On the first displayed step, or on the second when the first is skippable, Back means
        // leaving the wizard, so the cancel rules apply instead of moving onto a step that
        // showStep would pass over again.
        if (_currentTabId == 0 || (_currentTabId == 1 && ifFirstStepShouldBeSkip())) {
            if (!_disableCancel) {
                if (_disableCancelConfirm) {
                    endClicked(false);
                } else {
                    askForClose();
                }
            }
        } else {
            // A backward move skips validation, so the user can go back past invalid input; with
            // no earlier visible step the id stays the same, setCurrentTab returns false and
            // previousStep is not fired.
            int id = this.getSuccessiveVisibleStepId(WizardMoveDirection.Backward);
            boolean changed = this.setCurrentTab(id, true);

            if (changed && _onSwitchStep != null) {
                _onSwitchStep.previousStep();
            }
            updateHeader(this.getCurrentStep());
        }
    }

    @Override
    public void clear() {
        _addedStepMap.clear();
    }

    @Override
    public void clearBindings() {
        _bindings.clear();
    }

    /**
     * Re-lays out the current step's buttons in CancelNext mode; it does nothing before a step is
     * shown.
     */
    public void disableBackButton() {
        Step step = getCurrentStep();
        if (step != null) {
            WizardButtons buttons = step.getWizardButtons();
            buttons.setupButtons(ButtonsMode.CancelNext);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                // An open error drawer takes the first back press and is closed, animated, before
                // any navigation is considered.
                if (_errorBottomBar.isSlidingDrawerOpen()) {
                    _errorBottomBar.setSlidingDrawerOpen(false, true);
                } else {
                    switch (_dialogState) {
                        case New:
                            boolean useCustomBackHandler = true;
                            // In New, a back callback returning false vetoes the move; Edit always
                            // asks before closing, and Review ends without asking.
                            if (_switchToBackClicked != null) {
                                useCustomBackHandler = _switchToBackClicked.clicked();
                            }

                            if (useCustomBackHandler) {
                                backClicked();
                            }
                            break;
                        case Edit:
                            askForClose();
                            break;
                        case Review:
                            endClicked(false);
                            break;
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * An unsuccessful end first gives the cancel callback a chance to report success, and the end
     * callback receives the final value. Only after both callbacks return is the entity registry
     * cleared and the flag lowered, so an exception from a callback skips that cleanup.
     */
    public void endClicked(boolean successful) throws Exception {
        if (!successful && _switchToCancelClicked != null) {
            successful = _switchToCancelClicked.clicked();
        }

        if (_onEndClicked != null) {
            _onEndClicked.endClicked(successful);
        }

        WizardInProgressInfoProvider.getInstance().removeEntityCollectionInWizard(_entitiesToPersist.keySet());
        WizardInProgressInfoProvider.getInstance().setWizardInProgress(false);
    }

    /**
     * Returns the live map, so callers' changes affect navigation directly.
     */
    public Map<Integer, Step> getAddedStepMap() {
        return _addedStepMap;
    }

    @Override
    public List<Binding> getBindings() {
        return _bindings;
    }

    @Override
    public Unit getControlHeight() {
        // The measured size is passed through DisplayMeasure.scaleDipLength and wrapped as a Unit;
        // it is zero until the view has been measured.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        // The identifier is stored as a view tag under R.id.controlIdentifier.
        return (String) this.getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String value) {
        this.setTag(R.id.controlIdentifier, value);
    }

    @Override
    public IControl getControlParent() {
        IControl result = null;
        ViewParent parent = this.getParent();
        if (parent instanceof IControl) {
            result = (IControl) parent;
        }

        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    public Step getCurrentStep() {
        // Returns null while _currentTabId is -1 or when no step has that key, for example after
        // clear.
        Step result = _addedStepMap.get(_currentTabId);
        return result;
    }

    /**
     * Requires a current step. The identifier comes from the Step itself, unlike the display key
     * returned by the deprecated index getter.
     */
    public int getCurrentStepIdentifier() {
        Step step = this.getCurrentStep();
        int result = step.getIdentifier();

        return result;
    }

    /**
     * @return Current step index
     * @deprecated Use {@link #getCurrentStepIdentifier()} instead since it
     * returns identifier which is exact Step Id.
     */
    @Deprecated
    public int getCurrentStepIndex() {
        return _currentTabId;
    }

    /**
     * Returns the live map; putAllEntitiesToPersist is the path that also registers keys with the
     * provider and marks elements.
     */
    public Map<Entity, List<IEntityElement>> getEntitiesToPersistColletion() {
        return _entitiesToPersist;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        return _menuList;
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
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    public OnEndClicked getOnEndClicked() {
        return _onEndClicked;
    }

    public void setOnEndClicked(OnEndClicked value) {
        _onEndClicked = value;
    }

    public OnSaveClicked getOnSaveClicked() {
        return _onSaveClicked;
    }

    public void setOnSaveClicked(OnSaveClicked value) {
        _onSaveClicked = value;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
    }

    public Boolean getSaveButtonEnabled() {
        return _saveButtonEnabled;
    }

    /**
     * The value is applied to the current step's action button right away, then announced as the
     * "SaveButtonEnabled" property change for bindings.
     */
    public void setSaveButtonEnabled(Boolean value) throws Exception {
        _saveButtonEnabled = value;

        updateSaveButtonState();
        onPropertyChange("SaveButtonEnabled", _saveButtonEnabled);
    }

    public String getSaveButtonText() {
        return _saveButtonText;
    }

    /**
     * Stored as well as applied, because setupSteps passes it to addWizardButtons when it creates
     * buttons for a step shown later.
     */
    public void setSaveButtonText(String value) {
        _saveButtonText = value;
        Step step = this.getCurrentStep();
        if (step != null) {
            WizardButtons buttons = step.getWizardButtons();
            if (buttons != null) {
                buttons.setSaveButtonText(_saveButtonText);
            }
        }
    }

    /**
     * Linear search over displayed steps only, by the step's own identifier rather than its key;
     * it returns the first match in map iteration order, or null.
     */
    public Step getStep(int identifier) {
        Step result = null;
        Set<Map.Entry<Integer, Step>> set = _addedStepMap.entrySet();

        Iterator<Map.Entry<Integer, Step>> i = set.iterator();
        while (result == null && i.hasNext()) {
            Map.Entry<Integer, Step> me = i.next();
            Step step = me.getValue();
            if (step.getIdentifier() == identifier) {
                result = me.getValue();
            }
        }
        return result;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    /**
     * A next callback returning false vetoes the forward move.
     */
    public void handleNextClicked() throws Exception {
        boolean result = true;
        if (_switchToNextClicked != null) {
            result = _switchToNextClicked.clicked();
        }

        if (result) {
            nextClicked();
        }
    }

    /**
     * Prefers singleClicked when the callback implements OnSingleSwitchClicked. The Next button
     * and showStep's auto-skip both come through here.
     */
    public void handleNextClickedNow() throws Exception {
        boolean result = true;
        if (_switchToNextClicked != null) {
            if (_switchToNextClicked instanceof OnSingleSwitchClicked) {
                result = ((OnSingleSwitchClicked) _switchToNextClicked).singleClicked();
            } else {
                result = _switchToNextClicked.clicked();
            }
        }

        if (result) {
            nextClicked();
        }
    }

    /**
     * In multi-tab Edit, every tab is revalidated and its badge refreshed before the save
     * callback. Each handleTabChanged call also shows the drawer for the step whose title is
     * passed, so the drawer ends on the last step iterated.
     */
    public void handleSaveClicked() throws Exception {
        if (_dialogState == DialogState.Edit) {
            if (!_oneStepMode) {
                Collection<Step> steps = _addedStepMap.values();
                for (Step step : steps) {
                    this.handleTabChanged(step.getTitle(), this.getContext());
                }
            }
        }

        boolean result = true;
        if (_switchToSaveClicked != null) {
            result = _switchToSaveClicked.clicked();
        }

        if (result) {
            Step step = this.getCurrentStep();
            if (step != null) {
                WizardButtons wizardButton = step.getWizardButtons();
                if (wizardButton != null) {
                    // Disabled before saving so a second tap cannot submit twice. saveClicked
                    // re-enables it on failure, or sets it to _saveButtonEnabledAfterSave on
                    // success.
                    wizardButton.setActionButtonEnabled(false);
                }
            }
            saveClicked();
        }
    }

    @Override
    public boolean isVisible() {
        return this.getVisibility() == View.VISIBLE;
    }

    /**
     * Ignored while a hard visibility is set; hiding uses GONE, so the wizard gives up its layout
     * space.
     */
    @Override
    public void setVisible(boolean value) {
        Boolean hardVisibleValue = _hardVisible;
        try {
            if (hardVisibleValue == null) {
                if (value) {
                    this.setVisibility(View.VISIBLE);
                } else {
                    this.setVisibility(View.GONE);
                }

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(value);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * The forward move validates the current step first. At the last visible step the target
     * equals the current key, so nothing moves and setCurrentTab returns false. Passing false for
     * callNextClicked suppresses the nextStep callback.
     */
    public void nextClicked(boolean callNextClicked) throws Exception {
        hideKeyboard();

        int id = this.getSuccessiveVisibleStepId(WizardMoveDirection.Forward);
        boolean changed = this.setCurrentTab(id, false);

        if (changed && _onSwitchStep != null && callNextClicked)
            _onSwitchStep.nextStep();
    }

    public void nextClicked() throws Exception {
        nextClicked(true);
    }

    @Override
    public void onPropertyChange(String property, Object value) throws Exception {
        if (_propertyChangeHandler != null) {
            _propertyChangeHandler.firePropertyChange(property, value);
        }
    }

    /**
     * Called after outside persistence finishes. In New with later keys the wizard advances with
     * validation; otherwise it ends successfully. For example, with three added steps, the wizard
     * advances from key 1 and ends from key 2.
     */
    public void persisted() throws Exception {
        int tabCount = _addedStepMap.size();
        boolean isNextStep = (tabCount - 1) > _currentTabId;

        if (isNextStep && _dialogState == DialogState.New) {
            nextClicked();
        } else {
            endClicked(true);
        }
    }

    /**
     * Entries are merged into the map, their keys are registered with the wizard-in-progress
     * provider, and every listed element gets entity purpose id 1.
     */
    public void putAllEntitiesToPersist(Map<Entity, List<IEntityElement>> entityCollectionToPersist) {
        this._entitiesToPersist.putAll(entityCollectionToPersist);
        WizardInProgressInfoProvider.getInstance().addEntityCollectionInWizard(entityCollectionToPersist.keySet());

        for (List<IEntityElement> entityElements : entityCollectionToPersist.values()) {
            for (IEntityElement element : entityElements) {
                element.setEntityPurposeId(1);
            }
        }
    }

    @Override
    public void removeControl(IControl control) {
        Step page = (Step) control;
        _addedStepMap.remove(page.getIndex());
    }

    public void saveClicked() throws Exception {
        Context context = this.getContext();

        // Focus is dropped before validation, so any focus-loss handling of the field being edited
        // runs first.
        View focusedChild = this.getFocusedChild();
        if (focusedChild != null) {
            focusedChild.clearFocus();
        }

        // In one-step mode only the displayed step decides _canBeSaved; otherwise every added step
        // is validated until one fails.
        if (_oneStepMode) {
            Step currentStep = this.getCurrentStep();
            this.validateStep(currentStep);
        } else {
            if (_dialogState == DialogState.Edit) {
                Step step = getCurrentStep();
                this.handleTabChanged(step.getTitle(), context);
            }

            boolean valid = true;
            Collection<Step> steps = _addedStepMap.values();

            Iterator<Step> it = steps.iterator();
            // Validation stops at the first invalid step. _canBeSaved then reflects that step,
            // while the drawer below validates and shows the current step's errors.
            while (it.hasNext() && valid == true) {
                Step step = it.next();
                this.handleTabChanged(step.getTitle(), context);
                valid = this.validateStep(step);
            }
        }

        // A current step is expected here; its buttons are read once and used by both the success
        // and the failure branch.
        Step step = this.getCurrentStep();
        WizardButtons wizardButton = step.getWizardButtons();

        // On success the save callback runs, the button takes the after-save state, and the flag
        // and entity registry are released. On failure the drawer shows the current step's errors
        // and the button is re-enabled.
        if (_canBeSaved) {
            if (_onSaveClicked != null) {
                _onSaveClicked.saveClicked();
            }

            if (wizardButton != null) {
                wizardButton.setActionButtonEnabled(_saveButtonEnabledAfterSave);
            }

            WizardInProgressInfoProvider.getInstance().setWizardInProgress(false);
            WizardInProgressInfoProvider.getInstance().removeEntityCollectionInWizard(_entitiesToPersist.keySet());
        } else {
            this.updateValidationDrawer(getCurrentStep(), getCurrentStep().validate());

            if (wizardButton != null) {
                wizardButton.setActionButtonEnabled(true);
            }
        }
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        _canBeEnabled = value;

        if (_canBeEnabled) {
            this.enable(_enabled);
        } else {
            this.enable(false);
        }
    }

    /**
     * Converts the step identifier to its display key, then moves there without validation. It
     * returns true whenever the identifier is found, even if that step is already shown.
     */
    public boolean setCurrentStep(int stepIdentifier) throws Exception {
        boolean result = false;
        Set<Map.Entry<Integer, Step>> set = _addedStepMap.entrySet();

        Iterator<Map.Entry<Integer, Step>> i = set.iterator();
        int currentStepId = -1;
        while (currentStepId < 0 && i.hasNext()) {
            Map.Entry<Integer, Step> me = i.next();
            Step step = me.getValue();
            if (step.getIdentifier() == stepIdentifier) {
                currentStepId = me.getKey();
            }
        }

        if (currentStepId >= 0) {
            setCurrentTab(currentStepId, true);
            result = true;
        }

        return result;
    }

    public void setDialogState(DialogState dialogState) {
        _dialogState = dialogState;
    }

    /**
     * Read at click time by _cancelListener and backClicked, so it can change after
     * initialization; setupSteps only passes it to addWizardButtons when it creates a step's
     * buttons.
     */
    public void setDisableCancel(boolean value) {
        _disableCancel = value;
        // Removes the cancel item created by initMenu. Setting it to
        // false puts the item back at the front only if it is missing.
        if (value) {
            _menuList.remove(_item);
        } else {
            if (!_menuList.contains(_item)) {
                _menuList.add(0, _item);
            }
        }
    }

    public void setDisableCancelConfirm(boolean value) {
        _disableCancelConfirm = value;
    }

    @Override
    public void setEnabled(boolean value) {
        if (_hardEnabled == null) {
            _enabled = value;

            if (_canBeEnabled) {
                this.enable(value);
            }
        }
    }

    @Override
    public void setHardEnabled(Boolean value) {
        _hardEnabled = null;
        this.setEnabled(value);
        _hardEnabled = value;
    }

    @Override
    public void setHardVisible(Boolean value) {
        this.setVisible(value);
        _hardVisible = value;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (_margin != null && params instanceof MarginLayoutParams) {
            MarginLayoutParams layoutParams = (MarginLayoutParams) params;
            layoutParams.setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
        }
        super.setLayoutParams(params);
    }

    @Override
    public void setMargin(OffsetValue margin) {
        _margin = margin;
    }

    public void setMenuCancelIcon(Bitmap bitmapData) {
        _item.setImage(bitmapData);
    }

    @Override
    public void setMinHeight(Unit value) {
        // The Unit is kept for getMinHeightAsUnit, and its length is passed through scaleDipLength
        // for the view minimum; the width setter works the same way.
        _minHeight = value;
        this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit value) {
        _minWidth = value;
        this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged value) {
        _enabledChanged = value;
    }

    public void setOnSelectedChanged(OnSelectedChanged value) {
        _selectedChanged = value;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck value) {
        //Do nothing
    }

    public void setOnSwitchStep(OnSwitchStep value) {
        _onSwitchStep = value;
    }

    public void setOnSwitchToBackClicked(OnSwitchClicked value) {
        _switchToBackClicked = value;
    }

    public void setOnSwitchToCancelClicked(OnSwitchClicked value) {
        _switchToCancelClicked = value;
    }

    public void setOnSwitchToNextClicked(OnSwitchClicked value) {
        _switchToNextClicked = value;
    }

    public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
        _onTabChangeListener = listener;
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged value) {
        _visibleChanged = value;
    }

    /**
     * Switches to Review and rebinds the current step's buttons, which hides the bottom buttons;
     * later moves then skip validation.
     */
    public void setReadOnly() {
        this.setDialogState(DialogState.Review);
        Step step = getCurrentStep();
        if (step != null) {
            WizardButtons buttons = step.getWizardButtons();
            if (buttons != null) {
                this.setupButtons(step, buttons);
            }
        }
    }

    public void setSaveButtonEnabledAfterSave(boolean value) {
        _saveButtonEnabledAfterSave = value;
    }

    public void setStaticButtonsMode(ButtonsMode value) {
        _staticButtonsMode = value;
    }

    public void setSwitchToSaveClicked(OnSwitchClicked value) {
        _switchToSaveClicked = value;
    }

    /**
     * Public entry used when a step first gets its buttons: New picks a mode from the step's
     * position, Edit uses SaveCancel or the static mode, and Review hides the bottom buttons.
     */
    public void setupButtons(Step page, WizardButtons buttons) {
        switch (_dialogState) {
            case New:
                setupButtonsNewEntity(page, buttons);
                break;
            case Edit:
                setupButtonsEditEntity(buttons);
                break;
            case Review:
                buttons.hideBottomButtons();
                break;
        }
    }

    /**
     * These bind the action and cancel buttons to the shared listeners only; the private
     * setupButtons changes the button layout before calling them.
     */
    public void setupButtonsBackNext(WizardButtons buttons) {
        buttons.setOnActionButtonClicked(_nextListener);
        buttons.setOnCancelButtonClicked(_backListener);
    }

    public void setupButtonsBackSave(WizardButtons buttons) {
        buttons.setOnActionButtonClicked(_saveListener);
        buttons.setOnCancelButtonClicked(_backListener);
    }

    public void setupButtonsCancelNext(WizardButtons buttons) {
        buttons.setOnActionButtonClicked(_nextListener);
        buttons.setOnCancelButtonClicked(_cancelListener);
    }

    public void setupButtonsEndOnly(WizardButtons buttons) {
        buttons.setOnActionButtonClicked(_endListener);
    }

    public void setupButtonsSaveCancel(WizardButtons buttons) {
        buttons.setOnActionButtonClicked(_saveListener);
        buttons.setOnCancelButtonClicked(_cancelListener);
    }

    /**
     * Runs after every displayed step change. It refreshes the header, creates the step's buttons
     * the first time it is shown, adjusts the menu cancel item, updates the action bar and asks
     * the Activity to rebuild its options menu.
     */
    public void setupSteps() throws Exception {
        final Step step = this.getCurrentStep();

        if (step != null) {
            updateHeader(step);

            WizardButtons w = step.getWizardButtons();
            if (w == null) {
                // Buttons are created only on a step's first display; later state changes such as
                // setReadOnly must rebind them explicitly.
                step.addWizardButtons(_saveButtonText, _disableCancel);
                this.setupButtons(step, step.getWizardButtons());
                this.updateSaveButtonState();
            }

            // Cancel is offered in the menu only from the second step on, and never in one-step
            // mode or while cancel is disabled.
            boolean shouldBeHiddenMenuCancel = _disableCancel || (_oneStepMode ? true : (step.getIndex() == 0));
            if (_item != null) {
                boolean ifMenuSaveExists = _menuList.contains(_item);
                if (shouldBeHiddenMenuCancel && ifMenuSaveExists) {
                    _menuList.remove(_item);
                } else if (!shouldBeHiddenMenuCancel && !ifMenuSaveExists) {
                    _menuList.add(_item);
                }
            }

            // Requires the context to be an Activity, as the options menu invalidation that
            // follows also does.
            updateActionBarView(step);
            ((Activity) this.getContext()).invalidateOptionsMenu();
        }
    }

    /**
     * Searches _stepList, so steps left out of the display are found too, unlike getStep.
     */
    public boolean stepExists(int identifier) {
        boolean result = false;

        Iterator<Step> i = _stepList.iterator();

        while (!result && i.hasNext()) {
            Step step = i.next();
            int stepId = step.getIdentifier();
            if (stepId == identifier) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    public void updateCurrentHeader() throws Exception {
        Step currentStep = getCurrentStep();
        updateHeader(currentStep);
    }

    public boolean validateCurrentStep() throws Exception {
        return this.validateCurrentStep(false);
    }

    /**
     * Returns false when no step is shown. The drawer is updated only when asked; otherwise
     * validation runs silently.
     */
    public boolean validateCurrentStep(boolean validateForSlider) throws Exception {
        Step currentStep = getCurrentStep();

        boolean isValid;
        if (currentStep != null && currentStep.validate()) {
            isValid = true;
        } else {
            isValid = false;
        }

        if (validateForSlider) {
            this.updateValidationDrawer(currentStep, isValid);
        }

        return isValid;
    }

    /**
     * Validates to refresh _canBeSaved, then opens the drawer as invalid whatever the result was.
     */
    public void validationError() throws Exception {
        Step step = getCurrentStep();
        this.validateStep(step);
        this.updateValidationDrawer(step, false);
    }

    private void addInnerControl(int index, IControl control) throws LibraryException {
        // MenuControl items are appended to the options menu and parented to this wizard; any
        // other position is an error.
        switch (index) {
            case MenuControl:
                MenuItem menuItem = (MenuItem) control;
                _menuList.add(menuItem);
                menuItem.setParent(this);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("acbbe9ad-2f9c-45da-af19-a66b8ec4e455", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
        }
    }

    /**
     * Adds step to wizard
     *
     * @param id
     * @param page
     * @return index of the last added step
     */
    private int addStep(int id, Step page) {
        boolean shouldBeAdded = true;

        // In edit mode end step and summary tab cannot be added
        if (_dialogState == DialogState.Edit) {
            if (page.getStepType() == StepType.Summary || page.getStepType() == StepType.End) shouldBeAdded = false;
        }

        if (shouldBeAdded) {
            if (_dialogState != DialogState.Edit) {
                _stepsIndicator.addStep(id, true);
            }

            _addedStepMap.put(id, page);
        }

        int lastIndex = (_addedStepMap.size() - 1);
        return lastIndex;
    }

    /**
     * Exceptions from the selection callback or setup are reported rather than thrown, so a
     * failing listener does not undo a completed move.
     */
    private void afterStepChanged() {
        try {
            if (_selectedChanged != null) {
                _selectedChanged.selectedChanged();
            }
            this.setupSteps();
            this.hideKeyboard();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Depth-first, so every descendant implementing IActionBarUpdate updates before its parent.
     */
    private void childrenUpdateActionbarInfo(View view) {
        if (view instanceof ViewGroup) {
            int childrenCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childrenCount; i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                childrenUpdateActionbarInfo(child);
            }
        }

        if (view instanceof IActionBarUpdate) {
            ((IActionBarUpdate) view).updateActionBarInfo();
        }
    }

    /**
     * @return number of standard and end steps
     */
    private int countStandardSteps() {
        int result = 0;

        Iterator<Step> it = _stepList.iterator();
        while (it.hasNext()) {
            Step step = it.next();
            StepType stepType = step.getStepType();
            if (stepType == StepType.Standard || stepType == StepType.End) {
                result++;
            }
        }

        return result;
    }

    private View createSeparator(Context context) {
        VerticalSpacer separator = new VerticalSpacer(context, DividerStyle.ActionBarBackground, Gravity.BOTTOM);
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
        return separator;
    }

    /**
     * The view itself takes the requested state, the steps get the combined flag (off whenever the
     * container may not be enabled), and the listener receives the requested state.
     */
    private void enable(boolean state) {
        super.setEnabled(state);
        boolean value;
        if (_canBeEnabled) {
            value = _enabled ? true : false;
        } else {
            value = false;
        }

        this.notifyChilds(value);

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(state);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * @return id of last step in steps list
     */
    private int getLastSetepId() {
        // Counts _stepList, so it equals the last display key only when every step was added, as
        // in New.
        return _stepList.size() - 1;
    }

    /**
     * Scans by plus or minus one from the current key, skipping steps that are not visible, and
     * returns the current key when none is found. For example, from key 1 with step 2 hidden and
     * step 3 visible, the result is 3; with step 3 also hidden and last, it is 1.
     */
    private int getSuccessiveVisibleStepId(WizardMoveDirection direction) {
        int result = _currentTabId;

        int tmpIndex = _currentTabId;
        boolean ended = false;

        int count = _addedStepMap.size();

        while (!ended) {
            if (direction.equals(WizardMoveDirection.Forward)) {
                tmpIndex++;
            } else {
                tmpIndex--;
            }

            if (tmpIndex < 0 || tmpIndex >= count) {
                ended = true;
                continue;
            }

            Step step = _addedStepMap.get(tmpIndex);
            if (step.isVisible()) {
                result = tmpIndex;
                ended = true;
            }
        }

        return result;
    }

    /**
     * The back callback may veto the move; failures are reported, not thrown, because this also
     * runs from a click and from showStep's auto-skip.
     */
    private void handleBackClicked() {
        boolean result = true;

        try {
            if (_switchToBackClicked != null) {
                result = _switchToBackClicked.clicked();
            }

            if (result) {
                backClicked();
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Does nothing when the TabHost reports no tab widget. Tab i is taken to show key i, matching
     * the order in setTabsInEditMode, and tabs are matched to the drawer by title.
     */
    private void handleTabChanged(String tabId, Context context) {
        if (_tabHost.getTabWidget() != null) {
            int tabs = _tabHost.getTabWidget().getTabCount();

            for (int i = 0; i < tabs; i++) {
                Step step = _addedStepMap.get(i);

                try {
                    step.validate();
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }

                int errorCount = step.getErrorCount();

                if (step.getTitle().equals(tabId)) {
                    try {
                        updateValidationDrawer(step, step.validate());
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                }

                // Each tab's indicator is replaced by a badge built from that step's error count
                // after revalidation.
                TextView v = (TextView) _tabWidget.getChildTabViewAt(i);
                IndicatorDrawable indicatorDrawable = TabPageFactory.createIndicatorDrawable(context, errorCount);
                v.setCompoundDrawablesWithIntrinsicBounds(null, null, indicatorDrawable, null);
            }
        }
    }

    private void hideKeyboard() {
        // Uses this view's window token, so the keyboard is hidden for the window that holds the
        // wizard.
        this._inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    private boolean ifFirstStepShouldBeSkip() {
        // Looks only at key 0, the first displayed step.
        Step step = _addedStepMap.get(0);
        boolean result = isStepShouldBeSkip(step);

        return result;
    }

    /**
     * The drawer starts hidden, spans the full width and sits at the bottom of this FrameLayout,
     * over the step content.
     */
    private void initErrorBottomBar(Context context) {
        _errorBottomBar = new ErrorBottomBar(context);
        _errorBottomBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams barParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        _errorBottomBar.setLayoutParams(barParam);
    }

    private void initMenu(Context context) {
        if (!_disableCancel) {
            _item = new MenuItem(context);
            _item.setName(CancelTitle);
            _item.setOnClickListener(_cancelListener);
            _menuList.add(_item);
        }
    }

    /**
     * The tabhost, tabs and tabcontent ids set by these init methods are the ones TabHost.setup
     * looks up.
     */
    private void initTabHost(Context context) {
        _tabHost = new TabHost(context, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        _tabHost.setLayoutParams(params);
        _tabHost.setId(android.R.id.tabhost);
    }

    private void initTabHostLayout(Context context) {
        _tabHostLayout = new LinearLayout(context);
        _tabHostLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _tabHostLayout.setOrientation(LinearLayout.VERTICAL);
    }

    private void initTabWidget(Context context) {
        _tabWidget = new TabWidget(context);
        _tabWidget.setId(android.R.id.tabs);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _tabWidget.setLayoutParams(params);
    }

    private void initTabsLayout(Context context) {
        _tabsLayout = new FrameLayout(context);
        _tabsLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _tabsLayout.setId(android.R.id.tabcontent);
    }

    private void initVerticalSpacer(Context context) {
        _spacer = new VerticalSpacer(context, DividerStyle.TurquoiseBlue);
    }

    /**
     * This FrameLayout holds _wizardContent (indicator, separator, then the weighted step area),
     * then the TabHost (tab widget, spacer, tab content), then the drawer. Both containers are
     * always present; for a given dialog state only one receives step views.
     */
    private void initialize() {
        Context context = this.getContext();

        _wizardContent = new LinearLayout(context);
        _wizardContent.setOrientation(LinearLayout.VERTICAL);
        // Captured before any drawer padding is applied, to serve as the base bottom padding.
        _wizardContentPaddingBottom = _wizardContent.getPaddingBottom();
        addView(_wizardContent);

        initMenu(context);
        initErrorBottomBar(context);
        initTabHost(context);
        initTabHostLayout(context);
        initTabsLayout(context);
        initTabWidget(context);
        initVerticalSpacer(context);

        _tabHostLayout.addView(_tabWidget);
        _tabHostLayout.addView(_spacer);
        _tabHostLayout.addView(_tabsLayout);
        _tabHost.addView(_tabHostLayout);

        _stepsIndicator = new WizardStepsIndicator(context);
        _stepsIndicator.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 3));

        View separator = createSeparator(context);

        this._inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        _wizardContent.addView(_stepsIndicator);
        _wizardContent.addView(separator);

        _stepLayout = new LinearLayout(context);
        _stepLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        _stepLayout.setLayoutParams(linearParams);
        _wizardContent.addView(_stepLayout);

        addView(_tabHost);
        addView(_errorBottomBar);

        initializeHideHomeMenuItem(context);
    }

    /**
     * The context must implement IActivity; the home menu item is hidden for the wizard's
     * lifetime.
     */
    private void initializeHideHomeMenuItem(Context context) {
        IActivity activity = (IActivity) context;
        activity.setHideHomeMenuItem(true);
    }

    /**
     * A step is skipped only when it allows skip-ahead, all its controls are disabled and it
     * validates; an exception during these checks is reported and the step is not skipped.
     */
    private boolean isStepShouldBeSkip(Step step) {
        boolean result = false;
        try {
            if (step != null) {
                if (step.isSkipAheadWhenEmptyContent()) {
                    if (step.isAllControlDisable()) {
                        // Validity is checked on the step argument.
                        boolean isStepValid = step.validate();
                        if (isStepValid) result = true;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

        return result;
    }

    /**
     * Reaches every queued step, including those that are not displayed.
     */
    private void notifyChilds(boolean state) {
        int count = _stepList.size();

        for (int i = 0; i < count; i++) {
            Step step = _stepList.get(i);
            step.setCanBeEnabled(state);
        }
    }

    private void optionItemClicked(long itemId) {
        // Item ids are offset by one from tab keys, so item 0 selects key 1; the move validates
        // the current step first.
        int index = (int) itemId + 1;
        try {
            setCurrentTab(index, false);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Outside Review, unless told to ignore validation, the current step must validate and pass
     * its server rule check. A failure blocks every target except key 0 and refreshes the header.
     * The result is true only when the displayed step changed.
     */
    private boolean setCurrentTab(int id, boolean ignoreValidation) throws Exception {
        boolean isBackClick;
        boolean result = true;
        Step currentPage = getCurrentStep();

        if (_dialogState != DialogState.Review) {
            if (!ignoreValidation) {
                result = this.validateCurrentStep();

                // currentPage is dereferenced here, so a validated move needs a step already on
                // screen.
                OnServerRuleCheck onServerRuleCheck = currentPage.getServerRuleCheck();
                if (onServerRuleCheck != null && result) {
                    result = onServerRuleCheck.canHandleAction(-1, RuleActionType.Enabled, null);
                }

                // Key 0 is reachable even from an invalid step. For example, with key 2 invalid, a
                // request for key 3 stays on 2 and returns false, while a request for key 0 moves.
                if (id != 0 && !result) {
                    this.updateCurrentHeader();
                    id = _currentTabId;
                    result = false;
                } else {
                    result = true;
                }
            }
        }

        if (result == true) {
            if (id != _currentTabId) {
                if (currentPage != null) {
                    currentPage.setStepSelected(false);
                }

                // A move to a lower key counts as going back, so an auto-skip in showStep keeps
                // going in the same direction.
                isBackClick = _currentTabId > id ? true : false;
                showStep(id, isBackClick);

                this.afterStepChanged();
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * One tab per added step in key order, tagged with the step title. Badges start at zero
     * errors, and the content factory hands back the step view itself.
     */
    private void setTabsInEditMode(Context context) {
        for (int i = 0; i < _addedStepMap.size(); i++) {
            final Step stepInEditMode = _addedStepMap.get(i);

            String title = stepInEditMode.getTitle();

            TabSpec spec = _tabHost.newTabSpec(title);

            StateListDrawable tabDrawable = TabPageFactory.createActionBarTabsBackgroundDrawable(context);

            IndicatorDrawable indicatorDrawable = TabPageFactory.createIndicatorDrawable(context, 0);

            TextView v = TabPageFactory.createActionBarTabIndicator(title, null, indicatorDrawable, _tabWidget, context, TabSettings.ActionBarTabsPageTextColor);

            v.setBackground(tabDrawable);
            spec.setIndicator(v);

            TabFactory tabFactory = new TabFactory() {

                @Override
                public View createTabContent(String tag) {
                    return stepInEditMode;
                }
            };

            spec.setContent(tabFactory);
            _tabHost.addTab(spec);
        }
    }

    /**
     * Function that changes mode of WizardButtons
     *
     * @param buttons
     * @param mode
     */
    private void setupButtons(WizardButtons buttons, ButtonsMode mode) {
        buttons.setupButtons(mode);

        switch (mode) {
            case CancelNext:
                setupButtonsCancelNext(buttons);
                break;
            case BackNext:
                setupButtonsBackNext(buttons);
                break;
            case SaveCancel:
                setupButtonsSaveCancel(buttons);
                break;
            case BackSave:
                setupButtonsBackSave(buttons);
                break;
            case EndOnly:
                setupButtonsEndOnly(buttons);
                break;
        }
    }

    /**
     * A static mode overrides the default SaveCancel.
     */
    private void setupButtonsEditEntity(WizardButtons buttons) {
        ButtonsMode mode;
        if (_staticButtonsMode != null) {
            mode = _staticButtonsMode;
        } else {
            mode = ButtonsMode.SaveCancel;
        }
        buttons.setupButtons(mode);
        setupButtons(buttons, mode);
    }

    /**
     * The rules apply in order: static mode, one-step SaveCancel, End type BackSave, key 0
     * CancelNext, last BackSave, otherwise BackNext. For example, three Standard steps get
     * CancelNext, BackNext and BackSave, and an End step at key 0 gets BackSave.
     */
    private void setupButtonsNewEntity(Step step, WizardButtons buttons) {
        ButtonsMode mode;

        if (_staticButtonsMode != null) {
            mode = _staticButtonsMode;
        } else {
            int index = step.getIndex();
            if (_oneStepMode) {
                mode = ButtonsMode.SaveCancel;
            } else if (step.getStepType() == StepType.End) {
                mode = ButtonsMode.BackSave;
            } else if (index == 0) {
                mode = ButtonsMode.CancelNext;
            } else if (getLastSetepId() == index || step.getStepType() == StepType.End) {
                mode = ButtonsMode.BackSave;
            } else {
                mode = ButtonsMode.BackNext;
            }
        }
        setupButtons(buttons, mode);
    }

    /**
     * The step area is emptied, then the new step is shown and recorded as current before the skip
     * check, so an auto-skip moves on from the new key. The caller's afterStepChanged runs after
     * any nested skip and therefore sets up the final step.
     */
    private void showStep(int id, boolean backClicked) throws Exception {
        _stepLayout.removeAllViews();
        Step currentPage = _addedStepMap.get(id);

        if (currentPage != null) {
            _stepLayout.addView(currentPage);

            _stepsIndicator.setCurrentStep(id);
            _currentTabId = id;

            currentPage.setStepSelected(true);

            if (isStepShouldBeSkip(currentPage)) {
                try {
                    if (backClicked)
                        this.handleBackClicked();
                    else this.handleNextClickedNow();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        }
    }

    /**
     * Update action bar title by checking whether custom action bar view is
     * provided by current step
     */
    private void updateActionBarView(Step step) {
        ActionBar bar = ((Activity) this.getContext()).getActionBar();

        if (bar != null) {
            ActionBarCustomView actionBarCustomView = step.getActionBarCustomView();

            if (actionBarCustomView != null) {
                actionBarCustomView.includeSeparatorLine(_dialogState == DialogState.Edit);
                bar.setCustomView(actionBarCustomView);
                actionBarCustomView.setSubTitle(null);
                childrenUpdateActionbarInfo(getCurrentStep());

                IActivity activity = (IActivity) this.getContext();
                if (_dialogState == DialogState.Edit) {
                    activity.setWindowTitle(EditTitle);
                } else {
                    activity.setWindowTitle(step.getTitle());
                }
            }

            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowCustomEnabled(true);
            bar.setBackgroundDrawable(_dialogState == DialogState.Edit ? BackgroundFactory.getActionBarBackground(ControlState.Normal, 0, true) : BackgroundFactory.getActionBarBackground(ControlState.Normal, 0, false));
        }
    }

    /**
     * In New, the first display of an unvisited step counts as valid and marks it Active, so a
     * fresh step does not open with errors; any later display validates.
     */
    private void updateHeader(Step step) throws Exception {
        StepState stepState = step.getStepState();

        boolean isValid;

        if (stepState.equals(StepState.Unvisited) && _dialogState.equals(DialogState.New)) {
            isValid = true;
            step.setStepState(StepState.Active);
        } else {
            isValid = step.validate();
        }
        updateValidationDrawer(step, isValid);
    }

    /**
     * Applies only an explicit enabled value, and only when the current step already has buttons.
     */
    private void updateSaveButtonState() {
        if (_saveButtonEnabled != null) {
            Step step = this.getCurrentStep();
            if (step != null) {
                WizardButtons wizardButton = step.getWizardButtons();
                if (wizardButton != null) {
                    wizardButton.setActionButtonEnabled(_saveButtonEnabled);
                }
            }
        }
    }

    /**
     * The drawer hides when the step is valid or wants only error counts in the action bar.
     * Padding goes to the TabHost in Edit and to _wizardContent in New; Review padding is
     * unchanged. For example, with base padding 0 and a drawer height of 48, the bottom padding is
     * 48 while the drawer shows and 0 once it hides.
     */
    private void updateValidationDrawer(Step step, boolean isValid) throws Exception {
        if (isValid || step.isUpdateOnlyErrorCountInActionBar()) {
            _errorBottomBar.setVisibility(View.GONE);
            if (_dialogState == DialogState.Edit) {
                _tabHost.setPadding(0, 0, 0, 0);
            } else if (_dialogState == DialogState.New) {
                _wizardContent.setPadding(_wizardContent.getPaddingLeft(), _wizardContent.getPaddingTop(), _wizardContent.getPaddingRight(), _wizardContentPaddingBottom);
            }
        } else {
            if (_dialogState == DialogState.Edit) {
                _tabHost.setPadding(0, 0, 0, _errorBottomBar.getStandardHeight());
            } else if (_dialogState == DialogState.New) {
                _wizardContent.setPadding(_wizardContent.getPaddingLeft(), _wizardContent.getPaddingTop(), _wizardContent.getPaddingRight(), _wizardContentPaddingBottom + _errorBottomBar.getStandardHeight());
            }
            _errorBottomBar.setVisibility(View.VISIBLE);
            List<IValidationInfoSupport> views = step.getErrors();

            _errorBottomBar.refreshErrorList(views);
        }
    }

    private void validateExtensionValidationOperationException(ValidationOperationException ex) {
        // Re-enables the action button so the user can correct the input and submit again.
        Step currentStep = getCurrentStep();
        if (currentStep != null) {
            WizardButtons wizardButton = currentStep.getWizardButtons();
            if (wizardButton != null) {
                wizardButton.setActionButtonEnabled(true);
            }
        }

        Integer status = ex.getStatus();
        if (status != null) {
            switch (EntityOperationValidationStatus.getType(status)) {
                default:
                    break;
            }
        }
    }

    /**
     * Records the result in _canBeSaved, which saveClicked reads once validation finishes.
     */
    private boolean validateStep(Step step) throws Exception {
        _canBeSaved = step.validate();
        return _canBeSaved;
    }
}
