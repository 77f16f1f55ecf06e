/*
 * Holds the app's colour palette as static constants in Android's packed ARGB int form, built with
 * Color.rgb, Color.argb, Color.parseColor or plain hex literals. The non-literal values are
 * computed once, when the class is initialised. Beside the colours it keeps two float image alphas
 * and a theme flag taken from Debug.isDebug(). Its one method, addAlpha, gives full opacity to
 * colours whose alpha byte is zero.
 */
package zallatia.common;

import android.graphics.Color;

public class CustomColor {
    /**
     * Kept as a long so that addAlpha can add it to a colour without int overflow before casting
     * back. Its value is alpha byte 0xFF with zero RGB channels.
     */
    private static final long Alpha = 0xFF000000L;
    public static final long AlphaDisabled = 0x80000000;
    /**
     * Alpha byte 1 of 255 with black RGB: almost invisible, but non-zero. A colour with this alpha
     * byte is returned unchanged by addAlpha, because Color.alpha reports 1 rather than 0.
     */
    public static final long TransparentColor = 0x01000000;
    /**
     * Boxed as Integer, unlike most neighbours, so it can be passed straight to addAlpha. That
     * returns it unchanged, because Color.rgb already sets alpha to 0xFF.
     */
    public static final Integer DOCUMENT_ENOUGHT_CONFIRMED_COLOR = Color.rgb(0, 0, 0);
    public static final Integer DOCUMENT_LOW_CONFIRMED_COLOR = Color.rgb(213, 19, 9);

    /**
     * Color.rgb packs 0xFF << 24 | r << 16 | g << 8 | b, so (20, 27, 43) becomes 0xFF141B2B.
     * Values built by a method call are not compile-time constants, so other classes read them at
     * run time.
     */
    public static final int ActionBarBackgroundNormal = Color.rgb(20, 27, 43); // #141B2B
    public static final int ActionBarBackgroundPressed = Color.rgb(71, 98, 117); // #476275

    public static final int ActionBarTabStyleBackground = Color.rgb(20, 27, 43); // #141B2B

    public static final int BusinessQuickFilterPanelColor = Color.WHITE;
    /**
     * A hex literal is a compile-time constant, copied into calling classes when they compile. Its
     * leading FF is the alpha byte, which makes the int negative; that is still a valid opaque
     * colour.
     */
    public static final int BusinessQuickFilterValueColor = 0xFF616161;

    /**
     * Each hue from here to YELLOW comes as three shades: a light background, a darker selection
     * shade and a saturated text colour. For carmine they are 238,224,229, then 226,203,211, then
     * 138,46,78.
     */
    public static final int CARMINE_BG = Color.rgb(238, 224, 229); // #EEE0E5
    public static final int CARMINE_SELECT = Color.rgb(226, 203, 211); // #E2CBD3
    public static final int CARMINE_TEXT = Color.rgb(138, 46, 78); // #8A2E4E
    public static final int CINNABAR_BG = Color.rgb(248, 228, 217); // #F8E4D9
    public static final int CINNABAR_SELECT = Color.rgb(243, 209, 191); // #F3D1BF
    public static final int CINNABAR_TEXT = Color.rgb(208, 73, 0); // #D04900
    public static final int DARK_BLUE_BG = Color.rgb(223, 231, 254); // #DFE7FE
    public static final int DARK_BLUE_SELECT = Color.rgb(206, 216, 244); // #CED8F4
    public static final int DARK_BLUE_TEXT = Color.rgb(53, 67, 105); // #354369
    public static final int BLUE_BG = Color.rgb(217, 234, 246); // #D9EAF6
    public static final int BLUE_SELECT = Color.rgb(191, 219, 239); // #BFDBEF
    public static final int BLUE_TEXT = Color.rgb(0, 112, 192); // #0070C0
    public static final int GREEN_BG = Color.rgb(236, 244, 217); // #ECF4D9
    public static final int GREEN_SELECT = Color.rgb(224, 236, 192); // #E0ECC0
    public static final int GREEN_TEXT = Color.rgb(130, 180, 3); // #82B403
    public static final int INDIGO_BG = Color.rgb(235, 223, 240); // #EBDFF0
    public static final int INDIGO_SELECT = Color.rgb(221, 202, 230); // #DDCAE6
    public static final int INDIGO_TEXT = Color.rgb(119, 43, 154); // #772B9A
    public static final int MALACHITE_BG = Color.rgb(218, 233, 232); // #DAE9E8
    public static final int MALACHITE_SELECT = Color.rgb(192, 217, 216); // #C0D9D8
    public static final int MALACHITE_TEXT = Color.rgb(4, 105, 100); // #046964
    public static final int RED_BG = Color.rgb(246, 217, 217); // #F6D9D9
    public static final int RED_SELECT = Color.rgb(239, 191, 191); // #EFBFBF
    public static final int RED_TEXT = Color.rgb(192, 1, 0); // #C00100
    public static final int TURQUOISE_BG = Color.rgb(224, 236, 193); // #E0ECC1
    public static final int TURQUOISE_SELECT = Color.rgb(203, 223, 204); // #CBDFCC
    public static final int TURQUOISE_TEXT = Color.rgb(48, 128, 51); // #308033
    public static final int YELLOW_BG = Color.rgb(249, 242, 219); // #F9F2DB
    public static final int YELLOW_SELECT = Color.rgb(246, 232, 194); // #F6E8C2
    public static final int YELLOW_TEXT = Color.rgb(218, 165, 13); // #DAA50D;

