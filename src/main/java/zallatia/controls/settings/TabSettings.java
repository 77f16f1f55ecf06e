/*
 * Text colour, size, typeface and sizes for tab pages. The colour list is built in a static block
 * when the class loads, and the pixel sizes are scaled through DisplayMeasure.
 */
package zallatia.controls.settings;

import android.content.res.ColorStateList;
import android.graphics.Typeface;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;

public class TabSettings {

    public final static ColorStateList ActionBarTabsPageTextColor;
    static {
        // A ColorStateList matches states in order and pairs each state row with the colour at the
        // same index, so selected tabs get the first colour and all others the second.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_selected},
                new int[] {-android.R.attr.state_selected}
        };
        int[] colors = new int[] {
                CustomColor.TABLE_SETTINGS_SELECTED_ACTION_BAR_TABS_PAGE_TEXT_COLOR,
                CustomColor.TABLE_SETTINGS_UNSELECTED_ACTION_BAR_TABS_PAGE_TEXT_COLOR
        };

        ActionBarTabsPageTextColor = new ColorStateList(states, colors);
    }

    public final static float NormalPageTextSize = 14.7f;

    public final static int NormalPageTypeface = Typeface.BOLD;

    public final static int NormalPageHeight = DisplayMeasure.getInstance().scalePixelLength(44);

    public final static int NormalPageWidth = DisplayMeasure.getInstance().scalePixelLength(103);

    public final static int TabPagesTopPadding = DisplayMeasure.getInstance().scalePixelLength(5);
}
