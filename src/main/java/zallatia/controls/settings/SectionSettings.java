/*
 * Minimum section heights; only MinimumHeight comes from DisplayMeasure, and the other two are raw
 * numbers.
 */
package zallatia.controls.settings;

import zallatia.controls.DisplayMeasure;

public class SectionSettings {

    public static final int MinimumHeight = DisplayMeasure.getInstance().getTitleHeight();

    public static final int SectionWithButtonMinimumHeight = 64;

    public static final int OverSectionMinimumHeight = 80;
}
