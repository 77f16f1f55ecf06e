/*
 * Builds Drawable backgrounds for controls. createBackgroundDrawable maps each BackgroundStyle to
 * a gradient shape, a theme color, or a packaged resource drawable. The state helpers wrap two
 * drawables in a StateListDrawable. The theme helpers read colors, widths and radii from a
 * ControlStyle for a given ControlState, hand them to custom drawables, and otherwise fall back to
 * a drawable supplied by the caller. All methods are static and keep no state beyond the scaled
 * constants.
 */
package zallatia.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;

import zallatia.common.CustomColor;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.drawable.CustomLineDrawable;
import zallatia.controls.drawable.CustomRoundDrawable;
import zallatia.controls.drawable.YellowBackgroundDrawable;

public class BackgroundFactory {

    /**
     * The scaled constants are computed once, when the class is first used, through the
     * DisplayMeasure singleton, so they reflect the display metrics at that moment.
     */
    private static final float STROKE = DisplayMeasure.getInstance().scaleDipLength(2);
    //region static
    private static final float ROUND_VALUE = DisplayMeasure.getInstance().scaleDipLength(5);
    /**
     * RoundRectShape takes eight values, an x and a y radius for each of the four corners, so
     * repeating ROUND_VALUE rounds every corner equally.
     */
    private static final float[] CORNERS = new float[]{
            ROUND_VALUE, ROUND_VALUE, ROUND_VALUE, ROUND_VALUE,
            ROUND_VALUE, ROUND_VALUE, ROUND_VALUE, ROUND_VALUE
    };
    /**
     * Scaled with scalePixelLength, unlike STROKE and ROUND_VALUE, which use scaleDipLength; it is
     * passed as both trailing arguments of CustomRoundDrawable below.
     */
    private static final float MARGIN = DisplayMeasure.getInstance().scalePixelLength(2);

    //endregion

    //region public

    public static Drawable createBackgroundDrawable(Context context, BackgroundStyle headerStyle, int height) {
        // Styles without a case, such as Unknown and Black, leave result null, so callers receive
        // null for them. The gradients run vertically from y=0 to height with CLAMP, so anything
        // drawn past height repeats the last color.
        Drawable result = null;
        Resources resources = context.getResources();
        LinearGradient gradient;

        Paint paint;

        switch (headerStyle) {
            case Error:

                int[] colorsErr = {0xFFE1151E, 0xFFA5030A};

                // With null positions the two colors are spread evenly, fading from the first at
                // the top to the second at height.
                gradient = new LinearGradient(0, 0, 0, height, colorsErr, null, Shader.TileMode.CLAMP);

                ShapeDrawable backErr = new ShapeDrawable(new RectShape());

                paint = backErr.getPaint();
                paint.setShader(gradient);

                result = backErr;

                break;

            case HeaderDark:
                int[] colorsDark = {0xFF687B95, 0xFF1D3A62, 0xFF0B2A55, 0xFF0B2A55};
                // Offsets 0, 0.5, 0.5, 1 fade the first two colors over the top half, then jump at
                // the midpoint to the third color; the fourth color is the same, so the bottom
                // half is flat.
                float[] offsetsDark = {0.0f, 0.5f, 0.5f, 1.0f};

                gradient = new LinearGradient(0, 0, 0, height, colorsDark, offsetsDark, Shader.TileMode.CLAMP);

                ShapeDrawable backDark = new ShapeDrawable(new RectShape());

                paint = backDark.getPaint();
                paint.setShader(gradient);

                result = backDark;

                break;

            case HeaderBright: {

                ShapeDrawable headerBright = new ShapeDrawable(new RectShape());
                // Unlike the other shape cases, this one reads a solid color from the theme and
                // uses the enum's own code, 2, as the Header style id.
                ControlStyle controlStyle = ThemeManager.getInstance()
                        .getControlStyle(ControlType.Header, headerStyle.getValue());

                Integer backgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor);

                Paint headerBrightPaint = headerBright.getPaint();
                headerBrightPaint.setColor(backgroundColor);

                result = headerBright;

                break;
            }

            case HeaderError:

                int[] colorsErrHead = {0xFFFF6038, 0xFFEA461B, 0xFFDC3929, 0xFFDC3929};
                float[] offsetsErrHead = {0.0f, 0.5f, 0.5f, 1.0f};

                gradient = new LinearGradient(0, 0, 0, height, colorsErrHead, offsetsErrHead, Shader.TileMode.CLAMP);

                ShapeDrawable backErrHead = new ShapeDrawable(new RectShape());

                paint = backErrHead.getPaint();
                paint.setShader(gradient);

                result = backErrHead;

                break;

            case Button:
                int[] colors = {0xFF8B909A, 0xFF263041};

                gradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.CLAMP);

