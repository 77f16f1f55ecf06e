/*
 * Static resource ids and values for the map screens: pins for single and grouped markers, per-day
 * pins for the map and the list, selection markers, menu and toast icons, and the route colour and
 * sizes. Every field is set at class initialization, and the last one also goes through
 * DisplayMeasure.
 */
package zallatia.controls.maps;

import android.graphics.Color;

import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;

/**
 * Drawables, colours and sizes used on the maps.
 */
public class MapSettings
{
	/**
	 * Drawables for single markers; which pin a marker gets isn't decided here.
	 */
	public static final int DEFAULT_PIN = R.drawable.pin_mapa_domyslny;
	public static final int HOME_PIN = R.drawable.pin_mapa_dom;
	public static final int NEARBY_PIN = R.drawable.pin_mapa_wokolicy;
	public static final int VISITED_PIN = R.drawable.pin_mapa_checked;
	public static final int REJECTED_PIN = R.drawable.pin_mapa_negative;
	public static final int IN_PROGRESS_VISIT_PIN = R.drawable.pin_mapa_progress;
	public static final int VISIT_EMPTY_PIN = R.drawable.pin_mapa_pusty;
	public static final int RAO_SUGGESTED_PIN = R.drawable.pin_mapa_sugerowani;
	public static final int NOT_ASSIGNMENT = R.drawable.mapa_nieprzypisany;
	public static final int CLIENT_CONTEXT_PIN = R.drawable.pin_orange_mapa;
	public static final int CLIENT_CONTEXT_VISIT_PIN = R.drawable.pin_orange_mapa_pusty;
	public static final int CURRENT_LOCATION = R.drawable.aktualna_lokalizacja;

	/**
	 * Variants for markers that stand for a group of points.
	 */
	public static final int CLIENT_CONTEXT_PIN_GROUP = R.drawable.pin_orange_gruppen;
	public static final int VISIT_PIN_GROUP = R.drawable.mapy_pin_blue_gruppen;
	public static final int BROWN_PIN_GROUP = R.drawable.mapy_pin_brown_gruppen;
	public static final int RAO_SUGGESTED_PIN_GROUP = R.drawable.mapy_pin_purple_gruppen;

	/**
	 * Seven map pins, one per day from Monday to Sunday, in the order of the names.
	 */
	public static final int MONDAY_MAP_PIN = R.drawable.mapy_pin_mapa_pn;
	public static final int TUESDAY_MAP_PIN = R.drawable.mapy_pin_mapa_wt;
	public static final int WEDNESDAY_MAP_PIN = R.drawable.mapy_pin_mapa_sr;
	public static final int THURSDAY_MAP_PIN = R.drawable.mapy_pin_mapa_czw;
	public static final int FRIDAY_MAP_PIN = R.drawable.mapy_pin_mapa_pt;
	public static final int SATURDAY_MAP_PIN = R.drawable.mapy_pin_mapa_sb;
	public static final int SUNDAY_MAP_PIN = R.drawable.mapy_pin_mapa_nd;

	/**
	 * The same seven days in group form.
	 */
	public static final int MONDAY_MAP_PIN_GROUP = R.drawable.mapy_pin_mapa_pn_grupa;
	public static final int TUESDAY_MAP_PIN_GROUP = R.drawable.mapy_pin_mapa_wt_grupa;
	public static final int WEDNESDAY_MAP_PIN_GROUP = R.drawable.mapy_pin_mapa_sr_grupa;
	public static final int THURSDAY_MAP_PIN_GROUP = R.drawable.mapy_pin_mapa_czw_grupa;
	public static final int FRIDAY_MAP_PIN_GROUP = R.drawable.mapy_pin_mapa_pt_grupa;
	public static final int SATURDAY_MAP_PIN_GROUP = R.drawable.mapy_pin_mapa_sb_grupa;
	public static final int SUNDAY_MAP_PIN_GROUP = R.drawable.mapy_pin_mapa_nd_grupa;

	/**
	 * Per-day pins for list rows, separate from the map pins above.
	 */
	public static final int MONDAY_LIST_PIN = R.drawable.mapy_pin_lista_pn;
	public static final int TUESDAY_LIST_PIN = R.drawable.mapy_pin_lista_wt;
	public static final int WEDNESDAY_LIST_PIN = R.drawable.mapy_pin_lista_sr;
	public static final int THURSDAY_LIST_PIN = R.drawable.mapy_pin_lista_czw;
	public static final int FRIDAY_LIST_PIN = R.drawable.mapy_pin_lista_pt;
	public static final int SATURDAY_LIST_PIN = R.drawable.mapy_pin_lista_sb;
	public static final int SUNDAY_LIST_PIN = R.drawable.mapy_pin_lista_nd;

	/**
	 * Further list pins beside the per-day ones.
	 */
	public static final int NEARBY_LIST_PIN = R.drawable.mapy_pin_lista_w_okolicy;
	public static final int SUGGESTED_LIST_PIN = R.drawable.mapy_pin_lista_sugerowani;
	public static final int ROUTE_LIST_PIN = R.drawable.mapy_pin_lista_trasa;
	public static final int FROM_LIST_LIST_PIN = R.drawable.mapy_pin_lista_z_listy;

	/**
	 * Drawables for a marker's selected and unselected look.
	 */
	public static final int MAP_MARKER_SELECTED = R.drawable.maps_checked;
	public static final int MAP_MARKER_UNSELECTED = R.drawable.maps_unchecked;

	/**
	 * Menu and action bar icons for the map screens.
	 */
	public static final int MAP_SETTINGS_MENU_ICON = R.drawable.actionbar_ustawienia_mapy;
	public static final int MAP_SETTINGS_ACTIVITIES_ICON = R.drawable.mapy_aktywnosci;
	public static final int MAP_SETTINGS_NEARBY_CLIENTS_ICON = R.drawable.actionbar_widoczni_klienci;
	public static final int MAP_SETTINGS_DAY_ICON = R.drawable.dzien_czas;
	public static final int MAP_SETTINGS_WEEK_ICON = R.drawable.tydzien_czas;
	public static final int MAP_LAYERS_MENU_ICON = R.drawable.mapy_lista_klientow;
	public static final int MAP_MULTICHOICE_MENU_ICON = R.drawable.maps_menu_multichoice;
	public static final int MAP_DATE_MENU_ICON = R.drawable.ikona_dnia_actionbar;
	public static final int MAP_PREV_DATE_ICON = R.drawable.prev_actionbar;
	public static final int MAP_NEXT_DATE_ICON = R.drawable.next_actionbar;

	/**
	 * Icon and background drawable for the route-optimised toast.
	 */
	public static final int ROUTE_OPTIMALIZED_TOAST_ICON = R.drawable.trasa_zoptymalizowana;
	public static final int ROUTE_OPTIMALIZED_TOAST_BACKGROUND = R.drawable.toast;

	/**
	 * Alpha 200 of 255 makes the route about 78% opaque, so map detail under the line stays
	 * faintly visible; RGB 0,112,255 is a blue.
	 */
	public static final int ROUTE_COLOR = Color.argb(200, 0, 112, 255);
	/**
	 * A plain number; no scaling is applied here.
	 */
	public static final int MARKER_DIGIT_TEXT_SIZE = 11;
	/**
	 * 50 is scaled through DisplayMeasure once, when the class is first initialized, so
	 * DisplayMeasure must be usable by then.
	 */
	public static final int MAP_CENTER_BOUNDS_PADDING = DisplayMeasure.getInstance().scalePixelLength(50);
}
