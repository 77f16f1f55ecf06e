/*
 * Float text sizes shared by the controls, kept in one constants holder. Nothing here scales or
 * converts them, so each caller decides the unit they are applied in. The values run from 8 for
 * small text up to 29 for the largest label.
 */
package zallatia.controls.settings;

public class FontSettings {
    //Font Sizes
    public static final float SMALL_TEXT_SIZE = 8f;
    public static final float REPLICATION_DATE_LABEL_TEXT_SIZE = 29f;
    public static final float DAY_LABEL_TEXT_SIZE = 27.7f;
    public static final float DEFAULT_TEXT_SIZE = 12f;
    public static final float STANDARD_TEXT_SIZE = 10f;
    public static final float MEDIUM_TEXT_SIZE = 11f;
    public static final float CUSTOM_MEDIUM_TEXT_SIZE = 10.7f;
    public static final float TITLE_TEXT_SIZE = 14.0f;
    public static final float CUSTOM_BIG_TEXT_SIZE = 14.7f;
    public static final float BIG_TEXT_SIZE = 16f;
    public static final float VERY_BIG_TEXT_SIZE = 18f;
    public static final float HUGE_TEXT_SIZE = 20f;
    public static final float COLORMAP_SMALL_TEXT_SIZE = 22f;
    public static final float COLORMAP_BIG_TEXT_SIZE = 26f;
    public static final float MAP_MARKER_TEXT_SIZE = 9.8f;
    public static final float CHOICE_COMBO_BOX_TEXT_SIZE = 13.6f;
    public static final float INFORMATION_TEXT_SIZE = 13.0f;
    public static final float NUMBER_PICKER_TEXT_SIZE = 27.0f;
};
