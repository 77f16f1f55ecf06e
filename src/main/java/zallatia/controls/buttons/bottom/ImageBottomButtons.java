/*
 * Bottom panel whose two buttons are image buttons. The base constructor calls createButtons,
 * which builds both buttons hidden, blue for action and grey for cancel, and then sizes them.
 * setSize applies the base width and height with equal weights, both at construction and whenever
 * the size preset changes. The text setters do nothing, so these buttons appear only through the
 * base visibility setters.
 */
package zallatia.controls.buttons.bottom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.buttons.ImageButton;

public class ImageBottomButtons extends BottomButtons {

    // <editor-fold defaultstate="collapsed" desc="Constructors">

    public ImageBottomButtons(final Context context) {
        super(context);
    }

    public ImageBottomButtons(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">

    public void setActionButtonDrawable(final Drawable drawable) {
        // The button's minimum width is set to the drawable's minimum width, so the button is
        // never narrower than its image.
        int width = drawable.getMinimumWidth();
        getActionButton().setImageDrawable(drawable);
        getActionButton().setMinimumWidth(width);
    }

    @Override
    public void setActionButtonStyle(final ButtonStyle buttonStyle) {
        getActionButton().setButtonStyle(buttonStyle);
    }

    @Override
    public void setActionButtonText(final String text) {
    }

    @Override
    public void setButtonsSize(final BottomButtons.ButtonsSize buttonsSize) {
        super.setButtonsSize(buttonsSize);
        // The base class only stores the new dimensions, so they must be applied again to the
        // existing buttons.
        setSize();
    }

    public void setCancelButtonDrawable(final Drawable drawable) {
        int width = drawable.getMinimumWidth();
        getCancelButton().setImageDrawable(drawable);
        getCancelButton().setMinimumWidth(width);
    }

    @Override
    public void setCancelButtonStyle(final ButtonStyle buttonStyle) {
        getCancelButton().setButtonStyle(buttonStyle);
    }

    @Override
    public void setCancelButtonText(final String text) {
    }

    @Override
    public void setOnServerRuleCheck(final OnServerRuleCheck control) {

    }

    @Override
    protected void createButtons(final Context context) {
        final ImageButton actionButton = new ImageButton(context);
        actionButton.setButtonStyle(ButtonStyle.Blue);
        // Hidden until a visibility setter shows it, because the text setters here never do.
        actionButton.setVisibility(View.GONE);
        _actionButton = actionButton;

        final ImageButton cancelButton = new ImageButton(context);
        cancelButton.setButtonStyle(ButtonStyle.Grey);
        cancelButton.setVisibility(View.GONE);
        _cancelButton = cancelButton;

        // At this point the sizes are still the dialog defaults: WRAP_CONTENT width and a scaled
        // height of 48.
        setSize();
    }

    private ImageButton getActionButton() {
        return (ImageButton) _actionButton;
    }

    private ImageButton getCancelButton() {
        return (ImageButton) _cancelButton;
    }

    private void setSize() {
        // The null checks let setSize run without error if it is called before createButtons has
        // assigned the buttons.
        if (_actionButton != null) {
            // Both buttons take a weight of 0.5, so they split any spare width in the row equally.
            _actionButton.setLayoutParams(new LinearLayout.LayoutParams(_buttonWidth, _buttonHeight, 0.5f));
        }

        if (_cancelButton != null) {
            _cancelButton.setLayoutParams(new LinearLayout.LayoutParams(_buttonWidth, _buttonHeight, 0.5f));
        }
    }

    // </editor-fold>
}
