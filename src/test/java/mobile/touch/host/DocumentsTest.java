package mobile.touch.host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Other documents (issue 19), from the dashboard's "Dokumenty" window: a client and a document definition open the
 * definition's wizard.
 */
public class DocumentsTest extends AreaTest {

    /** The device's database, read beside the app. */
    private Connection device() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + RuntimeEnvironment.getApplication().getDatabasePath("database.db"));
    }

    private static List<String> rows(Connection connection, String query) throws Exception {
        List<String> result = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(query)) {
            while (rows.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rows.getString(i));
                }
                result.add(row.toString());
            }
        }
        return result;
    }

    private void open(String client, String definition) throws Exception {
        _host.command("click Dokumenty");
        _host.command("click " + client);
        _host.command("click " + definition);
    }

    @Test
    public void availabilityCheckRecordsTheInspectedProductsAndUploadsThem() throws Exception {
        open("Market Zielony", "Badanie dostępności");
        _host.command("click Dalej");
        _host.command("click Dalej");
        assertEquals("Nie można przejść dalej bez zbadania przynajmniej jednego produktu.", ShadowToast.getTextOfLatestToast());

        _host.command("click Woda mineralna 1,5 l");
        _host.command("tap TriStateButton 0");
        _host.command("click Sok jabłkowy 1 l");
        _host.command("tap TriStateButton 1");
        _host.command("tap TriStateButton 1");
        _host.command("click Dalej");
        _host.command("click Zapisz");

        String lines = "select l.ProductCatalogEntryId, l.Availability from dbo_AvailabilityCheckDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId"
                + " join dbo_PartySummary ps on ps.PartySummaryId = d.ClientPartySummaryId where d.DocumentDefinitionId = 190001 and ps.PartyRoleId = 190002 order by 1";
        try (Connection device = device()) {
            assertEquals(List.of("190001|1", "190002|0"), rows(device, lines));
        }
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("190001|1", "190002|0"), rows(server, lines));
        }
    }
}
