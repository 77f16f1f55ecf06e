/*
 * Builds and drives a scrolling Android screen that shows replication status: a gauge icon, a
 * start button or a progress bar with a cancel button, a multimedia checkbox, transfer statistics,
 * and optional panels for password expiry and an app update. The constructor builds the widgets
 * once through initialize, which creates the menu items and then the panel tree. Callers then
 * switch the screen between the RepViewState phases by passing a ReplicationUISettings to setupUI,
 * and stream live figures through updateProgress. Both methods rearrange the same long-lived
 * panels by removing and re-adding children rather than creating new ones, and they share one
 * StringBuilder for text formatting. Builder attaches click and check listeners to the private
 * widgets after construction, and the IControl, IMenuSupport and IControlContainer methods expose
 * the view to the surrounding control framework.
 */
package neon.core.staticcontainers;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.DateFormatter;
import zallatia.common.Debug;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.SizeCalculator;
import zallatia.common.SpannableTextUtils;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.Application;
import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMenuSupport;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.ViewStateFactory;
import zallatia.controls.buttons.Button;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.progress.ProgressBar;
import zallatia.replication.ReplicationProgressData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import neon.core.R;
import neon.core.service.UserPreferences;
import neon.core.synchronize.ReplicationViewSettings;

/**
 * A ScrollView accepts only one direct child, so this view's single child is _contentLayout, a
 * vertical LinearLayout, and every panel is added there rather than to the scroll view itself.
 */
public class ReplicationView extends ScrollView implements IControl, IMenuSupport, IControlContainer {

    /**
     * Screen phases that setupUI switches on. Before shows the start button with the last run's
     * figures. InProgress swaps in the progress bar and the live counters. AfterValidReplication
     * shows the success message and the final figures. OnError shows the error icon and a retry
     * caption.
     */
    public enum RepViewState {
        Before,
        InProgress,
        AfterValidReplication,
        OnError,
    }

    /**
     * Fixed English texts that do not go through the Dictionary. Only the publication-mode branch
     * of setupUI uses them, for the in-progress caption and for the retry button.
     */
    private static final String ENG_LANGUAGE_CHANGE_PROGRESS_TEXT = "Language change in progress...Please wait";
    private static final String ENG_TRY_AGAIN_TEXT = "Try again";

    /**
     * Caption for the language menu item, kept as a literal instead of being looked up through the
     * Dictionary like the texts below.
     */
    private static final String CHANGE_LANGUAGE_TEXT = "Change language";
    /**
     * Each translated text is resolved once, when the class is initialised. Dictionary.translate
     * receives a fixed key, a fallback text and the UserMessage context, and the result stays in
     * the static final field for the life of the class, so a later dictionary change does not
     * alter these strings. CHANGE_PASSWORD is public and so can be read outside this class.
     */
    public static final String CHANGE_PASSWORD = Dictionary.getInstance().translate(
            "a5820c31-6f14-11e4-9803-0800200c9a66", "Zmień hasło", ContextType.UserMessage);
    private static final String CLEAR_DATABASE_TEXT = Dictionary.getInstance().translate(
            "abe9f898-c668-4cf3-88ca-60bd939fcc9d", "Wyczyść bazę", ContextType.UserMessage);
    private static final String CONNECTING_TEXT = Dictionary.getInstance().translate(
            "7f2eb0ff-ba38-4329-8781-3fafa3897011", "trwa łączenie z serwerem...", ContextType.UserMessage);
    private static final String DAY_TEXT = Dictionary.getInstance().translate(
            "6815b680-6f14-11e4-9803-0800200c9a66", "dzień", ContextType.UserMessage);
    private static final String DAYS_TEXT = Dictionary.getInstance().translate(
            "84d8fe81-6f14-11e4-9803-0800200c9a66", "dni", ContextType.UserMessage);
    /**
     * Caption for the download row while an app update downloads. DOWNLOAD_TEXT below has the same
     * fallback text but its own key, and it is used for replication before and after a run.
     */
    private static final String DOWNLOADED_MESSAGE = Dictionary.getInstance().translate(
            "71441769-ad9d-4383-8673-0d33799c959c", "Pobrano", ContextType.UserMessage);
    /**
     * Captions for the download and upload rows while a replication is in progress, paired with
     * the current-of-total table counts.
     */
    private static final String DOWNLOAD_PACKETS_TEXT = Dictionary.getInstance().translate(
            "195cef08-9c70-47a5-a871-a7b3b7f3ceb8", "Pobrane pakiety", ContextType.UserMessage);
    /**
     * Caption above the large digit label, which shows the transfer speed during a run instead of
     * the last replication date.
     */
    private static final String DOWNLOAD_SPEED_TEXT = Dictionary.getInstance().translate(
            "bac5bfcc-b54e-4599-a460-575e84934cfa", "Prędkość połączenia", ContextType.UserMessage);
    private static final String DOWNLOAD_TEXT = Dictionary.getInstance().translate(
            "1ae25513-916b-43da-827b-7a6fdf7e8116", "Pobrano", ContextType.UserMessage);
    /**
     * Joining word placed between two counts, as in current FROM_TEXT total, built by
     * setupUploadDownloadInfo and by the app-update branch of updateProgress.
     */
    private static final String FROM_TEXT = Dictionary.getInstance().translate(
            "c4c3ac69-1067-40ca-b3b3-e820e470eb89", "z", ContextType.UserMessage);
    private static final String LAST_REPLICATION_TEXT = Dictionary.getInstance().translate(
            "079675ad-27c6-4ed1-b2f2-be798f12c2f3", "Ostatnia replikacja", ContextType.UserMessage);
    private static final String MULTIMEDIA_TEXT = Dictionary.getInstance().translate(
            "24092fe7-5b23-4b2a-a275-c1c6994da7ce", "Replikuj multimedia", ContextType.UserMessage);
    private static final String OK_TEXT = Dictionary.getInstance().translate(
            "94e3f949-bf5f-474f-a228-5086415af0c6", "OK", ContextType.UserMessage);
    /**
     * Password panel texts. updatePasswordLabel replaces the PASSWORD_EXPIRE line with the today
     * variant or the expired variant when the day count is zero or negative.
     */
    private static final String PASSWORD_EXPIRE = Dictionary.getInstance().translate(
            "1b8b2390-6f14-11e4-9803-0800200c9a66", "Twoje hasło wygasa za", ContextType.UserMessage);
    private static final String PASSWORD_EXPIRE_SECOUND_LINE = Dictionary.getInstance().translate(
            "482d39b0-6f14-11e4-9803-0800200c9a66", "Aby kontynuować pracę z aplikacją należy zmienić hasło na nowe", ContextType.UserMessage);
    private static final String PASSWORD_EXPIRE_TODAY = Dictionary.getInstance().translate(
            "51eefea8-039c-48ef-b202-5f6d3a5a5f2e", "Twoje hasło wygasa dziś", ContextType.UserMessage);
    private static final String PASSWORD_HAS_EXPIRED = Dictionary.getInstance().translate(
            "0cfa09e0-3939-4d3f-9196-048fd6e69426", "Twoje hasło już wygasło", ContextType.UserMessage);
    /**
     * Shown in the update panel only when setupUI passes the RECREATE_LABEL_VISIBLE bit to
     * showDatabaseRecreateWarning.
     */
    private static final String RECREATE_DATABASE_WARNING = Dictionary.getInstance()
            .translate("3a1b8880-90dd-4c19-bac3-6d0615117464",
                    "Po aktualizacji zostanie zreplikowana cała baza danych.", ContextType.UserMessage);
    private static final String REPLICATE_TEXT = Dictionary.getInstance().translate(
            "5fb0d8da-acaa-447a-91e2-44fedc9996b9", "Replikuj", ContextType.UserMessage);
    private static final String REPLICATION_TITLE_TEXT = Dictionary.getInstance().translate(
            "348cab8d-b955-4594-a251-e01706b25cba", "Replikacja", ContextType.UserMessage);