                // Unlike the header shapes, both button backgrounds use the rounded shape built
                // from CORNERS.
                ShapeDrawable backButton = new ShapeDrawable(new RoundRectShape(CORNERS, null, null));

                paint = backButton.getPaint();
                paint.setShader(gradient);
                paint.setStrokeWidth(STROKE);

                result = backButton;

                break;

            case ButtonDefault:
                int[] colorsBtnDefault = {0xFF5093CD, 0xFF124A88};

                gradient = new LinearGradient(0, 0, 0, height, colorsBtnDefault, null, Shader.TileMode.CLAMP);

                ShapeDrawable backBtnDefault = new ShapeDrawable(new RoundRectShape(CORNERS, null, null));

                paint = backBtnDefault.getPaint();
                paint.setShader(gradient);
                paint.setStrokeWidth(STROKE);

                result = backBtnDefault;

                break;

            case Address:

                // Resource cases load a packaged drawable by id, so their look comes from the
                // resource and not from height.
                result = resources.getDrawable(R.drawable.dock);

                break;

            case Dashboard:

                result = resources.getDrawable(R.drawable.dash_bg_white);

                break;

            case GradientBlueBackground:

                result = resources.getDrawable(R.drawable.geo_bg);

                break;

            case GradientBlueBrightBackgroud:

                int[] gradientColors = {0xFFDAECFF, 0xFFE9F2FC};

