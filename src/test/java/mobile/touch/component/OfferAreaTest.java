/*
 * Robolectric UI tests of the offer area that drive the app through text commands sent to _host
 * (click, type, tap, pick, search, back, wait). Each test checks the screen on top by its
 * containerId intent extra and checks for text with until, asserting true where the text must
 * appear and false, often with a small bound, where it must not. All tests but the catalog one
 * back out, tap 'Synchronizacja', call replicate and query the server() store over JDBC for what
 * was uploaded. The helpers addToCart, newContract and settle replay fixed command sequences, and
 * shelfIcons counts drawn images in a view tree.
 */
package mobile.touch.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import mobile.touch.host.AreaTest;
import mobile.touch.host.Host;

/**
 * The offer area from the dashboard's "Oferta" button: product catalog and card, shopping cart, offer presentations, consumer promotions, budgets, sales promotions on an order.
 */
public class OfferAreaTest extends AreaTest {

    /** The catalog lists the entries of catalog 200001; a product's card leads to its KPI, its history for a customer and its instances. */
    @Test
    public void catalogOpensTheProductCardWithItsKpiHistoryAndInstances() throws Exception {
        _host.command("click Oferta");
        assertTrue(_host.until("Czekolada gorzka 100 g", 10));
        _host.command("click Herbata czarna 100 szt.");
        // getIntExtra falls back to 0, so a screen opened without a containerId extra fails this
        // check.
        assertEquals(171, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Herbata ekspresowa", 10));

        _host.command("click KPI");
        assertTrue(_host.until("37", 10));
        _host.command("back");
        _host.command("click Historia");
        _host.command("click Sklep Pod Lipą");
        assertTrue(_host.until("20", 10));
        // Counts drawn images only inside list rows of the whole window: two for this customer's
        // history, and none for the other customer's at 337.
        assertEquals(2, shelfIcons(_host.top().getWindow().getDecorView(), false));
        // A 0 wait bound makes this a check that 1362 is not on screen.
        assertTrue(!_host.until("1362", 0));
        _host.command("back");
        _host.command("click Market Bursztyn");
        assertTrue(_host.until("5", 10));
        assertEquals(0, shelfIcons(_host.top().getWindow().getDecorView(), false));
        _host.command("back");
        _host.command("back");

        _host.command("click Egzemplarze");
        _host.command("click SN-1002");
        assertEquals(1588, _host.top().getIntent().getIntExtra("containerId", 0));
        // Opening an instance and then its product card must land on the same card screen (171) as
        // from the catalog.
        _host.command("click Karta produktu");
        assertEquals(171, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Herbata ekspresowa", 10));
    }

    /** The icons drawn in the rows of the lists shown (a history's yes or no on the shelf). */
    private static int shelfIcons(View view, boolean inList) {
        // An ImageView counts only when a ListView lies above it (or the caller passed true) and
        // it has a drawable.
        if (view instanceof ImageView) {
            return inList && ((ImageView) view).getDrawable() != null ? 1 : 0;
        }
        int icons = 0;
        // The instanceof test in the loop condition makes any other non-group view count 0; once
        // inList is true it stays true for the whole subtree.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            icons += shelfIcons(((ViewGroup) view).getChildAt(i), inList || view instanceof ListView);
        }
        return icons;
    }

    /** Products go to the cart from their cards, a quantity of 0 is refused by the add window and not saved, one is removed, the cart is cleared; a new cart becomes an order (the orders area's wizard applies it) and is emptied; the order uploads with its lines' VAT. */
    @Test
    public void shoppingCartCollectsProductsAndBecomesAnOrder() throws Exception {
        _host.command("click Oferta");
        // The first cart gets tea 3 and coffee 2, then chocolate with quantity 0, which the add
        // window refuses and which is cancelled unsaved.
        addToCart("Herbata czarna 100 szt.", "3");
        addToCart("Kawa ziarnista 1 kg", "2");
        _host.command("click Czekolada gorzka 100 g");
        _host.command("click Do koszyka");
        _host.command("type 0 0");
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 10));
        _host.command("back");
        _host.command("click Anuluj i nie zapisuj");
        _host.command("back");
        // Tea is added again with 4, and the cart at 378 is expected to show a 4.
        addToCart("Herbata czarna 100 szt.", "4");
        _host.command("click Koszyk");
        assertEquals(1670, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("4", 10));
        assertTrue(_host.until("Kawa ziarnista 1 kg", 30));
        // The refused chocolate must not be in the cart.
        assertTrue(!_host.until("Czekolada gorzka 100 g", 1));
        _host.command("click Kawa ziarnista 1 kg");
        _host.command("click Usuń z koszyka");
        assertTrue(!_host.until("Kawa ziarnista 1 kg", 2));
        // Clearing empties the cart, which shows as the list's no-items text.
        _host.command("click Wyczyść");
        assertTrue(_host.until("Brak elementów do wyświetlenia", 10));
        _host.command("back");

