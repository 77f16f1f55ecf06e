/*
 * Abstract panel that holds a cancel button, an extra content container and an action button.
 * Construction sets the panel's look, creates the container through a hook, lets the subclass
 * build both buttons in createButtons, and then adds the three views in the order that the content
 * location picks. Changing the location clears the children and adds them again. setButtonsSize
 * only stores the button dimensions, and subclasses apply them. Control identifiers for the two
 * buttons come from the panel's identifier plus a fixed suffix for each button.
 */
package zallatia.controls.buttons.bottom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.IControl;
import zallatia.common.SpannableTextUtils;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Panel;

public abstract class BottomButtons extends Panel {
    // <editor-fold defaultstate="collapsed" desc="Fields">


    public static enum ButtonsSize {WizardTextStyle, WizardImageStyle, DialogStyle}

    /**
     * Android ARGB colour with zero alpha, so the panel's background is fully transparent.
     */
    protected static final int BackgroundColor = 0x00000000;
    /**
     * Dialog buttons use WRAP_CONTENT as their width, so they size to their content and have no
     * fixed pixel width.
     */
    protected static final int DialogStyleWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Each of these sizes goes through DisplayMeasure scaling once, when the class loads, and
     * stays fixed after that.
     */
    public static final int ClearButtonHeight = DisplayMeasure.getInstance().scalePixelLength(48);
    public static final int ClearButtonWidth = DisplayMeasure.getInstance().scalePixelLength(90);
    public static final int ClearButtonWidthSmall = DisplayMeasure.getInstance().scalePixelLength(66);
    protected static final int DialogStyleHeight = DisplayMeasure.getInstance().scalePixelLength(48);
    protected static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(1);
    protected static final int WizardImageStyleHeight = DisplayMeasure.getInstance().scalePixelLength(34);
    protected static final int WizardImageStyleWidth = DisplayMeasure.getInstance().scalePixelLength(38);
    protected static final int WizardTextStyleHeight = DisplayMeasure.getInstance().scalePixelLength(38);
    protected static final int WizardTextStyleWidth = DisplayMeasure.getInstance().scalePixelLength(95);
    private static final int TopPadding = DisplayMeasure.getInstance().scalePixelLength(1);

    /**
     * Assigned by the subclass in createButtons during construction; every method that uses it
     * relies on that having happened.
     */
    protected View _actionButton;
    protected Panel _additionalContent;
    protected View _cancelButton;
    /**
     * Dialog size until setButtonsSize picks a different preset. Field initializers run before the
     * constructor body calls initialize, so createButtons already sees these values.
     */
    protected int _buttonHeight = DialogStyleHeight;
    protected int _buttonWidth = DialogStyleWidth;

    /**
     * reorganizeButtons reads this to order the children; it starts as Center.
     */
    private AdditionalContentLocation _additionalContentLocation = AdditionalContentLocation.Center;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public BottomButtons(final Context context) {
        super(context);

        // initialize calls the abstract createButtons, so subclass overrides run before the
        // subclass constructor body does.
        initialize(context);
    }

    public BottomButtons(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">

    public static String buildActionButtonControlIdentifier(final String identifier) {
        // setControlIdentifier uses this to build the action button's identifier from the panel's
        // identifier. Being static, it lets other code work out the same identifier without an
        // instance.
        return SpannableTextUtils.joinAsText(identifier, "_ACTION_BUTTON");
    }

    public static String buildCancelButtonControlIdentifier(final String identifier) {
        // Counterpart of the action-button builder; it gives the cancel button its own suffix on
        // the same base identifier.
        return SpannableTextUtils.joinAsText(identifier, "_CANCEL_BUTTON");
    }

    public int getActionButtonVisibility() {
        return _actionButton.getVisibility();
    }

    public void setActionButtonVisibility(final int visible) {
        _actionButton.setVisibility(visible);
    }

    public Panel getAdditionalContent() {
        return _additionalContent;
    }

    /**
     * Ustawia wskazany widok jako widok o dodatkowej treści. Jeśli wskazany widok jest widoczny,
     * kontener dodatkowej treści przejmuje wagę z jego parametrów layoutu. W przeciwnym razie
     * kontener dostaje parametry bez wagi.
     */
    public void setAdditionalContent(final View view) {
        // Clearing the container first means it only ever holds the newest view.
        _additionalContent.removeAllViews();
        _additionalContent.addView(view);

        if (view.getVisibility() == View.VISIBLE) {
            // After addView the view has layout params, and they must be of this LayoutParams type
            // for the cast to work. The container copies their weight, so a view with weight 1
            // makes the container share spare width with the buttons' 0.5 weights.
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            _additionalContent.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, params.weight));
        } else {
            // A view that is not visible gets a container with no weight, so the container does
            // not claim extra width.
            _additionalContent.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Ustawia dodatkową zawartość. Jeśli shouldRemoveFromParent jest true, to obecny parent
     * widoku zostanie wcześniej opróżniony.
     */
    public void setAdditionalContent(View view, boolean shouldRemoveFromParent) {
        // An Android view can have only one parent, so the old parent must let go of it before the
        // container adds it. removeAllViews clears every child of that parent, not only this view.
        if (view != null && shouldRemoveFromParent) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeAllViews();
        }
        setAdditionalContent(view);
    }

    public int getCancelButtonVisibility() {
        return _cancelButton.getVisibility();
    }

