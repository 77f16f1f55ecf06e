/*
 * Drives the app from the dashboard's document window through several document wizards with text
 * commands, then checks what was saved. It reads the device's database through the app's own
 * connector (device) and, after a synchronisation, the server's store over JDBC (rows); both join
 * a row's columns with "|", so one expected list serves both checks. The view helpers walk the top
 * window's view tree to read what lists show: row texts, last cells, coloured data rows and
 * editable cells. AreaTest keeps one database for all tests of the class, so documents saved by
 * one test are still there in the next.
 */
package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;

/**
 * Other documents, from the dashboard's "Dokumenty" window: a client and a document definition open the
 * definition's wizard.
 */
public class DocumentsTest extends AreaTest {

    /** Rows of the device's database, read through the app's own connection (a second SQLite library in the process would break its locks). */
    private static List<String> device(String query) throws Exception {
        List<String> result = new ArrayList<>();
        // Each row becomes its fields' strings joined by "|", so a row with 190001 and 1 reads
        // "190001|1".
        IDataReader rows = DataBaseManager.getInstance().getDbManager().getDbConnector().executeReader(query);
        while (rows.read()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < rows.fieldCount(); i++) {
                row.append(i > 0 ? "|" : "").append(rows.getNString(i));
            }
            result.add(row.toString());
        }
        rows.close();
        return result;
    }

    private static List<String> rows(Connection connection, String query) throws Exception {
        List<String> result = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(query)) {
            while (rows.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns count from 1, hence the loop bounds and the separator test on i >
                // 1.
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rows.getString(i));
                }
                result.add(row.toString());
            }
        }
        return result;
    }

    /** The texts of the list row that shows the text, in the row's order. */
    private static List<String> cells(View view, String text) {
        // Depth first: at each group only the texts of its direct TextView children are gathered.
        // The first group whose own texts include the wanted one is returned whole, so a cell
        // inside a nested group is not part of the row. Null means no group shows the text.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof TextView) {
                    texts.add(((TextView) group.getChildAt(i)).getText().toString());
                }
            }
            if (texts.contains(text)) {
                return texts;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                List<String> row = cells(group.getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The last cell of the list row that shows the text (the must-stock column of the product list, the count of a summary row). */
    private static String lastCell(View view, String text) {
        List<String> row = cells(view, text);
        // A row that is found always holds the text, so it is never empty and get(size - 1) cannot
        // fail; only a missing row gives null.
        return row == null ? null : row.get(row.size() - 1);
    }

    /** The rows of the list shown that have a background colour, as "name|colour". */
    private static List<String> coloured(View view) {
        // Descent stops at a MultiRowList and reads its data source, not its views, so a row
        // counts whether or not it is drawn. Only rows whose BackgroundColor is set are listed,
        // with the colour as a signed int; 0xFFC8E6C9 in the assertion is an int literal as well,
        // so both print the same negative number.
        List<String> result = new ArrayList<>();
        if (view instanceof MultiRowList) {
            for (DataRow row : ((MultiRowList) view).getDataSource().getDataRowCollection()) {
                if (row.getValueAsInt("BackgroundColor") != null) {
                    result.add(row.getValueAsString("Name") + "|" + row.getValueAsInt("BackgroundColor"));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(coloured(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    /** The list's cells (FakeTextBox) on the view, in drawing order (a row's cells from left to right). */
    private static List<View> boxes(View view, List<View> into) {
        // Pre-order: a box is added before anything inside it, and the loop condition also stops
        // on views that are not groups.
        if (view instanceof zallatia.controls.textbox.FakeTextBox) {
            into.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            boxes(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /**
     * Precondition: the dashboard is showing. until with a timeout of 0 only looks at the current
     * screen, so the swipe happens only when the definition is not yet in sight.
     */
    private void open(String client, String definition) throws Exception {
        _host.command("click Dokumenty");
        _host.command("click " + client);
        if (!_host.until(definition, 0)) {
            // The definitions' list holds more rows than it shows under its column titles: a finger scrolls it.
            _host.command("swipe 694,700 694,600 694,500 694,400");
        }
        _host.command("click " + definition);
    }

    @Test
    public void availabilityCheckRecordsTheInspectedProductsAndUploadsThem() throws Exception {
        open("Market Zielony", "Badanie dostępności");
        _host.command("click Dalej");
        assertTrue(_host.until("Woda mineralna 1,5 l", 30));
        // The wizard takes no second 'Dalej' within a second of the first (Wizard._nextListener); a busy machine may still be in it.
        for (int i = 0; i < 10 && ShadowToast.getTextOfLatestToast() == null; i++) {
            _host.command("click Dalej");
        }
        assertEquals("Nie można przejść dalej bez zbadania przynajmniej jednego produktu.", ShadowToast.getTextOfLatestToast());

        _host.command("click Woda mineralna 1,5 l");
        // One tap on the water's button and two on the juice's button are stored below as
        // availability 1 and 0; the tea is left alone.
        _host.command("tap TriStateButton 0");
        _host.command("click Sok jabłkowy 1 l");
        _host.command("tap TriStateButton 1");
        _host.command("tap TriStateButton 1");
        _host.command("click Dalej");
        View summary = _host.top().getWindow().getDecorView();
        // Three products: one present, one absent and one not inspected.
        assertEquals(List.of("1", "1", "1"), List.of(lastCell(summary, "Obecne"), lastCell(summary, "Nieobecne"), lastCell(summary, "Niezbadane")));
        _host.command("click Zapisz");

        String lines = "select l.ProductCatalogEntryId, l.Availability from dbo_AvailabilityCheckDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId"
                + " join dbo_PartySummary ps on ps.PartySummaryId = d.ClientPartySummaryId where d.DocumentDefinitionId = 190001 and ps.PartyRoleId = 190002 order by 1";
        // Only the two inspected products get lines; the untouched tea has none.
        assertEquals(List.of("190001|1", "190002|0"), device(lines));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("190001|1", "190002|0"), rows(server, lines));
        }
    }

    @Test
    public void vanStockCountUpdatesTheInventoryAndTheStockListShowsIt() throws Exception {
        open("Market Zielony", "Inwentaryzacja samochodu");
        _host.command("click Dalej");
        _host.command("click Woda mineralna 1,5 l");
        // Cell 1 takes the digits 2 then 0, giving 20; cell 3 takes 5.
        _host.command("tap FakeTextBox 1");
        _host.command("click 2");
        _host.command("click 0");
        _host.command("tap FakeTextBox 3");
        _host.command("click 5");
        _host.command("click Dalej");
        // Counted by their quantities alone, water and juice are present; the tea is not counted.
        View summary = _host.top().getWindow().getDecorView();
        assertEquals(List.of("2", "0", "1"), List.of(lastCell(summary, "Obecne"), lastCell(summary, "Nieobecne"), lastCell(summary, "Niezbadane")));
        _host.command("click Zapisz");

        String stock = "select ProductId, Quantity from dbo_InventoryQuantityVV where InventoryTypeId = 190001 and InventoryEntityElementId = 1 order by 1";
        // The counted quantities, 20 and 5, replace the van inventory's stock as the view shows
        // it.
        assertEquals(List.of("190001|20.0", "190002|5.0"), device(stock));
        _host.command("click Stan magazynu");
        assertTrue(_host.until("Magazyn samochodowy: Woda mineralna 1,5 l", 10));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("190001|20.0", "190002|5.0"), rows(server, stock));
        }
    }

    @Test
    public void amountDocumentsMoveTheCashAndAWithdrawalBeyondItIsRefused() throws Exception {
        String cash = "select Value from dbo_InventoryValueVV where InventoryTypeId = 190002 and InventoryEntityElementId = 1";
        // The balance is read first because earlier tests of the class may have moved the cash
        // already.
        double before = Double.parseDouble(device(cash).get(0));
        open("Market Zielony", "Wypłata z kasy");
        // The cast drops the fraction: a balance of 350.75 asks for 450, still 99.25 over the
        // balance, which the next screen refuses.
        _host.command("type 0 " + (int) (before + 100));
        _host.command("click Dalej");
        assertTrue(_host.until("Przekroczenie salda", 30));
        _host.command("click Wróć");
        _host.command("type 0 200");
        _host.command("click Dalej");
        // The summary shows the balance as it was before this document, formatted with two
        // decimals and a point (Locale.ROOT): 350 reads "350.00".
        assertEquals(List.of("Podsumowanie dokumentu kwotowego", "Kasa:", String.format(java.util.Locale.ROOT, "%.2f", before)),
                cells(_host.top().getWindow().getDecorView(), "Podsumowanie dokumentu kwotowego"));
        _host.command("click Zapisz");
        _host.command("click Wpłata do kasy");
        _host.command("type 0 150");
        _host.command("click Dalej");
        _host.command("click Zapisz");

        // Withdrawal 200 minus deposit 150 leaves the balance 50 lower: 350 becomes 300. The delta
        // absorbs double rounding.
        assertEquals(before - 50, Double.parseDouble(device(cash).get(0)), 0.001);
        // The inventory log stores the withdrawal as -200 and the deposit as +150 against their
        // documents.
        assertEquals(List.of("190003|200.0|-200.0", "190004|150.0|150.0"), device("select d.DocumentDefinitionId, d.GrossValue, l.Value from dbo_Document d"
                + " join dbo_InventoryEntryLog l on l.LockingDocumentId = d.DocumentId where d.DocumentDefinitionId in (190003, 190004) order by 1"));
        // The deposit opens from the documents' list in its window, with its amount.
        _host.command("click Lista dokumentów");
        _host.command("click Wpłata do kasy");
        assertTrue(_host.until("Kwota brutto *", 10) && _host.until("150.00", 30));
        assertEquals(190200, _host.top().getIntent().getIntExtra("containerId", 0));
    }

    @Test
    public void priceReductionRecordsQuantitiesAndAReducedPrice() throws Exception {
        open("Sklep Pod Jaworem", "Przecena");
        _host.command("click Dalej");
        // next() retries the 'Dalej' because a click inside the wizard's guard is dropped; the
        // refusal must come back because nothing is ordered yet.
        assertTrue(next("Nie można przejść dalej bez zamówienia przynajmniej jednego produktu."));
        _host.command("click OK");

        _host.command("click Woda mineralna 1,5 l");
        // Cell 2 is the water's quantity, 6; cell 5 is the juice's quantity, 3.
        _host.command("tap FakeTextBox 2");
        _host.command("click 6");
        _host.command("click Sok jabłkowy 1 l");
        _host.command("tap FakeTextBox 5");
        _host.command("click 3");
        // The price list's price shows before a line is saved; the reduction is the position window's, not typed in the list.
        assertEquals(List.of("Sok jabłkowy 1 l", "szt", "4.00", "", "3"), cells(_host.top().getWindow().getDecorView(), "Sok jabłkowy 1 l"));
        List<View> boxes = boxes(_host.top().getWindow().getDecorView(), new ArrayList<>());
        // Among the drawn cells, counted from 0, cell 5 (the juice quantity just typed) takes
        // input and cell 4, the cell before it, does not.
        assertTrue(!boxes.get(4).isEnabled() && boxes.get(5).isEnabled());
        _host.command("click Menu");
        _host.command("click Wybrane pozycje");
        // The filter 'Wybrane pozycje' keeps the two products with quantities; the one-second wait
        // gives the tea time to show if it were still listed.
        assertTrue(_host.until("Woda mineralna 1,5 l", 30) && !_host.until("Herbata czarna 100 g", 1));
        _host.command("click Dalej");
        _host.command("click Woda mineralna 1,5 l");
        _host.command("type 0 150");
        _host.command("click Zapisz");
        // A reduction of 150 is refused with one form error; 20 is then accepted and shown as
        // "20%".
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        _host.command("type 0 20");
        _host.command("click Zapisz");
        assertTrue(_host.until("20%", 30));
        _host.command("click Zapisz");

        // The water's end price is its start price less the reduction: 2.5 × (1 − 0.20) = 2.0. The
        // juice has no reduction, so both of its prices are 4.0.
        assertEquals(List.of("190001|6.0|20.0|2.5|2.0", "190002|3.0|0.0|4.0|4.0"), device("select l.ProductCatalogEntryId, l.Quantity, l.ReductionPercent, l.StartGrossPrice, l.EndGrossPrice"
                + " from dbo_PriceReductionDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId where d.DocumentDefinitionId = 190005 order by 1"));
    }

    @Test
    public void aReplenishmentOrderIsDerivedFromThePriceReductionWithItsPositions() throws Exception {
        open("Market Zielony", "Przecena");
        _host.command("click Dalej");
        _host.command("click Herbata czarna 100 g");
        // Cell 8 is the tea's quantity, in the list's third row; it is set to 4.
        _host.command("tap FakeTextBox 8");
        _host.command("click 4");
        _host.command("click Dalej");
        _host.command("click Zapisz");
        // The save derives the order to preview, with the price reduction's client; it is left, so the order is made by hand.
        assertTrue(_host.until("Dostawca", 10));
        assertTrue(_host.until("Market Zielony", 30));
        // The preview is cancelled and discarded, so the single row expected below comes from the
        // order generated by hand.
        _host.command("click Anuluj");
        _host.command("click Anuluj i nie zapisuj");
        _host.command("click Lista dokumentów");
        _host.command("click Przecena");
        _host.command("click Dalej");
        assertTrue(next("Generuj dokument"));
        _host.command("click Generuj dokument");
        _host.command("click Zamówienie uzupełniające");
        _host.command("click Zapisz");
        _host.command("click Zamówienie uzupełniające");
        assertEquals(List.of("Herbata czarna 100 g", "4", "szt"), cells(_host.top().getWindow().getDecorView(), "Herbata czarna 100 g").subList(0, 3));

        // One order, with the prices of its price list (the shelf prices, gross) and its value from them.
        String derived = "select d.DocumentDefinitionId, d.StatusId, l.ProductCatalogEntryId, l.Quantity, l.GrossPrice, l.PriceElementId, d.GrossValue from dbo_Document d"
                + " join dbo_Document s on s.DocumentId = d.DerivedFromDocumentId join dbo_PriceReductionDocumentLine pl on pl.DocumentId = s.DocumentId"
                + " join dbo_BasicDocumentLine l on l.DocumentId = d.DocumentId where pl.ProductCatalogEntryId = 190003";
        // The order line is priced at 9.90, so the order's value is 4 × 9.90 = 39.6.
        assertEquals(List.of("190006|190003|190003|4.0|9.90|190003|39.6"), device(derived));
        _host.command("back");
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("190006|190003|190003|4.0|9.90|190003|39.6"), rows(server, derived));
        }
    }

    @Test
    public void aSettlementSpreadsAnEnteredValueOverTheOpenInvoicesAndRefusesMoreThanIsDue() throws Exception {
        open("Market Zielony", "Rozliczenie należności");
        _host.command("click Dalej");
        _host.command("click FV/2/2026");
        _host.command("tap FakeTextBox 5");
        _host.command("click 7");
        _host.command("click 5");
        _host.command("click Dalej");
        // 75 on FV/2/2026 is more than it allows, so moving on is refused until the line is
        // corrected.
        assertTrue(_host.until("Przekroczono dozwolone wartości. Należy skorygować pozycje w dokumencie.", 30));
        _host.command("click Wróć");
        _host.command("tap FakeTextBox 5");
        _host.command("tap ImageKey 2");
        _host.command("tap ImageKey 2");
        _host.command("click 2");
        _host.command("click 5");
        _host.command("click Rozlicz kwotę");
        _host.command("type 0 120");
        _host.command("pick Kolejność");
        _host.command("click Od najstarszych");
        _host.command("click Rozlicz");
        _host.command("click Dalej");
        assertTrue(_host.until("Rozliczone dokumenty", 30));
        _host.command("click Wstecz");
        View list = _host.top().getWindow().getDecorView();
        // 100 + 45 = 145, which is 25 more than the 120 spread oldest first; 25 is the amount
        // typed on FV/2/2026 just before.
        assertEquals(List.of("100", "45"), List.of(lastCell(list, "FV/1/2026"), lastCell(list, "FV/2/2026")));
        _host.command("click Dalej");
        _host.command("click Zapisz");

        String lines = "select l.SettledEntityElementId, l.SettledGrossValue from dbo_SettlementDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId"
                + " where d.DocumentDefinitionId = 190007 order by 1";
        // The stored lines keep the values the list showed, one per settled invoice.
        assertEquals(List.of("190010|100.0", "190011|45.0"), device(lines));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("190010|100.0", "190011|45.0"), rows(server, lines));
        }
    }

    @Test
    public void aShelfAuditWorksOutTheClientsMustStockScopeAndItsCompliance() throws Exception {
        open("Market Zielony", "Audyt asortymentu");
        _host.command("click Dalej");
        View list = _host.top().getWindow().getDecorView();
        // The last column is the must-stock flag: water and tea yes, juice no.
        assertEquals(List.of("Tak", "Nie", "Tak"), List.of(lastCell(list, "Woda mineralna 1,5 l"), lastCell(list, "Sok jabłkowy 1 l"), lastCell(list, "Herbata czarna 100 g")));
        // Only the two must-stock rows carry a background colour, and it is the same for both.
        assertEquals(List.of("Woda mineralna 1,5 l|" + 0xFFC8E6C9, "Herbata czarna 100 g|" + 0xFFC8E6C9), coloured(list));
        _host.command("click Woda mineralna 1,5 l");
        _host.command("tap TriStateButton 0");
        _host.command("click Herbata czarna 100 g");
        // As in the availability check, one tap stores availability 1 and two taps store 0: water
        // is present and tea is absent.
        _host.command("tap TriStateButton 2");
        _host.command("tap TriStateButton 2");
        _host.command("click Dalej");
        View summary = _host.top().getWindow().getDecorView();
        // One compliant product of the two must-stock ones gives 50%.
        assertEquals(List.of("Asortyment obowiązkowy", "50%"), cells(summary, "Asortyment obowiązkowy"));
        _host.command("click Woda mineralna 1,5 l");
        assertTrue(_host.until("Liczba facingów", 30));
        View line = _host.top().getWindow().getDecorView();
        assertEquals(List.of("4", "środkowa"), List.of(lastCell(line, "Liczba facingów"), lastCell(line, "Półka")));
        assertTrue(_host.until("Brak uwag KPI", 30));
        _host.command("back");
        _host.command("click Wróć");
        _host.command("click Dalej");
        _host.command("click Tak");
        _host.command("click Zapisz");

        String lines = "select psl.ProductId, psl.Availability, psl.IsCompliant from dbo_ProductScopeLine psl join dbo_DocumentProductScope dps on dps.ProductScopeId = psl.ProductScopeId"
                + " join dbo_Document d on d.DocumentId = dps.DocumentId where d.DocumentDefinitionId = 190009 order by 1";
        String scope = "select ProductsCount, CompliantProductsCount, CompliantProductsPercentage, IsCompliant from dbo_ProductScope where DocumentDefinitionId = 190009 and ProductScopeTypeId = 190001";
        // Only the must-stock products get scope lines; the juice has none.
        assertEquals(List.of("190001|1|1", "190003|0|0"), device(lines));
        // Scope totals: 2 products, 1 compliant, 50.0 percent, and the scope as a whole is not
        // compliant (0), shown as "Nie" in the saved document.
        assertEquals(List.of("2|1|50.0|0"), device(scope));
        _host.command("click Lista dokumentów");
        _host.command("click Audyt asortymentu");
        View scopes = _host.top().getWindow().getDecorView();
        assertEquals(List.of("Asortyment obowiązkowy", "2", "1", "50", "Nie"), cells(scopes, "Asortyment obowiązkowy"));
        assertEquals(List.of("Tak", "Nie"), List.of(lastCell(scopes, "Woda mineralna 1,5 l"), lastCell(scopes, "Herbata czarna 100 g")));
        _host.command("back");
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("190001|1|1", "190003|0|0"), rows(server, lines));
            assertEquals(List.of("2|1|50.0|0"), rows(server, scope));
        }
    }
}
