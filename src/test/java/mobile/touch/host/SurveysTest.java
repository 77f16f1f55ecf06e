/*
 * Walks the survey screens through host commands and checks what the app saves in its database
 * and, after synchronization, on the server: answers, signatures, photos and files. startSurvey
 * fills the header wizard and asserts that the survey window (container 346) is on top.
 * saveAndLock and synchronize wrap the lock choice and the replication round. rows runs one query
 * and joins each row's columns with '|', so expectations read as 'id|value|...'. It closes the
 * connection it is given, so app() and server() are called again for every query. comparisons
 * collects the labels that carry a right-hand icon, for the controlled-survey test.
 */
package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import zallatia.common.files.ExternalFileManager;

/**
 * Surveys, from the dashboard's "Ankiety" button: the header wizard, the survey window and its answers,
 * saved in the app's database and uploaded at the next synchronization.
 */
public class SurveysTest extends AreaTest {
    /** The answers (e) with their survey (v). */
    private static final String ENTRIES = "dbo_SurveySectionEntry e join dbo_SurveySection s on s.SurveySectionId = e.SurveySectionId"
            + " join dbo_SurveyPage p on p.SurveyPageId = s.SurveyPageId join dbo_Survey v on v.SurveyId = p.SurveyId";

    /** The header wizard: the survey definition and the customer chosen in their combos, then Save opens the survey. */
    private void startSurvey(String definition, String customer) throws Exception {
        _host.command("click Ankiety");
        // Combos are picked by index: ComboBox 0 holds the definition and ComboBox 2 the customer.
        _host.command("tap ComboBox 0");
        _host.command("click " + definition);
        _host.command("tap ComboBox 2");
        _host.command("click " + customer);
        _host.command("click Zapisz");
        // getIntExtra falls back to 0 when the extra is absent, so the assertion fails unless the
        // top activity was started for container 346.
        assertEquals(346, _host.top().getIntent().getIntExtra("containerId", 0));
    }

    /** The survey's forward arrow (the last image button of the action bar), then the lock choice. */
    private void saveAndLock() throws Exception {
        _host.command("tap ImageButton -1");
        _host.command("click Zapisz i zablokuj");
    }

    /** The dashboard's synchronization: its button reads Replicate before the first restart, Replikuj after it. */
    private void synchronize() throws Exception {
        _host.command("click Synchronizacja");
        // If 'Replicate' shows within 5, it is clicked. Otherwise the test waits up to 30 for
        // 'Replikuj' and clicks it if it appears; if it never appears, 'click Replicate' is sent
        // anyway.
        _host.command(_host.until("Replicate", 5) || !_host.until("Replikuj", 30) ? "click Replicate" : "click Replikuj");
        // Replication may take long, so the OK dialog gets up to 120 before it is dismissed.
        assertTrue(_host.until("OK", 120));
        _host.command("click OK");
    }

