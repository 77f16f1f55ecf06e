/*
 * Callback interface whose single method receives ReplicationProgressData.
 */
package zallatia.replication;

public interface OnReplicationProgress
{
	void onProgress(ReplicationProgressData data);
}
