/*
 * Holds shared layout sizes, text sizes and colours for the file rows; pixel lengths are scaled
 * once through DisplayMeasure when the class loads.
 */
package zallatia.controls.binaryedit;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;

/**
 * Klasa zawierajaca ustawienia widoku
 */
public class ViewSettings {
    /**
     * Rozmiar miniatury fotografii.
     */
    public static final Integer ThumbnailSize = DisplayMeasure.getInstance().scalePixelLength(80);


    /**
     * BinaryRowBuilder passes these straight to Label.setTextSize.
     */
    public static final float DescriptionSize = 12;
    public static final float FileSizeSize = 12;
    /**
     * Limits the file-name label to two lines through setMaxLines.
     */
    public static final int DescriptionLines = 2;

    public static final Integer AnswerSize = DisplayMeasure.getInstance().scalePixelLength(40);

    /**
     * Used for the side padding of the thumbnail and as the width of the gap before the delete
     * button.
     */
    public static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(8);
    public static final int ContentHorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(12);

    public static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(3);
    public static final int TitleHorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(13);

    public static final int HorizontalSpacerColor = CustomColor.VIEW_SETTINGS_HORIZONTAL_SPACER_COLOR;
    public static final int DescriptionColor = CustomColor.VIEW_SETTINGS_DESCRIPTION_COLOR ;
    public static final int FileSizeColor = CustomColor.VIEW_SETTINGS_FILE_SIZE_COLOR ;
}
