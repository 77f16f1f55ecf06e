package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zallatia.controls.maps.ClusterManager;
import zallatia.controls.maps.GMap;
import zallatia.controls.maps.IClusterItem;
import zallatia.controls.maps.MapAdapter;
import zallatia.controls.maps.MapPointCollection;
import zallatia.data.DataRow;
import zallatia.controls.maps.MapRouteElement;
import zallatia.controls.maps.TouchMapView;
import zallatia.controls.maps.WeekDay;
import zallatia.datasource.DataSource;

import com.google.android.m4b.maps.model.LatLng;

/**
 * The map of the day's route, from the dashboard's 'Mapa tras' button.
 */
public class MapTest extends AreaTest {
    /** Today's three visits are routed from the fix through the directions service on this machine; optimizing (the panel's button, dropped by back, then the menu's configured OptimalizeRoute) reorders them by the shortest way, and saving moves their planned starts (from now on, so late in the day past midnight), which reach the server. */
    @Test
    public void optimizingTheDayRouteReordersTheVisits() throws Exception {
        _host.command("location 50.0700 19.9000");
        _host.command("click Mapa tras");
        _host.command("wait 3");
        _host.command("location 50.0700 19.9000");
        assertTrue(_host.until("Optymalizuj trasę", 10));
        assertEquals(List.of(229001, 229002, 229003), route());
        assertEquals(19.9, findMap(_host.top().getWindow().getDecorView()).getMyLocation().getLongitude(), 1e-6);
        _host.command("click Menu");
        _host.command("click Aktywności");
        assertTrue(_host.until("Wizyty dnia", 10));
        assertTrue(_host.until("Sklep Rynek", 10));
        _host.command("back");
        assertTrue(_host.until("Optymalizuj trasę", 10));
        _host.command("click Optymalizuj trasę");
        assertTrue(_host.until("Zapisz", 10));
        assertEquals(List.of(229002, 229003, 229001), route());
        _host.command("back");
        assertTrue(_host.until("Optymalizuj trasę", 10));
        assertEquals(List.of(229001, 229002, 229003), route());
        _host.command("click Menu");
        _host.command("click Optymalizacja trasy");
        assertTrue(_host.until("Zapisz", 10));
        assertEquals(List.of(229002, 229003, 229001), route());
        _host.command("click Zapisz");
        assertTrue(_host.until("Optymalizuj trasę", 10));
        _host.command("click Menu");
        _host.command("click Podmioty");
        assertEquals(150700, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server(); ResultSet reader = server.createStatement().executeQuery("select CustomerPartyRoleId from dbo_Communication where CommunicationId in (229001, 229002, 229003) order by DatePlannedStart")) {
            List<Integer> visits = new ArrayList<>();
            while (reader.next()) {
                visits.add(reader.getInt(1));
            }
            assertEquals(List.of(229002, 229003, 229001), visits);
        }
    }

    /** The week tab shows the week's visits by their day; the customer whose address has no coordinates is found by the device's geocoder, and stays off the map while the geocoder does not know the address; each weekday is a layer of its own in the layers menu: with the nearby layer off today's visits stay, with today's day off they go. */
    @Test
    public void theWeekTabGeocodesTheAddressWithoutCoordinates() throws Exception {
        _host.command("click Mapa tras");
        assertTrue(_host.until("Optymalizuj trasę", 10));
        // On the week's last day (Saturday) tomorrow's visit is in the next week, which '>' (Button 2) shows.
        boolean lastDay = java.time.LocalDate.now().getDayOfWeek() == java.time.DayOfWeek.SATURDAY;
        _host.command("tap SegmentedButton 1");
        if (lastDay) {
            _host.command("tap Button 2");
        }
        for (int i = 0; i < 60 && !findMap(_host.top().getWindow().getDecorView()).getTouchMapView().getWeekModeOn(); i++) {
            _host.command("wait 1");
        }
        assertTrue(findMap(_host.top().getWindow().getDecorView()).getTouchMapView().getWeekModeOn());
        assertEquals(null, row(229004).getValueAsString("Latitude"));
        _host.command("geocode 50.0720 20.0370 Aleja Róż 1,Kraków");
        _host.command(lastDay ? "tap Button 0" : "tap SegmentedButton 0");
        _host.command(lastDay ? "tap Button 2" : "tap SegmentedButton 1");
        for (int i = 0; i < 60 && (row(229004) == null || row(229004).getValueAsString("Latitude") == null); i++) {
            _host.command("wait 1");
        }
        assertEquals("50.072", row(229004).getValueAsString("Latitude"));
        if (lastDay) {
            _host.command("tap Button 0");
            for (int i = 0; i < 60 && !visible().containsAll(List.of(229001, 229002, 229003)); i++) {
                _host.command("wait 1");
            }
        }
        assertTrue(visible().containsAll(List.of(229001, 229002, 229003)));
        _host.command("tap Button 3");
        _host.command("click W okolicy");
        assertTrue(visible().containsAll(List.of(229001, 229002, 229003)));
        _host.command("click " + todaysLayer());
        assertTrue(Collections.disjoint(visible(), List.of(229001, 229002, 229003)));
    }