        // A second cart, coffee 2 and tea 3, is turned into an order through the cart's 'Zamów'
        // action.
        addToCart("Kawa ziarnista 1 kg", "2");
        addToCart("Herbata czarna 100 szt.", "3");
        _host.command("click Koszyk");
        _host.command("click Zamów");
        _host.command("click Sklep Pod Lipami");
        _host.command("type 0 koszyka");
        _host.command("click Zamówienie z koszyka");
        // The order wizard opens (180400); after 'Zapisz' the cart screen (1670) is back and
        // empty.
        assertEquals(180400, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Katalog podstawowy", 20));
        _host.command("click Dalej");
        _host.command("pick Odbiorca *");
        _host.command("click Hurtownia Jantar Sp. z o.o.");
        _host.command("click Dalej");
        assertTrue(_host.until("Herbata czarna 100 szt.", 10));
        _host.command("click Zapisz");
        assertEquals(1670, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Brak elementów do wyświetlenia", 10));
        for (int i = 0; i < 2; i++) {
            _host.command("back");
        }
        _host.command("click Synchronizacja");
        _host.replicate();
        // Reads the uploaded lines of definition-200001 documents for entries 200001 to 200003,
        // with the server's cart element count on each row. Exactly two rows must come back, with
        // quantities 2 and 3 as in the second cart, and a zero count shows the cart was emptied.
        // The prices carry 23 % VAT: 52.0 × 1.23 = 63.96, and 14.5 × 1.23 = 17.835, which is
        // stored as 17.84 as the 0.001 tolerance checks.
        try (Connection store = server(); ResultSet rows = store.createStatement().executeQuery("select l.ProductCatalogEntryId, l.Quantity, (select count(*) from dbo_ShoppingCartElement), l.NetPrice, l.GrossPrice from dbo_BasicDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId where d.DocumentDefinitionId = 200001 and l.ProductCatalogEntryId between 200001 and 200003 order by l.ProductCatalogEntryId")) {
            assertTrue(rows.next());
            assertEquals(200001, rows.getInt(1));
            assertEquals(2.0, rows.getDouble(2), 0.0);
            assertEquals(0, rows.getInt(3));
            assertEquals(52.0, rows.getDouble(4), 0.0);
            assertEquals(63.96, rows.getDouble(5), 0.001);
            assertTrue(rows.next());
            assertEquals(200002, rows.getInt(1));
            assertEquals(3.0, rows.getDouble(2), 0.0);
            assertEquals(14.5, rows.getDouble(4), 0.0);
            assertEquals(17.84, rows.getDouble(5), 0.001);
            assertTrue(!rows.next());
        }
    }

    /**
     * Opens a product from the current list, types the quantity into field 0, saves and goes back;
     * callers must be on a screen that lists the product.
     */
    private void addToCart(String product, String quantity) throws Exception {
        _host.command("click " + product);
        _host.command("click Do koszyka");
        _host.command("type 0 " + quantity);
        _host.command("click Zapisz");
        _host.command("back");
    }

    /** A customer's presentation is read with its time logged, reviewed (products and content filter) and set done, which its list then shows; a survey presentation without a survey is refused and logs no time; both reach the server. */
    @Test
    public void offerPresentationIsReadReviewedAndDoneWithItsTimeLogged() throws Exception {
        _host.command("click Oferta");
        _host.command("click Prezentacje");
        _host.command("click Sklep Pod Lipą");
        _host.command("click Nowości sezonu");
        // The presentation's screen (200012) must show its content before the preview is opened.
        assertEquals(200012, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Nowe produkty w katalogu", 10));
        _host.command("click Podgląd");
        assertTrue(_host.until("Czekolada gorzka 100 g", 10));
        _host.command("click Aktualne");
        _host.command("click Planowane");
        assertTrue(_host.until("Planowane", 30));
        _host.command("back");
        // Lets time pass before the presentation is marked done, so the logged time is positive as
        // the final query requires (TotalTimeSpent > 0, EndDate > StartDate).
        _host.command("wait 1");
        _host.command("click Zrealizowana");
        _host.command("click Zakończ");
        assertEquals(200011, _host.top().getIntent().getIntExtra("containerId", 0));
        // Back on the customer's presentation list (200011), the done presentation shows 'tak'.
        assertTrue(_host.until("tak", 10));

        // The survey presentation without a survey shows a notice, and after OK the list (200011)
        // stays on top.
        _host.command("click Ankieta półki");
        assertTrue(_host.until("Brak poprzedniego wykonania ankiety.", 10));
        _host.command("click OK");
        assertEquals(200011, _host.top().getIntent().getIntExtra("containerId", 0));

        for (int i = 0; i < 4; i++) {
            _host.command("back");
        }
        _host.command("click Synchronizacja");
        _host.replicate();
        // One row means presentation 200001 uploaded with positive time. It must be compliant,
        // have exactly one closed time log for entity 598 equal to its total time, and have no
        // open log (null EndDate) for that entity, which covers the refused survey presentation.
        try (Connection store = server(); ResultSet rows = store.createStatement().executeQuery("select op.IsCompliant, (select count(*) from dbo_UserActivityTimeLog where EntityId = 598 and EntityElementId = 200001 and CommunicationId = 200001 and EndDate > StartDate and ActivityTime = op.TotalTimeSpent), (select count(*) from dbo_UserActivityTimeLog where EntityId = 598 and EndDate is null) from dbo_OfferPresentation op where op.OfferPresentationId = 200001 and op.TotalTimeSpent > 0")) {
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(1));
            assertEquals(1, rows.getInt(2));
            assertEquals(0, rows.getInt(3));
        }
    }

    /** Contracts are set up for a customer in the wizard (a missing date and a second contract of a once-only definition refused), shown on their card with their products, and uploaded. */
    @Test
    public void consumerPromotionContractsAreSetUpShownAndUploaded() throws Exception {
        _host.command("click Oferta");
        _host.command("click Umowy");
        _host.command("click Sklep Pod Lipą");
        _host.command("click Nowa umowa");
        _host.command("click Ekspozycja kawy");
        // With only the first date set, saving is refused with one error. The second date is then
        // set with 28 typed into field 1, and saving succeeds and returns to the contract list
        // (200015).
        _host.command("tap Button 0");
        _host.command("click Ustaw");
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        _host.command("tap Button 1");
        _host.command("type 1 28");
        _host.command("click Ustaw");
        _host.command("click Zapisz");
        assertEquals(200015, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Ekspozycja kawy", 10));

        // A second 'Ekspozycja kawy' for the same customer is refused even with both dates set,
        // and is then cancelled without saving.
        _host.command("click Nowa umowa");
        _host.command("click Ekspozycja kawy");
        _host.command("tap Button 0");
        _host.command("click Ustaw");
        _host.command("tap Button 1");
        _host.command("click Ustaw");
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        _host.command("click Anuluj");
        _host.command("click Anuluj i nie zapisuj");
        _host.command("back");
        // 'Gazetka herbat' saves, and the list shows it with the status text 'Nowa'.
        _host.command("click Nowa umowa");
        _host.command("click Gazetka herbat");
        _host.command("tap Button 0");
        _host.command("click Ustaw");
        _host.command("tap Button 1");
        _host.command("click Ustaw");
        _host.command("click Zapisz");
        assertTrue(_host.until("Gazetka herbat", 10));
        assertTrue(_host.until("Nowa", 30));

        // The contract card (479) lists its products; tapping the first ImageView opens the
        // product card (171).
        _host.command("click Ekspozycja kawy");
        assertEquals(479, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Półka z kawą przy kasie", 10));
        assertTrue(_host.until("Produkty w ekspozycji", 30));
        _host.command("tap ImageView 0");
        assertEquals(171, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Kawa arabica", 10));
        for (int i = 0; i < 6; i++) {
            _host.command("back");
        }
        _host.command("click Synchronizacja");
        _host.replicate();
        // Exactly two contracts for client 200001 upload, ordered by name and both with status
        // 200001. 'Ekspozycja kawy' has one promotion object, and no third row means the refused
        // duplicate was never saved.
        try (Connection store = server(); ResultSet rows = store.createStatement().executeQuery("select cp.Name, (select count(*) from dbo_ConsumerPromotionObject o where o.EntityId = 222 and o.EntityElementId = cp.ConsumerPromotionId), cp.StatusId from dbo_ConsumerPromotion cp where cp.ClientPartyRoleId = 200001 order by cp.Name")) {
            assertTrue(rows.next());
            assertEquals("Ekspozycja kawy", rows.getString(1));
            assertEquals(1, rows.getInt(2));
            assertEquals(200001, rows.getInt(3));
            assertTrue(rows.next());
            assertEquals("Gazetka herbat", rows.getString(1));
            assertEquals(200001, rows.getInt(3));
            assertTrue(!rows.next());
        }
    }

    /** A contract takes its planned cost from the type's budget and logs it; a second one over what remains is refused; the budget list, its log and the log's contract are shown; the log uploads. */
    @Test
    public void budgetsTakeContractCostsAndRefuseTheOneOverTheBudget() throws Exception {
        _host.command("click Oferta");
        _host.command("click Umowy");
        _host.command("click Market Bursztyn");
        // newContract sets both dates and saves, and the list (200015) shows that the first
        // contract succeeded.
        newContract("Regał promocyjny");
        assertEquals(200015, _host.top().getIntent().getIntExtra("containerId", 0));
        newContract("Wyspa promocyjna");
        // The second contract's cost is over what the budget has left, so a warning appears and OK
        // leaves its editor (200017) open; the contract is then cancelled and must be absent from
        // the list.
        assertTrue(_host.until("Uwaga!", 10));
        _host.command("click OK");
        assertEquals(200017, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Anuluj");
        _host.command("click Anuluj i nie zapisuj");
        _host.command("back");
        assertTrue(!_host.until("Wyspa promocyjna", 2));

        _host.command("click Regał promocyjny");
        _host.command("click Budżety");
        // The first contract's budgets screen shows 200.00 and the budget's own screen 700.00, and
        // its log entry opens the contract card (479).
        assertTrue(_host.until("200.00", 10));
        _host.command("click Budżet ekspozycji");
        assertTrue(_host.until("700.00", 10));
        _host.command("click Regał promocyjny");
        assertEquals(479, _host.top().getIntent().getIntExtra("containerId", 0));
        for (int i = 0; i < 7; i++) {
            _host.command("back");
        }
        _host.command("click Synchronizacja");
        _host.replicate();
        // Exactly one budget log for budget 200001 and entity 222 must upload: a 500.0 change for
        // 'Regał promocyjny'.
        try (Connection store = server(); ResultSet rows = store.createStatement().executeQuery("select bl.ValueChange, cp.Name from dbo_BudgetLog bl join dbo_ConsumerPromotion cp on cp.ConsumerPromotionId = bl.EntityElementId where bl.BudgetId = 200001 and bl.EntityId = 222")) {
            assertTrue(rows.next());
            assertEquals(500.0, rows.getDouble(1), 0.0);
            assertEquals("Regał promocyjny", rows.getString(2));
            assertTrue(!rows.next());
        }
    }

    /** A contract is carried out in its realization wizard: saving is refused while its activities lack the realized quantity, the activity wizard refuses a quantity of 0, the quantities and cost entered are saved with the contract; of its objects one gets its realized quantity (its card refuses 0 and writes nothing) and one is removed; its merchandisers are listed; it is settled through a settlement document; all upload. A contract the user makes has the activities and objects of its definition to carry out. */
    @Test
    public void consumerPromotionIsCarriedOutThroughItsActivities() throws Exception {
        _host.command("click Oferta");
        _host.command("click Umowy");
        _host.command("click Kiosk Różany");
        assertTrue(_host.until("Ekspozycja kawy", 10));
        _host.command("click Ekspozycja kawy");
        assertTrue(_host.until("Realizacja", 10));
        _host.command("click Realizacja");
        assertEquals(200030, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Akcje");
        assertTrue(_host.until("Półka w alejce", 10));
        // Saving while the activities lack realized quantities keeps the realization wizard
        // (200030) on top.
        _host.command("click Zapisz");
        assertEquals(200030, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Półka przy kasie");
        assertEquals(200031, _host.top().getIntent().getIntExtra("containerId", 0));
        // The activity wizard (200031) refuses 0; quantity 2 and cost 90 then save, and the wizard
        // list shows 90.00.
        _host.command("type 0 0");
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        _host.command("type 0 2");
        _host.command("type 1 90");
        _host.command("click Zapisz");
        assertEquals(200030, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("90.00", 10));
        _host.command("click Półka w alejce");
        assertEquals(200031, _host.top().getIntent().getIntExtra("containerId", 0));
        // The other activity gets quantity 3 and saves back to the wizard.
        _host.command("type 0 3");
        _host.command("click Zapisz");
        assertEquals(200030, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Obiekty");
        // The objects list (303031) opens the object card (303032), which refuses 0; once
        // cancelled, the earlier 10 stays and no error is shown.
        _host.command("click Produkty w ekspozycji");
        assertEquals(303031, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Kawa ziarnista 1 kg");
        assertEquals(303032, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("type 0 0");
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 10));
        assertEquals(303032, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("back");
        _host.command("click Anuluj i nie zapisuj");
        assertTrue(_host.until("10", 10));
        assertTrue(!_host.until("Formularz zawiera błędy (1)", 1));
        _host.command("click Kawa ziarnista 1 kg");
        // A valid 12 saves and is shown in the list.
        _host.command("type 0 12");
        _host.command("click Zapisz");
        assertTrue(_host.until("12", 10));
        assertTrue(!_host.until("Formularz zawiera błędy (1)", 1));
        // The tea object is deleted through the menu and must be gone from the list.
        _host.command("click Herbata czarna 100 szt.");
        _host.command("click Menu");
        _host.command("click Usuń");
        assertEquals(303031, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(!_host.until("Herbata czarna 100 szt.", 2));
        _host.command("back");
        // The merchandisers screen (303034) must list both names.
        _host.command("click Merchandiser");
        assertEquals(303034, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Anna Kowal", 10) && _host.until("Jan Nowak", 30));
        _host.command("back");
        _host.command("back");
        // Saving the wizard returns to the contract card (479), from which settle runs.
        _host.command("click Zapisz");
        assertEquals(479, _host.top().getIntent().getIntExtra("containerId", 0));
        settle();
        _host.command("back");
        // A new 'Gazetka herbat' for this customer must get its definition's activities, both
        // listed; it is saved and settled without any quantities entered.
        newContract("Gazetka herbat");
        _host.command("click Gazetka herbat");
        _host.command("click Realizacja");
        _host.command("click Akcje");
        assertTrue(_host.until("Kosz z herbatą", 10));
        assertTrue(_host.until("Gazetka na wejściu", 30));
        _host.command("click Zapisz");
        assertEquals(479, _host.top().getIntent().getIntExtra("containerId", 0));
        settle();
        for (int i = 0; i < 4; i++) {
            _host.command("back");
        }
        _host.command("click Synchronizacja");
        _host.replicate();
        // Contract 200001's activities in id order: quantity 2 with cost 90, then quantity 3, and
        // no more.
        try (Connection store = server(); ResultSet rows = store.createStatement().executeQuery("select ConsumerPromotionActivityId, Quantity, Cost from dbo_ConsumerPromotionActivity where ConsumerPromotionId = 200001 order by ConsumerPromotionActivityId")) {
            assertTrue(rows.next());
            assertEquals(2, rows.getInt(2));
            assertEquals(90.0, rows.getDouble(3), 0.0);
            assertTrue(rows.next());
            assertEquals(3, rows.getInt(2));
            assertTrue(!rows.next());
        }
        // group_concat joins the object id and the integer quantity as 'id:qty'. Contract 200001
        // keeps only object 200001 at 12, because the removed object is gone. The new contract,
        // found by client 200003 and name, has 2 activities and one object, 200002 at 20.
        try (Connection store = server(); ResultSet rows = store.createStatement().executeQuery("select (select group_concat(ObjectEntityElementId || ':' || cast(Quantity as integer)) from dbo_ConsumerPromotionObject where EntityId = 222 and EntityElementId = 200001), (select count(*) from dbo_ConsumerPromotionActivity a join dbo_ConsumerPromotion cp on cp.ConsumerPromotionId = a.ConsumerPromotionId where cp.ClientPartyRoleId = 200003 and cp.Name = 'Gazetka herbat'), (select group_concat(o.ObjectEntityElementId || ':' || cast(o.Quantity as integer)) from dbo_ConsumerPromotionObject o join dbo_ConsumerPromotion cp on o.EntityId = 222 and cp.ConsumerPromotionId = o.EntityElementId where cp.ClientPartyRoleId = 200003 and cp.Name = 'Gazetka herbat')")) {
            assertTrue(rows.next());
            assertEquals("200001:12", rows.getString(1));
            assertEquals(2, rows.getInt(2));
            assertEquals("200002:20", rows.getString(3));
        }
        // Settlement documents (definition 311000) linked to contracts, in document order, and
        // each document's lines must match its contract objects' settled quantities. 'Ekspozycja
        // kawy' shows 200001:12 on both sides and its document has status 190003; 'Gazetka herbat'
        // shows 200002:20 on both sides.
        try (Connection store = server(); ResultSet rows = store.createStatement().executeQuery("select cp.Name, d.StatusId, (select group_concat(l.ProductCatalogEntryId || ':' || cast(l.Quantity as integer)) from dbo_BasicDocumentLine l where l.DocumentId = d.DocumentId), (select group_concat(o.ObjectEntityElementId || ':' || cast(o.SettledQuantity as integer)) from dbo_ConsumerPromotionObject o where o.EntityId = 222 and o.EntityElementId = cp.ConsumerPromotionId) from dbo_Document d join dbo_ConsumerPromotion cp on d.LinkedEntityId = 222 and cp.ConsumerPromotionId = d.LinkedEntityElementId where d.DocumentDefinitionId = 311000 order by d.DocumentId")) {
            assertTrue(rows.next());
            assertEquals("Ekspozycja kawy", rows.getString(1));
            assertEquals(190003, rows.getInt(2));
            assertEquals("200001:12", rows.getString(3));
            assertEquals("200001:12", rows.getString(4));
            assertTrue(rows.next());
            assertEquals("Gazetka herbat", rows.getString(1));
            assertEquals("200002:20", rows.getString(3));
            assertEquals("200002:20", rows.getString(4));
            assertTrue(!rows.next());
        }
    }

    /** The card's 'Rozlicz' offers the settlement document of the contract's type; a tap saves it, settling the products' quantities (shown on the card), and lists it under the contract's documents. */
    private void settle() throws Exception {
        // 'Rozlicz' opens the document definition list (311020); picking one returns to the card
        // (479), and the second 'Rozlicz' must end with the 'Zatwierdzony' status text.
        _host.command("click Rozlicz");
        assertEquals(311020, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Rozliczenie umowy");
        assertEquals(479, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Rozlicz");
        assertTrue(_host.until("Zatwierdzony", 10));
        _host.command("back");
    }

    /**
     * Starts a contract of the given definition from the customer's contract list, sets both dates
     * (28 typed into field 1 for the second) and saves; it asserts nothing, so callers check the
     * result.
     */
    private void newContract(String definition) throws Exception {
        _host.command("click Nowa umowa");
        _host.command("click " + definition);
        _host.command("tap Button 0");
        _host.command("click Ustaw");
        _host.command("tap Button 1");
        _host.command("type 1 28");
        _host.command("click Ustaw");
        _host.command("click Zapisz");
    }

    /** An order of the orders area takes the sales promotion "Kawa 3+"; two coffees are under its threshold, three reach it: 10 % off the coffee and the free sugar as a gratis line at no cost; the promotion, its lines, its price benefit and its gift upload. */
    @Test
    public void salesPromotionOnAnOrderGrantsItsGiftAtTheThreshold() throws Exception {
        _host.command("click Zamówienia");
        _host.command("click Nowe zamówienie");
        _host.command("click Sklep Pod Lipami");
        _host.command("click Zamówienie");
        // The promotion is picked on the header before the catalog and the recipient.
        _host.command("pick Promocja");
        _host.command("click Kawa 3+");
        _host.command("pick Katalog *");
        _host.command("click Katalog handlowy");
        _host.command("click Dalej");
        _host.command("pick Odbiorca *");
        _host.command("click Hurtownia Jantar Sp. z o.o.");
        _host.command("click Dalej");
        assertTrue(_host.until("Kawa ziarnista 1 kg", 10));
        // The free sugar is not a line before the threshold is reached.
        assertTrue(!_host.until("Cukier biały 1 kg", 1));
        _host.command("click Kawa ziarnista 1 kg");
        _host.command("type 0 2");
        _host.command("click Zapisz");
        // Two coffees, still under the threshold, bring no sugar; three coffees at 725 add it.
        assertTrue(!_host.until("Cukier biały 1 kg", 2));
        _host.command("click Kawa ziarnista 1 kg");
        _host.command("type 0 3");
        _host.command("click Zapisz");
        assertTrue(_host.until("Cukier biały 1 kg", 30));
        _host.command("click Zapisz");
        // Saving returns to the orders list (180100).
        assertEquals(180100, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection store = server(); ResultSet rows = store.createStatement().executeQuery("select sp.SalesPromotionDefinitionId, (select count(*) from dbo_BasicDocumentLine l where l.SalesPromotionId = sp.SalesPromotionId), g.EntityElementId, g.Quantity, g.SalesPromotionGiftTypeId, (select l.DiscountPercent from dbo_BasicDocumentLine l where l.SalesPromotionId = sp.SalesPromotionId and l.ProductCatalogEntryId = 180001), (select pb.Discount from dbo_SalesPromotionPriceBenefit pb where pb.SalesPromotionId = sp.SalesPromotionId), (select l.NetValue from dbo_BasicDocumentLine l where l.SalesPromotionGiftBenefitId = g.SalesPromotionGiftBenefitId) from dbo_SalesPromotion sp join dbo_SalesPromotionGiftBenefit g on g.SalesPromotionId = sp.SalesPromotionId join dbo_Document d on d.DocumentId = sp.DocumentId and d.DocumentDefinitionId = 180001")) {
            assertTrue(rows.next());
            assertEquals(200001, rows.getInt(1));
            assertEquals(2, rows.getInt(2));
            assertEquals(180003, rows.getInt(3));
            assertEquals(1, rows.getInt(4));
            assertEquals(1, rows.getInt(5));
            assertEquals(10.0, rows.getDouble(6), 0.0);
            assertEquals(10.0, rows.getDouble(7), 0.0);
            assertEquals(0.0, rows.getDouble(8), 0.0);
            assertTrue(!rows.next());
        }
    }

    /** On the promotional order (lines before the header): "Kawa 3+" shows its two pictures in its gallery; 2 coffees miss its threshold and the user resigns from it and stays on the lines, where 6 coffees bring the suggested promotion, whose order grants 2 sugars past the limit of 1 gift: the granted gifts list refuses 3, takes 1; the order (coffee and free sugar) is refused without its supplier, then saved and uploaded with the promotion. */
    @Test
    public void suggestedPromotionIsOfferedAfterResigningFromOne() throws Exception {
        _host.command("click Zamówienia");
        _host.command("click Nowe zamówienie");
        _host.command("click Sklep Pod Lipami");
        _host.command("search promocyjne");
        // The promotional order type is reached through search.
        _host.command("click Zamówienie promocyjne");
        _host.command("pick Promocja");
        _host.command("click Kawa 3+");
        _host.command("click Galeria promocji");
        assertEquals(303620, _host.top().getIntent().getIntExtra("containerId", 0));
        // Counts drawn images under the gallery's first content child; passing true treats them as
        // list rows, so both pictures count.
        View gallery = _host.top().findViewById(android.R.id.content);
        assertEquals(2, shelfIcons(((ViewGroup) gallery).getChildAt(0), true));
        _host.command("back");
        _host.command("click Dalej");
        _host.command("click Kawa ziarnista 1 kg");
        _host.command("type 0 2");
        _host.command("click Zapisz");
        _host.command("click Dalej");
        // Two coffees miss the threshold, so on 'Dalej' the user resigns and stays on the lines.
        assertTrue(_host.until("Nie – zrezygnuj", 30));
        _host.command("click Nie – zrezygnuj");
        _host.command("click OK");
        _host.command("click Kawa ziarnista 1 kg");
        // Six coffees bring the suggested promotion, and choosing it adds the sugar.
        _host.command("type 0 6");
        _host.command("click Zapisz");
        _host.command("click Dalej");
        assertTrue(_host.until("Przy 3 kg kawy rabat 10% i cukier gratis", 30));
        _host.command("click Kawa 3+");
        assertTrue(_host.until("Cukier biały 1 kg", 30));
        _host.command("click Dalej");
        // The granted gifts list (310000) is on top.
        assertEquals(310000, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Cukier biały 1 kg");
        _host.command("type 0 3");
        // Typing 3 is refused with a toast, which is read through Robolectric's ShadowToast; 1 is
        // then accepted.
        assertEquals("Podano ilość większą niż maksymalna", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        _host.command("type 0 1");
        _host.command("click Zapisz");
        _host.command("pick Odbiorca *");
        _host.command("click Hurtownia Jantar Sp. z o.o.");
        _host.command("click Zapisz");
        // Saving without a supplier is refused with one error; once a supplier is picked the order
        // saves.
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        _host.command("pick Dostawca *");
        _host.command("click Dystrybucja Północ S.A.");
        _host.command("click Zapisz");
        assertTrue(_host.until("Zamówienie promocyjne", 10));
        // Gift benefits of definition-303500 documents, with the quantity of each gift's line. On
        // the app database it must show a calculated 2 against a granted 1, with a line of 1.0.
        String gift = "select g.CalculatedQuantity, g.Quantity, (select l.Quantity from dbo_BasicDocumentLine l where l.SalesPromotionGiftBenefitId = g.SalesPromotionGiftBenefitId) from dbo_SalesPromotionGiftBenefit g join dbo_Document d on d.DocumentId = g.DocumentId and d.DocumentDefinitionId = 303500";
        try (Connection app = Host.appDatabase(); ResultSet rows = app.createStatement().executeQuery(gift)) {
            assertTrue(rows.next());
            assertEquals(2, rows.getInt(1));
            assertEquals(1, rows.getInt(2));
            assertEquals(1.0, rows.getDouble(3), 0.0);
        }
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        // One promotion of definition 200001 on the document, which has two lines.
        try (Connection store = server(); ResultSet rows = store.createStatement().executeQuery("select sp.SalesPromotionDefinitionId, (select count(*) from dbo_BasicDocumentLine l where l.DocumentId = d.DocumentId) from dbo_Document d join dbo_SalesPromotion sp on sp.DocumentId = d.DocumentId where d.DocumentDefinitionId = 303500")) {
            assertTrue(rows.next());
            assertEquals(200001, rows.getInt(1));
            assertEquals(2, rows.getInt(2));
            assertTrue(!rows.next());
        }
        // Passes when no crash report exists or when the report does not mention
        // setSalesPromotionDefinitionId.
        File errors = new File(_host.top().getFilesDir(), "crash_report.txt");
        assertTrue(!errors.exists() || !FileUtils.readFileToString(errors, "UTF-8").contains("setSalesPromotionDefinitionId"));
        // The same gift query on the server store must find exactly one gift, with quantity 1.
        try (Connection store = server(); ResultSet rows = store.createStatement().executeQuery(gift)) {
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(2));
            assertTrue(!rows.next());
        }
    }
}
