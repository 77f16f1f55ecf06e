/*
 * Static layout constants shared by the survey screens. They cover pixel lengths scaled through
 * DisplayMeasure, text sizes, colors, binding mappings, length limits and two gradient drawables.
 * All values are computed once when the class initializes, so DisplayMeasure.getInstance must
 * already be able to scale lengths at that point.
 */
package mobile.touch.core.staticcontainers.survey.tools;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import zallatia.controls.DisplayMeasure;
import zallatia.controls.binaryedit.ViewSettings;

import mobile.touch.core.R;

/**
 * Extends ViewSettings, so the inherited constants are available under this class name as well.
 */
public class SurveyViewSettings extends ViewSettings
{
    //Odstęp od prawej ścianki kontrolki dla ikony z menu kontekstowego.
    public static final int PartyRoleContextMenuIconPadding = DisplayMeasure.getInstance().scalePixelLength(10);

    //Odstęp wokół elementów w panelu rozwijanym.
    public static final int ExpandablePanelPadding = DisplayMeasure.getInstance().scalePixelLength(2);

    /**
     * This padding is scaled through DisplayMeasure like the other pixel lengths, so it follows
     * the device density rather than being a raw pixel count.
     */
    public static final int ListIconPadding = DisplayMeasure.getInstance().scalePixelLength(4);

    /**
     * Rozmiar tekstu opisu przejścia do sekcji.
     */
    public static final float GoToDescriptionSize = 12f;

    /**
     * Kolor tekstu opisu przejścia do sekcji.
     */
    public static final int GoToDescriptionColor = Color.rgb(0x66, 0x66, 0x66);

    /**
     * Rozmiar tekstu wymagalności.
     */
    public static final float RequirementTextSize = GoToDescriptionSize;

    /**
     * Odstęp pionowy pomiędzy kolejnymi odpowiedziami w tabeli.
     */
    public static final int VerticalEntryPadding = DisplayMeasure.getInstance().scalePixelLength(8);

    /**
     * Tło strony ankiety.
     */
    public static final int BackgroundColor = Color.rgb(0xF2, 0xF3, 0xF4);

    /**
     * Rozmiar tekstu tytułu.
     */
    public static final float TitleSize = 14.7f;

    /**
     * Kolor tekstu tytułu.
     */
    public static final int TitleColor = Color.rgb(0x00, 0x00, 0x00);

    /**
     * Odstęp etykiety wymagalności.
     */
    public static final int ReqLabelPadding = DisplayMeasure.getInstance().scalePixelLength(7);

    /**
     * Minimalna wysokość wiersza tabeli odpowiedzi.
     */
    public static final int MinRowHeight = DisplayMeasure.getInstance().scalePixelLength(37);

    /**
     * Edycja atrybutu tekstowego.
     */
    public static final int MaxTextValueLength = 500;

    /**
     * MaxTextLines, TextMapping and MaxTextValueLength belong together as the limits and binding
     * name for text attribute editing.
     */
    public static final int MaxTextLines = 3;

    public static final String TextMapping = "TextValue";

    /**
     * Remarks fields have their own mapping name but share the 500-character limit used for text
     * values.
     */
    public static final String RemarksFieldMapping = "Remarks";

    public static final int RemarksMaxLength = 500;

    public static final int VerticalTextValuePadding = DisplayMeasure.getInstance().scalePixelLength(5);

    /**
     * Odstęp pionowy opisu przejścia do sekcji.
     */
    public static final int GoToVerticalPadding = DisplayMeasure.getInstance().scalePixelLength(7);

    /**
     * Kolor tekstu informacji.
     */
    public static final int InformationColor = Color.rgb(0x00, 0x00, 0x00);

    /**
     * Light red fill used to set error cells apart from BackgroundColor.
     */
    public static final int ErrorBackground = Color.rgb(0xFF, 0xE4, 0xE5);

    public static final int ActionIconResId = R.drawable.ico_select;

    public static final int AddressBackground = R.drawable.adres_bg;

    /**
     * The bottom, top and right paddings are each scaled separately and are not symmetric: top is
     * 17 and bottom is 11 before scaling.
     */
    public static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(11);

    public static final int TopPadding = DisplayMeasure.getInstance().scalePixelLength(17);

    public static final int RightPadding = DisplayMeasure.getInstance().scalePixelLength(15);

    /**
     * These begin and end colors are the two stops of both gradient drawables below.
     */
    public static final int DescriptionBackgroundColorBegin = Color.rgb(0xE9, 0xF2, 0xFC);

    public static final int DescriptionBackgroundColorEnd = Color.rgb(0xDA, 0xEC, 0xFF);

    public static final String RequirementText = "*";

    /**
     * This is a single Drawable object shared by every reader of the field, so bounds or state set
     * through one user apply to all of them.
     */
    public static final Drawable DescriptionBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { DescriptionBackgroundColorBegin, DescriptionBackgroundColorEnd });

    /**
     * A separate instance with the same gradient, so changes to it do not touch
     * DescriptionBackground.
     */
    public static final Drawable CardButtonPanelBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM , new int[] { DescriptionBackgroundColorBegin, DescriptionBackgroundColorEnd });
}