    public static final int DefaultTableViewBackground = Color.WHITE; // #FFFFFF

    public static final int CLEAR_BUTTON_TEXT_COLOR = Color.WHITE;

    public static final int ContextMenuAdditionalTitleBackgound = Color.rgb(229, 229, 229); // #E5E5E5 ?

    public static final int DarkReplicationSeparatorBottomLineColor = Color.rgb(11, 16, 29); // #0B101D
    public static final int DarkReplicationSeparatorTopLineColor = Color.rgb(54, 66, 85); // #364255

    public static final int DefaultDialogBackground = Color.rgb(242, 243, 244); // #F2F3F4 ?

    public static final int DIVIDER_DRAWABLE_BOTTOM_LINE_COLOR = Color.rgb(255, 255, 255); // #FFFFFF ?

    public static final int FILTERED_COLUMN_COLOR = Color.rgb(255, 235, 178); // #FFEBB2 ?

    public static final int DEFAULT_TEXT_COLOR = Color.rgb(102, 102, 102); // #666666 ?

    public static final int HEADER_TEXT_COLOR = Color.rgb(255, 255, 255); // #FFFFFF ?

    public static final int ErrorBottomBarBackground = Color.rgb(192, 33, 17); // #C02111
    public static final int ErrorBottomBarTopDividerFirstLine = Color.rgb(17, 25, 39); // #111927
    public static final int ErrorBottomBarTopDividerSecondLine = Color.rgb(20, 27, 43); // #141B2B

    public static final int ErrorListBackground = Color.rgb(255, 228, 229); // #FFE4E5
    public static final int ErrorListDividerFirstLine = Color.rgb(176, 74, 111); // #B04A6F
    public static final int ErrorListDividerSecondLine = Color.rgb(255, 202, 219); // #FFCADB

    public static final int ErrorMessageTextColor = Color.rgb(48, 131, 195); // #3083C3

    public static final int ErrorsListDividerLine = Color.rgb(139, 0, 0); //  #8B0000

    /**
     * Same RGB as ActionBarBackgroundNormal and ErrorBottomBarTopDividerSecondLine, but kept as a
     * separate constant, so each can change without affecting the others.
     */
    public static final int FilterBottomBarBackground = Color.rgb(20, 27, 43); // #141B2B
    public static final int FilterBottomBarTopDividerFirstLine = Color.rgb(49, 141, 206); // #318DCE
    public static final int FilterBottomBarTopDividerSecondLine = Color.rgb(49, 141, 206); // #318DCE

    /**
     * Color.argb takes alpha first; 0x66 is 102 of 255, about 40% opacity, over a light blue.
     */
    public static final int HIGHLIGH_COLOR = Color.argb(0x66, 0x33, 0xB5, 0xE5);  // #6633B5E5

    public static final int IncentiveDailyAccompishedMinus = 0xFFD2444B;
    public static final int IncentiveDailyAccompishedPlus = 0xFF82B403;

    public static final int INFORMATION_BAR_TEXT_COLOR = Color.BLACK; // #000000 ?
    public static final int InformationBarBackgroundColor = 0xFFFFF7DE;