    private String todaysLayer() {
        TouchMapView map = findMap(_host.top().getWindow().getDecorView()).getTouchMapView();
        int day = java.time.LocalDate.now().getDayOfWeek().getValue() - 1;
        zallatia.common.Date date = map.getStartDate().clone();
        date.addDays(day);
        for (WeekDay weekDay : map.getDaysOfWeek()) {
            if (weekDay.getId() == -3363 - day) {
                return weekDay.getName() + "  (" + date.getDate() + "." + date.getMonth() + ")";
            }
        }
        return null;
    }

    private List<Integer> visible() {
        List<Integer> result = new ArrayList<>();
        for (DataRow row : findMap(_host.top().getWindow().getDecorView()).getTouchMapView().getVisibleRows()) {
            result.add(row.getValueAsInt("Id"));
        }
        return result;
    }

    /** The action bar's next day ('>') shows tomorrow's route, whose only visit has an address without coordinates that the directions service cannot find: the map refuses the route (once), and the previous day ('<') brings today's back; choosing a day in the map's business filter refreshes the map (RefreshMap) with that day's visits as its route (the Kleparz customers' the day after tomorrow). */
    @Test
    public void theDayFilterRefreshesTheMap() throws Exception {
        _host.command("click Mapa tras");
        assertTrue(_host.until("Optymalizuj trasę", 10));
        assertTrue(row(229004) != null);
        // Each day switch reloads the map and downloads its route in the background: the test waits for the state it
        // checks (a loaded machine takes longer), and for the map's own window before tapping its filter button.
        _host.command("tap Button 3");
        assertTrue(_host.until("Nie można odnaleźć jednego z punktów, trasa nie może być zoptymalizowana dla wybranych klientów.", 60));
        _host.command("click OK");
        _host.command("tap Button 1");
        for (int i = 0; i < 60 && !route().equals(List.of(229001, 229002, 229003)); i++) {
            _host.command("wait 1");
        }
        assertEquals(List.of(229001, 229002, 229003), route());
        assertTrue(_host.until("Optymalizuj trasę", 20));
        // Tomorrow chosen in the date dialog (Button 2), then searched for its visit's customer: today's route stops stay out.
        _host.command("tap Button 2");
        java.time.LocalDate tomorrow = java.time.LocalDate.now().plusDays(1);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TouchMapView map = findMap(_host.top().getWindow().getDecorView()).getTouchMapView();
        for (int i = 0; i < 60 && map.getStartDate().getDate() != tomorrow.getDayOfMonth(); i++) {
            _host.command("wait 1");
        }
        _host.command("search Kiosk");
        _host.command("wait 1");
        assertEquals(List.of(229004), map.getAdapter().getDataSource().getItems().getData().getRows().getFilteredCollection().stream().map(r -> r.getValueAsInt("Id")).collect(java.util.stream.Collectors.toList()));
        _host.command("search ");
        _host.command("tap Button 1");
        for (int i = 0; i < 60 && !route().equals(List.of(229001, 229002, 229003)); i++) {
            _host.command("wait 1");
        }
        // The filter button is the last ImageButton (a bar saying the device's position is unknown may come before it).
        _host.command("tap ImageButton -1");
        _host.command("click Dzień wizyty");
        _host.command("click " + java.time.LocalDate.now().plusDays(2));
        _host.command("click Zastosuj");
        for (int i = 0; i < 60 && !route().equals(List.of(229005, 229006, 229007)); i++) {
            _host.command("wait 1");
        }
        assertEquals(List.of(229005, 229006, 229007), route());
    }

