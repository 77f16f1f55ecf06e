/*
 * Text sizes, colours, typeface and paddings for a list with an add button, covering the list
 * title and each item's title and description. Paddings are scaled through DisplayMeasure once
 * when the class loads. Colours come from CustomColor, and both title sizes are 14.7.
 */
package zallatia.controls.settings;

import android.graphics.Typeface;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;

public class ListWithAddButtonSettings {

    public final static float TitleTextSize = 14.7f;

    public final static float ItemTitleTextSize = 14.7f;

    public final static float ItemDescriptionTextSize = 12f;

    public final static int TitleTextColor = CustomColor.LIST_WITH_ADD_BUTTON_SETTINGS_TITLE_TEXT_COLOR;

    public final static int ItemTitleTextColor = CustomColor.LIST_WITH_ADD_BUTTON_SETTINGS_ITEM_TITLE_TEXT_COLOR;

    public final static int ItemDescriptionTextColor = CustomColor.LIST_WITH_ADD_BUTTON_SETTINGS_ITEM_DESCRIPTION_TEXT_COLOR;

    public final static int ItemTitleTypeface = Typeface.BOLD;

    /**
     * Items get equal horizontal and vertical padding of 10 before scaling.
     */
    public final static int ItemHorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(10);

    public final static int ItemVerticalPadding = DisplayMeasure.getInstance().scalePixelLength(10);

    public final static int TopPadding = DisplayMeasure.getInstance().scalePixelLength(20);

    public final static int TitleHorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(13);
}