    /**
     * parseColor reads #AARRGGBB here. A malformed string would throw IllegalArgumentException
     * during static initialisation, and then the whole class fails to load.
     */
    public static final int KEYBOARD_DARK_SEPARATOR = Color.parseColor("#FF535C6F");
    public static final int KEYBOARD_LIGHT_SEPARATOR = Color.parseColor("#FF242B3C");
    public static final int KEYBOARD_DARK_KEY = Color.parseColor("#FF141B2B");
    public static final int KEYBOARD_DARK_KEY_PRESSED = Color.parseColor("#FF303749");
    public static final int KEYBOARD_LIGHT_KEY = Color.parseColor("#FF636C80");
    /**
     * Reads KEYBOARD_DARK_SEPARATOR, which is set by a run-time call rather than a constant. It
     * works only because that field is declared above; moved above it, this field would get the
     * default 0.
     */
    public static final int KEYBOARD_LIGHT_KEY_PRESSED = CustomColor.KEYBOARD_DARK_SEPARATOR;
    public static final int KEYBOARD_LIGHT_KEY_TEXT_DISABLED = Color.parseColor("#FF818897");
    public static final int KEYBOARD_TOP_PANEL_BACKGROUND = Color.parseColor("#FF969DAC");

    public static final int PLANER_MAP_ITEM_BORDER_COLOR = Color.parseColor("#FFCCD1DA");

    public static final int COMBO_BOX_MULTI_BORDER_COLOR = Color.rgb(137, 137, 137); // #898989
    public static final int COMBO_BOX_MULTI_TOP_PANEL_COLOR = Color.rgb(234, 234, 234); // #EAEAEA

    public static final int KEYBOARD_KEY_TEXT_COLOR = Color.WHITE;
    public static final int LIST_BACKGROUND_COLOR = Color.rgb(242, 243, 244); // #F2F3F4 ?
    public static final int LIST_TEXT_COLOR = Color.rgb(0, 0, 0); // #000000 ?
    public static final int LIST_VALUE_LABEL_TEXT_COLOR = Color.rgb(102, 102, 102); // #666666 ?
    public static final int LIST_BOTTOM_PANEL_BACKGROUND = Color.rgb(44, 62, 97); // #2c3e61
    public static final int LIST_BUTTON_ROW_TEXT_COLOR = Color.BLACK; // #000000 ?
    public static final int LIST_COUNTER_TEXT_COLOR = Color.WHITE;
    public static final int LIST_MARKED_TEXT_COLOR = Color.rgb(255, 255, 255); // #FFFFFF ?
    public static final int LIST_VIEW_ADDRESS_TEXT_COLOR = Color.rgb(102, 102, 102); // #666666 ?
    public static final int LIST_VIEW_HOUR_TEXT_COLOR = Color.rgb(88, 89, 91); // #58595B ?
    public static final int LIST_VIEW_STATUS_TEXT_COLOR = Color.rgb(19, 75, 137); // #134B89 ?
    public static final int NUMBER_PICKER_TEXT_COLOR = Color.BLACK;

    /**
     * Alpha 0xC0 is 192 of 255, about 75% opaque white.
     */
    public static final int VIEW_SHADOW_COLOR = Color.argb(0xC0, 0xFF, 0xFF, 0xFF); // #C0FFFFFF

    public static final int WINDOW_BACKGROUND_COLOR = Color.rgb(26, 36, 52); // #1A2434

    public static final int BARCODE_INFORMATION_MARK_TEXT_COLOR = Color.rgb(112, 193, 255); // #70C1FF ?

    public static final int LIST_SLAVE_ROW_BACKGROUND_COLOR = Color.rgb(224, 224, 224); // #E0E0E0 ?

    public static final int LighGrey = Color.rgb(235, 235, 235); // #EBEBEB ?
    public static final int LightGreyAboutProgramSeparatorBottomLine = Color.rgb(238, 238, 238); // #EEEEEE
    public static final int LightGreyAboutProgramSeparatorLine = Color.rgb(221, 221, 221); // #DDDDDD

    public static final int MARKED_ROW_BACKGROUND_COLOR = Color.rgb(231, 239, 248); // #E7EFF8 ?

    public static final int PRINT_VIEW_BACKGROUND_COLOR = Color.WHITE; // #FFFFFF ?

