/*
 * Checks the query filter LackActivityService builds against the app's local database, set up by
 * Initializer at database level before each test. Four customers are seeded: customer 1 has a
 * communication 3 days old, customer 2 a task 5 days old, customer 3 a communication 40 days old
 * and customer 4 nothing. The hook is applied to a base customer query with a 30 in its
 * parameters, and filter type 1 must return customers 3 and 4 while filter type 2 returns 1 and 2.
 */
package mobile.touch.service;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zallatia.common.Date;
import zallatia.data.DataRow;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import mobile.touch.core.Initializer;

import neon.core.InitializeLevel;
import neon.core.QueryHook;

@RunWith(RobolectricTestRunner.class)
public class LackActivityServiceTest {

    /**
     * Connector of the database built for the current test; released after each test.
     */
    private IDbConnector _connector;

    @Before
    public void createCustomers() throws Exception {
        // Drops a connector left by an earlier test so initialization starts from a fresh
        // database.
        if (DataBaseManager.getInstance().hasDbManager()) {
            DataBaseManager.getInstance().getDbManager().destroyDbConnector();
        }
        Initializer.getInstance().initializeElements(InitializeLevel.Database);
        _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        // All three seeded activities use status 10, which this marker row ties to marker
        // definition 2.
        _connector.executeNonQuery("insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (1, 10, 2)");
        for (int partyRoleId = 1; partyRoleId <= 4; partyRoleId++) {
            insert("insert into dbo_PartyRole (PartyRoleId, Name, PartyRoleTypeId) values (@Id, 'Klient', 1)", partyRoleId, 0);
        }
        // @Id fills both the activity key and its customer, so activity n belongs to customer n.
        insert("insert into dbo_Communication (CommunicationId, CustomerPartyRoleId, CommunicationDefinitionId, CommunicationStatusId, DateInitiated) values (@Id, @Id, 5, 10, @Date)", 1, 3);
        insert("insert into dbo_Task (TaskId, CustomerPartyRoleId, TaskDefinitionId, TaskStatusId, DateResolvedStart) values (@Id, @Id, 6, 10, @Date)", 2, 5);
        insert("insert into dbo_Communication (CommunicationId, CustomerPartyRoleId, CommunicationDefinitionId, CommunicationStatusId, DateInitiated) values (@Id, @Id, 5, 10, @Date)", 3, 40);
    }

    @After
    public void closeDatabase() throws Exception {
        DataBaseManager.getInstance().getDbManager().destroyDbConnector();
    }

    private void insert(String sql, int id, int daysAgo) throws Exception {
        Date date = new Date();
        date.addDays(-daysAgo);
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(sql);
        query.addSingleParameter("@Id", DbType.Integer, id);
        query.addSingleParameter("@Date", DbType.DateTime, date);
        _connector.executeNonQuery(query);
    }

    private List<Integer> customers(int filterTypeId) throws Exception {
        // Only index 0 (1), index 4 (30) and index 6 (the filter type) are set; with ages 3, 5 and
        // 40 days, 30 separates customers 1 and 2 from 3.
        QueryHook hook = LackActivityService.createQueryHook(new Integer[] { 1, null, null, null, 30, null, filterTypeId }, false);
        // The hook fills the #joins# and #where# placeholders; the order by keeps the ids
        // comparable with a list.
        String query = hook.applyToQuery("select pr.PartyRoleId from dbo_PartyRole pr #joins# where pr.PartyRoleTypeId = 1 #where# order by pr.PartyRoleId");
        List<Integer> result = new ArrayList<>();
        for (DataRow row : _connector.executeDataTable(query).getRows()) {
            result.add(row.getValueAsInt(0));
        }
        return result;
    }

    @Test
    public void picksCustomersWithoutVisitOrTaskInLastDays() throws Exception {
        assertEquals(Arrays.asList(3, 4), customers(1));
    }

    @Test
    public void filterTypeTwoKeepsCustomersWithVisitOrTask() throws Exception {
        assertEquals(Arrays.asList(1, 2), customers(2));
    }
}