                // BOTTOM_TOP puts the first color at the bottom edge; a GradientDrawable fills its
                // own bounds, so height is not used here.
                result = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);

                break;

            case GradientBrightBackground:

                result = resources.getDrawable(R.drawable.quick_filtr_bg);

                break;

            case GradientGreyBackground:

                result = resources.getDrawable(R.drawable.lokalne_bg);

                break;

            case AddressOld:

                // Corner radius is 10 scaled through scalePixelLength; the gradient runs top to
                // bottom from the first color to the second.
                float cornerRadius = DisplayMeasure.getInstance().scalePixelLength(10f);

                int[] colorsAddressBG = {0xFFDEE1E7, 0xFFffffff};
                GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsAddressBG);

                backgroundDrawable.setCornerRadius(cornerRadius);

                result = backgroundDrawable;
                break;

            case Frame:

                result = resources.getDrawable(R.drawable.clear_frame);

                break;

            case YellowBackground:

                result = new YellowBackgroundDrawable();
                break;

            case MapPopup:

                result = resources.getDrawable(R.drawable.map_popup);
                break;

            case PrintColumn:

                result = resources.getDrawable(R.drawable.print_column);
                break;

            case PrintLastColumn:

                result = resources.getDrawable(R.drawable.print_last_column);
                break;

            case PrintHeaderColumn:

                result = resources.getDrawable(R.drawable.print_header_column);
                break;

            case PrintLastHeaderColumn:

                result = resources.getDrawable(R.drawable.print_last_header_column);
                break;
        }

        return result;
    }

    /**
     * StateListDrawable picks the first entry whose state set matches, and an empty set matches
     * every state, so drawableFirst must be added first; swapping the two calls would make
     * drawableSecond always win. Example: with state_enabled, an enabled view shows drawableFirst
     * and a disabled one shows drawableSecond.
     */
    public static Drawable createStateDrawable(Drawable drawableFirst, Drawable drawableSecond, int state) {
        StateListDrawable resultDrawable = new StateListDrawable();

        resultDrawable.addState(new int[]{state}, drawableFirst);
        resultDrawable.addState(new int[]{}, drawableSecond);

        return resultDrawable;
    }

    /**
     * Loads both images by resource id through the BitmapManager singleton, then delegates to the
     * enabled-state overload.
     */
    public static Drawable createStateDrawable(int enableDrawableId, int disableDrawableId) {
        BitmapManager bitmapManager = BitmapManager.getInstance();

        Drawable enableDrawable = bitmapManager.getResourceDrawable(enableDrawableId);
        Drawable disableDrawable = bitmapManager.getResourceDrawable(disableDrawableId);

        Drawable result = createStateDrawable(enableDrawable, disableDrawable);
        return result;
    }

    public static Drawable createStateDrawable(Drawable enableDrawable, Drawable disableDrawable) {
        return createStateDrawable(enableDrawable, disableDrawable, android.R.attr.state_enabled);
    }

    /**
     * Reads the bottom line and background colors for the given state from the ActionBar style;
     * the line height is fixed at 1 and is not taken from the theme.
     */
    public static Drawable getActionBarBackground(ControlState controlState, Integer actionBarStyleId, boolean showShadow) {
        ControlStyle actionBarControlStyle =
                ThemeManager.getInstance().getControlStyle(ControlType.ActionBar, actionBarStyleId);

        Integer bottomLineColor = (Integer) actionBarControlStyle.getProperty(PropertyType.BottomLineColor, controlState);
        Integer lineHeight = 1;

        Integer backgroundColor = (Integer) actionBarControlStyle.getProperty(PropertyType.BackgroundColor, controlState);

        return new CustomLineDrawable(bottomLineColor, lineHeight, backgroundColor, showShadow);
    }

    /**
     * Builds from the theme only when a style is given and CustomColor.USE_THEME is on; otherwise
     * it returns defaultDrawable unchanged. Unlike getCustomRoundDrawable it also passes
     * IndicatorColor, and every property is read for the same controlState.
     */
    @NonNull
    public static Drawable getCustomComboRoundDrawable(ControlStyle controlStyle, ControlState controlState, Drawable defaultDrawable) {
        Drawable drawable;

        if (controlStyle != null && CustomColor.USE_THEME) {
            Integer backgroundColor;
            Integer borderColor;
            Integer borderWidth;
            Integer roundValue;
            Integer indicatorColor;

            backgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor, controlState);
            borderColor = (Integer) controlStyle.getProperty(PropertyType.BorderColor, controlState);
            borderWidth = (Integer) controlStyle.getProperty(PropertyType.BorderWidth, controlState);
            roundValue = (Integer) controlStyle.getProperty(PropertyType.CornerRadius, controlState);
            indicatorColor = (Integer) controlStyle.getProperty(PropertyType.IndicatorColor, controlState);

            drawable = new CustomRoundDrawable(borderColor, borderWidth, backgroundColor, roundValue, indicatorColor, MARGIN, MARGIN);
        } else {
            drawable = defaultDrawable;
        }
        return drawable;
    }

    /**
     * Makes the same theme-or-default choice as the combo version, without the indicator color;
     * MARGIN goes in as both trailing arguments.
     */
    @NonNull
    public static Drawable getCustomRoundDrawable(ControlStyle controlStyle, ControlState controlState, Drawable defaultDrawable) {
        Drawable drawable;
        if (controlStyle != null && CustomColor.USE_THEME) {
            Integer backgroundColor;
            Integer borderColor;
            Integer borderWidth;
            Integer roundValue;

            backgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor, controlState);
            borderColor = (Integer) controlStyle.getProperty(PropertyType.BorderColor, controlState);
            borderWidth = (Integer) controlStyle.getProperty(PropertyType.BorderWidth, controlState);
            roundValue = (Integer) controlStyle.getProperty(PropertyType.CornerRadius, controlState);

            drawable = new CustomRoundDrawable(borderColor, borderWidth, backgroundColor, roundValue, MARGIN, MARGIN);
        } else {
            drawable = defaultDrawable;
        }
        return drawable;
    }
    //endregion
}
