package mobile.touch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.sql.ResultSet;

import mobile.touch.host.AreaTest;
import mobile.touch.host.Host;

/** Sales orders, each job from the dashboard's "Zamówienia" button. */
public class OrdersTest extends AreaTest {

    private Connection app() throws Exception {
        return Host.appDatabase();
    }

    private static String one(Connection connection, String query) throws Exception {
        try (Connection c = connection; ResultSet rows = c.createStatement().executeQuery(query)) {
            return rows.next() ? rows.getString(1) : null;
        }
    }

    private void run(String... commands) throws Exception {
        for (String command : commands) {
            _host.command(command);
        }
    }

    /** A new order for a customer: its header wants the receiver role first, then two lines; it is saved, listed in sight (newest first) and uploaded. */
    @Test
    public void createsAnOrderWithTwoLinesAndUploadsIt() throws Exception {
        run("click Zamówienia", "click Nowe zamówienie", "click Sklep Pod Lipami", "click Zamówienie");
        assertTrue(_host.until("Katalog *", 20));
        run("pick Katalog *", "click Katalog handlowy", "click Dalej");
        assertTrue(next("Formularz zawiera błędy (1)"));
        run("pick Odbiorca *", "click Hurtownia Jantar Sp. z o.o.", "type 0 Dostawa rano", "click Dalej",
                "click Kawa ziarnista 1 kg", "type 0 5", "click Zapisz", "click Cukier biały 1 kg", "type 0 10", "click Zapisz", "click Zapisz");
        assertTrue(_host.until("Sklep Pod Lipami", 20));

        assertEquals("2", one(app(), "select count(*) from dbo_BasicDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId where d.Remarks = 'Dostawa rano'"));
        assertEquals("269.5", one(app(), "select NetValue from dbo_Document where Remarks = 'Dostawa rano'"));
        assertTrue(_host.until(one(app(), "select DocumentNumber from dbo_Document where Remarks = 'Dostawa rano'"), 30));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("2", one(server(), "select count(*) from dbo_BasicDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId where d.Remarks = 'Dostawa rano'"));
    }

    /** The card shows the current status and the lines' prices and rotations (in their threshold's colour) and offers only the statuses the workflow allows from it; a change is saved, listed and uploaded. */
    @Test
    public void changesTheStatusOnlyAlongTheWorkflow() throws Exception {
        run("click Zamówienia", "search ZAM/2024/000", "click ZAM/2024/0002");
        assertTrue(_host.until("Wysłane", 10));
        assertEquals("Zatwierdzone|", texts(zallatia.controls.combobox.ComboBox.class));
        assertEquals("Edytuj|Usuń|Wysłane|Anulowane|", texts(android.widget.Button.class));
        assertTrue(_host.until("12.00", 30));
        assertEquals(0xFF2E7D32, colour(after("wysoka", TextView.class)));
        run("click Wysłane");
        assertTrue(_host.until("Nowe zamówienie", 10));
        assertTrue(_host.until("Wysłane", 30));
        assertEquals("180003", one(app(), "select StatusId from dbo_Document where DocumentId = 180002"));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("180003", one(server(), "select StatusId from dbo_Document where DocumentId = 180002"));
    }

    /** An order opened from its card goes through the wizard again: a third line changes its values; another order is deleted. */
    @Test
    public void editsAnOrderFromItsCardAndDeletesAnother() throws Exception {
        editLines("ZAM/2024/000");
        run("click Herbata czarna 100 szt.", "type 0 3", "click Zapisz", "click Zapisz");
        assertTrue(_host.until("ZAM/2024/0001", 10));
        assertEquals("3", one(app(), "select count(*) from dbo_BasicDocumentLine where DocumentId = 180001"));
        assertEquals("148.0", one(app(), "select NetValue from dbo_Document where DocumentId = 180001"));
        run("click ZAM/2024/0003", "click Usuń");
        assertTrue(_host.until("ZAM/2024/0001", 10));
        assertFalse(_host.until("ZAM/2024/0003", 1));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("0", one(server(), "select count(*) from dbo_Document where DocumentId = 180003"));
        assertEquals("3", one(server(), "select count(*) from dbo_BasicDocumentLine where DocumentId = 180001"));
    }