    public static final int QUICK_FILTER_VIEW_FILTER_NAME_TEXT_COLOR = Color.WHITE; // #FFFFFF ?
    /**
     * Color.LTGRAY is the platform's opaque light grey, 0xFFCCCCCC.
     */
    public static final int QUICK_FILTER_VIEW_FILTER_VALUE_TEXT_COLOR = Color.LTGRAY; // #FFCCCCCC

    public static final int QuickFilterNameColor = Color.rgb(242, 243, 244); // #F2F3F4
    public static final int QuickFilterValueColor = Color.rgb(185, 185, 185); // #B9B9B9

    public static final int RED_TEXT_COLOR = Color.RED; // #FF0000
    public static final int RedTextColor = 0xFFE30F28;

    public static final int SearchViewOldBackgroundColor = Color.rgb(11, 42, 85); // #0B2A55

    public static final int SelectedBackgroundColor = 0xFFDFEDFE;

    public static final int SeriesColorBlack = Color.rgb(0, 0, 0); // #000000 ?

    public static final int SignatureHelperLine = Color.rgb(208, 201, 192); // #D0C9C0 ?
    public static final int SignedByBottomDividerLine = Color.rgb(127, 102, 67); // #7F6643 ?

    public static final int TableViewCellSeparatorColor = Color.rgb(211, 214, 220); // #D3D6DC ?

    /**
     * An alpha of 0xFF makes these fully opaque, the same as Color.rgb with the remaining three
     * bytes.
     */
    public static final int TargetGreen = Color.argb(0xFF, 0x8F, 0xC8, 0x00); // ?
    public static final int TargetRed = Color.argb(0xFF, 0xE8, 0x3D, 0x51); // ?
    public static final int TargetYellow = Color.argb(0xFF, 0xF4, 0xDD, 0x01); // ?

    public static final int TASK_TYPE_SELECT_VIEW_SWITCH_PANEL_BACKGROUND_COLOR = Color.rgb(228, 228, 228); // #E4E4E4 ?

    public static final int TEXT_BLACK_COLOR = Color.BLACK; // #000000 ?

    public static final int TEXT_BOTTOM_BUTTONS_ACTION_BUTTON_TEXT_COLOR = Color.WHITE; // #FFFFFF

    public static final int TEXT_WHITE_COLOR = Color.WHITE; // #FFFFFF ?

    public static final int TEXT_KEY_TEXT_COLOR = Color.WHITE; // #FFFFFF ?

    public static final int VALIDATION_PANEL_BACKGROUND_COLOR = Color.WHITE;

    public static final int WaringListBackground = Color.rgb(255, 252, 233); // #FFFCE9
    public static final int WarningBottomBarBackground = Color.rgb(255, 239, 194); // #FFEFC2
    public static final int WarningBottomBarTopDividerLine = Color.rgb(231, 196, 99); // #E7C463

    public static final int WizardSelectedStepFirstLine = Color.rgb(255, 255, 255); // #FFFFFF ?
    public static final int WizardSelectedStepSecondLine = Color.rgb(255, 255, 255); // #FFFFFF ?

    public static final int WizardSelectedStepYellowLine = 0xFFA47A00; // #A47A00
    public static final int WizardUnselectedStepYellowLine = 0xFFE8C54E; // #E8C54E

    public static final int TEXT_COLOR_BLUE = Color.rgb(26, 105, 170); // #1A69AA
    public static final int LABEL_TEXT_COLOR = Color.rgb(0, 0, 0); // #000000

    public static final int BUTTON_STYLE_BLUE_PRESSED = Color.rgb(255, 255, 255); // #FFFFFF
    public static final int BUTTON_STYLE_BLUE_NORMAL = Color.rgb(255, 255, 255); // #FFFFFF
    public static final int BUTTON_STYLE_BLUE_DISABLED = Color.rgb(81, 89, 103); // #515967 ?

    public static final int BUTTON_STYLE_SILVER_PRESSED = Color.rgb(17, 17, 17); // #111111 ?
    public static final int BUTTON_STYLE_SILVER_NORMAL = Color.rgb(17, 17, 17); // #111111 ?
    public static final int BUTTON_STYLE_SILVER_DISABLED = Color.rgb(183, 187, 195); // #B7BBC3 ?

    public static final int CALENDAR_EVENT_DEFAULT_BACKGROUND_COLOR = Color.rgb(18, 29, 48); // #121D30 ?
    public static final int BUTTON_TEXT_COLOR = Color.WHITE;

