/*
 * Builds and runs a themed Android dialog that is either a compact card with rounded corners, a
 * title row and bottom buttons, or a full-screen window with a custom action bar. The constructor
 * stores the mode flags and the theme style, then builds one vertical root layout. That layout
 * holds a header, a divider, a hidden error panel, a weighted content area and, unless they are
 * moved onto the action bar, the bottom buttons. Button and back-arrow clicks go through
 * single-click listeners to handler methods, which dismiss the dialog when the matching caller
 * listener returns true or when none is set. The nested Builder collects options, constructs the
 * dialog, applies only the options that were set and installs the root layout as the window
 * content.
 */
package zallatia.controls.dialog;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.IActivity;
import zallatia.common.IContainerWindow;
import zallatia.common.IControl;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.RefreshManager;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.Container;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IApplication;
import zallatia.controls.IMenuSupport;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.menu.MenuItem;

import java.util.List;

/**
 * The overrides that have no android.app.Dialog counterpart, such as setWindowTitle, hideButtons
 * and setContainer, come from IContainerWindow. Each routes the call to the title row or to the
 * action bar, depending on the full-screen flag.
 */
public class Dialog extends android.app.Dialog implements IContainerWindow {

    /**
     * View IDs 1, 2 and 3 tag the header panel, the content panel and the button panel. The
     * full-screen action bar panel reuses the header ID, so either header variant carries the same
     * ID.
     */
    private static final int ButtonPanelID = 3;
    /**
     * Heights and paddings are scaled through DisplayMeasure once, when the class is initialised,
     * and every dialog instance shares the resulting pixel values.
     */
    private static final int ButtonPanelHeight = DisplayMeasure.getInstance().scalePixelLength(51);
    private static final int ActionBarHeight = DisplayMeasure.getInstance().scalePixelLength(51);
    /**
     * The cancel label is looked up once in the Dictionary by its key, with the literal as the
     * fallback text. createButtons then puts it on the cancel button of every dialog.
     */
    private static final String CancelText = Dictionary.getInstance().translate("48836360-6fed-11e4-9803-0800200c9a66", "Anuluj", ContextType.UserMessage);
    private static final int ContentPanelID = 2;
    private static final int DialogPadding = DisplayMeasure.getInstance().scalePixelLength(1);
    /**
     * Style index that the constructor uses to pick the Dialog control style. Builder passes the
     * same value, 1, as a literal when it reads its default background colour.
     */
    private static final int DIALOG_STYLE_ID = 1;
    private static final int ErrorLabelHorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(7);
    private static final int ErrorLabelVerticalPadding = DisplayMeasure.getInstance().scalePixelLength(15);
    private static final int IconLeftPadding = DisplayMeasure.getInstance().scalePixelLength(12);
    private static final int MaxTitleLines = 2;
    /**
     * Corner radius in scaled dips, repeated for all eight values of the corner array below.
     */
    private static final float RoundValue = DisplayMeasure.getInstance().scaleDipLength(10);
    private static final int TitleLabelTopPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int TitleLeftPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int TitlePanelHeight = DisplayMeasure.getInstance().scalePixelLength(50);
    private static final int TitlePanelID = 1;

    /**
     * RoundRectShape reads this array as four corners, each with an x and a y radius, so all four
     * corners of the compact background get the same RoundValue radius.
     */
    private static final float[] UpDownCorners = new float[]{
            RoundValue, RoundValue,
            RoundValue, RoundValue,
            RoundValue, RoundValue,
            RoundValue, RoundValue,
    };

    /**
     * Each caller listener returns whether the dialog should close after the click. The handle
     * methods dismiss on true, or when no listener is set.
     */
    private zallatia.controls.dialog.OnClickListener _actionBarBackClickListener;
    private ActionBarCustomView _actionBarContent;
    private LinearLayout _actionBarRightPanel;
    private zallatia.controls.dialog.OnClickListener _actionClickListener;
    private OnBackButtonPressed _backPressed;

    private TextBottomButtons _bottomButtons;
    private zallatia.controls.dialog.OnClickListener _cancelClickListener;
    private LinearLayout _contentLayout;
    private LinearLayout _dialogLayout;
    private Label _errorLabel;
    private LinearLayout _errorLayout;
    /**
     * When true, key events skip the normal dialog handling and are passed to the owner activity;
     * see onKeyDown, onKeyLongPress and onKeyUp.
     */
    private boolean _hardwareButtonsEventsForwarding;
    private ImageView _iconView;
    private List<MenuItem> _menuItems;
    /**
     * Result flag for callers; inside this class only its getter and setter touch it.
     */
    private boolean _result;
    private Object _tag;
    private Label _titleLabel;
    private LinearLayout _titlePanel;
    /**
     * When true, touches still reach this dialog while the application is blocking touch events;
     * see dispatchTouchEvent.
     */
    private boolean isModal;
    /**
     * Reused buffer for joining error messages. setErrorTextList clears it at the start of every
     * call, so its content only matters during that call.
     */
    final StringBuilder _stringBuilder = new StringBuilder();

