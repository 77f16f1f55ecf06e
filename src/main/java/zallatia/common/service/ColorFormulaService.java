/*
 * Turns a color value into the color to render. Each of the ten known ids selects a palette of
 * three CustomColor values (text, background, select), and the requested ColorType picks one of
 * them. Any other non-null value passes through unchanged and ignores the ColorType. The chosen
 * value, or null when the input is null, is then handed to CustomColor.addAlpha before it is
 * returned.
 */
package zallatia.common.service;

import android.support.annotation.NonNull;

import zallatia.common.CustomColor;

public class ColorFormulaService
{
    /**
     * These ids serve as switch case labels, so they must stay distinct. A value equal to none of
     * them is treated as a literal color rather than a palette key.
     */
    public static final int BLUE_ID = 28864;
    public static final int CARMINE_ID = 9055822;
    public static final int DARK_BLUE_ID = 3490665;
    public static final int GREEN_ID = 8565763;
    public static final int INDIGO_ID = 7809946;
    public static final int MALACHITE_ID = 289124;
    public static final int RED_ID = 12583168;
    public static final int CINNABAR_ID = 13650176;
    public static final int TURQUOISE_ID = 3178547;
    public static final int YELLOW_ID = 14329101;

    /**
     * Every palette lists text, background and select in that order, matching indexes 0, 1 and 2
     * read by the private getColor.
     */
    private static int[] BLUE = new int[]{CustomColor.BLUE_TEXT, CustomColor.BLUE_BG, CustomColor.BLUE_SELECT};
    private static int[] CARMINE = new int[]{CustomColor.CARMINE_TEXT, CustomColor.CARMINE_BG, CustomColor.CARMINE_SELECT};
    private static int[] CINNABAR = new int[]{CustomColor.CINNABAR_TEXT, CustomColor.CINNABAR_BG, CustomColor.CINNABAR_SELECT};
    private static int[] DARK_BLUE = new int[]{CustomColor.DARK_BLUE_TEXT, CustomColor.DARK_BLUE_BG, CustomColor.DARK_BLUE_SELECT};
    private static int[] GREEN = new int[]{CustomColor.GREEN_TEXT, CustomColor.GREEN_BG, CustomColor.GREEN_SELECT};
    private static int[] INDIGO = new int[]{CustomColor.INDIGO_TEXT, CustomColor.INDIGO_BG, CustomColor.INDIGO_SELECT};
    private static int[] MALACHITE = new int[]{CustomColor.MALACHITE_TEXT, CustomColor.MALACHITE_BG, CustomColor.MALACHITE_SELECT};
    private static int[] RED = new int[]{CustomColor.RED_TEXT, CustomColor.RED_BG, CustomColor.RED_SELECT};
    private static int[] TURQUOISE = new int[]{CustomColor.TURQUOISE_TEXT, CustomColor.TURQUOISE_BG, CustomColor.TURQUOISE_SELECT};
    private static int[] YELLOW = new int[]{CustomColor.YELLOW_TEXT, CustomColor.YELLOW_BG, CustomColor.YELLOW_SELECT};


    /**
     * The null check must come first, because the switch auto-unboxes strongColor. Example:
     * YELLOW_ID with BackgroundColor yields addAlpha(CustomColor.YELLOW_BG), while 5 with any type
     * yields addAlpha(5).
     */
    public static Integer getColor(Integer strongColor, @NonNull ColorFormulaService.ColorType colorType)
    {
        Integer color = null;

        if (strongColor != null)
        {
            switch (strongColor)
            {
                case BLUE_ID:
                {
                    color = getColor(colorType, BLUE);
                    break;
                }

                case CARMINE_ID:
                {
                    color = getColor(colorType, CARMINE);
                    break;
                }

                case DARK_BLUE_ID:
                {
                    color = getColor(colorType, DARK_BLUE);
                    break;
                }

                case GREEN_ID:
                {
                    color = getColor(colorType, GREEN);
                    break;
                }

                case INDIGO_ID:
                {
                    color = getColor(colorType, INDIGO);
                    break;
                }

                case MALACHITE_ID:
                {
                    color = getColor(colorType, MALACHITE);
                    break;
                }

                case RED_ID:
                {
                    color = getColor(colorType, RED);
                    break;
                }

                case CINNABAR_ID:
                {
                    color = getColor(colorType, CINNABAR);
                    break;
                }

                case TURQUOISE_ID:
                {
                    color = getColor(colorType, TURQUOISE);
                    break;
                }

                case YELLOW_ID:
                {
                    color = getColor(colorType, YELLOW);
                    break;
                }

                // Unknown values are kept as they are, so any color not in the table can still be
                // passed straight through.
                default:
                {
                    color = strongColor;
                    break;
                }
            }
        }

        return CustomColor.addAlpha(color);
    }

    /**
     * Both getColor overloads are static and share a name, but their parameter order differs, so
     * the public call inside the switch resolves here.
     */
    private static Integer getColor(@NonNull ColorFormulaService.ColorType colorType, @NonNull int[] result)
    {
        // TextColor reads index 0 and BackgroundColor reads index 1. Every other type, which today
        // is only SelectColor, reads index 2, so a new enum constant would also get the select
        // entry.
        return colorType.equals(ColorType.TextColor) ? result[0] : colorType.equals(ColorType.BackgroundColor) ? result[1] : result[2];
    }


    /**
     * Chooses which entry of a palette the lookup returns.
     */
    public enum ColorType
    {
        TextColor,
        BackgroundColor,
        SelectColor
    }
}
