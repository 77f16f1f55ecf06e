/*
 * Draws a horizontal divider made of two stacked bands of one-pixel lines in two colors, choosing
 * band heights and colors from a DividerStyle at construction. The default style paints one line
 * on the top row and one on the bottom row of the bounds, using colors from the theme's list row
 * separator. Every other style paints bands whose placement within the bounds follows the gravity.
 * getHeight feeds getIntrinsicHeight and getMinimumHeight, so layouts size the view to the band
 * heights. After construction, the setters change colors, heights, gravity and whether the second
 * band is shown.
 */
package zallatia.controls.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import zallatia.common.CustomColor;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;

public class DividerDrawable extends Drawable {
    private Paint _topLinePaint;
    private Paint _bottomLinePaint;
    private int _firstLineHeight;
    private int _secondLineHeight;
    /**
     * True only in the default branch; it makes draw use edge lines instead of stacked bands.
     */
    private final boolean _dividerIsLine;
    /**
     * When false, draw skips the second band and getHeight counts only the first.
     */
    private boolean _showSecondLine = true;
    private final DividerStyle _style;
    /**
     * draw compares this exactly with Gravity.TOP and Gravity.BOTTOM, so any other value uses the
     * default layout. That includes 0 and combined flags such as TOP with CENTER_HORIZONTAL.
     */
    private int _gravity;

    /**
     * With no context, the style falls back to Standard, so the colors come from the theme.
     */
    public DividerDrawable() {
        this(null, DividerStyle.Standard, 0);
    }

    public DividerDrawable(Context context, DividerStyle dividerStyle) {
        this(context, dividerStyle, 0);
    }

    public DividerDrawable(Context context, DividerStyle dividerStyle, int gravity) {
        // A null context forces Standard whatever style was requested.
        this._style = context == null ? DividerStyle.Standard : dividerStyle;
        this._gravity = gravity;

        int topLineColor;
        int bottomLineColor;
        switch (this._style) {
            case TurquoiseBlue:
                this._dividerIsLine = false;
                this._firstLineHeight = 1;
                this._secondLineHeight = 2;
                topLineColor = CustomColor.FilterBottomBarTopDividerFirstLine;
                bottomLineColor = CustomColor.FilterBottomBarTopDividerSecondLine;
                break;

            case WhiteWizardProgress:
                this._dividerIsLine = false;
                this._firstLineHeight = 1;
                this._secondLineHeight = 2;
                topLineColor = CustomColor.WizardSelectedStepFirstLine;
                bottomLineColor = CustomColor.WizardSelectedStepSecondLine;
                break;

            case ErrorBottomBar:
                this._dividerIsLine = false;
                this._firstLineHeight = 1;
                this._secondLineHeight = 2;
                topLineColor = CustomColor.ErrorBottomBarTopDividerFirstLine;
                bottomLineColor = CustomColor.ErrorBottomBarTopDividerSecondLine;
                break;

            case ActionBarBackground:
                this._dividerIsLine = false;
                this._firstLineHeight = 1;
                this._secondLineHeight = 2;
                topLineColor = CustomColor.ActionBarBackgroundNormal;
                bottomLineColor = CustomColor.ActionBarBackgroundNormal;
                break;

            case ErrorList:
                this._dividerIsLine = false;
                this._firstLineHeight = 1;
                this._secondLineHeight = 1;
                topLineColor = CustomColor.ErrorListDividerFirstLine;
                bottomLineColor = CustomColor.ErrorListDividerSecondLine;
                break;

            case WarningBottomBar:
                this._dividerIsLine = false;
                // No second height is set here, so it keeps the field default of 0. The second
                // band therefore draws no rows, and getHeight returns 3.
                this._firstLineHeight = 3;
                topLineColor = CustomColor.WarningBottomBarTopDividerLine;
                bottomLineColor = CustomColor.DIVIDER_DRAWABLE_BOTTOM_LINE_COLOR;
                break;

            case YellowWizardActiveStepIndicator:
                this._dividerIsLine = false;
                this._firstLineHeight = 1;
                this._secondLineHeight = 2;
                // Both bands use the same literal color, so the divider appears as one band three
                // pixels high.
                topLineColor = -5998080;
                bottomLineColor = -5998080;
                break;

            case YellowWizardInactiveStepIndicator:
                this._dividerIsLine = false;
                this._firstLineHeight = 1;
                this._secondLineHeight = 2;
                topLineColor = -1522354;
                bottomLineColor = -1522354;
                break;
            case DarkReplicationSeparatorLine:
                this._dividerIsLine = false;
                this._firstLineHeight = 1;
                this._secondLineHeight = 2;
                topLineColor = CustomColor.DarkReplicationSeparatorTopLineColor;
                bottomLineColor = CustomColor.DarkReplicationSeparatorBottomLineColor;
                break;

            case LightGreyAboutProgramSeparatorLine:
                this._dividerIsLine = false;
                this._firstLineHeight = 1;
                this._secondLineHeight = 2;
                topLineColor = CustomColor.LightGreyAboutProgramSeparatorLine;
                bottomLineColor = CustomColor.LightGreyAboutProgramSeparatorBottomLine;
                break;

            // Standard lands here because it has no case of its own.
            default:
                this._dividerIsLine = true;
                this._firstLineHeight = 1;
                this._secondLineHeight = 1;

                // Asks the theme for the List control style with argument 1. The two row separator
                // properties are cast to Integer, so any other stored type throws
                // ClassCastException.
                ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.List, 1);
                topLineColor = (Integer) controlStyle.getProperty(PropertyType.RowSeparatorTopLineColor);
                bottomLineColor = (Integer) controlStyle.getProperty(PropertyType.RowSeparatorBottomLineColor);
                break;
        }