    /** The three Kleparz customers, a few tens of metres apart, are one marker for three once the map is zoomed out a step from its opening view (tapping it centres the map on it) and three markers once zoomed in with the map's + button; tapping one selects its customer. */
    @Test
    public void closeCustomersClusterAtALowZoomAndSplitAtAHighOne() throws Exception {
        _host.command("click Mapa tras");
        assertTrue(_host.until("Optymalizuj trasę", 10));
        _host.command("wait 3");
        _host.command("click \u2212");
        _host.command("wait 1");
        GMap map = findMap(_host.top().getWindow().getDecorView());
        assertTrue(map.getMap().getCameraPosition().zoom < 14);
        List<IClusterItem> markers = kleparz(map);
        assertEquals(1, markers.size());
        assertEquals(3, markers.get(0).getMarkerList().size());
        tap(map, markers.get(0).getMarkerOptions().getPosition());
        assertEquals(markers.get(0).getMarkerOptions().getPosition(), map.getMap().getCameraPosition().target);
        for (int i = 0; i < 5; i++) {
            _host.command("click +");
            _host.command("wait 1");
        }
        markers = kleparz(map);
        assertEquals(3, markers.size());
        for (IClusterItem marker : markers) {
            assertEquals(false, marker.isCluster());
            if (marker.getDataRow().getValueAsInt("Id") == 229006) {
                tap(map, marker.getMarkerOptions().getPosition());
            }
        }
        List<DataRow> selected = ((DataSource) map.getTouchMapView().getAdapter().getDataSource()).getSelectedItems();
        assertEquals(1, selected.size());
        assertEquals("Apteka Kleparz", selected.get(0).getValueAsString("Name"));
    }

    private void tap(GMap map, LatLng position) throws Exception {
        android.graphics.Point point = map.getMap().getProjection().toScreenLocation(position);
        int[] origin = new int[2];
        map.getLocationInWindow(origin);
        _host.command("tap " + (origin[0] + point.x) + " " + (origin[1] + point.y - 10));
        _host.command("wait 1");
    }

    /** The markers on the map that hold the Kleparz customers (229005..229007), each a customer's own or a cluster of them. */
    private List<IClusterItem> kleparz(GMap map) throws Exception {
        java.lang.reflect.Method points = MapAdapter.class.getDeclaredMethod("getMapPointsCollection");
        points.setAccessible(true);
        int zoom = (int) map.getMap().getCameraPosition().zoom;
        List<IClusterItem> result = new ArrayList<>();
        for (ClusterManager layer : ((MapPointCollection) points.invoke(map.getTouchMapView().getAdapter())).getAllLayerManagers().values()) {
            List<IClusterItem> items = layer.isVisible() ? layer.getClusters().get(zoom) : null;
            for (IClusterItem item : items == null ? List.<IClusterItem>of() : items) {
                List<DataRow> rows = item.isCluster() ? item.getDataRowCollection() : Collections.singletonList(item.getDataRow());
                if (rows.stream().anyMatch(row -> row.getValueAsInt("Id") >= 229005 && row.getValueAsInt("Id") <= 229007)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    private DataRow row(int id) throws Exception {
        for (DataRow row : findMap(_host.top().getWindow().getDecorView()).getTouchMapView().getAdapter().getDataSource().getItems().getData().getRows()) {
            if (Integer.valueOf(id).equals(row.getValueAsInt("Id"))) {
                return row;
            }
        }
        return null;
    }

    private List<Integer> route() {
        List<Integer> result = new ArrayList<>();
        for (MapRouteElement element : findMap(_host.top().getWindow().getDecorView()).getTouchMapView().getAdapter().getRoutePoints()) {
            result.add(element._communicationId);
        }
        return result;
    }

    private GMap findMap(View view) {
        if (view instanceof GMap) {
            return (GMap) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GMap map = findMap(((ViewGroup) view).getChildAt(i));
            if (map != null) {
                return map;
            }
        }
        return null;
    }
}
