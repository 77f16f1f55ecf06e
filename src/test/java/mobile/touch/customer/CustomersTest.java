package mobile.touch.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import mobile.touch.host.AreaTest;
import mobile.touch.host.Host;
import com.google.android.m4b.maps.model.LatLng;
import zallatia.controls.maps.GMap;
import zallatia.data.DataRow;

/**
 * The customers area (stubs/server/seed/15-customers.sql) from the dashboard button "Klienci", as a user drives it.
 */
public class CustomersTest extends AreaTest {
    /** Rows of a query on the app's database (or on the server's store), each row's columns joined by '|'. */
    private static List<String> rows(Connection connection, String sql) throws Exception {
        List<String> result = new ArrayList<>();
        try (ResultSet reader = connection.createStatement().executeQuery(sql)) {
            while (reader.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= reader.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(reader.getString(i));
                }
                result.add(row.toString());
            }
        }
        return result;
    }

    private static List<String> app(String sql) throws Exception {
        try (Connection connection = Host.appDatabase()) {
            return rows(connection, sql);
        }
    }

    private void openList() throws Exception {
        _host.command("click Klienci");
        assertTrue(_host.until("Hurtownia Zorza", 10));
    }

    /** The lack-of-activity filter drops the customer visited two days ago (her only activity); the card's actions call the customer. */
    @Test
    public void listIsFilteredAndTheCardCallsTheCustomer() throws Exception {
        openList();
        _host.command("search Cukiernia");
        assertTrue(_host.until("Cukiernia Wanilia", 30));
        _host.command("tap 29 769");
        _host.command("click Brak aktywności");
        _host.command("click Wybierz");
        assertEquals("Wypełnij wszystkie wymagane pola.", ShadowToast.getTextOfLatestToast());

        _host.command("tap 640 364");
        _host.command("click Aktywność");
        _host.command("type 0 30");
        _host.command("click Wybierz");
        _host.command("click Zastosuj");
        _host.command("search Cukiernia");
        assertFalse(_host.until("Cukiernia Wanilia", 2));
        _host.command("search Delikatesy");
        assertTrue(_host.until("Delikatesy Malwa", 30));
        _host.command("search Hurtownia");

        _host.command("click Hurtownia Zorza");
        assertTrue(_host.until("Wieliczka, Słowackiego 5, 32-020", 10));
        _host.command("click Menu");
        _host.command("click Akcje");
        _host.command("click Zadzwoń");
        assertEquals("tel:12 278 20 20", _host.lastIntent().getDataString());
    }

    /**
     * A new customer whose name breaks the form's validation rule set (a small first letter), with a wrong NIP,
     * is refused with the rule's and the NIP algorithm's messages; corrected, with a payer, it is saved with its name, ids
     * and addresses, and uploaded.
     */
    @Test
    public void newCustomerIsCheckedSavedAndUploaded() throws Exception {
        openList();
        _host.command("click Nowy klient");
        assertTrue(_host.until("Identyfikatory", 10));
        _host.command("type 0 piekarnia Kłos");
        _host.command("type 1 5260250275");
        _host.command("type 3 Długa");
        _host.command("type 4 7");
        _host.command("type 5 31-147");
        _host.command("type 6 Kraków");
        _host.command("type 7 12 555 44 33");
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (2)", 30));
        _host.command("click Formularz zawiera błędy (2)");
        assertTrue(_host.until("Nazwa klienta zaczyna się wielką literą.", 30));
        assertTrue(_host.until("Niepoprawny NIP.", 30));
        _host.command("click Formularz zawiera błędy (2)");

        _host.command("type 0 Piekarnia Kłos");
        _host.command("type 1 5260250274");
        _host.command("pick Płatnik *");
        _host.command("click Hurtownia Zorza");
        _host.command("click Zapisz");
        assertTrue(_host.until("Nowy klient", 10));
        String customer = "select r.Name || '|' || i.Identifier || '|' || g.Address || '|' || t.Number from dbo_PartyRole r join dbo_RegisteredIdentifier i on i.PartyId = r.PartyId"
                + " join dbo_PartyAddress ag on ag.PartyId = r.PartyId and ag.EntityId = 38 join dbo_AddressGeo g on g.AddressGeoId = ag.AddressId"
                + " join dbo_PartyAddress at on at.PartyId = r.PartyId and at.EntityId = 41 join dbo_AddressTelecom t on t.AddressTelecomId = at.AddressId where r.Name = 'Piekarnia Kłos'";
        List<String> expected = app(customer);
        assertEquals(1, expected.size());
        assertTrue(expected.get(0), expected.get(0).startsWith("Piekarnia Kłos|5260250274|") && expected.get(0).contains("Długa 7") && expected.get(0).endsWith("|12 555 44 33"));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, customer));
        }
    }

    /**
     * Delikatesy Malwa's status is changed on the customer form, which logs the change (listed on the card), and changed
     * back in the same visit of the card, which logs the second change too; a fact of hers with too many shelves is refused
     * by its attribute's maximum, then saved with its attributes; all uploaded.
     */
    @Test
    public void statusAndFactAreSavedAndUploaded() throws Exception {
        openList();
        _host.command("click Delikatesy Malwa");
        _host.command("click Menu");
        _host.command("click Edytuj");
        assertTrue(_host.until("Opiekun *", 10));
        _host.command("click Aktywny");
        // The choice offers the customers' statuses only (not the order definitions' 'Aktywna').
        assertFalse(_host.until("Aktywna", 0));
        _host.command("click Zawieszony");
        _host.command("click Zapisz");
        assertTrue(_host.until("Karta klienta", 10));
        assertTrue(_host.until("Zawieszony", 30));
        _host.command("click Menu");
        _host.command("click Edytuj");
        assertTrue(_host.until("Opiekun *", 10));
        _host.command("click Zawieszony");
        _host.command("click Aktywny");
        _host.command("click Zapisz");
        assertTrue(_host.until("Karta klienta", 10));
        _host.command("click Menu");
        _host.command("click Dodaj fakt");
        assertTrue(_host.until("Liczba półek", 10));
        _host.command("type 0 Marka Sowa");
        _host.command("type 1 25");
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        _host.command("click Formularz zawiera błędy (1)");
        assertTrue(_host.until("Wartość nie może być większa niż 20.", 30));
        _host.command("click Formularz zawiera błędy (1)");
        _host.command("type 1 4");
        _host.command("click Zapisz");
        assertTrue(_host.until("Karta klienta", 10));
        _host.command("back");
        _host.command("click Delikatesy Malwa");
        assertTrue(_host.until("Marka Sowa", 10));
        assertTrue(_host.until("Fakty dodatkowe klienta", 30));
        assertTrue(neon.core.component.NeoNComponentObjectMediator.getBitmap(78).getWidth() > 1);
        String status = "select r.StatusId || '|' || l.InitialStatusId || '|' || l.FinalStatusId || '|' || l.ModifierPartyRoleId from dbo_PartyRole r join dbo_PartyRoleStatusLog l on l.PartyRoleId = r.PartyRoleId where r.PartyRoleId = 150002 order by l.InitialStatusId";
        String facts = "select f.AdditionalFactDefinitionId || '|' || b.Value || '|' || n.Value from dbo_AdditionalFactInstance f join dbo_AttributeValue b on b.EntityId = 248 and b.EntityElementId = f.AdditionalFactInstanceId and b.AttributeId = 304051"
                + " join dbo_AttributeValue n on n.EntityId = 248 and n.EntityElementId = f.AdditionalFactInstanceId and n.AttributeId = 304052 where f.ConcernsEntityId = 33 and f.ConcernsEntityElementId = 150002";
        assertEquals(List.of("1|1|304040|1", "1|304040|1|1"), app(status));
        assertEquals(List.of("304050|Marka Sowa|4"), app(facts));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("1|1|304040|1", "1|304040|1|1"), rows(server, status));
            assertEquals(List.of("304050|Marka Sowa|4"), rows(server, facts));
        }
    }

    /** The supplier choice offers only the role types the relationship constraint allows (no person) and never the customer herself; a supplier already assigned to the customer is refused; a new one is saved, listed on the card and uploaded, and so is Hurtownia Zorza's own customer (Kwiaciarnia Róża, whom she now supplies and who may be her payer) as her supplier: the reverse relationship and another type's between the two do not count. */
    @Test
    public void supplierRelationshipIsRefusedTwiceAndAddedOnce() throws Exception {
        openList();
        _host.command("click Delikatesy Malwa");
        assertTrue(_host.until("Dostawca", 10));
        _host.command("click Menu");
        _host.command("click Dodaj dostawcę");
        _host.command("tap ComboBox 0");
        assertTrue(_host.until("Kwiaciarnia Róża", 30));
        assertFalse(_host.until("Anna Kowalska", 0));
        assertFalse(_host.until("Delikatesy Malwa", 0));
        _host.command("click Hurtownia Zorza");
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        _host.command("click Anuluj");
        _host.command("click Anuluj i nie zapisuj");
        _host.command("back");

        _host.command("click Kwiaciarnia Róża");
        assertFalse(_host.until("Dostawca", 5));
        _host.command("click Menu");
        _host.command("click Dodaj dostawcę");
        _host.command("tap ComboBox 0");
        _host.command("click Hurtownia Zorza");
        _host.command("click Zapisz");
        assertTrue(_host.until("Dostawca", 10));
        _host.command("back");

        _host.command("click Hurtownia Zorza");
        _host.command("click Menu");
        _host.command("click Dodaj dostawcę");
        _host.command("tap ComboBox 0");
        _host.command("click Kwiaciarnia Róża");
        _host.command("click Zapisz");
        assertTrue(_host.until("Karta klienta", 10));
        String relationships = "select ClientRoleId || '|' || SupplierRoleId from dbo_PartyRelationship where PartyRelationshipTypeId = 150000 order by ClientRoleId";
        assertEquals(List.of("150000|150001", "150001|150000", "150002|150001"), app(relationships));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("150000|150001", "150001|150000", "150002|150001"), rows(server, relationships));
        }
    }

    /**
     * The customer's attendant, offered as the user where none is kept, is changed to another employee, and its payer
     * (chosen among the customers the payer relationship allows) to another customer; both are saved with the payer's
     * relationship, and uploaded.
     */
    @Test
    public void ownersAreChangedAndUploaded() throws Exception {
        openList();
        _host.command("click Hurtownia Zorza");
        _host.command("click Menu");
        _host.command("click Edytuj");
        assertTrue(_host.until("Opiekun *", 10));
        _host.command("click Jan Nowak");
        _host.command("click Marek Wierzba");
        _host.command("click Delikatesy Malwa");
        assertFalse(_host.until("Anna Kowalska", 2));
        _host.command("click Kwiaciarnia Róża");
        _host.command("click Zapisz");
        assertTrue(_host.until("Karta klienta", 10));
        String owners = "select PartyRoleId || '|' || PartyRoleOwnerTypeId || '|' || AppUserId from dbo_PartyRoleOwner where PartyRoleId = 150001 order by PartyRoleOwnerTypeId";
        String payers = "select ClientRoleId || '|' || SupplierRoleId from dbo_PartyRelationship where PartyRelationshipTypeId = 304030 and ClientRoleId = 150001";
        assertEquals(List.of("150001|150000|150010", "150001|304030|150000"), app(owners));
        assertEquals(List.of("150001|150000"), app(payers));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("150001|150000|150010", "150001|304030|150000"), rows(server, owners));
            assertEquals(List.of("150001|150000"), rows(server, payers));
        }
    }

    /**
     * Customers near me: one fix in Wieliczka is shown at the timeout (with its warning, whose button asks for a new
     * fix: the next one is taken and the warning goes); with the radius chosen as 10 km (and at most 5 customers, counted
     * among this area's customers only) the map holds Hurtownia Zorza and Anna Kowalska. A tap on either's point shows her
     * details with the visit to add (neither has a visit this week), which opens the visit wizard for her; Anna's visit is
     * saved. 'Pokaż' closed the popover, so back from the map returns to the customer list.
     */
    @Test
    public void nearbyMapShowsTheCustomersAroundTheFix() throws Exception {
        openList();
        _host.command("location 49.9880 20.0600");
        _host.command("click Menu");
        _host.command("click W pobliżu");
        assertTrue(_host.until("Promień", 10));
        _host.command("click 3 km");
        _host.command("click 10 km");
        _host.command("click 10");
        _host.command("click 5");
        _host.command("click Pokaż");
        assertTrue(_host.until("Twoje położenie nie zostało określone", 10));
        _host.command("tap ImageButton 0");
        _host.command("location 49.9880 20.0600");
        assertFalse(_host.until("Twoje położenie nie zostało określone", 0));
        GMap map = findMap(_host.top().getWindow().getDecorView());
        zallatia.data.DataRowCollection rows = map.getTouchMapView().getAdapter().getDataSource().getItems().getData().getRows();
        List<Integer> ours = new ArrayList<>();
        for (DataRow row : rows) {
            Integer id = row.getValueAsInt("Id");
            if (id != null && id / 10000 == 15) {
                ours.add(id);
            }
        }
        assertEquals(List.of(150001, 150003), ours);
        assertTrue(rows.size() <= 5);
        assertEquals(ours.size(), rows.size());

        tapPoint(map, rows, 150001);
        assertTrue(_host.until("Hurtownia Zorza", 30));
        _host.command("tap ImageButton 0");
        assertTrue(_host.until("Klient", 10));
        assertEquals(160100, ((mobile.touch.core.activity.ContainerActivity) _host.top()).getContainerId());
        assertTrue(_host.until("Hurtownia Zorza", 30));
        _host.command("click Anuluj");
        _host.command("click Anuluj i nie zapisuj");
        _host.command("back");
        tapPoint(map, rows, 150003);
        assertTrue(_host.until("Anna Kowalska", 30));
        _host.command("tap ImageButton 0");
        assertTrue(_host.until("Klient", 10));
        assertEquals(160100, ((mobile.touch.core.activity.ContainerActivity) _host.top()).getContainerId());
        assertTrue(_host.until("Anna Kowalska", 30));
        _host.command("click Data i czas");
        _host.command("click Ustaw");
        _host.command("click Zapisz");
        assertTrue(_host.until("Anna Kowalska", 10));
        assertEquals(List.of("160001"), app("select CommunicationDefinitionId from dbo_Communication where CustomerPartyRoleId = 150003"));
        _host.command("back");
        _host.command("back");
        assertTrue(_host.until("Nowy klient", 10));
    }

    /** The customer list's 'Na mapie' refuses a list whose customers have no coordinates, and shows the listed ones that have some on the map. */
    @Test
    public void listedCustomersAreShownOnTheMap() throws Exception {
        openList();
        _host.command("search Cukiernia");
        _host.command("click Menu");
        _host.command("click Na mapie");
        assertTrue(_host.until("Nie można wyświetlić mapy - żaden z wybranych podmiotów nie posiada koordynat", 30));
        _host.command("click Anuluj");
        _host.command("search Zorza");
        assertTrue(_host.until("Hurtownia Zorza", 30));
        _host.command("click Menu");
        _host.command("click Na mapie");
        _host.command("wait 3");
        List<String> shown = new ArrayList<>();
        for (DataRow row : findMap(_host.top().getWindow().getDecorView()).getTouchMapView().getAdapter().getDataSource().getItems().getData().getRows()) {
            shown.add(row.getValueAsString("Name"));
        }
        assertEquals(List.of("Hurtownia Zorza"), shown);
    }

    /** Taps the map point of the customer of this id, where the map shows it. */
    private void tapPoint(GMap map, Iterable<DataRow> rows, int id) throws Exception {
        for (DataRow row : rows) {
            if (Integer.valueOf(id).equals(row.getValueAsInt("Id"))) {
                android.graphics.Point point = map.getMap().getProjection().toScreenLocation(new LatLng(row.getValueAsReal("Latitude").doubleValue(), row.getValueAsReal("Longitude").doubleValue()));
                int[] origin = new int[2];
                map.getLocationInWindow(origin);
                _host.command("tap " + (origin[0] + point.x) + " " + (origin[1] + point.y - 10));
            }
        }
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
