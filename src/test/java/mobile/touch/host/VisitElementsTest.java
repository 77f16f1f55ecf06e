package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Step elements of a visit that link an offer presentation and a consumer promotion: the visit 'Hurtownia Zefir
 * 2039-02-01' of 16-elements.sql, carried out from the area's 'Wizyty' window. Each test does one element and ends the visit
 * without blocking it, so that the next test carries on the same visit (the visit list shows ten rows: a second visit
 * planned after it would not be among them).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitElementsTest extends AreaTest {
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

    /** Opens the execution wizard of the visit 'Hurtownia Zefir 2039-02-01'. */
    private void startTheVisit() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Hurtownia Zefir 2039-02-01");
        _host.command("click Realizuj wizytę");
        assertTrue(_host.until("1. Oferta i kontrakt", 10));
    }

    /** The query gives the expected rows in the app's database and, after a sync, on the server. */
    private void inTheAppAndOnTheServer(List<String> expected, String query) throws Exception {
        assertEquals(expected, app(query));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, query));
        }
    }

    @Test
    public void g2RegistersContractsOfTheDefinitionAndTheLocalTypeThatAStepElementLinks() throws Exception {
        // Visit 'Hurtownia Zefir 2039-01-15' of 16-promotions.sql: its element lists a definition whose type registers
        // no contract by itself; a tap on its row offers the definition's actions, whose 'Zarejestruj umowę' opens a
        // new contract of it in the contract wizard. The type also allows local contracts, listed as 'Umowa własna'.
        _host.command("click Wizyty");
        chooseVisit("Hurtownia Zefir 2039-01-15");
        _host.command("click Realizuj wizytę");
        assertTrue(_host.until("1. Umowa", 10));
        _host.command("click Regał z herbatą");
        assertTrue(_host.until("Zarejestruj umowę", 10));
        _host.command("click Zarejestruj umowę");
        assertTrue(_host.until("Nazwa kontraktu *", 10));
        // The contract takes the definition's name; the wizard refuses it with the name cleared.
        _host.command("type 0");
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        _host.command("type 0 Regał przy wejściu");
        _host.command("click Zapisz");
        assertTrue(_host.until("Zarejestruj umowę", 10));
        _host.command("back");
        assertTrue(_host.until("1. Umowa", 10));
        // The type's local contract ('Umowa własna'): a new contract of the type without a definition, named after
        // the type's local name, refused without its dates (today's are set).
        _host.command("click Umowa własna");
        assertTrue(_host.until("Nazwa kontraktu *", 10));
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (2)", 30));
        _host.command("tap 245 287");
        _host.command("click Ustaw");
        _host.command("tap 245 410");
        _host.command("click Ustaw");
        _host.command("type 0 Półka własna");
        _host.command("click Zapisz");
        assertTrue(_host.until("1. Umowa", 10));
        // Both new contracts, each in its workflow's first status, are rows of the element once the list is refreshed.
        assertTrue(_host.until("Półka własna", 10) && _host.until("Regał przy wejściu", 30));
        _host.command("click Zakończ bez blokowania");
        assertTrue(_host.until("Realizuj wizytę", 10));

        // Both contracts belong to the visit (in progress) and its customer; their task executions (entity 222) tie them to the element's tasks.
        String done = "select c.CommunicationStatusId || '|' || p.ClientPartyRoleId || '|' || ifnull(p.ConsumerPromotionDefinitionId, '-') || '|' || ifnull(p.ConsumerPromotionTypeId, '-') || '|' || p.Name || '|' || ifnull(p.StatusId, '-') || '|' || t.EntityElementId from dbo_ConsumerPromotion p join dbo_Communication c on c.CommunicationId = p.CommunicationId join dbo_CommunicationTaskExecution x on x.EntityId = 222 and x.EntityElementId = p.ConsumerPromotionId join dbo_CommunicationTask t on t.CommunicationTaskId = x.CommunicationTaskId where p.CommunicationId = 163500 order by p.Name";
        inTheAppAndOnTheServer(List.of("160002|160002|-|163500|Półka własna|167000|163500", "160002|160002|163500|163500|Regał przy wejściu|167000|163500"), done);
    }

    @Test
    public void g2CarriesOutTheOfferPresentationThatAStepElementLinks() throws Exception {
        startTheVisit();
        _host.command("click Kosmetyki");
        assertTrue(_host.until("Prezentacja oferty", 10));
        _host.command("click Zrealizowana");
        _host.command("click Zakończ");
        assertTrue(_host.until("1. Oferta i kontrakt", 10));
        _host.command("click Zakończ bez blokowania");
        assertTrue(_host.until("Realizuj wizytę", 10));

        // The presentation belongs to the visit (in progress) and its customer; its task execution (entity 598) ties it to the element's task.
        String done = "select c.CommunicationStatusId || '|' || p.ClientPartyRoleId || '|' || p.OfferPresentationDefinitionId || '|' || p.IsCompliant || '|' || t.EntityElementId from dbo_OfferPresentation p join dbo_Communication c on c.CommunicationId = p.CommunicationId join dbo_CommunicationTaskExecution x on x.EntityId = 598 and x.EntityElementId = p.OfferPresentationId join dbo_CommunicationTask t on t.CommunicationTaskId = x.CommunicationTaskId where p.CommunicationId = 167000";
        inTheAppAndOnTheServer(List.of("160002|160002|167000|1|167000"), done);
    }

    @Test
    public void g2RegistersTheConsumerPromotionThatAStepElementLinks() throws Exception {
        startTheVisit();
        // The type registers a contract of its definition when the visit starts: its row (in the workflow's first
        // status) shows under the definition's; a tap opens it in the contract wizard.
        _host.command("click Rejestrowany");
        assertTrue(_host.until("Nazwa kontraktu *", 10));
        // The wizard refuses a contract without a name.
        _host.command("type 0");
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        _host.command("type 0 Półka przy kasie");
        _host.command("click Zapisz");
        assertTrue(_host.until("Półka przy kasie", 10));
        _host.command("click Zakończ bez blokowania");
        assertTrue(_host.until("Realizuj wizytę", 10));

        // The contract belongs to the visit (in progress) and its customer; its task execution (entity 222) ties it to the element's task of the type.
        String done = "select c.CommunicationStatusId || '|' || p.ClientPartyRoleId || '|' || p.ConsumerPromotionDefinitionId || '|' || p.Name || '|' || p.StatusId || '|' || t.EntityElementId from dbo_ConsumerPromotion p join dbo_Communication c on c.CommunicationId = p.CommunicationId join dbo_CommunicationTaskExecution x on x.EntityId = 222 and x.EntityElementId = p.ConsumerPromotionId join dbo_CommunicationTask t on t.CommunicationTaskId = x.CommunicationTaskId where p.CommunicationId = 167000";
        inTheAppAndOnTheServer(List.of("160002|160002|167000|Półka przy kasie|167000|167000"), done);
    }
}
