/*
 * Callback that receives a byte count for data sent or received.
 */
package zallatia.replication;

public interface Traffic {

    void onSentReceivedBytes(long transferedBytes);
}
