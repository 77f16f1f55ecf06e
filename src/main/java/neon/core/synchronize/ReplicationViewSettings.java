/*
 * Holds shared layout sizes, colors and bit masks for the replication view. The sizes are scaled
 * through DisplayMeasure once, when the class is first loaded, so DisplayMeasure must be ready by
 * then. The masks form two flag sets that reuse the same bits. One set has eight menu flags, which
 * ALL_MENUS_ENABLE covers, and the other has seven view flags, which ALL_VIEWS_ENABLED covers.
 */
package neon.core.synchronize;

import android.graphics.Color;

import zallatia.controls.DisplayMeasure;

public class ReplicationViewSettings
{
	public static final int BOTTOM_PANEL_VERTICAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(15);
	public static final int BUTTON_VERTICAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
	public static final int BUTTON_WIDTH = DisplayMeasure.getInstance().scalePixelLength(170);
	public static final int CONTENT_HORIZONTAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(15);
	public static final int ICON_TOP_PADDING = DisplayMeasure.getInstance().scalePixelLength(17);
	public static final int PADDING = DisplayMeasure.getInstance().scalePixelLength(5);
	public static final int PROGRESSBAR_TOP_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
	public static final int PROGRESS_BAR_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(45);
	/**
	 * Color values are plain RGB and are not scaled.
	 */
	public static final int REPLICATION_DATE_COLOR = Color.rgb(128, 128, 185);
	public static final int REPLICATION_DATE_COLOR_AFTER = Color.rgb(138, 172, 30);
	public static final int SYNCH_BOTTOM_PANEL_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(180);
	public static final int TOP_EMPTY_PANEL_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(30);
	public static final int TOP_PANEL_HORIZONTAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(1);
	/**
	 * Equals the OR of all eight MENU_ masks, from bit 0x80 down to 0x01.
	 */
	public static int ALL_MENUS_ENABLE = 0b11111111;
	/**
	 * Equals the OR of the seven view masks, from RECREATE_LABEL_VISIBLE at 0x40 down to
	 * BUTTON_SYNCHRONIZE_ENABLE at 0x01.
	 */
	public static int ALL_VIEWS_ENABLED = 0b01111111;
	public static int MENU_CHANGE_LANGUAGE_ENABLE = 0b10000000;
	public static int MENU_CHANGE_LANGUAGE_VISIBLE = 0b01000000;
	/**
	 * This is the same bit as MENU_CLEAR_DATABASE_VISIBLE, so test it only against a view-flag
	 * value.
	 */
	public static int BUTTON_SYNCHRONIZE_ENABLE = 0b00000001;
	public static int MENU_CLEAR_DATABASE_ENABLE = 0b00000010;
	public static int MENU_CLEAR_DATABASE_VISIBLE = 0b00000001;
	public static int MENU_DATABASE_CHOICE_ENABLE = 0b00001000;
	public static int MENU_DATABASE_CHOICE_VISIBLE = 0b00000100;
	public static int MENU_USER_CHOICE_ENABLE = 0b00100000;
	public static int MENU_USER_CHOICE_VISIBLE = 0b00010000;
	/**
	 * This shares its bit with MENU_USER_CHOICE_ENABLE, just as PROGRESS_PANEL_VISIBLE shares one
	 * with MENU_USER_CHOICE_VISIBLE.
	 */
	public static int PROGRESS_PANEL_ENABLED = 0b00100000;
	public static int PROGRESS_PANEL_VISIBLE = 0b00010000;
	public static int RECREATE_LABEL_VISIBLE = 0b01000000;
	public static int UPDATE_BUTTON_ENABLE = 0b00001000;
	public static int UPDATE_PANEL_ENABLE = 0b00000100;
	public static int UPDATE_PANEL_VISIBLE = 0b00000010;
	public static final String REPLICATION_DATE_FORMAT = "DT";
}
