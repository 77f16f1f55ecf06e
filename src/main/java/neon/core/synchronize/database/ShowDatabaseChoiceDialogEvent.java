/*
 * Asks DatabaseChoiceDialog to act; the first-replication flag decides between showing the list
 * and reporting the current choice.
 */
package neon.core.synchronize.database;

public class ShowDatabaseChoiceDialogEvent {
    private boolean _firstReplication;

    public ShowDatabaseChoiceDialogEvent(boolean firstReplication){
        _firstReplication = firstReplication;
    }

    public boolean isFirstReplication() {
        return _firstReplication;
    }
}