    /**
     * Menu items, the style and the mode flags are stored before initialize, because building the
     * layout reads all of them. The click listener fields declared with initializers are already
     * set at that point, since Java runs field initializers before the constructor body. A
     * full-screen dialog uses the platform Theme; theme 0 makes the base dialog use its default
     * dialog theme. actionBarIconVisible is unboxed into a primitive field, so a null value fails
     * on assignment.
     */
    public Dialog(Context context, boolean fullScreen, boolean buttonsOnActionBar, boolean homeBackButtonVisible, Boolean actionBarIconVisible, List<MenuItem> menuItems) {
        super(context, fullScreen ? android.R.style.Theme : 0);
        setMenuItems(menuItems);
        // Touches outside the dialog window do not cancel it.
        setCanceledOnTouchOutside(false);
        _controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Dialog, DIALOG_STYLE_ID);
        _fullScreen = fullScreen;
        _buttonsOnActionBar = buttonsOnActionBar;

        this._homeBackButtonVisible = homeBackButtonVisible;
        this._actionBarIconVisible = actionBarIconVisible;

        this.initialize(context, fullScreen);
    }

    public Dialog(Context context, boolean fullScreen, boolean buttonsOnActionBar, boolean homeBackButtonVisible, Boolean actionBarIconVisible) {
        this(context, fullScreen, buttonsOnActionBar, homeBackButtonVisible, actionBarIconVisible, null);
    }

    /**
     * Appends below any existing content, whereas Builder.setContentView clears the content area
     * first.
     */
    public void addDialogContent(View view) {
        this._contentLayout.addView(view);
    }

    public void clearDialogContent() {
        this._contentLayout.removeAllViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The application object must implement IApplication, or this cast fails on every touch.
        IApplication app = (IApplication) this.getContext().getApplicationContext();
        // Returning true consumes the event without dispatching it, so a non-modal dialog ignores
        // touches while the application blocks them. A modal dialog dispatches normally, and so
        // does any dialog when touches are not blocked.
        return (app.isBlockTouchEvent() && !isModal) || super.dispatchTouchEvent(ev);
    }

    public void enableHardwareButtonsEventsForwarding(boolean value) {
        this._hardwareButtonsEventsForwarding = value;
    }

    public ActionBarCustomView getActonBarContent() {
        return this._actionBarContent;
    }

    public TextBottomButtons getBottomButtons() {
        return this._bottomButtons;
    }

    public LinearLayout getContentLayout() {
        return this._contentLayout;
    }

    /**
     * Returns the first child of the content area, or null when the content area is empty.
     */
    public View getCurrentContent() {
        return this._contentLayout.getChildAt(0);
    }

    public String getDialogTitle() {
        // A compact dialog reads its title label. A full-screen dialog reads the action bar view,
        // or returns null if that view was not built.
        return !_fullScreen ? this._titleLabel.getTextValue() : (this._actionBarContent != null ? this._actionBarContent.getTitle() : null);
    }

    public LinearLayout getMainLayout() {
        return this._dialogLayout;
    }

    public boolean getResult() {
        return this._result;
    }

    public void setResult(boolean value) {
        this._result = value;
    }

    public Object getTag() {
        return this._tag;
    }

    public void setTag(Object tag) {
        this._tag = tag;
    }

    public View getTitlePanel() {
        return this._titlePanel;
    }

    @Override
    public String getWindowTitle() {
        return this.getDialogTitle();
    }

    @Override
    public void hideButtons(Boolean hide) {
        // GONE rather than INVISIBLE, so the buttons give up their height; a null argument fails
        // on unboxing.
        this._bottomButtons.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // A registered back handler replaces the default back behaviour entirely, so the dialog
        // stays open unless the handler closes it. Exceptions from the handler go to
        // ExceptionHandler instead of reaching the framework.
        if (this._backPressed != null) {
            try {
                this._backPressed.pressed();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With forwarding on, Back dismisses the dialog directly and still reports false. Every
        // other key goes to the owner activity, which must be set (Builder.create sets it) and
        // must implement IActivity. With forwarding off, the base dialog handles the key.
        boolean result = false;
        if (this._hardwareButtonsEventsForwarding) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    this.dismiss();
                    break;
                default:
                    IActivity activity = (IActivity) this.getOwnerActivity();
                    result = activity.onKeyDown(keyCode, event);
                    break;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result;
        // Long presses are forwarded like key downs, but with no special case for Back.
        if (this._hardwareButtonsEventsForwarding) {
            IActivity activity = (IActivity) this.getOwnerActivity();
            result = activity.onKeyLongPress(keyCode, event);
        } else {
            result = super.onKeyLongPress(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only a tracked, not-canceled Menu key release opens the options menu and counts as
        // handled; the break inside the nested if leaves the switch. For any other key, or when
        // openOptionsMenu throws, result stays false and the base dialog still receives the event.
        boolean result = false;
        if (this._hardwareButtonsEventsForwarding) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU: {
                    try {
                        if (event.isTracking()) {
                            if (!event.isCanceled()) {
                                this.openOptionsMenu();
                                result = true;
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                }
            }
        }
        if (!result) {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    public void setActionBarBackButtonListener(zallatia.controls.dialog.OnClickListener listener) {
        this._actionBarBackClickListener = listener;
    }

    public void setActionButtonEnabled(boolean isEnabled) {
        this._bottomButtons.setActionButtonEnabled(isEnabled);
    }

    public void setActionButtonListener(zallatia.controls.dialog.OnClickListener listener) {
        this._actionClickListener = listener;
    }

    public void setActionButtonStyle(ButtonStyle buttonStyle) {
        this._bottomButtons.setActionButtonStyle(buttonStyle);
    }

    @Override
    public void setActionButtonText(String text) {
        this._bottomButtons.setActionButtonText(text);
    }

    /**
     * Colours only the content area; the header, error panel and buttons keep their theme colours.
     * A null colour fails on unboxing.
     */
    public void setBackgroundColor(Integer color) {
        this._contentLayout.setBackgroundColor(color);
    }

    public void setBackgroundId(int resourceId) {
        this._contentLayout.setBackgroundResource(resourceId);
    }

    public void setCancelButtonListener(zallatia.controls.dialog.OnClickListener listener) {
        this._cancelClickListener = listener;
    }

    public void setCancelButtonStyle(ButtonStyle buttonStyle) {
        this._bottomButtons.setCancelButtonStyle(buttonStyle);
    }

    @Override
    public void setCancelButtonText(String text) {
        this._bottomButtons.setCancelButtonText(text);
    }

    public void setCancelButtonVisible(boolean isVisible) {
        this._bottomButtons.setCancelButtonVisible(isVisible);
    }

    @Override
    public void setContainer(Container container) {
    }

    public void setErrorTextList(List<String> errorList) {
        // Each message is followed by a newline and the last newline is then cut, so ["A", "B"]
        // becomes "A\nB". An empty list leaves the buffer empty, clears the label and hides the
        // panel. A list holding one empty string gives length 1, so the panel is shown with empty
        // text.
        this._stringBuilder.setLength(0);
        for (String errorMessage : errorList) {
            this._stringBuilder.append(errorMessage);
            this._stringBuilder.append("\n");
        }
        if (this._stringBuilder.length() > 0) {
            this._stringBuilder.deleteCharAt(this._stringBuilder.length() - 1);
            this._errorLabel.setText(this._stringBuilder.toString());
            this._errorLayout.setVisibility(View.VISIBLE);
        } else {
            this._errorLabel.setText(null);
            this._errorLayout.setVisibility(View.GONE);
        }

    }

    public void setIsModal(boolean value) {
        this.isModal = value;
    }

    /**
     * The action button is the left button, and its clicks go through handleLeftButtonClick.
     */
    public void setLeftButtonVisible(boolean isVisible) {
        this._bottomButtons.setActionButtonVisible(isVisible);
    }

    public void setMenuItems(List<MenuItem> menuItems) {
        this._menuItems = menuItems;
    }

    public void setOnBackButtonPressed(OnBackButtonPressed backPressed) {
        this._backPressed = backPressed;
    }

    public void setSubtitle(CharSequence subTitle) {
        // Only full-screen dialogs build the action bar view, so on a compact dialog this does
        // nothing.
        if (this._actionBarContent != null) {
            this._actionBarContent.setSubTitle(subTitle);
        }
    }

    @Override
    public void setWindowBackground(Drawable drawable) {
        this._contentLayout.setBackground(drawable);
    }

    @Override
    public void setWindowIcon(Drawable icon) {
        // In full-screen mode the icon goes to the action bar; otherwise it goes to the title row
        // icon. Each target is built only in its own mode.
        if (_fullScreen) {
            if (this._actionBarContent != null) {
                this._actionBarContent.setIcoImage(icon);
            }
        } else {
            this._iconView.setImageDrawable(icon);
        }
    }

    @Override
    public void setWindowTitle(String title) throws Exception {
        // In either mode, a missing target view makes the call a no-op instead of failing.
        if (_fullScreen) {
            if (this._actionBarContent != null) {
                this._actionBarContent.setTitle(title);
            }
        } else {
            if (this._titleLabel != null) {
                this._titleLabel.setTextValue(title);
            }
        }
    }

    @Override
    public void showTitle(boolean isVisible) {
        // _titlePanel is built only for compact dialogs, so in full-screen mode, where the header
        // is the action bar, this has no effect.
        if (this._titlePanel != null) {
            this._titlePanel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The action bar back arrow uses its own listener first and falls back to the cancel listener.
     * It dismisses when the chosen listener returns true or when neither listener is set, so a
     * listener returning false keeps the dialog open.
     */
    protected void handleActionBarBackButtonClick(View view) throws Exception {
        boolean result;

        if (this._actionBarBackClickListener != null) {
            result = this._actionBarBackClickListener.onClick(view);
        } else if (this._cancelClickListener != null) {
            result = this._cancelClickListener.onClick(view);
        } else {
            result = true;
        }
        if (result) {
            this.dismiss();
        }
    }

    /**
     * The action (left) button dismisses only when its listener returns true, or when no listener
     * is set.
     */
    protected void handleLeftButtonClick(View view) throws Exception {
        boolean result;
        if (this._actionClickListener != null) {
            result = this._actionClickListener.onClick(view);
        } else {
            result = true;
        }
        if (result) {
            this.dismiss();
        }
    }

    /**
     * The cancel (right) button follows the same rule, using the cancel listener.
     */
    protected void handleRightButtonClick(View view) throws Exception {
        boolean result;

        if (this._cancelClickListener != null) {
            result = this._cancelClickListener.onClick(view);
        } else {
            result = true;
        }
        if (result) {
            this.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // Reactivates the global RefreshManager, runs the base stop logic, and then walks the
        // content tree to clear data bindings and menu item bindings.
        RefreshManager.getInstance().setActive(true);
        super.onStop();
        removeBindings(this._contentLayout);
    }

    private void buildUI(Context context, boolean fullScreen) {
        // The root layout must exist before createButtonsPanel runs, because in compact mode that
        // method sets the root's rounded background and padding.
        this._dialogLayout = new LinearLayout(context);

        this.createButtonsPanel(context, fullScreen);
        // The buttons get a fixed scaled height of 51, whether they end up in this layout or on
        // the action bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ButtonPanelHeight);
        this._bottomButtons.setLayoutParams(layoutParams);
        // setupDialogWidth adds the header and a divider first. The final child order is therefore
        // header, divider, error panel, content, then the bottom buttons.
        this.setupDialogWidth(fullScreen);

        this._dialogLayout.setOrientation(LinearLayout.VERTICAL);
        // The error panel starts hidden; setErrorTextList shows it only when the joined text is
        // not empty.
        this._errorLayout = new LinearLayout(context);

        this._errorLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT));

        this._errorLayout.setOrientation(LinearLayout.VERTICAL);
        this._errorLayout.setVisibility(View.GONE);

        final int errorPanelBackgroundColor = (int) _controlStyle.getProperty(PropertyType.ErrorPanelBackgroundColor);
        this._errorLayout.setBackgroundColor(errorPanelBackgroundColor);

        this._errorLabel = new Label(context);
        this._errorLabel.setLayoutParams(new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT));

        this._errorLabel.setSingleLine(false);
        this._errorLabel.setGravity(Gravity.CENTER_VERTICAL);
        this._errorLabel.setPadding(ErrorLabelHorizontalPadding, ErrorLabelVerticalPadding,
                ErrorLabelHorizontalPadding, ErrorLabelVerticalPadding);

        // A divider 2 pixels high separates the error text from the content below it.
        final VerticalSpacer spacer = new VerticalSpacer(context, DividerStyle.ErrorList);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, 2));

        this._errorLayout.addView(this._errorLabel);
        this._errorLayout.addView(spacer);

        this._contentLayout = new LinearLayout(context);
        final int backgroundColor = (int) _controlStyle.getProperty(PropertyType.BackgroundColor);
        this._contentLayout.setBackgroundColor(backgroundColor);
        this._contentLayout.setOrientation(LinearLayout.VERTICAL);
        this._contentLayout.setId(ContentPanelID);

        // Height WRAP_CONTENT with weight 1 lets the content take whatever height is left after
        // the header, the error panel and the buttons.
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        this._contentLayout.setLayoutParams(layoutParams);

        this._dialogLayout.addView(this._errorLayout);
        this._dialogLayout.addView(this._contentLayout);
        // With buttonsOnActionBar set, the buttons are left out here. createActionBarPanel places
        // them on the action bar only when there are no menu items, since a view can have only one
        // parent.
        if (!this._buttonsOnActionBar) {
            this._dialogLayout.addView(this._bottomButtons);
        }
    }

    /**
     * Builds the full-screen header: a fixed-height panel coloured from the ActionBar style,
     * holding a custom action bar view with an optional right-hand panel.
     */
    private LinearLayout createActionBarPanel(Context context) {
        LinearLayout actionBarPanelLayout = new LinearLayout(context);

        actionBarPanelLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBarHeight);

        actionBarPanelLayout.setLayoutParams(layoutParams);
        actionBarPanelLayout.setMinimumHeight(ActionBarHeight);
        actionBarPanelLayout.setId(TitlePanelID);

        // The action bar background comes from ActionBar control style 0, not from the dialog's
        // own style.
        int actionBarBackgroundNormal = (int) ThemeManager.getInstance()
                .getControlStyle(
                        ControlType.ActionBar,
                        0)
                .getProperty(PropertyType.BackgroundColor);

        Drawable backgroundDrawable = new ColorDrawable(actionBarBackgroundNormal);
        actionBarPanelLayout.setBackground(backgroundDrawable);

        // When menu items exist, the right-hand panel holds one image button per item. Otherwise
        // it holds the bottom buttons if buttonsOnActionBar is set, and it stays null when neither
        // case applies.
        if (_menuItems != null && !_menuItems.isEmpty()) {
            this._actionBarRightPanel = new LinearLayout(context);
            this._actionBarRightPanel.setGravity(Gravity.END);

            layoutParams = new LinearLayout.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBarHeight);

            this._actionBarRightPanel.setLayoutParams(layoutParams);
            this._actionBarRightPanel.setMinimumHeight(ActionBarHeight);

            for (MenuItem item : _menuItems) {
                final ImageButton imageButton = createActionButton(context, item);
                this._actionBarRightPanel.addView(imageButton, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else {
            if (this._buttonsOnActionBar) {
                this._actionBarRightPanel = this._bottomButtons;
            }
        }

        // With a right-hand panel, the custom view gets 0.5 and 0.5 as its last two values;
        // without one it gets 1.0 and 0.0. The home back button visibility is applied in both
        // cases.
        if (this._actionBarRightPanel != null) {
            this._actionBarContent = new ActionBarCustomView(getContext(), null, true, true, true, "",
                    null, this._actionBarRightPanel, 0.5f, 0.5f);
            this._actionBarContent.setHomeBackButtonVisible(_homeBackButtonVisible);
        } else {
            this._actionBarContent = new ActionBarCustomView(getContext(), null, true, true, true, "",
                    null, null, 1.0f, 0.0f);
            this._actionBarContent.setHomeBackButtonVisible(_homeBackButtonVisible);
        }
        if (_actionBarIconVisible) {
            BitmapManager bitmapManager = BitmapManager.getInstance();
            Drawable defaultIcon = bitmapManager.getResourceDrawable(R.drawable.ico_dial_default);
            this._actionBarContent.setIcoImage(defaultIcon);
        }
        if (_homeBackButtonVisible) {
            // The back arrow is wired to the single-click listener that ends in
            // handleActionBarBackButtonClick.
            this._actionBarContent.setOnClickBackButtonClickListener(this._actionBarBackButtonClick);
        }
        actionBarPanelLayout.addView(this._actionBarContent);
        // Requests the window action bar, then installs the same custom view there when the window
        // provides one. The panel is returned either way, and setupDialogWidth adds it to the root
        // layout.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(this._actionBarContent);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
        return actionBarPanelLayout;
    }

    /**
     * Each button copies the item's image, click listener and visibility. The item keeps a
     * callback to the button, so later visibility changes on the item show or hide the button.
     */
    private ImageButton createActionButton(Context context, final MenuItem item) {
        final ImageButton imageButton = new ImageButton(context);
        imageButton.setImageDrawable(item.getImage());
        imageButton.setOnClickListener(item.getOnClickListener());
        imageButton.setButtonStyle(ButtonStyle.ActionBarButton);
        imageButton.setVisible(item.isVisible());

        item.setOnVisibleChanged(new IControl.OnVisibleChanged() {
            @Override
            public void visibleChanged(boolean visible) throws Exception {
                imageButton.setVisible(visible);
            }
        });
        return imageButton;
    }

    /**
     * Default styling is a blue action button and a grey cancel button with the dictionary cancel
     * text. Builder options applied later in create overwrite these defaults.
     */
    private void createButtons() {
        this._bottomButtons.setActionButtonStyle(ButtonStyle.Blue);
        this._bottomButtons.setOnActionButtonClickListener(
                this._leftButtonClick);

        this._bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);
        this._bottomButtons.setCancelButtonText(CancelText);
        this._bottomButtons.setOnCancelButtonClickListener(
                this._rightButtonClick);
    }

    private void createButtonsPanel(Context context, boolean fullScreen) {
        this._bottomButtons = new TextBottomButtons(context);
        // The buttons use the wizard text size when they go on the action bar, and the dialog size
        // otherwise.
        _bottomButtons.setButtonsSize(_buttonsOnActionBar ? BottomButtons.ButtonsSize.WizardTextStyle : BottomButtons.ButtonsSize.DialogStyle);
        this._bottomButtons.setId(ButtonPanelID);
        // In full-screen mode the button strip takes the header colour. In compact mode the root
        // layout gets the rounded background and DialogPadding on every side, and the buttons take
        // the plain background colour.
        if (fullScreen) {
            int backgroundColor = (int) this._controlStyle.getProperty(PropertyType.HeaderBackgroundColor);
            this._bottomButtons.setBackgroundColor(backgroundColor);
        } else {
            Drawable background = this.createDialogBackgroundDrawable();
            this._dialogLayout.setBackground(background);
            this._dialogLayout.setPadding(DialogPadding, DialogPadding,
                    DialogPadding, DialogPadding);
            int backgroundColor = (int) this._controlStyle.getProperty(PropertyType.BackgroundColor);
            _bottomButtons.setBackgroundColor(backgroundColor);
        }
        this.createButtons();
    }

    private Drawable createDialogBackgroundDrawable() {
        // The null inner rectangle and inner radii give a solid filled rounded rectangle, and its
        // colour is set on the drawable's paint.
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(
                UpDownCorners, null, null));
        Paint defaultPaint = background.getPaint();
        int backgroundColor = (int) this._controlStyle.getProperty(PropertyType.BackgroundColor);
        defaultPaint.setColor(backgroundColor);
        return background;
    }

    private void createTitleIcon(Context context) {
        this._iconView = new ImageView(context);
        // Only left padding is set, which spaces the icon away from the dialog's left edge.
        this._iconView.setPadding(IconLeftPadding, 0, 0, 0);
        BitmapManager bitmapManager = BitmapManager.getInstance();
        Drawable defaultIcon = bitmapManager.getResourceDrawable(R.drawable.ico_dial_default);
        this._iconView.setImageDrawable(defaultIcon);
    }

    private void createTitleLabel(Context context) {
        this._titleLabel = new Label(context);
        int titleTextColor = (int) this._controlStyle.getProperty(PropertyType.HeaderTextColor);
        this._titleLabel.setTextColor(titleTextColor);
        // Size 16 in the default scaled unit, bold, with at most two lines and an ellipsis at the
        // end of longer titles.
        this._titleLabel.setTextSize(16.0f);
        this._titleLabel.setPadding(
                TitleLeftPadding, TitleLabelTopPadding, IconLeftPadding,
                TitleLabelTopPadding);
        this._titleLabel.setMaxLines(MaxTitleLines);
        this._titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        this._titleLabel.setTypeface(Typeface.BOLD);
        this._titleLabel.setId(android.R.id.title);
    }

    private LinearLayout createTitlePanel(Context context) {
        LinearLayout titlePanelLayout = new LinearLayout(context);
        // LinearLayout's default horizontal orientation puts the icon to the left of the label.
        // The minimum height is 50 scaled units, and the panel grows for a two-line title.
        titlePanelLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        titlePanelLayout.setLayoutParams(layoutParams);
        titlePanelLayout.setMinimumHeight(TitlePanelHeight);
        titlePanelLayout.setId(TitlePanelID);
        int titleBackgroundColor = (int) this._controlStyle.getProperty(PropertyType.HeaderBackgroundColor);
        titlePanelLayout.setBackgroundColor(titleBackgroundColor);

        this.createTitleIcon(context);
        this.createTitleLabel(context);

        titlePanelLayout.addView(this._iconView);
        titlePanelLayout.addView(this._titleLabel);

        return titlePanelLayout;
    }

    private void initialize(Context context, boolean fullScreen) {
        // Android requires window features to be requested before content is added, so NO_TITLE is
        // requested before the layout is built.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.buildUI(context, fullScreen);
    }

    /**
     * Walks the tree depth-first, so children are cleared before the view itself. A view that is
     * both IBindingSupport and IMenuSupport has its own bindings and each of its menu items
     * cleared.
     */
    private void removeBindings(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childrenCount = viewGroup.getChildCount();
            for (int i = 0; i < childrenCount; i++) {
                View child = viewGroup.getChildAt(i);
                this.removeBindings(child);
            }
        }
        if (view instanceof IBindingSupport) {
            IBindingSupport bindingSupport = (IBindingSupport) view;
            bindingSupport.clearBindings();
        }
        if (view instanceof IMenuSupport) {
            IMenuSupport menuSupport = (IMenuSupport) view;
            List<zallatia.controls.menu.MenuItem> menuItems = menuSupport.getMenuItems();

            for (zallatia.controls.menu.MenuItem item : menuItems) {
                item.clearBindings();
            }
        }
    }

    /**
     * Besides sizing the root layout, this adds the header and a 3 pixel divider as the root's
     * first two children.
     */
    private void setupDialogWidth(boolean fullScreen) {
        VerticalSpacer spacer = new VerticalSpacer(this.getContext(), DividerStyle.TurquoiseBlue);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, 3));

        FrameLayout.LayoutParams layoutParams;

        // Full screen fills the window both ways and uses the action bar panel as its header.
        if (fullScreen) {
            layoutParams = new FrameLayout.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);

            LinearLayout actionBarPanel = this.createActionBarPanel(this.getContext());
            this._dialogLayout.addView(actionBarPanel);
            this._dialogLayout.addView(spacer);
        } else {
            // Example: on a 1080 by 1920 display with 16 pixels of decor padding on each side, the
            // width is min(1080, 1920) minus 32, which is 1048. In landscape the min picks the
            // same short side, so the width does not change with rotation.
            DisplayMetrics metrics = new DisplayMetrics();

            this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            View decoreView = this.getWindow().getDecorView();
            int horizontalPadding = decoreView.getPaddingLeft() + decoreView.getPaddingRight();
            int maxWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

            int correctWidth = maxWidth - horizontalPadding;
            layoutParams = new FrameLayout.LayoutParams(correctWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            // Setting the minimum width as well keeps the content from shrinking the card below
            // the computed width.
            this._dialogLayout.setMinimumWidth(correctWidth);

            this._titlePanel = this.createTitlePanel(this.getContext());
            this._dialogLayout.addView(this._titlePanel);
            this._dialogLayout.addView(spacer);
        }
        this._dialogLayout.setLayoutParams(layoutParams);
    }

    /**
     * OnSingleClickListener delivers clicks through onSingleClick. Exceptions from the handler are
     * passed to ExceptionHandler instead of propagating out of the click.
     */
    private View.OnClickListener _actionBarBackButtonClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            try {
                Dialog.this.handleActionBarBackButtonClick(view);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    private View.OnClickListener _leftButtonClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            try {
                Dialog.this.handleLeftButtonClick(view);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    private View.OnClickListener _rightButtonClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            try {
                Dialog.this.handleRightButtonClick(view);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * These fields are declared after the code that uses them, but the constructor assigns them
     * before initialize builds the layout. The two mode flags are final.
     */
    private ControlStyle _controlStyle;
    private final boolean _fullScreen;
    private final boolean _buttonsOnActionBar;
    private boolean _homeBackButtonVisible;
    private boolean _actionBarIconVisible;

    /**
     * Collects dialog options and applies them in create. Most setters return the builder for
     * chaining; setActionBarIconVisible, setButtonsOnActionBar and setHomeBackButtonVisible return
     * void and must be called as separate statements.
     */
    public static class Builder {

        private final Context _context;
        private View _contentView;
        private Drawable _titleIcon;
        private String _title;
        private String _actionButtonText;
        private zallatia.controls.dialog.OnClickListener _actionButtonClickListener;
        private String _cancelButtonText;
        private zallatia.controls.dialog.OnClickListener _cancelButtonClickListener;
        private zallatia.controls.dialog.OnClickListener _actionBarBackButtonClickListener;
        private boolean _fullScreen;
        private boolean _hideButtons;
        private Integer _backgroundColor;
        private ButtonStyle _actionButtonStyle;
        private ButtonStyle _cancelButtonStyle;
        private boolean _buttonsOnActionBar;

        /**
         * The action bar icon and the home back arrow are shown unless turned off.
         */
        private boolean _actionBarIconVisible = true;
        private boolean _homeBackButtonVisible = true;

        public Builder(Context context) {
            this._context = context;
            // The default background comes from Dialog style 1, the same style the dialog itself
            // uses. create applies it to the content area unless it is null.
            this._backgroundColor = (Integer) ThemeManager.getInstance()
                    .getControlStyle(
                            ControlType.Dialog,
                            1)
                    .getProperty(PropertyType.BackgroundColor);
        }

        @SuppressLint("Override")
        public Dialog create() throws Exception {
            return this.create(null);
        }

        /**
         * The context must be an Activity, or the cast fails. It becomes the owner activity that
         * key forwarding relies on.
         */
        public Dialog create(List<MenuItem> menuItems) throws Exception {
            Dialog dialog = new Dialog(this._context, this._fullScreen, this._buttonsOnActionBar, this._homeBackButtonVisible, this._actionBarIconVisible, menuItems);
            Activity activity = (Activity) this._context;
            dialog.setOwnerActivity(activity);

            LinearLayout mainLayout = dialog.getMainLayout();
            dialog.addContentView(mainLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextBottomButtons bottomButtons = dialog.getBottomButtons();

            // Visibility applies to the button panel wherever it was placed, in the bottom strip
            // or on the action bar.
            bottomButtons.setVisible(!this._hideButtons);

            // Only options that were set override the defaults from createButtons and the
            // constructor.
            if (this._actionButtonText != null) {
                bottomButtons.setActionButtonText(this._actionButtonText);
            }
            if (this._actionButtonClickListener != null) {
                dialog.setActionButtonListener(this._actionButtonClickListener);
            }
            if (this._actionButtonStyle != null) {
                bottomButtons.setActionButtonStyle(this._actionButtonStyle);
            }
            if (this._cancelButtonText != null) {
                bottomButtons.setCancelButtonText(this._cancelButtonText);
            }
            if (this._cancelButtonClickListener != null) {
                dialog.setCancelButtonListener(this._cancelButtonClickListener);
            }
            if (this._cancelButtonStyle != null) {
                bottomButtons.setCancelButtonStyle(this._cancelButtonStyle);
            }
            if (this._actionBarBackButtonClickListener != null) {
                dialog.setActionBarBackButtonListener(this._actionBarBackButtonClickListener);
            }
            if (this._titleIcon != null) {
                dialog.setWindowIcon(this._titleIcon);
            }
            if (this._title != null) {
                // setWindowTitle declares Exception, which is why create declares it too.
                dialog.setWindowTitle(this._title);
            }
            if (_backgroundColor != null) {
                dialog.setBackgroundColor(this._backgroundColor);
            }
            LinearLayout contentLayout = dialog.getContentLayout();
            // A supplied content view replaces anything already in the content area.
            if (this._contentView != null) {
                contentLayout.removeAllViews();
                contentLayout.addView(this._contentView);
            }
            // Makes the root layout the window content.
            dialog.setContentView(dialog.getMainLayout());
            return dialog;
        }

        public Builder setActionBarBackButtonListener(zallatia.controls.dialog.OnClickListener listener) {
            this._actionBarBackButtonClickListener = listener;
            return this;
        }

        public void setActionBarIconVisible(boolean visible) {
            _actionBarIconVisible = visible;
        }

        public Builder setActionButtonListener(zallatia.controls.dialog.OnClickListener listener) {
            this._actionButtonClickListener = listener;
            return this;
        }

        public Builder setActionButtonStyle(ButtonStyle buttonStyle) {
            this._actionButtonStyle = buttonStyle;
            return this;
        }

        public Builder setActionButtonText(String text) {
            this._actionButtonText = text;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this._backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Like the full-screen flag, this shapes the layout built in the constructor, so it must
         * be set before create is called.
         */
        public void setButtonsOnActionBar(boolean buttonsOnActionBar) {
            this._buttonsOnActionBar = buttonsOnActionBar;
        }

        public Builder setCancelButtonListener(zallatia.controls.dialog.OnClickListener listener) {
            this._cancelButtonClickListener = listener;
            return this;
        }

        public Builder setCancelButtonStyle(ButtonStyle buttonStyle) {
            this._cancelButtonStyle = buttonStyle;
            return this;
        }

        public Builder setCancelButtonText(String text) {
            this._cancelButtonText = text;
            return this;
        }

        public Builder setContentView(View view) {
            this._contentView = view;
            return this;
        }

        public Builder setDialogFullscreen(boolean value) {
            this._fullScreen = value;
            return this;
        }

        public Builder setHideButtons(boolean hideButtons) {
            this._hideButtons = hideButtons;
            return this;
        }

        public void setHomeBackButtonVisible(boolean homeBackButtonVisible) {
            _homeBackButtonVisible = homeBackButtonVisible;
        }

        public Builder setTitle(String title) {
            this._title = title;
            return this;
        }

        public Builder setTitleIcon(Drawable icon) {
            this._titleIcon = icon;
            return this;
        }

        /**
         * Resolves the drawable right away from the builder context's resources.
         */
        public Builder setTitleIcon(int resourceId) {
            Resources resources = this._context.getResources();
            this._titleIcon = resources.getDrawable(resourceId);
            return this;
        }
    }
}
