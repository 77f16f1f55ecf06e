/*
 * Builds StateListDrawables for buttons, check boxes and radio buttons. A StateListDrawable shows
 * the first entry whose spec matches the view's current state. A negative attribute requires that
 * state to be absent, and an empty spec matches anything. Each ladder therefore runs from the most
 * specific state down to a final catch-all, with pressed entries placed before focused and enabled
 * ones.
 */
package zallatia.controls;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ViewStateFactory {

    public static Drawable createCheckBoxStates(
            Drawable normalChecked,
            Drawable pressedChecked,
            Drawable selectedChecked,
            Drawable disabledChecked,
            Drawable disabledSelectedChecked,
            Drawable normalUnchecked,
            Drawable pressedUnchecked,
            Drawable selectedUnchecked,
            Drawable disabledUnchecked,
            Drawable disabledSelectedUnchecked
    ) {
        // Every unchecked entry carries -state_checked, so unchecked states resolve within the
        // first five entries. Example: a checked, enabled, focused view skips those, misses the
        // pressed entry and matches the next one, which gives selectedChecked.
        StateListDrawable resultDrawable = new StateListDrawable();
        resultDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, pressedUnchecked);
        resultDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_focused, android.R.attr.state_enabled}, selectedUnchecked);
        resultDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled}, normalUnchecked);
        resultDrawable.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_enabled, android.R.attr.state_focused}, disabledSelectedUnchecked);
        // Catches any unchecked state left over, namely disabled, unfocused and not pressed.
        resultDrawable.addState(new int[]{-android.R.attr.state_checked}, disabledUnchecked);

        resultDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, pressedChecked);
        resultDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_focused, android.R.attr.state_enabled}, selectedChecked);
        resultDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, normalChecked);
        resultDrawable.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_enabled, android.R.attr.state_focused}, disabledSelectedChecked);
        // The empty spec is reached only by a checked view that is disabled, unfocused and not
        // pressed.
        resultDrawable.addState(new int[]{}, disabledChecked);

        return resultDrawable;
    }

    /**
     * There are no disabled images here. A disabled, unpressed unchecked button shows
     * normalUnchecked, and a checked one shows normalChecked.
     */
    public static Drawable createRadioButtonStates(Drawable normalChecked, Drawable pressedChecked, Drawable selectedChecked, Drawable normalUnchecked, Drawable pressedUnchecked, Drawable selectedUnchecked) {
        StateListDrawable resultDrawable = new StateListDrawable();
        resultDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, pressedUnchecked);
        resultDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_focused, android.R.attr.state_enabled}, selectedUnchecked);
        resultDrawable.addState(new int[]{-android.R.attr.state_checked}, normalUnchecked);

        resultDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, pressedChecked);
        resultDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_focused, android.R.attr.state_enabled}, selectedChecked);
        resultDrawable.addState(new int[]{}, normalChecked);

        return resultDrawable;
    }

    /**
     * Uses the same ladder as the check box, without the checked split. A pressed view gets
     * pressedDrawable whether enabled or not. A disabled view gets disabledSelectedDrawable when
     * focused and disabledDrawable otherwise.
     */
    public static Drawable createStates(Drawable normalDrawable, Drawable pressedDrawable, Drawable selectedDrawable,
                                        Drawable disabledDrawable, Drawable disabledSelectedDrawable) {
        StateListDrawable resultDrawable = new StateListDrawable();
        resultDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        resultDrawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, selectedDrawable);
        resultDrawable.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        resultDrawable.addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_focused}, disabledSelectedDrawable);
        resultDrawable.addState(new int[]{}, disabledDrawable);
        return resultDrawable;
    }

    /**
     * Pressed shows pressedDrawable, and every other state falls to normalDrawable.
     */
    public static Drawable createStates(Drawable normalDrawable, Drawable pressedDrawable) {
        StateListDrawable resultDrawable = new StateListDrawable();
        resultDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        resultDrawable.addState(new int[]{}, normalDrawable);
        return resultDrawable;
    }

    public static Drawable createStatesWithAlpha(Drawable normalDrawable) {
        StateListDrawable resultDrawable = new StateListDrawable();
        // The copy comes from the constant state and is mutated, so the alpha change stays on the
        // copy. It does not reach normalDrawable or other drawables sharing that state. Alpha 80
        // of 255 is about 31% opacity and applies only while the view is disabled.
        Drawable disabledDrabable = normalDrawable.getConstantState().newDrawable();
        disabledDrabable.mutate().setAlpha(80);
        resultDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabledDrabable);
        resultDrawable.addState(new int[]{}, normalDrawable);
        return resultDrawable;
    }
}