    /**
     * A six-digit parseColor string gets alpha FF. The result equals Color.rgb(81, 89, 103), the
     * same value as BUTTON_STYLE_BLUE_DISABLED.
     */
    public static final int DisabledApplyButtonTextColor = Color.parseColor("#515967");
    /**
     * These are view or drawable opacities from 0.0 to 1.0, not packed colours. 0.5f draws an
     * image at half opacity.
     */
    public static final float EnabledImageAlpha = 1.0f;
    public static final float DisabledImageAlpha = 0.5f;

    public static final int COLUMN_DETAIL_DIALOG_INFO_AND_DETAILS_BACKGROUND_COLOR = Color.rgb(222, 237, 254); // #DEEDFE
    public static final int DARK_BLUE_COLOR = 0xFF134B89; // #134B89
    public static final int DEFAULT_AMOUNT_INVENTORY_BALANCE_COLOR = 0xFF164D8A; // #164D8A

    public static final int FILE_DOWNLOAD_VIEW_MESSAGE_TEXT_COLOR = Color.rgb(161, 219, 255); // #A1DBFF
    public static final int LIST_COLUMN_TYPE_SETTINGS_NAME_COLUMN_BACKGROUND_COLOR = Color.rgb(233, 234, 235); // #E9EAEB
    public static final int LIST_COLUMN_TYPE_SETTINGS_NAME_COLUMN_TEXT_COLOR = Color.rgb(19, 75, 137); // #134B89

    public static final int LIST_COLUMN_TYPE_SETTINGS_VALUE_COLUMN_TEXT_COLOR = Color.rgb(0, 0, 0); // #000000
    public static final int LIST_WITH_ADD_BUTTON_SETTINGS_ITEM_DESCRIPTION_TEXT_COLOR = Color.rgb(102, 102, 102); // #666666
    public static final int LIST_WITH_ADD_BUTTON_SETTINGS_ITEM_TITLE_TEXT_COLOR = Color.rgb(0, 0, 0); // #000000
    public static final int LIST_WITH_ADD_BUTTON_SETTINGS_TITLE_TEXT_COLOR = Color.rgb(255, 255, 255); // #FFFFFF
    public static final int MESSAGE_DIALOG_TEXT_COLOR = Color.rgb(0, 0, 0); // #000000
    public static final int PRESENTATION_BINARY_BAG_BACKGROUND_COLOR = Color.rgb(242, 243, 244); // #F2F3F4

    public static final int PROGRESS_BAR_PERCENT_VALUE_TEXT_COLOR = Color.rgb(28, 37, 56); // #1C2538

    public static final int ROW_CREATOR_FIRST_LEVEL_COLOR = Color.rgb(0, 0, 0); // #000000
    public static final int ROW_CREATOR_INDEX_COLUMN_TEXT_COLOR = Color.WHITE;
    public static final int ROW_CREATOR_OTHER_LEVEL_COLOR = Color.rgb(102, 102, 102); // #666666
    public static final int ROW_CREATOR_DEFAULT_TEXT_COLOR = Color.rgb(102, 102, 102); // #666666

    public static final int SEGMENTED_CONTROL_BACKGROUND_COLOR = Color.rgb(18, 29, 49); // #121D31

    public static final int YELLOW_BACKGROUND_DRAWABLE_BACKGROUND_COLOR = Color.rgb(255, 247, 222); // #FFF7DE
    public static final int YELLOW_BACKGROUND_DRAWABLE_FRAME_COLOR = Color.rgb(242, 208, 98); // F2D062

    public static final int FILTER_LIST_ADAPTER_FILTERED_COLUMN_COLOR = Color.rgb(255, 235, 178); // #FFEBB2
    public static final int HORIZONTAL_SPACER_LINE_COLOR = Color.rgb(183, 188, 198); // #B7BCC6

    public static final int INDICATOR_DRAWABLE_DEFAULT_TEXT_COLOR = Color.rgb(255, 255, 255); // #FFFFFF

    public static final int LOGIN_ACTIVITY_INFO_TEXT_COLOR = Color.rgb(255, 255, 255); // #FFFFFF

    public static final int PLANER_SETTINGS_DEFAULT_PLANNER_VIEW_BACKGROUND = Color.rgb(230, 231, 231); // #E6E7E7

    public static final int QUICK_SEARCH_VIEW_BLUE_BOTTOM_LINE_COLOR = Color.rgb(36, 64, 102); // #244066
    public static final int QUICK_SEARCH_VIEW_BLUE_TOP_LINE_COLOR = Color.rgb(4, 17, 34); // #041122

