/*
 * Builds the bottom-button panel for a style: Image gives image buttons and any other style gives
 * text buttons, followed by a size preset chosen by the dialog flag.
 */
package zallatia.controls.buttons.bottom;

import android.content.Context;

public class BottomButtonsFactory {
    public static BottomButtons createBottomButtons(final BottomButtonStyle bottomButtonStyle, final Context context) {
        // Defaults to dialog sizing.
        return createBottomButtons(bottomButtonStyle, context, true);
    }

    public static BottomButtons createBottomButtons(final BottomButtonStyle bottomButtonStyle, final Context context, final boolean isDialogStyle) {
        BottomButtons bottomButtons;

        switch (bottomButtonStyle) {
            case Image:
                bottomButtons = new ImageBottomButtons(context);
                // Outside dialogs, image buttons use the wizard image preset, which comes to 38 by
                // 34 before scaling.
                bottomButtons.setButtonsSize(isDialogStyle ? BottomButtons.ButtonsSize.DialogStyle : BottomButtons.ButtonsSize.WizardImageStyle);
                break;
            default:
                // Covers Normal and any other style that is not Image, with wizard text buttons at
                // 95 by 38 before scaling.
                bottomButtons = new TextBottomButtons(context);
                bottomButtons.setButtonsSize(isDialogStyle ? BottomButtons.ButtonsSize.DialogStyle : BottomButtons.ButtonsSize.WizardTextStyle);
        }

        return bottomButtons;
    }
}
