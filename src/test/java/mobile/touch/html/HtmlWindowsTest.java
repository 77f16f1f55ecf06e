/*
 * End-to-end tests that drive the app through the inherited `_host` command interface, going from
 * synchronization to the customer's presentation list (container 224100) and from there to windows
 * that unpack and show HTML archives. After a page loads, each test sends bridge calls with `js
 * <bridge> <method> <callId> <args>` and reads back the script the app evaluates in the web view.
 * `openPresentations` synchronizes once per run and then calls `choose` for the customer. `open`
 * clears the unpacked pages before clicking, `page` waits for the loaded file, and `answer` reads
 * the reply. So each `js` command must follow a `page` call that found the web view, and each
 * `answer` must follow the `js` command it checks.
 */
package mobile.touch.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;

import java.sql.Connection;
import java.sql.ResultSet;

import mobile.touch.host.AreaTest;
import mobile.touch.host.Host;
import zallatia.common.files.ExternalFileManager;
import zallatia.controls.gallery.GalleryView;

/**
 * HTML windows, from the dashboard's "Prezentacje HTML" button: a customer's HTML presentations
 * (archives that the synchronization on Wi-Fi brings down with multimedia) listed, unpacked and shown in the HTML
 * preview (1582) and in HTMLActivity, and the page's calls into the app's JS bridges.
 */
public class HtmlWindowsTest extends AreaTest {
    /**
     * Static, so it outlives each test instance: only the first `openPresentations` in a run
     * switches to Wi-Fi and synchronizes, and later tests use the archives that synchronization
     * already brought down.
     */
    private static boolean _synchronized;

    /**
     * The page (file) the top window's web view loaded, waited for up to ten seconds. Robolectric's web view keeps only
     * the last URL: when the window's resume script (a javascript: URL) came after the page, the page is the index.html
     * that the unpacking (after open) left.
     */
    private String page(String archive) throws Exception {
        // Twenty passes with a half-second wait after each give the ten-second limit; null comes
        // back when neither a file URL nor an unpacked index.html turned up.
        for (int i = 0; i < 20; i++) {
            WebView web = _host.webView();
            // The web view is looked up again on each pass, because the window may not have
            // created it yet, in which case the URL stays null.
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            if (url != null && url.startsWith("file:")) {
                return url;
            }
            if (url != null && url.equals("javascript:mobileTouch.onFunctionResume();") && i > 0) {
                File index = new File(ExternalFileManager.getInstance().getDirectory("html/" + archive), "index.html");
                if (index.exists()) {
                    return "file://" + index.getPath();
                }
            }
            _host.command("wait 0.5");
        }
        return null;
    }

    /** A click (or tap) that opens a page, the pages unpacked before removed. */
    private void open(String command) throws Exception {
        // Because the whole html directory is deleted first, an index.html that `page` later finds
        // can only have come from this opening's unpacking.
        FileUtils.deleteDirectory(ExternalFileManager.getInstance().getDirectory("html"));
        // A command starting with `"tap "` passes through unchanged, as with `"tap 600 550"`;
        // anything else is clicked by label, so `"Katalog wiosna"` becomes `"click Katalog
        // wiosna"`.
        _host.command(command.startsWith("tap ") ? command : "click " + command);
    }

    /** The script the app last sent back to the page. */
    private String answer() {
        // This reads from the current top web view, so it is only meaningful after `page` has seen
        // that view load.
        return shadowOf(_host.webView()).getLastEvaluatedJavascript();
    }

