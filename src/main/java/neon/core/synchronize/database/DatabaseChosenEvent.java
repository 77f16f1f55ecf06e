/*
 * Carries the server chosen by DatabaseChoiceDialog to subscribers. The server can be null when no
 * selection existed.
 */
package neon.core.synchronize.database;

import neon.core.synchronize.SynchronizationServerInfo;

public class DatabaseChosenEvent {
    private SynchronizationServerInfo _synchronizationServerInfo;

    public DatabaseChosenEvent(SynchronizationServerInfo synchronizationServerInfo){
        _synchronizationServerInfo = synchronizationServerInfo;
    }

    public SynchronizationServerInfo getSelectedServer(){
        return _synchronizationServerInfo;
    }
}