    private static List<String> rows(Connection connection, String query) throws Exception {
        List<String> result = new ArrayList<>();
        // The given connection is placed in the try header, so it is closed together with the
        // result set; a caller cannot use it for a second query.
        try (Connection c = connection; ResultSet rows = c.createStatement().executeQuery(query)) {
            while (rows.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns count from 1. A SQL NULL reads as Java null and is appended as the
                // text 'null', as in '170001|Mały sklep przy pętli|null'.
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rows.getString(i));
                }
                result.add(row.toString());
            }
        }
        return result;
    }

    private static Connection app() throws Exception {
        // Hands back what Host.appDatabase returns; rows closes it after its one query.
        return Host.appDatabase();
    }

    @Test
    public void surveyIsFilledInLockedAndUploaded() throws Exception {
        startSurvey("Ankieta sklepu", "Sklep Pod Lipami");
        _host.command("type 0 Mały sklep przy pętli");
        _host.command("tap TriStateButton 0");
        _host.command("tap ChoiceButton 0");
        _host.command("click Osiedlowy");
        _host.command("tap ChoiceButton 1");
        _host.command("click Lipton");
        _host.command("click Saga");
        _host.command("click Wybierz");

        // With the page incomplete, the forward arrow warns of errors. Continuing is allowed, but
        // locking is refused with a toast, and the survey window (346) stays on top.
        _host.command("tap ImageButton -1");
        assertTrue(_host.until("Strona ankiety zawiera błędy. Czy chcesz kontynuować?", 30));
        _host.command("click Tak");
        _host.command("click Zapisz i zablokuj");
        assertEquals("Wykonanie ankiety zawiera błędy i nie może być zablokowane.", ShadowToast.getTextOfLatestToast());
        assertEquals(346, _host.top().getIntent().getIntExtra("containerId", 0));

        // Typing 3 into field 1 completes the page, so the next lock succeeds and the dashboard
        // returns.
        _host.command("type 1 3");
        saveAndLock();
        assertTrue(_host.until("Pulpit", 10));
        String survey = "select SurveyId, ClientPartyRoleId, StatusId, SurveyDefinitionId from dbo_Survey where SurveyDefinitionId = 170001";
        List<String> surveys = rows(app(), survey);
        assertEquals(1, surveys.size());
        // SurveyId is generated, so only the suffix is checked: client 170001, status 170002,
        // definition 170001.
        assertTrue(surveys.get(0), surveys.get(0).endsWith("|170001|170002|170001"));
        // One row per answer, grouped by entry and ordered by definition id; group_concat joins
        // the selected values, so the multi-select answer reads '170003,170005' and a text answer
        // gets null.
        String answers = "select e.SurveySectionEntryDefinitionId, e.Value, group_concat(sv.EntityElementId) from " + ENTRIES
                + " left join dbo_SurveySectionEntrySelectedValue sv on sv.SurveySectionEntryId = e.SurveySectionEntryId"
                + " where v.SurveyDefinitionId = 170001 group by e.SurveySectionEntryId order by 1";
        // Only the first five answers are compared; any later rows are left out of this check.
        assertEquals(List.of("170001|Mały sklep przy pętli|null", "170002|3|null", "170003|1|null", "170004|null|170001",
                "170005|null|170003,170005"), rows(app(), answers).subList(0, 5));

        synchronize();
        // After synchronization the server must hold the same survey row, including the
        // app-generated id, and the same answers as the app.
        assertEquals(surveys, rows(server(), survey));
        assertEquals(rows(app(), answers), rows(server(), answers));
    }

    @Test
    public void formulasAndEntryRulesFollowTheAnswers() throws Exception {
        startSurvey("Audyt sprzedaży", "Delikatesy Zorza");
        _host.command("click Sprzedaż");
        _host.command("type 0 4");
        _host.command("type 1 10000");
        // With 4 and 10000 the computed field shows 2,500.00, and changing 4 to 5 gives 2,000.00,
        // as 10000 divided by the first value would.
        assertTrue(_host.until("2,500.00", 30));
        _host.command("type 0 5");
        assertTrue(_host.until("2,000.00", 30));

        _host.command("tap ImageButton -1");
        assertTrue(_host.until("Strona 2/2", 30));
        // A limit of 0 checks the screen as it is, so neither conditional label may be showing
        // before the tri-state button is touched.
        assertFalse(_host.until("Liczba półek *", 0) || _host.until("Powód braku regału *", 0));
        _host.command("tap TriStateButton 0");
        // One tap shows only 'Liczba półek *'; a second tap shows only 'Powód braku regału *'.
        assertTrue(_host.until("Liczba półek *", 30));
        assertFalse(_host.until("Powód braku regału *", 0));
        _host.command("tap TriStateButton 0");
        assertTrue(_host.until("Powód braku regału *", 30));
        assertFalse(_host.until("Liczba półek *", 0));
        _host.command("type 0 Brak miejsca");
        _host.command("tap ImageButton -1");
        _host.command("click Zapisz");
        _host.command("click Zapisz i zablokuj");

        assertTrue(_host.until("Pulpit", 10));
        // The values are stored as 5, 10000.00 and the computed 2000.00 with two decimals, plus 0
        // for the tri-state and the typed reason; no row 170015 is expected.
        assertEquals(List.of("170011|5", "170012|10000.00", "170013|2000.00", "170014|0", "170016|Brak miejsca"),
                rows(app(), "select e.SurveySectionEntryDefinitionId, e.Value from " + ENTRIES + " where v.SurveyDefinitionId = 170002 order by 1"));

        // The audit is done once per customer: the next one is offered only for the other customer.
        _host.command("click Ankiety");
        _host.command("tap ComboBox 0");
        _host.command("click Audyt sprzedaży");
        _host.command("tap ComboBox 2");
        assertTrue(_host.until("Sklep Pod Lipami", 30));
        // The customer combo still lists Sklep Pod Lipami but no longer lists Delikatesy Zorza.
        assertFalse(_host.until("Delikatesy Zorza", 0));
        _host.command("back");
        // The wizard is cancelled without saving, and the dashboard must come back.
        _host.command("click Anuluj");
        _host.command("click Anuluj i nie zapisuj");
        assertTrue(_host.until("Pulpit", 10));
    }

    @Test
    public void signaturesAreDrawnOrExcusedAndUploaded() throws Exception {
        startSurvey("Protokół wizyty", "Sklep Pod Lipami");
        _host.command("type 0 Dostawa we wtorki");
        saveAndLock();
        // Locking does not return to the dashboard: container 1016, the window holding the
        // SignatureEdit controls, opens.
        assertEquals(1016, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Zapisz");
        // Saving with both signatures empty reports errors with a count of 2.
        assertTrue(_host.until("Formularz zawiera błędy (2)", 30));

        _host.command("tap SignatureEdit 0");
        // Host 'draw' takes a stroke through the given x,y points on the open signature pad.
        _host.command("draw 40,100 120,50 200,140 300,80 400,120");
        _host.command("click Gotowe");
        _host.command("tap SignatureEdit 1");
        _host.command("click Brak");
        _host.command("click Klient odmówił podpisu");
        _host.command("click Wybierz");
        _host.command("click Zapisz");
        assertTrue(_host.until("Pulpit", 10));

        // Signatures of the survey of definition 170003 are joined through their collection
        // (EntityId 162 for the survey). Binaries come through attribute values with EntityId 464,
        // so a signature without a picture keeps nulls from the left joins.
        String signatures = "select s.SignatureDefinitionId, s.SignedByPartyRoleId, s.SignatureLackReasonId, b.FileType, b.Name"
                + " from dbo_Signature s join dbo_SignatureCollection c on c.SignatureCollectionId = s.SignatureCollectionId"
                + " join dbo_Survey v on v.SurveyId = c.EntityElementId and c.EntityId = 162"
                + " left join dbo_AttributeValue a on a.EntityId = 464 and a.EntityElementId = s.SignatureId"
                + " left join dbo_AttributeValueBinary b on b.AttributeValueId = a.AttributeValueId where v.SurveyDefinitionId = 170003 order by 1";
        // The drawn signature is stored as a .png named 'Podpis klienta' and signed by 170001; the
        // excused one has lack reason 170001 and no binary.
        assertEquals(List.of("170001|170001|null|.png|Podpis klienta", "170002|null|170001|null|null"), rows(app(), signatures));

        _host.command("click Synchronizacja");
        _host.command(_host.until("Replicate", 5) || !_host.until("Replikuj", 30) ? "click Replicate" : "click Replikuj");
        assertTrue(_host.until("OK", 120));
        assertEquals(rows(app(), signatures), rows(server(), signatures));
        List<String> png = rows(server(), "select hex(substr(b.Value, 1, 4)) from dbo_AttributeValueBinary b join dbo_AttributeValue a"
                + " on a.AttributeValueId = b.AttributeValueId where a.EntityId = 464");
        // 89504E47, the first four bytes of a PNG file, must open the one uploaded signature
        // picture.
        assertEquals(List.of("89504E47"), png);
    }

    @Test
    public void photosAndFilesAreTakenPickedKeptAndUploaded() throws Exception {
        File picture = new File("target/test-data/półka.png");
        // Host 'png' writes a picture to this path, used below as the gallery pick.
        _host.command("png " + picture.getPath());
        File contract = new File("target/test-data/umowa.txt");
        // 'Umowa dostaw 2026' is 17 bytes in UTF-8, the size expected for it in the database.
        Files.write(contract.toPath(), "Umowa dostaw 2026".getBytes(StandardCharsets.UTF_8));
        startSurvey("Ankieta sklepu", "Delikatesy Zorza");

        _host.command("tap PhotoChoiceButton 1");
        _host.command("click Zrób zdjęcie");
        _host.command("camera Witryna");
        _host.command("tap PhotoChoiceButton 1");
        // Question 1 takes a single photo, so a second one is refused with a toast.
        assertEquals("Nie można dodać więcej zdjęć do tego pytania.", ShadowToast.getTextOfLatestToast());
        _host.command("tap PhotoChoiceButton 3");
        _host.command("click Dodaj z galerii");
        _host.command("choose " + picture.getPath());
        _host.command("tap PhotoChoiceButton 4");
        _host.command("click Wybierz plik");
        _host.command("choose " + contract.getPath());
        assertTrue(_host.until("umowa.txt", 30));

        _host.command("tap ImageButton -1");
        _host.command("click Tak");
        // After the error warning, the survey is saved without locking.
        _host.command("click Zapisz bez blokowania");
        assertTrue(_host.until("Pulpit", 10));
        // Each stored binary with its question's name, file name, type, size, first two bytes in
        // hex and a thumbnail flag, ordered by question and then by file sequence.
        String files = "select d.Name, b.Name, b.FileType, b.Size, hex(substr(b.Value, 1, 2)), ifnull(length(b.Thumbnail), 0) > 0 from dbo_SurveySectionEntryBinaryValue b"
                + " join dbo_SurveySectionEntry e on e.SurveySectionEntryId = b.SurveySectionEntryId"
                + " join dbo_SurveySectionEntryDefinition d on d.SurveySectionEntryDefinitionId = e.SurveySectionEntryDefinitionId order by d.Sequence, b.Sequence";
        List<String> kept = rows(app(), files);
        assertEquals(3, kept.size());
        assertTrue(kept.get(0), kept.get(0).startsWith("Zdjęcie witryny|Zdjęcie 1|.jpg|"));
        assertTrue(kept.get(1), kept.get(1).startsWith("Zdjęcia półek|Zdjęcie 1|.jpg|"));
        // Name and extension are stored apart ('umowa' and '.txt'), followed by the size 17.
        assertTrue(kept.get(2), kept.get(2).startsWith("Załączniki|umowa|.txt|17|"));

        synchronize();
        List<String> uploaded = rows(server(), files);
        assertEquals(3, uploaded.size());
        // On the server both photos start with FFD8, the JPEG start bytes, and have a thumbnail;
        // the text file ends with 17 bytes, 556D ('Um' of 'Umowa') and no thumbnail.
        assertTrue(uploaded.get(0), uploaded.get(0).contains("|FFD8|1"));
        assertTrue(uploaded.get(1), uploaded.get(1).contains("|FFD8|1"));
        assertTrue(uploaded.get(2), uploaded.get(2).endsWith("|17|556D|0"));
    }

    @Test
    public void photosVideoAndFilesAreShownAndEarlierPhotosListed() throws Exception {
        File film = new File("target/test-data/film.mp4");
        // 2048 zero bytes serve as the video file that is attached and opened below.
        Files.write(film.toPath(), new byte[2048]);
        startSurvey("Ankieta sklepu", "Sklep Pod Lipami");
        // Two photos on question 3 get the names 'Zdjęcie 1' and 'Zdjęcie 2'.
        for (String shelf : new String[] { "Półka A", "Półka B" }) {
            _host.command("tap PhotoChoiceButton 3");
            _host.command("click Zrób zdjęcie");
            _host.command("camera " + shelf);
        }
        _host.command("click Zdjęcie 2.jpg");
        assertTrue(_host.until("( 2 z 2 ) Zdjęcie 2", 30));
        // The swipe runs left to right and moves the viewer from photo 2 back to photo 1.
        _host.command("swipe 400,400 600,400 800,400");
        assertTrue(_host.until("( 1 z 2 ) Zdjęcie 1", 30));
        _host.command("click Udostępnij");
        // Share starts a chooser, and the intent wrapped in its EXTRA_INTENT must be a send of
        // image/jpeg.
        Intent shared = _host.lastIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/jpeg", shared.getAction() + " " + shared.getType());
        _host.command("back");

        _host.command("tap PhotoChoiceButton 4");
        _host.command("click Wybierz plik");
        _host.command("choose " + film.getPath());
        _host.command("click film.mp4");
        // Opening the mp4 attachment brings MediaActivity to the top.
        assertEquals("MediaActivity", _host.top().getClass().getSimpleName());
        _host.command("back");

        _host.command("tap ImageButton -1");
        _host.command("click Tak");
        _host.command("click Zapisz bez blokowania");
        startSurvey("Ankieta sklepu", "Sklep Pod Lipami");
        _host.command("tap PhotoChoiceButton 2");
        // In a new survey for the same customer, question 2 opens container 1354, where the photos
        // of the earlier survey are listed.
        assertEquals(1354, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Zdjęcie 1", 30) && _host.until("Zdjęcie 2", 30));
        _host.command("click Zdjęcie 1");
        assertEquals("ImageActivity", _host.top().getClass().getSimpleName());
    }

    @Test
    public void customerPhotosAreTakenUploadedAndReviewedOnceDownloaded() throws Exception {
        File lease = new File("target/test-data/najem.txt");
        Files.write(lease.toPath(), "Umowa najmu 2026".getBytes(StandardCharsets.UTF_8));
        _host.command("click Zdjęcia klientów");
        _host.command("tap ComboBox 0");
        _host.command("click Sklep Pod Lipami");
        _host.command("click Pokaż zdjęcia");
        // 'Pokaż zdjęcia' opens the customer photo window, container 307320.
        assertEquals(307320, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("tap PhotoChoiceButton 1");
        _host.command("click Zrób zdjęcie");
        _host.command("camera Witryna");
        _host.command("tap PhotoChoiceButton 1");
        assertEquals("Nie można dodać więcej zdjęć do tego pytania.", ShadowToast.getTextOfLatestToast());
        _host.command("tap PhotoChoiceButton 4");
        _host.command("click Wybierz plik");
        _host.command("choose " + lease.getPath());
        _host.command("click Zapisz");
        String kept = "select a.AttributeId, a.EntityElementId, b.Name, b.FileType, hex(substr(b.Value, 1, 2)) from dbo_AttributeValue a"
                + " join dbo_AttributeValueBinary b on b.AttributeValueId = a.AttributeValueId where a.AttributeId in (307301, 307303) order by 1";
        // Locally the hex prefix column is empty. After synchronization the server holds FFD8 for
        // the photo and 556D ('Um' of 'Umowa najmu') for the file.
        assertEquals(List.of("307301|170001|Zdjęcie 1.jpg|.jpg|", "307303|170001|najem|.txt|"), rows(app(), kept));
        _host.command("back");
        synchronize();
        assertEquals(List.of("307301|170001|Zdjęcie 1.jpg|.jpg|FFD8", "307303|170001|najem|.txt|556D"), rows(server(), kept));

        // The server's shelf photo of Delikatesy Zorza came down without its picture: the review downloads it first.
        _host.command("click Zdjęcia klientów");
        _host.command("tap ComboBox 0");
        _host.command("click Delikatesy Zorza");
        _host.command("click Przeglądaj zdjęcia");
        assertTrue(_host.until("Zdjęcia regałów", 10) && _host.until("Regał z kawą", 30));
        _host.command("tap 397 302");
        assertEquals(307340, _host.top().getIntent().getIntExtra("containerId", 0));
        // With the network off, 'Pobierz' sends the user to the system settings intent instead of
        // downloading.
        _host.command("network off");
        _host.command("click Pobierz");
        assertEquals("android.settings.SETTINGS", _host.lastIntent().getAction());
        _host.command("network mobile");
        _host.command("click Pobierz");
        // Once the network is on, the download finishes and the 'Pobierz' button is gone within 2.
        assertFalse(_host.until("Pobierz", 2));
        // The downloaded picture is saved as 307350.png in the external directory kept for
        // dbo_AttributeValueBinary.
        assertTrue(new File(ExternalFileManager.getInstance().getDirectory("dbo_AttributeValueBinary"), "307350.png").exists());
        _host.command("back");
        // The file list below knows the photo is on the device now: it shows it, not 'Pobierz'.
        _host.command("click Regał z kawą");
        assertEquals("ImageActivity", _host.top().getClass().getSimpleName());
        assertFalse(_host.until("Pobierz", 0));
    }

    /** The audited answers' labels (text|comparison icon) under the survey's questions. */
    private static void comparisons(View view, List<String> found) {
        // Index 2 of getCompoundDrawables is the right-hand drawable (left, top, right, bottom
        // order), so only labels with a right icon are collected.
        if (view instanceof TextView && ((TextView) view).getCompoundDrawables()[2] != null) {
            // Robolectric's shadow reports the resource id the drawable was created from, 0 when
            // unknown, which becomes '?' in the entry.
            int icon = shadowOf(((TextView) view).getCompoundDrawables()[2]).getCreatedFromResId();
            found.add(((TextView) view).getText() + "|" + (icon == 0 ? "?" : view.getResources().getResourceEntryName(icon)));
        }
        // The instanceof check in the loop condition ends the walk at views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            comparisons(((ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void controlledSurveyComparesTheAuditedAnswersWithTheSurveyBefore() throws Exception {
        startSurvey("Ankieta sklepu", "Sklep Pod Lipami");
        _host.command("type 0 Mały sklep");
        _host.command("type 1 3");
        _host.command("tap TriStateButton 0");
        _host.command("tap ChoiceButton 0");
        _host.command("click Osiedlowy");
        _host.command("tap ChoiceButton 1");
        _host.command("click Lipton");
        _host.command("click Wybierz");
        saveAndLock();
        assertTrue(_host.until("Pulpit", 10));
        // The next survey starts with the answers of the one before it: only the remarks change.
        startSurvey("Ankieta sklepu", "Sklep Pod Lipami");
        _host.command("type 0 Duży sklep");
        saveAndLock();
        assertTrue(_host.until("Pulpit", 10));
        // Audited surveys of this customer, newest first, with CreateDate cut to minutes; the
        // newest value is the text clicked in ComboBox 3.
        List<String> audited = rows(app(), "select strftime('%Y-%m-%d %H:%M', CreateDate) from dbo_Survey where SurveyDefinitionId = 170001"
                + " and ClientPartyRoleId = 170001 order by CreateDate desc");
        _host.command("click Ankiety");
        _host.command("tap ComboBox 0");
        _host.command("click Ankieta sklepu");
        _host.command("tap ComboBox 2");
        _host.command("click Sklep Pod Lipami");
        _host.command("tap ComboBox 3");
        _host.command("click " + audited.get(0));
        _host.command("click Zapisz");
        assertEquals(346, _host.top().getIntent().getIntExtra("containerId", 0));
        List<String> found = new ArrayList<>();
        comparisons(_host.top().getWindow().getDecorView(), found);
        // 'Duży sklep' must carry ico_ankietanierowne and '3' must carry ico_ankietarowne.
        assertTrue(found.toString(), found.contains("Duży sklep|ico_ankietanierowne") && found.contains("3|ico_ankietarowne"));
    }
}