    private static final String SYNCHRONIZE_CONFIG_TEXT = Dictionary.getInstance().translate(
            "63e86751-94c6-4be7-8649-8d4c983c7971", "Konfiguracja", ContextType.UserMessage);
    private static final String SYNCHRONIZE_FINISH_ERROR_TEXT = Dictionary.getInstance().translate(
            "18fd6ab2-096d-48e1-ad31-15383be00b36", "Replikacja zakończona niepowodzeniem.", ContextType.UserMessage);
    private static final String SYNCHRONIZE_FINISH_OK_TEXT = Dictionary.getInstance().translate(
            "f33ba2e0-484f-4712-9c02-882fca8fc707", "Replikacja zakończona sukcesem.", ContextType.UserMessage);
    /**
     * Prefix of the debug-only label that shows which table updateProgress is reporting.
     */
    private static final String TABLE_NAME_TEXT = Dictionary.getInstance().translate(
            "88d12212-8abc-44f6-8f8f-fe6b819b7e35", "Aktualnie pobieram:", ContextType.UserMessage);
    private static final String TIME_TEXT = Dictionary.getInstance().translate(
            "80a6f20d-c5b8-489f-82f6-0a569c2060ca", "Czas trwania", ContextType.UserMessage);
    private static final String TRY_AGAIN_TEXT = Dictionary.getInstance().translate(
            "19b7b532-d2da-4483-bfb9-6d7f91c57daf", "Spróbuj ponownie", ContextType.UserMessage);
    private static final String UPDATE_BUTTON_TEXT = Dictionary.getInstance().translate(
            "2556f4cc-a662-44c7-ac7e-50f9a559dd61", "Zainstaluj", ContextType.UserMessage);
    private static final String UPDATE_FINISH_ERROR_TEXT = Dictionary.getInstance().translate(
            "0c86d7ee-644d-4fdf-b43b-32100d305087", "Pobieranie aktualizacji zakończone niepowodzeniem.",
            ContextType.UserMessage);
    private static final String UPDATE_FINISH_OK_TEXT = Dictionary.getInstance().translate(
            "8418c116-1de5-49b2-9971-73fc96a62854", "Pobieranie aktualizacji zakończone sukcesem.",
            ContextType.UserMessage);
    private static final String UPDATE_TEXT = Dictionary.getInstance().translate(
            "91ed2ddc-eb3b-43b6-ab3d-5ceabff4127a", "Nowa wersja aplikacji", ContextType.UserMessage);
    private static final String UPLOAD_PACKETS_TEXT = Dictionary.getInstance().translate(
            "735aad0f-f141-4162-91f3-052a3659862b", "Wysłane pakiety", ContextType.UserMessage);
    private static final String UPLOAD_TEXT = Dictionary.getInstance().translate(
            "9a37f6a3-2fe3-48ab-8717-bb768702d340", "Wysłano", ContextType.UserMessage);
    private static final String USER_CHOICE_TEXT = Dictionary.getInstance()
            .translate("05e01063-b0ca-4da7-aa2b-7aa16c3485ba", "Wybierz użytkownika", ContextType.UserMessage);
    /**
     * Slots of the four-element _gaugeDrawables array filled in createGaugeImage. setupUI picks
     * one slot per phase; for example, OnError shows slot 2, and InProgress in update-download
     * mode shows slot 3.
     */
    private static final int ICON_ERROR_INDEX = 2;
    private static final int ICON_NORMAL_INDEX = 0;
    private static final int ICON_OK_INDEX = 1;
    private static final int ICON_UPDATE_INDEX = 3;
    /**
     * Style id passed with ControlType.Window to ThemeManager in initializeView to obtain the
     * screen background color.
     */
    private static final int WINDOW_STYLE_ID = 0x01;
    private Panel _bottomDatePanel;
    /**
     * The InProgress, AfterValidReplication and OnError cases of setupUI clear this panel and
     * re-add the date panel and the information panel in that order.
     */
    private Panel _bottomPanel;
    /**
     * Assigned null in createBottomPanel, so restoring it through setBackground removes any
     * background from _bottomPanel.
     */
    private Drawable _bottomPanelNormalBackground;
    private ImageButton _buttonCancel;
    private Button _buttonChangePassword;
    private Button _buttonSynchronize;
    private Button _buttonUpdateApp;
    private CheckBox _checkBoxMultimedia;
    private LinearLayout _contentLayout;
    private Panel _debugPanel;
    private Label _downloadBytesLabel;
    private Panel _downloadBytesPanel;
    private Panel _downloadPanel;
    private Label _downloadTextLabel;
    private Label _speedTextLabel;
    private Label _downloadValueLabel;
    /**
     * Listener notified by setEnabled after a change is applied; it is not called while the hard
     * enabled lock is set.
     */
    private OnEnabledChanged _enabledChanged;
    private ImageView _gauge;
    private Drawable[] _gaugeDrawables;
    /**
     * Hard locks. When non-null, setEnabled or setVisible ignore their callers. setHardEnabled and
     * setHardVisible apply the locked value first and only then store it.
     */
    private Boolean _hardEnabled;
    private Boolean _hardVisible;
    private Panel _informationPanel;
    /**
     * Read from Debug.isDebug in initializeView before the panels are built. When it is false the
     * debug panel and the table-name labels are never created, so code that touches them checks
     * this flag or null first.
     */
    private boolean _isInDebug;
    /**
     * Assigned only by setupUI, and true only for the InProgress phase. It drives setKeepScreenOn
     * and decides whether restartAnimationIfInProgress restarts the gauge rotation.
     */
    private boolean _isInProgress;
    /**
     * Copied from the settings on each setupUI call. updateProgress reads it to decide where an
     * error message is shown.
     */
    private boolean _isPublication;
    private Label _lastReplicationDateLabel;
    private Label _lastReplicationLabel;
    private MenuItem _menuChangeLanguage;
    private MenuItem _menuClearDatabase;
    private MenuItem _menuDatabaseChoice;
    private MenuItem _menuUserChoice;
    private Unit _minHeight;
    private Unit _minWidth;
    private Panel _multimediaPanel;
    private Label _multimediaText;
    /**
     * Background drawable shared by the date panel and the information panel.
     */
    private Drawable _panelBackground;
    private Panel _passwordPanel;
    private Label _passwordExpireLabel;
    private Label _passwordDaysLeftLabel;
    private ImageView _passwordImage;
    private View.OnClickListener _onErrorMenuClickListener;
    private Panel _synchButtonPanel;
    private Panel _topEmptyPanel;
    private Panel _topPanel;
    private Drawable _updateDrawable;
    private Drawable _updateDrawableWithDatabaseRecreate;
    private Panel _updatePanel;
    private LinearLayout _progressBarPanel;
    private ProgressBar _progressBar;
    private ImageView _warningImageView;
    private Label _updateSizeLabel;
    private Label _updateVersionLabel;
    private Label _recreateDatabaseLabel;
    private Label _uploadBytesLabel;
    private Panel _uploadBytesPanel;
    private Panel _uploadPanel;
    private Label _uploadTextLabel;
    private Label _uploadValueLabel;
    /**
     * Value kept for the IControl getValue and setValue contract; the view itself does not read
     * it.
     */
    private Object _value;
    private OnVisibleChanged _visibleChanged;
    /**
     * Generated once per instance at construction and returned by getObjectId.
     */
    private final UUID _guid = UUID.randomUUID();
    /**
     * Filled with four entries by initializeMenu. getMenuItems returns this same list, so a change
     * made by a caller changes the view's menu.
     */
    private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
    /**
     * Attached to the whole multimedia panel in createMultimediaPanel, so a tap anywhere on the
     * row, including the caption, toggles the checkbox through handleMultimediaPanelClicked.
     */
    private View.OnClickListener _multimediaPanelClicked = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            handleMultimediaPanelClicked();
        }
    };
    /**
     * Created only by createDebugPanel, so both labels stay null outside debug mode.
     * updateProgress checks _tableNameLabel for null before writing to it.
     */
    private Label _tableNameLabel;
    private Label _tableNameTextLabel;
    private Label _timeLabel;
    private Label _timeTextLabel;
    /**
     * Scratch buffer reused by updateProgress, setupUploadDownloadInfo and updatePasswordLabel,
     * and each use starts with setLength(0). Because setupUploadDownloadInfo resets it, a caller
     * must finish with its own contents before calling that helper, as updateProgress does.
     */
    private StringBuilder _stringBuilder;

    /**
     * Builds the view without XML attributes. initialize casts the context to IActivity, so the
     * context passed here has to implement that interface.
     */
    public ReplicationView(Context context) throws Exception {
        this(context, null);
    }

    public ReplicationView(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        // Must be allocated before initialize runs, because initializeView calls
        // updatePasswordLabel, which writes into this buffer while the view is still being built.
        _stringBuilder = new StringBuilder(1024);
        initialize(context);
    }

    /**
     * Collects listeners and the initial multimedia state, then attaches them to the private
     * widgets of a newly built view. A listener that was never set is passed on as null.
     */
    public static class Builder {
        Context _context;
        private View.OnClickListener _buttonCancelOnClickListener;
        private View.OnClickListener _buttonChangePasswordOnClickListener;
        private View.OnClickListener _buttonSynchronizeOnClickListener;
        private View.OnClickListener _buttonUpdateAppOnClickListener;
        private CompoundButton.OnCheckedChangeListener _checkBoxMultimediaOnCheckedChangeListener;
        private View.OnClickListener _menuChangeLanguageOnClickListener;
        private View.OnClickListener _menuClearDatabaseOnClickListener;
        private View.OnClickListener _menuDatabaseChoiceOnClickListener;
        private View.OnClickListener _menuUserChoiceOnClickListener;
        private boolean _multimediaChecked;

        public Builder(Context context) {
            _context = context;
        }

        /**
         * The view is constructed first, which builds all widgets and menu items. Only then are
         * listeners assigned, because the target fields are null until the constructor has run.
         */
        public ReplicationView build() throws Exception {
            ReplicationView replicationView = new ReplicationView(_context);
            replicationView._buttonSynchronize.setOnClickListener(_buttonSynchronizeOnClickListener);
            replicationView._buttonCancel.setOnClickListener(_buttonCancelOnClickListener);
            replicationView._buttonUpdateApp.setOnClickListener(_buttonUpdateAppOnClickListener);
            replicationView._buttonChangePassword.setOnClickListener(_buttonChangePasswordOnClickListener);
            replicationView._checkBoxMultimedia.setOnCheckedChangeListener(_checkBoxMultimediaOnCheckedChangeListener);
            // Applied after the checked-change listener is attached, so that listener is already
            // in place when the initial state is written. The value is false when
            // setMultimediaChecked was not called.
            replicationView._checkBoxMultimedia.setChecked(_multimediaChecked);
            replicationView._menuClearDatabase.setOnClickListener(_menuClearDatabaseOnClickListener);
            replicationView._menuDatabaseChoice.setOnClickListener(_menuDatabaseChoiceOnClickListener);
            replicationView._menuUserChoice.setOnClickListener(_menuUserChoiceOnClickListener);
            replicationView._menuChangeLanguage.setOnClickListener(_menuChangeLanguageOnClickListener);
            return replicationView;
        }

        /**
         * Each setter stores one listener and returns this builder for chaining. Nothing reaches
         * the view until build is called.
         */
        public Builder setButtonCancelOnClickListener(View.OnClickListener buttonCancelOnClickListener) {
            this._buttonCancelOnClickListener = buttonCancelOnClickListener;
            return this;
        }

        public Builder setButtonChangePasswordOnClickListener(
                View.OnClickListener buttonChangePasswordOnClickListener) {
            this._buttonChangePasswordOnClickListener = buttonChangePasswordOnClickListener;
            return this;
        }

        public Builder setButtonSynchronizeOnClickListener(View.OnClickListener buttonSynchronizeOnClickListener) {
            this._buttonSynchronizeOnClickListener = buttonSynchronizeOnClickListener;
            return this;
        }

        public Builder setButtonUpdateAppOnClickListener(View.OnClickListener buttonUpdateAppOnClickListener) {
            this._buttonUpdateAppOnClickListener = buttonUpdateAppOnClickListener;
            return this;
        }

        public Builder setCheckBoxMultimediaOnCheckedChangeListener(
                CompoundButton.OnCheckedChangeListener checkBoxMultimediaOnCheckedChangeListener) {
            _checkBoxMultimediaOnCheckedChangeListener = checkBoxMultimediaOnCheckedChangeListener;
            return this;
        }

        public Builder setMenuChangeLanguageOnClickListener(View.OnClickListener menuChangeLanguageOnClickListener) {
            this._menuChangeLanguageOnClickListener = menuChangeLanguageOnClickListener;
            return this;
        }

        public Builder setMenuClearDatabaseOnClickListener(View.OnClickListener menuClearDatabaseOnClickListener) {
            this._menuClearDatabaseOnClickListener = menuClearDatabaseOnClickListener;
            return this;
        }

        public Builder setMenuDatabaseChoiceOnClickListener(View.OnClickListener menuDatabaseChoiceOnClickListener) {
            this._menuDatabaseChoiceOnClickListener = menuDatabaseChoiceOnClickListener;
            return this;
        }

        public Builder setMenuUserChoiceOnClickListener(View.OnClickListener menuUserChoiceOnClickListener) {
            this._menuUserChoiceOnClickListener = menuUserChoiceOnClickListener;
            return this;
        }

        /**
         * Initial checked state of the multimedia checkbox. It is only stored here and is applied
         * by build.
         */
        public Builder setMultimediaChecked(boolean multimediaChecked) {
            this._multimediaChecked = multimediaChecked;
            return this;
        }
    }

    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException {

    }

    @Override
    public void clear() {

    }

    /**
     * Converts the measured pixel height through DisplayMeasure.scaleDipLength into a Unit. Before
     * the first measure pass the measured height is 0, so the result is a zero length.
     */
    @Override
    public Unit getControlHeight() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    /**
     * The identifier lives in the view's tag under the Application.ControlIdentifierTag key, and
     * it is null until setControlIdentifier stores one.
     */
    @Override
    public String getControlIdentifier() {
        return (String) getTag(Application.ControlIdentifierTag);
    }

    @Override
    public void setControlIdentifier(String value) {
        setTag(Application.ControlIdentifierTag, value);
    }

    /**
     * Returns the direct Android parent only when that parent is itself an IControl. A plain
     * ViewGroup parent, or a detached view with no parent, yields null.
     */
    @Override
    public IControl getControlParent() {
        IControl controlParent = null;
        ViewParent viewParent = getParent();

        if (viewParent instanceof IControl) {
            controlParent = (IControl) viewParent;
        }

        return controlParent;
    }

    /**
     * Same conversion as getControlHeight, applied to the measured width.
     */
    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    /**
     * Returns the live list built in initializeMenu, in this order: clear database, database
     * choice, user choice, change language.
     */
    @Override
    public List<MenuItem> getMenuItems() {
        return _menuItems;
    }

    /**
     * Null until setMinHeight, or setMinWidth for the width, is called.
     */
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
     * The view registers no activity-state callback, so the framework receives null.
     */
    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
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
     * Only VISIBLE counts as visible; INVISIBLE and GONE both report false.
     */
    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Applies the change only when no hard visibility lock is set. A value of false maps to GONE,
     * so a hidden view also gives up its layout space. The listener is told only when the change
     * was applied, and an exception from setVisibility or from the listener goes to
     * ExceptionHandler instead of propagating.
     */
    @Override
    public void setVisible(boolean value) {
        Boolean hardVisible = _hardVisible;
        try {
            if (hardVisible == null) {
                if (value == true) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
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
     * Runs the synchronize button's click handling as if it had been tapped, using whatever
     * listener Builder attached.
     */
    public void performButtonSynchronizeClick() {
        _buttonSynchronize.performClick();
    }

    public void removeControl(IControl control) {

    }

    /**
     * Cancels any attached gauge animation first. When _isInProgress is true, the existing
     * animation is reset and started again, or a new one from createGaugeAnimation is attached if
     * none exists. When no run is in progress, the cancelled animation stays attached but idle.
     */
    public void restartAnimationIfInProgress() {
        Animation animation = _gauge.getAnimation();
        if (animation != null) {
            animation.cancel();
        }

        if (_isInProgress) {
            if (animation == null) {
                animation = createGaugeAnimation();
                _gauge.setAnimation(animation);
            }
            animation.reset();
            animation.start();

        }
    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
    }

    /**
     * Applies the change and notifies the listener only when no hard lock is set, and listener
     * exceptions go to ExceptionHandler. super.setEnabled changes this view's own enabled flag;
     * Android does not pass it on to child views.
     */
    @Override
    public void setEnabled(boolean value) {
        Boolean hardEnabled = _hardEnabled;

        if (hardEnabled == null) {
            super.setEnabled(value);
            try {
                if (_enabledChanged != null) {
                    _enabledChanged.enabledChanged(value);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * The lock is cleared before setEnabled is called so that the call is not ignored, and then it
     * is set to the new value. For example, setHardEnabled(false) disables the view and blocks a
     * later setEnabled(true), while setHardEnabled(null) lifts the lock and leaves the current
     * state unchanged.
     */
    @Override
    public void setHardEnabled(Boolean value) {
        _hardEnabled = null;
        if (value != null) {
            setEnabled(value);
        }
        _hardEnabled = value;
    }

    /**
     * Same sequence as setHardEnabled, applied to visibility: clear the lock, apply the value
     * through setVisible, then lock.
     */
    @Override
    public void setHardVisible(Boolean value) {
        _hardVisible = null;
        if (value != null) {
            setVisible(value);
        }
        _hardVisible = value;
    }

    /**
     * Stores the Unit and sets the Android minimum in pixels through
     * DisplayMeasure.scaleDipLength. The argument must be non-null, because its length is read
     * directly.
     */
    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    /**
     * Same as setMinHeight, applied to the minimum width.
     */
    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged value) {
        _enabledChanged = value;
    }

    public void setOnErrorMenuClickListener(View.OnClickListener onErrorMenuClickListener) {
        this._onErrorMenuClickListener = onErrorMenuClickListener;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck value) {
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged value) {
        _visibleChanged = value;
    }

    /**
     * Rearranges the screen for the phase held in the settings. Publication mode builds a reduced
     * layout: the update panel is hidden, the bottom panel is emptied and the checkbox is hidden.
     * The normal branch rebuilds the top panel for the phase, rewrites captions and figures, and
     * then applies the update-panel options. Both branches end by setting keep-screen-on, the
     * synchronize button's enabled state, and the visibility and enabled state of the four menu
     * items from the bit masks.
     */
    public void setupUI(@NonNull ReplicationUISettings replicationUISettings) throws Exception {
        boolean isUpdateDownloadMode = replicationUISettings._isUpdateDownloadMode;
        // Reset on each call. Only an InProgress phase sets it back to true, which then turns
        // keep-screen-on on below.
        _isInProgress = false;
        _isPublication = replicationUISettings._isPublication;
        if (_isPublication) {
            _updatePanel.setVisibility(View.GONE);
            // Clearing before re-adding is required because Android refuses to add a view that
            // already has a parent. The gauge goes back first, so it stays at the top of the panel
            // in every phase.
            _topPanel.removeAllViews();
            _topPanel.addView(_gauge);
            // In publication mode the row only carries a centered status or error text, so it is
            // made non-clickable and its checkbox is hidden.
            _multimediaPanel.setClickable(false);
            _multimediaPanel.setGravity(Gravity.CENTER);
            _checkBoxMultimedia.setVisibility(View.GONE);
            _bottomPanel.removeAllViews();
            // Before, AfterValidReplication and any other value share the default layout; only
            // InProgress and OnError differ.
            switch (replicationUISettings._repViewState) {
                case InProgress:
                    _isInProgress = true;
                    _topPanel.addView(_progressBarPanel);
                    _topPanel.addView(_multimediaPanel);
                    _gauge.setImageDrawable(_gaugeDrawables[ICON_NORMAL_INDEX]);
                    // The multimedia row doubles as the status line here. updateProgress also
                    // writes error messages into it while _isPublication is true.
                    _multimediaText.setText(ENG_LANGUAGE_CHANGE_PROGRESS_TEXT);
                    break;
                case OnError:
                    _topPanel.addView(_synchButtonPanel);
                    _topPanel.addView(_multimediaPanel);
                    _gauge.setImageDrawable(_gaugeDrawables[ICON_ERROR_INDEX]);
                    _buttonSynchronize.setText(ENG_TRY_AGAIN_TEXT);
                    _multimediaText.setText(null);
                    break;
                case Before:
                case AfterValidReplication:
                default:
                    _topPanel.addView(_synchButtonPanel);
                    _topPanel.addView(_multimediaPanel);
                    _gauge.setImageDrawable(_gaugeDrawables[ICON_NORMAL_INDEX]);
                    _multimediaText.setText(null);
                    break;
            }
        } else {

            _topPanel.removeAllViews();
            _topPanel.addView(_gauge);
            // The default label comes first, but Java matches a case label regardless of its
            // position. The default case does nothing, leaving only the gauge in _topPanel.
            switch (replicationUISettings._repViewState) {
                default:
                    break;
                case Before:
                    // A maximum of 1 with progress 0 resets the bar to empty, so it starts from
                    // zero the next time InProgress shows it.
                    _progressBar.setMax(1);
                    _progressBar.setProgress(0f);
                    _topPanel.addView(_synchButtonPanel);
                    _topPanel.addView(_multimediaPanel);
                    _buttonSynchronize.setTextValue(REPLICATE_TEXT);
                    _multimediaText.setText(MULTIMEDIA_TEXT);
                    _gauge.setImageDrawable(_gaugeDrawables[ICON_NORMAL_INDEX]);
                    _lastReplicationLabel.setText(LAST_REPLICATION_TEXT);
                    // The size is reset here because InProgress, AfterValidReplication and OnError
                    // each set their own size on this shared label.
                    _lastReplicationLabel.setTextSize(14.7f);
                    _lastReplicationDateLabel.setVisibility(View.VISIBLE);
                    _speedTextLabel.setVisibility(View.GONE);
                    _uploadTextLabel.setText(UPLOAD_TEXT);
                    _downloadTextLabel.setText(DOWNLOAD_TEXT);
                    _timeTextLabel.setText(TIME_TEXT);
                    // The byte-count column only carries live figures, so its labels are hidden
                    // outside a run.
                    _downloadBytesLabel.setVisible(false);
                    _uploadBytesLabel.setVisible(false);
                    // The strings from the settings are shown as they arrive; setupUI does no
                    // formatting of its own.
                    _lastReplicationDateLabel.setText(replicationUISettings._lastReplicationDate);

                    _uploadValueLabel.setText(replicationUISettings._lastReplicationUploadBytes);
                    _downloadValueLabel.setText(replicationUISettings._lastReplicationDownloadBytes);

                    _timeLabel.setText(replicationUISettings._lastReplicationDuration);
                    // The debug panel is added to _contentLayout only during InProgress, and this
                    // removes it again.
                    if (_isInDebug) {
                        _contentLayout.removeView(_debugPanel);
                    }
                    break;
                // Swaps the button row for the progress row with its cancel button, and turns the
                // large digit label into a live speed display that updateProgress fills.
                case InProgress:
                    _isInProgress = true;
                    _topPanel.addView(_progressBarPanel);
                    _topPanel.addView(_multimediaPanel);
                    if (isUpdateDownloadMode) {
                        _gauge.setImageDrawable(_gaugeDrawables[ICON_UPDATE_INDEX]);
                    } else {
                        _gauge.setImageDrawable(_gaugeDrawables[ICON_NORMAL_INDEX]);
                    }
                    // Restores the bottom panel to the date panel plus the information panel with
                    // no background, and hides the password warning while the run lasts.
                    _bottomPanel.setBackground(_bottomPanelNormalBackground);
                    _bottomPanel.removeAllViews();
                    _bottomPanel.addView(_bottomDatePanel);
                    _bottomPanel.addView(_informationPanel);
                    _passwordPanel.setVisible(false);
                    // The password panel was just hidden, so the spacer is shown unless the update
                    // panel already occupies the top.
                    if (!_updatePanel.isVisible()) {
                        _topEmptyPanel.setVisible(true);
                    }
                    _downloadBytesPanel.setVisibility(View.VISIBLE);
                    _uploadBytesPanel.setVisibility(View.VISIBLE);
                    _downloadTextLabel.setVisibility(View.VISIBLE);
                    _downloadBytesLabel.setVisible(true);
                    _uploadBytesLabel.setVisible(true);

                    // Placeholder speed of 0 with a unit, shown until the first updateProgress
                    // call writes real values.
                    _speedTextLabel.setText("b/s");

                    _lastReplicationDateLabel.setText("0");
                    // Right-aligned so the number sits beside the unit label.
                    // AfterValidReplication and OnError switch it back to CENTER.
                    _lastReplicationDateLabel.setGravity(Gravity.END);

                    _lastReplicationLabel.setText(DOWNLOAD_SPEED_TEXT);

                    _lastReplicationLabel.setTextColor(Color.rgb(138, 156, 194));
                    _lastReplicationLabel.setTextSize(14.7f);
                    _speedTextLabel.setVisibility(View.VISIBLE);
                    _lastReplicationDateLabel.setVisibility(View.VISIBLE);
                    // Update downloads report bytes on the download row, while replications report
                    // table counts, so the two modes use different captions.
                    if (isUpdateDownloadMode) {
                        _downloadTextLabel.setText(DOWNLOADED_MESSAGE);
                    } else {
                        _downloadTextLabel.setText(DOWNLOAD_PACKETS_TEXT);
                    }
                    _uploadTextLabel.setText(UPLOAD_PACKETS_TEXT);
                    // Both counters start as 0 FROM_TEXT 0 until progress arrives.
                    setupUploadDownloadInfo(_downloadValueLabel, 0, 0);
                    _downloadPanel.setGravity(Gravity.START);
                    setupUploadDownloadInfo(_uploadValueLabel, 0, 0);
                    _uploadPanel.setGravity(Gravity.START);
                    _timeTextLabel.setVisibility(View.GONE);
                    _timeLabel.setVisibility(View.GONE);
                    // The debug panel is appended at the end of _contentLayout, below the bottom
                    // panel, and the other phases remove it again.
                    if (_isInDebug) {
                        _contentLayout.addView(_debugPanel);
                        _tableNameTextLabel.setText(TABLE_NAME_TEXT);
                    }

                    if (_synchButtonPanel.getParent() != null) {
                        _contentLayout.removeView(_synchButtonPanel);
                    }
                    // In update-download mode only the download row matters. The multimedia row,
                    // the debug panel and the upload elements are passed setViewGone(true), and
                    // the download byte panel is set GONE.
                    if (isUpdateDownloadMode) {
                        _multimediaPanel.setViewGone(true);
                        if (_isInDebug) {
                            _debugPanel.setViewGone(true);
                        }
                        _uploadBytesPanel.setViewGone(true);
                        _uploadPanel.setViewGone(true);
                        _uploadTextLabel.setViewGone(true);
                        _downloadBytesPanel.setVisibility(View.GONE);
                    } else {
                        _downloadBytesPanel.setVisibility(View.VISIBLE);
                    }
                    break;
                case AfterValidReplication:
                    // Fills the bar to its current maximum, so the finished run shows a complete
                    // bar even if the last progress update stopped short of it.
                    _progressBar.setProgress(_progressBar.getMax());
                    _topPanel.addView(_synchButtonPanel);
                    _topPanel.addView(_multimediaPanel);
                    _gauge.setImageDrawable(_gaugeDrawables[ICON_OK_INDEX]);

                    // The synchronize button now reads OK. The click listener attached through
                    // Builder decides what a tap does in this phase.
                    _buttonSynchronize.setText(OK_TEXT);

                    String message;
                    if (isUpdateDownloadMode) {
                        message = UPDATE_FINISH_OK_TEXT;
                    } else {
                        message = SYNCHRONIZE_FINISH_OK_TEXT;
                    }
                    // The success message replaces the last-replication caption. The digit label
                    // and the speed unit are hidden below, because no live speed applies after the
                    // run.
                    _lastReplicationLabel.setText(message);

                    _lastReplicationLabel.setTextColor(Color.rgb(138, 156, 194));
                    _lastReplicationLabel.setTextSize(18f);
                    _speedTextLabel.setVisibility(View.GONE);
                    _lastReplicationDateLabel.setVisibility(View.GONE);
                    _lastReplicationDateLabel.setGravity(Gravity.CENTER);
                    _bottomPanel.setBackground(_bottomPanelNormalBackground);
                    _bottomPanel.removeAllViews();
                    _bottomPanel.addView(_bottomDatePanel);
                    _bottomPanel.addView(_informationPanel);
                    _speedTextLabel.setText("");
                    _downloadTextLabel.setText(DOWNLOAD_TEXT);
                    _uploadTextLabel.setText(UPLOAD_TEXT);
                    _timeTextLabel.setText(TIME_TEXT);
                    _downloadBytesPanel.setVisibility(View.VISIBLE);
                    _uploadBytesPanel.setVisibility(View.VISIBLE);
                    // After a successful update download the download row is hidden entirely,
                    // while a replication keeps it for the final download figures.
                    _downloadTextLabel.setVisibility(isUpdateDownloadMode ? View.GONE : View.VISIBLE);
                    _downloadPanel.setVisibility(isUpdateDownloadMode ? View.GONE : View.VISIBLE);
                    _downloadBytesLabel.setVisible(false);
                    _uploadBytesLabel.setVisible(false);

                    _timeTextLabel.setVisibility(View.VISIBLE);
                    _timeLabel.setVisibility(View.VISIBLE);
                    _buttonUpdateApp.setEnabled(true);
                    _multimediaPanel.setClickable(true);
                    _checkBoxMultimedia.setEnabled(true);

                    if (_isInDebug) {
                        _contentLayout.removeView(_debugPanel);
                    }

                    // The final figures from the settings replace the live counters, and the digit
                    // label is reused for the last replication date.
                    _lastReplicationDateLabel.setText(replicationUISettings._lastReplicationDate);
                    _uploadValueLabel.setText(replicationUISettings._lastReplicationUploadBytes);
                    _downloadValueLabel.setText(replicationUISettings._lastReplicationDownloadBytes);

                    _timeLabel.setText(replicationUISettings._lastReplicationDuration);
                    break;
                // Shows the error icon and a retry caption and blanks the statistics. The error
                // text itself arrives through updateProgress, which writes it into the download
                // value label.
                case OnError:
                    _topPanel.addView(_synchButtonPanel);
                    _topPanel.addView(_multimediaPanel);
                    _gauge.setImageDrawable(_gaugeDrawables[ICON_ERROR_INDEX]);

                    _buttonSynchronize.setText(TRY_AGAIN_TEXT);

                    _bottomPanel.removeAllViews();
                    _bottomPanel.addView(_bottomDatePanel);
                    _bottomPanel.addView(_informationPanel);

                    String s = isUpdateDownloadMode ? UPDATE_FINISH_ERROR_TEXT : SYNCHRONIZE_FINISH_ERROR_TEXT;
                    _lastReplicationLabel.setText(s);
                    _lastReplicationLabel.setTextSize(14.7f);
                    _lastReplicationLabel.setTextColor(Color.WHITE);
                    _speedTextLabel.setVisibility(View.GONE);
                    _lastReplicationDateLabel.setVisibility(View.GONE);
                    _lastReplicationDateLabel.setGravity(Gravity.CENTER);
                    // Hides the byte columns and the download caption, and centers the upload row,
                    // which is left with empty text.
                    _downloadBytesPanel.setVisibility(View.GONE);
                    _uploadBytesPanel.setVisibility(View.GONE);
                    _uploadPanel.setGravity(Gravity.CENTER);
                    _downloadTextLabel.setVisibility(View.GONE);
                    _downloadTextLabel.setText("");
                    _downloadBytesLabel.setText("");
                    _uploadTextLabel.setText("");
                    _uploadBytesLabel.setText("");
                    _timeTextLabel.setText("");
                    _timeLabel.setText("");
                    if (_isInDebug) {
                        _contentLayout.removeView(_debugPanel);
                    }
                    _multimediaPanel.setClickable(true);
                    _checkBoxMultimedia.setEnabled(true);
                    break;
            }
            // Common to every non-publication phase. BUTTON_SYNCHRONIZE_ENABLE also governs the
            // multimedia row and its checkbox, and these calls replace the clickable and enabled
            // values set inside the switch cases.
            _multimediaPanel.setClickable(replicationUISettings.isViewOptionSet(ReplicationViewSettings.BUTTON_SYNCHRONIZE_ENABLE));
            _checkBoxMultimedia.setEnabled(replicationUISettings.isViewOptionSet(ReplicationViewSettings.BUTTON_SYNCHRONIZE_ENABLE));

            // The update panel's visibility and its install button follow separate bits, so the
            // panel can be shown with its button disabled.
            _updatePanel.setVisible(replicationUISettings.isViewOptionSet(ReplicationViewSettings.UPDATE_PANEL_VISIBLE));
            _buttonUpdateApp.setEnabled(replicationUISettings.isViewOptionSet(ReplicationViewSettings.UPDATE_BUTTON_ENABLE));

            // The update texts and the recreate warning are refreshed on every non-publication
            // call, and null texts clear their labels.
            updateVersionText(replicationUISettings._updateAppVersionText);
            updateSizeText(replicationUISettings._updateAppSizeText);
            showDatabaseRecreateWarning(replicationUISettings.isViewOptionSet(ReplicationViewSettings.RECREATE_LABEL_VISIBLE));
        }
        // Keeps the display awake only during InProgress; the next setupUI call with any other
        // phase switches it off again.
        setKeepScreenOn(_isInProgress);

        // Applied in both modes. Each test needs every bit of the option to be set, because
        // isViewOptionSet compares the masked value with the whole option.
        _buttonSynchronize.setEnabled(replicationUISettings.isViewOptionSet(ReplicationViewSettings.BUTTON_SYNCHRONIZE_ENABLE));

        // Menu items take visibility and enabled state from separate bits, so an item can be shown
        // but disabled.
        _menuClearDatabase.setVisible(replicationUISettings.isMenuOptionSet(ReplicationViewSettings.MENU_CLEAR_DATABASE_VISIBLE));
        _menuDatabaseChoice.setVisible(replicationUISettings.isMenuOptionSet(ReplicationViewSettings.MENU_DATABASE_CHOICE_VISIBLE));
        _menuUserChoice.setVisible(replicationUISettings.isMenuOptionSet(ReplicationViewSettings.MENU_USER_CHOICE_VISIBLE));
        _menuChangeLanguage.setVisible(replicationUISettings.isMenuOptionSet(ReplicationViewSettings.MENU_CHANGE_LANGUAGE_VISIBLE));


        _menuClearDatabase.setEnabled(replicationUISettings.isMenuOptionSet(ReplicationViewSettings.MENU_CLEAR_DATABASE_ENABLE));
        _menuDatabaseChoice.setEnabled(replicationUISettings.isMenuOptionSet(ReplicationViewSettings.MENU_DATABASE_CHOICE_ENABLE));
        _menuUserChoice.setEnabled(replicationUISettings.isMenuOptionSet(ReplicationViewSettings.MENU_USER_CHOICE_ENABLE));
        _menuChangeLanguage.setEnabled(replicationUISettings.isMenuOptionSet(ReplicationViewSettings.MENU_CHANGE_LANGUAGE_ENABLE));
    }

    /**
     * Writes one progress snapshot into the widgets that setupUI prepared for InProgress: the byte
     * totals, the current table name in debug mode, and then either the error message or the table
     * counters, bar position and transfer speed. For the FinishedSuccessful step the counters, bar
     * and speed are left untouched.
     */
    public void updateProgress(ReplicationProgressData replicationProgressData) throws Exception {
        _stringBuilder.setLength(0);
        String progressTableName = null;
        String errorMessage = replicationProgressData.getErrorMessage();
        boolean setupProgressData = true;
        // App updates show bytes received against the total in the download value label, as
        // received FROM_TEXT total, with both sizes formatted by SizeCalculator.byteToDisplayByte.
        if (replicationProgressData.isAppUpdate()) {
            String bytesTotal = SizeCalculator.byteToDisplayByte(replicationProgressData.getTotalBytesToReceive());
            String bytesReceived = SizeCalculator.byteToDisplayByte(replicationProgressData.getBytesReceived());
            _stringBuilder.append(bytesReceived);
            _stringBuilder.append(' ');
            _stringBuilder.append(FROM_TEXT);
            _stringBuilder.append(' ');
            _stringBuilder.append(bytesTotal);
            _downloadValueLabel.setTextValue(_stringBuilder.toString());

        } else {
            // Replications show received and sent bytes in parentheses in the byte-count column,
            // beside the table counters. The buffer is reset between the two strings.
            String bytesReceived = SizeCalculator.byteToDisplayByte(replicationProgressData.getBytesReceived());
            _stringBuilder.append('(');
            _stringBuilder.append(bytesReceived);
            _stringBuilder.append(')');
            _downloadBytesLabel.setTextValue(_stringBuilder.toString());
            String bytesSent = SizeCalculator.byteToDisplayByte(replicationProgressData.getBytesSent());
            _stringBuilder.setLength(0);
            _stringBuilder.append('(');
            _stringBuilder.append(bytesSent);
            _stringBuilder.append(')');
            _uploadBytesLabel.setTextValue(_stringBuilder.toString());
        }
        // Picks the text for the debug table label: the connecting message while connecting, and
        // the current table name during the upload and download steps. FinishedSuccessful and any
        // step not listed leave it null, which clears the label.
        switch (replicationProgressData.getReplicationStep()) {
            case Connect:
                progressTableName = CONNECTING_TEXT;
                break;
            case BeforeUpload:
            case AfterUpload:
            case UploadingNew:
            case UploadingChanged:
            case UploadingDeleted:
            case BeforeDownload:
            case AfterDownload:
            case DownloadingNewOrChanged:
            case DownloadingDeleted:
                progressTableName = replicationProgressData.getTableName();
                break;
            case FinishedSuccessful:
                setupProgressData = false;
                break;
        }

        // The label exists only in debug mode.
        if (_tableNameLabel != null) {
            _tableNameLabel.setText(progressTableName);
        }

        // In publication mode an error message goes to the multimedia row, because the statistics
        // panel is not shown there. Otherwise it fills the download value label and blanks the
        // upload value label.
        if (errorMessage != null) {
            if (_isPublication) {
                _multimediaText.setText(errorMessage);
            } else {
                _downloadValueLabel.setText(errorMessage);
                _uploadValueLabel.setText("");
            }
        } else {
            if (setupProgressData) {
                // Table counters apply to replications only. For app updates the download label
                // already holds the byte progress written above.
                if (!replicationProgressData.isAppUpdate()) {
                    setupUploadDownloadInfo(_uploadValueLabel, replicationProgressData.getUploadTableCount(), replicationProgressData.getUploadTableIndex());
                    setupUploadDownloadInfo(_downloadValueLabel, replicationProgressData.getDownloadTableCount(), replicationProgressData.getDownloadTableIndex());
                }
                // The maximum is written before the progress, so the progress value is set against
                // this snapshot's total.
                _progressBar.setMax(replicationProgressData.getProgressMax());
                _progressBar.setProgress(replicationProgressData.getProgress());
                // The result holds a value and a unit. Element 0 goes into the large digit label,
                // and element 1 gets /s appended for the unit label, so a pair of 12 and KB shows
                // as 12 and KB/s.
                String[] speedAndUnit = SizeCalculator.byteToDisplayByteWithUnit(replicationProgressData.getTransfer());
                _lastReplicationDateLabel.setTextValue(speedAndUnit[0]);
                _stringBuilder.setLength(0);
                _stringBuilder.append(speedAndUnit[1]);
                _stringBuilder.append("/s");
                _speedTextLabel.setTextValue(_stringBuilder.toString());
            }
        }
    }

    /**
     * Inverts the current checked state of the multimedia checkbox. The row's click listener calls
     * it, and since it is protected a subclass can override it.
     */
    protected void handleMultimediaPanelClicked() {
        boolean isChecked = _checkBoxMultimedia.isChecked();
        _checkBoxMultimedia.setChecked(!isChecked);
    }

    /**
     * Builds the lower half of the screen. _bottomPanel has the fixed height
     * SYNCH_BOTTOM_PANEL_HEIGHT and shares it between the date panel and the information panel
     * through the layout weights 0.6 and 0.4. The date panel stacks its caption above a row that
     * holds the large digit label and the unit label.
     */
    private void createBottomPanel(Context context) {
        _bottomPanel = new Panel(context);
        _bottomPanel.setOrientation(LinearLayout.VERTICAL);
        _bottomPanel.setGravity(Gravity.CENTER);
        _bottomPanel.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams bottomLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ReplicationViewSettings.SYNCH_BOTTOM_PANEL_HEIGHT);
        _bottomPanel.setLayoutParams(bottomLayoutParam);
        _bottomPanelNormalBackground = null;
        // Loaded before createInformationPanel runs, because that method assigns this drawable to
        // the information panel.
        _panelBackground = context.getResources().getDrawable(R.drawable.repl_panel_0);
        _bottomPanel.setBackground(_bottomPanelNormalBackground);

        _bottomDatePanel = new Panel(context);
        _bottomDatePanel.setOrientation(LinearLayout.VERTICAL);
        _bottomDatePanel.setPadding(0, 0, 0, 0);
        _bottomDatePanel.setGravity(Gravity.CENTER);
        _bottomDatePanel.setBackground(_panelBackground);
        LinearLayout.LayoutParams bottomDateLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, 0.6f);
        _bottomDatePanel.setLayoutParams(bottomDateLayoutParam);


        Panel lastReplicationDatePanel = new Panel(context);
        lastReplicationDatePanel.setPadding(ReplicationViewSettings.PADDING * 2, ReplicationViewSettings.PADDING, ReplicationViewSettings.PADDING * 2, 0);
        LinearLayout.LayoutParams lastReplicationDatePanelParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lastReplicationDatePanel.setLayoutParams(lastReplicationDatePanelParam);

        _lastReplicationLabel = new Label(context);
        _lastReplicationLabel.setTextSize(10.0f);
        _lastReplicationLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        _lastReplicationLabel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _lastReplicationLabel.setPadding(0, 0, 0, ReplicationViewSettings.PADDING);
        _lastReplicationLabel.setTextColor(Color.rgb(138, 156, 194));
        _lastReplicationLabel.setText(LAST_REPLICATION_TEXT);

        _speedTextLabel = new Label(context);
        _speedTextLabel.setPadding(ReplicationViewSettings.PADDING, 0, 0, 4);
        LinearLayout.LayoutParams speedTextLabelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.4f);
        _speedTextLabel.setLayoutParams(speedTextLabelParams);
        _speedTextLabel.setTextSize(12.0f);
        _speedTextLabel.setTextColor(Color.rgb(100, 120, 146));
        _speedTextLabel.setGravity(Gravity.START | Gravity.BOTTOM);

        // Creates and styles the large digit label before it is added to the row below.
        setupLastReplicationDateLabel(context);

        lastReplicationDatePanel.addView(_lastReplicationDateLabel);
        lastReplicationDatePanel.addView(_speedTextLabel);
        _bottomDatePanel.addView(_lastReplicationLabel);
        _bottomDatePanel.addView(lastReplicationDatePanel);

        _bottomPanel.addView(_bottomDatePanel);

        createInformationPanel(context);
        _bottomPanel.addView(_informationPanel);
        // In debug mode the panel is only built here; setupUI adds it to _contentLayout during
        // InProgress.
        if (_isInDebug) {
            createDebugPanel(context);
        }
    }

    /**
     * Debug-only row of two labels: a fixed prefix, and the single-line table name that
     * updateProgress writes.
     */
    private void createDebugPanel(Context context) {
        _debugPanel = new Panel(context);
        _debugPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        _debugPanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _debugPanel.setBackground(context.getResources().getDrawable(R.drawable.repl_panel_0));

        _tableNameTextLabel = new Label(context);
        setupTableNameLabel(_tableNameTextLabel);
        _tableNameTextLabel.setText(TABLE_NAME_TEXT);
        _tableNameTextLabel.setPadding(0, 0, ReplicationViewSettings.PADDING, 0);

        _tableNameLabel = new Label(context);
        _tableNameLabel.setSingleLine();
        setupTableNameLabel(_tableNameLabel);

        _debugPanel.addView(_tableNameTextLabel);
        _debugPanel.addView(_tableNameLabel);
    }

    /**
     * One full clockwise turn of the gauge around its own center every 2000 ms at constant speed,
     * repeated without end until the animation is cancelled.
     */
    private Animation createGaugeAnimation() {

        Animation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(2000);
        anim.setRepeatCount(
                Animation.INFINITE);
        anim.setRepeatMode(
                Animation.RESTART);
        return anim;
    }

    /**
     * The drawables are loaded into the array only when it is still null. The index constants map
     * phases to the normal, success, error and download images, and the gauge starts with the
     * normal image.
     */
    private void createGaugeImage(Context context) {
        _gauge = new ImageView(context);
        if (_gaugeDrawables == null) {
            _gaugeDrawables = new Drawable[4];
            _gaugeDrawables[ICON_NORMAL_INDEX] = BitmapManager.getInstance().getResourceDrawable(R.drawable.rep_ico1);
            _gaugeDrawables[ICON_OK_INDEX] = BitmapManager.getInstance().getResourceDrawable(R.drawable.rep_ico2);
            _gaugeDrawables[ICON_ERROR_INDEX] = BitmapManager.getInstance().getResourceDrawable(R.drawable.error_icon_big);
            _gaugeDrawables[ICON_UPDATE_INDEX] = BitmapManager.getInstance().getResourceDrawable(R.drawable.download_icon_big);
        }

        _gauge.setImageDrawable(_gaugeDrawables[ICON_NORMAL_INDEX]);
        _gauge.setPadding(0, ReplicationViewSettings.BUTTON_VERTICAL_PADDING, 0, ReplicationViewSettings.BUTTON_VERTICAL_PADDING);
    }

    /**
     * Fills _informationPanel with three vertical stacks added in order: captions, values and byte
     * counts. Within each stack the download entry comes first and the upload entry second, and
     * the caption and value stacks also carry a time entry; the byte stack has no time entry.
     */
    private void createInformationPanel(Context context) {
        _informationPanel = new Panel(context);
        LinearLayout.LayoutParams informParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, 0.4f);
        _informationPanel.setGravity(Gravity.CENTER);
        _informationPanel.setBackground(_panelBackground);
        _informationPanel.setPadding(0, 0, 0, 0);
        _informationPanel.setLayoutParams(informParam);

        _downloadTextLabel = new Label(context);
        setupDetailsTextLabel(_downloadTextLabel);

        _downloadPanel = new Panel(context);
        _downloadPanel.setOrientation(LinearLayout.HORIZONTAL);

        _downloadValueLabel = new Label(context);
        setupDetailsLabel(_downloadValueLabel);
        _downloadPanel.addView(_downloadValueLabel);

        _uploadTextLabel = new Label(context);
        setupDetailsTextLabel(_uploadTextLabel);

        _uploadPanel = new Panel(context);
        _uploadPanel.setOrientation(LinearLayout.HORIZONTAL);

        _uploadValueLabel = new Label(context);
        setupDetailsLabel(_uploadValueLabel);
        _uploadPanel.addView(_uploadValueLabel);

        _timeTextLabel = new Label(context);
        setupDetailsTextLabel(_timeTextLabel);

        _timeLabel = new Label(context);
        setupDetailsLabel(_timeLabel);

        _downloadBytesPanel = new Panel(context);
        _downloadBytesPanel.setOrientation(LinearLayout.HORIZONTAL);
        _downloadBytesPanel.setPadding(ReplicationViewSettings.PADDING, 0, 0, 0);
        _downloadBytesLabel = new Label(context);
        setupBytesTextLabel(_downloadBytesLabel);
        _downloadBytesPanel.addView(_downloadBytesLabel);

        _uploadBytesPanel = new Panel(context);
        _uploadBytesPanel.setOrientation(LinearLayout.HORIZONTAL);
        _uploadBytesPanel.setPadding(ReplicationViewSettings.PADDING, 0, 0, 0);
        _uploadBytesLabel = new Label(context);
        setupBytesTextLabel(_uploadBytesLabel);
        _uploadBytesPanel.addView(_uploadBytesLabel);

        Panel infoNamePanel = new Panel(context);
        infoNamePanel.setOrientation(LinearLayout.VERTICAL);
        infoNamePanel.addView(_downloadTextLabel);
        infoNamePanel.addView(_uploadTextLabel);
        infoNamePanel.addView(_timeTextLabel);

        Panel infoPanel = new Panel(context);
        infoPanel.setOrientation(LinearLayout.VERTICAL);
        infoPanel.addView(_downloadPanel);
        infoPanel.addView(_uploadPanel);
        infoPanel.addView(_timeLabel);

        Panel infoBytesPanel = new Panel(context);
        infoBytesPanel.setOrientation(LinearLayout.VERTICAL);
        infoBytesPanel.addView(_downloadBytesPanel);
        infoBytesPanel.addView(_uploadBytesPanel);

        _informationPanel.addView(infoNamePanel);
        _informationPanel.addView(infoPanel);
        _informationPanel.addView(infoBytesPanel);
    }

    /**
     * The caption comes first and the checkbox after it, with the row's content aligned to the
     * end. The whole row is clickable and toggles the checkbox.
     */
    private void createMultimediaPanel(Context context) {
        _multimediaPanel = new Panel(context);
        _multimediaPanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _multimediaPanel.setOrientation(LinearLayout.HORIZONTAL);
        _multimediaPanel.setGravity(Gravity.END);
        _multimediaPanel.setClickable(true);
        _multimediaPanel.setOnClickListener(_multimediaPanelClicked);
        _multimediaPanel.setPadding(0, 0, ReplicationViewSettings.TOP_PANEL_HORIZONTAL_PADDING * 3, ReplicationViewSettings.PROGRESSBAR_TOP_PADDING);

        _multimediaText = new Label(context);
        _multimediaText.setText(MULTIMEDIA_TEXT);
        _multimediaText.setTextColor(Color.WHITE);
        _multimediaText.setPadding(0, 0, ReplicationViewSettings.PADDING, 0);


        _checkBoxMultimedia = new CheckBox(context);
        _checkBoxMultimedia.setStyle(CheckBoxStyle.Dark);
        _multimediaPanel.addView(_multimediaText);
        _multimediaPanel.addView(_checkBoxMultimedia);
    }

    /**
     * Builds the password-expiry warning: an icon next to two text lines, then the change-password
     * button and a separator line. The first line joins the expiry caption with the day count. The
     * day label gets no text or color here, because updatePasswordLabel supplies both.
     */
    private void createPasswordPanel(final Context context) {
        _passwordPanel = new Panel(context);
        _passwordPanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _passwordPanel.setOrientation(LinearLayout.VERTICAL);
        _passwordPanel.setPadding(0, ReplicationViewSettings.PADDING, 0, 0);

        Panel topPanel = new Panel(context);
        topPanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        topPanel.setOrientation(LinearLayout.HORIZONTAL);
        topPanel.setGravity(Gravity.CENTER_VERTICAL);
        topPanel.setPadding(0, ReplicationViewSettings.PADDING, 0, 0);

        Panel textPanel = new Panel(context);
        textPanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textPanel.setOrientation(LinearLayout.VERTICAL);

        Panel firstLinePanel = new Panel(context);
        firstLinePanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        firstLinePanel.setOrientation(LinearLayout.HORIZONTAL);
        firstLinePanel.setPadding(0, 0, 0, 0);


        _passwordImage = new ImageView(context);
        _passwordImage.setPadding(ReplicationViewSettings.PADDING, ReplicationViewSettings.PADDING, ReplicationViewSettings.PADDING, ReplicationViewSettings.PADDING / 2);

        _passwordExpireLabel = new Label(context);
        _passwordExpireLabel.setText(PASSWORD_EXPIRE);
        _passwordExpireLabel.setTextColor(Color.WHITE);
        _passwordExpireLabel.setPadding(ReplicationViewSettings.PADDING, 0, 0, 0);
        _passwordExpireLabel.setTextSize(14.7f);

        _passwordDaysLeftLabel = new Label(context);
        _passwordDaysLeftLabel.setPadding(ReplicationViewSettings.PADDING, 0, 0, 0);
        _passwordDaysLeftLabel.setTextSize(14.7f);

        Label passwordExpireSecoundLineLabel = new Label(context);
        passwordExpireSecoundLineLabel.setText(PASSWORD_EXPIRE_SECOUND_LINE);
        passwordExpireSecoundLineLabel.setTextColor(Color.WHITE);
        passwordExpireSecoundLineLabel.setPadding(ReplicationViewSettings.PADDING, 0, 0, 0);
        passwordExpireSecoundLineLabel.setTextSize(10.0f);


        Panel bottomPanel = new Panel(context);
        bottomPanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bottomPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomPanel.setOrientation(LinearLayout.HORIZONTAL);

        bottomPanel.setPadding(0, ReplicationViewSettings.BUTTON_VERTICAL_PADDING, 0, ReplicationViewSettings.BOTTOM_PANEL_VERTICAL_PADDING);

        _buttonChangePassword = new Button(context);
        _buttonChangePassword.setButtonStyle(ButtonStyle.Grey);
        _buttonChangePassword.setTextValue(CHANGE_PASSWORD);
        _buttonChangePassword.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ReplicationViewSettings.BUTTON_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        _buttonChangePassword.setLayoutParams(buttonParams);


        firstLinePanel.addView(_passwordExpireLabel);
        firstLinePanel.addView(_passwordDaysLeftLabel);
        textPanel.addView(firstLinePanel);
        textPanel.addView(passwordExpireSecoundLineLabel);

        topPanel.addView(_passwordImage);
        topPanel.addView(textPanel);

        bottomPanel.addView(_buttonChangePassword);
        VerticalSpacer spacer = new VerticalSpacer(context);
        spacer.setStyle(DividerStyle.DarkReplicationSeparatorLine);

        _passwordPanel.addView(topPanel);
        _passwordPanel.addView(bottomPanel);
        _passwordPanel.addView(spacer);
    }

    /**
     * Builds the in-progress row: a square cancel button whose side is PROGRESS_BAR_HEIGHT,
     * followed by the bar. The cancel background is a state drawable that ViewStateFactory builds
     * from the normal and pressed images. The bar shows a white percent label with a shadow in the
     * window background color.
     */
    private void createProgressBar(Context context) {
        Resources res = context.getResources();
        _progressBarPanel = new LinearLayout(context);
        _progressBarPanel.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _progressBarPanel.setPadding(0, ReplicationViewSettings.PROGRESSBAR_TOP_PADDING, 0, ReplicationViewSettings.PROGRESSBAR_TOP_PADDING);
        _progressBarPanel.setGravity(Gravity.CENTER_VERTICAL);

        _buttonCancel = new ImageButton(context);
        Drawable cancelNormalDrawable = res.getDrawable(R.drawable.repl_cancel_0);
        Drawable cancelPressedDrawable = res.getDrawable(R.drawable.repl_cancel_pressed_0);
        Drawable cancelBackground = ViewStateFactory.createStates(cancelNormalDrawable, cancelPressedDrawable);
        _buttonCancel.setBackground(cancelBackground);
        Drawable cancelDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.repl_cancel_cross);
        _buttonCancel.setImageDrawable(cancelDrawable);
        _buttonCancel.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);

        FrameLayout.LayoutParams cancelButtonParams = new FrameLayout.LayoutParams(ReplicationViewSettings.PROGRESS_BAR_HEIGHT, ReplicationViewSettings.PROGRESS_BAR_HEIGHT);
        _buttonCancel.setLayoutParams(cancelButtonParams);

        _progressBar = new ProgressBar(context);

        FrameLayout.LayoutParams progresBarParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _progressBar.setLayoutParams(progresBarParam);
        _progressBar.setShowPercentValue(true);
        _progressBar.setPercentLabelColor(Color.WHITE);
        _progressBar.setPercentLabelShadowColor(CustomColor.WINDOW_BACKGROUND_COLOR);
        _progressBar.setBackgroundHeight(ReplicationViewSettings.PROGRESS_BAR_HEIGHT);

        Drawable backgroundDrawable = res.getDrawable(R.drawable.repl_prog_bg_0);

        _progressBar.setBackgroundDrawable(backgroundDrawable);

        Drawable progressDrawable = res.getDrawable(R.drawable.repl_prog_full_0);
        _progressBar.setProgressDrawable(progressDrawable);

        _progressBarPanel.addView(_buttonCancel);
        _progressBarPanel.addView(_progressBar);
    }

    /**
     * The synchronize button fills the width at PROGRESS_BAR_HEIGHT, the same height as the
     * progress row that takes its place in _topPanel during a run.
     */
    private void createSynchButton(Context context) throws Exception {
        _synchButtonPanel = new Panel(context);
        FrameLayout.LayoutParams synchButtonPanelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        _synchButtonPanel.setLayoutParams(synchButtonPanelParams);
        _synchButtonPanel.setPadding(0, ReplicationViewSettings.PROGRESSBAR_TOP_PADDING, 0, ReplicationViewSettings.PROGRESSBAR_TOP_PADDING);
        _synchButtonPanel.setOrientation(LinearLayout.VERTICAL);

        _buttonSynchronize = new Button(context);
        _buttonSynchronize.setButtonStyle(ButtonStyle.Blue);
        _buttonSynchronize.setTextValue(REPLICATE_TEXT);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ReplicationViewSettings.PROGRESS_BAR_HEIGHT);
        _buttonSynchronize.setLayoutParams(buttonParams);

        _synchButtonPanel.addView(_buttonSynchronize);
    }

    /**
     * Fixed-height spacer that starts hidden. initializeView or setupUI makes it visible when the
     * password panel is not shown.
     */
    private void createTopEmptyPanel(Context context) {
        _topEmptyPanel = new Panel(context);
        ViewGroup.LayoutParams topEmptyPanelParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, ReplicationViewSettings.TOP_EMPTY_PANEL_HEIGHT);
        _topEmptyPanel.setLayoutParams(topEmptyPanelParams);
        _topEmptyPanel.setVisibility(GONE);
    }

    /**
     * Creates the gauge, the synchronize row, the progress row and the multimedia row, but
     * attaches only the gauge; setupUI decides which other rows join it in each phase. The top
     * padding is half of ICON_TOP_PADDING.
     */
    private void createTopPanel(final Context context) throws Exception {
        _topPanel = new Panel(context);
        _topPanel.setOrientation(LinearLayout.VERTICAL);
        _topPanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _topPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        _topPanel.setPadding(ReplicationViewSettings.TOP_PANEL_HORIZONTAL_PADDING, ReplicationViewSettings.ICON_TOP_PADDING / 2, ReplicationViewSettings.TOP_PANEL_HORIZONTAL_PADDING, 0);

        createGaugeImage(context);
        createSynchButton(context);
        createProgressBar(context);
        createMultimediaPanel(context);
        _topPanel.addView(_gauge);
    }

    /**
     * Builds the update panel. An icon sits beside a text block: the new-version caption and the
     * size on the first line, and the version plus the database-recreate warning below. The
     * install button and a separator follow. Both icons are loaded here, so
     * showDatabaseRecreateWarning only has to swap them.
     */
    private void createUpdatePanel(final Context context) {
        _updatePanel = new Panel(context);
        _updatePanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _updatePanel.setGravity(Gravity.CENTER_HORIZONTAL);
        _updatePanel.setOrientation(LinearLayout.VERTICAL);
        _updatePanel.setPadding(0, ReplicationViewSettings.PADDING, 0, 0);

        Panel panelImageAndLabel = new Panel(context);
        panelImageAndLabel.setOrientation(LinearLayout.HORIZONTAL);
        panelImageAndLabel.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams firstLineParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        firstLineParam.weight = 1.0f;
        panelImageAndLabel.setLayoutParams(firstLineParam);
        panelImageAndLabel.setPadding(0, ReplicationViewSettings.PADDING, 0, 0);

        Panel panelImage = new Panel(context);
        panelImage.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams panelImageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        panelImage.setLayoutParams(panelImageParams);

        _warningImageView = new ImageView(context);
        _updateDrawableWithDatabaseRecreate = BitmapManager.getInstance().getResourceDrawable(R.drawable.aktualizacja);
        _updateDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.download_icon);

        _warningImageView.setPadding(ReplicationViewSettings.PADDING, ReplicationViewSettings.PADDING, ReplicationViewSettings.PADDING, ReplicationViewSettings.PADDING / 2);

        _warningImageView.setImageDrawable(_updateDrawable);
        panelImage.addView(_warningImageView);

        panelImageAndLabel.addView(panelImage);
        Panel panelLabels = new Panel(context);
        panelLabels.setOrientation(LinearLayout.VERTICAL);
        panelLabels.setGravity(Gravity.START);
        LinearLayout.LayoutParams labelsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelsParams.weight = 1;
        panelLabels.setLayoutParams(labelsParams);
        Panel updateInfoAndSizePanel = new Panel(context);
        updateInfoAndSizePanel.setOrientation(LinearLayout.HORIZONTAL);
        updateInfoAndSizePanel.setGravity(Gravity.START);
        LinearLayout.LayoutParams firstLineLabelsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        firstLineLabelsParams.weight = 1.0f;
        updateInfoAndSizePanel.setLayoutParams(firstLineLabelsParams);

        Label updateLabel = new Label(context);
        updateLabel.setText(UPDATE_TEXT);
        updateLabel.setTextColor(Color.WHITE);
        updateLabel.setPadding(ReplicationViewSettings.PADDING, 0, 0, 0);
        _updateSizeLabel = new Label(context);
        _updateSizeLabel.setPadding(ReplicationViewSettings.PADDING, 0, 0, 0);

        updateInfoAndSizePanel.addView(updateLabel);
        updateInfoAndSizePanel.addView(_updateSizeLabel);
        panelLabels.addView(updateInfoAndSizePanel);

        Panel updateVersionDbPanel = new Panel(context);
        updateVersionDbPanel.setOrientation(LinearLayout.VERTICAL);
        updateVersionDbPanel.setGravity(Gravity.START);
        LinearLayout.LayoutParams secondLineLabelsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        secondLineLabelsParams.weight = 1.0f;
        updateVersionDbPanel.setLayoutParams(secondLineLabelsParams);
        _updateVersionLabel = new Label(context);
        _updateVersionLabel.setPadding(ReplicationViewSettings.PADDING, 0, 0, 0);
        _recreateDatabaseLabel = new Label(context);
        _recreateDatabaseLabel.setText(RECREATE_DATABASE_WARNING);
        _recreateDatabaseLabel.setTextColor(Color.WHITE);
        _recreateDatabaseLabel.setPadding(ReplicationViewSettings.PADDING, 0, 0, 0);
        _recreateDatabaseLabel.setTextSize(10.0f);
        _recreateDatabaseLabel.setVisible(false);

        updateVersionDbPanel.addView(_updateVersionLabel);
        updateVersionDbPanel.addView(_recreateDatabaseLabel);
        panelLabels.addView(updateVersionDbPanel);
        panelImageAndLabel.addView(panelLabels);

        _buttonUpdateApp = new Button(context);
        _buttonUpdateApp.setButtonStyle(ButtonStyle.Grey);
        _buttonUpdateApp.setTextValue(UPDATE_BUTTON_TEXT);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ReplicationViewSettings.BUTTON_WIDTH,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        _buttonUpdateApp.setLayoutParams(buttonParams);
        _buttonUpdateApp.setPadding(0, 0, 0, 0);

        Panel bottomPanel = new Panel(context);
        bottomPanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bottomPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomPanel.setOrientation(LinearLayout.VERTICAL);
        bottomPanel.setPadding(0, ReplicationViewSettings.BUTTON_VERTICAL_PADDING, 0, ReplicationViewSettings.BOTTOM_PANEL_VERTICAL_PADDING);

        bottomPanel.addView(_buttonUpdateApp);

        VerticalSpacer spacer = new VerticalSpacer(context);
        spacer.setStyle(DividerStyle.DarkReplicationSeparatorLine);

        _updatePanel.addView(panelImageAndLabel);
        _updatePanel.addView(bottomPanel);
        _updatePanel.addView(spacer);
    }

    /**
     * The context must implement IActivity, because it is cast directly in order to set the window
     * title; any other context makes the constructor fail with ClassCastException. Menu items are
     * created before the view tree.
     */
    private void initialize(Context context) throws Exception {
        IActivity iactivity = (IActivity) getContext();
        iactivity.setWindowTitle(REPLICATION_TITLE_TEXT);
        // Horizontal padding of 20 pixels on the scroll view itself, separate from the content
        // padding applied to _contentLayout in initializeView.
        int PADDING_SIZE = 20;
        setPadding(PADDING_SIZE, 0, PADDING_SIZE, 0);
        setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
        initializeMenu();
        initializeView(context);
    }

    /**
     * Creates the four menu items in a fixed order. Their click listeners come from Builder, and
     * their visibility and enabled state come from setupUI.
     */
    private void initializeMenu() {
        Context context = getContext();

        Drawable menuCleanDatabaseImage = BitmapManager.getInstance().getResourceDrawable(
                R.drawable.clear_database_menu);
        _menuClearDatabase = new MenuItem(context);
        _menuClearDatabase.setName(CLEAR_DATABASE_TEXT);
        _menuClearDatabase.setImage(menuCleanDatabaseImage);
        _menuItems.add(_menuClearDatabase);

        Drawable menuDatabaseChoiceImage = BitmapManager.getInstance().getResourceDrawable(
                R.drawable.hard_ustawienia);
        _menuDatabaseChoice = new MenuItem(context);
        _menuDatabaseChoice.setName(SYNCHRONIZE_CONFIG_TEXT);
        _menuDatabaseChoice.setImage(menuDatabaseChoiceImage);
        _menuItems.add(_menuDatabaseChoice);

        Drawable menuUserChoiceImage = BitmapManager.getInstance().getResourceDrawable(R.drawable.hard_user);
        _menuUserChoice = new MenuItem(context);
        _menuUserChoice.setName(USER_CHOICE_TEXT);
        _menuUserChoice.setImage(menuUserChoiceImage);
        _menuItems.add(_menuUserChoice);

        Drawable menuChangeLanguage = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_language_change);
        _menuChangeLanguage = new MenuItem(context);
        _menuChangeLanguage.setName(CHANGE_LANGUAGE_TEXT);
        _menuChangeLanguage.setImage(menuChangeLanguage);
        _menuItems.add(_menuChangeLanguage);
    }

    /**
     * Builds the panel tree inside _contentLayout. _isInDebug must be read before
     * createBottomPanel, which uses it to decide whether to build the debug panel. The password
     * panel stays visible only when an expiry date is stored and falls inside the warning window.
     * The panels are appended last, and their add order fixes their top-to-bottom position.
     */
    private void initializeView(Context context) throws Exception {
        _contentLayout = new LinearLayout(context);
        this.addView(_contentLayout);
        ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Window, WINDOW_STYLE_ID);
        // The theme property is read as an Integer color, and unboxing throws NullPointerException
        // if the style does not define it.
        int backgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor);
        setBackgroundColor(backgroundColor);
        _contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        _contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _contentLayout.setPadding(ReplicationViewSettings.CONTENT_HORIZONTAL_PADDING, 0, ReplicationViewSettings.CONTENT_HORIZONTAL_PADDING, 0);
        _isInDebug = Debug.isDebug();
        _contentLayout.setOrientation(LinearLayout.VERTICAL);
        createTopPanel(context);
        createBottomPanel(context);
        createUpdatePanel(context);
        createTopEmptyPanel(context);

        UserPreferences userPreferences = UserPreferences.getInstance();
        String passwordExpirationDate = userPreferences.getPasswordExpirationDate();

        createPasswordPanel(context);

        // With no stored expiry date there is no warning: the password panel is hidden and the
        // spacer is shown in its place.
        if (passwordExpirationDate == null || passwordExpirationDate.isEmpty()) {
            _passwordPanel.setVisibility(GONE);
            _topEmptyPanel.setVisibility(VISIBLE);
        } else {
            int daysLeft;
            // Both dates are truncated to midnight before the day difference is taken, so the time
            // of day does not change the count.
            Date passwordDate = DateFormatter.getInstance().parseDateTime(passwordExpirationDate);
            Date currentDate = new Date();
            Date zeroTimeExpiredDate = DateCalculator.getDateWithoutTime(passwordDate);
            Date currentZeroTimeDate = DateCalculator.getDateWithoutTime(currentDate);
            daysLeft = DateCalculator.getDiffBetweenDates(zeroTimeExpiredDate, currentZeroTimeDate, DateCalculator.DiffType.Days);

            daysLeft--;
            // the warning panel is shown only during the last week before expiration
            if (daysLeft > 7) {
                _passwordPanel.setVisibility(GONE);
                _topEmptyPanel.setVisibility(VISIBLE);
            } else {
                // A count of zero on a day after the expiry date is changed to -1, so
                // updatePasswordLabel shows the expired message instead of the expires-today
                // message.
                if (daysLeft == 0 && currentZeroTimeDate.after(zeroTimeExpiredDate)) {
                    daysLeft = -1;
                }
            }
            // Runs for every stored date, including counts above 7, where the panel stays hidden.
            updatePasswordLabel(daysLeft);
        }

        // The add order is the vertical order: spacer, password warning, update panel, top panel,
        // bottom panel. setupUI later appends the debug panel below these.
        _contentLayout.addView(_topEmptyPanel);
        _contentLayout.addView(_passwordPanel);
        _contentLayout.addView(_updatePanel);
        _contentLayout.addView(_topPanel);
        _contentLayout.addView(_bottomPanel);
    }

    /**
     * Style for the labels in the byte-count column.
     */
    private void setupBytesTextLabel(Label label) {
        label.setTextSize(14.7f);
        label.setTextColor(Color.rgb(39, 88, 126));
    }

    /**
     * Style for the value column: start-aligned text.
     */
    private void setupDetailsLabel(Label label) {
        label.setGravity(Gravity.START);
        label.setTextSize(14.7f);
        label.setTextColor(Color.rgb(77, 175, 250));
    }

    /**
     * Style for the caption column: end-aligned text with right padding, so each caption sits
     * against its value.
     */
    private void setupDetailsTextLabel(Label label) {
        label.setGravity(Gravity.END);
        label.setPadding(0, 0, ReplicationViewSettings.PADDING, 0);
        label.setTextSize(14.7f);
        label.setTextColor(Color.rgb(255, 255, 255));
    }

    /**
     * Creates the label only on the first call, then applies the size, the color and a digit-style
     * font loaded from the app assets. The font is loaded on every call, and
     * Typeface.createFromAsset throws if the asset file is missing.
     */
    private void setupLastReplicationDateLabel(Context context) {
        if (_lastReplicationDateLabel == null) {

            _lastReplicationDateLabel = new Label(context);
            _lastReplicationDateLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            LinearLayout.LayoutParams replicationDateParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT, 0.6f);
            _lastReplicationDateLabel.setLayoutParams(replicationDateParams);

        }
        _lastReplicationDateLabel.setTextSize(29.0f);
        _lastReplicationDateLabel.setTextColor(ReplicationViewSettings.REPLICATION_DATE_COLOR);
        AssetManager am = context.getAssets();
        Typeface mTypeface = Typeface.createFromAsset(am, "fonts/ds_digit.ttf");
        _lastReplicationDateLabel.setTypeface(mTypeface);
    }

    /**
     * Smaller secondary style shared by both debug labels.
     */
    private void setupTableNameLabel(Label label) {
        label.setTextSize(12.0f);
        label.setTextColor(Color.rgb(126, 143, 179));
    }

    /**
     * Writes current FROM_TEXT total into the given label; for example, current 3 and total 12
     * give 3, the translated joining word, then 12. The arguments are boxed Integers, so a null
     * value appears as the text null. The shared buffer is reset here, so callers must not rely on
     * its earlier contents.
     */
    private void setupUploadDownloadInfo(Label control, Integer total, Integer current) {
        _stringBuilder.setLength(0);
        _stringBuilder.append(current);
        _stringBuilder.append(" ");
        _stringBuilder.append(FROM_TEXT);
        _stringBuilder.append(" ");
        _stringBuilder.append(total);
        control.setText(_stringBuilder.toString());
    }

    /**
     * Swaps the update icon and shows or hides the recreate warning label in one step, so the icon
     * and the label change together.
     */
    private void showDatabaseRecreateWarning(boolean showWarning) {
        if (showWarning) {
            _warningImageView.setImageDrawable(_updateDrawableWithDatabaseRecreate);
        } else {
            _warningImageView.setImageDrawable(_updateDrawable);
        }
        _recreateDatabaseLabel.setVisible(showWarning);
    }

    /**
     * Sets the day count and the icon by range. Above 1 shows the number followed by DAYS_TEXT in
     * the first color with the multi-day icon; for example, 5 gives 5 and DAYS_TEXT. A count of 1
     * shows the singular DAY_TEXT. A count of 0 hides the count and replaces the first line with
     * the expires-today text, and below 0 does the same with the expired text. Every case of 1 or
     * less uses the second color and the one-day icon.
     */
    private void updatePasswordLabel(int daysLeft) {
        _stringBuilder.setLength(0);
        if (daysLeft > 1) {
            _passwordDaysLeftLabel.setTextColor(Color.parseColor("#ff4aa8f0"));
            _stringBuilder.append(daysLeft).append(" ").append(DAYS_TEXT);
            _passwordDaysLeftLabel.setText(_stringBuilder.toString());
            _passwordImage.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.zmiana_hasla_dni));
        } else {
            _passwordDaysLeftLabel.setTextColor(Color.parseColor("#ffe54e4e"));
            if (daysLeft == 0) {
                _passwordDaysLeftLabel.setVisibility(GONE);
                _passwordExpireLabel.setTextColor(Color.parseColor("#ffe54e4e"));
                _passwordExpireLabel.setText(PASSWORD_EXPIRE_TODAY);
            } else if (daysLeft == 1) {
                _stringBuilder.append(daysLeft).append(" ").append(DAY_TEXT);
                _passwordDaysLeftLabel.setText(_stringBuilder);
            } else if (daysLeft < 0) {
                _passwordDaysLeftLabel.setVisibility(GONE);
                _passwordExpireLabel.setTextColor(Color.parseColor("#ffe54e4e"));
                _passwordExpireLabel.setText(PASSWORD_HAS_EXPIRED);
            }
            _passwordImage.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.zmiana_hasla_1_dzien));
        }
    }

    /**
     * Null clears the label. Otherwise SpannableTextUtils formats the text in its own color at
     * size 12 before it is shown.
     */
    private void updateSizeText(@Nullable String text) throws Exception {
        if (text != null) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            CharSequence spannedState = SpannableTextUtils.createFormatedText(text, Color.rgb(158, 158, 158), 12.0f, null);
            spannableStringBuilder.append(spannedState);
            _updateSizeLabel.setText(spannableStringBuilder);
        } else {
            _updateSizeLabel.setText(null);
        }
    }

    /**
     * Same as updateSizeText, using the color that the value labels use.
     */
    private void updateVersionText(@Nullable String text) throws Exception {
        if (text != null) {

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            CharSequence spannedState = SpannableTextUtils.createFormatedText(text, Color.rgb(77, 175, 250), 12.0f, null);
            spannableStringBuilder.append(spannedState);
            _updateVersionLabel.setText(spannableStringBuilder);
        } else {
            _updateVersionLabel.setText(null);
        }
    }

    /**
     * Phase and display options passed to setupUI. The fields are package-private, so only code in
     * this package can fill them. Views and menus each use an int bit mask that is changed through
     * the set and unset methods.
     */
    public static final class ReplicationUISettings {
        boolean _isPublication;
        boolean _isUpdateDownloadMode;
        String _lastReplicationDate;
        String _lastReplicationDownloadBytes;
        String _lastReplicationDuration;
        String _lastReplicationUploadBytes;
        /**
         * Both masks start at 0, so every option is off until it is set.
         */
        int _menusState;
        String _updateAppSizeText;
        String _updateAppVersionText;
        int _viewsState;

        public ReplicationUISettings(RepViewState repViewState) {
            _repViewState = repViewState;
        }

        /**
         * Fixed at construction, and setupUI switches on it. A null state makes those switch
         * statements throw NullPointerException.
         */
        final RepViewState _repViewState;

        /**
         * True only when every bit of option is set. With a mask of 0b0101, option 0b0100 gives
         * true, but 0b0110 gives false because bit 0b0010 is missing. An option of 0 always tests
         * true.
         */
        public boolean isMenuOptionSet(int option) {
            return (_menusState & option) == option;
        }

        /**
         * Same every-bit rule as isMenuOptionSet, applied to the view mask.
         */
        public boolean isViewOptionSet(int option) {
            return (_viewsState & option) == option;
        }

        /**
         * OR adds the option's bits and leaves the others alone; setting a bit that is already set
         * changes nothing.
         */
        public void setMenuOption(int option) {
            _menusState |= option;
        }

        public void setViewOption(int option) {
            _viewsState |= option;
        }

        /**
         * Clears only the bits in option; for example, unsetting 0b0100 from 0b0101 leaves 0b0001.
         */
        public void unsetMenuOption(int option) {
            _menusState &= ~option;
        }

        public void unsetViewOption(int option) {
            _viewsState &= ~option;
        }
    }
}