        this._topLinePaint = new Paint();
        if (!this._dividerIsLine) {
            // A stroke width of 0 makes Android draw hairlines one pixel wide, so each drawLine
            // call in draw fills a single pixel row.
            this._topLinePaint.setStrokeWidth(0f);
        }
        this._topLinePaint.setColor(topLineColor);

        this._bottomLinePaint = new Paint();
        if (!this._dividerIsLine) {
            this._bottomLinePaint.setStrokeWidth(0f);
        }
        this._bottomLinePaint.setColor(bottomLineColor);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Edge mode ignores both height fields and the gravity.
        if (this._dividerIsLine) {
            canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, this._topLinePaint);
            if (this._showSecondLine) {

                // bottom is exclusive, so bottom - 1 is the last row inside the bounds.
                canvas.drawLine(bounds.left, bounds.bottom - 1, bounds.right, bounds.bottom - 1, this._bottomLinePaint);

            }
        } else {
            switch (this._gravity) {
                // Both bands stack from the top. With heights 1 and 2 and top 0, the first color
                // fills row 0 and the second color fills rows 1 and 2.
                case Gravity.TOP:
                    int topOffset = 0;
                    for (int i = 0; i < this._firstLineHeight; i++) {
                        canvas.drawLine(bounds.left, bounds.top + i, bounds.right, bounds.top + i, this._topLinePaint);
                        // topOffset ends equal to _firstLineHeight, which pushes the second band
                        // directly below the first.
                        topOffset++;
                    }
                    if (this._showSecondLine) {
                        for (int i = 0; i < this._secondLineHeight; i++) {
                            canvas.drawLine(bounds.left, bounds.top + topOffset + i, bounds.right, bounds.top + topOffset + i, this._bottomLinePaint);
                        }
                    }
                    break;
                // Bands stack upward from the bottom edge, with the second band lowest. With
                // heights 1 and 2 and bottom 10, the second color fills rows 8 and 9 and the first
                // color fills row 7.
                case Gravity.BOTTOM:
                    int bottomOffset = 0;
                    if (this._showSecondLine) {
                        for (int i = this._secondLineHeight; i > 0; i--) {
                            canvas.drawLine(bounds.left, bounds.bottom - i, bounds.right, bounds.bottom - i, this._bottomLinePaint);
                            // bottomOffset stays 0 when the second band is hidden, so the first
                            // band then sits on the bottom rows.
                            bottomOffset++;
                        }
                    }
                    for (int i = this._firstLineHeight; i > 0; i--) {
                        canvas.drawLine(bounds.left, bounds.bottom - i - bottomOffset, bounds.right, bounds.bottom - i - bottomOffset, this._topLinePaint);
                    }
                    break;
                // The first band hugs the top edge and the second hugs the bottom edge. Any extra
                // height between them is left unpainted.
                default:
                    for (int i = 0; i < this._firstLineHeight; i++) {

                        canvas.drawLine(bounds.left, bounds.top + i, bounds.right, bounds.top + i, this._topLinePaint);

                    }
                    if (this._showSecondLine) {

                        for (int i = this._secondLineHeight; i > 0; i--) {

                            canvas.drawLine(bounds.left, bounds.bottom - i, bounds.right, bounds.bottom - i, this._bottomLinePaint);

                        }

                    }
                break;
            }
        }
    }

    public int getHeight() {
        // Heights 1 and 2 give 3 with the second band shown and 1 without it.
        return this._showSecondLine ? this._firstLineHeight + this._secondLineHeight : this._firstLineHeight;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.getHeight();
    }

    @Override
    public int getMinimumHeight() {
        return this.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setTopLineColor(int color) {
        this._topLinePaint.setColor(color);
    }

    public void setBottomLineColor(int color) {
        this._bottomLinePaint.setColor(color);
    }

    /**
     * Also changes what getHeight reports. Nothing here triggers a redraw or a re-layout.
     */
    public void setFirstLineHeight(int height) {
        this._firstLineHeight = height;
    }

    public void setSecondLineHeight(int height) {
        this._secondLineHeight = height;
    }

    /**
     * Affects both draw and getHeight. Nothing here triggers a redraw or a re-layout.
     */
    public void showSecondLine(boolean show) {
        this._showSecondLine = show;
    }

    public void setGravity(int gravity) {
        this._gravity = gravity;
    }
}
