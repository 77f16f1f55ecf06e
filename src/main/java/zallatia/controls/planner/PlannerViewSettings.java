/*
 * Holds shared planner dimensions and colors. Sizes are scaled through DisplayMeasure once, when
 * the class loads.
 */
package zallatia.controls.planner;

import android.graphics.Color;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;

public class PlannerViewSettings
    {
    public static final int HeaderCellHeight = DisplayMeasure.getInstance().scalePixelLength(34);
    public static final int HeaderCellMonthsLabelHeight = DisplayMeasure.getInstance().scalePixelLength(17);
    /**
     * Equals the header height plus the months label height, 34 + 17 = 51 before scaling.
     */
    public static final int HeaderCellHeightWithMonths = DisplayMeasure.getInstance().scalePixelLength(51);
    public static final int DefaultPlannerViewBackground = CustomColor.PLANER_SETTINGS_DEFAULT_PLANNER_VIEW_BACKGROUND;
    public static final int CurrentDayPlannerCellWidth = DisplayMeasure.getInstance().scalePixelLength(42);
    public static final int CollapsedMainColumnWidth = DisplayMeasure.getInstance().scalePixelLength(89);
    public static final int ExpandedMainColumnWidth = DisplayMeasure.getInstance().scalePixelLength(260);
    public static final int PlannerCellWidth = DisplayMeasure.getInstance().scalePixelLength(36);
    /**
     * Unscaled base values matching PlannerCellWidth (36) and PlannerWeeklyCellWidth (50), for
     * code that applies its own scaling.
     */
    public static final int PlannerCellWidthToScale = 36;
    public static final int PlannerCellWidthWeeklyToScale = 50;
    public static final int PlannerWeeklyCellWidth = DisplayMeasure.getInstance().scalePixelLength(50);

    public static final int SelectedRowBackground = Color.rgb(231, 239, 248);
    /**
     * Same color as SelectedRowBackground at alpha 128 of 255, so roughly half transparent.
     */
    public static final int SelectedRowBackgroundWithAlpha = Color.argb(128, 231, 239, 248);
    /**
     * Colors are packed ARGB ints as used by android.graphics.Color, written as signed decimals.
     */
    public static final int SelectionBorderColor = -14262113;
    public static final int OtherIndicatorBorderColor = -7055343;
    public static final int IndicatorBorderColor = -9068288;
    public static final int IndicatorColor = -6372041;
    public static final int IndicatorHeight = DisplayMeasure.getInstance().scalePixelLength(38);
    public static final int IndicatorRoundRadius = DisplayMeasure.getInstance().scalePixelLength(2);

    public static final int IndicatorSatisfiedHeaderTextColor = -10518268;
    public static final int IndicatorNotSatisfiedHeaderTextColor = -1;
    public static final int IndicatorHeaderHeight = DisplayMeasure.getInstance().scalePixelLength(11);
    public static final int IndicatorHeaderRoundRadius = DisplayMeasure.getInstance().scalePixelLength(4);

    public static final int BusinessQuickFilterSeparatorColor = -6184543;
    public static final int PressedPlannerCellBackground = -2168328;
    }
