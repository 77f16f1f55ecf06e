/*
 * Builds state-dependent button backgrounds and text colours, either from theme properties
 * (ThemeManager control styles turned into CustomRoundDrawable shapes) or from fixed resources and
 * colours per ButtonStyle. Per-state drawables are gathered into arrays indexed by the PRESSED,
 * NORMAL and DISABLED constants, with an optional fourth slot for the filtered state.
 * createBackgroundDrawable then packs each array into a StateListDrawable. setupButtonForStyle is
 * the package entry point: it picks the source of drawables for a button's style, installs the
 * background, and then applies a ColorStateList to text and hint colours when one exists.
 */
package zallatia.controls.buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;

import zallatia.common.CustomColor;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IButton;
import zallatia.controls.R;
import zallatia.controls.drawable.CustomRoundDrawable;

public class ButtonStyleFactory
{
    /**
     * Number of basic states; it also serves as the index of the optional filtered drawable, which
     * sits right after the three basic ones.
     */
    private static final int STATE_COUNT = 3;
    /**
     * Array slots shared by every state array here; createBackgroundDrawable and
     * createColorStateList both rely on pressed = 0, normal = 1, disabled = 2.
     */
    private static final int PRESSED     = 0;
    private static final int NORMAL      = 1;
    private static final int DISABLED    = 2;

    /**
     * Scaled once at class load through DisplayMeasure, so these margins follow the display
     * metrics in effect at that moment.
     */
    private static final float MARGIN = DisplayMeasure.getInstance().scalePixelLength(2);
    /**
     * Margin used only for BlackMini in the themed path of setupButtonForStyle; it is the scaled
     * length of 4 rather than 2.
     */
    private static final float ACTION_BAR_STYLE_MARGIN = DisplayMeasure.getInstance().scalePixelLength(4);

    /**
     * A StateListDrawable uses the first entry whose state set matches, so the order of addState
     * calls decides priority: filtered, then pressed, then enabled, then the empty set as a
     * catch-all.
     */
    public static Drawable createBackgroundDrawable(Drawable[] stateDrawable)
    {
        StateListDrawable resultDrawable = new StateListDrawable();

        // An extra drawable after the three basic states is used for the filtered state
        if (stateDrawable.length != STATE_COUNT)
        {
            // Added first so that a filtered button shows this drawable even while pressed or
            // enabled.
            resultDrawable.addState(new int[] { R.attr.state_filtered }, stateDrawable[STATE_COUNT]);
        }

        // Indices 0, 1 and 2 match PRESSED, NORMAL and DISABLED.
        resultDrawable.addState(new int[] { android.R.attr.state_pressed },  stateDrawable[0]);
        resultDrawable.addState(new int[] { android.R.attr.state_enabled },   stateDrawable[1]);
        // An empty state set matches every state; it only wins when the button is neither pressed
        // nor enabled, so it acts as the disabled look.
        resultDrawable.addState(new int[] { },                               stateDrawable[2]);

        return resultDrawable;
    }

    /**
     * Convenience overload: no horizontal margin and the default scaled MARGIN vertically.
     */
    public static Drawable createButtonDrawableForState(ControlStyle controlStyle, ControlState controlState, RoundMode roundMode, Drawable defaultDrawable)
    {
        return createButtonDrawableForState(controlStyle, controlState, roundMode, 0, MARGIN, defaultDrawable);
    }

