/*
 * Builds the state-dependent backgrounds for buttons and combo boxes. Each public factory loads
 * ten bitmap resources and wraps each one through BackgroundFactory with the ControlStyle and a
 * ControlState. It then passes the array to a shared helper that maps Android view states, plus
 * this library's valid and invalid states, onto slots of that array. The two builders differ only
 * in the resource set and the BackgroundFactory method they call, so both must keep the slot order
 * the helper expects.
 */
package zallatia.controls.combobox;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.enums.ControlState;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.R;

public class ComboStyleFactory
{

    /**
     * Needs at least nine entries, because slot 8 is read. The slots mean: 0 normal, 1 pressed, 2
     * disabled, 3 disabled and focused, 4 invalid, 6 valid, 8 focused. StateListDrawable returns
     * the first entry whose state set matches the view's current state, so the order of the
     * addState calls decides precedence.
     */
    private static Drawable createBackgroundDrawable(Drawable[] drawables)
    {

        StateListDrawable bgDrawable = new StateListDrawable();

        // These are custom state attributes from this library's R. The valid and invalid rows can
        // match only when the owning view adds them to its drawable state.
        int stateValid = R.attr.state_valid;
        int stateInvalid = R.attr.state_invalid;

        // Pressing wins over validation: an enabled, pressed view shows slot 1 whether it is
        // marked valid or invalid.
        bgDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed, stateValid}, drawables[1]);
        bgDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed, stateInvalid}, drawables[1]);
        // Validation is checked before focus. An enabled, focused, valid but unpressed view
        // therefore takes slot 6 here and never reaches the focus row below; an invalid one
        // likewise takes slot 4.
        bgDrawable.addState(new int[]{android.R.attr.state_enabled, stateValid}, drawables[6]);
        bgDrawable.addState(new int[]{android.R.attr.state_enabled, stateInvalid}, drawables[4]);
        // Only enabled views with neither validation state get this far. The minus sign makes the
        // entry require that the state be absent.
        bgDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused, -android.R.attr.state_pressed}, drawables[8]);
        bgDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_pressed}, drawables[1]);
        bgDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, drawables[1]);
        // This row and the two disabled rows after it split the remaining states by enabled and
        // focused. For example, an enabled, unfocused, unpressed view with no validation state
        // lands here on slot 0.
        bgDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_focused}, drawables[0]);
        // Both disabled rows ignore pressed and validation states, so a disabled view shows slot 2
        // or slot 3 depending only on focus.
        bgDrawable.addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_focused}, drawables[2]);
        bgDrawable.addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_focused}, drawables[3]);
        bgDrawable.addState(new int[]{android.R.attr.state_pressed}, drawables[1]);
        bgDrawable.addState(new int[]{android.R.attr.state_enabled}, drawables[0]);
        bgDrawable.addState(new int[]{android.R.attr.state_focused}, drawables[3]);
        bgDrawable.addState(null, drawables[2]);

        return bgDrawable;
    }

    static public Drawable createButtonStyle(final ControlStyle controlStyle, final Resources resources)
    {
        // Slot order must match the helper's mapping. For example, slot 4 pairs the red bitmap
        // with ControlState.Invalid, and slot 6 pairs the green bitmap with ControlState.Valid.
        Drawable[] drawables = new Drawable[] {
                BackgroundFactory.getCustomRoundDrawable(controlStyle, ControlState.Normal, resources.getDrawable(R.drawable.btn_silver_normal)),
                BackgroundFactory.getCustomRoundDrawable(controlStyle, ControlState.Selected, resources.getDrawable(R.drawable.btn_silver_pressed)),
                BackgroundFactory.getCustomRoundDrawable(controlStyle, ControlState.Disabled, resources.getDrawable(R.drawable.btn_silver_disable)),
                BackgroundFactory.getCustomRoundDrawable(controlStyle, ControlState.Disabled, resources.getDrawable(R.drawable.btn_silver_disable_focus)),
                BackgroundFactory.getCustomRoundDrawable(controlStyle, ControlState.Invalid, resources.getDrawable(R.drawable.btn_silver_red)),
                BackgroundFactory.getCustomRoundDrawable(controlStyle, ControlState.Selected, resources.getDrawable(R.drawable.btn_silver_pressed)),
                BackgroundFactory.getCustomRoundDrawable(controlStyle, ControlState.Valid, resources.getDrawable(R.drawable.btn_silver_green)),
                BackgroundFactory.getCustomRoundDrawable(controlStyle, ControlState.Selected, resources.getDrawable(R.drawable.btn_silver_pressed)),
                BackgroundFactory.getCustomRoundDrawable(controlStyle, ControlState.Selected, resources.getDrawable(R.drawable.btn_silver_focus)),
                BackgroundFactory.getCustomRoundDrawable(controlStyle, ControlState.Selected, resources.getDrawable(R.drawable.btn_silver_pressed))};

        return createBackgroundDrawable(drawables);
    }

    static public Drawable createComboStyle(final ControlStyle controlStyle, final Resources resources)
    {
        // Uses the same slot layout as the button builder, with combo bitmaps and
        // BackgroundFactory's combo variant.
        Drawable[] drawables = new Drawable[] {
                BackgroundFactory.getCustomComboRoundDrawable(controlStyle, ControlState.Normal, resources.getDrawable(R.drawable.combo_normal)),
                BackgroundFactory.getCustomComboRoundDrawable(controlStyle, ControlState.Selected, resources.getDrawable(R.drawable.combo_pressed)),
                BackgroundFactory.getCustomComboRoundDrawable(controlStyle, ControlState.Disabled, resources.getDrawable(R.drawable.combo_disable)),
                BackgroundFactory.getCustomComboRoundDrawable(controlStyle, ControlState.Disabled, resources.getDrawable(R.drawable.combo_disable_focus)),
                BackgroundFactory.getCustomComboRoundDrawable(controlStyle, ControlState.Invalid, resources.getDrawable(R.drawable.combo_red)),
                BackgroundFactory.getCustomComboRoundDrawable(controlStyle, ControlState.Selected, resources.getDrawable(R.drawable.combo_pressed)),
                BackgroundFactory.getCustomComboRoundDrawable(controlStyle, ControlState.Valid, resources.getDrawable(R.drawable.combo_green)),
                BackgroundFactory.getCustomComboRoundDrawable(controlStyle, ControlState.Selected, resources.getDrawable(R.drawable.combo_pressed)),
                BackgroundFactory.getCustomComboRoundDrawable(controlStyle, ControlState.Selected, resources.getDrawable(R.drawable.combo_focus)),
                BackgroundFactory.getCustomComboRoundDrawable(controlStyle, ControlState.Selected, resources.getDrawable(R.drawable.combo_pressed))};

        return createBackgroundDrawable(drawables);
    }

}
