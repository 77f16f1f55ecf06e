/*
 * Tests the database layer brought up by `Initializer` at the `Database` level. Before each test,
 * any existing connector is destroyed and the database is initialized again, so every test starts
 * from a newly created database and keeps its connector in `_connector`. One test reads through
 * repositories and saves a session log. Another writes to `dbo_PartyRole` directly and checks the
 * `SynchState` values and delete-log entries the schema produces. A third simulates a restart
 * during an unfinished upload.
 */
package mobile.touch.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zallatia.common.entity.EntityIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.SessionLog;
import mobile.touch.repository.RepositoryFactory;

import neon.core.InitializeLevel;
import neon.core.repository.query.RepositoryQueryLoadRepository;
import neon.core.repository.query.RepositoryQueryLoadRepositoryParameter;
import neon.core.service.UserPreferences;

@RunWith(RobolectricTestRunner.class)
public class DatabaseInitializerTest {

    private IDbConnector _connector;

    @Before
    public void createDatabase() throws Exception {
        // The guard is needed because there is no manager before the first initialization, and
        // destroying the old connector keeps this test from inheriting the previous test's data.
        if (DataBaseManager.getInstance().hasDbManager()) {
            DataBaseManager.getInstance().getDbManager().destroyDbConnector();
        }
        Initializer.getInstance().initializeElements(InitializeLevel.Database);
        _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }

    @After
    public void closeDatabase() throws Exception {
        DataBaseManager.getInstance().getDbManager().destroyDbConnector();
    }

    private void addPartyRole(int partyRoleId) throws Exception {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery("insert into dbo_PartyRole (PartyRoleId, Name) values (@PartyRoleId, 'Klient')");
        query.addSingleParameter("@PartyRoleId", DbType.Integer, partyRoleId);
        _connector.executeNonQuery(query);
    }

    private Object synchState(int partyRoleId) throws Exception {
        return _connector.executeScalar("select SynchState from dbo_PartyRole where PartyRoleId = " + partyRoleId);
    }

    @Test
    public void newDatabaseAnswersQueriesAndKeepsSavedSessionLog() throws Exception {
        // A newly created database holds no repository queries, so the load returns an empty
        // result.
        assertTrue(new RepositoryQueryLoadRepository().load(new RepositoryQueryLoadRepositoryParameter()).isEmpty());

        SessionLog sessionLog = new SessionLog();
        sessionLog.userCredential("jkowalski");
        sessionLog.beginSession();
        sessionLog.persist();

        // The log is read back by its id through the repository, so the assertions check what was
        // stored rather than the object still in memory.
        SessionLog stored = (SessionLog) RepositoryFactory.getInstance().getEntityRepository(EntityType.SessionLog.getValue())
                .find(new EntityIdentity("SessionLogId", sessionLog.getId().toString()));
        assertEquals("jkowalski", stored.getLogin());
        assertTrue(stored.isAuthenticated());
    }

    @Test
    public void synchTriggersMarkLocalChangesForUpload() throws Exception {
        addPartyRole(1);
        // The insert alone leaves the row with `SynchState` 2.
        assertEquals(2, synchState(1));

        // Resetting the row to 0 first makes the next update observable, since the update turns 0
        // into 1.
        _connector.executeNonQuery("update dbo_PartyRole set SynchState = 0 where PartyRoleId = 1");
        _connector.executeNonQuery("update dbo_PartyRole set Name = 'Nowa nazwa' where PartyRoleId = 1");
        assertEquals(1, synchState(1));

        addPartyRole(2);
        _connector.executeNonQuery("delete from dbo_PartyRole");
        // Both rows are deleted, yet only one entry is expected: row 1, which had been set to 0
        // and then changed. Row 2 is still in its insert state 2 and leaves no entry.
        assertEquals("216:1", _connector.executeScalar("select group_concat(SynchTableId || ':' || KeyValues) from SynchDeleteLog"));
    }

    @Test
    public void restartAfterUnfinishedUploadMarksRowsPossiblyCommitted() throws Exception {
        addPartyRole(1);
        UserPreferences.getInstance().setUploadState(1);
        UserPreferences.getInstance().setUploadCommiting(true);

        // Initializing again, with upload state 1 and the committing flag stored in preferences,
        // acts as an app restart that interrupts an upload.
        Initializer.getInstance().initializeElements(InitializeLevel.Database);

        // The connector is fetched again so the query runs against whatever connector the
        // re-initialization left in place.
        _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        assertEquals(20, synchState(1));
        // Handling the interrupted upload also clears the committing flag, so the next start does
        // not repeat it.
        assertFalse(UserPreferences.getInstance().isWhileCommitingUpload());
    }
}
