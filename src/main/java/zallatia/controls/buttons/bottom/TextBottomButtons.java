/*
 * Bottom panel whose two buttons are text buttons. The base constructor calls createButtons, which
 * builds both buttons hidden with white text, blue for action and grey for cancel, and then sizes
 * them. Setting a button's text also decides whether it is shown. setSize applies the base width
 * and height with equal weights, both at construction and whenever the size preset changes.
 */
package zallatia.controls.buttons.bottom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.buttons.Button;

public class TextBottomButtons extends BottomButtons {

    // <editor-fold defaultstate="collapsed" desc="Constructors">

    public TextBottomButtons(final Context context) {
        super(context);
    }

    public TextBottomButtons(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">

    public Button getActionButton() {
        // The cast holds because createButtons always stores a Button in this field.
        return (Button) _actionButton;
    }

    public Button getCancelButton() {
        return (Button) _cancelButton;
    }

    @Override
    public void setActionButtonStyle(ButtonStyle buttonStyle) {
        getActionButton().setButtonStyle(buttonStyle);
    }

    @Override
    public void setActionButtonText(final String text) {
        getActionButton().setText(text);
        // Null text hides the button, while any non-null text, even an empty string, shows it. So
        // setActionButtonText("") displays an empty button.
        final boolean visible = text != null;
        getActionButton().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setButtonsSize(final BottomButtons.ButtonsSize buttonsSize) {
        super.setButtonsSize(buttonsSize);
        // The base class only stores the new dimensions, so they must be applied again to the
        // existing buttons.
        setSize();
    }

    @Override
    public void setCancelButtonStyle(final ButtonStyle buttonStyle) {
        getCancelButton().setButtonStyle(buttonStyle);
    }

    @Override
    public void setCancelButtonText(final String text) {
        getCancelButton().setText(text);
        // Works like the action button's setter: null hides the button and any other string shows
        // it.
        final boolean visible = text != null;
        getCancelButton().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setOnServerRuleCheck(final OnServerRuleCheck control) {

    }

    @Override
    protected void createButtons(final Context context) {
        final Button actionButton = new Button(context);
        actionButton.setButtonStyle(ButtonStyle.Blue);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(14f);
        // Stays hidden until text is set or a visibility setter shows it.
        actionButton.setVisibility(View.GONE);
        _actionButton = actionButton;

        final Button cancelButton = new Button(context);
        cancelButton.setButtonStyle(ButtonStyle.Grey);
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setTextSize(14f);
        cancelButton.setVisibility(View.GONE);
        _cancelButton = cancelButton;

        setSize();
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