    /** The first gallery among the views. */
    private static GalleryView gallery(View view) {
        // The search is depth-first and visits the view itself before its children. The loop stops
        // at the first match, and the result is null when no gallery exists in the tree.
        GalleryView found = view instanceof GalleryView ? (GalleryView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = gallery(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private void synchronize() throws Exception {
        _host.command("click Synchronizacja");
        // The English button is waited for up to 5 seconds. If it is missing, the Polish one is
        // waited for up to 30 seconds and clicked if it appears; if neither appears, the English
        // label is clicked anyway.
        _host.command(_host.until("Replicate", 5) || !_host.until("Replikuj", 30) ? "click Replicate" : "click Replikuj");
        // Replication may take long, so the confirmation dialog gets up to two minutes.
        assertTrue(_host.until("OK", 120));
        _host.command("click OK");
    }

    /** On Wi-Fi the synchronization brings the archives down (multimedia), then the customer's presentations open. */
    private void openPresentations(String customer) throws Exception {
        if (!_synchronized) {
            _host.command("network wifi");
            synchronize();
            _synchronized = true;
        }
        _host.command("click Prezentacje HTML");
        choose(customer);
    }

    private void choose(String customer) throws Exception {
        _host.command("tap ComboBox 0");
        _host.command("click " + customer);
        _host.command("click Pokaż prezentacje");
        // Every selection must land on the presentation list window, container 224100, whichever
        // customer was chosen.
        assertEquals(224100, _host.top().getIntent().getIntExtra("containerId", 0));
    }

    @Test
    public void presentationsAreListedUnpackedAndShown() throws Exception {
        openPresentations("Hurtownia Orzeł");
        // The second entry has a longer timeout because the list may fill gradually after the
        // first entry shows.
        assertTrue(_host.until("Katalog wiosna", 10) && _host.until("Cennik bez strony startowej", 30));
        open("Katalog wiosna");
        // Clicking a list entry opens the HTML preview window, container 1582, rather than
        // HTMLActivity.
        assertEquals(1582, _host.top().getIntent().getIntExtra("containerId", 0));
        String page = page("224001");
        assertNotNull(page);
        assertTrue(page, page.endsWith("/html/224001/index.html"));
        _host.command("back");
        assertEquals(224100, _host.top().getIntent().getIntExtra("containerId", 0));

        _host.command("click Cennik bez strony startowej");
        // This archive lacks an index.html at its root, so the app shows an error instead of a
        // page, and the list stays on top after OK.
        assertTrue(_host.until("Brak pliku index.html w głównym katalogu. Nie można uruchomić prezentacji HTML. Skontaktuj się z administratorem.", 10));
        _host.command("click OK");
        assertEquals(224100, _host.top().getIntent().getIntExtra("containerId", 0));

        // Tapping the item's position instead of its label opens the same archive in HTMLActivity.
        open("tap 600 550");
        assertEquals("HTMLActivity", _host.top().getClass().getSimpleName());
        page = page("224001");
        assertTrue(page, page.endsWith("/html/224001/index.html"));
        _host.command("back");
        assertEquals(224100, _host.top().getIntent().getIntExtra("containerId", 0));

        _host.command("back");
        choose("Market Sokół");
        // The other customer's list must show neither entry; the short timeouts only bound how
        // long the absence is checked.
        assertFalse(_host.until("Katalog wiosna", 2) || _host.until("Prezentacja HTML", 1));

        // An archive that is not on the device is downloaded first; the page then knows the bag's customer.
        _host.command("back");
        // Deleting the archive's zip from the binary attribute directory leaves it off the device,
        // so opening it prompts for a download (`Pobierz`) before the page is shown.
        new File(ExternalFileManager.getInstance().getDirectory("dbo_AttributeValueBinary"), "224001.zip").delete();
        choose("Hurtownia Orzeł");
        open("tap 600 550");
        _host.command("click Pobierz");
        assertEquals("HTMLActivity", _host.top().getClass().getSimpleName());
        assertNotNull(page("224001"));
        _host.command("js mtCustomerImpl getCustomerName 1");
        assertEquals("javascript:mobileTouch.onFunctionResult(1,\"Hurtownia Orzeł\",false,null,false)", answer());
    }

    @Test
    public void pageCallsReachTheAppThroughTheBridges() throws Exception {
        openPresentations("Hurtownia Orzeł");
        open("Katalog wiosna");
        assertNotNull(page("224001"));
        _host.command("js mtCustomerImpl getCustomerName 1");
        // Replies have the form `onFunctionResult(callId, value, …)`, and the call id echoes the
        // one sent. For example, call 1 here returns the selected customer's name as a JSON
        // string.
        assertEquals("javascript:mobileTouch.onFunctionResult(1,\"Hurtownia Orzeł\",false,null,false)", answer());
        _host.command("js mtCustomerImpl getCustomerByIdName 2 224002");
        assertEquals("javascript:mobileTouch.onFunctionResult(2,\"Market Sokół\",false,null,false)", answer());
        _host.command("js mtCustomerImpl getCustomerByIdName 3 999999");
        // An unknown id still answers with the same call id, an empty string as the value and the
        // error text in the fourth position.
        assertEquals("javascript:mobileTouch.onFunctionResult(3,\"\",false,\"Customer not found\",false)", answer());
        _host.command("js mtCustomerImpl getCustomer 4");
        // Object results arrive as JSON serialized into a string, so their quotes are escaped
        // twice in the Java literal.
        assertTrue(answer(), answer().startsWith("javascript:mobileTouch.onFunctionResult(4,\"{\\\"id\\\":224001,\\\"name\\\":\\\"Hurtownia Orzeł\\\""));
        _host.command("js mtUserImpl getUser 5");
        assertTrue(answer(), answer().contains("\\\"superior\\\":\\\"Anna Wiśniewska\\\"") && answer().contains("\\\"login\\\":\\\"jnowak\\\""));
        _host.command("js mtProductImpl getProduct 6");
        assertTrue(answer(), answer().endsWith(",true,\"Product not found\",false)"));
        _host.command("js mtCommonImpl openMyCard");
        // Bridge calls without a call id open windows: `openMyCard` opens container 851, and its
        // fields are awaited there.
        assertEquals(851, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("jnowak", 10) && _host.until("Anna Wiśniewska", 30));
        _host.command("back");
        _host.command("js mtCommonImpl openPlanner");
        assertEquals(1116, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Piekarnia Kłos", 10));
        _host.command("back");
        // `close` dismisses the preview and returns to the presentation list.
        _host.command("js mtCommonImpl close");
        assertEquals(224100, _host.top().getIntent().getIntExtra("containerId", 0));
    }

    @Test
    public void htmlSurveyIsAnsweredByThePageAndSaved() throws Exception {
        openPresentations("Hurtownia Orzeł");
        // Going back from the list is what lets the second combo box pick a survey, and that
        // survey's button opens its own list, container 224200.
        _host.command("back");
        _host.command("tap ComboBox 1");
        _host.command("click Ankieta ekspozycji HTML");
        _host.command("click Wypełnij ankietę HTML");
        assertEquals(224200, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Ankieta ekspozycji", 10));
        open("Ankieta ekspozycji");
        // A survey presentation opens in container 346 instead of the ordinary preview.
        assertEquals(346, _host.top().getIntent().getIntExtra("containerId", 0));
        String page = page("224010");
        assertTrue(page, page != null && page.endsWith("/html/224010/index.html"));
        _host.command("js mtSurveyImpl getSurvey 1");
        assertTrue(answer(), answer().contains("\\\"name\\\":\\\"Ankieta ekspozycji HTML\\\",\\\"statusName\\\":\\\"Nowa\\\""));
        _host.command("js mtSurveyImpl getSurveyEntries 2");
        // Entry ids are three underscore-joined numbers, and the same id is used to set the value
        // below.
        assertTrue(answer(), answer().contains("\\\"id\\\":\\\"224010_224010_224010\\\"") && answer().contains("\\\"required\\\":true"));
        _host.command("js mtCustomerImpl getCustomerName 3");
        assertEquals("javascript:mobileTouch.onFunctionResult(3,\"Hurtownia Orzeł\",false,null,false)", answer());
        _host.command("js mtSurveyImpl setSurveyEntryValue 4 224010_224010_999 Brudna");
        // An id matching no entry is not an error: the reply still carries an entries object, but
        // its list is empty.
        assertEquals("javascript:mobileTouch.onFunctionResult(4,\"{\\\"entries\\\":[]}\",true,null,false)", answer());
        _host.command("js mtSurveyImpl setSurveyEntryValue 5 224010_224010_224010 \"Czysta półka\"");
        assertTrue(answer(), answer().contains("\\\"value\\\":\\\"Czysta półka\\\""));
        // Saving closes the page and returns to the survey list, after which the stored value is
        // read back from the app database.
        _host.command("js mtSurveyImpl saveAndBlock");
        assertEquals(224200, _host.top().getIntent().getIntExtra("containerId", 0));
        // The query walks from entry to section, page and survey, keeping only the survey for this
        // definition, this customer and this status, so it finds only the saved and blocked
        // answer.
        String saved = "select e.Value from dbo_SurveySectionEntry e join dbo_SurveySection s on s.SurveySectionId = e.SurveySectionId"
                + " join dbo_SurveyPage p on p.SurveyPageId = s.SurveyPageId join dbo_Survey v on v.SurveyId = p.SurveyId"
                + " where v.SurveyDefinitionId = 224010 and v.ClientPartyRoleId = 224001 and v.StatusId = 224011";
        try (Connection app = Host.appDatabase();
                ResultSet rows = app.createStatement().executeQuery(saved)) {
            assertTrue(rows.next());
            assertEquals("Czysta półka", rows.getString(1));
        }
        _host.command("back");
        _host.command("back");
        // A second synchronization sends the survey up, and the same query must then find the
        // value on the server.
        synchronize();
        try (Connection server = server(); ResultSet rows = server.createStatement().executeQuery(saved)) {
            assertTrue(rows.next());
            assertEquals("Czysta półka", rows.getString(1));
        }
    }

    @Test
    public void productCartPromotionAttributeAndReportBridgesAnswerThePage() throws Exception {
        openPresentations("Hurtownia Orzeł");
        open("Katalog wiosna");
        assertNotNull(page("224001"));
        _host.command("js mtProductImpl getProductByIdName 1 180001");
        assertEquals("javascript:mobileTouch.onFunctionResult(1,\"Kawa ziarnista 1 kg\",false,null,false)", answer());
        _host.command("js mtProductImpl getProductById 2 180001");
        assertTrue(answer(), answer().contains("\\\"shortName\\\":\\\"Kawa 1kg\\\"") && answer().contains("\\\"salesTaxPolicyValue\\\":23"));
        _host.command("js mtProductImpl getProductByIdPriceList 3 180001");
        assertTrue(answer(), answer().contains("\\\"listName\\\":\\\"Cennik podstawowy\\\"") && answer().contains("\\\"amount\\\":45.5"));
        _host.command("js mtSalesPromotionDefinitionImpl getSalesPromotionDefinitionById 4 200001");
        assertTrue(answer(), answer().contains("\\\"name\\\":\\\"Kawa 3+\\\""));
        _host.command("js mtShoppingCartImpl getCartIdByProductCatalogId 5 200001");
        assertEquals("javascript:mobileTouch.onFunctionResult(5,200001,false,null,false)", answer());
        // After the call id, the arguments are passed to `addToCart` in their given order: the
        // cart id from call 5 (200001), the product, the quantity 2 and the unit. A successful add
        // answers null.
        _host.command("js mtShoppingCartImpl addToCart 6 200001 200001 2 200001");
        assertEquals("javascript:mobileTouch.onFunctionResult(6,null,false,null,false)", answer());
        _host.command("js mtShoppingCartImpl getProductListFromCart 7 200001");
        assertEquals("javascript:mobileTouch.onFunctionResult(7,\"[{\\\"productId\\\":200001,\\\"quantity\\\":2,\\\"unitId\\\":200001}]\",true,null,false)", answer());
        // The cart is also checked in the app database, where the element stores quantity 2 under
        // the same cart and product ids.
        try (Connection app = Host.appDatabase();
                ResultSet rows = app.createStatement().executeQuery("select Quantity from dbo_ShoppingCartElement where ShoppingCartDefinitionId = 200001 and ProductId = 200001")) {
            assertTrue(rows.next());
            assertEquals(2, rows.getInt(1));
        }
        _host.command("js mtAttributeImpl getFeatureDefinitionsByEntity 8 29 224001");
        assertEquals("javascript:mobileTouch.onFunctionResult(8,\"[{\\\"featureId\\\":224020,\\\"name\\\":\\\"Prezentacja produktu HTML\\\",\\\"featureTypeId\\\":16}]\",true,null,false)", answer());
        _host.command("js mtReportImpl getReportDefinition 9 210001");
        assertTrue(answer(), answer().contains("\\\"name\\\":\\\"Sprzedaż klientów\\\",\\\"entityId\\\":33"));
        // The identifiers call answers the product's identifiers (it has none), not the product's data.
        _host.command("js mtProductImpl getBaseProductByIdIdentifiers 10 180001");
        assertEquals("javascript:mobileTouch.onFunctionResult(10,\"[]\",true,null,false)", answer());
        // Opening a product from the catalog card needs no call id; the card, container 1583,
        // lists its own presentation, which opens in the preview again.
        _host.command("js mtProductImpl openProductInCatalogCard 224030");
        assertEquals(1583, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Prezentacja ekspresu", 10));
        open("Prezentacja ekspresu");
        assertEquals(1582, _host.top().getIntent().getIntExtra("containerId", 0));
        String page = page("224030");
        assertTrue(page, page != null && page.endsWith("/html/224030/index.html"));
    }

    @Test
    public void incentivePromotionProductCardAndCartDocumentCallsFromThePage() throws Exception {
        openPresentations("Hurtownia Orzeł");
        open("Katalog wiosna");
        assertNotNull(page("224001"));
        _host.command("js mtConsumerPromotionDefinitionImpl getConsumerPromotionDefinitionById 1 200001");
        assertTrue(answer(), answer().contains("\\\"name\\\":\\\"Ekspozycja kawy\\\"")
                && answer().contains("\\\"singleRoles\\\":[{\\\"roleTypeId\\\":307200,\\\"roleName\\\":\\\"Opiekun ekspozycji\\\",\\\"roleDefinitionId\\\":307200,\\\"partyRoleId\\\":224003,\\\"partyRoleName\\\":\\\"Anna Wiśniewska\\\"}]"));
        _host.command("js mtConsumerPromotionDefinitionImpl getConsumerPromotionDefinitionByIdObjects 2 200001");
        assertTrue(answer(), answer().contains("\\\"name\\\":\\\"Produkty w ekspozycji\\\"") && answer().contains("\\\"name\\\":\\\"Kawa ziarnista 1 kg\\\""));
        _host.command("js mtConsumerPromotionDefinitionImpl getConsumerPromotionDefinitionsBaseInformation 3 200001 null");
        assertTrue(answer(), answer().contains("{\\\"consumerPromotionDefinitionId\\\":200001,\\\"name\\\":\\\"Ekspozycja kawy\\\",\\\"consumerPromotionTypeId\\\":200001,")
                && !answer().contains("Regał promocyjny"));
        _host.command("js mtConsumerPromotionDefinitionImpl openConsumerPromotionDefinitionCard 200001");
        assertEquals(452, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Półka z kawą przy kasie", 10));
        // The promotion card's first gallery, found by walking the decor view, must hold exactly
        // two images.
        assertEquals(2, gallery(_host.top().getWindow().getDecorView()).getImageCollection().size());
        _host.command("back");
        _host.command("js mtIncentiveImpl getIncentive 4");
        // Without an incentive context the page gets an empty object and an error; the same call
        // succeeds later from the incentive's own presentation.
        assertEquals("javascript:mobileTouch.onFunctionResult(4,\"{}\",true,\"Incentive not found\",false)", answer());
        _host.command("js mtProductImpl openProductCard 224030");
        assertEquals(669, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Ekspres HTML", 10));
        _host.command("back");
        // The cart is cleared first so that it holds only the line added next, which the
        // single-row check further down relies on.
        _host.command("js mtShoppingCartImpl clearCart 5 200001");
        _host.command("js mtShoppingCartImpl addToCart 6 200001 200001 2 200001");
        // An unknown document definition (999) creates nothing, and the preview stays on top;
        // 200001 opens container 245.
        _host.command("js mtShoppingCartImpl createDocumentFromCart 999 200001");
        assertEquals(1582, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("js mtShoppingCartImpl createDocumentFromCart 200001 200001");
        assertEquals(245, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Zamówienie z koszyka");
        assertEquals(180400, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Katalog podstawowy", 20));
        _host.command("click Dalej");
        _host.command("pick Odbiorca *");
        _host.command("click Hurtownia Jantar Sp. z o.o.");
        _host.command("type 0 Z prezentacji");
        _host.command("click Dalej");
        assertTrue(_host.until("Kawa ziarnista 1 kg", 10));
        _host.command("click Zapisz");
        // Saving the order returns to the preview, and the cart it came from is then empty.
        assertEquals(1582, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("js mtShoppingCartImpl getProductListFromCart 7 200001");
        assertEquals("javascript:mobileTouch.onFunctionResult(7,\"[]\",true,null,false)", answer());
        // The saved line is found through the order's remarks, and its client summary links it to
        // the customer whose presentations were opened.
        String saved = "select l.ProductCatalogEntryId, l.Quantity, ps.PartyRoleId from dbo_BasicDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId"
                + " join dbo_PartySummary ps on ps.PartySummaryId = d.ClientPartySummaryId where d.DocumentDefinitionId = 200001 and d.Remarks = 'Z prezentacji'";
        try (Connection app = Host.appDatabase();
                ResultSet rows = app.createStatement().executeQuery(saved)) {
            assertTrue(rows.next());
            assertEquals(200001, rows.getInt(1));
            assertEquals(2.0, rows.getDouble(2), 0.0);
            assertEquals(224001, rows.getInt(3));
            // Exactly one line must exist, which confirms the earlier `clearCart` left a single
            // product in the order.
            assertFalse(rows.next());
        }
        _host.command("back");
        _host.command("back");
        // The third combo box selects an incentive, and its presentations open through the same
        // list window, 224100.
        _host.command("tap ComboBox 2");
        _host.command("click Premia za wizyty");
        _host.command("click Pokaż prezentację premii");
        assertEquals(224100, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Prezentacja premii", 10));
        open("Prezentacja premii");
        assertNotNull(page("224500"));
        _host.command("js mtIncentiveImpl getIncentive 8");
        assertTrue(answer(), answer().startsWith("javascript:mobileTouch.onFunctionResult(8,\"{\\\"id\\\":210001,\\\"name\\\":\\\"Premia za wizyty\\\""));
        _host.command("js mtIncentiveImpl getIncentiveComponent 9 210001");
        assertTrue(answer(), answer().contains("\\\"name\\\":\\\"Wizyty dziennie\\\"") && answer().contains("\\\"targetValue\\\":4"));
        _host.command("js mtIncentiveImpl getIncentiveRanking 10");
        // The ranking entry for the current user is matched as a whole object, including its value
        // of 0 and its place of 3.
        assertTrue(answer(), answer().contains("{\\\"id\\\":1,\\\"name\\\":\\\"Jan Nowak\\\",\\\"value\\\":0,\\\"place\\\":3}"));
    }
}