    /** The order type with multiplication opens its own wizard (chosen by the order's definition), with the grouped product list. */
    @Test
    public void createsAnOrderWithMultiplication() throws Exception {
        run("click Zamówienia", "click Nowe zamówienie", "click Hurtownia Jantar Sp. z o.o.", "click Zamówienie z krotnością");
        assertTrue(_host.until("Katalog handlowy", 20));
        assertEquals(180700, _host.top().getIntent().getIntExtra("containerId", 0));
        assertFalse(_host.until("Promocja", 1));
        run("pick Dostawca", "click Dystrybucja Północ S.A.", "click Dalej", "click Herbata czarna 100 szt.", "type 0 4", "click Zapisz", "click Dalej", "pick Odbiorca *", "click Sklep Pod Lipami", "click Zapisz");
        assertTrue(_host.until("Hurtownia Jantar Sp. z o.o.", 20));
        assertEquals("48.0", one(app(), "select l.NetValue from dbo_BasicDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId where d.DocumentDefinitionId = 180002 and l.Quantity = 4"));
    }

    /** A line's unit, discount and the order's header discount change its prices and values, in the line window, the lines list and as saved. */
    @Test
    public void valuesFollowUnitDiscountsAndVat() throws Exception {
        editLines("ZAM/2024/0001");
        run("click Kawa ziarnista 1 kg", "pick Jednostka", "click karton", "type 2 10");
        assertTrue(_host.until("491.40", 30));
        assertTrue(_host.until("982.80", 30));
        assertTrue(_host.until("226.04", 30));
        run("click Zapisz");
        assertTrue(_host.until("546.00", 30));
        assertTrue(_host.until("671.58", 30));
        run("click Rabat nagłówkowy", "type 0 5");
        assertTrue(_host.until("948.15", 30));
        run("click Zapisz", "click Zapisz");
        assertTrue(_host.until("ZAM/2024/0001", 10));
        assertEquals("546.00|464.10|928.2|1141.69", one(app(), "select NetPrice || '|' || NetPriceAfterDiscount || '|' || NetValueAfterDiscount || '|' || GrossValueAfterDiscount from dbo_BasicDocumentLine where BasicDocumentLineId = 180001"));
        assertEquals("948.15|1163.24", one(app(), "select NetValueAfterDiscount || '|' || GrossValueAfterDiscount from dbo_Document where DocumentId = 180001"));
        // The list (in words too) and the card's header show the order's values after its discounts; the card's lines show theirs in one format.
        assertTrue(_host.until("1,163.24", 30) && _host.until("tysiąc sto sześćdziesiąt trzy złote dwadzieścia cztery grosze", 30));
        run("click ZAM/2024/0001");
        assertTrue(_host.until("928.20", 10) && _host.until("1,141.69", 30));
        assertEquals("948.15", String.valueOf(after("Netto", zallatia.controls.textbox.NumericTextBox.class).getText()));
    }

    /** The line window shows the price list's price read-only; a price typed after the discount gives the line its discount and values. */
    @Test
    public void aPriceTypedAfterTheDiscountGivesTheLineItsDiscount() throws Exception {
        editLines("ZAM/2024/0001");
        run("click Kawa ziarnista 1 kg", "type 3 40");
        assertTrue(_host.until("12.09", 30));
        assertFalse(after("Cena", zallatia.controls.textbox.NumericTextBox.class).isEnabled());
        assertEquals("45.50", String.valueOf(after("Cena", zallatia.controls.textbox.NumericTextBox.class).getText()));
        assertEquals("80.00", String.valueOf(after("Wartość netto", zallatia.controls.textbox.NumericTextBox.class).getText()));
        run("click Zapisz", "click Zapisz");
        assertTrue(_host.until("ZAM/2024/0001", 10));
        assertEquals("40.0|12.09|80.0", one(app(), "select round(NetPriceAfterDiscount, 2) || '|' || round(DiscountPercent, 2) || '|' || round(NetValueAfterDiscount, 2) from dbo_BasicDocumentLine where BasicDocumentLineId = 180001"));
    }