    public void setCancelButtonVisibility(final int visible) {
        _cancelButton.setVisibility(visible);
    }

    public void performActionButtonClick() {
        _actionButton.performClick();
    }

    public void performCancelButtonClick() {
        _cancelButton.performClick();
    }

    public void setActionButtonControlIdentifier(final String controlIdentifier) {
        // Buttons that do not implement IControl are left unchanged and no error is raised.
        if (_actionButton instanceof IControl) {
            final IControl actionControlButton = (IControl) _actionButton;
            actionControlButton.setControlIdentifier(controlIdentifier);
        }
    }

    /**
     * Ustawia włączenie przycisku.
     */
    public void setActionButtonEnabled(final boolean enabled) {
        _actionButton.setEnabled(enabled);
    }

    /**
     * Ustawia widoczność przycisku. Jest to zaiwsze ViewGroup.GONE, czyli przycisk znika z layout'u.
     */
    public void setActionButtonVisible(final boolean visible) {
        // GONE rather than INVISIBLE, so a hidden button frees its space in the layout.
        _actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Ustawia położenie zawartości dodatkowej.
     */
    public void setAdditionalContentLocation(final AdditionalContentLocation contentLocation) {
        _additionalContentLocation = contentLocation;
        // Changing the location takes effect straight away, because every child is removed and
        // added again in the new order.
        reorganizeButtons();
    }

    public abstract void setActionButtonStyle(final ButtonStyle buttonStyle);

    public abstract void setActionButtonText(final String text);

    /**
     * Stores width and height only. Subclasses override this to push the values onto buttons that
     * already exist, and any preset not named in a case falls back to the dialog values.
     */
    public void setButtonsSize(final ButtonsSize buttonsSize) {
        switch (buttonsSize) {
            case WizardTextStyle:
                _buttonWidth = WizardTextStyleWidth;
                _buttonHeight = WizardTextStyleHeight;
                break;
            case WizardImageStyle:
                _buttonWidth = WizardImageStyleWidth;
                _buttonHeight = WizardImageStyleHeight;
                break;
            default:
                _buttonWidth = DialogStyleWidth;
                _buttonHeight = DialogStyleHeight;
                break;
        }
    }

    public void setCancelButtonControlIdentifier(final String controlIdentifier) {
        if (_cancelButton instanceof IControl) {
            final IControl cancelControlButton = (IControl) _cancelButton;
            cancelControlButton.setControlIdentifier(controlIdentifier);
        }
    }

    /**
     * Ustawia włączenie przycisku.
     */
    public void setCancelButtonEnabled(final boolean enabled) {
        _cancelButton.setEnabled(enabled);
    }

    /**
     * Ustawia widoczność przycisku. Jest to zaiwsze ViewGroup.GONE, czyli przycisk znika z layout'u.
     */
    public void setCancelButtonVisible(final boolean visible) {
        _cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setControlIdentifier(final String controlIdentifier) {
        if (_actionButton instanceof IControl) {
            final IControl actionControlButton = (IControl) _actionButton;

            final String actionControlIdentifier = buildActionButtonControlIdentifier(controlIdentifier);

            actionControlButton.setControlIdentifier(actionControlIdentifier);
        }
        if (_cancelButton instanceof IControl) {
            final IControl cancelControlButton = (IControl) _cancelButton;

            final String cancelControlIdentifier = buildCancelButtonControlIdentifier(controlIdentifier);

            cancelControlButton.setControlIdentifier(cancelControlIdentifier);
        }
    }

    public void setOnActionButtonClickListener(final View.OnClickListener clickListener) {
        _actionButton.setOnClickListener(clickListener);
    }

    public void setOnCancelButtonClickListener(final View.OnClickListener clickListener) {
        _cancelButton.setOnClickListener(clickListener);
    }

    public abstract void setCancelButtonStyle(final ButtonStyle buttonStyle);

    public abstract void setCancelButtonText(final String text);

    @Override
    public void setOnServerRuleCheck(final OnServerRuleCheck control) {

    }

    /**
     * Hook that subclasses can override to supply another container; it must assign
     * _additionalContent before reorganizeButtons adds it.
     */
    protected void initializeAdditionalContext(final Context context) {
        _additionalContent = new Panel(context);
    }

    protected abstract void createButtons(final Context context);

    private void initialize(final Context context) {
        setBackgroundColor(BackgroundColor);
        setGravity(Gravity.CENTER);
        // Spans the parent's width and wraps its height.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // No bottom padding, only a small scaled padding at the top and sides.
        setPadding(HorizontalPadding, TopPadding, HorizontalPadding, 0);

        initializeAdditionalContext(context);

        createButtons(context);

        // Comes last because it adds the container and both buttons, so both hooks must have
        // assigned them first.
        reorganizeButtons();
    }

    private void reorganizeButtons() {
        // Without this, a second call would add views that already have this panel as their
        // parent.
        removeAllViews();

        switch (_additionalContentLocation) {
            case Center:
                addView(_cancelButton);
                addView(_additionalContent);
                addView(_actionButton);
                break;
            case Left:
                addView(_additionalContent);
                addView(_cancelButton);
                addView(_actionButton);
                break;
            case Right:
                addView(_cancelButton);
                addView(_actionButton);
                addView(_additionalContent);
                break;
        }
    }

    // </editor-fold>
}
