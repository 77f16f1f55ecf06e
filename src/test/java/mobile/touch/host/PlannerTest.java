/*
 * Drives the app's planner screen through host commands and checks what it shows, what it stores
 * in the app's database and, after a synchronization, on the server. The view helpers search the
 * top activity's decor view tree. find and text locate a view by class or by exact text, and
 * firstColumn finds the leftmost period header. tapCell and markShown turn a customer's row and a
 * day's column into one window point, 20 px inside both. The planner's data rows are filtered to
 * PartyRoleId 165000 and above, the seeded test customers. NAME_ASCENDING runs the tests in the
 * order of their g5a to g5g prefixes.
 */
package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.planner.PlannerManager;
import zallatia.controls.calendar.views.CalendarView;
import zallatia.controls.calendar.views.ViewMode;
import zallatia.controls.planner.PlannerPeriodViewType;
import zallatia.controls.planner.PlannerView;
import zallatia.controls.planner.cell.PlannerHeaderItem;
import zallatia.data.DataRow;

/**
 * The planner with RAO visit suggestions, from the dashboard's 'Planer' button.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlannerTest extends AreaTest {

    /**
     * Depth-first, pre-order search in child order. It returns the view itself if it has the type,
     * otherwise the first match among its descendants, or null when the tree has none. With
     * several matches, the one reached first in the walk wins.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same walk as find, but the match is a TextView whose whole text equals the string; a partial
     * match does not count. Null comes back when nothing matches, so callers that chain
     * getLocationInWindow throw a NullPointerException if the text is not on screen.
     */
    private static View text(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The left edge of the planner's first period column; how many periods show depends on today's weekday. */
    private static int firstColumn(View view) {
        // Integer.MAX_VALUE is the neutral value for the minimum below, so a subtree with no
        // header item at a positive x leaves it unchanged; a tree with none at all returns
        // MAX_VALUE.
        int x = Integer.MAX_VALUE;
        if (view instanceof PlannerHeaderItem) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The customers' columns have a header item of their own at the left edge.
            return at[0] > 0 ? at[0] : x;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Keeps the smallest x found anywhere below, so headers at 240, 320 and 400 give
                // 240 whatever their depth.
                x = Math.min(x, firstColumn(((ViewGroup) view).getChildAt(i)));
            }
        }
        return x;
    }

    /** Taps the planner's '−' (longer periods), which stands 165 px left of the first period column. */
    private void zoomOut() throws Exception {
        // The point is 165 px left of the first period column at a height of 165 px. With the
        // first column at x 300, this sends 'tap 135 165'.
        _host.command("tap " + (firstColumn(planner()) - 165) + " 165");
    }

    /** Taps the planner's cell of the customer's row and the column of the day. */
    private void tapCell(String customer, LocalDate day) throws Exception {
        // Columns are headed by the day of the month alone, so the 3rd of any month matches the
        // header text '3'. If that number heads more than one column, the one met first in the
        // view tree is used.
        tapCell(customer, String.valueOf(day.getDayOfMonth()));
    }

    /** Taps the planner's cell of the customer's row and the column headed by the text. */
    private void tapCell(String customer, String header) throws Exception {
        // Both arrays get top-left window corners: row from the customer's name view and column
        // from the header's text view.
        int[] row = new int[2];
        int[] column = new int[2];
        text(planner(), customer).getLocationInWindow(row);
        text(planner(), header).getLocationInWindow(column);
        // The tap lands 20 px right of the header's left edge and 20 px below the name's top,
        // inside the cell where row and column cross; a header at x 400 and a name at y 600 give
        // 'tap 420 620'.
        _host.command("tap " + (column[0] + 20) + " " + (row[1] + 20));
    }

    /** Rows of a query, each row's columns joined by '|'. */
    private static List<String> rows(Connection connection, String sql) throws Exception {
        List<String> result = new ArrayList<>();
        // Only column 1 is read, so queries build their '|'-joined text in SQL with || themselves.
        try (ResultSet reader = connection.createStatement().executeQuery(sql)) {
            while (reader.next()) {
                result.add(reader.getString(1));
            }
        }
        return result;
    }

    private static List<String> app(String sql) throws Exception {
        // The connection lives only for this one query and is closed once the rows are read.
        try (Connection connection = Host.appDatabase()) {
            return rows(connection, sql);
        }
    }

    /** Whether the planner's cell of the customer's row and the day's column shows the planned visit's mark (the seeded green icon). */
    private boolean markShown(String customer, LocalDate day) {
        int[] row = new int[2];
        int[] column = new int[2];
        int[] place = new int[2];
        text(planner(), customer).getLocationInWindow(row);
        text(planner(), String.valueOf(day.getDayOfMonth())).getLocationInWindow(column);
        // Breadth-first walk: views are taken from the front of the list and their children
        // appended at the back.
        List<View> open = new ArrayList<>(List.of(planner()));
        while (!open.isEmpty()) {
            View view = open.remove(0);
            view.getLocationInWindow(place);
            // A PlannerCell matches when the point used by tapCell (20 px inside from the header's
            // x and the name's y) lies within its bounds, left and top inclusive, right and bottom
            // exclusive.
            if (view instanceof zallatia.controls.planner.cell.PlannerCell && place[0] <= column[0] + 20 && column[0] + 20 < place[0] + view.getWidth()
                    && place[1] <= row[1] + 20 && row[1] + 20 < place[1] + view.getHeight()) {
                // The cell's private _image field is read by reflection. The mark counts as shown
                // only when its drawable is a BitmapDrawable whose top-left pixel equals
                // 0xff209030 exactly; any other drawable gives false.
                android.widget.ImageView image = org.robolectric.util.ReflectionHelpers.getField(view, "_image");
                return image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                        && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == 0xff209030;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    open.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        // No cell covers the point, for example when the day's column is scrolled out of the
        // planner.
        return false;
    }

    private PlannerView planner() {
        // The search starts again on every call, so it finds whichever planner the top activity
        // holds now, including one rebuilt after a reload.
        return find(_host.top().getWindow().getDecorView(), PlannerView.class);
    }

    /** Each customer row of the planner as 'name|suggestion' (WithSuggestion: 1 open, 2 fulfilled by no visit of the user). */
    private List<String> suggestions() throws Exception {
        List<String> result = new ArrayList<>();
        // Rows keep the data source's order, so the expected lists depend on it; rows below
        // PartyRoleId 165000 are skipped.
        for (DataRow row : planner().getDataSource().getDataRowCollection()) {
            if (row.getValueAsInt("PartyRoleId") >= 165000)
                result.add(row.getValueAsString("Name") + "|" + row.getValueAsInt("WithSuggestion"));
        }
        return result;
    }

    @Test
    public void g5aShowsTheSuggestionsDailyWeeklyAndMonthly() throws Exception {
        _host.command("click Planer");
        assertTrue(_host.until("Sklep Pod Lipami", 10));
        // The planner opens in daily periods before any zoom.
        assertEquals(PlannerPeriodViewType.Daily, planner().getPlannerPeriodViewType());
        assertEquals(List.of("Delikatesy Malwa|1", "Piekarnia Kłos|2", "Sklep Pod Lipami|1"), suggestions());

        // Each zoomOut lengthens the periods one step: Daily, then Weekly, then Monthly. The
        // suggestions must come out the same in monthly view as in daily.
        zoomOut();
        assertEquals(PlannerPeriodViewType.Weekly, planner().getPlannerPeriodViewType());
        zoomOut();
        assertEquals(PlannerPeriodViewType.Monthly, planner().getPlannerPeriodViewType());
        assertEquals(List.of("Delikatesy Malwa|1", "Piekarnia Kłos|2", "Sklep Pod Lipami|1"), suggestions());
        _host.command("back");
    }

    @Test
    public void g5bPlansAVisitFromTheChosenCell() throws Exception {
        // Two days ahead, so the cell is in the future; its column is found by the day-of-month
        // header.
        LocalDate day = LocalDate.now().plusDays(2);
        _host.command("click Planer");
        assertTrue(_host.until("Delikatesy Malwa", 10));
        tapCell("Delikatesy Malwa", day);
        // The tapped cell offers 'Zaplanuj wizytę'; saving returns to the planner, where that
        // option is shown again.
        _host.command("click Zaplanuj wizytę");
        assertTrue(_host.until("Zapisz", 10));
        _host.command("click Zapisz");
        assertTrue(_host.until("Zaplanuj wizytę", 10));

        // Restricted to the seeded customers 165000 to 169999, with only the first 10 characters
        // of DatePlannedStart, so a row reads '165002|' followed by a yyyy-MM-dd date, the form
        // LocalDate.toString gives.
        String visits = "select CustomerPartyRoleId || '|' || substr(DatePlannedStart, 1, 10) from dbo_Communication where CustomerPartyRoleId between 165000 and 169999";
        assertEquals(List.of("165002|" + day), app(visits));
        // The planner reloads its events: the planned visit's cell shows the visit's mark (its IconId's bitmap).
        assertTrue(markShown("Delikatesy Malwa", day));
        _host.command("back");
        // Back on the dashboard, a synchronization and replication follow, and the same query must
        // find the one visit on the server.
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("165002|" + day), rows(server, visits));
        }
    }

    @Test
    public void g5cTheRAOFilterKeepsTheCustomersOfTheChosenAspect() throws Exception {
        _host.command("click Planer");
        assertTrue(_host.until("Sklep Pod Lipami", 10));
        _host.command("tap 29 769");
        // Choosing the aspect 'Spadek sprzedaży' and applying the filter leaves two customers;
        // Delikatesy Malwa is no longer among the rows.
        _host.command("click Sugestie RAO");
        assertTrue(_host.until("Aspekt RAO", 10));
        _host.command("tap 600 156");
        _host.command("click Spadek sprzedaży");
        _host.command("click Wybierz");
        _host.command("click Wybierz");
        _host.command("click Zastosuj");
        assertEquals(List.of("Piekarnia Kłos|2", "Sklep Pod Lipami|1"), suggestions());
        _host.command("back");
    }

    @Test
    public void g5dShowsTheChosenDayAndPeriodInTheCalendar() throws Exception {
        LocalDate day = LocalDate.now().plusDays(2);
        _host.command("click Planer");
        assertTrue(_host.until("Delikatesy Malwa", 10));
        tapCell("Delikatesy Malwa", day);
        _host.command("click Pokaż dzień");
        // Searched in whichever activity is on top after 'Pokaż dzień', that is, the calendar.
        CalendarView calendar = find(_host.top().getWindow().getDecorView(), CalendarView.class);
        assertEquals(ViewMode.DayView, calendar.getViewMode());
        // java.sql.Date.valueOf gives midnight of the day in the JVM's default zone, which must
        // equal the start of the calendar's current range.
        assertEquals(java.sql.Date.valueOf(day).getTime(), calendar.getCurrentViewDateRange()[0].getTime());
        _host.command("back");

        // Back on the planner, one zoomOut switches it to weekly periods, so the first period
        // column now stands for a week.
        zoomOut();
        int[] row = new int[2];
        text(planner(), "Delikatesy Malwa").getLocationInWindow(row);
        // Taps the first period column in Delikatesy Malwa's row, 20 px inside the column's left
        // edge and the name's top.
        _host.command("tap " + (firstColumn(planner()) + 20) + " " + (row[1] + 20));
        // The selected end date is read from the planner manager before the calendar opens, so it
        // reflects the tapped week.
        java.util.Date week = ((PlannerManager) planner().getPlannerManagerProperties()).getSelectedEndDate();
        _host.command("click Pokaż okres");
        calendar = find(_host.top().getWindow().getDecorView(), CalendarView.class);
        assertEquals(ViewMode.WeekView, calendar.getViewMode());
        // The week's end date must lie within the calendar's range, with both bounds inclusive.
        assertTrue(!week.before(calendar.getCurrentViewDateRange()[0]) && !week.after(calendar.getCurrentViewDateRange()[1]));
        _host.command("back");
        // The first back leaves the calendar and the second leaves the planner.
        _host.command("back");
    }

    @Test
    public void g5eTheChosenDayColoursTheCustomersByTheirDistanceFromItsVisits() throws Exception {
        LocalDate day = LocalDate.now().plusDays(2);
        _host.command("click Planer");
        assertTrue(_host.until("Delikatesy Malwa", 10));
        tapCell("Delikatesy Malwa", day);
        _host.command("click Zaplanuj wizytę");
        assertTrue(_host.until("Zapisz", 10));
        _host.command("click Zapisz");
        assertTrue(_host.until("Zaplanuj wizytę", 10));
        // Leaving and reopening the planner makes it load its rows again, with the visit just
        // saved.
        _host.command("back");
        _host.command("click Planer");
        assertTrue(_host.until("Delikatesy Malwa", 10));
        int[] header = new int[2];
        text(planner(), String.valueOf(day.getDayOfMonth())).getLocationInWindow(header);
        // Taps 15 px above the top of the day's header text and 20 px right of its left edge; a
        // header at (400, 200) gives 'tap 420 185'.
        _host.command("tap " + (header[0] + 20) + " " + (header[1] - 15));
        List<String> distances = new ArrayList<>();
        for (DataRow row : planner().getDataSource().getDataRowCollection()) {
            if (row.getValueAsInt("PartyRoleId") >= 165000)
                distances.add(row.getValueAsString("Name") + "|" + row.getValueAsInt("DistanceTypeId") + "|" + row.getValueAsInt("IsPlanned"));
        }
        // The visit planned above: its own customer 0, Poznań (10 km) 1, Gniezno (38 km) 2.
        assertEquals(List.of("Delikatesy Malwa|0|1", "Piekarnia Kłos|2|0", "Sklep Pod Lipami|1|0"), distances);
        _host.command("back");
    }

    @Test
    public void g5fTheRAOFilterByDistanceFillsTheDistanceTableOfThatDay() throws Exception {
        _host.command("click Planer");
        assertTrue(_host.until("Delikatesy Malwa", 10));
        // The column headed 'Dziś' is today's.
        tapCell("Delikatesy Malwa", "Dziś");
        _host.command("click Zaplanuj wizytę");
        assertTrue(_host.until("Zapisz", 10));
        _host.command("click Zapisz");
        assertTrue(_host.until("Zaplanuj wizytę", 10));
        // Today as the suggestion date, the distance filter ticked (55 km); the table is reloaded from the settings that the first apply collected.
        for (int i = 0; i < 2; i++) {
            _host.command("tap 29 769");
            _host.command("click Sugestie RAO");
            assertTrue(_host.until("Aspekt RAO", 10));
            // Only the first pass changes the date and ticks the box; the second pass only chooses
            // and applies.
            if (i == 0) {
                // A suggestion date before today (the filter's minimum) is not taken: the picker sets today and says so.
                _host.command("tap Button 0");
                _host.command("type 2 2020");
                _host.command("click Ustaw");
                // The toast must carry the picker's minimum-date message after the earlier date is
                // set.
                assertEquals("Przekroczono datę minimalną.", ShadowToast.getTextOfLatestToast());
                _host.command("tap CheckBox 0");
            }
            _host.command("click Wybierz");
            _host.command("click Zastosuj");
        }
        // Swarzędz's own visit 0, Poznań (10 km, within a third of 55) 1, Gniezno (38 km, beyond two thirds) 3.
        assertEquals(List.of("165001|1", "165002|0", "165003|3"), app("select PartyRoleId || '|' || DistanceTypeId from PartyDistanceFromRouteTmp where PartyRoleId >= 165000 order by PartyRoleId"));
        _host.command("back");
    }

    @Test
    public void g5gListsTheRAOAspects() throws Exception {
        _host.command("click Planer");
        assertTrue(_host.until("Delikatesy Malwa", 10));
        _host.command("click Aspekty RAO");
        // The RAO aspects window must list 'Brak ekspozycji' within the wait.
        assertTrue(_host.until("Brak ekspozycji", 10));
        // The span of 'Spadek sprzedaży' as seeded (from the server's start: read, not counted from the test's own clock, which may have passed midnight since).
        assertTrue(_host.until(app("select substr(StartDate, 1, 10) || ' - ' || substr(EndDate, 1, 10) from dbo_RAOIndicator where RAOIndicatorId = 165001").get(0), 30));
        _host.command("click Brak ekspozycji");
        // After 'Brak ekspozycji' is clicked, 'Spadek sprzedaży' must still be shown.
        assertTrue(_host.until("Spadek sprzedaży", 30));
        _host.command("back");
    }
}