    /**
     * Leaving the lines of an order with multiplication for the header, for Hurtownia Jantar (credit limit 1000 zł, 100 zł of receivables):
     * a tea discount over the 10% maximum of the customer's pricing scope is refused in the line window; coffee (sold in cartons of 12) in
     * a part carton is refused; whole cartons are saved (654 zł). A second such order the same day is blocked with the limit and the excess,
     * which counts the receivables and the customer's other orders of the day.
     */
    @Test
    public void partCartonsMaxDiscountsAndTheCreditLimitBlockLeavingTheLines() throws Exception {
        run("click Zamówienia", "click Nowe zamówienie", "click Hurtownia Jantar Sp. z o.o.", "click Zamówienie z krotnością");
        assertTrue(_host.until("Katalog handlowy", 20));
        run("pick Dostawca", "click Dystrybucja Północ S.A.", "click Dalej", "click Kawa ziarnista 1 kg", "type 0 5", "click Zapisz",
                "click Herbata czarna 100 szt.", "type 0 10", "type 2 15", "click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        run("type 2 10", "click Zapisz", "click Dalej");
        assertTrue(_host.until("Na dokumencie znajdują się produkty w niepełnej jednostce [karton]. Zmodyfikuj ilości przed kontynuacją.", 10));
        run("click Wróć");
        assertFalse(_host.until("Odbiorca *", 1));
        run("click Kawa ziarnista 1 kg", "type 0 12", "click Zapisz", "click Dalej", "pick Odbiorca *", "click Sklep Pod Lipami", "click Zapisz");
        assertTrue(_host.until("Nowe zamówienie", 20));
        String jantar = " from dbo_Document d join dbo_PartySummary ps on ps.PartySummaryId = d.ClientPartySummaryId where d.DocumentDefinitionId = 180002 and ps.PartyRoleId = 180001";
        assertEquals("654.0|10.0", one(app(), "select d.NetValueAfterDiscount || '|' || l.MaxDiscountPercent" + jantar.replace(" where", " join dbo_BasicDocumentLine l on l.DocumentId = d.DocumentId and l.ProductCatalogEntryId = 180002 where") + " and d.NetValue > 500"));
        double today = Double.parseDouble(one(app(), "select sum(d.NetValueAfterDiscount)" + jantar + " and date(d.CreateDate) = date('now')"));
        run("click Nowe zamówienie", "click Hurtownia Jantar Sp. z o.o.", "click Zamówienie z krotnością");
        assertTrue(_host.until("Katalog handlowy", 20));
        run("pick Dostawca", "click Dystrybucja Północ S.A.", "click Dalej", "click Kawa ziarnista 1 kg", "type 0 12", "click Zapisz",
                "click Herbata czarna 100 szt.", "type 0 10", "click Zapisz", "click Dalej");
        String excess = String.format(java.util.Locale.ROOT, "%.2f", 100 + today + 666 - 1000);
        assertTrue(_host.until("Limit kredytowy klienta wynosi 1000.00. Wprowadzenie dokumentu spowoduje przekroczenie dostępnego limitu kredytowego o "
                + excess + ". Kontynuacja nie jest możliwa.", 10));
        run("click OK", "back", "click Tak, usuń", "click Anuluj", "click Anuluj i nie zapisuj");
        assertTrue(_host.until("Zamówienie wg dostawców", 10));
        assertEquals(today, Double.parseDouble(one(app(), "select sum(d.NetValueAfterDiscount)" + jantar + " and date(d.CreateDate) = date('now')")), 0.001);
    }

    /** The line quantity's formula (at most 100) refuses 150 in the line window; 50 is taken. */
    @Test
    public void aLineQuantityOverItsFormulaMaximumIsRefused() throws Exception {
        editLines("ZAM/2024/0001");
        run("click Kawa ziarnista 1 kg", "type 0 150", "click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        assertEquals(180500, _host.top().getIntent().getIntExtra("containerId", 0));
        run("type 0 50", "click Zapisz", "click Zapisz");
        assertTrue(_host.until("ZAM/2024/0001", 10));
        assertEquals("50.0", one(app(), "select Quantity from dbo_BasicDocumentLine where BasicDocumentLineId = 180001"));
    }

    /**
     * A stored tea line of an order with multiplication stands at 15% discount over its 10% maximum: the line is coloured as failing
     * and leaving the lines is refused (nothing saved), back in the lines the failing product shows on its own; lowered to 10% in the
     * line window, the lines are left for the header, and the order is saved and uploaded.
     */
    @Test
    public void aDiscountOverTheLinesMaximumBlocksLeavingTheLines() throws Exception {
        run("click Zamówienia", "search ZAM/2024/0018", "click ZAM/2024/0018", "click Edytuj", "click Dalej");
        assertTrue(_host.until("Herbata czarna 100 szt.", 60));
        run("click Dalej");
        assertTrue(_host.until("Na dokumencie znajdują się produkty, których rabat jest większy niż dopuszczalny rabat maksymalny.", 60));
        run("click Wróć");
        StringBuilder coloured = new StringBuilder();
        List<View> all = new ArrayList<>();
        views(_host.top().getWindow().getDecorView(), all);
        for (View view : all) {
            if (view instanceof zallatia.controls.multirowlist.MultiRowList) {
                for (zallatia.data.DataRow row : ((zallatia.controls.multirowlist.MultiRowList) view).getDataSource().getDataRowCollection()) {
                    coloured.append(row.getValueAsInt("BackgroundColor") == null ? "" : row.getValueAsString("Name") + "|" + row.getValueAsInt("BackgroundColor"));
                }
            }
        }
        assertEquals("Herbata czarna 100 szt.|" + zallatia.common.CustomColor.ErrorListBackground, coloured.toString());
        assertEquals("2.0|15.0", one(app(), "select Quantity || '|' || DiscountPercent from dbo_BasicDocumentLine where BasicDocumentLineId = 182001"));
        assertTrue(_host.until("Herbata czarna 100 szt.", 30));
        run("click Herbata czarna 100 szt.", "type 2 10", "click Zapisz", "click Dalej");
        assertTrue(_host.until("Nagłówek zamówienia", 10));
        assertEquals("21.60", String.valueOf(after("Wartość netto", zallatia.controls.textbox.NumericTextBox.class).getText()));
        run("click Zapisz");
        assertTrue(_host.until("ZAM/2024/0018", 10));
        assertEquals("2.0|10.0", one(app(), "select Quantity || '|' || DiscountPercent from dbo_BasicDocumentLine where BasicDocumentLineId = 182001"));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("2.0|10.0", one(server(), "select Quantity || '|' || DiscountPercent from dbo_BasicDocumentLine where BasicDocumentLineId = 182001"));
    }

    /**
     * Issuing product instances (instance in inventory): leaving the lines of WYE/2024/0001, whose instance SN-183-1 is in no
     * inventory of the issue, is refused with its line coloured, and nothing is saved; WYE/2024/0002, whose instance is in it, leaves
     * its lines for the header, which shows no supplier (an issue from the user's own inventory has none), and is saved with its remarks
     * and line, and uploaded.
     */
    @Test
    public void aProductInstanceNotInTheInventoryIsRefusedAndOneInItIsSaved() throws Exception {
        String refusal = "Wybranych pozycji nie ma już na magazynie.\nAby zapisać dokument należy usunąć niepoprawne pozycje.";
        run("click Zamówienia", "search WYE/2024/0001", "click WYE/2024/0001", "click Edytuj", "click Dalej");
        assertTrue(_host.until("Herbata czarna 100 szt.", 10));
        run("click Dalej");
        assertTrue(_host.until(refusal, 10));
        run("click Wróć");
        assertEquals("SN-183-1|" + zallatia.common.CustomColor.ErrorListBackground + ";SN-183-2|null;", coloured());
        run("back", "click Anuluj", "click Anuluj i nie zapisuj", "back", "search WYE/2024/0002", "click WYE/2024/0002", "click Edytuj", "click Dalej");
        assertTrue(_host.until("Herbata czarna 100 szt.", 10));
        assertTrue(next("Nagłówek zamówienia"));
        assertFalse(_host.until(refusal, 1));
        assertFalse(_host.until("Dostawca *", 0));
        run("type 0 Wydanie SN-183-2", "click Zapisz");
        assertTrue(_host.until("WYE/2024/0002", 20));
        String saved = "select group_concat(ifnull(d.Remarks, '') || '|' || l.ProductInstanceId, ';') from dbo_Document d"
                + " join dbo_BasicDocumentLine l on l.DocumentId = d.DocumentId where d.DocumentId in (183001, 183002) order by d.DocumentId";
        assertEquals("|183001;Wydanie SN-183-2|183002", one(app(), saved));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("|183001;Wydanie SN-183-2|183002", one(server(), saved));
    }

    /** The serial number and background colour of each row of the lists on the top window. */
    private String coloured() {
        StringBuilder coloured = new StringBuilder();
        List<View> all = new ArrayList<>();
        views(_host.top().getWindow().getDecorView(), all);
        for (View view : all) {
            if (view instanceof zallatia.controls.multirowlist.MultiRowList) {
                for (zallatia.data.DataRow row : ((zallatia.controls.multirowlist.MultiRowList) view).getDataSource().getDataRowCollection()) {
                    coloured.append(row.getValueAsString("SerialNumber") + "|" + row.getValueAsInt("BackgroundColor") + ";");
                }
            }
        }
        return coloured.toString();
    }

    /** The order list shows dates (orders' and the documents area's invoices') and values in the device's formats and the gross value in words. */
    @Test
    public void theOrderListFormatsValuesAndSpellsTheGrossValue() throws Exception {
        java.text.DateFormat shortDate = android.text.format.DateFormat.getDateFormat(RuntimeEnvironment.getApplication());
        run("click Zamówienia", "search FV/");
        assertTrue(_host.until("FV/2/2026", 10));
        assertTrue(_host.until(shortDate.format(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-01-10")), 30));
        run("search ZAM/2024/000");
        assertTrue(_host.until("ZAM/2024/0002", 10));
        assertTrue(_host.until("sto czterdzieści siedem złotych sześćdziesiąt groszy", 30));
        assertTrue(_host.until("147.60", 30));
        assertTrue(_host.until(shortDate.format(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-05-07")), 30));
    }

    /** From the list (searched for), ZAM/2024/0001's edit wizard at its third step, the lines. The wizard drops a 'Dalej' within a second of the one before
     *  (Wizard._nextListener), and a busy machine may still be in that second: 'Dalej' is clicked until the step shows. */
    private void editLines(String search) throws Exception {
        run("click Zamówienia", "search " + search, "click ZAM/2024/0001", "click Edytuj");
        for (int i = 0; i < 10 && step() < 2; i++) {
            run("click Dalej");
        }
    }

    /** The step index of the wizard on the top window, or -1 without one. */
    private int step() {
        List<View> all = new ArrayList<>();
        views(_host.top().getWindow().getDecorView(), all);
        for (View view : all) {
            if (view instanceof zallatia.controls.wizard.Wizard) {
                return ((zallatia.controls.wizard.Wizard) view).getCurrentStepIndex();
            }
        }
        return -1;
    }

    /** The texts of the shown views of that type on the top window, each followed by '|'. */
    private String texts(Class<? extends TextView> type) {
        StringBuilder texts = new StringBuilder();
        List<View> all = new ArrayList<>();
        views(_host.top().getWindow().getDecorView(), all);
        for (View view : all) {
            if (type.isInstance(view) && view.isShown()) {
                texts.append(((TextView) view).getText()).append('|');
            }
        }
        return texts.toString();
    }

    /** The views on the top window in drawing order. */
    private static void views(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** The first view of the given type at or after the text view showing text (the field under its label). */
    private <T extends View> T after(String text, Class<T> type) {
        List<View> all = new ArrayList<>();
        views(_host.top().getWindow().getDecorView(), all);
        boolean found = false;
        for (View view : all) {
            found = found || (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())));
            if (found && type.isInstance(view) && view.isShown()) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " at " + text);
    }

    /** The colour a text view shows its text in: the colour of a span over it, or its own. */
    private static int colour(TextView view) {
        CharSequence text = view.getText();
        if (text instanceof Spanned) {
            ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
            if (spans.length > 0) {
                return spans[0].getForegroundColor();
            }
        }
        return view.getCurrentTextColor();
    }

    /**
     * Rules and formulas on the order windows, for a customer without orders: the remarks are required on a first order
     * (DOCQUANTITY of the customer's orders is 0), the header discount stays closed (DOCVALUE under 100 zł), the
     * promotion choice shows on the plain order type, sugar takes no line discount, and the product list computes the
     * gross price and colours a quantity of 10 or more red, one under 10 in the list's own colour (formula columns).
     */
    @Test
    public void rulesAndFormulasChangeWhatTheOrderWindowsShow() throws Exception {
        run("click Zamówienia", "click Nowe zamówienie", "click Delikatesy Nowak", "click Zamówienie");
        assertTrue(_host.until("Katalog *", 20));
        assertTrue(_host.until("Promocja", 30));
        run("pick Katalog *", "click Katalog handlowy", "click Dalej");
        assertTrue(_host.until("Uwagi *", 30));
        run("pick Odbiorca *", "click Sklep Pod Lipami", "click Dalej");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        run("type 0 Wejście od podwórza", "click Dalej");
        assertTrue(_host.until("4.54", 10));
        assertTrue(_host.until("55.97", 30));
        assertFalse(after("Rabat nagłówkowy", View.class).isEnabled());
        run("click Cukier biały 1 kg");
        assertTrue(_host.until("Rabat %", 30));
        assertFalse(after("Rabat %", zallatia.controls.textbox.NumericTextBox.class).isEnabled());
        run("type 0 12", "click Zapisz");
        assertTrue(_host.until("Pozycje", 30));
        assertEquals(0xFFFF0000, colour(after("Cukier biały 1 kg", zallatia.controls.textbox.FakeTextBox.class)));
        run("click Herbata czarna 100 szt.", "type 0 2", "click Zapisz");
        assertTrue(_host.until("Pozycje", 30));
        int tea = colour(after("Herbata czarna 100 szt.", zallatia.controls.textbox.FakeTextBox.class));
        assertTrue(tea != 0xFFFF0000 && tea >>> 24 == 0xFF);
        run("click Zapisz");
        assertTrue(_host.until("Nowe zamówienie", 20));
        assertEquals("Wejście od podwórza|74.4", one(app(), "select d.Remarks || '|' || d.NetValue from dbo_Document d join dbo_PartySummary ps on ps.PartySummaryId = d.ClientPartySummaryId where ps.PartyRoleId = 180004"));
    }
    /**
     * Lines of two suppliers in a new order by suppliers for Delikatesy Nowak (no default supplier): the first line has none, the supplier is
     * then chosen on the header, where a new order takes it, and a line added after takes it; leaving the lines offers each supplier; one
     * opens its own order, and cancelling it gives the lines back, so the choice comes again. The supplier's order is then saved (not before
     * its receiver is chosen) with the supplier's line; the original goes on with its other line and is saved; both are uploaded. The
     * supplier wizard has the order wizards' rules: no promotion on this type, the header discount closed and the remarks required on
     * the customer's first order.
     */
    @Test
    public void splitsAnOrderBySupplierAndCancelRestoresIt() throws Exception {
        run("click Zamówienia", "click Nowe zamówienie", "click Delikatesy Nowak", "click Zamówienie wg dostawców");
        assertTrue(_host.until("Katalog *", 20));
        assertFalse(_host.until("Promocja", 0));
        run("pick Katalog *", "click Katalog handlowy", "click Dalej", "click Herbata czarna 100 szt.", "type 0 2", "click Zapisz");
        assertFalse(after("Rabat nagłówkowy", View.class).isEnabled());
        run("click Dalej");
        assertTrue(_host.until("Uwagi *", 10));
        run("pick Dostawca *", "click Dystrybucja Północ S.A.", "type 0 Dwie dostawy", "click Wstecz", "click Kawa ziarnista 1 kg", "type 0 1", "click Zapisz", "click Dalej");
        assertTrue(_host.until("Dostawca nieokreślony", 10));
        run("click Dystrybucja Północ S.A.");
        assertTrue(_host.until("45.50", 10));
        assertFalse(_host.until("69.50", 1));
        run("back", "click Anuluj i nie zapisuj");
        assertEquals(181950, _host.top().getIntent().getIntExtra("containerId", 0));
        run("back", "click Dalej");
        assertTrue(_host.until("Dostawca nieokreślony", 10));
        run("click Dystrybucja Północ S.A.", "click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        run("pick Odbiorca *", "click Sklep Pod Lipami", "click Zapisz");
        assertTrue(_host.until("Herbata czarna 100 szt.", 10));
        run("click Dalej", "pick Odbiorca *", "click Sklep Pod Lipami", "click Zapisz");
        assertTrue(_host.until("Nowe zamówienie", 20));
        String lines = "select group_concat(line, ';') from (select l.ProductCatalogEntryId || ':' || l.Quantity || ':' || d.NetValue || ':' || ps.PartyRoleId || ':' || d.Remarks line"
                + " from dbo_Document d join dbo_PartySummary c on c.PartySummaryId = d.ClientPartySummaryId join dbo_PartySummary ps on ps.PartySummaryId = d.SupplierPartySummaryId"
                + " join dbo_BasicDocumentLine l on l.DocumentId = d.DocumentId where d.DocumentDefinitionId = 180009 and c.PartyRoleId = 180004 order by l.ProductCatalogEntryId)";
        assertEquals("180001:1.0:45.5:180003:Dwie dostawy;180002:2.0:24.0:180003:Dwie dostawy", one(app(), lines));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("180001:1.0:45.5:180003:Dwie dostawy;180002:2.0:24.0:180003:Dwie dostawy", one(server(), lines));
    }

    /**
     * A new order of the type by suppliers takes the supplier of the customer's latest realized order of that type (the default-supplier
     * algorithm). For a customer without one (Hurtownia Jantar), Zapisz on the header, where the supplier is required, is refused with the
     * field marked until a supplier is chosen there. Both are saved and uploaded with their supplier.
     */
    @Test
    public void aNewOrderTakesTheSupplierOfTheCustomersLastRealizedOrder() throws Exception {
        run("click Zamówienia", "click Nowe zamówienie", "click Sklep Pod Lipami", "click Zamówienie wg dostawców");
        assertTrue(_host.until("Katalog *", 20));
        assertTrue(_host.until("Dystrybucja Północ S.A.", 30));
        run("pick Katalog *", "click Katalog handlowy", "click Dalej", "click Cukier biały 1 kg", "type 0 3", "click Zapisz", "click Dalej",
                "pick Odbiorca *", "click Sklep Pod Lipami", "click Zapisz");
        assertTrue(_host.until("Nowe zamówienie", 20));
        run("click Nowe zamówienie", "click Hurtownia Jantar Sp. z o.o.", "click Zamówienie wg dostawców");
        assertTrue(_host.until("Katalog *", 20));
        run("pick Katalog *", "click Katalog handlowy", "click Dalej", "click Cukier biały 1 kg", "type 0 2", "click Zapisz", "click Dalej",
                "pick Odbiorca *", "click Sklep Pod Lipami", "click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        run("pick Dostawca *", "click Dystrybucja Północ S.A.", "click Zapisz");
        assertTrue(_host.until("Nowe zamówienie", 20));
        String supplier = "select ps.PartyRoleId || ':' || d.NetValue from dbo_Document d join dbo_PartySummary ps on ps.PartySummaryId = d.SupplierPartySummaryId"
                + " join dbo_PartySummary c on c.PartySummaryId = d.ClientPartySummaryId join dbo_BasicDocumentLine l on l.DocumentId = d.DocumentId"
                + " where d.DocumentDefinitionId = 180009 and l.ProductCatalogEntryId = 180003 and c.PartyRoleId = ";
        assertEquals("180003:12.6", one(app(), supplier + 180002));
        assertEquals("180003:8.4", one(app(), supplier + 180001));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("180003:12.6", one(server(), supplier + 180002));
        assertEquals("180003:8.4", one(server(), supplier + 180001));
    }

    /** An order of a chain goes through the split step: the branches sharing its customer's chain get one order each, with the suggested quantities, saved with it and uploaded; a line left not fully split is refused at Zapisz. */
    @Test
    public void splitsAnOrderAmongTheBranchesOfItsChain() throws Exception {
        run("click Zamówienia", "search ZZB/2024/0001", "click ZZB/2024/0001", "click Edytuj", "click Dalej");
        assertTrue(_host.until("Herbata czarna 100 szt.", 20));
        assertTrue(next("Filia Sopot\nul. Morska 2"));
        // Gdańsk's coffee cell typed down to 1 of 2: the line is no longer fully split, saving is refused and nothing saved.
        run("cell 0 0 1", "click Zapisz");
        assertTrue(_host.until("Nie wszystkie pozycje zostały poprawnie rozdzielone.", 10));
        assertEquals("0", one(app(), "select count(*) from dbo_Document where SplitFromDocumentId = 181031"));
        run("click Wróć", "cell 0 0 2", "click Zapisz");
        assertTrue(_host.until("ZZB/2024/0001", 20));
        String split = "select group_concat(ps.PartyRoleId || ':' || d.DocumentDefinitionId || ':' || l.ProductCatalogEntryId || ':' || l.Quantity || ':' || d.NetValue) from dbo_Document d"
                + " join dbo_PartySummary ps on ps.PartySummaryId = d.ClientPartySummaryId join dbo_BasicDocumentLine l on l.DocumentId = d.DocumentId where d.SplitFromDocumentId = 181031";
        assertEquals("181041:180001:180001:2.0:91.0,181042:180001:180002:3.0:36.0", one(app(), split));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("181041:180001:180001:2.0:91.0,181042:180001:180002:3.0:36.0", one(server(), split));
        // Later tests start from the first test's files, so their new rows take the same ids: the split orders leave the store.
        try (Connection store = server()) {
            String orders = "(select DocumentId from dbo_Document where SplitFromDocumentId = 181031)";
            store.createStatement().executeUpdate("delete from dbo_BasicDocumentLine where DocumentId in " + orders);
            store.createStatement().executeUpdate("delete from dbo_DocumentPartySummary where EntityId = 114 and EntityElementId in " + orders);
            store.createStatement().executeUpdate("delete from dbo_Document where DocumentId in " + orders);
        }
    }
}