    /**
     * Returns defaultDrawable unchanged when there is no control style or theming is off;
     * otherwise it builds a rounded shape from the style's properties for the given state and
     * restricts its rounded corners according to roundMode.
     */
    public static Drawable createButtonDrawableForState(ControlStyle controlStyle, ControlState controlState, RoundMode roundMode, float horizontalMargin, float verticalMargin, Drawable defaultDrawable)
    {
        Drawable resultDrawable = defaultDrawable;

        if(controlStyle != null && CustomColor.USE_THEME)
        {
            // Properties are cast to Integer, so the theme must store these four properties as
            // integers for this state.
            Integer borderColor     = (Integer)controlStyle.getProperty(PropertyType.BorderColor, controlState);
            Integer borderWidth     = (Integer)controlStyle.getProperty(PropertyType.BorderWidth, controlState);
            Integer backgroundColor = (Integer)controlStyle.getProperty(PropertyType.BackgroundColor, controlState);
            Integer cornerRadius    = (Integer)controlStyle.getProperty(PropertyType.CornerRadius, controlState);

            CustomRoundDrawable roundDrawable = new CustomRoundDrawable(borderColor, borderWidth, backgroundColor, cornerRadius, horizontalMargin, verticalMargin);

            // The result is assigned before the corner setters run; they change the same object,
            // so the returned drawable already carries the chosen corners.
            resultDrawable = roundDrawable;

            switch (roundMode)
            {
                case TOP:
                    roundDrawable.setOnlyTopRoundedCorner();
                    break;
                case BOTTOM:
                    roundDrawable.setOnlyBottomRoundedCorner();
                    break;
                case LEFT:
                    roundDrawable.setOnlyLefRoundedCorner();
                    break;
                case RIGHT:
                    roundDrawable.setOnlyRightRoundedCorner();
                    break;
                // NONE calls both the left-only and right-only setters in that order, while ALL
                // falls through to default and keeps the corners as constructed.
                case NONE:
                    roundDrawable.setOnlyLefRoundedCorner();
                    roundDrawable.setOnlyRightRoundedCorner();
                    break;
                default:
                    break;
            }
        }

        return resultDrawable;
    }

    /**
     * Returns null for styles whose text colour is not themed here, and setupButtonForStyle then
     * leaves the button's text colours untouched.
     */
    private static ColorStateList createColorStateList(ButtonStyle buttonStyle)
    {
        ColorStateList colorList = null;

        int[][] states = new int[STATE_COUNT][];
        int[] colors   = new int[STATE_COUNT];

        boolean validState = true;
        switch (buttonStyle)
        {
            // For these three styles the text colours come from the theme's Button control style
            // with the same id, one per state.
            case Blue:
            case Silver:
            case Grey:
                ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Button, buttonStyle.getStyleId());
                colors[PRESSED] = (Integer)controlStyle.getProperty(PropertyType.TextColor, ControlState.Pressed);
                colors[NORMAL] = (Integer)controlStyle.getProperty(PropertyType.TextColor, ControlState.Normal);
                colors[DISABLED] = (Integer)controlStyle.getProperty(PropertyType.TextColor, ControlState.Disabled);
                break;
            case ActionBarButton:
            case Transparent:
            case RedSand:
            case BlackMini:
            case RedSandMini:
            case KeyboardLight:
            case KeyboardDark:
                validState = false;
                break;

        }

        // The state sets follow the same order as in createBackgroundDrawable, so pressed takes
        // precedence over enabled, and the empty set catches the disabled case.
        if(validState)
        {
            states[PRESSED]  = new int[] { android.R.attr.state_pressed };
            states[NORMAL]   = new int[] { android.R.attr.state_enabled };
            states[DISABLED] = new int[] { };

            colorList = new ColorStateList(states, colors);
        }