    public static final int QUICK_SEARCH_VIEW_YELLOW_BACKGROUND_COLOR = Color.rgb(255, 235, 178); // #FFEBB2
    public static final int QUICK_SEARCH_VIEW_YELLOW_BOTTOM_LINE_COLOR = Color.rgb(255, 255, 255); // #FFFFFF
    public static final int QUICK_SEARCH_VIEW_YELLOW_TOP_LINE_COLOR = Color.rgb(181, 136, 4); // #B58804

    /**
     * Alpha 0x33 is 51 of 255, about 20% black, so content beneath shows through.
     */
    public static final int ROW_PANEL_SHADOW_COLOR = Color.argb(0x33, 0x00, 0x00, 0x00);
    public static final int ROW_PANEL_SHADOW_LINE_COLOR = Color.rgb(150, 150, 150); // #969696

    public static final int TABLE_CELL_HORIZONTAL_FIRST_COLOR = Color.rgb(183, 188, 198); // #B7BCC6
    public static final int TABLE_CELL_HORIZONTAL_SECOND_COLOR = Color.rgb(255, 255, 255); // #FFFFFF
    public static final int TABLE_CELL_INVALID_BACKGROUND_COLOR = Color.rgb(254, 236, 236); // #FEECEC
    public static final int TABLE_CELL_INVALID_TEXT_COLOR = Color.RED; // #FF0000
    public static final int TABLE_CELL_VALID_TEXT_COLOR = Color.BLACK; // #000000
    public static final int TABLE_CELL_VERTICAL_FIRST_COLOR = Color.rgb(227, 230, 234); // #E3E6EA
    public static final int TABLE_CELL_VERTICAL_SECOND_COLOR = Color.rgb(249, 249, 250); // #F9F9FA

    public static final int TABLE_SETTINGS_SELECTED_ACTION_BAR_TABS_PAGE_TEXT_COLOR = Color.rgb(229, 253, 255); // #E5FDFF
    public static final int TABLE_SETTINGS_UNSELECTED_ACTION_BAR_TABS_PAGE_TEXT_COLOR = Color.rgb(253, 250, 253); // #FDFAFD

    public static final int TOAST_MESSAGE_TEXT_COLOR = Color.rgb(71, 65, 65); // #474141
    public static final int TOAST_MESSAGE_TITLE_TEXT_COLOR = Color.rgb(0, 0, 0); // #000000
    public static final int TOUCH_TODAY_DAY_NAME_TEXT_COLOR = Color.rgb(73, 163, 232); // #49A3E8
    public static final int TOUCH_TODAY_DAY_TEXT_COLOR = Color.rgb(154, 191, 222); // #9ABFDE
    public static final int TOUCH_TODAY_MONTH_NAME_TEXT_COLOR = Color.rgb(255, 255, 255); // #FFFFFF

    public static final int VIEW_SETTINGS_DESCRIPTION_COLOR = Color.rgb(102, 102, 102); // ##666666
    public static final int VIEW_SETTINGS_FILE_SIZE_COLOR = Color.rgb(102, 102, 102); // ##666666
    public static final int VIEW_SETTINGS_HORIZONTAL_SPACER_COLOR = Color.rgb(183, 188, 198); // #B7BCC6

    /**
     * Evaluated once when the class initialises, so it cannot change while the process runs.
     */
    public static final boolean USE_THEME = Debug.isDebug();

    // Colors given without an alpha channel get full opacity.
    public static Integer addAlpha(Integer color) {
        // Stays null when the input is null, so null passes through.
        Integer result = null;
        if (color != null) {
            int alpha = Color.alpha(color);
            // An alpha byte of zero on a non-zero value means the value fits in 0..0x00FFFFFF,
            // i.e. an RGB value with no alpha. Zero itself is excluded and kept as fully
            // transparent black.
            if (alpha == 0 && color != 0) {
                // The sum is done in long and then cast. For example 0x123456 + 0xFF000000L =
                // 0xFF123456, which becomes the negative int for the opaque colour #123456.
                result = (int) (Alpha + color);
            } else {
                // A colour that already has any alpha, such as 0x80FF0000, is kept as is, so
                // partial transparency survives.
                result = color;
            }
        }
        return result;
    }
}
