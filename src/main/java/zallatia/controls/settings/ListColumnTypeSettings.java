/*
 * Look of list rows with a name column and a value column, including a variant for value columns
 * that show progress. Paddings are scaled once through DisplayMeasure when the class loads. Text
 * sizes, line counts and NameColumnWidth are raw numbers. Colours come from CustomColor constants.
 */
package zallatia.controls.settings;

import android.graphics.Typeface;
import android.view.Gravity;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;

public class ListColumnTypeSettings {

    public static final float ValueColumnTextSize = 14.7f;

    /**
     * Start edge horizontally, centred vertically; the two gravity flags are combined with a
     * bitwise OR.
     */
    public static final int ValueColumnGravity = Gravity.START|Gravity.CENTER_VERTICAL;

    public static final int ValueColumnTypeface = Typeface.NORMAL;

    public static final int ValueColumnTextColor = CustomColor.LIST_COLUMN_TYPE_SETTINGS_VALUE_COLUMN_TEXT_COLOR;

    public static final int ValueColumnPadding = DisplayMeasure.getInstance().scalePixelLength(11);

    public static final int ValueColumnLeftPadding = DisplayMeasure.getInstance().scalePixelLength(13);

    /**
     * A value cell takes at least 2 lines and at most 4, while a name cell is held to 2 lines.
     */
    public static final int ValueColumnMinLines = 2;

    public static final int ValueColumnMaxLines = 4;

    public static final int NameColumnTextColor = CustomColor.LIST_COLUMN_TYPE_SETTINGS_NAME_COLUMN_TEXT_COLOR;

    public static final int NameColumnBackgroundColor = CustomColor.LIST_COLUMN_TYPE_SETTINGS_NAME_COLUMN_BACKGROUND_COLOR;

    /**
     * Unlike the paddings, this width is not passed through DisplayMeasure.
     */
    public static final int NameColumnWidth = 110;

    public static final int NameColumnHorizontalGravity = Gravity.END;

    public static final int NameColumnTypeface = Typeface.BOLD;

    public static final float NameColumnTextSize = 10.7f;

    public static final int NameColumnPadding = DisplayMeasure.getInstance().scalePixelLength(5);

    public static final int NameColumnRightPadding = DisplayMeasure.getInstance().scalePixelLength(13);

    public static final int NameColumnMaxLines = 2;

    public static final int ValueProgressColumnPadding = DisplayMeasure.getInstance().scalePixelLength(17);

    public static final int ValueProgressColumnLeftPadding = DisplayMeasure.getInstance().scalePixelLength(19);

    public static final int ValueProgressColumnRightPadding = DisplayMeasure.getInstance().scalePixelLength(11);
}