        return colorList;
    }

    @NonNull
    private static Drawable createDrawableForState(ControlStyle controlStyle, ControlState controlState, float margin)
    {
        Integer backgroundColor = (Integer)controlStyle.getProperty(PropertyType.BackgroundColor, controlState);
        Integer borderColor     = (Integer)controlStyle.getProperty(PropertyType.BorderColor, controlState);
        Integer borderWidth     = (Integer)controlStyle.getProperty(PropertyType.BorderWidth, controlState);
        Integer cornerRadius    = (Integer)controlStyle.getProperty(PropertyType.CornerRadius, controlState);

        return new CustomRoundDrawable(borderColor, borderWidth, backgroundColor, cornerRadius, margin, margin);
    }

    /**
     * Array literal order is pressed, normal, disabled, matching the index constants; disabled
     * reuses the normal action-bar colour.
     */
    private static Drawable[] getBlackMiniDrawables()
    {
        Drawable[] drawables = { new ColorDrawable(CustomColor.ActionBarBackgroundPressed),
                                 new ColorDrawable(CustomColor.ActionBarBackgroundNormal),
                                 new ColorDrawable(CustomColor.ActionBarBackgroundNormal) };
        return drawables;
    }

    /**
     * Blue, Grey, Silver, RedSand and RedSandMini load three drawable resources each, placed into
     * the matching state slots.
     */
    private static Drawable[] getBlueDrawables(Context context)
    {
        Drawable [] drawable = new Drawable[STATE_COUNT];
        Resources resources = context.getResources();

        drawable[NORMAL] = resources.getDrawable(R.drawable.btn_blue_normal);
        drawable[PRESSED] = resources.getDrawable(R.drawable.btn_blue_pressed);
        drawable[DISABLED] = resources.getDrawable(R.drawable.btn_blue_disable);

        return drawable;
    }

    /**
     * A style that defines a Filtered state gets a four-element array; that extra length is
     * exactly what makes createBackgroundDrawable register the filtered drawable.
     */
    private static Drawable[] getDrawables(ControlStyle controlStyle, float margin)
    {
        boolean hasFilteredState = controlStyle.isStateAvailable(ControlState.Filtered);
        Drawable[] backDrawables = new Drawable[hasFilteredState ? STATE_COUNT + 1 : STATE_COUNT];

        backDrawables[NORMAL]   = createDrawableForState(controlStyle, ControlState.Normal, margin);
        backDrawables[PRESSED]  = createDrawableForState(controlStyle, ControlState.Pressed, margin);
        backDrawables[DISABLED] = createDrawableForState(controlStyle, ControlState.Disabled, margin);

        if(hasFilteredState)
        {
            backDrawables[STATE_COUNT] = createDrawableForState(controlStyle, ControlState.Filtered, margin);
        }

        return backDrawables;
    }

    private static Drawable[] getGreyDrawables(Context context)
    {
        Resources resources = context.getResources();
        Drawable [] drawable = new Drawable[STATE_COUNT];

        drawable[NORMAL] = resources.getDrawable(R.drawable.btn_grey_normal);
        drawable[PRESSED] = resources.getDrawable(R.drawable.btn_grey_pressed);
        drawable[DISABLED] = resources.getDrawable(R.drawable.btn_grey_disable);

        return drawable;
    }

    /**
     * The keyboard key styles use flat colours; disabled keys look the same as normal ones, and
     * only the pressed state differs.
     */
    private static Drawable[] getKeboardDarkDrawables()
    {
        Drawable[] drawables = new Drawable[STATE_COUNT];

        drawables[NORMAL] = new ColorDrawable(CustomColor.KEYBOARD_DARK_KEY);
        drawables[PRESSED] = new ColorDrawable(CustomColor.KEYBOARD_DARK_KEY_PRESSED);
        drawables[DISABLED] = new ColorDrawable(CustomColor.KEYBOARD_DARK_KEY);

        return drawables;
    }

    private static Drawable[] getKeboardLightDrawables()
    {
        Drawable[] drawables = new Drawable[STATE_COUNT];

        drawables[NORMAL] = new ColorDrawable(CustomColor.KEYBOARD_LIGHT_KEY);
        drawables[PRESSED] = new ColorDrawable(CustomColor.KEYBOARD_LIGHT_KEY_PRESSED);
        drawables[DISABLED] = new ColorDrawable(CustomColor.KEYBOARD_LIGHT_KEY);

        return drawables;
    }

    /**
     * Action-bar menu buttons reuse the BlackMini colours; the array has five slots, of which only
     * the three basic state slots are filled here.
     */
    private static Drawable[] getMenuBackgroundDrawables()
    {
        Drawable[] drawables = new Drawable[5];

        drawables[PRESSED] = new ColorDrawable(CustomColor.ActionBarBackgroundPressed);
        drawables[NORMAL] = new ColorDrawable(CustomColor.ActionBarBackgroundNormal);
        drawables[DISABLED] = new ColorDrawable(CustomColor.ActionBarBackgroundNormal);

        return drawables;
    }

    private static Drawable[] getRedSandDrawables(Context context)
    {
        Resources resources = context.getResources();
        Drawable [] drawable = new Drawable[STATE_COUNT];

        drawable[NORMAL] = resources.getDrawable(R.drawable.btn_red_normal);
        drawable[PRESSED] = resources.getDrawable(R.drawable.btn_red_pressed);
        drawable[DISABLED] = resources.getDrawable(R.drawable.btn_red_disable);

        return drawable;
    }

    /**
     * The disabled slot uses a resource that is not red-specific.
     */
    private static Drawable[] getRedSandMiniDrawables(Context context)
    {
        Resources resources = context.getResources();
        Drawable [] drawable = new Drawable[STATE_COUNT];

        drawable[NORMAL] = resources.getDrawable(R.drawable.red_mini_normal);
        drawable[PRESSED] = resources.getDrawable(R.drawable.red_mini_pressed);
        drawable[DISABLED] = resources.getDrawable(R.drawable.disable_mini);

        return drawable;
    }

    private static Drawable[] getSilverDrawables(Context context)
    {
        Resources resources = context.getResources();
        Drawable [] drawable = new Drawable[STATE_COUNT];

        drawable[NORMAL] = resources.getDrawable(R.drawable.btn_silver_normal);
        drawable[PRESSED] = resources.getDrawable(R.drawable.btn_silver_pressed);
        drawable[DISABLED] = resources.getDrawable(R.drawable.btn_silver_disable);

        return drawable;
    }

    /**
     * Two sources exist. A style with a theme id other than -1 (while theming is on) always draws
     * from ThemeManager; otherwise a per-style switch chooses resource or colour drawables. Text
     * colours are applied afterwards in either case.
     */
    static void setupButtonForStyle(IButton buttonControl)
    {
        Context      context     = buttonControl.getContext();
        ButtonStyle  style       = buttonControl.getButtonStyle();
        Drawable[]   stateDrawables = null;
        boolean      isTransparen   = false;

        if (style.getStyleId() != -1 && CustomColor.USE_THEME)
        {
            ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Button, style.getStyleId());
            // BlackMini gets the wider action-bar margin (scaled 4), and every other themed style
            // gets the scaled 2.
            stateDrawables = getDrawables(controlStyle, style == ButtonStyle.BlackMini ? ACTION_BAR_STYLE_MARGIN : MARGIN);
        }
        else
        {
            // Transparent yields no state array and only sets a flag; a style with no case here
            // leaves stateDrawables null.
            switch (style)
            {
                case RedSand:
                    stateDrawables = getRedSandDrawables(context);
                    break;

                case RedSandMini:
                    stateDrawables = getRedSandMiniDrawables(context);
                    break;

                case BlackMini:
                    stateDrawables = getBlackMiniDrawables();
                    break;

                case Blue:
                    stateDrawables = getBlueDrawables(context);
                    break;

                case Silver:
                    stateDrawables = getSilverDrawables(context);
                    break;

                case Grey:
                    stateDrawables = getGreyDrawables(context);
                    break;

                case ActionBarButton:
                    stateDrawables = getMenuBackgroundDrawables();
                    break;

                case KeyboardLight:
                    stateDrawables = getKeboardLightDrawables();
                    break;

                case KeyboardDark:
                    stateDrawables = getKeboardDarkDrawables();
                    break;

                case Transparent:
                    isTransparen = true;
                    break;
            }
        }

        // Transparent buttons get a single transparent ColorDrawable with no per-state variation,
        // instead of a state list.
        if (isTransparen)
        {
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            buttonControl.setBackgroundDrawable(colorDrawable);
        }
        else if(stateDrawables != null)
        {
            Drawable buttonDrawable = ButtonStyleFactory.createBackgroundDrawable(stateDrawables);
            buttonControl.setBackgroundDrawable(buttonDrawable);
        }

        // Text colours can only be set on the Button type, so other IButton implementations get a
        // background only.
        if (buttonControl instanceof Button)
        {
            Button innerControl = (Button) buttonControl;
            ColorStateList colors = createColorStateList(buttonControl.getButtonStyle());

            if (colors != null)
            {
                innerControl.setTextColor(colors);
                // The hint colour uses the same per-state list as the text colour.
                innerControl.setHintTextColor(colors);
            }
        }
    }

    /**
     * Chooses which corners of a themed button shape stay rounded in createButtonDrawableForState;
     * ALL leaves the shape as constructed.
     */
    public enum RoundMode
    {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT,
        ALL,
        NONE
    }
}
