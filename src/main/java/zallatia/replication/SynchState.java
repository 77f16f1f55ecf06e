/*
 * Integer codes for a row's synchronization state. The uncommitted variants are ten times the base
 * code, so UPDATE 1 gives 10 and NEW 2 gives 20.
 */
package zallatia.replication;

public class SynchState {

    public static final int UNCHANGE = 0;
    public static final int UPDATE = 1;
    public static final int NEW = 2;
    public static final int UPDATE_WITHOUT_COMMIT = UPDATE * 10;
    public static final int NEW_WITHOUT_COMMIT = NEW * 10;
    public static final int NEW_UPDATED_WITHOUT_COMMIT = 21;
    public static final int DELETE_WITHOUT_COMMIT = 30;

    public static final int DELETE_WITH_COMMIT = -1;

}
